/*
 * Tests the text rules the form pages rest on: turning page XML into item tables, the slot array
 * of Attributes, the settings record round trip, MD5 hex digests, and fitting text to a pixel
 * width. Each test starts after Phone.start. The parse helper hands the XML to
 * AppUtils.parseXmlItems as UTF-8 bytes. A test that changes the static FormScreen.allowRefresh
 * sets it back so later tests see the default.
 */
package app.form;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

/** The rules the pages rest on: parsing, attributes, the settings record, MD5 and line fitting. */
public class TextRulesTest {
    @Before
    public void phone() throws Exception {
        Phone.start();
    }

    /**
     * Encodes the XML as UTF-8 before parsing, so the parser receives bytes as it would from the
     * network.
     */
    static Hashtable[] parse(String xml) throws Exception {
        return AppUtils.parseXmlItems(xml.getBytes("UTF-8"));
    }

    @Test
    public void parserReadsGrandchildrenWithEntitiesSelfClosingTagsCommentsAndHead() throws Exception {
        // Only the grandchildren of the root become items. The declaration and the comment are
        // skipped, named and numeric entities are decoded, and the run of spaces before z
        // collapses to one.
        Hashtable[] items = parse("<?xml version=\"1.0\"?><!-- head --><tml><p>\n"
                + "<text va=\"a &amp; b &lt;c&gt; &#65;&#x42;   z\"/><newline />\n"
                + "<pic id='1' va=\"x\"></pic></p><q><blank pixel=\"3\"/></q></tml>");
        // The four items are text, newline, pic and blank, in document order across both the p and
        // q parents; each item's tpp holds its tag name.
        assertEquals(4, items.length);
        assertEquals("text", items[0].get("tpp"));
        assertEquals("a & b <c> AB z", items[0].get("va"));
        assertEquals("newline", items[1].get("tpp"));
        assertEquals("1", items[2].get("id"));
        assertEquals("3", items[3].get("pixel"));
    }

    @Test
    public void parserKeepsTheItemsBeforeTextBetweenTagsAndTurnsRefreshOffWithoutText() throws Exception {
        // Stray text between tags ends the parse, so only the item before it is kept.
        Hashtable[] items = parse("<tml><p><text va=\"x\"/>stray<text va=\"y\"/></p></tml>");
        assertEquals(1, items.length);
        // allowRefresh stays true for a page with a text item and turns false for a page without
        // one.
        assertTrue(FormScreen.allowRefresh);
        parse("<tml><p><newline/></p></tml>");
        assertFalse(FormScreen.allowRefresh);
        FormScreen.allowRefresh = true;
    }

    @Test
    public void attributesGrowFrom25SlotsByDoubling() {
        // Each attribute takes five slots. Six attributes need 30 slots, so the first 25 double
        // once to 50.
        Attributes attributes = new Attributes();
        for (int i = 0; i < 6; i++) {
            attributes.add("", "n" + i, "", "", "v" + i);
        }
        assertEquals(50, attributes.slots.length);
        // The second of add's five arguments sits at slot 1 for attribute 0, and attribute 5's
        // last argument sits at 5 * 5 + 4 = 29.
        assertEquals("n0", attributes.slots[1]);
        assertEquals("v5", attributes.slots[29]);
        attributes.setValue(5, "w");
        assertEquals("w", attributes.slots[29]);
        try {
            // Slot 34 exists in the 50-slot array, but index 6 is past the six attributes added
            // and throws.
            attributes.setValue(6, "x");
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void settingsRecordRoundTrip() {
        // A non-ASCII key and an empty value check that the record keeps both through encoding.
        Hashtable settings = new Hashtable();
        settings.put("_uid", "u1");
        settings.put("名字", "值 value");
        settings.put("empty", "");
        byte[] record = AppUtils.serializeMap(settings);
        // Byte 1 of the record holds the entry count, 3 here.
        assertEquals(3, record[1]);
        AppUtils.saveRecord(record);
        assertEquals(settings, AppUtils.loadSettings());
        assertNull(AppUtils.serializeMap(null));
    }

    @Test
    public void md5HexDigests() {
        // Hex digits are upper case. The 55- and 56-byte inputs straddle MD5's one-block padding
        // limit, 64 bytes fills a whole block, and the last input has bytes above 127.
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", Decoder.hexDigest(new byte[0]));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Decoder.hexDigest("abc".getBytes()));
        assertEquals("EF1772B6DFF9A122358552954AD0DF65", Decoder.hexDigest(new String(new char[55]).replace('\0', 'a').getBytes()));
        assertEquals("3B0C8AC703F828B04C6C197006D17218", Decoder.hexDigest(new String(new char[56]).replace('\0', 'a').getBytes()));
        assertEquals("014842D480B571495A4A0363793F7367", Decoder.hexDigest(new String(new char[64]).replace('\0', 'a').getBytes()));
        assertEquals("66DDCD97CFDEABB2F6FB8A999B4BC76F", Decoder.hexDigest(new byte[] { (byte) 0xC3, (byte) 0xA9 }));
    }

    @Test
    public void lineFitting() {
        // digit is the width one digit takes here: charWidth plus one pixel. The limits below are
        // multiples of it.
        int digit = AppUtils.font.charWidth('1') + 1;
        // A limit of two digits splits "12345" into 2, 2 and 1 characters.
        assertArrayEquals(new String[] { "12", "34", "5" }, AppUtils.splitLines("12345", AppUtils.font, 2 * digit));
        // A newline forces a break even when the width would allow more, and the newline is
        // dropped from the lines.
        assertArrayEquals(new String[] { "1", "23" }, AppUtils.splitLines("1\n23", AppUtils.font, 9 * digit));
        assertEquals("12", AppUtils.firstLineFitting("12345", 2 * digit));
        // Unlike splitLines, firstLineFitting keeps the newline at the end of the line it returns.
        assertEquals("1\n", AppUtils.firstLineFitting("1\n23", 9 * digit));
        assertEquals("123", AppUtils.firstLineFitting("123", 9 * digit));
        // tailFitting keeps as many characters from the end as fit, and gives an empty string for
        // null.
        assertEquals("456", AppUtils.tailFitting("123456", 3 * digit));
        assertEquals("", AppUtils.tailFitting(null, 3 * digit));
    }
}
