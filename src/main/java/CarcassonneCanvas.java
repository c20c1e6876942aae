/*
 * Runs the menu side of the game as a state machine held in static fields. currentState decides
 * which panel doAction feeds input to, what renderContent draws and what doUpdate advances. Every
 * transition goes through setState. It first tears down the panel of the state being left, then
 * shows or builds the panel of the new one. Startup runs as state 0 inside doUpdate: it reads
 * saved settings from the record store, loads shared resources and ends in initMenus. Starting or
 * loading a game hides all panels, loads game resources behind a progress bar and hands a
 * PieceBoard to SessionManager in state 5; shutDown reverses this.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * All fields are static, so every instance shares one menu system, and the static helpers can be
 * called without a reference to the canvas.
 */
public final class CarcassonneCanvas extends BaseGameCanvas implements Controller {
    private static GameResources resources;
    /**
     * The value -1 means no state yet. Neither switch in setState has a case for it, so the first
     * transition runs no teardown.
     */
    private static int currentState = -1;
    /**
     * Icon ids index resources.skinImages; -1 means no icon. -2 also draws no icon but still
     * counts as set, so the bottom bar and its frame are drawn.
     */
    private static int leftIcon = -1;
    private static int rightIcon = -1;
    /**
     * Holds the pair copied by saveIcons, so restoreIcons can put back the icons that were shown
     * before a temporary change.
     */
    private static int savedLeftIcon;
    private static int savedRightIcon;
    /**
     * Both arrow flags are cleared at the start of each renderContent, so an arrow shows only if
     * enableUpArrow or enableDownArrow is called while that same frame is drawn.
     */
    private static boolean showUpArrow = false;
    private static boolean showDownArrow = false;
    /**
     * The number of startup steps that doUpdate runs, in order, within a single call while in
     * state 0.
     */
    private static int initSteps = 6;
    /**
     * Passed to every MenuPanel as it is built. It is created in startup step 4, before step 5
     * calls initMenus.
     */
    public static ItemRenderer game = null;
    private static MenuPanel mainMenu;
    private static DisplayItem playItem;
    private static DisplayItem loadItem;
    private static DisplayItem optionsItem;
    private static DisplayItem helpItem;
    private static DisplayItem aboutItem;
    private static DisplayItem quitItem;
    private static MenuPanel languageMenu;
    /**
     * The locale that the language list restores when it is left with key 10. It stays null on a
     * first run with no stored locale, so that screen then has no back icon and ignores key 10.
     */
    private static String pendingLanguage = null;
    /**
     * Set when the language list is left with key 10. initMenus then enters state 7 instead of 4,
     * and entering state 7 passes the flag to applyOptions and clears it.
     */
    private static boolean languageChanged = false;
    private static AchievementManager optionsScreen;
    private static SettingsStore infoScreen;
    private static MenuScreen boardScreen;
    private static UnlockManager unlocksScreen;
    private static MenuPanel secondaryMenu;
    private static DisplayItem startItem;
    private static DisplayItem settingsItem;
    private static DisplayItem backItem;
    private static MenuPanel dialogMenu;
    private static SaveManager storage;
    /**
     * Milliseconds that doUpdate advances by timeStep, wrapping into the range 0 to 999.
     */
    public static long animTime = 0L;

    public CarcassonneCanvas(MIDlet midlet) {
        super(midlet, 0, 0);

        startProgress(5);
        ScreenManager.addListener(this);
        // Neither switch in setState acts on leaving -1 or entering 0, so resources, still null at
        // this point, is not touched.
        setState(0);
    }

    protected final void initialize() {
        resources = GameResources.getInstance();
        resources.loadFonts();
    }

    /**
     * Content counts as ready only while ScreenManager reports a menu on top.
     */
    protected final boolean isContentReady() {
        return ScreenManager.isTopMenu();
    }

