import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * This task restores a game board from saved data.
 */
final class LoadBundleThread extends Thread {
	private final byte[] data;
	private final boolean checkOnly;

	LoadBundleThread(byte[] raw, boolean preserve) {
		data = raw;
		checkOnly = preserve;
	}

	public final void run() {
			while (ListPanel2.hasActive()) {
				// hide current dialog, if necessary...
				ListPanel2.hideAll();
				Thread.yield();
			}

			// The saved bytes are read from memory through a data stream.
			final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
					data));
			Board board = null;
			try {
				board = Board.readState(dis);
				boolean sync = false;
				// With checkOnly the player-type check is skipped, so the board is always entered.
				if (!checkOnly) {
					// boards with a player of type 2 are not shown
					for (int i = 0; i < board.getPlayerCount(); i++) {
						if (board.getPlayer(i).getType() == 2) {
							sync = true;
							break;
						}
					}
				}
				// When a player of type 2 is found, the board is not entered, but loading is still
				// cleared.
				if (!sync) {
					CatanCanvas.enterGame(board, false, true, checkOnly);
				}
				GameCanvas.loading = false;
			} catch (Throwable t) {
				// unreadable data: change state and show an error dialog
				CatanCanvas.setState(7);
				CatanCanvas.showDialog(Strings.getString(5),
						Strings.getString(6));
				GameCanvas.loading = false;
			}
	}
}
