public final class LevelFactory {
	private static final byte[][] layoutA = {};
    
    private static final byte[][] layoutB = {};
    
    public final static byte[] emptyA = {};
    public final static byte[] emptyB = {};
    public final static byte[] levelPoints = {};
    
    // 0 means the level has no trading and no pirate
    public final static byte[] borderFlags = {0,0,0,1,1,1,1,1,1,1,1,0,1,1,1,1};
    
    public final static byte[] wallFlags = {0,0,1,0,0,0,0,0,
    							0,0,0,0,0,0,0,0};
    
    public final static byte[] fillModes = {0,0,0,0,0,1,0,0, 0,0,0,2,0,0,0,0};
    
    public final static int[][] extraCells = {};
    
    private static byte[][] tileCodes = {};
    
    private static byte[][] rulesA = {};
    
    private static byte[][] rulesB = {};
    
    public static Board buildStageOne() {
		Board2 board = new Board2(layoutA, layoutB, null,
								  Board2.defaultPorts, null);
		Board newBoard = new Board(board);
		newBoard.setPriority(0);
		PlayScreen p1 = new PlayScreen(Strings.getStringArray(1)[3], 3);
		
		Planner programmer = new Planner(Strings.getStringArray(1)[0], 3, 3, 3, 0);
        
        Planner architect = new Planner(Strings.getStringArray(1)[2], 3, 3, 3, 2);
        
        newBoard.addPlayer(p1);
        newBoard.addPlayer(programmer);
        newBoard.addPlayer(architect);
        newBoard.updateGameState();
        
		return newBoard;
	}
    
    public static Board buildStageTwo() {
		Board newBoard = buildStageOne();
		Board2 board = newBoard.getBoard();
		
		Entity p1 = newBoard.getPlayer(0);
		Entity programmer = newBoard.getPlayer(1);
		Entity architect = newBoard.getPlayer(2);
				
		p1.addChild(board.cornerAt(3, 1, 3));
		p1.attachSlot(board.cornerAt(3, 1, 3).getRoad(1), 0);
                		
		programmer.addChild(board.cornerAt(2, 4, 4));
		programmer.attachSlot(board.cornerAt(2, 4, 4).getRoad(0), 0);
                		
		architect.addChild(board.cornerAt(5, 4, 0));
		architect.attachSlot(board.cornerAt(5, 4, 0).getRoad(1), 0);
            			
		architect.addChild(board.cornerAt(5, 2, 0));
		architect.attachSlot(board.cornerAt(5, 2, 0).getRoad(2), 0);
		
		programmer.addChild(board.cornerAt(4, 4, 4));
		programmer.attachSlot(board.cornerAt(4, 4, 4).getRoad(1), 0);
		
		p1.addChild(board.cornerAt(3, 2, 4));
		p1.attachSlot(board.cornerAt(3, 2, 4).getRoad(1), 0);
                		
				
		p1.addStats(new int[]{});
		programmer.addStats(new int[]{});
		architect.addStats(new int[]{});
                
		for (int i=0; i<(newBoard.getPlayerCount()<<1); i++){
			newBoard.endTurn();
		}
		return newBoard;
	}
        
	public static Board buildStageThree() {
   		Board newBoard = buildStageTwo();
   		newBoard.distributeIncome(4, true);
   		return newBoard;
   	}
        
   	public static Board buildStageFour() {
   		Board newBoard = buildStageThree();
   		
   		Entity p1 = newBoard.getPlayer(0);
        Entity programmer = newBoard.getPlayer(1);
        Entity architect = newBoard.getPlayer(2);
        
        for (int i=0; i<5; i++) {
            p1.clearStat(i, 0);
            programmer.clearStat(i, 0);
            architect.clearStat(i, 0);
        }
        
   		p1.addStats(new int[]{});
   		programmer.addStats(new int[]{});
   		architect.addStats(new int[]{});
   		return newBoard;
   	}
    
    public static Board buildStageFive() {
   		Board newBoard = buildStageFour();
   		
   		Board2 board = newBoard.getBoard();
   		Entity p1 = newBoard.getPlayer(0);
        Entity programmer = newBoard.getPlayer(1);
        
        TrackState cs = null;
        
		cs = board.tileAt(3, 1).getVertex(2);
		p1.attachSlot(cs, 0);
		newBoard.distributeIncome(5, true);
		cs = board.tileAt(2, 4).getVertex(5);
		programmer.attachSlot(cs, 0);
		newBoard.distributeIncome(8, true);
   		return newBoard;
   	}
    
