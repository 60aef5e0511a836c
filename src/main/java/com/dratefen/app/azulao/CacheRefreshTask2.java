package com.dratefen.app.azulao;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that brings the cache service's per-URL flags and states in line with the
 * owner's playlist. It returns whether anything changed, so the list is redrawn only when needed.
 */
final class CacheRefreshTask2 extends AsyncTask {
    Audio155418 owner;

    @Override
    protected final Object doInBackground(Object[] obj) {
        boolean flag3;
        // With no playlist or no cache service, nothing is touched and the result is false.
        if(owner.playlist != null && owner.audioCacheService != null) {
            boolean flag = CacheFlags.isCacheEnabled();
            boolean flag1 = CacheFlags.isQueueDownloadEnabled();
            if(owner.audioService != null) {
                // An item can be current only when the owner shows the same playlist the service
                // plays. Otherwise an empty item is used, so no entry matches.
                boolean flag2 = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                AudioItem audioitem;
                if(flag2)
                    audioitem = owner.audioService.getCurrentItem();
                else
                    audioitem = AudioItem.empty();
                int i = owner.playlist.size();
                flag3 = false;
                // Cancellation is checked before each item, so a cancelled run stops part way and
                // the redraw is skipped.
                for(int j = 0; j < i && !isCancelled(); j++) {
                    AudioItem audioitem1 = owner.playlist.getItem(j);
                    if(audioitem1 != null) {
                        String s = audioitem1.getUri();
                        boolean flag5 = audioitem1.isSame(audioitem);
                        if(owner.audioCacheService.contains(s)) {
                            CacheItem cacheitem = owner.audioCacheService.getItem(s);
                            // A cached flag is cleared unless the check setting is on and
                            // isNewBadHtml holds for that URL.
                            if(cacheitem.isDownloaded() && !(flag && Audio155418.isNewBadHtml(owner, s))) {
                                owner.audioCacheService.setDownloaded(s, false);
                                flag3 = true;
                            }
                            CacheState cachestate = cacheitem.getState();
                            // With auto-queue on, a queued entry is enqueued again only if it is
                            // cacheable and its local file is still absent.
                            if(flag1 && cachestate == CacheState.QUEUED) {
                                if(audioitem1.isCacheable() && !Audio155418.isCached(owner, audioitem1.getUri()))
                                    owner.audioCacheService.download(audioitem1.getUri(), false, false);
                            } else if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && !(flag2 && flag5)) {
                                // A playing or streaming state left on any entry other than the
                                // service's current item is reset to stopped.
                                owner.audioCacheService.setState(s, CacheState.STOPPED);
                                flag3 = true;
                            }
                        }
                        // The current item's state is then taken from the live player: streaming
                        // or playing while it plays, paused while paused. Any other player state
                        // leaves it as it is.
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
                // Without the playback service, only cached flags are reconciled and states are
                // left alone.
                int k = owner.playlist.size();
                flag3 = false;
                for(int l = 0; l < k && !isCancelled(); l++) {
                    AudioItem audioitem2 = owner.playlist.getItem(l);
                    if(audioitem2 != null) {
                        String s1 = audioitem2.getUri();
                        if(owner.audioCacheService.contains(s1) && owner.audioCacheService.getItem(s1).isDownloaded()
                                && !(flag && Audio155418.isNewBadHtml(owner, s1))) {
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
        // Redraw only when not cancelled and something changed; the adapter may be absent.
        if(!isCancelled() && boolean1.booleanValue()) {
            BaseAdapter baseadapter = (BaseAdapter)owner.getListAdapter();
            if(baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
