/*
 * Exercises the playlist managers, one IntentService per station, by calling onHandleIntent
 * directly with EXPAND, SAVE, LOAD and CANCEL intents. Results are read from the last broadcast,
 * the manager's stored status and its static current playlist. A local HttpServer answers every
 * request with the same two-item RSS feed, and a default ProxySelector routes all URIs to it, so
 * feed fetches need no outside server. Two tests loop over all thirteen stations through
 * reflection, since each manager is its own class with its own static setters.
 */
package com.mivorio.dev137436.app223365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers' jobs. The station arrays name the station server; requests for it go to
 * a feed server inside the test.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String P = "com.mivorio.dev137436.app223365.";
	private static final String X = P + "PlaylistManager.extra.";
	/**
	 * One channel with title, description, link, author and image, and two items: the first with
	 * description, link and date, the second with only a title and an enclosure.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>Test cast</title><description>Channel text</description><link>http://localhost/c</link>"
			+ "<itunes:author>Ann</itunes:author><image><url>http://localhost/i.png</url><title>x</title></image>"
			+ "<item><title>One</title><description>First</description><link>http://localhost/1</link><pubDate>Mon, 02 Jan 2006 15:04:05 GMT</pubDate>"
			+ "<enclosure url=\"http://localhost:8765/audio/e1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Two</title><enclosure url=\"http://localhost:8765/audio/e2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";

	private static final String[] STATIONS = {"13116", "72806", "72807", "72808", "72809", "72810", "72811", "72812", "72813", "72814", "72815", "72816", "72817"};

	private final Application app = RuntimeEnvironment.getApplication();
	private final ProxySelector systemProxy = ProxySelector.getDefault();
	/**
	 * Counted down by the first request, so a test can wait until a fetch has reached the server.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Holds each answer until released; with a count of 0 answers go out at once, and the cancel
	 * test swaps in a latch of 1. It is volatile because the server thread reads it.
	 */
	private volatile CountDownLatch release = new CountDownLatch(0);
	private HttpServer server;

	@Before
	public void startFeedServer() throws IOException {
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requested.countDown();
			try {
				// The wait lasts at most ten seconds; after that the feed is sent anyway.
				release.await(10, TimeUnit.SECONDS);
				byte[] body = FEED.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} catch (InterruptedException | IOException e) {
				// the client went away
			}
			exchange.close();
		});
		server.start();
		// Every URI, whatever its host, is sent through this proxy, that is, to the test server.
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(proxy);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@After
	public void stopFeedServer() {
		// The saved selector is put back so later tests use the system proxy again.
		ProxySelector.setDefault(systemProxy);
		server.stop(0);
	}

	/**
	 * An EXPAND intent that names the station's four track arrays by resource id and carries a
	 * FILENAME.
	 */
	private static Intent expand(String station) {
		Intent intent = new Intent(P + "Radio" + station + ".PlaylistManager.action.EXPAND");
		intent.putExtra(X + "FILES_RES_ID", arrayId(station, "files"));
		intent.putExtra(X + "TITLES_RES_ID", arrayId(station, "titles"));
		intent.putExtra(X + "DESCRIPTIONS_RES_ID", arrayId(station, "descriptions"));
		intent.putExtra(X + "TRACK_TYPES_RES_ID", arrayId(station, "types"));
		intent.putExtra(X + "FILENAME", "Radio" + station + "_playlist.json");
		return intent;
	}

	private static int arrayId(String station, String name) {
		Application app = RuntimeEnvironment.getApplication();
		// getIdentifier returns 0 when a station has no such array.
		return app.getResources().getIdentifier("Radio" + station + "_track_" + name, "array", app.getPackageName());
	}

	private static Intent intent(String station, String action, String filename) {
		return new Intent(P + "Radio" + station + ".PlaylistManager.action." + action).putExtra(X + "FILENAME", filename);
	}

	/**
	 * A playlist with only a path and an owner and no tracks, for the manager to expand.
	 */
	private static Playlist shell(String station) {
		return new PlaylistExpander(RuntimeEnvironment.getApplication()).setPath("Radio" + station + "/radio_playlist_223365_137436_" + station).setOwner(P + "Radio" + station).build();
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private static List<String> uris(Playlist playlist) {
		List<String> uris = new ArrayList<String>();
		for (AudioItem item : playlist.getTracks()) {
			// Each track becomes "TYPE uri title", so one list compare checks type, order and
			// titles.
			uris.add(item.getType() + " " + item.getUri() + " " + item.getTitle());
		}
		return uris;
	}

	@Test
	public void expandGivesTheResourceTracksThenTheFeedItems() {
		Radio72807_PlaylistManager manager = Robolectric.buildService(Radio72807_PlaylistManager.class).create().get();
		Radio72807_PlaylistManager.setCurrentPlaylist(shell("72807"));

		manager.onHandleIntent(expand("72807"));

		assertEquals(P + "Radio72807.PlaylistManager.broadcast.PLAYLIST_EXPANDED", lastBroadcast().getAction());
		Playlist expanded = Radio72807_PlaylistManager.getCurrentPlaylist();
		assertEquals(Radio72807_PlaylistManager.getCurrentPlaylist().getId(), lastBroadcast().getStringExtra(X + "PLAYLIST_ID"));
		// The station's resource tracks come first in their own order, then the feed's enclosures
		// as FILE tracks.
		assertEquals(List.of("ASSET ident.mp3 Radio 72807 ident", "FILE http://localhost:8765/audio/track3.mp3 Track 3",
				"LIVE http://localhost:8765/live Radio 72807 live", "FILE http://localhost:8765/audio/e1.mp3 One",
				"FILE http://localhost:8765/audio/e2.mp3 Two"), uris(expanded));
		AudioItem first = expanded.getItem(3);
		// The item's album is the channel title, its artist is the itunes author, and its year
		// comes from pubDate.
		assertEquals("First http://localhost/1 Test cast Ann 2006", first.getDescription() + " " + first.getUrl() + " " + first.getAlbum() + " " + first.getArtist() + " " + first.getYear());
		assertEquals("Ann Channel text http://localhost/i.png http://localhost/c " + P + "Radio72807", expanded.getAuthor() + " " + expanded.getDescription() + " " + expanded.getImageUrl() + " " + expanded.getLink() + " " + expanded.getOwner());
	}

	@Test
	public void expandFailsWithoutAFeedServerOrAPlaylist() {
		Radio72816_PlaylistManager manager = Robolectric.buildService(Radio72816_PlaylistManager.class).create().get();
		// With the server stopped the feed fetch fails, giving ERROR_EXPANDING; with no playlist
		// at all the manager broadcasts ERROR and keeps ERROR_EXPANDING as its read status.
		server.stop(0);
		Radio72816_PlaylistManager.setPlaylist(shell("72816"));
		manager.onHandleIntent(expand("72816"));
		assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(X + "STATUS"));

		Radio72816_PlaylistManager.setPlaylist(null);
		manager.onHandleIntent(expand("72816"));
		assertEquals(P + "Radio72816.PlaylistManager.broadcast.ERROR", lastBroadcast().getAction());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio72816_PlaylistManager.readStatus(app));
	}

	@Test
	public void saveThenLoadGivesTheSamePlaylist() {
		Radio72806_PlaylistManager manager = Robolectric.buildService(Radio72806_PlaylistManager.class).create().get();
		Playlist built = new PlaylistExpander(app).setPath("Radio72806/radio_playlist_223365_137436_72806")
				.addTracks(app, R.array.Radio72806_track_files, R.array.Radio72806_track_titles, R.array.Radio72806_track_descriptions, R.array.Radio72806_track_types)
				.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(PlaylistMode.SHUFFLE).setOwner("Radio72806").build();
		// Index 2 and the SHUFFLE mode must survive the save and load.
		built.setCurrentIndex(2);
		Radio72806_PlaylistManager.setCurrentPlaylist(built);

		manager.onHandleIntent(intent("72806", "SAVE", "saved.json"));
		assertEquals(P + "Radio72806.PlaylistManager.broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
		// Clearing the current playlist makes sure the load below builds it from the file.
		Radio72806_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(intent("72806", "LOAD", "saved.json"));

		assertEquals(P + "Radio72806.PlaylistManager.broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		// A freshly loaded playlist reports FRESH.
		assertEquals(PlaylistStatus.FRESH, Radio72806_PlaylistManager.getStatus(app));
		Playlist loaded = Radio72806_PlaylistManager.getCurrentPlaylist();
		assertEquals(uris(built), uris(loaded));
		assertTrue(loaded.isSamePlaylist(built));
		assertEquals("SHUFFLE 2 Radio72806 The station's live stream", loaded.getPlaylistMode() + " " + loaded.getCurrentIndex() + " " + loaded.getOwner() + " " + loaded.getItem(2).getDescription());
	}

	@Test
	public void loadReportsAMissingStaleOrUnnamedFile() throws Exception {
		Radio72811_PlaylistManager manager = Robolectric.buildService(Radio72811_PlaylistManager.class).create().get();
		manager.onHandleIntent(intent("72811", "LOAD", "missing.json"));
		assertEquals(P + "Radio72811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(X + "STATUS"));

		Radio72811_PlaylistManager.setPlaylist(shell("72811"));
		manager.onHandleIntent(intent("72811", "SAVE", "old.json"));
		// The short sleep makes the saved file older than the 1 ms maximum age, so the load
		// reports STALE.
		Thread.sleep(5);
		manager.onHandleIntent(intent("72811", "LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 1L));
		assertEquals("STALE", lastBroadcast().getStringExtra(X + "STATUS"));

		// An empty filename is an error rather than a missing file.
		manager.onHandleIntent(intent("72811", "LOAD", ""));
		assertEquals(P + "Radio72811.PlaylistManager.broadcast.ERROR", lastBroadcast().getAction());
		assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(X + "STATUS"));
	}

	@Test
	public void cancelDuringExpandGivesCancelledExpanding() throws Exception {
		final Radio13116_PlaylistManager manager = Robolectric.buildService(Radio13116_PlaylistManager.class).create().get();
		Radio13116_PlaylistManager.setCurrentPlaylist(shell("13116"));
		release = new CountDownLatch(1);
		// The expand runs on its own thread so that this thread can send the cancel while the
		// fetch is held.
		Thread worker = new Thread(() -> manager.onHandleIntent(expand("13116")));
		worker.start();
		assertTrue(requested.await(10, TimeUnit.SECONDS));

		// The cancel arrives through onStartCommand while the server still holds the answer; only
		// then is the answer released.
		manager.onStartCommand(intent("13116", "CANCEL", null), 0, 1);
		release.countDown();
		worker.join(10000);

		assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(X + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio13116_PlaylistManager.getStatus(app));
	}

	@SuppressWarnings("unchecked")
	private static IntentService manager(String station) throws Exception {
		// Each station's manager class is found by name.
		return (IntentService) Robolectric.buildService((Class<? extends Service>) Class.forName(P + "Radio" + station + "_PlaylistManager")).create().get();
	}

	/** Runs the intent on the manager's worker method, which each manager declares itself. */
	private static void handle(IntentService manager, Intent intent) throws Exception {
		// getDeclaredMethod finds only a method declared in the manager class itself, and
		// setAccessible opens it for the call.
		Method method = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		method.setAccessible(true);
		method.invoke(manager, intent);
	}

	private String storedStatus(String station) {
		// Each manager stores its status in its own preferences under STATUS.
		return app.getSharedPreferences(P + "Radio" + station + ".PlaylistManager", 0).getString("STATUS", null);
	}

	@Test
	public void loadOfAFileThatIsNoPlaylistEndsInErrorLoading() throws Exception {
		// A file that exists but holds no JSON.
		try (OutputStream out = app.openFileOutput("bad.json", 0)) {
			out.write("not json".getBytes("UTF-8"));
		}
		for (String s : STATIONS) {
			handle(manager(s), intent(s, "LOAD", "bad.json"));
			// The station number is the assert message, so a failure names the station.
			assertEquals(s, P + "Radio" + s + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING ERROR_LOADING",
					lastBroadcast().getAction() + " " + lastBroadcast().getStringExtra(X + "STATUS") + " " + storedStatus(s));
		}
	}

	@Test
	public void cancelBeforeExpandIsReportedOnce() throws Exception {
		for (String s : STATIONS) {
			IntentService manager = manager(s);
			for (Method method : manager.getClass().getDeclaredMethods()) {
				// Each manager has either setPlaylist or setCurrentPlaylist; both are static,
				// hence the null receiver.
				if (method.getName().matches("set(Current)?Playlist")) method.invoke(null, shell(s));
			}
			manager.onStartCommand(intent(s, "CANCEL", null), 0, 1);
			// Broadcasts are counted from here, so the expand after the cancel must add exactly
			// one.
			int before = shadowOf(app).getBroadcastIntents().size();
			handle(manager, expand(s));
			assertEquals(s, "1 CANCELLED_EXPANDING CANCELLED_EXPANDING", (shadowOf(app).getBroadcastIntents().size() - before)
					+ " " + lastBroadcast().getStringExtra(X + "STATUS") + " " + storedStatus(s));
		}
	}
}
