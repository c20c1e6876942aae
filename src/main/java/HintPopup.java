/**
 * Prompt popup that always reports itself selectable and six units tall, passing title and body
 * with a fixed 30 to TextPrompt.
 */
public final class HintPopup extends TextPrompt {
    public HintPopup(String title, String body, int extra) {
        super(title, body, 30);
    }

    public final boolean isSelectable() {
        return true;
    }

    public final int getHeight() {
        return 6;
    }
}
