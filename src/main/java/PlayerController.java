import java.util.Vector;

/**
 * Translates directional key input into camera movement and into selection
 * moves between the nodes, edges and cells of the board.
 */
public final class PlayerController {
    /** Offsets tried, in order, when searching for a neighbouring cell. */
    private static final int[] neighborOffsets = {0, -1, 1};

    private final Board2 board;
    private final BoardCanvas game;

    public PlayerController(Board2 board, BoardCanvas game) {
        this.board = board;
        this.game = game;
    }

    /**
     * Moves the camera by one step in the direction of the held keys; one
     * vertical and one horizontal direction can apply at the same time.
     */
    public final void moveByKeys() {
        // With no direction key held the camera is left untouched.
        if (!KeyInput.isPressed(2) && !KeyInput.isPressed(3) && !KeyInput.isPressed(0) && !KeyInput.isPressed(1))
            return;
        // One vertical and one horizontal step may both apply. Up beats down and left beats right
        // when both keys of a pair are held.
        if (KeyInput.isPressed(2))
            game.dragBy(0, -1);
        else if (KeyInput.isPressed(3))
            game.dragBy(0, 1);
        if (KeyInput.isPressed(0))
            game.dragBy(-1, 0);
        else if (KeyInput.isPressed(1))
            game.dragBy(1, 0);
    }

