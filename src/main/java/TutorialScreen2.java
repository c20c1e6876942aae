import java.util.Vector;

public final class TutorialScreen2 extends GameState3
{
  private final Board game;
  private final int mode;
  private int attempts = 0;
  private int step = 0;
  public static boolean confirmed = false;
  
  private final Player firstItem;
  private final Player secondItem;
  private final Player thirdItem;
  
  public TutorialScreen2(Board game, int mode) {
    super(true);
    Vector players = game.getPlayers();
    this.game = game;
    this.mode = mode;
    firstItem = ((Player)players.elementAt(0));
    secondItem = ((Player)players.elementAt(1));
    thirdItem = ((Player)players.elementAt(2));
  }
  
  public final void onEnter()
  {
    int mode = this.mode;
    
    BoardCanvas view = GameManager.getRenderer();
    StatusPanel status = GameManager.getSprites();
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
        GameManager.queueTask(
          new HintPopup2(Texts.getString(241), Texts.getString(242)));
        GameManager.queueStep(new ConfirmScreen(false, game.getBoard().tileAt(3, 3)));
        GameManager.queueTask(
          new HintPopup2(Texts.getString(243), Texts.getString(244)));
        GameManager.queueStep(this);
        break;
      case 1: 
        DicePair roll = DicePair.randomPair(4);
        GameManager.queueTask(new HitEffect(roll));
        GameManager.queueTask(
          new HintPopup2(Texts.getString(245), Texts.getString(246)));
        GameManager.queueStep(this);
        break;
      case 2: 
        String[] args = new String[2];
        args[0] = secondItem.getName();
        args[1] = thirdItem.getName();
        GameManager.processTurnEvents(4);
        GameManager.queueTask(
          new HintPopup2(Texts
          .getString(247), Texts.buildString(15, args)));
        GameManager
          .queueTask(new HintPopup2(Texts.getString(248), 
          Texts.getString(249)));
        break;
      }
      break;
    case 1: 
      switch (step) {
      case 0: {
        game.setCurrentPlayer(firstItem);
        String[] scripts = Texts.getStringArray(88);
        for (int i = 0; i < scripts.length; i++) {
          GameManager.queueTask(new HintPopup2(Texts
            .getString(250), scripts[i]));
        }
        GameManager.queueStep(this);
        break;
      }
      case 1: {
        TradeMenu menu = new TradeMenu(firstItem, null, false, 
          1, false);
        for (int i = 0; i < 9; i++) {
          menu.setItemChecked(i, false);
        }
        menu.setItemChecked(1, true);
        menu.setItemChecked(8, true);
        GameManager.queueStep(menu);
        GameManager.queueStep(this);
        break;
      }
      case 2: 
        GameManager.queueTask(new HintPopup2(Texts
          .getString(251), Texts.getString(252)));
        GameManager.queueTask(new HintPopup2(Texts
          .getString(253), Texts.getString(254)));
        GameManager.queueStep(this);
        break;
      case 3: 
        game.setCurrentPlayer(secondItem);
        GameManager.queueTask(
          new HintPopup2(Texts.getString(255), Texts.getString(256)));
        GameManager.queueStep(this);
        break;
      case 4: {
        DicePair roll = DicePair.randomPair(5);
        GameManager.queueTask(new HitEffect(roll));
        GameManager.queueStep(this);
        break;
      }
      case 5: 
        GameManager.processTurnEvents(5);
        GameManager.sendTransferPacket(
          game.getBoard().tileAt(2, 4)
          .getEdge(5), 
          0, secondItem, true);
        GameManager.queueTask(
          new HintPopup2(Texts.getString(255), Texts
          .formatString(54, secondItem.getName())));
        GameManager.queueStep(this);
        break;
      case 6: {
        game.setCurrentPlayer(thirdItem);
        DicePair roll = DicePair.randomPair(8);
        GameManager.queueTask(new HitEffect(roll));
        GameManager.queueStep(this);
        break;
      }
      case 7: 
        GameManager.processTurnEvents(8);
        GameManager.queueTask(
          new HintPopup2(Texts.getString(255), Texts
          .formatString(55, thirdItem.getName())));
        GameManager
          .queueTask(new HintPopup2(Texts.getString(257), 
          Texts.getString(258)));
      }
      break;
    case 2: 
      switch (step) {
      case 0: 
        confirmed = false;
        attempts = 0;
        game.setCurrentPlayer(firstItem);
        GameManager.queueTask(
          new HintPopup2(Texts
          .getString(225), Texts.getString(226)));
        GameManager
          .queueTask(new HintPopup2(Texts.getString(225), Texts
          .formatString(53, firstItem.getName())));
        GameManager
          .queueTask(new HintPopup2(Texts.getString(225), 
          Texts.getString(227)));
        GameManager.queueStep(this);
        break;
      case 1: {
        TradeMenu menu = new TradeMenu(firstItem, null, false, 
          1, false);
        for (int i = 0; i < 9; i++) {
          menu.setItemChecked(i, false);
        }
        menu.setItemChecked(0, true);
        menu.setItemChecked(8, true);
        GameManager.queueStep(menu);
        GameManager.queueStep(this);
        break;
      }
      case 2: 
        GameManager.queueStep(this);
        break;
      case 3: 
        if (confirmed) {
          step -= 1;
        }
        else if (firstItem.canAfford(
          Board.cityCost)) {
          GameManager.queueTask(new HintPopup2(Texts
            .getString(228), Texts.getString(229)));
        } else if (attempts < 2) {
          GameManager.queueTask(new HintPopup2(Texts
            .getString(228), Texts.getString(230)));
          attempts += 1;
          step -= 3;
        } else {
          GameManager.queueTask(new HintPopup2(Texts
            .getString(228), Texts.getString(231)));
          step += 1;
        }
        GameManager.queueStep(this);
        break;
      case 4: {
        GameManager.queueTask(
          new HintPopup2(Texts.getString(228), Texts.getString(232)));
        TradeMenu menu = new TradeMenu(firstItem, this, false, 
          1, false);
        for (int i = 0; i < 9; i++) {
          menu.setItemChecked(i, false);
        }
        menu.setItemChecked(1, true);
        menu.setItemChecked(8, true);
        GameManager.queueStep(menu);
        GameManager.queueStep(this);
        break;
      }
      case 5: 
        if (!firstItem.getDetached().isEmpty()) {
          GameManager
            .queueTask(new HintPopup2(Texts.getString(228), 
            Texts.getString(233)));
        } else {
          GameManager
            .queueTask(new HintPopup2(Texts.getString(228), 
            Texts.getString(234)));
        }
        GameManager.queueStep(this);
        break;
      case 6: 
        GameManager.queueTask(new HintPopup2(Texts
          .getString(235), Texts.getString(236)));
        GameManager.queueTask(new HintPopup2(Texts
          .getString(237), Texts.getString(238)));
        GameManager.queueTask(new HintPopup2(Texts
          .getString(239), Texts.getString(240)));
      }
      