    /**
     * Builds every menu from the strings of LocaleStrings.currentLocale, so currentLocale must be
     * set first. The strings are fixed into the items, which is why entering state 1 drops all
     * menus and this method runs again after a language is chosen. Failures are rethrown as
     * GameError with the cause's message.
     */
    private void initMenus() {
        try {
            LocaleStrings.loadLocale(LocaleStrings.currentLocale);
        } catch (IOException e) {
            throw new GameError(new StringBuffer().append("Error while loading locale file: ").append(e.getMessage()).toString());
        }

        try {
            ((BaseGameCanvas) this).setupMoreLink();

            // These shared defaults must be set before any panel is built here. setState resets
            // gap and alignment again on every call.
            MenuPanel.defaultGap = 1;
            MenuPanel.defaultAlignment = 2;
            MenuPanel.wrapAround = false;
            MenuPanel.setClip(0, 0, screenWidth, resources.getContentHeight());
            // Built with getGameX as the second coordinate, the same pair that onResize uses to
            // reposition every panel.
            mainMenu = new MenuPanel(null, centerX, GameResources.getGameX(), 3, game);

            if (resources.mainMenuLogo != null) {
                DisplayItem logoItem;
                (logoItem = DisplayItem.createImage(resources.mainMenuLogo)).enabled = false;
                mainMenu.addItem(logoItem);
            }

            playItem = DisplayItem.createImageText(null, LocaleStrings.getString(1));
            playItem.image = resources.menuIcons[0];
            mainMenu.addItem(playItem);


            loadItem = DisplayItem.createImageText(null, LocaleStrings.getString(2));
            loadItem.image = resources.menuIcons[7];
            mainMenu.addItem(loadItem);


            optionsItem = DisplayItem.createImageText(null, LocaleStrings.getString(3));
            optionsItem.image = resources.menuIcons[2];
            mainMenu.addItem(optionsItem);


            helpItem = DisplayItem.createImageText(null, LocaleStrings.getString(4));
            helpItem.image = resources.menuIcons[3];
            mainMenu.addItem(helpItem);


            aboutItem = DisplayItem.createImageText(null, LocaleStrings.getString(5));
            aboutItem.image = resources.menuIcons[4];
            mainMenu.addItem(aboutItem);


            // boardScreen and unlocksScreen are built here as well, so they exist before the main
            // menu can enter state 11 or 13.
            boardScreen = new MenuScreen();
            unlocksScreen = new UnlockManager();

            // The promo entry is added only when setupMoreLink produced one. doAction compares the
            // selection against the same static reference.
            if (BaseGameCanvas.promoLink_ != null) {
                mainMenu.addItem(BaseGameCanvas.promoLink_);
            }

            quitItem = DisplayItem.createImageText(null, LocaleStrings.getString(6));
            quitItem.image = resources.menuIcons[8];
            mainMenu.addItem(quitItem);

            optionsScreen = new AchievementManager();
            infoScreen = new SettingsStore();
            // The secondary menu uses the about item's string as its title and holds the start,
            // settings and back entries handled in doAction state 8.
            secondaryMenu = new MenuPanel(LocaleStrings.getString(5), centerX, GameResources.getGameX(), 3, game);
            startItem = DisplayItem.createImageText(null, LocaleStrings.getString(7));
            secondaryMenu.addItem(startItem);

            settingsItem = DisplayItem.createImageText(null, LocaleStrings.getString(8));
            secondaryMenu.addItem(settingsItem);

            backItem = DisplayItem.createImageText(null, LocaleStrings.getString(9));
            secondaryMenu.addItem(backItem);
            storage = new SaveManager();

            // After the language list was left with key 10, menus open on state 7 instead of the
            // main menu.
            if (languageChanged) {
                setState(7);
            } else {
                setState(4);
            }
        } catch (Exception e) {
            throw new GameError(new StringBuffer().append("Error while creating menu system: ").append(e.getMessage()).toString());
        }
    }

    public static int getState() {
        return currentState;
    }

    public static SettingsStore getInfoScreen() {
        return infoScreen;
    }

    public static MenuScreen getBoardScreen() {
        return boardScreen;
    }

