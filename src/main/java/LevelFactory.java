/**
 * Builds ready-to-play Board objects in two ways: a chain of seven stage builders, each taking the
 * previous stage's board and moving it on through scripted placements, stat changes, turn ends and
 * income rounds, and buildLevel, which turns a level number from 1 to 16 into a generated board.
 * buildLevel gets a HexBoard from createSettings, converts it with Board2.fromData, then applies
 * per-level values read from the arrays below at index level-1. createSettings writes static
 * bounds into HexBoard before any generation runs, and buildLevel writes static limits into Board,
 * so both carry over into later calls. The stage builders rely on the player order fixed in
 * buildStageOne.
 */
public final class LevelFactory {
	/**
	 * First board grid for the staged boards, passed to Board2 together with layoutB; both are 7
	 * by 7 and are read cell for cell in the same row and column order. Cells holding -2 or -3
	 * form the outer ring and pair with -1 in layoutB, and the single -1 cell at row 3, column 3
	 * pairs with 0 there.
	 */
	private static final byte[][] layoutA = {
		{-3,-3,-3,-2,-3,-3,-3},
		{-3,-2,-2,2,-2,-2,-3},
		{-2,1,0,4,3,1,-2},
		{-2,3,4,-1,3,4,-2},
		{-2,2,0,1,2,3,-2},
		{-2,-2,0,0,2,-2,-2},
		{-3,-3,-2,-2,-2,-3,-3},
	};
    
    /**
     * Second 7 by 7 grid, matched cell for cell with layoutA: it holds -1 exactly where layoutA
     * holds -2 or -3, so a change to the shape of one grid must be made in the other too.
     */
    private static final byte[][] layoutB = {
    	{-1,-1,-1,-1,-1,-1,-1},
    	{-1,-1,-1,8,-1,-1,-1},
    	{-1,5,4,3,10,11,-1},
    	{-1,3,8,0,6,4,-1},
    	{-1,9,5,9,12,2,-1},
    	{-1,-1,11,6,10,-1,-1},
    	{-1,-1,-1,-1,-1,-1,-1},
    };
    
    /**
     * Threshold per level, read by buildLevel at index level-1 and passed to setThreshold; 16
     * entries, one per level, so level 1 reads 10 and level 16 reads 14.
     */
    public final static byte[] emptyA = {10,10,11,12,12,12,12,12,13,13,12,12,13,13,13,14};
    /**
     * Victory weight per level, read the same way into setVictoryWeight; level 1 reads 0 and level
     * 4 reads 2.
     */
    public final static byte[] emptyB = {0,0,0,2,1,0,2,2,2,2,1,0,2,2,1,2};
    
    // 0 means the level has no trading and no pirate
    public final static byte[] borderFlags = {0,0,0,1,1,1,1,1,1,1,1,0,1,1,1,1};
    
    /**
     * Only entry 2, which is level 3, holds 1; buildLevel turns setTrackLongest on only when the
     * entry equals 1, so any other value counts as off.
     */
    public final static byte[] wallFlags = {0,0,1,0,0,0,0,0,
    							0,0,0,0,0,0,0,0};
    
    /**
     * Fill mode per level, selected by the switch in buildLevel: level 6 has mode 1, level 12 has
     * mode 2, and every other level has 0, which falls to the default case and queues no pending
     * choices.
     */
    public final static byte[] fillModes = {0,0,0,0,0,1,0,0, 0,0,0,2,0,0,0,0};
    
    /**
     * Cell lists for setDice, one slot per level; only levels 15 and 16 have a list, and a null
     * entry makes buildLevel skip setDice for that level.
     */
    public final static int[][] extraCells = {null,null,null,null,null,null,null,null,
    							null,null,null,null,null,null,{3,5,9,10},{3,4,5,9,10}};
    
    /**
     * Codes for the extra players buildLevel adds after player1, one TileCodec.classOption call
     * per code in array order; level 1 reads {0,2} and adds two players, level 2 reads {0,2,5} and
     * adds three. Every entry holds two or three codes, and none of them is read when player1 is
     * null.
     */
    private static byte[][] tileCodes = {{0,2},{0,2,5},{0,5},{5,3},{5,3,4},{3,4,6},{6,4},{6,4,1},
    							{6,1,7},{1,7},{1,7,0},{0,7,3},{0,3},{6,2,3},{6,2},{6,2,5}};
    
    /**
     * First argument to HexBoard.setBounds for each level, read at levelNumber-1; all 16 entries
     * here are null.
     */
    private static byte[][] rulesA = {null,null,null,null,null,null,null,null,
    							null,null,null,null,null,null,null,null};
    
    /**
     * Second argument to HexBoard.setBounds, used at the same index as rulesA; all 16 entries here
     * are null as well.
     */
    private static byte[][] rulesB = {null,null,null,null,null,null,null,null,
    							null,null,null,null,null,null,null,null};
    
    /**
     * Builds the first scripted stage, which every later stage extends: a Board around a Board2
     * made from layoutA, layoutB and the default ports, with three players added and its game
     * state refreshed. Each call creates a new Board, so calling any later stage builder reruns
     * this one from scratch.
     */
    public static Board buildStageOne() {
		// The third and fifth arguments are null; the ports come from the static
		// Board2.defaultPorts field.
		Board2 board = new Board2(layoutA, layoutB, null,
								  Board2.defaultPorts, null);
		Board newBoard = new Board(board);
		// Stage boards use priority 0, the same value buildLevel gives level 1 through level-1.
		newBoard.setPriority(0);
		// Player labelled with entry 3 of string array 1; it is added first below, so it is player
		// 0 in every stage.
		PlayScreen p1 = new PlayScreen(Strings.getStringArray(1)[3], 3);
		
		// The two Planner players share their first three numeric arguments and differ only in the
		// last one, 0 here and 2 for the next; both take their labels from the same string array
		// as p1.
		Planner programmer = new Planner(Strings.getStringArray(1)[0], 3, 3, 3, 0);
        
        Planner architect = new Planner(Strings.getStringArray(1)[2], 3, 3, 3, 2);
        
        // The add order fixes the indexes getPlayer returns in buildStageTwo and later: p1 is 0,
        // programmer 1 and architect 2, so reordering these calls changes who receives each
        // scripted placement and stat array.
        newBoard.addPlayer(p1);
        newBoard.addPlayer(programmer);
        newBoard.addPlayer(architect);
        // Called after all three players are added so that the refreshed state includes them.
        newBoard.updateGameState();
        
		return newBoard;
	}
    
