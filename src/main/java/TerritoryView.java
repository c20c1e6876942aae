/*
 * Draws the playing board: a tiled table background, every placed tile with its marker, outline
 * and follower, markers for open chains, and the piece being placed with its candidate follower
 * spots. The static useScaledImages flag picks one of two render paths: images drawn straight to
 * graphics, or ScaledImage frames composed into the shared PixelRenderer and copied to the screen
 * as one RGB image at the end of paintContent. Image sets, zoom and table are static and shared.
 * The constructor loads them, and setZoom rescales them and derives cellSize, cardWidth and
 * cardOffset, which all coordinate methods use. updateCamera eases the camera target panX/panY
 * into lastPanX/lastPanY, and drawing always uses the eased values.
 */
import javax.microedition.lcdui.Image;

public final class TerritoryView extends Component {

    private PieceBoard board;

    private static CompressedImage[] cards;
    private static CompressedImage[] cardsRiver;
    private static CompressedImage[] places;
    private static CompressedImage tableImage;
    private static CompressedImage[] followers;
    private static CompressedImage[] outlines;
    private static ScaledImage[] cardFrames;
    private static ScaledImage[] riverFrames;
    private static ScaledImage[] outlineFrames;
    private static ScaledImage[] placeFrames;
    private static ScaledImage[] followerFrames;
    private static ScaledImage tableFrame;

    /**
     * cellSize is the scaled width of marker image 0, which is the size in pixels of one grid
     * cell. cardOffset centres a card of cardWidth inside a cell.
     */
    private static int cellSize;
    private static int tableW;
    private static int tableH;
    public  static int cardWidth;
    public  static int cardOffset;

    /**
     * Holds the last focus object. setZoom re-centres on it when it is a Hand or RoutingCell, and
     * on the middle of the board when it is null.
     */
    private Object pending;

    // Camera offsets in 1/1024 cell units; lastPan eases toward pan
    private int panX;
    private int panY;
    private int lastPanX;
    private int lastPanY;

    /**
     * Each step is a percentage applied to the source images and then multiplied by
     * scalePercent/100.
     */
    public static final int[] zoomSteps     = {12, 20, 35, 45, 50, 62, 75, 85, 100};
    public static final int maxZoomIndex    = zoomSteps.length - 1;
    /**
     * Stays -1 until the first setZoom. getZoomSpan indexes the array with it, and loadTable falls
     * back to step 0 while it is -1.
     */
    private static int zoomIndex = -1;

    /**
     * tableIndex 5 marks a failed table load (see isErrorState). loadedTable stops the same table
     * from being loaded twice.
     */
    private static int tableIndex;
    private static int loadedTable = -1;

    private int armyIndex;
    private boolean highlight;
    private Hand selectedArmy;

    private int[] selectedCards;
    private int selectedIndex;
    private boolean[] marked;

    private long animTime = 0;

    private boolean hintPending = false;
    /**
     * Static, so the hint for an army with many choices is shown once across all views, not once
     * per view.
     */
    private static boolean hintShown = true;

    /**
     * useScaledImages selects the render path, canvas is the off-screen renderer of the scaled
     * path, and scalePercent multiplies every zoom step.
     */
    public static boolean useScaledImages = true;
    public static PixelRenderer canvas = null;
    public static int scalePercent = 100;

