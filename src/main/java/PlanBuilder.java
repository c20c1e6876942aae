/** Controls AI playing loop: plan, action picker. */
public final class PlanBuilder extends GameState3 {
  /** Decides the action. */
  protected final Planner owner;
  /** Runs the chosen action. */
  private ActionThread substate = null;

  public PlanBuilder(final Planner owner) {
    super(true);
    this.owner = owner;
  }

  /**
   * Each start method replaces substate with a new ActionThread whose code (0 to 6) selects the
   * action. One of them must be called before onEnter, which starts the thread.
   */
  public final void startWith(final int action, final boolean undo) {
    substate = new ActionThread(this, 3);
    substate.setIntArg(action);
    // Only this action code carries the undo flag.
    substate.setFlag(undo);
  }

  public final void startSub(final int action) {
    substate = new ActionThread(this, 4);
    substate.setIntArg(action);
  }

  public final void startSetup() {
    substate = new ActionThread(this, 2);
  }

  public final void startRoll() {
    substate = new ActionThread(this, 0);
  }

  public final void startMove() {
    substate = new ActionThread(this, 1);
  }

  public final void startTrade(TradeOffer offer) {
    substate = new ActionThread(this, 5);
    substate.setResource(offer);
  }

  public final void startEnd() {
    substate = new ActionThread(this, 6);
  }

  /**
   * The owner is flagged before the thread starts, so onPause does not open the menu while the
   * flag stays set.
   */
  public final void onEnter() {
    CatanCanvas.setSelectedB(5);
    CatanCanvas.setSelectedA(-1);
    owner.setFlagged(true);
    // make AI choose plan and build
    substate.start();
  }

  
  public final void handleInput() {
    // Key 10 opens the planning menu while the AI works.
    if (KeyInput.isJustPressed(10)) {
      GameFlow.showPlanningMenu();
    }
  }

  public final void onPause() {
    if (!owner.isFlagged()) openMenu();
  }

  public final void onExit() {
    // The status text is centered just above the player bar and depends on whether the owner
    // awaits a trade.
    GameCanvas.splash.drawString(GameCanvas.graphics, owner.isAwaitingTrade()
                        ? Strings.getString(153)
                        : Strings.getString(154),
                       GameCanvas.centerX, GameCanvas.screenHeight - CatanCanvas.playerBarHeight() - 1, 33);
  }

  public final String toString() {
    final String owning = owner != null ? owner.getName() : "not defined";
    return getClass().getName() + " player: " + owning + ", substate:" + substate.action;
  }
}
