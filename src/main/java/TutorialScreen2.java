/*
 * Runs one scripted tutorial lesson, chosen by mode 0 to 6. Each call to onEnter carries out the
 * current step: it queues hint popups, dice and animation tasks, trade menus or player actions,
 * and in most steps it queues this screen again. Once the queued items finish, onEnter therefore
 * runs again for the next step, because step is increased at the end of every call. A step that
 * does not queue this screen ends the lesson. Some steps change step before the increase in order
 * to repeat earlier steps. The lessons always use the first three players of the game.
 */
import java.util.Vector;

public final class TutorialScreen2 extends GameState3
{
  private final Board game;
  private final int mode;
  /**
   * Counts returns to the trade menu in lesson 2; after two of them the lesson moves on.
   */
  private int attempts = 0;
  /**
   * Index of the step the next onEnter call runs.
   */
  private int step = 0;
  /**
   * Static and public: lesson 2 clears it at step 0, and while it is true, step 3 runs again.
   */
  public static boolean confirmed = false;
  
  private final Entity firstItem;
  private final Entity secondItem;
  private final Entity thirdItem;
  
  /**
   * The game needs at least three players, or elementAt fails.
   */
  public TutorialScreen2(Board game, int mode) {
    super(true);
    Vector players = game.getPlayers();
    this.game = game;
    this.mode = mode;
    firstItem = ((Entity)players.elementAt(0));
    secondItem = ((Entity)players.elementAt(1));
    thirdItem = ((Entity)players.elementAt(2));
  }
  
