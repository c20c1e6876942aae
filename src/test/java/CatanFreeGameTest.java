import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Catan (app 2) free game, from the main menu to the end: player setup (TileCodec), map (LevelMapScreen mode 1), rules
 * (GameSettings2) and the start (InitGameThread); the opening; a turn (roll, production, the 7, building, development
 * cards, trades, end of turn); the AI players' turns; the end of the game (MenuState2, statistics). Keys go through the
 * emulator (Emu) as a player presses them; state is read from the game's classes. The human is player slot 0, which
 * TileCodec keeps human; where a test needs cards or dice, it gives them through the game's own methods or seeds the
 * game's Board.rng before the roll (both said where they are used).
 */
public class CatanFreeGameTest {
	/**
	 * MIDP key codes equal the character codes of '0', '2', '3', '5', '7', '*' and '#'.
	 */
	static final int KEY_0 = 48, KEY_2 = 50, KEY_3 = 51, KEY_5 = 53, KEY_7 = 55, KEY_STAR = 42, KEY_HASH = 35;

	// ---- helpers (CatanRulesTest uses them too) ------------------------------------------------------------------

	static Class<?> cls(String n) throws Exception { return Emu.gameClass(n); }

	static int state() throws Exception { return Emu.getInt(cls("CatanCanvas"), "currentState"); }

	static boolean loading() throws Exception { return (Boolean) Emu.get(cls("GameCanvas"), "loading"); }

	/**
	 * This waits for the state with loading finished. On a timeout it reports the actual state and
	 * the recorded error instead of a bare timeout.
	 */
	static void waitState(final int s, long ms) throws Exception {
		try {
			Emu.waitFor(new Emu.Check() {
				public boolean ok() throws Exception { return state() == s && !loading(); }
			}, ms);
		} catch (AssertionError e) {
			throw new AssertionError("state " + s + " not reached, state is " + state() + ", error "
					+ Emu.get(cls("GameCanvas"), "lastError"));
		}
	}

	/**
	 * Every press is followed by 120 ms so the game can handle it before the next key or read.
	 */
	static void press(int... codes) throws Exception { Emu.keys(codes); Thread.sleep(120); }

	/** A short key press (about two frames), for the many popups and animations the passive player skips. */
	static void tap(int code) throws Exception {
		// 60 ms down, then 70 ms after release: short enough to skip a popup without repeating the
		// key.
		Emu.displayAccess().keyPressed(code);
		Thread.sleep(60);
		Emu.displayAccess().keyReleased(code);
		Thread.sleep(70);
	}

	static Object panel(String name) throws Exception { return Emu.get(cls("CatanCanvas"), name); }

	static Object selected(Object menu) throws Throwable { return Emu.invoke(menu, "getSelectedItem"); }

	/** Moves a menu's cursor down to the item (a MenuItem2 of that menu). */
	static void moveTo(Object menu, Object item) throws Throwable {
		// At most 12 DOWN presses. If the item is further away or not in the menu, assertSame
		// fails.
		for (int i = 0; i < 12 && selected(menu) != item; i++) {
			press(Emu.DOWN);
		}
		assertSame(item, selected(menu));
	}

	/** Starts Catan with no RMS and goes to the main menu (sound off, intro and title skipped). */
	static void boot() throws Exception {
		// The RMS is cleared so no setup or settings saved by an earlier test carry over.
		Emu.stop();
		Emu.clearRms();
		Emu.start("MainMidlet2");
		toMainMenu();
	}

	static void toMainMenu() throws Exception {
		// The states go 4, 2, 3, then 5 (main menu). Only the first wait allows for the start-up
		// time.
		waitState(4, 20000);
		leave(4, Emu.SOFT2);
		waitState(2, 5000);
		leave(2, KEY_5);
		waitState(3, 5000);
		leave(3, KEY_5);
		waitState(5, 5000);
	}

	/** Presses the key until state s is left: a key that comes while the game runs a frame can go unseen (KeyInput). */
	static void leave(int s, int key) throws Exception {
		// Up to five presses, each followed by up to 1 s (20 × 50 ms) for the state to change.
		for (int i = 0; i < 5 && state() == s; i++) {
			press(key);
			for (int t = 0; t < 20 && state() == s; t++) {
				Thread.sleep(50);
			}
		}
	}

