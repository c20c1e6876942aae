/*
 * Draws a full-screen overlay around the board: a header row of per-unit portrait cards, an
 * optional vertical bar with a slider, a message banner, a bottom frame, and a centred button that
 * shows either a preview image or the selected unit's icon with a count. The constructor loads
 * three image packs and then layout() derives every position from image sizes and the screen size,
 * and also sizes the shared renderer to the list area. paintContent() reads those fields on each
 * frame, while selection, expansion, preview, rotation and region are set from outside and only
 * read while painting. release() nulls the image packs, so layout, painting and getters that read
 * them must not run after it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FollowerPanel extends Component {
	
	/**
	 * Static, so it applies to every panel: when true, paintContent draws the bar with its slider.
	 */
	public static boolean showBars = true;
	/**
	 * When true, paintContent skips the portrait card row.
	 */
	public static boolean showList = false;

	private Image[] guiImages;
	private Image[] followerImages;
	private Image[] playerIcons;
	
	private int headerHeight;
	private int topBarHeight;
	private int itemWidth;
	private int itemOffsetY;
	private int startX;
	private int itemGap;
	private int iconHeight;
	private int centerX;
	private int buttonY;
	private int bottomY;
	/**
	 * Chooses the slide offsets returned by getSlideInStart and getSlideOutEnd; layout sets it to
	 * 0.
	 */
	private int direction;
	private int listLeft;
	private int listTop;
	private int listWidth;
	private int listBottom;
	private int arrowX;
	private int scrollX;
	private int panelTop;
	private int panelHeight;
	private int contentTop;
	private int sideX;
	private int contentBottom;
	/**
	 * Y of the slider image, set only by computeScroll.
	 */
	private int scrollOffset;
	private Image scrollImage;
	private final PieceBoard model;
	private final GameResources theme;
	private BitmapFont headerFont;
	private BitmapFont textFont;
	private MessageBanner scroller;
	/**
	 * A value of 1 makes the button show the selected unit's icon and count; any other value shows
	 * the preview; setPreview and reset put it back to 0.
	 */
	private int focusState;
	private boolean hidden;
	private MenuItem selected = null;
	/**
	 * One flag per unit slot: an expanded card is drawn at y 0 with the active bottom frame, a
	 * collapsed one is shifted by itemOffsetY.
	 */
	private boolean[] expanded;
	private Image previewImage;
	private CompressedImage previewSource;
	private boolean showPreview = false;
	/**
	 * Angle in degrees, read only when the preview is drawn at a region.
	 */
	private int rotation;
	/**
	 * regionX and regionY stay -1 until setRegion is called; reset puts them back to -1, and the
	 * rotated preview draws only while both differ from -1.
	 */
	private int regionX;
	private int regionY;
	/**
	 * Built by setLocked and cleared by setPreview and reset.
	 */
	private String countText;
	private boolean locked = false;
	private boolean overlay = false;

	private int scale = 0;
	
	public FollowerPanel(PieceBoard model) {
		super(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
		this.model = model;
		theme = GameResources.getInstance();
		scroller = new MessageBanner();
		// Sized once from the unit count here, so every slot index passed in later must be below
		// that count.
		expanded = new boolean[model.unitCount()];
		
		clearExpanded();
		
		FollowerPanel self = this;
		// Any loading failure is rethrown as a GameError carrying only the message.
		try {
		guiImages = ImageTools.loadImageArray("/gui.xpak");
		// Each loaded pack advances the shared loading progress, three steps in all with the one
		// after layout.
		BaseGameCanvas.incrementProgress();
		self.followerImages = ImageTools.loadImageArray("/gui_followers.xpak");
		BaseGameCanvas.incrementProgress();
		self.playerIcons = ImageTools.loadImageArray("/playerframe_icons.xpak");
		} catch (Exception e) {
			throw new GameError(e.getMessage());
		}
		// layout must run after the packs are loaded because it reads guiImages and playerIcons.
		self.layout();
		self.headerFont = GameResources.getInstance().guiFont;
		self.textFont = GameResources.getInstance().bigFont;
		BaseGameCanvas.incrementProgress();
		hidden = false;
	}

	public final void layout() {
		topBarHeight = theme.portraitFrames[0].getHeight()
				+ theme.portraitFramesBottom[0].getHeight();
		itemWidth = GameResources.getInstance().portraitFrames[0].getWidth();
		// Two thirds of the top bar, e.g. a bar of 90 gives 60.
		headerHeight = (topBarHeight << 1) / 3;
		// Negative lift for collapsed cards, e.g. a frame 150 tall gives 150 * -100 / 750 = -20,
		// so collapsed cards draw 20 pixels above the top edge.
		itemOffsetY = theme.portraitFrames[0].getHeight() * -100 / 750;
		iconHeight = (playerIcons[0].getHeight() << 1) / 3;
		GameResources.getInstance();
		FollowerPanel self = this;
		GameResources.getInstance();
		self.centerX = BaseGameCanvas.centerX;
		self.buttonY = BaseGameCanvas.screenHeight
				- (self.guiImages[0].getHeight() >> 1);
		self.bottomY = BaseGameCanvas.screenHeight - self.guiImages[0].getHeight();
		// Width left over once every card is placed side by side.
		final int outerGap =
				BaseGameCanvas.screenWidth
						- self.theme.portraitFrames[0].getWidth()
						* self.model.unitCount();
		// The spare width is split into unitCount + 1 equal gaps.
		self.itemGap = outerGap / (self.model.unitCount() + 1);
		// Subtraction binds tighter than the shift, so this is half of what is left after the
		// inner gaps; e.g. width 240, frames 50, 4 units: outerGap 40, itemGap 8, startX (40 - 24)
		// >> 1 = 8, and the row ends at 8 + 200 + 24 = 232, centred.
		self.startX = outerGap - self.itemGap * (self.model.unitCount() - 1) >> 1;
		self.direction = 0;
		self.scrollImage = self.guiImages[6];
		self.arrowX = BaseGameCanvas.screenWidth - self.scrollImage.getWidth();
		// Left edge of the bar: the widths of the five tiles that paintContent lays out left to
		// right in each row are subtracted, so the row ends at the right edge of the screen.
		self.scrollX = BaseGameCanvas.screenWidth
				- self.theme.shadowImages[5].getWidth()
				- (self.theme.menuImages[3].getWidth() << 1)
				- self.guiImages[3].getWidth() - self.theme.shadowImages[7].getWidth();
		final int arrowOverlap = self.guiImages[4].getHeight() >> 1;
		GameResources.getInstance();
		self.panelTop = self.topBarHeight;
		final int panelPadding = self.panelTop - self.headerHeight;
		// Panel height leaves room for the top bar, the bottom frame, the header padding and one
		// bar cap.
		self.panelHeight = BaseGameCanvas.screenHeight - self.panelTop - self.theme.getHeaderHeight() - panelPadding
				- self.guiImages[4].getHeight();
		self.contentTop = self.panelTop + arrowOverlap;
		// The shift applies to the width difference, so the cap images are centred in the middle
		// tile column of the bar.
		self.sideX = self.scrollX + self.theme.shadowImages[7].getWidth()
				+ self.theme.menuImages[3].getWidth()
				+ (self.guiImages[3].getWidth() - self.guiImages[4].getWidth() >> 1);
		self.contentBottom = self.contentTop + self.panelHeight - arrowOverlap;
		// Must come after contentTop and panelHeight are set, since computeScroll reads both.
		self.computeScroll(TerritoryView.getMaxZoomSpan(), TerritoryView.getZoomSpan());
		self.listLeft = 0;
		self.listTop = self.headerHeight + self.theme.menuImages[2].getHeight();
		self.listWidth = BaseGameCanvas.screenWidth;
		self.listBottom = BaseGameCanvas.screenHeight
				- self.theme.getHeaderHeight() - self.theme.menuImages[3].getWidth();
		GameResources.getInstance();
		// The banner takes the strip between the header frame and the bottom of the top bar.
		self.scroller.setBounds(0, self.headerHeight, (self.topBarHeight - self.headerHeight));
		final Component renderer = SessionManager.getRenderer();
		FollowerPanel self1 = self;
		FollowerPanel self2 = self;
		final int n = self.listTop;
		FollowerPanel self3 = self;
		final int n2 = self.listWidth;
		FollowerPanel self4 = self;
		FollowerPanel self5 = self;
		final int n3 = self.listBottom;
		FollowerPanel self6 = self;
		// The shared renderer is fitted to the list rectangle, with height listBottom - listTop.
		renderer.setBounds(0, n, n2, n3 - self.listTop);
	}

	/**
	 * Maps current in the range 0 to maxSpan onto the slider's track: current equal to maxSpan
	 * puts the slider at the top, 0 at the bottom, and maxSpan must not be 0. E.g. contentTop 60,
	 * cap 5, panelHeight 200, slider 20 tall: travel 170, so maxSpan 4 and current 2 give 60 + 5 +
	 * 170 * 2 / 4 = 150.
	 */
	public final void computeScroll(int maxSpan, int current) {
		int cap = guiImages[4].getHeight() >> 1;
		scrollOffset = contentTop + cap
				+ (panelHeight - cap * 2 - scrollImage.getHeight()) * (maxSpan - current) / maxSpan;
	}

	public final void release() {
		ImageTools.releaseImages(guiImages);
		ImageTools.releaseImages(followerImages);
		ImageTools.releaseImages(playerIcons);
		guiImages = null;
		followerImages = null;
		playerIcons = null;
	}

	protected final void paintContent() {
		int y;
		if (showBars) {
			FollowerPanel self = this;
			// Top shadow caps sit just above contentTop at both ends of the bar.
			y = self.contentTop - self.theme.shadowImages[0].getHeight();
			int endCap = BaseGameCanvas.screenWidth - self.theme.shadowImages[1].getWidth();
			self.graphics.drawImage(self.theme.shadowImages[0], self.scrollX, y, 20);
			self.graphics.drawImage(self.theme.shadowImages[1], endCap, y, 20);
			// The clip limits the tiled rows to the slider's column at arrowX, across the panel
			// height.
			self.graphics.setClip(self.arrowX, self.contentTop, self.scrollImage.getWidth(),
					self.panelHeight);
			// Rows repeat every tileStep pixels until the panel height is covered.
			for (y = self.contentTop; y < self.contentTop + self.panelHeight; y = y + self.theme.tileStep) {
				int x = self.scrollX;
				self.graphics.drawImage(self.theme.shadowImages[7], x, y, 20);
				x = x + self.theme.shadowImages[7].getWidth();
				self.graphics.drawImage(self.theme.menuImages[3], x, y, 20);
				x = x + self.theme.menuImages[3].getWidth();
				self.graphics.drawImage(self.guiImages[3], x, y, 20);
				x = x + self.guiImages[3].getWidth();
				self.graphics.drawImage(self.theme.menuImages[3], x, y, 20);
				x = x + self.theme.menuImages[3].getWidth();
				self.graphics.drawImage(self.theme.shadowImages[5], x, y, 20);
			}
			// The full-screen clip is restored before the bottom caps and slider, which lie
			// outside the tiled area.
			self.graphics.setClip(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
			y = self.contentTop + self.panelHeight;
			self.graphics.drawImage(self.theme.shadowImages[2], self.scrollX, y, 20);
			self.graphics.drawImage(self.theme.shadowImages[3], endCap, y, 20);
			self.graphics.drawImage(self.scrollImage, self.arrowX, self.scrollOffset, 20);
			self.graphics.drawImage(self.guiImages[8], self.sideX, self.panelTop, 20);
			self.graphics.drawImage(self.guiImages[9], self.sideX, self.contentBottom, 20);
		}
		if (!hidden) {
			scroller.paint(graphics);
		}
		FollowerPanel self = this;
		GameResources.getInstance().drawFrame(graphics, 0, 0, BaseGameCanvas.screenWidth,
				self.headerHeight, 32, 4, 255);
		if (!showList) {
			self.paintItems();
		}
		// Bottom frame of header height along the lower edge of the screen.
		y = (BaseGameCanvas.screenHeight - theme.getHeaderHeight());
		GameResources.getInstance().drawFrame(graphics, 0, y,
				BaseGameCanvas.screenWidth, theme.getHeaderHeight(), 16, 4, 255);
		if (!hidden) {
			FollowerPanel self1 = this;
			FollowerPanel self2 = this;
			int cx = centerX;
			FollowerPanel self3 = self1;
			y = self1.bottomY;
			// Anchor 17 is horizontal centre plus top, so the button is centred on centerX; 20
			// used elsewhere is top plus left.
			self1.graphics.drawImage(self1.guiImages[0], cx, y, 17);
			cx = cx - (self1.guiImages[0].getWidth() >> 1);
			GameResources.getInstance();
			self1.theme.drawBar(self1.graphics, cx, y, self1.guiImages[0].getWidth());
			// The icon frame is centred vertically on the button; the follower image is drawn over
			// it only when unlocked with a positive amount, and the count text sits on the frame's
			// bottom line.
			if (focusState == 1) {
				FollowerPanel self4 = this;
				FollowerPanel self5 = this;
				int cx2 = centerX;
				FollowerPanel self6 = self4;
				int iconY = (y = self4.bottomY)
						+ (self4.guiImages[0].getHeight() >> 1)
						- (self4.guiImages[2].getHeight() >> 1);
				int iconX = cx2 - (self4.guiImages[2].getWidth() >> 1);
				self4.graphics.drawImage(self4.guiImages[2], iconX, iconY, 20);
				if (!self4.locked && self4.selected.getAmount() > 0) {
					self4.graphics.drawImage(self4.followerImages[self4.selected.getRow()],
							iconX, iconY, 20);
				}
				int labelY = iconY + self4.guiImages[2].getHeight() - self4.textFont.lineHeight;
				self4.textFont.drawString(self4.graphics, self4.countText, cx2, labelY, 17);
			} else {
				FollowerPanel self4 = this;
				FollowerPanel self5 = this;
				int cx2 = centerX;
				int previewY = self4.getPreviewY();
				// The blank button shows when locked or with no preview; the plain preview shows
				// only when unlocked and not in region mode.
				if (self4.locked || self4.previewImage == null) {
					self4.graphics.drawImage(self4.guiImages[1], cx2, previewY, 17);
				}
				if (!self4.locked && !self4.showPreview && self4.previewImage != null) {
					self4.graphics.drawImage(self4.previewImage, cx2, previewY, 17);
				}
				if (self4.showPreview && self4.regionX != -1 && self4.regionY != -1) {
					// Nearest quarter turn of the rotation selects the drawRegion transform
					int quarter = (self4.rotation % 360 + 45) / 90;
					// E.g. rotation 100 gives (100 + 45) / 90 = 1, transform 5 (a quarter turn);
					// 330 gives 4, which maps back to 0; a negative quarter matches no case and
					// keeps 0.
					int transform = 0;
					switch (quarter) {
						case 0:
							transform = 0;
							break;
						case 1:
							transform = 5;
							break;
						case 2:
							transform = 3;
							break;
						case 3:
							transform = 6;
							break;
						case 4:
							transform = 0;
							break;
					}
					self4.graphics.drawRegion(self4.previewImage, 0, 0,
							self4.previewImage.getWidth(), self4.previewImage.getHeight(),
							transform, self4.regionX, self4.regionY, 17);
				}
			}
			// The indicator is animated from the canvas time step at the button's centre height.
			if (overlay) {
				GameResources gameResources = GameResources.getInstance();
				Graphics g = graphics;
				FollowerPanel self4 = this;
				int cx2 = centerX;
				FollowerPanel self5 = this;
				gameResources.drawIndicator(g, cx2, buttonY, BaseGameCanvas.timeStep);
			}
		}
		// When hidden, a panel covers everything above the bottom frame and its menu strip.
		if (hidden) {
			theme.drawPanel(graphics, 0, 0, BaseGameCanvas.screenWidth,
					BaseGameCanvas.screenHeight - theme.getHeaderHeight()
						- theme.menuImages[2].getHeight());
		}
	}

	/**
	 * Card column for the slot plus the offset that centres a tier-0 portrait inside the frame;
	 * e.g. startX 8, frame 50, gap 8, slot 2, portrait 40 gives 8 + 116 + 5 = 129.
	 */
	public final int itemX(MenuItem item) {
		int slot = item.getSlot();
		int x;
		return (x = startX) + (itemWidth + itemGap) * slot
			+ (itemWidth - GameResources.getInstance().getPortrait(0, false).getWidth() >> 1);
	}

	/**
	 * Top of the portrait as paintItems draws it: the bottom of the top frame, which has no lift
	 * when expanded, minus the portrait height.
	 */
	public final int itemY(MenuItem item) {
		int height = GameResources.getInstance().getPortrait(0, false).getHeight();
		boolean isExpanded;
		int offsetY;
		int rowY;
		return (rowY = (offsetY = (isExpanded = expanded[item.getSlot()]) ? 0 : itemOffsetY)
			+ theme.portraitFrames[0].getHeight()) - height;
	}

	/**
	 * Cards are laid out from startX and stepped by itemWidth + itemGap, matching layout and
	 * itemX; centring uses the tier-0 portrait size while the drawn portrait uses the item's own
	 * tier.
	 */
	public final void paintItems() {
		int x = startX;
		int textOffset = iconHeight + playerIcons[0].getHeight();
		int rightLimit = itemWidth - iconHeight;
		int portraitX = itemWidth
				- GameResources.getInstance().getPortrait(0, false).getWidth() >> 1;
		int portraitHeight = GameResources.getInstance().getPortrait(0, false).getHeight();
		for (int index = 0; index < model.unitCount(); index++) {
			MenuItem item = model.unitAt(index);
			boolean isExpanded;
			int rowY = (isExpanded = expanded[index]) ? 0 : itemOffsetY;
			graphics.drawImage(theme.portraitFrames[item.getRow()], x, rowY, 20);
			int iconY = rowY + theme.portraitFrames[0].getHeight();
			if (isExpanded) {
				graphics.drawImage(theme.portraitFramesActive[item.getRow()], x, iconY, 20);
			} else {
				graphics.drawImage(theme.portraitFramesBottom[item.getRow()], x, iconY, 20);
			}
			graphics.drawImage(GameResources.getInstance().getPortrait(item.getTier(), false),
					x + portraitX, iconY - portraitHeight, 20);
			GameResources.getInstance();
			int textY = iconY + theme.getTextLineCount() / 2;
			int nameY = iconY - theme.getTextLineCount();
			String amountText = item.getAmountText();
			String scoreText = item.getScoreText();
			int valueX = x + rightLimit - headerFont.stringWidth(scoreText);
			int iconX = x + iconHeight;
			// This reduces to icon width + amount text width + playerIcons[0] height, the room the
			// left label needs.
			int labelWidth = 0
					+ ((playerIcons[item.getRow()].getWidth() + x + iconHeight) - iconX)
					+ ((headerFont.stringWidth(amountText) + x + textOffset) - iconX);
			// The score icon sits in the second block of playerIcons, offset by MIN_DEPTH from the
			// row icon.
			int valueWidth = 0
					+ (playerIcons[PieceBoard.MIN_DEPTH + item.getRow()].getWidth()
							+ headerFont.stringWidth(scoreText));
			// Push the score right when both labels do not fit side by side
			if (labelWidth + valueWidth > rightLimit) {
				// E.g. rightLimit 40, labelWidth 30, valueWidth 25: the score moves right by 15.
				valueX += labelWidth + valueWidth - rightLimit;
			}
			graphics.drawImage(playerIcons[item.getRow()], x + iconHeight, textY, 20);
			headerFont.drawString(graphics, amountText, x + textOffset, nameY, 20);
			graphics.drawImage(playerIcons[PieceBoard.MIN_DEPTH + item.getRow()],
					valueX - playerIcons[PieceBoard.MIN_DEPTH + item.getRow()].getWidth(),
					textY, 20);
			headerFont.drawString(graphics, scoreText, valueX, nameY, 20);
			x = x + itemWidth + itemGap;
		}
	}

	public final void setRotation(int rotation) {
		this.rotation = rotation;
	}

	/**
	 * The previous selection's card collapses before the new one expands; passing null only clears
	 * the selection.
	 */
	public final void selectItem(MenuItem item) {
		if (selected != null) {
			expanded[selected.getSlot()] = false;
		}
		selected = item;
		if (item != null) {
			expanded[selected.getSlot()] = true;
		}
	}

	public final void clearExpanded() {
		for (int index = 0; index < expanded.length; index++) {
			expanded[index] = false;
		}
	}

	/**
	 * Other cards are left as they are, so several cards can be expanded at once.
	 */
	public final void expand(int slot) {
		expanded[slot] = true;
	}

	public final void setFocusState(int state) {
		focusState = state;
	}

	public final void setHidden(boolean value) {
		hidden = value;
	}

	public final void resetScroll(boolean force) {
		scroller.finish();
	}

	public final void showMessage(String text, boolean flag) {
		scroller.show(text, flag);
	}

	public final boolean isScrollerBusy() {
		if (scroller != null && scroller.isShowing()) {
			return true;
		}
		return false;
	}

	/**
	 * Focus goes back to 0 so the preview branch paints, and the preview is scaled to a square as
	 * wide as the blank button.
	 */
	public final void setPreview(CompressedImage preview) {
		int focus = 0;
		FollowerPanel self = this;
		focusState = focus;
		if (preview != null) {
			int width = guiImages[1].getWidth();
			previewImage = preview.getScaledImage(width, width);
			previewSource = preview;
		} else {
			this.previewImage = null;
			previewSource = null;
		}
		countText = null;
	}

	/**
	 * Builds "amount/limit", taking one off when locked, e.g. amount 3 locked gives "2/" followed
	 * by STREAK_LIMIT; a selection must exist first.
	 */
	public final void setLocked(boolean value) {
		locked = value;
		countText = new StringBuffer().append(String.valueOf(selected.getAmount() - (value ? 1 : 0))).append("/")
			.append(PieceBoard.STREAK_LIMIT).toString();
	}

	/**
	 * Calls setLocked, so it also needs a selection to be set.
	 */
	public final void reset() {
		FollowerPanel self = this;
		self.regionX = -1;
		self.regionY = -1;
		countText = null;
		focusState = 0;
		setLocked(false);
	}

	public final void setRegion(int x, int y) {
		regionX = x;
		regionY = y;
	}

	/**
	 * Rescales from the stored source only when the size changes, with each side clamped to at
	 * least 1, and records the new width as the scale.
	 */
	public final void updatePreviewSize(int newWidth, int newHeight) {
		if (previewImage != null && previewSource != null) {
			int width = previewImage.getWidth();
			int height = previewImage.getHeight();
			if (newWidth != width || newHeight != height) {
				if (newWidth < 1) {
					newWidth = 1;
				}
				if (newHeight < 1) {
					newHeight = 1;
				}
				previewImage = previewSource.getScaledImage(newWidth, newHeight);
				scale = newWidth;
			}
		}
	}

	public final void setScale(int i, int n) {
		scale = i;
	}

	public final void setShowPreview(boolean value) {
		showPreview = value;
	}

	public final int getBaseOffset() {
		return 0;
	}

	public final int getScale() {
		return scale;
	}

	public final int getPreviewWidth() {
		return previewImage.getWidth();
	}

	public static int getDisplayWidth() {
		return TerritoryView.cardWidth;
	}

	public static int getDisplayHeight() {
		return TerritoryView.cardWidth;
	}

	public final int getListTop() {
		return listTop;
	}

	public final int getListRight() {
		return listWidth;
	}

	public final int getListBottom() {
		return listBottom;
	}

	public final int getCenterX() {
		return centerX;
	}

	public final int getButtonTop() {
		return bottomY;
	}

	public final int getButtonWidth() {
		return guiImages[1].getWidth();
	}

	public final int getButtonX() {
		FollowerPanel self = this;
		return centerX - (guiImages[1].getWidth() >> 1);
	}

	public final int getPreviewY() {
		FollowerPanel self = this;
		return bottomY + (guiImages[0].getHeight() >> 1)
				- (guiImages[1].getHeight() >> 1);
	}

	public final int getDirection() {
		return direction;
	}

	/**
	 * Directions 0, 1 and 3 map to fixed offsets; any other value gives -1.
	 */
	public final int getSlideInStart() {
		switch (direction) {
			case 0: {
				return 50;
			}
			case 1: {
				return -300;
			}
			case 3: {
				return 300;
			}
			default: {
				return -1;
			}
		}
	}

	public final int getSlideOutEnd() {
		switch (direction) {
			case 0: {
				return 300;
			}
			case 1: {
				return -300;
			}
			case 3: {
				return -300;
			}
			default: {
				return -1;
			}
		}
	}

	/**
	 * Reads keys only when z is true: 13 and 15 lower and raise the speed, and 12 centres the
	 * renderer on the selected hand during a human turn; key 12 is reported as handled even when
	 * there is nothing to centre.
	 */
	public final boolean handleKey(boolean z) {
		if (z) {
			if (KeyInputHandler.isKeyPressedOnce(13)) {
				SessionManager.adjustSpeed(-1);
				return true;
			}
			if (KeyInputHandler.isKeyPressedOnce(15)) {
				SessionManager.adjustSpeed(1);
				return true;
			}
			if (KeyInputHandler.isKeyPressedOnce(12)) {
				GameState2 state;
				Hand hand;
				if ((state = SessionManager.getCurrentState()) != null
						&& state instanceof HumanTurnState
						&& (hand = ((HumanTurnState) state).getSelected()) != null) {
					SessionManager.getRenderer().centerOnPoint(hand);
				}
				return true;
			}
		}
		return false;
	}

	public final void stopScroller() {
		scroller.update();
	}

	public final Image[] getHeaderImages() {
		return theme.portraitFramesBottom;
	}

	public final Image[] getTextImages() {
		return theme.portraitFrames;
	}

	public final Image getArrowImage() {
		// The arrow is the image at index 2 * MIN_DEPTH.
		return playerIcons[PieceBoard.MIN_DEPTH + PieceBoard.MIN_DEPTH];
	}

	public final Image getPlayerIcon(int index) {
		return playerIcons[index];
	}

	public final void setOverlay(boolean value) {
		overlay = value;
	}

	public final int getScreenX() {
		GameResources.getInstance();
		return BaseGameCanvas.centerX;
	}
}
