/*
 * Background task that walks the activity's playlist and brings each item's cache entry in line
 * with the playback service, then refreshes the list adapter on the UI thread when anything
 * changed. The activity field must be set before execute, since doInBackground reads its playlist,
 * cacheService and audioService directly. With a playback service bound it also corrects playing,
 * streaming and paused states; without one it only clears stale downloaded flags. Cancellation is
 * checked before every item, and a cancelled task skips the adapter refresh.
 */
package com.dratefen.app.azulao;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {

    Audio155417 activity;

    // Brings the cache entries of the playlist in line with the playback state; returns whether any changed.
    @Override
    protected Object doInBackground(Object... objects) {
        if (activity.playlist == null || activity.cacheService == null) {
            // Reached only when one of the two is null, so this always yields false and
            // onPostExecute does nothing.
            return Boolean.valueOf(activity.playlist != null && activity.cacheService != null);
        }

        boolean cacheChanged = false;
        boolean keepCache = CacheFlags.isCacheEnabled();
        boolean useQueue = CacheFlags.isQueueDownloadEnabled();

        if (activity.audioService != null) {
            // When the service plays a different playlist, currentItem is the empty item, so no
            // item here is treated as the current track.
            boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
            int playlistSize = activity.playlist.size();
            int i = 0;
            while (i < playlistSize) {
                if (isCancelled()) {
                    break;
                }
                AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                    String cacheKey = item.getUri();
                    boolean isCurrentTrack = item.isSame(currentItem);

                    if (activity.cacheService.contains(cacheKey)) {
                        CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
                        // The downloaded flag survives only when keep-cache is on and the key is
                        // cached.
                        if (cacheItem.isDownloaded() && (!keepCache || !activity.isCached(cacheKey))) {
                            activity.cacheService.setDownloaded(cacheKey, false);
                            cacheChanged = true;
                        }
                        CacheState state = cacheItem.getState();
                        // Queued entries start a download only for cacheable items that are not
                        // live streams.
                        if (useQueue && state == CacheState.QUEUED) {
                            if (item.isCacheable() && !item.getType().isLiveStream()) {
                                activity.cacheService.download(item.getUri(), false, false);
                            }
                        } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                            if (!isSamePlaylist || !isCurrentTrack) {
                                activity.cacheService.setState(cacheKey, CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }
                    }

                    // This runs even when the key had no cache entry, so the current track gets
                    // STREAMING, PLAYING or PAUSED to match the service; if the service is neither
                    // playing nor paused, nothing is set.
                    if (isSamePlaylist && isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setState(cacheKey, CacheState.STREAMING);
                                cacheChanged = true;
                            } else {
                                activity.cacheService.setState(cacheKey, CacheState.PLAYING);
                                cacheChanged = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setState(cacheKey, CacheState.PAUSED);
                            cacheChanged = true;
                        }
                    }
                }
                i++;
            }
        } else {
            // With no playback service only the downloaded-flag rule applies, and states are left
            // as they are.
            int playlistSize = activity.playlist.size();
            int i = 0;
            while (i < playlistSize) {
                if (isCancelled()) {
                    break;
                }
                AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                    String cacheKey = item.getUri();
                    if (activity.cacheService.contains(cacheKey)) {
                        CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
                        if (cacheItem.isDownloaded() && (!keepCache || !activity.isCached(cacheKey))) {
                            activity.cacheService.setDownloaded(cacheKey, false);
                            cacheChanged = true;
                        }
                    }
                }
                i++;
            }
        }

        return Boolean.valueOf(cacheChanged);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        if (isCancelled()) {
            return;
        }
        // doInBackground returns a Boolean on every path, so this cast holds.
        Boolean cacheChanged = (Boolean) result;
        if (cacheChanged.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
