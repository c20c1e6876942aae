import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Catan (app 2) tutorials: Help -> Tutorials lists the nine; each loads its board (LevelFactory.buildStageOne..Seven,
 * TutorialLoadThread) and its script (TutorialScene, TutorialStageOne, TutorialScreen2 modes 0-6) runs to its end,
 * back at the list, with the keys its hints ask for. Keys go through the emulator (Emu); state is read by reflection.
 */
public class CatanTutorialTest {
	/**
	 * The character codes of the keys '0', '5' and '7'.
	 */
	private static final int KEY_0 = 48, KEY_5 = 53, KEY_7 = 55;

	/** Emu.invoke (a method handle: safe in polling loops) with its Throwable as an Exception. */
	static Object inv(Object target, String name, Object... args) throws Exception { return Emu.call(target, name, args); }

	static Class<?> cls(String n) throws Exception { return Emu.gameClass(n); }

	static int state() throws Exception { return CatanFreeGameTest.state(); }

	static void press(int... codes) throws Exception { CatanCampaignTest.press(codes); }

	static Object step() throws Exception { return Emu.get(cls("GameFlow"), "currentStep"); }

	static Object game() throws Exception { return inv(cls("GameFlow"), "getGame"); }

	static Object player(int i) throws Exception { return inv(game(), "getPlayer", i); }

	/**
	 * A copy, so the values from before the script stay as they were even if the game changes the
	 * same array.
	 */
	static int[] hand(int i) throws Exception { return ((int[]) inv(player(i), "getBaseStats")).clone(); }

	static int roads(int i) throws Exception { return (Integer) inv(player(i), "countSlots", 0); }

	static String name(Object o) { return o == null ? "" : o.getClass().getName(); }

	/** Opens tutorial i from the list (booting and going Help -> Tutorials when not at the list). */
	static void open(int i) throws Exception {
		// Boots and goes to the list unless Emu.common is set and the tutorial list (state 18) is
		// already shown.
		if (Emu.common == null || state() != 18) {
			CatanCampaignTest.boot();
			press(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE); // Help
			CatanCampaignTest.waitState(8, 5000);
			press(Emu.UP, Emu.FIRE); // its last item: Tutorials
			CatanCampaignTest.waitState(18, 5000);
			Object list = Emu.get(Emu.get(cls("CatanCanvas"), "optionPanels"), "panel");
			assertEquals(9, (int) (Integer) inv(list, "getItemCount"));
		}
		Object list = Emu.get(Emu.get(cls("CatanCanvas"), "optionPanels"), "panel");
		while ((Integer) inv(list, "getSelectedIndex") != i) {
			press(Emu.DOWN);
		}
		press(Emu.FIRE);
		CatanCampaignTest.waitState(15, 20000);
		// A tutorial runs with GameFlow.replaying set.
		assertEquals(true, Emu.get(cls("GameFlow"), "replaying"));
	}

	/** What the test does at the script's interactive steps (menus the hints open); null: OK. */
	interface Answer {
		int[] keys(Object step) throws Exception;
	}

