import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Catan (app 2) from its start to the main menu and every menu job there: language choice, sound prompt, intro, title,
 * main menu, Options (kept after a restart), Help (rules texts, glossary, tutorial list), About, More games and Quit.
 * The suite runs MainMidlet2 in MicroEmulator (Emu); keys go through the emulator, state is read from CatanCanvas.
 */
public class CatanMenusTest {
	private static final String[] NONE = new String[0];
	/**
	 * The key code of the number key 5 is the code of the character '5', 53.
	 */
	private static final int KEY_5 = 53;

	// ---- helpers -------------------------------------------------------------------------------------------------

	/** Starts Catan on a phone where it never ran (no RMS), with the suite JAD minus some keys plus extra lines. */
	private static void boot(String[] droppedJadKeys, String... extraJad) throws Exception {
		// Stopped first, so the old MIDlet no longer runs while its record stores are cleared.
		Emu.stop();
		Emu.clearRms();
		// Cleared on every boot, so a test counts only the platform requests of its own run.
		Emu.platformRequests.clear();
		Emu.startWithout("MainMidlet2", droppedJadKeys, extraJad);
	}

	private static Class<?> canvas() throws Exception {
		return Emu.gameClass("CatanCanvas");
	}

	private static int state() throws Exception {
		return CatanFreeGameTest.state();
	}

	private static void waitState(int s) throws Exception {
		CatanFreeGameTest.waitState(s, 20000);
	}

	/** Presses the keys, then gives the game a frame or two. */
	private static void press(int... codes) throws Exception {
		Emu.keys(codes);
		Thread.sleep(60);
	}

	/** From the loaded game (sound prompt): sound off, skip the intro, leave the title: main menu. */
	private static void toMainMenu() throws Exception {
		CatanFreeGameTest.toMainMenu();
	}

	private static Object field(String cls, String name) throws Exception {
		return Emu.get(Emu.gameClass(cls), name);
	}

	private static Object panel(String name) throws Exception {
		return Emu.get(canvas(), name);
	}

	private static String string(int id) throws Exception {
		return (String) Emu.call(Emu.gameClass("Strings"), "getString", id);
	}

	private static Object selectedItem(Object listPanel) throws Exception {
		return Emu.call(listPanel, "getSelectedItem");
	}

	/**
	 * Waits (up to 3 s: panels open in 250 ms, the title text blinks) until the area of the last frame holds more than
	 * min light pixels. The fonts are light on the dark panels and backgrounds, so these are the texts being drawn.
	 */
	private static void assertDrawn(String what, int x, int y, int w, int h, int min) throws Exception {
		// The deadline covers the 250 ms panel opening and a blinking text that may be off in the
		// first frames.
		long end = System.currentTimeMillis() + 3000;
		int n;
		// Loops at least once, so one frame is always read even if the deadline has already
		// passed.
		do {
			Thread.sleep(50);
			BufferedImage f = Emu.frame();
			// Reset for each frame: the count is of the latest frame only, not a sum over the
			// waits.
			n = 0;
			for (int j = y; j < y + h; j++) {
				for (int i = x; i < x + w; i++) {
					int p = f.getRGB(i, j);
					// A pixel counts only if all three channels pass 160: 0xC8C8C8 (200 each)
					// counts, 0xC8C850 does not.
					if (((p >> 16) & 255) > 160 && ((p >> 8) & 255) > 160 && (p & 255) > 160) {
						n++;
					}
				}
			}
		} while (n <= min && System.currentTimeMillis() < end);
		// The count in the message shows how far a failing area was from the minimum.
		assertTrue(what + " drawn: " + n + " light pixels", n > min);
	}

	@After
	public void noCrash() throws Exception {
		// Runs after every test, so a test also fails when the game recorded an error its own
		// asserts did not see.
		assertNull("GameCanvas.lastError", field("GameCanvas", "lastError"));
	}

	// ---- jobs ----------------------------------------------------------------------------------------------------

