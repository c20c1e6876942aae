/*
 * Animates resource tokens flying from one entity's screen position to another's, using the screen
 * centre for either side that is null, and then moves the counts between the two entities. The
 * constructor picks the duration and backdrop, onEnter resolves the endpoints and builds the token
 * list, onExit draws one frame from the elapsed time, and onFinish applies the stat change before
 * handing back to TimedScreen.
 */
import javax.microedition.lcdui.Image;

public final class NumberFlyAnimation
extends TimedScreen {
    private final PlayerStatusBar factory = GameFlow.getSprites();
    private final Entity fromSprite;
    private final Entity toSprite;
    private final int[] counts;
    private final boolean showCounts;
    private final Image background;
    private boolean compact;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int[] frameIndexes;
    private String[] labels;

    public NumberFlyAnimation(int[] cards, Entity fromSprite, Entity toSprite, boolean showCardCounts, boolean primaryBackground) {
        // Two real endpoints get 2000 ms; a flight to or from the centre gets 3000 ms.
        super(fromSprite != null && toSprite != null ? 2000L : 3000L);
        this.fromSprite = fromSprite;
        this.toSprite = toSprite;
        this.counts = cards;
        this.showCounts = showCardCounts;
        // A six-entry counts array marks the compact case, in which onFinish leaves both entities'
        // stats untouched.
        this.compact = this.counts.length == 6 ? true : false;
        // The backdrop exists only for a centre flight; with both entities set it stays null and
        // onExit skips it.
        this.background = this.fromSprite == null || this.toSprite == null ? (primaryBackground ? PlayerStatusBar.getPrimaryIcon() : PlayerStatusBar.getSecondaryIcon()) : null;
    }

    public final void onEnter() {
        super.onEnter();
        if (this.fromSprite != null) {
            this.startX = this.factory.getXOffset(this.fromSprite);
            this.startY = this.factory.getYOffset(this.fromSprite);
        } else {
            this.startX = GameCanvas.centerX;
            this.startY = GameCanvas.centerY;
        }
        if (this.toSprite != null) {
            this.endX = this.factory.getXOffset(this.toSprite);
            this.endY = this.factory.getYOffset(this.toSprite);
        } else {
            this.endX = GameCanvas.centerX;
            this.endY = GameCanvas.centerY;
        }
        // One token per positive count, its frame index being that count's position in the array:
        // for counts {0,2,1} the tokens are frames 1 and 2, the first labelled "2" and the second
        // unlabelled, since a count of 1 gets no label.
        if (this.showCounts) {
            int n;
            int n2;
            int n3 = 0;
            for (n2 = 0; n2 < this.counts.length; ++n2) {
                if (this.counts[n2] <= 0) continue;
                ++n3;
            }
            this.frameIndexes = new int[n3];
            this.labels = new String[n3];
            n2 = 0;
            for (n = 0; n < this.counts.length; ++n) {
                if (this.counts[n] <= 0) continue;
                this.frameIndexes[n2] = n;
                if (this.counts[n] != 1) {
                    this.labels[n2] = Integer.toString(this.counts[n]);
                }
                ++n2;
            }
        } else {
            int n;
            this.frameIndexes = new int[1];
            this.labels = new String[1];
            // Otherwise a single token with frame 42 stands for the whole set, labelled with the
            // total unless the total is 1.
            this.frameIndexes[0] = 42;
            if ((n = MenuRenderer2.sum(this.counts)) != 1) {
                this.labels[0] = Integer.toString(n);
            }
        }
    }

    protected final void onExit() {
        if (this.background != null) {
            GameCanvas.graphics.drawImage(this.background, GameCanvas.centerX, GameCanvas.centerY, 3);
        }
        // each token starts 200 ms after the previous one
        long travel = this.duration - (this.frameIndexes.length - 1) * 200;
        // Each token flies for the duration minus the last token's delay, so all land together:
        // with 3 tokens and 2000 ms, travel is 1600 ms and the third token starts at 400 ms.
        // Drawing runs backwards so token 0 ends up on top.
        for (int n = this.frameIndexes.length - 1; n >= 0; --n) {
            // Clamping holds a token at its start until its delay has passed and pins it at the
            // end once it has flown for travel ms.
            long passed = Math.min(travel, Math.max(0L, this.elapsed - n * 200));
            long eased = MenuRenderer2.easeInOut(passed, travel);
            // The eased progress weights the blend: at eased = travel/4 the token sits a quarter
            // of the way from start to end.
            int x = (int)(this.endX * eased / travel + this.startX * (travel - eased) / travel);
            int y = (int)(this.endY * eased / travel + this.startY * (travel - eased) / travel);
            GameCanvas.graphics.drawImage(PlayerStatusBar.getTokenIcon(this.frameIndexes[n]), x, y, 3);
            if (this.labels[n] == null) continue;
            GameCanvas.splash.drawString(GameCanvas.graphics, this.labels[n], x, y, 17);
        }
    }

    public final void onFinish() {
        // The source loses the counts and the target gains them, each only if it is set and the
        // animation is not compact.
        if (this.fromSprite != null && !this.compact) {
            this.fromSprite.subtractStats(this.counts);
        }
        if (this.toSprite != null && !this.compact) {
            this.toSprite.addStats(this.counts);
        }
        super.onFinish();
    }
}
