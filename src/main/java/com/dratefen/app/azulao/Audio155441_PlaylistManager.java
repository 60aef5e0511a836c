/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread, and reports each outcome with a broadcast in this class's own action namespace. Each
 * step records a PlaylistStatus in the status field and in a private SharedPreferences file, so
 * other components can poll it through readStatus and the static is… helpers while work runs. The
 * static currentPlaylist holds the playlist that was loaded or expanded; EXPAND uses it as its
 * source and SAVE writes it out. An EXPAND or SAVE therefore has something to work on only after a
 * LOAD, an earlier EXPAND or setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand on
 * the main thread, which raises flags that the worker checks after each load or expand.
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

/**
 * An {@link IntentService} subclass for handling asynchronous
 * playlist loading, expanding and saving requests in a separate thread.
 */
public class Audio155441_PlaylistManager
        extends IntentService {
    /**
     * Static, so every instance of this service class shares it and it survives the service being
     * destroyed. It is written on the worker thread and read by other code through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the last value passed to setStatus. onDestroy reads it to decide whether to cancel the
     * store, and the error and not-loaded broadcasts send its name; volatile because the main
     * thread reads what the worker writes.
     */
    private volatile PlaylistStatus status;
    /**
     * playlistStore and playlistExpander keep the task in use, or the one used last, so that
     * onStartCommand and onDestroy on the main thread can cancel it.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set by CANCEL and never cleared, so for the rest of this instance's life a LOAD with a file
     * name reports CANCELLED_LOADING and an EXPAND with a current playlist reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Audio155441_PlaylistManager() {
        super("Audio155441_PlaylistManager");
        // Set only in memory here; nothing is written to preferences until the first setStatus, so
        // readStatus keeps returning whatever an earlier run stored.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the stored copy is within maxAge; otherwise it returns null and
     * leaves the outcome in status (STALE, NOT_FOUND or ERROR_LOADING). A store that is cancelled
     * or has failed sets no status here, so the caller's LOADING stays in place.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        this.playlistStore = new PlaylistStore();
        if (this.playlistStore != null) {
            try {
                // now is read before load, so the time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, fileName);

                if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
                } else {
                    long age = now - this.playlistStore.timestamp;

                    // A maxAge of zero or less turns the age check off. With the default
                    // 86,400,000 ms, a file stamped one hour ago gives an age of 3,600,000 and is
                    // fresh, and one stamped 25 hours ago is stale. A timestamp later than now
                    // gives a negative age and is also stale.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // FRESH is set only after readPlaylist returns, so an IOException while
                        // reading ends in ERROR_LOADING instead.
                        playlist = this.playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to map a missing file to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dratefen.app.azulao.Audio155441.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success, broadcasts PLAYLIST_SAVED with the file name. A null playlist, a null or empty
     * file name, or an IOException falls through to ERROR_SAVING and an ERROR broadcast that
     * carries the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                &&
                (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Keeping the new store in the field lets a CANCEL reach this save; onDestroy leaves
            // it alone while status is SAVING.
            this.playlistStore = new PlaylistStore(playlist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                this.playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.dratefen.app.azulao.Audio155441.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // The early return keeps the success path away from the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then persists the name with commit(), which writes synchronously,
     * so the value is stored before any broadcast sent after this call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences("com.dratefen.app.azulao.Audio155441.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status name from the field, so callers set the error status first. The file name
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dratefen.app.azulao.Audio155441.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null) {
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a reference to a running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the store is not marked cancelled. Otherwise a pending or running
        // store is cancelled.
        if (this.status != PlaylistStatus.SAVING
                &&
                this.playlistStore != null) {
            if (this.playlistStore.isPending()
                    ||
                    this.playlistStore.isRunning())
                this.playlistStore.state = TaskState.CANCELLED;
        }

        // The expander is cancelled whenever it is pending or running, whatever the status, unlike
        // the store above.
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending()
                    ||
                    this.playlistExpander.isRunning())
                this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread, so LOAD, EXPAND and SAVE requests are
     * handled one at a time in arrival order and never overlap on the fields above.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dratefen.app.azulao.Audio155441.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
                // When the extra is missing, maxAge is 24 * 3600 * 1000 = 86,400,000 ms, which
                // fits in an int.
                final long maxAge = intent.getLongExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);

                if (fileName != null
                        &&
                        !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked after the load finishes, so it wins even when a
                    // playlist was read, and currentPlaylist then stays unchanged.
                    // playlistExpander may still hold the expander of an earlier EXPAND on this
                    // instance, and its cancelled state also turns this load into
                    // CANCELLED_LOADING.
                    if (this.cancelled
                            ||
                            (this.playlistStore != null && this.playlistStore.isCancelled())
                            ||
                            (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.dratefen.app.azulao.Audio155441.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null; the STATUS extra carries
                        // whatever status it left, for example STALE or NOT_FOUND.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction("com.dratefen.app.azulao.Audio155441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS", this.status.name());
                        playlistNotLoadedIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    // A null or empty file name is rejected before any store is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.dratefen.app.azulao.Audio155441.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist;
                Resources resources;
                // Read once so that the whole expansion uses the same source, even if
                // setCurrentPlaylist replaces the static field meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.getId();

                    // Each id is 0 when its extra is missing. Resources.getStringArray throws
                    // Resources.NotFoundException for an id that names no array resource, so
                    // callers pass all four.
                    final int filesResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String fileName = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing file name with the flag set still
                    // yields true; savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL that arrived before this intent ran stops the work before any
                    // expander is built.
                    if (this.cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.getId());
                        return;
                    } else if (sourcePlaylist != null
                            &&
                            (resources = getResources()) != null
                            &&
                            (this.playlistExpander = new PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getName())) != null) {
                        // The expander is already in the field at this point, so a CANCEL or
                        // onDestroy on the main thread can cancel it while tracks are added or
                        // built.
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        playlist = this.playlistExpander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    } else
                        playlist = null;

                    // A cancelled expander outranks a built playlist: the result is
                    // CANCELLED_EXPANDING and currentPlaylist stays unchanged.
                    if (this.playlistExpander == null
                            ||
                            !this.playlistExpander.isCancelled()) {
                        if (playlist != null) {
                            // EXPANDED is persisted and broadcast before any save, so receivers
                            // learn of the expansion even if the save that follows fails.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction("com.dratefen.app.azulao.Audio155441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                playlistExpandedIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                                sendBroadcast(playlistExpandedIntent);
                            }

                            if (saveAfterExpanding) {
                                // Saved directly on this worker thread rather than through a new SAVE intent.
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dratefen.app.azulao.Audio155441.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING with
                // the given file name.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME"));
            } else if ("com.dratefen.app.azulao.Audio155441.PlaylistManager.action.CANCEL".equals(action)) {
                // See onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the worker reaches it, so a CANCEL
     * takes effect at once on the live store and expander. super.onStartCommand still queues the
     * CANCEL for onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dratefen.app.azulao.Audio155441.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null)
                    this.playlistStore.state = TaskState.CANCELLED;
                if (this.playlistExpander != null)
                    this.playlistExpander.cancel();
                // stopSelf() without a start id stops the service even if other intents are still
                // queued, which leads to onDestroy.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
