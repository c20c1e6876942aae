import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extended Mover and Drawer for custom DisplayItem rendering within a MenuPanel. Handles wrapping, scrolling, drawing
 * (themed text boxes, arrows, portraits, etc.), and per-item update logic.
 */
public final class ItemRenderer implements MoveEvaluator
{
	/** Reference to the owning GameResources instance that provides shared UI assets. */
	private GameResources owner;

	/** The standard-size bitmap font used for body text. */
	private BitmapFont textFont = null;

	/** The smaller bitmap font used for line-level items and list entries. */
	private BitmapFont lineFont = null;

	/** The large bitmap font used for the selected item's label and text input. */
	private BitmapFont titleFont = null;

	/** The large bitmap font used for titles of panels that do not auto-scroll. */
	private BitmapFont hintFont = null;

	/**
	 * Creates a new ItemRenderer that caches references to GameResources fonts.
	 *
	 * @param owner The GameResources instance providing shared UI assets and fonts.
	 */
	public ItemRenderer(GameResources owner)
	{
		this.owner = owner;
		// The field names do not follow the owner's: textFont holds menuFont, lineFont holds
		// textFont, and titleFont and hintFont share bigFont.
		this.textFont = this.owner.menuFont;
		this.lineFont = this.owner.textFont;
		this.titleFont = this.owner.bigFont;
		this.hintFont = this.owner.bigFont;
	}

	/**
	 * Returns the pixel height needed to render the given DisplayItem, depending on its type and anchor layout.
	 *
	 * @param item The item whose height is being measured.
	 * @return The height in pixels required to draw this item.
	 */
	public final int measureHeight(DisplayItem item)
	{
		// Height starts from the unselected background tile; each type then adds to it or replaces
		// it.
		Image image = GameResources.getInstance().menuImages[6];

		Image selector = GameResources.getInstance().menuImages[1];

		int h = image.getHeight();

		if (item.type == 2)
		{
			h += this.textFont.lineHeight;
		}
		else if (item.type == 1)
		{
			// Replaces the base height: tile height plus three quarters of the selector, e.g. 40 +
			// 16 * 3 / 4 = 52.
			h = image.getHeight() + selector.getHeight() * 3 / 4;
		}
		else if (item.type == 3)
		{
			// Anchors other than 0 and 1 keep the tile height and only get the extra third of a
			// line below.
			if (item.anchor == 0)
			{
				h = this.lineFont.lineHeight * item.items.length;
			}
			else if (item.anchor == 1)
			{
				// Example: 4 lines of 12 px with menuItemHeight 8 give 48 + 16, then + 4 below =
				// 68.
				h = this.lineFont.lineHeight * item.items.length + (GameResources.menuItemHeight << 1);
			}

			h += this.lineFont.lineHeight / 3;
		}
		else if (item.type == 4)
		{
			// value acts as extra vertical space below the image.
			h = item.image.getHeight() + item.value;
		}
		else if (item.type == 8)
		{
			if (item.anchor == 0)
			{
				h = this.owner.getPortraits(false)[0].getHeight() * 3 / 2;
			}
			else if (item.anchor == 1)
			{
				// Matches the two thirds of a GUI line that renderItem lifts the portrait row by.
				h = this.owner.getPlayerFrameHeight() - (this.owner.guiFont.lineHeight << 1) / 3;
			}
		}

		// An attached image that is taller than the computed height wins.
		if (item.image != null && item.image.getHeight() > h)
			h = item.image.getHeight();

		// Spacers are set last, so they stay a third of a line even when they have an image.
		if (item.type == 7)
			h = this.textFont.lineHeight / 3;

		return h;
	}

	/**
	 * Returns the pixel width of an item, taken from the widths of three menu images.
	 *
	 * @param item The item whose width is being measured.
	 * @return The width in pixels required to draw this item.
	 */
	public final int measureWidth(DisplayItem item)
	{
		// Ignores the item: tile width plus the two arrow images drawn beside a selected item.
		int ms_WIDTH = GameResources.getInstance().menuImages[6].getWidth();
		ms_WIDTH += GameResources.getInstance().menuImages[17].getWidth();
		ms_WIDTH += GameResources.getInstance().menuImages[16].getWidth();
		return ms_WIDTH;
	}

