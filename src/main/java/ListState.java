import java.util.Vector;

/**
 * Defines the {@link GameState} for end-tile selection. 
 */
public final class ListState extends GameState {

    /** Controls the {@link Tile} selection. */
    private final BoardView view = GameEngine.getRenderer();

    /** The {@link Tile}s to traverse. */
    private final Vector items;

    /** The currently selected {@link Tile}. */
    private  Tile current;

    /** The target {@link Tile} of the selection. */
    private Tile target;

    
    /**
     * Creates a new <code>ListState</code>.
     *
     * @param parent the owner of this {@link GameState}.
     * @param items the {@link Tile}s to choose from.
     * @param current the target {@link Tile} of the selection.
     */
    public ListState(Player parent, Vector items, Tile current) {
        super(parent, true);
        this.items = items;
        this.target = current;
    }

    public final void onEnter() {
        current = (Tile) items.elementAt(0);
        view.setMarkedTiles(items);
        view.setSelection(current, player.getId());
        view.centerOnTile(current);
        view.setShowDetails(true);
        Hud.setStates(0, -1);
    }

    public final void handleInput() {
        PlayerController controller = GameEngine.getCache();
        if (Input.isJustPressed(4)
            || Input.isJustPressed(9)) {
            view.clearSelection();
            GameEngine.sendMovePacket(player, current, target);
            view.setShowDetails(false);
            openMenu();
        } else { //move to the neighbouring tile
    		Tile cell;
    		if ((cell = controller.nearestCellInDirection(items, current)) != current) {
        	    view.centerOnTile(current = cell);
        	    view.setSelection(cell, player.getId());
    		}
        }
    }

    public final void onPause() {
    }
}
