import java.util.Vector;

public final class GameFlow {
    private static Game game = null;
    private static BoardRenderer renderer = null;
    private static Animator animator = null;
    private static BoardCache cache = null;
    private static PlayerSprites sprites = null;
    private static final Vector pendingSteps = new Vector(); // steps to execute
    private static Step currentStep = null; // current step being executed
    private static boolean stepStarted = false;
    private static final Vector pendingTasks = new Vector(); // pending tasks
    private static boolean busy = false;
    private static boolean changed = false;
    private static boolean replaying = false;
    private static boolean autoPlay = false;
    private static boolean expertMode = false;
    private static final Vector attackQueue = new Vector(3); // queue for attacks
    private static PacketHandler packetSender = null;
    static boolean sentPing = false;
    private static boolean errorShown = false;
    private static OptionsDialog dialog = null;

    public static void init(Game g, boolean replayFlag,
            boolean firstPerson, boolean cheatMode) {
        GameFlow.errorShown = false;
        GameFlow.currentStep = null;
        GameFlow.dialog = null;
        
        pendingTasks.removeAllElements();
        pendingSteps.removeAllElements();
        
        GameFlow.changed = false;
        GameFlow.game = g;
        GameFlow.packetSender = new PacketHandler(g);
        GameFlow.replaying = replayFlag;
        GameFlow.autoPlay = firstPerson;
        
        GameFlow.expertMode = cheatMode;
        
        g.refreshAll();
        g.updateLongestRoad();
        g.refreshResources();
    }

    /**
     * Creates the renderer, cache, sprites and animator for the given game.
     */
    public static void initSubsystems(Game g) {
        GameFlow.renderer = new BoardRenderer(g.getBoard());
        GameFlow.cache = new BoardCache(g.getBoard(), GameFlow.renderer);
        GameFlow.sprites = new PlayerSprites(g, Screen.splash, MainScreen.miniDigits, MainScreen.miniDigitsShadow);
        GameFlow.animator = new Animator();
        
        GameFlow.sprites.setActivePlayer(g.getPlayer(0));
    }

    public static void release() {
        game = null;
        packetSender = null;
        System.gc();
    }

    public static void unload() {
        BoardRenderer.unloadImages();
        PlayerSprites.unloadResources();
        renderer = null;
        cache = null;
        sprites = null;
        animator = null;
    }

    public static void startTurn() {
        if (!replaying) {
            if (!autoPlay) {
                beginTurn(game.getCurrentPlayer(), (Player) null);
                return;
            } else {
                updateActivePlayer(game.getCurrentPlayer(), null);
                game.getCurrentPlayer().activate();
            }
        }
        advanceStep();
    }

