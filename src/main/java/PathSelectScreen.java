/*
 * Lets the player move a selection over a set of path nodes on the board and confirm one, which is
 * sent as a slot packet. onEnter starts at Board2.findHighest of the nodes, highlights them and
 * centres the view. handleInput moves the selection either to the nearest path node in the pressed
 * direction or by free steering, depending on autoSelect. onExit repaints the board with the final
 * node highlighted.
 */
import java.util.Vector;

// Screen for choosing a target node along a path.
public final class PathSelectScreen extends GameState3
{
	private final BoardCanvas session;

	private final Vector pathNodes;
	private final boolean reverse;
	private final boolean autoSelect;
	private final boolean allowConfirm;

	private Intersection current;


	public PathSelectScreen(Entity player, Vector pathNodes, boolean reverse, boolean autoSelect, boolean allowConfirm)
	{
		super(player, false);
		this.session = GameFlow.getRenderer();
		this.pathNodes = pathNodes;
		this.reverse = reverse;
		this.autoSelect = autoSelect;
		this.allowConfirm = allowConfirm;
	}


	public void onEnter()
	{
		this.current = Board2.findHighest(pathNodes);
		session.setHighlights(pathNodes, false, false, !autoSelect);
		session.setSelection(current, player.getId());
		session.centerOnNode(current);
		CatanCanvas.setSelectedA(0);
		CatanCanvas.setSelectedB(allowConfirm ? 1 : -1);
	}


	public void handleInput()
	{
		PlayerController cache = GameFlow.getCache();
		if (KeyInput.isJustPressed(10) && allowConfirm)
		{
			session.clearSelection();
			openMenu();
			return;
		}
		if (KeyInput.isJustPressed(9) || KeyInput.isJustPressed(4))
		{
			// With reverse set, only the settlement rule is checked, so the node need not be in
			// pathNodes. Otherwise it must be in the path and buildable. A refused confirm changes
			// nothing.
			if (reverse)
			{
				if (Board.canPlaceSettlementAt(current, player))
				{
					session.clearSelection();
					GameFlow.sendSlotPacketAlt(current, player, reverse);
					openMenu();
					return;
				}
			}
			else if (pathNodes.contains(current) && current.canBuildOn(false))
			{
				session.clearSelection();
				GameFlow.sendSlotPacketAlt(current, player, reverse);
				openMenu();
				return;
			}
		}
		else
		{
			Intersection next;
			if (autoSelect)
			{
				next = cache.nearestNodeInDirection(pathNodes, current);
			}
			else
			{
				next = PlayerController.steerAtNode(player);
			}
			// The view is recentred and reselected only when the node actually changes.
			if (next != current)
			{
				this.current = next;
				session.centerOnNode(current);
				session.setSelection(current, player.getId());
			}
		}
	}


	public void onPause()
	{
	}


	protected void onExit()
	{
		GameFlow.getRenderer().render();
		Intersection n = current;
		session.highlightNode(n, false, n.canBuildOn(false), player.getId());
		GameFlow.getRenderer().paintBackground();
		GameFlow.getSprites().render();
	}
}
