/*
 * Drives one game session from static state: it keeps a queue of game steps (GameState3), a queue
 * of timed screens (TimedScreen), an optional planning dialog and a sorted list of trade offers,
 * and it encodes player actions as byte packets for the shared PacketHandler. Each frame,
 * runPendingAction, refreshView and pingServer send input, drawing and update calls to exactly one
 * target, in this order of priority: the dialog, then the head task (only while busy is false),
 * then the current step. startGame must run before anything that reads game or packetSender, and
 * initSession before anything that reads renderer, cache, sprites or animator. releaseGame and
 * clearSession undo those two calls.
 */
import java.util.Vector;

public final class GameFlow {
    private static Board game = null;
    private static BoardCanvas renderer = null;
    private static StatAllocationPanel animator = null;
    private static PlayerController cache = null;
    private static PlayerStatusBar sprites = null;
    /**
     * FIFO of GameState3 steps; advanceStep moves the front element into currentStep, and
     * queueStepFirst lets urgent steps jump ahead.
     */
    private static final Vector pendingSteps = new Vector(); // steps to execute
    private static GameState3 currentStep = null; // current step being executed
    /**
     * Set only when advanceStep promotes a step, so the first of runPendingAction, refreshView or
     * pingServer to see the new step calls its onEnter exactly once and then clears this flag.
     */
    private static boolean stepStarted = false;
    /**
     * TimedScreen tasks; while busy is false the head task takes input and drawing ahead of
     * currentStep, and only dismissTask removes single entries.
     */
    private static final Vector pendingTasks = new Vector(); // pending tasks
    /**
     * While true, the dispatch methods skip the task queue and fall through to currentStep;
     * showPlanningMenu sets it and closeDialog clears it.
     */
    private static boolean busy = false;
    private static boolean changed = false;
    private static boolean replaying = false;
    private static boolean autoPlay = false;
    private static boolean expertMode = false;
    /**
     * Trade offers kept in ascending order of source id by addResult; getPendingOrders exposes
     * this same Vector, so callers share and change it directly.
     */
    private static final Vector attackQueue = new Vector(3); // queue for attacks
    private static PacketHandler packetSender = null;
    /**
     * Package-private so other classes here can reset it; pingServer only sets it, so the type 8
     * turn message goes out once until it is cleared elsewhere.
     */
    static boolean turnPending = false;
    private static boolean errorShown = false;
    private static TradeMenu dialog = null;

    /**
     * Only the fields assigned here are reset per game; attackQueue, busy, stepStarted and
     * turnPending keep their values from any earlier session.
     */
    public static void startGame(Board g, boolean replayFlag,
            boolean firstPerson, boolean cheatMode) {
        GameFlow.errorShown = false;
        GameFlow.currentStep = null;
        GameFlow.dialog = null;
        
        pendingTasks.removeAllElements();
        pendingSteps.removeAllElements();
        
        GameFlow.changed = false;
        GameFlow.game = g;
        // A fresh PacketHandler is bound to g, so every send method below routes to this game's
        // handler.
        GameFlow.packetSender = new PacketHandler(g);
        GameFlow.replaying = replayFlag;
        GameFlow.autoPlay = firstPerson;
        
        GameFlow.expertMode = cheatMode;
        
        // Runs after game is assigned so the board's derived totals, longest road and resources
        // are current before the first step or packet.
        g.refreshAll();
        g.updateLongestRoad();
        g.refreshResources();
    }

    /**
     * Creates the renderer, cache, sprites and animator for the given game.
     */
    public static void initSession(Board g) {
        // The renderer must exist before the PlayerController, which takes it as a constructor
        // argument.
        GameFlow.renderer = new BoardCanvas(g.getBoard());
        GameFlow.cache = new PlayerController(g.getBoard(), GameFlow.renderer);
        GameFlow.sprites = new PlayerStatusBar(g, GameCanvas.splash, CatanCanvas.miniDigits, CatanCanvas.miniDigitsShadow);
        GameFlow.animator = new StatAllocationPanel();
        
        GameFlow.sprites.setActivePlayer(g.getPlayer(0));
    }

    /**
     * After this, getGame returns null; isInteractive checks for that, but most other methods
     * dereference game without a check and must not be called until startGame runs again.
     */
    public static void releaseGame() {
        game = null;
        packetSender = null;
        System.gc();
    }

