/*
 * Forwards the results of a StreamInfoTask for one AudioItem to an Audio409590 instance, which
 * shows listener stats as track info for that item.
 */
package com.obnenex.mcruanzinho;

final class Audio409590StreamInfoCallback
    implements StreamInfoTask.Callback
{

    final Audio409590 outer;
    final AudioItem item;

    @Override
    public final void onStats(ListenerStats aListenerStats)
    {
        outer.showTrackInfo(item, aListenerStats);
    }

    @Override
    public final void onFailure(String html, int code)
    {
        switch(code)
        {
        // Only codes -1 and -3 keep the html, overwriting lastBadHtml, so it holds just the latest
        // such failure.
        case -1:
        case -3:
            outer.lastBadHtml = html;
            break;

        case -2:
        default:
            break;
        }
    }

    Audio409590StreamInfoCallback(Audio409590 audio409590, AudioItem audioitem)
    {
        outer = audio409590;
        item = audioitem;
    }
}
