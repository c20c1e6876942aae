/*
 * Scores sites, moves and trade offers for computer-controlled players. The three table scorers
 * compare a planner's count with the highest rival count and read a table cell chosen by the
 * planner's side and clamped lead. The target finders weight each corner site's score by
 * decayFactors at the site's mark, and updateMoves stores the chosen targets and their
 * shortest-route intersections in entity.extras, which pickBestCandidate later reads for other
 * players. chooseAction calls tryAssign and evaluateMove, then returns the rival index that
 * evaluateMove copied from lastMinIndex. These static fields are shared, so lastMinIndex is only
 * meaningful straight after findMinExcluding runs.
 */
import java.util.Vector;

public final class MoveScorer {
	/**
	 * Each of the three tables is indexed first by planner.side and then by clampIndex of the
	 * planner's lead over its strongest rival. Column 6 is a tie, and column 0 means trailing by
	 * six or more.
	 */
	private static final int[][] scoreTableA = {
			{ 3, 3, 3, 8, 10, 10, 10, 8, 8, 4, 4, 1, 1 },
			{ 3, 3, 3, 11, 11, 11, 11, 8, 8, 4, 4, 1, 1 },
			{ 3, 3, 3, 3, 3, 7, 7, 7, 7, 4, 4, 1, 1 }
	};
	
	private static final int[][] scoreTableB = {
			{ 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 2, 2, 2 },
			{ 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 2, 2, 2 },
			{ 6, 6, 9, 9, 11, 11, 11, 11, 9, 9, 2, 2, 2 }
	};
	
	private static final int[][] scoreTableC = {
			{ 11, 11, 11, 9, 9, 9, 9, 9, 7, 7, 5, 5, 5 },
			{ 10, 10, 10, 9, 9, 9, 9, 9, 7, 7, 5, 5, 5 },
			{ 10, 10, 10, 10, 10, 10, 10, 8, 8, 5, 5, 5, 5 }
	};

	// Per-mille weight applied to a site's score, indexed by its mark (distance)
	private static final int[] decayFactors = {
			1000, 800, 640, 512, 410, 328, 262, 210, 168, 134, 107, 86
	};

	/**
	 * Index of the rival with the smallest mark from the latest findMinExcluding call, or -1 when
	 * no rival mark was below 999.
	 */
	private static int lastMinIndex;
	/**
	 * evaluateMove copies lastMinIndex here, and chooseAction returns it, so it names the rival
	 * from the last evaluateMove call.
	 */
	private static int lastChosen;

	static {
		String[] resourceCodes = { "L", "O", "G", "W", "B", "?" };
		lastMinIndex = -1;
		lastChosen = -1;
	}

	/**
	 * Returns 0 when lowHealth is set, else the scoreTableA cell for the lead in getFourCount.
	 * Example: own 5 against a best rival of 2 gives lead 3, index 9, and value 4 on side 0.
	 */
	public static int scoreX(Planner planner) {
		if (planner.lowHealth) {
			return 0;
		}

		Planner self = planner;
		int fourCount = planner.getFourCount();
		Vector players = GameFlow.getGame().getPlayers();
		int maxOther = 0;

		for (int k = 0; k < players.size(); k++) {
			Entity other;

			// Other players are skipped by reference. maxOther starts at 0, so negative rival
			// counts never raise it.
			if ((other = (Entity) players.elementAt(k)) != self) {
				maxOther = Math.max(maxOther, other.getFourCount());
			}
		}

		int index = clampIndex(fourCount - maxOther);

		return scoreTableA[planner.side][index];
	}

	/**
	 * Same scheme as scoreX, using getScore, the danger flag and scoreTableB.
	 */
	public static int scoreN(Planner planner) {
		if (planner.danger) {
			return 0;
		}

		Planner self = planner;
		int score = planner.getScore();
		int maxOther = 0;
		Vector players = GameFlow.getGame().getPlayers();

		for (int k = 0; k < players.size(); k++) {
			Entity other;

			if ((other = (Entity) players.elementAt(k)) != self) {
				maxOther = Math.max(maxOther, other.getScore());
			}
		}

		int index = clampIndex(score - maxOther);

		return scoreTableB[planner.side][index];
	}

