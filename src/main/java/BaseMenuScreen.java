/**
 * Base for menu screens. Entering hides the panel returned by SessionManager.getAudio().
 * Dismissing runs onExit first, then shows that panel again if it is not null.
 */
public abstract class BaseMenuScreen extends GameState2
{
    public BaseMenuScreen()
    {
        super(true);
    }

    @Override
    public void enter()
    {
        SessionManager.getAudio().setHidden(true);
    }

    @Override
    public void onExit()
    {
        super.onExit();
    }

    @Override
    public void onDismiss()
    {
        onExit();

        FollowerPanel panel = SessionManager.getAudio();

        if (panel != null)
            panel.setHidden(false);
    }
}
