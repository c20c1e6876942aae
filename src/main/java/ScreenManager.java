/*
 * Keeps a static stack of screens whose top sits at index 0, plus one live widget built from that
 * top screen. push queues a screen behind the others and shows it only when the stack was empty,
 * while pushFront hides the current widget and puts the new screen on top. update feeds input to
 * the top widget and closes the top screen on certain keys, and closing reports the screen's type
 * to each registered Controller through setLevel, setMode or setSpeed depending on how it closed.
 * Icons are saved on each push and restored when the last screen closes or pop finds the stack
 * empty.
 */
import java.util.Vector;

public final class ScreenManager {
    private static final Vector screens = new Vector();
    /**
     * Whenever screens is not empty this is the widget built from element 0; null otherwise.
     */
    private static MenuPanel currentScreen = null;
    private static final Vector listeners = new Vector();

    public static void addListener(Controller listener) {
        // A listener is registered at most once.
        if(!listeners.contains(listener)) {
            listeners.addElement(listener);
        }

    }

    public static void removeListener(Controller listener) {
        listeners.removeElement(listener);
    }

    public static void clearListeners() {
        listeners.removeAllElements();
    }

    private static void startCurrent() {
        currentScreen = ((Anchored)screens.elementAt(0)).createWidget();
        currentScreen.show();
    }

    public static void push(Anchored screen) {
        CarcassonneCanvas.saveIcons();
        screens.addElement(screen);
        if(screens.size() == 1) {
            startCurrent();
        }

    }

    public static void pushFront(Anchored screen) {
        CarcassonneCanvas.saveIcons();
        if(!screens.isEmpty()) {
            currentScreen.hide();
            screens.insertElementAt(screen, 0);
        } else {
            screens.addElement(screen);
        }

        startCurrent();
    }

    public static void pop() {
        finishTop(-1);
    }

    // Removes the top screen and reports its type to the listeners according to how it was closed.
    private static void finishTop(int result) {
        if(!screens.isEmpty()) {
            // The type is read before removal so listeners get the closed screen's type.
            int type = ((Anchored)screens.elementAt(0)).getType();
            currentScreen.hide();
            screens.removeElementAt(0);
            currentScreen = null;
            if(screens.size() > 0) {
                startCurrent();
            } else {
                CarcassonneCanvas.restoreIcons();
            }

            // Result 0 calls setLevel, 1 setMode and 2 setSpeed; pop passes -1 and notifies no
            // one.
            for(int index = 0; index < listeners.size(); ++index) {
                if(result == 0) {
                    ((Controller)listeners.elementAt(index)).setLevel(type);
                } else if(result == 1) {
                    ((Controller)listeners.elementAt(index)).setMode(type);
                } else if(result == 2) {
                    ((Controller)listeners.elementAt(index)).setSpeed(type);
                }
            }

        } else {
            CarcassonneCanvas.restoreIcons();
        }
    }

    public static boolean hasScreens() {
        if(screens.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isTopMenu() {
        // Type 10 marks a screen that closes on any key just pressed.
        if(hasScreens() && ((Anchored)screens.elementAt(0)).getType() == 10) {
            return true;
        } else {
            return false;
        }
    }

    public static void refreshTop() {
        if(hasScreens()) {
            CarcassonneCanvas.setIcons(0, ((Anchored)screens.elementAt(0)).getHeight());
        }

    }

    public static boolean update(boolean force) {
        if(hasScreens()) {
            // The top widget sees input first; true means the input was used and nothing else is
            // checked.
            if(currentScreen.handleInput()) {
                return true;
            }

            if(isTopMenu() && KeyInputHandler.hasKeyJustPressed()) {
                finishTop(0);
                return true;
            }

            // With force set, handlePanelKey is not called; otherwise the keys below are checked
            // only when it reports the key unhandled.
            if(force || !SessionManager.handlePanelKey()) {
                // A non-selectable screen closes with result 0 on key 9 or 4; a selectable one
                // closes with result 2 on key 10 or result 1 on key 9 or 4.
                if(!((Anchored)screens.elementAt(0)).isSelectable()) {
                    if(KeyInputHandler.isKeyPressedOnce(9) || KeyInputHandler.isKeyPressedOnce(4)) {
                        finishTop(0);
                        return true;
                    }
                } else {
                    if(KeyInputHandler.isKeyPressedOnce(10)) {
                        finishTop(2);
                        return true;
                    }

                    if(KeyInputHandler.isKeyPressedOnce(9) || KeyInputHandler.isKeyPressedOnce(4)) {
                        finishTop(1);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static void updateTop() {
        // Hands the live widget to the top screen's placeOn.
        if(hasScreens()) {
            ((Anchored)screens.elementAt(0)).placeOn(currentScreen);
        }

    }
}
