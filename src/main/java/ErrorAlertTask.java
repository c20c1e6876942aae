/*
 * Runnable that shows a modal error alert with locale string 0 as its text and hands the alert's
 * commands to a CommandHandler, which can reach the midlet through getMidlet.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

final class ErrorAlertTask implements Runnable {

	private final Display display;
	
	private final MainMidlet midlet;

	ErrorAlertTask(MainMidlet midlet, Display display) {
		this.midlet = midlet;
		this.display = display;
	}

	public final void run() {
		String message = LocaleStrings.getString(0);
		Alert alert = new Alert("Error", message, 
				null, AlertType.ERROR);

		// -2 is Alert.FOREVER, so the alert stays up until a command is chosen.
		alert.setTimeout(-2);
		
		// Passing the current screen as the next displayable returns to it after the alert; when
		// nothing is shown, the alert is set on its own.
		if (display.getCurrent() != null) {
			display.setCurrent(alert, display.getCurrent());
		} else {
			display.setCurrent(alert);
		}
		alert.setCommandListener(new CommandHandler(this));
	}
	
	static MainMidlet getMidlet(ErrorAlertTask errorAlert)
	{
		return errorAlert.midlet;
	}
}
