package com.quavaren.media;

import java.io.IOException;

/**
 * A local proxy that relays a stream to the player and reports its in-band metadata.
 */
public abstract class MetadataStreamProxy {

    public static MetadataStreamProxy newInstance(MetadataInputStream.IMetadataListener listener) {
        return new BetweenStreamProxy(listener);
    }

    public abstract void start() throws IOException;

    public abstract void stop();

    public abstract int getListeningPort();

    public abstract boolean isAlive();
}
