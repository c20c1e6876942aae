/**
 * Base class for the game's states, which take user input
 * and draw their own parts of the screen.
 */
public abstract class GameState3 {
    
    // the player for this state...
	
	protected final Entity player;

	/**
	 * When true, leave() redraws the board and sprites before the state's own drawing.
	 */
	private final boolean updatesBoard;
	
	/**
	 * Constructs a GameState.
	 * 
	 * @param player the player for this state
	 * @param update_board true if the board is redrawn when this state is left
	 */
	protected GameState3(Entity player, boolean update_board) {
		this.player = player;
		this.updatesBoard = update_board;
	}
	
	/**
	 * Constructs a generic GameState without a player, which always
	 * redraws the board when it is left.
	 * 
	 * @param update_board ignored
	 */
	public GameState3(boolean update_board) {
		// The argument is ignored: this always passes a null player and true.
		this((Entity) null, true);
	}
	
	/**
	 * Called to enter this state.
	 */
	public abstract void onEnter();
	
	public abstract void handleInput();
	
	protected void onExit() {
		// do nothing
	}
	
	public final void leave() {
		if (updatesBoard) {
			// The board is repainted before onExit() so the state's own drawing ends up on top of
			// it.
			GameFlow.getRenderer().render();
			GameFlow.getRenderer().paintBackground();
			GameFlow.getSprites().render();
		}
		
		onExit();
	}
	
	public void onPause() {
		// do nothing; implement		
	}

	public void onResume() {
		// do nothing; implement		
	}
	
	public void openMenu() {
		GameFlow.nextStep();
	}
	
	public String toString() {
		// The player may be null when the player-less constructor was used.
		String player_name = player != null ? player.getName() : "not defined";
		
		return getClass().getName() + " player: " + player_name;
	}
}
