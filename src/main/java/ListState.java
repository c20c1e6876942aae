import java.util.Vector;

/**
 * Defines the {@link GameState} for end-tile selection. 
 */
public final class ListState extends GameState3 {

    /** Controls the {@link Tile} selection. */
    private final BoardCanvas view = GameFlow.getRenderer();

    /** The {@link Tile}s to traverse. */
    private final Vector items;

    /** The currently selected {@link Tile}. */
    private  Hex current;

    /** The target {@link Tile} of the selection. */
    private Hex target;

    
    /**
     * Creates a new <code>ListState</code>.
     *
     * @param parent the owner of this {@link GameState}.
     * @param items the {@link Tile}s to choose from.
     * @param current the target {@link Tile} of the selection.
     */
    public ListState(Entity parent, Vector items, Hex current) {
        super(parent, true);
        this.items = items;
        // The constructor parameter named current is the target; the selection cursor is set in
        // onEnter.
        this.target = current;
    }

    public final void onEnter() {
        // The first tile starts the selection, so items must not be empty.
        current = (Hex) items.elementAt(0);
        view.setMarkedTiles(items);
        view.setSelection(current, player.getId());
        view.centerOnTile(current);
        view.setShowDetails(true);
        CatanCanvas.setStates(0, -1);
    }

    public final void handleInput() {
        PlayerController controller = GameFlow.getCache();
        if (KeyInput.isJustPressed(4)
            || KeyInput.isJustPressed(9)) {
            view.clearSelection();
            // Moves from the selected tile to the target given at construction.
            GameFlow.sendMovePacket(player, current, target);
            view.setShowDetails(false);
            openMenu();
        } else { //move to the neighbouring tile
    		Hex cell;
    		// The same tile comes back when no neighbour lies in the pressed direction; the view
    		// is then left as it is.
    		if ((cell = controller.nearestCellInDirection(items, current)) != current) {
        	    view.centerOnTile(current = cell);
        	    view.setSelection(cell, player.getId());
    		}
        }
    }

    public final void onPause() {
    }
}
