/**
 * A fixed-size 2-slot record: two intersections, two end tiles, an optional
 * owner and a few public fields for traversals.
 */
public final class TrackState {

	private int state;
	public TrackState next;
	private Entity owner; // owning player
	private final Intersection[] pending; // connecting intersections (slots)
	private Hex[] links; // tiles at each end

	public boolean flagged;
	public boolean visited;

	public int index;

	/**
	 * A new record has empty slots and ends, no owner, and index -1, meaning none assigned.
	 */
	public TrackState() {
		state = 0;
		pending = new Intersection[2];
		owner = null;
		next = null;
		links = new Hex[2];
		index = -1;

		flagged = false;
		visited = false;
	}

	public final int getState() {
		return state;
	}

	public final void setState(int s) {
		state = s;
	}

	public final boolean hasOwner() {
		if (owner != null) {
			return true;
		}
		return false;
	}

	public final void setOwner(Entity o) {
		owner = o;
	}

	public final Entity getOwner() {
		return owner;
	}

	public final Intersection getSlot(int index) {
		// index must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
		return pending[index];
	}

	public final void setSlot(Intersection i, int index) {
		pending[index] = i;
	}

	public final Intersection otherSlot(Intersection i) {
		Intersection ret = null;
		for (int index = 0; index < pending.length; index++) {
			if (pending[index] == i) {
				// Returns the slot opposite the matching one; null if i is in neither slot.
				ret = pending[(index + 1) % pending.length];
				break;
			}
		}
		return ret;
	}

	/**
	 * For index 0: true if at least one end tile is set and not of type -2.
	 * Otherwise: true if at least one end tile is missing or of type -2.
	 */
	public final boolean hasLink(int index) {
		boolean ret = false;
		switch (index) {
			case 0:
				// An end tile counts only if it is set and its type is not -2.
				if ((links[0] != null && links[0].type != -2) || (links[1] != null && links[1].type != -2)) {
					ret = true;
				}
				break;
			default:
				// Negation of "both ends count", so any index other than 0 is true when either end
				// is unusable.
				if (!(links[0] != null && links[0].type != -2 && links[1] != null && links[1].type != -2)) {
					ret = true;
				}
		}
		return ret;
	}

	public final void setLinks(Hex l1, Hex l2) {
		links[0] = l1;
		links[1] = l2;
	}

	public final Hex getLink(int index) {
		return links[index];
	}
}
