/*
 * Static controller for one game session that drives three layers: an active BaseMenuScreen, which
 * takes precedence, then the head of a FIFO of TimedTask dialogs, then the current GameState2
 * taken from a FIFO of states. start must run before drawing or input handling, since it creates
 * the renderer, follower panel and input controller they use. Menu changes are deferred:
 * setNextMode records a pending screen that switchPendingMode swaps in at the start of
 * updateCurrent, handleInput and handleAction. A state taken by popNextState gets enter on its
 * first later draw, update or onBack, and a dialog gets enter on each call while its complete flag
 * stays false.
 */
import java.util.Vector;

public final class SessionManager {
    private static PieceBoard board;
    private static TerritoryView rendererRef;
    private static SteeringController inputHandlerRef;
    private static FollowerPanel audioRef;
    /**
     * Pending GameState2 objects, taken from the front by popNextState.
     */
    private static final Vector stateQueue = new Vector();
    private static GameState2 currentState;
    /**
     * Set by popNextState so the new state's enter runs once, just before its first draw, update
     * or onBack.
     */
    private static boolean stateActivationRequested = false;
    /**
     * Queued TimedTask dialogs; only the head is drawn or updated, and it holds back the current
     * state until it is removed.
     */
    private static final Vector dialogQueue = new Vector();
    private static BaseMenuScreen activeMenuState;
    private static BaseMenuScreen pendingMenuState;
    /**
     * Lets setNextMode(null) be told apart from no pending change.
     */
    private static boolean menuTransitionPending = false;
    private static CommandProtocol commandHandler;
    private static boolean demoMode = false;
    private static boolean loadGame = false;
    /**
     * Zoom index that restoreSpeed returns to; temporary zoom changes leave it alone.
     */
    private static int savedSpeed;
    public static boolean resultScreenShown;
    private static boolean inCutscene;
    /**
     * Board index of the local cost-0 unit in a solo game, otherwise -1.
     */
    private static int localPlayerIndex;

    public static void start(PieceBoard game, boolean isDemo, boolean isLoadGame, int startIndex) {
        board = game;
        commandHandler = new CommandProtocol(game);
        demoMode = isDemo;
        loadGame = isLoadGame;
        // resetState runs before the views are built, so any menu still active from an earlier
        // session is dismissed first.
        resetState();
        rendererRef = new TerritoryView(board);
        audioRef = new FollowerPanel(board);
        inputHandlerRef = new SteeringController(board, rendererRef, audioRef);
        rendererRef.centerOnPoint(board.pieceAt(board.completedCount()));
        savedSpeed = 2;
        board.selectUnit(startIndex);
        localPlayerIndex = -1;
        // In a solo game the first unit with cost 0 becomes the local player; e.g. costs 3, 0, 2
        // give index 1.
        if (isSolo()) {
            for (int i = 0; i < board.unitCount(); ++i) {
                if (board.unitAt(i).getCost() != 0) continue;
                localPlayerIndex = i;
                break;
            }
        }
    }

    private static void resetState() {
        stateQueue.removeAllElements();
        dialogQueue.removeAllElements();
        currentState = null;
        stateActivationRequested = false;
        if (activeMenuState != null) {
            activeMenuState.onDismiss();
            activeMenuState = null;
        }
        pendingMenuState = null;
        menuTransitionPending = false;
        inCutscene = false;
    }

    public static void releaseGame() {
        board = null;
        commandHandler = null;
        System.gc();
    }

    public static void shutdown() {
        if (rendererRef != null) {
            rendererRef.releaseResources();
        }
        if (audioRef != null) {
            audioRef.release();
        }
        rendererRef = null;
        inputHandlerRef = null;
        audioRef = null;
    }

