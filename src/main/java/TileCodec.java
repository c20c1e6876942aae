/*
 * Runs a player-setup screen over four player slots whose kinds, names, card ids and class choices
 * live in static fields, so they outlive any instance. update and render both dispatch on mode;
 * switchMode first calls commitMode to store the edits of the mode being left, then seeds the
 * shared cursor and current text for the next mode. The menu holds two fixed items followed by the
 * four slot items, so slot i is at menu index i + 2. save and load write and read the statics in
 * one fixed order, and the constructor needs them filled by load or resetDefaults first.
 * buildClassSlots and getItemLabels turn the non-empty slots into the forms used elsewhere.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player setup screen.
 *
 * <p>The menu lists four player slots; each slot holds a named player, one of eight classes, or
 * nothing. Further modes pick a class from a carousel with its three stat rows, and enter the
 * name of a slot, the default name or the last name.
 *
 * <p>Slot settings and names are kept in static fields; {@link #save(DataOutputStream)} and
 * {@link #load(DataInputStream)} write and read them.
 *
 * <p>{@code buildClassSlots} and {@code getItemLabels} turn the slots into the {@link Vector}
 * and {@code String[]} forms used by the rest of the game.
 */
public final class TileCodec {

    /**
     * Passed as the second argument of KeyInput.startInput in both name-entry paths.
     */
    private static int gapPixels = 12;
    /**
     * One row per class, indexed by class index 0 to 7, which is also the carousel cursor range;
     * the three columns become the icon counts of the three stat rows and the three stat arguments
     * of classOption, so class 3 gives 4, 4 and 3.
     */
    private static final int[][] statTable = {
            {2, 1, 1},
            {5, 3, 2},
            {2, 5, 2},
            {4, 4, 3},
            {2, 4, 3},
            {3, 2, 4},
            {5, 3, 4},
            {2, 4, 5}};

    /**
     * Each item's value is the slot kind: 0 for a named player, 1 for a class, 2 for empty,
     * matching the option order string 124, 126, 127.
     */
    private MenuItem2[] slots = new MenuItem2[4];
    private static final String[] slotNames = new String[4];
    /**
     * Card id per slot, used as the cursor while that slot's name is edited and as its icon when
     * the slot holds a name.
     */
    private static final int[] slotValues = new int[4];
    /**
     * Persisted copy of each slot's kind; refreshItem copies the item value here and buildMenu
     * reads it back into the items.
     */
    private static final int[] slotFlags = new int[4];
    private String[] optionsFull;
    private String[] optionsShort;
    private final String[] yesNoLabels;
    private final String[] classNames;
    /**
     * Starts at the int default 0, which is MODE_MENU.
     */
    private int mode;
    private ListPanel2 menu;
    private MenuItem2 nameItem;
    private MenuItem2 backItem;
    /**
     * Slot index 0 to 3 chosen in the menu, read by switchMode and commitMode for the class and
     * name-field modes.
     */
    private int pendingSlot;
    /**
     * Class index 0 to 7 per slot.
     */
    private static int[] classIndexes = new int[4];
    /**
     * Carousel position shared by every mode, kept in 0 to 7 by moveCursor.
     */
    private static int cursor;
    /**
     * Text being shown or edited; commitMode copies it to the store of the mode being left.
     */
    private static String current;
    private boolean editing = false;
    private final BitmapFont2 font = CatanCanvas.splash;
    private final MenuRenderer2 layout = CatanCanvas.layoutMetrics;
    /**
     * Accumulated milliseconds that drive the blinking cursor in the name field.
     */
    private int blinkTick;
    private final int labelX;
    private final int valueX;
    private final int row1Y;
    private final int row2Y;
    private final int row3Y;
    private static String lastName;
    private static int lastId;
    private static String defaultName;
    private static int defaultId;