	/** Runs the script to its end (the list again), OK to every hint and board view, 5 to skip an animation. */
	static int run(Answer answer) throws Exception {
		// Each tutorial gets 90 seconds before the test fails.
		long end = System.currentTimeMillis() + 90000;
		int hints = 0;
		Object last = null;
		while (state() == 15 || (Boolean) Emu.get(cls("GameCanvas"), "loading")) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("tutorial did not end, step " + step());
			}
			if (Emu.get(cls("GameCanvas"), "lastError") != null) {
				throw new AssertionError("crash " + Emu.get(cls("GameCanvas"), "lastError"));
			}
			if ((Boolean) Emu.get(cls("GameCanvas"), "loading")) {
				Thread.sleep(100);
				continue;
			}
			Object s = step();
			// Counts each hint once: the same step polled again in a later round is not counted.
			if (s != last && name(s).equals("HintPopup2")) {
				hints++; // a hint shown (the key that closes it may be 5, while an animation runs)
			}
			last = s;
			if (name(s).equals("TutorialScreen2")) {
				Thread.sleep(50); // the script queues its next steps: a key now would close the hint that comes
				continue;
			}
			// While tasks are pending, the answer is not asked; key 5 skips the animation instead.
			boolean tasks = !((Vector<?>) Emu.get(cls("GameFlow"), "pendingTasks")).isEmpty();
			int[] keys = answer == null || tasks ? null : answer.keys(s);
			if (keys == null && !tasks && name(s).equals("PathSelectScreen")) {
				keys = steer(s);
			}
			if (keys != null) {
				Emu.keys(keys);
				Thread.sleep(60);
			} else if (tasks || name(s).equals("PlayerUpdate")) {
				// PlayerUpdate steps are also passed with 5.
				Emu.keys(KEY_5);
			} else {
				Emu.keys(Emu.FIRE);
				Thread.sleep(60);
			}
		}
		CatanCampaignTest.waitState(18, 20000);
		return hints;
	}

	/**
	 * Static: the count goes on across calls and tests, and only its value modulo 5 is used.
	 */
	static int steps;

	/** The player's cursor (free, as on a phone) towards the marked corner of a PathSelectScreen; OK when on it. */
	static int[] steer(Object s) throws Exception {
		Object current = Emu.get(s, "current");
		Vector<?> marked = (Vector<?>) Emu.get(s, "pathNodes");
		if (marked.contains(current)) {
			return new int[] { Emu.FIRE };
		}
		Object r = inv(cls("GameFlow"), "getRenderer");
		Object target = marked.get(0);
		int dx = (Integer) inv(r, "getNodeX", target) - (Integer) inv(r, "getNodeX", current);
		int dy = (Integer) inv(r, "getNodeY", target) - (Integer) inv(r, "getNodeY", current);
		// Every fifth move goes up or down, which gets the cursor out of a place where the move
		// along the longer distance does not bring it closer.
		if (++steps % 5 == 0) { // out of a dead end
			return new int[] { dy > 0 ? Emu.DOWN : Emu.UP };
		}
		// Otherwise the cursor moves along the axis with the larger distance to the target.
		if (Math.abs(dx) > Math.abs(dy)) {
			return new int[] { dx > 0 ? Emu.RIGHT : Emu.LEFT };
		}
		return new int[] { dy > 0 ? Emu.DOWN : Emu.UP };
	}

	@After
	public void noCrash() throws Exception {
		assertNull("GameCanvas.lastError", Emu.get(cls("GameCanvas"), "lastError"));
	}

	/** 1: the island, its terrains and pieces (TutorialScene): hints and board views only. */
	@Test
	public void theIsland() throws Exception {
		open(0);
		assertEquals(0, ((Vector<?>) inv(player(0), "getChildren")).size());
		assertTrue(run(null) >= 14);
	}

	/** 2: the setup (TutorialStageOne): the player builds both settlements and roads on the marked corners. */
	@Test
	public void theSetup() throws Exception {
		open(1);
		final Object[] seen = new Object[1];
		run(new Answer() {
			public int[] keys(Object s) throws Exception {
				// Keeps the last game seen while the script runs, so it can be checked after the
				// script ends.
				seen[0] = game();
				return null;
			}
		});
		Object g = seen[0];
		for (int i = 0; i < 3; i++) {
			Object p = inv(g, "getPlayer", i);
			assertEquals(2, ((Vector<?>) inv(p, "getChildren")).size());
			assertEquals(2, (int) (Integer) inv(p, "countSlots", 0));
		}
		// the second settlement pays one card per hex: two bricks (hills 3 and 8, and the desert)
		assertEquals(2, ((int[]) inv(inv(g, "getPlayer", 0), "getBaseStats"))[4]);
	}

	/** Picks the item of a list panel (DOWN) and chooses it. */
	static int[] choose(Object listPanel, Object item) throws Exception {
		// One key per call, DOWN until the item is selected, then FIRE; run calls it again at the
		// next poll.
		return inv(listPanel, "getSelectedItem") == item ? new int[] { Emu.FIRE } : new int[] { Emu.DOWN };
	}

	static boolean enabled(Object tradeMenu, int item) throws Exception {
		return (Boolean) Emu.get(((Object[]) Emu.get(tradeMenu, "menuItems"))[item], "enabled");
	}

	/** 3: the dice (TutorialScreen2 mode 0): a 4 is rolled and every building next to a 4 is paid. */
	@Test
	public void theDice() throws Exception {
		open(2);
		int[] architect = hand(2);
		int[] p1 = hand(0);
		final Object[] g = new Object[1];
		run(new Answer() {
			public int[] keys(Object s) throws Exception { g[0] = game(); return null; }
		});
		architect[4]++; // the hills 4 next to the architect's settlement
		assertEquals(java.util.Arrays.toString(architect), java.util.Arrays.toString((int[]) inv(inv(g[0], "getPlayer", 2), "getBaseStats")));
		assertEquals(java.util.Arrays.toString(p1), java.util.Arrays.toString((int[]) inv(inv(g[0], "getPlayer", 0), "getBaseStats")));
	}

	/** 4: building (mode 1): the player opens the build menu with 7 and builds a road; the opponents build on 5 and 8. */
	@Test
	public void building() throws Exception {
		open(3);
		final Object[] g = { game() };
		int[] p1 = hand(0);
		assertTrue("a road is affordable", p1[0] >= 1 && p1[4] >= 1);
		run(new Answer() {
			public int[] keys(Object s) throws Exception {
				if (name(s).equals("TradeMenu")) {
					int st = Emu.getInt(s, "state");
					// State 1 is the game menu, where 7 opens the build menu; state 2 is the build
					// offers.
					if (st == 1) return new int[] { KEY_7 };
					if (st == 2) return choose(Emu.get(s, "offerMenu"), Emu.get(s, "firstSlot")); // road
				}
				return null;
			}
		});
		Object me = inv(g[0], "getPlayer", 0);
		assertEquals(3, (int) (Integer) inv(me, "countSlots", 0));
		assertEquals(3, (int) (Integer) inv(inv(g[0], "getPlayer", 1), "countSlots", 0)); // the programmer's road on his 5
		int[] now = (int[]) inv(me, "getBaseStats");
		assertEquals(p1[0] - 1, now[0]);
		assertEquals(p1[4] - 1 + 1, now[4]); // paid a brick, got one from the hills 8
		assertEquals(p1[2] + 1, now[2]); // and grain from the fields 8
	}

	/** 5: trading and a city (mode 2): 0 opens trade, 4 wool go to the bank for 1 ore, then 7 builds the city. */
	@Test
	public void tradingAndACity() throws Exception {
		open(4);
		final Object[] g = { game() };
		run(new Answer() {
			public int[] keys(Object s) throws Exception {
				if (name(s).equals("TradeMenu")) {
					int st = Emu.getInt(s, "state");
					// Trade (0) while item 0 is enabled, then 7 to build.
					if (st == 1) return new int[] { enabled(s, 0) ? KEY_0 : KEY_7 };
					if (st == 4) return new int[] { Emu.FIRE }; // with the bank
					if (st == 2) return choose(Emu.get(s, "offerMenu"), Emu.get(s, "fourthSlot")); // city
				}
				if (name(s).equals("AllocationScreen")) {
					// wool (4:1) to the added column, one ore taken, OK
					return new int[] { Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.UP, Emu.LEFT, Emu.LEFT, Emu.DOWN, Emu.FIRE };
				}
				return null;
			}
		});
		Object me = inv(g[0], "getPlayer", 0);
		assertEquals(1, ((Vector<?>) inv(me, "getDetached")).size());
		// Trading and the city take every card in the hand.
		assertEquals("[0, 0, 0, 0, 0]", java.util.Arrays.toString((int[]) inv(me, "getBaseStats")));
	}

	/** 6: development cards (mode 3): hints on the five cards. */
	@Test
	public void developmentCards() throws Exception {
		open(5);
		int hints = run(null);
		assertTrue("hints " + hints, hints >= 10);
	}

	/** 7: the robber (mode 4): a 7, the architect discards half, moves the robber to the forest 11 and robs the programmer. */
	@Test
	public void theRobber() throws Exception {
		open(6);
		final Object[] g = { game() };
		int[] architect = hand(2), programmer = hand(1);
		run(null);
		Object board = inv(g[0], "getBoard");
		assertEquals(inv(board, "tileAt", 2, 5), inv(board, "getRobber"));
		int[] a = (int[]) inv(inv(g[0], "getPlayer", 2), "getBaseStats");
		int[] p = (int[]) inv(inv(g[0], "getPlayer", 1), "getBaseStats");
		// The architect discards 4 cards and takes 1 from the programmer.
		assertEquals(sum(architect) - 4 + 1, sum(a));
		assertEquals(programmer[0] - 1, p[0]);
	}

	static int sum(int[] a) {
		int n = 0;
		for (int x : a) n += x;
		return n;
	}

	/** 8: the longest road (mode 5): the architect takes it; the player builds and plays Road Building to 7 roads. */
	@Test
	public void longestRoad() throws Exception {
		open(7);
		final Object[] g = { game() };
		assertEquals(5, roads(0));
		run(new Answer() {
			public int[] keys(Object s) throws Exception {
				if (name(s).equals("TradeMenu") && Emu.getInt(s, "state") == 1) {
					return choose(Emu.get(s, "mainMenu"), ((Object[]) Emu.get(s, "menuItems"))[2]); // development cards
				}
				if (name(s).equals("ActionMenuScreen")) {
					// Any state but 0 is the card's confirmation, so SOFT1 plays it.
					if (Emu.getInt(s, "state") != 0) return new int[] { Emu.SOFT1 }; // play it
					Object menu = Emu.get(s, "menu");
					return choose(menu, inv(menu, "getItem", 1)); // Road Building
				}
				return null;
			}
		});
		Object me = inv(g[0], "getPlayer", 0);
		assertTrue("7 roads", (Integer) inv(me, "countSlots", 0) >= 7);
		assertEquals(5, (int) (Integer) inv(inv(g[0], "getPlayer", 2), "countSlots", 0));
		int holder = (Integer) inv(g[0], "getLongestRoadHolder");
		// Either player may hold the longest road when the script ends.
		assertTrue("longest road: " + holder, holder == 0 || holder == 2);
	}

	/** 9: more rules (mode 6): gold, ships, the pirate, islands, numbers, the harbourmaster and fog. */
	@Test
	public void moreRules() throws Exception {
		open(8);
		assertTrue(run(null) >= 9);
	}
}
