package com.dratefen.app.azulao;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current playlist on a worker thread.
 * Supports the LOAD, EXPAND, SAVE and CANCEL actions. Results are reported as broadcasts
 * and the last status is kept in shared preferences.
 *
 * See the individual methods onHandleIntent() and onStartCommand() for more information
 * regarding the playlist operations supported by this class.
 */
public class Audio155431_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND set it; EXPAND and SAVE read
	 * it.
	 */
	private static Playlist currentPlaylist;	
	private volatile PlaylistStore store; // simultaneously created and cancelled by different threads
	private volatile PlaylistExpander expander; // simultaneously created and cancelled by different threads
	private volatile boolean cancelled; // simultaneously set and read by different threads
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // last status, also sent with broadcasts

	public Audio155431_PlaylistManager() {
		super("Audio155431_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the store is cancelled or fails to open, or on STALE, NOT_FOUND or
	 * ERROR_LOADING. In the first case the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist playlist = null;
		store = new PlaylistStore();
		if (store != null) {
			try { 
				long localtime = System.currentTimeMillis();
				store.load(this, filename);
				if (store.isCancelled() || store.hasFailed()) {
					// do nothing
				}
				else {
					// Age is measured from the read time taken before load. Example: with the
					// default 86,400,000 ms, a file stamped 25 hours earlier gives diff
					// 90,000,000, which is larger, so it is STALE.
					long diff = localtime - store.timestamp;					
					// A max age of zero or less turns the age check off. A timestamp in the future
					// (diff < 0) counts as stale.
					if (max_age_millisecs > 0 && 
						(diff < 0 || diff > max_age_millisecs)) {
						// playlist is stale
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// load the playlist
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readSavedStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name is per class, so this manager's status is kept apart from the
		// other manager's.
		SharedPreferences prefs = c.getSharedPreferences("com.dratefen.app.azulao.Audio155431.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// A stored name that matches no constant makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename fails before any store is created. With a null filename the
		// error broadcast carries no FILENAME extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again here because the EXPAND path arrives without the SAVE action. onDestroy reads
		// SAVING to spare the running write.
		setStatus(PlaylistStatus.SAVING);
		store = new PlaylistStore(playlist);
		if (store != null) {
			try { 
				// The field is replaced first so that CANCEL and onDestroy reach the store that is
				// writing.
				store.save(this, filename); // blocks
				setStatus(PlaylistStatus.SAVED);

				// Notify how the save attempt turned out
				Intent intent = new Intent();
				intent.setAction("com.dratefen.app.azulao.Audio155431.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}	

	/**
	 * The field is updated before the preference so that broadcastError sends the new status.
	 * commit() writes synchronously, so the static is* helpers see the change at once.
	 */
	private void setStatus(PlaylistStatus itsstatus) {
		status = itsstatus;
		SharedPreferences prefs = getSharedPreferences("com.dratefen.app.azulao.Audio155431.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", itsstatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistid) {
		Intent intent = new Intent();
		intent.setAction("com.dratefen.app.azulao.Audio155431.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistid != null) {
			intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID", playlistid);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a service
	 * instance. A status left by a killed process stays in place until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (readSavedStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readSavedStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readSavedStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel tasks if they haven't yet completed
		if (status != PlaylistStatus.SAVING) {
			// The store is left alone while SAVING, so destroying the service does not cancel a
			// write in progress; only CANCEL reaches it.
			if (store != null && (store.isPending() || store.isRunning())) 
				store.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) 
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is 
	 * processed at a time.
	 * 
	 * Handles the following actions:
	 *  
	 *   LOAD: Loads the playlist from the file named by the FILENAME extra, unless it is
	 *   older than the MAX_AGE_MILLISECS extra (one day by default). Sends a
	 *   PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, or an ERROR broadcast if the
	 *   filename is missing or the load was cancelled.
	 *   
	 *   EXPAND: Expands the current playlist with the track details read from the
	 *   string-array resources given by the *_RES_ID extras. Sends a PLAYLIST_EXPANDED
	 *   broadcast and, if SAVE_AFTER_EXPANDING is set, saves the result; otherwise an
	 *   ERROR broadcast is sent.
	 *   
	 *   SAVE: Saves the current playlist to the file named by the FILENAME extra and
	 *   sends a PLAYLIST_SAVED or ERROR broadcast.
	 *   
	 *   CANCEL does nothing here; it is handled in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent == null) return;
		
		String action = intent.getAction();
		if ("com.dratefen.app.azulao.Audio155431.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
			// The default is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
			long max_age_milisecs = intent.getLongExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// attempt to load the specified playlist
			Playlist playlist = loadPlaylist(filename, max_age_milisecs); // blocks the thread
			
			// Cancellation is checked before the result, so a cancelled load reports
			// CANCELLED_LOADING even if a playlist was read. The cancelled flag and the last
			// expander are never reset on this instance, so once either is cancelled every later
			// LOAD here reports cancelled too.
			if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) { 
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) { // playlist is fresh
				if (playlist != null) {
					// Store the playlist in app memory for later use
					Intent played = new Intent();
					played.setAction("com.dratefen.app.azulao.Audio155431.PlaylistManager.broadcast.PLAYLIST_LOADED");
					played.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					played.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(played);
				}
			} 
			else { 	// couldn't load the internal playlist
				Intent msg = new Intent();
				msg.setAction("com.dratefen.app.azulao.Audio155431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS tells the receiver why nothing was loaded: STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING after a failed or cancelled open.
				msg.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS", status.name());
				msg.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(msg);
			}
		}
		else if ("com.dratefen.app.azulao.Audio155431.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on a local copy, so a concurrent setCurrentPlaylist cannot swap the playlist
			// mid-expansion.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistid = playlist.getId();
			// A missing extra leaves id 0, for which getStringArray throws
			// Resources.NotFoundException, and nothing here catches it.
			int fileresid = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesresid = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descresid = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesresid = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off. A null filename still reads the flag, and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean write = (!"".equals(filename)) ? 
					intent.getBooleanExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
	        
			Playlist expanded = null;
			
			// Expand the current playlist with the track details from the given resources
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.getId());
				return;
			}
			else if (playlist != null) {
				Resources r = getResources();
				if (r != null) {
					expander = new PlaylistExpander(playlist.getId(), playlist.getName());
					if (expander != null) {
						String[] files = r.getStringArray(fileresid);
						String[] titles = r.getStringArray(titlesresid);
						String[] descriptions = r.getStringArray(descresid);
						String[] types = r.getStringArray(typesresid);
						expanded = expander
							.withTracks(playlist.getTracks())
							.addTracks(files, titles, descriptions, types)
							.build(); // blocks
					}
				}
			}
			
			if (expander != null && expander.isCancelled()) { // check if the expansion was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistid);
			}
			else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// Notify how the expand attempt turned out
				if (expanded != null) {
					Intent intent2 = new Intent();
					intent2.setAction("com.dratefen.app.azulao.Audio155431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast, so receivers that call
					// getCurrentPlaylist see the expanded one.
					currentPlaylist = expanded;
					intent2.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
					sendBroadcast(intent2);
				}
				
				// Write the new playlist to storage
				if (write) {
					// The save runs on the same intent, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(expanded, filename);
				}
			}
			else { 	// couldn't expand the internal playlist
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistid);
			}
		}
		else if ("com.dratefen.app.azulao.Audio155431.PlaylistManager.action.SAVE".equals(action)) {
			// Set before validation, so a missing playlist or filename moves it straight to
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
		else if ("com.dratefen.app.azulao.Audio155431.PlaylistManager.action.CANCEL".equals(action)) {
			// handled in onStartCommand
		}
	}
	
	/**
	 * Handles requests to stop the service and interrupt any loads, saves or expands.
	 * On the CANCEL action the service is marked cancelled, running tasks are
	 * cancelled and the service stops itself.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// the worker thread is still inside a blocking load, expand or save.
		if (intent != null && "com.dratefen.app.azulao.Audio155431.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (store != null)
				store.state = TaskState.CANCELLED;
			if (expander != null) 
				expander.cancel();
			// stopSelf() without a start id stops the service even while other intents are still
			// queued.
			stopSelf(); // quit the service
		}
		// Every intent, CANCEL included, is still passed on and queued; onHandleIntent then treats
		// CANCEL as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
