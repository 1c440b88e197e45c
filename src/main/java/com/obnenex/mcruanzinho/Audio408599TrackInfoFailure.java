/*
 * Runnable that closes the getting-track-info progress dialog and shows a long toast saying track
 * info could not be fetched.
 */
package com.obnenex.mcruanzinho;

import android.widget.Toast;

final class Audio408599TrackInfoFailure
  implements Runnable
{
  final Audio408599 activity;

  Audio408599TrackInfoFailure(Audio408599 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio408599.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
