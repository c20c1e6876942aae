import javax.microedition.lcdui.Image;

/**
 * A general-purpose menu item. Depending on its type it holds an image with
 * text, a list of options, plain text, a single icon, a text-entry field, a
 * spacer or a strip of images.
 */
public final class DisplayItem {

	private static final int TYPE_IMAGE = 0;
	private static final int TYPE_OPTION = 1;
	private static final int TYPE_SLIDER = 2;
	private static final int TYPE_TEXT = 3;
	private static final int TYPE_ICON = 4;
	private static final int TYPE_ROW = 5;
	private static final int TYPE_INPUT = 6;
	private static final int TYPE_SPACER = 7;
	private static final int TYPE_FRAMES = 8;

	/* general properties */
	public final int type; // one of the TYPE_ constants
	public boolean enabled; // can be focused
	public boolean visible; // can be fired; drawn locked otherwise
	public Image image;

	/* menu item-specific properties */
	public String text;
	public String[] items; // options, or the wrapped lines of a text item
	public Object[] frames; // images (small ones followed by big ones)
	public int value;
	public int selectedIndex = -1;
	public int anchor; // style variant
	public int offsetX; // position and size of the item within its panel
	public int offsetY;
	public int rowCount;
	public int columnCount;

	/**
	 * Creates an item of the given type.
	 * 
	 * @param type An enumerated menu item type
	 */
	private DisplayItem(int type, String text) {
		this.enabled = true;
		this.visible = true;
		this.type = type;
		this.text = text;
	}

	/**
	 * Create an image menu item with text.
	 */
	public static DisplayItem createImageText(Image image, String text) {
		DisplayItem m = new DisplayItem(TYPE_IMAGE, text);
		m.image = image;
		return m;
	}

	/**
	 * Create a menu item that just contains an image.
	 */
	public static DisplayItem createImage(Image image) {
		DisplayItem m = new DisplayItem(TYPE_ICON, null);
		m.image = image;
		return m;
	}

	/**
	 * Create a menu item with a list of options.
	 */
	public static DisplayItem createTextList(String text, String[] items) {
		DisplayItem m = new DisplayItem(TYPE_OPTION, text);
		m.image = null;
		m.items = items;
		return m;
	}

	/**
	 * Create a standard text-only (static) menu item.
	 */
	public static DisplayItem createText(String text) {
		DisplayItem m = new DisplayItem(TYPE_TEXT, text);
		return m;
	}

	/**
	 * Create an item that contains a single image and an integer value.
	 * 
	 * @param image The image
	 * @param value The initial value
	 * @return A new menu item
	 */
	public static DisplayItem createImageWithValue(Image image, int value) {
		DisplayItem m = new DisplayItem(TYPE_ICON, null);
		m.image = image;
		m.value = value;
		return m;
	}

	/**
	 * Create a text-entry item; it shows the text being typed.
	 */
	public static DisplayItem createSeparator() {
		DisplayItem m = new DisplayItem(TYPE_INPUT, null);
		return m;
	}

	/**
	 * Create an empty spacer item; it is not drawn.
	 */
	public static DisplayItem createTicker() {
		DisplayItem m = new DisplayItem(TYPE_SPACER, null);
		return m;
	}

	/**
	 * Create an item that cycles through a strip of images.
	 * 
	 * @param text  The item text
	 * @param small The small images
	 * @param big   The big images, one for each small image
	 * @return A new menu item
	 */
	public static DisplayItem createFrames(String text, Image[] small, Image[] big) {
		DisplayItem m = new DisplayItem(TYPE_FRAMES, text);
		m.frames = new Object[small.length + big.length];
		for (int i = 0; i < small.length; i++) {
			m.frames[i] = small[i];
		}
		for (int i = 0; i < big.length; i++) {
			m.frames[small.length + i] = big[i];
		}
		return m;
	}

	/**
	 * Set the current value.
	 */
	public final void setValue(int newValue) {
		value = newValue;
	}
}
