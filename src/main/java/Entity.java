/*
 * Holds one side's game state: five resource stats, development counters, owned corners and road
 * slots. Corners are split into children and detached ones, where detached ones weigh double.
 * computeTotals weights each owned corner's adjacent hexes by Board.diceOdds. computeValues then
 * turns those totals, costs and ownership multipliers into per-resource values, which applyAll
 * hands to each corner's computeValue. writeTo and read store the state in one fixed field order,
 * and the two methods must stay matched. findBestPair and setOptions leave their planning results
 * in protected fields that subclasses read.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * read only knows two concrete kinds: PlayScreen for type 0 and Planner for type 1.
 */
public abstract class Entity {

    private int entityId;
    private String name;
    private int tier;
    private int type;
    private boolean enabled;
    /**
     * Five stat values indexed by resource type 0..4. They are saved and loaded one byte each, so
     * only byte-range values survive a round trip.
     */
    protected final int[] baseStats;
    /**
     * Cache of the stat values last turned into statStrings, so unchanged entries are not
     * re-rendered.
     */
    private int[] lastStats;
    private String[] statStrings;
    /**
     * Same caching idea for the stat sum and its text.
     */
    private int lastTotal;
    private String totalText;
    private Vector log;
    public int index;
    protected final int[] counters;
    /**
     * Counts calls to decrementCount with index 4 and is never reduced.
     */
    private int fourCount;
    private boolean dirty;
    protected final Vector children;
    private Vector detached;
    /**
     * Owned corners (children or detached) whose getResource is not -1. computeSlotLevels and
     * hasLinkedOfType read from it.
     */
    private Vector linked;
    private Vector slots;
    private Intersection mainItem;
    private Hex origin;
    private TrackState selectedSlot;
    protected Vector options;
    private int bonus;
    protected Vector candidates;
    protected Vector pairs;
    protected boolean found;
    protected Intersection bestItem;
    protected NodeChain bestPair;
    protected int bestValue;
    /**
     * Scratch arrays reused by computeValues, computeCosts and computeTotals. The getters return
     * these same arrays, so a later recompute overwrites what a caller holds.
     */
    private int[] scaled;
    private int[] baseCosts;
    private int[] multipliers;
    protected int[] values;
    private int[] totals;
    public Vector extras;
    /**
     * Ten mark bytes. countMarks counts only those equal to 2.
     */
    public final byte[] marks;

    public abstract void attachTo(Hex hex);
    public abstract void activate();
    public abstract void deactivate();
    public abstract void prepare();
    public abstract void finish();
    public abstract void refresh();
    public abstract void applyFlag(int f, boolean b);
    public abstract void clearState();
    public abstract void accept(TradeOffer event);
    public abstract void applyValue(int idx);
    public abstract void removeValue(int idx);

    /**
     * entityId stays -1 until setId or read assigns one. dirty starts true.
     */
    public Entity(String name, int type, int tier) {
        this.entityId = -1;
        this.enabled = false;
        this.baseStats = new int[5];
        this.lastStats = new int[] {0, 0, 0, 0, 0};
        this.statStrings = new String[] {"0", "0", "0", "0", "0"};
        this.lastTotal = 0;
        this.totalText = "0";
        this.log = new Vector(20);
        this.index = -1;
        this.counters = new int[5];
        this.fourCount = 0;
        this.dirty = true;
        this.children = new Vector(5);
        this.detached = new Vector(4);
        this.linked = new Vector(9);
        this.slots = new Vector(30);
        this.scaled = new int[5];
        this.baseCosts = new int[5];
        this.multipliers = new int[5];
        this.values = new int[5];
        this.totals = new int[5];
        this.extras = new Vector();
        this.marks = new byte[10];
        this.name = name;
        this.type = type;
        this.tier = tier;
        this.options = new Vector();
        this.candidates = new Vector();
    }

    /**
     * Sets dirty before notifying GameFlow, so the flag is already set when that call runs.
     */
    public final void markDirty() {
        this.dirty = true;
        GameFlow.reportDefeat(this);
    }

    public final void logMessage(String s) {
        if (this.log != null) {
            this.log.addElement(s);
        }
    }

    public String toString() {
        return new StringBuffer().append("Name: \"").append(this.name).append("\" ID: ").append(this.entityId)
                .append("\" Type: ").append(this.type).toString();
    }

