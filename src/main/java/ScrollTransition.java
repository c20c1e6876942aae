/**
 * Runs a timed camera pan: on entry it shows a localized message and fixes a target point and a
 * start point, then each drawContent interpolates the audio view's region between them as elapsed
 * time grows. onComplete only marks arrival. onBack then waits until the scroller is idle before
 * it hides the preview, unpauses the session, removes the dialog and moves on to the next state.
 */
public final class ScrollTransition extends TimedTask {
   private int targetX;
   private int targetY;
   private int panStartX;
   private int panStartY;
   private FollowerPanel cameraView = SessionManager.getAudio();
   private boolean arrived = false;

   public ScrollTransition() {
      super(SessionManager.getCurrentPlayer(), LayoutSizes.sizeM);
   }

   public final void enter() {
      super.enter();
      this.arrived = false;
      SessionManager.getRenderer().clearSelection();
      this.cameraView.showMessage(LocaleStrings.getString(60), true);
      this.targetX = SessionManager.getAudio().getCenterX();
      this.targetY = SessionManager.getAudio().getButtonTop();
      int centerX = BaseGameCanvas.screenWidth / 2;
      int centerY = BaseGameCanvas.screenHeight / 2;
      int offsetX = this.targetX - centerX;
      int offsetY = this.targetY - centerY;
      // The start point lies on the far side of the screen centre, at 1.5 times the target's
      // offset from it. Example: centre 120 and targetX 160 give offset 40 and panStartX 160 - 100
      // = 60.
      this.panStartX = this.targetX - offsetX * 25 / 10;
      this.panStartY = this.targetY - offsetY * 25 / 10;
   }

   protected final void drawContent() {
      this.cameraView.setShowPreview(true);
      // Progress is fixed-point from 0 to 1024. Position equals the target at 0 and panStart at
      // 1024. Example: target 160, start 60, progress 512 gives x = -100 * 512 / 1024 + 160 = 110.
      int progress = 1024 * (int)this.elapsed / (int)this.duration;
      int x = (this.panStartX - this.targetX) * progress / 1024 + this.targetX;
      int y = (this.panStartY - this.targetY) * progress / 1024 + this.targetY;
      SessionManager.getAudio().setRegion(x, y);
   }

   public final void onComplete() {
      this.arrived = true;
   }

   public final void onBack() {
      super.onBack();
      // super.onBack advances elapsed and, once it reaches duration, calls the overridden
      // onComplete, which sets arrived. The dialog is removed only here, through super.onComplete.
      if (this.arrived && !this.cameraView.isScrollerBusy()) {
         this.arrived = false;
         this.cameraView.setShowPreview(false);
         SessionManager.queueCurrentState();
         SessionManager.setPaused(false);
         super.onComplete();
         SessionManager.popNextState();
      }

   }
}
