package com.dratefen.app.azulao;

/**
 * Fills the track info fields from the tags a metadata task read, and swaps dialog 3 for dialog 2.
 */
final class MetadataCallback155443 implements TrackInfoCallback9 {

    final Audio155443 activity;
    final AudioItem item;

    MetadataCallback155443(Audio155443 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.removeDialog(3);
        activity.trackInfoTitle = item.getTitle();
        // A null info still shows the dialog, with the item's title and description and blank
        // artist, album and year.
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
