/*
 * MIDlet entry point that creates the game canvas on first start, shows it and runs a frame loop
 * on its own thread. Each visible pass stores the elapsed time in BaseGameCanvas.timeStep, updates
 * and repaints the canvas, then sleeps toward a 50 ms frame. Any throwable ends the loop and
 * queues an ErrorAlertTask on the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements Runnable {
	private static CarcassonneCanvas gameView = null;
	private static Display display = null;
	public static boolean skipNextFrame = false;

	protected void startApp() {
		// Only the first start launches the loop thread; later starts just make the existing
		// canvas current again.
		if (display == null) display = Display.getDisplay(this);
		if (gameView == null) {
			gameView = new CarcassonneCanvas(this);
			getHeight();
			Thread thread = new Thread(this);
			thread.start();
		} else {
			getHeight();
		}
	}
	private static void getHeight() {
		if (gameView != null) {
			display.setCurrent(gameView);
		}
	}

	protected void destroyApp(boolean conditional) {
		if (LocaleStrings.currentLocale != null) {
			if (gameView != null) {
				CarcassonneCanvas.saveAllSettings();
			}
			ScreenManager.clearListeners();
		}
		notifyDestroyed();
	}

	protected void pauseApp() {
		// Sets the same errored flag as the hidden-canvas path, so the next visible frame uses a 1
		// ms step and calls releaseMemory.
		if (!BaseGameCanvas.errored) {
			BaseGameCanvas.collectGarbage();
			BaseGameCanvas.errored = true;
		}
		notifyPaused();
	}

	public void run() {
		long timeCounter = System.currentTimeMillis();
		try {
			while (true) {
				if (gameView.isShown()) {
					Thread.yield();
					// A set skipNextFrame keeps the previous timeStep for one frame instead of
					// measuring the gap.
					if (skipNextFrame) {
						skipNextFrame = false;	
					} else {
						BaseGameCanvas.timeStep = System.currentTimeMillis() - timeCounter;
					}
					timeCounter = System.currentTimeMillis();
					if (BaseGameCanvas.errored) {
						BaseGameCanvas.timeStep = 1L;
						gameView.releaseMemory();
						BaseGameCanvas.errored = false;
					}
					// The update runs only while BaseGameCanvas.graphics is null, with loaded set
					// true around onAction and updateScreen.
					if (BaseGameCanvas.graphics == null) {
						BaseGameCanvas.loaded = true;
						gameView.onAction();
						gameView.updateScreen();
						BaseGameCanvas.loaded = false;
					}
					gameView.repaint();
					gameView.serviceRepaints();
					
					// aim for a 50 ms frame
					long sleepTime = 50L - (System.currentTimeMillis() - timeCounter);

					try {
						Thread.sleep(Math.max(1L, sleepTime));
					} catch (Exception e) {
					}
					
					// An error recorded in lastError elsewhere becomes a GameError here and
					// reaches the alert handler below.
					if (BaseGameCanvas.lastError != null) {
						throw new GameError(BaseGameCanvas.lastError.getMessage());
					}
				} else {
					Thread.yield();
					if (!BaseGameCanvas.errored) {
						BaseGameCanvas.collectGarbage();
						BaseGameCanvas.errored = true;
					}
				}
				// Checked on every pass, visible or not; destroyApp is called and the thread ends.
				if (BaseGameCanvas.platformRequested) {
					destroyApp(false);
					return;
				}
			}
		} catch (Throwable e) {
			Display display = Display.getDisplay(this);
			display.callSerially(new ErrorAlertTask(this, display));
			e.printStackTrace();
		}
	}
}
