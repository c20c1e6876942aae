/*
 * Shows a framed popup with an optional wrapped title, an optional spacer row, and one row per
 * model unit, each with a left-aligned label and a right-aligned value. It can also show particle
 * effects clipped inside the frame. setActive builds the effect sources and calls layout. advance
 * steps the effects in fixed ticks, and paintContent draws the rows plus what advance left in
 * activeEffects.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListPanel extends Component
{
	private final PieceBoard model;
	private String[] leftLabels;
	private String[] rightLabels;
	private boolean animated;
	private int[] imageIds;

	private static GameResources theme;

	private Vector activeEffects;
	private Vector pendingSources;
	private int tickAccumulator;
	private int frameCount;

	// Los efectos solo pueden aparecer en el rectángulo:
	public static int clipLeft, clipRight, clipTop, clipBottom;

	public ListPanel(final PieceBoard model, final String[] leftLabels, final String[] rightLabels, final boolean animated, final String title, final int[] imageIds)
	{
		super(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
		this.model = model;
		this.leftLabels = leftLabels;
		this.rightLabels = rightLabels;
		this.animated = animated;
		this.title = title;
		this.imageIds = imageIds;
		theme = GameResources.getInstance();
		tickAccumulator = 0;
		frameCount = 0;
		activeEffects = new Vector();
		pendingSources = new Vector();
	}

	/**
	 * Calls expand for each id, then adds one source with the arrow image and one per id with that
	 * unit's row icon. Running effects are kept here; only reset clears them.
	 */
	public final void setActive(final boolean active)
	{
		super.setActive(active);
		pendingSources.removeAllElements();
		Image image;
		for (int a = 0; a < imageIds.length; a++)
		{
			SessionManager.getAudio().expand(imageIds[a]);
		}
		image = SessionManager.getAudio().getArrowImage();
		pendingSources.addElement(new SparkParticles(image));

		for (int a = 0; a < imageIds.length; a++)
		{
			int unit = SessionManager.getGame().unitAt(imageIds[a]).getRow();
			image = SessionManager.getAudio().getPlayerIcon(unit);
			pendingSources.addElement(new SparkParticles(image));
		}
		layout();
	}

	protected final void paintContent()
	{
		// background:
		theme.drawTextBox(graphics, x, y, width, height);

		int idx;
		int iy = rowsTop;

		if (titleLines != null)
		{
			for (idx = 0; idx < titleLines.length; ++idx)
			{
				theme.menuFont.drawString(graphics, titleLines[idx], SessionManager.getAudio().getScreenX(), iy, Graphics.TOP | Graphics.HCENTER);
				iy += theme.menuFont.lineHeight;
			}
			if (hasHeaderRow)
				iy += theme.textFont.lineHeight;
		}

		// The row count comes from model.unitCount(), so both label arrays need at least that many
		// entries.
		for (idx = 0; idx < model.unitCount(); idx++)
		{
			theme.textFont.drawString(graphics, leftLabels[idx], labelX, iy, Graphics.TOP | Graphics.LEFT);
			theme.textFont.drawString(graphics, rightLabels[idx], valueX, iy, Graphics.TOP | Graphics.RIGHT);
			iy += theme.textFont.lineHeight;
		}

		if (animated)
		{
			clipLeft = x;
			clipRight = x + width;
			clipTop = y;
			clipBottom = y + height;
			// Inset by the frame margins:
			clipLeft += GameResources.menuItemWidth;
			clipTop += GameResources.menuItemHeight;
			clipRight -= GameResources.menuItemWidth;
			clipBottom -= GameResources.menuItemHeight;
			graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);

			// Paint effects:
			for (idx = 0; idx < activeEffects.size(); idx++)
			{
				LayoutRecord layoutRecord = (LayoutRecord) activeEffects.elementAt(idx);
				layoutRecord.sprite.paint(graphics, layoutRecord);
			}

			// The clip is reset to the full screen so that later painting is not cut off.
			graphics.setClip(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
		}
	}

	public final void advance(final int sizeA)
	{
		int idx;

		// Time is spent in steps of 10 and the remainder carries over. For example, adding 25 runs
		// two steps and keeps 5.
		tickAccumulator += sizeA;
		int rate = tickAccumulator / 10;
		for (int a = 0; a < rate; a++)
		{
			// Let the spawners emit new effects:
			for (idx = 0; idx < pendingSources.size(); idx++)
			{
				SpriteBase source = (SpriteBase) pendingSources.elementAt(idx);
				// Time to spawn a sprite?
				if (frameCount >= source.spawnFrame)
				{
					// Trigger the spawner:
					LayoutRecord layoutRecord = source.spawn();
					if (layoutRecord != null)
					{
						activeEffects.addElement(layoutRecord);
					}
				}
			}

			// Update each effect:
			for (idx = 0; idx < activeEffects.size(); idx++)
			{
				LayoutRecord layoutRecord = (LayoutRecord) activeEffects.elementAt(idx);
				layoutRecord.sprite.advance(layoutRecord);
			}

			// Remove effects when they are done:
			for (idx = activeEffects.size() - 1; idx >= 0; idx--)
			{
				LayoutRecord layoutRecord = (LayoutRecord) activeEffects.elementAt(idx);
				if (--layoutRecord.ticksLeft <= 0)
					activeEffects.removeElementAt(idx);
			}

			tickAccumulator -= 10;
			frameCount++;
		}
	}

	private void layout()
	{
		// The bounds are set first because the centering below reads x, width and height.
		setBounds(SessionManager.getAudio().getBaseOffset(), SessionManager.getAudio().getListTop(), SessionManager.getAudio().getListRight() - SessionManager.getAudio().getBaseOffset(), SessionManager.getAudio().getListBottom() - SessionManager.getAudio().getListTop());
		hasHeaderRow = true;
		int idx;
		maxWidth = GameResources.getInstance().portraitFramesActive[0].getWidth() * 3; // three portrait frames wide
		int leftWidth = 0;
		int rightWidth = 0;
		for (idx = 0; idx < model.unitCount(); idx++)
		{
			int w = theme.textFont.stringWidth(leftLabels[idx]);
			if (w > leftWidth)
				leftWidth = w;
			w = theme.textFont.stringWidth(rightLabels[idx]);
			if (w > rightWidth)
				rightWidth = w;
		}
		// maxWidth is at least three portrait frames wide and grows to the widest label plus the
		// widest value plus one frame margin. The title is wrapped to this width.
		maxWidth = Math.max(maxWidth, leftWidth + rightWidth + GameResources.menuItemWidth);
		titleLines = BitmapFont.splitLines(theme.menuFont, title, maxWidth);

		// Compute left, center and right coordinates:
		int centerX = x + GameResources.menuItemWidth + (width >> 1);
		// labelX and valueX sit half of maxWidth on either side of the centre.
		labelX = centerX - (maxWidth >> 1);
		valueX = centerX + (maxWidth >> 1);

		// Vertically center whole contents:
		int maxY = (height - GameResources.menuItemHeight * 2);
		int contentHeight = contentHeight();
		// When the content is too tall, the title is first rewrapped at full width and then the
		// spacer row is dropped. The content may still not fit after both steps.
		if (contentHeight > maxY)
		{
			// Too tall: wrap the title at the full panel width instead.
			titleLines = BitmapFont.splitLines(theme.menuFont, title, width);
			contentHeight = contentHeight();
			// Still too tall: drop the spacer row after the title.
			if (contentHeight > maxY)
			{
				hasHeaderRow = false;
				contentHeight = contentHeight();
			}
		}

		// For example, height 200 and margin 10 give maxY 180. Content 100 then gives rowsTop = y
		// + 10 + 90 - 50 = y + 50.
		rowsTop = y;
		// Leave a top margin when the contents fit.
		if (contentHeight < maxY)
			rowsTop += GameResources.menuItemHeight;
		rowsTop += maxY >> 1;
		rowsTop -= contentHeight >> 1;
	}

	private int maxWidth;
	private String title;
	private String[] titleLines;
	private int labelX;
	private int valueX;

	/**
	 * True when a blank text row follows the title.
	 */
	private boolean hasHeaderRow;

	private int rowsTop;

	/** Returns the total height of this panel's contents. */
	private int contentHeight()
	{
		int result = theme.textFont.lineHeight * (model.unitCount() + (hasHeaderRow ? 1 : 0));
		if (titleLines != null)
			result += theme.menuFont.lineHeight * titleLines.length;
		return result;
	}

	/** Clears the animation queue and re-layouts this popup. */
	public final void reset()
	{
		activeEffects.removeAllElements();
		layout();
	}
}
