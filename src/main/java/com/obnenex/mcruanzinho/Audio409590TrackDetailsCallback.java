/*
 * Receives track details for one AudioItem and fills the Audio409590 instance's track-info fields
 * from them and from the item. It clears the pending item and current task, then removes dialog 3
 * and shows dialog 2.
 */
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
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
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
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.currentTask = null;
        outer.showDialog(2);
    }

    Audio409590TrackDetailsCallback(Audio409590 audio409590, AudioItem audioitem)
    {
        outer = audio409590;
        item = audioitem;
    }
}
