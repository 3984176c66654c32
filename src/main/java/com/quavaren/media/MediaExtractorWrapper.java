/*
 * Implements Extractor by passing each call to one platform MediaExtractor tied to its first
 * track: setDataSource selects track 0 and getMediaFormat reads that same track's format, so other
 * tracks are never read.
 */
package com.quavaren.media;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaExtractorWrapper implements Extractor {

    private final MediaExtractor _mediaExtractor = new MediaExtractor();

    @Override
    public void setDataSource(String sourcePath) throws IOException {
        _mediaExtractor.setDataSource(sourcePath);

        /*
         * We are only interested in the first track:
         */
        _mediaExtractor.selectTrack(0);
    }

    @Override
    public MediaFormat getMediaFormat() {
        return _mediaExtractor.getTrackFormat(0);
    }

    @Override
    public int readSampleData(ByteBuffer buffer, int offset) {
        // Returns the sample size in bytes, or -1 when no samples remain.
        return _mediaExtractor.readSampleData(buffer, offset);
    }

    @Override
    public long getSampleTime() {
        return _mediaExtractor.getSampleTime();
    }

    @Override
    public boolean advance() {
        return _mediaExtractor.advance();
    }

    @Override
    public long getCachedDuration() {
        return _mediaExtractor.getCachedDuration();
    }

    @Override
    public void seekTo(long timeUs, int mode) {
        // mode is one of MediaExtractor's SEEK_TO constants, passed on unchanged.
        _mediaExtractor.seekTo(timeUs, mode);
    }

    @Override
    public void release() {
        // The wrapped extractor can't be used after release and the field is final, so a new
        // wrapper is needed to read again.
        _mediaExtractor.release();
    }
}
