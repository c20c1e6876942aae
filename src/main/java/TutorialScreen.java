/**
 * Runs a scripted tutorial as a sequence of numbered stages held in static state. Stages 0 to 15
 * push a HintPopup with localized title and text; a setMode call with reason 30 advances the
 * stage, either to the next hint or into one of the scripted stages 30 to 42. A scripted stage
 * makes one automatic placement per runStageStep call, first from setStage and then from each
 * later enter, and jumps back to a hint stage once its steps run out. Stage 100 ends the tutorial
 * and waits for key 4 or 9 to exit.
 */
public final class TutorialScreen extends GameState2 implements Controller {
    /**
     * Paired by index with stageRows: createStages builds entry i from base stageBase[i] and row
     * stageRows[i].
     */
    private static final int[] stageBase = new int[]{0, 4, 10};
    private static final int[] stageRows = new int[]{0, 2, 3};
    /**
     * Shared by all instances: -1 before the first entry, 0 to 15 for hints, 30 to 42 for scripts
     * and 100 once finished.
     */
    private static int currentStage = -1;
    /**
     * Step within a scripted stage; hint stages reset it to 0 and setStage raises it to 1 before
     * the first step runs.
     */
    private static int stepCounter = 0;
    private boolean started = false;
    /**
     * True while a HintPopup pushed by setStage may still be on the screen stack, so onExit knows
     * to pop it.
     */
    private static boolean dialogShown;
    static TutorialScreen running;

    public TutorialScreen(MenuItem screen) {
        super(screen, true);
    }

    public final void enter() {
        // The first entry sets up the session; each later entry advances the running script by one
        // step.
        if (!this.started) {
            CarcassonneCanvas.setIcons(0, 6);
            LayoutSizes.rescale(200);
            int menuSelection;
            // Selection 0 starts at the first hint; any other value starts at stage 13, the last
            // group of hints.
            if ((menuSelection = UnlockManager.getSelected()) == 0) {
                setStage(0);
            } else {
                setStage(13);
            }
            PieceBoard game;
            (game = SessionManager.getGame()).completedChains();
            // Audio stays off until the script of stage 31 finishes.
            SessionManager.getAudio().setActive(false);
            SessionManager.restoreSpeed();
            // Paired with removeListener in onExit.
            ScreenManager.addListener(this);
            running = this;
            this.started = true;
        } else {
            runStageStep();
        }
    }

    public final void onExit() {
        super.onExit();
        // An open hint would otherwise stay on the stack after the tutorial ends.
        if (dialogShown) {
            ScreenManager.pop();
            dialogShown = false;
        }
        ScreenManager.removeListener(this);
        this.started = false;
        // Undoes the 200 scale set on first entry.
        LayoutSizes.rescale(100);
        SessionManager.stopAll();
    }

    protected final void drawContent() {
        CarcassonneCanvas.setIcons(0, currentStage == 100 ? -1 : 6);
    }

    public final void update() {
        // Once finished, key 4 or 9 leaves; before that, keys drive movement through the input
        // handler.
        if (currentStage == 100 && (KeyInputHandler.isKeyPressedOnce(4) || KeyInputHandler.isKeyPressedOnce(9))) {
            this.onExit();
        } else {
            SessionManager.getInputHandler().applyKeyMovement();
        }
    }

    private static void setStage(int stage) {
        currentStage = stage;
        // Every stage change restores speed and clears the renderer's selection before its own
        // work.
        SessionManager.restoreSpeed();
        SessionManager.getRenderer().clearSelection();
        switch(currentStage) {
            // Any stage not listed in the cases below is a hint stage and restarts the step
            // counter.
            default:
                stepCounter = 0;
                String title = null;
                String text = null;
                // Titles group the stages: 0 has its own, while 1 to 4, 5 to 8, 9 to 12 and 13
                // upward share one each.
                if (currentStage == 0) {
                    title = LocaleStrings.getString(54);
                } else if (currentStage < 5) {
                    title = LocaleStrings.getString(55);
                } else if (currentStage < 9) {
                    title = LocaleStrings.getString(56);
                } else if (currentStage < 13) {
                    title = LocaleStrings.getString(57);
                } else {
                    title = LocaleStrings.getString(58);
                }
                // Stages up to 12 index list 21 directly and 13 to 15 index list 22 from 0; higher
                // stages get no text and push no popup.
                if (currentStage <= 12) {
                    text = LocaleStrings.getStringList(21)[currentStage];
                } else if (currentStage <= 15) {
                    text = LocaleStrings.getStringList(22)[currentStage - 13];
                }
                if (text != null) {
                    // dialogShown stays true until setMode or setSpeed with reason 30, or onExit,
                    // clears it.
                    ScreenManager.push(new HintPopup(title, text, 30));
                    dialogShown = true;
                }
                break;
            // Scripted stages: the counter goes from 0 to 1 and the first step runs at once.
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 40:
            case 41:
            case 42:
                ++stepCounter;
                runStageStep();
                break;
            // The finish stage shows no popup; update then waits for the exit key.
            case 100:
                SessionManager.getAudio().resetScroll(true);
        }
    }

