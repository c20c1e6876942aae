/*
 * Random subclass seeded from the clock; nextBounded returns an int in [0, bound), multiplying for
 * powers of two and rejecting biased draws otherwise.
 */
import java.util.Random;

public final class BoundedRandom extends Random {
    public BoundedRandom() {
        super(System.currentTimeMillis());
    }

    public final int nextBounded(int bound) {
        int remainder;
        int bits;
        if (bound <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }
        if ((bound & -bound) == bound) {
            return (int)(((long)bound * (long)this.next(31)) >> 31);
        }
        do {
            bits = this.next(31);
            remainder = bits % bound;
        } while (bits - remainder + (bound - 1) < 0);
        return remainder;
    }
}
