/**
 * Menu item labelled from a locale list by mode; perform does nothing.
 */
public final class EmptyItem extends MenuItem
{
	public EmptyItem(int mode, int ws, int ls)
	{
		super(LocaleStrings.getStringList(6)[mode],
			0, mode, ws, 0);
	}

	public final void perform() {}
}
