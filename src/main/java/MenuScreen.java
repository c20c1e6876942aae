/*
 * Drives a three-panel settings menu: state 0 shows mainMenu, state 1 shows subMenu with flagItem
 * and a text line that follows its value, state 2 shows rootMenu for editing one slot, and state 3
 * hands off to UnlockManager or another canvas state. Slot settings live in static arrays, so they
 * outlive each MenuScreen, and readState and writeState persist them. Slot type 2 marks an unused
 * slot, type 0 a named slot that createSlotItems turns into an ActionButton, and type 1 a slot
 * that becomes a PlacementChooser. setState hides the previous state's panel before showing the
 * next, and onShow builds the slot editor's items, so it must run before state 2 is entered.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class MenuScreen implements Controller
{
  private MenuPanel mainMenu;

  private MenuPanel subMenu;

  public MenuPanel rootMenu;

  private int currentState;

  private DisplayItem backItem;

  private DisplayItem playItem;

  private DisplayItem levelItem;

  private DisplayItem helpItem;

  private DisplayItem imageItem;

  private DisplayItem nameItem;

  private DisplayItem musicItem;

  private DisplayItem pathItem;

  private DisplayItem slotNameItem;

  private DisplayItem placeholderItem;

  private DisplayItem flagItem;

  private DisplayItem levelChoice;

  private int selectedSlot;

  private boolean editing;

  /**
   * Passed to KeyInputHandler.beginInput whenever a slot name is edited.
   */
  private static int maxSlots = 8;

  /**
   * Type of each slot, 0, 1 or 2; type 2 leaves the slot out of every count and label list.
   */
  private static int[] slotTypes = new int[PieceBoard.MIN_DEPTH];

  /**
   * Custom names for type-0 slots; null makes slotLabel fall back to a localized default.
   */
  private static String[] slotNames = new String[PieceBoard.MIN_DEPTH];

  /**
   * Value of each slot, used as a portrait index and as an index into string lists; 12 asks
   * createSlotItems for a random value.
   */
  private static int[] slotValues = new int[PieceBoard.MIN_DEPTH];

  /**
   * levelItem's selection, kept across screens by saveFlags and restored by onShow.
   */
  private static int savedValue;

  /**
   * Only index PieceBoard.EXTRA_INDEX is tied to flagItem here; resetState sets index 0 to true.
   */
  private static boolean[] flags = new boolean[2];

  public MenuScreen()
  {
    String title = LocaleStrings.getString(23);
    int x = BaseGameCanvas.centerX;
    GameResources.getInstance();

    this.mainMenu = new MenuPanel(title, x, GameResources.getGameX(), 3,
        CarcassonneCanvas.game);
    String title2 = LocaleStrings.getString(23);
    int x2 = BaseGameCanvas.centerX;
    GameResources.getInstance();
    int gameX = GameResources.getGameX();
    GameResources.getInstance();
    this.subMenu = MenuPanel.create(title2, x2, gameX, GameResources
        .getLayoutWidth(), 3, CarcassonneCanvas.game);

    int x3 = BaseGameCanvas.centerX;
    GameResources.getInstance();
    this.rootMenu = MenuPanel.create(null, x3, 0, GameResources
        .getLayoutWidth(), 17, CarcassonneCanvas.game);

    this.backItem = DisplayItem.createImageText(null, LocaleStrings
        .getString(24));
    this.playItem = DisplayItem.createImageText(null, LocaleStrings
        .getString(25));
    this.helpItem = DisplayItem.createImageText(null, LocaleStrings
        .getString(26));
    this.levelItem = DisplayItem.createTextList(LocaleStrings
        .getString(27), buildLevelLabels());

    this.mainMenu.addItem(this.backItem);
    this.mainMenu.addItem(this.playItem);
    this.mainMenu.addItem(this.helpItem);
    this.mainMenu.addItem(this.levelItem);

    // Replaces the labels given at construction with the current slot list and clamps the
    // selection.
    rebuildLevelItem();

    this.flagItem = DisplayItem.createTextList(LocaleStrings
        .getString(25), LocaleStrings.getStringList(2));
    this.subMenu.addItem(this.flagItem);
    this.levelChoice = DisplayItem.createText(LocaleStrings
        .getStringList(3)[0]);
    this.levelChoice.anchor = 1;
    this.subMenu.addItem(this.levelChoice);

    // Registered here and removed in onExit.
    ScreenManager.addListener(this);
  }

  public final void onShow()
  {
    MenuScreen self = this;
    // Paired with destroyScaledPortraits in onHide, so portraits are available while the screen is
    // shown.
    GameResources.getInstance().createScaledPortraits();

    Image[] frames = new Image[PieceBoard.MIN_DEPTH];
    // Unused slots get a null frame, so imageItem shows nothing for them.
    for (int i = 0; i < frames.length; i++)
      if (slotTypes[i] != 2)
        frames[i] = GameResources.getInstance().getPortrait(slotValues[i], false);
      else
        frames[i] = null;
    self.imageItem = DisplayItem.createFrames(null, frames, frames);
    self.imageItem.anchor = 1;

    String[] typeNames = new String[3];
    typeNames[0] = LocaleStrings.getString(28);
    typeNames[1] = LocaleStrings.getString(29);
    typeNames[2] = LocaleStrings.getString(30);
    self.nameItem = DisplayItem.createTextList(LocaleStrings.getString(31), typeNames);

    self.musicItem = DisplayItem.createFrames(null,
        GameResources.getInstance().getPortraits(true),
        GameResources.getInstance().getPortraits(false));
    self.musicItem.anchor = 0;

    MenuScreen self2 = this;
    // The restored value is not clamped here; rebuildLevelItem in setState(0) clamps it right
    // afterwards.
    levelItem.value = savedValue;

    self2.flagItem.value = flags[PieceBoard.EXTRA_INDEX] ? 1 : 0;

    self2.updateLevelChoice();
    // currentState still holds the previous state here, so setState hides that state's panel
    // first.
    setState(0);
  }

  public final void setState(int state)
  {
    // Hide the outgoing panel before the new one is shown; state 3 has no panel, so exitState does
    // nothing for it.
    exitState(this.currentState);
    switch (state) {
    case 2:
      // Opens the editor on the slot currently selected in imageItem.
      loadSlot(this.imageItem.value);
      this.rootMenu.show();
      break;
    case 1:
      this.subMenu.show();
      break;
    case 3:
      // currentState still becomes 3, even when the canvas moves on.
      if (!UnlockManager.unlockFromFlags(flags))
        CarcassonneCanvas.setState(14);
      break;
    case 0:
      rebuildLevelItem();
      this.mainMenu.show();
    }

    this.currentState = state;
  }

  private void exitState(int state)
  {
    switch (state) {
    case 0:
      this.mainMenu.hide();
      break;
    case 2:
      this.rootMenu.hide();
      break;
    case 1:
      this.subMenu.hide();
    }
  }

  /**
   * Refreshes the soft-key icons for the focused item; in state 0 the back item shows icon 0 only
   * when validationStatus returns 0.
   */
  public final void onSelect()
  {
    switch (this.currentState) {
    case 0:
      DisplayItem selected = this.mainMenu.getSelectedItem();
      if (selected == this.backItem) {
        int status = validationStatus();
        CarcassonneCanvas.setIcons(status == 0 ? 0 : 7, 1);
        return;
      }

      CarcassonneCanvas.setIcons(selected.type == 0 ? 0 : -1, 1); return;
    case 1:
      CarcassonneCanvas.setIcons(-1, 1);
      return;
    case 2:
      DisplayItem selected2 = this.rootMenu.getSelectedItem();
      CarcassonneCanvas.setIcons(selected2.type == 0
          || selected2.type == 6 ? 0 : -1, 1); return;
    }
  }

  public final void onHide()
  {
    exitState(this.currentState);
    // Copies the selections into the statics so the next onShow can restore them.
    saveFlags();
    GameResources.getInstance().destroyScaledPortraits();
  }

  private void saveFlags()
  {
    savedValue = this.levelItem.value;

    flags[PieceBoard.EXTRA_INDEX] = (this.flagItem.value == 1);
  }

  /**
   * Key 10 leaves each state: subMenu and the slot editor go back to state 0, the editor
   * committing any typed name first, while the main menu switches the canvas to state 4.
   */
  public final void handleFire()
  {
    DisplayItem selected;
    switch (this.currentState)
    {
    case 1:
      if (KeyInputHandler.isKeyPressedOnce(10)) {
        setState(0);
        break;
      }
      this.subMenu.handleInput();
      // Refresh the text line after every input, since flagItem may have changed.
      updateLevelChoice();
      break;
    case 0:
      if (KeyInputHandler.isKeyPressedOnce(10)) {
        CarcassonneCanvas.setState(4);
        break;
      }
      selected = this.mainMenu.getSelectedItem();
      // The action runs only when handleInput returns true, and applies to the item focused before
      // the input was handled.
      if (this.mainMenu.handleInput())
        if (selected == this.backItem) {
          int status = validationStatus();
          // Status 0 starts the game: with no saves it moves straight to state 3, otherwise a
          // Dialog is pushed first.
          if (status == 0) {
            saveFlags();

            if (!SaveManager.hasSaves())
              setState(3);
            else {
              ScreenManager.push(new Dialog(null, LocaleStrings.getString(32), 21));
            }
          }
          else if (status == 2) {
            ScreenManager.push(new IconItem(null, LocaleStrings.getString(33), GameResources.getInstance().menuImages[22]));
          }
          else if (status == 1) {
            ScreenManager.push(new IconItem(null, LocaleStrings.getString(34), GameResources.getInstance().menuImages[22]));
          }
        }
        else if (selected == this.playItem) {
          setState(1);
        } else if (selected == this.helpItem) {
          setState(2);
        }
      break;
    case 2:
      if (KeyInputHandler.isKeyPressedOnce(10)) {
        commitEdit();
        setState(0);
        break;
      }

      selected = this.rootMenu.getSelectedItem();
      // While a name is being typed, the placeholder holds focus and KeyInputHandler takes the
      // keys.
      if (selected == this.placeholderItem) {
        // When update(50L) returns false the keys are handled here: key 9 or 4 with empty text
        // pushes a TextPrompt and with text commits it; any other key goes to the menu, and moving
        // focus off the placeholder also commits.
        if (!KeyInputHandler.update(50L)) {
          if ((KeyInputHandler.isKeyPressedOnce(9)) || (KeyInputHandler.isKeyPressedOnce(4))) {
            if (KeyInputHandler.getText().length() == 0) {
              ScreenManager.push(new TextPrompt(null, LocaleStrings.getString(20)));
            }
            else
              commitEdit();
          }
          else {
            this.rootMenu.handleInput();
            if (this.rootMenu.getSelectedItem() != this.placeholderItem)
              commitEdit();
          }
        }
      }
      else
        if (this.rootMenu.handleInput()) {
          // imageItem's selection decides which slot the type and value items edit.
          int slot = this.imageItem.value;
          if (selected == this.nameItem)
            slotTypes[slot] = this.nameItem.value;
          else if (selected == this.musicItem) {
            slotValues[slot] = this.musicItem.value;
          }
          if (selected == this.slotNameItem) {
            MenuScreen self = this;
            if (!this.editing) {
              // The name button is swapped for a separator placeholder while KeyInputHandler
              // collects text; commitEdit swaps it back.
              KeyInputHandler.beginInput(self.slotLabel(self.selectedSlot), maxSlots, 0, true);
              self.rootMenu.removeItem(self.slotNameItem);
              self.placeholderItem = DisplayItem.createSeparator();
              self.rootMenu.addItem(self.placeholderItem);
              self.editing = true;
            }
          }
          // Rebuild the editor so its items match a changed type or value, but not while typing,
          // since loadSlot would commit the text at once.
          if (!this.editing)
            loadSlot(slot);
        }
    }
  }

  private void loadSlot(int slot)
  {
    // Commit before selectedSlot changes, otherwise a typed name would be stored under the newly
    // chosen slot.
    commitEdit();
    this.selectedSlot = slot;
    this.rootMenu.clearItems();
    this.rootMenu.addItem(this.imageItem);
    this.rootMenu.addItem(this.nameItem);
    this.nameItem.setValue(slotTypes[slot]);
    // Type 2 shows only the slot and type selectors; type 1 adds a read-only text built from
    // string lists 4 and 5 at the slot's value; type 0 adds the editable name button.
    if (slotTypes[slot] != 2) {
      int value = slotValues[slot];
      this.musicItem.setValue(value);
      // Refreshes this slot's frame so the picker matches a changed value.
      this.imageItem.frames[slot] = GameResources.getInstance().getPortrait(slotValues[slot], false);
      this.rootMenu.addItem(this.musicItem);

      if (slotTypes[slot] != 0)
      {
        if (slotTypes[slot] == 1) {
          this.pathItem = DisplayItem.createText(
              new StringBuffer().append(LocaleStrings.getStringList(4)[value])
              .append("\\").append(LocaleStrings.getStringList(5)[value])
              .toString());
          this.pathItem.anchor = 1;
          this.rootMenu.addItem(this.pathItem);
        }

      }
      else
      {
        this.slotNameItem = DisplayItem.createImageText(null, slotLabel(slot));
        this.rootMenu.addItem(this.slotNameItem);
        this.editing = false;
      }
    } else {
      this.imageItem.frames[slot] = null;
    }
  }

  private void commitEdit() {
    if (this.editing) {
      // Null or empty text keeps the previous name; the placeholder is replaced by the name button
      // either way.
      String name = KeyInputHandler.takeText();
      MenuScreen self = this;
      if (self.editing) {
        if ((name != null) && (name.length() > 0)) {
          slotNames[self.selectedSlot] = name;
        }
        self.rootMenu.removeItem(self.placeholderItem);
        self.rootMenu.addItem(self.slotNameItem);
        self.slotNameItem.text = self.slotLabel(self.selectedSlot);
        self.editing = false;
      }
    }
  }

  private void rebuildLevelItem() {
    this.levelItem.items = buildLevelLabels();
    // Clamps the selection when slots were removed; e.g. value 3 with one used slot gives two
    // labels, so the value becomes 1.
    if (this.levelItem.value >= this.levelItem.items.length)
      this.levelItem.setValue(this.levelItem.items.length - 1);
  }

  private void updateLevelChoice() {
    // flagItem.value indexes string list 3, so it must stay within that list.
    this.levelChoice.text = LocaleStrings.getStringList(3)[this.flagItem.value];
    this.subMenu.layout();
  }

  /**
   * Type 1 uses string list 6 by value, except the last portrait index, which uses list 8 by slot;
   * type 2 has an empty label; other types use the custom name or list 7 by slot.
   */
  private String slotLabel(int slot) {
    if (slotTypes[slot] == 1) {
      if (slotValues[slot] == GameResources.getInstance()
          .getPortraits(false).length - 1)
        return LocaleStrings.getStringList(8)[slot];
      return LocaleStrings.getStringList(6)[slotValues[slot]];
    }if (slotTypes[slot] == 2)
      return "";
    if (slotNames[slot] == null) {
      return LocaleStrings.getStringList(7)[slot];
    }
    return slotNames[slot];
  }

  /**
   * Returns 1 when no slot has type 0, otherwise 2 when fewer than two slots are used, otherwise
   * 0; the type-0 check comes first, so two type-1 slots give 1. With the resetState types 0, 2,
   * 1, 1, 2, three slots are used and the result is 0.
   */
  private static int validationStatus()
  {
    int used = 0;
    boolean hasHost = false;
    for (int i = 0; i < slotTypes.length; i++) {
      if (slotTypes[i] != 2) {
        used++;
        if (slotTypes[i] == 0) {
          hasHost = true;
        }
      }
    }
    if (!hasHost)
      return 1;
    if (used < 2) {
      return 2;
    }
    return 0;
  }

  private static int countUsedSlots() {
    int used = 0;
    for (int i = 0; i < slotTypes.length; i++) {
      if (slotTypes[i] != 2) {
        used++;
      }
    }
    return used;
  }

  private String[] buildLevelLabels()
  {
    int count = countUsedSlots();
    // One label per used slot in slot order, then one last entry from string list 6 at index 12;
    // currentLevel treats choosing that entry as a random pick.
    String[] labels = new String[count + 1];
    int idx = 0;
    for (int i = 0; i < slotTypes.length; i++) {
      if (slotTypes[i] != 2) {
        labels[idx++] = slotLabel(i);
      }
    }
    labels[idx] = LocaleStrings.getStringList(6)[12];
    return labels;
  }

  public final MenuItem[] createSlotItems()
  {
    MenuItem[] items = new MenuItem[countUsedSlots()];
    // picked keeps random draws distinct across slots, because random slots still hold 12 in
    // slotValues and so never trip the taken check.
    boolean[] picked = new boolean[12];
    int idx = 0;
    for (int i = 0; i < slotTypes.length; i++) {
      if (slotTypes[i] == 2)
        continue;
      int value = slotValues[i];

      // value 12 picks a random value not used by any other active slot
      if (value == 12) {
        int value2;
        // The loop ends only when a value from 0 to 11 is neither held by an active slot nor
        // already drawn, so at least one such value must exist.
        do { value2 = GameResources.getInstance().random.nextInt(12);
          boolean taken = false;
          for (int j = 0; j < slotValues.length; j++) {
            if ((slotTypes[j] != 2) && (slotValues[j] == value2)) {
              taken = true;
              break;
            }
          }
          if (!taken && !picked[value2]) break; }
        while (true);
        value = value2;
        picked[value2] = true;
      }

      MenuItem item = null;
      switch (slotTypes[i]) {
      case 0:
        item = new ActionButton(slotLabel(i),
            value, PieceBoard.STREAK_LIMIT, 0);
        break;
      case 1:
        item = new PlacementChooser(value,
            PieceBoard.STREAK_LIMIT, 0);
      }

      // slot is the position among used slots, while row keeps the original slot index.
      item.setSlot(idx);

      item.setRow(i);
      items[(idx++)] = item;
    }
    return items;
  }

  /**
   * Returns the used-slot count at which it equals levelItem.value, or 0 if none matches; when the
   * value picks the last label, equal to the total, a random index below the total is returned
   * instead. E.g. with three used slots, value 1 gives 1, value 0 gives 0, and value 3 gives a
   * random 0 to 2.
   */
  public final int currentLevel()
  {
    int used = 0;
    int result = 0;
    for (int i = 0; i < slotTypes.length; i++) {
      if (slotTypes[i] != 2) {
        used++;
        if (used == this.levelItem.value)
          result = used;
      }
    }
    if (result == used)
      result = GameResources.getInstance().random.nextInt(used);
    return result;
  }

  /**
   * Returns the static array itself, so writes through it change the menu's stored flags.
   */
  public static boolean[] getFlags() {
    return flags;
  }

  public static void readState(DataInputStream in) throws IOException {
    // Defaults come first, so slots and flags missing from the stream keep their reset values; the
    // counts read must not exceed the array lengths.
    resetState();
    int slots = in.readByte();
    for (int i = 0; i < slots; i++) {
      slotTypes[i] = in.readByte();
      boolean hasName = in.readBoolean();
      if (hasName)
        slotNames[i] = in.readUTF();
      else
        slotNames[i] = null;
      slotValues[i] = in.readByte();
    }
    savedValue = in.readByte();
    int flagCount = in.readByte();
    for (int i = 0; i < flagCount; i++)
      flags[i] = in.readBoolean();
  }

  /**
   * Layout read back by readState: slot count, then for each slot its type, a name flag, the
   * optional UTF name and its value, then savedValue, the flag count and the flags. Types, values
   * and savedValue are written as bytes, so they must fit in one.
   */
  public static void writeState(DataOutputStream out) throws IOException
  {
    int slots = slotTypes.length;
    out.writeByte(slots);
    for (int i = 0; i < slots; i++) {
      out.writeByte(slotTypes[i]);
      boolean hasName = slotNames[i] != null;
      out.writeBoolean(hasName);
      if (hasName)
        out.writeUTF(slotNames[i]);
      out.writeByte(slotValues[i]);
    }
    out.writeByte(savedValue);
    out.writeByte(flags.length);
    for (int i = 0; i < flags.length; i++)
      out.writeBoolean(flags[i]);
  }

  /**
   * savedValue is set to the used-slot count, which is the index of the last label that
   * buildLevelLabels appends.
   */
  public static void resetState() {
    setSlotDefaults(0, 0, null, 0);
    setSlotDefaults(1, 2, null, 1);
    setSlotDefaults(2, 1, null, 4);
    setSlotDefaults(3, 1, null, 10);
    setSlotDefaults(4, 2, null, 4);

    savedValue = countUsedSlots();
    flags[0] = true;
    flags[PieceBoard.EXTRA_INDEX] = false;
  }

  private static void setSlotDefaults(int slot, int type, String name, int value)
  {
    slotTypes[slot] = type;
    slotNames[slot] = null;
    slotValues[slot] = value;
  }

  public final void setLevel(int level) {
  }

  /**
   * Only 13 has an effect here, switching the canvas to state 14; setMode does the same with state
   * 15.
   */
  public final void setSpeed(int speed) {
    if (speed == 13)
      CarcassonneCanvas.setState(14);
  }

  public final void setMode(int flags) {
    if (flags == 13) {
      CarcassonneCanvas.setState(15);
    }
  }

  public final void onExit() {
    ScreenManager.removeListener(this);
  }

  public final void onResize(int w, int h)
  {
    GameResources.getInstance();
    int adjustedW = GameResources.getLayoutWidth();
    // mainMenu gets only the new position; subMenu and rootMenu also get the layout width, and
    // rootMenu stays at y 0.
    this.mainMenu.setPosition(w, h);
    this.subMenu.setPositionAndWidth(w, h, adjustedW);
    MenuPanel localMenuPanel = this.rootMenu;
    GameResources.getInstance();
    localMenuPanel.setPositionAndWidth(w, 0, GameResources
        .getLayoutWidth());
  }
}
