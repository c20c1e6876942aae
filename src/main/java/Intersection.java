import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A board node touching up to three hexes (stones) and three roads. scores and marks are indexed
 * by player id 0..3.
 */
public final class Intersection {
	
	private Entity player = null;
	
	private final TrackState[] roads = new TrackState[3];
	private final Hex[] stones = new Hex[3];
	
	private int resource = -1;
	private boolean visited = false;
	
	private int row = -1;
	private int col = -1;
	private int corner = -1;
	private int harbor = -1;
	
	private final int scores[] = new int[4];
	
	private final int marks[] = new int[4];
	
	public int tag = -1;
	public Intersection neighbour = null;
	
	public final void setRoad(TrackState road, int road_index) {
		roads[road_index] = road;
	}

	public final int getRow() {
		return row;
	}
	
	public final int getCol() {
		return col;
	}
	
	public final int getCorner() {
		return corner;
	}
	
	public final int getResource() {
		return resource;
	}
	
	public final void setResource(int resource) {
		this.resource = resource;
	}
	
	public final boolean isVisited() {
		return visited;
	}
	
	public final void markVisited() {
		visited = true;
	}
	
	public final void setStone(Hex stone, int stone_index) {
		stones[stone_index] = stone;
		// Position data is refreshed after every stone assignment. It comes from the first stone,
		// in slot order, that lists this node among its six fields.
		syncFromStones();
	}
	
	public final TrackState getRoad(int road_index) {
		return roads[road_index];
	}
	
	public final TrackState findRoadTo(Intersection neighbor) {
		TrackState road = null;
		
		// iterate through roads, looking for the one that leads to the neighbor...
		for (int i = 0; i < roads.length; i++) {
			road = roads[i];
			
			// skip if there's no road or the other node isn't the one passed...
			if (road == null || road.otherSlot(this) != neighbor) {
				continue;
			}
			
			return road;
		}
		
		// return null if no neighbor was found...
		return null;
	}
	
	public final Hex getStone(int stone_index) {
		return stones[stone_index];
	}
	
	public final boolean hasCompletedStone() {
		boolean has_completed_stone = false;
		
		// iterate through stones looking for completed stones...
		for (int i = 0; !has_completed_stone && i < stones.length; i++) {
			
			// note: stone may be null!
			if (stones[i] != null && stones[i].hasSecondFlag()) {
				
				// found a stone that is completed!
				has_completed_stone = true;
			}
		}
		
		return has_completed_stone;
	}
	
	public final boolean hasFreeStoneSlot() {
		boolean has_free_slot = false;
		
		// iterate through stones looking for an empty or reserved slot...
		for (int i = 0; !has_free_slot && i < stones.length; i++) {
			Hex stone = stones[i];
			
			// A reserved stone (type -2) counts as a free slot here.
			if (stone == null || stone.type == -2) {
				has_free_slot = true;
			}
		}
		
		return has_free_slot;
	}
	
	public final boolean isLinkedTo(int test_state, Entity test_owner) {
		boolean linked = false;
		
		// A node owned by test_owner counts as linked whatever test_state is.
		if (player == test_owner) {
			linked = true;
		}
		else {
			TrackState road = null;

			// iterate through the roads of this node...
			for (int i = 0; !linked && i < roads.length; i++) {
				road = roads[i];
				
				// skip if there's no road here...
				if (road == null) {
					continue;
				}
				
				// return true if the test road has the same owner and state...
				if (road.getOwner() == test_owner && road.getState() == test_state) {
					linked = true;
				}
			}
		}
		
		return linked;
	}
	
	/**
	 * Every rule must hold: a set stone that is not reserved, a completed stone if
	 * must_be_founded, no occupied node one road away, and this node unoccupied.
	 */
	public final boolean canBuildOn(boolean must_be_founded) {
		boolean can_build = false;
		
		// do not build unless a stone around this node is set and not reserved...
		
		boolean founded = false;
		
		for (int i = 0; !founded && i < stones.length; i++) {
			if (stones[i] != null && stones[i].type != -2) {
				founded = true;
			}
		}
		
		if (!founded) {
			return can_build;
		}
		
		// do not build if this node is not completed and one must be...
		
		if (must_be_founded && !hasCompletedStone()) {
			return can_build;
		}
		
		// do not build next to an occupied node...
		
		for (int i = 0; i < roads.length; i++) {
			TrackState road = roads[i];
			
			// skip if no road occupies this slot...
			if (road == null) {
				continue;
			}
			
			Intersection other = road.otherSlot(this);
			
			if (other.hasPlayer()) {
				return can_build;
			}
		}
		
		// check if this spot is occupied...
		
		can_build = !hasPlayer();
		
		return can_build;
	}
	