    /**
     * Loads every image pack and reports progress after each group. Any Throwable, including
     * running out of memory, is rethrown as GameError with the progress step reached.
     */
    public TerritoryView(PieceBoard pb) {
        super(0, 0, BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight);
        board = pb;
        zoomIndex = -1;
        boolean extra = PieceBoard.isExtraEnabled();
        try {
            cards = CompressedImage.loadAll("/cards.xpak");
            // River tiles are loaded only when the extra set is enabled.
            if (extra) {
                cardsRiver = CompressedImage.loadAll("/cardsriver.xpak");
            }
            BaseGameCanvas.incrementProgress();
            places = CompressedImage.loadAll("/cardsplaces.xpak");
            outlines = CompressedImage.loadAll("/cardsoutline.xpak");
            BaseGameCanvas.incrementProgress();
            followers = CompressedImage.loadAll("/followers.xpak");
            BaseGameCanvas.incrementProgress();
            if (useScaledImages) {
                // Fits a square side of at most 240 pixels into 320 pixels less two header
                // heights, then takes side*50/cardW as a percentage. For example, side 240 and
                // cardW 100 give 120, which exceeds 110 and becomes scalePercent. A result of 110
                // or less leaves scalePercent unchanged.
                int available = 320 - (GameResources.getInstance().getHeaderHeight() << 1);
                int cardW = cards[0].getWidth();
                int side = 240;
                if (available < 240) {
                    side = available;
                }
                int scale;
                if ((scale = side * 100 * 50 / 100 / cardW) > 110) {
                    scalePercent = scale;
                }
                canvas = new PixelRenderer(240, 320);
                // Each compressed image is wrapped in a ScaledImage and its slot is nulled. The
                // arrays themselves are kept because setZoom loops over their lengths.
                if (cards != null) {
                    cardFrames = new ScaledImage[cards.length];
                    for (int i = 0; i < cards.length; i++) {
                        cardFrames[i] = new ScaledImage(cards[i].getImage());
                        cards[i] = null;
                    }
                }
                if (cardsRiver != null) {
                    riverFrames = new ScaledImage[cardsRiver.length];
                    for (int i = 0; i < cardsRiver.length; i++) {
                        riverFrames[i] = new ScaledImage(cardsRiver[i].getImage());
                        cardsRiver[i] = null;
                    }
                }
                if (outlines != null) {
                    outlineFrames = new ScaledImage[outlines.length];
                    for (int i = 0; i < outlines.length; i++) {
                        outlineFrames[i] = new ScaledImage(outlines[i].getImage());
                        outlines[i] = null;
                    }
                }
                if (places != null) {
                    placeFrames = new ScaledImage[places.length];
                    for (int i = 0; i < places.length; i++) {
                        placeFrames[i] = new ScaledImage(places[i].getImage());
                        places[i] = null;
                    }
                }
                if (followers != null) {
                    followerFrames = new ScaledImage[followers.length];
                    for (int i = 0; i < followers.length; i++) {
                        followerFrames[i] = new ScaledImage(followers[i].getImage());
                        followers[i] = null;
                    }
                }
                System.gc();
            }
            // Resetting loadedTable and zoomIndex forces setZoom(2) to do the full rescale and
            // table load, even if static state left by an earlier view matches.
            loadedTable = -1;
            zoomIndex = -1;
            setZoom(2);
            BaseGameCanvas.incrementProgress();
        } catch (Throwable e) {
            throw new GameError("Error while loading territory res, step=" + BaseGameCanvas.progressDone + ": " + e.getMessage());
        }
        marked = null;
    }

    /**
     * Drops the static image references. Frames and canvas exist only in the scaled path. Painting
     * and setZoom need these arrays, so a new constructor call must come first afterwards.
     */
    public final void releaseResources() {
        cards = null;
        cardsRiver = null;
        places = null;
        tableImage = null;
        followers = null;
        outlines = null;
        if (useScaledImages) {
            cardFrames = null;
            riverFrames = null;
            outlineFrames = null;
            placeFrames = null;
            followerFrames = null;
            canvas = null;
            tableFrame = null;
        }
    }

    /**
     * Stores the choice even before any images exist, and the constructor's setZoom then loads the
     * table. Loading is skipped while places is null, which is before loading and after
     * releaseResources.
     */
    public static void setTableIndex(int t) {
        tableIndex = t;
        if (!isErrorState() && places != null) {
            loadTable(tableIndex);
        }
    }

    /**
     * Returns at once for the table already loaded. Table 4 uses its own file and is never scaled;
     * every other table is scaled to the current zoom step, or to step 0 before any zoom is set.
     * Any failure sets tableIndex to 5, so paintContent fills a plain colour instead, and
     * loadedTable keeps its old value.
     */
    private static void loadTable(int t) {
        if (t == loadedTable) return;
        if (tableImage != null) tableImage = null;
        try {
            String path = "/table" + t + ".png";
            if (t == 4) {
                path = "/table_blue.png";
            }
            tableImage = new CompressedImage(path);
            loadedTable = t;
            int idx = zoomIndex >= 0 ? zoomIndex : 0;
            if (!useScaledImages) {
                if (t != 4) tableImage.scale(zoomSteps[idx] * scalePercent / 100);
                tableW = tableImage.getWidth();
                tableH = tableImage.getHeight();
            } else {
                tableFrame = new ScaledImage(tableImage.getImage());
                if (t != 4) tableFrame.scale(zoomSteps[idx] * scalePercent / 100);
                tableW = tableFrame.getScaledWidth();
                tableH = tableFrame.getScaledHeight();
                // The scaled path keeps only tableFrame, so paintContent tests tableFrame rather
                // than tableImage.
                tableImage = null;
            }
        } catch (Throwable ex) {
            tableIndex = 5;
        }
    }

