/*
 * Passes stream-info results to the activity. Listener stats go to showTrackInfo for the stored
 * item. On a failure with code -3 or -1, the returned html is kept in the activity's lastBadHtml
 * field.
 */
package com.obnenex.mcruanzinho;

final class Audio408599StreamInfoCallback implements StreamInfoTask.Callback
{
  final Audio408599 activity;
  final AudioItem item;

  Audio408599StreamInfoCallback(Audio408599 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStats(ListenerStats stats)
  {
    this.activity.showTrackInfo(this.item, stats);
  }

  @Override
  public final void onFailure(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}