	/** Main menu -> Options: animations "Fast" (TimedScreen twice as fast), players' chat messages off; back. */
	static void fastOptions() throws Throwable {
		moveTo(panel("mainMenu"), panel("settingsItem"));
		press(Emu.FIRE);
		waitState(9, 5000);
		Object settings = panel("gameSettings");
		Object menu = Emu.get(settings, "menu");
		moveTo(menu, Emu.get(settings, "volumeItem"));
		press(Emu.RIGHT);
		moveTo(menu, Emu.get(settings, "vibrationItem"));
		press(Emu.RIGHT);
		press(Emu.SOFT2);
		waitState(5, 5000);
		// These assertions check the effect of the two RIGHT presses: timeScale 2 and vibrationOn
		// false.
		assertEquals(2L, Emu.get(cls("TimedScreen"), "timeScale"));
		assertFalse((Boolean) Emu.get(cls("GameSettings"), "vibrationOn"));
	}

	/** Main menu -> Free game -> New game: the player setup (state 10). */
	static void openPlayerSetup() throws Throwable {
		moveTo(panel("mainMenu"), panel("loadItem"));
		press(Emu.FIRE);
		waitState(7, 5000);
		moveTo(panel("loadMenu"), panel("slotItemA"));
		press(Emu.FIRE);
		waitState(10, 5000);
	}

	/**
	 * From the player setup (10) with its slots as they are: Next -> map 1 (12) -> rules (14): the custom preset with
	 * the given victory points, player 1 (the human) starts; Start -> the game (15).
	 */
	static void startFromSetup(int points) throws Throwable {
		Object codec = panel("tileCodec");
		Object menu = Emu.get(codec, "menu");
		// UP to nameItem, which Next is taken from, with at most six presses.
		for (int i = 0; i < 6 && selected(menu) != Emu.get(codec, "nameItem"); i++) {
			press(Emu.UP);
		}
		press(Emu.FIRE);
		waitState(12, 5000);
		assertEquals(1, Emu.getInt(cls("LevelMapScreen"), "level"));
		press(Emu.FIRE);
		waitState(14, 5000);
		Object rules = panel("sessionSettings");
		Object rmenu = Emu.get(rules, "menu");
		moveTo(rmenu, Emu.get(rules, "playersItem"));
		press(Emu.RIGHT);
		moveTo(rmenu, Emu.get(rules, "cardsItem"));
		press(Emu.RIGHT, Emu.RIGHT);
		Object size = Emu.get(rules, "sizeItem");
		moveTo(rmenu, size);
		// The value is stepped towards points from either side; at most 12 presses.
		for (int i = 0; i < 12 && Emu.getInt(size, "value") != points; i++) {
			press(Emu.getInt(size, "value") > points ? Emu.LEFT : Emu.RIGHT);
		}
		assertEquals(points, Emu.getInt(size, "value"));
		for (int i = 0; i < 12 && selected(rmenu) != Emu.get(rules, "nameItem"); i++) {
			press(Emu.UP);
		}
		press(Emu.FIRE);
		// 30 s for the game to be built after Start.
		waitState(15, 30000);
		// The game counts as started once GameFlow has a step or a pending task.
		Emu.waitFor(new Emu.Check() {
			public boolean ok() throws Exception { return Emu.get(cls("GameFlow"), "currentStep") != null
					|| !((Vector) Emu.get(cls("GameFlow"), "pendingTasks")).isEmpty(); }
		}, 10000);
	}

	/** A fresh start to a new free game: default slots (human, 2 AI), fast options, the given points. */
	static void newGame(int points) throws Throwable {
		boot();
		fastOptions();
		openPlayerSetup();
		startFromSetup(points);
	}

	static Object game() throws Throwable { return Emu.invoke(cls("GameFlow"), "getGame"); }

	static Object player(int i) throws Throwable { return Emu.invoke(game(), "getPlayer", i); }

	static int players() throws Throwable { return (Integer) Emu.invoke(game(), "getPlayerCount"); }

	static Object step() throws Exception { return Emu.get(cls("GameFlow"), "currentStep"); }

	static Object[] tasks() throws Exception { return ((Vector) Emu.get(cls("GameFlow"), "pendingTasks")).toArray(); }

	/**
	 * The array is cloned so a snapshot keeps its values when the game later changes the hand.
	 */
	static int[] hand(Object p) throws Throwable { return ((int[]) Emu.invoke(p, "getBaseStats")).clone(); }

	static int setupRound() throws Throwable { return (Integer) Emu.invoke(game(), "getSetupRound"); }

	static Object current() throws Throwable { return Emu.invoke(game(), "getCurrentPlayer"); }

	static int vector(Object p, String getter) throws Throwable { return ((Vector) Emu.invoke(p, getter)).size(); }

