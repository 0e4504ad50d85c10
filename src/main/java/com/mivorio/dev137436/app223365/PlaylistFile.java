/*
 * Saves a Playlist as a single JSON object, with its fields, a timestamp and a tracks array,
 * written as UTF-8 to an app-private file; load() rebuilds the playlist from that file. state
 * moves from PENDING to RUNNING to FINISHED or FAILED. FINISHED is set only while state is still
 * RUNNING, so a CANCELLED written by another thread in the meantime is kept.
 */
package com.mivorio.dev137436.app223365;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A playlist saved as JSON in the app's private files, with the time it was saved. The playlist
 * manager may set state to CANCELLED from another thread.
 */
public class PlaylistFile {

	/**
	 * Package-private and volatile so the playlist manager can write CANCELLED from its own
	 * thread.
	 */
	volatile TaskState state = TaskState.PENDING;
	/**
	 * When the playlist was saved, in milliseconds.
	 */
	long timestamp;
	private Playlist playlist;

	public PlaylistFile() {
	}

	public PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the file; a missing one throws FileNotFoundException. Content that is no saved
	 * playlist leaves the file failed.
	 */
	public void load(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		// Opened outside the try block, so a FileNotFoundException leaves state at RUNNING.
		InputStream in = context.openFileInput(filename);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			// Required. A file without a timestamp throws JSONException and ends up FAILED.
			timestamp = json.getLong("timestamp");
			Playlist p = new Playlist();
			// opt calls with a null fallback turn absent keys into null.
			p.id = json.optString("id", null);
			p.title = json.optString("title", null);
			p.owner = json.optString("owner", null);
			// valueOf throws IllegalArgumentException for an unknown name. That exception is
			// caught below and marks the file FAILED.
			p.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
			p.author = json.optString("author", null);
			p.description = json.optString("description", null);
			p.imageUrl = json.optString("imageUrl", null);
			p.link = json.optString("link", null);
			p.category = json.optString("category", null);
			p.date = json.optString("date", null);
			// Defaults to 0 when the key is absent.
			p.flags = json.optInt("flags");
			p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.currentIndex = json.getInt("currentIndex");
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject t = tracks.getJSONObject(i);
				// Each track needs uri and type; the other track fields are optional.
				AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null), t.optString("description", null), TrackType.valueOf(t.getString("type")));
				item.url = t.optString("url", null);
				item.album = t.optString("album", null);
				item.artist = t.optString("artist", null);
				item.year = t.optString("year", null);
				p.tracks.add(item);
			}
			// Assigned only after every track has parsed, so a failed load keeps the previous
			// playlist.
			playlist = p;
			if (state == TaskState.RUNNING) {
				state = TaskState.FINISHED;
			}
		} catch (JSONException | IllegalArgumentException e) {
			e.printStackTrace();
			state = TaskState.FAILED;
		} finally {
			in.close();
		}
	}

	/**
	 * The playlist that load() read.
	 */
	public Playlist getPlaylist(Context context) {
		return playlist;
	}

	/**
	 * Needs a playlist, given to the constructor or read by load(), with non-null playlistMode,
	 * repeatMode and track types.
	 */
	public void save(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		String text;
		try {
			JSONObject json = new JSONObject();
			timestamp = System.currentTimeMillis();
			json.put("timestamp", timestamp);
			// org.json drops a key whose value is null, so null fields are stored as missing keys
			// and load back as null.
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("owner", playlist.owner);
			json.put("source", playlist.source == null ? null : playlist.source.name());
			json.put("author", playlist.author);
			json.put("description", playlist.description);
			json.put("imageUrl", playlist.imageUrl);
			json.put("link", playlist.link);
			json.put("category", playlist.category);
			json.put("date", playlist.date);
			json.put("flags", playlist.flags);
			json.put("playlistMode", playlist.playlistMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("currentIndex", playlist.currentIndex);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.tracks) {
				JSONObject t = new JSONObject();
				t.put("uri", item.uri);
				t.put("title", item.title);
				t.put("description", item.description);
				t.put("type", item.type.name());
				t.put("url", item.url);
				t.put("album", item.album);
				t.put("artist", item.artist);
				t.put("year", item.year);
				tracks.put(t);
			}
			json.put("tracks", tracks);
			// The text is built in full before the file is opened, so a JSON failure leaves the
			// existing file untouched; MODE_PRIVATE replaces the file's content.
			text = json.toString();
		} catch (JSONException e) {
			state = TaskState.FAILED;
			// Wrapped so that callers handle a single exception type.
			throw new IOException(e);
		}
		try {
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		}
		if (state == TaskState.RUNNING) {
			state = TaskState.FINISHED;
		}
	}

	/**
	 * True only when another thread has set CANCELLED; no method in this class sets it.
	 */
	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean isFailed() {
		return state == TaskState.FAILED;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
