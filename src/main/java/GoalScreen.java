/** Screen for selecting a given number of cards to remove. */
public final class GoalScreen extends GameState3 {
  private final PlayerStatusBar sound = GameFlow.getSprites();
  private final StatAllocationPanel stats;
  private final int target;
  /**
   * Number of cards still to remove. The prompt text is rebuilt only when this value changes.
   */
  private int count;
  private final String title;
  private String message;
  private int score;
  private boolean showDetail;

  public GoalScreen(Entity owner, int points, boolean detailedResult) {
    super(owner, true);
    this.stats = GameFlow.getAnimator();
    this.target = points;
    this.count = target;
    this.showDetail = detailedResult;
    title = Strings.getString(162);
    message = Strings.getFormatted(44, String.valueOf(target));
  }

  /**
   * Loads the panel, capped at target removals, and restores the slot kept in score, so
   * re-entering keeps the cursor in place.
   */
  public final void onEnter() {
    stats.loadWithMaxRemoves(player, target);
    stats.setSelectedSlot(score);
    CatanCanvas.setStates(-1, 8);
    GameFlow.setBusy(true);
  }

  
  public final void handleInput() {
    // Key 10 stores the selected slot and reloads the panel through onEnter.
    if (KeyInput.isJustPressed(10)) {
      score = stats.getSelectedSlot();
      onEnter();
      return;
    }
    
    if (KeyInput.isJustPressed(9) || KeyInput.isJustPressed(4)) {
      // Confirming is ignored until exactly target cards are chosen. It then sends the packets,
      // clears the busy state and opens the menu.
      if (stats.getRemovedTotal() == target) {
        if (showDetail) {
          int total = 0;
          final int[] counts = stats.getPendingCounts();

          // The cost packet gets the sum of the first five pending counts.
          for (int k = 0; k < 5; ++k) {
            total += counts[k];
          }

          GameFlow.sendCostPacket(player, total);
        }

        GameFlow.sendDiscountPacket(player, stats.getPendingCounts());
        GameFlow.setBusy(false);
        openMenu();
      }

      return;
    }

    stats.handleInput();

    if (target - stats.getRemovedTotal() != count) {
      count = target - stats.getRemovedTotal();

      // When none remain, the done prompt is shown and selection A becomes 0; otherwise it is -1.
      if (count == 0) {
        CatanCanvas.setSelectedA(0);
        message = Strings.getString(163);
      }
      else {
        message = Strings.getFormatted(44, String.valueOf(count));
        CatanCanvas.setSelectedA(-1);
      }
    }
  }

  protected final void onExit() {
    stats.render();
    stats.drawTitle(title);
    stats.drawBar(PlayerStatusBar.getSecondaryIcon());
    stats.drawPanel();
    CatanCanvas.drawPlayerBar(player.getId());
    sound.drawLabels(player);
    GameCanvas.splash.drawString(GameCanvas.graphics, message, GameCanvas.centerX, GameCanvas.centerY, 17);
  }
}
