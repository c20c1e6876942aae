/*
 * A computer-controlled player that turns a ranked list of build plans into game actions.
 * rebuildPlans scores candidate settlements, cities, road or ship paths and card buys, then sorts
 * them. updateStrengths reduces the first one or two plans to per-resource strength and
 * sensitivity arrays. runTurn, trade answering, discards and robber or pirate moves all read those
 * arrays. runTurn is a loop over the phase field: phase 0 plays cards and builds, phase 1 proposes
 * trades along a cursor ladder, and phase 2 settles the replies. Each action is a GameFlow packet
 * followed by waitForEngine, and GameFlow.hasChanged() aborts the sequence, which the step methods
 * report as -42.
 */
import java.util.Vector;

/**
 * Other methods treat any player whose getType() is 1 as a Planner and cast it, so they can ask it
 * for trade replies and refresh its plans.
 */
public final class Planner extends Entity {
   /**
    * Static, so it is shared by every Planner. executePlan resets it to zero and counts each piece
    * it sends; evaluateStep reads it straight after the call to learn how many path steps were
    * built.
    */
   private static int stepCount = 0;
   /**
    * Static per-turn trade counter. runTurn resets it when a turn starts in phase 0, and every
    * completed trade adds one. Phase 1 only proposes new trades while it stays below 8.
    */
   private static int movesThisTurn;
   public final int rank;
   public final int file;
   public final int side;
   /**
    * Reset to all false by rebuildPlans. Indexed both by the action chosen for the settlement plan
    * and by player id in chooseFollowUp and hasAnyTried.
    */
   private boolean[] tried;
   /**
    * BuildPlanItem entries sorted by sortByKey. Element 0 sets strength and the first part of
    * sensitivity, and element 1 adds the rest.
    */
   private final Vector plans;
   /**
    * Set by rebuildPlans to the candidate intersection whose route to escape is shortest. It stays
    * null when no candidate reaches escape.
    */
   private Intersection target;
   private Vector path;
   /**
    * Best candidate picked by pickBestCandidate, reset to null when no candidate has a route to
    * it. Together with path it feeds the type 3 road plan.
    */
   private Intersection escape;
   /**
    * runTurn state: 0 build and cards, 1 trade proposals, 2 resolve pending replies, 3 an offer is
    * out. isAwaitingTrade tests for 3 and deactivate sets 2.
    */
   private int phase;
   /**
    * Position in the phase 1 trade ladder, from 0 upward. It is reset only when a turn starts in
    * phase 0 and advances each time a pattern yields no trade.
    */
   private int cursor;
   /**
    * Per-resource surplus over the first plan's needs, floored at zero. With no plans it
    * references the baseStats array itself.
    */
   private int[] strength;
   /**
    * Per-resource weight; positive values mark resources findBestSlot can pick and values below -2
    * mark those findWorstSlot can pick. It is also passed to the scorers that judge trade offers.
    */
   private int[] sensitivity;
   /**
    * The offer this planner last sent out. Phase 2 passes it to scoreCandidate, and it is cleared
    * only when runTurn ends in phase 0.
    */
   private TradeOffer route;
   private boolean flagged;
   public final int level;
   public boolean lowHealth;
   public boolean danger;

   /**
    * side is fixed from rank and file. It is 0 when they differ by at most one, 2 when rank
    * exceeds file by two or more, and 1 when file exceeds rank by two or more. For example, rank 5
    * and file 3 give 2, rank 2 and file 4 give 1, and rank 3 and file 4 give 0.
    */
   public Planner(String name, int rank, int file, int level, int index) {
      super(name, 1, index);
      this.tried = new boolean[4];
      this.plans = new Vector();
      this.phase = 0;
      this.cursor = 0;
      this.flagged = false;
      this.lowHealth = false;
      this.danger = false;
      this.rank = rank;
      this.file = file;
      this.level = level;
      this.pairs = new Vector();
      if(this.rank - 1 > this.file) {
         this.side = 2;
      } else if(this.rank < this.file - 1) {
         this.side = 1;
      } else {
         this.side = 0;
      }

   }

   /**
    * Opening placement. The corner is sent and waited on before end sites are read, because the
    * end list depends on the board after that placement.
    */
   public final void planOpening() {
      Board game = GameFlow.getGame();
      Vector sites = game.getBoard().getCornerSites(true);
      this.applyAll(sites, this.level >= 3);
      // The last element of the sorted list is taken as the corner, so sortCorners must put the
      // preferred site at the end.
      Vector sorted = Board2.sortCorners(sites, this);
      Intersection corner = (Intersection)sorted.lastElement();
      // The first slot packet variant is used only when this player has exactly one child and the
      // game reports aggressive; otherwise the alternate variant is sent.
      boolean aggressive = this.children.size() == 1 ? game.isAggressive() : false;

      if(aggressive) {
         GameFlow.sendSlotPacket(corner, this, false);
      } else {
         GameFlow.sendSlotPacketAlt(corner, this, false);
      }

      waitForEngine();
      Vector ends = game.getBoard().getCornerSites(false);
      this.applyAll(ends, this.level >= 3);
      Vector sortedEnds = Board2.sortCorners(ends, this);
      TrackState link = null;

      // Ends are popped from the back of the sorted list until one has a route from the chosen
      // corner. The route's last segment is the link that gets built.
      do {
         Intersection end = (Intersection)sortedEnds.lastElement();
         sortedEnds.removeElementAt(sortedEnds.size() - 1);
         Vector route;
         if((route = game.getBoard().searchRoute(corner, end, this, true)) != null) {
            link = (TrackState)route.lastElement();
         }
      } while(link == null);

      // The link is sent with kind 1 only when trading is allowed and the link has a type 1
      // connection; otherwise kind 0 is used.
      GameFlow.sendTransferPacket(link, game.canTrade() && link.hasLink(1)?1:0, this, false);
      waitForEngine();
      System.gc();
   }

