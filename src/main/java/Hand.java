/*
 * Tracks an open board position and the edges already facing it. tiles holds twelve port types,
 * three per side, which place copies from neighbouring cards, and cells holds the neighbour on
 * each side. tryPlace and forcePlace test a card in all four rotations through canPlace, which
 * compares the card's ports with tiles and applies further rules to marker and extra pieces.
 * tryPlace records each fitting rotation in marks, which getMarks, nextMark, hasAny and hasMany
 * read until reset clears them. Serialisation keeps only the position, tiles and neighbours.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Hand extends GridPoint
{
  private byte[] tiles;
  private RoutingCell[] cells;
  private boolean[] marks;
  private boolean locked;
  private int count;

  public Hand(int x, int y)
  {
    super(x, y);
    this.locked = false;

    // -1 marks a slot with no neighbouring port, and canPlace skips such slots, so they match any
    // port type.
    this.tiles = new byte[12];
    for (int i = 0; i < this.tiles.length; i++) {
      this.tiles[i] = -1;
    }
    this.cells = new RoutingCell[4];
    for (int i = 0; i < this.cells.length; i++) {
      this.cells[i] = null;
    }
    reset();
  }

  private Hand(GridPoint position)
  {
    super(position);
  }

  public final void place(RoutingCell card, int dir)
  {
    // The card lies on side dir of this position, so this position is on side (dir + 2) % 4 of the
    // card, and that side's three slots are filled.
    int side = (dir + 2) % 4;
    this.cells[side] = card;
    for (int i = 0; i < 3; i++) {
      int index = (3 * side + i) % 12;
      // The card's ports are taken in reverse order (2 - i) and shifted by its rotation; e.g. dir
      // 0, rotation 0, i 0: side 2, slot 6, card port (0 + 2 + 12) % 12 = 2.
      int rotatedPort = (3 * dir + (2 - i) + (4 - card.getRotation()) * 3) % 12;
      BoardCell port = card.getPort(rotatedPort);

      // A missing port leaves the slot unconstrained.
      if (port != null)
        this.tiles[index] = port.getType();
      else
        this.tiles[index] = -1;
    }
  }

  /**
   * Rotation dir shifts the card's port numbering by 3 * (4 - dir) modulo 12, and each port type
   * is then compared with the tile in the same slot.
   */
  private boolean canPlace(RoutingCell card, int dir)
  {
    boolean itemPiece = PieceBoard.isExtraPiece(card);

    int extraSide = -1;

    int extraValue = -1;
    boolean multipleExtras = false;
    for (int side = 0; side < 4; side++) {
      for (int i = 0; i < 3; i++) {
        int index = (3 * side + i) % 12;
        int rotatedPort = (3 * side + i + (4 - dir) * 3) % 12;

        if ((this.tiles[index] != -1) && (this.tiles[index] != card.getPortType(rotatedPort))) {
          return false;
        }
        // For extra pieces, type-4 ports are tracked: one facing an empty slot records its side,
        // the first one facing a filled slot takes that neighbour's value, and any later one
        // facing a filled slot sets multipleExtras.
        if ((itemPiece) && (card.getPortType(rotatedPort) == 4)) {
          if (this.tiles[index] == -1) {
            extraSide = side;
          } else if (extraValue == -1) {
            extraValue = this.cells[side].getRotatedPort((side + 2) % 4).getValue().intValue();
          }
          else
            multipleExtras = true;
        }
      }
    }
    // Once its ports match, a marker piece fits only when this position is at (0, 1).
    if (card.getType() == PieceBoard.getMarkerId()) {
      return isAt(0, 1);
    }
    if (itemPiece) {
      // An extra piece needs exactly one type-4 port that touches a neighbour.
      if ((extraValue == -1) || (multipleExtras)) {
        return false;
      }
      // When extraSide is 0 the piece is refused; any other value, including -1 when no type-4
      // port faced an empty slot, is left to the game's isConflicting check.
      if (extraSide != 0) {
        return SessionManager.getGame().isConflicting(extraValue, extraSide);
      }

      return false;
    }

    return true;
  }

  public final RoutingCell getCell(int dir) {
    return this.cells[dir];
  }

  public final void reset() {
    this.marks = new boolean[4];
    for (int i = 0; i < this.marks.length; i++)
      this.marks[i] = false;
    this.count = 0;
  }

  /**
   * Marks every rotation that fits and counts the card once if at least one does; marks build up
   * across calls until reset.
   */
  public final boolean tryPlace(RoutingCell card) {
    boolean found = false;
    for (int dir = 0; dir < 4; dir++) {
      if (canPlace(card, dir)) {
        this.marks[dir] = true;
        found = true;
      }
    }
    if (found) {
      this.count += 1;
    }
    return found;
  }

  /**
   * Stops at the first rotation that fits and counts the card, but sets no marks.
   */
  public final void forcePlace(RoutingCell card) {
    boolean needed = true;
    for (int dir = 0; (dir < 4) && (needed); dir++) {
      if (canPlace(card, dir)) {
        needed = false;
        this.count += 1;
      }
    }
  }

  public final boolean[] getMarks() {
    return this.marks;
  }

  public final boolean hasAny() {
    return countMarks() > 0;
  }

  public final boolean isEmpty() {
    return this.count == 0;
  }

  public final boolean hasMany() {
    return countMarks() > 1;
  }

  private int countMarks() {
    int total = 0;
    for (int i = 0; i < this.marks.length; i++) {
      if (this.marks[i]) {
        total++;
      }
    }
    return total;
  }

  /**
   * Searches the following directions cyclically and returns current when no other one is marked;
   * e.g. marks {false, true, false, true}, current 3, includeCurrent false: index 0 is skipped and
   * 1 is returned.
   */
  public final int nextMark(int current, boolean includeCurrent) {
    if ((includeCurrent) && (this.marks[current])) {
      return current;
    }
    for (int i = 1; i < this.marks.length; i++) {
      int idx = (current + i) % 4;
      if (this.marks[idx]) {
        return idx;
      }
    }
    return current;
  }

  public final boolean isLocked() {
    return this.locked;
  }

  public final void setLocked(boolean locked) {
    this.locked = locked;
  }

  /**
   * marks, count and locked are not written, and readHand resets them.
   */
  public final void write(DataOutputStream out) throws IOException
  {
    super.write(out);
    for (int i = 0; i < this.tiles.length; i++) {
      out.writeByte(this.tiles[i]);
    }
    for (int i = 0; i < this.cells.length; i++) {
      boolean present = this.cells[i] != null;
      out.writeBoolean(present);
      if (present) {
        out.writeShort(this.cells[i].x);
        out.writeShort(this.cells[i].y);
      }
    }
  }

  public static Hand readHand(DataInputStream stream)
    throws IOException
  {
    GridPoint position = GridPoint.read(stream);
    Hand hand = new Hand(position);
    hand.tiles = new byte[12];
    for (int i = 0; i < hand.tiles.length; i++) {
      hand.tiles[i] = stream.readByte();
    }
    hand.cells = new RoutingCell[4];
    PieceBoard pb = SessionManager.getGame();
    for (int i = 0; i < hand.cells.length; i++) {
      boolean hasCard = stream.readBoolean();
      if (hasCard) {
        short cx = stream.readShort();
        short cy = stream.readShort();
        // Neighbours are stored by coordinates and looked up in the current game, so those pieces
        // must already be findable there when a Hand is read.
        hand.cells[i] = pb.findPieceAt(cx, cy);
      } else {
        hand.cells[i] = null;
      }
    }
    hand.reset();

    hand.locked = false;

    return hand;
  }
}
