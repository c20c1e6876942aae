import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Small save data record with RMS read and write helpers.
 */
public class SaveSlot2 {

	short posX;
	short posY;

	// 1 byte fields
	byte kind;

	public SaveSlot2(BitmapFont2 metrics, int x, int y, int kind) {
		// The casts keep only the low 16 and 8 bits, so larger values wrap.
		this.posX = (short) x;
		this.posY = (short) y;
		this.kind = (byte) kind;
	}

	public SaveSlot2() {
	}

	/**
	 * Writes raw as the single record of the named record store.
	 * 
	 * @return true if the data was written
	 */
	public static boolean writeRecord(String classAlias, byte[] raw) {

		RecordStore rs = null;
		boolean success = false;

		try {
			rs = BundleManager.rewriteOpenRecordStore2(classAlias,
					true);

			// For an empty store, the record is added only if it fits in the space left.
			if (rs.getNumRecords() < 1) {
				if (rs.getSizeAvailable() >= raw.length) {
					rs.addRecord(raw, 0, raw.length);
					success = true;
				}
			} else {
				// always overwrite
				RecordEnumeration enu = rs.enumerateRecords(null,
						null, false);
				// Only the first enumerated record is replaced; other records are left alone.
				int id = enu.nextRecordId();
				// The first test avoids int overflow in the sum below: if the free space is that
				// large, the data surely fits.
				if (Integer.MAX_VALUE - rs.getRecordSize(id) <= rs
						.getSizeAvailable()
						|| rs.getSizeAvailable()
								+ rs.getRecordSize(id) >= raw.length) {
					rs.setRecord(id, raw, 0, raw.length);
					success = true;
				}
			}
		} catch (Exception ex) {
			// Any failure reports false; the store is still closed below.
			success = false;
		}
		// Closing runs whether or not the write worked; errors while closing are ignored.
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return success;
	}

	/**
	 * Reads the first record of the named record store.
	 * 
	 * @param classAlias
	 * @return the record, or null if it can't be read
	 */
	public static byte[] readRecord(String classAlias) {
		RecordStore rs = null;
		byte[] ret = null;
		try {
			rs = BundleManager.rewriteOpenRecordStore2(classAlias,
					false);

			RecordEnumeration enu = rs.enumerateRecords(null, null, false);
			// An empty or missing store throws here, so the method returns null.
			ret = enu.nextRecord();
		} catch (Exception ex) {
			// non-critical operation, ignore it...
		}
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
		}

		return ret;
	}
}
