/*
 * Lets the player choose one of a list of board edges and submits the choice through
 * GameFlow.sendTransferPacket. State 1 shows a two-option dialog that decides selectedIndex, state
 * 2 highlights the edge list and moves the selection with input, and state 3 shows a hint popup;
 * each can leave through openMenu. The edge list comes from the caller or, when null, from
 * Board2.edgesOf for the chosen index, and the highlighted edge is mirrored into the player's
 * selected slot.
 */
import java.util.Vector;

public final class ItemSelectScreen extends GameState3 {
   private int state;
   private final BoardCanvas menuList = GameFlow.getRenderer();
   private final boolean confirmOnSelect;
   private Vector items;
   private TrackState selectedItem;
   private final boolean cancelable;
   private int selectedIndex;
   private boolean refreshPending = false;
   private ListPanel2 dialog;
   private MenuItem2 yesOption;

   /**
    * Starts with a supplied edge list and index; onEnter goes straight to state 2 unless
    * startIndex is -1.
    */
   public ItemSelectScreen(Entity entity, Vector buildEdges, int startIndex, boolean autoConfirm, boolean closeable) {
      super(entity, true);
      this.items = buildEdges;
      this.selectedIndex = startIndex;
      this.cancelable = closeable;
      this.confirmOnSelect = autoConfirm;
   }

   /**
    * Builds the list itself later: selectedIndex -1 when trading is allowed makes onEnter decide
    * by which pieces can be built; confirming and cancelling are both off.
    */
   public ItemSelectScreen(Entity boardEntity, int resourceType, boolean autoConfirm, boolean closeable) {
      super(boardEntity, true);
      if(GameFlow.getGame().canTrade()) {
         this.selectedIndex = -1;
      } else {
         this.selectedIndex = 0;
      }

      this.items = null;
      this.confirmOnSelect = false;
      this.cancelable = false;
   }

   private void dismissDialog() {
      if(this.dialog != null) {
         this.dialog.hide();
      }

   }

   private void setState(int newState) {
      this.state = newState;
      switch(this.state) {
      case 1:
         // Marks that a dialog choice led here, so the back key in state 2 returns to this dialog
         // and the B soft key shows 3.
         this.refreshPending = true;
         // Built once and reused on later visits; yesOption is kept to tell which item was chosen.
         if(this.dialog == null) {
            this.dialog = new ListPanel2(Strings.getString(158), GameCanvas.centerX, GameCanvas.centerY, 3, CatanCanvas.layoutMetrics);
            this.dialog.addItem(MenuItem2.imageItem(PlayerStatusBar.getMenuIcon(2, true), Strings.getString(159)));
            this.dialog.addItem(this.yesOption = MenuItem2.imageItem(PlayerStatusBar.getMenuIcon(4, true), Strings.getString(160)));
         }

         this.dialog.show();
         CatanCanvas.setSelectedB(-1);
         return;
      case 2:
         // items is null after a back-out to the dialog, so the list is rebuilt for the newly
         // chosen index.
         if(this.items == null) {
            this.items = Board2.edgesOf(this.selectedIndex, this.player);
         }

         // Keeps the player's previous selection if it is still offered, else the first edge; an
         // empty list makes elementAt(0) throw.
         if(this.items.contains(this.player.getSelectedSlot())) {
            this.selectedItem = this.player.getSelectedSlot();
         } else {
            this.selectedItem = (TrackState)this.items.elementAt(0);
            this.player.setSelectedSlot(this.selectedItem);
         }

         this.menuList.setEdgeHighlights(this.items, this.selectedIndex, false);
         this.menuList.setSelection((Object)this.selectedItem, this.player.getId());
         this.menuList.centerOnEdge(this.selectedItem);
         CatanCanvas.setSelectedB(this.refreshPending?3:(this.cancelable?1:-1));
         return;
      case 3:
         // Replaces any dialog with a hint popup; this case falls through into default, which only
         // returns.
         this.dialog = HintPopup2.createItem(Strings.getString(53), Strings.getString(161), 33);
         this.dialog.show();
         CatanCanvas.setSelectedB(-1);
      default:
         return;
      }
   }

   public final void onEnter() {
      CatanCanvas.setSelectedA(0);
      // -1 means undecided: ask only when both piece types 0 and 1 can be built, pick the one that
      // can, or show the hint when neither can.
      if(this.selectedIndex == -1) {
         boolean canSelectEdge = Board.canBuildPiece(this.player, 0, false);
         boolean canSelectEdge1 = Board.canBuildPiece(this.player, 1, false);
         if(canSelectEdge && canSelectEdge1) {
            this.setState(1);
         } else if(canSelectEdge) {
            this.selectedIndex = 0;
            this.setState(2);
         } else {
            if(!canSelectEdge1) {
               this.setState(3);
               return;
            }

            this.selectedIndex = 1;
            this.setState(2);
         }
      } else {
         this.setState(2);
      }

   }

   public final void handleInput() {
      switch(this.state) {
      case 1:
         if(KeyInput.isJustPressed(10) && this.cancelable) {
            this.dismissDialog();
            this.openMenu();
            return;
         }

         if(this.dialog.handleInput(false)) {
            // The second item (yesOption) means index 1, anything else 0.
            this.selectedIndex = this.dialog.getSelectedItem() == this.yesOption?1:0;
            this.dismissDialog();
            this.setState(2);
            return;
         }
         break;
      case 2:
         PlayerController inputCache = GameFlow.getCache();
         if(KeyInput.isJustPressed(10)) {
            // Back key: after a dialog choice it discards the list and reopens the dialog;
            // otherwise it leaves only if cancelable.
            if(this.refreshPending) {
               this.menuList.clearSelection();
               this.items = null;
               this.setState(1);
               break;
            }

            if(this.cancelable) {
               this.menuList.clearSelection();
               this.openMenu();
               break;
            }
         } else {
            // Keys 4 or 9 confirm the highlighted edge, sending it with the index and the
            // confirmOnSelect flag, then leave.
            if(KeyInput.isJustPressed(4) || KeyInput.isJustPressed(9)) {
               this.menuList.clearSelection();
               GameFlow.sendTransferPacket(this.selectedItem, this.selectedIndex, this.player, this.confirmOnSelect);
               this.openMenu();
               break;
            }

            TrackState nextSelected;
            // Any other input moves to the nearest edge in the pressed direction; the player's
            // slot and the renderer follow only when it changed.
            if((nextSelected = inputCache.nearestEdgeInDirection(this.items, this.selectedItem)) != this.selectedItem) {
               this.selectedItem = nextSelected;
               this.player.setSelectedSlot(this.selectedItem);
               this.menuList.centerOnEdge(this.selectedItem);
               this.menuList.setSelection((Object)this.selectedItem, this.player.getId());
               return;
            }
         }
         break;
      case 3:
         if(KeyInput.isJustPressed(4) || KeyInput.isJustPressed(9)) {
            this.dialog.hide();
            this.openMenu();
            return;
         }
         break;
      default:
         return;
      }

   }

   public final void onPause() {
   }
}
