/*
 * Builds and rearranges a hexagonal board kept as parallel byte grids in offset coordinates: tile
 * types in cells, dice numbers in values, region bits in flags and port rows in moves.
 * createStandard returns a fixed layout, while createRandom shuffles tile types, lays numbers
 * along a spiral from a random corner tile and places ports by walking the border. fromGrids wraps
 * grids supplied by the caller and, when asked, reshuffles them region by region, splits one
 * region into groups and moves high-weight numbers apart. Every neighbour lookup goes through
 * step, which writes its result into the shared row and column fields, so each caller reads them
 * right after the call. The static bounds set by setBounds are read by fromGrids and rebalance,
 * and both factory methods reset them to null.
 */
import java.util.Vector;

public final class HexBoard {
    /**
     * Grid width and height; step reports any coordinate outside them as off the board.
     */
    public int columns;
    public int rows;

    // -3: void   -2: border tile   -1: exempt tile   0-4: resource tiles
    public byte[][] cells;
    // -1: no value   0: exempt   2-12: odds
    public byte[][] values;

    // per tile type bounds for the summed dice odds
    private static byte[] lowerBounds = null;
    private static byte[] upperBounds = null;

    /**
     * Both arrays are static, so this changes the bounds for every board. createStandard and
     * createRandom reset them to null, so call this after those and before fromGrids for it to
     * take effect. A null lower array turns off the per-type value slots in fromGrids.
     */
    public static void setBounds(byte[] lower, byte[] upper) {
        lowerBounds = lower;
        upperBounds = upper;
    }

    // bit 0: region given as negative
    // bit 1: region is 2
    public byte[][] flags;

    // x y direction port
    public byte[][] moves;

    /**
     * Optional grid passed through fromGrids; it may be null.
     */
    public byte[][] extra;

    // result of the last call to step()
    private int row, column;

    public int maxIterations = 15;
    public int retryLimit = 4;

    /**
     * Fixed 7 by 7 layout with hand-set types and numbers: the exempt tile at the centre holds 0,
     * and every border and void cell holds -1. flags and extra stay null.
     */
    public static HexBoard createStandard() {
        setBounds(null, null);

        HexBoard board = new HexBoard();
        board.columns = 7;
        board.rows = 7;
        board.cells = new byte[][] {
                {-3, -3, -3, -2, -3, -3, -3},
                {-3, -2, -2, 2, -2, -2, -3},
                {-2, 1, 0, 4, 3, 1, -2},
                {-2, 3, 4, -1, 3, 4, -2},
                {-2, 2, 0, 1, 2, 3, -2},
                {-2, -2, 0, 0, 2, -2, -2},
                {-3, -3, -2, -2, -2, -3, -3},
        };
        board.values = new byte[][] {
                {-1, -1, -1, -1, -1, -1, -1},
                {-1, -1, -1, 8, -1, -1, -1},
                {-1, 5, 4, 3, 10, 11, -1},
                {-1, 3, 8, 0, 6, 4, -1},
                {-1, 9, 5, 9, 12, 2, -1},
                {-1, -1, 11, 6, 10, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1},
        };
        // The port rows are the Board2.defaultPorts array itself, not a copy.
        board.moves = Board2.defaultPorts;
        return board;
    }

