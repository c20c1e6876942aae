/*
 * Keeps the state of one game around a Board2 map: the players and turn order, a dice deck, a
 * shuffled card deck, building costs and caps, three two-point titles, per-player statistics and
 * scores. Player actions come in through placeRoad, placeSettlement, placeCity, drawResource and
 * handleEvent. These charge costs to the Entity, change the map, recount reachability and route
 * lengths, move titles and broadcast messages through GameFlow. endTurn hands cards drawn this
 * turn to the player and advances the turn in a forward, backward, forward setup order. buildLimit
 * and tradeLimit are static, so every Board shares them, and writeState/readState save and restore
 * everything in one fixed field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Per-player tables below have four slots and are indexed by the player id that addPlayer assigns.
 */
public final class Board {

    /**
     * Cost arrays hold one count per resource index 0..4; canAfford checks them and subtractStats
     * charges them. Piece type 0 picks roadCost and any other type picks shipCost.
     */
    public static final int[] settlementCost = {1, 0, 1, 1, 1};

    public static final int[] cityCost = {0, 3, 2, 0, 0};

    public static final int[] roadCost = {1, 0, 0, 0, 1};

    public static final int[] shipCost = {1, 0, 0, 1, 0};

    public static final int[] devCardCost = {0, 1, 1, 1, 0};

    /**
     * Shared random source for mode-0 dice throws and for the insertion point in addPendingChoice.
     */
    public static final BoundedRandom rng = new BoundedRandom();

    /**
     * Copies of each card type that the constructor puts in the deck: 2+2+2+5+14 = 25 cards, each
     * holding its type as its value.
     */
    private static int[] devCardCounts = {2, 2, 2, 5, 14};

    /**
     * Ways to throw each sum 0..12 with two six-sided dice; they add up to 36, with 6 ways for a
     * seven.
     */
    public static final int[] diceOdds = {0, 0, 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1};

    /**
     * Static, so setLimits and readState change it for every Board. It caps type-0 pieces in
     * canBuildPiece and drives the check in takePendingChoice.
     */
    private static int buildLimit = 15;

    /**
     * Static like buildLimit; canBuildCity allows a city only while getDetached() holds fewer
     * entries than this.
     */
    private static int tradeLimit = 4;

    /**
     * Joined players in id order.
     */
    private final Vector players;

    /**
     * Index into players of whose turn it is, or -1 before the first addPlayer.
     */
    private int currentPlayerIndex;

    private final Board2 board;

    /**
     * Counts completed passes through all players. Passes 0 and 1 are setup; from 2 on,
     * takePendingChoice, claimVertex and refreshResources act as in normal play.
     */
    private int setupRound;

    /**
     * Turns taken in the current pass; endTurn wraps it to 0 when it reaches the player count.
     */
    private int turnInRound;

    private boolean aggressive;

    private int threshold;

    /**
     * Value 1 turns on the low-score checks in canEndTurn and in both hex filters.
     */
    private int strategyMode;

    private int tradeMode;

    private int devDeckMode;

    private int priority;

    /**
     * Points that each harbor mark adds in computeScore. At 0, marks add nothing and
     * placeSettlement always sends message 35.
     */
    private int victoryWeight;

    /**
     * Turns on the title recounted by updateDevelopmentLeader; when it is off, that title is
     * cleared on every recount.
     */
    private boolean trackLongest;

    /**
     * Gates harbor marks in claimVertex and the type-1 fallback in takePendingChoice. When it is
     * off, spreadDistance follows only roads with hasLink(0).
     */
    private boolean canTrade;

    /**
     * These three hold the id of the player with each two-point title that computeScore adds, or
     * -1 when nobody holds it.
     */
    private int longestRoadHolder;

    private int largestArmyHolder;

    private int developmentLeader;

    /**
     * Incremented once for each type-4 card that handleEvent consumes.
     */
    private int robberMoves;

    /**
     * Draw pile for rollDice in modes 1 and 2; fillDiceDeck fills it and rollDice draws from the
     * front.
     */
    private final Vector diceDeck;

    private DicePair lastDiceRoll;

    /**
     * Shuffled card deck built from devCardCounts. drawResource takes from the end, so the last
     * element is the top card.
     */
    private final Vector resourceCards;

    /**
     * Cards drawn this turn, counted per type. endTurn moves them into the current player's
     * counts, while getBonusPoints already counts type 3 here.
     */
    private final int[] pickedResources;

    private int pickedCount;

    /**
     * Piece lifted by startRoad and not yet put down again; a non-null value makes the next
     * placeRoad a move.
     */
    private TrackState pendingRoad;

    /**
     * Set when a moved piece lands on a different edge than the one it left; it blocks
     * canMoveRobber until endTurn clears it.
     */
    private boolean conflicting;

    /**
     * Kept in random order by addPendingChoice; takePendingChoice removes from the end.
     */
    private final Vector pendingChoices;

    /**
     * Times each dice sum was recorded, indexed by sum 0..12.
     */
    private final int[] rollCounts;

    /**
     * Per player id and resource index, all yield counted by distributeIncome, whether or not it
     * was paid out.
     */
    private final int[][] resourceIncome;

    private final int[] yieldTotals;

    private final int[] playedCounts;

    /**
     * Consecutive distributeIncome calls in which the player got nothing; any yield or resetStall
     * sets it back to 0.
     */
    private final int[] stallCounts;

    /**
     * Last score rendered into the matching label array, so a label string is rebuilt only when
     * the number changes; the initial 0 and "0" agree.
     */
    private final int[] cachedScores;

    private final String[] cachedScoreLabels;

    private final int[] cachedTotals;

    private final String[] cachedTotalLabels;

    /**
     * The other players in turn order after the current one, rebuilt whenever the current player
     * or the player list changes.
     */
    private final Vector nextPlayers;

    /**
     * 0 when the constructor's board is not standard, and updateGameState then leaves it at 0;
     * otherwise it is 1 until updateGameState picks 2, 3 or 4.
     */
    private int gameState;

