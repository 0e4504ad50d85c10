package com.mivorio.dev137436.app223365;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's tracks, its current index (-1 for none) and its play modes. Built by
 * PlaylistExpander and saved by PlaylistFile. The id "RadioN/radio_playlist_..." is also the
 * tracks' asset folder.
 */
public class Playlist {

	private static final Random random = new Random();

	String id;
	String title;
	String owner;
	PlaylistSource source;
	String author;
	String description;
	String imageUrl;
	String link;
	String category;
	String date;
	int flags;
	volatile PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	volatile RepeatMode repeatMode = RepeatMode.OFF;
	volatile int currentIndex = -1;
	volatile PlaybackState playbackState = PlaybackState.Stopped;
	List<AudioItem> tracks = new ArrayList<AudioItem>();

	/**
	 * Whether an entry of the arrays is a feed, which only the playlist manager's EXPAND resolves.
	 * Reads the resources only.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		for (int i = 0; i < files.length; i++) {
			if (TrackType.parse(types[i]) == TrackType.FEED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Logging hook; logging is off.
	 */
	public static boolean isLoggingEnabled() {
		return false;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getOwner() {
		return owner;
	}

	public PlaylistSource getSource() {
		return source;
	}

	public String getAuthor() {
		return author;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLink() {
		return link;
	}

	public String getCategory() {
		return category;
	}

	public String getDate() {
		return date;
	}

	public int getFlags() {
		return flags;
	}

	public List<AudioItem> getTracks() {
		return tracks;
	}

	/**
	 * The asset sub-folder of the tracks.
	 */
	public String getFolder() {
		return id;
	}

	public int getCount() {
		return tracks.size();
	}

	/**
	 * Null when the index is out of range.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	/**
	 * The uri (cache key) of the track at the index.
	 */
	public String getEntry(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.getUri();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			if (TextUtils.equals(tracks.get(i).getUri(), uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track: a random other one under shuffle. At the end of the list it wraps
	 * under ALL_TRACKS, else a manual move stays on the last track and an automatic one ends
	 * (-1). An automatic move under ONE_TRACK stays on the current track.
	 */
	public void next(AdvanceMode mode) {
		int count = tracks.size();
		if (count == 0) {
			currentIndex = -1;
		} else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		} else if (playlistMode == PlaylistMode.SHUFFLE && count > 1) {
			boolean valid = isValidIndex(currentIndex);
			int index = random.nextInt(valid ? count - 1 : count);
			currentIndex = (valid && index >= currentIndex) ? index + 1 : index;
		} else if (currentIndex + 1 < count) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else if (mode == AdvanceMode.AUTOMATIC) {
			currentIndex = -1;
		}
	}

	/**
	 * Moves back one track; before the first it wraps to the last under ALL_TRACKS, else stays.
	 */
	public void previous() {
		int count = tracks.size();
		if (currentIndex > 0) {
			currentIndex--;
		} else if (count == 0) {
			currentIndex = -1;
		} else {
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? count - 1 : 0;
		}
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public void setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	/**
	 * The audio service's state, as last handed to the playlist.
	 */
	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public void setPlaybackState(PlaybackState state) {
		playbackState = state;
	}

	/**
	 * The same playlist, by id, as another instance (a reloaded one, or the audio service's).
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * The very same instance.
	 */
	public boolean isEqualTo(Playlist other) {
		return this == other;
	}
}