	static boolean crashed() throws Exception {
		return Emu.get(cls("GameCanvas"), "lastError") != null
				|| Emu.displayAccess().getCurrent() instanceof javax.microedition.lcdui.Alert;
	}

	/**
	 * Type 0 is the human; a null player is not human.
	 */
	static boolean isHuman(Object p) throws Exception { return p != null && Emu.getInt(p, "type") == 0; }

	/** Sets the game's random numbers so that the next dice roll (Board.rollDice, two nextBounded(6)) is the sum. */
	static void nextRoll(int sum) throws Throwable {
		// Seeds are tried from 1 until two nextInt(6) draws plus 2 give the sum. Example: draws 2
		// and 4 give 8. A sum outside 2 to 12 never matches and loops forever. Any draw from
		// Board.rng between this and the roll changes the result.
		for (long seed = 1;; seed++) {
			Random r = new Random(seed);
			if (r.nextInt(6) + r.nextInt(6) + 2 == sum) {
				((Random) Emu.get(cls("Board"), "rng")).setSeed(seed);
				return;
			}
		}
	}

	/**
	 * A fixed seed, so random key walks repeat the same way from run to run.
	 */
	static final Random walk = new Random(7);

	/** A player whose offers humanAct leaves to the test (null: none). */
	static Object leaveOffersOf;

	/**
	 * Plays one input of the human as a passive player would, or skips an animation: OK on popups and the opening
	 * placements, OK to roll, '*' to end the turn, discards from the left, the robber on the first hex it may take,
	 * takes the opponents' offers it can pay, declines the others. Returns what it acted on, or null when nothing waits for the human.
	 */
	static String humanAct() throws Throwable {
		// The order matters: a canvas dialog, then a GameFlow dialog, then pending animations come
		// before the current step.
		if (Emu.get(cls("CatanCanvas"), "activeDialog") != null) {
			press(Emu.FIRE);
			return "dialog";
		}
		if (Emu.get(cls("GameFlow"), "dialog") != null) {
			press(Emu.SOFT2);
			return "menu";
		}
		Object[] t = tasks();
		// Animations are only tapped while GameFlow is not busy; a key sent while it is busy could
		// be lost.
		if (t.length > 0 && !(Boolean) Emu.get(cls("GameFlow"), "busy")) {
			tap(Emu.FIRE);
			return t[0].getClass().getName();
		}
		Object s = step();
		if (s == null) {
			return null;
		}
		String n = s.getClass().getName();
		// The end-of-game screen gets no key, so the test can read it.
		if (n.equals("MenuState2")) {
			return n;
		}
		if (n.equals("HintPopup2") || cls("TimedScreen").isInstance(s)) {
			tap(Emu.FIRE);
			return n;
		}
		// An AI's step gets no key; null makes playUntil sleep instead.
		if (!isHuman(Emu.get(s, "player"))) {
			return null;
		}
		if (n.equals("MessagePopup")) {
			// A popup still counting down is left to run out.
			if (Emu.getInt(s, "timeLeft") > 0) {
				return null;
			}
			tap(Emu.FIRE);
		} else if (n.equals("MenuState") || n.equals("OptionsScreen")) {
			press(Emu.FIRE);
		} else if (n.equals("MainMenuScreen")) {
			press(KEY_STAR);
		} else if (n.equals("CountdownState") || n.equals("GoalScreen")) {
			// GoalScreen (take cards) counts removedTotal up to target with DOWN. CountdownState
			// (discard) counts addedTotal up to count with UP. When a press changes nothing, the
			// slot is exhausted and RIGHT moves on, so cards go from the left.
			Object panel = Emu.get(s, n.equals("GoalScreen") ? "stats" : "menu");
			boolean discard = n.equals("CountdownState");
			String total = discard ? "addedTotal" : "removedTotal";
			int count = Emu.getInt(s, discard ? "count" : "target");
			for (int i = 0; i < 40 && Emu.getInt(panel, total) < count; i++) {
				int before = Emu.getInt(panel, total);
				press(discard ? Emu.UP : Emu.DOWN);
				if (Emu.getInt(panel, total) == before) {
					press(Emu.RIGHT);
				}
			}
			press(Emu.FIRE);
		} else if (n.equals("ScreenController")) {
			// While the robber's cursor is on a hex that is not in pages, random arrows move it.
			// Once it is on one, OK places it.
			if (Emu.getInt(s, "state") == 1 && !((Vector) Emu.get(s, "pages")).contains(Emu.get(s, "current"))) {
				press(new int[] { Emu.LEFT, Emu.RIGHT, Emu.UP, Emu.DOWN }[walk.nextInt(4)]);
			} else {
				press(Emu.FIRE);
			}
		} else if (n.equals("OfferScreen")) {
			if (Emu.get(Emu.get(s, "editor"), "source") == leaveOffersOf) {
				return null;
			}
			// Keys count only 500 ms after the screen is entered, so the press waits until 550 ms
			// have passed.
			long wait = 550 - (System.currentTimeMillis() - (Long) Emu.get(s, "lastTick"));
			if (wait > 0) {
				Thread.sleep(wait);
			}
			Object asked = Emu.get(s, "editor");
			// The offer is accepted only if the human can pay what it requests; otherwise it is
			// declined.
			boolean can = (Boolean) Emu.invoke(Emu.get(s, "player"), "canAfford", Emu.get(asked, "requestedAmounts"));
			press(can ? Emu.FIRE : Emu.SOFT2);
		} else {
			return null;
		}
		return n;
	}

