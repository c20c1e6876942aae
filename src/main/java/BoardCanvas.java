/*
 * Draws a hex-tile game board inside a scrolling viewport with two zoom levels, each using its own
 * image sets, and overlays the pieces, roads, highlights, pending placements and harbor markers on
 * it. Image sets are static and shared by every instance. They are filled step by step through
 * loadStageImages, and applyZoomLevel then points one instance's working fields (tile images,
 * piece images, animation tables) at one of the two sets. Game logic sets targets and highlight
 * state through the public setters and center calls. Each tick, updateAnimation eases the
 * fixed-point scroll offsets toward their targets, advances animation time and steps the blink
 * counter; paintBackground and paint then read all of that state to draw the frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BoardCanvas extends BaseCanvas
{

    /**
     * The stage images for stage 1 must already be loaded, because applyZoomLevel(false) reads
     * fieldImages[0] to size the tiles. The viewport spans the full screen width and stops above
     * the player bar.
     */
    public BoardCanvas(Board2 board)
    {
        super(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - CatanCanvas.playerBarHeight());
        showDetails = false;
        tileWidth = 0;
        tileHeight = 0;
        tileOverlap = 0;
        offsetX = 0;
        offsetY = 0;
        scrollVelocityX = 0;
        scrollVelocityY = 0;
        zoomed = false;
        previousZoomed = false;
        dragging = false;
        zoomCounter = 0;
        pendingMode = -1;
        blinkOn = true;
        animTime = 0L;
        cloudX = new int[8];
        cloudY = new int[8];
        cloudSpeed = new int[8];
        showOtherPorts = true;
        showBuildings = true;
        showSelfToken = true;
        showCursor = true;
        this.board = board;
        // Sizing the tiles first matters: the cloud setup below uses getMapLeft and getMapTop,
        // which depend on tileWidth and tileHeight.
        applyZoomLevel(false);
        if(cloudImage != null)
        {
            // Clouds are only seeded when stage 0 has loaded the cloud image. Positions are random
            // over the map extent plus one screen, shifted by the screen centre and stored in the
            // same 1024 * 100 fixed point as the scroll offsets.
            for(int i = 0; i < 8; i++)
            {
                cloudX[i] = (Board.rng.nextInt(getMapLeft() + GameCanvas.screenWidth + cloudImage.getWidth()) - GameCanvas.centerX) * 1024 * 100;
                cloudY[i] = (Board.rng.nextInt(getMapTop() + GameCanvas.screenHeight) - GameCanvas.centerY) * 1024 * 100;
                // cloudSpeed is a divisor in updateAnimation, so larger values move slower. The
                // eight clouds get 20, 25, 30, 35, 40, 45, 50 and 55.
                cloudSpeed[i] = 20 + (i * 40) / 8;
            }

        }
    }

    /**
     * Returns true whenever KeyInput reports key 13 as just pressed, even when an active drag
     * blocks the zoom toggle, so the caller treats the key as consumed either way.
     */
    public final boolean toggleZoom()
    {
        if(KeyInput.isJustPressed(13))
        {
            if(!dragging)
                applyZoomLevel(!zoomed);
            return true;
        }
        else
        {
            return false;
        }
    }

    public final void setShowOtherPorts(boolean show)
    {
        showOtherPorts = show;
    }

    public final void setShowBuildings(boolean show)
    {
        showBuildings = show;
    }

    public final void setShowSelfToken(boolean show)
    {
        showSelfToken = show;
    }

    public final void setShowCursor(boolean show)
    {
        showCursor = show;
    }

    /**
     * Each stage loads one group, so a loading screen can spread the work over several calls;
     * System.gc runs after every stage. Stage 8 derives faded copies from the index-0 glow sets
     * filled by stage 7, and stage 9 from the set filled by stage 6, so those stages must come
     * later. Only indices 0 to 2 of the glow arrays are ever filled. Index 3 stays null, and the
     * paint code skips glow drawing on that blink frame.
     */
    public static void loadStageImages(int stage)
    {
        switch(stage)
        {
        case 0: // '\0'
            animalImages = ImageTools2.loadImageArray("/animals.xpak");
            cloudImage = ImageTools2.setImageAlpha(ImageTools2.loadImage("/cloud.png"), 60);
            break;

        case 1: // '\001'
            fieldImages = ImageTools2.loadImageArray("/ov_fields.xpak");
            harborImages = ImageTools2.loadImageArray("/ov_harbors.xpak");
            break;

        case 2: // '\002'
            // Both token files hold one block of images per player; CatanCanvas.PLAYER_OFFSETS
            // gives where each of the four players' images start in the raw bytes.
            byte rawData[] = ImageTools2.readFileBytes("/ov_tokens.xpak");
            for(int i = 0; i < 4; i++)
                overviewTokenImages[i] = ImageTools2.loadImageArrayPlain(rawData, CatanCanvas.PLAYER_OFFSETS[i], 0, 0);

            break;

        case 3: // '\003'
            zoomHarborImages = ImageTools2.loadImageArray("/zoom_harbors.xpak");
            break;

        case 4: // '\004'
            zoomFieldImages = ImageTools2.loadImageArray("/zoom_fields.xpak");
            break;

        case 5: // '\005'
            byte rawData2[] = ImageTools2.readFileBytes("/zoom_tokens.xpak");
            for(int i = 0; i < 4; i++)
                zoomTokenImages[i] = ImageTools2.loadImageArrayPlain(rawData2, CatanCanvas.PLAYER_OFFSETS[i], 0, 0);

            break;

        case 6: // '\006'
            zoomTokenGlowImages[0] = ImageTools2.loadImageArray("/zoom_tokens_glow.xpak");
            break;

        case 7: // '\007'
            overviewTokenGlowImages[0] = ImageTools2.loadImageArray("/ov_tokens_glow.xpak");
            chipsGlowImages[0] = ImageTools2.loadImageArray("/chips_glow.xpak");
            break;

        case 8: // '\b'
            // The fade goes from full for index 0 to alpha 67 for index 1 (100 - 100/3 = 100 - 33)
            // and alpha 34 for index 2 (100 - 200/3 = 100 - 66).
            for(int i = 1; i < 3; i++)
            {
                int alpha = 100 - (100 * i) / 3;
                overviewTokenGlowImages[i] = ImageTools2.setImageArrayAlpha(overviewTokenGlowImages[0], alpha);
                chipsGlowImages[i] = ImageTools2.setImageArrayAlpha(chipsGlowImages[0], alpha);
            }

            break;

        case 9: // '\t'
            for(int i = 1; i < 3; i++)
            {
                int alpha = 100 - (100 * i) / 3;
                zoomTokenGlowImages[i] = ImageTools2.setImageArrayAlpha(zoomTokenGlowImages[0], alpha);
            }

            break;
        }
        System.gc();
    }

    /**
     * Releases the field, harbor, animal, cloud, token and token-glow images and nulls their
     * slots. A later loadStageImages sequence must run again before any zoom change or paint
     * touches them.
     */
    public static void unloadImages()
    {
        ImageTools2.releaseImages(fieldImages);
        ImageTools2.releaseImages(harborImages);
        ImageTools2.releaseImages(zoomFieldImages);
        ImageTools2.releaseImages(zoomHarborImages);
        ImageTools2.releaseImages(animalImages);
        ImageTools2.releaseImage(cloudImage);
        fieldImages = null;
        harborImages = null;
        zoomFieldImages = null;
        zoomHarborImages = null;
        animalImages = null;
        cloudImage = null;
        for(int i = 0; i < 4; i++)
        {
            ImageTools2.releaseImages(overviewTokenImages[i]);
            ImageTools2.releaseImages(zoomTokenImages[i]);
            overviewTokenImages[i] = null;
            zoomTokenImages[i] = null;
        }

        for(int i = 0; i < 3; i++)
        {
            ImageTools2.releaseImages(overviewTokenGlowImages[i]);
            ImageTools2.releaseImages(zoomTokenGlowImages[i]);
            overviewTokenGlowImages[i] = null;
            zoomTokenGlowImages[i] = null;
        }

    }

    /**
     * Shifts the resource code up by 2 to get a field image index, so resource 0 maps to image 2.
     * The zoomed set is used whenever it has been loaded, regardless of the current zoom.
     */
    public static Image getCardImage(int resource, boolean overview)
    {
        resource -= -2;
        return zoomFieldImages == null ? fieldImages[resource] : zoomFieldImages[resource];
    }

    /**
     * The token getters also prefer the zoomed token set as soon as stage 5 has filled it. In each
     * player's image array, image 0 is the piece, 1 its second form, and 3 the badge.
     */
    public static Image getTokenImage(int player)
    {
        return zoomTokenImages[0] != null ? zoomTokenImages[player][0] : overviewTokenImages[player][0];
    }

    public static Image getTokenShadow(int player)
    {
        return zoomTokenImages[0] != null ? zoomTokenImages[player][1] : overviewTokenImages[player][1];
    }

    public static Image getTokenBadge(int player)
    {
        return zoomTokenImages[0] != null ? zoomTokenImages[player][3] : overviewTokenImages[player][3];
    }

    public static Image getPortImage(int index)
    {
        return zoomTokenImages[0] != null ? zoomTokenImages[0][5] : overviewTokenImages[0][5];
    }

    /**
     * Index 10 is the first frame of animation type 10 in the zoomed table, which needs the zoom
     * field set loaded.
     */
    public static Image getCenterTile()
    {
        return zoomFieldImages[animationFrameIndex[10][0]];
    }

    /**
     * Starting a drag records the zoom state to return to and may zoom in. The record is only
     * taken when no restore countdown is running, so a quick re-drag does not overwrite the
     * earlier state with the temporary zoom. Ending a drag starts zoomCounter at 1;
     * updateAnimation then restores previousZoomed on its third tick after release.
     */
    public final void setDragging(boolean flag)
    {
        if(flag)
        {
            if(zoomCounter == 0)
                previousZoomed = zoomed;
            zoomCounter = 0;
            if(!zoomed && GameSettings.isSoundOn())
                applyZoomLevel(true);
        }
        else
        if(dragging)
            zoomCounter = 1;
        dragging = flag;
    }

    public final void setShowDetails(boolean show)
    {
        showDetails = show;
    }

    /**
     * Swaps every per-zoom image and timing reference at once, so paint never mixes sets. The
     * overlap is 17 pixels zoomed and 9 in overview. The scroll offsets then jump straight to the
     * new target with no eased scroll, because the old pixel offsets have no meaning at the new
     * tile size.
     */
    public final void applyZoomLevel(boolean isZoomed)
    {
        if(isZoomed)
        {
            setTileImages(zoomFieldImages, 17);
            pieceImages = zoomTokenImages;
            pieceGlowImages = zoomTokenGlowImages;
            zoomHarborImageSet = zoomHarborImages;
            frameIndex = animationFrameIndex;
            frameTimes = animationFrameTimes;
            zoomed = true;
        }
        else
        {
            setTileImages(fieldImages, 9);
            pieceImages = overviewTokenImages;
            pieceGlowImages = overviewTokenGlowImages;
            zoomHarborImageSet = harborImages;
            frameIndex = overviewFrameIndex;
            frameTimes = overviewFrameTimes;
            zoomed = false;
        }
        // Each cycle length is the sum of that animation's frame times. For example, zoomed type 0
        // is 4 * 400 = 1600 ms, and zoomed type 9 adds up to 7800 ms. getFrameIndex takes time
        // modulo these totals.
        cycleLengths = new int[frameTimes.length];
        for(int i = 0; i < frameTimes.length; i++)
        {
            int sum = 0;
            for(int j = 0; j < frameTimes[i].length; j++)
                sum += frameTimes[i][j];

            cycleLengths[i] = sum;
        }

        // Re-centering on the last focused hex, node or edge keeps the same spot in view across
        // the zoom change. Without a focus, the map is centred in the viewport.
        if(focusObject != null)
        {
            if(focusObject instanceof Hex)
                centerOnTile((Hex)focusObject);
            else
            if(focusObject instanceof Intersection)
                centerOnNode((Intersection)focusObject);
            else
            if(focusObject instanceof TrackState)
                centerOnEdge((TrackState)focusObject);
        }
        else
        {
            targetOffsetX = (width - getMapLeft()) / 2;
            targetOffsetY = ((height - getMapTop()) - tileHeight / 2) / 2;
        }
        offsetX = targetOffsetX * 1024 * 100;
        offsetY = targetOffsetY * 1024 * 100;
    }

    public final boolean isZoomed()
    {
        return zoomed;
    }

    /**
     * Returns the total map width in pixels: one full tile plus an overlapped step for each
     * further column. For 7 columns of 40-pixel tiles with overlap 9, that is 40 + 6 * 31 = 226.
     */
    private int getMapLeft()
    {
        return tileWidth + (board.columns - 1) * (tileWidth - tileOverlap);
    }

    /**
     * Returns the total map height. The extra half tile covers the odd columns, which sit half a
     * tile lower. For 7 rows of 36-pixel tiles, that is 252 + 18 = 270.
     */
    private int getMapTop()
    {
        return board.rows * tileHeight + tileHeight / 2;
    }

    private void setTileImages(Image imgs[], int overlap)
    {
        zoomTileImages = imgs;
        tileWidth = zoomTileImages[0].getWidth();
        tileHeight = zoomTileImages[0].getHeight();
        tileOverlap = overlap;
    }

    /**
     * Returns the screen x of a tile's centre. The fixed-point offset is divided back to pixels
     * before it is added to the viewport origin.
     */
    public final int getTileX(int col)
    {
        return x + offsetX / 1024 / 100 + columnOffset(col) + tileWidth / 2;
    }

    public final int getTileY(int col, int row)
    {
        return y + offsetY / 1024 / 100 + rowOffset(col, row) + tileHeight / 2;
    }

    private int columnOffset(int col)
    {
        return col * (tileWidth - tileOverlap);
    }

    /**
     * Math.abs makes negative odd columns, such as -1, shift down too, matching how paint walks
     * columns left of the map.
     */
    private int rowOffset(int col, int row)
    {
        int ofs = row * tileHeight;
        if(Math.abs(col) % 2 == 1)
            ofs += tileHeight / 2;
        return ofs;
    }

    public final int getNodeX(Intersection node)
    {
        return x + offsetX / 1024 / 100 + nodeXOffset(node);
    }

    public final int getNodeY(Intersection node)
    {
        return y + offsetY / 1024 / 100 + nodeYOffset(node);
    }

    /**
     * Corners are numbered clockwise from the top-left: 0 top-left, 1 top-right, 2 right, 3
     * bottom-right, 4 bottom-left and 5 left. The two cases here together with nodeYOffset place
     * each corner on the tile outline; corner 5 adds nothing and sits on the tile's left edge.
     */
    private int nodeXOffset(Intersection node)
    {
        int ofs = columnOffset(node.getCol());
        switch(node.getCorner())
        {
        case 0: // '\0'
        case 4: // '\004'
            ofs += tileOverlap;
            break;

        case 1: // '\001'
        case 3: // '\003'
            ofs += tileWidth - tileOverlap;
            break;

        case 2: // '\002'
            ofs += tileWidth;
            break;
        }
        return ofs;
    }

    private int nodeYOffset(Intersection node)
    {
        int ofs = rowOffset(node.getCol(), node.getRow());
        switch(node.getCorner())
        {
        case 2: // '\002'
        case 5: // '\005'
            ofs += tileHeight >> 1;
            break;

        case 3: // '\003'
        case 4: // '\004'
            ofs += tileHeight;
            break;

        case 0: // '\0'
        case 1: // '\001'
        default:
            break;
        }
        return ofs;
    }

    /**
     * Turns a wanted offset into targetOffsetX and targetOffsetY. On an axis where the map, plus a
     * margin of two thirds of a tile, fits in the viewport, the map is centred. Otherwise the
     * target is clamped so the map edge can pull in at most a third of a tile past the viewport
     * edge.
     */
    private void clampView(int targetX, int targetY, boolean centered)
    {
        int stepX = tileWidth / 3;
        int stepY = tileHeight / 3;
        int maxCenterX;
        int maxCenterY;
        // In overview with a game priority of 2 or less, the fit test uses a smaller extent: the
        // map width minus two tiles, and the height minus one and a half tiles. The map is
        // therefore centred sooner. For example, a 226-pixel map with 40-pixel tiles tests as 146
        // and is centred in a 240-pixel view at offset (240 - 226) / 2 = 7.
        if(!zoomed && GameFlow.getGame().getPriority() <= 2)
        {
            maxCenterX = getMapLeft() - 2 * tileWidth;
            maxCenterY = getMapTop() - (3 * tileHeight) / 2;
        } else
        {
            maxCenterX = getMapLeft() + stepX * 2;
            maxCenterY = getMapTop() + stepY * 2;
        }
        if(maxCenterX < width)
        {
            targetOffsetX = (width - getMapLeft()) / 2;
        } else
        {
            int minX = -getMapLeft() + width - stepX;
            int maxX = stepX;
            int clampedX = Math.max(minX, Math.min(maxX, targetX));
            // When centring, the x target only moves if the new one is more than a third of a tile
            // away. Small focus changes then do not nudge the view sideways. Drags always apply.
            if(!centered || Math.abs(targetOffsetX - clampedX) > stepX)
                targetOffsetX = clampedX;
        }
        if(maxCenterY < height)
        {
            targetOffsetY = ((height - getMapTop()) - tileHeight / 2) / 2;
        } else
        {
            int minY = -getMapTop() + height - stepY;
            int maxY = stepY;
            targetOffsetY = Math.max(minY, Math.min(maxY, targetY));
        }
    }

    /**
     * Sets the target so the tile centre lands in the middle of the viewport, which gives an
     * offset of half the width minus the tile's centre offset. The tile also becomes the focus
     * that zoom changes re-centre on.
     */
    public final void centerOnTile(Hex tile)
    {
        clampView(-(columnOffset(tile.col) + tileWidth / 2 - width / 2), -(rowOffset(tile.col, tile.row) + tileHeight / 2 - height / 2), true);
        focusObject = tile;
    }

    public final void centerOnNode(Intersection node)
    {
        clampView(-(nodeXOffset(node) - width / 2), -(nodeYOffset(node) - height / 2), true);
        focusObject = node;
    }

    /**
     * Centres on the midpoint between the edge's two end nodes.
     */
    public final void centerOnEdge(TrackState edge)
    {
        int midX = (nodeXOffset(edge.getSlot(0)) + nodeXOffset(edge.getSlot(1))) / 2;
        int midY = (nodeYOffset(edge.getSlot(0)) + nodeYOffset(edge.getSlot(1))) / 2;
        clampView(-(midX - width / 2), -(midY - height / 2), true);
        focusObject = edge;
    }

    /**
     * Only acts on a 7 by 7 board, where the middle tile is at column 3, row 3.
     */
    public final void centerOnBoardCenter()
    {
        if(board.columns == 7 && board.rows == 7)
        {
            Hex center = board.tileAt(board.columns >> 1, board.rows >> 1);
            centerOnTile(center);
        }
    }

    /**
     * Moves the target opposite to the drag, scaled by the tick time and divided by the board's
     * column or row count. After clamping, the hex under the viewport centre becomes the focus, so
     * a zoom change after the drag stays over the same area. That lookup ignores the half-tile
     * shift of odd columns.
     */
    public final void dragBy(int dx, int dy)
    {
        int newTargetX = (int)(targetOffsetX - (dx * GameCanvas.tickTime) / board.columns);
        int newTargetY = (int)(targetOffsetY - (dy * GameCanvas.tickTime) / board.rows);
        clampView(newTargetX, newTargetY, false);
        int col = (-targetOffsetX + width / 2) / (zoomTileImages[0].getWidth() - tileOverlap);
        int row = (-targetOffsetY + height / 2) / zoomTileImages[0].getHeight();
        Hex hex = board.tileAt(col, row);
        if(hex != null)
            focusObject = hex;
    }

    /**
     * Reports motion until both offsets are within one pixel of their targets and both scroll
     * velocities are zero.
     */
    public final boolean isMoving()
    {
        return Math.abs(targetOffsetX - offsetX / 1024 / 100) > 1
            || Math.abs(targetOffsetY - offsetY / 1024 / 100) > 1
            || scrollVelocityX != 0
            || scrollVelocityY != 0;
    }

    /**
     * The third argument ends up in showEdgeHighlights and the fourth in showPlacementMarks.
     * setEdgeHighlights also writes showEdgeHighlights, so whichever of the two is called last
     * decides it.
     */
    public final void setHighlights(Vector highlightedNodes, boolean showHighlights, boolean priority, boolean pulse)
    {
        highlightedVertices = highlightedNodes;
        this.showHighlights = showHighlights;
        showEdgeHighlights = priority;
        showPlacementMarks = pulse;
    }

    /**
     * The state stored here replaces each highlighted edge's own state when drawing. A value of -1
     * (set by clearSelection) means each edge keeps its own state for the glow.
     */
    public final void setEdgeHighlights(Vector edges, int state, boolean pulse)
    {
        highlightedEdges = edges;
        highlightedEdgeIndex = state;
        showEdgeHighlights = pulse;
    }

    public final void setMarkedTiles(Vector tiles)
    {
        markedTiles = tiles;
    }

    public final void setSelection(Object obj, int playerIndex)
    {
        selectedObject = obj;
        this.playerIndex = playerIndex;
    }

    /**
     * Leaves the pending placement untouched; clearPending resets that separately.
     */
    public final void clearSelection()
    {
        highlightedVertices = null;
        highlightedEdges = null;
        highlightedEdgeIndex = -1;
        markedTiles = null;
        selectedObject = null;
    }

    /**
     * The pendingMode values are read by paint and paintRoads: 0 draws image 0 of the player's
     * piece set at the node, 1 draws image 1, 2 and 5 draw an edge, 11 bounces the harbor marker
     * at that node, and -1 draws nothing. Every pending piece blinks, because it is drawn only on
     * even blink frames.
     */
    public final void setPendingNode(Intersection node, int playerIndex)
    {
        pendingObject = node;
        pendingMode = 0;
        this.playerIndex = playerIndex;
    }

    public final void setPendingNodeAlt(Intersection node, int playerIndex)
    {
        pendingObject = node;
        pendingMode = 1;
        this.playerIndex = playerIndex;
    }

    /**
     * An edge with state 0 becomes mode 2, and any other state becomes mode 5. Both are drawn the
     * same way by paintRoads, with the edge's own state.
     */
    public final void setPendingEdge(TrackState edge, int playerIndex)
    {
        pendingObject = edge;
        pendingMode = edge.getState() != 0 ? 5 : 2;
        this.playerIndex = playerIndex;
    }

    public final void setPendingPlacement(Intersection node)
    {
        PacketHandler.requireTrue(true);
        pendingObject = node;
        pendingMode = 11;
    }

    public final void clearPending()
    {
        pendingObject = null;
        pendingMode = -1;
    }

    /**
     * Returns the distance still covered if the velocity drops by one step per tick until it
     * reaches zero: the sum pending + (pending - speed) + ... while positive. With velocity 3s and
     * step s, that is 3s + 2s + s = 6s. updateAnimation compares this with the remaining distance
     * to decide when to start braking. A negative velocity yields 0; the caller negates both sides
     * to handle motion the other way.
     */
    private static int accumulateScroll(int pending)
    {
        if(pending < 0)
            return 0;
        int total = 0;
        // This must match the step in updateAnimation, so the predicted braking distance equals
        // the real one.
        int speed = (int)((GameCanvas.tickTime * 1024 * 100 * (long)GameCanvas.screenWidth) / 11264L);
        for(; pending > 0; pending -= speed)
            total += pending;

        return total;
    }

    /**
     * Runs once per tick, before painting. It handles the delayed zoom restore, advances animation
     * time and the background drifts, eases the scroll, and steps the blink counter every 100 ms.
     */
    public final void updateAnimation()
    {
        if(zoomCounter > 0)
            if(zoomCounter == 3)
            {
                if(zoomed != previousZoomed)
                    applyZoomLevel(previousZoomed);
                zoomCounter = 0;
            }
            else
            {
                zoomCounter++;
            }
        animTime += GameCanvas.tickTime;
        if(animTime >= 0xffffffffffffffL)
            animTime -= 0xffffffffffffffL;
        // The animal and cloud drift only runs while zoomed and muted with both images loaded, the
        // same condition paintBackground uses to draw them.
        if(zoomed && GameSettings.isMuted() && animalImages != null && cloudImage != null)
        {
            int margin = animalImages[0].getWidth() >> 1;
            // Bounds are scaled by 10/8 because paintBackground draws the animal at 1.25 times the
            // board scroll. The animal moves left and down, and wraps from past the left edge to
            // the right and from past the bottom to the top.
            int minY = ((-GameCanvas.centerY - margin) * 10 * 1024 * 100) / 8;
            int maxY = ((getMapTop() + GameCanvas.centerY + margin) * 10 * 1024 * 100) / 8;
            int minX = ((-GameCanvas.centerX - margin) * 10 * 1024 * 100) / 8;
            int maxX = (((getMapLeft() + GameCanvas.centerX) + margin) * 10 * 1024 * 100) / 8;
            if(waveX < minX)
                waveX = maxX;
            if(waveY > maxY)
                waveY = minY;
            waveX = (int)((long)waveX - (GameCanvas.tickTime * 1024 * 100) / 50L);
            waveY = (int)((long)waveY + (GameCanvas.tickTime * 1024 * 100) / 50L);
            int cloudMarginX = cloudImage.getWidth() >> 1;
            int cloudMarginY = cloudImage.getHeight() >> 1;
            // Cloud bounds are divided by the row or column count because paintBackground moves
            // clouds at offset * 10 / rows or columns. A cloud leaving the left edge re-enters at
            // the right at a random height.
            minY = ((-GameCanvas.centerY + cloudMarginY) * 10 * 1024 * 100) / board.rows;
            maxY = (((getMapTop() + GameCanvas.centerY) - cloudMarginY) * 10 * 1024 * 100) / board.rows;
            minX = ((-GameCanvas.centerX - cloudMarginX) * 10 * 1024 * 100) / board.columns;
            maxX = (((getMapLeft() + GameCanvas.centerX) + cloudMarginX) * 10 * 1024 * 100) / board.columns;
            for(int idx = 0; idx < 8; idx++)
            {
                if(cloudX[idx] < minX)
                {
                    cloudX[idx] = maxX;
                    cloudY[idx] = Board.rng.nextInt(maxY - minY) + minY;
                }
                cloudX[idx] = (int)((long)cloudX[idx] - (GameCanvas.tickTime * 1024 * 100 * (long)GameCanvas.screenWidth) / (long)cloudSpeed[idx] / 176L);
            }

        }
        // Per axis, the easing accelerates by one step per tick while the remaining distance
        // exceeds the braking distance at the current velocity, and decelerates otherwise.
        // Whenever the next move would overshoot, it snaps to the target with zero velocity. The
        // result is a trapezoid-shaped scroll that ends exactly on the target.
        int step = (int)((GameCanvas.tickTime * 1024 * 100 * (long)GameCanvas.screenWidth) / 11264L);
        int remainX;
        if((remainX = targetOffsetX * 1024 * 100 - offsetX) > accumulateScroll(scrollVelocityX))
        {
            scrollVelocityX += step;
            if(remainX < scrollVelocityX)
            {
                scrollVelocityX = 0;
                offsetX = targetOffsetX * 1024 * 100;
            }
        } else
        if(remainX < -accumulateScroll(-scrollVelocityX))
        {
            scrollVelocityX -= step;
            if(remainX > scrollVelocityX)
            {
                scrollVelocityX = 0;
                offsetX = targetOffsetX * 1024 * 100;
            }
        } else
        if(scrollVelocityX > 0)
        {
            scrollVelocityX -= step;
            if(remainX < scrollVelocityX)
            {
                scrollVelocityX = 0;
                offsetX = targetOffsetX * 1024 * 100;
            }
        } else
        if(scrollVelocityX < 0)
        {
            scrollVelocityX += step;
            if(remainX > scrollVelocityX)
            {
                scrollVelocityX = 0;
                offsetX = targetOffsetX * 1024 * 100;
            }
        }
        offsetX += scrollVelocityX;
        int remainY;
        if((remainY = targetOffsetY * 1024 * 100 - offsetY) > accumulateScroll(scrollVelocityY))
        {
            scrollVelocityY += step;
            if(remainY < scrollVelocityY)
            {
                scrollVelocityY = 0;
                offsetY = targetOffsetY * 1024 * 100;
            }
        } else
        if(remainY < -accumulateScroll(-scrollVelocityY))
        {
            scrollVelocityY -= step;
            if(remainY > scrollVelocityY)
            {
                scrollVelocityY = 0;
                offsetY = targetOffsetY * 1024 * 100;
            }
        } else
        if(scrollVelocityY > 0)
        {
            scrollVelocityY -= step;
            if(remainY < scrollVelocityY)
            {
                scrollVelocityY = 0;
                offsetY = targetOffsetY * 1024 * 100;
            }
        } else
        if(scrollVelocityY < 0)
        {
            scrollVelocityY += step;
            if(remainY > scrollVelocityY)
            {
                scrollVelocityY = 0;
                offsetY = targetOffsetY * 1024 * 100;
            }
        }
        offsetY += scrollVelocityY;
        // frameCounter runs 0, 1, 2, 3 and back down 2, 1, 0 in 100 ms steps. blinkOn turns off on
        // reaching 3 and on again on reaching 0, so each half of the blink lasts 300 ms.
        tickTimer += GameCanvas.tickTime;
        if(tickTimer >= 100L)
        {
            tickTimer = 0L;
            if(blinkOn)
            {
                if(++frameCounter == 3)
                    blinkOn = false;
            } else
            if(--frameCounter == 0)
                blinkOn = true;
        }
    }

    /**
     * Draws in layers: tiles; roads and highlighted edges that lie under pieces; marked tiles; the
     * two node-piece layers with their pending pieces; highlighted nodes; roads that lie over
     * pieces, when zoomed; and finally harbor markers. Changing the order changes which images
     * cover which.
     */
    protected final void paint()
    {
        Vector players = GameFlow.getGame().getPlayers();
        int columnStep = tileWidth - tileOverlap;
        // Java division truncates toward zero, so a positive offset needs one extra row above. For
        // example, an offset of 10 with 36-pixel tiles gives row 0 at y 10; the adjustment makes
        // it row -1 at y -26, which fills the gap at the top. An offset of -50 gives row 1 at y
        // -14 with no adjustment.
        int tileRow = -(offsetY / 1024 / 100) / tileHeight;
        int tileY = (offsetY / 1024 / 100) % tileHeight;
        if(offsetY / 1024 / 100 > 0)
        {
            tileRow--;
            tileY -= tileHeight;
        }
        int tileCol = -(offsetX / 1024 / 100) / columnStep;
        int tileX = (offsetX / 1024 / 100) % columnStep;
        // Columns overlap, so the column to the left can still show its overlapping strip. These
        // two checks step back one more column in that case.
        if((-(offsetX / 1024 / 100) - tileOverlap) / columnStep < tileCol)
        {
            tileCol--;
            tileX -= columnStep;
        }
        if(offsetX / 1024 / 100 + tileOverlap > 0)
        {
            tileCol--;
            tileX -= columnStep;
        }
        // odd columns are shifted down by half a tile
        int shiftedOffsetY = offsetY / 1024 / 100 + tileHeight / 2;
        int tileRowCount = -shiftedOffsetY / tileHeight;
        // offsetTileY is the first row position for odd columns; tileY is used for even ones.
        int offsetTileY = shiftedOffsetY % tileHeight;
        if(shiftedOffsetY > 0)
        {
            tileRowCount--;
            offsetTileY -= tileHeight;
        }
        int drawX = x + tileX;
        // Walks columns and rows until the drawing passes the right and bottom edges of the
        // viewport. Cells outside the board get the animated base image of frame type 0.
        for(int column = 0; drawX < x + width; column++)
        {
            int drawY;
            int row;
            if(Math.abs(column + tileCol) % 2 == 1)
            {
                drawY = y + offsetTileY;
                row = tileRowCount;
            } else
            {
                drawY = y + tileY;
                row = tileRow;
            }
            for(int rowIndex = 0; drawY < y + height; rowIndex++)
            {
                Hex tile;
                if((tile = board.tileAt(column + tileCol, rowIndex + row)) == null)
                    drawTileBase(drawX, drawY);
                else
                if(tile.type == -2)
                {
                    Hex harbor = tile;
                    // A flagged tile of type -2 draws image 8 alone; other type -2 tiles get the
                    // base image plus extras.
                    if(harbor.hasFirstFlag())
                    {
                        canvas.drawImage(zoomTileImages[8], drawX, drawY, 20);
                    } else
                    {
                        drawTileBase(drawX, drawY);
                        if(zoomed)
                        {
                            // When zoomed, one overlay is drawn for each of the six directions
                            // whose neighbour is a tile of another type and not flagged. Overlay
                            // images for directions 0 to 5 sit at indices 6 to 11 of the harbor
                            // set.
                            for(int direction = 0; direction < 6; direction++)
                            {
                                Hex neighbor;
                                if((neighbor = board.neighborTile(harbor.col, harbor.row, direction)) != null && neighbor.type != -2 && !neighbor.hasFirstFlag())
                                    canvas.drawImage(zoomHarborImageSet[direction + 6], drawX, drawY, 20);
                            }

                        }
                        int centerX = drawX + (tileWidth >> 1);
                        int centerY = drawY + (tileHeight >> 1);
                        if(harbor.getMinX() != -1 && showBuildings)
                        {
                            canvas.drawImage(zoomHarborImageSet[harbor.getMinY()], drawX, drawY, 20);
                            int tokenType;
                            // A token type of 5 is drawn with icon 42 instead.
                            if((tokenType = harbor.getMinX()) == 5)
                                tokenType = 42;
                            canvas.drawImage(PlayerStatusBar.getTokenIcon(tokenType), centerX, centerY, 3);
                        }
                        if(harbor == board.getPirate() && showCursor)
                            canvas.drawImage(zoomTileImages[getFrameIndex(10, animTime)], centerX, centerY, 3);
                    }
                } else
                {
                    if(tile.hasFirstFlag())
                        canvas.drawImage(zoomTileImages[8], drawX, drawY, 20);
                    else
                    {
                        // The frame type is the tile type plus 2, so type -2 would be frame type
                        // 0. The time offset (col + row * 16) << 16 shifts each tile's animation
                        // phase; for example, column 1, row 2 shifts it by 33 * 65536 ms, so
                        // neighbouring tiles do not animate in step.
                        int frameType = tile.type - -2;
                        long offset = animTime + (tile.col + (tile.row << 4) << 16);
                        canvas.drawImage(zoomTileImages[getFrameIndex(frameType, offset)], drawX, drawY, 20);
                        int centerX = drawX + (tileWidth >> 1);
                        int centerY = drawY + (tileHeight >> 1);
                        // The robber's tile draws animation type 9 on top, and draws the state
                        // icon only when details are shown. Any other tile draws the icon for
                        // states of 2 or more when showOtherPorts is set.
                        if(tile == board.getRobber())
                        {
                            if(showSelfToken)
                                canvas.drawImage(zoomTileImages[getFrameIndex(9, animTime)], centerX, centerY, 3);
                            if(showDetails && tile.getState() >= 2)
                                canvas.drawImage(PlayerStatusBar.getPlayerIcon(tile.getState()), centerX, centerY, 3);
                        } else
                        if(tile.getState() >= 2 && showOtherPorts)
                            canvas.drawImage(PlayerStatusBar.getPlayerIcon(tile.getState()), centerX, centerY, 3);
                    }
                }
                drawY += tileHeight;
            }

            drawX += columnStep;
        }

        paintRoads(players, false);
        if(highlightedEdges != null)
            paintEdgeTokens(false);
        if(markedTiles != null)
        {
            Image chipImages[];
            // This glow set is null when frameCounter is 3, so the chips vanish for that blink
            // frame. Image 0 marks the selected tile and image 1 the others.
            if((chipImages = chipsGlowImages[frameCounter]) != null)
            {
                for(int i = 0; i < markedTiles.size(); i++)
                {
                    Hex tile;
                    int row = (tile = (Hex)markedTiles.elementAt(i)) != selectedObject ? 1 : 0;
                    canvas.drawImage(chipImages[row], getTileX(tile.col), getTileY(tile.col, tile.row), 3);
                }

            }
            // Expects selectedObject to be a Hex whenever marked tiles are set. The symbol sits
            // one chip height above the tile centre.
            if(blinkOn)
                canvas.drawImage(CatanCanvas.getSymbolImage(17), getTileX(((Hex)selectedObject).col), getTileY(((Hex)selectedObject).col, ((Hex)selectedObject).row) - chipsGlowImages[0][0].getHeight(), 3);
        }
        // Each player's index in the players vector selects that player's piece images. Children
        // use image 0 and detached nodes image 1.
        for(int i = 0; i < players.size(); i++)
        {
            Entity player;
            Vector vertices = (player = (Entity)players.elementAt(i)).getChildren();
            for(int j = 0; j < vertices.size(); j++)
            {
                Intersection node;
                canvas.drawImage(pieceImages[i][0], getNodeX(node = (Intersection)vertices.elementAt(j)), getNodeY(node), 3);
            }

        }

        if(pendingMode == 0 && frameCounter % 2 == 0)
        {
            Intersection node = (Intersection)pendingObject;
            canvas.drawImage(pieceImages[playerIndex][0], getNodeX(node), getNodeY(node), 3);
        }
        for(int i = 0; i < players.size(); i++)
        {
            Entity p;
            Vector detached = (p = (Entity)players.elementAt(i)).getDetached();
            for(int j = 0; j < detached.size(); j++)
            {
                Intersection node;
                canvas.drawImage(pieceImages[i][1], getNodeX(node = (Intersection)detached.elementAt(j)), getNodeY(node), 3);
            }

        }

        if(pendingMode == 1 && frameCounter % 2 == 0)
        {
            Intersection node = (Intersection)pendingObject;
            canvas.drawImage(pieceImages[playerIndex][1], getNodeX(node), getNodeY(node), 3);
        }
        if(highlightedVertices != null)
        {
            for(int i = 0; i < highlightedVertices.size(); i++)
            {
                Intersection node;
                int nx = getNodeX(node = (Intersection)highlightedVertices.elementAt(i));
                int ny = getNodeY(node);
                // Image 1 is used for an occupied, visited node, or for the selected node when
                // showHighlights is set; otherwise image 0. Non-selected nodes add 10 to pick the
                // second group of glow frames.
                int tokenIdx = node.hasPlayer() && node.isVisited() || showHighlights && node == selectedObject ? 1 : 0;
                // A preview piece is drawn only on the selected node, and only if it is empty or
                // highlights are shown.
                if(node == selectedObject && (!node.hasPlayer() || showHighlights))
                    canvas.drawImage(pieceImages[playerIndex][tokenIdx], nx, ny, 3);
                if(node != selectedObject)
                    tokenIdx += 10;
                Image images[];
                if((images = pieceGlowImages[frameCounter]) != null)
                    canvas.drawImage(images[tokenIdx], nx, ny, 3);
                if(node != selectedObject && showPlacementMarks)
                {
                    // The two arrow symbols flank the node at one piece width and move toward it
                    // with CatanCanvas.blinkPhase.
                    canvas.drawImage(CatanCanvas.getSymbolImage(13), (nx - pieceImages[0][0].getWidth()) + CatanCanvas.blinkPhase, ny, 10);
                    canvas.drawImage(CatanCanvas.getSymbolImage(12), (nx + pieceImages[0][0].getWidth()) - CatanCanvas.blinkPhase, ny, 6);
                }
                if(showEdgeHighlights && node == selectedObject && blinkOn)
                    canvas.drawImage(CatanCanvas.getSymbolImage(17), nx, ny - pieceImages[0][0].getHeight() / 2, 3);
            }

        }
        // The second road pass only exists when zoomed; in overview, isEdgeVisible puts every edge
        // in the first pass.
        if(zoomed)
        {
            paintRoads(players, true);
            if(highlightedEdges != null)
                paintEdgeTokens(true);
        }
        byte harborEntries[][];
        // Each harbor entry is a column, row and corner. A marker is drawn at that corner's node
        // unless all three of the node's stones are flagged.
        if((harborEntries = board.getHarbors()) != null)
        {
            for(int i = 0; i < harborEntries.length; i++)
            {
                Hex tile;
                Intersection node;
                if((tile = board.tileAt(harborEntries[i][0], harborEntries[i][1])) != null && (!(node = tile.getField(harborEntries[i][2])).getStone(0).hasFirstFlag() || !node.getStone(1).hasFirstFlag() || !node.getStone(2).hasFirstFlag()))
                {
                    int inset = 0;
                    if(pendingMode == 11 && node == pendingObject)
                    {
                        // The bounce advances one waveOffsets entry every 40 ms, so the 16 entries
                        // repeat every 640 ms. Each entry is a percentage of the marker height;
                        // for example, animTime 200 gives index 5, which is 80 percent.
                        int index = (int)(animTime / 40L) % waveOffsets.length;
                        inset = (waveOffsets[index] * zoomTileImages[11].getHeight()) / 100;
                    }
                    canvas.drawImage(zoomTileImages[getFrameIndex(11, animTime)], getNodeX(node), getNodeY(node) - inset, 3);
                }
            }

        }
    }

    /**
     * Draws only while zoomed and muted. The clip is narrowed to the board area and then reset to
     * the whole screen, so the call leaves a full-screen clip whatever it was before.
     */
    public final void paintBackground()
    {
        if(zoomed && GameSettings.isMuted())
        {
            canvas.setClip(0, y, width, height);
            // The animal cycles through its first three frames, 300 ms each, and moves 1.25 times
            // as fast as the board scroll plus its own drift.
            if(animalImages != null)
                canvas.drawImage(animalImages[0 + (int)((animTime / 300L) % 3L)], (offsetX * 10 / 8 + waveX) / 1024 / 100, (offsetY * 10 / 8 + waveY) / 1024 / 100, 3);
            if(cloudImage != null)
            {
                for(int idx = 0; idx < 8; idx++)
                {
                    int sx = (offsetX * 10 / board.columns + cloudX[idx]) / 1024 / 100;
                    int sy = (offsetY * 10 / board.rows + cloudY[idx]) / 1024 / 100;
                    int margin = cloudImage.getWidth() >> 1;
                    int marginY = cloudImage.getHeight() >> 1;
                    // A cloud is drawn only if its box overlaps the screen.
                    if(sx + margin > 0 && sx - margin < GameCanvas.screenWidth && sy + marginY > 0 && sy - marginY < GameCanvas.screenHeight)
                        canvas.drawImage(cloudImage, sx, sy, 3);
                }

            }
            canvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Draws every player's roads that belong to the requested pass, then the blinking pending
     * edge, if any, in the same pass.
     */
    private void paintRoads(Vector players, boolean detailsOnly)
    {
        for(int i = 0; i < players.size(); i++)
        {
            Entity player;
            Vector slots = (player = (Entity)players.elementAt(i)).getSlots();
            for(int j = 0; j < slots.size(); j++)
            {
                TrackState edge;
                if(isEdgeVisible(edge = (TrackState)slots.elementAt(j), detailsOnly))
                    drawEdge(edge, edge.getState(), pieceImages[i], 0, false);
            }

        }

        if(pendingMode == 2 || pendingMode == 5)
        {
            TrackState edge = (TrackState)pendingObject;
            if(isEdgeVisible(edge, detailsOnly) && frameCounter % 2 == 0)
                drawEdge(edge, edge.getState(), pieceImages[playerIndex], 0, false);
        }
    }

    /**
     * Decides which paint pass draws an edge: true for the requested pass. Zoomed edges with a
     * nonzero state default to the later pass, over the pieces. If an end node holds a piece, the
     * edge moves to the earlier pass when that piece is on the lower end on screen, so the piece
     * covers the road. For a level edge, it moves when its second linked tile exists and is not of
     * type -2.
     */
    private boolean isEdgeVisible(TrackState edge, boolean detailsOnly)
    {
        if(edge.getState() != 0 && zoomed)
        {
            boolean shouldShow = true;
            Intersection n0 = edge.getSlot(0);
            Intersection n1 = edge.getSlot(1);
            if(n0.hasPlayer() || n1.hasPlayer())
            {
                int ny0 = getNodeY(n0);
                int ny1 = getNodeY(n1);
                if(ny0 < ny1)
                    shouldShow = !n1.hasPlayer();
                else
                if(ny0 > ny1)
                {
                    shouldShow = !n0.hasPlayer();
                } else
                {
                    Hex tile;
                    if((tile = edge.getLink(1)) != null && tile.type != -2)
                        shouldShow = false;
                }
            }
            return detailsOnly == shouldShow;
        } else
        {
            return !detailsOnly;
        }
    }

    /**
     * The selected edge, if it has no owner, first gets a preview piece in the player's colours.
     * Every visible highlighted edge then gets a glow: offset 0 for the selected edge and 10 for
     * the others, with a blinking symbol when edge highlights are on and the edge is selected.
     */
    private void paintEdgeTokens(boolean detailsOnly)
    {
        for(int i = 0; i < highlightedEdges.size(); i++)
        {
            TrackState edge;
            if(isEdgeVisible(edge = (TrackState)highlightedEdges.elementAt(i), detailsOnly))
            {
                if(edge == selectedObject && !edge.hasOwner())
                    drawEdge(edge, highlightedEdgeIndex, pieceImages[playerIndex], 0, false);
                Image glowImgs[];
                if((glowImgs = pieceGlowImages[frameCounter]) != null)
                    drawEdge(edge, highlightedEdgeIndex != -1 ? highlightedEdgeIndex : edge.getState(), glowImgs, edge == selectedObject ? 0 : 10, showEdgeHighlights && edge == selectedObject && blinkOn);
            }
        }

    }

    /**
     * Takes the time modulo the animation's cycle length and subtracts frame durations until the
     * remainder fits. For zoomed type 0, with 400 ms frames, a time of 900 leaves 500 then 100,
     * which is frame 2 and image 13. A remainder exactly equal to a frame's duration still counts
     * as that frame.
     */
    private int getFrameIndex(int animationType, long time)
    {
        int tick = (int)(time % (long)cycleLengths[animationType]);
        int frameIdx;
        for(frameIdx = 0; tick > frameTimes[animationType][frameIdx]; frameIdx++)
            tick -= frameTimes[animationType][frameIdx];

        return frameIndex[animationType][frameIdx];
    }

    private void drawTileBase(int x, int y)
    {
        canvas.drawImage(zoomTileImages[getFrameIndex(0, animTime)], x, y, 20);
    }

    /**
     * Saves the caller's clip, limits drawing to the board area, and restores the clip afterward,
     * so it can be called outside paint. The piece is drawn with image 1 when selected and image 0
     * otherwise; glow is drawn unless the blink frame has none, and the symbol only appears while
     * blinkOn is true.
     */
    public final void highlightNode(Intersection node, boolean isSelected, boolean hidePulse, int playerIndex)
    {
        int cx = canvas.getClipX();
        int cy = canvas.getClipY();
        int cw = canvas.getClipWidth();
        int ch = canvas.getClipHeight();
        canvas.setClip(x, y, width, height);
        int nx = getNodeX(node);
        int ny = getNodeY(node);
        canvas.drawImage(pieceImages[playerIndex][isSelected ? 1 : 0], nx, ny, 3);
        Image glowImgs[];
        if((glowImgs = pieceGlowImages[frameCounter]) != null)
            canvas.drawImage(glowImgs[isSelected ? 1 : 0], nx, ny, 3);
        if(!hidePulse && blinkOn)
            canvas.drawImage(CatanCanvas.getSymbolImage(16), nx, ny, 3);
        canvas.setClip(cx, cy, cw, ch);
    }

    /**
     * Uses tile images 10 or 9 and glow images 9 or 8 depending on selection, and also restores
     * the caller's clip.
     */
    public final void highlightTile(Hex tile, boolean hideGlow, boolean showGlow, boolean isSelected)
    {
        int cx = canvas.getClipX();
        int cy = canvas.getClipY();
        int cw = canvas.getClipWidth();
        int ch = canvas.getClipHeight();
        canvas.setClip(x, y, width, height);
        int tx = getTileX(tile.col);
        int ty = getTileY(tile.col, tile.row);
        canvas.drawImage(zoomTileImages[isSelected ? 10 : 9], tx, ty, 3);
        Image glowImgs[];
        if(showGlow && (glowImgs = pieceGlowImages[frameCounter]) != null)
            canvas.drawImage(glowImgs[isSelected ? 9 : 8], tx, ty, 3);
        if(!hideGlow && blinkOn)
            canvas.drawImage(CatanCanvas.getSymbolImage(16), tx, ty, 3);
        canvas.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws one road image at the midpoint of its two nodes. Images 2, 3 and 4 are used for state
     * 0 and 5, 6 and 7 for state 1 (flat, rising and falling); offset selects the glow group.
     */
    private void drawEdge(TrackState edge, int state, Image images[], int offset, boolean isSelected)
    {
        Intersection n0 = edge.getSlot(0);
        Intersection n1 = edge.getSlot(1);
        int x0 = getNodeX(n0);
        int y0 = getNodeY(n0);
        int x1 = getNodeX(n1);
        int y1 = getNodeY(n1);
        int midX = x0 + x1 >> 1;
        int midY = y0 + y1 >> 1;
        int horiz = 2;
        int up = 3;
        int down = 4;
        if(state == 1)
        {
            horiz = 5;
            up = 6;
            down = 7;
            // When zoomed, state-1 edges between two tiles, the second not of type -2, are nudged:
            // up by an eighth of a tile width if both tiles share a column, otherwise sideways by
            // a sixteenth, away from the second tile's side.
            if(zoomed)
            {
                Hex t0 = edge.getLink(0);
                Hex t1 = edge.getLink(1);
                if(t0 != null && t1 != null && t1.type != -2)
                    if(t0.col == t1.col)
                        midY -= zoomTileImages[0].getWidth() / 8;
                    else
                    if(t0.col < t1.col)
                        midX -= zoomTileImages[0].getWidth() / 16;
                    else
                    if(t0.col > t1.col)
                        midX += zoomTileImages[0].getWidth() / 16;
            }
        }
        int idx = 0;
        if(y0 == y1)
            idx = horiz;
        else
        if(y0 < y1 && x0 > x1 || y0 > y1 && x0 < x1)
            idx = up;
        else
        if(y0 < y1 && x0 < x1 || y0 > y1 && x0 > x1)
            idx = down;
        canvas.drawImage(images[idx + offset], midX, midY, 3);
        if(isSelected)
            canvas.drawImage(CatanCanvas.getSymbolImage(17), midX, midY, 3);
    }

    /**
     * Holds the grid, tile lookup, robber, pirate and harbor list that every draw reads.
     */
    private final Board2 board;
    private Vector highlightedVertices;
    private Vector highlightedEdges;
    /**
     * Replacement state for drawing highlighted edges; -1 means each edge uses its own.
     */
    private int highlightedEdgeIndex;
    private Vector markedTiles;
    /**
     * May be a Hex, Intersection or TrackState. Paint compares it by identity against each
     * highlighted item.
     */
    private Object selectedObject;
    private boolean showHighlights;
    private boolean showEdgeHighlights;
    private boolean showPlacementMarks;
    /**
     * Selects which player's piece images the preview and pending pieces use.
     */
    private int playerIndex;
    private boolean showDetails;
    /**
     * The tile images for the current zoom level, set by setTileImages.
     */
    private Image zoomTileImages[];
    private Image zoomHarborImageSet[];
    /**
     * Indexed by player, then by image; swapped by applyZoomLevel.
     */
    private Image pieceImages[][];
    /**
     * Indexed by blink frame; entry 3 stays null.
     */
    private Image pieceGlowImages[][];
    /**
     * All three tile dimensions come from the current tile set and drive every position computed
     * here.
     */
    private int tileWidth;
    private int tileHeight;
    private int tileOverlap;
    // scroll offsets are fixed point, scaled by 1024 * 100
    private int offsetX;
    private int offsetY;
    /**
     * The last object centred on or dragged over; zoom changes re-centre on it.
     */
    private Object focusObject;
    /**
     * Targets are in whole pixels, unlike offsetX and offsetY.
     */
    private int targetOffsetX;
    private int targetOffsetY;
    /**
     * Per-tick change of the offset, in fixed point; its sign is the direction of motion.
     */
    private int scrollVelocityX;
    private int scrollVelocityY;
    private boolean zoomed;
    private boolean previousZoomed;
    private boolean dragging;
    /**
     * 0 when idle; from 1 to 3 while waiting to restore the zoom after a drag.
     */
    private int zoomCounter;
    private Object pendingObject;
    /**
     * -1 when no placement is pending.
     */
    private int pendingMode;
    private boolean blinkOn;
    private long tickTimer;
    /**
     * Runs from 0 to 3 and back; it indexes the glow sets and gates the pending blink on even
     * values.
     */
    private int frameCounter;
    private int cycleLengths[];
    private int frameIndex[][];
    private int frameTimes[][];
    /**
     * Milliseconds of animation time, advanced by each tick's tickTime.
     */
    private long animTime;
    /**
     * Fixed-point drift of the animal, added to the scaled scroll offset when drawing.
     */
    private int waveX;
    private int waveY;
    private final int cloudX[];
    private final int cloudY[];
    private final int cloudSpeed[];
    private boolean showOtherPorts;
    private boolean showBuildings;
    private boolean showSelfToken;
    private boolean showCursor;
    /**
     * Shared by every instance and filled by loadStageImages; index 0 is the full glow, 1 and 2
     * are faded copies.
     */
    private static final Image chipsGlowImages[][] = new Image[4][];
    private static Image fieldImages[];
    private static final Image overviewTokenImages[][] = new Image[4][];
    private static final Image overviewTokenGlowImages[][] = new Image[4][];
    private static Image harborImages[];
    private static Image zoomFieldImages[];
    private static final Image zoomTokenImages[][] = new Image[4][];
    private static final Image zoomTokenGlowImages[][] = new Image[4][];
    private static Image zoomHarborImages[];
    private static Image animalImages[];
    private static Image cloudImage;
    /**
     * For each of the 12 animation types in zoomed view, the tile image shown in each frame;
     * animationFrameTimes gives each frame's duration in milliseconds at the same positions.
     */
    private static final int animationFrameIndex[][] = {
        {
            0, 12, 13, 14
        }, {
            1, 19, 20, 19, 1, 19
        }, {
            2, 21, 22, 23, 2, 21, 22, 23
        }, {
            3, 28, 29, 30, 31, 32
        }, {
            4, 24, 25, 26, 27
        }, {
            5, 15, 16, 17, 18, 5, 18, 17, 18
        }, {
            6
        }, {
            7, 36, 37, 38
        }, {
            8
        }, {
            9, 33, 34, 33, 9, 35, 9, 33, 34, 33
        }, {
            10
        }, {
            11
        }
    };
    private static final int animationFrameTimes[][] = {
        {
            400, 400, 400, 400
        }, {
            1000, 500, 500, 500, 1000, 500
        }, {
            2000, 400, 400, 400, 400, 400, 400
        }, {
            200, 200, 200, 200, 200, 200
        }, {
            2000, 300, 300, 300, 300
        }, {
            1000, 500, 500, 500, 1000, 500, 500, 500, 1000
        }, {
            2000
        }, {
            400, 400, 400, 1000
        }, {
            2000
        }, {
            2000, 300, 300, 300, 1000, 2000, 1000, 300, 300, 300
        }, {
            2000
        }, {
            2000
        }
    };
    /**
     * The overview tables keep only the base animation of type 0; every other type shows one still
     * image.
     */
    private static final int overviewFrameIndex[][] = {
        {
            0, 12, 13, 14
        }, {
            1
        }, {
            2
        }, {
            3
        }, {
            4
        }, {
            5
        }, {
            6
        }, {
            7
        }, {
            8
        }, {
            9
        }, {
            10
        }, {
            11
        }
    };
    private static final int overviewFrameTimes[][] = {
        {
            400, 400, 400, 400
        }, {
            2000
        }, {
            2000
        }, {
            2000
        }, {
            2000
        }, {
            2000
        }, {
            2000
        }, {
            2000
        }, {
            2000
        }, {
            2000
        }, {
            2000
        }, {
            2000
        }
    };
    /**
     * Bounce heights, in percent of the marker height, for one up-and-down cycle of the pending
     * harbor marker.
     */
    private static final int waveOffsets[] = {
        0, 20, 40, 55, 70, 80, 90, 95, 100, 95, 
        90, 80, 70, 55, 40, 20
    };

}
