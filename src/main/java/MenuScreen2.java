/**
 * Runs a menu state machine over one MenuPanel. State 1 shows the menu, state 3 hands selection to
 * the SettingsStore, state 4 shows a confirm dialog and state 5 refreshes the save info. enter
 * rebuilds the items each time, adding the sound item and the normal back label only outside demo
 * mode, then re-applies the stored state. setState calls onExit while state still holds the old
 * value, which hides the menu or dialog or reloads options, before setting up the new state and
 * storing it. Key 10 returns from states 3 and 4 to state 1.
 */
public final class MenuScreen2 extends BaseMenuScreen
{
	// data
	private PieceBoard board;
	
	private final MenuPanel menu;

	private final DisplayItem playItem, optionsItem, helpItem, soundItem, backItem;
	
	private final SettingsStore background;
	
	private MenuPanel subMenu;
	
	private int state;
	
	
	public MenuScreen2(PieceBoard parent)
	{
		// prepare main menu
		background = CarcassonneCanvas.getInfoScreen();
		
		board = parent;

		menu = new MenuPanel(null, SessionManager.getAudio().getScreenX(), GameResources.getInstance().getGameX(), 3, CarcassonneCanvas.game);

		background.handlePointer(SessionManager.getAudio().getScreenX(), GameResources.getInstance().getGameX());
		
		playItem = DisplayItem.createImageText(null, LocaleStrings.getString(61));
		optionsItem = DisplayItem.createImageText(null, LocaleStrings.getString(62));
		helpItem = DisplayItem.createImageText(null, LocaleStrings.getString(4));
		soundItem = DisplayItem.createImageText(null, LocaleStrings.getString(7));
		backItem = DisplayItem.createImageText(null, LocaleStrings.getString(63));

		state = 1;
	}
	
	
	public final void enter()
	{
		super.enter();
		
		menu.clearItems();
		
		menu.addItem(playItem);
		menu.addItem(optionsItem);
		menu.addItem(helpItem);
		
		if (SessionManager.isDemo())
		{
			backItem.text = LocaleStrings.getString(6);
		}
		else
		{
			menu.addItem(soundItem);
			backItem.text = LocaleStrings.getString(63);
		}
		
		menu.addItem(backItem);
		
		setState(state);
	}
	
	
	public final void onExit()
	{
		super.onExit();
		
		switch (state)
		{
			case 1:
			{
				menu.hide();
			}
			break;
			
			case 3:
			{
				background.reloadOptions();
			}
			break;
			
			case 4:
			{
				if (subMenu != null) subMenu.hide();
			}
			break;
		}
	}
	
	
	public final void onDismiss()
	{
		super.onDismiss();
	}
	
	
	public final void update()
	{
		switch (state)
		{
			case 1:
			{
				if (SessionManager.isCutscene() && KeyInputHandler.isKeyPressedOnce(10))
				{
					SessionManager.clearNextMode();
					SessionManager.endCutscene();
					return;
				}
				
				if (menu.handleInput())
				{
					DisplayItem item;
					if ((item = menu.getSelectedItem()) == playItem)
					{
						SessionManager.clearNextMode();
					}
					else if (item == optionsItem)
					{
						SessionManager.setNextMode(new TutorialState(this.board, true));
					}
					else if (item == helpItem)
					{
						setState(3);
						return;
					}
					else if (item == soundItem)
					{
						setState(4);
						return;
					}
					else if (item == backItem)
					{
						setState(5);
						return;
					}
				}
			}
			break;
			
			case 3:
			{
				if (KeyInputHandler.isKeyPressedOnce(10))
				{
					setState(1);
					return;
				}
				background.handleSelection();
			}
			break;
			
			case 4:
			{
				if (KeyInputHandler.isKeyPressedOnce(10))
				{
					setState(1);
					return;
				}
				subMenu.handleInput();
			}
		}
	}

	
	private void setState(int state)
	{
		// execute menu logic/actions for the current state
		onExit();
		super.enter();
		
		switch (state)
		{
			case 1:
			{
				menu.show();
				CarcassonneCanvas.setIcons(0, 1);
			}
			break;

			case 3:
			{
				background.applyOptions(false);
			}
			break;
			
			case 4:
			{
				this.subMenu = CarcassonneCanvas.createConfirmDialog(this.board.owner);
				this.subMenu.show();
				CarcassonneCanvas.setIcons(-1, 1);
			}
			break;

			case 5:
			{
				SaveManager.refreshSaveInfo();
			}
			break;
		   }
		// update current state!
		this.state = state;
	}
	
	
	public final void dispose()
	{
		menu.setPosition(SessionManager.getAudio().getScreenX(), GameResources.getInstance().getGameX());
		background.handlePointer(SessionManager.getAudio().getScreenX(), GameResources.getInstance().getGameX());
	}
}