   /**
    * Loops until a phase branch clears again. A phase 0 build or card play keeps the loop going,
    * so several actions can happen in one call. Trade phases end the call when an offer goes out
    * or the ladder runs out.
    */
   public final void runTurn() {
      waitForEngine();
      // Only a turn that begins fresh in phase 0 resets the trade ladder and the move counter. A
      // call that resumes in phase 2 after deactivate keeps them.
      if(this.phase == 0) {
         this.cursor = 0;
         movesThisTurn = 0;
      }

      boolean again = true;
      if(this.phase == 0) {
         // Other planners' plans are rebuilt first because the trade checks below ask them for
         // replies through their sensitivity arrays.
         this.refreshOthers(true);
         this.rebuildPlans();

         for(int index = 0; index < this.plans.size(); ++index) {
            this.plans.elementAt(index);
         }

         this.updateStrengths();
      }

      do {
         // From level 5 up, both flags are recomputed on each pass. lowHealth is set when either
         // getTotal(2) or getTotal(1) is under 4. danger is set when another player holds the
         // longest road and two more type 0 pieces would pass the build limit.
         if(this.level >= 5) {
            this.lowHealth = false;
            this.danger = false;
            Board game = GameFlow.getGame();
            if(this.getTotal(2) < 4 || this.getTotal(1) < 4) {
               this.lowHealth = true;
            }

            if(game.getLongestRoadHolder() != this.getId() && this.countSlots(0) + 2 > Board.getBuildLimit()) {
               this.danger = true;
            }
         }

         switch(this.phase) {
         case 0: {
            boolean acted;
            cardCheck:
            {
               // Card play is considered only when needsRefresh holds and a plan exists. The
               // labelled block lets each card branch end the search with break once it has acted.
               if(this.needsRefresh() && this.plans.size() != 0) {
                  BuildPlanItem first = (BuildPlanItem)this.plans.firstElement();
                  boolean skip = false;
                  // With a type 1 card in hand and an urgent first plan (priority 300 or more),
                  // the other cards are held back. This applies when the plan is a settlement with
                  // a path offset or a type 3 path, presumably so the type 1 card is used by
                  // executePlan.
                  if(this.hasCount(1) && first.getPriority() >= 300) {
                     if(first.getType() == 1 && first.getPathOffset() > 0) {
                        skip = true;
                     }

                     if(first.getType() == 3) {
                        skip = true;
                     }
                  }

                  if(!skip) {
                     // Type 2 card. Each resource is valued from the stock held by all other
                     // players. The full stock counts if it is the scarcest resource, at least 2,
                     // and the plan is urgent. Otherwise half counts from 4 with a matching link,
                     // a third from 6 with a type 5 link, and a quarter from 8. For example, 9
                     // held by others with no links gives 9/4 = 2. The highest value wins.
                     if(this.hasCount(2) && this.needsRefresh()) {
                        int[] others = this.sumOtherValues(false);
                        int bestIndex = -1;
                        int bestValue = 0;
                        int worst = this.findWorstSlot(true);

                        for(int index = 0; index < others.length; ++index) {
                           int value = 0;
                           if(others[index] >= 2 && worst == index && first.getPriority() >= 300) {
                              value = others[index];
                           } else if(others[index] >= 4 && this.hasLinkedOfType(index)) {
                              value = others[index] / 2;
                           } else if(others[index] >= 6 && this.hasLinkedOfType(5)) {
                              value = others[index] / 3;
                           } else if(others[index] >= 8) {
                              value = others[index] / 4;
                           }

                           if(value > bestValue) {
                              bestValue = value;
                              bestIndex = index;
                           }
                        }

                        if(bestIndex != -1) {
                           GameFlow.sendUnitPacket(this, 2);
                           GameFlow.applyDamage(this, bestIndex);
                           waitForEngine();
                           acted = true;
                           break cardCheck;
                        }
                     }

                     if(this.hasCount(0) && this.needsRefresh()) {
                        // Type 0 card. Each shortfall against the first plan becomes a positive
                        // count and every surplus becomes 0. The card is played only when exactly
                        // two units are missing. For example, stats {1,0,2,0,0} against a need of
                        // {1,1,2,1,0} give {0,1,0,1,0}, a total of 2.
                        int[] missing = MoveScorer.subtractArrays(this.baseStats, first.getResources(true));
                        int total = 0;
                        int lastIndex = -1;

                        for(int index = 0; index < missing.length; ++index) {
                           if(missing[index] < 0) {
                              lastIndex = index;
                              missing[index] = -missing[index];
                              total += missing[index];
                           } else {
                              missing[index] = 0;
                           }
                        }

                        // A single missing unit on an urgent plan is doubled, so the card still
                        // yields two of that resource instead of being wasted.
                        if(total == 1 && first.getPriority() >= 300) {
                           missing[lastIndex] = 2;
                           total = 2;
                        }

                        if(total == 2) {
                           GameFlow.sendUnitPacket(this, 0);
                           GameFlow.sendPlanPacket(this, null, missing, this, false);
                           waitForEngine();
                           acted = true;
                           break cardCheck;
                        }
                     }

                     // Type 4 card, played when wantsRetreat agrees or two or more are held.
                     // performEscape is skipped if the card itself changed the game state.
                     if(this.hasCount(4) && this.needsRefresh() && (this.wantsRetreat() || this.counters[4] >= 2 && this.needsRefresh())) {
                        GameFlow.sendUnitPacket(this, 4);
                        if(!GameFlow.hasChanged()) {
                           this.performEscape();
                        }

                        acted = true;
                     } else {
                        acted = false;
                     }
                  } else {
                     acted = false;
                  }
               } else {
                  acted = false;
               }
            }

            // After any card, a state change ends the turn at once. Otherwise strengths are
            // recomputed and the loop runs phase 0 again.
            if(acted) {
               if(GameFlow.hasChanged()) {
                  return;
               }

               this.updateStrengths();
            }

            if(!acted) {
               // evaluateStep results: -42 means the state changed, 1 means nothing was done, 2
               // means partial progress, and 3 or other codes mean built.
               switch(this.evaluateStep(0)) {
               case -42:
                  return;
               case 1: {
                  BuildPlanItem first = null;
                  if(!this.plans.isEmpty()) {
                     first = (BuildPlanItem)this.plans.firstElement();
                  }

                  // Later plans are tried only when the first is not urgent, or when it is urgent
                  // but 12 or more resources are held.
                  boolean rich = first != null && this.sumStats() >= 12 && first.getPriority() >= 300;
                  if(first != null && (first.getPriority() < 300 || rich)) {
                     int step = 1;

                     // A result of 1 moves on to the next plan and marks the trade phase. Any
                     // other result rebuilds everything and returns to phase 0, so the loop
                     // retries from the top plan.
                     while(step < this.plans.size()) {
                        int result;
                        if((result = this.evaluateStep(step)) == -42) {
                           return;
                        }

                        if(result == 1) {
                           this.phase = 1;
                           ++step;
                           continue;
                        }

                        this.rebuildPlans();
                        this.updateStrengths();
                        this.refreshOthers(true);
                        this.phase = 0;
                        break;
                     }

                     // With more than one plan, the phase chosen inside the loop stands. A single
                     // plan falls through to the trade phase.
                     if(this.plans.size() != 1) {
                        break;
                     }
                  }

                  this.phase = 1;
                  break;
               }
               // Partial progress: plans are refreshed and the turn moves on to trading.
               case 2:
                  this.rebuildPlans();
                  this.updateStrengths();
                  this.refreshOthers(true);
                  this.phase = 1;
                  break;
               default:
                  // A completed build: plans are refreshed and phase stays 0, so the loop tries to
                  // build again with the new stock.
                  this.rebuildPlans();
                  this.updateStrengths();
                  this.refreshOthers(true);
                  break;
               }
            }
            break;
         }
         case 1:
            // At most eight trades are made per turn; past that, the code after this branch ends
            // the turn.
            if(movesThisTurn < 8) {
               int best = this.findBestSlot(true);
               int secondBest = this.findBestSlot(false);
               int worst = this.findWorstSlot(true);
               int secondWorst = this.findWorstSlot(false);
               // Stock held by other players. For other planners only resources they have a
               // positive sensitivity for are counted, so offers ask only for what they seem
               // willing to part with.
               int[] available = this.sumOtherValues(true);
               int[] offered = new int[5];
               int[] wanted = new int[5];
               int kind = 0;
               boolean traded;

               // Each pass fills offered and wanted for the pattern at the current cursor. kind 2
               // marks a player offer and kind 1 marks an order carried out at once. A pass that
               // sets neither advances the cursor.
               while(true) {
                  for(int index = 0; index < 5; ++index) {
                     offered[index] = 0;
                     wanted[index] = 0;
                  }

                  switch(this.cursor) {
                  case 0:
                     // Patterns 0 and 1 pair one unit of the worst resource with one unit of the
                     // best or second best, but only if other players hold the worst resource.
                     if(best != -1 && worst != -1 && available[worst] > 0) {
                        offered[worst] = 1;
                        wanted[best] = 1;
                        kind = 2;
                     }
                     break;
                  case 1:
                     if(secondBest != -1 && worst != -1 && available[worst] > 0) {
                        offered[worst] = 1;
                        wanted[secondBest] = 1;
                        kind = 2;
                     }
                     break;
                  case 2:
                  case 4:
                     // Patterns 2 and 4: if best or second best has a matching link and a strength
                     // of at least 2, two units of it are paired with one of the worst, as an
                     // immediate kind 1 order.
                     if(worst != -1) {
                        for(int index = 0; index < 5; ++index) {
                           if((best == index || secondBest == index) && this.hasLinkedOfType(index) && this.strength[index] >= 2) {
                              offered[worst] = 1;
                              wanted[index] = 2;
                              kind = 1;
                              break;
                           }
                        }
                     }
                     break;
                  case 3:
                     // From level 4 up, patterns 3, 8 and 12 swap one unit between best and second
                     // best when the first one's strength is exactly 1, 2 or 3 and other players
                     // hold it.
                     if(this.level >= 4) {
                        for(int index = 0; index < 5; ++index) {
                           if(secondBest != -1 && best == index && this.hasLinkedOfType(best) && this.strength[best] == 1 && available[best] > 0) {
                              offered[best] = 1;
                              wanted[secondBest] = 1;
                              kind = 2;
                              break;
                           }

                           if(best != -1 && secondBest == index && this.hasLinkedOfType(secondBest) && this.strength[secondBest] == 1 && available[secondBest] > 0) {
                              offered[secondBest] = 1;
                              wanted[best] = 1;
                              kind = 2;
                              break;
                           }
                        }
                     }
                     break;
                  case 5:
                     // Pattern 5 needs more than 6 resources. It asks for two units of best when
                     // best has no matching link and strength 2 or more, and otherwise one each of
                     // best and second best, all against one unit of the worst.
                     if(worst != -1 && this.sumStats() > 6 && available[worst] > 0) {
                        if(best != -1 && this.strength[best] >= 2 && !this.hasLinkedOfType(best)) {
                           offered[worst] = 1;
                           wanted[best] = 2;
                           kind = 2;
                           break;
                        }

                        if(best != -1 && secondBest != -1) {
                           offered[worst] = 1;
                           wanted[best] = 1;
                           wanted[secondBest] = 1;
                           kind = 2;
                        }
                     }
                     break;
                  case 6:
                     if(best != -1 && secondWorst != -1 && available[secondWorst] > 0) {
                        offered[secondWorst] = 1;
                        wanted[best] = 1;
                        kind = 2;
                     }
                     break;
                  case 7:
                  case 9:
                     // Patterns 7 and 9 give three units of best or second best for one of the
                     // worst through a type 5 link. They are skipped when 6 or fewer resources are
                     // held and no tried flag is set.
                     if(this.sumStats() <= 6 && !this.hasAnyTried() || worst == -1) {
                        break;
                     }

                     for(int index = 0; index < 5; ++index) {
                        if((best == index || secondBest == index) && this.hasLinkedOfType(5) && this.strength[index] >= 3) {
                           offered[worst] = 1;
                           wanted[index] = 3;
                           kind = 1;
                           break;
                        }
                     }
                     break;
                  case 8:
                     if(this.level >= 4 && (this.sumStats() > 6 || this.hasAnyTried())) {
                        for(int index = 0; index < 5; ++index) {
                           if(secondBest != -1 && best == index && this.hasLinkedOfType(best) && this.strength[best] == 2 && available[best] > 0) {
                              offered[best] = 1;
                              wanted[secondBest] = 1;
                              kind = 2;
                              break;
                           }

                           if(best != -1 && secondBest == index && this.hasLinkedOfType(secondBest) && this.strength[secondBest] == 2 && available[secondBest] > 0) {
                              offered[secondBest] = 1;
                              wanted[best] = 1;
                              kind = 2;
                              break;
                           }
                        }
                     }
                     break;
                  case 10:
                     if(worst != -1 && this.sumStats() > 6 && this.hasAnyTried() && available[worst] > 0) {
                        // Pattern 10 needs more than 6 resources and at least one tried flag. It
                        // tries three units of best with no type 5 link, then two of best plus one
                        // of second best, then the reverse, each against one unit of the worst.
                        if(best != -1 && this.strength[best] >= 3 && !this.hasLinkedOfType(5)) {
                           offered[worst] = 1;
                           wanted[best] = 3;
                           kind = 2;
                           break;
                        }

                        if(best != -1 && secondBest != -1) {
                           if(this.strength[best] >= 2) {
                              offered[worst] = 1;
                              wanted[best] = 2;
                              wanted[secondBest] = 1;
                              kind = 2;
                              break;
                           }

                           if(this.strength[secondBest] >= 2) {
                              offered[worst] = 1;
                              wanted[best] = 1;
                              wanted[secondBest] = 2;
                              kind = 2;
                           }
                        }
                     }
                     break;
                  case 11:
                  case 13:
                     if(this.sumStats() <= 6 && !this.hasAnyTried() || worst == -1) {
                        break;
                     }

                     for(int index = 0; index < 5; ++index) {
                        // Patterns 11 and 13 are the four-for-one fallback. They apply only
                        // without a type 5 link and need a strength of 4 or more in best or second
                        // best.
                        if((best == index || secondBest == index) && !this.hasLinkedOfType(5) && this.strength[index] >= 4) {
                           offered[worst] = 1;
                           wanted[index] = 4;
                           kind = 1;
                           break;
                        }
                     }
                     break;
                  case 12:
                     if(this.level >= 4 && (this.sumStats() > 6 || this.hasAnyTried())) {
                        for(int index = 0; index < 5; ++index) {
                           if(secondBest != -1 && best == index && this.hasLinkedOfType(best) && this.strength[best] == 3 && available[best] > 0) {
                              offered[best] = 1;
                              wanted[secondBest] = 1;
                              kind = 2;
                              break;
                           }

                           if(best != -1 && secondBest == index && this.hasLinkedOfType(secondBest) && this.strength[secondBest] == 3 && available[secondBest] > 0) {
                              offered[secondBest] = 1;
                              wanted[best] = 1;
                              kind = 2;
                              break;
                           }
                        }
                     }
                     break;
                  default:
                     break;
                  }

                  if(kind == 2) {
                     TradeOffer offer = new TradeOffer(this, offered, wanted);
                     int takers = 0;
                     Board game = GameFlow.getGame();
                     Vector players = game.getPlayers();

                     for(int index = 0; index < players.size(); ++index) {
                        Entity player;
                        // Potential takers exclude this player and anyone within two points of the
                        // threshold. Another planner counts if its own reply is valid and
                        // identical to the offer. Any other player counts if it can afford the
                        // requested amounts.
                        if((player = (Entity)players.elementAt(index)) != this && game.computeScore(player) < game.getThreshold() - 2) {
                           if(player.getType() == 1) {
                              TradeOffer reply;
                              if((reply = ((Planner)player).chooseFollowUp(offer)).isValid() && reply.sameAs(offer)) {
                                 ++takers;
                              }
                           } else if(player.canAfford(offer.requestedAmounts)) {
                              ++takers;
                           }
                        }
                     }

                     // Once someone might accept, the offer is stored in route, replaces the open
                     // order, and phase 3 ends this call. Later the phase 2 branch collects the
                     // replies.
                     if(takers > 0) {
                        this.route = offer;
                        GameFlow.replaceOrder(this, this.route);
                        this.phase = 3;
                        traded = false;
                        break;
                     }

                     // kind is reset so a rejected player offer does not carry into the next
                     // cursor pattern.
                     kind = 0;
                  } else if(kind == 1) {
                     // Kind 1 orders are carried out at once with two order packets: one for the
                     // wanted array and one for the offered array. Then phase 0 is run again with
                     // the new stock.
                     ++movesThisTurn;
                     GameFlow.sendOrderPacket2(this, wanted, this, (Entity)null, true);
                     GameFlow.sendOrderPacket2(this, offered, (Entity)null, this, false);
                     waitForEngine();
                     this.phase = 0;
                     traded = true;
                     break;
                  }

                  ++this.cursor;
                  // Past cursor 12 every pattern has been tried, so trading stops for this turn.
                  if(this.cursor >= 13) {
                     this.phase = 0;
                     traded = false;
                     break;
                  }
               }

               if(!traded) {
                  again = false;
                  break;
               }

               // Own strengths and other planners' strengths (without a plan rebuild) are updated
               // before the loop re-enters phase 0.
               this.updateStrengths();
               this.refreshOthers(false);
               break;
            }

            again = false;
            this.phase = 0;
            break;
         case 2: {
            boolean accepted = false;
            // If no reply is ready, the one-byte code 26 with this player's id is handed to the
            // packet sender. The cursor moves on and phase 1 tries the next pattern.
            if(GameFlow.countReadyOrders() != 0) {
               Vector orders = GameFlow.getPendingOrders();
               TradeOffer chosen = null;
               int bestScore = 0;
               Board game = GameFlow.getGame();

               for(int index = 0; index < orders.size(); ++index) {
                  TradeOffer order;
                  if((order = (TradeOffer)orders.elementAt(index)).isValid()) {
                     if(game.computeScore(order.source) + 2 >= game.getThreshold()) {
                        // a nearly winning partner is only helped if the trade completes our own first plan
                        boolean completesPlan = false;
                        Board current;
                        // Such an order is allowed only when this player is also within one point
                        // of the threshold. The stock after the order must then cover every
                        // resource of a type 1 or type 2 first plan.
                        if((current = GameFlow.getGame()).getTotalScore(this) + 1 >= current.getThreshold()) {
                           int[] after = MoveScorer.subtractArrays(MoveScorer.addArrays(this.getBaseStats(), order.offeredAmounts), order.requestedAmounts);
                           BuildPlanItem first;
                           if(this.plans.size() > 0 && ((first = (BuildPlanItem)this.plans.elementAt(0)).getType() == 2 || first.getType() == 1)) {
                              int[] needed = first.getResources(true);
                              completesPlan = true;

                              for(int resource = 0; resource < 5; ++resource) {
                                 if(after[resource] < needed[resource]) {
                                    completesPlan = false;
                                    break;
                                 }
                              }
                           }
                        }

                        if(!completesPlan) {
                           continue;
                        }
                     }

                     int score;
                     // The highest scoring order is kept. A later order with the same positive
                     // score replaces it on a coin flip, so ties are split about evenly between
                     // the two compared.
                     if((score = MoveScorer.scoreCandidate(this, order, this.sensitivity, this.route)) > bestScore || score > 0 && score == bestScore && Board.rng.nextInt(2) == 0) {
                        bestScore = score;
                        chosen = order;
                     }
                  }
               }

               if(chosen != null) {
                  ++movesThisTurn;
                  String[] names = new String[]{this.getName(), chosen.source.getName()};
                  GameFlow.sendAttackPacket(this, this, Strings.getString(64), Strings.buildString(4, names), false, false);
                  GameFlow.sendOrderPacket2(this, chosen.requestedAmounts, this, chosen.source, true);
                  GameFlow.sendOrderPacket2(this, chosen.offeredAmounts, chosen.source, this, false);
                  waitForEngine();
                  accepted = true;
                  // After an accepted swap from pattern 3, 8 or 12, the next pattern is tried at
                  // once. Any other accepted trade returns to building, and pattern 5 moves the
                  // cursor past 6.
                  if(this.cursor != 3 && this.cursor != 8 && this.cursor != 12) {
                     if(this.cursor == 5) {
                        ++this.cursor;
                     }

                     this.phase = 0;
                  } else {
                     ++this.cursor;
                     this.phase = 1;
                  }
               } else {
                  // No acceptable reply: code 27 with this player's id is sent, and the ladder
                  // resumes at the next cursor.
                  GameFlow.getPacketSender().handleMessage(new byte[]{(byte)27, (byte)this.getId()});
                  ++this.cursor;
                  this.phase = 1;
                  waitForEngine();
               }
            } else {
               GameFlow.getPacketSender().handleMessage(new byte[]{(byte)26, (byte)this.getId()});
               ++this.cursor;
               this.phase = 1;
               waitForEngine();
            }

            // Pending orders are cleared whether or not one was accepted, so stale replies never
            // reach the next round.
            GameFlow.getPendingOrders().removeAllElements();
            if(accepted) {
               this.updateStrengths();
               this.refreshOthers(false);
            }
            break;
         }
         default:
            break;
         }

         System.gc();
      } while(again);

      // route is kept while phase is 1 to 3 because phase 2 scores replies against it.
      if(this.phase == 0) {
         this.route = null;
      }

   }