	/** First run without a JAD default language: the language list (31); the pick loads it and is kept in RMS. */
	@Test
	public void languageChoiceOnFirstRun() throws Exception {
		// Without the JAD default language the game has no locale and must ask.
		boot(new String[] { "BundleApp2-default-lang" });
		waitState(31);
		// No locale is set until a language is picked.
		assertNull(field("Strings", "currentLocale"));
		Object list = panel("languageMenu");
		assertEquals("English", Emu.get(selectedItem(list), "text"));
		assertDrawn("language list", 60, 130, 120, 60, 50);
		press(Emu.FIRE);
		waitState(4);
		assertEquals("en", field("Strings", "currentLocale"));
		// String 21 reads in English only once the picked bundle is loaded.
		assertEquals("Turn on the sound?", string(21));
		Emu.restart();
		waitState(4); // the saved locale: no list this time
		assertEquals("en", field("Strings", "currentLocale"));
	}

	/** Options -> Language (outside a game): the list again, then the menus are built anew in that language. */
	@Test
	public void languageFromOptions() throws Exception {
		boot(NONE);
		toMainMenu();
		Object oldMain = panel("mainMenu");
		// The third main-menu entry (string 12) opens Options.
		press(Emu.DOWN, Emu.DOWN, Emu.FIRE);
		waitState(9);
		press(Emu.UP); // wraps to the last item, Language
		assertEquals(string(113), Emu.get(selectedItem(Emu.get(panel("gameSettings"), "menu")), "text"));
		press(Emu.FIRE);
		waitState(31);
		press(Emu.FIRE);
		waitState(4);
		assertEquals("en", field("Strings", "currentLocale"));
		toMainMenu();
		// The main menu is a new panel after the language change, not the old one shown again.
		assertNotSame(oldMain, panel("mainMenu"));
		assertTrue((Boolean) Emu.call(panel("mainMenu"), "isShown"));
	}

	/** The sound prompt (4): Back turns the music off, OK turns it on at half the maximum; both go on to the intro. */
	@Test
	public void soundPrompt() throws Exception {
		boot(NONE);
		waitState(4);
		assertDrawn("prompt", 20, 150, 200, 20, 50);
		press(Emu.SOFT2);
		waitState(2);
		assertEquals(0, (int) (Integer) Emu.call(Emu.gameClass("SoundController"), "getLevel"));
		// A restart keeps the RMS, yet the sound prompt is asked again.
		Emu.restart();
		waitState(4);
		press(Emu.FIRE);
		waitState(2);
		assertEquals(1, (int) (Integer) Emu.call(Emu.gameClass("SoundController"), "getLevel"));
	}

	/** The intro (2) runs its story lines over the picture; any key ends it on the title screen. */
	@Test
	public void introShowsTheStoryThenAnyKeyGoesToTheTitle() throws Exception {
		boot(NONE);
		waitState(4);
		press(Emu.SOFT2);
		waitState(2);
		Emu.waitFor(new Emu.Check() { // the first of the 4 lines shows after 1/6 of its 25 s / 4
			public boolean ok() throws Exception {
				return Emu.getInt(canvas(), "subtitleIndex") == 0;
			}
		}, 3000);
		assertDrawn("story line", 0, 160, 240, 60, 100);
		// RIGHT stands in for any key.
		press(Emu.RIGHT);
		waitState(3);
	}

	/** The title screen (3) blinks "Press any key"; a key opens the main menu. */
	@Test
	public void titleScreenThenMainMenu() throws Exception {
		boot(NONE);
		waitState(4);
		press(Emu.SOFT2);
		waitState(2);
		// The number key 5 also counts as any key.
		press(KEY_5);
		waitState(3);
		assertDrawn("Press any key", 0, 255, 240, 20, 50);
		press(Emu.FIRE);
		waitState(5);
	}