    public static void beginPlay() {
        if (!demoMode) {
            if (loadGame) {
                // A loaded game re-announces the current player and either selects that unit when
                // the board has chains or queues a ScrollTransition, before the first state is
                // popped.
                SessionManager.announceResult(board.selectedUnit());
                audioRef.setPreview(TerritoryView.getCardImage(board.currentPiece().getType()));
                if (board.hasChains()) {
                    board.selectedUnit().select();
                } else {
                    SessionManager.queueDialog(new ScrollTransition());
                }
                SessionManager.popNextState();
            } else {
                // A new game commits and saves the turn result before taking the first queued
                // state.
                SessionManager.finishTurn();
                SessionManager.popNextState();
            }
        } else {
            // Demo mode skips saving and queues a TutorialScreen for the current unit.
            SessionManager.processTurnResult();
            audioRef.setPreview(TerritoryView.getCardImage(board.currentPiece().getType()));
            TutorialScreen tutorialScreen = new TutorialScreen(board.selectedUnit());
            stateQueue.addElement(tutorialScreen);
            SessionManager.popNextState();
        }
    }

    public static void nextTurn() {
        // Wraps round, e.g. with 3 units index 2 moves to 0.
        int nextIndex = (board.getSelectedIndex() + 1) % board.unitCount();
        board.selectUnit(nextIndex);
    }

    public static void announceResult(MenuItem player) {
        resultScreenShown = false;
        MenuItem menuItem = player;
        audioRef.selectItem(menuItem);
        String string = null;
        // With no piece completed, one of four greetings, string ids 1 to 4, is chosen at random;
        // otherwise id 5 is used. Demo mode builds the text but never shows it.
        if (board.completedCount() == 0) {
            switch (GameResources.getInstance().random.nextBounded(4)) {
                case 0: {
                    string = LocaleStrings.wrapString(1, menuItem.getLabel());
                    break;
                }
                case 1: {
                    string = LocaleStrings.wrapString(2, menuItem.getLabel());
                    break;
                }
                case 2: {
                    string = LocaleStrings.wrapString(3, menuItem.getLabel());
                    break;
                }
                case 3: {
                    string = LocaleStrings.wrapString(4, menuItem.getLabel());
                    break;
                }
            }
        } else {
            string = LocaleStrings.wrapString(5, menuItem.getLabel());
        }
        if (!demoMode) {
            audioRef.showMessage(string, true);
        }
    }

    public static void finishTurn() {
        boolean chainsDone = SessionManager.processTurnResult();
        if (!demoMode) {
            board.serialize();
        }
        // processTurnResult returns true when chains completed or when committing threw; the unit
        // is then selected unless resultScreenShown is set.
        if (chainsDone && !resultScreenShown) {
            board.selectedUnit().select();
        }
    }

    public static void stopAll() {
        if (!dialogQueue.isEmpty()) {
            int i = 0;
            // onDismiss goes to the head dialog once per pass, with size read again on every pass;
            // afterwards the queues are cleared and the canvas shut down with code 4.
            while (i < dialogQueue.size()) {
                TimedTask timedTask = (TimedTask)dialogQueue.firstElement();
                timedTask.onDismiss();
                ++i;
            }
        }
        SessionManager.resetState();
        CarcassonneCanvas.shutDown(4);
    }

    public static void pauseAll() {
        if (audioRef != null) {
            audioRef.layout();
        }
        if (currentState != null) {
            currentState.dispose();
        }
        if (activeMenuState != null) {
            activeMenuState.dispose();
        }
    }

    public static void updateCurrent() {
        // Applying a pending menu first means a screen set during the previous step is drawn now,
        // and while any menu is active neither dialogs nor the state are drawn.
        SessionManager.switchPendingMode();
        if (activeMenuState != null) {
            activeMenuState.draw();
            return;
        }
        if (!dialogQueue.isEmpty()) {
            TimedTask timedTask = (TimedTask)dialogQueue.elementAt(0);
            // enter runs on every frame while complete stays false.
            if (!timedTask.complete) {
                timedTask.enter();
            }
            timedTask.draw();
            return;
        }
        if (currentState != null) {
            if (stateActivationRequested) {
                currentState.enter();
                stateActivationRequested = false;
            }
            currentState.draw();
        }
    }

    public static boolean handlePanelKey() {
        return audioRef.handleKey(false);
    }

