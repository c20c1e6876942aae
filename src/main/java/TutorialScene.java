import java.util.Vector;

/**
 * Introductory tutorial page. Each time it is entered it queues the next batch
 * of hint popups and, except for the last batch, queues itself again.
 */
public final class TutorialScene extends GameState3 {

	private final Board2 houseBoard; // tutorial board
	/**
	 * Starts at 0 and goes up on every entry.
	 */
	private int step; // index of the next batch of popups
	private final Entity patientInfo; // first player of the board

	public TutorialScene(Board board) {
		super(true);
		Vector pi = board.getPlayers();
		houseBoard = board.getBoard();
		// The first player supplies the name and token images, so the board needs at least one
		// player.
		patientInfo = (Entity) pi.elementAt(0);
	}

	public final void onEnter() {

		// No player is active while the tutorial runs.
		GameFlow.getSprites().setActivePlayer(null);

		final TutorialScene tutorial = this;
		final PlayerStatusBar status = GameFlow.getSprites();
		final BoardCanvas renderer = GameFlow.getRenderer();
		// Each entry queues one batch. Batches 0 to 2 queue this scene again; batch 3 is the last,
		// and later entries do nothing.
		switch (tutorial.step) {
			case 0:
				// setup sprite positions:
				renderer.centerOnTile(tutorial.houseBoard.tileAt(3, 3));
				status.setInteractive(false);
				status.setAnimating(false);
				renderer.setShowBuildings(false); // hide "tiles" during tutorial
				renderer.setShowOtherPorts(false);
				renderer.setShowSelfToken(false);
				// show initial menus:
				GameFlow.queueStep(new HintPopup2(Strings.getString(284),
						Strings.getFormatted(63, tutorial.patientInfo.getName())));
				GameFlow.queueStep(new HintPopup2(Strings.getString(285), Strings.getString(286)));
				GameFlow.queueStep(new HintPopup2(Strings.getString(287), Strings.getString(288)));

				GameFlow.queueStep(new ConfirmScreen(true, tutorial.houseBoard.tileAt(3, 3)));

				GameFlow.queueStep(new HintPopup2(Strings.getString(289), Strings.getString(290)));

				String[] items = Strings.getStringArray(90);
				String[] descriptions = Strings.getStringArray(91);
				// show 6 different tiles, one popup each
				for (int i = 0; i < 5; i++) {
					GameFlow.queueStep(new HintPopup2(items[i], BoardCanvas.getCardImage(i, true),
							descriptions[i]));
				}
				GameFlow.queueStep(new HintPopup2(items[5], BoardCanvas.getCardImage(-1, true),
						descriptions[5]));

				// come back after the queued popups
				GameFlow.queueStep(tutorial);
				break;
			case 1:
				// display setup
				status.setInteractive(false);
				status.setAnimating(false);
				renderer.setShowBuildings(true); // show tiles
				renderer.setShowOtherPorts(false);
				renderer.setShowSelfToken(false);
				// show popup
				GameFlow.queueStep(new HintPopup2(Strings.getString(291), Strings.getString(292)));
				GameFlow.queueStep(new ConfirmScreen(false, tutorial.houseBoard.tileAt(3, 3)));

				// come back after the queued popups
				GameFlow.queueStep(tutorial);
				break;
			case 2:
				// display setup
				status.setInteractive(false);
				status.setAnimating(false);
				renderer.setShowBuildings(false);
				renderer.setShowOtherPorts(false);
				renderer.setShowSelfToken(false);
				// show popup
				GameFlow.queueStep(new HintPopup2(Strings.getString(293), Strings.getString(294)));

				GameFlow.queueStep(new HintPopup2(Strings.getString(295),
						BoardCanvas.getTokenImage(tutorial.patientInfo.getId()),
						Strings.getString(296)));

				GameFlow.queueStep(new HintPopup2(Strings.getString(297),
						BoardCanvas.getTokenShadow(tutorial.patientInfo.getId()),
						Strings.getString(298)));

				GameFlow.queueStep(new HintPopup2(Strings.getString(299),
						BoardCanvas.getTokenBadge(tutorial.patientInfo.getId()),
						Strings.getString(300)));

				// Queued last so batch 3 follows these popups.
				GameFlow.queueStep(tutorial);
				break;
			case 3: // display setup
				status.setInteractive(false);
				status.setAnimating(false);
				renderer.setShowBuildings(false);
				renderer.setShowOtherPorts(false);
				renderer.setShowSelfToken(false);
				// show popup
				GameFlow.queueStep(new HintPopup2(Strings.getString(301), Strings.getString(302)));
				break;
			default:
				break;
		}
		// Raised after queueing, so the next entry runs the next batch.
		tutorial.step++;
	}

	public final void handleInput() {
	}

	/**
	 * Pausing opens the menu.
	 */
	public final void onPause() {
		openMenu();
	}
}
