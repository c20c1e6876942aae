/*
 * Holds an entry's slot, row, label, tier, cost, amount and score. The string forms of amount and
 * score are refreshed whenever those values change. save and load use the same field order, and
 * load picks the subclass by cost. select records that the result screen was shown and then runs
 * perform.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class MenuItem
{
	private int slot,
	  row;
	private String label;
	private int tier,
	  cost,
	  amount,
	  score;
	private String amountText,
	  scoreText;

	public MenuItem(final String title, final int cost, final int tier, final int amount, final int score)
	{
		// -1 marks slot and row as not yet assigned.
		slot = row = -1;
		label = title;
		this.cost = cost;
		this.tier = tier;
		this.amount = amount;
		this.amountText = String.valueOf(this.amount);
		this.score = score;
		this.scoreText = String.valueOf(this.score);
	}

	public final void select()
	{
		SessionManager.resultScreenShown = true;
		perform();
	}

	public abstract void perform();

	public final int getSlot()
	{
		return slot;
	}

	public final void setSlot(final int slot)
	{
		this.slot = slot;
	}

	public final int getRow()
	{
		return row;
	}

	public final void setRow(final int row)
	{
		this.row = row;
	}

	public final String getLabel()
	{
		return label;
	}

	public final int getTier()
	{
		return tier;
	}

	public final int getCost()
	{
		return cost;
	}

	public final void addAmount(final int amount)
	{
		this.amount += amount;
		this.amountText = String.valueOf(this.amount);
	}

	public final int getAmount()
	{
		return amount;
	}

	public final String getAmountText()
	{
		return amountText;
	}

	public final void addScore(final int score)
	{
		this.score += score;
		this.scoreText = String.valueOf(this.score);
	}

	public final String getScoreText()
	{
		return scoreText;
	}

	public final int getScore()
	{
		return score;
	}

	public final void save(final DataOutputStream out) throws IOException
	{
		// writeByte keeps only the low 8 bits and readByte sign-extends, so these fields
		// round-trip only within -128..127. -1 survives.
		out.writeByte(slot);
		out.writeByte(row);
		out.writeUTF(label);
		out.writeByte(tier);
		out.writeByte(cost);
		out.writeByte(amount);
		out.writeInt((int) score);
	}

	public static MenuItem load(final DataInputStream in) throws IOException
	{
		int slot = in.readByte();
		int row = in.readByte();
		String label = in.readUTF();
		int tier = in.readByte();
		int cost = in.readByte();
		int amount = in.readByte();
		int score = in.readInt();
		MenuItem item = null;
		// load accepts only cost 0 (ActionButton) and cost 1 (PlacementChooser).
		if (cost == 0)
		{
			item = new ActionButton(label, tier, amount, score);
		}
		else if (cost == 1)
		{
			item = new PlacementChooser(tier, amount, score);
		}
		// Constructors start slot and row at -1, so the saved values are set afterwards.
		item.slot = slot;
		item.tier = tier;
		item.row = row;
		return (item);
	}

	public final int compareTo(final Object obj)
	{
		final MenuItem menuCmd = (MenuItem) obj;
		// Orders entries by ascending score.
		return (score - menuCmd.score);
	}
}
