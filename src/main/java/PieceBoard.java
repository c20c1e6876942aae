/*
 * Holds one game's deck of tiles, the cursor into it, the open positions next to placed tiles and
 * the scoring state, and saves and restores all of it as bytes. The constructor builds the deck
 * for a mode and places the first tile at (0,0). connect links and scores a placed tile, and
 * commitPiece turns the free sides of that tile into open positions and advances the cursor. Most
 * loops visit only pieces 0 through cursor, the tiles drawn so far. The flags array is static, so
 * every instance and the static helpers read the flags of the most recently constructed board.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PieceBoard implements Tables {

    public static int MIN_DEPTH = 5;
    public static int STREAK_LIMIT = 7;
    public static int MODE_A = 0;
    public static int MODE_B = 0;
    /**
     * Index into flags of the switch that adds the twelve extra tile types, ids 24 to 35, to the
     * deck.
     */
    public static int EXTRA_INDEX = 1;
    
    /**
     * Deck in draw order; index 0 is the start tile, which the constructor places at the origin.
     */
    private RoutingCell[] pieces;
    /**
     * Count of tiles still to draw, cached as text by updateRemaining.
     */
    private String remaining;
    /**
     * Open positions (Hand) next to placed tiles, looked up by grid cell.
     */
    public java.util.Vector chains;
    /**
     * Index of the current tile; entries above it are still undrawn.
     */
    private int cursor;
    /**
     * Set by setAtEnd and cleared by commitPiece; while set, getRemaining and completedCount no
     * longer count the current tile as pending.
     */
    private boolean atEnd;
    public final int owner;
    private static boolean[] flags;
    public int minX, minY, maxX, maxY;
    private final MenuItem[] units;
    /**
     * -1 means no unit is selected, and selectedUnit then returns null.
     */
    private int selectedIndex = -1;
    private static final int[] indexSeq = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23};
    /**
     * Parallel to indexSeq: how many tiles of each type go into the standard deck, 71 in all.
     */
    private static final int[] pieceCounts = {2,4,1,3,5,2,1,3,2,3,3,3,2,3,2,3,1,3,2,1,8,9,4,1};
    private static final int[] extraIds = {24,25,26,27,28,29,30,31,32,33,34,35};
    /**
     * layoutA with layoutB form a fixed 19-tile deck used by mode 2, one tile per entry; layoutC
     * with layoutD form an 11-tile deck used by mode 3.
     */
    private static final int[] layoutA = {20,0,13,4,22,2,3,8,20,7,17,18,10,14,21,20,20,0,13};
    private static final int[] layoutB = {1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1};
    private static final int[] layoutC = {25,34,30,26,27,31,35,12,5,0,20};
    private static final int[] layoutD = {1,1,1,1,1,1,1,1,1,1,1};
    protected static int buildCount;
    private int peakChainCount;
    /**
     * Two tracked port values and the results recorded for them; a key of -1 tracks nothing, and a
     * result of 0 counts as not yet recorded.
     */
    private int firstKey, firstResult;
    private int secondKey, secondResult;
    private byte tickCount;
    /**
     * Progress through the two-phase sequence counted by updateStreak.
     */
    private byte streak;
    /**
     * Last bytes written by serialize, or null if writing failed.
     */
    private byte[] snapshot;
    
    /**
     * Clears the bounds, chains and scoring state for a new or freshly loaded board; pieces and
     * cursor are left as they are.
     */
    private void reset() {
        this.minX = 0;
        this.minY = 0;
        this.maxX = 0;
        this.maxY = 0;
        this.chains = new java.util.Vector();
        this.peakChainCount = 0;
        this.firstKey = -1;
        this.secondKey = -1;
        this.firstResult = 0;
        this.secondResult = 0;
        this.tickCount = 0;
        this.streak = 0;
        TileResolver.setGroupCount(this.units.length);
    }
    
    /**
     * Mode 1 only resets, leaving pieces and cursor for readState to fill. Modes 0, 2 and 3 build
     * a deck, put its first tile at (0,0) and mark that tile done with setAtEnd.
     */
    public PieceBoard(MenuItem[] u, int p, boolean[] f, int mode) {
        // Replaces the shared static flags, which every board and the static helpers then read.
        flags = f;
        this.units = u;
        this.owner = p;
        if(mode == 1) {
            reset();
            return;
        }
        if(mode == 0) {
            buildPieces(indexSeq, pieceCounts, 3, true, true);
        } else if(mode == 2) {
            buildPieces(layoutA, layoutB, 3, false, false);
        } else if(mode == 3) {
            buildPieces(layoutC, layoutD, extraIds[0], false, false);
        }
        pieces[0].isPlaced = true;
        pieces[0].setPosition(0, 0);
        this.cursor = 0;
        reset();
        setAtEnd();
    }
    
    /**
     * Fills pieces with the start tile or tiles, followed by counts[i] copies of each types[i].
     * Without extras the deck is one baseType tile plus the sum of counts: 1 + 71 = 72 for mode 0,
     * 1 + 19 = 20 for mode 2, 1 + 11 = 12 for mode 3. With extras the twelve extra ids take the
     * place of the single base tile, giving 12 + 71 = 83, which is why total adds extraIds.length
     * - 1.
     */
    private void buildPieces(int[] types, int[] counts, int baseType, boolean shuffle, boolean withExtra) {
        buildCount = 0;
        int total = 1;
        for(int i = 0; i < counts.length; i++) {
            total += counts[i];
        }
        boolean hasExtra = withExtra && flags[EXTRA_INDEX];
        if(withExtra && flags[EXTRA_INDEX]) {
            total += extraIds.length - 1;
        }
        this.pieces = new RoutingCell[total];
        int pos = 0;
        if(hasExtra) {
            for(int i = 0; i < extraIds.length; i++) {
                int t = extraIds[i];
                this.pieces[pos] = new RoutingCell(t);
                pos++;
            }
        }
        if(!flags[EXTRA_INDEX] || !withExtra) {
            this.pieces[pos] = new RoutingCell(baseType);
            pos++;
        }
        for(int i = 0; i < types.length; i++) {
            int t = types[i];
            for(int j = 0; j < counts[i]; j++) {
                this.pieces[pos] = new RoutingCell(t);
                pos++;
            }
        }
        // The shuffle ranges start at 1, or at 2 with extras, so the tile that the constructor
        // places at the origin stays first.
        if(shuffle) {
            if(hasExtra) {
                GameUtils.shuffleRange(this.pieces, 2, extraIds.length - 1);
                GameUtils.shuffleRange(this.pieces, extraIds.length, this.pieces.length);
            } else {
                GameUtils.shuffleRange(this.pieces, 1, this.pieces.length);
            }
        }
    }
    
    public static boolean isExtraEnabled() {
        return flags[EXTRA_INDEX];
    }
    
    /**
     * Counts tile types in the tables, 24 or 36 with extras, not the tiles in the deck.
     */
    public static int totalPieceCount() {
        return pieceCounts.length + (flags[EXTRA_INDEX] ? extraIds.length : 0);
    }
    
    public final int unitCount() {
        return this.units.length;
    }
    
    /**
     * Counts units whose getCost() is 1; pickUnit draws only among these.
     */
    public final int countActiveUnits(int type) {
        int count = 0;
        for(int i = 0; i < this.units.length; i++) {
            if(this.units[i].getCost() == 1) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Draws evenly among the cost-1 units of the session's board. idx is a random position within
     * that subset, and the walk returns the idx-th match: with costs [1,0,1,1] and idx 2, units[3]
     * is returned.
     */
    public static MenuItem pickUnit() {
        PieceBoard game = SessionManager.getGame();
        int count = game.countActiveUnits(1);
        GameResources res = GameResources.getInstance();
        int idx = res.random.nextInt(count);
        PieceBoard b = SessionManager.getGame();
        int t = 1;
        int ii = 0;
        MenuItem result = null;
        for(int i = 0; i < b.units.length; i++) {
            if(b.units[i].getCost() == t) {
                if(ii == idx) {
                    result = b.units[i];
                    break;
                }
                ii++;
            }
        }
        return result;
    }
    
    /**
     * Redraws at most once, and only when the pick has the given tier and another candidate
     * exists, so the result can still have that tier.
     */
    public final MenuItem pickUnitAvoiding(int tier) {
        MenuItem picked = pickUnit();
        if(picked.getTier() == tier && SessionManager.getGame().countActiveUnits(1) > 1) {
            picked = pickUnit();
        }
        return picked;
    }
    
    /**
     * Returns a copy bubble-sorted so that items comparing greater come first; the units array
     * keeps its own order.
     */
    public final MenuItem[] sortedUnits() {
        MenuItem[] origin = this.units;
        MenuItem[] sorted = new MenuItem[origin.length];
        for(int i = 0; i < sorted.length; i++) {
            sorted[i] = origin[i];
        }
        for(int i = 0; i < sorted.length; i++) {
            for(int j = 1; j < sorted.length - i; j++) {
                if(sorted[j - 1].compareTo(sorted[j]) < 0) {
                    MenuItem tmp = sorted[j - 1];
                    sorted[j - 1] = sorted[j];
                    sorted[j] = tmp;
                }
            }
        }
        return sorted;
    }
    
    public final MenuItem selectedUnit() {
        return this.selectedIndex != -1 ? this.units[this.selectedIndex] : null;
    }
    
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }
    
    public final MenuItem unitAt(int idx) {
        return this.units[idx];
    }
    
    public final int pieceCount() {
        return this.pieces.length;
    }
    
    public final RoutingCell currentPiece() {
        return pieceAt(this.cursor);
    }
    
    public final boolean isLastPiece() {
        return this.cursor == this.pieces.length - 1;
    }
    
    /**
     * Counts tiles left after the current one: with 72 tiles, cursor 0 and atEnd set, the text is
     * 71. Before setAtEnd, the current tile is counted too, giving 72.
     */
    private void updateRemaining() {
        int total = this.pieces.length;
        int used = this.cursor;
        int base = this.atEnd ? 1 : 0;
        int left = total - used - base;
        this.remaining = String.valueOf(left);
    }
    
    public final String getRemaining() {
        return this.remaining;
    }
    
    /**
     * Index of the last tile that is done: cursor when atEnd is set, otherwise cursor - 1.
     */
    public final int completedCount() {
        return this.atEnd ? this.cursor : this.cursor - 1;
    }
    
    public final boolean isAtEnd() {
        return this.atEnd;
    }
    
    /**
     * A negative index or one equal to the length gives null, so stepping one past the end returns
     * null rather than throwing.
     */
    public final RoutingCell pieceAt(int idx) {
        if(idx == this.pieces.length || idx < 0) {
            return null;
        }
        return this.pieces[idx];
    }
    
    /**
     * Searches only the tiles drawn so far, 0 to cursor, and returns the first one at the given
     * cell.
     */
    public final RoutingCell findPieceAt(int x, int y) {
        for(int i = 0; i <= this.cursor; i++) {
            RoutingCell p = pieceAt(i);
            if(p != null && p.isAt(x, y)) {
                return p;
            }
        }
        return null;
    }
    
    public final int indexOfPiece(RoutingCell p) {
        if(p == null) {
            return -1;
        }
        for(int i = 0; i < this.pieces.length; i++) {
            if(p.equals(this.pieces[i])) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * True for any of the twelve extra ids, 24 to 35.
     */
    public static boolean isBasePiece(RoutingCell p) {
        return p.getType() >= extraIds[0] && p.getType() <= extraIds[extraIds.length - 1];
    }
    
    /**
     * Id 25, the tile type whose ports connect stores as the two tracked keys.
     */
    public static int getMarkerId() {
        return extraIds[1];
    }
    
    /**
     * Narrower than isBasePiece: only ids 26 to 35, and only while the extra flag is on.
     */
    public static boolean isExtraPiece(RoutingCell p) {
        return flags[EXTRA_INDEX] && p.getType() >= extraIds[2] && p.getType() <= extraIds[extraIds.length - 1];
    }
    
    /**
     * The counter is a byte, so after 127 it wraps to -128.
     */
    public final int nextTick() {
        this.tickCount++;
        return this.tickCount;
    }
    
    /**
     * Counts a two-phase sequence. Below STREAK_LIMIT only (dir -1, mode true) counts; at or above
     * it only (dir 1, mode false) counts. dir 0 keeps the count, and any other input resets it to
     * 0. With a limit of 7, seven first-phase calls followed by seven second-phase calls reach 14,
     * which returns true and resets the count.
     */
    public final boolean updateStreak(int dir, boolean mode) {
        boolean found = false;
        if(this.streak < STREAK_LIMIT) {
            if(mode && dir == -1) {
                this.streak++;
                found = true;
            } else if(dir == 0) {
                found = true;
            }
        } else if(!mode && dir == 1) {
            this.streak++;
            found = true;
        } else if(dir == 0) {
            found = true;
        }
        if(!found) {
            this.streak = 0;
        }
        boolean reset = this.streak == (STREAK_LIMIT << 1);
        if(reset) {
            this.streak = 0;
        }
        return reset;
    }
    
    public final Hand findChain(int x, int y) {
        return findOrCreateChain(x, y, false);
    }
    
    /**
     * Rebuilds the links between each placed tile up to completedCount and the tile on each of its
     * sides, then rescans chains and refreshes the remaining count; readState calls it after
     * loading.
     */
    private void linkPieces() {
        for(int i = 0; i <= completedCount(); i++) {
            RoutingCell p = pieceAt(i);
            if(p.isPlaced) {
                for(int o = 0; o < 4; o++) {
                    // port on side o, corrected for the tile's rotation
                    int idx = (o * 3 + 1 + (4 - p.getRotation()) * 3) % 12;
                    // At rotation 0, side o maps to port 3o+1 (1, 4, 7 or 10), and each quarter
                    // turn moves it back three ports: side 1 at rotation 1 gives (3 + 1 + 9) % 12
                    // = 1.
                    if(p.getPort(idx).getNext() == null) {
                        int d = o;
                        GridPoint pos = p;
                        int nx = pos.x;
                        int ny = pos.y;
                        // Side 0 is y - 1, 1 is x + 1, 2 is y + 1 and 3 is x - 1; commitPiece uses
                        // the same mapping.
                        switch(d) {
                            case 0: ny--; break;
                            case 1: nx++; break;
                            case 2: ny++; break;
                            case 3: nx--; break;
                        }
                        RoutingCell adj = findPieceAt(nx, ny);
                        if(adj != null) {
                            p.connectTo(adj, o, true);
                        }
                    }
                }
            }
        }
        scanChains(false);
        updateRemaining();
    }
    
    /**
     * reset starts the bounds at 0, so the box always includes the origin tile.
     */
    public final void expandBounds(GridPoint p) {
        if(p.x < this.minX) {
            this.minX = p.x;
        }
        if(p.x > this.maxX) {
            this.maxX = p.x;
        }
        if(p.y < this.minY) {
            this.minY = p.y;
        }
        if(p.y > this.maxY) {
            this.maxY = p.y;
        }
    }
    
    /**
     * Clears each chain and offers it the current tile. A chain that the tile does not fit is then
     * offered every undrawn tile, and if it is still empty afterwards it counts as open.
     * peakChainCount keeps the largest open count seen.
     */
    private void scanChains(boolean extend) {
        RoutingCell p = pieceAt(this.cursor);
        if(p == null) {
            return;
        }
        int openCount = 0;
        for(int i = 0; i < this.chains.size(); i++) {
            Hand h = (Hand)this.chains.elementAt(i);
            h.reset();
            if(!h.tryPlace(p)) {
                for(int j = this.cursor + 1; j < this.pieces.length; j++) {
                    h.forcePlace(this.pieces[j]);
                }
                if(h.isEmpty()) {
                    openCount++;
                }
            }
        }
        if(openCount > this.peakChainCount) {
            this.peakChainCount = openCount;
        }
    }
    
    /**
     * Chains are matched by grid cell. With create set, a missing chain is appended and returned;
     * otherwise the result is null.
     */
    private Hand findOrCreateChain(int x, int y, boolean create) {
        for(int i = 0; i < this.chains.size(); i++) {
            if(((Hand)this.chains.elementAt(i)).isAt(x, y)) {
                return (Hand)this.chains.elementAt(i);
            }
        }
        if(create) {
            Hand h = new Hand(x, y);
            this.chains.addElement(h);
            return h;
        }
        return null;
    }
    
    /**
     * Chains whose hasAny() is true, in chains order, collected into a new Vector on each call.
     */
    public final java.util.Vector completedChains() {
        java.util.Vector result = new java.util.Vector();
        for(int i = 0; i < this.chains.size(); i++) {
            Hand h = (Hand)this.chains.elementAt(i);
            if(h.hasAny()) {
                result.addElement(h);
            }
        }
        return result;
    }
    
    public final void selectUnit(int idx) {
        this.selectedIndex = idx;
        SessionManager.announceResult(selectedUnit());
    }
    
    /**
     * Caches the full state as bytes in snapshot, or null if writing fails; readState reads the
     * same layout back.
     */
    public final void serialize() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            writeState(this, dos);
            this.snapshot = baos.toByteArray();
        } catch(IOException e) {
            this.snapshot = null;
        } finally {
            try {
                dos.close();
            } catch(IOException e2) {}
        }
    }
    
    public final byte[] getSnapshot() {
        return this.snapshot;
    }
    
    /**
     * Queues a UnitAnimation dialog holding the current tile, the chain at (x, y) (null if there
     * is none) and the given values; the board itself is not changed here.
     */
    public final void addAction(int x, int y, int a, int b, boolean extra) {
        Hand h = findOrCreateChain(x, y, false);
        RoutingCell p = currentPiece();
        UnitAnimation an = new UnitAnimation(p, h, a, b, extra);
        SessionManager.queueDialog(an);
    }
    
    /**
     * Links the tile to each neighbor the chain holds on its four sides, resolving the board after
     * each link. It then assigns the tile to playerIdx with the selected unit and credits the unit
     * with the returned amount; playerIdx -1 credits nothing. Only with announce does it trigger
     * achievements, record the marker keys and mark the tile done with setAtEnd.
     */
    public final void connect(RoutingCell p, Hand h, int playerIdx, boolean announce) {
        for(int i = 0; i < 4; i++) {
            RoutingCell neighbor = h.getCell(i);
            if(neighbor != null) {
                p.connectTo(neighbor, i, announce);
                TileResolver.processBoard(p, announce);
            }
        }
        MenuItem u = selectedUnit();
        int earned = p.assignPlayer(playerIdx, u, announce);
        if(playerIdx != -1) {
            u.addAmount(earned);
        }
        if(announce) {
            if(SessionManager.isLocalPlayer(u)) {
                AchievementManager.onUnlock(earned, true);
            }
            if(SessionManager.isExtraBasePiece()) {
                if(p.getType() == extraIds[1]) {
                    // The two keys come from ports chosen by rotation: 0 uses ports 4 and 10, 1
                    // uses 1 and 4, 3 uses 10 and 1. Rotation 2 leaves both keys as they were.
                    switch(p.getRotation()) {
                        case 0:
                            this.firstKey = p.getPort(4).getValue();
                            this.secondKey = p.getPort(10).getValue();
                            break;
                        case 1:
                            this.firstKey = p.getPort(1).getValue();
                            this.secondKey = p.getPort(4).getValue();
                            break;
                        case 3:
                            this.firstKey = p.getPort(10).getValue();
                            this.secondKey = p.getPort(1).getValue();
                            break;
                    }
                }
            }
            setAtEnd();
        }
    }
    
    /**
     * Undoes a placement. When fromHand is set and the tile held an active port, the selected unit
     * gets back what the tile was credited with. Every linked port is then unlinked at both ends,
     * the id flag of each unlinked value is cleared on the drawn tiles, and the tile moves to (-1,
     * -1).
     */
    public final void removePiece(RoutingCell item, boolean fromHand) {
        if(fromHand && item.getActivePort(true) != null) {
            selectedUnit().addAmount(item.assignPlayer(-1, null, false));
        }
        java.util.Vector removedFlags = new java.util.Vector();
        // Visits ports 0 through 12; the null check skips ports that do not exist.
        for(int i = 0; i <= 12; i++) {
            BoardCell port = item.getPort(i);
            if(port != null && port.getNext() != null) {
                removedFlags.addElement(port.getValue());
                port.getNext().setNext(null);
                port.setNext(null);
            }
        }
        for(int i = 0; i < removedFlags.size(); i++) {
            Integer flag = (Integer) removedFlags.elementAt(i);
            applyIdFlag(flag, false);
        }
        item.setPosition(-1, -1);
    }
    
    /**
     * On the last tile, an unplaced tile leads to ResultState for it unless skip is set; otherwise
     * the save is cleared and ScenarioSelectState is queued. For earlier tiles control passes to
     * SessionManager, which advances a turn first when skip is set.
     */
    public final void finishTurn(boolean skip) {
        if(!this.atEnd) {
            setAtEnd();
        }
        if(isLastPiece()) {
            if(!skip && !currentPiece().isPlaced) {
                SessionManager.queueState(new ResultState(currentPiece()));
                return;
            }
            CarcassonneCanvas.getStorage().clearSave();
            ScenarioSelectState an = new ScenarioSelectState(this);
            SessionManager.queueState(an);
        } else {
            if(skip) {
                SessionManager.nextTurn();
            }
            SessionManager.finishTurn();
        }
    }
    
    /**
     * Requires cursor to be below pieces.length. Drops the chain at the current tile's cell and,
     * if the tile was placed, adds a chain on each unlinked side. It then moves to the next tile
     * with atEnd cleared.
     */
    public final void commitPiece() {
        RoutingCell p = this.pieces[this.cursor];
        if(p != null) {
            for(int i = 0; i < this.chains.size(); i++) {
                if(((Hand)this.chains.elementAt(i)).isAt(p.x, p.y)) {
                    this.chains.removeElementAt(i);
                }
            }
            if(p.isPlaced) {
                for(int o = 0; o < 4; o++) {
                    int idx = (o * 3 + 1 + (4 - p.getRotation()) * 3) % 12;
                    if(p.getPort(idx).getNext() == null) {
                        GridPoint pos = null;
                        int d = o;
                        int nx = p.x;
                        int ny = p.y;
                        switch(d) {
                            case 0: ny--; break;
                            case 1: nx++; break;
                            case 2: ny++; break;
                            case 3: nx--; break;
                        }
                        pos = new GridPoint(nx, ny);
                        Hand h = findOrCreateChain(pos.x, pos.y, true);
                        h.place(p, o);
                    }
                }
            }
        }
        this.cursor++;
        this.atEnd = false;
    }
    
    private void setAtEnd() {
        this.atEnd = true;
        updateRemaining();
    }
    
    /**
     * Rescans with the current tile before checking, unlike hasChains, which reads the chain state
     * as it stands.
     */
    public final boolean hasCompletedChains() {
        scanChains(true);
        java.util.Vector completed = completedChains();
        return completed.size() > 0;
    }
    
    public final boolean hasChains() {
        java.util.Vector all = completedChains();
        return all.size() > 0;
    }
    
    public final void refreshPieces() {
        for(int i = 0; i <= this.cursor; i++) {
            this.pieces[i].resetVisits();
        }
    }
    
    public final void clearGroupFlags() {
        for(int i = 0; i <= this.cursor; i++) {
            RoutingCell p = this.pieces[i];
            p.marked = false;
        }
    }
    
    /**
     * Active ports of the drawn tiles, limited to type 3 when filterTier is set, returned as an
     * array in deck order.
     */
    public final BoardCell[] collectSuitable(boolean filterTier) {
        java.util.Vector result = new java.util.Vector();
        for(int i = 0; i <= this.cursor; i++) {
            BoardCell a = this.pieces[i].getActivePort(true);
            if(a != null && (!filterTier || a.getType() == 3)) {
                result.addElement(a);
            }
        }
        BoardCell[] arr = new BoardCell[result.size()];
        for(int i = 0; i < arr.length; i++) {
            arr[i] = (BoardCell) result.elementAt(i);
        }
        return arr;
    }
    
    /**
     * Updates each drawn tile for one id flag; removePiece passes false for each port value it
     * unlinks.
     */
    public final void applyIdFlag(Integer flag, boolean state) {
        for(int i = 0; i <= this.cursor; i++) {
            this.pieces[i].updateByFlag(flag, state);
        }
    }
    
    /**
     * The flags parameter hides the static board flags here. Each placed tile containing any
     * listed value is appended once, and a tile already in out is not added again.
     */
    public final void matchPieces(java.util.Vector flags, java.util.Vector out) {
        for(int i = 0; i < this.pieces.length; i++) {
            RoutingCell p = this.pieces[i];
            if(p.isPlaced) {
                for(int j = 0; j < flags.size() && !out.contains(p); j++) {
                    if(p.containsFlag((Integer)flags.elementAt(j))) {
                        out.addElement(p);
                    }
                }
            }
        }
    }
    
    /**
     * Changes only one slot: if both keys equal oldKey, only firstKey is updated.
     */
    public final void replaceKey(int oldKey, int newKey) {
        if(oldKey == this.firstKey) {
            this.firstKey = newKey;
        } else if(oldKey == this.secondKey) {
            this.secondKey = newKey;
        }
    }
    
    /**
     * Fills a slot only while its result is 0. computeResult can itself return 0, so such a slot
     * stays open and may be filled again later.
     */
    public final void recordResult(BoardCell port, int playerIdx) {
        int key = port.getValue();
        if(this.firstResult == 0 && this.firstKey == key) {
            this.firstResult = computeResult(port, playerIdx);
        } else if(this.secondResult == 0 && this.secondKey == key) {
            this.secondResult = computeResult(port, playerIdx);
        }
    }
    
    /**
     * Directions 1 and 3 are returned as they are. For 0 or 2, the result comes from the other
     * ports in the port's group, turned half around, with the last one winning: a neighbor with
     * direction 1 gives (1 + 2) % 4 = 3. A final value of 2 becomes 0.
     */
    private static int computeResult(BoardCell port, int player) {
        int result = port.direction();
        if(result == 0 || result == 2) {
            int[] groups = Tables.pointGroups[player][port.getIndex()];
            for(int i = 0; i < groups.length; i++) {
                BoardCell neighbor = port.getOwner().getPort(groups[i]);
                if(!neighbor.equals(port)) {
                    int nd = neighbor.direction();
                    result = (nd + 2) % 4;
                }
            }
        }
        return result == 2 ? 0 : result;
    }
    
    /**
     * A key tracked by neither slot never conflicts; a tracked key conflicts when result differs
     * from the stored result.
     */
    public final boolean isConflicting(int key, int result) {
        if(key == this.firstKey) {
            return result != this.firstResult;
        }
        if(key == this.secondKey) {
            return result != this.secondResult;
        }
        return false;
    }
    
    /**
     * The field order here is the stream format and must match readState. owner, selectedIndex and
     * the unit count are written as bytes, so they round-trip only within -128 to 127; -1 for no
     * selection survives. The flag array written is the shared static one.
     */
    private static void writeState(PieceBoard b, DataOutputStream out) throws IOException {
        out.writeShort(b.cursor);
        out.writeBoolean(b.atEnd);
        out.writeByte(b.owner);
        out.writeByte(b.selectedIndex);
        int flagCount = flags.length;
        out.writeShort(flagCount);
        for(int i = 0; i < flagCount; i++) {
            out.writeBoolean(flags[i]);
        }
        int unitCount = b.units.length;
        out.writeByte(unitCount);
        for(int i = 0; i < unitCount; i++) {
            b.units[i].save(out);
        }
        out.writeShort(b.minX);
        out.writeShort(b.minY);
        out.writeShort(b.maxX);
        out.writeShort(b.maxY);
        out.writeInt(b.firstKey);
        out.writeByte(b.firstResult);
        out.writeInt(b.secondKey);
        out.writeByte(b.secondResult);
        int pieceCount = b.pieces.length;
        out.writeInt(pieceCount);
        for(int i = 0; i < pieceCount; i++) {
            b.pieces[i].write(out);
        }
        int chainCount = b.chains.size();
        out.writeInt(chainCount);
        for(int i = 0; i < chainCount; i++) {
            Hand h = (Hand)b.chains.elementAt(i);
            h.write(out);
        }
        out.writeInt(b.peakChainCount);
        out.writeByte(b.tickCount);
        out.writeByte(b.streak);
    }
    
    /**
     * Mirrors writeState. It builds an empty board in mode 1, which also replaces the shared
     * flags, then fills the board's fields from the stream. Afterwards linkPieces rebuilds tile
     * links and the remaining count, and serialize refreshes snapshot from the loaded state.
     */
    public static PieceBoard readState(DataInputStream in) throws IOException {
        int cursor = in.readShort();
        boolean atEnd = in.readBoolean();
        int owner = in.readByte();
        int selected = in.readByte();
        short flagLen = in.readShort();
        // Keeps room for two flags and sets any not present in the stream to false, so a stream
        // with fewer flags still loads.
        boolean[] boardFlags = new boolean[2];
        for(int i = 0; i < flagLen; i++) {
            boardFlags[i] = in.readBoolean();
        }
        for(int i = flagLen; i < 2; i++) {
            boardFlags[i] = false;
        }
        int unitCount = in.readByte();
        MenuItem[] units = new MenuItem[unitCount];
        for(int i = 0; i < unitCount; i++) {
            units[i] = MenuItem.load(in);
        }
        PieceBoard b = new PieceBoard(units, owner, boardFlags, 1);
        b.cursor = cursor;
        b.atEnd = atEnd;
        b.selectedIndex = selected;
        // The board becomes the session's game before its pieces and chains are read.
        SessionManager.setGame(b);
        b.minX = in.readShort();
        b.minY = in.readShort();
        b.maxX = in.readShort();
        b.maxY = in.readShort();
        b.firstKey = in.readInt();
        b.firstResult = in.readByte();
        b.secondKey = in.readInt();
        b.secondResult = in.readByte();
        int pieceCount = in.readInt();
        b.pieces = new RoutingCell[pieceCount];
        for(int i = 0; i < pieceCount; i++) {
            b.pieces[i] = RoutingCell.readFrom(in);
        }
        int chainCount = in.readInt();
        b.chains = new java.util.Vector();
        for(int i = 0; i < chainCount; i++) {
            Hand h = Hand.readHand(in);
            b.chains.addElement(h);
        }
        // trailing fields may be missing; fall back to defaults
        try {
            b.peakChainCount = in.readInt();
            b.tickCount = (byte) in.readByte();
            b.streak = (byte) in.readByte();
        } catch(IOException e) {
            b.peakChainCount = 0;
            b.tickCount = 0;
            b.streak = 0;
        }
        b.linkPieces();
        b.serialize();
        return b;
    }
}
