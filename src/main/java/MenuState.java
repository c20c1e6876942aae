import java.util.Vector;

/**
 * Defines the {@link GameState} for the main action menu.
 * The player picks a {@link BoardNode} and then one of its {@link BoardEdge}s.
 * 
 */
public final class MenuState extends GameState3 {

	/** Draws the board. */
	private final BoardCanvas board = GameFlow.getRenderer();

	/** The {@link ActionCatalog} */
	private final GameSettings actionControl = CatanCanvas.getCatalog();

	/** The selected {@link BoardNode} */
	private Intersection selectedPage;

	/** Whether the start {@link BoardNode} has already been chosen. */
	private boolean loaded;

	/** Contains every {@link BoardEdge} that can be chosen at the selected node */
	private Vector choices = null;

	/** The selected {@link BoardEdge} that will be activated */
	private TrackState selected;
	
	/** The chained actions of this {@link GameState}. */
	private final Vector stack = new Vector();
	
	/** Set when the player has exactly one element and the game is aggressive. */
	private final boolean singleChoice;

	/** The option chosen in the {@link ChoiceDialog} */
	private int choice = 0;
	
	/** The {@link DialogItem} that sets {@link #choice} to 1. */
	private MenuItem2 okButton;
	
    /** The {@link ChoiceDialog} of this {@link GameState} instance. */
    private ListPanel2 dialog;
	
    /**
     * Creates a new <code>MenuState</code> for the given {@link Player}.
     *
     * @param parent the owner of this {@link GameState}.
     */
	public MenuState(Entity parent) {
        super(parent, false);
        
        // The stack always starts with step 1 (node selection), so currentStateId never reads an
        // empty stack.
        this.stack.addElement(new Integer(1));
        int count = player.getChildren().size() + player.getDetached().size();
        Board game = GameFlow.getGame();
        // True only with exactly one child or detached element in an aggressive game. It picks
        // which slot packet is sent.
        this.singleChoice = count == 1 ? game.isAggressive() : false;
    }
	
    public final void onEnter() {
        updateState();
    }

    /**
     * Leaves the current chained action and puts a new one on top of the stack.
     * @param id the id of the action to start.
     */
    private void pushState(int id) {
    	// Tears down the current step before the new one goes on top, so dialogs and highlights do
    	// not stay behind.
    	onResume();
    	stack.addElement(new Integer(id));    	
    }
    
    /**
     * Puts a new chained action on top of the stack and activates it.
     * @param id the id of the action to start.
     */
    private void pushAndUpdate(int id) {
    	pushState(id);
    	updateState();
    }

    /**
     * Updates the current chained action.
     */
    private void updateState() {
    	// Paired with TradeMenu.clearFlags in onResume on every step change.
    	TradeMenu.updateFlags(1);
    	switch (currentStateId()) {
    		case 1: {
				// The highest corner is chosen only on the first entry. Later entries keep the
				// node the player moved to.
				if (!loaded) {
					 selectedPage = Board2.findHighest(GameFlow.getGame().getBoard().getCornerSites(true));
					 this.loaded = true;
				}
				player.setMainItem(selectedPage);
				choices = null;
				selected = null;
				board.centerOnNode(selectedPage);
				CatanCanvas.setStates(0, 5);
				break;
    		}
    		case 2: {
    			dialog = new ListPanel2(Strings.getString(158), CatanCanvas.centerX, CatanCanvas.centerY, 3, CatanCanvas.layoutMetrics);
				dialog.addItem(MenuItem2.imageItem(PlayerStatusBar.getMenuIcon(2, true), Strings.getString(159)));
				dialog.addItem(okButton = MenuItem2.imageItem(PlayerStatusBar.getMenuIcon(4, true), Strings.getString(160)));
				dialog.show();
				CatanCanvas.setStates(0, -1);
				break;
    		}
    		case 3: {
				Vector pages = new Vector(1);
				pages.addElement(selectedPage);
	        	choices = Board2.filterEdges(choice, pages);
				// Takes the first filtered edge, so the filter must return at least one edge for
				// the chosen option.
				selected = (TrackState) choices.elementAt(0);
				player.setSelectedSlot(selected);
				board.setEdgeHighlights(choices, choice, false);
				board.setSelection((Object) selected, player.getId());
				board.centerOnNode(selectedPage);
				CatanCanvas.setStates(0, 5);
				break;
    		}
    		case 4: {
    			actionControl.apply();
				break;
    		}
    		case 5: {
    			CatanCanvas.getSession().setUnit(player, false);
    			CatanCanvas.getSession().setVisible(true);
    			break;
    		}
    	}
    }
    
    /**
     * Leaves the current chained action before opening the menu.
     */
    public final void openMenu() {
        // Tears down the top step before leaving, as every step change does.
        onResume();
        super.openMenu();
    }


