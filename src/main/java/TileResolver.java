/*
 * Walks the connected features of a tile across the board and turns each walk into a SlotSnapshot
 * of per-group points. All walk state is static and shared: resetState clears it before each
 * feature, visitCell gathers tiles, effects, chain counts and completeness, and buildResult scores
 * from that state. Cells are marked dirty as they are visited, so a feature is walked once per
 * refresh. processBoard pushes an owner id through features. findPlayableCells lists ports whose
 * feature carries no attached effect. The collect methods either queue dialogs, when there is no
 * scorer, or feed a PlacementScorer. setGroupCount must run first, because resetState and
 * addEffect index groupScores.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class TileResolver {
   private static boolean busy = false;
   /**
    * Effects found during one walk; addEffect also adds each effect's state value to groupScores
    * under its attachment's slot.
    */
   private static Vector pendingEffects = new Vector();
   private static byte cellType;
   /**
    * chainCount counts visited cells whose group is not -1, and lastColor keeps the group of the
    * last one.
    */
   private static int chainCount = 0;
   private static byte lastColor;
   private static int visitCount = 0;
   private static Vector visitedCells = new Vector();
   /**
    * Set true by each reset and cleared when the walk meets a missing cell or a cell with no next
    * link.
    */
   private static boolean fullMatch = false;
   private static Vector selectedCells = new Vector();
   private static int[] groupScores;

   public static void setGroupCount(int n) {
      groupScores = new int[n];
   }

   private static void resetState() {
      pendingEffects.removeAllElements();
      cellType = -1;
      chainCount = 0;
      lastColor = -1;
      pendingEffects.removeAllElements();
      visitedCells.removeAllElements();
      visitCount = 0;
      selectedCells.removeAllElements();
      fullMatch = true;

      for(int i = 0; i < groupScores.length; ++i) {
         groupScores[i] = 0;
      }

      SessionManager.getGame().clearGroupFlags();
   }

   public static void processBoard(RoutingCell tile, boolean announce) {
      SessionManager.getGame().refreshPieces();
      // The mapped type indexes Tables.pointGroups; each group lists the ports of one feature on
      // this tile.
      int shape = RoutingCell.mapType(tile.getType());

      for(int group = 0; group < Tables.pointGroups[shape].length; ++group) {
         int[] ports = Tables.pointGroups[shape][group];
         Integer ownerId = null;

         for(int i = 0; i < ports.length; ++i) {
            BoardCell cell = tile.getPort(ports[i]);
            // The owner id comes from the first port of each group, and visitCell writes it into
            // every connected cell.
            if (i == 0) {
               ownerId = cell.getValue();
            }

            if (cell != null && !cell.dirty) {
               resetState();
               cellType = cell.getType();
               visitCell(cell, false, ownerId, announce);
            }

            // fullMatch still holds the result of the latest walk, including a walk from an
            // earlier port when this port was already dirty.
            if (fullMatch) {
               SessionManager.getGame().applyIdFlag(ownerId, fullMatch);
            }
         }
      }

      if (announce && SessionManager.isExtraBasePiece()) {
         // Only ports 0 to 11 are checked here; type-4 cells with a next link are passed to
         // recordResult.
         for(int port = 0; port < 12; ++port) {
            BoardCell cell = tile.getPort(port);
            if (cell != null && cell.getType() == 4 && cell.getNext() != null) {
               SessionManager.getGame().recordResult(cell, shape);
            }
         }
      }

   }

   public static int[] findPlayableCells(RoutingCell tile, Hand hand, boolean withNone, boolean removeTile) {
      // The tile is connected with the hand first, so the walks see it; with removeTile it is
      // taken off again before returning.
      SessionManager.getGame().connect(tile, hand, -1, false);
      Vector playable = new Vector();
      SessionManager.getGame().refreshPieces();

      for(int port = 0; port <= 12; ++port) {
         BoardCell cell = tile.getPort(port);
         if (cell != null && cell.getData() != null && !cell.dirty) {
            // Type-2 cells count as playable without a walk.
            if (cell.getType() == 2) {
               playable.addElement(new Integer(port));
            } else {
               resetState();
               cellType = cell.getType();
               if (cellType != 2) {
                  SessionManager.getGame().refreshPieces();
                  // With stopAtFollower true, visitCell returns false at the first cell whose
                  // effect has an attachment, so a port is playable only when its whole feature
                  // has none.
                  if (visitCell(cell, true, null, false)) {
                     playable.addElement(new Integer(port));
                  }
               }
            }
         }
      }

      int count = playable.size();
      // Example: with playable ports 3 and 7 and withNone set, the result is {-1, 3, 7}.
      if (withNone) {
         ++count;
      }

      int[] result = new int[count];
      int pos = 0;
      if (withNone) {
         result[pos++] = -1;
      }

      for(int i = 0; i < playable.size(); result[pos++] = (Integer)playable.elementAt(i++)) {
      }

      if (removeTile) {
         SessionManager.getGame().removePiece(tile, true);
      }

      return result;
   }

   public static void collectBoardEffects(RoutingCell tile) {
      // isBusy reports true for the whole pass.
      busy = true;
      collectNeighbourEffects(tile, null);
      busy = false;
   }

   public static void collectEffects(RoutingCell tile, PlacementScorer scorer) {
      busy = true;
      collectNeighbourEffects(tile, scorer);
      SessionManager.getGame().refreshPieces();
      // A null scorer means results go out as dialogs; otherwise each snapshot goes to the scorer
      // with category 0 for the tile and its neighbours, 1 for this pass and 2 for the next.
      boolean announce = scorer == null;
      BoardCell[] cells = SessionManager.getGame().collectSuitable(false);

      int i;
      SlotSnapshot snapshot;
      for(i = 0; i < cells.length; ++i) {
         BoardCell cell;
         // complete is false in this pass, so buildResult yields a snapshot only for features that
         // are still open.
         if ((cell = cells[i]).getType() == 2) {
            snapshot = chainFrom(cell, false, announce);
         } else {
            snapshot = resolveSingle(cell, false, announce);
         }

         if (!announce) {
            scorer.accumulate(snapshot, 1);
         }
      }

      SessionManager.getGame().refreshPieces();
      cells = SessionManager.getGame().collectSuitable(true);

      for(i = 0; i < cells.length; ++i) {
         BoardCell cell = cells[i];
         if (!cell.dirty) {
            resetState();
            cellType = cell.getType();
            visitCell(cell, false, null, false);
            fullMatch = false; // a field is never complete: a closed one scores at the end too
            SessionManager.getGame().matchPieces(selectedCells, visitedCells);
            // With fullMatch forced false and complete false, buildResult's check passes whenever
            // effects were found.
            snapshot = buildResult(false, announce);
         } else {
            snapshot = null;
         }

         if (!announce) {
            scorer.accumulate(snapshot, 2);
         }
      }

      busy = false;
   }

   private static void collectNeighbourEffects(RoutingCell tile, PlacementScorer scorer) {
      SessionManager.getGame().refreshPieces();
      boolean announce = scorer == null;

      // Covers the 3x3 block around the tile, the tile itself included.
      for(int x = tile.x - 1; x <= tile.x + 1; ++x) {
         for(int y = tile.y - 1; y <= tile.y + 1; ++y) {
            RoutingCell neighbour = SessionManager.getGame().findPieceAt(x, y);
            if (neighbour != null) {
               BoardCell cloister = neighbour.getPort(12);
               if (cloister != null && cloister.getValidData() != null) {
                  if (cloister.getType() == 2) {
                     SlotSnapshot snapshot = chainFrom(cloister, true, announce);
                     if (!announce) {
                        scorer.accumulate(snapshot, 0);
                     }
                  }
               }
            }
         }
      }

      // Then all 13 ports of the tile, with complete true, so only finished features yield a
      // snapshot.
      for(int port = 0; port <= 12; ++port) {
         BoardCell cell = tile.getPort(port);
         SlotSnapshot snapshot = resolveSingle(cell, true, announce);
         if (!announce) {
            scorer.accumulate(snapshot, 0);
         }
      }

   }

   private static void addEffect(ItemState effect) {
      pendingEffects.addElement(effect);
      // Example: an effect with slot 1 and state 2 adds 2 to groupScores[1].
      groupScores[effect.getAttachment().getSlot()] += effect.getState();
   }

   private static boolean collectSelection(BoardCell cell) {
      // Only checked type-1 cells count; the method returns true even when the id is null or the
      // cell was already dirty.
      if (cell != null && cell.getType() == 1 && cell.isChecked()) {
         Integer ownerId;
         if ((ownerId = cell.getValue()) != null && !cell.dirty) {
            cell.dirty = true;
            Enumeration ids = selectedCells.elements();
            boolean isNew = true;

            // Linear scan, so each owner id is stored once.
            for(Object id; ids.hasMoreElements() && isNew; isNew = !ownerId.equals(id)) {
               id = ids.nextElement();
            }

            if (isNew) {
               selectedCells.addElement(ownerId);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private static SlotSnapshot chainFrom(BoardCell cell, boolean complete, boolean announce) {
      if (cell == null) {
         fullMatch = false;
         return null;
      } else {
         resetState();
         cellType = cell.getType();
         ItemState effect;
         if ((effect = cell.getValidData()) == null) {
            return null;
         } else {
            addEffect(effect);

            RoutingCell tile;
            // Counts the tiles present in the 3x3 block around the cell's owner. Example: 6 of 9
            // present gives visitCount 6 and fullMatch false.
            for(int x = (tile = cell.getOwner()).x - 1; x <= tile.x + 1; ++x) {
               for(int y = tile.y - 1; y <= tile.y + 1; ++y) {
                  RoutingCell neighbour;
                  if ((neighbour = SessionManager.getGame().findPieceAt(x, y)) != null) {
                     ++visitCount;
                     visitedCells.addElement(neighbour);
                  }
               }
            }

            // complete only when all nine surrounding tiles are present
            fullMatch = visitCount == 9;
            return buildResult(complete, announce);
         }
      }
   }

   private static SlotSnapshot resolveSingle(BoardCell cell, boolean complete, boolean announce) {
      // Type-4 cells are skipped; types 2 and 3 are reset but produce no result.
      if (cell != null && !cell.dirty && cell.getType() != 4) {
         resetState();
         cellType = cell.getType();
         if (cellType != 3 && cellType != 2) {
            visitCell(cell, false, null, false);
            return buildResult(complete, announce);
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   private static boolean visitCell(BoardCell cell, boolean stopAtFollower, Integer ownerId, boolean announce) {
      if (cell == null) {
         // A missing cell leaves the feature open; returning true lets the walk go on.
         fullMatch = false;
         return true;
      } else if (cell.dirty) {
         return true;
      } else {
         // Marked before recursing, so cycles in the links end.
         cell.dirty = true;
         if (ownerId != null) {
            // While announcing with the extra base piece, a linked type-4 cell has its old key
            // replaced by the new owner id in the game.
            if (announce && SessionManager.isExtraBasePiece() && cell.getNext() != null && cell.getType() == 4) {
               SessionManager.getGame().replaceKey(cell.getValue().intValue(), ownerId.intValue());
            }

            cell.setValue(ownerId, announce);
         }

         // Tallies are kept only when the walk neither stops at effects nor spreads an owner id.
         if (!stopAtFollower && ownerId == null) {
            if (cell.getType() == 3) {
               // Type-3 cells collect the checked type-1 cells on both sides of them.
               collectSelection(cell.getOwner().findNeighborPort(cell, -1));
               collectSelection(cell.getOwner().findNeighborPort(cell, 1));
            } else {
               // The owner's marked flag makes each tile count once in visitCount, even when
               // several of its cells are visited.
               if (!cell.getOwner().marked) {
                  cell.getOwner().marked = true;
                  ++visitCount;
                  visitedCells.addElement(cell.getOwner());
               }

               if (cell.getGroup() != -1) {
                  lastColor = cell.getGroup();
                  ++chainCount;
               }
            }
         }

         ItemState effect;
         if ((effect = cell.getValidData()) != null && effect.getAttachment() != null) {
            addEffect(effect);
            if (stopAtFollower) {
               return false;
            }
         }

         if (cell.getNext() == null) {
            fullMatch = false;
         } else if (!cell.getNext().dirty && !visitCell(cell.getNext(), stopAtFollower, ownerId, announce)) {
            return false;
         }

         // Then every port in the same point group on this tile; any false result aborts the whole
         // walk.
         int[] ports = Tables.pointGroups[RoutingCell.mapType(cell.getOwner().getType())][cell.getIndex()];

         for(int i = 0; i < ports.length; ++i) {
            int port = ports[i];
            if (!visitCell(cell.getOwner().getPort(port), stopAtFollower, ownerId, announce)) {
               return false;
            }
         }

         return true;
      }
   }

   private static SlotSnapshot buildResult(boolean complete, boolean announce) {
      // Returns null unless fullMatch equals complete and at least one effect was found. The
      // complete pass scores only finished features, and the other calls only open ones.
      if ((!fullMatch || !complete) && (fullMatch || complete) || pendingEffects.size() <= 0) {
         return null;
      } else {
         SlotSnapshot snapshot;
         int[] counts = (snapshot = new SlotSnapshot(visitedCells, pendingEffects, cellType, fullMatch)).counts;
         // Starts at 1, so a group needs a score of at least 1 to receive points.
         int best = 1;

         // highest score among the groups
         for(int group = 0; group < groupScores.length; ++group) {
            if (best < groupScores[group]) {
               best = groupScores[group];
            }
         }

         // Base points are the tiles visited. Type 1 adds chainCount when lastColor is 0 and
         // doubles when complete: 3 tiles, 2 chains, complete gives (3 + 2) * 2 = 10. Type 3 gives
         // 3 per distinct id. Other types keep the tile count.
         int points = visitCount;
         switch(cellType) {
         case 1:
            if (lastColor == 0) {
               points += chainCount;
            }

            if (fullMatch) {
               points <<= 1;
            }
            break;
         case 3:
            points = selectedCells.size() * 3;
         case 2:
         }

         // only the leading groups receive the points
         for(int i = 0; i < groupScores.length; ++i) {
            // Tied groups each get the full points. Example: groupScores {2, 2, 1} gives counts
            // {p, p, 0}.
            if (groupScores[i] == best) {
               counts[i] = points;
            } else {
               counts[i] = 0;
            }
         }

         if (announce) {
            SessionManager.queueDialog(new StageSequence(snapshot, cellType));
         }

         return snapshot;
      }
   }

   public static boolean isBusy() {
      return busy;
   }
}
