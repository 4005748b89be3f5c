/*
 * Drives the zone library the way a game would. startApp builds a List of calls and a Form of
 * argument fields, then creates one ForumFacade over that List. commandAction passes the selected
 * line to call, which maps each index to one library call and reads its arguments from the Form.
 * Outcomes reach the List's first line in two ways: through onResult, and through a timer that
 * sees the List become visible again after the zone had the display. The static instance field is
 * how the test phone reaches the running game.
 */
package example;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import app.form.ForumFacade;
import app.form.PageListener;

/**
 * An example game: it plays the caller's part of the zone library and no more. Its List offers
 * each public call of ForumFacade with the arguments of its Form, and its first line shows what
 * the library hands back.
 */
public class ExampleGame extends MIDlet implements PageListener, CommandListener {
    private static final String[] CALLS = { "Status", "Arguments...", "setEndpoint", "update", "tick",
            "fetch (pay coins)", "submit (buy goods)", "query (buy goods)", "validate (score)",
            "sendRequest (score)", "reset (scores)", "setViewport (scores)", "setCallback", "loadPage",
            "drawBackground", "showPage (clear)", "setVerbose (gateway)" };
    /**
     * FIELDS and VALUES are parallel: Form item i gets label FIELDS[i] and starting text
     * VALUES[i]. arg and number read by that index, so 7 is the game id, 8 the cp id and 9 the
     * text.
     */
    private static final String[] FIELDS = { "coins", "goods id", "count", "score", "gate id",
            "gate text", "gate count", "game id", "cp id", "text" };
    private static final String[] VALUES = { "100", "G1", "1", "1234", "3", "Cave", "10", "7", "2", "example" };

    public static ExampleGame instance;
    public ForumFacade zone;
    public List menu;
    public Form arguments;
    /**
     * Raised by onResult; tests wait for it to grow before reading the outcome.
     */
    public int results;
    private Display display;
    private boolean gateway;
    /**
     * Starts true, so the timer reports only a hidden-to-shown change, never the first sight of
     * the menu.
     */
    private boolean menuShown = true;
    /**
     * Stays false until a line from 3 to 13 is called, and until then showStatus prints null
     * instead of asking the facade for its response status.
     */
    private boolean visited;
    private final Command exit = new Command("Exit", Command.EXIT, 1);
    private final Command back = new Command("Back", Command.BACK, 1);
    private final Timer timer = new Timer();

    protected void startApp() {
        // A second startApp after a pause finds the zone already built and changes nothing.
        if (zone != null) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        menu = new List("Example game", Choice.IMPLICIT, CALLS, null);
        menu.addCommand(exit);
        menu.setCommandListener(this);
        arguments = new Form("Arguments");
        for (int i = 0; i < FIELDS.length; i++) {
            arguments.append(new TextField(FIELDS[i], VALUES[i], 32, TextField.ANY));
        }
        arguments.addCommand(back);
        arguments.setCommandListener(this);
        // Never shown; it only gives the full-screen width and height that the facade is given.
        Canvas screen = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        screen.setFullScreenMode(true);
        // -6 and -7 are the key codes the test phone sends as left and right soft keys. The ids
        // and text come from Form items 7, 8 and 9, which default to 7, 2 and "example".
        zone = new ForumFacade(this, display, menu, -6, -7, screen.getWidth(), screen.getHeight(),
                number(7), number(8), arg(9));
        display.setCurrent(menu);
        // The display comes back to the menu when the zone closes: show what it handed back.
        timer.schedule(new TimerTask() {
            public void run() {
                // Polled every 300 ms. The zone giving the display back shows up as the menu
                // turning visible again.
                boolean shown = menu.isShown();
                if (shown && !menuShown) {
                    showStatus("back");
                }
                menuShown = shown;
            }
        }, 300, 300);
    }

    private String arg(int index) {
        // Assumes Form items stay the TextFields appended in startApp, in the same order.
        return ((TextField) arguments.get(index)).getString();
    }

    private int number(int index) {
        // Empty or non-numeric text gives 0; for example "abc" yields 0 rather than an exception.
        try {
            return Integer.parseInt(arg(index));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void onResult(boolean finished) {
        results++;
        showStatus("result " + finished);
    }

    private void showStatus(String why) {
        // A status is shown as "[first, second]". A null array, or no visit yet, is shown as
        // "null".
        String[] status = visited ? zone.getResponseStatus() : null;
        String text = why + ": " + (status == null ? "null" : "[" + status[0] + ", " + status[1] + "]")
                + " ready=" + zone.isReady() + " insets=" + zone.getTopInset() + "/" + zone.getBottomInset();
        System.out.println("example game: " + text);
        // Replaces the "Status" line, so the latest outcome is always on top.
        menu.set(0, text, null);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == exit) {
            timer.cancel();
            notifyDestroyed();
        } else if (command == back) {
            display.setCurrent(menu);
        } else {
            call(menu.getSelectedIndex());
        }
    }

    /** Makes the call of the List's line at index, as a game would. */
    public void call(int index) {
        visited |= index >= 3 && index <= 13;
        switch (index) {
        case 0:
            showStatus("status");
            break;
        case 1:
            display.setCurrent(arguments);
            break;
        case 2:
            ForumFacade.setEndpoint(number(7), number(8), arg(9));
            break;
        case 3:
            zone.update();
            break;
        case 4:
            zone.tick();
            break;
        case 5:
            zone.fetch(arg(0), arg(1), 0, 0, this);
            break;
        case 6:
            zone.submit(arg(1), arg(2), this);
            break;
        case 7:
            zone.query(arg(1), arg(2), number(7), number(8), this);
            break;
        case 8:
            zone.validate(arg(3), arg(4), arg(5), arg(6), this);
            break;
        case 9:
            // Static, unlike validate. It also takes the game and cp ids from the Form.
            ForumFacade.sendRequest(arg(3), arg(4), arg(5), arg(6), number(7), number(8), this);
            break;
        case 10:
            zone.reset();
            break;
        case 11:
            zone.setViewport(number(7), number(8));
            break;
        case 12:
            zone.setCallback(this);
            break;
        case 13:
            zone.loadPage(number(7), number(8), this);
            break;
        case 14:
            // A dark 16x16 tile with one lighter diagonal; the background test expects a tiled
            // pixel in one of these two colours.
            Image tile = Image.createImage(16, 16);
            Graphics g = tile.getGraphics();
            g.setColor(0x203040);
            g.fillRect(0, 0, 16, 16);
            g.setColor(0x304860);
            g.drawLine(0, 15, 15, 0);
            zone.drawBackground(tile, 0, zone.getTopInset(), 240, 320, 0);
            break;
        case 15:
            zone.showPage(3);
            break;
        case 16:
            // The flag persists between calls, so a second press turns gateway mode off and
            // relabels the line back.
            gateway = !gateway;
            zone.setVerbose(gateway);
            menu.set(16, "setVerbose (gateway " + (gateway ? "on" : "off") + ")", null);
            break;
        default:
            break;
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        timer.cancel();
    }
}