    public final void onResume() {
    	TradeMenu.clearFlags();
    	switch (currentStateId()) {
    		case 5: {
    			CatanCanvas.getSession().setVisible(false);
    			break;
    		}
    		case 4: {
    			actionControl.restore();
    			break;
    		}
    		case 3: {
    			choices = null;
                selected = null;
                board.clearSelection();
    			break;
    		}
    		case 2: {
    			if (dialog != null) {
    				dialog.hide();
    				dialog = null;
    				okButton = null;
    			}
    			break;
    		}
    		case 1: {
    			break;
    		}
    	}
    	
    }
    
    /**
     * Removes the current chained action and returns to the one below.
     */
    private void popState() {
    	onResume();
    	// Steps 4 and 5 are popped only by key 10. The step below is rebuilt by updateState.
    	stack.removeElementAt(stack.size() - 1);
    	updateState();
    }
    
    /**
     * Retrieves the action id of the current chained action.
     * 
     * @return the action id of the current chained action.
     */
    private int currentStateId() {
    	return ((Integer) stack.elementAt(stack.size() - 1)).intValue();
    }

    public final void handleInput() {
        PlayerController controller = GameFlow.getCache();

        switch (currentStateId()) {
        	case 1: {
        		//select a node
        		if (KeyInput.isJustPressed(10)) {
        			TradeMenu menu;
        			GameFlow.queueStep(menu = new TradeMenu(player, this, true, 1, false));
        			openMenu();
        		} else if (KeyInput.isJustPressed(22)) {
        			pushAndUpdate(5);
        		} else if (KeyInput.isJustPressed(4)
                       || KeyInput.isJustPressed(9)) {
            		// On confirm, this state is queued again and the next step is pushed without
            		// being built. onEnter builds it when the state runs again.
            		if (selectedPage.canBuildOn(true)) {
            			if (singleChoice) {
            				GameFlow.sendSlotPacket(selectedPage, player, false);
            			} else {
            				GameFlow.sendSlotPacketAlt(selectedPage, player, false);
            			}
        				GameFlow.queueStep(this);
        				// The dialog step 2 is used only when trading is allowed and the node has
        				// a free stone slot; otherwise edge selection 3 follows directly.
        				pushState((GameFlow.getGame().canTrade() && selectedPage.hasFreeStoneSlot())?2:3);
        				openMenu();
        			} else {
    	                    CatanCanvas.showDialog(Strings.getString(58), Strings.getString(215));
    	                }
                } else { //move to the neighbouring node
                    Intersection next;
                    if ((next = PlayerController.steerAtNode(player)) != selectedPage) {
                		selectedPage = next;
                		board.centerOnNode(next);
                		CatanCanvas.setStates(selectedPage.canBuildOn(true)?0:2, 5);
                    }
                }
        		break;
        	}
        	case 2: {
				if (dialog.handleInput(false)) {
					// choice is 1 only for the ok button; any other item gives 0, and it selects
					// the edge filter in step 3.
					choice = dialog.getSelectedItem() == okButton ? 1 : 0;
					pushAndUpdate(3);
				}
				break;
        	}
        	case 3: {
				if (KeyInput.isJustPressed(10)) {
        			TradeMenu menu;
        			GameFlow.queueStep(menu = new TradeMenu(player, this, true, 1, false));
        			openMenu();
        		} else if (KeyInput.isJustPressed(22)) {
        			pushAndUpdate(5); //Speech
        		} else if (KeyInput.isJustPressed(4)
     			           || KeyInput.isJustPressed(9)) {
    				// This state is not queued again here, so the turn leaves this menu after the
    				// transfer.
    				GameFlow.sendTransferPacket(selected, choice, player, false);
    				openMenu();
    			} else { //move to the neighbouring edge
            		TrackState edge;
            		if ((edge = controller.nearestEdgeInDirection(choices, selected)) != selected) {
                	    selected = edge;
                	    player.setSelectedSlot(selected);
                	    board.setSelection((Object) selected, player.getId());
            		}
        		}
				break;
        	}
        	case 4: {
        		if (KeyInput.isJustPressed(10)) {
        			//return to the previous action
        			popState();
        		} else {
        			actionControl.handleSelection();
        		}
				break;
        	}
        	case 5: {
        		if (KeyInput.isJustPressed(10)) {
        			//return to the previous action
        			popState();
        		} else {
					CatanCanvas.getSession().handleInput();
        		}
   				break;
        	}
        }
    }

    public final void onExit() {
        GameFlow.getRenderer().render();
        // Steps 1 and 3 draw the sprites after the background below instead.
        if (currentStateId() != 1 && currentStateId() != 3) {
        	GameFlow.getSprites().render();
        }
                
        switch (currentStateId()) {
        	case 5: {
        		CatanCanvas.getSession().render();
        		break;
        	}
        	case 4: {
        		break;
        	}
        	case 1: {
                board.highlightNode(selectedPage, singleChoice, selectedPage.canBuildOn(true), player.getId());
        		//falls through
        	}
        	case 3: {
        		GameFlow.getRenderer().paintBackground();
        		GameFlow.getSprites().render();
        		break;
        	}
        	case 2: {
        		break;
        	}
        }
    }

    public final void onPause() {
    }
}
