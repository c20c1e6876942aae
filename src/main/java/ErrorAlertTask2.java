/*
 * Runnable that shows a modal error alert titled "Error", with string 0 as its text and no
 * timeout, plus an ExitCommandListener that reaches the midlet through the static getOwner.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

final class ErrorAlertTask2 implements Runnable {

    private final MainMidlet2 owner;
    private final Display display;

    ErrorAlertTask2(MainMidlet2 owner, Display display) {
        this.owner = owner;
        this.display = display;
    }

    public final void run() {
        // create & show alert box
        final String text = Strings.getString(0);
        Alert alert;
        (alert = new Alert("Error", text, null, AlertType.ERROR)).setTimeout(Alert.FOREVER);
        // When a screen is showing, it is passed as the screen to show after the alert; otherwise
        // the alert simply becomes current.
        if (display.getCurrent() != null) {
            display.setCurrent(alert, display.getCurrent());
        } else {
            display.setCurrent(alert);
        }
        alert.setCommandListener(new ExitCommandListener(this));
    }

    static MainMidlet2 getOwner(ErrorAlertTask2 task) {
        return task.owner;
    }
}