    /**
     * Random layout on the same 7 by 7 shape: the 19 land cells get one exempt tile plus 4, 3, 4,
     * 4 and 3 tiles of types 0 to 4 in shuffled order. Numbers and ports are then laid out by
     * fillSequence and fillMoves.
     */
    public static HexBoard createRandom() {
        setBounds(null, null);

        HexBoard board = new HexBoard();
        board.columns = 7;
        board.rows = 7;
        board.cells = new byte[7][7];
        board.values = new byte[7][7];

        // init
        for (int y = 0; y < 7; ++y) {
            for (int x = 0; x < 7; ++x) {
                // -1 marks a cell that has no value yet. fillSequence relies on it to find
                // unvisited cells, so this must run before it.
                board.values[y][x] = -1;
            }
        }

        // put up the borders and the shuffled tiles
        {
            HexBoard hex = board;
            // 0 becomes void, 1 border and 2 a land cell; row by row the 2s add up to
            // 0+1+5+5+5+3+0 = 19, matching the 19 tiles built below.
            final int[][] pattern = {
                    {0, 0, 0, 1, 0, 0, 0},
                    {0, 1, 1, 2, 1, 1, 0},
                    {1, 2, 2, 2, 2, 2, 1},
                    {1, 2, 2, 2, 2, 2, 1},
                    {1, 2, 2, 2, 2, 2, 1},
                    {1, 1, 2, 2, 2, 1, 1},
                    {0, 0, 1, 1, 1, 0, 0},
            };
            final int[] tileCount = { 4, 3, 4, 4, 3 };

            final Vector tiles = new Vector(19);
            tiles.addElement(new Byte((byte) -1));

            for (int i = 0; i < tileCount.length; ++i) {
                for (int k = 0; k < tileCount[i]; ++k) {
                    tiles.addElement(new Byte((byte) i));
                }
            }

            MenuRenderer2.shuffle(tiles);

            for (int y = 0; y < 7; ++y) {
                for (int x = 0; x < 7; ++x) {
                    switch (pattern[y][x]) {
                        case 0: hex.cells[y][x] = -3; break;
                        case 1: hex.cells[y][x] = -2; break;
                        case 2: {
                            // Tiles are taken from the front of the shuffled vector in row-major
                            // order, one per land cell, which leaves the vector empty.
                            hex.cells[y][x] = ((Byte) tiles.firstElement()).byteValue();
                            tiles.removeElementAt(0);
                        } break;
                    }
                }
            }
        }

        // 18 numbers, one per resource tile; the exempt tile is skipped and gets 0.
        board.fillSequence(new int[] { 5, 2, 6, 3, 8, 10, 9, 12, 11, 4, 8, 10, 9, 4, 5, 6, 3, 11 });
        // A shuffled permutation of 0 to 5 that tells fillMoves in which order to join its six
        // modifier rows.
        final Vector incomeRates = MenuRenderer2.toVector(new int[] { 0, 1, 2, 3, 4, 5 });
        MenuRenderer2.shuffle(incomeRates);
        int[] sides = new int[6];
        for (int i = 0; i < incomeRates.size(); ++i)
            sides[i] = ((Integer) incomeRates.elementAt(i)).intValue();
        board.fillMoves(sides);
        return board;
    }

    /**
     * Hands out numbers in a spiral. It starts at one of six outer corner tiles chosen at random
     * and gives each visited cell the next number if it is a resource tile, or 0 otherwise. It
     * then moves to the first neighbour that is not border and still holds -1, trying directions
     * upward from the current heading. Keeping the heading until blocked and otherwise turning
     * clockwise makes the path circle the ring and then work inward.
     */
    private void fillSequence(final int[] numbers) {
        // Each row holds start x, start y and first heading; row 0, for example, starts at column
        // 3, row 1, the top tile, heading in direction 1.
        final int[][] initialDirections = new int[][] {
                { 3, 1, 1 },
                { 5, 2, 2 },
                { 5, 4, 3 },
                { 3, 5, 4 },
                { 1, 4, 5 },
                { 1, 2, 0 },
        };

        final int dir = Board.rng.nextInt(6);
        int x = initialDirections[dir][0];
        int y = initialDirections[dir][1];
        int nextDirection = initialDirections[dir][2];
        int index = 0;

        while (true) {
            // set the value
            int value = 0;
            {
                final byte cell = cells[y][x];
                // Only types 0 to 4 consume a number, so the exempt tile (-1) is written 0 and the
                // index stays put.
                if (cell >= 0 && cell < 5) {
                    value = numbers[index];
                    ++index;
                }
            }
            values[y][x] = (byte) value;

            // pick the next direction towards a tile without a value
            {
                final int o = nextDirection;
                int i = -1;
                // Taking m modulo 6 tries all six directions once, starting at the current
                // heading.
                for (int m = o; m < o + 6; ++m) {
                    final int d = m % 6;
                    step(x, y, d);
                    if (column != -1) {
                        // A border cell is never entered, and a neighbour with any value other
                        // than -1 has already been visited.
                        if (cells[row][column] != -2 && values[row][column] == -1) {
                            i = d;
                            break;
                        }
                    }
                }

                nextDirection = i;
            }
            step(x, y, nextDirection);
            x = column;
            y = row;
            // -1 means every neighbour is done; step with -1 does not move, so x and y stay on the
            // last cell before the loop ends.
            if (nextDirection == -1) {
                break;
            }
        }
    }