    /**
     * Works in two phases. The first switch releases whatever the current state owns; the second
     * builds or shows what the new state needs. Calling it with the current state changes nothing
     * except the two MenuPanel defaults.
     */
    public static void setState(int newState) {
        MenuPanel.defaultGap = 1;
        MenuPanel.defaultAlignment = 2;

        if (currentState != newState) {
            // Sets the MIDlet's skipNextFrame flag on every real transition.
            MainMidlet.skipNextFrame = true;

            switch (currentState) {
                case 0:
                    // Leaving the splash state swaps the splash images for the menu background and
                    // records that the splash was shown.
                    resources.unloadSplash();
                    resources.loadMenuBackground();
                    resources.splashShown = true;
                    break;

                case 1:
                    if (languageMenu != null) {
                        languageMenu.hide();
                        languageMenu = null;
                    }
                    break;

                case 4:
                    mainMenu.hide();
                    break;

                case 5:
                    System.gc();
                    break;

                case 6:
                    optionsScreen.hide();
                    break;

                case 7:
                    infoScreen.reloadOptions();
                    break;

                case 8:
                    secondaryMenu.hide();
                    break;

                // States 9 and 12 both keep their dialog in dialogMenu, so either exit hides it
                // and drops it for the next one.
                case 12:
                case 9:
                    dialogMenu.hide();
                    dialogMenu = null;
                    break;

                case 11:
                    unlocksScreen.hide();
                    break;

                case 13:
                    boardScreen.onHide();
                    break;
            }

            switch (newState) {
                case 1:
                    // Remembers the active locale for the back key, then drops references to every
                    // menu and screen so they can be collected before the language list is built.
                    // initMenus recreates them all.
                    pendingLanguage = LocaleStrings.currentLocale;
                    mainMenu = null;
                    playItem = null;
                    loadItem = null;
                    optionsItem = null;
                    helpItem = null;
                    aboutItem = null;
                    if (boardScreen != null) {
                        boardScreen.onExit();
                        boardScreen = null;
                    }

                    unlocksScreen = null;
                    BaseGameCanvas.promoLink_ = null;
                    quitItem = null;
                    optionsScreen = null;
                    infoScreen = null;
                    secondaryMenu = null;
                    startItem = null;
                    settingsItem = null;
                    backItem = null;
                    if (storage != null) {
                        storage.unregisterListener();
                        storage = null;
                    }

                    System.gc();
                    languageMenu = new MenuPanel(null, centerX, centerY, 3, game);

                    // Items are added in localeNames order. The selected index is later used
                    // directly to index localeCodes.
                    for (int i = 0; i < LocaleStrings.localeNames.length; i++) {
                        DisplayItem languageItem;
                        languageItem = DisplayItem.createImageText(null, LocaleStrings.localeNames[i]);
                        languageMenu.addItem(languageItem);
                    }

                    languageMenu.show();
                    break;

                case 2:
                    if (languageMenu != null) {
                        languageMenu.hide();
                        languageMenu = null;
                    }
                    break;

                case 4:
                    System.gc();
                    // Save availability is checked again on every return to the main menu, so the
                    // load entry disappears once no save remains.
                    loadItem.visible = SaveManager.hasSaves();
                    mainMenu.show();
                    break;

                case 5:
                    SessionManager.beginPlay();
                    break;

                case 6:
                    optionsScreen.refresh();
                    break;

                case 7:
                    infoScreen.applyOptions(languageChanged);
                    languageChanged = false;
                    break;

                case 8:
                    secondaryMenu.show();
                    setIcons(0, 1);
                    break;

                case 9:
                    // Action 0 picks the first confirm text in createConfirmDialog.
                    dialogMenu = createConfirmDialog(0);
                    dialogMenu.show();
                    setIcons(-1, 1);
                    break;

                case 11:
                    unlocksScreen.enter();
                    break;

                case 13:
                    boardScreen.onShow();
                    break;

                case 12:
                    TextPrompt versionPrompt;
                    // The second text is formatted from the MIDlet-Version application property
                    // and a fixed string.
                    dialogMenu = (versionPrompt = new TextPrompt(LocaleStrings.getString(9), LocaleStrings.formatWithArgs(0, new String[]{BaseGameCanvas.getProperty("MIDlet-Version"), "KE970"}))).createWidget();
                    setIcons(-1, 1);
                    dialogMenu.show();
                    break;

                case 14:
                    // currentState is set before startGame because startGame ends in setState(5)
                    // through applyGameState. That call must see 14 or 15 as the state being left,
                    // which has no teardown. The check below then keeps the 5 it stored from being
                    // overwritten.
                    currentState = newState;
                    startGame(false);
                    break;

                case 15:
                    currentState = newState;
                    startGame(true);
                    break;

                case 17:
                    // The dialog carries event 11, the value that setSpeed and setMode both act
                    // on.
                    ScreenManager.push(new Dialog(LocaleStrings.getString(10), 11));
            }

            if (newState != 14 && newState != 15) {
                currentState = newState;
            }
        }
    }

    /**
     * Returns a prompt titled with string 7. Action 0 uses body string 11; any other action uses
     * string 12.
     */
    public static MenuPanel createConfirmDialog(int action) {
        MenuPanel confirmPanel;

        if (action == 0) {
            TextPrompt prompt;
            confirmPanel = (prompt = new TextPrompt(LocaleStrings.getString(7), LocaleStrings.getString(11))).createWidget();
        } else {
            TextPrompt prompt;
            confirmPanel = (prompt = new TextPrompt(LocaleStrings.getString(7), LocaleStrings.getString(12))).createWidget();
        }

        return confirmPanel;
    }

    public final void releaseMemory() {
        System.gc();

        // A notice is pushed when play is in progress under a non-menu top screen, or whenever an
        // ad is shown.
        if ((!ScreenManager.isTopMenu() && currentState == 5) || ((BaseGameCanvas) this).isAdShown()) {
            ScreenManager.pushFront(new IconItem(null, new StringBuffer().append(LocaleStrings.getString(13)).append(" - ").append(LocaleStrings.getString(14)).toString(), resources.menuImages[22], 10));
        }

        // Sound is switched off while the top screen is not a menu.
        if (!ScreenManager.isTopMenu()) {
            SoundPlayer.setEnabled(false);
        }
    }

