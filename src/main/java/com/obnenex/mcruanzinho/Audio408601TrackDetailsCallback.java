package com.obnenex.mcruanzinho;

final class Audio408601TrackDetailsCallback implements TrackDetailsCallback
{
  final Audio408601 activity;
  final AudioItem item;

  Audio408601TrackDetailsCallback(Audio408601 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    this.activity.removeDialog(3);
    Audio408601.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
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
    Audio408601.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio408601.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
