import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Slide-in notification banner that displays text messages, optionally scrolling long text horizontally.
 * Maintains a vector of pending messages and shows one at a time, sliding the banner on and off screen.
 */
public final class MessageBanner
{
	/** Elapsed milliseconds since the current message started displaying. */
	private long elapsed;

	/** Display duration in milliseconds for the current message. */
	private long duration;

	/** Delay in milliseconds before horizontal text scrolling begins. */
	private long delay;

	/** Flag that is initialised but never changed afterwards. */
	private boolean started = false;

	/** Vertical slide offset of the banner background (0 = fully on-screen, 500 = fully off-screen). */
	private int slideOffset;

	/** Whether the banner is in the process of sliding off-screen and being dismissed. */
	private boolean finishing = false;

	/** Flag reset when a new message sequence starts; it is not read anywhere. */
	private boolean scrolled = false;

	/** Left edge X coordinate of the banner's display area. */
	private int left;

	/** Top edge Y coordinate of the banner's display area. */
	private int top;

	/** X offset inside the banner where text rendering starts. */
	private int textInset;

	/** Y offset inside the banner where text rendering starts relative to banner top. */
	private int textTop;

	/** Total height of the banner display area including padding. */
	private int height;

	/** Right edge X coordinate of the banner's display area. */
	private int right;

	/** Queue of pending message strings waiting to be displayed. */
	private Vector messages = null;

	/** The message text currently being displayed, or null if no message is active. */
	private String current = null;

	/** The bitmap font used to render message text. */
	private BitmapFont font = null;

	/** Whether the current message text is too wide to fit and needs horizontal scrolling. */
	private boolean needsScroll = false;

	/** Current horizontal scroll offset in pixels (scaled by 1/8 for smooth scrolling). */
	private int scrollPos = 0;

	/**
	 * Constructs a new MessageBanner with an empty message queue and computes text inset dimensions.
	 */
	public MessageBanner()
	{
		this.messages = new Vector();
		this.font = GameResources.getInstance().textFont;
		// Text starts after the icon tile plus the width of one space.
		this.textInset = GameResources.getInstance().menuTextBox[7].getWidth() + this.font.stringWidth(" ");
	}