      break;
    case 3: 
      switch (step) {
      case 0: 
        game.setCurrentPlayer(firstItem);
        String[] strings = Texts.getStringArray(89);
        GameManager.queueTask(new HintPopup2(Texts
          .getString(259), strings[0]));
        GameManager.queueTask(new HintPopup2(Texts
          .getString(259), strings[1]));
        strings = Texts.getStringArray(45);
        String[] hints = Texts.getStringArray(71);
        GameManager.queueTask(new HintPopup2(strings[0], 
          null, 0, hints[0]));
        
        GameManager.queueTask(new HintPopup2(strings[1], 
          null, 1, hints[1]));
        
        GameManager.queueTask(new HintPopup2(strings[2], 
          null, 2, hints[2]));
        
        GameManager.queueTask(new HintPopup2(strings[3], 
          null, 3, hints[3]));
        
        GameManager.queueTask(new HintPopup2(strings[4], 
          null, 4, hints[4]));
        
        GameManager.queueStep(this);
        break;
      case 1: 
        strings = Texts.getStringArray(89);
        GameManager
          .queueTask(new HintPopup2(Texts.getString(63), 
          strings[2]));
        
        GameManager.queueTask(new HintPopup2(Texts
          .getString(259), strings[3]));
        GameManager.queueTask(new HintPopup2(Texts
          .getString(259), strings[4]));
      }
      
      break;
    case 4: 
      switch (step) {
      case 0: 
        game.setCurrentPlayer(thirdItem);
        GameManager.queueTask(
          new HintPopup2(Texts.getString(260), Texts.getString(261)));
        GameManager.queueStep(this);
        break;
      case 1: 
        DicePair roll = DicePair.randomPair(7);
        GameManager.queueTask(new HitEffect(roll));
        GameManager
          .queueTask(new HintPopup2(Texts.getString(260), 
          Texts.formatString(56, thirdItem.getName())));
        GameManager.queueTask(
          new HintPopup2(Texts.getString(260), Texts.getString(262)));
        GameManager.queueStep(this);
        break;
      case 2: 
        GameManager.queueTask(new HintPopup2(Texts
          .getString(260), Texts
          .formatString(57, thirdItem.getName())));
        GameManager.queueStep(this);
        break;
      case 3: 
        int[] amounts = new int[5];
        amounts[0] = 0;
        amounts[1] = 1;
        amounts[2] = 0;
        amounts[3] = 2;
        amounts[4] = 1;
        GameManager.queueTask(
          new NumberFlyAnimation(amounts, thirdItem, null, false, true));
        GameManager.queueTask(new HintPopup2(Texts
          .getString(260), Texts
          .formatString(58, secondItem.getName())));
        GameManager.queueStep(this);
        break;
      case 4: 
        Tile tile = game.getBoard().tileAt(2, 5);
        PlayerUpdate update = new PlayerUpdate(thirdItem);
        
        update.setSpellAction(tile);
        GameManager.queueStep(update);
        GameManager
          .queueTask(new HintPopup2(Texts.getString(260), 
          Texts.buildString(16, new String[] { thirdItem.getName() })));
        
        GameManager.queueStep(this);
        break;
      case 5: 
        String[] args = new String[2];
        args[0] = thirdItem.getName();
        args[1] = secondItem.getName();
        amounts = new int[] { 1, 0, 0, 0, 0 };
        GameManager.queueTask(
          new NumberFlyAnimation(amounts, secondItem, 
          thirdItem, false, false));
        GameManager
          .queueTask(new HintPopup2(Texts.getString(260), 
          Texts.buildString(17, args)));
        
        GameManager.queueStep(new ConfirmScreen(false, null));
        GameManager.queueTask(
          new HintPopup2(Texts.getString(263), Texts.getString(264)));
      }
      
