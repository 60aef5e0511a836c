/*
 * Runs playlist loading, expanding and saving as queued background requests. It reports each
 * outcome by broadcast and records progress in a private SharedPreferences file. onHandleIntent
 * takes one request at a time on the IntentService worker thread. Load reads a file through
 * PlaylistStore and checks its age. Expand builds a larger playlist from string-array resources
 * through PlaylistExpander. Save writes the shared playlist back out. The static current playlist
 * passes data between requests: expand and save read it, and successful loads and expands replace
 * it. Cancel requests are caught earlier, in onStartCommand, which sets flags that the worker
 * thread checks after each step.
 */
package com.dratefen.app.azulao;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio155435_PlaylistManager extends IntentService {
    /**
     * Key under which setStatus writes the status enum name and readStatus reads it back.
     */
    private static final String KEY_STATUS = "STATUS";

    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.dratefen.app.azulao.Audio155435.PlaylistManager";

    private static final String ACTION_LOAD_PLAYLIST = "com.dratefen.app.azulao.Audio155435.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.dratefen.app.azulao.Audio155435.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.dratefen.app.azulao.Audio155435.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dratefen.app.azulao.Audio155435.PlaylistManager.action.CANCEL";

    private static final String ERROR_BROADCAST = "com.dratefen.app.azulao.Audio155435.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.dratefen.app.azulao.Audio155435.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_BROADCAST = "com.dratefen.app.azulao.Audio155435.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.dratefen.app.azulao.Audio155435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.dratefen.app.azulao.Audio155435.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.dratefen.app.azulao.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.dratefen.app.azulao.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Age limit used when a load request carries no max-age extra: 86,400,000 ms, which is 24
     * hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives each request and is seen by every caller in the process. This class
     * writes it after a successful load or expand, and outside code can set it through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * reads and writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class clears the flag. After one cancel, later load or expand requests
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Holds the task of the current request so that a cancel or destroy on the main thread can
     * reach it. Each load or save puts a new store here.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander playlistExpander;

    public Audio155435_PlaylistManager() {
        super("Audio155435_PlaylistManager");
    }

    /**
     * Like the two checks below, this reads the persisted status rather than the instance field.
     * It therefore works from any component that has a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences are missing or hold no status. A stored string that
     * names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The status name tells receivers which failure happened. The filename and playlist id extras
     * are added only when non-null, so each caller passes the one that identifies its request.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Returns null for stale, missing, unreadable, failed or cancelled files. Only the first four
     * set a status; a cancelled load leaves the status the caller set.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before reading, so time spent in load does not count
                // toward the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();

                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: with the default limit of 86,400,000 ms, a file stamped 90,000,000
                    // ms before now gives deltaTime 90,000,000. That exceeds the limit, so the
                    // result is STALE.
                    long deltaTime = currentTimeMillis - playlistStore.timestamp;
                    // A limit of zero or below turns the age check off. A negative deltaTime,
                    // meaning a timestamp later than now, counts as stale.
                    if (maxAgeMillis <= 0L || (deltaTime >= 0L && deltaTime <= maxAgeMillis)) {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come before the
                // general one for NOT_FOUND to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Three inputs end in ERROR_SAVING and an error broadcast: a null playlist, a null or empty
     * filename, or an IOException from save. Success sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so that a cancel arriving during the save can mark it. onDestroy
            // leaves it alone while the status is SAVING.
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    // If the IOException is not thrown
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_BROADCAST);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        // Reached from both the rejected-argument branch and the IOException catch. A null
        // filename is simply left out of the error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit writes synchronously, so the new status is on disk before any broadcast
                // that follows. A receiver that calls readStatus then sees it.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The IntentService queue runs one request at a time, so load, expand and save never overlap
     * within this service. A cancel intent also arrives here after onStartCommand and does
     * nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is committed first, so isLoadingOrExpanding reports the request while
                // the file is being read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested before the result. A playlist that was read before
                    // the cancel arrived is still dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // This branch covers STALE, NOT_FOUND and ERROR_LOADING results. The
                        // status extra tells the receiver which one occurred.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist already set by a load or by setCurrentPlaylist.
                // Without one, the request ends as ERROR_EXPANDING with no id.
                Playlist initialPlaylist = Audio155435_PlaylistManager.getCurrentPlaylist();
                Playlist playlist = null;

                if (initialPlaylist != null) {
                    String initialPlaylistId = initialPlaylist.getId();

                    // All four resource ids must be supplied. A missing one defaults to 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For a null filename the empty-string test passes, so the flag follows the
                    // extra alone. savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.getId());
                        return;
                    } else if (initialPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new PlaylistExpander(initialPlaylist.getId(), initialPlaylist.getName());
                            if (playlistExpander != null) {
                                String[] mp3FileNames = res.getStringArray(filesResId);
                                String[] mp3TrackTitles = res.getStringArray(titlesResId);
                                String[] mp3TrackDescriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Keeps the existing tracks, position, repeat mode and play
                                // order, then appends the new tracks.
                                playlist = playlistExpander.withTracks(initialPlaylist.getTracks())
                                        .setCurrentIndex(initialPlaylist.getCurrentIndex())
                                        .setRepeatMode(initialPlaylist.getRepeatMode())
                                        .setPlayOrder(initialPlaylist.getPlayOrder())
                                        .addTracks(mp3FileNames, mp3TrackTitles, mp3TrackDescriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel during building is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs in the same request after the expanded broadcast. The
                        // status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = Audio155435_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is currently shared. If none has been loaded or set, it
                // is null and the request ends as ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
                ;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. This lets a cancel reach the work in
     * progress instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stop the service immediately
                stopSelf();
            }
        }

        // The cancel intent still goes to the superclass, which queues it for onHandleIntent,
        // where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The store is left alone while the status is SAVING, so the file write can finish. The
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) { // do not cancel if saving
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = TaskState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }
}
