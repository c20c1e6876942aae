/*
 * Holds a mutable integer x/y pair with a copy constructor, an exact-match test and a binary form
 * of two shorts, x then y, which read consumes in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GridPoint {
    public int x;
    public int y;

    public GridPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public GridPoint(GridPoint other) {
        this.x = other.x;
        this.y = other.y;
    }

    public final boolean isAt(int x, int y) {
        return this.x == x && this.y == y;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * writeShort keeps only the low 16 bits and readShort sign-extends, so x = 40000 comes back as
     * -25536.
     */
    public void write(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeShort(this.x);
        dataOutputStream.writeShort(this.y);
    }

    public static GridPoint read(DataInputStream dataInputStream) throws IOException {
        int x = dataInputStream.readShort();
        int y = dataInputStream.readShort();
        return new GridPoint(x, y);
    }
}
