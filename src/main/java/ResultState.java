/**
 * Resolves effects for one RoutingCell. The constructor records whether the session is ready, and
 * enter clears the state flags, then either resets distance and collects effects with no second
 * argument or collects board effects. onBack exits only when TileResolver is idle, no dialog is
 * pending and the state is not finished; onExit marks it finished, pauses the session and
 * dismisses it. setLevel only sets pendingRedraw, and update and drawContent do nothing.
 */
public final class ResultState extends GameState2 implements Controller
{
  private final RoutingCell board;
  private final boolean timed;
  private boolean finished;
  private boolean paused;
  private boolean pendingRedraw;

  public ResultState(RoutingCell board)
  {
    super(SessionManager.getCurrentPlayer(), true);

    this.finished = false;
    this.paused = false;
    this.pendingRedraw = false;
    this.board = board;
    this.timed = SessionManager.isReady();
  }

  public final void enter() {
    this.finished = false;
    this.paused = false;
    this.pendingRedraw = false;
    if (!SessionManager.isDemo()) {
      CarcassonneCanvas.setIcons(0, -1);
    }
    if (this.timed) {
      AchievementManager.resetDistance();
      TileResolver.collectEffects(this.board, null);
    } else {
      TileResolver.collectBoardEffects(this.board);
    }
  }

  protected final void drawContent() {
  }

  public final void onBack() {
    super.onBack();
    if ((!TileResolver.isBusy()) && (!SessionManager.hasPendingDialog()) && 
      (!this.finished)) {
      SettingsStore.isCommentsOn();
      this.pendingRedraw = true;
      if (this.pendingRedraw)
        onExit();
    }
  }

  public final void update()
  {
  }

  public final void onExit()
  {
    this.finished = true;
    SessionManager.setPaused(true);
    super.onExit();
    super.onDismiss();
  }

  public final void setLevel(int flags)
  {
    this.pendingRedraw = true;
  }

  public final void setSpeed(int speed)
  {
  }

  public final void setMode(int flags)
  {
  }
}
