/**
 * Collects, per unit, placed, hit, loss and cost counts for one candidate placement and turns them
 * into a weighted score. The candidate is identified by hand index, rotation and cell, with cell
 * -1 meaning no cell is taken. Weights come from the owner's tier row of weightTable, adjusted for
 * how far the game has gone and how much the scored unit holds.
 */
public final class PlacementScorer {
	/**
	 * One row per tier: columns 0-3 scale placed, hit, loss and cost counts, 4 is the multiplier
	 * for other units, 5 a style shifting weight between placing and hits or losses, 6 the
	 * chooser's base weight, and 7 a flag where 3 raises loss weight by a tenth.
	 */
	private static int[][] weightTable = {{100, 100, 100, 100, 100, 1, 1, 2}, {100, 100, 100, 100, 100, 2, 2, 2},
			{100, 100, 100, 100, 100, 2, 3, 2}, {100, 100, 100, 100, 100, 2, 2, 1}, {100, 100, 100, 100, 100, 2, 1, 1},
			{100, 100, 100, 100, 100, 3, 3, 1}, {100, 100, 100, 100, 100, 2, 1, 0}, {100, 100, 100, 100, 100, 3, 2, 0},
			{100, 100, 100, 100, 100, 3, 3, 0}, {100, 100, 100, 100, 100, 1, 2, 3}, {100, 100, 100, 100, 100, 1, 1, 3},
			{100, 100, 100, 100, 100, 2, 3, 3}};
	private final PlacementChooser owner;
	private final int vectorIndex;
	private final int candidateIndex;
	private final int choiceIndex;
	private final int[] placedCounts;
	private final int[] hitCounts;
	private final int[] lossCounts;
	private final int[] costCounts;

	public PlacementScorer(PlacementChooser owner, int vectorIndex, int candidateIndex, int choiceIndex) {
		this.owner = owner;
		this.vectorIndex = vectorIndex;
		this.candidateIndex = candidateIndex;
		this.choiceIndex = choiceIndex;
		int unitCount = SessionManager.getGame().unitCount();
		placedCounts = new int[unitCount];
		hitCounts = new int[unitCount];
		lossCounts = new int[unitCount];
		costCounts = new int[unitCount];

		for (int index = 0; index < placedCounts.length; ++index) {
			placedCounts[index] = 0;
			hitCounts[index] = 0;
			lossCounts[index] = 0;
			costCounts[index] = 0;
		}

		// Taking a cell starts the owner's cost count at -1.
		if (this.choiceIndex != -1) {
			costCounts[this.owner.getSlot()]--;
		}

	}

	public final void accumulate(SlotSnapshot snapshot, int kind) {
		// A null snapshot adds nothing.
		if (snapshot != null) {
			int unitCount = SessionManager.getGame().unitCount();
			int[] totals = new int[SessionManager.getGame().unitCount()];

			for (int index = 0; index < snapshot.cells.length; ++index) {
				ItemState cell = snapshot.cells[index];
				// Sums each cell's state under the slot of the unit it is attached to.
				totals[cell.getAttachment().getSlot()] += cell.getState();
			}

			for (int unit = 0; unit < unitCount; ++unit) {
				// Kind 0 adds to placed and cost counts, kind 1 to hits, any other kind to losses.
				if (kind == 0) {
					placedCounts[unit] += snapshot.counts[unit];
					costCounts[unit] += totals[unit];
				} else if (kind == 1) {
					hitCounts[unit] += snapshot.counts[unit];
				} else {
					lossCounts[unit] += snapshot.counts[unit];
				}
			}

		}
	}

	public final int score() {
		return scoreFor(owner.getSlot(), false);
	}

	public final int scoreFor(int unit, boolean useOpponentWeight) {
		PieceBoard game = SessionManager.getGame();
		int style = weightTable[owner.getTier()][5];
		int placedWeight = 100 * weightTable[owner.getTier()][0];
		int hitWeight = 50 * weightTable[owner.getTier()][1];
		int remaining = game.pieceCount() - game.completedCount();
		int remainingPerUnit = remaining / game.unitCount();
		int lossBase = 50;
		// Losses weigh more once less than a third of the pieces remain.
		if (remaining < game.pieceCount() / 3) {
			// Rises from 50 toward 66 as pieces run out: with 72 pieces and 12 remaining, 333 -
			// 166 = 167, times 50 / 1000 gives 8, so 58.
			lossBase = 50 + (333 - remaining * 1000 / game.pieceCount()) * 50 / 1000;
		}

		int lossWeight = lossBase * weightTable[owner.getTier()][2];
		// Style 1 favours placed counts over hits and losses and style 3 the reverse, by 7/6
		// against 5/6.
		switch (style) {
		case 1:
			placedWeight = placedWeight * 7 / 6;
			hitWeight = hitWeight * 5 / 6;
			lossWeight = lossWeight * 5 / 6;
			break;
		case 3:
			placedWeight = placedWeight * 5 / 6;
			hitWeight = hitWeight * 7 / 6;
			lossWeight = lossWeight * 7 / 6;
			break;
		default:
			break;
		}

		if (weightTable[owner.getTier()][7] == 3) {
			lossWeight = lossWeight * 11 / 10;
		}

		int costFactor = 1;
		int held = game.unitAt(unit).getAmount();
		// The less the unit holds, the more each cost counts: 5 for none, 3 for one, 2 for two, 1
		// for more; it drops to 0 once the unit holds at least its share of the remaining pieces.
		switch (held) {
		case 0:
			costFactor = 5;
			break;
		case 1:
			costFactor = 3;
			break;
		case 2:
			costFactor = 2;
			break;
		default:
			break;
		}

		if (remainingPerUnit <= held) {
			costFactor = 0;
		}

		int costWeight = costFactor * 20 * weightTable[owner.getTier()][3];
		// Other units' scores use column 4 of the tier row; the owner's own score uses 100.
		int multiplier = useOpponentWeight ? weightTable[owner.getTier()][4] : 100;
		return (placedCounts[unit] * placedWeight + hitCounts[unit] * hitWeight + lossCounts[unit] * lossWeight
				+ costCounts[unit] * costWeight) * multiplier;
	}

	public final int getVectorIndex() {
		return vectorIndex;
	}

	public final int getCandidateIndex() {
		return candidateIndex;
	}

	public final int getChoiceIndex() {
		return choiceIndex;
	}

	public static int getBaseWeight(PlacementChooser chooser) {
		return weightTable[chooser.getTier()][6];
	}
}
