package com.dratefen.app.azulao;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache entries of the activity's playlist in line with the
 * playback service's state without blocking the UI thread.
 *
 * <p>The {@code onPostExecute} callback notifies the adapter when anything
 * changed so the list refreshes. {@code onCancelled} is a no-op.</p>
 */
final class CacheSyncTask6 extends AsyncTask {
	Audio155439 activity;

	/**
	 * Runs off the UI thread and always returns a non-null Boolean, true when any cache entry was
	 * changed, so onPostExecute can unbox it safely.
	 */
	final protected Object doInBackground(final Object[] arg0) {
		boolean dirty = false;
		// Without a playlist or a bound cache service there is nothing to reconcile, so the result
		// is false.
		if (activity.playlist == null || activity.cacheService == null) {
			if (activity.playlist != null) {
				@SuppressWarnings("unused")
				final AudioCacheService service = activity.cacheService;
			}
			return new Boolean(dirty);
		}
		final boolean limitCache = CacheFlags.isCacheEnabled();
		final boolean backgroundDownloads = CacheFlags.isQueueDownloadEnabled();
		// With the playback service bound, entries also get their play state; without it only
		// downloaded flags are cleared.
		if (activity.audioService != null) {
			final boolean serviceHasPlaylist = activity.playlist
					.isSamePlaylist(activity.audioService.getPlaylist());
			// When the service holds a different playlist, items are compared with
			// AudioItem.empty() and the later state block is skipped.
			final AudioItem currentItem = serviceHasPlaylist ? activity.audioService
					.getCurrentItem() : AudioItem.empty();
			final int size = activity.playlist.size();
			// Cancellation is checked on every item so a cancelled run stops early; null items are
			// skipped.
			for (int index = 0; index < size && !isCancelled(); ++index) {
				final AudioItem item = activity.playlist.getItem(index);
				if (item == null)
					continue;
				final String id = item.getUri();
				final boolean currently = item.isSame(currentItem);
				if (activity.cacheService.contains(id)) {
					final CacheItem cacheItem = activity.cacheService.getItem(id);
					if (cacheItem.isDownloaded()) {
						// With caching enabled, cached items keep their downloaded
						// flag; every other downloaded entry is cleared.
						final boolean protect = limitCache
								&& activity.isCached(id);
						if (!protect) {
							activity.cacheService.setDownloaded(id, false);
							dirty = true;
						}
					}
					final CacheState state = cacheItem.getState();
					// A queued entry is requested again only when the queue-download flag is on and
					// the item still needs a download.
					if (backgroundDownloads && state == CacheState.QUEUED) {
						if (item.isCacheable()
								&& !cacheItem.isDownloaded())
							activity.cacheService.download(item.getUri(), false,
									false);
					} else if (state == CacheState.PLAYING
							|| state == CacheState.STREAMING) {
						// A PLAYING or STREAMING mark falls back to STOPPED unless this item is
						// the service's current one.
						if (!serviceHasPlaylist || !currently) {
							activity.cacheService.setState(id,
									CacheState.STOPPED);
							dirty = true;
						}
					}
				}
				// Runs even for ids absent from the cache; a service that is neither playing nor
				// paused leaves the state as it is.
				if (serviceHasPlaylist && currently) {
					if (activity.audioService.isPlaying()) {
						if (activity.audioService.isStreaming()) {
							activity.cacheService.setState(id,
									CacheState.STREAMING);
							dirty = true;
						} else {
							activity.cacheService.setState(id,
									CacheState.PLAYING);
							dirty = true;
						}
					} else if (activity.audioService.isPaused()) {
						activity.cacheService.setState(id, CacheState.PAUSED);
						dirty = true;
					}
				}
			}
		} else {
			final int size = activity.playlist.size();
			for (int index = 0; index < size && !isCancelled(); ++index) {
				final AudioItem item = activity.playlist.getItem(index);
				if (item == null)
					continue;
				final String id = item.getUri();
				if (activity.cacheService.contains(id)) {
					final CacheItem cacheItem = activity.cacheService.getItem(id);
					if (cacheItem.isDownloaded()) {
						final boolean protect = limitCache
								&& activity.isCached(id);
						if (!protect) {
							activity.cacheService.setDownloaded(id, false);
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
		// A cancelled task never touches the adapter.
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
