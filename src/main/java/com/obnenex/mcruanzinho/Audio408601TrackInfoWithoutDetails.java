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
    this.activity.removeDialog(3);
    Audio408601.access$5300(this.activity);
    Audio408601.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio408601.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
