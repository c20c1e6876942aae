/*
 * Lazily created singleton that loads, holds, draws with and releases the game's images and bitmap
 * fonts, and derives layout sizes from them and from the BaseGameCanvas screen fields. Loading is
 * split into separate calls: splash, fonts, global menu and skin packs, menu background, big
 * portraits, scaled portraits and interface frames. Most of these have a matching release.
 * Required assets that fail to load are rethrown as GameError naming the stage, while optional art
 * such as the splash, logos, indicator and main menu logo may fail silently. The draw helpers
 * index the loaded arrays by fixed position, so they need loadGlobalResources to have run first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameResources {
	/**
	 * When true, drawLoading paints the background and the spinning indicator instead of the
	 * splash.
	 */
	public boolean splashShown;
	/**
	 * Set by loadSplash and cleared by unloadSplash, so it tracks only the splash assets;
	 * drawLoading paints black until it is set.
	 */
	public boolean resourcesLoaded;
	/**
	 * True when the portrait splash was loaded; loadInterfaceImages unloads the splash only when
	 * this is false.
	 */
	private boolean splashPortrait;
	private Image splashImage;
	private Image[] splashLogos;
	private Image[] portraitsSmall;
	private Image[] portraitsScaled;
	private Image[] portraitsBig;
	public Image[] portraitFrames;
	public Image[] portraitFramesBottom;
	public Image[] portraitFramesActive;
	public Image[] menuImages;
	public Image[] menuIcons;
	private Image menuBackground;
	public Image[] skinImages;
	public Image[] menuTextBox;
	public Image[] shadowImages;
	private Image[] indicatorImages;
	public Image mainMenuLogo;
	public final BoundedRandom random;
	public static int menuItemWidth;
	public static int menuItemHeight;
	public int buttonWidth;
	private int headerHeight;
	public int tileStep;
	public static int portraitFrameSize;
	/**
	 * Read by drawLoading as x, y, width and height of the progress area, relative to the splash
	 * image's top-left corner.
	 */
	private int[] splashBounds;
	public boolean framesDirty;
	/**
	 * Milliseconds accumulated from timeStep for the indicator animation, kept below the frame
	 * count times 150.
	 */
	private int frameTimer;
	public BitmapFont menuFont;
	public BitmapFont textFont;
	public BitmapFont guiFont;
	public BitmapFont bigFont;
	public BitmapFont achievementFont;
	private static GameResources instance;

	static {
		instance = null;
	}

	private GameResources() {
		this.splashShown = false;
		this.resourcesLoaded = false;
		this.splashPortrait = false;
		this.splashImage = null;
		this.splashLogos = null;
		this.framesDirty = false;
		this.frameTimer = 0;
		this.menuFont = null;
		this.textFont = null;
		this.guiFont = null;
		this.bigFont = null;
		this.achievementFont = null;
		this.resourcesLoaded = false;
		this.random = new BoundedRandom();
	}

	/**
	 * The first call creates the instance and every later call returns that same object. There is
	 * no synchronization.
	 */
	public static GameResources getInstance() {
		if (instance == null) {
			instance = new GameResources();
		}
		return instance;
	}

	/**
	 * A failure in any of the five font loads becomes a GameError; only after all five succeed is
	 * the big font handed to BaseGameCanvas.loadingIcon.
	 */
	public final void loadFonts() {
		try {
			this.menuFont = new BitmapFont("/font_menu");
			this.textFont = new BitmapFont("/font_text");
			this.guiFont = new BitmapFont("/font_gui_white");
			this.bigFont = new BitmapFont("/font_big_white");
			this.achievementFont = new BitmapFont("/font_achievement");
		} catch (Throwable e) {
			throw new GameError(new StringBuffer()
					.append("Error while loading fonts: ")
					.append(e.getMessage()).toString());
		}
		BaseGameCanvas.loadingIcon = this.bigFont;
	}

	public static void noOp() {
	}

	/**
	 * Returns at once if the splash is already loaded. On a landscape screen the landscape splash
	 * is tried first; if it is not loaded, the portrait splash is used instead. A failed logo load
	 * is ignored and leaves splashLogos null, which drawLoading checks for.
	 */
	public final void loadSplash() {
		if (this.resourcesLoaded) {
			return;
		}
		try {
			if (BaseGameCanvas.screenWidth > BaseGameCanvas.screenHeight) {
				this.splashImage = ImageTools.loadImage("/splash_landscape.png");
				this.splashPortrait = false;
			}
		} catch (Throwable e) {
		}
		try {
			if (this.splashImage == null) {
				this.splashImage = ImageTools.loadImage("/splash_portrait.png");
				this.splashPortrait = true;
			}
		} catch (Throwable e) {
		}
		try {
			if (this.splashLogos == null) {
				this.splashLogos = ImageTools.loadImageArray("/logos.xpak");
			}
		} catch (Throwable e) {
		}
		// The pink placeholder is located before it is recoloured. If no pink is found ([0] is
		// -1), fixed bounds for the current orientation are used instead.
		int transparentPink = 16711935;
		boolean landscape = BaseGameCanvas.screenWidth > BaseGameCanvas.screenHeight;
		this.splashBounds = ImageTools.findColorBounds(this.splashImage, transparentPink);
		if (this.splashBounds[0] == -1) {
			if (landscape) {
				this.splashBounds = new int[] { 119, 168, 89, 10 };
			} else {
				this.splashBounds = new int[] { 81, 188, 78, 8 };
			}
		}
		// The pink is replaced only after its bounds are taken, so the progress area no longer
		// shows pink.
		this.splashImage = ImageTools.replaceColor(this.splashImage, transparentPink, -16515066);
		this.resourcesLoaded = true;
	}

	/**
	 * Clearing resourcesLoaded lets a later loadSplash reload the images.
	 */
	public final void unloadSplash() {
		ImageTools.releaseImage(this.splashImage);
		ImageTools.releaseImages(this.splashLogos);
		this.splashImage = null;
		this.splashLogos = null;
		this.resourcesLoaded = false;
		System.gc();
	}

	/**
	 * Also derives layout metrics. headerHeight is the height of skin image 0 plus menu image 2,
	 * and buttonWidth is a fifth of skin image 0's width, so a 100-pixel skin strip gives 20-pixel
	 * buttons. The menu item size pads text box images by 2 and 4 pixels, and tileStep is the
	 * width of shadow image 4.
	 */
	protected final void loadGlobalResources() {
		try {
			this.menuImages = ImageTools.loadImageArray("/menu.xpak");

			this.menuIcons = ImageTools.loadImageArray("/menu_icons.xpak");
			this.skinImages = ImageTools.loadImageArray("/sk.xpak");
			this.headerHeight = (this.skinImages[0].getHeight() + this.menuImages[2].getHeight());
			this.buttonWidth = (this.skinImages[0].getWidth() / 5);
			this.menuTextBox = ImageTools.loadImageArray("/menu_text_box.xpak");
			menuItemWidth = this.menuTextBox[7].getWidth() + 2;
			menuItemHeight = this.menuTextBox[4].getHeight() + 4;
			this.shadowImages = ImageTools.loadImageArray("/shadows.xpak");
			this.portraitsSmall = ImageTools.loadImageArray("/portraits_small.xpak");
			// The indicator pack is optional; a null array makes drawIndicator draw nothing.
			try {
				this.indicatorImages = ImageTools.loadImageArray("/gui_indicator.xpak");
			} catch (Throwable e) {
				this.indicatorImages = null;
			}
			// Only Exception is caught here, so an Error from the logo load reaches the outer
			// handler and becomes a GameError.
			try {
				this.mainMenuLogo = ImageTools.loadImage("/mainmenu_logo.png");
			} catch (Exception e) {
			}
			this.tileStep = this.shadowImages[4].getWidth();
			System.gc();
		} catch (Throwable e) {
			throw new GameError(new StringBuffer()
					.append("Error while loading global resources: ")
					.append(e.getMessage()).toString());
		}
	}

	public final void loadMenuBackground() {
		try {
			this.menuBackground = ImageTools.loadImage("/table_blue.png");
		} catch (Throwable e) {
			throw new GameError(new StringBuffer()
					.append("Error while loading menu background: ")
					.append(e.getMessage()).toString());
		}
	}

	public static void collectGarbage() {
		System.gc();
	}

	public final void unloadMenuBackground() {
		ImageTools.releaseImage(this.menuBackground);
		this.menuBackground = null;
	}

	public final void loadGameResources() {
		try {
			this.portraitsBig = ImageTools.loadImageArray("/portraits_big.xpak");
		} catch (Throwable e) {
			throw new GameError(new StringBuffer()
					.append("Error while loading game resources: ")
					.append(e.getMessage()).toString());
		}
	}

	public final void unloadGameResources() {
		ImageTools.releaseImages(this.portraitsBig);
		this.portraitsBig = null;
		System.gc();
	}

	/**
	 * The big array is filled only between loadGameResources and unloadGameResources and is null
	 * outside that window.
	 */
	public final Image getPortrait(int index, boolean big) {
		if (big) {
			return this.portraitsBig[index];
		}
		return this.portraitsSmall[index];
	}

	/**
	 * The scaled set stays null until createScaledPortraits has run.
	 */
	public final Image[] getPortraits(boolean scaled) {
		if (scaled) {
			return this.portraitsScaled;
		}
		return this.portraitsSmall;
	}

	/**
	 * Returns five sixths of the width in portrait and two thirds otherwise, with a square screen
	 * counted as landscape; a 240-wide portrait screen gives 200.
	 */
	public static int getLayoutWidth() {
		if (BaseGameCanvas.screenWidth < BaseGameCanvas.screenHeight) {
			return BaseGameCanvas.screenWidth * 5 / 6;
		}
		return BaseGameCanvas.screenWidth * 2 / 3;
	}

	public final int getHeaderHeight() {
		return this.headerHeight;
	}

	/**
	 * Before loadGlobalResources, headerHeight is 0 and the full screen height is returned.
	 * Afterwards the header, another menu image 2 height and half the height of shadow image 4 are
	 * subtracted.
	 */
	public final int getContentHeight() {
		if (this.headerHeight > 0) {
			return BaseGameCanvas.screenHeight - (this.headerHeight + this.menuImages[2].getHeight() + this.shadowImages[4].getHeight() / 2);
		}
		return BaseGameCanvas.screenHeight;
	}

	public final int getBarHeight() {
		return this.headerHeight;
	}

	public static int getGameX() {
		// Half the header height comes from a right shift, so a header of 30 gives centerY - 15.
		return BaseGameCanvas.centerY - (getInstance().headerHeight >> 1);
	}

	public final int getTextLineCount() {
		// Integer division, so a 13-pixel line height gives 1.
		return this.guiFont.lineHeight / 7;
	}

	/**
	 * Without the table image, before loadMenuBackground or after unloadMenuBackground, the screen
	 * is filled with a flat colour instead.
	 */
	public final void drawBackground(Graphics g) {
		if (this.menuBackground == null) {
			g.setColor(1923975);
			g.fillRect(0, 0, BaseGameCanvas.screenWidth,
					BaseGameCanvas.screenHeight);
			return;
		}
		ImageTools.tileImage(g, this.menuBackground, 0, 0,
				BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
	}

	/**
	 * Draws a nine-piece box. Image 8 tiles the centre, 4 and 6 run along the top and bottom, and
	 * 7 and 5 run down the left and right. Images 0 to 3 are drawn last as corners over the edge
	 * ends. The edge runs are clipped so the last partial tile stops before the right or bottom
	 * edge, and the clip is then reset to the full screen.
	 */
	public final void drawTextBox(Graphics g, int x, int y, int w, int h) {
		int offsetTl = this.menuTextBox[7].getWidth();
		int offsetTr = this.menuTextBox[5].getWidth();
		int offsetBr = this.menuTextBox[4].getHeight();
		int offsetBl = this.menuTextBox[6].getHeight();
		int wTiled = w - offsetTl - offsetTr;
		int hTiled = h - offsetBr - offsetBl;
		ImageTools.tileImage(g, this.menuTextBox[8], x + offsetTl, y + offsetBr, wTiled, hTiled);
		int px = x + offsetTl;
		int py = x + offsetTl + wTiled;
		g.setClip(x, y, w - offsetTr, h);
		while (px < py) {
			g.drawImage(this.menuTextBox[4], px, y, 20);
			g.drawImage(this.menuTextBox[6], px, y + h - offsetBl, 20);
			px += this.menuTextBox[4].getWidth();
		}
		py = y + offsetBr;
		int pyEnd = py + hTiled;
		g.setClip(x, y, w, h - offsetBl);
		while (py < pyEnd) {
			g.drawImage(this.menuTextBox[7], x, py, 20);
			g.drawImage(this.menuTextBox[5], x + w - offsetTr, py, 20);
			py += this.menuTextBox[5].getHeight();
		}
		g.setClip(0, 0, BaseGameCanvas.screenWidth,
				BaseGameCanvas.screenHeight);
		g.drawImage(this.menuTextBox[0], x, y, 20);
		g.drawImage(this.menuTextBox[1], x + w
				- this.menuTextBox[1].getWidth(), y, 20);
		g.drawImage(this.menuTextBox[2], x, y + h
				- this.menuTextBox[2].getHeight(), 20);
		g.drawImage(this.menuTextBox[3], x + w
				- this.menuTextBox[3].getWidth(), y + h
				- this.menuTextBox[3].getHeight(), 20);
	}

	/**
	 * Tiles menu image 0 over the area. Then, per flag, it adds a strip of menu image 2 with a
	 * shadow outside the top (0x10) or bottom (0x20) edge, and a strip of menu image 3 with a
	 * shadow outside the left (0x4) or right (0x8) edge. Each strip steps by tileStep.
	 */
	public final void drawFrame(Graphics g, int x, int y, int w, int h,
			int tiledEdges, int tiledSides, int orientation) {
		ImageTools.tileImageAligned(g, this.menuImages[0], x, y, w, h, tiledEdges, tiledSides);
		if (tiledEdges != 0) {
			if ((tiledEdges & 0x10) != 0) {
				int yDraw = y - this.menuImages[2].getHeight();
				int yShadow = yDraw - this.shadowImages[4].getHeight();
				for (int px = x; px < x + w; px += this.tileStep) {
					g.drawImage(this.menuImages[2], px, yDraw, 20);
					g.drawImage(this.shadowImages[4], px, yShadow, 20);
				}
			}
			if ((tiledEdges & 0x20) != 0) {
				int yDraw = y + h;
				int yShadow = yDraw + this.menuImages[2].getHeight();
				for (int px = x; px < x + w; px += this.tileStep) {
					g.drawImage(this.menuImages[2], px, yDraw, 20);
					g.drawImage(this.shadowImages[6], px, yShadow, 20);
				}
			}
		}
		if (tiledSides != 0) {
			if ((tiledSides & 0x4) != 0) {
				int xDraw = x - this.menuImages[3].getWidth();
				int xShadow = xDraw - this.shadowImages[7].getWidth();
				for (int py = y; py < y + h; py += this.tileStep) {
					g.drawImage(this.menuImages[3], xDraw, py, 20);
					g.drawImage(this.shadowImages[7], xShadow, py, 20);
				}
			}
			if ((tiledSides & 0x8) != 0) {
				int xDraw = x + w;
				int xShadow = xDraw + this.menuImages[3].getWidth();
				for (int py = y; py < y + h; py += this.tileStep) {
					g.drawImage(this.menuImages[3], xDraw, py, 20);
					g.drawImage(this.shadowImages[5], xShadow, py, 20);
				}
			}
		}

		// Reset the clip to the full screen so that later drawing is not cut off.
		g.setClip(0, 0, BaseGameCanvas.screenWidth,
				BaseGameCanvas.screenHeight);
	}

	/**
	 * Draws a shadow band whose top is one shadow-4 height above y. Shadow 4 is tiled under a clip
	 * between the end caps, and then the caps, shadows 0 and 1, are drawn at each end.
	 */
	public final void drawBar(Graphics g, int x, int y, int w) {
		int left = x + this.shadowImages[0].getWidth();
		int innerW = w - this.shadowImages[0].getWidth() - this.shadowImages[1].getWidth();
		int top = y - this.shadowImages[4].getHeight();
		int h = this.tileStep + this.shadowImages[4].getHeight();

		g.setClip(left, top, innerW, h);
		for (int px = x + this.shadowImages[0].getWidth(); px < x + innerW; px += this.tileStep) {
			g.drawImage(this.shadowImages[4], px, top, 20);
		}
		g.setClip(0, 0, BaseGameCanvas.screenWidth,
				BaseGameCanvas.screenHeight);
		g.drawImage(this.shadowImages[0], x, top, 20);
		g.drawImage(this.shadowImages[1], left + innerW, top, 20);
	}

	public final void drawIcon(Graphics g, int xGrid, int yGrid) {
		// The value is placed seven eighths across and halfway down skin image 0, as positioned at
		// xGrid, yGrid.
		this.menuFont.drawString(g, SessionManager.getGame().getRemaining(), xGrid + this.skinImages[0].getWidth() * 7 / 8, yGrid + this.skinImages[0].getHeight() / 2, 10);
	}

	/**
	 * Has three cases. Once splashShown is set, it draws the menu background and the animated
	 * indicator at the screen centre. Before loadSplash, it fills the screen black. Otherwise it
	 * draws the centred splash, the logo band when at least three logos loaded, and the progress
	 * bar.
	 */
	public final void drawLoading(Graphics g) {
		int barWidth = BaseGameCanvas.screenWidth * 2 / 3;
		int barHeight = 10;
		int x = BaseGameCanvas.centerY + 2;
		int y = BaseGameCanvas.screenHeight / 24;
		if (this.splashShown) {
			drawBackground(g);
			drawIndicator(g, BaseGameCanvas.centerX, BaseGameCanvas.centerY, BaseGameCanvas.timeStep);
			return;
		}
		if (!getInstance().resourcesLoaded) {
			g.setColor(0);
			g.fillRect(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
			return;
		}

		g.drawImage(this.splashImage, BaseGameCanvas.screenWidth / 2 - 
				this.splashImage.getWidth() / 2, 
				BaseGameCanvas.screenHeight / 2 - 
				this.splashImage.getHeight() / 2, 	
				20);
		int drawPos = 0;
		// Logo 2 is tiled across the bottom as a band. Logos 1 and 0 sit at its left and right,
		// inset by a quarter of the band height, with their bottoms one twentieth of the screen
		// height above the screen bottom (anchors BOTTOM|LEFT and BOTTOM|RIGHT).
		if ((this.splashLogos != null) && (this.splashLogos.length >= 3)) {
			drawPos = BaseGameCanvas.screenHeight / 20;
			drawPos = BaseGameCanvas.screenHeight - drawPos;
			int imgHeight = this.splashLogos[2].getHeight();

			ImageTools.tileImage(g, this.splashLogos[2], 0, BaseGameCanvas.screenHeight - imgHeight, BaseGameCanvas.screenWidth, imgHeight);

			imgHeight /= 4;
			g.drawImage(this.splashLogos[1], imgHeight, drawPos, 36);
			g.drawImage(this.splashLogos[0], BaseGameCanvas.screenWidth - imgHeight, drawPos, 40);
		}
		int[] bounds;
		// When bounds exist, barHeight ends up holding the bar's left edge, x its top and y its
		// height, each offset from the centred splash's corner.
		if ((bounds = getInstance().splashBounds) != null) {
			y = bounds[3];
			barWidth = bounds[2];
			barHeight = BaseGameCanvas.screenWidth / 2 - this.splashImage.getWidth() / 2 + bounds[0];
			x = BaseGameCanvas.screenHeight / 2 - this.splashImage.getHeight() / 2 + bounds[1];
		}
		// The bar grows with progress: a bounds width of 90 at 1 of 3 gives 30, and the fill is 28
		// wide after a one-pixel inset on each side.
		int barDrawWidth = barWidth * BaseGameCanvas.progressDone / BaseGameCanvas.progressTotal;
		g.setColor(14927450);
		g.fillRect(barHeight + 1, x + 1, barDrawWidth - 2, y - 2);
	}

	/**
	 * Each frame lasts 150 ms of accumulated timeStep and the timer wraps at frames × 150. With 8
	 * frames and 1000 ms accumulated, 1000 % 1200 = 1000 selects frame 6. Anchor 3 centres the
	 * image on x, y.
	 */
	public final void drawIndicator(Graphics g, int x, int y, long timeStep){
		if (this.indicatorImages != null) {
			this.frameTimer = ((int)(this.frameTimer + timeStep));
			this.frameTimer %= this.indicatorImages.length * 150;
			int num = this.frameTimer / 150;
			g.drawImage(this.indicatorImages[num], x, y, 3);
		}
	}

	public final void drawPanel(Graphics g, int x, int y, int w, int h) {
		ImageTools.tileImage(g, this.menuImages[24], x, y, w, h);
	}

	/**
	 * Needs portraitsSmall from loadGlobalResources. Each portrait is scaled to about 80% in
	 * integer steps (size / 10 * 8), so a 45-pixel side becomes 32.
	 */
	public final void createScaledPortraits()
	{
		try {
			this.portraitsScaled = new Image[this.portraitsSmall.length];
			for (int i = 0; i < this.portraitsScaled.length; i++)
			{
				this.portraitsScaled[i] = ImageTools.scaleImage(this.portraitsSmall[i], this.portraitsSmall[i].getWidth() / 10 * 8, this.portraitsSmall[i].getHeight() / 10 * 8);
			}
		}
		catch (Throwable e)
		{
			throw new GameError(new StringBuffer().append("Error while creating scaled portrait images: ").append(e.getMessage()).toString());
		}
	}

	public final void destroyScaledPortraits()
	{
		ImageTools.releaseImages(this.portraitsScaled);
		this.portraitsScaled = null;
	}

	/**
	 * Frees the splash only when it is the landscape one, and sets portraitFrameSize to 95% of the
	 * shorter screen side, so 240 gives 228. Each frame pack is fetched only while its array is
	 * null, so packs are loaded once and kept across calls.
	 */
	public final void loadInterfaceImages()
	{
		if ((this.resourcesLoaded) && (!this.splashPortrait)) {
			unloadSplash();
		}
		int height = Math.min(BaseGameCanvas.screenHeight, BaseGameCanvas.screenWidth);

		portraitFrameSize = height * 19 / 20;
		try
		{
			this.framesDirty = false;
			if (this.portraitFrames == null) {
				this.portraitFrames = ImageTools.loadImageArray("/portrait_playerframes.xpak");
			}
			if (this.portraitFramesBottom == null) {
				this.portraitFramesBottom = ImageTools.loadImageArray("/portrait_playerframes_bottom.xpak");
			}
			if (this.portraitFramesActive == null) {
				this.portraitFramesActive = ImageTools.loadImageArray("/portrait_playerframes_active.xpak");
			}
		}
		catch (Throwable e)
		{
			throw new GameError(new StringBuffer().append("Error while loading interface images: ").append(e.getMessage()).toString());
		}
	}

	/**
	 * Needs loadInterfaceImages; adds the first active frame's height to the first plain frame's
	 * height.
	 */
	public final int getPlayerFrameHeight()
	{
		return this.portraitFramesActive[0].getHeight() + this.portraitFrames[0].getHeight();
	}
}
