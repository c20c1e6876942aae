/*
 * Builds the tutorial board for a stage from 0 to 8 and enters it, then queues the tutorial state
 * for that stage and switches to state 15. Stages 0 and 1 share the stage-one board, and stage 8
 * reuses the stage-two board. Dialogs are hidden first, and GameCanvas.loading is cleared only
 * after the state switch. Any failure is reported as a GameError.
 */
import javax.microedition.lcdui.Image;

/**
 * This task loads a tutorial level asynchronously.
 */
final class TutorialLoadThread extends Thread {
	private final int stage;

	TutorialLoadThread(int stage) {
		this.stage = stage;
	}

	public final void run() {
		try {
			// Hides and yields until no panel is active, so the board is not built while a dialog
			// is still on screen.
			while (ListPanel2.hasActive()) {
				// hide current dialog, if necessary...
				ListPanel2.hideAll();
				Thread.yield();
			}
			Board board = null;
			switch (stage) {
				case 0:
				case 1:
					board = LevelFactory.buildStageOne();
					break;
				case 2:
					board = LevelFactory.buildStageTwo();
					break;
				case 3:
					board = LevelFactory.buildStageThree();
					break;
				case 4:
					board = LevelFactory.buildStageFour();
					break;
				case 5:
					board = LevelFactory.buildStageFive();
					break;
				case 6:
					board = LevelFactory.buildStageSix();
					break;
				case 7:
					board = LevelFactory.buildStageSeven();
					break;
				case 8:
					board = LevelFactory.buildStageTwo();
					break;
				default:
			}

			CatanCanvas.enterGame(board, true, false, false);
			GameState3 state = null;

			// Each stage has its own tutorial state; stages 2 to 8 share one screen class and pass
			// it 0 to 6.
			switch (stage) {
				case 0:
					state = new TutorialScene(board);
					break;
				case 1:
					state = new TutorialStageOne(board);
					break;
				case 2:
					state = new TutorialScreen2(board, 0);
					break;
				case 3:
					state = new TutorialScreen2(board, 1);
					break;
				case 4:
					state = new TutorialScreen2(board, 2);
					break;
				case 5:
					state = new TutorialScreen2(board, 3);
					break;
				case 6:
					state = new TutorialScreen2(board, 4);
					break;
				case 7:
					state = new TutorialScreen2(board, 5);
					break;
				case 8:
					state = new TutorialScreen2(board, 6);
					break;
				default:
			}

			GameFlow.queueStep(state);
			// A missing corner image does not stop the load; the image is set to null and loading
			// continues.
			try {
				CatanCanvas.cornerImage = Image
						.createImage(BundleManager.rewriteResource2("/easy.png"));
			} catch (Throwable t) {
				CatanCanvas.cornerImage = null;
				System.gc();
			}
			// jump to level
			CatanCanvas.setState(15);
			GameCanvas.loading = false;
		} catch (Throwable t) {
			GameCanvas.reportError(new GameError(
					"initialize tutorial - (step: " + GameCanvas.progressValue + " text: "
							+ ") error: " + t + t.getMessage()));
		}
	}
}
