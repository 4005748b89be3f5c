/*
 * Holds application-wide UI state in static fields: the MIDlet, Display, screen size, soft key
 * codes, colors, gradients, and the current FormScreen and MainCanvas. The constructor only fills
 * those statics and loads cached settings, so it has to run before any show method reads width,
 * height or display. Each show method replaces the FormScreen, sets FormScreen's static pending
 * action and listener, and starts that screen's request. The tile helpers keep one background
 * image per screen region: setTiledRegion clips it and counts tiles, paintTiles draws them and
 * clearTiles drops them.
 */
package app.form;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ScreenManager {
    /**
     * Set by the constructor and shared by every screen; a later construction overwrites them.
     */
    protected static Display display;
    protected static FormScreen screen;
    protected static MainCanvas mainCanvas;
    protected static int width;
    protected static int height;
    protected static MIDlet midlet;
    protected static Displayable displayable = null;
    protected static boolean ready = false;
    protected static int gameId = 0;
    protected static int cpId = 0;
    protected static String endpointText = "";
    /**
     * Key codes for the left and right soft keys, as passed to the constructor.
     */
    protected static int leftSoftKey;
    protected static int rightSoftKey;
    /**
     * Cleared by each show method after the new screen's request is started.
     */
    protected static boolean busy = false;
    /**
     * Colors are packed RGB ints in the form Graphics.setColor takes.
     */
    protected static int textColor = 0;
    protected static int linkColor = 255;
    protected static int focusedLinkTextColor = 16777215;
    protected static int linkTextColor = 255;
    protected static int buttonColor = 255;
    protected static int buttonTextColor = 255;
    protected static int focusedButtonTextColor = 16777215;
    protected static int scrollBorderColor = 255;
    protected static int titleColor = 16777215;
    protected static int imageLinkColor = 255;
    protected static int fieldBorderColor = 0;
    protected static int focusedFieldBorderColor;
    protected static int fieldColor = 16777215;
    protected static int focusedFieldColor = 255;
    protected static int editingTextColor = 0;
    protected static int focusedFieldTextColor = 16777215;
    protected static int backgroundColor = 16777215;
    /**
     * Per-row color lists for paintGradient. They are not initialized here, so they stay null
     * until assigned.
     */
    protected static int[] barGradient;
    protected static int[] barEdgeGradient;
    protected static int[] progressGradient;
    protected static int[] promptTitleGradient;
    protected static int[] buttonGradient;
    protected static int[] selectionGradient;
    protected static int[] textColors;
    /**
     * Indexed by region; a null entry makes paintTiles draw nothing for that region.
     */
    private static Image[] tileImages;
    /**
     * For each region, [0] is the number of tile columns and [1] the number of rows needed to
     * cover its clip.
     */
    private static int[][] tileCounts = new int[3][2];
    /**
     * For each region, the x, y, width and height of the clipped area stored by setTiledRegion.
     */
    private static int[][] tileClips = new int[3][4];
    protected static int barTextColor = 16777215;
    protected static int scrollTrackColor = 13421772;
    protected static int menuBorderColor = 0;
    protected static int menuColor = 8947848;
    protected static int menuTextColor = 16777215;
    protected static int selectedMenuTextColor = 16777215;
    protected static int caseColor = 1657987;
    protected static int byteColor = 464686;
    protected static int tryColor = 1587307;
    protected static int scrollThumbColor = 8829414;
    protected static int progressBorderColor = 1991325;
    protected static int fieldTextColor = 0;
    /**
     * Settings from AppUtils.loadSettings, or an empty table when loading throws or returns null.
     */
    protected static Hashtable cache;
    private static Hashtable pendingRequests;
    private static Hashtable listeners;

    static {
        tileImages = new Image[3];
    }

    /**
     * The arguments go into statics, so a new instance replaces them for every caller. cache is
     * reloaded on each construction, while pendingRequests and listeners are created only while
     * still null.
     */
    public ScreenManager(MIDlet midlet, Display display, Displayable displayable, int leftSoftKey, int rightSoftKey, int width, int height) {
        try {
            ScreenManager.midlet = midlet;
            ScreenManager.display = display;
            ScreenManager.displayable = displayable;
            ScreenManager.leftSoftKey = leftSoftKey;
            ScreenManager.rightSoftKey = rightSoftKey;
            ScreenManager.width = width;
            ScreenManager.height = height;
            try {
                // A failure here is printed, and cache falls back to an empty table below.
                cache = AppUtils.loadSettings();
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            if (pendingRequests == null) {
                pendingRequests = new Hashtable();
            }

            if (cache == null) {
                cache = new Hashtable();
            }

            if (listeners != null) {
                return;
            }

            listeners = new Hashtable();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Each show method drops the current screen, builds a new FormScreen and sets the static
     * FormScreen.pendingAction, so the last call wins. The codes are: 1 for requestZoneHome, 2 for
     * payCoins, 3 for submitGoods, 4 for submitScore, 5 for requestUpload and 6 for
     * requestScorePage.
     */
    public static void showHome() {
        screen = null;
        // The new FormScreen takes its width, height and display from the statics set by the
        // constructor.
        screen = new FormScreen(width, height, display);
        FormScreen.pendingAction = 1;
        // zoneFlag is set only on the home, upload and score-page paths; pay, goods and score
        // submission leave it unchanged.
        FormScreen.zoneFlag = true;
        screen.requestZoneHome();
        busy = false;
        mainCanvas = null;
        // A fresh MainCanvas replaces the previous one.
        mainCanvas = new MainCanvas();
    }

    /**
     * Unlike showHome, this leaves mainCanvas null and creates no MainCanvas. The other showUpload does the same.
     */
    public static void showUpload(PageListener listener) {
        screen = null;
        screen = new FormScreen(width, height, display);
        FormScreen.pendingAction = 5;
        FormScreen.setListener(listener);
        FormScreen.zoneFlag = true;
        screen.requestUpload();
        busy = false;
        mainCanvas = null;
    }

    public static void showScorePage() {
        screen = null;
        screen = new FormScreen(width, height, display);
        FormScreen.pendingAction = 6;
        FormScreen.zoneFlag = true;
        screen.requestScorePage();
        busy = false;
        mainCanvas = null;
        mainCanvas = new MainCanvas();
    }

    public static void showPayCoins(String coinCount, String goodsId, PageListener listener) {
        screen = null;
        screen = new FormScreen(width, height, display);
        FormScreen.setListener(listener);
        FormScreen.pendingAction = 2;
        // Only the pay path sets retryFlag.
        FormScreen.retryFlag = true;

        try {
            // Errors from payCoins are printed and swallowed, so busy is still cleared and a new
            // canvas is created.
            screen.payCoins(coinCount, goodsId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        busy = false;
        mainCanvas = null;
        mainCanvas = new MainCanvas();
    }

    public static void showSubmitGoods(String goodsId, String count, PageListener listener) {
        screen = null;
        screen = new FormScreen(width, height, display);
        FormScreen.setListener(listener);
        FormScreen.pendingAction = 3;

        try {
            screen.submitGoods(goodsId, count);
        } catch (Exception e) {
            e.printStackTrace();
        }

        busy = false;
        mainCanvas = null;
        mainCanvas = new MainCanvas();
    }

    public static boolean showSubmitScore(String score, String gateId, String gateDesc, String gateCount, PageListener listener) {
        screen = null;
        screen = new FormScreen(width, height, display);
        FormScreen.setListener(listener);
        FormScreen.pendingAction = 4;
        // Exceptions from submitScore are not caught here. If it throws, busy and mainCanvas stay
        // as they were and the method does not return.
        screen.submitScore(score, gateId, gateDesc, gateCount);
        busy = false;
        mainCanvas = null;
        mainCanvas = new MainCanvas();
        // Returns true whenever submitScore returns normally.
        return true;
    }

    /**
     * Tiles the region's image from the clip origin, clipped to the rectangle from setTiledRegion.
     * An out-of-range index or a missing image draws nothing. For example, a 100x40 clip with a
     * 32x32 tile draws 4 columns by 2 rows, with the last ones cut by the clip.
     */
    public static void paintTiles(Graphics graphics, int index) {
        int i;
        int j;

        if (index >= 0 && index < 3) {
            if (tileImages[index] == null) {
                return;
            }
        } else {
            return;
        }

        graphics.setClip(tileClips[index][0], tileClips[index][1], tileClips[index][2], tileClips[index][3]);

        for (i = 0; i < tileCounts[index][0]; ++i) {
            for (j = 0; j < tileCounts[index][1]; ++j) {
                graphics.drawImage(tileImages[index], tileClips[index][0] + i * tileImages[index].getWidth(), tileClips[index][1] + j * tileImages[index].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }

        // Resets the clip to the full screen; the caller's previous clip is not restored.
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Draws one horizontal line per row from y downward, giving row j the color color[j], with k
     * capped by both height and array length. For example, height 10 with 4 colors uses them for
     * rows 0 to 3 and color[3] for rows 4 to 9. An empty array with a positive height throws at
     * color[k - 1].
     */
    public static void paintGradient(Graphics graphics, int x, int y, int width, int height, int[] color) {
        int k = color.length > height ? height : color.length;

        int j;
        for (j = 0; j < k; ++j) {
            graphics.setColor(color[j]);
            graphics.drawLine(x, y + j, x + width, y + j);
        }

        // rows past the end of the color list repeat the last color
        if (height > k) {
            for (j = k; j < height; ++j) {
                graphics.setColor(color[k - 1]);
                graphics.drawLine(x, y + j, x + width, y + j);
            }
        }
    }

    /**
     * Stores an image to tile over part of one region, clipped to that region's bounds, and
     * precomputes the tile grid. Region 3 and above, a null image, and a zero width or height are
     * ignored.
     */
    public static void setTiledRegion(Image image, int x, int y, int width, int height, int region) {
        if (region >= 3) {
            return;
        }

        if (image == null) {
            return;
        }

        if (width == 0 || height == 0) {
            return;
        }

        int startY = 0;
        int regionWidth = 0;
        int regionHeight = 0;

        // region 0 is the body between the top band and the bottom bar, 1 the top band, 2 the bottom bar
        switch (region) {
            case 0:
                startY = FormScreen.titleBarHeight;
                regionWidth = ScreenManager.width;
                // For example, screen height 320, titleBarHeight 40 and barHeight 30 give a body from
                // y 40 to 290, which is 250 rows high.
                regionHeight = ScreenManager.height - FormScreen.titleBarHeight - FormScreen.barHeight;
                break;
            case 1:
                startY = 0;
                regionWidth = ScreenManager.width;
                regionHeight = FormScreen.titleBarHeight;
                break;
            case 2:
                startY = ScreenManager.height - FormScreen.barHeight;
                regionWidth = ScreenManager.width;
                regionHeight = FormScreen.barHeight;
        }

        // A rectangle lying entirely outside the region is dropped; one that only touches an edge
        // passes. The region always spans 0 to the screen width horizontally.
        if (x + width < 0 || x > 0 + regionWidth || y + height < startY || y > startY + regionHeight) {
            return;
        }

        // Clamps the rectangle into the region. For example, in region 2 on a 240x320 screen with
        // barHeight 30, a rectangle at y 280 with height 60 becomes y 290 with height 30.
        if (x < 0) {
            x = 0;
        }

        if (x + width > 0 + regionWidth) {
            width = 0 + regionWidth - x;
        }

        if (y < startY) {
            y = startY;
        }

        if (y + height > startY + regionHeight) {
            height = startY + regionHeight - y;
        }

        tileImages[region] = image;
        tileClips[region][0] = x;
        tileClips[region][1] = y;
        tileClips[region][2] = width;
        tileClips[region][3] = height;
        // Ceiling division, so a partial tile at the right or bottom edge is still drawn: width 96
        // over a 32-pixel tile gives 3 columns and width 97 gives 4.
        tileCounts[region][0] = width / image.getWidth() + (width % image.getWidth() == 0 ? 0 : 1);
        tileCounts[region][1] = height / image.getHeight() + (height % image.getHeight() == 0 ? 0 : 1);
    }

    /**
     * Drops only the image and leaves the clip and counts in place; paintTiles then skips that
     * region.
     */
    public static void clearTiles(int index) {
        if (index < 0 || index > 3) {
            return;
        }

        // index 3 clears all regions
        if (index == 3) {
            for (int cnt = 0; cnt < index; ++cnt) {
                tileImages[cnt] = null;
            }
        } else {
            tileImages[index] = null;
        }
    }

    /**
     * Passes explicit ids to requestUpload. The parameters shadow the static gameId and cpId,
     * which stay unchanged.
     */
    public static void showUpload(int gameId, int cpId, PageListener listener) {
        screen = null;
        screen = new FormScreen(width, height, display);
        FormScreen.pendingAction = 5;
        FormScreen.setListener(listener);
        FormScreen.zoneFlag = true;
        screen.requestUpload(gameId, cpId);
        busy = false;
        mainCanvas = null;
    }

    /**
     * Like showScorePage() but passes explicit ids to requestScorePage; the static ids are not
     * changed.
     */
    public static void showScorePage(int gameId, int cpId) {
        screen = null;
        screen = new FormScreen(width, height, display);
        FormScreen.pendingAction = 6;
        FormScreen.zoneFlag = true;
        screen.requestScorePage(gameId, cpId);
        busy = false;
        mainCanvas = null;
        mainCanvas = new MainCanvas();
    }

    /**
     * Same flow as the five-argument form but with explicit ids; exceptions from submitScore are
     * likewise not caught.
     */
    public static boolean showSubmitScore(String score, String gateId, String gateDesc, String gateCount, int gameId, int cpId, PageListener listener) {
        screen = null;
        screen = new FormScreen(width, height, display);
        FormScreen.setListener(listener);
        FormScreen.pendingAction = 4;
        screen.submitScore(score, gateId, gateDesc, gateCount, gameId, cpId);
        busy = false;
        mainCanvas = null;
        mainCanvas = new MainCanvas();
        return true;
    }

    public static void showSubmitGoods(String goodsId, String count, int gameId, int cpId, PageListener listener) {
        screen = null;
        screen = new FormScreen(width, height, display);
        FormScreen.setListener(listener);
        FormScreen.pendingAction = 3;

        try {
            // Errors from submitGoods are printed and swallowed, so busy is still cleared and a
            // new canvas is created.
            screen.submitGoods(goodsId, count, gameId, cpId);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        busy = false;
        mainCanvas = null;
        mainCanvas = new MainCanvas();
    }
}
