package com.mivorio.dev137436.app223365;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an asset file name relative to the playlist's folder, or
 * an http URL; it is also the track's cache key.
 */
public class AudioItem implements Parcelable {

	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	final String uri;
	final String title;
	final String description;
	final TrackType type;
	String url;
	String album;
	String artist;
	String year;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The "no item" sentinel, the same as no other item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	/**
	 * Same uri, title, description, type and link; false for items without a uri.
	 */
	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && type == other.type
				&& TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description)
				&& TextUtils.equals(url, other.url);
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public TrackType getType() {
		return type;
	}

	/**
	 * The "more info" link.
	 */
	public String getUrl() {
		return url;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public String getYear() {
		return year;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * True for remote files and live streams; callers exclude live streams themselves.
	 */
	public boolean isDownloadable() {
		return type != null && !isAsset();
	}

	/**
	 * Whether the uri goes into shared text: true unless the track is bundled.
	 */
	public boolean shouldShareUri() {
		return isDownloadable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(new String[] { uri, title, description, type == null ? null : type.name(), url, album, artist, year });
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			String[] v = in.createStringArray();
			AudioItem item = new AudioItem(v[0], v[1], v[2], v[3] == null ? null : TrackType.valueOf(v[3]));
			item.url = v[4];
			item.album = v[5];
			item.artist = v[6];
			item.year = v[7];
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
