import javax.microedition.lcdui.Image;

/**
 * A "hint" popup showing a title and a message. While replaying it also offers
 * a small menu.
 */
public final class HintPopup2 extends GameState3 {

	/**
	 * Popup width is 19/20 of the shorter screen side; for example, 240x320 gives 228 pixels.
	 */
	public static final int width = ((Math.min(GameCanvas.screenHeight, GameCanvas.screenWidth) * 19) / 20);
	private static HintPopup2 me;

	/* state */
	private int state;

	/* components */
	private final ListPanel2 titleItem;
	private final ListPanel2 bodyItem; // replay menu, null when not replaying
	private byte[] texData;
	private int texLength;

	/**
	 * Creates a panel with a title and a text caption, positioned by the bits of
	 * position (1 / 8: horizontal, 2 / 0x20: vertical).
	 */
	public static ListPanel2 createItem(String text, String caption, int position) {
		int x = 0;
		int y = 0;
		// The panel height is only used to center the panel vertically or align it to the bottom.
		int height = CatanCanvas.playerBarHeight();
		// horizontal positioning
		if ((position & 1) != 0) {
			// Bit 1 is checked first, so it wins over bit 8 when both are set; with neither, x
			// stays 0.
			x += GameCanvas.centerX;
		} else if ((position & 8) != 0) {
			x += GameCanvas.screenWidth;
		}
		// vertical positioning
		if ((position & 2) != 0) {
			// Subtract half the height to center the panel on centerY; bit 2 wins over bit 0x20.
			y += GameCanvas.centerY - (height / 2);
		} else if ((position & 0x20) != 0) {
			y += GameCanvas.screenHeight - height;
		}
		ListPanel2 dlg = ListPanel2.createFixedHorizontal(text, x, y, width,
				position, CatanCanvas.layoutMetrics);
		dlg.addItem(MenuItem2.textItem(caption));
		return dlg;
	}

	public HintPopup2(String title, String body) {
		super(true);
		// Position 3 sets bits 1 and 2, which centers the popup on both axes.
		titleItem = createItem(title, body, 3);

		ListPanel2 offer = null;
		// The replay menu exists only while replaying; otherwise bodyItem stays null and
		// handleInput never enters S_REPLAY.
		if (GameFlow.isReplaying()) {
			offer = TradeMenu.createMenu();
			offer.addItem(MenuItem2.imageItem(null, Strings.getString(200)));
		}

		bodyItem = offer;
	}

	public HintPopup2(String title, Image image, String body) {
		this(title, body);
		// image goes first
		titleItem.insertItem(MenuItem2.iconItemWithValue(image, GameCanvas.splash.lineHeight / 2),
				0);
	}

	/**
	 * Popup whose image is loaded from the given data when it is entered.
	 */
	public HintPopup2(String title, byte[] texData, int length, String body) {
		this(title, body);
		this.texData = texData;
		this.texLength = length;
	}

	public static HintPopup2 current() {
		return me;
	}

	/**
	 * Shows the popup.
	 */
	public final void onEnter() {
		// The image is loaded only when the popup is shown, not when it is built, and is placed
		// before the text.
		if (texData != null) {
			titleItem.insertItem(MenuItem2.iconItem(ImageTools2
					.loadImageFromXpakIndex(texData, texLength)), 0);
		}

		// reset popup to initial state
		enterState(S_TITLE);
		// Set after showing, so current() returns the popup entered most recently.
		me = this;
	}

	/**
	 * Popup states: the hint itself, or the replay menu.
	 */
	private static final int S_TITLE = 0;
	private static final int S_REPLAY = 1;

	private void enterState(int state) {
		// Must run before this.state changes, because onResume hides whatever the old state
		// showed.
		onResume(); // hide old menu
		switch (state) {
			case S_TITLE:
				CatanCanvas.updateCornerImage(GameFlow.isReplaying());
				CatanCanvas.setSelectedA(0);
				// Selection B is -1 when not replaying.
				CatanCanvas.setSelectedB(GameFlow.isReplaying() ? 5 : -1);
				titleItem.show();
				break;
			case S_REPLAY:
				CatanCanvas.setSelectedA(0);
				CatanCanvas.setSelectedB(3);
				bodyItem.show();
				break;
		}
		this.state = state;
	}

	public final void onResume() {
		// clean up
		switch (state) {
			case S_TITLE:
				titleItem.hide();
				CatanCanvas.updateCornerImage(false);
				break;
			case S_REPLAY:
				bodyItem.hide();
		}
	}

	public final void handleInput() {
		switch (state) {
			case S_TITLE:
				// Key 10 switches to the replay menu, but only when that menu exists.
				if (bodyItem != null && KeyInput.isJustPressed(10)) {
					enterState(S_REPLAY);
				} else if (KeyInput.isJustPressed(9)
						|| KeyInput.isJustPressed(4)) {
					// Keys 9 and 4 hide the popup and open the menu.
					onResume();
					openMenu();
				} else {
					titleItem.handleKeys();
				}
				break;
			case S_REPLAY:
				if (KeyInput.isJustPressed(10)) {
					enterState(S_TITLE);
				} else if (bodyItem.handleKeys()) {
					int index = bodyItem.getSelectedIndex();

					// Only the first replay entry has an action: hide the popup and end the turn.
					switch (index) {
						case 0:
							onResume();
							GameFlow.endTurn(false);
							break;
					}
				}
		}
	}

	public final void openMenu() {
		// Hide the shown component before the superclass opens its menu.
		onResume();
		super.openMenu();
	}
}