    /**
     * Starts from a fresh stage-one board, gives each player two corners with one road attached at
     * each, sets starting stats, and then ends a fixed number of turns.
     */
    public static Board buildStageTwo() {
		Board newBoard = buildStageOne();
		Board2 board = newBoard.getBoard();
		
		// getPlayer returns Entity, so the players are used here through Entity methods even
		// though they were created as PlayScreen and Planner.
		Entity p1 = newBoard.getPlayer(0);
		Entity programmer = newBoard.getPlayer(1);
		Entity architect = newBoard.getPlayer(2);
				
		// Each placement calls cornerAt twice with the same arguments: once to add the corner as a
		// child and once to take one of its roads for attachSlot. The second attachSlot argument
		// is 0 for every slot the stage builders place.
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
                		
				
		// Each stats array has five entries, one for each index 0 to 4 that the later stages pass
		// to clearStat.
		p1.addStats(new int[]{1,0,1,1,2});
		programmer.addStats(new int[]{1,1,2,0,1});
		architect.addStats(new int[]{0,1,0,1,0});
                
		// Shifting the player count left by one doubles it, so with the three players from stage
		// one endTurn runs six times.
		for (int i=0; i<(newBoard.getPlayerCount()<<1); i++){
			newBoard.endTurn();
		}
		return newBoard;
	}
        
	/**
	 * Stage two followed by one income round, with distributeIncome given 4 and true.
	 */
	public static Board buildStageThree() {
   		Board newBoard = buildStageTwo();
   		newBoard.distributeIncome(4, true);
   		return newBoard;
   	}
        
   	/**
   	 * Runs clearStat on all five stat indexes of each player, then adds fixed amounts, on the
   	 * board left by stage three's income round.
   	 */
   	public static Board buildStageFour() {
   		Board newBoard = buildStageThree();
   		
   		Entity p1 = newBoard.getPlayer(0);
        Entity programmer = newBoard.getPlayer(1);
        Entity architect = newBoard.getPlayer(2);
        
        // The index range 0 to 4 matches the five entries of each addStats array below; all three
        // players are reset inside one loop before any new amounts are added.
        for (int i=0; i<5; i++) {
            p1.clearStat(i, 0);
            programmer.clearStat(i, 0);
            architect.clearStat(i, 0);
        }
        
   		p1.addStats(new int[]{0,2,2,4,0});
   		programmer.addStats(new int[]{2,2,2,2,2});
   		architect.addStats(new int[]{2,2,2,2,2});
   		return newBoard;
   	}
    
    /**
     * Adds one slot for p1 and one for programmer, each followed by an income round with its own
     * value, 5 and then 8; the architect is fetched neither here nor used.
     */
    public static Board buildStageFive() {
   		Board newBoard = buildStageFour();
   		
   		Board2 board = newBoard.getBoard();
   		Entity p1 = newBoard.getPlayer(0);
        Entity programmer = newBoard.getPlayer(1);
        
        TrackState cs = null;
        
		// Slots in this stage come from a tile's vertex, not from a corner's road as in stage two.
		cs = board.tileAt(3, 1).getVertex(2);
		p1.attachSlot(cs, 0);
		// This income round runs after p1's new slot and before programmer's, so only p1's slot
		// has been added when it happens.
		newBoard.distributeIncome(5, true);
		cs = board.tileAt(2, 4).getVertex(5);
		programmer.attachSlot(cs, 0);
		// The second round comes after both new slots are in place.
		newBoard.distributeIncome(8, true);
   		return newBoard;
   	}
    
    /**
     * Resets the stats again, adds new amounts, then places one corner for each player, two slots
     * each for p1 and architect and one slot for programmer.
     */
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
        
   		p1.addStats(new int[]{1,0,1,1,1});
   		programmer.addStats(new int[]{1,0,1,0,0});
   		architect.addStats(new int[]{1,2,1,3,2});
        
        TrackState cs = null;
		
		// The cn and cs locals are reused for every placement; each value is passed on before it
		// is overwritten.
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
				
		// The architect's corner is added after its two slots, while p1 and programmer get their
		// corners before their slots.
		cn = board.cornerAt(5, 3, 0);
		architect.addChild(cn);
		
