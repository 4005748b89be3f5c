package app.form;

import static app.form.Phone.*;
import static org.junit.Assert.*;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import stubs.PortalStandIn;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test for each job of the zone, run as the example game runs it against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    @Before
    public void phone() throws Exception {
        start();
    }

    /** Returns from the zone to the game, as the menu's last line does. */
    static void returnToGame() {
        if (!game.menu.isShown()) {
            // Opens the zone menu, moves up from its first line to its last, and chooses it.
            press(LEFT_SOFT, UP, FIRE);
            waitFor(() -> game.menu.isShown());
        }
    }

    /** Opens the zone home page from the game's screen and waits for it. */
    static void home() {
        returnToGame();
        game.call(3);
        showing("Welcome");
    }

    /** Makes an example call that ends with a bg answer and waits for the listener. */
    static String[] result(int call) {
        // The count is taken before the call; a higher count plus a visible menu means the
        // listener ran and the zone gave the display back.
        int results = game.results;
        game.call(call);
        waitFor(() -> game.results > results && game.menu.isShown());
        return game.zone.getResponseStatus();
    }

    @Test
    public void j01_startLoadsRecordThemeAndBackground() throws Exception {
        // Saves a copy of the cache with _uin 555 as the record, then clears ready. The new facade
        // must then load that record, the theme colours and the background tiles again.
        Hashtable saved = new Hashtable(ScreenManager.cache);
        saved.put("_uin", "555");
        AppUtils.saveRecord(AppUtils.serializeMap(saved));
        ScreenManager.ready = false;
        ScreenManager.textColor = 0;
        ForumFacade facade = new ForumFacade(game, Display.getDisplay(game), game.menu, -6, -7, 176, 220);
        assertEquals("555", ScreenManager.cache.get("_uin"));
        assertEquals(8829414, ScreenManager.textColor);
        assertEquals(30, ScreenManager.progressGradient.length);
        assertNotNull(((Object[]) field(ScreenManager.class, "tileImages"))[0]);
        home();
        // Once the home page is up, the insets are the font height plus 3 at the top and plus 6 at
        // the bottom.
        assertEquals(AppUtils.font.getHeight() + 3, facade.getTopInset());
        assertEquals(AppUtils.font.getHeight() + 6, facade.getBottomInset());
    }

    @Test
    public void j02_zoneHomeRegistersThenShowsThePage() {
        // Without a _uuid, update first registers (action 6) and then loads the page (action 10).
        // The uuid of the second request is what the cache keeps. The connecting text is painted
        // while this happens.
        ScreenManager.cache.remove("_uuid");
        int before = sent();
        game.call(3);
        assertTrue(paint().has("连接中"));
        showing("Welcome, guest!");
        assertEquals(6, received(before).action);
        assertEquals(10, received(before + 1).action);
        assertEquals(received(before + 1).uuid, ScreenManager.cache.get("_uuid"));
        assertTrue(paint().has(" : "));
        assertEquals(10, request(() -> game.call(4)).action);
    }

    @Test
    public void j03_browseLinksPagesAndScrolling() throws Exception {
        home();
        Texts page = paint();
        assertEquals(16213002, page.colorOf("Game zone"));
        assertEquals(16776960, page.colorOf("Welcome"));
        assertTrue(page.has("------"));
        assertEquals(1, PageLayout.images.size());
        assertEquals("Help", link().value);
        // Links move within a line with RIGHT and LEFT, and across lines with DOWN and UP. Help
        // and Log in share a line, and Scores sits below Help.
        press(RIGHT);
        assertEquals("Log in", link().value);
        press(LEFT, DOWN);
        assertEquals("Scores", link().value);
        press(UP);
        assertEquals("Help", link().value);
        assertEquals(12, request(() -> press(DOWN, FIRE)).action);
        showing("Scores of game");
        home();
        java.util.List<String> asked = new java.util.ArrayList<>();
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> asked.add(text));
        int before = sent();
        press(DOWN, DOWN, FIRE);
        waitFor(() -> asked.size() == 1);
        assertTrue(asked.get(0).endsWith("http://portal.example/web"));
        assertEquals(before, sent());
        assertEquals("/sngame/xml/news.xml", request(() -> press(UP, RIGHT, FIRE)).path);
        showing("News item 1");
        // After three DOWN presses the thumb starts lower, which shows that the news page
        // scrolled.
        int thumb = thumbTop();
        press(DOWN, DOWN, DOWN);
        assertTrue(thumbTop() > thumb);
    }

    /** Where the scroll bar's thumb starts, -1 without a scroll bar. */
    static int thumbTop() {
        Texts page = paint();
        // Scans the column 4 pixels from the right edge, between the title bar and the bottom bar,
        // for the thumb's colour.
        for (int y = FormScreen.titleBarHeight; y < ScreenManager.height - FormScreen.barHeight; y++) {
            if (page.pixel(ScreenManager.width - 4, y) == ScreenManager.scrollThumbColor) {
                return y;
            }
        }
        return -1;
    }

    @Test
    public void j04_formsLogInWithInlineT9() throws Exception {
        home();
        press(RIGHT);
        request(() -> press(FIRE));
        showing("Log in with your number.");
        assertEquals("_uin", link().name);
        // FIRE opens the number field and types 123. DOWN and FIRE move to the password, and two
        // presses of 2 make "b". Then # and 3 add an upper-case "D".
        press(FIRE, '1', '2', '3', DOWN, FIRE, '2', '2');
        waitFor(() -> FormScreen.passwordInput.getText().equals("b"));
        press('#', '3');
        waitFor(() -> FormScreen.passwordInput.getText().equals("bD"));
        assertEquals(ScreenManager.editingTextColor, paint().colorOf("**"));
        PortalStandIn.Received login = request(() -> press(DOWN, FIRE));
        assertEquals("/sngame/login.do", login.path);
        assertEquals("123", login.params.get("_uin"));
        // The password travels as the hex digest of what was typed, never as the text itself.
        assertEquals(Decoder.hexDigest("bD".getBytes()), login.params.get("_pwd"));
        showing("Welcome, u123!");
        assertEquals(10, last().action);
        assertEquals("u123", last().params.get("_uid"));
    }

    @Test
    public void j05_menuHelpHomeRefreshAndReturnToGame() throws Exception {
        home();
        // LEFT_SOFT opens the menu, whose first line is the zone home. DOWN DOWN FIRE loads help.
        // The first line and the second line both send action 10.
        press(LEFT_SOFT);
        assertTrue(paint().has("1.专区首页"));
        assertEquals("/sngame/xml/help.xml", request(() -> press(DOWN, DOWN, FIRE)).path);
        showing("Search:");
        assertEquals(10, request(() -> press(LEFT_SOFT, FIRE)).action);
        showing("Welcome");
        assertEquals(10, request(() -> press(LEFT_SOFT, DOWN, FIRE)).action);
        showing("Welcome");
        returnToGame();
        // Leaving the zone by its menu, with no bg result, reports two empty strings.
        assertArrayEquals(new String[] { "", "" }, game.zone.getResponseStatus());
    }

    @Test
    public void j06_backThroughPagesAndCornerTaps() throws Exception {
        home();
        request(() -> press(FIRE));
        showing("Search:");
        assertEquals("/sngame/xml/news.wml", request(() -> press(FIRE)).path);
        showing("News item 1");
        // Going back with RIGHT_SOFT walks through the page history and sends no request.
        int before = sent();
        press(RIGHT_SOFT);
        showing("Search:");
        press(RIGHT_SOFT);
        showing("Welcome");
        assertEquals(before, sent());
        // A tap near the bottom-left corner opens the menu, and one near the bottom-right corner
        // closes it.
        tap(5, ScreenManager.height - 5);
        assertTrue(paint().has("1.专区首页"));
        tap(ScreenManager.width - 5, ScreenManager.height - 5);
        assertFalse(paint().has("1.专区首页"));
    }

    @Test
    public void j07_cancelARequestInFlight() {
        home();
        synchronized (portal.received) {
            game.call(3);
            sleep(400);
            press(RIGHT_SOFT);
            showing("连接已经取消");
            game.call(8);
            sleep(400);
            press(RIGHT_SOFT);
            assertTrue(paint().has("你确定要取消上传积分吗?"));
            press(LEFT_SOFT);
            showing("连接已经取消");
        }
        // Once the lock is released, the late answer does not replace the cancel message, and FIRE
        // leaves it too.
        sleep(500);
        assertTrue(paint().has("连接已经取消"));
        ScreenManager.screen.handleKey(FIRE);
        assertTrue(paint().has("连接已经取消"));
    }

    /** A guest's score upload cancelled while its registration is in flight sends no score. */
    @Test
    public void j07_cancelConfirmedDuringRegistrationEndsThere() {
        // Without _sid, validate must register first. Cancelling that registration leaves it as
        // the only request and never calls onResult.
        Object sid = ScreenManager.cache.remove("_sid");
        int results = game.results, before = sent();
        synchronized (portal.received) {
            game.call(8);
            sleep(400);
            press(RIGHT_SOFT, LEFT_SOFT);
            showing("连接已经取消");
        }
        sleep(500);
        assertTrue(paint().has("连接已经取消"));
        assertEquals(6, received(before).action);
        assertEquals(before + 1, sent());
        assertEquals(results, game.results);
        if (sid != null) ScreenManager.cache.put("_sid", sid);
    }

    @Test
    public void j08_payWithGameCoins() {
        String[] status = result(5);
        assertEquals(14, last().action);
        assertEquals("100", last().params.get("coincount"));
        assertArrayEquals(new String[] { "402", "Not paid: 100 coins for goods G1" }, status);
        Object sid = ScreenManager.cache.remove("_sid");
        int before = sent(), results = game.results;
        game.call(5);
        waitFor(() -> sent() > before);
        // Holding the lock for 1.5 s shows progressState 1 during the blocked request, which runs
        // after the registration.
        synchronized (portal.received) {
            sleep(1500);
            assertEquals(1, FormScreen.progressState);
        }
        waitFor(() -> game.results > results && game.menu.isShown());
        assertEquals(6, received(before).action);
        assertEquals(14, last().action);
        if (sid != null) ScreenManager.cache.put("_sid", sid);
    }

    @Test
    public void j09_buyGoods() {
        assertArrayEquals(new String[] { "402", "Not paid: goods G1 x 1" }, result(6));
        assertEquals(15, last().action);
        ScreenManager.cache.remove("_sid");
        // query sends Form items 7 and 8 as the game and cp ids. Item 8 is reset to its default
        // afterwards, while later tests set item 7 themselves.
        setArgument(7, "9");
        setArgument(8, "4");
        result(7);
        assertEquals(6, received(sent() - 2).action);
        assertEquals(15, last().action);
        assertEquals(9, last().gameId);
        assertEquals(4, last().cpId);
        setArgument(8, "2");
    }

    static void setArgument(int index, String value) {
        ((javax.microedition.lcdui.TextField) game.arguments.get(index)).setString(value);
    }

    @Test
    public void j10_uploadAScore() {
        // validate and the static sendRequest both send action 11, with the game id taken from
        // Form item 7.
        setArgument(7, "8");
        assertArrayEquals(new String[] { "0", "Score 1234 at gate 3 (Cave) of 10 uploaded" }, result(8));
        assertEquals(11, last().action);
        result(9);
        assertEquals(11, last().action);
        assertEquals(8, last().gameId);
    }

    @Test
    public void j11_scorePage() {
        setArgument(7, "8");
        // reset and setViewport both open the score page with action 12; setViewport passes the
        // ids from Form items 7 and 8.
        assertEquals(12, request(() -> game.call(10)).action);
        showing("Scores of game");
        assertEquals(12, request(() -> game.call(11)).action);
        showing("Scores of game 8");
        assertTrue(paint().has("1234 at gate 3"));
    }

    @Test
    public void j12_backgroundQueryWithoutScreen() {
        setArgument(7, "6");
        // setCallback asks in the background with action 19 and creates no MainCanvas. loadPage
        // then reports the game id and the cached _uid.
        String[] status = result(12);
        assertEquals(19, last().action);
        assertNull(ScreenManager.mainCanvas);
        assertTrue(status[1].startsWith("Game "));
        assertEquals("Game 6, user " + ScreenManager.cache.get("_uid") + ": nothing to upload", result(13)[1]);
        assertEquals(6, last().gameId);
    }

    @Test
    public void j13_endpointIdsAndTextInEveryPacket() {
        // The setEndpoint ids and text appear in the next packet. A facade built later with other
        // ids replaces them, and leaving the zone clears isReady.
        ForumFacade.setEndpoint(21, 22, "endpoint");
        PortalStandIn.Received r = request(() -> game.call(4));
        assertEquals(21, r.gameId);
        assertEquals(22, r.cpId);
        assertEquals("endpoint", r.text);
        assertTrue(game.zone.isReady());
        new ForumFacade(game, Display.getDisplay(game), game.menu, -6, -7, 176, 220, 31, 32, "ten");
        r = request(() -> game.call(4));
        assertEquals(31, r.gameId);
        assertEquals(32, r.cpId);
        assertEquals("ten", r.text);
        returnToGame();
        assertFalse(game.zone.isReady());
    }

    @Test
    public void j14_backgroundArt() {
        home();
        int x = ScreenManager.width / 2, y = ScreenManager.height - FormScreen.barHeight - 4;
        assertEquals(ScreenManager.backgroundColor, paint().pixel(x, y));
        game.call(14);
        int tiled = paint().pixel(x, y);
        assertTrue(tiled == 0x203040 || tiled == 0x304860);
        game.call(15);
        assertEquals(ScreenManager.backgroundColor, paint().pixel(x, y));
    }

    @Test
    public void j15_gatewayMode() {
        // Gateway mode persists across calls, so the finally block turns it off again; after that,
        // packets carry no online host.
        game.call(16);
        try {
            PortalStandIn.Received r = request(() -> game.call(4));
            assertEquals("portal.example", r.onlineHost);
        } finally {
            game.call(16);
        }
        assertNull(request(() -> game.call(4)).onlineHost);
    }

    @Test
    public void j16_networkFailureShowsTheMessage() throws Exception {
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        try {
            game.call(4);
            showing("服务器繁忙");
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(portal.port()));
        }
        // A text carrying vsturl sends the next request to that path. serverUrl is cleared
        // afterwards so later tests use the usual one.
        NavigationTest.layout("<text va='x' vsturl='http://portal.example/sngame/none'/><newline/>");
        try {
            assertEquals("/sngame/none", request(() -> game.call(4)).path);
            showing("可能由于网络问题");
        } finally {
            FormScreen.serverUrl = "";
        }
    }

    @Test
    public void j17_sessionKeptAcrossStarts() {
        // A visit with this session saves it in the record. Clearing the cache and ready then
        // makes the new facade read the session back, and the next packet reuses uu-1.
        Hashtable session = new Hashtable();
        session.put("_uuid", "uu-1");
        session.put("_uid", "u77");
        session.put("_sid", "s77");
        session.put("_uin", "77");
        ScreenManager.cache = session;
        home();
        returnToGame();
        ScreenManager.cache = null;
        ScreenManager.ready = false;
        new ForumFacade(game, Display.getDisplay(game), game.menu, -6, -7, 176, 220);
        assertEquals("u77", ScreenManager.cache.get("_uid"));
        assertEquals("s77", ScreenManager.cache.get("_sid"));
        assertEquals("77", ScreenManager.cache.get("_uin"));
        assertEquals("uu-1", request(() -> game.call(4)).uuid);
    }
}