   /**
    * Refreshes every other planner so their sensitivity and strength match the current board.
    * rebuild also regenerates their plan lists.
    */
   private void refreshOthers(boolean rebuild) {
      Board game = GameFlow.getGame();

      for(int index = 0; index < game.getPlayerCount(); ++index) {
         Entity player;
         if((player = game.getPlayer(index)) != this && player.getType() == 1) {
            if(rebuild) {
               ((Planner)player).rebuildPlans();
            }

            ((Planner)player).updateStrengths();
         }
      }

   }

   /**
    * Tries to carry out the plan at the given index. It returns 1 when nothing could be done, 2
    * when path pieces were built but the goal was not, 3 when the goal was built, and -42 or an
    * executePlan code otherwise. An index past the end also gives 1.
    */
   private int evaluateStep(int index) {
      if(this.plans.size() <= index) {
         return 1;
      }

      BuildPlanItem plan;
      // An urgent plan that cannot be afforded yet is left alone while fewer than 8 resources are
      // held, so they are not spent on something else.
      if((plan = (BuildPlanItem)this.plans.elementAt(index)).getPriority() >= 300 && this.sumStats() < 8 && !this.canAfford(plan.getCost())) {
         return 1;
      }

      switch(plan.getType()) {
      case 1: {
         // The target's mark for this id is used as the count of path steps still to build. Each
         // piece executePlan builds takes one off that count.
         int remaining = plan.getTarget().getMark(this.getId());
         boolean built = false;
         if(remaining > 0) {
            int result;
            if((result = this.executePlan(plan)) != 0) {
               return result;
            }

            remaining -= stepCount;
            if(stepCount > 0) {
               built = true;
            }
         }

         // When no steps remain, the settlement is placed if allowed and the site is buildable.
         // Otherwise, if pieces were laid this call, 2 reports the partial progress.
         if(remaining == 0) {
            if(Board.canPlaceSettlement(this) && plan.getTarget().canBuildOn(false)) {
               GameFlow.sendSlotPacketAlt(plan.getTarget(), this, true);
               waitForEngine();
               return GameFlow.hasChanged()?-42:3;
            }

            if(built) {
               return 2;
            }
         }
         break;
      }
      case 2:
         if(Board.canBuildCity(this)) {
            GameFlow.sendSlotPacket(plan.getTarget(), this, true);
            waitForEngine();
            return GameFlow.hasChanged()?-42:3;
         }
         break;
      case 3: {
         int result;
         if((result = this.executePlan(plan)) != 0) {
            return result;
         }

         return 3;
      }
      case 4:
         if(GameFlow.getGame().canBuyDevCard(this)) {
            GameFlow.sendRepairPacket(this, true);
            waitForEngine();
            return GameFlow.hasChanged()?-42:3;
         }
         break;
      default:
         break;
      }

      return 1;
   }

