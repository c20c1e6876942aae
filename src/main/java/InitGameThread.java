import java.util.Vector;

/**
 * This task builds a game board from the given items and shows it.
 */
final class InitGameThread extends Thread {
	private final Vector items;

	InitGameThread(Vector items) {
		this.items = items;
	}

	public final void run() {
		try {
			// Wait until no dialog is active, so none stays drawn over the new board.
			while (ListPanel2.hasActive()) {
				ListPanel2.hideAll();
				Thread.yield();
			}

			final Board board = CatanCanvas.createGame(items);
			CatanCanvas.enterGame(board, false, false, false);
			Thread.yield();
			// Cleared only on success; a failure reports an error that carries the current
			// progress step.
			GameCanvas.loading = false;
		} catch (Throwable t) {
			GameCanvas.reportError(new GameError(
					"initialize game - (step: " + GameCanvas.progressValue + " text: "
							+ ") error: " + t + " (" + t.getMessage() + ")"));
		}
	}
}