    /**
     * Pairs with initSession; runPendingAction, refreshView and pingServer dereference renderer or
     * sprites, so they need a new initSession before use.
     */
    public static void clearSession() {
        BoardCanvas.unloadImages();
        PlayerStatusBar.unloadResources();
        renderer = null;
        cache = null;
        sprites = null;
        animator = null;
    }

    /**
     * Three paths: live play without autoPlay goes through finishUnit, which also advances the
     * step; live autoPlay updates the status bar and activates the current player before
     * advancing; a replay only advances to the next queued step.
     */
    public static void resume() {
        if (!replaying) {
            if (!autoPlay) {
                finishUnit(game.getCurrentPlayer(), (Entity) null);
                return;
            } else {
                updateActivePlayer(game.getCurrentPlayer(), null);
                game.getCurrentPlayer().activate();
            }
        }
        advanceStep();
    }

    public static void endTurn(boolean victory) {
        // The head task's openMenu is called once per queued task, always on firstElement, before
        // every queue is emptied below.
        if (!pendingTasks.isEmpty()) {
            for (int i = 0; i < pendingTasks.size(); i++) {
                TimedScreen currentTask = (TimedScreen) pendingTasks.firstElement();
                currentTask.openMenu();
            }
        }

        currentStep = null;
        dialog = null;
        pendingTasks.removeAllElements();
        pendingSteps.removeAllElements();

        int loadingMode;

        // Picks the loading screen: a victory by a type 0 player gives 28, or 29 with story 2 in
        // expert mode; a victory by any other type gives 5, or 29 with story 1 in expert mode; a
        // loss during a replay gives 18; any other loss gives 5.
        if (victory) {
            if (game.getCurrentPlayer().getType() == 0) {
                if (expertMode) {
                    StoryPlayer.start(2);
                    loadingMode = 29;
                } else {
                    loadingMode = 28;
                }
            } else {
                if (expertMode) {
                    StoryPlayer.start(1);
                    loadingMode = 29;
                } else {
                    loadingMode = 5;
                }
            }
        } else if (replaying) {
            loadingMode = 18;
        } else {
            loadingMode = 5;
        }

        CatanCanvas.showLoadingScreen(loadingMode);
    }

    public static PlayerController getCache() {
        return cache;
    }

    public static BoardCanvas getRenderer() {
        return renderer;
    }

    public static PlayerStatusBar getSprites() {
        return sprites;
    }

    public static GameState3 getDisplay() {
        return currentStep;
    }

    public static PacketHandler getPacketSender() {
        return packetSender;
    }

    public static StatAllocationPanel getAnimator() {
        return animator;
    }

    /**
     * Always the board's current player; the view has no separate notion of a selected unit.
     */
    public static Entity getActiveUnit() {
        return game.getCurrentPlayer();
    }

    public static Board getGame() {
        return GameFlow.game;
    }

    /**
     * An empty queue leaves currentStep null, which makes pingServer show loading screen 18 during
     * a replay or request the next turn in live play.
     */
    private static void advanceStep() {
        if (!pendingSteps.isEmpty()) {
            currentStep = (GameState3) pendingSteps.firstElement();
            pendingSteps.removeElementAt(0);
            stepStarted = true;
        } else {
            currentStep = null;
        }
    }

    /**
     * Saves the canvas state and sets busy before opening the dialog, so closeDialog must run
     * afterwards to restore both; the dialog takes priority over tasks and steps in every dispatch
     * method.
     */
    public static void showPlanningMenu() {
        CatanCanvas.saveState();
        busy = true;
        Entity activePlayer = game.getCurrentPlayer();
        // Setup rounds 0 and 1 count as initial rounds; from round 2 on this is false.
        boolean initialRound = (game.getSetupRound() < 2);  // initial rounds
        dialog = new TradeMenu(activePlayer, null, initialRound, 1, true);
        // Of items 0 to 8, only 4, 6 and 8 start checked.
        dialog.setItemChecked(0, false);
        dialog.setItemChecked(1, false);
        dialog.setItemChecked(2, false);
        dialog.setItemChecked(3, false);
        dialog.setItemChecked(4, true);
        dialog.setItemChecked(5, false);
        dialog.setItemChecked(6, true);
        dialog.setItemChecked(7, false);
        dialog.setItemChecked(8, true);
        // onEnter is called here directly because the dialog path in the dispatch methods does not
        // check stepStarted.
        dialog.onEnter();
    }

