/**
 * Shows a 1500 ms animation of a resource token produced by a hex. onEnter fixes the end point at
 * the player's status-bar offset, builds a count label when the count is not 1, and centres the
 * board on the hex. Each onExit call draws a three-frame marker on the hex and, once the board
 * stops moving, eases the token from its start point to the end point. onFinish credits the player
 * with count of the hex type unless noTransition is set, and turns dragging off.
 */
public final class LoadingScreen
  extends TimedScreen
{
  private static long frame = 0L;
  private final BoardCanvas renderer = GameFlow.getRenderer();
  private final PlayerStatusBar metrics = GameFlow.getSprites();
  private final Hex config;
  private final Intersection target;
  private final int count;
  private int startX;
  private int startY;
  private int endX;
  private int endY;
  private String label;
  private boolean noTransition;
  
  public LoadingScreen(Hex hex, Intersection target, Entity player, int count, boolean noTransition)
  {
    super(player, 1500L);
    this.config = hex;
    this.target = target;
    this.count = count;
    this.noTransition = noTransition;
  }
  
  public final void onEnter()
  {
    super.onEnter();
    this.endX = this.metrics.getXOffset(this.player);
    this.endY = this.metrics.getYOffset(this.player);
    if (this.count != 1) {
      this.label = Integer.toString(this.count);
    }
    this.renderer.centerOnTile(this.config);
    if (GameFlow.getActiveUnit().getType() == 0) {
      this.renderer.setDragging(true);
    }
  }
  
  protected final void onExit()
  {
    // Frame counter wrapped to 300000 ms; dividing by 100 and taking modulo 3 switches among the
    // three marker images every 100 ms.
    frame = (frame + GameCanvas.tickTime) % 300000L;
    // While the board is moving, the paused flag stops TimedScreen.onPause from advancing elapsed,
    // so the tween waits for the pan.
    this.paused = this.renderer.isMoving();
    GameCanvas.graphics.drawImage(PlayerStatusBar.activeAnims[(int)frame / 100 % 3], this.renderer.getTileX(this.config.col), this.renderer.getTileY(this.config.col, this.config.row), 3);
    // The token starts halfway between the target and the hex once the board has stopped moving.
    if ((!this.paused) && (this.startX == 0))
    {
      this.startX = ((this.renderer.getNodeX(this.target) + this.renderer.getTileX(this.config.col)) / 2);
      this.startY = ((this.renderer.getNodeY(this.target) + this.renderer.getTileY(this.config.col, this.config.row)) / 2);
    }
    // startX stays 0 until the board stops, so no token is drawn during the pan.
    if (this.startX != 0)
    {
      long eased = MenuRenderer2.easeInOut(this.elapsed, this.duration);
      // Linear blend weighted by the eased time: when eased is half of duration, x is the midpoint
      // of startX and endX.
      int x = (int)(this.endX * eased / this.duration + this.startX * (this.duration - eased) / this.duration);
      int y = (int)(this.endY * eased / this.duration + this.startY * (this.duration - eased) / this.duration);
      GameCanvas.graphics.drawImage(PlayerStatusBar.getTokenIcon(this.config.type), x, y, 3);
      if (this.label != null) {
        GameCanvas.splash.drawString(GameCanvas.graphics, this.label, x, y, 17);
      }
    }
  }
  
  public final void onFinish()
  {
    super.onFinish();
    if (!this.noTransition) {
      this.player.addStatAt(this.config.type, this.count);
    }
    this.renderer.setDragging(false);
  }
}
