import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Carcassonne (app 1) menu jobs, each from the game's start as MainMidlet runs it: splash and loading, the language
 * list of a first start, the main menu, achievements, options (kept after a restart), help, quit and "more games".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CarcassonneMenusTest {
	static Class<?> canvas;

	/** Starts the game anew (stopping a running one); firstRun: empty RMS and no JAD default-lang. */
	static void launch(boolean firstRun, String... jad) throws Exception {
		Emu.stop();
		// Cleared on every launch so a job counts only the platform requests it caused itself.
		Emu.platformRequests.clear();
		if (firstRun) {
			Emu.clearRms();
			// Without the JAD default-lang key and with an empty RMS, the game has no locale and
			// shows the language list.
			Emu.startWithout("MainMidlet", new String[] { "BundleApp1-default-lang" }, jad);
		} else {
			Emu.start("MainMidlet", jad);
		}
		canvas = Emu.gameClass("CarcassonneCanvas");
	}

	static void waitState(int s) throws Exception {
		CarcassonneGameTest.waitState(s);
	}

	static Object menu(String field) throws Exception {
		return Emu.get(canvas, field);
	}

	static Object item(Object panel, int i) throws Exception {
		return Emu.call(panel, "getItem", i);
	}

	/** The text an item shows; a text item's lines once its panel wrapped it, "\\" breaks as spaces. */
	static String text(Object item) throws Exception {
		String t = CarcassonneSavesTest.text(item);
		return t == null ? null : CarcassonneSavesTest.flat(t);
	}

	static String string(int id) throws Exception {
		// Normalized the same way as text(), so a string and an item's shown text compare equal.
		return ((String) Emu.call(Emu.gameClass("LocaleStrings"), "getString", id)).replace('\\', ' ').replaceAll("\\s+", " ").trim();
	}

	/** Whether the popup on top (ScreenManager) shows this text. */
	static boolean popupShows(String s) throws Exception {
		Object pop = Emu.get(Emu.gameClass("ScreenManager"), "currentScreen");
		// Each item of the popup is compared; a null popup gives false.
		for (int i = 0; pop != null && i < (Integer) Emu.call(pop, "getItemCount"); i++) {
			if (s.equals(text(item(pop, i)))) {
				return true;
			}
		}
		return false;
	}

	/** Boot: the splash with its loading bar is shown while state 0 loads, then the main menu; the splash is freed. */
	@Test
	public void a1_splashAndLoading() throws Exception {
		launch(false);
		Class<?> base = Emu.gameClass("BaseGameCanvas");
		boolean barSeen = false;
		long end = System.currentTimeMillis() + 10000;
		// Sampled every 20 ms while state 0 loads, for at most 10 s.
		while (CarcassonneGameTest.state() == 0 && System.currentTimeMillis() < end) {
			BufferedImage f = Emu.frame();
			// splash_portrait.png's magenta marker (x40 y250 160x10) becomes the loading bar, colour 0xE3C65A
			if ((Boolean) Emu.get(base, "loading") && (f.getRGB(42, 252) & 0xFFFFFF) == 0xE3C65A) {
				barSeen = true;
			}
			Thread.sleep(20);
		}
		assertTrue("splash with loading bar", barSeen);
		waitState(4);
		// Loading is finished once every step counted in progressTotal is done.
		assertEquals(Emu.getInt(base, "progressTotal"), Emu.getInt(base, "progressDone"));
		assertFalse((Boolean) Emu.get(base, "loading"));
		Object res = Emu.get(canvas, "resources");
		assertNull(Emu.get(res, "splashImage"));
		assertTrue((Boolean) Emu.get(res, "splashShown"));
	}

	/** First start (no saved locale, no JAD default-lang): the language list; the choice is kept after a restart. */
	@Test
	public void a2_languageListOnFirstStart() throws Exception {
		launch(true);
		waitState(1);
		Object list = menu("languageMenu");
		// One language only, so fire picks English.
		assertEquals(1, Emu.call(list, "getItemCount"));
		assertEquals("English", text(item(list, 0)));
		assertEquals(-1, Emu.getInt(canvas, "rightIcon")); // nothing to go back to
		Emu.keys(Emu.FIRE);
		waitState(4);
		assertEquals("en", Emu.get(Emu.gameClass("LocaleStrings"), "currentLocale"));
		assertEquals("Play", text(Emu.call(menu("mainMenu"), "getSelectedItem")));
		Emu.restart();
		canvas = Emu.gameClass("CarcassonneCanvas");
		// The assertion runs inside the wait, so the language list showing at any point after the
		// restart fails at once.
		Emu.waitFor(new Emu.Check() {
			public boolean ok() throws Exception {
				assertTrue("no language list after a restart", CarcassonneGameTest.state() != 1);
				return CarcassonneGameTest.state() == 4;
			}
		}, 15000);
		assertEquals("en", Emu.get(Emu.gameClass("LocaleStrings"), "currentLocale"));
	}

	/** The main menu: logo row and the six entries, painted without error; Continue is locked without a save. */
	@Test
	public void b_mainMenu() throws Exception {
		launch(false);
		waitState(4);
		Thread.sleep(500); // several painted frames (the logo row once crashed ItemRenderer)
		CarcassonneGameTest.noError();
		Object main = menu("mainMenu");
		// Seven items: the logo row and the six entries.
		assertEquals(7, Emu.call(main, "getItemCount"));
		assertFalse((Boolean) Emu.get(item(main, 0), "enabled")); // the logo
		String[] names = { "Play", "Continue", "Achievements", "Options", "Help", "Quit" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], text(item(main, i + 1)));
		}
		assertNull("no More games entry without the JAD keys", Emu.get(Emu.gameClass("BaseGameCanvas"), "promoLink_"));
		assertFalse((Boolean) Emu.get(item(main, 2), "visible")); // Continue: no saved game
		// Continue stays selectable while hidden; fire on it must leave the main menu in place.
		Emu.keys(Emu.DOWN, Emu.FIRE);
		Thread.sleep(300);
		assertEquals(4, CarcassonneGameTest.state());
		assertEquals("Continue", text(Emu.call(main, "getSelectedItem")));
		CarcassonneGameTest.noError();
	}

	/** Achievements: the list of 12 with names, goals and progress; fire shows the info popup, any key closes it. */
	@Test
	public void c_achievements() throws Exception {
		launch(false);
		waitState(4);
		// From Play, two DOWNs reach Achievements, three Options, four Help and five Quit, or More
		// games when it is shown.
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.FIRE);
		waitState(6);
		Object screen = menu("optionsScreen");
		Object list = Emu.get(screen, "menu");
		assertEquals(12, Emu.call(list, "getItemCount"));
		String[] names = (String[]) Emu.call(Emu.gameClass("LocaleStrings"), "getStringList", 0);
		for (int i = 0; i < 12; i++) {
			Object it = item(list, i);
			assertEquals(names[i], ((Object[]) Emu.get(it, "frames"))[0]);
			assertTrue(text(it).matches("\\(0 / \\d+\\)"));
		}
		assertEquals(7, Emu.getInt(canvas, "leftIcon")); // "!" info
		Emu.keys(Emu.DOWN, Emu.DOWN);
		Thread.sleep(300);
		assertTrue((Boolean) Emu.call(list, "canScrollUp"));
		Emu.keys(Emu.FIRE);
		Thread.sleep(300);
		assertTrue((Boolean) Emu.call(Emu.gameClass("ScreenManager"), "hasScreens"));
		assertTrue("info popup text", popupShows(string(22)));
		Emu.keys(Emu.FIRE);
		Thread.sleep(300);
		assertFalse((Boolean) Emu.call(Emu.gameClass("ScreenManager"), "hasScreens"));
		assertEquals(6, CarcassonneGameTest.state());
		Emu.keys(Emu.SOFT2);
		waitState(4);
	}

	/** Options: table, speed, AI comments take effect and are kept after a restart; Language opens the list. */
	@Test
	public void d_optionsKeptAfterRestart() throws Exception {
		// The JAD key sets the locale, so the first run skips the language list and only the
		// options start from their defaults.
		launch(true, "BundleApp1-default-lang: en");
		waitState(4);
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
		waitState(7);
		Class<?> settings = Emu.gameClass("SettingsStore");
		assertEquals(4, Emu.getInt(settings, "tableIndex")); // defaults: blue table, normal speed, comments on
		// Two RIGHTs take the table from 4 to 1, so the list wraps after 4; then speed normal to
		// fast and comments on to off.
		Emu.keys(Emu.RIGHT, Emu.RIGHT, Emu.DOWN, Emu.RIGHT, Emu.DOWN, Emu.RIGHT);
		Emu.keys(Emu.SOFT2);
		waitState(4);
		checkOptions(1, 1, false);
		Emu.restart();
		canvas = Emu.gameClass("CarcassonneCanvas");
		waitState(4);
		checkOptions(1, 1, false);
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
		waitState(7);
		Object screen = menu("infoScreen");
		assertEquals("Stone", value(Emu.get(screen, "tableItem")));
		assertEquals("Fast", value(Emu.get(screen, "speedItem")));
		assertEquals("Off", value(Emu.get(screen, "commentsItem")));
		// Language sits below table, speed and comments.
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE); // Language
		waitState(1);
		assertEquals(1, Emu.getInt(canvas, "rightIcon")); // back to the options
		Emu.keys(Emu.SOFT2);
		waitState(7);
		assertEquals("Language", text(Emu.call(Emu.get(screen, "optionsMenu"), "getSelectedItem")));
		Emu.keys(Emu.FIRE);
		waitState(1);
		Emu.keys(Emu.FIRE);
		waitState(4);
		assertEquals("en", Emu.get(Emu.gameClass("LocaleStrings"), "currentLocale"));
	}

	static void checkOptions(int table, int speed, boolean comments) throws Exception {
		Class<?> settings = Emu.gameClass("SettingsStore");
		assertEquals(table, Emu.getInt(settings, "tableIndex"));
		assertEquals(table, Emu.getInt(Emu.gameClass("TerritoryView"), "tableIndex"));
		assertEquals(speed, Emu.getInt(settings, "speedMode"));
		// timeScale is 1 at normal speed and 2 when fast.
		assertEquals(speed == 0 ? 1 : 2, Emu.getInt(Emu.gameClass("TimedTask"), "timeScale"));
		assertEquals(comments, Emu.call(settings, "isCommentsOn"));
	}

	static String value(Object item) throws Exception {
		return ((String[]) Emu.get(item, "items"))[Emu.getInt(item, "value")];
	}

	/** Help: the rules text (scrolls), the tutorial list (2 entries), About with the JAD version. */
	@Test
	public void e_help() throws Exception {
		launch(false);
		waitState(4);
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
		waitState(8);
		Emu.keys(Emu.FIRE);
		waitState(9);
		Object rules = menu("dialogMenu");
		assertEquals(string(7), Emu.get(rules, "title"));
		assertEquals(string(11), text(item(rules, 0)));
		Emu.keys(Emu.DOWN, Emu.DOWN);
		Thread.sleep(300);
		assertTrue((Boolean) Emu.call(rules, "canScrollUp"));
		Emu.keys(Emu.SOFT2);
		waitState(8);
		Emu.keys(Emu.DOWN, Emu.FIRE);
		waitState(11);
		Object tutorials = Emu.get(menu("unlocksScreen"), "menu");
		assertEquals(2, Emu.call(tutorials, "getItemCount"));
		assertEquals("Basic game", text(item(tutorials, 0)));
		assertEquals("The River", text(item(tutorials, 1)));
		Emu.keys(Emu.SOFT2);
		waitState(8);
		Emu.keys(Emu.DOWN, Emu.FIRE);
		waitState(12);
		String about = text(item(menu("dialogMenu"), 0));
		assertTrue(about, about.startsWith("Carcassonne Version 1.0.0 (KE970) A tile-laying game"));
		Emu.keys(Emu.SOFT2);
		waitState(8);
		Emu.keys(Emu.SOFT2);
		waitState(4);
	}

	/** "More games" with /mi (JAD game links): the portal screen, a game's link; with XozMoreEnable: the URL. */
	@Test
	public void f_moreGames() throws Exception {
		launch(false, "BundleApp1-MoreGame1-URL: http://games.example/1", "BundleApp1-MoreGame2-URL: http://games.example/2");
		waitState(4);
		Object main = menu("mainMenu");
		Object more = Emu.get(Emu.gameClass("BaseGameCanvas"), "promoLink_");
		assertNotNull(more);
		assertEquals(string(69), text(more));
		assertEquals(more, item(main, 6)); // before Quit
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
		Thread.sleep(400);
		Object games = findMoreGames();
		assertTrue((Boolean) Emu.get(games, "active"));
		assertEquals(0x3A2410, Emu.frame().getRGB(5, 5) & 0xFFFFFF); // /mi moregames.color.game.bg
		// RIGHT selects the second game, so its JAD URL is requested.
		Emu.keys(Emu.RIGHT, Emu.FIRE);
		Thread.sleep(200);
		assertEquals("[http://games.example/2]", Emu.platformRequests.toString());
		Emu.keys(Emu.SOFT2);
		Thread.sleep(300);
		assertFalse((Boolean) Emu.get(games, "active"));
		assertEquals(4, CarcassonneGameTest.state());
		CarcassonneGameTest.noError();

		launch(false, "BundleApp1-XozMoreEnable: true");
		waitState(4);
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
		Thread.sleep(300);
		assertEquals(1, Emu.platformRequests.size());
		// One request only; its query ends with the m and l parameters, l being the locale.
		assertTrue(Emu.platformRequests.get(0), Emu.platformRequests.get(0).endsWith("&m=1&l=en"));
		CarcassonneGameTest.noError();
	}

	static Object findMoreGames() throws Exception {
		Object midletCanvas = Emu.get(Emu.gameClass("MainMidlet"), "gameView");
		return Emu.get(midletCanvas, "adController");
	}

	/** Quit asks first: "no" returns to the main menu, "yes" ends the MIDlet (settings saved). */
	@Test
	public void g_quit() throws Exception {
		launch(false);
		waitState(4);
		Emu.keys(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
		waitState(17);
		assertTrue(popupShows(string(10)));
		Emu.keys(Emu.SOFT2);
		waitState(4);
		assertFalse((Boolean) Emu.call(Emu.gameClass("ScreenManager"), "hasScreens"));
		Emu.keys(Emu.FIRE);
		waitState(17);
		final Class<?> base = Emu.gameClass("BaseGameCanvas");
		// Taken before the last fire so the wait can see the MIDlet change.
		final javax.microedition.midlet.MIDlet game = org.microemu.MIDletBridge.getCurrentMIDlet();
		Emu.keys(Emu.FIRE);
		Emu.waitFor(new Emu.Check() {
			public boolean ok() throws Exception {
				return (Boolean) Emu.get(base, "platformRequested") && org.microemu.MIDletBridge.getCurrentMIDlet() != game;
			}
		}, 5000);
		System.out.println("after quit: " + org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	@AfterClass
	public static void end() throws Exception {
		Emu.stop();
	}
}
