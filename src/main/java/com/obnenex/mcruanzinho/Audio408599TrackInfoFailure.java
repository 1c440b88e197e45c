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
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
