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
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
