/*
 * Background pass that brings the cache service's per-URL records into line with the owner's
 * playlist and the playback service, and reports whether anything changed. doInBackground walks
 * the playlist and clears stale downloaded flags, re-queues downloads, and moves play states
 * between STOPPED, PLAYING, STREAMING and PAUSED. onPostExecute then refreshes the list adapter
 * only when a change was made and the task was not cancelled.
 */
package com.dratefen.app.azulao;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask {
    Audio155418 owner;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean cacheChanged;
        // Without both a playlist and a cache service there is nothing to compare, so the task
        // returns false and the list is left alone.
        if(owner.playlist != null && owner.audioCacheService != null) {
            boolean keepCache = CacheFlags.isCacheEnabled();
            boolean useQueue = CacheFlags.isQueueDownloadEnabled();
            // A playback service is needed to know the current track; without it, only the
            // downloaded-flag check in the else branch below runs.
            if(owner.audioService != null) {
                boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                AudioItem currentItem;
                // When the service plays another playlist, an empty item stands in for the current
                // track, so no entry of this playlist counts as current.
                if(isSamePlaylist)
                    currentItem = owner.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                int i = owner.playlist.size();
                cacheChanged = false;
                // Cancelling stops the walk between items; the flag still reports the changes
                // already made.
                for(int j = 0; j < i && !isCancelled(); j++) {
                    AudioItem item = owner.playlist.getItem(j);
                    if(item != null) {
                        String uri = item.getUri();
                        boolean isCurrentTrack = item.isSame(currentItem);
                        if(owner.audioCacheService.contains(uri)) {
                            CacheItem cacheitem = owner.audioCacheService.getItem(uri);
                            // A cached flag is cleared unless the check setting is on and
                            // the URL's local file exists.
                            if(cacheitem.isDownloaded() && !(keepCache && Audio155418.isCached(owner, uri))) {
                                owner.audioCacheService.setDownloaded(uri, false);
                                cacheChanged = true;
                            }
                            // The state is read from the same cache item after any downloaded-flag
                            // reset above.
                            CacheState cachestate = cacheitem.getState();
                            // With queueing on, a QUEUED cacheable entry is sent to download again
                            // only if its file is not cached. Otherwise, any entry left PLAYING or
                            // STREAMING that is not the service's current track is reset to
                            // STOPPED.
                            if(useQueue && cachestate == CacheState.QUEUED) {
                                if(item.isCacheable() && !Audio155418.isCached(owner, item.getUri()))
                                    owner.audioCacheService.download(item.getUri(), false, false);
                            } else if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && !(isSamePlaylist && isCurrentTrack)) {
                                owner.audioCacheService.setState(uri, CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }
                        // The current track's state is written on every pass while the service
                        // plays or is paused, so either case always returns true. Example: a
                        // three-item playlist whose second item is streaming ends with that URI
                        // set to STREAMING and the result true.
                        if(isSamePlaylist && isCurrentTrack) {
                            if(owner.audioService.isPlaying()) {
                                if(owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setState(uri, CacheState.STREAMING);
                                    cacheChanged = true;
                                } else {
                                    owner.audioCacheService.setState(uri, CacheState.PLAYING);
                                    cacheChanged = true;
                                }
                            } else if(owner.audioService.isPaused()) {
                                owner.audioCacheService.setState(uri, CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playback service, play states are left untouched and only downloaded
                // flags whose local copy fails the check are cleared.
                int k = owner.playlist.size();
                cacheChanged = false;
                for(int l = 0; l < k && !isCancelled(); l++) {
                    AudioItem item = owner.playlist.getItem(l);
                    if(item != null) {
                        String uri = item.getUri();
                        if(owner.audioCacheService.contains(uri) && owner.audioCacheService.getItem(uri).isDownloaded()
                                && !(keepCache && Audio155418.isCached(owner, uri))) {
                            owner.audioCacheService.setDownloaded(uri, false);
                            cacheChanged = true;
                        }
                    }
                }
            }
        } else {
            cacheChanged = false;
        }
        return Boolean.valueOf(cacheChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean cacheChanged = (Boolean)result;
        // The result is never null because doInBackground boxes it with Boolean.valueOf.
        if(!isCancelled() && cacheChanged.booleanValue()) {
            BaseAdapter baseadapter = (BaseAdapter)owner.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
