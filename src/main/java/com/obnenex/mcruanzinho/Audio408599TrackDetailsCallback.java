/*
 * Handles a track-details result. It closes the progress dialog, clears the pending item and task,
 * and fills the activity's track-info fields from the details or with empty strings. It then opens
 * the track-info dialog.
 */
package com.obnenex.mcruanzinho;

final class Audio408599TrackDetailsCallback implements TrackDetailsCallback
{
  final Audio408599 activity;
  final AudioItem item;

  Audio408599TrackDetailsCallback(Audio408599 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    this.activity.removeDialog(Audio408599.DIALOG_GETTING_TRACK_INFO);
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with the title and description taken from the item and
    // blank artist, album and year.
    if (details != null)
    {
      this.activity.trackInfoArtist = details.artist;
      this.activity.trackInfoAlbum = details.album;
      this.activity.trackInfoYear = details.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The scroll position is reset so the dialog opens at the top instead of where an earlier
    // track's info was left.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoTask = null;
    this.activity.showDialog(Audio408599.DIALOG_TRACK_INFO);
  }
}
