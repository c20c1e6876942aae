/**
 * Error reported when loading or switching between game components fails.
 */
public final class GameError extends Error {
	/**
	 * Passes an empty string, so getMessage returns "" and not null.
	 */
	public GameError() {
		super("");
	}

	public GameError(String msg) {
		super(msg);
	}
}