	/** Lets the game run, the human playing passively, until the check holds; fails on a crash or after ms. */
	static void playUntil(Emu.Check done, long ms) throws Throwable {
		long end = System.currentTimeMillis() + ms;
		while (!done.ok()) {
			assertFalse("crash: " + Emu.get(cls("GameCanvas"), "lastError"), crashed());
			// The deadline is checked on every pass, so a stuck game fails with its step and task
			// count.
			assertTrue("timed out, step " + step() + ", tasks " + tasks().length, System.currentTimeMillis() < end);
			if (humanAct() == null) {
				Thread.sleep(40);
			}
		}
	}

	/** Plays until the human's step of that class is the current one (no animation still waiting before it). */
	static Object playUntilHumanStep(final String name, long ms) throws Throwable {
		playUntil(new Emu.Check() {
			public boolean ok() throws Exception {
				Object s = step();
				// An empty task list makes sure no animation is still waiting before the step.
				return s != null && s.getClass().getName().equals(name) && isHuman(Emu.get(s, "player"))
						&& tasks().length == 0;
			}
		}, ms);
		return step();
	}

	@After
	public void noCrash() throws Exception {
		assertNull("GameCanvas.lastError", Emu.get(cls("GameCanvas"), "lastError"));
	}

	// ---- jobs ----------------------------------------------------------------------------------------------------

	/** Waits until the name editor has no letter or mode key pending and its mode key count is at index. */
	static void waitModeKey(final int index) throws Exception {
		Emu.waitFor(new Emu.Check() {
			public boolean ok() throws Exception {
				// The editor is idle only when neither a letter nor a mode key is pending.
				return !(Boolean) Emu.get(cls("KeyInput"), "awaitingChar") && Emu.get(cls("KeyInput"), "pendingChar") == null
						&& Emu.getInt(cls("KeyInput"), "modeIdx") == index;
			}
		}, 5000);
	}