	public final boolean hasPlayer() {
		return player != null;
	}
	
	public final Entity getPlayer() {
		return player;
	}
	
	public final void setPlayer(Entity player) {
		this.player = player;
	}
	
	public final void syncFromStones() {
		
		for (int i = 0; i < stones.length; i++) {
			Hex stone = stones[i];
			
			// skip if this slot isn't taken...
			if (stone == null) {
				continue;
			}
			
			row = stone.row;
			col = stone.col;
			
			// find corner; if this stone doesn't have us, try the next one...
			
			for (int j = 0; j < 6; j++) {
				// If no stone lists this node, corner keeps its old value and row/col come from
				// the last non-null stone.
				if (this == stone.getField(j)) {
					
					corner = j;
					
					// we're done!
					return;
				}
			}
		}
	}
	
	public final String toString() {
		return "Intersection (col: " + col + " row: " + row + " corner: " + corner + ")";
	}
	
	public final int resourceValue() {
		int resource_value = 0;
		
		for (int i = 0; i < stones.length; i++) {
			Hex stone = stones[i];
			
			// skip missing stones and types outside 0..4...
			if (stone == null || stone.type < 0 || stone.type >= 5) {
				continue;
			}
			
			resource_value += Board.diceOdds[stone.getState()];
		}
		
		return resource_value;
	}
	
	public final int getScore(int player_id) {
		return scores[player_id];
	}
	
	public final void setScore(int player_id, int score) {
		scores[player_id] = score;
	}
	
	/**
	 * Heuristic worth of this node to the player, stored in scores by player id and replacing any
	 * earlier score.
	 */
	public final void computeValue(Entity player, boolean adds) {
		int[] values = player.getValues();
		
		int best_res_value = 0;
		
		for (int i = 0; i < values.length; i++) {
			best_res_value = Math.max(best_res_value, values[i]);
		}
		
		int value = 0;
		
		Board game = GameFlow.getGame();
		
		boolean competing = false;
		
		competing_for_harbor: // determine if there's competition for a harbor, or not...
		{
			// Harbor competition is considered only while choices are pending and this node is a
			// harbor.
			if (!game.hasPendingChoices() || !game.getBoard().isHarbor(this)) {
				break competing_for_harbor;
			}
			
			// look for a stone attached to this node that is set, not blocked
			// and not special...
			
			for (int i = 0; i < stones.length; i++) {
				Hex stone = stones[i];
				
				if (stone == null || stone.type <= -3 || stone.hasFirstFlag()) {
					continue;
				}
				
				// we are competing for this harbor!
				competing = true;
				
				value += player.computeBaseValue() << 1;
				
				break competing_for_harbor;
			}
		}
		
		// Starts at 5 and drops once per missing or unavailable stone, so with three slots it ends
		// at 2..5.
		int num_free_stones = 5;
		
		for (int i = 0; i < stones.length; i++) {
			
			// missing stones, and unavailable ones when not competing, lower the count...
			
			if (stones[i] == null || (!competing && stones[i].type < 0 && !stones[i].hasFirstFlag())) {
				num_free_stones--;
				continue;
			}
			
			if (stones[i].hasFirstFlag()) {
				value += player.computeBaseValue();
			}
			else if (stones[i].type < 0) {
				
				// two thirds of the base value...
				
				value += (player.computeBaseValue() << 1) / 3;
			}
			else {
				// For state 1 the player's cost for the type replaces the dice odds.
				int dice_odds = stones[i].getState() == 1 ? player.getCost(stones[i].type) : Board.diceOdds[stones[i].getState()];
				
				if (stones[i].type == 5) {
					// Type 5 is scored from the best resource value. For example, best 3 and odds
					// 4 give 3*4*6/5 = 14.
					value += best_res_value * dice_odds * 6 / 5;
				}
				else {
					int resource_count = values[stones[i].type];
					
					value += resource_count * dice_odds;
				}
			}
		}
		
		if (game.getGameState() == 2 && game.getSetupRound() < 2) {
			// look around the reserved stones for a neighbouring tile
			// of type 1 with number 1...
			
			boolean desert_ok = false;
			
			for (int i = 0; !desert_ok && i < stones.length; i++) {
				
				if (stones[i] == null || stones[i].type != -2) {
					continue;
				}
				
				Hex stone_1 = stones[i];
				
				for (int j = 0; j < 6; j++) {
					Hex stone_2 = game.getBoard().neighborTile(stone_1.col, stone_1.row, j);
					
					if (stone_2 != null && stone_2.getState() == 1 && stone_2.type == 1) {
						desert_ok = true;
						break;
					}
				}
			}
			
			if (desert_ok) {
				// Scales by one and a half, for example 20 becomes 30.
				value = value * 6 / 4;
			}
		}
		
		if (adds) {
			// extra value for a resource the player isn't linked to yet...
			
			if (resource >= 0 && !player.hasLinkedOfType(resource)) {
				if (resource < 5) {
					if (player.hasLinkedOfType(5)) {
						// The divisor is 12 if the player is already linked to type 5, otherwise
						// 8. For example, 4 free stones, total 2 and best 3 give 24/12 = 2 or 24/8
						// = 3.
						value += (num_free_stones * player.getTotals()[resource] * best_res_value) / 12;
					}
					else {
						value += (num_free_stones * player.getTotals()[resource] * best_res_value) / 8;
					}
				}
				else {
					
					// add value for each of the first five types the player lacks...
					
					for (int i = 0; i < 5; i++) {
						if (player.hasLinkedOfType(i)) {
							continue;
						}
						
						value += (num_free_stones * player.getTotals()[i] * best_res_value) / 16;
					}
				}
			}
		}
		
		int victory_point_preference = game.getVictoryWeight();
		
		if (victory_point_preference > 0) {
			if (harbor >= 0 && player.marks[harbor] == 0 && !hasNoBuildings()) {
				int base_value = Math.max(value, value + best_res_value * 5);
				
				// For example, preference 1 and base 20 give 20 + 40/5 = 28.
				value = base_value + ((base_value * victory_point_preference) << 1) / 5;
			}
		}
		
		if (game.isTrackLongest() && resource > -1 && !hasNoBuildings()) {
			
			// find who's building the most track...
			
			Entity best = null;
			int most_track = 0;
			
			for (int i = 0; i < game.getPlayerCount(); i++) {
				Entity p = game.getPlayer(i);
				
				if (p.countLinked() > most_track) {
					most_track = p.countLinked();
					
					best = p;
				}
			}
			
			// Boosts by 5/3 (30 becomes 50) unless another player, found earlier in the order,
			// ties this player's count for the most track.
			if (best == null || best == player || most_track >= (player.countLinked() + 1)) {
				value = (value * 5) / 3;
			}
		}

		// the final result...
		
		scores[player.getId()] = value;
	}
	