    protected final void doAction() {
        // Input is dispatched only when ScreenManager.update reports it did not take the frame,
        // nothing is loading and no screen is stacked. The argument tells update whether play is
        // inactive.
        if (!ScreenManager.update(currentState != 5) && !loading && !ScreenManager.hasScreens()) {
            switch (currentState) {
                case 1:
                    if (languageMenu != null) {
                        if (languageMenu.handleInput()) {
                            languageMenu.hide();
                            // Choosing a language stores its code and hides the list. doUpdate
                            // state 1 sees no shown panels and rebuilds the menus in that
                            // language.
                            LocaleStrings.currentLocale = LocaleStrings.localeCodes[languageMenu.getSelectedIndex()];
                            languageMenu = null;
                            return;
                        }
                        // Key 10 backs out only when an earlier locale exists. It restores that
                        // locale and makes initMenus open state 7 next.
                        if (pendingLanguage != null && KeyInputHandler.isKeyPressedOnce(10)) {
                            languageMenu.hide();
                            LocaleStrings.currentLocale = pendingLanguage;

                            languageMenu = null;
                            languageChanged = true;
                            return;
                        }
                    }
                    break;

                case 2:
                    if (KeyInputHandler.isKeyPressedOnce(10)) {
                        setState(4);
                        return;
                    }
                    if (KeyInputHandler.isKeyPressedOnce(4) || KeyInputHandler.isKeyPressedOnce(9)) {
                        setState(4);
                        return;
                    }
                    break;

                case 4:
                    if (mainMenu.handleInput()) {
                        DisplayItem item;
                        if ((item = mainMenu.getSelectedItem()) == playItem) {
                            setState(13);
                        } else if (item == loadItem) {
                            byte[] saveData;
                            // Loading always reads save slot 0.
                            saveData = SaveManager.getSaveData(0);

                            // Hides and yields until no panel is shown. currentState is written
                            // directly to 16, so setState runs no teardown, and state 16 only gets
                            // the default background in renderContent.
                            while (MenuPanel.hasShownPanels()) {
                                MenuPanel.hideAll();
                                currentState = 16;
                                Thread.yield();
                            }

                            // Nine progress steps are declared, but only two are advanced before
                            // stopProgress.
                            startProgress(9);
                            DataInputStream saveInput = new DataInputStream(new ByteArrayInputStream(saveData));

                            try {
                                PieceBoard savedBoard = PieceBoard.readState(saveInput);
                                incrementProgress();
                                GameResources.collectGarbage();
                                resources.loadGameResources();
                                incrementProgress();
                                // Resumes as a continued, non-tutorial game at the index stored
                                // with the board.
                                applyGameState(savedBoard, false, true, savedBoard.getSelectedIndex());
                            } catch (Throwable e) {
                                TextPrompt errorPrompt;
                                ScreenManager.push(errorPrompt = new TextPrompt(LocaleStrings.getString(18), LocaleStrings.getString(19), 12));
                            }

                            stopProgress();
                        } else if (item == optionsItem) {
                            setState(6);
                        } else if (item == helpItem) {
                            setState(7);
                        } else if (item == aboutItem) {
                            setState(8);
                        } else {
                            // Opening the promo link leaves the state unchanged.
                            if (BaseGameCanvas.promoLink_ != null && item == BaseGameCanvas.promoLink_) {
                                ((BaseGameCanvas) this).openMoreUrl();
                                return;
                            }
                            if (item == quitItem) {
                                setState(17);
                            }
                        }
                    }
                    return;

                case 5:
                    SessionManager.handleInput();
                    return;

                case 6:
                    if (KeyInputHandler.isKeyPressedOnce(10)) {
                        setState(4);
                        return;
                    }
                    optionsScreen.handleInput();
                    return;

                case 7:
                    if (KeyInputHandler.isKeyPressedOnce(10)) {
                        setState(4);
                        return;
                    }
                    infoScreen.handleSelection();
                    return;

                case 8:
                    if (KeyInputHandler.isKeyPressedOnce(10)) {
                        setState(4);
                        return;
                    }
                    if (secondaryMenu.handleInput()) {
                        DisplayItem item;
                        if ((item = secondaryMenu.getSelectedItem()) == startItem) {
                            setState(9);
                            break;
                        }
                        if (item == settingsItem) {
                            setState(11);
                            break;
                        }
                        if (item == backItem) {
                            setState(12);
                        }
                        return;
                    }
                    break;

                case 9:
                case 12:
                    // Key 10 in either dialog returns to the secondary menu. State 8's teardown is
                    // not involved, since the dialog state is the one being left.
                    if (KeyInputHandler.isKeyPressedOnce(10)) {
                        setState(8);
                        return;
                    }
                    dialogMenu.handleInput();
                    return;

                case 11:
                    unlocksScreen.handleInput();
                    break;

                case 13:
                    boardScreen.handleFire();
            }
        }
    }