    /**
     * slotNames entries and defaultName are dereferenced here, so load or resetDefaults must have
     * run; null strings would throw a NullPointerException.
     */
    public TileCodec() {
        String[] names;
        names = Strings.getStringArray(66);
        // fill empty slot names from the string table
        for (int x = 0; x < slotNames.length; x++) {
            if (slotNames[x].length() == 0)
                slotNames[x] = names[x];
        }
        // init default name
        if (defaultName.length() == 0)
            defaultName = names[0];

        yesNoLabels = Strings.getStringArray(67);
        classNames = Strings.getStringArray(1);
        // Three kinds for slot 3, which may be empty; slots 1 and 2 get only name and class, and
        // slot 0 only name.
        optionsFull = new String[]{
                Strings.getString(124),
                Strings.getString(126),
                Strings.getString(127)};
        optionsShort = new String[]{
                Strings.getString(124),
                Strings.getString(126)};
        menu = buildMenu();
        // Rows are stacked from the layout's top offset: row1 is one line down, row2 (the
        // carousel) a further line plus half the arrow height, row3 another half arrow below;
        // labelX and valueX are the left and right margins.
        int arrowHalfHeight = CatanCanvas.getSymbolImage(21).getHeight() / 2;
        row1Y = layout.getSelected() + font.lineHeight;
        row2Y = row1Y + font.lineHeight + arrowHalfHeight;
        row3Y = row2Y + arrowHalfHeight;
        labelX = layout.getY();
        valueX = CatanCanvas.screenWidth - layout.getCount();
    }

    /**
     * Returns a new vector holding only the entities of type 2, in source order; src is not
     * changed and an empty input gives an empty vector.
     */
    public static Vector filterByKind(Vector src) {
        Vector out = new Vector();
        for (int i = 0; i < src.size(); i++) {
            Entity p = (Entity) src.elementAt(i);
            if (p.getType() == 2)
                out.addElement(p);
        }
        return out;
    }

    /**
     * nameItem and backItem are added before the slots so the slot items land at indexes 2 to 5,
     * which every "- 2" in this class relies on.
     */
    private ListPanel2 buildMenu() {
        ListPanel2 panel = new ListPanel2(
                Strings.getString(128), (CatanCanvas.centerX), (CatanCanvas.centerY), 3, CatanCanvas.layoutMetrics);

        nameItem = MenuItem2.imageItem(null, Strings.getString(129));
        backItem = MenuItem2.imageItem(null, Strings.getString(88));
        panel.addItem(nameItem);
        panel.addItem(backItem);

        slots[0] = MenuItem2.optionItem(slotNames[0], new String[]{Strings.getString(124)});
        slots[0].value = slotFlags[0];
        slots[1] = MenuItem2.optionItem(slotNames[1], optionsShort);
        slots[1].value = slotFlags[1];
        slots[2] = MenuItem2.optionItem(slotNames[2], optionsShort);
        slots[2].value = slotFlags[2];
        slots[3] = MenuItem2.optionItem(slotNames[3], optionsFull);
        slots[3].value = slotFlags[3];

        for (int i = 0; i < slots.length; i++)
            panel.addItem(slots[i]);

        return panel;
    }

    public static void styleItem(MenuItem2 item) {
        // show the default name with its card
        item.value = slotFlags[2];
        item.icon = CatanCanvas.getCardImage(defaultId, false);
        item.text = " " + defaultName;
    }

    public static String getDefaultName() {
        return defaultName;
    }

    public static int getDefaultId() {
        return defaultId;
    }

    public final void setMode(int m) {
        switchMode(m);
    }

