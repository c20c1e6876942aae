/*
 * Tracks per-frame key states and runs multi-tap text entry on a phone keypad. pressKey and
 * releaseKey map each key code to a game-action slot (0 to 8) and a raw-key slot (9 to 24) of
 * keyState. updateKeys ages those states once per frame, and the isPressed queries read them.
 * Between startInput and endInput, tick takes the elapsed time and consumes the last pressed key.
 * Text is built by cycling through charTable, a 1000 ms timer commits the pending character, and
 * the # key switches among the four modes.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyInput {
	/**
	 * Slots 0 to 8 hold MIDP game action constants, matched through toGameAction. Slots 9 to 24
	 * are raw key codes matched by findKeyIndex: digits 0 to 9 sit at 12 to 21, # at 22 and * at
	 * 23.
	 */
	private static final int[] keyCodes = { 2, 5, 1, 6, 8, 9, 10,
			11, 12, -6, -7, 998, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35,
			42, -8 };
	private static final int keyCount;
	/**
	 * Per slot: 0 when up, otherwise the number of frames held, starting at 1; bit 0x40000000
	 * marks a release that updateKeys turns back into 0.
	 */
	private static int[] keyState;
	public static final String[] modeNames;
	private static Canvas canvas;
	private static String text;
	private static int textMode;
	private static int nextMode;
	private static boolean commitOnCycle;
	private static int maxLength;
	private static boolean fixedLength;
	private static int lastCharKey;
	private static int cycleIndex;
	/**
	 * Character shown but not yet added to text; the marker ABC_MODE can also sit here, and
	 * getPendingChar hides it.
	 */
	private static String pendingChar;
	/**
	 * Milliseconds since the last keypad action; 1000 or more means the current multi-tap cycle
	 * has ended.
	 */
	private static int cycleTimer;
	private static int curKey;
	/**
	 * Game-action slot of the last press, consumed by tick; slot 1 is RIGHT.
	 */
	private static int repeatFlag;
	private static int holdTime;
	private static int pressedCode;
	private static boolean awaitingChar;
	/**
	 * Position in a combined list made of the four modes followed by the characters of the current
	 * key; # advances it.
	 */
	private static int modeIdx;
	private static boolean allowSwitch;
	private static int pendingReset;
	private static final char[][] charTable;

	public static boolean isPressed(final int key) {
		// The mask drops the release bit, so a key released in the same frame it was pressed still
		// counts.
		if ((KeyInput.keyState[key] & 0xBFFFFFFF) > 0) {
			return true;
		}
		return false;
	}

	public static boolean isJustPressed(final int key) {
		// Example: a press sets 1, so this returns true; after one updateKeys the value is 2, and
		// only isPressed stays true.
		if ((KeyInput.keyState[key] & 0xBFFFFFFF) == 1) {
			return true;
		}
		return false;
	}

	public static boolean anyJustPressed() {
		for (int length = KeyInput.keyState.length, i = 0; i < length; ++i) {
			if ((KeyInput.keyState[i] & 0xBFFFFFFF) == 1) {
				return true;
			}
		}
		return false;
	}

	public static void updateKeys() {
		for (int i = 0; i < KeyInput.keyState.length; ++i) {
			// Held keys count up each frame; a released key is reset to 0 at the first update
			// after release, so a short tap is still seen for one frame.
			if (KeyInput.keyState[i] > 0) {
				if ((KeyInput.keyState[i] & 0x40000000) == 0x0) {
					++KeyInput.keyState[i];
				} else {
					KeyInput.keyState[i] = 0;
				}
			}
		}
		// A press reaches tick only if tick runs before the next updateKeys.
		KeyInput.curKey = 0;
	}

	public static void pressKey(int keyCode) {
		// pressedCode keeps the code before aliasing, for the long-press check in tick.
		KeyInput.pressedCode = keyCode;
		// Codes -16 and -204 are treated as -8, -202 as -6 and -203 as -7, so alternate codes
		// share slots.
		if (keyCode == -16) {
			keyCode = -8;
		}
		if (keyCode == -202) {
			keyCode = -6;
		} else if (keyCode == -203) {
			keyCode = -7;
		} else if (keyCode == -204) {
			keyCode = -8;
		}
		int index;
		if ((index = toGameAction(keyCode)) != -1) {
			KeyInput.repeatFlag = index;
			KeyInput.keyState[index] = 1;
		}
		KeyInput.curKey = keyCode;
		if ((index = findKeyIndex(keyCode)) >= 0 && index < KeyInput.keyCount) {
			KeyInput.keyState[index] = 1;
		}
	}

	public static void releaseKey(int keyCode) {
		// Releasing any key restarts the long-press timer.
		KeyInput.holdTime = 0;
		KeyInput.pressedCode = -1;
		if (keyCode == -16) {
			keyCode = -8;
		}
		if (keyCode == -202) {
			keyCode = -6;
		} else if (keyCode == -203) {
			keyCode = -7;
		} else if (keyCode == -204) {
			keyCode = -8;
		}
		int index;
		if ((index = toGameAction(keyCode)) != -1) {
			KeyInput.keyState[index] |= 0x40000000;
		}
		if ((index = findKeyIndex(keyCode)) >= 0 && index < KeyInput.keyCount) {
			KeyInput.keyState[index] |= 0x40000000;
		}
	}

	private static int findKeyIndex(final int keyCode) {
		// The search starts at 9, so game action constants in slots 0 to 8 are never taken for raw
		// codes.
		for (int i = 9; i < KeyInput.keyCount; ++i) {
			if (keyCode == KeyInput.keyCodes[i]) {
				return i;
			}
		}
		return -1;
	}

	private static int toGameAction(final int keyCode) {
		int action = -1;
		try {
			// getGameAction throws for codes it does not know; the action then stays -1.
			action = KeyInput.canvas.getGameAction(keyCode);
		} catch (Exception ex) {
		}
		// These three codes never count as game actions, so they only fill their raw slots.
		if (keyCode == -6 || keyCode == 998 || keyCode == -7) {
			action = -1;
		}
		if (-1 != action) {
			// Converts MIDP constants to slots: LEFT 0, RIGHT 1, UP 2, DOWN 3, FIRE 4, and GAME_A
			// to GAME_D 5 to 8.
			switch (action) {
			case 1: {
				action = 2;
				break;
			}
			case 2: {
				action = 0;
				break;
			}
			case 5: {
				action = 1;
				break;
			}
			case 6: {
				action = 3;
				break;
			}
			case 8: {
				action = 4;
				break;
			}
			case 9: {
				action = 5;
				break;
			}
			case 10: {
				action = 6;
				break;
			}
			case 11: {
				action = 7;
				break;
			}
			case 12: {
				action = 8;
				break;
			}
			default: {
				action = -1;
				break;
			}
			}
		}
		switch (action) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8: {
			return action;
		}
		default: {
			return -1;
		}
		}
	}

	public static void setCanvas(final Canvas canvas) {
		KeyInput.canvas = canvas;
	}

	public static void startInput(final String text, final int maxLength,
			final int mode, final boolean fixedLength) {
		// Mode 4 makes getMode defer to nextMode, set here to 0 (Abc). The cycle timer starts
		// expired, so the first key press begins a fresh cycle.
		KeyInput.text = text;
		KeyInput.maxLength = maxLength;
		KeyInput.textMode = 4;
		KeyInput.nextMode = 0;
		KeyInput.lastCharKey = -1;
		KeyInput.cycleIndex = 0;
		KeyInput.pendingChar = null;
		KeyInput.cycleTimer = 1000;
		KeyInput.curKey = 0;
		KeyInput.repeatFlag = 0;
		KeyInput.fixedLength = false;
		KeyInput.commitOnCycle = true;
		KeyInput.allowSwitch = true;
		KeyInput.pendingReset = 0;
		KeyInput.fixedLength = fixedLength;
	}

	public static String endInput() {
		// A character still cycling is committed so it is not lost.
		if (KeyInput.pendingChar != null) {
			commitPending();
		}
		KeyInput.textMode = -1;
		return KeyInput.text;
	}

	public static String getText() {
		return KeyInput.text;
	}

	public static int getModeIndex() {
		return KeyInput.nextMode;
	}

	private static int getMode() {
		// Mode values: 0 Abc, 1 digits, 2 upper case, 3 lower case, matching modeNames.
		if (KeyInput.textMode == 4) {
			return KeyInput.nextMode;
		}
		return KeyInput.textMode;
	}

	private static String getCurrentChar() {
		String chars = null;
		// Returns the whole character set of the last digit key in the current mode, or null when
		// no digit key is cycling.
		if (KeyInput.lastCharKey == -1 || KeyInput.pendingChar == null) {
			return null;
		}
		final int mode = getMode();
		if (KeyInput.lastCharKey != 48
				&& (KeyInput.lastCharKey < 48 || KeyInput.lastCharKey > 57)) {
			return null;
		}
		final int digit = KeyInput.lastCharKey - 48;
		if (mode == 1) {
			// Example: key 2 in mode 3 gives the lowered set of key 2; in mode 1 it gives just 2.
			chars = String.valueOf(digit);
		} else {
			chars = String.valueOf(KeyInput.charTable[digit]);
		}
		if (mode == 3) {
			return chars.toLowerCase();
		}
		if (mode == 0) {
			chars = applyCase(chars);
		}
		return chars;
	}

	public static String getPendingChar() {
		if (KeyInput.pendingChar != null
				&& KeyInput.pendingChar.equals("ABC_MODE")) {
			return "";
		}
		return KeyInput.pendingChar;
	}

	private static void commitPending() {
		// In fixed-length mode with the text full, the last character is replaced instead of
		// appended. Example: text ABC, maxLength 3, pending D gives ABD. pendingChar must be
		// non-null.
		if (KeyInput.fixedLength && KeyInput.text.length() == KeyInput.maxLength) {
			final char[] chars = KeyInput.text.toCharArray();
			chars[KeyInput.text.length() - 1] = KeyInput.pendingChar.toCharArray()[0];
			KeyInput.text = "";
			for (int i = 0; i < chars.length; ++i) {
				KeyInput.text = KeyInput.text + chars[i];
			}
		} else {
			KeyInput.text += KeyInput.pendingChar;
		}
		KeyInput.pendingChar = null;
		KeyInput.awaitingChar = false;
	}

	private static String applyCase(final String str) {
		// In Abc mode, a character is upper case at the start of the text or after a space, and
		// lower case otherwise.
		final int length = KeyInput.text.length();
		if (length > 0 && KeyInput.text.charAt(length - 1) != ' ') {
			return str.toLowerCase();
		}
		return BitmapFont2.toUpperCase(str);
	}

	public static boolean tick(final long elapsed) {
		// The press and its game-action slot are read once and cleared, so only one tick handles
		// each press.
		final int curKey = KeyInput.curKey;
		final int repeatFlag = KeyInput.repeatFlag;
		KeyInput.curKey = 0;
		KeyInput.repeatFlag = 0;
		boolean digitHeld = false;
		// Slots 12 to 21 are the digit keys; holdTime grows only while one of them is held.
		for (int i = 12; i <= 21; ++i) {
			if ((KeyInput.keyState[i] & 0xBFFFFFFF) > 0) {
				digitHeld = true;
				break;
			}
		}
		if (digitHeld) {
			KeyInput.holdTime += (int) elapsed;
		}
		// Long press: after more than 1000 ms on a digit while a character is cycling, the digit
		// itself is committed instead of the letter. Example: holding 5 yields 5 rather than J.
		if (KeyInput.holdTime > 1000 && KeyInput.pressedCode >= 0
				&& getCurrentChar() != null) {
			if (KeyInput.pressedCode >= 48 && KeyInput.pressedCode <= 57
					&& (KeyInput.pendingChar = String
							.valueOf(KeyInput.pressedCode - 48)) != null) {
				commitPending();
				KeyInput.pressedCode = -1;
				return true;
			}
		}
		// Once 1000 ms pass without a keypad action, a pending character is committed; after #,
		// the entry selected by modeIdx takes effect instead.
		if ((KeyInput.pendingChar != null || KeyInput.awaitingChar)
				&& (KeyInput.cycleTimer += (int) elapsed) >= 1000) {
			if (!KeyInput.awaitingChar) {
				commitPending();
			} else {
				// Entries below 4 are modes: nextMode takes the entry, and modeIdx moves on to the
				// next mode.
				if (KeyInput.modeIdx < KeyInput.modeNames.length) {
					KeyInput.nextMode = KeyInput.modeIdx;
					KeyInput.pendingChar = null;
					KeyInput.modeIdx = (KeyInput.modeIdx + 1)
							% KeyInput.modeNames.length;
				} else {
					// Higher entries pick a character from the current key's set by offset and
					// commit it.
					final int charIndex = KeyInput.modeIdx - KeyInput.modeNames.length;
					final String currentChar = getCurrentChar();
					if (currentChar != null && charIndex < currentChar.length()) {
						KeyInput.pendingChar = String
								.valueOf(currentChar.toCharArray()[charIndex]);
						commitPending();
					}
					KeyInput.modeIdx = (KeyInput.modeIdx + 1)
							% KeyInput.modeNames.length;
				}
				KeyInput.awaitingChar = false;
			}
		}
		// The clear keys drop the pending character if there is one, otherwise they delete the
		// last committed character.
		if (curKey == -7 || curKey == -8) {
			if (KeyInput.pendingChar != null) {
				KeyInput.pendingChar = null;
			} else if (KeyInput.text.length() > 0) {
				KeyInput.text = KeyInput.text.substring(0,
						KeyInput.text.length() - 1);
			}
			KeyInput.cycleIndex = 0;
			KeyInput.lastCharKey = -1;
			return true;
		}
		// # pressed within 1000 ms of the last action advances modeIdx, and the choice applies
		// when the timer next expires. Example: from modeIdx 1, press # and again after 300 ms to
		// reach modeIdx 2. After a second with no keys, nextMode becomes 2 (ABC) and modeIdx 3.
		if (curKey == 35 && KeyInput.allowSwitch) {
			if (KeyInput.cycleTimer < 1000) {
				int charCount = 0;
				final String currentChar;
				if ((currentChar = getCurrentChar()) != null) {
					charCount = currentChar.toCharArray().length;
				}
				KeyInput.modeIdx = (KeyInput.modeIdx + 1)
						% (KeyInput.modeNames.length + charCount);
			}
			KeyInput.awaitingChar = true;
			KeyInput.cycleTimer = 0;
			if (curKey == 48 || (curKey >= 48 && curKey <= 57)) {
				KeyInput.pendingChar = "ABC_MODE";
				KeyInput.lastCharKey = curKey;
			} else {
				KeyInput.lastCharKey = -1;
				KeyInput.pendingChar = null;
			}
			return true;
		}
		if (curKey != 48 && (curKey < 48 || curKey > 57)) {
			if (!KeyInput.allowSwitch && curKey == 35) {
				KeyInput.text.indexOf(44);
			}
			// RIGHT ends the current cycle by expiring the timer, so the next tick commits the
			// pending character.
			if (repeatFlag == 1) {
				KeyInput.cycleTimer = 1000;
				return true;
			}
			// Any other non-digit key is left for the caller.
			return false;
		} else {
			final int digit = curKey - 48;
			// A different key or an expired timer commits the previous character and starts this
			// key's set from its first entry. The same key within 1000 ms moves to the next entry,
			// wrapping around. Example: 2 pressed three times quickly in ABC mode leaves C
			// pending.
			if (curKey != KeyInput.lastCharKey
					|| KeyInput.cycleTimer >= 1000) {
				if (KeyInput.pendingChar != null && !KeyInput.awaitingChar) {
					commitPending();
				}
				KeyInput.cycleIndex = 0;
			} else if (getMode() == 1) {
				KeyInput.cycleIndex = 0;
			} else {
				KeyInput.cycleIndex = (KeyInput.cycleIndex + 1)
						% KeyInput.charTable[digit].length;
			}
			int mode;
			// When the text is full and not fixed-length, the key press shows nothing.
			if (KeyInput.text.length() < KeyInput.maxLength
					|| KeyInput.fixedLength) {
				KeyInput.pendingChar = String
						.valueOf(KeyInput.charTable[digit][KeyInput.cycleIndex]);
				if ((mode = getMode()) == 3) {
					KeyInput.pendingChar = KeyInput.pendingChar.toLowerCase();
				} else if (mode == 0) {
					KeyInput.pendingChar = applyCase(KeyInput.pendingChar);
				} else if (mode == 1) {
					if (digit >= 0 && digit < 10) {
						KeyInput.pendingChar = String.valueOf(digit);
					} else {
						KeyInput.lastCharKey = -1;
						KeyInput.pendingChar = null;
						return true;
					}
				}
				// Keys with a single character, and every key in digit mode, commit at once while
				// commitOnCycle is set.
				if (KeyInput.charTable[digit].length == 1 || mode == 1) {
					if (KeyInput.commitOnCycle) {
						commitPending();
					} else if (KeyInput.lastCharKey == curKey) {
						final String pendingChar = KeyInput.pendingChar;
						commitPending();
						KeyInput.pendingChar = pendingChar;
					}
				}
			} else {
				KeyInput.pendingChar = null;
			}
			KeyInput.lastCharKey = curKey;
			// Restarting the timer keeps the new character open for another 1000 ms.
			KeyInput.cycleTimer = 0;
			KeyInput.awaitingChar = false;
			return true;
		}
	}

	static {
		// keyCount is 25, the number of codes in keyCodes.
		keyCount = KeyInput.keyCodes.length;
		KeyInput.keyState = new int[keyCodes.length];
		modeNames = new String[] { "Abc", "123", "ABC", "abc" };
		KeyInput.canvas = null;
		KeyInput.textMode = -1;
		KeyInput.commitOnCycle = true;
		KeyInput.fixedLength = false;
		KeyInput.lastCharKey = -1;
		KeyInput.curKey = 0;
		KeyInput.repeatFlag = 0;
		KeyInput.holdTime = 0;
		KeyInput.pressedCode = -1;
		KeyInput.awaitingChar = false;
		// modeIdx starts at 1, so the first # that times out selects mode 1 (digits).
		KeyInput.modeIdx = 1;
		KeyInput.allowSwitch = true;
		KeyInput.pendingReset = 0;
		// Indexed by digit; each row lists, in order, the characters that repeated presses of that
		// key cycle through.
		charTable = new char[][] { { ' ', '0' }, { '1', '.', ':', '!', '@',
				'#', '$', '%', '^', '&', '*', '?', '-', '_', '~' }, { 'A', 'B',
				'C', '2', 'Ä', 'À', 'Á', 'Â', 'Ã', 'Å', 'Æ', 'Ç' }, { 'D', 'E',
				'F', '3', 'È', 'É', 'Ê', 'Ë' }, { 'G', 'H', 'I', '4', 'Ì', 'Í',
				'Î', 'Ï' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6', 'Ö',
				'Ò', 'Ó', 'Ô', 'Õ', 'Ñ' }, { 'P', 'Q', 'R', 'S', '7', '\u00df' }, {
				'T', 'U', 'V', '8', '\u00dc', 'Ù', 'Ú', 'Û' },
				{ 'W', 'X', 'Y', 'Z', '9', '\u00dd' } };
	}
}
