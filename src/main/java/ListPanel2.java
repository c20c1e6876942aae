/*
 * Keeps a scrollable menu of MenuItem2 entries whose sizes, text wrapping and drawing all come
 * from its TextLayout2 owner. A panel is either a fixed rectangle or is anchored to a point, and
 * then layout() places it from the anchor flags and clamps it inside the static screen bounds.
 * show() lays the panel out, attaches it to the owner and appends it to the shared activePanels
 * list. Each frame updateAll eases every listed panel's scroll position and animates it, and
 * paintAll draws the panels in list order. handleInput turns key presses into selection moves,
 * value changes or page scrolling. hide() only flags the panel; it leaves the list once the owner
 * reports it visible.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListPanel2
{
	/**
	 * Panels that are showing or still closing, in drawing order; show() moves a panel to the end
	 * so it is drawn after the others.
	 */
	private static final Vector activePanels;
	/**
	 * Clamp rectangle for anchored panels; maxX and maxY are the last usable pixels, which is why
	 * clamped sizes add 1 (0..239 gives a width of 240).
	 */
	private static int minX;
	private static int minY;
	private static int maxX;
	private static int maxY;
	private static int defaultGap;
	private static int defaultAlign;
	/**
	 * Shared timer that updateAll advances and that show, selection changes and scrolling reset to
	 * 0.
	 */
	public static int elapsed;
	private static boolean wrap;
	public String title;
	private final Vector items;
	/**
	 * Index of the highlighted item; -1 means no selection, as horizontal panels start.
	 */
	private int selected;
	private boolean horizontal;
	private boolean fixedSize;
	public int gap;
	private int alignment;
	private int spare;
	public int left;
	public int top;
	public int width;
	/**
	 * Full panel height, including the owner's getSelected() and getLimit() chrome; viewHeight is
	 * what is left for items.
	 */
	public int outerHeight;
	public int viewHeight;
	private int anchorX;
	private int anchorY;
	private int anchorFlags;
	/**
	 * Displayed scroll offset, eased toward the target scroll by updateAll.
	 */
	public int scrollPos;
	private int scroll;
	/**
	 * Sum of all item heights, recomputed by layout().
	 */
	private int contentHeight;
	public int minWidth;
	private boolean shown;
	public boolean finished;
	private TextLayout2 owner;
	public int marginLeft;
	public int marginTop;
	public int marginRight;
	public int marginBottom;
	private long timer;
	
	static {
		activePanels = new Vector(4);
		ListPanel2.minX = 0;
		ListPanel2.minY = 0;
		ListPanel2.maxX = 239;
		ListPanel2.maxY = 319;
		ListPanel2.defaultGap = 4;
		ListPanel2.defaultAlign = 16;
		ListPanel2.elapsed = 0;
		ListPanel2.wrap = true;
	}
	
	/**
	 * Fixed-rectangle form: anchorFlags stays 0, so layout() never moves or resizes the panel.
	 */
	private ListPanel2(final String title, final int left, final int top, final int width, final int outerHeight, final TextLayout2 owner) {
		this.items = new Vector();
		this.selected = 0;
		this.horizontal = false;
		this.fixedSize = false;
		this.gap = ListPanel2.defaultGap;
		this.alignment = ListPanel2.defaultAlign;
		this.spare = 0;
		this.anchorFlags = 0;
		this.scrollPos = 0;
		this.scroll = 0;
		this.contentHeight = 0;
		this.minWidth = 0;
		this.shown = false;
		this.finished = false;
		this.timer = 250L;
		this.title = title;
		this.left = left;
		this.top = top;
		this.width = width;
		this.outerHeight = outerHeight;
		this.owner = owner;
		this.fixedSize = true;
	}
	
	/**
	 * Anchored form: left, top and size are computed by layout() from the anchor point and flags.
	 */
	public ListPanel2(final String title, final int anchorX, final int anchorY, final int anchorFlags, final TextLayout2 owner) {
		this.items = new Vector();
		this.selected = 0;
		this.horizontal = false;
		this.fixedSize = false;
		this.gap = ListPanel2.defaultGap;
		this.alignment = ListPanel2.defaultAlign;
		this.spare = 0;
		this.anchorFlags = 0;
		this.scrollPos = 0;
		this.scroll = 0;
		this.contentHeight = 0;
		this.minWidth = 0;
		this.shown = false;
		this.finished = false;
		this.timer = 250L;
		this.title = title;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.anchorFlags = anchorFlags;
		this.owner = owner;
	}
	
	public static ListPanel2 createFixedHorizontal(final String s, final int n, final int n2, final int width, final int anchorFlags, final TextLayout2 textLayout2) {
		// The caller's anchorFlags is passed into the anchored constructor, so the width stays as
		// given while the height follows the content.
		final ListPanel2 listPanel = new ListPanel2(s, n, n2, anchorFlags, textLayout2);
		listPanel.horizontal = true;
		listPanel.width = width;
		listPanel.selected = -1;
		listPanel.fixedSize = true;
		return listPanel;
	}
	
	public static ListPanel2 createHorizontal(final String s, final int n, final int n2, final int n3, final int n4, final TextLayout2 textLayout2) {
		final ListPanel2 listPanel = new ListPanel2(s, n, n2, n3, n4, textLayout2);
		listPanel.horizontal = true;
		listPanel.selected = -1;
		return listPanel;
	}
	
	/**
	 * Relayout happens only while shown; otherwise show() lays out all items at once.
	 */
	public final void addItem(final MenuItem2 menuItem2) {
		this.items.addElement(menuItem2);
		if (this.shown) {
			this.layout();
		}
	}
	
	// The item always goes to the front; the index argument is not used.
	public final void insertItem(final MenuItem2 menuItem2, final int n) {
		this.items.insertElementAt(menuItem2, 0);
		if (this.shown) {
			this.layout();
		}
	}
	
	public final void removeItem(final MenuItem2 menuItem2) {
		this.items.removeElement(menuItem2);
		if (this.shown) {
			this.layout();
		}
	}
	
	public final MenuItem2 getItem(final int n) {
		return (MenuItem2)this.items.elementAt(n);
	}
	
	public final int getItemCount() {
		return this.items.size();
	}
	
	public final boolean containsItem(final MenuItem2 menuItem2) {
		return this.items.contains(menuItem2);
	}
	
	/**
	 * Needs a valid selection; with selected at -1, Vector.elementAt throws.
	 */
	public final MenuItem2 getSelectedItem() {
		return this.getItem(this.selected);
	}
	
	public final int getSelectedIndex() {
		return this.selected;
	}
	
	/**
	 * A non-selectable item leaves the selection unchanged; otherwise the idle timer restarts and
	 * the list scrolls to the new item.
	 */
	public final void setSelectedIndex(final int selected) {
		final MenuItem2 menuItem2;
		if ((menuItem2 = (MenuItem2)this.items.elementAt(selected)).selectable) {
			this.selected = selected;
			ListPanel2.elapsed = 0;
			this.scrollIntoView(this.getSelectedItem());
		}
	}
	
	/**
	 * Returns at once when the item lies fully inside scroll..scroll+viewHeight; otherwise scrolls
	 * so its top or bottom edge lines up. Example: scroll 0, viewHeight 100, item at offsetY 120
	 * with height 20 gives scrollBy(40), so scroll becomes 40 and the item's bottom sits at the
	 * view's bottom edge.
	 */
	private void scrollIntoView(final MenuItem2 menuItem2) {
		boolean b = true;
		Label_0062: {
			MenuItem2 menuItem3;
			ListPanel2 listPanel;
			if (menuItem2.offsetY >= this.scroll) {
				menuItem3 = menuItem2;
				listPanel = this;
				if (menuItem3.offsetY + menuItem3.tag <= listPanel.scroll + this.viewHeight) {
					break Label_0062;
				}
			}
			b = false;
		}
		if (b) {
			return;
		}
		if (menuItem2.offsetY < this.scroll) {
			this.scrollBy(-(this.scroll - menuItem2.offsetY));
		}
		if (menuItem2.offsetY + menuItem2.tag >= this.scroll + this.viewHeight) {
			this.scrollBy(-(this.scroll - (menuItem2.offsetY + menuItem2.tag - this.viewHeight)));
		}
	}
	
	public final boolean canScrollUp() {
		return this.scroll > 0;
	}
	
	public final boolean canScrollDown() {
		return this.scroll + this.viewHeight < this.contentHeight;
	}
	
	/**
	 * Clamps the selection to the last item (-1 when empty) before layout, and removes an earlier
	 * entry in activePanels so the panel is listed only once.
	 */
	public final void show() {
		ListPanel2.elapsed = 0;
		this.finished = false;
		this.shown = true;
		if (this.selected > this.items.size() - 1) {
			this.selected = this.items.size() - 1;
		}
		this.layout();
		this.owner.attach(this);
		final int index;
		if ((index = ListPanel2.activePanels.indexOf(this)) >= 0) {
			ListPanel2.activePanels.removeElementAt(index);
		}
		ListPanel2.activePanels.addElement(this);
	}
	
	/**
	 * The panel stays in activePanels, and so is still drawn, until updateAll sees owner.isVisible
	 * return true for it.
	 */
	public final void hide() {
		this.owner.detach(this);
		this.finished = true;
	}
	
	public final boolean isShown() {
		return this.shown;
	}
	
	public static boolean hasActive() {
		return !ListPanel2.activePanels.isEmpty();
	}
	
	/**
	 * Clears the list and resets each panel's flags without calling owner.detach.
	 */
	public static void hideAll() {
		for (int size = ListPanel2.activePanels.size(), i = 0; i < size; ++i) {
			final ListPanel2 listPanel;
			(listPanel = (ListPanel2)ListPanel2.activePanels.elementAt(i)).finished = false;
			listPanel.shown = false;
		}
		ListPanel2.activePanels.removeAllElements();
	}
	
	/**
	 * Each panel is eased, animated by its owner, and dropped once it is finished and the owner
	 * reports it visible.
	 */
	public static void updateAll(final long n) {
		ListPanel2.elapsed += n;
		for (int size = ListPanel2.activePanels.size(), i = 0; i < size; ++i) {
			final ListPanel2 listPanel;
			(listPanel = (ListPanel2)ListPanel2.activePanels.elementAt(i)).scrollPos += (listPanel.scroll - listPanel.scrollPos) / 3;
			final ListPanel2 listPanel2 = listPanel;
			listPanel2.timer += n;
			listPanel.owner.animate(listPanel, n);
			if (listPanel.finished && listPanel.owner.isVisible(listPanel)) {
				listPanel.finished = false;
				listPanel.shown = false;
				// Stepping i and size back keeps the loop on the element that slid into this slot.
				ListPanel2.activePanels.removeElementAt(i);
				--i;
				--size;
			}
		}
	}
	
	public static void paintAll(final Graphics graphics) {
		// Drawing holds the Vector's lock so it is not interleaved with other synchronized access
		// to the same list.
		synchronized (ListPanel2.activePanels) {
			for (int size = ListPanel2.activePanels.size(), i = 0; i < size; ++i) {
				final ListPanel2 listPanel2;
				(listPanel2 = (ListPanel2)ListPanel2.activePanels.elementAt(i)).owner.drawItem(graphics, listPanel2);
			}
		}
	}
	
	public final boolean handleKeys() {
		return this.handleInput(false);
	}
	
	/**
	 * Returns true only when a confirm key hits an activatable item or a left/right key changes an
	 * item's value; b lets disabled items of types 0, 3 or 5 still be confirmed. Horizontal panels
	 * only scroll and always return false.
	 */
	public final boolean handleInput(final boolean b) {
		boolean b2 = false;
		if (!this.finished) {
			if (!this.horizontal) {
				if (this.selected >= 0) {
					if (this.selected < this.items.size()) {
						if (KeyInput.isJustPressed(4) || KeyInput.isJustPressed(9)) {
							final MenuItem2 menuItem2 = this.getSelectedItem();
							final MenuItem2 menuItem3 = menuItem2;
							final MenuItem2 menuItem4 = menuItem2;
							if ((menuItem2.enabled || b) && (menuItem4.type == 0 || menuItem4.type == 3 || menuItem4.type == 5)) {
								b2 = true;
							}
							if (b2) {
								return true;
							}
						}
						else if (KeyInput.isJustPressed(2)) {
							this.moveSelection(-1, ListPanel2.wrap);
						}
						else if (KeyInput.isJustPressed(3)) {
							this.moveSelection(1, ListPanel2.wrap);
						}
						else if (KeyInput.isJustPressed(0)) {
							ListPanel2.elapsed = 0;
							final MenuItem2 menuItem5 = this.getSelectedItem();
							final MenuItem2 menuItem6 = menuItem5;
							final MenuItem2 menuItem7 = menuItem5;
							boolean b3 = false;
							if (menuItem5.enabled) {
								if (menuItem6.type == 1) {
									// Type 1 wraps backwards through options, limited by
									// selectedIndex when it is not -1. Example: 4 options,
									// selectedIndex 2, value 0 → -1 → min(4, 2) - 1 = 1.
									if (--menuItem7.value < 0) {
										final MenuItem2 menuItem8 = menuItem7;
										final int selectedIndex = menuItem7.selectedIndex;
										final MenuItem2 menuItem9 = menuItem7;
										int length2;
										if (selectedIndex == -1) {
											final int length = menuItem7.options.length;
											length2 = length;
										}
										else {
											length2 = Math.min(menuItem9.options.length, menuItem9.selectedIndex);
										}
										menuItem8.value = length2 - 1;
									}
									b3 = true;
								}
								else if (menuItem6.type == 8) {
									if (--menuItem7.value < 0) {
										final MenuItem2 menuItem10 = menuItem7;
										final int selectedIndex2 = menuItem7.selectedIndex;
										final MenuItem2 menuItem11 = menuItem7;
										int n;
										if (selectedIndex2 == -1) {
											// Type 8 counts half the length of values as its
											// choices.
											n = menuItem7.values.length >> 1;
										}
										else {
											n = Math.min(menuItem11.values.length >> 1, menuItem7.selectedIndex);
										}
										menuItem10.value = n - 1;
									}
									b3 = true;
								}
								else if (menuItem6.type == 2) {
									// The stepped value is passed through Math.max with maxValue,
									// so it is never set below maxValue.
									menuItem7.setValue(Math.max(menuItem7.value - menuItem7.step, menuItem7.maxValue));
									b3 = true;
								}
							}
							if (b3) {
								return true;
							}
						}
						else if (KeyInput.isJustPressed(1)) {
							ListPanel2.elapsed = 0;
							final MenuItem2 menuItem12 = this.getSelectedItem();
							final MenuItem2 menuItem13 = menuItem12;
							final MenuItem2 menuItem14 = menuItem12;
							boolean b4 = false;
							if (menuItem12.enabled) {
								if (menuItem13.type == 1) {
									if (++menuItem14.value >= ((menuItem14.selectedIndex == -1) ? menuItem14.options.length : Math.min(menuItem14.options.length, menuItem14.selectedIndex))) {
										menuItem14.value = 0;
									}
									b4 = true;
								}
								else if (menuItem13.type == 8) {
									if (++menuItem14.value >= ((menuItem14.selectedIndex == -1) ? (menuItem14.values.length >> 1) : Math.min(menuItem14.values.length >> 1, menuItem14.selectedIndex))) {
										menuItem14.value = 0;
									}
									b4 = true;
								}
								else if (menuItem13.type == 2) {
									// The stepped value is passed through Math.min with
									// selectedIndex, so it is never set above selectedIndex.
									menuItem14.setValue(Math.min(menuItem14.value + menuItem14.step, menuItem14.selectedIndex));
									b4 = true;
								}
							}
							if (b4) {
								return true;
							}
						}
					}
				}
			}
			else {
				final ListPanel2 listPanel = this;
				// Paging happens only when the content is taller than the view; keys 2 and 3 move
				// by owner.getX(), keys 0 and 1 by a whole page.
				if (listPanel.contentHeight > listPanel.viewHeight) {
					if (!KeyInput.isJustPressed(2) && !KeyInput.isJustPressed(0)) {
						if (KeyInput.isJustPressed(3) || KeyInput.isJustPressed(1)) {
							final ListPanel2 listPanel2 = listPanel;
							int n2;
							if (KeyInput.isJustPressed(3)) {
								n2 = listPanel.owner.getX();
							}
							else {
								n2 = listPanel.viewHeight;
							}
							listPanel2.scrollBy(n2);
						}
					}
					else {
						final ListPanel2 listPanel3 = listPanel;
						int n3;
						if (KeyInput.isJustPressed(2)) {
							n3 = -listPanel.owner.getX();
						}
						else {
							n3 = -listPanel.viewHeight;
						}
						listPanel3.scrollBy(n3);
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Steps by n until it reaches a selectable item. With wrap on, indices go round: 5 items, from
	 * 0 with n = -1 gives (0 + 5 - 1) % 5 = 4. Without wrap, leaving either end yields null and
	 * ends the loop with no change.
	 */
	private void moveSelection(final int n, final boolean b) {
		int n2 = this.selected;
		MenuItem2 elementAt;
		do {
			if (b && n > 0) {
				n2 = (n2 + n) % this.items.size();
			}
			else if (b && n < 0) {
				n2 = (n2 + this.items.size() + n) % this.items.size();
			}
			else {
				n2 += n;
			}
			if (n2 >= 0 && n2 < this.items.size()) {
				elementAt = (MenuItem2)this.items.elementAt(n2);
				this.scrollIntoView(elementAt);
			}
			else {
				elementAt = null;
			}
		} while ((elementAt != null || b) && !elementAt.selectable);
		if (elementAt != null) {
			final ListPanel2 listPanel = this;
			final MenuItem2 menuItem2 = elementAt;
			final int indexOf;
			if ((indexOf = listPanel.items.indexOf(menuItem2)) != -1) {
				listPanel.setSelectedIndex(indexOf);
			}
		}
	}
	
	// The minimum edges are always set to 2; only the maximum edges are taken from the arguments.
	public static void setBounds(final int n, final int n2, final int maxX, final int maxY) {
		ListPanel2.minX = 2;
		ListPanel2.minY = 2;
		ListPanel2.maxX = maxX;
		ListPanel2.maxY = maxY;
	}
	
	/**
	 * Snaps to an end when within half of owner.getX() of it. Example: getX() 20, scroll 30, n -25
	 * → 5 ≤ 10 → scroll 0.
	 */
	private void scrollBy(final int n) {
		ListPanel2.elapsed = 0;
		this.scroll += n;
		if (n < 0 && this.scroll <= this.owner.getX() / 2) {
			this.scroll = 0;
		}
		if (n > 0 && this.scroll + this.viewHeight >= this.contentHeight - this.owner.getX() / 2) {
			this.scroll = this.contentHeight - this.viewHeight;
		}
	}
	
	/**
	 * Jumps straight to the top with no easing, since both the target and the displayed offset are
	 * zeroed.
	 */
	public final void reset() {
		this.scroll = (this.scrollPos = 0);
		this.layout();
	}
	
	/**
	 * When true, the owner as Measurable supplies each item's position instead of stacking items
	 * vertically.
	 */
	private boolean isCustomLayout() {
		return this.owner instanceof Measurable && ((Measurable)this.owner).isReady();
	}
	
	/**
	 * Order matters: items are measured and stacked first, then the width and anchored position
	 * are settled, then viewHeight, scroll clamping and alignment follow from the measured
	 * contentHeight.
	 */
	private void layout() {
		if (this.anchorFlags != 0 && this.fixedSize) {
			this.computeBounds();
		}
		this.contentHeight = 0;
		int max = 0;
		int right = 0;
		// minWidth starts from the owner's indexOf value and, for non-fixed panels, grows to the
		// widest item.
		this.minWidth = this.owner.indexOf(this);
		int n = 0;
		int width = 0;
		for (int i = 0; i < this.items.size(); ++i) {
			final MenuItem2 item = this.getItem(i);
			if (item.type == 3 && item.text != null) {
				final Vector split;
				// A type 3 item's text is wrapped once into options to fit the inner width; text
				// is then nulled, so later layouts reuse the split lines.
				final String[] options = new String[(split = this.owner.split(item.text, this.width - (this.owner.getY() + this.owner.getCount()))).size()];
				for (int j = 0; j < options.length; ++j) {
					options[j] = (String)split.elementAt(j);
				}
				item.options = options;
				item.text = null;
			}
			if (this.isCustomLayout()) {
				n = this.owner.getWidthOf(item);
				width = this.owner.getHeightOf(item);
				item.flags = n;
				item.tag = width;
				item.scrollX = ((Measurable)this.owner).getWidth();
				item.offsetY = ((Measurable)this.owner).getHeight();
				// max tracks the furthest-left x offset and right the furthest right edge, so the
				// width becomes their combined span.
				if (item.scrollX < max) {
					max = item.scrollX;
				}
				else if (item.scrollX + n > right) {
					right = item.scrollX + n;
				}
			}
			else {
				item.offsetY = this.contentHeight;
				item.scrollX = 0;
				item.tag = this.owner.getHeightOf(item);
				if (!this.fixedSize && (n = this.owner.getWidthOf(item)) > this.minWidth) {
					this.minWidth = n;
				}
			}
			this.contentHeight += item.tag;
		}
		if (this.isCustomLayout() && (max != 0 || right != 0)) {
			this.width = Math.abs(max) + Math.abs(right);
			this.computeBounds();
		}
		if (this.anchorFlags != 0) {
			if (!this.fixedSize && !this.isCustomLayout()) {
				// The width comes from the widest item plus the owner's side padding, and is never
				// below 0.
				this.width = Math.max(this.minWidth + this.owner.getY() + this.owner.getCount(), 0);
				this.computeBounds();
			}
			this.outerHeight = this.contentHeight + this.owner.getSelected() + this.owner.getLimit();
			// Vertical anchor: 0x10 puts the top at anchorY, 0x2 centres on it and 0x20 puts the
			// bottom there. Example: 0x2, anchorY 160, outerHeight 100 → top 110.
			if ((this.anchorFlags & 0x10) != 0x0) {
				this.top = this.anchorY;
			}
			else if ((this.anchorFlags & 0x2) != 0x0) {
				this.top = this.anchorY - this.outerHeight / 2;
			}
			else if ((this.anchorFlags & 0x20) != 0x0) {
				this.top = this.anchorY - this.outerHeight;
			}
			// Keeps the panel inside minY..maxY, shrinking it to the full span when it cannot fit.
			// Example: maxY 319, outerHeight 100, top 250 → top 220.
			if (this.top < ListPanel2.minY) {
				this.top = ListPanel2.minY;
				if (this.top + this.outerHeight > ListPanel2.maxY) {
					this.outerHeight = ListPanel2.maxY - ListPanel2.minY + 1;
				}
			}
			else if (this.top + this.outerHeight > ListPanel2.maxY) {
				this.top = ListPanel2.maxY - this.outerHeight + 1;
				if (this.top < ListPanel2.minY) {
					this.top = ListPanel2.minY;
					this.outerHeight = ListPanel2.maxY - ListPanel2.minY + 1;
				}
			}
		}
		this.viewHeight = this.outerHeight - (this.owner.getSelected() + this.owner.getLimit());
		// A horizontal panel whose overflow is within a quarter of owner.getX() is trimmed to the
		// view so it does not scroll.
		if (this.horizontal && this.contentHeight > this.viewHeight && this.contentHeight - this.owner.getX() / 4 <= this.viewHeight) {
			this.contentHeight = this.viewHeight;
		}
		// Pulls the scroll back when the content shrank below the current position, so no empty
		// space shows under the last item.
		if (this.contentHeight > this.viewHeight && this.contentHeight - this.scrollPos < this.viewHeight) {
			this.scroll = (this.scrollPos = this.contentHeight - this.viewHeight);
		}
		if (this.contentHeight <= this.viewHeight) {
			this.scroll = (this.scrollPos = 0);
		}
		// Alignment 2 centres short content and any other value except 16 pushes it to the bottom.
		// Example: view 100, content 60 → shift 20 or 40.
		if (this.contentHeight < this.viewHeight && this.alignment != 16) {
			final int n2 = (this.alignment == 2) ? ((this.viewHeight - this.contentHeight) / 2) : (this.viewHeight - this.contentHeight);
			for (int k = 0; k < this.items.size(); ++k) {
				final MenuItem2 menuItem2 = this.getItem(k);
				final MenuItem2 menuItem3 = menuItem2;
				menuItem3.offsetY += n2;
			}
		}
		if (this.isCustomLayout()) {
			for (int l = 0; l < this.items.size(); ++l) {
				final MenuItem2 item2 = this.getItem(l);
			}
		}
		// If the selected item is not selectable, the selection moves forward without wrapping to
		// the next one that is.
		if (this.selected >= 0 && this.selected < this.items.size()) {
			if (!this.getItem(this.selected).selectable) {
				this.moveSelection(1, false);
			}
		}
	}
	
	/**
	 * Horizontal anchor: 0x4 puts the left edge at anchorX, 0x1 centres on it and 0x8 puts the
	 * right edge there. Example: 0x1, anchorX 120, width 100 → left 70. The result is then clamped
	 * like the vertical case.
	 */
	private void computeBounds() {
		if ((this.anchorFlags & 0x4) != 0x0) {
			this.left = this.anchorX;
		}
		else if ((this.anchorFlags & 0x1) != 0x0) {
			this.left = this.anchorX - this.width / 2;
		}
		else if ((this.anchorFlags & 0x8) != 0x0) {
			this.left = this.anchorX - this.width;
		}
		if (this.left < ListPanel2.minX) {
			this.left = ListPanel2.minX;
			if (this.left + this.width > ListPanel2.maxX) {
				this.width = ListPanel2.maxX - ListPanel2.minX + 1;
			}
		}
		else if (this.left + this.width > ListPanel2.maxX) {
			this.left = ListPanel2.maxX - this.width + 1;
			if (this.left < ListPanel2.minX) {
				this.left = ListPanel2.minX;
				this.width = ListPanel2.maxX - ListPanel2.minX + 1;
			}
		}
	}
}