   /**
    * Regenerates the full plan list with priorities. The value 300 separates urgent plans: card
    * play, evaluateStep and executePlan treat plans at or above it differently. The tried flags
    * are cleared, and target, path and escape are recomputed first because later plans use them.
    */
   private void rebuildPlans() {
      this.target = null;
      this.path = null;
      if(!this.candidates.isEmpty()) {
         Vector closed = null;
         NodeChain chain;
         // When the first chain of options has ends, its closed nodes are passed to
         // pickBestCandidate, presumably as nodes to avoid.
         if(!this.options.isEmpty() && !(chain = (NodeChain)this.options.elementAt(0)).hasNoEnds()) {
            closed = chain.getClosedNodes();
         }

         this.escape = MoveScorer.pickBestCandidate(this, closed);
         if(this.escape != null) {
            int shortest = 999;

            for(int index = 0; index < this.candidates.size(); ++index) {
               Intersection start = (Intersection)this.candidates.elementAt(index);
               Vector route;
               if((route = GameFlow.getGame().getBoard().searchRoute(start, this.escape, this, true)) != null && route.size() < shortest) {
                  this.path = route;
                  this.target = start;
                  shortest = route.size();
               }
            }

            if(this.path == null) {
               this.escape = null;
            }
         }
      }

      this.plans.removeAllElements();

      for(int index = 0; index < this.tried.length; ++index) {
         this.tried[index] = false;
      }

      int roadScore = MoveScorer.scoreN(this);
      int cardScore = MoveScorer.scoreX(this);
      int buildScore = MoveScorer.scoreD(this);
      BuildPlanItem plan;
      // With exactly five children and the detached count below the trade limit, a city plan is
      // put at priority 400 ahead of everything else.
      if(this.getChildren().size() == 5 && this.getDetached().size() != Board.getTradeLimit()) {
         Intersection spot = MoveScorer.pickBestNeighbor(this);
         (plan = new BuildPlanItem(2, this)).setTarget(spot);
         plan.setPriority(400);
         this.plans.addElement(plan);
      }

      Board game = GameFlow.getGame();
      int missingPoints;
      Vector adjacent;
      // One point short of winning, with settlement cost nearly covered (score 1 or less), a
      // random adjacent site becomes the top plan at 520.
      if((missingPoints = game.getThreshold() - game.getTotalScore(this)) == 1 && MoveScorer.scoreArray(this, Board.settlementCost) <= 1 && (adjacent = this.collectAdjacent()).size() > 0 && this.getChildren().size() < 5) {
         Intersection spot = (Intersection)adjacent.elementAt(Board.rng.nextInt(adjacent.size()));
         (plan = new BuildPlanItem(1, this)).setTarget(spot);
         plan.setPriority(520);
         this.plans.addElement(plan);
      }

      boolean noHarborPlan = true;
      // Harbor plan: the highest scoring adjacent spot whose harbor index is nonzero and not yet
      // marked. When it is added, the card-buying plan further down is not.
      if(game.canTrade() && game.getVictoryWeight() != 0) {
         Vector nearby = this.collectAdjacent();
         int bestScore = 0;
         Intersection harbor = null;

         for(int index = 0; index < nearby.size(); ++index) {
            Intersection spot;
            if((spot = (Intersection)nearby.elementAt(index)).getScore(this.getId()) > bestScore && spot.getHarbor() > 0 && this.marks[spot.getHarbor()] == 0) {
               bestScore = spot.getScore(this.getId());
               harbor = spot;
            }
         }

         if(harbor != null) {
            (plan = new BuildPlanItem(1, this)).setTarget(harbor);
            plan.setPriority(250);
            noHarborPlan = false;
            this.plans.addElement(plan);
         }
      }

      Intersection settleSpot = null;
      if(this.getChildren().size() < 5) {
         boolean fallback = false;
         // When findBestTarget finds nothing, pickBestCandidate supplies a fallback. A fallback
         // site skips the action choice and the second site search.
         if((settleSpot = MoveScorer.findBestTarget(this, (Intersection)null, true)) == null) {
            fallback = true;
            settleSpot = MoveScorer.pickBestCandidate(this, (Vector)null);
         }

         if(settleSpot != null) {
            int action = -1;
            (plan = new BuildPlanItem(1, this)).setTarget(settleSpot);
            // A positive mark means path steps are needed. Without any route the plan is dropped;
            // otherwise the route becomes its path.
            if(settleSpot.getMark(this.getId()) > 0) {
               Vector roads;
               if((roads = MoveScorer.collectPaths(settleSpot, this, true)).size() == 0) {
                  plan = null;
               } else {
                  plan.setPath(roads);
               }
            }

            // When chooseAction returns an action, the plan becomes urgent (300). With a type 1
            // card playable, the path offset is set to 2, which the card check in runTurn tests.
            if(plan != null && !fallback && this.level >= 2 && (action = MoveScorer.chooseAction(this, plan)) != -1) {
               this.tried[action] = true;
               if(this.hasCount(1) && this.needsRefresh()) {
                  plan.setPathOffset(2);
               }
            }

            if(plan != null) {
               plan.setPriority(action != -1?300:buildScore * 10);
               this.plans.addElement(plan);
            }

            Intersection nextSpot = null;
            if(!fallback) {
               // The second site is chosen around the first. Its priority of buildScore*9 keeps it
               // just below an unflagged first site at buildScore*10.
               nextSpot = MoveScorer.findBestTarget(this, settleSpot, true);
            }

            if(nextSpot == null) {
               Vector exclude;
               (exclude = new Vector()).addElement(settleSpot);
               nextSpot = MoveScorer.pickBestCandidate(this, exclude);
            }

            if(nextSpot != null) {
               BuildPlanItem nextPlan;
               (nextPlan = new BuildPlanItem(1, this)).setTarget(nextSpot);
               if(nextSpot.getMark(this.getId()) > 0) {
                  Vector roads;
                  if((roads = MoveScorer.collectPaths(nextSpot, this, true)).size() == 0) {
                     nextPlan = null;
                  } else {
                     nextPlan.setPath(roads);
                  }
               }

               if(nextPlan != null) {
                  nextPlan.setPriority(buildScore * 9);
                  this.plans.addElement(nextPlan);
               }
            }
         }
      }

      Intersection citySpot = MoveScorer.pickBestNeighbor(this);
      if(citySpot != null && this.getDetached().size() != Board.getTradeLimit()) {
         (plan = new BuildPlanItem(2, this)).setTarget(citySpot);
         // City priority: 510 when one point short and city cost is nearly covered. Otherwise its
         // value is compared with the best settlement site as a percentage gain. For example, a
         // site worth 20 and a city worth 30 give 30*100/20-100 = 50. At rank 3 that beats (3-1)*6
         // = 12, so the city gets buildScore*10+5.
         if(missingPoints == 1 && MoveScorer.scoreArray(this, Board.cityCost) <= 1) {
            plan.setPriority(510);
         } else if(settleSpot == null) {
            plan.setPriority(buildScore * 10);
         } else {
            int settleValue = settleSpot.getScore(this.getId());
            int cityValue = citySpot.getScore(this.getId());
            if(game.getGameState() != 0 && citySpot.hasCompletedStone()) {
               cityValue /= 2;
            }

            int gain;
            if((gain = cityValue * 100 / settleValue - 100) > (this.rank - 1) * 6) {
               plan.setPriority(buildScore * 10 + 5);
            } else {
               plan.setPriority(buildScore * 10 - 5);
            }
         }

         this.plans.addElement(plan);
      }

      Intersection anySpot;
      // Only when no other plan exists is a last-resort site added, at the low priority
      // buildScore*5.
      if(this.plans.size() == 0 && (anySpot = MoveScorer.findBestTarget(this, (Intersection)null, false)) != null) {
         (plan = new BuildPlanItem(1, this)).setTarget(anySpot);
         if(anySpot.getMark(this.getId()) > 0) {
            Vector roads;
            if((roads = MoveScorer.collectPaths(anySpot, this, true)).size() == 0) {
               plan = null;
            } else {
               plan.setPath(roads);
            }
         }

         if(plan != null) {
            plan.setPriority(buildScore * 5);
            this.plans.addElement(plan);
         }
      }

      // A card purchase is planned only if no harbor plan was added, cards remain, fewer than two
      // have been picked, and this player's counter plus picked cards of index 4 is under two.
      if(cardScore > 0 && noHarborPlan && game.hasResourceCards() && game.getPickedCount() < 2 && this.counters[4] + game.getPickedResources()[4] < 2) {
         (plan = new BuildPlanItem(4, this)).setPriority(cardScore * 10);
         this.plans.addElement(plan);
      }

      if(roadScore > 0 && this.escape != null && this.path != null) {
         (plan = new BuildPlanItem(3, this)).setTarget(this.escape);
         plan.setPath(this.path);
         plan.setPriority(roadScore * 10);
         this.plans.addElement(plan);
      }

      // These four helpers each add at most one plan, whose fixed priority places it among the
      // scored ones.
      this.addCapturePlan();
      this.addBlockPlan();
      this.addSupportPlan();
      this.addCounterPlan();
      // An extra settlement at the route start is added at 310 when this player's score is 4 or
      // more and evaluateMove rates the spot 10.
      if(this.target != null && this.getScore() >= 4 && MoveScorer.evaluateMove(this.target, this.getId()) == 10 && this.target.canBuildOn(false)) {
         (plan = new BuildPlanItem(1, this)).setTarget(this.target);
         plan.setPriority(310);
         plan.setRoute(-1, 0, true);
         this.plans.addElement(plan);
      }

      // Sorting is what makes element 0 the plan runTurn and updateStrengths act on.
      MoveScorer.sortByKey(this.plans);

      for(int index = 0; index < this.plans.size(); ++index) {
         this.plans.elementAt(index);
      }

   }

   /**
    * Finds another player whose bestValue beats every player's score, skipping the longest road
    * holder. It adds a one-segment plan to occupy the first segment of their best pair that this
    * player can also build on.
    */
   private void addCounterPlan() {
      Board game = GameFlow.getGame();
      int topScore = 0;

      for(int index = 0; index < game.getPlayerCount(); ++index) {
         Entity player;
         if((player = game.getPlayer(index)).getScore() > topScore) {
            topScore = player.getScore();
         }
      }

      int bestValue = topScore;
      Entity leader = null;

      for(int index = 0; index < game.getPlayerCount(); ++index) {
         Entity player;
         // bestValue starts at the top score, so only a player exceeding it can be chosen. The
         // highest one wins.
         if((player = game.getPlayer(index)) != this && game.getLongestRoadHolder() != index && player.found && player.bestValue > bestValue) {
            bestValue = player.bestValue;
            leader = player;
         }
      }

      if(leader != null) {
         boolean urgent = game.computeScore(leader) + 3 >= game.getThreshold();
         Vector roadEdges = Board2.edgesOf(0, this);
         Vector shipEdges = game.canTrade()?Board2.edgesOf(1, this):null;
         Vector segments = leader.bestPair.getSegments();

         for(int index = 0; index < segments.size(); ++index) {
            TrackState segment = (TrackState)segments.elementAt(index);
            if(roadEdges.contains(segment) || shipEdges != null && shipEdges.contains(segment)) {
               BuildPlanItem plan = new BuildPlanItem(3, this);
               Vector single;
               (single = new Vector(1)).addElement(segment);
               plan.setPath(single);
               plan.setTarget(segment.getSlot(0));
               // The block becomes urgent (320) when the leader is within three points of the
               // threshold; otherwise it gets 150.
               plan.setPriority(urgent?320:150);
               this.plans.addElement(plan);
               return;
            }
         }
      }

   }

