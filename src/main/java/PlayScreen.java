/*
 * Answers game callbacks for the local human player by queueing screens on GameFlow, at the back
 * with queueStep or ahead of the rest with queueStepFirst. Each callback builds the screens for
 * its event, such as a message popup followed by a menu, an offer screen, or item pickers. accept
 * can also answer directly by sending a packet. deactivate needs setOwner to have been called
 * first.
 */
import java.util.Vector;

// Local human player; each game event queues the screens for it.
public final class PlayScreen extends Entity
{
	private ItemSelectionState owner;

	public PlayScreen(String name, int id)
	{
		super(name, 0, id);
	}


	public void refresh()
	{
		String text = Strings.getFormatted(40, getName());
		GameFlow.queueStep(new MessagePopup(this, text));
		GameFlow.queueStep(new OptionsScreen(this));
	}


	public void prepare()
	{
		String msg;
		if (GameFlow.getGame().getSetupRound() == 0)
		{
			msg = Strings.getFormatted(41, getName());
		}
		else if (GameFlow.getGame().isAggressive())
		{
			msg = Strings.getFormatted(42, getName());
		}
		else
		{
			msg = Strings.getFormatted(43, getName());
		}
		GameFlow.queueStep(new MessagePopup(this, msg));
		GameFlow.queueStep(new MenuState(this));
	}


	public void activate()
	{
		GameFlow.queueStep(new MainMenuScreen(this));
	}


	public void applyValue(int eventType)
	{
		CountdownState cs = new CountdownState(this, eventType);
		GameFlow.queueStep(cs);
	}


	public void applyFlag(int action, boolean detailed)
	{
		GoalScreen result = new GoalScreen(this, action, detailed);
		GameFlow.queueStep(result);
	}


	public void removeValue(int type)
	{
		GoalScreen result = new GoalScreen(this, type, false);
		GameFlow.queueStepFirst(result);
	}


	public void finish()
	{
		ScreenController controller = new ScreenController(this);
		GameFlow.queueStep(controller);
	}


	public void accept(TradeOffer offer)
	{
		Board game = GameFlow.getGame();

		boolean canAfford = true;
		int[] hand = this.getBaseStats();
		// canAfford is false when any of the five requested amounts is more than the player holds.
		if (hand[0] < offer.requestedAmounts[0] || hand[1] < offer.requestedAmounts[1] ||
			hand[2] < offer.requestedAmounts[2] || hand[3] < offer.requestedAmounts[3] ||
			hand[4] < offer.requestedAmounts[4])
		{
			canAfford = false;
		}

		// The offer screen opens unless this is the only active player and can't afford the
		// request. In that case a TradeOffer built from this player is sent at once.
		if (game.countActivePlayers() > 1 || canAfford)
		{
			OfferScreen screen = new OfferScreen(this, offer);
			GameFlow.queueStep(screen);
		}
		else
		{
			GameFlow.sendOrderPacket(this, new TradeOffer(this));
		}
	}


	public void deactivate()
	{
		// owner stays null until setOwner is called.
		owner.setState(1);
	}


	public void setOwner(ItemSelectionState owner)
	{
		this.owner = owner;
	}


	public void attachTo(Hex hex)
	{
		Board game = GameFlow.getGame();
		Vector choices = game.getBoard().chooseTiles(this, hex);
		ListState state = new ListState(this, choices, hex);
		// The tile list goes ahead of queued steps while the splash goes to the back, so the list
		// runs first.
		GameFlow.queueStepFirst(state);
		SplashScreen splash = new SplashScreen(Strings.getString(151), Strings.getString(152));
		GameFlow.queueStep(splash);
	}


	public void clearState()
	{
		// Two item pickers are queued, both ahead of everything else.
		for (int i = 0; i < 2; i++)
		{
			ItemSelectScreen selector = new ItemSelectScreen(this, -1, false, false);
			GameFlow.queueStepFirst(selector);
		}
	}
}
