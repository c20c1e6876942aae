/**
 * Timed screen that shows a pending board action for a player and applies it to the game once
 * the delay has run out.
 *
 * <p>One of the setters ({@code setItemAction}, {@code setMoveTarget}, etc.) chooses the action
 * before the screen starts; {@link #onEnter()} focuses the board view on its target and
 * {@link #onFinish()} applies it to the board and announces changes of the road and development
 * leaders.
 */
public final class PlayerUpdate extends TimedScreen {

    private final BoardCanvas painter = GameFlow.getRenderer();

    private Intersection moveTarget = null;
    private Intersection attackTarget = null;
    private TrackState itemAction = null;
    private Hex skillAction = null;
    /**
     * The setters never clear the other targets. If more than one is set, onEnter checks the move
     * target first but onFinish applies the attack target first.
     */
    private Hex spellAction = null;
    private Hex escapeAction = null;
    private Intersection waitAction = null;

    private int pendingTurns = 0;
    private int selectedIndex = 0;
    private boolean forceRedraw = false;
    private boolean pendingRefresh = false;

    /** Starts the update delay for the given player. */
    public PlayerUpdate(Entity entity) {
        // The screen runs for 2000 ms before onFinish applies the action.
        super(entity, 2000L);
    }

    public final void onEnter() {
        super.onEnter();
        // A one-shot placement from setItemOnce starts the road on the board here, at entry.
        // onFinish then skips the item and tile branches.
        if (pendingRefresh)
            GameFlow.getGame().startRoad(itemAction, player);
        if (moveTarget != null) {
            painter.centerOnNode(this.moveTarget);
            painter.setPendingNode(this.moveTarget, player.getId());
            if (moveTarget.getResource() < 0)
                return;
        } else if (attackTarget != null) {
            painter.centerOnNode(this.attackTarget);
            painter.setPendingNodeAlt(this.attackTarget, player.getId());
            return;
        } else if (itemAction != null) {
            // The item's state is set to the turn count before it is painted as pending.
            itemAction.setState(pendingTurns);
            painter.centerOnEdge(this.itemAction);
            painter.setPendingEdge(this.itemAction, player.getId());
            if (pendingTurns != 1)
                return;
        } else if (skillAction != null) {
            painter.centerOnTile(this.skillAction);
        } else if (spellAction != null) {
            // The self token is hidden while the spell tile is shown. onFinish turns it back on
            // after placing the robber, so both steps must stay paired.
            painter.setShowSelfToken(false);
            painter.centerOnTile(this.spellAction);
        } else if (escapeAction != null) {
            // The cursor is hidden while the escape tile is shown. onFinish restores it after
            // placing the pirate.
            painter.setShowCursor(false);
            painter.centerOnTile(this.escapeAction);
        } else if (waitAction != null) {
            painter.centerOnNode(this.waitAction);
            painter.setPendingPlacement(this.waitAction);
        }
    }

    /** Sets the item-placement action and the redraw hint. */
    public final void setItemAction(TrackState item, int turns, boolean forceRedraw) {
        itemAction = item;
        pendingTurns = turns;
        this.forceRedraw = forceRedraw;
    }

    /** Queues a one-shot item placement and marks the state for refresh. */
    public final void setItemOnce(TrackState item) {
        // This always uses a turn count of 1 and sets pendingRefresh, which changes both onEnter
        // and onFinish.
        itemAction = item;
        pendingTurns = 1;
        pendingRefresh = true;
    }

    /** Sets the move target and the redraw hint. */
    public final void setMoveTarget(Intersection target, boolean forceRedraw) {
        moveTarget = target;
        this.forceRedraw = forceRedraw;
    }

    /** Sets the attack/build target and the redraw hint. */
    public final void setAttackTarget(Intersection target, boolean forceRedraw) {
        attackTarget = target;
        this.forceRedraw = forceRedraw;
    }

    /** Sets the skill tile and the state to apply to it. */
    public final void setSkillAction(Hex tile, int remaining) {
        skillAction = tile;
        selectedIndex = remaining;
    }

    /** Sets the spell target tile. */
    public final void setSpellAction(Hex tile) {
        spellAction = tile;
    }

    /** Sets the escape target tile. */
    public final void setEscapeAction(Hex tile) {
        escapeAction = tile;
    }

    /** Sets the wait target tile. */
    public final void setWaitTarget(Intersection tile) {
        waitAction = tile;
    }

    /** Blinks the highlight on the spell or escape tile while no skill action is pending. */
    protected final void onExit() {
        // The highlight blinks in 125 ms phases: it is drawn during 0–124 ms, 250–374 ms, and so
        // on. It is never drawn while a skill action is set.
        if ((this.elapsed) / 125L % 2L == 0L && skillAction == null)
            if (spellAction != null)
                painter.highlightTile(spellAction, true, false, false);
            else if (escapeAction != null)
                painter.highlightTile(escapeAction, true, false, true);
    }

