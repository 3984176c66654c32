package com.quavaren.media;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Implementation of Extractor for handling AAC streams with in-band metadata.
 */
public class AacExtractor
        implements Extractor, MetadataInputStream.IMetadataListener {

    private static final String TAG = AacExtractor.class.getSimpleName();

    /**
     * Container for a frame of data.
     */
    private static class Frame {

        public final byte[] data;
        public final int size;
        public final long time;

        Frame(byte[] data, int size, long time) {
            this.data = data;
            this.size = size;
            this.time = time;
        }
    }

    /**
     * Metadata together with the stream time, in microseconds, at which it is due.
     */
    private static class MetaData {

        public final String title;
        public final Map<String, String> data;
        public final long time;

        MetaData(String title, Map<String, String> data, long time) {
            this.title = title;
            this.data = data;
            this.time = time;
        }
    }

    /**
     * Indexed by the 4-bit ADTS sampling frequency index. Indices 13 to 15 are rejected.
     */
    private final static int[] SAMPLE_RATE_TABLE = {
        96000, 88200, 64000, 48000,
        44100, 32000, 24000, 22050,
        16000, 12000, 11025, 8000,
        7350
    };

    private final MetadataInputStream.IMetadataListener _metadataListener;
    private final OkHttpClient _httpClient;

    private LinkedBlockingQueue<Frame> _frameQueue;
    private LinkedBlockingQueue<MetaData> _metaQueue;

    // Whether to start buffering if the number of frames in the queue
    // drops below this amount.
    private int _lowWaterCount;

    // The number of frames we need to prefill the frame queue with before
    // we can start playing.
    private int _initialWaterCount;

    private InputStream _inputStream;
    private MediaFormat _mediaFormat;
    private byte[] _audioSpecificConfig = new byte[2];
    /**
     * Read by onMetadataReceived and advanced by the network thread.
     */
    private AtomicLong _nextFrameIndex = new AtomicLong(0);

    // The amount of time per encoded frame in AAC. Needed for MediaCodec.
    // Calculated from first header of stream.
    private long _frameMicros = 46440;

    private Frame _nextFrame;
    private MetaData _nextMetaData;

    /**
     * Construct a new AacExtractor.
     */
    public AacExtractor(MetadataInputStream.IMetadataListener listener) {
        _metadataListener = listener;
        _httpClient = new OkHttpClient();
        _metaQueue = new LinkedBlockingQueue<>();
        Log.d(TAG, "Created " + toString());
    }

    @Override
    public void setDataSource(String url) throws IOException {

        Request request = new Request.Builder()
                .url(url)
                .addHeader("icy-metadata", "1")
                .build();
        Response response = _httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException(response.code() + " " + response.message());
        }

        // Interval between in-band metadata blocks, 0 if none.
        int metaInt = Integer.parseInt(response.header("icy-metaint", "0"));
        // A missing icy-metaint header gives 0, meaning no in-band metadata.
        _inputStream = new MetadataInputStream(response.body().byteStream(), this, metaInt);

        int frameLen;
        try {
            frameLen = readNextFrameHeader();
        } catch (IOException e) {
            _inputStream.close();
            throw e;
        }
        byte[] frame = new byte[frameLen];

        // Prefix the first frame with the two audio specific config bytes
        // built in readNextFrameHeader().
        System.arraycopy(_audioSpecificConfig, 0, frame, 0, 2);
        if (!readFully(_inputStream, frame, 2, frameLen - 2)) {
            try {
                _inputStream.close();
            } catch (IOException e) {
                Log.w(TAG, "IOException closing input stream: " + e.getMessage(), e);
            }
            throw new IOException("End of stream before first frame.");
        }

        // The first frame, with the config prefix, has time 0, so the network thread numbers its
        // frames from index 1.
        _nextFrame = new Frame(frame, frameLen, 0);
        _nextFrameIndex.set(1);

        // Try to start buffering if frame queue drops below two seconds.
        _lowWaterCount = (int)(2000000 / _frameMicros) + 1;

        // Maximum size for frame queue is thirty seconds.
        int highWaterCount = (int)(30000000 / _frameMicros) + 1;

        // Wait til we have twenty seconds of frames before first play.
        _initialWaterCount = (int)(20000000 / _frameMicros) + 1;
        Log.d(TAG, "WATER COUNTS: " + _lowWaterCount + ", " + _initialWaterCount + ", " + highWaterCount);

        // At 44100 Hz a frame is 23220 µs, giving low, initial and high counts of 87, 862 and
        // 1292. The high count bounds the queue.
        _frameQueue = new LinkedBlockingQueue<>(highWaterCount);
        // The thread object is created with the extractor, so a second setDataSource call cannot
        // start it again.
        _networkThread.start();

        // Wait for queue to fill before allowing play.
        try {
            // A stream that ends or fails before the initial count is reached makes setDataSource
            // throw.
            while (_frameQueue.size() < _initialWaterCount) {
                Thread.sleep(50);
                if (!_networkThread.isAlive()) {
                    throw new IOException("Unable to buffer initial data.");
                }
            }
        } catch (InterruptedException e) {
            throw new IOException("Unexpected interruption while buffering initial data.");
        }
    }

    @Override
    public MediaFormat getMediaFormat() {

        if (_mediaFormat == null)
            throw new IllegalStateException("Cannot get media format before setDataSource completes.");

        return _mediaFormat;
    }

    @Override
    public int readSampleData(ByteBuffer sampleBuffer, int offset) {

        if (_nextFrame == null)
            return -1;

        if (_metadataListener != null) {
            // See if metadata has been received that we need to deliver before
            // delivering this frame.
            if (_nextMetaData == null)
                _nextMetaData = _metaQueue.poll();

            // At most one metadata block is delivered per call, once the frame about to be
            // returned has reached its time.
            if (_nextMetaData != null && _nextMetaData.time <= _nextFrame.time) {
                _metadataListener.onMetadataReceived(_nextMetaData.title, _nextMetaData.data);
                _nextMetaData = _metaQueue.poll();
            }
        }

        ((Buffer) sampleBuffer).position(offset);

        // If we have run ahead of the stream somehow, make sure we don't
        // overflow the system buffer.
        if (sampleBuffer.remaining() < _nextFrame.size) {
            Log.w(TAG, "Overflow Situation: offset=" + offset + ", remaining=" + sampleBuffer.remaining() + ", frame=" + _nextFrame.size);
            // Returns 0 without consuming the frame, so the same frame is offered on the next
            // call.
            return 0;
        }

        // The limit is then set to end at this frame, so the caller sees exactly one frame
        // starting at offset.
        sampleBuffer.put(_nextFrame.data, 0, _nextFrame.size);
        ((Buffer) sampleBuffer).limit(offset + _nextFrame.size);

        return _nextFrame.size;
    }

    @Override
    public long getSampleTime() {
        return _nextFrame == null ? -1 : _nextFrame.time;
    }

    @Override
    public boolean advance() {
        // When the queue falls under two seconds, playback blocks until twenty seconds are
        // buffered again or the network thread ends.
        if (_frameQueue.size() < _lowWaterCount && _networkThread.isAlive()) {
            Log.d(TAG, "At low water threshold. Buffering.");
            try {
                while (_frameQueue.size() < _initialWaterCount && _networkThread.isAlive()) {
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "InterruptedException while buffering.", e);
            }
        }
        
        // After the network thread ends, the remaining frames are drained before end of stream is
        // reported.
        if (_frameQueue.size() > 0) {
            try {
                _nextFrame = _frameQueue.take();
                return true;
            } catch(InterruptedException e) {
                Log.e(TAG, "InterruptedException taking next frame.", e);
            }
        }

        // A null frame makes later readSampleData and getSampleTime calls return -1.
        _nextFrame = null;
        return false;
    }

    @Override
    public long getCachedDuration() {
        return _frameQueue != null ?
                _frameMicros * _frameQueue.size() : -1;
    }

    @Override
    public void seekTo(long timeUs, int mode) {
    }

    @Override
    public void release() {
        // Stop the network thread first.
        _networkThread.interrupt();
        try {
            // Waits at most 100 ms. The thread may still be running, and it checks for a null
            // queue before each put.
            _networkThread.join(100);
        } catch (InterruptedException e) {
            // ignored
        }

        if (_frameQueue != null) {
            _frameQueue.clear();
            _frameQueue = null;
        }

        _metaQueue.clear();
        Log.d(TAG, "Released " + toString());
    }

    @Override
    public void onMetadataReceived(String title, Map<String, String> metadata) {
        Log.d(TAG, "onMetadataReceived: " + title);
        // Metadata is stamped with the time of the next frame the network thread will queue, so it
        // is delivered when playback reaches that frame.
        if (_metadataListener != null)
            _metaQueue.offer(new MetaData(title, metadata, _frameMicros * _nextFrameIndex.get()));
    }

    /**
     * Seek input stream to after the next frame header and return the size of
     * the frame.
     * @return Size of the next frame.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private int readNextFrameHeader() throws IOException {

        byte[] header = readNextHeader();

        BitStreamReader bs = new BitStreamReader(header);

        // skip sync word
        bs.readbits(12);

        // skip id and layer
        bs.readbits(3);

        // protection bit - if false (0) we have a 16-bit header CRC
        boolean hasCrc = bs.readbits(1) == 0;

        // profile is defined as (profile_from_file + 1)
        int profile = bs.readbits(2);
        ++profile;

        // frequency index (see above list)
        int samplingFreqIndex = bs.readbits(4);

        // skip private bit
        bs.readbits(1);

        // channel configuration
        int channelConfiguration = bs.readbits(3);

        // skip original/copy, home and copyright bits (4 bits)
        bs.readbits(4);

        // frame length
        int frameLength = bs.readbits(13);

        // skip buffer fullness (0x7ff indicates variable rate)
        bs.readbits(11);

        // number of raw data blocks
        bs.readbits(2);

        // When the bit read above is 0, a two-byte CRC follows the seven header bytes. It is
        // skipped, not checked.
        if (hasCrc) {
            // skip crc
            long skipped = _inputStream.skip(2);
            if (skipped != 2)
                throw new IOException("End of stream reached before end of header.");
        }

        // The ADTS frame length counts the header, so the payload is frameLength minus 7, or minus
        // 9 with a CRC. The first frame keeps two extra bytes for the config prefix: with
        // frameLength 371 and no CRC it gets 366 bytes (2 + 364), and later frames get 364.
        int frameSize = frameLength;

        // Only the first header sets the format, frame duration and config bytes. Later headers
        // are parsed only for length and CRC.
        if (_mediaFormat == null) {

            if (samplingFreqIndex >= SAMPLE_RATE_TABLE.length)
                throw new IOException("Invalid frequency index: " + samplingFreqIndex);

            int sampleRate = SAMPLE_RATE_TABLE[samplingFreqIndex];

            // Frame duration is 1024 samples rounded up to whole microseconds. At 44100 Hz,
            // 1024000000 / 44100 = 23219.95, giving 23220.
            _mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                    sampleRate, channelConfiguration);

            // each AAC frame holds 1024 samples
            _frameMicros = (1024000000L + (sampleRate - 1)) / sampleRate;

            // AAC csd-0 data for audio specific configuration.
            //
            //     Bit Layout:
            //     AAAAABBB BCCCCDDD
            //
            //     A - Object Type  5 bits
            //     B - Frequency    4 bits
            //     C - Channel      4 bits
            //     D - Reserved     3 bits
            //
            _audioSpecificConfig[0] = (byte)(((profile & 0x1F) << 3) | ((samplingFreqIndex & 0xF) >> 1));
            // For profile 2, frequency index 4 and two channels, these bytes are 0x12 and 0x10.
            _audioSpecificConfig[1] = (byte)(((samplingFreqIndex & 1) << 7) | ((channelConfiguration & 0xF) << 3));

            // the first frame also carries the two config bytes
            frameSize -= hasCrc ? 7 : 5;
            // The first frame must hold at least the two config bytes.
            if (frameSize < 2)
                throw new IOException("Invalid frame length: " + frameLength);
        } else {
            // Subtract the header size plus two-byte crc if present.
            frameSize -= hasCrc ? 9 : 7;
            if (frameSize < 0)
                throw new IOException("Invalid frame length: " + frameLength);
        }

        return frameSize;
    }

    /**
     * Seek the input stream to the next frame sync-word and read the seven
     * header bytes starting with it. This method interprets 0xFFF as the
     * sync-word, ignoring the header id bit.
     * @return The seven header bytes.
     */
    private byte[] readNextHeader() throws IOException {

        int ndx = 1;
        byte[] header = new byte[7];
        if (!readFully(_inputStream, header, 0, 2))
            throw new IOException("End of stream reached before finding sync word.");

        // Matches twelve set bits across the two-byte window, so the id bit is ignored.
        while ((header[0] & 0xFF) != 0xFF || (header[1] & 0xF0) != 0xF0) {
            // Gives up after about 1024 one-byte shifts rather than scanning the whole stream.
            if (ndx > 1024)
                throw new IOException("Sync word not found in 1024 bytes.");

            // shift the bytes along looking for the sync word
            header[0] = header[1];
            if (!readFully(_inputStream, header, 1, 1))
                throw new IOException("End of stream reached before finding sync word.");
            ++ndx;
        }

        if (!readFully(_inputStream, header, 2, 5))
            throw new IOException("End of stream reached while reading header.");

        return header;
    }

    /**
     * Read exactly the requested amount of data.
     * @param buffer Buffer to read data into.
     * @param offset Offset within buffer to begin placing data.
     * @return True if all data was read, false if the end of stream was reached first.
     */
    private static boolean readFully(InputStream inputStream, byte[] buffer,
                                        int offset, int length) throws IOException {
        int nread;
        // A read returning 0 just loops. Only -1 stops early.
        while (length > 0 && (nread = inputStream.read(buffer, offset, length)) >= 0) {
            offset += nread;
            length -= nread;
        }

        return length == 0;
    }

    private Thread _networkThread = new Thread("AacExtractor Network Thread") {

        @Override
        public void run() {
            try {
                while (!interrupted()) {
                    // When the queue is full it polls every 50 ms instead of blocking in put, so
                    // the interrupt check keeps running.
                    if (_frameQueue.remainingCapacity() == 0) {
                        sleep(50);
                    } else {
                        int frameLength = readNextFrameHeader();
                        byte[] frame = new byte[frameLength];
                        if (!readFully(_inputStream, frame, 0, frame.length) || interrupted() || _frameQueue == null)
                            break;
                        _frameQueue.put(new Frame(
                                frame, frame.length, _frameMicros * _nextFrameIndex.getAndIncrement()));
                    }
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "InterruptedException in network thread.", e);
            } catch (IOException e) {
                Log.w(TAG, "IOException in network thread: " + e.getMessage(), e);
            } finally {
                // The stream is closed whenever the thread ends, for any reason.
                try {
                    _inputStream.close();
                } catch (IOException e) {
                    Log.w(TAG, "IOException closing input stream: " + e.getMessage(), e);
                }
            }
        }
    };
}
