/**
 * Animates a unit over a timed duration in one of three modes. Mode 0 eases the unit from the
 * preview to a cell and places it, mode 1 also grows the preview to display size, and mode 2 moves
 * between two cells with a size pulse. enter records the endpoints, and drawContent interpolates
 * position, rotation and size from elapsed and duration. onComplete ends the animation through
 * finish; with a pause it needs two completions, and the second phase draws a card onto the cell.
 */
public final class UnitAnimation extends TimedTask
{
	private final RoutingCell unit;
	private final Hand origin, destination;
	private final int fromSlot, toSlot;
	private final boolean followsTarget;
	private final TerritoryView projector;
	private final FollowerPanel view;
	private final boolean movesUnit;
	/**
	 * fromX, fromY, toX and toY are set only in enter, and only when followsTarget is true.
	 */
	private int fromX, fromY, toX, toY, startAngle, endAngle, startCenterX, startCenterY;
	private boolean started;
	private boolean hasPause;
	private int mode;

	public UnitAnimation(final RoutingCell u, final Hand spot, final int fromDirection, final int toDirection, final boolean hasDestination)
	{
		super(SessionManager.getCurrentPlayer(), LayoutSizes.sizeB);
		this.projector = SessionManager.getRenderer();
		this.view = SessionManager.getAudio();
		this.started = false;
		this.hasPause = false;
		this.unit = u;
		this.origin = null;
		this.destination = spot;
		this.fromSlot = fromDirection;
		this.toSlot = toDirection;
		// Without a destination, enter records no endpoints and onBack dismisses the animation.
		this.followsTarget = hasDestination;
		if (hasDestination)
			hasPause = true;
		this.movesUnit = true;
		this.mode = 0;
		this.endAngle = toAngle(u.getRotation());
		this.startAngle = toAngle(fromDirection);
	}

	public UnitAnimation(final RoutingCell u, final Hand spot, final int direction)
	{
		super(SessionManager.getCurrentPlayer(), LayoutSizes.sizeC);
		this.projector = SessionManager.getRenderer();
		this.view = SessionManager.getAudio();
		this.started = false;
		this.hasPause = false;
		this.unit = u;
		this.origin = null;
		this.destination = spot;
		this.fromSlot = direction;
		this.toSlot = -1;
		this.followsTarget = true;
		this.movesUnit = false;
		this.startCenterX = view.getPreviewWidth();
		this.startCenterY = view.getPreviewWidth();
		this.mode = 1;
		this.endAngle = toAngle(u.getRotation());
		this.startAngle = toAngle(direction);
	}

	public UnitAnimation(final RoutingCell u, final Hand source, final Hand target, final int slot)
	{
		// Equal cells give a zero duration, and drawContent then draws nothing.
		super(SessionManager.getCurrentPlayer(), (source.x == target.x && source.y == target.y) ? 0 : LayoutSizes.sizeD);
		this.projector = SessionManager.getRenderer();
		this.view = SessionManager.getAudio();
		this.started = false;
		this.hasPause = false;
		this.unit = u;
		this.origin = source;
		this.destination = target;
		this.fromSlot = slot;
		this.toSlot = -1;
		this.followsTarget = true;
		this.movesUnit = false;
		this.mode = 2;
		this.endAngle = toAngle(u.getRotation());
		this.startAngle = toAngle(slot);
	}

	public final void enter()
	{
		super.enter();
		if (followsTarget)
		{
			if (origin != null)
			{
				fromX = origin.x;
				fromY = origin.y;
			}
			else
			{
				fromX = view.getButtonX();
				fromY = view.getPreviewY();
			}
			toX = destination.x;
			toY = destination.y;
			projector.centerOnPoint(destination);
		}
	}

	public final void onBack()
	{
		if (!followsTarget)
			onDismiss();
		else
			super.onBack();
	}

