/*
 * STAND-IN, not the real thing: a plain replacement for the game's portal (also its sign-in and
 * payment service), which is not part of this project. It lets the library's code run on this
 * machine and nothing more.
 *
 * It listens on 127.0.0.1 only and serves as the JVM's HTTP proxy (http.proxyHost/http.proxyPort),
 * so it gets absolute request URIs, for the portal host and for the operator gateway alike, and
 * answers by path alone. Pages ending in .xml are static (.wml redirects to them); the other known
 * paths take the packet that FormScreen.encodePacket builds and AppUtils.encrypt encrypts, and
 * answer by its action code.
 * Payments always answer unpaid. Run: java stubs/PortalStandIn.java [PORT [JAD]]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PortalStandIn {
    public static final String DEFAULT_PATH = "/sngame/svtdo2";
    public static final String LOGIN_PATH = "/sngame/login.do";

    /** One request as the stand-in read it. */
    public static final class Received {
        public String method, path, onlineHost, text, uuid;
        public int length = -1, version, cpId, gameId, action = -1;
        public final Map<String, String> params = new LinkedHashMap<>();

        public String toString() {
            return method + " " + path + (onlineHost != null ? " via gateway for " + onlineHost : "")
                    + (action >= 0 ? " action=" + action + " cp=" + cpId + " game=" + gameId
                    + " text=" + text + " uuid=" + uuid + " params=" + params : "");
        }
    }

    /** Everything received, oldest first. */
    public final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, List<String>> scores = new HashMap<>();
    private final int[] key = new int[4];
    private final HttpServer server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        PortalStandIn standIn = start(port, readKey(args.length > 1 ? args[1] : "example/ExampleGame.jad"));
        System.out.println("portal stand-in: proxy on 127.0.0.1:" + standIn.port());
    }

    /** The request key: the Cipher-Key property of the game's JAD. */
    public static String readKey(String jad) throws IOException {
        for (String line : Files.readAllLines(Paths.get(jad), StandardCharsets.UTF_8)) {
            if (line.startsWith("Cipher-Key:")) {
                return line.substring("Cipher-Key:".length()).trim();
            }
        }
        throw new IOException("no Cipher-Key in " + jad);
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static PortalStandIn start(int port, String cipherKey) throws IOException {
        return new PortalStandIn(port, cipherKey);
    }

    private PortalStandIn(int port, String cipherKey) throws IOException {
        byte[] k = cipherKey.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < 4; i++) {
            key[i] = readInt(k, i * 4);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Received r = new Received();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath();
        r.onlineHost = exchange.getRequestHeaders().getFirst("X-Online-Host");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String page = null;
        try {
            if (r.path.endsWith(".xml")) {
                page = staticPage(r.path);
            } else if (r.method.equals("POST") && (r.path.equals(DEFAULT_PATH) || r.path.equals(LOGIN_PATH))) {
                readPacket(decrypt(body), r);
                page = r.path.equals(LOGIN_PATH) ? login(r) : answer(r);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("bad packet on " + r.path + ": " + e);
        }
        received.add(r);
        if (r.path.endsWith(".wml")) {
            // pages that moved: a redirect to the .xml of the same name
            String host = r.onlineHost != null ? r.onlineHost : exchange.getRequestURI().getHost();
            String location = "http://" + host + r.path.substring(0, r.path.length() - 4) + ".xml";
            System.out.println(r + " -> 302 " + location);
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        System.out.println(r + (page == null ? " -> 404" : ""));
        byte[] out = page == null ? "not found".getBytes(StandardCharsets.UTF_8) : page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", page == null ? "text/plain" : "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(page == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    // ---- the packet: TeaCipher's chained blocks undone, then FormScreen.encodePacket's layout

    private static int readInt(byte[] b, int at) {
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255);
    }

    private static void writeInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    /** The inverse of TeaCipher.encryptBlock: 16 TEA rounds backwards. */
    private byte[] decryptBlock(byte[] in) {
        int v0 = readInt(in, 0), v1 = readInt(in, 4);
        int sum = 0x9E3779B9 * 16;
        for (int round = 0; round < 16; round++) {
            v1 -= ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
            v0 -= ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
            sum -= 0x9E3779B9;
        }
        byte[] out = new byte[8];
        writeInt(out, 0, v0);
        writeInt(out, 4, v1);
        return out;
    }

    /**
     * TeaCipher.encrypt sends C[i] = E(X[i]) ^ X[i-1] with X[i] = P[i] ^ C[i-1], over a plain text
     * of one byte whose low 3 bits count the random pad bytes, the pad, 2 random bytes, the data and
     * 7 zero bytes.
     */
    public byte[] decrypt(byte[] cipher) throws IOException {
        if (cipher.length < 16 || cipher.length % 8 != 0) {
            throw new IOException("cipher text of " + cipher.length + " bytes");
        }
        byte[] plain = new byte[cipher.length];
        byte[] prevX = new byte[8];
        for (int at = 0; at < cipher.length; at += 8) {
            byte[] block = new byte[8];
            for (int i = 0; i < 8; i++) {
                block[i] = (byte) (cipher[at + i] ^ prevX[i]);
            }
            prevX = decryptBlock(block);
            for (int i = 0; i < 8; i++) {
                plain[at + i] = (byte) (prevX[i] ^ (at == 0 ? 0 : cipher[at - 8 + i]));
            }
        }
        int start = 1 + (plain[0] & 7) + 2;
        int end = plain.length - 7;
        for (int i = end; i < plain.length; i++) {
            if (plain[i] != 0) {
                throw new IOException("wrong key or broken packet");
            }
        }
        byte[] data = new byte[end - start];
        System.arraycopy(plain, start, data, 0, data.length);
        return data;
    }

    /** Reads the header, the action code and the params map (AppUtils.serializeMap's layout). */
    public static void readPacket(byte[] packet, Received r) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
        if (in.readByte() != 2) {
            throw new IOException("packet does not start with 0x02");
        }
        r.length = in.readInt();
        r.version = in.readShort();
        in.readInt();
        r.cpId = in.readInt();
        r.gameId = in.readInt();
        r.text = new String(in.readNBytes(in.readShort()), StandardCharsets.UTF_8);
        r.uuid = new String(in.readNBytes(in.readShort()), StandardCharsets.UTF_8);
        in.readInt();
        r.action = in.readShort();
        int entries = in.readShort();
        for (int i = 0; i < entries; i++) {
            String name = new String(in.readNBytes(in.readByte()), StandardCharsets.UTF_8);
            r.params.put(name, new String(in.readNBytes(in.readShort()), StandardCharsets.UTF_8));
        }
        if (in.readByte() != 3 || r.length != packet.length) {
            throw new IOException("packet does not end with 0x03 at its length");
        }
    }

    // ---- the answers: each computed from what was sent

    private String answer(Received r) {
        String uid = r.params.getOrDefault("_uid", "");
        switch (r.action) {
            case 6:
                return page(el("savearg", "nm", "_uuid", "va", UUID.randomUUID().toString()));
            case 10:
                return zonePage(uid);
            case 11: {
                String score = r.params.get("_score") + " at gate " + r.params.get("_curgateid") + " ("
                        + r.params.get("_curgatedesc") + ") of " + r.params.get("_allgatenum");
                synchronized (scores) {
                    scores.computeIfAbsent(r.gameId, g -> new ArrayList<>()).add(score + " by " + (uid.isEmpty() ? "guest" : uid));
                }
                return page(el("bg", "va", "0", "msg", "Score " + score + " uploaded"));
            }
            case 12:
                return scorePage(r.gameId);
            case 14:
                return page(el("bg", "va", "402", "msg", "Not paid: " + r.params.get("coincount")
                        + " coins for goods " + r.params.get("goodsid")));
            case 15:
                return page(el("bg", "va", "402", "msg", "Not paid: goods " + r.params.get("goodsid")
                        + " x " + r.params.get("qdcount")));
            case 19:
                return page(el("bg", "va", "0", "msg", "Game " + r.gameId + ", user "
                        + (uid.isEmpty() ? "guest" : uid) + ": nothing to upload"));
            default:
                return page(el("title", "va", "Action " + r.action),
                        el("text", "va", "The portal got " + r.params), el("newline"),
                        homeLink());
        }
    }

    /** The login form's href: a number and an MD5 password that is not the empty one. */
    private String login(Received r) {
        String uin = r.params.getOrDefault("_uin", "");
        String pwd = r.params.getOrDefault("_pwd", "");
        if (!uin.matches("[0-9]+") || !pwd.matches("[0-9A-Fa-f]{32}") || pwd.equalsIgnoreCase("D41D8CD98F00B204E9800998ECF8427E")) {
            return loginPage("Enter your number and password.");
        }
        return page(el("savearg", "nm", "_uid", "va", "u" + uin),
                el("savearg", "nm", "_sid", "va", UUID.randomUUID().toString().substring(0, 8)),
                el("savearg", "nm", "_uin", "va", uin),
                el("location", "va", DEFAULT_PATH, "cmd", "10", "la", "_uid&_sid"));
    }

    private static String staticPage(String path) {
        switch (path) {
            case "/sngame/xml/help.xml":
                return page(el("title", "va", "Help"),
                        el("text", "va", "Up and down move between links, fire follows one. The left soft key opens the menu, the right one goes back."),
                        el("newline"), el("partline", "va", "=", "space", "6", "height", "12", "color", "16750848"),
                        el("pic", "va", ""), el("text", "va", "(no picture here)"), el("newline"),
                        el("text", "va", "News (old link)", "url", "/sngame/xml/news.wml"), el("newline"),
                        el("text", "va", "Search:"), el("txtinput", "nm", "q", "typ", "1", "bi", "2", "len", "90", "sz", "20"),
                        el("button", "va", "Ask", "bi", "2", "href", DEFAULT_PATH, "cmd", "1"), el("newline"),
                        homeLink());
            case "/sngame/xml/login.xml":
                return loginPage("Log in with your number.");
            case "/sngame/xml/news.xml": {
                List<String> lines = new ArrayList<>();
                lines.add(el("title", "va", "News"));
                for (int i = 1; i <= 30; i++) {
                    lines.add(el("text", "va", "News item " + i));
                    lines.add(el("newline"));
                }
                lines.add(homeLink());
                return page(lines.toArray(new String[0]));
            }
            default:
                return null;
        }
    }

    private static String loginPage(String note) {
        return page(el("title", "va", "Log in"), el("text", "va", note, "color", "16750848"), el("newline"),
                el("text", "va", "Number:"), el("txtinput", "nm", "_uin", "ct", "1", "bi", "1", "len", "90", "sz", "12"), el("newline"),
                el("text", "va", "Password:"), el("pwdinput", "nm", "_pwd", "ct", "2", "bi", "1", "len", "90", "sz", "16"), el("newline"),
                el("button", "va", "Log in", "bi", "1", "href", LOGIN_PATH, "ac", "1"));
    }

    private static String zonePage(String uid) {
        return page(el("title", "va", "Game zone"),
                el("pic", "id", "1", "va", "/example/logo.png", "ac", "1"), el("newline"),
                el("text", "va", "Welcome, " + (uid.isEmpty() ? "guest" : uid) + "!", "color", "16776960", "size", "1", "style", "1"),
                el("newline"), el("partline", "space", "6", "height", "8"),
                el("text", "va", "Help", "url", "/sngame/xml/help.xml"), el("blank", "pixel", "20"),
                el("text", "va", "Log in", "url", "/sngame/xml/login.xml"), el("newline"),
                el("text", "va", "Scores", "href", DEFAULT_PATH, "cmd", "12", "la", "_uid&_sid"), el("blank", "pixel", "20"),
                el("text", "va", "News", "url", "/sngame/xml/news.xml"), el("newline"),
                el("text", "va", "Portal on the web", "url", "http://portal.example/web", "style", "4"), el("newline"),
                el("partline", "va", "-", "space", "6", "height", "10"),
                el("text", "va", "Small print", "size", "0", "style", "2", "color", "9803157"));
    }

    private String scorePage(int gameId) {
        List<String> lines = new ArrayList<>();
        lines.add(el("title", "va", "Scores of game " + gameId));
        synchronized (scores) {
            for (String score : scores.getOrDefault(gameId, Collections.emptyList())) {
                lines.add(el("text", "va", score));
                lines.add(el("newline"));
            }
        }
        if (lines.size() == 1) {
            lines.add(el("text", "va", "No scores yet."));
            lines.add(el("newline"));
        }
        lines.add(homeLink());
        return page(lines.toArray(new String[0]));
    }

    private static String homeLink() {
        return el("text", "va", "Zone home", "href", DEFAULT_PATH, "cmd", "10", "la", "_uid&_sid");
    }

    private static String page(String... elements) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tml><p>\n" + String.join("\n", elements) + "\n</p></tml>\n";
    }

    /** One element, attributes only, values escaped. */
    private static String el(String tag, String... attributes) {
        StringBuilder sb = new StringBuilder("<").append(tag);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            String value = attributes[i + 1].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
            sb.append(' ').append(attributes[i]).append("=\"").append(value).append('"');
        }
        return sb.append("/>").toString();
    }
}
