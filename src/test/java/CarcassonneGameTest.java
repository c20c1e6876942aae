import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Carcassonne (app 1) game jobs, each from the game's start as MainMidlet runs it, driven by keys: the new-game setup,
 * a human turn, AI turns with the placement animation, a whole (short) game to its final ranking, the River, the pause
 * menu's ways out of a turn. The helpers here (setup, a human move by keys, a shortened deck) serve
 * CarcassonneRulesTest too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CarcassonneGameTest {
	/**
	 * Set by launch; every helper that reads these needs a launch first.
	 */
	static Class<?> canvas, session, setup;

	// ---- start, states, popups ----

	/** Starts the game anew (stopping a running one) and waits for the main menu; fresh: empty RMS. */
	static void launch(boolean fresh) throws Exception {
		Emu.stop();
		if (fresh) {
			Emu.clearRms();
		}
		Emu.start("MainMidlet");
		canvas = Emu.gameClass("CarcassonneCanvas");
		session = Emu.gameClass("SessionManager");
		setup = Emu.gameClass("MenuScreen");
		// State 4 is the main menu; every job starts from there.
		waitState(4);
	}

	static int state() throws Exception {
		return Emu.getInt(Emu.gameClass("CarcassonneCanvas"), "currentState");
	}

	static void noError() throws Exception {
		Object e = Emu.get(Emu.gameClass("BaseGameCanvas"), "lastError");
		if (e != null) {
			throw new AssertionError("game error: " + e);
		}
	}

	static void waitState(final int s) throws Exception {
		Emu.waitFor(() -> {
			noError();
			return state() == s;
		}, 30000);
		Thread.sleep(300); // the menu slides in
	}

	/** A method of the game through a method handle (core reflection gets refused after many calls). */
	static Object call(Object target, String name, Object... args) throws Exception {
		return Emu.call(target, name, args);
	}

	static void set(Object target, String name, Object value) throws Exception {
		// A Class target means a static field, set with a null instance; superclasses are searched
		// until the field is found.
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(target instanceof Class ? null : target, value);
				return;
			} catch (NoSuchFieldException e) {
				// the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static String string(int id) throws Exception {
		return (String) call(Emu.gameClass("LocaleStrings"), "getString", id);
	}

	static Vector<?> popups() throws Exception {
		return (Vector<?>) Emu.get(Emu.gameClass("ScreenManager"), "screens");
	}

	/** The popup on top (ScreenManager), or null. */
	static Object popup() throws Exception {
		Vector<?> v = popups();
		return v.isEmpty() ? null : v.elementAt(0);
	}

	static int popupType(Object p) throws Exception {
		return ((Number) call(p, "getType")).intValue();
	}

	/** The text of an IconItem / Dialog popup. */
	static String popupText(Object p) throws Exception {
		return (String) Emu.get(p, "key");
	}

	static String popupTitle(Object p) throws Exception {
		return (String) Emu.get(p, "label");
	}

	static String[] list(int id) throws Exception {
		return (String[]) call(Emu.gameClass("LocaleStrings"), "getStringList", id);
	}

	static void waitPopup() throws Exception {
		Emu.waitFor(() -> {
			noError();
			return popup() != null;
		}, 10000);
		Thread.sleep(200);
	}

	/** Waits (5 s at most) until the popup on top shows this text; with null, until no popup is left. */
	static void waitPopup(String key) throws Exception {
		Emu.waitFor(() -> {
			noError();
			Object p = popup();
			// With null the wait ends only when the popup stack is empty.
			return key == null ? p == null : p != null && key.equals(popupText(p));
		}, 5000);
	}

	// ---- menus ----

	static Object selected(Object panel) throws Exception {
		return call(panel, "getSelectedItem");
	}

	/** Moves a menu's focus with DOWN (then UP) onto the item. */
	static void focus(Object panel, Object item) throws Exception {
		int n = ((Number) call(panel, "getItemCount")).intValue();
		// Each loop is bounded by the item count plus one, so a missing item ends in the assertion
		// rather than looping forever; DOWN first and then UP reaches items on either side when
		// the menu does not wrap.
		for (int i = 0; i <= n && selected(panel) != item; i++) {
			Emu.keys(Emu.DOWN);
		}
		for (int i = 0; i <= n && selected(panel) != item; i++) {
			Emu.keys(Emu.UP);
		}
		assertTrue("focus on " + Emu.get(item, "text"), selected(panel) == item);
	}

	/** Turns a list item with RIGHT until it shows value v. */
	static void setValue(Object panel, Object item, int v) throws Exception {
		focus(panel, item);
		// At most 16 presses; a value the item never shows fails the assertion.
		for (int i = 0; i < 16 && Emu.getInt(item, "value") != v; i++) {
			Emu.keys(Emu.RIGHT);
		}
		assertEquals(v, Emu.getInt(item, "value"));
	}

	/** Options from the main menu: animation speed (fast) and AI comments. */
	static void options(boolean fast, boolean comments) throws Exception {
		// timeScale is compared as a Long, 2 for fast and 1 for normal; the options menu is
		// skipped when both settings already match.
		if (Emu.get(Emu.gameClass("TimedTask"), "timeScale").equals(fast ? 2L : 1L)
				&& (Boolean) Emu.get(Emu.gameClass("SettingsStore"), "commentsOn") == comments) {
			return; // kept from the last run
		}
		focus(Emu.get(canvas, "mainMenu"), Emu.get(canvas, "helpItem"));
		Emu.keys(Emu.FIRE);
		waitState(7);
		Object store = Emu.get(canvas, "infoScreen");
		Object panel = Emu.get(store, "optionsMenu");
		setValue(panel, Emu.get(store, "speedItem"), fast ? 1 : 0);
		setValue(panel, Emu.get(store, "commentsItem"), comments ? 1 : 0);
		Emu.keys(Emu.SOFT2);
		waitState(4);
	}

	static Object screen() throws Exception {
		return Emu.get(canvas, "boardScreen");
	}

	static Object setupMenu() throws Exception {
		return Emu.get(screen(), "mainMenu");
	}

	static void openSetup() throws Exception {
		focus(Emu.get(canvas, "mainMenu"), Emu.get(canvas, "playItem"));
		Emu.keys(Emu.FIRE);
		waitState(13);
	}

	static void waitSetupState(final int s) throws Exception {
		Emu.waitFor(() -> Emu.getInt(screen(), "currentState") == s, 5000);
		Thread.sleep(300);
	}

	static int[] slotTypes() throws Exception {
		return (int[]) Emu.get(setup, "slotTypes");
	}

	/** In the setup's Players menu: the slot (portrait row) and its kind 0 human, 1 computer, 2 none. */
	static void setSlot(int slot, int type) throws Exception {
		Object bs = screen();
		Object root = Emu.get(bs, "rootMenu");
		// Setup state 2 is the Players submenu; it is entered only once when several slots are
		// changed.
		if (Emu.getInt(bs, "currentState") != 2) {
			focus(setupMenu(), Emu.get(bs, "helpItem"));
			Emu.keys(Emu.FIRE);
			waitSetupState(2);
		}
		Object slots = Emu.get(bs, "imageItem");
		focus(root, slots);
		// Slots are 0..4, so six presses are enough to go round.
		for (int i = 0; i < 6 && Emu.getInt(slots, "value") != slot; i++) {
			Emu.keys(Emu.RIGHT);
		}
		assertEquals(slot, Emu.getInt(slots, "value"));
		Object kind = Emu.get(bs, "nameItem");
		focus(root, kind);
		// Three kinds (human, computer, none), so three presses cover them all.
		for (int i = 0; i < 3 && slotTypes()[slot] != type; i++) {
			Emu.keys(Emu.RIGHT);
		}
		assertEquals(type, slotTypes()[slot]);
	}

	/** Back from a setup submenu to the setup's own menu. */
	static void setupBack() throws Exception {
		Emu.keys(Emu.SOFT2);
		waitSetupState(0);
	}

	static void setRiver(boolean on) throws Exception {
		Object bs = screen();
		focus(setupMenu(), Emu.get(bs, "playItem"));
		Emu.keys(Emu.FIRE);
		waitSetupState(1);
		setValue(Emu.get(bs, "subMenu"), Emu.get(bs, "flagItem"), on ? 1 : 0);
		setupBack();
	}

	/** First player: the index among the used slots; their count means random. */
	static void setFirst(int index) throws Exception {
		setValue(setupMenu(), Emu.get(screen(), "levelItem"), index);
	}

	/** Fire on the setup's Start. */
	static void startKey() throws Exception {
		focus(setupMenu(), Emu.get(screen(), "backItem"));
		Emu.keys(Emu.FIRE);
		Thread.sleep(400);
	}

	/** After Start: waits until a popup other than the one answered shows or the setup (state 13) is left. */
	static void waitStarted(Object answered) throws Exception {
		// The popup just answered can still be on top; it must not count as the next one.
		Emu.waitFor(() -> popup() != null && popup() != answered || state() != 13, 10000);
	}

	/** Start: overwrites a save if asked, declines an offered tutorial, and waits for the first turn. */
	static void start() throws Exception {
		startKey();
		waitStarted(null);
		// Type 21 asks to overwrite the saved game; fire answers yes.
		if (popup() != null && popupType(popup()) == 21) {
			Object asked = popup();
			Emu.keys(Emu.FIRE);
			waitStarted(asked);
		}
		// Type 13 offers a tutorial; the right soft key declines it and plays.
		if (popup() != null && popupType(popup()) == 13) {
			Emu.keys(Emu.SOFT2);
		}
		waitState(5);
	}

	/**
	 * A game: options fast and without AI comments, the slots' kinds (0 human, 1 computer, 2 none), the river, the
	 * first player (index among the used slots) and the seed of the tile shuffle (0: as the game draws it).
	 */
	static void newGame(boolean fresh, int[] kinds, boolean river, int first, long seed) throws Exception {
		launch(fresh);
		options(true, false);
		openSetup();
		// Only slots that differ are changed, because every setSlot may enter the Players submenu.
		for (int i = 0; i < kinds.length; i++) {
			if (slotTypes()[i] != kinds[i]) {
				setSlot(i, kinds[i]);
			}
		}
		// setSlot leaves the setup in the Players submenu; the setup's own menu is needed for the
		// River and the first player.
		if (Emu.getInt(screen(), "currentState") == 2) {
			setupBack();
		}
		setRiver(river);
		setFirst(first);
		// Seeded after the setup and before Start, so the shuffle made at Start follows the seed.
		if (seed != 0) {
			((java.util.Random) Emu.get(Emu.gameClass("GameUtils"), "rng")).setSeed(seed);
		}
		start();
	}

	// ---- in game ----

	static Object board() throws Exception {
		return Emu.get(session, "board");
	}

	static Object cur() throws Exception {
		return Emu.get(session, "currentState");
	}

	static String curName() throws Exception {
		Object c = cur();
		return c == null ? "" : c.getClass().getName();
	}

	/** No animation, menu or popup runs. */
	static boolean idle() throws Exception {
		// All four must be empty or false; a turn state alone is not enough, since popups and
		// animations run on top of it.
		return ((Vector<?>) Emu.get(session, "dialogQueue")).isEmpty() && Emu.get(session, "activeMenuState") == null
				&& !(Boolean) Emu.get(session, "menuTransitionPending") && popups().isEmpty();
	}

	/** Waits for a turn state of this class with nothing else running. */
	static Object waitTurn(final String name, long ms) throws Exception {
		Emu.waitFor(() -> {
			noError();
			return curName().equals(name) && idle();
		}, ms);
		return cur();
	}

	static Object[] pieces() throws Exception {
		return (Object[]) Emu.get(board(), "pieces");
	}

	static int cursor() throws Exception {
		return Emu.getInt(board(), "cursor");
	}

	static Object unit(int slot) throws Exception {
		return call(board(), "unitAt", slot);
	}

	static int score(int slot) throws Exception {
		return Emu.getInt(unit(slot), "score");
	}

	static int followers(int slot) throws Exception {
		return Emu.getInt(unit(slot), "amount");
	}

	static int type(Object tile) throws Exception {
		return Emu.getInt(tile, "type");
	}

	static boolean at(Object point, int x, int y) throws Exception {
		return point != null && Emu.getInt(point, "x") == x && Emu.getInt(point, "y") == y;
	}

	/** The placed tile at x,y or null. */
	static Object tileAt(int x, int y) throws Exception {
		return call(board(), "findPieceAt", x, y);
	}

	/** The follower port of a placed tile, -1 if none (or returned). */
	static int follower(Object tile) throws Exception {
		Object port = call(tile, "getActivePort", true);
		return port == null ? -1 : ((Number) call(tile, "indexOfPort", port)).intValue();
	}

	/**
	 * Shortens the deck: the start tile and the drawn tile stay, then one tile of each type in this order from the
	 * rest of the deck (the game ends after them).
	 */
	static void deck(int... types) throws Exception {
		Object[] all = pieces();
		int c = cursor();
		// The new deck holds the tiles up to the cursor plus one per requested type: cursor 1 and
		// types {1, 4} give 2 + 2 = 4 tiles.
		Object[] cut = (Object[]) Array.newInstance(all.getClass().getComponentType(), c + 1 + types.length);
		System.arraycopy(all, 0, cut, 0, c + 1);
		List<Object> rest = new ArrayList<Object>(Arrays.asList(all).subList(c + 1, all.length));
		for (int i = 0; i < types.length; i++) {
			for (Object p : rest) {
				if (type(p) == types[i]) {
					cut[c + 1 + i] = p;
					// Taken out of the rest so a repeated type gets a different tile.
					rest.remove(p);
					break;
				}
			}
			assertNotNull("a tile of type " + types[i] + " in the deck", cut[c + 1 + i]);
		}
		set(board(), "pieces", cut);
		// Called after pieces is replaced so the remaining count matches the new array.
		call(board(), "updateRemaining");
	}

	/** Shortens the deck to its first n tiles. */
	static void cut(int n) throws Exception {
		set(board(), "pieces", Arrays.copyOf(pieces(), n));
		call(board(), "updateRemaining");
	}

	/** Waits until the human turn shows no animation (after a key). */
	static void settle(final Object st) throws Exception {
		Emu.waitFor(() -> {
			noError();
			return cur() != st || ((Vector<?>) Emu.get(session, "dialogQueue")).isEmpty();
		}, 5000);
		Thread.sleep(60);
	}

	/** The human moves the drawn tile by arrows onto the open spot x,y. */
	static Object moveTo(Object st, int x, int y) throws Exception {
		if (Emu.get(st, "selected") == null) {
			Emu.keys(Emu.UP); // the tile flies from the panel to the nearest open spot
			settle(st);
		}
		Vector<?> spots = (Vector<?>) Emu.get(st, "spots");
		int[][] xy = new int[spots.size()][];
		int from = -1, to = -1;
		for (int i = 0; i < xy.length; i++) {
			xy[i] = new int[] { Emu.getInt(spots.elementAt(i), "x"), Emu.getInt(spots.elementAt(i), "y") };
			// from is the index of the spot the tile sits on now.
			from = spots.elementAt(i) == Emu.get(st, "selected") ? i : from;
			to = xy[i][0] == x && xy[i][1] == y ? i : to;
		}
		assertTrue("an open spot at " + x + "," + y, to != -1);
		for (int key : route(xy, from, to)) {
			Emu.keys(key);
			settle(st);
		}
		Object hand = Emu.get(st, "selected");
		assertTrue("tile moved to " + x + "," + y, at(hand, x, y));
		return hand;
	}

	static final int[] ARROWS = { Emu.UP, Emu.RIGHT, Emu.DOWN, Emu.LEFT };

	/** The arrows from spot a to spot b: each arrow goes to the nearest spot that way (SteeringController's rule). */
	static List<Integer> route(int[][] xy, int a, int b) {
		// Breadth-first search over the spots; prev -2 marks unvisited and -1 the start.
		int[] prev = new int[xy.length], key = new int[xy.length];
		Arrays.fill(prev, -2);
		prev[a] = -1;
		List<Integer> queue = new ArrayList<Integer>(Arrays.asList(a));
		for (int q = 0; q < queue.size() && prev[b] == -2; q++) {
			int c = queue.get(q);
			for (int dir = 0; dir < 4; dir++) {
				int best = c, bestDist = Integer.MAX_VALUE;
				for (int k = 0; k < xy.length; k++) {
					// The squared Manhattan distance orders spots as the plain distance does; on a
					// tie the first spot in the list wins.
					int dx = xy[k][0] - xy[c][0], dy = xy[k][1] - xy[c][1], d = (Math.abs(dx) + Math.abs(dy)) * (Math.abs(dx) + Math.abs(dy));
					boolean way = dir == 0 ? dy < 0 : dir == 1 ? dx > 0 : dir == 2 ? dy > 0 : dx < 0;
					if (k != c && way && d < bestDist) {
						best = k;
						bestDist = d;
					}
				}
				// With no spot in that direction best stays c, which is already visited, so no
				// edge is added.
				if (prev[best] == -2) {
					prev[best] = c;
					key[best] = ARROWS[dir];
					queue.add(best);
				}
			}
		}
		assertTrue("a way by the arrows", prev[b] != -2);
		List<Integer> r = new ArrayList<Integer>();
		// The keys are collected from the target back to the start, so each is inserted at the
		// front.
		for (int c = b; c != a; c = prev[c]) {
			r.add(0, key[c]);
		}
		return r;
	}

	/** The human's follower step: arrows onto the spot of this port (-1 = none, the panel), by the spots' anchors. */
	static void chooseFollower(Object st, int port) throws Exception {
		Object tile = Emu.get(st, "tile");
		Object panel = Emu.get(session, "audioRef");
		// The panel's position stands for port -1, the place the follower starts from and returns
		// to.
		int[] home = { ((Number) call(panel, "getSlideInStart")).intValue(), ((Number) call(panel, "getSlideOutEnd")).intValue() };
		for (int i = 0; i < 16 && Emu.getInt(st, "followerPort") != port; i++) {
			int fp = Emu.getInt(st, "followerPort");
			int[] from = fp == -1 ? home : anchor(tile, fp);
			int[] to = port == -1 ? home : anchor(tile, port);
			int dx = to[0] - from[0], dy = to[1] - from[1];
			int key;
			// The first two presses of every four go along the longer axis and the next two along
			// the other, so a press that leaves the port unchanged is followed by one on the other
			// axis; 16 presses at most.
			if (fp == -1 || (Math.abs(dx) >= Math.abs(dy)) == (i % 4 < 2)) {
				key = dx > 0 ? Emu.RIGHT : dx < 0 ? Emu.LEFT : dy > 0 ? Emu.DOWN : Emu.UP;
			} else {
				key = dy > 0 ? Emu.DOWN : dy < 0 ? Emu.UP : dx > 0 ? Emu.RIGHT : Emu.LEFT;
			}
			Emu.keys(key);
			settle(st);
		}
		assertEquals("follower spot", port, Emu.getInt(st, "followerPort"));
	}

	static int[] anchor(Object tile, int port) throws Exception {
		Object data = Emu.get(call(tile, "getPort", port), "data");
		return new int[] { ((Number) call(data, "getLowPercent")).intValue(), ((Number) call(data, "getHighPercent")).intValue() };
	}

	/**
	 * A human move by keys: the tile onto the open spot x,y, turned to rot (-1: as it comes), a follower on port
	 * (-1: none). Returns the follower spots offered (null if the step was skipped).
	 */
	static int[] place(int x, int y, int rot, int port) throws Exception {
		final Object st = waitTurn("HumanTurnState", 60000);
		Object tile = Emu.get(st, "tile");
		Object hand = moveTo(st, x, y);
		// Only a spot with several allowed turns can be locked; otherwise the rotation is fixed
		// and fire confirms at once.
		if ((Boolean) call(hand, "hasMany")) {
			Emu.keys(Emu.FIRE); // the spot is locked, the arrows turn the tile
			assertTrue((Boolean) call(hand, "isLocked"));
			for (int i = 0; i < 4 && rot != -1 && Emu.getInt(tile, "rotation") != rot; i++) {
				Emu.keys(Emu.RIGHT);
				settle(st);
			}
		}
		if (rot != -1) {
			assertEquals("rotation", rot, Emu.getInt(tile, "rotation"));
		}
		Emu.keys(Emu.FIRE);
		// Either the turn ends at once (no follower spot) or the follower step shows its spots.
		Emu.waitFor(() -> cur() != st || Emu.get(st, "followerSpots") != null, 5000);
		int[] spots = null;
		if (cur() == st) {
			// A copy, so the returned spots stay as offered after the step ends.
			spots = ((int[]) Emu.get(st, "followerSpots")).clone();
			chooseFollower(st, port);
			Emu.keys(Emu.FIRE);
		} else {
			assertEquals("no follower spot offered", -1, port);
		}
		Emu.waitFor(() -> cur() != st, 5000);
		Emu.waitFor(() -> {
			noError();
			return at(tile, x, y) && (Boolean) Emu.get(tile, "isPlaced");
		}, 10000);
		return spots;
	}

	/** The open spots of the drawn tile with their allowed rotations, as "x,y:rot" (from the turn state). */
	static List<String> spots(Object st) throws Exception {
		List<String> r = new ArrayList<String>();
		// PlayState keeps its spots in "entries", HumanTurnState in "spots".
		Vector<?> v = (Vector<?>) Emu.get(st, st.getClass().getName().equals("PlayState") ? "entries" : "spots");
		for (Object h : v) {
			boolean[] m = (boolean[]) Emu.get(h, "marks");
			for (int k = 0; k < 4; k++) {
				if (m[k]) {
					r.add(Emu.getInt(h, "x") + "," + Emu.getInt(h, "y") + ":" + k);
				}
			}
		}
		// Sorted as strings so the lists compare equal regardless of the order the game keeps.
		java.util.Collections.sort(r);
		return r;
	}

	/** Waits until the name entry has no letter or mode key pending and its mode key count is at index. */
	static void waitModeKey(final int index) throws Exception {
		final Class<?> input = Emu.gameClass("KeyInputHandler");
		Emu.waitFor(new Emu.Check() {
			public boolean ok() throws Exception {
				return !(Boolean) Emu.get(input, "multiTapPending") && Emu.get(input, "pendingText") == null
						&& Emu.getInt(input, "modeIndex") == index;
			}
		}, 5000);
	}

	// ---- the jobs ----

	/**
	 * New game setup: five slots of human / computer / none with portrait and (human) name; Start refuses a game
	 * without a human or with fewer than two players; the first player; the first game offers the basic tutorial, the
	 * first River game the river tutorial; with a saved game Start asks first ("no" stays in the setup).
	 */
	@Test
	public void a_newGameSetup() throws Exception {
		launch(true);
		options(true, false);
		openSetup();
		// Slot kinds: 0 human, 1 computer, 2 none.
		assertArrayEquals("defaults", new int[] { 0, 2, 1, 1, 2 }, slotTypes());
		setSlot(0, 1);
		setupBack();
		startKey();
		waitPopup();
		assertEquals("no human", string(34), popupText(popup()));
		Emu.keys(Emu.FIRE);
		setSlot(0, 0);
		setSlot(2, 2);
		setSlot(3, 2);
		setupBack();
		startKey();
		waitPopup();
		assertEquals("one player", string(33), popupText(popup()));
		Emu.keys(Emu.FIRE);
		assertNull(popup());
		assertEquals(13, state());

		Object bs = screen();
		Object root = Emu.get(bs, "rootMenu");
		setSlot(0, 0);
		setValue(root, Emu.get(bs, "musicItem"), 2); // portrait
		assertEquals(2, ((int[]) Emu.get(setup, "slotValues"))[0]);
		focus(root, Emu.get(bs, "slotNameItem"));
		Emu.keys(Emu.FIRE); // name entry
		assertTrue((Boolean) Emu.get(bs, "editing"));
		// Eight clear presses empty the name before the new letters are typed.
		for (int i = 0; i < 8; i++) {
			Emu.keys(-8); // clear
		}
		Emu.keys('2', '2', '3', '3', '6', '6'); // multi-tap: B, e, n
		waitModeKey(1);
		// the mode key twice, its wait, then a letter and the mode key: that wait ends with no letter left to pick
		Emu.keys('#', '#');
		waitModeKey(3);
		Emu.keys('2', '#');
		waitModeKey(1);
		Emu.keys(Emu.FIRE);
		assertEquals("Ben", ((String[]) Emu.get(setup, "slotNames"))[0]);
		setSlot(1, 1);
		setValue(root, Emu.get(bs, "musicItem"), 5);
		String[] lines = (String[]) Emu.get(Emu.get(bs, "pathItem"), "items"); // the computer's title and style
		assertEquals(list(4)[5], lines[0]);
		setSlot(3, 1);
		setupBack();
		// The used slots are 0, 1 and 3, so index 1 is slot 1, a computer.
		setFirst(1); // the computer of slot 2
		startKey();
		waitPopup();
		assertEquals("first game: the basic tutorial is offered", 13, popupType(popup()));
		assertEquals(list(2)[0], popupTitle(popup()));
		Emu.keys(Emu.SOFT2); // play
		waitState(5);
		Object board = board();
		// Slots 0, 1 and 3 are used, so three units.
		assertEquals(3, call(board, "unitCount"));
		String[] names = { "Ben", list(6)[5], list(6)[10] };
		int[] kinds = { 0, 1, 1 }, portraits = { 2, 5, 10 };
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], call(unit(i), "getLabel"));
			assertEquals(kinds[i], Emu.getInt(unit(i), "cost"));
			assertEquals(portraits[i], Emu.getInt(unit(i), "tier"));
			assertEquals(7, followers(i));
		}
		assertEquals("the chosen first player", 1, Emu.getInt(board, "selectedIndex"));
		assertEquals("the start tile D, no river", 3, type(pieces()[0]));
		// 72 tiles in the basic deck.
		assertEquals(72, pieces().length);

		waitTurn("PlayState", 10000); // the computer's turn: save and quit
		Emu.keys(Emu.SOFT2);
		Emu.waitFor(() -> Emu.get(session, "activeMenuState") != null, 5000);
		Object pause = Emu.get(session, "activeMenuState");
		focus(Emu.get(pause, "menu"), Emu.get(pause, "backItem"));
		Emu.keys(Emu.FIRE);
		waitState(4);
		assertTrue((Boolean) call(Emu.gameClass("SaveManager"), "hasSaves"));

		openSetup();
		setRiver(true);
		startKey();
		waitPopup();
		assertEquals("a saved game: asked first", 21, popupType(popup()));
		Emu.keys(Emu.SOFT2); // no
		Thread.sleep(400);
		assertNull(popup());
		assertEquals(13, state());
		assertEquals(0, Emu.getInt(screen(), "currentState"));
		startKey();
		waitPopup();
		assertEquals(21, popupType(popup()));
		Object asked = popup();
		Emu.keys(Emu.FIRE); // yes
		waitStarted(asked);
		assertEquals("first River game: the river tutorial is offered", 13, popupType(popup()));
		assertEquals(list(2)[1], popupTitle(popup()));
		Emu.keys(Emu.SOFT2);
		waitState(5);
		assertEquals("the River's source starts", 24, type(pieces()[0]));
	}

	/**
	 * A human turn: an arrow flies the drawn tile onto an open spot, arrows move it; 1/3 zoom, 0 centres on it; fire
	 * locks a spot with several turns, arrows turn the tile among the allowed turns, the left soft key unlocks; fire
	 * confirms; arrows choose a follower spot (left soft key back), fire sends the move.
	 */
	@Test
	public void b_humanTurn() throws Exception {
		newGame(false, new int[] { 0, 1, 2, 2, 2 }, false, 0, 3);
		Object st = waitTurn("HumanTurnState", 20000);
		Object tile = Emu.get(st, "tile");
		assertEquals("seed 3 draws V", 21, type(tile));
		Object view = Emu.get(session, "rendererRef");
		Class<?> tv = view.getClass();
		assertNull(Emu.get(st, "selected"));
		Emu.keys(Emu.UP);
		settle(st);
		Object hand = Emu.get(st, "selected");
		assertNotNull("the tile flew onto a spot", hand);
		assertTrue(Emu.get(view, "selectedArmy") == hand);

		int zoom = Emu.getInt(tv, "zoomIndex");
		Emu.keys('1');
		assertEquals("1 zooms out", zoom - 1, Emu.getInt(tv, "zoomIndex"));
		Emu.keys('3');
		assertEquals("3 zooms in", zoom, Emu.getInt(tv, "zoomIndex"));

		hand = moveTo(st, 0, 1);
		int panX = Emu.getInt(view, "panX"), panY = Emu.getInt(view, "panY");
		Emu.displayAccess().keyPressed(Emu.DOWN); // held, no spot that way: the board pans
		Thread.sleep(700);
		Emu.displayAccess().keyReleased(Emu.DOWN);
		settle(st);
		assertTrue(at(Emu.get(st, "selected"), 0, 1));
		assertTrue("panned", Emu.getInt(view, "panY") != panY);
		Emu.keys('0');
		assertEquals("0 centres on the spot", panX, Emu.getInt(view, "panX"));
		assertEquals(panY, Emu.getInt(view, "panY"));

		assertTrue("V turns two ways below D", (Boolean) call(hand, "hasMany"));
		Emu.keys(Emu.FIRE);
		assertTrue((Boolean) call(hand, "isLocked"));
		int rot = Emu.getInt(tile, "rotation");
		Emu.keys(Emu.RIGHT);
		settle(st);
		int other = Emu.getInt(tile, "rotation");
		// V has two allowed turns below D, so RIGHT reaches the other one.
		assertEquals("the other allowed turn", rot == 0 ? 3 : 0, other);
		Emu.keys(Emu.LEFT);
		settle(st);
		assertEquals(rot, Emu.getInt(tile, "rotation"));
		Emu.keys(Emu.SOFT1);
		assertFalse("unlocked", (Boolean) call(hand, "isLocked"));
		Emu.keys(Emu.FIRE);
		// Four presses go all the way round, so rotation 0 is reached if it is allowed.
		for (int i = 0; i < 4 && Emu.getInt(tile, "rotation") != 0; i++) {
			Emu.keys(Emu.RIGHT);
			settle(st);
		}
		Emu.keys(Emu.FIRE); // confirm
		Emu.waitFor(() -> Emu.get(st, "followerSpots") != null, 5000);
		assertArrayEquals("field, road, field", new int[] { 0, 7, 8 }, (int[]) Emu.get(st, "followerSpots"));
		chooseFollower(st, 8);
		Emu.keys(Emu.SOFT1); // back to the tile
		assertNull(Emu.get(st, "followerSpots"));
		Emu.keys(Emu.FIRE);
		Emu.waitFor(() -> Emu.get(st, "followerSpots") != null, 5000);
		chooseFollower(st, 7);
		Emu.keys(Emu.FIRE); // send
		Emu.waitFor(() -> (Boolean) Emu.get(tile, "isPlaced"), 10000);
		assertTrue(at(tile, 0, 1));
		assertEquals(0, Emu.getInt(tile, "rotation"));
		assertEquals("a thief on the road", 7, follower(tile));
		assertEquals(6, followers(0));
		waitTurn("PlayState", 10000);
	}

	/**
	 * AI turns: the computer thinks (PlayState), its move flies in (UnitAnimation) to one of the open spots where its
	 * tile fits, and the next player's turn comes.
	 */
	@Test
	public void c_aiTurn() throws Exception {
		newGame(false, new int[] { 0, 1, 2, 2, 2 }, false, 1, 3);
		Object st = waitTurn("PlayState", 20000);
		Object tile = Emu.get(st, "board");
		List<String> spots = spots(st);
		assertFalse(spots.isEmpty());
		Emu.waitFor(() -> {
			noError();
			Vector<?> q = (Vector<?>) Emu.get(session, "dialogQueue");
			if (q.isEmpty() || !q.elementAt(0).getClass().getName().equals("UnitAnimation")) {
				return false;
			}
			boolean placed = (Boolean) Emu.get(tile, "isPlaced");
			if (!(Boolean) Emu.get(q.elementAt(0), "started")) { // still flying: started is set just after the placing
				assertFalse("placed when the animation ends", placed);
			}
			return true;
		}, 10000);
		waitTurn("HumanTurnState", 20000);
		assertTrue((Boolean) Emu.get(tile, "isPlaced"));
		String placed = Emu.getInt(tile, "x") + "," + Emu.getInt(tile, "y") + ":" + Emu.getInt(tile, "rotation");
		assertTrue(placed + " among " + spots, spots.contains(placed));
		// The computer started with 7 followers and loses one only if it placed one.
		assertEquals("the computer's follower count", 7 - (follower(tile) == -1 ? 0 : 1), followers(1));
		assertEquals(0, Emu.getInt(board(), "selectedIndex"));
	}

	/**
	 * A whole (short) game: the human's thief on V, the computer's tile, the human's E closes the start tile's city
	 * with a knight and ends the game: the final ranking (human first: 4 + 1), the first victory against the computer
	 * is announced as an achievement, the saved game is dropped, and fire leads back to the main menu.
	 */
	@Test
	public void d_wholeGameToRanking() throws Exception {
		newGame(false, new int[] { 0, 1, 2, 2, 2 }, false, 0, 3);
		Object st = waitTurn("HumanTurnState", 20000);
		assertEquals(21, type(Emu.get(st, "tile")));
		// The deck becomes start tile, V, B, E: one tile each for the human, the computer and the
		// human.
		deck(1, 4); // the computer draws B, the human E
		Class<?> ach = Emu.gameClass("AchievementManager");
		int[] before = ((int[]) Emu.get(ach, "counts")).clone();
		place(0, 1, 0, 7);
		place(0, -1, 2, 1);
		Emu.waitFor(() -> {
			noError();
			return curName().equals("ScenarioSelectState");
		}, 30000);
		assertEquals("city 4 + unfinished road 1", 5, score(0));
		assertTrue(score(1) < 5);
		Object list = Emu.get(cur(), "menu");
		String[] labels = (String[]) Emu.get(list, "leftLabels");
		assertEquals("1. " + call(unit(0), "getLabel"), labels[0]);
		assertEquals("2. " + call(unit(1), "getLabel"), labels[1]);
		waitPopup();
		assertEquals("an achievement by play", list(0)[0], popupTitle(popup()));
		int[] counts = (int[]) Emu.get(ach, "counts");
		assertEquals(1, counts[0]);
		// counts[4] collects the points scored; the human scored 5.
		assertEquals("points collected", before[4] + 5, counts[4]);
		assertFalse("the finished game's save is dropped", (Boolean) call(Emu.gameClass("SaveManager"), "hasSaves"));
		Emu.keys(Emu.FIRE); // the popup
		Thread.sleep(300);
		Emu.keys(Emu.FIRE); // the ranking
		waitState(4);
	}

	/**
	 * The River: its 12 tiles come first (the source in place of the start tile, the lake last of them); the fork
	 * goes right below the source, and the computer's river tile continues the river.
	 */
	@Test
	public void e_river() throws Exception {
		newGame(false, new int[] { 0, 1, 2, 2, 2 }, true, 0, 0);
		Object st = waitTurn("HumanTurnState", 20000);
		Object[] p = pieces();
		// 12 river tiles plus 71 others: the source replaces the basic start tile, 72 - 1 + 12 =
		// 83.
		assertEquals(83, p.length);
		// Types run 0..35, the river tiles being 24..35.
		boolean[] seen = new boolean[36];
		for (int i = 0; i < 12; i++) {
			seen[type(p[i])] = true;
		}
		for (int t = 24; t < 36; t++) {
			assertTrue("river tile " + t, seen[t]);
		}
		assertEquals(24, type(p[0]));
		assertTrue(at(p[0], 0, 0));
		assertEquals("the fork is drawn first", 25, type(p[1]));
		assertEquals("the lake last", 35, type(p[11]));
		for (int i = 12; i < p.length; i++) {
			assertTrue(type(p[i]) < 24);
		}
		assertEquals("the fork only below the source", Arrays.asList("0,1:0", "0,1:1", "0,1:3"), spots(st));
		place(0, 1, 0, -1);
		st = waitTurn("PlayState", 10000);
		Object tile = Emu.get(st, "board");
		waitTurn("HumanTurnState", 20000);
		assertTrue((Boolean) Emu.get(tile, "isPlaced"));
		assertNull("river on river", CarcassonneRulesTest.Oracle.read().edgeMismatch());
		int river = 0;
		// A tile has 12 ports; a river port (type 4) linked to a neighbour joins the river.
		for (int port = 0; port < 12; port++) {
			Object cell = call(tile, "getPort", port);
			if (Emu.getInt(cell, "type") == 4 && Emu.get(cell, "next") != null) {
				river++;
			}
		}
		assertEquals("joined to the river", 1, river);
	}

	@AfterClass
	public static void end() throws Exception {
		Emu.stop();
	}
}