    private static void runStageStep() {
        // Highlighting is turned on before every step, after setStage cleared the selection.
        SessionManager.getRenderer().enableHighlight();
        switch(currentStage) {
            default:
                break;
            // Each step may set the current piece's rotation, passes findChain's result for a
            // fixed pair of values to sendPacket with a fixed second argument, and bumps the
            // counter; stage 30 thus needs four later enter calls, three for steps 2 to 4 and one
            // that finds counter 5 and hits the default.
            case 30:
                switch(stepCounter) {
                    case 1:
                        SessionManager.sendPacket(SessionManager.getGame().findChain(1, 0), -1, true);
                        ++stepCounter;
                        break;
                    case 2:
                        SessionManager.getGame().currentPiece().setRotation(2);
                        SessionManager.sendPacket(SessionManager.getGame().findChain(1, -1), 12, true);
                        ++stepCounter;
                        break;
                    case 3:
                        SessionManager.getGame().currentPiece().setRotation(3);
                        SessionManager.sendPacket(SessionManager.getGame().findChain(0, -1), -1, true);
                        ++stepCounter;
                        break;
                    case 4:
                        SessionManager.getGame().currentPiece().setRotation(1);
                        SessionManager.sendPacket(SessionManager.getGame().findChain(-1, -1), -1, true);
                        ++stepCounter;
                        break;
                    default:
                        // Script 30 is reached from hint 1 and continues at hint 2.
                        setStage(2);
                }
                break;
            case 31:
                switch(stepCounter) {
                    case 1:
                        SessionManager.sendPacket(SessionManager.getGame().findChain(2, 0), -1, true);
                        ++stepCounter;
                        break;
                    default:
                        // Audio, switched off on entry, comes back on here as the tutorial moves
                        // to hint 3.
                        SessionManager.getAudio().setActive(true);
                        setStage(3);
                }
                break;
            case 32:
                switch(stepCounter) {
                    case 1:
                        SessionManager.getGame().currentPiece().setRotation(1);
                        SessionManager.sendPacket(SessionManager.getGame().findChain(1, -2), 1, true);
                        ++stepCounter;
                        break;
                    case 2:
                        SessionManager.getGame().currentPiece().setRotation(1);
                        SessionManager.sendPacket(SessionManager.getGame().findChain(2, -1), 10, true);
                        ++stepCounter;
                        break;
                    case 3:
                        SessionManager.getGame().currentPiece().setRotation(1);
                        SessionManager.sendPacket(SessionManager.getGame().findChain(1, -3), 4, true);
                        ++stepCounter;
                        break;
                    case 4:
                        SessionManager.getGame().currentPiece().setRotation(1);
                        SessionManager.sendPacket(SessionManager.getGame().findChain(2, -3), 4, true);
                        ++stepCounter;
                        break;
                    case 5:
                        SessionManager.getGame().currentPiece().setRotation(3);
                        SessionManager.sendPacket(SessionManager.getGame().findChain(2, -2), -1, true);
                        ++stepCounter;
                        break;
                    default:
                        setStage(4);
                }
                break;
            case 33:
                switch(stepCounter) {
                    case 1:
                        SessionManager.sendPacket(SessionManager.getGame().findChain(1, -4), -1, true);
                        ++stepCounter;
                        break;
                    default:
                        setStage(5);
                }
                break;
            case 34:
                switch(stepCounter) {
                    case 1:
                        SessionManager.sendPacket(SessionManager.getGame().findChain(3, 0), 7, true);
                        ++stepCounter;
                        break;
                    case 2:
                        SessionManager.getGame().currentPiece().setRotation(3);
                        SessionManager.sendPacket(SessionManager.getGame().findChain(3, -1), 1, true);
                        ++stepCounter;
                        break;
                    default:
                        setStage(6);
                }
                break;
            case 35:
                switch(stepCounter) {
                    case 1:
                        SessionManager.getGame().currentPiece().setRotation(1);
                        SessionManager.sendPacket(SessionManager.getGame().findChain(0, -2), 7, true);
                        ++stepCounter;
                        break;
                    default:
                        setStage(7);
                }
                break;
            case 36:
                switch(stepCounter) {
                    case 1:
                        SessionManager.sendPacket(SessionManager.getGame().findChain(-1, -2), 5, true);
                        ++stepCounter;
                        break;
                    default:
                        // Reached from hint 8, this script continues at hint 9.
                        setStage(9);
                }
                break;
            case 40:
                switch(stepCounter) {
                    case 1:
                        SessionManager.getGame().currentPiece().setRotation(1);
                        SessionManager.sendPacket(SessionManager.getGame().findChain(0, 1), -1, true);
                        ++stepCounter;
                        break;
                    case 2:
                        SessionManager.getGame().currentPiece().setRotation(2);
                        SessionManager.sendPacket(SessionManager.getGame().findChain(0, 2), -1, true);
                        ++stepCounter;
                        break;
                    case 3:
                        SessionManager.getGame().currentPiece().setRotation(0);
                        SessionManager.sendPacket(SessionManager.getGame().findChain(-1, 2), -1, true);
                        ++stepCounter;
                        break;
                    case 4:
                        SessionManager.getGame().currentPiece().setRotation(2);
                        SessionManager.sendPacket(SessionManager.getGame().findChain(-1, 3), -1, true);
                        ++stepCounter;
                        break;
                    default:
                        // Scripts 40 and 41 lead on to hints 14 and 15.
                        setStage(14);
                }
                break;
            case 41:
                switch(stepCounter) {
                    case 1:
                        SessionManager.getGame().currentPiece().setRotation(0);
                        SessionManager.sendPacket(SessionManager.getGame().findChain(1, 1), 12, true);
                        ++stepCounter;
                        break;
                    case 2:
                        SessionManager.getGame().currentPiece().setRotation(3);
                        SessionManager.sendPacket(SessionManager.getGame().findChain(2, 1), 7, true);
                        ++stepCounter;
                        break;
                    default:
                        setStage(15);
                }
                break;
            case 42:
                switch(stepCounter) {
                    case 1:
                        SessionManager.getGame().currentPiece().setRotation(1);
                        SessionManager.sendPacket(SessionManager.getGame().findChain(-2, 3), -1, true);
                        ++stepCounter;
                        break;
                    case 2:
                        SessionManager.getGame().currentPiece().setRotation(3);
                        SessionManager.sendPacket(SessionManager.getGame().findChain(1, 2), 1, true);
                        ++stepCounter;
                        break;
                    default:
                        // The last script ends the tutorial.
                        setStage(100);
                }
        }
    }

