import java.util.Vector;

/**
 * Defines the {@link GameState} for selecting the item to trade.
 */
public final class ItemSelectionState extends GameState {

	/** The internal step in this <code>class</code> */
	private int state = 0;

	/** Draws the trade panel. */
	private final TradeView view = GameEngine.getAnimator();

	/** Draws the player labels. */
	private final Sprites renderer = GameEngine.getSprites();

	/** The {@link ActionMenu} that references this {@link GameState}. */
	private final ActionMenu tradeMenu;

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
	public static GameState currentState = null;

    /**
     * Creates a new <code>ItemSelectionState</code>.
     *
     * @param parent the owner of this state.
     * @param tradeMenu the creating {@link ActionMenu}
     */
    public ItemSelectionState(Player parent, ActionMenu tradeMenu) {
        super(parent, false);

        this.tradeMenu = tradeMenu;
        this.states = GameEngine.getGame().getNextPlayers();

        GameEngine.getPendingOrders().removeAllElements();


    }
    
    public final void onEnter() {
        setState(state);
    }

    public final void handleInput() {

        switch (state) {
            case 0:
                //Trade selection
                if (Input.isJustPressed(10)) {//exit trading, return to normal action menu
                    GameEngine.getPendingOrders().removeAllElements();
                    GameEngine.queueStepFirst(tradeMenu);
                    openMenu();
                    return;
                } else if (Input.isJustPressed(23) && tradeMenu.isSlot7Checked()) {
                    this.onResume();
                    openMenu();
                    return;
                } else if (Input.isJustPressed(9)
                        || Input.isJustPressed(4)) {//enter submission menu
                    if (hasRequiredSlots()) {
                        savedIndex = view.getSelectedSlot();
                        current = new TradeOffer(player, view.getPendingCounts(), view.getAddedCounts());
                        ((LocalPlayer) player).setOwner(this);
                        currentState = this;
                        if (GameEngine.isReplaying()) {
                            ReplayControl.confirmed = true;
                        }
                        GameEngine.replaceOrder(player, current);

                        this.setState(2);
                    } else {
                        Hud.showDialog(Texts.get(53), Texts.get(217));
                    }

                } else {
                    view.handleInput();
                    updateStatus();
                }

                break;
                
            case 1:
                //Item selection
                if (Input.isJustPressed(10)) {//return to trade state selection
                    GameEngine.getPendingOrders().removeAllElements();
                    this.setState(0);
                    return;
                } else if (Input.isJustPressed(4)
                        || Input.isJustPressed(9)) {//accept the selected offer
                    if (flags[selectedIndex] != 1
                    		&& flags[selectedIndex] != 3) {
                        String temp = findItem(selectedIndex).source.getName();
                        if (flags[selectedIndex] == 2) {
                            Hud.showDialog(Texts.get(53), Texts.format(50, temp));
                        } else {
                            Hud.showDialog(Texts.get(53), Texts.format(51, temp));
                        }
                    } else {
                        TradeOffer op = findItem(selectedIndex);
                        GameEngine.sendOrderPacket2(player, op.requestedAmounts, player, op.source, true);
                        GameEngine.sendOrderPacket2(player, op.offeredAmounts, op.source, player, false);
                        GameEngine.getPendingOrders().removeAllElements();
                        state = 0;
                        if (!GameEngine.isReplaying()) {
                            GameEngine.queueStep(this);
                        }
                        openMenu();
                        return;
                    }
                    return;
                } else if (Input.isJustPressed(0)) {
                    moveSelection(selectedIndex - 1);
                } else if (Input.isJustPressed(1)) {
                    moveSelection(selectedIndex + 1);
                }
                break;
        }
    }

    private void moveSelection(int selection) {
        selectedIndex = (selection + states.size()) % states.size();
        updateStatus();
    }

    private void updateStatus() {
        if (state == 0) {
            if (hasRequiredSlots()) {
                Hud.setStates(0, 3);
            } else {
                Hud.setStates(2, 3);
            }
        } else if (state == 1) {
            switch (flags[selectedIndex]) {
                case 1:
                case 3:
                    Hud.setStates(0, 3);
                    break;
                case 2:
                case 4:
                    Hud.setStates(2, 3);
                    break;
            }
        }
    }

    private boolean hasRequiredSlots() {
        return view.getAddedTotal() >= 1 && view.getRemovedTotal() >= 1;
    }

    /**
     * Draws the current step.
     */
    protected final void onExit() {
        switch (state) {
            case 0:
                view.clear();
                view.drawSlotRow(states, null, true, -1);
                view.drawStatus(Texts.get(219));
                view.drawPanel();
                view.drawTitle(Texts.get(197));
                break;
            case 1:
                view.clear();
                view.drawTitle(Texts.get(197));
                TradeOffer offer = findItem(selectedIndex);
                view.drawSlots(states, selectedIndex, flags, offer.source.getName());
                view.drawDetails(offer);
                view.drawStatus(Texts.get(221));
                view.drawFooter(current);
                break;
            case 2:
                view.clear();
                view.drawTitle(Texts.get(197));
                MainCanvas.splash.drawString(MainCanvas.graphics, Texts.get(220), MainCanvas.centerX, MainCanvas.centerY, 3);
                break;
        }
        Hud.drawPlayerBar(player.getId());
        renderer.drawLabels(player);
    }

    /**
     * Sets the internal state and updates the windows.
     * 
     * @param state the internal state to set.
     */
    public final void setState(int state) {
        this.state = state;
        switch (state) {
            case 0:
                items = null;
                current = null;
                selectedIndex = -1;
                view.loadUnitBase(player);
                view.setSelectedSlot(savedIndex);
                updateStatus();
                break;
            case 1:
            	if (GameEngine.isReplaying()) {
            		ReplayControl.confirmed = false;
            	}
                items = GameEngine.getPendingOrders();
                Vector copy = new Vector(items.size());
                Player nextPlayer = GameEngine.getGame().getCurrentPlayer();
                int pos = nextPlayer.getId();
                // order the offers starting with the player after the current one
                for (int i = pos + 1; i < GameEngine.getGame().getPlayerCount(); i++) {
                    for (int j = 0; j < items.size(); j++) {
                        TradeOffer order;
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
                Hud.setStates(-1, -1);
                break;
        }
    }

    private void updateItemStates(Vector items) {
        //update the offer flags and select the first acceptable offer
        selectedIndex = -1;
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
                for (int j = 0; j < 5; j++) {
                    if (op.requestedAmounts[j] > player.getStat(j)) {
                        possible = false;
                        break;
                    }
                }
                if (possible) {
                    flags[i] = 3;
                    if (selectedIndex == -1) {
                        selectedIndex = i;
                    }
                } else {
                    flags[i] = 4;
                }
            }
        }
        
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
    }

    private TradeOffer findItem(int pos) {
        Player player2 = (Player) states.elementAt(pos);
        for (int j = 0; j < items.size(); j++) {
            TradeOffer order;
            if ((order = (TradeOffer) items.elementAt(j)).source == player2) {
                return order;
            }
        }
        return null;
    }
}
