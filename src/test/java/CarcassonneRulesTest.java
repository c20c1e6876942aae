import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules Carcassonne's jobs rest on, checked in real play (keys through the emulator) against an independent
 * model of the board game ({@link Oracle}, built from the tile rows, rotations and positions): which spots and turns
 * a drawn tile may take (edges match), the points of completed roads, cities (pennants) and cloisters, followers
 * coming back, no follower on a feature that already has one, a tile that fits nowhere, and the final scoring of what
 * is unfinished and of the fields.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CarcassonneRulesTest {
	static final int A = 0, B = 1;

	/**
	 * Two humans, a set deck: E closes the start tile's city (B's knight: 2 tiles x 2 = 4, the knight comes back);
	 * three R around E close E's field: A's farmer there, B may then only take the cities; at the end A's farmer
	 * scores 3 for the completed city next to the (closed) field, B's knight 1 for a one-tile unfinished city.
	 */
	@Test
	public void a_edgesCompletionOccupiedFeaturesAndFields() throws Exception {
		startSeed3();
		Object st = CarcassonneGameTest.cur();
		CarcassonneGameTest.deck(4, 17, 17, 17); // E, R, R, R
		assertSpots(st);
		assertTrue(CarcassonneGameTest.spots(st).containsAll(Arrays.asList("0,1:0", "0,1:3")));
		CarcassonneGameTest.place(0, 1, 0, -1); // A: V below the start tile D

		st = CarcassonneGameTest.waitTurn("HumanTurnState", 20000);
		assertSpots(st);
		assertEquals("E fits on D's city only turned city-down", Arrays.asList("0,-1:2"), at(CarcassonneGameTest.spots(st), "0,-1"));
		int[] offered = CarcassonneGameTest.place(0, -1, 2, 1); // B: knight in the city
		assertArrayEquals("E: the city and the field", new int[] { 1, 3 }, offered);

		st = CarcassonneGameTest.waitTurn("HumanTurnState", 20000);
		assertEquals("B: completed city of two tiles", 4, CarcassonneGameTest.score(B));
		assertEquals("the knight came back", 7, CarcassonneGameTest.followers(B));
		assertEquals(0, CarcassonneGameTest.score(A));
		assertSpots(st);
		CarcassonneGameTest.place(0, -2, 0, 7); // A: farmer on E's field
		st = CarcassonneGameTest.waitTurn("HumanTurnState", 20000);
		assertSpots(st);
		offered = CarcassonneGameTest.place(1, -1, 1, 1); // B: the field is A's
		assertArrayEquals("no follower on a field that has one", new int[] { 1 }, offered);
		st = CarcassonneGameTest.waitTurn("HumanTurnState", 20000);
		assertSpots(st);
		offered = CarcassonneGameTest.place(-1, -1, 3, -1); // A: closes the field
		assertArrayEquals(new int[] { 1 }, offered);

		CarcassonneGameTest.waitTurn("ScenarioSelectState", 30000);
		assertEquals("A: farmer, one completed city next to the closed field", 3, CarcassonneGameTest.score(A));
		assertEquals("B: 4 + unfinished one-tile city", 5, CarcassonneGameTest.score(B));
	}

	/** Two humans, seed 3 (A draws V first). */
	static void startSeed3() throws Exception {
		CarcassonneGameTest.newGame(false, new int[] { 0, 0, 2, 2, 2 }, false, 0, 3);
		Object st = CarcassonneGameTest.waitTurn("HumanTurnState", 20000);
		assertEquals("seed 3 draws V first", 21, CarcassonneGameTest.type(Emu.get(st, "tile")));
	}

	/**
	 * A tile that fits nowhere is put aside (a key skips its notice) and the next one drawn; when it is the last tile
	 * the game still ends with the final scoring: A's thief on V's unfinished road scores 1.
	 */
	@Test
	public void d_lastTileFitsNowhere() throws Exception {
		startSeed3();
		CarcassonneGameTest.deck(4, 2); // E, C
		CarcassonneGameTest.place(0, 1, 0, 7); // A: thief on V's road
		CarcassonneGameTest.place(0, -1, 2, 1); // B: E closes D's city, no city edge is left open
		Emu.waitFor(() -> {
			CarcassonneGameTest.noError();
			Vector<?> q = (Vector<?>) Emu.get(CarcassonneGameTest.session, "dialogQueue");
			// The put-aside notice is queued as a ScrollTransition with no popup left open.
			return !q.isEmpty() && q.elementAt(0).getClass().getName().equals("ScrollTransition") && CarcassonneGameTest.popups().isEmpty();
		}, 20000);
		Object c = CarcassonneGameTest.pieces()[3];
		assertEquals(2, CarcassonneGameTest.type(c));
		assertTrue("C is drawn", c == CarcassonneGameTest.call(CarcassonneGameTest.board(), "currentPiece"));
		Thread.sleep(300);
		Emu.keys(Emu.FIRE);
		Emu.waitFor(() -> {
			CarcassonneGameTest.noError();
			return CarcassonneGameTest.curName().equals("ScenarioSelectState");
		}, 20000);
		assertFalse("C fitting nowhere was put aside", (Boolean) Emu.get(c, "isPlaced"));
		assertEquals("B: completed city", 4, CarcassonneGameTest.score(B));
		assertEquals("A: the final scoring of the unfinished road", 1, CarcassonneGameTest.score(A));
	}

	/**
	 * A River game of a human (random choices by keys) and the computer over the 12 river tiles and a land tile:
	 * every turn's spots, every placement's edges, followers and points, and the final scoring as the model says.
	 */
	@Test
	public void b_randomGameAgainstTheModel() throws Exception {
		CarcassonneGameTest.newGame(false, new int[] { 0, 1, 2, 2, 2 }, true, 0, 0);
		CarcassonneGameTest.waitTurn("HumanTurnState", 20000);
		Object[] all = CarcassonneGameTest.pieces();
		for (int i = 0; i < 12; i++) {
			assertTrue("river tiles first", CarcassonneGameTest.type(all[i]) >= 24);
		}
		assertEquals("the source starts", 24, CarcassonneGameTest.type(all[0]));
		assertEquals("the lake ends the river", 35, CarcassonneGameTest.type(all[11]));
		// 12 river tiles and one land tile, which keeps the game short.
		CarcassonneGameTest.cut(13);
		// A fixed seed makes the key choices the same on every run.
		Random rnd = new Random(1);
		Object seenTurn = null, seenResult = null;
		int[] before = null, expect = null;
		int turns = 0;
		List<String> problems = new ArrayList<String>();
		long end = System.currentTimeMillis() + 240000;
		while (!CarcassonneGameTest.curName().equals("ScenarioSelectState") && System.currentTimeMillis() < end) {
			CarcassonneGameTest.noError();
			Object cur = CarcassonneGameTest.cur();
			String name = CarcassonneGameTest.curName();
			// The ResultState seen last has been left, so the points of that placement have been
			// added. Its delta is checked against the expectation taken there.
			if (seenResult != null && cur != seenResult) { // the placement was scored
				int[] now = scores();
				for (int i = 0; i < now.length; i++) {
					now[i] -= before[i];
				}
				if (!Arrays.equals(now, expect)) {
					problems.add("turn " + turns + ": points " + Arrays.toString(now) + ", by the rules " + Arrays.toString(expect));
				}
				Oracle o = Oracle.read();
				for (int s = 0; s < 2; s++) {
					// Each player starts with 7 followers, so those not on the board must be in
					// hand.
					if (CarcassonneGameTest.followers(s) != 7 - o.onBoard(s)) {
						problems.add("turn " + turns + ": followers of " + s + " " + CarcassonneGameTest.followers(s));
					}
				}
				seenResult = null;
			}
			if (name.equals("ResultState") && seenResult == null && cur != seenTurn) { // placed, not scored yet
				Oracle o = Oracle.read();
				Oracle.T t = o.tile(CarcassonneGameTest.call(CarcassonneGameTest.board(), "currentPiece"));
				String edge = o.edgeMismatch();
				if (edge != null) {
					problems.add("turn " + turns + ": edges " + edge);
				}
				// The new follower's feature must hold exactly one follower, this one.
				if (t != null && t.followerPort >= 0 && o.followers(t, t.followerPort).values().stream().mapToInt(v -> v).sum() != 1) {
					problems.add("turn " + turns + ": follower on a feature that has one");
				}
				expect = t == null ? new int[2] : o.scoreOfPlacement(t, 2);
				// After the last tile the game goes straight on to the final scoring, so it is
				// added to this placement's expectation.
				if ((Boolean) CarcassonneGameTest.call(CarcassonneGameTest.board(), "isLastPiece")) {
					int[] f = o.finalScore(2);
					for (int i = 0; i < 2; i++) {
						expect[i] += f[i];
					}
				}
				before = scores();
				seenResult = cur;
				seenTurn = cur;
				turns++;
			}
			// Spots are checked once per turn state, and only when the game is idle.
			if ((name.equals("HumanTurnState") || name.equals("PlayState")) && cur != seenTurn && CarcassonneGameTest.idle()) {
				seenTurn = cur;
				List<String> got = CarcassonneGameTest.spots(cur);
				List<String> want = Oracle.read().spots(CarcassonneGameTest.type(Emu.get(cur, name.equals("PlayState") ? "board" : "tile")));
				boolean river = CarcassonneGameTest.type(Emu.get(cur, name.equals("PlayState") ? "board" : "tile")) >= 24;
				// on the river the game adds its own rules (no U-turn, the fork below the source): a subset
				if (river ? !want.containsAll(got) : !got.equals(want)) {
					problems.add("turn " + turns + ": spots " + got + ", by the edges " + want);
				}
			}
			if (name.equals("HumanTurnState") && CarcassonneGameTest.idle()) {
				// While the follower choice is open, 0 to 2 moves pick one of its options, then
				// FIRE.
				if (Emu.get(cur, "followerSpots") != null) {
					for (int k = rnd.nextInt(3); k > 0; k--) {
						Emu.keys(Emu.RIGHT);
						CarcassonneGameTest.settle(cur);
					}
					Emu.keys(Emu.FIRE);
				} else if (Emu.get(cur, "selected") == null) {
					// With no spot selected, 1 to 3 moves step through the spots; the next pass
					// places with FIRE.
					for (int k = 1 + rnd.nextInt(3); k > 0; k--) {
						Emu.keys(Emu.RIGHT);
						CarcassonneGameTest.settle(cur);
					}
				} else {
					Emu.keys(Emu.FIRE);
				}
				Thread.sleep(150);
			}
			Thread.sleep(20);
		}
		assertEquals("reached the final ranking", "ScenarioSelectState", CarcassonneGameTest.curName());
		assertTrue(problems.toString(), problems.isEmpty());
		assertTrue("turns played: " + turns, turns >= 10);
	}

	/**
	 * The tile data are the board game's 24 land tiles A-X (Tables rows): sides, which sides form one city or road,
	 * the fields and whether they touch a city, cloisters, pennants, and how many of each the deck holds.
	 */
	@Test
	public void c_tilesAreTheBoardGamesTiles() throws Exception {
		// letter: sides top-right-bottom-left (C city, R road, F field), city and road groups by sides, fields (c: next
		// to a city, n: not), cloister, pennant, count (D: three and the start tile)
		String[] spec = {
				"A FFRF - B n cloister 2", "B FFFF - - n cloister 4", "C CCCC TRBL - - pennant 1", "D CRFR T RL cn - 4",
				"E CFFF T - c - 5", "F FCFC RL - cc pennant 2", "G FCFC RL - cc - 1", "H FCFC R,L - c - 3",
				"I CFFC T,L - c - 2", "J CRRF T RB cn - 3", "K CFRR T BL cn - 3", "L CRRR T R,B,L cnn - 3",
				"M CFFC TL - c pennant 2", "N CFFC TL - c - 3", "O CRRC TL RB cn pennant 2", "P CRRC TL RB cn - 3",
				"Q CCFC TRL - c pennant 1", "R CCFC TRL - c - 3", "S CCRC TRL B cc pennant 2", "T CCRC TRL B cc - 1",
				"U FRFR - RL nn - 8", "V FFRR - BL nn - 9", "W FRRR - R,B,L nnn - 4", "X RRRR - T,R,B,L nnnn - 1" };
		if (org.microemu.MIDletBridge.getCurrentMIDlet() == null) {
			CarcassonneGameTest.launch(false);
		}
		Oracle.tables();
		java.lang.invoke.MethodHandle newTile = java.lang.invoke.MethodHandles.lookup().findConstructor(Emu.gameClass("RoutingCell"),
				java.lang.invoke.MethodType.methodType(void.class, int.class));
		int[] counts = (int[]) Emu.get(Emu.gameClass("PieceBoard"), "pieceCounts");
		for (int t = 0; t < 24; t++) {
			int row = Oracle.row(t);
			byte[] m = Oracle.masks[row];
			StringBuilder sides = new StringBuilder();
			for (int s = 0; s < 4; s++) {
				// A middle port of 0 is a road side; all three ports 1 make a city side and all
				// three 3 a field side.
				sides.append(m[3 * s + 1] == 0 ? 'R' : m[3 * s] == 1 && m[3 * s + 1] == 1 && m[3 * s + 2] == 1 ? 'C' : m[3 * s] == 3 && m[3 * s + 1] == 3 && m[3 * s + 2] == 3 ? 'F' : '?');
			}
			List<String> cities = new ArrayList<String>(), roads = new ArrayList<String>();
			List<Character> fields = new ArrayList<Character>();
			for (int[] g : Oracle.groups[row]) {
				StringBuilder by = new StringBuilder();
				for (int s = 0; s < 4; s++) {
					for (int p : g) {
						if (p / 3 == s && by.indexOf("TRBL".substring(s, s + 1)) < 0) {
							by.append("TRBL".charAt(s));
						}
					}
				}
				if (m[g[0]] == 1) {
					cities.add(by.toString());
				} else if (m[g[0]] == 0) {
					roads.add(by.toString());
				} else {
					boolean city = false;
					for (int p : g) {
						// A field is next to a city when one of its ports sits beside a city port.
						city |= m[(p + 1) % 12] == 1 || m[(p + 11) % 12] == 1;
					}
					fields.add(city ? 'c' : 'n');
				}
			}
			// Sorted, so the order of the row's groups does not change the string.
			java.util.Collections.sort(fields);
			StringBuilder f = new StringBuilder();
			for (char c : fields) {
				f.append(c);
			}
			Object cell;
			try {
				cell = newTile.invoke(t);
			} catch (Throwable e) {
				throw new AssertionError(e);
			}
			boolean pennant = false;
			for (int p = 0; p < 12; p++) {
				// A port whose group is 0 marks a pennant.
				pennant |= Emu.getInt(CarcassonneGameTest.call(cell, "getPort", p), "group") == 0;
			}
			String got = (char) ('A' + t) + " " + sides + " " + (cities.isEmpty() ? "-" : String.join(",", cities)) + " "
					+ (roads.isEmpty() ? "-" : String.join(",", roads)) + " " + (f.length() == 0 ? "-" : f) + " "
					+ (Oracle.cloister(t) ? "cloister" : pennant ? "pennant" : "-") + " " + (counts[t] + (t == 3 ? 1 : 0));
			assertEquals(spec[t], got);
		}
	}

	static List<String> at(List<String> spots, String xy) {
		List<String> r = new ArrayList<String>();
		for (String s : spots) {
			if (s.startsWith(xy + ":")) {
				r.add(s);
			}
		}
		return r;
	}

	/** The open spots and turns the game offers are those where the drawn tile's edges match. */
	static void assertSpots(Object st) throws Exception {
		assertEquals(Oracle.read().spots(CarcassonneGameTest.type(Emu.get(st, "tile"))), CarcassonneGameTest.spots(st));
	}

	static int[] scores() throws Exception {
		return new int[] { CarcassonneGameTest.score(0), CarcassonneGameTest.score(1) };
	}

	@AfterClass
	public static void end() throws Exception {
		Emu.stop();
	}

	/**
	 * The board game's rules over the running game's board, read by reflection: features are unions of the tile rows'
	 * port groups and of touching edges (by position and rotation), not the game's own links and ids.
	 */
	static class Oracle {
		static final int[] DX = { 0, 1, 0, -1 }, DY = { -1, 0, 1, 0 };
		static final int[] PENNANTS = { 2, 5, 12, 14, 16, 18, 34 }; // C, F, M, O, Q, S and the river city
		static byte[][] masks;
		static int[][][] groups;

		static class T {
			int type, row, x, y, rot, followerPort = -1, followerSlot = -1;
			Object cell;
		}

		final List<T> tiles = new ArrayList<T>();
		final Map<String, T> at = new HashMap<String, T>();
		int[] parent;

		static int row(int type) throws Exception {
			return ((Number) CarcassonneGameTest.call(Emu.gameClass("RoutingCell"), "mapType", type)).intValue();
		}

		/** The placed tiles and their followers (a returned follower counts as none). */
		static Oracle read() throws Exception {
			tables();
			Oracle o = new Oracle();
			Object[] pieces = CarcassonneGameTest.pieces();
			// Only drawn tiles up to the cursor are read, and a tile put aside (not isPlaced) is
			// left out.
			for (int i = 0; i <= CarcassonneGameTest.cursor() && i < pieces.length; i++) {
				Object p = pieces[i];
				if (!(Boolean) Emu.get(p, "isPlaced")) {
					continue;
				}
				T t = new T();
				t.cell = p;
				t.type = Emu.getInt(p, "type");
				t.row = row(t.type);
				t.x = Emu.getInt(p, "x");
				t.y = Emu.getInt(p, "y");
				t.rot = Emu.getInt(p, "rotation");
				t.followerPort = CarcassonneGameTest.follower(p);
				if (t.followerPort != -1) {
					Object port = CarcassonneGameTest.call(p, "getPort", t.followerPort);
					t.followerSlot = Emu.getInt(Emu.get(Emu.get(port, "data"), "attachment"), "slot");
				}
				o.tiles.add(t);
				o.at.put(t.x + "," + t.y, t);
			}
			o.link();
			return o;
		}

		static Class<?> tablesClass;

		/** The running game's tile rows. */
		static void tables() throws Exception {
			// The tables are re-read when the game's Tables class is no longer the cached one, so
			// arrays from an earlier load are not kept.
			if (masks == null || Emu.gameClass("Tables") != tablesClass) {
				tablesClass = Emu.gameClass("Tables");
				masks = (byte[][]) Emu.get(tablesClass, "stateMasks");
				groups = (int[][][]) Emu.get(tablesClass, "pointGroups");
			}
		}

		T tile(Object cell) {
			for (T t : tiles) {
				if (t.cell == cell) {
					return t;
				}
			}
			return null;
		}

		T tileAt(int x, int y) {
			return at.get(x + "," + y);
		}

		static boolean cloister(int type) {
			return type == 0 || type == 1 || type == 27;
		}

		static int portType(T t, int p) {
			return p == 12 ? (cloister(t.type) ? 2 : -1) : masks[t.row][p];
		}

		int node(T t, int p) {
			// Each tile owns 13 union-find nodes: ports 0 to 11 and node 12 for a cloister. A
			// tile's nodes depend on its place in tiles, which must not change after link.
			return tiles.indexOf(t) * 13 + p;
		}

		int find(int a) {
			while (parent[a] != a) {
				// Path halving keeps the chains short; the roots are the only feature ids, so
				// compare features only through find.
				a = parent[a] = parent[parent[a]];
			}
			return a;
		}

		/** The tile and local port across the edge of t's port p, or null. */
		Object[] across(T t, int p) {
			// A port's side is w / 3 in top, right, bottom, left order, after turning it by the
			// tile's rotation of three ports per quarter turn. Example: port 0 of a tile at rot 1
			// has w = 3, the right side, so the neighbour is at x + 1.
			int w = (p + 3 * t.rot) % 12, s = w / 3, i = w % 3;
			T n = tileAt(t.x + DX[s], t.y + DY[s]);
			if (n == null) {
				return null;
			}
			// The facing side lists its three ports in reverse order, so port i meets port 2 - i.
			// Example: world port 3 faces world port 11.
			int wn = 3 * ((s + 2) % 4) + (2 - i);
			// Adding 24 keeps the value non-negative before % 12 when the neighbour's rotation is
			// undone.
			return new Object[] { n, (wn - 3 * n.rot + 24) % 12 };
		}

		void link() {
			parent = new int[tiles.size() * 13];
			for (int i = 0; i < parent.length; i++) {
				parent[i] = i;
			}
			for (T t : tiles) {
				for (int[] g : groups[t.row]) {
					for (int p : g) {
						// Ports in one row group become one feature before the edges join features
						// across tiles.
						parent[find(node(t, p))] = find(node(t, g[0]));
					}
				}
				for (int p = 0; p < 12; p++) {
					Object[] a = across(t, p);
					if (a != null) {
						// Every port is joined to the port it faces, so fields, which are split
						// per port, join across edges as well as roads and cities.
						parent[find(node(t, p))] = find(node((T) a[0], (Integer) a[1]));
					}
				}
			}
		}

		String edgeMismatch() {
			for (T t : tiles) {
				for (int p = 0; p < 12; p++) {
					Object[] a = across(t, p);
					if (a != null && portType(t, p) != portType((T) a[0], (Integer) a[1])) {
						return "tile " + t.type + " at " + t.x + "," + t.y + " port " + p + " against tile " + ((T) a[0]).type;
					}
				}
			}
			return null;
		}

		/** Where a tile of this type fits by its edges, as "x,y:rot" (a free spot next to a tile, all edges alike). */
		List<String> spots(int type) throws Exception {
			int row = row(type);
			// The TreeSet drops a spot reached from several tiles and sorts the strings.
			// assertSpots compares with List.equals, so the order counts.
			Set<String> r = new TreeSet<String>();
			for (T u : tiles) {
				for (int k = 0; k < 4; k++) {
					int x = u.x + DX[k], y = u.y + DY[k];
					// An occupied cell offers no turns.
					for (int rot = 0; rot < 4 && tileAt(x, y) == null; rot++) {
						if (fits(row, x, y, rot)) {
							r.add(x + "," + y + ":" + rot);
						}
					}
				}
			}
			return new ArrayList<String>(r);
		}

		boolean fits(int row, int x, int y, int rot) {
			for (int s = 0; s < 4; s++) {
				T n = tileAt(x + DX[s], y + DY[s]);
				for (int i = 0; n != null && i < 3; i++) {
					// The world port 3s + i is turned back into the candidate tile's own row
					// index, the inverse of the turn in across.
					int own = (3 * s + i - 3 * rot + 24) % 12;
					int wn = 3 * ((s + 2) % 4) + (2 - i);
					if (masks[row][own] != portType(n, (wn - 3 * n.rot + 24) % 12)) {
						return false;
					}
				}
			}
			return true;
		}

		List<Object[]> feature(T t, int p) {
			List<Object[]> r = new ArrayList<Object[]>();
			if (p == 12) {
				r.add(new Object[] { t, 12 });
				return r;
			}
			int f = find(node(t, p));
			for (T u : tiles) {
				for (int q = 0; q < 12; q++) {
					if (find(node(u, q)) == f) {
						r.add(new Object[] { u, q });
					}
				}
			}
			return r;
		}

		int neighbours(T t) {
			int n = 0;
			for (int dx = -1; dx <= 1; dx++) {
				for (int dy = -1; dy <= 1; dy++) {
					if ((dx != 0 || dy != 0) && tileAt(t.x + dx, t.y + dy) != null) {
						n++;
					}
				}
			}
			return n;
		}

		boolean complete(T t, int p) {
			if (p == 12) {
				return neighbours(t) == 8;
			}
			for (Object[] e : feature(t, p)) {
				// A road or city is complete when no port of it lies on an open edge.
				if (across((T) e[0], (Integer) e[1]) == null) {
					return false;
				}
			}
			return true;
		}

		/** The points of t's feature at port p: a completed one's full value, else the end-of-game value. */
		int points(T t, int p) {
			int type = portType(t, p);
			if (type == 2) {
				// A cloister is complete with all 8 surrounding tiles and then worth 9, else 1 for
				// itself plus one per neighbour.
				return complete(t, p) ? 9 : 1 + neighbours(t);
			}
			List<Object[]> f = feature(t, p);
			if (type == 3) { // 3 for each completed city next to the field
				Set<Integer> cities = new HashSet<Integer>();
				for (Object[] e : f) {
					T u = (T) e[0];
					int q = (Integer) e[1];
					// Ports q - 1 and q + 1 (d = 11 and 13) are the ones beside a field port. A
					// city counts once through its root, however many field ports touch it.
					for (int d = 11; d <= 13; d += 2) {
						int r = (q + d) % 12;
						if (portType(u, r) == 1 && complete(u, r)) {
							cities.add(find(node(u, r)));
						}
					}
				}
				return 3 * cities.size();
			}
			Set<T> ts = new HashSet<T>();
			for (Object[] e : f) {
				ts.add((T) e[0]);
			}
			int v = ts.size();
			if (type == 1) {
				for (T u : ts) {
					// The pennant is tested on one port of the tile's city. F's city is on the
					// right and left sides only, so its right side's middle port stands for it.
					int q = u.type == 5 ? 4 : 1;
					// binarySearch needs PENNANTS kept in ascending order.
					if (Arrays.binarySearch(PENNANTS, u.type) >= 0 && find(node(u, q)) == find(node(t, p))) {
						v++;
					}
				}
				// A completed city is worth 2 per tile and pennant, an unfinished one 1 each.
				// Example: E closing D's city is 2 tiles x 2 = 4.
				return complete(t, p) ? 2 * v : v;
			}
			return v;
		}

		/** The followers on t's feature at port p, by player slot. */
		Map<Integer, Integer> followers(T t, int p) {
			Map<Integer, Integer> m = new TreeMap<Integer, Integer>();
			int f = p == 12 ? -1 : find(node(t, p));
			for (T u : tiles) {
				// A cloister holds only its own tile's follower; another feature counts every
				// follower whose port has the same root.
				boolean on = p == 12 ? u == t && u.followerPort == 12 : u.followerPort >= 0 && u.followerPort < 12 && find(node(u, u.followerPort)) == f;
				if (on) {
					m.merge(u.followerSlot, 1, Integer::sum);
				}
			}
			return m;
		}

		int onBoard(int slot) {
			int n = 0;
			for (T t : tiles) {
				if (t.followerSlot == slot) {
					n++;
				}
			}
			return n;
		}

		/** The most followers take the points (all of them on a tie). */
		static void award(int[] pts, Map<Integer, Integer> followers, int v) {
			int max = 0;
			for (int c : followers.values()) {
				max = Math.max(max, c);
			}
			for (Map.Entry<Integer, Integer> e : followers.entrySet()) {
				// All players tied on the most followers get the full points. An empty map awards
				// nothing.
				if (e.getValue() == max) {
					// pts is indexed by player slot, so every slot must be below players.
					pts[e.getKey()] += v;
				}
			}
		}

		/** Placing t scores its completed roads and cities and the completed cloisters around it. */
		int[] scoreOfPlacement(T t, int players) {
			int[] pts = new int[players];
			Set<Integer> done = new HashSet<Integer>();
			for (int p = 0; p < 12; p++) {
				int type = portType(t, p);
				// The done set scores a feature reached through several of t's ports only once.
				// Fields (type 3) are never scored here.
				if ((type == 0 || type == 1) && done.add(find(node(t, p))) && complete(t, p)) {
					award(pts, followers(t, p), points(t, p));
				}
			}
			// The 3x3 includes t itself. t fills one of every cloister's nine cells here, so any
			// complete cloister found was completed by this placement.
			for (int dx = -1; dx <= 1; dx++) {
				for (int dy = -1; dy <= 1; dy++) {
					T u = tileAt(t.x + dx, t.y + dy);
					if (u != null && cloister(u.type) && complete(u, 12)) {
						award(pts, followers(u, 12), 9);
					}
				}
			}
			return pts;
		}

		/** The end: unfinished roads, cities and cloisters with followers, and every field with farmers. */
		int[] finalScore(int players) {
			int[] pts = new int[players];
			Set<Integer> done = new HashSet<Integer>();
			for (T t : tiles) {
				int p = t.followerPort;
				if (p == 12 && !complete(t, 12)) {
					award(pts, followers(t, 12), points(t, 12));
				} else if (p >= 0 && p < 12 && done.add(find(node(t, p))) && (portType(t, p) == 3 || !complete(t, p))) {
					award(pts, followers(t, p), points(t, p));
				}
			}
			return pts;
		}
	}
}
