/*
 * Collects tracks and metadata into one Playlist through chained setters that return this.
 * addTracks sorts entries by type and sets feed URLs aside. build() then downloads and parses each
 * feed in order, appending tracks and filling in channel fields. The worker thread and cancel()
 * share the volatile flag and connection: cancel() disconnects the open connection, and the read
 * loop checks the flag after every parser event.
 */
package com.mivorio.dev137436.app223365;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a playlist from the four index-aligned track arrays. Feed entries are expanded by
 * build(): each item of the podcast RSS 2.0 feed with an enclosure becomes a remote file track,
 * after the other tracks, and the channel fills the playlist's metadata. build() runs on a worker
 * thread and cancel() may be called from another one.
 */
public class PlaylistExpander {

	/**
	 * Finds the first standalone run of four digits. In "ab 12 3456 7890" it matches 3456. "12345"
	 * gives no match, because \b needs a non-digit after the fourth digit.
	 */
	private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

	private final Playlist playlist = new Playlist();
	/**
	 * Feed URLs from addTracks, in insertion order. build() reads them after the other tracks have
	 * been added.
	 */
	private final List<String> feeds = new ArrayList<String>();
	/**
	 * Volatile so that isPending and isRunning on another thread see changes made by build().
	 */
	private volatile TaskState state = TaskState.PENDING;
	private volatile boolean cancelled;
	/**
	 * The connection readFeed currently has open, published so that cancel() can disconnect it
	 * from another thread.
	 */
	private volatile HttpURLConnection connection;

	/**
	 * The context is not stored or read.
	 */
	public PlaylistExpander(Context context) {
	}

	public PlaylistExpander(String id, String title) {
		playlist.id = id;
		playlist.title = title;
	}

	public PlaylistExpander(String id, PlaylistSource source) {
		playlist.id = id;
		playlist.source = source;
	}

	public PlaylistExpander setPath(String id) {
		playlist.id = id;
		return this;
	}

	public PlaylistExpander setSource(PlaylistSource source) {
		playlist.source = source;
		return this;
	}

	public PlaylistExpander setPlaylistMode(PlaylistMode mode) {
		playlist.playlistMode = mode;
		return this;
	}

	public PlaylistExpander setRepeatMode(RepeatMode mode) {
		playlist.repeatMode = mode;
		return this;
	}

	/**
	 * The class name of the activity that shows the playlist.
	 */
	public PlaylistExpander setOwner(String className) {
		playlist.owner = className;
		return this;
	}

	public PlaylistExpander setTitle(String title) {
		playlist.title = title;
		return this;
	}

	public PlaylistExpander setAuthor(String author) {
		playlist.author = author;
		return this;
	}

	public PlaylistExpander setDescription(String description) {
		playlist.description = description;
		return this;
	}

	public PlaylistExpander setImage(String imageUrl) {
		playlist.imageUrl = imageUrl;
		return this;
	}

	public PlaylistExpander setLink(String link) {
		playlist.link = link;
		return this;
	}

	public PlaylistExpander setCategory(String category) {
		playlist.category = category;
		return this;
	}

	public PlaylistExpander setDate(String date) {
		playlist.date = date;
		return this;
	}

	public PlaylistExpander setFlags(int flags) {
		playlist.flags = flags;
		return this;
	}

	/**
	 * Starts from these tracks; added tracks follow them.
	 */
	public PlaylistExpander withTracks(List<AudioItem> tracks) {
		playlist.tracks.addAll(tracks);
		return this;
	}