    public Board(Board2 board2) {
        players = new Vector(4);
        currentPlayerIndex = -1;
        setupRound = 0;
        turnInRound = 0;
        aggressive = false;
        threshold = 10;
        strategyMode = 0;
        tradeMode = 0;
        devDeckMode = 0;
        priority = 0;
        victoryWeight = 0;
        trackLongest = false;
        canTrade = true;
        longestRoadHolder = -1;
        largestArmyHolder = -1;
        developmentLeader = -1;
        robberMoves = 0;
        diceDeck = new Vector(36);
        lastDiceRoll = null;
        resourceCards = new Vector(25);
        pickedResources = new int[5];
        pickedCount = 0;
        pendingRoad = null;
        conflicting = false;
        pendingChoices = new Vector(16);
        rollCounts = new int[13];
        resourceIncome = new int[4][5];
        yieldTotals = new int[4];
        playedCounts = new int[4];
        stallCounts = new int[4];
        cachedScores = new int[]{0, 0, 0, 0};
        cachedScoreLabels = new String[]{"0", "0", "0", "0"};
        cachedTotals = new int[]{0, 0, 0, 0};
        cachedTotalLabels = new String[]{"0", "0", "0", "0"};
        nextPlayers = new Vector(3);
        board = board2;
        // Builds the 25-card deck in type order, then shuffles it.
        for (int i = 0; i < devCardCounts.length; i++) {
            for (int i1 = 0; i1 < devCardCounts[i]; i1++) {
                resourceCards.addElement(new Integer(i));
            }
        }
        MenuRenderer2.shuffle(resourceCards);
        // Only a standard board starts at 1. A 0 here makes updateGameState a no-op for the life
        // of this object, including after readState.
        if (board2.isStandard()) {
            gameState = 1;
            return;
        }
        gameState = 0;
    }

    /**
     * Changes the static caps for every Board at once, not only for one instance.
     */
    public static void setLimits(int i, int j) {
        buildLimit = i;
        tradeLimit = j;
    }

    public final void setThreshold(int i) {
        threshold = i;
    }

    public final int getThreshold() {
        return threshold;
    }

    public final void setVictoryWeight(int i) {
        victoryWeight = i;
    }

    public final int getVictoryWeight() {
        return victoryWeight;
    }

    /**
     * Modes 1 and 2 refill the dice deck at once, with 36 and 31 pairs. Any other value selects
     * mode 0 and leaves the deck untouched.
     */
    public final void setDevDeckMode(int i) {
        if (i == 1) {
            Board.fillDiceDeck(diceDeck, 0);
            devDeckMode = i;
            return;
        }
        if (i == 2) {
            Board.fillDiceDeck(diceDeck, 5);
            devDeckMode = i;
            return;
        }
        devDeckMode = 0;
    }

    public final void setTradeMode(int i) {
        tradeMode = i;
    }

    public final int getTradeMode() {
        return tradeMode;
    }

    public final void setAggressive(boolean flag) {
        aggressive = flag;
    }

    public final boolean isAggressive() {
        return aggressive;
    }

    public final void setStrategyMode(int i) {
        strategyMode = i;
    }

    public final boolean canTrade() {
        return canTrade;
    }

    public final void setCanTrade(boolean flag) {
        canTrade = flag;
    }

    public final void setTrackLongest(boolean flag) {
        trackLongest = flag;
    }

    public final boolean isTrackLongest() {
        return trackLongest;
    }

    public final Board2 getBoard() {
        return board;
    }

    /**
     * Inserts at a random spot among size()+1 positions, so the list is shuffled as it grows and
     * taking from the end gives a random pick.
     */
    public final void addPendingChoice(int i) {
        pendingChoices.insertElementAt(new Integer(i), Board.rng.nextBounded(pendingChoices.size() + 1));
    }

    /**
     * Precondition: hasPendingChoices, since lastElement throws on an empty Vector. The choice is
     * consumed even when the result below is overridden.
     */
    public final int takePendingChoice(Entity player) {
        int i = ((Integer) pendingChoices.lastElement()).intValue();
        pendingChoices.removeElementAt(pendingChoices.size() - 1);
        // A 2 becomes 0 when the card deck is empty. A 1 becomes 0 when two more type-0 pieces
        // would pass buildLimit and trading cannot fall back to two type-1 pieces. For example,
        // with limit 15, 14 type-0 and 10 type-1 pieces, 16 > 15 but 12 <= 15, so the 1 stands
        // when canTrade is set.
        if (i == 2 && resourceCards.isEmpty()) {
            i = 0;
        } else if (i == 1) {
            if (player.countSlots(0) + 2 > Board.buildLimit && !(canTrade && player.countSlots(1) + 2 <= Board.buildLimit)) {
                i = 0;
            }
        }
        // In either setup pass the result is always 4, even after the draw and the checks above.
        if (setupRound < 2) {
            return 4;
        }
        return i;
    }

    public static int getBuildLimit() {
        return Board.buildLimit;
    }

    public static int getTradeLimit() {
        return Board.tradeLimit;
    }

    /**
     * Needs the settlement cost, fewer than five entries in getChildren and at least one spot from
     * collectAdjacent; canPlaceSettlementAt asks one given intersection instead.
     */
    public static boolean canPlaceSettlement(Entity player) {
        if (player.canAfford(Board.settlementCost) && player.getChildren().size() < 5 && !player.collectAdjacent().isEmpty()) {
            return true;
        }
        return false;
    }

    public static boolean canPlaceSettlementAt(Intersection intersection, Entity player) {
        if (player.canAfford(Board.settlementCost) && player.getChildren().size() < 5 && intersection.canBuildOn(false)) {
            return true;
        }
        return false;
    }

    /**
     * Needs the city cost, at least one entry in getChildren and fewer than tradeLimit entries in
     * getDetached.
     */
    public static boolean canBuildCity(Entity player) {
        Vector vector = player.getChildren();
        if (player.canAfford(Board.cityCost) && !vector.isEmpty() && player.getDetached().size() < Board.tradeLimit) {
            return true;
        }
        return false;
    }

