/**
 * Static helpers: an in-place shuffle that moves the element picked by nextBounded to the end of
 * the shrinking unshuffled window, a display time of 1500 plus 50 per character, and smoothstep
 * scaling of maxValue in 10-bit fixed point.
 */
public final class GameUtils
{
	private static BoundedRandom rng = new BoundedRandom();

	public static void shuffleRange(Object[] arr, int index, int count) {
		int range = count - index;

		for (int i = index; i < count; i++) {
			int pos = index + rng.nextBounded(range);
			Object temp = arr[pos];

			for (int j = pos; j < index + range - 1; j++) {
				arr[j] = arr[j + 1];
			}

			arr[(index + range - 1)] = temp;
			range--;
		}
	}

	public static long getTextDisplayTime(String str) {
		return str.length() * 50 + 1500L;
	}

	// smoothstep easing (3t^2 - 2t^3) in 10-bit fixed point
	public static int scaleEased(int maxValue, int currentRange, int maxRange) {
		int ratio = currentRange * 1024 / maxRange;
		if (ratio < 0) {
			ratio = 0;
		}
		if (ratio > 1024) {
			ratio = 1024;
		}
		// With currentRange 50 of 100, ratio is 512, squared is 256, and 256 * 2048 >> 10 is 512,
		// so the result is half of maxValue.
		int squared = ratio * ratio >> 10;
		ratio = squared * (3072 - ratio * 2) >> 10;
		maxValue = maxValue * ratio >> 10;
		return maxValue;
	}
}
