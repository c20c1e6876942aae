/*
 * Draws a popup grid with one card image and a remaining-count label per piece type, and lets the
 * grid scroll when it is taller than the box. The constructor picks a zoom step and sizes the box
 * from the panel given by SessionManager.getAudio(). setActive stores the getBaseSpeed value,
 * passes the zoom step to setSpeed, and recounts unplaced pieces from the source board; exit hands
 * the stored value back. paintContent measures contentHeight and viewHeight while drawing.
 * handleKeys depends on those values from the last paint to decide whether it may scroll and how
 * far.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Popup that lists the pieces that are still unplaced, counted per type,
 * switching to its own zoom level while open.
 */
public final class CountListPanel extends Component {

    private final PieceBoard source;
    private String title;
    private int titleX;
    /**
     * Unplaced pieces per type, indexed by RoutingCell.getType(); sized by totalPieceCount, so
     * every type must be below that total.
     */
    private int[] counts;
    private String[] countTexts;
    /**
     * Card index drawn for each type slot; each piece on the board writes its own type into its
     * slot.
     */
    private int[] icons;
    private static GameResources resources;
    private int savedState;

    /**
     * Pixels the grid is scrolled up, kept between 0 and contentHeight - viewHeight.
     */
    private int scrollOffset = 0;
    private int contentHeight = 0;
    private boolean scrollable = false;
    private boolean dirty = false;
    /**
     * Paints left to show the scrollbar thumb; key scrolling sets it to 10.
     */
    private int scrollbarTimer = 0;
    private int viewHeight = 0;
    private int zoomIndex;

