/*
 * Runnable that closes the getting-track-info progress dialog and shows a long toast saying track
 * info could not be fetched.
 */
package com.obnenex.mcruanzinho;

import android.widget.Toast;

final class Audio408601TrackInfoFailure
  implements Runnable
{
  final Audio408601 activity;

  Audio408601TrackInfoFailure(Audio408601 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio408601.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
