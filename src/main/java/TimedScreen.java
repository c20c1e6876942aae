/**
 * Base for game states that run for a fixed time. Each onPause call adds the tick time, doubled
 * when setSpeed is non-zero, unless paused is set, and calls onFinish once elapsed reaches
 * duration. Any key press jumps to the end; key 10 instead opens the planning menu. onFinish
 * dismisses the task.
 */
public abstract class TimedScreen
  extends GameState3
{
  private static long timeScale = 1L;
  protected long elapsed;
  protected final long duration;
  protected boolean paused = false;
  public boolean started = false;
  
  protected TimedScreen(long duration)
  {
    super(true);
    this.duration = duration;
  }
  
  protected TimedScreen(Entity player, long duration)
  {
    super(player, true);
    this.duration = duration;
  }
  
  public static void setSpeed(int speed)
  {
    if (speed == 0) {
      timeScale = 1L;
    } else {
      timeScale = 2L;
    }
  }
  
  protected void onFinish()
  {
    GameFlow.dismissTask();
  }
  
  public void onEnter()
  {
    this.elapsed = 0L;
    this.started = true;
    MainMidlet2.skipNextTiming = true;
    CatanCanvas.setStates(-1, 5);
  }
  
  public final void handleInput()
  {
    if (KeyInput.isJustPressed(10))
    {
      GameFlow.showPlanningMenu();
      return;
    }
    if (KeyInput.anyJustPressed())
    {
      this.elapsed = this.duration;
      this.paused = false;
    }
  }
  
  public final void openMenu()
  {
    onFinish();
  }
  
  public final void onPause()
  {
    if (!this.paused)
    {
      this.elapsed += GameCanvas.tickTime * timeScale;
      if (this.elapsed >= this.duration) {
        onFinish();
      }
    }
  }
}
