import javax.microedition.lcdui.Image;

/**
 * This task loads the initial resources at startup: fonts, images, the menu
 * layout, sounds and settings, then the language.
 */
final class InitialLoadThread extends Thread {
	final private CatanCanvas gameRef;

	InitialLoadThread(CatanCanvas me) {
		gameRef = me;
	}

	public final void run() {
		try {
			CatanCanvas.loadFonts();
			// progressValue counts finished steps; an error message includes it to show where
			// loading stopped.
			GameCanvas.progressValue++;
			Thread.yield();
			CatanCanvas.loadGameImages();
			GameCanvas.progressValue++;
			Thread.yield();
			((GameCanvas) gameRef).refreshSize();
			Image[] img = ImageTools2
					.loadImageArray("/gui_menu.xpak");
			// Built from the fonts and symbol images, so it must stay after the loading steps
			// above.
			CatanCanvas.layoutMetrics = new MenuRenderer2(img, GameCanvas.splash,
					CatanCanvas.fontMedium, CatanCanvas.fontSmall, CatanCanvas.fontTiny,
					CatanCanvas.symbolImages[14], CatanCanvas.symbolImages[15]);
			GameCanvas.progressValue++;
			Thread.yield();
			// Five sounds, each advancing progress by one step.
			for (int i = 0; i < 5; i++) {
				SoundController.playSound(i);
				GameCanvas.progressValue++;
				Thread.yield();
			}
			// load saved settings
			CatanCanvas.readSettings();
			GameCanvas.progressValue++;
			Thread.yield();
			// prompt user to choose a language when none is set
			if (Strings.currentLocale == null) {
				if (GameCanvas.getProperty("default-lang") == null) {
					CatanCanvas.setState(31);
				} else {
					Strings.currentLocale = GameCanvas.getProperty("default-lang");
					gameRef.loadLocaleAndMenus();
				}
			} else {
				gameRef.loadLocaleAndMenus();
			}
			GameCanvas.loading = false;
		} catch (Throwable t) {
			// The stack trace is printed before the error is reported.
			t.printStackTrace();
			GameCanvas.reportError(new GameError(
					"initial load - (step: " + GameCanvas.progressValue + " text: "
							+ ") error: " + t + "(" + t.getMessage() + ")"));
		}
	}
}
