/*
 * Opens PodcastPreferences as a real activity and checks that its play-mode list offers "Stream"
 * and "Download first" and starts at STREAM. The test then picks the second entry through the
 * preference's own dialog, as a user would. Finally it checks that getPlayMode and the list's
 * summary both follow the choice.
 */
package com.mivorio.dev137436.app223365;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingAPlayModeChangesGetPlayMode() {
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListPreference playMode = (ListPreference) preferences.findPreference("DEFAULT_PLAY_MODE");
        assertArrayEquals(new CharSequence[] {"Stream", "Download first"}, playMode.getEntries());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(preferences));

        // Clicking row 0 of the preference screen opens the dialog of the play-mode list.
        preferences.getPreferenceScreen().onItemClick(preferences.getListView(), null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 in the dialog's list is "Download first".
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.dismiss(); // the tap posts its dismiss to the decor view, unattached here
        // Runs the work that the click and dismiss posted to the main looper, so the saved value
        // and summary are updated before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(preferences));
        assertEquals("Download first", playMode.getSummary());
    }
}
