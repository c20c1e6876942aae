/**
 * Holds shared layout sizes as public static ints, each starting at the value rescale gives for a
 * factor of 100.
 */
public final class LayoutSizes {
    public static int sizeA = 100 * 6;
    public static int sizeB = 100 * 5;
    public static int sizeC = 100 * 10;
    public static int sizeD = 100 * 6;
    public static int sizeE = 100 * 5;
    public static int sizeF = 100 * 2 + 50;
    public static int sizeG = 100 * 3;
    public static int sizeH = 100 * 5;
    public static int sizeI = 100 * 2;
    public static int sizeJ = 100 * 15;
    public static int sizeK = 100 * 5;
    public static int sizeL = 100 * 25;
    public static int sizeM = 100 * 70;

    /**
     * Sets each size to factor percent of its base, e.g. factor 50 gives sizeA = 50 * 600 / 100 =
     * 300; integer division truncates, and sizeM is not touched.
     */
    public static void rescale(int factor) {
        sizeA = factor * 600 / 100;
        sizeB = factor * 500 / 100;
        sizeC = factor * 1000 / 100;
        sizeD = factor * 600 / 100;
        sizeE = factor * 500 / 100;
        sizeF = factor * 250 / 100;
        sizeG = factor * 300 / 100;
        sizeH = factor * 500 / 100;
        sizeI = factor * 200 / 100;
        sizeJ = factor * 1500 / 100;
        sizeK = factor * 500 / 100;
        sizeL = factor * 2500 / 100;
    }
}