    /**
     * Tutorial mode starts from the tutorial stages at level 0. Otherwise the stages and level
     * come from boardScreen. Any Throwable is reported as a GameError that includes the progress
     * step reached.
     */
    private static void startGame(boolean tutorialMode) {
        try {
            // Panels must be fully hidden before game resources are loaded, so this yields until
            // none is shown.
            while (MenuPanel.hasShownPanels()) {
                MenuPanel.hideAll();
                Thread.yield();
            }

            startProgress(9);
            GameResources.collectGarbage();
            resources.loadGameResources();
            incrementProgress();

            MenuItem[] stages;
            int level;
            if (tutorialMode) {
                stages = TutorialScreen.createStages();
                level = 0;
            } else {
                stages = boardScreen.createSlotItems();
                level = boardScreen.currentLevel();
            }

            PieceBoard board;
            if (tutorialMode) {
                // The tutorial board mode is offset by the selected unlock, so selection 1 gives
                // mode 3. That entry is then unlocked. A normal game always uses mode 0.
                int mode = 2 + UnlockManager.getSelected();
                board = new PieceBoard(stages, 0, TutorialScreen.createButtonState(UnlockManager.getSelected()), mode);
                UnlockManager.unlock(UnlockManager.getSelected());
            } else {
                boolean[] flags = MenuScreen.getFlags();
                board = new PieceBoard(stages, 0, flags, 0);
                // The board's flags are also recorded as unlocked.
                UnlockManager.markUnlocked(flags);
            }

            applyGameState(board, tutorialMode, false, level);
            incrementProgress();
            stopProgress();
            // The menu background is released only after the game state was applied without error.
            resources.unloadMenuBackground();
        } catch (Throwable e) {
            e.printStackTrace();
            reportError(new GameError(new StringBuffer().append("initialize game - (step: ").append(progressDone).append(" text: ").append(") error: ").append(e).append("(").append(e.getMessage()).append(")").toString()));
        }
    }

    private static void applyGameState(PieceBoard newGame, boolean tutorialMode, boolean continueGame, int selectedIndex) {
        // SessionManager must hold the new game before setState(5) calls SessionManager.beginPlay.
        SessionManager.start(newGame, tutorialMode, continueGame, selectedIndex);
        setState(5);
    }

    /**
     * Reloads interface images and the panel clip, pauses the session, then repositions every
     * panel or screen that still exists. Any of them can be null, since entering state 1 drops
     * them.
     */
    protected final void onResize() {
        resources.loadInterfaceImages();
        MenuPanel.setClip(0, 0, screenWidth, resources.getContentHeight());

        try {
            // A failure while pausing is reported as an error, and the repositioning below still
            // runs.
            SessionManager.pauseAll();
        } catch (Throwable e) {
            reportError(new GameError("Error during xozUpdateOnSizeChange - GameController.updateOnSizeChange"));
        }

        if (mainMenu != null) {
            mainMenu.setPosition(centerX, GameResources.getGameX());
        }

        if (secondaryMenu != null) {
            secondaryMenu.setPosition(centerX, GameResources.getGameX());
        }

        if (languageMenu != null) {
            languageMenu.setPosition(centerX, GameResources.getGameX());
        }

        if (boardScreen != null) {
            boardScreen.onResize(centerX, GameResources.getGameX());
        }

        if (unlocksScreen != null) {
            unlocksScreen.setBounds(centerX, GameResources.getGameX());
        }

        if (storage != null) {
            storage.updateMenu(centerX, GameResources.getGameX());
        }

        if (optionsScreen != null) {
            optionsScreen.resize(centerX, GameResources.getGameX());
        }

        if (infoScreen != null) {
            infoScreen.handlePointer(centerX, GameResources.getGameX());
        }

        if (dialogMenu != null) {
            dialogMenu.setPosition(centerX, GameResources.getGameX());
        }

        ScreenManager.updateTop();
    }

