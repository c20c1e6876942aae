/**
 * Alternates focus between the unit selector box and board navigation for one player. onEnter
 * centres the board and opens state 1, where the box shows this player and takes input. Key 10
 * switches to state 0, which hides the box. From there key 10 ends the turn, key 9 reopens the
 * box, and other keys move through the controller.
 */
public final class MenuState2 extends GameState3 {
	
	private int state = 0;
	
	public MenuState2(Entity player) {
		super(player, true);
	}

	public final void onEnter() {
		BoardCanvas board = GameFlow.getRenderer();
		
		board.centerOnBoardCenter();
		
		setState(1);
	}
	
	public final void handleInput() {
		switch (state) {
		case 0:
			if (KeyInput.isJustPressed(10)) {
				GameFlow.endTurn(true);
			}
			else if (KeyInput.isJustPressed(9)) {
				setState(1);
			}
			else {
				PlayerController cache = GameFlow.getCache();
				
				cache.moveByKeys();
			}
			break;
			
		case 1:
			if (KeyInput.isJustPressed(10)) {
				setState(0);
			}
			else {
				UnitTabScreen box = CatanCanvas.getSession();
				
				box.handleInput();
			}
			break;
		}
	}
	
	private void setState(int state) {
		switch (state) {
		case 0: // player navigation controls are focused...
			CatanCanvas.getSession().setVisible(false);
			CatanCanvas.setStates(2, 1);
			break;
			
		case 1: // selector controls are focused...
			CatanCanvas.getSession().setUnit(player, true);
			CatanCanvas.getSession().setVisible(true);
			break;
		}
		
		this.state = state;
	}
	
	protected final void onExit() {
		switch (state) {
		case 0:
			break;
			
		// Only state 1 shows the box, so only then is it redrawn.
		case 1:
			CatanCanvas.getSession().render();
			break;
		}
	}
	
	public final void onPause() {
		// do nothing...
	}
}
