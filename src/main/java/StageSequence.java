/**
 * Plays the timed scoring sequence for one feature.
 * Phases: pan to the feature -> enlarge its pieces -> show the bonus -> update counts
 * -> fly the pieces back to their owners -> hand them back -> finish.
 */
public final class StageSequence extends TimedTask {

    private final TerritoryView renderer = SessionManager.getRenderer();
    private final SlotSnapshot level;
    /**
     * Phase 0 to 7; each call to advance moves it one step, and 7 is terminal.
     */
    private int stage;
    /**
     * True from prepareTiles until clearSelection; scored pieces are drawn only while it holds.
     */
    private boolean ready;
    /**
     * Piece scale in 1024ths of normal size: it grows to 2048 in stage 2, holds there in stage 3,
     * and falls toward 0 in stage 5.
     */
    private int scale;
    /**
     * Eased fraction of stage 5 in 1024ths, used both for shrinking and for the flight toward the
     * owner.
     */
    private int progress;
    private byte levelIndex;
    /**
     * Set in solo games when the local player has a positive count; finish calls onMove only when
     * it is set.
     */
    private boolean hasBonus;
    private String bonusText;

    public StageSequence(SlotSnapshot level, byte levelIndex) {
        // The advance call in enter sets each stage's real duration, replacing this one.
        super(300L);
        this.levelIndex = levelIndex;
        this.level = level;
        this.stage = 0;
        this.ready = false;
    }

    /**
     * bonusText shows only the first positive count, e.g. counts {0, 4, 2} give "+4". Calling
     * advance here starts the pan as soon as the task is entered.
     */
    public final void enter() {
        super.enter();
        hasBonus = false;
        if (SessionManager.isSolo()) {
            for (int i = 0; i < level.counts.length; i++) {
                int count = level.counts[i];
                MenuItem unit = SessionManager.getGame().unitAt(i);
                if (SessionManager.isLocalPlayer(unit) && count > 0) {
                    hasBonus = true;
                }
            }
        }
        bonusText = null;
        for (int i = 0; i < level.counts.length; i++) {
            int count = level.counts[i];
            if (count > 0) {
                bonusText = new StringBuffer().append("+").append(count).toString();
                break;
            }
        }
        advance();
    }

    protected final void drawContent() {
        if (stage == 2) {
            scale = 1024 + GameUtils.scaleEased(1024, (int) elapsed, (int) duration);
        }
        if (stage == 5) {
            progress = GameUtils.scaleEased(1024, (int) elapsed, (int) duration);
            // Example: eased progress 512 gives scale 1024 and moves each piece halfway to its
            // owner.
            scale = 2048 - 2048 * progress / 1024;
        }
        if (ready) {
            RoutingCell[] rows = level.rows;
            for (int i = 0; i < rows.length; i++) {
                RoutingCell cell = rows[i];
                // After prepareTiles, only rows whose piece belongs to level.cells are hidden with
                // a piece present, so those are drawn here at the animated scale and position.
                if (!cell.visible) {
                    int cellX = renderer.getCellX(cell.x);
                    int cellY = renderer.getCellY(cell.y);
                    int cardX = cellX + TerritoryView.cardOffset;
                    int cardY = cellY + TerritoryView.cardOffset;
                    BoardCell cellCell;
                    if ((cellCell = cell.getActivePort(true)) != null) {
                        ItemState state = cellCell.getData();
                        int drawX = TerritoryView.getAnchorX(state, cardX);
                        int drawY = TerritoryView.getAnchorY(state, cardY);
                        int row = state.getAttachment().getRow() + 1;
                        if (stage == 5) {
                            // move the piece towards its owner's position as the sequence progresses
                            MenuItem unit = state.getAttachment();
                            int targetX = SessionManager.getAudio().itemX(unit);
                            int targetY = SessionManager.getAudio().itemY(unit);
                            drawX = (targetX - drawX) * progress / 1024 + drawX;
                            drawY = (targetY - drawY) * progress / 1024 + drawY;
                        }
                        // (scale << 10) / 1024 equals scale, so 1024 is passed as normal size.
                        renderer.drawScaledCard(cellCell.getType(), row, drawX, drawY, (scale << 10) / 1024);
                    }
                }
            }
        }
        // The label is drawn only in stage 3, while the pieces are held at double size.
        if (stage == 3 && bonusText != null) {
            renderer.drawLabel(bonusText, 0, 0);
        }
    }

    /**
     * Every row is hidden first; rows whose active piece is not in level.cells are shown again.
     * Rows without a piece stay hidden until finish.
     */
    private void prepareTiles() {
        setDuration((long) LayoutSizes.sizeH);
        RoutingCell[] rows = level.rows;
        for (int i = 0; i < rows.length; i++) {
            rows[i].visible = false;
            BoardCell cell;
            if ((cell = rows[i].getActivePort(true)) != null) {
                ItemState state = cell.getData();
                rows[i].visible = true;
                for (int j = 0; j < level.cells.length; j++) {
                    if (level.cells[j].equals(state)) {
                        rows[i].visible = false;
                    }
                }
            }
        }
        scale = 1024;
        ready = true;
    }