    protected final void renderContent() {
        // Opens the clip to the whole screen before the state drawing. Panels and the bottom bar
        // are then painted over it.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        showUpArrow = false;
        showDownArrow = false;

        switch (currentState) {
            case 1:
                resources.drawBackground(graphics);
                setIcons(0, pendingLanguage != null ? 1 : -1);
                break;
            case 2:
                resources.drawBackground(graphics);
                // The box is one and a half times the message width and three lines high, centred
                // on the menu position. A message 80 wide with 12-pixel lines gives a 120 by 36
                // box starting 60 left and 18 above that point.
                int boxWidth = resources.textFont.stringWidth(LocaleStrings.getString(15)) * 3 / 2;
                int boxHeight = resources.textFont.lineHeight * 3;
                int boxX = centerX - (boxWidth >> 1);
                int boxY = GameResources.getGameX() - (boxHeight >> 1);
                resources.drawTextBox(graphics, boxX, boxY, boxWidth, boxHeight);
                resources.textFont.drawString(graphics, LocaleStrings.getString(15), centerX, GameResources.getGameX(), 3);
                setIcons(4, 5);
                break;
            case 4:
                resources.drawBackground(graphics);
                DisplayItem selectedItem = mainMenu.getSelectedItem();
                // Left icon -2 keeps the bar framed while hiding the icon when the selected item
                // is not visible.
                setIcons(selectedItem.visible ? 0 : -2, -1);
                break;
            case 5:
                // While loading, the session is not drawn, so the progress screen is left alone.
                if (!loading) {
                    SessionManager.updateCurrent();
                }
                break;
            case 6:
                resources.drawBackground(graphics);
                AchievementManager.onFinish();
                break;
            case 13:
                resources.drawBackground(graphics);
                boardScreen.onSelect();
                break;
            default:
                resources.drawBackground(graphics);
        }

        // Panels are advanced by the frame's time step and painted after the state drawing, so
        // they appear on top of it.
        MenuPanel.update(BaseGameCanvas.timeStep);
        MenuPanel.paintAll(graphics);
        ScreenManager.refreshTop();

        // The bar is drawn only outside loading and only when at least one icon value is not -1.
        if (!loading && (leftIcon != -1 || rightIcon != -1)) {
            int barY = screenHeight - resources.getHeaderHeight();
            boolean showFrame;
            // In play, the icons are drawn without the bar frame.
            if ((showFrame = currentState != 5)) {
                GameResources.getInstance().drawFrame(graphics, 0, barY, screenWidth, resources.getHeaderHeight(), 16, 4, 255);
            }

            // Centres the icon row in the bar, one pixel lower. A 20-pixel bar with 14-pixel icons
            // moves the row down 4.
            barY += ((resources.getHeaderHeight() - resources.skinImages[0].getHeight()) / 2 + 1);
            if (leftIcon != -1 && leftIcon != -2) {
                // While key 9 is held, the image 9 places later is drawn in its place; key 10 does
                // the same for the right icon.
                graphics.drawImage(resources.skinImages[KeyInputHandler.isKeyHeld(9) ? leftIcon + 9 : leftIcon], resources.buttonWidth, barY, 20);
                if (leftIcon == 8) {
                    resources.drawIcon(graphics, resources.buttonWidth, barY);
                }
            }

            if (rightIcon != -1 && rightIcon != -2) {
                graphics.drawImage(resources.skinImages[KeyInputHandler.isKeyHeld(10) ? rightIcon + 9 : rightIcon], screenWidth - resources.skinImages[0].getWidth() - resources.buttonWidth, barY, 20);
                if (leftIcon == 8) {
                    resources.drawIcon(graphics, resources.buttonWidth, barY);
                }
            }

            // Scroll arrows appear only when the top screen is not a menu.
            if (!ScreenManager.isTopMenu()) {
                if (showUpArrow) {
                    barY = screenHeight - resources.getHeaderHeight() / 2 - resources.menuImages[14].getHeight() / 2;
                    graphics.drawImage(resources.menuImages[KeyInputHandler.isKeyHeld(2) ? 18 : 14], centerX, barY, 24);
                }

                if (showDownArrow) {
                    barY = screenHeight - resources.getHeaderHeight() / 2 - resources.menuImages[14].getHeight() / 2;
                    graphics.drawImage(resources.menuImages[KeyInputHandler.isKeyHeld(3) ? 19 : 15], centerX, barY, 20);
                }
            }
        }
    }

    public static void setIcons(int leftImageId, int rightImageId) {
        leftIcon = leftImageId;
        rightIcon = rightImageId;
    }

    public static void saveIcons() {
        savedLeftIcon = leftIcon;
        savedRightIcon = rightIcon;
    }

    public static void restoreIcons() {
        leftIcon = savedLeftIcon;
        rightIcon = savedRightIcon;
    }

    public static void enableUpArrow(boolean visible) {
        // The flag lasts only for the frame being drawn, because renderContent clears it first.
        showUpArrow = true;
    }

    public static void enableDownArrow(boolean visible) {
        showDownArrow = true;
    }