	/**
	 * Renders the message banner background and its (possibly scrolling) message text when visible.
	 *
	 * @param g The graphics context to draw into.
	 */
	public final void paint(Graphics g)
	{
		this.font = GameResources.getInstance().textFont;

		if (this.current != null)
		{
			int yOffset = 0;
			// Landscape banners slide down to the screen bottom. In portrait the target stays 0,
			// so they slide up past the top. With top 200 and slideOffset 250, landscape at height
			// 240 gives 220 and portrait gives 100.
			if (BaseGameCanvas.screenWidth >= BaseGameCanvas.screenHeight)
				yOffset = BaseGameCanvas.screenHeight;

			yOffset = this.top + this.slideOffset * (yOffset - this.top) / 500;

			GameResources resources = GameResources.getInstance();
			resources.drawTextBox(g, this.left, yOffset, this.right - this.left, this.height);

			// The box is already drawn, so only the portrait text moves 12 px lower.
			if (BaseGameCanvas.screenWidth < BaseGameCanvas.screenHeight)
				yOffset += 12;

			int iconWidth = resources.menuTextBox[7].getWidth();
			int endCapWidth = resources.menuTextBox[5].getWidth();
			int availableWidth = this.right - this.left - iconWidth - endCapWidth;
			int textWidth = this.font.stringWidth(this.current);

			// Short text is drawn in place; longer text scrolls inside a clip between the icon and
			// the end cap.
			if (textWidth < availableWidth)
			{
				this.font.drawString(g, this.current, this.left + this.textInset, yOffset + this.textTop, 20);
			}
			else
			{
				// scrollPos is kept in eighths of a pixel.
				int scrollOffset = this.scrollPos / 8;

				g.setClip(this.left + iconWidth, yOffset, availableWidth, this.height);
				this.font.drawString(g, this.current, this.left + this.textInset - scrollOffset, yOffset + this.textTop, 20);
				g.setClip(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
			}
		}
	}

	/**
	 * Queues a new message for display. If overwrite is true, clears all pending messages first.
	 *
	 * @param message   The message text to display.
	 * @param overwrite If true, discards all pending messages before adding this one.
	 */
	public final void show(String message, boolean overwrite)
	{
		// Every queued message carries a trailing space, which also counts in its width.
		String padded = new StringBuffer().append(message).append(" ").toString();

		// Overwrite replaces the shown message at once. If one is already showing there is no new
		// slide-in; only the timer restarts.
		if (overwrite)
		{
			this.messages.removeAllElements();
			this.messages.insertElementAt(padded, 0);

			this.advance();
		}
		else
		{
			this.messages.addElement(padded);
		}
	}

	/**
	 * Advances to the next queued message, resetting timing and computing display duration.
	 * Initiates a slide-in animation if this is the first message after the banner was hidden.
	 * If no messages remain, starts the dismiss animation.
	 */
	private void advance()
	{
		if (!this.messages.isEmpty())
		{
			if (this.current == null)
			{
				MessageBanner banner = this;
				this.elapsed = 0L;
				// 499 puts the banner just inside the range that update slides towards 0.
				banner.slideOffset = 499;
				banner.finishing = false;
				banner.needsScroll = false;
				banner.scrolled = false;
				banner.scrollPos = 0;
			}
			else
			{
				this.elapsed = 0L;
			}

			this.current = (String) this.messages.firstElement();
			this.duration = GameUtils.getTextDisplayTime(this.current);
			// Scrolling waits one second into each message.
			this.delay = 1000L;

			GameResources resources = GameResources.getInstance();
			int iconWidth = resources.menuTextBox[7].getWidth();
			int endCapWidth = resources.menuTextBox[5].getWidth();
			int availableWidth = this.right - this.left - iconWidth - endCapWidth;
			int textWidth = this.font.stringWidth(this.current);

			// Text that does not fit stays 1.5 s longer and scrolls.
			if (textWidth > availableWidth)
			{
				this.duration += 1500L;
				this.needsScroll = true;
			}

			// The message leaves the queue once it becomes current.
			this.messages.removeElementAt(0);
		}
		else if (this.current != null)
		{
			MessageBanner banner = this;
			// The queue is empty: the current message slides out, and update clears it once it is
			// fully off.
			banner.finishing = true;
		}
	}

	/**
	 * Sets the position, size, and text vertical offset of the banner.
	 *
	 * @param x            Unused; the banner always starts at the left screen edge.
	 * @param y            Reference Y coordinate; the banner top lies one text box tile height above it.
	 * @param contentPad   Vertical offset of the text inside the banner.
	 */
	public final void setBounds(int x, int y, int contentPad)
	{
		this.left = 0;
		this.top = y - GameResources.getInstance().menuTextBox[4].getHeight();
		this.right = BaseGameCanvas.screenWidth;
		this.textTop = contentPad;
		// Height is the text offset plus two and a half lines, e.g. a pad of 4 with 12 px lines
		// gives 34. advance measures text against left and right, so bounds need to be set before
		// messages are shown.
		this.height = this.textTop + this.font.lineHeight * 5 / 2;
	}

	/** Initiates the dismiss (slide-out) animation for the currently displayed message. */
	public final void finish()
	{
		this.finishing = true;
	}

	/**
	 * Per-frame update: advances the message queue, controls slide animation, and manages horizontal scrolling.
	 */
	public final void update()
	{
		// An idle banner pulls the next queued message; this is how messages queued without
		// overwrite get shown.
		if (this.current == null)
			this.advance();

		if (this.finishing)
		{
			// Slide-out has no upper clamp; current is cleared once the offset reaches 500.
			this.slideOffset += BaseGameCanvas.timeStep;
		}
		else if (this.slideOffset > 0 && this.slideOffset < 500)
		{
			this.slideOffset -= BaseGameCanvas.timeStep;

			if (this.slideOffset < 0)
				this.slideOffset = 0;
		}

		if (this.needsScroll && this.elapsed > this.delay)
		{
			// Speed scales with line height: 16 px lines and a 50 ms step add 16 eighths, which is
			// 2 px per frame.
			this.scrollPos += this.font.lineHeight * BaseGameCanvas.timeStep / 50L;
		}

		this.elapsed += BaseGameCanvas.timeStep;

		if (this.needsScroll && this.current != null)
		{
			GameResources resources = GameResources.getInstance();
			int iconWidth = resources.menuTextBox[7].getWidth();
			int endCapWidth = resources.menuTextBox[5].getWidth();
			int textWidth = this.font.stringWidth(this.current);
		}

		// There is no advance while finishing, so messages queued during slide-out wait until
		// current is cleared, and the next update picks them up.
		if (this.elapsed >= this.duration && !this.finishing)
		{
			this.advance();
		}

		MessageBanner banner = this;
		if (banner.slideOffset >= 500)
			this.current = null;
	}

	/**
	 * Returns whether a message is currently being displayed (visible on screen).
	 *
	 * @return True if a message is active.
	 */
	public final boolean isShowing()
	{
		if (this.current != null)
			return true;
		else
			return false;
	}
}
