/*
 * Holds one port of a RoutingCell: a fixed type and group, a mutable index, a current value with a
 * saved copy that restoreValue rolls back to, a checked flag, a next link for chaining cells, and
 * an optional ItemState. direction turns the port's position on its owner into a side, using the
 * owner's rotation. writeCell and readCell store every field except next and dirty, so a cell that
 * has just been read is unlinked and clean.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BoardCell
{
  private final RoutingCell owner;
  private final byte type;
  private final byte group;
  private int index;
  private Integer value;
  private Integer savedValue;
  private boolean checked;
  private BoardCell next;
  private ItemState data;
  public boolean dirty;

  public BoardCell(RoutingCell card, byte type, byte group)
  {
    this.owner = card;
    this.type = type;
    this.group = group;
    this.index = -1;
    this.value = null;
    this.next = null;
    this.data = null;

    this.dirty = false;
  }

  public BoardCell(RoutingCell card, byte type) {
    this.owner = card;
    this.type = type;
    // Without a group argument the group is -1.
    this.group = -1;
    this.index = -1;
    this.value = null;
    this.next = null;
    this.data = null;

    this.dirty = false;
  }

  /**
   * Called only from readCell; next stays null and dirty stays false, so any chain links must be
   * rebuilt after loading.
   */
  private BoardCell(RoutingCell card, byte type, byte group, ItemState data, int index, Integer savedValue, Integer value, boolean checked)
  {
    this.owner = card;
    this.type = type;
    this.group = group;
    this.data = data;
    this.index = index;
    this.savedValue = savedValue;
    this.value = value;
    this.checked = checked;

    this.dirty = false;
    this.next = null;
  }

  public final RoutingCell getOwner() {
    return this.owner;
  }

  public final byte getType() {
    return this.type;
  }

  public final byte getGroup() {
    return this.group;
  }

  public final int getIndex() {
    return this.index;
  }

  public final void setIndex(int index) {
    this.index = index;
  }

  public final Integer getValue() {
    return this.value;
  }

  /**
   * With save false only the current value changes, so a later restoreValue returns to the last
   * saved one; e.g. setValue(5, true), then setValue(7, false), then restoreValue leaves 5.
   */
  public final void setValue(Integer ownerId, boolean save) {
    this.value = ownerId;
    if (save) {
      this.savedValue = ownerId;
    }
  }

  public final void restoreValue() {
    this.value = this.savedValue;
  }

  public final boolean isChecked() {
    return this.checked;
  }

  public final void setChecked(boolean checked) {
    this.checked = checked;
  }

  public final void setNext(BoardCell next) {
    this.next = next;
  }

  public final BoardCell getNext() {
    return this.next;
  }

  public final ItemState getData() {
    return this.data;
  }

  /**
   * Returns data only when it exists, is not consumed and has an attachment; otherwise it returns
   * null, so callers treat an unusable item like an absent one.
   */
  public final ItemState getValidData()
  {
    if ((this.data == null) || (this.data.isConsumed()) || 
      (this.data.getAttachment() == null)) {
      return null;
    }

    return this.data; }

  public final void setData(ItemState data) {
    this.data = data;
  }

  public final int direction() {
    int port = this.owner.indexOfPort(this);
    int offset = port + this.owner.getRotation() * 3;
    // Each rotation step adds three port steps, the result wraps at twelve, and ports are then
    // grouped in threes per side; e.g. port 4 with rotation 1 gives offset 7 and (7 - 1) / 3 = 2.
    // Java integer division truncates toward zero, so offset 0 gives -1 / 3 = 0.
    int dir = (offset % 12 - 1) / 3;
    return dir;
  }

  public final void writeCell(DataOutputStream out) throws IOException
  {
    // value and savedValue are unboxed here, so both must be set before writing; index is written
    // as a single byte, so it must lie in -128 to 127 to come back unchanged from readCell.
    out.writeByte(this.type);
    out.writeByte(this.group);
    out.writeByte(this.index);
    out.writeInt(this.value.intValue());
    out.writeInt(this.savedValue.intValue());
    out.writeBoolean(this.checked);
    boolean hasData = this.data != null;
    out.writeBoolean(hasData);
    if (hasData)
      this.data.write(out);
  }

  public static BoardCell readCell(DataInputStream in, RoutingCell card)
    throws IOException
  {
    byte type = in.readByte();
    byte group = in.readByte();
    byte index = in.readByte();
    // Fields are read in exactly the order writeCell emits them, and the ItemState follows only
    // when the flag before it is true.
    Integer value = new Integer(in.readInt());
    Integer savedValue = new Integer(in.readInt());
    boolean checked = in.readBoolean();
    boolean hasData = in.readBoolean();
    ItemState data = null;
    if (hasData) {
      data = ItemState.read(in, card);
    }

    BoardCell cell = new BoardCell(card, type, group, data, index, savedValue, value, checked);

    return cell;
  }
}
