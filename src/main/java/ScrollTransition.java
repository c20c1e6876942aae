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
      int var1 = BaseGameCanvas.screenWidth / 2;
      int var2 = BaseGameCanvas.screenHeight / 2;
      int var4 = this.targetX - var1;
      int var3 = this.targetY - var2;
      this.panStartX = this.targetX - var4 * 25 / 10;
      this.panStartY = this.targetY - var3 * 25 / 10;
   }

   protected final void drawContent() {
      this.cameraView.setShowPreview(true);
      int var1 = 1024 * (int)this.elapsed / (int)this.duration;
      int var3 = (this.panStartX - this.targetX) * var1 / 1024 + this.targetX;
      int var2 = (this.panStartY - this.targetY) * var1 / 1024 + this.targetY;
      SessionManager.getAudio().setRegion(var3, var2);
   }

   public final void onComplete() {
      this.arrived = true;
   }

   public final void onBack() {
      super.onBack();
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
