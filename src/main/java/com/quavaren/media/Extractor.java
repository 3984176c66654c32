/*
 * A media sample reader: set a source, read the format, then read sample data and times while
 * advance steps forward, finishing with release.
 */
package com.quavaren.media;

import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface Extractor {

    public void setDataSource(String sourcePath) throws IOException;

    public MediaFormat getMediaFormat();

    public int readSampleData(ByteBuffer buffer, int offset);

    public long getSampleTime();

    public boolean advance();

    public long getCachedDuration();

    public void seekTo(long timeUs, int mode);

    public void release();
}
