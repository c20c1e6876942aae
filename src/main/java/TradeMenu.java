/*
 * Runs a turn menu as a state machine on the state field: 1 is the main list, 2 the build list, 4
 * a two-way choice, 7, 8 and 10 popups, and 3, 5, 6 and 9 hand input to shared canvas objects.
 * setState first calls onResume to hide what the old state showed, then resets the static flags
 * and shows the new state's UI. handleInput dispatches on the state each frame, and onExit draws
 * the extra layer of state 5. Leaving the menu queues follow-up screens through GameFlow and then
 * calls openMenu.
 */
import java.util.Vector;

public final class TradeMenu
extends GameState3 {
    /**
     * Shared by every instance; updateFlags rewrites them on each state change and clearFlags
     * resets all nine.
     */
    private static final boolean[] flags = new boolean[9];
    /**
     * Holds the requested start state from the constructor until onEnter applies it, then the
     * active state.
     */
    private int state;
    /**
     * When this is null and the menu is not root, key 10 on the main list does nothing.
     */
    private final GameState3 parentScreen;
    /**
     * A root menu skips the base class openMenu and closes the dialog through GameFlow instead.
     */
    private final boolean isRoot;
    private final ListPanel2 mainMenu;
    /**
     * Indexed by fixed ids 0 to 8 that handleInput, isItemSelected and setItemChecked rely on; the
     * main list may hold only a subset of them.
     */
    private final MenuItem2[] menuItems;
    private final ListPanel2 offerMenu;
    private final ListPanel2 confirmMenu;
    private final GameSettings ticker;
    private final SelectionScreen progress;
    private ListPanel2 dialogMenu;
    private boolean finished;
    /**
     * The second and fifth slots stay null unless canTrade held at construction, and
     * validateOffers touches them only when canTrade holds.
     */
    private MenuItem2 firstSlot;
    private MenuItem2 secondSlot;
    private MenuItem2 thirdSlot;
    private MenuItem2 fourthSlot;
    private MenuItem2 fifthSlot;
    /**
     * Reason text for a disabled slot, filled in by validateOffers and shown when the player picks
     * that slot.
     */
    private String errorFirst;
    private String errorSecond;
    private String errorThird;
    private String errorFourth;
    private String errorFifth;

    /**
     * Builds the full-screen main list titled with string 172.
     */
    public static ListPanel2 createMenu() {
        ListPanel2 list;
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        list = new ListPanel2(Strings.getString(172), width, height, 40, CatanCanvas.layoutMetrics);
        return list;
    }

    /**
     * bl picks the short main list (items 3, 4, 5, 6 and 8) over all nine, n is the starting
     * state, and root makes openMenu skip the base class call.
     */
    public TradeMenu(Entity entity, GameState3 parent2, boolean bl, int n, boolean root) {
        super(entity, true);
        this.state = 1;
        this.ticker = CatanCanvas.getCatalog();
        this.progress = CatanCanvas.getPanel();
        this.finished = false;
        this.parentScreen = parent2;
        this.isRoot = root;
        this.mainMenu = TradeMenu.createMenu();
        MenuItem2[] menuItems = new MenuItem2[9];
        menuItems[0] = MenuItem2.imageItem(null, Strings.getString(188));
        menuItems[1] = MenuItem2.imageItem(null, Strings.getString(189));
        menuItems[2] = MenuItem2.imageItem(null, Strings.getString(170));
        menuItems[6] = MenuItem2.imageItem(null, Strings.getString(12));
        menuItems[3] = MenuItem2.imageItem(null, Strings.getString(190));
        menuItems[4] = MenuItem2.imageItem(null, Strings.getString(177));
        menuItems[5] = MenuItem2.imageItem(null, Strings.getString(191));
        menuItems[7] = MenuItem2.imageItem(null, Strings.getString(192));
        menuItems[8] = MenuItem2.imageItem(null, Strings.getString(193));
        this.menuItems = menuItems;
        this.offerMenu = new ListPanel2(Strings.getString(158), GameCanvas.centerX, GameCanvas.centerY, 3, CatanCanvas.layoutMetrics);
        boolean bl2 = GameFlow.getGame().canTrade();
        this.firstSlot = MenuItem2.imageItem(PlayerStatusBar.getMenuIcon(2, true), Strings.getString(159));
        this.firstSlot.selectedIcon = PlayerStatusBar.getMenuIcon(2, false);
        this.firstSlot.values = CatanCanvas.buildImageArray(Board.roadCost);
        if (bl2) {
            this.secondSlot = MenuItem2.imageItem(PlayerStatusBar.getMenuIcon(4, true), Strings.getString(160));
            this.secondSlot.selectedIcon = PlayerStatusBar.getMenuIcon(4, false);
            this.secondSlot.values = CatanCanvas.buildImageArray(Board.shipCost);
        }
        this.thirdSlot = MenuItem2.imageItem(PlayerStatusBar.getMenuIcon(0, true), Strings.getString(194));
        this.thirdSlot.selectedIcon = PlayerStatusBar.getMenuIcon(0, false);
        this.thirdSlot.values = CatanCanvas.buildImageArray(Board.settlementCost);
        this.fourthSlot = MenuItem2.imageItem(PlayerStatusBar.getMenuIcon(1, true), Strings.getString(195));
        this.fourthSlot.selectedIcon = PlayerStatusBar.getMenuIcon(1, false);
        this.fourthSlot.values = CatanCanvas.buildImageArray(Board.cityCost);
        if (bl2) {
            this.fifthSlot = MenuItem2.imageItem(null, Strings.getString(196));
        }
        this.offerMenu.addItem(this.firstSlot);
        if (bl2) {
            this.offerMenu.addItem(this.secondSlot);
        }
        this.offerMenu.addItem(this.thirdSlot);
        this.offerMenu.addItem(this.fourthSlot);
        if (bl2) {
            this.offerMenu.addItem(this.fifthSlot);
        }
        this.confirmMenu = new ListPanel2(Strings.getString(197), GameCanvas.centerX, GameCanvas.centerY, 3, CatanCanvas.layoutMetrics);
        this.confirmMenu.addItem(MenuItem2.imageItem(null, Strings.getString(198)));
        this.confirmMenu.addItem(MenuItem2.imageItem(null, Strings.getString(199)));
        if (bl) {
            this.mainMenu.addItem(this.menuItems[3]);
            this.mainMenu.addItem(this.menuItems[4]);
            this.mainMenu.addItem(this.menuItems[5]);
            this.mainMenu.addItem(this.menuItems[6]);
            this.mainMenu.addItem(this.menuItems[8]);
        } else {
            this.mainMenu.addItem(this.menuItems[0]);
            this.mainMenu.addItem(this.menuItems[1]);
            this.mainMenu.addItem(this.menuItems[2]);
            this.mainMenu.addItem(this.menuItems[3]);
            this.mainMenu.addItem(this.menuItems[4]);
            this.mainMenu.addItem(this.menuItems[5]);
            this.mainMenu.addItem(this.menuItems[6]);
            this.mainMenu.addItem(this.menuItems[7]);
            this.mainMenu.addItem(this.menuItems[8]);
        }
        // Item 8's caption depends on replay and interactive mode, just as its selection later
        // picks state 7 or state 8.
        String string = GameFlow.isReplaying() ? Strings.getString(200) : (GameFlow.isInteractive() ? Strings.getString(201) : Strings.getString(193));
        this.menuItems[8].text = string;
        // Replaces the default state 1 set above; nothing is shown until onEnter.
        this.state = n;
    }

    public final void onEnter() {
        // Enabled flags and error texts are refreshed before the first state is shown, so the
        // build list opens with current values.
        this.validateOffers();
        this.setState(this.state);
    }

    public final void setItemChecked(int n, boolean bl) {
        this.menuItems[n].enabled = bl;
    }

    /**
     * True when item n is on the current main list and enabled; the shortcut keys in state 1 use
     * it, so a missing or disabled item cannot be reached that way.
     */
    private boolean isItemSelected(int n) {
        return this.mainMenu.containsItem(this.menuItems[n]) && this.menuItems[n].enabled;
    }

    /**
     * Clears all flags, then in a non-replay game sets flags per state: state 1 before setup round
     * 2 sets only flag 3, and later flags 0, 1, 3 and 7; states 2 and 4 set flag 7.
     */
    public static void updateFlags(int state) {
        TradeMenu.clearFlags();
        if (!GameFlow.isReplaying()) {
            switch (state) {
                case 1: {
                    if (GameFlow.getGame().getSetupRound() < 2) {
                        TradeMenu.flags[3] = true;
                        break;
                    }
                    TradeMenu.flags[1] = true;
                    TradeMenu.flags[0] = true;
                    TradeMenu.flags[3] = true;
                    TradeMenu.flags[7] = true;
                    break;
                }
                case 2: {
                    TradeMenu.flags[7] = true;
                    break;
                }
                case 4: {
                    TradeMenu.flags[7] = true;
                }
            }
        }
    }

    public static void clearFlags() {
        for (int i = 0; i < flags.length; ++i) {
            TradeMenu.flags[i] = false;
        }
    }

    public final boolean isSlot7Checked() {
        return this.menuItems[7].enabled;
    }

    /**
     * Each branch either forwards input to the active component or moves to another state; key 10
     * backs out to the main list from most states, and from state 7 to state 8.
     */
    public final void handleInput() {
        switch (this.state) {
            case 9: {
                // Stays in state 9 until the avatar set reports done, then asks the state 8
                // question.
                CatanCanvas.getAvatarSet().handleInput();
                if (!CatanCanvas.getAvatarSet().isDone()) break;
                this.setState(8);
                break;
            }
            case 1: {
                MenuItem2 item;
                // Key 10 leaves only when there is somewhere to go: the parent screen is queued,
                // the menu closes, and a root menu also closes the dialog.
                if (KeyInput.isJustPressed(10) && (this.parentScreen != null || this.isRoot)) {
                    if (this.parentScreen != null) {
                        GameFlow.queueStepFirst(this.parentScreen);
                    }
                    this.openMenu();
                    if (this.isRoot) {
                        GameFlow.closeDialog();
                    }
                    break;
                }
                // Shortcut keys jump straight to a state, each only when its item is on the list
                // and enabled.
                if (KeyInput.isJustPressed(23) && this.isItemSelected(7)) {
                    this.openMenu();
                    break;
                }
                if (KeyInput.isJustPressed(22) && this.isItemSelected(3)) {
                    this.setState(5);
                    break;
                }
                if (KeyInput.isJustPressed(12) && this.isItemSelected(0)) {
                    this.setState(4);
                    break;
                }
                if (KeyInput.isJustPressed(19) && this.isItemSelected(1)) {
                    this.setState(2);
                    break;
                }
                // Otherwise the list processes keys, and when it reports a selection the chosen
                // item decides the next state.
                if (this.mainMenu.handleKeys()) {
                    if ((item = this.mainMenu.getSelectedItem()) == this.menuItems[1]) {
                        this.setState(2);
                        break;
                    }
                    if (item == this.menuItems[2]) {
                        // Item 2 queues an action screen given this menu and the parent, then
                        // leaves.
                        ActionMenuScreen actionMenuScreen = new ActionMenuScreen(this.player, this, this.parentScreen);
                        GameFlow.queueStepFirst(actionMenuScreen);
                        this.openMenu();
                        break;
                    }
                    if (item == this.menuItems[0]) {
                        this.setState(4);
                        break;
                    }
                    if (item == this.menuItems[3]) {
                        this.setState(5);
                        break;
                    }
                    if (item == this.menuItems[4]) {
                        this.setState(10);
                        break;
                    }
                    if (item == this.menuItems[5]) {
                        this.setState(6);
                        break;
                    }
                    if (item == this.menuItems[6]) {
                        this.setState(3);
                        break;
                    }
                    if (item == this.menuItems[7]) {
                        this.openMenu();
                        break;
                    }
                    if (item == this.menuItems[8]) {
                        // Item 8 goes to the state 7 question first in an interactive game, and
                        // straight to state 8 otherwise.
                        if (GameFlow.isInteractive()) {
                            this.setState(7);
                            break;
                        }
                        this.setState(8);
                        break;
                    }
                }
                break;
            }
            case 2: {
                if (KeyInput.isJustPressed(10)) {
                    this.setState(1);
                    break;
                }
                if (KeyInput.isJustPressed(23) && this.mainMenu.containsItem(this.menuItems[7]) && this.menuItems[7].enabled) {
                    this.onResume();
                    this.openMenu();
                    break;
                }
                // An enabled slot queues the parent screen and then its selection screen through
                // queueStepFirst and leaves; a disabled slot shows its title with the reason from
                // validateOffers and stays. These branches return, skipping updateSoftKeys.
                if (this.offerMenu.handleInput(true)) {
                    MenuItem2 menuItem = this.offerMenu.getSelectedItem();
                    if (menuItem == this.firstSlot) {
                        if (this.offerMenu.getSelectedItem().enabled) {
                            if (this.parentScreen != null) {
                                GameFlow.queueStepFirst(this.parentScreen);
                            }
                            ItemSelectScreen itemSelectScreen = new ItemSelectScreen(this.player, Board2.edgesOf(0, this.player), 0, true, !GameFlow.isReplaying());
                            GameFlow.queueStepFirst(itemSelectScreen);
                            this.openMenu();
                        } else {
                            CatanCanvas.showDialog(this.offerMenu.getSelectedItem().text, this.errorFirst);
                        }
                        return;
                    }
                    if (menuItem == this.secondSlot) {
                        if (this.secondSlot.enabled) {
                            if (this.parentScreen != null) {
                                GameFlow.queueStepFirst(this.parentScreen);
                            }
                            ItemSelectScreen itemSelectScreen = new ItemSelectScreen(this.player, Board2.edgesOf(1, this.player), 1, true, !GameFlow.isReplaying());
                            GameFlow.queueStepFirst(itemSelectScreen);
                            this.openMenu();
                        } else {
                            CatanCanvas.showDialog(this.offerMenu.getSelectedItem().text, this.errorSecond);
                        }
                        return;
                    }
                    if (menuItem == this.thirdSlot) {
                        if (this.offerMenu.getSelectedItem().enabled) {
                            if (this.parentScreen != null) {
                                GameFlow.queueStepFirst(this.parentScreen);
                            }
                            PathSelectScreen pathSelectScreen = new PathSelectScreen(this.player, this.player.collectAdjacent(), true, true, true);
                            GameFlow.queueStepFirst(pathSelectScreen);
                            this.openMenu();
                        } else {
                            CatanCanvas.showDialog(this.offerMenu.getSelectedItem().text, this.errorThird);
                        }
                        return;
                    }
                    if (menuItem == this.fourthSlot) {
                        if (this.fourthSlot.enabled) {
                            if (this.parentScreen != null) {
                                GameFlow.queueStepFirst(this.parentScreen);
                            }
                            PlacementState placementState = new PlacementState(this.player, this.player.getChildren());
                            GameFlow.queueStepFirst(placementState);
                            this.openMenu();
                        } else {
                            CatanCanvas.showDialog(this.offerMenu.getSelectedItem().text, this.errorFourth);
                        }
                        return;
                    }
                    if (menuItem == this.fifthSlot) {
                        if (this.fifthSlot.enabled) {
                            if (this.parentScreen != null) {
                                GameFlow.queueStepFirst(this.parentScreen);
                            }
                            TrackSelectScreen trackSelectScreen = new TrackSelectScreen(this.player);
                            GameFlow.queueStepFirst(trackSelectScreen);
                            this.openMenu();
                        } else {
                            CatanCanvas.showDialog(this.offerMenu.getSelectedItem().text, this.errorFifth);
                        }
                        return;
                    }
                    return;
                }
                // No selection this frame: refresh soft key A for whichever slot is highlighted
                // now.
                this.updateSoftKeys();
                break;
            }
            case 4: {
                if (KeyInput.isJustPressed(10)) {
                    this.setState(1);
                    break;
                }
                if (KeyInput.isJustPressed(23) && this.mainMenu.containsItem(this.menuItems[7])) {
                    this.onResume();
                    this.openMenu();
                    break;
                }
                // Choice 0 queues an allocation screen and choice 1 an item selection screen, both
                // given this menu; either way the menu then closes.
                if (this.confirmMenu.handleKeys()) {
                    int n = this.confirmMenu.getSelectedIndex();
                    if (n == 0) {
                        AllocationScreen statusScreen = new AllocationScreen(this.player, this);
                        GameFlow.queueStepFirst(statusScreen);
                    } else if (n == 1) {
                        ItemSelectionState itemSelectionState = new ItemSelectionState(this.player, this);
                        GameFlow.queueStepFirst(itemSelectionState);
                    }
                    this.onResume();
                    this.openMenu();
                    break;
                }
                break;
            }
            case 3: {
                if (KeyInput.isJustPressed(10)) {
                    this.setState(1);
                    break;
                }
                // Input goes to the shared settings object, which setState applied on entry and
                // onResume restores.
                this.ticker.handleSelection();
                break;
            }
            case 5: {
                if (KeyInput.isJustPressed(10)) {
                    this.setState(1);
                    break;
                }
                CatanCanvas.getSession().handleInput();
                break;
            }
            case 6: {
                // Waits for the shared panel started in setState and returns to the main list once
                // it is done.
                this.progress.update();
                if (!this.progress.isDone()) break;
                this.setState(1);
                break;
            }
            case 8: {
                if (KeyInput.isJustPressed(10)) {
                    this.setState(1);
                    break;
                }
                // Key 9 confirms: the menu hides, a root menu closes its dialog, and the turn
                // ends.
                if (KeyInput.isJustPressed(9)) {
                    this.onResume();
                    if (this.isRoot) {
                        GameFlow.closeDialog();
                    }
                    GameFlow.endTurn(false);
                    break;
                }
                break;
            }
            case 7: {
                if (KeyInput.isJustPressed(10)) {
                    this.setState(8);
                    break;
                }
                // Key 10 skips ahead to the state 8 question, while key 9 passes through state 9
                // first.
                if (!KeyInput.isJustPressed(9)) break;
                this.setState(9);
                break;
            }
            case 10: {
                if (KeyInput.isJustPressed(10)) {
                    this.setState(1);
                    break;
                }
                // Only the popup's keys are handled here; key 10 is the way out.
                this.dialogMenu.handleKeys();
                break;
            }
        }
    }

    /**
     * Draw hook: state 5 is the only state that draws an extra layer, the shared session view.
     */
    protected final void onExit() {
        switch (this.state) {
            case 5: {
                CatanCanvas.getSession().render();
            }
        }
    }

    /**
     * Order matters: onResume hides the UI of the old state still held in this.state, the new
     * state is then set up, and only at the end is the field overwritten.
     */
    private void setState(int state) {
        this.onResume();
        TradeMenu.updateFlags(state);
        switch (state) {
            case 1: {
                this.mainMenu.show();
                // Soft key B is offered only when key 10 can actually leave the menu.
                boolean bl = this.parentScreen != null || this.isRoot;
                CatanCanvas.setSelectedA(0);
                CatanCanvas.setSelectedB(bl ? 3 : -1);
                TradeMenu.updateFlags(state);
                break;
            }
            case 2: {
                // Revalidates each time the build list opens, so the enabled flags and reasons
                // match the game as it is now.
                this.validateOffers();
                CatanCanvas.setSelectedB(3);
                this.updateSoftKeys();
                this.offerMenu.show();
                break;
            }
            case 4: {
                this.confirmMenu.show();
                CatanCanvas.setSelectedA(0);
                CatanCanvas.setSelectedB(3);
                break;
            }
            case 3: {
                this.ticker.apply();
                break;
            }
            case 5: {
                CatanCanvas.getSession().setUnit(this.player, false);
                CatanCanvas.getSession().setVisible(true);
                break;
            }
            case 6: {
                this.progress.start();
                break;
            }
            case 7: {
                // States 7, 8 and 10 each build a fresh popup into dialogMenu, which onResume
                // hides on the way out.
                this.dialogMenu = HintPopup2.createItem(Strings.getString(173), Strings.getString(174), 3);
                this.dialogMenu.show();
                CatanCanvas.setSelectedA(0);
                CatanCanvas.setSelectedB(1);
                break;
            }
            case 8: {
                this.dialogMenu = HintPopup2.createItem(Strings.getString(175), Strings.getString(176), 3);
                this.dialogMenu.show();
                CatanCanvas.setSelectedA(0);
                CatanCanvas.setSelectedB(1);
                break;
            }
            case 9: {
                // In expert mode the avatar set autosaves; otherwise it moves to its state 3.
                // State 9's input branch then waits for it to finish.
                if (GameFlow.isExpertMode()) {
                    CatanCanvas.getAvatarSet().saveAutosave();
                    break;
                }
                CatanCanvas.getAvatarSet().setState(3);
                break;
            }
            case 10: {
                // The popup text is the priority's entry from string array 69, a separator and the
                // level description for that priority and threshold, so the priority must index
                // inside that array.
                int n = GameFlow.getGame().getPriority();
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(Strings.getStringArray(69)[n]);
                stringBuffer.append("\\ \\");
                stringBuffer.append(LevelMapScreen.describeLevel(n, GameFlow.getGame().getThreshold()));
                this.dialogMenu = HintPopup2.createItem(Strings.getString(177), stringBuffer.toString(), 33);
                this.dialogMenu.show();
                CatanCanvas.setSelectedA(-1);
                CatanCanvas.setSelectedB(3);
            }
        }
        this.state = state;
    }

    /**
     * Hides the current state's UI; a root menu stops there, while any other menu also runs the
     * base class openMenu.
     */
    public final void openMenu() {
        this.onResume();
        if (!this.isRoot) {
            super.openMenu();
        }
    }

    /**
     * Recomputes which build slots are enabled and, for each disabled one, takes the reason from
     * the first failing check in order: limit reached, nowhere to place, cannot afford.
     */
    private void validateOffers() {
        boolean bl = GameFlow.getGame().canTrade();
        this.firstSlot.enabled = Board.canBuildPiece(this.player, 0, true);
        if (bl) {
            this.secondSlot.enabled = Board.canBuildPiece(this.player, 1, true);
        }
        this.thirdSlot.enabled = Board.canPlaceSettlement(this.player);
        this.fourthSlot.enabled = Board.canBuildCity(this.player);
        if (bl) {
            this.fifthSlot.enabled = GameFlow.getGame().canMoveRobber(this.player);
        }
        if (!this.firstSlot.enabled) {
            Vector vector = Board2.edgesOf(0, this.player);
            // With a build limit of 15 and 15 pieces already placed, the limit message wins even
            // if spots and resources exist.
            if (this.player.countSlots(0) >= Board.getBuildLimit()) {
                this.errorFirst = Strings.getFormatted(45, String.valueOf(Board.getBuildLimit()));
            } else if (vector.isEmpty()) {
                this.errorFirst = Strings.getString(178);
            } else if (!this.player.canAfford(Board.roadCost)) {
                this.errorFirst = Strings.getString(179);
            }
        }
        if (bl && !this.secondSlot.enabled) {
            Vector vector = Board2.edgesOf(1, this.player);
            // The second slot's limit is the fixed 15, not Board.getBuildLimit.
            if (this.player.countSlots(1) >= 15) {
                this.errorSecond = Strings.getFormatted(46, String.valueOf(15));
            } else if (vector.isEmpty()) {
                this.errorSecond = Strings.getString(180);
            } else if (!this.player.canAfford(Board.shipCost)) {
                this.errorSecond = Strings.getString(181);
            }
        }
        if (!this.thirdSlot.enabled) {
            Vector vector = this.player.collectAdjacent();
            // Five children reach the limit for the third slot.
            if (this.player.getChildren().size() >= 5) {
                this.errorThird = Strings.getFormatted(47, String.valueOf(5));
            } else if (vector.isEmpty()) {
                this.errorThird = Strings.getString(182);
            } else if (!this.player.canAfford(Board.settlementCost)) {
                this.errorThird = Strings.getString(183);
            }
        }
        if (!this.fourthSlot.enabled) {
            Vector vector = this.player.getChildren();
            // The fourth slot checks getDetached against getTradeLimit, and it also needs a
            // non-empty getChildren.
            if (this.player.getDetached().size() >= Board.getTradeLimit()) {
                this.errorFourth = Strings.getFormatted(48, String.valueOf(Board.getTradeLimit()));
            } else if (vector.isEmpty()) {
                this.errorFourth = Strings.getString(184);
            } else if (!this.player.canAfford(Board.cityCost)) {
                this.errorFourth = Strings.getString(185);
            }
        }
        if (bl && !this.fifthSlot.enabled) {
            // The fifth slot's reason depends only on isConflicting.
            if (GameFlow.getGame().isConflicting()) {
                this.errorFifth = Strings.getString(186);
            } else {
                this.errorFifth = Strings.getString(187);
            }
        }
        this.updateSoftKeys();
    }

    /**
     * Soft key A follows the highlighted slot: 0 when it is enabled, 2 when not.
     */
    private void updateSoftKeys() {
        if (this.offerMenu.getSelectedItem().enabled) {
            CatanCanvas.setSelectedA(0);
        } else {
            CatanCanvas.setSelectedA(2);
        }
    }

    /**
     * Hides or restores whatever the current state put up and clears the flags; state 6 needs no
     * cleanup, and a popup state with no popup built yet is skipped.
     */
    public final void onResume() {
        TradeMenu.clearFlags();
        switch (this.state) {
            case 1: {
                this.mainMenu.hide();
                break;
            }
            case 2: {
                this.offerMenu.hide();
                break;
            }
            case 4: {
                this.confirmMenu.hide();
                break;
            }
            case 3: {
                this.ticker.restore();
                break;
            }
            case 5: {
                CatanCanvas.getSession().setVisible(false);
                break;
            }
            case 6: {
                break;
            }
            case 7: 
            case 8: 
            case 10: {
                if (this.dialogMenu == null) break;
                this.dialogMenu.hide();
            }
        }
    }
}
