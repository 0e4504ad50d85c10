/*
 * A Runnable that removes the Radio72809 progress dialog (id 3) and reports, in a long toast, that
 * the track info could not be fetched.
 */
package com.mivorio.dev137436.app223365;

import android.widget.Toast;

final class TrackInfoErrorTaskV2
implements Runnable
{
    final Radio72809 radio;

    TrackInfoErrorTaskV2(Radio72809 radio72809)
    {
        radio = radio72809;
    }

    public final void run()
    {
        // Only the dialog is removed; currentTask and pendingTrackItem keep their values.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