	/**
	 * Returns the standard row height used between consecutive menu items.
	 *
	 * @return Row height in pixels.
	 */
	public final int rowCount()
	{
		return this.lineFont.lineHeight;
	}

	/**
	 * Returns the left-hand inset for item content inside the given panel. Auto-scrolling panels use the menu item
	 * width; other panels use 2 pixels.
	 *
	 * @param panel The panel being measured.
	 * @return X offset in pixels for item content.
	 */
	public final int widthOf(MenuPanel panel)
	{
		// Left inset; renderItem subtracts it together with heightOf from the panel width to get
		// the content width.
		if (panel.autoScroll)
			return GameResources.menuItemWidth;
		else
			return 2;
	}

	/**
	 * Returns the right-hand inset for item content inside the given panel. Auto-scrolling panels use the menu item
	 * width; other panels use 2 pixels.
	 *
	 * @param panel The panel being measured.
	 * @return Inset in pixels for item content.
	 */
	public final int heightOf(MenuPanel panel)
	{
		if (panel.autoScroll)
			return GameResources.menuItemWidth;
		else
			return 2;
	}

	/**
	 * Returns the vertical offset from the panel top to the start of its content, accounting for title height and
	 * padding. The returned value determines where the first item is rendered.
	 *
	 * @param panel The panel being measured.
	 * @return Y offset in pixels from the panel top to the start of scrollable content.
	 */
	public final int xOf(MenuPanel panel)
	{
		// The board screen's own panel has no content offset
		if (CarcassonneCanvas.getBoardScreen() != null)
		{
			// The null check lets this run when there is no board screen.
			if (panel == CarcassonneCanvas.getBoardScreen().rootMenu)
				return 0;
		}

		// Example: fixed panel, image 4 is 30 px high, 12 px lines, with a title: 10 + 10 + 12 =
		// 32; without a title, 10.
		int addend = panel.autoScroll ? GameResources.menuItemHeight
				: (GameResources.getInstance().menuImages[4].getHeight() / 3);
		int result = 0;

		if (panel.autoScroll)
		{
			result = addend;
			if (panel.title != null)
				result += this.textFont.lineHeight;
		}
		else
		{
			result = addend;
			if (panel.title != null)
				result += addend + this.textFont.lineHeight;
		}

		return result;
	}

	/**
	 * Returns the Y offset for the panel's content area. Auto-scrolling panels have a bottom margin; fixed panels
	 * return 0.
	 *
	 * @param panel The panel to measure.
	 * @return Y offset in pixels for the panel's content area.
	 */
	public final int yOf(MenuPanel panel)
	{
		return panel.autoScroll ? GameResources.menuItemHeight : 0;
	}

	/**
	 * Returns the pixel width of the panel's title, or 0 if the panel has no title.
	 *
	 * @param panel The panel to measure.
	 * @return Title width in pixels or 0 if no title.
	 */
	public final int styleOf(MenuPanel panel)
	{
		return panel.title != null ? this.textFont.stringWidth(panel.title) : 0;
	}

