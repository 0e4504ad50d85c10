/*
 * Drives each station screen as a user would and checks what it shows and what AudioService does.
 * Before each test, an HTTP server on a free local port answers feed paths with FEED, "/7.html"
 * with a status page and every other path with 404, or 503 while down is set. A proxy selector
 * routes every request for port 8765 to that server. Bind calls for AudioService and
 * AudioCacheService are answered with real service binders, and the screen is opened by clicking
 * its row on Dashboard_000. step and run hand started intents to AudioService or to a cached
 * playlist manager. The tap, click and menu helpers call run afterwards, so every assertion sees a
 * settled screen.
 */
package com.mivorio.dev137436.app223365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each job of a station screen, tried on every screen in the build as a user would from the
 * dashboard, through the real playlist managers and AudioService. The station arrays point at
 * localhost:8765; a proxy selector sends those requests to a server started here on a free port.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {

    /** The screens: name, whether its arrays hold a feed, whether it names a row by its description. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Twelve screens; count follows from the feed flag: 5 rows for a feed screen, 3 otherwise.
        return Arrays.asList(new Object[][] {
            {"Radio13116", true, false},
            {"Radio72806", false, false},
            {"Radio72807", true, false},
            {"Radio72808", false, false},
            {"Radio72809", true, false},
            {"Radio72810", false, true},
            {"Radio72811", true, true},
            {"Radio72813", false, false},
            {"Radio72814", true, false},
            {"Radio72815", false, false},
            {"Radio72816", true, false},
            {"Radio72817", false, false},
        });
    }

    /**
     * Two items whose enclosures point at port 8765; the proxy sends them to the local server,
     * which has no body for these paths and answers 404.
     */
    private static final String FEED = "<rss version=\"2.0\"><channel><title>Podcast</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://localhost:8765/audio/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://localhost:8765/audio/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final String name;
    private final boolean feed;
    private final boolean byDescription;
    /**
     * Rows expected once the list is complete: 5 for a feed screen, 3 otherwise.
     */
    private final int count;
    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread, so both flags are
     * volatile.
     */
    private volatile boolean down;
    /**
     * Counts requests under /feeds/; a count that stays put after returning to the screen shows
     * the list was loaded from storage.
     */
    private volatile int feedFetches;
    private ProxySelector oldProxySelector;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /**
     * Playlist manager instances keyed by class name, so each manager class is created once and
     * then reused by step.
     */
    private final Map<String, Object> managers = new HashMap<>();

    public StationScreenTest(String name, boolean feed, boolean byDescription) {
        this.name = name;
        this.feed = feed;
        this.byDescription = byDescription;
        this.count = feed ? 5 : 3;
    }

    @Before
    public void openFromTheDashboard() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only paths under /feeds/ count as feed fetches; the track-info page at /7.html does
            // not.
            feedFetches += path.startsWith("/feeds/") ? 1 : 0;
            String body = path.startsWith("/feeds/") ? FEED
                    : path.equals("/7.html") ? "<html><body>3,1,7,100,2,128,Live Song</body></html>" : "";
            byte[] bytes = down ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // Traced: while down, the answer is 503 with no body; an empty body gives 404 with no
            // body (-1); otherwise 200 with the byte count as its length.
            exchange.sendResponseHeaders(down ? 503 : body.isEmpty() ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        oldProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only URIs on port 8765 go through the local server; every other request connects
                // directly.
                return Collections.singletonList(uri.getPort() == 8765
                        ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Every media source reports 60000 ms, so finishTrack's 61000 ms advance always runs past
        // the end of a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // A bind to AudioCacheService gets the binder of a freshly created instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class),
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        // A bind to AudioService gets the binder of the same instance that step and the assertions
        // use.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));

        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // The row is found by the screen's fully qualified class name in the dashboard's class
        // array.
        int row = Arrays.asList(dashboard.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(getClass().getPackage().getName() + "." + name);
        dashboard.getListView().performItemClick(null, row, row);
        // The dashboard click only records the start, so the screen is built here from the
        // recorded intent.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screen = controller.get();
        idle();
    }

    @After
    public void stopServer() {
        // Restores the proxy selector and resets DataSource, so the descriptor transform set by
        // the asset test does not carry into later tests.
        ProxySelector.setDefault(oldProxySelector);
        DataSource.reset();
        server.stop(0);
    }

    @Test
    public void showsItsTracksAtOnceOrExpandsItsFeedUnderASpinner() throws Exception {
        // Before any service intent is handled, a feed screen shows no rows and a plain screen
        // shows its three tracks.
        assertEquals(feed ? 0 : 3, rows());
        // A single step hands over one service intent, so a feed screen is still expanding and its
        // spinner is shown.
        step();
        assertEquals(feed, spinning());
        run();
        assertEquals(count, rows());
        assertEquals(feed ? 1 : 0, feedFetches);
        assertFalse(spinning());
        if (feed) {
            assertEquals("Episode 2", title(4));
        }
    }

    @Test
    public void leavingSavesTheListAndComingBackLoadsItWithoutFetching() throws Exception {
        run();
        // The saved list is deleted before leaving, so the file found on return must have been
        // written while the screen paused, stopped and was destroyed.
        screen.deleteFile(name + "_playlist.json");
        controller.pause().stop().destroy();
        run();
        controller = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup();
        screen = controller.get();
        run();
        assertEquals(count, rows());
        // The fetch count is unchanged after the return, which shows the rows came from the saved
        // file.
        assertEquals(feed ? 1 : 0, feedFetches);
    }

    @Test
    public void tappingARowPlaysItWithTheControls() throws Exception {
        run();
        tap(1);
        assertEquals(title(1), text(R.id.track_title));
        // 2100 ms into the track the clock shows "0:02".
        idleFor(2100);
        assertEquals("0:02", text(R.id.time_current));
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        idleFor(500);
        // While paused, the time view changes visibility within 500 ms; after play it must be
        // visible again.
        assertNotEquals(visibility, time.getVisibility());
        click(R.id.play);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals(title(2), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(title(1), text(R.id.track_title));
        click(R.id.stop);
        assertEquals("", text(R.id.track_title));
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void repeatAndShuffleDecideWhatFollowsTheLastTrack() throws Exception {
        run();
        // Starts on the last row, where the repeat and shuffle modes decide what follows.
        tap(count - 1);
        menu(R.id.repeat_mode_single);
        finishTrack();
        assertEquals(title(count - 1), service.getNowPlayingText());
        menu(R.id.repeat_mode_all);
        finishTrack();
        // Repeat-all wraps from the last row to row 0.
        assertEquals(title(0), service.getNowPlayingText());
        tap(count - 1);
        menu(R.id.shuffle_mode_on);
        finishTrack();
        assertTrue(service.isPlaying());
        assertNotEquals(title(count - 1), service.getNowPlayingText());
        tap(count - 1);
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        finishTrack();
        // With shuffle and repeat off, finishing the last track stops playback, and play then
        // starts again from row 0.
        assertEquals(PlaybackState.Stopped, service.getState());
        click(R.id.play);
        assertEquals(title(0), service.getNowPlayingText());
    }

    @Test
    public void controlBarShuffleTogglesAndRepeatCycles() throws Exception {
        run();
        tap(1);
        // The screen's playlist is private, so reflection reads it to check the modes directly.
        Field field = screen.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        Playlist playlist = (Playlist) field.get(screen);
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, playlist.getPlaylistMode());
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off.", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, playlist.getPlaylistMode());
        // Starting from repeat off, each press of the repeat box moves to the next mode in this
        // order: one track, all tracks, off.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], playlist.getRepeatMode());
        }
    }

    @Test
    public void optionsMenuStopsSharesAndAnswersGoToCurrentTrack() throws Exception {
        run();
        tap(1);
        menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        menu(R.id.goto_current_track);
        // After stop there is no current track, so "go to current track" answers with a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheFeedAgainOrIsNotOffered() throws Exception {
        run();
        // The Refresh action is found by its text anywhere in the window, and only feed screens
        // offer it.
        assertEquals(feed, actionBar("Refresh") != null);
        if (feed) {
            menu(R.id.refresh);
            // A second fetch after refresh; then, with the server answering 503, refresh must show
            // the error toast and end the spinner.
            assertEquals(2, feedFetches);
            assertEquals(count, rows());
            down = true;
            menu(R.id.refresh);
            assertEquals(screen.getString(R.string.unable_to_expand_playlist), ShadowToast.getTextOfLatestToast());
            assertFalse(spinning());
        }
    }

    @Test
    public void trackInfoShowsTheFilesTitleDescriptionAndTags() throws Exception {
        run();
        // The metadata is keyed by a DataSource built from the item's URI with empty headers,
        // which must match what the screen passes to the retriever.
        DataSource source = DataSource.toDataSource(item(1).getUri(), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The menu header is the description on byDescription screens and the title on the others.
        assertEquals(byDescription ? item(1).getDescription() : item(1).getTitle(),
                contextMenu(1, R.string.audio_context_menu_track_info));
        Dialog dialog = awaitDialog();
        assertEquals(item(1).getTitle(), dialogText(dialog, R.id.title_text));
        assertEquals("Artist", dialogText(dialog, R.id.artist_text));
        assertEquals("1999", dialogText(dialog, R.id.year_text));
        assertEquals(item(1).getDescription(), dialogText(dialog, R.id.description_text));
        // No album tag was added, so the album row is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception {
        run();
        // The screen opens the asset itself, so every descriptor stands for it here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The key "asset" matches what the descriptor transform above returns for every
        // descriptor.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitDialog();
        assertEquals(item(0).getTitle(), dialogText(dialog, R.id.title_text));
        assertEquals("Album", dialogText(dialog, R.id.album_text));
    }

    @Test
    public void trackInfoShowsTheStreamsLiveStatusAndSurvivesARotation() throws Exception {
        run();
        contextMenu(2, R.string.audio_context_menu_track_info);
        // Row 2's info title gets the song name from /7.html after a blank line.
        String title = item(2).getTitle() + "\n\nLive Song";
        assertEquals(title, dialogText(awaitDialog(), R.id.title_text));
        assertTrue(dialogText(awaitDialog(), R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        controller.recreate();
        screen = controller.get();
        // The framework shows a managed dialog again after a restart; Robolectric's showDialog
        // keeps its own list of them, so the test asks for it as the framework would.
        screen.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // The restored dialog must belong to the new activity after the rotation.
        assertTrue(restored.getOwnerActivity() == screen);
        assertEquals(title, dialogText(restored, R.id.title_text));
    }

    @Test
    public void trackInfoForAnAssetSurvivesARotationWhileTheListLoads() throws Exception {
        run();
        String title = title(0);
        // Held tasks keep the asset's lookup pending, so the rotation saves the item.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        // Restores a real executor, so the tasks started after the rotation run.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // As in the rotation test above, the managed spinner is shown again as the framework
        // would, here before the list has come back from the playlist manager.
        screen.showDialog(3);
        run();
        assertEquals(title, dialogText(awaitDialog(), R.id.title_text));
    }

    @Test
    public void contextMenuSharesTheTrack() throws Exception {
        run();
        contextMenu(1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // On byDescription screens the track is named as its description with the title in
        // brackets, for example "Description (Title)"; otherwise just the title, followed by a
        // space and the URI.
        String named = byDescription ? item(1).getDescription() + " (" + title(1) + ")" : title(1);
        assertEquals(screen.getString(R.string.listening_to, named + " " + item(1).getUri()),
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    // The user's hands ------------------------------------------------------------------------

    private ListView list() {
        return (ListView) screen.findViewById(android.R.id.list);
    }

    private int rows() {
        // A list with no adapter counts as 0 rows, as on a feed screen before expansion.
        return list().getAdapter() == null ? 0 : list().getAdapter().getCount();
    }

    private AudioItem item(int row) {
        return (AudioItem) list().getItemAtPosition(row);
    }

    private String title(int row) {
        return item(row).getTitle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int row) throws Exception {
        // A tap goes through the list's click path, then run hands over the service intents it
        // caused.
        list().performItemClick(null, row, row);
        run();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    /** Opens the row's context menu, picks the item with the given title, and returns the header. */
    private String contextMenu(int row, int item) throws Exception {
        // Builds the context menu directly and passes the row as its position, as a long press
        // would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, list(), new AdapterContextMenuInfo(null, row, row));
        for (int i = 0; i < menu.size(); i++) {
            // The item is matched by its title text, since the screen's menu is searched by what
            // the user sees.
            if (menu.getItem(i).getTitle().equals(screen.getString(item))) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        run();
        return menu.getHeaderTitle().toString();
    }

    private Dialog awaitDialog() throws Exception {
        // Up to 2000 tries 5 ms apart; title_text tells the track info dialog apart from a spinner
        // dialog.
        for (int i = 0; i < 2000; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private boolean spinning() {
        // The match is on the exact class, so only a plain ProgressBar counts as the spinner, not
        // a subclass.
        return find(screen.getWindow().getDecorView(), ProgressBar.class) != null;
    }

    private View actionBar(String title) {
        return find(screen.getWindow().getDecorView(), title);
    }

    /**
     * Depth-first search that returns the first view whose class equals what, or the first
     * TextView whose text equals what.
     */
    private static View find(View view, Object what) {
        if (what.equals(view.getClass())
                || view instanceof TextView && what.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), what);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // The system's part -----------------------------------------------------------------------

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void finishTrack() throws Exception {
        // 61000 ms is 1 s past the 60000 ms duration, so the completion handling runs.
        idleFor(61000);
        run();
    }

    /** Hands the services the screen started their intents: AudioService, the playlist managers. */
    private void run() throws Exception {
        // Stops once a step finds no more started service intents.
        while (step()) {
        }
    }

    private boolean step() throws Exception {
        // Idling first runs posted work that may start services; idling after lets the screen see
        // what they did.
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent != null) {
            String target = intent.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                // Intents go straight to the shared service; the start id is always 1.
                service.onStartCommand(intent, 0, 1);
            } else if (target.endsWith("_PlaylistManager")) {
                Class<?> type = Class.forName(target);
                Object manager = managers.get(target);
                if (manager == null) {
                    manager = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                    managers.put(target, manager);
                }
                // onHandleIntent runs directly on the test thread, so the manager finishes before
                // step returns.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            }
        }
        idle();
        return intent != null;
    }
}
