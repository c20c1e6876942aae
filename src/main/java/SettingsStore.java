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
      String var2 = LocaleStrings.getString(4);
      int var3 = BaseGameCanvas.centerX;
      GameResources.getInstance();
      this.optionsMenu = new MenuPanel(var2, var3, GameResources.getGameX(), 3, CarcassonneCanvas.game);
      this.optionsMenu.addItem(this.soundItem);
      this.optionsMenu.addItem(this.musicItem);
      this.optionsMenu.addItem(this.vibrationItem);
      this.optionsMenu.addItem(this.backItem);
   }

   public final void applyOptions(boolean var1) {
      CarcassonneCanvas.setIcons(-1, 1);
      SettingsStore var10000 = this;
      this.soundItem.value = soundVolume;
      var10000.musicItem.value = musicVolume;
      var10000.vibrationItem.value = vibrationOn ? 1 : 0;
      var10000.flashItem.value = flashOn ? 1 : 0;
      var10000.optionsMenu.removeItem(var10000.backItem);
      if (CarcassonneCanvas.getState() != 5) {
         var10000.optionsMenu.addItem(var10000.backItem);
      }

      this.optionsMenu.show();
      if (var1) {
         this.optionsMenu.selectItem(this.backItem);
      }

   }

   public final void reloadOptions() {
      this.optionsMenu.hide();
      this.readItemStates();
      applySettings();
   }

   public final void handleSelection() {
      DisplayItem var1 = this.optionsMenu.getSelectedItem();
      if (this.optionsMenu.handleInput()) {
         if (var1 == this.backItem) {
            CarcassonneCanvas.setState(1);
         }

         if (var1 == this.soundItem) {
            this.readItemStates();
            applySettings();
         }
      } else {
         CarcassonneCanvas.setIcons(var1.type == 0 && var1.visible ? 0 : -1, 1);
      }

   }

   public static boolean isVibrationOn() {
      return vibrationOn;
   }

   public static void load(DataInputStream var0) throws IOException {
      var0.readByte();
      gameLevel = var0.readByte();
      soundVolume = var0.readByte();
      musicVolume = var0.readByte();
      vibrationOn = var0.readBoolean();
      flashOn = var0.readBoolean();
      keyFeedbackOn = var0.readBoolean();
      applySettings();
   }

   public static void save(DataOutputStream var0) throws IOException {
      var0.writeByte(0);
      var0.writeByte(gameLevel);
      var0.writeByte(soundVolume);
      var0.writeByte(musicVolume);
      var0.writeBoolean(vibrationOn);
      var0.writeBoolean(flashOn);
      var0.writeBoolean(keyFeedbackOn);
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
