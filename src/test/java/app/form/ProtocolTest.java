package app.form;

import static app.form.Phone.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import stubs.PortalStandIn;

/** The request packet, the request queue and what performRequest makes of the answers. */
public class ProtocolTest {
    /**
     * The last request the listener was given, on success or error; perform clears it before each
     * run.
     */
    HttpRequest answer;
    /**
     * Set only by onSuccess, so after an error it keeps the false that perform set.
     */
    boolean succeeded;

    /**
     * One listener shared by every request in these tests; a second callback overwrites what the
     * first recorded.
     */
    final ResponseListener listener = new ResponseListener() {
        public void onSuccess(HttpRequest request) {
            answer = request;
            succeeded = true;
        }

        public void onError(HttpRequest request) {
            answer = request;
        }
    };

    /**
     * Runs Phone's start before every test so the portal and shared state used below are set up
     * fresh.
     */
    @Before
    public void phone() throws Exception {
        start();
    }

    @Test
    public void packetLayoutReadsBackThroughTheStandIn() throws Exception {
        RequestData request = new RequestData();
        request.action = 12;
        request.params = new Hashtable();
        request.params.put("k", "v");
        // The packet's uuid is taken from this cache entry, as the uuid assertion below shows.
        ScreenManager.cache.put("_uuid", "uuid-1");
        // The packet carries 5 as game id and 6 as cp id, and only the first 32 of these 40
        // characters reach the text field.
        ForumFacade.setEndpoint(5, 6, "0123456789012345678901234567890123456789");
        // encodePacket is private, so it is reached by reflection; invoke gets null as the target
        // because the method is static.
        Method encode = FormScreen.class.getDeclaredMethod("encodePacket", RequestData.class);
        encode.setAccessible(true);
        byte[] sent = (byte[]) encode.invoke(null, request);
        assertEquals(0, sent.length % 8);
        PortalStandIn.Received r = new PortalStandIn.Received();
        // readPacket throws unless the packet starts with 0x02, ends with 0x03 and matches its
        // stated length, so reaching the assertions proves the framing.
        PortalStandIn.readPacket(portal.decrypt(sent), r);
        // 100 is not set anywhere in this test, so it is the version the encoder always writes.
        assertEquals(100, r.version);
        assertEquals(6, r.cpId);
        assertEquals(5, r.gameId);
        assertEquals("01234567890123456789012345678901", r.text);
        assertEquals("uuid-1", r.uuid);
        assertEquals(12, r.action);
        assertEquals(Collections.singletonMap("k", "v"), r.params);
        // With no params there is nothing to encode, and encodePacket gives null instead of a
        // packet.
        request.params = null;
        assertNull(encode.invoke(null, request));
    }

    @Test
    public void queueKeepsArrivalOrderUpToTwentyUntilStopped() {
        HttpCommunicator queue = new HttpCommunicator(20);
        HttpRequest first = new HttpRequest("http://portal.example/a", null, listener);
        // The first accepted request gets 1, and each later one the next number up to 20.
        assertEquals(1, queue.enqueue(first));
        for (int i = 2; i <= 20; i++) {
            assertEquals(i, queue.enqueue(new HttpRequest("http://portal.example/" + i, null, listener)));
        }
        // The 21st request is refused with -1 while 20 are waiting.
        assertEquals(-1, queue.enqueue(new HttpRequest("http://portal.example/x", null, listener)));
        // The oldest request stays at the head, so requests are kept in arrival order.
        assertSame(first, HttpCommunicator.getQueue(queue).firstElement());
        // cancel drops all waiting requests and clears the priority count.
        queue.cancel();
        assertEquals(0, HttpCommunicator.getQueue(queue).size());
        assertEquals(0, HttpCommunicator.getPriorityCount(queue));
        // After cancel the number continues at 21 rather than restarting at 1, so it is not the
        // request's place in the queue.
        assertEquals(21, queue.enqueue(first));
        // Once stopped, the queue refuses requests with -1 and cannot be restarted.
        queue.stop();
        assertEquals(-1, queue.enqueue(first));
        try {
            queue.start();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    /** Runs one request through performRequest on a running communicator. */
    HttpRequest perform(HttpRequest request) {
        // Each call builds, starts and stops its own communicator; the stop in finally keeps a
        // failed assertion from leaving it running.
        HttpCommunicator communicator = new HttpCommunicator(20);
        communicator.start();
        try {
            answer = null;
            succeeded = false;
            // answer is read right after this call, so performRequest must report to the listener
            // before it returns.
            HttpCommunicator.performRequest(communicator, request, new CommThread(communicator), false);
            return answer;
        } finally {
            communicator.stop();
        }
    }

    @Test
    public void redirectsAreFollowedAsGet() {
        HttpRequest request = new HttpRequest("http://portal.example/sngame/xml/news.wml", new byte[1], listener);
        request.setMethod("POST");
        // Item 30 is the last line of the news page, so the whole redirected page was read.
        assertTrue(new String(perform(request).getBody()).contains("News item 30"));
        assertTrue(succeeded);
        // The redirect rewrites the request itself: its url becomes the Location target and POST
        // becomes GET.
        assertEquals("http://portal.example/sngame/xml/news.xml", request.url);
        assertEquals("GET", request.getMethod());
    }

    @Test
    public void httpErrorAndOverSizeAnswerReportErrors() {
        HttpRequest missing = perform(new HttpRequest("http://portal.example/sngame/none", null, listener));
        assertFalse(succeeded);
        assertEquals(404, missing.state);
        assertTrue(missing.getErrorMessage().startsWith("Response code: 404"));
        HttpRequest big = new HttpRequest("http://portal.example/sngame/xml/help.xml", null, listener);
        // The count starts 100 bytes below the 409600-byte limit, so the help page's larger body
        // pushes the total over it.
        big.bytesReceived = 409600 - 100;
        // The status is still 200, yet the size check alone turns the answer into an error.
        assertEquals("the package is over max limit", perform(big).getErrorMessage());
        assertEquals(200, answer.state);
        assertFalse(succeeded);
    }

    @Test
    public void failedConnectionRetriesOnceThroughTheGateway() throws Exception {
        // Binding and closing a socket yields a local port that nothing listens on, so connecting
        // to it is refused.
        ServerSocket closed = new ServerSocket(0);
        int refused = closed.getLocalPort();
        closed.close();
        ProxySelector proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                int port = uri.getHost().equals("portal.example") ? refused : portal.port();
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            perform(new HttpRequest("http://portal.example/sngame/xml/help.xml", null, listener));
            assertTrue(succeeded);
            assertEquals("portal.example", last().onlineHost);
            assertTrue(HttpCommunicator.useProxy);
        } finally {
            // ProxySelector's default and useProxy are JVM-wide static state, so both are restored
            // for the tests that follow.
            ProxySelector.setDefault(proxies);
            HttpCommunicator.useProxy = false;
        }
    }
}
