/*
 * Timed popup that shows a titled panel on enter and hides it on finish, for a time set by its
 * text length. One constructor builds a horizontal panel with the entity's portrait or card image,
 * symbol 25 and the text; the other builds a plain hint popup.
 */
import javax.microedition.lcdui.Image;

public final class SplashScreen extends TimedScreen {
    private final ListPanel2 menuBox;

    public SplashScreen(final Entity entity, final String s, final String s2, final boolean b) {
        super(computeDelay(s2));
        (this.menuBox = ListPanel2.createFixedHorizontal(s, GameCanvas.centerX, GameCanvas.centerY, HintPopup2.width, 3, CatanCanvas.layoutMetrics)).gap = 1;
        final MenuItem2 iconItem = MenuItem2.iconItem(b ? CatanCanvas.getPortraitImage(entity.getTier()) : CatanCanvas.getCardImage(entity.getTier(), true));
        final Image[] values = new Image[] { CatanCanvas.getSymbolImage(25) };
        iconItem.values = values;
        this.menuBox.addItem(iconItem);
        this.menuBox.addItem(MenuItem2.textItem(s2));
    }

    public SplashScreen(final String s, final String s2) {
        super(computeDelay(s2));
        (this.menuBox = HintPopup2.createItem(s, s2, 3)).gap = 1;
    }

    /**
     * Display time grows with the text: 40 characters give 40*25+2000 = 3000.
     */
    private static long computeDelay(final String s) {
        return s.length() * 25 + 2000L;
    }

    public final void onEnter() {
        super.onEnter();
        this.menuBox.show();
    }

    public final void onFinish() {
        this.menuBox.hide();
        super.onFinish();
    }

    protected final void onExit() {
    }
}
