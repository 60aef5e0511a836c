/*
 * Keeps one in-memory map of audio URLs to cached files and drives the separate services that
 * load, save and download it. Requests arrive as start intents or direct calls, and each long step
 * is handed to another service with startService. The three receivers registered in onCreate feed
 * each outcome back into the fields here and rebroadcast it. The saving, loading and pending
 * fields are shared with those receivers and order a switch between cache files: save the current
 * file, then load the pending one. The TrackInfoTask2 methods delegate to the map and return
 * neutral defaults once onDestroy has cleared it.
 */
package com.dratefen.app.azulao;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Loads and keeps a cache map containing paths to audio cache files.
 */

public class AudioCacheService extends Service implements TrackInfoTask2
{
	/**
	 * Replaced by the map parceled in a LOADED broadcast and set to null in onDestroy, so every
	 * accessor checks it for null.
	 */
	TrackInfoTask2 cache = new AudioCacheMap();
	/**
	 * Name of the file the current map was loaded from; it stays empty until the first load
	 * completes, which switchCache takes to mean there is nothing to save.
	 */
	String cacheFileName = "";
	/**
	 * File to load once the save in progress ends; set by switchCache, consumed by the saver
	 * receiver, and cleared when that file starts or finishes loading.
	 */
	String pendingFileName = "";
	CacheListener listener;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	/**
	 * Set when a save or load request is sent and cleared by the matching receiver. The file names
	 * let the receivers ignore outcomes for other files, and let saveCache and loadCache skip a
	 * repeat of the request already running.
	 */
	boolean saving, loading;
	String savingFileName, loadingFileName;

