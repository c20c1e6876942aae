import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SettingsStore {
   private final MenuPanel optionsMenu;
   private final DisplayItem soundItem;
   private final DisplayItem musicItem;
   private final DisplayItem vibrationItem;
   private final DisplayItem flashItem;
   private final DisplayItem backItem;
   private static int gameLevel = 0;
   private static int soundVolume = 0;
   private static int musicVolume = 0;
   private static boolean vibrationOn;
   private static boolean flashOn;
   private static boolean keyFeedbackOn;

   public SettingsStore() {
      this.soundItem = DisplayItem.createTextList(LocaleStrings.getString(39), LocaleStrings.getStringList(12));
      this.musicItem = DisplayItem.createTextList(LocaleStrings.getString(40), LocaleStrings.getStringList(13));
      this.vibrationItem = DisplayItem.createTextList(LocaleStrings.getString(41), LocaleStrings.getStringList(10));
      this.flashItem = DisplayItem.createTextList(LocaleStrings.getString(42), LocaleStrings.getStringList(10));
      this.backItem = DisplayItem.createImageText(null, LocaleStrings.getString(44));
      String title = LocaleStrings.getString(4);
      int left = BaseGameCanvas.centerX;
      GameResources.getInstance();
      this.optionsMenu = new MenuPanel(title, left, GameResources.getGameX(), 3, CarcassonneCanvas.game);
      this.optionsMenu.addItem(this.soundItem);
      this.optionsMenu.addItem(this.musicItem);
      this.optionsMenu.addItem(this.vibrationItem);
      this.optionsMenu.addItem(this.backItem);
   }

   public final void applyOptions(boolean languageChanged) {
      CarcassonneCanvas.setIcons(-1, 1);
      this.soundItem.value = soundVolume;
      this.musicItem.value = musicVolume;
      this.vibrationItem.value = vibrationOn ? 1 : 0;
      this.flashItem.value = flashOn ? 1 : 0;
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
      if (this.optionsMenu.handleInput()) {
         if (selected == this.backItem) {
            CarcassonneCanvas.setState(1);
         }

         if (selected == this.soundItem) {
            this.readItemStates();
            applySettings();
         }
      } else {
         CarcassonneCanvas.setIcons(selected.type == 0 && selected.visible ? 0 : -1, 1);
      }

   }

   public static boolean isVibrationOn() {
      return vibrationOn;
   }

   public static void load(DataInputStream in) throws IOException {
      in.readByte();
      gameLevel = in.readByte();
      soundVolume = in.readByte();
      musicVolume = in.readByte();
      vibrationOn = in.readBoolean();
      flashOn = in.readBoolean();
      keyFeedbackOn = in.readBoolean();
      applySettings();
   }

   public static void save(DataOutputStream out) throws IOException {
      out.writeByte(0);
      out.writeByte(gameLevel);
      out.writeByte(soundVolume);
      out.writeByte(musicVolume);
      out.writeBoolean(vibrationOn);
      out.writeBoolean(flashOn);
      out.writeBoolean(keyFeedbackOn);
   }

   public static void resetDefaults() {
      soundVolume = 4;
      musicVolume = 0;
      TimedTask.setSpeedMode(0);
      vibrationOn = true;
      flashOn = true;
      keyFeedbackOn = true;
      applySettings();
   }

   private void readItemStates() {
      soundVolume = this.soundItem.value;
      musicVolume = this.musicItem.value;
      vibrationOn = this.vibrationItem.value != 0;
      flashOn = this.flashItem.value != 0;
   }

   private static void applySettings() {
      TerritoryView.setTableIndex(soundVolume);
      TimedTask.setSpeedMode(musicVolume);
   }

   public final void handlePointer(int x, int y) {
      this.optionsMenu.setPosition(x, y);
   }
}
