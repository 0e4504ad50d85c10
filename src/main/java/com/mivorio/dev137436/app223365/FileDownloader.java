/*
 * Downloads a URL to a local file on the service's worker thread and reports each stage through
 * broadcasts with DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED actions, all keyed by the
 * FROM_URI extra. onHandleIntent reads the request extras, calls download, then picks the result
 * broadcast from the cancelled flag and the returned file. CANCEL intents are caught in
 * onStartCommand on the main thread, which sets cancelled and the current callback's flag while
 * the worker may still be downloading. fromUri, cancelled and callback are therefore shared
 * between the two threads.
 */
package com.mivorio.dev137436.app223365;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass that downloads files
 * on a separate handler thread.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Written by onHandleIntent on the worker thread and read by onStartCommand on the main thread
	 * to match a CANCEL's FROM_URI; volatile makes the latest value visible there.
	 */
	private volatile String fromUri;
	/**
	 * Set by onDestroy or a matching CANCEL and checked once download returns, so CANCELLED is
	 * broadcast in place of DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each download; a cancel sets its own cancelled field alongside this service's
	 * flag.
	 */
	DownloadCallback callback;
	
	/**
	* Creates the IntentService with the worker thread name "FileDownloader".
	*/
	public FileDownloader()
	{
		super("FileDownloader");
	}

	private File download(String fromUri, String toPath, String acceptHeader, Collection unacceptableMimeTypes, boolean override)
	{
		if (fromUri != null && toPath != null)
		{
			File file = new File(toPath);
			if (file.isDirectory())
			{
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName != null)
				{
					file = new File(file, fileName);
				}
				else
				{
					throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
				}
			}

			// With override false and an existing file, no request is made and the existing file
			// is returned as if freshly downloaded.
			if (override || !file.exists())
			{
				// A WifiLock keeps WiFi on while the device is in standby,
				// so a long transfer isn't interrupted.
				WifiManager.WifiLock wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE))
						.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

				try
				{
					if (wifiLock != null)
					{
						// Not reference-counted, so the single release in the finally block frees
						// it however often it was acquired.
						wifiLock.setReferenceCounted(false);
						try
						{
							// If acquiring is unsupported, the download still goes ahead without
							// the lock.
							wifiLock.acquire();
						}
						catch (UnsupportedOperationException e)
						{
							e.printStackTrace();
						}
					}
					final String toUri = file.getAbsolutePath();
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev137436.app223365.FileDownloader.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.mivorio.dev137436.app223365.extra.TO_PATH", toUri);
					// DOWNLOADING carries the resolved absolute path, which may include the
					// guessed file name, not the raw toPath.
					sendBroadcast(broadcast);

					this.callback = new DownloadCallback(this, fromUri);
					final DownloadCallback downloadCallback = this.callback;
					if (fromUri == null)
					{
						throw new IllegalArgumentException("spec cannot be null");
					}
					final HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
					if (connection != null)
					{
						if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes))
						{
							connection.disconnect();
							// FileNotFoundException is an IOException, so the catch below
							// broadcasts ERROR with this message and returns null.
							throw new FileNotFoundException("Unacceptable content-type.");
						}
						HttpDownloader.saveToFile(connection, file, downloadCallback);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					this.broadcastError(fromUri, e.getMessage());
					return null;
				}
				finally
				{
					// isHeld guards the release, because acquire may have thrown and left the lock
					// unheld.
					if (wifiLock != null && wifiLock.isHeld())
					{
						wifiLock.release();
					}
				}
			}
			return file;
		}
		return null;
	}

	private void broadcastError(String fromUri, String errorMessage)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app223365.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev137436.app223365.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(broadcast);
	}

	private void broadcastCancelled(String fromUri)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app223365.FileDownloader.broadcast.CANCELLED");
		broadcast.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", fromUri);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/**
	 * Package-private so other classes in this package can send progress; both byte counts travel
	 * as long extras.
	 */
	final void broadcastProgress(String fromUri, long downloaded, long total)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app223365.FileDownloader.broadcast.PROGRESS");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev137436.app223365.extra.PROGRESS_BYTES", downloaded);
		broadcast.putExtra("com.mivorio.dev137436.app223365.extra.TOTAL_BYTES", total);
		sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		// Sets both flags so a download still finishing on the worker reports CANCELLED rather
		// than DOWNLOADED.
		this.cancelled = true;
		if (callback != null) callback.cancelled = true;
		super.onDestroy();
	}
 
	/**
	* This method is invoked on the worker thread with a request to process.
	* Only one Intent is processed at a time, but the processing happens on a
	* worker thread that runs independently from other application logic.
	* So, if this code takes a long time, it will hold up other requests to
	* the same IntentService, but it will not hold up anything else.
	*
	* @param intent The value passed to {@link
	*               android.content.Context#startService(android.content.Intent)}.
	*               Should contain extras specifying:
	*               <li>fromUri (string; required)</li>
	*               <li>toPath (string; required).</li>.
	*/
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A CANCEL was handled in onStartCommand; it has no TO_PATH to download to.
		if ("com.mivorio.dev137436.app223365.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		fromUri = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FROM_URI");
		final String toUri = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app223365.extra.UNACCEPTABLE_MIME_TYPES");
		// OVERWRITE defaults to true, so a request without it replaces an existing file.
		boolean override = intent.getBooleanExtra("com.mivorio.dev137436.app223365.extra.OVERWRITE", true);
		if (fromUri != null && toUri != null)
		{
			final File downloadedFile = download(fromUri, toUri, acceptHeader, unacceptableMimeTypes, override);
			// Checked before the file result, so a cancelled request broadcasts CANCELLED even
			// when download returned a file.
			if (cancelled)
			{
				broadcastCancelled(fromUri);
			}
			else if (downloadedFile != null)
			{
				final boolean startImmediately = intent.getBooleanExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", false);
				final Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev137436.app223365.FileDownloader.broadcast.DOWNLOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.mivorio.dev137436.app223365.extra.TO_PATH", downloadedFile.getAbsolutePath());
				broadcast.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", startImmediately);
				sendBroadcast(broadcast);
			}
		}
		else
		{
			// Reached when FROM_URI or TO_PATH is missing; FROM_URI in the ERROR broadcast may
			// then be null.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev137436.app223365.FileDownloader.action.CANCEL"))
			{
				String testFromString = intent.getStringExtra("com.mivorio.dev137436.app223365.extra.FROM_URI");
				if (testFromString == null || (testFromString.length() > 0 && testFromString.equals(fromUri)))
				{
					this.cancelled = true;
					if (callback != null) callback.cancelled = true;
					broadcastCancelled(fromUri);
					stopSelf();
				}
			}
		}
		// Super queues the intent for onHandleIntent, which skips cancel intents.
		return super.onStartCommand(intent, flags, startId);
	}
}
