import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class SaveManager implements Controller
{
	/**
	 * Only one slot exists; every slot loop below runs once.
	 */
	private final static byte[][] savedSlots = new byte[1][];
	private final static String[] slotNames = new String[savedSlots.length];
	
	// data
	private int selectedSlot = -1;
	
	private final DisplayItem[] slotItems = new DisplayItem[slotNames.length];
	
	// menu metrics
	private final MenuPanel slotMenu;
	
	private boolean hasSave = false;
	
	// constructor
	public SaveManager()
	{
		// create menu panel for the save game slots
		slotMenu = buildSlotMenu();
		
		// register as game listener!
		ScreenManager.addListener(this);
	}
	
	
	public final void clearSave()
	{
		// remove the stored save
		if (savedSlots[0] == null) return;
		
		// clear save game information
		savedSlots[0] = null;
		slotNames[0] = null;
		
		// save changes!
		writeSaves();
	}
	
	
	public static boolean hasSaves()
	{
		// return whether any saves are available
		int index;
		for (index = 0; index < savedSlots.length; index++)
		{
			if (savedSlots[index] != null) return true;
		}
		return false;
	}
	
	
	// GUI
	private MenuPanel buildSlotMenu()
	{
		// create menu
		
		final MenuPanel menu = new MenuPanel("", BaseGameCanvas.centerX, GameResources.getInstance().getGameX(), 3, CarcassonneCanvas.game);
		
		// add slot labels
		String slotText;
		int index;
		for (index = 0; index < slotItems.length; index++)
		{
			// add slot item
			slotText = LocaleStrings.getString(47);
			slotItems[index] = DisplayItem.createImageText(null, slotText);
			menu.addItem(slotItems[index]);
		}
		
		return menu;
	}
	
	
	public static byte[] getSaveData(int slot)
	{
		// return the stored save game
		return savedSlots[0];
	}
	
	
	private static boolean writeSaves()
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final DataOutputStream data = new DataOutputStream(out);

		try
		{
			// write data
			for (int i = 0; i < savedSlots.length; i++)
			{
				// store slot data
				data.writeBoolean(savedSlots[i] != null);
				if (savedSlots[i] == null) continue;
				
				// store save game data
				data.writeUTF(slotNames[i]);
				data.writeInt(savedSlots[i].length);
				data.writeByte(1);
				data.write(savedSlots[i], 0, savedSlots[i].length);
			}
			
			// apply saves to rms
			if (!SaveSlot.writeRecord("CAR1_SAVES", out.toByteArray())) return false;
		}
		catch (IOException e)
		{
			// Returns false on a stream error or when the record write fails.
			return false;
		}
		finally
		{
			try
			{
				// release data
				data.close();
			}
			catch (IOException ex)
			{
			}
		}
		return true;
	}
	
	
	public static void readSaves() throws IOException
	{
		// read all save games from their RMS storage
		final byte[] byteData = SaveSlot.readRecord("CAR1_SAVES");
		
		// check if there is something to load!
		if (byteData == null) return;
		
		// decode save data from stored bytes
		try
		{
			final ByteArrayInputStream in = new ByteArrayInputStream(byteData);
			final DataInputStream data = new DataInputStream(in);
			for (int i_slots = 0; i_slots < savedSlots.length; i_slots++)
			{
				// check save data existence
				if (!data.readBoolean()) continue;
				
				// find out save name
				slotNames[i_slots] = data.readUTF();
				
				final int size;
				final byte slots;
				// check length and version
				size = data.readInt();
				// A version byte other than 1 stops reading the remaining slots.
				if ((slots = data.readByte()) != 1) break;
				final byte[] slotSave = new byte[size];
				data.readFully(slotSave, 0, slotSave.length);
				savedSlots[i_slots] = slotSave;
			}
			data.close();
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new IOException("outdated RMS version: save games");
		}
		catch (IOException ex)
		{
		}
	}
	
	
	public final void updateMenu(int title, int startY)
	{
		slotMenu.setPosition(title, startY);
	}
	
	
	public final void setLevel(int level)
	{
		if (level == 40)
		{
			// Case 3 falls through into default.
			switch (this.selectedSlot)
			{
			
				case 1:
					slotMenu.hide();
					break;
					
				case 3:
					slotMenu.hide();
				
				default:
					
			}
		}
		else if (level == 23)
		{
			showSaveError();
		}
	}
	
	
	public final void setSpeed(int animation)
	{
		if (animation == 21)
		{
			CarcassonneCanvas.getBoardScreen().setState(0);
			return;
		}
		else if (animation == 23)
		{
			showSaveError();
			return;
		}
		
		if ((animation == 22) && SessionManager.isCutscene())
		{
			SessionManager.startCutscene();
		}
	}

	
	public final void setMode(final int mode)
	{
		if (mode == 21)
		{
			CarcassonneCanvas.getBoardScreen().setState(3);
			return;
		}
		else if (mode == 22)
		{
			SessionManager.stopAll();
			return;
		}
	}

	
	public static void refreshSaveInfo()
	{
		if (!SessionManager.isDemo())
		{
			final SaveManager manager = CarcassonneCanvas.getStorage();
			
			// store game in latest save slot
			savedSlots[0] = SessionManager.getGame().getSnapshot();
			
			final boolean saved;

			// With no snapshot, the name is cleared and the save counts as failed.
			if (savedSlots[0] == null)
			{
				// reset save name in memory
				slotNames[0] = null;
				
				saved = false;
			}
			else
			{
				// store save game to persistent memory
				final java.util.Calendar now = java.util.Calendar.getInstance();
				final int day = now.get(java.util.Calendar.DAY_OF_MONTH);
				final int hour = now.get(java.util.Calendar.HOUR_OF_DAY);
				final int minutes = now.get(java.util.Calendar.MINUTE);
				final StringBuffer sb = new StringBuffer();
				// Name format, e.g. day 5 at 9:07 gives "05. <month> - 09:07".
				sb.append(((day < 10) ? "0" : "") + day + ". ");
				sb.append(LocaleStrings.getMonthNames(true)[now.get(java.util.Calendar.MONTH)]);
				sb.append(" - ");
				sb.append(((hour < 10) ? "0" : "") + hour + ":");
				sb.append(((minutes < 10) ? "0" : "") + minutes);
				slotNames[0] = sb.toString();
				saved = writeSaves();
			}

			manager.hasSave = saved;
			// On failure an icon item with code 23 is pushed; on success the game stops.
			if (!manager.hasSave)
			{
				// upon save failure, notify user to continue
				final IconItem item = new IconItem(null, LocaleStrings.getString(48), GameResources.getInstance().menuImages[22], 23);
				ScreenManager.push(item);
			}
			else
			{
				// otherwise end the game immediately
				SessionManager.stopAll();
			}
		}
		else
		{
			// end game immediately when no save games should be available
			TutorialScreen.running.onExit();
		}
	}

	
	private static void showSaveError()
	{
		final Dialog dialog = new Dialog(null, LocaleStrings.getString(49), 22);
		ScreenManager.push(dialog);
	}

	
	public final void unregisterListener()
	{
		ScreenManager.removeListener(this);
	}
}
