import javax.microedition.lcdui.Graphics;

/**
 * Screen in which the player picks a slot from the stat panel; confirming applies it for the
 * player.
 */
public final class LabelScreen extends GameState3 {
    private final StatAllocationPanel listModel = GameFlow.getAnimator();
    private final PlayerStatusBar hudRef = GameFlow.getSprites();
    private final int labelRow = Ui.layoutMetrics.getSelected() +
            (MainCanvas.screenHeight / 6) + MainCanvas.splash.lineHeight;

    /**
     * Creates the screen for the acting player.
     *
     * @param entity the acting player
     */
    public LabelScreen(Entity entity) {
        super(entity, false);
    }

    /**
     * Loads the player into the detail pane.
     */
    public final void onEnter() {
        listModel.loadClean(player);
        Ui.setStates(0, -1);
    }

    /**
     * Applies the selected slot and returns to the parent screen.
     */
    public final void handleInput() {
        if (Input.isJustPressed(4) ||
                Input.isJustPressed(9)) {
            GameFlow.applyDamage(player, listModel.getSelectedSlot());
            openMenu();
        } else {
            listModel.handleInput();
        }
    }

    public final void onExit() {
        listModel.drawBackground();
        listModel.drawTitle(Strings.getString(203));
        listModel.drawList();
        Ui.drawPlayerBar(player.getId());
        hudRef.drawLabels(player);
        MainCanvas.splash.drawString(MainCanvas.graphics,
                Strings.getString(204), (MainCanvas.centerX), labelRow - 1,
                Graphics.BOTTOM | Graphics.HCENTER);
        MainCanvas.splash.drawString(MainCanvas.graphics,
                Strings.getString(205), (MainCanvas.centerX), labelRow + 1,
                Graphics.TOP | Graphics.HCENTER);
    }
}
