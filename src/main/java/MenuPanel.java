/*
 * Keeps a list of items as a panel that anchors itself to a point, sizes and clamps itself to a
 * clip rectangle, scrolls with an eased offset and moves a selection by key input. A static list
 * holds the shown panels in paint order: show appends a panel, update advances every panel each
 * frame and drops hidden ones once their host reports them active, and paintAll draws each through
 * its host. Measuring, wrapping, insets and drawing go through the host TextLayout; when the host
 * is a MoveEvaluator that accepts the panel, it places the items instead of stacking them. Layout
 * sets viewHeight and contentHeight, which scrolling relies on.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel {
    /**
     * Panels shown and not yet removed, in the order paintAll draws them; show moves a re-shown
     * panel to the end.
     */
    private static final Vector activePanels = new Vector(4);
    /**
     * Clamp rectangle for layout and layoutX; right and bottom act as the last inclusive
     * coordinate, so a panel 100 wide pushed right of 239 ends at posX 140.
     */
    private static int clipLeft = 0;
    private static int clipTop = 0;
    private static int clipRight = 239;
    private static int clipBottom = 319;
    /**
     * Summed from the deltas passed to update and reset to 0 by show, selection, scrolling and
     * value changes, so it measures time since the last interaction with any panel.
     */
    public static int idleTime = 0;

    public String title;
    private final Vector items = new Vector();
    private TextLayout host;
    /**
     * Index into items; -1, as set by createScrolling or by show on an empty list, means no
     * selection, and getSelectedItem must not be called then.
     */
    private int selectedIndex = 0;
    /**
     * When true, handleInput only scrolls the content and never moves a selection.
     */
    public boolean autoScroll = false;
    /**
     * Set by the factory methods: the caller's width is kept instead of widened to fit the items,
     * and horizontal placement runs before the items are measured.
     */
    private boolean fixedSize = false;
    public boolean flagged = false;
    private int anchorX;
    private int anchorY;
    /**
     * Bit flags: 4, 1 and 8 put the left edge, the centre or the right edge on anchorX; 16, 2 and
     * 32 do the same vertically on anchorY; zero leaves posX, posY and height untouched by layout.
     */
    private int anchorFlags = 0;
    public int posX;
    public int posY;
    /**
     * Set to 10 by every scrollBy call.
     */
    public int scrollHintTimer = 0;
    public int width;
    public int height;
    /**
     * Advanced by every update call from a start of 250.
     */
    private long animTime = 250L;
    public int viewHeight;
    /**
     * Drawn scroll position, eased toward scrollOffset by update.
     */
    public int animatedScroll = 0;
    /**
     * Target scroll position in content units; scrollBy keeps it between 0 and contentHeight minus
     * viewHeight.
     */
    private int scrollOffset = 0;
    /**
     * shown marks a panel in the active list; hidden marks one waiting for update to remove it.
     */
    private boolean shown = false;
    public boolean hidden = false;
    public int pendingX;
    public int pendingY;

    /**
     * Sum of the item row counts from layout, possibly rounded down to viewHeight.
     */
    public int contentHeight = 0;
    /**
     * Widest measured item, seeded from host.styleOf, used for the automatic width.
     */
    private int maxItemWidth = 0;
    public int gap;
    /**
     * Alignment of content shorter than the view: 16 keeps items at the top, 2 centres them, any
     * other value pushes them to the bottom.
     */
    private int alignment;
    private int spare;

    public static int defaultGap = 4;
    public static int defaultAlignment = 16;
    /**
     * When true, keys that move the selection wrap from the last item to the first and back.
     */
    public static boolean wrapAround = true;

    /**
     * Width starts at 0 and fixedSize false, so a panel built here takes its width from its widest
     * item when laid out with nonzero flags.
     */
    public MenuPanel(String title, int left, int top, int flags, TextLayout player) {
        this.gap = defaultGap;
        this.alignment = defaultAlignment;
        this.spare = 0;
        this.title = title;
        this.anchorX = left;
        this.anchorY = top;
        this.anchorFlags = flags;
        this.host = player;
    }

    public static MenuPanel create(String title, int x, int y, int width, int flags, TextLayout owner) {
        MenuPanel p = new MenuPanel(title, x, y, flags, owner);
        p.width = width;
        p.fixedSize = true;
        return p;
    }

    /**
     * Starts with no selection, so handleInput routes keys to scrolling only.
     */
    public static MenuPanel createScrolling(String title, int left, int top, int width, int flags, TextLayout owner) {
        MenuPanel p = new MenuPanel(title, left, top, flags, owner);
        p.autoScroll = true;
        p.width = width;
        p.selectedIndex = -1;
        p.fixedSize = true;
        return p;
    }

    public final void setPosition(int x, int y) {
        this.anchorX = x;
        this.anchorY = y;
        // Layout runs now only for a visible panel; show lays the panel out anyway.
        if (this.shown && !this.hidden) {
            this.layout();
        }
    }

    public final void setPositionAndWidth(int x, int y, int w) {
        this.width = w;
        this.setPosition(x, y);
    }

    public final void addItem(DisplayItem item) {
        this.items.addElement(item);
        // Layout runs at once only for a shown panel; otherwise show computes it later.
        if (this.shown) {
            this.layout();
        }
    }

    public final void insertItem(DisplayItem item, int i) {
        this.items.insertElementAt(item, i);
        if (this.shown) {
            this.layout();
        }
    }

    public final void clearItems() {
        this.items.removeAllElements();
        // Both scroll positions are zeroed so an emptied panel keeps no stale offset.
        this.animatedScroll = 0;
        this.scrollOffset = 0;
        if (this.shown) {
            this.layout();
        }
    }

    public final void removeItem(DisplayItem item) {
        this.items.removeElement(item);
        if (this.shown) {
            this.layout();
        }
    }

    public final DisplayItem getItem(int i) {
        return (DisplayItem)this.items.elementAt(i);
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final DisplayItem getSelectedItem() {
        return this.getItem(this.selectedIndex);
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final void selectItem(DisplayItem item) {
        int i;
        // Items not in the list, or disabled, leave the selection unchanged.
        if ((i = this.items.indexOf(item)) != -1 && ((DisplayItem)this.items.elementAt(i)).enabled) {
            this.selectedIndex = i;
            idleTime = 0;
            this.scrollToItem(this.getSelectedItem());
        }
    }

    private void scrollToItem(DisplayItem item) {
        // Nothing moves when the item already lies wholly inside the window from scrollOffset to
        // scrollOffset plus viewHeight.
        if (item.offsetY >= this.scrollOffset && item.offsetY + item.rowCount <= this.scrollOffset + this.viewHeight) {
            return;
        }
        if (item.offsetY < this.scrollOffset) {
            this.scrollBy(-(this.scrollOffset - item.offsetY));
        }
        // Aligns the item's bottom with the window's bottom: with scrollOffset 40, viewHeight 100
        // and an item at 130 with 20 rows, the shift is +10 to 50, before scrollBy's snapping.
        if (item.offsetY + item.rowCount >= this.scrollOffset + this.viewHeight) {
            this.scrollBy(-(this.scrollOffset - (item.offsetY + item.rowCount - this.viewHeight)));
        }
    }

    public final boolean canScrollUp() {
        return this.scrollOffset > 0;
    }

    public final boolean canScrollDown() {
        return this.scrollOffset + this.viewHeight < this.contentHeight;
    }

    public final void show() {
        idleTime = 0;
        this.hidden = false;
        this.shown = true;
        // Clamps a selection left past the end after items were removed; an empty list gives -1.
        if (this.selectedIndex > this.items.size() - 1) {
            this.selectedIndex = this.items.size() - 1;
        }
        this.layout();
        this.host.activate(this);
        int i;
        // Re-showing moves the panel to the end so it is painted after the others.
        if ((i = activePanels.indexOf(this)) >= 0) {
            activePanels.removeElementAt(i);
        }
        activePanels.addElement(this);
    }

    public final void hide() {
        // Removal is deferred: update drops the panel once its host reports it active.
        this.hidden = true;
    }

    public static boolean hasShownPanels() {
        return !activePanels.isEmpty();
    }

    public static void hideAll() {
        // Unlike hide, this clears every panel's flags and empties the list at once.
        int n = activePanels.size();
        for (int i = 0; i < n; ++i) {
            MenuPanel p;
            (p = (MenuPanel)activePanels.elementAt(i)).hidden = false;
            p.shown = false;
        }
        activePanels.removeAllElements();
    }

    public static void update(long delta) {
        idleTime = (int)((long)idleTime + delta);
        int i = 0;
        int count = activePanels.size();
        while (i < count) {
            MenuPanel p = (MenuPanel)activePanels.elementAt(i);
            // Moves a third of the remaining distance per call; integer division stops the ease up
            // to two units short, e.g. 0 toward 30 goes 10, 16, 20, 23, 25, 26, 27, 28 and stays.
            p.animatedScroll += (p.scrollOffset - p.animatedScroll) / 3;
            p.animTime += delta;
            p.host.advance(p, delta);
            // Stepping i back and count down keeps the loop on the element that slid into the
            // removed slot.
            if (p.hidden && p.host.isActive(p)) {
                p.hidden = false;
                p.shown = false;
                activePanels.removeElementAt(i--);
                --count;
            }
            ++i;
        }
    }

    public static void paintAll(Graphics g) {
        // Holding the Vector's own lock blocks other threads' calls on it while the panels are
        // drawn in list order.
        synchronized(activePanels) {
            int i = 0;
            int n = activePanels.size();
            while (i < n) {
                MenuPanel p = (MenuPanel)activePanels.elementAt(i);
                (p.host).renderItem(g, p);
                ++i;
            }
        }
    }

    public final boolean handleInput() {
        // A panel waiting for removal takes no input.
        if (this.hidden) {
            return false;
        }
        if (!this.autoScroll) {
            if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
                DisplayItem selected;
                boolean handled = false;
                // Key 4 or 9 confirms: it reports true only for a visible selected item of type 0,
                // 3 or 5.
                if (KeyInputHandler.isKeyPressedOnce(4) || KeyInputHandler.isKeyPressedOnce(9)) {
                    selected = this.getSelectedItem();
                    boolean shouldSelect;
                    if ((shouldSelect = selected.visible || handled) && (selected.type == 0 || selected.type == 3 || selected.type == 5)) {
                        return true;
                    }
                } else {
                    // Keys 2 and 3 move the selection back and forward, skipping disabled items,
                    // and report false.
                    if (KeyInputHandler.isKeyPressedOnce(2)) {
                        this.moveSelection(-1, wrapAround);
                    } else if (KeyInputHandler.isKeyPressedOnce(3)) {
                        this.moveSelection(1, wrapAround);
                    } else {
                        DisplayItem currentItem;
                        // Key 0 lowers the selected item's value and reports true only when the
                        // item is visible and of type 1, 8 or 2.
                        if (KeyInputHandler.isKeyPressedOnce(0)) {
                            idleTime = 0;
                            currentItem = this.getSelectedItem();
                            if (currentItem.visible) {
                                if (currentItem.type == 1) {
                                    if (--currentItem.value < 0) {
                                        // Type 1 wraps to its last choice; the item's
                                        // selectedIndex, unless -1, caps the number of choices, so
                                        // 5 items with a cap of 3 wrap from 0 to 2.
                                        currentItem.value = ((currentItem.selectedIndex == -1) ? currentItem.items.length : Math.min(currentItem.items.length, currentItem.selectedIndex)) - 1;
                                    }
                                    handled = true;
                                } else if (currentItem.type == 8) {
                                    if (--currentItem.value < 0) {
                                        // Type 8 counts its choices as half the frames array, so 8
                                        // frames give 4 choices and 0 wraps to 3.
                                        currentItem.value = ((currentItem.selectedIndex == -1) ? (currentItem.frames.length >> 1) : Math.min(currentItem.frames.length >> 1, currentItem.selectedIndex)) - 1;
                                    }
                                    handled = true;
                                } else if (currentItem.type == 2) {
                                    // Type 2 stops at 0 instead of wrapping; its upper bound is
                                    // the item's selectedIndex.
                                    currentItem.setValue(Math.max(currentItem.value - 1, 0));
                                    handled = true;
                                }
                            }
                            if (handled) {
                                return true;
                            }
                        } else if (KeyInputHandler.isKeyPressedOnce(1)) {
                            idleTime = 0;
                            currentItem = this.getSelectedItem();
                            if (currentItem.visible) {
                                if (currentItem.type == 1) {
                                    if (++currentItem.value >= ((currentItem.selectedIndex == -1) ? currentItem.items.length : Math.min(currentItem.items.length, currentItem.selectedIndex))) {
                                        currentItem.value = 0;
                                    }
                                    handled = true;
                                } else if (currentItem.type == 8) {
                                    if (++currentItem.value >= ((currentItem.selectedIndex == -1) ? (currentItem.frames.length >> 1) : Math.min(currentItem.frames.length >> 1, currentItem.selectedIndex))) {
                                        currentItem.value = 0;
                                    }
                                    handled = true;
                                } else if (currentItem.type == 2) {
                                    currentItem.setValue(Math.min(currentItem.value + 1, currentItem.selectedIndex));
                                    handled = true;
                                }
                            }
                            if (handled) {
                                return true;
                            }
                        }
                    }
                }
            }
        } else {
            this.scrollByInput();
        }
        return false;
    }

    private void moveSelection(int step, boolean wrap) {
        int newIndex = this.selectedIndex;
        DisplayItem candidate;
        do {
            // Wrapping takes the index modulo the item count: stepping -1 from index 0 among five
            // items gives (0 + 5 - 1) % 5 = 4.
            if (wrap && step > 0) {
                newIndex = (newIndex + step) % this.items.size();
            } else if (wrap && step < 0) {
                newIndex = (newIndex + this.items.size() + step) % this.items.size();
            } else {
                // Without wrapping, stepping off either end yields no candidate and the selection
                // stays as it was.
                newIndex += step;
            }
            if (newIndex >= 0 && newIndex < this.items.size()) {
                // Each candidate, including disabled ones passed over, is scrolled into view as
                // the search reaches it.
                this.scrollToItem(candidate = (DisplayItem)this.items.elementAt(newIndex));
            } else {
                candidate = null;
            }
            // Without wrapping a null candidate ends the search; otherwise the loop repeats while
            // the candidate is disabled.
            if (candidate != null || wrap) continue;
            break;
        } while (!candidate.enabled);
        if (candidate != null) {
            // selectItem resets idleTime and scrolls the chosen item into view.
            this.selectItem(candidate);
        }
    }

    public final boolean scrollByInput() {
        // Scrolling applies only when the content is taller than the view.
        if (this.contentHeight > this.viewHeight) {
            if (KeyInputHandler.isKeyPressedOnce(2) || KeyInputHandler.isKeyPressedOnce(0)) {
                // Key 2 scrolls up one host row and key 0 one whole view; keys 3 and 1 do the same
                // downward.
                this.scrollBy(KeyInputHandler.isKeyPressedOnce(2) ? -this.host.rowCount() : -this.viewHeight);
            } else if (KeyInputHandler.isKeyPressedOnce(3) || KeyInputHandler.isKeyPressedOnce(1)) {
                this.scrollBy(KeyInputHandler.isKeyPressedOnce(3) ? this.host.rowCount() : this.viewHeight);
            }
        }
        return false;
    }

    public static void setClip(int left, int top, int width, int height) {
        clipLeft = 0;
        clipTop = 0;
        clipRight = width;
        clipBottom = height;
    }

    private void scrollBy(int delta) {
        idleTime = 0;
        this.scrollOffset += delta;
        // Scrolling up to within half a host row of the top, or past it, snaps to 0: with rows of
        // 16, offset 20 moved by -14 lands at 6 and snaps to 0.
        if (delta < 0 && this.scrollOffset <= this.host.rowCount() / 2) {
            this.scrollOffset = 0;
        }
        // Scrolling down to within half a row of the end, or past it, snaps to the last full view,
        // contentHeight minus viewHeight.
        if (delta > 0 && this.scrollOffset + this.viewHeight >= this.contentHeight - this.host.rowCount() / 2) {
            this.scrollOffset = this.contentHeight - this.viewHeight;
        }
        this.scrollHintTimer = 10;
    }

    public final void reset() {
        // Zeroing both the target and the drawn position makes the view jump to the top instead of
        // easing there.
        this.scrollOffset = this.animatedScroll = 0;
        this.layout();
    }

    /**
     * When true, layout takes item sizes and positions from the host rather than stacking the
     * items.
     */
    private boolean usesItemLayout() {
        return this.host instanceof MoveEvaluator && ((MoveEvaluator)this.host).canPlace(this);
    }

    public final void layout() {
        // With a fixed width the horizontal position is known before any item is measured.
        if (this.anchorFlags != 0 && this.fixedSize) {
            this.layoutX();
        }
        this.contentHeight = 0;
        int minOffset = 0;
        int maxOffset = 0;
        // The automatic width never falls below the host's styleOf value for this panel.
        this.maxItemWidth = this.host.styleOf(this);
        for (int i = 0; i < this.items.size(); ++i) {
            DisplayItem item;
            // Type 3 text is wrapped once to the inner width, the panel width minus the host's
            // widthOf and heightOf insets; clearing text stops later layouts from wrapping again,
            // so a later width change keeps the old lines.
            if ((item = this.getItem(i)).type == 3 && item.text != null) {
                Vector lines = this.host.wrap(item.text, this.width - (this.host.widthOf(this) + this.host.heightOf(this)));
                String[] wrapped = new String[lines.size()];
                for (int j = 0; j < wrapped.length; ++j) {
                    wrapped[j] = (String)lines.elementAt(j);
                }
                item.items = wrapped;
                item.text = null;
            }
            if (this.usesItemLayout()) {
                item.columnCount = this.host.measureWidth(item);
                item.rowCount = this.host.measureHeight(item);
                // Host-placed items track the leftmost offsetX and the rightmost offsetX plus
                // width so the panel can be sized to span them.
                item.offsetX = ((MoveEvaluator)this.host).countMatches(item, i);
                item.offsetY = ((MoveEvaluator)this.host).evaluateMove(this, item, i);
                if (item.offsetX < minOffset) {
                    minOffset = item.offsetX;
                } else if (item.offsetX + item.columnCount > maxOffset) {
                    maxOffset = item.offsetX + item.columnCount;
                }
            } else {
                // Stacked items sit one under another, each starting where the rows before it end.
                item.offsetY = this.contentHeight;
                item.offsetX = 0;
                item.rowCount = this.host.measureHeight(item);
                int w;
                if (!this.fixedSize && (w = this.host.measureWidth(item)) > this.maxItemWidth) {
                    this.maxItemWidth = w;
                }
            }
            this.contentHeight += item.rowCount;
        }
        // Host-placed items widen the panel to cover both sides of the origin: offsets from -30 to
        // 50 give width 80, after which the panel is placed again.
        if (this.usesItemLayout() && (minOffset != 0 || maxOffset != 0)) {
            this.width = Math.abs(minOffset) + Math.abs(maxOffset);
            this.layoutX();
        }
        if (this.anchorFlags != 0) {
            if (!this.fixedSize && !this.usesItemLayout()) {
                // The automatic width is the widest item plus the same two insets used for
                // wrapping.
                this.width = Math.max(this.maxItemWidth + this.host.widthOf(this) + this.host.heightOf(this), 0);
                this.layoutX();
            }
            // Height is the content plus the host's xOf and yOf insets, which viewHeight subtracts
            // again below.
            this.height = this.contentHeight + this.host.xOf(this) + this.host.yOf(this);
            // With anchorY 300 and height 100, flag 16 puts the top at 300, flag 2 at 250 and flag
            // 32 at 200.
            if ((this.anchorFlags & 16) != 0) {
                this.posY = this.anchorY;
            } else if ((this.anchorFlags & 2) != 0) {
                this.posY = this.anchorY - this.height / 2;
            } else if ((this.anchorFlags & 32) != 0) {
                this.posY = this.anchorY - this.height;
            }
            // A panel above the clip top is pinned there and cut to the clip height if it still
            // overflows; one past the bottom is shifted up, e.g. bottom 319, posY 250 and height
            // 100 give posY 220, and is pinned and cut if that takes it above the top.
            if (this.posY < clipTop) {
                this.posY = clipTop;
                if (this.posY + this.height > clipBottom) {
                    this.height = clipBottom - clipTop + 1;
                }
            } else if (this.posY + this.height > clipBottom) {
                this.posY = clipBottom - this.height + 1;
                if (this.posY < clipTop) {
                    this.posY = clipTop;
                    this.height = clipBottom - clipTop + 1;
                }
            }
        }
        // With zero anchor flags height is not recomputed, so viewHeight follows whatever height
        // was last set.
        this.viewHeight = this.height - (this.host.xOf(this) + this.host.yOf(this));
        // Content overflowing the view by at most a quarter host row counts as fitting: with rows
        // of 16, content 103 in a view of 100 becomes 100 and cannot scroll.
        if (this.contentHeight > this.viewHeight && this.contentHeight - this.host.rowCount() / 4 <= this.viewHeight) {
            this.contentHeight = this.viewHeight;
        }
        // If the content shrank so the view would show space past its end, both scroll values move
        // back to the last full view.
        if (this.contentHeight > this.viewHeight && this.contentHeight - this.animatedScroll < this.viewHeight) {
            this.animatedScroll = this.scrollOffset = this.contentHeight - this.viewHeight;
        }
        // Content that fits never scrolls.
        if (this.contentHeight <= this.viewHeight) {
            this.scrollOffset = this.animatedScroll = 0;
        }
        // Short content is centred or bottom-aligned by shifting each item's offsetY: a view of
        // 100 holding 60 shifts by 20 when centred and by 40 otherwise.
        if (this.contentHeight < this.viewHeight && this.alignment != 16) {
            int offset = this.alignment == 2 ? (this.viewHeight - this.contentHeight) / 2 : this.viewHeight - this.contentHeight;
            for (int k = 0; k < this.items.size(); ++k) {
                DisplayItem item2 = this.getItem(k);
                item2.offsetY += offset;
            }
        }
        // Host placement hooks run only once all offsets, alignment shifts included, are final.
        if (this.usesItemLayout()) {
            for (int l = 0; l < this.items.size(); ++l) {
                DisplayItem item3 = this.getItem(l);
                ((MoveEvaluator)this.host).findMoves(this, item3);
            }
        }
        // A selection resting on a disabled item moves forward to the next enabled one without
        // wrapping, and stays put if none follows.
        if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size() && !this.getItem(this.selectedIndex).enabled) {
            this.moveSelection(1, false);
        }
    }

    private void layoutX() {
        // Flags 4, 1 and 8 put the left edge, the centre or the right edge on anchorX; with none
        // of them posX keeps its value.
        if ((this.anchorFlags & 4) != 0) {
            this.posX = this.anchorX;
        } else if ((this.anchorFlags & 1) != 0) {
            this.posX = this.anchorX - this.width / 2;
        } else if ((this.anchorFlags & 8) != 0) {
            this.posX = this.anchorX - this.width;
        }
        // The same clamp as the vertical one in layout, cutting width to the clip width when the
        // panel cannot fit.
        if (this.posX < clipLeft) {
            this.posX = clipLeft;
            if (this.posX + this.width > clipRight) {
                this.width = clipRight - clipLeft + 1;
            }
        } else if (this.posX + this.width > clipRight) {
            this.posX = clipRight - this.width + 1;
            if (this.posX < clipLeft) {
                this.posX = clipLeft;
                this.width = clipRight - clipLeft + 1;
            }
        }
    }
}