	/**
	 * Same scheme using sumTotals and scoreTableC, with no early zero.
	 */
	public static int scoreD(Planner planner) {
		Planner self = planner;
		int total = planner.sumTotals();
		Vector players = GameFlow.getGame().getPlayers();
		int maxOther = 0;

		for (int k = 0; k < players.size(); k++) {
			Entity other;

			if ((other = (Entity) players.elementAt(k)) != self) {
				maxOther = Math.max(maxOther, other.sumTotals());
			}
		}

		int diff;

		// A deficit larger than 12 returns 12, which is above every scoreTableC entry. Any other
		// deficit goes through the table.
		if ((diff = total - maxOther) < -12) {
			return 12;
		}

		int index = clampIndex(diff);

		return scoreTableC[planner.side][index];
	}

	/**
	 * Maps any int to 0..12. For example, -9 becomes 0 and 2 becomes 8.
	 */
	private static int clampIndex(int value) {
		if (value < -6) {
			value = -6;
		} else if (value > 6) {
			value = 6;
		}

		return value + 6;
	}

	/**
	 * Sets lastMinIndex as a side effect. Because the comparison is strict, the lowest index wins
	 * among equal marks. With no other player it returns 999 and leaves the index at -1.
	 */
	private static int findMinExcluding(Intersection site, int player) {
		int min = 999;

		lastMinIndex = -1;

		for (int k = 0; k < GameFlow.getGame().getPlayerCount(); k++) {
			if (k == player) {
				continue;
			}

			if (site.getMark(k) < min) {
				min = site.getMark(k);
				lastMinIndex = k;
			}
		}

		return min;
	}

	/**
	 * Compares this player's mark with the closest rival's when both are at most 3. Equal marks
	 * give 10. A gap of 1 or 2 gives otherMin - mine, so the result is positive when the player is
	 * closer. Example: mine 1, rival 3 gives 2. A 0 against 3, or any mark above 3, gives 0.
	 */
	public static int evaluateMove(Intersection site, int player) {
		int otherMin = findMinExcluding(site, player);

		lastChosen = MoveScorer.lastMinIndex;

		int mine = site.getMark(player);

		if (otherMin <= 3 && mine <= 3) {
			if (mine == otherMin) {
				return 10;
			}

			if (Math.abs(otherMin - mine) <= 2) {
				return otherMin - mine;
			}
		}

		return 0;
	}

	/**
	 * Returns the corner site with the highest decay-weighted score among sites at mark 3 or less,
	 * or null if none beats the starting threshold.
	 */
	public static Intersection findBestTarget(Entity entity, Intersection exclude, boolean flag) {
		Vector candidates = GameFlow.getGame().getBoard().getCornerSites(false);

		if (entity.getType() == 1) {
			entity.applyAll(candidates,
					((Planner) entity).level >= 3);
		} else {
			entity.applyAll(candidates, true);
		}

		// The exclude site is dropped so that updateMoves can ask for a second target different
		// from the first.
		if (exclude != null && candidates.contains(exclude)) {
			candidates.removeElement(exclude);
		}

		// With flag set, only values above 50 qualify. Otherwise any value above -1 does. Ties
		// keep the earlier candidate.
		int best = flag ? 50 : -1;
		Intersection result = null;

		for (int k = 0; k < candidates.size(); k++) {
			Intersection candidate;
			int mark;

			if ((mark = (candidate = (Intersection) candidates.elementAt(k))
					.getMark(entity.getId())) > 3) {
				continue;
			}

			// For marks 2 and 3 the site is skipped when a rival is closer. Mark 3 is skipped if a
			// rival sits at 0 or 1, and mark 2 if a rival sits at 0. The check is waived only when
			// hasCount(1) and needsRefresh are both true.
			if (mark > 1
					&& (!entity.hasCount(1) || !entity.needsRefresh())) {
				int otherMin = findMinExcluding(candidate, entity.getId());

				if ((mark == 3 && otherMin < 2) || (mark == 2 && otherMin == 0)) {
					continue;
				}
			}

			int value;

			// Example: score 80 at mark 2 gives 80*640/1000 = 51, which beats the threshold of 50.
			if ((value = candidate.getScore(entity.getId()) * decayFactors[mark] / 1000) > best) {
				result = candidate;
				best = value;
			}
		}

		return result;
	}

