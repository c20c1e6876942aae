/**
 * A GameState3 with two sub-states. In the level state, keys 10, 12 and 19 queue a TradeMenu (with
 * 1, 4 or 2) at the front of GameFlow before opening the menu, key 9 shows a dialog, 23 opens the
 * menu, 22 switches to the battle state, and other input goes to the cache's moveByKeys. In the
 * battle state key 10 returns to the level state and other input goes to the session. setState
 * hides the session when leaving the battle state and shows it on entering.
 */
public final class MainMenuScreen extends GameState3 {

    private static final int STATE_LEVELS = 0;
    private static final int STATE_BATTLE = 1;

    private int state = STATE_LEVELS;

    public MainMenuScreen(Entity player) {
        super(player, true);
    }

    public final void onEnter() {
        // Entering always starts in the level state and clears the renderer's selection.
        setState(STATE_LEVELS);
        GameFlow.getRenderer().clearSelection();
    }

    public final void handleInput() {

        switch (state) {

            case STATE_LEVELS:

                // check for pressed keys

                if (KeyInput.isJustPressed(10)) {
                    TradeMenu theMenu;
                    GameFlow.queueStepFirst(theMenu = new TradeMenu(player, this, false, 1, false));
                    openMenu();
                } else if (KeyInput.isJustPressed(9)) {
                    CatanCanvas.showDialog(Strings.getString(88), Strings.getString(202));
                } else if (KeyInput.isJustPressed(23)) {
                    openMenu();
                } else if (KeyInput.isJustPressed(22)) {
                    setState(STATE_BATTLE);
                } else if (KeyInput.isJustPressed(12)) {
                    TradeMenu theMenu;
                    GameFlow.queueStepFirst(theMenu = new TradeMenu(player, this, false, 4, false));
                    openMenu();
                } else if (KeyInput.isJustPressed(19)) {
                    TradeMenu theMenu;
                    GameFlow.queueStepFirst(theMenu = new TradeMenu(player, this, false, 2, false));
                    openMenu();
                } else {
                    GameFlow.getCache().moveByKeys();
                }

                break;

            case STATE_BATTLE:

                // check fo pressed key and update battle screen

                if (KeyInput.isJustPressed(10)) {
                    setState(STATE_LEVELS);
                } else {
                    CatanCanvas.getSession().handleInput();
                }
                break;
        }
    }

    /**
     * Acts only in the battle state, where it renders the session.
     */
    protected final void onExit() {
        switch (state) {
            case STATE_BATTLE:
                CatanCanvas.getSession().render();
                break;
        }
    }

    public final void openMenu() {
        // TradeMenu.clearFlags runs after the base class has opened the menu.
        super.openMenu();
        TradeMenu.clearFlags();
    }

    private void setState(int nextState) {

        // send exit event

        switch (state) {
            case STATE_BATTLE:
                CatanCanvas.getSession().setVisible(false);
                break;
        }

        // setup current state

        switch (nextState) {
            case STATE_LEVELS:
                TradeMenu.updateFlags(1);
                CatanCanvas.setSelectedA(2);
                CatanCanvas.setSelectedB(5);
                break;
            case STATE_BATTLE:
                TradeMenu.updateFlags(5);
                CatanCanvas.getSession().setUnit(player, false);
                CatanCanvas.getSession().setVisible(true);
                break;
        }

        state = nextState;
    }
}
