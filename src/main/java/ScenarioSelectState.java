/**
 * Ranking screen: ranks the board's players, picks winners and a random announcement, and hands
 * labels, score texts and winner slots to a ListPanel. A single outright winner gets a
 * personalised message and an AchievementRules notice, while ties get one of three generic
 * messages. enter opens the list and reports the result to AchievementManager, choosing onRound
 * when a winner has cost 0. Keys 9 or 4 close the screen and stop the session through
 * SessionManager.stopAll.
 */
public final class ScenarioSelectState extends GameState2 {
    private ListPanel menu;
    private boolean hasHuman;
    private MenuItem selectedPlayer;

    /**
     * Score of the player whose cost is 0; if several, the last one in sorted order.
     */
    private int localTurnIndex;

    /**
     * That score minus the best score below the winners, or 0 when all players tie.
     */
    private int indexOffset;

    public ScenarioSelectState(PieceBoard board) {
        // Passing false makes draw fill the background and hide the follower bars.
        super(board.selectedUnit(), false);
        MenuItem[] players = board.sortedUnits();
        int count = players.length;
        String[] labels = new String[count];
        String[] scoreTexts = new String[count];
        int[] rankScores = new int[count];
        int rank = 0;
        // Ranking assumes sortedUnits orders scores from high to low; e.g. scores 30, 30, 20 give
        // ranks 1, 1, 2 and firstLoser 2.
        rankScores[0] = players[0].getScore();
        int firstLoser = -1;
        // Equal scores share a rank; firstLoser marks the first player below the top score.
        for (int i = 0; i < count; ++i) {
            if (i > 0 && rankScores[rank] > players[i].getScore()) {
                rank = rank + 1;
                rankScores[rank] = players[i].getScore();
                if (firstLoser == -1) {
                    firstLoser = i;
                }
            }
            labels[i] = new StringBuffer().append(rank + 1).append(". ").append(players[i].getLabel()).toString();
            scoreTexts[i] = players[i].getScoreText();
            if (players[i].getCost() != 0) continue;
            this.localTurnIndex = players[i].getScore();
        }
        this.selectedPlayer = null;
        String message = null;
        int[] winnerSlots = null;
        // firstLoser 1 means players[0] alone has the top score, e.g. 30, 20, 20.
        if (firstLoser == 1) {
            this.selectedPlayer = players[0];
            this.hasHuman = this.selectedPlayer.getCost() == 0;
            winnerSlots = new int[]{this.selectedPlayer.getSlot()};
            // Picks one of six winner messages, string ids 6 to 11.
            switch (GameResources.getInstance().random.nextBounded(6)) {
                case 0: {
                    message = LocaleStrings.wrapString(6, this.selectedPlayer.getLabel());
                    break;
                }
                case 1: {
                    message = LocaleStrings.wrapString(7, this.selectedPlayer.getLabel());
                    break;
                }
                case 2: {
                    message = LocaleStrings.wrapString(8, this.selectedPlayer.getLabel());
                    break;
                }
                case 3: {
                    message = LocaleStrings.wrapString(9, this.selectedPlayer.getLabel());
                    break;
                }
                case 4: {
                    message = LocaleStrings.wrapString(10, this.selectedPlayer.getLabel());
                    break;
                }
                case 5: {
                    message = LocaleStrings.wrapString(11, this.selectedPlayer.getLabel());
                    break;
                }
            }
        } else {
            // A tie: every player before firstLoser, or all players when everyone tied, counts as
            // a winner, and any winner with cost 0 sets hasHuman.
            int winnerCount = firstLoser;
            if (firstLoser == -1) {
                winnerCount = players.length;
            }
            winnerSlots = new int[winnerCount];
            int j = 0;
            while (j < winnerCount) {
                winnerSlots[j] = players[j].getSlot();
                if (players[j].getCost() == 0) {
                    this.hasHuman = true;
                }
                ++j;
            }
            switch (GameResources.getInstance().random.nextBounded(3)) {
                case 0: {
                    message = LocaleStrings.getString(51);
                    break;
                }
                case 1: {
                    message = LocaleStrings.getString(52);
                    break;
                }
                case 2: {
                    message = LocaleStrings.getString(53);
                    break;
                }
            }
        }
        if (firstLoser == -1) {
            this.indexOffset = 0;
        } else {
            // e.g. a local score of 30 against a first loser on 20 gives 10.
            this.indexOffset = this.localTurnIndex - players[firstLoser].getScore();
        }
        this.menu = new ListPanel(board, labels, scoreTexts, this.hasHuman, message, winnerSlots);
    }

    public final void enter() {
        FollowerPanel.showList = true;
        SessionManager.getAudio().setHidden(true);
        SessionManager.getAudio().clearExpanded();
        this.menu.setActive(true);
        // AchievementRules hears only about a single outright winner.
        if (this.selectedPlayer != null) {
            AchievementRules.notifyTile(this.selectedPlayer);
        }
        // hasHuman chooses between onRound, given the score, margin and countActiveUnits(1), and
        // onRoundEnd, given the score alone.
        if (this.hasHuman) {
            AchievementManager.onRound(this.localTurnIndex, this.indexOffset, SessionManager.getGame().countActiveUnits(1));
        } else {
            AchievementManager.onRoundEnd(this.localTurnIndex);
        }
    }

    public final void onExit() {
        super.onExit();
        FollowerPanel.showList = false;
        SessionManager.getAudio().setHidden(false);
    }

    public final void update() {
        // Key 10 is swallowed here and does nothing.
        if (KeyInputHandler.isKeyPressedOnce(10)) {
            return;
        }
        if (KeyInputHandler.isKeyPressedOnce(9) || KeyInputHandler.isKeyPressedOnce(4)) {
            // onExit restores the list flag and the panel before stopAll clears every queue.
            this.onExit();
            SessionManager.stopAll();
            return;
        }
    }

    protected final void drawContent() {
        this.menu.paint();
        CarcassonneCanvas.setIcons(6, -1);
    }

    /**
     * Reached through SessionManager.handleAction; advances the list by BaseGameCanvas.timeStep.
     */
    public final void onBack() {
        ListPanel listPanel = this.menu;
        listPanel.advance((int)BaseGameCanvas.timeStep);
    }

    /**
     * Reached from SessionManager.pauseAll; resets the list panel.
     */
    public final void dispose() {
        this.menu.reset();
    }
}