    public static void handleInput() {
        SessionManager.switchPendingMode();
        // Advancing needs no active menu and no ScreenManager screens; when screens exist without
        // a menu, nothing below is updated.
        boolean advancing = SessionManager.canAdvance();
        // Key 22 opens a non-demo TutorialState as the next menu, taking effect on the next
        // switchPendingMode.
        if (advancing && KeyInputHandler.isKeyPressedOnce(22) && !demoMode) {
            TutorialState tutorialState = new TutorialState(board, false);
            SessionManager.setNextMode(tutorialState);
        }
        // The follower panel sees keys first, and a true result consumes the input for this step.
        if (audioRef.handleKey(activeMenuState == null)) {
            return;
        }
        if (!advancing) {
            if (activeMenuState != null) {
                activeMenuState.update();
            }
        } else if (!dialogQueue.isEmpty()) {
            TimedTask timedTask = (TimedTask)dialogQueue.elementAt(0);
            timedTask.update();
        } else if (currentState != null) {
            if (stateActivationRequested) {
                currentState.enter();
                stateActivationRequested = false;
            }
            currentState.update();
        }
    }

    public static void handleAction() {
        SessionManager.switchPendingMode();
        boolean advancing = SessionManager.canAdvance();
        if (advancing) {
            // The camera and scroller move only while no menu or screen covers the board.
            rendererRef.updateCamera();
            audioRef.stopScroller();
        }
        if (advancing) {
            if (!dialogQueue.isEmpty()) {
                TimedTask timedTask = (TimedTask)dialogQueue.elementAt(0);
                if (!timedTask.complete) {
                    timedTask.enter();
                }
                timedTask.onBack();
            } else if (currentState != null) {
                if (stateActivationRequested) {
                    currentState.enter();
                    stateActivationRequested = false;
                }
                currentState.onBack();
            }
        } else if (activeMenuState != null) {
            activeMenuState.onBack();
        }
    }

    private static void switchPendingMode() {
        // The old screen is dismissed before the new one enters; a pending null just closes the
        // current menu.
        if (menuTransitionPending) {
            menuTransitionPending = false;
            if (activeMenuState != null) {
                activeMenuState.onDismiss();
            }
            activeMenuState = pendingMenuState;
            pendingMenuState = null;
            if (activeMenuState != null) {
                activeMenuState.enter();
            }
        }
    }

    public static void popNextState() {
        // An empty queue leaves no current state, so draw, update and onBack reach no GameState2.
        if (!stateQueue.isEmpty()) {
            currentState = (GameState2)stateQueue.firstElement();
            stateQueue.removeElementAt(0);
            stateActivationRequested = true;
        } else {
            currentState = null;
        }
    }

    public static void removeFirstDialog() {
        if (!dialogQueue.isEmpty()) {
            dialogQueue.removeElementAt(0);
            int dialogCount = dialogQueue.size();
        }
    }

    public static void startCutscene() {
        SessionManager.setNextMode(new MenuScreen2(board));
        inCutscene = true;
    }

    public static void endCutscene() {
        inCutscene = false;
    }

    public static boolean isCutscene() {
        return inCutscene;
    }

    public static void queueState(GameState2 gameState) {
        stateQueue.addElement(gameState);
    }

    public static void advanceState() {
        SessionManager.popNextState();
    }

    public static void setNextMode(BaseMenuScreen baseMenuScreen) {
        // Only the last screen set before the next switch takes effect.
        pendingMenuState = baseMenuScreen;
        menuTransitionPending = true;
    }

    public static void clearNextMode() {
        SessionManager.setNextMode(null);
    }

    public static void queueDialog(TimedTask timedTask) {
        // Resetting complete lets a reused dialog run enter again.
        timedTask.complete = false;
        dialogQueue.addElement(timedTask);
    }

    public static TerritoryView getRenderer() {
        return rendererRef;
    }

    public static SteeringController getInputHandler() {
        return inputHandlerRef;
    }

    public static FollowerPanel getAudio() {
        return audioRef;
    }

    public static PieceBoard getGame() {
        return board;
    }

    public static void setGame(PieceBoard game) {
        board = game;
    }

    public static MenuItem getCurrentPlayer() {
        return board.selectedUnit();
    }