	public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
		Resources res = context.getResources();
		return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
	}

	/**
	 * The four arrays are index-aligned, and files.length drives the loop, so every other array
	 * must be at least as long as files. FEED entries keep only their URL; their title and
	 * description are dropped here.
	 */
	public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		for (int i = 0; i < files.length; i++) {
			TrackType type = TrackType.parse(types[i]);
			if (type == TrackType.FEED) {
				feeds.add(files[i]);
			} else {
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
			}
		}
		return this;
	}

	/**
	 * Returns the playlist, or null if a feed could not be read or the expander was cancelled.
	 */
	public Playlist build() {
		state = TaskState.RUNNING;
		try {
			// Feeds are read one after another. An exception in one feed skips the rest, but
			// tracks already appended from earlier feeds stay in the playlist.
			for (String feed : feeds) {
				readFeed(feed);
			}
			// Reached even after a cancel, because readFeed then returns early; the cancelled
			// check at the return turns that case into null.
			state = TaskState.FINISHED;
		} catch (IOException | XmlPullParserException e) {
			e.printStackTrace();
			state = TaskState.FAILED;
		} catch (RuntimeException e) {
			// cancel() disconnects from another thread, which can break the connection mid-call.
			if (!cancelled) {
				throw e;
			}
		}
		// Example: cancel() during the second feed stops the loop, state becomes FINISHED, and
		// cancelled still makes the result null. A RuntimeException swallowed after a cancel
		// leaves state RUNNING, and the result is also null.
		return cancelled || state == TaskState.FAILED ? null : playlist;
	}

	private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
		HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
		// Published before the cancel check. A cancel() that came earlier is caught by the check,
		// and a later one finds this connection to disconnect.
		connection = c;
		try {
			if (isCancelled()) {
				return;
			}
			InputStream in = c.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser detect the charset from the document.
			parser.setInput(in, null);
			boolean inItem = false;
			boolean inImage = false;
			// The channel title becomes the album of items that close after it. Items that appear
			// before the channel title get null.
			String album = null;
			String title = null, description = null, link = null, date = null, enclosure = null;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
				String tag = parser.getName();
				// End tags are handled ahead of the START_TAG filter, because every other
				// non-start event is skipped.
				if (event == XmlPullParser.END_TAG && "image".equals(tag)) {
					inImage = false;
				} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
					inItem = false;
					// Items without an enclosure are dropped.
					if (enclosure != null) {
						AudioItem item = new AudioItem(enclosure, title, description, TrackType.FILE);
						item.url = link;
						item.album = album;
						// Uses the author known when the item closes. An author tag that comes
						// later in the feed does not reach earlier items.
						item.artist = playlist.author;
						Matcher year = YEAR.matcher(date == null ? "" : date);
						item.year = year.find() ? year.group(1) : null;
						playlist.tracks.add(item);
					}
				} else if (event != XmlPullParser.START_TAG) {
					continue;
				} else if ("item".equals(tag)) {
					inItem = true;
					// Reset at each item start so fields from the previous item cannot leak into
					// this one.
					title = description = link = date = enclosure = null;
				} else if ("image".equals(tag)) {
					inImage = true;
				} else if (inItem) {
					if ("enclosure".equals(tag)) {
						// If the url attribute is missing, the value is null and the item is
						// dropped when it closes.
						enclosure = parser.getAttributeValue(null, "url");
					} else if ("title".equals(tag)) {
						title = parser.nextText();
					} else if ("description".equals(tag)) {
						description = parser.nextText();
					} else if ("link".equals(tag)) {
						link = parser.nextText();
					} else if ("pubDate".equals(tag)) {
						date = parser.nextText();
					}
				} else if (inImage) {
					if ("url".equals(tag)) {
						playlist.imageUrl = parser.nextText();
					}
				} else if ("title".equals(tag)) {
					album = parser.nextText();
				} else if ("description".equals(tag)) {
					playlist.description = parser.nextText();
				} else if ("link".equals(tag)) {
					playlist.link = parser.nextText();
				} else if ("category".equals(tag)) {
					playlist.category = parser.nextText();
				} else if ("pubDate".equals(tag) || ("lastBuildDate".equals(tag) && playlist.date == null)) {
					playlist.date = parser.nextText();
				} else if ("author".equals(tag) || ("managingEditor".equals(tag) && playlist.author == null)) {
					playlist.author = parser.nextText();
				}
			}
		} finally {
			// Runs on every path, including the early return after a cancel.
			c.disconnect();
		}
	}

	/**
	 * Stops a running build(), which then returns null.
	 */
	public void cancel() {
		// The flag is set before disconnecting, so when the broken read throws, build() sees
		// cancelled and returns null.
		cancelled = true;
		// A local copy, so the null check and disconnect() act on the same connection.
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
