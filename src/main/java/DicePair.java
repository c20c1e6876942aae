/**
 * Represents two die faces with their sum and the sum pre-rendered as text. randomPair(sum) picks,
 * with equal chance, one ordered face pair from the table row for that sum and wraps it in a new
 * instance.
 */
public final class DicePair {

    // for each sum, the possible (first, second) die pairs, flattened
    private static int[][] splitTable = {
        new int[0],
        new int[0],
        {1, 1},
        {1, 2, 2, 1},
        {1, 3, 2, 2, 3, 1},
        {1, 4, 2, 3, 3, 2, 4, 1},
        {1, 5, 2, 4, 3, 3, 4, 2, 5, 1},
        {1, 6, 2, 5, 3, 4, 4, 3, 5, 2, 6, 1},
        {2, 6, 3, 5, 4, 4, 5, 3, 6, 2},
        {3, 6, 4, 5, 5, 4, 6, 3},
        {4, 6, 5, 5, 6, 4},
        {5, 6, 6, 5},
        {6, 6}
    };

    public final int first;
    public final int second;
    public final int sum;
    public final String text;

    /**
     * sum must index the table (0 to 12). Example for sum 4: the row has 6 values, so choice is in
     * 0..2, and choice 1 yields (2, 2).
     */
    public static DicePair randomPair(int sum) {
        int count = splitTable[sum].length;
        int choice = Board.rng.nextInt(count / 2);
        int first = splitTable[sum][choice * 2];
        int second = splitTable[sum][choice * 2 + 1];
        return new DicePair(first, second);
    }

    public DicePair(int first, int second) {
        this.first = first;
        this.second = second;
        this.sum = first + second;
        this.text = String.valueOf(this.sum);
    }
}
