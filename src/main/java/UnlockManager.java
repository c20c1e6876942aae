/*
 * Tracks which unlockable items are unlocked in a static flag table shared by every instance,
 * saved and restored as a length byte followed by one boolean per flag. unlockFromFlags announces
 * the first newly earned item in a dialog. An instance builds a menu from the unlock names; its
 * handleInput maps Back to state 8, and a handled selection to state 15 after recording the chosen
 * index in the shared selected field.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class UnlockManager
{
	private final MenuPanel menu;
	private final DisplayItem[] items;
	private static boolean[] unlocked = new boolean[2];
	private static int selected = -1;
	
	public UnlockManager()
	{
		// Create menu
		menu = new MenuPanel(LocaleStrings.getString(8),
			BaseGameCanvas.centerX, GameResources.getInstance().getGameX(), 3, CarcassonneCanvas.game);
		
		// Create items
		String[] unlockNames = LocaleStrings.getStringList(2);
		items = new DisplayItem[unlockNames.length];
		for (int i = 0; i < unlockNames.length; i++)
		{
			items[i] = DisplayItem.createImageText(null, unlockNames[i]);
			menu.addItem(items[i]);
		}
	}

	/**
	 * Selects the first set flag that is not unlocked yet and announces it
	 */
	public static boolean unlockFromFlags(boolean[] flags)
	{
		selected = -1;
		// Picks the lowest index that is set in flags and not yet unlocked; later new flags wait
		// for another call.
		for (int i = 0; i < flags.length; i++)
		{
			if (flags[i] && !unlocked[i])
			{
				selected = i;
				break;
			}
		}

		if (selected != -1)
		{
			ScreenManager.push(new Dialog(LocaleStrings.getStringList(
				2)[selected],
				LocaleStrings.getString(50), 13));
			return true;
		}

		return false;
	}
	
	/**
	 * Enter the unlock menu
	 */
	public final void enter()
	{
		CarcassonneCanvas.setIcons(0, 1);
		menu.show();
	}
	
	public final void hide()
	{
		menu.hide();
	}
	
	/**
	 * Handle selecting unlock in menu
	 */
	public final void handleInput()
	{
		if (KeyInputHandler.isKeyPressedOnce(10))
		{
			CarcassonneCanvas.setState(8);
			return;
		}
	    
		// The index is read before the menu handles input, so the recorded entry is the one
		// highlighted when the key was pressed.
		int oldSelected = menu.getSelectedIndex();
		boolean handled = menu.handleInput();
	    
		if (handled)
		{
			selected = oldSelected;
			CarcassonneCanvas.setState(15);
		}
	}
	
	public static int getSelected()
	{
	    return selected;
	}
    
	public static void markUnlocked(boolean[] unlocks)
	{
	    for (int i = 0; i < unlocks.length; i++)
	    {
	    	if (unlocks[i])
	    	{
	    		unlocked[i] = true;
	    	}
	    }
	}
	
	public static void unlock(int i)
	{
	    unlocked[i] = true;
	}
    
	public static void readState(DataInputStream in) throws IOException
	{
		// Resetting first leaves every flag that the stream does not cover false.
		resetUnlocks();
		byte len = in.readByte();
		for (byte i = 0; i < len; i++)
		{
			unlocked[i] = in.readBoolean();
		}
	}
	
	public static void writeState(DataOutputStream out) throws IOException
	{
		out.writeByte(unlocked.length);
		for (int i = 0; i < unlocked.length; i++)
		{
			out.writeBoolean(unlocked[i]);
		}
	}
	
	public static void resetUnlocks()
	{
		for (int i = 0; i < unlocked.length; i++)
		{
			unlocked[i] = false;
		}
	}
	
	public final void setBounds(int y, int x)
	{
		menu.setPosition(y, x);
	}
}
