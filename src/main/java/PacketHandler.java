/*
 * Encodes game events into byte packets and decodes received packets into queued tasks, popups and
 * board changes. Each packet starts with a request ID byte and a player ID byte. The static
 * encoders write these two bytes and then an event-specific payload. evaluateMessage reads the
 * same two bytes and dispatches on the ID, either to a switch case or to a private handler that
 * reads the payload in the order it was written. Several encoders end with an optional text
 * written by writeCycledText and read back by readAndShowMessage. An instance holds a Board, the
 * per-slot sizes computed once in the constructor, and the last sender whose group-action text was
 * shown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PacketHandler {

	/**
	 * Source of players, dice, yields and the board. The constructor sets it, and every instance
	 * method except requireTrue reads it.
	 */
	private Board roster;
	/**
	 * Indexed by player slot. isSlotValid compares each entry against 1.
	 */
	private int[] groupSizes;
	private boolean busy = false;
	/**
	 * Sender whose group-action (ID 6) text was last queued. Case 8 resets it to null so the next
	 * sender's text shows again.
	 */
	private Entity lastActive = null;

	/**
	 * Sizes groupSizes to the player count and fills it from the roster's player types.
	 */
	public PacketHandler(Board roster) {
		this.roster = roster;
		groupSizes = new int[roster.getPlayerCount()];
		// Left all zero, so groups[i] == groups[j] holds for every pair and only the type checks
		// decide the counts.
		int[] groups = new int[roster.getPlayerCount()];

		// Each type-0 slot ends up holding the number of type-0 players, and other slots stay 0.
		// For example, types 0,1,0,1 give [2,0,2,0].
		for (int i = 0; i < roster.getPlayerCount(); ++i) {
			if (roster.getPlayer(i).getType() == 0) {
				for (int j = 0; j < roster.getPlayerCount(); ++j) {
					if (roster.getPlayer(j).getType() == 0
							&& (groups[i] == groups[j])) {
						++groupSizes[i];
					}
				}
			}
		}
	}

	/**
	 * Writes a presence flag that is true only for type-1 senders, then the next string from the
	 * sender's tier row. The reader is readAndShowMessage.
	 */
	private static void writeCycledText(DataOutputStream stream, Entity sender,
			String[][] table) throws IOException {
		boolean send = sender.getType() == 1;

		stream.writeBoolean(send);
		if (send) {
			String[] texts = table[sender.getTier()];
			// Advances the sender's index cyclically before writing, so each call sends a
			// different entry. For example, with 3 texts an index of 2 becomes 0.
			sender.index = (sender.index + 1) % texts.length;
			stream.writeUTF(texts[sender.index]);
		}
	}

	/**
	 * Mirror of writeCycledText: reads the flag and, only when it is true, reads one UTF string
	 * and queues it under the given title.
	 */
	private static void readAndShowMessage(DataInputStream stream,
			Entity sender, String title, boolean sound) throws IOException {
		if (stream.readBoolean()) {
			GameFlow.queueMessage(sender, title, stream.readUTF(), sound);
		}
	}

	/**
	 * Packet 5: ID, sender, destination corner, mustUpdateTo, cycled text from table 0. Case 5 of
	 * evaluateMessage reads these fields in this order.
	 */
	public static byte[] encodeUnitAction(Intersection dest, Entity sender,
			boolean mustUpdateTo) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		byte[] result = null;

		try {
			dataOut.writeByte(5);
			dataOut.writeByte(sender.getId());
			dest.writeTo(dataOut);
			dataOut.writeBoolean(mustUpdateTo);
			writeCycledText(dataOut, sender, Strings.getStringTable(0));
			// Copies the bytes before closing the stream. An IOException leaves result null, so
			// callers can receive null.
			result = byteOut.toByteArray();
			dataOut.close();
		} catch (IOException ignore) {
		}

		return result;
	}

	/**
	 * Packet 7 has the same layout as packet 5 but uses text table 1. It is decoded by case 7,
	 * which sets an attack target instead of a move target.
	 */
	public static byte[] encodeUnitUpdate(Intersection dest, Entity sender,
			boolean mustUpdateTo) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		byte[] result = null;

		try {
			dataOut.writeByte(7);
			dataOut.writeByte(sender.getId());
			dest.writeTo(dataOut);
			dataOut.writeBoolean(mustUpdateTo);
			writeCycledText(dataOut, sender, Strings.getStringTable(1));
			result = byteOut.toByteArray();
			dataOut.close();
		} catch (IOException ignore) {
		}

		return result;
	}

	/**
	 * Packet 11, or 12 when bidOnLargest is true, followed by the sender and the serialized offer.
	 * Case 11 applies the offer through handleStateChange, and case 12 only collects it.
	 */
	public static byte[] encodeResult(Entity sender, TradeOffer result,
			boolean bidOnLargest) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		byte[] data = null;

		try {
			dataOut.writeByte(bidOnLargest ? 12 : 11);
			dataOut.writeByte(sender.getId());
			result.write(dataOut);
			data = byteOut.toByteArray();
			dataOut.close();
		} catch (IOException ignore) {
		}

		return data;
	}

	/**
	 * Applies a broadcast trade effect to the players from getNextPlayers. The payload is
	 * discarded unless the offer's source is the player named in the packet header.
	 */
	private void handleStateChange(DataInputStream stream, int id)
			throws IOException {
		TradeOffer effect = TradeOffer.read(stream);

		if (roster.getPlayer(id) != effect.source) {
			return;
		} // source is not the sending player

		Vector players = roster.getNextPlayers();

		for (int i = 0; i < players.size(); ++i) {
			Entity player = (Entity) players.elementAt(i);
			// Only type-0 players whose slot passes isSlotValid get a popup, but every listed
			// player accepts the effect.
			if (isSlotValid(player.getId())
					&& player.getType() == 0) {
				String message = Strings.buildString(3, new String[] {
						player.getName(), effect.source.getName() });
				GameFlow.queueStep(new MessagePopup(player, message));
			}
			player.accept(effect);
		}

		// For a type-0 source, the pending item selection state is queued and its menu opened
		// before the static reference is cleared. Clearing it first would queue null.
		if (effect.source.getType() == 0) {
			GameFlow.queueStep(ItemSelectionState.currentState);
			ItemSelectionState.currentState.openMenu();
			ItemSelectionState.currentState = null;
		} else if (effect.source.getType() == 1) {
			effect.source.activate();
		}
	}

	/**
	 * Packet 6: ID, sender, mustUpdateTo, two corners of the path, action byte, then cycled text.
	 * Table 2 is used for action 1 and table 3 for any other action. Case 6 reads the fields in
	 * this order, with the flag before the corners.
	 */
	public static byte[] encodeGroupAction(TrackState path, int action,
			Entity sender, boolean mustUpdateTo) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		byte[] result = null;

		try {
			dataOut.writeByte(6);
			dataOut.writeByte(sender.getId());
			dataOut.writeBoolean(mustUpdateTo);
			path.getSlot(0).writeTo(dataOut);
			path.getSlot(1).writeTo(dataOut);
			dataOut.writeByte(action);

			if (action == 1) {
				writeCycledText(dataOut, sender, Strings.getStringTable(2));
			} else {
				writeCycledText(dataOut, sender, Strings.getStringTable(3));
			}
			result = byteOut.toByteArray();
			dataOut.close();
		} catch (IOException ignore) {
		}

		return result;
	}

	/**
	 * Packet 31 carries only the two path corners. Case 31 rebuilds the road between them with
	 * findRoadTo.
	 */
	public static byte[] encodeGroupMove(TrackState temp, Entity sender) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		byte[] result = null;

		try {
			dataOut.writeByte(31);
			dataOut.writeByte(sender.getId());
			temp.getSlot(0).writeTo(dataOut);
			temp.getSlot(1).writeTo(dataOut);
			result = byteOut.toByteArray();
			dataOut.close();
		} catch (IOException ignore) {
		}

		return result;
	}

	/**
	 * Decodes packet 13. A byte of -1 means no creator or no destroyer. The fields that follow are
	 * a handled flag (exactly 1 means true) and five signed change bytes.
	 */
	private void handleUnitSetup(DataInputStream stream, int id)
			throws IOException {
		roster.getPlayer(id);
		Entity creator = null;
		Entity destroyer = null;

		byte objectID = stream.readByte();
		if (objectID != -1) {
			creator = roster.getPlayer(objectID);
		}
		objectID = stream.readByte();
		if (objectID != -1) {
			destroyer = roster.getPlayer(objectID);
		}
		boolean mustHandle = stream.readByte() == 1;

		int[] change = new int[5];
		for (int i = 0; i < change.length; ++i) {
			change[i] = stream.readByte();
		}

		GameFlow.queueTask(new NumberFlyAnimation(change, creator, destroyer,
				true, false));
		// When the flag is set, creator must be non-null, because its ID and name are used. The
		// broadcast text differs depending on whether a destroyer was given.
		if (mustHandle) {
			GameFlow.getGame().incrementPlayed(creator.getId());

			if (destroyer != null) {
				GameFlow.broadcastOrder(Strings.buildString(4, new String[] {
						creator.getName(), destroyer.getName() }), null);
			} else {
				GameFlow.broadcastOrder(
						Strings.getFormatted(11, creator.getName()), null);
			}
		}
	}

	/**
	 * Packet 14: ID, destroyer, optional creator and recipient (-1 when null), five resource
	 * bytes, mustUpdateTo, and text from table 4 only when that flag is true. writeByte keeps only
	 * the low 8 bits of each amount, so values outside -128..127 do not round-trip.
	 */
	public static byte[] encodeTradeOffer(Entity destroyer, Entity creator,
			int[] resources, Entity recipient, boolean mustUpdateTo) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		byte[] data = null;

		try {
			dataOut.writeByte(14);
			dataOut.writeByte(destroyer.getId());
			dataOut.writeByte(creator != null ? creator.getId() : -1);
			dataOut.writeByte(recipient != null ? recipient.getId() : -1);
			dataOut.writeByte(resources[0]);
			dataOut.writeByte(resources[1]);
			dataOut.writeByte(resources[2]);
			dataOut.writeByte(resources[3]);
			dataOut.writeByte(resources[4]);
			dataOut.writeBoolean(mustUpdateTo);
			if (mustUpdateTo) {
				writeCycledText(dataOut, creator, Strings.getStringTable(4));
			}
			data = byteOut.toByteArray();
			dataOut.close();
		} catch (IOException ignore) {
		}

		return data;
	}

	/**
	 * The header's player byte has already been consumed by evaluateMessage. This handler reads
	 * the next two IDs as creator and destroyer, then five amounts and the flag that also gates
	 * the optional text.
	 */
	private void handleTradeOffer(DataInputStream stream) throws IOException {
		Entity creator = null;
		Entity sender = GameFlow.getSprites().getActivePlayer();
		Entity destroyer = null;

		byte objectID = stream.readByte();
		if (objectID != -1) {
			creator = roster.getPlayer(objectID);
		}
		objectID = stream.readByte();
		if (objectID != -1) {
			destroyer = roster.getPlayer(objectID);
		}
		int[] flags = new int[5];
		for (int i = 0; i < flags.length; ++i) {
			flags[i] = stream.readByte();
		}
		boolean mustUpdateTo = stream.readBoolean();
		if (mustUpdateTo) {
			readAndShowMessage(stream, creator, Strings.getString(61), true);
			// Yield is credited to the creator only when the flag is set, and this runs after any
			// text has been read.
			roster.addYield(creator.getId(), flags);

			// last resource index with a positive amount
			int item = -1;
			// Keeps overwriting item, so it ends as the highest index with an amount of 1 or more.
			// For example, {0,2,0,1,0} gives 3.
			for (int i = 0; i < flags.length; ++i) {
				if (flags[i] >= 1) {
					item = i;
				}
			}
			Vector recipients = new Vector(2);
			recipients.addElement(destroyer);
			recipients.addElement(creator);
			destroyer.logMessage(Strings.buildString(5, new String[] {
					Strings.getStringArray(44)[item], creator.getName() }));
			creator.logMessage(Strings.buildString(6, new String[] {
					destroyer.getName(), Strings.getStringArray(44)[item] }));
			GameFlow.broadcastOrder(
					Strings.buildString(7, new String[] { destroyer.getName(),
							creator.getName() }), recipients);
		}

		roster.getCurrentPlayer();
		// The animation is marked relevant when the local active player is either party.
		boolean isRelevant = creator == sender || destroyer == sender;
		GameFlow.queueTask(new NumberFlyAnimation(flags, creator, destroyer,
				isRelevant, false));
	}

	/**
	 * Packet 15: five signed amounts that are animated and then added to the sender's yield. The
	 * animation is relevant only when the sender is the local active player.
	 */
	private void handleUnitSpawn(DataInputStream stream, int id)
			throws IOException {
		Entity sender = roster.getPlayer(id);
		int[] change = new int[5];
		for (int i = 0; i < change.length; ++i) {
			change[i] = stream.readByte();
		}
		boolean isUserList = sender == GameFlow.getSprites().getActivePlayer();
		GameFlow.queueTask(new NumberFlyAnimation(change, sender, null,
				isUserList, true));
		roster.addYield(sender.getId(), change);
	}

	/**
	 * Packet 34 reads six amounts, unlike the five-element arrays of the other handlers. The
	 * sender appears in the creator position of the animation.
	 */
	private void handleUnitMove(DataInputStream stream, int id)
			throws IOException {
		Entity sender = roster.getPlayer(id);
		int[] change = new int[6];
		for (int i = 0; i < change.length; ++i) {
			change[i] = stream.readByte();
		}
		GameFlow.queueTask(new NumberFlyAnimation(change, sender, null, true,
				false));
	}

	/**
	 * Packet 33 places the sender in the destroyer position of the animation, with no creator.
	 */
	private void handleUnitRetreat(DataInputStream stream, int id)
			throws IOException {
		Entity sender = roster.getPlayer(id);
		int[] changed = new int[5];
		for (int i = 0; i < changed.length; ++i) {
			changed[i] = stream.readByte();
		}
		GameFlow.queueTask(new NumberFlyAnimation(changed, null, sender, true,
				false));
	}

	/**
	 * Rolls the dice locally and packs ID 10, the sender and both dice values into four bytes.
	 * Each value is truncated to one byte by the casts.
	 */
	public final byte[] encodeStatus(Entity sender) {
		int id = sender.getId();
		DicePair temp = roster.rollDice();
		return new byte[] { 10, (byte) id, (byte) temp.first,
				(byte) temp.second };
	}

	/**
	 * Packet 29: ID, destroyer, creator, title, text, showTitle, showText. Case 29 treats the
	 * second ID as the message sender.
	 */
	public static byte[] encodeMessage(Entity destroyer, Entity creator,
			String title, String text, boolean showTitle, boolean showText) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		byte[] data = null;

		try {
			dataOut.writeByte(29);
			dataOut.writeByte(destroyer.getId());
			dataOut.writeByte(creator.getId());
			dataOut.writeUTF(title);
			dataOut.writeUTF(text);
			dataOut.writeBoolean(showTitle);
			dataOut.writeBoolean(showText);
			data = byteOut.toByteArray();
			dataOut.close();
		} catch (IOException ignore) {
		}

		return data;
	}

	/**
	 * Public entry point for a received packet. Decode failures from IOException are swallowed
	 * inside, so a truncated packet stops processing silently.
	 */
	public final void handleMessage(byte[] data) {
		evaluateMessage(data);
	}

	private void evaluateMessage(byte[] data) {
		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(
					data));
			// The first two bytes are common to all packets. An ID with no matching case reaches
			// the default branch and throws GameError.
			byte requestID = stream.readByte();
			byte id = stream.readByte();

			switch (requestID) {
			case 5: {
				Entity sender = roster.getPlayer(id);
				Intersection dest = roster.getBoard().readCorner(stream);
				boolean mustUpdateTo = stream.readBoolean();
				PlayerUpdate update = new PlayerUpdate(sender);
				update.setMoveTarget(dest, mustUpdateTo);
				GameFlow.queueTask(update);
				// Setup yields are applied only during setup round 1, with 1 unit per adjacent
				// field.
				if (roster.getSetupRound() == 1) {
					applyEffects(sender, dest, 1);
				}
				readAndShowMessage(stream, sender, Strings.getString(58), false);
				break;
			}
			case 6: {
				Entity sender = roster.getPlayer(id);
				boolean mustUpdateTo = stream.readBoolean();
				TrackState path = roster.getBoard().readCorner(stream)
						.findRoadTo(roster.getBoard().readCorner(stream));
				byte action = stream.readByte();
				PlayerUpdate update = new PlayerUpdate(sender);
				update.setItemAction(path, action, mustUpdateTo);
				GameFlow.queueTask(update);
				// The path is finished, checked and scored in this order immediately after the
				// update is queued.
				GameFlow.finishUnit(path, sender);
				GameFlow.checkTrack(path, sender);
				GameFlow.scoreTrack(path, sender);
				if (stream.readBoolean()) {
					String text = stream.readUTF();
					// show the text only once in a row per sender
					if (lastActive != sender) {
						lastActive = sender;
						GameFlow.queueMessage(sender, Strings.getString(60),
								text, false);
					}
				}
				break;
			}
			case 7: {
				Entity sender = roster.getPlayer(id);
				Intersection dest = roster.getBoard().readCorner(stream);
				boolean mustUpdateTo = stream.readBoolean();
				PlayerUpdate update = new PlayerUpdate(sender);
				update.setAttackTarget(dest, mustUpdateTo);
				GameFlow.queueTask(update);
				if (roster.getSetupRound() == 1 && roster.isAggressive()) {
					applyEffects(sender, dest, 2);
				}
				readAndShowMessage(stream, sender, Strings.getString(59), false);
				break;
			}
			case 8: {
				GameFlow.getActiveUnit();
				GameFlow.turnPending = false;
				// The current player is captured before endTurn, so finishUnit is called with the
				// player whose turn just ended.
				Entity current = roster.getCurrentPlayer();
				roster.endTurn();
				GameFlow.finishUnit(GameFlow.getActiveUnit(), current);
				lastActive = null;
				break;
			}
			case 9:
			case 20:
				break;
			case 10: {
				byte first = stream.readByte();
				byte second = stream.readByte();
				DicePair dice = new DicePair(first, second);
				Entity current = roster.getCurrentPlayer();
				GameFlow.queueTask(new HitEffect(dice));
				// A sum other than 7 is announced as a normal roll. A sum of 7 triggers the
				// discard round and finishes the roller.
				if (dice.sum != 7) {
					GameFlow.broadcastOrder(Strings.buildString(10, new String[] {
							current.getName(), String.valueOf(dice.sum) }), null);
					GameFlow.announceRoll(dice.sum);
				} else {
					Entity roller = roster.getPlayer(id);
					String text = Strings.getFormatted(21, roller.getName());
					if (roller.getType() != 0) {
						GameFlow.queueTask(new SplashScreen(Strings.getString(61),
								text));
					}
					GameFlow.broadcastOrder(text, null);

					// every player holding more than seven cards discards half
					int discarding = 0;
					int count = roster.getPlayerCount();
					// Starts at the roller's slot and wraps with modulo, so each player is visited
					// once. For example, with count 4 and id 2 the order is 2,3,0,1.
					for (int i = id; i < id + count; ++i) {
						Entity player = roster.getPlayer(i % count);
						int cards = player.sumStats();
						if (cards > 7) {
							if (player.getType() == 0) {
								discarding++;
								GameFlow.queueStep(new MessagePopup(player, Strings
										.getFormatted(22, player.getName())));
							}
							// Integer division rounds down, so 9 cards give 4.
							int half = cards / 2;
							player.applyValue(half);
							GameFlow.broadcastOrder(Strings.buildString(12,
									new String[] { player.getName(),
											String.valueOf(half) }), null);
						}
					}
					// A wait notice is queued only if at least one type-0 player had to discard.
					if (discarding > 0) {
						String waitText = Strings.getFormatted(17, roller.getName());
						if (roller.getType() == 0) {
							GameFlow.queueStep(new MessagePopup(roller, waitText));
						} else {
							GameFlow.queueStep(new SplashScreen(roller, Strings
									.getString(61), waitText, false));
						}
					}
					roller.finish();
				}
				current.activate();
				if (current.getType() != 1 && GameFlow.getDisplay() != null) {
					GameFlow.getDisplay().openMenu();
				}
				break;
			}
			case 11:
				handleStateChange(stream, id);
				break;
			case 12: {
				GameFlow.addResult(TradeOffer.read(stream));
				// Fires once results from every player but the current one have arrived. With 4
				// players, that is 3 results.
				if (GameFlow.getPendingOrders().size() == roster
						.getPlayerCount() - 1) {
					roster.getCurrentPlayer().deactivate();
				}
				break;
			}
			case 13:
				handleUnitSetup(stream, id);
				break;
			case 14:
				handleTradeOffer(stream);
				break;
			case 15:
				handleUnitSpawn(stream, id);
				break;
			case 16: {
				// item indexes string array 45. A success byte of exactly 1 means success.
				byte item = stream.readByte();
				boolean success = stream.readByte() == 1;
				Entity sender = roster.getPlayer(id);

				SplashScreen popup;
				if (sender.getType() == 0) {
					String text;
					if (success) {
						text = Strings.getFormatted(12, Strings
								.getStringArray(45)[item]);
					} else {
						text = Strings.getFormatted(13, Strings
								.getStringArray(45)[item]);
					}
					popup = new SplashScreen(Strings.getString(62), text);
				} else {
					String text;
					if (success) {
						text = Strings.getFormatted(14, sender.getName());
					} else {
						text = Strings.getFormatted(15, sender.getName());
					}
					popup = new SplashScreen(Strings.getString(62), text);
				}
				GameFlow.queueTask(popup);
				Vector recipient = new Vector();
				recipient.addElement(sender);
				String[] args = new String[] { sender.getName(),
						Strings.getStringArray(45)[item] };

				if (success) {
					GameFlow.broadcastOrder(Strings.getFormatted(14, sender
							.getName()), recipient);
					sender.logMessage(Strings.buildString(8, args));
				} else {
					GameFlow.broadcastOrder(Strings.getFormatted(15, sender
							.getName()), recipient);
					sender.logMessage(Strings.buildString(9, args));
				}
				// Item 3 additionally reports a defeat for the sender.
				if (item == 3) {
					GameFlow.reportDefeat(sender);
				}
				break;
			}
			case 17: {
				Entity sender = roster.getPlayer(id);
				if (sender.getType() != 2) {
					sender.finish();
				}
				break;
			}
			case 18: {
				byte hexX = stream.readByte();
				byte hexY = stream.readByte();
				// A byte of exactly 1 selects the escape action on the tile, and anything else
				// selects the spell action.
				boolean mustCast = stream.readByte() == 1;
				Entity sender = roster.getPlayer(id);

				Hex temp = roster.getBoard().tileAt(hexX, hexY);
				PlayerUpdate update = new PlayerUpdate(sender);
				if (mustCast) {
					update.setEscapeAction(temp);
				} else {
					update.setSpellAction(temp);
				}
				GameFlow.queueTask(update);
				GameFlow.broadcastOrder(
						Strings.getFormatted(17, sender.getName()), null);
				break;
			}
			case 19: {
				Entity sender = roster.getPlayer(id);
				byte resource = stream.readByte();

				String message = Strings.buildString(11, new String[] {
						sender.getName(), Strings.getStringArray(45)[resource] });
				if (sender.getType() != 0) {
					GameFlow.queueTask(new SplashScreen(Strings.getString(62),
							message));
				}
				GameFlow.broadcastOrder(message, null);

				// The largest-army holder is sampled before and after handleEvent. A change to
				// another valid holder after resource 4 triggers the notice and reportDefeat.
				int largest = roster.getLargestArmyHolder();
				roster.handleEvent(sender, resource);

				int defendingID;
				if (resource == 4
						&& (defendingID = roster.getLargestArmyHolder()) != largest
						&& defendingID != -1) {
					// The text table goes through queueMessage only for type-1 senders with
					// vibration on. Otherwise a formatted splash is shown.
					if (sender.getType() == 1
							&& GameSettings.isVibrationOn()) {
						GameFlow.queueMessage(sender,
								Strings.getString(63),
								Strings.getStringTable(5), false);
					} else {
						GameFlow.queueTask(new SplashScreen(sender, Strings
								.getString(63), Strings
								.getFormatted(16, sender.getName()), false));
					}
					GameFlow.reportDefeat(sender);
				}
				break;
			}
			case 26:
				GameFlow.queueTask(new SplashScreen(Strings.getString(64),
						Strings.getFormatted(18, roster.getPlayer(id).getName())));
				break;
			case 27:
				GameFlow.queueTask(new SplashScreen(Strings.getString(64),
						Strings.getFormatted(19, roster.getPlayer(id).getName())));
				break;
			case 29: {
				// get full message information
				byte senderID = stream.readByte();
				Entity messageSender = roster.getPlayer(senderID);
				String title = stream.readUTF();
				String message1 = stream.readUTF();
				boolean titleVisible = stream.readBoolean();
				boolean textVisible = stream.readBoolean();

				// queue alert popup
				SplashScreen popup;
				if (titleVisible) {
					popup = new SplashScreen(messageSender, title, message1,
							textVisible);
				} else {
					popup = new SplashScreen(title, message1);
				}
				GameFlow.queueTask(popup);
				break;
			}
			case 30: {
				// get full message information
				byte senderID = stream.readByte();
				Entity messageSender = roster.getPlayer(senderID);
				String title = stream.readUTF();
				// Every field is read even when the trailing flag is false. In that case nothing
				// is shown.
				boolean messageParity = stream.readBoolean();
				String message1 = stream.readUTF();
				boolean textVisible = stream.readBoolean();

				if (stream.readBoolean()) {
					String messageText = stream.readUTF();
					// With vibration on, the trailing text is queued as a message. Otherwise the
					// earlier message1 is shown in a splash, and the trailing text is not used.
					if (GameSettings.isVibrationOn()) {
						GameFlow.queueMessage(messageSender, title, messageText,
								messageParity);
					} else {
						// queue alert popup
						SplashScreen popup;
						if (textVisible) {
							popup = new SplashScreen(messageSender, title,
									message1, messageParity);
						} else {
							popup = new SplashScreen(title, message1);
						}
						GameFlow.queueTask(popup);
					}
				}
				break;
			}
			case 31: {
				Entity sender = roster.getPlayer(id);
				TrackState road = roster.getBoard().readCorner(stream)
						.findRoadTo(roster.getBoard().readCorner(stream));
				Board game = GameFlow.getGame();
				// Type-0 senders start the road through the game board directly. Other senders get
				// it as a queued one-time item update.
				if (sender.getType() == 0) {
					game.startRoad(road, sender);
					break;
				}
				PlayerUpdate movement = new PlayerUpdate(sender);
				movement.setItemOnce(road);
				GameFlow.queueTask(movement);
				break;
			}
			case 32: {
				Entity sender = roster.getPlayer(id);
				byte x = stream.readByte();
				byte y = stream.readByte();

				Hex destination = roster.getBoard().tileAt(x, y);
				x = stream.readByte();
				y = stream.readByte();
				Hex source = roster.getBoard().tileAt(x, y);
				// The destination's state is captured before being reset to 0, and that old state
				// is handed to the skill action together with the source tile.
				int oldType = destination.getState();

				destination.setState(0);
				PlayerUpdate movement = new PlayerUpdate(sender);
				movement.setSkillAction(source, oldType);
				GameFlow.queueTask(movement);
				break;
			}
			case 33:
				handleUnitRetreat(stream, id);
				break;
			case 34:
				handleUnitMove(stream, id);
				break;
			default:
				throw new GameError("GameServer."
						+ "evaluateMessage() unknown command (" + requestID
						+ ") found!");
			}
		} catch (IOException ignore) {
		}
	}

	/**
	 * True when the slot is in range and its group size is not exactly 1. Slots of non-type-0
	 * players hold 0 and therefore pass.
	 */
	public final boolean isSlotValid(int slot) {
		if (slot >= 0 && slot < roster.getPlayerCount()
				&& groupSizes[slot] != 1) {
			return true;
		}

		return false;
	}

	/**
	 * Visits every player once, starting at slot id and wrapping. Only players whose stall count
	 * is exactly 5 are notified, cleared of flag 1 and have their stall reset.
	 */
	public final void notifyStalled(int id) {
		for (int i = id; i < id + roster.getPlayerCount(); ++i) {
			Entity sender = roster.getPlayer(i % roster.getPlayerCount());
			if (roster.getStallCount(sender) == 5) {
				String message = Strings.getFormatted(20, sender.getName());

				// Routing depends on type: type 0 gets a popup step, type 1 a splash step, and any
				// other type a splash task.
				if (sender.getType() == 0) {
					GameFlow.queueStep(new MessagePopup(sender, message));
				} else {
					SplashScreen screen = new SplashScreen(sender, Strings
							.getString(52), message, false);
					if (sender.getType() == 1) {
						GameFlow.queueStep(screen);
					} else {
						GameFlow.queueTask(screen);
					}
				}
				sender.applyFlag(1, false);
				roster.resetStall(sender);
			}
		}
	}

	/**
	 * Looks at up to three stones around the corner and skips null ones. used is 1 for a unit
	 * action (case 5) and 2 for a unit update (case 7).
	 */
	private void applyEffects(Entity sender, Intersection areas, int used) {
		Hex attack = null;
		int[] temp = roster.sumResourceIncome();

		// gold fields go to the entity's supply, other fields yield resources
		for (int i = 0; i < 3; ++i) {
			if ((attack = areas.getStone(i)) != null) {
				// Type 5 sets a flag on the sender. Types 0–4 queue a distribution screen and add
				// used to that type's entry in the income array. Other types are ignored.
				if (attack.type == 5) {
					sender.applyFlag(used, true);
				} else if (attack.type >= 0 && attack.type < 5) {
					LoadingScreen dist = new LoadingScreen(attack,
							areas, sender, used, false);
					GameFlow.queueTask(dist);
					temp[attack.type] += used;
				}
			}
		}
	}

	/**
	 * Leaves roster and groupSizes null, so only the static encoders and requireTrue can run
	 * without a Board.
	 */
	public PacketHandler() {
		super();
	}

	/**
	 * Throws GameError with the text "failed" when the condition is false. Otherwise it does
	 * nothing.
	 */
	public static void requireTrue(boolean condition) {
		if (!condition) {
			throw new GameError("failed");
		}
	}

}