    public CountListPanel(PieceBoard source) {
        super(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
        this.source = source;
        resources = GameResources.getInstance();
        this.title = LocaleStrings.formatWithArgs(1, new String[]{
            this.source.getRemaining(), String.valueOf(this.source.pieceCount())
        });
        int total = PieceBoard.totalPieceCount();
        counts = new int[total];
        countTexts = new String[total];
        icons = new int[total];
        int limit = SessionManager.getAudio().getButtonWidth() * 3 / 5;
        int cardSize = TerritoryView.getCardSize();
        // Picks the first zoom step whose scaled card reaches three fifths of the button width,
        // falling back to the last step. Example: card 40, step 150 and scalePercent 100 give 40 *
        // 150 * 100 / 100 / 100 = 60. With a button width of 90 the limit is 54, so that step is
        // chosen.
        zoomIndex = TerritoryView.zoomSteps.length - 1;
        for (int z = 0; z < TerritoryView.zoomSteps.length; z++) {
            int scaled = cardSize * TerritoryView.zoomSteps[z] * TerritoryView.scalePercent / 100 / 100;
            if (scaled >= limit) {
                zoomIndex = z;
                break;
            }
        }
        layout();
    }

    private void layout() {
        setBounds(SessionManager.getAudio().getBaseOffset(), SessionManager.getAudio().getListTop(),
                  SessionManager.getAudio().getListRight() - SessionManager.getAudio().getBaseOffset(),
                  SessionManager.getAudio().getListBottom() - SessionManager.getAudio().getListTop());
        // The title is right-aligned one item margin inside the box.
        titleX = x + width - GameResources.menuItemWidth
                         - resources.textFont.stringWidth(title);
    }

    /**
     * Recounts on every activation so recent placements show. It also resets scrolling and treats
     * the list as scrollable until the next paint measures it.
     */
    public final void setActive(boolean active) {
        super.setActive(active);
        savedState = SessionManager.getBaseSpeed();
        SessionManager.setSpeed(zoomIndex, false);
        for (int i = 0; i < counts.length; i++) {
            counts[i] = 0;
            icons[0] = 0;
        }
        for (int i = 0; i < source.pieceCount(); i++) {
            RoutingCell piece;
            if (!(piece = source.pieceAt(i)).isPlaced) {
                counts[piece.getType()]++;
            }
            icons[piece.getType()] = piece.getType();
        }
        for (int i = 0; i < counts.length; i++) {
            countTexts[i] = String.valueOf(counts[i]);
        }
        scrollOffset = 0;
        contentHeight = 0;
        scrollable = true;
        viewHeight = 0;
        dirty = false;
        scrollbarTimer = 0;
    }

    protected final void paintContent() {
        resources.drawTextBox(graphics, x, y, width, height);
        int left = x + GameResources.menuItemWidth;
        int top = y + GameResources.menuItemHeight;
        resources.textFont.drawString(graphics, LocaleStrings.getString(66), left, top, 20);
        resources.textFont.drawString(graphics, title, titleX, top, 20);
        // The grid starts one and a half text lines below the title row.
        int listTop = top + resources.textFont.lineHeight * 3 / 2;
        int cursorX = left;
        int cursorY = listTop;
        int innerW = width - 2 * GameResources.menuItemWidth;
        int innerH = height - GameResources.menuItemHeight - (listTop - y);
        viewHeight = innerH;
        // Clipping to the grid area stops scrolled cards from drawing over the title or the box
        // frame.
        graphics.setClip(cursorX, cursorY, innerW, innerH);
        int right = width - 2 * GameResources.menuItemWidth;
        // Columns are spread so the last card ends at right. Example: right 220 and left 20 with
        // card width 38 fit 200 / 40 = 5 columns, with a step of (220 - 38) / 4 = 45.
        int cols = (right - left) / (TerritoryView.cardWidth + 2);
        int gapX = (right - TerritoryView.cardWidth) / (cols - 1);
        int rowStep = TerritoryView.cardWidth + resources.textFont.lineHeight + 2;
        if (!TerritoryView.useScaledImages) {
            for (int idx = 0; idx < counts.length; idx++) {
                Image image = TerritoryView.getCardImage(icons[idx]).getImage();
                graphics.drawImage(image, cursorX, cursorY - scrollOffset, 20);
                if (counts[idx] <= 0) {
                    // shade the visible part of a used-up piece
                    int x0 = cursorX;
                    int y0 = cursorY - scrollOffset;
                    int x1 = x0 + image.getWidth();
                    int y1 = y0 + image.getHeight();
                    // The shade is clamped to the visible grid area, so a half-scrolled card is
                    // shaded only on screen and a fully hidden one not at all.
                    if (x0 < left)  {
                        x0 = left;
                    }
                    if (y0 < listTop) {
                        y0 = listTop;
                    }
                    if (x1 > left + innerW) {
                        x1 = left + innerW;
                    }
                    if (y1 > listTop + innerH) {
                        y1 = listTop + innerH;
                    }
                    if (x1 - x0 > 0 && y1 - y0 > 0) {
                        resources.drawPanel(graphics, x0, y0, x1 - x0, y1 - y0);
                    }
                    graphics.setClip(left, listTop, innerW, innerH);
                }
                // Anchor 17 is TOP | HCENTER, centring the count under its card, raised by a
                // seventh of a line.
                resources.textFont.drawString(graphics, countTexts[idx],
                                            cursorX + TerritoryView.cardWidth / 2,
                                            cursorY + TerritoryView.cardWidth - scrollOffset
                                            - resources.textFont.lineHeight / 7,
                                            17);
                cursorX += gapX;
                // Updated per card, so after the loop it reaches the bottom of the last row.
                contentHeight = cursorY + rowStep - listTop;
                // Example: left 20, step 45, right 220 place cards at 20, 65, 110, 155 and 200;
                // the next x, 245, starts a new row.
                if (cursorX > right) {
                    cursorX = left;
                    cursorY += rowStep;
                }
            }
        } else {
            PixelRenderer buffer = TerritoryView.canvas;
            // The full-screen buffer is cleared each paint, then blitted at 0,0 with alpha. The
            // grid clip still limits the blit to the list area.
            buffer.setSize(BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight, true);
            buffer.fill(0);
            for (int idx = 0; idx < counts.length; idx++) {
                buffer.drawSprite(TerritoryView.getCardFrame(icons[idx]), cursorX, cursorY - scrollOffset, 20);
                cursorX += gapX;
                contentHeight = cursorY + rowStep - listTop;
                if (cursorX > right) {
                    cursorX = left;
                    cursorY += rowStep;
                }
            }
            int[] argb = buffer.toArgbPixels();
            int bufferWidth = buffer.getSourceWidth();
            int bufferHeight = buffer.getSourceHeight();
            graphics.drawImage(Image.createRGBImage(argb, bufferWidth, bufferHeight, true), 0, 0, Graphics.TOP | Graphics.LEFT);
            int textX = left;
            int textY = listTop;
            // Labels are drawn in a second pass over the same grid positions because text goes
            // onto the Graphics after the buffer image.
            for (int idx = 0; idx < counts.length; idx++) {
                resources.textFont.drawString(graphics, countTexts[idx],
                                            textX + TerritoryView.cardWidth / 2,
                                            textY + TerritoryView.cardWidth - scrollOffset
                                            - resources.textFont.lineHeight / 7,
                                            17);
                textX += gapX;
                contentHeight = textY + rowStep - listTop;
                if (textX > right) {
                    textX = left;
                    textY += rowStep;
                }
            }
        }
        // The full-screen clip is restored before drawing the scrollbar and arrows.
        graphics.setClip(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
        boolean canScroll = contentHeight > viewHeight;
        scrollable = canScroll;
        Graphics g = graphics;
        int scroll = scrollOffset;
        int content = contentHeight;
        int trackPos = scroll;
        int trackH = innerH;
        int trackW = innerW;
        int trackY = listTop;
        int trackX = left;
        Graphics graphics = g;
        CountListPanel panel = this;
        // The counter drops once per paint and stops at zero, so the thumb stays for about ten
        // paints after a scroll key.
        scrollbarTimer--;
        if (panel.scrollbarTimer < 0) {
            panel.scrollbarTimer = 0;
        }
        if (panel.scrollable && panel.scrollbarTimer > 0) {
            // The visible window is scaled onto the track. Example: offset 60, view 120 and
            // content 240 give a thumb from 30 to 90.
            int thumbY = trackPos * trackH / content;
            int thumbEnd = (trackPos + trackH) * trackH / content;
            int thumbH;
            // The thumb is at least one pixel tall and is kept inside the track.
            if ((thumbH = thumbEnd - thumbY) < 1) {
                thumbH = 1;
            }
            if (thumbY < 0) {
                thumbY = 0;
            }
            if (thumbY > trackH - thumbH) {
                thumbY = trackH - thumbH;
            }
            int thumbBottom = thumbY + thumbH;
            graphics.setColor(239, 239, 239);
            graphics.fillRect(trackX + trackW - 4, trackY + thumbY, 4, thumbBottom - thumbY);
        }
        if (canScroll) {
            CarcassonneCanvas.enableUpArrow(true);
            CarcassonneCanvas.enableDownArrow(true);
        }
    }

    public final void exit() {
        SessionManager.setSpeed(savedState, false);
    }

    public final boolean handleKeys() {
        if (!scrollable) {
            return false;
        }
        if (KeyInputHandler.isKeyPressedOnce(2)) {
            int rowH = TerritoryView.cardWidth + resources.textFont.lineHeight + 2;
            int step = rowH / 2;
            scrollOffset -= step;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            scrollbarTimer = 10;
            return true;
        }
        if (KeyInputHandler.isKeyPressedOnce(3)) {
            int rowH = TerritoryView.cardWidth + resources.textFont.lineHeight + 2;
            int step = rowH / 2;
            scrollOffset += step;
            // This limit puts the last row at the bottom of the view, using the sizes from the
            // last paint.
            if (scrollOffset > contentHeight - viewHeight) {
                scrollOffset = contentHeight - viewHeight;
            }
            scrollbarTimer = 10;
            return true;
        }
        return false;
    }

    /**
     * Only the box bounds and title x are recomputed here; the grid is recomputed on every paint.
     */
    public final void relayout() {
        layout();
    }
}
