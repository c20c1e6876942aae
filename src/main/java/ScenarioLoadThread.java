/**
 * This task builds and shows a scenario board.
 */
final class ScenarioLoadThread extends Thread {
	/**
	 * Hides every active dialog, then builds a board from the default tile codec name and id at
	 * the current player level and enters it. Any failure is reported with the current progress
	 * step.
	 */
	public final void run() {
		try {
			while (ListPanel2.hasActive()) {
				ListPanel2.hideAll();
				Thread.yield();
			}
			PlayScreen settings = new PlayScreen(TileCodec.getDefaultName(),
					TileCodec.getDefaultId());

			final Board board = CatanCanvas.createBoard(settings,
					CatanCanvas.playerLevel);

			// create level:
			CatanCanvas.enterGame(board, false, false, true);
			GameCanvas.loading = false;
		} catch (Throwable t) {
			GameCanvas.reportError(
					new GameError("initialize scenario - (step: " + GameCanvas.progressValue
							+ " text: " + ") error: " + t + " (" + t.getMessage() + ")"));
		}
	}
}