	/**
	 * Player setup: slot 1 renamed in the name editor (T9 keys) with another portrait, slot 2 given another AI class in
	 * the carousel, slot 4 turned from empty to AI; map 1; rules: custom preset, 8 points. The game starts with exactly
	 * these players, and the setup is kept after a restart.
	 */
	@Test
	public void playerSetupMapAndRulesStartThatGame() throws Throwable {
		boot();
		openPlayerSetup();
		Object codec = panel("tileCodec");
		Object menu = Emu.get(codec, "menu");
		Object[] slots = (Object[]) Emu.get(codec, "slots");
		// slot 1 (human): name editor
		moveTo(menu, slots[0]);
		press(Emu.FIRE);
		assertEquals(2, Emu.getInt(codec, "mode"));
		press(Emu.RIGHT);
		int portrait = Emu.getInt(cls("TileCodec"), "cursor");
		press(Emu.FIRE);
		assertTrue((Boolean) Emu.get(codec, "editing"));
		// Twelve deletions clear the default name; the assertion checks that it is empty.
		for (int i = 0; i < 12; i++) {
			press(Emu.SOFT2);
		}
		assertEquals("", Emu.invoke(cls("KeyInput"), "getText"));
		press(KEY_2, KEY_3, KEY_2);
		waitModeKey(1);
		// the mode key twice, its wait, then a letter and the mode key: that wait ends with no letter left to pick
		press(KEY_HASH, KEY_HASH);
		waitModeKey(3);
		press(KEY_2, KEY_HASH);
		waitModeKey(1);
		press(Emu.FIRE);
		assertFalse((Boolean) Emu.get(codec, "editing"));
		press(Emu.SOFT2);
		assertEquals(0, Emu.getInt(codec, "mode"));
		// slot 2 (AI): class carousel, two classes on
		moveTo(menu, slots[1]);
		press(Emu.FIRE);
		assertEquals(1, Emu.getInt(codec, "mode"));
		// Two RIGHT presses move the carousel two classes on, wrapping at 8. For example, cursor 7
		// gives class 1.
		int cls2 = (Emu.getInt(cls("TileCodec"), "cursor") + 2) % 8;
		press(Emu.RIGHT, Emu.RIGHT);
		press(Emu.SOFT2);
		// slot 4: empty -> AI
		moveTo(menu, slots[3]);
		press(Emu.LEFT);
		// One LEFT turns the empty slot to value 1; the started game shows it as type 1.
		assertEquals(1, Emu.getInt(slots[3], "value"));
		startFromSetup(8);

		assertEquals(4, players());
		assertEquals("Ada", Emu.invoke(player(0), "getName"));
		assertTrue(isHuman(player(0)));
		assertEquals(portrait, Emu.invoke(player(0), "getTier"));
		String[] classNames = (String[]) Emu.invoke(cls("Strings"), "getStringArray", 1);
		assertEquals(1, Emu.getInt(player(1), "type"));
		assertEquals(classNames[cls2], Emu.invoke(player(1), "getName"));
		assertEquals(cls2, Emu.invoke(player(1), "getTier"));
		assertEquals(1, Emu.getInt(player(3), "type"));
		assertEquals(8, Emu.invoke(game(), "getThreshold"));
		assertSame(player(0), current());
		assertFalse((Boolean) Emu.get(cls("GameFlow"), "expertMode"));

		// The restart keeps the RMS, so the assertions below check that the setup was saved.
		Emu.restart();
		toMainMenu();
		openPlayerSetup();
		codec = panel("tileCodec");
		slots = (Object[]) Emu.get(codec, "slots");
		assertEquals("Ada", ((String[]) Emu.get(cls("TileCodec"), "slotNames"))[0]);
		assertEquals(1, Emu.getInt(slots[3], "value"));
		assertEquals(cls2, ((int[]) Emu.get(cls("TileCodec"), "classIndexes"))[1]);
	}

	/** The resources a settlement's hexes give once (what the second opening settlement pays). */
	static int[] yieldOf(Object corner) throws Throwable {
		int[] y = new int[5];
		for (int i = 0; i < 3; i++) {
			Object hex = Emu.invoke(corner, "getStone", i);
			// Only hex types 0 to 4 produce cards; other types and missing hexes give nothing.
			if (hex != null && Emu.getInt(hex, "type") >= 0 && Emu.getInt(hex, "type") < 5) {
				y[Emu.getInt(hex, "type")]++;
			}
		}
		return y;
	}

	/**
	 * The opening: in snake order (1, 2, 3, 3, 2, 1) each player places two settlements, each with a road at it, the
	 * human by OK on the offered corner and edge; the second settlement pays one card per resource hex around it, and
	 * then the first player's turn begins.
	 */
	@Test
	public void openingPlacesTwoSettlementsAndRoadsAndPaysTheSecond() throws Throwable {
		newGame(10);
		final Vector<Object> order = new Vector<Object>();
		final int[] turn = { -1 };
		playUntil(new Emu.Check() {
			public boolean ok() throws Exception {
				try {
					// round * 10 + turn gives each turn its own key while turnInRound stays below
					// 10. A new key means a new turn, and its player is recorded once.
					int t = setupRound() * 10 + (Integer) Emu.invoke(game(), "getTurnInRound");
					if (setupRound() < 2 && t != turn[0]) {
						turn[0] = t;
						order.addElement(current());
					}
					return setupRound() >= 2 && tasks().length == 0;
				} catch (Throwable t) {
					throw new Exception(t);
				}
			}
		}, 90000);
		Object[] snake = { player(0), player(1), player(2), player(2), player(1), player(0) };
		assertArrayEquals(snake, order.toArray());
		for (int i = 0; i < players(); i++) {
			Object p = player(i);
			Vector settlements = (Vector) Emu.invoke(p, "getChildren");
			assertEquals(2, settlements.size());
			assertEquals(0, vector(p, "getDetached"));
			Vector roads = (Vector) Emu.invoke(p, "getSlots");
			assertEquals(2, roads.size());
			for (int r = 0; r < 2; r++) {
				Object road = roads.elementAt(r);
				assertTrue("road at its settlement", Emu.invoke(Emu.invoke(road, "getSlot", 0), "getPlayer") == p
						|| Emu.invoke(Emu.invoke(road, "getSlot", 1), "getPlayer") == p);
			}
			// Only the second settlement (element 1) pays, so the hand equals its yield.
			assertArrayEquals("hand of " + Emu.invoke(p, "getName"), yieldOf(settlements.elementAt(1)), hand(p));
		}
		assertSame(player(0), current());
		assertEquals(2, Emu.invoke(game(), "getTotalScore", player(0)));
	}

