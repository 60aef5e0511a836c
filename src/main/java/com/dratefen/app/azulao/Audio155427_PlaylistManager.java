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
 * An {@link IntentService} subclass for handling asynchronous stashing and retrieval
 * of {@link Playlist}s in a background thread via an intent. Intents are passed to
 * {@link #onHandleIntent(Intent)}, which works through them in a FIFO fashion on the
 * background thread.
 **/
public class Audio155427_PlaylistManager extends IntentService {
   /**
    * The status is persisted in a preferences file named after this manager class. The static
    * query methods can then read it from any context, and the other manager keeps its own separate
    * status.
    */
   private static final String SHARED_PREFERENCES =
         "com.dratefen.app.azulao.Audio155427.PlaylistManager";
   private static final String PREF_STATUS = "STATUS";

   // Intent actions.
   public static final String ACTION_EXPAND =
         "com.dratefen.app.azulao.Audio155427.PlaylistManager.action.EXPAND";
   public static final String ACTION_LOAD =
         "com.dratefen.app.azulao.Audio155427.PlaylistManager.action.LOAD";
   public static final String ACTION_SAVE =
         "com.dratefen.app.azulao.Audio155427.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL =
         "com.dratefen.app.azulao.Audio155427.PlaylistManager.action.CANCEL";

   // Intent extras.
   public static final String EXTRA_DESCRIPTIONS_RES_ID =
         "com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_FILES_RES_ID =
         "com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_FILENAME =
         "com.dratefen.app.azulao.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_MAX_AGE_MILLISECS =
         "com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_PLAYLIST_ID =
         "com.dratefen.app.azulao.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
         "com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS =
         "com.dratefen.app.azulao.PlaylistManager.extra.STATUS";
   public static final String EXTRA_TITLES_RES_ID =
         "com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID =
         "com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   // Intent broadcasts.
   private static final String BROADCAST_ERROR =
         "com.dratefen.app.azulao.Audio155427.PlaylistManager.broadcast.ERROR";
   private static final String BROADCAST_PLAYLIST_EXPANDED =
         "com.dratefen.app.azulao.Audio155427.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_LOADED =
         "com.dratefen.app.azulao.Audio155427.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED =
         "com.dratefen.app.azulao.Audio155427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED =
         "com.dratefen.app.azulao.Audio155427.PlaylistManager.broadcast.PLAYLIST_SAVED";

   /**
    * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
    * the worker thread. Being volatile, a cancel request becomes visible to the operation already
    * running.
    */
   private volatile PlaylistExpander expander;
   private volatile boolean cancelled;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile PlaylistStore store;

   /**
    * Being static, the current playlist outlives any one service instance and is shared through
    * getCurrentPlaylist and setCurrentPlaylist. Inside this class it is replaced only by a
    * successful load or expand.
    */
   private static Playlist currentPlaylist;

   public Audio155427_PlaylistManager() {
      // The name is given to the IntentService worker thread.
      super("Audio155427_PlaylistManager");
   }

   /**
    * @return the current {@link Playlist}.
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Loads the playlist with the specified filename and given maximum age in
    * milliseconds (ignored if 0 or negative).
    *
    * @param filename the name of a file containing a previously persisted {@link
    * Playlist}.
    * @param maxAgeMillisecs the maximum age of the playlist to be used.
    * @return the {@link Playlist} stored in the specified file.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
      Playlist playlist = null;
      store = new PlaylistStore();
      if (store != null) {
         // FileNotFoundException is caught before IOException because it is a subclass; the more
         // specific handler must come first or the code does not compile.
         try {
            // The clock is read before the file is opened, so age is measured from the start of
            // the load.
            long now = System.currentTimeMillis();
            store.load(this, filename);
            // If the store ends up cancelled or failed without throwing, nothing is read and null
            // is returned. A failure sets ERROR_LOADING; a cancel leaves the status to the caller.
            if (!store.isCancelled() && !store.hasFailed()) {
               long age = now - store.timestamp;
               // A limit of 0 or less disables the age check. With a limit, a timestamp in the
               // future (negative age) counts as stale. Example: a limit of 86400000 and a file
               // stamped 90000000 ms ago give STALE and a null result.
               if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                  playlist = store.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               } else {
                  setStatus(PlaylistStatus.STALE);
               }
            } else if (store.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * @param context the {@link ContextWrapper} of the controller.
    * @return the {@link PlaylistStatus} of the current playlist.
    */
   static PlaylistStatus getStatus(final ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPreferences =
            context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
         if (sharedPreferences.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(
                  sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
         }
      }
      return status;
   }

   /**
    * @param playlist the {@link Playlist} which the application should currently regard
    * as being the <em>current</em> playlist.
    */
   static void setCurrentPlaylist(final Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Saves the given {@link Playlist} instance to the specified filename.
    *
    * @param playlist the {@link Playlist} to be saved.
    * @param filename the filename to which the {@code playlist} will be saved.
    */
   private void savePlaylist(final Playlist playlist, final String filename) {
      boolean saved = false;
      // A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING plus
      // an error broadcast, as does an IOException from save.
      if ((playlist != null) && (filename != null) && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         store = new PlaylistStore(playlist);
         if (store == null) {
            return;
         }
         try {
            store.save(this, filename);
            saved = true;
            setStatus(PlaylistStatus.SAVED);
            // Broadcast the intent.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
         } catch (IOException ioe) {
            ioe.printStackTrace();
         }
      }
      if (!saved) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * @param status the {@link PlaylistStatus} to be set.
    */
   private void setStatus(final PlaylistStatus status) {
      // The field is set first because broadcastError reads it. commit() writes synchronously, so
      // a status query made right after this call already sees the new value.
      this.status = status;
      SharedPreferences sharedPreferences =
            getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null) {
            editor.putString(PREF_STATUS, status.name());
            editor.commit();
         }
      }
   }

   /**
    * Broadcasts an error intent with the current status and the given filename and
    * playlistId (if non-{@code null}) attached as extras with keys {@link
    * #EXTRA_STATUS}, {@link #EXTRA_FILENAME} (if non-{@code null}) and {@link
    * #EXTRA_PLAYLIST_ID} (if non-{@code null}), respectively.
    *
    * @param filename the filename to attach to the intent as an extra.
    * @param playlistId the playlistId to attach to the intent as an extra.
    */
   private void broadcastError(final String filename, final String playlistId) {
      // Broadcast the intent.
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // This reports the current field value, so callers set the error status before calling here.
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
    * @param context the {@link ContextWrapper} of the controller.
    * @return {@code true} iff the current playlist is being expanded.
    */
   static boolean isExpanding(final ContextWrapper context) {
      return (getStatus(context) == PlaylistStatus.EXPANDING);
   }

   /**
    * @param context the {@link ContextWrapper} of the controller.
    * @return {@code true} iff the current playlist is being either loaded or expanded.
    */
   static boolean isLoadingOrExpanding(final ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }

   /**
    * @param context the {@link ContextWrapper} of the controller.
    * @return {@code true} iff the current playlist is being either saved or expanded.
    */
   static boolean isSavingOrExpanding(final ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // A store that is saving is left to finish so the file write is not cut short; an expansion
      // is cancelled in every case.
      if (status != PlaylistStatus.SAVING) {
         if ((store != null) && (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
         }
      }
      if ((expander != null) && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         // ------------------------------------------ Load.
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, cached playlists older than 86400000 ms (24 hours) are not used.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               // Load the playlist.
               Playlist result = loadPlaylist(filename, maxAgeMillisecs);
               // Broadcast the result, or, if cancelled, an error.
               if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                  // Any cancel flag takes precedence. Even a playlist that was read is then
                  // discarded, is not made current, and is reported as CANCELLED_LOADING.
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else {
                  if (result == null) {
                     // Broadcast the intent.
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status tells the receiver why nothing was loaded, for example
                     // NOT_FOUND, STALE or ERROR_LOADING.
                     broadcast.putExtra(EXTRA_STATUS, status.name());
                     broadcast.putExtra(EXTRA_FILENAME, filename);
                     sendBroadcast(broadcast);
                  } else if (result != null) {
                     // Broadcast the intent.
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = result;
                     broadcast.putExtra(EXTRA_FILENAME, filename);
                     sendBroadcast(broadcast);
                  }
               }
            }
         // ------------------------------------------ Expand.
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The playlist is read once into a local, so a concurrent setCurrentPlaylist cannot
            // change the base playlist mid-expansion.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            } else {
               // NB: We keep the playlistId, in case the result turns out to be null.
               final String playlistId = basePlaylist.getId();
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               boolean saveAfterExpanding = !"".equals(filename) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               // Expand the playlist.
               Playlist result = null;
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, basePlaylist.getId());
                  return;
               } else if (basePlaylist != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                     expander = new PlaylistExpander(basePlaylist.getId(), basePlaylist.getName());
                     if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descrs = resources.getStringArray(descrsResId);
                        String[] types = resources.getStringArray(typesResId);
                        result = expander.withTracks(basePlaylist.getTracks())
                                         .addTracks(files, titles, descrs, types)
                                         .build();
                     }
                  }
               }
               // Cancellation is checked before the result, so a cancelled expansion is reported
               // as cancelled even if it returned a playlist.
               if ((expander != null) && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if (result == null) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               } else {
                  setStatus(PlaylistStatus.EXPANDED);
                  if (result != null) {
                     // Broadcast the intent.
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = result;
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, result.getId());
                     sendBroadcast(broadcast);
                  }
                  // The expanded broadcast goes out before saving, so receivers may then see the
                  // persisted status move to SAVING and on to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     savePlaylist(result, filename);
                  }
               }
            }
         // ------------------------------------------ Save.
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is taken when this intent is handled, not when it was sent. A save
            // queued behind a load or expand therefore writes that operation's result.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         // ------------------------------------------ Cancel.
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
         }
      }
   }

   /**
    * This runs on the main thread while onHandleIntent works through one intent at a time on the
    * worker thread. A cancel can only reach a running operation by being acted on here.
    */
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      // NB: Cancel intents are intercepted here, before they are queued, so that the
      // running load or expand operation can be flagged as cancelled and the service
      // stopped.
      if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true;
         if (store != null) {
            store.state = TaskState.CANCELLED;
         }
         if (expander != null) {
            expander.cancel();
         }
         stopSelf();
      }
      // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
      // stopSelf() without a start id stops the service even with intents still waiting.
      return super.onStartCommand(intent, flags, startId);
   }
}