      break;
    case 5: 
      switch (step) {
      case 0: 
        game.setCurrentPlayer(thirdItem);
        GameManager
          .queueTask(new HintPopup2(Texts
          .getString(265), Texts.getString(266)));
        GameManager
          .queueTask(new HintPopup2(Texts.getString(265), 
          Texts.buildString(18, new String[] { thirdItem.getName() })));
        GameManager.queueStep(this);
        break;
      case 1: 
        PlayerUpdate update = new PlayerUpdate(thirdItem);
        
        update.setItemAction(game.getBoard().tileAt(5, 3).getEdge(4), 0, true);
        
        GameManager.queueStep(update);
        GameManager.queueStep(new ConfirmScreen(false, null));
        GameManager
          .queueTask(new HintPopup2(Texts.getString(265), 
          Texts.formatString(59, thirdItem.getName())));
        
        GameManager
          .queueTask(new HintPopup2(Texts.getString(265), 
          Texts.getString(267)));
        GameManager.queueTask(
          new HintPopup2(Texts.getString(265), Texts.getString(268)));
        GameManager.queueStep(this);
        break;
      case 2: 
        game.setCurrentPlayer(firstItem);
        GameManager
          .queueTask(new HintPopup2(Texts.getString(265), Texts
          .formatString(60, thirdItem.getName())));
        
        GameManager.queueStep(this);
        break;
      case 3: 
        DicePair roll = DicePair.randomPair(5);
        HitEffect scene = new HitEffect(roll);
        GameManager.queueTask(scene);
        GameManager.queueStep(this);
        break;
      case 4: 
        GameManager.processTurnEvents(5);
        GameManager
          .queueTask(new HintPopup2(Texts.getString(265), Texts
          .formatString(61, thirdItem.getName())));
        GameManager
          .queueTask(new HintPopup2(Texts.getString(269), 
          Texts.getString(270)));
        GameManager.queueStep(this);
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
        GameManager.queueStep(menu);
        GameManager.queueStep(this);
        break;
      case 6: 
        if (firstItem.countSlots(0) < 7) {
          step -= 2;
        }
        GameManager.queueStep(this);
        break;
      case 7: 
        if (game.getLongestRoadHolder() == firstItem.getId()) {
          GameManager.queueTask(
            new HintPopup2(Texts.getString(271), Texts.getString(272)));
        } else if (game.getLongestRoadHolder() == thirdItem.getId()) {
          GameManager
            .queueTask(new HintPopup2(Texts.getString(265), 
            Texts.formatString(62, thirdItem.getName())));
        }
        GameManager.queueTask(
          new HintPopup2(Texts.getString(273), Texts.getString(274)));
      }
      
      break;
    case 6: 
      switch (step) {
      case 0: 
        GameManager.queueTask(new HintPopup2(Texts
          .getString(15), BoardCanvas.getFieldTile(5, 
          true), Texts.getString(275)));
        GameManager.queueStep(this);
        break;
      case 1: 
        GameManager.queueTask(new HintPopup2(Texts
          .getString(15), BoardCanvas.getPortImage(0), 
          Texts.getString(276)));
        GameManager.queueStep(this);
        break;
      case 2: 
        GameManager.queueTask(
          new HintPopup2(Texts.getString(15), Texts.getString(277)));
        GameManager.queueStep(this);
        break;
      case 3: 
        GameManager.queueTask(
          new HintPopup2(Texts.getString(15), Texts.getString(278)));
        GameManager.queueStep(this);
        break;
      case 4: 
        GameManager.queueTask(
          new HintPopup2(Texts.getString(15), Texts.getString(279)));
        GameManager.queueStep(this);
        break;
      case 5: 
        GameManager.queueTask(
          new HintPopup2(Texts.getString(15), Texts.getString(280)));
        GameManager.queueStep(this);
        break;
      case 6: 
        GameManager.queueTask(
          new HintPopup2(Texts.getString(15), Texts.getString(281)));
        GameManager.queueStep(this);
        break;
      case 7: 
        GameManager.queueTask(new HintPopup2(Texts
          .getString(15), BoardCanvas.getCenterTile(), 
          Texts.getString(282)));
        GameManager.queueStep(this);
        break;
      case 8: 
        GameManager.queueTask(
          new HintPopup2(Texts.getString(15), Texts.getString(283)));
      }
      
      break;
    }
    step += 1;
  }
  
  public final void handleInput() {}
  
  public final void onPause() { openMenu(); }
}