	/**
	 * Returns -1 when no route step fits, else the rival index left by the last evaluateMove.
	 * Before returning it calls applyRoute to write the route into item.
	 */
	public static int chooseAction(Entity entity, BuildPlanItem item) {
		Intersection site = item.getTarget();
		boolean assigned;

		if (item.getPath() != null && GameFlow.getGame().canTrade()) {
			// tryAssign sets each path track's state as it goes, and a failure there aborts with
			// -1.
			if (!(assigned = tryAssign(item.getPath(), site, entity, false, null))) {
				return -1;
			}
		}

		int id = entity.getId();
		int count = item.getPath() != null ? item.getPath().size() : 0;
		// When true, applyRoute shortens the route by two tracks.
		boolean flag = entity.hasCount(1) && entity.needsRefresh();

		// A tie for the target itself takes the whole path.
		if (evaluateMove(site, id) == 10) {
			applyRoute(count, count, item, flag);

			return lastChosen;
		}

		if (count >= 1) {
			Intersection afterOne;
			int scoreOne;

			// afterOne is the intersection reached after walking all but one track from the
			// target. A buildable site there is accepted when the rival is closer by one, tied, or
			// behind by one.
			if (((scoreOne = evaluateMove(
					afterOne = walkChain(item.getPath(), site, 1),
					id)) == -1 || scoreOne == 10
					|| scoreOne == 1) && afterOne.canBuildOn(false)) {
				applyRoute(count, 1, item, flag);

				return lastChosen;
			}

			// If that site is not buildable, a rival lead of one or two still commits one step.
			if ((scoreOne == -1 || scoreOne == -2) && !afterOne.canBuildOn(false)) {
				applyRoute(count, 1, item, flag);

				return lastChosen;
			}

			if (count >= 2) {
				Intersection afterTwo;
			int scoreTwo;

				// The two-step checks only pass when flag is set.
				if ((scoreTwo = evaluateMove(
						afterTwo = walkChain(item.getPath(), site, 2),
						id)) == -2 && afterTwo.canBuildOn(false)
						&& flag) {
				applyRoute(count, 2, item, flag);

					return lastChosen;
				}

				if ((scoreTwo == -2 || scoreTwo == -1 || scoreTwo == 10)
						&& !afterTwo.canBuildOn(false) && flag) {
				applyRoute(count, 2, item, flag);

					return lastChosen;
				}

			}
		}

		return -1;
	}

	/**
	 * Follows size - steps tracks from start, stepping each time to the slot that is not the
	 * current intersection. steps 0 reaches the far end, and steps >= size returns start.
	 * Consecutive tracks must share an endpoint.
	 */
	public static Intersection walkChain(Vector path, Intersection start, int steps) {
		int size = path.size();
		Intersection current = start;

		for (int k = 0; k < size - steps; k++) {
			TrackState link = (TrackState) path.elementAt(k);

			if (link.getSlot(0) == current) {
				current = link.getSlot(1);
			} else {
				current = link.getSlot(0);
			}
		}

		return current;
	}

	/**
	 * A partial route gets steps + 1 tracks. A full route gets count tracks and reverse = true.
	 * Example: count 5 and steps 2 gives len 3, but with flag set the length drops by 2, flooring
	 * at 0.
	 */
	private static void applyRoute(int count, int steps, BuildPlanItem item, boolean flag) {
		int len;
		int dir = -1;
		boolean reverse = false;

		if (steps < count) {
			len = steps + 1;
		} else {
			len = count;
			reverse = true;
		}

		if (flag) {
			len = Math.max(0, len - 2);
		}

		if (len > 0) {
			// The direction comes from the last path track's state. When len ends up 0 it stays
			// -1.
			dir = ((TrackState) item.getPath().lastElement()).getState();
		}

		item.setRoute(dir, len, reverse);
	}