    /**
     * In menu mode key 10 stores the menu state and switches the canvas to state 7; a change
     * reported by handleKeys either leaves for state 12 on nameItem, shows a dialog on backItem,
     * or relabels the changed slot.
     */
    public final void update() {
        switch (mode) {
            case MODE_MENU: {
                if (KeyInput.isJustPressed(10)) {
                    commitMode();
                    CatanCanvas.setState(7);
                    return;
                }
                boolean changed;
                if (changed = menu.handleKeys()) {
                    MenuItem2 selected;
                    if ((selected = menu.getSelectedItem()) == nameItem) {
                        commitMode();
                        CatanCanvas.setState(12);
                    } else if (selected == backItem) {
                        CatanCanvas.showDialog(Strings.getString(88),
                                Strings.getString(130));
                    } else {
                        refreshItem(menu.getSelectedIndex() - 2);
                    }
                } else
                    applySelection();
                // Confirm keys open an editor only when handleKeys reported no change: kind 0 goes
                // to the name field and kind 1 to the class carousel; kind 2 does nothing.
                if (!changed && (KeyInput.isJustPressed(9) ||
                        KeyInput.isJustPressed(4))) {
                    pendingSlot = menu.getSelectedIndex() - 2;
                    // name slot selected
                    if (menu.getSelectedItem().value == 0)
                        switchMode(MODE_NAME_FIELD);
                        // class slot selected
                    else if (menu.getSelectedItem().value == 1)
                        switchMode(MODE_CLASS_PICK);
                }
                break;
            }
            // Key 10 returns to the menu, and switchMode stores the cursor as the slot's class;
            // confirm shows a dialog titled with the class name and the yesNoLabels entry at the
            // cursor; arrow keys move the cursor and rename current.
            case MODE_CLASS_PICK:
                if (KeyInput.isJustPressed(10))
                    switchMode(MODE_MENU);
                else if (KeyInput.isJustPressed(9) || KeyInput.isJustPressed(4))
                    CatanCanvas.showDialog(current, yesNoLabels[cursor]);
                else if (moveCursor())
                    current = classNames[cursor];
                break;
            case MODE_NAME_FIELD:
                // While editing, confirm is taken only when KeyInput.tick returns false; empty
                // text shows a dialog, otherwise the entered text becomes current and the soft
                // keys go back to (4, 3).
                if (editing) {
                    String topText = KeyInput.getText();
                    if (!KeyInput.tick(CatanCanvas.tickTime) &&
                            (KeyInput.isJustPressed(9) || KeyInput.isJustPressed(4))) {
                        if (topText.length() < 1)
                            CatanCanvas.showDialog(Strings.getString(36),
                                    Strings.getString(37));
                        else {
                            current = KeyInput.endInput();
                            editing = false;
                            CatanCanvas.setStates(4, 3);
                        }
                    } else if (topText.length() < 1)
                        CatanCanvas.setSelectedA(2);
                    else
                        CatanCanvas.setSelectedA(0);
                } else {
                    // Outside editing, key 10 returns to the menu, storing name and card id;
                    // confirm starts text entry seeded with current; arrows pick the card.
                    if (KeyInput.isJustPressed(10))
                        switchMode(MODE_MENU);
                    else if (KeyInput.isJustPressed(9) || KeyInput.isJustPressed(4)) {
                        CatanCanvas.setStates(0, 8);
                        KeyInput.startInput(current, gapPixels, 4, true);
                        editing = true;
                    } else
                        moveCursor();
                }
                break;
            // The two modes share this code but swap keys: in MODE_ITEM_NAME key 10 starts editing
            // and confirm commits, while in MODE_DEFAULT_NAME confirm edits and key 10 commits.
            case MODE_DEFAULT_NAME:
            case MODE_ITEM_NAME:
                if (editing) {
                    String topText = KeyInput.getText();
                    if (!KeyInput.tick(CatanCanvas.tickTime) &&
                            (KeyInput.isJustPressed(9) || KeyInput.isJustPressed(4))) {
                        if (topText.length() < 1)
                            CatanCanvas.showDialog(Strings.getString(36),
                                    Strings.getString(37));
                        else {
                            current = KeyInput.endInput();
                            editing = false;
                            if (mode == MODE_ITEM_NAME)
                                CatanCanvas.setStates(0, 4);
                            else
                                CatanCanvas.setStates(4, 3);
                        }
                    } else if (topText.length() < 1)
                        CatanCanvas.setSelectedA(2);
                    else
                        CatanCanvas.setSelectedA(0);
                } else {
                    // Each mode restores its own soft keys after editing, matching those
                    // switchMode sets on entry: (0, 4) for MODE_ITEM_NAME and (4, 3) for
                    // MODE_DEFAULT_NAME.
                    if ((mode == MODE_ITEM_NAME &&
                            KeyInput.isJustPressed(10)) ||
                            (mode == MODE_DEFAULT_NAME &&
                                    (KeyInput.isJustPressed(9) || KeyInput.isJustPressed(4)))) {
                        CatanCanvas.setStates(0, 8);
                        KeyInput.startInput(current, gapPixels, 4, true);
                        editing = true;
                    } else if ((mode == MODE_ITEM_NAME &&
                            (KeyInput.isJustPressed(9) || KeyInput.isJustPressed(4))) ||
                            (mode == MODE_DEFAULT_NAME &&
                                    KeyInput.isJustPressed(10))) {
                        // refuse an empty name
                        if (current.length() == 0) {
                            CatanCanvas.showDialog(Strings.getString(36),
                                    Strings.getString(37));
                            return;
                        }
                        // commitMode stores current and cursor as the last or default name and id;
                        // mode itself is not changed here, so the check below still sees it.
                        commitMode();
                        if (mode == MODE_ITEM_NAME)
                            CatanCanvas.setState(20);
                        else
                            CatanCanvas.setState(6);
                    } else
                        moveCursor();
                }
                break;
        }
    }