   /**
    * If this player's own best pair beats every score, its segments become a type 3 plan at 340.
    * This applies only when the pair is short enough and fits the piece limits.
    */
   private void addSupportPlan() {
      if(this.found) {
         Board game = GameFlow.getGame();
         int topScore = 0;
         Entity leader = null;

         for(int index = 0; index < game.getPlayerCount(); ++index) {
            Entity player;
            if((player = game.getPlayer(index)).getScore() > topScore) {
               leader = player;
               topScore = player.getScore();
            }
         }

         if(leader != null && leader != this) {
            // Up to three segments are allowed when the leader is within two points of winning;
            // otherwise two.
            int maxSegments = game.computeScore(leader) + 2 >= game.getThreshold()?3:2;
            int roads = 0;
            int ships = 0;
            Vector segments = this.bestPair.getSegments();

            for(int index = 0; index < segments.size(); ++index) {
               TrackState segment = (TrackState)segments.elementAt(index);
               roads += segment.getState() == 0?1:0;
               ships += segment.getState() == 1?1:0;
            }

            if(roads + this.countSlots(0) <= Board.getBuildLimit() && ships + this.countSlots(1) <= Board.getBuildLimit() && this.bestValue > topScore && this.bestPair.getSegmentCount() <= maxSegments) {
               BuildPlanItem plan;
               (plan = new BuildPlanItem(3, this)).setPath(this.bestPair.getSegments());
               plan.setPriority(340);
               plan.setTarget(this.bestItem);
               this.plans.addElement(plan);
            }
         }
      }

   }

   /**
    * Aims to cut the longest road holder's first chain when that player's total is above threshold
    * minus 3. A settlement spot inside the chain is searched for, first reachable by land (210),
    * then by type 1 pieces only (220).
    */
   private void addBlockPlan() {
      int holder;
      if((holder = GameFlow.getGame().getLongestRoadHolder()) != -1 && holder != this.getId()) {
         Entity leader = GameFlow.getGame().getPlayer(holder);
         if(GameFlow.getGame().getTotalScore(leader) > GameFlow.getGame().getThreshold() - 3) {
            int otherBest = 0;

            for(int index = 0; index < GameFlow.getGame().getPlayerCount(); ++index) {
               if(index != holder) {
                  otherBest = Math.max(otherBest, GameFlow.getGame().getPlayer(index).getScore());
               }
            }

            // margin trims that many nodes from each end of the chain. For example, a lead of 2
            // over a nine-node chain scans indexes 2 through 6.
            int margin = leader.getScore() - otherBest;
            Vector nodes = ((NodeChain)leader.getOptions().firstElement()).getClosedNodes();

            for(int index = margin; index < nodes.size() - margin; ++index) {
               Intersection spot;
               if((spot = (Intersection)nodes.elementAt(index)).canBuildOn(false) && spot.getMark(this.getId()) < 2) {
                  boolean usable = true;
                  Vector roads = null;
                  if(spot.getMark(this.getId()) > 0) {
                     if((roads = MoveScorer.collectPaths(spot, this, true)).size() == 0) {
                        usable = false;
                     } else if(GameFlow.getGame().canTrade()) {
                        usable = MoveScorer.tryAssign(roads, spot, this, false, (int[])null);
                     }
                  }

                  if(usable) {
                     BuildPlanItem plan;
                     (plan = new BuildPlanItem(1, this)).setTarget(spot);
                     if(roads != null) {
                        plan.setPath(roads);
                     }

                     plan.setPriority(210);
                     this.plans.addElement(plan);
                     return;
                  }
               }
            }

            // The second search needs trading and the right to move the robber.
            if(!GameFlow.getGame().canTrade() || !GameFlow.getGame().canMoveRobber(this)) {
               return;
            }

            for(int index = margin; index < nodes.size() - margin; ++index) {
               Intersection spot;
               if((spot = (Intersection)nodes.elementAt(index)).canBuildOn(false) && spot.getMark(this.getId()) < 3) {
                  boolean usable = true;
                  Vector roads = null;
                  if(spot.getMark(this.getId()) > 0) {
                     if((roads = MoveScorer.collectPaths(spot, this, false)).size() != 0) {
                        usable = MoveScorer.tryAssign(roads, spot, this, false, (int[])null);

                        for(int step = 0; step < roads.size(); ++step) {
                           // Any type 0 segment on the route disqualifies the spot, because this
                           // pass plans type 1 pieces only.
                           if(((TrackState)roads.elementAt(step)).getState() == 0) {
                              usable = false;
                              break;
                           }
                        }
                     } else {
                        usable = false;
                     }
                  }

                  if(usable) {
                     BuildPlanItem plan;
                     (plan = new BuildPlanItem(1, this)).setTarget(spot);
                     if(roads != null) {
                        plan.setPath(roads);
                     }

                     // executePlan recognises priority 220 and then lets ships from this player's
                     // own chains be moved.
                     plan.setPriority(220);
                     this.plans.addElement(plan);
                     return;
                  }
               }
            }
         }
      }

   }

   /**
    * Adds a plan at 320 for the first buildable closed node in any chain that evaluateMove rates
    * 10, 1 or 2.
    */
   private void addCapturePlan() {
      for(int chainIndex = 0; chainIndex < this.options.size(); ++chainIndex) {
         Vector nodes = ((NodeChain)this.options.elementAt(chainIndex)).getClosedNodes();

         for(int index = 0; index < nodes.size(); ++index) {
            Intersection spot;
            int evaluation;
            if((spot = (Intersection)nodes.elementAt(index)).canBuildOn(false) && ((evaluation = MoveScorer.evaluateMove(spot, this.getId())) == 10 || evaluation == 1 || evaluation == 2)) {
               BuildPlanItem plan;
               (plan = new BuildPlanItem(1, this)).setTarget(spot);
               plan.setRoute(-1, 0, true);
               plan.setPriority(320);
               this.plans.addElement(plan);
               return;
            }
         }
      }

   }

   /**
    * Builds the plan's path from its last segment back to the first, counting pieces in stepCount.
    * It returns 0 when the loop finishes, 1 when it stopped before anything was placed, 2 after
    * partial progress, and -42 on a state change. Free builds left over go to executeSteps.
    */
   private int executePlan(BuildPlanItem plan) {
      stepCount = 0;
      int freeBuilds = 0;
      int result = 0;
      boolean placed = false;
      boolean trading = GameFlow.getGame().canTrade();
      TrackState last = (TrackState)plan.getPath().lastElement();
      TrackState movable = null;
      int[] kinds = null;
      if(trading) {
         kinds = new int[plan.getPath().size()];
         // With trading on, tryAssign fills kinds with the piece type for each segment. A later
         // change of kind marks where a settlement must be built.
         MoveScorer.tryAssign(plan.getPath(), plan.getTarget(), this, true, kinds);
         // If the final segment is a type 1 piece, one of this player's existing route edges may
         // be moved there instead of building new. A route edge qualifies if it passes the
         // neighbour test at an end of that final segment. It must also lie in none of this
         // player's chains, unless the plan has priority 220.
         if(last.getState() == 1 && !MoveScorer.touchesSpecial(last) && GameFlow.getGame().canMoveRobber(this)) {
            boolean checkChains = plan.getPriority() != 220;
            Vector ships = Board2.getRouteEdges(this);

            search:
            for(int index = 0; index < ships.size(); ++index) {
               TrackState ship = (TrackState)ships.elementAt(index);

               for(int slot = 0; slot < 2; ++slot) {
                  Intersection end = last.getSlot(slot);

                  for(int road = 0; road < 3; ++road) {
                     TrackState neighbour;
                     if((neighbour = end.getRoad(road)) != null && neighbour != ship && neighbour != last && neighbour.getOwner() == this && neighbour.getState() == 1 && !end.hasPlayer() || end.getPlayer() == this) {
                        if(checkChains) {
                           boolean inChain = false;

                           for(int chain = 0; chain < this.options.size(); ++chain) {
                              if(((NodeChain)this.options.elementAt(chain)).getSegments().contains(ship)) {
                                 inChain = true;
                                 break;
                              }
                           }

                           if(inChain) {
                              continue;
                           }
                        }

                        movable = ship;
                        break search;
                     }
                  }
               }
            }
         }
      }

      // A type 1 card grants two free builds. It is played only for an urgent plan, when no
      // single-segment move would do the job, and the final segment is a road or a type 1 piece
      // not on a special spot.
      if(plan.getPriority() >= 300 && (!trading || movable == null || plan.getPath().size() != 1) && this.needsRefresh() && this.hasCount(1) && (!trading || last.getState() == 0 || !MoveScorer.touchesSpecial(last))) {
         GameFlow.sendUnitPacket(this, 1);
         waitForEngine();
         freeBuilds = 2;
      }

      int previousKind = trading?-1:0;
      Intersection node = null;
      // The walk starts at the node walkChain returns. If this player does not hold it, the
      // starting kind comes from how the node is linked, so a kind change on the first segment
      // triggers a settlement.
      if(trading && (node = MoveScorer.walkChain(plan.getPath(), plan.getTarget(), 0)).getPlayer() != this) {
         previousKind = node.isLinkedTo(0, this)?0:1;
      }

      int lastIndex = plan.getPath().size() - 1;

      for(int index = lastIndex; index >= 0; --index) {
         TrackState segment = (TrackState)plan.getPath().elementAt(index);
         int kind = kinds != null?kinds[index]:0;
         // Changing between piece kinds needs a settlement at the junction node. If that is
         // impossible, the method stops: 1 if nothing was placed, 2 if something was.
         if(previousKind != -1 && previousKind != kind) {
            if(!Board.canPlaceSettlement(this) || !node.canBuildOn(false)) {
               if(index == lastIndex && !placed) {
                  return 1;
               }

               return 2;
            }

            GameFlow.sendSlotPacketAlt(node, this, true);
            placed = true;
            waitForEngine();
            if(GameFlow.hasChanged()) {
               return -42;
            }
         }

         // A movable edge is used at most once, for a type 1 segment, when no free build remains
         // or 15 type 1 pieces are already out.
         if(trading && movable != null && kind == 1 && (freeBuilds == 0 || this.countSlots(1) == 15) && MoveScorer.isPreferredLink(this, segment, kind) && !MoveScorer.touchesSpecial(segment)) {
            GameFlow.sendUnitTransfer(movable, this);
            waitForEngine();
            movable = null;
            GameFlow.sendTransferPacket(segment, 1, this, false);
            waitForEngine();
            if(GameFlow.hasChanged()) {
               return -42;
            }
         } else {
            // A segment is skipped only when it cannot be paid for and no free build under the
            // piece limit is left (the build limit for type 0, 15 for type 1). It is also skipped
            // when it is not a preferred link, or when it is a type 1 piece on a special spot.
            if(!Board.canBuildPiece(this, kind, true) && (freeBuilds <= 0 || this.countSlots(kind) >= (kind == 0?Board.getBuildLimit():15)) || !MoveScorer.isPreferredLink(this, segment, kind) || kind != 0 && MoveScorer.touchesSpecial(segment)) {
               result = index == lastIndex && !placed?1:2;
               break;
            }

            // The last argument is true once free builds are used up, so later pieces are sent as
            // paid builds.
            GameFlow.sendTransferPacket(segment, kind, this, freeBuilds <= 0);
            waitForEngine();
            --freeBuilds;
            ++stepCount;
            if(GameFlow.hasChanged()) {
               return -42;
            }
         }

         if(trading) {
            // node moves to the far end of the segment just built, so the next iteration checks
            // the junction there.
            node = segment.otherSlot(node);
            previousKind = kind;
         }
      }

      if(freeBuilds > 0) {
         result = this.executeSteps(freeBuilds, plan, result);
      }

      return result;
   }

