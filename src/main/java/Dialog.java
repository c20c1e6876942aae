/**
 * IconItem drawn with menu image 23 that always reports height 6 and is always selectable; the
 * title-and-height constructor passes style 11.
 */
public final class Dialog extends IconItem
{
	public Dialog(String title, int height) {
		super(null, title, GameResources.getInstance().menuImages[23], 11);
	}

	public Dialog(String title, String text, int style) {
		super(title, text, GameResources.getInstance().menuImages[23], style);
	}

	public final int getHeight() {
		return 6;
	}

	public final boolean isSelectable() {
		return true;
	}
}
