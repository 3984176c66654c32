package com.quavaren.media;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * A small HTTP server on 127.0.0.1 for the streams, playlists and lookups a test needs. A request
 * is answered with the raw response of the first registered key its target contains; absolute
 * targets, as sent through http.proxyHost, are matched the same way. Unknown targets get a 404.
 */
class LocalServer implements Closeable {

    /**
     * Targets of all requests, matched or not, in arrival order; synchronized because connections
     * are served on separate threads.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Streams answered with {@link #answerStream} stay open until this is counted down. */
    final CountDownLatch closeStreams = new CountDownLatch(1);
    /**
     * Whole responses, status line and headers included, keyed by the text a target must contain.
     */
    private final Map<String, byte[]> _responses = new ConcurrentHashMap<>();
    /**
     * Used as a set: keys whose connections are kept open after the response.
     */
    private final Map<String, Boolean> _held = new ConcurrentHashMap<>();
    private final ServerSocket _socket;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, read back through getLocalPort. 50 is the
        // backlog, and binding to loopback keeps the server local.
        _socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // When close shuts the socket, accept throws, the exception is swallowed and the
                // loop condition ends the thread.
                while (!_socket.isClosed()) {
                    try {
                        final Socket client = _socket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }).start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        });
        // As a daemon, the accept thread does not keep the JVM alive if close is never called.
        thread.setDaemon(true);
        thread.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + _socket.getLocalPort() + path;
    }

    int port() {
        return _socket.getLocalPort();
    }

    void answer(String key, String contentType, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Content-Length counts the UTF-8 bytes of the body, not its characters, so non-ASCII text
        // gets the right length.
        _responses.put(key, concat(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\nContent-Length: "
                + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII), bytes));
    }

    /** An endless-looking stream: the body is sent, then the connection waits for closeStreams. */
    void answerStream(String key, String statusLine, int metaInt, byte[] body) {
        // No Content-Length is sent, so the client reads until the connection closes. icy-metaint
        // tells it how many audio bytes come between metadata blocks.
        _responses.put(key, concat((statusLine + "\r\nContent-Type: audio/aac\r\nicy-metaint: " + metaInt
                + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII), body));
        _held.put(key, true);
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String head = readHead(in);
            // The target is the second space-separated token of the request line: a path, or a
            // whole URL when a proxy is used.
            String target = head.split(" ")[1];
            requests.add(target);
            OutputStream out = client.getOutputStream();
            for (Map.Entry<String, byte[]> response : _responses.entrySet()) {
                // Matching is by substring, so a key such as viewType=xml&handle=radiohandle also
                // matches an absolute URL carrying that query.
                if (target.contains(response.getKey())) {
                    out.write(response.getValue());
                    out.flush();
                    if (_held.containsKey(response.getKey())) {
                        // A held stream waits here until close or the test counts the latch down.
                        // Only then does finally close the socket, which ends the client's read.
                        closeStreams.await();
                    }
                    return;
                }
            }
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int c;
        // Bytes are read one at a time so nothing past the head is consumed. matched counts
        // consecutive CR or LF bytes; four in a row, as in \r\n\r\n, end the head, as does end of
        // stream.
        while (matched < 4 && (c = in.read()) != -1) {
            head.write(c);
            matched = (c == '\r' || c == '\n') ? matched + 1 : 0;
        }
        return head.toString("US-ASCII");
    }

    @Override
    public void close() throws IOException {
        // The latch is released before the socket closes, so no held connection thread stays
        // blocked once the server is closed.
        closeStreams.countDown();
        _socket.close();
    }

    /**
     * An ICY body: metaInt audio bytes, then one metadata block, and so on; blocks past the given
     * ones, or given as null, are empty.
     */
    static byte[] icyBody(byte[] audio, int metaInt, String... blocks) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int offset = 0, block = 0; offset < audio.length; offset += metaInt, block++) {
            body.write(audio, offset, Math.min(metaInt, audio.length - offset));
            // A metadata block follows every chunk except the last, so a 48-byte audio array at
            // interval 16 gets two blocks.
            if (offset + metaInt < audio.length) {
                byte[] text = block < blocks.length && blocks[block] != null
                        ? blocks[block].getBytes(StandardCharsets.UTF_8) : new byte[0];
                // The length byte counts 16-byte units, rounded up. A 36-byte title needs
                // (36+15)/16 = 3 units, so 12 zero bytes of padding follow it; an empty block is
                // the single byte 0.
                int units = (text.length + 15) / 16;
                body.write(units);
                body.write(text, 0, text.length);
                body.write(new byte[units * 16 - text.length], 0, units * 16 - text.length);
            }
        }
        return body.toByteArray();
    }

    /**
     * ADTS frames of AAC LC, mono, each with 8 payload bytes holding its index: at 7350 Hz
     * (frequency index 12) AacExtractor waits for 144 frames before playing.
     */
    static byte[] adtsFrames(int count) {
        return adtsFrames(count, false, 12);
    }

    static byte[] adtsFrames(int count, boolean crc, int frequencyIndex) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // A frame is the 7-byte header, or 9 with the two CRC bytes, plus 8 payload bytes: 15 or
        // 17 in all.
        int length = (crc ? 9 : 7) + 8;
        for (int i = 0; i < count; i++) {
            frames.write(0xFF);
            // The low bit of the second byte is protection-absent: 1 (0xF1) means no CRC follows,
            // 0 (0xF0) means one does.
            frames.write(crc ? 0xF0 : 0xF1);
            frames.write((1 << 6) | (frequencyIndex << 2));
            // The 13-bit frame length is split over three bytes: its top 2 bits here, the next 8
            // in the following byte, and its low 3 at the top of the sixth byte. For 15, that
            // gives 0x40, 0x01, 0xFF.
            frames.write((1 << 6) | (length >> 11));
            frames.write((length >> 3) & 0xFF);
            frames.write(((length & 7) << 5) | 0x1F);
            frames.write(0xFC);
            if (crc) {
                frames.write(new byte[]{(byte) 0xC1, (byte) 0xC2}, 0, 2);
            }
            byte[] payload = new byte[8];
            // The byte cast keeps the low 8 bits of the frame index, so payload values repeat
            // after 256 frames.
            Arrays.fill(payload, (byte) i);
            frames.write(payload, 0, 8);
        }
        return frames.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
