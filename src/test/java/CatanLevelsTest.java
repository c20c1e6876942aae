import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Catan (app 2) level rules that the level data (LevelFactory) switches on: the points to win per level, the map
 * choice with its previews of all 16 boards, harbour reward tokens, the island bonus, fog, and numbers that are
 * discovered (with the campaign's dice queue and city limit). Keys go through the emulator (Emu); a piece is put on the
 * board with the game's own packet calls (as the tutorials do); state is read by reflection.
 */
public class CatanLevelsTest {
	static Class<?> cls(String n) throws Exception { return Emu.gameClass(n); }

	static Object inv(Object t, String n, Object... a) throws Exception { return CatanCampaignTest.inv(t, n, a); }

	static void press(int... codes) throws Exception { CatanCampaignTest.press(codes); }

	static void waitState(int s, long ms) throws Exception { CatanCampaignTest.waitState(s, ms); }

	static Object game() throws Exception { return inv(cls("GameFlow"), "getGame"); }

	static Object board() throws Exception { return inv(game(), "getBoard"); }

	static Object human() throws Exception { return inv(game(), "getPlayer", 0); }

	static Vector<?> v(Object o) { return (Vector<?>) o; }

	/** Main menu -> Free game -> New game -> Next: the map choice (12). */
	static void toMapChoice() throws Exception {
		press(Emu.DOWN, Emu.FIRE);
		waitState(7, 5000);
		press(Emu.FIRE);
		waitState(10, 5000);
		press(Emu.FIRE);
		waitState(12, 5000);
	}

	/** From the map choice at level 1: to the level, its rules (14), Start: the game (15). */
	static void startLevel(int level) throws Exception {
		// At most 30 presses, so a screen that never reaches the level fails at the assert below
		// instead of hanging.
		for (int i = 0; i < 30 && Emu.getInt(cls("LevelMapScreen"), "level") < level; i++) {
			press(Emu.RIGHT); // a key that comes while the map is rebuilt can go unseen: pressed until it is there
		}
		assertEquals(level, Emu.getInt(cls("LevelMapScreen"), "level"));
		press(Emu.FIRE);
		waitState(14, 5000);
		// Levels count from 1, so level n's points are entry n-1 of LevelFactory.emptyA.
		assertEquals(((byte[]) Emu.get(cls("LevelFactory"), "emptyA"))[level - 1], Emu.getInt(cls("GameSettings2"), "points"));
		press(Emu.FIRE); // Start
		waitState(15, 30000);
	}

	/** The game's road, or ship where no road may go, on the edge (packet 6, unpaid), with its checks. */
	static void build(Object edge) throws Exception {
		// Type 0 (road) when the edge has link 0; otherwise type 1 (ship).
		int type = (Boolean) inv(edge, "hasLink", 0) ? 0 : 1;
		inv(cls("GameFlow"), "sendTransferPacket", edge, type, human(), false);
	}

	static void waitNoTasks() throws Exception {
		Emu.waitFor(new Emu.Check() {
			public boolean ok() throws Exception {
				// The key is pressed once on each check until no task is pending.
				if (!v(Emu.get(cls("GameFlow"), "pendingTasks")).isEmpty()) {
					Emu.keys(53); // skip the animation
					return false;
				}
				return true;
			}
		}, 20000);
	}

	/** The hexes still hidden by fog. */
	static Vector<Object> fog(Object board) throws Exception {
		Vector<Object> fog = new Vector<Object>();
		for (int r = 0; r < (Integer) Emu.get(board, "rows"); r++) {
			for (int c = 0; c < (Integer) Emu.get(board, "columns"); c++) {
				Object h = inv(board, "tileAt", c, r);
				// hasFirstFlag marks a hex still under fog; tileAt gives null where the grid has
				// no hex.
				if (h != null && (Boolean) inv(h, "hasFirstFlag")) {
					fog.add(h);
				}
			}
		}
		return fog;
	}

	@After
	public void noCrash() throws Exception {
		assertNull("GameCanvas.lastError", Emu.get(cls("GameCanvas"), "lastError"));
	}

	/**
	 * The map choice browses all 16 levels with a preview board each (levels beyond the progress are locked); level 6
	 * (always open) starts with its 12 points, its reward tokens and its island map; a road or ship to a token takes it,
	 * and after the setup its reward of 2 free roads stays that while the player has roads left.
	 */
	@Test
	public void mapChoicePointsAndRewardTokens() throws Exception {
		CatanCampaignTest.boot();
		toMapChoice();
		// The map choice opens at level 1, so 15 presses reach level 16, each needing a preview
		// board.
		for (int level = 2; level <= 16; level++) {
			press(Emu.RIGHT);
			assertEquals(level, Emu.getInt(cls("LevelMapScreen"), "level"));
			assertNotNull(Emu.get(Emu.get(cls("CatanCanvas"), "levelMap"), "board"));
		}
		// The second FIRE closes the dialog that the locked level opened.
		press(Emu.FIRE); // level 16 is locked
		assertTrue((Boolean) inv(cls("CatanCanvas"), "hasDialog"));
		press(Emu.FIRE);
		// Back to level 1, where startLevel starts counting.
		for (int level = 16; level > 1; level--) {
			press(Emu.LEFT);
		}
		startLevel(6);
		Object game = game();
		assertEquals(12, inv(game, "getThreshold"));
		assertEquals(5, inv(game, "getPriority"));
		assertTrue((Boolean) inv(game, "canTrade")); // ships
		// Each token is a column, a row and a corner index of that hex; a taken token has -1 in
		// its first entry.
		byte[][] tokens = (byte[][]) inv(board(), "getHarbors");
		assertTrue(tokens.length >= 4);
		int choices = v(Emu.get(game, "pendingChoices")).size();
		// Every token has a pending choice, so there are at least as many choices as tokens.
		assertTrue(choices >= tokens.length);
		Object corner = inv(inv(board(), "tileAt", (int) tokens[0][0], (int) tokens[0][1]), "getField", (int) tokens[0][2]);
		build(inv(corner, "getRoad", 0) != null ? inv(corner, "getRoad", 0) : inv(corner, "getRoad", 1));
		CatanCampaignTest.play(new Emu.Check() { // the token is taken when its step runs
			public boolean ok() throws Exception { return ((byte[][]) inv(board(), "getHarbors"))[0][0] == -1; }
		}, 60000);
		// Taking the token uses up exactly one pending choice.
		assertEquals(choices - 1, v(Emu.get(game, "pendingChoices")).size());
		// after the setup, a token whose reward is 2 free roads gives them while the player has roads left
		CatanCampaignTest.play(CatanCampaignTest.humansMainPhase, 120000);
		@SuppressWarnings("unchecked")
		Vector<Object> rewards = (Vector<Object>) Emu.get(game, "pendingChoices");
		// The last element is the one takePendingChoice consumes next; setting it to 1 fixes the
		// result checked below.
		rewards.setElementAt(Integer.valueOf(1), rewards.size() - 1); // the reward the next token takes
		// Precondition: two more roads still fit under the build limit, otherwise the reward could
		// not be the 2 free roads.
		assertTrue((Integer) inv(human(), "countSlots", 0) + 2 <= Emu.getInt(cls("Board"), "buildLimit"));
		assertEquals(1, inv(game, "takePendingChoice", human()));
	}

	/** Level 7 (fog, islands worth 2): fog lifts at a road or ship; the first settlement on a new island adds 2 points. */
	@Test
	public void fogAndTheIslandBonus() throws Exception {
		CatanCampaignTest.boot();
		toMapChoice();
		startLevel(7);
		assertEquals(2, inv(game(), "getVictoryWeight"));
		CatanCampaignTest.play(CatanCampaignTest.humansMainPhase, 120000);
		waitNoTasks(); // the roll's production
		Object board = board();
		Object me = human();
		// fog: a hidden hex next to a new road or ship is shown, and a land hex pays one card
		Vector<Object> fog = fog(board);
		assertTrue("fog on level 7", fog.size() > 0);
		// A copy, so the snapshot stays as it was while the game changes the hand.
		int[] hand = ((int[]) inv(me, "getBaseStats")).clone();
		build(inv(fog.get(0), "getVertex", 0));
		waitNoTasks();
		Vector<Object> still = fog(board);
		// Exactly one hex leaves the fog; removeAll then leaves only that hex at index 0.
		assertEquals(fog.size() - 1, still.size());
		fog.removeAll(still);
		int type = Emu.getInt(fog.get(0), "type");
		// Only types 0 to 4 pay a card; any other type leaves the hand unchanged.
		if (type >= 0 && type < 5) {
			hand[type]++;
		}
		assertEquals(java.util.Arrays.toString(hand), java.util.Arrays.toString((int[]) inv(me, "getBaseStats")));
		// the island bonus: a settlement on an island where the player has none
		byte[] marks = (byte[]) Emu.get(me, "marks");
		Object site = null;
		for (Object c : v(inv(board, "getCorners"))) {
			// A negative value means the corner is on no island; marks is indexed by island, and 0
			// means no settlement there.
			int island = (Integer) inv(c, "getHarbor");
			if (island >= 0 && marks[island] == 0 && (Boolean) inv(c, "canBuildOn", false)) {
				site = c;
				break;
			}
		}
		assertNotNull("a corner on another island", site);
		int score = (Integer) inv(game(), "computeScore", me);
		inv(cls("GameFlow"), "sendSlotPacketAlt", site, me, false);
		waitNoTasks();
		assertEquals(1, inv(me, "countMarks"));
		// One point for the settlement plus the level's island weight of 2; for example, 5 becomes
		// 8.
		assertEquals(score + 1 + 2, inv(game(), "computeScore", me));
	}

	/**
	 * Campaign level 15: 13 points, 8 cities, four hexes with unknown numbers and the dice queue {3,5,9,10}; a road or
	 * ship next to such a hex gives it the next number of the queue.
	 */
	@Test
	public void unknownNumbersAreDiscovered() throws Exception {
		CatanCampaignTest.boot();
		// The static field is set by reflection, so level 15 can be chosen.
		cls("CatanCanvas").getDeclaredField("playerLevel").setInt(null, 15); // campaign progress, as if levels 1-14 were won
		press(Emu.FIRE);
		waitState(6, 5000);
		CatanCampaignTest.select("playMenu", "rulesItemA");
		press(Emu.FIRE); // Play level 15
		waitState(29, 5000);
		CatanCampaignTest.okUntil(13, 60);
		assertEquals(15, Emu.getInt(cls("LevelMapScreen"), "level"));
		press(Emu.FIRE);
		waitState(15, 30000);
		Object game = game();
		assertEquals(14, inv(game, "getPriority"));
		assertEquals(13, inv(game, "getThreshold"));
		assertEquals(8, inv(cls("Board"), "getTradeLimit")); // cities
		assertEquals(3, v(inv(game, "getPlayers")).size());
		assertEquals(2, inv(game, "getGameState")); // the AI plays for the unknown numbers
		Vector<?> queue = v(Emu.get(board(), "dieQueue"));
		// A TreeSet sorts the values, so the check ignores the order of the queue.
		assertEquals("[3, 5, 9, 10]", new java.util.TreeSet<Object>(queue).toString());
		Object board = board();
		final Vector<Object> unknown = new Vector<Object>();
		for (int r = 0; r < (Integer) Emu.get(board, "rows"); r++) {
			for (int c = 0; c < (Integer) Emu.get(board, "columns"); c++) {
				Object h = inv(board, "tileAt", c, r);
				// Land hexes (type >= 0) in state 1 have a number still unknown.
				if (h != null && Emu.getInt(h, "type") >= 0 && (Integer) inv(h, "getState") == 1) {
					unknown.add(h);
				}
			}
		}
		assertEquals(4, unknown.size());
		// The head is read before building, because the discovery takes it from the queue.
		final Object next = queue.get(0);
		build(inv(unknown.get(0), "getVertex", 0));
		CatanCampaignTest.play(new Emu.Check() {
			public boolean ok() throws Exception { return (Integer) inv(unknown.get(0), "getState") != 1; }
		}, 60000);
		assertEquals(next, inv(unknown.get(0), "getState"));
		// The queue shrinks from 4 to 3 with the one discovery.
		assertEquals(3, v(Emu.get(board(), "dieQueue")).size());
	}
}
