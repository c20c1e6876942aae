/*
 * Closes the MIDlet returned by ErrorAlertTask.getMidlet through destroyApp(false) when an EXIT,
 * OK or CANCEL command fires; other command types are ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CommandHandler implements javax.microedition.lcdui.CommandListener
{

	private final ErrorAlertTask e;

	CommandHandler(final ErrorAlertTask e)
	{
		this.e = e;
	}

	public final void commandAction(final Command c, final Displayable d)
	{
		int type;
		if ((type = c.getCommandType()) == Command.EXIT || type == Command.OK || type == Command.CANCEL)
			ErrorAlertTask.getMidlet(e).destroyApp(false);
	}
}
