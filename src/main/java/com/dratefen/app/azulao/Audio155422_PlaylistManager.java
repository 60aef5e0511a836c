/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. It is driven
 * by LOAD, EXPAND, SAVE and CANCEL action intents and reports each outcome by broadcast. A loaded
 * or expanded playlist is kept in a static field that other code in the process reads through
 * getCurrentPlaylist, and EXPAND needs that field to be set already. Each status change goes both
 * to a volatile field and to a private SharedPreferences file, so the static readStatus helpers
 * can check progress without a service instance. CANCEL is handled in onStartCommand on the main
 * thread; it flips volatile state that the worker checks after loading or expanding.
 */
package com.dratefen.app.azulao;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio155422_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance in the process. It is replaced only by a successful load or expand,
     * or by setCurrentPlaylist, and is left unchanged on failure or cancellation.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * read or cancel them while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStore fileStore;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never reset in this class, so once true it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when the file loads without being cancelled or failing and
     * is not too old. Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND
     * or ERROR_LOADING. If the store reports a cancel or failure without throwing, the status
     * stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        fileStore = new PlaylistStore();

        if ( fileStore != null ) {
            try {
                // now is sampled before load, so the time spent reading the file is not counted in
                // the playlist's age.
                long now = System.currentTimeMillis();
                fileStore.load(this, fileName);
                if ( !fileStore.isCancelled() && !fileStore.hasFailed() ) {
                    long playlistAge = now - fileStore.timestamp;
                    // A maxAgeMillis of zero or less turns the check off. With the default of
                    // 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE. A timestamp later
                    // than now gives a negative age and is also STALE.
                    if ( maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis) ) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch ( FileNotFoundException fnfe ) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch ( IOException ie ) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, not the instance field, so any Context in the app can check
     * progress whether or not the service is running. With nothing stored, it answers UNKNOWN.
     * valueOf needs the stored text to be a constant name, which is what setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = ctxWrapper.getSharedPreferences("com.dratefen.app.azulao.Audio155422.PlaylistManager", MODE_PRIVATE);
        if ( pref != null && pref.contains("STATUS") ) {
            String sStatus = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sStatus);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only when it gets a playlist and a non-empty file name. Any other input, or an
     * IOException from the store, ends in ERROR_SAVING and an ERROR broadcast that carries the
     * file name when there is one. On success it sets SAVED and broadcasts PLAYLIST_SAVED with the
     * file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if ( playlist != null && fileName != null && !"".equals(fileName) ) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing fileStore here means a CANCEL that arrives during the save marks this
            // save's store.
            fileStore = new PlaylistStore(playlist);

            if ( fileStore == null ) {
                return;
            }
            try {
                fileStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.dratefen.app.azulao.Audio155422.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
                return;
            }
            catch ( IOException fnfe ) {
                fnfe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field that broadcastError and onDestroy read, then commits to preferences
     * synchronously, so readStatus sees the new value once this returns. commit blocks until the
     * value is written; every caller runs inside onHandleIntent on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences pref = getSharedPreferences("com.dratefen.app.azulao.Audio155422.PlaylistManager", MODE_PRIVATE);
        if ( pref != null ) {
            SharedPreferences.Editor pEdit = pref.edit();
            if ( pEdit != null ) {
                pEdit.putString("STATUS", status.name());
                pEdit.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the field at call time, so each caller sets the status first.
     * The file name and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.dratefen.app.azulao.Audio155422.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS", status.name());
        if ( fileName != null ) {
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", fileName);
        }
        if ( playlistId != null ) {
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Each of these helpers reads the persisted status through readStatus, so the answer reflects
     * the last committed step even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name passed to super names the worker thread that IntentService creates.
     */
    public Audio155422_PlaylistManager() {
        super("Audio155422_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * While status is SAVING the store is left alone, so a save in progress is not marked
     * cancelled. An expander that is pending or running is cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel the fileStore:
        if ( status != PlaylistStatus.SAVING && fileStore != null &&
             (fileStore.isPending() || fileStore.isRunning()) ) {
            fileStore.state = TaskState.CANCELLED;
        }
        // Cancel the expander:
        if ( expander != null && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if ( intent != null ) {

            final String action = intent.getAction();

            // A LOAD with a missing or empty file name fails at once with ERROR_LOADING. Otherwise
            // cancellation is checked first. A loaded playlist becomes the current one and
            // PLAYLIST_LOADED is sent, with status left at FRESH. A null result sends
            // PLAYLIST_NOT_LOADED with whatever status loadPlaylist left.
            if ( "com.dratefen.app.azulao.Audio155422.PlaylistManager.action.LOAD".equals(action) ) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day. The product
                // fits in an int before it widens to long.
                long maxAgeMillis = intent.getLongExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000 );

                Playlist playlist = null;
                if ( fileName == null || "".equals(fileName) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Cancellation wins over a loaded result, so a playlist read before CANCEL
                    // arrived is not made current.
                    if ( cancelled
                         || ((fileStore != null && fileStore.isCancelled())
                             || (expander != null && expander.isCancelled()) )) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if ( playlist != null ) {
                        // ok
                        if ( playlist != null ) {
                            final Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("com.dratefen.app.azulao.Audio155422.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio155422_PlaylistManager.currentPlaylist = playlist;
                            intentBroadcast.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(intentBroadcast);
                        }
                    }
                    else {
                        final Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction("com.dratefen.app.azulao.Audio155422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS", status.name());
                        intentBroadcast.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(intentBroadcast);
                    }
                }
            }
            else if ( "com.dratefen.app.azulao.Audio155422.PlaylistManager.action.EXPAND".equals(action) ) {
                // EXPAND works on the current playlist from an earlier load or expand. Without
                // one, it fails with ERROR_EXPANDING and an ERROR broadcast that has no ids.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist current = Audio155422_PlaylistManager.currentPlaylist;
                // The id is captured before expanding, so error broadcasts after a failed or
                // cancelled build still name the original playlist.
                final String playlistId = (current != null ? current.getId() : null);

                if ( current == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // Four string-array resource ids supply the new tracks, and each defaults to 0
                    // when its extra is missing.
                    final int filesResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
                    // save needs the SAVE_AFTER_EXPANDING flag and a file name that is not empty.
                    // A null name is left to savePlaylist, which reports ERROR_SAVING for it.
                    final boolean save = (!"".equals(fileName) &&
                            intent.getBooleanExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL received before this point ends the request with
                    // CANCELLED_EXPANDING before any resources are read.
                    if ( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.getId());
                        return;
                    }
                    else if ( current != null ) { // parameters OK, do it:

                        Resources res = getResources();
                        if ( res == null ) {
                            // ERROR
                        }
                        else {
                            // The expander is stored in the field before building, so
                            // onStartCommand or onDestroy can cancel it mid-build.
                            expander = new PlaylistExpander(current.getId(), current.getName());
                            if ( expander != null ) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descrResId);
                                final String[] trackTypes = res.getStringArray(trResId);

                                // The new playlist keeps the current id and name and copies the
                                // tracks, current index, repeat mode and play order. It then
                                // appends the tracks from the four arrays.
                                playlist = expander
                                                .withTracks(current.getTracks())
                                                .setCurrentIndex(current.getCurrentIndex())
                                                .setRepeatMode(current.getRepeatMode())
                                                .setPlayOrder(current.getPlayOrder())
                                                .addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // An expander cancellation wins over a built result, so the current playlist
                    // is not replaced.
                    if ( expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if ( playlist != null ) {
                        // ok
                        setStatus(PlaylistStatus.EXPANDED);
                        if ( playlist != null ) {
                            final Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("com.dratefen.app.azulao.Audio155422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the expanded one.
                            Audio155422_PlaylistManager.currentPlaylist = playlist;
                            intentBroadcast.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(intentBroadcast);
                        }
                        // The save runs after the EXPANDED broadcast. Listeners may therefore get
                        // PLAYLIST_EXPANDED followed by PLAYLIST_SAVED, or by an ERROR broadcast
                        // with ERROR_SAVING.
                        if ( save ) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if ( "com.dratefen.app.azulao.Audio155422.PlaylistManager.action.SAVE".equals(action) ) {
                // SAVE writes whatever playlist is current. savePlaylist sets SAVING again and
                // handles a null playlist or a missing name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio155422_PlaylistManager.currentPlaylist,
                        intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME"));
            }
            else if ( "com.dratefen.app.azulao.Audio155422.PlaylistManager.action.CANCEL".equals(action) ) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
     * request is still being handled. It sets the flag the worker checks, marks the store and
     * expander cancelled, and calls stopSelf. The intent is still handed to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( "com.dratefen.app.azulao.Audio155422.PlaylistManager.action.CANCEL".equals(action) ) {
                cancelled = true;
                if ( fileStore != null ) {
                    fileStore.state = TaskState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
