/**
 * Menu screen around a CountListPanel of the board: key 10 leaves it, starting the cutscene in
 * demo mode or clearing the pending menu otherwise, and other input goes to the panel.
 */
public final class TutorialState extends BaseMenuScreen {
    /**
     * Static, so each new TutorialState replaces the panel all instances share.
     */
    private static CountListPanel panel;
    private final boolean isDemo;

    public TutorialState(PieceBoard board, boolean isDemo) {
        panel = new CountListPanel(board);
        this.isDemo = isDemo;
    }

    public final void enter() {
        super.enter();
        panel.setActive(true);
        CarcassonneCanvas.setIcons(-1, 1);
    }

    public final void update() {
        if (KeyInputHandler.isKeyPressedOnce(10)) {
            if (this.isDemo) {
                SessionManager.startCutscene();
            } else {
                // The next switchPendingMode then dismisses this screen with no successor.
                SessionManager.clearNextMode();
            }
            return;
        }
        panel.handleKeys();
    }

    protected final void drawContent() {
        panel.paint();
    }

    public final void onExit() {
        super.onExit();
        panel.exit();
    }

    public final void dispose() {
        panel.relayout();
    }
}
