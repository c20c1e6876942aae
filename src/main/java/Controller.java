/**
 * Listener for the results of popup screens. ScreenManager reports the type of
 * the popup that was closed, according to how it was closed.
 */
public interface Controller
{
	/**
	 * The popup was closed with a key (it offered no choice).
	 */
	public void setLevel(int type);

	/**
	 * The popup was answered with "yes" (fire).
	 */
	public void setMode(int type);

	/**
	 * The popup was answered with "no" (right soft key).
	 */
	public void setSpeed(int type);
}