    public static void finish(boolean victory) {
        if (!pendingTasks.isEmpty()) {
            for (int i = 0; i < pendingTasks.size(); i++) {
                Task currentTask = (Task) pendingTasks.firstElement();
                currentTask.openMenu();
            }
        }

        currentStep = null;
        dialog = null;
        pendingTasks.removeAllElements();
        pendingSteps.removeAllElements();

        int loadingMode;

        if (victory) {
            if (game.getCurrentPlayer().getType() == 0) {
                if (autoPlay) {
                    Ending.start(2);
                    loadingMode = 29;
                } else {
                    loadingMode = 28;
                }
            } else {
                if (autoPlay) {
                    Ending.start(1);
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

        MainScreen.showLoadingScreen(loadingMode);
    }

    public static BoardCache getCache() {
        return cache;
    }

    public static BoardRenderer getRenderer() {
        return renderer;
    }

    public static PlayerSprites getSprites() {
        return sprites;
    }

    public static Step getCurrentStep() {
        return currentStep;
    }

    public static PacketHandler getPacketSender() {
        return packetSender;
    }

    public static Animator getAnimator() {
        return animator;
    }

    public static Player getCurrentPlayer() {
        return game.getCurrentPlayer();
    }

    public static Game getGame() {
        return GameFlow.game;
    }

    private static void advanceStep() {
        if (!pendingSteps.isEmpty()) {
            currentStep = (Step) pendingSteps.firstElement();
            pendingSteps.removeElementAt(0);
            stepStarted = true;
        } else {
            currentStep = null;
        }
    }

    public static void openOptions() {
        MainScreen.saveState();
        busy = true;
        Player activePlayer = game.getCurrentPlayer();
        boolean initialRound = (game.getSetupRound() < 2);  // initial rounds
        dialog = new OptionsDialog(activePlayer, null, initialRound, 1, true);
        dialog.setItemChecked(0, false);
        dialog.setItemChecked(1, false);
        dialog.setItemChecked(2, false);
        dialog.setItemChecked(3, false);
        dialog.setItemChecked(4, true);
        dialog.setItemChecked(5, false);
        dialog.setItemChecked(6, true);
        dialog.setItemChecked(7, false);
        dialog.setItemChecked(8, true);
        dialog.onEnter();
    }

    public static void closeOptions() {
        dialog = null;
        MainScreen.restoreState();
        busy = false;
    }

    public static void taskFinished() {
        if (!pendingTasks.isEmpty()) {
            pendingTasks.removeElementAt(0);
            if (pendingTasks.size() > 0) {
                return;
            }
        } else {
            advanceStep();
        }
    }

    public static void queueStep(Step step) {
        pendingSteps.addElement(step);
    }

    public static void pushStep(Step step) {
        pendingSteps.insertElementAt(step, 0);
    }

    public static void nextStep() {
        advanceStep();
    }

    public static void queueTask(Task task) {
        task.started = false;
        pendingTasks.addElement(task);
    }

    public static void setBusy(boolean blocked) {
        busy = blocked;
    }

    public static void clearLogs() {
        for (int i = 0; i < game.getPlayerCount(); i++) {
            Player currentPlayer = game.getPlayer(i);
            if (currentPlayer.getLog().size() != 0) {
                currentPlayer.logMessage("");
            }
        }
    }

    public static void logToAll(String message, Vector excluded) {
        for (int i = 0; i < game.getPlayerCount(); i++) {
            Player currentPlayer = game.getPlayer(i);
            if ((excluded == null) || (!excluded.contains(currentPlayer))) {
                currentPlayer.logMessage(message);
            }
        }
    }

    public static void checkVictory(Player player) {
        if (game.getTotalScore(player) >= game.getThreshold()) {
            int score = game.getBonusPoints(player);

            errorShown = true;

            String message;
            if (score == 0) {
                message = Texts.getFormatted(6, player.getName());
            } else if (score == 1) {
                message = Texts.getFormatted(7, player.getName());
            } else {
                message = Texts.buildString(0, new String[]{player.getName(), String.valueOf(score)});
            }
            pushStep(new VictoryStep(player));
            
            // remember player's portrait
            if (player.getType() == 0) {
                MainScreen.creditsPortrait = player.getTier();
                if (expertMode)
                    MainScreen.advanceLevel();
            }

            NoticeStep taunt = new NoticeStep(Texts.getString(50), message);
            pushStep(taunt);
            changed = true;

            if (currentStep instanceof ActionStep) {
                advanceStep();
            }
        }
    }

    public static void showRandomMessage(Player player, String title, String[][] messages, boolean important) {
        if (player.getType() == 1) { // computer
            if (player.getType() != 2) {
                int messageIndex = Game.rng.randomBelow(messages[player.getTier()].length);
                showMessage(player, title, messages[player.getTier()][messageIndex], false);
                return;
            }
        }
    }

    public static void showMessage(Player player, String title, String message, boolean richFormatting) {
        if ((Settings.isVibrationOn()) && (game.getSetupRound() >= 2)) {
            MessageDialog dialog = new MessageDialog(player, title, message, richFormatting);
            queueTask(dialog);
        }
    }

    public static void sendChat(Player sender, Player receiver, String message, String code,
                         boolean formatted, boolean compromise) {
        byte[] chat = PacketHandler.encodeChat(sender, receiver, message, code, false, false);
        packetSender.handleMessage(chat);
    }

    public static void sendDrawCard(Player player, boolean safe) {
        int card = game.drawResource(player, safe);
        byte[] packet = new byte[] {16,
                (byte)player.getId(), (byte) card, (byte) (safe ? 1 : 0)};
        packetSender.handleMessage(packet);
    }

    public static void sendCardTransfer(Player opponent, int resource) {
        byte[] packet = new byte[] {19,
                (byte)opponent.getId(), (byte) resource};
        packetSender.handleMessage(packet);
    }

    public static void sendDeliverCards(Player player) {
        sendCardTransfer(player, 4);
        byte[] packet = new byte[] {17,
                (byte)player.getId()};
        packetSender.handleMessage(packet);
    }

    public static void sendVertexPurchase(Vertex origin, Player buyer, boolean instant) {
        byte[] packet = PacketHandler.encodeVertexPurchase(origin, buyer, instant);
        packetSender.handleMessage(packet);
    }

    public static void sendVertexAttack(Vertex target, Player attacker, boolean instant) {
        byte[] packet = PacketHandler.encodeVertexAttack(target, attacker, instant);
        packetSender.handleMessage(packet);
    }

    public static void sendEdgeBuild(Edge entry, int color, Player actor, boolean secret) {
        byte[] encoded = PacketHandler.encodeEdgeBuild(entry, color, actor, secret);
        packetSender.handleMessage(encoded);
    }

    public static void sendEdgeClaim(Edge result, Player pioneer) {
        byte[] encoded = PacketHandler.encodeEdgeClaim(result, pioneer);
        packetSender.handleMessage(encoded);
    }

    // sends the positions of two tiles
    public static void sendTilePair(Player builder, Tile from, Tile to) {
        byte[] data = new byte[] {32,
                (byte) builder.getId(),(byte) from.col,(byte) from.row,(byte) to.col,(byte) to.row};
        packetSender.handleMessage(data);
    }

    public static void sendTileSelection(Player actor, Tile selection, boolean execute) {
        byte[] payload = new byte[] {18,
                (byte) actor.getId(), (byte) selection.col, (byte) selection.row, (byte) (execute ? 1 : 0)};
        packetSender.handleMessage(payload);
    }

    public static Vector getAttackQueue() {
        return attackQueue;
    }

    public static void sendAttackOption(Player player, AttackOption option) {
        byte[] tactic = PacketHandler.encodeAttackOption(player, option, true);
        packetSender.handleMessage(tactic);
    }

    public static int countSelectedOptions() {
        int count = 0;
        for (int i = 0; i < attackQueue.size(); ++i) {
            AttackOption option = (AttackOption) attackQueue.elementAt(i);
            if (option.isSelected())
                count++;
        }
        return count;
    }

    public static void sendFinalAttackOption(Player player, AttackOption option) {
        attackQueue.removeAllElements();
        byte[] tactic = PacketHandler.encodeAttackOption(player, option, false);
        packetSender.handleMessage(tactic);
    }

    // requests one randomly chosen card from the victim
    public static void stealRandomCard(Player sender, Player victim) {
        int[] cards = victim.getBaseStats();
        Vector pool = new Vector(cards.length);
        for (int i = 0; i < cards.length; ++i) {
            for (int j = 0; j < cards[i]; ++j)
                pool.addElement(new Integer(i));
        }
        while (!pool.isEmpty()) {
            int card = ((Integer) pool.elementAt(Game.rng.randomBelow(pool.size()))).intValue();
            int[] selection = new int[5];
            selection[card] = 1;
            sendCardRequest(sender, victim, selection, sender, true);
            return;
        }
    }

    public static void sendRobResponse(Player victim, int[] selection) {
        byte[] result = new byte[] {15,
                (byte) victim.getId(), (byte) selection[0], (byte) selection[1],
                (byte) selection[2], (byte) selection[3], (byte) selection[4]};
        packetSender.handleMessage(result);
    }

    public static void sendPickCard(Player taker, int resource) {
        int[] cards = {0, 0, 0, 0, 0, resource};
        byte[] packet = new byte[] {34,
                (byte) taker.getId(), (byte) cards[0], (byte) cards[1],
                (byte) cards[2], (byte) cards[3], (byte) cards[4], (byte) cards[5]};
        packetSender.handleMessage(packet);
    }

    public static void sendMonopolyPick(Player taker, int[] cards) {
        byte[] query = new byte[] {33,
                (byte) taker.getId(), (byte) cards[0], (byte) cards[1],
                (byte) cards[2], (byte) cards[3], (byte) cards[4]};
        packetSender.handleMessage(query);
    }

    public static void sendCardRequest(Player victim, Player perp, int[] cards, Player restricted, boolean blind) {
        byte[] encoded = PacketHandler.encodeCardRequest(victim, perp, cards, restricted, blind);
        packetSender.handleMessage(encoded);
    }

    public static void sendRobbery(Player victim, int[] cards, Player mediator, Player perp, boolean allFlag) {
        PacketHandler.requireTrue((mediator != null) || (perp != null));

        byte[] result = new byte[] {13, (byte) victim.getId(),
                                    (byte) ((mediator != null)? mediator.getId() : -1),
                                    (byte) ((perp != null)? perp.getId() : -1),
                                    (byte) (allFlag ? 1 : 0),
                                    (byte) cards[0], (byte) cards[1], (byte) cards[2], 
                                    (byte) cards[3], (byte) cards[4]};
        
        packetSender.handleMessage(result);
    }

    public static void takeFromAll(Player source, int resource) {
        Vector targets = game.getNextPlayers();
        int[] robbed = new int[5];
        for (int i = 0; i < targets.size(); ++i) {
            Player robbed_player = (Player) targets.elementAt(i);
            int count = robbed_player.getStat(resource);
            if (count > 0) {
                robbed[resource] = count;
                sendRobbery(source, robbed, robbed_player, source, false);
            }
        }
    }

    protected static void beginTurn(Player player, Player currentPlayer) {
        updateActivePlayer(player, currentPlayer);
        player.markDirty();

        if (!replaying) {
            if ((game.getSetupRound() == 0) && (game.getTurnInRound() == 0)) {
                String prompt = Texts.getFormatted(8, player.getName());
                MessageDialog setup = new MessageDialog(Texts.getString(51), prompt);
                queueTask(setup);
            }

            if (game.getSetupRound() < 2) {
                player.prepare();
            } else {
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

    private static void updateActivePlayer(Player player, Player currentPlayer) {
        if ((player != currentPlayer) && (player.getType() == 0) && (packetSender.isSlotValid(player.getId())))
            sprites.setActivePlayer(player);
    }

    public static void sendStatus(Player p) {
        byte[] statusBuffer = packetSender.encodeStatus(p);
        packetSender.handleMessage(statusBuffer);
    }

    public static void distributeResources(int rangeSum) {
        // collect produced resources
        int[] total = new int[game.getPlayerCount()];
        int[] special = new int[game.getPlayerCount()];
        Vector intersections = game.getBoard().getNumberedTiles(rangeSum);
        for (int i = 0; i < intersections.size(); ++i) {
            Tile area = (Tile) intersections.elementAt(i);
            
            for (int j = 0; j < 6; ++j) {
                Vertex current = area.getCorner(j);
                if (current.hasPlayer()) {
                    // there is a building here
                    Player owner = current.getPlayer();
                    int production = current.isVisited() ? 2 : 1;
                    total[owner.getId()] += production;

                    if (area.type == 5) {
                        special[owner.getId()] += production;
                        ProductionStep anim;
                        queueTask(anim = new ProductionStep(area, current, owner, production, true));
                    } else {
                        ProductionStep anim;
                        queueTask(anim = new ProductionStep(area, current, owner, production, false));
                    }
                }
            }
        }

        // display windfall and add cards
        for (int i = 0; i < game.getPlayerCount(); ++i) {
            if (special[i] > 0) {
                Player player = game.getPlayer(i);
                String message = Texts.getFormatted(10, player.getName());

                if (player.getType() == 0) {
                    WindfallStep message2 = new WindfallStep(player, message);
                    pendingSteps.addElement(message2);
                } else {
                    MessageDialog message2 = new MessageDialog(player, Texts.getString(52), message, false);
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
            Player player = game.getPlayer(i);
            if (total[i] > 0) {
                String message;
                if (total[i] == 1)
                    message = Texts.getFormatted(9, player.getName());
                else
                    message = Texts.buildString(1, new String[]{player.getName(), String.valueOf(total[i])});
                logToAll(message, null);
            }
        }
        
        // update game state
        game.distributeIncome(rangeSum, false);

        if (GameFlow.game.getTradeMode() == 1)
            packetSender.notifyStalled(game.getCurrentPlayer().getId());
    }

    public static void checkEdgeLoot(Edge path, Player player) {
        for (int i = 0; i < 2; ++i) {
            Vertex vertex = path.getSlot(i);
            for (int j = 0; j < 3; ++j) {
                Tile hex = vertex.getStone(j);
                if ((hex != null) && (hex.isAvailable())) {
                    hex.setAvailable(false);

                    if ((game.getSetupRound() < 2) && (hex.type >= 0)) {
                        queueTask(new MessageDialog(Texts.getString(53), Texts.getString(54)));
                        return;
                    }

                    if (hex.type == 5) {
                        ProductionStep loot;
                        queueTask(loot = new ProductionStep(hex, vertex, player, 1, true));
                        player.removeValue(1);
                        return;
                    }
                    if (hex.type >= 0) {
                        ProductionStep loss;
                        queueTask(loss = new ProductionStep(hex, vertex, player, 1, false));
                    }
                    return;
                }
            }
        }
    }

    public static void checkEdgeSkill(Edge path, Player player) {
        for (int i = 0; i < 2; ++i) {
            Vertex vertex = path.getSlot(i);
            for (int j = 0; j < 3; ++j) {
                Tile hex = vertex.getStone(j);
                if ((hex != null) && (hex.getType() == 1)) {
                    int die = game.getBoard().nextDie();
                    if (die != 0) {
                        MoveStep step;
                        (step = new MoveStep(player)).setSkillAction(hex, die);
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

    public static void checkHarbor(Edge path, Player player) {
        Board board = game.getBoard();
        for (int i = 0; i < 2; ++i) {
            Vertex vertex = path.getSlot(i);
            if (board.isHarbor(vertex)) {
                int option = game.takePendingChoice(player);
                MoveStep step;
                (step = new MoveStep(player)).setWaitTarget(vertex);
                queueStep(step);

                switch (option) {
                    case 0:
                        queueTask(new MessageDialog(Texts.getString(55),
                                Texts.buildString(2, new String[]{player.getName(), Texts.getStringArray(3)[option]})));
                        player.removeValue(2);
                        break;
                    case 1:
                        queueTask(new MessageDialog(Texts.getString(55),
                                Texts.buildString(2, new String[]{player.getName(), Texts.getStringArray(3)[option]})));
                        player.clearState();
                        break;
                    case 2:
                        queueTask(new MessageDialog(Texts.getString(55),
                                Texts.buildString(2, new String[]{player.getName(), Texts.getStringArray(3)[option]})));
                        if (player.getType() != 2)
                            sendDrawCard(player, false);
                        break;
                    case 3:
                        queueTask(new MessageDialog(Texts.getString(55),
                                Texts.buildString(2, new String[]{player.getName(), Texts.getStringArray(3)[option]})));
                        if (player.getType() != 2)
                            sendMonopolyPick(player, new int[] {0, 0, 1, 1, 1});
                        break;
                    case 4:
                        queueTask(new MessageDialog(Texts.getString(55), Texts.getString(56)));
                        break;
                }

                return;
            }
        }
    }

    public static void processInput() {
        if (renderer.isBusy())
            return;
        
        if (Keys.isPressed(15)) {
            QuickMenu.open();
            return;
        }
        if (dialog != null) {
            dialog.handleInput();
        } else if ((!pendingTasks.isEmpty()) && (!busy)) {
            Task task = (Task) pendingTasks.elementAt(0);
            task.handleInput();
        } else if (currentStep != null) {
            if ((Keys.isPressed(21)) && (replaying)) {
                // this allows to skip ahead to special steps
                NoticeStep s = NoticeStep.findPending();

                if ((s != null) && (s != currentStep)) {
                    pushStep(currentStep);
                    pushStep(s);
                    advanceStep();
                }
                return;
            }
            if (stepStarted) {
                currentStep.start();
                stepStarted = false;
            }
            currentStep.handleInput();
        }
    }

    public static boolean isTurnActive() {
        if (replaying)
            return false;

        if ((game != null) && (game.getSetupRound() >= 2))
            return true;
        else 
            return false;
    }

    public static void paint() {
        if (dialog != null) {
            dialog.paint();
        } else if ((!pendingTasks.isEmpty()) && (!busy)) {
            Task task = (Task) pendingTasks.elementAt(0);
            if (!task.started) {
                task.start();
            }
            task.paint();
        } else if (currentStep != null) {
            if (stepStarted) {
                currentStep.start();
                stepStarted = false;
            }
            currentStep.paint();
        }

        boolean hud = replaying && pendingTasks.isEmpty() && 
               (currentStep != null) &&
               (!(currentStep instanceof SilentStep)) &&
               (!(currentStep instanceof ModalStep)) &&
               (!(currentStep instanceof OverlayStep));
        NoticeStep s;
        if (hud) {
            if ((s = NoticeStep.findPending()) != null) {
                if (s != currentStep) {
                    Screen.splash.drawText(Screen.graphics, Texts.getString(57), Screen.centerX,
                            0 + Screen.splash.yOffset, 17);
                }
            }
        }
    }

    public static void tick() {
        renderer.update();

        if (dialog != null) {
            dialog.update();
        } else if ((!pendingTasks.isEmpty()) && (!busy)) {
            Task task = (Task) pendingTasks.elementAt(0);
            if (!task.started) {
                task.start();
            }
            task.update();
        } else if (currentStep != null) {
            if (stepStarted) {
                currentStep.start();
                stepStarted = false;
            }
            currentStep.update();
        } else if (replaying) {
            MainScreen.showLoadingScreen(18);
        } else {
            if (!sentPing) {
                sentPing = true;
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

    public static boolean isChanged() {
        return changed;
    }

    public static boolean isErrorShown() {
        return errorShown;
    }

    // keeps the queue ordered by player id
    protected static synchronized void insertOption(AttackOption option) {
        if (attackQueue.isEmpty()) {
            attackQueue.addElement(option);
            return;
        }
        boolean found = false;

        for (int i = 0; i < attackQueue.size(); ++i) {
            AttackOption chosen = (AttackOption) attackQueue.elementAt(i);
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