    /**
     * Clamps idx to 0..8 and returns false with nothing changed when it equals the current index.
     * Otherwise it rescales every image set by zoomSteps[idx]*scalePercent/100 (index 2 with
     * scalePercent 120 gives 35*120/100 = 42). It then rederives cell and card sizes, loads and
     * rescales the table, re-centres the camera and snaps it there.
     */
    public final boolean setZoom(int idx) {
        if (idx < 0) {
            idx = 0;
        } else if (idx >= zoomSteps.length) {
            idx = zoomSteps.length - 1;
        }
        if (idx == zoomIndex) return false;
        zoomIndex = idx;
        int step = zoomSteps[zoomIndex] * scalePercent / 100;
        for (int i = 0; i < cards.length; i++) {
            if (!useScaledImages) {
                cards[i].scale(step);
            } else {
                cardFrames[i].scale(step);
            }
        }
        if (cardsRiver != null) {
            for (int i = 0; i < cardsRiver.length; i++) {
                if (!useScaledImages) {
                    cardsRiver[i].scale(step);
                } else {
                    riverFrames[i].scale(step);
                }
            }
        }
        for (int i = 0; i < places.length; i++) {
            if (!useScaledImages) {
                places[i].scale(step);
            } else {
                placeFrames[i].scale(step);
            }
        }
        for (int i = 0; i < followers.length; i++) {
            if (!useScaledImages) {
                followers[i].scale(step);
            } else {
                followerFrames[i].scale(step);
            }
        }
        for (int i = 0; i < outlines.length; i++) {
            if (!useScaledImages) {
                outlines[i].scale(step);
            } else {
                outlineFrames[i].scale(step);
            }
        }
        if (!useScaledImages) {
            cellSize = places[0].getWidth();
        } else {
            cellSize = placeFrames[0].getScaledWidth();
        }
        // The follower panel is resized to one cell, if it exists yet.
        FollowerPanel ma = SessionManager.getAudio();
        if (ma != null) ma.setScale(cellSize, cellSize);
        if (!isErrorState()) {
            loadTable(tableIndex);
        }
        // Checked again because loadTable may just have failed and set tableIndex to 5, which
        // leaves no table image to scale.
        if (!isErrorState()) {
            int tidx = zoomIndex >= 0 ? zoomIndex : 0;
            if (!useScaledImages) {
                if (tableIndex != 4) tableImage.scale(zoomSteps[tidx] * scalePercent / 100);
                tableW = tableImage.getWidth();
                tableH = tableImage.getHeight();
            } else {
                if (tableIndex != 4) tableFrame.scale(zoomSteps[tidx] * scalePercent / 100);
                tableW = tableFrame.getScaledWidth();
                tableH = tableFrame.getScaledHeight();
            }
        }
        if (!useScaledImages) {
            cardWidth = cards[0].getWidth();
        } else {
            cardWidth = cardFrames[0].getScaledWidth();
        }
        // Centres a card inside its cell: cellSize 40 and cardWidth 36 give an offset of 2.
        cardOffset = (cellSize - cardWidth) >> 1;
        // Re-centres on the last focused tile or hand at the new cell size. A plain GridPoint
        // stored by the fallback centring below matches neither type, so later zooms leave the pan
        // as it is.
        if (pending != null) {
            if (pending instanceof Hand) {
                centerOnPoint((Hand) pending);
            } else if (pending instanceof RoutingCell) {
                centerOnPoint((RoutingCell) pending);
            }
        } else {
            centerOnPoint(new GridPoint((board.minX + board.maxX) / 2, (board.minY + board.maxY) / 2));
        }
        // Copying the target into the eased pan skips the easing, so the view jumps straight to
        // its position at the new zoom.
        lastPanX = panX;
        lastPanY = panY;
        System.gc();
        return true;
    }

    public static int getZoomIndex() { return zoomIndex; }

    /**
     * Gives the distance of the current step above the smallest one, e.g. 35 - 12 = 23 at index 2.
     * It needs zoomIndex to be set.
     */
    public static int getZoomSpan() { return zoomSteps[zoomIndex] - zoomSteps[0]; }

    public static int getMaxZoomSpan() { return zoomSteps[zoomSteps.length - 1] - zoomSteps[0]; }

    public static int getZoomStep(int i) { return zoomSteps[i]; }

