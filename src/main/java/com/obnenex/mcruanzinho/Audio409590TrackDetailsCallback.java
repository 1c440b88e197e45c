package com.obnenex.mcruanzinho;

final class Audio409590TrackDetailsCallback
    implements TrackDetailsCallback
{

    final Audio409590 outer;
    final AudioItem item;

    @Override
    public final void onTrackDetails(TrackDetails trackInfo)
    {
        outer.removeDialog(3);
        Audio409590.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio409590.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio409590.access$5500(outer);
        outer.showDialog(2);
    }

    Audio409590TrackDetailsCallback(Audio409590 audio409590, AudioItem audioitem)
    {
        outer = audio409590;
        item = audioitem;
    }
}
