/*
 * Hosts the application lifecycle and one loop thread that drives a single shared canvas. startApp
 * shows the canvas and starts the loop once; while the canvas is shown, the loop runs frames,
 * repaints and sound updates about every 50 ms, and while it is hidden it releases memory.
 * GameCanvas.ready is shared with pauseApp: true means memory was released and must be restored
 * before the next frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MainMidlet2 extends MIDlet implements Runnable
{
	private static CatanCanvas mainScreen;
	private Thread gameThread = null;
	private static Display display = null;
	/**
	 * When set, the next pass drops one timing sample, so tickTime keeps its previous value
	 * instead of measuring the interval.
	 */
	public static boolean skipNextTiming = false;
	
	public MainMidlet2() {
		MainMidlet2.mainScreen = new CatanCanvas(this);
	}
	
	protected void startApp() {
		if(MainMidlet2.display == null) {
			MainMidlet2.display = Display.getDisplay((MIDlet)this);
		}
		if(MainMidlet2.mainScreen != null) {
			MainMidlet2.display.setCurrent((Displayable)MainMidlet2.mainScreen);
		}
		if(this.gameThread == null) {
			this.gameThread = new Thread(this);
			this.gameThread.start();
		}
	}
	
	protected void destroyApp(final boolean unconditional) {
		CatanCanvas.saveSettings();
		SoundController.reset();
		SoundController.applyPending();
		this.notifyDestroyed();
	}
	
	protected void pauseApp() {
		if(!GameCanvas.ready) {
			GameCanvas.cleanMemory();
			GameCanvas.ready = true;
		}
		this.notifyPaused();
	}
	
	@Override
	public void run() {
		long total = System.currentTimeMillis();
		try {
			while(true) {
				if(((Displayable)MainMidlet2.mainScreen).isShown()) {
					Thread.yield();
					if(MainMidlet2.skipNextTiming) {
						MainMidlet2.skipNextTiming = false;
					}
					else {
						GameCanvas.tickTime = System.currentTimeMillis() - total;
					}
					total = System.currentTimeMillis();
					// Memory was released while the canvas was hidden or paused; restore it and
					// report a 1 ms tick so the first frame back does not treat the whole gap as
					// elapsed time.
					if(GameCanvas.ready) {
						GameCanvas.tickTime = 1L;
						((GameCanvas)MainMidlet2.mainScreen).resumeMemory();
						GameCanvas.ready = false;
					}
					if(GameCanvas.graphics == null) {
						GameCanvas.suspended = true;
						((GameCanvas)MainMidlet2.mainScreen).runFrame();
						((GameCanvas)MainMidlet2.mainScreen).tick();
						GameCanvas.suspended = false;
					}
					((Canvas)MainMidlet2.mainScreen).repaint();
					((Canvas)MainMidlet2.mainScreen).serviceRepaints();
					SoundController.applyPending();
					final long elapsed = System.currentTimeMillis() - total;
					try {
						// Pads each pass to about 50 ms: work that takes 30 ms sleeps 20 ms, and
						// work that takes 70 ms still sleeps 1 ms.
						Thread.sleep(Math.max(1L, 50L - elapsed));
					}
					catch(Exception ex) {}
					if(GameCanvas.lastError != null) {
						throw new GameError(GameCanvas.lastError.getMessage());
					}
				}
				else {
					Thread.yield();
					if(!GameCanvas.ready) {
						GameCanvas.cleanMemory();
						GameCanvas.ready = true;
					}
					SoundController.applyPending();
				}
				if(GameCanvas.exitRequested) {
					break;
				}
			}
			this.destroyApp(false);
		}
		catch(Throwable error) {
			final Display display = Display.getDisplay((MIDlet)this);
			display.callSerially(new ErrorAlertTask2(this, display));
			error.printStackTrace();
			SoundController.reset();
			SoundController.applyPending();
		}
	}
}
