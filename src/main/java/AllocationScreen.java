/**
 * Dialog in which the player picks two sets of counts with the same non-zero total; confirming
 * sends both sets for the player.
 */
public final class AllocationScreen extends GameState3 {

    private final PlayerStatusBar statusBar = GameFlow.getSprites();
    private final StatAllocationPanel menuData = GameFlow.getAnimator();
    private final TradeMenu target;

    public AllocationScreen(Entity entity, TradeMenu target) {
        super(entity, false);
        this.target = target;
    }

    /**
     * Loads the player into the stat panel and sets the soft-key hint.
     */
    public final void onEnter() {
        menuData.loadUnit(player);
        CatanCanvas.setStates(2, 3);
    }

    public final void handleInput() {
        // Key 10 puts the target trade menu at the front of the queued steps before this screen is
        // left.
        if (KeyInput.isJustPressed(10)) {
            GameFlow.queueStepFirst(target);
            openMenu();
        } else if (KeyInput.isJustPressed(23) && target.isSlot7Checked()) {
            onResume();
            openMenu();
        } else if (KeyInput.isJustPressed(4) ||
                KeyInput.isJustPressed(9)) {
            final int c = menuData.getAddedTotal();
            // Confirmation needs equal, positive added and removed totals: 2 and 2 passes, while 2
            // and 1, or 0 and 0, shows the dialog and keeps the screen open.
            if (c != menuData.getRemovedTotal() || c <= 0) {
                CatanCanvas.showDialog(Strings.getString(53),
                        Strings.getString(216));
                return;
            }
            // Two packets are sent: the added counts with the player in the first party position,
            // then the pending counts with the player in the second, and the flag set only on the
            // first.
            GameFlow.sendOrderPacket2(player, menuData.getAddedCounts(),
                    player, null, true);
            GameFlow.sendOrderPacket2(player, menuData.getPendingCounts(),
                    null, player, false);
            // While replaying, this screen is not queued again.
            if (!GameFlow.isReplaying())
                GameFlow.queueStepFirst(this);
            openMenu();
            return;
        } else {
            menuData.handleInput();
            int added;
            // The soft-key hint follows the same rule as confirmation: 0 when the totals would be
            // accepted, 2 otherwise.
            if ((added = menuData.getAddedTotal()) == menuData.getRemovedTotal() &&
                    added > 0)
                CatanCanvas.setSelectedA(0);
            else
                CatanCanvas.setSelectedA(2);
        }
    }

    protected final void onExit() {
        menuData.render();
        menuData.drawTitle(Strings.getString(198));
        menuData.drawBar(PlayerStatusBar.getSecondaryIcon());
        menuData.drawPanel();
        CatanCanvas.drawPlayerBar(player.getId());
        statusBar.drawLabels(player);
    }
}