    /**
     * Key 0 steps back and key 1 forward with wrap-around over eight: 0 back gives (0 - 1 + 8) % 8
     * = 7 and 7 forward gives 0. The true result tells callers to refresh dependent text.
     */
    private static boolean moveCursor() {
        if (KeyInput.isJustPressed(0)) {
            cursor = (cursor - 1 + 8) % 8;
            return true;
        } else if (KeyInput.isJustPressed(1)) {
            cursor = (cursor + 1) % 8;
            return true;
        }
        return false;
    }

    /**
     * Left soft key 4 marks a slot of kind 0 or 1 as editable, -1 a slot of kind 2, and 0 is kept
     * on nameItem and backItem; the right key is always 3.
     */
    private void applySelection() {
        int leftKey = 0;
        if (menu.getSelectedItem() != nameItem &&
                menu.getSelectedItem() != backItem) {
            final int kind;
            if ((kind = slots[menu.getSelectedIndex() - 2].value) == 0 || // name item selected
                    kind == 1)                                            // class item selected
                leftKey = 4;
            else
                leftKey = -1;
        }
        CatanCanvas.setStates(leftKey, 3);
    }

    /**
     * Rebuilds one slot's label from format 14 with a one-based number and its name, so slot index
     * 1 holding class 1 gets " 2" and classNames[1]. It also syncs slotFlags, and the empty kind
     * uses card 8, outside the carousel's 0 to 7 range.
     */
    private void refreshItem(int which) {
        String slotNo = " " + String.valueOf(which + 1), nm = "";
        slotFlags[which] = slots[which].value;
        switch (slots[which].value) {
            case 0:
                nm = slotNames[which];
                break;
            case 1:
                nm = classNames[classIndexes[which]];
                break;
            case 2:
                nm = Strings.getString(131);
        }
        final String strArr[] = {slotNo, nm};
        slots[which].text = Strings.buildString(14, strArr);
        if (slots[which].value == 0)
            slots[which].icon = CatanCanvas.getCardImage(slotValues[which], false);
        else if (slots[which].value == 1)
            slots[which].icon = CatanCanvas.getCardImage(classIndexes[which], false);
        else
            slots[which].icon = CatanCanvas.getCardImage(8, false);
    }

