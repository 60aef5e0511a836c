/*
 * Walks every item of Audio155427's playlist in the background. It clears the downloaded mark on
 * cached entries unless protection is on and the item is protected, and it aligns each entry's
 * state with the audio service. Each loop step checks for cancellation. The task returns whether
 * anything changed, and onPostExecute then refreshes the list adapter. Nothing happens when the
 * playlist or the cache service is null.
 */
package com.dratefen.app.azulao;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask5 extends AsyncTask {
    /**
     * Must be assigned before execute, because it is read without a null check.
     */
    Audio155427 activity;

    // Brings the cache entries of the shown playlist in line with the current playback state.
    @Override
    protected final Object doInBackground(Object[] params) {
        // Set by every setDownloaded or setState call below, and returned boxed to onPostExecute.
        boolean updated = false;
        if (activity.playlist != null && activity.audioCacheService != null) {
            // When protectFlag is false, isProtected is not consulted and every downloaded entry
            // is cleared.
            boolean protectFlag = CacheFlags.isCacheEnabled();
            boolean predownloadFlag = CacheFlags.isQueueDownloadEnabled();
            if (activity.audioService != null) {
                // If the activity's playlist is not the one the service holds, song becomes
                // AudioItem.empty(). isSong then never matters, because each use of it is gated on
                // inPlaylist.
                boolean inPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem song = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String itemId = item.getUri();
                        boolean isSong = item.isSame(song);
                        if (activity.audioCacheService.contains(itemId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemId);
                            if (cacheItem.isDownloaded()) {
                                if (!protectFlag || !activity.isProtected(itemId)) {
                                    activity.audioCacheService.setDownloaded(itemId, false);
                                    updated = true;
                                }
                            }
                            CacheState state = cacheItem.getState();
                            // Queued entries are downloaded only when pre-download is on and the
                            // item is cacheable and not yet downloaded; this branch never sets
                            // updated.
                            if (predownloadFlag && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !cacheItem.isDownloaded()) {
                                    activity.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!inPlaylist || !isSong)) {
                                activity.audioCacheService.setState(itemId, CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current song gets STREAMING, PLAYING or PAUSED even if the cache had
                        // no entry for it; when the service is neither playing nor paused, its
                        // state is left alone.
                        if (inPlaylist && isSong) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(itemId, CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    activity.audioCacheService.setState(itemId, CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(itemId, CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // Without an audio service, only downloaded marks are cleared and states stay as
                // they are.
                int count2 = activity.playlist.size();
                for (int i2 = 0; i2 < count2 && !isCancelled(); i2++) {
                    AudioItem item2 = activity.playlist.getItem(i2);
                    if (item2 != null) {
                        String itemId2 = item2.getUri();
                        if (activity.audioCacheService.contains(itemId2)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemId2);
                            if (cacheItem.isDownloaded()) {
                                if (!protectFlag || !activity.isProtected(itemId2)) {
                                    activity.audioCacheService.setDownloaded(itemId2, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(updated);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean booleanValue = (Boolean) result;
        // The adapter is notified only when the task was not cancelled and at least one entry
        // changed.
        if (!isCancelled() && booleanValue.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }
}
