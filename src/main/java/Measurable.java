/**
 * Text layout that can also report readiness and pixel width and height.
 */
public interface Measurable extends TextLayout2 {

	public boolean isReady();

	public int getWidth();

	public int getHeight();
}
