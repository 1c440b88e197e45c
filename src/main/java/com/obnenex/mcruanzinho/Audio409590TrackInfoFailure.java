/*
 * Runnable that removes dialog 3 on an Audio409590 instance and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.obnenex.mcruanzinho;

import android.widget.Toast;

final class Audio409590TrackInfoFailure
    implements Runnable
{

    final Audio409590 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio409590TrackInfoFailure(Audio409590 audio409590)
    {
        outer = audio409590;
    }
}
