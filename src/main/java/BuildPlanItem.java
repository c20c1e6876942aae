import java.util.Vector;

// Single build action queued in an agent plan.
public final class BuildPlanItem
{
	private final static int ACTION_SETTLEMENT = 1;
	private final static int ACTION_CITY       = 2;
	private final static int ACTION_ROAD       = 3;
	private final static int ACTION_DEVCARD    = 4;

	/**
	 * This array is indexed by type. Type 0 prints "Undefined", and a type above 4 makes toString
	 * throw.
	 */
	private final static String[] actionNames = {
		"Undefined",
		"Settlement",
		"City",
		"Road",
		"Devcard"
	};

	private int type;
	private Entity owner;
	private Intersection target;
	private int priority;
	private Vector path;
	private int pathOffset;
	private int direction;
	private int length;
	private boolean reversed;


	public BuildPlanItem(int type, Entity owner)
	{
		this.type = type;
		this.priority = 100;
		this.owner = owner;
	}


	public int getType()
	{
		return type;
	}


	public Intersection getTarget()
	{
		return target;
	}


	public void setTarget(Intersection target)
	{
		this.target = target;
	}


	public void setRoute(int direction, int length, boolean reversed)
	{
		this.direction = direction;
		this.length = length;
		this.reversed = reversed;
	}


	public Vector getPath()
	{
		return path;
	}


	public void setPath(Vector path)
	{
		this.path = path;
	}


	public void setPathOffset(int offset)
	{
		this.pathOffset = offset;
	}


	public int getPathOffset()
	{
		return pathOffset;
	}


	public int getPriority()
	{
		return priority;
	}


	public void setPriority(int priority)
	{
		this.priority = priority;
	}


	// Resources this action needs. With the flag set the whole path is costed (and a settlement's
	// cost added for a settlement); otherwise only the step at the path's end is costed.
	public int[] getResources(boolean path)
	{
		switch (type)
		{
			case ACTION_SETTLEMENT:
				if (this.path != null)
				{
					int[] result = computeResources(path);
					if (path) MoveScorer.addInPlace(result, Board.settlementCost);
					return result;
				}
				else
				{
					// This returns the Board array itself, so callers must not modify it. The same
					// holds for the city and devcard costs.
					return Board.settlementCost;				
				}

			case ACTION_CITY:
				return Board.cityCost;

			case ACTION_ROAD:
				// Costing a road needs a non-null path.
				return computeResources(path);

			case ACTION_DEVCARD:
				return Board.devCardCost;

			default:
				return null;
		}
	}


	// Costs the path from its last element backwards; each change between road and ship adds a
	// settlement's cost, and the first pathOffset steps are not charged.
	private int[] computeResources(boolean path)
	{
		// Without trading, every step costs one road, so 3 steps cost 3 times roadCost. pathOffset
		// and kind changes are ignored.
		if (!GameFlow.getGame().canTrade())
		{
			int size = this.path.size();
			return MoveScorer.scaleArray(Board.roadCost, size);
		}
		else
		{
			int[] request = new int[this.path.size()];
			MoveScorer.tryAssign(this.path, target, owner, true, request);

			// When the chain's start node is not the owner's, its links give the starting kind
			int state = -1;
			Intersection node = target;
			node = MoveScorer.walkChain(this.path, node, 0);
			if (node.getPlayer() != owner)
			{
				state = (node.isLinkedTo(0, owner)) ? 0 : 1;
			}

			// If there are any transitions then additional settlement resources may be required
			int[] resources = new int[5];
			int size = this.path.size();
			// Without the flag only the element at size-1 is costed.
			int start = (path) ? 0 : size - 1;
			int pathOffset = this.pathOffset;
			for (int i = size - 1; i >= start; i--)
			{
				TrackState next = (TrackState) this.path.elementAt(i);
				// Walking back over kinds ship, road, road gives one change, which adds one
				// settlementCost.
				if (state != -1 && state != next.getState())
				{
					MoveScorer.addInPlace(resources, Board.settlementCost);
				}
				state = next.getState();
				// Skipped steps still update state, so a change inside the offset is still
				// charged. Because the loop runs backwards, the offset counts from the end.
				if (pathOffset > 0)
				{
					pathOffset--;
					continue;
				}
				MoveScorer.addInPlace(resources, (state == 0) ? Board.roadCost : Board.shipCost);
			}
			return resources;
		}
	}


	// Cost from the recorded route for settlements and roads, the plain cost otherwise
	public int[] getCost()
	{
		if (type == ACTION_SETTLEMENT || type == ACTION_ROAD)
		{
			// Direction 0 costs roads and anything else costs ships. For example, direction 0,
			// length 2 and reversed costs 2 roads plus a settlement.
			int[] resources = (direction == 0) ? Board.roadCost : Board.shipCost;
			resources = MoveScorer.scaleArray(resources, length);
			if (reversed)
			{
				resources = MoveScorer.addArrays(resources, Board.settlementCost);
			}
			return resources;
		}
		else
		{
			return getResources(false);
		}
	}


	public String toString()
	{
		String result = new StringBuffer().append(BuildPlanItem.actionNames[type]).append(" - priority: ").append(priority).append(",  | ").toString();
		switch (type)
		{
			case ACTION_SETTLEMENT:
				if (path != null && path.size() > 0)
				{
					result = new StringBuffer().append(result).append("with ").append(path.size()).append(" roads/ships to ").toString();
				}
				// Settlements and cities need target to be set before toString is called.
				result = new StringBuffer().append(result).append(target.toString()).toString();
				break;

			case ACTION_CITY:
				result = new StringBuffer().append(result).append(target.toString()).toString();
				break;

			case ACTION_ROAD:
				// A road item needs a non-null path here.
				int length = path.size();
				result = new StringBuffer().append(result).append("length ").append(length).toString();
				if (length > 0)
				{
					NodeChain backbone = new NodeChain(path);
					if (backbone.getHead() != null)
					{
						result = new StringBuffer().append(result).append(" end1: ").append(backbone.getHead()).append(" end2: ").append(backbone.getTail()).toString();
					}
				}
				break;
		}
		return result;
	}
}
