// Board view screen; while replaying, a menu can be opened from it.
public final class ConfirmScreen extends GameState3
{
	/**
	 * CONFIRM_MENU shows the board and lets keys pan it. DETAIL_SCREEN shows the menu, which
	 * exists only when replaying.
	 */
	private static final int CONFIRM_MENU = 0;
	private static final int DETAIL_SCREEN = 1;

	/**
	 * The zoom level at construction, restored by onResume whenever CONFIRM_MENU is left.
	 */
	private final boolean zoomed;
	private final boolean centerOnStart;
	private final Hex request;
	private final BoardCanvas session;

	private final ListPanel2 menu;
	private int state;


	public ConfirmScreen(boolean centerOnStart, Hex request)
	{
		super(true);
		this.session = GameFlow.getRenderer();
		this.state = CONFIRM_MENU;
		this.centerOnStart = centerOnStart;
		this.request = request;
		this.zoomed = session.isZoomed();
		if (GameFlow.isReplaying())
		{
			ListPanel2 m = TradeMenu.createMenu();
			m.addItem(MenuItem2.imageItem(null, Strings.getString(200)));
			this.menu = m;
		}
		else
		{
			this.menu = null;
		}
	}


	public void onEnter()
	{
		if (request != null)
		{
			// Centres on the requested tile first when one is given, then zooms according to
			// centerOnStart.
			session.centerOnTile(request);
		}
		session.applyZoomLevel(centerOnStart);
		setState(CONFIRM_MENU);
	}


	private void setState(int newState)
	{
		onResume();
		switch (newState)
		{
			case CONFIRM_MENU:
				CatanCanvas.setSelectedA(0);
				// Soft key B is only set when the menu exists.
				CatanCanvas.setSelectedB((menu != null) ? 5 : -1);
				break;

			case DETAIL_SCREEN:
				CatanCanvas.setSelectedA(0);
				CatanCanvas.setSelectedB(3);
				menu.show();
				break;
		}

		this.state = newState;
	}


	public void onResume()
	{
		switch (state)
		{
			case CONFIRM_MENU:
				session.applyZoomLevel(zoomed);
				return;

			case DETAIL_SCREEN:
				menu.hide();
				return;
		}
	}


	public void handleInput()
	{
		switch (state)
		{
			case CONFIRM_MENU:
				// Key 10 opens the menu only while replaying, because menu is null otherwise.
				if (KeyInput.isJustPressed(10) && menu != null)
				{
					setState(DETAIL_SCREEN);
					return;
				}
				if (KeyInput.isJustPressed(9) || KeyInput.isJustPressed(4))
				{
					onResume();
					openMenu();
					return;
				}
				// Any other input pans the board view.
				GameFlow.getCache().moveByKeys();
				return;

			case DETAIL_SCREEN:
				if (KeyInput.isJustPressed(10))
				{
					setState(CONFIRM_MENU);
					return;
				}
				if (menu.handleKeys())
				{
					int idx = menu.getSelectedIndex();
					// The menu's only entry ends the turn.
					if (idx == 0)
					{
						onResume();
						GameFlow.endTurn(false);
					}
				}
				return;
		}
	}


	protected void onExit()
	{
		// Draws string 303 centred, 2 pixels above the player bar.
		int y = GameCanvas.screenHeight - CatanCanvas.playerBarHeight() - 2;
		GameCanvas.splash.drawString(
			GameCanvas.graphics,
			Strings.getString(303),
			GameCanvas.centerX,
			y,
			33
		);
	}
}
