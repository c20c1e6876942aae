// Runs an agent action off the main thread.
public final class ActionThread extends Thread
{
	/**
	 * Chooses the owner method that run calls. Values outside 0 to 6 call nothing.
	 */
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
					game.owner.planOpening();
					break;

				case 1:
					game.owner.runTurn();
					break;

				case 2:
					game.owner.performEscape();
					break;

				case 3:
					game.owner.applyWithFlags(intArg, false, flag);
					break;

				case 4:
					game.owner.distributeTargets(intArg);
					break;

				case 5:
					game.owner.followRoute(resource);
					break;

				case 6:
					game.owner.runFinalMove();
					break;
			}
		}
		catch (Exception e)
		{
			// Exceptions are printed and swallowed, so setFlagged(false) runs after every action,
			// whether it failed or not.
			e.printStackTrace();
		}

		game.owner.setFlagged(false);
	}


	/**
	 * run reads intArg for actions 3 and 4, flag for action 3, and resource for action 5. Set them
	 * before start.
	 */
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
