/*
 * Holds the game options as static values that are stored with save and restored with load, and
 * drives an options menu whose list items mirror them. applyOptions copies the static values into
 * the items and shows the menu. handleSelection and reloadOptions copy the item values back
 * through readItemStates and push the table index and speed mode to TerritoryView and TimedTask
 * through applySettings. load reads exactly the layout save writes: a zero byte, three bytes,
 * three booleans.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SettingsStore {
   private final MenuPanel optionsMenu;
   private final DisplayItem tableItem;
   private final DisplayItem speedItem;
   private final DisplayItem commentsItem;
   private final DisplayItem flashItem;
   private final DisplayItem backItem;
   private static int gameLevel = 0;
   private static int tableIndex = 0;
   private static int speedMode = 0;
   private static boolean commentsOn;
   private static boolean flashOn;
   private static boolean keyFeedbackOn;

   public SettingsStore() {
      this.tableItem = DisplayItem.createTextList(LocaleStrings.getString(39), LocaleStrings.getStringList(12));
      this.speedItem = DisplayItem.createTextList(LocaleStrings.getString(40), LocaleStrings.getStringList(13));
      // The comments and flash items share list 10; item value 0 is read as off and any other
      // value as on.
      this.commentsItem = DisplayItem.createTextList(LocaleStrings.getString(41), LocaleStrings.getStringList(10));
      this.flashItem = DisplayItem.createTextList(LocaleStrings.getString(42), LocaleStrings.getStringList(10));
      this.backItem = DisplayItem.createImageText(null, LocaleStrings.getString(44));
      String title = LocaleStrings.getString(4);
      int left = BaseGameCanvas.centerX;
      GameResources.getInstance();
      this.optionsMenu = new MenuPanel(title, left, GameResources.getGameX(), 3, CarcassonneCanvas.game);
      this.optionsMenu.addItem(this.tableItem);
      this.optionsMenu.addItem(this.speedItem);
      this.optionsMenu.addItem(this.commentsItem);
      this.optionsMenu.addItem(this.backItem);
   }

   public final void applyOptions(boolean languageChanged) {
      CarcassonneCanvas.setIcons(-1, 1);
      this.tableItem.value = tableIndex;
      this.speedItem.value = speedMode;
      // Booleans map to list index 1 for on and 0 for off.
      this.commentsItem.value = commentsOn ? 1 : 0;
      this.flashItem.value = flashOn ? 1 : 0;
      // The back item is removed and re-added so that it stays last, and it is left out while the
      // canvas state is 5.
      this.optionsMenu.removeItem(this.backItem);
      if (CarcassonneCanvas.getState() != 5) {
         this.optionsMenu.addItem(this.backItem);
      }

      this.optionsMenu.show();
      if (languageChanged) {
         this.optionsMenu.selectItem(this.backItem);
      }

   }

   public final void reloadOptions() {
      this.optionsMenu.hide();
      this.readItemStates();
      applySettings();
   }

   public final void handleSelection() {
      DisplayItem selected = this.optionsMenu.getSelectedItem();
      // handleInput returning true means an item was activated; otherwise the icons are updated
      // for the current item, with icon 0 only for a visible item of type 0.
      if (this.optionsMenu.handleInput()) {
         if (selected == this.backItem) {
            CarcassonneCanvas.setState(1);
         }

         // Activating the table item applies every item value at once, not only the table index.
         if (selected == this.tableItem) {
            this.readItemStates();
            applySettings();
         }
      } else {
         CarcassonneCanvas.setIcons(selected.type == 0 && selected.visible ? 0 : -1, 1);
      }

   }

   public static boolean isCommentsOn() {
      return commentsOn;
   }

   public static void load(DataInputStream in) throws IOException {
      // The leading byte is skipped; save always writes 0 there.
      in.readByte();
      gameLevel = in.readByte();
      tableIndex = in.readByte();
      speedMode = in.readByte();
      commentsOn = in.readBoolean();
      flashOn = in.readBoolean();
      keyFeedbackOn = in.readBoolean();
      applySettings();
   }

   public static void save(DataOutputStream out) throws IOException {
      out.writeByte(0);
      out.writeByte(gameLevel);
      out.writeByte(tableIndex);
      out.writeByte(speedMode);
      out.writeBoolean(commentsOn);
      out.writeBoolean(flashOn);
      out.writeBoolean(keyFeedbackOn);
   }

   public static void resetDefaults() {
      // gameLevel is left as it is.
      tableIndex = 4;
      speedMode = 0;
      TimedTask.setSpeedMode(0);
      commentsOn = true;
      flashOn = true;
      keyFeedbackOn = true;
      applySettings();
   }

   private void readItemStates() {
      tableIndex = this.tableItem.value;
      speedMode = this.speedItem.value;
      commentsOn = this.commentsItem.value != 0;
      flashOn = this.flashItem.value != 0;
   }

   private static void applySettings() {
      TerritoryView.setTableIndex(tableIndex);
      TimedTask.setSpeedMode(speedMode);
   }

   public final void handlePointer(int x, int y) {
      this.optionsMenu.setPosition(x, y);
   }
}
