import java.util.Vector;

/**
 * Translates directional key input into camera movement and into selection
 * moves between the nodes, edges and cells of the board.
 */
public final class PlayerController {
    /** Offsets tried, in order, when searching for a neighbouring cell. */
    private static final int[] neighborOffsets = {0, -1, 1};

    private final Board board;
    private final GameScreen game;

    public PlayerController(Board board, GameScreen game) {
        this.board = board;
        this.game = game;
    }

    /**
     * Moves the camera by one step in the direction of the held keys; one
     * vertical and one horizontal direction can apply at the same time.
     */
    public final void moveByKeys() {
        if (!Input.isHeld(2) && !Input.isHeld(3) && !Input.isHeld(0) && !Input.isHeld(1))
            return;
        if (Input.isHeld(2))
            game.dragBy(0, -1);
        else if (Input.isHeld(3))
            game.dragBy(0, 1);
        if (Input.isHeld(0))
            game.dragBy(-1, 0);
        else if (Input.isHeld(1))
            game.dragBy(1, 0);
    }

    /**
     * Returns the node nearest to {@code current} in the direction currently
     * pressed (left/right/up/down).  If no direction key is pressed, or no node
     * lies in that direction, {@code current} is returned unchanged.
     */
    public final Node nearestNodeInDirection(Vector candidates, Node current) {
        Node best = current;
        if (!Input.isPressed(0) && !Input.isPressed(1) && !Input.isPressed(2) && !Input.isPressed(3))
            return best;
        int x = game.nodeX(current);
        int y = game.nodeY(current);
        int bestDistance = 0x7fffffff;
        for (int index = 0; index < candidates.size(); index++) {
            Node candidate;
            if ((candidate = (Node) candidates.elementAt(index)) != current) {
                int candidateX = game.nodeX(candidate);
                int candidateY = game.nodeY(candidate);
                // squared Manhattan distance
                int manhattan;
                int distance = (manhattan = Math.abs(candidateX - x) + Math.abs(candidateY - y)) * manhattan;
                if (Input.isPressed(0)) {
                    if (candidateX < x && distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                } else if (Input.isPressed(1)) {
                    if (candidateX > x && distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                } else if (Input.isPressed(2)) {
                    if (candidateY < y && distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                } else if (Input.isPressed(3) && candidateY > y && distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
        }

        return best;
    }

    /** Same as {@link #nearestNodeInDirection} but for edges, measured at their midpoints. */
    public final Edge nearestEdgeInDirection(Vector candidates, Edge current) {
        Edge best = current;
        if (!Input.isPressed(0) && !Input.isPressed(1) && !Input.isPressed(2) && !Input.isPressed(3))
            return best;
        Node start = current.node(0);
        Node end = current.node(1);
        int x = (game.nodeX(start) + game.nodeX(end)) / 2;
        int y = (game.nodeY(start) + game.nodeY(end)) / 2;
        int bestDistance = 0x7fffffff;
        for (int index = 0; index < candidates.size(); index++) {
            Edge candidate;
            if ((candidate = (Edge) candidates.elementAt(index)) != current) {
                Node candidateStart = candidate.node(0);
                Node candidateEnd = candidate.node(1);
                int candidateX = (game.nodeX(candidateStart) + game.nodeX(candidateEnd)) / 2;
                int candidateY = (game.nodeY(candidateStart) + game.nodeY(candidateEnd)) / 2;
                int manhattan;
                int distance = (manhattan = Math.abs(candidateX - x) + Math.abs(candidateY - y)) * manhattan;
                if (Input.isPressed(0)) {
                    if (candidateX < x && distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                } else if (Input.isPressed(1)) {
                    if (candidateX > x && distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                } else if (Input.isPressed(2)) {
                    if (candidateY < y && distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                } else if (Input.isPressed(3) && candidateY > y && distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
        }

        return best;
    }

    /** Same as {@link #nearestNodeInDirection} but for cells. */
    public final Cell nearestCellInDirection(Vector candidates, Cell current) {
        Cell best = current;
        if (!Input.isPressed(0) && !Input.isPressed(1) && !Input.isPressed(2) && !Input.isPressed(3))
            return best;
        int x = game.columnX(current.column);
        int y = game.cellY(current.column, current.row);
        int bestDistance = 0x7fffffff;
        for (int index = 0; index < candidates.size(); index++) {
            Cell candidate;
            if ((candidate = (Cell) candidates.elementAt(index)) != current) {
                int candidateX = game.columnX(candidate.column);
                int candidateY = game.cellY(candidate.column, candidate.row);
                int manhattan;
                int distance = (manhattan = Math.abs(candidateX - x) + Math.abs(candidateY - y)) * manhattan;
                if (Input.isPressed(0)) {
                    if (candidateX < x && distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                } else if (Input.isPressed(1)) {
                    if (candidateX > x && distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                } else if (Input.isPressed(2)) {
                    if (candidateY < y && distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                } else if (Input.isPressed(3) && candidateY > y && distance < bestDistance) {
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
    public final Cell nextCell(Cell current) {
        Cell next = current;
        if (!Input.isPressed(0) && !Input.isPressed(1) && !Input.isPressed(2) && !Input.isPressed(3))
            return next;
        int column = current.column;
        int row = current.row;
        if (Input.isPressed(0))
            next = cellAboveOrBelow(column - 1, row);
        else if (Input.isPressed(1))
            next = cellAboveOrBelow(column + 1, row);
        else if (Input.isPressed(2))
            next = cellLeftOrRight(column, row - 1);
        else if (Input.isPressed(3))
            next = cellLeftOrRight(column, row + 1);
        if (next == null)
            return current;
        return next;
    }

    /** Searches for a cell at ({@code column}, {@code row+n}) for n in {0,-1,1}. */
    private Cell cellAboveOrBelow(int column, int row) {
        for (int index = 0; index < 3; index++) {
            Cell cell;
            if ((cell = board.cellAt(column, row + neighborOffsets[index])) != null)
                return cell;
        }

        return null;
    }

    /** Searches for a cell at ({@code column+n}, {@code row}) for n in {0,-1,1}. */
    private Cell cellLeftOrRight(int column, int row) {
        for (int index = 0; index < 3; index++) {
            Cell cell;
            if ((cell = board.cellAt(column + neighborOffsets[index], row)) != null)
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
    public static Node steerAtNode(Entity entity) {
        Node node = entity.currentNode();
        if (!Input.isPressed(0) && !Input.isPressed(1) && !Input.isPressed(2) && !Input.isPressed(3))
            return node;
        int even = node.index() % 2 == 0 ? 1 : 0;
        if (Input.isPressed(0)) {
            if (even == 0) {
                Edge edge;
                if ((edge = node.edge(2)) != null)
                    node = edge.otherNode(node);
            } else {
                Cell cell;
                if ((cell = node.cell(2)) != null)
                    node = cell.node(5);
            }
        } else if (Input.isPressed(1)) {
            if (even != 0) {
                Edge edge;
                if ((edge = node.edge(1)) != null)
                    node = edge.otherNode(node);
            } else {
                Cell cell;
                if ((cell = node.cell(1)) != null)
                    node = cell.node(2);
            }
        } else if (Input.isPressed(2)) {
            Edge edge;
            if ((edge = node.edge(0)) != null)
                node = edge.otherNode(node);
        } else {
            Edge edge;
            if (Input.isPressed(3) && (edge = node.edge(1 + (even != 0 ? 1 : 0))) != null)
                node = edge.otherNode(node);
        }
        entity.setCurrentNode(node);
        return node;
    }
}
