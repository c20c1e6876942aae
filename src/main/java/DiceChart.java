/**
Displays a distribution chart of previous rolls.
*/
public final class DiceChart extends BaseCanvas {
  /**
   * Axis labels for the eleven possible sums of two dice, drawn one per column from left to right.
   */
  private final static String[] labels = new String[] { "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12" };
  private final Board game;
  /**
   * compute() fills maxCount, maxText, total and cells, and paint() only reads them, so compute()
   * must run before the first paint and again after new rolls.
   */
  private int maxCount;
  private String maxText;
  private int total;
  private int chartHeight;
  private int chartWidth;
  /** Sets the bottom reference for the diagrams. */
  private int baseY;
  /** Sets the left side of the zero point for diagrams. */
  private int originX;
  private int columnWidth;
  private final BitmapFont2 style;
  private final int labelY;
  /**
  Holds diagram meta data for display under the diagram.
  Indexed by rows (0: total rolls, 1: 7s), and columns (0: label, 1: value).
  */
  private final String[][] cells = new String[2][2];

  /**
   * The chart spans the full screen. It sits between a left margin wide enough for the "12" scale
   * digits and a right margin, above a strip kept free for the player bar and three text lines.
   */
  public DiceChart(final Board game, BitmapFont2 style) {
    super(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    this.game = game;
    this.style = style;
    labelY = y + height - CatanCanvas.playerBarHeight() - 3;
    /** Canvas top margin. */
    final int topMargin = CatanCanvas.layoutMetrics.getSelected()+y + 6;
    /** Cell space at the bottom. */
    final int hintsHeight = CatanCanvas.playerBarHeight() + (style.lineHeight*3) + 12;
    final int leftMargin = CatanCanvas.layoutMetrics.getY()
        + CatanCanvas.miniDigits.measure("12")
        + 6;
    final int rightMargin = CatanCanvas.layoutMetrics.getCount() + 3;
    chartWidth = width - leftMargin - rightMargin;
    chartHeight = height - topMargin - hintsHeight;
    baseY = topMargin + chartHeight;
    originX = leftMargin;
    // The 11 columns share the chart width evenly. Half of the remainder shifts the origin left:
    // for example, a width of 200 gives columns of 18, a remainder of 2 and a shift of 1.
    columnWidth = chartWidth/11;
    final int excess = (chartWidth%11);
    final int offset = excess/2;
    originX -= offset;
  }

  public final void compute() {
    final int[] counts = game.getRollCounts();
    maxCount = 0;
    total = 0;

    for (int i = 2; i <= 12; ++i) {
      maxCount = Math.max(maxCount, counts[i]);
      total += counts[i];
    }

    maxText = String.valueOf(maxCount);
    cells[0][0] = Strings.getString(318);
    cells[0][1] = String.valueOf(total);
    cells[1][0] = Strings.getString(319);
    cells[1][1] = String.valueOf(counts[7]);
  }

  protected final void paint() {
    final int[] counts = game.getRollCounts();
    // draw axes
    GameCanvas.graphics.setColor(0xFFFFFF);
    GameCanvas.graphics.drawLine(originX, baseY-chartHeight, originX, baseY);
    GameCanvas.graphics.drawLine(originX, baseY, originX+chartWidth, baseY);
    GameCanvas.graphics.drawLine(originX, baseY-chartHeight, originX, baseY-chartHeight);
    // draw labels and data
    int penX = originX + (columnWidth/2);

    for (int k = 0; k < labels.length; ++k) {
      CatanCanvas.miniDigits.drawString(GameCanvas.graphics, labels[k], penX + (columnWidth/2), baseY + 2, 17);
      penX += columnWidth;
    }

    int bar = originX + (columnWidth/2);
    int maxBar = 0; // for scale

    // This picks the scale. When the most frequent sum is at most 1/6 of all rolls, bars are
    // normalized so that a 1/6 share fills the chart height. For example, 36 rolls with no sum
    // above six gives 216 >= 216. Otherwise the tallest bar fills the height.
    if ((total * 6) >= (maxCount * 36)) {
      // normalize
      if (total > 0) {
        // Nothing is drawn before the first roll, which also keeps total from being a divisor of
        // zero. A filled bar and its expectation outline reach the same height when
        // counts[sum]/total equals diceOdds[sum]/36.
        for (int sum = 2; sum <= 12; ++sum) {
          int height = (this.chartHeight*counts[sum]*36/6)/total;
          int expected = (this.chartHeight*Board.diceOdds[sum])/6;
          maxBar = Math.max(maxBar, height);

          // draw count
          GameCanvas.graphics.setColor(0xFFB71D);
          GameCanvas.graphics.fillRect(bar-1, baseY-height, this.columnWidth - 3, height);
          // draw expectation
          GameCanvas.graphics.setColor(0xFFFFFF);
          GameCanvas.graphics.drawRect(bar-1, baseY-expected, this.columnWidth - 4, expected);
          bar += this.columnWidth;
        }
      }
    }
    else {
      // show proportions
      if (maxCount > 0) {
        for (int sum = 2; sum <= 12; ++sum) {
          int height = (this.chartHeight*counts[sum])/maxCount;
          // The expected count, total*diceOdds[sum]/36, is scaled against maxCount like the bars.
          // For example, 72 rolls, a maxCount of 14 and odds of 6 give 12/14 of the height.
          int expected = (this.chartHeight*Board.diceOdds[sum]*total)/maxCount/36;
          maxBar = Math.max(maxBar, height);

          // draw count
          GameCanvas.graphics.setColor(0xFFB71D);
          GameCanvas.graphics.fillRect(bar-1, baseY-height, this.columnWidth - 3, height);
          // draw expectation
          GameCanvas.graphics.setColor(0xFFFFFF);
          GameCanvas.graphics.drawRect(bar-1, baseY-expected, this.columnWidth - 4, expected);
          bar += this.columnWidth;
        }
      }
    }

    // draw scale for highest roll
    if (maxCount > 0) {
      // The highest count is labelled beside the axis at the height of the tallest bar drawn.
      CatanCanvas.miniDigits.drawString(GameCanvas.graphics, maxText, originX - 2, baseY - maxBar, 10);
    }

    // draw zero
    CatanCanvas.miniDigits.drawString(GameCanvas.graphics, "0", originX - 2, baseY, 10);

    // draw values
    int y = labelY;

    // Rows are drawn bottom-up: the 7s row sits on labelY, and the total row sits one and a
    // quarter line heights above it.
    for (int row = cells.length - 1; row >= 0; --row) {
      style.drawString(GameCanvas.graphics, cells[row][0], x + CatanCanvas.layoutMetrics.getY(), y, 36);
      style.drawString(GameCanvas.graphics, cells[row][1], x + width - CatanCanvas.layoutMetrics.getCount(), y, 40);
      y -= (style.lineHeight*5)/4;
    }
  }
}