   		return newBoard;
   	}
    
    /**
     * Final stage: resets the five stats of each player once more, passes new arrays to addStats,
     * with programmer getting all zeros, and calls incrementCount(1) on p1.
     */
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
        
   		p1.addStats(new int[]{1,0,0,0,1});
   		programmer.addStats(new int[]{0,0,0,0,0});
   		architect.addStats(new int[]{1,0,0,0,1});
   		// Only p1 receives this call.
   		p1.incrementCount(1);
        
   		return newBoard;
   	}
	
	/**
	 * Returns the HexBoard for a level number from 1 to 16: level 1 takes a random or standard
	 * board from HexBoard, levels 2 to 6 are built inline from grids, and levels 7 to 16 go to the
	 * private createSettings builders. The random flag is passed on to whichever builder is
	 * picked.
	 */
	public static HexBoard createSettings(int levelNumber, boolean random) {
		HexBoard settings = null;
		// Runs before the switch so the static bounds are already set when the chosen builder
		// runs. It also indexes rulesA and rulesB first, so a levelNumber below 1 or above 16
		// throws ArrayIndexOutOfBoundsException here before any board is built.
		HexBoard.setBounds(rulesA[levelNumber-1], rulesB[levelNumber-1]);
		switch (levelNumber) {
			case 1:
				// With random true the board comes from createRandom, otherwise from
				// createStandard.
				if (random) settings = HexBoard.createRandom();
				else settings = HexBoard.createStandard();
				break;
			// Levels 7 through 16 map in order onto createSettingsOne through createSettingsTen,
			// so level n uses the builder numbered n-6.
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
				
			// Level 2 keeps the 7 by 7 shape of the stage layouts: the first two grids pair up the
			// way layoutA and layoutB do, with the -1 cell at row 3, column 1 pairing with 0. The
			// third grid holds 1 on the outer ring and 2 inside, and the fourth has nine rows of
			// four values, identical to level 3's and createSettingsSix's.
			case 2:
				// two
				settings = HexBoard.fromGrids(
						new byte[][] {
							{-3,-3,-3,-2,-3,-3,-3},
							{-3,-2,-2,3,-2,-2,-3},
							{-2,2,0,1,4,3,-2},
							{-2,-1,2,0,3,1,-2},
							{-2,4,3,2,0,4,-2},
							{-2,-2,1,0,2,-2,-2},
							{-3,-3,-2,-2,-2,-3,-3},
						},
					    	new byte[][] {
					    		{-1,-1,-1,-1,-1,-1,-1},
					    		{-1,-1,-1,12,-1,-1,-1},
					    		{-1,5,3,10,9,3,-1},
					    		{-1,0,8,5,8,11,-1},
					    		{-1,2,4,11,9,6,-1},
					    		{-1,-1,10,6,4,-1,-1},
					    		{-1,-1,-1,-1,-1,-1,-1},
					    	},
		                	new byte[][] {
		                		{1,1,1,1,1,1,1},
		                		{1,1,1,2,1,1,1},
		                		{1,2,2,2,2,2,1},
		                		{1,2,2,2,2,2,1},
		                		{1,2,2,2,2,2,1},
		                		{1,1,2,2,2,1,1},
		                		{1,1,1,1,1,1,1},
		                	},
		                	new byte[][] {
		                		{0,5,1,5},
		                		{0,3,2,1},
		                		{1,1,2,5},
		                		{3,0,3,2},
		                		{5,1,4,5},
		                		{6,3,4,3},
		                		{6,5,5,4},
		                		{4,6,5,5},
		                		{2,6,0,0},
		                	},
		                	null, random, 0, 0);
			    // The break keeps level 2 from falling through into case 3, which would replace
			    // settings with level 3's board.
			    break;
				
			// Level 3 reuses level 2's third and fourth grids and changes only the first two,
			// putting its -1 cell back at the centre, row 3, column 3.
			case 3:
				// three
				settings = HexBoard.fromGrids(
						new byte[][] {
							{-3,-3,-3,-2,-3,-3,-3},
							{-3,-2,-2,0,-2,-2,-3},
							{-2,3,2,4,1,0,-2},
							{-2,1,3,-1,2,4,-2},
							{-2,0,4,3,0,2,-2},
							{-2,-2,2,1,3,-2,-2},
							{-3,-3,-2,-2,-2,-3,-3},
						},
					    	new byte[][] {
					    		{-1,-1,-1,-1,-1,-1,-1},
					    		{-1,-1,-1,8,-1,-1,-1},
					    		{-1,6,5,10,12,5,-1},
					    		{-1,11,9,0,6,3,-1},
					    		{-1,4,8,9,4,2,-1},
					    		{-1,-1,11,3,10,-1,-1},
					    		{-1,-1,-1,-1,-1,-1,-1},
					    	},
		                	new byte[][] {      // 7 columns per row
		                		{1,1,1,1,1,1,1},
		                		{1,1,1,2,1,1,1},   
		                		{1,2,2,2,2,2,1}, 
		                		{1,2,2,2,2,2,1}, 
		                		{1,2,2,2,2,2,1},
		                		{1,1,2,2,2,1,1},
		                		{1,1,1,1,1,1,1},
		                	},
		                	new byte[][] {
		                		{0,5,1,5},
		                		{0,3,2,1},
		                		{1,1,2,5},
		                		{3,0,3,2},
		                		{5,1,4,5},
		                		{6,3,4,3},
		                		{6,5,5,4},
		                		{4,6,5,5},
		                		{2,6,0,0},
		                	},
		                	null, random, 0, 0);
			    break;
			// Level 4 moves to 9 by 11 grids. The third grid marks the main block with 2 and two
			// separate 2 by 2 groups on the right, rows 2 to 3 and 6 to 7 in columns 8 and 9, with
			// 3. The fourth grid has six rows.
			case 4:
				// four
				settings = HexBoard.fromGrids(
						new byte[][] {
							{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
							{-2,-2,-2,2,0,-2,-2,-2,-2,-2,-2},
							{-2,-2,3,1,4,3,-2,-2,5,1,-2},
							{-2,0,2,-1,0,2,-2,-2,3,0,-2},
							{-2,4,1,3,2,4,-2,-2,-2,-2,-2},
							{-2,-2,0,2,3,1,-2,-2,-2,-2,-2},
							{-2,-2,4,0,1,-2,-2,-2,2,4,-2},
							{-2,-2,-2,-2,-2,-2,-2,-2,1,5,-2},
							{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
						},
					    	new byte[][] {
					    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
					    		{-1,-1,-1,10,3,-1,-1,-1,-1,-1,-1},
					    		{-1,-1,9,4,5,4,-1,-1,3,8,-1},
					    		{-1,9,6,0,10,5,-1,-1,4,5,-1},
					    		{-1,11,5,8,11,3,-1,-1,-1,-1,-1},
					    		{-1,-1,12,2,4,6,-1,-1,-1,-1,-1},
					    		{-1,-1,9,8,10,-1,-1,-1,6,10,-1},
					    		{-1,-1,-1,-1,-1,-1,-1,-1,9,11,-1},
					    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
					    	},
		                	new byte[][] {
		                		{1,1,1,1,1,1,1,1,1,1,1},
		                		{1,1,1,2,2,1,1,1,1,1,1},
		                		{1,1,2,2,2,2,1,1,3,3,1},
		                		{1,2,2,2,2,2,1,1,3,3,1},
		                		{1,2,2,2,2,2,1,1,1,1,1},
		                		{1,1,2,2,2,2,1,1,1,1,1},
		                		{1,1,2,2,2,1,1,1,3,3,1},
		                		{1,1,1,1,1,1,1,1,3,3,1},
		                		{1,1,1,1,1,1,1,1,1,1,1},
		                	},
		                	new byte[][] {
		                		{2,1,2,5},
		                		{5,1,3,3},
		                		{1,2,1,2},
		                		{6,4,4,4},
		                		{1,5,0,5},
		                		{3,7,0,0},
		                	},
		                	null, random, 0, 0);
			    break;
			// Level 5 is the first inline level whose last two arguments are not zero, 3 and 4.
			// Its third grid marks the whole block of columns 7 to 10 in rows 1 to 7 with 3,
			// including cells whose first-grid value is -2.
			case 5:
				// five
				settings = HexBoard.fromGrids(
						new byte[][] {
							{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
							{-2,-2,-2,2,0,-2,-2,5,-2,-2,-2},
							{-2,3,1,4,2,-2,-2,-2,-2,3,-2},
							{-2,0,-1,3,1,-2,-2,0,4,-2,-2},
							{-2,2,4,0,3,-2,-2,-2,-2,-2,-2},
							{-2,-2,3,2,0,-2,-2,1,-2,2,-2},
							{-2,-2,0,1,4,-2,-2,2,-2,-2,-2},
							{-2,-2,-2,-2,-2,-2,-2,-2,-2,5,-2},
							{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
						},
					    	new byte[][] {
					    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
					    		{-1,-1,-1,4,11,-1,-1,8,-1,-1,-1},
					    		{-1,3,8,5,6,-1,-1,-1,-1,5,-1},
					    		{-1,8,0,4,10,-1,-1,3,9,-1,-1},
					    		{-1,9,10,5,12,-1,-1,-1,-1,-1,-1},
					    		{-1,-1,11,9,2,-1,-1,10,-1,4,-1},
					    		{-1,-1,3,6,5,-1,-1,11,-1,-1,-1},
					    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,6,-1},
					    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
					    	},
		                	new byte[][] {
		                		{1,1,1,1,1,1,1,1,1,1,1},
		                		{1,1,1,2,2,1,1,3,3,3,3},
		                		{1,2,2,2,2,1,1,3,3,3,3},
		                		{1,2,2,2,2,1,1,3,3,3,3},
		                		{1,2,2,2,2,1,1,3,3,3,3},
		                		{1,1,2,2,2,1,1,3,3,3,3},
		                		{1,1,2,2,2,1,1,3,3,3,3},
		                		{1,1,1,1,1,1,1,3,3,3,3},
		                		{1,1,1,1,1,1,1,1,1,1,1},
		                	},
		                	new byte[][] {
		                		{2,1,2,3},
		                		{5,3,4,5},
		                		{1,5,0,5},
		                		{3,7,0,1},
		                	},
		                	null, random, 3, 4);
				break;
			// Level 6 is the only inline level that passes a fifth grid instead of null. Each of
			// its eight rows has three values, and the first two of each row match the column and
			// row of one of the eight non-negative cells in columns 7 and 9 of the first grid;
			// {7,1,5} matches row 1, column 7.
			case 6:
				// six
				settings = HexBoard.fromGrids(
						new byte[][] {
							{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
							{-2,-2,-2,0,2,-2,-2,1,-2,5,-2},
							{-2,2,3,1,4,-2,-2,-2,-2,-2,-2},
							{-2,4,0,-1,2,-2,-2,3,-2,2,-2},
							{-2,3,1,2,0,-2,-2,-2,-2,-2,-2},
							{-2,-2,4,3,0,-2,-2,0,-2,3,-2},
							{-2,-2,1,2,3,-2,-2,-2,-2,-2,-2},
							{-2,-2,-2,-2,-2,-2,-2,4,-2,5,-2},
							{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
						},
					    	new byte[][] {
					    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
					    		{-1,-1,-1,11,6,-1,-1,5,-1,4,-1},
					    		{-1,10,5,6,3,-1,-1,-1,-1,-1,-1},
					    		{-1,4,2,0,9,-1,-1,3,-1,9,-1},
					    		{-1,11,3,8,5,-1,-1,-1,-1,-1,-1},
					    		{-1,-1,12,5,10,-1,-1,10,-1,8,-1},
					    		{-1,-1,9,8,4,-1,-1,-1,-1,-1,-1},
					    		{-1,-1,-1,-1,-1,-1,-1,6,-1,11,-1},
					    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
					    	},
		                	new byte[][] {
		                		{1,1,1,1,1,1,1,1,1,1,1},
		                		{1,1,1,2,2,1,1,3,3,3,3},
		                		{1,2,2,2,2,1,1,3,3,3,3},
		                		{1,2,2,2,2,1,1,3,3,3,3},
		                		{1,2,2,2,2,1,1,3,3,3,3},
		                		{1,1,2,2,2,1,1,3,3,3,3},
		                		{1,1,2,2,2,1,1,3,3,3,3},
		                		{1,1,1,1,1,1,1,3,3,3,3},
		                		{1,1,1,1,1,1,1,1,1,1,1},
		                	},
		                	new byte[][] {
		                		{2,1,2,5},
		                		{5,3,4,5},
		                		{1,5,0,4},
		                		{3,7,0,2},
		                	},
		                	new byte[][] {
		                		{7,1,5},
		                		{9,1,5},
		                		{7,3,5},
		                		{9,3,5},
		                		{7,5,5},
		                		{9,5,5},
		                		{7,7,5},
		                		{9,7,5},
		                	},
		                	random, 3, 8);
			    break;
				
			default:
				break;
		}
		
	    return settings;
    }
    
    /**
     * Turns a level number into a Board: generates its HexBoard, converts it, applies that level's
     * table entries, adds player1 and then the coded extra players, and refreshes the game state
     * last. player1 may be null; the board then gets no players here and tileCodes is not read.
     * The level number must be 1 to 16, as createSettings and the table lookups require.
     */
    public static Board buildLevel(int level, Entity player1, boolean random) {
		HexBoard settings = createSettings(level, random);
		Board2 bg = Board2.fromData(settings);
		
		// For levels 13 and 14, three tiles are set to state 9 on the Board2 before it is wrapped
		// in a Board, at tileAt(1,1), tileAt(1,2) and tileAt(1,3).
		if (level==13 || level==14) {
            bg.tileAt(1, 1).setState(9);
            bg.tileAt(1, 2).setState(9);
            bg.tileAt(1, 3).setState(9);
        }
		
		Board newBoard = new Board(bg);
		// Priority is level-1, so level 1 gets 0 like the stage boards and level 16 gets 15.
		newBoard.setPriority(level-1);
		// setLimits is static, so these values stay in force for boards built later until the next
		// buildLevel call replaces them. They are read from the settings object, where
		// createSettingsSix sets maxIterations to 30 and createSettingsNine and createSettingsTen
		// set retryLimit to 8.
		Board.setLimits(settings.maxIterations, settings.retryLimit);
		// Added first, so player1 becomes player 0 and the coded players follow from index 1.
		if (player1!=null) newBoard.addPlayer(player1);
		
		newBoard.setThreshold(emptyA[level-1]);
		newBoard.setVictoryWeight(emptyB[level-1]);
		
		// Applies to levels 1, 2, 3 and 12. The cast gives the null argument the type Hex for the
		// setPirate call.
		if (borderFlags[level-1]==0) {
			newBoard.setCanTrade(false);
			bg.setPirate((Hex)null);
		}
		// True only for level 3.
		newBoard.setTrackLongest(wallFlags[level-1]==1);
		
		// queue the level's pending choices according to its fill mode
        switch (fillModes[level-1]) {
            // Mode 1, used by level 6, queues 15 choices in blocks: four of 0, four of 1, four of
            // 2 and three of 3. The order of the loops is the order in which the choices are
            // added.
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
            // Mode 2, used by level 12, adds the same blocks with a fourth 3, 16 choices in all.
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
		
		// The coded players are added only alongside a given player1, and always after it.
		if (player1!=null) {
		    byte[] codes = tileCodes[level - 1];
			for (int i=0; i<codes.length; i++) {
                newBoard.addPlayer(TileCodec.classOption(codes[i]));
            }
        }
		
		// Refreshed last so the state includes the tile changes, dice cells, pending choices and
		// every player added above.
		newBoard.updateGameState();
		return newBoard;
	}
    
    /**
     * Level 7 uses 8 by 8 grids. Its third grid puts -3 instead of 1 over columns 5 to 7 of rows 1
     * to 6, covering the small right-hand group of first-grid cells, some of which sit in the last
     * column. Its last two arguments are 0 and 0.
     */
    private static HexBoard createSettingsOne(boolean random) {
    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {
    				{-2,-2,-2,-2,-2,-2,-2,-2},
    				{-2,-2,0,2,-2,-2,1,-2},
    				{-2,3,-1,1,-2,-2,3,0},
    				{-2,2,4,0,-2,-2,-2,-2},
    				{-2,1,3,2,-2,-2,2,5},
    				{-2,-2,4,0,-2,-2,-2,-2},
    				{-2,-2,2,3,-2,-2,4,3},
    				{-2,-2,-2,-2,-2,-2,-2,-2},
    			},
			    	new byte[][] {
			    		{-1,-1,-1,-1,-1,-1,-1,-1},
			    		{-1,-1,5,4,-1,-1,8,-1},
			    		{-1,10,0,6,-1,-1,5,10},
			    		{-1,2,12,9,-1,-1,-1,-1},
			    		{-1,5,8,3,-1,-1,6,9},
			    		{-1,-1,11,9,-1,-1,-1,-1},
			    		{-1,-1,10,4,-1,-1,3,4},
			    		{-1,-1,-1,-1,-1,-1,-1,-1},
			    	},
                	new byte[][] {
                		{1,1,1,1,1,1,1,1},
                		{1,1,2,2,1,-3,-3,-3},
                		{1,2,2,2,1,-3,-3,-3},
                		{1,2,2,2,1,-3,-3,-3},
                		{1,2,2,2,1,-3,-3,-3},
                		{1,1,2,2,1,-3,-3,-3},
                		{1,1,2,2,1,-3,-3,-3},
                		{1,1,1,1,1,1,1,1}
                	},
                	new byte[][] {
                		{1,1,1,2},
                		{0,3,1,1},
                		{4,4,4,4},
                		{1,5,0,5},
                	},
                	null, random, 0, 0);
    	return settings;
    }
    
    /**
     * Level 8 uses 8 by 8 grids with the -3 block in rows 1 and 2, columns 1 to 6, above a main
     * block marked 2 in rows 4 to 6. The 1 at row 6, column 4 of the third grid matches the -2 gap
     * at the same place in the first grid. The fourth grid has five rows.
     */
    private static HexBoard createSettingsTwo(boolean random) {
    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {
    				{-2,-2,-2,-2,-2,-2,-2,-2},
    				{-2,0,-2,-2,5,-2,3,-2},
    				{-2,-2,2,-2,-2,1,-2,-2},
    				{-2,-2,-2,-2,-2,-2,-2,-2},
    				{-2,-2,4,0,2,3,-2,-2},
    				{-2,1,2,-1,0,4,3,-2},
    				{-2,3,0,4,-2,2,1,-2},
    				{-2,-2,-2,-2,-2,-2,-2,-2},
    			},
			    	new byte[][] {
			    		{-1,-1,-1,-1,-1,-1,-1,-1},
			    		{-1,8,-1,-1,5,-1,9,-1},
			    		{-1,-1,4,-1,-1,6,-1,-1},
			    		{-1,-1,-1,-1,-1,-1,-1,-1},
			    		{-1,-1,9,10,9,8,-1,-1},
			    		{-1,4,5,0,2,4,3,-1},
			    		{-1,6,12,5,-1,10,11,-1},
			    		{-1,-1,-1,-1,-1,-1,-1,-1},
			    	},
                	new byte[][] {
                		{1,1,1,1,1,1,1,1},
                		{1,-3,-3,-3,-3,-3,-3,1},
                		{1,-3,-3,-3,-3,-3,-3,1},
                		{1,1,1,1,1,1,1,1},
                		{1,1,2,2,2,2,1,1},
                		{1,2,2,2,2,2,2,1},
                		{1,2,2,2,1,2,2,1},
                		{1,1,1,1,1,1,1,1}
                	},
                	new byte[][] {
                		{1,4,1,3},
                		{6,4,3,5},
                		{0,5,2,2},
                		{7,5,4,1},
                		{4,6,0,4},
                	},
                	null, random, 0, 0);
    	return settings;
    }
    
    /**
     * Level 9 uses 9 by 11 grids whose bottom two rows are entirely -2 in the first grid and -1 in
     * the second. The third grid marks columns 8 to 10 with 3 in rows 1 to 7, and the last two
     * arguments are 3 and 2.
     */
    private static HexBoard createSettingsThree(boolean random) {
    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    				{-2,-2,-2,-2,2,0,-2,-2,-2,-2,-2},
    				{-2,-2,0,1,4,3,-2,-2,5,1,-2},
    				{-2,2,3,-1,4,0,2,-2,-2,3,-2},
    				{-2,4,1,0,3,2,-2,-2,-2,-2,-2},
    				{-2,-2,2,3,0,1,-2,-2,0,2,-2},
    				{-2,-2,-2,1,2,-2,-2,-2,4,1,-2},
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    			},
			    	new byte[][] {
			    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
			    		{-1,-1,-1,-1,4,10,-1,-1,-1,-1,-1},
			    		{-1,-1,6,11,12,9,-1,-1,8,5,-1},
			    		{-1,11,4,0,5,3,8,-1,-1,4,-1},
			    		{-1,9,2,6,10,5,-1,-1,-1,-1,-1},
			    		{-1,-1,4,10,3,9,-1,-1,6,3,-1},
			    		{-1,-1,-1,8,5,-1,-1,-1,9,10,-1},
			    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
			    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
			    	},
                	new byte[][] {
                		{1,1,1,1,1,1,1,1,1,1,1},
                		{1,1,1,1,2,2,1,1,3,3,3},
                		{1,1,2,2,2,2,1,1,3,3,3},
                		{1,2,2,2,2,2,2,1,3,3,3},
                		{1,2,2,2,2,2,1,1,3,3,3},
                		{1,1,2,2,2,2,1,1,3,3,3},
                		{1,1,1,2,2,1,1,1,3,3,3},
                		{1,1,1,1,1,1,1,1,3,3,3},
                		{1,1,1,1,1,1,1,1,1,1,1},
                	},
                	new byte[][] {
                		{6,2,3,4},
                		{6,4,0,1},
                		{2,6,0,5},
                		{3,7,0,3},
                	},
                	null, random, 3, 2);
    	return settings;
    }
    
    /**
     * Level 10 mirrors level 9: the 3 block is on the left, in columns 1 to 3, and the main 2
     * block is on the right. The last two arguments are again 3 and 2, and the fourth grid has
     * three rows.
     */
    private static HexBoard createSettingsFour(boolean random) {
    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    				{-2,-2,-2,-2,-2,-2,-2,2,0,-2,-2},
    				{-2,1,-2,-2,-2,-2,4,3,1,2,-2},
    				{-2,5,0,-2,-2,2,0,-1,3,4,-2},
    				{-2,-2,-2,-2,-2,3,1,2,0,3,-2},
    				{-2,-2,3,-2,-2,4,2,0,1,-2,-2},
    				{-2,2,1,-2,-2,-2,3,4,0,-2,-2},
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    			},
			    	new byte[][] {
			    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
			    		{-1,-1,-1,-1,-1,-1,-1,4,9,-1,-1},
			    		{-1,10,-1,-1,-1,-1,5,9,8,5,-1},
			    		{-1,8,5,-1,-1,5,10,0,3,8,-1},
			    		{-1,-1,-1,-1,-1,11,4,6,10,9,-1},
			    		{-1,-1,6,-1,-1,12,10,4,11,-1,-1},
			    		{-1,4,9,-1,-1,-1,2,3,6,-1,-1},
			    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
			    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
			    	},
                	new byte[][] {
                		{1,1,1,1,1,1,1,1,1,1,1},
                		{1,3,3,3,1,1,1,2,2,1,1},
                		{1,3,3,3,1,1,2,2,2,2,1},
                		{1,3,3,3,1,2,2,2,2,2,1},
                		{1,3,3,3,1,2,2,2,2,2,1},
                		{1,3,3,3,1,2,2,2,2,1,1},
                		{1,3,3,3,1,1,2,2,2,1,1},
                		{1,3,3,3,1,1,1,1,1,1,1},
                		{1,1,1,1,1,1,1,1,1,1,1},
                	},
                	new byte[][] {
                		{5,2,1,5},
                		{4,4,1,4},
                		{9,5,0,3},
                	},
                	null, random, 3, 2);
    	return settings;
    }
    
    /**
     * Level 11 has its main block in columns 2 to 5 and a 3 block over columns 7 to 10 in rows 1
     * to 7. The fourth grid has three rows, and the last two arguments are 3 and 3.
     */
    private static HexBoard createSettingsFive(boolean random) {
    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    				{-2,-2,-2,-2,-2,-2,-2,-2,1,-2,-2},
    				{-2,-2,-2,2,0,-2,-2,-2,0,3,-2},
    				{-2,-2,3,-1,1,4,-2,-2,-2,-2,-2},
    				{-2,-2,0,2,3,2,-2,2,-2,-2,-2},
    				{-2,-2,4,1,0,-2,-2,5,-2,-2,-2},
    				{-2,-2,-2,2,3,-2,-2,-2,-2,4,-2},
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,0,-2},
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    			},
                	new byte[][] {
                		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
                		{-1,-1,-1,-1,-1,-1,-1,-1,8,-1,-1},
                		{-1,-1,-1,8,4,-1,-1,-1,5,9,-1},
                		{-1,-1,2,0,10,11,-1,-1,-1,-1,-1},
                		{-1,-1,9,4,5,3,-1,10,-1,-1,-1},
                		{-1,-1,5,9,10,-1,-1,6,-1,-1,-1},
                		{-1,-1,-1,6,12,-1,-1,-1,-1,4,-1},
                		{-1,-1,-1,-1,-1,-1,-1,-1,-1,3,-1},
                		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
                	},
                	new byte[][] {
                		{1,1,1,1,1,1,1,1,1,1,1},
                		{1,1,1,1,1,1,1,3,3,3,3},
                		{1,1,1,2,2,1,1,3,3,3,3},
                		{1,1,2,2,2,2,1,3,3,3,3},
                		{1,1,2,2,2,2,1,3,3,3,3},
                		{1,1,2,2,2,1,1,3,3,3,3},
                		{1,1,1,2,2,1,1,3,3,3,3},
                		{1,1,1,1,1,1,1,3,3,3,3},
                		{1,1,1,1,1,1,1,1,1,1,1},
                	},
                	new byte[][] {
                		{2,2,2,5},
                		{1,4,1,3},
                		{5,5,0,4},
                	},
                	null, random, 3, 3);
    	return settings;
    }
    
    /**
     * Level 12 returns to the 7 by 7 shape and reuses level 2's third and fourth grids. It adds a
     * fifth grid of eight three-value rows whose first two values match the column and row of a
     * non-negative first-grid cell; {3,1,0} matches row 1, column 3. It is the only private
     * builder that passes a fifth grid.
     */
    private static HexBoard createSettingsSix(boolean random) {

    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {
    				{-3,-3,-3,-2,-3,-3,-3},
    				{-3,-2,-2,4,-2,-2,-3},
    				{-2,0,3,2,1,2,-2},
    				{-2,2,1,-1,0,3,-2},
    				{-2,3,4,0,2,4,-2},
    				{-2,-2,1,3,0,-2,-2},
    				{-3,-3,-2,-2,-2,-3,-3},
    			},
			    	new byte[][] {
			    		{-1,-1,-1,-1,-1,-1,-1},
			    		{-1,-1,-1,11,-1,-1,-1},
			    		{-1,10,6,9,5,6,-1},
			    		{-1,8,3,0,12,4,-1},
			    		{-1,4,5,9,10,8,-1},
			    		{-1,-1,11,3,2,-1,-1},
			    		{-1,-1,-1,-1,-1,-1,-1},
			    	},
                	new byte[][] {
                		{1,1,1,1,1,1,1},
                		{1,1,1,2,1,1,1},
                		{1,2,2,2,2,2,1},
                		{1,2,2,2,2,2,1},
                		{1,2,2,2,2,2,1},
                		{1,1,2,2,2,1,1},
                		{1,1,1,1,1,1,1},
                	},
                	new byte[][] {
                		{0,5,1,5},
                		{0,3,2,1},
                		{1,1,2,5},
                		{3,0,3,2},
                		{5,1,4,5},
                		{6,3,4,3},
                		{6,5,5,4},
                		{4,6,5,5},
                		{2,6,0,0},
                	},
                	new byte[][] {
                		{3,1,0},
                		{1,2,5},
                		{5,2,2},
                		{2,3,0},
                		{4,3,3},
                		{1,4,4},
                		{5,4,3},
                		{3,5,3},
                	},
                	random, 0, 0);
    	// Set after fromGrids returns, so only this settings object changes; buildLevel then
    	// passes the value to Board.setLimits.
    	settings.maxIterations = 30;
    	return settings;
    }
        
    /**
     * Level 13's third grid marks column 9 with 3 in rows 2 to 4 and 6 to 7 and leaves row 5 at 1,
     * matching the -2 at row 5, column 9 of the first grid. Column 1 of rows 1 to 3 holds values
     * in the first grid but stays 1 in the third. buildLevel also changes three tiles for this
     * level.
     */
    private static HexBoard createSettingsSeven(boolean random) {
    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    				{-2,2,-2,-2,-2,0,1,-2,-2,-2,-2},
    				{-2,3,-2,3,4,2,1,0,-2,3,-2},
    				{-2,2,-2,0,-1,1,4,2,-2,5,-2},
    				{-2,-2,-2,2,3,0,4,3,-2,1,-2},
    				{-2,-2,-2,4,1,2,3,0,-2,-2,-2},
    				{-2,-2,-2,-2,0,2,-2,-2,-2,2,-2},
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,4,-2},
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    			},
			    	new byte[][] {
			    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
			    		{-1,6,-1,-1,-1,6,11,-1,-1,-1,-1},
			    		{-1,5,-1,9,5,4,3,5,-1,6,-1},
			    		{-1,8,-1,4,0,9,8,3,-1,5,-1},
			    		{-1,-1,-1,6,12,4,10,8,-1,9,-1},
			    		{-1,-1,-1,2,10,11,9,10,-1,-1,-1},
			    		{-1,-1,-1,-1,5,6,-1,-1,-1,4,-1},
			    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,8,-1},
			    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
			    	},
                	new byte[][] {
                		{1,1,1,1,1,1,1,1,1,1,1},
                		{1,1,1,1,1,2,2,1,1,1,1},
                		{1,1,1,2,2,2,2,2,1,3,1},
                		{1,1,1,2,2,2,2,2,1,3,1},
                		{1,1,1,2,2,2,2,2,1,3,1},
                		{1,1,1,2,2,2,2,2,1,1,1},
                		{1,1,1,1,2,2,1,1,1,3,1},
                		{1,1,1,1,1,1,1,1,1,3,1},
                		{1,1,1,1,1,1,1,1,1,1,1},
                	},
                	new byte[][] {
                		{4,1,2,5},
                		{2,5,1,4},
                		{6,6,0,2},
                	},
                	null, random, 0, 0);
    	return settings;
    }
    
    /**
     * Level 14 marks two pairs of cells in row 7, columns 1 to 2 and 8 to 9, with 3. As in level
     * 13, column 1 of rows 1 to 3 holds first-grid values while the third grid keeps 1 there, and
     * buildLevel changes the same three tiles. Its last two arguments are 0 and 0.
     */
    private static HexBoard createSettingsEight(boolean random) {
    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    				{-2,1,-2,-2,-2,-2,3,0,-2,-2,-2},
    				{-2,5,-2,-2,0,2,1,4,2,-2,-2},
    				{-2,1,-2,-2,3,-1,0,2,4,-2,-2},
    				{-2,-2,-2,-2,4,1,3,2,0,-2,-2},
    				{-2,-2,-2,-2,-2,2,0,3,1,-2,-2},
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    				{-2,0,2,-2,-2,-2,-2,-2,3,5,-2},
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    			},
			    	new byte[][] {
			    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
			    		{-1,8,-1,-1,-1,-1,9,10,-1,-1,-1},
			    		{-1,5,-1,-1,8,11,4,9,2,-1,-1},
			    		{-1,6,-1,-1,5,0,5,4,11,-1,-1},
			    		{-1,-1,-1,-1,3,6,3,9,8,-1,-1},
			    		{-1,-1,-1,-1,-1,12,5,6,10,-1,-1},
			    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
			    		{-1,6,5,-1,-1,-1,-1,-1,8,9,-1},
			    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
			    	},
                	new byte[][] {
                		{1,1,1,1,1,1,1,1,1,1,1},
                		{1,1,1,1,1,1,2,2,1,1,1},
                		{1,1,1,1,2,2,2,2,2,1,1},
                		{1,1,1,1,2,2,2,2,2,1,1},
                		{1,1,1,1,2,2,2,2,2,1,1},
                		{1,1,1,1,1,2,2,2,2,1,1},
                		{1,1,1,1,1,1,1,1,1,1,1},
                		{1,3,3,1,1,1,1,1,3,3,1},
                		{1,1,1,1,1,1,1,1,1,1,1},
                	},
                	new byte[][] {
                		{5,1,1,3},
                		{3,3,1,5},
                		{9,4,4,4},
                		{5,6,0,2},
                	},
                	null, random, 0, 0);
    	return settings;
    }
       
    /**
     * Level 15 uses the same third grid as levels 5 and 6, and its second grid holds several 1
     * values in the right-hand block. The last two arguments are 3 and 3, and buildLevel later
     * passes this level's extraCells entry {3,5,9,10} to setDice.
     */
    private static HexBoard createSettingsNine(boolean random) {
    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    				{-2,-2,-2,0,2,-2,-2,-2,0,-2,-2},
    				{-2,2,3,1,4,-2,-2,-2,2,-2,-2},
    				{-2,4,0,-1,3,-2,-2,-2,-2,-2,-2},
    				{-2,3,1,2,0,-2,-2,1,5,-2,-2},
    				{-2,-2,2,4,3,-2,-2,-2,-2,3,-2},
    				{-2,-2,0,1,2,-2,-2,-2,-2,4,-2},
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    			},
                	new byte[][] {
                		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
                		{-1,-1,-1,2,8,-1,-1,-1,1,-1,-1},
                		{-1,10,3,8,9,-1,-1,-1,1,-1,-1},
                		{-1,6,11,0,12,-1,-1,-1,-1,-1,-1},
                		{-1,5,4,5,11,-1,-1,1,8,-1,-1},
                		{-1,-1,10,4,9,-1,-1,-1,-1,1,-1},
                		{-1,-1,6,5,3,-1,-1,-1,-1,6,-1},
                		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
                		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
                	},
                	new byte[][] {
                		{1,1,1,1,1,1,1,1,1,1,1},
                		{1,1,1,2,2,1,1,3,3,3,3},
                		{1,2,2,2,2,1,1,3,3,3,3},
                		{1,2,2,2,2,1,1,3,3,3,3},
                		{1,2,2,2,2,1,1,3,3,3,3},
                		{1,1,2,2,2,1,1,3,3,3,3},
                		{1,1,2,2,2,1,1,3,3,3,3},
                		{1,1,1,1,1,1,1,3,3,3,3},
                		{1,1,1,1,1,1,1,1,1,1,1},
                	},
                	new byte[][] {
                		{2,1,2,5},
                		{5,3,4,3},
                		{1,5,0,4},
                		{3,7,0,1},
                	},
                	null, random, 3, 3);
    	// As with maxIterations in createSettingsSix, this changes only the returned object;
    	// buildLevel hands the value to Board.setLimits.
    	settings.retryLimit = 8;
    	return settings;
    }
    
    /**
     * Level 16 marks columns 7 to 9 with 3 in rows 1 to 7 and leaves column 10 at 1. The last two
     * arguments are 3 and 4, the same as level 5, and buildLevel passes extraCells {3,4,5,9,10} to
     * setDice for this level.
     */
    private static HexBoard createSettingsTen(boolean random) {
    	HexBoard settings = HexBoard.fromGrids(
    			new byte[][] {
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    				{-2,-2,-2,2,0,1,-2,-2,1,-2,-2},
    				{-2,0,3,1,4,2,-2,-2,5,-2,-2},
    				{-2,2,4,-1,3,0,-2,-2,-2,-2,-2},
    				{-2,3,1,0,2,4,-2,-2,0,3,-2},
    				{-2,-2,2,3,0,1,-2,-2,-2,-2,-2},
    				{-2,-2,4,2,1,-2,-2,1,-2,-2,-2},
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,2,-2},
    				{-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    			},
			    	new byte[][] {
			    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
			    		{-1,-1,-1,5,8,3,-1,-1,1,-1,-1},
			    		{-1,10,6,11,9,5,-1,-1,6,-1,-1},
			    		{-1,6,2,0,12,6,-1,-1,-1,-1,-1},
			    		{-1,4,10,4,11,4,-1,-1,1,1,-1},
			    		{-1,-1,9,8,9,8,-1,-1,-1,-1,-1},
			    		{-1,-1,3,5,10,-1,-1,1,-1,-1,-1},
			    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,1,-1},
			    		{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
			    	},
                	new byte[][] {
                		{1,1,1,1,1,1,1,1,1,1,1},
                		{1,1,1,2,2,2,1,3,3,3,1},
                		{1,2,2,2,2,2,1,3,3,3,1},
                		{1,2,2,2,2,2,1,3,3,3,1},
                		{1,2,2,2,2,2,1,3,3,3,1},
                		{1,1,2,2,2,2,1,3,3,3,1},
                		{1,1,2,2,2,1,1,3,3,3,1},
                		{1,1,1,1,1,1,1,3,3,3,1},
                		{1,1,1,1,1,1,1,1,1,1,1},
                	},
                	new byte[][] {
                		{2,1,2,5},
                		{6,4,4,3},
                		{1,5,0,4},
                		{3,7,0,2},
                	},
                	null, random, 3, 4);
    	// The same retryLimit as level 15, applied to this settings object before it is returned.
    	settings.retryLimit = 8;
    	return settings;
    }

}
