/**
 * Base for timed states. enter resets elapsed. Each onBack call adds the frame step times a shared
 * speed factor and calls onComplete on every call where elapsed has reached duration. By default
 * onComplete removes the first dialog. Any key press jumps to the end, except key 10, which starts
 * a cutscene instead. setSpeedMode applies to all tasks: mode 0 is normal pace and any other value
 * doubles it.
 */
public abstract class TimedTask extends GameState2 {
   private static long timeScale = 1L;
   protected long elapsed;
   protected long duration;
   private boolean pendingStop = false;
   public boolean complete = false;

   protected TimedTask(long dur) {
      super(true);
      duration = dur;
   }

   protected TimedTask(MenuItem item, long dur) {
      super(item, true);
      duration = dur;
   }

   public static void setSpeedMode(int index) {
      if (index == 0) {
         timeScale = 1L;
      } else {
         timeScale = 2L;
      }

   }

   public final void setDuration(long dur) {
      duration = dur;
   }

   public void enter() {
      elapsed = 0L;
      complete = true;
      MainMidlet.skipNextFrame = true;
   }

   public final void update() {
      if (KeyInputHandler.isKeyPressedOnce(10)) {
         SessionManager.startCutscene();
      } else if (KeyInputHandler.hasKeyJustPressed()) {
         // Setting elapsed to duration makes the next onBack complete the task.
         elapsed = duration;
         pendingStop = false;
      }

   }

   public void onBack() {
      elapsed += BaseGameCanvas.timeStep * timeScale;
      if (elapsed >= duration) {
         onComplete();
      }

   }

   public final void onDismiss() {
      onComplete();
   }

   protected void onComplete() {
      SessionManager.removeFirstDialog();
   }
}
