import javax.microedition.lcdui.Graphics;

/** <p>Base for an area of the game canvas that paints itself.</p> */
public abstract class BaseCanvas {
  /** Defines the outer left bounds of this display's surface. */
  protected final int x;
  /** Defines the outer upper bounds of this display's surface. */
  protected final int y;
  /** Defines the outer width of this display's surface. */
  protected final int width;
  /** Defines the outer height of this display's surface. */
  protected final int height;
  /** Holds the current rendering context, set on each render. */
  protected Graphics canvas;
  /** Whether this canvas should keep repainting. */
  private boolean visible = true;

  /**
   * Called only from render, with canvas already set for this frame.
   */
  protected abstract void paint();

  public BaseCanvas(final int x, final int y, final int width, final int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /**
   * Paints only while visible. It refreshes canvas from GameCanvas.graphics first, so paint always
   * sees the current context.
   */
  public final void render() {
    if (visible) {
      canvas = GameCanvas.graphics;
      paint();
    }
  }

  public final void setVisible(boolean visible) {
    this.visible = visible;
  }
}
