/*
 * A click on any button of the dialog this listener is attached to clears the Radio72807
 * showingTrackInfo flag; the button index is ignored.
 */
package com.mivorio.dev137436.app223365;

import android.content.DialogInterface;

final class DismissClickListenerB
    implements android.content.DialogInterface.OnClickListener
{
    final Radio72807 radio;

    DismissClickListenerB(Radio72807 radio1)
    {
        radio = radio1;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        radio.showingTrackInfo = false;
    }
}
