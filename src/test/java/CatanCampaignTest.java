import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Catan (app 2) campaign, from the main menu: a new campaign with the player's name and portrait, the story scenes
 * (StoryPlayer), the level preview (LevelMapScreen mode 0), playing a level (ScenarioLoadThread), winning it (the story
 * epilogue opens the next level), and resuming the campaign from its autosave. Keys go through the emulator (Emu);
 * state is read from the game's classes.
 */
public class CatanCampaignTest {
	/**
	 * Key codes for '5' (53) and '*' (42).
	 */
	private static final int KEY_5 = 53, KEY_STAR = 42;

	// ---- helpers -------------------------------------------------------------------------------------------------

	/** Emu.invoke (a method handle: safe in polling loops) with its Throwable as an Exception. */
	static Object inv(Object target, String name, Object... args) throws Exception { return Emu.call(target, name, args); }

	static Class<?> cls(String n) throws Exception { return Emu.gameClass(n); }

	static void waitState(int s, long ms) throws Exception { CatanFreeGameTest.waitState(s, ms); }

	/**
	 * Menus get 250 ms to settle after each press; key() waits only 60 ms.
	 */
	static void press(int... codes) throws Exception { Emu.keys(codes); Thread.sleep(250); }

	/** A key while playing: the loop looks again at once. */
	static void key(int code) throws Exception { Emu.keys(code); Thread.sleep(60); }

	/** Presses OK until the state is reached (story lines, hints); returns how many presses it took. */
	static int okUntil(int s, int max) throws Exception {
		// Counts presses until the state is reached with no level loading. After max presses it
		// waits 5 s for the state, failing there, and returns max.
		for (int i = 0; i < max; i++) {
			if (CatanFreeGameTest.state() == s && !CatanFreeGameTest.loading()) return i;
			key(Emu.FIRE);
		}
		waitState(s, 5000);
		return max;
	}

	/** Moves the CatanCanvas menu's selection to the item (UP). */
	static void select(String menu, String item) throws Exception {
		// Items are compared by identity; eight presses upward cover the menu.
		Object m = Emu.get(cls("CatanCanvas"), menu), it = Emu.get(cls("CatanCanvas"), item);
		for (int i = 0; i < 8 && inv(m, "getSelectedItem") != it; i++) {
			press(Emu.UP);
		}
		assertTrue(item, inv(m, "getSelectedItem") == it);
	}

	/** Starts Catan with no RMS and goes to the main menu (sound off, intro and title skipped). */
	static void boot() throws Exception { CatanFreeGameTest.boot(); }

	static Object game() throws Exception { return inv(cls("GameFlow"), "getGame"); }

	static Object step() throws Exception { return Emu.get(cls("GameFlow"), "currentStep"); }

	static Object human() throws Exception { return inv(game(), "getPlayer", 0); }

	/** Plays the game's steps until the check holds: OK on the human's prompts, '*' ends the human's turn, 5 skips animations. */
	/** The arrow key that moves a hex cursor (left/right: column, up/down: row) towards the nearest of the hexes. */
	static int towards(Object from, Vector<?> hexes) throws Exception {
		// Distance is counted in columns plus rows; on ties the first hex found wins. Columns are
		// closed first: from (2,2) towards (4,1) it gives RIGHT. Standing on a hex gives UP.
		int c = Emu.getInt(from, "col"), r = Emu.getInt(from, "row"), best = 999, dc = 0, dr = 0;
		for (Object h : hexes) {
			int x = Emu.getInt(h, "col") - c, y = Emu.getInt(h, "row") - r;
			if (Math.abs(x) + Math.abs(y) < best) {
				best = Math.abs(x) + Math.abs(y);
				dc = x;
				dr = y;
			}
		}
		return dc != 0 ? (dc > 0 ? Emu.RIGHT : Emu.LEFT) : (dr > 0 ? Emu.DOWN : Emu.UP);
	}

