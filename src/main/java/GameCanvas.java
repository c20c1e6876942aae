/*
 * Base full-screen canvas that keeps the game's shared display state in static fields and drives
 * each frame. The constructor reads JAD properties into URL and capability flags, then calls the
 * subclass init. paint first applies any pending size, then draws one of three screens: a fallback
 * logo, a loading progress bar, or the subclass's drawGame. The Graphics is exposed through the
 * static graphics field only while paint runs. runFrame runs onFrame and then ages key states in
 * KeyInput, and key events are forwarded to KeyInput as they arrive.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends Canvas {
    public static int bgColor;
    public static int fgColor;
    /**
     * Prefix for the more link, taken from the info URL with query parameters; later parameters
     * are appended to it by the constructor and loadMoreLink.
     */
    public static String baseUrl;
    protected static boolean noPlatformRequest;
    protected static boolean noMobi;
    private static String moreUrl;
    private static String moreLabel;
    /**
     * Menu entry for the more link; stays null unless loadMoreLink's enable conditions hold.
     */
    protected static MenuItem2 moreItem;
    /**
     * Set only while paint runs, so drawing helpers can draw through it; a non-null value also
     * makes a nested paint return at once.
     */
    public static Graphics graphics;
    public static boolean suspended;
    public static long tickTime;
    private static MIDlet midlet;
    public static boolean ready;
    public static Throwable lastError;
    public static boolean exitRequested;
    public static BitmapFont2 splash;
    public static boolean loading;
    /**
     * progressMax starts at 1 because paint divides by it when it draws the loading bar.
     */
    public static int progressMax;
    public static int progressValue;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    /**
     * True when isWidthValid rejected the last pending width; paint then shows the logo and
     * runFrame skips onFrame.
     */
    public static boolean sizeOk;
    /**
     * Size reported by sizeChanged and held until the next paint applies it; a pending height of 0
     * means nothing is pending.
     */
    private static int pendingWidth;
    private static int pendingHeight;

    static {
        GameCanvas.bgColor = 6710886;
        GameCanvas.fgColor = 16777215;
        GameCanvas.noPlatformRequest = false;
        GameCanvas.noMobi = false;
        GameCanvas.moreLabel = null;
        GameCanvas.moreItem = null;
        GameCanvas.graphics = null;
        GameCanvas.suspended = false;
        GameCanvas.tickTime = 1L;
        GameCanvas.midlet = null;
        GameCanvas.ready = false;
        GameCanvas.lastError = null;
        GameCanvas.exitRequested = false;
        GameCanvas.splash = null;
        GameCanvas.loading = false;
        GameCanvas.progressMax = 1;
        GameCanvas.progressValue = 0;
        GameCanvas.screenWidth = 240;
        GameCanvas.screenHeight = 320;
        GameCanvas.centerX = 120;
        GameCanvas.centerY = 160;
        GameCanvas.sizeOk = false;
        GameCanvas.pendingWidth = 0;
        GameCanvas.pendingHeight = 0;
    }

    public GameCanvas(final MIDlet midlet, final int width, final int height) {
        // Stored first, since getProperty, loadMoreLink and openUrl all read this static
        // reference.
        GameCanvas.midlet = midlet;
        this.setFullScreenMode(true);
        // KeyInput needs the canvas to translate raw key codes into game actions.
        KeyInput.setCanvas(this);
        Strings.loadLocaleMap();
        SoundController.initialize(midlet, 5, 0);
        String s;
        // Each property name passes through BundleManager.rewriteJadParam2 before lookup, as every
        // property read in this class does.
        if ((s = midlet.getAppProperty(BundleManager.rewriteJadParam2("MIDlet-Info-URL"))) != null) {
            GameCanvas.baseUrl = s + "&j=1";
        }
        // The affiliate parameter is appended to whatever baseUrl holds at this point.
        if (null != (s = midlet.getAppProperty(BundleManager.rewriteJadParam2("XozAffiliate")))) {
            GameCanvas.baseUrl = GameCanvas.baseUrl + "&a=" + s;
        }
        if (null != midlet.getAppProperty(BundleManager.rewriteJadParam2("XozNoPlatformRequest")) || null != midlet.getAppProperty(BundleManager.rewriteJadParam2("XozNoPlatformRequestHttp"))) {
            GameCanvas.noPlatformRequest = true;
        }
        // This flag also sets noPlatformRequest, so it disables platform requests as well.
        if (null != midlet.getAppProperty(BundleManager.rewriteJadParam2("XozNoMobi"))) {
            GameCanvas.noMobi = true;
            GameCanvas.noPlatformRequest = true;
        }
        // Called last, so the subclass sees the flags and baseUrl already set.
        this.init();
    }

    protected abstract void init();

    protected final void loadMoreLink() {
        // The link is enabled in two cases. In the first, the enable property reads true in any
        // letter case and the FMD-suffixed property is absent. In the second, that FMD property is
        // present and a more-URL property exists whose value is not the one excluded string.
        if ((midlet.getAppProperty(BundleManager.rewriteJadParam2("XozMoreEnable")) != null && midlet.getAppProperty(BundleManager.rewriteJadParam2("XozMoreFMD")) == null && midlet.getAppProperty(BundleManager.rewriteJadParam2("XozMoreEnable")).toLowerCase().equals("true")) || (midlet.getAppProperty(BundleManager.rewriteJadParam2("XozMoreFMD")) != null && midlet.getAppProperty(BundleManager.rewriteJadParam2("XozMoreURL")) != null && !midlet.getAppProperty(BundleManager.rewriteJadParam2("XozMoreURL")).equals("GMGL"))) {
            // Label precedence: the property for Strings.currentLocale, then the generic label
            // property, then built-in string 334.
            if (midlet.getAppProperty(BundleManager.rewriteJadParam2("XozMoreLocLabel_" + Strings.currentLocale)) != null) {
                GameCanvas.moreLabel = midlet.getAppProperty(BundleManager.rewriteJadParam2("XozMoreLocLabel_" + Strings.currentLocale));
            }
            else if (midlet.getAppProperty(BundleManager.rewriteJadParam2("XozMoreLabel")) != null) {
                GameCanvas.moreLabel = midlet.getAppProperty(BundleManager.rewriteJadParam2("XozMoreLabel"));
            }
            else {
                GameCanvas.moreLabel = Strings.getString(334);
            }
            GameCanvas.moreItem = MenuItem2.imageItem(null, GameCanvas.moreLabel);
            // An explicit URL property wins and ends the method.
            if (midlet.getAppProperty(BundleManager.rewriteJadParam2("XozMoreURL")) != null) {
                GameCanvas.moreUrl = midlet.getAppProperty(BundleManager.rewriteJadParam2("XozMoreURL"));
                return;
            }
            if (midlet.getAppProperty(BundleManager.rewriteJadParam2("XozMorePURL")) != null) {
                // The PURL property holds the name of another property whose value is the URL; if
                // that second lookup yields null, a URL is built with purl=0.
                if ((GameCanvas.moreUrl = midlet.getAppProperty(BundleManager.rewriteJadParam2(midlet.getAppProperty(BundleManager.rewriteJadParam2("XozMorePURL"))))) == null) {
                    GameCanvas.moreUrl = GameCanvas.baseUrl + "&m=1&purl=0&l=" + Strings.currentLocale;
                }
            }
            else {
                // Example: with locale en the URL becomes baseUrl followed by &m=1&l=en.
                GameCanvas.moreUrl = GameCanvas.baseUrl + "&m=1&l=" + Strings.currentLocale;
            }
        }
    }

    public void paint(final Graphics graphics) {
        // Skips drawing while another paint holds graphics, and while suspended unless the loading
        // screen is up.
        if (GameCanvas.graphics != null || (suspended && !GameCanvas.loading)) {
            return;
        }
        // Pending size is applied here rather than in sizeChanged, so one paint always draws with
        // one size.
        if (GameCanvas.pendingHeight != 0) {
            // sizeOk becomes the negation of isWidthValid, and the new size and centre are stored
            // only when the width passes. Example: an accepted 176x208 gives centerX 88 and
            // centerY 104.
            if (!(GameCanvas.sizeOk = !this.isWidthValid(GameCanvas.pendingWidth))) {
                GameCanvas.screenWidth = GameCanvas.pendingWidth;
                GameCanvas.screenHeight = GameCanvas.pendingHeight;
                GameCanvas.centerX = GameCanvas.screenWidth >> 1;
                GameCanvas.centerY = GameCanvas.screenHeight >> 1;
            }
            // Cleared either way so the same size is not checked again.
            GameCanvas.pendingWidth = 0;
            GameCanvas.pendingHeight = 0;
        }
        if (GameCanvas.sizeOk) {
            // While loading is set, this branch draws nothing.
            if (!GameCanvas.loading) {
                GameCanvas.graphics = graphics;
                this.drawLogo();
                GameCanvas.graphics = null;
            }
            return;
        }
        GameCanvas.graphics = graphics;
        try {
            if (GameCanvas.loading) {
                GameCanvas.graphics.setColor(GameCanvas.bgColor);
                GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Bar height is one twenty-fourth of the screen height: 13 pixels at 320.
                final int length = GameCanvas.screenHeight / 24;
                if (Strings.isLoaded() && GameCanvas.splash != null) {
                    GameCanvas.splash.drawString(GameCanvas.graphics, Strings.getString(335), GameCanvas.centerX, GameCanvas.centerY - 2, 33);
                }
                GameCanvas.graphics.setColor(GameCanvas.fgColor);
                GameCanvas.graphics.drawRect(10, GameCanvas.centerY + 2, GameCanvas.screenWidth - 20, length);
                final int n;
                // Fill width scales the bar, inset 10 pixels on each side, by
                // progressValue/progressMax. Example: width 240, value 3, max 10 gives 220*3/10 =
                // 66 pixels.
                GameCanvas.graphics.fillRect(10, GameCanvas.centerY + 2, n = (GameCanvas.screenWidth - 20) * GameCanvas.progressValue / GameCanvas.progressMax, length);
            }
            else {
                this.drawGame();
            }
            // onPaintDone runs after either the loading bar or the game, before graphics is
            // released.
            this.onPaintDone();
            GameCanvas.graphics = null;
        }
        catch (Throwable exception) {
            // Any Throwable from drawing is recorded in lastError and printed, not rethrown.
            reportError(exception);
        }
    }

    protected abstract void drawGame();

    protected void onPaintDone() {
    }

    /**
     * Uses getWidth and getHeight rather than the stored screen size, since that size was not
     * accepted. Around the centre it draws a 20-pixel L-shape with an upward arrowhead at its
     * top-right corner.
     */
    protected void drawLogo() {
        GameCanvas.graphics.setColor(GameCanvas.bgColor);
        GameCanvas.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        GameCanvas.graphics.setColor(GameCanvas.fgColor);
        final int n = this.getWidth() >> 1;
        final int n2 = this.getHeight() >> 1;
        GameCanvas.graphics.drawLine(n - 10, n2 + 10, n + 10, n2 + 10);
        GameCanvas.graphics.drawLine(n + 10, n2 + 10, n + 10, n2 - 10);
        GameCanvas.graphics.drawLine(n + 10, n2 - 10, n + 4, n2 - 4);
        GameCanvas.graphics.drawLine(n + 10, n2 - 10, n + 16, n2 - 4);
    }

    public final void tick() {
        this.onTick();
    }

    protected abstract void onTick();

    /**
     * Overrides the Canvas callback, but only records the size for paint to apply.
     */
    protected void sizeChanged(final int pendingWidth, final int pendingHeight) {
        GameCanvas.pendingWidth = pendingWidth;
        GameCanvas.pendingHeight = pendingHeight;
    }

    /**
     * Feeds the current canvas size through the same pending path, so isWidthValid is checked
     * again on the next paint.
     */
    public final void refreshSize() {
        this.sizeChanged(this.getWidth(), this.getHeight());
    }

    public abstract boolean isWidthValid(final int p0);

    public static void cleanMemory() {
        // Sound is muted and the pending change is applied before garbage is collected.
        SoundController.setMuted(true);
        SoundController.applyPending();
        System.gc();
    }

    public void resumeMemory() {
        System.gc();
        SoundController.setMuted(false);
    }

    /**
     * updateKeys runs after onFrame, so onFrame sees keys pressed since the last frame as just
     * pressed; keys still age while onFrame is skipped.
     */
    public final void runFrame() {
        if (!GameCanvas.sizeOk) {
            this.onFrame();
        }
        KeyInput.updateKeys();
    }

    protected abstract void onFrame();

    protected final void openMoreLink() {
        if (GameCanvas.moreUrl != null) {
            this.openUrl(GameCanvas.moreUrl);
        }
    }

    protected void keyPressed(final int n) {
        KeyInput.pressKey(n);
    }

    protected void keyReleased(final int n) {
        KeyInput.releaseKey(n);
    }

    public static String getProperty(final String s) {
        // Uses the same name rewriting as the constructor; midlet must already be set.
        return midlet.getAppProperty(BundleManager.rewriteJadParam2(s));
    }

    public final void openUrl(final String s) {
        try {
            // In MIDP, a true result means the MIDlet must exit before the request is served, so
            // exit is flagged.
            if (midlet.platformRequest(s)) {
                GameCanvas.exitRequested = true;
            }
        }
        catch (Throwable t) {
            // Any failure, such as an unsupported URL, goes to the subclass hook.
            this.onRequestError();
        }
    }

    protected abstract void onRequestError();

    public static void requestExit() {
        GameCanvas.exitRequested = true;
    }

    /**
     * Keeps the latest error for inspection and prints its stack trace.
     */
    public static void reportError(final Throwable lastError) {
        (GameCanvas.lastError = lastError).printStackTrace();
    }
}
