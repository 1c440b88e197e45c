package com.obnenex.mcruanzinho;

final class Audio409590StreamInfoCallback
    implements StreamInfoTask.Callback
{

    final Audio409590 outer;
    final AudioItem item;

    @Override
    public final void onStats(ListenerStats aListenerStats)
    {
        Audio409590.access$3300(outer, item, aListenerStats);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        switch(i)
        {
        case -1:
        case -3:
            outer.lastBadHtml = s;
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
