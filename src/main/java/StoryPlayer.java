/*
 * Plays scripted story scenes. start picks one script by player level and script index, and the
 * next update runs it. Each advance key calls runScript again, which runs opcode and operand pairs
 * until a text line opens a dialogue box and pauses. The background, the three character slots and
 * their slide-in offsets are static state that runScript sets, update animates and render draws.
 * When a script runs out, indexes 0 and 1 move to another state; other indexes raise the player
 * level and start that level's script 0, or reset once level 16 is passed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Player for the story interludes.
// A script is a sequence of operations: background, characters entering and leaving, and text lines.
public final class StoryPlayer
{
    /**
     * Indexed as script[playerLevel - 1][level], with 16 level rows of three scripts each; each
     * script is a flat run of opcode, operand pairs. Operands pack a slot into bits 12 to 14, a
     * frame plus one into bits 9 to 11 and an index into the low 9 bits, as masked in runScript.
     */
    static private short[][][] script = {
            {{1, 1, 2, 4609, 2, 13827, 4, 12289, 2, 5633, 4, 4098, 2, 13315, 4, 12291, 2, 5121, 2, 12803, 4, 4100, 2, 5633, 4, 4101, 2, 4609, 2, 13315, 4, 12294},
                    {1, 1, 2, 6145, 2, 12803, 4, 4103, 2, 13827, 4, 12296, 4, 4105, 2, 5633, 4, 4106, 2, 14339, 4, 12299},
                    {1, 1, 2, 5633, 2, 8707, 4, 4108, 4, 8205, 4, 4110, 2, 4609, 4, 16399, 2, 5633, 2, 9731, 4, 4112, 2, 13830, 4, 12305}},
            {{1, 1, 2, 5633, 2, 8707, 2, 12806, 4, 4114, 2, 9219, 4, 8211, 2, 9731, 2, 13830, 4, 12308},
                    {1, 1, 2, 4609, 2, 9731, 2, 13830, 4, 8213, 4, 4118, 4, 12311},
                    {1, 1, 2, 4609, 2, 8710, 2, 13315, 4, 12312, 3, 12288, 2, 5121, 4, 4121, 2, 4609, 2, 9734, 4, 8218}},
            {{1, 2, 2, 4609, 2, 12806, 4, 4123, 2, 13830, 4, 12316, 2, 5633, 4, 4125, 2, 4609, 4, 12318},
                    {1, 2, 2, 4609, 2, 12806, 4, 4127, 4, 12320, 2, 13830, 4, 12321, 2, 5633, 4, 4130},
                    {1, 2, 2, 4609, 2, 13830, 4, 12323, 2, 6145, 2, 12806, 4, 4132, 3, 4096, 4, 12325}},
            {{1, 2, 2, 6150, 4, 4134, 2, 4614, 2, 12804, 4, 12327, 2, 5638, 4, 4136, 2, 13316, 4, 12329, 2, 12804, 4, 12330},
                    {1, 2, 2, 4614, 2, 13828, 4, 12331, 2, 5638, 4, 4140, 2, 13316, 4, 12333, 2, 6150, 4, 4142},
                    {1, 2, 2, 4614, 2, 12804, 4, 12335, 2, 5638, 4, 4144, 2, 6150, 4, 4145, 2, 4614, 4, 12338, 2, 13828, 4, 12339}},
            {{1, 2, 2, 8710, 2, 12804, 4, 12340, 2, 13828, 4, 12341, 2, 4613, 4, 4150, 4, 8247, 4, 12344, 4, 4153},
                    {1, 2, 2, 9734, 2, 12804, 2, 4613, 4, 8250, 2, 13828, 4, 12347, 2, 12804, 2, 5125, 4, 4156, 2, 4613, 4, 4157},
                    {1, 2, 2, 12806, 2, 4612, 2, 9733, 4, 8254, 2, 9221, 4, 8255, 4, 4160, 2, 5636, 4, 4161, 2, 4612, 2, 14342, 4, 12354, 2, 12806, 2, 8709, 4, 8259, 2, 5636, 4, 4164}},
            {{1, 2, 2, 5636, 2, 8709, 4, 4165, 2, 12807, 2, 6148, 4, 12358, 2, 4612, 4, 8263, 4, 4168, 4, 12361, 4, 4170, 2, 5124, 4, 4171, 2, 13319, 4, 12364},
                    {1, 2, 2, 4612, 2, 8709, 2, 13831, 4, 12365, 4, 4174, 4, 8271, 2, 12807, 4, 4176},
                    {1, 2, 2, 5636, 2, 8709, 2, 12807, 4, 4177, 2, 6148, 4, 4178, 2, 5636, 4, 4179, 3, 4096, 4, 12372, 2, 10245, 2, 13319, 4, 12373, 4, 8278}},
            {{1, 2, 2, 4615, 2, 12805, 4, 12375, 4, 4184, 2, 5639, 2, 14341, 4, 12377},
                    {1, 2, 2, 4615, 2, 14341, 4, 12378, 2, 5127, 4, 4187, 2, 13317, 4, 12380, 2, 12805, 4, 12381},
                    {1, 2, 2, 6151, 2, 9733, 4, 4190, 4, 8287, 2, 8709, 2, 4615, 4, 8288, 4, 16481, 2, 5127, 4, 4194, 2, 4615, 2, 12802, 4, 8291, 4, 12388, 2, 9733, 4, 8293}},
            {{1, 2, 2, 4615, 2, 8709, 2, 12802, 4, 4198, 4, 12391, 4, 8296, 2, 13314, 4, 12393, 2, 9221, 4, 8298, 4, 4203, 2, 8709, 2, 5639, 4, 4204},
                    {1, 2, 2, 4615, 2, 8709, 2, 13314, 4, 12397, 2, 6151, 4, 4206, 2, 4615, 2, 12802, 2, 9221, 4, 8303},
                    {1, 2, 2, 4615, 2, 9733, 2, 12802, 4, 8304, 3, 8192, 2, 5127, 4, 4209, 2, 5639, 4, 4210, 2, 4615, 4, 12403, 2, 5639, 4, 4212}},
            {{1, 2, 2, 4615, 2, 8706, 2, 12808, 4, 12405, 4, 8310, 4, 12407, 2, 5639, 4, 4216, 4, 8313, 2, 4615, 2, 13832, 4, 12410, 2, 12808, 4, 8315},
                    {1, 2, 2, 5639, 2, 8706, 2, 12808, 4, 4220, 2, 4615, 2, 13320, 4, 12413, 2, 12808, 4, 8318, 2, 9730, 4, 8319},
                    {1, 2, 2, 5127, 2, 9218, 2, 12808, 4, 8320, 2, 8706, 4, 12417, 2, 5127, 4, 4226, 2, 13832, 4, 12419, 2, 12808, 4, 4228, 3, 4096, 4, 12421}},
            {{1, 2, 2, 5122, 2, 12808, 4, 4230, 2, 4610, 4, 12423, 2, 5634, 4, 4232, 2, 4610, 2, 13832, 4, 12425, 2, 12808, 4, 4234},
                    {1, 2, 2, 5634, 2, 12808, 4, 4235, 2, 4610, 4, 12428, 4, 4237, 4, 12430},
                    {1, 2, 2, 5122, 2, 12808, 4, 4239, 2, 4610, 4, 12432, 4, 4241, 4, 12434, 2, 6146, 4, 4243}},
            {{1, 2, 2, 4610, 2, 8712, 2, 12801, 4, 12436, 4, 8341, 2, 14337, 4, 12438, 4, 8343, 4, 12440, 4, 8345, 4, 12442, 2, 5122, 4, 4251, 2, 4610, 4, 8348, 2, 13313, 4, 12445},
                    {1, 2, 2, 4610, 2, 8712, 2, 12801, 4, 12446, 2, 5634, 4, 4255, 2, 4610, 2, 9224, 4, 8352},
                    {1, 2, 2, 4610, 2, 9736, 2, 12801, 4, 8353, 2, 8712, 2, 13825, 4, 12450, 2, 14337, 4, 12451, 2, 12801, 4, 8356, 4, 4261}},
            {{1, 3, 2, 6145, 2, 10248, 4, 4262, 4, 16551, 2, 12804, 4, 12456, 2, 8712, 4, 8361, 2, 4609, 4, 4266, 2, 13828, 4, 12459, 4, 8364, 2, 6145, 4, 4269, 2, 14340, 4, 12462, 2, 4609, 2, 9224, 2, 12804, 4, 8367, 2, 5633, 2, 13828, 2, 9736, 4, 8368},
                    {1, 3, 2, 6145, 2, 8712, 2, 12804, 4, 4273, 2, 4609, 4, 12466, 2, 9224, 4, 8371, 2, 8712, 4, 12468, 4, 8373, 2, 13316, 4, 12470},
                    {1, 3, 2, 4609, 2, 9736, 2, 12804, 4, 8375, 2, 13316, 4, 12472, 2, 8712, 2, 12804, 2, 5633, 4, 4281, 2, 4609, 2, 9736, 4, 8378, 2, 6145, 4, 4283, 2, 8712, 2, 4609, 4, 4284, 2, 13828, 4, 12477}},
            {{1, 3, 2, 6145, 2, 12804, 4, 4286, 4, 12479, 2, 4609, 4, 4288, 2, 14340, 4, 12481},
                    {1, 3, 2, 6145, 2, 12804, 4, 4290, 4, 12483, 2, 4609, 4, 4292, 2, 13316, 4, 12485},
                    {1, 3, 2, 5633, 2, 12804, 4, 4294, 4, 12487, 4, 4296, 2, 6145, 4, 4297, 3, 4096, 2, 14340, 4, 12490, 2, 12804, 4, 12491, 2, 5127, 4, 4300, 2, 4615, 2, 9219, 2, 13316, 4, 8397}},
            {{1, 3, 2, 4615, 2, 8707, 2, 13316, 4, 4302, 2, 9731, 4, 8399, 2, 8707, 4, 4304, 2, 9731, 4, 8401, 2, 8707, 2, 12804, 4, 12498},
                    {1, 3, 2, 5639, 2, 8707, 2, 14340, 4, 12499, 2, 12804, 2, 5127, 4, 4308, 2, 4615, 2, 9731, 4, 8405, 2, 8707, 2, 13316, 4, 12502, 2, 5639, 2, 12804, 4, 12503},
                    {1, 3, 2, 5127, 2, 9219, 2, 12804, 4, 4312, 4, 8409, 4, 4314, 4, 12507, 3, 12288, 2, 4615, 2, 8707, 4, 8412, 4, 4317}},
            {{1, 3, 2, 4615, 2, 12803, 4, 12510, 2, 6151, 4, 4319, 2, 4615, 2, 13827, 4, 12512, 4, 4321},
                    {1, 3, 2, 4615, 2, 13827, 4, 12514, 2, 5639, 2, 12803, 4, 4323, 2, 4615, 2, 13827, 4, 12516, 2, 12803, 2, 5127, 4, 4325, 2, 13827, 2, 4615, 4, 12518},
                    {1, 3, 2, 4615, 2, 14339, 4, 12519, 2, 12803, 2, 6151, 4, 4328, 2, 14339, 2, 4615, 4, 12521, 2, 5127, 4, 4330, 2, 5639, 2, 12803, 4, 4331}},
            {{1, 3, 2, 13831, 2, 9731, 4, 8428, 4, 12525, 4, 8430, 2, 5638, 2, 14343, 2, 10243, 4, 4335, 2, 13319, 2, 8707, 4, 8432, 4, 4337},
                    {1, 3, 2, 13831, 2, 9731, 2, 5638, 4, 8434, 4, 12531, 2, 12807, 4, 4340, 2, 4614, 4, 8437, 2, 13831, 4, 12534, 2, 5638, 4, 4343},
                    {1, 3, 2, 13319, 2, 9219, 2, 4614, 4, 8440, 4, 12537, 4, 8442, 3, 8192, 4, 12539, 2, 5638, 4, 4348, 3, 12288, 4, 4349, 1, 1, 2, 5640, 4, 4350, 2, 9732, 4, 8447, 2, 13829, 4, 12544, 2, 5633, 4, 4353, 2, 13826, 4, 12546, 2, 9734, 4, 8451, 2, 5639, 4, 4356, 2, 13827, 4, 12549, 2, 9736, 4, 8454, 2, 5636, 4, 4359, 2, 13829, 4, 12552, 2, 9729, 4, 8457, 2, 5634, 4, 4362, 2, 13831, 4, 12555, 2, 9734, 4, 8460, 2, 12803, 4, 12557, 2, 8708, 4, 8462, 2, 4610, 4, 4367, 2, 13827, 4, 12560}}
    };

    /**
     * Script index given to start; at script end it decides between leaving the story and
     * advancing the player level.
     */
    static private int level;
    static private short[] ops;
    /**
     * Position of the next opcode in ops; it moves forward by two for each operation.
     */
    static private int pc;

    /**
     * Layout shared by every dialogue box; created on the first start and kept across runs.
     */
    static private TextLayout2 panel;
    /**
     * Box showing the current text line; null between lines, and replaced on each advance.
     */
    static private ListPanel2 textBox;

    /**
     * Set by start so that the next update runs the script up to its first pause.
     */
    static private boolean running = false;

    /**
     * Number of the loaded background; reset sets it to 0 so the next background operation loads
     * again.
     */
    static private int bgIndex;
    static private int bgColor;
    static private Image bgImage;

    /**
     * Character number per slot, 0 for empty; the number minus one selects the portrait and the
     * speaker name.
     */
    static private int[] charSlot = {0, 0, 0};
    static private int[] charFrame = {0, 0, 0};

    /**
     * Fill colour for backgrounds 1 to 3, indexed by background number minus one.
     */
    static private int[] colors = {0x444427, 0x5CAEDE, 0x93461A};

    /**
     * Vertical centre of a character at rest.
     */
    static private int baseY;
    /**
     * Slide-in progress per slot, in thousandths of charStep, counting down from 1000 to 0.
     */
    static private int[] charOffset = new int[3];
    static private int charStep;

    /**
     * Requires playerLevel 1 to 16 and level 0 to 2 to match the table shape. It clears the slots,
     * but the background, frames and offsets from an earlier script stay.
     */
    static public void start(int level)
    {
        if (panel == null) {
            panel = new ProgressBarRenderer(CatanCanvas.fontLarge, CatanCanvas.fontMedium);
        }
        StoryPlayer.level = level;
        ops = script[CatanCanvas.playerLevel - 1][level];
        pc = 0;
        running = true;
        for (int i = 0; i < 3; i++) {
            charSlot[i] = 0;
        }
        // Layout comes from the card image height: with h = 40, charStep is 60 and baseY sits 40
        // pixels above the player bar.
        int h = CatanCanvas.getCardImage(0, true).getHeight();
        baseY = GameCanvas.screenHeight - CatanCanvas.playerBarHeight() - h;
        charStep = h * 3 / 2;
    }

    static private void reset()
    {
        bgIndex = 0;
        bgImage = null;
        if (textBox != null) {
            textBox.hide();
            textBox = null;
        }
        // Asks the VM to collect the dropped image and box.
        System.gc();
    }

    static public void update()
    {
        if (running) {
            CatanCanvas.setStates(0, 1);
            // Runs the script once, then clears the flag so later ticks only animate the slides.
            runScript();
            running = false;
        }
        for (int i = 0; i < 3; i++) {
            if (charOffset[i] > 0) {
                // The offset falls by tickTime each tick and is clamped at 0; with tickTime 100, a
                // slide from 1000 takes 10 ticks.
                charOffset[i] -= GameCanvas.tickTime;
                if (charOffset[i] < 0) {
                    charOffset[i] = 0;
                }
            }
        }
    }

    static public void render(Graphics g)
    {
        g.setColor(bgColor);
        // A full-screen fill, so the background colour shows wherever the image does not cover.
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        if (bgImage != null) {
            // Centred horizontally, with the image bottom resting on the player bar.
            g.drawImage(bgImage, GameCanvas.centerX, GameCanvas.screenHeight - bgImage.getHeight() - CatanCanvas.playerBarHeight(), Graphics.HCENTER | Graphics.TOP);
        }

        // Slots sit w = 1.5 card widths apart at centerX - w, centerX and centerX + w; a card
        // width of 40 gives centerX - 60, centerX and centerX + 60.
        int w = CatanCanvas.getCardImage(0, true).getWidth() * 3 / 2;
        int characterX = GameCanvas.centerX - w;

        for (int i = 0; i < 3; i++) {
            int characterSlot = charSlot[i] - 1;
            if (characterSlot >= 0) {
                Image im = CatanCanvas.getPortraitImageByLevel(characterSlot, charFrame[i]);
                // An offset of 1000 puts the character a full charStep below baseY; an offset of
                // 500 with charStep 60 puts it 30 pixels below.
                int characterY = baseY + charOffset[i] * charStep / 1000;
                // Symbol 25 is drawn first and the portrait over it, both centred on the same
                // point.
                g.drawImage(CatanCanvas.getSymbolImage(25), characterX, characterY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(im, characterX, characterY, Graphics.HCENTER | Graphics.VCENTER);
            }
            characterX += w;
        }
    }

    static public void handleInput()
    {
        // Key 10 leaves the story at once, whatever remains of the script.
        if (KeyInput.isJustPressed(10)) {
            reset();
            CatanCanvas.setState(5);
        }
        else if (KeyInput.isJustPressed(4) || KeyInput.isJustPressed(9)) {
            // Keys 4 or 9 continue to the next text line or to the script end.
            runScript();
        }
        else if (textBox != null) {
            textBox.handleKeys();
        }
    }

    static private void runScript()
    {
        // Drops the previous line so that only one box is ever shown.
        if (textBox != null) {
            textBox.hide();
            textBox = null;
        }
        while (true) {
            if (pc >= ops.length) {
                // Levels 0 and 1 leave the story; the others advance the player level.
                if (level == 0 || level == 1) {
                    reset();
                    CatanCanvas.setState(13);
                }
                else {
                    // The level is raised before the check, because the table has rows only up to
                    // 16; start(0) sets running, so the next update plays the new script.
                    CatanCanvas.incrementLevel();
                    if (CatanCanvas.playerLevel > 16) {
                        reset();
                        CatanCanvas.resetLevel();
                    }
                    else {
                        start(0);
                    }
                }
                return;
            }

            // Every operation takes two shorts, even one with an unknown opcode, so pc stays on
            // opcode positions.
            short op = ops[pc++];
            int operand = ops[pc++];

            switch (op) {
                // background
                case 1: {
                    int b = operand & 511;
                    // Loads only when the background changes; a failed load leaves bgImage null,
                    // so render shows the colour alone and text boxes fall back to centerY.
                    if (b != bgIndex) {
                        bgColor = colors[b - 1];
                        bgImage = null;
                        try {
                            bgImage = Image.createImage(BundleManager.rewriteResource2('/' + "bg" + b + ".jpg"));
                        }
                        catch (Throwable ex) {
                        }
                        bgIndex = b;
                    }
                    break;
                }
                // character arrives in the viewport
                case 2: {
                    int slot = (operand & 28672) >> 12;
                    int c = operand & 511;
                    // Only a different character restarts the slide; the same character with a new
                    // frame stays in place.
                    if (charSlot[slot - 1] != c) {
                        charOffset[slot - 1] = 1000;
                    }
                    charSlot[slot - 1] = c;
                    // An operand with slot field 2, frame field 3 and index 5 puts character 5 in
                    // slot 2 with frame 2.
                    charFrame[slot - 1] = ((operand & 3584) >> 9) - 1;
                    break;
                }
                // character leaves the viewport
                case 3: {
                    int slot = (operand & 28672) >> 12;
                    // Empties the slot; its offset is left as it is.
                    charSlot[slot - 1] = 0;
                    charFrame[slot - 1] = 0;
                    break;
                }
                // text line
                case 4: {
                    int slot = (operand & 28672) >> 12;
                    int l = operand & 511;
                    // Slot 4 is an anonymous speaker shown as "?"; for slots 1 to 3 the name comes
                    // from the character in that slot, so the slot must be occupied. The box spans
                    // the screen less 4 pixels on each side, with its top at the background image
                    // top or at centerY.
                    textBox = ListPanel2.createHorizontal(slot == 4 ? "?" : Strings.getStringArray(1)[charSlot[slot - 1] - 1], 4, 4, GameCanvas.screenWidth - 8,
                            (bgImage != null ? GameCanvas.screenHeight - CatanCanvas.playerBarHeight() - bgImage.getHeight() : GameCanvas.centerY), panel);
                    if (slot != 4) {
                        textBox.marginTop = slot;
                    }
                    textBox.addItem(MenuItem2.textItem(Strings.getStringArray(2)[l - 1]));
                    textBox.show();
                    // Pauses the script here; the next advance key resumes at pc.
                    return;
                }
                default:
                    // do nothing
            }
        }
    }
}
