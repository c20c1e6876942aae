import javax.microedition.lcdui.Image;

public class IconItem extends TextPrompt
{
	/**
	 * The icon
	 */
	private Image icon;
	
	/**
	 * New icon item
	 */
	public IconItem(String text, String action, Image icon)
	{
		super(text, action);
		this.icon = icon;
	}
	
	/**
	 * New icon item with the given width
	 */
	public IconItem(String text, String action, Image icon, int width)
	{
		super(text, action, width);
		this.icon = icon;
	}
	
	public final MenuPanel createWidget()
	{
		MenuPanel result = super.createWidget();
		int offset = 0;
		
		// /////////////////////////////////////
		// Ticker, if there is no action
		// /////////////////////////////////////
		if (label == null)
		{
			// With a null label the ticker takes slot 0 and the icon slot 1; otherwise the icon
			// goes first, ahead of the items built by super.
			result.insertItem(DisplayItem.createTicker(), offset++);
		}

		// /////////////////////////////////////
		// Icon item
		// /////////////////////////////////////
		result.insertItem(DisplayItem.createImageWithValue(icon,
			BaseGameCanvas.loadingIcon.lineHeight/2), offset);

		return result;
	}
}