    /**
     * Counts are matched to units by index, so their order must follow the game's unit order.
     */
    private void updateCounts() {
        setDuration(100L);
        for (int i = 0; i < level.counts.length; i++) {
            MenuItem unit = SessionManager.getGame().unitAt(i);
            unit.addScore(level.counts[i]);
        }
    }

    /**
     * For the local player in a locked level, each returned piece is also reported to onUnlock.
     */
    private void clearSelection() {
        ready = false;
        setDuration(100L);
        for (int i = 0; i < level.cells.length; i++) {
            ItemState state;
            (state = level.cells[i]).markConsumed(true);
            state.getAttachment().addAmount(state.getState());
            if (SessionManager.isLocalPlayer(state.getAttachment()) && level.locked) {
                AchievementManager.onUnlock(state.getState(), false);
            }
        }
    }

    /**
     * level.locked is passed to onMove as the success flag, with the row count and the local
     * player's count.
     */
    private void finish() {
        RoutingCell[] rows;
        int length = (rows = level.rows).length;
        for (int i = 0; i < length; i++) {
            rows[i].visible = true;
        }
        SessionManager.getRenderer().setMarked((boolean[]) null);
        AchievementRules.checkLevel(level);
        if (hasBonus) {
            AchievementManager.onMove(levelIndex, length, level.counts[SessionManager.getLocalPlayerIndex()], level.locked);
        }
    }

    /**
     * Resets elapsed, sets up the next stage, and returns true only once the sequence is over,
     * from stage 6 onward.
     */
    private boolean advance() {
        elapsed = 0L;
        switch (stage) {
            case 0:
                stage = 1;
                if (level.rows.length > 0) {
                    int minX = level.rows[0].x;
                    int minY = level.rows[0].y;
                    int maxX = minX;
                    int maxY = minY;
                    for (int r = 0; r < level.rows.length; r++) {
                        int x1 = level.rows[r].x;
                        int y1 = level.rows[r].y;
                        if (x1 < minX) minX = x1;
                        if (y1 < minY) minY = y1;
                        if (x1 > maxX) maxX = x1;
                        if (y1 > maxY) maxY = y1;
                    }
                    // Raising the maxima makes the box include the last cell.
                    maxX++;
                    maxY++;
                    // Centre in 1024ths of a cell, e.g. cells 2 to 4 give (2 + 5 << 10) / 2 =
                    // 3584, i.e. 3.5 cells.
                    int centerX = (minX + maxX << 10) / 2;
                    int centerY = (minY + maxY << 10) / 2;
                    int cardSize = TerritoryView.getCardSize();
                    // Example: minX 2 and raised maxX 5 at card size 40 give (5 - 2) * 40 + 40 =
                    // 160.
                    int spanX = (maxX - minX) * cardSize + cardSize;
                    int spanY = (maxY - minY) * cardSize + cardSize;
                    FollowerPanel panel = SessionManager.getAudio();
                    int availW = panel.getListRight() - panel.getBaseOffset();
                    int availH = panel.getListBottom() - panel.getListTop();
                    int innerW = availW - availW / 8;
                    int innerH = availH - availH / 8;
                    // Percent zoom that fits the span into seven eighths of the area; the smaller
                    // axis wins. Example: width 280 leaves 245, and 245 * 100 / 160 = 153.
                    int zoomX = innerW * 100 / spanX;
                    int zoomY = innerH * 100 / spanY;
                    int zoom = zoomX;
                    if (zoomY < zoom) {
                        zoom = zoomY;
                    }
                    int zoomIndex = 0;
                    // Keeps the last index before the first step above the fit; index 0 is used
                    // when step 0 already exceeds it.
                    for (int step = 0; step <= TerritoryView.maxZoomIndex && TerritoryView.getZoomStep(step) <= zoom; step++) {
                        zoomIndex = step;
                    }
                    SessionManager.setSpeed(zoomIndex, true);
                    renderer.centerOnCoords(centerX, centerY);
                    // Pan time grows with the distance the renderer must travel.
                    setDuration((long) (renderer.getPanDistance() * LayoutSizes.sizeI / 256 + LayoutSizes.sizeG));
                } else {
                    // A feature with no rows skips the pan and waits half the pan base time.
                    setDuration((long) (LayoutSizes.sizeI / 2));
                }
                SessionManager.getRenderer().setMarked(level.seen);
                SessionManager.getAudio().showMessage(new StringBuffer().append(LocaleStrings.getString(59)).append(" ").append(LocaleStrings.getStringList(23)[levelIndex]).toString(), true);
                return false;
            case 1:
                stage = 2;
                prepareTiles();
                return false;
            case 2:
                stage = 3;
                scale = 2048;
                setDuration((long) LayoutSizes.sizeJ);
                return false;
            case 3:
                stage = 4;
                updateCounts();
                return false;
            case 4:
                stage = 5;
                setDuration((long) LayoutSizes.sizeK);
                return false;
            case 5:
                stage = 6;
                clearSelection();
                return false;
            case 6:
                stage = 7;
                finish();
                return true;
            default:
                return true;
        }
    }

    /**
     * The task finishes only when advance reports the end; otherwise it runs on with the next
     * stage's duration.
     */
    public final void onComplete() {
        if (advance()) {
            super.onComplete();
        }
    }
}
