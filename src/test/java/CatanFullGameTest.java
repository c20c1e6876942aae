import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Catan (app 2): a whole free game from the main menu to its end. The two AI players (Planner: PlanBuilder,
 * ActionThread) take all their turns by themselves; the human (slot 1, which TileCodec keeps human) plays passively by
 * keys (rolls, ends turns, discards, moves the robber, declines offers) and animations are skipped with a key, with the
 * game's "Fast" animations and its chat messages off. The first to the victory points (7, the fewest the rules screen
 * allows) ends the game with the end-of-game view (MenuState2) and its statistics (UnitTabScreen, DiceChart).
 */
public class CatanFullGameTest {

	static Class<?> cls(String n) throws Exception { return Emu.gameClass(n); }

	/**
	 * Runs after every test, so a crash the game recorded in GameCanvas.lastError fails the test
	 * even when all its assertions passed.
	 */
	@After
	public void noCrash() throws Exception {
		assertNull("GameCanvas.lastError", Emu.get(cls("GameCanvas"), "lastError"));
	}

	/** Longest road / largest army as the rules give them: at least 5 roads / 3 knights and no one more. */
	static void checkTitles() throws Throwable {
		Object game = CatanFreeGameTest.game();
		int road = (Integer) Emu.invoke(game, "getLongestRoadHolder");
		int army = (Integer) Emu.invoke(game, "getLargestArmyHolder");
		for (int i = 0; i < CatanFreeGameTest.players(); i++) {
			Object p = CatanFreeGameTest.player(i);
			// A holder of -1 means no one holds the title, and its checks are skipped.
			if (road != -1) {
				int held = (Integer) Emu.invoke(CatanFreeGameTest.player(road), "getScore");
				assertTrue("longest road >= 5", held >= 5);
				// The holder is compared with itself too, so the check is <= and a tie with the
				// holder passes.
				assertTrue("no longer road", (Integer) Emu.invoke(p, "getScore") <= held);
			}
			if (army != -1) {
				int held = (Integer) Emu.invoke(CatanFreeGameTest.player(army), "getFourCount");
				assertTrue("largest army >= 3", held >= 3);
				assertTrue("no larger army", (Integer) Emu.invoke(p, "getFourCount") <= held);
			}
		}
	}

	@Test
	public void aiPlayersPlayToTheWinnerAndTheEndShowsTheStatistics() throws Throwable {
		// 7 points to win, which the threshold check below expects.
		CatanFreeGameTest.newGame(7);
		// An array, so the anonymous Check can write the count and the test can read it after the
		// loop.
		final int[] rounds = { 0 };
		CatanFreeGameTest.playUntil(new Emu.Check() {
			public boolean ok() throws Exception {
				try {
					Object s = CatanFreeGameTest.step();
					// The titles are checked only when getTurnInRound is 0, once a round rather
					// than every step.
					if ((Integer) Emu.invoke(CatanFreeGameTest.game(), "getTurnInRound") == 0) {
						checkTitles();
					}
					rounds[0] = CatanFreeGameTest.setupRound();
					// The loop ends when the current state object is the end-of-game view.
					return s != null && s.getClass().getName().equals("MenuState2");
				} catch (Throwable t) {
					// ok() may throw only Exception, so assertion errors from checkTitles are
					// wrapped.
					throw new Exception(t);
				}
			}
		}, 420000);
		checkTitles();
		Object game = CatanFreeGameTest.game();
		Object end = CatanFreeGameTest.step();
		// The end view holds the winner in its "player" field.
		Object winner = Emu.get(end, "player");
		int points = (Integer) Emu.invoke(game, "getThreshold");
		assertEquals(7, points);
		assertTrue((Integer) Emu.invoke(game, "getTotalScore", winner) >= points);
		for (int i = 0; i < CatanFreeGameTest.players(); i++) {
			Object p = CatanFreeGameTest.player(i);
			if (p != winner) {
				assertTrue((Integer) Emu.invoke(game, "getTotalScore", p) < points);
			}
		}
		// the player whose turn it is, or one whom another's settlement left holding the longest road (PlayerUpdate)
		assertTrue(winner == CatanFreeGameTest.current()
				|| Emu.invoke(winner, "getId").equals(Emu.invoke(game, "getLongestRoadHolder")));
		assertEquals("an AI player wins (the human only rolls)", 1, Emu.getInt(winner, "type"));

		// the statistics, everything revealed
		Object stats = Emu.invoke(cls("CatanCanvas"), "getSession");
		assertTrue((Boolean) Emu.get(stats, "showAll"));
		String[][] rows = (String[][]) Emu.get(stats, "statRows");
		for (int i = 0; i < CatanFreeGameTest.players(); i++) {
			assertEquals(String.valueOf(Emu.invoke(game, "getTotalScore", CatanFreeGameTest.player(i))), rows[i][1]);
		}
		// Two presses move from the first tab to tab 2, the dice statistics.
		CatanFreeGameTest.press(Emu.RIGHT, Emu.RIGHT);
		assertEquals(2, Emu.getInt(stats, "selectedTab"));
		int[] rolls = (int[]) Emu.invoke(game, "getRollCounts");
		int total = 0;
		for (int n : rolls) {
			total += n;
		}
		// Three players roll once a turn, and two rounds are left out; for example, 10 rounds need
		// at least 24 rolls.
		assertTrue("one roll a turn", total >= 3 * (rounds[0] - 2));
		String[][] cells = (String[][]) Emu.get(Emu.get(stats, "listView"), "cells");
		assertEquals(String.valueOf(total), cells[0][1]);
		// The second row shows the count at index 7 of getRollCounts.
		assertEquals(String.valueOf(rolls[7]), cells[1][1]);

		// Back: the board; Back again leaves the game (an AI won: to the main menu)
		CatanFreeGameTest.press(Emu.SOFT2);
		// State 0 of the end view is the board.
		assertEquals(0, Emu.getInt(end, "state"));
		CatanFreeGameTest.press(Emu.SOFT2);
		// State 5 is the main menu, where the game goes when an AI has won.
		CatanFreeGameTest.waitState(5, 20000);
		assertFalse(CatanFreeGameTest.crashed());
	}
}