    public static void closeDialog() {
        dialog = null;
        CatanCanvas.restoreState();
        busy = false;
    }

    /**
     * Trace: tasks [a,b] become [b] and it returns; [a] becomes [] and nothing more happens; an
     * already empty queue advances to the next step instead.
     */
    public static void dismissTask() {
        if (!pendingTasks.isEmpty()) {
            pendingTasks.removeElementAt(0);
            if (pendingTasks.size() > 0) {
                return;
            }
        } else {
            advanceStep();
        }
    }

    public static void queueStep(GameState3 step) {
        pendingSteps.addElement(step);
    }

    /**
     * Successive calls stack in reverse, so the step inserted last runs first; reportDefeat relies
     * on this to show its popup before the menu.
     */
    public static void queueStepFirst(GameState3 step) {
        pendingSteps.insertElementAt(step, 0);
    }

    public static void nextStep() {
        advanceStep();
    }

    public static void queueTask(TimedScreen task) {
        // Clearing started makes refreshView and pingServer call onEnter once this task reaches
        // the head of the queue.
        task.started = false;
        pendingTasks.addElement(task);
    }

    public static void setBusy(boolean blocked) {
        busy = blocked;
    }

    public static void clearPlans() {
        // Logs an empty message only to players whose log already has entries, leaving players
        // with empty logs untouched.
        for (int i = 0; i < game.getPlayerCount(); i++) {
            Entity currentPlayer = game.getPlayer(i);
            if (currentPlayer.getLog().size() != 0) {
                currentPlayer.logMessage("");
            }
        }
    }

    public static void broadcastOrder(String message, Vector excluded) {
        for (int i = 0; i < game.getPlayerCount(); i++) {
            Entity currentPlayer = game.getPlayer(i);
            // A null excluded list means every player receives the message; otherwise membership
            // follows Vector.contains.
            if ((excluded == null) || (!excluded.contains(currentPlayer))) {
                currentPlayer.logMessage(message);
            }
        }
    }

    /**
     * Does nothing until the player's total score reaches the board threshold. The bonus count
     * picks the text: 0 uses string 6, 1 uses string 7, and 3 uses buildString(0, [name, "3"]).
     */
    public static void reportDefeat(Entity player) {
        if (game.getTotalScore(player) >= game.getThreshold()) {
            int score = game.getBonusPoints(player);

            errorShown = true;

            String message;
            if (score == 0) {
                message = Strings.getFormatted(6, player.getName());
            } else if (score == 1) {
                message = Strings.getFormatted(7, player.getName());
            } else {
                message = Strings.buildString(0, new String[]{player.getName(), String.valueOf(score)});
            }
            // Both steps go to the front, so the resulting order is taunt popup, then MenuState2,
            // then whatever was queued before.
            queueStepFirst(new MenuState2(player));
            
            // remember player's portrait
            if (player.getType() == 0) {
                // Only type 0 players set the credits portrait, from their tier; in expert mode
                // this also advances the level.
                CatanCanvas.creditsPortrait = player.getTier();
                if (expertMode)
                    CatanCanvas.advanceLevel();
            }

            HintPopup2 taunt = new HintPopup2(Strings.getString(50), message);
            queueStepFirst(taunt);
            changed = true;

            // A MainMenuScreen in progress is replaced at once by the popup; any other current
            // step finishes before the popup appears.
            if (currentStep instanceof MainMenuScreen) {
                advanceStep();
            }
        }
    }

    public static void queueMessage(Entity player, String title, String[][] messages, boolean important) {
        // Only type 1 players get a message: one entry is drawn by Board.rng.nextBounded over the
        // length of the row for the player's tier, then passed on without rich formatting.
        if (player.getType() == 1) { // computer
            if (player.getType() != 2) {
                int messageIndex = Board.rng.nextBounded(messages[player.getTier()].length);
                queueMessage(player, title, messages[player.getTier()][messageIndex], false);
                return;
            }
        }
    }