   /**
    * Spends count extra builds one at a time. It tries the last segment of a path toward the best
    * site, then a random type 1 edge, then a random type 0 edge. The incoming result is returned
    * unchanged unless the state changes, which gives -42.
    */
   private int executeSteps(int count, BuildPlanItem plan, int result) {
      boolean trading = GameFlow.getGame().canTrade();

      for(; count > 0; --count) {
         Intersection spot;
         if((spot = MoveScorer.findBestTarget(this, plan != null?plan.getTarget():null, true)) == null) {
            Vector exclude = null;
            if(plan != null && plan.getTarget() != null) {
               (exclude = new Vector()).addElement(plan.getTarget());
            }

            spot = MoveScorer.pickBestCandidate(this, exclude);
         }

         TrackState chosen = null;
         int kind = -1;
         Vector roads;
         if(spot != null && spot.getMark(this.getId()) > 0 && (roads = MoveScorer.collectPaths(spot, this, false)).size() != 0) {
            if(trading) {
               MoveScorer.tryAssign(roads, spot, this, false, (int[])null);
               int lastKind;
               // The path's last segment is taken only if its piece kind is still under its limit:
               // the build limit for type 0, 15 for type 1.
               if((lastKind = ((TrackState)roads.lastElement()).getState()) == 0 && this.countSlots(0) < Board.getBuildLimit() || lastKind == 1 && this.countSlots(1) < 15) {
                  chosen = (TrackState)roads.lastElement();
                  kind = lastKind;
               }
            } else if(this.countSlots(0) < Board.getBuildLimit()) {
               chosen = (TrackState)roads.lastElement();
               kind = 0;
            }
         }

         Vector shipEdges;
         if(chosen == null && trading && this.countSlots(1) < 15 && (shipEdges = Board2.edgesOf(1, this)).size() > 0) {
            chosen = (TrackState)shipEdges.elementAt(Board.rng.nextInt(shipEdges.size()));
            kind = 1;
         }

         Vector roadEdges;
         if(chosen == null && this.countSlots(0) < Board.getBuildLimit() && (roadEdges = Board2.edgesOf(0, this)).size() > 0) {
            chosen = (TrackState)roadEdges.elementAt(Board.rng.nextInt(roadEdges.size()));
            kind = 0;
         }

         if(chosen != null && MoveScorer.isPreferredLink(this, chosen, kind) && (kind == 0 || !MoveScorer.touchesSpecial(chosen))) {
            GameFlow.sendTransferPacket(chosen, kind, this, false);
            waitForEngine();
            if(GameFlow.hasChanged()) {
               return -42;
            }
         }
      }

      return result;
   }

   /**
    * With no plans, strength is the baseStats array itself and sensitivity is all zero, so
    * findBestSlot and findWorstSlot both return -1.
    */
   private void updateStrengths() {
      int[] stats = this.baseStats;
      this.strength = this.baseStats;
      this.sensitivity = new int[5];
      if(this.plans.size() != 0) {
         int[] remaining = MoveScorer.subtractArrays(stats, ((BuildPlanItem)this.plans.elementAt(0)).getResources(true));
         this.strength = MoveScorer.clampNonNegative(remaining);
         // sensitivity is the first plan's remainder scaled by 6, plus the surplus over the second
         // plan's resources. The first plan therefore outweighs the second.
         this.sensitivity = MoveScorer.scaleArray(remaining, 6);
         if(this.plans.size() != 1) {
            BuildPlanItem next = (BuildPlanItem)this.plans.elementAt(1);
            int[] secondary = MoveScorer.subtractArrays(this.baseStats, next.getResources(false));
            this.sensitivity = MoveScorer.addArrays(this.sensitivity, secondary);
         }
      }

   }

   /**
    * Answers an offer sent to this player after bringing plans and strengths up to date.
    */
   public final void followRoute(TradeOffer offer) {
      this.rebuildPlans();
      this.updateStrengths();
      TradeOffer reply = this.chooseFollowUp(offer);
      GameFlow.sendOrderPacket(this, reply);
      System.gc();
   }

   /**
    * Returns an empty offer, which the proposer treats as a refusal, for a source whose id is
    * flagged in tried or who is within two points of winning. A positive-scoring offer is accepted
    * as it stands; otherwise buildCandidate may produce a counter-offer. The result is never null.
    */
   private TradeOffer chooseFollowUp(TradeOffer offer) {
      TradeOffer reply = null;
      int sourceId = offer.source.getId();
      if(this.tried[sourceId]) {
         reply = new TradeOffer(this);
      } else if(GameFlow.getGame().computeScore(offer.source) + 2 >= GameFlow.getGame().getThreshold()) {
         reply = new TradeOffer(this);
      } else if(MoveScorer.scoreCandidate(this, offer, this.sensitivity, (TradeOffer)null) > 0) {
         reply = new TradeOffer(this, offer.offeredAmounts, offer.requestedAmounts);
      }

      if(reply == null) {
         reply = MoveScorer.buildCandidate(this, offer, this.sensitivity, this.strength);
      }

      if(reply == null) {
         reply = new TradeOffer(this);
      }

      return reply;
   }

   /**
    * Returns the index of the highest or second-highest positive sensitivity among resources with
    * positive strength, or -1. For example, sensitivity {5,-3,8,0,2} with all strengths positive
    * gives best 2 and second 0.
    */
   private int findBestSlot(boolean first) {
      int bestValue = 0;
      int bestIndex = -1;
      int secondValue = 0;
      int secondIndex = -1;

      for(int index = 0; index < 5; ++index) {
         if(this.sensitivity[index] > 0 && this.strength[index] > 0) {
            if(this.sensitivity[index] > bestValue) {
               secondValue = bestValue;
               secondIndex = bestIndex;
               bestValue = this.sensitivity[index];
               bestIndex = index;
            } else if(this.sensitivity[index] > secondValue) {
               secondValue = this.sensitivity[index];
               secondIndex = index;
            }
         }
      }

      return first?bestIndex:secondIndex;
   }

   /**
    * Same selection for the most negative values, counting only those below -2. For example,
    * {-5,-3,-1,-6,0} gives worst 3 and second 0, and -1 is ignored.
    */
   private int findWorstSlot(boolean first) {
      int worstValue = 0;
      int worstIndex = -1;
      int secondValue = 0;
      int secondIndex = -1;

      for(int index = 0; index < 5; ++index) {
         if(this.sensitivity[index] < -2) {
            if(this.sensitivity[index] < worstValue) {
               secondValue = worstValue;
               secondIndex = worstIndex;
               worstValue = this.sensitivity[index];
               worstIndex = index;
            } else if(this.sensitivity[index] < secondValue) {
               secondValue = this.sensitivity[index];
               secondIndex = index;
            }
         }
      }

      return first?worstIndex:secondIndex;
   }

   /**
    * Puts the whole amount into the resource with the lowest sensitivity according to indexOfMin.
    * quiet skips both waits, so the caller must not rely on the packet having been handled.
    */
   public final void applyWithFlags(int amount, boolean quiet, boolean announce) {
      if(!quiet) {
         waitForEngine();
      }

      this.updateStrengths();
      int slot = MoveScorer.indexOfMin(this.sensitivity, false);
      int[] amounts = new int[5];
      amounts[slot] = amount;
      if(announce) {
         GameFlow.sendCostPacket(this, amount);
      }

      GameFlow.sendDiscountPacket(this, amounts);
      if(!quiet) {
         waitForEngine();
      }

      System.gc();
   }

   public final void removeValue(int amount) {
      this.applyWithFlags(amount, true, false);
   }

   /**
    * Like the other queueing entry points below, this only schedules a PlanBuilder step; nothing
    * happens until GameFlow runs it.
    */
   public final void applyValue(int amount) {
      PlanBuilder builder;
      (builder = new PlanBuilder(this)).startSub(amount);
      GameFlow.queueStep(builder);
   }

   public final void accept(TradeOffer offer) {
      PlanBuilder builder;
      (builder = new PlanBuilder(this)).startTrade(offer);
      GameFlow.queueStep(builder);
   }

   /**
    * Picks amount units to give up. First, rounds take one unit of each resource held above the
    * first plan's full needs, then above its reduced needs. The rest comes from the lowest-valued
    * resources. For example, with amount 3, stats {3,1,0,2,0} and a need of {1,1,0,1,0}, round one
    * picks resources 0 and 3 and round two picks resource 0 again, giving {2,0,0,1,0}.
    */
   public final int[] distributeTargets(int amount) {
      waitForEngine();
      this.rebuildPlans();
      this.updateStrengths();
      int[] picked = new int[5];
      int count = 0;
      if(this.plans.size() > 0) {
         BuildPlanItem first = (BuildPlanItem)this.plans.firstElement();

         for(int pass = 0; pass < 2 && count < amount; ++pass) {
            int[] needed = first.getResources(pass == 0);

            for(int round = 0; round < amount && count < amount; ++round) {
               boolean progressed = false;

               for(int resource = 0; resource < 5 && count < amount; ++resource) {
                  if(this.getStat(resource) - picked[resource] > needed[resource]) {
                     ++picked[resource];
                     ++count;
                     progressed = true;
                  }
               }

               if(!progressed) {
                  break;
               }
            }
         }
      }

      if(count < amount) {
         int[] values = this.computeValues();
         int[] order = new int[5];

         // Selection sort that fills order from the back, so order[0] ends up as the lowest-valued
         // resource. On ties the lower index is ranked higher.
         for(int rankIndex = 0; rankIndex < 5; ++rankIndex) {
            int top = 0;

            for(int resource = 1; resource < 5; ++resource) {
               if(values[resource] > values[top]) {
                  top = resource;
               }
            }

            order[4 - rankIndex] = top;
            values[top] = -1;
         }

         for(int rankIndex = 0; rankIndex < 5 && count < amount; ++rankIndex) {
            int spare = this.baseStats[order[rankIndex]] - picked[order[rankIndex]];

            for(int taken = 0; taken < spare && count < amount; ++count, ++taken) {
               ++picked[order[rankIndex]];
            }
         }
      }

      GameFlow.sendResourcePacket(this, picked);
      waitForEngine();
      System.gc();
      return picked;
   }