	/**
	 * Clears extras, then records up to two targets. A second target is searched only when a first
	 * one was found, and it excludes the first.
	 */
	public static void updateMoves(Entity entity, Board2 graph) {
		entity.extras.removeAllElements();

		Intersection target;

		if ((target = findBestTarget(entity, null, true)) != null) {
			buildPaths(target, entity, graph);

			Intersection second;

			if ((second = findBestTarget(entity, target, true)) != null) {
				buildPaths(second, entity, graph);
			}
		}
	}

	/**
	 * When exclude is given, the updateGameStateFor(…, 8) call is paired with the closing call
	 * using null and 999. Both are gated on the same test, so the state is always restored before
	 * returning.
	 */
	public static Intersection pickBestCandidate(Entity entity, Vector exclude) {
		Board board = GameFlow.getGame();

		if (exclude != null) {
			board.updateGameStateFor(entity, exclude, 8);
		}

		Vector candidates = board.getBoard().getCornerSites(false);

		if (entity.getType() == 1) {
			entity.applyAll(candidates,
					((Planner) entity).level >= 3);
		} else {
			entity.applyAll(candidates, true);
		}

		if (exclude != null) {
			for (int k = 0; k < exclude.size(); k++) {
				if (candidates.contains(exclude.elementAt(k))) {
					candidates.removeElement(exclude.elementAt(k));
				}
			}
		}

		for (int k = 0; k < board.getPlayerCount(); k++) {
			Entity other;

			if ((other = board.getPlayer(k)) != entity) {

				for (int k1 = 0; k1 < candidates.size(); k1++) {
					Intersection site;
					int mark;

					// Sites at mark above 4 that another player already holds in extras are
					// removed. The k1-- keeps the index on the element that shifted into the
					// removed slot.
					if ((mark = (site = (Intersection) 
							candidates.elementAt(k1)).getMark(entity.getId())) > 4
							&& other.extras.contains(site)) {
						candidates.removeElementAt(k1);
						k1--;
					}
				}
			}
		}

		Intersection best = null;
		int bestValue = 50;

		// The first pass uses threshold 50 and the second uses 6. Within each pass, marks 4 to 7
		// are tried in increasing order, and the search stops at the first mark level that yields
		// a site. Marks below 4 are never chosen here. Example: mark 5 with score 200 gives 65 and
		// wins in the first pass.
		for (int k1 = 0; k1 < 2 && best == null; ++k1) {
			for (int k2 = 4; k2 < 8 && best == null; ++k2) {
				for (int k3 = 0; k3 < candidates.size(); ++k3) {
					Intersection site;
					int mark;
					int value;

					if ((mark = (site = (Intersection) 
							candidates.elementAt(k3)).getMark(entity.getId())) == k2 &&
							(value =
							site.getScore(entity.getId()) * 
							decayFactors[mark] / 1000) > bestValue) {
						best = site;
						bestValue = value;
					}
				}
			}

			bestValue = 6;
		}

		if (exclude != null) {
			board.updateGameStateFor(entity, null, 999);
		}

		return best;
	}

	/**
	 * Picks the highest-scoring child site, halving the score when the game state is nonzero and
	 * the site has a completed stone. Scores of 0 or less never win, so the result can be null.
	 */
	public static Intersection pickBestNeighbor(Entity entity) {
		Vector candidates = entity.getChildren();

		entity.applyAll(candidates, false);

		Intersection best = null;
		int bestValue = 0;

		for (int k = 0; k < candidates.size(); ++k) {
			Intersection site;
			int value = (site = (Intersection) candidates.elementAt(k))
					.getScore(entity.getId());

			if (GameFlow.getGame().getGameState() != 0
					&& site.hasCompletedStone()) {
				value /= 2;
			}

			if (value > bestValue) {
				best = site;
				bestValue = value;
			}
		}

		return best;
	}

	/**
	 * Returns the shortest route found from any edge intersection, an empty vector if none is
	 * found, and stops early at length 1. Ties keep the first route found.
	 */
	public static Vector collectPaths(Intersection site, Entity entity, boolean flag) {
		Vector edges = Board2.allEdges(entity);
		Vector result = new Vector();
		int best = 999;

		for (int k = 0; k < edges.size(); k++) {
			Vector route;

			if ((route = GameFlow.getGame().getBoard()
					.searchRoute((Intersection) edges.elementAt(k), site, entity,
							flag)) != null) {
				if (route.size() < best) {
					result = route;
					best = route.size();
				}

				if (best == 1) {
					return result;
				}
			}
		}

		return result;
	}