    /**
     * Applies the pending action to the game board.
     *
     * <p>The first of {@code attackTarget}, {@code moveTarget}, {@code itemAction},
     * {@code skillAction}, {@code spellAction}, {@code escapeAction} and {@code waitAction} that is
     * set decides which {@link Board} mutator is called; the last five are skipped for a
     * one-shot item placement. Unless an error occurred, {@link GameFlow#reportDefeat} is then
     * called for the acting player.
     */
    protected final void onFinish() {
        Board board = GameFlow.getGame();
        // Pending markers are cleared before the board changes, whichever branch runs.
        painter.clearPending();
        if (attackTarget != null) {
            // The development leader is read before and after the city is placed. The splash is
            // queued only when the leader changed.
            int before = board.getDevelopmentLeader();
            board.placeCity(attackTarget, player, forceRedraw, false);
            int leader = board.getDevelopmentLeader();
            if (before != leader)
                showAttackFailure(board, leader);
        } else if (moveTarget != null) {
            int before = player.countMarks();
            int road = board.getLongestRoadHolder();
            int army = board.getDevelopmentLeader();
            board.placeSettlement(moveTarget, player, forceRedraw, false);
            // The mark splash appears only when the board's victory weight is positive and this
            // placement raised the player's mark count.
            if (board.getVictoryWeight() > 0 && before < player.countMarks()) {
                SplashScreen table = new SplashScreen(
                        player, Strings.getString(222), Strings.getFormatted(52, player.getName()), false);
                GameFlow.queueTask(table);
            }
            int newHolder = board.getLongestRoadHolder();
            if (road != newHolder) {
                showMoveFailure(board, road, newHolder);
                // When the road title passes to a different player, that player is also reported,
                // in addition to the acting player reported below.
                if (newHolder != -1 && newHolder != player.getId())
                    GameFlow.reportDefeat(board.getPlayer(newHolder));
            }
            int newLeader = board.getDevelopmentLeader();
            if (army != newLeader)
                showAttackFailure(board, newLeader);
        } else if (!pendingRefresh) {
            if (itemAction != null) {
                int road = board.getLongestRoadHolder();
                board.placeRoad(itemAction, pendingTurns, player, forceRedraw);
                int newHolder = board.getLongestRoadHolder();
                if (road != newHolder)
                    showMoveFailure(board, road, newHolder);
            } else if (skillAction != null) {
                skillAction.setState(selectedIndex);
                board.getBoard().collectNumbered();
                board.updateGameState();
            } else if (spellAction != null) {
                board.getBoard().setRobber(spellAction);
                painter.setShowSelfToken(true);
            } else if (escapeAction != null) {
                board.getBoard().setPirate(escapeAction);
                painter.setShowCursor(true);
            } else if (waitAction != null) {
                board.getBoard().removeHarbor(waitAction);
            }
        }
        // The acting player is reported after every action unless an error was flagged during it.
        if (!GameFlow.hadError())
            GameFlow.reportDefeat(player);
        // This must run last so the timed screen finishes after the board has changed.
        super.onFinish();
    }

    private static void showMoveFailure(Board board, int formerHolder, int newHolder) {
        // A holder of -1 means nobody holds the title now. formerHolder must then be a valid
        // player id, because its name is shown.
        if (newHolder == -1) {
            Entity player = board.getPlayer(formerHolder);
            String info = Strings.getFormatted(36, player.getName());
            SplashScreen table = new SplashScreen(player, Strings.getString(223), info, true);
            GameFlow.queueTask(table);
        } else {
            Entity newHolderPlayer = board.getPlayer(newHolder);
            // A player of type 1 gets a queued message instead of a splash, but only while
            // vibration is on.
            if (newHolderPlayer.getType() == 1 && GameSettings.isVibrationOn()) {
                GameFlow.queueMessage(newHolderPlayer, Strings.getString(223), Strings.getStringTable(6), false);
            } else {
                String info = Strings.getFormatted(37, newHolderPlayer.getName());
                SplashScreen table = new SplashScreen(newHolderPlayer, Strings.getString(223), info, false);
                GameFlow.queueTask(table);
            }
        }
    }

    private static void showAttackFailure(Board board, int newLeader) {
        // newLeader is passed straight to getPlayer, so callers pass it only when the leader
        // changed.
        Entity leaderPlayer = board.getPlayer(newLeader);
        if (leaderPlayer.getType() == 1 && GameSettings.isVibrationOn()) {
            GameFlow.queueMessage(leaderPlayer, Strings.getString(224), Strings.getStringTable(7), false);
        } else {
            String info = Strings.getFormatted(38, leaderPlayer.getName());
            SplashScreen table = new SplashScreen(leaderPlayer, Strings.getString(224), info, false);
            GameFlow.queueTask(table);
        }
    }
}
