/*
 * Background pass that syncs the cache service's records for each playlist URL with the file
 * system and the playback service, and returns whether any record changed. Downloaded flags are
 * cleared when the check setting is off or the file at getFilePath is gone. Queued items are
 * re-downloaded, and the current track is marked PLAYING, STREAMING or PAUSED while other playing
 * entries are stopped. onPostExecute then redraws the owner's list only for a change from a task
 * that was not cancelled.
 */
package com.dratefen.app.azulao;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.io.File;

final class CacheSyncTask extends AsyncTask {
    Audio155419 owner;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean cacheChanged;
        // A missing playlist or cache service short-circuits to false, so no adapter refresh
        // follows.
        if(owner.playlist != null && owner.audioCacheService != null) {
            boolean keepCache = CacheFlags.isCacheEnabled();
            boolean useQueue = CacheFlags.isQueueDownloadEnabled();
            // Only with the playback service attached can the current track be known and play
            // states be adjusted.
            if(owner.audioService != null) {
                boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                AudioItem currentItem;
                // If the service holds a different playlist, an empty item is compared instead, so
                // isCurrentTrack is false for every entry.
                if(isSamePlaylist)
                    currentItem = owner.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                int i = owner.playlist.size();
                cacheChanged = false;
                // The loop exits early once the task is cancelled, keeping whatever changes were
                // already written.
                for(int j = 0; j < i && !isCancelled(); j++) {
                    AudioItem item = owner.playlist.getItem(j);
                    if(item != null) {
                        String uri = item.getUri();
                        boolean isCurrentTrack = item.isSame(currentItem);
                        if(owner.audioCacheService.contains(uri)) {
                            CacheItem cacheitem = owner.audioCacheService.getItem(uri);
                            // A cached flag is cleared unless the check setting is on and
                            // the URL's local file exists.
                            if(cacheitem.isDownloaded() && !(keepCache && new File(owner.audioCacheService.getFilePath(uri)).exists())) {
                                owner.audioCacheService.setDownloaded(uri, false);
                                cacheChanged = true;
                            }
                            CacheState cachestate = cacheitem.getState();
                            if(useQueue && cachestate == CacheState.QUEUED) {
                                // A QUEUED entry is re-downloaded only when it is cacheable and
                                // its cache item is not marked downloaded; the download call is
                                // made with both flags false.
                                if(item.isCacheable() && !cacheitem.isDownloaded())
                                    owner.audioCacheService.download(item.getUri(), false, false);
                            } else if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && !(isSamePlaylist && isCurrentTrack)) {
                                owner.audioCacheService.setState(uri, CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }
                        // The current track always gets its state rewritten while playing or
                        // paused, which sets cacheChanged even if the state was already the same.
                        // A stopped current track is left as it is.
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
                // With no playback service, only the downloaded flags are checked against the
                // files.
                int k = owner.playlist.size();
                cacheChanged = false;
                for(int l = 0; l < k && !isCancelled(); l++) {
                    AudioItem item = owner.playlist.getItem(l);
                    if(item != null) {
                        String uri = item.getUri();
                        if(owner.audioCacheService.contains(uri) && owner.audioCacheService.getItem(uri).isDownloaded()
                                && !(keepCache && new File(owner.audioCacheService.getFilePath(uri)).exists())) {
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
        // The adapter redraw is skipped when nothing changed or the task was cancelled.
        if(!isCancelled() && cacheChanged.booleanValue()) {
            BaseAdapter baseadapter = (BaseAdapter)owner.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
