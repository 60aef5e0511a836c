package com.dratefen.app.azulao;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that reconciles the cache service's cached flags and states with the owner's
 * playlist. It reports whether anything changed, so the list redraws only then.
 */
final class CacheSyncTask extends AsyncTask {
    Audio155419 owner;

    @Override
    protected final Object doInBackground(Object[] obj) {
        boolean flag3;
        // With no playlist or no cache service, nothing changes and false is returned.
        if(owner.playlist != null && owner.audioCacheService != null) {
            boolean flag = CacheFlags.isCacheEnabled();
            boolean flag1 = CacheFlags.isQueueDownloadEnabled();
            if(owner.audioService != null) {
                // Only a playlist that matches the service's own can contain the current item.
                // Otherwise an empty item stands in, so no entry matches.
                boolean flag2 = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                AudioItem audioitem;
                if(flag2)
                    audioitem = owner.audioService.getCurrentItem();
                else
                    audioitem = AudioItem.empty();
                int i = owner.playlist.size();
                flag3 = false;
                // Cancellation is checked before every item, so a cancelled run stops early and
                // skips the redraw.
                for(int j = 0; j < i && !isCancelled(); j++) {
                    AudioItem audioitem1 = owner.playlist.getItem(j);
                    if(audioitem1 != null) {
                        String s = audioitem1.getUri();
                        boolean flag5 = audioitem1.isSame(audioitem);
                        if(owner.audioCacheService.contains(s)) {
                            CacheItem cacheitem = owner.audioCacheService.getItem(s);
                            // A cached flag is cleared unless the check setting is on and
                            // isNewHtml holds for that URL.
                            if(cacheitem.isDownloaded() && !(flag && Audio155419.isNewHtml(owner, s))) {
                                owner.audioCacheService.setDownloaded(s, false);
                                flag3 = true;
                            }
                            CacheState cachestate = cacheitem.getState();
                            // With auto-queue on, a queued entry is enqueued again only when it is
                            // cacheable and has no local file yet.
                            if(flag1 && cachestate == CacheState.QUEUED) {
                                if(audioitem1.isCacheable() && !cacheitem.isDownloaded())
                                    owner.audioCacheService.download(audioitem1.getUri(), false, false);
                            } else if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && !(flag2 && flag5)) {
                                // Playing or streaming left on a non-current entry is reset to
                                // stopped.
                                owner.audioCacheService.setState(s, CacheState.STOPPED);
                                flag3 = true;
                            }
                        }
                        // The current entry's state follows the player: streaming or playing while
                        // it plays, paused while paused. Other player states leave it unchanged.
                        if(flag2 && flag5) {
                            if(owner.audioService.isPlaying()) {
                                if(owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setState(s, CacheState.STREAMING);
                                    flag3 = true;
                                } else {
                                    owner.audioCacheService.setState(s, CacheState.PLAYING);
                                    flag3 = true;
                                }
                            } else if(owner.audioService.isPaused()) {
                                owner.audioCacheService.setState(s, CacheState.PAUSED);
                                flag3 = true;
                            }
                        }
                    }
                }
            } else {
                // Without the playback service, only cached flags are reconciled; states stay as
                // they are.
                int k = owner.playlist.size();
                flag3 = false;
                for(int l = 0; l < k && !isCancelled(); l++) {
                    AudioItem audioitem2 = owner.playlist.getItem(l);
                    if(audioitem2 != null) {
                        String s1 = audioitem2.getUri();
                        if(owner.audioCacheService.contains(s1) && owner.audioCacheService.getItem(s1).isDownloaded()
                                && !(flag && Audio155419.isNewHtml(owner, s1))) {
                            owner.audioCacheService.setDownloaded(s1, false);
                            flag3 = true;
                        }
                    }
                }
            }
        } else {
            if(owner.playlist != null) {
                AudioCacheService audiocacheservice = owner.audioCacheService;
            }
            flag3 = false;
        }
        return Boolean.valueOf(flag3);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean boolean1 = (Boolean)obj;
        // Redraw only if not cancelled and something changed; the adapter may be absent.
        if(!isCancelled() && boolean1.booleanValue()) {
            BaseAdapter baseadapter = (BaseAdapter)owner.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
