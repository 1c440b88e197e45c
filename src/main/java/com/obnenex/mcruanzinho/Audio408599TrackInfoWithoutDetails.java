/*
 * Runnable that opens the track-info dialog with no looked-up details. It closes the progress
 * dialog, clears the pending item and task, takes the title and description from the item, blanks
 * artist, album, year and Shoutcast, and resets the scroll.
 */
package com.obnenex.mcruanzinho;

final class Audio408599TrackInfoWithoutDetails
  implements Runnable
{
  final Audio408599 activity;
  final AudioItem item;

  Audio408599TrackInfoWithoutDetails(Audio408599 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio408599.DIALOG_GETTING_TRACK_INFO);
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio408599.DIALOG_TRACK_INFO);
  }
}
