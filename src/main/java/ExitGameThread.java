/**
 * This task returns from a game to the given state, releasing game session memory.
 */
final class ExitGameThread extends Thread {
	private final int exitCode;

	ExitGameThread(int exitCode) {
		this.exitCode = exitCode;
	}

	public final void run() {
		try {
			// Yield inside the loop so the UI thread can finish hiding dialogs before any session
			// memory is released.
			while (ListPanel2.hasActive()) {
				// hide current dialog, if necessary...
				ListPanel2.hideAll();
				Thread.yield();
			}
			// flush any current game state and release the current session
			ImageTools2.releaseImage(CatanCanvas.cornerImage);
			CatanCanvas.cornerImage = null;
			GameFlow.clearSession();
			GameFlow.releaseGame();
			System.gc();
			CatanCanvas.ensureTitleResources();
			// Title resources are made available first, so the state being switched to can use
			// them straight away.
			CatanCanvas.setState(exitCode);
			System.gc();
			GameCanvas.loading = false;
		} catch (Throwable t) {
			GameCanvas.reportError(new GameError(
					"exit game - (step: " + GameCanvas.progressValue + " text: "
							+ ") error: " + t + " (" + t.getMessage() + ")"));
		}
	}
}
