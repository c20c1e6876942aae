/*
 * Declares what a ListPanel2 layout provides: drawing and sizing items, position, count, selection
 * and limit queries, splitting text into a Vector, animation, and attaching, detaching and
 * visibility checks for panels.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface TextLayout2 {
    public void drawItem(Graphics graphics, ListPanel2 labelBox);

    int getWidthOf(MenuItem2 item);

    int getHeightOf(MenuItem2 item);

    int getX();

    int getY();

    public int getCount();

    int getSelected();

    int getLimit();

    int indexOf(ListPanel2 labelBox);

    Vector split(String string, int i);

    public abstract void animate(ListPanel2 labelBox, long l);

    public void attach(ListPanel2 labelBox);

    public void detach(ListPanel2 labelBox);

    public boolean isVisible(ListPanel2 labelBox);
}
