/*
 * Keeps MediaService in the foreground with a media notification that carries the current song or
 * stream name, its artwork and buttons for the current state. startNotification fetches artwork
 * through the service's ImageLoader when the song's image link changes, registers this object once
 * for the local NEW_SONG and STOPPED broadcasts, and posts the notification again. Those
 * broadcasts and late artwork each call startNotification again. stopNotification unregisters and
 * removes the notification. Every button is a PendingIntent that broadcasts a media key event to
 * MediaButtonReceiver.
 */
package com.quavaren.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.newmedialibrary.R;

/**
 * The media notification that keeps MediaService in the foreground while it plays. It shows the
 * song, or else the stream, and the controls of the current state, which send media button key
 * events to MediaButtonReceiver. It follows the songs while it shows, and goes away when the
 * stream stops.
 */
public class MediaNotificationManager extends BroadcastReceiver implements ImageLoader.ImageListener {

    private static final String TAG = MediaNotificationManager.class.getSimpleName();
    private static final int NOTIFICATION_ID = 412;

    private final MediaService _service;
    /**
     * Guards the receiver registration, so it happens once per showing and is undone once.
     */
    private boolean _isShowing = false;
    /**
     * The image link whose artwork is loaded or being loaded; responses for any other link are
     * ignored.
     */
    private String _imageLink;
    private ImageLoader.ImageContainer _imageContainer;
    private Bitmap _largeIcon;

    public MediaNotificationManager(MediaService service) {
        _service = service;
    }

    /**
     * Shows the notification, or refreshes it when it shows already.
     */
    public void startNotification() {
        Song song = _service.getSong();
        String imageLink = song != null ? song.getImageLink() : null;
        // Artwork is reloaded only when the link changes, so a repeat call for the same song keeps
        // the icon it already has.
        if (!TextUtils.equals(imageLink, _imageLink)) {
            _imageLink = imageLink;
            _largeIcon = null;
            if (_imageContainer != null) {
                // Cancels a load still pending for the previous song, so it cannot replace the new
                // song's icon.
                _imageContainer.cancelRequest();
                _imageContainer = null;
            }
            if (!TextUtils.isEmpty(imageLink)) {
                // ImageLoader.get calls onResponse right away with isImmediate true: with the
                // bitmap when it is cached, or without one so that the result arrives later.
                _imageContainer = _service.getImageLoader().get(imageLink, this);
            }
        }
        if (!_isShowing) {
            _isShowing = true;
            IntentFilter filter = new IntentFilter("com.quavaren.media.NEW_SONG");
            filter.addAction("com.quavaren.media.STOPPED");
            LocalBroadcastManager.getInstance(_service).registerReceiver(this, filter);
        }
        // startForeground with the same id replaces the shown notification, so each call here also
        // acts as an update.
        _service.startForeground(NOTIFICATION_ID, buildNotification(song));
    }

    public void stopNotification() {
        if (_isShowing) {
            _isShowing = false;
            LocalBroadcastManager.getInstance(_service).unregisterReceiver(this);
            // The true argument also removes the notification.
            _service.stopForeground(true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A STOPPED broadcast while the service is still playing, and every NEW_SONG, rebuild the
        // notification instead.
        if ("com.quavaren.media.STOPPED".equals(intent.getAction()) && !_service.isPlaying()) {
            stopNotification();
        } else {
            startNotification();
        }
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
        // The link check drops a late bitmap for a song that is no longer current; the first
        // immediate response of an uncached image has no bitmap and is skipped as well.
        if (response.getBitmap() != null && TextUtils.equals(response.getRequestUrl(), _imageLink)) {
            _largeIcon = response.getBitmap();
            // The artwork also goes to the service's session metadata.
            _service.newMetadataBitmap(_largeIcon);
            // An immediate answer comes while startNotification() builds the notification anyway.
            if (!isImmediate && _isShowing) {
                startNotification();
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading notification image: " + error.getMessage(), error);
    }

    private Notification buildNotification(Song song) {
        String streamName = _service.getStreamName();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_service)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(song != null ? song.getByLine() : streamName)
                .setContentText(_service.getString(R.string.mediaplayer_notification_format, streamName))
                .setLargeIcon(_largeIcon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false);
        // Previous and Next appear only while a queue plays. For example, a queued podcast that is
        // playing shows Previous, Pause and Next.
        if (_service.isPlayingQueue()) {
            builder.addAction(android.R.drawable.ic_media_previous, _service.getString(R.string.mediaplayer_notification_previous),
                    mediaKeyIntent(KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        }
        // The middle button is Play when not playing, Pause for a podcast, and Stop for any other
        // stream type.
        if (!_service.isPlaying()) {
            builder.addAction(android.R.drawable.ic_media_play, _service.getString(R.string.mediaplayer_notification_play), mediaKeyIntent(KeyEvent.KEYCODE_MEDIA_PLAY));
        } else if (_service.getStreamType() == MediaService.StreamType.PODCAST) {
            builder.addAction(android.R.drawable.ic_media_pause, _service.getString(R.string.mediaplayer_notification_pause), mediaKeyIntent(KeyEvent.KEYCODE_MEDIA_PAUSE));
        } else {
            builder.addAction(android.R.drawable.ic_delete, _service.getString(R.string.mediaplayer_notification_stop), mediaKeyIntent(KeyEvent.KEYCODE_MEDIA_STOP));
        }
        if (_service.isPlayingQueue()) {
            builder.addAction(android.R.drawable.ic_media_next, _service.getString(R.string.mediaplayer_notification_next), mediaKeyIntent(KeyEvent.KEYCODE_MEDIA_NEXT));
        }
        return builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(_service.getSessionToken())).build();
    }

    private PendingIntent mediaKeyIntent(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(_service, MediaButtonReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // The key code as request code keeps each button's PendingIntent separate. Intents that
        // differ only in their extras would otherwise share one, and FLAG_UPDATE_CURRENT would
        // give every button the last key event.
        return PendingIntent.getBroadcast(_service, keyCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
