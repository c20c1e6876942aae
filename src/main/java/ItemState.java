/*
 * Holds a low and a high percentage for a RoutingCell, an optional attached MenuItem, a consumed
 * flag and a finished flag, and serialises them to and from a data stream. The percent getters
 * reinterpret low and high by the cell's rotation, so callers see rotated values while the stored
 * pair stays unchanged. read must be given the cell type and a current game that can resolve the
 * saved slot number.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ItemState
{
	private RoutingCell mode;
	private int lowValue;
	private int highValue;
	private MenuItem attachment;
	private boolean consumed;
	private boolean finished;

	public ItemState(RoutingCell type, int[] values)
	{
		this.finished = false;
		this.mode = type;
		this.lowValue = values[0];
		this.highValue = values[1];
		this.attachment = null;
		this.consumed = false;
	}

	private ItemState(RoutingCell type, int lowValue, int highValue, MenuItem item, boolean consumed, boolean finished)
	{
		this.finished = false;
		this.mode = type;
		this.lowValue = lowValue;
		this.highValue = highValue;
		this.attachment = item;
		this.consumed = consumed;
		this.finished = finished;
	}

	public final MenuItem getAttachment()
	{
		return this.attachment;
	}

	public final void setAttachment(MenuItem item)
	{
		this.attachment = item;
	}

	public final boolean isConsumed()
	{
		return this.consumed;
	}

	public final void markConsumed(boolean flag)
	{
		this.consumed = true;
	}

	/**
	 * Rotation 0, or any value other than 1 to 3, returns low as stored. With low 20 and high 70,
	 * rotation 1 gives 30, rotation 2 gives 80 and rotation 3 gives 70.
	 */
	public final int getLowPercent()
	{
		int value = this.lowValue;
		switch (this.mode.getRotation())
		{
		case 1:
			value = 100 - this.highValue;
			break;
		case 2:
			value = 100 - this.lowValue;
			break;
		case 3:
			value = this.highValue;
		}

		return value;
	}

	/**
	 * With the same low 20 and high 70, rotation 1 gives 20, rotation 2 gives 30 and rotation 3
	 * gives 80.
	 */
	public final int getHighPercent()
	{
		int percent = this.highValue;
		switch (this.mode.getRotation())
		{
		case 1:
			percent = this.lowValue;
			break;
		case 2:
			percent = 100 - this.highValue;
			break;
		case 3:
			percent = 100 - this.lowValue;
		}

		return percent;
	}

	/**
	 * Returns 2 when finished and 1 otherwise; only the constructors set finished.
	 */
	public final int getState()
	{
		if (this.finished) {
			return 2;
		}
		return 1;
	}

	/**
	 * Each percentage is written as one signed byte, so it must fit in -128 to 127. The attachment
	 * is stored as its slot byte after a presence flag. read consumes the fields in exactly this
	 * order.
	 */
	public final void write(DataOutputStream stream) throws IOException
	{
		stream.writeByte(this.lowValue);
		stream.writeByte(this.highValue);
		boolean hasAttachment = this.attachment != null;
		stream.writeBoolean(hasAttachment);
		if (hasAttachment)
		{
			stream.writeByte(this.attachment.getSlot());
		}
		stream.writeBoolean(this.consumed);
		stream.writeBoolean(this.finished);
	}

	public static ItemState read(DataInputStream stream, RoutingCell type) throws IOException
	{
		int oneValue = stream.readByte();
		int twoValue = stream.readByte();
		boolean hasAttachment = stream.readBoolean();
		MenuItem attachment = null;
		if (hasAttachment)
		{
			// The slot is looked up in the current game, so its units must already exist when the
			// state is read.
			int slot = stream.readByte();
			attachment = SessionManager.getGame().unitAt(slot);
		}
		boolean consumed = stream.readBoolean();
		boolean finished = stream.readBoolean();
		ItemState newItemState = new ItemState(type, oneValue, twoValue, attachment, consumed, finished);
		return newItemState;
	}
}
