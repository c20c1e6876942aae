/**
 * Base for the game-flow states that SessionManager queues: subclasses supply enter and update,
 * and the final draw paints either the renderer's board with follower bars shown or a plain
 * background with bars hidden, depending on the interactive flag. It then paints the follower
 * panel, the subclass's drawContent and, when FollowerPanel.showList is set, the item list.
 * onDismiss hands control to the next queued state.
 */
public abstract class GameState2 {
    private boolean interactive;
    protected final MenuItem player;

    protected GameState2(MenuItem player, boolean interactive) {
        this.player = player;
        this.interactive = interactive;
    }

    /**
     * The flag is ignored: such a state has no player and always draws interactively.
     */
    public GameState2(boolean standalone) {
        this.player = null;
        this.interactive = true;
    }

    public abstract void enter();

    public abstract void update();

    protected void drawContent() {
    }

    public final void draw() {
        if (this.interactive) {
            SessionManager.getRenderer().paint();
            FollowerPanel.showBars = true;
        } else {
            SessionManager.getRenderer().fillBackground();
            FollowerPanel.showBars = false;
        }
        SessionManager.getAudio().paint();
        this.drawContent();
        if (FollowerPanel.showList) {
            SessionManager.getAudio().paintItems();
        }
    }

    public void onBack() {
    }

    public void onExit() {
    }

    public void onDismiss() {
        SessionManager.advanceState();
    }

    public void dispose() {
    }

    public String toString() {
        String string = this.player != null ? this.player.getLabel() : "not defined";
        return new StringBuffer().append(this.getClass().getName()).append(" player: ").append(string).toString();
    }
}
