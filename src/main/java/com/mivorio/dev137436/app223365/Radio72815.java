/*
 * Runs the radio screen. It shows a list of streams and tracks, either built from bundled resource
 * arrays or loaded and expanded by the playlist manager service. The screen offers transport
 * controls, shuffle and repeat, share, ringtone, cache actions and a track-info dialog. Playback
 * runs in a bound audio service. onStart binds that service and the cache service and registers
 * the three receivers, and onStop releases each of them. The playlist field is shared with the
 * receivers, which replace it when the manager finishes; the list adapter, the service's list and
 * the stored preferences are kept in step with it.
 */
package com.mivorio.dev137436.app223365;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio72815 extends SherlockListActivity implements View.OnClickListener
{


    private static boolean autoPlayAllowed = true;
    /**
     * Static and shared by every instance; its "list" setting styles the action bar in onCreate.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    private Radio72815$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStop cancels this task and clears it if it is set.
     */
    BackgroundLoadTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, read from the open dialog in onSaveInstanceState and
     * restored in onCreate.
     */
    int trackInfoScrollY;
    /**
     * Metadata shown by dialog 2; a null or empty value hides that field's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo so a recreated screen
     * knows a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Background loader started when dialog 3 is prepared; onDestroy cancels it.
     */
    PlaybackTask pendingLoadTask;
    /**
     * True when the resource arrays need expansion by the manager service; the list is then loaded
     * and saved through that service and is not built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next updateListView may start track 0 and then clears the flag.
     */
    boolean playOnLoad;
    private boolean retainingConfig;
    /**
     * List scroll state from onRestoreInstanceState, applied once in onResume and then dropped.
     */
    private Parcelable savedListState;
    /**
     * Set only when the refresh item is kept in the menu; while it is null, spinner requests wait
     * in progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Holds a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 shows metadata; it gates filling the dialog and saving its scroll
     * offset.
     */
    boolean showingTrackInfo;
    /**
     * Added to each list position to get a playlist index. This private field is never assigned,
     * so it stays 0 and indices equal positions.
     */
    private int listOffset;
    /**
     * Current playlist. It may be null until a load or expansion finishes, and the
     * PlaylistManagerReceiver replaces it.
     */
    Playlist playlist;
    TrackInfoLoader backgroundTask;
    /**
     * Looked up lazily and set back to null in onStop, so the view is found again after a restart.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    /**
     * Cached title view. A null value also tells refreshNowPlaying to take the title from the
     * service again.
     */
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last title text set; it is kept even when the view is missing and saved across recreation.
     */
    String statusText;
    /**
     * Bound audio service; it is null until set and again after onDestroy, so every use checks it.
     */
    AudioService audioService;
    private Radio72815$AudioServiceReceiver audioServiceReceiver;
    boolean cacheServiceBound;
    /**
     * Bound cache service. onStop clears it, and cache actions then fall back to starting the
     * service with an intent.
     */
    AudioCacheService cacheService;
    private Radio72815$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means the index has not been resolved yet; onCreate fills it once.
     */
    int screenIndex = - 1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused toast, so quick mode changes replace the message instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * connected and bindRequested gate unbindService in onStop. bindRequested keeps onStart and playTrack from
     * calling bindService again while a bind is outstanding. onStop clears both after unbinding.
     */
    boolean connected = false;
    /**
     * Set before each bindService call and cleared only in onStop.
     */
    private boolean bindRequested = false;
    /**
     * Holds the result of bindService for the cache, so only a successful bind is unbound and a
     * failed one is tried again at the next start.
     */
    private boolean cacheBound = false;
    /**
     * Context-menu switches. Ringtone, notification and alarm start off and share starts on; this
     * class never changes any of them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareProviderEnabled = false;
    boolean timeViewVisible = false;
    /**
     * Main-thread handler, used to post the follow-ups of dialog 3 out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    private int rotation = - 1;
    /**
     * The connection objects are created with the instance, so bindService and unbindService
     * receive the same object, as unbinding requires.
     */
    private ServiceConnection audioConnection = new ThirdAudioServiceConnection(this);
    private ServiceConnection cacheConnection = new ThirdCacheServiceConnection(this);
    /**
     * Blinks the elapsed time while paused; started by startProgressBlink and stopped by
     * stopProgressBlink.
     */
    ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerListener(this));
    /**
     * Posted with a one-second delay by refreshNowPlaying while the service is playing.
     */
    Runnable refreshRunnable = new NowPlayingRefresher(this);
    /**
     * Colour for the track title. If Color.parseColor rejects it, the title keeps its layout colour.
     */
    private static final String PRIMARY_COLOR = "#bebebe";

    /**
     * Builds the "listening to" text for one item. A title with extras becomes "Title (Artist,
     * Album, Year)" with empty parts left out; for example, title "Song", no artist, album "Live"
     * and year "1999" give "Song (Live, 1999)". When the item asks for its URI, a space and the
     * URI follow. With no title the URI alone is used. A non-empty result is wrapped in
     * listening_to; otherwise "" is returned.
     */
    private String describeItem(AudioItem item)
    {
        String songTitle;
        if (item != null)
        {
            songTitle = item.getTitle();
            if (songTitle != null && songTitle.length() > 0)
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // A second example: title "Song", artist "A", no album and year "2001" give "Song
                // (A, 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = songTitle + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasYear)
                    {
                        details += year;
                    }
                    songTitle = details + ")";
                }
                // The URI is added even when the title had no extras, giving "Song" followed by a
                // space and the URI.
                if (item.shouldShareUri())
                {
                    if (songTitle.length() > 0)
                        songTitle += " ";
                    songTitle += item.getUri();
                }
            } else
            {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0)
                    songTitle = item.getUri();
                else
                    songTitle = "";
            }
        } else
        {
            songTitle = "";
        }
        // listening_to is a format string with the text as its only argument.
        return songTitle.length() > 0 ? getString(R.string.listening_to, songTitle) : "";
    }

    /**
     * Binds the playlist to the list. The adapter is created once and afterwards only swaps its
     * playlist. The saved scroll spot, listIndex and listTop from savePlaybackPosition, is then
     * restored. A null listView skips everything, including the play-on-load check.
     */
    void updateListView(ListView listView)
    {
        if (listView != null)
        {
            if (getListAdapter() == null)
            {
                //noinspection unchecked
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio72815));
            } else
            {
                PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                if (listAdapter != null)
                    listAdapter.setPlaylist(playlist);
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // playOnLoad fires once: it is cleared after the check even when nothing is played.
            if (playOnLoad && playlist != null && audioService != null)
            {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 plays if the service is idle, or if it is active on a different
                // playlist; a service already busy with this list is left alone.
                if (audioService.isIdle() || (audioService.isActive() && !match))
                    playTrack(0);
                playOnLoad = false;
            }
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's current list, then stores its
     * name under PLAYLIST_MODE in the AudioActivity preferences. A null or empty message shows no
     * toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String message)
    {
        if (playlist != null)
            playlist.setPlaylistMode(mode);
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.setPlaylistMode(mode);
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity", android.content.Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread, and its boolean result is not
                // checked.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode, except that the service takes the repeat mode directly
     * rather than through its playlist; the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev137436.app223365.AudioActivity", android.content.Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reuses a single toast, made with empty text on first use; a null or empty message is
     * skipped.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows pause and hides play only when isPlaying is true and this screen's list is the
     * service's list; otherwise play shows. For example, isPlaying true while another screen's
     * list plays still shows play. Both views are looked up lazily.
     */
    void updatePlayButtons(boolean isPlaying)
    {
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlayingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlayingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * service gives for that uri.
     */
    boolean isCached(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Gives newPlaylist to the service and prepares it. When the service already has a list that
     * differs from the screen's list, the update proceeds only if that list is the same playlist
     * as newPlaylist; otherwise the method returns with no change. With any service list present,
     * its playback state is copied over first. With no service list, newPlaylist is installed as
     * it is.
     */
    void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isLoggingEnabled();
                if (! servicePlaylist.isEqualTo(playlist))
                {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is used only if it points at the item the service is
                    // playing. Otherwise that item is looked up in newPlaylist by identity and
                    // then by URI. For example, service index 3 with the current item now at row 5
                    // of the new list gives 5.
                    if (index == - 1 || ! AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == - 1)
                                index = newPlaylist.indexOfUri(item.getUri());
                        } else
                        {
                            index = - 1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.prepare();
        }
    }

    /**
     * Selects index, gives the list to the service and starts it with a play intent for that
     * index. It then binds if not connected, or refreshes the display at once. Nothing happens
     * without a bound service or when the adapter has no item at index.
     */
    void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The lookup uses the list adapter, so an adapter must be set and index must be within its
        // rows.
        if ((AudioItem) getListAdapter().getItem(index) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.prepare();
            audioService.setAutoResume(false);
            // start the audio service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so refreshNowPlaying takes the new track's title from the service.
            trackTitleView = null;
            if (! connected)
            {
                // bind to the audio service
                bindRequested = true;
                // bindRequested is already set, so onStart does not start a second bind while this
                // one is pending.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                // already bound to the audio service
                refreshNowPlaying();
            }
        }
    }

    /**
     * Looks up the time view lazily; if the layout has no such view the text is dropped.
     */
    void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers pass only the three types.
     */
    private String getSoundTypeName(int soundType)
    {
        String name;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks SetRingtoneService to make playlist item itemIndex the chosen sound, passing the item,
     * the playlist folder and the type. It needs mounted external storage, a playlist, a valid
     * index and an item that is not a live stream; each failure shows its own toast.
     */
    private void setAsSound(int itemIndex, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                if (item != null)
                {
                    if (item.getType().isLiveStream())
                    {
                        Toast.makeText(
                                this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else
                    {
                        // Ringtones need a phone radio; notification and alarm sounds are allowed
                        // on devices without one.
                        if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            service.putExtra("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(service);
                        } else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(
                    this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAgeMillis unchanged;
     * the result comes back as a broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.mivorio.dev137436.app223365.Radio72815.PlaylistManager.action.LOAD", null, this,
                Radio72815_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME",
                "Radio72815_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True when a service is bound and isSamePlaylist matches its list with this screen's list.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type other than
     * NONE does.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the share text in this order. While the service is active, it uses the now-playing
     * text unless that is the no-track string, plus the item URI when the item shares it.
     * Otherwise it describes the playlist's current item. If the text is still empty, it uses
     * listening_to with the app title. For example, an idle service and no current index give the
     * app-title text.
     */
    private Intent createShareIntent()
    {
        String fromPlaylist = "";
        if (audioService != null && audioService.isActive())
        {
            String songTitle = audioService.getNowPlayingText();
            if (songTitle != null && songTitle.length() > 0 &&
                    !songTitle.equals(getString(R.string.no_track)))
                fromPlaylist = getString(R.string.listening_to, songTitle);
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShareUri())
            {
                if (fromPlaylist.length() > 0)
                    fromPlaylist += " ";
                fromPlaylist += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != - 1)
        {
            fromPlaylist = describeItem(playlist.getCurrentItem());
        }
        if (fromPlaylist.length() == 0)
        {
            fromPlaylist = getString(R.string.listening_to, UiHelper.getAppTitle(this, screenIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, fromPlaylist);
        return shareIntent;
    }

    /**
     * If the refresh item exists the spinner is shown now; otherwise the request is kept in
     * progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else
        {
            progressPending = true;
        }
    }

    /**
     * Acts only once the time view has been looked up; it then stops the timer and makes the time
     * visible again.
     */
    void stopProgressBlink()
    {
        if (progressTimer != null && currentTimeView != null)
        {
            progressTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts both the seek bar and the time text back to zero, looking up the seek bar if needed.
     */
    void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    void startProgressBlink()
    {
        if (progressTimer != null)
            progressTimer.start();
    }

    /**
     * Clears the spinner and any deferred request, so a later menu build does not show it again.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        progressPending = false;
    }

    /**
     * Acts only on this screen's list. With an active service it sets the title if no title view
     * is cached, then shows the position, or 0:00 when the position is -1. While playing it posts
     * refreshRunnable to run one second later. An inactive service shows 0:00. The buttons then
     * follow isPlaying.
     */
    final void refreshNowPlaying()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != - 1)
                {
                    setCurrentTime(TimeFormat.format(position));
                } else
                {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(refreshRunnable, 1000);
                }
            } else
            {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    final void savePlaylist()
    {
        // save current playlist
        Intent intent = new Intent
                ("com.mivorio.dev137436.app223365.Radio72815.PlaylistManager.action.SAVE", null, this,
                        Radio72815_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME",
                "Radio72815_playlist.json");
        // The playlist goes through the manager's static holder and is set before the intent
        // starts, so the service finds it there.
        Radio72815_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist at the fixed path with the current shuffle mode and repeat off, without
     * the tracks that onCreate adds directly, and puts it in the manager's holder. It then sends
     * the resource array ids and asks for a save after expanding. The spinner stays until
     * PLAYLIST_EXPANDED or an expansion error arrives. If the builder returns null, a toast shows
     * and the list is bound again with the existing playlist.
     */
    final void expandPlaylist()
    {
        Intent intent =
                new Intent(
                        "com.mivorio.dev137436.app223365.Radio72815.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio72815_PlaylistManager.class
                );
        // This local variable hides the field, so the screen's playlist stays unchanged until the
        // receiver swaps it.
        Playlist playlist = new PlaylistExpander(this)
                .setPath("Radio72815/radio_playlist_223365_137436_72815")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        if (playlist != null)
        {
            Radio72815_PlaylistManager.setPlaylist(playlist);
            intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio72815_track_files);
            intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio72815_track_titles);
            intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio72815_track_descriptions);
            intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio72815_track_types);
            intent.putExtra(
                    "com.mivorio.dev137436.app223365.PlaylistManager.extra.FILENAME",
                    "Radio72815_playlist.json"
            );
            intent.putExtra("com.mivorio.dev137436.app223365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    /**
     * Uses the screen's playlist first, then the service, then falls back to SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode playlistMode = null;
        if (playlistMode == null)
        {
            if (playlist != null)
                playlistMode = playlist.getPlaylistMode();
            else if (audioService != null)
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Stores the first visible row and its top offset, 0 when no row is laid out, for
     * updateListView. It also stores the playlist's state name and current index.
     */
    private void savePlaybackPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int listTop = (v == null) ? 0 : v.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators; a null view does nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play puts the screen's list back into the service and plays its current index,
                // or 0 with no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app223365.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev)
            {
                // When the service holds this list, previous goes to the service; otherwise only
                // the screen's current index moves and the rows are redrawn, without playback.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null)
                {
                    playlist.previous();
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null)
                {
                    // Same split as previous: next goes to the service for this list, or else only
                    // moves the index with a MANUAL advance.
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box)
            {
                // Toggles the mode: SEQUENTIAL turns shuffle on, and any other mode turns it off.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                else
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
            } else if (id == R.id.indicator_repeat_box)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
                // starts from OFF.
                RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the list position and the group id selects the action; position plus
     * listOffset gives the playlist index. Unknown groups go to the superclass. Known groups
     * report handled even when their guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != - 1)
        {
            int index = listOffset + itemId;
            switch (menuItem.getGroupId())
            {
                case 1:
                    if (ringtoneEnabled)
                        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    if (notificationEnabled)
                        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    if (alarmEnabled)
                        setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        Intent shareIntent;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(index);
                            if (item != null)
                            {
                                String text = describeItem(item);
                                // An item that describes to an empty string falls back to the
                                // app-title text.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, UiHelper.getAppTitle(this, screenIndex))
                                        : text;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                shareIntent = null;
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            item.getType().isLiveStream();
                            trackInfoItem = item;
                            // Dialog 3 is the progress dialog; preparing it starts the info fetch
                            // for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        // Downloads need a downloadable item that is not a live stream. Without a
                        // bound cache service the request goes out as a DOWNLOAD intent, whose
                        // AUTOPLAY extra matches the third requestDownload argument.
                        if (item != null && item.isDownloadable() && ! item.getType().isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.requestDownload(item.getUri(), false, true);
                            } else
                            {
                                Intent intent = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", item.getUri());
                                intent.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && ! item.getType().isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                // Same as group 11 with autoplay off in both paths.
                                cacheService.requestDownload(item.getUri(), false, false);
                            } else
                            {
                                Intent intent = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", item.getUri());
                                intent.putExtra("com.mivorio.dev137436.app223365.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                            cacheService.cancelDownload(item.getUri());
                    }
                    break;
                case 14:
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.prepare();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.prepare();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Resets the cached size of the entry to 0. If that entry is playing, the
                    // player is released first. Rows are redrawn only when something was reset.
                    if (audioService != null && playlist != null)
                    {
                        boolean removed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.prepare();
                            audioService.setAutoResume(false);
                            audioService.releasePlayer();
                            if (cacheService != null)
                                cacheService.setSize(playlist.getEntry(index), 0);
                            removed = true;
                        } else if (cacheService != null)
                        {
                            cacheService.setSize(playlist.getEntry(index), 0);
                            removed = true;
                        } else
                        {
                            removed = false;
                        }
                        if (removed)
                        {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null)
                                listAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            // Delete goes to the bound cache service directly or, without one, as
                            // a DELETE intent carrying the URI.
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(item.getUri());
                            } else
                            {
                                Intent intent = new Intent("com.mivorio.dev137436.app223365.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app223365.extra.FROM_URI", item.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else
        {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Inflates the layout and controls, wires the buttons and action bar, restores saved dialog
     * and menu state, and then either asks the manager to load the playlist or builds it from
     * resources. No binding happens here; onStart does it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The controls are inflated into the stub from the radio layout; if inflation returns
        // null, the stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares itself.
            viewStub.setInflatedId(- 1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
            {
                viewStub.setVisibility(View.GONE);
            } else
            {
                TextView textView = (TextView)inflatedView.findViewById(R.id.track_title);
                if (textView != null)
                {
                    try
                    {
                        textView.setTextColor(Color.parseColor(PRIMARY_COLOR));
                    } catch (IllegalArgumentException ignored)
                    {
                    }
                }
            }
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        if (screenIndex == - 1)
            screenIndex = UiHelper.getScreenIndex(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            UiHelper.setupActionBar(actionBar, false, themeHelper.getSetting(this, "list"));
            UiHelper.showScreenInActionBar(this, actionBar, screenIndex);
        }
        ListView listView = getListView();
        // A long press on a row opens onCreateContextMenu.
        registerForContextMenu(listView);
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.radio72815_background_image);
        {
            // overlay the background with a translucent frost
            View frostView = findViewById(R.id.background_frosting);
            if (frostView != null)
                frostView.setBackgroundColor(0x7F333333);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open dialog both count as restoring track info, which changes
            // the age limit passed to loadPlaylist below.
            restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        playOnLoad = false;
        // If the manager is already loading or expanding, no second request is sent; the flags
        // come from the saved state, or are recomputed on a fresh start.
        if (! Radio72815_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Radio72815_track_types,
                            R.array.Radio72815_track_files
                    );
            // Expandable lists go through the manager service and appear when its broadcast
            // arrives; other lists are built here from the resource arrays and bound at once.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // a saved playlist older than one day is reloaded
                loadPlaylist(! showingTrackInfo && ! restoringTrackInfo ? 86400000L : 0L);
            } else
            {
                // Both playlist and audioService are still null at this point, so getPlaylistMode
                // yields SEQUENTIAL.
                playlist = new PlaylistExpander(this)
                        .setPath("Radio72815/radio_playlist_223365_137436_72815")
                        .addTracks(
                                this,
                                R.array.Radio72815_track_files,
                                R.array.Radio72815_track_titles,
                                R.array.Radio72815_track_descriptions,
                                R.array.Radio72815_track_types
                        )
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                updateListView(listView);
            }
        } else
        {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Radio72815_track_types,
                                R.array.Radio72815_track_files
                        );
                if (playlistExpandable)
                    needRefreshAction = true;
            }
            // An expansion in progress shows the spinner, which waits in progressPending until the
            // menu exists.
            if (Radio72815_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // volume buttons adjust stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        ActivityUpdater.init(this);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
    }

    /**
     * Each menu item's id is the row position and its group selects the action, as
     * onContextItemSelected expects. Info is offered only for an existing item, and ringtone also
     * needs a phone. Nothing is added for an invalid index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dialog 0 comes from DialogFactory, 2 shows track info, 3 shows fetch progress with a cancel
     * listener; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 0 :
                dialog = DialogFactory.create(this);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new ThirdDialogClickListener(this))
                    .setOnCancelListener(new ThirdDialogCancelListener(this))
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new CancelTrackInfoRetrievalOnCancel(this)
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the radio menu and then the default menu. Share stays only with
     * shareProviderEnabled, and refresh stays only with needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
    {
        com.actionbarsherlock.view.MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareProviderEnabled)
        {
            com.actionbarsherlock.view.MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                ShareActionProvider shareActionProvider =
                        (ShareActionProvider) shareMenuItem.getActionProvider();
                shareActionProvider.setShareHistoryFileName("share_history.xml");
                // The share text is taken once, when the menu is built.
                shareActionProvider.setShareIntent(createShareIntent());
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        menuInflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner request made before the menu existed is replayed now that the item is
            // found.
            if (progressPending)
                showRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the pending info task and drops the image drawables and the service reference;
     * unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }

        trackInfoItem = null;
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Tapping a row plays it; a negative index is ignored.
     */
    @Override
    protected void onListItemClick(ListView lv, View v, int position, long id)
    {
        int index = listOffset + position;
        if (index >= 0)
        {
            playTrack(index);
        }
        super.onListItemClick(lv, v, position, id);
    }

    /**
     * Refresh saves the scroll spot first so the rebuilt list returns to it. Shuffle items set the
     * mode and then fall through to UiHelper and the superclass. Repeat items return true only
     * when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio72815.this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                return true;
            case R.id.share:
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                return true;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.goto_current_track:
                // This always reports that there is no current track, whatever is playing.
                Toast.makeText(Radio72815.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
        }
        return (UiHelper.handleOptionsItem(this, menuItem) || super.onOptionsItemSelected(menuItem));
    }

    @Override
    protected void onPause()
    {
        ActivityTracker.onPause(this);
        super.onPause();
        // save the last position, so we can return to it if we come back later
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2, fills the info view only while showingTrackInfo. Each field with text shows
     * its heading, line and value; otherwise all three are hidden. A missing title shows
     * track_has_no_title. For dialog 3, starts the matching background loader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            {
                if (showingTrackInfo  && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }
                    {
                        View headingText = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingText != null)
                                headingText.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingText != null)
                                headingText.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View headingText = trackInfoView.findViewById(R.id.album_heading);
                        View lineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingText != null)
                                headingText.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingText != null)
                                headingText.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View headingText = trackInfoView.findViewById(R.id.year_heading);
                        View lineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingText != null)
                                headingText.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingText != null)
                                headingText.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View headingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingText != null)
                                headingText.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingText != null)
                                headingText.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View headingText = trackInfoView.findViewById(R.id.description_heading);
                        View lineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingText != null)
                                headingText.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                {
                                    ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                    if (scrollView != null) {
                                        // Posted so it runs after the current layout pass, once
                                        // the description text is in place.
                                        scrollView.post(new ScrollRestoreRunnable(this, scrollView));
                                    }
                                }
                            }
                        } else {
                            if (headingText != null)
                                headingText.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 picks a loader by item kind. Live streams go to ExpandTask with the URI,
            // assets are opened from the playlist folder, and anything else goes to
            // FileInfoLoader. The started task is kept in pendingLoadTask.
            AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.getType().isLiveStream())
                {
                    trackInfoItem = item;
                    StreamTrackInfoCallback listener = new StreamTrackInfoCallback(this, item);
                    ExpandTask task = new ExpandTask(listener);
                    pendingLoadTask = task;
                    task.execute(item.getUri());
                } else
                {
                    trackInfoItem = item;
                    ThirdTrackInfoCallback callback = new ThirdTrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        MetadataTask task =
                                new MetadataTask(callback);
                        pendingLoadTask = task;
                        try
                        {
                            String filename = item.getUri();
                            String folderName = playlist.getFolder();
                            // Asset names are relative to the playlist folder; for example, folder
                            // "radio" and uri "a.mp3" open "radio/a.mp3".
                            if (folderName != null && ! "".equals(folderName))
                                filename = folderName + "/" + filename;
                            AssetFileDescriptor assetFileDescriptor =
                                    getAssets().openFd(filename);
                            task.execute(assetFileDescriptor);
                        } catch (IOException e)
                        {
                            // A missing asset clears the fetch state and posts the item runnable
                            // in place of a metadata result.
                            e.printStackTrace();
                            pendingLoadTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new ThirdShowTrackInfoRunnable(this, item));
                        }
                    } else
                    {
                        FileInfoLoader task = new FileInfoLoader(callback);
                        pendingLoadTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else
            {
                // With no item to describe, an error toast runnable is posted.
                if (handler != null)
                    handler.post(new ThirdTrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable lists, reads the manager's last status again. EXPANDED expands again from
     * resources, SAVED reloads with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            ActivityTracker.onRestart();
            PlaylistStatus playlistStatus = Radio72815_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // getParcelable may return null, and onResume then has nothing to apply.
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The list state is applied once and dropped, so a later resume keeps the current scroll.
        if (savedListState != null)
        {
            ListView listView = getListView();
            listView.onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list state, the fetch item, the dialog fields and the menu flags. The scroll
     * offset is read from the live dialog only while it shows; otherwise none is saved and
     * onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Also kept in the field, so onResume applies it if the screen resumes without being
        // recreated.
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollViewGroup = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewGroup != null)
            {
                trackInfoScrollY = scrollViewGroup.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is connected or a bind is pending, binds the cache service
     * when not bound, and registers each receiver only if it is not registered yet. It then
     * refreshes the display. onStop undoes each of these steps, so the two must change together.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityTracker.onStart(this);
        UiHelper.updateActionBar(getSupportActionBar(), screenIndex);
        playerType = PodcastPreferences.getPlayMode(this);
        if (! connected && ! bindRequested)
        {
            // bind to the audio service
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app223365.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app223365.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound)
        {
            // A false result leaves cacheBound false, so the bind is tried again at the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app223365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio72815$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app223365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app223365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio72815$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app223365.Radio72815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio72815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio72815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio72815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app223365.Radio72815.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio72815$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
        // Refreshes at once in case the service is already bound.
        refreshNowPlaying();
    }

    @Override
    protected void onStop()
    {
        // Saves the expandable list, cancels the cache task, unbinds both services and unregisters
        // every receiver.
        super.onStop();
        // save the expandable playlist unless the playlist manager is already saving it
        if (playlistExpandable && ! Radio72815_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when connected or a bind is pending; both flags are cleared so onStart binds again.
        if (connected || bindRequested) {
            unbindService(audioConnection);
            connected = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            // cacheService is dropped with the binding, so cache actions fall back to intents
            // until the next bind.
            cacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are forgotten so they are looked up again at the next start, and the title is
        // then taken from the service again.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressPending, so no spinner request outlives the stop.
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
