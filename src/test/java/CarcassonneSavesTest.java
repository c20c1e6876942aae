import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Carcassonne (app 1) pause menu and saved game, each from the game's start as MainMidlet runs it: the pause menu of a
 * turn (resume, game info with the tiles left, options, rules), "Save and quit" and Continue after a restart going on
 * where the game was; a saved game that cannot be read; a new game over a saved one; a save the store cannot take.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CarcassonneSavesTest {
	/**
	 * Set by joined() after every start and restart; the tests read the game's static state
	 * through these two classes.
	 */
	static Class<?> canvas, session;

	/**
	 * freshRms clears the record stores first, so no save or unlock from an earlier test carries
	 * over; false keeps them as they were.
	 */
	static void launch(boolean freshRms) throws Exception {
		// Stopping first lets a test launch whatever ran before it.
		Emu.stop();
		if (freshRms) {
			Emu.clearRms();
		}
		Emu.start("MainMidlet");
		joined();
	}

	static void restart() throws Throwable {
		Emu.restart();
		joined();
	}

	static void joined() throws Exception {
		canvas = Emu.gameClass("CarcassonneCanvas");
		session = Emu.gameClass("SessionManager");
		// State 4 is where the main menu takes keys; every start and restart waits for it before a
		// test goes on.
		waitState(4);
	}

	static void waitState(int s) throws Exception {
		CarcassonneGameTest.waitState(s);
	}

	static String string(int id) throws Exception {
		return ((String[]) Emu.get(Emu.gameClass("LocaleStrings"), "strings"))[id];
	}

	/** The text an item shows; a text item's lines once its panel wrapped it. */
	static String text(Object item) throws Exception {
		// A text item has no single text once its panel has wrapped it, so its lines are joined
		// with a space after each: lines "a" and "b" give "a b ". Callers compare through flat().
		String t = (String) Emu.get(item, "text");
		if (t == null && Emu.getInt(item, "type") == 3) {
			StringBuilder b = new StringBuilder();
			for (String line : (String[]) Emu.get(item, "items")) {
				b.append(line).append(' ');
			}
			t = b.toString();
		}
		return t;
	}

	static String flat(String s) {
		// Backslashes become spaces, runs of white space one space, ends trimmed: "Tiles\ are
		// laid " gives "Tiles are laid". A string and its wrapped lines then compare alike.
		return s.replace('\\', ' ').replaceAll("\\s+", " ").trim();
	}

	/** Moves the selection of a menu panel with the arrows to the item showing this text, then fires it. */
	static void choose(Object panel, String label) throws Throwable {
		// Searching starts downward. A press that leaves the selection unchanged marks the list's
		// end, and the search turns up. 24 presses bound it, and the assert then names the missing
		// label.
		int key = Emu.DOWN;
		for (int i = 0; i < 24 && !label.equals(Emu.get(Emu.invoke(panel, "getSelectedItem"), "text")); i++) {
			Object before = Emu.invoke(panel, "getSelectedItem");
			Emu.keys(key);
			if (Emu.invoke(panel, "getSelectedItem") == before) {
				key = Emu.UP; // the end of the list: turn round
			}
		}
		assertEquals(label, Emu.get(Emu.invoke(panel, "getSelectedItem"), "text"));
		Emu.keys(Emu.FIRE);
	}

	/** The popup on top (ScreenManager), or null. */
	static Object popup() throws Exception {
		return CarcassonneGameTest.popup();
	}

	static void waitPopup(String key) throws Exception {
		CarcassonneGameTest.waitPopup(key);
	}

	static Object mainItem(int i) throws Throwable {
		return Emu.invoke(Emu.get(canvas, "mainMenu"), "getItem", i);
	}

	static boolean canContinue() throws Throwable {
		// Continue is the main menu's third item. Its visibility is how these tests tell whether a
		// saved game can be continued.
		return (Boolean) Emu.get(mainItem(2), "visible");
	}

	static Object board() throws Exception {
		return Emu.get(session, "board");
	}

	static Object turn() throws Exception {
		return Emu.get(session, "currentState");
	}

	static Object pauseMenu() throws Exception {
		return Emu.get(session, "activeMenuState");
	}

	/** Waits for the human's turn, with no animation running and no menu open. */
	static Object waitHumanTurn() throws Exception {
		// The 40 s allow for the other players' turns. The human may act only with no error, no
		// pause menu and an empty dialog queue.
		Emu.waitFor(new Emu.Check() {
			public boolean ok() throws Exception {
				CarcassonneGameTest.noError();
				Object t = turn();
				return t != null && t.getClass().getName().equals("HumanTurnState") && pauseMenu() == null
						&& ((Vector<?>) Emu.get(session, "dialogQueue")).isEmpty();
			}
		}, 40000);
		Thread.sleep(200);
		return turn();
	}

	/** Play -> "First player": the first (the human), Start game; the tutorial offer (if any) is declined. */
	static void newGameHumanFirst() throws Throwable {
		choose(Emu.get(canvas, "mainMenu"), string(1));
		waitState(13);
		Object setup = Emu.get(canvas, "boardScreen");
		// Three downs reach the level item; LEFT then steps it to 0, at most five presses.
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN);
		for (int i = 0; i < 5 && Emu.getInt(Emu.get(setup, "levelItem"), "value") != 0; i++) {
			Emu.keys(Emu.LEFT);
		}
		// a fixed deck (D V K V H B ...): each tile of the first turns fits somewhere, none is passed over
		((java.util.Random) Emu.get(Emu.gameClass("GameUtils"), "rng")).setSeed(3);
		// Three ups return to Start game, which the fire starts.
		Emu.keys(Emu.UP, Emu.UP, Emu.UP, Emu.FIRE);
		CarcassonneGameTest.waitStarted(null);
		// The tutorial offer shows only while the basic tutorial is locked, so it is handled only
		// if present.
		if (popup() != null) {
			assertEquals(string(50), Emu.get(popup(), "key")); // the tutorial offer
			Emu.keys(Emu.SOFT2);
		}
		waitState(5);
	}

	/** The human's move: the tile to a spot (right arrow), fire until it is placed; with a follower on the tile if asked. */
	static void playHumanTurn(boolean follower) throws Exception {
		// The turn ends when the session's current state is another object; each pass sends at
		// most one key.
		Object t = turn();
		long end = System.currentTimeMillis() + 20000;
		while (turn() == t) {
			assertTrue("turn ends", System.currentTimeMillis() < end);
			CarcassonneGameTest.noError();
			// While a dialog is queued no key is sent, so no key lands in an animation.
			if (!((Vector<?>) Emu.get(session, "dialogQueue")).isEmpty()) {
				Thread.sleep(50);
			} else if (Emu.get(t, "selected") == null) {
				Emu.keys(Emu.RIGHT);
			} else if (follower && Emu.get(t, "followerSpots") != null && Emu.getInt(t, "followerPort") == -1) {
				Emu.keys(Emu.UP);
			} else {
				Emu.keys(Emu.FIRE);
			}
		}
	}

	static int[] scores(Object b) throws Throwable {
		// Two ints per unit, score then amount: three units give six ints, s0 a0 s1 a1 s2 a2.
		int n = (Integer) Emu.invoke(b, "unitCount");
		int[] s = new int[2 * n];
		for (int i = 0; i < n; i++) {
			Object p = Emu.invoke(b, "unitAt", i);
			s[2 * i] = (Integer) Emu.invoke(p, "getScore");
			s[2 * i + 1] = (Integer) Emu.invoke(p, "getAmount");
		}
		return s;
	}

	/** Opens the pause menu of the turn with the right soft key; returns its menu panel. */
	static Object openPause() throws Throwable {
		Emu.keys(Emu.SOFT2);
		Emu.waitFor(new Emu.Check() {
			public boolean ok() throws Exception { return pauseMenu() != null; }
		}, 5000);
		assertEquals("MenuScreen2", pauseMenu().getClass().getName());
		// The session counts as in a cutscene while the pause menu is open. After back it is false
		// again.
		assertTrue((Boolean) Emu.invoke(session, "isCutscene"));
		return Emu.get(pauseMenu(), "menu");
	}

	/**
	 * The pause menu of a human turn: its five entries; Resume and the back key return to the same turn; Game info
	 * counts the tiles left per kind; Options take effect in the game; Rules shows the rules; '#' opens game info directly.
	 */
	@Test
	public void a_pauseMenu() throws Throwable {
		launch(true);
		newGameHumanFirst();
		Object t = waitHumanTurn();
		Object menu = openPause();
		// The order is Resume, Game info, Options, Rules, Save and quit. Resume is selected first,
		// so the fire below resumes with no arrow.
		String[] names = { string(61), string(62), string(4), string(7), string(63) };
		assertEquals(names.length, Emu.invoke(menu, "getItemCount"));
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], text(Emu.invoke(menu, "getItem", i)));
		}
		assertEquals(1, Emu.getInt(canvas, "rightIcon")); // Back
		Emu.keys(Emu.FIRE); // Resume
		Thread.sleep(300);
		assertNull(pauseMenu());
		assertSame(t, turn());
		openPause();
		Emu.keys(Emu.SOFT2); // back
		Thread.sleep(300);
		assertNull(pauseMenu());
		assertFalse((Boolean) Emu.invoke(session, "isCutscene"));
		assertSame(t, turn());

		// Game info: the tiles left, per kind
		choose(openPause(), string(62));
		Thread.sleep(300);
		Object info = pauseMenu();
		assertEquals("TutorialState", info.getClass().getName());
		Object panel = Emu.get(info.getClass(), "panel");
		Object b = board();
		int[] counts = (int[]) Emu.get(panel, "counts");
		int[] left = new int[counts.length];
		int sum = 0;
		// Unplaced tiles are counted per type. The panel, getRemaining and this count must agree:
		// 71 at the human's first turn.
		for (int i = 0; i < (Integer) Emu.invoke(b, "pieceCount"); i++) {
			Object piece = Emu.invoke(b, "pieceAt", i);
			if (!(Boolean) Emu.get(piece, "isPlaced")) {
				left[(Integer) Emu.invoke(piece, "getType")]++;
				sum++;
			}
		}
		assertArrayEquals(left, counts);
		assertEquals(Integer.parseInt((String) Emu.invoke(b, "getRemaining")), sum);
		assertEquals(71, sum);
		// painted: the text box shows between the tiles (the placeholder art's parchment colour)
		assertEquals(0xEAD9A8, Emu.frame().getRGB(120, 110) & 0xFFFFFF);
		Emu.keys(Emu.SOFT2); // back to the pause menu
		Thread.sleep(300);
		assertEquals("MenuScreen2", pauseMenu().getClass().getName());

		// Options: the table takes effect on the board
		choose(Emu.get(pauseMenu(), "menu"), string(4));
		Thread.sleep(300);
		Object options = Emu.get(canvas, "infoScreen");
		assertEquals(3, Emu.invoke(Emu.get(options, "optionsMenu"), "getItemCount")); // no Language in a game
		int table = Emu.getInt(Emu.gameClass("TerritoryView"), "tableIndex");
		// RIGHT steps the table by one, wrapping over five, so 4 becomes 0. SOFT2 then leaves
		// Options for the pause menu.
		Emu.keys(Emu.RIGHT, Emu.SOFT2);
		Thread.sleep(300);
		assertEquals((table + 1) % 5, Emu.getInt(Emu.gameClass("TerritoryView"), "tableIndex"));
		assertEquals("MenuScreen2", pauseMenu().getClass().getName());

		// Rules
		choose(Emu.get(pauseMenu(), "menu"), string(7));
		Thread.sleep(300);
		Object rules = Emu.get(pauseMenu(), "subMenu");
		assertEquals(string(7), Emu.get(rules, "title"));
		// The rules text is compared flattened, since the item holds it wrapped into lines.
		assertEquals(flat(string(11)), flat(text(Emu.invoke(rules, "getItem", 0))));
		Emu.keys(Emu.SOFT2);
		Thread.sleep(300);
		choose(Emu.get(pauseMenu(), "menu"), string(61)); // Resume
		Thread.sleep(300);
		assertNull(pauseMenu());
		assertSame(t, turn());

		// '#': game info straight from the turn, back returns to the turn
		Emu.keys(35);
		Thread.sleep(300);
		assertEquals("TutorialState", pauseMenu().getClass().getName());
		Emu.keys(Emu.SOFT2);
		Thread.sleep(300);
		assertNull(pauseMenu());
		assertSame(t, turn());
		CarcassonneGameTest.noError();
	}

	/**
	 * Save and quit at a human turn, restart the game, Continue: the same board, scores, followers, current player and
	 * tiles left, and the game goes on from that turn.
	 */
	@Test
	public void b_saveAndContinueAfterRestart() throws Throwable {
		launch(true);
		newGameHumanFirst();
		waitHumanTurn();
		playHumanTurn(true);
		waitHumanTurn();
		Object b = board();
		// The human placed a tile with a follower, and the two other players moved. That makes
		// three tiles, from 71 to 68.
		byte[] snapshot = (byte[]) Emu.invoke(b, "getSnapshot");
		int player = (Integer) Emu.invoke(b, "getSelectedIndex");
		int[] scores = scores(b);
		String remaining = (String) Emu.invoke(b, "getRemaining");
		assertEquals("68", remaining); // three tiles played

		// Save and quit goes to the main menu with Continue already shown. The restart then proves
		// the save sits in the store, not only in memory.
		choose(openPause(), string(63));
		waitState(4);
		assertTrue(canContinue());
		restart();
		assertTrue("Continue after a restart", canContinue());
		choose(Emu.get(canvas, "mainMenu"), string(2));
		waitState(5);
		Object t = waitHumanTurn();
		Object loaded = board();
		// The loaded board is a new object built from the save, so it is compared field by field.
		assertNotSame(b, loaded);
		assertArrayEquals(snapshot, (byte[]) Emu.invoke(loaded, "getSnapshot"));
		assertEquals(player, Emu.invoke(loaded, "getSelectedIndex"));
		assertArrayEquals(scores, scores(loaded));
		assertEquals(remaining, Emu.invoke(loaded, "getRemaining"));

		// the game goes on: the human places the tile, the next player's turn follows
		playHumanTurn(false);
		Emu.waitFor(new Emu.Check() {
			public boolean ok() throws Exception {
				CarcassonneGameTest.noError();
				Object n = turn();
				return n != null && n.getClass().getName().equals("PlayState");
			}
		}, 20000);
		assertEquals("67", Emu.invoke(loaded, "getRemaining"));
		// Three players: after the human's move the turn passes to (player + 1) % 3, so 0 gives 1.
		assertEquals((player + 1) % 3, Emu.invoke(loaded, "getSelectedIndex"));
	}

	/**
	 * Layout: a presence flag; if present, a label string, the game's length as an int, a version
	 * byte, then the game bytes. The seven-byte game gives 1 + (2 + 15) + 4 + 1 + 7 = 30 bytes.
	 */
	static byte[] saveRecord(boolean present, int version, byte[] game) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeBoolean(present);
		if (present) {
			data.writeUTF("01. Jan - 10:00");
			data.writeInt(game.length);
			data.writeByte(version);
			data.write(game);
		}
		return out.toByteArray();
	}

	/**
	 * The record is written through the game's own SaveSlot, then the game restarts so it reads
	 * the store afresh at start.
	 */
	static void putSave(byte[] record) throws Throwable {
		assertTrue((Boolean) Emu.invoke(Emu.gameClass("SaveSlot"), "writeRecord", "CAR1_SAVES", record));
		restart();
	}

	/**
	 * A saved game that cannot be read: a store of another version or cut short leaves Continue locked; a game that
	 * does not decode shows "could not be loaded", then the main menu with the save deleted (also after a restart).
	 */
	@Test
	public void c_unreadableSave() throws Throwable {
		launch(true);
		byte[] game = { 0, 5, 1, 0, 0, 0, 2 }; // a game cut short after its first fields
		// Only version 1 shows Continue here; version 2 leaves it hidden.
		putSave(saveRecord(true, 2, game));
		assertFalse(canContinue());
		byte[] cut = saveRecord(true, 1, game);
		// Cutting 3 of the 30 bytes leaves the game field shorter than its stated length of 7.
		putSave(java.util.Arrays.copyOf(cut, cut.length - 3));
		assertFalse(canContinue());

		// Here the header is whole but the game bytes do not decode, so Continue shows and only
		// loading fails.
		putSave(saveRecord(true, 1, game));
		assertTrue(canContinue());
		choose(Emu.get(canvas, "mainMenu"), string(2));
		waitPopup(string(19));
		assertEquals(string(18), Emu.get(popup(), "label"));
		Emu.keys(Emu.FIRE);
		waitState(4);
		assertNull(popup());
		assertFalse(canContinue());
		// After a restart Continue stays hidden, so the failed load deleted the save from the
		// store itself.
		restart();
		assertFalse(canContinue());
	}

	/** Start game with a saved game asks first: "no" stays in the setup, "yes" starts the new game. */
	@Test
	public void d_newGameOverSave() throws Throwable {
		launch(false);
		// A one-byte game only has to pass the header for Continue to show.
		putSave(saveRecord(true, 1, new byte[] { 1 }));
		assertTrue(canContinue());
		choose(Emu.get(canvas, "mainMenu"), string(1));
		waitState(13);
		// Fire on the setup screen is Start game. With a save present it asks string(32) first,
		// and SOFT2 ("no") leaves state 13 unchanged.
		Emu.keys(Emu.FIRE);
		waitPopup(string(32));
		Emu.keys(Emu.SOFT2);
		waitPopup(null);
		assertEquals(13, CarcassonneGameTest.state());
		Emu.keys(Emu.FIRE);
		CarcassonneGameTest.waitStarted(null);
		Object asked = popup();
		assertEquals(string(32), Emu.get(asked, "key"));
		Emu.keys(Emu.FIRE);
		CarcassonneGameTest.waitStarted(asked);
		if (popup() != null) {
			Emu.keys(Emu.SOFT2); // no tutorial
		}
		waitState(5);
		CarcassonneGameTest.noError();
	}

	/**
	 * The saved game cannot be written (the store is broken): "could not be saved", then "Quit without saving?": "no"
	 * returns to the pause menu and the game goes on, "yes" quits to the main menu; no saved game after a restart.
	 */
	@Test
	public void e_saveFails() throws Throwable {
		launch(true);
		// The store's file under the emulator's home is replaced by an empty directory.
		java.io.File store = new java.io.File(Emu.home, ".microemulator/suite-null/bundle1_CAR1_SAVES.rs");
		store.delete();
		assertTrue(store.mkdirs()); // a directory where the store's file belongs: the store cannot be written
		// The refusal is checked before playing, so the failures below come from the store.
		assertFalse((Boolean) Emu.invoke(Emu.gameClass("SaveSlot"), "writeRecord", "CAR1_SAVES", new byte[] { 0 }));
		newGameHumanFirst();
		Object t = waitHumanTurn();
		choose(openPause(), string(63));
		waitPopup(string(48));
		// The game state stays 5 while the save error is shown.
		assertEquals(5, CarcassonneGameTest.state());
		Emu.keys(Emu.FIRE);
		waitPopup(string(49)); // after the store refused the game
		Emu.keys(Emu.SOFT2); // no: back to the pause menu
		waitPopup(null);
		assertEquals("MenuScreen2", pauseMenu().getClass().getName());
		Emu.keys(Emu.SOFT2);
		Thread.sleep(300);
		assertNull(pauseMenu());
		assertSame(t, turn());

		choose(openPause(), string(63));
		waitPopup(string(48));
		Emu.keys(Emu.FIRE);
		waitPopup(string(49));
		Emu.keys(Emu.FIRE); // yes: quit without saving
		waitState(4);
		assertNull(popup());
		restart();
		assertFalse(canContinue());
		// The directory is removed so later launches find a writable store.
		store.delete();
	}

	@AfterClass
	public static void end() throws Exception {
		Emu.stop();
	}
}