    /**
     * Gives the left pixel of grid column px, with lastPanX in 1/1024 cells. With cellSize 40 and
     * lastPanX -2560, the value centerOnPoint sets for column 2, the column starts at x + width/2
     * - 20, half a cell left of the centre.
     */
    public final int getCellX(int px) { return x + lastPanX * cellSize / 1024 + px * cellSize + width / 2; }

    public final int getCellY(int py) { return y + lastPanY * cellSize / 1024 + py * cellSize + height / 2; }

    public final int getCellCenterX(int px) { return getCellX(px) + (cellSize >> 1); }

    public final int getCellCenterY(int py) { return getCellY(py) + (cellSize >> 1); }

    /**
     * Types at or beyond the length of the base set select river tiles, so with 24 base cards type
     * 25 is river image 1. The scaled path returns the frame's toSprite result instead.
     */
    public static CompressedImage getCardImage(int type) {
        if (useScaledImages) return getCardFrame(type).toSprite();
        int total = cards.length;
        if (type >= total) {
            return cardsRiver[type - total];
        }
        return cards[type];
    }

    public static ScaledImage getCardFrame(int type) {
        int total = cardFrames.length;
        if (type >= total) {
            return riverFrames[type - total];
        }
        return cardFrames[type];
    }

    /**
     * Gives the unzoomed width, unlike cardWidth, which follows the zoom.
     */
    public static int getCardSize() {
        if (useScaledImages) return cardFrames[0].getOriginalWidth();
        return cards[0].getBaseWidth();
    }

    /**
     * Gives the left x of a follower image centred on a point given as a percentage of the card
     * width. lowPercent 50, cardWidth 80 and a 20-pixel follower give cx + 30.
     */
    public static int getAnchorX(ItemState ci, int cx) {
        int followerHalfW;
        if (!useScaledImages) {
            followerHalfW = followers[0].getWidth() >> 1;
        } else {
            followerHalfW = followerFrames[0].getScaledWidth() >> 1;
        }
        return cx + (ci.getLowPercent() * cardWidth / 100 - followerHalfW);
    }

    /**
     * Vertical counterpart of getAnchorX, using highPercent and also measured against cardWidth.
     */
    public static int getAnchorY(ItemState ci, int cy) {
        int followerHalfH;
        if (!useScaledImages) {
            followerHalfH = followers[0].getHeight() >> 1;
        } else {
            followerHalfH = followerFrames[0].getScaledHeight() >> 1;
        }
        return cy + (ci.getHighPercent() * cardWidth / 100 - followerHalfH);
    }

    /**
     * Gives the Manhattan distance the eased camera still has to travel, in 1/256 cell units. The
     * shift by 8 and division by 1024 divide the 1/1024 delta by 4, so a lag of 1024 on x alone
     * gives 256.
     */
    public final int getPanDistance() {
        int dx = (panX - lastPanX << 8) / 1024;
        int dy = (panY - lastPanY << 8) / 1024;
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        return dx + dy;
    }

    /**
     * Gives the screen x of a point interpolated between two columns, with ratio1024 running
     * 0..1024. From 1 to 3 at 512 gives 2048, which is column 2, and that value is then mapped as
     * in getCellX.
     */
    public final int toScreenX(int fromPx, int toPx, int ratio1024) {
        int from = fromPx << 10;
        int to = toPx << 10;
        int lerp = from + (to - from) * ratio1024 / 1024;
        return (lerp + lastPanX) * cellSize / 1024 + width / 2 + x;
    }

    public final int toScreenY(int fromPy, int toPy, int ratio1024) {
        int from = fromPy << 10;
        int to = toPy << 10;
        int lerp = from + (to - from) * ratio1024 / 1024;
        return (lerp + lastPanY) * cellSize / 1024 + height / 2 + y;
    }

    /**
     * Puts the middle of cell gp on screen. The extra -512 shifts by half a cell because getCellX
     * gives cell left edges. gp is stored so that setZoom can re-centre on it.
     */
    public final void centerOnPoint(GridPoint gp) {
        panX = (-gp.x << 10) - 512;
        panY = (-gp.y << 10) - 512;
        clampPan(panX, panY);
        pending = gp;
    }

    /**
     * The shift and the division cancel, so the target is taken in pan units and only negated.
     * pending is cleared, so the next zoom centres on the middle of the board.
     */
    public final void centerOnCoords(int targetPanX, int targetPanY) {
        panX = (-targetPanX << 10) / 1024;
        panY = (-targetPanY << 10) / 1024;
        clampPan(panX, panY);
        pending = null;
    }

