import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Carcassonne (app 1) tutorials, each from the game's start as MainMidlet runs it: the basic and the river tutorial from
 * Help -> Tutorials run to their end with each hint answered "OK" as it asks; the tutorial offered before the first game
 * and before the first river game; the tutorial's pause menu quits to the main menu and leaves nothing behind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CarcassonneTutorialTest {
	/**
	 * Looked up again after each start and restart.
	 */
	static Class<?> canvas;

	static void launch(boolean freshRms) throws Exception {
		Emu.stop();
		if (freshRms) {
			Emu.clearRms();
		}
		Emu.start("MainMidlet");
		canvas = Emu.gameClass("CarcassonneCanvas");
		waitState(4);
	}

	static void waitState(int s) throws Exception {
		CarcassonneGameTest.waitState(s);
	}

	/** Moves the selection of a menu panel with the arrows to the item showing this text, then fires it. */
	static void choose(Object panel, String label) throws Throwable {
		CarcassonneSavesTest.choose(panel, label);
	}

	static String string(int id) throws Exception {
		return ((String[]) Emu.get(Emu.gameClass("LocaleStrings"), "strings"))[id];
	}

	static String[] list(int id) throws Exception {
		return ((String[][]) Emu.get(Emu.gameClass("LocaleStrings"), "lists"))[id];
	}

	/** The popup on top (ScreenManager), or null. */
	static Object popup() throws Exception {
		return CarcassonneGameTest.popup();
	}

	static boolean[] unlocked() throws Exception {
		// A copy, so a reading taken earlier is not changed by later unlocks.
		return ((boolean[]) Emu.get(Emu.gameClass("UnlockManager"), "unlocked")).clone();
	}

	static Object board() throws Exception {
		return Emu.get(Emu.gameClass("SessionManager"), "board");
	}

	static int placedTiles(Object b) throws Throwable {
		int n = 0;
		for (int i = 0; i < (Integer) Emu.invoke(b, "pieceCount"); i++) {
			if ((Boolean) Emu.get(Emu.invoke(b, "pieceAt", i), "isPlaced")) {
				n++;
			}
		}
		return n;
	}

	/** Options -> Speed "Fast" (animations at double pace), back to the main menu: keeps the long tutorial short. */
	static void fastSpeed() throws Throwable {
		choose(Emu.get(canvas, "mainMenu"), string(4));
		waitState(7);
		// DOWN to Speed, RIGHT to Fast, SOFT2 back to the main menu.
		Emu.keys(Emu.DOWN, Emu.RIGHT, Emu.SOFT2);
		waitState(4);
		assertEquals(2, Emu.getInt(Emu.gameClass("TimedTask"), "timeScale"));
	}

	/** Main menu -> Help -> Tutorials -> the tutorial of this row; the tutorial's board is up. */
	static void startFromHelp(int row) throws Throwable {
		choose(Emu.get(canvas, "mainMenu"), string(5));
		waitState(8);
		choose(Emu.get(canvas, "secondaryMenu"), string(8));
		waitState(11);
		// Row 0 is the basic tutorial and row 1 the river; list(2) holds their names, also used as
		// the offers' labels.
		choose(Emu.get(Emu.get(canvas, "unlocksScreen"), "menu"), list(2)[row]);
		waitState(5);
	}

	/**
	 * Plays the running tutorial to its end as a person does: each hint asks "OK" (fire), the scripted moves play in
	 * between; after the last hint the left soft key "OK" ends it. Returns the hint texts in the order shown.
	 */
	static List<String> playThrough() throws Exception {
		final Class<?> tutorial = Emu.gameClass("TutorialScreen");
		List<String> hints = new ArrayList<String>();
		long end = System.currentTimeMillis() + 100000;
		// The loop runs while the tutorial's state 5 lasts, at most 100 s. Every popup must be a
		// hint; its key is recorded, then it is answered with fire.
		while (CarcassonneGameTest.state() == 5) {
			assertTrue("tutorial ends in time", System.currentTimeMillis() < end);
			CarcassonneGameTest.noError();
			Object top = popup();
			if (top != null) {
				assertEquals("HintPopup", top.getClass().getName());
				hints.add((String) Emu.get(top, "key"));
				Emu.keys(Emu.FIRE);
			} else if (Emu.getInt(tutorial, "currentStage") == 100) {
				assertEquals(0, Emu.getInt(canvas, "leftIcon")); // "OK"
				assertEquals(-1, Emu.getInt(canvas, "rightIcon"));
				Emu.keys(Emu.SOFT1);
				Thread.sleep(300);
			} else {
				Thread.sleep(100);
			}
		}
		waitState(4);
		return hints;
	}

	/** Nothing of the tutorial stays behind: no popup listener, normal animation timing. */
	static void leftNothingBehind() throws Exception {
		// No TutorialScreen may stay among the popup listeners after the tutorial ends.
		for (Object l : (Vector<?>) Emu.get(Emu.gameClass("ScreenManager"), "listeners")) {
			assertFalse("tutorial still listens to popups", l.getClass().getName().equals("TutorialScreen"));
		}
		assertEquals(600, Emu.getInt(Emu.gameClass("LayoutSizes"), "sizeA"));
	}

	/** Help -> Tutorials -> Basic game: all 13 hints in order, the scripted tiles land, the end returns to the menu. */
	@Test
	public void a_basicTutorialFromHelp() throws Throwable {
		launch(true);
		fastSpeed();
		startFromHelp(0);
		// A tutorial runs as a demo session with the basic tutorial selected.
		assertTrue((Boolean) Emu.invoke(Emu.gameClass("SessionManager"), "isDemo"));
		assertEquals(0, Emu.invoke(Emu.gameClass("UnlockManager"), "getSelected"));
		Object b = board();
		List<String> hints = playThrough();
		assertEquals(java.util.Arrays.asList(list(21)), hints);
		// The session drops the board at the end; the board kept in b is still counted.
		assertNull(board());
		// the script's 15 moves, all on the board, with the start tile
		assertEquals(16, placedTiles(b));
		assertTrue(unlocked()[0]);
		leftNothingBehind();
		// Main menu item 2 (Continue) stays hidden: the tutorial wrote no save.
		assertFalse("no save from a tutorial", (Boolean) Emu.get(Emu.invoke(Emu.get(canvas, "mainMenu"), "getItem", 2), "visible"));
	}

	/** Help -> Tutorials -> The River: its 3 hints in order, the river tiles land, the end returns to the menu. */
	@Test
	public void b_riverTutorialFromHelp() throws Throwable {
		launch(true);
		fastSpeed();
		startFromHelp(1);
		Object b = board();
		// The river tutorial runs with the extra tiles enabled.
		assertTrue((Boolean) Emu.invoke(Emu.gameClass("PieceBoard"), "isExtraEnabled"));
		List<String> hints = playThrough();
		assertEquals(java.util.Arrays.asList(list(22)), hints);
		assertEquals(9, placedTiles(b));
		assertTrue(unlocked()[1]);
		leftNothingBehind();
	}

	static void waitHint() throws Exception {
		Emu.waitFor(new Emu.Check() {
			public boolean ok() throws Exception {
				CarcassonneGameTest.noError();
				return popup() != null;
			}
		}, 5000);
	}

	/**
	 * First game: the basic tutorial is offered, "OK" starts it, "Skip" on its first hint returns to the main menu.
	 * The tutorial's pause menu (right soft key during a move) has Quit instead of Save: it returns to the main menu
	 * without a save and leaves nothing behind. First river game: the river tutorial is offered, "no" starts the game;
	 * the tutorials are not offered again after a restart.
	 */
	@Test
	public void c_offeredBeforeFirstGames() throws Throwable {
		launch(true);
		final Class<?> session = Emu.gameClass("SessionManager");
		// On a fresh store the basic tutorial is locked, which is why Start game offers it.
		assertFalse(unlocked()[0]);
		choose(Emu.get(canvas, "mainMenu"), string(1));
		waitState(13);
		Emu.keys(Emu.FIRE); // Start game
		CarcassonneGameTest.waitStarted(null);
		Object offer = popup();
		assertNotNull(offer);
		assertEquals(list(2)[0], Emu.get(offer, "label"));
		assertEquals(string(50), Emu.get(offer, "key"));
		Emu.keys(Emu.FIRE);
		waitState(5);
		assertTrue((Boolean) Emu.invoke(session, "isDemo"));
		assertEquals(0, Emu.invoke(Emu.gameClass("UnlockManager"), "getSelected"));
		waitHint();
		assertEquals(list(21)[0], Emu.get(popup(), "key"));
		// Skipping on the first hint still unlocks the tutorial.
		Emu.keys(Emu.SOFT2); // Skip
		waitState(4);
		assertTrue(unlocked()[0]);
		leftNothingBehind();

		// the tutorial's pause menu: Quit
		startFromHelp(0);
		waitHint();
		Emu.keys(Emu.FIRE);
		waitHint();
		Emu.keys(Emu.FIRE); // the first scripted tile flies in
		// A queued dialog marks the scripted tile in flight. The pause key is sent during the
		// move.
		Emu.waitFor(new Emu.Check() {
			public boolean ok() throws Exception {
				return !((Vector<?>) Emu.get(session, "dialogQueue")).isEmpty();
			}
		}, 5000);
		Emu.keys(Emu.SOFT2);
		Emu.waitFor(new Emu.Check() {
			public boolean ok() throws Exception { return Emu.get(session, "activeMenuState") != null; }
		}, 5000);
		Object pause = Emu.get(session, "activeMenuState");
		assertEquals("MenuScreen2", pause.getClass().getName());
		Object menu = Emu.get(pause, "menu");
		// Four items against five in a normal game: Quit takes the place of Save and quit.
		assertEquals(4, Emu.invoke(menu, "getItemCount"));
		choose(menu, string(6)); // Quit
		waitState(4);
		assertFalse("no save from a tutorial", (Boolean) Emu.get(Emu.invoke(Emu.get(canvas, "mainMenu"), "getItem", 2), "visible"));
		leftNothingBehind();

		// a river game: the river tutorial is offered, "no" (right soft key) starts the game
		assertFalse(unlocked()[1]);
		choose(Emu.get(canvas, "mainMenu"), string(1));
		waitState(13);
		// DOWN then fire opens Game type. RIGHT picks The River, SOFT2 goes back, UP returns to
		// Start game.
		Emu.keys(Emu.DOWN, Emu.FIRE); // Game type
		Thread.sleep(300);
		Emu.keys(Emu.RIGHT, Emu.SOFT2, Emu.UP, Emu.FIRE); // The River, back, Start game
		CarcassonneGameTest.waitStarted(null);
		offer = popup();
		assertNotNull(offer);
		assertEquals(list(2)[1], Emu.get(offer, "label"));
		Emu.keys(Emu.SOFT2);
		waitState(5);
		// After 1.5 s the game is still in state 5 as a normal game. Declining the offer still
		// unlocks the river tutorial.
		Thread.sleep(1500);
		assertEquals(5, CarcassonneGameTest.state());
		assertFalse((Boolean) Emu.invoke(session, "isDemo"));
		assertTrue((Boolean) Emu.invoke(Emu.gameClass("PieceBoard"), "isExtraEnabled"));
		assertTrue(unlocked()[1]);
		CarcassonneGameTest.noError();

		Emu.restart();
		// Looked up again after the restart.
		canvas = Emu.gameClass("CarcassonneCanvas");
		waitState(4);
		assertTrue("kept after a restart", unlocked()[0] && unlocked()[1]);
		choose(Emu.get(canvas, "mainMenu"), string(1));
		waitState(13);
		// The game type from last time is kept, and with both tutorials unlocked no offer comes.
		Emu.keys(Emu.FIRE); // Start game (a river game, as last time): no offer
		waitState(5);
		assertFalse((Boolean) Emu.invoke(Emu.gameClass("SessionManager"), "isDemo"));
		CarcassonneGameTest.noError();
	}

	@AfterClass
	public static void end() throws Exception {
		Emu.stop();
	}
}
