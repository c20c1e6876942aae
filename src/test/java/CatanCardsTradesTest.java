import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Catan (app 2) free game, the human's turn: development cards (bought in the game menu, each kind played) and trades
 * (with the bank, offered to the players, answering the AI players' offers). From the main menu through a new game
 * and its opening, keys through the emulator; the helpers of CatanFreeGameTest drive the game (the human plays
 * passively where the test does not act). Cards a test needs are given with the game's Entity.addStats and
 * Entity.incrementCount.
 */
public class CatanCardsTradesTest {

	@After
	public void noCrash() throws Exception {
		// A game error recorded in GameCanvas.lastError fails the test here even when every
		// assertion in the test body passed.
		assertNull("GameCanvas.lastError", Emu.get(CatanFreeGameTest.cls("GameCanvas"), "lastError"));
	}

	/** In the human's main step: Back opens the game menu, its Development cards item: the card list (ActionMenuScreen). */
	static Object openCards() throws Throwable {
		CatanFreeGameTest.waitMainStep();
		CatanFreeGameTest.press(Emu.SOFT2);
		Object menu = CatanFreeGameTest.step();
		assertEquals("TradeMenu", menu.getClass().getName());
		// Item 2 of the game menu is the Development cards entry; moveTo fails if the cursor
		// cannot reach it within its press limit.
		CatanFreeGameTest.moveTo(Emu.get(menu, "mainMenu"), ((Object[]) Emu.get(menu, "menuItems"))[2]);
		CatanFreeGameTest.press(Emu.FIRE);
		Object cards = CatanFreeGameTest.step();
		assertEquals("ActionMenuScreen", cards.getClass().getName());
		return cards;
	}

	/** In the card list: the card of that kind, OK shows it, the left soft key plays it. */
	static void playCard(Object cards, int kind) throws Throwable {
		Object list = Emu.get(cards, "menu");
		CatanFreeGameTest.moveTo(list, Emu.invoke(list, "getItem", kind));
		CatanFreeGameTest.press(Emu.FIRE);
		// State 1 means the chosen card is shown and the left soft key can play it; without this
		// the SOFT1 press would go to the list instead.
		assertEquals(1, Emu.getInt(cards, "state"));
		CatanFreeGameTest.press(Emu.SOFT1);
	}

	/** Ends the human's turn with '*' from the main step and plays on to the human's next main step. */
	static void nextHumanTurn() throws Throwable {
		CatanFreeGameTest.waitMainStep();
		CatanFreeGameTest.press(CatanFreeGameTest.KEY_STAR);
		CatanFreeGameTest.playUntilHumanStep("OptionsScreen", 60000);
		CatanFreeGameTest.press(Emu.FIRE);
		CatanFreeGameTest.waitMainStep();
	}

	/**
	 * Development cards, one of each kind in hand (given with Entity.incrementCount): a knight before the roll (Back in
	 * the roll prompt) moves the robber; a card bought in the menu is paid and cannot be played in the same turn, nor
	 * can a second card; the next turns play monopoly (every opponent's bricks), road building (two free roads) and
	 * year of plenty (two cards from the bank); the victory point card cannot be played but counts.
	 */
	@Test
	public void developmentCardsBoughtAndEachKindPlayed() throws Throwable {
		CatanFreeGameTest.newGame(10);
		CatanFreeGameTest.playUntil(new Emu.Check() {
			public boolean ok() throws Exception {
				try {
					// The cards are given once the opening is over (setup round 2) and a
					// MessagePopup is current, which is before the human's first roll prompt.
					// Check.ok may only throw Exception, so a Throwable is wrapped.
					return CatanFreeGameTest.setupRound() >= 2 && CatanFreeGameTest.step() != null && CatanFreeGameTest.step().getClass().getName().equals("MessagePopup");
				} catch (Throwable t) {
					throw new Exception(t);
				}
			}
		}, 90000);
		Object me = CatanFreeGameTest.player(0), other = CatanFreeGameTest.player(1), third = CatanFreeGameTest.player(2);
		for (int kind = 0; kind < 5; kind++) {
			// One card of each of the five kinds, so every kind can be tried without buying.
			Emu.invoke(me, "incrementCount", kind);
		}
		Object prompt = CatanFreeGameTest.playUntilHumanStep("OptionsScreen", 10000);
		// The score is 3: the two opening settlements plus the victory point card just given.
		assertEquals(3, Emu.invoke(CatanFreeGameTest.game(), "getTotalScore", me));
		// The other player gets one card of each resource, so the knight's steal has something to
		// take.
		Emu.invoke(other, "addStats", new int[] { 1, 1, 1, 1, 1 });
		assertTrue((Boolean) Emu.get(prompt, "canContinue"));
		Object robber = Emu.invoke(Emu.invoke(CatanFreeGameTest.game(), "getBoard"), "getRobber");
		CatanFreeGameTest.press(Emu.SOFT2);
		final Object steal = CatanFreeGameTest.playUntilHumanStep("ScreenController", 10000);
		// One knight counted as played, and kind 4 is back to zero in hand.
		assertEquals(1, Emu.invoke(me, "getFourCount"));
		assertEquals(0, ((int[]) Emu.invoke(me, "getCounts"))[4]);
		// the knight's robber step done (a 7 rolled next would wait for the human's keys to move the robber again)
		CatanFreeGameTest.playUntil(new Emu.Check() {
			public boolean ok() throws Exception {
				Object s = CatanFreeGameTest.step();
				// The step must have moved past the steal screen with no animation left before the
				// robber is compared.
				return s != null && s != steal && CatanFreeGameTest.tasks().length == 0;
			}
		}, 30000);
		// The robber is compared by identity with the hex it stood on before the knight.
		assertTrue(robber != Emu.invoke(Emu.invoke(CatanFreeGameTest.game(), "getBoard"), "getRobber"));
		CatanFreeGameTest.playUntil(new Emu.Check() {
			public boolean ok() throws Exception {
				Object s = CatanFreeGameTest.step();
				return s != null && s.getClass().getName().equals("MainMenuScreen") && CatanFreeGameTest.tasks().length == 0;
			}
		}, 30000);

		// the victory point card cannot be played
		Emu.invoke(me, "addStats", new int[] { 0, 1, 1, 1, 0 });
		int[] cards = CatanFreeGameTest.hand(me);
		Object list = openCards();
		// Kind 3 is the victory point card. The dialog refuses it, so its count stays 1 and the
		// score stays 3.
		playCard(list, 3);
		assertNotNull(Emu.get(CatanFreeGameTest.cls("CatanCanvas"), "activeDialog"));
		CatanFreeGameTest.press(Emu.FIRE);
		assertEquals(1, ((int[]) Emu.invoke(me, "getCounts"))[3]);
		assertEquals(3, Emu.invoke(CatanFreeGameTest.game(), "getTotalScore", me));
		CatanFreeGameTest.press(Emu.SOFT2);

		// buy one
		int deck = ((Vector) Emu.invoke(CatanFreeGameTest.game(), "getResourceCards")).size();
		// Item 5 comes after the five card kinds: buy a card.
		CatanFreeGameTest.moveTo(Emu.get(list, "menu"), Emu.invoke(Emu.get(list, "menu"), "getItem", 5));
		CatanFreeGameTest.press(Emu.FIRE);
		CatanFreeGameTest.waitTasks();
		assertArrayEquals(CatanFreeGameTest.plus(cards, new int[] { 0, -1, -1, -1, 0 }), CatanFreeGameTest.hand(me));
		assertEquals(deck - 1, ((Vector) Emu.invoke(CatanFreeGameTest.game(), "getResourceCards")).size());
		// One card picked this turn; this is what makes the second play below be refused.
		assertEquals(1, CatanFreeGameTest.sum((int[]) Emu.invoke(CatanFreeGameTest.game(), "getPickedResources")));
		// a second card this turn: refused
		list = CatanFreeGameTest.step();
		assertEquals("ActionMenuScreen", list.getClass().getName());
		playCard(list, 2);
		assertNotNull(Emu.get(CatanFreeGameTest.cls("CatanCanvas"), "activeDialog"));
		CatanFreeGameTest.press(Emu.FIRE);
		// Back out to the main step, with at most four presses.
		for (int i = 0; i < 4 && !CatanFreeGameTest.step().getClass().getName().equals("MainMenuScreen"); i++) {
			CatanFreeGameTest.press(Emu.SOFT2);
		}
		// The card bought this turn is not yet in getCounts; the next turn's check expects it
		// there, hence bought + 1. Kind 4 is left out because the knight is already used.
		int bought = ((int[]) Emu.invoke(me, "getCounts"))[0] + ((int[]) Emu.invoke(me, "getCounts"))[1]
				+ ((int[]) Emu.invoke(me, "getCounts"))[2] + ((int[]) Emu.invoke(me, "getCounts"))[3];

		// monopoly on bricks
		nextHumanTurn();
		assertEquals(bought + 1, CatanFreeGameTest.sum((int[]) Emu.invoke(me, "getCounts")));
		Emu.invoke(other, "addStats", new int[] { 0, 0, 0, 0, 2 });
		Emu.invoke(third, "addStats", new int[] { 0, 0, 0, 0, 3 });
		// The bricks of all three players, counted after the gifts. Monopoly must move all of them
		// to the human.
		int bricks = CatanFreeGameTest.hand(me)[4] + CatanFreeGameTest.hand(other)[4] + CatanFreeGameTest.hand(third)[4];
		playCard(openCards(), 2);
		Object pick = CatanFreeGameTest.step();
		assertEquals("LabelScreen", pick.getClass().getName());
		// One LEFT selects slot 4, the brick.
		CatanFreeGameTest.press(Emu.LEFT);
		assertEquals(4, Emu.invoke(Emu.get(pick, "listModel"), "getSelectedSlot"));
		CatanFreeGameTest.press(Emu.FIRE);
		CatanFreeGameTest.waitMainStep();
		assertEquals(bricks, CatanFreeGameTest.hand(me)[4]);
		assertEquals(0, CatanFreeGameTest.hand(other)[4]);
		assertEquals(0, CatanFreeGameTest.hand(third)[4]);

		// road building: two roads, free
		nextHumanTurn();
		cards = CatanFreeGameTest.hand(me);
		// The road count before the card, to check that exactly two roads are added.
		int roads = CatanFreeGameTest.vector(me, "getSlots");
		playCard(openCards(), 1);
		for (int r = 0; r < 2; r++) {
			Object select = CatanFreeGameTest.playUntilHumanStep("ItemSelectScreen", 10000);
			// Without confirmOnSelect, one OK places each road.
			assertFalse((Boolean) Emu.get(select, "confirmOnSelect"));
			CatanFreeGameTest.press(Emu.FIRE);
		}
		CatanFreeGameTest.waitMainStep();
		assertEquals(roads + 2, CatanFreeGameTest.vector(me, "getSlots"));
		// An unchanged hand shows the two roads cost nothing.
		assertArrayEquals(cards, CatanFreeGameTest.hand(me));

		// year of plenty: two lumber
		nextHumanTurn();
		cards = CatanFreeGameTest.hand(me);
		playCard(openCards(), 0);
		Object take = CatanFreeGameTest.playUntilHumanStep("GoalScreen", 10000);
		// Year of plenty asks for two cards.
		assertEquals(2, Emu.getInt(take, "target"));
		// Two DOWN presses on slot 0 take two lumber, which gives the +2 at index 0 below.
		CatanFreeGameTest.press(Emu.DOWN, Emu.DOWN);
		CatanFreeGameTest.press(Emu.FIRE);
		CatanFreeGameTest.waitMainStep();
		assertArrayEquals(CatanFreeGameTest.plus(cards, new int[] { 2, 0, 0, 0, 0 }), CatanFreeGameTest.hand(me));

	}

	/** Keys on the trade panel (StatAllocationPanel) until its slot is selected. */
	static void slot(Object panel, int index) throws Throwable {
		// Five slots: at most five RIGHT presses reach any index, wrapping if needed.
		for (int i = 0; i < 5 && (Integer) Emu.invoke(panel, "getSelectedSlot") != index; i++) {
			CatanFreeGameTest.press(Emu.RIGHT);
		}
		assertEquals(index, Emu.invoke(panel, "getSelectedSlot"));
	}

	/**
	 * Trades: with the bank 4:1 ('0', Bank: UP gives four lumber, DOWN takes one ore, OK); an offer to the players (one
	 * each of ore, grain, wool and brick for one lumber), which the AI players answer and the human accepts from the
	 * answers; then an AI player's offer in its turn, which the human accepts as it is (OK in the offer screen) and
	 * which is carried out. Player 2 is set to the AI class that does not race the others for a corner (class 0, level
	 * 1), so that it answers the human's offer whenever it needs a card and has one to spare. (Cards given and taken
	 * with Entity.addStats.)
	 */
	@Test
	public void tradesWithTheBankAndWithThePlayers() throws Throwable {
		CatanFreeGameTest.boot();
		CatanFreeGameTest.fastOptions();
		CatanFreeGameTest.openPlayerSetup();
		Object codec = CatanFreeGameTest.panel("tileCodec");
		CatanFreeGameTest.moveTo(Emu.get(codec, "menu"), ((Object[]) Emu.get(codec, "slots"))[1]);
		CatanFreeGameTest.press(Emu.FIRE, Emu.LEFT, Emu.SOFT2); // class carousel: class 1 -> class 0
		CatanFreeGameTest.startFromSetup(10);
		assertEquals(1, Emu.getInt(CatanFreeGameTest.player(1), "level"));
		CatanFreeGameTest.playUntilHumanStep("OptionsScreen", 90000);
		CatanFreeGameTest.press(Emu.FIRE);
		CatanFreeGameTest.waitMainStep();
		final Object me = CatanFreeGameTest.player(0);
		final int[] rates = (int[]) Emu.invoke(me, "computeSlotLevels"); // 4:1, or 3:1 / 2:1 at an opening harbour
		// rates[0] lumber pays one bank trade at whatever rate the harbours give. The extra one of
		// each other resource lets later offers be paid.
		Emu.invoke(me, "addStats", new int[] { rates[0], 1, 1, 1, 1 });
		int[] cards = CatanFreeGameTest.hand(me);
		CatanFreeGameTest.press(CatanFreeGameTest.KEY_0);
		Object trade = CatanFreeGameTest.step();
		assertEquals("TradeMenu", trade.getClass().getName());
		// State 4 is the trade menu that '0' opens, with the Bank item first.
		assertEquals(4, Emu.getInt(trade, "state"));
		assertEquals(0, Emu.invoke(Emu.get(trade, "confirmMenu"), "getSelectedIndex"));
		CatanFreeGameTest.press(Emu.FIRE);
		Object bank = CatanFreeGameTest.step();
		assertEquals("AllocationScreen", bank.getClass().getName());
		Object panel = Emu.get(bank, "menuData");
		assertArrayEquals(rates, (int[]) Emu.get(panel, "costs"));
		// UP on slot 0 offers rates[0] lumber. DOWN on slot 1 then asks for one card, so the hand
		// changes by -rates[0] and +1.
		CatanFreeGameTest.press(Emu.UP);
		slot(panel, 1);
		CatanFreeGameTest.press(Emu.DOWN);
		CatanFreeGameTest.press(Emu.FIRE);
		CatanFreeGameTest.waitTasks();
		cards = CatanFreeGameTest.plus(cards, new int[] { -rates[0], 1, 0, 0, 0 });
		assertArrayEquals(cards, CatanFreeGameTest.hand(me));

		// offer to the players: the AI's own needs (its plans and their sensitivity, as it computes them to answer, and
		// whether it races the human for a corner) tell which card it gives and which it takes
		for (int i = 0; i < 4 && !CatanFreeGameTest.step().getClass().getName().equals("TradeMenu"); i++) {
			CatanFreeGameTest.press(Emu.SOFT2);
		}
		trade = CatanFreeGameTest.step();
		assertEquals(4, Emu.getInt(trade, "state"));
		int give = -1, take = -1;
		String seen = "";
		// One pass per human turn, until some AI's needs give a card to ask for; the assertion
		// gives up after 8 turns.
		for (int turn = 0; take == -1; turn++) {
			assertTrue("an AI player needs a card and has one to spare (8 turns):" + seen, turn < 8);
			if (turn > 0) {
				for (int i = 0; i < 4 && !CatanFreeGameTest.step().getClass().getName().equals("MainMenuScreen"); i++) {
					CatanFreeGameTest.press(Emu.SOFT2);
				}
				nextHumanTurn();
				CatanFreeGameTest.press(CatanFreeGameTest.KEY_0);
				trade = CatanFreeGameTest.step();
			}
			for (int p = 1; p < 3 && take == -1; p++) {
				Object ai = CatanFreeGameTest.player(p);
				// The plans and strengths are recomputed so that sensitivity matches what the AI
				// uses when it answers.
				Emu.invoke(ai, "rebuildPlans");
				Emu.invoke(ai, "updateStrengths");
				int[] needs = (int[]) Emu.get(ai, "sensitivity");
				seen += " " + Arrays.toString(CatanFreeGameTest.hand(ai)) + Arrays.toString(needs);
				if (((boolean[]) Emu.get(ai, "tried"))[0]) {
					seen += " racing";
					continue; // it races the human for its next settlement: no trade with the human
				}
				give = -1;
				// give is the first resource with negative sensitivity.
				for (int r = 0; r < 5; r++) {
					if (needs[r] < 0 && give == -1) {
						give = r;
					}
				}
				// take is the last resource, other than give, with positive sensitivity that the
				// AI holds. If there is no give, no take is chosen.
				for (int r = 0; r < 5 && give != -1; r++) {
					if (needs[r] > 0 && CatanFreeGameTest.hand(ai)[r] > 0 && r != give) {
						take = r;
					}
				}
			}
		}
		assertEquals(4, Emu.getInt(trade, "state"));
		// The human is given one card of give, so the offer can be paid.
		int[] one = new int[5];
		one[give] = 1;
		Emu.invoke(me, "addStats", one);
		// From Bank (index 0), DOWN and OK choose the offer to the players.
		CatanFreeGameTest.press(Emu.DOWN, Emu.FIRE);
		final Object offer = CatanFreeGameTest.step();
		assertEquals("ItemSelectionState", offer.getClass().getName());
		panel = Emu.get(offer, "view");
		slot(panel, give);
		CatanFreeGameTest.press(Emu.UP);
		slot(panel, take);
		CatanFreeGameTest.press(Emu.DOWN);
		assertEquals(1, ((int[]) Emu.invoke(panel, "getAddedCounts"))[give]);
		assertEquals(1, ((int[]) Emu.invoke(panel, "getPendingCounts"))[take]);
		cards = CatanFreeGameTest.hand(me);
		CatanFreeGameTest.press(Emu.FIRE);
		CatanFreeGameTest.playUntil(new Emu.Check() {
			// State 1 means the answers are in.
			public boolean ok() throws Exception { return CatanFreeGameTest.step() == offer && Emu.getInt(offer, "state") == 1; }
		}, 30000);
		int[] flags = (int[]) Emu.get(offer, "flags");
		int taker = -1;
		for (int i = 0; i < 2 && taker == -1; i++) {
			// Only the answers flagged 1 or 3 can be taken; just the two AI slots are looked at.
			if (flags[i] == 1 || flags[i] == 3) {
				taker = i;
			}
		}
		assertTrue("an AI player answers with an offer the human can take: " + flags[0] + "," + flags[1], taker != -1);
		for (int i = 0; i < 3 && Emu.getInt(offer, "selectedIndex") != taker; i++) {
			CatanFreeGameTest.press(Emu.RIGHT);
		}
		Object answer = Emu.invoke(offer, "findItem", taker);
		Object partner = Emu.get(answer, "source");
		int[] theirs = CatanFreeGameTest.hand(partner);
		// gets is what the human receives and gives is what the human pays; both hands are checked
		// against them.
		int[] gets = (int[]) Emu.get(answer, "offeredAmounts"), gives = (int[]) Emu.get(answer, "requestedAmounts");
		CatanFreeGameTest.press(Emu.FIRE);
		CatanFreeGameTest.waitTasks();
		assertArrayEquals(CatanFreeGameTest.plus(CatanFreeGameTest.plus(cards, gets), CatanFreeGameTest.neg(gives)), CatanFreeGameTest.hand(me));
		assertArrayEquals(CatanFreeGameTest.plus(CatanFreeGameTest.plus(theirs, gives), CatanFreeGameTest.neg(gets)), CatanFreeGameTest.hand(partner));

		// player 3's offer in its turn, taken as it is (OK in the offer screen). The human answers it first, player 2
		// after the human: player 2's hand is emptied while the human's offer screen is open, so that it cannot answer,
		// and the offering player takes the human's answer (the only one). Player 2's offers are answered as they come.
		for (int i = 0; i < 4 && !CatanFreeGameTest.step().getClass().getName().equals("MainMenuScreen"); i++) {
			CatanFreeGameTest.press(Emu.SOFT2);
		}
		// Three of each resource, so the human can still pay player 3's offer when it comes.
		Emu.invoke(me, "addStats", new int[] { 3, 3, 3, 3, 3 });
		CatanFreeGameTest.press(CatanFreeGameTest.KEY_STAR);
		final Object asker = CatanFreeGameTest.player(2), second = CatanFreeGameTest.player(1);
		// humanAct leaves this player's offers alone, so the test can answer one itself. The field
		// is reset as soon as the offer screen is found.
		CatanFreeGameTest.leaveOffersOf = asker;
		CatanFreeGameTest.playUntil(new Emu.Check() {
			public boolean ok() throws Exception {
				Object s = CatanFreeGameTest.step();
				return s != null && CatanFreeGameTest.tasks().length == 0 && s.getClass().getName().equals("OfferScreen")
						&& CatanFreeGameTest.isHuman(Emu.get(s, "player")) && Emu.get(Emu.get(s, "editor"), "source") == asker;
			}
		}, 120000);
		CatanFreeGameTest.leaveOffersOf = null;
		final Object screen = CatanFreeGameTest.step();
		Object asked = Emu.get(screen, "editor");
		gets = (int[]) Emu.get(asked, "offeredAmounts");
		gives = (int[]) Emu.get(asked, "requestedAmounts");
		// Player 2's hand is emptied here, after the offer is shown, so that it cannot answer.
		Emu.invoke(second, "addStats", CatanFreeGameTest.neg(CatanFreeGameTest.hand(second)));
		int[] lacking = new int[5]; // what the human has paid since (player 2's offers, a 7's discard)
		for (int r = 0; r < 5; r++) {
			// Only the shortfall is topped up. For example, a request of 2 grain with 1 in hand
			// adds 1.
			lacking[r] = Math.max(0, gives[r] - CatanFreeGameTest.hand(me)[r]);
		}
		Emu.invoke(me, "addStats", lacking);
		final int[] mine = CatanFreeGameTest.hand(me);
		Emu.waitFor(new Emu.Check() { // keys count from 500 ms after the screen is entered
			public boolean ok() throws Exception {
				long entered = (Long) Emu.get(screen, "lastTick");
				// 600 ms leaves a margin over the 500 ms after which keys count.
				return entered > 0 && System.currentTimeMillis() - entered > 600;
			}
		}, 10000);
		CatanFreeGameTest.press(Emu.FIRE);
		CatanFreeGameTest.playUntil(new Emu.Check() {
			public boolean ok() throws Exception {
				try {
					// The trade is done once the human's hand has changed and no animation is
					// left.
					return !java.util.Arrays.equals(mine, CatanFreeGameTest.hand(me)) && CatanFreeGameTest.tasks().length == 0;
				} catch (Throwable t) {
					throw new Exception(t);
				}
			}
		}, 60000);
		// the offering AI player goes on at once with its turn, so only the human's side is compared
		assertArrayEquals(CatanFreeGameTest.plus(CatanFreeGameTest.plus(mine, gets), CatanFreeGameTest.neg(gives)), CatanFreeGameTest.hand(me));
	}

}
