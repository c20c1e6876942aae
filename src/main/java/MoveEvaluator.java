public interface MoveEvaluator extends TextLayout {
   boolean canPlace(MenuPanel var1);

   int evaluateMove(MenuPanel var1, DisplayItem var2, int var3);

   int countMatches(DisplayItem var1, int var2);

   int[] findMoves(MenuPanel var1, DisplayItem var2);
}
