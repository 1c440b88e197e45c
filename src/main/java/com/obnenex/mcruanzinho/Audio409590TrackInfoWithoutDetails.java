/*
 * Runnable that shows track info for one AudioItem without looked-up details. It clears the
 * pending item and task, takes the title and description from the item, empties the other fields,
 * resets the scroll position and then shows dialog 2.
 */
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
        outer.pendingItem = null;
        outer.currentTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio409590TrackInfoWithoutDetails(Audio409590 audio409590, AudioItem audioitem)
    {
        outer = audio409590;
        item = audioitem;
    }
}
