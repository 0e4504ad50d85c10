/*
 * A Runnable that closes the Radio72808 progress dialog (id 3) and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev137436.app223365;

import android.widget.Toast;

final class TrackInfoErrorTask
implements Runnable
{
    final Radio72808 radio;

    TrackInfoErrorTask(Radio72808 radio72808)
    {
        radio = radio72808;
    }

    public final void run()
    {
        // Leaves currentTask, pendingTrackItem and the info fields unchanged.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
