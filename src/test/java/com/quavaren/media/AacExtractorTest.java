/*
 * Runs AacExtractor over ADTS frames that LocalServer serves over HTTP. The tests check the format
 * and the first two samples, that a frame's CRC is left out of its sample, that the sync word is
 * found after leading junk bytes, and that an unknown frequency index is refused.
 */
package com.quavaren.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AacExtractorTest {

    final LocalServer server;
    final AacExtractor extractor = new AacExtractor(null);

    public AacExtractorTest() throws IOException {
        server = new LocalServer();
    }

    @After
    public void close() throws IOException {
        extractor.release();
        server.close();
    }

    /**
     * Reads the current sample, advances past it, and returns only the bytes the extractor wrote,
     * not the whole 512-byte buffer.
     */
    byte[] sample() {
        ByteBuffer buffer = ByteBuffer.allocate(512);
        int size = extractor.readSampleData(buffer, 0);
        extractor.advance();
        return Arrays.copyOf(buffer.array(), size);
    }

    void open(byte[] stream) throws IOException {
        server.answerStream("/adts", "HTTP/1.0 200 OK", 0, stream);
        extractor.setDataSource(server.url("/adts"));
    }

    @Test
    public void firstFrameCarriesTheAudioConfigAndLaterOnesTheirPayload() throws IOException {
        open(LocalServer.adtsFrames(200));
        MediaFormat format = extractor.getMediaFormat();
        assertEquals(7350, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(1, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // AAC LC (2), frequency index 12, one channel
        assertArrayEquals(new byte[]{0x16, 0x08, 0, 0, 0, 0, 0, 0, 0, 0}, sample());
        // sample() has already advanced, so this is the time of the second frame.
        assertEquals(139320, extractor.getSampleTime());
        assertArrayEquals(new byte[]{1, 1, 1, 1, 1, 1, 1, 1}, sample());
    }

    @Test
    public void crcIsSkipped() throws IOException {
        open(LocalServer.adtsFrames(200, true, 12));
        // The config sample keeps its 10 bytes and the next payload its eight, so the CRC bytes
        // appear in neither.
        assertEquals(10, sample().length);
        assertArrayEquals(new byte[]{1, 1, 1, 1, 1, 1, 1, 1}, sample());
    }

    @Test
    public void syncWordIsFoundAfterOtherBytes() throws IOException {
        byte[] frames = LocalServer.adtsFrames(200);
        // Five junk bytes, one of them a lone 0xFF followed by 0. The extractor has to reject that
        // as a sync word and find the first real frame at offset 5.
        byte[] stream = new byte[frames.length + 5];
        stream[1] = (byte) 0xFF;
        System.arraycopy(frames, 0, stream, 5, frames.length);
        open(stream);
        assertEquals(10, sample().length);
        assertArrayEquals(new byte[]{1, 1, 1, 1, 1, 1, 1, 1}, sample());
    }

    @Test
    public void unknownFrequencyIndexIsRefused() {
        try {
            open(LocalServer.adtsFrames(200, false, 13));
            // fail() throws AssertionError, which the IOException catch does not swallow, so the
            // test fails if open succeeds.
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("frequency index"));
        }
    }
}
