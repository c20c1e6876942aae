import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the dice roll animation, and then hands the rolled
 * result to the game.
 */

public final class HitEffect extends TimedScreen {

	/**
	 * Vertical bounce keyframes, as percentages of the die image width. The two dice use different
	 * numbers of keyframes (6 and 7).
	 */
	private static final int[] topOffsets = { -50, 0, -40, -50, -40, 0 };
	private static final int[] bottomOffsets = { -100, -70, 0, -30, -40, -30, 0 };
	
	private final DicePair point;
	private final Image images[];

	private int imageWidth;
	
	/**
	 * constructs the roll animation for the given result
	 */
	public HitEffect(DicePair result) {
		super(3000L);
		
		images = PlayerStatusBar.getDiceImages();
		
		this.point = result;
		
		// images[6] and images[7] are the rolling frames and images[0..5] are the faces. So at
		// least eight images are needed.
		imageWidth = images[6].getWidth();
	}

	public final void onEnter() {
		super.onEnter();
		
		BoardCanvas board = GameFlow.getRenderer();
		
		board.centerOnBoardCenter();
		
		// Dragging is enabled only for unit type 0, but onFinish() always turns it off.
		if (GameFlow.getActiveUnit().getType() == 0) {
			board.setDragging(true);
		}
	}
	
	protected final void onExit() {
		// draw both dice...
		
		drawBounce((int) duration / 5, GameCanvas.centerX - (imageWidth >> 1), GameCanvas.centerY - (imageWidth >> 1), topOffsets, point.first);
		// The second die settles later. With the 3000 ms timer, the first die lands at 600 ms and
		// the second at 750 ms.
		drawBounce((int) duration / 4, GameCanvas.centerX + imageWidth, GameCanvas.centerY + (imageWidth >> 2), bottomOffsets, point.second);
	}

	protected final void onFinish() {
		super.onFinish();
		
		// hand the result to the game...
		
		GameFlow.getGame().recordRoll(point);
		
		BoardCanvas board = GameFlow.getRenderer();
		
		board.setDragging(false);
	}
	
	private void drawBounce(int duration, int x_start, int y, int[] offsets, int num) {
		int arc_w = -(imageWidth >> 1);
		int arc_h = y;
		
		int x_end = x_start - arc_w;
		
		// calculate current x,y for the roll...
		
		x_start = x_end * Math.min((int) elapsed, duration) / duration;
		
		x_start = x_start + arc_w;
		
		// figure out which frame we're painting...
		
		int time_frame = Math.min((int) elapsed, duration);
		
		// Worked example: 600 ms over 6 keyframes gives steps of 120 ms. At time 600 the frame is
		// 5, the last one, so frame_b falls back to frame_a.
		int step = duration / (offsets.length - 1);
		
		int frame = time_frame / step;
		
		// and determine how much time's been spent on the current frame...
		
		int frame_time = time_frame - (frame * step);
		
		// ...and interpolate between this frame's offset and the next one.
		
		int frame_a = (offsets[frame] * imageWidth) / 100;
		int frame_b = frame < (offsets.length - 1) ? (offsets[frame + 1] * imageWidth) / 100 : frame_a;
		
		// Linear blend between two keyframes. With width 40, -50% is -20 px and 0% is 0 px, so
		// halfway through the step the offset is -10 px.
		arc_h += ((frame_a * (step - frame_time)) / step) + ((frame_b * frame_time) / step);
		
		// Uses this die's own duration, not the timer's. The two rolling frames swap every 200 ms.
		if (elapsed < duration) {
			// still rolling: alternate between the two rolling frames...
			
			GameCanvas.graphics.drawImage(images[6 + ((int) (elapsed / 200L) % 2)], x_start, arc_h, Graphics.HCENTER | Graphics.VCENTER);
		}
		else {
			// done: draw the die with its face...
			
			GameCanvas.graphics.drawImage(images[6], x_start, arc_h, Graphics.HCENTER | Graphics.VCENTER);
			
			// The face is drawn over the plain die, so num must be 1..6.
			GameCanvas.graphics.drawImage(images[num - 1], x_start, arc_h, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
