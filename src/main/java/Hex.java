/*
 * Holds one board tile, given by column, row and type, with six corner Intersections and six
 * TrackState entries, and answers per-player questions about them. The board fills both arrays
 * through setField and setVertex. getProduction, getOpponentFields, hasFieldOf, hasVertexOf and
 * setOwner read every slot, so all six of each must be set first. state indexes Board.diceOdds,
 * and owner is pushed to every corner through setHarbor.
 */
import java.util.Vector;

/** Represents a land tile. */
public final class Hex {
  private final Intersection[] fields = new Intersection[6];
  private final TrackState[] vertices = new TrackState[6];
  public final int col;
  public final int row;
  public final int type;
  /**
   * Used as an index into Board.diceOdds, so it must stay within that array.
   */
  private int state = 0;
  /** Minimum x and y position. */
  private int x = -1;
  private int y = -1;
  /** Type passed on to all corners, -1 by default. */
  private int owner = -1;
  /** Flag bits. */
  private byte baseFlags = 0;

  public Hex(final int ordinateRow, final int abscissaCol, final int fieldType) {
    col = abscissaCol;
    row = ordinateRow;
    type = fieldType;
  }

  public final void setState(int state) {
    this.state = state;
  }

  public final int getState() {
    return state;
  }

  public final Intersection getField(final int index) {
    return fields[index];
  }

  public final void setField(Intersection field, final int index) {
    fields[index] = field;
  }

  public final TrackState getVertex(final int index) {
    return vertices[index];
  }

  public final void setVertex(TrackState vertex, final int index) {
    vertices[index] = vertex;
  }

  public final void setOppositeVertex(TrackState vertex, final int index) {
    // Stores the vertex half the array away, wrapping around: index 4 writes slot 1, and index 1
    // writes slot 4.
    final int opposite = (index+(vertices.length/2))%vertices.length;
    vertices[opposite] = vertex;
  }

  public final void setMinimum(final int x, final int y) {
    this.x = x;
    this.y = y;
  }

  public final int getMinX() {
    return x;
  }

  public final int getMinY() {
    return y;
  }

  /**
   * Bit 0 belongs to the first-flag methods and bit 1 to the second-flag methods.
   */
  public final byte getFlags() {
    return baseFlags;
  }

  public final void setFlags(byte flag) {
    baseFlags = flag;
  }

  public final void clearFirstFlag(boolean enabled) {
    baseFlags &= ~1;
  }

  public final boolean hasFirstFlag() {
    if ((baseFlags & 1) != 0) return true;

    return false;
  }

  public final boolean hasSecondFlag() {
    if ((baseFlags & 2) != 0) return true;

    return false;
  }

  public final void setSecondFlag(boolean enabled) {
    // Bit 1 is cleared first, so a false argument turns it off.
    baseFlags &= ~2;
    if (enabled) baseFlags |= 2;
  }

  public final String toString() {
    return new StringBuffer().append("Field (col: ").append(col).append(", row: ").append(row).append(", type: ").append(type).append(")").toString();
  }

  /**
   * Returns diceOdds[state] times the number of corners the player holds, with visited corners
   * counting twice. For example, odds of 4 with one visited and one plain corner give 4*3 = 12.
   */
  public final int getProduction(final Entity player) {
    final int odds = Board.diceOdds[state];
    int count = 0;

    for (int k = 0; k < 6; ++k) {
      Intersection settlement = fields[k];

      if (settlement.getPlayer()
    		  == player) {
        count += settlement.isVisited() ? 2 : 1;
      }
    }

    return odds*count;
  }

  /**
   * Returns a new <b>Vector(6)</b> of the occupied corners that are
   * not owned by the given player.
   */
  public final Vector getOpponentFields(final Entity player) {
    Vector result = new Vector(6);

    for (int i = 0; i < fields.length; ++i) {
      Intersection field;

      // Only corners that have a player are kept. The result is an empty Vector, not null, when
      // none qualify.
      if ((field = fields[i]).hasPlayer()
    		  && (field.getPlayer()
    				  != player)) {
        result.addElement(field);
      }
    }

    return result;
  }

  /**
   * <p>Checks whether player owns any field.</p>
   *
   * @see #hasVertex(TrackState)
   */
  public final boolean hasFieldOf(final Entity player) {
    for (int i = 0; i < fields.length; ++i) {
      if (fields[i].getPlayer()
    		  == player) return true;
    }

    return false;
  }

  /**
   * <p>Checks whether player owns any vertex in state 1.</p>
   *
   * @see #hasVertex(TrackState)
   */
  public final boolean hasVertexOf(final Entity player) {
    for (int i = 0; i < vertices.length; ++i) {
      // A vertex counts only when the player owns it and its state is 1.
      if ((vertices[i].getOwner()
    		  == player) && (vertices[i].getState()
    				  	== 1)) return true;
    }

    return false;
  }

  /** <p>Checks if given vertex is among this field's.</p> */
  public final boolean hasVertex(TrackState vertex) {
    for (int i = 0; i < vertices.length; ++i) {
      // Matches by reference identity, not equals.
      if (vertices[i] == vertex) return true;
    }

    return false;
  }

  public final int getOwner() {
    return owner;
  }

  public final void setOwner(int type) {
    owner = type;

    for (int i = 0; i < fields.length; ++i) {
      fields[i].setHarbor(type);
    }
  }
}
