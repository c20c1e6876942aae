/*
 * Plays a scripted tutorial as a sequence of stages, one per onEnter call. Each call runs the
 * stage for the current step and advances it; stages 0 to 4 queue this object again after their
 * popups and screens, so GameFlow re-enters it once the player has worked through them. The
 * opponents' moves are made directly by sending slot and transfer packets after making them the
 * current player. Stage 5 does not queue the object again, so the script ends there.
 */
import java.util.Vector;

public final class TutorialStageOne extends GameState3 {
  private final Board game;
  private final Board2 board;
  private int step = 0;
  private final Entity panelMain;
  private final Entity panelSecond;
  private final Entity panelThird;

  public TutorialStageOne(Board board) {
    super(true);
    this.game = board;
    this.board = game.getBoard();
    this.panelMain = game.getPlayer(0);
    this.panelSecond = game.getPlayer(1);
    this.panelThird = game.getPlayer(2);
  }

  public final void onEnter() {
    // Post-increment: the first call runs case 0 and leaves step at 1; after case 5 step is 6,
    // which matches no case.
    switch (step++) {
      case 0:
        game.setCurrentPlayer(panelMain);
        // The path holds a single field, so the selection screen offers only that one choice.
        Vector path = new Vector();
        path.addElement(board.tileAt(3, 1).getField(3));
        panelMain.setMainItem(board.cornerAt(4, 4, 3));
        GameFlow.queueStep(new HintPopup2(Strings.getString(304),
                                                    Strings.getString(305)));
        GameFlow.queueStep(new HintPopup2(Strings.getString(306),
                                                    Strings.getString(307)));
        GameFlow.queueStep(new PathSelectScreen(panelMain, path, false, false, false));

        // The item choices are derived from the same one-field path.
        Vector items = Board2.filterEdges(0, path);

        GameFlow.queueStep(new HintPopup2(Strings.getString(308),
                                                    Strings.getString(309)));
        GameFlow.queueStep(new ItemSelectScreen(panelMain, items, 0, false, false));

        // The names are passed third player first, then second, into string 19.
        String[] args = new String[] {
                          panelThird.getName(), panelSecond.getName()
                        };
        GameFlow.queueStep(new HintPopup2(Strings.getString(310),
                                                    Strings.buildString(19, args)));
        GameFlow.queueStep(this);
        return;

      case 1:
        // field and r1 are declared here, but r2 and field share the switch block's scope, so
        // later cases reuse them by assigning before use.
        game.setCurrentPlayer(panelSecond);
        Intersection field = board.cornerAt(2, 4, 4);
        TrackState r1 = field.getRoad(0);
        // Each opponent is made current before its packets are sent, and the slot is sent before
        // the transfer on one of that corner's roads.
        GameFlow.sendSlotPacketAlt(field, panelSecond, false);
        GameFlow.sendTransferPacket(r1, 0, panelSecond, false);
        game.setCurrentPlayer(panelThird);
        field = board.cornerAt(5, 4, 0);
        TrackState r2 = field.getRoad(1);
        GameFlow.sendSlotPacketAlt(field, panelThird, false);
        GameFlow.sendTransferPacket(r2, 0, panelThird, false);

        GameFlow.queueStep(new HintPopup2(Strings.getString(311),
                                                    Strings.getString(312)));
        GameFlow.queueStep(this);
        return;

      case 2:
        game.setCurrentPlayer(panelThird);
        game.setSetupRound(1);
        // The third player's slot and its transfer on road 2 of the same corner are split across
        // two entries, with the transfer coming in case 3.
        GameFlow.sendSlotPacketAlt(field = board.cornerAt(5, 2, 0), panelThird, false);
        GameFlow.queueStep(this);
        return;

      case 3:
        GameFlow.sendTransferPacket((r2 = (field = board.cornerAt(5, 2, 0)).getRoad(2)), 0, panelThird, false);
        GameFlow.queueStep(new HintPopup2(Strings.getString(313),
                                                    Strings.getFormatted(64, panelThird.getName())));
        GameFlow.queueStep(this);
        return;

      case 4:
        game.setCurrentPlayer(panelSecond);
        field = board.cornerAt(4, 4, 4);
        r2 = field.getRoad(1);
        GameFlow.sendSlotPacketAlt(field, panelSecond, false);
        GameFlow.sendTransferPacket(r2, 0, panelSecond, false);

        GameFlow.queueStep(new HintPopup2(Strings.getString(313),
                                                    Strings.getFormatted(65, panelSecond.getName())));
        GameFlow.queueStep(this);
        return;

      case 5:
        String[] arg = new String[] {
                         panelThird.getName(), panelSecond.getName()
                       };
        game.setCurrentPlayer(panelMain);
        // The one-element vector again limits the path screen to a single corner.
        Vector error = new Vector(1);
        error.addElement(board.cornerAt(3, 2, 4));
        GameFlow.queueStep(new HintPopup2(Strings.getString(313),
                                                    Strings.buildString(20, arg)));
        GameFlow.queueStep(new PathSelectScreen(panelMain, error, false, false, false));
        GameFlow.queueStep(new HintPopup2(Strings.getString(314),
                                                    Strings.getString(315)));
        items = Board2.filterEdges(0, error);
        GameFlow.queueStep(new ItemSelectScreen(panelMain, items, 0, false, false));
        GameFlow.queueStep(new HintPopup2(Strings.getString(316),
                                                    Strings.getString(317)));
        // No requeue here, so no further stage follows these steps.
        return;
    }
  }

  /**
   * Does nothing; the script advances only through onEnter.
   */
  public final void handleInput() {
  }

  public final void onPause() {
    super.openMenu();
  }
}
