/*
 * paint() copies the shared BaseGameCanvas.graphics into graphics just before calling
 * paintContent, and only while the component is visible. The field is set nowhere else, so it is
 * null until the first visible paint, and subclasses should read it inside paintContent.
 */
import javax.microedition.lcdui.Graphics;

/** A rectangular area painted onto the canvas graphics while visible. */
public abstract class Component
{
	protected Graphics graphics;
	protected int x, y, width, height;
	private boolean visible;

	protected abstract void paintContent();

	public Component(final int sizeA, final int sizeB, final int sizeC, final int sizeD)
	{
		x = sizeA;
		y = sizeB;
		visible = true;
		width = sizeC;
		height = sizeD;
	}

	public final void setBounds(final int newX, final int newY, final int newSizeC, final int newHeight)
	{
		x = newX;
		y = newY;
		width = newSizeC;
		height = newHeight;
	}

	public final void paint()
	{
		if (visible)
		{
			graphics = BaseGameCanvas.graphics;
			paintContent();
		}
	}

	public void setActive(final boolean in)
	{
		visible = in;
	}
}
