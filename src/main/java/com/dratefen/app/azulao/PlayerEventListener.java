package com.dratefen.app.azulao;

final class PlayerEventListener
    implements AdLoadListener
{

    @Override
    public final void onAdResult(TrackMetadata trackinfo1)
    {
        audio.postTrackInfo(item, trackinfo1);
    }

    @Override
    public final void onAdError(String s, int i)
    {
        switch (i)
        {
        // Codes -3 and -1 keep the failing input on the activity as lastBadHtml. Every other code
        // changes nothing.
        case -3:
        case -1:
            audio.lastBadHtml = s;
            break;

        default:
            break;
        }
    }

    PlayerEventListener(Audio155425 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    final Audio155425 audio;
    final AudioItem item;
}
