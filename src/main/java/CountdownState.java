/**
 * Lets the player hand out exactly count units on a stat allocation panel. remaining starts at
 * count and, after each key the panel handles, is recomputed as count minus the panel's added
 * total; the label and CatanCanvas selection are refreshed only when that value changes. Key 4 or
 * 9 does nothing until the total equals count, then sends the counts, clears the busy flag and
 * advances the flow. onExit draws the panel, title, label and player bar.
 */
public final class CountdownState extends GameState3 {
	
	private final PlayerStatusBar assets;
	
	private final StatAllocationPanel menu;
	
	private final int count;
	
	private int remaining;
	
	private String label;
	/**
	 * Slot that onEnter restores, so key 10 re-enters with the cursor where it was.
	 */
	private int choice = 0;
	
	public CountdownState(Entity player, int count) {
		super(player, false);
		
		assets = GameFlow.getSprites();
		menu = GameFlow.getAnimator();
		
		this.count = count;
		this.remaining = this.count;
		
		// label...
		
		updateLabel();
	}
	
	private void updateLabel() {
		switch (remaining) {
		case 0:
			label = Strings.getString(163);
			break;
			
		default:
			label = Strings.getFormatted(49, String.valueOf(remaining));
			break;
		}		
	}

	public final void onEnter() {
		menu.loadWithMaxAdds(player, count);
		menu.setSelectedSlot(choice);
		
		CatanCanvas.setStates(-1, 8);
		
		GameFlow.setBusy(true);
	}
	
	public final void handleInput() {
		if (KeyInput.isJustPressed(10)) {
			choice = menu.getSelectedSlot();
			
			// remember the selected slot and enter this state again...
			
			onEnter();
		}
		else if (KeyInput.isJustPressed(4) || KeyInput.isJustPressed(9)) {
			if (count == menu.getAddedTotal()) {
				GameFlow.sendResourcePacket(player, menu.getAddedCounts());
				
				GameFlow.setBusy(false);
			}
			else {
				// not everything has been allocated yet...
				return;
			}
			
			openMenu();
		}
		else {
			menu.handleInput();
			
			if (remaining != count - menu.getAddedTotal()) {
				remaining = count - menu.getAddedTotal();
				
				updateLabel();
				
				if (remaining == 0) {
					CatanCanvas.setSelectedA(0);
				}
				else {
					CatanCanvas.setSelectedA(-1);
				}
			}
		}
	}
	
	public final void onExit() {
		menu.render();
		
		menu.drawTitle(Strings.getString(61));
		menu.drawBar(PlayerStatusBar.getPrimaryIcon());
		
		menu.drawPanel();
		menu.drawStatus(label);
		
		CatanCanvas.drawPlayerBar(player.getId());
		assets.drawLabels(player);
	}
	
}
