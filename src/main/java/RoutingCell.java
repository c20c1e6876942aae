/*
 * Models a tile cell on the grid with twelve edge ports, three per side, plus an optional centre
 * port reached as index 12. The constructor builds the ports from the Tables rows chosen by
 * mapType, groups them under shared Integer ids and attaches ItemState data to group lead ports.
 * connectTo links the facing ports of two cells with both rotations taken into account and, on the
 * first link, places this cell beside the other. assignPlayer moves a player's attachment between
 * ports and reports the score change, while write and readFrom store the cell and its ports in
 * index order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RoutingCell extends GridPoint {
    /**
     * Ports 3s to 3s + 2 belong to side s; null marks a position with no port, and getPort maps
     * index 12 to centerPort.
     */
    private BoardCell[] ports;
    private BoardCell centerPort;
    /**
     * Index of the port holding the assigned player: -1 for none, 12 for the centre.
     */
    private int activePort;
    private final int type;
    /**
     * Counted in quarter turns; port lookups shift indices by (4 - rotation) * 3 modulo 12.
     */
    private int rotation;
    public boolean marked;
    public boolean isPlaced;
    public int placedTurn;
    public boolean visible = true;
    public boolean selectable = false;

    public RoutingCell(int type) {
        // Coordinates stay (0x7FFF, 0x7FFF) until connectTo copies a neighbour's position.
        super(0x7FFF, 0x7FFF);
        this.type = type;
        this.rotation = 0;
        this.ports = new BoardCell[12];
        // Several raw types share one table row (see mapType), which selects the port masks,
        // groups and ranges.
        int tableIndex = RoutingCell.mapType(this.type);
        byte[] portTypes = Tables.stateMasks[tableIndex];
        for (byte i = 0; i < this.ports.length; i = (byte)(i + 1)) {
            int variant;
            // A mask entry of -1 means no port at that position.
            if (portTypes[i] == -1) {
                this.ports[i] = null;
                continue;
            }
            variant = -1;
            // Only the middle port of a side (indices 1, 4, 7, 10) can get a variant, with side =
            // i / 3. The test uses the raw type, so type 6 shares type 5's row but never gets its
            // side-1 variant.
            if ((i - 1) % 3 == 0) {
                byte side = (byte)(i / 3);
                int cellType = type;
                variant = (type == 2) || (cellType == 12) || (cellType == 14) || (cellType == 16) || (cellType == 18) || (cellType == 34) ? (side == 0 ? 0 : -1) : (cellType == 5 ? (side == 1 ? 0 : -1) : (cellType == 35 ? (side == 2 ? 4 : -1) : -1));
            }
            if (variant == -1) {
                this.ports[i] = new BoardCell(this, portTypes[i]);
                continue;
            }
            this.ports[i] = new BoardCell(this, portTypes[i], (byte)variant);
        }
        Integer centerId = new Integer(-1);
        // Each group draws a fresh id from the shared PieceBoard.buildCount counter, so ids differ
        // across every cell built; all ports in a group share that Integer and the group index i.
        for (int i = 0; i < Tables.pointGroups[tableIndex].length; ++i) {
            ++PieceBoard.buildCount;
            Integer groupId = new Integer(PieceBoard.buildCount);
            int[] group = Tables.pointGroups[tableIndex][i];
            for (int j = 0; j < group.length; ++j) {
                int port = group[j];
                // Only the group's first port carries the ItemState sized from pointRanges, and
                // not when that port's type is 4 or the cell type is 35.
                if (j == 0 && this.ports[port].getType() != 4 && this.type != 35) {
                    this.ports[port].setData(new ItemState(this, Tables.pointRanges[tableIndex][i]));
                }
                this.ports[port].setIndex(i);
                this.ports[port].setValue(groupId, true);
            }
        }
        // Only types 0, 1 and 27 get a centre port, with id -1 and size Tables.defaultSize.
        if (type == 0 || type == 1 || type == 27) {
            this.centerPort = new BoardCell(this, (byte)2);
            this.centerPort.setData(new ItemState(this, Tables.defaultSize));
            this.centerPort.setValue(centerId, true);
        } else {
            this.centerPort = null;
        }
        this.activePort = -1;
        this.isPlaced = false;
        this.placedTurn = 0;
    }

    /**
     * Used by readFrom: ports start empty and are filled from the stream, and no group ids are
     * drawn.
     */
    private RoutingCell(GridPoint base, int activePort, int type, int rotation, boolean placed, int placedTurn) {
        super(base);
        this.type = type;
        this.rotation = rotation;
        this.ports = new BoardCell[12];
        this.centerPort = null;
        this.activePort = activePort;
        this.isPlaced = placed;
        this.placedTurn = placedTurn;
    }

    /**
     * Maps raw types 0-35 to table rows 0-30: pairs 5/6, 12/13, 14/15, 16/17 and 18/19 share a
     * row, later types shift down accordingly (e.g. 20 becomes 15), and any unknown type falls
     * back to row 0.
     */
    public static int mapType(int n) {
        switch (n) {
            case 0: {
                return 0;
            }
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
            case 3: {
                return 3;
            }
            case 4: {
                return 4;
            }
            case 5:
            case 6: {
                return 5;
            }
            case 7: {
                return 6;
            }
            case 8: {
                return 7;
            }
            case 9: {
                return 8;
            }
            case 10: {
                return 9;
            }
            case 11: {
                return 10;
            }
            case 12:
            case 13: {
                return 11;
            }
            case 14:
            case 15: {
                return 12;
            }
            case 16:
            case 17: {
                return 13;
            }
            case 18:
            case 19: {
                return 14;
            }
            case 20: {
                return 15;
            }
            case 21: {
                return 16;
            }
            case 22: {
                return 17;
            }
            case 23: {
                return 18;
            }
            case 24: {
                return 19;
            }
            case 25: {
                return 20;
            }
            case 26: {
                return 21;
            }
            case 27: {
                return 22;
            }
            case 28: {
                return 23;
            }
            case 29: {
                return 24;
            }
            case 30: {
                return 25;
            }
            case 31: {
                return 26;
            }
            case 32: {
                return 27;
            }
            case 33: {
                return 28;
            }
            case 34: {
                return 29;
            }
            case 35: {
                return 30;
            }
        }
        return 0;
    }

    /**
     * Index -1 yields null and 12 the centre port; any other index outside 0-11 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final BoardCell getPort(int n) {
        if (n == -1) {
            return null;
        }
        if (n == 12) {
            return this.centerPort;
        }
        return this.ports[n];
    }

    public final BoardCell getRotatedPort(int n) {
        RoutingCell routingCell = this;
        // Picks the middle port of side n after rotation, e.g. n = 0 with rotation 1 gives (0 + 1
        // + 9) % 12 = 10.
        int index = (n * 3 + 1 + (4 - routingCell.rotation) * 3) % 12;
        return this.ports[index];
    }

    /**
     * Matches by equals, returning 12 for the centre, 0-11 for an edge port and -1 for null or an
     * unknown cell.
     */
    public final int indexOfPort(BoardCell location) {
        if (location == null) {
            return -1;
        }
        if (location.equals(this.centerPort)) {
            return 12;
        }
        int i = 0;
        while (i < this.ports.length) {
            if (location.equals(this.ports[i])) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    public final BoardCell findNeighborPort(BoardCell location, int step) {
        int start = -1;
        // The centre port has no neighbours on the ring.
        if (this.centerPort != null && this.centerPort.equals(location)) {
            return null;
        }
        int i = 0;
        while (i < this.ports.length && start == -1) {
            if (this.ports[i] != null && this.ports[i].equals(location)) {
                start = i;
            }
            ++i;
        }
        BoardCell found = null;
        int offset = step;
        // Walks from the start index in multiples of step, skipping absent ports; e.g. start 0
        // with step -1 tries (0 - 1) % 12 = -1, corrected to 11.
        while (found == null) {
            int index;
            if ((index = (start + offset) % 12) < 0) {
                index += 12;
            }
            found = this.getPort(index);
            offset += step;
        }
        return found;
    }

    public final byte getPortType(int n) {
        BoardCell location;
        if ((location = this.getPort(n)) == null) {
            return -1;
        }
        return location.getType();
    }

    public final int getType() {
        return this.type;
    }

    public final int getRotation() {
        return this.rotation;
    }

    public final void setRotation(int n) {
        this.rotation = n;
    }

    public final int getAngleCode() {
        switch (this.rotation) {
            case 0: {
                return 0;
            }
            case 1: {
                return 5;
            }
            case 2: {
                return 3;
            }
        }
        return 6;
    }

    public final void connectTo(RoutingCell other, int side, boolean commit) {
        int edge = side;
        int opposite = (side + 2) % 4;
        boolean wasPlaced = this.isPlaced;
        int i = 0;
        while (i < 3) {
            RoutingCell self = this;
            // Ports pair in mirror order: with both rotations 0 and side 0, this cell's ports 0,
            // 1, 2 link to the other cell's ports 8, 7, 6 on side 2.
            int ownPort = (side * 3 + i + (4 - self.rotation) * 3) % 12;
            int otherPort = (opposite * 3 + (2 - i) + (4 - other.rotation) * 3) % 12;
            // Links are set in both directions, and only where this cell has a port.
            if (this.ports[ownPort] != null) {
                this.ports[ownPort].setNext(other.getPort(otherPort));
                other.getPort(otherPort).setNext(this.ports[ownPort]);
            }
            ++i;
        }
        // Position is set only while the cell is unplaced, one step from the other cell: side 0 is
        // y + 1, side 1 is x - 1, side 2 is y - 1, side 3 is x + 1.
        if (!wasPlaced) {
            int direction = side;
            GridPoint source = other;
            GridPoint target = this;
            target.x = source.x;
            target.y = source.y;
            switch (direction) {
                case 0: {
                    target.y++;
                    break;
                }
                case 1: {
                    target.x--;
                    break;
                }
                case 2: {
                    target.y--;
                    break;
                }
                case 3: {
                    target.x++;
                    break;
                }
            }
            // Without commit the cell gets links and a position but stays unplaced, so a later
            // connectTo can move it again.
            if (commit) {
                this.isPlaced = true;
                this.placedTurn = SessionManager.getCurrentPlayer().getRow();
                SessionManager.getGame().expandBounds(this);
                return;
            }
        }
    }

    /**
     * Returns a score change: the state of the item taken off the previous active port when port
     * is -1, or minus the state of the item the player is attached to; with clearOthers every
     * other port's data, centre included, is dropped.
     */
    public final int assignPlayer(int port, MenuItem player, boolean clearOthers) {
        BoardCell location;
        ItemState item;
        int score = 0;
        // Detaching happens only for port -1, and only while the active port's item is not
        // consumed.
        if (port == -1 && (location = this.getActivePort(true)) != null) {
            item = location.getData();
            score = item.getState();
            item.setAttachment((MenuItem)null);
        }
        this.activePort = port;
        location = null;
        if (port == 12) {
            location = this.centerPort;
        } else {
            if (clearOthers && this.centerPort != null) {
                this.centerPort.setData(null);
            }
            for (int i = 0; i < this.ports.length; ++i) {
                if (i == port) {
                    location = this.ports[port];
                    continue;
                }
                if (!clearOthers || this.ports[i] == null) continue;
                this.ports[i].setData(null);
            }
        }
        if (location != null) {
            item = location.getData();
            item.setAttachment(player);
            score = -item.getState();
        }
        return score;
    }

    /**
     * Yields the active port only while its item is not consumed; otherwise null.
     */
    public final BoardCell getActivePort(boolean bl) {
        BoardCell location = this.getPort(this.activePort);
        if ((location != null) && (!location.getData().isConsumed())) {
            return location;
        }
        return null;
    }

    public final void resetVisits() {
        for (int i = 0; i < this.ports.length; ++i) {
            if (this.ports[i] == null) continue;
            this.ports[i].dirty = false;
        }
        if (this.centerPort != null) {
            this.centerPort.dirty = false;
        }
    }

    /**
     * Ids are compared with equals, so any Integer of the same value matches; clearing the check
     * also restores each matching port's value.
     */
    public final void updateByFlag(Integer id, boolean dirty) {
        for (int i = 0; i < this.ports.length; ++i) {
            if (this.ports[i] == null || !this.ports[i].getValue().equals(id)) continue;
            this.ports[i].setChecked(dirty);
            if (dirty) continue;
            this.ports[i].restoreValue();
        }
    }

    /**
     * Only the twelve edge ports are searched, not the centre port.
     */
    public final boolean containsFlag(Integer id) {
        for (int i = 0; i < this.ports.length; ++i) {
            if (this.ports[i] == null || !this.ports[i].getValue().equals(id)) continue;
            return true;
        }
        return false;
    }

    public final void write(DataOutputStream dataOutputStream) throws IOException {
        super.write(dataOutputStream);
        // writeByte keeps the low eight bits and readByte sign-extends, so an activePort of -1
        // round-trips.
        dataOutputStream.writeByte(this.activePort);
        dataOutputStream.writeShort(this.type);
        dataOutputStream.writeByte((this.rotation));
        int flags = 0;
        if (this.isPlaced) {
            flags = 1;
        }
        // bit 0: placed, bits 1-3: turn it was placed on
        dataOutputStream.writeByte(flags | this.placedTurn << 1);
        // Thirteen entries in index order, each a presence flag followed by the cell when present;
        // readFrom reads them back in this exact order.
        for (int i = 0; i <= 12; ++i) {
            BoardCell location = this.getPort(i);
            boolean present = location != null;
            dataOutputStream.writeBoolean(present);
            if (!present) continue;
            location.writeCell(dataOutputStream);
        }
    }

    public static RoutingCell readFrom(DataInputStream dataInputStream) throws IOException {
        GridPoint base = GridPoint.read(dataInputStream);
        int activePort = dataInputStream.readByte();
        int type = dataInputStream.readShort();
        int rotation = dataInputStream.readByte();
        int flags = dataInputStream.readByte();
        boolean placed = (flags & 1) == 1;
        // The 0xE mask recovers placedTurn values 0 to 7 only.
        RoutingCell routingCell = new RoutingCell(base, activePort, type, rotation, placed, (flags & 0xE) >> 1);
        int i = 0;
        while (i <= 12) {
            if (dataInputStream.readBoolean()) {
                if (i == 12) {
                    routingCell.centerPort = BoardCell.readCell(dataInputStream, routingCell);
                } else {
                    routingCell.ports[i] = BoardCell.readCell(dataInputStream, routingCell);
                }
            }
            ++i;
        }
        return routingCell;
    }
}