	/**
	 * Keeps every route that ties for the shortest length. If an edge is the site itself, the
	 * route list is cleared and best becomes 0.
	 */
	private static void buildPaths(Intersection site, Entity entity, Board2 graph) {
		Vector edges = Board2.allEdges(entity);
		Vector routes = new Vector(5);
		int best = 999;

		for (int k = 0; k < edges.size(); ++k) {
			Intersection candidate;

			if ((candidate = (Intersection) edges.elementAt(k)) == site) {
				routes.removeAllElements();
				best = 0;
				break;
			}

			Vector route;

			if ((route = graph.searchRoute(candidate, site, entity, true)) != null
					&& route.size() <= best) {
				if (route.size() < best) {
					routes.removeAllElements();
					best = route.size();
				}

				routes.addElement(route);
			}
		}

		// best < 999 means the site is reachable, so the site is appended to extras. Each
		// intersection on the kept routes is then walked from the site end via otherSlot and added
		// only if it is not already present.
		if (best < 999) {
			Intersection cur = site;

			entity.extras.addElement(site);

			if (best > 0)
				for (int k = 0; k < routes.size(); k++) {
					Vector route = (Vector) routes.elementAt(k);

					cur = site;

					for (int k2 = 0; k2 < route.size(); k2++) {
						TrackState track;

						cur = (track = (TrackState) route.elementAt(k2))
								.otherSlot(cur);

						if (entity.extras.indexOf(cur) == -1) {
							entity.extras.addElement(cur);
						}
					}
				}
		}
	}

