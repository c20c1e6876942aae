/**
 * Animates one follower for a fixed duration, either flying from the follower panel onto a spot of
 * a tile or sliding between two spots of the same tile. The constructor clears the tile's visible
 * flag, so the board view skips that tile's follower while this task draws the moving copy.
 * onComplete selects the target spot and shows the tile again before the base task finishes.
 */
public final class ArmyMoveTask extends TimedTask {

    private final TerritoryView territory;
    private final RoutingCell place;
    private final int fromIndex;
    private final int toIndex;
    private Hand army;

    public ArmyMoveTask(RoutingCell p1, int sf, int st, Hand pj) {
        super(SessionManager.getCurrentPlayer(), 0);
        territory = SessionManager.getRenderer();
        // A fromIndex of -1 means the follower comes from the panel rather than from another spot,
        // and that case gets its own duration.
        if (sf == -1) {
            setDuration(LayoutSizes.sizeE);
        } else {
            setDuration(LayoutSizes.sizeF);
        }
        place = p1;
        army = pj;
        fromIndex = sf;
        toIndex = st;
        place.visible = false;
    }

    public final void enter() { super.enter(); }

    protected final void drawContent() {
        // New follower: flies from the panel onto the tile while shrinking to normal size
        if (fromIndex == -1 && toIndex != -1) {
            BoardCell pc = place.getPort(toIndex);
            if (pc == null) return;
            ItemState ci = pc.getData();
            if (ci == null) return;
            int cx = territory.getCellX(army.x);
            int cy = territory.getCellY(army.y);
            int ix = cx + TerritoryView.cardOffset;
            int iy = cy + TerritoryView.cardOffset;
            // Follower frames are grouped by row plus one, the same grouping drawPlace uses for a
            // placed follower.
            int row = SessionManager.getCurrentPlayer().getRow() + 1;
            int btnX = SessionManager.getAudio().getButtonX();
            int previewY = SessionManager.getAudio().getPreviewY();
            int fx = TerritoryView.getAnchorX(ci, ix);
            int fy = TerritoryView.getAnchorY(ci, iy);
            // The panel's button X and preview Y are the start point, and the eased share of the
            // distance to the spot's anchor grows with elapsed over duration.
            int cx2 = btnX + GameUtils.scaleEased(fx - btnX, (int) elapsed, (int) duration);
            int cy2 = previewY + GameUtils.scaleEased(fy - previewY, (int) elapsed, (int) duration);
            // zoom1024 is 2048, double size in 1/1024 units, less the eased share of 1024, so it
            // reaches 1024 when the eased value does.
            int zoom1024 = 2048 - GameUtils.scaleEased(1024, (int) elapsed, (int) duration);
            territory.drawScaledCard(pc.getType(), row, cx2, cy2, zoom1024 * 1024 / 1024);
            return;
        }
        // Moved follower: slides between two spots on the same tile
        if (fromIndex != -1 && toIndex != -1) {
            BoardCell pc = place.getPort(fromIndex);
            BoardCell ct = place.getPort(toIndex);
            ItemState cf = null;
            ItemState cti = null;
            if (pc != null) cf = pc.getData();
            if (ct != null) cti = ct.getData();
            // A missing spot, or one without data, draws nothing this frame. A toIndex of -1
            // matches neither branch and also draws nothing.
            if (cf == null || cti == null) return;
            int cx = territory.getCellX(army.x);
            int cy = territory.getCellY(army.y);
            int ix = cx + TerritoryView.cardOffset;
            int iy = cy + TerritoryView.cardOffset;
            int row = SessionManager.getCurrentPlayer().getRow() + 1;
            int ff = TerritoryView.getAnchorX(cf, ix);
            int ft = TerritoryView.getAnchorY(cf, iy);
            int ta = TerritoryView.getAnchorX(cti, ix);
            int tt = TerritoryView.getAnchorY(cti, iy);
            int cx2 = ff + GameUtils.scaleEased(ta - ff, (int) elapsed, (int) duration);
            int cy2 = ft + GameUtils.scaleEased(tt - ft, (int) elapsed, (int) duration);
            territory.drawScaledCard(pc.getType(), row, cx2, cy2, 1024);
        }
    }

    public final void onComplete() {
        // Selecting toIndex locks the follower panel unless it is -1. Visibility is restored
        // before the base completion, so the tile's own follower reappears on the next paint.
        territory.selectCard(toIndex);
        place.visible = true;
        super.onComplete();
    }
}