   public final boolean isAwaitingTrade() {
      return this.phase == 3;
   }

   /**
    * Decides whether to play a type 4 card, and only when one is playable. Reasons include army
    * holdings level with the holder or the next players, a pirate threat, cards scoring above
    * roads and builds late in setup, and the robber costing 5 or more production. It also holds
    * when a reachable victim keeps half their cards in the worst resource.
    */
   private boolean wantsRetreat() {
      Board game;
      Vector nextPlayers = (game = GameFlow.getGame()).getNextPlayers();
      boolean wants = false;
      if(this.hasCount(4) && this.needsRefresh()) {
         Entity armyHolder = null;
         if(game.getLargestArmyHolder() != -1) {
            armyHolder = game.getPlayer(game.getLargestArmyHolder());
         }

         if(armyHolder != this) {
            if(armyHolder != null) {
               if(armyHolder.getFourCount() == this.getFourCount()) {
                  wants = true;
               }
            } else if(this.getFourCount() == 2 || this.counters[4] > 2) {
               wants = true;
            }
         } else if(armyHolder == this) {
            for(int index = 0; index < nextPlayers.size(); ++index) {
               Entity player;
               if((player = (Entity)nextPlayers.elementAt(index)).getFourCount() == this.getFourCount()) {
                  wants = true;
                  break;
               }
            }
         }

         if(!wants) {
            wants = this.isUnderThreat();
         }

         if(!wants) {
            int roadScore = MoveScorer.scoreN(this);
            int cardScore = MoveScorer.scoreX(this);
            int buildScore = MoveScorer.scoreD(this);
            if(cardScore > roadScore && cardScore > buildScore && game.getSetupRound() >= 6 && game.getLargestArmyHolder() != -1) {
               wants = true;
            }
         }

         Hex robber;
         if(!wants && (robber = game.getBoard().getRobber()).type >= 0 && robber.getProduction(this) >= 5) {
            wants = true;
         }

         Entity victim;
         int worst;
         // The shift doubles the victim's stock of the worst resource. For example, 3 of 6 cards
         // gives 6 >= 6, which is enough.
         if(!wants && (victim = this.pickBestTarget(filterReachable(game.findLandHexes(this, false), game.getPlayers(), true))) != null && victim.sumStats() > 0 && (worst = this.findWorstSlot(true)) != -1 && victim.getStat(worst) << 1 >= victim.sumStats()) {
            wants = true;
         }
      }

      return wants;
   }

   /**
    * Moves the pirate when isUnderThreat holds, otherwise the robber, then takes from the chosen
    * victim. It always targets some hex, falling back to random or starting hexes when no victim
    * is found.
    */
   public final void performEscape() {
      Board game = GameFlow.getGame();
      waitForEngine();
      Entity victim;
      Hex hex;
      if(this.isUnderThreat()) {
         Vector waterHexes = game.findWaterHexes(this, false);
         Entity chosen = this.pickBestTarget(filterReachable(waterHexes, game.getNextPlayers(), false));
         victim = chosen;
         Hex found;

         search:
         {
            if(chosen != null) {
               Vector edges;
               // The victim's route edges are scanned from a random start, wrapping with the
               // modulo, for a neighbouring water hex. The next fallback is a type -2 hex next to
               // one of the victim's fields, and the last is any type -2 hex, again from a random
               // start.
               if(!(edges = Board2.getRouteEdges(chosen)).isEmpty()) {
                  int size = edges.size();
                  int start = Board.rng.nextInt(size);

                  for(int index = start; index < start + size; ++index) {
                     TrackState edge = (TrackState)edges.elementAt(index % size);

                     for(int slot = 0; slot < 2; ++slot) {
                        Hex link = edge.getLink(slot);
                        if(waterHexes.contains(link)) {
                           found = link;
                           break search;
                        }
                     }
                  }
               }

               for(int index = 0; index < waterHexes.size(); ++index) {
                  Hex candidate;
                  if((candidate = (Hex)waterHexes.elementAt(index)).type == -2 && candidate.hasFieldOf(chosen)) {
                     found = candidate;
                     break search;
                  }
               }
            }

            Hex pick = null;
            int size = waterHexes.size();
            int start = Board.rng.nextInt(size);

            for(int index = start; index < size + start; ++index) {
               Hex candidate;
               if((candidate = (Hex)waterHexes.elementAt(index % size)).type == -2) {
                  pick = candidate;
                  break;
               }
            }

            found = pick;
         }

         hex = found;
      } else {
         Vector landHexes;
         if((landHexes = game.findLandHexes(this, false)).isEmpty()) {
            landHexes = game.findLandHexes(this, true);
         }

         Vector reachable = filterReachable(landHexes, game.getNextPlayers(), true);
         if((victim = this.pickBestTarget(reachable)) != null) {
            // If this player is picked as the victim, the robber goes to its own hex with the
            // lowest threat sum, so it harms this player least.
            if(victim == this) {
               Vector self = new Vector();
               self.addElement(this);
               Hex safest = null;
               int lowest = 999;

               for(int index = 0; index < landHexes.size(); ++index) {
                  Hex candidate;
                  int threat;
                  if((candidate = (Hex)landHexes.elementAt(index)).hasFieldOf(this) && (threat = MoveScorer.sumThreatScore(candidate, self, this.file)) < lowest) {
                     lowest = threat;
                     safest = candidate;
                  }
               }

               hex = safest;
            } else {
               hex = this.pickBestMove(victim, landHexes, reachable);
            }
         } else if(landHexes.isEmpty()) {
            // With no land hex at all, the robber stays where it is only if its type is -1;
            // otherwise it returns to the starting hex.
            if((hex = game.getBoard().getRobber()).type != -1) {
               hex = game.getBoard().pickStartRobber();
            }
         } else {
            hex = (Hex)landHexes.elementAt(Board.rng.nextInt(landHexes.size()));
         }
      }

      GameFlow.sendTargetPacket(this, hex, hex.type == -2);
      waitForEngine();
      if(victim != null && victim != this) {
         Entity robbed = victim;
         // A victim with no cards is replaced by another owner on the hex who has some. Edge
         // owners are checked for a type -2 hex, corner players otherwise.
         if(victim.sumStats() == 0) {
            if(hex.type == -2) {
               for(int index = 0; index < 6; ++index) {
                  TrackState edge;
                  if((edge = hex.getVertex(index)) != null && edge.getState() == 1 && edge.getOwner() != null && edge.getOwner() != this && edge.getOwner() != victim && edge.getOwner().sumStats() > 0) {
                     robbed = edge.getOwner();
                     break;
                  }
               }
            } else {
               for(int index = 0; index < 6; ++index) {
                  Intersection corner;
                  if((corner = hex.getField(index)) != null && corner.getPlayer() != null && corner.getPlayer() != this && corner.getPlayer() != victim && corner.getPlayer().sumStats() > 0) {
                     robbed = corner.getPlayer();
                     break;
                  }
               }
            }
         }

         if(game.canEndTurn(robbed)) {
            GameFlow.sendRandomTargets(this, robbed);
            waitForEngine();
         }
      }

      System.gc();
   }