    /**
     * When strings are not loaded yet, this picks a locale from the default-lang property, falling
     * back to en, and builds the menus. It then centres the wrapped string 16 and draws a line
     * arrow below it.
     */
    protected final void drawErrorIcon() {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(foregroundColor);

        int midX = getWidth() >> 1;
        int textY = getHeight() >> 1;
        if (!LocaleStrings.isLoaded()) {
            if (LocaleStrings.currentLocale == null) {
                if (getProperty("default-lang") != null) {
                    LocaleStrings.currentLocale = getProperty("default-lang");
                } else {
                    LocaleStrings.currentLocale = "en";
                }
            }

            initMenus();
        }

        if (LocaleStrings.isLoaded() && loadingIcon != null) {
            Vector lines = loadingIcon.wrapText(LocaleStrings.getString(16), getWidth());
            // The text block starts half of one more line than it holds above the centre. Two
            // lines of height 10 start 15 above it.
            int lineY = textY - ((lines.size() + 1) * loadingIcon.lineHeight >> 1);

            for (int i = 0; i < lines.size(); i++) {
                loadingIcon.drawString(graphics, (String) lines.elementAt(i), midX, lineY, 17);
                lineY += loadingIcon.lineHeight;
            }

            // The arrow then sits one line plus 10 pixels below the last line of text.
            textY = lineY + (10 + loadingIcon.lineHeight);
        }

        // A bottom stroke and a right upright, each 20 pixels, followed by two head strokes at the
        // top of the upright.
        graphics.drawLine(midX - 10, textY + 10, midX + 10, textY + 10);
        graphics.drawLine(midX + 10, textY + 10, midX + 10, textY - 10);
        graphics.drawLine(midX + 10, textY - 10, midX + 4, textY - 4);
        graphics.drawLine(midX + 10, textY - 10, midX + 16, textY - 4);
    }


    protected final void doUpdate() {
        // Wraps the animation clock every second, so a time step of 30 turns 990 into 20.
        animTime = (animTime + BaseGameCanvas.timeStep) % 1000L;

        switch (currentState) {
            case 0:
                // All six startup steps run in one call, in order. Each step that completes
                // advances the progress bar once.
                for (int step = 0; step < initSteps; step++) {
                    switch (step) {
                        case 0:
                            try {
                                Thread.sleep(400L);
                            } catch (InterruptedException e) {}

                            incrementProgress();
                            break;

                        case 1:
                            ((BaseGameCanvas) this).refreshSize();
                            resources.loadSplash();
                            incrementProgress();
                            break;

                        case 2:
                            GameResources.noOp();

                            try {
                                // Saves are read first. A missing config record or a version byte
                                // other than 1 raises IOException, and all four stores are reset
                                // to defaults.
                                SaveManager.readSaves();
                                byte[] configData;
                                if ((configData = SaveSlot.readRecord("CAR1_CONFIG")) == null) {
                                    throw new IOException("RMS error: recordstore settings does not exist or is empty.");
                                }

                                ByteArrayInputStream byteInput = new ByteArrayInputStream(configData);
                                DataInputStream input;
                                if ((input = new DataInputStream(byteInput)).readByte() != 1) {
                                    input.close();
                                    throw new IOException("outdated RMS version: settings");
                                }

                                // The stores are read in the same order saveAllSettings writes
                                // them, so the two must change together.
                                SettingsStore.load(input);
                                MenuScreen.readState(input);
                                AchievementManager.load(input);
                                UnlockManager.readState(input);

                                // The locale is read in its own try. A record written without a
                                // locale keeps the other loaded settings, and pendingLanguage
                                // stays as it was.
                                try {
                                    LocaleStrings.currentLocale = input.readUTF();
                                    pendingLanguage = LocaleStrings.currentLocale;
                                } catch (Exception e) {}

                                input.close();
                            } catch (IOException e) {
                                SettingsStore.resetDefaults();
                                MenuScreen.resetState();
                                AchievementManager.resetAll();
                                UnlockManager.resetUnlocks();
                            }

                            incrementProgress();
                            break;

                        case 3:
                            resources.loadGlobalResources();
                            incrementProgress();
                            break;

                        case 4:
                            ((BaseGameCanvas) this).refreshSize();
                            game = new ItemRenderer(resources);
                            // An extra 400 ms pause runs when resources report they are loaded.
                            if (resources.resourcesLoaded) {
                                try {
                                    Thread.sleep(400L);
                                } catch (InterruptedException e) {}
                            }

                            incrementProgress();
                            break;

                        case 5:
                            if (LocaleStrings.currentLocale == null) {
                                if (BaseGameCanvas.midlet.getAppProperty(BundleManager.rewriteJadParam1("default-lang")) == null) {
                                    // With no stored locale and no default-lang application
                                    // property, the language list opens and initMenus is skipped.
                                    // break only leaves the inner switch, and the loop ends
                                    // because this is the last step.
                                    setState(1);
                                    break;
                                }

                                LocaleStrings.currentLocale = BaseGameCanvas.midlet.getAppProperty(BundleManager.rewriteJadParam1("default-lang"));
                            }

                            initMenus();
                            break;
                    }
                }

                stopProgress();
                return;
            case 1:
                // Once the language list has been hidden, the menus are rebuilt in the chosen
                // locale.
                if (!MenuPanel.hasShownPanels()) {
                    initMenus();
                    return;
                }

                return;
            case 5:
                // Session logic advances only while no menu is on top.
                if (!ScreenManager.isTopMenu()) {
                    SessionManager.handleAction();
                    return;
                }

                return;
            default:
                return;
        }
    }