	/**
	 * Branch order matters. Popups are answered first. Anything not the human's, or with tasks
	 * pending, is skipped with 5. Only then does '*' end the human's main phase. Runs until the
	 * check holds, failing on timeout or a recorded crash.
	 */
	static void play(Emu.Check until, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!until.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out playing, step " + step());
			}
			if (Emu.get(cls("GameCanvas"), "lastError") != null) {
				throw new AssertionError("crash " + Emu.get(cls("GameCanvas"), "lastError"));
			}
			Object s = step();
			Object owner = s == null ? null : Emu.get(s, "player");
			boolean mine = owner != null && (Integer) inv(owner, "getType") == 0;
			boolean tasks = !((Vector<?>) Emu.get(cls("GameFlow"), "pendingTasks")).isEmpty();
			String name = s == null ? "" : s.getClass().getName();
			if (name.equals("HintPopup2") || name.equals("MessagePopup")) {
				key(Emu.FIRE);
			} else if (tasks || !mine || name.equals("PlayerUpdate")) {
				key(KEY_5);
			} else if (name.equals("MainMenuScreen")) {
				key(KEY_STAR);
			} else if (name.equals("OfferScreen")) {
				key(Emu.SOFT2);
			} else if (name.equals("CountdownState")) { // discard half: cards of the selected kind (up), else the next kind
				Object panel = Emu.get(cls("GameFlow"), "animator");
				int sel = Emu.getInt(panel, "selectedSlot");
				// Fire once addedTotal reaches the count, e.g. 4 of 4. Before that, UP while the
				// selected slot's value has reached its cost, else RIGHT to the next kind.
				boolean more = Emu.getInt(panel, "addedTotal") < Emu.getInt(s, "count");
				key(!more ? Emu.FIRE : ((int[]) Emu.get(panel, "slotValues"))[sel] >= ((int[]) Emu.get(panel, "costs"))[sel] ? Emu.UP : Emu.RIGHT);
			} else if (name.equals("ScreenController") && !(Boolean) inv(cls("CatanCanvas"), "hasDialog")
					&& Emu.getInt(s, "state") == 1 && !((Vector<?>) Emu.get(s, "pages")).contains(Emu.get(s, "current"))) {
				key(towards(Emu.get(s, "current"), (Vector<?>) Emu.get(s, "pages"))); // the robber's cursor to a hex it may go to
			} else {
				key(Emu.FIRE);
			}
		}
	}

	@After
	public void noCrash() throws Exception {
		// Every test ends with no error recorded by the game.
		assertNull("GameCanvas.lastError", Emu.get(cls("GameCanvas"), "lastError"));
	}

	// ---- jobs ----------------------------------------------------------------------------------------------------

	/** Campaign menu -> New campaign: the level-1 story, its preview, and the level-1 game, as the player named himself. */
	static void startNewCampaign() throws Exception {
		press(Emu.FIRE);
		waitState(6, 5000);
		select("playMenu", "startItem");
		press(Emu.FIRE); // New campaign
		waitState(29, 5000);
		// More than two presses before the preview (state 13) means story lines were shown; 40
		// presses is the cap.
		assertTrue("story lines", okUntil(13, 40) > 2);
		assertEquals(0, Emu.getInt(Emu.get(cls("CatanCanvas"), "levelMap"), "mode"));
		assertEquals(1, Emu.getInt(cls("LevelMapScreen"), "level"));
		press(Emu.FIRE); // play the level
		waitState(15, 30000);
	}

	static Emu.Check humansMainPhase = new Emu.Check() {
		public boolean ok() throws Exception {
			// The setup rounds are over (round 2 or later) and the step is the human's own main
			// menu.
			try {
				Object s = step();
				return (Integer) inv(game(), "getSetupRound") >= 2 && s != null
						&& s.getClass().getName().equals("MainMenuScreen") && Emu.get(s, "player") == human();
			} catch (Throwable t) {
				throw new Exception(t);
			}
		}
	};

	/** Leaves the end-of-game view (Back), once its animations are done. */
	static void leaveEndView() throws Exception {
		// At most 20 tries while the end view (state 15) lasts, each after the pending tasks have
		// run. MenuState2 takes SOFT2 (Back), anything else fire.
		for (int i = 0; i < 20 && CatanFreeGameTest.state() == 15; i++) {
			Emu.waitFor(new Emu.Check() {
				public boolean ok() throws Exception {
					return ((Vector<?>) Emu.get(cls("GameFlow"), "pendingTasks")).isEmpty();
				}
			}, 10000);
			if (step() != null && step().getClass().getName().equals("MenuState2")) {
				press(Emu.SOFT2);
			} else {
				press(Emu.FIRE);
			}
		}
	}

	static Emu.Check stepIs(final String name) {
		return new Emu.Check() {
			public boolean ok() throws Exception {
				Object s = step();
				return s != null && s.getClass().getName().equals(name);
			}
		};
	}

	/** The player's name and portrait (state 11), then a new campaign: story, preview and the level-1 game with them. */
	@Test
	public void newCampaignWithNameAndPortraitPlaysLevelOne() throws Exception {
		boot();
		press(Emu.FIRE);
		waitState(6, 5000);
		press(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE); // name and portrait
		waitState(11, 5000);
		int portrait = (Integer) inv(cls("TileCodec"), "getDefaultId");
		// Two steps right move the portrait by 2, wrapping over 8: portrait 7 becomes 1.
		press(Emu.RIGHT, Emu.RIGHT);
		press(Emu.FIRE); // edit the name
		press('2');
		Thread.sleep(1300); // the key's letter is taken
		press(Emu.FIRE);
		press(Emu.SOFT2); // back to the campaign menu, kept
		waitState(6, 5000);
		String name = (String) inv(cls("TileCodec"), "getDefaultName");
		assertTrue(name, name.endsWith("a"));
		assertEquals((portrait + 2) % 8, (int) (Integer) inv(cls("TileCodec"), "getDefaultId"));
		press(Emu.SOFT2);
		waitState(5, 5000);

		startNewCampaign();
		Object game = game();
		// Level 1 runs with priority 0 and threshold 10. Priority is the level minus one: 1 at
		// level 2, 15 at level 16.
		assertEquals(true, Emu.get(cls("GameFlow"), "expertMode"));
		assertEquals(false, Emu.get(cls("GameFlow"), "autoPlay"));
		assertEquals(0, inv(game, "getPriority"));
		assertEquals(10, inv(game, "getThreshold"));
		Vector<?> players = (Vector<?>) inv(game, "getPlayers");
		assertEquals(3, players.size());
		assertEquals(name, inv(players.get(0), "getName"));
		assertEquals((portrait + 2) % 8, inv(players.get(0), "getTier"));
		assertEquals(0, inv(players.get(0), "getType"));
		String[] classes = (String[]) inv(cls("Strings"), "getStringArray", 1);
		assertEquals(classes[0], inv(players.get(1), "getName")); // the level's opponents
		assertEquals(classes[2], inv(players.get(2), "getName"));
		// the fixed level-1 map: the standard board
		Object board = inv(game, "getBoard");
		// Column 3, row 1 of the fixed map.
		Object hex = inv(board, "tileAt", 3, 1);
		assertEquals(2, Emu.get(hex, "type"));
		assertEquals(8, inv(hex, "getState"));
		play(humansMainPhase, 120000); // the setup rounds are played to the player's first turn
		assertEquals(2, ((Vector<?>) inv(human(), "getChildren")).size());
	}

	/**
	 * Winning a level (the victory check with the level's points): the end view, the victory story, the next level's
	 * story and its preview; the next level is unlocked for free games and kept after a restart.
	 */
	@Test
	public void winningALevelRunsTheEpilogueAndOpensTheNextLevel() throws Exception {
		boot();
		startNewCampaign();
		int[] counts = (int[]) inv(human(), "getCounts");
		counts[3] = 10; // victory point cards: the next check (a placement, a turn) wins
		play(stepIs("MenuState2"), 120000);
		assertEquals(0, inv(Emu.get(step(), "player"), "getType"));
		// The next level is already open while the end view shows.
		assertEquals(2, Emu.getInt(cls("CatanCanvas"), "maxLevel"));
		leaveEndView();
		waitState(29, 20000);
		assertEquals(2, Emu.getInt(cls("StoryPlayer"), "level")); // the victory part
		okUntil(13, 60);
		assertEquals(2, Emu.getInt(cls("CatanCanvas"), "playerLevel"));
		assertEquals(2, Emu.getInt(cls("LevelMapScreen"), "level"));
		// Winning leaves no autosave behind.
		assertFalse((Boolean) inv(cls("SaveMenu"), "hasAutosave"));
		press(Emu.FIRE);
		waitState(15, 30000);
		Object game = game();
		assertEquals(1, inv(game, "getPriority"));
		assertEquals(4, ((Vector<?>) inv(game, "getPlayers")).size());
		Object desert = inv(inv(game, "getBoard"), "tileAt", 1, 3);
		assertEquals(-1, Emu.get(desert, "type")); // level 2's own map
		// Both levels come back from the store after a restart.
		Emu.restart();
		waitState(4, 20000);
		assertEquals(2, Emu.getInt(cls("CatanCanvas"), "playerLevel"));
		assertEquals(2, Emu.getInt(cls("CatanCanvas"), "maxLevel"));
	}

	/** Losing a level: the end view, the defeat story, then the same level's preview again. */
	@Test
	public void losingALevelRunsTheDefeatStoryAndOffersTheLevelAgain() throws Exception {
		boot();
		startNewCampaign();
		int[] counts = (int[]) inv(inv(game(), "getPlayer", 1), "getCounts");
		counts[3] = 10;
		play(stepIs("MenuState2"), 120000);
		// A lost level opens nothing: maxLevel stays 1.
		assertEquals(1, Emu.getInt(cls("CatanCanvas"), "maxLevel"));
		leaveEndView();
		waitState(29, 20000);
		assertEquals(1, Emu.getInt(cls("StoryPlayer"), "level")); // the defeat part
		okUntil(13, 40);
		assertEquals(1, Emu.getInt(cls("CatanCanvas"), "playerLevel"));
		assertEquals(1, Emu.getInt(cls("LevelMapScreen"), "level"));
	}

	/** Save and quit in a campaign game writes the autosave; Campaign -> Resume level 1 goes on with the same game. */
	@Test
	public void resumeTheCampaignFromItsAutosave() throws Exception {
		boot();
		startNewCampaign();
		play(humansMainPhase, 120000);
		String[] names = new String[3];
		for (int i = 0; i < 3; i++) {
			names[i] = (String) inv(inv(game(), "getPlayer", i), "getName");
		}
		press(Emu.SOFT2); // game menu
		press(Emu.UP, Emu.FIRE); // the last item: save and quit
		press(Emu.SOFT1); // save: yes
		Emu.waitFor(new Emu.Check() {
			public boolean ok() throws Exception { return (Boolean) inv(cls("SaveMenu"), "hasAutosave"); }
		}, 5000);
		// SOFT1 answers the saved note and then "quit: yes". The loop is bounded at ten presses
		// until the menu (state 5) shows.
		for (int i = 0; i < 10 && CatanFreeGameTest.state() != 5; i++) {
			press(Emu.SOFT1); // the saved note, then quit: yes
		}
		waitState(5, 10000);
		press(Emu.FIRE);
		waitState(6, 5000);
		// The enabled Resume item shows the autosave is seen from the campaign menu.
		assertTrue((Boolean) Emu.get(Emu.get(cls("CatanCanvas"), "rulesItemB"), "enabled"));
		select("playMenu", "rulesItemB");
		press(Emu.FIRE); // Resume level 1
		waitState(15, 30000);
		assertEquals(true, Emu.get(cls("GameFlow"), "expertMode"));
		// A resumed game has autoPlay on, unlike a new campaign game.
		assertEquals(true, Emu.get(cls("GameFlow"), "autoPlay"));
		Object game = game();
		assertEquals(0, inv(game, "getPriority"));
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], inv(inv(game, "getPlayer", i), "getName"));
		}
		assertEquals(2, ((Vector<?>) inv(human(), "getChildren")).size());
		Emu.waitFor(stepIs("MainMenuScreen"), 10000); // the player's turn goes on
	}

	/** Winning the last level (16): its epilogue, then the credits (28); the campaign starts again at level 1. */
	@Test
	public void winningTheLastLevelEndsTheCampaign() throws Exception {
		boot();
		cls("CatanCanvas").getDeclaredField("playerLevel").setInt(null, 16); // as if levels 1-15 were won
		press(Emu.FIRE);
		waitState(6, 5000);
		select("playMenu", "rulesItemA");
		press(Emu.FIRE); // Play level 16
		waitState(29, 5000);
		okUntil(13, 60);
		press(Emu.FIRE);
		waitState(15, 30000);
		// Level 16 gives priority 15.
		assertEquals(15, inv(game(), "getPriority"));
		assertEquals(4, ((Vector<?>) inv(game(), "getPlayers")).size());
		((int[]) inv(human(), "getCounts"))[3] = 14;
		play(stepIs("MenuState2"), 120000);
		leaveEndView();
		waitState(29, 20000);
		// The epilogue runs to the credits (state 28), with up to 120 presses.
		okUntil(28, 120);
		// After the last level the campaign level resets to 0. The menu then offers level "1",
		// disabled.
		assertEquals(0, Emu.getInt(cls("CatanCanvas"), "playerLevel"));
		press(Emu.FIRE);
		waitState(5, 10000);
		press(Emu.FIRE);
		waitState(6, 5000);
		assertEquals(inv(cls("Strings"), "getFormatted", 0, "1"), Emu.get(Emu.get(cls("CatanCanvas"), "rulesItemA"), "text"));
		assertFalse((Boolean) Emu.get(Emu.get(cls("CatanCanvas"), "rulesItemA"), "enabled")); // a new campaign it is
	}
}
