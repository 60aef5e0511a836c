/*
 * Forwards ad-load callbacks for one item to an Audio155425 screen. Results go to postTrackInfo
 * together with the item. For error types -1 and -3 the source text is kept in lastBadHtml, and
 * other error types are ignored.
 */
package com.dratefen.app.azulao;

final class PlayerEventListener
    implements AdLoadListener
{

    @Override
    public final void onAdResult(TrackMetadata metadata)
    {
        audio.postTrackInfo(item, metadata);
    }

    @Override
    public final void onAdError(String source, int errorType)
    {
        switch (errorType)
        {
        case -3:
        case -1:
            audio.lastBadHtml = source;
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
