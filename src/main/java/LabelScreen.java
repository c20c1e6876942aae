import javax.microedition.lcdui.Graphics;

/**
 * Screen in which the player picks a slot from the stat panel; confirming applies it for the
 * player.
 */
public final class LabelScreen extends GameState3 {
    private final StatAllocationPanel listModel = GameFlow.getAnimator();
    private final PlayerStatusBar hudRef = GameFlow.getSprites();
    /**
     * This is computed once at construction. The two hint strings straddle it: one ends a pixel
     * above, the other starts a pixel below.
     */
    private final int labelRow = CatanCanvas.layoutMetrics.getSelected() +
            (CatanCanvas.screenHeight / 6) + CatanCanvas.splash.lineHeight;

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
        CatanCanvas.setStates(0, -1);
    }

    /**
     * Applies the selected slot and returns to the parent screen.
     */
    public final void handleInput() {
        if (KeyInput.isJustPressed(4) ||
                KeyInput.isJustPressed(9)) {
            // Confirming applies whatever slot is selected, with no check. The panel must
            // therefore already hold a valid selection.
            GameFlow.applyDamage(player, listModel.getSelectedSlot());
            openMenu();
        } else {
            listModel.handleInput();
        }
    }

    /**
     * This draws the panel first, then the bar and labels, and the two hint strings last so they
     * sit on top.
     */
    public final void onExit() {
        listModel.render();
        listModel.drawTitle(Strings.getString(203));
        listModel.drawPanel();
        CatanCanvas.drawPlayerBar(player.getId());
        hudRef.drawLabels(player);
        CatanCanvas.splash.drawString(CatanCanvas.graphics,
                Strings.getString(204), (CatanCanvas.centerX), labelRow - 1,
                Graphics.BOTTOM | Graphics.HCENTER);
        CatanCanvas.splash.drawString(CatanCanvas.graphics,
                Strings.getString(205), (CatanCanvas.centerX), labelRow + 1,
                Graphics.TOP | Graphics.HCENTER);
    }
}
