/*
 * onHandleIntent reads the item, asset folder and sound type from the intent extras, with the type
 * defaulting to ringtone. copy() gets the audio and writes it into the public folder for that
 * type. The MediaStore row for that path is then replaced, and the new uri becomes the default for
 * the type. A broadcast ends each request, with the action ending in RINGTONE_SET or ERROR.
 */
package com.mivorio.dev137436.app223365;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds the copy to
 * MediaStore as that kind of sound and makes it the default of its RINGTONE_TYPE; answers
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// The result stays ERROR unless the insert returns a uri, so a null item, an IOException
		// from copy or a null insert all broadcast ERROR.
		String result = "ERROR";
		try {
			if (item != null) {
				File file = copy(item, folder, type);
				// The MIME type comes from the extension of the copied file's name; if no type
				// maps to it, audio/mpeg is stored.
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
				values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
				// Each of the three known types sets just its own flag; for example, TYPE_ALARM
				// sets only IS_ALARM, and any other type leaves all three false.
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
				// A copy set before is replaced, not added twice.
				Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
				Uri uri = getContentResolver().insert(table, values);
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					result = "RINGTONE_SET";
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// The action is the service prefix plus the result, for example
		// "com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET".
		Intent broadcast = new Intent("com.mivorio.dev137436.app223365.SetRingtoneService." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/**
	 * The item's audio comes from the assets, else from its cached file, else from the network.
	 */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		String uri = item.getUri();
		File cached = new File(new AudioCacheMap().createPath(uri));
		InputStream in;
		// An asset is opened under the folder when the folder is non-empty, so folder "sounds"
		// with uri "bell.mp3" opens "sounds/bell.mp3"; a null or empty folder opens the uri as
		// given.
		if (item.isAsset()) {
			in = getAssets().open(((folder == null) || (folder.length() == 0)) ? uri : folder + "/" + uri);
		}
		else if (cached.exists()) {
			in = new FileInputStream(cached);
		}
		else {
			HttpURLConnection connection = HttpDownloader.openConnection(uri, "audio/*", null, 30000, 60000);
			// A text/html answer is refused before any bytes are copied, so no page is written out
			// as a sound file.
			if (HttpDownloader.hasUnacceptableContentType(connection, Collections.singleton("text/html"))) {
				connection.disconnect();
				throw new IOException("Unacceptable content-type.");
			}
			in = connection.getInputStream();
		}
		// Alarm and notification types get their own folders, and every other type goes to
		// Ringtones.
		String kind = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
				: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(kind);
		dir.mkdirs();
		// The name is the last segment of the uri path, so a path /a/song.mp3 gives song.mp3, and
		// an existing file with that name is overwritten.
		File file = new File(dir, new File(Uri.parse(uri).getPath()).getName());
		// The nested finally blocks close the output and then the input, even when a read or write
		// throws.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[32768];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}
		return file;
	}
}
