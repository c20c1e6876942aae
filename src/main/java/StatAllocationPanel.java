import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class StatAllocationPanel extends BaseCanvas {
   private int selectedSlot = 0;
   private final int[] slotValues = new int[5];
   private final String[] slotLabels = new String[5];
   private final int[] pendingCounts = new int[5];
   private final String[] pendingLabels = new String[5];
   private final int[] addedCounts = new int[5];
   private final String[] addedLabels = new String[5];
   private final int[] costs = new int[5];
   private final String[] costLabels = new String[5];
   private int maxAdds = 12;
   private int maxRemoves = 12;
   private int addedTotal = 0;
   private int removedTotal = 0;
   private final boolean[] canAdd = new boolean[5];
   private final boolean[] canRemove = new boolean[5];
   private final BitmapFont2 smallFont;
   private final BitmapFont2 mediumFont;
   private final BitmapFont2 tinyFont;
   private final BitmapFont2 labelFont;
   private final int lineHeight;
   private final Image barImage;
   private final Image cursorImage;
   private final Image slotImage;
   private final int firstSlotX;
   private final int slotSpacing;
   private int topY;
   private int statusY;
   private int slotWidth;
   private int bottomY;
   private int midY;
   private int footerY;

   public StatAllocationPanel() {
      super(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.smallFont = GameCanvas.splash;
      this.mediumFont = CatanCanvas.midDigits;
      this.tinyFont = CatanCanvas.digitsMedium;
      this.labelFont = CatanCanvas.digitsLarge;
      this.lineHeight = CatanCanvas.getSymbolImage(21).getHeight();
      this.barImage = CatanCanvas.getSymbolImage(23);
      this.cursorImage = CatanCanvas.getSymbolImage(24);
      this.slotImage = CatanCanvas.getSymbolImage(25);
      this.slotWidth = this.barImage.getWidth() * 12 / 10;
      int innerWidth = GameCanvas.screenWidth - CatanCanvas.layoutMetrics.getY() - CatanCanvas.layoutMetrics.getCount();
      this.slotSpacing = innerWidth / 5;
      this.firstSlotX = GameCanvas.centerX - innerWidth / 2 + this.slotSpacing / 2;
   }

   private void layoutY() {
      this.topY = CatanCanvas.layoutMetrics.getSelected();
      this.statusY = this.topY + this.barImage.getHeight() - this.lineHeight * 12 / 57;
      this.midY = this.statusY + this.lineHeight / 2;
      this.bottomY = this.statusY + this.lineHeight;
      this.footerY = (this.bottomY + this.smallFont.lineHeight + GameCanvas.screenHeight - CatanCanvas.playerBarHeight()) / 2;
   }

   private int slotX(int index) {
      return this.firstSlotX + index * this.slotSpacing;
   }

   private int slotY(int index) {
      return GameCanvas.centerX - (GameFlow.getGame().getPlayerCount() - 2) * this.slotWidth / 2 + this.slotWidth * index;
   }

   public final int[] getAddedCounts() {
      return this.addedCounts;
   }

   public final int[] getPendingCounts() {
      return this.pendingCounts;
   }

   public final int getAddedTotal() {
      return this.addedTotal;
   }

   public final int getRemovedTotal() {
      return this.removedTotal;
   }

   public final int getSelectedSlot() {
      return this.selectedSlot;
   }

   public final void setSelectedSlot(int slot) {
      this.selectedSlot = slot;
   }

   public final void loadUnit(Entity unit) {
      this.layoutY();
      this.reset();
      MenuRenderer2.copyInto(unit.getBaseStats(), this.slotValues);
      MenuRenderer2.copyInto(unit.computeSlotLevels(), this.costs);

      for(int i = 0; i < this.costs.length; ++i) {
         StringBuffer buffer = new StringBuffer();
         this.costLabels[i] = buffer.append(this.costs[i]).append(":1").toString();
      }

      this.computeMaxPoints();
      this.refreshLabels();
   }

   public final void loadUnitBase(Entity unit) {
      this.layoutY();
      this.reset();
      MenuRenderer2.copyInto(unit.getBaseStats(), this.slotValues);
      this.refreshLabels();
   }

   public final void applyChanges(Entity unit, TradeOffer offer) {
      this.layoutY();
      this.reset();
      MenuRenderer2.copyInto(unit.getBaseStats(), this.slotValues);
      if(unit.canAfford(offer.requestedAmounts)) {
         for(int i = 0; i < 5; ++i) {
            if(offer.requestedAmounts[i] > 0) {
               int[] values = this.slotValues;
               values[i] -= offer.requestedAmounts[i];
               values = this.addedCounts;
               values[i] += offer.requestedAmounts[i];
               this.addedTotal += offer.requestedAmounts[i];
            } else if(offer.offeredAmounts[i] > 0) {
               int[] values = this.slotValues;
               values[i] += offer.offeredAmounts[i];
               values = this.pendingCounts;
               values[i] += offer.offeredAmounts[i];
               this.removedTotal += offer.offeredAmounts[i];
            }
         }
      }

      this.refreshLabels();
   }

   public final void loadWithMaxAdds(Entity unit, int limit) {
      this.layoutY();
      this.reset();
      MenuRenderer2.copyInto(unit.getBaseStats(), this.slotValues);
      this.maxAdds = limit;
      this.maxRemoves = 0;
      this.refreshLabels();
   }

   public final void loadWithMaxRemoves(Entity unit, int limit) {
      this.layoutY();
      this.reset();
      MenuRenderer2.copyInto(unit.getBaseStats(), this.slotValues);
      this.maxAdds = 0;
      this.maxRemoves = limit;
      this.refreshLabels();
   }

   public final void loadClean(Entity unit) {
      this.layoutY();
      this.reset();
      MenuRenderer2.copyInto(unit.getBaseStats(), this.slotValues);
      this.maxAdds = 0;
      this.maxRemoves = 0;
      this.refreshLabels();
   }

   public final void updateLayout() {
      this.topY = CatanCanvas.layoutMetrics.getSelected() + this.smallFont.lineHeight;
      this.statusY = this.topY + this.barImage.getHeight() - this.lineHeight * 12 / 57;
      this.midY = this.statusY + this.lineHeight / 2;
      this.bottomY = this.statusY + this.lineHeight;
      this.footerY = (this.bottomY + this.smallFont.lineHeight + GameCanvas.screenHeight - CatanCanvas.playerBarHeight()) / 2;
   }

   private void computeMaxPoints() {
      int total = 0;

      for(int i = 0; i < this.slotValues.length; ++i) {
         if(this.costs[i] > 0) {
            total += this.slotValues[i] / this.costs[i];
         }
      }

      this.maxAdds = total;
      this.maxRemoves = total;
   }

   private void reset() {
      for(int i = 0; i < 5; ++i) {
         this.slotValues[i] = 0;
         this.pendingCounts[i] = 0;
         this.addedCounts[i] = 0;
         this.costs[i] = 1;
         this.costLabels[i] = null;
         this.canAdd[i] = true;
         this.canRemove[i] = true;
      }

      this.addedTotal = 0;
      this.removedTotal = 0;
      this.selectedSlot = 0;
      this.maxAdds = 12;
      this.maxRemoves = 12;
      this.refreshLabels();
   }

   public final void handleInput() {
      if(KeyInput.isJustPressed('\u0000') || KeyInput.isJustPressed('\u0001') || KeyInput.isJustPressed('\u0002') || KeyInput.isJustPressed('\u0003')) {
         if(KeyInput.isJustPressed('\u0000')) {
            --this.selectedSlot;
            if(this.selectedSlot < 0) {
               this.selectedSlot = 4;
               return;
            }
         } else if(KeyInput.isJustPressed('\u0001')) {
            ++this.selectedSlot;
            if(this.selectedSlot >= 5) {
               this.selectedSlot = 0;
               return;
            }
         } else if(KeyInput.isJustPressed('\u0002')) {
            // Undo a pending unit first; otherwise move one cost's worth into the added column.
            if(this.pendingCounts[this.selectedSlot] != 0) {
               if(this.pendingCounts[this.selectedSlot] > 0) {
                  int[] values = this.pendingCounts;
                  values[this.selectedSlot] -= 1;
                  --this.removedTotal;
                  values = this.slotValues;
                  values[this.selectedSlot] -= 1;
                  this.refreshLabels();
                  return;
               }
            } else if(this.slotValues[this.selectedSlot] >= this.costs[this.selectedSlot] && this.addedTotal < this.maxAdds) {
               int[] values = this.slotValues;
               values[this.selectedSlot] -= this.costs[this.selectedSlot];
               values = this.addedCounts;
               values[this.selectedSlot] += this.costs[this.selectedSlot];
               ++this.addedTotal;
               this.refreshLabels();
               return;
            }
         } else if(KeyInput.isJustPressed('\u0003')) {
            // Undo an added cost's worth first; otherwise take one pending unit.
            if(this.addedCounts[this.selectedSlot] != 0) {
               if(this.addedCounts[this.selectedSlot] >= this.costs[this.selectedSlot]) {
                  int[] values = this.slotValues;
                  values[this.selectedSlot] += this.costs[this.selectedSlot];
                  values = this.addedCounts;
                  values[this.selectedSlot] -= this.costs[this.selectedSlot];
                  --this.addedTotal;
                  this.refreshLabels();
                  return;
               }
            } else if(this.removedTotal < this.maxRemoves) {
               int[] values = this.pendingCounts;
               values[this.selectedSlot] += 1;
               ++this.removedTotal;
               values = this.slotValues;
               values[this.selectedSlot] += 1;
               this.refreshLabels();
               return;
            }
         }

      }
   }

   private void refreshLabels() {
      for(int i = 0; i < this.slotValues.length; ++i) {
         this.canRemove[i] = this.addedTotal < this.maxAdds && this.slotValues[i] / this.costs[i] > 0 || this.pendingCounts[i] > 0;
         this.canAdd[i] = this.removedTotal < this.maxRemoves || this.addedCounts[i] > 0;
         this.slotLabels[i] = String.valueOf(this.slotValues[i]);
         this.addedLabels[i] = String.valueOf(this.addedCounts[i]);
         this.pendingLabels[i] = String.valueOf(this.pendingCounts[i]);
      }

   }

   public final void drawTitle(String title) {
      CatanCanvas.layoutMetrics.paintText(this.canvas, title, this.x, this.y, this.width);
   }

   public final void drawStatus(String text) {
      this.smallFont.drawString(this.canvas, text, GameCanvas.centerX, this.bottomY, 17);
   }

   public final void drawBar(Image image) {
      this.canvas.drawImage(image, GameCanvas.centerX, CatanCanvas.layoutMetrics.getSelected() + this.bottomY >> 1, 3);
   }

   public final void drawSummary(TradeOffer offer) {
      int iconX = CatanCanvas.layoutMetrics.getY() + (this.slotWidth >> 1);
      this.drawSlotBackground(iconX, false);
      this.drawSlotIcon(iconX, offer.source.getTier(), 18, false, false);
      this.drawDetails(offer);
      int textX = iconX + (this.slotWidth >> 1);
      this.smallFont.drawString(this.canvas, Strings.getString(331), textX, this.topY, 20);
      this.smallFont.drawString(this.canvas, offer.source.getName(), textX, this.topY + this.smallFont.lineHeight, 20);
   }

   public final void drawSlots(Vector units, int selected, int[] markers, String title) {
      this.drawSlotBackground(this.slotY(selected), true);
      this.drawSlotRow(units, markers, false, selected);
      this.smallFont.drawString(this.canvas, title, GameCanvas.centerX, this.topY, 33);
   }

   private void drawSlotBackground(int slotCenter, boolean withArrows) {
      CatanCanvas.drawBottomBar(this.statusY, 16);
      this.canvas.drawImage(this.barImage, slotCenter, this.topY, 17);
      if(withArrows) {
         int halfWidth = this.barImage.getWidth() >> 1;
         int arrowY = this.topY + (this.barImage.getHeight() >> 1);
         this.canvas.drawImage(CatanCanvas.getSymbolImage(12), slotCenter - halfWidth - CatanCanvas.blinkPhase, arrowY, 10);
         this.canvas.drawImage(CatanCanvas.getSymbolImage(13), slotCenter + halfWidth + CatanCanvas.blinkPhase, arrowY, 6);
      }

   }

   public final void drawSlotRow(Vector units, int[] markers, boolean highlighted, int selected) {
      int count = GameFlow.getGame().getPlayerCount() - 1;

      for(int i = 0; i < count; ++i) {
         int markerImage = -1;
         if(markers != null) {
            switch(markers[i]) {
            case 1:
               markerImage = 17;
               break;
            case 2:
               markerImage = 16;
               break;
            case 3:
               markerImage = 18;
               break;
            case 4:
               markerImage = 18;
            }
         }

         this.drawSlotIcon(this.slotY(i), ((Entity)units.elementAt(i)).getTier(), markerImage, highlighted, selected != -1 && selected != i);
      }

   }

   private void drawSlotIcon(int slotCenter, int tier, int markerImage, boolean highlighted, boolean dimmed) {
      if(highlighted) {
         this.canvas.drawImage(this.slotImage, slotCenter, this.topY, 17);
      }

      int iconY = this.topY + this.barImage.getHeight() * 5 / 42;
      int iconHeight = CatanCanvas.getCardImage(tier, true).getHeight();
      if(dimmed) {
         this.canvas.setClip(0, iconY, GameCanvas.screenWidth, iconHeight * 28 / 35);
      }

      this.canvas.drawImage(CatanCanvas.getCardImage(tier, true), slotCenter, dimmed?iconY - iconHeight * 3 / 35:iconY, 17);
      this.canvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if(markerImage != -1) {
         this.canvas.drawImage(CatanCanvas.getSymbolImage(markerImage), slotCenter + (this.barImage.getWidth() >> 1), this.topY, 24);
      }

   }

   public final void drawDetails(TradeOffer offer) {
      if(offer.isValid()) {
         this.drawLabelRow(offer.requestedLabels, offer.offeredLabels, this.midY);
      } else {
         this.smallFont.drawString(this.canvas, Strings.getString(332), GameCanvas.centerX, this.midY, 3);
      }

   }

   public final void drawFooter(TradeOffer offer) {
      this.drawLabelRow(offer.offeredLabels, offer.requestedLabels, this.footerY);
   }

   private void drawLabelRow(String[] upper, String[] lower, int rowY) {
      int halfHeight = PlayerStatusBar.getTokenIcon(0).getHeight() >> 1;
      int upperY = rowY - halfHeight;
      int lowerY = rowY + halfHeight;

      for(int i = 0; i < 5; ++i) {
         this.canvas.drawImage(PlayerStatusBar.getTokenIcon(i), this.slotX(i), rowY, 3);
         if(upper[i] != null) {
            this.labelFont.drawString(this.canvas, upper[i], this.slotX(i), upperY, 33);
         }

         if(lower[i] != null) {
            this.tinyFont.drawString(this.canvas, lower[i], this.slotX(i), lowerY, 17);
         }
      }

   }

   public final void drawPanel() {
      int halfSpan = PlayerStatusBar.getTokenIcon(0).getHeight() + this.mediumFont.lineHeight + 2 >> 1;
      int arrowHeight = CatanCanvas.getSymbolImage(14).getHeight();

      int index;
      for(index = 0; index < this.costs.length; ++index) {
         if(this.costs[index] > 1) {
            this.smallFont.drawString(this.canvas, this.costLabels[index], this.slotX(index), this.footerY - halfSpan - arrowHeight - this.labelFont.lineHeight, 33);
         }
      }

      this.canvas.drawImage(this.cursorImage, this.slotX(this.selectedSlot), this.footerY, 3);

      for(index = 0; index < this.slotValues.length; ++index) {
         Image icon = PlayerStatusBar.getTokenIcon(index);
         this.canvas.drawImage(icon, this.slotX(index), this.footerY - halfSpan, 17);
         this.mediumFont.drawString(this.canvas, this.slotLabels[index], this.slotX(index), this.footerY + halfSpan, 33);
      }

      int slot;
      for(slot = 0; slot < this.slotValues.length; ++slot) {
         if(this.canRemove[slot]) {
            this.canvas.drawImage(CatanCanvas.getSymbolImage(14), this.slotX(slot), this.footerY - halfSpan, 33);
         }

         if(this.canAdd[slot]) {
            this.canvas.drawImage(CatanCanvas.getSymbolImage(15), this.slotX(slot), this.footerY + halfSpan, 17);
         }
      }

      for(slot = 0; slot < this.pendingCounts.length; ++slot) {
         if(this.pendingCounts[slot] > 0) {
            this.tinyFont.drawString(this.canvas, this.pendingLabels[slot], this.slotX(slot), this.footerY + halfSpan + arrowHeight, 17);
         }
      }

      for(slot = 0; slot < this.addedCounts.length; ++slot) {
         if(this.addedCounts[slot] > 0) {
            this.labelFont.drawString(this.canvas, this.addedLabels[slot], this.slotX(slot), this.footerY - halfSpan - arrowHeight, 33);
         }
      }

   }

   protected final void paint() {
      CatanCanvas.layoutMetrics.paintFrame(this.canvas, this.x, this.y, this.width, this.height);
   }
}
