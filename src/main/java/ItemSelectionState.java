/*
 * Runs a trade screen in three steps. In step 0 the player builds an offer in the panel and
 * submits it. Step 2 shows a centred message. Step 1 lists the offers sent by other players, marks
 * which can be accepted and lets the player accept one. handleInput reacts to keys for the current
 * step, setState switches steps and prepares their data, and onExit draws the current step. The
 * pending orders in GameFlow are the shared store: several paths clear them, submission hands this
 * player's offer to GameFlow.replaceOrder, and step 1 reads and reorders them.
 */
import java.util.Vector;

/**
 * Defines the {@link GameState} for selecting the item to trade.
 */
public final class ItemSelectionState extends GameState3 {

	/** The internal step in this <code>class</code> */
	private int state = 0;

	/** Draws the trade panel. */
	private final StatAllocationPanel view = GameFlow.getAnimator();

	/** Draws the player labels. */
	private final PlayerStatusBar renderer = GameFlow.getSprites();

	/** The {@link ActionMenu} that references this {@link GameState}. */
	private final TradeMenu tradeMenu;

	/** The {@link Player}s shown in the offer slots. */
	private final Vector states;

	/** The offer built by the player. */
	private TradeOffer current;

	/** The {@link Vector} for trade offers */
	private Vector items;
	
	/** The selection flags of the offer slots. */
	private final int[] flags = new int[3];

	/** The position of the selected slot in {@link #states}. */
	private int selectedIndex = -1;

	/** The selected slot saved when the offer was submitted. */
	private int savedIndex;
	
	/** The state that submitted the last offer. */
	public static GameState3 currentState = null;

    /**
     * Creates a new <code>ItemSelectionState</code>.
     *
     * @param parent the owner of this state.
     * @param tradeMenu the creating {@link ActionMenu}
     */
    public ItemSelectionState(Entity parent, TradeMenu tradeMenu) {
        super(parent, false);

        this.tradeMenu = tradeMenu;
        // This player order fixes what each slot index means for selectedIndex, findItem and the
        // drawn slot rows.
        this.states = GameFlow.getGame().getNextPlayers();

        // Starts with no pending orders, so orders left from before are not listed in step 1.
        GameFlow.getPendingOrders().removeAllElements();


    }
    
    public final void onEnter() {
        // Re-applies the current step, so coming back to this state rebuilds its panel and status.
        setState(state);
    }

    public final void handleInput() {

        switch (state) {
            case 0:
                //Trade selection
                if (KeyInput.isJustPressed(10)) {//exit trading, return to normal action menu
                    // Drops all pending offers and gives control back to the trade menu, which is
                    // queued ahead of other steps.
                    GameFlow.getPendingOrders().removeAllElements();
                    GameFlow.queueStepFirst(tradeMenu);
                    openMenu();
                    return;
                } else if (KeyInput.isJustPressed(23) && tradeMenu.isSlot7Checked()) {
                    this.onResume();
                    openMenu();
                    return;
                } else if (KeyInput.isJustPressed(9)
                        || KeyInput.isJustPressed(4)) {//enter submission menu
                    if (hasRequiredSlots()) {
                        // The cursor slot is kept so setState(0) can restore it when the player
                        // comes back to step 0.
                        savedIndex = view.getSelectedSlot();
                        // hasRequiredSlots has just ensured that both the added total and the
                        // removed total are at least one.
                        current = new TradeOffer(player, view.getPendingCounts(), view.getAddedCounts());
                        ((PlayScreen) player).setOwner(this);
                        currentState = this;
                        if (GameFlow.isReplaying()) {
                            TutorialScreen2.confirmed = true;
                        }
                        GameFlow.replaceOrder(player, current);

                        // Step 2 only shows a message; handleInput has no case for it, so keys do
                        // nothing there.
                        this.setState(2);
                    } else {
                        CatanCanvas.showDialog(Strings.getString(53), Strings.getString(217));
                    }

                } else {
                    view.handleInput();
                    updateStatus();
                }

                break;
                
            case 1:
                //Item selection
                if (KeyInput.isJustPressed(10)) {//return to trade state selection
                    GameFlow.getPendingOrders().removeAllElements();
                    this.setState(0);
                    return;
                } else if (KeyInput.isJustPressed(4)
                        || KeyInput.isJustPressed(9)) {//accept the selected offer
                    // Only flag 1 (same as the player's own offer) and flag 3 (affordable) can be
                    // accepted. Flag 2 (invalid or no offer) and flag 4 (unaffordable) each show
                    // their own message naming the offering player.
                    if (flags[selectedIndex] != 1
                    		&& flags[selectedIndex] != 3) {
                        String temp = findItem(selectedIndex).source.getName();
                        if (flags[selectedIndex] == 2) {
                            CatanCanvas.showDialog(Strings.getString(53), Strings.getFormatted(50, temp));
                        } else {
                            CatanCanvas.showDialog(Strings.getString(53), Strings.getFormatted(51, temp));
                        }
                    } else {
                        TradeOffer op = findItem(selectedIndex);
                        // Two transfers complete the trade: the requested amounts with this player
                        // then the offerer, and the offered amounts with those two reversed.
                        GameFlow.sendOrderPacket2(player, op.requestedAmounts, player, op.source, true);
                        GameFlow.sendOrderPacket2(player, op.offeredAmounts, op.source, player, false);
                        GameFlow.getPendingOrders().removeAllElements();
                        // state is set directly instead of through setState, so the panel is not
                        // reloaded here. onEnter calls setState(0) when this state runs again.
                        state = 0;
                        if (!GameFlow.isReplaying()) {
                            GameFlow.queueStep(this);
                        }
                        openMenu();
                        return;
                    }
                    return;
                } else if (KeyInput.isJustPressed(0)) {
                    moveSelection(selectedIndex - 1);
                } else if (KeyInput.isJustPressed(1)) {
                    moveSelection(selectedIndex + 1);
                }
                break;
        }
    }

