/*
 * Fills the owner's track info fields from a finished lookup and shows dialog 2 in place of dialog
 * 3.
 */
package com.dratefen.app.azulao;

final class TrackInfoCallback3 implements TrackInfoCallback9 {
    final Audio155419 owner;
    final AudioItem item;

    TrackInfoCallback3(Audio155419 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio155419.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.getTitle();
        // A null result blanks artist, album and year, while the title and extra text always come
        // from the item.
        if(trackinfo != null) {
            owner.trackInfoArtist = trackinfo.getArtist();
            owner.trackInfoAlbum = trackinfo.getAlbum();
            owner.trackInfoYear = trackinfo.getYear();
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoExtra = item.getDescription();
        Audio155419.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio155419.clearGettingTrackItem(owner);
        // The dialog is requested last, after every field, the scroll reset and the flags are set.
        owner.showDialog(2);
    }
}
