/*
 * Static keyboard state for a MIDP canvas, plus a multi-tap text editor driven by the same key
 * events. pressKey and releaseKey translate raw codes into slots of keyStates, with slots 0 to 8
 * for remapped game actions and slot 9 onward for the codes in keyCodes, and tickKeys ages those
 * slots once per frame so the query methods can tell a fresh press from a held one. For text
 * entry, beginInput resets the editor, and update(dt) consumes the last key and action each frame
 * to cycle characters, commit them after a pause, delete them or switch mode. takeText then
 * commits any pending character and returns the text. setCanvas must be called first, because game
 * actions are looked up through the canvas.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyInputHandler {
    /**
     * Slots 0 to 8 hold the Canvas constants LEFT, RIGHT, UP, DOWN, FIRE and GAME_A to GAME_D in
     * the order mapGameAction assigns them; from slot 9 on, the entries are raw key codes searched
     * by findKeyIndex, with the digits 48 to 57 in slots 12 to 21.
     */
    private static final int[] keyCodes = new int[]{2, 5, 1, 6, 8, 9, 10, 11, 12, -6, -7, 998, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 42, -8};
    private static final int keyCount = keyCodes.length;
    /**
     * Each slot is 0 when idle, otherwise the number of frames held counting from 1 on press, and
     * bit 30 is set on release so that tickKeys clears the slot on the next frame.
     */
    private static int[] keyStates = new int[keyCodes.length];
    /**
     * Names indexed like the input modes: mode 0 capitalizes at the start or after a space, 1
     * enters digits, 2 keeps the table's upper case and 3 lowers it.
     */
    private static String[] modeLabels = new String[]{"Abc", "123", "ABC", "abc"};
    private static Canvas canvas = null;
    private static String text;
    private static int nextMode;
    private static boolean autoCommit = true;
    private static boolean limitEnforced = false;
    /**
     * Digit key code whose characters are being cycled, or -1; cycleIndex is the position in that
     * key's row of keyChars.
     */
    private static int cycleKey = -1;
    private static int cycleIndex;
    /**
     * Character shown but not yet added to text, or the marker "ABC_MODE", which getPendingText
     * reports as empty.
     */
    private static String pendingText;
    /**
     * Time since the last text key, in the units of update's dt; 1000 or more ends a cycle and
     * lets the pending character be committed.
     */
    private static int holdTime;
    private static int lastKeyCode = 0;
    private static int lastAction = 0;
    /**
     * Time any digit key has been held, reset on release; above 1000 the held digit itself is
     * entered.
     */
    private static int heldTime = 0;
    /**
     * Code of the key currently down, before remapping, or -1 after a release.
     */
    private static int lastRawKey = -1;
    /**
     * Set by '#' so that the next timeout applies a mode or symbol selection instead of committing
     * a character.
     */
    private static boolean multiTapPending = false;
    /**
     * Selection advanced by '#': values below 4 pick a mode from modeLabels, and higher values
     * pick a character from the current key's row.
     */
    private static int modeIndex = 1;
    private static boolean modeEnabled = true;
    private static int pressState = 0;
    /**
     * Characters for the digit keys 0 to 9, indexed by digit; each quick press of the same key
     * moves one place along its row.
     */
    private static final char[][] keyChars = new char[][]{
            {' ', '0'},
            {'1', '.', ':', '!', '@', '#', '$', '%', '^', '&', '*', '?', '-', '_', '~'},
            {'A', 'B', 'C', '2', 'Ä', 'À', 'Á', 'Â', 'Ã', 'Å', 'Æ', 'Ç'},
            {'D', 'E', 'F', '3', 'È', 'É', 'Ê', 'Ë'},
            {'G', 'H', 'I', '4', 'Ì', 'Í', 'Î', 'Ï'},
            {'J', 'K', 'L', '5'},
            {'M', 'N', 'O', '6', 'Ö', 'Ò', 'Ó', 'Ô', 'Õ', 'Ñ'},
            {'P', 'Q', 'R', 'S', '7', 'ß'},
            {'T', 'U', 'V', '8', 'Ü', 'Ù', 'Ú', 'Û'},
            {'W', 'X', 'Y', 'Z', '9', 'Ý'}
    };
    /**
     * Input mode in use, 0 after beginInput and -1 after takeText; the value 4 defers to nextMode.
     */
    private static int repeatIndex = -1;
    private static int maxLength;

    public static boolean isKeyHeld(int key) {
        // Masking off bit 30 keeps a key that was pressed and released within one frame readable
        // until the next tickKeys.
        if ((keyStates[key] & 0xBFFFFFFF) > 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressedOnce(int key) {
        // A count of exactly 1 means the key went down since the last tickKeys.
        if ((keyStates[key] & 0xBFFFFFFF) == 1) {
            return true;
        }
        return false;
    }

    public static boolean hasKeyJustPressed() {
        int idx = 0;
        for (int len = keyStates.length; idx < len; idx++) {
            if ((keyStates[idx] & 0xBFFFFFFF) == 1) {
                return true;
            }
        }
        return false;
    }

    public static void tickKeys() {
        // bit 30 marks a released key; the low bits count the frames it has been held
        for (int i = 0; i < keyStates.length; i++) {
            if (keyStates[i] > 0) {
                if ((keyStates[i] & 0x40000000) == 0) {
                    int[] map = keyStates;
                    // A held key counts up once per frame, e.g. 1 on the press frame and 2 on the
                    // next.
                    map[i]++;
                } else {
                    keyStates[i] = 0;
                }
            }
        }
        // A raw key not read by update() before this point is dropped, so update() must run before
        // tickKeys in the same frame.
        lastKeyCode = 0;
    }

    public static void pressKey(int keyCode) {
        // The code is kept before remapping, so the long-press check in update() compares it with
        // the digit codes 48 to 57.
        lastRawKey = keyCode;

        // Codes -16 and -204 are treated as -8, -202 as -6 and -203 as -7, so these alternative
        // codes reach the same slots.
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

        int gameAction;
        if ((gameAction = mapGameAction(keyCode)) != -1) {
            lastAction = gameAction;
            // A key may fill both a game-action slot and a key-code slot; writing 1 also clears a
            // release bit that has not been ticked yet.
            keyStates[gameAction] = 1;
        }

        lastKeyCode = keyCode;

        int keyIndex;
        if ((keyIndex = findKeyIndex(keyCode)) >= 0 && keyIndex < keyCount) {
            keyStates[keyIndex] = 1;
        }
    }

    public static void releaseKey(int keyCode) {
        heldTime = 0;
        lastRawKey = -1;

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

        int gameAction;
        if ((gameAction = mapGameAction(keyCode)) != -1) {
            int[] map = keyStates;
            // Release only sets bit 30; the held count survives until tickKeys resets the slot.
            map[gameAction] = 0x40000000 | map[gameAction];
        }

        int keyIndex;
        if ((keyIndex = findKeyIndex(keyCode)) >= 0 && keyIndex < keyCount) {
            int[] map = keyStates;
            map[keyIndex] = 0x40000000 | map[keyIndex];
        }
    }

    private static int findKeyIndex(int keyCode) {
        // The search starts at slot 9, because slots 0 to 8 are reached only through
        // mapGameAction.
        for (int i = 9; i < keyCount; i++) {
            if (keyCode == keyCodes[i]) {
                return i;
            }
        }
        return -1;
    }

    private static int mapGameAction(int keyCode) {
        int gameAction = -1;
        try {
            // A failing lookup, such as for an unknown code or before setCanvas, leaves -1.
            gameAction = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }

        // Codes -6, -7 and 998 never count as game actions, so they reach only their own slots.
        if (keyCode == -6 || keyCode == 998 || keyCode == -7) {
            gameAction = -1;
        }

        if (-1 != gameAction) {
            // Translates the Canvas constants to slot indices, e.g. UP (1) to 2 and DOWN (6) to 3;
            // any other action, including 0 for none, becomes -1.
            switch (gameAction) {
                case 1:
                    gameAction = 2;
                    break;
                case 2:
                    gameAction = 0;
                    break;
                case 5:
                    gameAction = 1;
                    break;
                case 6:
                    gameAction = 3;
                    break;
                case 8:
                    gameAction = 4;
                    break;
                case 9:
                    gameAction = 5;
                    break;
                case 10:
                    gameAction = 6;
                    break;
                case 11:
                    gameAction = 7;
                    break;
                case 12:
                    gameAction = 8;
                    break;
                default:
                    gameAction = -1;
                    break;
            }
        }

        switch (gameAction) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return gameAction;
            default:
                return -1;
        }
    }

    public static void setCanvas(Canvas canvas) {
        KeyInputHandler.canvas = canvas;
    }

    public static void beginInput(String initialText, int maxLen, int mode, boolean limitRemoval) {
        text = initialText;
        maxLength = maxLen;
        repeatIndex = 0;
        nextMode = 0;
        cycleKey = -1;
        cycleIndex = 0;
        pendingText = null;
        // Starting at 1000 stops the first digit press from counting as a repeat of an earlier
        // key.
        holdTime = 1000;
        lastKeyCode = 0;
        lastAction = 0;
        limitEnforced = false;
        autoCommit = true;
        modeEnabled = true;
        pressState = 0;
        // Left true, so typing at maxLength replaces the last character instead of being refused.
        limitEnforced = true;
    }

    public static String takeText() {
        // A character still cycling is committed first, so the result holds everything that was
        // shown.
        if (pendingText != null) {
            commitPending();
        }

        repeatIndex = -1;

        return text;
    }

    public static String getText() {
        return text;
    }

    private static int getInputMode() {
        if (repeatIndex == 4) {
            return nextMode;
        }
        return repeatIndex;
    }

    private static String getCurrentChar() {
        String key = null;
        if (cycleKey != -1 && pendingText != null) {
            int mode = getInputMode();

            // Yields the whole row for the key being cycled, or just the digit in mode 1, with the
            // mode's case applied; e.g. key 50 gives the row starting "ABC2", and its length sizes
            // the '#' selection range.
            if (cycleKey == 48 || (cycleKey >= 48 && cycleKey <= 57)) {
                int index = cycleKey - 48;
                if (mode == 1) {
                    key = String.valueOf(index);
                } else {
                    key = String.valueOf(keyChars[index]);
                }
                if (mode == 3) {
                    key = key.toLowerCase();
                } else if (mode == 0) {
                    key = applyCase(key);
                }
            }
        }
        return key;
    }

    public static String getPendingText() {
        if (pendingText != null && pendingText.equals("ABC_MODE")) {
            return "";
        }
        return pendingText;
    }

    private static void commitPending() {
        // At the length limit, the last character is overwritten with the first character of
        // pendingText, e.g. maxLength 3, text "ABC" and pending "D" give "ABD"; otherwise the
        // pending text is appended. pendingText must be non-null.
        if (limitEnforced && text.length() == maxLength) {
            char[] chars = text.toCharArray();
            char c = pendingText.toCharArray()[0];
            chars[text.length() - 1] = c;
            text = "";
            for (int i = 0; i < chars.length; i++) {
                text += chars[i];
            }
        } else {
            text += pendingText;
        }
        pendingText = null;
        multiTapPending = false;
    }

    private static String applyCase(String ch) {
        int length = text.length();
        // Upper case at the start of the text or after a space and lower case otherwise, e.g.
        // after "Hi" the next letter is lower and after "Hi " it is upper.
        if (length > 0 && text.charAt(length - 1) != ' ') {
            ch = ch.toLowerCase();
        } else {
            ch = BitmapFont.toUpperCase(ch);
        }
        return ch;
    }

    public static boolean update(long dt) {
        // The last key and action are read and cleared, so each press is acted on by one update()
        // call only.
        int key = lastKeyCode;
        int action = lastAction;
        lastKeyCode = 0;
        lastAction = 0;

        boolean hasNav = false;
        // Slots 12 to 21 are the digit keys, so heldTime grows only while a digit is down.
        for (int i = 12; i <= 21; i++) {
            if ((keyStates[i] & 0xBFFFFFFF) > 0) {
                hasNav = true;
                break;
            }
        }

        if (hasNav) {
            heldTime = (int) (heldTime + dt);
        }

        if (heldTime > 1000) {
            // A digit held for more than 1000 replaces the cycling character with the digit itself
            // and commits it, e.g. holding 2 enters "2" rather than "A".
            if (lastRawKey >= 0 && getCurrentChar() != null && lastRawKey >= 48 && lastRawKey <= 57 && (pendingText = String.valueOf(lastRawKey - 48)) != null) {
                commitPending();
                lastRawKey = -1;
                return true;
            }
        }

        // After 1000 with no new text key, the pending character is committed; after a '#' press,
        // modeIndex is applied instead, either as the next mode or, from 4 up, as an index into
        // the current key's row.
        if (pendingText != null || multiTapPending) {
            holdTime = (int) (holdTime + dt);

            if (holdTime >= 1000) {
                if (!multiTapPending) {
                    commitPending();
                } else if (modeIndex < modeLabels.length) {
                    nextMode = modeIndex;
                    pendingText = null;
                    // modeIndex wraps within the 4 modes, e.g. 3 goes to 0.
                    modeIndex = (modeIndex + 1) % modeLabels.length;
                } else {
                    // For example, modeIndex 6 picks row index 2 and then becomes 7 % 4 = 3.
                    int idx = modeIndex - modeLabels.length;
                    String s = getCurrentChar();
                    if (s != null) {
                        char[] chars = s.toCharArray();
                        char ch = chars[idx];
                        pendingText = String.valueOf(ch);
                        commitPending();
                    }
                    modeIndex = (modeIndex + 1) % modeLabels.length;
                }
                multiTapPending = false;

            }

        }

        // Either code deletes: a pending character is dropped first, otherwise the last committed
        // character; empty text is left unchanged.
        if (key == -7 || key == -8) {

            if (pendingText != null) {
                pendingText = null;
            } else {
                if (text.length() > 0) {
                    text = text.substring(0, text.length() - 1);
                }
            }

            cycleIndex = 0;
            cycleKey = -1;

            return true;

        } else if (key == 35 && modeEnabled) {

            // A '#' within 1000 of the previous key advances modeIndex, wrapping over the 4 modes
            // plus one place per character of the current row, e.g. 4 + 12 = 16 places for key 2.
            if (holdTime < 1000) {
                String s;
                int sLen = 0;

                if ((s = getCurrentChar()) != null) {
                    sLen = s.toCharArray().length;
                }

                modeIndex = (modeIndex + 1) % (modeLabels.length + sLen);
            }

            multiTapPending = true;
            holdTime = 0;
            if (key == 48 || (key >= 48 && key <= 57)) {
                pendingText = "ABC_MODE";
                cycleKey = key;
            } else {
                cycleKey = -1;
                pendingText = null;
            }
            return true;

        } else if (key == 48 || (key >= 48 && key <= 57)) {

            int val = key - 48;
            int oldCycle = cycleKey;

            // Pressing the same digit within 1000 moves to the next character of its row and
            // wraps, e.g. three quick presses of 2 give A, B, then C; in digit mode the index
            // stays 0.
            if (key == oldCycle && holdTime < 1000) {
                if (getInputMode() == 1) {
                    cycleIndex = 0;
                } else {
                    cycleIndex = (cycleIndex + 1) % keyChars[val].length;
                }
            } else {
                // A different key, or the same key after the timeout, commits the previous
                // character unless a '#' selection is waiting.
                if (pendingText != null && !multiTapPending) {
                    commitPending();
                }

                cycleIndex = 0;
            }

            int textLen = text.length();
            // With limitEnforced set, the key is accepted even at maxLength, and commitPending
            // then replaces the last character.
            if (textLen < maxLength || limitEnforced) {

                pendingText = String.valueOf(keyChars[val][cycleIndex]);

                int mode = getInputMode();

                if (mode == 3) {

                    pendingText = pendingText.toLowerCase();

                } else if (mode == 0) {

                    pendingText = applyCase(pendingText);

                } else if (mode == 1) {

                    if (val < 0 || val >= 10) {
                        cycleKey = -1;
                        pendingText = null;
                        return true;
                    }

                    pendingText = String.valueOf(val);

                }

                // In digit mode there is nothing to cycle, so the digit is committed at once while
                // autoCommit is set.
                if (keyChars[val].length == 1 || mode == 1) {
                    if (autoCommit) {
                        commitPending();
                    } else if (cycleKey == key) {
                        String s = pendingText;
                        commitPending();
                        pendingText = s;
                    }
                }
            } else {
                pendingText = null;
            }

            // Recording the key and zeroing holdTime starts the timeout for this character.
            cycleKey = key;
            holdTime = 0;
            multiTapPending = false;

            return true;

        } else {

            if (!modeEnabled && key == 35) {
                text.indexOf(44);
            }

            // Action 1 is the remapped RIGHT game action; setting holdTime to 1000 makes the next
            // update() commit the pending character, and the next digit starts a new one.
            if (action == 1) {

                holdTime = 1000;

                return true;
            }
        }

        // false tells the caller that the key was not used for text entry.
        return false;
    }
}
