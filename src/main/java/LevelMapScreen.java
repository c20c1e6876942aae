/*
 * Browses the 16 levels. open stores the mode and level, and rebuild replaces the description
 * panel for the current level and works out whether that level is unlocked. In mode 1 keys 0 and 1
 * step through the levels and select either moves to state 14 or shows a dialog; in other modes
 * select opens help. With no scenarioPreviews images the panel fills the screen under the title;
 * with them, a preview board is built and drawn in the upper half and the panel sits lower.
 * Because level is static, the last level viewed persists across instances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LevelMapScreen {

    private int mode;
    /**
     * One-based, kept within 1 to 16 by the browsing keys, and used as level - 1 to index the
     * per-level tables.
     */
    public static int level = 1;
    private ListPanel2 levelLabel;
    private HexBoard board;
    private boolean unlocked;

    public final void open(int mode, int level) {
        this.mode = mode;
        LevelMapScreen.level = level;
        rebuild();
        CatanCanvas.setStates(0, mode == 1 ? 3 : 1);
    }

    private void rebuild() {

        // The previous panel is hidden before a new one is built, so only one is shown at a time.
        if (levelLabel != null) {
            levelLabel.hide();
        }

        final int index = level - 1;

        int panelTop;
        int panelHeight;

        if (CatanCanvas.scenarioPreviews == null) {
            // Text-only layout: the panel starts one and a half title lines down and ends one
            // pixel below the top of the player bar; lineHeight 20, screen height 320 and bar
            // height 40 give top 30 and height 251.
            panelTop = CatanCanvas.fontLarge.lineHeight * 3 / 2;
            panelHeight = GameCanvas.screenHeight - panelTop - CatanCanvas.playerBarHeight() + 1;
        } else {
            board = null;
            // Preview layout: the board built for this level feeds paint, and the panel starts one
            // title line above the centre; with centerY 160 and lineHeight 20 it starts at 140.
            board = LevelFactory.createSettings(level, false);
            panelTop = GameCanvas.centerY - CatanCanvas.fontLarge.lineHeight;
            panelHeight = GameCanvas.centerY - CatanCanvas.playerBarHeight() + 1 + CatanCanvas.fontLarge.lineHeight;
        }

        levelLabel = ListPanel2.createHorizontal(Strings.getFormatted(28, Integer.toString(level)), 0, panelTop, GameCanvas.screenWidth, panelHeight, CatanCanvas.layoutMetrics);
        
        // Levels up to maxLevel are open, and any level listed in SKIP_LEVELS is open regardless.
        unlocked = level <= CatanCanvas.maxLevel;

        if (!unlocked) {
            for (int i = 0; i < CatanCanvas.SKIP_LEVELS.length; i++) {
                if (level == CatanCanvas.SKIP_LEVELS[i]) {
                    unlocked = true;
                    break;
                }
            }
        }

        String str = describeLevel(index, LevelFactory.emptyA[index]);

        // In the text-only layout, a locked level's description starts with the locked notice
        // (string 142) on its own line; the preview layout paints that notice instead.
        if (CatanCanvas.scenarioPreviews == null && mode == 1 && !unlocked) {
            str = Strings.getString(142) + '\\' + str;
        }

        levelLabel.addItem(MenuItem2.textItem(str));
        levelLabel.show();

        if (mode == 1) {
            CatanCanvas.setSelectedA(unlocked ? 0 : 2);
        }
    }

    /**
     * Builds a multi-line description joined by '\\', which BitmapFont2.wrapText treats as a
     * forced line break. It holds the border text (143 or 144), the emptyA count, optional lines
     * for walls, emptyB, fill mode and extra cells, then a blank line and the level's entry in
     * string array 68.
     */
    public static String describeLevel(int index, int emptyA) {
        String text = "";

        if (LevelFactory.borderFlags[index] == 1) {
            text += Strings.getString(143);
        } else {
            text += Strings.getString(144);
        }

        text += '\\' + Strings.getFormatted(29, Integer.toString(emptyA));

        if (LevelFactory.wallFlags[index] == 1) {
            text += '\\' + Strings.getString(145);
        }
        
        if (LevelFactory.emptyB[index] > 0) {
            text += '\\' + Strings.getFormatted(30, Integer.toString(LevelFactory.emptyB[index]));
        }
        
        if (LevelFactory.fillModes[index] > 0) {
            text += '\\' + Strings.getString(146);
        }

        if (LevelFactory.extraCells[index] != null) {
            text += '\\' + Strings.getString(147);
        }

        text += "\\\\" + Strings.getStringArray(68)[index];

        return text;
    }

    /**
     * Runs on every exit path, hiding the panel and dropping the board; levelLabel is null
     * afterwards, so open must run again before handleInput reaches its last branch.
     */
    private void releaseBoard() {
        levelLabel.hide();
        levelLabel = null;
        board = null;
    }

    public final void handleInput() {
        // Keys 0 and 1 change the level only in mode 1 and rebuild the panel each time; keys 9 and
        // 4 act on the current level, and key 10 leaves to state 10 or 5 depending on the mode.
        if (KeyInput.isJustPressed(0)) {
            if (mode == 1 && level > 1) {
                level--;
                rebuild();
            }
        } else if (KeyInput.isJustPressed(1)) {
            if (mode == 1 && level < 16) {
                level++;
                rebuild();
            }
        } else if (KeyInput.isJustPressed(9) || KeyInput.isJustPressed(4)) {
            if (mode == 1) {
                if (unlocked) {
                    releaseBoard();
                    CatanCanvas.setState(14);
                } else {
                    CatanCanvas.showDialog(Strings.getString(148), Strings.getString(149));
                }
            } else {
                releaseBoard();
                CatanCanvas.showHelpScreen();
            }
        } else if (KeyInput.isJustPressed(10)) {
            if (mode == 1) {
                releaseBoard();
                CatanCanvas.setState(10);
            } else {
                releaseBoard();
                CatanCanvas.setState(5);
            }
        } else {
            // Any other key is passed to the panel.
            levelLabel.handleKeys();
        }
    }

    public final void paint() {
        if (CatanCanvas.scenarioPreviews == null) {
            // fill background

            GameCanvas.graphics.setColor(0xF5E5CE);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        } else {
            Image terrainImg = CatanCanvas.scenarioPreviews[0];
            int imgWidth = terrainImg.getWidth();
            int imgHeight = terrainImg.getHeight();
            int y = 0;

            GameCanvas.graphics.setColor(0xF5E5CE);
            // Fills only the strip between the two edge columns, which the loop below tiles with
            // preview image 0 on the left and its mirror on the right; anchor 20 is TOP | LEFT.
            GameCanvas.graphics.fillRect(imgWidth, 0, GameCanvas.screenWidth - imgWidth * 2, GameCanvas.screenHeight);

            // The do-while draws at least one row, even when the image is taller than the screen.
            do {
                GameCanvas.graphics.drawImage(terrainImg, 0, y, 20);
                GameCanvas.graphics.drawRegion(terrainImg, 0, 0, imgWidth, imgHeight, Sprite.TRANS_MIRROR, GameCanvas.screenWidth - imgWidth, y, 20);
                y += imgHeight;
            } while (y < GameCanvas.screenHeight);
        }

        // draw arrows

        if (CatanCanvas.scenarioPreviews == null) {
            if (mode == 1 && !CatanCanvas.hasDialog()) {
                int tw = CatanCanvas.getSymbolImage(12).getWidth();

                // Each arrow appears only when there is a level in its direction, and its x shifts
                // with blinkPhase so the pair pulses in and out.
                if (level > 1) {
                    GameCanvas.graphics.drawImage(CatanCanvas.getSymbolImage(12), 0 + (tw - CatanCanvas.blinkPhase), GameCanvas.splash.lineHeight >> 1, Graphics.VCENTER | Graphics.LEFT);
                }

                if (level < 16) {
                    GameCanvas.graphics.drawImage(CatanCanvas.getSymbolImage(13), GameCanvas.screenWidth - tw + CatanCanvas.blinkPhase, GameCanvas.splash.lineHeight >> 1, Graphics.VCENTER | Graphics.RIGHT);
                }
            }
        } else {
            // paint board cells

            int hexSize = CatanCanvas.fontLarge.lineHeight + (((GameCanvas.centerY - (CatanCanvas.fontLarge.lineHeight * 2)) >> 1));
            int hexHeight;
            // hexSize is the vertical centre of the preview area, one title line plus half the
            // rest of the upper half: lineHeight 20 and centerY 160 give 80. Columns step 5 pixels
            // less than the width of preview image 1 so neighbours overlap, and hexHeight ends up
            // as that image's height.
            int hexWidth = (hexHeight = (CatanCanvas.scenarioPreviews[1]).getWidth() - 5);
            int offsetY = (hexHeight = (CatanCanvas.scenarioPreviews[1]).getHeight());
            // Centres the grid horizontally, and vertically about hexSize, leaving room for the
            // half-cell drop of odd columns.
            int offsetX = GameCanvas.centerX - board.columns * hexWidth / 2;
            offsetY = hexSize - board.rows * hexHeight / 2 - hexHeight / 2;

            for (int r = 0; r < board.rows; ++r) {
                for (int c = 0; c < board.columns; ++c) {

                    int dy = 0;

                    // Odd columns sit half a cell lower, which gives the staggered hex layout.
                    if (c % 2 != 0) {
                        dy = hexHeight / 2;
                    }

                    byte cell;
                    // Cells below -2 stay empty; a cell with flag bit 0 set uses image 3, a cell
                    // of -2 uses image 1, and any other cell uses image 2.
                    if ((cell = board.cells[r][c]) >= -2) {

                        int imgID;

                        if (board.flags != null && (board.flags[r][c] & 1) != 0) {
                            GameCanvas.graphics.setColor(0xffffff);
                            imgID = 3;
                        } else if (cell == -2) {
                            imgID = 1;
                        } else {
                            imgID = 2;
                        }
                        GameCanvas.graphics.drawImage(CatanCanvas.scenarioPreviews[imgID], offsetX + c * hexWidth, offsetY + r * hexHeight + dy, 20);
                    }
                }
            }

            if (mode == 1) {
                if (!CatanCanvas.hasDialog()) {
                    final int TILE_W, TH2;
                    int Y = hexSize;
                    // These arrows are centred on the board's middle line and inset by half an
                    // edge tile.
                    TILE_W = (TH2 = CatanCanvas.scenarioPreviews[0].getWidth() / 2);
                    if (level > 1) {
                        GameCanvas.graphics.drawImage(CatanCanvas.getSymbolImage(12), 0 + (TILE_W - CatanCanvas.blinkPhase), Y, Graphics.VCENTER | Graphics.LEFT);
                    }
                    if (level < 16) {
                        GameCanvas.graphics.drawImage(CatanCanvas.getSymbolImage(13), GameCanvas.screenWidth - TH2 + CatanCanvas.blinkPhase, Y, Graphics.VCENTER | Graphics.RIGHT);
                    }
                }
                // The preview layout marks a locked level with string 142 in the splash font, a
                // quarter of the way down the screen.
                if (!unlocked) {
                    GameCanvas.splash.drawString(GameCanvas.graphics, Strings.getString(142), GameCanvas.centerX, GameCanvas.screenHeight / 4, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        // draw title

        CatanCanvas.fontLarge.drawString(GameCanvas.graphics, Strings.getStringArray(69)[level - 1], GameCanvas.centerX, 0, Graphics.HCENTER | Graphics.TOP);
    }

    public static int getLevel() {
        return level;
    }
}