    private void moveSelection(int selection) {
        // Wraps both ways. With 3 slots, -1 becomes (-1+3)%3 = 2 and 3 becomes 6%3 = 0.
        selectedIndex = (selection + states.size()) % states.size();
        updateStatus();
    }

    private void updateStatus() {
        if (state == 0) {
            if (hasRequiredSlots()) {
                CatanCanvas.setStates(0, 3);
            } else {
                CatanCanvas.setStates(2, 3);
            }
        } else if (state == 1) {
            // Flags outside 1 to 4 leave the status pair unchanged.
            switch (flags[selectedIndex]) {
                case 1:
                case 3:
                    CatanCanvas.setStates(0, 3);
                    break;
                case 2:
                case 4:
                    CatanCanvas.setStates(2, 3);
                    break;
            }
        }
    }

    private boolean hasRequiredSlots() {
        // An offer needs at least one item on each side.
        return view.getAddedTotal() >= 1 && view.getRemovedTotal() >= 1;
    }

    /**
     * Draws the current step.
     */
    protected final void onExit() {
        // In step 1 the offer drawn is the one from the player in the selected slot. After every
        // step, the player bar and labels are drawn over the step's drawing.
        switch (state) {
            case 0:
                view.render();
                view.drawSlotRow(states, null, true, -1);
                view.drawStatus(Strings.getString(219));
                view.drawPanel();
                view.drawTitle(Strings.getString(197));
                break;
            case 1:
                view.render();
                view.drawTitle(Strings.getString(197));
                TradeOffer offer = findItem(selectedIndex);
                view.drawSlots(states, selectedIndex, flags, offer.source.getName());
                view.drawDetails(offer);
                view.drawStatus(Strings.getString(221));
                view.drawFooter(current);
                break;
            case 2:
                view.render();
                view.drawTitle(Strings.getString(197));
                CatanCanvas.splash.drawString(CatanCanvas.graphics, Strings.getString(220), CatanCanvas.centerX, CatanCanvas.centerY, 3);
                break;
        }
        CatanCanvas.drawPlayerBar(player.getId());
        renderer.drawLabels(player);
    }

    /**
     * Sets the internal state and updates the windows.
     * 
     * @param state the internal state to set.
     */
    public final void setState(int state) {
        // state is written first so that updateStatus, called below, sees the new step.
        this.state = state;
        switch (state) {
            case 0:
                // Going back to step 0 discards the received offers and the submitted offer.
                items = null;
                current = null;
                selectedIndex = -1;
                view.loadUnitBase(player);
                view.setSelectedSlot(savedIndex);
                updateStatus();
                break;
            case 1:
            	if (GameFlow.isReplaying()) {
            		TutorialScreen2.confirmed = false;
            	}
                items = GameFlow.getPendingOrders();
                Vector copy = new Vector(items.size());
                Entity nextPlayer = GameFlow.getGame().getCurrentPlayer();
                int pos = nextPlayer.getId();
                // order the offers starting with the player after the current one
                for (int i = pos + 1; i < GameFlow.getGame().getPlayerCount(); i++) {
                    for (int j = 0; j < items.size(); j++) {
                        TradeOffer order;
                        // Only the first offer from each player is kept. The current player's own
                        // id is skipped by both loops, so its offers are never copied.
                        if ((order = ((TradeOffer) items.elementAt(j))).source.getId() == i) {
                        	copy.addElement(order);
                            break;
                        }
                    }
                }
                for (int i = 0; i < pos; i++) {
                    for (int j = 0; j < items.size(); j++) {
                        TradeOffer order;
                        if ((order = ((TradeOffer) items.elementAt(j))).source.getId() == i) {
                        	copy.addElement(order);
                            break;
                        }
                    }
                }
                items = copy;
                view.updateLayout();
                updateItemStates(items);
                updateStatus();
                break;
                
            case 2:
                CatanCanvas.setStates(-1, -1);
                break;
        }
    }

    private void updateItemStates(Vector items) {
        //update the offer flags and select the first acceptable offer
        selectedIndex = -1;
        // Every slot starts as 2. Slots with no offer or an invalid one stay 2.
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 2;
        }
        for (int i = 0; i < items.size(); i++) {
            TradeOffer op;
            if (!(op = (TradeOffer) items.elementAt(i)).isValid()) {
                //leave invalid
            } else if (op.sameAs(current)) {
                flags[i] = 1;
                if (selectedIndex == -1) {
                    selectedIndex = i;
                }
            } else {
                boolean possible = true;
                // Checks each of the five stats. Requesting 2 of stat 1 while the player holds 1
                // gives flag 4.
                for (int j = 0; j < 5; j++) {
                    if (op.requestedAmounts[j] > player.getStat(j)) {
                        possible = false;
                        break;
                    }
                }
                if (possible) {
                    flags[i] = 3;
                    // The cursor starts on the first acceptable offer, whether it is flagged 1 or
                    // 3.
                    if (selectedIndex == -1) {
                        selectedIndex = i;
                    }
                } else {
                    flags[i] = 4;
                }
            }
        }
        
        // With no acceptable offer the cursor rests on slot 0, so findItem and drawing still have
        // a slot.
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
    }

    private TradeOffer findItem(int pos) {
        // Matches by object identity against the slot's player. Returns null when that player sent
        // no offer.
        Entity player2 = (Entity) states.elementAt(pos);
        for (int j = 0; j < items.size(); j++) {
            TradeOffer order;
            if ((order = (TradeOffer) items.elementAt(j)).source == player2) {
                return order;
            }
        }
        return null;
    }
}
