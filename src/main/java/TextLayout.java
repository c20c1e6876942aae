/*
 * Declares how a MenuPanel is measured, placed, styled, drawn, advanced over time and activated.
 * It also covers measuring DisplayItem sizes and wrapping text to a width.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface TextLayout
{
	public void renderItem(Graphics g, MenuPanel panel);

	public int measureWidth(DisplayItem classe);

	public int measureHeight(DisplayItem classe);
	
	public int rowCount();

	public int widthOf(MenuPanel panel);

	public int heightOf(MenuPanel panel);

	public int xOf(MenuPanel panel);

	public int yOf(MenuPanel panel);

	public int styleOf(MenuPanel panel);

	public Vector wrap(String text, int maxX);

	public void advance(MenuPanel panel, long sizeA);

	public void activate(MenuPanel panel);

	public boolean isActive(MenuPanel panel);
}