    /**
     * Moves one cell from (x, y): direction 0 lowers y by one, 3 raises it, and 1, 2, 4 and 5 go
     * to the right and left columns. The target is stored in the column and row fields instead of
     * being returned, and both become -1 for an off-grid or void target. Any other direction
     * leaves the position unchanged.
     */
    private void step(int x, int y, int direction) {
        // Odd columns sit half a row lower, so from an even column the side neighbours are at rows
        // y-1 and y, and from an odd column at y and y+1. For example, (2,3) in direction 1 goes
        // to (3,2), while (3,3) goes to (4,3).
        final boolean isEvenColumn = (x % 2 == 0);
        switch (direction) {
            case 0: {
                --y;
            } break;
            case 1: {
                ++x; if (isEvenColumn) --y;
            } break;
            case 2: {
                ++x; if (!isEvenColumn) ++y;
            } break;
            case 3: {
                ++y;
            } break;
            case 4: {
                --x; if (!isEvenColumn) ++y;
            } break;
            case 5: {
                --x; if (isEvenColumn) --y;
            } break;
        }
        // Void cells count as off the board, so callers only ever get border, exempt or resource
        // cells back.
        if (x < 0 || x >= columns || y < 0 || y >= rows || cells[y][x] == -3) {
            this.column = -1;
            this.row = -1;
        }
        else {
            this.column = x;
            this.row = y;
        }
    }

    /**
     * Places ports. It joins the five-entry modifier rows in the order given by incomeRates into a
     * 30-entry sequence. It then walks the border clockwise from the top border cell and gives
     * each face a border cell shares with a land cell the next entry. An entry of -1 leaves that
     * face empty; any other entry becomes a port row of x, y, facing direction and that entry.
     */
    private void fillMoves(final int[] incomeRates) {
        // setup input
        final Vector operations = MenuRenderer2.toVector(incomeRates);

        // Each row holds 5 entries; the rows have 2, 1, 2, 1, 2 and 1 non-negative entries, 9 in
        // all, which matches the nine rows of moves.
        final int[][] modifiers = {
                { 5,-1, -1, 3,-1 },
                { -1,-1, 5, -1,-1 },
                { 5,-1, -1, 4,-1 },
                { -1,-1, 0, -1,-1 },
                { 5,-1, -1, 2,-1 },
                { -1,-1, 1, -1,-1 },
        };

        // make appropriate value sequence
        int[] seq;
        {
            // Six rows of five entries fill exactly these 30 slots.
            final int[] portTile = new int[30];
            int k = 0;
            for (int i = 0; i < operations.size(); ++i) {
                final int[] mod = modifiers[((Integer) operations.elementAt(i)).intValue()];
                for (int j = 0; j < mod.length; ++j) {
                    portTile[k++] = mod[j];
                }
            }
            seq = portTile;
        }

        // insert in clockwise order
        moves = new byte[9][4];
        // (3, 0) is a border cell in the random pattern, and heading 2 sends the walk down its
        // right side.
        int x = 3;
        int y = 0;
        int nextStep = 2;
        int i = 0;
        int n = 0;
        do {
            // find the next direction, from the last one on, that leads to another border cell
            {
                final int o = nextStep;
                int j = -1;
                // Only border cells are accepted, and the search starts from the previous heading,
                // so the walk follows the border ring.
                for (int m = o; m < o + 6; ++m) {
                    final int d = m % 6;
                    step(x, y, d);
                    if (column != -1) {
                        if (cells[row][column] == -2) {
                            j = d;
                            break;
                        }
                    }
                }
                nextStep = j;
            }

            // find the directions facing the board
            {
                final int start = nextStep;
                final Vector directions = new Vector();
                // Scanning from start+5 down to start visits start-1 first; with an outgoing
                // direction of 2 the order is 1, 0, 5, 4, 3, 2. Only faces onto land cells are
                // kept.
                for (int m = start + 5; m >= start; --m) {
                    final int d = m % 6;
                    step(x, y, d);
                    if (column != -1) {
                        if (cells[row][column] != -2) {
                            directions.addElement(new Integer(d));
                        }
                    }
                }

                for (int l = 0; l < directions.size(); ++l) {
                    // Every land face consumes one entry even when no port is made, so entry
                    // positions count faces, not ports.
                    final int portDirection = seq[i];
                    final int direction = ((Integer) directions.elementAt(l)).intValue();
                    if (portDirection >= 0) {
                        moves[n][0] = (byte) x;
                        moves[n][1] = (byte) y;
                        moves[n][2] = (byte) direction;
                        moves[n][3] = (byte) portDirection;
                        ++n;
                    }
                    ++i;
                }
            }
            // goto it!
            step(x, y, nextStep);
            x = column;
            y = row;
        } while (i < seq.length);
    }

