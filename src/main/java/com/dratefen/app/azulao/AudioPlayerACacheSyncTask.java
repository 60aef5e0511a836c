/*
 * Off the UI thread, matches the cache service's entry for each playlist item against what is
 * really cached and what the audio service is playing. doInBackground walks the playlist and
 * clears stale downloaded flags. It starts queued downloads when queue download is enabled, and
 * rewrites playing, streaming, paused and stopped states from the audio service. It returns
 * whether any entry changed, and onPostExecute then redraws the list on the UI thread. No
 * constructor sets player, so it must be assigned before execute.
 */
package com.dratefen.app.azulao;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class AudioPlayerACacheSyncTask
        extends AsyncTask<Object, Void, Object> {
    /**
     * Assigned by the caller after construction. doInBackground uses it at once, so it must be
     * non-null by then.
     */
    Audio155437 player;

    @Override
    protected final Object doInBackground(Object... params) {
        boolean changed = false;
        // Without a playlist or a cache service there is nothing to match, and the task returns
        // false.
        if (player.playlist == null || player.audioCacheService == null) {
            if (player.playlist != null) {
                AudioCacheService service = player.audioCacheService;
            }
        } else {
            // Both flags are read once per run, so a change made while the loop runs takes effect
            // only on the next sync.
            boolean keepCached = CacheFlags.isCacheEnabled();
            boolean syncEnabled = CacheFlags.isQueueDownloadEnabled();
            if (player.audioService != null) {
                // Playback states are applied only when the service holds this same playlist.
                // Otherwise activeItem is an empty item, and sameTrack never acts alone, because
                // each use of it is paired with isLoaded.
                boolean isLoaded = player.playlist.isSamePlaylist(player.audioService.getPlaylist());
                AudioItem activeItem = isLoaded ? player.audioService.getCurrentItem() : AudioItem.empty();
                int count = player.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Checked for each item so that a cancel ends the loop early. Changes already
                    // written to the cache service are kept.
                    if (isCancelled()) break;
                    AudioItem item = player.playlist.getItem(i);
                    // Null entries are skipped, and cache entries are looked up by the item's URI.
                    if (item == null) continue;
                    String key = item.getUri();
                    boolean sameTrack = item.isSame(activeItem);
                    if (player.audioCacheService.contains(key)) {
                        CacheItem cache = player.audioCacheService.getItem(key);
                        if (cache.isDownloaded()) {
                            // A downloaded flag stays only when keepCached is on and the track is
                            // cached; otherwise it is cleared.
                            boolean isCurrent = keepCached;
                            if (isCurrent) isCurrent = Audio155437.isCached(player, key);
                            if (!isCurrent) {
                                player.audioCacheService.setDownloaded(key, false);
                                changed = true;
                            }
                        }
                        CacheState state = cache.getState();
                        // Queued entries start downloading only with sync on, for downloadable
                        // items that are not downloaded.
                        if (syncEnabled && state == CacheState.QUEUED) {
                            if (item.isCacheable() && !cache.isDownloaded()) {
                                player.audioCacheService.download(item.getUri(), false, false);
                            }
                        } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                            if (!isLoaded || !sameTrack) {
                                player.audioCacheService.setState(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // Runs whether or not the key was found above, so the current track gets its
                    // live state from the service. That state is STREAMING or PLAYING while
                    // playing and PAUSED while paused; otherwise it is left untouched.
                    if (isLoaded && sameTrack) {
                        if (player.audioService.isPlaying()) {
                            if (player.audioService.isStreaming()) {
                                player.audioCacheService.setState(key, CacheState.STREAMING);
                                changed = true;
                            } else {
                                player.audioCacheService.setState(key, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (player.audioService.isPaused()) {
                            player.audioCacheService.setState(key, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                int count = player.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) break;
                    AudioItem item = player.playlist.getItem(i);
                    if (item == null) continue;
                    String key = item.getUri();
                    if (player.audioCacheService.contains(key)) {
                        CacheItem cache = player.audioCacheService.getItem(key);
                        if (cache.isDownloaded()) {
                            boolean isCurrent = keepCached;
                            if (isCurrent) isCurrent = Audio155437.isCached(player, key);
                            if (!isCurrent) {
                                player.audioCacheService.setDownloaded(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        // Boxed because the task's result type is Object; onPostExecute casts it back and unboxes
        // it.
        return new Boolean(changed);
    }

    /**
     * Nothing is undone on cancel: partial changes stay in the cache service and the list is not
     * redrawn.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The list is redrawn only for an uncancelled run that changed at least one entry.
        if (!isCancelled() && changed) {
            // If the list has no adapter yet, the redraw is skipped.
            BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
