/*
 * Closes the application through destroyApp(false) on the owner fetched from the stored MIDlet
 * whenever an EXIT (7), OK (4) or CANCEL (3) command fires.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ExitCommandListener implements CommandListener {
  private final ErrorAlertTask2 midlet;

  ExitCommandListener(ErrorAlertTask2 midlet) {
    this.midlet = midlet;
  }

  public final void commandAction(Command command, Displayable displayable) {
    int n;
    if (((n = command.getCommandType()) == 7) || (n == 4) || (n == 3)) {
      ErrorAlertTask2.getOwner(this.midlet).destroyApp(false);
    }
  }
}
