import javax.microedition.lcdui.Image;

/**
 * A general-purpose menu item. Depending on its type it holds an image,
 * a list of options, a slider, plain text or a single icon.
 */
public final class MenuItem2 {

	/**
	 * The type decides which of the fields below are used; icon items use TYPE_WALLET.
	 */
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_OPTION = 1;
	public static final int TYPE_SLIDER = 2;
	public static final int TYPE_TEXT = 3;
	public static final int TYPE_WALLET = 4;

	/* general properties */
	public final int type; // one of the TYPE_ constants
	public boolean enabled;
	public boolean selectable;
	public Image icon;
	public Image selectedIcon;

	/* menu item-specific properties */
	public String text;
	public String[] options;
	public Object[] values;
	public int value; // slider (current value)
	public int maxValue; // slider (max)
	/**
	 * -1 means nothing is selected.
	 */
	public int selectedIndex = -1;
	public int step;
	public int scrollX;
	public int offsetY; // vertical offset of the item within its list
	public int tag;
	public int flags;

	/**
	 * Creates an item of the given type.
	 * 
	 * @param type An enumerated menu item type
	 */
	private MenuItem2(int type, String text) {
		// Every item starts enabled and selectable; callers change this after creation.
		this.enabled = true;
		this.selectable = true;
		this.type = type;
		this.text = text;
	}

	/**
	 * Create an image menu item with text.
	 */
	public static MenuItem2 imageItem(Image icon, String text) {
		MenuItem2 m = new MenuItem2(TYPE_IMAGE, text);
		m.icon = icon;
		return m;
	}

	/**
	 * Create a menu item with a list of options.
	 */
	public static MenuItem2 optionItem(String text, String[] options) {
		MenuItem2 m = new MenuItem2(TYPE_OPTION, text);
		m.icon = null;
		m.options = options;
		return m;
	}

	/**
	 * Create a slider item. The numeric arguments are not used; the slider
	 * always starts with the same fixed values.
	 */
	public static MenuItem2 sliderItem(String sliderText, int value, int maxValue, int steps) {
		MenuItem2 m = new MenuItem2(TYPE_SLIDER, sliderText);
		m.icon = null;
		// Fixed start values whatever the arguments: value 7, max 7, selected index 18, step 1.
		m.value = 7;
		m.maxValue = 7;
		m.selectedIndex = 18;
		m.step = 1;
		// Must be allocated before refreshValues, which writes all three entries.
		m.options = new String[3]; // value, max value and selected index as text
		m.refreshValues();
		return m;
	}

	/**
	 * Create a standard text-only (static) menu item.
	 */
	public static MenuItem2 textItem(String text) {
		MenuItem2 m = new MenuItem2(TYPE_TEXT, text);
		return m;
	}

	/**
	 * Create an item that just contains a single image.
	 * 
	 * @param icon The image
	 * @return A new menu item
	 */
	public static MenuItem2 iconItem(Image icon) {
		MenuItem2 m = new MenuItem2(TYPE_WALLET, null);
		m.icon = icon;
		return m;
	}

	/**
	 * Create an item that contains a single image and an integer value.
	 * 
	 * @param icon      The image
	 * @param startStep The initial value
	 * @return A new menu item
	 */
	public static MenuItem2 iconItemWithValue(Image icon, int startStep) {
		MenuItem2 m = new MenuItem2(TYPE_WALLET, null);
		m.icon = icon;
		// For icon items, value holds the given start step.
		m.value = startStep;
		return m;
	}

	/* shared action methods for continuous-value items */

	/**
	 * Set the current value; a slider also refreshes its text.
	 */
	public final void setValue(int newValue) {
		// An unchanged value does nothing; only sliders rebuild their text.
		if (newValue != value) {
			value = newValue;
			switch (type) {
				case TYPE_SLIDER:
					refreshValues();
					break;
				default:
			}
		}
	}

	/* private methods (per-class-type handlers) */

	/**
	 * Recalculate the option strings of a TYPE_SLIDER item.
	 */
	private void refreshValues() {
		// Call only for sliders: text items have no options array, and option items hold the
		// caller's own array.
		options[0] = String.valueOf(value);
		options[1] = String.valueOf(maxValue);
		options[2] = String.valueOf(selectedIndex);
	}
}