    public static void queueMessage(Entity player, String title, String message, boolean richFormatting) {
        // Messages are dropped unless GameSettings.isVibrationOn is true and setup round 2 has
        // been reached; the local dialog is a queued task, not the planning dialog field.
        if ((GameSettings.isVibrationOn()) && (game.getSetupRound() >= 2)) {
            SplashScreen dialog = new SplashScreen(player, title, message, richFormatting);
            queueTask(dialog);
        }
    }

    public static void sendAttackPacket(Entity sender, Entity receiver, String message, String code,
                         boolean formatted, boolean compromise) {
        // The packet is built by PacketHandler.encodeMessage with false for both trailing flags
        // and handed straight to the handler.
        byte[] chat = PacketHandler.encodeMessage(sender, receiver, message, code, false, false);
        packetSender.handleMessage(chat);
    }

    public static void sendRepairPacket(Entity player, boolean safe) {
        // The card is drawn from the board before the packet is built, so the packet carries the
        // result: [16, id, card, 1 if safe else 0]. Each value is cast to byte and wraps outside
        // -128..127.
        int card = game.drawResource(player, safe);
        byte[] packet = new byte[] {16,
                (byte)player.getId(), (byte) card, (byte) (safe ? 1 : 0)};
        packetSender.handleMessage(packet);
    }

    public static void sendUnitPacket(Entity opponent, int resource) {
        // Layout [19, opponent id, resource].
        byte[] packet = new byte[] {19,
                (byte)opponent.getId(), (byte) resource};
        packetSender.handleMessage(packet);
    }

    public static void sendSkipPacket(Entity player) {
        // Sends a type 19 packet with resource 4 first, then [17, id]; the handler receives them
        // in that order.
        sendUnitPacket(player, 4);
        byte[] packet = new byte[] {17,
                (byte)player.getId()};
        packetSender.handleMessage(packet);
    }

    public static void sendSlotPacketAlt(Intersection origin, Entity buyer, boolean instant) {
        byte[] packet = PacketHandler.encodeUnitAction(origin, buyer, instant);
        packetSender.handleMessage(packet);
    }

    public static void sendSlotPacket(Intersection target, Entity attacker, boolean instant) {
        byte[] packet = PacketHandler.encodeUnitUpdate(target, attacker, instant);
        packetSender.handleMessage(packet);
    }

    public static void sendTransferPacket(TrackState entry, int color, Entity actor, boolean secret) {
        byte[] encoded = PacketHandler.encodeGroupAction(entry, color, actor, secret);
        packetSender.handleMessage(encoded);
    }

    public static void sendUnitTransfer(TrackState result, Entity pioneer) {
        byte[] encoded = PacketHandler.encodeGroupMove(result, pioneer);
        packetSender.handleMessage(encoded);
    }

    // sends the positions of two tiles
    public static void sendMovePacket(Entity builder, Hex from, Hex to) {
        // Layout [32, id, from.col, from.row, to.col, to.row].
        byte[] data = new byte[] {32,
                (byte) builder.getId(),(byte) from.col,(byte) from.row,(byte) to.col,(byte) to.row};
        packetSender.handleMessage(data);
    }

    public static void sendTargetPacket(Entity actor, Hex selection, boolean execute) {
        // Layout [18, id, col, row, 1 if execute else 0].
        byte[] payload = new byte[] {18,
                (byte) actor.getId(), (byte) selection.col, (byte) selection.row, (byte) (execute ? 1 : 0)};
        packetSender.handleMessage(payload);
    }

    public static Vector getPendingOrders() {
        return attackQueue;
    }

    public static void sendOrderPacket(Entity player, TradeOffer option) {
        // Encodes with the trailing flag true; replaceOrder uses false and also empties
        // attackQueue first.
        byte[] tactic = PacketHandler.encodeResult(player, option, true);
        packetSender.handleMessage(tactic);
    }

    public static int countReadyOrders() {
        int count = 0;
        // Counts only offers whose isValid is true, so the result can be smaller than
        // attackQueue.size().
        for (int i = 0; i < attackQueue.size(); ++i) {
            TradeOffer option = (TradeOffer) attackQueue.elementAt(i);
            if (option.isValid())
                count++;
        }
        return count;
    }

    public static void replaceOrder(Entity player, TradeOffer option) {
        attackQueue.removeAllElements();
        byte[] tactic = PacketHandler.encodeResult(player, option, false);
        packetSender.handleMessage(tactic);
    }

