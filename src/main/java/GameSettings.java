import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameSettings
{
  private final OptionMenu menu;
  private final MenuItem musicItem;
  private final MenuItem backItem;
  private final MenuItem volumeItem;
  private final MenuItem tempoItem;
  private final MenuItem soundItem;
  private final MenuItem vibrationItem;
  private final MenuItem exitItem;
  public static int mode;
  private static int volume;
  private static int tempo;
  private static boolean vibrationOn;
  private static boolean soundOn;
  
  public GameSettings()
  {
    String[] opts = Texts.getStringArray(62);
    if (SoundController.getMaxLevel() == 2) {
      opts = new String[]{ opts[0], 
        Texts.getStringArray(63)[0] };
    }
    musicItem = MenuItem.optionItem(Texts.getString(106), opts);
    String[] vibraValues = Texts.getStringArray(64);
    String[] onOffValues = { vibraValues[0], vibraValues[1] };
    backItem = 
      MenuItem.imageItem(null, Texts.getString(108));
    volumeItem = 
      MenuItem.optionItem(Texts.getString(109), Texts.getStringArray(65));
    tempoItem = 
      MenuItem.optionItem(Texts.getString(110), Texts.getStringArray(63));
    soundItem = 
      MenuItem.optionItem(Texts.getString(111), Texts.getStringArray(63));
    vibrationItem = MenuItem.optionItem(Texts.getString(112), 
      Texts.getStringArray(63));
    exitItem = 
      MenuItem.imageItem(null, Texts.getString(113));
    OptionMenu o = new OptionMenu(Texts.getString(12), 
      ScreenInfo.centerX, ScreenInfo.centerY, 3, 
      MainCanvas.layoutMetrics);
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
    MainCanvas.setSelectedA(2);
    MainCanvas.setSelectedB(3);
    musicItem.value = SoundController.getLevel();
    backItem.enabled = ((MainCanvas.getState() == 15) && (mode != 1));
    volumeItem.value = volume;
    tempoItem.value = tempo;
    soundItem.value = (soundOn ? 0 : 1);
    vibrationItem.value = (vibrationOn ? 0 : 1);
    menu.removeItem(exitItem);
    if (MainCanvas.getState() != 15) {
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
    SpeedSetting.setSpeed(volume);
  }
  
  public final void handleSelection() { MenuItem item = menu.getSelectedItem();
    if ((item.type != 0) && (Input.isJustPressed(9))) {
      MainCanvas.showDialog(Texts.getString(88), Texts.getString(114));
    }
    else if (menu.handleKeys()) {
      if (item == musicItem) {
        SoundController.setLevel(item.value);
      } else if (item == backItem) {
        SoundController.playNext();
      }
      if (item == exitItem) {
        MainCanvas.setState(31);
      }
    } else if (item.type == 0) {
      MainCanvas.setSelectedA(0);
    } else {
      MainCanvas.setSelectedA(2);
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
    int musicValue = dataInput.readByte();
    mode = dataInput.readByte();
    volume = dataInput.readByte();
    tempo = dataInput.readByte();
    soundOn = dataInput.readBoolean();
    vibrationOn = dataInput.readBoolean();
    if (SoundController.getMaxLevel() == 2) {
      musicValue = musicValue > 0 ? 1 : 0;
    }
    SoundController.setLevel(musicValue);
    SpeedSetting.setSpeed(volume);
  }
  
  public static void save(DataOutputStream dataOutput) throws IOException {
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
    SpeedSetting.setSpeed(volume);
    vibrationOn = true;
    soundOn = true;
  }
}