    public final int getId() { return this.entityId; }
    public final void setId(int id) { this.entityId = id; }
    public final String getName() { return this.name; }
    public final int getTier() { return this.tier; }
    public final int[] getBaseStats() { return this.baseStats; }

    /**
     * Re-renders only the entries whose value changed since the last call and returns the shared
     * cached array.
     */
    public final String[] getStatStrings() {
        for (int i = 0; i < 5; i++) {
            if (this.baseStats[i] != this.lastStats[i]) {
                this.statStrings[i] = String.valueOf(this.baseStats[i]);
                this.lastStats[i] = this.baseStats[i];
            }
        }
        return this.statStrings;
    }

    public final Vector getChildren() { return this.children; }
    /**
     * Recomputing totals here keeps totals current with ownership. The linked list grows for every
     * corner that has a resource.
     */
    public final void addChild(Intersection node) {
        node.setPlayer(this);
        this.children.addElement(node);
        if (node.getResource() != -1) {
            this.linked.addElement(node);
        }
        this.computeTotals();
    }

    public final Vector getDetached() { return this.detached; }
    /**
     * The node goes to detached even if it was not among the children. The contains check keeps
     * linked free of duplicates when an earlier addChild already listed the node.
     */
    public final void removeChild(Intersection node) {
        if (this.children.contains(node)) {
            this.children.removeElement(node);
        }
        this.detached.addElement(node);
        node.markVisited();
        node.setPlayer(this);
        if (node.getResource() != -1 && !this.linked.contains(node)) {
            this.linked.addElement(node);
        }
        this.computeTotals();
    }

