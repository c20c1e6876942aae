/*
 * Lets the player choose one of the candidate intersections. onEnter preselects the node
 * Board2.findHighest returns, highlights every candidate and centres on it. Other keys move to the
 * controller's nearest candidate in that direction. Key 4 or 9 sends a slot packet for the
 * selection and key 10 sends nothing; both clear the selection and advance the flow.
 */
import java.util.Vector;

public final class PlacementState extends GameState3 {
	
	private final BoardCanvas board;

	private final Vector candidates;
	
	private Intersection selected;
	
	public PlacementState(Entity player, Vector candidate_positions) {
		super(player, true);
		
		this.board = GameFlow.getRenderer();
		this.candidates = candidate_positions;
	}
	
	public final void onEnter() {
		selected = Board2.findHighest(candidates);
		
		board.setHighlights(candidates, true, false, false);
		board.setSelection((Object) selected, player.getId());
		board.centerOnNode(selected);
		
		CatanCanvas.setSelectedA(0);
		CatanCanvas.setSelectedB(1);
	}
	
	public final void handleInput() {
		PlayerController cache = GameFlow.getCache();
		
		if (KeyInput.isJustPressed(10)) {
			board.clearSelection();
			openMenu();
		}
		else if (KeyInput.isJustPressed(4) || KeyInput.isJustPressed(9)) {
			board.clearSelection();
			
			INVOKE_SLOT_OP:
			{
				GameFlow.sendSlotPacket(selected, player, true);
			}
			
			openMenu();
		}
		else {
			Intersection new_pos = cache.nearestNodeInDirection(candidates, selected);
				
			// Recentres only when the controller returns a different node.
			if (new_pos != selected) {
				selected = new_pos;
				
				board.centerOnNode(new_pos);
				board.setSelection((Object) new_pos, player.getId());
			}
		}
	}
	
	public final void onPause() {
		// do nothing...
	}
	
}
