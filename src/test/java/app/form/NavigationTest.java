/*
 * Tests moving the selection and the view on a page, the page history and the menu's branches. Two
 * tests lay out markup in a fresh PageLayout with no request, and two go through the zone screen
 * with the test phone. Navigation results are checked by reading private fields by reflection.
 */
package app.form;

import static app.form.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Moving between links, scrolling, the page history and the menu's branches. */
public class NavigationTest {
    @Before
    public void phone() throws Exception {
        start();
    }

    /** A page laid out by a fresh PageLayout of the screen on display, painted once. */
    static PageLayout layout(String body) throws Exception {
        // buildPage must report success. The page is painted once before any navigation, as the
        // phone would paint it.
        PageLayout layout = new PageLayout(ScreenManager.screen);
        assertTrue(layout.buildPage(TextRulesTest.parse("<tml><p>" + body + "</p></tml>"), (byte) 0));
        repaint(layout);
        return layout;
    }

    static void repaint(PageLayout layout) {
        layout.paint(paint());
    }

    static String link(PageLayout layout) {
        return layout.currentLink().value;
    }

    @Test
    public void linksMoveByLineAndWithinALine() throws Exception {
        PageLayout page = layout("<text va='a' url='/a'/><text va='b' url='/b'/><newline/><text va='plain'/><newline/>"
                + "<text va='c' url='/c'/><newline/><text va='d' url='/d'/>");
        // From "a", a move down skips the line without links and lands on "c". At "d" it stays
        // put. The up moves reach "a" again. The arguments 3 and 2 move right and left within a
        // line, from "a" to "b" and back, and stop at "a".
        page.navigateDown(1);
        assertEquals("c", link(page));
        page.navigateDown(1);
        assertEquals("d", link(page));
        page.navigateDown(1);
        assertEquals("d", link(page));
        page.navigateUp(0);
        page.navigateUp(0);
        assertEquals("a", link(page));
        page.navigateDown(3);
        assertEquals("b", link(page));
        page.navigateUp(2);
        assertEquals("a", link(page));
        page.navigateUp(2);
        assertEquals("a", link(page));
    }

    @Test
    public void longPagesScrollLineByLine() throws Exception {
        StringBuilder body = new StringBuilder("<text va='top' url='/top'/><newline/>");
        for (int i = 0; i < 40; i++) {
            body.append("<text va='line ").append(i).append("'/><newline/>");
        }
        PageLayout page = layout(body.append("<text va='end' url='/end'/>").toString());
        assertEquals(0, field(page, "firstLine"));
        // The only links are at the top and bottom, so each move down scrolls one line and keeps
        // "top" selected; three moves give firstLine 3, and one move up gives 2.
        for (int i = 0; i < 3; i++) {
            page.navigateDown(1);
            repaint(page);
        }
        assertEquals(3, field(page, "firstLine"));
        assertEquals("top", link(page));
        page.navigateUp(0);
        repaint(page);
        assertEquals(2, field(page, "firstLine"));
    }

    @Test
    public void historyKeepsFivePagesAndGoesForward() throws Exception {
        JobsTest.home();
        String[] pageTexts = { "Search:", "News item 1", "Welcome", "Search:", "News item 1" };
        // Each FIRE follows the page's first link, so five visits fill the page stack with five
        // entries.
        for (String text : pageTexts) {
            request(() -> press(FIRE));
            showing(text);
        }
        Vector pages = (Vector) field(ScreenManager.screen, "pageStack");
        assertEquals(5, pages.size());
        int before = sent();
        // Five backs return to the first page in the history. The menu's third line then goes
        // forward to "News item 1" from that history, with no request.
        for (int i = 0; i < 5; i++) {
            press(RIGHT_SOFT);
        }
        assertEquals(0, field(FormScreen.class, "curPageId"));
        showing("Search:");
        press(LEFT_SOFT, DOWN, DOWN, FIRE);
        showing("News item 1");
        assertEquals(1, field(FormScreen.class, "curPageId"));
        assertEquals(before, sent());
    }

    @Test
    public void logoutAsksFirstThenReloadsAsGuest() throws Exception {
        ScreenManager.cache.put("_uid", "u9");
        ScreenManager.cache.put("_sid", "s9");
        JobsTest.home();
        int before = sent();
        // The fourth menu line asks before logging out. RIGHT_SOFT declines with no request, while
        // LEFT_SOFT accepts, clears _uid and reloads the page as a guest with action 10.
        press(LEFT_SOFT, DOWN, DOWN, DOWN, FIRE);
        assertTrue(paint().has("你确定要注销当前的号码吗?"));
        press(RIGHT_SOFT);
        assertFalse(paint().has("你确定要注销当前的号码吗?"));
        assertEquals(before, sent());
        press(LEFT_SOFT, DOWN, DOWN, DOWN, FIRE, LEFT_SOFT);
        showing("Welcome, guest!");
        assertNull(ScreenManager.cache.get("_uid"));
        assertEquals(10, last().action);
    }
}