    /**
     * Returns the node nearest to {@code current} in the direction currently
     * pressed (left/right/up/down).  If no direction key is pressed, or no node
     * lies in that direction, {@code current} is returned unchanged.
     */
    public final Intersection nearestNodeInDirection(Vector candidates, Intersection current) {
        Intersection best = current;
        if (!KeyInput.isJustPressed(0) && !KeyInput.isJustPressed(1) && !KeyInput.isJustPressed(2) && !KeyInput.isJustPressed(3))
            return best;
        int x = game.getNodeX(current);
        int y = game.getNodeY(current);
        // Starting at the largest int lets the first candidate on the pressed side always win.
        // Because the comparison is strict, the earlier element of the vector is kept on a tie.
        int bestDistance = 0x7fffffff;
        for (int index = 0; index < candidates.size(); index++) {
            Intersection candidate;
            // The current node is skipped by identity, so it is returned only when no other
            // candidate qualifies.
            if ((candidate = (Intersection) candidates.elementAt(index)) != current) {
                int candidateX = game.getNodeX(candidate);
                int candidateY = game.getNodeY(candidate);
                // squared Manhattan distance
                int manhattan;
                // Squaring the sum keeps the same order as the plain sum, so it only changes the
                // numbers being compared. For example, dx=3 and dy=4 give a sum of 7 and a
                // distance of 49.
                int distance = (manhattan = Math.abs(candidateX - x) + Math.abs(candidateY - y)) * manhattan;
                // Only one direction is used per call, in the priority 0 (left), 1 (right), 2
                // (up), 3 (down). A candidate only has to lie strictly on that side, so a diagonal
                // one can win if it is nearest overall.
                if (KeyInput.isJustPressed(0)) {
                    if (candidateX < x && distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                } else if (KeyInput.isJustPressed(1)) {
                    if (candidateX > x && distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                } else if (KeyInput.isJustPressed(2)) {
                    if (candidateY < y && distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                } else if (KeyInput.isJustPressed(3) && candidateY > y && distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
        }

        return best;
    }

    /** Same as {@link #nearestNodeInDirection} but for edges, measured at their midpoints. */
    public final TrackState nearestEdgeInDirection(Vector candidates, TrackState current) {
        TrackState best = current;
        if (!KeyInput.isJustPressed(0) && !KeyInput.isJustPressed(1) && !KeyInput.isJustPressed(2) && !KeyInput.isJustPressed(3))
            return best;
        Intersection start = current.getSlot(0);
        Intersection end = current.getSlot(1);
        // Integer division truncates the midpoint. For example, x values 3 and 6 give 4.
        int x = (game.getNodeX(start) + game.getNodeX(end)) / 2;
        int y = (game.getNodeY(start) + game.getNodeY(end)) / 2;
        int bestDistance = 0x7fffffff;
        for (int index = 0; index < candidates.size(); index++) {
            TrackState candidate;
            if ((candidate = (TrackState) candidates.elementAt(index)) != current) {
                Intersection candidateStart = candidate.getSlot(0);
                Intersection candidateEnd = candidate.getSlot(1);
                int candidateX = (game.getNodeX(candidateStart) + game.getNodeX(candidateEnd)) / 2;
                int candidateY = (game.getNodeY(candidateStart) + game.getNodeY(candidateEnd)) / 2;
                int manhattan;
                int distance = (manhattan = Math.abs(candidateX - x) + Math.abs(candidateY - y)) * manhattan;
                if (KeyInput.isJustPressed(0)) {
                    if (candidateX < x && distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                } else if (KeyInput.isJustPressed(1)) {
                    if (candidateX > x && distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                } else if (KeyInput.isJustPressed(2)) {
                    if (candidateY < y && distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                } else if (KeyInput.isJustPressed(3) && candidateY > y && distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
        }

        return best;
    }

    /** Same as {@link #nearestNodeInDirection} but for cells. */
    public final Hex nearestCellInDirection(Vector candidates, Hex current) {
        Hex best = current;
        if (!KeyInput.isJustPressed(0) && !KeyInput.isJustPressed(1) && !KeyInput.isJustPressed(2) && !KeyInput.isJustPressed(3))
            return best;
        // The x coordinate depends on the column alone, while y uses both the column and the row.
        int x = game.getTileX(current.col);
        int y = game.getTileY(current.col, current.row);
        int bestDistance = 0x7fffffff;
        for (int index = 0; index < candidates.size(); index++) {
            Hex candidate;
            if ((candidate = (Hex) candidates.elementAt(index)) != current) {
                int candidateX = game.getTileX(candidate.col);
                int candidateY = game.getTileY(candidate.col, candidate.row);
                int manhattan;
                int distance = (manhattan = Math.abs(candidateX - x) + Math.abs(candidateY - y)) * manhattan;
                if (KeyInput.isJustPressed(0)) {
                    if (candidateX < x && distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                } else if (KeyInput.isJustPressed(1)) {
                    if (candidateX > x && distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                } else if (KeyInput.isJustPressed(2)) {
                    if (candidateY < y && distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                } else if (KeyInput.isJustPressed(3) && candidateY > y && distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
        }

        return best;
    }

    /**
     * If a direction key is pressed, moves to the neighbouring cell in that
     * direction.  If the neighbour does not exist the original cell is
     * returned unchanged.
     */
    public final Hex nextCell(Hex current) {
        Hex next = current;
        if (!KeyInput.isJustPressed(0) && !KeyInput.isJustPressed(1) && !KeyInput.isJustPressed(2) && !KeyInput.isJustPressed(3))
            return next;
        int column = current.col;
        int row = current.row;
        // Left and right change the column and accept the row or one either side of it. Up and
        // down change the row and accept the column or one either side of it.
        if (KeyInput.isJustPressed(0))
            next = cellAboveOrBelow(column - 1, row);
        else if (KeyInput.isJustPressed(1))
            next = cellAboveOrBelow(column + 1, row);
        else if (KeyInput.isJustPressed(2))
            next = cellLeftOrRight(column, row - 1);
        else if (KeyInput.isJustPressed(3))
            next = cellLeftOrRight(column, row + 1);
        // This is null when none of the three candidate positions holds a cell.
        if (next == null)
            return current;
        return next;
    }

    /** Searches for a cell at ({@code column}, {@code row+n}) for n in {0,-1,1}. */
    private Hex cellAboveOrBelow(int column, int row) {
        // neighborOffsets tries the straight neighbour first, then -1, then +1. The first cell
        // found wins.
        for (int index = 0; index < 3; index++) {
            Hex cell;
            if ((cell = board.tileAt(column, row + neighborOffsets[index])) != null)
                return cell;
        }

        return null;
    }

    /** Searches for a cell at ({@code column+n}, {@code row}) for n in {0,-1,1}. */
    private Hex cellLeftOrRight(int column, int row) {
        for (int index = 0; index < 3; index++) {
            Hex cell;
            if ((cell = board.tileAt(column + neighborOffsets[index], row)) != null)
                return cell;
        }

        return null;
    }

    /**
     * Picks the next node in the direction indicated by the currently pressed
     * key by inspecting the node's adjacent edges and cells, and stores it as
     * the entity's current node.
     *
     * @param entity the entity whose current node is being re-evaluated
     * @return the chosen next node (may be the current node if no move can be made)
     */
    public static Intersection steerAtNode(Entity entity) {
        Intersection node = entity.getMainItem();
        if (!KeyInput.isJustPressed(0) && !KeyInput.isJustPressed(1) && !KeyInput.isJustPressed(2) && !KeyInput.isJustPressed(3))
            return node;
        // even is 1 for an even corner, else 0. Which of the node's roads or stones is followed
        // depends on this parity.
        int even = node.getCorner() % 2 == 0 ? 1 : 0;
        // Left follows road 2 from an odd corner. From an even corner it goes through stone 2 to
        // that cell's field 5.
        if (KeyInput.isJustPressed(0)) {
            if (even == 0) {
                TrackState edge;
                if ((edge = node.getRoad(2)) != null)
                    node = edge.otherSlot(node);
            } else {
                Hex cell;
                if ((cell = node.getStone(2)) != null)
                    node = cell.getField(5);
            }
        } else if (KeyInput.isJustPressed(1)) {
            if (even != 0) {
                TrackState edge;
                if ((edge = node.getRoad(1)) != null)
                    node = edge.otherSlot(node);
            } else {
                Hex cell;
                if ((cell = node.getStone(1)) != null)
                    node = cell.getField(2);
            }
        } else if (KeyInput.isJustPressed(2)) {
            TrackState edge;
            if ((edge = node.getRoad(0)) != null)
                node = edge.otherSlot(node);
        } else {
            TrackState edge;
            // Down picks road 2 for an even corner and road 1 for an odd one.
            if (KeyInput.isJustPressed(3) && (edge = node.getRoad(1 + (even != 0 ? 1 : 0))) != null)
                node = edge.otherSlot(node);
        }
        // This is stored even when no move was possible, so the entity keeps its node unchanged in
        // that case.
        entity.setMainItem(node);
        return node;
    }
}