  public final void onEnter()
  {
    int mode = this.mode;
    
    BoardCanvas view = GameFlow.getRenderer();
    PlayerStatusBar status = GameFlow.getSprites();
    // These display flags are set again on every step of every lesson.
    status.setInteractive(true);
    status.setAnimating(true);
    view.setShowBuildings(true);
    view.setShowOtherPorts(true);
    view.setShowSelfToken(true);
    
    switch (mode) {
    case 0: 
      switch (step) {
      case 0: 
        game.setCurrentPlayer(firstItem);
        GameFlow.queueStep(
          new HintPopup2(Strings.getString(241), Strings.getString(242)));
        // Queues a confirm screen for the tile at (3, 3) between the two hints.
        GameFlow.queueStep(new ConfirmScreen(false, game.getBoard().tileAt(3, 3)));
        GameFlow.queueStep(
          new HintPopup2(Strings.getString(243), Strings.getString(244)));
        // Queuing this screen after the hints makes step 1 run once they have been shown.
        GameFlow.queueStep(this);
        break;
      case 1: 
        // The roll value 4 matches the announceRoll(4) in step 2 below.
        DicePair roll = DicePair.randomPair(4);
        GameFlow.queueTask(new HitEffect(roll));
        GameFlow.queueStep(
          new HintPopup2(Strings.getString(245), Strings.getString(246)));
        GameFlow.queueStep(this);
        break;
      case 2: 
        String[] args = new String[2];
        args[0] = secondItem.getName();
        args[1] = thirdItem.getName();
        GameFlow.announceRoll(4);
        GameFlow.queueStep(
          new HintPopup2(Strings
          .getString(247), Strings.buildString(15, args)));
        GameFlow
          .queueStep(new HintPopup2(Strings.getString(248), 
          Strings.getString(249)));
        // Step 2 does not queue this screen again, so lesson 0 ends after these hints.
        break;
      }
      break;
    case 1: 
      switch (step) {
      case 0: {
        game.setCurrentPlayer(firstItem);
        // Queues one hint for each entry in string array 88, in array order.
        String[] scripts = Strings.getStringArray(88);
        for (int i = 0; i < scripts.length; i++) {
          GameFlow.queueStep(new HintPopup2(Strings
            .getString(250), scripts[i]));
        }
        GameFlow.queueStep(this);
        break;
      }
      case 1: {
        TradeMenu menu = new TradeMenu(firstItem, null, false, 
          1, false);
        // All nine entries are cleared first, so only the entries checked below are set.
        for (int i = 0; i < 9; i++) {
          menu.setItemChecked(i, false);
        }
        menu.setItemChecked(1, true);
        menu.setItemChecked(8, true);
        GameFlow.queueStep(menu);
        GameFlow.queueStep(this);
        break;
      }
      case 2: 
        GameFlow.queueStep(new HintPopup2(Strings
          .getString(251), Strings.getString(252)));
        GameFlow.queueStep(new HintPopup2(Strings
          .getString(253), Strings.getString(254)));
        GameFlow.queueStep(this);
        break;
      case 3: 
        game.setCurrentPlayer(secondItem);
        GameFlow.queueStep(
          new HintPopup2(Strings.getString(255), Strings.getString(256)));
        GameFlow.queueStep(this);
        break;
      case 4: {
        DicePair roll = DicePair.randomPair(5);
        GameFlow.queueTask(new HitEffect(roll));
        GameFlow.queueStep(this);
        break;
      }
      case 5: 
        GameFlow.announceRoll(5);
        // Sends a packet of kind 0 for vertex 5 of the tile at (2, 4) on the second player's
        // behalf, with the last flag true.
        GameFlow.sendTransferPacket(
          game.getBoard().tileAt(2, 4)
          .getVertex(5), 
          0, secondItem, true);
        GameFlow.queueStep(
          new HintPopup2(Strings.getString(255), Strings
          .getFormatted(54, secondItem.getName())));
        GameFlow.queueStep(this);
        break;
      case 6: {
        game.setCurrentPlayer(thirdItem);
        DicePair roll = DicePair.randomPair(8);
        GameFlow.queueTask(new HitEffect(roll));
        GameFlow.queueStep(this);
        break;
      }
      case 7: 
        // Step 7 does not queue this screen again, so lesson 1 ends here.
        GameFlow.announceRoll(8);
        GameFlow.queueStep(
          new HintPopup2(Strings.getString(255), Strings
          .getFormatted(55, thirdItem.getName())));
        GameFlow
          .queueStep(new HintPopup2(Strings.getString(257), 
          Strings.getString(258)));
      }
      break;
    case 2: 
      switch (step) {
      case 0: 
        // Restarting lesson 2 clears the retry state from any earlier run.
        confirmed = false;
        attempts = 0;
        game.setCurrentPlayer(firstItem);
        GameFlow.queueStep(
          new HintPopup2(Strings
          .getString(225), Strings.getString(226)));
        GameFlow
          .queueStep(new HintPopup2(Strings.getString(225), Strings
          .getFormatted(53, firstItem.getName())));
        GameFlow
          .queueStep(new HintPopup2(Strings.getString(225), 
          Strings.getString(227)));
        GameFlow.queueStep(this);
        break;
      case 1: {
        TradeMenu menu = new TradeMenu(firstItem, null, false, 
          1, false);
        for (int i = 0; i < 9; i++) {
          menu.setItemChecked(i, false);
        }
        menu.setItemChecked(0, true);
        menu.setItemChecked(8, true);
        GameFlow.queueStep(menu);
        GameFlow.queueStep(this);
        break;
      }
      case 2: 
        // This step only waits one round so that step 3 can check the outcome of the trade.
        GameFlow.queueStep(this);
        break;
      case 3: 
        // The step changes here are offset by the increase at the end of onEnter. Confirmed: 3 - 1
        // + 1 = 3, so step 3 repeats. Can afford: 4. Retry: 3 - 3 + 1 = 1, back to the trade menu.
        // Out of retries: 3 + 1 + 1 = 5, so step 4 is skipped.
        if (confirmed) {
          step -= 1;
        }
        else if (firstItem.canAfford(
          Board.cityCost)) {
          GameFlow.queueStep(new HintPopup2(Strings
            .getString(228), Strings.getString(229)));
        } else if (attempts < 2) {
          GameFlow.queueStep(new HintPopup2(Strings
            .getString(228), Strings.getString(230)));
          attempts += 1;
          step -= 3;
        } else {
          GameFlow.queueStep(new HintPopup2(Strings
            .getString(228), Strings.getString(231)));
          step += 1;
        }
        GameFlow.queueStep(this);
        break;
      case 4: {
        GameFlow.queueStep(
          new HintPopup2(Strings.getString(228), Strings.getString(232)));
        // Unlike the other trade menus, this one receives this screen as its second argument.
        TradeMenu menu = new TradeMenu(firstItem, this, false, 
          1, false);
        for (int i = 0; i < 9; i++) {
          menu.setItemChecked(i, false);
        }
        menu.setItemChecked(1, true);
        menu.setItemChecked(8, true);
        GameFlow.queueStep(menu);
        GameFlow.queueStep(this);
        break;
      }
      case 5: 
        // Chooses the hint depending on whether the first player's detached list is empty.
        if (!firstItem.getDetached().isEmpty()) {
          GameFlow
            .queueStep(new HintPopup2(Strings.getString(228), 
            Strings.getString(233)));
        } else {
          GameFlow
            .queueStep(new HintPopup2(Strings.getString(228), 
            Strings.getString(234)));
        }
        GameFlow.queueStep(this);
        break;
      // Step 6 ends lesson 2 without queuing this screen again.
      case 6: 
        GameFlow.queueStep(new HintPopup2(Strings
          .getString(235), Strings.getString(236)));
        GameFlow.queueStep(new HintPopup2(Strings
          .getString(237), Strings.getString(238)));
        GameFlow.queueStep(new HintPopup2(Strings
          .getString(239), Strings.getString(240)));
      }
      
      break;
    case 3: 
      switch (step) {
      case 0: 
        game.setCurrentPlayer(firstItem);
        String[] strings = Strings.getStringArray(89);
        GameFlow.queueStep(new HintPopup2(Strings
          .getString(259), strings[0]));
        GameFlow.queueStep(new HintPopup2(Strings
          .getString(259), strings[1]));
        strings = Strings.getStringArray(45);
        String[] hints = Strings.getStringArray(71);
        // Entries 0 to 4 of arrays 45 and 71 are shown as five hints, each also given its own
        // index.
        GameFlow.queueStep(new HintPopup2(strings[0], 
          null, 0, hints[0]));
        
        GameFlow.queueStep(new HintPopup2(strings[1], 
          null, 1, hints[1]));
        
        GameFlow.queueStep(new HintPopup2(strings[2], 
          null, 2, hints[2]));
        
        GameFlow.queueStep(new HintPopup2(strings[3], 
          null, 3, hints[3]));
        
        GameFlow.queueStep(new HintPopup2(strings[4], 
          null, 4, hints[4]));
        
        GameFlow.queueStep(this);
        break;
      case 1: 
        // strings belongs to the enclosing switch block, so step 1 can assign it without declaring
        // it again.
        strings = Strings.getStringArray(89);
        GameFlow
          .queueStep(new HintPopup2(Strings.getString(63), 
          strings[2]));
        
        GameFlow.queueStep(new HintPopup2(Strings
          .getString(259), strings[3]));
        GameFlow.queueStep(new HintPopup2(Strings
          .getString(259), strings[4]));
      }
      
      break;
    case 4: 
      switch (step) {
      case 0: 
        game.setCurrentPlayer(thirdItem);
        GameFlow.queueStep(
          new HintPopup2(Strings.getString(260), Strings.getString(261)));
        GameFlow.queueStep(this);
        break;
      case 1: 
        DicePair roll = DicePair.randomPair(7);
        GameFlow.queueTask(new HitEffect(roll));
        GameFlow
          .queueStep(new HintPopup2(Strings.getString(260), 
          Strings.getFormatted(56, thirdItem.getName())));
        GameFlow.queueStep(
          new HintPopup2(Strings.getString(260), Strings.getString(262)));
        GameFlow.queueStep(this);
        break;
      case 2: 
        GameFlow.queueStep(new HintPopup2(Strings
          .getString(260), Strings
          .getFormatted(57, thirdItem.getName())));
        GameFlow.queueStep(this);
        break;
      case 3: 
        // One amount for each of five entries, passed to the animation for the third player.
        int[] amounts = new int[5];
        amounts[0] = 0;
        amounts[1] = 1;
        amounts[2] = 0;
        amounts[3] = 2;
        amounts[4] = 1;
        GameFlow.queueTask(
          new NumberFlyAnimation(amounts, thirdItem, null, false, true));
        GameFlow.queueStep(new HintPopup2(Strings
          .getString(260), Strings
          .getFormatted(58, secondItem.getName())));
        GameFlow.queueStep(this);
        break;
      case 4: 
        Hex tile = game.getBoard().tileAt(2, 5);
        PlayerUpdate update = new PlayerUpdate(thirdItem);
        
        // Queues a spell action by the third player on the tile at (2, 5).
        update.setSpellAction(tile);
        GameFlow.queueStep(update);
        GameFlow
          .queueStep(new HintPopup2(Strings.getString(260), 
          Strings.buildString(16, new String[] { thirdItem.getName() })));
        
        GameFlow.queueStep(this);
        break;
      case 5: 
        String[] args = new String[2];
        args[0] = thirdItem.getName();
        args[1] = secondItem.getName();
        // This reuses the array variable declared in step 3 with a new array.
        amounts = new int[] { 1, 0, 0, 0, 0 };
        GameFlow.queueTask(
          new NumberFlyAnimation(amounts, secondItem, 
          thirdItem, false, false));
        GameFlow
          .queueStep(new HintPopup2(Strings.getString(260), 
          Strings.buildString(17, args)));
        
        // Step 5 ends lesson 4 with a confirm screen and a closing hint.
        GameFlow.queueStep(new ConfirmScreen(false, null));
        GameFlow.queueStep(
          new HintPopup2(Strings.getString(263), Strings.getString(264)));
      }
      
      break;
    case 5: 
      switch (step) {
      case 0: 
        game.setCurrentPlayer(thirdItem);
        GameFlow
          .queueStep(new HintPopup2(Strings
          .getString(265), Strings.getString(266)));
        GameFlow
          .queueStep(new HintPopup2(Strings.getString(265), 
          Strings.buildString(18, new String[] { thirdItem.getName() })));
        GameFlow.queueStep(this);
        break;
      case 1: 
        PlayerUpdate update = new PlayerUpdate(thirdItem);
        
        // Queues an item action by the third player at vertex 4 of the tile at (5, 3).
        update.setItemAction(game.getBoard().tileAt(5, 3).getVertex(4), 0, true);
        
        GameFlow.queueTask(update);
        GameFlow.queueStep(new ConfirmScreen(false, null));
        GameFlow
          .queueStep(new HintPopup2(Strings.getString(265), 
          Strings.getFormatted(59, thirdItem.getName())));
        
        GameFlow
          .queueStep(new HintPopup2(Strings.getString(265), 
          Strings.getString(267)));
        GameFlow.queueStep(
          new HintPopup2(Strings.getString(265), Strings.getString(268)));
        GameFlow.queueStep(this);
        break;
      case 2: 
        game.setCurrentPlayer(firstItem);
        GameFlow
          .queueStep(new HintPopup2(Strings.getString(265), Strings
          .getFormatted(60, thirdItem.getName())));
        
        GameFlow.queueStep(this);
        break;
      case 3: 
        DicePair roll = DicePair.randomPair(5);
        HitEffect scene = new HitEffect(roll);
        GameFlow.queueTask(scene);
        GameFlow.queueStep(this);
        break;
      case 4: 
        GameFlow.announceRoll(5);
        GameFlow
          .queueStep(new HintPopup2(Strings.getString(265), Strings
          .getFormatted(61, thirdItem.getName())));
        GameFlow
          .queueStep(new HintPopup2(Strings.getString(269), 
          Strings.getString(270)));
        GameFlow.queueStep(this);
        break;
      case 5: 
        TradeMenu menu = new TradeMenu(firstItem, null, false, 
          1, false);
        for (int i = 0; i < 9; i++) {
          menu.setItemChecked(i, false);
        }
        menu.setItemChecked(1, true);
        menu.setItemChecked(2, true);
        menu.setItemChecked(8, true);
        GameFlow.queueStep(menu);
        GameFlow.queueStep(this);
        break;
      case 6: 
        if (firstItem.countSlots(0) < 7) {
          // Until the first player has seven slots of kind 0, step 6 - 2 + 1 = 5 brings back the
          // trade menu. For example, with six slots, step 5 runs again.
          step -= 2;
        }
        GameFlow.queueStep(this);
        break;
      case 7: 
        // If neither the first player nor the third player is the longest-road holder, only the
        // final hint is shown.
        if (game.getLongestRoadHolder() == firstItem.getId()) {
          GameFlow.queueStep(
            new HintPopup2(Strings.getString(271), Strings.getString(272)));
        } else if (game.getLongestRoadHolder() == thirdItem.getId()) {
          GameFlow
            .queueStep(new HintPopup2(Strings.getString(265), 
            Strings.getFormatted(62, thirdItem.getName())));
        }
        GameFlow.queueStep(
          new HintPopup2(Strings.getString(273), Strings.getString(274)));
      }
      
      break;
    case 6: 
      switch (step) {
      case 0: 
        // Lesson 6 shows one hint per step for steps 0 to 7, and some of them carry an image.
        GameFlow.queueStep(new HintPopup2(Strings
          .getString(15), BoardCanvas.getCardImage(5, 
          true), Strings.getString(275)));
        GameFlow.queueStep(this);
        break;
      case 1: 
        GameFlow.queueStep(new HintPopup2(Strings
          .getString(15), BoardCanvas.getPortImage(0), 
          Strings.getString(276)));
        GameFlow.queueStep(this);
        break;
      case 2: 
        GameFlow.queueStep(
          new HintPopup2(Strings.getString(15), Strings.getString(277)));
        GameFlow.queueStep(this);
        break;
      case 3: 
        GameFlow.queueStep(
          new HintPopup2(Strings.getString(15), Strings.getString(278)));
        GameFlow.queueStep(this);
        break;
      case 4: 
        GameFlow.queueStep(
          new HintPopup2(Strings.getString(15), Strings.getString(279)));
        GameFlow.queueStep(this);
        break;
      case 5: 
        GameFlow.queueStep(
          new HintPopup2(Strings.getString(15), Strings.getString(280)));
        GameFlow.queueStep(this);
        break;
      case 6: 
        GameFlow.queueStep(
          new HintPopup2(Strings.getString(15), Strings.getString(281)));
        GameFlow.queueStep(this);
        break;
      case 7: 
        GameFlow.queueStep(new HintPopup2(Strings
          .getString(15), BoardCanvas.getCenterTile(), 
          Strings.getString(282)));
        GameFlow.queueStep(this);
        break;
      // Step 8 does not queue this screen again, so lesson 6 ends.
      case 8: 
        GameFlow.queueStep(
          new HintPopup2(Strings.getString(15), Strings.getString(283)));
      }
      
      break;
    }
    // The increase applies after any change made above, in every lesson.
    step += 1;
  }
  
  /**
   * The screen takes no input of its own; when paused, onPause opens the menu.
   */
  public final void handleInput() {}
  
  public final void onPause() { openMenu(); }
}