    // requests one randomly chosen card from the victim
    public static void sendRandomTargets(Entity sender, Entity victim) {
        // The pool holds one Integer per card, so a type is chosen in proportion to how many the
        // victim holds: stats {2,0,1,0,0} give the pool [0,0,2], and type 0 gets two of three
        // slots.
        int[] cards = victim.getBaseStats();
        Vector pool = new Vector(cards.length);
        for (int i = 0; i < cards.length; ++i) {
            for (int j = 0; j < cards[i]; ++j)
                pool.addElement(new Integer(i));
        }
        // The loop body runs at most once because of the return; an empty pool sends nothing. The
        // five-slot selection means card indices must be below 5.
        while (!pool.isEmpty()) {
            int card = ((Integer) pool.elementAt(Board.rng.nextBounded(pool.size()))).intValue();
            int[] selection = new int[5];
            selection[card] = 1;
            // The sender fills both the first and restricted arguments, the victim is the second,
            // and the request is blind.
            sendPlanPacket(sender, victim, selection, sender, true);
            return;
        }
    }

    public static void sendResourcePacket(Entity victim, int[] selection) {
        // Layout [15, id, selection[0..4]]; selection must have at least five entries.
        byte[] result = new byte[] {15,
                (byte) victim.getId(), (byte) selection[0], (byte) selection[1],
                (byte) selection[2], (byte) selection[3], (byte) selection[4]};
        packetSender.handleMessage(result);
    }

    public static void sendCostPacket(Entity taker, int resource) {
        // The resource count goes in the sixth slot, after five zeros, giving [34, id, 0,0,0,0,0,
        // resource].
        int[] cards = {0, 0, 0, 0, 0, resource};
        byte[] packet = new byte[] {34,
                (byte) taker.getId(), (byte) cards[0], (byte) cards[1],
                (byte) cards[2], (byte) cards[3], (byte) cards[4], (byte) cards[5]};
        packetSender.handleMessage(packet);
    }

    public static void sendDiscountPacket(Entity taker, int[] cards) {
        // Layout [33, id, cards[0..4]].
        byte[] query = new byte[] {33,
                (byte) taker.getId(), (byte) cards[0], (byte) cards[1],
                (byte) cards[2], (byte) cards[3], (byte) cards[4]};
        packetSender.handleMessage(query);
    }

    public static void sendPlanPacket(Entity victim, Entity perp, int[] cards, Entity restricted, boolean blind) {
        byte[] encoded = PacketHandler.encodeTradeOffer(victim, perp, cards, restricted, blind);
        packetSender.handleMessage(encoded);
    }

    public static void sendOrderPacket2(Entity victim, int[] cards, Entity mediator, Entity perp, boolean allFlag) {
        // At least one of mediator or perp must be given; a missing one is encoded as -1.
        PacketHandler.requireTrue((mediator != null) || (perp != null));

        // Layout [13, victim, mediator, perp, allFlag, cards[0..4]].
        byte[] result = new byte[] {13, (byte) victim.getId(),
                                    (byte) ((mediator != null)? mediator.getId() : -1),
                                    (byte) ((perp != null)? perp.getId() : -1),
                                    (byte) (allFlag ? 1 : 0),
                                    (byte) cards[0], (byte) cards[1], (byte) cards[2], 
                                    (byte) cards[3], (byte) cards[4]};
        
        packetSender.handleMessage(result);
    }

    public static void applyDamage(Entity source, int resource) {
        Vector targets = game.getNextPlayers();
        // The array is reused for every target, but only the resource slot ever changes, so the
        // other four stay 0.
        int[] robbed = new int[5];
        for (int i = 0; i < targets.size(); ++i) {
            Entity robbed_player = (Entity) targets.elementAt(i);
            int count = robbed_player.getStat(resource);
            // Players without that resource are skipped; a target holding 3 of resource 2 yields
            // [0,0,3,0,0], with that target as mediator and source as perp.
            if (count > 0) {
                robbed[resource] = count;
                sendOrderPacket2(source, robbed, robbed_player, source, false);
            }
        }
    }

