/*
 * Measures and paints a scrolling menu panel using bitmap fonts and a frame built from three
 * images, and adds small static helpers for int arrays, easing and shuffling. The measuring
 * methods derive item sizes and frame insets from the font line height and the frame images.
 * drawItem reads the panel's geometry and animation counters, then paints the frame, title, arrows
 * and each item, clipping to the viewport when needed. attach, detach and animate move two 0–300
 * counters on the panel: marginLeft for sliding in and out, and marginBottom for easing from the
 * previous top and height (marginTop, marginRight) to the current ones.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuRenderer2 implements TextLayout2
{

    /**
     * images needs at least three entries: index 0 is the header drawn at each top corner, 1 is
     * the side tile repeated down, 2 is the bottom piece. The arrow images go into static fields,
     * so every instance shares the ones from the latest construction, and static paintArrows
     * depends on them.
     */
    public MenuRenderer2(Image aimage[], BitmapFont2 bitmapfont, BitmapFont2 bitmapfont1, BitmapFont2 bitmapfont2, BitmapFont2 bitmapfont3, Image image, Image image1)
    {
        font = bitmapfont;
        selectedFont = bitmapfont1;
        dimFont = bitmapfont2;
        disabledFont = bitmapfont3;
        upArrow = image;
        downArrow = image1;
        images = aimage;
    }

    /**
     * Types 1 and 2 get a second line for their option row, and type 3 gets one line per option. A
     * taller icon wins. For type 4 the icon height is raised to the first values image, plus twice
     * value as padding: with lineHeight 10, icon 20, values[0] 24 and value 3, the result is 24 +
     * 6 = 30.
     */
    public final int getHeightOf(MenuItem2 menuitem2)
    {
        int i = font.lineHeight;
        if(menuitem2.type == 1 || menuitem2.type == 2)
            i += font.lineHeight;
        else
        if(menuitem2.type == 3)
            i *= menuitem2.options.length;
        if(menuitem2.icon != null)
        {
            int j = menuitem2.icon.getHeight();
            if(menuitem2.type == 4)
            {
                if(menuitem2.values != null)
                {
                    int i1 = ((Image)menuitem2.values[0]).getHeight();
                    if(i1 > j)
                        j = i1;
                }
                j += menuitem2.value << 1;
            }
            if(j > i)
                i = j;
        }
        return i;
    }

    public final int getWidthOf(MenuItem2 menuitem2)
    {
        // Type 1 reserves three symbol widths beside each option, matching the arrows drawn at one
        // and two symbol widths in drawItem. Values images sit in a row with a 1 px gap, except
        // for type 4, where they are centered instead. The icon width is added for the icon drawn
        // at the left.
        int i = font.measure(menuitem2.text);
        if(menuitem2.type == 1)
        {
            for(int j = 0; j < menuitem2.options.length; j++)
            {
                int k = font.measure(menuitem2.options[j]) + 3 * CatanCanvas.getSymbolImage(12).getWidth();
                i = Math.max(k, i);
            }

        }
        if(menuitem2.values != null && menuitem2.type != 4)
        {
            int l = 0;
            for(int i1 = 0; i1 < menuitem2.values.length; i1++)
                l += ((Image)menuitem2.values[i1]).getWidth() + 1;

            i = Math.max(l, i);
        }
        if(menuitem2.icon != null)
            i += menuitem2.icon.getWidth();
        return i;
    }

    public final int getX()
    {
        return font.lineHeight;
    }

    public final int getY()
    {
        // drawItem uses this and getCount as the left and right insets of the content area.
        return images[0].getWidth() / 16;
    }

    public final int getCount()
    {
        return 	images[0].getWidth() / 16;
    }

    public final int getSelected()
    {
        // The top inset clears a third of the header image plus one line for the title.
        return images[0].getHeight() / 3 + font.lineHeight;
    }

    public final int getLimit()
    {
        return images[2].getHeight() / 2;
    }

    public final int indexOf(ListPanel2 listpanel2)
    {
        // Title width plus a sixth of the header width.
        return font.measure(listpanel2.title) + images[0].getWidth() / 6;
    }

    public final void drawItem(Graphics g, ListPanel2 panel)
    {

        int a = panel.left;
        // slide in from the bottom of the screen while the panel opens
        int b = panel.top + (GameCanvas.screenHeight - panel.top) * panel.marginLeft / 300;
        int c = panel.width;
        int d = panel.outerHeight;
        // While a resize runs, marginBottom counts down from 299, and b and d move from the old
        // geometry to the new: top 100, marginTop 40 and marginBottom 150 give b = 100 - 60 * 150
        // / 300 = 70.
        if(panel.marginBottom > 0)
        {
            b = panel.top - (panel.top - panel.marginTop) * panel.marginBottom / 300;
            d = panel.outerHeight - (panel.outerHeight - panel.marginRight) * panel.marginBottom / 300;
        }
        int e = getY();
        int f = getCount();
        int h = getSelected();
        int i = CatanCanvas.getSymbolImage(12).getWidth();
        int j = font.lineHeight;
        paintFrame(g, a, b, c, d);
        paintText(g, panel.title, a, b, c);
        paintArrows(g, panel, a, b, c, d);
	// Clipping applies only when the content scrolls or the inner width is below minWidth. l is
	// how much the frame is still shorter than its final height during a resize, and the clip
	// shrinks by that amount.
	if(panel.canScrollUp() || panel.canScrollDown()|| c - e - f < panel.minWidth)
        {
	 
            int l = panel.outerHeight - d;
	    
            g.setClip(a + e, b + h,c - e - f ,panel.viewHeight - l);
        }

	int itemCount = panel.getItemCount();
        // m is the list origin moved up by the scroll position, and each item adds its own
        // offsetY.
        int m = b + h - panel.scrollPos;
        for(int n = 0; n < itemCount; n++)
        {
            int o = a + e;
            MenuItem2 menuitem1;
            if((menuitem1 = panel.getItem(n)).type == 3)
            {
                int p = m + menuitem1.offsetY;
                // Anchor 4 is Graphics.LEFT, so options start at the content edge; otherwise they
                // are centered on the panel. ORing 0x10 adds TOP.
                int q = panel.gap == 4 ? o : a + (panel.width >> 1); 

		for(int s = 0; s < menuitem1.options.length; s++)
                {
                    // One extra line above the viewport is kept, so a partly scrolled line is
                    // still drawn.
                    if(p >= b + h - font.lineHeight && p < b + h + panel.viewHeight)
                        font.drawString(g, menuitem1.options[s], q, p, panel.gap | 0x10); 
                    p += j;
                }

            } else
            if(menuitem1.type == 4)
            {
                int r = 0;
                int t = menuitem1.value;
                if(menuitem1.values != null)
                {
                    Image image;
                    g.drawImage(image = (Image)menuitem1.values[0], a + (panel.width >> 1), m + menuitem1.offsetY + t, 17);
                    // Subtraction binds before the shift, so this is half the height difference
                    // and centers the icon on the image: 24 and 20 give 2.
                    r = image.getHeight() - menuitem1.icon.getHeight() >> 1;
                }
                g.drawImage(menuitem1.icon, a + (panel.width >> 1), m + menuitem1.offsetY + r + t, 17);
            } else
            {
                if(menuitem1.icon != null)
                {
                    Image image1 = menuitem1.icon;
                    // A disabled item shows selectedIcon when it has one, but the text still
                    // advances by the normal icon's width.
                    if(!menuitem1.enabled && menuitem1.selectedIcon != null)
                        image1 = menuitem1.selectedIcon;
                    g.drawImage(image1, a + e, m + menuitem1.offsetY, 20);
                    o += menuitem1.icon.getWidth();
                }
                if(menuitem1.values != null)
                {
                    int u = o;
                    for(int v = 0; v < menuitem1.values.length; v++)
                    {
                        Image image2 = (Image)menuitem1.values[v];
                        // Value images go on the second line, under the text.
                        g.drawImage(image2, u, m + menuitem1.offsetY + j, 20);
                        u += image2.getWidth() + 1;
                    }

                }
                BitmapFont2 bitmapfont2;
                if(n == panel.getSelectedIndex())
                {
                    // selected item blinks: normal font for the last 250 ms of every 2 s
                    if(ListPanel2.elapsed % 2000 > 1750L)
                        bitmapfont2 = menuitem1.enabled ? font : dimFont;
                    else
                        bitmapfont2 = menuitem1.enabled ? selectedFont : disabledFont;
                } else
                {
                    bitmapfont2 = menuitem1.enabled ? font : dimFont;
                }
                bitmapfont2.drawString(g, menuitem1.text, o, m + menuitem1.offsetY, 20); 
                if(menuitem1.type == 1)
                {
                    int w = m + menuitem1.offsetY + j;
                    // The option starts two symbol widths in. The left arrow sits one symbol width
                    // in, the right arrow follows the option text, and both are vertically
                    // centered (anchor 6).
                    bitmapfont2.drawString(g, menuitem1.options[menuitem1.value], o + (i << 1), w, 20);
                    if(n == panel.getSelectedIndex() && menuitem1.enabled && menuitem1.options.length > 1)
                    {
                        g.drawImage(CatanCanvas.getSymbolImage(12), o + i, w + (j >> 1), 6);
                        g.drawImage(CatanCanvas.getSymbolImage(13), o + (i << 1) + font.measure(menuitem1.options[menuitem1.value]), w + (j >> 1), 6);
                    }
                } else
                if(menuitem1.type == 2)
                {
                    int x = m + menuitem1.offsetY + j;
                    bitmapfont2.drawString(g, menuitem1.options[0], o + (i << 1), x, 20);
                    if(n == panel.getSelectedIndex() && menuitem1.enabled)
                    {
                        // The left arrow shows only while value exceeds maxValue and the right one
                        // only while value is below selectedIndex, so here these fields serve as
                        // the lower and upper bounds.
                        if(menuitem1.value > menuitem1.maxValue)
                            g.drawImage(CatanCanvas.getSymbolImage(12), o + i, x + (j >> 1), 6);
                        if(menuitem1.value < menuitem1.selectedIndex)
                            g.drawImage(CatanCanvas.getSymbolImage(13), o + (i << 1) + font.measure(menuitem1.options[0]), x + (j >> 1), 6);
                    }
                }
            }
        }

        // Restores the full-screen clip for later painting.
        g.setClip(0,0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    

    }

    /**
     * Arrows hang above the frame's bottom edge, centered. When both show, they are spread a
     * quarter arrow width either side of center, and the down arrow bobs by blinkPhase.
     */
    public static void paintArrows(Graphics g, ListPanel2 listpanel1, int i, int j, int k, int l)
    {
        if(listpanel1.canScrollUp() && listpanel1.canScrollDown())
        {
            int i1 = upArrow.getWidth() >> 2;
            g.drawImage(upArrow, i + (k >> 1) - i1, j + l, 40);
            g.drawImage(downArrow, i + (k >> 1) + i1, (j + l) + CatanCanvas.blinkPhase, 36);
        } else
        if(listpanel1.canScrollUp())
            g.drawImage(upArrow, i + (k >> 1), j + l, 33);
        else
        if(listpanel1.canScrollDown())
            g.drawImage(downArrow, i + (k >> 1), (j + l) + CatanCanvas.blinkPhase, 33);
    }

    public final Vector split(String s, int i)
    {
        // Wraps with the normal font to width i.
        return font.wrapText(s, i);
    }

    public final void animate(ListPanel2 listpanel2, long l)
    {
        // finished pushes marginLeft up to 300, which places the panel top at the screen bottom;
        // otherwise it falls to 0, which is fully open. Values of exactly 0 or 300 are left alone.
        if(listpanel2.marginLeft > 0 && listpanel2.marginLeft < 300)
            if(listpanel2.finished)
            {
                listpanel2.marginLeft += l;
         	if(listpanel2.marginLeft > 300)
                    listpanel2.marginLeft = 300;
            } else
            {        
		listpanel2.marginLeft -= l;
                if(listpanel2.marginLeft < 0)
                    listpanel2.marginLeft = 0;
            }
        // A change of top or outerHeight, when no resize is running, starts a new countdown.
        if(listpanel2.marginBottom == 0 && (listpanel2.marginTop != listpanel2.top || listpanel2.marginRight != listpanel2.outerHeight))
            listpanel2.marginBottom = 299;
        if(listpanel2.marginBottom > 0)
        {
            listpanel2.marginBottom -= l;
            if(listpanel2.marginBottom <= 0)
            {
                // Storing the reached geometry lets the next change be detected.
                listpanel2.marginTop = listpanel2.top;
                listpanel2.marginRight = listpanel2.outerHeight;
                listpanel2.marginBottom = 0;
            }
        }
    }

    public final void attach(ListPanel2 listpanel2)
    {
        // 299 rather than 300 puts the counter inside the range animate moves.
        listpanel2.marginLeft = 299;
        listpanel2.marginTop = listpanel2.top;
        listpanel2.marginRight = listpanel2.outerHeight;
        listpanel2.marginBottom = 0;
    }

    public final void detach(ListPanel2 listpanel2)
    {
        // Leaving 0 lets animate move the counter again, toward 300 if finished is set.
        if(listpanel2.marginLeft == 0)
            listpanel2.marginLeft = 1;
    }

    public final boolean isVisible(ListPanel2 listpanel2)
    {
        // True only at 300, the fully slid-down position.
        if(listpanel2.marginLeft == 300)
            return true;
        else
            return false;
    }

    public final void paintText(Graphics g, String s, int i, int j, int k)
    {
        // Centered on the panel width and on the header's middle, one pixel up.
        font.drawString(g, s, i + (k >> 1), j + (images[0].getHeight() >> 1) - 1, 3); 
    }

    public final void paintScrollHints(Graphics g, boolean flag, boolean flag1, int i)
    {
        // Symbols sit an eighth of the header width from each screen edge and move outward by
        // blinkPhase.
        int j = images[0].getWidth() / 8;
        int k = images[0].getHeight() >> 1;
        if(flag)
            g.drawImage(CatanCanvas.getSymbolImage(12), j - CatanCanvas.blinkPhase, k + i, 6);
        if(flag1)
            g.drawImage(CatanCanvas.getSymbolImage(13), GameCanvas.screenWidth - j + CatanCanvas.blinkPhase, k + i, 10);
       
    }

    /**
     * Each half is clipped, so the header and side images drawn at the left edge and at i2 show
     * only their own half. With k 100 and a header 80 wide, the right copy starts at x 20 and
     * shows its right 50 px.
     */
    public final void paintFrame(Graphics g, int i, int j, int k, int l)
    {
        int i1 = k / 2;
        int j1 = images[1].getHeight();
        int k1 = images[2].getHeight();
        g.setClip(i, j, i1, l - k1);
        g.drawImage(images[0], i, j, 20);
        int l1;
        // Side tiles run from below the header to the top of the bottom piece.
        for(l1 = j + images[0].getHeight(); l1 < j + l - k1; l1 += j1)
            g.drawImage(images[1], i, l1, 20);

        int i2 = (i + k) - images[0].getWidth();
        g.setClip(i + i1, j, k - i1, l - k1);
        g.drawImage(images[0], i2, j, 20);
        for(l1 = j + images[0].getHeight(); l1 < j + l - k1; l1 += j1)
            g.drawImage(images[1], i2, l1, 20);

        g.setClip(i, j, i1, l);
        g.drawImage(images[2], i, j + l - k1, 20);
        g.setClip(i + i1, j, k - i1, l);
        g.drawImage(images[2], i2, j + l - k1, 20);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
       
    }

    public MenuRenderer2()
    {
    }

    public static int sum(int ai[])
    {
        int i = 0;
        for(int j = 0; j < ai.length; j++)
            i += ai[j];

        return i;
    }

    public static int[] copyArray(int ai[])
    {
        int ai1[] = new int[ai.length];
        for(int i = 0; i < ai.length; i++)
            ai1[i] = ai[i];
        return ai1;
    }

    public static void copyInto(int ai[], int ai1[])
    {
        // Copies ai.length values, so ai1 must be at least as long.
        for(int i = 0; i < ai.length; i++)
            ai1[i] = ai[i];
    }

    // cubic ease-in for the first half of l1, ease-out for the second half
    public static long easeInOut(long l, long l1)
    {
        // With l1 100, l2 is 50. At l = 25 the result is 15625 / 50 / 50 = 6, and at l = 75 it is
        // 100 - 6 = 94.
        long l2 = l1 >> 1;
        if(l < l2)
            return (l * l * l) / l2 / l2;
        else
            return l1 - ((l2 - l + l2) * (l2 - l + l2) * (l2 - l + l2)) / l2 / l2;
    }

    public static void shuffle(Vector vector)
    {
        int i = vector.size();
        int j = i;
        // Each pass moves a random element from the j not yet moved to the end, so every element
        // moves exactly once, giving a uniform shuffle. An empty vector is left as is.
        for(int k = 0; k < i; k++)
        {
            int l = Board.rng.nextInt(j);
            Object obj = vector.elementAt(l);
            vector.removeElementAt(l);
            vector.addElement(obj);
            j--;
        }

    }

    public static Vector toVector(int ai[]){
	Vector vector = new Vector(ai.length);
	for(int i = 0; i < ai.length; i++)
	    vector.addElement(new Integer(ai[i]));

	return vector;
    }

    private static Image upArrow;
    private static Image downArrow;
    private Image images[];
    private BitmapFont2 font;
    private BitmapFont2 selectedFont;
    private BitmapFont2 dimFont;
    private BitmapFont2 disabledFont;


   
}