    /**
     * Menu mode draws only the title background; the class carousel hides its arrows while a
     * dialog is open, then shows the class name and three stat rows as icon runs.
     */
    public final void render() {
        Graphics g;
        g = CatanCanvas.graphics;
        switch (mode) {
            case MODE_MENU:
                CatanCanvas.drawTitleBackground();
                break;
            case MODE_CLASS_PICK:
                layout.paintFrame(g, 0, 0, CatanCanvas.screenWidth, CatanCanvas.screenHeight);
                layout.paintText(g, Strings.getString(137), 0, 0, CatanCanvas.screenWidth);
                font.drawString(g, Strings.getString(138),
                        (CatanCanvas.centerX), row1Y, Graphics.TOP | Graphics.HCENTER);
                drawSlotRow(!CatanCanvas.hasDialog());
                int y1 = row3Y;
                font.drawString(g, Strings.getString(136),
                        labelX, y1, Graphics.LEFT | Graphics.TOP);
                font.drawString(g, current, valueX, y1, Graphics.TOP | Graphics.RIGHT);
                // The stat block starts one and a half lines below the name row, so a 10-pixel
                // line gives a 15-pixel gap.
                y1 += font.lineHeight * 3 / 2;
                font.drawString(g, Strings.getString(139),
                        labelX, y1, Graphics.LEFT | Graphics.TOP);
                drawLives(statTable[cursor][0], y1);
                y1 += font.lineHeight;
                font.drawString(g, Strings.getString(140),
                        labelX, y1, Graphics.LEFT | Graphics.TOP);
                drawLives(statTable[cursor][1], y1);
                y1 += font.lineHeight;
                font.drawString(g, Strings.getString(141),
                        labelX, y1, Graphics.LEFT | Graphics.TOP);
                drawLives(statTable[cursor][2], y1);
                break;
            case MODE_DEFAULT_NAME:
            case MODE_ITEM_NAME:
            case MODE_NAME_FIELD:
                layout.paintFrame(g, 0, 0, CatanCanvas.screenWidth, CatanCanvas.screenHeight);
                layout.paintText(g, Strings.getString(132), 0, 0, CatanCanvas.screenWidth);
                font.drawString(g, Strings.getString(133),
                        (CatanCanvas.centerX), row1Y, Graphics.TOP | Graphics.HCENTER);
                drawSlotRow(!editing);
                // The input box spans the screen between both margins; its height is the layout's
                // top offset plus one line plus its limit, and text is clipped to one line
                // starting at twice the left margin.
                if (editing) {
                    final int inputPixels = layout.getY();
                    final int inputWidth = CatanCanvas.screenWidth -
                            layout.getY() -
                            layout.getCount();
                    final int inputHeight = layout.getSelected() + font.lineHeight +
                            layout.getLimit();
                    layout.paintFrame(g, inputPixels, row3Y, inputWidth, inputHeight);
                    layout.paintText(g, Strings.getString(134),
                            inputPixels, row3Y, inputWidth);
                    int currentPixels = inputPixels << 1;
                    final int inputTextY = row3Y + layout.getSelected();
                    g.setClip(currentPixels, inputTextY,
                            inputWidth - currentPixels, font.lineHeight);
                    final String top_text = KeyInput.getText();
                    // Width of the entered text without its trailing spacing, clamped at 0 so
                    // empty text does not move the cursor left.
                    final int top_pixels = Math.max(0, font.measure(top_text) - font.spacing);
                    // With 100 pixels of room and 130 needed for text plus cursor glyph, the start
                    // moves 30 pixels left, so only the tail shows inside the clip.
                    final int top_and_nav_pixels = top_pixels +
                            font.measure(Strings.getString(135));
                    // shift the text left so its end stays inside the field
                    if (top_and_nav_pixels > inputWidth - currentPixels)
                        currentPixels -= top_and_nav_pixels -
                                (inputWidth - currentPixels);
                    font.drawString(g, top_text, currentPixels, inputTextY,
                            Graphics.LEFT | Graphics.TOP);
                    if (KeyInput.getPendingChar() != null)
                        font.drawString(g, KeyInput.getPendingChar(),
                                currentPixels + top_pixels,
                                inputTextY, Graphics.LEFT | Graphics.TOP);
                    // blinkTick is pulled back by 500 once it passes 500, and the cursor glyph is
                    // drawn while it is below 250, so it is visible about half of each cycle.
                    blinkTick += CatanCanvas.tickTime;
                    if (blinkTick > 500)
                        blinkTick -= 500;
                    if (blinkTick < 250)
                        font.drawString(g, Strings.getString(135),
                                currentPixels + top_pixels,
                                inputTextY, Graphics.LEFT | Graphics.TOP);
                    // The clip is reset before the input mode name is drawn below the box's right
                    // edge, outside the text clip.
                    g.setClip(0, 0, CatanCanvas.screenWidth, CatanCanvas.screenHeight);
                    font.drawString(g, KeyInput.modeNames[KeyInput.getModeIndex()],
                            inputPixels + inputWidth, row3Y + inputHeight,
                            Graphics.TOP | Graphics.RIGHT);
                } else {
                    // A label and name that together fit the field are drawn at opposite margins;
                    // wider ones are drawn as one string clipped to the field width.
                    final int inputWidth = CatanCanvas.screenWidth -
                            layout.getY() -
                            layout.getCount();
                    final int nameYPixels = font.measure(Strings.getString(136) + " " +
                            current);
                    if (nameYPixels >= inputWidth) {
                        g.setClip(labelX, row3Y, inputWidth,
                                font.lineHeight);
                        font.drawString(g, Strings.getString(136) + " " +
                                current, labelX, row3Y,
                                Graphics.LEFT | Graphics.TOP);
                        g.setClip(0, 0, CatanCanvas.screenWidth, CatanCanvas.screenHeight);
                    } else {
                        font.drawString(g, Strings.getString(136),
                                labelX, row3Y, Graphics.LEFT | Graphics.TOP);
                        font.drawString(g, current, valueX, row3Y,
                                Graphics.TOP | Graphics.RIGHT);
                    }
                }
                break;
        }
    }

