/**
 * A two-stage list viewer. State 0 shows a menu of the names in string array 54, and when
 * menuBox.handleKeys returns true the screen moves to state 1, which shows the matching entry of
 * array 55 in a full-screen text panel. In state 1 keys 0 and 1 step to the previous or next
 * entry, clamped to the list, and keep the menu selection in step. Key 10 goes back one stage;
 * from state 0 it hides the menu and sets done.
 */
public final class SelectionScreen {

    private final MenuItem2 title;
    private final ListPanel2 textBox;
    private ListPanel2 menuBox;
    private String[] names;
    private String[] descriptions;
    private int state;
    private boolean done;

    public SelectionScreen() {
        title = MenuItem2.textItem("");
        ListPanel2 layout;
        (layout = ListPanel2.createHorizontal("", 2, 2, GameCanvas.screenWidth - 4, GameCanvas.screenHeight - CatanCanvas.playerBarHeight() - 4, CatanCanvas.layoutMetrics)).addItem(title);
        textBox = layout;
        state = 0;
        names = Strings.getStringArray(54);
        descriptions = Strings.getStringArray(55);
        // Must come after names is loaded, because createMenu reads it; descriptions needs at
        // least as many entries as names.
        menuBox = createMenu(Strings.getString(65));
    }

    public final boolean isDone() {
        return done;
    }

    public final void start() {
        // setState(0) also resets done to false, so a finished screen can be started again.
        setState(0);
    }

    public final void update() {
        switch (state) {
            case 0:

                if (KeyInput.isJustPressed(10)) {
                    releaseState();
                    done = true;
                } else {
                    if (menuBox.handleKeys()) {
                        setState(1);
                    }
                }
                break;
            case 1:

                if (KeyInput.isJustPressed(10)) {
                    setState(0);
                } else if (KeyInput.isJustPressed(0)) {
                    // Clamping keeps the index in range: key 0 at entry 0 stays on 0, and key 1 at
                    // the last entry stays there.
                    int nextIndex = Math.max(0, menuBox.getSelectedIndex() - 1);
                    select(nextIndex);
                    menuBox.setSelectedIndex(nextIndex);
                } else if (KeyInput.isJustPressed(1)) {
                    int nextIndex = Math.min(menuBox.getItemCount() - 1, menuBox.getSelectedIndex() + 1);
                    select(nextIndex);
                    menuBox.setSelectedIndex(nextIndex);
                } else {
                    textBox.handleKeys();
                }
                break;
        }
    }

    private void setState(int nextState) {
        // The current state's panel is always hidden before the next one is shown.
        releaseState();

        switch (nextState) {
            case 0:
                menuBox.show();
                CatanCanvas.setSelectedA(0);
                CatanCanvas.setSelectedB(3);
                done = false;
                break;
            case 1:
                select(menuBox.getSelectedIndex());
                textBox.show();
                CatanCanvas.setSelectedA(-1);
                CatanCanvas.setSelectedB(3);
                break;
        }

        state = nextState;
    }

    private void select(int i) {
        textBox.title = names[i];
        title.text = descriptions[i];
        // The panel is reset after its title and text change, so it starts fresh on the new entry.
        textBox.reset();
    }

    private void releaseState() {
        switch (state) {
            case 0:
                menuBox.hide();
                break;
            case 1:
                textBox.hide();
                break;
        }
    }

    private ListPanel2 createMenu(String title) {
        ListPanel2 info = new ListPanel2(title, GameCanvas.centerX, GameCanvas.centerY, 3, CatanCanvas.layoutMetrics);
        for (int i = 0; i < names.length; ++i) {
            info.addItem(MenuItem2.imageItem(null, names[i]));
        }
        return info;
    }
}