    public final boolean hasLinkedOfType(int resource) {
        for (int i = 0; i < this.linked.size(); i++) {
            Intersection node = (Intersection) this.linked.elementAt(i);
            if (node.getResource() == resource) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts every level at 4, or at 3 if any linked corner has resource 5. Each resource 0..4
     * with a linked corner then drops to 2. Example: linked resources {5, 2} give {3, 3, 2, 3, 3}.
     */
    public final int[] computeSlotLevels() {
        int[] levels = new int[5];
        int base = 4;
        if (this.hasLinkedOfType(5)) {
            base = 3;
        }
        for (int i = 0; i < levels.length; i++) {
            levels[i] = base;
        }
        for (int i = 0; i < this.linked.size(); i++) {
            Intersection node = (Intersection) this.linked.elementAt(i);
            if (node.getResource() >= 0 && node.getResource() < 5) {
                levels[node.getResource()] = 2;
            }
        }
        return levels;
    }

    public final Vector getSlots() { return this.slots; }

    /**
     * A state of -1 means count every slot regardless of state.
     */
    public final int countSlots(int state) {
        int size = this.slots.size();
        if (state == -1) {
            return size;
        }
        int count = 0;
        for (int i = 0; i < size; i++) {
            TrackState track = (TrackState) this.slots.elementAt(i);
            if (track.getState() == state) {
                ++count;
            }
        }
        return count;
    }

    public final void attachSlot(TrackState track, int state) {
        track.setOwner(this);
        track.setState(state);
        this.slots.addElement(track);
    }

    public final void detachSlot(TrackState track) {
        track.setOwner(null);
        this.slots.removeElement(track);
    }

    public final void resetSlotFlags() {
        int size = this.slots.size();
        for (int i = 0; i < size; i++) {
            TrackState track = (TrackState) this.slots.elementAt(i);
            track.visited = false;
        }
    }

    /**
     * Gathers both end corners of every owned slot that pass canBuildOn(false), in slot order and
     * without duplicates.
     */
    public final Vector collectAdjacent() {
        Vector result = new Vector();
        for (int i = 0; i < this.slots.size(); i++) {
            TrackState track = (TrackState) this.slots.elementAt(i);
            for (int j = 0; j < 2; j++) {
                Intersection node = track.getSlot(j);
                if (node.canBuildOn(false) && !result.contains(node)) {
                    result.addElement(node);
                }
            }
        }
        return result;
    }

    public final int getStat(int idx) { return this.baseStats[idx]; }
    /**
     * Zeroes the stat; m is not used.
     */
    public final void clearStat(int idx, int m) { this.baseStats[idx] = 0; }

    public final void addStats(int[] stats) {
        for (int i = 0; i < this.baseStats.length; i++) {
            this.baseStats[i] += stats[i];
        }
    }

    public final void addStatAt(int idx, int v) { this.baseStats[idx] += v; }

    /**
     * Does no check of its own, so call canAfford first or stats can go negative.
     */
    public final void subtractStats(int[] costs) {
        for (int i = 0; i < this.baseStats.length; i++) {
            this.baseStats[i] -= costs[i];
        }
    }

    /**
     * True only if every stat covers its cost entry. costs must have at least five entries.
     */
    public final boolean canAfford(int[] costs) {
        for (int i = 0; i < this.baseStats.length; i++) {
            if (this.baseStats[i] < costs[i]) {
                return false;
            }
        }
        return true;
    }

    public final int sumStats() { return MenuRenderer2.sum(this.baseStats); }

    /**
     * Rebuilds the text only when the sum differs from the previous call.
     */
    public final String getStatText() {
        int total = MenuRenderer2.sum(this.baseStats);
        if (total != this.lastTotal) {
            this.totalText = String.valueOf(total);
            this.lastTotal = total;
        }
        return this.totalText;
    }

    public final void setMainItem(Intersection item) { this.mainItem = item; }
    public final Intersection getMainItem() { return this.mainItem; }
    public final void setOrigin(Hex hex) { this.origin = hex; }
    public final void incrementCount(int idx) { this.counters[idx]++; }

    /**
     * Besides decrementing, this clears dirty, which makes needsRefresh false until markDirty runs
     * again.
     */
    public final void decrementCount(int idx) {
        if (idx == 4) {
            ++this.fourCount;
        }
        this.counters[idx]--;
        this.dirty = false;
    }

    public final boolean hasCount(int idx) {
        return this.counters[idx] > 0;
    }

    /**
     * Needs both the dirty flag and at least a positive counter total.
     */
    public final boolean needsRefresh() {
        return this.dirty && MenuRenderer2.sum(this.counters) > 0;
    }

    public final int sumCounts() { return MenuRenderer2.sum(this.counters); }
    public final int getFourCount() { return this.fourCount; }
    public final int[] getCounts() { return this.counters; }

    /**
     * Children with a resource add 1 and detached ones add 2. Example: two such children and one
     * detached corner give 4.
     */
    public final int countLinked() {
        int count = 0;
        for (int i = 0; i < this.children.size(); i++) {
            Intersection node = (Intersection) this.children.elementAt(i);
            if (node.getResource() != -1) {
                ++count;
            }
        }
        for (int i = 0; i < this.detached.size(); i++) {
            Intersection node = (Intersection) this.detached.elementAt(i);
            if (node.getResource() != -1) {
                count += 2;
            }
        }
        return count;
    }

    public final int[] getValues() { return this.values; }

    /**
     * Integer math on the sum of values. Example: a sum of 100 with victory weight 4 gives 100 * 5
     * / 5 = 100, and with weight 0 gives 100 * 3 / 5 = 60.
     */
    public int computeBaseValue() {
        int sum = 0;
        for (int i = 0; i < 5; i++) {
            sum += this.values[i];
        }
        int result = sum * (3 + GameFlow.getGame().getVictoryWeight() / 2) / 5;
        return result;
    }

    public int getCost(int idx) { return 3; }
    public final int[] getTotals() { return this.totals; }
    public final int getTotal(int idx) { return this.totals[idx]; }
    public final int sumTotals() { return MenuRenderer2.sum(this.totals); }

    /**
     * Every cost starts at 36. Before setup round 6, resource 0 and either resource 4 (game state
     * 0) or resource 3 (other states) rise to 54.
     */
    public int[] computeCosts() {
        for (int i = 0; i < this.baseCosts.length; i++) {
            this.baseCosts[i] = 36;
        }
        if (GameFlow.getGame().getSetupRound() < 6) {
            if (GameFlow.getGame().getGameState() == 0) {
                this.baseCosts[0] += 18;
                this.baseCosts[4] += 18;
            } else {
                this.baseCosts[0] += 18;
                this.baseCosts[3] += 18;
            }
        }
        return this.baseCosts;
    }

    /**
     * Totals are refreshed first, so values reflect the current children and detached corners.
     */
    public final int[] computeValues() {
        this.computeTotals();
        int minTotal = this.scaled.length;
        for (int i = 0; i < minTotal; i++) {
            this.scaled[i] = 1 + this.totals[i];
        }
        // scaled becomes min * 36 / (1 + total), so rarer resources score higher. Example: totals
        // {0, 5, 2, 0, 0} give {1, 6, 3, 1, 1}, min 1, and scaled {36, 6, 12, 36, 36}.
        int min = this.scaled[0];
        for (int i = 1; i < this.scaled.length; i++) {
            if (min > this.scaled[i]) {
                min = this.scaled[i];
            }
        }
        for (int i = 0; i < this.scaled.length; i++) {
            this.scaled[i] = min * 36 / this.scaled[i];
        }
        int[] scaled = this.scaled;
        int[] costs = this.computeCosts();
        boolean hasWild = false;
        // Multiplier 36 is the base and 72 marks an owned corner of that resource. Any owned
        // corner with resource 5 or above raises every remaining 36 to 48.
        for (int i = 0; i < this.multipliers.length; i++) {
            this.multipliers[i] = 36;
        }
        for (int i = 0; i < this.children.size(); i++) {
            Intersection node = (Intersection) this.children.elementAt(i);
            if (node.getResource() > -1) {
                if (node.getResource() < 5) {
                    this.multipliers[node.getResource()] = 72;
                } else {
                    hasWild = true;
                }
            }
        }
        for (int i = 0; i < this.detached.size(); i++) {
            Intersection node = (Intersection) this.detached.elementAt(i);
            if (node.getResource() >= 0) {
                if (node.getResource() < 5) {
                    this.multipliers[node.getResource()] = 72;
                } else {
                    hasWild = true;
                }
            }
        }
        if (hasWild) {
            for (int i = 0; i < this.multipliers.length; i++) {
                if (this.multipliers[i] == 36) {
                    this.multipliers[i] = 48;
                }
            }
        }
        int[] multipliers = this.multipliers;
        // the three factors are each based on 36, so divide by 36^3
        for (int i = 0; i < 5; i++) {
            // Example: a board weight of 10 with scaled 36, cost 36 and multiplier 72 gives 10 *
            // 36 * 36 * 72 / 46656 = 20.
            this.values[i] = GameFlow.getGame().getBoard().getWeight(i) * scaled[i] * costs[i] * multipliers[i] / 46656;
        }
        return this.values;
    }

    /**
     * Values are computed before the loop, so each node's computeValue sees this entity's current
     * values.
     */
    public final void applyAll(Vector items, boolean arg) {
        this.computeValues();
        for (int i = 0; i < items.size(); i++) {
            Intersection node = (Intersection) items.elementAt(i);
            node.computeValue(this, arg);
        }
    }

    /**
     * Only hexes of type 0..4 with state at least 2 count. The hex state indexes Board.diceOdds,
     * so each owned corner adds the odds of up to three neighbouring hexes.
     */
    public final int[] computeTotals() {
        for (int i = 0; i < this.totals.length; i++) {
            this.totals[i] = 0;
        }
        for (int i = 0; i < this.children.size(); i++) {
            Intersection node = (Intersection) this.children.elementAt(i);
            for (int j = 0; j < 3; j++) {
                Hex hex = node.getStone(j);
                if (hex != null && hex.type >= 0 && hex.type < 5 && hex.getState() >= 2) {
                    this.totals[hex.type] += Board.diceOdds[hex.getState()];
                }
            }
        }
        // detached entries count double
        for (int i = 0; i < this.detached.size(); i++) {
            Intersection node = (Intersection) this.detached.elementAt(i);
            for (int j = 0; j < 3; j++) {
                Hex hex = node.getStone(j);
                if (hex != null && hex.type >= 0 && hex.type < 5 && hex.getState() >= 2) {
                    this.totals[hex.type] += 2 * Board.diceOdds[hex.getState()];
                }
            }
        }
        return this.totals;
    }

    /**
     * Returns the first index holding the highest value, so ties go to the lower resource.
     */
    protected final int maxIndex() {
        int idx = 0;
        for (int i = 1; i < 5; i++) {
            if (this.values[i] > this.values[idx]) {
                idx = i;
            }
        }
        return idx;
    }

    public final TrackState getSelectedSlot() { return this.selectedSlot; }
    public final void setSelectedSlot(TrackState track) { this.selectedSlot = track; }
    public final Vector getLog() { return this.log; }
    public final void clearLog() { this.log.removeAllElements(); }
    public final int getType() { return this.type; }

    public final int countMarks() {
        int count = 0;
        for (int i = 0; i < 10; i++) {
            if (this.marks[i] == 2) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Field order here must match read exactly. mainItem and origin must be set before saving.
     * Type 1 is cast to Planner to add its three extra bytes.
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeByte(this.entityId);
        out.writeByte(this.tier);
        out.writeUTF(this.name);
        out.writeByte(this.type);
        if (this.type == 1) {
            Planner planner = (Planner) this;
            out.writeByte(planner.rank);
            out.writeByte(planner.file);
            out.writeByte(planner.level);
        }
        for (int i = 0; i < this.baseStats.length; i++) {
            out.writeByte(this.baseStats[i]);
        }
        for (int i = 0; i < this.counters.length; i++) {
            out.writeByte(this.counters[i]);
        }
        out.writeByte(this.fourCount);
        out.writeBoolean(this.dirty);
        writeList(this.children, out);
        writeList(this.detached, out);
        // Each road slot is saved as its state, its visited flag and both end corners as column,
        // row and corner bytes. read finds the road again from these.
        out.writeByte(this.slots.size());
        for (int i = 0; i < this.slots.size(); i++) {
            TrackState track = (TrackState) this.slots.elementAt(i);
            out.writeByte(track.getState());
            out.writeBoolean(track.visited);
            for (int j = 0; j < 2; j++) {
                Intersection node = track.getSlot(j);
                out.writeByte(node.getCol());
                out.writeByte(node.getRow());
                out.writeByte(node.getCorner());
            }
        }
        for (int i = 0; i < this.marks.length; i++) {
            out.writeByte(this.marks[i]);
        }
        out.writeByte(this.mainItem.getCol());
        out.writeByte(this.mainItem.getRow());
        out.writeByte(this.mainItem.getCorner());
        out.writeByte(this.origin.col);
        out.writeByte(this.origin.row);
    }

    /**
     * Writes a byte count, then each node's own encoding, which Board2.readCorner decodes on load.
     */
    private static void writeList(Vector items, DataOutputStream out) throws IOException {
        out.writeByte(items.size());
        for (int i = 0; i < items.size(); i++) {
            Intersection node = (Intersection) items.elementAt(i);
            node.writeTo(out);
        }
    }

    /**
     * A type other than 0 or 1 leaves player null, and the next assignment throws a
     * NullPointerException.
     */
    public static Entity read(DataInputStream in, Board2 board) throws IOException {
        byte id = in.readByte();
        byte tier = in.readByte();
        String name = in.readUTF();
        byte type = in.readByte();
        Entity player = null;
        if (type == 0) {
            player = new PlayScreen(name, tier);
        } else if (type == 1) {
            byte rank = in.readByte();
            byte file = in.readByte();
            byte level = in.readByte();
            player = new Planner(name, rank, file, level, tier);
        }
        player.entityId = id;
        player.tier = tier;
        for (int i = 0; i < player.baseStats.length; i++) {
            player.baseStats[i] = in.readByte();
        }
        for (int i = 0; i < player.counters.length; i++) {
            player.counters[i] = in.readByte();
        }
        player.fourCount = in.readByte();
        player.dirty = in.readBoolean();
        // Children are replayed through addChild and removeChild, so linked, totals, owners and
        // the visited mark are rebuilt rather than read. Children must come before detached to
        // match writeTo.
        readList(player, board, in, 0);
        readList(player, board, in, 1);
        byte slotCount = in.readByte();
        for (int i = 0; i < slotCount; i++) {
            byte state = in.readByte();
            boolean visited = in.readBoolean();
            byte fromCol = in.readByte();
            byte fromRow = in.readByte();
            byte fromCorner = in.readByte();
            Intersection from = board.tileAt(fromCol, fromRow).getField(fromCorner);
            byte toCol = in.readByte();
            byte toRow = in.readByte();
            byte toCorner = in.readByte();
            // The road between the two stored corners is looked up on the board. attachSlot sets
            // its owner and state again.
            TrackState track = from.findRoadTo(board.tileAt(toCol, toRow).getField(toCorner));
            player.attachSlot(track, state);
            track.visited = visited;
        }
        for (int i = 0; i < player.marks.length; i++) {
            player.marks[i] = in.readByte();
        }
        byte mainCol = in.readByte();
        byte mainRow = in.readByte();
        byte mainCorner = in.readByte();
        // mainItem and origin are resolved against the given board, so the board must already hold
        // its tiles.
        player.mainItem = board.tileAt(mainCol, mainRow).getField(mainCorner);
        byte originCol = in.readByte();
        byte originRow = in.readByte();
        player.origin = board.tileAt(originCol, originRow);
        return player;
    }

    /**
     * Mode 0 adds each decoded corner as a child and mode 1 as a detached one.
     */
    private static void readList(Entity player, Board2 board, DataInputStream in, int type) throws IOException {
        byte count = in.readByte();
        for (int i = 0; i < count; i++) {
            Intersection node = board.readCorner(in);
            if (type == 0) {
                player.addChild(node);
            } else if (type == 1) {
                player.removeChild(node);
            }
        }
    }

    public final int getScore() { return this.bonus; }
    public final Vector getOptions() { return this.options; }

    // looks for two chains that can be joined by a path of at most 3 steps
    public final void findBestPair(Board2 board, Vector paths) {
        // Results go into found, bestItem, bestPair and bestValue. A pair must beat bonus (set by
        // setOptions) to count.
        this.pairs = paths;
        int count = this.pairs.size();
        this.found = false;
        this.bestValue = -1;
        this.bestItem = null;
        int minCount = this.bonus;
        if (count > 1) {
            for (int i = 0; i < count - 1; i++) {
                NodeChain chain1 = (NodeChain) this.pairs.elementAt(i);
                // Only chains with at least two segments and with open ends are tried. Overlapping
                // pairs are skipped.
                if (chain1.getSegmentCount() >= 2 && !chain1.hasNoEnds()) {
                    for (int j = i + 1; j < count; j++) {
                        NodeChain chain2 = (NodeChain) this.pairs.elementAt(j);
                        if (chain2.getSegmentCount() >= 2 && !chain2.hasNoEnds() && !chain2.intersects(chain1)) {
                            // All four end-to-end joins are tried and the shortest wins, with ties
                            // going to the earlier one. dest is the end of chain2 that the winning
                            // path reaches.
                            Vector path1 = board.findPath(chain1.getHead(), chain2.getHead(), this);
                            Vector path2 = board.findPath(chain1.getHead(), chain2.getTail(), this);
                            Vector path3 = board.findPath(chain1.getTail(), chain2.getHead(), this);
                            Vector path4 = board.findPath(chain1.getTail(), chain2.getTail(), this);
                            Intersection dest = null;
                            Vector bestPath = null;
                            int bestLen = 999;
                            if (path1 != null && path1.size() < 999) {
                                bestLen = path1.size();
                                bestPath = path1;
                                dest = chain2.getHead();
                            }
                            if (path2 != null && path2.size() < bestLen) {
                                bestLen = path2.size();
                                bestPath = path2;
                                dest = chain2.getTail();
                            }
                            if (path3 != null && path3.size() < bestLen) {
                                bestLen = path3.size();
                                bestPath = path3;
                                dest = chain2.getHead();
                            }
                            if (path4 != null && path4.size() < bestLen) {
                                bestLen = path4.size();
                                bestPath = path4;
                                dest = chain2.getTail();
                            }
                            // Accepted only if the join is at most 3 long and the combined length
                            // beats the best so far. Example: chains of 3 and 2 with a 2-step join
                            // give 7; with bonus 5 this is accepted, and later pairs must then
                            // exceed 7.
                            if (bestLen != 999 && bestLen <= 3 && bestLen + chain1.getSegmentCount() + chain2.getSegmentCount() > minCount) {
                                this.found = true;
                                this.bestItem = dest;
                                this.bestPair = new NodeChain(bestPath);
                                this.bestValue = bestLen + chain1.getSegmentCount() + chain2.getSegmentCount();
                                minCount = this.bestValue;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the chains and bonus, then rebuilds candidates from scratch.
     */
    public final void setOptions(Vector options, int bonus) {
        this.options = options;
        this.bonus = bonus;
        this.candidates = new Vector();
        for (int i = 0; i < this.options.size(); i++) {
            NodeChain chain = (NodeChain) this.options.elementAt(i);
            Intersection head = chain.getHead();
            // A chain end qualifies if it has no owner or is owned by this entity. Duplicates are
            // kept out.
            if (head != null && (!head.hasPlayer() || head.getPlayer() == this) && !this.candidates.contains(head)) {
                this.candidates.addElement(head);
            }
            Intersection tail = chain.getTail();
            if (tail != null && (!tail.hasPlayer() || tail.getPlayer() == this) && !this.candidates.contains(tail)) {
                this.candidates.addElement(tail);
            }
        }
    }
}
