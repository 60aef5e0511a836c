/*
 * Runs in the background to reconcile an Audio155424 screen's playlist with the audio cache
 * service, and reports whether any cache entry changed. doInBackground walks the playlist. It
 * clears downloaded marks that lack a local copy with caching on, starts queued downloads, and
 * aligns play states with what the audio service is doing. onPostExecute then refreshes the list
 * adapter only when something changed. The audio field is not set by the constructor, so it has to
 * be assigned before the task executes.
 */
package com.dratefen.app.azulao;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask3 extends AsyncTask
{

    CacheSyncTask3()
    {
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        // changed becomes true whenever a setDownloaded or setState call runs. onPostExecute uses
        // it to decide whether the list needs a refresh.
        boolean changed;
        // With no playlist or no cache service, the task touches nothing and returns false.
        if (audio.playlist != null && audio.audioCacheService != null)
        {
            boolean cacheEnabled = CacheFlags.isCacheEnabled();
            boolean queueDownload = CacheFlags.isQueueDownloadEnabled();
            if (audio.audioService != null)
            {
                // The current item is taken from the service only when both hold the same
                // playlist. Otherwise AudioItem.empty() is used, so isSame below compares each
                // item against an empty item.
                boolean samePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                int count = audio.playlist.size();
                changed = false;
                // The loop stops once the task is cancelled. Changes already made to the cache
                // service stay in place.
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = audio.playlist.getItem(i);
                    if (audioitem != null)
                    {
                        String uri = audioitem.getUri();
                        boolean isCurrent = audioitem.isSame(currentItem);
                        if (audio.audioCacheService.contains(uri))
                        {
                            CacheItem cacheitem = audio.audioCacheService.getItem(uri);
                            // A cached mark is dropped unless caching is on and the item is
                            // cached locally.
                            if (cacheitem.isDownloaded() && !(cacheEnabled && audio.isCachedLocally(uri)))
                            {
                                audio.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                            CacheState status = cacheitem.getState();
                            // Queued items start downloading only with queue download on, and
                            // only when cacheable and not a live stream.
                            if (queueDownload && status == CacheState.QUEUED)
                            {
                                if (audioitem.isCacheable() && !audioitem.getType().isLiveStream())
                                {
                                    audio.audioCacheService.download(audioitem.getUri(), false, false);
                                }
                            } else
                            if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                            {
                                // A PLAYING or STREAMING mark becomes STOPPED for every item other
                                // than the service's current one, or for all items when the
                                // playlists differ. The current item then gets its fresh mark just
                                // below.
                                audio.audioCacheService.setState(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's mark follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused, unchanged otherwise. For example, an item
                        // marked STREAMING whose service now plays without streaming ends up
                        // PLAYING, and changed becomes true. These calls run even when
                        // contains(uri) was false.
                        if (samePlaylist && isCurrent)
                        {
                            if (audio.audioService.isPlaying())
                            {
                                if (audio.audioService.isStreaming())
                                {
                                    audio.audioCacheService.setState(uri, CacheState.STREAMING);
                                    changed = true;
                                } else
                                {
                                    audio.audioCacheService.setState(uri, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else
                            if (audio.audioService.isPaused())
                            {
                                audio.audioCacheService.setState(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                // Without the audio service, only the downloaded marks are checked; play states
                // are left as they are.
                int count = audio.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem audioitem = audio.playlist.getItem(i);
                    if (audioitem != null)
                    {
                        String uri = audioitem.getUri();
                        if (audio.audioCacheService.contains(uri) && audio.audioCacheService.getItem(uri).isDownloaded() && !(cacheEnabled && audio.isCachedLocally(uri)))
                        {
                            audio.audioCacheService.setDownloaded(uri, false);
                            changed = true;
                        }
                    }
                }
            }
        } else
        {
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean result = (Boolean) obj;
        // A cancelled task never touches the UI. An unchanged result also skips
        // notifyDataSetChanged.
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
