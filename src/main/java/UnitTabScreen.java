import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UnitTabScreen extends BaseCanvas {
   private int[] columnX;
   private int[] rowY;
   private int[] columnWidths;
   private int[] rowHeights;

   private boolean includeLastTab;
   private String[][] statRows;
   private String[][] costRows;
   private final int footerY;
   private final int margin;
   private final int contentWidth;
   private int[] counts;
   private final DiceChart listView;
   private final String[][] summaryRows = new String[2][2];
   private final String[][] footerRows = new String[2][2];
   private final String[] tabTitles = new String[3];
   private final String[] tabSubtitles = new String[3];
   private final Board party;
   private boolean showAll;
   private final BitmapFont2 font;

   private static final int tabWidth = GameCanvas.screenWidth / 3;
   private int selectedTab = -1;
   private final Image[] tabIcons = new Image[6];
   private final Image[] sectionIcons = new Image[4];
   private final Image[] countIcons = new Image[5];
   private int labelWidth = tabWidth;
   private int costWidth = tabWidth;

   private static final int[] tabColors = new int[]{11874353, 2712972, 2722353, 9728297};

   public UnitTabScreen(Board party, BitmapFont2 font) {
      super(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.footerY = GameCanvas.screenHeight - CatanCanvas.playerBarHeight() - 3;
      this.margin = CatanCanvas.layoutMetrics.getY();
      this.party = party;
      this.font = font;
      this.listView = new DiceChart(party, GameCanvas.splash);
      this.statRows = new String[party.getPlayerCount()][7];
      this.costRows = new String[party.getPlayerCount()][5];
      this.contentWidth = this.width - 2 * this.margin;

      for(int i = 0; i < this.tabIcons.length - 1; ++i) {
         this.tabIcons[i] = CatanCanvas.getSymbolImage(i + 26);
      }

      this.tabIcons[this.tabIcons.length - 1] = CatanCanvas.getSymbolImage(36);

      for(int i = 0; i < this.sectionIcons.length; ++i) {
         this.sectionIcons[i] = CatanCanvas.getSymbolImage(i + 31);
      }

      for(int i = 0; i < this.countIcons.length; ++i) {
         this.countIcons[i] = PlayerStatusBar.getTokenIcon(i);
      }

      this.tabTitles[0] = Strings.getString(320);
      this.tabTitles[1] = Strings.getString(321);
      this.tabTitles[2] = Strings.getString(322);
      this.tabSubtitles[0] = Strings.getString(323);
      this.tabSubtitles[1] = Strings.getString(324);
      this.tabSubtitles[2] = Strings.getString(325);
      // Lay out both tables once to remember the width of their name column.
      this.layoutColumns(this.tabIcons, party.isTrackLongest());
      this.labelWidth = this.columnWidths[0];
      this.layoutColumns(this.sectionIcons, true);
      this.costWidth = this.columnWidths[0];
      this.selectTab(0);
   }

   public final void handleInput() {
      if(KeyInput.isJustPressed('\n')) {
         this.setVisible(false);
      }

      switch(this.selectedTab) {
      case 0:
      case 1:
      case 2:
         if(KeyInput.isJustPressed('\u0000')) {
            this.selectTab(Math.max(this.selectedTab - 1, 0));
            return;
         }

         if(KeyInput.isJustPressed('\u0001')) {
            this.selectTab(Math.min(this.selectedTab + 1, 2));
            return;
         }

         if(KeyInput.isJustPressed('\t')) {
            if(this.selectedTab == 0 && this.party.isTrackLongest()) {
               CatanCanvas.showDialog(this.tabTitles[this.selectedTab], (new StringBuffer()).append(this.tabSubtitles[this.selectedTab]).append(Strings.getString(326)).toString());
               return;
            }

            CatanCanvas.showDialog(this.tabTitles[this.selectedTab], this.tabSubtitles[this.selectedTab]);
            return;
         }
      default:
      }
   }

   private void selectTab(int tab) {
      CatanCanvas.setSelectedB(3);
      CatanCanvas.setSelectedA(2);
      if(this.selectedTab != tab) {
         switch(tab) {
         case 0:
            this.layoutColumns(this.tabIcons, this.party.isTrackLongest());
            break;
         case 1:
            this.layoutColumns(this.sectionIcons, true);
         }

         this.selectedTab = tab;
      }
   }

   private void layoutColumns(Image[] icons, boolean includeLast) {
      int columnCount = icons.length;
      if(includeLast) {
         ++columnCount;
      }

      int otherWidth = (this.width - tabWidth - 2 * this.margin) / (columnCount - 1);
      int rowHeight = this.font.lineHeight << 2;
      rowHeight /= 3;
      this.includeLastTab = includeLast;
      this.columnWidths = new int[columnCount];
      this.columnWidths[0] = this.width - 2 * this.margin - (columnCount - 1) * otherWidth;

      for(int i = 1; i < columnCount; ++i) {
         this.columnWidths[i] = otherWidth;
      }

      this.rowHeights = new int[5];

      for(int i = 0; i < 5; ++i) {
         this.rowHeights[i] = rowHeight;
      }

      this.columnX = new int[columnCount];
      this.columnX[0] = this.margin;

      for(int i = 1; i < columnCount; ++i) {
         this.columnX[i] = this.columnX[i - 1] + this.columnWidths[i - 1];
      }

      this.rowY = new int[this.party.getPlayerCount() + 1];
      this.rowY[0] = this.y + CatanCanvas.layoutMetrics.getSelected() + 3;

      for(int i = 1; i < this.party.getPlayerCount() + 1; ++i) {
         this.rowY[i] = this.rowY[i - 1] + this.rowHeights[i - 1];
      }

   }

   public final void setUnit(Entity current, boolean showAll) {
      this.showAll = showAll;
      Entity active = current;
      UnitTabScreen screen = this;

      for(int index = 0; index < screen.party.getPlayerCount(); ++index) {
         Entity player;
         if((player = screen.party.getPlayer(index)) == active || screen.showAll) {
            screen.statRows[index][1] = Integer.toString(screen.party.getTotalScore(player));
            screen.statRows[index][3] = Integer.toString(player.sumCounts() + screen.party.getPickedCount());
         } else {
            screen.statRows[index][1] = Integer.toString(screen.party.computeScore(player));
            screen.statRows[index][3] = Integer.toString(player.sumCounts());
         }

         screen.statRows[index][0] = screen.font.truncate(player.getName(), screen.labelWidth);
         screen.statRows[index][2] = Integer.toString(player.sumStats());
         screen.statRows[index][4] = Integer.toString(player.getScore());
         if(player.getId() == screen.party.getLongestRoadHolder()) {
            StringBuffer buffer;
            String[] row = screen.statRows[index];
            String value = screen.statRows[index][4];
            buffer = new StringBuffer();
            row[4] = buffer.append(value).append("*").toString();
         }

         screen.statRows[index][5] = Integer.toString(player.getFourCount());
         if(player.getId() == screen.party.getLargestArmyHolder()) {
            StringBuffer buffer;
            String[] row = screen.statRows[index];
            String value = screen.statRows[index][5];
            buffer = new StringBuffer();
            row[5] = buffer.append(value).append("*").toString();
         }

         if(screen.party.isTrackLongest()) {
            screen.statRows[index][6] = Integer.toString(player.countLinked());
            if(player.getId() == screen.party.getDevelopmentLeader()) {
               StringBuffer buffer;
               String[] row = screen.statRows[index];
               String value = screen.statRows[index][6];
               buffer = new StringBuffer();
               row[6] = buffer.append(value).append("*").toString();
            }
         }
      }

      screen.summaryRows[0][0] = "";
      screen.summaryRows[0][1] = "";
      screen.summaryRows[1][0] = Strings.getString(329);
      screen.summaryRows[1][1] = String.valueOf(screen.party.getResourceCards().size());
      screen.fillRows();
      screen.listView.compute();
      CatanCanvas.setSelectedB(3);
      CatanCanvas.setSelectedA(2);
   }

   private void fillRows() {
      for(int i = 0; i < this.party.getPlayerCount(); ++i) {
         Entity player = this.party.getPlayer(i);
         this.costRows[i][0] = this.font.truncate(player.getName(), this.costWidth);
         this.costRows[i][1] = String.valueOf(player.sumTotals());
         int income = MenuRenderer2.sum(this.party.getResourceIncome(player.getId()));
         this.costRows[i][2] = String.valueOf(income);
         this.costRows[i][3] = String.valueOf(this.party.getYieldTotal(player.getId()));
         this.costRows[i][4] = String.valueOf(this.party.getPlayedCount(player.getId()));
      }

      this.counts = this.party.sumResourceIncome();
      this.footerRows[0][0] = Strings.getString(327);
      this.footerRows[0][1] = String.valueOf(MenuRenderer2.sum(this.counts));
      this.footerRows[1][0] = Strings.getString(328);
      this.footerRows[1][1] = String.valueOf(this.party.getSetupRound());
   }

   protected final void paint() {
      GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      GameCanvas.graphics.setColor(0);
      GameCanvas.graphics.fillRect(0, 0, this.width, this.y + CatanCanvas.layoutMetrics.getSelected());
      GameCanvas.graphics.setClip(this.x, this.y, this.width, this.height);
      CatanCanvas.layoutMetrics.paintFrame(this.canvas, this.x, this.y, this.width, this.height);
      CatanCanvas.layoutMetrics.paintText(this.canvas, this.tabTitles[this.selectedTab], this.x, this.y, this.width);
      if(!CatanCanvas.hasDialog()) {
         CatanCanvas.layoutMetrics.paintScrollHints(this.canvas, this.selectedTab > 0, this.selectedTab < 2, this.y);
      }

      switch(this.selectedTab) {
      case 0:
         this.drawTable(this.tabIcons, this.statRows, this.summaryRows);
         return;
      case 1:
         this.drawTable(this.sectionIcons, this.costRows, this.footerRows);
         int columnStep = this.contentWidth / 5;
         int firstX = this.margin + this.countIcons[0].getWidth() / 2;
         int iconY = this.footerY - 2 * this.font.lineHeight * 5 / 4 - this.font.lineHeight / 2;

         for(int i = 0; i < this.counts.length; ++i) {
            GameCanvas.graphics.drawImage(this.countIcons[i], firstX + i * columnStep, iconY, 3);
            this.font.drawString(GameCanvas.graphics, String.valueOf(this.counts[i]), firstX + this.countIcons[i].getWidth() / 2 + i * columnStep + 1, iconY, 6);
         }

         return;
      case 2:
         this.listView.render();
      default:
      }
   }

   private void drawTable(Image[] icons, String[][] rows, String[][] footer) {
      Graphics g = GameCanvas.graphics;
      this.font.drawString(g, Strings.getString(330), this.columnX[0] + 2, this.rowY[0], 20);
      int skip = this.includeLastTab?0:1;

      for(int i = 0; i < icons.length - skip; ++i) {
         g.drawImage(icons[i], this.columnX[i + 1] + this.columnWidths[i + 1] / 2, this.rowY[0], 17);
      }

      for(int row = 0; row < rows.length; ++row) {
         Entity player = this.party.getPlayer(row);

         for(int column = 0; column < rows[row].length - skip; ++column) {
            String text = rows[row][column];
            int color = tabColors[player.getId()];
            int rowIndex = row + 1;
            int columnIndex = column;
            String cellText = text;
            Graphics graphics = g;
            UnitTabScreen screen = this;
            int cellX = screen.columnX[columnIndex];
            int cellY = screen.rowY[rowIndex];
            // Cell background in the player's colour; the name column is left-aligned, the rest centred.
            graphics.setColor(color);
            graphics.fillRect(cellX, cellY, screen.columnWidths[columnIndex] - 1, screen.rowHeights[rowIndex] - 1);
            if(columnIndex > 0) {
               screen.font.drawString(graphics, cellText, cellX + screen.columnWidths[columnIndex] / 2, cellY + 3, 17);
            } else {
               screen.font.drawString(graphics, cellText, cellX + 2, cellY + 3, 20);
            }
         }
      }

      int lineY = this.footerY;

      for(int i = footer.length - 1; i >= 0; --i) {
         this.font.drawString(g, footer[i][0], this.margin, lineY, 36);
         this.font.drawString(g, footer[i][1], GameCanvas.screenWidth - this.margin, lineY, 40);
         lineY -= this.font.lineHeight * 5 / 4;
      }

   }
}
