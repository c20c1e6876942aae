/*
 * Draws a list panel as an outlined box whose size follows its marginLeft field, which works as an
 * animation counter from 0 to 600. attach starts the counter at 1, and animate moves it by the
 * frame delta toward 600 or, once the panel is finished, back toward 0. detach nudges a full box
 * to 599 so that animate runs again. drawItem scales the box from its vertical center, draws the
 * title and wrapped rows, and clips rows to the area between the header and the footer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Renders a list panel as a white box with a black outline, an optional
 * pointer arrow below it, a title line and wrapped text lines. The box grows
 * from and shrinks to its vertical center while marginLeft moves between 0
 * and 600.
 */
public final class ProgressBarRenderer implements TextLayout2 {
	private final BitmapFont2 barWidth; // font of the text lines
	private final BitmapFont2 barIcons; // font of the title

	public ProgressBarRenderer(BitmapFont2 barWidth,
			BitmapFont2 barIcons) {
		this.barWidth = barWidth;
		this.barIcons = barIcons;
	}

	/* sizing elements */

	public final int getWidthOf(MenuItem2 item) {
		// Text-font line height times the number of option strings, which is the vertical space
		// drawItem uses for the item's rows.
		return barWidth.lineHeight * item.options.length;
	}

	public final int getHeightOf(MenuItem2 item) {
		return 0;
	}

	public final int getX() {
		return barWidth.lineHeight;
	}

	public final int getY() {
		// Left padding used by drawItem.
		return 8;
	}

	public final int getCount() {
		// Right padding used by drawItem.
		return 8;
	}

	public final int getSelected() {
		// Header height in drawItem: the title font's line height plus 3 pixels.
		return barIcons.lineHeight + 3;
	}

	public final int getLimit() {
		// Footer height in drawItem: the height of symbol image 15.
		return CatanCanvas.getSymbolImage(15).getHeight();
	}

	/* representation */

	public final int indexOf(ListPanel2 dlg) {
		// Width of the panel title measured with the text-line font.
		return barWidth.measure(dlg.title);
	}

	public final void drawItem(Graphics g, ListPanel2 dlg) {
		int left = dlg.left;
		// Half of the remaining height is added to the top so the box stays centered; with
		// outerHeight 200 and marginLeft 300 the top moves down 50 and the height is 100.
		int top = dlg.top
				+ (((dlg.outerHeight / 2) * (600 - dlg.marginLeft)) / 600);
		int width = dlg.width;
		int height = ((dlg.outerHeight * dlg.marginLeft) / 600);
		int padLeft = getY();
		int padRight = getCount();
		final int headerHeight = getSelected();
		final int footerHeight = getLimit();
		final int lineHeight = barWidth.lineHeight;

		g.setColor(0x00FFFFFF);
		g.fillRect(left + 1, top + 1, width - 2, height - 2);
		g.setColor(0);
		g.drawRect(left, top, width - 1, height - 1);

		// pointer arrow below the box
		if (dlg.marginTop != 0) {
			// marginTop selects the arrow position in quarters of the width; a value of 2 puts the
			// tip at the center.
			int x = left + ((width * dlg.marginTop) / 4);
			int y = top + height;
			int arrowHeight = barWidth.lineHeight;
			int arrowLipHalf = arrowHeight / 3;
			g.setColor(0x00FFFFFF);
			// The triangle is filled white and starts one pixel above the box edge, so it covers
			// the bottom outline where the arrow meets the box.
			g.fillTriangle(x - arrowLipHalf, y - 1, x, y + arrowHeight, x
					+ arrowLipHalf, y - 1); // clear
			g.setColor(0);
			g.drawLine(x - arrowLipHalf, y, x, y + arrowHeight); // left line
			g.drawLine(x, y + arrowHeight, x + arrowLipHalf, y); // right line
		}
		barIcons.drawString(g, dlg.title, left + padLeft, top + 2, 20);
		MenuRenderer2.paintArrows(g, dlg, left, top, width, height);
		// Clipping is needed only while rows can scroll or the box is still growing or shrinking.
		if (dlg.canScrollUp() || dlg.canScrollDown()
				|| dlg.marginLeft < 600) {
			g.setClip(left + padLeft, top + headerHeight, width - padLeft - padRight,
					height - headerHeight - footerHeight);
		}
		// elements
		final int itemCount = dlg.getItemCount();
		final int baseTop = top + headerHeight - dlg.scrollPos;
		final int itemLeft = left + padLeft;
		for (int i = 0; i < itemCount; i++) {
			MenuItem2 m = dlg.getItem(i);
			int itemTop = baseTop + m.offsetY;
			for (int r = 0; r < m.options.length; r++) {
				// A row is drawn if it is at most one line above the header or starts above the
				// footer, so partly visible rows still reach the clip area.
				if (itemTop >= top + headerHeight - barWidth.lineHeight
						&& itemTop < top + height - footerHeight) {
					barWidth.drawString(g, m.options[r], itemLeft, itemTop,
							20);
				}
				itemTop += lineHeight;
			}
		}
		// The clip is reset to the full screen because drawItem may have narrowed it.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Wraps text with the font of the text lines.
	 */
	public final Vector split(String s, int pixelWidth) {
		return barWidth.wrapText(s, pixelWidth);
	}

	/* actions */

	public final void animate(ListPanel2 dlg, long delta) {
		// Only values strictly between 0 and 600 move, so a panel at rest stays still until attach
		// or detach moves it off an end.
		if (dlg.marginLeft > 0 && dlg.marginLeft < 600) {
			if (dlg.finished) {
				dlg.marginLeft -= delta;
				if (dlg.marginLeft < 0) {
					dlg.marginLeft = 0;
				}
			} else {
				dlg.marginLeft += delta;
				if (dlg.marginLeft > 600) {
					dlg.marginLeft = 600;
				}
			}
		}
	}

	public final void attach(ListPanel2 dlg) {
		// Starting at 1 instead of 0 brings the value into the range that animate moves.
		dlg.marginLeft = 1;
	}

	public final void detach(ListPanel2 dlg) {
		if (dlg.marginLeft == 600) {
			// Moving from 600 to 599 lets animate run again, toward 0 when the panel is finished.
			dlg.marginLeft = 599;
		}
	}

	public final boolean isVisible(ListPanel2 dlg) {
		// True only when the counter has reached 0.
		if (dlg.marginLeft == 0) {
			return true;
		} else {
			return false;
		}
	}
}
