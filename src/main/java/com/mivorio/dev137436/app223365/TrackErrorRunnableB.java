/*
 * Closes dialog 3 on the Radio72807 screen and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev137436.app223365;

import android.widget.Toast;

final class TrackErrorRunnableB
    implements Runnable
{
    final Radio72807 radio;

    TrackErrorRunnableB(Radio72807 radio1)
    {
        radio = radio1;
    }

    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