    /**
     * Type 0 uses roadCost and the buildLimit cap; other types use shipCost and a fixed cap of 15.
     * With flag false the cost is not checked. Because && binds tighter than ||, any one of the
     * three tests alone returns false.
     */
    public static boolean canBuildPiece(Entity player, int i, boolean flag) {
        if (flag && !player.canAfford(i == 0 ? Board.roadCost : Board.shipCost) || player.countSlots(i) >= (i == 0 ? Board.buildLimit : 15) || Board2.edgesOf(i, player).isEmpty()) {
            return false;
        }
        return true;
    }

    public final boolean canBuyDevCard(Entity player) {
        if (player.canAfford(Board.devCardCost) && !resourceCards.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * False while conflicting is set, and false when Board2.getRouteEdges finds no edges for the
     * player.
     */
    public final boolean canMoveRobber(Entity player) {
        if (!conflicting && !Board2.getRouteEdges(player).isEmpty()) {
            return true;
        }
        return false;
    }

    public final boolean isConflicting() {
        return conflicting;
    }

    /**
     * Mode 0 adds two separate 1..6 throws and lets DicePair.randomPair build a pair for that sum.
     * Modes 1 and 2 take the front of the dice deck and refill it with the same drop count once it
     * runs empty. Any other mode returns null.
     */
    public final DicePair rollDice() {
        DicePair dicePair = null;
        switch (devDeckMode) {
            case 0: {
                int i = 1 + Board.rng.nextBounded(6) + (1 + Board.rng.nextBounded(6));
                dicePair = DicePair.randomPair(i);
                break;
            }
            case 1: {
                DicePair dicePair1 = (DicePair) diceDeck.firstElement();
                diceDeck.removeElementAt(0);
                dicePair = dicePair1;
                if (diceDeck.isEmpty()) {
                    Board.fillDiceDeck(diceDeck, 0);
                    break;
                }
                break;
            }
            case 2: {
                DicePair dicePair2 = (DicePair) diceDeck.firstElement();
                diceDeck.removeElementAt(0);
                dicePair = dicePair2;
                if (diceDeck.isEmpty()) {
                    Board.fillDiceDeck(diceDeck, 5);
                    break;
                }
                break;
            }
        }
        return dicePair;
    }

    /**
     * rollDice does not call this, so a roll shows in rollCounts and lastDiceRoll only after it is
     * passed here.
     */
    public final void recordRoll(DicePair dicePair) {
        lastDiceRoll = dicePair;
        rollCounts[dicePair.sum]++;
    }

    // Fills the deck with all 36 dice combinations, shuffles it and drops the last i entries.
    private static void fillDiceDeck(Vector vector, int i) {
        // Cleared first, so a refill never mixes old and new pairs.
        vector.removeAllElements();
        for (int i1 = 1; i1 <= 6; i1++) {
            for (int i2 = 1; i2 <= 6; i2++) {
                vector.addElement(new DicePair(i1, i2));
            }
        }
        MenuRenderer2.shuffle(vector);
        for (int i1 = 0; i1 < i; i1++) {
            vector.removeElementAt(vector.size() - 1);
        }
    }

    public final int[] getRollCounts() {
        return rollCounts;
    }

    public final DicePair getLastDiceRoll() {
        return lastDiceRoll;
    }

    /**
     * Adds up the income table column by column over the joined players only, giving one total per
     * resource index.
     */
    public final int[] sumResourceIncome() {
        int ai[] = new int[5];
        for (int i = 0; i < players.size(); i++) {
            for (int j = 0; j < ai.length; j++) {
                ai[j] += resourceIncome[i][j];
            }

        }

        return ai;
    }

    public final int[] getResourceIncome(int i) {
        return resourceIncome[i];
    }

    public final int getYieldTotal(int i) {
        return yieldTotals[i];
    }

    public final int getPlayedCount(int i) {
        return playedCounts[i];
    }

    public final int[] getPickedResources() {
        return pickedResources;
    }

    public final int getPickedCount() {
        return pickedCount;
    }

    /**
     * Scans every grid cell and skips null cells, the robber's hex and hexes that isValidLandHex
     * rejects. With flag false it also skips hexes where the player has a field.
     */
    public final Vector findLandHexes(Entity player, boolean flag) {
        Vector vector = new Vector();
        Hex hex = board.getRobber();
        for (int i = 0; i < board.rows; i++) {
            for (int i1 = 0; i1 < board.columns; i1++) {
                Hex hex1 = board.tileAt(i1, i);
                if (hex1 == null || hex1 == hex || !isValidLandHex(hex1) || !flag && hex1.hasFieldOf(player)) {
                    continue;
                }
                vector.addElement(hex1);
            }

        }

        return vector;
    }

    /**
     * Same scan as findLandHexes, but it excludes the pirate's hex and keeps only hexes that
     * isValidWaterHex accepts.
     */
    public final Vector findWaterHexes(Entity player, boolean flag) {
        Vector vector = new Vector();
        Hex hex = board.getPirate();
        for (int i = 0; i < board.rows; i++) {
            for (int i1 = 0; i1 < board.columns; i1++) {
                Hex hex1 = board.tileAt(i1, i);
                if (hex1 == null || hex1 == hex || !isValidWaterHex(hex1) || !flag && hex1.hasFieldOf(player)) {
                    continue;
                }
                vector.addElement(hex1);
            }

        }

        return vector;
    }

    /**
     * False when sumStats is 0. In strategyMode 1 it is also false while the score is at most 2,
     * or at most 3 when aggressive; a score of 3 passes only with aggressive off.
     */
    public final boolean canEndTurn(Entity player) {
        if (player.sumStats() == 0) {
            return false;
        }
        if (strategyMode == 1) {
            int i = aggressive ? 3 : 2;
            if (computeScore(player) <= i) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects type -2 hexes, which are exactly the ones isValidWaterHex requires, and hexes with
     * the first flag. In strategyMode 1 it also rejects a hex if any of its six fields belongs to
     * a player scoring at most 2, or at most 3 when aggressive.
     */
    private boolean isValidLandHex(Hex hex) {
        if (hex.type == -2 || hex.hasFirstFlag()) {
            return false;
        }
        int i = aggressive ? 3 : 2;
        if (strategyMode == 1) {
            for (int i1 = 0; i1 < 6; i1++) {
                Intersection intersection = hex.getField(i1);
                if (intersection.hasPlayer() && computeScore(intersection.getPlayer()) <= i) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Mirror of isValidLandHex for type -2 hexes. The score check looks only at the six vertices
     * that are in state 1 and have an owner.
     */
    private boolean isValidWaterHex(Hex hex) {
        if (hex.type != -2 || hex.hasFirstFlag()) {
            return false;
        }
        int i = aggressive ? 3 : 2;
        if (strategyMode == 1) {
            for (int i1 = 0; i1 < 6; i1++) {
                TrackState trackState = hex.getVertex(i1);
                if (trackState.getState() == 1 && trackState.hasOwner() && computeScore(trackState.getOwner()) <= i) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The id is the join position, matching the index into players. Only the first player to join
     * becomes current here; later joins just rebuild nextPlayers. Every player starts with tile
     * (3,3) and its field 0.
     */
    public final void addPlayer(Entity player) {
        int i = players.size();
        player.setId(i);
        players.addElement(player);
        if (currentPlayerIndex == -1) {
            currentPlayerIndex = i;
        }
        player.setMainItem(board.tileAt(3, 3).getField(0));
        player.setOrigin(board.tileAt(3, 3));
        rebuildNextPlayers(currentPlayerIndex);
    }

    public final Entity getCurrentPlayer() {
        if (currentPlayerIndex != -1) {
            return getPlayer(currentPlayerIndex);
        }
        return null;
    }

    public final Entity getPlayer(int i) {
        return (Entity) players.elementAt(i);
    }

    public final Vector getPlayers() {
        return players;
    }

    public final Vector getNextPlayers() {
        return nextPlayers;
    }

    /**
     * Keeps, in list order, the entries whose computeScore equals i exactly.
     */
    public final Vector playersWithScore(int i, Vector vector) {
        Vector vector1 = new Vector();
        for (int i1 = 0; i1 < vector.size(); i1++) {
            Entity player = (Entity) vector.elementAt(i1);
            if (computeScore(player) == i) {
                vector1.addElement(player);
            }
        }

        return vector1;
    }

    /**
     * Keeps the other players whose computeScore minus 2 still reaches the given player's total
     * including bonus points. Against a total of 5, a rival scoring 7 is kept and one scoring 6 is
     * not.
     */
    public final Vector filterThreats(int i, Vector vector, Entity player) {
        Vector vector1 = new Vector();
        for (int i1 = 0; i1 < vector.size(); i1++) {
            Entity player1 = (Entity) vector.elementAt(i1);
            if (player1 != player && computeScore(player1) - 2 >= getTotalScore(player)) {
                vector1.addElement(player1);
            }
        }

        return vector1;
    }

    public final int getPlayerCount() {
        return players.size();
    }

    /**
     * Counts players whose type is 0 or 2.
     */
    public final int countActivePlayers() {
        int i = 0;
        for (int i1 = 0; i1 < players.size(); i1++) {
            Entity player = (Entity) players.elementAt(i1);
            if (player.getType() == 0 || player.getType() == 2) {
                i++;
            }
        }

        return i;
    }

    public final void endTurn() {
        lastDiceRoll = null;
        pickedCount = 0;
        // Drawn cards are handed over one unit at a time through incrementCount, and zeroing the
        // array keeps getBonusPoints from counting type 3 twice.
        for (int i = 0; i < pickedResources.length; i++) {
            for (int i1 = 0; i1 < pickedResources[i]; i1++) {
                getCurrentPlayer().incrementCount(i);
            }

            pickedResources[i] = 0;
        }

        getCurrentPlayer().resetSlotFlags();
        conflicting = false;
        // turnInRound wraps at the player count and advances setupRound; the two flags below then
        // decide whether the turn moves, and in which direction.
        turnInRound++;
        if (turnInRound == players.size()) {
            setupRound++;
            turnInRound = 0;
        }
        boolean flag = true;
        boolean flag1 = true;
        // During the second setup round the turn order runs backwards.
        if (setupRound == 1) {
            flag1 = false;
            if (turnInRound == 0) {
                flag = false;
            }
        } else if (setupRound == 2 && turnInRound == 0) {
            flag = false;
        }
        // With four players, pass 0 runs 0,1,2,3. Entering pass 1 keeps player 3, who steps back
        // by size-1 to 2, 1 and 0. Entering pass 2 keeps player 0, and from then on play moves
        // forward by one.
        if (flag) {
            int i2 = flag1 ? 1 : players.size() - 1;
            setCurrentPlayer(getPlayer((currentPlayerIndex + i2) % players.size()));
        }
    }

    public final void setCurrentPlayer(Entity player) {
        currentPlayerIndex = player.getId();
        rebuildNextPlayers(currentPlayerIndex);
    }

    /**
     * Collects the players after i in turn order, wrapping around; with four players and i = 2 the
     * list is 3, 0, 1.
     */
    private void rebuildNextPlayers(int i) {
        nextPlayers.removeAllElements();
        int j = players.size();
        int k = i + j;
        for (int l = i + 1; l < k; l++) {
            Entity player = getPlayer(l % j);
            nextPlayers.addElement(player);
        }

    }

    /**
     * flag charges the cost for the piece type. If startRoad lifted a piece first, this call
     * counts as a move of that piece.
     */
    public final void placeRoad(TrackState trackState, int i, Entity player, boolean flag) {
        if (flag) {
            player.subtractStats(i == 0 ? Board.roadCost : Board.shipCost);
        }
        player.attachSlot(trackState, i);
        refreshAll();
        boolean flag1 = pendingRoad != null;
        Entity player1 = trackState.getOwner();
        int i1;
        // Normally does a full recount through updateLongestRoad. The exception is when the owner
        // already holds the title and this is not a move, or the owner's getScore is below 2; then
        // only the owner's route lengths are refreshed and no title change is reported.
        if (player1.getId() == longestRoadHolder && !flag1 || player1.getScore() < 2) {
            board.assignRouteLengths(player1);
            i1 = -1;
        } else {
            i1 = updateLongestRoad();
        }
        refreshResources();
        // A move onto another edge sets conflicting, and a fresh placement marks the edge visited.
        // Putting a lifted piece back on its own edge does neither.
        if (pendingRoad != null) {
            if (pendingRoad != trackState) {
                conflicting = true;
            }
        } else {
            trackState.visited = true;
        }
        // Sends message 31 for type 0. For other types it sends 32 for a new piece, or 33 for a
        // move that set conflicting.
        if (i == 0) {
            GameFlow.broadcastOrder(Strings.getFormatted(31, player.getName()), null);
        } else {
            if (pendingRoad == null) {
                GameFlow.broadcastOrder(Strings.getFormatted(32, player.getName()), null);
            } else {
                if (conflicting) {
                    GameFlow.broadcastOrder(Strings.getFormatted(33, player.getName()), null);
                }
            }
        }
        announce(i1, 1);
        // Cleared last, since the message choice above still tests it.
        pendingRoad = null;
    }

    /**
     * First half of a move: the piece leaves the player's slots and waits in pendingRoad until
     * placeRoad puts it down.
     */
    public final void startRoad(TrackState trackState, Entity player) {
        player.detachSlot(trackState);
        pendingRoad = trackState;
    }

    public final void placeSettlement(Intersection intersection, Entity player, boolean flag, boolean flag1) {
        if (flag) {
            player.subtractStats(Board.settlementCost);
        }
        player.addChild(intersection);
        // The harbor is claimed and reachability, the route title and the development lead are
        // recounted after the piece is added, so the messages describe the new state.
        boolean flag2 = claimVertex(player, intersection);
        refreshAll();
        int i = updateLongestRoad();
        int i1 = updateDevelopmentLeader();
        refreshResources();
        // Sends message 34 only when claimVertex granted a mark and marks are worth points;
        // otherwise it sends 35.
        if (flag2 && victoryWeight > 0) {
            GameFlow.broadcastOrder(Strings.getFormatted(34, player.getName()), null);
        } else {
            GameFlow.broadcastOrder(Strings.getFormatted(35, player.getName()), null);
        }
        announce(i, 1);
        announce(i1, 3);
    }

    // A value with bit 0x40000000 set names a player who lost the title.
    private void announce(int i, int j) {
        // i follows the update methods' convention: -1 means no change, a plain id means a new
        // holder and the flagged form means a loss; 0x40000002 masks back to player 2. Callers
        // pass j = 1 for the route title, 2 for the army result and 3 for the development result.
        if (i == -1) {
            return;
        }
        if ((i & 0x40000000) != 0) {
            GameFlow.broadcastOrder(Strings.getFormatted(36, getPlayer(i & 0xbfffffff).getName()), null);
            return;
        }
        String s = getPlayer(i).getName();
        switch (j) {
            case 1: {
                GameFlow.broadcastOrder(Strings.getFormatted(37, s), null);
                return;
            }

            case 2: {
                GameFlow.broadcastOrder(Strings.getFormatted(16, s), null);
                return;
            }

            case 3: {
                GameFlow.broadcastOrder(Strings.getFormatted(38, s), null);
                return;
            }
        }
    }

    /**
     * Charges the cost if flag is set, removes the intersection from getChildren and claims its
     * harbor. Only the development lead is recounted here.
     */
    public final void placeCity(Intersection intersection, Entity player, boolean flag, boolean flag1) {
        if (flag) {
            player.subtractStats(Board.cityCost);
        }
        player.removeChild(intersection);
        claimVertex(player, intersection);
        int i = updateDevelopmentLeader();
        GameFlow.broadcastOrder(Strings.getFormatted(39, player.getName()), null);
        announce(i, 3);
    }

    /**
     * Acts only with trading on, a harbor at the intersection and no mark yet for that harbor, so
     * an existing mark is never overwritten. In setup passes the mark is 1 and the call returns
     * false; later the mark is 2 and it returns true.
     */
    private boolean claimVertex(Entity player, Intersection intersection) {
        if (canTrade && intersection.getHarbor() != -1 && player.marks[intersection.getHarbor()] == 0) {
            if (setupRound >= 2) {
                player.marks[intersection.getHarbor()] = 2;
                return true;
            } else {
                player.marks[intersection.getHarbor()] = 1;
                return false;
            }
        }
        return false;
    }

    /**
     * Precondition: the deck is not empty, which canBuyDevCard and hasResourceCards check. The
     * card waits in pickedResources until endTurn, and flag charges devCardCost.
     */
    public final int drawResource(Entity player, boolean flag) {
        Integer integer = (Integer) resourceCards.lastElement();
        resourceCards.removeElementAt(resourceCards.size() - 1);
        int i = integer.intValue();
        pickedResources[i]++;
        pickedCount++;
        if (flag) {
            player.subtractStats(Board.devCardCost);
        }
        return i;
    }

    /**
     * Uses up one card of type i; only type 4 triggers a recount of the army title.
     */
    public final void handleEvent(Entity player, int i) {
        player.decrementCount(i);
        if (i == 4) {
            robberMoves++;
            // The bar starts at 2, so a holder needs at least 3 from getFourCount. Matching the
            // best so far marks a tie as -2, and a tie that stands at the end keeps the previous
            // holder. Counts 3,4,1 give player 1, while 3,3 keep whoever held the title before.
            int j = largestArmyHolder;
            largestArmyHolder = -1;
            int k = 2;
            for (int i1 = 0; i1 < players.size(); i1++) {
                int l;
                if ((l = getPlayer(i1).getFourCount()) == k) {
                    largestArmyHolder = -2;
                } else if (l > k) {
                    k = l;
                    largestArmyHolder = i1;
                }
            }

            if (largestArmyHolder == -2) {
                largestArmyHolder = j;
            }
            // Only a new holder is announced; a holder who drops to -1 here is passed on as -1 and
            // gets no message.
            announce(largestArmyHolder != j ? largestArmyHolder : -1, 2);
            return;
        }
    }

    public final Vector getResourceCards() {
        return resourceCards;
    }

    public final boolean hasResourceCards() {
        if (!resourceCards.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * For each player, tiles whose state equals i pay 1 per entry in getChildren and 2 per entry
     * in getDetached. The totals always go into resourceIncome, and flag decides whether addStats
     * pays them out. The stall count rises by one, then falls back to 0 if any resource came in.
     */
    public final void distributeIncome(int i, boolean flag) {
        for (int j = 0; j < players.size(); j++) {
            Entity player = (Entity) players.elementAt(j);
            int ai[] = new int[5];
            accumulateYield(player.getChildren(), i, 1, ai);
            accumulateYield(player.getDetached(), i, 2, ai);
            stallCounts[j]++;
            for (int k = 0; k < ai.length; k++) {
                resourceIncome[j][k] += ai[k];
                if (ai[k] > 0) {
                    stallCounts[j] = 0;
                }
            }

            if (flag) {
                getPlayer(j).addStats(ai);
            }
        }

    }

    public final void addYield(int i, int[] ai) {
        yieldTotals[i] += MenuRenderer2.sum(ai);
    }

    public final void incrementPlayed(int i) {
        playedCounts[i]++;
    }

    public final int getStallCount(Entity player) {
        int i = player.getId();
        return stallCounts[i];
    }

    public final void resetStall(Entity player) {
        int i = player.getId();
        stallCounts[i] = 0;
    }

    /**
     * Checks up to three adjacent hexes per intersection. Null hexes, types outside 0..4, the
     * robber's hex and hexes whose state differs from i add nothing; j is the amount added per
     * match.
     */
    private void accumulateYield(Vector vector, int i, int j, int[] ai) {
        Hex hex = board.getRobber();
        for (int k = 0; k < vector.size(); k++) {
            Intersection intersection = (Intersection) vector.elementAt(k);
            for (int l = 0; l < 3; l++) {
                Hex hex1 = intersection.getStone(l);
                if (hex1 != null && hex1.type >= 0 && hex1.type < 5 && hex1 != hex && hex1.getState() == i) {
                    ai[hex1.type] += j;
                }
            }

        }

    }

    public final int getSetupRound() {
        return setupRound;
    }

    public final void setSetupRound(int i) {
        setupRound = 1;
    }

    public final int getTurnInRound() {
        return turnInRound;
    }

    public final int getPriority() {
        return priority;
    }

    public final void setPriority(int i) {
        priority = i;
    }

    /**
     * Adds 1 per getChildren entry, 2 per getDetached entry, 2 per title held and countMarks times
     * victoryWeight. For example, 3 and 1 entries, the route title and one mark at weight 1 give
     * 3+2+2+1 = 8.
     */
    public final int computeScore(Entity player) {
        int i = 0;
        i += player.getChildren().size();
        i += 2 * player.getDetached().size();
        if (player.getId() == longestRoadHolder) {
            i += 2;
        }
        if (player.getId() == largestArmyHolder) {
            i += 2;
        }
        if (player.getId() == developmentLeader) {
            i += 2;
        }
        i += player.countMarks() * victoryWeight;
        return i;
    }

    /**
     * Rebuilds the cached string only when the score changes, keyed by player id.
     */
    public final String getScoreLabel(Entity player) {
        int i = computeScore(player);
        int j = player.getId();
        if (i != cachedScores[j]) {
            cachedScoreLabels[j] = String.valueOf(i);
            cachedScores[j] = i;
        }
        return cachedScoreLabels[j];
    }

    public final int getTotalScore(Entity player) {
        return computeScore(player) + getBonusPoints(player);
    }

    public final String getTotalScoreLabel(Entity player) {
        int i = getTotalScore(player);
        int j = player.getId();
        if (i != cachedTotals[j]) {
            cachedTotalLabels[j] = String.valueOf(i);
            cachedTotals[j] = i;
        }
        return cachedTotalLabels[j];
    }

    /**
     * Type-3 cards count as points. For the current player, those drawn this turn and not yet
     * handed over by endTurn count as well.
     */
    public final int getBonusPoints(Entity player) {
        if (getCurrentPlayer() == player) {
            return player.getCounts()[3] + pickedResources[3];
        } else {
            return player.getCounts()[3];
        }
    }

    public final int getLongestRoadHolder() {
        return longestRoadHolder;
    }

    public final int getLargestArmyHolder() {
        return largestArmyHolder;
    }

    public final int getDevelopmentLeader() {
        return developmentLeader;
    }

    /**
     * Uses the same tie rule as the army title, applied to countLinked with a bar of 2, and clears
     * the lead when trackLongest is off. It returns the new leader when the lead changed; a plain
     * loss returns -1, so nothing is announced.
     */
    private int updateDevelopmentLeader() {
        int i = developmentLeader;
        developmentLeader = -1;
        if (trackLongest) {
            int j = 2;
            for (int k = 0; k < players.size(); k++) {
                int l;
                if ((l = getPlayer(k).countLinked()) == j) {
                    developmentLeader = -2;
                } else if (l > j) {
                    j = l;
                    developmentLeader = k;
                }
            }

        }
        if (developmentLeader == -2) {
            developmentLeader = i;
        }
        if (developmentLeader != i) {
            return developmentLeader;
        }
        return -1;
    }

    /**
     * Recounts every player's route lengths through Board2 and gathers everyone tied at the
     * longest. The title needs at least 5: a sole leader takes it, and on a tie the holder keeps
     * it only if among the tied; otherwise nobody holds it. Lengths 6,6,4 with holder 2 clear the
     * title and return 0x40000002; with holder 0 the title is kept and -1 is returned.
     */
    public final int updateLongestRoad() {
        int i = longestRoadHolder;
        Vector vector = new Vector();
        int j = 0;
        for (int k = 0; k < players.size(); k++) {
            Entity player = getPlayer(k);
            board.assignRouteLengths(player);
            int l;
            if ((l = player.getScore()) == j) {
                vector.addElement(player);
            } else if (l > j) {
                vector.removeAllElements();
                vector.addElement(player);
                j = l;
            }
        }

        if (j >= 5) {
            if (vector.size() == 1) {
                longestRoadHolder = ((Entity) vector.firstElement()).getId();
            } else if (vector.size() > 1 && longestRoadHolder != -1 && !vector.contains(getPlayer(longestRoadHolder))) {
                longestRoadHolder = -1;
            }
        } else {
            longestRoadHolder = -1;
        }
        if (longestRoadHolder != i) {
            if (longestRoadHolder != -1) {
                return longestRoadHolder;
            }
            return 0x40000000 | i;
        }
        return -1;
    }

    /**
     * Recomputes every player's reachability marks with no excluded corners and a depth of 999.
     */
    public final void refreshAll() {
        for (int i = 0; i < players.size(); i++) {
            updateGameStateFor(getPlayer(i), null, 999);
        }

    }

    /**
     * Resets this player's mark on every corner and seeds distance 0 at both ends of each owned
     * slot not in the excluded list. It then spreads up to depth i and finally calls
     * unmarkReachable on every corner. A null vector excludes nothing.
     */
    public final void updateGameStateFor(Entity player, Vector vector, int i) {
        int j = player.getId();
        Vector vector1 = board.getCorners();
        for (int k = 0; k < vector1.size(); k++) {
            Intersection intersection = (Intersection) vector1.elementAt(k);
            intersection.markReachable(j);
        }

        Vector vector2 = new Vector();
        Vector vector3 = player.getSlots();
        for (int l = 0; l < vector3.size(); l++) {
            TrackState trackState = (TrackState) vector3.elementAt(l);
            for (int i1 = 0; i1 < 2; i1++) {
                Intersection intersection1 = trackState.getSlot(i1);
                if (vector == null || !vector.contains(intersection1)) {
                    intersection1.setMark(j, 0);
                    if (!vector2.contains(intersection1)) {
                        vector2.addElement(intersection1);
                    }
                }
            }

        }

        spreadDistance(player, vector2, i);
        for (int j1 = 0; j1 < vector1.size(); j1++) {
            Intersection intersection2 = (Intersection) vector1.elementAt(j1);
            intersection2.unmarkReachable(player);
        }

    }

    // Breadth-first walk from the start corners; a mark of 998 means the corner has not been reached yet.
    private void spreadDistance(Entity player, Vector vector, int i) {
        int j = player.getId();
        // Each corner enters the queue at most once: seeds are distinct, and a neighbour is queued
        // only while still at 998 and is re-marked at once. An array the size of the corner list
        // therefore holds the whole walk.
        Intersection aintersection[] = new Intersection[board.getCorners().size()];
        int k = 0;
        int l = 0;
        for (int i1 = 0; i1 < vector.size(); i1++) {
            aintersection[l++] = (Intersection) vector.elementAt(i1);
        }

        while (k != l) {
            Intersection intersection = aintersection[k++];
            int j1 = intersection.getMark(j);
            // Corners at depth i or beyond are not expanded. A road is followed only if it is
            // unowned or the player's own, and with trading off only if it has hasLink(0). The far
            // corner gets one more than the near one, so a chain reads 0, 1, 2.
            if (j1 < i) {
                for (int k1 = 0; k1 < 3; k1++) {
                    TrackState trackState = intersection.getRoad(k1);
                    if (trackState == null || trackState.hasOwner() && trackState.getOwner() != player || !canTrade && !trackState.hasLink(0)) {
                        continue;
                    }
                    Intersection intersection1 = trackState.otherSlot(intersection);
                    if (intersection1 != null && intersection1.getMark(j) == 998) {
                        intersection1.setMark(j, j1 + 1);
                        aintersection[l++] = intersection1;
                    }
                }

            }
        }
    }

    /**
     * Skipped during both setup passes; after that, MoveScorer refreshes each player's moves
     * against the map.
     */
    public final void refreshResources() {
        if (setupRound < 2) {
            return;
        }
        for (int i = 0; i < players.size(); i++) {
            MoveScorer.updateMoves(getPlayer(i), board);
        }

    }

    /**
     * The field order here is the save format and must match readState exactly. Values written
     * with writeByte keep only their low 8 bits, and readByte sign-extends them, so they
     * round-trip only within -128..127. A -1 holder comes back as -1, while 200 would read back as
     * -56.
     */
    public static void writeState(Board board1, DataOutputStream dataoutputstream) throws IOException {
        Board2.write(dataoutputstream, board1.board);
        dataoutputstream.writeInt(board1.setupRound);
        dataoutputstream.writeByte(board1.turnInRound);
        dataoutputstream.writeByte(board1.currentPlayerIndex);
        dataoutputstream.writeByte(Board.buildLimit);
        dataoutputstream.writeByte(Board.tradeLimit);
        dataoutputstream.writeByte(board1.diceDeck.size());
        for (int i = 0; i < board1.diceDeck.size(); i++) {
            DicePair dicePair = (DicePair) board1.diceDeck.elementAt(i);
            dataoutputstream.writeByte(dicePair.first);
            dataoutputstream.writeByte(dicePair.second);
        }

        dataoutputstream.writeByte(board1.resourceCards.size());
        for (int k = 0; k < board1.resourceCards.size(); k++) {
            dataoutputstream.writeByte(((Integer) board1.resourceCards.elementAt(k)).intValue());
        }

        dataoutputstream.writeByte(board1.robberMoves);
        for (int l = 0; l < board1.pickedResources.length; l++) {
            dataoutputstream.writeByte(board1.pickedResources[l]);
        }

        dataoutputstream.writeByte(board1.pendingChoices.size());
        for (int i1 = 0; i1 < board1.pendingChoices.size(); i1++) {
            dataoutputstream.writeByte(((Integer) board1.pendingChoices.elementAt(i1)).intValue());
        }

        for (int j1 = 0; j1 < board1.rollCounts.length; j1++) {
            dataoutputstream.writeByte(board1.rollCounts[j1]);
        }

        for (int k1 = 0; k1 < board1.resourceIncome.length; k1++) {
            for (int l1 = 0; l1 < 5; l1++) {
                dataoutputstream.writeInt(board1.resourceIncome[k1][l1]);
            }

        }

        for (int i2 = 0; i2 < board1.stallCounts.length; i2++) {
            dataoutputstream.writeInt(board1.stallCounts[i2]);
        }

        for (int j2 = 0; j2 < board1.yieldTotals.length; j2++) {
            dataoutputstream.writeInt(board1.yieldTotals[j2]);
        }

        for (int k2 = 0; k2 < board1.playedCounts.length; k2++) {
            dataoutputstream.writeInt(board1.playedCounts[k2]);
        }

        dataoutputstream.writeByte(board1.largestArmyHolder);
        dataoutputstream.writeByte(board1.longestRoadHolder);
        dataoutputstream.writeByte(board1.developmentLeader);
        dataoutputstream.writeBoolean(board1.conflicting);
        dataoutputstream.writeBoolean(board1.aggressive);
        dataoutputstream.writeByte(board1.priority);
        dataoutputstream.writeByte(board1.threshold);
        dataoutputstream.writeByte(board1.victoryWeight);
        dataoutputstream.writeByte(board1.strategyMode);
        dataoutputstream.writeByte(board1.devDeckMode);
        dataoutputstream.writeByte(board1.tradeMode);
        dataoutputstream.writeBoolean(board1.trackLongest);
        dataoutputstream.writeBoolean(board1.canTrade);
        dataoutputstream.writeByte(board1.players.size());
        for (int l2 = 0; l2 < board1.players.size(); l2++) {
            board1.getPlayer(l2).writeTo(dataoutputstream);
        }

    }

    /**
     * A fresh Board supplies the map and empty tables, and the saved decks replace its shuffled
     * ones. Reading the static limits changes them for every Board. currentPlayerIndex is restored
     * before the players, so addPlayer keeps it unless it was saved as -1.
     */
    public static Board readState(DataInputStream datainputstream) throws IOException {
        Board2 board2 = Board2.read(datainputstream);
        Board board1 = new Board(board2);
        board1.setupRound = datainputstream.readInt();
        board1.turnInRound = datainputstream.readByte();
        board1.currentPlayerIndex = datainputstream.readByte();
        Board.buildLimit = datainputstream.readByte();
        Board.tradeLimit = datainputstream.readByte();
        board1.diceDeck.removeAllElements();
        int i = datainputstream.readByte();
        for (int k = 0; k < i; k++) {
            int j1 = datainputstream.readByte();
            int k1 = datainputstream.readByte();
            board1.diceDeck.addElement(new DicePair(j1, k1));
        }

        board1.resourceCards.removeAllElements();
        int i1 = datainputstream.readByte();
        for (int l1 = 0; l1 < i1; l1++) {
            int j2 = datainputstream.readByte();
            board1.resourceCards.addElement(new Integer(j2));
        }

        board1.robberMoves = datainputstream.readByte();
        for (int i2 = 0; i2 < board1.pickedResources.length; i2++) {
            board1.pickedResources[i2] = datainputstream.readByte();
        }

        // pickedCount is not stored; it is rebuilt as the sum of the picked cards.
        board1.pickedCount = MenuRenderer2.sum(board1.pickedResources);
        board1.pendingChoices.removeAllElements();
        int j2 = datainputstream.readByte();
        for (int k2 = 0; k2 < j2; k2++) {
            int l2 = datainputstream.readByte();
            board1.pendingChoices.addElement(new Integer(l2));
        }

        for (int i3 = 0; i3 < board1.rollCounts.length; i3++) {
            board1.rollCounts[i3] = datainputstream.readByte();
        }

        for (int j3 = 0; j3 < board1.resourceIncome.length; j3++) {
            for (int k3 = 0; k3 < 5; k3++) {
                board1.resourceIncome[j3][k3] = datainputstream.readInt();
            }

        }

        for (int l3 = 0; l3 < board1.stallCounts.length; l3++) {
            board1.stallCounts[l3] = datainputstream.readInt();
        }

        for (int i4 = 0; i4 < board1.yieldTotals.length; i4++) {
            board1.yieldTotals[i4] = datainputstream.readInt();
        }

        for (int j4 = 0; j4 < board1.playedCounts.length; j4++) {
            board1.playedCounts[j4] = datainputstream.readInt();
        }

        board1.largestArmyHolder = datainputstream.readByte();
        board1.longestRoadHolder = datainputstream.readByte();
        board1.developmentLeader = datainputstream.readByte();
        board1.conflicting = datainputstream.readBoolean();
        board1.aggressive = datainputstream.readBoolean();
        board1.priority = datainputstream.readByte();
        board1.threshold = datainputstream.readByte();
        board1.victoryWeight = datainputstream.readByte();
        board1.strategyMode = datainputstream.readByte();
        board1.devDeckMode = datainputstream.readByte();
        board1.tradeMode = datainputstream.readByte();
        board1.trackLongest = datainputstream.readBoolean();
        board1.canTrade = datainputstream.readBoolean();
        // For priority values 12 and 13, the tiles at (1,1), (1,2) and (1,3) get state 9 before
        // the players are read.
        if (board1.priority + 1 == 13) {
            board2.tileAt(1, 1).setState(9);
            board2.tileAt(1, 2).setState(9);
            board2.tileAt(1, 3).setState(9);
        } else if (board1.priority + 1 == 14) {
            board2.tileAt(1, 1).setState(9);
            board2.tileAt(1, 2).setState(9);
            board2.tileAt(1, 3).setState(9);
        }
        // Players are re-added in saved order, so each gets back its position as its id and
        // nextPlayers is rebuilt.
        int k4 = datainputstream.readByte();
        for (int l4 = 0; l4 < k4; l4++) {
            Entity player = Entity.read(datainputstream, board2);
            board1.addPlayer(player);
        }

        // gameState is derived from the restored map and player count rather than stored.
        board1.updateGameState();
        return board1;
    }

    /**
     * Stays 0 for a non-standard board. Otherwise it becomes 2 when the map has dice, else 4 when
     * Board2.checkLimit passes for the player count, else 3.
     */
    public final void updateGameState() {
        if (gameState == 0) {
            return;
        }
        if (board.hasDice()) {
            gameState = 2;
            return;
        }
        if (board.checkLimit(players.size())) {
            gameState = 4;
            return;
        } else {
            gameState = 3;
            return;
        }
    }

    public final int getGameState() {
        return gameState;
    }

    public final boolean hasPendingChoices() {
        if (pendingChoices.size() != 0) {
            return true;
        }
        return false;
    }
}
