/*
 * Runs one turn as three phases, chosen on each update from shared fields rather than a stored
 * phase value. With no follower spots and no locked spot it moves the tile; with a locked selected
 * spot it turns the tile; once followerSpots is set it moves the follower. chooseFollower moves
 * the turn from placing to the follower phase, or straight to sendMove when no follower can be
 * placed, and sendMove ends the turn with the packet and onDismiss.
 */
import java.util.Vector;

// The human player's turn. Arrows move the tile over the open spots (held arrows pan the board);
// fire on a spot with several allowed rotations locks it, then arrows turn the tile and fire confirms
// (a spot with one rotation is confirmed by the first fire). Then arrows move the follower between the
// free spots of the tile and the panel (no follower), and fire sends the move. The left soft key steps
// back, the right soft key opens the pause menu.
public final class HumanTurnState extends GameState2 {
    private final RoutingCell tile;
    private final Vector spots;
    private final TerritoryView view;
    private final SteeringController steering;
    private Hand selected;
    private int[] followerSpots;
    private int followerPort;

    public HumanTurnState(MenuItem player) {
        super(player, true);
        PieceBoard board = SessionManager.getGame();
        this.tile = board.currentPiece();
        this.spots = board.completedChains();
        this.view = SessionManager.getRenderer();
        this.steering = SessionManager.getInputHandler();
        this.selected = null;
        this.followerSpots = null;
        this.followerPort = -1;
    }

    public final Hand getSelected() {
        return this.selected;
    }

    public final void enter() {
        SessionManager.restoreSpeed();
        this.view.enableHighlight();
    }

    protected final void drawContent() {
        // The icon pair switches once the tile is locked or the follower phase has begun.
        if (this.followerSpots != null || (this.selected != null && this.selected.isLocked())) {
            CarcassonneCanvas.setIcons(1, 2);
        } else {
            CarcassonneCanvas.setIcons(8, 2);
        }
    }

    public final void update() {
        // This key is checked before any phase, so it works in all three, and the return drops any
        // other input in that frame.
        if (KeyInputHandler.isKeyPressedOnce(10)) {
            SessionManager.startCutscene();
            return;
        }
        if (this.followerSpots != null) {
            this.moveFollower();
        } else if (this.selected != null && this.selected.isLocked()) {
            this.turnTile();
        } else {
            this.moveTile();
        }
    }

    private void moveTile() {
        // When the chosen spot changes, only the animation is queued and the method returns, so
        // key movement and fire wait for a later frame.
        Hand next = this.steering.chooseNextNode(this.spots, this.selected);
        if (next != this.selected) {
            int rotation = next.nextMark(this.tile.getRotation(), true);
            // The first move has no previous spot, so the animation is built without a source
            // spot.
            if (this.selected == null) {
                SessionManager.queueDialog(new UnitAnimation(this.tile, next, rotation));
            } else {
                SessionManager.queueDialog(new UnitAnimation(this.tile, this.selected, next, rotation));
            }
            this.selected = next;
            return;
        }
        this.steering.applyKeyMovement();
        // Fire is ignored until some spot has been selected.
        if (this.selected != null && KeyInputHandler.isKeyPressedOnce(4)) {
            if (this.selected.hasMany()) {
                this.selected.setLocked(true);
            } else {
                this.chooseFollower();
            }
        }
    }

    private void turnTile() {
        int rotation = this.tile.getRotation();
        // The other keys step backwards: (rotation + 3) % 4 is rotation - 1 mod 4, so 0 becomes 3,
        // then 2 if 3 is not allowed; this relies on at least one entry of marks being true.
        if (KeyInputHandler.isKeyPressedOnce(1) || KeyInputHandler.isKeyPressedOnce(3)) {
            rotation = this.selected.nextMark(rotation, false);
        } else if (KeyInputHandler.isKeyPressedOnce(0) || KeyInputHandler.isKeyPressedOnce(2)) {
            boolean[] marks = this.selected.getMarks();
            do {
                rotation = (rotation + 3) % 4;
            } while (!marks[rotation]);
        }
        // A changed rotation takes priority, and the animation uses the same spot as source and
        // target, so fire and back are only read in frames without a turn.
        if (rotation != this.tile.getRotation()) {
            SessionManager.queueDialog(new UnitAnimation(this.tile, this.selected, this.selected, rotation));
        } else if (KeyInputHandler.isKeyPressedOnce(4)) {
            this.chooseFollower();
        } else if (KeyInputHandler.isKeyPressedOnce(9)) {
            this.selected.setLocked(false);
        }
    }

    private void chooseFollower() {
        int[] cells = TileResolver.findPlayableCells(this.tile, this.selected, true, false);
        SessionManager.getGame().removePiece(this.tile, false);
        int count = 0;
        // With no followers left, count stays 0 and the move is sent at once with port -1.
        if (this.player.getAmount() > 0) {
            for (int i = 0; i < cells.length; ++i) {
                if (cells[i] != -1) {
                    ++count;
                }
            }
        }
        if (count == 0) {
            this.sendMove(-1);
            return;
        }
        // The second pass compacts the usable cells in order, e.g. cells {-1, 5, -1, 7} gives
        // followerSpots {5, 7}.
        this.followerSpots = new int[count];
        count = 0;
        for (int i = 0; i < cells.length; ++i) {
            if (cells[i] != -1) {
                this.followerSpots[count++] = cells[i];
            }
        }
        // -1 stands for the panel, that is, no follower.
        this.followerPort = -1;
        this.view.setSelectedCards(this.followerSpots);
        this.view.selectCard(-1);
        SessionManager.getAudio().setFocusState(1);
    }

    private void moveFollower() {
        int port = this.steering.chooseDirection(this.tile, this.followerSpots, this.followerPort);
        if (port != this.followerPort) {
            if (port == -1) {
                this.view.selectCard(-1);
            } else {
                // The follower animation runs from the previous port to the new one; moving back
                // to -1 only clears the view selection.
                SessionManager.queueDialog(new ArmyMoveTask(this.tile, this.followerPort, port, this.selected));
            }
            this.followerPort = port;
        } else if (KeyInputHandler.isKeyPressedOnce(4)) {
            // The current port may be -1, which sends the move without a follower.
            this.sendMove(this.followerPort);
        } else if (KeyInputHandler.isKeyPressedOnce(9)) {
            // Clearing followerSpots sends the next update back to turnTile if the spot is still
            // locked, or to moveTile for a spot with a single rotation.
            this.followerSpots = null;
            this.followerPort = -1;
            this.view.setSelectedCards(null);
            this.view.selectCard(-1);
            this.view.selectArmy(this.selected, SessionManager.getGame().getSelectedIndex());
            SessionManager.getAudio().setFocusState(0);
        }
    }

    private void sendMove(int port) {
        this.selected.setLocked(false);
        this.view.clearSelection();
        SessionManager.sendPacket(this.selected, port, true);
        this.onDismiss();
    }
}