    public static boolean isLocalPlayer(MenuItem player) {
        // Outside a solo game localPlayerIndex is -1, so this is false for any slot other than -1.
        return player.getSlot() == localPlayerIndex;
    }

    public static int getLocalPlayerIndex() {
        return localPlayerIndex;
    }

    public static boolean isSolo() {
        // Solo means exactly one unit outside countActiveUnits(1), e.g. 4 units with 3 counted.
        return board.unitCount() - board.countActiveUnits(1) == 1;
    }

    public static GameState2 getCurrentState() {
        return currentState;
    }

    private static boolean canAdvance() {
        return activeMenuState == null && !ScreenManager.hasScreens();
    }

    public static boolean isExtraBasePiece() {
        return PieceBoard.isExtraEnabled() && PieceBoard.isBasePiece(board.currentPiece());
    }

    public static boolean hasPendingDialog() {
        return !dialogQueue.isEmpty();
    }

    public static boolean isDemo() {
        return demoMode;
    }

    public static boolean isReady() {
        return board.isLastPiece() && board.isAtEnd();
    }

    public static int getBaseSpeed() {
        return TerritoryView.getZoomIndex();
    }

    public static void resetSpeed() {
        // Jumps to maxZoomIndex as a temporary change, so restoreSpeed can return to the saved
        // index.
        SessionManager.setSpeed(TerritoryView.maxZoomIndex, true);
    }

    public static void restoreSpeed() {
        SessionManager.setSpeed(savedSpeed, false);
    }

    public static void adjustSpeed(int direction) {
        // e.g. zoom index 2 with direction -1 requests index 1.
        int targetIndex = TerritoryView.getZoomIndex() + direction;
        SessionManager.setSpeed(targetIndex, false);
    }

    public static void setSpeed(int zoomIndex, boolean temporary) {
        // Only a zoom the renderer accepts is saved and passed on to the follower panel's scale.
        if (rendererRef.setZoom(zoomIndex)) {
            if (!temporary) {
                savedSpeed = zoomIndex;
            }
            audioRef.setScale(TerritoryView.getMaxZoomSpan(), TerritoryView.getZoomSpan());
        }
    }

    private static boolean processTurnResult() {
        try {
            board.commitPiece();
            boolean completed = board.hasCompletedChains();
            rendererRef.clearSelection();
            audioRef.setPreview(TerritoryView.getCardImage(board.currentPiece().getType()));
            // Completed chains skip the ScrollTransition dialog; otherwise it is queued and false
            // returned.
            if (completed) {
                return true;
            }
            ScrollTransition scrollTransition = new ScrollTransition();
            SessionManager.queueDialog(scrollTransition);
            return false;
        }
        catch (Exception exception) {
            // Any exception counts as completed, so callers take the completed path.
            Exception exception2 = exception;
            exception2.printStackTrace();
            return true;
        }
    }

    public static void sendPacket(Hand group, int action, boolean confirmed) {
        // The packet carries the current unit, the group's x and y, the current piece's rotation,
        // the action and the confirmed flag.
        byte[] packet = CommandProtocol.encode(board.selectedUnit(), group.x, group.y, board.currentPiece().getRotation(), action, confirmed);
        commandHandler.handle(packet);
    }

    public static void placeTile(RoutingCell tile, Hand group, int index) {
        rendererRef.clearSelection();
        board.connect(tile, group, index, true);
        audioRef.setPreview((CompressedImage)null);
        ResultState resultState = new ResultState(tile);
        // The ResultState for the placed tile goes to the back of the state queue; in demo mode
        // the current state is queued after it.
        stateQueue.addElement(resultState);
        SessionManager.queueCurrentState();
    }

    public static void queueCurrentState() {
        if (demoMode) {
            stateQueue.addElement(currentState);
        }
    }

    public static void setPaused(boolean paused) {
        boolean effective = paused;
        // With the extra option on and a current base piece of type 35, false is passed to
        // board.finishTurn and message 21 shown instead.
        if (SessionManager.isExtraBasePiece() && board.currentPiece().getType() == 35) {
            effective = false;
            audioRef.showMessage(LocaleStrings.getString(21), false);
            resultScreenShown = false;
        }
        board.finishTurn(effective);
    }
}