	/** The main menu (5): its six entries (no More games without the JAD key); Campaign and Free game open their
	 * menus (the other entries: see their tests); Back plays the intro again. */
	@Test
	public void mainMenu() throws Exception {
		boot(NONE);
		toMainMenu();
		Object menu = panel("mainMenu");
		// Six entries only while the JAD leaves More games off.
		assertEquals(6, (int) (Integer) Emu.call(menu, "getItemCount"));
		// String ids of the entries in menu order: Campaign, Free game, Options, Help, About,
		// Quit.
		int[] labels = { 8, 9, 12, 10, 11, 13 };
		for (int i = 0; i < labels.length; i++) {
			assertEquals(string(labels[i]), Emu.get(Emu.call(menu, "getItem", i), "text"));
		}
		assertDrawn("menu", 50, 130, 140, 110, 300);
		press(Emu.FIRE);
		waitState(6);
		press(Emu.SOFT2);
		waitState(5);
		// The second entry (Free game) opens state 7.
		press(Emu.DOWN, Emu.FIRE);
		waitState(7);
		press(Emu.SOFT2);
		waitState(5);
		// Back on the main menu goes back to the intro, not to the title.
		press(Emu.SOFT2);
		waitState(2);
	}

	/** Options (9): every setting changes and is kept after a restart (RMS); the left soft key explains an option. */
	@Test
	public void optionsAreKeptAfterRestart() throws Exception {
		boot(NONE);
		waitState(4);
		press(Emu.FIRE); // music on
		waitState(2);
		// The first key ends the intro, the second leaves the title.
		press(KEY_5);
		waitState(3);
		press(KEY_5);
		waitState(5);
		press(Emu.DOWN, Emu.DOWN, Emu.FIRE);
		waitState(9);
		Object settings = panel("gameSettings");
		Object menu = Emu.get(settings, "menu");
		assertDrawn("options", 50, 50, 140, 220, 300);
		press(Emu.SOFT1); // help on an option
		assertTrue((Boolean) Emu.call(canvas(), "hasDialog"));
		press(Emu.FIRE);
		assertFalse((Boolean) Emu.call(canvas(), "hasDialog"));
		String[] items = { "musicItem", "volumeItem", "tempoItem", "soundItem", "vibrationItem" };
		for (int i = 0; i < items.length; i++) {
			// One extra DOWN steps past the next-song item, which sits between music and volume.
			if (i == 1) {
				press(Emu.DOWN);
				assertFalse("next song only in a game", (Boolean) Emu.get(Emu.get(settings, "backItem"), "enabled"));
			}
			assertSame(Emu.get(settings, items[i]), selectedItem(menu));
			// Music starts at 1 from the OK on the sound prompt; every other option starts at 0.
			assertEquals(i == 0 ? 1 : 0, Emu.getInt(Emu.get(settings, items[i]), "value"));
			// RIGHT raises or toggles the selected value, then DOWN moves on to the next option.
			press(Emu.RIGHT, Emu.DOWN);
		}
		assertEquals(0, (int) (Integer) Emu.call(Emu.gameClass("SoundController"), "getLevel"));
		press(Emu.SOFT2);
		waitState(5);

		Emu.restart();
		waitState(4);
		// The level is 0 before the prompt is answered, so it comes from the saved settings.
		assertEquals("music kept", 0, (int) (Integer) Emu.call(Emu.gameClass("SoundController"), "getLevel"));
		toMainMenu();
		press(Emu.DOWN, Emu.DOWN, Emu.FIRE);
		waitState(9);
		settings = panel("gameSettings");
		// From 1: toMainMenu turns the music off again, so only the other options tell what was
		// kept.
		for (int i = 1; i < items.length; i++) {
			assertEquals(items[i] + " kept", 1, Emu.getInt(Emu.get(settings, items[i]), "value"));
		}
		assertEquals(1, Emu.getInt(Emu.gameClass("GameSettings"), "volume"));
		// For sound and vibration, the kept value 1 reads as off.
		assertFalse((Boolean) Emu.call(Emu.gameClass("GameSettings"), "isSoundOn"));
		assertFalse((Boolean) Emu.call(Emu.gameClass("GameSettings"), "isVibrationOn"));
		assertFalse((Boolean) Emu.call(Emu.gameClass("GameSettings"), "isMuted"));
	}

