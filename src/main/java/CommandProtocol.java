/*
 * Turns game commands into byte messages and back. encode packs one command of type 1 into a byte
 * array. handle passes an incoming array to dispatch, which reads the same layout and adds the
 * action to the PieceBoard given to the constructor. The constructor also fills a per-unit count
 * table from the board's unit costs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CommandProtocol
{
	private final PieceBoard model;
	private final int[] counts;

	public CommandProtocol(PieceBoard model)
	{
		this.model = model;
		counts = new int[model.unitCount()];
		int[] offsets = new int[model.unitCount()];
		for(int i=0; i<model.unitCount(); i++)
			offsets[i]=0;
		// Every offset is zero, so each zero-cost unit's count becomes the number of zero-cost
		// units. Costs 0, 2, 0 give counts {2, 0, 2}.
		for(int i=0; i<model.unitCount(); i++)
			if(model.unitAt(i).getCost()==0)
				for(int j=0; j<model.unitCount(); j++)
					if(model.unitAt(j).getCost()==0)
						if(offsets[i]==offsets[j])
							counts[i]++;
	}

	public final void handle(byte[] msg)
	{
		CommandProtocol protocol = this;
		protocol.dispatch(msg);
	}

	private void dispatch(byte[] msg)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(msg));
			byte cmd = in.readByte();
			// This byte sits between the command and the payload, so it must be read here to keep
			// the later reads lined up with encode's layout.
			byte player = in.readByte();

			switch (cmd)
			{
				case 0x01: {
					CommandProtocol protocol = this;
					DataInputStream stream = in;
					// The fields are read as short, short, byte, byte, boolean, in the order
					// encode writes them. A message too short for this layout throws an
					// IOException, which is caught, so no action is added.
					short x = stream.readShort();
					short y = stream.readShort();
					byte keyScreenX = stream.readByte();
					byte keyScreenY = stream.readByte();
					boolean flag = stream.readBoolean();
					protocol.model.addAction(x, y, keyScreenX, keyScreenY, flag);
					break;
				}
				default:
					throw new GameError("GameServer.evaluateMessage() unknown command (" + cmd + ") found!");
			}
		}
		catch (IOException e)
		{
		}
	}

	public static byte[] encode(MenuItem meta, int key, int signMask, int args, int ticks, boolean flag)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(os);
		byte[] result = null;

		try
		{
			// The result is 9 bytes: the command, the slot, key and signMask as 16-bit values,
			// args and ticks as 8-bit values, then the flag. Only the low bits of each int are
			// kept.
			dos.writeByte(1);
			dos.writeByte(meta.getSlot());
			dos.writeShort(key);
			dos.writeShort(signMask);
			dos.writeByte(args);
			dos.writeByte(ticks);
			dos.writeBoolean(flag);

			result = os.toByteArray();

			dos.close();
		}
		catch (IOException ex)
		{
		}

		// result is still null if any write throws.
		return result;
	}
}
