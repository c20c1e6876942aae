/*
 * Shows the player's log messages in a fixed list panel each time the state is entered, with a
 * header line on the first such entry in the process or whenever the log is empty. Key 10 (only
 * when canContinue) sends a skip packet, queues this state and opens the menu, and sets closing so
 * that the next onEnter hides the panel and clears the log instead of rebuilding it. Keys 9 or 4
 * close the panel right away the same way.
 */
import java.util.Vector;

// Screen that lists the player's log messages.
public final class OptionsScreen extends GameState3
{
    /**
     * Static, so it is shared by every instance: the header appears once per process while the log
     * has messages, but every time the log is empty.
     */
    static private boolean shown = false;

    private ListPanel2 menuBox;

    /**
     * Set just before the menu opens, so coming back to this state goes straight to returnToMenu.
     */
    private boolean closing = false;
    private boolean canContinue;

    public OptionsScreen(Entity id)
    {
        super(id, true);
    }


    public final void onEnter()
    {
        if (closing) {
            returnToMenu();
            return;
        }

        // Both checks must pass; this same flag also gates key 10 in handleInput.
        canContinue = player.hasCount(4) && player.needsRefresh();
        CatanCanvas.setStates(6, canContinue ? 7 : -1);

        menuBox = ListPanel2.createFixedHorizontal(Strings.getString(213), GameCanvas.centerX, GameCanvas.centerY, HintPopup2.width, 3, CatanCanvas.layoutMetrics);
        Vector msgs = player.getLog();
        int n = msgs.size();
        if (n == 0 || !shown) {
            menuBox.addItem(MenuItem2.textItem(Strings.getString(214)));
            if (n > 0) {
                // Blank row between the header and the first message.
                menuBox.addItem(MenuItem2.textItem(""));
            }
            shown = true;
        }
        for (int i = 0; i < n; i++) {
            String msg = (String)msgs.elementAt(i);
            menuBox.addItem(MenuItem2.textItem(msg));
        }
        menuBox.show();

        GameFlow.clearPlans();
    }


    public final void update()
    {
    }


    public final void handleInput()
    {
        if (menuBox.isShown()) {
            if (KeyInput.isJustPressed(10) && canContinue) {
                GameFlow.sendSkipPacket(player);
                GameFlow.queueStep(this);
                openMenu();
                closing = true;
                return;
            }
            else if (KeyInput.isJustPressed(9) || KeyInput.isJustPressed(4)) {
                returnToMenu();
                return;
            }
            menuBox.handleKeys();
        }
    }


    public final void openMenu()
    {
        menuBox.hide();
        super.openMenu();
    }


    /**
     * Hides the panel, sends the clear packet and empties the log, so the messages shown are not
     * listed again next time.
     */
    private void returnToMenu()
    {
        menuBox.hide();
        GameFlow.sendClearPacket(player);
        player.clearLog();
    }
}
