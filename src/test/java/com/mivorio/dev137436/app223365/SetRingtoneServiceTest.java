package com.mivorio.dev137436.app223365;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix shared by the service's action and extra names.
	 */
	private static final String P = "com.mivorio.dev137436.app223365.SetRingtoneService.";
	private ServiceRunner runner;
	private MediaStoreStandIn media;

	/** Test stand-in for the device's MediaStore: keeps the inserted rows and answers their type. */
	public static class MediaStoreStandIn extends ContentProvider {
		final Map<Uri, ContentValues> rows = new HashMap<>();

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Ids count up from 1 by the number of rows held; for example, the first insert under
			// a table URI gets that URI plus "/1". Rows are never removed, so each id is new.
			Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
			rows.put(row, values);
			return row;
		}

		@Override
		public String getType(Uri uri) {
			// The lookup swaps the authority for "media", so a URI that arrives under another
			// authority for this provider still finds the row that insert stored.
			ContentValues row = rows.get(uri.buildUpon().encodedAuthority("media").build());
			return (row != null) ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Reports external storage as mounted for the service under test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// Also registered under "0@media", so URIs whose authority carries a user prefix reach the
		// same provider.
		ShadowContentResolver.registerProviderInternal("0@media", media);
		runner = new ServiceRunner(P + "RINGTONE_SET", P + "ERROR");
		// The bytes "remote" are served at once, with no pause, for the first case of the
		// three-defaults test.
		runner.serve("/audio/track1.mp3", "audio/mpeg", "remote".getBytes(), 0);
	}

	@After
	public void tearDown() {
		runner.stop();
	}

	/** Sets the item as the type's sound and checks the copy and the default; returns the copy. */
	private File setAs(AudioItem item, String folder, int type, String kind) throws Exception {
		Intent intent = new Intent(runner.app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item).putExtra(P + "AUDIO_FOLDER", folder).putExtra(P + "RINGTONE_TYPE", type);
		runner.start(intent);
		// Waits for the success broadcast before reading the default, which the service sets while
		// it runs.
		runner.await(P + "RINGTONE_SET");
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(runner.app, type);
		// The default URI must be exactly a URI that insert returned, or this lookup finds no row.
		ContentValues row = media.rows.get(uri);
		File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(Environment.getExternalStoragePublicDirectory(kind), copy.getParentFile());
		// Each flag must be true only for its own type; for example, TYPE_NOTIFICATION needs
		// IS_NOTIFICATION true and IS_RINGTONE and IS_ALARM false.
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE) == (type == RingtoneManager.TYPE_RINGTONE));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION) == (type == RingtoneManager.TYPE_NOTIFICATION));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM) == (type == RingtoneManager.TYPE_ALARM));
		return copy;
	}

	@Test
	public void setsRemoteCachedAndAssetTracksAsTheThreeDefaults() throws Exception {
		String url = runner.url("/audio/track1.mp3");
		File ringtone = setAs(new AudioItem(url, "Remote", null, TrackType.FILE), "", RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
		assertArrayEquals("remote".getBytes(), Files.readAllBytes(ringtone.toPath()));

		// This path is never served, so the service can only produce the "cached" bytes by using
		// the file placed at the path AudioCacheMap gives for the URL.
		String cachedUrl = runner.url("/audio/not-served.mp3");
		File cached = new File(new AudioCacheMap().createPath(cachedUrl));
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), "cached".getBytes());
		File notification = setAs(new AudioItem(cachedUrl, "Cached", null, TrackType.FILE), "", RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
		assertArrayEquals("cached".getBytes(), Files.readAllBytes(notification.toPath()));

		// The asset is opened as this folder plus "/" plus the item's name, and the copy is
		// compared with it byte for byte.
		String folder = "Radio13116/radio_playlist_223365_137436_13116";
		File alarm = setAs(new AudioItem("ident.mp3", "Ident", null, TrackType.ASSET), folder, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
		try (InputStream asset = runner.app.getAssets().open(folder + "/ident.mp3")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(alarm.toPath()));
		}
		// After the notification and alarm have been set, the ringtone default still points at the
		// first copy.
		assertEquals(ringtone.getPath(), media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_RINGTONE)).getAsString(MediaStore.MediaColumns.DATA));
	}

	@Test
	public void missingFileIsAnError() throws Exception {
		Intent intent = new Intent(runner.app, SetRingtoneService.class);
		// The item names an asset that the test expects to be missing, and no folder extra is
		// given.
		intent.putExtra(P + "AUDIO_ITEM", new AudioItem("gone.mp3", "Gone", null, TrackType.ASSET)).putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		runner.start(intent);
		runner.await(P + "ERROR");
		// A failed set leaves the alarm default unset.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_ALARM));
	}
}
