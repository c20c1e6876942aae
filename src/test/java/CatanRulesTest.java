import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Catan (app 2): the rules the free game's jobs rest on, checked on a board the game built itself. Each test starts a
 * new free game from the main menu (CatanFreeGameTest's helpers: human and two AI players), plays the opening and
 * waits in the human's first main step, where the game waits for the human; then it calls the game's own methods
 * (Board, Board2, Entity, GameFlow) by reflection, as the packets and screens of the game call them.
 */
public class CatanRulesTest {

	static Object game() throws Throwable { return CatanFreeGameTest.game(); }

	static Object board() throws Throwable { return Emu.invoke(game(), "getBoard"); }

	static Object player(int i) throws Throwable { return CatanFreeGameTest.player(i); }

	static Object call(Object target, String name, Object... args) throws Throwable { return Emu.invoke(target, name, args); }

	static int score(Object p) throws Throwable { return (Integer) call(game(), "getTotalScore", p); }

	/** A new game, the opening played, the human's first turn rolled: its main step waits for the human. */
	static void toHumansMainStep() throws Throwable {
		// The 10 is the points to win that the victory test plays to.
		CatanFreeGameTest.newGame(10);
		CatanFreeGameTest.playUntilHumanStep("OptionsScreen", 90000);
		CatanFreeGameTest.nextRoll(2 + 10); // a 12: no 7 to handle
		CatanFreeGameTest.press(Emu.FIRE);
		CatanFreeGameTest.waitMainStep();
	}

	@After
	public void noCrash() throws Exception {
		assertNull("GameCanvas.lastError", Emu.get(CatanFreeGameTest.cls("GameCanvas"), "lastError"));
	}

	static boolean touchesLand(Object corner) throws Throwable {
		// A corner touches at most three hexes; null is off the board and type -2 is sea.
		for (int h = 0; h < 3; h++) {
			Object hex = call(corner, "getStone", h);
			if (hex != null && Emu.getInt(hex, "type") != -2) {
				return true;
			}
		}
		return false;
	}

	static Vector neighbours(Object corner) throws Throwable {
		Vector n = new Vector();
		// A corner has at most three edges; null ones lie off the board.
		for (int r = 0; r < 3; r++) {
			Object road = call(corner, "getRoad", r);
			if (road != null) {
				n.addElement(call(road, "otherSlot", corner));
			}
		}
		return n;
	}

	/**
	 * Building: a settlement may stand only on a free corner at land with no building on a neighbouring corner (the
	 * distance rule, on every corner of the board after the opening), and a new one only at the end of an own road;
	 * each piece needs all the cards of its cost (one card short: refused, and the build menu item is off), and there
	 * are 5 settlements, 4 cities and 15 roads per player.
	 */
	@Test
	public void buildingNeedsTheCostTheDistanceRuleAndAFreePiece() throws Throwable {
		toHumansMainStep();
		Vector corners = (Vector) call(board(), "getCorners");
		int free = 0;
		for (int i = 0; i < corners.size(); i++) {
			Object c = corners.elementAt(i);
			// A building on the corner itself counts as near, as one on a neighbour does.
			boolean near = (Boolean) call(c, "hasPlayer");
			Vector n = neighbours(c);
			for (int j = 0; j < n.size(); j++) {
				near |= (Boolean) call(n.elementAt(j), "hasPlayer");
			}
			boolean legal = !near && touchesLand(c);
			assertEquals("corner " + c, legal, call(c, "canBuildOn", false));
			free += legal ? 1 : 0;
		}
		// More than 10 legal corners, so the loop checked both answers of canBuildOn.
		assertTrue(free > 10);
		Object me = player(0);
		// Every corner at the end of an own road must pass the distance rule.
		Vector spots = (Vector) call(me, "collectAdjacent");
		for (int i = 0; i < spots.size(); i++) {
			assertTrue((Boolean) call(spots.elementAt(i), "canBuildOn", false));
		}

		Class<?> rules = CatanFreeGameTest.cls("Board");
		Object[][] costs = { { "roadCost", "canBuildPiece" }, { "settlementCost", "canPlaceSettlement" },
				{ "cityCost", "canBuildCity" }, { "devCardCost", "canBuyDevCard" } };
		for (Object[] kind : costs) {
			int[] cost = (int[]) Emu.get(rules, (String) kind[0]);
			// Five resources; a resource the cost does not need cannot be one short.
			for (int r = 0; r < 5; r++) {
				if (cost[r] == 0) {
					continue;
				}
				int[] hand = CatanFreeGameTest.hand(me);
				// Adding cost minus hand makes the hand exactly the cost: hand {2,0,1,0,0}, cost
				// {1,1,0,0,0} adds {-1,1,-1,0,0}.
				call(me, "addStats", CatanFreeGameTest.plus(cost, CatanFreeGameTest.neg(hand)));
				call(me, "addStatAt", r, -1);
				assertFalse(kind[0] + " short of " + r, can((String) kind[1], me));
			}
			call(me, "addStats", CatanFreeGameTest.plus(cost, CatanFreeGameTest.neg(CatanFreeGameTest.hand(me))));
			// A paid-in-full settlement may still be refused when no own road ends at a legal
			// corner.
			assertTrue(kind[0] + " paid in full", can((String) kind[1], me) || kind[1].equals("canPlaceSettlement") && spots.isEmpty());
		}
		// the build menu: road item off without the cards
		call(me, "addStats", CatanFreeGameTest.neg(CatanFreeGameTest.hand(me)));
		CatanFreeGameTest.press(CatanFreeGameTest.KEY_7);
		Object menu = CatanFreeGameTest.step();
		// With an empty hand the first and fourth build items are both off.
		assertFalse((Boolean) Emu.get(Emu.get(menu, "firstSlot"), "enabled"));
		assertFalse((Boolean) Emu.get(Emu.get(menu, "fourthSlot"), "enabled"));
		// Choosing the disabled item brings up a message and builds nothing.
		CatanFreeGameTest.press(Emu.FIRE);
		assertNotNull("refused with a message", Emu.get(CatanFreeGameTest.cls("CatanCanvas"), "activeDialog"));
		CatanFreeGameTest.press(Emu.FIRE);
		// Still only the two roads of the opening.
		assertEquals(2, vector(me, "getSlots"));

		// 5 settlements and 4 cities a player (placed with Board.placeSettlement / placeCity, unpaid)
		call(me, "addStats", new int[] { 9, 9, 9, 9, 9 });
		Object spare = null;
		for (int i = 0; i < corners.size() && spare == null; i++) {
			Object c = corners.elementAt(i);
			if ((Boolean) call(c, "canBuildOn", false)) {
				// After five settlements the next legal corner is kept for the sixth try.
				if (vector(me, "getChildren") < 5) {
					call(game(), "placeSettlement", c, me, false, false);
				} else {
					spare = c;
				}
			}
		}
		assertNotNull(spare);
		assertTrue((Boolean) call(spare, "canBuildOn", false));
		assertFalse("no sixth settlement", (Boolean) call(rules, "canPlaceSettlementAt", spare, me));
		for (int i = 0; i < 4; i++) {
			assertTrue((Boolean) call(rules, "canBuildCity", me));
			// Each city replaces the first settlement in the list.
			call(game(), "placeCity", ((Vector) call(me, "getChildren")).elementAt(0), me, false, false);
		}
		assertEquals(1, vector(me, "getChildren"));
		assertFalse("no fifth city", (Boolean) call(rules, "canBuildCity", me));
		// Four cities at 2 points and the one settlement left at 1: 4 * 2 + 1 = 9.
		assertEquals(9, score(me));
	}

	static int vector(Object p, String getter) throws Throwable { return ((Vector) call(p, getter)).size(); }

	/** A resource hex at the building (not desert, not sea). */
	static Object resourceHex(Object corner) throws Throwable {
		for (int h = 0; h < 3; h++) {
			Object hex = call(corner, "getStone", h);
			if (hex != null && Emu.getInt(hex, "type") >= 0 && Emu.getInt(hex, "type") < 5) {
				return hex;
			}
		}
		return null;
	}

	static int[][] hands() throws Throwable {
		int[][] h = new int[CatanFreeGameTest.players()][];
		for (int i = 0; i < h.length; i++) {
			h[i] = CatanFreeGameTest.hand(player(i));
		}
		return h;
	}

	/** GameFlow.announceRoll, as the roll packet calls it; waits for the flying cards to land. */
	static void produce(int sum) throws Throwable {
		call(CatanFreeGameTest.cls("GameFlow"), "announceRoll", sum);
		CatanFreeGameTest.waitTasks();
	}

	/**
	 * Production: a number pays every building on its hexes, a settlement one card and a city two; the hex under the
	 * robber pays nothing. (The human's settlement is made a city with Board.placeCity; the robber is put with
	 * Board2.setRobber.)
	 */
	@Test
	public void productionPaysSettlementsOnceCitiesTwiceButNotUnderTheRobber() throws Throwable {
		toHumansMainStep();
		Object me = player(0);
		Object town = ((Vector) call(me, "getChildren")).elementAt(0);
		Object hex = resourceHex(town);
		// The hex's number, the roll that makes it pay.
		int sum = (Integer) call(hex, "getState");
		int type = Emu.getInt(hex, "type");
		// Made a city before the snapshot, so the expected income counts 2 cards for it.
		call(game(), "placeCity", town, me, false, false);
		int[][] before = hands();
		int[][] income = CatanFreeGameTest.production(sum);
		assertTrue("the city's hex pays 2", income[0][type] >= 2);
		produce(sum);
		for (int i = 0; i < before.length; i++) {
			assertArrayEquals("player " + i, CatanFreeGameTest.plus(before[i], income[i]), CatanFreeGameTest.hand(player(i)));
		}

		call(board(), "setRobber", hex);
		assertSame("the robber stands on the city's hex", hex, call(board(), "getRobber"));
		int[][] blocked = CatanFreeGameTest.production(sum); // another own settlement can stand on that hex too
		before = hands();
		produce(sum);
		for (int i = 0; i < before.length; i++) {
			assertArrayEquals("player " + i, CatanFreeGameTest.plus(before[i], blocked[i]), CatanFreeGameTest.hand(player(i)));
		}
	}

	/** An edge at the corner that is free and leads to a corner no other player holds and not yet on the chain. */
	static Object freeEdge(Object corner, Object owner, Vector chain) throws Throwable {
		for (int r = 0; r < 3; r++) {
			Object road = call(corner, "getRoad", r);
			if (road == null || (Boolean) call(road, "hasOwner")) {
				continue;
			}
			Object next = call(road, "otherSlot", corner);
			Object holder = call(next, "getPlayer");
			// Own corners may be crossed; corners already on the chain are not, so the line never
			// loops; both ends must touch land.
			if ((holder == null || holder == owner) && !chain.contains(next) && touchesLand(next)
					&& touchesLand(corner)) {
				return road;
			}
		}
		return null;
	}

	/**
	 * Builds (Board.placeRoad, unpaid) a line of roads, on from the given line (its corners) or from one of the
	 * player's settlements, at either end, until the player's longest road is n; returns the line.
	 */
	static Vector roadTo(Object p, int n, Vector line) throws Throwable {
		Vector towns = (Vector) call(p, "getChildren");
		for (int t = 0; t < towns.size(); t++) {
			// A given line is grown as it is; otherwise each settlement in turn starts a new one.
			Vector chain = line;
			if (chain == null) {
				chain = new Vector();
				chain.addElement(towns.elementAt(t));
			}
			// Stops when the longest road reaches n or neither end can grow.
			for (boolean grown = true; grown && (Integer) call(p, "getScore") < n;) {
				grown = false;
				for (int side = 0; side < 2 && !grown; side++) {
					Object end = side == 0 ? chain.lastElement() : chain.firstElement();
					Object road = freeEdge(end, p, chain);
					if (road != null) {
						call(game(), "placeRoad", road, 0, p, false);
						if (side == 0) {
							chain.addElement(call(road, "otherSlot", end));
						} else {
							chain.insertElementAt(call(road, "otherSlot", end), 0);
						}
						grown = true;
					}
				}
			}
			if ((Integer) call(p, "getScore") >= n) {
				return chain;
			}
			if (line != null) {
				break;
			}
		}
		// The retry in the road test depends on this message starting with "no room".
		throw new AssertionError("no room for a road of " + n);
	}

	static int len(Object p) throws Throwable { return (Integer) call(p, "getScore"); }

	static int roadHolder() throws Throwable { return (Integer) call(game(), "getLongestRoadHolder"); }

	static int armyHolder() throws Throwable { return (Integer) call(game(), "getLargestArmyHolder"); }

	/** A knight played: packet 19 with card 4, as the game's screens send it (GameFlow.sendUnitPacket). */
	static void knight(Object p) throws Throwable {
		// Card 4 is counted on the player first, then the packet announces it.
		call(p, "incrementCount", 4);
		call(CatanFreeGameTest.cls("GameFlow"), "sendUnitPacket", p, 4);
		CatanFreeGameTest.waitTasks();
	}

	/**
	 * Longest road: a road of 5 takes it (2 points), an equal one does not, a longer one does; a settlement of another
	 * player on it cuts it. Largest army: 3 knights take it (2 points), as many do not, more do. (Roads and the
	 * settlement with Board.placeRoad / placeSettlement, knights with the knight packet, on the game's board.)
	 */
	@Test
	public void longestRoadAndLargestArmyMoveAsTheRulesSay() throws Throwable {
		for (int attempt = 1;; attempt++) {
			try {
				roadsAndArmies();
				return;
			} catch (AssertionError e) {
				// the random board and the AI's own pieces left no room for the roads: a new game
				if (attempt == 3 || !String.valueOf(e.getMessage()).startsWith("no room")) {
					throw e;
				}
			}
		}
	}

	void roadsAndArmies() throws Throwable {
		toHumansMainStep();
		Object me = player(0), ai = player(1), other = player(2);
		assertEquals(-1, roadHolder());
		int base = score(me);
		Vector mine = roadTo(me, 4, null);
		// The opening's roads can join the new line and carry it to 5 already.
		assertEquals(len(me) >= 5 ? 0 : -1, roadHolder());
		roadTo(me, 5, mine);
		assertEquals(0, roadHolder());
		assertEquals(base + 2, score(me));
		Vector his = roadTo(ai, len(me), null);
		// The AI may overshoot the human's length, and then it takes the road.
		assertEquals("a tie keeps it", len(ai) == len(me) ? 0 : 1, roadHolder());
		roadTo(ai, len(me) + 1, his);
		assertEquals("a longer road takes it", 1, roadHolder());
		// The 2 points went with the road.
		assertEquals(base, score(me));
		roadTo(me, len(ai) + 1, mine);
		assertEquals(0, roadHolder());
		// another player's settlement in the middle of the human's road
		Object cut = null;
		// Corners near either end are skipped, so the settlement splits the line into two parts.
		for (int i = 2; i < mine.size() - 2 && cut == null; i++) {
			if ((Boolean) call(mine.elementAt(i), "canBuildOn", false)) {
				cut = mine.elementAt(i);
			}
		}
		if (cut != null) {
			int whole = len(me);
			call(game(), "placeSettlement", cut, other, false, false);
			int left = len(me);
			assertTrue(left < whole);
			// the longest now: the human's (a tie with the AI keeps it with the human) or the AI's
			assertEquals(left >= len(ai) ? 0 : 1, roadHolder());
		}

		assertEquals(-1, armyHolder());
		int points = score(ai);
		knight(ai);
		knight(ai);
		assertEquals(-1, armyHolder());
		knight(ai);
		assertEquals(1, armyHolder());
		assertEquals(points + 2, score(ai));
		for (int i = 0; i < 3; i++) {
			knight(other);
		}
		assertEquals("a tie keeps it", 1, armyHolder());
		knight(other);
		assertEquals("more knights take it", 2, armyHolder());
		assertEquals(points, score(ai));
	}

	/**
	 * Victory: the player whose turn it is wins at the points of the rules (here 10), counting its hidden victory point
	 * cards; the winner's message comes first, then the end-of-game view; Back, Back: the human won, so the fireworks
	 * (state 28). (The victory point cards are given with Entity.incrementCount; the settlement is built with the keys.)
	 */
	@Test
	public void reachingThePointsWinsAndEndsTheGame() throws Throwable {
		Object me = null;
		Vector chain = null;
		// the random board and the AI's pieces may leave no room for two roads and a settlement: a new game
		for (int attempt = 0; attempt < 3 && chain == null; attempt++) {
			toHumansMainStep();
			me = player(0);
			chain = settlementAfterTwoRoads(me);
		}
		assertNotNull("room for a settlement", chain);
		// Seven victory point cards (card 3) on top of the two opening settlements: 2 + 7 = 9.
		for (int i = 0; i < 7; i++) {
			call(me, "incrementCount", 3);
		}
		assertEquals(9, score(me));
		// The shown score leaves the hidden cards out: only the 2 settlement points.
		assertEquals(2, call(game(), "computeScore", me));
		// a settlement at the end of the two new roads: the tenth point
		call(me, "addStats", new int[] { 3, 0, 1, 1, 3 });
		CatanFreeGameTest.buildMenu("thirdSlot");
		CatanFreeGameTest.press(Emu.FIRE);
		CatanFreeGameTest.waitTasks();
		assertEquals(10, score(me));
		Object popup = CatanFreeGameTest.step();
		// The winner's message comes first; the end-of-game view waits in the queue behind it.
		assertEquals("HintPopup2", popup.getClass().getName());
		assertEquals("MenuState2", ((Vector) Emu.get(CatanFreeGameTest.cls("GameFlow"), "pendingSteps")).firstElement()
				.getClass().getName());
		CatanFreeGameTest.press(Emu.FIRE);
		Object end = CatanFreeGameTest.step();
		assertEquals("MenuState2", end.getClass().getName());
		assertSame(me, Emu.get(end, "player"));
		CatanFreeGameTest.press(Emu.SOFT2);
		CatanFreeGameTest.press(Emu.SOFT2);
		CatanFreeGameTest.waitState(28, 20000);
		// The credits show the portrait of the winner's tier.
		assertEquals(Emu.invoke(me, "getTier"), Emu.get(CatanFreeGameTest.cls("CatanCanvas"), "creditsPortrait"));
	}

	/** Two roads from one of p's settlements to a corner where a settlement may stand, placed: that chain, or null. */
	static Vector settlementAfterTwoRoads(Object me) throws Throwable {
		Vector chain = null;
		Vector towns = (Vector) call(me, "getChildren");
		for (int t = 0; t < towns.size() && chain == null; t++) {
			Vector c = new Vector();
			c.addElement(towns.elementAt(t));
			Object first = freeEdge(towns.elementAt(t), me, c);
			if (first == null) {
				continue;
			}
			Object mid = call(first, "otherSlot", towns.elementAt(t));
			c.addElement(mid);
			Object second = freeEdge(mid, me, c);
			if (second != null && (Boolean) call(call(second, "otherSlot", mid), "canBuildOn", false)) {
				call(game(), "placeRoad", first, 0, me, true);
				call(game(), "placeRoad", second, 0, me, true);
				chain = c;
			}
		}
		return chain;
	}

	/**
	 * Trading with the bank: 4:1, 3:1 with a settlement at a 3:1 harbour, 2:1 for a harbour's own resource (the rates
	 * the bank trade screen loads, Entity.computeSlotLevels; settlements put with Board.placeSettlement).
	 */
	@Test
	public void bankRatesFollowTheHarbours() throws Throwable {
		toHumansMainStep();
		Object me = player(0);
		boolean generic = false;
		for (int i = 0; i < 2; i++) {
			// Resource 5 marks a 3:1 harbour; an opening settlement on one already gives 3:1 for
			// everything.
			generic |= (Integer) call(((Vector) call(me, "getChildren")).elementAt(i), "getResource") == 5;
		}
		int[] rates = (int[]) call(me, "computeSlotLevels");
		Vector corners = (Vector) call(board(), "getCorners");
		Object three = null, two = null;
		for (int i = 0; i < corners.size(); i++) {
			Object c = corners.elementAt(i);
			int harbour = (Integer) call(c, "getResource");
			// The first free 3:1 corner, and a 2:1 corner for a resource the player has no harbour
			// for yet.
			if (!(Boolean) call(c, "hasPlayer") && harbour == 5 && three == null) {
				three = c;
			} else if (!(Boolean) call(c, "hasPlayer") && harbour >= 0 && harbour < 5 && two == null
					&& !((Boolean) call(me, "hasLinkedOfType", harbour))) {
				two = c;
			}
		}
		assertNotNull(three);
		assertNotNull(two);
		// Without a 3:1 harbour every rate is 4, or 2 at an own 2:1 harbour, so a 3:1 settlement
		// is added.
		if (!generic && !(Boolean) call(me, "hasLinkedOfType", 5)) {
			for (int r = 0; r < 5; r++) {
				assertTrue(rates[r] == 4 || rates[r] == 2);
			}
			call(game(), "placeSettlement", three, me, false, false);
		}
		rates = (int[]) call(me, "computeSlotLevels");
		int kind = (Integer) call(two, "getResource");
		// Before its own harbour that resource trades at the 3:1 rate.
		assertEquals(3, rates[kind]);
		call(game(), "placeSettlement", two, me, false, false);
		rates = (int[]) call(me, "computeSlotLevels");
		assertEquals(2, rates[kind]);
		for (int r = 0; r < 5; r++) {
			assertTrue(rates[r] == 3 || rates[r] == 2);
		}
	}

	static boolean can(String rule, Object p) throws Throwable {
		if (rule.equals("canBuyDevCard")) {
			return (Boolean) call(game(), rule, p);
		}
		if (rule.equals("canBuildPiece")) {
			return (Boolean) call(CatanFreeGameTest.cls("Board"), rule, p, 0, true);
		}
		return (Boolean) call(CatanFreeGameTest.cls("Board"), rule, p);
	}
}
