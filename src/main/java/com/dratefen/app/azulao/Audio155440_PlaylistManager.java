/*
 * Keeps one playlist in a static field and works on it through queued LOAD, EXPAND, SAVE and
 * CANCEL intents, announcing each result as a broadcast. Loading goes through PlaylistStore and
 * rejects playlists older than a maximum age. Expansion feeds four string-array resources into a
 * PlaylistExpander built from the current playlist's id and name, then optionally saves. Status is
 * kept in a volatile field and mirrored to this class's own preferences file, which the static
 * query helpers read. The action names and preference file differ from those of
 * Audio155439_PlaylistManager, but the extra keys are the same, so senders fill in extras the same
 * way for both.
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

public class Audio155440_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and returned by getPlaylist; the service swaps it only after an
	 * uncancelled LOAD or EXPAND produces a playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread sets it while CANCEL and onDestroy read it on the main
	 * thread; each load or save replaces it with a new store.
	 */
	private volatile PlaylistStore playlistStore;
	
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Error and not-loaded broadcasts read this field's name, so a status must be set before
	 * either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Raised by CANCEL and never reset, so once set it marks every remaining LOAD or EXPAND in
	 * this instance as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio155440_PlaylistManager (){
		super ("Audio155440_PlaylistManager");
	}
	
	/**
	 * Null until a successful LOAD or EXPAND, or a call to setPlaylist, provides a playlist.
	 */
	static Playlist getPlaylist (){
		return currentPlaylist;
	}
	
	/**
	 * Gives null for a missing, stale or unreadable file, or when the store reports failed or
	 * cancelled. When the store reports cancelled, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist (String fileName, long maxPlaylistStaleness){
		Playlist result = null;
		long now;
		long elapsed;
		
		playlistStore = new PlaylistStore ();
		
		if (playlistStore != null){
			try{
				// Read before the load starts, so the measured age does not include the time spent
				// loading.
				now = System.currentTimeMillis ();
                playlistStore.load (this, fileName);
				
                if (!(playlistStore.hasFailed() || playlistStore.isCancelled())){
					// Example: a limit of 60,000 ms and a timestamp 90,000 ms before now give an
					// elapsed time of 90,000, over the limit, so the status becomes STALE and null
					// is returned.
					elapsed = now - playlistStore.timestamp;
					
					// A non-positive maximum staleness accepts a playlist of any age.
					if ( ( maxPlaylistStaleness <= 0 ) || ( ( elapsed >= 0 ) && ( elapsed <= maxPlaylistStaleness ) ) ){
						// An IOException from reading skips FRESH and lands in the catch below as
						// ERROR_LOADING.
						result = playlistStore.readPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
                    }else{
						setStatus (PlaylistStatus.STALE);
					}
				}
				else if (!playlistStore.isCancelled ()){
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
            }
			catch (FileNotFoundException e){
				setStatus (PlaylistStatus.NOT_FOUND);
            }
			catch (IOException e){
				e.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the status last persisted by setStatus, or UNKNOWN if none was stored, so progress
	 * can be checked from any context.
	 */
	static PlaylistStatus readStatus (ContextWrapper service){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String statusString;
		
		SharedPreferences statusStore = service.getSharedPreferences ("com.dratefen.app.azulao.Audio155440.PlaylistManager", Context.MODE_PRIVATE);
		
		if (statusStore != null && statusStore.contains ("STATUS")){
			statusString = statusStore.getString ("STATUS", PlaylistStatus.UNKNOWN.name ());
			// A stored name that matches no constant makes valueOf throw IllegalArgumentException.
			result = PlaylistStatus.valueOf (statusString);
        }
		
		return result;
	}
	
	static void setPlaylist (Playlist playlist){
        currentPlaylist = playlist;
	}
	
	/**
	 * Saving needs both a playlist and a non-empty file name. Without them the status becomes
	 * ERROR_SAVING and an error goes out with the file name as given; with them a successful write
	 * leads to SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist (Playlist playlist, String fileName){
		if (playlist != null && fileName != null && !"".equals (fileName)){
			setStatus (PlaylistStatus.SAVING);
			
			playlistStore = new PlaylistStore (playlist);
			
			if (playlistStore != null){
				try{
                    playlistStore.save (this, fileName);
					setStatus (PlaylistStatus.SAVED);
					
                    Intent playlistSavedIntent = new Intent ();
					
					playlistSavedIntent.setAction ("com.dratefen.app.azulao.Audio155440.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory (Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra ("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", fileName);
					
					sendBroadcast (playlistSavedIntent);
                }
				catch (IOException e){
					e.printStackTrace ();
                    setStatus (PlaylistStatus.ERROR_SAVING);
					broadcastError (fileName, null);
				}
			}
        }
		else{
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (fileName, null);
		}
	}
	
	/**
	 * Uses commit, which writes synchronously, so another component calling readStatus right after
	 * sees this value.
	 */
	private void setStatus (PlaylistStatus status){
		this.status = status;
		
        SharedPreferences statusStore = getSharedPreferences ("com.dratefen.app.azulao.Audio155440.PlaylistManager", Context.MODE_PRIVATE);
		
		if (statusStore != null){
			SharedPreferences.Editor editor = statusStore.edit ();
			
			if (editor != null){
                editor.putString ("STATUS", status.name ());
                editor.commit ();
            }
        }
	}
	
	
	/**
	 * Receivers learn the cause from the status extra; the file name and playlist id are added
	 * only when non-null, so load errors carry the file and expand errors the id.
	 */
	private void broadcastError (String fileName, String playlistId){
		Intent playlistManagerErrorIntent = new Intent ();
		
		playlistManagerErrorIntent.setAction ("com.dratefen.app.azulao.Audio155440.PlaylistManager.broadcast.ERROR");
		playlistManagerErrorIntent.addCategory (Intent.CATEGORY_DEFAULT);
		playlistManagerErrorIntent.putExtra ("com.dratefen.app.azulao.PlaylistManager.extra.STATUS", status.name ());
		
		if (fileName != null){
			playlistManagerErrorIntent.putExtra ("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", fileName);
        }
		
		if (playlistId != null){
			playlistManagerErrorIntent.putExtra ("com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
		
		sendBroadcast (playlistManagerErrorIntent);
	}
	
	
	/**
	 * All three helpers read the persisted status, so they can be called without access to the
	 * service and reflect the last status even after it stopped.
	 */
	static boolean isExpanding (ContextWrapper service){
		return (readStatus (service) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper service){
		PlaylistStatus status = readStatus (service);
		return (( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ));
    }
	
	static boolean isSavingOrExpanding (ContextWrapper service){
		PlaylistStatus status = readStatus (service);
		return (( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ));
    }
	
	
	@Override
	public void onCreate (){
		super.onCreate ();
	}
	
	@Override
	public void onDestroy (){
		// An ongoing save is allowed to complete; otherwise a pending or running store is marked
		// cancelled, and any active expander is cancelled, so the worker notices when it checks.
		if (status != PlaylistStatus.SAVING){
			if (playlistStore != null && ( playlistStore.isPending () || playlistStore.isRunning () )){
                playlistStore.state = TaskState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && ( playlistExpander.isRunning () || playlistExpander.isPending () )){
			playlistExpander.cancel ();
		}
		
		super.onDestroy ();
	}
	
	@Override
	protected void onHandleIntent (Intent intent){
		final String action;
        final Playlist playlist;
        final Intent playlistLoadedIntent, playlistNotLoadedIntent, playlistExpandedIntent;
        final String fileName;
        final String currentPlaylistId;
        
		if (intent == null){
			return;
        }
		
		action = intent.getAction ();
		
		if ("com.dratefen.app.azulao.Audio155440.PlaylistManager.action.LOAD".equals (action)){
			setStatus (PlaylistStatus.LOADING);
			
			fileName = intent.getStringExtra ("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
			// With no extra the limit is 86,400,000 ms, which is 24 hours.
			final long maxPlaylistStaleness = intent.getLongExtra ("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS",
			                                                       86400000L);
			
			if (fileName != null && !"".equals (fileName)){
				playlist = loadPlaylist (fileName, maxPlaylistStaleness);
				
                // A store cancelled during the load also counts as cancelled.
                if (cancelled || ( playlistStore != null && playlistStore.isCancelled () ) || ( playlistExpander != null && playlistExpander.isCancelled () )){
					setStatus (PlaylistStatus.CANCELLED_LOADING);
					broadcastError (fileName, null);
                }
				else if (playlist != null){
					if (playlist != null){
                        playlistLoadedIntent = new Intent ();
						
                        playlistLoadedIntent.setAction ("com.dratefen.app.azulao.Audio155440.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
						
                        // Assigned before sending, so receivers that call getPlaylist see the
                        // loaded playlist.
                        currentPlaylist = playlist;
						
						playlistLoadedIntent.putExtra ("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", fileName);
						
						sendBroadcast (playlistLoadedIntent);
                    }
				}
                else{
					playlistNotLoadedIntent = new Intent ();
					
					playlistNotLoadedIntent.setAction ("com.dratefen.app.azulao.Audio155440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
					// Carries the reason set by loadPlaylist: NOT_FOUND, STALE or ERROR_LOADING,
					// or FRESH if reading returned null.
					playlistNotLoadedIntent.putExtra ("com.dratefen.app.azulao.PlaylistManager.extra.STATUS", status.name ());
					playlistNotLoadedIntent.putExtra ("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", fileName);
					
					sendBroadcast (playlistNotLoadedIntent);
                }
			}
            else{
				// A null or empty file name fails here before any store is created.
				setStatus (PlaylistStatus.ERROR_LOADING);
				broadcastError (fileName, null);
            }
		}
        else if ("com.dratefen.app.azulao.Audio155440.PlaylistManager.action.EXPAND".equals (action)){
			setStatus (PlaylistStatus.EXPANDING);
			
            // Its id and name seed the expander, and its id goes into any error broadcast.
            Playlist workingPlaylist = currentPlaylist;
            
			if (workingPlaylist != null){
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
                
				// Absent ids become 0, which getStringArray cannot resolve and throws for, so all
				// four must be supplied.
				filesResourceId = intent.getIntExtra ("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResourceId = intent.getIntExtra ("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResourceId = intent.getIntExtra ("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResourceId = intent.getIntExtra ("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				fileName = intent.getStringExtra ("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
				
                // Only the empty string is rejected here; a null name with SAVE_AFTER_EXPANDING
                // set still calls savePlaylist, which then reports ERROR_SAVING.
                saveAfterExpanding = ( !"".equals (fileName) ) &&
						intent.getBooleanExtra ("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
                // If CANCEL was already seen, no expander is built and the check below reports
                // CANCELLED_EXPANDING.
                if (cancelled){
					playlist = null;
                }
                else if (workingPlaylist != null){
					resources = getResources ();
					
                    if (resources != null){
						playlistExpander = new PlaylistExpander (workingPlaylist.getId (), workingPlaylist.getName ());
						
                        if (playlistExpander != null){
							items = resources.getStringArray (filesResourceId);
							titles = resources.getStringArray (titlesResourceId);
							descriptions = resources.getStringArray (descriptionsResourceId);
							trackTypes = resources.getStringArray (trackTypesResourceId);
							
                            playlist = playlistExpander
									         .addTracks (items, titles, descriptions, trackTypes)
									         .build ();
                        }
						else{
							playlist = null;
                        }
                    }
					else{
						playlist = null;
                    }
                }
				else{
					playlist = null;
                }
				
                // Checked before the result, so a playlist built while a cancel arrived is dropped
                // and reported as CANCELLED_EXPANDING.
                if (cancelled || ( (playlistExpander != null) && playlistExpander.isCancelled () )){
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, currentPlaylistId);
                }
				else if (playlist != null){
					setStatus (PlaylistStatus.EXPANDED);
					
					if (playlist != null){
						playlistExpandedIntent = new Intent ();
						
						playlistExpandedIntent.setAction ("com.dratefen.app.azulao.Audio155440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory (Intent.CATEGORY_DEFAULT);
						
						// Replaced before the broadcast, so a receiver calling getPlaylist gets
						// the expanded playlist.
						currentPlaylist = playlist;
						
						playlistExpandedIntent.putExtra ("com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID", playlist.getId ());
						
						sendBroadcast (playlistExpandedIntent);
                    }
					
					if (saveAfterExpanding){
						// Comes after EXPANDED is set and broadcast, so a failed save only moves
						// the status on to ERROR_SAVING.
						savePlaylist (playlist, fileName);
                    }
                }
				else{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, currentPlaylistId);
                }
			}
            else{
				playlist = null;
				setStatus (PlaylistStatus.ERROR_EXPANDING);
				// With no current playlist, the error carries neither a file name nor an id.
				broadcastError (null, null);
            }
		}
        else if ("com.dratefen.app.azulao.Audio155440.PlaylistManager.action.SAVE".equals (action)){
			// Set before the call so the status reads SAVING even when savePlaylist rejects its
			// input at once.
			setStatus (PlaylistStatus.SAVING);
			savePlaylist (currentPlaylist, intent.getStringExtra ("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME"));
		}
        else if ("com.dratefen.app.azulao.Audio155440.PlaylistManager.action.CANCEL".equals (action)){
			// Cancellation is handled in onStartCommand.
        }
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId){
		if (intent != null){
			if ("com.dratefen.app.azulao.Audio155440.PlaylistManager.action.CANCEL".equals (intent.getAction ())){
				cancelled = true;
				
				if (playlistStore != null){
					playlistStore.state = TaskState.CANCELLED;
				}
				
				if (playlistExpander != null){
					playlistExpander.cancel ();
				}
				
				// Stops the whole service, not just this request, so onDestroy's cancellation also
				// runs.
				this.stopSelf ();
			}
		}
		
		return super.onStartCommand (intent, flags, startId);
	}

}
