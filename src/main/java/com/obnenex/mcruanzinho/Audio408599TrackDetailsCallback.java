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
    this.activity.removeDialog(3);
    Audio408599.access$5300(this.activity);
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
    Audio408599.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio408599.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
