/*
 * Holds one trade proposal: who made it, the amounts offered and requested per index, a label for
 * each non-zero amount, and the two totals. An offer built without amounts is a placeholder, and
 * isValid is false for it. write and read carry an offer as bytes in the same order (sender id,
 * offered list, requested list), and read looks the sender up in the current game.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TradeOffer {
    public final Entity source;
    public final int[] offeredAmounts;
    public final String[] offeredLabels;
    public final int[] requestedAmounts;
    public final String[] requestedLabels;
    public int offeredTotal;
    public int requestedTotal;

    /**
     * offered must be at least as long as requested, since the loop indexes both up to requested's
     * length; a zero amount keeps a null label, so only non-zero amounts get printed.
     */
    public TradeOffer(Entity source, int[] requested, int[] offered) {
        this.source = source;
        this.requestedAmounts = MenuRenderer2.copyArray(requested);
        this.offeredAmounts = MenuRenderer2.copyArray(offered);
        this.requestedLabels = new String[requested.length];
        this.offeredLabels = new String[offered.length];
        int n = 0;
        while (n < requested.length) {
            if (requested[n] != 0) {
                this.requestedLabels[n] = String.valueOf(requested[n]);
            }
            if (offered[n] != 0) {
                this.offeredLabels[n] = String.valueOf(offered[n]);
            }
            ++n;
        }
        this.offeredTotal = MenuRenderer2.sum(offered);
        this.requestedTotal = MenuRenderer2.sum(requested);
    }

    /**
     * Placeholder with no amounts; both totals stay 0.
     */
    public TradeOffer(Entity source) {
        this.source = source;
        this.requestedAmounts = null;
        this.offeredAmounts = null;
        this.requestedLabels = null;
        this.offeredLabels = null;
    }

    public final boolean isValid() {
        return this.requestedAmounts != null;
    }

    /**
     * True when other mirrors this offer: if this one offers {1,0} and requests {0,2}, an offer of
     * {0,2} asking for {1,0} matches.
     */
    public final boolean sameAs(TradeOffer other) {
        for (int i = 0; i < this.offeredAmounts.length; ++i) {
            if (other.offeredAmounts[i] != this.requestedAmounts[i]) {
                return false;
            }
            if (other.requestedAmounts[i] == this.offeredAmounts[i]) continue;
            return false;
        }
        return true;
    }

    /**
     * Each list is written as a length byte and then one byte per amount, with length 0 for a
     * missing list; writeByte keeps only the low 8 bits, so ids, lengths and amounts must lie in
     * -128..127 to come back unchanged.
     */
    public final void write(DataOutputStream stream) throws IOException {
        stream.writeByte(this.source.getId());
        if (this.offeredAmounts != null) {
            stream.writeByte(this.offeredAmounts.length);
            for (int i = 0; i < this.offeredAmounts.length; ++i) {
                stream.writeByte(this.offeredAmounts[i]);
            }
        } else {
            stream.writeByte(0);
        }
        if (this.requestedAmounts != null) {
            stream.writeByte(this.requestedAmounts.length);
            for (int i = 0; i < this.requestedAmounts.length; ++i) {
                stream.writeByte(this.requestedAmounts[i]);
            }
        } else {
            stream.writeByte(0);
        }
    }

    public static TradeOffer read(DataInputStream stream) throws IOException {
        int[] offered = null;
        int[] requested = null;
        byte playerId = stream.readByte();
        // readByte is signed, so a length of 0 or less leaves the list null.
        byte length = stream.readByte();
        if (length > 0) {
            offered = new int[length];
            for (int i = 0; i < offered.length; ++i) {
                offered[i] = stream.readByte();
            }
        }
        if ((length = stream.readByte()) > 0) {
            requested = new int[length];
            for (int i = 0; i < requested.length; ++i) {
                requested[i] = stream.readByte();
            }
        }
        Board game = GameFlow.getGame();
        Entity player = game.getPlayer(playerId);
        // If either list is missing the result is a placeholder, even when the other list was
        // read.
        return requested != null && offered != null ? new TradeOffer(player, requested, offered) : new TradeOffer(player);
    }

    public final String toString() {
        StringBuffer b = new StringBuffer();
        b.append("Offer from ").append(this.source.getName());
        b.append(" valid: ").append(this.isValid());
        return b.toString();
    }
}
