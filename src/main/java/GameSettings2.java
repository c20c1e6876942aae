/*
 * Holds the game-setup options as static values and edits them through a menu of option items.
 * applyToItems copies the stored values into the items and shows the menu. handleInput lets the
 * player change them and, when nameItem is chosen, copies every item back into the statics before
 * opening the lobby. Five more items join the menu only while the value stored in speed is 2. load
 * and save move the statics, plus LevelMapScreen.level, as nine bytes in one fixed order that both
 * must keep.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameSettings2
{
	private final ListPanel2 menu;

	private final String[] labels;
	private final String[] hints;

	private final MenuItem2 nameItem;
	private final MenuItem2 colorItem;
	private final MenuItem2 cardsItem;
	private final MenuItem2 speedItem;
	private final MenuItem2 turnItem;
	private final MenuItem2 diceItem;
	private final MenuItem2 sizeItem;
	private final MenuItem2 pointsItem;
	private final MenuItem2 timeItem;
	private final MenuItem2 playersItem;

	/**
	 * Each pairing that applyToItems makes between a static and an item is read back in reverse by
	 * handleInput, so the two must be changed together.
	 */
	private static int cards;
	private static int speed;
	private static int volume;
	private static int difficulty;
	private static int points;
	private static int diceMode;
	private static int timeLimit;
	private static int playersIndex;


	static
	{
		speed = 0;
		volume = 0;
		difficulty = 1;
		cards = 0;
		points = 10;
		diceMode = 0;
		timeLimit = 0;
		playersIndex = 0;
	}


	public GameSettings2()
	{
		// labels covers all ten items, but hints only nine, because handleInput pairs item i's
		// label with hints[i - 1].
		this.labels = new String[10];
		this.hints = new String[9];
		this.nameItem = MenuItem2.imageItem(null, Strings.getString(87));
		this.colorItem = MenuItem2.imageItem(null, Strings.getString(88));
		this.playersItem = MenuItem2.optionItem(Strings.getString(89), new String[] { Strings.getString(90) });
		this.cardsItem = MenuItem2.optionItem(Strings.getString(91), Strings.getStringArray(56));
		this.speedItem = MenuItem2.optionItem(Strings.getString(92), Strings.getStringArray(57));
		this.turnItem = MenuItem2.optionItem(Strings.getString(93), Strings.getStringArray(58));
		this.diceItem = MenuItem2.optionItem(Strings.getString(94), Strings.getStringArray(59));
		this.pointsItem = MenuItem2.optionItem(Strings.getString(95), Strings.getStringArray(60));
		this.timeItem = MenuItem2.optionItem(Strings.getString(96), Strings.getStringArray(61));
		this.sizeItem = MenuItem2.sliderItem(Strings.getString(97), 7, 18, 1);
		// Only five items start in the menu. showSubOptions adds the rest.
		ListPanel2 panel = new ListPanel2(Strings.getString(105), GameCanvas.centerX, GameCanvas.centerY, 3, CatanCanvas.layoutMetrics);
		panel.addItem(nameItem);
		panel.addItem(colorItem);
		panel.addItem(playersItem);
		panel.addItem(speedItem);
		panel.addItem(cardsItem);
		this.menu = panel;
		labels[0] = nameItem.text;
		labels[1] = colorItem.text;
		labels[2] = playersItem.text;
		labels[3] = speedItem.text;
		labels[4] = cardsItem.text;
		labels[5] = turnItem.text;
		labels[6] = diceItem.text;
		labels[7] = pointsItem.text;
		labels[8] = timeItem.text;
		labels[9] = sizeItem.text;
		// The hints are formatted with points - 3, for example 7 for the default of 10 points.
		// applyToItems rebuilds them because points may have changed.
		hints[0] = Strings.getFormatted(25, Integer.toString(GameSettings2.points - 3));
		hints[1] = Strings.getString(98);
		hints[2] = Strings.getString(99);
		hints[3] = Strings.getFormatted(26, Integer.toString(GameSettings2.points - 3));
		hints[4] = Strings.getString(100);
		hints[5] = Strings.getString(101);
		hints[6] = Strings.getString(102);
		hints[7] = Strings.getString(103);
		hints[8] = Strings.getString(104);
	}


	public static int getSpeed()
	{
		return speed;
	}


	public static int getVolume()
	{
		return volume;
	}


	public static int getDifficulty()
	{
		return difficulty;
	}


	public static int getCards()
	{
		return cards;
	}


	public static int getDiceMode()
	{
		return diceMode;
	}


	public static int getPoints()
	{
		return points;
	}


	public static boolean isTimeLimited()
	{
		return timeLimit == 1;
	}


	public static int getPlayersIndex()
	{
		return playersIndex;
	}


	public void applyToItems()
	{
		cardsItem.value = speed;
		turnItem.value = volume;
		speedItem.value = difficulty;
		diceItem.value = cards;
		// With 10 points, selectedIndex becomes 13 and maxValue 7 before setValue(10).
		sizeItem.selectedIndex = GameSettings2.points + 3;
		sizeItem.maxValue = GameSettings2.points - 3;
		sizeItem.setValue(GameSettings2.points);
		hints[0] = Strings.getFormatted(25, Integer.toString(GameSettings2.points - 3));
		hints[3] = Strings.getFormatted(26, Integer.toString(GameSettings2.points - 3));
		pointsItem.value = diceMode;
		timeItem.value = timeLimit;
		// Runs with the stored speed so that the optional items match it before the menu is shown.
		showSubOptions(GameSettings2.speed);
		menu.show();
	}


	public void setPlayerNames(String[] names)
	{
		// An index of names.length or more falls back to 0. Option 0 is a fixed entry and the
		// names follow from index 1, so n names give n + 1 options.
		if (GameSettings2.playersIndex >= names.length)
		{
			GameSettings2.playersIndex = 0;
		}
		playersItem.value = GameSettings2.playersIndex;
		playersItem.options = new String[names.length + 1];
		playersItem.options[0] = Strings.getString(90);
		for (int i = 0; i < names.length; i++)
		{
			playersItem.options[i + 1] = names[i];
		}
	}


	public static void load(DataInputStream stream) throws IOException
	{
		// Reads nine signed bytes in the order save writes them, so values outside -128 to 127
		// don't survive the round trip.
		GameSettings2.speed = stream.readByte();
		GameSettings2.volume = stream.readByte();
		GameSettings2.difficulty = stream.readByte();
		GameSettings2.cards = stream.readByte();
		GameSettings2.points = stream.readByte();
		GameSettings2.diceMode = stream.readByte();
		GameSettings2.timeLimit = stream.readByte();
		GameSettings2.playersIndex = stream.readByte();
		LevelMapScreen.level = stream.readByte();
	}


	public static void save(DataOutputStream stream) throws IOException
	{
		stream.writeByte(GameSettings2.speed);
		stream.writeByte(GameSettings2.volume);
		stream.writeByte(GameSettings2.difficulty);
		stream.writeByte(GameSettings2.cards);
		stream.writeByte(GameSettings2.points);
		stream.writeByte(GameSettings2.diceMode);
		stream.writeByte(GameSettings2.timeLimit);
		stream.writeByte(GameSettings2.playersIndex);
		stream.writeByte(LevelMapScreen.level);
	}


	/**
	 * Unlike the static block, this also sets LevelMapScreen.level.
	 */
	public static void resetDefaults()
	{
		GameSettings2.speed = 0;
		GameSettings2.volume = 0;
		GameSettings2.difficulty = 0;
		GameSettings2.cards = 0;
		GameSettings2.points = 10;
		GameSettings2.diceMode = 0;
		GameSettings2.timeLimit = 0;
		GameSettings2.playersIndex = 0;
		LevelMapScreen.level = 1;
	}


	public static void setPoints(int value)
	{
		GameSettings2.points = value;
	}


	public void handleInput()
	{
		// Key 10 leaves without storing anything edited in the items.
		if (KeyInput.isJustPressed(10))
		{
			menu.hide();
			CatanCanvas.setState(12);
			return;
		}

		if (menu.handleKeys())
		{
			MenuItem2 selected = menu.getSelectedItem();
			if (selected == nameItem)
			{
				menu.hide();
				GameSettings2.speed = cardsItem.value;
				GameSettings2.volume = turnItem.value;
				GameSettings2.difficulty = speedItem.value;
				GameSettings2.cards = diceItem.value;
				GameSettings2.points = sizeItem.value;
				GameSettings2.diceMode = pointsItem.value;
				GameSettings2.timeLimit = timeItem.value;
				GameSettings2.playersIndex = playersItem.value;
				CatanCanvas.showLobby();
				return;
			}

			if (selected == colorItem)
			{
				CatanCanvas.showDialog(colorItem.text, hints[0]);
				return;
			}

			// A changed speed option is stored at once and the optional items are rebuilt, so they
			// appear or vanish as the value moves to or from 2.
			if (selected == cardsItem && GameSettings2.speed != cardsItem.value)
			{
				GameSettings2.speed = cardsItem.value;
				showSubOptions(cardsItem.value);
			}
		}
		else if (KeyInput.isJustPressed(4) || KeyInput.isJustPressed(9))
		{
			int index = menu.getSelectedIndex();
			// Keys 4 and 9 show the highlighted item's label with the previous hint index. For
			// example, index 3 pairs labels[3] with hints[2].
			CatanCanvas.showDialog(labels[index], hints[index - 1]);
		}
		else if (menu.getSelectedIndex() <= 1)
		{
			CatanCanvas.setSelectedA(0);
		}
		else
		{
			CatanCanvas.setSelectedA(2);
		}
	}


	/**
	 * The five optional items are removed first and re-added in fixed order after the five fixed
	 * items only for the value 2.
	 */
	private void showSubOptions(int speedValue)
	{
		menu.removeItem(turnItem);
		menu.removeItem(diceItem);
		menu.removeItem(pointsItem);
		menu.removeItem(timeItem);
		menu.removeItem(sizeItem);
		if (speedValue == 2)
		{
			menu.addItem(turnItem);
			menu.addItem(diceItem);
			menu.addItem(pointsItem);
			menu.addItem(timeItem);
			menu.addItem(sizeItem);
		}
	}
}