	protected final void drawContent()
	{
		if (duration == 0)
			return;
		view.setShowPreview(true);
		if (started)
		{
			BoardCell tile;
			ItemState loot;
			// In the second phase the card eases from its item position to its anchor on the cell,
			// and its scale falls from 2048 to 1024. The value 1024 means normal size.
			if ((tile = unit.getPort(toSlot)) != null && (loot = tile.getData()) != null)
			{
				int px = projector.getCellX(destination.x);
				int py = projector.getCellY(destination.y);
				px += TerritoryView.cardOffset;
				py += TerritoryView.cardOffset;
				MenuItem invader = loot.getAttachment();
				int id = loot.getAttachment().getRow() + 1;
				int prevX = SessionManager.getAudio().itemX(invader);
				int prevY = SessionManager.getAudio().itemY(invader);
				int targetX = TerritoryView.getAnchorX(loot, px);
				int targetY = TerritoryView.getAnchorY(loot, py);
				int midX = GameUtils.scaleEased(targetX - prevX, (int) elapsed, (int) duration) + prevX;
				int midY = GameUtils.scaleEased(targetY - prevY, (int) elapsed, (int) duration) + prevY;
				int scale = 2048 - GameUtils.scaleEased(1024, (int) elapsed, (int) duration); // 2->1
				projector.drawScaledCard(tile.getType(), id, midX, midY, (scale << 10) / 1024);
			}
			return;
		}
		if (origin != null) // Between two cells
		{
			// sub runs from 0 to 1024, and toScreenX and toScreenY map it to points between the
			// two cells.
			int sub = GameUtils.scaleEased(1024, (int) elapsed, (int) duration); // 0->1
			int currentX = projector.toScreenX(fromX, toX, sub);
			int currentY = projector.toScreenY(fromY, toY, sub);
			view.setRegion(currentX + view.getScale() / 2, currentY);
		}
		else // From the preview position to the cell
		{
			int prevX = fromX;
			int prevY = fromY;
			int dstX = projector.getCellX(toX);
			int dstY = projector.getCellY(toY);
			int midX = GameUtils.scaleEased(dstX - prevX, (int) elapsed, (int) duration) + prevX;
			int midY = GameUtils.scaleEased(dstY - prevY, (int) elapsed, (int) duration) + prevY;
			view.setRegion(midX + view.getPreviewWidth() / 2, midY);
		}
		// Always go through 0 when rotating...
		int startAngle = this.startAngle;
		int endAngle = this.endAngle;
		// Swapping one end to 360 makes the 0 and 270 pair turn a quarter through 0, so 0 and 270
		// run from 270 to 360.
		if (startAngle == 0 && endAngle == 270)
			startAngle = 360;
		if (startAngle == 270 && endAngle == 0)
			endAngle = 360;
		// At elapsed 0 the rotation is endAngle, the unit's current rotation. It reaches
		// startAngle, the direction argument, when elapsed equals duration.
		int rotation = (startAngle - endAngle) * ((int) elapsed) / (int) duration + endAngle;
		view.setRotation(rotation);
		if (mode == 1)
		{
			int endCenterX, endCenterY;
			endCenterX = FollowerPanel.getDisplayWidth();
			endCenterY = FollowerPanel.getDisplayHeight();
			int curCenterX = (endCenterX - startCenterX) * ((int) elapsed) / ((int) duration) + startCenterX;
			int curCenterY = (endCenterY - startCenterY) * ((int) elapsed) / ((int) duration) + startCenterY;
			view.updatePreviewSize(curCenterX, curCenterY);
		}
		else if (mode == 2)
		{
			// At half the duration the value is 1024, which folds to 0, becomes 2048, and then
			// 1280. Overall the size goes from 1024 up to 1280 and back.
			int scale = (int) ((elapsed << 11) / duration); // 0..2
			scale -= 1024;
			if (scale < 0)
				scale = -scale; // 1..0..1
			scale = 2048 - scale; // 1..2..1
			scale = ((scale - 1024) / 4) + 1024;
			view.updatePreviewSize((FollowerPanel.getDisplayWidth() * scale) / 1024, FollowerPanel.getDisplayHeight() * scale / 1024);
			unit.selectable = true;
		}
	}

	private void finish(final boolean completing)
	{
		// Restores the unit to the starting direction and clears the preview rotation before
		// placing the unit or selecting its army.
		unit.setRotation(fromSlot);
		unit.selectable = false;
		view.setRotation(0);
		view.setShowPreview(false);
		if (movesUnit)
		{
			SessionManager.placeTile(unit, destination, toSlot);
			if (completing)
				super.onComplete();
			// popNextState runs even when a pause defers completion.
			SessionManager.popNextState();
		}
		else
		{
			projector.selectArmy(destination, SessionManager.getGame().getSelectedIndex());
			if (completing)
				super.onComplete();
		}
	}

	public final void onComplete()
	{
		if (!hasPause)
		{
			finish(true);
			return;
		}
		if (started)
		{
			unit.visible = true;
			view.setShowPreview(false);
			super.onComplete();
		}
		else
		{
			// The first completion with a pause places the tile without completing. It then
			// restarts the timer with sizeA and hides the unit until the next completion.
			finish(false);
			started = true;
			setDuration((long) LayoutSizes.sizeA);
			elapsed = 0;
			unit.visible = false;
		}
	}

	/**
	 * Maps directions 0 to 3 to quarter-turn angles; any other value gives 0.
	 */
	private static int toAngle(final int direction)
	{
		switch (direction)
		{
		case 0:
			return 0;
		case 1:
			return 90;
		case 2:
			return 180;
		case 3:
			return 270;
		}
		return 0;
	}
}