    /**
     * Updates the status bar and marks the player dirty in every case; the live-only setup prompts
     * and per-round refresh are skipped during a replay. advanceStep always runs at the end.
     */
    protected static void finishUnit(Entity player, Entity currentPlayer) {
        updateActivePlayer(player, currentPlayer);
        player.markDirty();

        if (!replaying) {
            // The very first turn of setup round 0 queues the opening prompt as a task.
            if ((game.getSetupRound() == 0) && (game.getTurnInRound() == 0)) {
                String prompt = Strings.getFormatted(8, player.getName());
                SplashScreen setup = new SplashScreen(Strings.getString(51), prompt);
                queueTask(setup);
            }

            if (game.getSetupRound() < 2) {
                player.prepare();
            } else {
                // The first turn of round 2 clears every player's log before the usual refresh.
                if ((game.getSetupRound() == 2) && (game.getTurnInRound() == 0)) {
                    // clear initial rounds messages
                    for (int i = 0; i < game.getPlayerCount(); ++i)
                        game.getPlayer(i).clearLog();
                }

                player.refresh();
            }
        }
        advanceStep();
    }

    private static void updateActivePlayer(Entity player, Entity currentPlayer) {
        // Switches the status bar only to a type 0 player who differs from currentPlayer and whose
        // slot the handler accepts; resume passes null, so any such type 0 player qualifies.
        if ((player != currentPlayer) && (player.getType() == 0) && (packetSender.isSlotValid(player.getId())))
            sprites.setActivePlayer(player);
    }

    public static void sendClearPacket(Entity p) {
        // Unlike the other senders, this uses the handler instance's encodeStatus.
        byte[] statusBuffer = packetSender.encodeStatus(p);
        packetSender.handleMessage(statusBuffer);
    }

    public static void announceRoll(int rangeSum) {
        // collect produced resources
        int[] total = new int[game.getPlayerCount()];
        int[] special = new int[game.getPlayerCount()];
        Vector intersections = game.getBoard().getNumberedTiles(rangeSum);
        for (int i = 0; i < intersections.size(); ++i) {
            Hex area = (Hex) intersections.elementAt(i);
            
            for (int j = 0; j < 6; ++j) {
                Intersection current = area.getField(j);
                if (current.hasPlayer()) {
                    // there is a building here
                    Entity owner = current.getPlayer();
                    // Visited intersections produce 2 and others 1: a numbered hex with one plain
                    // and one visited corner of player 1 adds 3 to total[1].
                    int production = current.isVisited() ? 2 : 1;
                    total[owner.getId()] += production;

                    // Type 5 hexes also count toward special, and their animation gets the true
                    // flag.
                    if (area.type == 5) {
                        special[owner.getId()] += production;
                        LoadingScreen anim;
                        queueTask(anim = new LoadingScreen(area, current, owner, production, true));
                    } else {
                        LoadingScreen anim;
                        queueTask(anim = new LoadingScreen(area, current, owner, production, false));
                    }
                }
            }
        }

        // display windfall and add cards
        for (int i = 0; i < game.getPlayerCount(); ++i) {
            if (special[i] > 0) {
                Entity player = game.getPlayer(i);
                String message = Strings.getFormatted(10, player.getName());

                // Type 0 and type 1 players get their windfall notice as a queued step; any other
                // type gets a task, which shows ahead of the current step.
                if (player.getType() == 0) {
                    MessagePopup message2 = new MessagePopup(player, message);
                    pendingSteps.addElement(message2);
                } else {
                    SplashScreen message2 = new SplashScreen(player, Strings.getString(52), message, false);
                    if (player.getType() == 1) {
                        pendingSteps.addElement(message2);
                    } else
                        queueTask(message2);
                }
                
                game.getPlayer(i).applyFlag(special[i], true);
            }
        }

        // notify changes
        for (int i = 0; i < game.getPlayerCount(); ++i) {
            Entity player = game.getPlayer(i);
            if (total[i] > 0) {
                String message;
                // One item uses string 9; larger totals are formatted with the count.
                if (total[i] == 1)
                    message = Strings.getFormatted(9, player.getName());
                else
                    message = Strings.buildString(1, new String[]{player.getName(), String.valueOf(total[i])});
                broadcastOrder(message, null);
            }
        }
        
        // update game state
        game.distributeIncome(rangeSum, false);

        if (GameFlow.game.getTradeMode() == 1)
            packetSender.notifyStalled(game.getCurrentPlayer().getId());
    }

