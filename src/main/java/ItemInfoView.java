/**
 * Builds a one-entry scrolling menu panel describing a unit. The constructor picks the label from
 * one of six locale string lists chosen by kind, with kinds 0 to 5 using lists 15 to 20, indexed
 * by the unit's tier; any other kind leaves the label null. createWidget fills the entry with the
 * tier portrait, the unit's label and two frame images picked by its row, and fitToScreen sets the
 * gap to 1 on tall screens and 4 on wide ones.
 */
public final class ItemInfoView extends Anchored {
	
	private final MenuItem item;
	private final int kind;
	private String label = null;
	
	public ItemInfoView(MenuItem item, int kind) {
		this.item = item;
		this.kind = kind;
		switch(this.kind) {
			case 5: {
				label = LocaleStrings.getStringList(20)[this.item.getTier()];
			}
			break;
			case 4: {
				label = LocaleStrings.getStringList(19)[this.item.getTier()];
			}
			break;
			case 3: {
				label = LocaleStrings.getStringList(18)[this.item.getTier()];
			}
			break;
			case 2: {
				label = LocaleStrings.getStringList(17)[this.item.getTier()];
			}
			break;
			case 1: {
				label = LocaleStrings.getStringList(16)[this.item.getTier()];
			}
			break;
			case 0: {
				label = LocaleStrings.getStringList(15)[this.item.getTier()];
			}
			break;
		}
	}
	
	public final MenuPanel createWidget() {
		MenuPanel panel;
		ItemInfoView.fitToScreen(panel = MenuPanel.createScrolling(null, this.computeX(), this.computeY(), this.getWidth(), 3, CarcassonneCanvas.game));
		panel.pendingY = 1;
		DisplayItem textItem;
		(textItem = DisplayItem.createText(label)).frames = new Object[4];
		textItem.frames[0] = GameResources.getInstance().getPortrait(item.getTier(), true);
		textItem.frames[1] = item.getLabel();
		textItem.frames[2] = SessionManager.getAudio().getTextImages()[item.getRow()];
		textItem.frames[3] = SessionManager.getAudio().getHeaderImages()[item.getRow()];
		panel.addItem(textItem);
		return panel;
	}
	
	protected final int computeX() {
		int x = SessionManager.getAudio().getScreenX();
		GameResources.getInstance();
		return x;
	}
	
	protected final int computeY() {
		GameResources.getInstance();
		int y = GameResources.getGameX();
		GameResources.getInstance();
		return y;
	}
	
	protected final int getWidth() {
		width = GameResources.portraitFrameSize;
		GameResources.getInstance();
		return width;
	}
	
	public final int getHeight() {
		return -1;
	}
	
	private static void fitToScreen(MenuPanel panel) {
		if(BaseGameCanvas.screenWidth < BaseGameCanvas.screenHeight) {
			panel.gap = 1;
		} else {
			panel.gap = 4;
		}
	}
	
	public final void placeOn(MenuPanel panel) {
		ItemInfoView.fitToScreen(panel);
		// The label and gap are refreshed on the panel's first entry before the base class places
		// it.
		panel.getItem(0).text = label;
		super.placeOn(panel);
	}
}
