/*
 * Loads shared image groups into static arrays and draws up to four player frames around the board
 * with cards, stats, dice and turn highlights. loadGroup must load the frames (group 1) before any
 * instance is built, because the constructor measures playerFrames[0][0]. Screen positions are
 * rotated so the activePlayer's frame sits bottom-left and the others follow clockwise by id. A
 * player's slot is (id - activeId) wrapped by the player count, which getXOffset, getYOffset and
 * the dice drawing all use. The static animTime and the dialog flag in MessagePopup are shared
 * with the rest of the game.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the player frames, their stats and the current turn information around the board.
 */
public final class PlayerStatusBar extends BaseCanvas {
  private static Image[] gameIcons;
  public static byte[] rawData;
  private static final Image[][] playerFrames = new Image[4][]; // frames per player
  public static Image[] activeAnims; // active player animation strip
  private static Image[] menuIcons, diceImages, menuIconsSmall; // menu icons, dice faces

  /**
   * Static, so every instance shares one animation clock; paint advances it only while animating
   * is true.
   */
  private static long animTime;

  /**
   * Indexed by screen slot: 0 bottom-left, 1 top-left, 2 top-right, 3 bottom-right. frame* holds
   * frame centres and slot* holds the anchor point for the dice result next to each frame.
   */
  private final int[] frameX = new int[4], frameY = new int[4],
          slotX = new int[4], slotY = new int[4];

  private final Board turnManager;

  private Entity activePlayer = null;

  private final BitmapFont2 nameRenderer, // primary bitmap font for UI text
          labelRenderer, // secondary bitmap font for UI text
          highlightRenderer; // tertiary/highlight font for emphasis

  // Cached score values to avoid String.valueOf every frame
  private int[] cachedValues = {0, 0, 0, 0};
  /**
   * Indexed by player id, so ids must stay in 0..3; the initial "0" strings match the initial 0
   * values, so no rebuild is needed until a score changes.
   */
  private String[] cachedStrings = {"0", "0", "0", "0"};

  private boolean interactive = true;

  private boolean animating = true;

  public static MenuRenderer2 cardRenderer; // card renderer

  /**
   * Each group reads one resource file and fills its static fields. Group 1 decodes all four
   * players' frame sets from a single byte buffer at per-player offsets, and group 5 decodes two
   * icon sizes from one buffer. An unlisted group loads nothing but still triggers a garbage
   * collection.
   */
  public static void loadGroup(int group) {
    switch (group) {
      case 0:
        gameIcons = ImageTools2.loadImageArray("/game_icons.xpak");
        break;
      case 1:
        byte[] raw = ImageTools2.readFileBytes("/gui_playerframes.xpak");
        for (int i = 0; i < 4; i++) {
          playerFrames[i] = ImageTools2.loadImageArrayPlain(raw, CatanCanvas.PLAYER_OFFSETS[i],
                  0, 0);
        }

        break;
      case 2:
        diceImages = ImageTools2.loadImageArray("/dice.xpak");
        break;
      case 3:
        activeAnims = ImageTools2.loadImageArray("/active_anims.xpak");
        break;
      case 5:
        byte[] d = ImageTools2.readFileBytes("/menu_icons.xpak");
        menuIcons = ImageTools2.loadImageArrayPlain(d, 0, 0, 0);
        menuIconsSmall = ImageTools2.decodeImageArray(d, 0, -100, 0, -35, 0, 0, 0);
        break;
      case 6:
        Image[] cardImages = ImageTools2.loadImageArray("/gui_card.xpak");

        Image starSymbol = CatanCanvas.getSymbolImage(14);
        Image countSymbol = CatanCanvas.getSymbolImage(15);
        cardRenderer = new MenuRenderer2(cardImages, CatanCanvas.fontLarge,
                CatanCanvas.fontMedium, CatanCanvas.fontSmall, CatanCanvas.fontTiny,
                starSymbol, countSymbol);
        break;
    }
    // Runs after every group so temporary byte buffers from decoding can be reclaimed before the
    // next load.
    System.gc();
  }

  /**
   * The playerFrames array itself stays allocated and only its entries become null, so
   * loadGroup(1) can refill it; without that, building a new instance would fail in the
   * constructor.
   */
  public static void unloadResources() {
    for (int i = 0; i < playerFrames.length; i++) {
      ImageTools2.releaseImages(playerFrames[i]);
      playerFrames[i] = null;
    }
    ImageTools2.releaseImages(gameIcons);
    ImageTools2.releaseImages(diceImages);
    ImageTools2.releaseImages(activeAnims);
    ImageTools2.releaseImages(menuIcons);
    ImageTools2.releaseImages(menuIconsSmall);
    gameIcons = diceImages = null;
    rawData = null;
    activeAnims = menuIcons = menuIconsSmall = null;
    cardRenderer = null;
  }

