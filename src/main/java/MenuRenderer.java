/*
 * Measures, positions, animates and draws MenuPanel contents using fonts taken from GameResources.
 * The measure methods size a DisplayItem, and renderItem draws the panel box, the title, the items
 * inside a clipped and scrolled viewport, a scrollbar and an overlay when hidden. advance,
 * activate and isActive drive a slide counter, pendingX, stored in the panel, where 0 means in
 * place and 500 means moved down to the screen bottom. evaluateMove and findMoves place items in
 * pairs and report their on-screen rectangles.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuRenderer implements MoveEvaluator
{
	private GameResources metrics;
	private BitmapFont labelFont = null,
			valueFont = null,
			textFont = null,
			headerFont = null;

	/**
	 * labelFont and textFont both use the menu font, valueFont uses the text font and headerFont
	 * uses the achievement font.
	 */
	public MenuRenderer (GameResources resources)
	{
		this.metrics = resources;
		this.labelFont = this.metrics.menuFont;
		this.valueFont = this.metrics.textFont;
		this.textFont = this.metrics.menuFont;
		this.headerFont = this.metrics.achievementFont;

		int h = this.metrics.menuImages[14].getHeight();
	}

	/**
	 * Starts with one header line, adds a value-font line for each items entry plus half a line of
	 * spacing, then a label line for each frames entry, and raises the result to the image height
	 * if the image is taller. Type 7 replaces all of this with a third of a label line. E.g.
	 * header 12 and two items at 10 give 12+20+5 = 37.
	 */
	public final int measureHeight(DisplayItem item)
	{
		int height = this.headerFont.lineHeight;

		if (item.items != null)
		{
			height += this.valueFont.lineHeight * item.items.length;
			height += this.valueFont.lineHeight >> 1;
		}

		if (item.frames != null) height += this.labelFont.lineHeight * item.frames.length;

		if ((item.image != null) && (item.image.getHeight() > height)) height = item.image.getHeight();

		if (item.type == 7) height = this.labelFont.lineHeight / 3;

		return height;
	}
	
	
	/**
	 * The image adds 1.5 times its width, the same slot renderItem reserves before the text.
	 */
	public final int measureWidth(DisplayItem item)
	{
		int w = this.labelFont.stringWidth(item.text);
		
		if (item.image != null) w += item.image.getWidth() * 3 / 2;
		return w;
	}
	
	
	public final int rowCount()
	{
		return this.valueFont.lineHeight;
	}
	
	
	public final int widthOf(MenuPanel menu)
	{
		return GameResources.menuItemWidth;
	}


	public final int heightOf(MenuPanel menu)
	{
		return GameResources.menuItemWidth;
	}


	/**
	 * Distance from the panel top to the first item row: with a title it is one value-font line
	 * plus two border heights, otherwise one border height.
	 */
	public final int xOf(MenuPanel menu)
	{
		int itemHeight = GameResources.menuItemHeight;
		if (menu.title != null) return this.valueFont.lineHeight + (itemHeight * 2);
		else
			return itemHeight;
	}
	
	
	public final int yOf(MenuPanel menu)
	{
		return GameResources.menuItemHeight;
	}
	
	
	/**
	 * Returns the title's pixel width in the label font, or 0 when there is no title.
	 */
	public final int styleOf(MenuPanel menu)
	{
		if (menu.title != null) return this.labelFont.stringWidth(menu.title);
		else
			return 0;
	}
	
	
	public final void renderItem(Graphics graphics, final MenuPanel menu)
	{
		// draw menu elements
		final int left, top, width;
		final int borderHeight = GameResources.menuItemHeight;
		int height;
		
		// apply dynamic slide-in effect on the menu
		left = menu.posX;
		width = menu.width;
		height = menu.posY;
		// The panel moves down as pendingX grows. E.g. posY 100, screen height 320 and pendingX
		// 250 give top = 100 + 250*220/500 = 210.
		top = height + menu.pendingX * (BaseGameCanvas.screenHeight - menu.posY) / 500;
		this.metrics.drawTextBox(graphics, left, top, width, menu.height);
		
		final BitmapFont titleFont = this.textFont;

		// draw the title (if any) on top of the panel
		if (menu.title != null)
		{
			titleFont.drawString(graphics, menu.title, left + (width >> 1), top + borderHeight, Graphics.TOP | Graphics.HCENTER);
		}
		
		// The arrows are only switched on here; nothing in this method switches them off.
		if (menu.canScrollUp()) CarcassonneCanvas.enableUpArrow(true);
		if (menu.canScrollDown()) CarcassonneCanvas.enableDownArrow(true);
		
		// set clipping and scrolling placing
		graphics.setClip(left + GameResources.menuItemWidth, top + this.xOf(menu), width - GameResources.menuItemWidth - GameResources.menuItemWidth, menu.viewHeight);
		
		final int itemsCount = menu.getItemCount();
		DisplayItem item;
		int it, itemX, itemY;
		int anchor = menu.gap; // default anchor settings
		
		// Despite its name, itemX holds the vertical origin of the rows, shifted up by the scroll
		// amount, while itemY below holds the horizontal position.
		itemX =  top + this.xOf(menu) - menu.animatedScroll;
		for (it = 0; it < itemsCount; ++it)
		{
			// Type 7 items only take up height and are never drawn.
			if ((item = menu.getItem(it)).type == 7) continue;
			itemY =  left + item.offsetX + GameResources.menuItemWidth;
			// draw the menu item
			if (item.type == 3 || item.type == 5)
			{
				// captions are not drawn here
			}
			else
			{
				height = itemX + item.offsetY;
				if (item.type == 4)
				{
					// draw custom image at x/y
					graphics.drawImage(item.image, menu.gap == Graphics.LEFT ? itemY : left + (menu.width >> 1), height, Graphics.TOP | anchor);
				}
				else
				{
					if (item.type != 6)
					{
						// draw text lines with normal/default font
						int x = (left + item.offsetX + (menu.width >> 1));
						int lineHeight;
						if (menu.gap == Graphics.LEFT) x = itemY;
						if (item.image != null)
						{
							// The image sits centred in a slot 1.5 times its width and the text
							// starts after that slot. E.g. a 16-pixel image gets a 24-pixel slot,
							// is drawn 4 pixels in, and the text starts 24 pixels in.
							lineHeight = (item.image.getWidth() * 3 / 2);
							graphics.drawImage(item.image, x + ((lineHeight - item.image.getWidth()) >> 1), height, Graphics.TOP | Graphics.LEFT);
							x += lineHeight;
						}

						if (item.frames != null)
						{
							for (int line = 0, linesCount = item.frames.length; line < linesCount; ++line)
							{
								// A line is drawn only when it lies between one line height above
								// the viewport and the viewport bottom. height still advances for
								// skipped lines, so later lines keep their positions.
								if (height >= (top + this.xOf(menu)) - this.labelFont.lineHeight && height < (top + this.xOf(menu)) + menu.viewHeight) this.labelFont.drawString(graphics, (String) item.frames[line], x, height, Graphics.TOP | anchor);
								height += this.labelFont.lineHeight;
							}
						}

						if (item.items != null)
						{
							for (int line = 0, linesCount = item.items.length; line < linesCount; ++line)
							{
								if (height >= (top + this.xOf(menu)) - this.valueFont.lineHeight && height < (top + this.xOf(menu)) + menu.viewHeight) this.valueFont.drawString(graphics, item.items[line], x, height, Graphics.TOP | anchor);
								height += this.valueFont.lineHeight;
							}
						}

						// item.text is drawn last, below any frames and items lines.
						if (height >= (top + this.xOf(menu)) - this.headerFont.lineHeight && height < (top + this.xOf(menu)) + menu.viewHeight) this.headerFont.drawString(graphics, item.text, x, height, Graphics.TOP | anchor);
					}
				}
			}
		}
		
		// draw scrollbar as an indicator for the menu!
		this.renderScrollBar(graphics, menu, left + GameResources.menuItemWidth, top + this.xOf(menu), width - GameResources.menuItemWidth - GameResources.menuItemWidth,  menu.viewHeight);
		
		// A hidden panel gets an extra panel drawn over its inner area.
		if (menu.hidden)
		{
			this.metrics.drawPanel(graphics, left + (GameResources.menuItemWidth >> 1), top + (GameResources.menuItemHeight >> 1), width - GameResources.menuItemWidth, menu.height - GameResources.menuItemHeight);
		}
		// restore the clipping region if it was changed during rendering the items above!
		graphics.setClip(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
	}


	/** Draw a scrollbar on the side of the given panel */
	private void renderScrollBar(Graphics graphics, MenuPanel panel, int offsetX, int offsetY, int width, int height)
	{
		// render scrollbar
		if (panel.scrollHintTimer > 0) panel.scrollHintTimer--;
		// The hint timer counts down once per render, so the bar shows only for that many frames
		// after the timer is set.
		if (panel.scrollHintTimer < 0) panel.scrollHintTimer = 0;
		// draw scrollbar 
		if (panel.contentHeight > panel.viewHeight)
		{
			// scrolling enabled... draw scrollbar to indicate it
			if (panel.scrollHintTimer > 0)
			{
				graphics.setColor(255 - 16, 255 - 16, 255 - 16);
				
				// draw scroll indicator to the right of the panel
				int top, size;
				// The thumb's position and length follow the scroll offset and view height as
				// fractions of the content height. E.g. track 100, content 400, view 100 and
				// scroll 150 give top 37 and size 62-37 = 25. The thumb is at least 1 pixel long
				// and kept inside the track.
				top = panel.animatedScroll * height / panel.contentHeight;
				size = ((panel.animatedScroll + panel.viewHeight) * height / panel.contentHeight) - top;
				if (size < 1) size = 1;
				if (top < 0) { top = 0; }
				if (top > height - size) top = height - size;
				final int stop = top + size;
				graphics.fillRect(offsetX + width - 4, offsetY + top, 4, stop - top);
			}
		}
	}

	
	public final Vector wrap(String text, int width)
	{
		return this.valueFont.wrapText(text, width);
	}
	
	
	public final String[] splitLines(String text, int width)
	{
		return BitmapFont.splitLines(this.valueFont, text, width);
	}
	
	
	/**
	 * While hidden, pendingX grows by the elapsed time with no upper limit. While shown, it counts
	 * down to 0 only from values strictly between 0 and 500, so a panel at 500 or more stays put
	 * until activate sets 499.
	 */
	public final void advance(MenuPanel menu, long elapsed)
	{
		if (menu.hidden)
		{
			menu.pendingX += elapsed;
		}
		else if (menu.pendingX > 0 && menu.pendingX < 500)
		{
			menu.pendingX -= elapsed;
			if (menu.pendingX < 0) menu.pendingX = 0;
		}
	}
	
	
	public final void activate(MenuPanel menu)
	{
		menu.pendingX = 499;
	}
	
	
	public final boolean isActive(MenuPanel menu)
	{
		// True once the slide has reached the screen bottom.
		return menu.pendingX >= 500;
	}
	
	
	public final boolean canPlace(MenuPanel menu)
	{
		return CarcassonneCanvas.canClose(menu);
	}
	
	
	public final int countMatches(DisplayItem item, int slot)
	{
		// Odd slots get +120 and even slots get -120.
		return (slot % 2) != 0 ? 120 : -120;	// modulo 2 calculation is for arranging the text items on either the left or right side
	}
	
	
	/**
	 * For an odd slot above 1, the item before it is moved to the offsetY of the item two back
	 * plus the taller of its own and this item's row count. For the last item in an even slot
	 * above 1, the same value is computed without being stored. Slots 0 and 1 give 0. E.g. slot 3,
	 * item 1 at offsetY 40, item 2 with 20 rows and this item with 30 rows: item 2 moves to 70 and
	 * 70 is returned.
	 */
	public final int evaluateMove(MenuPanel menu, DisplayItem item, int slot)
	{
		// a pair of items is placed below the item before the pair, by the taller of both
		int matchesCount = slot % 2;
		int par1, start = 0, stop = 0;
		if (matchesCount != 0)
		{
			if (slot > 1)
			{
				par1 = slot - 1;
				start = menu.getItem(par1 - 1).offsetY;
				stop = start + Math.max(menu.getItem(par1).rowCount, item.rowCount);
				menu.getItem(par1).offsetY = stop;
			}
		}
		else
		{
			// if the current item is the last, then update the position of the pre-last!
			if (slot > 1)
			{
				if (slot == menu.getItemCount() - 1)
				{
					par1 = slot - 1;
					start = menu.getItem(par1 - 1).offsetY;
					stop = start + Math.max(menu.getItem(par1).rowCount, item.rowCount);
				}
			}
		}
		return stop;
		
	}
	
	
	public final int[] findMoves(MenuPanel menu, DisplayItem item)
	{
		// Returns {x, y, w, h}: x centres the item's columnCount at the panel middle plus offsetX,
		// and y follows renderItem's scrolled row origin from posY, without the slide offset.
		int offsetX =	menu.posX + item.offsetX + (menu.width >> 1) - (item.columnCount >> 1);
		int offsetY =  menu.posY + this.xOf(menu) - menu.animatedScroll + item.offsetY;
		return new int[] { offsetX, offsetY, item.columnCount, item.rowCount };
	}
}
