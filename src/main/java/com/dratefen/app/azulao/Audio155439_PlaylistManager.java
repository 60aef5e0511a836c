/*
 * Runs load, expand and save requests for one shared in-memory playlist on the IntentService
 * worker thread, one intent at a time, and reports each outcome by broadcast. LOAD reads a file
 * through PlaylistStore and keeps the playlist only if it is recent enough. EXPAND builds a new
 * playlist from four string-array resources through PlaylistExpander, seeded with the current
 * playlist's id and name, and can chain into a save. SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a field and in a private preferences file, so static
 * helpers can report progress to other components. CANCEL is acted on in onStartCommand, on the
 * main thread, by raising a flag and cancelling the store and expander that the worker checks.
 */
package com.dratefen.app.azulao;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio155439_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives any one service instance and is what getPlaylist returns;
	 * within this service, LOAD and EXPAND replace it only when they succeed and were not
	 * cancelled.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread; each load or save creates a new store.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * broadcastError and the not-loaded broadcast copy this field's name, so setStatus must run
	 * before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio155439_PlaylistManager ()
	{
		super ("Audio155439_PlaylistManager");
	}
	
	
	/**
	 * Returns null until a LOAD or EXPAND succeeds or setPlaylist supplies a playlist.
	 */
	static Playlist getPlaylist ()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, stale or unreadable, or when the store reports failed
	 * or cancelled. When the store reports cancelled, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist (String fileName, long maxPlaylistStaleness)
	{
		Playlist result = null;
		long now;
		long elapsed;
		
		playlistStore = new PlaylistStore ();
		
		if (playlistStore != null)
		{
			try
			{
				// Taken before the load, so the age is measured from the moment loading began.
				now = System.currentTimeMillis ();
				
				playlistStore.load (this, fileName);
				
				if (!(playlistStore.hasFailed() || playlistStore.isCancelled()))
				{
					// Example: with the default limit of 86,400,000 ms, a timestamp 3,600,000 ms
					// before now gives an elapsed time of one hour, which is fresh; a timestamp
					// later than now gives a negative elapsed time, which is stale.
					elapsed = now - playlistStore.timestamp;
					
					// A non-positive maximum staleness accepts a playlist of any age.
					if ( ( maxPlaylistStaleness <= 0 ) || ( ( elapsed >= 0 ) && ( elapsed <= maxPlaylistStaleness ) ) )
					{
						// If reading throws IOException, FRESH is never set and the catch below
						// records ERROR_LOADING.
						result = playlistStore.readPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
					}
					else
					{
						setStatus (PlaylistStatus.STALE);
					}
				}
				else if (!playlistStore.isCancelled ())
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
		
	/**
	 * Reads the status that setStatus persisted, so any component with a context can check
	 * progress without reaching the service; gives UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus readStatus (ContextWrapper service)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String statusString;
		
		SharedPreferences statusStore = service.getSharedPreferences ("com.dratefen.app.azulao.Audio155439.PlaylistManager", Context.MODE_PRIVATE);
		
		if (statusStore != null && statusStore.contains ("STATUS"))
		{
			statusString = statusStore.getString ("STATUS", PlaylistStatus.UNKNOWN.name ());
			// valueOf throws IllegalArgumentException if the stored text names no constant.
			result = PlaylistStatus.valueOf (statusString);
		}
		
		return result;
	}
	
	static void setPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty file name; otherwise it records ERROR_SAVING and
	 * broadcasts an error with whatever file name it received. On success the status goes from
	 * SAVING to SAVED before PLAYLIST_SAVED is sent.
	 */
	private void savePlaylist (Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals (fileName))
		{
			setStatus (PlaylistStatus.SAVING);
			
			playlistStore = new PlaylistStore (playlist);
			
			if (playlistStore != null)
			{
				try
				{
					playlistStore.save (this, fileName);
					setStatus (PlaylistStatus.SAVED);
					
					Intent playlistSavedIntent = new Intent ();
					
					playlistSavedIntent.setAction ("com.dratefen.app.azulao.Audio155439.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory (Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra ("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", fileName);
					
					sendBroadcast (playlistSavedIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace ();
					setStatus (PlaylistStatus.ERROR_SAVING);
					broadcastError (fileName, null);
				}
			}
		}
		else
		{
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (fileName, null);
		}
	}
	
	/**
	 * commit writes synchronously, so by the time a following broadcast is sent, readStatus
	 * elsewhere already sees the new value.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences statusStore = getSharedPreferences ("com.dratefen.app.azulao.Audio155439.PlaylistManager", Context.MODE_PRIVATE);
		
		if (statusStore != null)
		{
			SharedPreferences.Editor editor = statusStore.edit ();
			
			if (editor != null)
			{
				editor.putString ("STATUS", status.name ());
				editor.commit ();
			}
		}
	}
	
	/**
	 * The error broadcast names the current status as its cause, plus whichever of file name and
	 * playlist id is non-null; LOAD errors pass a file name, EXPAND errors a playlist id.
	 */
	private void broadcastError (String fileName, String playlistId)
	{
		Intent playlistManagerErrorIntent = new Intent ();
		
		playlistManagerErrorIntent.setAction ("com.dratefen.app.azulao.Audio155439.PlaylistManager.broadcast.ERROR");
		playlistManagerErrorIntent.addCategory (Intent.CATEGORY_DEFAULT);
		playlistManagerErrorIntent.putExtra ("com.dratefen.app.azulao.PlaylistManager.extra.STATUS", status.name ());
		
		if (fileName != null)
		{
			playlistManagerErrorIntent.putExtra ("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", fileName);
		}
		
		if (playlistId != null)
		{
			playlistManagerErrorIntent.putExtra ("com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast (playlistManagerErrorIntent);
	}
	
	
	/**
	 * These read the persisted status rather than the field, so they work from any context, and
	 * they report the last status written even after the service has stopped.
	 */
	static boolean isExpanding (ContextWrapper service)
	{
		return (readStatus (service) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper service)
	{
		PlaylistStatus status = readStatus (service);
		return (( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ));
	}
	
	static boolean isSavingOrExpanding (ContextWrapper service)
	{
		PlaylistStatus status = readStatus (service);
		return (( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ));
	}
	
	
	@Override
	public void onCreate ()
	{
		super.onCreate ();
	}
	
	/**
	 * A save in progress is left to finish, but a store still pending or running is marked
	 * cancelled and an active expander is cancelled, so the worker sees cancellation when it
	 * checks.
	 */
	@Override
	public void onDestroy ()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null && ( playlistStore.isPending () || playlistStore.isRunning () ))
			{
				playlistStore.state = TaskState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && ( playlistExpander.isRunning () || playlistExpander.isPending () ))
		{
			playlistExpander.cancel ();
		}
		
		super.onDestroy ();
	}
	
	@Override
	protected void onHandleIntent (Intent intent)
	{
		final String action;
		final Playlist playlist;
		final Intent playlistLoadedIntent, playlistNotLoadedIntent, playlistExpandedIntent;
		final String fileName;
		final String currentPlaylistId;
		final Playlist workingPlaylist;
		
		if (intent == null)
		{
			return;
		}
		
		action = intent.getAction ();
		
		if ("com.dratefen.app.azulao.Audio155439.PlaylistManager.action.LOAD".equals (action))
		{
			setStatus (PlaylistStatus.LOADING);
			
			fileName = intent.getStringExtra ("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
			// Defaults to 86,400,000 ms, which is 24 hours, when the sender gives no limit.
			final long maxPlaylistStaleness = intent.getLongExtra ("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS",
			                                                       86400000L);
			
			if (fileName != null && !"".equals (fileName))
			{
				playlist = loadPlaylist (fileName, maxPlaylistStaleness);
				
				// Checked before the result, so a cancel that arrives during loading wins even if
				// a playlist was read.
				if (cancelled || ( playlistStore != null && playlistStore.isCancelled () ) || ( playlistExpander != null && playlistExpander.isCancelled () ))
				{
					setStatus (PlaylistStatus.CANCELLED_LOADING);
					broadcastError (fileName, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						playlistLoadedIntent = new Intent ();
						
						playlistLoadedIntent.setAction ("com.dratefen.app.azulao.Audio155439.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
						
						// Replaced before the broadcast is sent, so a receiver that calls
						// getPlaylist gets the new playlist.
						currentPlaylist = playlist;
						
						playlistLoadedIntent.putExtra ("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", fileName);
						
						sendBroadcast (playlistLoadedIntent);
					}
				}
				else
				{
					playlistNotLoadedIntent = new Intent ();
					
					playlistNotLoadedIntent.setAction ("com.dratefen.app.azulao.Audio155439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING as set by
					// loadPlaylist, or FRESH if reading gave null.
					playlistNotLoadedIntent.putExtra ("com.dratefen.app.azulao.PlaylistManager.extra.STATUS", status.name ());
					playlistNotLoadedIntent.putExtra ("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", fileName);
					
					sendBroadcast (playlistNotLoadedIntent);
				}
			}
			else
			{
				setStatus (PlaylistStatus.ERROR_LOADING);
				broadcastError (fileName, null);
			}
		}
		else if ("com.dratefen.app.azulao.Audio155439.PlaylistManager.action.EXPAND".equals (action))
		{
			setStatus (PlaylistStatus.EXPANDING);
			
			// Snapshot of the static playlist: its id and name seed the expander, and its id
			// labels any error.
			workingPlaylist = currentPlaylist;
			
			if (workingPlaylist != null)
			{
				final Resources resources;
				String[] items;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				int filesResourceId;
				int titlesResourceId;
				int descriptionsResourceId;
				int trackTypesResourceId;
				boolean saveAfterExpanding;
				
				currentPlaylistId = workingPlaylist.getId ();
				
				// Each id defaults to 0 when absent, and getStringArray cannot resolve 0 and
				// throws, so senders must supply all four.
				filesResourceId = intent.getIntExtra ("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResourceId = intent.getIntExtra ("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResourceId = intent.getIntExtra ("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResourceId = intent.getIntExtra ("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				fileName = intent.getStringExtra ("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
				
				// A null file name passes the empty check, so with SAVE_AFTER_EXPANDING set it
				// still reaches savePlaylist, which then records ERROR_SAVING.
				saveAfterExpanding = ( !"".equals (fileName) ) &&
						intent.getBooleanExtra ("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
				if (cancelled)
				{
					playlist = null;
				}
				else if (workingPlaylist != null)
				{
					resources = getResources ();
					
					if (resources != null)
					{
						playlistExpander = new PlaylistExpander (workingPlaylist.getId (), workingPlaylist.getName ());
						
						if (playlistExpander != null)
						{
							items = resources.getStringArray (filesResourceId);
							titles = resources.getStringArray (titlesResourceId);
							descriptions = resources.getStringArray (descriptionsResourceId);
							trackTypes = resources.getStringArray (trackTypesResourceId);
							
							playlist = playlistExpander
									         .addTracks (items, titles, descriptions, trackTypes)
									         .build ();
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
				}
				else
				{
					playlist = null;
				}
				
				// A cancel during expansion discards any built playlist and reports
				// CANCELLED_EXPANDING with the original playlist's id.
				if (cancelled || ( (playlistExpander != null) && playlistExpander.isCancelled () ))
				{
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, currentPlaylistId);
				}
				else if (playlist != null)
				{
					setStatus (PlaylistStatus.EXPANDED);
					
					if (playlist != null)
					{
						playlistExpandedIntent = new Intent ();
						
						playlistExpandedIntent.setAction ("com.dratefen.app.azulao.Audio155439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory (Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;
						
						playlistExpandedIntent.putExtra ("com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID", playlist.getId ());
						
						sendBroadcast (playlistExpandedIntent);
					}
					
					if (saveAfterExpanding)
					{
						// Runs after EXPANDED and its broadcast, so a failed save changes the
						// status to ERROR_SAVING without undoing the expansion.
						savePlaylist (playlist, fileName);
					}
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, currentPlaylistId);
				}
			}
			else
			{
				playlist = null;
				setStatus (PlaylistStatus.ERROR_EXPANDING);
				// There is no current playlist to expand, so the error carries neither a file name
				// nor a playlist id.
				broadcastError (null, null);
			}
		}
		else if ("com.dratefen.app.azulao.Audio155439.PlaylistManager.action.SAVE".equals (action))
		{
			// Set here as well as inside savePlaylist, so the status shows SAVING even when
			// savePlaylist rejects its input at once and moves straight to ERROR_SAVING.
			setStatus (PlaylistStatus.SAVING);
			savePlaylist (currentPlaylist, intent.getStringExtra ("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.dratefen.app.azulao.Audio155439.PlaylistManager.action.CANCEL".equals (action))
		{
			// Cancellation is handled in onStartCommand.
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which is why CANCEL can
	 * reach a request the worker is still handling. The CANCEL intent itself is then queued and
	 * ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if ("com.dratefen.app.azulao.Audio155439.PlaylistManager.action.CANCEL".equals (intent.getAction ()))
			{
				cancelled = true;
				
				if (playlistStore != null)
				{
					playlistStore.state = TaskState.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel ();
				}
				
				// Stops the whole service rather than one request, which also runs onDestroy's
				// cancellation.
				this.stopSelf ();
			}
		}
		
		return super.onStartCommand (intent, flags, startId);
	}

}
