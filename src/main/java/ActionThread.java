// Runs an agent action off the main thread.
public final class ActionThread extends Thread
{
	protected final int action;

	private final PlanBuilder game;

	private int intArg;
	private boolean flag;
	private TradeOffer resource;


	public ActionThread(PlanBuilder game, int action)
	{
		this.game = game;
		this.intArg = 0;
		this.action = action;
	}


	public void run()
	{
		try
		{
			switch (action)
			{
				case 0:
					game.owner.startSetupTurn();
					break;

				case 1:
					game.owner.startRollTurn();
					break;

				case 2:
					game.owner.startMoveTurn();
					break;

				case 3:
					game.owner.startWithFlags(intArg, false, flag);
					break;

				case 4:
					game.owner.startSubState(intArg);
					break;

				case 5:
					game.owner.startTradeWith(resource);
					break;

				case 6:
					game.owner.startEndTurn();
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		game.owner.setBusy(false);
	}


	public void setIntArg(int intArg)
	{
		this.intArg = intArg;
	}


	public void setResource(TradeOffer resource)
	{
		this.resource = resource;
	}


	public void setFlag(boolean flag)
	{
		this.flag = flag;
	}
}