    /**
     * Wraps the given grids without copying them, so every shuffle below changes the caller's
     * arrays. flags records for each cell whether its region was negative and whether its absolute
     * value is 2. Rearranging happens only when symmetric is set: each region from 2 up to the
     * largest is reshuffled, balanceRegions and rebalance run, and port types are permuted among
     * the existing port rows.
     */
    public static HexBoard fromGrids(byte[][] board, byte[][] values, byte[][] regions, byte[][] moves, byte[][] extra, final boolean symmetric, final int balanceRegion, final int maxIterations) {
        HexBoard hex = new HexBoard();

        hex.rows = board.length;
        // board[0] must exist, and every row is taken to be as wide as the first.
        hex.columns = board[0].length;
        hex.cells = board;
        hex.values = values;
        hex.moves = moves;
        hex.extra = extra;

        // conversion
        hex.flags = new byte[hex.rows][hex.columns];
        // Starting at 1 means regions 0 and 1 are never reshuffled, and nothing is shuffled unless
        // some region reaches 2.
        int maxRegion = 1;
        for (int r = 0; r < hex.rows; ++r) {
            for (int c = 0; c < hex.columns; ++c) {
                byte region = regions[r][c];
                if (region < 0)
                    hex.flags[r][c] |= 0x01;
                int absRegion = Math.abs(region);
                if (absRegion == 2)
                    hex.flags[r][c] |= 0x02;
                maxRegion = Math.max(absRegion, maxRegion);
            }
        }

        if (symmetric) {
            if (maxRegion > 1) {

                // shuffle tiles and values within each region
                final Vector tiles = new Vector(hex.columns * hex.rows);
                final Vector slotless = new Vector();
                // In region 2, each tile type with a positive lower bound gets a slot holding that
                // type's values; the bounds constrain the sum of diceOdds over a slot.
                final Vector[] slots = new Vector[5];

                for (int region = 2; region <= maxRegion; ++region) {
                    // setup per tile type value slots
                    for (int i = 0; i < 5; ++i) {
                        if (lowerBounds != null && lowerBounds[i] > 0) {
                            slots[i] = new Vector();
                        } else {
                            slots[i] = null;
                        }
                    }

                    tiles.removeAllElements();
                    slotless.removeAllElements();
                    for (int r = 0; r < hex.rows; ++r) {
                        for (int c = 0; c < hex.columns; ++c) {
                            // Types are gathered for every cell of the region, border cells
                            // included. Values are gathered only for cells of type 0 or above, so
                            // exempt and border cells get fixed values when refilled.
                            if (Math.abs(regions[r][c]) == region) {
                                final byte cell = hex.cells[r][c];
                                final byte odd = hex.values[r][c];

                                tiles.addElement(new Byte(cell));

                                if (region == 2 && cell >= 0 && cell < 5 && slots[cell] != null) {
                                    slots[cell].addElement(new Byte(odd));
                                } else if (cell >= 0) {
                                    slotless.addElement(new Byte(odd));
                                }
                            }
                        }
                    }

                    // reorder tiles for new region
                    MenuRenderer2.shuffle(tiles);

                    // swap values between slots and the rest while the slot sum stays within bounds
                    if (region == 2 && lowerBounds != null) {
                        // 25 rounds of one swap attempt per non-empty slot. Each attempt trades a
                        // random slot value with a random pooled value and keeps the trade only if
                        // the slot's new weight sum stays within its bounds.
                        for (int iterations = 0; iterations < 25; ++iterations) {
                            for (int slot = 0; slot < 5; ++slot) {
                                final Vector entries;
                                if ((entries = slots[slot]) == null || entries.isEmpty())
                                    continue;

                                final int slotIndex = Board.rng.nextInt(slots[slot].size());
                                final int openIndex = Board.rng.nextInt(slotless.size());
                                final Byte slotValue = (Byte) slots[slot].elementAt(slotIndex);
                                final Byte openValue = (Byte) slotless.elementAt(openIndex);

                                // get expected from swapping
                                int expected = -Board.diceOdds[slotValue.byteValue()] + Board.diceOdds[openValue.byteValue()];
                                // expected already holds the change the swap makes, so adding the
                                // current entries gives the slot sum after the swap.
                                for (int i = 0; i < entries.size(); ++i) {
                                    final byte value = ((Byte) entries.elementAt(i)).byteValue();
                                    expected += Board.diceOdds[value];
                                }

                                // For example, a slot with weights 3 and 4 and bounds 6 to 8
                                // rejects trading its 3 for a pooled 5 (sum 9) but accepts trading
                                // it for a pooled 4 (sum 8).
                                if (expected >= lowerBounds[slot] && expected <= upperBounds[slot]) {
                                    slots[slot].removeElementAt(slotIndex);
                                    slotless.removeElementAt(openIndex);
                                    slots[slot].addElement(openValue);
                                    slotless.addElement(slotValue);
                                }

                            }
                        }
                    }

                    // reorder values for new region
                    MenuRenderer2.shuffle(slotless);
                    // Cells are refilled in the same row-major order they were read, so the
                    // shuffled tile list holds exactly one entry per cell of the region.
                    for (int r = 0; r < hex.rows; ++r) {
                        for (int c = 0; c < hex.columns; ++c) {
                            if (Math.abs(regions[r][c]) == region) {
                                final byte cell = (Byte) tiles.elementAt(0);
                                tiles.removeElementAt(0);

                                hex.cells[r][c] = cell;
                                // Border cells get -1 and the exempt tile gets 0 wherever they
                                // land. Since shuffling keeps the count of each type, every slot
                                // has exactly as many values as tiles of its type, so each slot's
                                // weight sum is kept.
                                if (cell == -2) {
                                    hex.values[r][c] = -1;
                                } else if (cell == -1) {
                                    hex.values[r][c] = 0;
                                } else {
                                    if (region == 2) {
                                        if (cell >= 0 && cell < 5 && slots[cell] != null) {
                                            hex.values[r][c] = (Byte) slots[cell].elementAt(0);
                                            slots[cell].removeElementAt(0);
                                        } else {
                                            hex.values[r][c] = (Byte) slotless.elementAt(0);
                                            slotless.removeElementAt(0);
                                        }
                                    } else {
                                        hex.values[r][c] = (Byte) slotless.elementAt(0);
                                        slotless.removeElementAt(0);
                                    }
                                }
                            }
                        }
                    }
                }

                // Group splitting runs only for a nonzero balanceRegion, and before rebalance, so
                // rebalance sees the final layout.
                if (balanceRegion != 0) {
                    hex.balanceRegions(regions, balanceRegion, maxIterations);
                }
                hex.rebalance(regions);
            }

            // shuffle the port values
            final Vector moveIds = new Vector(hex.moves.length);
            // Port types in column 3 are permuted among the existing rows, while positions and
            // facings stay put. This runs on every symmetric call, even when no region was
            // shuffled.
            for (int i = 0; i < hex.moves.length; ++i) {
                moveIds.addElement(new Byte(hex.moves[i][3]));
            }
            MenuRenderer2.shuffle(moveIds);
            for (int i = 0; i < hex.moves.length; ++i) {
                hex.moves[i][3] = ((Byte) moveIds.elementAt(i)).byteValue();
            }

            // extra is optional and is changed only in the symmetric case.
            if (hex.extra != null) {
                hex.extra[0][2] += 6;
            }
        }

        return hex;
    }

