import java.util.Enumeration;
import java.util.Vector;

public final class TileResolver {
   private static boolean busy = false;
   private static Vector pendingEffects = new Vector();
   private static byte cellType;
   private static int chainCount = 0;
   private static byte lastColor;
   private static int visitCount = 0;
   private static Vector visitedCells = new Vector();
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

   public static void processBoard(RoutingCell var0, boolean var1) {
      SessionManager.getGame().refreshPieces();
      int var2 = RoutingCell.mapType(var0.getType());

      for(int var3 = 0; var3 < Tables.pointGroups[var2].length; ++var3) {
         int[] var4 = Tables.pointGroups[var2][var3];
         Integer var5 = null;

         for(int var6 = 0; var6 < var4.length; ++var6) {
            BoardCell var7 = var0.getPort(var4[var6]);
            if (var6 == 0) {
               var5 = var7.getValue();
            }

            if (var7 != null && !var7.dirty) {
               resetState();
               cellType = var7.getType();
               visitCell(var7, false, var5, var1);
            }

            if (fullMatch) {
               SessionManager.getGame().applyIdFlag(var5, fullMatch);
            }
         }
      }

      if (var1 && SessionManager.isExtraBasePiece()) {
         for(int var9 = 0; var9 < 12; ++var9) {
            BoardCell var10 = var0.getPort(var9);
            if (var10 != null && var10.getType() == 4 && var10.getNext() != null) {
               SessionManager.getGame().recordResult(var10, var2);
            }
         }
      }

   }

   public static int[] findPlayableCells(RoutingCell var0, Hand var1, boolean var2, boolean var3) {
      SessionManager.getGame().connect(var0, var1, -1, false);
      Vector var4 = new Vector();
      SessionManager.getGame().refreshPieces();

      for(int var5 = 0; var5 <= 12; ++var5) {
         BoardCell var6 = var0.getPort(var5);
         if (var6 != null && var6.getData() != null && !var6.dirty) {
            if (var6.getType() == 2) {
               var4.addElement(new Integer(var5));
            } else {
               resetState();
               cellType = var6.getType();
               if (cellType != 2) {
                  SessionManager.getGame().refreshPieces();
                  if (visitCell(var6, true, null, false)) {
                     var4.addElement(new Integer(var5));
                  }
               }
            }
         }
      }

      int var7 = var4.size();
      if (var2) {
         ++var7;
      }

      int[] var8 = new int[var7];
      int var9 = 0;
      if (var2) {
         var8[var9++] = -1;
      }

      for(int var10 = 0; var10 < var4.size(); var8[var9++] = (Integer)var4.elementAt(var10++)) {
      }

      if (var3) {
         SessionManager.getGame().removePiece(var0, true);
      }

      return var8;
   }

   public static void collectBoardEffects(RoutingCell var0) {
      busy = true;
      collectNeighbourEffects(var0, null);
      busy = false;
   }

   public static void collectEffects(RoutingCell var0, PlacementScorer var1) {
      busy = true;
      collectNeighbourEffects(var0, var1);
      PlacementScorer var2 = var1;
      SessionManager.getGame().refreshPieces();
      boolean var3 = var2 == null;
      BoardCell[] var4 = SessionManager.getGame().collectSuitable(false);

      int var5;
      SlotSnapshot var6;
      for(var5 = 0; var5 < var4.length; ++var5) {
         BoardCell var7;
         if ((var7 = var4[var5]).getType() == 2) {
            var6 = chainFrom(var7, false, var3);
         } else {
            var6 = resolveSingle(var7, false, var3);
         }

         if (!var3) {
            var1.accumulate(var6, 1);
         }
      }

      var2 = var1;
      SessionManager.getGame().refreshPieces();
      var3 = var2 == null;
      var4 = SessionManager.getGame().collectSuitable(true);

      for(var5 = 0; var5 < var4.length; ++var5) {
         BoardCell var8 = var4[var5];
         BoardCell var9 = var8;
         boolean var11 = var3;
         PieceBoard var10;
         if (!var8.dirty) {
            resetState();
            cellType = var9.getType();
            visitCell(var9, false, null, false);
            fullMatch = false; // a field is never complete: a closed one scores at the end too
            var10 = SessionManager.getGame();
            var10.matchPieces(selectedCells, visitedCells);
            var6 = buildResult(false, var11);
         } else {
            var6 = null;
         }

         SlotSnapshot var13 = var6;
         if (!var3) {
            var2.accumulate(var13, 2);
         }
      }

      busy = false;
   }

   private static void collectNeighbourEffects(RoutingCell var0, PlacementScorer var1) {
      SessionManager.getGame().refreshPieces();
      boolean var2 = var1 == null;

      for(int var3 = var0.x - 1; var3 <= var0.x + 1; ++var3) {
         for(int var4 = var0.y - 1; var4 <= var0.y + 1; ++var4) {
            RoutingCell var5 = SessionManager.getGame().findPieceAt(var3, var4);
            if (var5 != null) {
               BoardCell var6 = var5.getPort(12);
               if (var6 != null && var6.getValidData() != null) {
                  if (var6.getType() == 2) {
                     SlotSnapshot var7 = chainFrom(var6, true, var2);
                     if (!var2) {
                        var1.accumulate(var7, 0);
                     }
                  }
               }
            }
         }
      }

      for(int var9 = 0; var9 <= 12; ++var9) {
         BoardCell var10 = var0.getPort(var9);
         SlotSnapshot var8 = resolveSingle(var10, true, var2);
         if (!var2) {
            var1.accumulate(var8, 0);
         }
      }

   }

