import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Catan (app 2) free game: the game menu (TradeMenu, opened from the player's turn by MainMenuScreen and from an
 * opponent's turn by GameFlow.showPlanningMenu), saving into one of the 4 slots (SaveMenu, record store CATAN2_SAVES),
 * quitting to the main menu, and loading the game from Free game -> Load game (state 16, LoadBundleThread,
 * Board.readState) to go on where it was, also after a restart. Keys go through the emulator (Emu); state is read
 * from the game's classes.
 */
public class CatanSavesTest {
	/**
	 * 42 is the character code of '*', the key that ends the human's turn.
	 */
	private static final int KEY_STAR = 42;

	// ---- helpers -------------------------------------------------------------------------------------------------

	static Class<?> cls(String n) throws Exception { return Emu.gameClass(n); }

	static void waitState(int s, long ms) throws Exception { CatanFreeGameTest.waitState(s, ms); }

	/**
	 * The pause lets the game handle the keys before the test reads its state again.
	 */
	static void press(int... codes) throws Exception { Emu.keys(codes); Thread.sleep(250); }

	static String string(int id) throws Throwable { return (String) Emu.invoke(cls("Strings"), "getString", id); }

	/** Moves the cursor of a menu (ListPanel2) to the item and presses OK. */
	static void choose(Object menu, int index) throws Throwable {
		// At most 12 DOWN presses, so a cursor that never reaches the item cannot loop forever.
		// The assertion below then reports the index it stopped on.
		for (int i = 0; i < 12 && (Integer) Emu.invoke(menu, "getSelectedIndex") != index; i++) {
			press(Emu.DOWN);
		}
		assertEquals(index, Emu.invoke(menu, "getSelectedIndex"));
		press(Emu.FIRE);
	}

	static Object panel(String name) throws Exception { return Emu.get(cls("CatanCanvas"), name); }

	/** Starts Catan with no RMS and goes to the main menu (sound off, intro and title skipped). */
	static void boot() throws Exception { CatanFreeGameTest.boot(); }

	static void toMainMenu() throws Exception { CatanFreeGameTest.toMainMenu(); }

	/** Main menu -> Free game -> New game -> player setup (Next) -> map 1 -> rules (Start): the game (state 15). */
	static void startFreeGame() throws Throwable {
		choose(panel("mainMenu"), 1);
		waitState(7, 5000);
		choose(panel("loadMenu"), 0);
		waitState(10, 5000);
		press(Emu.FIRE);
		waitState(12, 5000);
		press(Emu.FIRE);
		waitState(14, 5000);
		press(Emu.FIRE);
		waitState(15, 30000);
		assertFalse((Boolean) Emu.get(cls("GameFlow"), "expertMode"));
	}

	/** Main menu -> Free game -> Load game (state 16): the slot list. */
	static void openLoadGame() throws Throwable {
		choose(panel("mainMenu"), 1);
		waitState(7, 5000);
		assertTrue("Load game enabled", (Boolean) Emu.get(panel("slotItemC"), "enabled"));
		choose(panel("loadMenu"), 1);
		waitState(16, 5000);
	}

	static Object game() throws Throwable { return Emu.invoke(cls("GameFlow"), "getGame"); }

	static Object step() throws Exception { return Emu.get(cls("GameFlow"), "currentStep"); }

	static Object human() throws Throwable { return Emu.invoke(game(), "getPlayer", 0); }

	static Object saveMenu() throws Exception { return Emu.get(cls("CatanCanvas"), "saveMenu"); }

	static String[] slotNames() throws Exception { return (String[]) Emu.get(cls("SaveMenu"), "saveNames"); }

	/** The title and text of a message box (HintPopup2.createItem), spaces left out (the text is wrapped into lines). */
	static String text(Object box) throws Throwable {
		Object item = Emu.invoke(box, "getItem", 0);
		String text = (String) Emu.get(item, "text");
		if (text == null) {
			text = String.join("", (String[]) Emu.get(item, "options"));
		}
		// Spaces and line breaks are dropped so a wrapped box compares equal to text(titleId,
		// textId), built from the unwrapped strings.
		return (Emu.get(box, "title") + "/" + text).replaceAll("\\s", "");
	}

	static String text(int titleId, int textId) throws Throwable {
		return (string(titleId) + "/" + string(textId)).replaceAll("\\s", "");
	}

	/** Plays the game's steps until the check holds: OK on the human's prompts, '*' ends the human's turn, 5 skips animations. */
	static void play(Emu.Check until, long ms) throws Throwable { CatanCampaignTest.play(until, ms); }

	/** The human's main phase (after the setup rounds), with no animation pending. */
	static Emu.Check humansMainPhase = new Emu.Check() {
		public boolean ok() throws Exception {
			try {
				Object s = step();
				// A setup round of 2 or more means the setup rounds are over. An empty
				// pendingTasks means no animation is still queued.
				return (Integer) Emu.invoke(game(), "getSetupRound") >= 2 && s != null
						&& s.getClass().getName().equals("MainMenuScreen") && Emu.get(s, "player") == human()
						&& ((Vector<?>) Emu.get(cls("GameFlow"), "pendingTasks")).isEmpty();
			} catch (Throwable t) {
				// ok() may only throw Exception, so the Throwable from Emu.invoke is wrapped.
				throw new Exception(t);
			}
		}
	};

	/** An opponent is thinking (its PlanBuilder step runs) after the setup rounds. */
	static Emu.Check opponentThinking = new Emu.Check() {
		public boolean ok() throws Exception {
			try {
				Object s = step();
				return (Integer) Emu.invoke(game(), "getSetupRound") >= 2 && s != null
						&& s.getClass().getName().equals("PlanBuilder");
			} catch (Throwable t) {
				throw new Exception(t);
			}
		}
	};

	/**
	 * What a game is: the board (tiles, numbers, robber, harbours), the turn (round, turn in round, current player), the
	 * dice and card decks, every player's hand, cards, buildings, roads and points. The player's board cursor is left out.
	 */
	static String snapshot() throws Throwable {
		return snapshot(game());
	}

	static String snapshot(Object g) throws Throwable {
		StringBuilder b = new StringBuilder();
		ByteArrayOutputStream board = new ByteArrayOutputStream();
		// The board is compared as its written bytes, so any change to tiles, numbers, robber or
		// harbours changes the snapshot.
		Emu.invoke(cls("Board2"), "write", new DataOutputStream(board), Emu.invoke(g, "getBoard"));
		b.append("board ").append(Arrays.toString(board.toByteArray()));
		b.append("\nround ").append(Emu.invoke(g, "getSetupRound")).append(" turn ").append(Emu.get(g, "turnInRound"))
				.append(" current ").append(Emu.invoke(Emu.invoke(g, "getCurrentPlayer"), "getName"));
		b.append("\ndice ").append(Arrays.toString((int[]) Emu.get(g, "rollCounts"))).append(" deck ")
				.append(Emu.get(g, "resourceCards"));
		for (Object p : (Vector<?>) Emu.invoke(g, "getPlayers")) {
			b.append("\n").append(Emu.invoke(p, "getName")).append(" type ").append(Emu.invoke(p, "getType"))
					.append(" hand ").append(Arrays.toString((int[]) Emu.invoke(p, "getBaseStats")))
					.append(" cards ").append(Arrays.toString((int[]) Emu.invoke(p, "getCounts")))
					.append(" settlements ").append(((Vector<?>) Emu.invoke(p, "getChildren")).size())
					.append(" cities ").append(((Vector<?>) Emu.invoke(p, "getDetached")).size())
					.append(" roads ").append(((Vector<?>) Emu.invoke(p, "getSlots")).size())
					.append(" points ").append(Emu.invoke(g, "getTotalScore", p));
		}
		return b.toString();
	}

	/**
	 * The saved game with the players' board cursors (Entity.mainItem, written before the origin at the end of each
	 * player) zeroed: loading puts the cursors at the board's start (Board.addPlayer), as a new game does.
	 */
	static byte[] withoutCursors(Object game, byte[] saved) throws Throwable {
		// The caller's array is left as it was; only the copy gets zeroed.
		byte[] b = saved.clone();
		int end = b.length;
		Vector<?> players = (Vector<?>) Emu.invoke(game, "getPlayers");
		// Players are walked from last to first, because each player's bytes end where the next
		// player's begin and the last player ends the record. The size of each block comes from
		// writing that same player again.
		for (int i = players.size() - 1; i >= 0; i--) {
			ByteArrayOutputStream player = new ByteArrayOutputStream();
			Emu.invoke(players.get(i), "writeTo", new DataOutputStream(player));
			// Zeroes the three bytes just before the two origin bytes at the end of the player's
			// block. For example, with a 300-byte record and a 40-byte last player, bytes 295 to
			// 297 are zeroed and the next player ends at 260.
			Arrays.fill(b, end - 5, end - 2, (byte) 0);
			end -= player.size();
		}
		return b;
	}

	/** In the game menu: Save and quit -> save? yes -> the slot list (SaveMenu state 3). */
	static void saveAndQuitToSlotList(Object menu) throws Throwable {
		Object list = Emu.get(menu, "mainMenu");
		// Save and quit must be the last item of the menu, whether it is the full menu or the
		// short one.
		assertEquals(string(201), Emu.get(Emu.invoke(list, "getItem", (Integer) Emu.invoke(list, "getItemCount") - 1), "text"));
		choose(list, (Integer) Emu.invoke(list, "getItemCount") - 1);
		// State 7 is the "save?" question. After yes (SOFT1) the menu is in state 9 and SaveMenu
		// shows its slot list (state 3).
		assertEquals(7, Emu.getInt(menu, "state"));
		assertEquals(text(173, 174), text(Emu.get(menu, "dialogMenu")));
		press(Emu.SOFT1);
		assertEquals(9, Emu.getInt(menu, "state"));
		assertEquals(3, Emu.getInt(saveMenu(), "state"));
	}

	@After
	public void noCrash() throws Exception {
		// Runs after every test: any error the game caught fails the test, even when the keys
		// still reached the expected screens.
		assertNull("GameCanvas.lastError", Emu.get(cls("GameCanvas"), "lastError"));
	}

	// ---- jobs ----------------------------------------------------------------------------------------------------

	/**
	 * The game menu in the player's turn (key 10): its items; Map info, Glossary and Options (in-game: next tune, no
	 * language) each come back to the menu; Back returns to the turn. Save and quit: "save?" no, "quit?" no: the menu
	 * again. Save and quit when the phone cannot store the game: "could not be saved", then quit; after a restart
	 * there is nothing to load.
	 */
	@Test
	public void gameMenuInThePlayersTurn() throws Throwable {
		boot();
		startFreeGame();
		play(humansMainPhase, 120000);
		Object turn = step();
		String before = snapshot();

		press(Emu.SOFT2);
		Object menu = step();
		assertEquals("TradeMenu", menu.getClass().getName());
		Object list = Emu.get(menu, "mainMenu");
		assertTrue((Boolean) Emu.invoke(list, "isShown"));
		assertEquals(string(172), Emu.get(list, "title"));
		// The nine items in menu order. The indices used below (3 Statistics, 4 Map info, 5
		// Glossary, 6 Options, 8 Save and quit) follow this list.
		int[] ids = { 188, 189, 170, 190, 177, 191, 12, 192, 201 };
		assertEquals(ids.length, Emu.invoke(list, "getItemCount"));
		for (int i = 0; i < ids.length; i++) {
			assertEquals(string(ids[i]), Emu.get(Emu.invoke(list, "getItem", i), "text"));
		}

		choose(list, 3); // Statistics: the players' table, painted in the game's frame
		assertEquals(5, Emu.getInt(menu, "state"));
		Object stats = Emu.invoke(cls("CatanCanvas"), "getSession");
		assertTrue((Boolean) Emu.get(stats, "visible"));
		// Gives the frames time to paint the table, so a crash while painting would show up.
		Thread.sleep(500);
		assertFalse(CatanFreeGameTest.crashed());
		press(Emu.SOFT2);
		assertEquals(1, Emu.getInt(menu, "state"));
		assertFalse((Boolean) Emu.get(stats, "visible"));

		choose(list, 4); // Map info: the level's name and description
		assertEquals(10, Emu.getInt(menu, "state"));
		String info = text(Emu.get(menu, "dialogMenu"));
		String level = ((String[]) Emu.invoke(cls("Strings"), "getStringArray", 69))[0];
		assertTrue(info, info.startsWith((string(177) + "/" + level).replaceAll("\\s", "")));
		press(Emu.SOFT2);
		assertEquals(1, Emu.getInt(menu, "state"));

		choose(list, 5); // Glossary
		assertEquals(6, Emu.getInt(menu, "state"));
		assertFalse((Boolean) Emu.get(Emu.get(menu, "progress"), "done"));
		press(Emu.SOFT2);
		assertEquals(1, Emu.getInt(menu, "state"));

		choose(list, 6); // Options
		assertEquals(3, Emu.getInt(menu, "state"));
		Object options = Emu.get(Emu.get(menu, "ticker"), "menu");
		assertEquals(6, Emu.invoke(options, "getItemCount")); // no Language item in a game
		assertTrue((Boolean) Emu.get(Emu.invoke(options, "getItem", 1), "enabled")); // next tune
		// Option 2 with RIGHT must change the value read here; the assertion after the menu closes
		// checks that.
		int speed = Emu.getInt(cls("GameSettings"), "volume");
		choose(options, 2);
		press(Emu.RIGHT); // game speed
		press(Emu.SOFT2);
		assertEquals(1, Emu.getInt(menu, "state"));
		assertTrue(speed != Emu.getInt(cls("GameSettings"), "volume"));

		press(Emu.SOFT2); // Back: the turn goes on
		assertSame(turn, step());
		// Opening the menu and its screens must leave the game exactly as it was.
		assertEquals(before, snapshot());

		press(Emu.SOFT2);
		menu = step();
		choose(Emu.get(menu, "mainMenu"), 8); // Save and quit
		assertEquals(7, Emu.getInt(menu, "state"));
		press(Emu.SOFT2); // save? no: quit?
		assertEquals(8, Emu.getInt(menu, "state"));
		assertEquals(text(175, 176), text(Emu.get(menu, "dialogMenu")));
		press(Emu.SOFT2); // quit? no: the menu again
		assertEquals(1, Emu.getInt(menu, "state"));

		// the phone cannot store the game: a directory where the record store's file belongs
		java.io.File store = new java.io.File(Emu.home, ".microemulator/suite-null/bundle2_CATAN2_SAVES.rs");
		// Removes the store's file first, so the directory can take its place; mkdirs must create
		// it, or the write would not fail.
		store.delete();
		assertTrue(store.mkdirs());
		saveAndQuitToSlotList(menu);
		press(Emu.FIRE); // slot 1
		assertEquals(4, Emu.getInt(saveMenu(), "state"));
		assertEquals(text(119, 122), text(Emu.get(saveMenu(), "subMenu"))); // could not be saved
		press(Emu.FIRE);
		// After the error the flow goes on to the "quit?" question (state 8), as after a good
		// save.
		assertEquals(8, Emu.getInt(menu, "state"));
		press(Emu.SOFT1); // quit
		waitState(5, 20000);
		assertNull(Emu.get(cls("GameFlow"), "currentStep"));
		Emu.restart();
		toMainMenu();
		// Nothing was written, so after the restart no slot is in use.
		assertFalse((Boolean) Emu.invoke(cls("SaveMenu"), "hasAnySave"));
	}

	/**
	 * Save and quit in the player's turn into slot 1, restart the phone, Free game -> Load game: the same game goes on
	 * where it was (board, hands, cards, points, the player's turn after the roll); the record, read again, is the
	 * game that was saved, byte for byte.
	 */
	@Test
	public void saveQuitRestartAndLoadGoesOnWhereItWas() throws Throwable {
		boot();
		startFreeGame();
		play(humansMainPhase, 120000);
		String before = snapshot();

		press(Emu.SOFT2);
		Object menu = step();
		saveAndQuitToSlotList(menu);
		Object slots = Emu.get(saveMenu(), "menu");
		assertEquals(string(118), Emu.get(slots, "title"));
		// An empty slot shows string 123 after its number.
		assertEquals("1. " + string(123), Emu.get(Emu.invoke(slots, "getItem", 0), "text"));
		press(Emu.FIRE); // slot 1
		assertEquals(4, Emu.getInt(saveMenu(), "state"));
		assertEquals(text(119, 121), text(Emu.get(saveMenu(), "subMenu")));
		press(Emu.FIRE);
		assertEquals(8, Emu.getInt(menu, "state")); // quit?
		press(Emu.SOFT1);
		waitState(5, 20000);

		Emu.restart();
		toMainMenu();
		// The slot's name is read from SaveMenu before the list opens, then expected in the list
		// as "1. " plus that name.
		String name = slotNames()[0];
		assertNotNull(name);
		openLoadGame();
		Object list = Emu.get(saveMenu(), "menu");
		assertEquals(string(115), Emu.get(list, "title"));
		assertEquals("1. " + name, Emu.get(Emu.invoke(list, "getItem", 0), "text"));
		assertEquals("2. " + string(123), Emu.get(Emu.invoke(list, "getItem", 1), "text"));

		// the record read back from RMS is the game as it was saved
		byte[] record = (byte[]) Emu.invoke(cls("SaveMenu"), "getSaveData", 0);
		Object read = Emu.invoke(cls("Board"), "readState", new DataInputStream(new ByteArrayInputStream(record)));
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		Emu.invoke(cls("Board"), "writeState", read, new DataOutputStream(again));
		// Cursors are zeroed on both sides: the read game has its cursors at the board's start, so
		// only they may differ from the record.
		assertArrayEquals(withoutCursors(read, record), withoutCursors(read, again.toByteArray()));

		press(Emu.FIRE); // slot 1
		waitState(15, 30000);
		assertTrue((Boolean) Emu.get(cls("GameFlow"), "autoPlay"));
		assertFalse((Boolean) Emu.get(cls("GameFlow"), "expertMode"));
		assertEquals(before, snapshot());
		Emu.waitFor(new Emu.Check() {
			public boolean ok() throws Exception {
				Object s = step();
				return s != null && s.getClass().getName().equals("MainMenuScreen");
			}
		}, 10000);
		// The same human main phase as before the save: no new roll, so the snapshot above
		// matched.
		assertSame(human(), Emu.get(step(), "player")); // the player's main phase, no new roll
		press(KEY_STAR); // end the turn: the next player's turn
		Emu.waitFor(new Emu.Check() {
			public boolean ok() throws Exception {
				try {
					return Emu.invoke(game(), "getCurrentPlayer") != human();
				} catch (Throwable t) {
					throw new Exception(t);
				}
			}
		}, 10000);
	}

	/**
	 * Saving over a used slot, from an opponent's turn: save into slot 1 and play on ("quit?" no), then, in an
	 * opponent's turn, key 10 opens the short game menu, Save and quit on slot 1 asks to overwrite it; loaded (without
	 * a restart), the newer game goes on with the opponent's turn.
	 */
	@Test
	public void overwriteAUsedSlotFromAnOpponentsTurn() throws Throwable {
		boot();
		startFreeGame();
		play(humansMainPhase, 120000);
		press(Emu.SOFT2);
		Object menu = step();
		saveAndQuitToSlotList(menu);
		// FIRE on slot 1, then FIRE to close the "saved" message.
		press(Emu.FIRE, Emu.FIRE); // slot 1, saved
		assertEquals(8, Emu.getInt(menu, "state"));
		press(Emu.SOFT2); // quit? no: the menu again
		assertEquals(1, Emu.getInt(menu, "state"));
		// Closes the game menu; the human's turn goes on.
		press(Emu.SOFT2);
		String first = slotNames()[0];
		assertNotNull(first);

		play(opponentThinking, 120000);
		Object opponent = Emu.invoke(game(), "getCurrentPlayer");
		assertEquals(1, Emu.invoke(opponent, "getType"));
		press(Emu.SOFT2);
		// In an opponent's turn the current step is the opponent's PlanBuilder, so the menu is
		// read from GameFlow.dialog instead.
		menu = Emu.get(cls("GameFlow"), "dialog");
		assertNotNull("the game menu in the opponent's turn", menu);
		Object[] items = (Object[]) Emu.get(menu, "menuItems");
		// Only items 4, 6 and 8 are enabled (ids 177, 12 and 201 in the full menu's order).
		boolean[] enabled = { false, false, false, false, true, false, true, false, true }; // info, options, quit
		for (int i = 0; i < items.length; i++) {
			assertEquals("item " + i, enabled[i], Emu.get(items[i], "enabled"));
		}
		saveAndQuitToSlotList(menu);
		Object slots = Emu.get(saveMenu(), "menu");
		assertEquals("1. " + first, Emu.get(Emu.invoke(slots, "getItem", 0), "text"));
		press(Emu.FIRE); // slot 1 is used: overwrite?
		// State 2 asks to overwrite slot 1; SOFT1 answers yes and state 4 shows the "saved"
		// message.
		assertEquals(2, Emu.getInt(saveMenu(), "state"));
		assertEquals(text(116, 117), text(Emu.get(saveMenu(), "subMenu")));
		press(Emu.SOFT1);
		assertEquals(4, Emu.getInt(saveMenu(), "state"));
		assertEquals(text(119, 120), text(Emu.get(saveMenu(), "subMenu")));
		// the opponent plays on in its thread while the menu is open: what counts is the game the slot got
		byte[] record = (byte[]) Emu.invoke(cls("SaveMenu"), "getSaveData", 0);
		String saved = snapshot(Emu.invoke(cls("Board"), "readState", new DataInputStream(new ByteArrayInputStream(record))));
		// FIRE closes the message and SOFT1 answers yes to "quit?".
		press(Emu.FIRE, Emu.SOFT1); // quit
		waitState(5, 20000);

		openLoadGame();
		// the loaded game goes on at once with the opponent's turn: its frames wait from the one that starts the load
		// until the game, as the load left it, is read
		Emu.hold = new Emu.Check() {
			public boolean ok() throws Exception {
				return CatanFreeGameTest.loading() || CatanFreeGameTest.state() == 15;
			}
		};
		try {
			press(Emu.FIRE);
			waitState(15, 30000);
			assertEquals(saved, snapshot());
			assertEquals(Emu.invoke(opponent, "getName"), Emu.invoke(Emu.invoke(game(), "getCurrentPlayer"), "getName"));
		} finally {
			// Cleared in finally, so a failed assertion does not leave later frames held.
			Emu.hold = null;
		}
		// Returns only once the human's main phase comes, so the loaded game must keep running
		// through the opponents' turns.
		play(humansMainPhase, 120000); // the opponents finish their turns, then the player's turn comes
	}

	/**
	 * A save restores the exact game on every map of the free game (levels 1-16: fog, harbours and their reward
	 * tokens, pirate, islands, number tokens still to be found): the game as Start builds it with the default rules
	 * (CatanCanvas.createGame, as InitGameThread calls it), written, read back and written again, is the same. The
	 * dice setting of the custom rules goes round the levels (dice, the dice deck, the deck short of five): a loaded
	 * deck is the saved one, not a new shuffle.
	 */
	@Test
	public void aSaveRestoresTheGameOnEveryMap() throws Throwable {
		boot();
		java.lang.reflect.Field level = cls("LevelMapScreen").getDeclaredField("level");
		for (int l = 1; l <= 16; l++) {
			// A static field, so it is set with a null target; createGame builds the map of this
			// level.
			level.setInt(null, l);
			Object players = Emu.invoke(Emu.get(cls("CatanCanvas"), "tileCodec"), "buildClassSlots");
			Object game = Emu.invoke(cls("CatanCanvas"), "createGame", players);
			// Cycles the dice settings 0, 1 and 2 over the levels: level 1 gets 1, level 2 gets 2,
			// level 3 gets 0.
			Emu.invoke(game, "setDevDeckMode", l % 3);
			ByteArrayOutputStream saved = new ByteArrayOutputStream();
			Emu.invoke(cls("Board"), "writeState", game, new DataOutputStream(saved));
			Object read = Emu.invoke(cls("Board"), "readState", new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
			ByteArrayOutputStream again = new ByteArrayOutputStream();
			Emu.invoke(cls("Board"), "writeState", read, new DataOutputStream(again));
			assertArrayEquals("level " + l, saved.toByteArray(), again.toByteArray());
		}
	}

	/**
	 * A record that cannot be read (a slot with a broken game in CATAN2_SAVES): loading it shows the error dialog 5/6
	 * on the free-game menu (state 7); Back from the slot list also returns there.
	 */
	@Test
	public void aBadRecordGivesTheErrorDialog() throws Throwable {
		boot();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Slot 1 is marked used, with its name, the length of its game and the broken bytes. The
		// four other slots are each written as a single false.
		byte[] broken = { 7, 7, 1, 2 }; // a 7x7 board cut off in its first tile
		out.writeBoolean(true);
		out.writeBoolean(false);
		out.writeUTF("01. Jan - 10:00");
		out.writeInt(broken.length);
		out.writeByte(4);
		out.writeInt(0);
		out.write(broken);
		for (int i = 1; i < 5; i++) {
			out.writeBoolean(false);
		}
		assertTrue((Boolean) Emu.invoke(cls("SaveSlot2"), "writeRecord", "CATAN2_SAVES", bytes.toByteArray()));
		// The restart makes the game read the store that was just written.
		Emu.restart();
		toMainMenu();

		openLoadGame();
		// Back from the slot list must return to the free-game menu (state 7); the list is then
		// opened again.
		press(Emu.SOFT2);
		waitState(7, 5000);
		choose(panel("loadMenu"), 1);
		waitState(16, 5000);
		assertEquals("1. 01. Jan - 10:00", Emu.get(Emu.invoke(Emu.get(saveMenu(), "menu"), "getItem", 0), "text"));
		press(Emu.FIRE);
		waitState(7, 10000);
		// The failed load leaves no game behind.
		assertNull(Emu.invoke(cls("GameFlow"), "getGame"));
		Object dialog = Emu.get(cls("CatanCanvas"), "activeDialog");
		assertTrue((Boolean) Emu.invoke(dialog, "isShown"));
		assertEquals(text(5, 6), text(dialog));
		assertTrue((Boolean) Emu.invoke(panel("loadMenu"), "isShown"));
	}
}
