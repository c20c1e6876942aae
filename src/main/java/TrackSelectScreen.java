import java.util.Vector;

public final class TrackSelectScreen extends GameState3
{
  private final BoardCanvas view = GameManager.getRenderer();
  private Vector items;
  private Edge selected;
  private Edge candidate;
  private int state = 0;
  
  public TrackSelectScreen(Player player) {
    super(player, true);
  }

  public final void onEnter() { MainCanvas.setStates(0, 1);
    setState(1);
  }

  private void setState(int state)
  {
    this.state = state;
    switch (this.state) {
    case 1: 
      items = Board2.getRouteEdges(player);
      if (items.contains(player.getSelectedSlot())) {
        selected = player.getSelectedSlot();
      } else {
        selected = ((Edge)items.elementAt(0));
        player.setSelectedSlot(selected);
      }
      view.setEdgeHighlights(items, 1, true);
      view.setSelection(selected, player.getId());
      view.centerOnEdge(selected);
      break;
    case 2: 
      items = Board2.edgesOf(1, player);
      candidate = selected;
      player.setSelectedSlot(candidate);
      view.setEdgeHighlights(items, 1, false);
      view.setSelection(candidate, player.getId());
      view.centerOnEdge(candidate);
    }
  }
  
  public final void handleInput() {
    EdgeNavigator controller = GameManager.getCache();
    switch (state) {
    case 1: {
      if (Input.isJustPressed(10)) {
        view.clearSelection();
        openMenu();
        return;
      }
      if ((Input.isJustPressed(4)) ||
        (Input.isJustPressed(9))) {
        view.clearSelection();
        GameManager.sendUnitTransfer(selected, player);
        setState(2);
        return;
      }
      Edge edge = controller.nearestEdgeInDirection(items, selected);
      if (edge != selected) {
        selected = edge;
        player.setSelectedSlot(edge);
        view.centerOnEdge(selected);
        view.setSelection(selected, player.getId());
      }
      break;
    }
    case 2: {
      if (Input.isJustPressed(10)) {
        view.clearSelection();
        GameManager.sendTransferPacket(selected, 1, player, false);
        openMenu();
        return;
      }
      if ((Input.isJustPressed(4)) ||
        (Input.isJustPressed(9))) {
        view.clearSelection();
        GameManager.sendTransferPacket(candidate, 1, player, false);
        openMenu();
        return;
      }
      Edge edge = controller.nearestEdgeInDirection(items, candidate);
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