	// Walks the chain backwards from its end, choosing a state (0 or 1) for every track
	public static boolean tryAssign(Vector chain, Intersection start, Entity owner, boolean allowSwap, int[] assigned) {
		boolean ok = true;
		int mode = -1;
		// cur starts at the far end of the chain, matching the loop that runs from the last track
		// down to index 0.
		Intersection cur = walkChain(chain, start, 0);
		int forced = 0;

		// For tracks 0..idx, rightAll becomes 1 only if every track has link 1. leftAll becomes 1
		// if any track lacks link 0.
		for (int idx = chain.size() - 1; idx >= 0; --idx) {
			int len1 = idx + 1;
			Vector chainA = chain;
			int j = 0;
			int rightScan;

			while (true) {
				if (j >= len1) {
					rightScan = 1;
					break;
				}

				TrackState probe;

				if ((!(probe = (TrackState) chainA.elementAt(j))
						.hasLink(1))) {
					rightScan = 0;
					break;
				}

				j++;
			}

			int rightAll = rightScan;
			int len2 = idx + 1;
			Vector chainB = chain;
			int k2 = 0;
			int leftScan;

			while (true) {
				if (k2 >= len2) {
					leftScan = 0;
					break;
				}

				TrackState probe;

				if (!(probe = (TrackState) chainB.elementAt(k2))
						.hasLink(0)) {
					leftScan = 1;
					break;
				}

				k2++;
			}

			int leftAll = leftScan;
			TrackState track = (TrackState) chain.elementAt(idx);
			boolean linked1 = cur.isLinkedTo(1, owner);
			boolean linked0 = cur.isLinkedTo(0, owner);
			// The first track picks the initial mode. On later tracks the mode may switch only
			// when allowSwap is set, the site is buildable and forced is 0. Any other track resets
			// forced to 0.
			decide: {
				if (mode == -1) {
					fallback: {
						scan: {
							if (rightAll == 0) {
								if (leftAll != 0) {
									Vector chainC = chain;
									int k3 = chain.size() - 1;

									// Scans from the chain's end past tracks that have both links.
									// If the first one-sided track lacks link 1, control falls
									// through to the linked0 test. Otherwise it jumps to the
									// mode-1 test.
									while (true) {
										int res;

										if (k3 >= 0) {
											TrackState top;

											if (!(top = (TrackState) chainC
													.elementAt(k3)).hasLink(1)) {
												res = 0;
											} else {
												if (top.hasLink(0)) {
													k3--;
													continue;
												}

												res = 1;
											}
										} else {
											res = 1;
										}

										if (res == 0)
											break;

										break scan;
									}
								}

								// An existing link-0 connection skips the mode-1 test and goes
								// straight to mode 0.
								if (linked0) {
									break fallback;
								}
							}
						}

						if (track.hasLink(1)
								&& (linked1
								|| (cur.canBuildOn(false) && allowSwap))
								&& (leftAll != 0
								|| (cur
										.isLinkedTo(1, owner) && (!cur
												.canBuildOn(false) || chain
												.size() <= 1)))) {
							mode = 1;
							// forced ends up 0 when cur belongs to another player and is already
							// linked, unbuildable or preferred. A nonzero forced at the end fails
							// any chain longer than one track.
							forced = cur.getPlayer() != owner
									&& (linked1
											|| !cur.canBuildOn(false) || isPreferredLink(
											owner, track, 1)) ? 0 : 1;
							break decide;
						}
					}

					// The break here leaves the track loop, and ok stays false.
					if (!linked0 && !cur.canBuildOn(false)) {
						ok = false;
						break;
					}

					mode = 0;
					forced = cur.getPlayer() != owner
							&& (linked0 || !cur.canBuildOn(false)) ? 0 : 1;
				} else if (mode == 0
						&& allowSwap && leftAll != 0
						&& track.hasLink(1)
						&& cur.canBuildOn(false) && forced == 0) {
					mode = 1;
					forced = 1;
				} else if (mode == 1
						&& allowSwap
						&& ((leftAll == 0 && rightAll == 0)
						|| !track.hasLink(1))
						&& track.hasLink(0)
						&& cur.canBuildOn(false) && forced == 0) {
					mode = 0;
					forced = 1;
				} else {
					forced = 0;
				}
			}

			if (!track.hasLink(mode)) {
				ok = false;

				break;
			}

			if (assigned != null) {
				assigned[idx] = mode;
			}

			// States are written as the loop goes, so tracks already processed keep their new
			// state when a later track fails.
			track.setState(mode);
			cur = track.otherSlot(cur);
		}

		if (forced != 0 && chain.size() != 1) {
			ok = false;
		}

		return ok;
	}

	/**
	 * Returns false for owned tracks. Otherwise it returns true only if the track has link mode
	 * and one endpoint is the entity's, or an unoccupied endpoint has another road owned by the
	 * entity whose state equals mode.
	 */
	public static boolean isPreferredLink(Entity entity, TrackState track, int mode) {
		if (track.hasOwner()) {
			return false;
		}

		boolean found = false;

		for (int k = 0; k < 2; k++) {
			Intersection node;

			if ((node = track.getSlot(k)).getPlayer() == entity) {
				found = true;
				break;
			}

			if (!node.hasPlayer()) {
				for (int k3 = 0; k3 < 3; k3++) {
					TrackState other;

					if ((other = node.getRoad(k3)) != null
							&& other != track
							&& other.getOwner() == entity) {
						int state;

						if ((state = other.getState()) == mode) {
							found = true;
							break;
						}
					}
				}
			}
		}

		if (found && track.hasLink(mode)) {
			return true;
		}

		return false;
	}

	/**
	 * True when either of the track's links is the board's pirate hex. It is false when no pirate
	 * is set.
	 */
	public static boolean touchesSpecial(TrackState track) {
		Hex hex = GameFlow.getGame().getBoard()
				.getPirate();

		if (hex == null) {
			return false;
		}

		if (track.getLink(0) != hex
				&& track.getLink(1) != hex) {
			return false;
		}

		return true;
	}

