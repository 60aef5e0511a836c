/*
 * Keeps Audio155431's playlist entries in the cache service consistent with storage and with
 * playback. For each item in turn, the background pass checks the downloaded flag against
 * CacheFlags.isCacheEnabled and activity.isCached. It queues downloads for QUEUED cacheable items
 * when queue download is allowed, and mirrors the service's current playing, streaming or paused
 * state onto that item's entry. When no audio service is bound, only the downloaded-flag check
 * runs. A true result makes onPostExecute notify the list adapter, so rows are redrawn once per
 * pass rather than once per change.
 */
package com.dratefen.app.azulao;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTaskB extends AsyncTask
{
    /**
     * Owning screen; it must be assigned before execute because every step reads its fields
     * directly.
     */
    Audio155431 activity;

    @Override
    protected final Object doInBackground(Object params[])
    {
        // Becomes true only when setDownloaded or setState is called; download calls alone leave
        // it false.
        boolean changed = false;
        boolean storageAvailable;
        boolean downloadAllowed;
        // When either the playlist or cacheService is null, the pass is skipped and the result
        // stays false.
        if (activity.playlist != null && activity.cacheService != null)
        {
            // Each flag is sampled once at the start, so all items in a pass see the same values.
            storageAvailable = CacheFlags.isCacheEnabled();
            downloadAllowed = CacheFlags.isQueueDownloadEnabled();
            if (activity.audioService != null)
            {
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // If the service plays a different playlist, current becomes AudioItem.empty(),
                // and the samePlaylist checks keep every item out of the current-item branches.
                AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                changed = false;
                int j = 0;
                // Cancellation is tested before each index, so a cancelled pass can leave the
                // later items unreconciled.
                while (j < count && !isCancelled()) 
                {
                    AudioItem track = activity.playlist.getItem(j);
                    if (track != null)
                    {
                        String url = track.getUri();
                        boolean isCurrent = track.isSame(current);
                        if (activity.cacheService.contains(url))
                        {
                            CacheState state;
                            CacheItem cacheitem = activity.cacheService.getItem(url);
                            // A downloaded entry keeps its flag only when storage is available and
                            // its local file exists. Otherwise it is marked as not downloaded.
                            if (cacheitem.isDownloaded() && !(storageAvailable && activity.isCached(url)))
                            {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                            state = cacheitem.getState();
                            // A download starts only for a cacheable track that is QUEUED and not
                            // yet downloaded, and only while queue download is enabled.
                            if (downloadAllowed && state == CacheState.QUEUED)
                            {
                                if (track.isCacheable() && !cacheitem.isDownloaded())
                                {
                                    activity.cacheService.download(track.getUri(), false, false);
                                }
                            } else
                            if (state == CacheState.PLAYING || state == CacheState.STREAMING)
                                if (!samePlaylist || !isCurrent)
                                {
                                    // Any PLAYING or STREAMING entry other than the service's
                                    // current item is demoted. For example, if track 0 still says
                                    // STREAMING but the service is on track 4, track 0 becomes
                                    // STOPPED.
                                    activity.cacheService.setState(url, CacheState.STOPPED);
                                    changed = true;
                                }
                        }
                        // The current item's state is written even when it already matches, so a
                        // pass during playing or pause always reports a change.
                        if (samePlaylist && isCurrent)
                        {
                            // isStreaming is consulted only while playing; when the service is
                            // neither playing nor paused, this item's state is not touched.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setState(url, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    activity.cacheService.setState(url, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setState(url, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    j++;
                }
            } else
            {
                // Without the player service, states are left alone and only the downloaded flags
                // are corrected.
                int count = activity.playlist.size();
                for (int l = 0; l < count && !isCancelled(); l++)
                {
                    AudioItem track = activity.playlist.getItem(l);
                    if (track != null)
                    {
                        String url = track.getUri();
                        if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).isDownloaded() && !(storageAvailable && activity.isCached(url)))
                        {
                            activity.cacheService.setDownloaded(url, false);
                            changed = true;
                        }
                    }
                }

            }
        }
        // The value is boxed as an Object for the raw AsyncTask; onPostExecute unboxes it with
        // booleanValue.
        return new Boolean(changed);
    }

    /**
     * Nothing is undone on cancel; updates already made stay in cacheService.
     */
    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean result = (Boolean)obj;
        if (!isCancelled() && result.booleanValue())
        {
            // The adapter may be null before the list is populated, hence the check before
            // notifying.
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if (baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