    /**
     * Entry i gets slot i and row stageRows[i]; entry 2, for example, uses base 10 and row 3.
     */
    public static MenuItem[] createStages() {
        MenuItem[] newArray = new MenuItem[3];
        for(int i = 0; i < newArray.length; ++i) {
            int base = stageBase[i];
            MenuItem item;
            (item = new EmptyItem(base, PieceBoard.STREAK_LIMIT, 0)).setSlot(i);
            item.setRow(stageRows[i]);
            newArray[i] = item;
        }
        return newArray;
    }

    public static boolean[] createButtonState(int filled) {
        // Slot 0 is set true, then the slot at PieceBoard.EXTRA_INDEX is set to whether filled
        // equals that index; the index must be 0 or 1 for this array, and at 0 it overrides the
        // first assignment.
        boolean[] states = new boolean[2];
        states[0] = true;
        states[PieceBoard.EXTRA_INDEX] = filled == PieceBoard.EXTRA_INDEX;
        return states;
    }

    public final void onBack() {
        super.onBack();
    }

    public final void setLevel(int cursorSite) {
    }

    public final void setSpeed(int speedLevel) {
        // Clearing the flag first keeps onExit from popping the popup; any other value exits and
        // pops a popup that is still open.
        if (speedLevel == 30) {
            dialogShown = false;
        }
        this.onExit();
    }

    public final void setMode(int reason) {
        // Only reason 30 advances; clearing dialogShown keeps a later onExit from popping again.
        if (reason == 30) {
            dialogShown = false;
            // Hints 1 to 6, 8 and 13 to 15 lead into their scripts and 12 finishes; other stages
            // such as 0, 7 and 9 to 11 go to the next number, so 7 goes to 8, whose script 36 then
            // leads to 9.
            if (currentStage == 1) {
                setStage(30);
            } else if (currentStage == 2) {
                setStage(31);
            } else if (currentStage == 3) {
                setStage(32);
            } else if (currentStage == 4) {
                setStage(33);
            } else if (currentStage == 5) {
                setStage(34);
            } else if (currentStage == 6) {
                setStage(35);
            } else if (currentStage == 8) {
                setStage(36);
            } else if (currentStage == 13) {
                setStage(40);
            } else if (currentStage == 14) {
                setStage(41);
            } else if (currentStage == 15) {
                setStage(42);
            } else if (currentStage == 12) {
                setStage(100);
            } else {
                setStage(currentStage + 1);
            }
        }
    }
}