  public PlayerStatusBar(Board tm, BitmapFont2 f0, BitmapFont2 f1, BitmapFont2 f2) {
    super(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    turnManager = tm;
    nameRenderer = f0;
    labelRenderer = f1;
    highlightRenderer = f2;

    // Every frame is assumed to have the size of player 0's first frame, and all four corner
    // positions are derived from it.
    int halfW = playerFrames[0][0].getWidth() / 2;
    int halfH = playerFrames[0][0].getHeight() / 2;
    int frameBottom = y + height - CatanCanvas.playerBarHeight();
    frameX[0] = halfW;
    frameY[0] = frameBottom - halfH;
    frameX[1] = halfW;
    frameY[1] = y + halfH;
    frameX[2] = GameCanvas.screenWidth - halfW;
    frameY[2] = y + halfH;
    frameX[3] = GameCanvas.screenWidth - halfW;
    frameY[3] = frameBottom - halfH;

    int slotOffX = CatanCanvas.getSymbolImage(35).getWidth() + 1;
    // Example: if symbol 35 is 15 px high, slotOffY = 16 / 2 + 1 = 9, so with 40 px frames the
    // top-left dice anchor sits at y + 49, just below the frame.
    int slotOffY =
            (CatanCanvas.getSymbolImage(35).getHeight() + 1) / 2 + 1;
    slotX[0] = slotOffX;
    slotY[0] = frameBottom - playerFrames[0][0].getHeight() - slotOffY;
    slotX[1] = slotOffX;
    slotY[1] = y + playerFrames[0][0].getHeight() + slotOffY;
    slotX[2] = GameCanvas.screenWidth - slotOffX;
    slotY[2] = y + playerFrames[0][0].getHeight() + slotOffY;
    slotX[3] = GameCanvas.screenWidth - slotOffX;
    slotY[3] = frameBottom - playerFrames[0][0].getHeight() - slotOffY;
  }

  public final void setAnimating(boolean v) {
    animating = v;
  }

  public final void setInteractive(boolean v) {
    interactive = v;
  }

  /**
   * Example with three players and activePlayer id 2: player 0 gives slot 0 - 2 = -2, wrapped to
   * 1, which is the top-left frame.
   */
  public final int getXOffset(Entity player) {
    int sel = activePlayer != null ? activePlayer.getId() : 0;
    int slot = player.getId() - sel;
    if (slot < 0) {
      slot += turnManager.getPlayerCount();
    }
    return frameX[slot];
  }

  public final int getYOffset(Entity player) {
    int sel = activePlayer != null ? activePlayer.getId() : 0;
    int slot = player.getId() - sel;
    if (slot < 0) {
      slot += turnManager.getPlayerCount();
    }
    return frameY[slot];
  }

  public final Entity getActivePlayer() {
    return activePlayer;
  }

  public static Image[] getDiceImages() {
    return diceImages;
  }

  /**
   * Ids 5 and 42 are remapped to fixed indices 19 and 5; any other id indexes gameIcons directly.
   */
  public static Image getTokenIcon(int columnId) {
    if (columnId == 5) {
      return gameIcons[19];
    }
    if (columnId == 42) {
      return gameIcons[5];
    }
    return gameIcons[columnId + 0];
  }

  public static Image getPlayerIcon(int i) {
    // Ids below 7 map to i + 4 and the rest to i + 3, e.g. 3 gives index 7 and 8 gives index 11.
    int offset = i < 7 ? i - 2 : i - 3;
    return gameIcons[offset + 6];
  }

  public static Image getMenuIcon(int id, boolean large) {
    if (large) {
      return menuIcons[id];
    }
    return menuIconsSmall[id];
  }

  public static Image getPrimaryIcon() {
    return gameIcons[17];
  }

  public static Image getSecondaryIcon() {
    return gameIcons[16];
  }

  public final void setActivePlayer(Entity player) {
    activePlayer = player;
  }

  /**
   * Always false while a MessagePopup is visible. Otherwise true when the viewed player is the
   * current player with type 0, or when the packet sender rejects the viewed player's slot.
   */
  private boolean isActiveTurn() {
    if (MessagePopup.dialogShowing) {
      return false;
    }
    Entity sel = activePlayer;
    Entity currentPlayer = turnManager.getCurrentPlayer();
    boolean active = false;
    active |= activePlayer == currentPlayer && sel.getType() == 0;
    active |= activePlayer != null
            && !GameFlow.getPacketSender().isSlotValid(activePlayer.getId());
    return active;
  }

  protected final void paint() {
    if (animating) {
      animTime += GameCanvas.tickTime;

      // With no viewed player, no frames or dice are drawn, though the clock has already advanced.
      if (activePlayer != null) {
        int iconW = gameIcons[18].getWidth();
        int iconH = gameIcons[18].getHeight();
        int frameW = playerFrames[0][0].getWidth();
        int frameH = playerFrames[0][0].getHeight();
        int cardW = CatanCanvas.getCardImage(0, false).getWidth();
        int cardH = CatanCanvas.getCardImage(0, false).getHeight();
        int barTop = GameCanvas.screenHeight - CatanCanvas.playerBarHeight();

        int total = turnManager.getPlayerCount();
        int activeId = activePlayer.getId();

        {
          Entity bottomPlayer = turnManager.getPlayer(activeId);

          canvas.drawImage(playerFrames[activeId][2], 0, barTop - frameH, Graphics.TOP | Graphics.LEFT);
          canvas.drawImage(CatanCanvas.getCardImage(bottomPlayer.getTier(), false), iconW + 3,
                  barTop - 3 - cardH, Graphics.TOP | Graphics.LEFT);

          drawPlayerRow(bottomPlayer, 3, barTop - iconH - 3);

          // The last argument is a drawRegion transform, so each corner gets a flipped or rotated
          // copy of the same strip frame: 0 none, 1 mirror plus 180, 2 mirror, 3 rotate 180.
          if (bottomPlayer == GameFlow.getActiveUnit()) {
            drawAnimFrame(0, barTop - frameH + 1, 1);
          }
        }

        {
          int nextId = (activeId + 1) % total;
          Entity leftPlayer = turnManager.getPlayer(nextId);

          canvas.drawImage(playerFrames[nextId][0], 0, y, Graphics.TOP | Graphics.LEFT);
          canvas.drawImage(CatanCanvas.getCardImage(leftPlayer.getTier(), false), iconW + 3,
                  3 + y, Graphics.TOP | Graphics.LEFT);

          drawPlayerRow(leftPlayer, 3, 3 + y);

          if (leftPlayer == GameFlow.getActiveUnit()) {
            drawAnimFrame(0, y, 0);
          }
        }

        {
          int prevId = (activeId + 2) % total;
          Entity rightPlayer = turnManager.getPlayer(prevId);

          canvas.drawImage(playerFrames[prevId][1], GameCanvas.screenWidth - frameW, y,
                  Graphics.TOP | Graphics.LEFT);
          canvas.drawImage(CatanCanvas.getCardImage(rightPlayer.getTier(), false),
                  GameCanvas.screenWidth - 3 - iconW - cardW, 3 + y, Graphics.TOP | Graphics.LEFT);

          drawPlayerRow(rightPlayer, GameCanvas.screenWidth - iconW - 3, 3 + y);

          if (rightPlayer == GameFlow.getActiveUnit()) {
            drawAnimFrame(GameCanvas.screenWidth - frameW + 1, 0, 2);
          }
        }

        // The fourth frame, bottom-right, is drawn only in four-player games; with three players
        // the modulo never reaches it.
        if (total == 4) {
          int nextId = (activeId + 3) % total;
          Entity topPlayer = turnManager.getPlayer(nextId);

          canvas.drawImage(playerFrames[nextId][3], GameCanvas.screenWidth - frameW,
                  barTop - frameH, Graphics.TOP | Graphics.LEFT);
          canvas.drawImage(CatanCanvas.getCardImage(topPlayer.getTier(), false),
                  GameCanvas.screenWidth - 3 - iconW - cardW, barTop - 3 - cardH,
                  Graphics.TOP | Graphics.LEFT);

          drawPlayerRow(topPlayer, GameCanvas.screenWidth - iconW - 3, barTop - iconH - 3);

          if (topPlayer == GameFlow.getActiveUnit()) {
            drawAnimFrame(GameCanvas.screenWidth - frameW + 1, barTop - frameH + 1, 3);
          }
        }

        // The dice result is drawn beside whichever player GameFlow marks as active, using the
        // same slot rotation as getXOffset. The symbol is right-aligned so it ends at the anchor,
        // and the text starts one pixel after it.
        DicePair diceData = turnManager.getLastDiceRoll();
        if (diceData != null) {
          Entity rollOwner = GameFlow.getActiveUnit();
          int sel = activePlayer != null ? activePlayer.getId() : 0;
          int slot = rollOwner.getId() - sel;
          if (slot < 0) {
            slot += turnManager.getPlayerCount();
          }
          int dx = slotX[slot];
          int dy = slotY[slot];
          canvas.drawImage(CatanCanvas.getSymbolImage(35), dx, dy, Graphics.VCENTER | Graphics.RIGHT);
          nameRenderer.drawString(canvas, diceData.text, dx + 1, dy, Graphics.VCENTER | Graphics.LEFT);
        }
      }
    }

    Entity player = turnManager.getCurrentPlayer();

    // 4 is passed when this is not the viewer's turn, in place of a player id 0..3.
    if (isActiveTurn()) {
      CatanCanvas.drawPlayerBar(activePlayer.getId());

      if (interactive) {
        drawLabels(activePlayer);
      }
    } else {
      CatanCanvas.drawPlayerBar(4);
    }

    // The current player's name goes along the top edge between the two top frames. Example: on a
    // 240 px screen with 50 px frames, availW is 140; a wider name is clipped to that band, and
    // the full-screen clip is then restored.
    if (activePlayer != player && interactive) {
      int availW = GameCanvas.screenWidth - (playerFrames[0][0].getWidth() << 1);
      int textW = nameRenderer.measure(player.getName());
      if (textW > availW) {
        canvas.setClip(playerFrames[0][0].getWidth(), y, availW, nameRenderer.lineHeight);
        nameRenderer.drawString(canvas, player.getName(), playerFrames[0][0].getWidth(), y,
                Graphics.TOP | Graphics.LEFT);
        canvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      } else {
        nameRenderer.drawString(canvas, player.getName(), GameCanvas.centerX, y,
                Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  /**
   * Spreads the stat strings evenly across the bar. Example: maxBarX 200 and 5 labels give gap
   * (200 - 2) / 5 = 39, starting 1 px inside the centred 200 px area. Every label is offset by the
   * width of token icon 4.
   */
  public final void drawLabels(Entity player) {
    String[] labels = player.getStatStrings();

    int usableWidth = CatanCanvas.maxBarX();

    int textX = (GameCanvas.screenWidth - usableWidth) / 2 + 1;
    int gap = (usableWidth - 2) / labels.length;

    // This y centres the row on the bar image inside the player bar, measured up from the screen
    // bottom.
    int drawY = GameCanvas.screenHeight
            - (CatanCanvas.playerBarHeight() - CatanCanvas.playerBarImages[0].getHeight()) / 2;

    int iconW = getTokenIcon(4).getWidth();
    for (int i = 0; i < labels.length; i++) {
      canvas.drawImage(getTokenIcon(i), textX, drawY, Graphics.VCENTER | Graphics.LEFT);
      CatanCanvas.digitsSmall.drawString(canvas, labels[i], textX + iconW, drawY, Graphics.VCENTER | Graphics.LEFT);
      textX += gap;
    }
  }

  private void drawPlayerRow(Entity player, int x, int y) {
    canvas.drawImage(gameIcons[18], x, y, Graphics.TOP | Graphics.LEFT);
    int infoX = x + gameIcons[18].getWidth();
    int id = player.getId();
    String label = player.getStatText();
    // Only the current player's count includes the picked count, so the shown number changes as
    // items are picked during a turn.
    int rawScore =
            turnManager.getCurrentPlayer() == player
                    ? player.sumCounts() + turnManager.getPickedCount()
                    : player.sumCounts();
    // Rebuilds the string only when the value changes, so a steady score allocates nothing per
    // frame.
    if (rawScore != cachedValues[id]) {
      cachedStrings[id] = String.valueOf(rawScore);
      cachedValues[id] = rawScore;
    }
    String scoreStr = cachedStrings[id];
    String displayText =
            activePlayer == player && isActiveTurn()
                    ? turnManager.getTotalScoreLabel(player)
                    : turnManager.getScoreLabel(player);
    // A stat total above 7 switches to the highlight font. All three lines are right-aligned at
    // the icon's right edge, 10 px apart.
    BitmapFont2 nameFont = player.sumStats() > 7 ? highlightRenderer : labelRenderer;
    nameFont.drawString(canvas, label, infoX, y + 3, Graphics.TOP | Graphics.RIGHT);
    labelRenderer.drawString(canvas, scoreStr, infoX, y + 13, Graphics.TOP | Graphics.RIGHT);
    labelRenderer.drawString(canvas, displayText, infoX, y + 23, Graphics.TOP | Graphics.RIGHT);
  }

  private void drawAnimFrame(int frameSrcX, int y, int frameIdx) {
    // Cycles strip frames 3..8 every 200 ms, a 1.2 s loop. Example: animTime 1450 gives 1450 / 200
    // = 7, 7 % 6 = 1, so frame 4.
    Image active = activeAnims[3 + (int) (animTime / 200L) % 6];
    canvas.drawRegion(active, 0, 0, active.getWidth(), active.getHeight(), frameIdx, frameSrcX, y,
            Graphics.TOP | Graphics.LEFT);
  }
}
