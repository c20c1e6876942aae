/*
 * Picks a placement for this player in code: chooseBest tries every marked rotation of every hand
 * on every playable cell, scores each try with a PlacementScorer and stores the chosen hand, cell
 * index and rotation. releaseChoice then sends that choice and clears it, so it only acts after
 * chooseBest. The choice weighs this player's own score against the summed score of the other
 * units and, depending on the tier, sometimes settles for a weaker option.
 */
import java.util.Vector;

public final class PlacementChooser extends MenuItem {
    private boolean selected;
    private Hand chosen;
    private int chosenIndex;

    public PlacementChooser(int index, int slot, int tier) {
        super(LocaleStrings.getStringList(6)[index], 1, index, slot, tier);
        selected = false;
        chosen = null;
        chosenIndex = -1;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
        // The audio overlay follows the selection state whenever audio is available.
        if(SessionManager.getAudio() != null) {
            SessionManager.getAudio().setOverlay(selected);
        }

    }

    public final void perform() {
        PlayState state;
        (state = new PlayState(this)).start();
        SessionManager.queueState(state);
    }

    // Scores every possible placement and picks one, sometimes settling for a second choice depending on the tier.
    public final void chooseBest(Vector hands, RoutingCell tile) {
        // Busy-waits, yielding the thread, until no dialog is pending.
        while(SessionManager.hasPendingDialog()) {
            Thread.yield();
        }

        Vector candidates = new Vector();

        for(int handIndex = 0; handIndex < hands.size(); ++handIndex) {
            Hand hand = (Hand)hands.elementAt(handIndex);
            boolean[] marks = hand.getMarks();

            for(int rotation = 0; rotation < marks.length; ++rotation) {
                if(marks[rotation]) {
                    // The rotation is set on the tile before its cells are looked up; the final
                    // choice sets it again at the end.
                    tile.setRotation(rotation);
                    int[] cells = TileResolver.findPlayableCells(tile, hand, true, false);
                    // With an amount of zero the only candidate per rotation is cell -1, which
                    // assigns nothing.
                    if(getAmount() == 0) {
                        cells = new int[1];
                        cells[0] = -1;
                    }

                    for(int cellIndex = 0; cellIndex < cells.length; ++cellIndex) {
                        // Each cell is assigned, scored and unassigned so the next candidate
                        // starts from the same tile; cell -1 needs no undo.
                        tile.assignPlayer(cells[cellIndex], this, false);
                        PlacementScorer scorer = new PlacementScorer(this, handIndex, rotation, cells[cellIndex]);
                        candidates.addElement(scorer);
                        TileResolver.collectEffects(tile, scorer);
                        if(cells[cellIndex] != -1) {
                            tile.assignPlayer(-1, null, false);
                        }
                    }

                    SessionManager.getGame().removePiece(tile, false);
                }
            }
        }

        int baseWeight = PlacementScorer.getBaseWeight(this);
        // The first candidate seeds both best and second, so at least one candidate must exist or
        // elementAt(0) throws.
        PlacementScorer best = (PlacementScorer)candidates.elementAt(0);
        int bestScore = best.score();
        int bestCost = this.totalScore(best);
        PlacementScorer second = best;
        int secondScore = bestScore;
        int secondCost = bestCost;

        for(int index = 1; index < candidates.size(); ++index) {
            PlacementScorer candidate = (PlacementScorer)candidates.elementAt(index);
            int score = candidate.score();
            int cost = this.totalScore(candidate);
            if(isBetterChoice(score, cost, bestScore, bestCost, true)) {
                // A better candidate replaces the best unless the roll keeps the old one: base
                // weight 1 keeps it on rolls 0-35 (36 in 100), 2 on 0-10 (11 in 100), 3 only on 0;
                // a kept candidate can still become the second choice.
                int roll = GameResources.getInstance().random.nextInt(100);
                boolean replaceBest = true;
                switch(baseWeight) {
                  case 1:
                    if(roll <= 35) {
                        replaceBest = false;
                    }
                    break;
                  case 2:
                    if(roll <= 10) {
                        replaceBest = false;
                    }
                    break;
                  case 3:
                    if(roll <= 0) {
                        replaceBest = false;
                    }
                    break;
                  default:
                    break;
                }

                if(replaceBest) {
                    best = candidate;
                    bestScore = score;
                    bestCost = cost;
                } else if(isBetterChoice(score, cost, secondScore, secondCost, true)) {
                    second = candidate;
                    secondScore = score;
                    secondCost = cost;
                }
            }
        }

        // The second choice wins only under the stricter test, without the tie clause.
        if(isBetterChoice(secondScore, secondCost, bestScore, bestCost, false)) {
            best = second;
        }

        chosen = (Hand)hands.elementAt(best.getVectorIndex());
        tile.setRotation(best.getCandidateIndex());
        chosenIndex = best.getChoiceIndex();
    }

    private static boolean isBetterChoice(int score, int cost, int otherScore, int otherCost, boolean allowEqual) {
        // Better means scoring at least as high for no more cost (when ties are allowed), or at
        // least two thirds as much for at most a fifth of the cost, or at least four times as much
        // for at most one and a half times the cost. Against score 300 and cost 100, score 200
        // with cost 20 passes.
        if(allowEqual && score >= otherScore && cost <= otherCost || score >= (otherScore << 1) / 3 && cost <= otherCost / 5 || score >= otherScore << 2 && cost <= otherCost * 3 / 2) {
            return true;
        } else {
            return false;
        }
    }

    public final void releaseChoice() {
        if(chosen == null) {
            return;
        }

        // Sends the chosen hand and cell index, then clears the choice so a second call does
        // nothing.
        SessionManager.sendPacket(chosen, chosenIndex, true);
        chosen = null;
        chosenIndex = -1;
    }

    // Sum of the candidate's scores for every other unit.
    private int totalScore(PlacementScorer scorer) {
        int total = 0;

        // Skips this player's own slot and applies the opponent multiplier to every other unit.
        for(int unit = 0; unit < SessionManager.getGame().unitCount(); ++unit) {
            if(unit != getSlot()) {
                total += scorer.scoreFor(unit, true);
            }
        }

        return total;
    }
}
