/*
 * Keeps twelve static achievement counters, raises them from game events, and pushes an
 * announcement screen the moment a counter first reaches its goal. It also lists every counter
 * with its progress in a menu. The event hooks onMove, onUnlock, onRound and onRoundEnd feed
 * addProgress, which compares completion before and after each change. Counters and streak persist
 * through save and load. Distance lives only in memory and is cleared by resetDistance. An
 * instance owns the menu: buildMenu creates one item per counter, and refresh or resize re-run
 * layoutItems to restamp icons, captions and wrapped text.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Tracks achievement progress, announces newly completed achievements
 * and shows them in a menu.
 */
public final class AchievementManager {

    private final MenuPanel menu;
    private DisplayItem[] items;
    private MenuRenderer textRenderer;
    /**
     * Progress per achievement, indexed 0 to 11; static so event hooks can update it without a
     * manager instance.
     */
    private static int[] counts;
    /**
     * Consecutive qualifying solo rounds; counts[1] mirrors it while achievement 1 is incomplete
     * and afterwards only takes a higher value.
     */
    private static int streak;
    /**
     * Sum of deltas from failed event-3 moves; checkTotal awards achievement 8 at 30 or more and
     * achievement 9 when it is still zero. It is not saved.
     */
    private static int distance;

    public AchievementManager() {
        textRenderer = new MenuRenderer(GameResources.getInstance());
        menu = buildMenu();
    }

    static {
        // Length 12 equals NUM_TROPHIES, and save writes this length, so the two must stay in
        // step.
        counts = new int[12];
    }
    private static final int NUM_TROPHIES = 12;

    /**
     * Every item starts with the incomplete icon menuIcons[5] and a "(count / goal)" caption;
     * layoutItems later rewrites these items in place.
     */
    private MenuPanel buildMenu() {
        GameResources.getInstance();
        int layoutWidth = GameResources.getLayoutWidth();
        MenuPanel panel = MenuPanel.create(LocaleStrings.getString(3),
                                           BaseGameCanvas.centerX, GameResources.getGameX(),
                                           layoutWidth, 3, textRenderer);
        panel.gap = 4;
        Image icon = GameResources.getInstance().menuIcons[5];
        items = new DisplayItem[NUM_TROPHIES];
        for (int i = 0; i < items.length; i++) {
            items[i] = DisplayItem.createImageText(icon, describe(i));
            panel.addItem(items[i]);
        }
        return panel;
    }

    public void refresh() {
        CarcassonneCanvas.setIcons(-1, 1);
        layoutItems();
        menu.reset();
        menu.show();
    }

    public void hide() {
        menu.hide();
    }

    /**
     * Key codes 4 or 9 push an info screen built from string 22 and image 22; any other input
     * scrolls the menu.
     */
    public void handleInput() {
        boolean handled = false;
        if (KeyInputHandler.isKeyPressedOnce(4)
                || KeyInputHandler.isKeyPressedOnce(9)) {
            IconItem iconItem;
            ScreenManager.push(iconItem = new IconItem(null, LocaleStrings.getString(22),
                                                    GameResources.getInstance().menuImages[22]));
            handled = true;
        }
        if (!handled) {
            menu.scrollByInput();
        }
    }

    public static void onFinish() {
        CarcassonneCanvas.setIcons(7, 1);
    }

    /**
     * Only successful moves of events 0, 1 and 2 earn progress, at most one point per call; failed
     * event-3 moves add delta to distance instead. Example: success, event 0, count 8 adds one to
     * counts[5], which completes it because its goal is 1.
     */
    public static void onMove(int event, int count, int delta, boolean success) {
        if (success) {
            if (event == 1) {
                if (count >= 10) {
                    addProgress(3, 1);
                    return;
                }
            } else if (event == 0) {
                if (count >= 7) {
                    addProgress(5, 1);
                    return;
                }
            } else if (event == 2 && count == 9) {
                int tick;
                // nextTick is called on every successful event-2 move with count 9, not only when
                // it yields 3.
                if ((tick = SessionManager.getGame().nextTick()) == 3) {
                    addProgress(7, 1);
                }
                return;
            }
        } else {
            if (event == 3) {
                distance += delta;
                return;
            }
            return;
        }
    }

    /**
     * updateStreak runs on every call, and achievement 11 gains one only when it returns true.
     */
    public static void onUnlock(int index, boolean flag) {
        boolean unlocked;
        if (unlocked = SessionManager.getGame().updateStreak(index, flag)) {
            addProgress(0xB, unlocked ? 1 : 0);
        }
    }

    /**
     * Example: distance 0 passed from onRound adds to achievement 9 (goal 3), but the same
     * distance from onRoundEnd adds nothing.
     */
    private static void checkTotal(boolean beforePlacing) {
        if (distance >= 30) {
            addProgress(8, true ? 1 : 0);
        } else if (beforePlacing && distance == 0) {
            addProgress(9, true ? 1 : 0);
        }
    }

