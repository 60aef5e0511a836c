/*
 * Reconciles each playlist item's cache entry with the playback service on a background thread,
 * then on the UI thread refreshes the list if any entry changed. The activity field has no
 * constructor and is read directly in doInBackground, so it must be set before execute. The
 * returned Boolean is the only state passed from the background step to onPostExecute.
 */
package com.dratefen.app.azulao;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache entries of the activity's playlist in line with the
 * playback service's state without blocking the UI thread; same behavior as
 * {@code CacheSyncTask6}, bound to {@link Audio155440}.
 */
final class CacheSyncTaskCopy extends AsyncTask {
	Audio155440 activity;

	final protected Object doInBackground(final Object[] arg0) {
		boolean dirty = false;
		// With no playlist or no cache service there is nothing to reconcile, so the task reports
		// no change.
		if (activity.playlist == null || activity.audioCacheService == null) {
			if (activity.playlist != null) {
				@SuppressWarnings("unused")
				final AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(dirty);
		}
		// Both flags are read once per run, so a change made during the loop only takes effect on
		// the next run.
		final boolean limitCache = CacheFlags.isCacheEnabled();
		final boolean backgroundDownloads = CacheFlags.isQueueDownloadEnabled();
		if (activity.audioService != null) {
			// When the service holds another playlist, currentItem is AudioItem.empty(), so no
			// item here counts as current and every PLAYING or STREAMING entry is set to STOPPED.
			final boolean serviceHasPlaylist = activity.playlist
					.isSamePlaylist(activity.audioService.getPlaylist());
			final AudioItem currentItem = serviceHasPlaylist ? activity.audioService
					.getCurrentItem() : AudioItem.empty();
			final int size = activity.playlist.size();
			// The loop stops early once the task is cancelled, and dirty then covers only the
			// items visited so far.
			for (int index = 0; index < size && !isCancelled(); ++index) {
				final AudioItem item = activity.playlist.getItem(index);
				if (item == null)
					continue;
				final String id = item.getUri();
				final boolean currently = item.isSame(currentItem);
				if (activity.audioCacheService.contains(id)) {
					final CacheItem cacheItem = activity.audioCacheService.getItem(id);
					if (cacheItem.isDownloaded()) {
						// Cached items keep their downloaded flag only while caching is
						// enabled.
						final boolean protect = limitCache
								&& activity.isCached(id);
						if (!protect) {
							activity.audioCacheService.setDownloaded(id, false);
							dirty = true;
						}
					}
					final CacheState state = cacheItem.getState();
					// A queued entry is requested again only when the queue-download flag is on and
					// the item still needs a download.
					if (backgroundDownloads && state == CacheState.QUEUED) {
						if (item.isCacheable()
								&& !cacheItem.isDownloaded())
							activity.audioCacheService.download(item.getUri(), false,
									false);
					} else if (state == CacheState.PLAYING
							|| state == CacheState.STREAMING) {
						if (!serviceHasPlaylist || !currently) {
							activity.audioCacheService.setState(id,
									CacheState.STOPPED);
							dirty = true;
						}
					}
				}
				// This sits outside the contains check, so the current item's state is set even
				// when it had no cache entry. Streaming playback gives STREAMING, other playback
				// gives PLAYING and a pause gives PAUSED; in any other case the state is left
				// alone.
				if (serviceHasPlaylist && currently) {
					if (activity.audioService.isPlaying()) {
						if (activity.audioService.isStreaming()) {
							activity.audioCacheService.setState(id,
									CacheState.STREAMING);
							dirty = true;
						} else {
							activity.audioCacheService.setState(id,
									CacheState.PLAYING);
							dirty = true;
						}
					} else if (activity.audioService.isPaused()) {
						activity.audioCacheService.setState(id, CacheState.PAUSED);
						dirty = true;
					}
				}
			}
		} else {
			// With no playback service bound, only downloaded flags are checked and playback
			// states are left untouched.
			final int size = activity.playlist.size();
			for (int index = 0; index < size && !isCancelled(); ++index) {
				final AudioItem item = activity.playlist.getItem(index);
				if (item == null)
					continue;
				final String id = item.getUri();
				if (activity.audioCacheService.contains(id)) {
					final CacheItem cacheItem = activity.audioCacheService.getItem(id);
					if (cacheItem.isDownloaded()) {
						final boolean protect = limitCache
								&& activity.isCached(id);
						if (!protect) {
							activity.audioCacheService.setDownloaded(id, false);
							dirty = true;
						}
					}
				}
			}
		}
		return new Boolean(dirty);
	}

	final protected void onCancelled() {
	}

	final protected void onPostExecute(final Object result) {
		final Boolean dirty = (Boolean) result;
		// A cancelled task skips the list refresh even if entries changed.
		if (isCancelled())
			return;
		if (dirty) {
			final BaseAdapter adapter = (BaseAdapter) activity
					.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
