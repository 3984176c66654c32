/*
 * Plays live streams end to end against a LocalServer and checks what the service makes of them.
 * Streams arrive in several forms: ICY bodies relayed through MetadataStreamProxy, ADTS frames
 * read by the AAC extractor, pls or m3u playlists, or an address that answers 404. Song details
 * come from ICY titles, a live365 XML feed or TuneGenie lookups. Robolectric shadows supply the
 * extractor tracks, decoder and audio track. Each test waits on the service's broadcasts before
 * reading song extras and the per-stream playlists in SongManager.
 */
package com.quavaren.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.Surface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveStreamTest extends MediaServiceTestBase {

    /**
     * Registers an AAC track, 44100 Hz stereo with 2048 zero bytes, under the exact URL string. A
     * player opening that same string then finds something to extract.
     */
    static void addTrack(String url) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(url),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[2048]);
    }

    @Test
    public void liveStreamPlaysThroughMetadataProxyAndFilesItsSongs() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // With 48 audio bytes and a metadata interval of 16, the body is laid out as follows:
            // 16 audio bytes, a title block of three 16-byte units, 16 audio bytes, an empty
            // block, then the last 16 audio bytes.
            byte[] audio = new byte[48];
            Arrays.fill(audio, (byte) 7);
            server.answerStream("/live", "ICY 200 OK", 16,
                    LocalServer.icyBody(audio, 16, "StreamTitle='Artist One - Song One';", null));
            String url = server.url("/live");
            // The player's task waits until the stand-in extractor knows the proxy's URL.
            final List<Runnable> tasks = new ArrayList<>();
            // Tasks go into the list instead of an executor; they are run on threads of their own
            // further down.
            ShadowPausedAsyncTask.overrideExecutor(tasks::add);
            start(new MediaService.PlayStreamCommandBuilder(app, Uri.parse(url), "Radio One")
                    .setStreamId(11).setLoadAlbumArt(false).build());
            assertEquals("BUFFERING", actions().get(0));

            MetadataStreamProxy proxy = ReflectionHelpers.getField(service, "_proxy");
            // The proxy takes its upstream address from the request path: loopback, its listening
            // port, a slash, then the whole original URL.
            String proxyUrl = "http://127.0.0.1:" + proxy.getListeningPort() + "/" + url;
            // The platform reads the proxy: audio comes through, the metadata goes to the service.
            InputStream relayed = new URL(proxyUrl).openStream();
            byte[] read = new byte[audio.length];
            // One read may return fewer bytes than asked, so reading goes on until all 48 arrive
            // or the stream ends. Equality with the source audio shows the metadata blocks were
            // taken out.
            for (int offset = 0, n; offset < read.length
                    && (n = relayed.read(read, offset, read.length - offset)) > 0; offset += n) {
            }
            assertArrayEquals(audio, read);
            Song song = await("NEW_SONG").getParcelableExtra("com.quavaren.media.SONG");
            assertEquals("Artist One", song.getArtistName());
            assertEquals("Song One", song.getTitle());
            // The song is also filed in SongManager under the stream id 11 given to the builder.
            assertEquals("Song One", SongManager.getInstance(app).getPlaylist(11).get(0).getTitle());

            addTrack(proxyUrl);
            ShadowPausedAsyncTask.overrideExecutor(null);
            // With the track for the proxy URL in place, the held tasks run and playback reaches
            // PLAYING.
            for (Runnable task : tasks) {
                new Thread(task).start();
            }
            await("PLAYING");
            relayed.close();
        }
    }

    /** The proxy's whole answer to a request head, as a player that sends it would read it. */
    static String askProxy(MetadataStreamProxy proxy, String head) throws IOException {
        // Writes the head exactly as given and reads until the proxy closes the connection, so the
        // result holds the status line, headers and body.
        try (Socket socket = new Socket("127.0.0.1", proxy.getListeningPort())) {
            socket.getOutputStream().write(head.getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            for (int c; (c = in.read()) != -1; ) {
                answer.write(c);
            }
            return answer.toString("US-ASCII");
        }
    }

    @Test
    public void proxyAnswersARequestWithoutUserAgentAndRelaysAgainAfterARestart() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.answer("/song", "audio/mpeg", "audio bytes");
            // The proxy is asked with its upstream URL as the path.
            String get = "GET /" + server.url("/song") + " HTTP/1.0\r\n";
            MetadataStreamProxy proxy = MetadataStreamProxy.newInstance(null);
            proxy.start();
            // The head ends right after the request line, with no User-Agent; the answer must
            // still end with the upstream body after the blank line.
            assertTrue(askProxy(proxy, get + "\r\n").endsWith("\r\n\r\naudio bytes"));
            proxy.stop();
            // Starting again after stop must serve a second request on the same proxy instance.
            proxy.start();
            assertTrue(askProxy(proxy, get + "User-Agent: Player\r\n\r\n").endsWith("\r\n\r\naudio bytes"));
            proxy.stop();
        }
    }

    @Test
    public void adtsStreamPlaysThroughAacExtractorUntilTheServerCloses() throws Exception {
        try (LocalServer server = new LocalServer()) {
            playAdts(server, "Artist Two - Song Two");
            await("PLAYING");
            Song song = await("NEW_SONG").getParcelableExtra("com.quavaren.media.SONG");
            assertEquals("Artist Two", song.getArtistName());
            assertEquals("Song Two", song.getTitle());

            // Releasing the latch lets the server close the held stream; the service then stops
            // with WAS_COMPLETED set.
            server.closeStreams.countDown();
            Intent stopped = await("STOPPED");
            assertTrue(stopped.getBooleanExtra("com.quavaren.media.WAS_COMPLETED", false));
        }
    }

    @Test
    public void volumeOutlastsATrackRebuiltForTheDecodersOutputFormat() throws Exception {
        // The decoder answers 8000 Hz for the stream's 7350 Hz, so the player makes a new track.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(512, 512,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
                    }
                }));
        // The listener runs on the player's thread, so values go into a thread-safe list. Each
        // value is the left volume of a track at the moment data is written to it.
        final List<Float> volumes = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) ->
                volumes.add(ReflectionHelpers.<Float>getField(track, "mLeftVolume")));
        try (LocalServer server = new LocalServer()) {
            // A metadata interval of 0 leaves the body as bare frames; 200 frames exceed the 144
            // the extractor waits for.
            server.answerStream("/adts", "HTTP/1.0 200 OK", 0, LocalServer.adtsFrames(200));
            StreamPlayer player = new StreamPlayer();
            player.setDataSource(server.url("/adts"), true, null);
            player.setVolume(.5f);
            player.play();
            // Polls every 20 ms for up to 500 tries, about 10 seconds, until the first track write
            // is seen.
            for (int i = 0; i < 500 && volumes.isEmpty(); i++) {
                Thread.sleep(20);
            }
            player.release();
            // The first write already carries the 0.5 set before play, though the track it went to
            // was rebuilt for the decoder's rate.
            assertEquals(.5f, volumes.get(0), 0);
        }
    }

    @Test
    public void releasedStreamPlayerNoLongerPlays() {
        holdPlayerTasks();
        StreamPlayer player = new StreamPlayer();
        player.setDataSource(LIVE, false, null);
        player.play();
        player.release();
        assertFalse(player.isPlaying());
    }

    @Test
    public void unreachableStreamStopsWithAnErrorAndRestartTriesAgain() throws Exception {
        try (LocalServer server = new LocalServer()) {
            start(new MediaService.PlayStreamCommandBuilder(app, Uri.parse("http://radio.example/gone"), "Radio")
                    .setAdtsStream(server.url("/gone")).build());
            assertTrue(await("STOPPED").getBooleanExtra("com.quavaren.media.WAS_ERROR", false));
            assertFalse(service.isPlaying());
            broadcasts.clear();
            // Restart fetches the same address again: BUFFERING comes first, it ends in STOPPED,
            // and the server has recorded two requests.
            MediaService.restart(app);
            startRecorded();
            assertEquals("BUFFERING", actions().get(0));
            await("STOPPED");
            assertEquals(2, server.requests.size());
        }
    }

    @Test
    public void playlistLinksPlayTheirFirstEntry() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Each playlist has two entries; only the first one is played.
            server.answer("/list.pls", "audio/x-scpls", "[playlist]\nFile1=http://radio.example/pls\nFile2=http://radio.example/no\n");
            server.answer("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Radio\nhttp://radio.example/m3u\nhttp://radio.example/no\n");
            for (String kind : new String[]{"pls", "m3u"}) {
                addTrack("http://radio.example/" + kind);
                String playlist = server.url("/list." + kind);
                start(new MediaService.PlayStreamCommandBuilder(app, Uri.parse(playlist), "Radio")
                        .setCaptureMetadata(false).build());
                // The service plays the first entry's URL, but keeps the playlist link as its
                // original URL and in the PLAYING broadcast.
                assertEquals(playlist, await("PLAYING").getStringExtra("com.quavaren.media.STREAM_URL"));
                assertEquals("http://radio.example/" + kind, service.getStreamUrl());
                assertEquals(playlist, service.getOriginalStreamUrl());
                // Clearing the broadcasts keeps the next pass's await from finding this PLAYING.
                broadcasts.clear();
            }
        }
    }

    /**
     * The feed lists the current song first, then an earlier one, and asks for a refresh after 30
     * seconds.
     */
    static String live365Feed(String artist, String title, String art) {
        return "<Playlist><PlaylistEntry><Artist>" + artist + "</Artist><Title>" + title + "</Title><AlbumArt>" + art
                + "</AlbumArt></PlaylistEntry><PlaylistEntry><Artist>Earlier</Artist><Title>Earlier</Title>"
                + "</PlaylistEntry><Refresh>30</Refresh></Playlist>";
    }

    @Test
    public void live365SongsComeFromTheFeedPolledAfterItsRefresh() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String feedKey = "viewType=xml&handle=radiohandle";
            server.answer(feedKey, "text/xml", live365Feed("Artist A", "Title A", "http://art.example/a.jpg"));
            // Requests to the live365 host reach LocalServer, where the feed key is found as a
            // substring of the absolute target.
            proxyTo(server);
            holdPlayerTasks();
            start(new MediaService.PlayStreamCommandBuilder(app, Uri.parse("http://www.live365.com/play/radiohandle"),
                    "Radio 365").setStreamId(365).build());
            Song song = await("NEW_SONG").getParcelableExtra("com.quavaren.media.SONG");
            assertEquals("Artist A", song.getArtistName());
            assertEquals("Title A", song.getTitle());
            assertEquals("http://art.example/a.jpg", song.getImageLink());

            server.answer(feedKey, "text/xml", live365Feed("Artist B", "Title B", "http://art.example/b.jpg"));
            broadcasts.clear();
            // The test advances 29000 ms of looper time, sleeps 300 ms of real time and idles. No
            // broadcast arrives, because the refresh is 30 seconds. The next 1000 ms reaches it,
            // and Title B comes.
            idleFor(29000);
            Thread.sleep(300);
            idle();
            assertTrue(broadcasts.isEmpty());
            idleFor(1000);
            song = await("NEW_SONG").getParcelableExtra("com.quavaren.media.SONG");
            assertEquals("Title B", song.getTitle());
            // The newer song is filed at index 0 of stream 365's playlist, ahead of Title A.
            assertEquals("Title B", SongManager.getInstance(app).getPlaylist(365).get(0).getTitle());
        }
    }

    @Test
    public void tuneGenieLinkAddsInfoLinkAndArtworkBeforeTheSong() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // 200 frames of 15 bytes make 3000 bytes. With a metadata interval of 150, that gives
            // 20 audio chunks and 19 blocks, and only the first block carries the title.
            server.answerStream("/adts", "HTTP/1.0 200 OK", 150,
                    LocalServer.icyBody(LocalServer.adtsFrames(200), 150, "StreamTitle='Artist Ten - Song Ten';"));
            // The iTunes search finds nothing, leaving TuneGenie's artwork as the one expected.
            server.answer("itunes.apple.com/search?", "text/javascript", "{\"resultCount\":0,\"results\":[]}");
            // The search result differs from the ICY title in letter case and a trailing (Live),
            // and is still taken as the song.
            server.answer("/tg-search", "application/json", "{\"meta\":{\"base_url\":\"http://tunegenie.example\"},"
                    + "\"response\":[{\"artist\":\"ARTIST TEN\",\"song\":\"Song Ten (Live)\","
                    + "\"songlink\":\"/songs/10\",\"sslg\":\"song-ten\",\"aslg\":\"artist-ten\"}]}");
            server.answer("api.tunegenie.com/v1/music/track/", "application/json",
                    "{\"response\":{\"artwork\":\"http://art.example/ten.jpg\"}}");
            proxyTo(server);
            start(new MediaService.PlayStreamCommandBuilder(app, Uri.parse("http://radio.example/ten"), "Radio Ten")
                    .setAdtsStream(server.url("/adts")).setTuneGenieLink(server.url("/tg-search?apikey=k")).build());
            Song song = await("NEW_SONG").getParcelableExtra("com.quavaren.media.SONG");
            assertEquals("http://tunegenie.example/mx/songs/10", song.getInfoLink());
            assertEquals("http://art.example/ten.jpg", song.getImageLink());
            // The track lookup reuses the apikey from the search link and adds the two slugs from
            // the search result.
            assertTrue(server.requests.contains(
                    "http://api.tunegenie.com/v1/music/track/?apikey=k&sslg=song-ten&aslg=artist-ten"));
        }
    }
}
