/**
 * Base class for anchored menu entries.
 * Subclasses create the widget; this class places it by its anchor flags.
 */
public abstract class Anchored {

    /**
     * Bit flags. 1 centres horizontally and 8 puts x at the right edge. 2 centres vertically and
     * 0x20 puts y one bar height above the bottom. The default 3 centres on both axes.
     */
    protected int anchor;
    private int type;
    protected int width;

    public Anchored() {
        anchor = 3;
        width = GameResources.portraitFrameSize;
        // -1 marks an entry created without a type.
        type = -1;
    }

    public Anchored(int type) {
        anchor = 3;
        width = GameResources.portraitFrameSize;
        this.type = type;
    }

    public abstract MenuPanel createWidget();

    public abstract int getHeight();

    public final int getType() {
        return type;
    }

    public boolean isSelectable() {
        return false;
    }

    /**
     * Horizontal centring wins over flag 8, and with neither flag x is 0. The panel's own screen x
     * replaces the canvas centre when that panel exists.
     */
    protected int computeX() {
        int x = 0;
        if ((anchor & /* HCENTER */ 0x1) != 0) {
            x = SessionManager.getAudio() == null ? BaseGameCanvas.centerX : SessionManager.getAudio().getScreenX();
        } else if ((anchor & 0x8) != 0) {
            x = BaseGameCanvas.screenWidth;
        }
        return x;
    }

    protected int computeY() {
        int y = 0;
        int barH = GameResources.getInstance().getBarHeight();
        // Example: centerY 160 with a 40-pixel bar gives y 140.
        if ((anchor & /* VCENTER */ 0x2) != 0) {
            y = BaseGameCanvas.centerY - barH / 2;
        } else if ((anchor & 0x20) != 0) {
            y = BaseGameCanvas.screenHeight - barH;
        }
        return y;
    }

    protected int getWidth() {
        return width;
    }

    public void placeOn(MenuPanel panel) {
        panel.setPositionAndWidth(computeX(), computeY(), getWidth());
    }
}
