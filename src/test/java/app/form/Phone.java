package app.form;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import example.ExampleGame;
import org.microemu.app.Headless;
import stubs.PortalStandIn;

/**
 * The test phone: MicroEmulator started headless once per JVM with the example game, and the
 * portal stand-in on a free port of 127.0.0.1 as the JVM's HTTP proxy.
 */
final class Phone {
    static PortalStandIn portal;
    static ExampleGame game;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static synchronized void start() throws Exception {
        if (game != null) {
            return;
        }
        portal = PortalStandIn.start(0, PortalStandIn.readKey("example/ExampleGame.jad"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(portal.port()));
        Headless.main(new String[] { "--device", "org/microemu/device/default/keypad.xml", "--appclassloader", "system", "--propertiesjad", "example/ExampleGame.jad",
                "example.ExampleGame" });
        waitFor(() -> ExampleGame.instance != null && ExampleGame.instance.menu.isShown());
        game = ExampleGame.instance;
        game.call(3);
        showing("Welcome");
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Number of requests the stand-in has received so far. */
    static int sent() {
        return portal.received.size();
    }

    static PortalStandIn.Received last() {
        return portal.received.get(sent() - 1);
    }

    /** Does something on the phone and returns the request it makes the stand-in receive. */
    static PortalStandIn.Received request(Runnable action) {
        int before = sent();
        action.run();
        waitFor(() -> sent() > before && FormScreen.progressState == 0);
        sleep(100);
        return received(before);
    }

    static PortalStandIn.Received received(int index) {
        return portal.received.get(index);
    }

    /** Waits until the zone screen shows that text with no request in flight. */
    static void showing(String text) {
        waitFor(() -> {
            try {
                return ScreenManager.screen != null && FormScreen.progressState == 0 && paint().has(text);
            } catch (RuntimeException e) {
                return false;
            }
        });
    }

    /** Keys as the phone sends them, through the current MainCanvas, one frame apart. */
    static void press(int... keys) {
        for (int key : keys) {
            ScreenManager.mainCanvas.keyPressed(key);
            sleep(120);
        }
    }

    static void tap(int x, int y) {
        ScreenManager.mainCanvas.pointerPressed(x, y);
        sleep(120);
    }

    /** The selected link of the page on screen. */
    static RequestData link() throws Exception {
        return ((PageLayout) field(ScreenManager.screen, "renderer")).currentLink();
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /** Everything the zone screen writes when painted once into an offscreen image. */
    static Texts paint() {
        Texts texts = new Texts(Image.createImage(ScreenManager.width, ScreenManager.height));
        ScreenManager.screen.paintScreen(texts);
        return texts;
    }

    /** A Graphics that draws into an image and keeps the strings drawn. */
    static final class Texts extends Graphics {
        final Image image;
        final Graphics g;
        final List<String> strings = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        int color;

        Texts(Image image) {
            this.image = image;
            this.g = image.getGraphics();
        }

        boolean has(String text) {
            return colorOf(text) != -1;
        }

        /** The colour the first string holding that text was drawn in, -1 if none. */
        int colorOf(String text) {
            for (int i = 0; i < strings.size(); i++) {
                if (strings.get(i).contains(text)) {
                    return colors.get(i);
                }
            }
            return -1;
        }

        int pixel(int x, int y) {
            int[] rgb = new int[1];
            image.getRGB(rgb, 0, 1, x, y, 1, 1);
            return rgb[0] & 0xFFFFFF;
        }

        public String toString() {
            return strings.toString();
        }

        public void drawString(String s, int x, int y, int anchor) {
            strings.add(s);
            colors.add(color);
            g.drawString(s, x, y, anchor);
        }

        public void drawChar(char c, int x, int y, int anchor) {
            strings.add(String.valueOf(c));
            colors.add(color);
            g.drawChar(c, x, y, anchor);
        }

        public void setFont(Font font) {
            g.setFont(font);
        }

        public Font getFont() {
            return g.getFont();
        }

        public void setColor(int rgb) {
            color = rgb & 0xFFFFFF;
            g.setColor(rgb);
        }

        public void setClip(int x, int y, int w, int h) {
            g.setClip(x, y, w, h);
        }

        public void fillRect(int x, int y, int w, int h) {
            g.fillRect(x, y, w, h);
        }

        public void drawRect(int x, int y, int w, int h) {
            g.drawRect(x, y, w, h);
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            g.drawLine(x1, y1, x2, y2);
        }

        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
            g.drawRoundRect(x, y, w, h, aw, ah);
        }

        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
            g.fillRoundRect(x, y, w, h, aw, ah);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            g.drawImage(img, x, y, anchor);
        }
    }
}