    /**
     * Example: points 160, margin 20, opponents 3 adds 160 to counts[4], raises the streak, and
     * adds one to achievements 2 and 10.
     */
    public static void onRound(int points, int margin, int opponents) {
        if (SessionManager.isSolo()) {
            if (!isComplete(0)) {
                addProgress(0, true ? 1 : 0);
            }
            checkTotal(true);
            addProgress(4, points);
            if (opponents >= 3) {
                streak++;
                // Achievement 1 stores the current streak rather than a sum, so it bypasses
                // addProgress. After completion it is overwritten only by a longer streak; with
                // goal 5, the announcement fires when the stored streak first reaches 5.
                if (!isComplete(1) || streak > counts[1]) {
                    int streakValue = streak;
                    boolean complete = isComplete(1);
                    counts[1] = streakValue;
                    if (!complete && isComplete(1)) {
                        announce(1);
                    }
                }
            }
            addProgress(2, true ? 1 : 0);
            if (points >= 150) {
                addProgress(NUM_TROPHIES - 2, true ? 1 : 0);
            }
            if (margin >= 50) {
                addProgress(6, true ? 1 : 0);
            }
        }
    }

    public static void resetDistance() {
        distance = 0;
    }

    /**
     * counts[1] drops back to zero only while achievement 1 is incomplete, so a completed best
     * streak is kept.
     */
    public static void onRoundEnd(int points) {
        if (SessionManager.isSolo()) {
            addProgress(4, points);
            checkTotal(false);
            streak = 0;
            if (!isComplete(1)) {
                counts[1] = streak;
            }
        }
    }

    /**
     * Completion is checked before adding, so announce fires only on the call that first crosses
     * the goal. Counters are not capped, so captions can exceed the goal.
     */
    private static void addProgress(int index, int amount) {
        boolean complete = isComplete(index);
        counts[index] += amount;
        if (!complete && isComplete(index)) {
            announce(index);
        }
    }

    private static boolean isComplete(int index) {
        if (counts[index] >= goalFor(index)) {
            return true;
        }
        return false;
    }

    /**
     * Goal 1 marks one-off achievements; 1, 2, 4 and 9 need 5, 500, 20000 and 3.
     */
    private static int goalFor(int index) {
        switch (index) {
            case 0:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case NUM_TROPHIES - 2:
            case NUM_TROPHIES - 1:
                return 1;
            case 1:
                return 5;
            case 2:
                return 500;
            case 4:
                return 20000;
            case 9:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Title and description come from parallel string lists 0 and 1 at the same index, so both
     * lists need twelve entries.
     */
    private static void announce(int index) {
        ScreenManager.push(new IconItem(LocaleStrings.getStringList(0)[index],
                                        LocaleStrings.getStringList(1)[index],
                                        GameResources.getInstance().menuIcons[6]));
    }

    /**
     * Counters beyond the stored count stay zero because of the reset. The format matches save: a
     * count byte, that many ints, then the streak.
     */
    public static void load(DataInputStream stream) throws IOException {
        resetAll();
        byte readByte = stream.readByte();
        for (int i = 0; i < readByte; i++) {
            counts[i] = stream.readInt();
        }
        streak = stream.readInt();
    }

    public static void save(DataOutputStream stream) throws IOException {
        stream.writeByte(counts.length);
        for (int i = 0; i < counts.length; i++) {
            stream.writeInt(counts[i]);
        }
        stream.writeInt(streak);
    }

    /**
     * Distance is left alone; resetDistance clears it separately.
     */
    public static void resetAll() {
        for (int i = 0; i < counts.length; i++) {
            counts[i] = 0;
        }
        streak = 0;
    }

    /**
     * Example: 120 points toward achievement 4 gives "(120 / 20000)".
     */
    private static String describe(int index) {
        return new StringBuffer().append("(").append(counts[index]).append(" / ")
                                     .append(goalFor(index)).append(")").toString();
    }

    private void layoutItems() {
        GameResources.getInstance();
        int layoutWidth = GameResources.getLayoutWidth();
        Image image;
        int width = (image = GameResources.getInstance().menuIcons[5])
                            .getWidth();
        // One and a half icon widths are reserved for the icon, e.g. 30 pixels for a 20-pixel
        // icon.
        int iconSpace = width * 3 / 2;
        MenuRenderer renderer = textRenderer;
        MenuPanel panel = menu;
        MenuRenderer rendererCopy = renderer;
        MenuPanel panelCopy = panel;
        int x = layoutWidth - GameResources.menuItemWidth;
        MenuRenderer renderer2 = textRenderer;
        MenuPanel panel2 = menu;
        MenuRenderer renderer2Copy = renderer2;
        MenuPanel panel2Copy = panel2;
        // Example: layout 240, item margin 8 and icon space 30 give a wrap width of 240 - 8 - 8 -
        // 30 = 194.
        int x2 = x - GameResources.menuItemWidth - iconSpace;
        String[] list = LocaleStrings.getStringList(1);
        String[] labels = LocaleStrings.getStringList(0);
        for (int i = 0; i < items.length; i++) {
            items[i].image = GameResources.getInstance().menuIcons[
                                        isComplete(i) ? 6 : 5];
            DisplayItem item = items[i];
            String label = list[i];
            String name = labels[i];
            String desc = describe(i);
            int w = x2;
            String text = desc;
            String nameText = name;
            String labelText = label;
            DisplayItem item2 = item;
            AchievementManager self = this;
            item2.text = text;
            // frames receives the wrapped name from list 0 and items the wrapped description from
            // list 1, while text holds the progress caption.
            item2.frames = self.textRenderer.splitLines(nameText, w);
            item2.items = self.textRenderer.splitLines(labelText, w);
        }
    }

    /**
     * Line breaks are re-wrapped before repositioning so they use the current layout width.
     */
    public void resize(int x, int y) {
        layoutItems();
        MenuPanel panel = menu;
        GameResources.getInstance();
        panel.setPositionAndWidth(x, y, GameResources.getLayoutWidth());
    }
}