    /**
     * Checks the two slots and their three adjacent hexes, and acts only on the first hex with the
     * first flag set: it clears the flag, then queues a setup notice, a type 5 loot animation with
     * removeValue(1), or a loss animation for other non-negative types. A negative type is just
     * cleared.
     */
    public static void finishUnit(TrackState path, Entity player) {
        for (int i = 0; i < 2; ++i) {
            Intersection vertex = path.getSlot(i);
            for (int j = 0; j < 3; ++j) {
                Hex hex = vertex.getStone(j);
                if ((hex != null) && (hex.hasFirstFlag())) {
                    hex.clearFirstFlag(false);

                    if ((game.getSetupRound() < 2) && (hex.type >= 0)) {
                        queueTask(new SplashScreen(Strings.getString(53), Strings.getString(54)));
                        return;
                    }

                    if (hex.type == 5) {
                        LoadingScreen loot;
                        queueTask(loot = new LoadingScreen(hex, vertex, player, 1, true));
                        player.removeValue(1);
                        return;
                    }
                    if (hex.type >= 0) {
                        LoadingScreen loss;
                        queueTask(loss = new LoadingScreen(hex, vertex, player, 1, false));
                    }
                    return;
                }
            }
        }
    }

    /**
     * Only the first adjacent hex in state 1 counts: a nonzero die queues a PlayerUpdate skill
     * action as a step, and a zero die attaches the player to that hex at once.
     */
    public static void checkTrack(TrackState path, Entity player) {
        for (int i = 0; i < 2; ++i) {
            Intersection vertex = path.getSlot(i);
            for (int j = 0; j < 3; ++j) {
                Hex hex = vertex.getStone(j);
                if ((hex != null) && (hex.getState() == 1)) {
                    int die = game.getBoard().nextDie();
                    if (die != 0) {
                        PlayerUpdate step;
                        (step = new PlayerUpdate(player)).setSkillAction(hex, die);
                        queueStep(step);
                        return;
                    } else {
                        player.attachTo(hex);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Only the first slot that is a harbor applies: a wait step is queued, then the player's
     * pending choice picks the effect. Options 0 to 3 show the option name from string array 3;
     * option 4 shows string 56; any other value queues only the wait step.
     */
    public static void scoreTrack(TrackState path, Entity player) {
        Board2 board = game.getBoard();
        for (int i = 0; i < 2; ++i) {
            Intersection vertex = path.getSlot(i);
            if (board.isHarbor(vertex)) {
                int option = game.takePendingChoice(player);
                PlayerUpdate step;
                (step = new PlayerUpdate(player)).setWaitTarget(vertex);
                queueStep(step);

                switch (option) {
                    case 0:
                        queueTask(new SplashScreen(Strings.getString(55),
                                Strings.buildString(2, new String[]{player.getName(), Strings.getStringArray(3)[option]})));
                        player.removeValue(2);
                        break;
                    case 1:
                        queueTask(new SplashScreen(Strings.getString(55),
                                Strings.buildString(2, new String[]{player.getName(), Strings.getStringArray(3)[option]})));
                        player.clearState();
                        break;
                    case 2:
                        queueTask(new SplashScreen(Strings.getString(55),
                                Strings.buildString(2, new String[]{player.getName(), Strings.getStringArray(3)[option]})));
                        // Type 2 players skip the card draw and discount packets but still get the
                        // notice.
                        if (player.getType() != 2)
                            sendRepairPacket(player, false);
                        break;
                    case 3:
                        queueTask(new SplashScreen(Strings.getString(55),
                                Strings.buildString(2, new String[]{player.getName(), Strings.getStringArray(3)[option]})));
                        if (player.getType() != 2)
                            sendDiscountPacket(player, new int[] {0, 0, 1, 1, 1});
                        break;
                    case 4:
                        queueTask(new SplashScreen(Strings.getString(55), Strings.getString(56)));
                        break;
                }

                return;
            }
        }
    }

    public static void runPendingAction() {
        // Input is ignored while the renderer is moving or while toggleZoom reports it handled the
        // frame.
        if (renderer.isMoving())
            return;
        
        if (renderer.toggleZoom()) {
            return;
        }
        if (dialog != null) {
            dialog.handleInput();
        } else if ((!pendingTasks.isEmpty()) && (!busy)) {
            TimedScreen task = (TimedScreen) pendingTasks.elementAt(0);
            // Unlike refreshView and pingServer, this path does not check started, so input can
            // reach a task before its onEnter has run.
            task.handleInput();
        } else if (currentStep != null) {
            // In a replay, key 21 jumps to HintPopup2.current: the interrupted step goes back to
            // the front, the popup goes ahead of it, and advanceStep makes the popup current. If
            // there is no popup, or it is already current, the key is used up and nothing changes.
            if ((KeyInput.isPressed(21)) && (replaying)) {
                // this allows to skip ahead to special steps
                HintPopup2 s = HintPopup2.current();

                if ((s != null) && (s != currentStep)) {
                    queueStepFirst(currentStep);
                    queueStepFirst(s);
                    advanceStep();
                }
                return;
            }
            if (stepStarted) {
                currentStep.onEnter();
                stepStarted = false;
            }
            currentStep.handleInput();
        }
    }

    public static boolean isInteractive() {
        // False during a replay and before setup round 2; true only with a loaded game from round
        // 2 onward.
        if (replaying)
            return false;

        if ((game != null) && (game.getSetupRound() >= 2))
            return true;
        else 
            return false;
    }

    public static void refreshView() {
        if (dialog != null) {
            dialog.leave();
        } else if ((!pendingTasks.isEmpty()) && (!busy)) {
            TimedScreen task = (TimedScreen) pendingTasks.elementAt(0);
            if (!task.started) {
                task.onEnter();
            }
            task.leave();
        } else if (currentStep != null) {
            if (stepStarted) {
                currentStep.onEnter();
                stepStarted = false;
            }
            currentStep.leave();
        }

        // The hint is drawn only in a replay with no tasks queued, a non-tutorial current step and
        // another HintPopup2 available, which is exactly when key 21 in runPendingAction has an
        // effect.
        boolean hud = replaying && pendingTasks.isEmpty() && 
               (currentStep != null) &&
               (!(currentStep instanceof TutorialScene)) &&
               (!(currentStep instanceof TutorialStageOne)) &&
               (!(currentStep instanceof TutorialScreen2));
        HintPopup2 s;
        if (hud) {
            if ((s = HintPopup2.current()) != null) {
                if (s != currentStep) {
                    GameCanvas.splash.drawString(GameCanvas.graphics, Strings.getString(57), GameCanvas.centerX,
                            0 + GameCanvas.splash.spacing, 17);
                }
            }
        }
    }

    public static void pingServer() {
        // The board animation advances every frame, even while a dialog or task holds the update
        // call.
        renderer.updateAnimation();

        if (dialog != null) {
            dialog.onPause();
        } else if ((!pendingTasks.isEmpty()) && (!busy)) {
            TimedScreen task = (TimedScreen) pendingTasks.elementAt(0);
            if (!task.started) {
                task.onEnter();
            }
            task.onPause();
        } else if (currentStep != null) {
            if (stepStarted) {
                currentStep.onEnter();
                stepStarted = false;
            }
            currentStep.onPause();
        } else if (replaying) {
            CatanCanvas.showLoadingScreen(18);
        } else {
            if (!turnPending) {
                turnPending = true;
                packetSender.handleMessage(new byte[]{8, (byte)game.getCurrentPlayer().getId()});
            }
        }
    }

    public static boolean hasPendingTasks() {
        if (!pendingTasks.isEmpty())
            return true;
        return false;
    }

    public static boolean isReplaying() {
        return replaying;
    }

    public static boolean isExpertMode() {
        return expertMode;
    }

    public static boolean hasChanged() {
        return changed;
    }

    public static boolean hadError() {
        return errorShown;
    }

    // keeps the queue ordered by player id
    protected static synchronized void addResult(TradeOffer option) {
        if (attackQueue.isEmpty()) {
            attackQueue.addElement(option);
            return;
        }
        boolean found = false;

        for (int i = 0; i < attackQueue.size(); ++i) {
            TradeOffer chosen = (TradeOffer) attackQueue.elementAt(i);
            if (option.source.getId() < chosen.source.getId()) {
                attackQueue.insertElementAt(option, i);
                found = true;
                break;
            }
        }
        if (!found)
            attackQueue.addElement(option);
    }
}
