/*
 * Shows a player's card image, a symbol and a message in a fixed list panel, and sets the shared
 * dialogShowing flag while it is up, which PlayerStatusBar reads. onEnter sets timeLeft to 1, and
 * each onPause call subtracts GameCanvas.tickTime until it reaches zero. Only then does
 * handleInput react: key 4 or 9 closes the dialog and opens the menu, and any other input goes to
 * the panel.
 */
import javax.microedition.lcdui.Image;

/**
 * Modal dialog overlay that displays a player card and text notification to the user.
 */
public final class MessagePopup extends GameState3 {
  /** True while a MessagePopup dialog is visible — suppresses player bar updates. */
  public static boolean dialogShowing = false;

  private final ListPanel2 textBox;
  private long timeLeft = 0L;

  public MessagePopup(Entity player, String message) {
    super(player, true);

    textBox =
        ListPanel2.createFixedHorizontal(
            Strings.getString(171),
            GameCanvas.centerX,
            GameCanvas.centerY,
            HintPopup2.width,
            3,
            CatanCanvas.layoutMetrics);

    textBox.gap = 1;

    MenuItem2 mi1 = MenuItem2.iconItem(CatanCanvas.getCardImage(player.getTier(), true));
    mi1.values = new Image[] {CatanCanvas.getSymbolImage(25)};
    textBox.addItem(mi1);
    textBox.addItem(MenuItem2.textItem(message));
  }

  public final void onEnter() {
    // A positive value makes handleInput ignore keys until onPause has run at least once, so a key
    // press already down on entry cannot close the dialog at once.
    timeLeft = 1L;
    CatanCanvas.setStates(-1, -1);
    textBox.show();
    dialogShowing = true;
  }

  public final void openMenu() {
    super.openMenu();
    textBox.hide();
  }

  public final void onResume() {
    textBox.hide();
  }

  public final void handleInput() {
    if (timeLeft <= 0L) {
      // Closing clears dialogShowing before openMenu, so isActiveTurn in PlayerStatusBar can
      // report an active turn again; openMenu also hides the panel.
      if (KeyInput.isJustPressed(4) || KeyInput.isJustPressed(9)) {
        textBox.hide();
        dialogShowing = false;
        openMenu();
      } else {
        textBox.handleKeys();
      }
    }
  }

  public final void onExit() {}

  public final void onPause() {
    if (timeLeft > 0L) {
      timeLeft -= GameCanvas.tickTime;
    } else {
      CatanCanvas.setSelectedA(0);
    }
  }
}