	/** What a roll of the sum gives every player: 1 per settlement and 2 per city on each such hex but the robber's. */
	static int[][] production(int sum) throws Throwable {
		Object robber = Emu.invoke(Emu.invoke(game(), "getBoard"), "getRobber");
		int[][] y = new int[players()][5];
		for (int i = 0; i < players(); i++) {
			for (int kind = 0; kind < 2; kind++) {
				Vector buildings = (Vector) Emu.invoke(player(i), kind == 0 ? "getChildren" : "getDetached");
				for (int b = 0; b < buildings.size(); b++) {
					for (int h = 0; h < 3; h++) {
						Object hex = Emu.invoke(buildings.elementAt(b), "getStone", h);
						if (hex != null && hex != robber && Emu.getInt(hex, "type") >= 0 && Emu.getInt(hex, "type") < 5
								&& (Integer) Emu.invoke(hex, "getState") == sum) {
							// kind + 1: a settlement gets 1 per hex, a city 2.
							y[i][Emu.getInt(hex, "type")] += kind + 1;
						}
					}
				}
			}
		}
		return y;
	}

	static int[] plus(int[] a, int[] b) {
		int[] c = new int[a.length];
		for (int i = 0; i < a.length; i++) {
			c[i] = a[i] + b[i];
		}
		return c;
	}

	/** The human's main step (MainMenuScreen) is current and no animation is left. */
	static Object waitMainStep() throws Throwable {
		return playUntilHumanStep("MainMenuScreen", 30000);
	}

	/** Waits until no animation is left (the last placement, PlayerUpdate, has been applied). */
	static void waitTasks() throws Throwable {
		Emu.waitFor(new Emu.Check() {
			public boolean ok() throws Exception { return tasks().length == 0; }
		}, 15000);
	}

	/** In the human's main step: '7' (build), the build menu's item, OK. */
	static void buildMenu(String item) throws Throwable {
		waitMainStep();
		press(KEY_7);
		Object menu = step();
		assertEquals("TradeMenu", menu.getClass().getName());
		assertEquals(2, Emu.getInt(menu, "state"));
		moveTo(Emu.get(menu, "offerMenu"), Emu.get(menu, item));
		press(Emu.FIRE);
	}

