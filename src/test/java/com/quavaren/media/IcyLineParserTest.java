/*
 * Checks the status line parser of BetweenStreamProxy. An ICY status line counts as one with a
 * protocol version and is read as HTTP/1.0. HTTP lines keep their own version, and anything else
 * is refused.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.http.StatusLine;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcyLineParserTest {

    /**
     * IcyLineParser is an inner class, so it needs an outer BetweenStreamProxy; one built with
     * null is enough for parsing.
     */
    final BetweenStreamProxy.IcyLineParser parser = new BetweenStreamProxy(null).new IcyLineParser();

    static CharArrayBuffer line(String text) {
        CharArrayBuffer buffer = new CharArrayBuffer(text.length());
        buffer.append(text);
        return buffer;
    }

    boolean hasProtocolVersion(String text) {
        // Each helper wraps the text in a buffer and a cursor spanning all of it, from 0 to its
        // length.
        return parser.hasProtocolVersion(line(text), new ParserCursor(0, text.length()));
    }

    StatusLine statusLine(String text) {
        return parser.parseStatusLine(line(text), new ParserCursor(0, text.length()));
    }

    @Test
    public void icyStatusLineIsReadAsHttp10() {
        assertTrue(hasProtocolVersion("ICY 200 OK"));
        // Leading spaces before the protocol token are allowed.
        assertTrue(hasProtocolVersion("  ICY 200 OK"));
        StatusLine status = statusLine("ICY 200 OK");
        assertEquals(200, status.getStatusCode());
        assertEquals("OK", status.getReasonPhrase());
        assertEquals("HTTP/1.0", status.getProtocolVersion().toString());
    }

    @Test
    public void httpStatusLinesStayAndOthersAreRefused() {
        assertTrue(hasProtocolVersion("HTTP/1.1 404 Not Found"));
        assertEquals(404, statusLine("HTTP/1.1 404 Not Found").getStatusCode());
        assertFalse(hasProtocolVersion("  "));
        assertFalse(hasProtocolVersion("XYZ 200 OK"));
    }
}
