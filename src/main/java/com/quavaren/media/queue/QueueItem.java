package com.quavaren.media.queue;

/**
 * An episode in the play queue. The file URI is that of its downloaded copy, null or empty when
 * it has not been downloaded.
 */
public class QueueItem {

    private final String _name;
    private final String _mediaLink;
    private final String _imageLink;
    private final String _fileUri;

    public QueueItem(String name, String mediaLink, String imageLink, String fileUri) {
        _name = name;
        _mediaLink = mediaLink;
        _imageLink = imageLink;
        _fileUri = fileUri;
    }

    public String getName() {
        return _name;
    }

    public String getMediaLink() {
        return _mediaLink;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getFileUri() {
        return _fileUri;
    }
}
