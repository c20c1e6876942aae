/**
 * Declares the checks a placement strategy gives over a MenuPanel and DisplayItem: whether it can
 * place, move scores, match counts and a search for moves.
 */
public interface MoveEvaluator extends TextLayout {
   boolean canPlace(MenuPanel panel);

   int evaluateMove(MenuPanel panel, DisplayItem item, int index);

   int countMatches(DisplayItem item, int index);

   int[] findMoves(MenuPanel panel, DisplayItem item);
}
