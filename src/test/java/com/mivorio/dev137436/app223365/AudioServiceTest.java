/*
 * Drives AudioService and SoundboardService under Robolectric. Each test binds the service the way
 * a station screen does, hands it a four-track playlist, and sends play, pause, skip and stop
 * commands as start intents. A receiver turns every player broadcast into a short string in
 * events, so tests can assert their exact order. ShadowMediaPlayer plays each source for DURATION
 * milliseconds, and the main looper is idled or advanced to run callbacks. Checks read the service
 * state, the now-playing text, the playlist position and the first notification held by the
 * NotificationManager shadow.
 */
package com.mivorio.dev137436.app223365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.mivorio.dev137436.app223365.";
    static final String[] URLS = {"http://localhost:8765/audio/track1.mp3", "http://localhost:8765/audio/track2.mp3",
            "http://localhost:8765/audio/track3.mp3"};
    /**
     * Every source lasts this many milliseconds, so advancing the main looper by DURATION runs a
     * track to its end.
     */
    static final int DURATION = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    /** The broadcasts received, as "ACTION" or "STATE_CHANGED:State" or "ERROR:message". */
    private final List<String> events = new ArrayList<>();
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void registerReceiverAndMedia() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring((P + "broadcast.").length());
                String state = intent.getStringExtra(P + "extra.STATE");
                String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // A STATE extra wins over an ERROR_MESSAGE extra; the state string is parsed
                // through PlaybackState, so an unknown name fails the test.
                events.add(state != null ? action + ":" + PlaybackState.valueOf(state) : error != null ? action + ":" + error : action);
            }
        }, filter);
        // A device's decoder reads each source's length: Robolectric's player is told it.
        for (String url : URLS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(DURATION, 0));
        }
        // Sources not registered above, such as the asset track, get the same length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, 0));
    }

    /** Binds as a station screen does and hands over a playlist of an asset and three remote files. */
    <T extends AudioService> T bind(Class<T> type) {
        Intent bindIntent = new Intent(P + "audio.action.START", null, app, type).putExtra(P + "extra.PLAYER_TYPE", 3);
        ServiceController<T> c = Robolectric.buildService(type, bindIntent).create();
        controller = c;
        // Binding goes through onBind directly, and the binder hands back the service instance the
        // asserts query.
        service = (AudioService) ((ServiceBinder) c.get().onBind(bindIntent)).getService();
        // Track 0 is an asset and tracks 1 to 3 are URLS[0] to URLS[2], so a track index is one
        // more than its URL index.
        playlist = new PlaylistExpander(app).setPath("Radio72808/radio_playlist_223365_137436_72808")
                .addTracks(new String[] {"ident.mp3", URLS[0], URLS[1], URLS[2]}, new String[] {"Ident", "One", "Two", "Three"},
                        new String[4], new String[] {"asset", "file", "file", "file"})
                .setOwner("com.mivorio.dev137436.app223365.Radio72808").build();
        service.setPlaylist(playlist);
        service.prepare();
        return c.get();
    }

    void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        // Flags 0 and start id 1; the idle that follows runs whatever the command posted to the
        // main looper.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    void assertPlaying(String title) {
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(title, service.getNowPlayingText());
        // The notification text is the title followed by " (playing)".
        assertEquals(title + " (playing)", shadowOf(notification()).getContentText().toString());
    }

    @Test
    public void playWithTrackIndexPlaysThatTrackAndShowsItInTheNotification() {
        bind(AudioService.class);
        send(service.getPlayAction(), 2);

        // Playing track 2 sends the text and track changes first, then passes through Preparing to
        // Playing.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), events);
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, playlist.getPlaybackState());
        // Track 2 is a remote URL with no cached file, so it counts as streaming.
        assertTrue(service.isStreaming());
        assertPlaying("Two");
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals("com.mivorio.dev137436.app223365.Radio72808", tap.getComponent().getClassName());
    }

    @Test
    public void pausePlayNextPreviousAndStop() {
        bind(AudioService.class);
        send(service.getPlayAction(), 1);
        // One second of playback moves the position past 1000 ms before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        send(service.getPauseAction(), -1);
        assertEquals(PlaybackState.Paused, service.getState());
        // Pausing removes the notification.
        assertNull(notification());
        int position = service.getPosition();
        assertTrue(position >= 1000);

        events.clear();
        // Play with the index of the paused track resumes it: only a Playing change is broadcast,
        // and the position stays where the pause left it.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("STATE_CHANGED:Playing"), events);
        assertPlaying("One");
        assertEquals(position, service.getPosition());

        send(service.getNextAction(), -1);
        assertPlaying("Two");
        send(service.getPreviousAction(), -1);
        assertPlaying("One");
        send(service.getPreviousAction(), -1);
        assertPlaying("Ident");

        send(service.getStopAction(), -1);
        assertEquals(PlaybackState.Stopped, service.getState());
        // Stopping resets the position to -1.
        assertEquals(-1, service.getPosition());
        assertNull(notification());
        // A stop alone leaves the service running while it is bound; only the unbind makes it stop
        // itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
        controller.unbind();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        bind(AudioService.class);
        send(service.getPlayAction(), 3);
        // The mode is set after playback starts on the last track, index 3, and reaching its end
        // replays it.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertPlaying("Three");

        // With ALL_TRACKS the end of the last track wraps to index 0, and the next end moves on to
        // index 1.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertPlaying("Ident");
        assertEquals(0, playlist.getCurrentIndex());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertPlaying("One");

        // This plays the last track again with repeat off and no client bound, so its end stops
        // playback, clears the notification and stops the service.
        send(service.getPlayAction(), 3);
        service.setRepeatMode(RepeatMode.OFF);
        controller.unbind();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertEquals(PlaybackState.Stopped, service.getState());
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aPlayerErrorStopsAndBroadcastsTheMessage() {
        MediaInfo failing = new MediaInfo(DURATION, 0);
        // The error is scheduled 500 ms into URLS[1], which is track 2, so it fires within the
        // 1000 ms advanced below.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URLS[1]), failing);
        bind(AudioService.class);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // Only the last two events are compared, since the start of playback sends others first.
        assertEquals(List.of("STATE_CHANGED:Stopped", "ERROR:Unable to play Two"), events.subList(events.size() - 2, events.size()));
        assertNull(notification());
    }

    @Test
    public void aCachedFilePlaysInsteadOfTheStream() throws Exception {
        // The empty file is placed where the cache map puts URLS[0], and opening the stream URL
        // itself is made to throw, so track 1 can only play from the cached path.
        File cached = new File(AudioCacheMap.EMPTY.createPath(URLS[0]));
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new MediaInfo(DURATION, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[0]), new java.io.IOException("not cached"));
        bind(AudioService.class);
        send(service.getPlayAction(), 1);

        assertPlaying("One");
        // Playing from the cache file does not count as streaming.
        assertFalse(service.isStreaming());
    }

    @Test
    public void soundboardActionsPlayPauseRewindSkipAndStop() {
        bind(SoundboardService.class);
        String action = P + "soundboard.action.";
        send(action + "PLAY", 1);
        assertPlaying("One");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // Unlike the audio player's play, PLAY on the track already playing restarts it, so the
        // position falls below the second already played.
        send(action + "PLAY", 1);
        assertTrue(service.getPosition() < 1000);
        send(action + "PAUSE", -1);
        assertEquals(PlaybackState.Paused, service.getState());
        send(action + "PLAY_IF_PAUSED", -1);
        assertPlaying("One");
        send(action + "SKIP", -1);
        assertPlaying("Two");
        send(action + "STOP", -1);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertNull(notification());

        // URL plays the intent's data URI directly; with no title given, the URI itself becomes
        // the now-playing text.
        Intent url = new Intent(action + "URL", Uri.parse(URLS[2]), app, SoundboardService.class);
        controller.withIntent(url).startCommand(0, 2);
        idle();
        assertPlaying(URLS[2]);
        // The conditional pause and play work on a track started by URL just as on a playlist
        // track.
        send(action + "PAUSE_IF_PLAYING", -1);
        assertEquals(PlaybackState.Paused, service.getState());
        send(action + "PLAY_IF_PAUSED", -1);
        assertPlaying(URLS[2]);
    }
}
