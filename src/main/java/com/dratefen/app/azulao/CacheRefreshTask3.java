/*
 * Reconciles the owner's playlist with its audio cache service on a background thread. A cached
 * entry loses its downloaded mark when the local file check fails, queued downloads are restarted,
 * and, with an audio service bound, the playing, streaming, paused and stopped states are
 * rewritten to match the service's current track. Any state change is returned as a Boolean, so
 * that onPostExecute can refresh the owner's list adapter on the UI thread unless the task was
 * cancelled.
 */
package com.dratefen.app.azulao;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask3 extends AsyncTask<Object, Object, Object> {
	/**
	 * Must be assigned before execute(), because doInBackground dereferences it with no null
	 * check.
	 */
	Audio155423 owner;

	protected final void onCancelled() {
	}

	protected final Object doInBackground(Object[] params) {
		boolean bExists;

		if ((owner.playlist != null) && (owner.audioCacheService != null)) {
			int nPlaylistSize = owner.playlist.size();
			boolean bChanged = false;

			boolean bEvictionSyncEnabled = CacheFlags.isCacheEnabled();
			boolean bDownloadSyncEnabled = CacheFlags.isQueueDownloadEnabled();

			if (owner.audioService != null) {
				AudioItem current = null;

				// An item here can be the current one only when the service holds this same
				// playlist; otherwise an empty item is used, so isSame matches nothing.
				boolean bPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
				if (bPlaylistPlaying) {
					// we're about to play something from the cached collection (or we are playing it now)
					current = owner.audioService.getCurrentItem();
				} else {
					// playing something else
					current = AudioItem.empty();
				}

				// The loop stops early once cancel() is called, and it returns whatever changes
				// were already made.
				for (int n = 0; (n < nPlaylistSize) && (!isCancelled()); ++n) {
					AudioItem item = owner.playlist.getItem(n);
					if (item != null) {
						String strUri = item.getUri();
						boolean bIsCurrentlyPlaying = item.isSame(current);

						if (owner.audioCacheService.contains(strUri)) {
							CacheItem cacheitem = owner.audioCacheService.getItem(strUri);

							// if the audio is cached, but the file was deleted externally
							//  clear the cache item so it gets re-downloaded
							if (cacheitem.isDownloaded()) {
								// With the eviction flag off, bExists is always false, so every
								// downloaded entry is marked not downloaded.
								bExists = bEvictionSyncEnabled ? owner.isCachedLocally(strUri) : false;
								if (!bExists) {
									owner.audioCacheService.setDownloaded(strUri, false);
									bChanged = true;
								}
							}

							CacheState cacheState = cacheitem.getState();
							// A queued item that is cacheable and not yet downloaded gets its
							// download restarted; this alone does not set bChanged.
							if (bDownloadSyncEnabled && (cacheState == CacheState.QUEUED)) {
								if (item.isCacheable()) {
									if (!cacheitem.isDownloaded()) {
										// restart the queued download
										owner.audioCacheService.download(item.getUri(), false, false);
									}
								}
							} else {
								if ((cacheState == CacheState.PLAYING)
										|| (cacheState == CacheState.STREAMING)) {
									// A leftover playing or streaming state is reset to stopped
									// unless the item is the service's current track of this same
									// playlist.
									if (!bPlaylistPlaying || !bIsCurrentlyPlaying) {
										owner.audioCacheService.setState(strUri, com.dratefen.app.azulao.CacheState.STOPPED);
										bChanged = true;
									}
								}
							}
						}

						// For the current track, the cache state mirrors the service: streaming or
						// playing while it plays, paused when it is paused, and unchanged
						// otherwise.
						if (bPlaylistPlaying && bIsCurrentlyPlaying) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.setState(strUri, com.dratefen.app.azulao.CacheState.STREAMING);
									bChanged = true;
								} else {
									owner.audioCacheService.setState(strUri, com.dratefen.app.azulao.CacheState.PLAYING);
									bChanged = true;
								}
							} else {
								if (owner.audioService.isPaused()) {
									owner.audioCacheService.setState(strUri, com.dratefen.app.azulao.CacheState.PAUSED);
									bChanged = true;
								}
							}
						}
					}
				}
			} else {
				// no audio service connected so there's no way the current track is playing.
				for (int n = 0; (n < nPlaylistSize) && (!isCancelled()); ++n) {
					AudioItem item = owner.playlist.getItem(n);
					if (item != null) {
						String strUri = item.getUri();

						if (owner.audioCacheService.contains(strUri)) {
							CacheItem cacheitem = owner.audioCacheService.getItem(strUri);

							// if the audio is cached, but the file was deleted externally
							//  clear the cache item so it gets re-downloaded
							if (cacheitem.isDownloaded()) {
								bExists = bEvictionSyncEnabled ? owner.isCachedLocally(strUri)
										: false;
								if (!bExists) {
									owner.audioCacheService.setDownloaded(strUri, false);
									bChanged = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(bChanged);
		}
		return new Boolean(false);
	}

	protected final void onPostExecute(Object result) {
		boolean needUpdate = ((Boolean)result).booleanValue();

		if (!isCancelled()) {
			if (needUpdate) {
				BaseAdapter listadapter = (BaseAdapter)owner.getListAdapter();
				if (listadapter != null) {
					listadapter.notifyDataSetChanged();
				}
			}
		}
	}
}