	/**
	 * A turn of the human: OK rolls, and the roll pays every player from its buildings on hexes of that number; then
	 * with the menu's Build ('7') a road (on the edge chosen with the arrow keys), a settlement at the end of the new
	 * roads and a city on a settlement, each paid with its cost; '*' ends the turn and the next player goes on. The dice
	 * are set by seeding Board.rng before the roll; the cards to build with are given with Entity.addStats.
	 */
	@Test
	public void humanTurnRollsBuildsAndEnds() throws Throwable {
		newGame(10);
		playUntilHumanStep("OptionsScreen", 90000);
		Object me = player(0);
		Object home = ((Vector) Emu.invoke(me, "getChildren")).elementAt(0);
		int sum = 0;
		// The number of the first resource hex at the first settlement, so the roll pays the human
		// at least one card.
		for (int h = 0; h < 3 && sum == 0; h++) {
			Object hex = Emu.invoke(home, "getStone", h);
			if (hex != null && Emu.getInt(hex, "type") >= 0 && Emu.getInt(hex, "type") < 5) {
				sum = (Integer) Emu.invoke(hex, "getState");
			}
		}
		int[][] before = new int[players()][];
		for (int i = 0; i < players(); i++) {
			before[i] = hand(player(i));
		}
		// Income is computed before the roll, from the buildings and robber as they are now.
		int[][] income = production(sum);
		nextRoll(sum);
		press(Emu.FIRE);
		waitMainStep();
		assertEquals(sum, Emu.getInt(Emu.invoke(game(), "getLastDiceRoll"), "sum"));
		for (int i = 0; i < players(); i++) {
			assertArrayEquals("hand of player " + i, plus(before[i], income[i]), hand(player(i)));
		}

		// roads towards a free corner two edges away, then a settlement there, then a city
		Emu.invoke(me, "addStats", new int[] { 3, 3, 3, 1, 3 });
		int[] cards = hand(me);
		// Roads are built until a corner to settle is reachable; the assertion allows at most two.
		for (int road = 0; ((Vector) Emu.invoke(me, "collectAdjacent")).isEmpty(); road++) {
			assertTrue("two roads reach a free corner", road < 2);
			buildMenu("firstSlot");
			Object select = step();
			assertEquals("ItemSelectScreen", select.getClass().getName());
			Object target = roadTowardsFreeCorner(me, (Vector) Emu.get(select, "items"));
			// A random walk of up to 200 arrows reaches the chosen edge.
			for (int i = 0; i < 200 && Emu.get(select, "selectedItem") != target; i++) {
				press(new int[] { Emu.LEFT, Emu.RIGHT, Emu.UP, Emu.DOWN }[walk.nextInt(4)]);
			}
			assertSame(target, Emu.get(select, "selectedItem"));
			press(Emu.FIRE);
			waitTasks();
			assertSame(me, Emu.invoke(target, "getOwner"));
			// The two opening roads plus one per road built here.
			assertEquals(3 + road, vector(me, "getSlots"));
			cards = plus(cards, new int[] { -1, 0, 0, 0, -1 });
			assertArrayEquals(cards, hand(me));
		}
		buildMenu("thirdSlot");
		Object path = step();
		assertEquals("PathSelectScreen", path.getClass().getName());
		Object spot = Emu.get(path, "current");
		assertTrue(((Vector) Emu.invoke(me, "collectAdjacent")).contains(spot));
		press(Emu.FIRE);
		waitTasks();
		assertSame(me, Emu.invoke(spot, "getPlayer"));
		assertEquals(3, vector(me, "getChildren"));
		cards = plus(cards, new int[] { -1, 0, -1, -1, -1 });
		assertArrayEquals(cards, hand(me));
		assertEquals(3, Emu.invoke(game(), "getTotalScore", me));

		buildMenu("fourthSlot");
		Object place = step();
		assertEquals("PlacementState", place.getClass().getName());
		Object town = Emu.get(place, "selected");
		press(Emu.FIRE);
		waitTasks();
		// The city replaces a settlement, so there are two settlements again and the town is among
		// the cities.
		assertEquals(2, vector(me, "getChildren"));
		assertTrue(((Vector) Emu.invoke(me, "getDetached")).contains(town));
		cards = plus(cards, new int[] { 0, -3, -2, 0, 0 });
		assertArrayEquals(cards, hand(me));
		assertEquals(4, Emu.invoke(game(), "getTotalScore", me));

		waitMainStep();
		press(KEY_STAR);
		Emu.waitFor(new Emu.Check() {
			public boolean ok() throws Exception {
				try {
					return current() == player(1);
				} catch (Throwable t) {
					throw new Exception(t);
				}
			}
		}, 10000);
	}

	static int[] neg(int[] a) {
		int[] c = new int[a.length];
		for (int i = 0; i < a.length; i++) {
			c[i] = -a[i];
		}
		return c;
	}

	static int sum(int[] a) {
		int s = 0;
		for (int x : a) {
			s += x;
		}
		return s;
	}

