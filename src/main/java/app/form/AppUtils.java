/*
 * Static helpers for a MIDlet's form screens: wrapping text by pixel width, writing big-endian
 * integers into byte arrays, UTF-8 encoding, parsing an XML reply into one Hashtable per item, and
 * keeping string settings in record 1 of a record store. loadSettings reads and serializeMap
 * writes the same layout: a two-byte count, then for each entry a one-byte key length, the key
 * bytes, a two-byte value length and the value bytes. serializeMap's result is meant for
 * saveRecord. Parsing state lives in static fields that every parseXmlItems call overwrites.
 * firstLineFitting and tailFitting measure with the shared static font.
 */
package app.form;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AppUtils {
    /**
     * Set by parseXmlItems to the last parsed tree and the nodes its loops last reached; they keep
     * that state until the next call.
     */
    private static Document document;
    private static RemoteResource rootNode;
    private static RemoteResource currentNode;
    private static RemoteResource currentItem;

    /**
     * Small system font that firstLineFitting and tailFitting measure with; splitLines takes its
     * font as a parameter instead.
     */
    protected static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Opened lazily and then cached by getRecordStore.
     */
    private static RecordStore recordStore = null;

    /**
     * Hands the URL to the platform through the running MIDlet; a failure is only printed, so the
     * caller gets no signal.
     */
    protected static void launchUrl(String url) {
        try {
            ScreenManager.midlet.platformRequest(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected static byte[] readResource(String resourceName) {
        return ResourceLoader.load(resourceName);
    }

    /**
     * Copies length bytes from the start of src into dest at destOffset; an array that is too
     * short ends in an index exception partway through.
     */
    protected static void copyBytes(byte[] dest, int destOffset, byte[] src, int length) {
        for (int i = 0; i < length; i++) {
            dest[destOffset + i] = src[i];
        }
    }

    /**
     * Big-endian: 0x1234 becomes 0x12 at offset, then 0x34 at offset + 1.
     */
    protected static void writeShort(byte[] dest, int offset, short value) {
        dest[offset] = (byte) (value >> 8);
        dest[offset + 1] = (byte) value;
    }

    /**
     * Writes only the low 32 bits of value, most significant byte first, into four bytes.
     */
    protected static void writeInt(byte[] dest, int offset, long value) {
        dest[offset] = (byte) ((value >> 24) & 0xFF);
        dest[offset + 1] = (byte) ((value >> 16) & 0xFF);
        dest[offset + 2] = (byte) ((value >> 8) & 0xFF);
        dest[offset + 3] = (byte) (value & 0xFF);
    }

    /**
     * Wraps text into lines no wider than maxWidth, counting each character as its font width plus
     * one pixel of spacing, and keeps existing line breaks.
     */
    protected static String[] splitLines(String text, Font font, int maxWidth) {
        String[] empty = new String[1];

        // without text or font, return a single marker line
        if (text == null || font == null) {
            // Even this case returns a one-element array, so callers can always read entry 0.
            empty[0] = "BUG split: " + text;
            return empty;
        }

        StringBuffer sb = new StringBuffer(text);
        char[] ca = text.toCharArray();
        int len = ca.length;
        int width = 0, lineCount = 0, inserted = 0;
        // Worked case: maxWidth 20 and 5-pixel characters count 6 each; after three the width is
        // 18, the fourth makes 24, so a break goes before it and the width restarts at 6, turning
        // abcd into abc and d.
        for (int i = 0; i < len; i++) {
            if (ca[i] == '\n') {
                lineCount++;
                width = 0;
            } else {
                width += (font.charWidth(ca[i]) + 1);
                if (width > maxWidth) {
                    // ca keeps the original indices, so inserted shifts the position by the breaks
                    // already added to sb.
                    sb.insert(i + inserted, '\n');
                    lineCount++;
                    inserted++;
                    width = font.charWidth(ca[i]) + 1; // new width with new line!
                }
            }
        }
        lineCount++; // for the last, will a \n be added to the end!
        sb.append('\n'); // terminate the line
        // lineCount equals the number of \n in sb, so splitByChar returns one entry per segment;
        // text that ends in \n gives a final empty line.
        return splitByChar(sb.toString(), '\n', lineCount);
    }

    /**
     * With a positive lineCount, returns that many pieces cut at each \n; once no \n is left,
     * every remaining slot gets the rest of the text. A count of zero or less is first recounted
     * as one more than the number of \n.
     */
    private static String[] splitByChar(String text, char separator, int lineCount) {
        if (lineCount <= 0) {
            lineCount = 1; // count the lines from the \n occurrences
            int pos = -1;
            while ((pos = text.indexOf('\n', pos + 1)) >= 0) {
                lineCount++;
            }
            if (lineCount < 0) {
                String[] ret = {text};
                return ret;
            }
        }
        String[] paragraphs = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            int pos = text.indexOf('\n');
            if (pos == -1) {
                paragraphs[i] = text;
            } else {
                paragraphs[i] = text.substring(0, pos);
                text = text.substring(pos + 1); // skip the \n
            }
        }
        return paragraphs;
    }

    /**
     * Returns the leading part of text that fits maxWidth: the whole text if it fits and has no
     * \n, the part before the first \n with a \n appended, or else the longest prefix that fits.
     * With 6 per character and maxWidth 20, abcdef gives abc.
     */
    protected static String firstLineFitting(String text, int maxWidth) {
        if (text == null || text.equals("")) {
            return "";
        }

        String line = "";
        int pos = 0;
        int width = 0; // width of the line so far!

        try {
            while (text.charAt(pos) != '\n' // until there is enough room!
            ) { // or existing \n!
                width += font.charWidth(text.charAt(pos)) + 1; // width of char
                // plus space!
                if (width > maxWidth) {
                    // line still holds only the characters before pos, so the character that
                    // overflowed is left out.
                    return line;
                }

                pos++;
                if (pos == text.length()) {
                    return text;
                } // last line!
                line = text.substring(0, pos); // copy s-e to line
            }
            // Reached only on a \n, so a returned line ends in \n only when the text had a break
            // there.
            line += '\n'; // this line is fit with a \n at the end!
        } catch (Exception abx) {
            abx.printStackTrace();
        }
        return (line);
    }

    /**
     * Returns a tail of text by sliding a window: each added character that takes the width over
     * maxWidth drops one character from the front. With 6 per character and maxWidth 20, abcde
     * gives cde.
     */
    protected static String tailFitting(String text, int maxWidth) {
        if (text == null || text.equals("")) {
            return "";
        }

        String line = "";
        int head = 0;
        int tail = 0;
        int width = 0; // width of the line so far!

        try {
            do // until there is enough room!
            {
                width += font.charWidth(text.charAt(tail)) + 1; // width of char
                // plus space!
                if (width > maxWidth) {
                    // Only one character leaves per step, so the window moves along the text but
                    // never shrinks.
                    head++;
                    width -= (font.charWidth(text.charAt(head - 1)) + 1);
                }

                tail++;
            } while (tail < text.length());
            line = text.substring(head, tail); // copy s-e to line
        } catch (Exception abx) {
            abx.printStackTrace();
        }
        return (line);
    }

    /**
     * Turns the XML bytes into one Hashtable per grandchild element of the root, in document
     * order. An empty array results if nothing parses.
     */
    protected static Hashtable[] parseXmlItems(byte[] buffer) {
        Vector vector = new Vector();
        String xmlText = "";

        try {
            // Decodes as UTF-8, falling back to the lowercase charset name and then to the
            // platform default if an encoding name is refused.
            try {
                xmlText = new String(buffer, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    xmlText = new String(buffer, "utf-8");
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                    xmlText = new String(buffer);
                }
            }
            //创建解析器并解析
            XmlParser parser = new XmlParser();
            parser.objectTag = "tml";
            parser.parse(xmlText);
            // A reply without a <text element switches off FormScreen.allowRefresh; nothing here
            // sets it back to true.
            if (xmlText.indexOf("<text") == -1) {
                FormScreen.allowRefresh = false;
            }

            // Stores the tree in the shared static fields, replacing what the previous call left.
            document = parser.getRoot();
            rootNode = (RemoteResource) document.root;
            int numChildren = rootNode.children.size();
            for (int i = 0; i < numChildren; i++) {
                // Only the grandchildren of the root become items; each map gets "tpp" set to the
                // item's tag name.
                currentNode = (RemoteResource) rootNode.childAt(i);
                for (int j = 0; j < currentNode.children.size(); j++) {
                    Hashtable hashtable = new Hashtable();
                    currentItem = (RemoteResource) currentNode.childAt(j);
                    hashtable.put("tpp", currentItem.tagName);
                    for (int k = 0; k < currentItem.attributes.count; k++) {
                        // The attributes hold five strings per entry; slot 1 is used as the key and
                        // slot 4 as the value.
                        String key = currentItem.attributes.slots[k * 5 + 1];
                        String value = currentItem.attributes.slots[k * 5 + 4];
                        hashtable.put(key, value);
                    }
                    vector.addElement(hashtable);
                }
            }
        } catch (Exception ex) {
            // malformed data: keep the items read so far
        }

        // Copies the collected maps into a typed array, which is empty when nothing was added.
        Hashtable[] hash = new Hashtable[vector.size()];
        for (int i = 0; i < hash.length; i++) {
            hash[i] = (Hashtable) vector.elementAt(i);
        }
        return hash;
    }

    /**
     * Reads record 1 back into a key-to-value map. A missing or empty record gives an empty map,
     * and a read error keeps the entries read before it.
     */
    protected static Hashtable loadSettings() {
        Hashtable settings = new Hashtable();
        byte[] data = loadRecord();
        if (data == null) {
            return settings;
        }

        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

            short fields;
            fields = dataInputStream.readShort();
            for (int i = 0; i < fields; i++) {
                byte keyLength;
                short valueLength;
                String key, value;

                // A zero length makes readBytes return null, and readUtf then gives the empty
                // string for that key or value.
                keyLength = dataInputStream.readByte();
                byte[] keys = readBytes(keyLength, dataInputStream);
                key = readUtf(keys, 0, keyLength);
                valueLength = dataInputStream.readShort();
                byte[] values = readBytes(valueLength, dataInputStream);
                value = readUtf(values, 0, valueLength);
                settings.put(key, value);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return settings;
    }

    /**
     * Packs a map of String keys and values; the count and each value length are cast to short,
     * and each key length to byte. Key ab with value xyz becomes 02 a b 00 03 x y z, eight bytes.
     * Any failure, such as a non-String key or value, returns null.
     */
    protected static byte[] serializeMap(Hashtable settings) {
        if (settings == null) {
            return (null);
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int size = settings.size();
        try {
            Enumeration enumeration = settings.keys();
            byte[] sizeBuffer = new byte[2];
            writeShort(sizeBuffer, 0, (short) size);
            byteArrayOutputStream.write(sizeBuffer);

            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                byte[] keyBytes = key.getBytes("UTF-8");
                int capacity = keyBytes.length + 1;
                String value = (String) settings.get(key);
                byte[] valueBytes = value.getBytes("UTF-8");
                capacity += 2;
                capacity += valueBytes.length;
                byte[] buffer = new byte[capacity];
                buffer[0] = (byte) keyBytes.length;
                System.arraycopy(keyBytes, 0, buffer, 1, keyBytes.length);
                int offset = keyBytes.length + 1;
                writeShort(buffer, offset, (short) valueBytes.length);
                offset += 2;
                System.arraycopy(valueBytes, 0, buffer, offset, valueBytes.length);
                byteArrayOutputStream.write(buffer);
            }
            return (byteArrayOutputStream.toByteArray());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Reads exactly length bytes, or returns null for a nonpositive length. If the stream ends
     * early, the unread tail of the buffer stays zero.
     */
    private static byte[] readBytes(int length, DataInputStream dataInputStream) {
        if (length <= 0 || dataInputStream == null) {
            return null;
        }
        byte[] buffer = null;
        try {
            buffer = new byte[length];
            for (int i = 0; i < length; i++) {
                buffer[i] = dataInputStream.readByte();
            }
        } catch (IOException e) {

        }
        return buffer;
    }

    /**
     * Prefixes the bytes with their two-byte big-endian length so that DataInputStream.readUTF can
     * decode them as modified UTF-8; any failure yields the empty string.
     */
    private static String readUtf(byte[] data, int offset, int length) {
        String str = "";
        ByteArrayInputStream inputStream = null;
        DataInputStream in = null;
        try {
            byte[] chars = new byte[length + 2];
            chars[0] = (byte) (length >> 8);
            chars[1] = (byte) length;
            System.arraycopy(data, offset, chars, 2, length);
            inputStream = new ByteArrayInputStream(chars);
            in = new DataInputStream(inputStream);
            str = in.readUTF();
            in.close();
            in = null;
            inputStream.close();
            inputStream = null;
        } catch (IOException e) {

        } catch (Exception e) {

        } finally {
            // These are non-null only after a failure, since the normal path closes both streams
            // and clears them.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e2) {

                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioex) {

                }
            }
        }
        return str;
    }

    /**
     * Encodes each char by hand: below 0x80 as one byte, below 0x800 as two, otherwise as three.
     * For example, 0xE9 becomes 0xC3 0xA9.
     */
    protected static byte[] toUtf8Bytes(String str) {
        if (str == null) {
            return null;
        }
        int len = str.length();
        // Four bytes per char leaves room for any sequence written below; the result is trimmed to
        // e bytes afterwards.
        byte[] bytes = new byte[len << 2];
        char ch;
        int e = 0;
        for (int i = 0; i < len; i++) {
            ch = str.charAt(i);
            if (ch < 0x80) {
                bytes[e++] = (byte) ch;
            } else if (ch < 0x800) {
                bytes[e++] = (byte) (0xc0 | (ch >> 6 & 0x1f));
                bytes[e++] = (byte) (0x80 | (ch & 0x3f));
            } else if (ch < 0x10000) {
                bytes[e++] = (byte) (0xe0 | (ch >> 12 & 0xf));
                bytes[e++] = (byte) (0x80 | (ch >> 6 & 0x3f));
                bytes[e++] = (byte) (0x80 | (ch & 0x3f));
            } else if (ch < 0x200000) {
                bytes[e++] = (byte) (0xf0 | (ch >> 18 & 7));
                bytes[e++] = (byte) (0x80 | (ch >> 12 & 0x3f));
                bytes[e++] = (byte) (0x80 | (ch >> 6 & 0x3f));
                bytes[e++] = (byte) (0x80 | (ch & 0x3f));
            }
        }
        byte[] temp = new byte[e];
        for (int i = 0; i < e; i++) {
            temp[i] = bytes[i];
        }
        return temp;
    }

    /**
     * Opened once and cached; an empty record is added to a fresh store so it has record 1, the
     * only record read and written here.
     */
    private static RecordStore getRecordStore() throws RecordStoreException {
        if (recordStore == null) {
            try {
                recordStore = RecordStore.openRecordStore("qqforum", true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            byte[] tmp = new byte[0];
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(tmp, 0, tmp.length);
            }
        }
        return recordStore;
    }

    /**
     * The empty record a new store starts with also comes back as null, which loadSettings treats
     * as no settings.
     */
    private static byte[] loadRecord() {
        byte[] data = null;
        try {
            data = getRecordStore().getRecord(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (data == null || data.length == 0) {
            return null;
        }
        return data;
    }

    /**
     * Overwrites record 1 in full; errors are printed, not thrown.
     */
    protected static void saveRecord(byte[] data) {
        try {
            getRecordStore().setRecord(1, data, 0, data.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns TeaCipher's result for buffer; the key string is turned into bytes with the platform
     * default charset.
     */
    protected static byte[] encrypt(byte[] buffer) {
        TeaCipher teaCipher = new TeaCipher();
        // The key is the game's setting: the Cipher-Key property of its JAD.
        byte[] keyBuffer = ScreenManager.midlet.getAppProperty("Cipher-Key").getBytes();

        return teaCipher.encrypt(buffer, keyBuffer);
    }

    /**
     * Needs items above 1. Steps are scaled by 100 to keep fractions in integer math: items 5 with
     * red 0 to 255 gives a step of 6375, so reds 0, 63, 127, 191, 255.
     */
    protected static int[] gradientColors(int items, int startColor, int endColor) {
        // Channels come from bits 16 and up, bits 8 to 15, and bits 0 to 7, so colors are taken as
        // 0xRRGGBB.
        int rs = (startColor >> 16);
        int gs = ((startColor >> 8) & 0xff);
        int bs = (startColor & 0xff);

        int re = (endColor >> 16);
        int ge = ((endColor >> 8) & 0xff);
        int be = (endColor & 0xff);

        int rt = (re - rs) * 100 / (items - 1);
        int gt = (ge - gs) * 100 / (items - 1);
        int bt = (be - bs) * 100 / (items - 1);

        int[] temp = new int[items];
        temp[0] = startColor;
        temp[items - 1] = endColor;

        // The ends are set exactly; middle entries add i times the scaled step, divided back by
        // 100 with truncation.
        for (int i = 1; i < items - 1; i++) {
            temp[i] = (rs + (i * rt / 100)) << 16 | (gs + (i * gt / 100))
                    << 8 | (bs + (i * bt / 100));
        }
        return temp;
    }
}