	/**
	 * Renders the panel's content area including the themed frame background, scroll arrows, optional title text, all
	 * visible DisplayItems, scroll indicator, and the optional hidden cover overlay.
	 *
	 * @param g     The graphics context to draw into.
	 * @param panel The panel being rendered.
	 */
	public final void renderItem(Graphics g, MenuPanel panel)
	{
		int x = panel.posX;
		int y = panel.posY;
		int width = panel.width;
		int height = panel.height;
		int dx = panel.width - this.widthOf(panel) - this.heightOf(panel);
		// The slide offset 0..500 moves the panel from posY down to the screen bottom, e.g. posY
		// 100, screen height 320, pendingX 250 gives 100 + 250 * 220 / 500 = 210.
		int _y = y + panel.pendingX * (BaseGameCanvas.screenHeight - panel.posY) / 500;

		int y2 = 0;
		int currentShift = 0;
		if (panel.autoScroll)
		{
			// In the header layout the first item carries exactly four frames: portrait image,
			// name, background and overlay.
			if (panel.autoScroll && panel.pendingY == 1 && SessionManager.getGame() != null)
			{
				DisplayItem item = panel.getItem(0);

				if (item.frames != null && item.frames.length == 4)
				{
					int x1 = x;
					int y1 = _y;
					Image player = (Image) item.frames[0];
					String playerName = (String) item.frames[1];
					Image bg = (Image) item.frames[2];
					Image playerOverlay = (Image) item.frames[3];
					currentShift = player.getWidth() / 2;
					boolean isVertical = false;

					// On portrait screens the box grows upward by a third of the portrait height,
					// and the name is not drawn.
					if (BaseGameCanvas.screenWidth < BaseGameCanvas.screenHeight)
					{
						isVertical = true;
						currentShift = 0;
						y2 = player.getHeight() / 3;
					}

					this.owner.drawTextBox(g, x, _y - y2, width + currentShift, height + y2);

					if (isVertical)
					{
						x += width / 2;
						_y = _y - y2 - (player.getHeight() << 2) / 9;
					}

					int clipOffset = player.getWidth() / 2;

					int x2 = x - player.getWidth() / 2;
					int bx2 = x2 + (player.getWidth() - bg.getWidth()) / 2;
					y2 = _y + player.getWidth();
					int py2 = y2 - bg.getHeight();

					g.setClip(bx2, _y + clipOffset, bg.getWidth(), player.getWidth());
					g.setClip(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
					g.drawImage(playerOverlay, bx2, y2, 20);
					g.drawImage(bg, bx2, py2, 20);

					g.setClip(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
					g.drawImage(player, x2, _y, 20);

					if (!isVertical)
						this.owner.guiFont.drawString(g, playerName, x2 + player.getWidth() / 2, y2 - this.owner.getTextLineCount(), 17);

					// Restores x and _y so the title and items use the unshifted origin.
					x = x1;
					_y = y1;
				}
			}
			else
			{
				this.owner.drawTextBox(g, x, _y, width, height);
			}
		}
		else
		{
			// Falls from 255 at pendingX 0 to 0 at 500. The frame always spans the full screen
			// height and ignores the slide.
			y2 = 255 - panel.pendingX * 255 / 500;
			this.owner.drawFrame(g, x, 0, width, BaseGameCanvas.screenHeight, 0, 12, y2);
		}

		if (panel.title != null)
		{
			if (panel.autoScroll)
			{
				this.textFont.drawString(g, panel.title, x + (width >> 1), _y + GameResources.menuItemHeight, 17);
			}
			else
			{
				Image image = GameResources.getInstance().menuImages[4];
				g.drawImage(image, x + (panel.width >> 1), _y, 17);
				this.hintFont.drawString(g, panel.title, x + (width >> 1), _y + (image.getHeight() >> 1), 3);
			}
		}

		// This method only turns the arrows on; nothing here turns them off.
		if (panel.canScrollUp())
			CarcassonneCanvas.enableUpArrow(true);

		if (panel.canScrollDown())
			CarcassonneCanvas.enableDownArrow(true);

		// Clips item drawing to the scrollable viewport below the title.
		g.setClip(0, _y + this.xOf(panel), BaseGameCanvas.screenWidth, panel.viewHeight);
		int itemCount = panel.getItemCount();
		int itemY = _y + this.xOf(panel) - panel.animatedScroll;

		for (int i = 0; i < itemCount; i++)
		{
			DisplayItem item = panel.getItem(i);
			// Spacers only take up room; nothing is drawn for them.
			if (item.type == 7)
				continue;

			int itemX = item.offsetX + x + this.widthOf(panel);
			itemY = _y + this.xOf(panel) + item.offsetY - panel.animatedScroll;
			if (item.type == 3)
			{
				if (!panel.autoScroll)
				{
					// In fixed panels the box reaches one menu item width to the left and one
					// arrow width past the panel, and the lines start one menu item height lower.
					this.owner.drawTextBox(g, itemX - GameResources.menuItemWidth, itemY, width + GameResources.menuItemWidth + this.owner.menuImages[3].getWidth(), this.measureHeight(item));

					itemY += GameResources.menuItemHeight;
				}
				int identity = x + (panel.width >> 1);
				// gap 4 (LEFT) draws lines from the item's left edge; any other gap centres them
				// in the panel.
				identity = panel.gap == 4 ? itemX : identity;

				for (int j = 0; j < item.items.length; j++)
				{
					// Lines up to one line height above the viewport are still drawn, so a partly
					// visible top line shows. itemY advances for every line, so later lines keep
					// their place.
					if (itemY >= _y + this.xOf(panel) - this.lineFont.lineHeight && itemY < _y + this.xOf(panel) + panel.viewHeight)
						this.lineFont.drawString(g, item.items[j], identity + currentShift, itemY, 16 | panel.gap);

					itemY += this.lineFont.lineHeight;
				}
			}
			else if (item.type == 5)
			{
				if (item.value == 1)
				{
					// A row with value 1 gets a red background.
					g.setColor(255 << 16);
					g.fillRect(itemX, itemY, panel.width, this.textFont.lineHeight);
				}

				this.textFont.drawString(g, item.items[0], itemX, itemY, 20);
				// The second column sits at a quarter of the content width; the third is
				// right-aligned at the content edge.
				this.textFont.drawString(g, item.items[1], itemX + dx / 4, itemY, 20);
				this.textFont.drawString(g, item.items[2], itemX + dx, itemY, 24);
			}
			else if (item.type == 4)
			{
				g.drawImage(item.image, panel.gap == 4 ? itemX : x + (panel.width >> 1), itemY, panel.gap | 16);
			}
			else if (item.type == 8)
			{
				int frameXOffset, invFrameXOffset, frameYOffset;
				int l;
				int selectedHintY = 0;
				int centerX = x + (width >> 1);
				int selectedHintX = 0;
				int selectedHintOffset = 0;
				int frameCenterY = 0;
				if (item.anchor == 0)
				{
					// frames holds l small neighbour images followed by l large ones, e.g. with 6
					// frames, 0..2 are small and 3..5 are large.
					l = item.frames.length >> 1;
					Image player = (Image) item.frames[l];

					// Vertical centre of the carousel row: three quarters of the large image
					// height.
					int ms_MIDDLE = player.getHeight() * 3 / 2 >> 1;
					Image image;
					if (i == panel.getSelectedIndex())
					{
						image = GameResources.getInstance().menuImages[10 + i % 3];
					}
					else
					{
						image = GameResources.getInstance().menuImages[6 + i % 3];
					}

					Image selectorRight = GameResources.getInstance().menuImages[1];

					int bottomX = itemY + (image.getHeight() >> 1);
					int diffX = selectorRight.getWidth() / 2 + selectorRight.getWidth() / 9;
					g.drawImage(selectorRight, centerX, bottomX + (this.textFont.lineHeight >> 1), 17);
					g.drawImage(image, centerX, itemY, 17);

					for (int idx = -1; idx <= 1; idx++)
					{
						// Adding l keeps the index non-negative at the ends: with l = 3 and value
						// 0, the neighbours are 2 on the left and 1 on the right.
						int sel = (item.value + idx + l) % l;

						if (idx != 0)
						{
							Image playerFrame = (Image) item.frames[sel];
							int off = idx * playerFrame.getWidth();
							g.drawImage(playerFrame, centerX + off, itemY + ms_MIDDLE, 3);
						}
					}

					int sel = (item.value + l) % l;
					image = (Image) item.frames[sel + l];

					g.drawImage(image, centerX, itemY + ms_MIDDLE, 3);

					// Two-pixel border: an outer coloured line and an inner black line.
					g.setColor(11544064);
					int imgX = centerX - (image.getWidth() >> 1);
					int imgY = itemY + ms_MIDDLE - (image.getHeight() >> 1);
					g.drawRect(imgX, imgY, image.getWidth(), image.getHeight());
					g.setColor(0);
					g.drawRect(imgX + 1, imgY + 1, image.getWidth() - 2, image.getHeight() - 2);
					if (i == panel.getSelectedIndex())
					{
						// Images 21 and 20 are the held variants of arrows 17 and 16, shown while
						// key 0 or key 1 is down.
						g.drawImage(GameResources.getInstance().menuImages[KeyInputHandler.isKeyHeld(0) ? 21 : 17], centerX - diffX, itemY + ms_MIDDLE, 3);
						g.drawImage(GameResources.getInstance().menuImages[KeyInputHandler.isKeyHeld(1) ? 20 : 16], centerX + diffX, itemY + ms_MIDDLE, 3);
					}
					continue;
				}

				if (item.anchor == 1)
				{
					l = item.frames.length >> 1;
					// The width left over by l portraits is split into l gaps, e.g. screen 240
					// with five 40 px frames gives a gap of 40 / 5 = 8.
					frameXOffset = this.owner.portraitFrames[0].getWidth() * l;
					invFrameXOffset = BaseGameCanvas.screenWidth - frameXOffset;
					int gap = invFrameXOffset / l;
					int step = 0;

					// Runs from -(l / 2) to l / 2 around centerX; l = 5 gives -2..2 and steps
					// 0..4.
					for (int cl = -(l >> 1); cl <= l >> 1; cl++)
					{
						Image playerFrame = this.owner.portraitFrames[step];
						Image playerFrameBottom = this.owner.portraitFramesBottom[step];
						// Unselected frames sit higher by 2/15 of the frame height (60 px gives
						// -8); the selected one stays at 0.
						frameYOffset = this.owner.portraitFrames[0].getHeight() * -100 / 750;

						if (step == item.value)
						{
							playerFrameBottom = this.owner.portraitFramesActive[step];
							frameYOffset = 0;
							selectedHintX = centerX + (cl * (playerFrame.getWidth() + gap) - (playerFrame.getHeight() >> 1));
							selectedHintOffset = centerX + (cl * (playerFrame.getWidth() + gap) + (playerFrame.getHeight() >> 1));
							selectedHintY = step;
						}

						// All frames rise by two thirds of a GUI line, the same amount
						// measureHeight subtracts.
						frameYOffset -= (this.owner.guiFont.lineHeight << 1) / 3;
						g.drawImage(playerFrame, centerX + cl * (playerFrame.getWidth() + gap), itemY + frameYOffset, 17);
						g.drawImage(playerFrameBottom, centerX + cl * (playerFrame.getWidth() + gap),
								itemY + playerFrame.getHeight() + frameYOffset, 17);
						Image player = (Image) item.frames[step];

						frameCenterY = this.owner.getPlayerFrameHeight() / 2;
						if (player != null)
						{
							g.drawImage(player, centerX + (cl * (playerFrame.getWidth() + gap)), itemY + frameCenterY + frameYOffset, 3);
						}

						step++;
					}

					if (i == panel.getSelectedIndex())
					{
						// Arrows appear only towards an existing neighbour: the left one when the
						// selection is past step 0, the right one while it is below MIN_DEPTH - 1.
						if (selectedHintY > 0)
							g.drawImage(GameResources.getInstance().menuImages[KeyInputHandler.isKeyHeld(0) ? 21 : 17], selectedHintX, itemY + frameCenterY - this.owner.guiFont.lineHeight, 10);

						if (selectedHintY < PieceBoard.MIN_DEPTH - 1)
							g.drawImage(GameResources.getInstance().menuImages[KeyInputHandler.isKeyHeld(1) ? 20 : 16], selectedHintOffset, itemY + frameCenterY - this.owner.guiFont.lineHeight, 6);
					}
				}

				continue;
			}
			else
			{
				int add_y = 0;
				int addend = 0;
				Image image;
				// Selected items use the highlighted tile and shift their contents one pixel right
				// and down.
				if (i == panel.getSelectedIndex())
				{
					image = GameResources.getInstance().menuImages[10 + i % 3];
					add_y = 1;
					addend = 1;
				}
				else
				{
					// Tiles cycle through three variants by index.
					image = GameResources.getInstance().menuImages[6 + i % 3];
				}

				int centerX = x + item.offsetX + (width >> 1);
				int bounder = panel.gap == 4 ? itemX : centerX;

				int baseOffset = -image.getHeight() / 9;
				int bottomX = -1, bottomY = -1;
				// Types 1 and 2 draw a selector strip below the tile. Type 1 shows the chosen
				// option items[value]; type 2 always shows items[0]. bottomX stays -1 for other
				// types, so no side arrows are drawn for them.
				if (item.type == 1 || item.type == 2)
				{
					Image image1 = GameResources.getInstance().menuImages[1];
					int middle = image1.getWidth() / 2 + image1.getWidth() / 9;
					bottomY = itemY + (image.getHeight() >> 1);
					bottomX = middle;
					g.drawImage(image1, centerX, bottomY + (this.textFont.lineHeight >> 1), 17);
					if (item.type == 1)
						this.textFont.drawString(g, item.items[item.value], bounder,
								bottomY + (this.textFont.lineHeight >> 1) + (image1.getHeight() >> 1), 2 | panel.gap);
					else
						this.textFont.drawString(g, item.items[0], bounder,
								bottomY + (this.textFont.lineHeight >> 1) + (image1.getHeight() >> 1), 2 | panel.gap);
				}

				g.drawImage(image, centerX, itemY, 17);
				int textHeight = itemY + (image.getHeight() >> 1) + baseOffset;
				int selHeight = textHeight;

				// Text sits at a slightly different height on each tile variant. textHeight places
				// the icon and selHeight places the label.
				switch (i % 3)
				{
					case 0:
						textHeight += image.getHeight() / 20;
						selHeight += image.getHeight() / 20;
						break;
					case 1:
						textHeight += image.getHeight() / 10;
						selHeight += image.getHeight() / 20;
						break;

					case 2:
						selHeight += image.getHeight() / 20;
						break;
				}

				if (item.image != null)
				{
					g.drawImage(item.image, bounder - (image.getWidth() >> 1) + (item.image.getWidth() >> 1) + add_y,
							textHeight + addend, 6);
					// Moves the label right by half the icon width, past the icon.
					bounder += item.image.getWidth() >> 1;
				}

				if (i == panel.getSelectedIndex())
				{
					if (item.type == 6)
					{
						String text = KeyInputHandler.getText();
						int tw = 0;
						if (text != null && text.length() > 0)
						{
							this.titleFont.drawString(g, text, bounder + 1, selHeight + 1, 2 | panel.gap);
							tw = this.titleFont.stringWidth(text);
						}
						// Pending input and the blinking cursor start half the typed width right
						// of bounder. The cursor shows while idleTime % 512 is below 255.
						int px = bounder + add_y + (tw >> 1);
						if (KeyInputHandler.getPendingText() != null)
						{
							this.titleFont.drawString(g, KeyInputHandler.getPendingText(), px, selHeight + addend, 6);
						}
						// blinking cursor
						if (MenuPanel.idleTime % 512 < 255)
							this.titleFont.drawString(g, "_", px, selHeight + addend, 6);
					}
					else
					{
						this.titleFont.drawString(g, item.text, bounder + add_y, selHeight + addend, 2 | panel.gap);
					}
				}
				else
				{
					this.textFont.drawString(g, item.text, bounder, selHeight, 2 | panel.gap);
				}

				// Items that are not visible get menuImages[5] drawn over the tile centre.
				if (!item.visible)
					g.drawImage(this.owner.menuImages[5], bounder + add_y,
							itemY + (image.getHeight() >> 1) + addend, 3);

				if (bottomX != -1 && i == panel.getSelectedIndex())
				{
					g.drawImage(GameResources.getInstance().menuImages[KeyInputHandler.isKeyHeld(0) ? 21 : 17], bounder - bottomX, bottomY, 17);
					g.drawImage(GameResources.getInstance().menuImages[KeyInputHandler.isKeyHeld(1) ? 20 : 16], bounder + bottomX, bottomY, 17);
				}
			}
		}

		int px = x + this.widthOf(panel), py = _y + this.xOf(panel), ms_WIDTH = width - this.widthOf(panel)
				- this.heightOf(panel), ms_HEIGHT = panel.viewHeight;

		// draw scroll bar
		{
			// The timer counts paint calls, not milliseconds. The bar shows only while the timer
			// is positive and the content overflows.
			if (panel.scrollHintTimer > 0)
				panel.scrollHintTimer--;

			if (panel.scrollHintTimer < 0)
				panel.scrollHintTimer = 0;

			if (panel.contentHeight > panel.viewHeight && panel.scrollHintTimer > 0)
			{
				// The thumb spans the visible fraction: content 400, view 100 and scroll 150 give
				// 37 to 62, so the thumb is 25 px tall.
				int scrollIndicatorY = panel.animatedScroll * ms_HEIGHT / panel.contentHeight;
				int y2_scroll = (panel.animatedScroll + panel.viewHeight) * ms_HEIGHT / panel.contentHeight;

				int scrollBarHeight = y2_scroll - scrollIndicatorY;
				// The thumb is at least 1 px tall and is kept inside the track.
				if (scrollBarHeight < 1)
					scrollBarHeight = 1;

				if (scrollIndicatorY < 0)
					scrollIndicatorY = 0;

				if (scrollIndicatorY > ms_HEIGHT - scrollBarHeight)
					scrollIndicatorY = ms_HEIGHT - scrollBarHeight;

				int scrollBarBottom = scrollIndicatorY + scrollBarHeight;
				g.setColor(239, 239, 239);

				// 4 px wide, flush with the right edge of the content area.
				g.fillRect(px + ms_WIDTH - 4, py + scrollIndicatorY, 4, scrollBarBottom - scrollIndicatorY);
			}
		}

		// The cover is drawn only for hidden panels. The clip is restored on both exits so later
		// drawing is not cut to the viewport.
		if (!panel.hidden)
		{
			g.setClip(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
			return;
		}

		if (panel.autoScroll)
		{
			// Negation of the header condition above: panels with the player header get no cover.
			if (!panel.autoScroll || panel.pendingY != 1 || SessionManager.getGame() == null)
			{
				this.owner.drawPanel(g, x + (GameResources.menuItemWidth >> 1), _y + (GameResources.menuItemHeight >> 1), width
						- GameResources.menuItemWidth, height - GameResources.menuItemHeight);
			}
		}
		else
		{
			if (CarcassonneCanvas.getBoardScreen() != null)
			{
				if (panel == CarcassonneCanvas.getBoardScreen().rootMenu)
					this.owner.drawPanel(g, 0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
				else
					this.owner.drawPanel(g, x, 0, width, BaseGameCanvas.screenHeight);
			}
			else
				this.owner.drawPanel(g, x, 0, width, BaseGameCanvas.screenHeight);
		}

		g.setClip(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
	}

	/**
	 * Wraps text into lines no wider than maxWidth using the line font.
	 *
	 * @param text     The text to wrap.
	 * @param maxWidth The maximum line width in pixels.
	 * @return A vector of line strings.
	 */
	public final Vector wrap(String text, int maxWidth)
	{
		return this.lineFont.wrapText(text, maxWidth);
	}

	/**
	 * Advances the panel's slide animation. This method is called once per frame and adjusts the pending offset to
	 * implement the panel's slide-in and slide-out effects.
	 *
	 * @param panel     The panel being advanced.
	 * @param timeDelta Elapsed frame time in milliseconds.
	 */
	public final void advance(MenuPanel panel, long timeDelta)
	{
		// Hidden panels slide out by elapsed time with no upper bound; isActive reports completion
		// once pendingX reaches 500.
		if (panel.hidden)
		{
			panel.pendingX = (int) ((long) panel.pendingX + timeDelta);
		}
		else
		{
			// Only moves while strictly between 0 and 500, so a shown panel parked at 500 stays
			// off-screen until activate sets 499.
			if (panel.pendingX > 0 && panel.pendingX < 500)
			{
				panel.pendingX = (int) ((long) panel.pendingX - timeDelta);

				if (panel.pendingX < 0)
					panel.pendingX = 0;
			}
		}
	}

	/**
	 * Starts the panel's slide-in animation by setting its pending offset just below the off-screen threshold.
	 *
	 * @param panel The panel being activated.
	 */
	public final void activate(MenuPanel panel)
	{
		// 499 rather than 500 lets advance start sliding the panel in.
		panel.pendingX = 499;
	}

	/**
	 * Returns whether the panel has fully slid off-screen, i.e. its pending offset has reached 500.
	 *
	 * @param panel The panel to check.
	 * @return True if the panel is fully off-screen, false otherwise.
	 */
	public final boolean isActive(MenuPanel panel)
	{
		// true means the panel has fully slid out, not that it is visible.
		if (panel.pendingX >= 500)
			return true;
		else
			return false;
	}

	/**
	 * Returns whether the given panel may be closed, as decided by CarcassonneCanvas.
	 *
	 * @param panel The panel to check.
	 * @return True if the panel can be closed, false if it must wait.
	 */
	public final boolean canPlace(MenuPanel panel)
	{
		return CarcassonneCanvas.canClose(panel);
	}

	/**
	 * Returns the horizontal offset of an item based on its index parity. Odd-indexed items are shifted right and
	 * even-indexed items left by half the item width.
	 *
	 * @param item  The item being positioned.
	 * @param index The item's index in the panel's item list.
	 * @return The signed pixel X offset to apply to the item.
	 */
	public final int countMatches(DisplayItem item, int index)
	{
		// Two columns: odd indices move right and even indices move left by half the item width. A
		// width of 100 gives +50 for index 3 and -50 for index 2.
		if (index % 2 != 0)
		{
			return this.measureWidth(item) / 2;
		}
		else
		{
			return -(this.measureWidth(item) / 2);
		}
	}

	/**
	 * Computes the vertical position of an item in a two-column layout. For odd indices above 1, the value is the
	 * offset of the item two places back plus the larger row height of this item and the previous one, and the previous
	 * item is moved to that position. For the last item at an even index above 1, the same value is returned without
	 * moving the neighbour.
	 *
	 * @param panel The panel containing the item.
	 * @param item  The item being moved.
	 * @param index The item's index in the panel.
	 * @return The pixel Y offset, or 0.
	 */
	public final int evaluateMove(MenuPanel panel, DisplayItem item, int index)
	{
		int ms_HEIGHT = 0;

		// Items must be positioned in index order, because this reads the offsetY of the item two
		// places back. Indices 0 and 1 return 0. Example: index 3, item 1 at offsetY 0, and
		// rowCounts 30 and 40 give 40, which is also written to item 2.
		if (index % 2 == 0)
		{
			if (index > 1 && index == panel.getItemCount() - 1)
			{
				DisplayItem item2 = panel.getItem(index - 1);
				ms_HEIGHT = panel.getItem(index - 2).offsetY + Math.max(item2.rowCount, item.rowCount);
			}
		}
		else
		{
			if (index > 1)
			{
				DisplayItem item2 = panel.getItem(index - 1);
				ms_HEIGHT = panel.getItem(index - 2).offsetY + Math.max(item2.rowCount, item.rowCount);

				item2.offsetY = ms_HEIGHT;
			}
		}
		return ms_HEIGHT;
	}

	/**
	 * Returns the hit area for the given item as four values: x, y, width, height.
	 *
	 * @param panel The panel containing the item.
	 * @param item  The item to compute hit zones for.
	 * @return An array {x, y, width, height} representing the hit area.
	 */
	public final int[] findMoves(MenuPanel panel, DisplayItem item)
	{
		// Uses posY without the slide offset, so the area matches the drawn item only while
		// pendingX is 0. columnCount and rowCount serve as width and height.
		int px = panel.posX + item.offsetX + (panel.width >> 1) - (item.columnCount >> 1);
		int py = panel.posY + this.xOf(panel) - panel.animatedScroll + item.offsetY;
		return new int[] { px, py, item.columnCount, item.rowCount };
	}
}
