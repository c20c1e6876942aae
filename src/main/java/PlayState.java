/*
 * Runs a PlacementChooser's turn. The constructor captures the game's current piece and completed
 * chains, start creates a StartThread and enables highlighting, and enter selects the player and
 * launches that thread, so start must run before enter.
 */
import java.util.Vector;

public final class PlayState extends GameState2
{
  protected final PlacementChooser player2;
  protected final Vector entries;
  protected RoutingCell board;
  private final TerritoryView timer;
  private StartThread starter;

  public PlayState(PlacementChooser player2)
  {
    super(true);

    this.starter = null;

    this.player2 = player2;

    this.timer = SessionManager.getRenderer();

    PieceBoard pieceBoard = SessionManager.getGame();
    this.board = pieceBoard.currentPiece();
    this.entries = pieceBoard.completedChains();
  }

  public final void start() {
    this.starter = new StartThread(this);
    SessionManager.restoreSpeed();
    this.timer.enableHighlight();
  }

  public final void enter() {
    CarcassonneCanvas.setIcons(-1, 2);
    if (!this.player2.isSelected()) {
      this.player2.setSelected(true);
      this.starter.start();
    }
  }

  public final void update()
  {
    // Key 10 starts a cutscene instead of applying movement.
    if (KeyInputHandler.isKeyPressedOnce(10)) {
      SessionManager.startCutscene();
      return;
    }

    SessionManager.getInputHandler().applyKeyMovement();
  }

  public final void drawContent()
  {
  }

  public final void onBack() {
    // Backing out is possible only while the player is not selected.
    if (!this.player2.isSelected()) {
      this.player2.releaseChoice();
      onDismiss();
    }
  }

  public final String toString() {
    String label = this.player2 != null ? this.player2.getLabel() : "not defined";
    return new StringBuffer().append(getClass().getName()).append(" player: ").append(label).toString();
  }
}