    /**
     * One row-major pass over regions 2 and higher. A cell whose number has a diceOdds weight of 5
     * or more and touches another such cell swaps numbers with a cell of the same region whose
     * weight is below 5 and that touches no such cell apart from the source. Cells already passed
     * are not revisited.
     */
    private void rebalance(byte[][] regions) {
        // rebalance to prevent high value tiles from touching
        for (int row = 0; row < rows; ++row) {
            // The loop variables row and column shadow the fields that step writes, so the step
            // calls inside hasStrongNeighbor do not disturb this scan.
            for (int column = 0; column < columns; ++column) {
                // check for rearrangement legality
                final byte odds = values[row][column];
                final int region = Math.abs(regions[row][column]);
                // odds >= 2 excludes -1 and the exempt 0 before diceOdds is indexed.
                if (odds >= 2 && Board.diceOdds[odds] >= 5 && region >= 2 && hasStrongNeighbor(column, row, -1, -1)) {
                    // find a suiting replacement tile
                    final int sourceColumn = column;
                    final int sourceRow = row;

                    final int sourceRegion = Math.abs(regions[sourceRow][sourceColumn]);
                    int targetRow, targetColumn;
                    targetRow = targetColumn = -1;

                    for (int probeRow = 0; probeRow < rows; ++probeRow) {
                        for (int probeColumn = 0; probeColumn < columns; ++probeColumn) {
                            // a candidate is another cell of the same region with low odds
                            // and no high value neighbour besides the source cell
                            if (probeColumn != sourceColumn || probeRow != sourceRow) {
                                final byte probeOdds = values[probeRow][probeColumn];
                                int probeRegion = Math.abs(regions[probeRow][probeColumn]);
                                if (probeOdds >= 2 && Board.diceOdds[probeOdds] < 5 && probeRegion == sourceRegion) {
                                    if (!hasStrongNeighbor(probeColumn, probeRow, sourceColumn, sourceRow)) {
                                        // The first candidate is always taken and each later one
                                        // replaces it with chance one half, so candidates late in
                                        // the scan are the likeliest picks.
                                        if (targetColumn == -1 || Board.rng.nextInt(2) == 0) {
                                            targetColumn = probeColumn;
                                            targetRow = probeRow;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (targetColumn != -1) {
                        // swap the values
                        byte tmp = values[targetRow][targetColumn];
                        values[targetRow][targetColumn] = values[sourceRow][sourceColumn];
                        values[sourceRow][sourceColumn] = tmp;

                        // With bounds set, the tile types are swapped too when the source type has
                        // a positive lower bound or the target type a positive upper bound. Each
                        // number then stays on a tile of its type, which keeps the slot sums from
                        // fromGrids.
                        if (lowerBounds != null) {
                            final byte drState = cells[sourceRow][sourceColumn];
                            final byte newState = cells[targetRow][targetColumn];
                            if ((drState >= 0 && drState < 5 && lowerBounds[drState] > 0) || (newState >= 0 && newState < 5 && upperBounds[newState] > 0)) {
                                // SWAP!
                                cells[targetRow][targetColumn] = drState;
                                cells[sourceRow][sourceColumn] = newState;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True if any of the six neighbours other than (avoidX, avoidY) holds a number with weight 5
     * or more. Passing -1, -1 ignores no neighbour, because step never reports column -1 for a
     * cell on the board.
     */
    private boolean hasStrongNeighbor(int x, int y, int avoidX, int avoidY) {
        for (int direction = 0; direction < 6; ++direction) {
            step(x, y, direction);
            if (column != -1 && !(column == avoidX && row == avoidY)) {
                final byte odds = values[row][column];
                if (odds >= 2 && Board.diceOdds[odds] >= 5) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Breaks one region into separate groups. Each round labels the connected groups of non-border
     * cells in the region and stops once there are at least maxIterations groups. Otherwise it
     * swaps a cell of a largest group with the region's border cell that has the most border or
     * off-board neighbours, so the tile moves out to that spot and the border cell cuts into the
     * group.
     */
    private void balanceRegions(byte[][] regions, final int balanceRegion, final int maxIterations) {
        final byte[][] labels = new byte[rows][columns];
        // Label 0 means unlabelled, so areas[0] stays 0 and groups use indexes from 1.
        final int[] areas = new int[10];
        int r, c;

        while (true) {
            for (int row = 0; row < rows; ++row) {
                for (int column = 0; column < columns; ++column) {
                    labels[row][column] = 0;
                }
            }

            for (int i = 0; i < areas.length; ++i) {
                areas[i] = 0;
            }

            byte label = 0;

            for (r = 0; r < rows; ++r) {
                for (c = 0; c < columns; ++c) {
                    // cells > -2 admits the exempt tile and resource tiles, but not border or void
                    // cells.
                    if (Math.abs(regions[r][c]) == balanceRegion && cells[r][c] > -2 && labels[r][c] == 0) {
                        labels[r][c] = ++label;
                        ++areas[label];
                        floodFill(c, r, labels, areas);
                    }
                }
            }

            // label is the number of groups found, so maxIterations acts as a target group count:
            // with 3 and a single group of 6 tiles, swapping continues while fewer than 3 groups
            // exist.
            if ((int) label >= maxIterations) {
                break;
            }

            int largestRow = -1;
            int largestCol = -1;
            byte largestLabel = 0;
            for (r = 0; r < rows; ++r) {
                for (c = 0; c < columns; ++c) {
                    byte currLabel = labels[r][c];
                    final int currSize = areas[currLabel];
                    final int largestSize = areas[largestLabel];
                    // areas[0] is 0, so the first labelled cell is always taken; a later cell of
                    // equal size replaces it with chance 1 over that size.
                    if (currLabel > 0 && (currSize > largestSize || (currSize == largestSize && Board.rng.nextInt(currSize) == 0))) {
                        largestCol = c;
                        largestRow = r;
                        largestLabel = currLabel;
                    }
                }
            }

            int movableRow = -1;
            int movableCol = -1;
            int maxCombos = 0;
            for (r = 0; r < rows; ++r) {
                for (c = 0; c < columns; ++c) {
                    if (Math.abs(regions[r][c]) == balanceRegion && cells[r][c] == -2) {
                        // count the faces leading off the board or onto a border cell
                        final int y = r;
                        final int x = c;
                        int openings = 0;

                        for (int d = 0; d < 6; ++d) {
                            step(x, y, d);
                            // Here row and column are the fields set by step, not loop variables;
                            // off-board and border neighbours both count as openings.
                            if (column == -1 || cells[row][column] == -2) {
                                ++openings;
                            }
                        }

                        // Ties are broken by a coin flip, so later cells are more likely to win.
                        if (openings > maxCombos || (openings == maxCombos && Board.rng.nextInt(2) == 0)) {
                            maxCombos = openings;
                            movableCol = c;
                            movableRow = r;
                        }
                    }
                }
            }

            // Cell and value are swapped together, so a number stays with its tile type.
            byte tmpCell = cells[movableRow][movableCol];

            cells[movableRow][movableCol] = cells[largestRow][largestCol];
            cells[largestRow][largestCol] = tmpCell;

            tmpCell = values[movableRow][movableCol];

            values[movableRow][movableCol] = values[largestRow][largestCol];
            values[largestRow][largestCol] = tmpCell;
        }
    }

    /**
     * Depth-first spread of the label at (x, y) over neighbours that are unlabelled and not
     * border, whatever their region, counting each one in areas. The row and column fields are
     * read right after each step, before the recursive call overwrites them.
     */
    private void floodFill(int x, int y, byte[][] labels, int[] areas) {
        final byte label = labels[y][x];

        for (int direction = 0; direction < 6; ++direction) {
            step(x, y, direction);
            if (column != -1 && (labels[row][column] == 0 && cells[row][column] > -2)) {
                labels[row][column] = label;
                ++areas[label];
                floodFill(column, row, labels, areas);
            }
        }
    }
}
