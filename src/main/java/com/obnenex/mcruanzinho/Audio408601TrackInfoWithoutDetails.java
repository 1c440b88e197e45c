/*
 * Runnable that opens the track-info dialog with no looked-up details. It closes the progress
 * dialog, clears pendingTrackInfoItem and infoTask, takes the title and description from the item,
 * blanks artist, album, year and Shoutcast, and resets the scroll.
 */
package com.obnenex.mcruanzinho;

final class Audio408601TrackInfoWithoutDetails
  implements Runnable
{
  final Audio408601 activity;
  final AudioItem item;

  Audio408601TrackInfoWithoutDetails(Audio408601 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio408601.DIALOG_GETTING_TRACK_INFO);
    this.activity.pendingTrackInfoItem = null;
    this.activity.infoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio408601.DIALOG_TRACK_INFO);
  }
}
