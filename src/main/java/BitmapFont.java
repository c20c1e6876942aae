/*
 * Draws and measures strings with either the system font or a glyph sheet, which is a PNG with
 * glyphs packed in rows of lineHeight pixels and described by a binary .xfont file. To find a
 * glyph, a char is split into a high byte, which is matched against rangeKeys, and a low byte,
 * which indexes that range's glyphTable row. stringWidth, drawString and wrapText all read the
 * same inline codes: '§' plus the next char takes no room, '~' is a soft hyphen, and '\\' forces a
 * break.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont
{
	/**
	 * Subtracted from every glyph advance and added back once per string, so a positive value
	 * pulls glyphs closer together. It comes from an optional trailing signed byte of the .xfont
	 * data and is 0 when that byte is absent.
	 */
	private int charSpacing;
	private BitmapFont[] fallbackFonts = null;
	private Font javaFont;
	public final int lineHeight;
	private int textColor = 0;
	private int shadowColor = 0;
	private int shadowMode = 0;
	private int extraWidth = 0;
	private Image glyphImage = null;
	private int rangeCount = 0;
	private int[] rangeKeys = null;
	/**
	 * Holds one row per range, indexed by low byte. Entries for chars that are not on the sheet
	 * stay null, and each entry's flag holds the glyph width.
	 */
	private SaveSlot[][] glyphTable = null;
	/**
	 * Glyph of '?', used for any char that has no glyph of its own.
	 */
	private SaveSlot fallbackGlyph = null;

	private static final char[] accentsLower = {'ç', 'ñ', 'ê'};
	private static final char[] accentsUpper = {'Ç', 'Ñ', 'Ê'};

	/**
	 * The face, style and size arguments are not read, so the system plain medium font is used.
	 * color becomes the text colour, while shadow mode, shadow colour and spacing start at 0.
	 */
	public BitmapFont(int face, int style, int size, int color, int shadowColor, int shadowMode)
	{
		javaFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		this.textColor = color;
		extraWidth = 0;
		lineHeight = javaFont.getHeight() + extraWidth;
		this.shadowMode = 0;
		this.shadowColor = 0;
		charSpacing = 0;
	}

	public BitmapFont(String name) throws IOException
	{
		this(name, ImageTools.loadImage(name + ".png"));
	}

	private BitmapFont(String name, Image image)
	{
		super();
		try
		{
			glyphImage = image;
			int w,
			  x,
			  y;
			x = y = 0;
			InputStream in = getClass().getResourceAsStream(BundleManager.rewriteResource1(name + ".xfont"));
			if (in == null)
				throw (new IOException("file \"" + name + "\" not found!"));
			DataInputStream dis = new DataInputStream(in);
			// The header holds a line height byte, a UTF string of every char in sheet order, a
			// range count, and for each range its high byte and table size. After it come one
			// width byte per char and then the optional spacing byte.
			lineHeight = dis.read();
			String _imports_ = dis.readUTF();
			rangeCount = dis.read();
			rangeKeys = new int[rangeCount];
			glyphTable = new SaveSlot[rangeCount][];
			for (w = 0; w < rangeCount; w++)
			{
				rangeKeys[w] = dis.read();
				glyphTable[w] = new SaveSlot[dis.read() + 1]; // stored highest low byte plus one
			}
			int imports = _imports_.length();
			int maxImages = glyphImage.getWidth();
			int ch;
			for (int cn = 0; cn < imports; cn++)
			{
				w = dis.read();
				// Glyphs run left to right and wrap to the next row when the next glyph would pass
				// the image edge. For example, on a 64-pixel sheet, x 60 with width 6 gives x 0 on
				// the next row.
				if (x + w > maxImages)
				{
					x = 0;
					y += lineHeight;
				}
				ch = _imports_.charAt(cn);
				int chH, chL;
				chH = (ch >> 8) & 0xff;
				chL = ch & 0xff;
				for (int i = 0; i < rangeCount; i++)
					if (rangeKeys[i] == chH)
					{
						glyphTable[i][chL] = new SaveSlot(this, x, y, w);
						if (ch == '?')
							fallbackGlyph = glyphTable[i][chL];
						break;
					}
				// x advances even when no range matches, so later glyphs keep their sheet
				// positions.
				x += w;
			}
			byte e = 0;
			try
			{
				e = dis.readByte();
			}
			catch (Exception ee)
			{
			}
			charSpacing = e;
			dis.close();
		}
		catch (Throwable t)
		{
			// Any failure, including a missing metrics file, is rethrown unchecked.
			throw rethrow(t);
		}
	}

	/**
	 * An unknown high byte, a low byte past the table end, or a null entry (which throws inside
	 * the try) falls back to the width of '?', or 0 if the sheet has no '?'.
	 */
	private int charWidth(char ch)
	{
		if (javaFont != null)
			return javaFont.charWidth(ch);
		int chH,
		  chL;
		if (ch == 160) // 'ASCII 160'
			ch = 32; // ASCII 32
		chH = (ch >> 8) & 0xff;
		chL = ch & 0xff;
		try
		{
			for (int i = 0; i < rangeCount; i++)
				if (rangeKeys[i] == chH)
					return (glyphTable[i][chL].flag);
		}
		catch (Exception e)
		{
		}
		return (fallbackGlyph != null ? fallbackGlyph.flag : 0);
	}

	public final int stringWidth(String text)
	{
		// On the system font path, every '§' is dropped together with the char after it, and char
		// 160 is treated as a space before measuring.
		if (javaFont != null)
		{
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				if (c == 160) // 'ASCII 160'
					c = 32; // ASCII 32
				else if (c == '§')
				{
					i++;
					continue;
				}
				buff.append(c);
			}
			text = buff.toString();
			return (javaFont.stringWidth(text) + extraWidth);
		}
		int w = 0;
		int l;
		// Each char adds its width minus charSpacing, and one spacing is added back at the end.
		// Widths 5, 6 and 4 with spacing 1 give 4 + 5 + 3 + 1 = 13. A '§' must be followed by a
		// char because charAt(i + 1) is read, and an empty string gives 0.
		if ((l = text.length()) > 0)
		{
			BitmapFont font = this;
			char ch;
				for (int i = 0; i < l; i++)
				{
					ch = text.charAt(i);
					if (ch == '§')
					{
						ch = text.charAt(i + 1);
						font = this;
						++i;
						continue;
					}
					w += font.charWidth(ch) - font.charSpacing;
				}
				w += font.charSpacing;
		}
		return (w);
	}

	public final void drawString(Graphics g, String text, int x, int y, int flags)
	{
		int strWidth = stringWidth(text);
		// The flags are Graphics anchor bits. HCENTER (1) or RIGHT (8) moves x left by half or all
		// of the measured width, and VCENTER (2) or BOTTOM (32) moves y up by half or all of
		// lineHeight. For example, width 40 with HCENTER moves x left by 20.
		if ((flags & 1) != 0)
			x -= strWidth >> 1;
		else if ((flags & 8) != 0)
			x -= strWidth;
		if ((flags & 2) != 0)
			y -= lineHeight >> 1;
		else if ((flags & 32) != 0)
			y -= lineHeight;
		if (javaFont != null)
		{
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				if (c == 160) // 'ASCII 160'
					c = 32; // ASCII 32
				else if (c == '§')
				{
					i++;
					continue;
				}
				buff.append(c);
			}
			text = buff.toString();
			int backupColor = g.getColor();
			g.setFont(javaFont);
			// Mode 2 draws four shadow copies around the point (x + 1, y + 1) and then the text at
			// that point, which gives an outline. Mode 1 draws one copy at +1,+1 under text drawn
			// at x, y.
			if (shadowMode == 2)
			{
				g.setColor(shadowColor);
				g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(text, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
				g.drawString(text, x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
				g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
			}
			else if (shadowMode == 1)
			{
				g.setColor(shadowColor);
				g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(textColor);
			g.drawString(text, shadowMode == 2 ? x + 1 : x, shadowMode == 2 ? y + 1 : y, Graphics.TOP | Graphics.LEFT);
			g.setColor(backupColor);
			return;
		}
		// Sheet glyphs are copied from the image as they are, so textColor and the shadow settings
		// have no effect on this path.
		int l = text.length();
		BitmapFont font = this;
		char c;
		int chH,
		  chL;
		SaveSlot ch;
			for (int i = 0; i < l; i++)
			{
				c = text.charAt(i);
				if (c == 160) // 'ASCII 160'
					c = 32; // ASCII 32
				else if (c == '§')
				{
					c = text.charAt(i + 1);
					font = this;
					++i;
					continue;
				}
				chH = (c >> 8) & 0xff;
				chL = c & 0xff;
				ch = null;
				try
				{
					// The search does not stop at the first match, so the last range with that
					// high byte wins. A lookup that throws leaves ch null.
					for (int ii = 0; ii < font.rangeCount; ii++)
						if (font.rangeKeys[ii] == chH)
							ch = font.glyphTable[ii][chL];
				}
				catch (Exception e)
				{
				}
				if (ch == null)
					ch = font.fallbackGlyph;
				// A char with no glyph and no '?' fallback is skipped without moving x.
				if (ch != null)
				{
					int py = y;
					int px = x;
					SaveSlot glyphCopy = ch;
					Graphics graphicsCopy = g;
					BitmapFont fontCopy = font;
					graphicsCopy.drawRegion(fontCopy.glyphImage, glyphCopy.x, glyphCopy.y, glyphCopy.flag, fontCopy.lineHeight, Sprite.TRANS_NONE, px, py, Graphics.TOP | Graphics.LEFT);
					x += (ch.flag) - font.charSpacing;
				}
			}
	}

	/**
	 * Removes every '~' and appends '-' when the range ends on '~'. For "co~op" with start 0 and
	 * end 3, the result is "co-".
	 */
	private static String extractText(String text, int start, int end)
	{
		int tilde;
		if ((tilde = text.indexOf('~', start)) != -1 && tilde < end)
		{
			StringBuffer line = new StringBuffer(end - start);
			for (int i = start; i < end; i++)
			{
				if (text.charAt(i) != '~')
					line.append(text.charAt(i));
			}
			if (text.charAt(end - 1) == '~')
				line.append('-');
			return (line.toString());
		}
		return (text.substring(start, end));
	}

	public static String[] splitLines(BitmapFont font, String text, int screenWidth)
	{
		Vector v;
		String[] strings = new String[(v = font.wrapText(text, screenWidth)).size()];
		for (int a = 0; a < v.size(); a++)
		{
			strings[a] = (String) (v.elementAt(a));
		}
		return (strings);
	}
	
	/**
	 * Wraps greedily. A space is a break point that is dropped from the line (enter 0), while '-'
	 * and '~' are kept on the line (enter 1). On overflow the line is cut at the last break point
	 * and scanning resumes after it, so the chars past the break are measured again.
	 */
	public final Vector wrapText(String text, int width)
	{
		int rightStartPixel, end, start;
		rightStartPixel = start = 0;
		end = -1;
		Vector lines = new Vector();
		char ch;

		BitmapFont font = this;
		int alignMode = 0;
		int lineAlignMode = 0;
		int oldAlignMode = 0;

		BitmapFont measurer = font;
		int enter = 0;
		int t = text.length();
		for (int i = 0; i < t; i++)
		{
			ch = text.charAt(i);
			if (ch == '§')
			{
				ch = text.charAt(i + 1);
				alignMode = ch - '0';
				measurer = font;
				++i;
				continue;
			}

			if (ch != '~')
				rightStartPixel += measurer.charWidth(ch) - font.charSpacing;

			// A space at the line end takes no room, a soft hyphen shows as '-'
			int rightEndPixel = rightStartPixel + font.charSpacing;
			if (ch == ' ')
				rightEndPixel -= measurer.charWidth(' ');
			else if (ch == '~')
				rightEndPixel += measurer.charWidth('-') - font.charSpacing;

			// A '\\' always ends the line, whether or not the line fits, and is dropped.
			if (rightEndPixel <= width && ch != '\\')
			{
				// Remember the last place where the line may be broken
				if (ch == ' ')
				{
					end = i;
					enter = 0;
					oldAlignMode = alignMode;
				}
				else if (ch == '-' || ch == '~')
				{
					end = i;
					enter = 1;
					oldAlignMode = alignMode;
				}
			}
			else
			{
				if (ch == '\\')
				{
					end = i;
					enter = 0;
					oldAlignMode = alignMode;
				}
				else if (end < start)
				{
					// When the line has no break point, it is cut before the overflowing char. If
					// that char is the first on the line, it is kept alone so that each cut makes
					// progress.
					end = (i > start) ? i - 1 : i;
					enter = 1; // no break point on this line: cut before the current character, or after it if it starts the line
					oldAlignMode = alignMode;
				}

				String line = extractText(text, start, end + enter);
				// A line that starts while a '§' code above 0 is in effect gets that code
				// prepended, because the original code stays only in the line where it appeared.
				if (lineAlignMode > 0)
					line = "§" + String.valueOf(lineAlignMode) + line;
				lines.addElement(line);
				rightStartPixel = 0;
				start = end + 1;
				lineAlignMode = oldAlignMode;
				// Setting i to end makes the loop resume at end + 1, which is the new start.
				i = end;
			}
		}
		// The rest of the text always becomes the last line, which is empty when the text ends at
		// a break.
		String line = extractText(text, start, t);
		if (lineAlignMode > 0)
			line = "§" + String.valueOf(lineAlignMode) + line;
		lines.addElement(line);
		return (lines);
	}

	public static String toUpperCase(String name)
	{
		int l;
		StringBuffer str = new StringBuffer(name);
		char ch;
		for (int i = 0; i < str.length(); i++)
		{
			ch = str.charAt(i);
			// Chars that Character.toUpperCase changes are replaced directly. The three accented
			// letters are mapped by position to accentsUpper.
			if ((l = Character.toUpperCase(ch)) != ch)
			{
				str.setCharAt(i, (char)l);
				continue;
			}
			for (int ii = 0; ii < accentsLower.length; ii++)
				if (ch == accentsLower[ii])
				{
					str.setCharAt(i, accentsUpper[ii]);
				}
		}
		return (str.toString());

	}

	/** Throws the given exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast lets any Throwable leave without a throws clause. The
		// RuntimeException return type lets callers write throw rethrow(t), so the compiler sees
		// that the path ends there.
		throw (T) thrown;
	}
}
