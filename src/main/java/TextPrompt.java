/**
 * Anchored prompt whose createWidget builds a scrolling MenuPanel titled with label, at the
 * anchored position and width, holding one text item made from key.
 */
public class TextPrompt extends Anchored {
    protected String label;
    private String key;
    private DisplayItem lookup;

    public TextPrompt(String label, String key) {
        this.label = label;
        this.key = key;
    }

    public TextPrompt(String label, String key, int anchor) {
        super(anchor);
        this.label = label;
        this.key = key;
    }

    public MenuPanel createWidget() {
        MenuPanel panel = MenuPanel.createScrolling(this.label, this.computeX(), this.computeY(), this.width, this.anchor, CarcassonneCanvas.game);
        this.lookup = DisplayItem.createText(this.key);
        panel.addItem(this.lookup);
        return panel;
    }

    public int getHeight() {
        return -1;
    }

    /**
     * Needs createWidget first, since it rewrites the stored item's text to key before the
     * inherited placement.
     */
    public final void placeOn(MenuPanel panel) {
        this.lookup.text = this.key;
        super.placeOn(panel);
    }
}