    public static Board buildStageSix() {
   		Board newBoard = buildStageFive();
   		
   		Board2 board = newBoard.getBoard();
   		Entity p1 = newBoard.getPlayer(0);
        Entity programmer = newBoard.getPlayer(1);
        Entity architect = newBoard.getPlayer(2);
        
        for (int i=0; i<5; i++) {
            p1.clearStat(i, 0);
            programmer.clearStat(i, 0);
            architect.clearStat(i, 0);
        }
        
   		p1.addStats(new int[]{});
   		programmer.addStats(new int[]{});
   		architect.addStats(new int[]{});
        
        TrackState cs = null;
		
		Intersection cn = board.cornerAt(4, 3, 4);
		p1.addChild(cn);
		
		cs = board.tileAt(4, 3).getVertex(4);
		p1.attachSlot(cs, 0);
				
		cs = board.tileAt(3, 3).getVertex(2);
		p1.attachSlot(cs, 0);
				
		cn = board.cornerAt(1, 2, 3);
		programmer.addChild(cn);
		
		cs = board.tileAt(1, 3).getVertex(1);
		programmer.attachSlot(cs, 0);
				
		cs = board.tileAt(5, 2).getVertex(4);
		architect.attachSlot(cs, 0);
				
		cs = board.tileAt(5, 3).getVertex(5);
		architect.attachSlot(cs, 0);
				
		cn = board.cornerAt(5, 3, 0);
		architect.addChild(cn);
		
   		return newBoard;
   	}
    
    public static Board buildStageSeven() {
   		Board newBoard = buildStageSix();
   		
   		Entity p1 = newBoard.getPlayer(0);
        Entity programmer = newBoard.getPlayer(1);
        Entity architect = newBoard.getPlayer(2);
        
        for (int i=0; i<5; i++) {
            p1.clearStat(i, 0);
            programmer.clearStat(i, 0);
            architect.clearStat(i, 0);
        }
        
   		p1.addStats(new int[]{});
   		programmer.addStats(new int[]{});
   		architect.addStats(new int[]{});
   		p1.incrementCount(1);
        
   		return newBoard;
   	}
	
	public static HexBoard createSettings(int levelNumber, boolean random) {
		HexBoard settings = null;
		HexBoard.setBounds(rulesA[levelNumber-1], rulesB[levelNumber-1]);
		switch (levelNumber) {
			case 1:
				if (random) settings = HexBoard.createRandom();
				else settings = HexBoard.createStandard();
				break;
			case 7: settings = createSettingsOne(random); break;
			case 8: settings = createSettingsTwo(random); break;
			case 9: settings = createSettingsThree(random); break;
			case 10: settings = createSettingsFour(random); break;
			case 11: settings = createSettingsFive(random); break;
			case 12: settings = createSettingsSix(random); break;
			case 13: settings = createSettingsSeven(random); break;
			case 14: settings = createSettingsEight(random); break;
			case 15: settings = createSettingsNine(random); break;
			case 16: settings = createSettingsTen(random); break;
				
			case 2:
				// two
				settings = HexBoard.fromGrids(
						new byte[][] {},
					    	new byte[][] {},
		                	new byte[][] {},
		                	new byte[][] {},
		                	null, random, 0, 0);
			    break;
				
			case 3:
				// three
				settings = HexBoard.fromGrids(
						new byte[][] {},
					    	new byte[][] {},
		                	new byte[][] {      // 7 columns per row
		                		{1,1,1,1,1,1,1},
		                		{1,1,1,2,1,1,1},   
		                		{1,2,2,2,2,2,1}, 
		                		{1,2,2,2,2,2,1}, 
		                		{1,2,2,2,2,2,1},
		                		{1,1,2,2,2,1,1},
		                		{1,1,1,1,1,1,1},
		                	},
		                	new byte[][] {},
		                	null, random, 0, 0);
			    break;
			case 4:
				// four
				settings = HexBoard.fromGrids(
						new byte[][] {},
					    	new byte[][] {},
		                	new byte[][] {},
		                	new byte[][] {},
		                	null, random, 0, 0);
			    break;
			case 5:
				// five
				settings = HexBoard.fromGrids(
						new byte[][] {},
					    	new byte[][] {},
		                	new byte[][] {},
		                	new byte[][] {},
		                	null, random, 3, 4);
				break;
			case 6:
				// six
				settings = HexBoard.fromGrids(
						new byte[][] {},
					    	new byte[][] {},
		                	new byte[][] {},
		                	new byte[][] {},
		                	new byte[][] {},
		                	random, 3, 8);
			    break;
				
			default:
				break;
		}
		
	    return settings;
    }
    