   /**
    * Works only when trading is allowed. For each player it rates ship chain ends at or away from
    * the pirate as 0, 1 or 2. A null pirate leaves every rating 0.
    */
   private boolean isUnderThreat() {
      Board game;
      if((game = GameFlow.getGame()).canTrade()) {
         int[] inside = new int[game.getPlayerCount()];
         int[] outside = new int[game.getPlayerCount()];
         Hex pirate = game.getBoard().getPirate();

         for(int index = 0; index < game.getPlayerCount() && pirate != null; ++index) {
            Entity player;
            if((player = game.getPlayer(index)) == this) {
               int threat;

               scan:
               {
                  int planned = 0;

                  for(int planIndex = 0; planIndex < this.plans.size(); ++planIndex) {
                     BuildPlanItem plan;
                     if((plan = (BuildPlanItem)this.plans.elementAt(planIndex)).getType() == 1) {
                        Vector segments = plan.getPath();
                        if(segments != null) {
                           for(int step = 0; step < segments.size(); ++step) {
                              TrackState segment;
                              // A planned type 1 segment next to the pirate raises this player's
                              // own rating. A segment on the 250-priority plan makes it 2 at once.
                              if((segment = (TrackState)segments.elementAt(step)).getState() == 1 && pirate.hasVertex(segment)) {
                                 if(plan.getPriority() == 250) {
                                    threat = 2;
                                    break scan;
                                 }

                                 planned = 1;
                              }
                           }
                        }
                     }
                  }

                  threat = Math.max(planned, countThreats(this, pirate, false));
               }

               inside[index] = threat;
            } else {
               inside[index] = countThreats(player, pirate, false);
               outside[index] = countThreats(player, pirate, true);
            }
         }

         Hex robber;
         // When the robber already sits on this player's field, only a rating of 2 counts.
         // Otherwise any own exposure counts, as does a rival whose threats all lie away from the
         // pirate, or a rival rated 1 inside and 2 outside.
         if((robber = game.getBoard().getRobber()).hasFieldOf(this) && inside[this.getId()] == 2) {
            return true;
         }

         if(!robber.hasFieldOf(this)) {
            if(inside[this.getId()] != 0) {
               return true;
            }

            int highestInside = 0;
            int highestOutside = 0;

            for(int index = 0; index < inside.length; ++index) {
               if(index != this.getId()) {
                  highestInside = Math.max(highestInside, inside[index]);
                  highestOutside = Math.max(highestOutside, outside[index]);
               }
            }

            if(highestInside == 0 && highestOutside > 0) {
               return true;
            }

            if(highestInside == 1 && highestOutside == 2) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Checks each chain's first and last segment for a type 1 piece with no player at either end.
    * It returns 2 for a strong chain and 1 for a short one. A chain is strong when its length plus
    * 3 beats the longest road holder's score and it has more than two segments. For example,
    * length 3 against a score of 5 gives 2.
    */
   private static int countThreats(Entity player, Hex hex, boolean outside) {
      Board game;
      int holder = (game = GameFlow.getGame()).getLongestRoadHolder();
      int longest = 0;
      if(holder != -1) {
         longest = game.getPlayer(holder).getScore();
      }

      Vector chains = player.getOptions();

      for(int index = 0; index < chains.size(); ++index) {
         NodeChain chain;
         int length = (chain = (NodeChain)chains.elementAt(index)).getSegmentCount();
         TrackState first = chain.getFirstSegment();
         TrackState last = chain.getLastSegment();
         boolean strong = length + 3 > longest && length > 2;
         // The XOR selects segments next to the hex when outside is false and away from it when
         // outside is true.
         if(first.getState() == 1 && !first.getSlot(0).hasPlayer() && !first.getSlot(1).hasPlayer() && hex.hasVertex(first) ^ outside) {
            return strong?2:1;
         }

         if(last.getState() == 1 && !last.getSlot(0).hasPlayer() && !last.getSlot(1).hasPlayer() && hex.hasVertex(last) ^ outside) {
            return strong?2:1;
         }
      }

      return 0;
   }

   /**
    * Returns each player who touches at least one hex, listed once in player order. touching
    * checks fields, otherwise vertices.
    */
   private static Vector filterReachable(Vector hexes, Vector players, boolean touching) {
      Vector result = new Vector();

      for(int index = 0; index < players.size(); ++index) {
         Entity player = (Entity)players.elementAt(index);

         for(int hexIndex = 0; hexIndex < hexes.size(); ++hexIndex) {
            Hex hex = (Hex)hexes.elementAt(hexIndex);
            if(touching && hex.hasFieldOf(player) || !touching && hex.hasVertexOf(player)) {
               result.addElement(player);
               break;
            }
         }
      }

      return result;
   }

   /**
    * Prefers players one, two or three points below the threshold, taking the closest band first.
    * For example, with threshold 10 it tries 9, then 8, then 7. Failing that, among players within
    * one point of the top score, it takes the one holding the largest share of resource maxIndex,
    * scaled to 36. For example, 3 of 9 cards gives 12.
    */
   private Entity pickBestTarget(Vector players) {
      Vector picks = new Vector(4);
      if(!players.isEmpty()) {
         Board game;
         int threshold;
         int score = (threshold = (game = GameFlow.getGame()).getThreshold()) - 1;

         while(score > threshold - 4 && picks.isEmpty()) {
            picks = game.playersWithScore(score, players);
            --score;
         }

         if(picks.isEmpty()) {
            this.computeValues();
            int topScore = 0;

            for(int index = 0; index < players.size(); ++index) {
               topScore = Math.max(topScore, game.computeScore((Entity)players.elementAt(index)));
            }

            int resource = this.maxIndex();
            Entity best = null;
            int bestShare = 0;

            for(int index = 0; index < players.size(); ++index) {
               Entity player = (Entity)players.elementAt(index);
               if(game.computeScore(player) >= topScore - 1) {
                  if(best == null) {
                     best = player;
                     bestShare = 0;
                     if(player.sumStats() > 0) {
                        bestShare = player.getStat(resource) * 36 / player.sumStats();
                     }
                  } else {
                     int share;
                     if(player.sumStats() > 0 && (share = player.getStat(resource) * 36 / player.sumStats()) > bestShare) {
                        best = player;
                        bestShare = share;
                     }
                  }
               }
            }

            picks.addElement(best);
         }

         if(picks.isEmpty()) {
            picks = game.filterThreats(2, players, this);
         }
      }

      // When more than one player ties, the target is picked at random.
      return !picks.isEmpty()?(Entity)picks.elementAt(Board.rng.nextInt(picks.size())):null;
   }

   /**
    * Returns the victim's hex with the highest positive threat sum, or null when none scores above
    * zero.
    */
   private Hex pickBestMove(Entity victim, Vector hexes, Vector players) {
      Hex best = null;
      int bestScore = 0;

      for(int index = 0; index < hexes.size(); ++index) {
         Hex hex;
         int score;
         if((hex = (Hex)hexes.elementAt(index)).hasFieldOf(victim) && (score = MoveScorer.sumThreatScore(hex, players, this.file)) > bestScore) {
            bestScore = score;
            best = hex;
         }
      }

      return best;
   }

   private boolean hasAnyTried() {
      for(int index = 0; index < GameFlow.getGame().getPlayerCount(); ++index) {
         if(this.tried[index]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Last action of a turn: plans are cleared and rebuilt, a type 4 card and a robber move are
    * made if wanted, then the clear packet is sent.
    */
   public final void runFinalMove() {
      GameFlow.clearPlans();
      this.rebuildPlans();
      this.updateStrengths();
      if(this.wantsRetreat()) {
         GameFlow.sendUnitPacket(this, 4);
         // If playing the card changed the game state, the clear packet is not sent.
         if(GameFlow.hasChanged()) {
            return;
         }

         this.performEscape();
      }

      GameFlow.sendClearPacket(this);
      System.gc();
   }

   /**
    * Adds up every other player's stock per resource. When filtered is set, a planner's resource
    * counts only if that planner's sensitivity for it is positive.
    */
   private int[] sumOtherValues(boolean filtered) {
      Board game = GameFlow.getGame();
      int[] totals = new int[5];

      for(int index = 0; index < game.getPlayerCount(); ++index) {
         Entity player;
         if((player = game.getPlayer(index)) != this) {
            Planner planner = null;
            if(filtered && player.getType() == 1) {
               planner = (Planner)player;
            }

            for(int resource = 0; resource < 5; ++resource) {
               if(planner == null || planner.sensitivity[resource] > 0) {
                  totals[resource] += player.getStat(resource);
               }
            }
         }
      }

      return totals;
   }

   public final void deactivate() {
      // Phase 2 makes the next runTurn call resolve the pending trade replies.
      this.phase = 2;
   }

   /**
    * Busy-waits, yielding the thread, until GameFlow reports no pending tasks. Each packet send is
    * followed by this so that the next decision reads the updated state.
    */
   private static void waitForEngine() {
      while(GameFlow.hasPendingTasks()) {
         Thread.yield();
      }

   }

   public final void prepare() {
      PlanBuilder builder;
      (builder = new PlanBuilder(this)).startRoll();
      GameFlow.queueStep(builder);
   }

   public final void activate() {
      PlanBuilder builder;
      (builder = new PlanBuilder(this)).startMove();
      GameFlow.queueStep(builder);
   }

   /**
    * Spends two free builds along the first plan that has a path. If no plan has one, the null
    * plan makes executeSteps pick targets by itself.
    */
   public final void clearState() {
      this.rebuildPlans();
      BuildPlanItem chosen = null;

      for(int index = 0; index < this.plans.size(); ++index) {
         BuildPlanItem plan;
         if((plan = (BuildPlanItem)this.plans.elementAt(index)).getPath() != null && plan.getPath().size() > 0) {
            chosen = plan;
            break;
         }
      }

      this.executeSteps(2, chosen, 1);
   }

   public final void finish() {
      PlanBuilder builder;
      (builder = new PlanBuilder(this)).startSetup();
      GameFlow.queueStep(builder);
   }

   public final void applyFlag(int amount, boolean flag) {
      PlanBuilder builder;
      (builder = new PlanBuilder(this)).startWith(amount, flag);
      GameFlow.queueStep(builder);
   }

   public final void refresh() {
      PlanBuilder builder;
      (builder = new PlanBuilder(this)).startEnd();
      GameFlow.queueStep(builder);
   }

   /**
    * Scores each offered tile by its corners. Occupied corners add diceOdds for rivals and
    * subtract it for this player, doubled when the corner is visited. For example, odds of 5 with
    * one rival, one visited rival and one own corner give 5+10-5 = 10. The top score wins, with
    * the first one kept on ties.
    */
   public final void attachTo(Hex hex) {
      Vector tiles = GameFlow.getGame().getBoard().chooseTiles(this, hex);
      Hex best = null;
      int bestScore = -999;

      for(int index = 0; index < tiles.size(); ++index) {
         Hex tile = (Hex)tiles.elementAt(index);
         int odds = Board.diceOdds[tile.getState()];
         int score = 0;

         for(int vertex = 0; vertex < 6; ++vertex) {
            Intersection corner;
            if((corner = tile.getField(vertex)).hasPlayer()) {
               int value = odds;
               if(corner.getPlayer() == this) {
                  value = -value;
               }

               if(corner.isVisited()) {
                  value <<= 1;
               }

               score += value;
            }
         }

         if(score > bestScore) {
            best = tile;
            bestScore = score;
         }
      }

      GameFlow.sendMovePacket(this, best, hex);
   }

   public final boolean isFlagged() {
      return this.flagged;
   }

   public final void setFlagged(boolean flagged) {
      this.flagged = flagged;
   }

   /**
    * Four fifths of the sum of values, using integer division. For example, a sum of 12 gives 48/5
    * = 9.
    */
   public final int computeBaseValue() {
      int sum = 0;

      for(int index = 0; index < 5; ++index) {
         sum += this.values[index];
      }

      return (sum << 2) / 5;
   }

   /**
    * Starts at 3. Game state 2 adds 1, state 3 adds 1 only for kind 1, state 4 adds 2, and a rank
    * above 3 adds 1. For example, state 4 at rank 5 costs 6.
    */
   public final int getCost(int kind) {
      int cost = 3;
      switch(GameFlow.getGame().getGameState()) {
      case 2:
         ++cost;
         break;
      case 3:
         if(kind == 1) {
            ++cost;
         }
         break;
      case 4:
         ++cost;
         ++cost;
         break;
      default:
         break;
      }

      if(this.rank > 3) {
         ++cost;
      }

      return cost;
   }

   /**
    * Adds 7 to the base costs at indexes 1 to 3 for side 1, or at 0 and 4 for side 2. With trading
    * on, side 2 instead adds 6 at index 0 and another 6 at index 3.
    */
   public final int[] computeCosts() {
      int[] costs = super.computeCosts();
      if(this.side == 1) {
         costs[2] += 7;
         costs[3] += 7;
         costs[1] += 7;
      } else if(this.side == 2) {
         costs[4] += 7;
         costs[0] += 7;
         if(GameFlow.getGame().canTrade()) {
            --costs[0];
            costs[3] += 6;
         }
      }

      return costs;
   }
}
