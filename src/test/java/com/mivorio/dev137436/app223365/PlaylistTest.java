/*
 * Checks Playlist's rules on one station's three tracks, built the way the station screen builds
 * them through PlaylistExpander. The tests cover which station arrays count as expandable, how
 * next and previous move the current index under each repeat and advance mode, that shuffle always
 * leaves the current track, and how whole playlists and single items compare. The helpers after
 * and before set an index and then take one step. Each assertion therefore starts from a known
 * index, whatever earlier calls left behind.
 */
package com.mivorio.dev137436.app223365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist rules that the station screens and the audio service rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The Robolectric application, used as the Context for reading the station's resource arrays.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The three tracks of station 72806, as its screen builds them. */
	private Playlist build(String id, RepeatMode repeat) {
		// The path id is the only input that differs between built playlists, so the tests vary it
		// ("a" against "b") to check isSamePlaylist.
		return new PlaylistExpander(app).setPath(id)
				.addTracks(app, R.array.Radio72806_track_files, R.array.Radio72806_track_titles, R.array.Radio72806_track_descriptions, R.array.Radio72806_track_types)
				.setRepeatMode(repeat).build();
	}

	/**
	 * Returns the index after one step from the given index, so each call ignores the position
	 * left by earlier calls on the same playlist.
	 */
	private static int after(Playlist playlist, int index, AdvanceMode mode) {
		playlist.setCurrentIndex(index);
		playlist.next(mode);
		return playlist.getCurrentIndex();
	}

	private static int before(Playlist playlist, int index) {
		playlist.setCurrentIndex(index);
		playlist.previous();
		return playlist.getCurrentIndex();
	}

	@Test
	public void onlyAStationWithAFeedIsExpandable() {
		// Radio72807's arrays hold a feed entry and Radio72806's do not, so only the first reports
		// expandable.
		assertTrue(Playlist.isExpandable(app, R.array.Radio72807_track_types, R.array.Radio72807_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Radio72806_track_types, R.array.Radio72806_track_files));
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist off = build("a", RepeatMode.OFF);
		// With repeat off: automatic from 0 goes to 1, manual from -1 (no track) starts at 0,
		// manual from the last track 2 stays at 2, automatic from 2 ends at -1, and previous from
		// 0 stays at 0.
		assertEquals(1, after(off, 0, AdvanceMode.AUTOMATIC));
		assertEquals(0, after(off, -1, AdvanceMode.MANUAL));
		assertEquals(2, after(off, 2, AdvanceMode.MANUAL));
		assertEquals(-1, after(off, 2, AdvanceMode.AUTOMATIC));
		assertEquals(0, before(off, 0));

		Playlist one = build("a", RepeatMode.ONE_TRACK);
		// Repeat-one only holds the automatic advance on track 1; a manual next still moves on to
		// 2.
		assertEquals(1, after(one, 1, AdvanceMode.AUTOMATIC));
		assertEquals(2, after(one, 1, AdvanceMode.MANUAL));

		Playlist all = build("a", RepeatMode.ALL_TRACKS);
		// Repeat-all wraps in both directions: 2 to 0 going forward, 0 to 2 going back, while 2
		// back to 1 is an ordinary step.
		assertEquals(0, after(all, 2, AdvanceMode.AUTOMATIC));
		assertEquals(2, before(all, 0));
		assertEquals(1, before(all, 2));
	}

	@Test
	public void shuffleMovesToAnotherTrack() {
		Playlist playlist = build("a", RepeatMode.OFF);
		playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
		boolean[] seen = new boolean[3];
		// Sixty steps, twenty from each start index, must always give a valid index other than the
		// start, and together they must reach all three tracks.
		for (int i = 0; i < 60; i++) {
			int index = after(playlist, i % 3, AdvanceMode.AUTOMATIC);
			assertTrue(playlist.isValidIndex(index));
			assertNotEquals(i % 3, index);
			seen[index] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
	}

	@Test
	public void samePlaylistIsTheSameIdAndSameTrackTheSameFields() {
		Playlist playlist = build("a", RepeatMode.OFF);
		Playlist reloaded = build("a", RepeatMode.OFF);
		// Two separate builds with the same id count as the same playlist, yet isEqualTo still
		// reports them unequal.
		assertTrue(playlist.isSamePlaylist(reloaded));
		assertFalse(playlist.isEqualTo(reloaded));
		assertFalse(playlist.isSamePlaylist(build("b", RepeatMode.OFF)));
		assertFalse(playlist.isSamePlaylist(null));

		// A parcel round trip makes an independent copy of item 1, so the later checks compare
		// fields, not object identity.
		Parcel parcel = Parcel.obtain();
		playlist.getItem(1).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(AudioItem.isSame(reloaded.getItem(1), copy));
		// indexOf finds the parcelled copy in the other build at position 1, so it matches by the
		// same field rule as isSame.
		assertEquals(1, reloaded.indexOf(copy));
		assertFalse(AudioItem.isSame(copy, playlist.getItem(2)));
		// Two empty items are never the same, so a blank item cannot match another blank one.
		assertFalse(AudioItem.isSame(AudioItem.empty(), AudioItem.empty()));
	}
}
