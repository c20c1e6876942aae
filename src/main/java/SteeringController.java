/*
 * Turns arrow-key state from KeyInputHandler into view panning and selection moves.
 * applyKeyMovement pans the TerritoryView one unit per axis while keys are held. chooseNextNode
 * and chooseDirection react only to single presses: they map the key to a direction code and run a
 * nearest-candidate search. Each search keeps only candidates strictly on the pressed side along
 * that axis and ranks them by Manhattan distance. Node positions come from body cell centres, port
 * positions from each port's low and high percent values, and the FollowerPanel supplies start
 * points and one fixed extra target.
 */
import java.util.Vector;

/**
 * Arrow-key navigation: panning the view and moving the selection between
 * nodes or ports in the pressed direction.
 *
 * Key codes: 0 left, 1 right, 2 up, 3 down.
 * Direction codes: 0 up, 1 right, 2 down, 3 left.
 */
public final class SteeringController implements Tables {

    private final TerritoryView body;
    private final FollowerPanel world;

    public SteeringController(PieceBoard board, TerritoryView body, FollowerPanel world) {
        this.body = body;
        this.world = world;
    }

    public final void applyKeyMovement() {
        if (!KeyInputHandler.isKeyHeld(2)
                && !KeyInputHandler.isKeyHeld(3)
                && !KeyInputHandler.isKeyHeld(0)
                && !KeyInputHandler.isKeyHeld(1)) return;

        // Up wins over down and left over right, so opposite keys held together never cancel out,
        // and one vertical plus one horizontal pan combine into a diagonal step.
        if (KeyInputHandler.isKeyHeld(2)) {
            body.panBy(0, -1);
        } else if (KeyInputHandler.isKeyHeld(3)) {
            body.panBy(0, 1);
        }
        if (KeyInputHandler.isKeyHeld(0)) {
            body.panBy(-1, 0);
        } else if (KeyInputHandler.isKeyHeld(1)) {
            body.panBy(1, 0);
        }
    }

    public final Hand chooseNextNode(Vector nodes, Hand current) {
        if (!KeyInputHandler.isKeyPressedOnce(0)
                && !KeyInputHandler.isKeyPressedOnce(1)
                && !KeyInputHandler.isKeyPressedOnce(2)
                && !KeyInputHandler.isKeyPressedOnce(3)) return current;

        if (current == null) {
            // With nothing selected, the search starts from the panel's centre and button top and
            // uses the panel's own direction rather than the key, so any arrow press makes the
            // same first pick.
            return findNearestNode(nodes, world.getCenterX(), world.getButtonTop(),
                    world.getDirection(), null);
        }

        int cx = body.getCellCenterX(current.x);
        int cy = body.getCellCenterY(current.y);
        int dir = -1;
        // Keys are checked in the order left, right, up, down, so only the first one pressed in a
        // frame counts.
        if (KeyInputHandler.isKeyPressedOnce(0)) {
            dir = 3;
        } else if (KeyInputHandler.isKeyPressedOnce(1)) {
            dir = 1;
        } else if (KeyInputHandler.isKeyPressedOnce(2)) {
            dir = 0;
        } else if (KeyInputHandler.isKeyPressedOnce(3)) {
            dir = 2;
        }
        if (dir == -1) return current;
        return findNearestNode(nodes, cx, cy, dir, current);
    }

    private Hand findNearestNode(Vector nodes, int cx, int cy, int dir, Hand current) {
        // Starting from current keeps the selection where it is when no node lies on the pressed
        // side; best can be null only when current was null.
        Hand best = current;
        int bestDist = Integer.MAX_VALUE;
        for (int k = 0; k < nodes.size(); k++) {
            Hand h = (Hand) nodes.elementAt(k);
            if (h == current) continue;
            int hx = body.getCellCenterX(h.x);
            int hy = body.getCellCenterY(h.y);
            int dx = hx - cx, dy = hy - cy;
            int dist = Math.abs(dx) + Math.abs(dy);
            // Squaring keeps the order of the Manhattan distances while dist stays below 46341.
            // Example: from (100,100), a node at (60,100) scores 1600 and one at (90,50) scores
            // 3600, so moving left picks the first.
            int distSq = dist * dist;
            if (dir == 3) {
                if (dx < 0 && distSq < bestDist) { best = h; bestDist = distSq; }
            } else if (dir == 1) {
                if (dx > 0 && distSq < bestDist) { best = h; bestDist = distSq; }
            } else if (dir == 0) {
                if (dy < 0 && distSq < bestDist) { best = h; bestDist = distSq; }
            } else if (dir == 2) {
                if (dy > 0 && distSq < bestDist) { best = h; bestDist = distSq; }
            }
        }
        // This applies only to the initial pick: the search tries the opposite way, then falls
        // back to the first node, so a non-empty list always yields a selection.
        if (best == null && dir == world.getDirection()) {
            // nothing that way: try the opposite direction
            best = findNearestNode(nodes, cx, cy, (dir + 2) % 4, best);
            if (best == null) return (Hand) nodes.elementAt(0);
        }
        return best;
    }

