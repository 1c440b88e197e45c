package com.obnenex.mcruanzinho;

final class Audio409590TrackInfoWithoutDetails
    implements Runnable
{

    final Audio409590 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio409590.access$5300(outer);
        Audio409590.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio409590.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio409590TrackInfoWithoutDetails(Audio409590 audio409590, AudioItem audioitem)
    {
        outer = audio409590;
        item = audioitem;
    }
}
