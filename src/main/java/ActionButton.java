/**
 * Menu item whose perform queues a HumanTurnState built with this item.
 */
public final class ActionButton extends MenuItem
{
    public ActionButton(String text, int mode, int ws, int ls)
    {
        super(text, 0, mode, ws, ls);
    }

    public final void perform()
    {
        SessionManager.queueState(new HumanTurnState(this));
    }
}
