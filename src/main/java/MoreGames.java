/*
 * Runs a "more games" screen from a key=value config resource. The constructor calls loadConfig,
 * which reads "/mi" character by character through readChar, splits each line at its first '=',
 * and turns the pairs into flags, per-entry names, descriptions and links (with an optional
 * operator entry last), colors and fonts. handleInput drives the screen. While inactive it calls
 * show, which either loads the softkey graphics and selects the saved entry, shows the exit-text
 * detail view, or opens the single configured url straight away. selectItem and the key handlers
 * call layout to rebuild the wrapped text, icon, launch flag and scroll limits that paint reads.
 * pause and releaseSoftKeys drop the images and deactivate the screen until the next show.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoreGames
{
	/**
	 * Boolean strings, for parsing config file.
	 */
	private static final String[] trueStrings = new String[]{"true", "True", "TRUE"};
	
	/**
	 * Reference to the MIDlet.
	 */
	private BaseGameCanvas canvas;
		
	/**
	 * Did we successfully load the resources.
	 */
	public boolean loaded = false;
	
	/**
	 * Is more games loaded and active?
	 */
	public boolean active = false;
	
	/**
	 * Number of listed entries including the operator entry when present; names, descriptions and
	 * links are all sized to it.
	 */
	private int gameCount = 0;
	/**
	 * Space reserved on each side of the description for the left and right arrows: softKeyWidth
	 * plus 4, so the wrap width is the screen width minus twice this.
	 */
	private int softKeyMargin;
	private String[] names = null;
	private String[] descriptions = null;
	private String[] links = null;
	private boolean hasOperator = false;
	private String exitText = null;
	/**
	 * Height kept free at the bottom for the softkey row, measured from the screen bottom; set by
	 * loadSoftKeys.
	 */
	private int bottomOffset;
	/**
	 * When set, one destination replaces the entry list; loadConfig accepts it only if
	 * platformRequest is already true.
	 */
	private String url = null;
	/**
	 * Index into the entry arrays, or -1 when nothing has been laid out, so the next selectItem
	 * always triggers layout.
	 */
	private int selectedIndex = -1;
	/**
	 * Entry reselected by show; pause stores the current selection here.
	 */
	private int savedIndex = 0;
	/**
	 * True when the selected index is the last one and that slot holds the operator entry; chooses
	 * the operator colors and font.
	 */
	private boolean operatorSelected;
	private boolean scrollable = false;
	/**
	 * When true the screen shows the wrapped exitText instead of the entry listing.
	 */
	private boolean detailView = false;
	private String[] wrappedName = null;
	private String[] wrappedLines = null;
	/**
	 * Whether the Visit key acts and its label or softkey is drawn; recomputed by each layout.
	 */
	private boolean canLaunch = false;
	private Image itemImage = null;
	/**
	 * First wrapped description line drawn; kept between 0 and wrappedLines.length - visibleLines
	 * by handleInput.
	 */
	private int scrollOffset = 0;
	/**
	 * How many description lines fit under the title and icon, computed by layout.
	 */
	private int visibleLines = 0;
	/**
	 * Set from moregames.device.platformrequest; it is required for a url and for any entry to be
	 * launchable.
	 */
	private boolean platformRequest = false;
	/**
	 * Set from moregames.force.quit; it routes Visit through the exit-text detail view first.
	 */
	private boolean forceQuit = false;
	private int gameBgColor = 0;
	private int operatorBgColor = 0;
	private int gameDescColor = 0;
	private int operatorDescColor = 0;
	private BitmapFont gameFont = null;
	private BitmapFont operatorFont = null;
	private Image softKeyImage = null;
	private int softKeyWidth;
	private int softKeyHeight;
	private String visitText = null;
	private String backText = null;

	/**
	 * Constructor
	 */
	public MoreGames(BaseGameCanvas parent) {
		canvas = parent;
		// loaded is true only if the whole config was read and passed every check; fields set
		// before a failed check keep their values.
		this.loaded = loadConfig();
		this.savedIndex = 0;
	}

	/**
	 * Load the config file for moregames
	 * @return true on success
	 */
	private boolean loadConfig()
	{
		// Parsed config; a key that appears twice keeps the value from its later line, since put
		// replaces it.
		Hashtable kvPairs = new Hashtable();

		try
		{
			int i;

			//cache the file-content
			StringBuffer strBuffer = new StringBuffer(256);
			// readChar decodes the stream as UTF-8 and returns -1 at end of stream, which ends the
			// loop.
			DataInputStream in = new DataInputStream(ImageTools.openResource("/mi"));
			while((i = readChar(in)) != -1)
			{
				strBuffer = strBuffer.append((char) i);
			}
			in.close();

			char[] cBuf = new char[strBuffer.length()];
			strBuffer.getChars(0,strBuffer.length(),cBuf,0);

			// Read in the records
			int keyStart = 0;
			int keyEnd = -1;
			// keyStart marks the start of the current line and keyEnd the position of its first
			// '=', or -1 if none has been seen yet.
			for (i = 0; i < cBuf.length; i++)
			{
				if ((cBuf[i] == '\n') || (cBuf[i] == '\r'))
				{
					// An empty line is skipped by moving keyStart past it. This also covers the
					// second character of a CRLF pair, because the CR already moved keyStart onto
					// the LF.
					if (keyStart == i)
					{
						keyStart = i + 1;
						continue;
					}
					// Any non-empty line without '=' makes the whole load fail.
					if (keyEnd == -1)
					{
						return false;
					}
					// The key is the text before the first '=' and the value is everything after
					// it up to the line end. For example, "a=b=c" stores key "a" with value "b=c".
					kvPairs.put(
						new String(cBuf, keyStart, keyEnd - keyStart),
						new String(cBuf, keyEnd + 1, i - (keyEnd + 1)));
					keyStart = i + 1;
					keyEnd = -1;
				}
				else
				{
					// Only the first '=' of a line is recorded, so later ones stay part of the
					// value.
					if ((cBuf[i] == '=') && (keyEnd == -1))
					{
						keyEnd = i;
					}
				}
			}

			// Handle last record.
			if (keyEnd != -1)
			{
			  kvPairs.put(new String(cBuf, keyStart, keyEnd - keyStart),
	                  new String(cBuf, keyEnd + 1, cBuf.length - (keyEnd + 1)));
			}
		}
		catch(Throwable e)
		{
			// Any failure while opening or reading the resource, including a missing resource,
			// makes loading fail.
			return false;
		}
		
		int j;
		String prop;
		//const tests
		if(kvPairs.containsKey("moregames.device.platformrequest"))
		{
			prop = (String) kvPairs.get("moregames.device.platformrequest");
			
			// The flag becomes true only for an exact match with one of the three spellings; any
			// other value leaves it false.
			for(j = 0; j < trueStrings.length; j++)
			{
				if(prop.equals(this.trueStrings[j]))
				{
					this.platformRequest = true;
				}
			}
		}
		
		//force exit test
		if(kvPairs.containsKey("moregames.force.quit"))
		{
			prop = (String) kvPairs.get("moregames.force.quit");
			
			// Forced quitting requires moregames.text.exitapp, which becomes the detail-view text;
			// without it the load fails.
			for(j = 0; j < this.trueStrings.length; j++)
			{
				if(prop.equals(this.trueStrings[j]))
				{
					this.forceQuit = true;
					
					if(kvPairs.containsKey("moregames.text.exitapp"))
					{
						this.exitText = (String) kvPairs.get("moregames.text.exitapp");
						break;
					}
					else
					{
						return false;
					}
				}
			}
		}

		// This check depends on the platformrequest flag parsed above, so these blocks must stay
		// in this order.
		if(kvPairs.containsKey("moregames.url"))
		{
			this.url = (String) kvPairs.get("moregames.url");
			//url has highest prio!!!
			if(!this.platformRequest)
			{
				return false;
			}
		}

		//labels and colors are only needed without a url or when quitting is forced
		if(this.url == null || this.forceQuit)
		{
			//get labels
			if(kvPairs.containsKey("moregames.text.visit"))
			{
				this.visitText = (String) kvPairs.get("moregames.text.visit");
			}
			if(kvPairs.containsKey("moregames.text.back"))
			{
				this.backText = (String) kvPairs.get("moregames.text.back");
			}



			//continue with normal operation
			if(this.url == null)
			{
				String j2mename;
				// Counts entries numbered from 1 for as long as entry i has a name or a
				// description; the first gap ends the list. For example, with entries 1, 2 and 4
				// present, gameCount becomes 2 and entry 4 is ignored.
				for(int i=1;true;i++)
				{
					if(kvPairs.containsKey("moregames.game." + i + ".name") ||
					kvPairs.containsKey("moregames.game." + i + ".desc"))
					{
						// A link.jad.key names an application property. If that property exists
						// its value overrides the link; if it is missing and no plain link is
						// given, loading fails.
						if(kvPairs.containsKey("moregames.game." + i + ".link.jad.key"))
						{
							if((j2mename = BaseGameCanvas.getProperty((String) kvPairs.get("moregames.game." + i + ".link.jad.key"))) != null)
							{
								kvPairs.put("moregames.game." + i + ".link",j2mename);
							}
							else if(!kvPairs.containsKey("moregames.game." + i + ".link"))
							{
								return false;
							}
						}
						
						this.gameCount ++;
					}
					else
					{
						break;
					}
				}

				// With no games listed, the operator description is replaced by the jarsize2 or
				// jarsize1 text (chosen by platformRequest) and the operator colors by the na
				// colors.
				if(this.platformRequest && this.gameCount == 0 && kvPairs.containsKey("moregames.text.jarsize2"))
				{
					kvPairs.put("moregames.operator.desc",kvPairs.get("moregames.text.jarsize2"));
					kvPairs.put("moregames.color.operator.bg",kvPairs.get("moregames.color.na.bg"));
					kvPairs.put("moregames.color.operator.desc",kvPairs.get("moregames.color.na.desc"));
				}
				else if(!this.platformRequest && this.gameCount == 0 && kvPairs.containsKey("moregames.text.jarsize1"))
				{
					kvPairs.put("moregames.operator.desc",kvPairs.get("moregames.text.jarsize1"));
					kvPairs.put("moregames.color.operator.bg",kvPairs.get("moregames.color.na.bg"));
					kvPairs.put("moregames.color.operator.desc",kvPairs.get("moregames.color.na.desc"));
				}
				else if(!this.platformRequest && this.gameCount > 0 && kvPairs.containsKey("moregames.text.nobrowser"))
				{
					// With games present but no platformRequest, the nobrowser text becomes the
					// operator description.
					kvPairs.put("moregames.operator.desc",kvPairs.get("moregames.text.nobrowser"));
				}

				//operator entry, added after the games
				if(kvPairs.containsKey("moregames.operator.name") ||
				kvPairs.containsKey("moregames.operator.desc"))
				{
					if(kvPairs.containsKey("moregames.operator.link.jad.key"))
					{
						if((j2mename = BaseGameCanvas.getProperty((String) kvPairs.get("moregames.operator.link.jad.key"))) != null)
						{
							kvPairs.put("moregames.operator.link",j2mename);
						}
						else if(!kvPairs.containsKey("moregames.operator.link"))
						{
							return false;
						}
					}

					this.gameCount++;
					this.hasOperator = true;
				}

				if(this.gameCount == 0)
				{
					return false;
				}

				this.names = new String[this.gameCount];
				this.descriptions = new String[this.gameCount];
				this.links = new String[this.gameCount];

				// Array slot i reads config number i + 1. Values missing from the config stay
				// null, and layout and paint check for that.
				for(int i=0;i<this.gameCount;i++)
				{
					if(i == this.gameCount - 1 && this.hasOperator)
					{
						if(kvPairs.containsKey("moregames.operator.name"))
						{
							this.names[i] = (String) kvPairs.get("moregames.operator.name");
						}

						if(kvPairs.containsKey("moregames.operator.desc"))
						{
							this.descriptions[i] = (String) kvPairs.get("moregames.operator.desc");
						}

						if(kvPairs.containsKey("moregames.operator.link"))
						{
							this.links[i] = (String) kvPairs.get("moregames.operator.link");
						}
					}
					else
					{
						if(kvPairs.containsKey("moregames.game." + (i + 1) + ".name"))
						{
							this.names[i] = (String) kvPairs.get("moregames.game." + (i + 1) + ".name");
						}

						if(kvPairs.containsKey("moregames.game." + (i + 1) + ".desc"))
						{
							this.descriptions[i] = (String) kvPairs.get("moregames.game." + (i + 1) + ".desc");
						}

						if(kvPairs.containsKey("moregames.game." + (i + 1) + ".link"))
						{
							this.links[i] = (String) kvPairs.get("moregames.game." + (i + 1) + ".link");
						}
					}
				}
			}

			//get background colors
			if(kvPairs.containsKey("moregames.color.game.bg"))
			{
				// Colors are hexadecimal without a prefix, for example "FF0000" gives 0xFF0000. A
				// malformed value throws NumberFormatException, which this method does not catch.
				this.gameBgColor = Integer.parseInt((String) kvPairs.get("moregames.color.game.bg"), 16);
			}
			if(kvPairs.containsKey("moregames.color.operator.bg"))
			{
				this.operatorBgColor = Integer.parseInt((String) kvPairs.get("moregames.color.operator.bg"), 16);
			}
			//and font colors
			this.gameDescColor = kvPairs.containsKey("moregames.color.game.desc") ?
				Integer.parseInt((String) kvPairs.get("moregames.color.game.desc"), 16) : 0xFFFFFF;
			this.gameFont = new BitmapFont(0,0,0,this.gameDescColor,0,0);
			this.operatorDescColor = kvPairs.containsKey("moregames.color.operator.desc") ?
				Integer.parseInt((String) kvPairs.get("moregames.color.operator.desc"), 16) : 0xFFFFFF;
			this.operatorFont = new BitmapFont(0,0,0,this.operatorDescColor,0,0);
		}

		return true;
	}

    /**
     * Decodes one UTF-8 sequence into a code point. The lead byte sets how many continuation bytes
     * follow, and each continuation byte adds 6 bits. For example, bytes C3 A9 give (0x03 << 6) |
     * 0x29 = 0xE9. Stray continuation bytes and lead bytes F8 to FF are skipped. A sequence cut
     * off by end of stream, or a null stream, yields -1.
     */
    private static final int readChar(InputStream is) throws IOException
    {
    	int curChar = -1;
    	if(is == null)
    	{
    		return -1;
    	}

    	boolean charRead = false;
    	int numExBytes = 0;
    	int unicodeVal = 0;
    	int b;
    	while(!charRead && (b = is.read()) != -1)
    	{
    		// A continuation byte counts only while a sequence is open; otherwise it falls to the
    		// else branch, which starts over.
    		if(numExBytes > 0 && (b & 0xC0) == 0x80)
    		{
    			numExBytes--;
    			unicodeVal |= (b & 0x3F) << (numExBytes * 6);

    			if(numExBytes == 0)
    			{
    				curChar = unicodeVal;

    				charRead = true;
    			}
    		}
    		else
    		{
    			unicodeVal = 0;
    			numExBytes = 0;

    			if((b & 0x80) == 0)
    			{
    				curChar = b;

    				charRead = true;
    			}
    			else if((b & 0xE0) == 0xC0)
    			{
    				numExBytes = 1;
    				unicodeVal = ((b & 0x1F) << 6);
    			}
    			else if((b & 0xF0) == 0xE0)
    			{
    				numExBytes = 2;
    				unicodeVal = ((b & 0x0F) << 12);
    			}
    			else if((b & 0xF8) == 0xF0)
    			{
    				numExBytes = 3;
    				unicodeVal = ((b & 0x07) << 18);
    			}
    		}
    	}

    	return curChar;
    }
	
	private void loadSoftKeys()
	{
		try
		{
			// The softkey image is a strip of six equal frames side by side, so one frame is a
			// sixth of its width.
			softKeyImage = ImageTools.loadImage("/mg/softkeyicons.png");
			softKeyWidth = softKeyImage.getWidth() / 6;
			softKeyHeight = softKeyImage.getHeight();
		}
		catch(Throwable me)
		{
			softKeyImage = null;
			// Without the image, softkey sizes come from the game font: twice the width of "<" by
			// one line height.
			softKeyWidth = gameFont.stringWidth("<") << 1;
			softKeyHeight = gameFont.lineHeight;
		}

		softKeyMargin = 4 + softKeyWidth;
		bottomOffset = (softKeyImage == null ? gameFont.lineHeight : softKeyHeight) + 2;
		
		// Marks the screen active and enables sound; releaseSoftKeys reverses both.
		SoundPlayer.setEnabled(true);
		active = true;
	}

	protected final void pause()
	{
		if (active)
		{
			// Save selected item so same item is relayout after loading the
			// icons again
			int si = selectedIndex;
			// releaseSoftKeys resets savedIndex to 0, so the selection is captured before the call
			// and written back after it for show to restore.
			releaseSoftKeys();
			savedIndex = si;
		}
	}

	private void releaseSoftKeys()
	{
		this.itemImage = null;
		this.softKeyImage = null;
		System.gc();
		
		// Resetting to -1 makes the next selectItem differ from the current value even for the
		// same index, so show always runs layout.
		selectedIndex = -1;
		savedIndex = 0;
		
		SoundPlayer.setEnabled(false);
		active = false;
	}
	
	public final void handleInput()
	{
		// The first call while inactive only activates the screen through show; keys are handled
		// from the next call on.
		if (!active)
		{
			show();
			return;
		}

		// Handle key input
		if (scrollable && KeyInputHandler.isKeyPressedOnce(2))
		{
			if (scrollOffset > 0)
			{
				scrollOffset--;
			}
		}
		else if (scrollable && KeyInputHandler.isKeyPressedOnce(3))
		{
			// The offset stops once the last line is visible. For example, 10 lines with 6 visible
			// allow offsets 0 to 4.
			if (scrollOffset < wrappedLines.length - visibleLines)
			{
				scrollOffset++;
			}
		}
		// Handle input when the detail view is shown
		else if (detailView)
		{
			if (KeyInputHandler.isKeyPressedOnce(10)) // Back
			{
				detailView = false;
				// In list mode, Back returns to the listing. In url mode the detail view is the
				// only view, so Back closes the screen.
				if (url == null)
				{
					layout();
				}
				else
				{
					releaseSoftKeys();
				}
			}
			else if (KeyInputHandler.isKeyPressedOnce(9) || KeyInputHandler.isKeyPressedOnce(4)) // Visit
			{
				if (url != null)
				{
					// The detail view opens its target with true as the second argument, whereas
					// the listing's direct open passes false.
					canvas.openUrl(this.url, true);
				}
				else if (links[selectedIndex] != null)
				{
					canvas.openUrl(links[selectedIndex], true);
				}
			}
		}
		// Handle input when the game listing is shown
		else
		{
			if (gameCount > 1 && KeyInputHandler.isKeyPressedOnce(0)) // Left
			{
				// Left wraps from the first entry to the last, and Right wraps through the modulo.
				// With 3 entries, Left from 0 selects 2 and Right from 2 selects 0.
				if (selectedIndex == 0)
				{
					selectItem(gameCount - 1);
				}
				else
				{
					selectItem(selectedIndex - 1);
				}
			}
			else if (gameCount > 1 && KeyInputHandler.isKeyPressedOnce(1)) // Right
			{
				selectItem((selectedIndex + 1) % gameCount);
			}
			else if (KeyInputHandler.isKeyPressedOnce(10)) // Back
			{
				releaseSoftKeys();
			}
			else if (this.canLaunch && (KeyInputHandler.isKeyPressedOnce(9) || KeyInputHandler.isKeyPressedOnce(4))) // Visit
			{
				if (forceQuit)
				{
					// With forced quitting, Visit first shows the exit text; the link is opened
					// from the detail view's Visit.
					detailView = true;
					layout();
				}
				else
				{
					canvas.openUrl(links[selectedIndex], false);
				}
			}
		}
	}
	
	protected final void show()
	{
		
		// Three modes: list mode activates and selects the saved entry; url mode with forced quit
		// activates straight into the detail view; plain url mode opens the url without ever
		// activating.
		if (this.url == null)
		{
			loadSoftKeys();
			selectItem(savedIndex);
		}
		
		else if (this.forceQuit)
		{
			loadSoftKeys();
			detailView = true;
			layout();
		}
		else
		{
			canvas.openUrl(this.url, false);
		}
	}

	private void drawSoftKey(Graphics g, int x, int y, int frame)
	{
		if (softKeyImage != null)
		{
			frame %= 6;
			// The frame number modulo 6 picks the column in the strip; anchor 20 is Graphics.TOP |
			// Graphics.LEFT. Nothing is drawn without the image, and paint draws text fallbacks
			// instead.
			g.drawRegion(softKeyImage, frame * softKeyWidth, 0, softKeyWidth, softKeyHeight, 0, x, y, 20);
		}
	}

	
	public final void paint(Graphics g)
	{
		if (!active)
		{
			return;
		}
		
		// Select fonts and bg color
		BitmapFont font = (operatorSelected ? operatorFont : gameFont);
		if (operatorSelected)
		{
			g.setColor(operatorBgColor);	
		}
		else
		{
			g.setColor(gameBgColor);
		}
		// The whole screen is filled with the background of the selected entry's kind before
		// anything else is drawn.
		g.fillRect(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);

		int y = 2;
		if (detailView)
		{
			if (wrappedLines != null)
			{
				// When scrollable, only visibleLines lines from scrollOffset are drawn; otherwise
				// every wrapped line is.
				for (int i = scrollOffset; i < (scrollable ? scrollOffset + visibleLines : wrappedLines.length); i++)
				{
					font.drawString(g, wrappedLines[i], BaseGameCanvas.centerX, y, Graphics.HCENTER | Graphics.TOP);
					y += font.lineHeight;
				}
			}
		}
		else
		{
			if (operatorSelected)
			{
				// Draw operator title
				if (itemImage == null)
				{
					// The operator title sits at the bottom right just above the softkey row, and
					// the operator icon replaces it there when one was loaded.
					font.drawString(g, names[selectedIndex],
						BaseGameCanvas.screenWidth - 2, BaseGameCanvas.screenHeight - bottomOffset - 2 - font.lineHeight, Graphics.RIGHT | Graphics.TOP);
				}
				else
				{
					g.drawImage(itemImage, BaseGameCanvas.screenWidth - 2 - itemImage.getWidth(),
						BaseGameCanvas.screenHeight - bottomOffset - 2 - itemImage.getHeight(), Graphics.LEFT | Graphics.TOP);
				}
			}
			else
			{
				// Draw game title and icon
				if (wrappedName != null)
				{
					for (int i = 0; i < wrappedName.length; i++)
					{
						font.drawString(g, wrappedName[i], BaseGameCanvas.centerX, y, Graphics.HCENTER | Graphics.TOP);
						y += font.lineHeight;
					}
				}
				else if (names[selectedIndex] != null)
				{
					font.drawString(g, names[selectedIndex], BaseGameCanvas.centerX, y, Graphics.HCENTER | Graphics.TOP);
					y += font.lineHeight;
				}
				if (itemImage != null)
				{
					g.drawImage(itemImage, BaseGameCanvas.centerX, y, Graphics.HCENTER | Graphics.TOP);
					y += itemImage.getHeight();
				}
			}

			// Draw description
			if (wrappedLines != null)
			{
				for (int i = scrollOffset; i < (scrollable ? scrollOffset + visibleLines : wrappedLines.length); i++)
				{
					font.drawString(g, wrappedLines[i], BaseGameCanvas.centerX, y, Graphics.HCENTER | Graphics.TOP);
					y += font.lineHeight;
				}
			}
			
			if (gameCount > 1)
			{
				// The left and right arrows share one vertical center at centerY minus
				// bottomOffset; frame 5 goes on the left and frame 4 on the right.
				int skY = BaseGameCanvas.centerY - bottomOffset;
				if (softKeyImage == null)
				{
					font.drawString(g, "<", 2, skY - font.lineHeight/2, Graphics.LEFT | Graphics.TOP);
					font.drawString(g, ">", BaseGameCanvas.screenWidth - 2, skY - font.lineHeight/2, Graphics.RIGHT | Graphics.TOP);
				}
				else
				{
					drawSoftKey(g, 2, skY - softKeyHeight/2, 5);
					drawSoftKey(g, BaseGameCanvas.screenWidth - 2 - softKeyWidth, skY - softKeyHeight/2, 4);
				}
			}
		}

		// Draw scroll arrows
		if (this.scrollable)
		{
			if (softKeyImage == null)
			{
				// Without the softkey image, the scroll arrows are two filled triangles in the
				// description color centered at the bottom.
				g.setColor(operatorSelected ? operatorDescColor : gameDescColor);

				g.fillTriangle(BaseGameCanvas.centerX - (softKeyWidth >> 1), BaseGameCanvas.screenHeight - bottomOffset,
					BaseGameCanvas.centerX, BaseGameCanvas.screenHeight - 4, BaseGameCanvas.centerX - softKeyWidth, BaseGameCanvas.screenHeight - 4);
				g.fillTriangle(BaseGameCanvas.centerX + softKeyWidth, BaseGameCanvas.screenHeight - bottomOffset, BaseGameCanvas.centerX,
					BaseGameCanvas.screenHeight - bottomOffset, BaseGameCanvas.centerX + (softKeyWidth >> 1), BaseGameCanvas.screenHeight - 4);
			}
			else
			{
				drawSoftKey(g, BaseGameCanvas.centerX - softKeyWidth, BaseGameCanvas.screenHeight - bottomOffset, 2);
				drawSoftKey(g, BaseGameCanvas.centerX, BaseGameCanvas.screenHeight - bottomOffset, 3);
			}
		}

		// Draw softkey labels
		if (softKeyImage == null)
		{
			if (visitText != null && this.canLaunch)
			{
				// A label is drawn 2 pixels lower while its key is held, so it appears pressed;
				// key 9 is Visit and key 10 is Back, as in handleInput.
				font.drawString(g, visitText, 2,
					KeyInputHandler.isKeyHeld(9) ? BaseGameCanvas.screenHeight - bottomOffset : BaseGameCanvas.screenHeight - bottomOffset - 2,
					Graphics.LEFT | Graphics.TOP);
			}
			if (backText != null)
			{
				font.drawString(g, backText, BaseGameCanvas.screenWidth - 2,
					KeyInputHandler.isKeyHeld(10) ? BaseGameCanvas.screenHeight - bottomOffset : BaseGameCanvas.screenHeight - bottomOffset - 2,
					Graphics.RIGHT | Graphics.TOP);
			}
		}
		else
		{
			if (this.canLaunch)
			{
				drawSoftKey(g, 2, KeyInputHandler.isKeyHeld(9) ? BaseGameCanvas.screenHeight - bottomOffset : BaseGameCanvas.screenHeight - bottomOffset - 2, 0);
			}

			drawSoftKey(g, BaseGameCanvas.screenWidth - 2 - softKeyWidth,
				KeyInputHandler.isKeyHeld(10) ? BaseGameCanvas.screenHeight - bottomOffset : BaseGameCanvas.screenHeight - bottomOffset - 2, 1);
		}
		
		// Leaves the clip covering the full screen for whatever is painted next.
		g.setClip(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
	}
	
	private void selectItem(int item)
	{
		// Layout runs only when the index changes, which is why releaseSoftKeys resets the index
		// to -1.
		if (this.selectedIndex != item)
		{
			this.selectedIndex = item;
			layout();
		}
	}
	
	public final void layout()
	{
        // Works out every value paint reads for the current selection or detail view, and resets
        // scrolling to the top.
        operatorSelected = selectedIndex == gameCount - 1 && hasOperator;
        BitmapFont font = (operatorSelected ? operatorFont : gameFont);
        Vector tempWrap = null;
       
        int contentHeight = 0;
        
        if (detailView)
        {
            // Prepare detail view (exit text)
            int width = BaseGameCanvas.screenWidth - 8;
            // The detail view wraps exitText to the screen width minus 8, always allows Visit, and
            // keeps contentHeight at 0.
            tempWrap = font.wrapText(this.exitText, width);
            this.canLaunch = true;
        }
        else
        {
	        int width = BaseGameCanvas.screenWidth - (softKeyMargin << 1);
	
	        // Wrap the game name over several lines if needed
	        if (!operatorSelected && names[selectedIndex] != null)
	        {
	        	// The name wraps at the full screen width. Only a multi-line result is kept, and a
	        	// null wrappedName makes paint draw the name on one line.
	        	Vector nameWrap = font.wrapText(names[selectedIndex], BaseGameCanvas.screenWidth);
	        	if(nameWrap.size() > 1)
	        	{
	        		wrappedName = new String[nameWrap.size()];
	        		for(int i=0;i<nameWrap.size();i++)
	        		{
	        			wrappedName[i] = (String) nameWrap.elementAt(i);
	        		}
	        	}
	        	else
	        	{
	        		wrappedName = null;
	        	}
	        }
	        else
	        {
	        	wrappedName = null;
	        }
	        if (descriptions[selectedIndex] != null)
	        {
	        	tempWrap = font.wrapText(descriptions[selectedIndex], width);
	        }
	
	        if (names[selectedIndex] != null)
	        {
	        	// Only one line height is counted for the name here, whether or not it wrapped.
	        	contentHeight += font.lineHeight;
	        }
	        
	        // Load icon
	        try
	        {
	            if (operatorSelected)
	            {
	                itemImage = ImageTools.loadImage("/mg/operator.png");
	            }
	            else
	            {
	                // Icon files are numbered from 1, like the config entries; a missing file is
	                // caught below and leaves no icon.
	                itemImage = ImageTools.loadImage("/mg/game" + (selectedIndex + 1) + ".png");
	            }
	            if (itemImage != null) contentHeight += itemImage.getHeight();
	        }
	        catch (Throwable me)
	        {
	            // No icon
	        	itemImage = null;
	        }
	       	
	        // Platform request
        	this.canLaunch = this.platformRequest && this.links[selectedIndex] != null;
        }
		
		if(tempWrap != null)
		{
			// Copies the wrapped lines into an array for paint; with no text, wrappedLines becomes
			// null and nothing is drawn.
			wrappedLines = new String[tempWrap.size()];
			for(int i = 0; i < tempWrap.size(); i++)
			{
				wrappedLines[i] = (String) tempWrap.elementAt(i);
			}
			
		}
		else
			wrappedLines = null;
        
        // Area above the softkeys
        int contentAreaHeight = BaseGameCanvas.screenHeight - 4 - bottomOffset;
        // For example, a 160-pixel screen with bottomOffset 14 gives an area of 142. With 40
        // pixels of name and icon and 10-pixel lines, (142 - 40) / 10 = 10 lines are visible.
        visibleLines = (contentAreaHeight - contentHeight) / font.lineHeight;
        if (wrappedLines != null)
        {
            contentHeight += wrappedLines.length * font.lineHeight;
        }

		// The text scrolls only when title, icon and every wrapped line together exceed the area
		// above the softkeys.
		scrollable = contentHeight > contentAreaHeight;
		scrollOffset = 0;
		
		System.gc();
	}
}
