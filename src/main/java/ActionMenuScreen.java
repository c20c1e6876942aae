// Menu of the player's card actions with their counts and a buy entry; choosing one shows its description.
public final class ActionMenuScreen extends GameState3 {

	/**
	 * The screen is always in one of two states: the card list, or the description panel for the
	 * card chosen from that list.
	 */
	private static final int STATE_LIST    = 0;
	private static final int STATE_CONFIRM = 1;

	/**
	 * onEnter and handleInput treat items 0 to 4 as cards and item 5 as the buy entry. That layout
	 * holds only when string array 45 has five labels.
	 */
	private final ListPanel2 menu;
	/**
	 * Rebuilt each time STATE_CONFIRM is entered, and null until the first time.
	 */
	private ListPanel2 submenu;

	private final String[] labels;
	private final String[] descriptions;

	private final TradeMenu game;

	/**
	 * When not null, this screen is queued again after a card is played.
	 */
	private final GameState3 fallback;

	private int state;
	/**
	 * Copied from the list when STATE_CONFIRM is entered. The play checks and the switch read this
	 * copy, not the live list selection.
	 */
	private int selectedIndex;


	public ActionMenuScreen(Entity player, TradeMenu game, GameState3 fallback)
	{
		super(player, true);
		this.labels = Strings.getStringArray(45);
		this.descriptions = Strings.getStringArray(71);
		this.game = game;
		this.fallback = fallback;
		ListPanel2 panel = new ListPanel2(Strings.getString(170), GameCanvas.centerX, GameCanvas.centerY, 3, CatanCanvas.layoutMetrics);
		for (int i = 0; i < labels.length; i++)
		{
			panel.addItem(MenuItem2.imageItem(null, labels[i]));
		}
		// The buy entry shows the dev-card cost as images and swaps icons through selectedIcon
		// when it is highlighted.
		MenuItem2 buyItem = MenuItem2.imageItem(PlayerStatusBar.getMenuIcon(3, true), Strings.getString(166));
		buyItem.selectedIcon = PlayerStatusBar.getMenuIcon(3, false);
		buyItem.values = CatanCanvas.buildImageArray(Board.devCardCost);
		panel.addItem(buyItem);
		this.menu = panel;
		this.state = STATE_LIST;
	}


	public void onEnter()
	{
		Board g = GameFlow.getGame();
		int[] picked = g.getPickedResources();
		int[] counts = player.getCounts();
		for (int i = 0; i < 5; i++)
		{
			MenuItem2 item = menu.getItem(i);
			// A shown count adds the picked resources to the player's own count. For example, 2
			// held and 1 picked gives "3  " followed by the label.
			int total = counts[i] + picked[i];
			item.text = new StringBuffer().append(total).append("  ").append(labels[i]).toString();
		}
		MenuItem2 buyItem = menu.getItem(5);
		// When the board says the player can't buy a dev card, the buy entry is disabled, and
		// choosing it opens a dialog instead.
		buyItem.enabled = g.canBuyDevCard(player);
		setState(STATE_LIST);
		TradeMenu.updateFlags(4);
	}


