package com.dratefen.app.azulao;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that reconciles each playlist item's cache entry with storage, network and
 * player state. The Boolean result tells onPostExecute whether the list must be redrawn.
 */
final class CacheSyncTask3 extends AsyncTask
{

    CacheSyncTask3()
    {
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        boolean flag;
        // Without a playlist or a cache service, nothing is checked and false is returned.
        if (audio.playlist != null && audio.audioCacheService != null)
        {
            boolean flag1 = CacheFlags.isCacheEnabled();
            boolean flag2 = CacheFlags.isQueueDownloadEnabled();
            if (audio.audioService != null)
            {
                boolean flag3 = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                // Only when the service plays this same playlist is its current item used.
                // Otherwise items are compared against AudioItem.empty().
                AudioItem currentItem = flag3 ? audio.audioService.getCurrentItem() : AudioItem.empty();
                int k = audio.playlist.size();
                flag = false;
                // isCancelled is checked before each item, so a cancel stops the scan early.
                for (int i = 0; i < k && !isCancelled(); i++)
                {
                    AudioItem audioitem = audio.playlist.getItem(i);
                    if (audioitem != null)
                    {
                        String s = audioitem.getUri();
                        boolean flag4 = audioitem.isSame(currentItem);
                        if (audio.audioCacheService.contains(s))
                        {
                            CacheItem cacheitem = audio.audioCacheService.getItem(s);
                            // A cached mark is dropped unless caching is on and the item is
                            // cached locally.
                            if (cacheitem.isDownloaded() && !(flag1 && audio.isCachedLocally(s)))
                            {
                                audio.audioCacheService.setDownloaded(s, false);
                                flag = true;
                            }
                            CacheState status = cacheitem.getState();
                            // Queued items start downloading only with queue download on, and
                            // only when cacheable and not a live stream.
                            if (flag2 && status == CacheState.QUEUED)
                            {
                                if (audioitem.isCacheable() && !audioitem.getType().isLiveStream())
                                {
                                    audio.audioCacheService.download(audioitem.getUri(), false, false);
                                }
                            } else
                            if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!flag3 || !flag4))
                            {
                                // Playing or streaming marks reset to STOPPED unless the item is
                                // the current one of the service's own playlist.
                                audio.audioCacheService.setState(s, CacheState.STOPPED);
                                flag = true;
                            }
                        }
                        // The current item's status follows the player: STREAMING or PLAYING while
                        // playing, PAUSED when paused. Otherwise it is left unchanged.
                        if (flag3 && flag4)
                        {
                            if (audio.audioService.isPlaying())
                            {
                                if (audio.audioService.isStreaming())
                                {
                                    audio.audioCacheService.setState(s, CacheState.STREAMING);
                                    flag = true;
                                } else
                                {
                                    audio.audioCacheService.setState(s, CacheState.PLAYING);
                                    flag = true;
                                }
                            } else
                            if (audio.audioService.isPaused())
                            {
                                audio.audioCacheService.setState(s, CacheState.PAUSED);
                                flag = true;
                            }
                        }
                    }
                }
            } else
            {
                // With no player service, only cached marks that no longer hold are cleared.
                int k = audio.playlist.size();
                flag = false;
                for (int i = 0; i < k && !isCancelled(); i++)
                {
                    AudioItem audioitem = audio.playlist.getItem(i);
                    if (audioitem != null)
                    {
                        String s = audioitem.getUri();
                        if (audio.audioCacheService.contains(s) && audio.audioCacheService.getItem(s).isDownloaded() && !(flag1 && audio.isCachedLocally(s)))
                        {
                            audio.audioCacheService.setDownloaded(s, false);
                            flag = true;
                        }
                    }
                }
            }
        } else
        {
            flag = false;
        }
        return new Boolean(flag);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean result = (Boolean) obj;
        // The list is redrawn only when something changed and the task was not cancelled.
        if (!isCancelled() && result)
        {
            BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    Audio155424 audio;
}
