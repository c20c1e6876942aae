/*
 * Keeps the game's settings in static fields and edits them through a seven-item list menu built
 * once in the constructor. apply() copies the static values into the menu items and shows the
 * menu. While it is open, handleSelection() handles keys each time it is called; the music item
 * and the back item act at once. restore() hides the menu and copies the item values back into the
 * static fields. load() and save() move the same six values through a data stream in one fixed
 * order, and reset() restores defaults for everything except the music level.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameSettings
{
  private final ListPanel2 menu;
  private final MenuItem2 musicItem;
  private final MenuItem2 backItem;
  private final MenuItem2 volumeItem;
  private final MenuItem2 tempoItem;
  private final MenuItem2 soundItem;
  private final MenuItem2 vibrationItem;
  private final MenuItem2 exitItem;
  /**
   * Written to and read from the stream by load/save; apply disables backItem when it is 1.
   */
  public static int mode;
  /**
   * Passed to TimedScreen.setSpeed by restore, load and reset, so the screen speed always follows
   * this value.
   */
  private static int volume;
  /**
   * isMuted reports true only while this is 0; the value comes from tempoItem's option index.
   */
  private static int tempo;
  private static boolean vibrationOn;
  private static boolean soundOn;
  
  public GameSettings()
  {
    String[] opts = Strings.getStringArray(62);
    // With only two music levels, the choices shrink to two entries: the first from array 62 and
    // the first from array 63.
    if (SoundController.getMaxLevel() == 2) {
      opts = new String[]{ opts[0], 
        Strings.getStringArray(63)[0] };
    }
    musicItem = MenuItem2.optionItem(Strings.getString(106), opts);
    String[] vibraValues = Strings.getStringArray(64);
    String[] onOffValues = { vibraValues[0], vibraValues[1] };
    backItem = 
      MenuItem2.imageItem(null, Strings.getString(108));
    volumeItem = 
      MenuItem2.optionItem(Strings.getString(109), Strings.getStringArray(65));
    tempoItem = 
      MenuItem2.optionItem(Strings.getString(110), Strings.getStringArray(63));
    soundItem = 
      MenuItem2.optionItem(Strings.getString(111), Strings.getStringArray(63));
    vibrationItem = MenuItem2.optionItem(Strings.getString(112), 
      Strings.getStringArray(63));
    exitItem = 
      MenuItem2.imageItem(null, Strings.getString(113));
    ListPanel2 o = new ListPanel2(Strings.getString(12), 
      GameCanvas.centerX, GameCanvas.centerY, 3, 
      CatanCanvas.layoutMetrics);
    o.addItem(musicItem);
    o.addItem(backItem);
    o.addItem(volumeItem);
    o.addItem(tempoItem);
    o.addItem(soundItem);
    o.addItem(vibrationItem);
    o.addItem(exitItem);
    menu = o;
  }
  
  public final void apply() {
    CatanCanvas.setSelectedA(2);
    CatanCanvas.setSelectedB(3);
    musicItem.value = SoundController.getLevel();
    // backItem is usable only when the canvas is in state 15 and mode is not 1.
    backItem.enabled = ((CatanCanvas.getState() == 15) && (mode != 1));
    volumeItem.value = volume;
    tempoItem.value = tempo;
    // Option index 0 means on and 1 means off; restore applies the reverse mapping.
    soundItem.value = (soundOn ? 0 : 1);
    vibrationItem.value = (vibrationOn ? 0 : 1);
    // exitItem is taken out and then appended again only outside state 15, so it stays last and is
    // absent in state 15.
    menu.removeItem(exitItem);
    if (CatanCanvas.getState() != 15) {
      menu.addItem(exitItem);
    }
    menu.show();
  }
  
  public final void restore() {
    menu.hide();
    volume = volumeItem.value;
    tempo = tempoItem.value;
    soundOn = (soundItem.value == 0);
    vibrationOn = (vibrationItem.value == 0);
    // The new speed takes effect when the menu closes, not while the option is being changed.
    TimedScreen.setSpeed(volume);
  }
  
  public final void handleSelection() { MenuItem2 item = menu.getSelectedItem();
    // On an item whose type is not 0, key 9 opens a dialog instead of being passed to the menu.
    if ((item.type != 0) && (KeyInput.isJustPressed(9))) {
      CatanCanvas.showDialog(Strings.getString(88), Strings.getString(114));
    }
    else if (menu.handleKeys()) {
      // Music and back act at once rather than waiting for restore; exit switches the canvas to
      // state 31.
      if (item == musicItem) {
        SoundController.setLevel(item.value);
      } else if (item == backItem) {
        SoundController.playNext();
      }
      if (item == exitItem) {
        CatanCanvas.setState(31);
      }
    } else if (item.type == 0) {
      // When no key was handled, selectedA is 0 for type-0 items and 2 for all others.
      CatanCanvas.setSelectedA(0);
    } else {
      CatanCanvas.setSelectedA(2);
    }
  }
  
  public static boolean isMuted()
  {
    return tempo == 0;
  }
  
  public static boolean isVibrationOn() {
    return vibrationOn;
  }
  
  public static boolean isSoundOn() {
    return soundOn;
  }
  
  public static void load(DataInputStream dataInput) throws IOException {
    // Reads six values in the same order save writes them: four bytes, then two booleans.
    int musicValue = dataInput.readByte();
    mode = dataInput.readByte();
    volume = dataInput.readByte();
    tempo = dataInput.readByte();
    soundOn = dataInput.readBoolean();
    vibrationOn = dataInput.readBoolean();
    // A stored level from a three-level device is folded into 0 or 1, so for example a stored 2
    // becomes 1.
    if (SoundController.getMaxLevel() == 2) {
      musicValue = musicValue > 0 ? 1 : 0;
    }
    SoundController.setLevel(musicValue);
    TimedScreen.setSpeed(volume);
  }
  
  public static void save(DataOutputStream dataOutput) throws IOException {
    // getLevel returns the level from before any mute, so muting does not change the saved value.
    dataOutput.writeByte(SoundController.getLevel());
    dataOutput.writeByte(mode);
    dataOutput.writeByte(volume);
    dataOutput.writeByte(tempo);
    dataOutput.writeBoolean(soundOn);
    dataOutput.writeBoolean(vibrationOn);
  }
  
  public static void reset() {
    mode = 0;
    volume = 0;
    tempo = 0;
    TimedScreen.setSpeed(volume);
    vibrationOn = true;
    soundOn = true;
  }
}
