/*
 * Takes a snapshot of a board position as arrays: the rows vector is copied in order and each
 * row's board index is flagged in seen, the cells vector is copied in order, and counts starts at
 * zero with one entry per unit.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class SlotSnapshot {
	
	public final boolean[] seen;
	public final RoutingCell[] rows;
	public final ItemState[] cells;
	public final int[] counts;
	public final byte level;
	public final boolean locked;
	
	public SlotSnapshot(Vector rowVector, Vector cellVector, byte level, boolean locked) {
		counts = new int[SessionManager.getGame().unitCount()];
		for(int index = 0; index < counts.length; index++) {
			counts[index] = 0;
		}
		PieceBoard board = SessionManager.getGame();
		seen = new boolean[board.pieceCount()];
		for(int index = 0; index < seen.length; index++) {
			seen[index] = false;
		}
		rows = new RoutingCell[rowVector.size()];
		int rowIndex = 0;
		Enumeration rowEnum = rowVector.elements();
		while(rowEnum.hasMoreElements()) {
			RoutingCell piece = (RoutingCell)rowEnum.nextElement();
			// The board index is used directly, so every row must be a piece of the current board.
			int slot = board.indexOfPiece(piece);
			seen[slot] = true;
			rows[rowIndex++] = piece;
		}
		int cellIndex = 0;
		cells = new ItemState[cellVector.size()];
		Enumeration cellEnum = cellVector.elements();
		while(cellEnum.hasMoreElements()) {
			cells[cellIndex++] = (ItemState)cellEnum.nextElement();
		}
		this.level = level;
		this.locked = locked;
	}
}
