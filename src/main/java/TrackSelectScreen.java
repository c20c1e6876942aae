/*
 * Lets a player pick a board edge in two phases. In state 1 the player moves over their route
 * edges; confirming with key 4 or 9 sends a unit transfer and moves to state 2. In state 2 the
 * player moves over the edges Board2.edgesOf(1, player) returns, starting from the chosen edge.
 * Confirming sends a transfer packet for the new candidate, and key 10 sends one for the state-1
 * edge; both then open the menu. Directional movement is resolved by
 * PlayerController.nearestEdgeInDirection, and each move also updates the player's selected slot
 * and the view.
 */
import java.util.Vector;

public final class TrackSelectScreen extends GameState3
{
  private final BoardCanvas view = GameFlow.getRenderer();
  private Vector items;
  /**
   * Edge chosen in state 1; it stays fixed during state 2.
   */
  private TrackState selected;
  private TrackState candidate;
  /**
   * Stays 0 until onEnter, and handleInput ignores every key in state 0.
   */
  private int state = 0;
  
  public TrackSelectScreen(Entity player) {
    super(player, true);
  }

  public final void onEnter() { CatanCanvas.setStates(0, 1);
    setState(1);
  }

  private void setState(int state)
  {
    this.state = state;
    switch (this.state) {
    case 1: 
      items = Board2.getRouteEdges(player);
      // Reuses the player's earlier slot if it is still a route edge; otherwise it falls back to
      // the first edge, which requires a non-empty list.
      if (items.contains(player.getSelectedSlot())) {
        selected = player.getSelectedSlot();
      } else {
        selected = ((TrackState)items.elementAt(0));
        player.setSelectedSlot(selected);
      }
      view.setEdgeHighlights(items, 1, true);
      view.setSelection(selected, player.getId());
      view.centerOnEdge(selected);
      break;
    case 2: 
      items = Board2.edgesOf(1, player);
      // The candidate starts at the state-1 edge, so confirming without moving targets the same
      // edge.
      candidate = selected;
      player.setSelectedSlot(candidate);
      view.setEdgeHighlights(items, 1, false);
      view.setSelection(candidate, player.getId());
      view.centerOnEdge(candidate);
    }
  }
  
  public final void handleInput() {
    PlayerController controller = GameFlow.getCache();
    switch (state) {
    case 1: {
      if (KeyInput.isJustPressed(10)) {
        view.clearSelection();
        openMenu();
        return;
      }
      if ((KeyInput.isJustPressed(4)) ||
        (KeyInput.isJustPressed(9))) {
        view.clearSelection();
        // The transfer is sent before the phase change, while selected still holds the state-1
        // edge.
        GameFlow.sendUnitTransfer(selected, player);
        setState(2);
        return;
      }
      // Updates the selection and view only when the returned edge differs from the current one.
      TrackState edge = controller.nearestEdgeInDirection(items, selected);
      if (edge != selected) {
        selected = edge;
        player.setSelectedSlot(edge);
        view.centerOnEdge(selected);
        view.setSelection(selected, player.getId());
      }
      break;
    }
    case 2: {
      if (KeyInput.isJustPressed(10)) {
        view.clearSelection();
        // Backing out of state 2 sends the packet for the state-1 edge, not for the candidate.
        GameFlow.sendTransferPacket(selected, 1, player, false);
        openMenu();
        return;
      }
      if ((KeyInput.isJustPressed(4)) ||
        (KeyInput.isJustPressed(9))) {
        view.clearSelection();
        GameFlow.sendTransferPacket(candidate, 1, player, false);
        openMenu();
        return;
      }
      TrackState edge = controller.nearestEdgeInDirection(items, candidate);
      if (edge != candidate) {
        candidate = edge;
        player.setSelectedSlot(edge);
        view.centerOnEdge(candidate);
        view.setSelection(candidate, player.getId());
      }
      break;
    }
    }
  }
}
