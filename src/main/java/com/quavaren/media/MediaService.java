/*
 * Runs audio playback as an Android service. The static helpers and PlayStreamCommandBuilder build
 * action intents, onStartCommand sends each one to a control method, and callbacks from
 * MediaPlayer, StreamPlayer and TritonPlayer update shared flag fields and then publish local
 * broadcasts and media-session state. Each path that creates a local player first releases the
 * others, so at most one player field is live. While a cast session is connected, commands go to
 * QuavarenCastManager, and the cast consumer hands playback back and forth with a startup
 * position. Stream titles pass through onNewSong, optional album-art and TuneGenieRequest lookups,
 * then reach the song history and NEW_SONG broadcasts.
 */
package com.quavaren.media;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.quavaren.media.cast.QuavarenCastApplication;
import com.quavaren.media.cast.QuavarenCastManager;
import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.media.companion.MediaCompanionService;
import com.quavaren.media.queue.PlayQueue;
import com.quavaren.media.queue.QueueItem;
import com.quavaren.media.volley.AlbumArtLinkRequest;
import com.quavaren.newmedialibrary.R;
import com.quavaren.volley.QuavaRenVolley;
import com.nielsen.app.sdk.AppSdk;
import com.tritondigital.player.TritonPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is itself the listener for the platform MediaPlayer, StreamPlayer, TritonPlayer, the
 * metadata stream and AlbumArtLinkRequest (the Response.Listener<String> and ErrorListener pair).
 * Callbacks from whichever player is live therefore land in these methods and share the flag
 * fields below.
 */