    /**
     * Commits the current mode, then switches to a new one.
     *
     * <p>Switching to {@code MODE_MENU} refreshes every slot item. The other modes seed the cursor
     * and the text from the stored values: the chosen slot's class or name for
     * {@code MODE_CLASS_PICK} and {@code MODE_NAME_FIELD}, the default name for
     * {@code MODE_DEFAULT_NAME} and the last name for {@code MODE_ITEM_NAME}.
     */
    private void switchMode(int newMode) {
        // commitMode reads mode, which still holds the mode being left until the assignment at the
        // end, so every transition stores the outgoing edits first.
        commitMode();
        switch (newMode) {
            case MODE_MENU:
                applySelection();
                TileCodec s = this;
                for (int a = 0; a < s.slots.length; a++)
                    s.refreshItem(a);
                menu.show();
                break;
            case MODE_CLASS_PICK:
                cursor = classIndexes[pendingSlot];
                current = classNames[classIndexes[pendingSlot]];
                CatanCanvas.setStates(2, 3);
                break;
            case MODE_NAME_FIELD:
                cursor = slotValues[pendingSlot];
                current = slotNames[pendingSlot];
                CatanCanvas.setStates(4, 3);
                break;
            case MODE_DEFAULT_NAME:
                current = defaultName;
                cursor = defaultId;
                CatanCanvas.setStates(4, 3);
                break;
            case MODE_ITEM_NAME:
                current = lastName;
                cursor = lastId;
                CatanCanvas.setStates(0, 4);
                break;
        }
        mode = newMode;
    }

    /**
     * Writes current and cursor back into the store of the current mode; leaving the menu only
     * hides it.
     */
    private void commitMode() {
        switch (mode) {
            case MODE_MENU:
                menu.hide();
                break;
            case MODE_CLASS_PICK:
                classIndexes[pendingSlot] = cursor;
                refreshItem(pendingSlot);
                break;
            case MODE_NAME_FIELD:
                slotValues[pendingSlot] = cursor;
                slotNames[pendingSlot] = current;
                refreshItem(pendingSlot);
                break;
            case MODE_DEFAULT_NAME:
                defaultName = current;
                defaultId = cursor;
                break;
            case MODE_ITEM_NAME:
                lastName = current;
                lastId = cursor;
                break;
        }
    }

