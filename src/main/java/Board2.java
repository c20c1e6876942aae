/*
 * Builds and serialises a hex-grid board. The constructor turns byte grids into Hex tiles, then
 * creates the shared edges (TrackState) and corners (Intersection), wires them together and
 * applies harbours, numbers, flags and weights. Finally it picks a robber tile and a pirate tile.
 * Later calls work over that fixed graph: breadth-first routes between corners, depth-first walks
 * over an entity's owned edges, corner and edge candidate lists, and tile choices. The route
 * methods keep scratch state (tag, neighbour, index, next, flagged) on the shared corners and
 * edges, so one search overwrites what the previous one left. write and read store and rebuild the
 * board as a flat byte stream.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Board2 {

    /**
     * Grid size taken from the shape array; every byte grid passed in must be rows by columns.
     */
    public final int rows, columns;

    public static final byte[][] defaultPorts = {
        {0,5,1,5}, {0,3,2,1}, {1,1,2,5}, {3,0,3,2}, {5,1,4,5},
        {6,3,4,3}, {6,5,5,4}, {4,6,5,5}, {2,6,0,0}
    };

    /**
     * harborInfo rows are {column, row, side, type} for harbour edges and are kept only for write;
     * harborSlots rows are {column, row, corner}, may be null, and are changed in place by
     * shuffleHarbors and removeHarbor.
     */
    private final byte[][] harborInfo, harborSlots;
    /**
     * Indexed [row][column], while tileAt and neighborTile take the column first; a null entry
     * marks a cell whose shape byte was -3.
     */
    private final Hex[][] tiles;
    /**
     * Every corner and edge created by buildCorners and buildEdges, each held once even when
     * several tiles share it.
     */
    private final Vector corners, edges;
    /**
     * Cache of tiles whose state is 2 to 12, filled by collectNumbered and read by
     * getNumberedTiles.
     */
    private final Vector numberedTiles;
    private Hex robber, pirate;
    /**
     * One weight per tile type 0 to 4, filled by computeWeights.
     */
    private int[] weights;
    /**
     * Pending die values consumed from the front by nextDie; null until setDice or read fills it.
     */
    private Vector dieQueue;


    /**
     * Maps the HexBoard grids in order to shape, numbers, resources, harbours and harbour slots.
     */
    public static Board2 fromData(HexBoard hb) {
        return new Board2(hb.cells, hb.values, hb.flags, hb.moves, hb.extra);
    }

    /**
     * The steps run in dependency order: buildCorners reads the edges made by buildEdges,
     * linkCorners needs both, applyHarbors and shuffleHarbors follow edges to their end corners,
     * states must be set before weights and the numbered cache, and the pirate pick excludes the
     * robber tile, so it comes after it.
     */
    public Board2(byte[][] shape, byte[][] numbers, byte[][] resources,
                 byte[][] harbors, byte[][] harborSlots) {
        weights = new int[5];
        numberedTiles = new Vector();
        corners = new Vector();
        edges = new Vector();
        rows = shape.length;
        columns = shape[0].length;
        tiles = createTiles(shape);
        buildEdges();
        buildCorners();
        linkCorners();
        finishCorners();
        assignIslands();
        harborInfo = harbors;
        applyHarbors(harbors);
        this.harborSlots = harborSlots;
        shuffleHarbors();
        applyNumbers(numbers);
        applyResources(resources);
        computeWeights();
        collectNumbered();
        robber = pickStartRobber();
        pirate = pickPirate();
    }


    // A corner index of 6 or more in the first slot asks for random corners,
    // chosen so that no two harbour corners are equal or adjacent.
    private void shuffleHarbors() {
        // A null slot table or a first corner below 6 leaves the given corners untouched.
        if ((harborSlots == null) || (harborSlots[0][2] < 6)) return;
        harborSlots[0][2] -= 6;
        // Clearing every slot first means that, while slot i is placed, only the slots already
        // placed are checked against it.
        for (int i = 0; i < harborSlots.length; i++)
            harborSlots[i][2] = -1;
        for (int i = 0; i < harborSlots.length; i++) {
            // Tries the six corners starting at a random one; for example, with a start of 4 the
            // order is 4, 5, 0, 1, 2, 3. If none fits, the last corner tried stays in the slot.
            int dir = Board.rng.nextInt(6);
            for (int j = 0; j < 6; j++, dir++) {
                harborSlots[i][2] = (byte) (dir % 6);
                Intersection ci = tileAt(harborSlots[i][0], harborSlots[i][1]).getField(harborSlots[i][2]);
                // The far ends of the corner's three roads, so a clash is either the same corner
                // or a corner one edge away.
                Intersection[] adj = {
                    ci.getRoad(0).otherSlot(ci),
                    ci.getRoad(1).otherSlot(ci),
                    ci.getRoad(2).otherSlot(ci)
                };
                boolean ok = true;
                for (int k = 0; ok && (k < harborSlots.length); k++) {
                    if (k == i || harborSlots[k][2] == -1) continue;
                    Intersection cj = tileAt(harborSlots[k][0], harborSlots[k][1]).getField(harborSlots[k][2]);
                    if (cj == ci
                            || cj == adj[0] || cj == adj[1] || cj == adj[2])
                        ok = false;
                }
                if (ok) break;
            }
        }
    }

    /**
     * Each harbour edge marks both of its end corners with the harbour type and records the type
     * and side on the tile.
     */
    private void applyHarbors(byte[][] harbors) {
        for (int i = 0; i < harbors.length; i++) {
            Hex t = tileAt(harbors[i][0], harbors[i][1]);
            byte side = harbors[i][2];
            byte type = harbors[i][3];
            TrackState e = t.getVertex(side);
            e.getSlot(0).setResource(type);
            e.getSlot(1).setResource(type);
            t.setMinimum(type, side);
        }
    }

    /**
     * Sums the diceOdds of each type's tile states, then scales so that the smallest sum maps to
     * 36 and larger sums get less. For example, sums {4, 8, 12, 6, 4} give {36, 18, 12, 24, 36}.
     * Integer division rounds down.
     */
    private int[] computeWeights() {
        for (int i = 0; i < weights.length; i++) weights[i] = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                Hex t = tiles[r][c];
                if (t != null && t.type >= 0 && t.type < 5 && t.getState() >= 2)
                    weights[t.type] += Board.diceOdds[t.getState()];
            }
        }
        int min = weights[0];
        for (int i = 1; i < weights.length; i++)
            if (min > weights[i]) min = weights[i];
        // If any type has no tile with a state of 2 or more, the minimum is 0 and the raw sums are
        // kept unscaled.
        if (min > 0) {
            for (int i = 0; i < weights.length; i++)
                weights[i] = min * 36 / weights[i];
        }
        return weights;
    }

    public final int getWeight(int type) { return weights[type]; }

    /**
     * Returns null outside the grid and for empty cells, so callers can treat both as having no
     * tile.
     */
    public final Hex tileAt(int c, int r) {
        if (r < 0 || r >= rows || c < 0 || c >= columns) return null;
        return tiles[r][c];
    }

    /**
     * Column-offset layout: side 0 is up, side 3 is down, and even columns sit half a row higher.
     * For example, from (2, 4), side 1 gives (3, 3), and from (3, 3), side 4 leads back to (2, 4),
     * so sides 1 and 4, 2 and 5, 0 and 3 are opposite.
     */
    public final Hex neighborTile(int col, int row, int edge) {
        int c = col, r = row;
        boolean even = col % 2 == 0;
        switch (edge) {
        case 0: r--; break;
        case 1: c++; if (even) r--; break;
        case 2: c++; if (!even) r++; break;
        case 3: r++; break;
        case 4: c--; if (!even) r++; break;
        case 5: c--; if (even) r--; break;
        }
        return tileAt(c, r);
    }

    public final Hex getRobber() { return robber; }
    public final void setRobber(Hex hex) { robber = hex; }
    public final Hex getPirate() { return pirate; }
    public final void setPirate(Hex hex) { pirate = hex; }

    private Hex[][] createTiles(byte[][] shape) {
        Hex[][] tiles = new Hex[rows][columns];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                byte type = shape[r][c];
                // A shape byte of -3 leaves the cell empty; every other value, negative ones
                // included, makes a tile.
                if (type != -3)
                    tiles[r][c] = new Hex(r, c, type);
            }
        }
        return tiles;
    }

    /**
     * Must be rerun after tile states change, because getNumberedTiles reads only this cache.
     */
    public final void collectNumbered() {
        numberedTiles.removeAllElements();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                Hex t = tileAt(c, r);
                if (t != null && t.getState() >= 2 && t.getState() <= 12)
                    numberedTiles.addElement(t);
            }
        }
    }

    private void applyNumbers(byte[][] numbers) {
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < columns; c++)
                if (tiles[r][c] != null && tiles[r][c].type >= 0)
                    tiles[r][c].setState(numbers[r][c]);
    }

    private void applyResources(byte[][] resources) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                Hex t = tiles[r][c];
                if (t == null) continue;
                // Without a flag grid, every tile gets its second flag set, which chooseTiles and
                // checkLimit require.
                if (resources != null)
                    t.setFlags(resources[r][c]);
                else
                    t.setSecondFlag(true);
            }
        }
    }

    /**
     * Each physical edge is created once, by the first tile in row-major order that lacks it, and
     * handed to the neighbour through setOppositeVertex.
     */
    private void buildEdges() {
        edges.removeAllElements();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                Hex tile = tileAt(col, row);
                if (tile == null) continue;
                for (int side = 0; side < 6; side++) {
                    if (tile.getVertex(side) == null) {
                        TrackState edge = new TrackState();
                        edges.addElement(edge);
                        tile.setVertex(edge, side);
                        Hex neighbor = neighborTile(col, row, side);
                        if (neighbor != null)
                            neighbor.setOppositeVertex(edge, side);
                        // Sides 5, 0 and 1 of one tile are sides 2, 3 and 4 of the neighbour
                        // across them, so this split gives the same physical edge the same tile
                        // pair order whichever tile creates it.
                        if (side != 5 && side != 0 && side != 1)
                            edge.setLinks(tile, neighbor);
                        else
                            edge.setLinks(neighbor, tile);
                    }
                }
            }
        }
    }

    /**
     * Corner number side lies between the tile's edges side-1 and side; it is shared with the
     * neighbours across those two edges, where it is corner side+2 and side+4.
     */
    private void buildCorners() {
        corners.removeAllElements();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                Hex tile = tileAt(col, row);
                if (tile == null) continue;
                for (int side = 0; side < 6; side++) {
                    if (tile.getField(side) == null) {
                        Intersection corner = new Intersection();
                        corners.addElement(corner);
                        Hex neighborL = neighborTile(col, row, (side + 5) % 6);
                        Hex neighborR = neighborTile(col, row, side);
                        Hex[] cellTiles = { neighborR, tile, neighborL };
                        // The third edge at the corner belongs to neither of the tile's own edges;
                        // it is taken from whichever neighbour exists, and it stays null when both
                        // are off the board.
                        TrackState edgeExt = null;
                        if (neighborL != null) edgeExt = neighborL.getVertex((side + 1) % 6);
                        else if (neighborR != null) edgeExt = neighborR.getVertex((side + 4) % 6);
                        TrackState edgeTile = tile.getVertex(side);
                        TrackState edgeRight = tile.getVertex((side + 5) % 6);
                        TrackState[] cellRoads = { edgeExt, edgeTile, edgeRight };
                        // The rotations put the roads and stones in a fixed order whichever tile
                        // creates the corner. For sides 0 to 5, roadIdx is 3, 3, 2, 2, 1, 1 and
                        // stoneIdx is 3, 2, 2, 1, 1, 3. For side 2, road 0 is edgeRight, road 1 is
                        // edgeExt and road 2 is edgeTile.
                        int roadIdx  = 3 - side / 2 % 3;
                        int stoneIdx = 3 - (side + 1) / 2 % 3;
                        for (int i = 0; i < 3; i++) {
                            corner.setStone(cellTiles[(i + stoneIdx) % 3], i);
                            corner.setRoad(cellRoads[(i + roadIdx) % 3], i);
                        }
                        tile.setField(corner, side);
                        if (neighborL != null)
                            neighborL.setField(corner, (side + 2) % 6);
                        if (neighborR != null)
                            neighborR.setField(corner, (side + 4) % 6);
                    }
                }
            }
        }
    }

    /**
     * Edge side runs from corner side to corner side+1. An edge already given a corner from the
     * tile on its other side is skipped, so the slot order set by the first tile is kept.
     */
    private void linkCorners() {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                Hex tile = tileAt(col, row);
                if (tile == null) continue;
                for (int side = 0; side < 6; side++) {
                    TrackState edge = tile.getVertex(side);
                    if (edge.getSlot(0) != null || edge.getSlot(1) != null) continue;
                    Intersection cornerA = tile.getField(side);
                    Intersection cornerB = tile.getField((side + 1) % 6);
                    edge.setSlot(cornerA, 0);
                    edge.setSlot(cornerB, 1);
                }
            }
        }
    }

    private void finishCorners() {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                Hex tile = tileAt(col, row);
                if (tile == null) continue;
                for (int side = 0; side < 6; side++) {
                    Intersection corner = tile.getField(side);
                    // Corners shared by two or three tiles are synced once per tile that touches
                    // them.
                    corner.syncFromStones();
                }
            }
        }
    }

    /**
     * Labels each connected group of tiles of type -1 or higher with its own number, in row-major
     * order of each group's first tile. Tiles of type -2 or lower stay unlabelled and split the
     * groups.
     */
    private void assignIslands() {
        byte island = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                Hex tile = tileAt(col, row);
                if (tile != null && tile.type > -2 && tile.getOwner() == -1) {
                    tile.setOwner(island);
                    fillIsland(tile);
                    island++;
                }
            }
        }
    }

    /**
     * Recursive flood fill; the owner check stops it from revisiting a tile, so each tile is
     * labelled once.
     */
    private void fillIsland(Hex tile) {
        int island = tile.getOwner();
        for (int side = 0; side < 6; side++) {
            Hex neighbor = neighborTile(tile.col, tile.row, side);
            if (neighbor != null && neighbor.getOwner() == -1
                    && neighbor.type > -2) {
                neighbor.setOwner(island);
                fillIsland(neighbor);
            }
        }
    }

    /**
     * Picks uniformly among tiles of type -1 without the first flag: the nth match replaces the
     * pick with chance 1/n. For example, with three matches each ends up chosen with chance 1/3.
     */
    public final Hex pickStartRobber() {
        Hex selected = null;
        int count = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                Hex t = tileAt(c, r);
                if (t != null && !t.hasFirstFlag() && t.type == -1) {
                    count++;
                    if (selected == null || Board.rng.nextInt(count) == 0)
                        selected = t;
                }
            }
        }
        if (selected != null) return selected;
        // With no match, the tile at column 1, row 0 is used, which is null if that cell is empty.
        return tileAt(1, 0);
    }

    /**
     * Picks uniformly, by the same replacement rule, among tiles of type -2 that are not the
     * robber, have getMinX of -1 and lack at least one neighbour. Returns null if none qualifies.
     */
    private Hex pickPirate() {
        Hex selected = null;
        int count = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                Hex t = tileAt(c, r);
                if (t == null || t.type != -2 || t == robber
                        || t.getMinX() != -1) continue;
                boolean bordersOcean = false;
                for (int s = 0; s < 6 && !bordersOcean; s++)
                    bordersOcean = neighborTile(c, r, s) == null;
                if (!bordersOcean) continue;
                count++;
                if (selected == null || Board.rng.nextInt(count) == 0)
                    selected = t;
            }
        }
        return selected;
    }

    /**
     * One line per row, each tile shown by its state and each empty cell by a dash.
     */
    public final String toString() {
        String result = "";
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                Hex t = tiles[r][c];
                if (t != null)
                    result = result + " " + t.getState();
                else
                    result = result + "- ";
            }
            result += "\n";
        }
        return result;
    }

    /**
     * The robber's tile is left out, so a tile with the robber on it yields nothing for its
     * number.
     */
    public final Vector getNumberedTiles(int number) {
        Vector result = new Vector(2);
        int size = numberedTiles.size();
        for (int i = 0; i < size; i++) {
            Hex t = (Hex) numberedTiles.elementAt(i);
            if (t.getState() == number && t != robber)
                result.addElement(t);
        }
        return result;
    }

    public final Vector getCorners() { return corners; }

    /**
     * Returns corners that canBuildOn accepts; when edgeSearch is false, harbour corners are added
     * even if it refuses them.
     */
    public final Vector getCornerSites(boolean edgeSearch) {
        Vector result = new Vector();
        for (int i = 0; i < corners.size(); i++) {
            Intersection c = (Intersection) corners.elementAt(i);
            if (c.canBuildOn(edgeSearch) || (!edgeSearch && isHarbor(c)))
                result.addElement(c);
        }
        return result;
    }

    public final Intersection cornerAt(int c, int r, int corner) {
        return tileAt(c, r).getField(corner);
    }

    /**
     * The stream holds row, then column, then corner index, while cornerAt takes the column first.
     */
    public final Intersection readCorner(DataInputStream in) throws IOException {
        byte r = in.readByte();
        byte c = in.readByte();
        return cornerAt(c, r, in.readByte());
    }

    /**
     * The given values are queued in shuffled order and handed out one at a time by nextDie.
     */
    public final void setDice(int[] dice) {
        dieQueue = MenuRenderer2.toVector(dice);
        MenuRenderer2.shuffle(dieQueue);
    }

    public final int nextDie() {
        // 0 marks an unset or exhausted queue; hasDice tells the two states apart from a real
        // value.
        if (dieQueue == null || dieQueue.isEmpty()) return 0;
        int next = ((Integer) dieQueue.firstElement()).intValue();
        dieQueue.removeElementAt(0);
        return next;
    }

    public final boolean hasDice() {
        return dieQueue != null && !dieQueue.isEmpty();
    }

    /**
     * The vector must hold at least one corner; on equal values the earliest one is kept.
     */
    public static Intersection findHighest(Vector v) {
        Intersection best = (Intersection) v.elementAt(0);
        for (int i = 1; i < v.size(); i++) {
            Intersection c = (Intersection) v.elementAt(i);
            if (c.resourceValue() > best.resourceValue()) best = c;
        }
        return best;
    }

    /**
     * Returns a new vector of the corners in ascending order of their score for this entity's id;
     * the input vector is left as it was.
     */
    public static Vector sortCorners(Vector corners, Entity entity) {
        Intersection[] arr = new Intersection[corners.size()];
        for (int i = 0; i < corners.size(); i++)
            arr[i] = (Intersection) corners.elementAt(i);
        mergeSort(arr, entity.getId(), 0, corners.size() - 1);
        Vector result = new Vector(corners.size());
        for (int i = 0; i < corners.size(); i++)
            result.addElement(arr[i]);
        return result;
    }

    /**
     * Top-down merge sort. Each half gets an extra corner scored Integer.MAX_VALUE, so the merge
     * needs no bounds check once one half runs out.
     */
    private static void mergeSort(
            Intersection[] arr, int pIdx, int lo, int hi) {
        if (lo >= hi) return;
        int mid = (lo + hi) / 2;
        mergeSort(arr, pIdx, lo, mid);
        mergeSort(arr, pIdx, mid + 1, hi);
        // each half ends with a sentinel of maximal score
        Intersection[] left = new Intersection[mid - lo + 2];
        for (int i = 0; i < mid - lo + 1; i++)
            left[i] = arr[lo + i];
        left[mid - lo + 1] = new Intersection();
        left[mid - lo + 1].setScore(pIdx, Integer.MAX_VALUE);
        Intersection[] right = new Intersection[hi - (mid + 1) + 2];
        for (int i = 0; i < hi - (mid + 1) + 1; i++)
            right[i] = arr[mid + 1 + i];
        right[hi - (mid + 1) + 1] = new Intersection();
        right[hi - (mid + 1) + 1].setScore(pIdx, Integer.MAX_VALUE);
        int li = 0, ri = 0;
        for (int k = lo; k <= hi; k++) {
            // The strict comparison takes the right element on equal scores, so tied corners can
            // change their relative order.
            boolean takeLeft = left[li].getScore(pIdx)
                               < right[ri].getScore(pIdx);
            if (takeLeft) arr[k] = left[li++];
            else arr[k] = right[ri++];
        }
    }

    /**
     * Returns null when both ends are the same corner or when either end is held by another
     * entity.
     */
    public final Vector findPath(Intersection from, Intersection to,
            Entity entity) {
        if (from == to) return null;
        if (from.hasPlayer() && from.getPlayer() != entity) return null;
        if (to.hasPlayer() && to.getPlayer() != entity) return null;
        return searchRoute(from, to, entity, true);
    }

    /**
     * Breadth-first search from start over roads that have no owner. The result lists the edges
     * from end back to start, or is null when end cannot be reached.
     */
    public final Vector searchRoute(Intersection start, Intersection end,
            Entity owner, boolean firstLeg) {
        // tag holds the distance from start (-1 means unseen) and neighbour holds the previous
        // corner; both live on the shared corners, so they are reset before each search.
        for (int i = 0; i < corners.size(); i++) {
            Intersection c = (Intersection) corners.elementAt(i);
            c.tag = -1;
            c.neighbour = null;
        }
        start.tag = 0;
        Vector queue = new Vector(corners.size());
        queue.addElement(start);
        int qSize = 1;
        while (qSize > 0) {
            Intersection cur = (Intersection) queue.elementAt(0);
            queue.removeElementAt(0);
            qSize--;
            // A corner held by any player can be reached but the search does not go on through it,
            // except from start.
            if (cur.hasPlayer() && cur != start)
                continue;
            for (int s = 0; s < 3; s++) {
                TrackState t = cur.getRoad(s);
                if (t != null && !t.hasOwner()) {
                    Intersection next = t.otherSlot(cur);
                    if (next.tag == -1) {
                        next.tag = cur.tag + 1;
                        next.neighbour = cur;
                        // end is tested when it is first reached rather than when it is dequeued,
                        // so an occupied end still ends the search.
                        if (next == end) {
                            Vector result = buildPath(start, end);
                            boolean ok = true;
                            if (GameFlow.getGame().canTrade()) {
                                ok = MoveScorer.tryAssign(result, end, owner,
                                                       firstLeg, null);
                                if (!ok) {
                                    // When tryAssign rejects the path, end is marked unseen again
                                    // so it can be reached later through another corner.
                                    next.tag = -1;
                                    next.neighbour = null;
                                }
                            }
                            if (ok) return result;
                        } else {
                            queue.addElement(next);
                            qSize++;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * For each owned edge, a depth-first walk from it finds its deepest edge; the depth + 1 is
     * that chain's length. Distinct chains of 2 or more edges go to allBranches, and chains of 3
     * or more that reach the current candidate's segment count go to ties.
     */
    public final void assignRouteLengths(Entity entity) {
        Vector slotList = entity.getSlots();
        Vector allBranches = new Vector();
        Vector ties = new Vector();
        NodeChain candidate = new NodeChain();
        int maxLen = 0;
        for (int i = 0; i < slotList.size(); i++) {
            Vector branch = collectEdgeRoute(
                (TrackState) slotList.elementAt(i), entity);
            TrackState peak = (TrackState) branch.firstElement();
            for (int j = 1; j < branch.size(); j++) {
                TrackState t = (TrackState) branch.elementAt(j);
                if (peak.index < t.index)
                    peak = t;
            }
            int len = peak.index + 1;
            maxLen = Math.max(maxLen, len);
            // A longer chain than the current candidate drops the ties gathered so far.
            if (candidate.getSegmentCount() < len)
                ties.removeAllElements();
            if (len >= 2) {
                NodeChain exact = new NodeChain(peak);
                if (!exact.matchesAny(allBranches))
                    allBranches.addElement(exact);
                if (candidate.getSegmentCount() <= len) {
                    candidate = new NodeChain(peak);
                    if (!candidate.matchesAny(ties) && len >= 3)
                        ties.addElement(candidate);
                }
            }
        }
        entity.setOptions(ties, maxLen);
        entity.findBestPair(this, allBranches);
    }

    /**
     * Follows neighbour links from end back to start and collects the road between each pair, so
     * the list runs from end to start. If end was reached straight from start, the list holds one
     * road.
     */
    private static Vector buildPath(Intersection start, Intersection end) {
        if (end.neighbour == null) return null;
        Vector route = new Vector();
        Intersection node = end;
        while (node.neighbour != start) {
            route.addElement(node.findRoadTo(node.neighbour));
            node = node.neighbour;
        }
        route.addElement(node.findRoadTo(node.neighbour));
        return route;
    }

    /**
     * Resets index and next on all of the entity's edges, then labels each edge reached from start
     * with its depth in the walk and a link to the edge before it.
     */
    private Vector collectEdgeRoute(TrackState start, Entity entity) {
        Vector slots = entity.getSlots();
        for (int i = 0; i < slots.size(); i++) {
            TrackState t = (TrackState) slots.elementAt(i);
            t.index = -1;
            t.next = null;
        }
        Vector result = new Vector(slots.size());
        start.index = 0;
        result.addElement(start);
        walkRoute(start, null, result, entity);
        return result;
    }

    /**
     * Goes on from both ends of the edge, except the corner it came from and corners held by
     * another player. An edge is visited once per walk, so the depth is along the walk's tree, not
     * the longest path.
     */
    private void walkRoute(TrackState track, Intersection prev,
                                  Vector result, Entity entity) {
        for (int i = 0; i < 2; i++) {
            Intersection slot = track.getSlot(i);
            if (slot == prev || slot == null)
                continue;
            if (slot.hasPlayer() && slot.getPlayer() != entity)
                continue;
            for (int j = 0; j < 3; j++) {
                TrackState next = slot.getRoad(j);
                if (next == null || next.index != -1) continue;
                if (next.getOwner() != entity) continue;
                // An edge whose state differs from the current edge is followed only through a
                // corner the entity holds.
                if (next.getState() != track.getState()
                        && slot.getPlayer() != entity) continue;
                next.index = track.index + 1;
                next.next = track;
                result.addElement(next);
                walkRoute(next, slot, result, entity);
            }
        }
    }

    /**
     * Collects the entity's end edges of state 1: edges whose far side leads to no further owned
     * edge of state 1, found by walking out from each of its children and detached corners. Edges
     * next to the pirate tile are then removed.
     */
    public static Vector getRouteEdges(Entity entity) {
        Vector list = entity.getSlots();
        Vector result = new Vector(list.size());
        for (int i = list.size() - 1; i >= 0; i--) {
            TrackState t = (TrackState) list.elementAt(i);
            t.flagged = false;
        }
        Vector children = entity.getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            Intersection slot = (Intersection) children.elementAt(i);
            for (int j = 0; j < 3; j++)
                markBranch(entity, result, slot.getRoad(j), slot);
        }
        Vector detached = entity.getDetached();
        for (int i = detached.size() - 1; i >= 0; i--) {
            Intersection slot = (Intersection) detached.elementAt(i);
            for (int j = 0; j < 3; j++)
                markBranch(entity, result, slot.getRoad(j), slot);
        }
        GameFlow.getGame().getBoard().removePirateEdges(result);
        return result;
    }

    /**
     * Returns true when the edge is one of the owner's edges of state 1. It marks the edge and
     * walks past its far corner unless the owner holds that corner. The edge is queued when
     * nothing continues beyond it and its visited field is false.
     */
    private static boolean markBranch(Entity owner, Vector queue,
                                    TrackState track, Intersection from) {
        if (track == null || track.getState() != 1
            || track.getOwner() != owner) return false;
        // An edge already marked counts as a continuation but is not walked again, so loops end.
        if (track.flagged) return true;
        track.flagged = true;
        Intersection other = track.otherSlot(from);
        if (other.getPlayer() == owner) return true;
        int count = 0;
        for (int j = 0; j < 3; j++) {
            TrackState next = other.getRoad(j);
            if (next == track) continue;
            if (markBranch(owner, queue, next, other))
                count++;
        }
        if (count == 0 && track.visited == false)
            queue.addElement(track);
        return true;
    }

    /**
     * Removes each of the pirate tile's six edges that appears in the pool.
     */
    private void removePirateEdges(Vector pool) {
        if (pool.isEmpty() || pirate == null) return;
        for (int side = 0; side < 6; side++) {
            TrackState edge = pirate.getVertex(side);
            if (pool.contains(edge))
                pool.removeElement(edge);
        }
    }

    /**
     * Finds corners reachable from the entity's edges and corners, then the unowned edges at those
     * corners that have a link of the filter type.
     */
    public static Vector edgesOf(int filter, Entity entity) {
        return filterEdges(filter, collectEdges(filter, entity));
    }

    public static Vector allEdges(Entity entity) {
        return collectEdges(-1, entity);
    }

    /**
     * Gathers corners from the ends of the entity's edges, then its children and detached corners,
     * without duplicates. A type of -1 matches edges of any state.
     */
    private static Vector collectEdges(int type, Entity entity) {
        Vector slots = entity.getSlots();
        Vector result = new Vector();
        for (int i = 0; i < slots.size(); i++) {
            TrackState track = (TrackState) slots.elementAt(i);
            for (int j = 0; j < 2; j++) {
                Intersection slot = track.getSlot(j);
                // An end corner is kept when the entity holds it, or when it is free and the
                // edge's state matches the type.
                if ((slot.hasPlayer()
                 || !(track.getState() == type || type == -1))
                    && slot.getPlayer() != entity) continue;
                if (result.contains(slot)) continue;
                result.addElement(slot);
            }
        }
        Vector children = entity.getChildren();
        for (int i = 0; i < children.size(); i++) {
            Intersection slot = (Intersection) children.elementAt(i);
            if (result.contains(slot)) continue;
            result.addElement(slot);
        }
        Vector detached = entity.getDetached();
        for (int i = 0; i < detached.size(); i++) {
            Intersection slot = (Intersection) detached.elementAt(i);
            if (result.contains(slot)) continue;
            result.addElement(slot);
        }
        return result;
    }

    /**
     * Keeps each unowned road of these corners that has a link of the given type, once. For type
     * 1, the edges at the pirate tile are dropped.
     */
    public static Vector filterEdges(int type, Vector source) {
        Vector result = new Vector();
        for (int i = 0; i < source.size(); i++) {
            Intersection slot = (Intersection) source.elementAt(i);
            for (int j = 0; j < 3; j++) {
                TrackState e = slot.getRoad(j);
                if (e == null || !e.hasLink(type) || e.hasOwner()) continue;
                if (result.contains(e)) continue;
                result.addElement(e);
            }
        }
        Board2 board = GameFlow.getGame().getBoard();
        if (type == 1 && board.pirate != null)
            board.removePirateEdges(result);
        return result;
    }

    /**
     * Counts distinct players holding corners of tiles that have the second flag and a state of 2
     * or more. Returns false as soon as the count reaches limit. For example, with limit 2, the
     * second distinct player gives false. A limit of 0 or less never gives false.
     */
    public final boolean checkLimit(int limit) {
        Vector owners = new Vector();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                Hex tile = tileAt(c, r);
                if (tile == null || !tile.hasSecondFlag()
                        || tile.getState() < 2) continue;
                for (int s = 0; s < 6; s++) {
                    Intersection corner = tile.getField(s);
                    if (!corner.hasPlayer()
                            || owners.contains(corner.getPlayer()))
                        continue;
                    owners.addElement(corner.getPlayer());
                    if (owners.size() == limit)
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Four passes that relax the rules one at a time: pass 3 needs all three checks, pass 2 drops
     * touchesPlayer, pass 1 also drops hasEnoughNeighbors, and pass 0 keeps only the flag and
     * state test. The first pass with any match is returned, or null if even pass 0 finds none.
     */
    public final Vector chooseTiles(Entity entity, Hex avoid) {
        Vector result = new Vector();
        for (int pass = 3; pass >= 0; pass--) {
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    Hex t = tileAt(c, r);
                    if (t == null || !t.hasSecondFlag()
                            || t.getState() < 2) continue;
                    if (pass >= 3 && !touchesPlayer(t, entity))
                        continue;
                    if (pass >= 2 && !hasEnoughNeighbors(t))
                        continue;
                    if (pass >= 1 && !isNotBlocked(t, avoid))
                        continue;
                    result.addElement(t);
                }
            }
            if (!result.isEmpty()) return result;
        }
        return null;
    }

    private static boolean touchesPlayer(Hex tile, Entity entity) {
        for (int s = 0; s < 6; s++)
            if (tile.getField(s).getPlayer() == entity) return true;
        return false;
    }

    /**
     * Each held corner of the tile must touch at least two tiles with a state of 2 or more, this
     * tile included; a tile with no held corners passes.
     */
    private static boolean hasEnoughNeighbors(Hex tile) {
        for (int s = 0; s < 6; s++) {
            Intersection c = tile.getField(s);
            if (!c.hasPlayer()) continue;
            int count = 0;
            for (int i = 0; i < 3; i++) {
                Hex t = c.getStone(i);
                if (t != null && t.getState() >= 2) count++;
            }
            if (count < 2) return false;
        }
        return true;
    }

    /**
     * A tile whose state is neither 6 nor 8 always passes. A 6 or 8 tile fails when any neighbour
     * of avoid, not of the tile, has state 6 or 8. avoid must not be null once such a tile is
     * checked.
     */
    private boolean isNotBlocked(Hex tile, Hex avoid) {
        if (tile.getState() != 6 && tile.getState() != 8) return true;
        for (int s = 0; s < 6; s++) {
            Hex n = neighborTile(avoid.col, avoid.row, s);
            if (n != null
                    && (n.getState() == 6 || n.getState() == 8))
                return false;
        }
        return true;
    }

    /**
     * Linear search of the slot table. Slots cleared by removeHarbor have column -1, so tileAt
     * returns null for them and they are skipped.
     */
    private int indexOfCorner(Intersection corner) {
        for (int i = 0; i < harborSlots.length; i++) {
            Hex t = tileAt(harborSlots[i][0], harborSlots[i][1]);
            if (t != null && corner == t.getField(harborSlots[i][2]))
                return i;
        }
        return -1;
    }

    public final byte[][] getHarbors() { return harborSlots; }

    public final boolean isHarbor(Intersection corner) {
        if (harborSlots == null) return false;
        return indexOfCorner(corner) >= 0;
    }

    /**
     * The corner must be a harbour corner; an index of -1 would fail. Clearing the column removes
     * the slot from every later lookup.
     */
    public final void removeHarbor(Intersection corner) {
        int idx = indexOfCorner(corner);
        harborSlots[idx][0] = -1;
    }

    /**
     * Layout: columns, rows, then per cell a presence flag followed by type, state and flags. Then
     * the harbour edge rows, the harbour slot rows (count 0 when absent), the robber column and
     * row, the pirate column and row (-1, -1 when absent) and the queued die values. Each value is
     * written as one byte, so it must fit in a byte.
     */
    public static void write(DataOutputStream out, Board2 board)
            throws IOException {
        out.writeByte(board.columns);
        out.writeByte(board.rows);
        for (int r = 0; r < board.rows; r++) {
            for (int c = 0; c < board.columns; c++) {
                Hex t = board.tiles[r][c];
                if (t != null) {
                    out.writeBoolean(true);
                    out.writeByte(t.type);
                    out.writeByte(t.getState());
                    out.writeByte(t.getFlags());
                } else {
                    out.writeBoolean(false);
                }
            }
        }
        out.writeByte(board.harborInfo.length);
        for (int i = 0; i < board.harborInfo.length; i++)
            for (int j = 0; j < board.harborInfo[i].length; j++)
                out.writeByte(board.harborInfo[i][j]);
        if (board.harborSlots == null) {
            out.writeByte(0);
        } else {
            out.writeByte(board.harborSlots.length);
            for (int i = 0; i < board.harborSlots.length; i++)
                for (int j = 0; j < board.harborSlots[i].length; j++)
                    out.writeByte(board.harborSlots[i][j]);
        }
        out.writeByte(board.robber.col);
        out.writeByte(board.robber.row);
        if (board.pirate != null) {
            out.writeByte(board.pirate.col);
            out.writeByte(board.pirate.row);
        } else {
            out.writeByte(-1);
            out.writeByte(-1);
        }
        if (board.dieQueue == null) {
            out.writeByte(0);
        } else {
            int size = board.dieQueue.size();
            out.writeByte(size);
            for (int i = 0; i < size; i++) {
                Integer value = (Integer) board.dieQueue.elementAt(i);
                out.writeByte(value.intValue());
            }
        }
    }

    public final boolean isStandard() {
        // Requires 9 rows, 9 or 11 columns, and a tile of type -2 at the top-left cell.
        return rows == 9 && (columns == 11 || columns == 9)
               && tiles[0][0] != null && tiles[0][0].type == -2;
    }

    /**
     * Rebuilds the board through the constructor and then replaces its random robber and pirate
     * picks with the stored ones. Harbour edge rows are read as 4 bytes and slot rows as 3, so the
     * written rows must have those widths.
     */
    public static Board2 read(DataInputStream in) throws IOException {
        int columns = in.readByte();
        byte rows = in.readByte();
        byte[][] tiles = new byte[rows][columns];
        byte[][] numbers = new byte[rows][columns];
        // Stays null when every flag byte is zero, so the constructor then sets the second flag on
        // every tile.
        byte[][] resources = null;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                if (in.readBoolean()) {
                    tiles[r][c] = in.readByte();
                    numbers[r][c] = in.readByte();
                    byte res = in.readByte();
                    if (res != 0) {
                        if (resources == null)
                            resources = new byte[rows][columns];
                        resources[r][c] = res;
                    }
                } else {
                    tiles[r][c] = -3;
                }
            }
        }
        int count = in.readByte();
        byte[][] harborInfo = new byte[count][4];
        for (int i = 0; i < count; i++)
            for (int j = 0; j < 4; j++)
                harborInfo[i][j] = in.readByte();
        byte[][] harborSlots = null;
        count = in.readByte();
        if (count > 0) {
            harborSlots = new byte[count][3];
            for (int i = 0; i < count; i++)
                for (int j = 0; j < 3; j++)
                    harborSlots[i][j] = in.readByte();
        }
        // Stored slot corners are below 6, so shuffleHarbors leaves them as they are.
        Board2 board = new Board2(tiles, numbers, resources, harborInfo, harborSlots);
        // Java evaluates arguments left to right, so the column is read before the row, matching
        // write.
        board.robber = board.tileAt(in.readByte(), in.readByte());
        byte pc = in.readByte();
        byte pr = in.readByte();
        if (pc != -1)
            board.pirate = board.tileAt(pc, pr);
        else
            board.pirate = null;
        count = in.readByte();
        // The stored die order is kept; unlike setDice, no shuffle is applied.
        if (count > 0) {
            board.dieQueue = new Vector(count);
            for (int i = 0; i < count; i++)
                board.dieQueue.addElement(new Integer(in.readByte()));
        }
        return board;
    }
}