public class MediaService extends Service implements
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        Response.ErrorListener,
        Response.Listener<String>,
        MetadataInputStream.IMetadataListener,
        StreamPlayer.StreamPlayerListener,
        com.tritondigital.player.MediaPlayer.OnCuePointReceivedListener,
        com.tritondigital.player.MediaPlayer.OnMediaPlayerStateChangedListener {

    /**
     * PODCAST covers podcasts, local files and queue items, and it is the type that pauses and
     * seeks. LIVE_STREAM and TRITON are stopped rather than paused on focus loss, media keys and
     * session commands, and only they are reported to the Nielsen SDK. Any type other than PODCAST
     * is described to the cast receiver as live.
     */
    public enum StreamType {LIVE_STREAM, PODCAST, TRITON}

    private static final String TAG = MediaService.class.getSimpleName();

    /**
     * StreamPlayer plays LIVE_STREAM from API 16 up. Below that, and for every other non-Triton
     * type, the platform MediaPlayer is used, and the ADTS_STREAM extra is ignored.
     */
    private static final boolean USE_STREAM_PLAYER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    /**
     * Before Lollipop, the media-button receiver is registered with AudioManager each time focus
     * is requested, and it is unregistered in cleanup.
     */
    private static final boolean USE_MEDIA_BUTTONS = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

    /**
     * Preferences file that holds the queue_autoplay flag, read in onCreate and written by
     * setQueueAutoplay.
     */
    private static final String PREFS_NAME = MediaService.class.getName();

    private final LocalBinder _binder = new LocalBinder();

    /**
     * Created in onCreate. It carries the album-art, TuneGenie and custom-feed requests, and the
     * ImageLoader shares QuavaRenVolley's image cache.
     */
    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;

    /**
     * After any play, playTriton, playCast or initializeMediaPlayer call, at most one of these
     * three player fields is non-null, because each of those methods releases the others first.
     * isNormalPlaying, pause and resume test the fields one after another.
     */
    private MediaPlayer _mediaPlayer;
    private StreamPlayer _streamPlayer;
    private TritonPlayer _tritonPlayer;
    /**
     * Local HTTP proxy that play() routes streams through when metadata capture is on and the
     * stream neither uses the custom feed nor is ADTS. It is created lazily and restarted if its
     * thread is no longer alive.
     */
    private MetadataStreamProxy _proxy;
    /**
     * Component of MediaButtonReceiver. It is built in onCreate before createMediaSession, because
     * the session constructor takes it.
     */
    private ComponentName _mediaEventReceiver;
    /**
     * Pending album-art lookup for the latest song. A new song, a player error, completion, a stop
     * or cleanup cancels it, so a late answer cannot overwrite newer metadata.
     */
    private AlbumArtLinkRequest _albumArtLinkRequest;
    private TuneGenieRequest _tuneGenieRequest;
    /**
     * Volatile because PlayerPositionUpdaterThread re-reads it on its own thread in each loop and
     * exits once it becomes null.
     */
    private volatile AppSdk _nielsen;
    /**
     * Parsed NIELSEN_METADATA JSON, loaded into the SDK on each startNielsen call.
     */
    private JSONObject _nielsenMetadata;
    private MediaSessionCompat _mediaSession;
    private MediaSessionDelegate _mediaSessionDelegate;
    /**
     * Started by updatePlaybackState whenever the session state is buffering, playing or paused.
     * In this class it is stopped only in cleanup.
     */
    private MediaNotificationManager _mediaNotificationManager;
    /**
     * Created by the first startNielsen after a stop and interrupted by stopNielsen. The null
     * check in startNielsen keeps one ticker at a time.
     */
    private PlayerPositionUpdaterThread _playerPositionUpdaterThread;
    /**
     * Non-null only while bound to the optional companion service. onDestroy notifies the
     * companion and then unbinds.
     */
    private MediaCompanionService _companionService;
    private ServiceConnection _companionServiceConnection;

    /**
     * Both receivers are registered in onCreate and unregistered in cleanup, so they live as long
     * as the service.
     */
    private NoisyAudioStreamReceiver _noisyAudioStreamReceiver;
    private ConnectivityActionReceiver _connectivityActionReceiver;

    /**
     * Null unless the application is a QuavarenCastApplication. The control methods check for
     * null, and for a connected session, before routing to cast.
     */
    private QuavarenCastManager _castManager;

    private SongManager _songManager;
    /**
     * The _last* fields snapshot the most recent play, playTriton or initializeOnly request.
     * restartLastStream, focus regain, media keys and the hand-back from cast replay it with the
     * same settings. buildCustomCastData sends the fields to the receiver, and
     * getStreamInfosFromCast reads them back.
     */
    private String _lastMetadata = "";
    private Song _lastSong;
    /**
     * Zero means no numeric id. addToPlaylist then keys the song by stream name instead.
     */
    private int _lastStreamId = 0;
    /**
     * URL actually opened by the player, after any .pls or .m3u resolution. canRestart and the
     * replay paths test it for null to know whether any stream was ever recorded.
     */
    private String _lastStreamUrl;
    /**
     * URL the caller requested, before playlist resolution. Every broadcast reports it as
     * STREAM_URL. Example: for a station.pls request, this keeps the .pls link while
     * _lastStreamUrl becomes its File1 entry.
     */
    private String _originalStreamUrl;
    /**
     * Address the cast receiver loads instead of _lastStreamUrl. It holds the remote link of a
     * local file or downloaded queue item, or the plain stream URL when the device plays the ADTS
     * variant.
     */
    private String _originalRemoteUrl;
    private String _lastStreamName;
    private String _lastStreamImageLink;
    /**
     * When set, every non-null song goes through TuneGenieRequest before being stored and
     * broadcast.
     */
    private String _lastTuneGenieLink;
    private String _nielsenAppInfo;
    private StreamType _lastStreamType;
    private String _lastMetadataDelimiter = " - ";
    private boolean _lastMetadataArtistFirst = true;
    private boolean _lastCaptureMetadata = false;
    private boolean _lastLoadAlbumArt = false;
    /**
     * Built by buildRequireMetaPattern. When it is non-null, stream titles that do not match it
     * are treated as no song.
     */
    private Pattern _lastRequireMetaPattern;
    private boolean _lastIsAdtsStream = false;

    /**
     * True from a play request until a player reports prepared, playing or an error.
     * isNormalPlaying counts this window as playing, and isBuffering counts it as buffering.
     */
    private boolean _isPreparing = false;
    /**
     * Set when a pause arrives during preparation, or when cast hands back a paused podcast. The
     * prepared and playing callbacks then leave playback paused instead of starting it.
     */
    private boolean _pauseWhenPrepared = false;
    private boolean _isPaused = false;
    /**
     * Set by stopNormal during preparation. The playlist tasks and the prepared and playing
     * callbacks check it and stop instead of starting.
     */
    private boolean _isCancelled = false;
    private boolean _wasCompleted = false;
    /**
     * Records whether focus is held, so play, playTriton and resume request it only when it is
     * missing. It is cleared on a permanent loss and in cleanup.
     */
    private boolean _hasAudioFocus = false;
    /**
     * Set on a transient loss while playing, so the next AUDIOFOCUS_GAIN replays. It also adds a
     * pause or stop action to the non-playing session state.
     */
    private boolean _wasPlayingBeforeAudioFocusLoss = false;
    /**
     * Set when the volume was lowered for a duckable loss, so the next gain restores full volume.
     */
    private boolean _didDuckForAudioFocusLoss = false;
    /**
     * True while playing from PlayQueue. It enables skip actions, queue positions in broadcasts
     * and autoplay on completion. Any PLAY or INITIALIZE intent clears it.
     */
    private boolean _isPlayingQueue = false;
    /**
     * Loaded from preferences in onCreate, with true as the default.
     */
    private boolean _queueAutoplay;
    /**
     * True while the last cast status was buffering, paused or playing. onDisconnected uses it to
     * decide whether to resume on the device.
     */
    private boolean _wasCasting = false;
    /**
     * Position in milliseconds from which playback starts after a hand-off between cast and the
     * device. playCast consumes it and resets it to 0, and so do the podcast branches of
     * onPrepared and onPlaying.
     */
    private int _castStartupPosition = 0;
    /**
     * Fetched lazily by playQueue. Code that reads it runs only when _isPlayingQueue is true, and
     * playQueue sets that flag just before assigning this field.
     */
    private PlayQueue _queue;

    private Map<String, String> _fullMetadata;

    /**
     * Receives cast session events from the companion library and moves playback between the
     * device and the receiver.
     */
    private VideoCastConsumer _castConsumer = new VideoCastConsumerImpl() {

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata,
                                           String sessionId, boolean wasLaunched) {
            Log.d(TAG, "onApplicationConnected");
            // TritonPlayer streams are not loaded on cast, so a Triton stream that is playing
            // refuses the new session.
            if (_lastStreamType == StreamType.TRITON) {
                if (isNormalPlaying()) {
                    Toast.makeText(MediaService.this, R.string.mediaplayer_stream_not_supported_on_cast, Toast.LENGTH_LONG).show();
                    _castManager.disconnect();
                }
            } else if (isPaused()) { // was paused, switch to cast
                // The position must be read before stopNormal releases the player, which would
                // otherwise give 0.
                _castStartupPosition = getNormalPosition();
                Log.d(TAG, "paused at position " + _castStartupPosition);
                stopNormal(false);
                pauseCast();
            } else if (isNormalPlaying()) { // switch to cast
                if (_lastStreamType == StreamType.PODCAST) {
                    _castStartupPosition = getNormalPosition();
                } else {
                    _castStartupPosition = 0;
                }
                stopNormal(false);
                playCast(true);
            }
        }

        @Override
        public void onApplicationConnectionFailed(int errorCode) {
            Log.d(TAG, "onApplicationConnectionFailed: " + errorCode);
        }

        @Override
        public void onApplicationStatusChanged(String appStatus) {
            Log.d(TAG, "onApplicationStatusChanged: " + appStatus);
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            Log.d(TAG, "onApplicationDisconnected: " + errorCode);
        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            Log.d(TAG, "onRemoteMediaPlayerMetdataUpdated");
        }

        // Each remote status change becomes local flags and broadcasts in updateCastPlaybackState.
        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            updateCastPlaybackState();
        }

        @Override
        public void onApplicationStopFailed(int errorCode) {
            Log.d(TAG, "onApplicationStopFailed: " + errorCode);
        }

        @Override
        public void onMediaLoadResult(int statusCode) {
            Log.d(TAG, "onMediaLoadResult: " + statusCode);
        }

        @Override
        public void onConnected() {
            Log.d(TAG, "onConnected");
        }

        // When a session ends while cast was buffering, paused or playing, playback moves back to
        // the device. Podcasts continue from the receiver's position, and they stay paused if the
        // receiver was paused.
        @Override
        public void onDisconnected() {
            Log.d(TAG, "onDisconnected");
            if (_wasCasting) {
                boolean paused = false;
                if (_lastStreamType == StreamType.PODCAST) {
                    try {
                        // The cast position is a long in milliseconds and is narrowed to int for
                        // the local seek calls.
                        _castStartupPosition = (int) _castManager.getCurrentMediaPosition();
                        paused = _castManager.isRemoteMediaPaused();
                    } catch (TransientNetworkDisconnectionException |
                            NoConnectionException e) {
                        Log.w(TAG, "Exception getting current media position on disconnect: "
                                + e.getMessage(), e);
                        _castStartupPosition = 0;
                    }
                } else {
                    _castStartupPosition = 0;
                }
                // checkCast is false, so play() does not hand the stream straight back to the cast
                // manager. isOriginalStreamUrl is false, so _originalStreamUrl keeps the link that
                // listeners know.
                play(false, _lastStreamUrl, _lastStreamType, _lastStreamId, _lastStreamName,
                        _lastStreamImageLink, _lastCaptureMetadata, _lastLoadAlbumArt,
                        _lastMetadataDelimiter, _lastMetadataArtistFirst, _lastRequireMetaPattern,
                        _lastIsAdtsStream, false);
                // These flags are set after play() because play() clears both. onPrepared or
                // onPlaying then seeks to the saved position and stays paused.
                if (paused) {
                    _pauseWhenPrepared = true;
                    _isPaused = true;
                }
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.d(TAG, "onConnectionFailed: " + result.getErrorCode());
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d(TAG, "onConnectionSuspended: " + cause);
        }

        @Override
        public void onConnectivityRecovered() {
            Log.d(TAG, "onConnectivityRecovered");
        }

        @Override
        public void onReconnectionStatusChanged(int status) {
            Log.d(TAG, "onReconnectionStatusChanged: " + status);
        }
    };

    // Live365 streams get their metadata by polling a separate feed.
    private String _customMetadataUrl;
    /**
     * In-flight feed request, kept so the next poll and cleanup can cancel it.
     */
    private Live365Metadata.Live365MetadataRequest _customMetadataRequest;

    /**
     * One listener instance serves every poll, and its onResponse schedules the next one.
     */
    private final CustomMetadataListener _customMetadataListener = new CustomMetadataListener();

    /**
     * Created on the main thread, where Android constructs services, so the metadata polls,
     * restart delays and timeouts posted here run there too.
     */
    private final Handler _handler = new Handler();
    /**
     * One poll step: it cancels any unfinished request, then queues a fresh one if a feed URL is
     * still set. The next step is posted only by CustomMetadataListener after a successful
     * response, so a failed request ends the polling.
     */
    private final Runnable _customMetadataHandler = new Runnable() {
        @Override
        public void run() {
            if (_customMetadataRequest != null) {
                _customMetadataRequest.cancel();
            }
            if (_customMetadataUrl != null && _requestQueue != null) {
                _customMetadataRequest = new Live365Metadata.Live365MetadataRequest(_customMetadataUrl,
                        _customMetadataListener, _customMetadataListener);
                _requestQueue.add(_customMetadataRequest);
            }
        }
    };

    /**
     * Packs the four identifiers into an opaque triton: URI, with banners as the fragment.
     * createStationBundle later splits the decoded scheme-specific part on slashes. Example: ids
     * B, A and S with callsign C and banners x give scheme triton, part B/A/S/C and fragment x.
     */
    public static Uri buildTritonUri(String broadcasterId, String appId, String stationId, String callsign, String banners) {
        return Uri.fromParts("triton", String.format(Locale.getDefault(), "%1$s/%2$s/%3$s/%4$s", broadcasterId, appId, stationId, callsign), banners);
    }

    /**
     * onStartCommand routes this PLAY intent to playTriton because of its triton: scheme. The
     * intent uses the defaults of " - " delimiter and artist first, with no required words and no
     * Nielsen data.
     */
    public static void playTritonStream(Context context, String broadcasterId, String appId, String stationId,
                                        String callsign, int id, String name, String imageLink, String banners) {
        playStream(context, buildTritonUri(broadcasterId, appId, stationId, callsign, banners), id, name, imageLink,
                " - ", true, null, null, null);
    }

    /**
     * Same as above, plus Nielsen app info and metadata JSON strings. onStartCommand hands both to
     * initializeNielsen before playing.
     */
    public static void playTritonStream(Context context, String broadcasterId, String appId, String stationId,
                                        String callsign, int id, String name, String imageLink, String banners,
                                        String nielsenAppInfo, String nielsenMetadata) {
        playStream(context, buildTritonUri(broadcasterId, appId, stationId, callsign, banners), id, name, imageLink,
                " - ", true, null, nielsenAppInfo, nielsenMetadata);
    }

    public static Intent createTritonPlayIntent(Context context, String broadcasterId, String appId, String stationId,
                                                String callsign, int id, String name, String imageLink, String banners) {
        return createTritonPlayIntent(context, broadcasterId, appId, stationId, callsign, id, name, imageLink,
                banners, null, null);
    }

    /**
     * Returns the Triton PLAY intent instead of starting the service.
     */
    public static Intent createTritonPlayIntent(Context context, String broadcasterId, String appId, String stationId,
                                                String callsign, int id, String name, String imageLink, String banners,
                                                String nielsenAppInfo, String nielsenMetadata) {
        return createPlayIntent(context, buildTritonUri(broadcasterId, appId, stationId, callsign, banners), id, name,
                imageLink, " - ", true, null, nielsenAppInfo, nielsenMetadata);
    }

    public static void playStream(Context context, Uri streamUri, String streamName) {
        playStream(context, streamUri, 0, streamName, null, " - ", true, null, null, null);
    }

    /**
     * Starts the service with a LIVE_STREAM PLAY intent. The metaRequireList entries become a
     * pattern that incoming titles must match.
     */
    public static void playStream(Context context, Uri streamUri, int streamId, String streamName,
                                  String streamImageLink, String metadataDelimiter, boolean isArtistFirst,
                                  String[] metaRequireList, String nielsenAppInfo, String nielsenMetadata) {
        Intent playIntent = createPlayIntent(context, streamUri, streamId, streamName, streamImageLink,
                metadataDelimiter, isArtistFirst, metaRequireList, nielsenAppInfo, nielsenMetadata);
        context.startService(playIntent);
    }

    /**
     * Always sets LIVE_STREAM with metadata capture and album-art lookup on. The Nielsen extras
     * are written even when null, and onStartCommand treats an app info extra that is present but
     * null as a request to clear Nielsen.
     */
    public static Intent createPlayIntent(Context context, Uri streamUri, int streamId, String streamName,
                                          String streamImageLink, String metadataDelimiter, boolean isArtistFirst,
                                          String[] metaRequireList, String nielsenAppInfo, String nielsenMetadata) {
        return new Intent("com.quavaren.media.PLAY", streamUri, context, MediaService.class)
                .putExtra("com.quavaren.media.STREAM_ID", streamId)
                .putExtra("com.quavaren.media.STREAM_NAME", streamName)
                .putExtra("com.quavaren.media.STREAM_IMAGE_LINK", streamImageLink)
                .putExtra("com.quavaren.media.STREAM_TYPE", StreamType.LIVE_STREAM.name())
                .putExtra("com.quavaren.media.CAPTURE_METADATA", true)
                .putExtra("com.quavaren.media.LOAD_ALBUM_ART", true)
                .putExtra("com.quavaren.media.METADATA_DELIMITER", metadataDelimiter)
                .putExtra("com.quavaren.media.METADATA_ARTIST_FIRST", isArtistFirst)
                .putExtra("com.quavaren.media.META_REQUIRE_LIST", metaRequireList)
                .putExtra("com.quavaren.media.NIELSEN_APP_INFO", nielsenAppInfo)
                .putExtra("com.quavaren.media.NIELSEN_METADATA", nielsenMetadata);
    }

    public static void playPodcast(Context context, Uri podcastUri, String streamName) {
        playPodcast(context, podcastUri, streamName, null);
    }

    /**
     * Podcasts skip metadata capture and album art and have no stream id. They play through the
     * platform MediaPlayer and can pause and seek.
     */
    public static void playPodcast(Context context, Uri podcastUri, String streamName, String streamImageLink) {
        Intent playIntent = new Intent("com.quavaren.media.PLAY", podcastUri, context, MediaService.class)
                .putExtra("com.quavaren.media.STREAM_NAME", streamName)
                .putExtra("com.quavaren.media.STREAM_IMAGE_LINK", streamImageLink)
                .putExtra("com.quavaren.media.STREAM_TYPE", StreamType.PODCAST.name())
                .putExtra("com.quavaren.media.CAPTURE_METADATA", false)
                .putExtra("com.quavaren.media.LOAD_ALBUM_ART", false);
        context.startService(playIntent);
    }

    /**
     * Plays a local file and keeps remoteUri as _originalRemoteUrl, so a cast session loads the
     * network copy instead of the local path.
     */
    public static void playFile(Context context, Uri fileUri, String remoteUri, String streamName, String streamImageLink) {
        Intent playIntent = new Intent("com.quavaren.media.PLAY", fileUri, context, MediaService.class)
                .putExtra("com.quavaren.media.STREAM_NAME", streamName)
                .putExtra("com.quavaren.media.STREAM_IMAGE_LINK", streamImageLink)
                .putExtra("com.quavaren.media.STREAM_TYPE", StreamType.PODCAST.name())
                .putExtra("com.quavaren.media.REMOTE_URI", remoteUri)
                .putExtra("com.quavaren.media.CAPTURE_METADATA", false)
                .putExtra("com.quavaren.media.LOAD_ALBUM_ART", false);
        context.startService(playIntent);
    }

    /**
     * Starts playback at the current PlayQueue item.
     */
    public static void playQueue(Context context) {
        Intent playIntent = new Intent(context, MediaService.class);
        playIntent.setAction("com.quavaren.media.PLAY_QUEUE");
        context.startService(playIntent);
    }

    /**
     * The helpers from here down send single-action intents, each handled by the matching case in
     * onStartCommand; restart replays the stored stream settings.
     */
    public static void restart(Context context) {
        Intent restartIntent = new Intent("com.quavaren.media.RESTART", null, context, MediaService.class);
        context.startService(restartIntent);
    }

    public static void stop(Context context) {
        Intent stopIntent = new Intent("com.quavaren.media.STOP", null, context, MediaService.class);
        context.startService(stopIntent);
    }

    public static void pause(Context context) {
        Intent pauseIntent = new Intent("com.quavaren.media.PAUSE", null, context, MediaService.class);
        context.startService(pauseIntent);
    }

    public static void resume(Context context) {
        Intent resumeIntent = new Intent("com.quavaren.media.RESUME", null, context, MediaService.class);
        context.startService(resumeIntent);
    }

    public static void queueAutoplayOn(Context context) {
        Intent autoPlayIntent = new Intent("com.quavaren.media.QUEUE_AUTOPLAY_ON", null, context, MediaService.class);
        context.startService(autoPlayIntent);
    }

    /**
     * Asks the service to pause podcasts or stop other streams, then publish an error playback
     * state carrying errorMessage.
     */
    public static void error(Context context, String errorMessage) {
        Intent errorIntent = new Intent("com.quavaren.media.ERROR", null, context, MediaService.class)
                .putExtra("com.quavaren.media.ERROR_MESSAGE", errorMessage);
        context.startService(errorIntent);
    }

    /**
     * Builds the shared resources before any command arrives: the Volley queue and image loader,
     * then the media session, which needs _mediaEventReceiver first. It then creates the
     * notification manager, the noisy-audio and connectivity receivers, optional casting and the
     * saved autoplay setting.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        _requestQueue = QuavaRenVolley.newRequestQueue(this);
        _imageLoader = new ImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
        _mediaEventReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        createMediaSession();

        // Tapping the session opens the app's launch activity, in a new task if needed and with
        // activities above it cleared.
        Intent mainActivityIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (mainActivityIntent != null) {
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            _mediaSession.setSessionActivity(PendingIntent.getActivity(getApplicationContext(), 0,
                mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        _mediaNotificationManager = new MediaNotificationManager(this);
        _songManager = SongManager.getInstance(this);
        _noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
        registerReceiver(_noisyAudioStreamReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        _connectivityActionReceiver = new ConnectivityActionReceiver();
        registerReceiver(_connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        initializeCasting();
        _queueAutoplay = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean("queue_autoplay", true);

        // The companion service is bound only when the application implements
        // MediaCompanionApplication.
        if (getApplication() instanceof MediaCompanionApplication) {
            initializeCompanionService((MediaCompanionApplication) getApplication());
        }
    }

    /**
     * Removing the app's task stops the service, so onDestroy can run cleanup once no client stays
     * bound.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The companion is notified while still bound, then unbound, and cleanup releases players,
     * receivers, the session and audio focus.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (_companionService != null) {
            _companionService.onMediaServiceDestroyed(this);
            _companionService = null;
        }
        if (_companionServiceConnection != null) {
            unbindService(_companionServiceConnection);
        }
        cleanup();
        super.onDestroy();
    }

    /**
     * Bound clients call getService on LocalBinder to use the public getters and controls
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    /**
     * Sends each action intent to the matching control method, and a null intent or null action
     * does nothing. START_NOT_STICKY means the system does not recreate the service with a null
     * intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                boolean isAdtsStream;
                switch (action) {
                    case "com.quavaren.media.PLAY_QUEUE":
                        playQueue();
                        break;
                    case "com.quavaren.media.PLAY":
                        // A direct PLAY always leaves queue mode, so queue autoplay and skip
                        // actions no longer apply.
                        _isPlayingQueue = false;
                        // Nielsen and TuneGenie settings are reset on each request. A missing
                        // extra clears them, and an extra that is present but null also clears
                        // them, through initializeNielsen or the null assignment.
                        if (intent.hasExtra("com.quavaren.media.NIELSEN_APP_INFO")) {
                            initializeNielsen(intent.getStringExtra("com.quavaren.media.NIELSEN_APP_INFO"),
                                    intent.getStringExtra("com.quavaren.media.NIELSEN_METADATA"));
                        } else {
                            clearNielsen();
                        }
                        if (intent.hasExtra("com.quavaren.media.TUNE_GENIE_LINK")) {
                            _lastTuneGenieLink = intent.getStringExtra("com.quavaren.media.TUNE_GENIE_LINK");
                        } else {
                            _lastTuneGenieLink = null;
                        }
                        // Null unless the intent came from playFile or from the builder with a
                        // remote link. The ADTS branch below may fill it.
                        _originalRemoteUrl = intent.getStringExtra("com.quavaren.media.REMOTE_URI");
                        // triton: URIs from buildTritonUri go to TritonPlayer, and every other
                        // scheme goes through play().
                        if ("triton".equals(intent.getData().getScheme())) {
                            playTriton(intent.getData(), intent.getIntExtra("com.quavaren.media.STREAM_ID", 0),
                                    intent.getStringExtra("com.quavaren.media.STREAM_NAME"),
                                    intent.getStringExtra("com.quavaren.media.STREAM_IMAGE_LINK"));
                        } else {
                            String adtsStream = intent.getStringExtra("com.quavaren.media.ADTS_STREAM");
                            isAdtsStream = false;
                            if (USE_STREAM_PLAYER && !TextUtils.isEmpty(adtsStream)) {
                                isAdtsStream = true;
                                if (TextUtils.isEmpty(_originalRemoteUrl)) {
                                    _originalRemoteUrl = intent.getDataString();
                                }
                            }
                            // checkCast and isOriginalStreamUrl are both true. A connected cast
                            // session takes the stream, and this URL becomes the one reported in
                            // broadcasts.
                            play(true, isAdtsStream ? adtsStream : intent.getDataString(),
                                    StreamType.valueOf(intent.getStringExtra("com.quavaren.media.STREAM_TYPE")),
                                    intent.getIntExtra("com.quavaren.media.STREAM_ID", 0),
                                    intent.getStringExtra("com.quavaren.media.STREAM_NAME"),
                                    intent.getStringExtra("com.quavaren.media.STREAM_IMAGE_LINK"),
                                    intent.getBooleanExtra("com.quavaren.media.CAPTURE_METADATA", false),
                                    intent.getBooleanExtra("com.quavaren.media.LOAD_ALBUM_ART", false),
                                    intent.getStringExtra("com.quavaren.media.METADATA_DELIMITER"),
                                    intent.getBooleanExtra("com.quavaren.media.METADATA_ARTIST_FIRST", true),
                                    buildRequireMetaPattern(intent.getStringArrayExtra("com.quavaren.media.META_REQUIRE_LIST")),
                                    isAdtsStream, true);
                        }
                        break;
                    case "com.quavaren.media.STOP":
                        // A user stop first cancels any pending network restart. stop() then sends
                        // its stopped broadcast, and nothing restarts afterwards.
                        _connectivityActionReceiver.reset();
                        stop();
                        break;
                    case "com.quavaren.media.PAUSE":
                        pause();
                        break;
                    case "com.quavaren.media.RESUME":
                        resume();
                        break;
                    case "com.quavaren.media.RESTART":
                        restartLastStream();
                        break;
                    case "com.quavaren.media.QUEUE_AUTOPLAY_OFF":
                        setQueueAutoplay(false);
                        break;
                    case "com.quavaren.media.QUEUE_AUTOPLAY_ON":
                        setQueueAutoplay(true);
                        break;
                    case "com.quavaren.media.QUEUE_AUTOPLAY_INFO":
                        broadcastQueueAutoPlay();
                        break;
                    // INITIALIZE stops current playback and records the stream settings the same
                    // way PLAY does, but it calls initializeOnly, which starts no player.
                    case "com.quavaren.media.INITIALIZE":
                        stop();
                        _isPlayingQueue = false;
                        if (intent.hasExtra("com.quavaren.media.NIELSEN_APP_INFO")) {
                            initializeNielsen(intent.getStringExtra("com.quavaren.media.NIELSEN_APP_INFO"),
                                    intent.getStringExtra("com.quavaren.media.NIELSEN_METADATA"));
                        } else {
                            clearNielsen();
                        }
                        if (intent.hasExtra("com.quavaren.media.TUNE_GENIE_LINK")) {
                            _lastTuneGenieLink = intent.getStringExtra("com.quavaren.media.TUNE_GENIE_LINK");
                        } else {
                            _lastTuneGenieLink = null;
                        }
                        _originalRemoteUrl = intent.getStringExtra("com.quavaren.media.REMOTE_URI");
                        String adtsStream = intent.getStringExtra("com.quavaren.media.ADTS_STREAM");
                        isAdtsStream = false;
                        if (USE_STREAM_PLAYER && !TextUtils.isEmpty(adtsStream)) {
                            isAdtsStream = true;
                            if (TextUtils.isEmpty(_originalRemoteUrl)) {
                                _originalRemoteUrl = intent.getDataString();
                            }
                        }
                        initializeOnly(isAdtsStream ? adtsStream : intent.getDataString(),
                                StreamType.valueOf(intent.getStringExtra("com.quavaren.media.STREAM_TYPE")),
                                intent.getIntExtra("com.quavaren.media.STREAM_ID", 0),
                                intent.getStringExtra("com.quavaren.media.STREAM_NAME"),
                                intent.getStringExtra("com.quavaren.media.STREAM_IMAGE_LINK"),
                                intent.getBooleanExtra("com.quavaren.media.CAPTURE_METADATA", false),
                                intent.getBooleanExtra("com.quavaren.media.LOAD_ALBUM_ART", false),
                                intent.getStringExtra("com.quavaren.media.METADATA_DELIMITER"),
                                intent.getBooleanExtra("com.quavaren.media.METADATA_ARTIST_FIRST", true),
                                buildRequireMetaPattern(intent.getStringArrayExtra("com.quavaren.media.META_REQUIRE_LIST")),
                                isAdtsStream, true);
                        break;
                    case "com.quavaren.media.ERROR":
                        error(intent.getStringExtra("com.quavaren.media.ERROR_MESSAGE"));
                }
            }
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * The album-art lookup failed, so onResponse continues with a null link and the song is still
     * published. When TuneGenie is off, the stream image is used as the fallback.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Log.e(TAG, "Error loading album art link: " + volleyError.getMessage(), volleyError);
        onResponse(null);
    }

    /**
     * Completes the album-art step started in onNewSong. With a TuneGenie link, any image found is
     * kept and TuneGenieRequest finishes the song. Without one, an empty result falls back to the
     * stream's own image before the song is stored and broadcast.
     */
    @Override
    public void onResponse(String response) {
        Song song = _albumArtLinkRequest.getSong();
        if (!TextUtils.isEmpty(_lastTuneGenieLink)) {
            if (!TextUtils.isEmpty(response)) {
                song.setImageLink(response);
            }
            getTuneGenieInfo(song);
        } else {
            song.setImageLink(TextUtils.isEmpty(response) ? _lastStreamImageLink : response);
            addToPlaylist(song);
            broadcastMetadata(song);
        }
    }

    /**
     * A permanent loss pauses podcasts, stops other types and clears the focus flag, so the next
     * play asks again. A transient loss remembers whether playback should come back. A duckable
     * loss lowers the volume to 10%. A gain replays the stream or restores the volume.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "onAudioFocusChange: loss");

                _wasPlayingBeforeAudioFocusLoss = false;
                _didDuckForAudioFocusLoss = false;

                if (_lastStreamType == StreamType.PODCAST) {
                    pause();
                } else {
                    stop();
                }

                // Restores full volume in case an earlier duck lowered it.
                setVolume(1.f);
                _hasAudioFocus = false;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(TAG, "onAudioFocusChange: transient");

                // _hasAudioFocus stays true on a transient loss, so the replay on AUDIOFOCUS_GAIN
                // does not request focus again.
                if (isPlaying()) {
                    _wasPlayingBeforeAudioFocusLoss = true;
                    if (_lastStreamType == StreamType.PODCAST) {
                        pause();
                    } else {
                        stop();
                    }
                } else {
                    _wasPlayingBeforeAudioFocusLoss = false;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(TAG, "onAudioFocusChange: transient can duck");

                if (isPlaying()) {
                    _didDuckForAudioFocusLoss = true;
                    setVolume(.1f);
                } else {
                    _didDuckForAudioFocusLoss = false;
                }
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "onAudioFocusChange: gain");

                // Live and Triton streams were stopped rather than paused, so they are replayed
                // from scratch, while podcasts resume in place.
                if (_wasPlayingBeforeAudioFocusLoss) {
                    _wasPlayingBeforeAudioFocusLoss = false;
                    if (_lastStreamType == StreamType.PODCAST) {
                        resume();
                    } else if (_lastStreamType == StreamType.TRITON) {
                        playTriton(Uri.parse(_lastStreamUrl), _lastStreamId, _lastStreamName, _lastStreamImageLink);
                    } else {
                        play(true, _lastStreamUrl, _lastStreamType, _lastStreamId,
                            _lastStreamName, _lastStreamImageLink, _lastCaptureMetadata,
                            _lastLoadAlbumArt, _lastMetadataDelimiter, _lastMetadataArtistFirst,
                            _lastRequireMetaPattern, _lastIsAdtsStream, false);
                    }
                } else if (_didDuckForAudioFocusLoss) {
                    _didDuckForAudioFocusLoss = false;
                    setVolume(1.f);
                }
                break;
        }
    }

    /**
     * MediaPlayer buffering start and end become BUFFERING and PLAYING broadcasts. Other info
     * codes return false, so MediaPlayer treats them as unhandled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        boolean handled = true;
        _wasCompleted = false;

        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                broadcastBuffering();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                broadcastPlaying();
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        _wasCompleted = false;
        broadcastBufferingUpdate(percent);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    /**
     * Returning true tells MediaPlayer the error is handled, so it does not also call
     * onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer error: " + what + ":" + extra);

        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }

        // The flags are cleared before broadcastStopped because updatePlaybackState reads them
        // through isPlaying and isPaused.
        _isPreparing = false;
        _isPaused = false;
        _wasCompleted = false;
        broadcastStopped(false, true);
        stopNielsen();

        return true;
    }

    /**
     * Runs when prepareAsync finishes. A cancelled preparation is torn down, and a pending pause
     * leaves the player prepared but not started; otherwise playback starts. A podcast handed back
     * from cast seeks once to the saved position, which is then reset to 0.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        _isPreparing = false;
        _wasCompleted = false;
        try {
            if (!_isCancelled) {
                if (_pauseWhenPrepared) {
                    _pauseWhenPrepared = false;
                    if (_lastStreamType == StreamType.PODCAST) {
                        if (_castStartupPosition > 0) {
                            mp.seekTo(_castStartupPosition);
                            _castStartupPosition = 0;
                        }
                    }
                    broadcastPaused();
                } else {
                    _isPaused = false;
                    mp.start();
                    if (_lastStreamType == StreamType.PODCAST) {
                        if (_castStartupPosition > 0) {
                            mp.seekTo(_castStartupPosition);
                            _castStartupPosition = 0;
                        }
                    }
                    broadcastPlaying();
                    startNielsen();
                }
            } else {
                _isPaused = false;
                mp.stop();
                stopForeground(true);
                broadcastStopped(false, false);
                mp.reset();
            }
        } catch (IllegalStateException exception) {
            Log.e(TAG, "IllegalStateException after on prepared.", exception);
            broadcastStopped(false, true);
        }
    }

    /**
     * When a queue item ends, autoplay is on and a next item exists, the queue advances and plays
     * it; otherwise completion is broadcast. While a network restart is pending, completion
     * neither advances the queue nor broadcasts stopped, and the restart replays the same item.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        if (_isPlayingQueue && _queueAutoplay && _queue.hasNext()) {
            if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                _queue.moveToNext();
                playQueue();
            }
        } else {
            _wasCompleted = true;
            if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                broadcastStopped(true, false);
            }
            stopNielsen();
        }
    }

    /**
     * StreamPlayer counterpart of MEDIA_INFO_BUFFERING_START.
     */
    @Override
    public void onBuffering(StreamPlayer streamPlayer) {
        _wasCompleted = false;
        broadcastBuffering();
    }

    /**
     * StreamPlayer counterpart of onPrepared, called once audio is flowing. Because the stream is
     * already running, a pending pause is applied by pausing it, or for podcasts by seekAndPause
     * to the saved cast position.
     */
    @Override
    public void onPlaying(StreamPlayer streamPlayer) {
        _isPreparing = false;
        _wasCompleted = false;
        try {
            if (!_isCancelled) {
                if (_pauseWhenPrepared) {
                    _pauseWhenPrepared = false;
                    if (_lastStreamType == StreamType.PODCAST && _castStartupPosition > 0) {
                        streamPlayer.seekAndPause(_castStartupPosition);
                        _castStartupPosition = 0;
                    } else {
                        streamPlayer.pause();
                    }
                    broadcastPaused();
                } else {
                    _isPaused = false;
                    if (_lastStreamType == StreamType.PODCAST) {
                        if (_castStartupPosition > 0) {
                            streamPlayer.seekTo(_castStartupPosition);
                            _castStartupPosition = 0;
                        }
                    }
                    broadcastPlaying();
                    startNielsen();
                }
            } else {
                _isPaused = false;
                streamPlayer.stop();
                broadcastStopped(false, false);
            }
        } catch (IllegalStateException exception) {
            Log.e(TAG, "IllegalStateException after on prepared.", exception);
            broadcastStopped(false, true);
        }
    }

    /**
     * Same queue and completion handling as the MediaPlayer onCompletion, for StreamPlayer.
     */
    @Override
    public void onCompletion(StreamPlayer streamPlayer) {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        if (_isPlayingQueue && _queueAutoplay && _queue.hasNext()) {
            if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                _queue.moveToNext();
                playQueue();
            }
        } else {
            _wasCompleted = true;
            if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                broadcastStopped(true, false);
            }
            stopNielsen();
        }
    }

    /**
     * Same reset as the MediaPlayer onError. The flags are cleared first so the session state
     * reads as stopped.
     */
    @Override
    public void onError(StreamPlayer streamPlayer) {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }

        _isPreparing = false;
        _isPaused = false;
        _wasCompleted = false;
        broadcastStopped(false, true);
        stopNielsen();
    }

    @Override
    public void onBufferingUpdate(StreamPlayer streamPlayer, int percent) {
        _wasCompleted = false;
        broadcastBufferingUpdate(percent);
    }

    /**
     * Turns raw stream titles into songs. Fields are separated by "~": the first two are joined as
     * "A - B", titles carrying one of the ad-break markers become empty, and the rest is
     * URL-decoded. With a require pattern set, a title without a match is empty. Example:
     * "Artist~Title~x" becomes "Artist - Title"; with pattern ~music~, "A~B~talk~" becomes empty,
     * and onNewSong(null) restores generic metadata.
     */
    @Override
    public void onMetadataReceived(String metadata, Map<String, String> fullMetadata) {
        _fullMetadata = fullMetadata;
        String[] parts = metadata.split("~");
        String retval = metadata;
        if (_lastRequireMetaPattern != null) {
            if (!_lastRequireMetaPattern.matcher(metadata).find()) {
                retval = "";
            } else {
                if (parts.length > 1) {
                    retval = parts[0] + " - " + parts[1];
                }
                if (retval.contains("BREAK -")) {
                    retval = "";
                } else if (retval.contains("TARGETED -")) {
                    retval = "";
                } else if (retval.contains("ENDBREAK -")) {
                    retval = "";
                } else if (retval.contains("TARGETSPOT -")) {
                    retval = "";
                } else if (retval.contains("NORMAL -")) {
                    retval = "";
                } else {
                    try {
                        // URLDecoder turns "+" into spaces and %XX escapes into UTF-8 characters,
                        // so "A+B%26C" becomes "A B&C". A malformed escape keeps the undecoded
                        // text.
                        retval = URLDecoder.decode(retval, "UTF-8");
                    } catch (UnsupportedEncodingException exception) {
                        Log.e(TAG, "UnsupportedEncodingException decoding metadata.", exception);
                        retval = "";
                    } catch (IllegalArgumentException exception) {
                        Log.w(TAG, "IllegalArgumentException decoding metadata: " + exception.getMessage(), exception);
                    }
                }
            }
        } else {
            if (parts.length > 1) {
                retval = parts[0] + " - " + parts[1];
            }
            if (retval.contains("BREAK -")) {
                retval = "";
            } else if (retval.contains("TARGETED -")) {
                retval = "";
            } else if (retval.contains("ENDBREAK -")) {
                retval = "";
            } else if (retval.contains("TARGETSPOT -")) {
                retval = "";
            } else if (retval.contains("NORMAL -")) {
                retval = "";
            } else {
                try {
                    retval = URLDecoder.decode(retval, "UTF-8");
                } catch (UnsupportedEncodingException exception) {
                    Log.e(TAG, "UnsupportedEncodingException decoding metadata.", exception);
                    retval = "";
                } catch (IllegalArgumentException exception) {
                    Log.w(TAG, "IllegalArgumentException decoding metadata: " + exception.getMessage(), exception);
                }
            }
        }

        // Exactly " - " comes from two empty fields, as in "~~x", and counts as no song. A real
        // title is remembered even when nothing is playing, but a song event is raised only while
        // playing.
        if (retval.length() > 0 && !retval.equals(" - ")) {
            _lastMetadata = retval;
            if (isPlaying()) {
                onNewSong(Song.createFromMetadata(retval, _lastStreamId, _lastStreamName,
                        _lastMetadataDelimiter, _lastMetadataArtistFirst));
            }
        } else {
            onNewSong(null);
        }
    }

    /**
     * TritonPlayer states drive the same flags and broadcasts as the other players. CONNECTING
     * means buffering, and errors and stops broadcast stopped. PLAYING starts Nielsen, or stops
     * the player when a pause or a cancel is pending, since pause() also stops Triton rather than
     * pausing it.
     */
    @Override
    public void onMediaPlayerStateChanged(com.tritondigital.player.MediaPlayer player,
                                          com.tritondigital.player.MediaPlayer.State state) {
        switch (state) {
            case CONNECTING:
                _wasCompleted = false;
                broadcastBuffering();
                break;

            case ERROR:
                Log.e(TAG, "TritonPlayer error: " + player.getErrorCode().name());

                if (_albumArtLinkRequest != null) {
                    _albumArtLinkRequest.cancel();
                }

                _isPreparing = false;
                _isPaused = false;
                _wasCompleted = false;
                broadcastStopped(false, true);
                stopNielsen();
                break;

            case PLAYING:
                _isPreparing = false;
                _wasCompleted = false;
                if (!_isCancelled) {
                    if (_pauseWhenPrepared) {
                        _pauseWhenPrepared = false;
                        broadcastPaused();
                        player.stop();
                    } else {
                        _isPaused = false;
                        broadcastPlaying();
                        startNielsen();
                    }
                } else {
                    _isPaused = false;
                    player.stop();
                    broadcastStopped(false, false);
                }
                break;

            case RELEASED:
                _tritonPlayer = null;
                break;

            case STOPPED:
                if (_albumArtLinkRequest != null) {
                    _albumArtLinkRequest.cancel();
                }
                broadcastStopped(false, false);
                stopNielsen();
                break;
        }
    }

    /**
     * A track cue becomes a Song with artist, title and cover link and goes through onNewSong. An
     * ad cue with a VAST URL is broadcast as TRITON_AD. Any other cue, or an ad cue without a URL,
     * resets the session to generic stream metadata.
     */
    @Override
    public void onCuePointReceived(com.tritondigital.player.MediaPlayer player, Bundle cuePoint) {
        if (cuePoint == null) {
            Log.w(TAG, "TritonPlayer sent null cue point.");
        } else {
            String type = cuePoint.getString("cue_type");
            if (type == null) {
                type = "unknown";
            }
            switch (type) {
                case "track":
                    Song song = new Song(
                            cuePoint.getString("track_artist_name"),
                            cuePoint.getString("cue_title"),
                            cuePoint.getString("track_cover_url"),
                            _lastStreamId,
                            _lastStreamName
                    );
                    onNewSong(song);
                    break;

                case "ad":
                    String vastXmlUrl = cuePoint.getString("ad_vast_url");
                    if (!TextUtils.isEmpty(vastXmlUrl)) {
                        broadcastTritonAd(vastXmlUrl);
                        break;
                    } else {
                        broadcastMetadata(null);
                        break;
                    }

                default:
                    broadcastMetadata(null);
                    break;
            }
        }
    }

    public ImageLoader getImageLoader() {
        return _imageLoader;
    }

    /**
     * Handles hardware and session media keys. Only the first key-down of a press acts, so key-up
     * and auto-repeat events return false. Recognised keys return true even when nothing happens,
     * for example NEXT outside queue mode.
     */
    public boolean handleMediaKey(KeyEvent keyEvent) {
        if (keyEvent != null) {
            Log.d(TAG, "handleMediaKey: " + keyEvent.getKeyCode() +
                    (keyEvent.getAction() == KeyEvent.ACTION_DOWN ? " down" : " not down"));
        }
        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                keyEvent.getRepeatCount() == 0) {
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                // Toggle: a playing podcast pauses and a playing live stream stops, and a paused
                // stream resumes. Otherwise the last stream, if any, is replayed with its saved
                // settings.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (isPlaying()) {
                        if (_lastStreamType == StreamType.PODCAST) {
                            pause();
                        } else {
                            stop();
                        }
                        return true;
                    } else if (isPaused()) {
                        resume();
                        return true;
                    } else if (_lastStreamUrl != null) {
                        if (_lastStreamType == StreamType.TRITON) {
                            playTriton(Uri.parse(_lastStreamUrl), _lastStreamId, _lastStreamName,
                                    _lastStreamImageLink);
                        } else {
                            play(true, _lastStreamUrl, _lastStreamType, _lastStreamId,
                                    _lastStreamName, _lastStreamImageLink, _lastCaptureMetadata,
                                    _lastLoadAlbumArt, _lastMetadataDelimiter, _lastMetadataArtistFirst,
                                    _lastRequireMetaPattern, _lastIsAdtsStream, false);
                        }
                        return true;
                    }
                    return true;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (_lastStreamType == StreamType.PODCAST) {
                        pause();
                    } else {
                        stop();
                    }
                    return true;

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (isPaused()) {
                        resume();
                        return true;
                    } else if (_lastStreamUrl != null) {
                        if (_lastStreamType == StreamType.TRITON) {
                            playTriton(Uri.parse(_lastStreamUrl), _lastStreamId, _lastStreamName,
                                    _lastStreamImageLink);
                        } else {
                            play(true, _lastStreamUrl, _lastStreamType, _lastStreamId,
                                    _lastStreamName, _lastStreamImageLink, _lastCaptureMetadata,
                                    _lastLoadAlbumArt, _lastMetadataDelimiter, _lastMetadataArtistFirst,
                                    _lastRequireMetaPattern, _lastIsAdtsStream, false);
                        }
                        return true;
                    }
                    return true;

                // Skipping works only in queue mode and moves PlayQueue's position before
                // replaying.
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (_isPlayingQueue && _queue.hasNext()) {
                        _queue.moveToNext();
                        playQueue();
                    }
                    return true;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (_isPlayingQueue && _queue.hasPrevious()) {
                        _queue.moveToPrevious();
                        playQueue();
                    }
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns null when no session exists.
     */
    public MediaSessionCompat.Token getSessionToken() {
        return _mediaSession != null ? _mediaSession.getSessionToken() : null;
    }

    /**
     * Lets the app handle play-from-id, search and URI requests. When no delegate is set, or it
     * returns false, the default callback behavior applies.
     */
    public void setMediaSessionDelegate(MediaSessionDelegate delegate) {
        this._mediaSessionDelegate = delegate;
    }

    /**
     * When no stream is recorded, getStreamInfosFromCast tries to fill all _last* fields from the
     * media loaded on a connected receiver. The two getters below do the same.
     */
    public String getStreamUrl() {
        if (_lastStreamUrl == null) {
            getStreamInfosFromCast(); // do a lazy fill
        }
        return _lastStreamUrl;
    }

    public String getOriginalStreamUrl() {
        if (_lastStreamUrl == null) {
            getStreamInfosFromCast(); // do a lazy fill
        }
        return _originalStreamUrl;
    }

    public StreamType getStreamType() {
        if (_lastStreamUrl == null) {
            getStreamInfosFromCast(); // do a lazy fill
        }
        return _lastStreamType;
    }

    public Song getSong() {
        return _lastSong;
    }

    String getStreamName() {
        return _lastStreamName;
    }

    boolean isPlayingQueue() {
        return _isPlayingQueue;
    }

    /**
     * Cast status decides when a session is connected. On the device, buffering means a player
     * exists, no pause is pending or applied, and preparation is still under way.
     */
    public boolean isBuffering() {
        if (_castManager != null && _castManager.isConnected()) {
            return _castManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_BUFFERING;
        } else if (_pauseWhenPrepared || _isPaused || (_streamPlayer == null && _mediaPlayer == null && _tritonPlayer == null) || !_isPreparing) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A connected session is asked for the remote state, and a failed query counts as not playing.
     * Otherwise isNormalPlaying checks the device player.
     */
    public boolean isPlaying() {
        if (_castManager != null && _castManager.isConnected()) {
            boolean remotePlaying = false;
            try {
                remotePlaying = _castManager.isRemoteMediaPlaying();
            } catch (TransientNetworkDisconnectionException |
                    NoConnectionException e) {
                Log.e(TAG, "Exception checking if cast is playing: " + e.getMessage(), e);
            }
            return remotePlaying;
        } else {
            return isNormalPlaying();
        }
    }

    /**
     * Only API 14 through 20 set RemoteControlClient artwork. An immutable copy is passed, so
     * later changes to the caller's bitmap do not reach the client.
     */
    protected void newMetadataBitmap(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Object remoteControl = _mediaSession.getRemoteControlClient();
            if (remoteControl != null) {
                Log.d(TAG, "newMetadataBitmap");
                bitmap = bitmap.copy(bitmap.getConfig(), false);
                ((RemoteControlClient) remoteControl).editMetadata(false)
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap).apply();
            }
        }
    }

    /**
     * A pending or applied pause means not playing, and so does having no player and no
     * preparation. Preparation counts as playing, so controls act on a stream that is still
     * loading. Example: while a .pls link is being resolved, no player exists yet but this returns
     * true.
     */
    private boolean isNormalPlaying() {
        if (_pauseWhenPrepared || _isPaused || (!_isPreparing && _streamPlayer == null &&
                _mediaPlayer == null && _tritonPlayer == null)) {
            return false;
        } else {
            if (_isPreparing) {
                return true;
            } else {
                // Reaching here with _isPreparing false means at least one player field is
                // non-null, so the final TritonPlayer branch has a player to query.
                try {
                    if (_mediaPlayer != null) {
                        return _mediaPlayer.isPlaying();
                    } else if (_streamPlayer != null) {
                        return _streamPlayer.isPlaying();
                    } else {
                        return _tritonPlayer.getState() == com.tritondigital.player.MediaPlayer.State.PLAYING;
                    }
                } catch (IllegalStateException exception) {
                    Log.w(TAG, "IllegalStateException while checking if playing.", exception);
                    return false;
                }
            }
        }
    }

    /**
     * True when paused on the device, or when a connected receiver reports paused. A failed remote
     * query counts as not paused.
     */
    public boolean isPaused() {
        try {
            if (_isPaused || (_castManager != null && _castManager.isConnected() &&
                    _castManager.isRemoteMediaPaused())) {
                return true;
            }
        } catch (TransientNetworkDisconnectionException |
                NoConnectionException e) {
            Log.e(TAG, "Exception checking if cast is paused: " + e.getMessage(), e);
        }
        return false;
    }

    public boolean canRestart() {
        return _lastStreamUrl != null;
    }

    /**
     * Position in milliseconds from the receiver when a session is connected. Otherwise it comes
     * from MediaPlayer or StreamPlayer, and TritonPlayer or no player gives 0.
     */
    public int getCurrentPosition() {
        int position = 0;
        if (_castManager != null && _castManager.isConnected()) {
            try {
                position = (int) _castManager.getCurrentMediaPosition();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                Log.e(TAG, "Exception getting cast position: " + e.getMessage(), e);
            }
        } else {
           position = getNormalPosition();
        }
        return position;
    }

    private int getNormalPosition() {
        return _mediaPlayer != null ? _mediaPlayer.getCurrentPosition()
                : _streamPlayer != null ? _streamPlayer.getCurrentPosition() : 0;
    }

    /**
     * The duration comes from cast when connected, from StreamPlayer for live streams on API 16
     * and up, and from MediaPlayer otherwise. Device players report 0 while preparing, because
     * MediaPlayer may not be asked for a duration before it is prepared.
     */
    public int getDuration() {
        int duration = 0;
        if (_castManager != null && _castManager.isConnected()) {
            try {
                duration = (int) _castManager.getMediaDuration();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                Log.e(TAG, "Exception getting cast duration: " + e.getMessage(), e);
            }
        } else if (USE_STREAM_PLAYER && _lastStreamType == StreamType.LIVE_STREAM) {
            if (!_isPreparing && _streamPlayer != null) {
                duration = _streamPlayer.getDuration();
            }
        } else if (!_isPreparing && _mediaPlayer != null) {
            duration = _mediaPlayer.getDuration();
        }
        return duration;
    }

    /**
     * Seeks on the same target that getDuration reads. IllegalStateException from MediaPlayer is
     * logged, and the seek is dropped.
     */
    public void seekTo(int progress) {
        if (_castManager != null && _castManager.isConnected()) {
            try {
                _castManager.seek(progress);
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                Log.e(TAG, "Exception seeking with cast: " + e.getMessage(), e);
            }
        } else if (USE_STREAM_PLAYER && _lastStreamType == StreamType.LIVE_STREAM) {
            if (_streamPlayer != null) {
                _streamPlayer.seekTo(progress);
            }
        } else if (_mediaPlayer != null) {
            try {
                _mediaPlayer.seekTo(progress);
            } catch (IllegalStateException exception) {
                Log.e(TAG, "IllegalStateException while seeking to position.", exception);
            }
        }
    }

    /**
     * Applies one gain to every live device player. Focus ducking uses 0.1, and the restore uses
     * 1.0.
     */
    public void setVolume(float gain) {
        if (_mediaPlayer != null) {
            _mediaPlayer.setVolume(gain, gain);
        }
        if (_streamPlayer != null) {
            _streamPlayer.setVolume(gain);
        }
        if (_tritonPlayer != null) {
            _tritonPlayer.setVolume(gain);
        }
    }

    /**
     * Saves the choice and echoes it back as a QUEUE_AUTOPLAY_ON or QUEUE_AUTOPLAY_OFF local
     * broadcast.
     */
    private void setQueueAutoplay(boolean isAutoplay) {
        _queueAutoplay = isAutoplay;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean("queue_autoplay", isAutoplay).apply();
        broadcastQueueAutoPlay();
    }

    private void broadcastQueueAutoPlay() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                _queueAutoplay ? "com.quavaren.media.QUEUE_AUTOPLAY_ON" :
                    "com.quavaren.media.QUEUE_AUTOPLAY_OFF"));
    }

    /**
     * Releases what onCreate and playback acquired, and is called from onDestroy.
     */
    private void cleanup() {
        if (_castManager != null) {
            _castManager.removeVideoCastConsumer(_castConsumer);
        }
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        _handler.removeCallbacks(_customMetadataHandler);
        if (_customMetadataRequest != null) {
            _customMetadataRequest.cancel();
        }
        unregisterReceiver(_noisyAudioStreamReceiver);
        // Resetting before unregistering removes the connection timeout and clears the restart
        // flag, so no delayed restart runs after destruction.
        _connectivityActionReceiver.reset();
        unregisterReceiver(_connectivityActionReceiver);
        _mediaSession.release();
        if (_tritonPlayer != null) {
            _tritonPlayer.release();
            _tritonPlayer = null;
        }
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_streamPlayer != null) {
            _streamPlayer.release();
            _streamPlayer = null;
        }
        if (_proxy != null) {
            _proxy.stop();
            _proxy = null;
        }
        stopNielsen();

        if (_nielsen != null) {
            _nielsen.close();
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (USE_MEDIA_BUTTONS) {
            audioManager.unregisterMediaButtonEventReceiver(_mediaEventReceiver);
        }
        // Focus is marked as lost only when the abandon request succeeds.
        if (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _hasAudioFocus = false;
        }

        if (_mediaNotificationManager != null) {
            _mediaNotificationManager.stopNotification();
        }
    }

    /**
     * Restarts live streams across network changes. If a stream other than a podcast is playing on
     * the device and the network type changes, the stream is stopped and restarted 250 ms later.
     * If connectivity is lost, it is stopped and the receiver waits up to 10 s for a connection,
     * restarting once one appears or giving up with a stopped broadcast. Podcasts are left alone.
     */
    private class ConnectivityActionReceiver extends BroadcastReceiver {

        private ConnectivityManager _connectivityManager;
        /**
         * -1 is stored when there is no active network. It is updated after every broadcast, so
         * each type change is judged against the previous broadcast.
         */
        private int _lastNetworkType = -1;
        /**
         * True between a network-triggered stop and the restart or timeout. While it is set,
         * stopNormal and onCompletion hold back stopped broadcasts, and updatePlaybackState still
         * reports a playing state.
         */
        private boolean _wasPlayingBeforeNetworkAction = false;

        public boolean wasPlayingBeforeNetworkAction() {
            return _wasPlayingBeforeNetworkAction;
        }

        /**
         * Timeout after 10 s without a connection: it abandons the restart and tells listeners
         * that playback stopped.
         */
        private Runnable _clearRestartRunnable = new Runnable() {
            @Override
            public void run() {
                _wasPlayingBeforeNetworkAction = false;
                broadcastStopped(false, false);
            }
        };

        /**
         * Called by play, playTriton, user stop and pause commands and cleanup, so an explicit
         * command overrides any network-triggered restart.
         */
        public void reset() {
            _handler.removeCallbacks(_clearRestartRunnable);
            _wasPlayingBeforeNetworkAction = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (_connectivityManager == null) {
                _connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            }

            NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();

            // A restart is pending: the first broadcast that shows a connected network cancels the
            // timeout and restarts at once.
            if (_wasPlayingBeforeNetworkAction) {
                if (networkInfo != null && networkInfo.isConnected()) {
                    _handler.removeCallbacks(_clearRestartRunnable);
                    _wasPlayingBeforeNetworkAction = false;
                    restartLastStream();
                }
            } else if (_lastStreamType != StreamType.PODCAST && isNormalPlaying()) {
                if (networkInfo != null && networkInfo.isConnected()) {
                    // An unchanged type means no switch happened. Going from Wi-Fi to mobile
                    // changes the type and forces a restart over the new network.
                    if (networkInfo.getType() != _lastNetworkType) {
                        _wasPlayingBeforeNetworkAction = true;
                        // Because the flag is already set, stop() sends no stopped broadcast when
                        // the player is not preparing, and BUFFERING is sent instead.
                        stop();
                        broadcastBuffering();
                        // The flag stays true until restartLastStream() reaches play() or
                        // playTriton(), which call reset(); a reset before then cancels the restart.
                        _handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (_wasPlayingBeforeNetworkAction) {
                                    restartLastStream();
                                }
                            }
                        }, 250);
                    }
                } else {
                    _wasPlayingBeforeNetworkAction = true;
                    stop();
                    _handler.postDelayed(_clearRestartRunnable, 10000);
                    broadcastBuffering();
                }
            }

            _lastNetworkType = networkInfo != null ? networkInfo.getType() : -1;
        }
    }

    /**
     * Reports play start only for LIVE_STREAM and TRITON with an SDK configured. It sends the
     * channel name, then the stored metadata, then starts a 2 s playhead ticker if none is
     * running.
     */
    private void startNielsen() {
        if ((_lastStreamType == StreamType.LIVE_STREAM || _lastStreamType == StreamType.TRITON) && _nielsen != null) {
            Log.d(TAG, "Nielsen - startNielsen");
            try {
                _nielsen.play(new JSONObject().put("channelName", _lastStreamName));
                _nielsen.loadMetadata(_nielsenMetadata);
                if (_playerPositionUpdaterThread == null) {
                    _playerPositionUpdaterThread = new PlayerPositionUpdaterThread();
                    _playerPositionUpdaterThread.start();
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException creating channel info object: " + e.getMessage(), e);
            }
        }
    }

    /**
     * The ticker is stopped for every stream type, but the SDK stop is sent only for live and
     * Triton streams, matching startNielsen.
     */
    private void stopNielsen() {
        if (_playerPositionUpdaterThread != null) {
            _playerPositionUpdaterThread.interrupt();
            _playerPositionUpdaterThread = null;
        }
        if ((_lastStreamType == StreamType.LIVE_STREAM || _lastStreamType == StreamType.TRITON) && _nielsen != null) {
            Log.d(TAG, "Nielsen - stopNielsen");
            _nielsen.stop();
        }
    }

    /**
     * The metadata JSON is replaced on each call. The SDK instance is rebuilt only when the app
     * info string differs from the last one, after the old instance is stopped and closed. A JSON
     * parse failure closes the SDK, and a null argument clears everything.
     */
    private void initializeNielsen(String appInfo, String metadata) {
        if (appInfo != null && metadata != null) {
            try {
                _nielsenMetadata = new JSONObject(metadata);
                if (_nielsen == null || !appInfo.equals(_nielsenAppInfo)) {
                    if (_nielsen != null) {
                        stopNielsen();
                        _nielsen.close();
                    }
                    Log.d(TAG, "Nielsen - initializeNielsen");
                    _nielsenAppInfo = appInfo;
                    _nielsen = new AppSdk(this, new JSONObject(appInfo), null);
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException creating Nielsen metadata or app info: " + e.getMessage(), e);
                if (_nielsen != null) {
                    stopNielsen();
                    _nielsen.close();
                    _nielsen = null;
                }
            }
        } else {
            clearNielsen();
        }
    }

    /**
     * Forgets both Nielsen strings and closes the SDK. The ticker thread also exits on its next
     * loop once _nielsen is null.
     */
    private void clearNielsen() {
        _nielsenAppInfo = null;
        _nielsenMetadata = null;
        if (_nielsen != null) {
            stopNielsen();
            _nielsen.close();
            _nielsen = null;
        }
    }

    /**
     * Plays the current queue item as a PODCAST without metadata capture. A downloaded item plays
     * from its file, and its media link is kept for casting; otherwise the media link streams
     * directly. An empty queue leaves queue mode.
     */
    private void playQueue() {
        _isPlayingQueue = true;
        if (_queue == null) {
            _queue = PlayQueue.getInstance();
        }
        QueueItem item = _queue.current();
        if (item != null) {
            if (TextUtils.isEmpty(item.getFileUri())) {
                _originalRemoteUrl = null;
                play(true, item.getMediaLink(), StreamType.PODCAST, 0, item.getName(),
                        item.getImageLink(), false, false, null, false, null, false, true);
            } else {
                _originalRemoteUrl = item.getMediaLink();
                play(true, item.getFileUri(), StreamType.PODCAST, 0, item.getName(),
                        item.getImageLink(), false, false, null, false, null, false, true);
            }
        } else {
            _isPlayingQueue = false;
        }
    }

    /**
     * Starts a TritonPlayer for the station URI. Triton streams are not cast, so a connected
     * session is stopped and disconnected first. If the same station is already connecting or
     * playing, only the matching broadcast is repeated; any other existing Triton player is
     * released. A refused focus request aborts with a stopped-with-error broadcast.
     */
    private void playTriton(Uri station, int streamId, String streamName, String streamImageLink) {
        _connectivityActionReceiver.reset();
        if (_castManager != null && _castManager.isConnected()) {
            try {
                if (_castManager.isRemoteMediaPlaying()) {
                    _castManager.stop();
                }
            } catch (TransientNetworkDisconnectionException | NoConnectionException | CastException e) {
                Log.e(TAG, "Exception while stopping cast for Triton Player: " + e.getMessage(), e);
            }
            _castManager.disconnect();
            Toast.makeText(this, R.string.mediaplayer_stream_not_supported_on_cast, Toast.LENGTH_LONG).show();
        }

        // Starting Triton ends any custom feed polling and any pending pause.
        _customMetadataUrl = null;

        _pauseWhenPrepared = false;
        _isPaused = false;

        // MediaPlayer and StreamPlayer are released because Triton plays through its own player.
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }

        if (_streamPlayer != null) {
            _streamPlayer.release();
            _streamPlayer = null;
        }

        Bundle stationBundle = createStationBundle(station);
        if (_tritonPlayer != null) {
            // equalBundles compares the newly built station bundle with the player's own,
            // including the nested banner bundle.
            if (equalBundles(stationBundle, _tritonPlayer.getStation())) {
                switch (_tritonPlayer.getState()) {
                    case CONNECTING:
                        broadcastBuffering();
                        return;

                    case PLAYING:
                        broadcastPlaying();
                        return;
                }
            }
            _tritonPlayer.release();
        }

        // The song state resets only when a new Triton player is created. A repeated request for
        // the same connecting or playing station returns above and keeps the song state.
        _lastMetadata = null;
        _lastSong = null;

        if (!_hasAudioFocus) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (USE_MEDIA_BUTTONS) {
                audioManager.registerMediaButtonEventReceiver(_mediaEventReceiver);
            }
            if (audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                _hasAudioFocus = true;
            } else {
                Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed, Toast.LENGTH_LONG).show();
                broadcastStopped(false, true);
                return;
            }
        }

        _tritonPlayer = new TritonPlayer(this, stationBundle);
        _tritonPlayer.setOnCuePointReceivedListener(this);
        _tritonPlayer.setOnMediaPlayerStateChangedListener(this);

        // Triton has no separate resolved URL, so both fields hold the station URI string, which
        // restartLastStream parses back.
        _originalStreamUrl = _lastStreamUrl = station.toString();
        _lastStreamId = streamId;
        _lastStreamName = streamName;
        _lastStreamImageLink = streamImageLink;
        _lastStreamType = StreamType.TRITON;

        // Set so that isPlaying reports true until TritonPlayer reports PLAYING or an error.
        _isPreparing = true;
        _isCancelled = false;

        // Generic stream metadata shows until the first track cue arrives.
        _mediaSession.setMetadata(buildGenericMetadata());

        if (!_mediaSession.isActive()) {
            _mediaSession.setActive(true);
        }

        _tritonPlayer.play();
        broadcastBuffering();
    }

    /**
     * Main entry for non-Triton playback. It returns early when the same stream is already
     * preparing or playing. It resolves .pls and .m3u links in the background and calls itself
     * with the result. It hands off to cast when allowed and connected; otherwise it requests
     * focus, builds a fresh player, optionally routes the URL through the metadata proxy, and
     * starts preparation. isOriginalStreamUrl is true for new requests and false for replays and
     * playlist recursion.
     */
    private void play(final boolean checkCast, final String streamUrl, final StreamType streamType, final int streamId,
                      final String streamName, final String streamImageLink, final boolean captureMetadata,
                      final boolean loadAlbumArt, final String metadataDelimiter,
                      final boolean isArtistFirst, final Pattern requireMetaPattern,
                      final boolean isAdtsStream, final boolean isOriginalStreamUrl) {
        _connectivityActionReceiver.reset();

        // Clearing both pause flags first means a play request ends any pending pause.
        _pauseWhenPrepared = false;
        _isPaused = false;

        // The new URL is compared with both the requested and the resolved URL, so asking for a
        // .pls link again matches the stream it resolved to. A match that is preparing or playing
        // only repeats its status broadcast. A paused or stopped match falls through and is
        // rebuilt.
        if ((_mediaPlayer != null || _streamPlayer != null) && _lastStreamUrl != null &&
                (_originalStreamUrl.equals(streamUrl) ||
                _lastStreamUrl.equals(streamUrl))) {
            // Restarts the custom feed poll for the matching stream before returning.
            if (streamType == StreamType.LIVE_STREAM && useCustomMetadataHandler(streamUrl)) {
                startCustomMetadataHandler(streamUrl);
            }
            if (_isPreparing) {
                broadcastBuffering();
                return;
            } else {
                try {
                    if ((_mediaPlayer != null && _mediaPlayer.isPlaying())
                            || (_streamPlayer != null && _streamPlayer.isPlaying())) {
                        broadcastPlaying();
                        return;
                    }
                } catch (IllegalStateException exception) {
                    Log.w(TAG, "IllegalStateException while checking if stream should play.", exception);
                }
            }
        }

        // The request is new from here on: feed polling is abandoned and the previous song is
        // forgotten.
        _customMetadataUrl = null;

        _lastMetadata = "";
        _lastSong = null;

        // Nielsen stops for the old stream, and startNielsen runs again once the new player
        // reports playing.
        stopNielsen();
        if (isOriginalStreamUrl) {
            _originalStreamUrl = streamUrl;
        }
        _lastStreamUrl = streamUrl;
        _lastStreamId = streamId;
        _lastStreamName = streamName;
        _lastStreamImageLink = streamImageLink;
        _lastStreamType = streamType;
        _lastMetadataDelimiter = metadataDelimiter;
        _lastMetadataArtistFirst = isArtistFirst;
        _lastRequireMetaPattern = requireMetaPattern;
        _lastCaptureMetadata = captureMetadata;
        _lastLoadAlbumArt = loadAlbumArt;
        _lastIsAdtsStream = isAdtsStream;
        // Preparation starts before any player exists, so isPlaying reports true during the
        // playlist lookups below.
        _isPreparing = true;
        _isCancelled = false;

        _mediaSession.setMetadata(buildGenericMetadata());

        if (!_mediaSession.isActive()) {
            _mediaSession.setActive(true);
        }

        if (streamUrl.contains(".pls")) {
            new LoadPlsTask() {
                @Override
                protected void onPostExecute(String retval) {
                    if (!_isCancelled) {
                        play(checkCast, retval, streamType, streamId, streamName, streamImageLink,
                                captureMetadata, loadAlbumArt, metadataDelimiter, isArtistFirst,
                                requireMetaPattern, isAdtsStream, false);
                    }
                }
            }.execute(streamUrl);
        } else if (streamUrl.contains(".m3u")) {
            new LoadM3uTask() {
                @Override
                protected void onPostExecute(String retval) {
                    if (!_isCancelled) {
                        play(checkCast, retval, streamType, streamId, streamName, streamImageLink,
                                captureMetadata, loadAlbumArt, metadataDelimiter, isArtistFirst,
                                requireMetaPattern, isAdtsStream, false);
                    }
                }
            }.execute(streamUrl);
        } else {
            // Only callers that pass checkCast true hand off to a connected receiver. The cast
            // disconnect passes false so that playback starts on the device.
            if (checkCast && _castManager != null && _castManager.isConnected()) {
                playCast(true);
            } else {
                if (!_hasAudioFocus) {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (USE_MEDIA_BUTTONS) {
                        audioManager.registerMediaButtonEventReceiver(_mediaEventReceiver);
                    }
                    if (audioManager.requestAudioFocus(this,
                            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        _hasAudioFocus = true;
                    } else {
                        Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed, Toast.LENGTH_LONG).show();
                        broadcastStopped(false, true);
                        return;
                    }
                }

                // Releases any previous player and builds the one for this type. It also clears
                // _isPreparing, which is why the flag is set again right after.
                initializeMediaPlayer(streamType);

                _isPreparing = true;

                String url = streamUrl;
                // Metadata source: links that use the custom feed poll it, ADTS streams report
                // through StreamPlayer's listener, and every other stream goes through the local
                // proxy.
                if (captureMetadata) {
                    if (streamType == StreamType.LIVE_STREAM && useCustomMetadataHandler(streamUrl)) {
                        startCustomMetadataHandler(streamUrl);
                    } else if (!isAdtsStream) {
                        // Use metadata proxy
                        try {
                            if (_proxy == null) {
                                _proxy = MetadataStreamProxy.newInstance(this);
                                _proxy.start();
                            } else if (!_proxy.isAlive()) {
                                _proxy.stop();
                                _proxy.start();
                            }
                            url = String.format(Locale.US, "http://127.0.0.1:%d/%s",
                                    _proxy.getListeningPort(), streamUrl);
                        } catch (IOException exception) {
                            Log.e(TAG, "Unable to start proxy: " + exception.getMessage(), exception);
                        }
                    }
                }

                // StreamPlayer gets this service as its metadata listener only when capture is on.
                // It starts at once and reports through onBuffering and onPlaying.
                if (USE_STREAM_PLAYER && streamType == StreamType.LIVE_STREAM) {
                    _streamPlayer.setDataSource(url, isAdtsStream, captureMetadata ? this : null);
                    _streamPlayer.play();
                } else {
                    try {
                        _mediaPlayer.setDataSource(url);
                        _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        _mediaPlayer.setLooping(false);
                        _mediaPlayer.prepareAsync();
                    } catch (IOException exception) {
                        Log.e(TAG, "IOException while starting media player: " + exception.getMessage(), exception);
                        // _isPreparing is cleared before the broadcast so the session state reads
                        // as stopped.
                        _isPreparing = false;
                        broadcastStopped(false, true);
                        return;
                    }
                }
            }
        }

        // Sent on every path that reaches here, including the cast hand-off and pending playlist
        // lookups.
        broadcastBuffering();
    }

    /**
     * Records a stream's settings and resolves .pls and .m3u links the same way play() does. It
     * creates no player, requests no focus and leaves _isPreparing unchanged. The stored state is
     * what restartLastStream, media keys and the session play command later use.
     */
    private void initializeOnly(final String streamUrl, final StreamType streamType, final int streamId,
                      final String streamName, final String streamImageLink, final boolean captureMetadata,
                      final boolean loadAlbumArt, final String metadataDelimiter,
                      final boolean isArtistFirst, final Pattern requireMetaPattern,
                      final boolean isAdtsStream, final boolean isOriginalStreamUrl) {
        _connectivityActionReceiver.reset();

        _pauseWhenPrepared = false;
        _isPaused = false;

        _customMetadataUrl = null;

        _lastMetadata = "";
        _lastSong = null;

        stopNielsen();
        if (isOriginalStreamUrl) {
            _originalStreamUrl = streamUrl;
        }
        _lastStreamUrl = streamUrl;
        _lastStreamId = streamId;
        _lastStreamName = streamName;
        _lastStreamImageLink = streamImageLink;
        _lastStreamType = streamType;
        _lastMetadataDelimiter = metadataDelimiter;
        _lastMetadataArtistFirst = isArtistFirst;
        _lastRequireMetaPattern = requireMetaPattern;
        _lastCaptureMetadata = captureMetadata;
        _lastLoadAlbumArt = loadAlbumArt;
        _lastIsAdtsStream = isAdtsStream;

        _isCancelled = false;

        _mediaSession.setMetadata(buildGenericMetadata());

        if (!_mediaSession.isActive()) {
            _mediaSession.setActive(true);
        }

        if (streamUrl.contains(".pls")) {
            new LoadPlsTask() {
                @Override
                protected void onPostExecute(String retval) {
                    if (!_isCancelled) {
                        initializeOnly(retval, streamType, streamId, streamName, streamImageLink,
                                captureMetadata, loadAlbumArt, metadataDelimiter, isArtistFirst,
                                requireMetaPattern, isAdtsStream, false);
                    }
                }
            }.execute(streamUrl);
        } else if (streamUrl.contains(".m3u")) {
            new LoadM3uTask() {
                @Override
                protected void onPostExecute(String retval) {
                    if (!_isCancelled) {
                        initializeOnly(retval, streamType, streamId, streamName, streamImageLink,
                                captureMetadata, loadAlbumArt, metadataDelimiter, isArtistFirst,
                                requireMetaPattern, isAdtsStream, false);
                    }
                }
            }.execute(streamUrl);
        }
    }

    /**
     * Stops remote playback when a session is connected, and always tears down device playback as
     * a fresh stop. That broadcasts stopped unless a network restart is pending.
     */
    private void stop() {
        if (_castManager != null && _castManager.isConnected()) {
            stopCast();
        }
        stopNormal(true);
    }

    /**
     * Ends device playback. During preparation, the player is swapped for a fresh idle one, and
     * _isCancelled is set afterwards because initializeMediaPlayer clears it; pending playlist
     * tasks and prepare callbacks then stand down. Otherwise every player is stopped and released.
     * isFreshStream false, used for hand-off to cast, skips that branch's stopped broadcast.
     */
    private void stopNormal(boolean isFreshStream) {
        _customMetadataUrl = null;

        _isPaused = false;

        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        if (_isPreparing) {
            initializeMediaPlayer(_lastStreamType);
            _isCancelled = true;
            broadcastStopped(false, false);
        } else {
            try {
                if (_tritonPlayer != null) {
                    _tritonPlayer.stop();
                    _tritonPlayer.release();
                    _tritonPlayer = null;
                }
                if (_mediaPlayer != null) {
                    _mediaPlayer.stop();
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                }
                if (_streamPlayer != null) {
                    _streamPlayer.stop();
                    _streamPlayer.release();
                    _streamPlayer = null;
                }
            } catch (IllegalStateException exception) {
                Log.e(TAG, "IllegalStateException while stopping stream.", exception);
            }
            _lastMetadata = "";
            _lastSong = null;
            if (isFreshStream && !_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                broadcastStopped(false, false);
            }
            stopNielsen();
        }
    }

    /**
     * Pauses cast when connected. On the device, a live stream on API 16 and up with no
     * StreamPlayer yet is ignored. During preparation the pause is deferred; otherwise every
     * player is paused, with Triton stopped instead.
     */
    private void pause() {
        if (_castManager != null && _castManager.isConnected()) {
            pauseCast();
        } else if (!USE_STREAM_PLAYER || _lastStreamType != StreamType.LIVE_STREAM || _streamPlayer != null) {
            if (_isPreparing) {
                // Still preparing, so pause once it is ready
                _pauseWhenPrepared = true;
                _isPaused = true;
            } else {
                try {
                    if (_tritonPlayer != null) {
                        _tritonPlayer.stop();
                    }
                    if (_mediaPlayer != null) {
                        _mediaPlayer.pause();
                    }
                    if (_streamPlayer != null) {
                        _streamPlayer.pause();
                    }
                    _isPaused = true;
                    broadcastPaused();
                } catch (IllegalStateException exception) {
                    Log.e(TAG, "IllegalStateException while pausing stream.", exception);
                    _isPaused = false;
                }
                // Nielsen is stopped even if pausing threw.
                stopNielsen();
            }
        }
    }

    /**
     * Resumes cast, or on the device reacquires focus if needed and restarts each existing player.
     * During preparation, clearing the pause flags is enough, because the prepared callbacks then
     * start playback.
     */
    private void resume() {
        if (_castManager != null && _castManager.isConnected()) {
            resumeCast();
        } else {
            if (!_hasAudioFocus) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (USE_MEDIA_BUTTONS) {
                    audioManager.registerMediaButtonEventReceiver(_mediaEventReceiver);
                }
                if (audioManager.requestAudioFocus(this,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    _hasAudioFocus = true;
                } else {
                    Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            _pauseWhenPrepared = false;
            _isPaused = false;
            if (!_isPreparing && (!USE_STREAM_PLAYER || _lastStreamType != StreamType.LIVE_STREAM || _streamPlayer != null)) {
                try {
                    if (_tritonPlayer != null) {
                        _tritonPlayer.play();
                    }
                    if (_mediaPlayer != null) {
                        _mediaPlayer.start();
                    }
                    if (_streamPlayer != null) {
                        _streamPlayer.resume();
                    }
                    broadcastPlaying();
                    startNielsen();
                } catch (IllegalStateException exception) {
                    Log.e(TAG, "IllegalStateException while resuming stream.", exception);
                    broadcastStopped(false, true);
                }
            }
        }
    }

    /**
     * Handles ERROR intents: podcasts keep their position by pausing, and other types stop. The
     * session then shows STATE_ERROR with the message.
     */
    private void error(String errorMessage) {
        if (_lastStreamType == StreamType.PODCAST) {
            pause();
        } else {
            stop();
        }
        setErrorPlaybackState(errorMessage);
    }

    /**
     * Replays the stored stream with checkCast true, so a connected receiver takes it. It does
     * nothing before any stream was recorded.
     */
    private void restartLastStream() {
        if (_lastStreamUrl != null) {
            if (_lastStreamType == StreamType.TRITON) {
                playTriton(Uri.parse(_lastStreamUrl), _lastStreamId, _lastStreamName,
                        _lastStreamImageLink);
            } else {
                play(true, _lastStreamUrl, _lastStreamType, _lastStreamId, _lastStreamName,
                        _lastStreamImageLink, _lastCaptureMetadata, _lastLoadAlbumArt, _lastMetadataDelimiter,
                        _lastMetadataArtistFirst, _lastRequireMetaPattern, _lastIsAdtsStream, false);
            }
        }
    }

    /**
     * Remembers the song for getSong and stores it in SongManager's history, keyed by stream id
     * when it is non-zero and by stream name otherwise.
     */
    private void addToPlaylist(Song song) {
        _lastSong = song;
        if (_songManager != null) {
            Log.d(TAG, "Adding " + song.getByLine() + " to play list.");
            if (_lastStreamId != 0) {
                _songManager.addToPlaylist(_lastStreamId, song);
            } else {
                _songManager.addToPlaylist(_lastStreamName, song);
            }
        }
    }

    /**
     * Placeholder session metadata: the app label as title, the formatted stream name as subtitle,
     * and the stream image if there is one.
     */
    private MediaMetadataCompat buildGenericMetadata() {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
                        getString(getApplicationInfo().labelRes))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                        getString(R.string.mediaplayer_notification_format, _lastStreamName));
        if (!TextUtils.isEmpty(_lastStreamImageLink)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, _lastStreamImageLink);
        }
        return builder.build();
    }

    /**
     * Each status broadcast first refreshes the session playback state and then sends a local
     * intent carrying the requested URL, name and type, plus the queue position in queue mode.
     */
    private void broadcastBuffering() {
        Log.d(TAG, "broadcastBuffering");

        updatePlaybackState();

        Intent broadcastIntent = new Intent("com.quavaren.media.BUFFERING")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null);

        if (_isPlayingQueue) {
            broadcastIntent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void broadcastBufferingUpdate(int percent) {
        Intent broadcastIntent = new Intent("com.quavaren.media.BUFFERING_UPDATE")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.BUFFERING_PERCENT", percent)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null);

        if (_isPlayingQueue) {
            broadcastIntent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaying() {
        Log.d(TAG, "broadcastPlaying");

        updatePlaybackState();

        Intent broadcastIntent = new Intent("com.quavaren.media.PLAYING")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null);

        if (_isPlayingQueue) {
            broadcastIntent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void broadcastStopped(boolean wasComplete, boolean wasError) {
        Log.d(TAG, "broadcastStopped");

        // Also cancels any scheduled feed poll, so polling stops together with playback.
        _handler.removeCallbacks(_customMetadataHandler);

        updatePlaybackState();

        Intent broadcastIntent = new Intent("com.quavaren.media.STOPPED")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra("com.quavaren.media.WAS_COMPLETED", wasComplete)
                .putExtra("com.quavaren.media.WAS_ERROR", wasError);

        if (_isPlayingQueue) {
            broadcastIntent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void broadcastPaused() {
        Log.d(TAG, "broadcastPaused");

        updatePlaybackState();

        Intent broadcastIntent = new Intent("com.quavaren.media.PAUSED")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null);

        if (_isPlayingQueue) {
            broadcastIntent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * A null song republishes generic metadata and sends NEW_SONG with a null SONG extra.
     */
    private void broadcastMetadata(Song song) {
        Log.d(TAG, "broadcastMetadata");

        if (song != null) {
            MediaMetadataCompat.Builder mediaMetadataBuilder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.getStreamName())
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.getArtistName())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.getTitle());
            if (!TextUtils.isEmpty(song.getImageLink())) {
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, song.getImageLink());
            }
            _mediaSession.setMetadata(mediaMetadataBuilder.build());
        } else {
            _mediaSession.setMetadata(buildGenericMetadata());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quavaren.media.NEW_SONG")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra("com.quavaren.media.SONG", song));
    }

    /**
     * Publishes the ad's VAST URL and leaves the session metadata as it is.
     */
    private void broadcastTritonAd(String vastXmlUrl) {
        Log.d(TAG, "broadcastTritonAd");

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.quavaren.media.TRITON_AD")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra("com.quavaren.media.TRITON_AD_URL", vastXmlUrl));
    }

    /**
     * First cancels any older album-art lookup. A song without an image goes to album-art lookup
     * when enabled, then to TuneGenie when a link is set, and finally to the history and a
     * broadcast. A null song clears the metadata at once.
     */
    private void onNewSong(final Song song) {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        if (song != null) {
            if (_lastLoadAlbumArt && TextUtils.isEmpty(song.getImageLink())) {
                _albumArtLinkRequest = new AlbumArtLinkRequest(song, MediaService.this,
                        MediaService.this);
                _requestQueue.add(_albumArtLinkRequest);
            } else {
                if (!TextUtils.isEmpty(_lastTuneGenieLink)) {
                    getTuneGenieInfo(song);
                } else {
                    addToPlaylist(song);
                    broadcastMetadata(song);
                }
            }
        } else {
            broadcastMetadata(null);
        }
    }

    /**
     * One TuneGenie lookup runs at a time, and a newer song cancels the older lookup's current
     * request.
     */
    private void getTuneGenieInfo(final Song song) {
        if (_tuneGenieRequest != null) {
            _tuneGenieRequest.cancel();
        }
        _tuneGenieRequest = new TuneGenieRequest(song);
        _tuneGenieRequest.add();
    }

    /**
     * BIND_AUTO_CREATE starts the companion if needed. Once connected, it receives a reference to
     * this service.
     */
    private void initializeCompanionService(MediaCompanionApplication application) {
        _companionServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                _companionService = ((MediaCompanionService.MediaCompanionBinder) service).getCompanionService();
                _companionService.onBoundToMediaService(MediaService.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                _companionService = null;
            }
        };

        bindService(application.getMediaCompanionIntent(), _companionServiceConnection, BIND_AUTO_CREATE);
    }

    private void initializeCasting() {
        if (getApplication() instanceof QuavarenCastApplication) {
            Log.d(TAG, "Initialize Casting");
            // The consumer added here is removed again in cleanup.
            _castManager = QuavarenCastManager.getInstance();
            _castManager.addVideoCastConsumer(_castConsumer);
        } else {
            Log.d(TAG, "Not Initializing Casting");
        }
    }

    /**
     * Moves playback to the receiver: every device player is released and the device flags are
     * reset. The stored stream is loaded at _castStartupPosition, which is then cleared whether or
     * not loading succeeded.
     */
    private void playCast(boolean startPlaying) {
        if (_tritonPlayer != null) {
            _tritonPlayer.release();
            _tritonPlayer = null;
        }
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_streamPlayer != null) {
            _streamPlayer.release();
            _streamPlayer = null;
        }

        _isPaused = false;
        _isCancelled = false;
        _isPreparing = false;
        _lastMetadata = "";
        _lastSong = null;

        try {
            MediaInfo mediaInfo = buildStreamMediaInfo();
            _castManager.loadMedia(mediaInfo, startPlaying, _castStartupPosition);
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            Log.e(TAG, "Exception loading cast media: " + e.getMessage(), e);
        }
        _castStartupPosition = 0;
    }

    private void stopCast() {
        try {
            // Sends a stop only when the receiver reports it is playing.
            if (_castManager.isRemoteMediaPlaying()) {
                _castManager.stop();
            }
        } catch (CastException | TransientNetworkDisconnectionException |
                NoConnectionException e) {
            Log.e(TAG, "Exception stopping cast playback: " + e.getMessage(), e);
        }
    }

    /**
     * When nothing is loaded remotely, the stream is loaded in the paused state instead. This is
     * how a stream paused on the device moves to cast.
     */
    private void pauseCast() {
        try {
            if (_castManager.isRemoteMediaLoaded()) {
                Log.d(TAG, "remote media loaded");
                _castManager.pause();
            } else {
                playCast(false);
            }
        } catch (TransientNetworkDisconnectionException |
                CastException |
                NoConnectionException e) {
            Log.e(TAG, "Exception pausing cast playback: " + e.getMessage(), e);
        }
    }

    /**
     * When nothing is loaded remotely, the stream is loaded and started.
     */
    private void resumeCast() {
        try {
            if (_castManager.isRemoteMediaLoaded()) {
                _castManager.play();
            } else {
                playCast(true);
            }
        } catch (CastException |
                TransientNetworkDisconnectionException |
                NoConnectionException e) {
            Log.e(TAG, "Exception resuming cast playback: " + e.getMessage(), e);
        }
    }

    /**
     * Turns remote player status into device flags and broadcasts. When no stream is known here,
     * details are first read from the receiver, and without them nothing is broadcast. Idle clears
     * _wasCasting, so a later disconnect does not restart playback on the device. An idle reason
     * of FINISHED is reported as completed.
     */
    private void updateCastPlaybackState() {
        if (_lastStreamUrl != null || getStreamInfosFromCast()) {
            int playbackStatus = _castManager.getPlaybackStatus();
            int idleReason = _castManager.getIdleReason();
            switch (playbackStatus) {
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    Log.d(TAG, "onRemoteMediaPlayerStatusUpdated: buffering");
                    _wasCasting = true;
                    _wasCompleted = false;
                    broadcastBuffering();
                    break;

                case MediaStatus.PLAYER_STATE_IDLE:
                    _wasCasting = false;
                    _wasCompleted = idleReason == MediaStatus.IDLE_REASON_FINISHED;
                    Log.d(TAG, "onRemoteMediaPlayerStatusUpdated: idle" +
                            (_wasCompleted ? " (finished)" : ""));
                    broadcastStopped(idleReason == MediaStatus.IDLE_REASON_FINISHED, false);
                    break;

                case MediaStatus.PLAYER_STATE_PAUSED:
                    Log.d(TAG, "onRemoteMediaPlayerStatusUpdated: paused");
                    _wasCasting = true;
                    _wasCompleted = false;
                    broadcastPaused();
                    break;

                case MediaStatus.PLAYER_STATE_PLAYING:
                    Log.d(TAG, "onRemoteMediaPlayerStatusUpdated: playing");
                    _wasCasting = true;
                    _wasCompleted = false;
                    broadcastPlaying();
                    break;

                default:
                    Log.d(TAG, "onRemoteMediaPlayerStatusUpdated unknown state: " + playbackStatus);
                    _wasCasting = false;
                    _wasCompleted = false;
                    break;
            }
        }
    }

    /**
     * Reverse of buildCustomCastData: it reads the content id, title, first image and JSON custom
     * data back into the _last* fields. A missing required key throws JSONException, which is
     * logged and makes it return false.
     */
    private boolean getStreamInfosFromCast() {
        if (_castManager != null) {
            boolean isConnected = _castManager.isConnected();
            try {
                if (isConnected) {
                    MediaInfo mediaInfo = _castManager.getRemoteMediaInformation();
                    if (mediaInfo != null) {
                        _lastStreamUrl = mediaInfo.getContentId();
                        MediaMetadata metadata = mediaInfo.getMetadata();
                        JSONObject customData = mediaInfo.getCustomData();

                        _originalStreamUrl = customData.getString("streamUrl");
                        _lastStreamId = customData.getInt("id");
                        _lastStreamName = metadata.getString(MediaMetadata.KEY_TITLE);
                        _lastStreamType = StreamType.valueOf(customData.getString("streamType"));
                        _lastMetadataDelimiter = customData.optString("metadataDelimiter", null);
                        _lastMetadataArtistFirst = customData.getBoolean("isArtistFirst");
                        _lastCaptureMetadata = customData.getBoolean("captureMetadata");
                        _lastLoadAlbumArt = customData.getBoolean("loadAlbumArt");
                        if (customData.has("requireMetadataPattern")) {
                            _lastRequireMetaPattern =
                                    Pattern.compile(customData.getString("requireMetadataPattern"));
                        } else {
                            _lastRequireMetaPattern = null;
                        }

                        _lastStreamImageLink = null;
                        if (metadata.hasImages()) {
                            List<WebImage> images = metadata.getImages();
                            if (images.size() > 0) {
                                _lastStreamImageLink = images.get(0).getUrl().toString();
                            }
                        }
                        return true;
                    }
                }
            } catch (TransientNetworkDisconnectionException |
                    NoConnectionException |
                    JSONException e) {
                Log.e(TAG, "Exception getting stream info from cast: " + e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * Describes the stored stream for the receiver. Without a stream image, the app icon is
     * embedded as a PNG data URI when it is a BitmapDrawable. _originalRemoteUrl is preferred as
     * the content URL, so local files and ADTS variants are replaced by their network links.
     * Podcasts are sent as buffered media and other types as live.
     */
    private MediaInfo buildStreamMediaInfo() {
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, _lastStreamName);
        if(!TextUtils.isEmpty(_lastStreamImageLink)) {
            WebImage image = new WebImage(Uri.parse(_lastStreamImageLink));
            mediaMetadata.addImage(image);
        } else {
            // no stream image, so send the app icon inline instead
            try {
                Drawable appIcon = getPackageManager().getApplicationIcon(getPackageName());
                if (appIcon instanceof BitmapDrawable) {
                    BitmapDrawable bd = (BitmapDrawable) appIcon;
                    String inlineImage = encodeBitmap(bd.getBitmap());
                    WebImage image = new WebImage(Uri.parse(inlineImage));
                    mediaMetadata.addImage(image);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Couldn't find our own package, which is very weird.");
            }
        }

        String streamUrl;
        if (_originalRemoteUrl != null) {
            streamUrl = _originalRemoteUrl;
        } else {
            streamUrl = _lastStreamUrl;
        }
        Log.d(TAG, "Using stream URL: " + streamUrl);

        return new MediaInfo.Builder(streamUrl)
                .setContentType("audio/mp3")
                .setStreamType(_lastStreamType == StreamType.PODCAST ?
                        MediaInfo.STREAM_TYPE_BUFFERED : MediaInfo.STREAM_TYPE_LIVE)
                .setMetadata(mediaMetadata)
                .setCustomData(buildCustomCastData())
                .build();
    }

    /**
     * Custom data that the receiver carries back through getStreamInfosFromCast, so the key names
     * must match on both sides. It returns null before any stream is recorded.
     */
    private JSONObject buildCustomCastData() {
        if (_lastStreamUrl != null) {
            try {
                JSONObject customData = new JSONObject();
                customData.put("streamUrl", _originalStreamUrl);
                customData.put("id", _lastStreamId);
                customData.put("streamType", _lastStreamType.name());
                customData.put("metadataDelimiter", _lastMetadataDelimiter);
                customData.put("isArtistFirst", _lastMetadataArtistFirst);
                customData.put("captureMetadata", _lastCaptureMetadata);
                customData.put("loadAlbumArt", _lastLoadAlbumArt);
                if (_lastRequireMetaPattern != null) {
                    customData.put("requireMetadataPattern", _lastRequireMetaPattern.pattern());
                }
                return customData;
            } catch (JSONException e) {
                Log.e(TAG, "JSONException building custom cast data: " + e.getMessage(), e);
            }
        }

        return null;
    }

    /**
     * Converts a triton: URI into the station Bundle that TritonPlayer takes, and needs exactly
     * four slash-separated parts, otherwise returns null. Example: triton:B/A/S/C with fragment x
     * gives BroadcasterId B, AppId A, Id S and Callsign C, with location tracking off and
     * StreamParamsExtra holding banners=x.
     */
    private static Bundle createStationBundle(Uri station) {
        Bundle bundle = null;
        String[] parts = station.getSchemeSpecificPart().split("/");
        if (parts.length == 4) {
            Bundle bannerBundle = null;
            String banners = station.getFragment();
            if (banners != null) {
                bannerBundle = new Bundle(1);
                bannerBundle.putString("banners", banners);
            }
            bundle = new Bundle(6);
            if (bannerBundle != null) {
                bundle.putBundle("StreamParamsExtra", bannerBundle);
            }
            bundle.putBoolean("EnableLocationTracking", false);
            bundle.putString("BroadcasterId", parts[0]);
            bundle.putString("AppId", parts[1]);
            bundle.putString("Id", parts[2]);
            bundle.putString("Callsign", parts[3]);
        }
        return bundle;
    }

    /**
     * Releases every player and creates the one for the type: StreamPlayer for live streams on API
     * 16 and up, a MediaPlayer with all listeners for other non-Triton types, and nothing for
     * TRITON. All status flags and the current song are reset, so callers set _isPreparing or
     * _isCancelled again afterwards.
     */
    private void initializeMediaPlayer(StreamType type) {
        if (_tritonPlayer != null) {
            _tritonPlayer.release();
            _tritonPlayer = null;
        }
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_streamPlayer != null) {
            _streamPlayer.release();
            _streamPlayer = null;
        }
        if (USE_STREAM_PLAYER && type == StreamType.LIVE_STREAM) {
            _streamPlayer = new StreamPlayer();
            _streamPlayer.setListener(this);
        } else if (type != StreamType.TRITON) {
            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setOnBufferingUpdateListener(this);
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.setOnInfoListener(this);
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnSeekCompleteListener(this);
            // The partial wake lock keeps the CPU running during playback while the screen is off.
            _mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        }

        _isPaused = false;
        _isCancelled = false;
        _isPreparing = false;
        _lastMetadata = "";
        _lastSong = null;
    }

    /**
     * Derives session actions and state from the current flags. While playing or waiting on a
     * network restart, podcasts offer pause and other types stop, and the state is buffering or
     * playing. Otherwise play is offered, plus pause or stop after a transient focus loss. Queue
     * mode adds skips. Example: a queued podcast that is playing gives
     * PAUSE|SKIP_TO_PREVIOUS|SKIP_TO_NEXT and STATE_PLAYING.
     */
    private void updatePlaybackState() {
        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
        long queueActions = _isPlayingQueue ? PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT : 0;

        if (isPlaying() || _connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
            playbackStateBuilder.setActions(_lastStreamType == StreamType.PODCAST
                    ? PlaybackStateCompat.ACTION_PAUSE | queueActions : PlaybackStateCompat.ACTION_STOP | queueActions);
            playbackStateBuilder.setState(isBuffering() ? PlaybackStateCompat.STATE_BUFFERING
                    : PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        } else {
            // Example: a live stream stopped by a transient focus loss offers ACTION_STOP together
            // with ACTION_PLAY.
            long stopWhenStoppedFlags = _wasPlayingBeforeAudioFocusLoss
                    ? (_lastStreamType == StreamType.PODCAST
                        ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_STOP) : 0;
            playbackStateBuilder.setActions(queueActions | stopWhenStoppedFlags |
                    PlaybackStateCompat.ACTION_PLAY);
            // Below Lollipop, even a stopped stream reports STATE_PAUSED.
            playbackStateBuilder.setState(!isPaused() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? PlaybackStateCompat.STATE_STOPPED : PlaybackStateCompat.STATE_PAUSED,
                    PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        }

        PlaybackStateCompat playbackState = playbackStateBuilder.build();
        _mediaSession.setPlaybackState(playbackState);

        // Buffering, playing and paused states start the notification.
        switch (playbackState.getState()) {
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_PAUSED:
                _mediaNotificationManager.startNotification();
                break;
        }
    }

    /**
     * The error state offers play and, in queue mode, skips. It does not touch the notification.
     */
    private void setErrorPlaybackState(String errorMessage) {
        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
        playbackStateBuilder.setActions((_isPlayingQueue ? PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT : 0) | PlaybackStateCompat.ACTION_PLAY);
        playbackStateBuilder.setState(PlaybackStateCompat.STATE_ERROR,
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        playbackStateBuilder.setErrorMessage(errorMessage);
        PlaybackStateCompat playbackState = playbackStateBuilder.build();
        _mediaSession.setPlaybackState(playbackState);
    }

    private void createMediaSession() {
        // The session takes the media-button component and handles both button and
        // transport-control requests through ServiceMediaSessionCallback. MediaButtonReceiver is
        // given a reference to this service.
        _mediaSession = new MediaSessionCompat(this, TAG, _mediaEventReceiver, null);
        _mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        _mediaSession.setCallback(new ServiceMediaSessionCallback());
        MediaButtonReceiver.setMediaService(this);
    }

    private static String parseM3u(String url) {
        StringBuilder buffer = new StringBuilder();
        String retval = "";
        try {
            URL urlStream = new URL(url);
            URLConnection conn = urlStream.openConnection();
            conn.connect();
            boolean readableText = false;
            char character;
            //Filter out M3U comment lines
            try (InputStream inpStream = conn.getInputStream()) {
                for (int charValue = inpStream.read(); charValue != -1; charValue = inpStream.read()) {
                    character = (char) charValue;
                    if (character == '#') {
                        readableText = true;
                    }
                    if (!readableText) {
                        buffer.append(character);
                    }
                    if (character == '\n') {
                        readableText = false;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception parsing M3U.", e);
        }

        if (buffer.length() > 0) {
            //Only take the first one in the list
            String[] components = buffer.toString().split("\n");
            retval = components[0].trim();
        }
        return retval;
    }

    private static String parsePls(String url) {
        String retval = "";
        try {
            URL urlStream = new URL(url);
            URLConnection conn = urlStream.openConnection();
            conn.connect();
            int charValue;
            StringBuilder buffer = new StringBuilder();
            try (InputStream inputStream = conn.getInputStream()) {
                while ((charValue = inputStream.read()) != -1) {
                    buffer.append((char) charValue);
                }
            }

            //Only take the first one in the list
            retval = buffer.toString().split("File1=")[1].split("\n")[0].trim();
        } catch (Exception exception) {
            Log.e(TAG, "Exception parsing PLS: " + exception.getMessage(), exception);
        }
        return retval;
    }

    /**
     * Builds the feed URL from the stream link's last path segment and the
     * mediaplayer_custom_meta_feed_format resource, then polls at once. Example: a link ending in
     * /play/abc gives the segment abc. A link with no path segment sets no URL and starts no
     * polling.
     */
    private void startCustomMetadataHandler(String streamUrl) {
        _handler.removeCallbacks(_customMetadataHandler);

        String streamHandleParam = Uri.parse(streamUrl).getLastPathSegment();
        if (streamHandleParam != null) {
            _customMetadataUrl = getString(R.string.mediaplayer_custom_meta_feed_format, streamHandleParam);
            _handler.post(_customMetadataHandler);
        }
    }

    /**
     * PNG is lossless, so the quality argument 0 is ignored. The bytes become a data: URI without
     * line breaks.
     */
    private static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
        return "data:image/png;base64," + Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Wraps each required word in the "~" separator and joins them as alternatives, so a word must
     * appear as a whole field. Example: {music, song} gives ~music~|~song~, which matches
     * "A~B~music~" but not "A~B~musical~". Entries are not escaped, so regex characters in them
     * keep their meaning. Null or empty input means no filter.
     */
    private static Pattern buildRequireMetaPattern(String[] metaRequireList) {
        // ~ is separator
        if (metaRequireList != null && metaRequireList.length != 0) {
            StringBuilder builder = new StringBuilder()
                    .append("~").append(metaRequireList[0]).append("~");
            for (int i = 1; i < metaRequireList.length; i++) {
                builder.append("|~").append(metaRequireList[i]).append("~");
            }
            return Pattern.compile(builder.toString());
        } else {
            return null;
        }
    }

    /**
     * Case-insensitive substring test on the link for the host whose streams use the polled feed.
     */
    private static boolean useCustomMetadataHandler(String streamLink) {
        return streamLink.toLowerCase(Locale.US).contains("live365.com");
    }

    /**
     * Compares key counts, then each key of bundle1: nested Bundles are compared recursively, and
     * other values must be non-null and equal. A key missing from bundle2 reads as null and fails,
     * so equal sizes plus this loop mean the key sets match.
     */
    private static boolean equalBundles(Bundle bundle1, Bundle bundle2) {
        if (bundle1.size() != bundle2.size()) {
            return false;
        }

        for (String key : bundle1.keySet()) {
            Object value1 = bundle1.get(key);
            Object value2 = bundle2.get(key);

            if (value1 instanceof Bundle && value2 instanceof Bundle) {
                if (!equalBundles((Bundle) value1, (Bundle) value2)) {
                    return false;
                }
            } else if (value1 == null || !value1.equals(value2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Fluent builder for PLAY or INITIALIZE intents with every option. Its defaults match
     * createPlayIntent: live stream, metadata capture and album art on, " - " delimiter, artist
     * first and id 0.
     */
    public static class PlayStreamCommandBuilder {

        private final Context _context;
        private final Uri _streamUri;
        private final String _streamName;
        private int _streamId = 0;
        private String _imageLink;
        private String[] _metaRequireList;
        private String _nielsenAppInfo;
        private String _nielsenMetadata;
        private String _tuneGenieLink;
        private String _adtsStream;
        private boolean _captureMetadata = true;
        private boolean _loadAlbumArt = true;
        private String _metadataDelimiter = " - ";
        private boolean _isArtistFirst = true;
        private StreamType _streamType = StreamType.LIVE_STREAM;
        private boolean _initializeOnly = false;

        public PlayStreamCommandBuilder(Context context, Uri streamUri, String streamName) {
            _context = context;
            _streamUri = streamUri;
            _streamName = streamName;
        }

        public PlayStreamCommandBuilder setStreamId(int streamId) {
            _streamId = streamId;
            return this;
        }

        public PlayStreamCommandBuilder setImageLink(String imageLink) {
            _imageLink = imageLink;
            return this;
        }

        /**
         * Both strings are JSON text that onStartCommand hands to initializeNielsen.
         */
        public PlayStreamCommandBuilder setNeilsenInfo(String nielsenAppInfo, String nielsenMetadata) {
            _nielsenAppInfo = nielsenAppInfo;
            _nielsenMetadata = nielsenMetadata;
            return this;
        }

        public PlayStreamCommandBuilder setCaptureMetadata(boolean captureMetadata) {
            _captureMetadata = captureMetadata;
            return this;
        }

        public PlayStreamCommandBuilder setLoadAlbumArt(boolean loadAlbumArt) {
            _loadAlbumArt = loadAlbumArt;
            return this;
        }

        public PlayStreamCommandBuilder setMetadataDelimiter(String metadataDelimiter, boolean isArtistFirst) {
            _metadataDelimiter = metadataDelimiter;
            _isArtistFirst = isArtistFirst;
            return this;
        }

        public PlayStreamCommandBuilder setTuneGenieLink(String tuneGenieLink) {
            _tuneGenieLink = tuneGenieLink;
            return this;
        }

        /**
         * On API 16 and up, StreamPlayer opens this ADTS link, and the stream URI becomes the cast
         * address.
         */
        public PlayStreamCommandBuilder setAdtsStream(String adtsStream) {
            _adtsStream = adtsStream;
            return this;
        }

        public PlayStreamCommandBuilder setMetaRequireList(String[] metaRequireList) {
            _metaRequireList = metaRequireList;
            return this;
        }

        public PlayStreamCommandBuilder setStreamType(StreamType streamType) {
            _streamType = streamType;
            return this;
        }

        /**
         * True sends INITIALIZE, which records the stream without playing it.
         */
        public PlayStreamCommandBuilder setInitializeOnly(boolean initializeOnly) {
            _initializeOnly = initializeOnly;
            return this;
        }

        /**
         * Every extra is written even when null. onStartCommand treats a Nielsen app info or
         * TuneGenie link that is present but null as clearing that setting.
         */
        public Intent build() {
            return new Intent(_initializeOnly ? "com.quavaren.media.INITIALIZE" : "com.quavaren.media.PLAY",
                    _streamUri, _context, MediaService.class)
                    .putExtra("com.quavaren.media.STREAM_ID", _streamId)
                    .putExtra("com.quavaren.media.STREAM_NAME", _streamName)
                    .putExtra("com.quavaren.media.STREAM_IMAGE_LINK", _imageLink)
                    .putExtra("com.quavaren.media.STREAM_TYPE", _streamType.name())
                    .putExtra("com.quavaren.media.CAPTURE_METADATA", _captureMetadata)
                    .putExtra("com.quavaren.media.LOAD_ALBUM_ART", _loadAlbumArt)
                    .putExtra("com.quavaren.media.METADATA_DELIMITER", _metadataDelimiter)
                    .putExtra("com.quavaren.media.METADATA_ARTIST_FIRST", _isArtistFirst)
                    .putExtra("com.quavaren.media.META_REQUIRE_LIST", _metaRequireList)
                    .putExtra("com.quavaren.media.NIELSEN_APP_INFO", _nielsenAppInfo)
                    .putExtra("com.quavaren.media.NIELSEN_METADATA", _nielsenMetadata)
                    .putExtra("com.quavaren.media.TUNE_GENIE_LINK", _tuneGenieLink)
                    .putExtra("com.quavaren.media.ADTS_STREAM", _adtsStream);
        }

        public void execute() {
            Intent playIntent = build();
            _context.startService(playIntent);
        }
    }

    /**
     * A feed error is only logged, which ends the polling. A response publishes the song and
     * schedules the next poll after the feed's refresh interval in seconds, so 30 gives 30000 ms.
     * A cleared feed URL stops the loop at the next response.
     */
    private class CustomMetadataListener implements Response.ErrorListener, Response.Listener<Live365Metadata> {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.e(TAG, "Error loading custom metadata: " + volleyError.getMessage(), volleyError);
        }

        @Override
        public void onResponse(Live365Metadata live365Metadata) {
            if (live365Metadata != null && _customMetadataUrl != null) {
                onNewSong(new Song(live365Metadata.getArtist(), live365Metadata.getTitle(),
                        live365Metadata.getAlbumArtLink(), _lastStreamId, _lastStreamName));

                _handler.postDelayed(_customMetadataHandler, live365Metadata.getRefresh() * 1000L);
            }
        }
    }

    /**
     * Binder for clients in the same process. getService returns the running service instance.
     */
    public class LocalBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    /**
     * The playlist fetch runs on AsyncTask's background thread. The onPostExecute overrides in
     * play and initializeOnly continue on the main thread.
     */
    private static class LoadPlsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return parsePls(params[0]);
        }
    }

    private static class LoadM3uTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return parseM3u(params[0]);
        }
    }

    /**
     * Reacts to audio becoming noisy, as when headphones are unplugged: live streams stop, while
     * podcasts and Triton streams go through pause(), which stops a Triton player.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && isPlaying()) {
                if (_lastStreamType == StreamType.LIVE_STREAM) {
                    stop();
                } else {
                    pause();
                }
            }
        }
    }

    /**
     * Sends the clock time in whole seconds to the SDK every 2 s as the playhead for live content.
     * Example: a clock reading of 12,345,678 ms sends 12,345. The thread ends when stopNielsen
     * interrupts it or when _nielsen is cleared.
     */
    private class PlayerPositionUpdaterThread extends Thread {

        public PlayerPositionUpdaterThread() {
            super("PlayerPositionUpdater");
        }

        @Override
        public void run() {
            AppSdk nielsen;
            // The volatile field is copied into a local, so the null check and the call use the
            // same instance.
            while (!isInterrupted() && (nielsen = _nielsen) != null) {
                long time = new Date().getTime() / 1000; // seconds since 1970
                Log.d(TAG, "Nielsen - setting playhead position: " + time);
                nielsen.setPlayheadPosition(time);

                try {
                    sleep(2000); // 2 seconds
                } catch (InterruptedException e) {
                    Log.d(TAG, "Nielsen - interrupting playhead position updater.");
                    break;
                }
            }
            Log.d(TAG, "Nielsen - playhead position updater ending.");
        }
    }

    /**
     * Two-step TuneGenie lookup for one song. The first request goes to the stream's link, and its
     * first result is accepted if its artist or title contains the song's, ignoring case, which
     * adds an info link. If album art is wanted and still missing, a second request fetches the
     * artwork. On errors, parse failures or no match, the song is still stored and broadcast.
     */
    private class TuneGenieRequest implements Response.ErrorListener, Response.Listener<JSONObject> {

        private final Song _song;
        private JsonObjectRequest _request;
        private boolean _isFirstRequest = true;

        /**
         * Without a link, no request is built and add() finishes at once.
         */
        public TuneGenieRequest(Song song) {
            _song = song;
            if (TextUtils.isEmpty(_lastTuneGenieLink)) {
                _request = null;
            } else {
                _request = new JsonObjectRequest(Request.Method.GET, _lastTuneGenieLink,
                        null, this, this);
            }
        }

        public void add() {
            if (_request == null) {
                finish();
            } else {
                _requestQueue.add(_request);
            }
        }

        public void cancel() {
            if (_request != null) {
                _request.cancel();
            }
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.w(TAG, "Error getting info from Tune Genie: " + volleyError.getMessage(), volleyError);
            finish();
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                if (_isFirstRequest) {
                    _isFirstRequest = false;
                    String baseUrl = jsonObject.getJSONObject("meta").getString("base_url");
                    JSONObject responseJson = jsonObject.getJSONArray("response").getJSONObject(0);
                    String responseArtist = responseJson.getString("artist").toLowerCase(Locale.US);
                    String responseTitle = responseJson.getString("song").toLowerCase(Locale.US);
                    if (responseArtist.contains(_song.getArtistName().toLowerCase(Locale.US))
                            || responseTitle.contains(_song.getTitle().toLowerCase(Locale.US))) {
                        // Example: base_url B and songlink /s give the info link B/mx/s.
                        _song.setInfoLink(baseUrl + "/mx" + responseJson.getString("songlink"));
                        if (_lastLoadAlbumArt && TextUtils.isEmpty(_song.getImageLink())) {
                            // The second request reuses the encoded query of the stream's link and
                            // appends sslg and aslg from the first result.
                            Uri link = Uri.parse("http://api.tunegenie.com/v1/music/track/").buildUpon()
                                    .encodedQuery(Uri.parse(_lastTuneGenieLink).getEncodedQuery())
                                    .appendQueryParameter("sslg", responseJson.getString("sslg"))
                                    .appendQueryParameter("aslg", responseJson.getString("aslg"))
                                    .build();
                            _request = new JsonObjectRequest(Request.Method.GET, link.toString(),
                                    null, this, this);
                            _requestQueue.add(_request);
                            // Returns without finish, so the song is published after the artwork
                            // response.
                            return;
                        }
                    }
                } else {
                    String imageLink = jsonObject.getJSONObject("response").getString("artwork");
                    // Only links starting with http, which includes https, are taken as artwork.
                    if (imageLink.startsWith("http")) {
                        _song.setImageLink(imageLink);
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "JSONException parsing Tune Genie info response: " + e.getMessage(), e);
            }

            finish();
        }

        private void finish() {
            addToPlaylist(_song);
            broadcastMetadata(_song);
        }
    }

    /**
     * Transport controls from session controllers. Play resumes podcasts and replays other
     * streams. Pause and stop pause podcasts, and for other streams cancel any network restart and
     * then stop. Skips work only in queue mode, and play-from requests go to the delegate first.
     */
    private class ServiceMediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Key events that arrive through the session are passed to handleMediaKey.
            return mediaButtonEvent != null && handleMediaKey(
                    mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
            );
        }

        @Override
        public void onPlay() {
            if (_lastStreamType == StreamType.PODCAST) {
                resume();
            } else {
                restartLastStream();
            }
        }

        @Override
        public void onPause() {
            Log.d(TAG, "MediaSession onPause");
            if (_lastStreamType == StreamType.PODCAST) {
                pause();
            } else {
                _connectivityActionReceiver.reset();
                stop();
            }
        }

        @Override
        public void onSkipToNext() {
            if (_isPlayingQueue && _queue.hasNext()) {
                _queue.moveToNext();
                playQueue();
            } else {
                super.onSkipToNext();
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (_isPlayingQueue && _queue.hasPrevious()) {
                _queue.moveToPrevious();
                playQueue();
            } else {
                super.onSkipToPrevious();
            }
        }

        @Override
        public void onStop() {
            Log.d(TAG, "MediaSession onStop");
            if (_lastStreamType == StreamType.PODCAST) {
                pause();
            } else {
                _connectivityActionReceiver.reset();
                stop();
            }
        }

        @Override
        public void onSeekTo(long position) {
            // Session positions are long milliseconds, narrowed to int for the players.
            seekTo((int) position);
        }

        @Override
        public void onPlayFromMediaId(String uri, Bundle extras) {
            if (_mediaSessionDelegate == null || !_mediaSessionDelegate.onPlayFromMediaId(uri, extras)) {
                super.onPlayFromMediaId(uri, extras);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            if (_mediaSessionDelegate == null || !_mediaSessionDelegate.onPlayFromSearch(query, extras)) {
                super.onPlayFromSearch(query, extras);
            }
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            if (_mediaSessionDelegate == null || !_mediaSessionDelegate.onPlayFromUri(uri, extras)) {
                super.onPlayFromUri(uri, extras);
            }
        }
    }

}
