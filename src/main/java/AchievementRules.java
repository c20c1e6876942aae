/**
 * Shows a unit's info screen for notable scoring events,
 * skipping an event identical to the last one shown.
 */
public final class AchievementRules {

    /**
     * Slot, mode and event of the last shown screen; fireEvent suppresses an exact repeat of this
     * triple.
     */
    private static int lastTileId = -1;
    private static int lastMode = -1;
    private static int lastEvent = -1;
    /**
     * Tier of the last unit shown by notifyTile, passed to pickUnitAvoiding on the next cost-0
     * call.
     */
    private static int lastIndex = -1;

    private static boolean canNotify() {
        if (SettingsStore.isCommentsOn() && SessionManager.getGame().countActiveUnits(1) > 1) {
            return true;
        }
        return false;
    }

    /**
     * Counts are scanned in order. A positive count at or above the level's threshold selects its
     * unit, and any later positive count cancels that choice; levels outside 0 to 3 keep threshold
     * 0. Example with threshold 5: {3, 7} selects index 1, while {7, 3} selects nothing. Returns
     * whether a screen was pushed.
     */
    public static boolean checkLevel(SlotSnapshot level) {
        if (canNotify()) {
            int threshold = 0;
            switch (level.level) {
                case 0:
                    threshold = 5;
                    break;
                case 1:
                    threshold = 10;
                    break;
                case 2:
                    threshold = 9;
                    break;
                case 3:
                    threshold = 12;
                    break;
            }
            MenuItem unit = null;
            for (int idx = 0; idx < level.counts.length; idx++) {
                if (level.counts[idx] > 0) {
                    if (unit != null) {
                        unit = null;
                        break;
                    }
                    if (level.counts[idx] >= threshold) {
                        unit = SessionManager.getGame().unitAt(idx);
                    }
                }
            }
            if (unit != null) {
                if (unit.getCost() == 1) {
                    return fireEvent(unit, 0, level.level);
                }
                if (unit.getCost() == 0) {
                    MenuItem unit1;
                    return fireEvent(unit1 = PieceBoard.pickUnit(), 1, level.level);
                }
            }
            return false;
        }
        return false;
    }

    /**
     * lastIndex is updated even when fireEvent suppresses a repeated screen.
     */
    public static void notifyTile(MenuItem unit) {
        if (canNotify()) {
            if (unit.getCost() == 1) {
                fireEvent(unit, 4, -1);
                lastIndex = unit.getTier();
                return;
            }
            if (unit.getCost() == 0) {
                MenuItem unit1;
                fireEvent(unit1 = SessionManager.getGame().pickUnitAvoiding(lastIndex), 5, -1);
                lastIndex = unit1.getTier();
            }
        }
    }

    /**
     * The triple is recorded before the info view is pushed.
     */
    private static boolean fireEvent(MenuItem unit, int mode, int event) {
        boolean same;
        if (!(same = lastTileId == unit.getSlot() && lastMode == mode && lastEvent == event)) {
            lastTileId = unit.getSlot();
            lastMode = mode;
            lastEvent = event;
            ScreenManager.push(new ItemInfoView(unit, lastMode));
            return true;
        }
        return false;
    }
}