    /**
     * Draws the selected card large at the centre of row2, optional arrows pushed outward by
     * blinkPhase, and three small neighbour cards on each side.
     */
    private void drawSlotRow(boolean affordance) {
        CatanCanvas.drawBottomBar(row2Y, 2);
        CatanCanvas.graphics.drawImage(
                CatanCanvas.getCardImage(cursor, true),
                (CatanCanvas.centerX), row2Y, Graphics.VCENTER | Graphics.HCENTER);
        int arrowHalf = CatanCanvas.getCardImage(0, true).getWidth() / 2;
        if (affordance) {
            CatanCanvas.graphics.drawImage(
                    CatanCanvas.getSymbolImage(12),
                    (CatanCanvas.centerX) - arrowHalf - CatanCanvas.blinkPhase, row2Y,
                    Graphics.VCENTER | Graphics.RIGHT);
            CatanCanvas.graphics.drawImage(
                    CatanCanvas.getSymbolImage(13),
                    (CatanCanvas.centerX) + arrowHalf + CatanCanvas.blinkPhase, row2Y,
                    Graphics.VCENTER | Graphics.LEFT);
        }
        // three neighbouring cards on each side of the selected one
        int drawnSoFar = (CatanCanvas.centerX) - arrowHalf;
        // Each side's space is split into four steps: centerX 120 and a 20-pixel half card give
        // 100 pixels and a 25-pixel step.
        int cardStep = drawnSoFar / 4;
        int cardViewportCenterX = CatanCanvas.layoutMetrics.getY() + cardStep / 2;
        // Left cards run from the outer edge inward for offsets -3 to -1; with cursor 1 they show
        // cards 6, 7 and 0, card 0 nearest the centre.
        for (int i = -3; i <= -1; i++) {
            int view = (cursor + i + 8) % 8;
            CatanCanvas.graphics.drawImage(CatanCanvas.getCardImage(view, false),
                    cardViewportCenterX, row2Y, Graphics.VCENTER | Graphics.HCENTER);
            cardViewportCenterX += cardStep;
        }
        cardViewportCenterX = CatanCanvas.screenWidth -
                CatanCanvas.layoutMetrics.getCount() -
                cardStep / 2;
        // Right cards are placed from the right margin inward for offsets +3 to +1, so with cursor
        // 1 card 4 is outermost and card 2 nearest the centre.
        for (int a = 3; a >= 1; a--) {
            int i = (cursor + a + 8) % 8;
            CatanCanvas.graphics.drawImage(CatanCanvas.getCardImage(i, false),
                    cardViewportCenterX, row2Y, Graphics.VCENTER | Graphics.HCENTER);
            cardViewportCenterX -= cardStep;
        }
    }

    /**
     * Draws count copies of symbol 19 right-aligned from valueX and stepping left by the icon
     * width, centred on the middle of the row; count 5 gives five icons.
     */
    private void drawLives(int count, int nameYPixels) {
        nameYPixels += font.lineHeight >> 1;
        int nameXPixels = valueX;
        Image img = CatanCanvas.getSymbolImage(19);
        int step = img.getWidth();
        for (int i = 0; i < count; i++) {
            CatanCanvas.graphics.drawImage(img, nameXPixels, nameYPixels,
                    Graphics.VCENTER | Graphics.RIGHT);
            nameXPixels -= step;
        }
    }

    /**
     * Adds one entry per slot in slot order: a PlayScreen for a named slot, a classOption for a
     * class slot; empty slots are skipped, so the vector can be shorter than four.
     */
    public final Vector buildClassSlots() {
        Vector players = new Vector(4);
        for (int x = 0; x < slots.length; x++)
            if (slots[x].value == 0)
                players.addElement(new PlayScreen(slotNames[x],
                        slotValues[x]));
            else if (slots[x].value == 1)
                players.addElement(classOption(classIndexes[x]));
        return players;
    }