    // Keeps the camera within the board bounds plus half a screen of margin
    private boolean clampPan(int pX, int pY) {
        // Half the view in 1/1024 cell units; width 240 and cellSize 40 give 3072. The pads are
        // that minus one cell and set the extra margin allowed beyond minX/maxX and minY/maxY. The
        // max bounds add 1024 because the last cell extends one cell past its index.
        int halfW = (width << 10) / cellSize / 2;
        int halfH = (height << 10) / cellSize / 2;
        int padH = halfW - 1024;
        int padV = halfH - 1024;
        if (-pX < (board.minX << 10) - 512 - padH) pX = -((board.minX << 10) - 512 - padH);
        if (-pY < (board.minY << 10) - 512 - padV) pY = -((board.minY << 10) - 512 - padV);
        if (-pX > (board.maxX << 10) + 1024 + 512 + padH) pX = -((board.maxX << 10) + 1024 + 512 + padH);
        if (-pY > (board.maxY << 10) + 1024 + 512 + padV) pY = -((board.maxY << 10) + 1024 + 512 + padV);
        // The corrected values are written back, and the result is always true.
        panX = pX;
        panY = pY;
        return true;
    }

    public final void panBy(int dx, int dy) {
        // Ten units of dx move the target by one cell (1024). The sign is flipped, so a positive
        // dx moves the view toward higher columns.
        panX += -dx * 1024 / 10;
        panY += -dy * 1024 / 10;
        clampPan(panX, panY);
        int screenCx = x + width / 2;
        int screenCy = y + height / 2;
        // The screen-centre terms cancel, so gridX is just -lastPanX, the column under the centre
        // of the eased camera rather than the new one.
        int gridX = (screenCx - x - width / 2) * 1024 / cellSize - lastPanX;
        int colX = gridX / 1024;
        // Rounds negative values down, so -512 gives column -1 rather than 0.
        if (gridX < 0) colX--;
        int gridY = (screenCy - y - height / 2) * 1024 / cellSize - lastPanY;
        int colY = gridY / 1024;
        if (gridY < 0) colY--;
        RoutingCell target = board.findPieceAt(colX, colY);
        // Only a tile found there replaces pending; over empty space the previous focus is kept.
        if (target != null) {
            pending = target;
        }
    }

    public final void enableHighlight() { highlight = true; }

    public final void setSelectedCards(int[] cards) { selectedCards = cards; }

    /**
     * Locks the follower panel while an army is selected, and null unlocks it.
     */
    public final void selectArmy(Hand army, int idx) {
        selectedArmy = army;
        armyIndex = idx;
        SessionManager.getAudio().setLocked(selectedArmy != null);
    }

    /**
     * -1 means no spot and unlocks the panel. ArmyMoveTask calls this with its target spot when it
     * completes.
     */
    public final void selectCard(int cardIdx) {
        selectedIndex = cardIdx;
        SessionManager.getAudio().setLocked(selectedIndex != -1);
    }

    /**
     * Clears highlight, army, candidate spots and chosen spot, and resets the panel as a whole.
     */
    public final void clearSelection() {
        highlight = false;
        selectedArmy = null;
        selectedCards = null;
        selectedIndex = -1;
        SessionManager.getAudio().reset();
    }

    public final void setMarked(boolean[] m) { marked = m; }

