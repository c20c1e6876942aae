// Options menu; the chosen entry opens its screen, Back returns to the stored state.
public final class OptionPanelHolder
{
	private final ListPanel2 panel;

	/**
	 * The state passed to CatanCanvas.setState on key 10. It is 6 unless setPageSize changes it.
	 */
	private int pageSize;


	public OptionPanelHolder(MenuRenderer2 r)
	{
		this.pageSize = 6;
		this.panel = createPanel(r);
	}


	public ListPanel2 getPanel()
	{
		return panel;
	}


	public void setPageSize(int size)
	{
		this.pageSize = size;
	}


	private static ListPanel2 createPanel(TextLayout2 layout)
	{
		ListPanel2 panel = new ListPanel2(Strings.getString(150), GameCanvas.centerX, GameCanvas.centerY, 3, layout);
		// One entry per label in string array 70, so the selected index follows that array's
		// order.
		String[] labels = Strings.getStringArray(70);
		for (int i = 0; i < labels.length; i++)
		{
			panel.addItem(MenuItem2.imageItem(null, labels[i]));
		}
		return panel;
	}


	public void handleInput()
	{
		if (KeyInput.isJustPressed(10))
		{
			CatanCanvas.setState(pageSize);
		}
		else if (panel.handleKeys())
		{
			int idx = panel.getSelectedIndex();
			// The setup screen for the chosen index is shown before the panel is hidden.
			CatanCanvas.showSetupScreen(idx);
			panel.hide();
		}
	}
}