   private static void addEffect(ItemState var0) {
      pendingEffects.addElement(var0);
      groupScores[var0.getAttachment().getSlot()] += var0.getState();
   }

   private static boolean collectSelection(BoardCell var0) {
      if (var0 != null && var0.getType() == 1 && var0.isChecked()) {
         Integer var1;
         if ((var1 = var0.getValue()) != null && !var0.dirty) {
            var0.dirty = true;
            Enumeration var2 = selectedCells.elements();
            boolean var3 = true;

            for(Object var4; var2.hasMoreElements() && var3; var3 = !var1.equals(var4)) {
               var4 = var2.nextElement();
            }

            if (var3) {
               selectedCells.addElement(var1);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private static SlotSnapshot chainFrom(BoardCell var0, boolean var1, boolean var2) {
      if (var0 == null) {
         fullMatch = false;
         return null;
      } else {
         resetState();
         cellType = var0.getType();
         ItemState var3;
         if ((var3 = var0.getValidData()) == null) {
            return null;
         } else {
            addEffect(var3);

            RoutingCell var4;
            for(int var5 = (var4 = var0.getOwner()).x - 1; var5 <= var4.x + 1; ++var5) {
               for(int var6 = var4.y - 1; var6 <= var4.y + 1; ++var6) {
                  RoutingCell var7;
                  if ((var7 = SessionManager.getGame().findPieceAt(var5, var6)) != null) {
                     ++visitCount;
                     visitedCells.addElement(var7);
                  }
               }
            }

            // complete only when all nine surrounding tiles are present
            fullMatch = visitCount == 9;
            return buildResult(var1, var2);
         }
      }
   }

   private static SlotSnapshot resolveSingle(BoardCell var0, boolean var1, boolean var2) {
      if (var0 != null && !var0.dirty && var0.getType() != 4) {
         resetState();
         cellType = var0.getType();
         if (cellType != 3 && cellType != 2) {
            visitCell(var0, false, null, false);
            return buildResult(var1, var2);
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   private static boolean visitCell(BoardCell var0, boolean var1, Integer var2, boolean var3) {
      if (var0 == null) {
         fullMatch = false;
         return true;
      } else if (var0.dirty) {
         return true;
      } else {
         var0.dirty = true;
         if (var2 != null) {
            if (var3 && SessionManager.isExtraBasePiece() && var0.getNext() != null && var0.getType() == 4) {
               SessionManager.getGame().replaceKey(var0.getValue().intValue(), var2.intValue());
            }

            var0.setValue(var2, var3);
         }

         if (!var1 && var2 == null) {
            if (var0.getType() == 3) {
               collectSelection(var0.getOwner().findNeighborPort(var0, -1));
               collectSelection(var0.getOwner().findNeighborPort(var0, 1));
            } else {
               if (!var0.getOwner().marked) {
                  var0.getOwner().marked = true;
                  ++visitCount;
                  visitedCells.addElement(var0.getOwner());
               }

               if (var0.getGroup() != -1) {
                  lastColor = var0.getGroup();
                  ++chainCount;
               }
            }
         }

         ItemState var5;
         if ((var5 = var0.getValidData()) != null && var5.getAttachment() != null) {
            addEffect(var5);
            if (var1) {
               return false;
            }
         }

         if (var0.getNext() == null) {
            fullMatch = false;
         } else if (!var0.getNext().dirty && !visitCell(var0.getNext(), var1, var2, var3)) {
            return false;
         }

         int[] var9 = Tables.pointGroups[RoutingCell.mapType(var0.getOwner().getType())][var0.getIndex()];

         for(int var6 = 0; var6 < var9.length; ++var6) {
            int var7 = var9[var6];
            BoardCell var10;
            if (!visitCell(var10 = var0.getOwner().getPort(var7), var1, var2, var3)) {
               return false;
            }
         }

         return true;
      }
   }

   private static SlotSnapshot buildResult(boolean var0, boolean var1) {
      if ((!fullMatch || !var0) && (fullMatch || var0) || pendingEffects.size() <= 0) {
         return null;
      } else {
         SlotSnapshot var2;
         int[] var3 = (var2 = new SlotSnapshot(visitedCells, pendingEffects, cellType, fullMatch)).counts;
         int var4 = 1;

         // highest score among the groups
         int var5;
         for(var5 = 0; var5 < groupScores.length; ++var5) {
            if (var4 < groupScores[var5]) {
               var4 = groupScores[var5];
            }
         }

         var5 = visitCount;
         switch(cellType) {
         case 1:
            if (lastColor == 0) {
               var5 += chainCount;
            }

            if (fullMatch) {
               var5 <<= 1;
            }
            break;
         case 3:
            var5 = selectedCells.size() * 3;
         case 2:
         }

         // only the leading groups receive the points
         for(int var6 = 0; var6 < groupScores.length; ++var6) {
            if (groupScores[var6] == var4) {
               var3[var6] = var5;
            } else {
               var3[var6] = 0;
            }
         }

         if (var1) {
            SessionManager.queueDialog(new StageSequence(var2, cellType));
         }

         return var2;
      }
   }

   public static boolean isBusy() {
      return busy;
   }
}
