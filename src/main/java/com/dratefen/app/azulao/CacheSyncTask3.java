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
            boolean flag1 = DeviceState.isStorageAvailable();
            boolean flag2 = DeviceState.isNetworkAvailable();
            if (audio.audioService != null)
            {
                boolean flag3 = audio.playlist.isSameAs(audio.audioService.getPlaylist());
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
                        String s = audioitem.getId();
                        boolean flag4 = audioitem.isSame(currentItem);
                        if (audio.audioCacheService.contains(s))
                        {
                            CacheItem cacheitem = audio.audioCacheService.getItem(s);
                            // A cached mark is dropped unless storage is available and the item is
                            // still active.
                            if (cacheitem.isCached() && !(flag1 && Audio155424.isItemActive(audio, s)))
                            {
                                audio.audioCacheService.setCached(s, false);
                                flag = true;
                            }
                            CacheStatus status = cacheitem.getStatus();
                            // Queued items start downloading only with network, and only when
                            // cacheable and not from a local source.
                            if (flag2 && status == CacheStatus.QUEUED)
                            {
                                if (audioitem.isCacheable() && !audioitem.getSource().isLocal())
                                {
                                    audio.audioCacheService.startDownload(audioitem.getId(), false, false);
                                }
                            } else
                            if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && (!flag3 || !flag4))
                            {
                                // Playing or streaming marks reset to STOPPED unless the item is
                                // the current one of the service's own playlist.
                                audio.audioCacheService.setStatus(s, CacheStatus.STOPPED);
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
                                    audio.audioCacheService.setStatus(s, CacheStatus.STREAMING);
                                    flag = true;
                                } else
                                {
                                    audio.audioCacheService.setStatus(s, CacheStatus.PLAYING);
                                    flag = true;
                                }
                            } else
                            if (audio.audioService.isPaused())
                            {
                                audio.audioCacheService.setStatus(s, CacheStatus.PAUSED);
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
                        String s = audioitem.getId();
                        if (audio.audioCacheService.contains(s) && audio.audioCacheService.getItem(s).isCached() && !(flag1 && Audio155424.isItemActive(audio, s)))
                        {
                            audio.audioCacheService.setCached(s, false);
                            flag = true;
                        }
                    }
                }
            }
        } else
        {
            if (audio.playlist != null)
            {
                AudioCacheService service = audio.audioCacheService;
            }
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