    public final int chooseDirection(RoutingCell node, int[] pathStack, int pathDepth) {
        if (!KeyInputHandler.isKeyPressedOnce(0)
                && !KeyInputHandler.isKeyPressedOnce(1)
                && !KeyInputHandler.isKeyPressedOnce(2)
                && !KeyInputHandler.isKeyPressedOnce(3)) return pathDepth;

        int forwardX = world.getSlideInStart();
        int backX = world.getSlideOutEnd();

        // A depth of -1 means the fixed point is current; any arrow press then searches upward
        // first, whichever key it was.
        if (pathDepth == -1) {
            return findNearestDirection(node, pathStack, 0, -1, forwardX, backX);
        }

        int dir = -1;
        if (KeyInputHandler.isKeyPressedOnce(0)) {
            dir = 3;
        } else if (KeyInputHandler.isKeyPressedOnce(1)) {
            dir = 1;
        } else if (KeyInputHandler.isKeyPressedOnce(2)) {
            dir = 0;
        } else if (KeyInputHandler.isKeyPressedOnce(3)) {
            dir = 2;
        }
        if (dir == -1) return pathDepth;
        return findNearestDirection(node, pathStack, dir, pathDepth, forwardX, backX);
    }

    private int findNearestDirection(RoutingCell node, int[] pathStack, int dir, int pathDepth,
                                      int forwardX, int backX) {
        int pcx, pcy;
        int bestDist = Integer.MAX_VALUE;
        boolean pathIsEmpty = pathDepth == -1;

        if (pathIsEmpty) {
            pcx = forwardX; pcy = backX;
        } else {
            ItemState pos = node.getPort(pathDepth).getData();
            pcx = pos.getLowPercent(); pcy = pos.getHighPercent();
        }

        int bestIdx = -1;
        // the extra last slot stands for the fixed point (forwardX, backX)
        for (int k = 0; k < pathStack.length + 1; k++) {
            // When starting from the fixed point its slot is skipped, and entries equal to the
            // current port are skipped, so the current position is never its own answer.
            if (k == pathStack.length) {
                if (pathIsEmpty) continue;
            } else if (pathStack[k] == pathDepth) continue;

            int avx, avy;
            if (k == pathStack.length) {
                avx = forwardX; avy = backX;
            } else {
                ItemState aPos = node.getPort(pathStack[k]).getData();
                avx = aPos.getLowPercent(); avy = aPos.getHighPercent();
            }
            int dx = avx - pcx, dy = avy - pcy;
            int dist = Math.abs(dx) + Math.abs(dy);
            int distSq = dist * dist;

            if (dir == 3) {
                if (dx < 0 && distSq < bestDist) { bestIdx = k; bestDist = distSq; }
            } else if (dir == 1) {
                if (dx > 0 && distSq < bestDist) { bestIdx = k; bestDist = distSq; }
            } else if (dir == 0) {
                if (dy < 0 && distSq < bestDist) { bestIdx = k; bestDist = distSq; }
            } else if (dir == 2) {
                if (dy > 0 && distSq < bestDist) { bestIdx = k; bestDist = distSq; }
            }
        }

        if (bestIdx == -1) {
            // Only the first search from the fixed point retries downward, and port 0 is returned
            // if that also fails; every other miss keeps pathDepth.
            if (pathIsEmpty && dir == 0) {
                int result = findNearestDirection(node, pathStack, (dir + 2) % 4, pathDepth, forwardX, backX);
                if (result == -1) return 0;
                return result;
            }
            return pathDepth;
        }
        // The result is a port index read from pathStack, not a slot number, with -1 meaning the
        // fixed point again.
        return (bestIdx == pathStack.length) ? -1 : pathStack[bestIdx];
    }
}
