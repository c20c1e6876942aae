/*
 * Stores one byte array per named record store: writeRecord adds it as the only record of an empty
 * store or overwrites the first enumerated record, and readRecord returns the first record's
 * bytes. Both return false or null instead of throwing, and close the store whenever it was
 * opened.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SaveSlot
{
  short x;
  short y;
  byte flag;

  public SaveSlot(BitmapFont font, int x, int y, int flag)
  {
    this.x = ((short)x);
    this.y = ((short)y);
    this.flag = ((byte)flag);
  }

  public SaveSlot()
  {
  }

  public static boolean writeRecord(String store, byte[] data)
  {
    RecordStore recordStore = null;
    boolean written = false;
    try
    {
      // The store is created if missing; an empty store gets a new record only when its free space
      // covers the data.
      if ((recordStore = BundleManager.rewriteOpenRecordStore1(store, true)).getNumRecords() < 
        1) {
        if (recordStore.getSizeAvailable() >= data.length) {
          recordStore.addRecord(data, 0, data.length);
          written = true; } } else {
        RecordEnumeration records = 
          recordStore.enumerateRecords(null, null, false);
        int id = records.nextRecordId();
        // Overwrite when the first clause holds or when free space plus the old record's size
        // covers the new data; e.g. an old record of 100 bytes, 50 bytes free and 140 new bytes
        // give 150 >= 140, so the record is written.
        if ((2147483647 - 
          recordStore.getRecordSize(id) <= 
          recordStore.getSizeAvailable()) || 
          (recordStore.getSizeAvailable() + 
          recordStore.getRecordSize(id) >= data.length)) {
          recordStore.setRecord(id, data, 0, data.length);
          written = true;
        }
      }
    } catch (Exception e) {
    }
    if (recordStore != null) {
      try { recordStore.closeRecordStore();
      } catch (Exception ignored) {
      }
    }
    return written;
  }

  public static byte[] readRecord(String store) {
    RecordStore recordStore = null;
    byte[] result = null;
    try {
      RecordEnumeration records = (recordStore = 
        BundleManager.rewriteOpenRecordStore1(store,
        false))
        .enumerateRecords(null, null, false);
      result = records.nextRecord();
    }
    catch (Exception ignored) {
    }
    if (recordStore != null) {
      try { recordStore.closeRecordStore();
      } catch (Exception ignored) {
      }
    }
    return result;
  }
}