    public static SaveManager getStorage() {
        return storage;
    }

    protected final void onError() {
        ScreenManager.push(new IconItem(null, LocaleStrings.getString(17), resources.menuImages[22]));
    }

    /**
     * The notice carries event 50, which setLevel handles by hiding the ad shown here. The detail
     * follows string 17 after a backslash.
     */
    protected final void onUrlError(String detail) {
        ((BaseGameCanvas) this).showAd();
        ScreenManager.push(new IconItem(null, new StringBuffer().append(LocaleStrings.getString(17)).append("\\").append(detail).toString(), resources.menuImages[22], 50));
    }

    /**
     * Hides all panels, shuts down and releases the game, swaps game resources for the menu
     * background and returns to the main menu under a three-step progress bar. Failures are
     * reported with the step reached.
     */
    public static void shutDown(int code) {
        try {
            startProgress(3);

            while (MenuPanel.hasShownPanels()) {
                MenuPanel.hideAll();
                Thread.yield();
            }

            incrementProgress();
            SessionManager.shutdown();
            incrementProgress();
            SessionManager.releaseGame();
            System.gc();
            incrementProgress();
            resources.unloadGameResources();
            resources.loadMenuBackground();
            stopProgress();
            setState(4);
            System.gc();
        } catch (Throwable e) {
            reportError(new GameError(new StringBuffer().append("exit game - (step: ").append(progressDone).append(" text: ").append(") error: ").append(e).append(" (").append(e.getMessage()).append(")").toString()));
        }
    }

    protected final void drawProgress() {
        resources.drawLoading(graphics);
    }

    public static boolean canClose(MenuPanel panel) {
        return false;
    }

    /**
     * Writes version byte 1, then the four stores in the order that startup reads them. The locale
     * is added only when one is set. The whole buffer is stored as a single CAR1_CONFIG record,
     * and a write refused by the store or an IOException becomes a GameError.
     */
    public static void saveAllSettings() {
        try {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(byteOutput)).writeByte(1);
            SettingsStore.save(output);
            MenuScreen.writeState(output);
            AchievementManager.save(output);
            UnlockManager.writeState(output);

            if (LocaleStrings.currentLocale != null) {
                output.writeUTF(LocaleStrings.currentLocale);
            }

            boolean saved = SaveSlot.writeRecord("CAR1_CONFIG", byteOutput.toByteArray());
            if (!saved) {
                throw new GameError("Error while saving all settings to record store");
            }

            output.close();
        } catch (IOException e) {
            throw new GameError("CarcassonneCanvas.saveAllToRecordStore() failed to write");
        }
    }

    public final void setLevel(int event) {
        switch (event) {
            // Event 10 mutes sound unless an ad is shown.
            case 10:
                if (!((BaseGameCanvas) this).isAdShown()) {
                    SoundPlayer.setEnabled(false);
                    break;
                }

                return;
            case 12:
                // Event 12 comes from the prompt shown when a save fails to load. It clears the
                // save and returns to the main menu.
                storage.clearSave();
                setState(4);
                break;
            case 50:
                ((BaseGameCanvas) this).hideAd();
        }
    }

    public final void setSpeed(int event) {
        switch (event) {
            // Event 11 is carried by the quit dialog; here it leads back to the main menu.
            case 11:
                setState(4);
        }
    }

    public final void setMode(int event) {
        switch (event) {
            case 11:
                // The same event 11 handled here asks the platform to exit instead.
                BaseGameCanvas.requestExit();
        }
    }

    static {
        // The fill and stroke colours that drawErrorIcon uses.
        foregroundColor = 15059799;
        backgroundColor = 7623956;
        baseUrl = "http://links.example/i/?p=carcassonne&v=1.0.8&c=pub&g=KE970&j=1";
    }
}