    /**
     * classIdx must be 0 to 7, the rows of statTable, or an ArrayIndexOutOfBoundsException is
     * thrown; class names are read from the string table since no instance is needed.
     */
    public static Planner classOption(int classIdx) {
        String classNames[] = Strings.getStringArray(1);
        return new Planner(classNames[classIdx],
                statTable[classIdx][0],
                statTable[classIdx][1],
                statTable[classIdx][2], classIdx);
    }

    /**
     * Two passes: the first counts the non-empty slots to size the array, the second numbers them
     * consecutively, so slot kinds 0, 2, 1, 2 give "1" for the name and "2" for the class.
     */
    public final String[] getItemLabels() {
        int itemcount = 0;
        for (int i = 0; i < slots.length; i++)
            if (slots[i].value != 2)
                itemcount++;
        String inventory[] = new String[itemcount];
        int inventoryIdx = 0;
        for (int i = 0; i < slots.length; i++)
            if (slots[i].value != 2) {
                String itemslot = String.valueOf(inventoryIdx + 1);
                String itemnm;
                if (slots[i].value == 0)
                    itemnm = slotNames[i];
                else if (slots[i].value == 1)
                    itemnm = classNames[classIndexes[i]];
                else
                    itemnm = Strings.getString(125);
                final String strArr[] = {itemslot, itemnm};
                inventory[inventoryIdx] = Strings.buildString(14, strArr);
                inventoryIdx++;
            }
        return inventory;
    }

    /**
     * Field order here must match load exactly; ids, flags and class indexes are written as single
     * bytes, and writeUTF throws NullPointerException on a null name, so defaults or a load must
     * come first.
     */
    public static void save(DataOutputStream out) throws IOException {
        out.writeUTF(lastName);
        out.writeByte(lastId);
        out.writeUTF(defaultName);
        out.writeByte(defaultId);
        for (int i = 0; i < slotNames.length; i++) {
            out.writeUTF(slotNames[i]);
            out.writeByte(slotValues[i]);
        }
        for (int i = 0; i < slotFlags.length; i++)
            out.writeByte(slotFlags[i]);
        for (int i = 0; i < classIndexes.length; i++)
            out.writeByte(classIndexes[i]);
    }

    /**
     * Reads in the same order save writes, then seeds current and cursor from slot 0 so both hold
     * values before any mode switch.
     */
    public static void load(DataInputStream in) throws IOException {
        lastName = in.readUTF();
        lastId = in.readByte();
        defaultName = in.readUTF();
        defaultId = in.readByte();
        for (int i = 0; i < slotNames.length; i++) {
            slotNames[i] = in.readUTF();
            slotValues[i] = in.readByte();
        }
        for (int i = 0; i < slotFlags.length; i++)
            slotFlags[i] = in.readByte();
        for (int i = 0; i < classIndexes.length; i++)
            classIndexes[i] = in.readByte();
        current = slotNames[0];
        cursor = slotValues[0];
    }

    /**
     * Empty names are replaced from string array 66 when the next instance is constructed; slot 0
     * starts as a name, slots 1 and 2 as classes 1 and 2, slot 3 as empty.
     */
    public static void resetDefaults() {
        lastName = "";
        lastId = 0;
        defaultName = "";
        defaultId = 4;
        for (int i = 0; i < slotNames.length; i++)
            slotNames[i] = "";
        slotValues[0] = 4;
        slotValues[1] = 1;
        slotValues[2] = 2;
        slotValues[3] = 3;
        slotFlags[0] = 0;
        slotFlags[1] = 1;
        slotFlags[2] = 1;
        slotFlags[3] = 2;
        classIndexes[0] = 0;
        classIndexes[1] = 1;
        classIndexes[2] = 2;
        classIndexes[3] = 3;
    }

    /**
     * MODE_MENU is 0, the int default, so a new instance starts in menu mode until setMode is
     * called.
     */
    private static final int MODE_MENU = 0;
    private static final int MODE_CLASS_PICK = 1;
    private static final int MODE_NAME_FIELD = 2;
    private static final int MODE_DEFAULT_NAME = 3;
    private static final int MODE_ITEM_NAME = 4;
}
