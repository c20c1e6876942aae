/**
 * Screen in which the player edits an offer with the stat panel and then sends it.
 *
 * <p>Input is ignored until 500 ms have passed since entry. Confirming needs at least one added
 * and one removed entry and sends a {@link TradeOffer} built from the panel's counts via
 * {@link GameFlow#sendOrderPacket}; cancelling sends an empty one.
 */
public final class OfferScreen extends GameState3 {
    private final PlayerStatusBar hud = GameFlow.getSprites();
    private final StatAllocationPanel list = GameFlow.getAnimator();
    private final TradeOffer editor;
    private long lastTick = 0L;
    /**
     * This is set to true on entry. The first handleInput call only clears it, so a key press
     * carried over from the previous screen is never acted on.
     */
    private boolean ready = true;

    /**
     * Constructs the screen for the given offer.
     *
     * @param editor the offer shown and edited
     */
    public OfferScreen(Entity entity, TradeOffer editor) {
        super(entity, false);
        this.editor = editor;
    }

    /**
     * Loads the offer, shows the soft-key hint, and starts the input guard.
     */
    public final void onEnter() {
        list.applyChanges(player, editor);
        showHint();
        lastTick = System.currentTimeMillis();
        ready = true;
    }

    private void showHint() {
        if (hasEntries())
            CatanCanvas.setStates(0, 1);
        else
            CatanCanvas.setStates(2, 1);
    }

    /**
     * Submits or cancels the edited offer.
     */
    public final void handleInput() {
        // Input is handled only after the first call and once 500 ms have passed since onEnter.
        // Until then every call just clears ready.
        if (!ready && (System.currentTimeMillis() - lastTick) >= 500L) {
            TradeOffer editor;
            // Cancelling sends an offer built from the player alone, with no counts.
            if (KeyInput.isJustPressed(10)) {
                editor = new TradeOffer(player);
                openMenu();
                GameFlow.sendOrderPacket(player, editor);
                return;
            }
            if (KeyInput.isJustPressed(4) ||
                    KeyInput.isJustPressed(9)) {
                if (hasEntries()) {
                    // The pending counts go first and the added counts second in the TradeOffer
                    // constructor.
                    final int[] srcBundle = list.getPendingCounts();
                    final int[] dstBundle = list.getAddedCounts();
                    editor = new TradeOffer(player, srcBundle, dstBundle);
                    openMenu();
                    GameFlow.sendOrderPacket(player, editor);
                    return;
                }
                CatanCanvas.showDialog(Strings.getString(53),
                        Strings.getString(217));
                return;
            }
            list.handleInput();
            // The hint is refreshed after every panel edit, so the soft key tracks whether
            // confirming would be accepted.
            showHint();
        } else
            ready = false;
    }

    public final void onExit() {
        list.render();
        list.drawTitle(Strings.getString(197));
        list.drawSummary(editor);
        list.drawStatus(Strings.getString(218));
        list.drawPanel();
        CatanCanvas.drawPlayerBar(player.getId());
        hud.drawLabels(player);
    }

    /**
     * Both totals must be at least 1. Unlike the allocation dialog, they need not be equal; for
     * example, 3 added against 1 removed passes.
     */
    private boolean hasEntries() {
        if (list.getAddedTotal() < 1 || list.getRemovedTotal() < 1)
            return false;
        return true;
    }
}