	/**
	 * Sums production on this hex for each distinct threatening player on its six fields.
	 * Production is doubled when sumTotals is 4 or less and multiplied by 1.5 when it is 5 or 6.
	 * Players whose type is not 1 gain value*(threatWeight-1)/8. Example: production 4 and total 5
	 * give 6, and weight 5 then adds 3, for 9.
	 */
	public static int sumThreatScore(Hex hex, Vector threats, int threatWeight) {
		Vector unique = new Vector(threats.size());

		for (int k = 0; k < 6; ++k) {
			Intersection site;

			if ((site = hex.getField(k)).hasPlayer()
					&& threats.contains(site.getPlayer())
					&& !unique.contains(site.getPlayer())) {
				unique.addElement(site.getPlayer());
			}
		}

		int total = 0;

		for (int k = 0; k < unique.size(); ++k) {
			Entity entity = (Entity) unique.elementAt(k);
			int value = hex.getProduction(entity);

			// Totals are recomputed before sumTotals reads them.
			entity.computeTotals();

			int sumTotal;

			if ((sumTotal = entity.sumTotals()) <= 4) {
				value <<= 1;
			} else if (sumTotal > 4 && sumTotal <= 6) {
				value = value * 3 / 2;
			}

			if (entity.getType() != 1) {
				value += value * (threatWeight - 1) / 8;
			}

			total += value;
		}

		return total;
	}

	/**
	 * The result length follows arr, so other must be at least as long.
	 */
	public static int[] subtractArrays(int[] arr, int[] other) {
		int length;
		int[] result = new int[length = arr.length];

		for (int k = 0; k < length; k++) {
			result[k] = arr[k] - other[k];
		}

		return result;
	}

	public static int[] addArrays(int[] arr, int[] other) {
		int length;
		int[] result = new int[length = arr.length];

		for (int k = 0; k < length; k++) {
			result[k] = arr[k] + other[k];
		}

		return result;
	}

	public static void addInPlace(int[] arr, int[] other) {
		for (int k = 0; k < arr.length; k++) {
			arr[k] += other[k];
		}
	}

	public static int[] scaleArray(int[] arr, int factor) {
		int length;
		int[] result = new int[length = arr.length];

		for (int k = 0; k < length; k++) {
			result[k] = arr[k] * factor;
		}

		return result;
	}

	public static int[] clampNonNegative(int[] arr) {
		int length;
		int[] result = new int[length = arr.length];

		for (int k = 0; k < length; k++) {
			if (arr[k] < 0) {
				result[k] = 0;
			} else {
				result[k] = arr[k];
			}
		}

		return result;
	}

	/**
	 * Subtracts the base stats, clamps negatives to zero and passes the result to
	 * MenuRenderer2.sum.
	 */
	public static int scoreArray(Entity entity, int[] arr) {
		int[] diff;
		int[] clamped;

		return MenuRenderer2
				.sum(clamped = clampNonNegative(diff = subtractArrays(arr,
						entity.getBaseStats())));
	}

	// Insertion sort by descending priority
	public static void sortByKey(Vector vector) {
		// Each item moves in front of the first earlier item with a lower priority. Equal
		// priorities keep their order.
		for (int k = 1; k < vector.size(); ++k) {
			BuildPlanItem item;
			int key = (item = (BuildPlanItem) vector.elementAt(k))
					.getPriority();

			for (int k1 = 0; k1 < k; ++k1) {
				if (((BuildPlanItem) vector.elementAt(k1))
						.getPriority() < key) {
					vector.removeElementAt(k);
					vector.insertElementAt(item, k1);
					break;
				}
			}
		}
	}

