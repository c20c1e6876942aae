/**
 * Runs a PlayState's choice off the calling thread: sleeps for LayoutSizes.sizeL milliseconds
 * minus a near-zero elapsed time, at least 1, then calls chooseBest with the state's entries and
 * board, and finally clears the player's selection, ignoring any exception.
 */
public final class StartThread extends Thread
{
  private final PlayState owner;

  public StartThread(PlayState owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    try {
      long start = System.currentTimeMillis();
      long elapsed = System.currentTimeMillis() - start;

      try { Thread.sleep(Math.max(1L, LayoutSizes.sizeL - elapsed));
      } catch (Exception ignored)
      {
      }

      this.owner.player2.chooseBest(this.owner.entries, this.owner.board); } catch (Exception ignored) {
    }
    try { if (this.owner.player2 != null)
        this.owner.player2.setSelected(false);
    }
    catch (NullPointerException exception)
    {
    }
  }
}
