import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont2 {

    private BitmapFont2[] fallbackFonts = null;
    public final int lineHeight;
    public final int spacing;
    private int kerningX = 0;
    private int kerningY = 0;
    private int outlineX = 0;
    private int outlineY = 0;
    private Image glyphImage = null;
    /**
     * Number of high-byte rows; rowCodes and glyphs both have this length, and glyphs[i] holds the
     * characters whose high byte equals rowCodes[i].
     */
    private int rowCount = 0;
    private int[] rowCodes = null;
    /**
     * Each row's array is sized from the file's highest low byte plus one, and slots for
     * characters the font lacks stay null.
     */
    private SaveSlot2[][] glyphs = null;
    /**
     * The glyph of '?', used for any character without its own glyph; it stays null if the font
     * has no '?'.
     */
    private SaveSlot2 defaultGlyph = null;
    /**
     * Parallel to upperAccents: entry n of one maps to entry n of the other, so both must keep the
     * same length.
     */
    private static final char[] lowerAccents = {'ç', 'ñ', 'ê'};
    private static final char[] upperAccents = {'Ç', 'Ñ', 'Ê'};

    public BitmapFont2(String name) {
        // The strip image has the same base name with a .png suffix.
        this(name, ImageTools2.loadImage(name + ".png"));
    }

    public BitmapFont2(String name, Image image) {
        try {
            int x = 0;
            int y = 0;

            glyphImage = image;

            InputStream in;
            DataInputStream data;
            int count;

            // The metrics file is the base name plus .xfont, passed through
            // BundleManager.rewriteResource2 before lookup; a missing resource becomes an
            // IOException and then the unchecked error below.
            if ((in = getClass().getResourceAsStream(BundleManager.rewriteResource2(name + ".xfont"))) == null) {
                throw new IOException("file \"" + name + "\" not found!");
            }

            data = new DataInputStream(in);
            // The metrics stream holds, in order: a line height byte, a UTF list of every glyph
            // character, a row count byte, then for each row its high-byte code and highest low
            // byte, then one width byte per listed character, then an optional signed tracking
            // byte.
            lineHeight = data.read();
            String elements = data.readUTF();
            rowCount = data.read();
            rowCodes = new int[rowCount];
            glyphs = new SaveSlot2[rowCount][];

            for (int i = 0; i < rowCount; ++i) {

                rowCodes[i] = data.read();
                // The stored byte is the highest low byte in the row, so adding one gives the
                // array size; a stored 255 allows slots 0 to 255.
                count = data.read() + 1;
                glyphs[i] = new SaveSlot2[count];
            }

            count = elements.length();

            int imageWidth = glyphImage.getWidth();

            for (int i = 0; i < count; ++i) {
                final int len = data.read();
                // Moves to the next band before placing a glyph that would overrun the image edge;
                // with image width 128, x 120 and len 10, the glyph goes to x 0 and y +
                // lineHeight.
                if (x + len > imageWidth) {
                    x = 0;
                    y += lineHeight;
                }
                char c;
                // Splits the char into high and low bytes: U+0141 gives hi 1 and lo 0x41, so it
                // lands in the row whose code is 1, at slot 65.
                int hi = (c = elements.charAt(i)) >> 8 & 0xff;
                final int lo = c & 0xff;

                // A character whose high byte has no row gets no glyph, but x still advances by
                // its width so the later glyphs stay aligned with the image.
                for (int j = 0; j < rowCount; ++j) {
                    if (rowCodes[j] == hi) {
                        glyphs[j][lo] = new SaveSlot2(this, x, y, len);
                        if (c == '?') {
                            defaultGlyph = glyphs[j][lo];
                        }
                        break;
                    }
                }
                x += len;
            }

            // The tracking byte is optional: if the stream ends first, readByte throws and spacing
            // stays 0. It is read signed, and because every advance subtracts it, a positive value
            // pulls glyphs closer and a negative one spreads them apart.
            byte tracking = 0;
            try {
                tracking = data.readByte();
            } catch (Exception e) {
            }

            this.spacing = tracking;
            data.close();
        } catch (IOException ex) {
            // The throw lets the compiler see that the final fields lineHeight and spacing are
            // assigned whenever the constructor returns normally.
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Returns the pixel width of c, which the glyph keeps in kind. A missing row falls through the
     * loop, and a null slot or a low byte past the row's end throws inside the try and is
     * swallowed; both cases end at the '?' width, or at 0 when there is no '?' glyph.
     */
    private int charWidth(char c) {

        // for non-breaking spaces replace by space

        if (c == '\u00A0') {
            c = ' ';
        }

        int hi = c >> 8 & 0xff;
        int lo = c & 0xff;

        try {
            int i;
            for (i = 0; i < rowCount; ++i) {
                int code;
                if ((code = rowCodes[i]) == hi) {
                    return glyphs[i][lo].kind;
                }
            }

        } catch (Exception e) {
        }

        return defaultGlyph != null ? defaultGlyph.kind : 0;
    }

    public final int measure(String word) {
        int height = 0;
        int wl;
        if ((wl = word.length()) > 0) {
            BitmapFont2 target = this;
            for (int w = 0; w < wl; ++w) {
                char c;
                if ((c = word.charAt(w)) == '\u00a7') {
                    word.charAt(++w);
                    target = this;
                } else {
                    height += target.charWidth(c) - target.spacing;
                }
            }
            height += target.spacing;
        }
        return height;
    }

    /**
     * Gives the same sum as measure over the first endIndex characters, except that '~' break
     * markers count as zero width; an endIndex of 0 gives 0.
     */
    private int measureRange(String text, int beginIndex, int endIndex) {
        int length = 0;
        if (endIndex > 0) {
            BitmapFont2 context = this;
            int r = endIndex + 0;
            for (int i = 0; i < r; ++i) {
                char c;
                if ((c = text.charAt(i)) == '\u00a7') {
                    text.charAt(++i);
                    context = this;
                } else {
                    if (c == '~') {
                    } else {
                        length += context.charWidth(c) - context.spacing;
                    }
                }
            }
            length += context.spacing;
        }
        return length;
    }

    /**
     * Returns text unchanged if it fits in maxSize. Otherwise it shortens the text one character
     * at a time from the end and remeasures until a prefix fits. If no character fits, i reaches
     * 0, that range measures 0, and the result is empty when maxSize is 0 or more.
     */
    public final String truncate(String text, int maxSize) {

        if (measureRange(text, 0, text.length()) <= maxSize) {
            return text;
        }
        int i;
        for (i = text.length() - 1; measureRange(text, 0, i) > maxSize; --i) {
        }
        return text.substring(0, i) + "";
    }

    /**
     * The width is measured first so that HCENTER and RIGHT can shift x, while VCENTER and BOTTOM
     * shift y by half or all of lineHeight; other anchors draw from the top-left. For example,
     * width 40 with HCENTER at x 100 starts drawing at 80.
     */
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        int xv = measure(s);
        if ((anchor & Graphics.HCENTER) != 0) {
            x = x - (xv >> 1);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x = x - xv;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y = y - (lineHeight >> 1);
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y = y - lineHeight;
        }
        xv = s.length();
        BitmapFont2 target = this;
        for (int i = 0; i < xv; ++i) {
            int hi;
            int lo;
            char c;
            if ((c = s.charAt(i)) == '\u00A0') {
                c = ' ';
                hi = c >> 8 & 255;
                lo = c & 255;
            } else if (c == '\u00a7') {
                s.charAt(++i);
                target = this;
                continue;
            } else {

                hi = c >> 8 & 255;
                lo = c & 255;
            }

            SaveSlot2 img = null;
            try {
                int r = 0;

                // Scans every row without stopping, so if two rows share a code the later row's
                // glyph wins; a low byte past a matching row's end is caught and ends the scan.
                while (r < target.rowCount) {

                    if (target.rowCodes[r] == hi) {
                        img = target.glyphs[r][lo];
                    }
                    ++r;
                }
            } catch (Exception e) {
            }

            if (img == null) {
                img = target.defaultGlyph;
            }

            if (img != null) {
                // Copies the glyph's cell, kind pixels wide and one full line high, from its place
                // in the strip, then advances x by width minus spacing as measure does; with no
                // glyph and no '?', nothing is drawn and x does not move.
                g.drawRegion(target.glyphImage, img.posX, img.posY, img.kind, target.lineHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);

                x += img.kind - target.spacing;
            }
        }
    }

    /**
     * Copies s from a up to b and drops each '~' (char 126); when the last copied position holds
     * '~', a '-' is appended so a line broken there ends hyphenated. For example "ex~am~ple" from
     * 0 to 3 gives "ex-". With no '~' in range the result is a plain substring.
     */
    private static String copyWithoutTilde(String s, int a, int b) {
        int idx;
        int i;
        if ((idx = s.indexOf(126, a)) == -1 || idx >= b) {
            return s.substring(a, b);
        }
        StringBuffer drops = new StringBuffer(b - a);
        for (i = a; i < b; ++i) {
            if (s.charAt(i) != 126) {
                drops.append(s.charAt(i));
            }
        }
        if (s.charAt(b - 1) == 126) {
            drops.append('-');
        }
        return drops.toString();
    }

    /**
     * Splits text into lines no wider than maxWidth and returns them as a Vector of Strings. Break
     * candidates are a space (dropped), '-' (kept) and '~' (shown as '-'), and '\\' forces a break
     * and is dropped. If a line overflows with no candidate since lineStart, it is cut before the
     * current char, or after it when that char is alone on the line, so every pass makes progress.
     */
    public final Vector wrapText(String in, int maxWidth) {
        String text = in;
        BitmapFont2 e = this;
        Vector c = new Vector();
        int lineStart = 0;
        int lastWhiteSpace = -1;
        int length = 0;
        int widthUpToHere;
        int useDash = 0;
        int color = 0;
        int colorBefore = 0;
        int colorAtWhitespace = 0;
        BitmapFont2 context = e;
        int textLength = text.length();
        for (int i = 0; i < textLength; ++i) {
            char chr;
            if ((chr = text.charAt(i)) == '\u00a7') {
                color = text.charAt(++i) - 48;
                context = e;
            } else {

                if (chr != '~') {
                    // length is the running width minus one spacing; adding spacing back gives the
                    // rendered width, as in measure.
                    length += context.charWidth(chr) - e.spacing;
                }
                widthUpToHere = length + e.spacing;
                // A trailing space is not counted, so a space alone never forces a break, while a
                // '~' counts the '-' it would become if the line broke there.
                if (chr == ' ') {
                    widthUpToHere -= context.charWidth(' ');
                } else {
                    if (chr == '~') {
                        widthUpToHere += context.charWidth('-') - e.spacing;
                    }
                }
                // Example with spacing 0, maxWidth 30, glyphs 10 wide and a space 5 wide: in "ab
                // cd" the space gives 25 minus 5 and 'c' gives 35, so "ab" is cut at the space and
                // scanning restarts at 'c'.
                if (widthUpToHere > maxWidth || chr == '\\') {
                    if (chr == '\\') {
                        lastWhiteSpace = i;
                        useDash = 0;
                        colorAtWhitespace = color;
                    } else {
                        if (lastWhiteSpace < lineStart) {
                            // No break candidate on this line, so the cut falls before the current
                            // char, or after it when it is the line's first char.
                            lastWhiteSpace = Math.max(i - 1, lineStart);
                            useDash = 1;

                            colorAtWhitespace = color;
                        }
                    }

                    String newLine = copyWithoutTilde(text, lineStart, lastWhiteSpace + useDash);

                    if (colorBefore > 0) {
                        newLine = (char) 0xa7 + String.valueOf(colorBefore) + newLine;
                    }
                    c.addElement(newLine);
                    c.size();
                    length = 0;
                    lineStart = lastWhiteSpace + 1;
                    colorBefore = colorAtWhitespace;
                    // the loop increment resumes right after the break position
                    i = lastWhiteSpace;
                } else if (chr == ' ') {
                    lastWhiteSpace = i;
                    useDash = 0;
                    colorAtWhitespace = color;
                } else if (chr == '-' || chr == '~') {
                    lastWhiteSpace = i;
                    useDash = 1;
                    colorAtWhitespace = color;
                }
            }
        }
        String out;
        // Whatever remains after the last break becomes the final line, so the result always has
        // at least one element, which is empty for empty input.
        out = copyWithoutTilde(text, lineStart, textLength);


        if (colorBefore > 0) {
            out = (char) 0xa7 + String.valueOf(colorBefore) + out;
        }
        c.addElement(out);
        return c;
    }

    /**
     * Upper-cases with Character.toUpperCase; for a character it leaves unchanged, the code looks
     * it up in lowerAccents and writes the matching upperAccents entry, and any other character is
     * kept.
     */
    public static String toUpperCase(String in) {
        StringBuffer b = new StringBuffer(in);
        for (int i = 0; i < b.length(); ++i) {
            char c = b.charAt(i);
            char l;
            if ((l = Character.toUpperCase(c)) != c) {
                b.setCharAt(i, l);
            } else {
                for (int n = 0; n < lowerAccents.length; ++n) {
                    if (c == lowerAccents[n]) {
                        b.setCharAt(i, upperAccents[n]);
                    }
                }
            }
        }
        return b.toString();
    }

    // throws a checked exception without declaring it
    private static RuntimeException rethrowUnchecked(Throwable thrown) {
        // Always throws, so the declared return is never produced; the cause survives only as its
        // toString text in the GameError message.
        throw new GameError(thrown.toString());
    }
}
