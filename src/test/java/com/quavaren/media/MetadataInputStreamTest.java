/*
 * Checks MetadataInputStream against bodies made by LocalServer.icyBody, which mixes audio with
 * metadata blocks every metaInt bytes. The stream helper wraps such a body in a
 * ByteArrayInputStream and appends each reported title and key/value map, in order, to titles and
 * metadata. Each test then compares what was read with the plain audio and what was reported with
 * the texts it put in.
 */
package com.quavaren.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MetadataInputStreamTest {

    final List<String> titles = new ArrayList<>();
    final List<Map<String, String>> metadata = new ArrayList<>();
    /**
     * Filled with the bytes 0 to 49 in order by the constructor, so a lost, repeated or metadata
     * byte breaks the array comparisons, and a byte read after skipping n audio bytes must equal
     * n.
     */
    final byte[] audio = new byte[50];

    public MetadataInputStreamTest() {
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
    }

    /**
     * metaInt is the audio byte count between metadata blocks; the third test passes 0 and -1 to
     * mean there are none.
     */
    MetadataInputStream stream(int metaInt, byte[] body) {
        return new MetadataInputStream(new ByteArrayInputStream(body), new MetadataInputStream.IMetadataListener() {
            @Override
            public void onMetadataReceived(String title, Map<String, String> data) {
                titles.add(title);
                metadata.add(data);
            }
        }, metaInt);
    }

    @Test
    public void audioPassesAndEachNonEmptyBlockIsReportedAcrossSmallReads() throws IOException {
        MetadataInputStream in = stream(16, LocalServer.icyBody(audio, 16,
                "StreamTitle='Guns N' Roses - Patience';StreamUrl='http://x';", null, "StreamTitle='Next';"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Five does not divide the 16-byte interval, so after three reads the fourth meets the
        // first metadata block with one audio byte left, and later reads split other block
        // boundaries.
        byte[] buffer = new byte[5];
        for (int n; (n = in.read(buffer, 0, buffer.length)) != -1; ) {
            out.write(buffer, 0, n);
        }
        assertArrayEquals(audio, out.toByteArray());
        // Three blocks are built but the middle one is given as null, and the test expects it to
        // report nothing, so only two titles arrive.
        assertEquals(2, titles.size());
        // The expected title keeps the apostrophe of "N' Roses", so a quote that is not followed
        // by ";" must not end the value.
        assertEquals("Guns N' Roses - Patience", titles.get(0));
        assertEquals("http://x", metadata.get(0).get("StreamUrl"));
        assertEquals("Next", titles.get(1));
    }

    @Test
    public void skipAndSingleReadsCountAudioBytesOnly() throws IOException {
        MetadataInputStream in = stream(16, LocalServer.icyBody(audio, 16, "StreamTitle='A - B';"));
        // skip counts audio bytes only: with 16-byte intervals, skipping 20 crosses the first
        // block after byte 15, and the next read() still gives audio byte 20 while the block's
        // title has been reported.
        assertEquals(20, in.skip(20));
        assertEquals(20, in.read());
        assertEquals("A - B", titles.get(0));
    }

    @Test
    public void withoutMetaIntTheStreamPassesUnchanged() throws IOException {
        // Both values must pass the body through as plain audio, read whole in one call, with no
        // reports.
        for (int metaInt : new int[]{0, -1}) {
            MetadataInputStream in = stream(metaInt, audio);
            byte[] read = new byte[audio.length];
            assertEquals(audio.length, in.read(read, 0, read.length));
            assertArrayEquals(audio, read);
        }
        assertEquals(0, titles.size());
    }
}
