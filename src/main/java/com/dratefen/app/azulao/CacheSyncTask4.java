/*
 * Reconciles Audio155426's cache entries with its playlist and the playback service on a
 * background thread. For each playlist item it drops stale downloaded marks, downloads queued
 * entries, and copies the service's playing, streaming or paused state onto the current item. Any
 * item that is not current is set to STOPPED. The returned Boolean tells onPostExecute whether to
 * call notifyDataSetChanged on the list adapter.
 */
package com.dratefen.app.azulao;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask4 extends AsyncTask<Object, Object, Object> {
	/**
	 * Set by CacheServiceConnection5 before execute, and read without a null check.
	 */
	Audio155426 audio;

	@Override
	protected final Object doInBackground(Object... dummy) {
		int count;
		AudioItem item;
		AudioItem nowPlaying;
		CacheItem entry;
		String songId;
		boolean dirty;
		boolean isCurrent;
		boolean playing;
		boolean keep;
		boolean queueCache;
		CacheState state;

		// With no playlist or cache service the task does nothing and reports no change.
		if (audio.playlist == null || audio.cacheService == null) {
			return new Boolean(false);
		}

		keep = CacheFlags.isCacheEnabled();
		queueCache = CacheFlags.isQueueDownloadEnabled();
		dirty = false;

		if (audio.audioService != null) {
			// playing is true only when the service holds an equal playlist, and only then can an
			// item count as current.
			playing = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());

			if (playing) {
				nowPlaying = audio.audioService.getCurrentItem();

			} else {
				// A placeholder keeps isSame from getting null. With playing false, the "playing
				// && isCurrent" branch never fires anyway.
				nowPlaying = AudioItem.empty();
			}

			count = audio.playlist.size();

			// The loop stops early once the task is cancelled.
			for (int i = 0; i < count && !isCancelled(); i++) {
				item = audio.playlist.getItem(i);

				if (item == null) {
					continue;
				}

				songId = item.getUri();
				isCurrent = item.isSame(nowPlaying);
				if (audio.cacheService.contains(songId)) {
					entry = audio.cacheService.getItem(songId);
					// a downloaded entry is reset unless caching is on and its file is still there
					if (entry.isDownloaded()) {
						if (!keep || !audio.isCached(songId)) {
							audio.cacheService
									.setDownloaded(songId, false);
							dirty = true;
						}
					}
					state = entry.getState();
					if (queueCache && state == CacheState.QUEUED) {
						// Queued entries are downloaded only when queue download is on, the item
						// is cacheable and the entry is not marked downloaded.
						if (item.isCacheable() && !entry.isDownloaded()) {
							audio.cacheService.download(
									item.getUri(), false, false);
						}
					} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
						// A PLAYING or STREAMING mark stays only on the service's current item of
						// this playlist, and every other such entry is set to STOPPED.
						if (!playing || !isCurrent) {
							audio.cacheService.setState(
									songId, CacheState.STOPPED);
							dirty = true;
						}
					}
				}
				// The current item's state follows the service: STREAMING or PLAYING while
				// playing, PAUSED while paused, and unchanged otherwise.
				if (playing && isCurrent) {
					if (audio.audioService.isPlaying()) {
						if (audio.audioService.isStreaming()) {
							audio.cacheService.setState(
									songId, CacheState.STREAMING);
							dirty = true;
						} else {
							audio.cacheService.setState(
									songId, CacheState.PLAYING);
							dirty = true;
						}
					} else if (audio.audioService.isPaused()) {
						audio.cacheService.setState(songId,
								CacheState.PAUSED);
						dirty = true;
					}
				}
			}
		} else {
			// Without a playback service only the downloaded marks are revisited.
			count = audio.playlist.size();

			for (int i = 0; i < count && !isCancelled(); i++) {
				item = audio.playlist.getItem(i);

				if (item == null) {
					continue;
				}

				songId = item.getUri();
				if (audio.cacheService.contains(songId)) {
					entry = audio.cacheService
							.getItem(songId);
					if (entry.isDownloaded()) {
						if (!keep || !audio.isCached(songId)) {
							audio.cacheService.setDownloaded(
									songId, false);
							dirty = true;
						}
					}
				}
			}
		}
		return new Boolean(dirty);
	}

	@Override
	protected final void onPostExecute(Object result) {
		BaseAdapter adapter;
		Boolean dirty;

		// After cancellation the adapter is not notified.
		if (isCancelled()) {
			return;
		}

		dirty = (Boolean) result;

		if (dirty) {
			adapter = (BaseAdapter) audio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected final void onCancelled() {
	}
}