	public void handleInput()
	{
		switch (state)
		{
			case STATE_LIST:
				// Key 10 only acts when a trade menu is attached. The trade menu is queued to run
				// first and this screen closes.
				if (KeyInput.isJustPressed(10) && game != null)
				{
					menu.hide();
					GameFlow.queueStepFirst(game);
					openMenu();
				}
				else if (KeyInput.isJustPressed(23) && game != null && game.isSlot7Checked())
				{
					onResume();
					openMenu();
				}
				else if (menu.handleInput(true))
				{
					int idx = menu.getSelectedIndex();
					if (idx >= 0 && idx < 5)
					{
						setState(STATE_CONFIRM);
						return;
					}
					if (idx == 5)
					{
						if (menu.getSelectedItem().enabled)
						{
							// This screen is queued again ahead of everything before the repair
							// packet is sent and the screen closes, so the list comes back
							// afterwards.
							onResume();
							GameFlow.queueStepFirst(this);
							GameFlow.sendRepairPacket(player, true);
							openMenu();
							return;
						}
						// For a disabled entry, the dialog text depends on whether the game still
						// has any resource cards.
						int cards = GameFlow.getGame().getResourceCards().size();
						String msg;
						if (cards == 0) msg = Strings.getString(164);
						else msg = Strings.getString(165);
						CatanCanvas.showDialog(Strings.getString(166), msg);
						return;
					}
				}
				else if (menu.getSelectedItem().enabled)
				{
					CatanCanvas.setSelectedA(0);
				}
				else
				{
					CatanCanvas.setSelectedA(2);
				}
				return;

			case STATE_CONFIRM:
				if (KeyInput.isJustPressed(10))
				{
					setState(STATE_LIST);
					return;
				}
				if (KeyInput.isJustPressed(23) && game != null && game.isSlot7Checked())
				{
					onResume();
					openMenu();
					return;
				}
				if (KeyInput.isJustPressed(9))
				{
					// Play is refused for card 3, for a card the player doesn't hold, or when
					// needsRefresh is false. These are checked in that order, each with its own
					// dialog.
					if (!player.hasCount(selectedIndex) || !player.needsRefresh() || selectedIndex == 3)
					{
						if (selectedIndex == 3)
						{
							CatanCanvas.showDialog(Strings.getString(53), Strings.getString(167));
						}
						else if (!player.hasCount(selectedIndex))
						{
							CatanCanvas.showDialog(Strings.getString(53), Strings.getString(168));
						}
						else
						{
							CatanCanvas.showDialog(Strings.getString(53), Strings.getString(169));
						}
						return;
					}
					GoalScreen result;
					// queueStepFirst puts a step ahead of the queue, so the step queued last runs
					// first. For card 0, the GoalScreen runs before the fallback.
					switch (selectedIndex)
					{
						case 0:
							result = new GoalScreen(player, 2, false);
							GameFlow.sendUnitPacket(player, selectedIndex);
							if (fallback != null) GameFlow.queueStepFirst(fallback);
							GameFlow.queueStepFirst(result);
							break;
						case 1:
							GameFlow.sendUnitPacket(player, selectedIndex);
							if (fallback != null) GameFlow.queueStepFirst(fallback);
							// For card 1, two item pickers are queued ahead of the fallback.
							for (int i = 0; i < 2; i++)
							{
								ItemSelectScreen sel = new ItemSelectScreen(player, -1, false, false);
								GameFlow.queueStepFirst(sel);
							}
							openMenu();
							return;
						case 2:
							LabelScreen list = new LabelScreen(player);
							GameFlow.sendUnitPacket(player, selectedIndex);
							if (fallback != null) GameFlow.queueStepFirst(fallback);
							GameFlow.queueStepFirst(list);
							break;
						case 4:
							GameFlow.sendSkipPacket(player);
							// Card 4 uses queueStep, so the fallback goes to the back of the queue
							// rather than the front.
							if (fallback != null) GameFlow.queueStep(fallback);
							break;
						default:
							return;
					}
					openMenu();
				}
				else
				{
					// Any other key goes to the description panel.
					submenu.handleKeys();
				}
				return;
		}
	}


	private void setState(int state)
	{
		// The old state's panel is hidden first, and state is only updated at the end so that
		// onResume still sees the old state.
		onResume();
		switch (state)
		{
			case STATE_LIST:
				menu.show();
				CatanCanvas.setSelectedA(0);
				CatanCanvas.setSelectedB((game != null) ? 3 : -1);
				break;

			case STATE_CONFIRM:
				this.selectedIndex = menu.getSelectedIndex();
				// The panel spans five sixths of the screen width, centred, from y 4 to 8 pixels
				// above the player bar. On a screen 240 wide, w is 200 and x is centerX - 100.
				int w = GameCanvas.screenWidth * 5 / 6;
				int x = GameCanvas.centerX - w / 2;
				int h = GameCanvas.screenHeight - CatanCanvas.playerBarHeight() - 8;
				submenu = ListPanel2.createHorizontal(labels[selectedIndex], x, 4, w, h, PlayerStatusBar.cardRenderer);
				submenu.addItem(MenuItem2.textItem(descriptions[selectedIndex]));
				submenu.gap = 4;
				submenu.show();
				// The soft-key states mirror the same play check that handleInput makes on key 9.
				if (player.hasCount(selectedIndex) && player.needsRefresh() && selectedIndex != 3)
				{
					CatanCanvas.setStates(0, 3);
				}
				else
				{
					CatanCanvas.setStates(2, 3);
				}
				break;
		}
		this.state = state;
	}


	public void onResume()
	{
		switch (state)
		{
			case STATE_LIST:
				menu.hide();
				return;

			case STATE_CONFIRM:
				submenu.hide();
				return;
		}
	}


	public void openMenu()
	{
		// Panels are hidden before the base class closes the screen.
		onResume();
		super.openMenu();
	}
}
