/*
 * Abstract full-screen MIDP canvas that holds the shared screen state, a loading progress bar and
 * a "more games" link, and sends painting and per-frame input either to a MoreGames ad controller
 * or to the subclass hooks. The constructor registers the single instance with KeyInputHandler,
 * builds baseUrl from application properties, creates the ad controller and only then calls
 * initialize(), so subclass setup can use the controller. paint() first applies any size recorded
 * by sizeChanged, then draws the progress bar, the ad or renderContent(), and sets the static
 * graphics field for the drawing helpers while it paints. onAction() dispatches input the same way
 * and then ages the key state with tickKeys().
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class BaseGameCanvas extends Canvas {

    /**
     * Label for the more-games entry, chosen in setupMoreLink; it stays null until that method
     * finds the link enabled.
     */
    private static   String moreLabel = null;

    /**
     * Fill colour shared by drawProgress and drawErrorIcon; foregroundColor is used for the bar
     * outline, the bar fill and the icon lines.
     */
    public static    int  backgroundColor = 0x666666;

    public static    int  foregroundColor = 0xFFFFFF;

    public static    String 				baseUrl;

    /**
     * Target opened by openMoreUrl; a null value hands the more-games action to the ad controller
     * instead.
     */
    private         static String 				promoLink;

    /**
     * Set while paint() is drawing, and drawProgress, drawErrorIcon and renderContent() draw
     * through it; paint() treats a non-null value as a paint already in progress and returns.
     */
    public static    Graphics 			graphics;

    public static    boolean 				loaded = false;

    public static    long 				timeStep = 1;

    public static    MIDlet 				midlet;

    /**
     * Set by the constructor; the static progress methods repaint through it, so a canvas must
     * exist before they are called.
     */
    private          static BaseGameCanvas instance = null;

    public static    boolean             errored = false;

    public static    Throwable           lastError = null;

    private MoreGames					adController = null;

    /**
     * Set when a platform request reports that the MIDlet must exit first, when openUrl is asked
     * to set it, or by requestExit.
     */
    public static    boolean 			platformRequested = false;

    public static    BitmapFont 			loadingIcon;

    public static    boolean				loading = false;

    protected static DisplayItem			promoLink_ = null;

    /**
     * The default of 1 keeps the division in drawProgress away from zero before startProgress
     * runs; progressDone counts finished steps.
     */
    public static int 					progressTotal = 1;
    public static int 					progressDone = 0;

    /**
     * Cached size and centre used for layout; 240x320 gives a centre of 120,160 until paint()
     * applies a real size.
     */
    public static int 					screenWidth = 240;
    public static int 					screenHeight = 320;
    public static int 					centerX = 240 >> 1;
    public static int 					centerY = 320 >> 1;

    /**
     * While resizing is set, paint() discards any pending size and draws only the icon, and
     * onAction() only ticks the keys; a pendingHeight of 0 means no size is waiting.
     */
    private static boolean     			resizing = false;
    private static int         			pendingWidth  = 0;
    private static int         			pendingHeight = 0;

    protected abstract void initialize();

    protected abstract boolean isContentReady();

    public final boolean isAdShown() {
        return adController.active;
    }


    public BaseGameCanvas(MIDlet midlet,int decodeType,int samplingX)
    {
        this.midlet = midlet;
        instance = this;

        setFullScreenMode( true );

        KeyInputHandler.setCanvas(this);

        LocaleStrings.loadLocaleMap();

        // Property names pass through BundleManager.rewriteJadParam1 before lookup; baseUrl gets
        // the info URL plus "&j=1", and when an affiliate is set, "&a=" and its value.
        String foo = midlet.getAppProperty(BundleManager.rewriteJadParam1("MIDlet-Info-URL"));

        if ( foo != null ) {
            baseUrl = foo + "&j=1";
        }

        foo = midlet.getAppProperty(BundleManager.rewriteJadParam1("XozAffiliate"));

        if (foo != null) {
            baseUrl += "&a=" + foo;
        }

        if (null == midlet.getAppProperty(BundleManager.rewriteJadParam1("XozNoPlatformRequest")))
        {
            midlet.getAppProperty(BundleManager.rewriteJadParam1("XozNoPlatformRequestHttp"));
        }

        midlet.getAppProperty(BundleManager.rewriteJadParam1("XozNoMobi"));

        // Created before initialize() so that subclass setup can rely on it; setupMoreLink reads
        // its loaded flag.
        adController = new MoreGames(this);

        initialize();
    }



    protected final void setupMoreLink() {
        // The link is enabled if the ad controller loaded, or XozMoreEnable is "true" in any case
        // and XozMoreFMD is unset, or XozMoreFMD and XozMoreURL are both set and the URL is not
        // "GMGL".
        boolean adsEnabled = adController.loaded;
        if (!adsEnabled) {
            adsEnabled = midlet.getAppProperty(BundleManager.rewriteJadParam1("XozMoreEnable")) != null &&
                    midlet.getAppProperty(BundleManager.rewriteJadParam1("XozMoreFMD")) == null &&
                    midlet.getAppProperty(BundleManager.rewriteJadParam1("XozMoreEnable")).toLowerCase().equals("true");
            if (!adsEnabled) {
                adsEnabled = midlet.getAppProperty(BundleManager.rewriteJadParam1("XozMoreFMD")) != null &&
                        midlet.getAppProperty(BundleManager.rewriteJadParam1("XozMoreURL")) != null &&
                        !midlet.getAppProperty(BundleManager.rewriteJadParam1("XozMoreURL")).equals("GMGL");
            }
        }
        if (adsEnabled) {
            // Label precedence is the label for the current locale, then the generic label, then
            // localized string 69.
            BaseGameCanvas.moreLabel = midlet.getAppProperty(BundleManager.rewriteJadParam1("XozMoreLocLabel_" + LocaleStrings.currentLocale)) != null ?
                    midlet.getAppProperty(BundleManager.rewriteJadParam1("XozMoreLocLabel_" + LocaleStrings.currentLocale)) :
                    midlet.getAppProperty(BundleManager.rewriteJadParam1("XozMoreLabel")) != null ?
                            midlet.getAppProperty(BundleManager.rewriteJadParam1("XozMoreLabel")) :
                            LocaleStrings.getString(69);
            promoLink_ = DisplayItem.createImageText(null, moreLabel);
            // A loaded ad controller takes the action itself, so no URL is kept; otherwise
            // XozMoreURL wins, then the property named by the value of XozMorePURL, then a URL
            // built on baseUrl, e.g. locale "en" gives baseUrl plus "&m=1&l=en".
            if (adController.loaded) {
                promoLink = null;
            } else
            if (midlet.getAppProperty(BundleManager.rewriteJadParam1("XozMoreURL")) != null)
            {
                promoLink = midlet.getAppProperty(BundleManager.rewriteJadParam1("XozMoreURL"));
            } else
            if (midlet.getAppProperty(BundleManager.rewriteJadParam1("XozMorePURL")) != null)
            {
                promoLink = midlet.getAppProperty(BundleManager.rewriteJadParam1(midlet.getAppProperty(BundleManager.rewriteJadParam1("XozMorePURL"))));
                if (promoLink == null) {
                    promoLink = baseUrl + "&m=1&purl=0&l=" + LocaleStrings.currentLocale;
                }
            } else {
                promoLink = baseUrl + "&m=1&l=" + LocaleStrings.currentLocale;
            }
        }
    }

    /**
     * serviceRepaints() blocks until the repaint has been served, so the bar updates even while
     * the caller keeps this thread busy loading.
     */
    public static void startProgress( int value )
    {
        progressTotal = value;
        progressDone = 0;
        loading = true;
        instance.repaint();
        instance.serviceRepaints();
    }

    public static void incrementProgress()
    {
        progressDone++;
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Only clears the flag and requests no repaint, so the next content frame appears on the
     * following repaint.
     */
    public static void stopProgress()
    {
        loading = false;
    }

    public void paint(Graphics g)
    {
        // Skips a paint that starts while another is running, and skips all painting once loaded
        // is set and loading has finished.
        if ( graphics != null || ( loaded && !loading ) ) return;

        // A size recorded by sizeChanged is applied here on the paint thread, so layout values
        // change only between frames; onResize() runs after the centre and the ad layout are
        // updated.
        if ( pendingHeight != 0 )
        {
            final boolean clampRequired = resizing;
            resizing = false;

            if (!clampRequired)
            {
                screenWidth = pendingWidth;
                screenHeight = pendingHeight;
                // For example, a 176x208 screen gives a centre of 88,104.
                centerX = screenWidth >> 1;
                centerY = screenHeight >> 1;
                if (adController.active) {
                    adController.layout();
                }
                onResize();
            }

            pendingHeight = 0;
            pendingWidth = 0;
        }

        if ( resizing )
        {
            graphics = g;
            drawErrorIcon();
            graphics = null;
            return;
        }

        graphics = g;

        try
        {
            // The progress bar comes first while loading, then the ad while it is active and
            // content is not ready, and otherwise the subclass frame.
            if ( loading )
            {
                drawProgress();
            } else if (adController.active && !isContentReady()) {
                adController.paint(graphics);
            } else
            {
                renderContent();
            }

            if (adController.active) {
                isContentReady();
            }
            graphics = null;
        }
        catch ( Throwable t )
        {
            BaseGameCanvas.reportError( t );
        }
    }

    protected abstract void renderContent();

    protected void drawProgress() {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The bar is 1/24 of the screen height, e.g. 13 pixels for a height of 320; the label sits
        // just above the centre and the bar just below it.
        int barHeight = screenHeight / 24;

        if (LocaleStrings.isLoaded())
        {
            if (loadingIcon != null) {
                loadingIcon.drawString(graphics, LocaleStrings.getString(70), centerX, centerY - 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

        graphics.setColor(foregroundColor);
        graphics.drawRect(10, centerY + 2, screenWidth - 20, barHeight);
        // The fill is proportional to steps done over total inside a 10-pixel margin, e.g. width
        // 240 with 3 of 10 done gives 220*3/10 = 66 pixels.
        int percent = (screenWidth - 20) * progressDone / progressTotal;
        graphics.fillRect(10, centerY + 2, percent, barHeight);
    }

    protected void drawErrorIcon() {
        graphics.setColor(backgroundColor);
        // Uses the live canvas size rather than the cached screenWidth and screenHeight, which may
        // still hold the old size during a resize.
        graphics.fillRect(0, 0, getWidth(), getHeight());

        graphics.setColor(foregroundColor);
        int x = getWidth() >> 1;
        int y = getHeight() >> 1;

        // Draws an L along the bottom and right of a 20-pixel square, with an arrowhead pointing
        // up at its top end.
        graphics.drawLine(x - 10, y + 10, x + 10, y + 10);
        graphics.drawLine(x + 10, y + 10, x + 10, y - 10);
        graphics.drawLine(x + 10, y - 10, x + 4, y - 4);
        graphics.drawLine(x + 10, y - 10, x + 10 + 6, y - 4);
    }

    public final void updateScreen() {
        doUpdate();
    }

    protected abstract void doUpdate();

    protected void sizeChanged(int width, int height) {
        // Only records the new size for paint() to apply; a height of 0 is treated as nothing
        // pending.
        pendingWidth = width;
        pendingHeight = height;
    }

    public final void refreshSize()
    {
        // Queues the current canvas size so that the next paint() recomputes the layout.
        sizeChanged(getWidth(), getHeight());
    }

    protected void onResize()
    {
    }

    /**
     * Turns sound back on before collecting; releaseMemory collects first and then turns sound
     * off.
     */
    public static void collectGarbage() {
        SoundPlayer.setEnabled(true);
        System.gc();
    }

    public void releaseMemory() {
        System.gc();
        SoundPlayer.setEnabled(false);
    }

    public final void onAction()
    {
        // tickKeys() runs after the input has been handled on every path, so isKeyPressedOnce sees
        // a new press during exactly one action pass.
        if ( resizing )
        {
            KeyInputHandler.tickKeys();
            return;
        }

        if (adController.active && !isContentReady()) {
            adController.handleInput();
        } else {
            doAction();
        }
        KeyInputHandler.tickKeys();
    }

    protected abstract void doAction();

    protected final void openMoreUrl() {
        if (promoLink != null) {
            try {
                // A true result means the MIDlet must exit before the request is served, which is
                // recorded in platformRequested; a failure calls onError().
                if (midlet.platformRequest(promoLink)) {
                    platformRequested = true;
                }
            } catch (Throwable e) {
                onError();
            }
        } else {
            adController.handleInput();
        }
    }

    protected void keyPressed(int keyCode)
    {
        KeyInputHandler.pressKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KeyInputHandler.releaseKey(keyCode);
    }

    public static String getProperty(String key) {
        return midlet.getAppProperty(BundleManager.rewriteJadParam1(key));
    }

    public final void openUrl(String url, boolean requestMobi) {
        try {
            final boolean platformRequest = midlet.platformRequest(url);

            // The flag is also set when requestMobi is true, even if the platform can serve the
            // URL without exiting; a failure passes the URL to onUrlError().
            if (requestMobi || platformRequest) {
                platformRequested = true;
            }
        } catch (Throwable e) {
            onUrlError(url);
        }
    }

    protected abstract void onError();

    protected void onUrlError(String url) {
    }

    protected final void showAd() {
        adController.pause();
    }

    protected final void hideAd() {
        adController.show();
    }

    public static void requestExit()
    {
        platformRequested = true;
    }

    public static void reportError (Throwable t)
    {
        lastError = t;
        t.printStackTrace();
    }
}
