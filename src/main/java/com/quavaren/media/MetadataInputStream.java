package com.quavaren.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hands on the audio bytes of an ICY stream. After every metaInt audio bytes comes one length
 * byte, counting 16-byte units, and that many bytes of metadata text such as
 * "StreamTitle='Artist - Title';StreamUrl='http://x';". Each non-empty block is reported to the
 * listener. A metaInt of 0 or less means the stream has no metadata and is passed through.
 */
public class MetadataInputStream extends InputStream {

    public interface IMetadataListener {
        void onMetadataReceived(String title, Map<String, String> metadata);
    }

    // A value runs to the first quote followed by ";" or the end, so it may hold quotes itself.
    private static final Pattern PAIR_PATTERN = Pattern.compile("([^=;]+)='(.*?)'(?:;|$)", Pattern.DOTALL);

    private final InputStream _in;
    private final IMetadataListener _listener;
    private final int _metaInt;
    private int _audioBytesLeft;

    public MetadataInputStream(InputStream in, IMetadataListener listener, int metaInt) {
        _in = in;
        _listener = listener;
        _metaInt = metaInt;
        _audioBytesLeft = metaInt;
    }

    @Override
    public int read() throws IOException {
        byte[] single = new byte[1];
        return read(single, 0, 1) == 1 ? single[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (_metaInt <= 0) {
            return _in.read(buffer, offset, length);
        }
        if (length == 0) {
            return 0;
        }
        if (_audioBytesLeft == 0) {
            if (!readMetadata()) {
                return -1;
            }
            _audioBytesLeft = _metaInt;
        }
        int read = _in.read(buffer, offset, Math.min(length, _audioBytesLeft));
        if (read > 0) {
            _audioBytesLeft -= read;
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        _in.close();
    }

    /**
     * Reads one metadata block. Returns false when the stream ends first.
     */
    private boolean readMetadata() throws IOException {
        int length = _in.read();
        if (length < 0) {
            return false;
        }
        byte[] block = new byte[length * 16];
        int offset = 0;
        while (offset < block.length) {
            int read = _in.read(block, offset, block.length - offset);
            if (read < 0) {
                return false;
            }
            offset += read;
        }
        // Blocks are padded to a multiple of 16 with zero bytes, which trim() drops.
        String text = new String(block, "UTF-8").trim();
        if (!text.isEmpty()) {
            Map<String, String> metadata = new HashMap<>();
            Matcher matcher = PAIR_PATTERN.matcher(text);
            while (matcher.find()) {
                metadata.put(matcher.group(1).trim(), matcher.group(2));
            }
            String title = metadata.get("StreamTitle");
            _listener.onMetadataReceived(title != null ? title : "", metadata);
        }
        return true;
    }
}
