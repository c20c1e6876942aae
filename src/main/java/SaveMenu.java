/*
 * Keeps five save slots in static arrays that all instances share, and drives a menu for loading
 * and saving games. Slots 0 to 3 appear in the list, and slot 4 holds the autosave. handleInput
 * moves between state 1 (load list), 3 (save list), 2 (overwrite prompt) and 4 (result popup) and
 * sets done when the user leaves. Every slot change ends in writeSaves, which serializes all five
 * slots into one record that loadSaves reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Vector;

/** Savegame slot menu for loading and saving games. */
public final class SaveMenu {
  /**
   * Parallel arrays indexed by slot. A slot counts as filled when its saveData entry is non-null.
   */
  private static final String[] saveNames = new String[5];
  private static final byte[][] saveData = new byte[5][];
  private static final boolean[] saveHasBt = new boolean[5];
  private static final int[] saveCounts = new int[5];
  // components
  private final MenuItem2[] menuItems = new MenuItem2[4];
  private final ListPanel2 menu;
  private int state = -1;
  private ListPanel2 subMenu = null;
  private boolean fromLoad = false;
  private boolean saved = false;
  private boolean done;

  public SaveMenu() {
    this.menu = buildMenu();
  }

  public final boolean isDone() {
    return done;
  }

  /**
   * Clears done so the caller can wait for the new flow to finish.
   */
  public final void setState(final int state) {
    done = false;
    enterState(state);
  }

  public final void saveAutosave() {
    done = false;
    // Writes straight into slot 4 and shows the result popup without asking first.
    saved = saveSlot(GameFlow.getGame(), 4);
    enterState(4);
  }

  public final void deleteAutosave() {
    if (saveData[4] != null) {
      saveData[4] = null;
      saveNames[4] = null;
      writeSaves();
    }
  }

  public static boolean hasAnySave() {
    // Stops before the last index, so an autosave alone does not count.
    for (int i = 0; i < saveNames.length - 1; ++i) {
      if (saveData[i] != null) return true;
    }

    return false;
  }

  public static boolean hasAutosave() {
    if (saveData[4] != null) return true;
    
    return false;
  }

  /**
   * The old panel is hidden before the new one is shown. state is assigned last because exitState
   * must see the old value.
   */
  private void enterState(final int state) {
    exitState();

    switch (state) {
      case 1:
        updateMenu(Strings.getString(115));
        menu.show();
        CatanCanvas.setStates(-1, 3);
        break;

      case 2:
        // Marks that an overwrite was confirmed, which makes the result popup pick text 120 over
        // 121.
        fromLoad = true;
        subMenu = HintPopup2.createItem(
                    Strings.getString(116),
                    Strings.getString(117),
                    3);
        subMenu.show();
        CatanCanvas.setStates(0, 1);
        break;

      case 3:
        updateMenu(Strings.getString(118));
        menu.show();
        CatanCanvas.setStates(0, 1);
        break;

      case 4:
        if (saved) {
          if (fromLoad) {
            subMenu = HintPopup2.createItem(
                        Strings.getString(119),
                        Strings.getString(120),
                        3);
          }
          else {
            subMenu = HintPopup2.createItem(
                        Strings.getString(119),
                        Strings.getString(121),
                        3);
          }
        }
        else {
          subMenu = HintPopup2.createItem(
                      Strings.getString(119),
                      Strings.getString(122),
                      3);
        }

        subMenu.show();
        CatanCanvas.setStates(0, -1);
        break;
    }

    this.state = state;
  }

  private void updateMenu(String title) {
    for (int i = 0; i < menuItems.length; ++i) {
      if (saveData[i] == null) {
        // Empty slots show a numbered placeholder. Filled slots show their timestamp name, with "
        // BT" appended when that flag is set.
        menuItems[i].text = new StringBuffer().append(i+1).append(". ").append(Strings.getString(123)).toString();
      }
      else {
        menuItems[i].text = new StringBuffer().append(i+1).append(". ").append(SaveMenu.saveNames[i]).toString();

        if (saveHasBt[i]) {
          menuItems[i].text = new StringBuffer().append(menuItems[i].text).append(" BT").toString();
        }
      }
    }

    menu.title = title;
  }

  private void exitState() {
    switch (state) {
      case 1:
        menu.hide();
        break;

      case 2:
        subMenu.hide();
        break;

      case 3:
        menu.hide();
        break;

      case 4:
        subMenu.hide();
        break;
    }
  }

  public final void handleInput() {
    switch (state) {
      case 1:
        if (KeyInput.isJustPressed(10)) {
          exitState();
          CatanCanvas.setState(7);
        }
        else if (menu.handleKeys()) {
          int index;

          // Only a filled slot within range is loaded; choosing an empty slot does nothing.
          if (((index = menu.getSelectedIndex()) >= 0) && (index < 5) && (saveData[index] != null)) {
            exitState();
            CatanCanvas.loadBundle(saveData[index], false);
          }
        }
        else {
          // While browsing, selection A is 0 on a filled slot and -1 on an empty one.
          int selected = menu.getSelectedIndex();

          if (saveData[selected] != null) {
            CatanCanvas.setSelectedA(0);
          } else {
            CatanCanvas.setSelectedA(-1);
          }
        }
        break;

      case 2:
        if (KeyInput.isJustPressed(10)) {
          enterState(3);
        }
        else if (KeyInput.isJustPressed(9)
                 || KeyInput.isJustPressed(4)) {
          saved = saveSlot(GameFlow.getGame(), menu.getSelectedIndex());
          enterState(4);
        }
        break;

      case 3:
        if (!KeyInput.isJustPressed(10)) {
          if (menu.handleKeys()) {
            int index;

            // A filled slot goes to the overwrite prompt first. An empty slot is written at once
            // and the result is shown.
            if ((index = menu.getSelectedIndex()) < 5) {
              if (saveData[index] != null) {
                enterState(2);
                return;
              }

              saved = saveSlot(GameFlow.getGame(), menu.getSelectedIndex());
              enterState(4);
            }

            return;
          }
          else {
            return;
          }
        }

        exitState();
        done = true;
        break;

      case 4:
        if (KeyInput.isJustPressed(4) || KeyInput.isJustPressed(9)) {
          exitState();
          done = true;
        }
    }
  }

