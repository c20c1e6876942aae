/*
 * Runs the app's screens as a state machine on top of GameCanvas, driven by one static integer
 * state that picks what drawGame paints, what onTick animates and how onFrame reacts to keys.
 * setState first tears down the panels and buffers of the state being left and then builds those
 * of the state being entered. Loading happens in stages: init starts a loader thread,
 * loadLocaleAndMenus builds the localized menus and helper objects, and the show and load helpers
 * reset the shared progress counters before handing work to background threads. Two popup slots
 * sit above any state, an app dialog and a system dialog, and both save and later restore the pair
 * of corner key icons. Level progress and settings are kept in a versioned record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class CatanCanvas extends GameCanvas {
    /**
     * Per-bar value passed as the fourth argument to ImageTools2.decodeImageWithColor when the
     * four tinted player bars are built; entry i produces playerBarImages[i].
     */
    public static final int[] PLAYER_OFFSETS;
    /**
     * Levels for which advanceLevel raises maxLevel without queuing the unlock popup.
     */
    public static final int[] SKIP_LEVELS;
    public static BitmapFont2 fontLarge;
    public static BitmapFont2 fontMedium;
    public static BitmapFont2 fontSmall;
    public static BitmapFont2 fontTiny;
    public static BitmapFont2 digitsSmall;
    public static BitmapFont2 digitsLarge;
    public static BitmapFont2 digitsMedium;
    public static BitmapFont2 miniDigits;
    public static BitmapFont2 miniDigitsShadow;
    public static BitmapFont2 midDigits;
    /**
     * Shared layout object handed to every ListPanel2 built here; its getCount and getY values
     * also serve as horizontal margins in updateCornerImage and the credits text wrap.
     */
    public static MenuRenderer2 layoutMetrics;
    /**
     * Starts at -1, so the first setState call always counts as a change; the switch statements in
     * drawGame, onTick, onFrame and setState all key on it.
     */
    private static int currentState;
    /**
     * Left corner icon, drawn by onPaintDone as symbolImages[value + 3] at the lower left; -1
     * hides it.
     */
    private static int selectedPlayerA;
    /**
     * Right corner icon, drawn as symbolImages[value + 3] at the lower right; -1 hides it.
     */
    private static int selectedPlayerB;
    /**
     * Snapshot of the corner icons taken by saveState before a popup changes them; restoreState
     * and onFrame write them back when the popup closes.
     */
    private static int savedSelectionA;
    private static int savedSelectionB;
    /**
     * Five images from one file: entries 0 to 3 tinted through PLAYER_OFFSETS, entry 4 decoded
     * with -100 as the next colour argument.
     */
    public static Image[] playerBarImages;
    /**
     * Portrait archive laid out as the index math in getCardImage, getPortraitImage and
     * getPortraitImageByLevel reads it: a block from 0 and blocks of eight from 17 per level.
     */
    private static Image[] portraitImages;
    /**
     * GUI symbols addressed by fixed index: 0 under the player bar, 1 and 2 the corner frames, 3
     * and up the corner key icons, 20 to 22 the bottom strip pieces and 25 the credits portrait
     * frame.
     */
    protected static Image[] symbolImages;

    /**
     * Exists only while state 31 waits for a choice; onFrame hides and nulls it after a pick,
     * which lets onTick rebuild the menus.
     */
    private static ListPanel2 languageMenu;
    private static ListPanel2 mainMenu;
    /**
     * Menu items are compared by identity in onFrame to decide which state a selection leads to.
     */
    private static MenuItem2 playItem;
    private static MenuItem2 loadItem;
    private static MenuItem2 helpItem;
    private static MenuItem2 aboutItem;
    private static MenuItem2 settingsItem;
    private static MenuItem2 quitItem;
    private static ListPanel2 loadMenu;
    private static MenuItem2 slotItemA;
    private static MenuItem2 slotItemB;
    private static MenuItem2 slotItemC;
    private static ListPanel2 playMenu;
    private static MenuItem2 startItem;
    private static MenuItem2 rulesItemA;
    private static MenuItem2 rulesItemB;
    /**
     * One item instance shared by the play, load and help menus; onFrame tells the menus apart by
     * state and passes page size 6, 7 or 8 before entering state 18.
     */
    private static MenuItem2 optionsItem;
    private static MenuItem2 nameItem;
    private static ListPanel2 tutorialMenu;
    private static MenuItem2 tutorialItemA;
    private static MenuItem2 tutorialItemB;
    private static MenuItem2 tutorialItemC;
    private static SelectionScreen infoScreen;
    private static GameSettings gameSettings;
    protected static TileCodec tileCodec;
    private static LevelMapScreen levelMap;
    private static OptionPanelHolder optionPanels;
    private static GameSettings2 sessionSettings;
    private static SaveMenu saveMenu;
    /**
     * Popup shared by states 24, 25 and 26; made on entry, hidden and dropped on exit, so those
     * states assume it is non-null.
     */
    private static ListPanel2 secondaryDialog;
    /**
     * Confirmation popup shown over state 24; while it is non-null, onFrame's state 24 branch
     * handles keys as confirm or cancel instead of as the about screen.
     */
    private static ListPanel2 linkDialog;
    /**
     * Confirmation popup for states 30, 32 and 33, created on entry; states 30 and 33 drop it on
     * exit, state 32 only hides it.
     */
    private static ListPanel2 resultDialog;
    private static UnitTabScreen gameSession;
    /**
     * Set by updateCornerImage; onPaintDone draws cornerImage only while this is true and nothing
     * is loading.
     */
    private static boolean showsCornerImage;
    public static Image cornerImage;
    /**
     * Popup raised by showDialog or onRequestError; while it is set, onFrame sends every key to it
     * instead of the current state.
     */
    private static ListPanel2 activeDialog;
    /**
     * Popup raised by resumeMemory; while it is non-null onTick does nothing and onFrame only
     * waits for a key to dismiss it.
     */
    private static ListPanel2 systemDialog;
    /**
     * Current level reached, stored as one signed byte by saveSettings, so it must stay within
     * -128 to 127.
     */
    public static int playerLevel;
    /**
     * Highest level unlocked; advanceLevel caps it at 16.
     */
    public static int maxLevel;
    /**
     * Four-step blink value recomputed each tick from blinkTimer: 0, 1, 0 and -1 for successive
     * 250 ms quarters of each second.
     */
    public static int blinkPhase;
    private static int blinkTimer;

    private static int subtitleX;
    private static int subtitleY;
    private static int specialTitleX;
    /**
     * Title archive: entry 0 is the still title image, entry 1 the band image that scrolls in the
     * intro and in state 28.
     */
    private static Image[] titleImages;
    private static Image subtitleImage;
    private static Image specialTitleImage;
    /**
     * ARGB copy of the title image with the subtitle and special title merged in, rewritten with a
     * rising alpha by drawGame to fade the title in; null when it could not be built.
     */
    private static int[] titlePixels;
    private static Image logoImage;
    public static Image[] scenarioPreviews;
    /**
     * Milliseconds since state 2 was entered; state 3 keeps counting it to time the blinking
     * prompt.
     */
    private static long introElapsed;
    /**
     * Index of the intro text currently wrapped into creditLines; -1 forces a new wrap on the next
     * frame.
     */
    private static int subtitleIndex;
    /**
     * Wrapped lines of text: the current intro text in state 2, or the wrapped string 35 in state
     * 28.
     */
    private static Vector creditLines;
    /**
     * Guards ensureTitleResources so title images load once until releaseTitleResources clears it.
     */
    private static boolean resourcesLoaded;

    /**
     * One colour per burst slot; particles reuse them in turn by index modulo four.
     */
    private static final int[] burstColors;
    private static long creditsElapsed;
    /**
     * Burst slot 0 to 3 that the next burst will occupy; advances round-robin.
     */
    private static int nextBurst;
    /**
     * Credits time in ms after which the next burst may start: 5000 at first, then 400 later for
     * each burst started.
     */
    private static int nextBurstAt;
    /**
     * Per-slot burst age in ms; 0 marks a free slot, and a new burst starts at 1 so it counts as
     * running.
     */
    private static int[] burstTimers;
    private static int[] burstX;
    private static int[] burstY;
    private static int[] burstSize;
    /**
     * Particle positions in fixed point with 10 fraction bits; divided by 1024 when drawn.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVelX;
    private static int[] particleVelY;
    private static int[] particleLife;
    /**
     * Milliseconds since the last particle spray; a new spray begins once it passes 3000.
     */
    private static int particleTimer;
    /**
     * Closed outline of points on a 40-unit scale; the last point repeats the first so drawing
     * consecutive pairs closes the shape.
     */
    private static final int[][] burstShape;
    /**
     * Index passed to getCardImage with facing true for the portrait drawn inside the credits
     * frame.
     */
    public static int creditsPortrait;

    /**
     * Puts progress back at level 1 and deletes the autosave, so starting over cannot later resume
     * the old game through the continue item.
     */
    private static void resetToStartLevel() {
        playerLevel = 1;
        saveMenu.deleteAutosave();
    }

    public static SelectionScreen getPanel() {
        return infoScreen;
    }

    public static UnitTabScreen getSession() {
        return gameSession;
    }

    public static GameSettings getCatalog() {
        return gameSettings;
    }

    public static SaveMenu getAvatarSet() {
        return saveMenu;
    }

    /**
     * The app dialog can stay set while hidden, since resumeMemory hides it under the system
     * dialog, so isShown is tested rather than only a null check.
     */
    public static boolean hasDialog() {
        if (((activeDialog != null) && (activeDialog.isShown())) || ((systemDialog != null) && (systemDialog.isShown()))) return true;
        return false;
    }

    /**
     * Replaces any visible app dialog with a new one; the corner icons are saved before being set
     * to (0, -1) so closing the popup in onFrame can put the state's own icons back.
     */
    public static void showDialog(String title, String message) {
        if ((activeDialog != null) && (activeDialog.isShown())) {
            activeDialog.hide();
            activeDialog = null;
        }
        activeDialog = HintPopup2.createItem(title, message, 33);
        activeDialog.show();
        saveState();
        setStates(0, -1);
    }

    /**
     * Forces a collection and resyncs key state; only in state 15 and with no system dialog up
     * does it raise the system popup, parking any app dialog beneath it. Sound is unmuted here
     * only when no system dialog exists; otherwise onFrame unmutes when that popup is dismissed.
     */
    public final void resumeMemory() {
        System.gc();
        KeyInput.updateKeys();
        if ((systemDialog == null) && (currentState == 15)) {
            // A visible app dialog is hidden but kept so onFrame can show it again later; its icon
            // snapshot from showDialog stays in place, so saveState is not repeated.
            if ((activeDialog != null) && (activeDialog.isShown()))
                activeDialog.hide(); else {
                // With no visible app dialog, the current icons are saved and replaced here
                // instead, and onFrame restores them when the system popup closes.
                activeDialog = null;
                saveState();
                setStates(0, -1);
            }
            systemDialog = HintPopup2.createItem(Strings.getString(1), Strings.getString(2), 33);
            systemDialog.show();
        }
        // In state 15 the popup was created just above, so this unmute applies only to other
        // states or to an already pending popup.
        if (systemDialog == null) SoundController.setMuted(false);
    }

    public static void saveState() {
        savedSelectionB = selectedPlayerB;
        savedSelectionA = selectedPlayerA;
    }

    public static void restoreState() {
        setStates(savedSelectionA, savedSelectionB);
    }

    public static void setSelectedA(int v) {
        selectedPlayerA = v;
    }

    public static void setSelectedB(int v) {
        selectedPlayerB = v;
    }

    /**
     * a sets the left and b the right corner icon; each is an offset into symbolImages from index
     * 3, and -1 hides that icon.
     */
    public static void setStates(int a, int b) {
        selectedPlayerA = a;
        selectedPlayerB = b;
    }

    /**
     * Stacks the base symbol on the screen bottom and the chosen bar directly above it, both
     * centred. Example: base 10 px and bar 20 px tall on a 320 px screen give the base at y 310
     * and the bar at y 290. facing indexes playerBarImages, so it must be 0 to 4.
     */
    public static void drawPlayerBar(int facing) {
        int baseHeight = symbolImages[0].getHeight();
        GameCanvas.graphics.drawImage(symbolImages[0], GameCanvas.centerX, GameCanvas.screenHeight - baseHeight, Graphics.HCENTER |
                Graphics.TOP);
        GameCanvas.graphics.drawImage(playerBarImages[facing], GameCanvas.centerX, GameCanvas.screenHeight - baseHeight - playerBarImages[0].getHeight(), Graphics.HCENTER |
                Graphics.TOP);
    }

    /**
     * Combined height of base and bar; panel bounds subtract it so lists stay above the bar.
     */
    public static int playerBarHeight() {
        return symbolImages[0].getHeight() + playerBarImages[0].getHeight();
    }

    /**
     * Screen width minus two corner frame widths, the room left between the corner frames.
     */
    public static int maxBarX() {
        return GameCanvas.screenWidth - 2 * symbolImages[1].getWidth();
    }

    /**
     * Draws a strip from a left cap, tiled middle pieces and a right cap, all anchored at y with
     * extraFlags supplying the vertical anchor bits. The clip keeps the last middle tile out of
     * the right cap and is reset to the full screen afterwards, which later drawing depends on.
     * Example: width 240, caps 10 px, middle 16 px: tiles start at 10, 26 and so on to 218, the
     * last one clipped at 230, and the right cap sits at 230.
     */
    public static void drawBottomBar(int y, int extraFlags) {
        int x;
        int middleWidth;
        int rightWidth;
        int anchor;
        anchor = Graphics.LEFT | extraFlags;
        GameCanvas.graphics.drawImage(symbolImages[20], 0, y, anchor);
        x = symbolImages[20].getWidth();
        middleWidth = symbolImages[21].getWidth();
        rightWidth = symbolImages[22].getWidth();
        GameCanvas.graphics.setClip(x, 0, GameCanvas.screenWidth - x - rightWidth, GameCanvas.screenHeight);
        while (x < GameCanvas.screenWidth - rightWidth) {
            GameCanvas.graphics.drawImage(symbolImages[21], x, y, anchor);
            x += middleWidth;
        }

        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.graphics.drawImage(symbolImages[22], GameCanvas.screenWidth - rightWidth, y, anchor);
    }

    /**
     * Narrows panel bounds so lists leave room for cornerImage at the lower right; the width grows
     * by layoutMetrics.getCount() + 4 over the bare gap. Example: screen 240, image 60 wide,
     * getCount 8: width 192 instead of the default 237.
     */
    public static void updateCornerImage(boolean show) {
        if (show && (cornerImage != null)) {
            showsCornerImage = true;
            ListPanel2.setBounds(2, 2, GameCanvas.screenWidth - cornerImage.getWidth() + layoutMetrics.getCount() + 4, GameCanvas.screenHeight - playerBarHeight() - 3);
        } else {
            showsCornerImage = false;
            ListPanel2.setBounds(2, 2, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - playerBarHeight() - 3);
        }
    }

    public static Image getSymbolImage(int index) {
        return symbolImages[index];
    }

    /**
     * index must be 0 to 8, checked by PacketHandler.requireTrue; facing true reads entry index,
     * false reads index + 8. Example: index 3 gives entry 3 or entry 11.
     */
    public static Image getCardImage(int index, boolean facing) {
        PacketHandler.requireTrue(index >= 0 && index < 9);
        if (facing) {
            return portraitImages[index];
        } else {
            return portraitImages[index + 8];
        }
    }

    /**
     * Same entries as getPortraitImageByLevel with level 1.
     */
    public static Image getPortraitImage(int index) {
        return portraitImages[index + 17];
    }

    public static Image getPortraitImageByLevel(int index, int level) {
        int off;
        // portraits of level 1 and up start at 17, eight per level
        if (level > 0) {
            // Example: level 2 and index 5 read entry 17 + 8 + 5 = 30; level 0 reads the first
            // block directly.
            off = (17 + ((level - 1) << 3));
        } else {
            off = 0;
        }
        return portraitImages[off + index];
    }

    public CatanCanvas(MIDlet owner) {
        // Passes the owner MIDlet and the values 5 and 0 to GameCanvas.
        super(owner, 5, 0);
    }

    /**
     * Loads the splash font used for loading and menu text, then sets progress to 0 of 10, raises
     * the loading flag and starts InitialLoadThread with this canvas.
     */
    protected final void init() {
        try {
            // A failure here is swallowed, leaving GameCanvas.splash as it was; drawLogo checks
            // splash for null before drawing its text.
            GameCanvas.splash = new BitmapFont2("/font");
        } catch (Throwable e) {
        }

        GameCanvas.progressValue = 0;
        GameCanvas.progressMax = 10;
        GameCanvas.loading = true;
        InitialLoadThread loader = new InitialLoadThread(this);
        loader.start();
    }

    /**
     * The string table must be loaded before anything below calls Strings.getString; a read
     * failure becomes a GameError rather than being ignored. Menus are then built, the helper
     * screens created, default panel bounds set and state 4 entered.
     */
    protected final void loadLocaleAndMenus() {
        try {
            Strings.loadLocale(Strings.currentLocale);
        } catch (IOException exc) {
            throw new GameError("Error while loading locale file: " + exc.getMessage());
        }

        // Called before the main menu is built; the menu below adds GameCanvas.moreItem only when
        // it is non-null at that point.
        this.loadMoreLink();

        // Every menu is centred one splash line below screen centre and built from items that have
        // text and no image.
        mainMenu = new ListPanel2(Strings.getString(7), GameCanvas.centerX, GameCanvas.centerY + GameCanvas.splash.lineHeight, 3, layoutMetrics);
        playItem = MenuItem2.imageItem(null, Strings.getString(8));
        loadItem = MenuItem2.imageItem(null, Strings.getString(9));
        helpItem = MenuItem2.imageItem(null, Strings.getString(10));
        aboutItem = MenuItem2.imageItem(null, Strings.getString(11));
        settingsItem = MenuItem2.imageItem(null, Strings.getString(12));
        quitItem = MenuItem2.imageItem(null, Strings.getString(13));
        mainMenu.addItem(playItem);
        mainMenu.addItem(loadItem);
        mainMenu.addItem(settingsItem);
        mainMenu.addItem(helpItem);
        if (GameCanvas.moreItem != null) {
            mainMenu.addItem(GameCanvas.moreItem);
        }
        mainMenu.addItem(aboutItem);
        mainMenu.addItem(quitItem);
        playMenu = new ListPanel2(Strings.getString(8), GameCanvas.centerX, GameCanvas.centerY + GameCanvas.splash.lineHeight, 3, layoutMetrics);
        startItem = MenuItem2.imageItem(null, Strings.getString(14));
        // The level shown in these labels is rewritten from playerLevel each time state 6 is
        // entered.
        rulesItemA = MenuItem2.imageItem(null, Strings.getFormatted(0, "42"));
        rulesItemB = MenuItem2.imageItem(null, Strings.getFormatted(1, "42"));
        optionsItem = MenuItem2.imageItem(null, Strings.getString(15));
        // nameItem starts with empty text and gets its label from TileCodec.styleItem, which state
        // 6 entry calls again.
        TileCodec.styleItem(nameItem = MenuItem2.imageItem(null, ""));
        playMenu.addItem(startItem);
        playMenu.addItem(rulesItemA);
        playMenu.addItem(rulesItemB);
        playMenu.addItem(nameItem);
        playMenu.addItem(optionsItem);
        loadMenu = new ListPanel2(Strings.getString(9), GameCanvas.centerX, GameCanvas.centerY + GameCanvas.splash.lineHeight, 3, layoutMetrics);
        slotItemA = MenuItem2.imageItem(null, Strings.getString(16));
        slotItemB = MenuItem2.imageItem(null, Strings.getString(17));
        slotItemC = MenuItem2.imageItem(null, Strings.getString(1));
        loadMenu.addItem(slotItemA);
        loadMenu.addItem(slotItemC);
        // Adding the shared optionsItem to several menus is why onFrame compares it per state
        // rather than per menu.
        loadMenu.addItem(optionsItem);
        tutorialMenu = new ListPanel2(Strings.getString(10), GameCanvas.centerX, GameCanvas.centerY + GameCanvas.splash.lineHeight, 3, layoutMetrics);
        tutorialItemA = MenuItem2.imageItem(null, Strings.getString(18));
        tutorialItemB = MenuItem2.imageItem(null, Strings.getString(19));
        tutorialItemC = MenuItem2.imageItem(null, Strings.getString(20));
        tutorialMenu.addItem(tutorialItemA);
        tutorialMenu.addItem(tutorialItemB);
        tutorialMenu.addItem(tutorialItemC);
        tutorialMenu.addItem(optionsItem);
        // Helper screens are created only after the menus; state 31 entry nulls all of them and
        // this method builds them again after a language change.
        tileCodec = new TileCodec();
        levelMap = new LevelMapScreen();
        sessionSettings = new GameSettings2();
        gameSettings = new GameSettings();
        infoScreen = new SelectionScreen();
        optionPanels = new OptionPanelHolder(layoutMetrics);
        saveMenu = new SaveMenu();
        // Default bounds: a 2 px margin on the left and top, and a bottom edge kept 3 px above the
        // player bar; updateCornerImage switches between these and the narrower variant.
        ListPanel2.setBounds(2, 2, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - playerBarHeight() - 3);
        // State 4 is the first screen after loading; onFrame waits there for key 10 (sound level
        // 0) or key 4 or 9 (sound on) before the intro starts.
        setState(4);
    }

    /**
     * The player bar file is read once and decoded five times with different colour arguments; the
     * symbol and portrait archives load whole.
     */
    protected static void loadGameImages() {
        symbolImages = ImageTools2.loadImageArray("/gui_symbols.xpak");
        byte[] bytes = ImageTools2.readFileBytes("/playerbar.png");
        playerBarImages = new Image[5];

        // Bar i is tinted by PLAYER_OFFSETS[i], so that array needs at least four entries.
        for (int i = 0; i < 4; ++i) {
            playerBarImages[i] = ImageTools2.decodeImageWithColor(bytes, 0,
                    bytes.length, PLAYER_OFFSETS[i], 0, 0);
        }

        playerBarImages[4] = ImageTools2.decodeImageWithColor(bytes, 0, bytes.length, 0,
                -100, 0);
        portraitImages = ImageTools2.loadImageArray("/portraits.xpak");
        System.gc();
    }

    /**
     * Fonts built from the same glyph path share layout and differ only in the image passed in,
     * each decoded from the same PNG bytes with different brightness arguments; fonts built with
     * only a path load their own image.
     */
    protected static void loadFonts() {
        miniDigits = new BitmapFont2("/minidigits");
        byte[] bytes = ImageTools2.readFileBytes("/minidigits.png");
        miniDigitsShadow = new BitmapFont2("/minidigits", ImageTools2.decodeImageWithBrightness(bytes, 0, bytes.length, 0,
                0, -40, -40));
        midDigits = new BitmapFont2("/medidigits");
        bytes = ImageTools2.readFileBytes("/font.png");
        fontLarge = new BitmapFont2("/font", ImageTools2.decodeImageFromBytes(bytes, 0,
                bytes.length));
        fontMedium = new BitmapFont2("/font", ImageTools2.decodeImageWithBrightness(bytes, 0, bytes.length, 0,
                0, -30, -100));
        fontSmall = new BitmapFont2("/font", ImageTools2.decodeImageWithBrightness(bytes, 0, bytes.length, 0,
                -50, -50, -50));
        fontTiny = new BitmapFont2("/font", ImageTools2.decodeImageWithBrightness(bytes, 0, bytes.length, 0,
                -30, -40, -70));
        digitsSmall = new BitmapFont2("/digits");
        bytes = ImageTools2.readFileBytes("/digits.png");
        digitsLarge = new BitmapFont2("/digits", ImageTools2.decodeImageWithBrightness(bytes, 0, bytes.length, 0,
                0, -100, -100));
        digitsMedium = new BitmapFont2("/digits", ImageTools2.decodeImageWithBrightness(bytes, 0, bytes.length, 0,
                -100, -10, -100));
        System.gc();
    }

    /**
     * Sets progress to 0 of 3 and raises the loading flag before ExitGameThread starts. While
     * loading is set, onTick and onFrame skip state work and onPaintDone skips its overlays.
     */
    public static void showLoadingScreen(int mode) {
        GameCanvas.loading = true;
        GameCanvas.progressValue = 0;
        GameCanvas.progressMax = 3;
        ExitGameThread thread = new ExitGameThread(mode);
        thread.start();
    }

    /**
     * Same loading pattern with one progress step; restored is passed on to LoadBundleThread
     * together with the saved bytes.
     */
    public static void loadBundle(byte[] data, boolean restored) {
        GameCanvas.loading = true;
        GameCanvas.progressValue = 0;
        GameCanvas.progressMax = 1;
        LoadBundleThread thread = new LoadBundleThread(data, restored);
        thread.start();
    }

    /**
     * The slot list is built by tileCodec and filtered by TileCodec.filterByKind before
     * InitGameThread receives it.
     */
    public static void showLobby() {
        Vector slots = tileCodec.buildClassSlots();
        TileCodec.filterByKind(slots);
        GameCanvas.loading = true;
        GameCanvas.progressValue = 0;
        GameCanvas.progressMax = 1;
        InitGameThread initGameThread = new InitGameThread(slots);
        initGameThread.start();
    }

    public static void showHelpScreen() {
        GameCanvas.loading = true;
        GameCanvas.progressValue = 0;
        GameCanvas.progressMax = 1;
        ScenarioLoadThread thread = new ScenarioLoadThread();
        thread.start();
    }

    public static void showSetupScreen(int index) {
        GameCanvas.loading = true;
        GameCanvas.progressValue = 0;
        GameCanvas.progressMax = 1;
        TutorialLoadThread thread = new TutorialLoadThread(index);
        thread.start();
    }

    /**
     * Frees title resources, then steps a 19-step progress counter: steps 0 to 6 load player
     * status groups, 7 to 17 load eleven stage image sets, and step 18 prepares the session. After
     * that the game starts and a hidden session screen is created.
     */
    protected static void enterGame(Board board, boolean restored, boolean modeFlag, boolean extraFlag) {
        SoundController.reset();
        releaseTitleResources();
        Board loadingBoard = board;
        GameCanvas.progressValue = 0;
        GameCanvas.progressMax = 19;
        while (GameCanvas.progressValue < GameCanvas.progressMax) {
            if ((GameCanvas.progressValue >= 0) && (GameCanvas.progressValue < 7))
                PlayerStatusBar.loadGroup(GameCanvas.progressValue);
            else if ((GameCanvas.progressValue >= 7) && (GameCanvas.progressValue < 18))
                BoardCanvas.loadStageImages(GameCanvas.progressValue - 7);
            else
                GameFlow.initSession(loadingBoard);

            GameCanvas.progressValue++;
            // Yielding after each step gives other threads, such as painting, a chance to run
            // between steps.
            Thread.yield();
        }

        GameFlow.startGame(board, restored, modeFlag, extraFlag);
        gameSession = new UnitTabScreen(board, GameCanvas.splash);
        gameSession.setVisible(false);
        // A new game switches to state 15 here; for a restored game the state is left unchanged.
        if (!restored) setState(15);
    }

    /**
     * Builds the selected level, with the third buildLevel argument true when difficulty is 0,
     * adds the given players in list order, picks the first player and applies the rules chosen by
     * the speed setting.
     */
    protected static Board createGame(Vector unitList) {
        Board board = LevelFactory.buildLevel(LevelMapScreen.getLevel(), null, GameSettings2.getDifficulty() == 0);
        // Levels 15 and 16 get a fixed dice list: four values for three players and five values
        // otherwise.
        if ((LevelMapScreen.getLevel() == 15) || (LevelMapScreen.getLevel() == 16)) {
            Board2 layout = board.getBoard();
            int[] values;
            if (unitList.size() == 3) {
                values = new int[4];
                values[0] = 3;
                values[1] = 5;
                values[2] = 9;
                values[3] = 10;
            } else {
                values = new int[5];
                values[0] = 3;
                values[1] = 4;
                values[2] = 5;
                values[3] = 9;
                values[4] = 10;
            }

            layout.setDice(values);
        }

        for (int i = 0; i < unitList.size(); ++i) {
            board.addPlayer((Entity) unitList.elementAt(i));
        }

        int first;
        // Setting 0 means a random first player; other values are 1-based. Example: value 2 picks
        // the player at list index 1.
        if (GameSettings2.getPlayersIndex() == 0) {
            first = Board.rng.nextBounded(unitList.size());
        } else {
            first = GameSettings2.getPlayersIndex() - 1;
        }
        board.setCurrentPlayer((Entity) unitList.elementAt(first));

        // Speed 2 copies every rule from the saved settings; speed 1 lowers the level's table
        // value by 3 and fixes the other modes; any other speed uses the table value. Example: a
        // table value of 10 gives 7 under speed 1 and 10 otherwise. The table is indexed by level
        // - 1, so the level must be at least 1.
        if (GameSettings2.getSpeed() == 2) {
            board.setThreshold(GameSettings2.getPoints());
            board.setAggressive(GameSettings2.isTimeLimited());
            board.setDevDeckMode(GameSettings2.getVolume());
            board.setStrategyMode(GameSettings2.getCards());
            board.setTradeMode(GameSettings2.getDiceMode());
        } else if (GameSettings2.getSpeed() == 1) {
            board.setThreshold(LevelFactory.emptyA[LevelMapScreen.getLevel() - 1] - 3);
            board.setAggressive(true);
            board.setStrategyMode(1);
            board.setTradeMode(1);
        } else board.setThreshold(LevelFactory.emptyA[LevelMapScreen.getLevel() - 1]);

        return board;
    }

    /**
     * Unlike createGame, players come from the built board itself and the current player is always
     * drawn at random from them.
     */
    public static Board createBoard(Entity owner, int level) {
        Board board = LevelFactory.buildLevel(level, owner, false);
        Vector players = board.getPlayers();
        board.setCurrentPlayer((Entity) players.elementAt(Board.rng.nextBounded(players.size())));
        return board;
    }

    protected final void drawGame() {
        switch (currentState) {
            case 2: {
                // The band starts 1.5 screen heights down and rises linearly to the top over 20 s,
                // clamped at 0. Example: screen 320 gives start 480, and at 10 s top is 480 - 240
                // = 240.
                int start = GameCanvas.screenHeight * 3 / 2;
                int top = Math.max(0, (int) (start - introElapsed * start / 20000L));
                drawGradientBackground(top, GameCanvas.centerY);
                if (titleImages != null) {
                    GameCanvas.graphics.drawImage(titleImages[1], 0, top, Graphics.TOP |
                            Graphics.LEFT);
                    // Below the band image the rest of the screen is filled with the background
                    // colour, unless the band already reaches past the bottom.
                    top += titleImages[1].getHeight();
                    if (top <= GameCanvas.screenHeight) {
                        GameCanvas.graphics.setColor(GameCanvas.bgColor);
                        GameCanvas.graphics.fillRect(0, top, GameCanvas.screenWidth, GameCanvas.screenHeight -
                                top);
                    }
                } else GameCanvas.graphics.fillRect(0, top, GameCanvas.screenWidth, GameCanvas.screenHeight -
                        top);
                // After 25 s the title fades in over 3 s with alpha (t - 25000) * 255 / 3000, so
                // at 26.5 s alpha is 127; the logo slides up by its full height over the same 3 s,
                // and onTick leaves the state at 28 s.
                if (introElapsed >= 25000L) {
                    if (titleImages != null) {
                        // When the merged pixel buffer could not be built, the title is drawn
                        // without the fade.
                        if (titlePixels != null) {
                            int alpha = Math.min(255, (int) ((introElapsed - 25000L) * 255L / 3000L));
                            ImageTools2.fillAlpha(titlePixels, titleImages[0].getWidth(), alpha);
                            GameCanvas.graphics.drawRGB(titlePixels, 0, titleImages[0].getWidth(), 0, 0, titleImages[0].getWidth(), titleImages[0].getHeight(), true);
                        } else drawTitleBackground();
                    }

                    if (logoImage != null) {
                        int logoHeight = logoImage.getHeight();
                        GameCanvas.graphics.drawImage(logoImage, 0, GameCanvas.screenHeight - (int) ((introElapsed - 25000L) * logoHeight / 3000L), Graphics.TOP |
                                Graphics.LEFT);
                    }
                }

                // each intro text is shown for an equal slice of the first 25 seconds
                int slice = 25000 / Strings.getStringArray(0).length;
                int line;
                // Text is hidden for the first sixth of each slice, leaving a gap between texts,
                // and is re-wrapped only when the index changes. Example: five texts give 5000 ms
                // slices; at 12.3 s the remainder 2300 exceeds 833, so text 2 is shown.
                if ((introElapsed % slice > (slice / 6)) && ((line = (int) (introElapsed / slice)) < Strings.getStringArray(0).length)) {
                    if (subtitleIndex != line) {
                        subtitleIndex = line;
                        creditLines = GameCanvas.splash.wrapText(Strings.getStringArray(0)[line], GameCanvas.screenWidth *
                                19 / 20);
                    }

                    // The wrapped block is centred on a point two lines below the screen centre.
                    int y = GameCanvas.centerY + (GameCanvas.splash.lineHeight << 1) - GameCanvas.splash.lineHeight * creditLines.size() / 2;

                    for (int i = 0; i < creditLines.size(); ++i) {
                        GameCanvas.splash.drawString(GameCanvas.graphics, (String) creditLines.elementAt(i), GameCanvas.centerX, y + i * GameCanvas.splash.lineHeight, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                return;
            }
            case 3:
                drawTitleBackground();
                if (logoImage != null)
                    GameCanvas.graphics.drawImage(logoImage, 0, GameCanvas.screenHeight - logoImage.getHeight(), Graphics.TOP |
                            Graphics.LEFT);

                // The prompt is visible in the second half of every 2 s period, so it blinks once
                // per 2 s.
                if (introElapsed % 2000L > 1000L)
                    GameCanvas.splash.drawString(GameCanvas.graphics, Strings.getString(2), GameCanvas.centerX, GameCanvas.screenHeight *
                            5 / 6, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 4:
                GameCanvas.graphics.setColor(GameCanvas.bgColor);
                GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameCanvas.splash.drawString(GameCanvas.graphics, Strings.getString(21), GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER |
                        Graphics.VCENTER);
                return;
            // These states, and 12 and 13 below, hand both drawing and input to their helper
            // screen.
            case 10:
            case 11:
            case 27:
                tileCodec.render();
                return;
            case 12:
            case 13:
                levelMap.paint();
                return;
            case 15:
                // Nothing is drawn here while loading is set; game drawing resumes once loading
                // clears.
                if (!GameCanvas.loading) GameFlow.refreshView();
                return;
            case 28: {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if ((titleImages != null) && (titleImages[1] != null)) {
                    // The band starts one image height above the screen and moves down over 30 s.
                    // Example: screen 320, image 100, centerY 160: at 15 s top is -100 + 580 *
                    // 15000 / 30000 = 190.
                    int top = -titleImages[1].getHeight() + (int) ((GameCanvas.screenHeight +
                            titleImages[1].getHeight() + GameCanvas.centerY) *
                            creditsElapsed / 30000L);
                    drawGradientBackground(top, GameCanvas.centerY);
                    GameCanvas.graphics.drawImage(titleImages[1], 0, top, Graphics.TOP |
                            Graphics.LEFT);
                } else {
                    // Without a band image this mirrors the intro's rising gradient, stretched to
                    // 30 s.
                    int start = GameCanvas.screenHeight * 3 / 2;
                    int top = Math.max(0, (int) (start - creditsElapsed * start / 30000L));
                    drawGradientBackground(top, GameCanvas.centerY);
                    GameCanvas.graphics.fillRect(0, top, GameCanvas.screenWidth, GameCanvas.screenHeight -
                            top);
                }

                // star outlines grow during the first second and shrink during the second
                for (int i = 0; i < 4; ++i) {
                    // Burst size grows to burstSize over the first 1000 ms and shrinks back to
                    // zero by 2000 ms. Example: burstSize 30 gives size 15 both at 500 ms and at
                    // 1500 ms.
                    if (burstTimers[i] > 0) {
                        int maxSize = burstSize[i];
                        int timer = burstTimers[i];
                        int size;
                        if (burstTimers[i] < 1000) {
                            size = (timer << 1) * maxSize / 2000;
                        } else {
                            size = ((2000 - timer) << 1) * maxSize / 2000;
                        }

                        GameCanvas.graphics.setColor(burstColors[i]);
                        int centerX = burstX[i];
                        int centerY = burstY[i];

                        // Each point is scaled by size / 40 about the burst centre, so a
                        // coordinate of 20 lands half the size away; joining consecutive points
                        // draws the closed outline.
                        for (int p = 0; p < burstShape.length - 1; ++p) {
                            int x1 = burstShape[p][0];
                            int y1 = burstShape[p][1];
                            int x2 = burstShape[p + 1][0];
                            int y2 = burstShape[p + 1][1];
                            GameCanvas.graphics.drawLine(centerX + x1 * size / 40, centerY + y1 * size / 40, centerX + x2 * size / 40, centerY + y2 * size /
                                    40);
                        }
                    }
                }

                // Particles are drawn only after particleTimer turns positive; a particle whose
                // life is used up is skipped.
                if (particleTimer > 0) {
                    for (int i = 0; i < 16; ++i) {
                        if (particleLife[i] > 0) {
                            int x = particleX[i] / 1024;
                            int y = particleY[i] / 1024;
                            GameCanvas.graphics.setColor(burstColors[i % burstColors.length]);
                            GameCanvas.graphics.fillRect(x, y, 2, 2);
                        }
                    }
                }

                // The block is the first text line, then the framed portrait, then the remaining
                // lines. It rises from the bottom over 15 s until it is centred, where Math.min
                // stops it. Example: screen 320, centerY 160, frame 60, four lines of 12 px: block
                // 108, distance 214, and at 7.5 s y = 320 - 107 = 213.
                int frameHeight = symbolImages[25].getHeight();
                int lineCount = creditLines.size();
                int blockHeight = frameHeight + lineCount * GameCanvas.splash.lineHeight;
                int distance = GameCanvas.screenHeight - (GameCanvas.centerY - blockHeight / 2);
                int y = GameCanvas.screenHeight - (int) Math.min(distance, creditsElapsed * distance / 15000L);
                GameCanvas.splash.drawString(GameCanvas.graphics, (String) creditLines.elementAt(0), GameCanvas.centerX, y, Graphics.HCENTER |
                        Graphics.TOP);
                y += GameCanvas.splash.lineHeight;
                GameCanvas.graphics.drawImage(symbolImages[25], GameCanvas.centerX, y, Graphics.HCENTER |
                        Graphics.TOP);
                // The portrait is centred on the frame's vertical middle.
                GameCanvas.graphics.drawImage(getCardImage(creditsPortrait, true), GameCanvas.centerX, y + (frameHeight >> 1), Graphics.HCENTER |
                        Graphics.VCENTER);
                y += frameHeight;

                for (int i = 1; i < lineCount; ++i) {
                    GameCanvas.splash.drawString(GameCanvas.graphics, (String) creditLines.elementAt(i), GameCanvas.centerX, y, Graphics.HCENTER |
                            Graphics.TOP);
                    y += GameCanvas.splash.lineHeight;
                }
                return;
            }
            case 29:
                StoryPlayer.render(GameCanvas.graphics);
                return;
            case 31:
                GameCanvas.graphics.setColor(GameCanvas.bgColor);
                GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                return;
            // Any other state draws only the title background, and onPaintDone paints its panels
            // over it.
            default:
                drawTitleBackground();
                break;
        }
    }

    /**
     * Advances and paints every list panel, then, unless loading, the corner image and from state
     * 4 up (except state 28) the bottom decoration: the player bar (not in state 15), both corner
     * frames and the key icons.
     */
    protected final void onPaintDone() {
        ListPanel2.updateAll(GameCanvas.tickTime);
        ListPanel2.paintAll(GameCanvas.graphics);
        if (!GameCanvas.loading) {
            // Anchored bottom-right at the top edge of the player bar, matching the room reserved
            // by updateCornerImage.
            if (showsCornerImage) GameCanvas.graphics.drawImage(cornerImage, GameCanvas.screenWidth, GameCanvas.screenHeight - playerBarHeight(), Graphics.BOTTOM |
                    Graphics.RIGHT);

            if (currentState >= 4) {
                if (currentState != 28) {
                    if (currentState != 15) drawPlayerBar(3);

                    int width = symbolImages[1].getWidth();
                    int height = symbolImages[1].getHeight();
                    GameCanvas.graphics.drawImage(symbolImages[1], 0, GameCanvas.screenHeight - height, Graphics.TOP |
                            Graphics.LEFT);
                    GameCanvas.graphics.drawImage(symbolImages[2], GameCanvas.screenWidth - width, GameCanvas.screenHeight - height, Graphics.TOP |
                            Graphics.LEFT);
                    // Icons are centred 5/14 of a frame width in from each screen edge. Example: a
                    // 28 px frame puts them 10 px from the left and right edges.
                    int inset = width * 5 / 14;
                    if (selectedPlayerA != -1)
                        GameCanvas.graphics.drawImage(symbolImages[selectedPlayerA + 3], inset, GameCanvas.screenHeight, Graphics.BOTTOM |
                                Graphics.HCENTER);

                    if (selectedPlayerB != -1)
                        GameCanvas.graphics.drawImage(symbolImages[selectedPlayerB + 3], GameCanvas.screenWidth - inset, GameCanvas.screenHeight, Graphics.BOTTOM |
                                Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Timers advance only when nothing is loading, no system dialog is up and GameCanvas.sizeOk is
     * false; the blink phase below is updated under the same conditions.
     */
    protected final void onTick() {
        if ((!GameCanvas.loading) && (systemDialog == null) && (!GameCanvas.sizeOk)) {
            switch (currentState) {
                case 2:
                    introElapsed += GameCanvas.tickTime;
                    // At 28 s the intro hands over to state 3, just as its 3 s fade has finished.
                    if (introElapsed >= 28000L) setState(3);
                    break;
                case 3:
                    introElapsed += GameCanvas.tickTime;
                    break;
                case 15:
                    GameFlow.pingServer();
                    break;
                case 28:
                    creditsElapsed += GameCanvas.tickTime;

                    for (int i = 0; i < 4; ++i) {
                        if (CatanCanvas.burstTimers[i] > 0) {
                            // Burst ages grow by the tick time and the slot is freed at 2000 ms,
                            // matching the grow-and-shrink span in drawGame.
                            CatanCanvas.burstTimers[i] = (int) (CatanCanvas.burstTimers[i] + GameCanvas.tickTime);
                            if (CatanCanvas.burstTimers[i] >= 2000) {
                                CatanCanvas.burstTimers[i] = 0;
                            }
                        }
                    }

                    // A burst starts only when its round-robin slot is free and the schedule time
                    // has passed, and none start after 28 s. Size is width / 16 plus a random part
                    // bounded by width / 8; for width 240 that is 15 plus nextBounded(30).
                    if (creditsElapsed > nextBurstAt && CatanCanvas.burstTimers[nextBurst] == 0) {
                        if (creditsElapsed < 28000L) {
                            nextBurstAt = nextBurstAt + 400;
                            CatanCanvas.burstTimers[nextBurst] = 1;
                            burstX[nextBurst] = Board.rng.nextBounded(GameCanvas.screenWidth);
                            burstY[nextBurst] = Board.rng.nextBounded(GameCanvas.screenHeight);
                            burstSize[nextBurst] = GameCanvas.screenWidth / 16 + Board.rng.nextBounded(GameCanvas.screenWidth / 8);
                            nextBurst = (nextBurst + 1) % 4;
                        }
                    }

                    // After the first 10 s, each time particleTimer passes 3000 ms all 16
                    // particles restart from one random origin whose x lies in the middle three
                    // quarters of the screen.
                    if (particleTimer > 3000 && creditsElapsed > 10000L) {
                        int originX = Board.rng.nextBounded(GameCanvas.screenWidth * 3 / 4) + GameCanvas.screenWidth / 8;
                        int originY = Board.rng.nextBounded(GameCanvas.screenHeight / 2) + GameCanvas.screenWidth / 8;

                        // positions and velocities are fixed point with 10 fraction bits
                        for (int i = 0; i < 16; ++i) {
                            CatanCanvas.particleX[i] = (originX << 10);
                            CatanCanvas.particleY[i] = (originY << 10);
                            // Velocities are fixed-point pixels per second scaled by screenWidth /
                            // 176, so motion scales with screen width; Java's % keeps the sign of
                            // nextInt's result, and subtracting 20 pulls the vertical spread
                            // towards negative, upward values.
                            particleVelX[i] = (Board.rng.nextInt() % 25 << 10) * GameCanvas.screenWidth / 176;
                            particleVelY[i] = (Board.rng.nextInt() % 30 - 20 << 10) * GameCanvas.screenWidth / 176;
                            // Lifetime is 2000 ms plus a random part bounded by 1000 ms.
                            particleLife[i] = Board.rng.nextBounded(1000) + 2000;
                            particleTimer = 1;
                        }
                    }

                    for (int i = 0; i < 16; ++i) {
                        if (particleLife[i] > 0) {
                            // Positions move by velocity times tick / 1000, and vertical velocity
                            // gains 40 px/s per second in fixed point. Example: a 50 ms tick adds
                            // (50 << 10) * 40 / 1000 = 2048, i.e. 2 px/s.
                            CatanCanvas.particleX[i] = (int) (CatanCanvas.particleX[i] + (particleVelX[i] * GameCanvas.tickTime) / 1000L);
                            CatanCanvas.particleY[i] = (int) (CatanCanvas.particleY[i] + (CatanCanvas.particleVelY[i] * GameCanvas.tickTime) / 1000L);
                            CatanCanvas.particleVelY[i] = (int) (CatanCanvas.particleVelY[i] + (((GameCanvas.tickTime << 10) * 40L)) / 1000L);
                            CatanCanvas.particleLife[i] = (int) (CatanCanvas.particleLife[i] - GameCanvas.tickTime);
                        }
                    }

                    particleTimer = ((int) (particleTimer + GameCanvas.tickTime));
                    // At 30 s the sequence ends in the main menu, whose entry clears the burst and
                    // particle arrays.
                    if (creditsElapsed >= 30000L) setState(5);
                    break;
                case 29:
                    StoryPlayer.update();
                    break;
                case 31:
                    // Once ListPanel2.hasActive reports false after the language pick, locale and
                    // menus are rebuilt, which ends by entering state 4.
                    if (!ListPanel2.hasActive()) loadLocaleAndMenus();
                    break;
                default:
                    break;
            }

            // The timer wraps at 1000 ms. Example: timer 300 gives phase 1, timer 600 gives 2 - 2
            // = 0 and timer 800 gives 2 - 3 = -1.
            if ((blinkTimer = (int) (blinkTimer + GameCanvas.tickTime) % 1000) < 500) blinkPhase = blinkTimer / 250; else {
                blinkPhase = 2 - blinkTimer / 250;
            }
        }
    }

    /**
     * Reports a failed request through the same app dialog path as showDialog, so it also saves
     * and replaces the corner icons.
     */
    protected final void onRequestError() {
        showDialog(Strings.getString(22), Strings.getString(23));
    }

    /**
     * Input priority: a system dialog takes any key, then, when nothing is loading, an app dialog,
     * and only then the current state's handler.
     */
    protected final void onFrame() {
        if (systemDialog != null) {
            if (KeyInput.anyJustPressed()) {
                // Any key dismisses the system popup and unmutes; icons are restored when no app
                // dialog is waiting, otherwise the parked app dialog is shown again with its
                // earlier snapshot kept.
                boolean shown = ((systemDialog != null) && (systemDialog.isShown()));

                if (shown) {
                    SoundController.setMuted(false);
                    systemDialog.hide();
                    systemDialog = null;
                    if (activeDialog == null) {
                        setStates(savedSelectionA, savedSelectionB);
                    } else {
                        activeDialog.show();
                    }
                }
            }
        } else if (!GameCanvas.loading) {
            if (activeDialog != null) {
                // Keys 4 and 9 close the app dialog and restore the saved icons; other keys go to
                // the dialog.
                if (!KeyInput.isJustPressed(4) && !KeyInput.isJustPressed(9)) {
                    activeDialog.handleKeys();
                } else {
                    setStates(savedSelectionA, savedSelectionB);
                    activeDialog.hide();
                    activeDialog = null;
                }
            } else {
                switch (currentState) {
                    case 2:
                        if (KeyInput.anyJustPressed()) {
                            setState(3);
                        }
                        break;
                    case 3:
                        if (KeyInput.anyJustPressed()) {
                            setState(5);
                        }
                        break;
                    case 4:
                        // Key 10 starts the intro with sound level 0; keys 4 and 9 start it with
                        // half the maximum level when the level is 0 and otherwise keep the level;
                        // other keys are ignored.
                        if (KeyInput.isJustPressed(10)) {
                            SoundController.setLevel(0);
                            setState(2);
                        } else if (!KeyInput.isJustPressed(4) && !KeyInput.isJustPressed(9)) {
                        } else {
                            if (SoundController.getLevel() == 0) {
                                SoundController.setLevel(SoundController.getMaxLevel() / 2);
                            }

                            setState(2);
                        }
                        break;
                    case 5:
                        // Key 10 goes back to the intro; otherwise a true result from handleKeys
                        // means an item was chosen, and the chosen item picks the next state by
                        // identity.
                        if (KeyInput.isJustPressed(10)) {
                            setState(2);
                        } else if (mainMenu.handleKeys()) {
                            MenuItem2 item = mainMenu.getSelectedItem();
                            if (item == playItem) {
                                setState(6);
                            } else if (item == loadItem) {
                                setState(7);
                            } else if (item == helpItem) {
                                setState(8);
                            } else if (item == aboutItem) {
                                setState(24);
                            } else if (item == settingsItem) {
                                setState(9);
                            } else if (GameCanvas.moreItem != null && item == GameCanvas.moreItem) {
                                this.openMoreLink();
                            } else if (item == quitItem) {
                                setState(32);
                            }
                        }
                        break;
                    case 6:
                        if (KeyInput.isJustPressed(10)) {
                            setState(5);
                        } else {
                            // The item is read before handleKeys; when no choice is made, the left
                            // icon becomes 4 while nameItem is highlighted and 0 otherwise.
                            MenuItem2 item = playMenu.getSelectedItem();
                            if (playMenu.handleKeys()) {
                                if (item == startItem) {
                                    // A player still at level 1 or below with no autosave starts
                                    // story 0 at once; anyone else must first confirm a restart in
                                    // state 30.
                                    if (playerLevel <= 1 && !SaveMenu.hasAutosave()) {
                                        resetToStartLevel();
                                        StoryPlayer.start(0);
                                        setState(29);
                                    } else {
                                        setState(30);
                                    }
                                } else if (item == rulesItemA) {
                                    // With progress and an autosave, continuing needs confirmation
                                    // in state 33, which starts story 0 without resetting the
                                    // level; otherwise the story starts directly.
                                    if (playerLevel > 1 && SaveMenu.hasAutosave()) {
                                        setState(33);
                                    } else {
                                        playMenu.hide();
                                        StoryPlayer.start(0);
                                        setState(29);
                                    }
                                } else if (item == rulesItemB) {
                                    playMenu.hide();
                                    // Save slot 4 is loaded as a restored game, so enterGame
                                    // leaves the state for its loader to set.
                                    loadBundle(SaveMenu.getSaveData(4), true);
                                } else if (item == optionsItem) {
                                    optionPanels.setPageSize(6);
                                    setState(18);
                                } else if (item == nameItem) {
                                    setState(11);
                                }
                            } else {
                                setStates(item == nameItem ? 4 : 0, 3);
                            }
                        }
                        break;
                    case 7:
                        if (KeyInput.isJustPressed(10)) {
                            setState(5);
                        } else if (loadMenu.handleKeys()) {
                            MenuItem2 item = loadMenu.getSelectedItem();
                            // Choices lead to the tile screen in state 10, the save menu in state
                            // 16 or options page 7.
                            if (item == slotItemA) {
                                setState(10);
                            } else if (item == slotItemB) {
                            } else if (item == slotItemC) {
                                setState(16);
                            } else if (item == optionsItem) {
                                optionPanels.setPageSize(7);
                                setState(18);
                            }
                        }
                        break;
                    case 8:
                        if (KeyInput.isJustPressed(10)) {
                            setState(5);
                        } else if (tutorialMenu.handleKeys()) {
                            MenuItem2 item = tutorialMenu.getSelectedItem();
                            if (item == tutorialItemA) {
                                setState(25);
                            } else if (item == tutorialItemB) {
                                setState(26);
                            } else if (item == tutorialItemC) {
                                setState(23);
                            } else if (item == optionsItem) {
                                optionPanels.setPageSize(8);
                                setState(18);
                            }
                        }
                        break;
                    case 9:
                        if (KeyInput.isJustPressed(10)) {
                            setState(5);
                        } else {
                            // The settings screen handles its own keys; leaving with key 10 runs
                            // gameSettings.restore in setState's exit switch.
                            gameSettings.handleSelection();
                        }
                        break;
                    case 10:
                    case 11:
                    case 27:
                        tileCodec.update();
                        break;
                    case 12:
                    case 13:
                        levelMap.handleInput();
                        break;
                    case 14:
                        sessionSettings.handleInput();
                        break;
                    case 15:
                        GameFlow.runPendingAction();
                        break;
                    case 16:
                        saveMenu.handleInput();
                        break;
                    case 18:
                        optionPanels.handleInput();
                        break;
                    case 23:
                        infoScreen.update();
                        // The info screen runs until it reports done, then control returns to the
                        // help menu.
                        if (infoScreen.isDone()) {
                            setState(8);
                        }
                        break;
                    case 24:
                        // With the link popup up, key 10 cancels and keys 9 or 4 confirm; both
                        // paths hide it, show the about popup again and restore its icons, and
                        // confirming also opens baseUrl with the current locale appended as the l
                        // parameter.
                        if (linkDialog != null) {
                            if (KeyInput.isJustPressed(10)) {
                                linkDialog.hide();
                                linkDialog = null;
                                secondaryDialog.show();
                                setStates(2, 3);
                            } else if (!KeyInput.isJustPressed(9) && !KeyInput.isJustPressed(4)) {
                                secondaryDialog.handleKeys();
                            } else {
                                linkDialog.hide();
                                linkDialog = null;
                                secondaryDialog.show();
                                setStates(2, 3);
                                this.openUrl(baseUrl + "&l=" + Strings.currentLocale);
                            }
                        } else if (KeyInput.isJustPressed(10)) {
                            setState(5);
                        } else if (KeyInput.isJustPressed(9) && !GameCanvas.noMobi) {
                            if (GameCanvas.noPlatformRequest) {
                                showDialog(Strings.getString(22), Strings.getString(24));
                            } else {
                                secondaryDialog.hide();
                                linkDialog = HintPopup2.createItem(Strings.getString(22), Strings.getString(25), 3);
                                linkDialog.show();
                                setStates(0, 1);
                            }
                        } else {
                            secondaryDialog.handleKeys();
                        }
                        break;
                    case 25:
                    case 26:
                        if (KeyInput.isJustPressed(10)) {
                            setState(8);
                        } else {
                            secondaryDialog.handleKeys();
                        }
                        break;
                    case 28:
                        if (KeyInput.anyJustPressed()) {
                            setState(5);
                        }
                        break;
                    case 29:
                        StoryPlayer.handleInput();
                        break;
                    case 30:
                        if (KeyInput.isJustPressed(10)) {
                            // Key 10 returns to the play menu; keys 9 or 4 confirm, reset progress
                            // to level 1 and start story 0.
                            setState(6);
                        } else if (!KeyInput.isJustPressed(9) && !KeyInput.isJustPressed(4)) {
                            resultDialog.handleKeys();
                        } else {
                            resetToStartLevel();
                            StoryPlayer.start(0);
                            setState(29);
                        }
                        break;
                    case 31:
                        // localeIds is read in parallel with localeLabels, which built the menu in
                        // the same order; hiding and nulling the menu lets onTick rebuild
                        // everything in the new language.
                        if (languageMenu != null && languageMenu.handleKeys()) {
                            languageMenu.hide();
                            Strings.currentLocale = Strings.localeIds[languageMenu.getSelectedIndex()];
                            selectedPlayerA = -1;
                            languageMenu = null;
                        }
                        break;
                    case 32:
                        if (KeyInput.isJustPressed(10)) {
                            setState(5);
                        } else if (!KeyInput.isJustPressed(4) && !KeyInput.isJustPressed(9)) {
                            resultDialog.handleKeys();
                        } else {
                            // Confirming quit resets sound and applies pending sound changes
                            // before asking GameCanvas to exit.
                            SoundController.reset();
                            SoundController.applyPending();
                            GameCanvas.requestExit();
                        }
                        break;
                    case 33:
                        if (KeyInput.isJustPressed(10)) {
                            setState(6);
                        } else if (!KeyInput.isJustPressed(9) && !KeyInput.isJustPressed(4)) {
                            resultDialog.handleKeys();
                        } else {
                            StoryPlayer.start(0);
                            setState(29);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the save list, then the settings record: a version byte 42, playerLevel and maxLevel
     * as signed bytes, the blocks of GameSettings2, GameSettings and TileCodec, and an optional
     * locale string. The order must match saveSettings.
     */
    protected static void readSettings() {
        try {
            SaveMenu.loadSaves();
            byte[] record;
            if ((record = SaveSlot2.readRecord("CATAN2_CONFIG")) == null)
                throw new IOException("RMS error: recordstore settings does not exist or is empty.");
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in;
            byte version;
            // A missing record or another version byte ends in the IOException handler, which
            // resets the three settings blocks; playerLevel and maxLevel keep whatever values they
            // held before the failure.
            if ((version = (in = new DataInputStream(bytes)).readByte()) != 42) {
                in.close();
                throw new IOException("outdated RMS version: settings");
            } else {
                playerLevel = in.readByte();
                maxLevel = in.readByte();
                GameSettings2.load(in);
                GameSettings.load(in);
                TileCodec.load(in);

                try {
                    // The locale is the optional last field, since saveSettings writes it only
                    // when set, so a failed read keeps the current locale.
                    Strings.currentLocale = in.readUTF();
                } catch (Exception e) {
                }

                in.close();
            }
        } catch (IOException exc) {
            GameSettings2.resetDefaults();
            GameSettings.reset();
            TileCodec.resetDefaults();
        }
    }

    /**
     * Writes fields in exactly the order readSettings reads them; a failed store write or stream
     * error becomes a GameError.
     */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeByte(42);
            out.writeByte(playerLevel);
            out.writeByte(maxLevel);
            GameSettings2.save(out);
            GameSettings.save(out);
            TileCodec.save(out);
            // Skipping a null locale leaves the record one field short, which readSettings
            // tolerates.
            if (Strings.currentLocale != null) out.writeUTF(Strings.currentLocale);

            if (!SaveSlot2.writeRecord("CATAN2_CONFIG", bytes.toByteArray())) throw new GameError("error while saving all to record store");
            out.close();
        } catch (IOException e) {
            throw new GameError("CatanCanvas.saveAllToRecordStore() failed to write");
        }
    }

    public static int getState() {
        return currentState;
    }

    /**
     * Does nothing when the state is unchanged; otherwise the first switch tears down the old
     * state, the second sets up the new one, and only then is currentState updated, so getState
     * still reports the old state during both steps.
     */
    public static void setState(int state) {
        if (currentState != state) {
            MainMidlet2.skipNextTiming = true;
            switch (currentState) {
                case 2:
                    creditLines = null;
                    titlePixels = null;
                    break;
                case 5:
                    mainMenu.hide();
                    break;
                case 6:
                    playMenu.hide();
                    break;
                case 7:
                    loadMenu.hide();
                    break;
                case 8:
                    tutorialMenu.hide();
                    break;
                case 9:
                    gameSettings.restore();
                    break;
                case 15:
                    // Leaving the game drops the session screen and resets sound before a
                    // collection.
                    gameSession = null;
                    SoundController.reset();
                    System.gc();
                    break;
                case 18:
                    optionPanels.getPanel().hide();
                    break;
                case 24:
                case 25:
                case 26:
                    secondaryDialog.hide();
                    secondaryDialog = null;
                    break;
                case 28:
                    // The credits arrays are dropped here, so drawGame and onTick touch them only
                    // while in state 28, whose entry code allocates them again.
                    burstTimers = null;
                    burstX = null;
                    burstY = null;
                    burstSize = null;
                    creditLines = null;
                    particleX = null;
                    particleY = null;
                    particleVelX = null;
                    particleVelY = null;
                    particleLife = null;
                    SoundController.reset();
                    break;
                case 30:
                case 33:
                    resultDialog.hide();
                    resultDialog = null;
                    break;
                case 32:
                    resultDialog.hide();
                    break;
                default:
                    break;
            }

            switch (state) {
                case 2:
                    // Entering the intro loads title resources if needed and resets the clock, so
                    // the text index starts again from the first intro text.
                    ensureTitleResources();
                    introElapsed = 0L;
                    subtitleIndex = -1;
                    if (titleImages != null) {
                        int width = titleImages[0].getWidth();
                        int height = titleImages[0].getHeight();

                        // Builds the merged title buffer from the title image with the subtitle
                        // and special title pasted at their drawn positions; any failure while
                        // building it, including running out of memory, leaves titlePixels null
                        // and drawGame shows the title without fading.
                        try {
                            titlePixels = new int[width * height];
                            titleImages[0].getRGB(titlePixels, 0, width, 0, 0, width, height);
                            int overlayWidth = subtitleImage.getWidth();
                            int overlayHeight = subtitleImage.getHeight();
                            int[] overlay = new int[overlayWidth * overlayHeight];
                            subtitleImage.getRGB(overlay, 0, overlayWidth, 0, 0, overlayWidth, overlayHeight);
                            ImageTools2.copyPixelRows(overlay, overlayWidth, titlePixels, width, subtitleX, subtitleY);
                            if (specialTitleImage != null) {
                                overlayWidth = specialTitleImage.getWidth();
                                overlayHeight = specialTitleImage.getHeight();
                                overlay = new int[overlayWidth * overlayHeight];
                                specialTitleImage.getRGB(overlay, 0, overlayWidth, 0, 0, overlayWidth, overlayHeight);
                                ImageTools2.copyPixelRows(overlay, overlayWidth, titlePixels, width, specialTitleX, 0);
                            }
                        } catch (Throwable e) {
                            titlePixels = null;
                        }
                    }

                    SoundController.setMode(2);
                    SoundController.setNote(0, false);
                    GameCanvas.tickTime = 1L;
                    break;
                case 3:
                    SoundController.setNote(1, true);
                    break;
                case 4:
                    setStates(0, 1);
                    break;
                case 5:
                    mainMenu.show();
                    setStates(0, 3);
                    SoundController.setMode(2);
                    SoundController.setNote(1, true);
                    break;
                case 6: {
                    tileCodec.setMode(3);
                    TileCodec.styleItem(nameItem);
                    // Labels show at least level 1; the continue item needs an autosave.
                    int level = Math.max(1, playerLevel);
                    rulesItemA.text = Strings.getFormatted(0,
                            Integer.toString(level));
                    rulesItemA.enabled = playerLevel >= 1;
                    rulesItemB.text = Strings.getFormatted(1,
                            Integer.toString(level));
                    rulesItemB.enabled = SaveMenu.hasAutosave();
                    playMenu.show();
                    break;
                }
                case 7:
                    slotItemC.enabled = SaveMenu.hasAnySave();
                    loadMenu.show();
                    setStates(0, 3);
                    break;
                case 8:
                    tutorialMenu.show();
                    selectedPlayerB = 3;
                    selectedPlayerA = 0;
                    break;
                case 9:
                    gameSettings.apply();
                    break;
                case 10:
                    tileCodec.setMode(0);
                    break;
                case 11:
                    tileCodec.setMode(3);
                    break;
                case 12:
                    // Mode 1 opens at the level already chosen, while state 13 opens mode 0 at the
                    // player's own level.
                    levelMap.open(1, LevelMapScreen.getLevel());
                    break;
                case 13:
                    levelMap.open(0, playerLevel);
                    break;
                case 14: {
                    String[] labels = tileCodec.getItemLabels();
                    // The point target is reset to the table value for the chosen level each time
                    // this screen opens.
                    GameSettings2.setPoints(LevelFactory.emptyA[LevelMapScreen.getLevel() - 1]);
                    sessionSettings.setPlayerNames(labels);
                    sessionSettings.applyToItems();
                    setStates(0, 3);
                    break;
                }
                case 15:
                    GameFlow.resume();
                    SoundController.setMode(GameSettings.mode);
                    SoundController.playRange(2, 3);
                    break;
                case 16:
                    saveMenu.setState(1);
                    break;
                case 18:
                    optionPanels.getPanel().show();
                    setStates(0, 3);
                    break;
                case 23:
                    infoScreen.start();
                    break;
                case 24:
                    // The about text formats MIDlet-Version with one of two strings; the left icon
                    // appears only when the link can be offered.
                    if (GameCanvas.noMobi) {
                        secondaryDialog = HintPopup2.createItem(Strings.getString(11), Strings.getFormatted(2, GameCanvas.getProperty("MIDlet-Version")), 3);
                        setStates(-1, 3);
                    } else {
                        secondaryDialog = HintPopup2.createItem(Strings.getString(11), Strings.getFormatted(3, GameCanvas.getProperty("MIDlet-Version")), 3);
                        setStates(2, 3);
                    }

                    secondaryDialog.show();
                    break;
                case 25:
                    secondaryDialog = HintPopup2.createItem(Strings.getString(18), Strings.getString(30), 3);
                    secondaryDialog.show();
                    setStates(-1, 3);
                    break;
                case 26:
                    secondaryDialog = HintPopup2.createItem(Strings.getString(19), Strings.getString(31), 3);
                    secondaryDialog.show();
                    setStates(-1, 3);
                    break;
                case 28:
                    // Bursts start only after 5 s; text is wrapped to the screen width less both
                    // margins, and particles stay idle until onTick's first spray after 10 s.
                    creditsElapsed = 0L;
                    nextBurst = 0;
                    nextBurstAt = 5000;
                    burstTimers = new int[4];
                    burstX = new int[4];
                    burstY = new int[4];
                    burstSize = new int[4];
                    creditLines = GameCanvas.splash.wrapText(Strings.getString(35), GameCanvas.screenWidth - layoutMetrics.getY() - layoutMetrics.getCount());
                    particleTimer = 100000;
                    particleX = new int[16];
                    particleY = new int[16];
                    particleVelX = new int[16];
                    particleVelY = new int[16];
                    particleLife = new int[16];
                    particleTimer = 0;
                    SoundController.setMode(2);
                    SoundController.setNote(0, false);
                    GameCanvas.tickTime = 1L;
                    break;
                case 30:
                    resultDialog = HintPopup2.createItem(Strings.getString(14),
                            Strings.getString(32), 2);
                    resultDialog.show();
                    setStates(0, 1);
                    break;
                case 31:
                    // Drops every menu, helper screen and title resource before showing the
                    // language list, since loadLocaleAndMenus builds them all again; any state
                    // other than 31 that touches these fields before then would find them null.
                    SoundController.reset();
                    SoundController.applyPending();
                    mainMenu = null;
                    playItem = null;
                    loadItem = null;
                    helpItem = null;
                    aboutItem = null;
                    settingsItem = null;
                    GameCanvas.moreItem = null;
                    quitItem = null;
                    loadMenu = null;
                    slotItemA = null;
                    slotItemB = null;
                    slotItemC = null;
                    playMenu = null;
                    startItem = null;
                    rulesItemA = null;
                    rulesItemB = null;
                    optionsItem = null;
                    tutorialMenu = null;
                    tutorialItemA = null;
                    tutorialItemB = null;
                    tutorialItemC = null;
                    infoScreen = null;
                    gameSettings = null;
                    tileCodec = null;
                    levelMap = null;
                    optionPanels = null;
                    sessionSettings = null;
                    saveMenu = null;
                    System.gc();
                    releaseTitleResources();
                    languageMenu = new ListPanel2("Catan", GameCanvas.centerX, GameCanvas.centerY, 3, layoutMetrics);

                    for (int i = 0; i < Strings.localeLabels.length; ++i) {
                        languageMenu.addItem(MenuItem2.imageItem(null,
                                Strings.localeLabels[i]));
                    }

                    languageMenu.show();
                    setStates(0, -1);
                    break;
                case 32:
                    resultDialog = HintPopup2.createItem(Strings.getString(28),
                            Strings.getString(29), 3);
                    resultDialog.show();
                    setStates(0, 3);
                    break;
                case 33: {
                    // Both title and message of the confirmation show the level, at least 1.
                    int level = Math.max(1, playerLevel);
                    resultDialog = HintPopup2.createItem(Strings.getFormatted(0, Integer.toString(level)), Strings.getFormatted(4, Integer.toString(level)), 2);
                    resultDialog.show();
                    setStates(0, 1);
                    break;
                }
                default:
                    break;
            }

            currentState = state;
        }
    }

    /**
     * Flattens counts into icons in kind order. Example: counts {2, 0, 1} give two kind 0 icons
     * followed by one kind 2 icon. The array is sized by MenuRenderer2.sum(counts), while the loop
     * writes the total of counts entries.
     */
    public static Image[] buildImageArray(int[] counts) {
        Image[] images = new Image[MenuRenderer2.sum(counts)];
        int next = 0;

        for (int kind = 0; kind < counts.length; ++kind) {
            for (int i = 0; i < counts[kind]; ++i) {
                images[next++] = PlayerStatusBar.getTokenIcon(kind);
            }
        }

        return images;
    }

    /**
     * Draws a notice with an arrow; if the string table is not yet loaded, the locale defaults to
     * the default-lang property, else "en", and loadLocaleAndMenus runs first.
     */
    protected final void drawLogo() {
        GameCanvas.graphics.setColor(GameCanvas.bgColor);
        GameCanvas.graphics.fillRect(0, 0, ((Displayable) this).getWidth(), ((Displayable) this).getHeight());
        GameCanvas.graphics.setColor(16711680);
        int x = ((Displayable) this).getWidth() >> 1;
        int y = ((Displayable) this).getHeight() >> 1;
        if (!Strings.isLoaded()) {
            if (Strings.currentLocale == null) {
                if (GameCanvas.getProperty("default-lang") != null) {
                    Strings.currentLocale = GameCanvas.getProperty("default-lang");
                } else {
                    Strings.currentLocale = "en";
                }
            }

            this.loadLocaleAndMenus();
        }

        if (Strings.isLoaded() && GameCanvas.splash != null) {
            Vector lines = GameCanvas.splash.wrapText(Strings.getString(33), ((Displayable) this).getWidth());
            // Moves y up by half of one line more than the text block. Example: three lines of 12
            // px on a 320 px screen start at 160 - 24 = 136.
            y -= ((lines.size() + 1) * GameCanvas.splash.lineHeight) >> 1;

            for (int i = 0; i < lines.size(); ++i) {
                GameCanvas.splash.drawString(GameCanvas.graphics, (String) lines.elementAt(i), x, y, Graphics.HCENTER |
                        Graphics.TOP);
                y += GameCanvas.splash.lineHeight;
            }
        }

        // arrow pointing to the soft key
        int arrowY = y + (10 + GameCanvas.splash.lineHeight);
        // The arrow sits one line plus 10 px below the text: a shaft along the bottom and up the
        // right side, with a two-stroke head at its top end.
        GameCanvas.graphics.drawLine(x - 10, arrowY + 10, x + 10, arrowY + 10);
        GameCanvas.graphics.drawLine(x + 10, arrowY + 10, x + 10, arrowY - 10);
        GameCanvas.graphics.drawLine(x + 10, arrowY - 10, x + 4, arrowY - 4);
        GameCanvas.graphics.drawLine(x + 10, arrowY - 10, x + 16, arrowY - 4);
    }

    /**
     * Deletes the autosave before moving up, so a save from the finished level cannot be
     * continued.
     */
    public static void incrementLevel() {
        saveMenu.deleteAutosave();
        ++playerLevel;
    }

    /**
     * Unlocks the next level only when it is new and at most 16, queuing an announcement popup
     * through GameFlow unless the level is in SKIP_LEVELS. Example: playerLevel 5 and maxLevel 5
     * unlock 6 without a popup; playerLevel 3 and maxLevel 6 change nothing. playerLevel itself is
     * left unchanged.
     */
    public static void advanceLevel() {
        int next;
        if ((next = playerLevel + 1) > maxLevel && next <= 16) {
            maxLevel = next;

            boolean announce = true;
            for (int i = 0; i < SKIP_LEVELS.length; ++i) {
                if (next == SKIP_LEVELS[i]) {
                    announce = false;
                    break;
                }
            }

            if (announce) {
                HintPopup2 popup = new HintPopup2(Strings.getString(34), Strings.getFormatted(5, Integer.toString(maxLevel)));
                GameFlow.queueStep(popup);
            }
        }
    }

    /**
     * Level 0 still shows as level 1 in the play menu, since its labels use Math.max(1,
     * playerLevel).
     */
    public static void resetLevel() {
        playerLevel = 0;
        setState(28);
    }

    /**
     * Loads the title, subtitle and optional special title together, and the logo and scenario
     * previews each on their own; a failed part is left null. The flag is set even after failures,
     * so nothing is retried until releaseTitleResources clears it.
     */
    protected static void ensureTitleResources() {
        if (!resourcesLoaded) {
            try {
                titleImages = ImageTools2.loadImageArray("/title.xpak");
                subtitleImage = Image.createImage(BundleManager.rewriteResource2(Strings.mapResource("/sub.png")));
                subtitleX = GameCanvas.centerX - (subtitleImage.getWidth() / 2);
                // The subtitle's bottom edge sits at 36 percent of the screen width. Example:
                // width 240 and a 30 px subtitle give y = 86 - 30 = 56.
                subtitleY = (GameCanvas.screenWidth * 36) / 100 - subtitleImage.getHeight();

                try {
                    specialTitleImage = Image.createImage(BundleManager.rewriteResource2(Strings.mapResource("/specialtitle.png")));
                    specialTitleX = GameCanvas.centerX - (specialTitleImage.getWidth() / 2);
                } catch (Throwable e) {
                    specialTitleImage = null;
                }
            } catch (Throwable e) {
                titleImages = null;
                subtitleImage = null;
            }

            try {
                logoImage = ImageTools2.loadImage("/logos.png");
            } catch (Throwable e) {
                logoImage = null;
            }

            try {
                scenarioPreviews = ImageTools2.loadImageArray("/scenario_preview.xpak");
            } catch (Throwable e) {
                scenarioPreviews = null;
            }

            resourcesLoaded = true;
        }
    }

    /**
     * Frees every title image and clears the flag, so the next ensureTitleResources call loads
     * them again.
     */
    private static void releaseTitleResources() {
        titlePixels = null;
        ImageTools2.releaseImages(titleImages);
        ImageTools2.releaseImage(logoImage);
        ImageTools2.releaseImages(scenarioPreviews);
        titleImages = null;
        subtitleImage = null;
        specialTitleImage = null;
        logoImage = null;
        scenarioPreviews = null;
        resourcesLoaded = false;
        System.gc();
    }

    public static void drawTitleBackground() {
        if (titleImages != null) {
            // A title shorter than the screen gets a solid fill below it; without a title the
            // gradient is drawn with its band ending at the screen bottom and filling the full
            // height.
            if (titleImages[0].getHeight() < GameCanvas.screenHeight) {
                GameCanvas.graphics.setColor(1524597);
                GameCanvas.graphics.fillRect(0, titleImages[0].getHeight(), GameCanvas.screenWidth, GameCanvas.screenHeight - titleImages[0].getHeight());
            }

            GameCanvas.graphics.drawImage(titleImages[0], 0, 0, Graphics.TOP |
                    Graphics.LEFT);
            if (specialTitleImage != null)
                GameCanvas.graphics.drawImage(specialTitleImage, specialTitleX, 0, Graphics.TOP |
                        Graphics.LEFT);

            if (subtitleImage != null)
                GameCanvas.graphics.drawImage(subtitleImage, subtitleX, subtitleY, Graphics.TOP |
                        Graphics.LEFT);
        } else drawGradientBackground(GameCanvas.screenHeight, GameCanvas.screenHeight);

    }

    // Dark blue above the band, then 20 steps from dark blue (0, 50, 100) to light blue (202, 224, 241)
    private static void drawGradientBackground(int y, int height) {
        // y is the band's bottom edge and height its span; each of the 20 steps is drawn one pixel
        // taller than height / 20 so rounding leaves no gaps. Example: height 160 gives 8 px steps
        // drawn 9 px tall.
        int top = y - (height - 1);

        if (top > 0) {
            GameCanvas.graphics.setColor(12900);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, top);
        }

        for (int step = 0; step < 20; ++step) {
            int percent = (step + 1) * 5;
            GameCanvas.graphics.setColor(percent * 202 / 100 + 0 * (100 - percent) / 100, percent * 224 / 100 + 50 * (100 - percent) / 100,
                    percent * 241 / 100 + 100 * (100 - percent) / 100);
            GameCanvas.graphics.fillRect(0, top + step * height / 20, GameCanvas.screenWidth, height / 20 + 1);
        }
    }

    public final boolean isWidthValid(int width) {
        // Only a width of exactly 240 is accepted.
        if (width == 240) return true;
        return false;
    }

    static {
        PLAYER_OFFSETS = new int[]{0, -160, 124, 40};
        SKIP_LEVELS = new int[]{3, 6, 7};
        baseUrl = "http://r.publisher.example/i/?p=catanboard2&v=1.0.7&c=pub&g" +
                "=KE970&j=1";
        // Starting at -1 means the first setState call always passes the change check.
        currentState = -1;
        selectedPlayerA = -1;
        selectedPlayerB = -1;
        systemDialog = null;
        maxLevel = 1;
        showsCornerImage = false;
        blinkPhase = 0;
        blinkTimer = 0;
        scenarioPreviews = null;
        // Background and foreground colours for GameCanvas are set once at class load.
        GameCanvas.bgColor = 0;
        GameCanvas.fgColor = 16777215;
        subtitleIndex = -1;
        resourcesLoaded = false;
        burstColors = new int[]{16776960, 16768256, 16759552, 16777215};
        burstShape = new int[][]{{0, -21}, {5, -7}, {20, -7}, {8, 2}, {13, 18}, {0, 8}, {-13, 18}, {-8, 2}, {-19, -7}, {-5, -7}, {0, -21}};
    }
}