	/**
	 * The human rolls a 7: the human (9 cards) discards 4 in the discard panel, the AI holding 11 cards discards 5 by
	 * itself, the one holding 7 keeps them; the human moves the robber with the arrow keys onto a hex at the rich AI
	 * player's settlement (a hex no other player touches) and steals one card from that player. (Dice seeded, cards given with Entity.addStats.)
	 */
	@Test
	public void sevenDiscardsHalfMovesTheRobberAndSteals() throws Throwable {
		newGame(10);
		playUntilHumanStep("OptionsScreen", 90000);
		Object me = player(0), rich = player(1), poor = player(2);
		Object board = Emu.invoke(game(), "getBoard");
		Object oldRobber = Emu.invoke(board, "getRobber");
		Object target = hexOnlyAt(rich, oldRobber);
		if (target == null) { // every hex of player 2 touches another player's building
			rich = player(2);
			poor = player(1);
			target = hexOnlyAt(rich, oldRobber);
		}
		assertNotNull("a hex at one AI player only", target);
		// This sets the human to exactly 9 cards whatever the hand held, so the 7 asks for a
		// discard of 4.
		Emu.invoke(me, "addStats", plus(new int[] { 2, 2, 2, 2, 1 }, new int[] { -hand(me)[0], -hand(me)[1],
				-hand(me)[2], -hand(me)[3], -hand(me)[4] }));
		// Eleven more cards give at least 11 in total. The player keeps richCards - richCards / 2,
		// for example 7 out of 13.
		Emu.invoke(rich, "addStats", new int[] { 3, 3, 3, 2, 0 });
		// Exactly 7 cards, which is not enough to discard.
		Emu.invoke(poor, "addStats", new int[] { 7 - sum(hand(poor)), 0, 0, 0, 0 });
		assertEquals(9, sum(hand(me)));
		int richCards = sum(hand(rich));
		assertTrue(richCards >= 11);

		nextRoll(7);
		press(Emu.FIRE);
		Object discard = playUntilHumanStep("CountdownState", 20000);
		assertEquals(4, Emu.getInt(discard, "count"));
		// humanAct makes the discard from the left.
		humanAct();
		Object robber = playUntilHumanStep("ScreenController", 30000);
		assertEquals(5, sum(hand(me)));
		assertEquals(richCards - richCards / 2, sum(hand(rich)));
		assertEquals(7, sum(hand(poor)));
		assertEquals(1, Emu.getInt(robber, "state"));
		Vector<Object> goal = new Vector<Object>();
		goal.add(target);
		for (int i = 0; i < 40 && Emu.get(robber, "current") != target; i++) {
			press(CatanCampaignTest.towards(Emu.get(robber, "current"), goal)); // the arrow towards it
		}
		assertSame(target, Emu.get(robber, "current"));
		int richNow = sum(hand(rich));
		press(Emu.FIRE);
		waitMainStep();
		assertSame(target, Emu.invoke(board, "getRobber"));
		// The 5 cards left after the discard, plus the stolen one.
		assertEquals(6, sum(hand(me)));
		assertEquals(richNow - 1, sum(hand(rich)));
	}

	/** A land hex at one of p's buildings, not the robber's, where no other player has a building; or null. */
	static Object hexOnlyAt(Object p, Object robber) throws Throwable {
		Vector homes = (Vector) Emu.invoke(p, "getChildren");
		for (int b = 0; b < homes.size(); b++) {
			for (int h = 0; h < 3; h++) {
				Object hex = Emu.invoke(homes.elementAt(b), "getStone", h);
				// Any hex type from 0 up counts here; the hex must not be the robber's and no
				// opponent may touch it.
				if (hex != null && hex != robber && Emu.getInt(hex, "type") >= 0
						&& ((Vector) Emu.invoke(hex, "getOpponentFields", p)).isEmpty()) {
					return hex;
				}
			}
		}
		return null;
	}

	/**
	 * Of the edges the human may build a road on, one whose far end is a corner two edges from the own buildings where
	 * a settlement may stand (Intersection.canBuildOn), or else one leading away from the buildings towards such a corner.
	 */
	static Object roadTowardsFreeCorner(Object me, Vector edges) throws Throwable {
		Object away = null;
		for (int e = 0; e < edges.size(); e++) {
			Object edge = edges.elementAt(e);
			for (int end = 0; end < 2; end++) {
				// Each edge is tried from both ends: a is the end the human reaches, b the far
				// corner.
				Object a = Emu.invoke(edge, "getSlot", end), b = Emu.invoke(edge, "getSlot", 1 - end);
				boolean reached = Emu.invoke(a, "getPlayer") == me;
				for (int r = 0; r < 3 && !reached; r++) {
					Object road = Emu.invoke(a, "getRoad", r);
					reached = road != null && Emu.invoke(road, "getOwner") == me;
				}
				// a is reached by an own road but is not an own building, so b is two edges from
				// the buildings and may take a settlement.
				if (reached && Emu.invoke(a, "getPlayer") != me && (Boolean) Emu.invoke(b, "canBuildOn", false)) {
					return edge;
				}
				// Fallback: an edge from an own building whose far corner b leads on over a free
				// edge to a corner that may take a settlement.
				if (reached && away == null && Emu.invoke(a, "getPlayer") == me) {
					for (int r = 0; r < 3; r++) {
						Object next = Emu.invoke(b, "getRoad", r);
						if (next != null && next != edge && !(Boolean) Emu.invoke(next, "hasOwner")
								&& (Boolean) Emu.invoke(Emu.invoke(next, "otherSlot", b), "canBuildOn", false)) {
							away = edge;
						}
					}
				}
			}
		}
		assertNotNull("an edge towards a free corner", away);
		return away;
	}
}