	/** Help (8): the two rules texts (25, 26) open, scroll and go back to Help. */
	@Test
	public void helpRulesTexts() throws Exception {
		boot(NONE);
		toMainMenu();
		// The fourth entry is Help.
		press(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
		waitState(8);
		for (int i = 0; i < 2; i++) {
			press(Emu.FIRE);
			// The rules texts are states 25 and 26, titled by strings 18 and 19.
			waitState(25 + i);
			Object dialog = panel("secondaryDialog");
			assertEquals(string(18 + i), Emu.get(dialog, "title"));
			String[] lines = (String[]) Emu.get(Emu.call(dialog, "getItem", 0), "options"); // text 30 / 31, laid out
			// More than 10 lines, so the text must scroll; the first line is trimmed because the
			// layout may pad it.
			assertTrue(lines.length + " lines, first: " + lines[0], lines.length > 10 && string(30 + i).startsWith(lines[0].trim()));
			assertDrawn("text", 10, 20, 220, 250, 500);
			assertTrue((Boolean) Emu.call(dialog, "canScrollDown"));
			press(Emu.DOWN);
			assertTrue("scrolled", (Boolean) Emu.call(dialog, "canScrollUp"));
			press(Emu.SOFT2);
			waitState(8);
			// Moves Help on to the second rules text for the next round.
			press(Emu.DOWN);
		}
		press(Emu.SOFT2);
		waitState(5);
	}

	/** The glossary (23): the headword list, OK shows the entry, LEFT/RIGHT step through entries, Back twice: Help. */
	@Test
	public void glossary() throws Exception {
		boot(NONE);
		toMainMenu();
		press(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
		waitState(8);
		// The third Help entry is the glossary.
		press(Emu.DOWN, Emu.DOWN, Emu.FIRE);
		waitState(23);
		Object screen = panel("infoScreen");
		String[] names = (String[]) Emu.call(Emu.gameClass("Strings"), "getStringArray", 54);
		String[] texts = (String[]) Emu.call(Emu.gameClass("Strings"), "getStringArray", 55);
		// Arrays 54 and 55 pair headwords and entries by index.
		assertEquals(names.length, texts.length);
		assertDrawn("headwords", 20, 20, 200, 250, 500);
		press(Emu.DOWN, Emu.FIRE);
		Object textBox = Emu.get(screen, "textBox");
		assertEquals(names[1], Emu.get(textBox, "title"));
		String[] lines = (String[]) Emu.get(Emu.get(screen, "title"), "options"); // the text item, laid out in lines
		assertTrue(lines[0], texts[1].startsWith(lines[0].trim()));
		press(Emu.RIGHT);
		assertEquals(names[2], Emu.get(textBox, "title"));
		// Two LEFTs from entry 2 come back to entry 0.
		press(Emu.LEFT, Emu.LEFT);
		assertEquals(names[0], Emu.get(textBox, "title"));
		assertDrawn("entry", 10, 20, 220, 40, 100);
		press(Emu.SOFT2);
		// The first Back leaves the entry but stays in the glossary.
		assertEquals(23, state());
		press(Emu.SOFT2);
		waitState(8);
	}

	/** Help -> Tutorials opens the tutorial list (18) from array 70; Back returns to Help. */
	@Test
	public void tutorialListOpens() throws Exception {
		boot(NONE);
		toMainMenu();
		press(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
		waitState(8);
		// UP wraps to the last Help entry, Tutorials.
		press(Emu.UP, Emu.FIRE);
		waitState(18);
		Object list = Emu.call(panel("optionPanels"), "getPanel");
		String[] names = (String[]) Emu.call(Emu.gameClass("Strings"), "getStringArray", 70);
		assertEquals(names.length, (int) (Integer) Emu.call(list, "getItemCount"));
		assertEquals(names[0], Emu.get(selectedItem(list), "text"));
		assertTrue((Boolean) Emu.call(list, "isShown"));
		assertDrawn("list", 20, 80, 200, 180, 300);
		press(Emu.SOFT2);
		waitState(8);
	}

	/** About (24): title, version from the JAD; the left soft key offers the web site (here: no platform requests). */
	@Test
	public void about() throws Exception {
		boot(NONE);
		toMainMenu();
		// Two UPs wrap to the second-to-last entry, About.
		press(Emu.UP, Emu.UP, Emu.FIRE);
		waitState(24);
		Object dialog = panel("secondaryDialog");
		assertEquals(string(11), Emu.get(dialog, "title"));
		String[] lines = (String[]) Emu.get(Emu.call(dialog, "getItem", 0), "options"); // pair 3 around the version
		assertTrue(java.util.Arrays.toString(lines), java.util.Arrays.toString(lines).contains("1.0.0"));
		assertDrawn("about", 10, 60, 220, 180, 300);
		press(Emu.SOFT1);
		// The suite JAD forbids platform requests, so the link key shows a notice instead.
		assertTrue("no platform request: notice", (Boolean) Emu.call(canvas(), "hasDialog"));
		press(Emu.FIRE);
		assertFalse((Boolean) Emu.call(canvas(), "hasDialog"));
		press(Emu.SOFT2);
		waitState(5);
		assertTrue(Emu.platformRequests.isEmpty());

		// Dropping that key allows the request, so the link question is asked.
		boot(new String[] { "BundleApp2-XozNoPlatformRequest" });
		toMainMenu();
		press(Emu.UP, Emu.UP, Emu.FIRE);
		waitState(24);
		press(Emu.SOFT1);
		assertNotNull("link question", panel("linkDialog"));
		press(Emu.FIRE);
		assertNull(panel("linkDialog"));
		assertEquals(1, Emu.platformRequests.size());
		// The request carries the locale at its end.
		assertTrue(Emu.platformRequests.get(0), Emu.platformRequests.get(0).endsWith("&l=en"));
		assertEquals(24, state());
	}

	/** More games, when the JAD enables it: an extra main-menu entry that asks the platform to open its URL. */
	@Test
	public void moreGames() throws Exception {
		boot(NONE, "BundleApp2-XozMoreEnable: true");
		toMainMenu();
		Object menu = panel("mainMenu");
		assertEquals(7, (int) (Integer) Emu.call(menu, "getItemCount"));
		// With More games the menu has seven entries and More games is the fifth.
		press(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN);
		assertEquals(string(334), Emu.get(selectedItem(menu), "text"));
		press(Emu.FIRE);
		assertEquals(1, Emu.platformRequests.size());
		assertTrue(Emu.platformRequests.get(0), Emu.platformRequests.get(0).endsWith("&m=1&l=en"));
		assertEquals(5, state());

		// With FMD set, the label and URL come from the JAD; the URL is requested exactly as
		// given.
		boot(NONE, "BundleApp2-XozMoreFMD: 1", "BundleApp2-XozMoreURL: http://more.example/", "BundleApp2-XozMoreLabel: Extras");
		toMainMenu();
		press(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN);
		assertEquals("Extras", Emu.get(selectedItem(panel("mainMenu")), "text"));
		press(Emu.FIRE);
		assertEquals("http://more.example/", Emu.platformRequests.get(0));
	}

	/** Quit (32): Back keeps the game; OK ends the MIDlet, which saves the settings (the next start has them). */
	@Test
	public void quitAsksThenExitsAndSavesSettings() throws Exception {
		boot(new String[] { "BundleApp2-default-lang" });
		waitState(31);
		press(Emu.FIRE); // English
		toMainMenu();
		// UP wraps to the last entry, Quit.
		press(Emu.UP, Emu.FIRE);
		waitState(32);
		Object dialog = panel("resultDialog");
		assertEquals(string(28), Emu.get(dialog, "title"));
		assertDrawn("question", 10, 120, 220, 80, 200);
		press(Emu.SOFT2);
		waitState(5);
		// Taken before quitting, so the wait below can see this MIDlet being replaced.
		final Object midlet = MIDletBridge.getCurrentMIDlet();
		press(Emu.FIRE); // Quit is still selected
		waitState(32);
		press(Emu.FIRE);
		Emu.waitFor(new Emu.Check() {
			public boolean ok() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		}, 5000);
		assertFalse("MIDlet ended", MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet2"));
		Emu.restart(); // started again (the launcher is what ends): the saved locale, so no language list
		waitState(4);
		assertEquals("en", field("Strings", "currentLocale"));
	}
}