  private ListPanel2 buildMenu() {
    ListPanel2 list = new ListPanel2("",
                                         GameCanvas.centerX, GameCanvas.centerY, 3, CatanCanvas.layoutMetrics);

    // Only four items are built, so slot 4 never appears in the list.
    for (int i = 0; i < menuItems.length; ++i) {
      String s = Strings.getString(123);
      menuItems[i] = MenuItem2.imageItem(null, s);
      list.addItem(menuItems[i]);
    }

    return list;
  }

  private boolean saveSlot(Board board, int index) {
    // The state written comes from GameFlow.getGame(); the board argument is used only for the
    // player filter.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    try {
      final Board game = GameFlow.getGame();
      Board.writeState(game, out);
      byte[] data = bytes.toByteArray();
      saveData[index] = data;
      Calendar cal = Calendar.getInstance();
      final int day = cal.get(Calendar.DATE);
      final int hour = cal.get(Calendar.HOUR_OF_DAY);
      final int min = cal.get(Calendar.MINUTE);
      final StringBuffer buf = new StringBuffer();
      // Builds a name like "05. <month> - 09:07". Day, hour and minute are zero-padded, and the
      // month text is indexed by Calendar.MONTH.
      buf.append(new StringBuffer().append(day < 10 ? "0" : "").append(day).append(". ").toString());
      final String[] fallbackMonths = Strings.getMonthNames(true);
      buf.append(fallbackMonths[cal.get(Calendar.MONTH)]);
      buf.append(" - ");
      buf.append(new StringBuffer().append(hour < 10 ? "0" : "").append(hour).append(":").toString());
      buf.append(new StringBuffer().append(min < 10 ? "0" : "").append(min).toString());
      saveNames[index] = buf.toString();
      Vector players = TileCodec.filterByKind(board.getPlayers());
      saveHasBt[index] = !players.isEmpty();
      saveCounts[index] = players.isEmpty() ? 0 : players.size();
    }
    catch (IOException e) {
      // On failure the slot is cleared in memory and false is returned without rewriting the
      // record.
      saveData[index] = null;
      saveNames[index] = null;
      saveHasBt[index] = false;
      saveCounts[index] = 0;
      return false;
    }
    finally {
      try {
        out.close();
      }    catch (IOException e) {
      }
    }

    // The result also depends on the persistent write, so a slot can be filled in memory while
    // this returns false.
    return writeSaves();
  }

  public static byte[] getSaveData(int slot) {
    return saveData[slot];
  }

  private static boolean writeSaves() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    try {
      // Layout for each slot: a presence boolean, then for filled slots the flag, the UTF name,
      // the data length, format byte 4, the count and the raw bytes. loadSaves reads fields in
      // this same order.
      for (int i = 0; i < saveData.length; ++i) {
        out.writeBoolean((saveData[i] != null));

        if (saveData[i] != null) {
          out.writeBoolean(saveHasBt[i]);
          out.writeUTF(SaveMenu.saveNames[i]);
          out.writeInt(saveData[i].length);
          out.writeByte(4);
          out.writeInt(saveCounts[i]);
          out.write(saveData[i], 0, saveData[i].length);
        }
      }

      if (!SaveSlot2.writeRecord("CATAN2_SAVES", bytes.toByteArray())) return false;
    }
    catch (IOException e) {
      return false;
    }
    finally {
      try {
        out.close();
      }    catch (IOException e) {
      }
    }

    return true;
  }

  public static void loadSaves() throws IOException {
    byte[] data;

    // Without a stored record the slots are left unchanged.
    if ((data = SaveSlot2.readRecord("CATAN2_SAVES")) == null) return;
    // Any read error other than the encoding one is ignored, and the slots read so far are kept.
    try {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);

      for (int i = 0; i < saveData.length; ++i) {
        boolean hasSave;

        if (hasSave = in.readBoolean()) {
          saveHasBt[i] = in.readBoolean();
          saveNames[i] = in.readUTF();

          final int length = in.readInt();
          final byte version;

          // stop reading at an unknown slot format
          if ((version = in.readByte()) != 4) {
            // A format byte other than 4 ends reading, so later slots keep their previous values.
            break;
          }

          saveCounts[i] = in.readInt();

          byte[] slotData = new byte[length];
          in.readFully(slotData, 0, length);
          saveData[i] = slotData;
        }
      }

      in.close();
    }
    catch (UnsupportedEncodingException e) {
      // This catch must come before the general IOException one because
      // UnsupportedEncodingException is a subclass of IOException. It is rethrown as an
      // outdated-version error.
      throw new IOException("outdated RMS version: save games");
    }
    catch (IOException e) {
    }
  }
}