    public static Board buildLevel(int level, Entity player1, boolean random) {
		HexBoard settings = createSettings(level, random);
		Board2 bg = Board2.fromData(settings);
		
		if (level==13 || level==14) {
            bg.tileAt(1, 1).setState(9);
            bg.tileAt(1, 2).setState(9);
            bg.tileAt(1, 3).setState(9);
        }
		
		Board newBoard = new Board(bg);
		newBoard.setPriority(level-1);
		Board.setLimits(settings.maxIterations, settings.retryLimit);
		if (player1!=null) newBoard.addPlayer(player1);
		
		newBoard.setThreshold(emptyA[level-1]);
		newBoard.setVictoryWeight(emptyB[level-1]);
		
		if (borderFlags[level-1]==0) {
			newBoard.setCanTrade(false);
			bg.setPirate((Hex)null);
		}
		newBoard.setTrackLongest(wallFlags[level-1]==1);
		
		// queue the level's pending choices according to its fill mode
        switch (fillModes[level-1]) {
            case 1:
            	for (int i=0; i<4; i++) {
            		newBoard.addPendingChoice(0);
            	}
            	for (int i=0; i<4; i++) {
            		newBoard.addPendingChoice(1);
            	}
            	for (int i=0; i<4; i++) {
            		newBoard.addPendingChoice(2);
            	}
            	for (int i=0; i<3; i++) {
            		newBoard.addPendingChoice(3);
            	}
                break;
            case 2:
            	for (int i=0; i<4; i++) {
            		newBoard.addPendingChoice(0);
            	}
            	for (int i=0; i<4; i++) {
            		newBoard.addPendingChoice(1);
            	}
            	for (int i=0; i<4; i++) {
            		newBoard.addPendingChoice(2);
            	}
            	for (int i=0; i<4; i++) {
            		newBoard.addPendingChoice(3);
            	}
                break;
            default:
                break;
        }
        
        if (extraCells[level - 1]!=null) bg.setDice(extraCells[level-1]);
		
		if (player1!=null) {
		    byte[] codes = tileCodes[level - 1];
			for (int i=0; i<codes.length; i++) {
                newBoard.addPlayer(TileCodec.classOption(codes[i]));
            }
        }
		
		newBoard.updateGameState();
		return newBoard;
	}
    
    private static HexBoard createSettingsOne(boolean random) {
    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {},
			    	new byte[][] {},
                	new byte[][] {
                		{1,1,1,1,1,1,1,1},
                		{},
                		{},
                		{},
                		{},
                		{},
                		{},
                		{1,1,1,1,1,1,1,1}
                	},
                	new byte[][] {},
                	null, random, 0, 0);
    	return settings;
    }
    
    private static HexBoard createSettingsTwo(boolean random) {
    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {},
			    	new byte[][] {},
                	new byte[][] {
                		{1,1,1,1,1,1,1,1},
                		{},
                		{},
                		{},
                		{},
                		{},
                		{},
                		{1,1,1,1,1,1,1,1}
                	},
                	new byte[][] {},
                	null, random, 0, 0);
    	return settings;
    }
    
    private static HexBoard createSettingsThree(boolean random) {
    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {},
			    	new byte[][] {},
                	new byte[][] {},
                	new byte[][] {},
                	null, random, 3, 2);
    	return settings;
    }
    
    private static HexBoard createSettingsFour(boolean random) {
    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {},
			    	new byte[][] {},
                	new byte[][] {},
                	new byte[][] {},
                	null, random, 3, 2);
    	return settings;
    }
    
    private static HexBoard createSettingsFive(boolean random) {
    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {},
                	new byte[][] {},
                	new byte[][] {},
                	new byte[][] {},
                	null, random, 3, 3);
    	return settings;
    }
    
    private static HexBoard createSettingsSix(boolean random) {

    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {},
			    	new byte[][] {},
                	new byte[][] {},
                	new byte[][] {},
                	new byte[][] {},
                	random, 0, 0);
    	settings.maxIterations = 30;
    	return settings;
    }
        
    private static HexBoard createSettingsSeven(boolean random) {
    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {},
			    	new byte[][] {},
                	new byte[][] {},
                	new byte[][] {},
                	null, random, 0, 0);
    	return settings;
    }
    
    private static HexBoard createSettingsEight(boolean random) {
    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {},
			    	new byte[][] {},
                	new byte[][] {},
                	new byte[][] {},
                	null, random, 0, 0);
    	return settings;
    }
       
    private static HexBoard createSettingsNine(boolean random) {
    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {},
                	new byte[][] {},
                	new byte[][] {},
                	new byte[][] {},
                	null, random, 3, 3);
    	settings.retryLimit = 8;
    	return settings;
    }
    
    private static HexBoard createSettingsTen(boolean random) {
    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {},
			    	new byte[][] {},
                	new byte[][] {},
                	new byte[][] {},
                	null, random, 3, 4);
    	settings.retryLimit = 8;
    	return settings;
    }

}