	/**
	 * total sums (requested - offered) * delta over the five resources and is floored at 1.
	 * Example: requested {1,…}, offered {0,2,…} and deltas {3,-1,…} give 3 + 2 = 5.
	 */
	public static int scoreCandidate(Entity entity, TradeOffer offer, int[] deltas, TradeOffer other) {
		int total = 0;

		for (int k = 0; k < 5; k++) {
			int partial;

			total = (partial = total + offer.requestedAmounts[k] * deltas[k])
					- offer.offeredAmounts[k] * deltas[k];
		}

		int max = Math.max(1, total);

		if (other != null) {
			// A repeat of other scores at once. An offer that offers nothing other requested
			// scores 0.
			if (offer.sameAs(other)) {
				return max;
			}

			int overlap = 0;

			for (int k = 0; k < 5; k++) {
				if (other.requestedAmounts[k] > 0 && offer.offeredAmounts[k] > 0) {
					overlap++;
				}
			}

			if (overlap == 0) {
				return 0;
			}
		}

		if (offer.requestedTotal > offer.offeredTotal * 3) {
			return 0;
		}

		if (!entity.canAfford(offer.requestedAmounts)) {
			return 0;
		}

		int lacking = 0;

		for (int k = 0; k < 5; k++) {
			if (offer.offeredAmounts[k] > 0 && deltas[k] < 0) {
				lacking++;
			}
		}

		int supplying = 0;

		for (int k = 0; k < 5; k++) {
			if (offer.requestedAmounts[k] > 0 && deltas[k] > 0) {
				supplying++;
			}
		}

		// supplying counts resource kinds, not amounts, so an offer requesting two cards needs two
		// distinct requested kinds with positive delta.
		if (lacking >= 1 && supplying >= offer.requestedTotal) {
			if (offer.requestedTotal >= 2) {
				for (int k = 0; k < 5; k++) {
					if (offer.requestedAmounts[k] >= 2 && entity.hasLinkedOfType(k)) {
						return 0;
					}
				}
			}

			int reduced;

			// Rejects a trade that takes in more than it gives when the entity's stat sum is above
			// 7 both before and after the trade.
			if (offer.requestedTotal > offer.offeredTotal
					&& entity.sumStats() > 7
					&& (reduced = entity.sumStats()
							- offer.requestedTotal
							+ offer.offeredTotal) > 7) {
				return 0;
			}

			return max;
		}

		return 0;
	}

	/**
	 * give takes min(available, requested) where delta is positive, and take uses the offered
	 * amount where delta is negative. With no give it returns null. With an empty take it asks for
	 * the most negative delta kind, in an amount equal to the give total, provided the source
	 * holds some of it.
	 */
	public static TradeOffer buildCandidate(Entity entity, TradeOffer offer, int[] deltas, int[] available) {
		int[] give = new int[5];
		int[] take = new int[5];

		for (int k = 0; k < 5; ++k) {
			if (deltas[k] > 0) {
				give[k] = Math.min(available[k], offer.requestedAmounts[k]);
			}

			if (deltas[k] < 0) {
				take[k] = offer.offeredAmounts[k];
			}
		}

		int sumGive;

		if ((sumGive = MenuRenderer2.sum(give)) == 0) {
			return null;
		}

		if (MenuRenderer2.sum(take) == 0) {
			int idx;

			if ((idx = indexOfMin(deltas, true)) == -1) {
				return null;
			}

			if (offer.source.getStat(idx) <= 0) {
				return null;
			}

			take[idx] = sumGive;
		}

		int[] order = deltas;
		int[] giveA = give;
		int[] takeA = take;
		int sumG = MenuRenderer2.sum(giveA);
		int sumT = MenuRenderer2.sum(takeA);
		int[] rank = MenuRenderer2.copyArray(order);

		// Trim the highest-ranked give amounts until both sides balance
		while (sumG > sumT) {
			int best = 0;
			int bestIdx = -1;

			for (int k = 0; k < 5; k++) {
				if (giveA[k] > 0 && (rank[k] > best
						|| (rank[k] == best && Board.rng.nextInt(2) == 0))) {
					best = rank[k];
					bestIdx = k;
				}
			}

			rank[bestIdx] = -1;
			giveA[bestIdx] -= Math.min(giveA[bestIdx], sumG - sumT);
			sumG = MenuRenderer2.sum(giveA);
		}

		return new TradeOffer(entity, take, give);
	}

	/**
	 * Ties are broken by a coin flip from Board.rng, so equal minima do not always yield the first
	 * index. It returns -1 when nothing qualifies.
	 */
	public static int indexOfMin(int[] values, boolean onlyNegative) {
		int min = 99999;
		int minIndex = -1;

		for (int k = 0; k < values.length; k++) {
			if ((values[k] < 0 || !onlyNegative)
					&& (values[k] < min || (values[k] == min && Board.rng.nextInt(2) == 0))) {
				min = values[k];
				minIndex = k;
			}
		}

		return minIndex;
	}
}