	/**
	 * Ignores empty slots, reserved or blocked stones (type -2 or lower) and first-flag stones.
	 */
	private boolean hasNoBuildings() {
		boolean has_buildings = false;
		
		for (int i = 0; !has_buildings && i < stones.length; i++) {
			Hex stone = stones[i];
			
			// skip if no stone occupies this spot...
			
			if (stone == null) {
				continue;
			}
			
			// skip reserved or blocked stones and special ones...
			
			if (stone.type <= -2 || stone.hasFirstFlag()) {
				continue;
			}
			
			has_buildings = true;
		}
		
		return !has_buildings;
	}
	
	public final int getMark(int player_id) {
		return marks[player_id];
	}
	
	public final void setMark(int player_id, int mark) {
		marks[player_id] = mark;
	}
	
	/**
	 * An occupied node gets 999 for everyone and 0 for its owner. Otherwise only marks[movement]
	 * becomes 998, so movement must be 0..3.
	 */
	public final void markReachable(int movement) {
		if (hasPlayer()) {
			for (int i = 0; i < 4; i++) {
				marks[i] = 999;
			}
			
			marks[player.getId()] = 0;
		}
		else {
			marks[movement] = 998;
		}
	}
	
	/**
	 * Only a 998 mark changes; 0 and 999 stay as they are.
	 */
	public final void unmarkReachable(Entity player) {
		// turn a 998 mark of this player into 999...
		
		if (marks[player.getId()] != 998) {
			return;
		}
		
		marks[player.getId()] = 999;
	}
	
	public final void writeTo(DataOutputStream out) throws IOException {
		// Three bytes in row, col, corner order. writeByte keeps the low 8 bits, so an unset -1 is
		// written as 0xFF.
		out.writeByte(row);
		out.writeByte(col);
		out.writeByte(corner);		
	}
	
	public final int getHarbor() {
		return harbor;
	}
	
	public final void setHarbor(int harbor) {
		this.harbor = harbor;
	}

}