	private void saveCache(String filename)
	{
		// A second request for the name already being saved is dropped; savingFileName is cleared
		// only by the saver receiver, onCreate or onDestroy.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName))
		{
			Intent i = new Intent(this, AudioCacheSaver.class);
			i.putExtra("com.dratefen.app.azulao.extra.AUDIO_CACHE",
					(AudioCacheMap) cache);
			i.putExtra("com.dratefen.app.azulao.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(i);
		}
	}

	public AudioCacheService()
	{
		super();
	}

	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		// From API 33 the receiver is registered as not exported, so only broadcasts sent by this
		// app reach it; older releases use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			this.registerReceiver(receiver, filter);
		}
	}

	private final Handler handler = new Handler();

	final void broadcastLoaded( String fileName)
	{
		final Intent i = new Intent();
		i.setAction("com.dratefen.app.azulao.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dratefen.app.azulao.extra.FILENAME", fileName);
		this.sendBroadcast(i);
	}

	final void broadcastCancelled( String fileName)
	{
		final Intent i = new Intent();
		i.setAction("com.dratefen.app.azulao.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dratefen.app.azulao.extra.FILENAME", fileName);
		this.sendBroadcast(i);
	}

	final void broadcastErrorFile( String pathName)
	{
		final Intent i = new Intent();
		i.setAction("com.dratefen.app.azulao.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dratefen.app.azulao.extra.FILE", pathName );
		this.sendBroadcast(i);
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(final Intent intent)
	{
		// Have onRebind called when clients bind again
		return true;
	}

	@Override
	public void onCreate()
	{
		// The EMPTY sentinel is replaced as well, so the ServiceCacheListener below is attached to
		// a map owned by this service.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		cache.setListener( new ServiceCacheListener( this));
		// Each receiver is registered at most once per instance; the null checks pair with
		// onDestroy, which unregisters the receivers and nulls them.
		if (downloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(
					"com.dratefen.app.azulao.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dratefen.app.azulao.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dratefen.app.azulao.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dratefen.app.azulao.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if (downloaderReceiver != null)
			{
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(
					"com.dratefen.app.azulao.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dratefen.app.azulao.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dratefen.app.azulao.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}
		}
		if( loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(
					"com.dratefen.app.azulao.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dratefen.app.azulao.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dratefen.app.azulao.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save, so this instance never sees that
		// save's outcome; savingFileName is reset to empty, so saveCache cannot skip it as a
		// repeat.
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Must run while cache is still set: saveCache does nothing when cache is null, and it
		// parcels the map into the save intent.
		saveCache(cacheFileName);
		if( cache != null)
		{
			// Removes the ServiceCacheListener set in onCreate before the map is dropped; from
			// here on the accessors fall back to their defaults.
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId)
	{
		// The START action only brings the service up. SAVE_CACHE and LOAD_CACHE fall back to
		// "com.dratefen.app.azulao_cache.dat" when FILENAME is missing or empty.
		final String action = intent.getAction();
		if (!action.equals("com.dratefen.app.azulao.AudioCache.action.START"))
		{
			if (action.equals("com.dratefen.app.azulao.AudioCache.action.SAVE_CACHE"))
			{
				String filename = intent.getStringExtra("com.dratefen.app.azulao.extra.FILENAME");
				if (filename == null || filename.length() == 0)
				{
					filename = "com.dratefen.app.azulao_cache.dat";
				}
				saveCache( filename);
			}
			else if (action.equals("com.dratefen.app.azulao.AudioCache.action.LOAD_CACHE"))
			{
				String filename = intent.getStringExtra("com.dratefen.app.azulao.extra.FILENAME");
				if (filename == null || filename.length() == 0)
				{
					filename = "com.dratefen.app.azulao_cache.dat";
				}
				loadCache( filename);
			}
			else if (action.equals("com.dratefen.app.azulao.AudioCache.action.SET_ITEM"))
			{
			}
			else if (action.equals("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD"))
			{
				final String uri = intent.getStringExtra("com.dratefen.app.azulao.extra.FROM_URI");
				final boolean overwrite = intent.getBooleanExtra(
						"com.dratefen.app.azulao.extra.OVERWRITE", false);
				final boolean autoPlay = intent.getBooleanExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false);
				// OVERWRITE and AUTOPLAY default to false when absent.
				download(uri, overwrite, autoPlay);
			}
			else if (action.equals("com.dratefen.app.azulao.AudioCache.action.DELETE"))
			{
				final String uri = intent.getStringExtra("com.dratefen.app.azulao.extra.FROM_URI");
				deleteCache(uri);
			}
		}
		// With START_NOT_STICKY, the system does not restart the service after its process is
		// killed unless new start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public final CacheItem getItem(final String url)
	{
		// Like each delegating method below, this returns an empty value instead of failing once
		// onDestroy has set cache to null: an empty item, an empty string, false, or
		// CacheState.NONE.
		return cache != null ? cache.getItem(url) : CacheItem.empty();
	}

	@Override
	public final String getCachePath()
	{
		return cache != null ? cache.getCachePath() : "";
	}

	@Override
	public final void setListener(final CacheListener listener)
	{
		// Only stores the listener here; the map keeps its own listener, set in onCreate or by the
		// loader receiver.
		this.listener = listener;
	}

	@Override
	public final void setProgress(final String url, final int percent)
	{
		if (cache != null)
		{
			cache.setProgress(url, percent);
		}
	}

	@Override
	public final void setProgressState(final String url, final int percent,
			CacheState state)
	{
		if (cache != null)
		{
			cache.setProgressState(url, percent, state);
		}
	}

	@Override
	public final void setState(final String url, final CacheState state)
	{
		if (cache != null)
		{
			cache.setState(url, state);
		}
	}

	@Override
	public final void setFilePath(final String url, final String file)
	{
		if (cache != null)
		{
			cache.setFilePath(url, file);
		}
	}

	@Override
	public final void setDownloaded(final String url, final boolean downloaded)
	{
		if (cache != null)
		{
			cache.setDownloaded(url, downloaded);
		}
	}

	
	final void broadcastDownloaded(final String uri, final String pathname, boolean autoPlay)
	{
		final Intent i = new Intent();
		i.setAction("com.dratefen.app.azulao.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dratefen.app.azulao.extra.FROM_URI", uri);
		i.putExtra("com.dratefen.app.azulao.extra.TO_PATH", pathname);
		i.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", autoPlay);
		this.sendBroadcast(i);
	}
		
	final void broadcastDownloading(final String uri, final String pathname)
	{
		final Intent i = new Intent();
		i.setAction("com.dratefen.app.azulao.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dratefen.app.azulao.extra.FROM_URI", uri);
		i.putExtra("com.dratefen.app.azulao.extra.TO_PATH", pathname);
		this.sendBroadcast(i);
	}

	final void broadcastDeleted(final String uri, final String pathname)
	{
		final Intent i = new Intent();
		i.setAction("com.dratefen.app.azulao.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dratefen.app.azulao.extra.FROM_URI", uri);
		i.putExtra("com.dratefen.app.azulao.extra.TO_PATH", pathname);
		this.sendBroadcast(i);
	}

	final void broadcastSaved(final String filename)
	{
		final Intent i = new Intent();
		i.setAction("com.dratefen.app.azulao.AudioCache.broadcast.SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dratefen.app.azulao.extra.FILENAME", filename);
		this.sendBroadcast(i);
	}

	final void broadcastError()
	{
		final Intent i = new Intent();
		i.setAction("com.dratefen.app.azulao.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dratefen.app.azulao.extra.FILE", "");
		this.sendBroadcast(i);
	}

	final void broadcastErrorMessage( String pathname, final String message)
	{
		final Intent i = new Intent();
		i.setAction("com.dratefen.app.azulao.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dratefen.app.azulao.extra.ERROR_MESSAGE", message);
		i.putExtra("com.dratefen.app.azulao.extra.FILE", pathname);
		this.sendBroadcast(i);
	}

	final void broadcastStatus(final String uri, final CacheState state)
	{
		final Intent i = new Intent();
		i.setAction("com.dratefen.app.azulao.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The state travels as its enum name and the URL under the FILE extra; a receiver can map
		// the name back with CacheState.valueOf.
		i.putExtra("com.dratefen.app.azulao.extra.STATUS", state.name());
		i.putExtra("com.dratefen.app.azulao.extra.FILE", uri);
		this.sendBroadcast(i);
	}

	@Override
	public final boolean isCached(final String url)
	{
		return cache != null ? cache.isCached(url) : false;
	}

	@Override
	public final CacheState getStatus(final String url)
	{
		return cache != null ? cache.getStatus(url) : CacheState.NONE;
	}

	@Override
	public final String getFilePath( final String url)
	{
		return cache != null ? cache.getFilePath( url) : "";
	}

	@Override
	public final String getCacheName( final String url)
	{
		return cache != null ? cache.getCacheName( url) : "";
	}

	@Override
	public final String createFilePath(final String url)
	{
		return cache != null ? cache.createFilePath(url) : "";
	}

	@Override
	public final boolean contains(final String url)
	{
		return cache != null ? cache.contains(url) : false;
	}

	public final boolean deleteCache(final String uri)
	{
		// Returns false when the map is gone, the URI is empty, CacheFlags has caching turned off,
		// or the URI is not cached. Any cached URI returns true, even when its stored path is
		// empty and nothing is done.
		if ( cache != null && uri != null && uri.length() > 0 && CacheFlags.isCacheEnabled())
		{
			// Delete cache file
			if (cache.isCached( uri) )
			{
				final String currentFile = cache.getFilePath( uri);
				if( currentFile != null && currentFile.length() > 0)
				{
					final File file = new File( currentFile);
					// An existing file is handed, together with the URI, to CacheFileCheckTask
					// through a CachePlaybackCallback; a file already gone only needs its entry
					// reset to not downloaded and READY.
					if( file.exists())
					{
						final CacheFileCheckTask task = new CacheFileCheckTask( new CachePlaybackCallback( this, uri, currentFile));
						task.execute( currentFile);
					}
					else
					{
						cache.setDownloaded(uri, false);
						cache.setState( uri, CacheState.READY);
					}
				}
			}
			else
			{
				return false;
			}
			return true;
		}
		return false;
	}

	public final void cancelDownload(final String uri)
	{
		if ( cache != null && uri != null && uri.length() > 0)
		{
			// Only an entry in DOWNLOADING sends a CANCEL request to FileDownloader; the resulting
			// CANCELLED broadcast reaches the downloader receiver, which sets the state.
			final CacheState cacheState = cache.getStatus(uri);
			if (cacheState == CacheState.QUEUED )
			{
			}
			else if (cacheState == CacheState.DOWNLOADING )
			{
				final Intent cancelIntent = new Intent(
						"com.dratefen.app.azulao.FileDownloader.action.CANCEL",
						null, getApplicationContext(),
						FileDownloader.class);
				cancelIntent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", uri);
				startService(cancelIntent);
			}
		}
	}
  
	public final boolean download(final String uri, boolean overwrite, final boolean autoPlay)
	{
		if ( cache != null && uri != null && uri.length() > 0)
		{
			// Download only the necessary
			if (!overwrite && cache.isCached( uri) )
			{
				final String currentFile = cache.getFilePath( uri);
				final File file = new File( currentFile);
				if( file.exists())
				{
					cache.setState( uri, CacheState.READY);
	
					final Intent intent = new Intent();
					intent.setAction("com.dratefen.app.azulao.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", uri);
					intent.putExtra("com.dratefen.app.azulao.extra.TO_PATH", currentFile);
					intent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", autoPlay);
					this.sendBroadcast(intent);
					
					// Return true immediately
					return true;
				}
			}
	
			// Create filename, insert into cache, and download file
			if (CacheFlags.isCacheEnabled())
			{
				// Set status
				cache.setState(uri, CacheState.QUEUED);
				
				// The cache directory is created here, before FileDownloader is asked to write
				// into it.
				final String pathname = cache.getCachePath();
				final File cacheDir = new File(pathname);
				cacheDir.mkdirs(); // Make sure cache directory exist
				final String filePath = cache.createFilePath( uri);
				// Insert file path into map
				cache.setFilePath( uri, filePath);
	
				// Post intent to FileDownloader
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", uri);
				// TO_PATH is read back from the map, so it is whatever setFilePath stored for this
				// URI just above.
				intent.putExtra("com.dratefen.app.azulao.extra.TO_PATH", cache.getFilePath(
						uri));
				intent.putExtra("com.dratefen.app.azulao.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", autoPlay);
				intent.putExtra("com.dratefen.app.azulao.extra.OVERWRITE", false);
				// Do not receive html or other type of error page
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.dratefen.app.azulao.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				this.startService(intent);
				return true;
			}
		}
		return false;
	}

	final void loadCache(String filename)
	{
		// A repeat of the name already loading is skipped; the saver receiver also calls this
		// method to start a pending load.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName))
		{
			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.dratefen.app.azulao.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
			startService(i);
			// A load started directly for the pending file clears pendingFileName, so the next
			// finished save does not load that file again.
			if( filename.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}

	public final void switchCache(String filename)
	{
		if( filename != null && filename.length() > 0)
		{
			if( cacheFileName == null || cacheFileName.length() == 0)
			{
				// If file expected is empty then this is the very first load
				// so don't save anything
				loadCache( filename);
			}
			else if( !filename.equals(cacheFileName))
			{
				// Different file so save current file and proceed to load
				pendingFileName = filename;
				// The new file loads later, once the saver receiver sees this save end as saved,
				// cancelled or error and loads pendingFileName; until then cacheFileName and the
				// map stay on the old file.
				saveCache( cacheFileName);
			}
			else
			{
				// Same file name so do nothing
				pendingFileName = "";
			}
		}
	}

}