    public final void fillBackground() {
        graphics.setColor(1923975);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Moves the eased pan by one fifth of the remaining gap per call, so a gap of 1000 closes by
     * 200. Integer division stops the movement once the gap is under 5 units. It also advances the
     * blink clock that drawPlace reads.
     */
    public final void updateCamera() {
        int dx = panX - lastPanX;
        int dy = panY - lastPanY;
        lastPanX += dx / 5;
        lastPanY += dy / 5;
        animTime += BaseGameCanvas.timeStep;
    }

    /**
     * Paints in layers: background, placed tiles, chain markers, then the current piece with its
     * candidate spots, so later layers cover earlier ones.
     */
    protected final void paintContent() {
        if (useScaledImages) {
            canvas.setSize(BaseGameCanvas.screenWidth, BaseGameCanvas.screenHeight, true);
        }
        // A failed table, or one not yet loaded for the active path, gets a plain colour fill
        // instead of tiling.
        boolean err = isErrorState();
        if (tableImage == null && !useScaledImages) err = true;
        if (tableFrame == null && useScaledImages) err = true;
        if (err) {
            int bx = x, by = y, bw = width, bh = height;
            if (!useScaledImages) {
                graphics.setColor(3220765);
                graphics.fillRect(bx, by, bw, bh);
            } else {
                canvas.fill(3220765);
            }
        } else {
            // Java's remainder keeps the sign, so the offset lies strictly between -tableW and
            // tableW. Subtracting tableW starts tiling left of the edge, and widening by -tx
            // covers the far side. With tableW 100 and an offset of 130, tileOffX is 30, tx is -70
            // and tw is width + 70.
            int tileOffX = (lastPanX * cellSize / 1024 + width / 2) % tableW;
            int tileOffY = (lastPanY * cellSize / 1024 + height / 2) % tableH;
            int tx = tileOffX - tableW;
            int ty = tileOffY - tableH;
            int tw = width - tx;
            int th = height - ty;
            int dx = tx + x;
            int dy = ty + y;
            if (!useScaledImages) {
                ImageTools.tileImage(graphics, tableImage.getImage(), dx, dy, tw, th);
            } else {
                canvas.setClip(tableFrame, dx, dy, tw, th);
            }
        }
        // Index of the current turn's previous tile; tiles after it get an outline
        int limit = 0;
        boolean foundOther = false;
        // Walks back from the newest tile. The first tile of another turn sets foundOther, and the
        // next earlier tile of the newest tile's turn becomes limit. Turns A,B,A,B at indexes 1..4
        // give limit 2, so tiles 3 and 4 are outlined. With no such tile, limit stays 0 and every
        // tile after index 0 is outlined.
        int currTurn = board.pieceAt(board.completedCount()).placedTurn;
        for (int i = board.completedCount() - 1; i > 0 && limit == 0; i--) {
            int t = board.pieceAt(i).placedTurn;
            if (foundOther && t == currTurn) {
                limit = i;
            } else if (!foundOther && t != currTurn) {
                foundOther = true;
            }
        }
        // Covers indexes 0 through completedCount inclusive and skips gaps and unplaced tiles.
        // Marker 0 is drawn under each tile first.
        for (int i = 0; i <= board.completedCount(); i++) {
            RoutingCell rc = board.pieceAt(i);
            if (rc == null || !rc.isPlaced) continue;
            int cx = getCellX(rc.x);
            int cy = getCellY(rc.y);
            int ix = cx + cardOffset;
            int iy = cy + cardOffset;
            drawMarker(0, cx, cy);
            int outlineIdx = -1;
            // The outline image is chosen by the turn the tile was placed in, and a marked tile
            // uses outline 5 instead.
            if (i > 0 && i > limit) {
                outlineIdx = rc.placedTurn;
            }
            if (marked != null && marked[i]) {
                outlineIdx = 5;
            }
            drawPlace(rc, ix, iy, outlineIdx, cx, cy, false);
        }
        // Chain markers are hidden once the board is at its end. While highlighting, marker 0
        // shows hands holding anything; otherwise marker 1 shows empty hands.
        if (!board.isAtEnd() && board.chains != null) {
            for (int i = 0; i < board.chains.size(); i++) {
                Hand pj = (Hand) board.chains.elementAt(i);
                int cx = getCellX(pj.x);
                int cy = getCellY(pj.y);
                if (highlight && pj.hasAny()) {
                    drawMarker(0, cx, cy);
                } else if (pj.isEmpty()) {
                    drawMarker(1, cx, cy);
                }
            }
        }
        if (selectedArmy != null) {
            int cx = getCellX(selectedArmy.x);
            int cy = getCellY(selectedArmy.y);
            int ix = cx + cardOffset;
            int iy = cy + cardOffset;
            if (selectedCards != null) {
                drawMarker(0, cx, cy);
            }
            // The current piece gets a blinking outline chosen by the selected unit's row.
            drawPlace(board.currentPiece(), ix, iy, board.selectedUnit().getRow(), cx, cy, true);
            if (selectedCards != null) {
                RoutingCell rc = board.currentPiece();
                // Each candidate is a port index. Its follower frame is the port type plus an
                // offset that steps from 0 to 24 to 28 at 333 and 666 ms of the canvas clock.
                for (int i = 0; i < selectedCards.length; i++) {
                    int cardType = selectedCards[i];
                    ItemState ci = rc.getPort(cardType).getData();
                    int fx = getAnchorX(ci, ix);
                    int fy = getAnchorY(ci, iy);
                    int frameOffset;
                    if (CarcassonneCanvas.animTime < 333) {
                        frameOffset = 0;
                    } else if (CarcassonneCanvas.animTime < 666) {
                        frameOffset = 24;
                    } else {
                        frameOffset = 28;
                    }
                    if (!useScaledImages) {
                        graphics.drawImage(followers[frameOffset + rc.getPort(cardType).getType()].getImage(), fx, fy, 20);
                    } else {
                        canvas.drawScaled(followerFrames[frameOffset + rc.getPort(cardType).getType()], fx, fy, 20);
                    }
                    // The chosen spot also shows the army's own follower at frame (row + 1) * 4 +
                    // type. It is skipped while the tile's visible flag is cleared, as
                    // ArmyMoveTask does for its tile.
                    if (selectedIndex == cardType) {
                        int armyFrame = board.unitAt(armyIndex).getRow() + 1;
                        if (rc.visible) {
                            if (!useScaledImages) {
                                graphics.drawImage(followers[armyFrame * 4 + rc.getPort(cardType).getType()].getImage(), fx, fy, 20);
                            } else {
                                canvas.drawScaled(followerFrames[armyFrame * 4 + rc.getPort(cardType).getType()], fx, fy, 20);
                            }
                        }
                    }
                }
            } else if (selectedArmy.hasMany()) {
                // Marker 2 marks a current piece that is not selectable.
                if (!board.currentPiece().selectable) {
                    drawMarker(2, ix, iy);
                    GameResources.getInstance().bigFont.drawString(graphics, "", ix + (cellSize << 1) / 3, iy + cellSize / 3, 20);
                }
                // The hint appears only the first time this branch runs, because the static flag
                // is cleared here.
                if (hintShown) {
                    SessionManager.getAudio().showMessage(LocaleStrings.getString(67), false);
                    hintShown = false;
                }
            }
        }
        // The scaled path composed everything into canvas, and its pixels go to the screen as one
        // opaque image at the top-left (anchor 20 is TOP|LEFT).
        if (useScaledImages) {
            int[] rgb = canvas.toArgbPixels();
            int sw = canvas.getSourceWidth();
            int sh = canvas.getSourceHeight();
            graphics.drawImage(Image.createRGBImage(rgb, sw, sh, false), 0, 0, 20);
        }
    }

    /**
     * Draws marker idx with its top-left at the cell corner, and skips it when it is wholly off
     * screen.
     */
    private void drawMarker(int idx, int cx, int cy) {
        if (!useScaledImages) {
            if (!isOffscreen(places[idx].getImage(), cx, cy)) {
                graphics.drawImage(places[idx].getImage(), cx, cy, 20);
            }
        } else {
            if (!isOffscreenFrame(placeFrames[idx], cx, cy)) {
                canvas.drawScaled(placeFrames[idx], cx, cy, 20);
            }
        }
    }

    private static boolean isErrorState() { return tableIndex == 5; }

    /**
     * True only when the image lies wholly left of or above the screen, or starts past its right
     * or bottom edge; partial overlap still draws.
     */
    private static boolean isOffscreen(Image img, int x, int y) {
        return x + img.getWidth() < 0 
            || y + img.getHeight() < 0 
            || x > BaseGameCanvas.screenWidth 
            || y > BaseGameCanvas.screenHeight;
    }

    private static boolean isOffscreenFrame(ScaledImage sf, int x, int y) {
        return x + sf.getScaledWidth() < 0 
            || y + sf.getScaledHeight() < 0 
            || x > BaseGameCanvas.screenWidth 
            || y > BaseGameCanvas.screenHeight;
    }

    /**
     * Draws a tile rotated by its angle code, then its outline if outlineIdx is not -1 (blinking
     * when animate is set), then the follower on its active port. A selectable piece draws
     * nothing, and an off-screen tile returns before outline and follower. A tile whose visible
     * flag is false shows tile and outline but no follower.
     */
    private void drawPlace(RoutingCell piece, int ix, int iy, int outlineIdx, int cx, int cy, boolean animate) {
        if (piece.selectable) return;
        if (!useScaledImages) {
            Image img = getCardImage(piece.getType()).getImage();
            if (isOffscreen(img, ix, iy)) return;
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), piece.getAngleCode(), ix, iy, 20);
            img.getWidth();
        } else {
            ScaledImage sf = getCardFrame(piece.getType());
            if (isOffscreenFrame(sf, ix, iy)) return;
            canvas.drawAnchored(sf, ix, iy, piece.getAngleCode(), 20);
        }
        if (outlineIdx != -1) {
            if (animate) {
                boolean skipOutline;
                if (!useScaledImages) {
                    skipOutline = isOffscreen(outlines[outlineIdx].getImage(), cx, cy);
                } else {
                    skipOutline = isOffscreenFrame(outlineFrames[outlineIdx], cx, cy);
                }
                if (!skipOutline) {
                    // Blink: visible during the first half of each 800 ms cycle
                    int alpha = (int) (animTime % 800) << 9;
                    alpha /= 800;
                    if (alpha < 256) {
                        if (!useScaledImages) {
                            graphics.drawImage(outlines[outlineIdx].getImage(), cx, cy, 20);
                        } else {
                            canvas.drawScaled(outlineFrames[outlineIdx], cx, cy, 20);
                        }
                    }
                }
            } else {
                if (!useScaledImages) {
                    graphics.drawImage(outlines[outlineIdx].getImage(), cx, cy, 20);
                } else {
                    canvas.drawScaled(outlineFrames[outlineIdx], cx, cy, 20);
                }
            }
        }
        BoardCell pc = piece.getActivePort(true);
        if (pc == null) return;
        if (!piece.visible) return;
        ItemState ci = pc.getData();
        int fx = getAnchorX(ci, ix);
        int fy = getAnchorY(ci, iy);
        // Frames come in groups of four per owner, offset by one so that row 0 uses frames 4..7,
        // and the port type picks the frame within the group.
        int frameIdx = ci.getAttachment().getRow() + 1;
        if (!useScaledImages) {
            graphics.drawImage(followers[frameIdx * 4 + pc.getType()].getImage(), fx, fy, 20);
        } else {
            canvas.drawScaled(followerFrames[frameIdx * 4 + pc.getType()], fx, fy, 20);
        }
    }

    public final void drawLabel(String text, int gridX, int gridY) {
        GameResources fm = GameResources.getInstance();
        // Derives the top-left cell edge from the eased pan, then corrects it by the sub-cell
        // remainder scaled to cardWidth. The remainder keeps its sign, so negative and positive
        // pans are corrected in opposite directions.
        int left = getCellX(-lastPanX / 1024);
        int rem = lastPanX % 1024;
        if (rem < 0) {
            left += (rem + 1024) * cardWidth / 1024;
        } else if (rem > 0) {
            left -= (1024 - rem) * cardWidth / 1024;
        }
        int top = getCellY(-lastPanY / 1024);
        rem = lastPanY % 1024;
        if (rem < 0) {
            top += (rem + 1024) * cardWidth / 1024;
        } else if (rem > 0) {
            top -= (1024 - rem) * cardWidth / 1024;
        }
        // The text is drawn twice, one pixel apart in two fonts, which gives the big font a
        // shadow.
        fm.menuFont.drawString(graphics, text, left + 1, top + 1, 3);
        fm.bigFont.drawString(graphics, text, left, top, 3);
    }

    /**
     * Draws follower frame row * 4 + type scaled by scale1024/1024, at least 1 pixel each way,
     * centred where the unscaled frame would sit at x, y. A 20-pixel frame at 2048 becomes 40
     * pixels drawn from x - 10. Nothing is drawn when decoding returns null.
     */
    public final void drawScaledCard(int type, int row, int x, int y, int scale1024) {
        int w, h;
        CompressedImage src = null;
        ScaledImage srcFrame = null;
        if (useScaledImages) {
            srcFrame = followerFrames[row * 4 + type];
            w = srcFrame.getScaledWidth();
            h = srcFrame.getScaledHeight();
        } else {
            src = followers[row * 4 + type];
            w = src.getWidth();
            h = src.getHeight();
        }
        int sw = w * scale1024 / 1024;
        int sh = h * scale1024 / 1024;
        if (sw < 1) sw = 1;
        if (sh < 1) sh = 1;
        if (!useScaledImages) {
            int[] scaled = src.decodeScaled(sw, sh);
            if (scaled == null) return;
            int cx = w / 2;
            int cy = h / 2;
            int halfW = sw / 2;
            int halfH = sh / 2;
            graphics.drawImage(Image.createRGBImage(scaled, sw, sh, true), x + cx - halfW, y + cy - halfH, 20);
        } else {
            int[] scaled = canvas.copyRegion(srcFrame, sw, sh);
            if (scaled == null) return;
            int cx = w / 2;
            int cy = h / 2;
            int halfW = sw / 2;
            int halfH = sh / 2;
            graphics.drawImage(Image.createRGBImage(scaled, sw, sh, true), x + cx - halfW, y + cy - halfH, 20);
        }
    }
}
