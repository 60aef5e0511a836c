/*
 * Shows a playlist of audio tracks with play, pause, stop, previous and next buttons, shuffle and
 * repeat toggles, a seek bar and time labels, and drives a separate playback service through start
 * intents plus a bound connection. The playlist is either built directly from resource arrays or
 * loaded, expanded and saved by a playlist manager service whose result broadcasts reach
 * PlaylistManagerReceiver, which installs the list and syncs it into the playback service. Service
 * state, position, title and error broadcasts reach AudioServiceReceiver, which updates the
 * buttons, seek bar and title only while the service is playing this activity's playlist. Shuffle
 * and repeat choices are stored in shared preferences and pushed to both the local and the service
 * playlist. onStart binds the services and registers the receivers, and onStop undoes both, so the
 * service fields and receivers are live only between those two calls.
 */
package com.dratefen.app.azulao;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

/**
 * The activity is also the click listener for every transport and mode button that onCreate wires
 * up, and onClick tells them apart by view id.
 */
public class Audio155434 extends SherlockListActivity implements View.OnClickListener {

   /**
    * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; id 1
    * is not used by this class.
    */
   static final int ABOUT_DIALOG = 0;

   /**
    * Id of the alert dialog that shows the trackInfo strings, which onPrepareDialog copies into
    * its views each time it is shown.
    */
   static final int PLAYLIST_INFO_DIALOG = 2;

   /**
    * Id of the indeterminate progress dialog; preparing it is what starts loading metadata for
    * gettingTrackInfo.
    */
   static final int GET_TRACK_INFO_TASK = 3;
   
   private static boolean initialFlag = true;
   
   /**
    * Shared by every instance; onCreate asks it whether the action bar should show home as up for
    * the "list" screen.
    */
   private static HomeUpHelper themeHelper = new HomeUpHelper();

   /**
    * Vertical scroll offset of the track-info dialog, read from the live scroll view in
    * onSaveInstanceState and restored from the bundle in onCreate.
    */
   int trackInfoScrollY;

   /**
    * Registered in onStart and unregistered then set to null in onStop, so null means "not
    * registered" and guards against a second registration.
    */
   private PlaylistManagerReceiver playlistManagerReceiver;
   
   /**
    * Cancelled with interruption and cleared in onStop whenever it is set.
    */
   private AudioTask trackInfoTask;

   /**
    * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog and
    * onSaveInstanceState look up its children, so it stays null until that dialog is first
    * created.
    */
   private View trackInfoView;
   
   /**
    * The trackInfo strings hold the dialog text; setTrackInfo fills them, onSaveInstanceState and
    * onCreate carry them across recreation, and onPrepareDialog hides a section whose string is
    * null or empty.
    */
   String trackInfoTitle;

   String trackInfoAlbum;

   String trackInfoArtist;

   String trackInfoYear;

   /**
    * Multi-line stream status block built from metadata in setTrackInfo, and empty when there is
    * no metadata, which hides that section.
    */
   String trackInfoShoutcast;

   String trackInfoDescription;

   /** The item that is having info fetched. */
   AudioItem gettingTrackInfo;

   /** Non-null if currently loading track info. */
   AudioTask trackInfoLoader;

   /** Compared with a stream's path to decide whether its info is fetched again. */
   volatile String lastBad7Html;

   /**
    * -1 means not yet looked up; onCreate fetches the theme index only in that case.
    */
   int themeId = -1;
   
   /** Set while the activity is retaining its instance for a configuration change. */
   private boolean retainingConfig;
   
   /**
    * True when the resource arrays describe a playlist that the manager service must expand; it
    * picks the loading path in onCreate and enables the save in onStop and the reload in
    * onRestart.
    */
   private boolean playlistExpandable;

   /**
    * One-shot request consumed by bindListAdapter; onCreate resets it to false before any binding
    * happens.
    */
   boolean pendingAutoPlay;

   /**
    * Each of these flags, set to true here, gates one context menu entry or the share action;
    * onCreateContextMenu and onContextItemSelected test the same flag for the same entry.
    */
   private boolean ringtoneMenuEnabled = true;

   private boolean notificationMenuEnabled = true;

   private boolean alarmMenuEnabled = true;

   private boolean shareMenuEnabled = true;

   private boolean shareActionEnabled = true;

   boolean playRequested = false;

   /**
    * Created with the activity's thread, so runnables posted from loader callbacks run where views
    * may be touched.
    */
   private final Handler uiHandler = new Handler();
   
   /** Display rotation when the activity was created. */
   private int lastRotation = -1;
   /**
    * Refresh action item, non-null only between onCreateOptionsMenu keeping it and the menu being
    * rebuilt without it.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a progress request made before the refresh item existed; onCreateOptionsMenu
    * replays it, and it is saved and restored across recreation.
    */
   private boolean refreshProgressPending;
   /**
    * Whether onCreateOptionsMenu keeps the refresh item; true only for an expandable playlist.
    */
   private boolean needRefreshAction;
   /**
    * List scroll state taken in onRestoreInstanceState and applied once in onResume, then cleared
    * so it is not applied again.
    */
   private Parcelable listState;
   /**
    * Whether the track-info dialog is up; saved across recreation and used in onCreate to load the
    * playlist with a zero age limit.
    */
   boolean showingTrackInfo;
   /**
    * Added to a list position to get a playlist index, and subtracted again when scrolling to the
    * current track.
    */
   private int listOffset;
   
   /**
    * The activity's own playlist; it can be a different object from the service's, so code
    * compares the two with isSamePlaylist rather than by reference.
    */
   Playlist playlist;

   TrackInfoTask2 pendingTask;

   /**
    * Looked up again on each updateSeekBar call and set to null in onStop, so users outside
    * updateSeekBar must check for null.
    */
   SeekBar seekBar;

   /**
    * Found lazily by setCurrentTime; the receiver forces it visible after stopping the blink
    * ticker so it cannot stay in whatever state the last tick left it.
    */
   TextView currentTimeView;

   /** Whether the next blink tick shows the current time; each tick flips it. */
   boolean blinkVisible;

   /**
    * These view references are found lazily on first use and cached; trackTitleView is also set to
    * null to force a title refresh.
    */
   private TextView totalTimeView;

   private TextView trackTitleView;
   
   private ImageView backgroundImage;

   private ImageButton playButton;

   private ImageButton pauseButton;

   /**
    * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
    * shown again after recreation.
    */
   String statusText;
   
   /**
    * Null until the service connection supplies it and again after onDestroy, so each use needs a
    * null check or an isPlayingPlaylist test.
    */
   AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Holds bindService's result, so onStop unbinds the cache service only when the bind was
    * accepted.
    */
   boolean cacheServiceBound;
   
   /** Audio cache service */
   AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;

   /**
    * Stream type read from preferences on every onStart.
    */
   private StreamType playerType = StreamType.STREAM;
   
   /**
    * One toast is reused so a new message replaces the text of the one already shown instead of
    * queuing behind it.
    */
   private Toast statusToast = null;

   /** Started while paused, stopped when playback starts or stops. */
   ProgressTicker indicatorController = new ProgressTicker(new BlinkTask(this));

   /** Makes the seek bar track play position if any. */
   Runnable progressUpdater = new ProgressUpdateTask2(this);
   
   /** Service connection for the playback service. */
   private ServiceConnection audioServiceConnection = new PlaybackServiceConnection6(this);
   
   /**
    * Connection for the cache service, bound in onStart and unbound in onStop when
    * cacheServiceBound is set.
    */
   private ServiceConnection cacheServiceConnection = new CacheServiceConnection8(this);
   
   /** True as soon as the service is successfully bound. */
   boolean serviceBound = false;

   /** True if the app has requested binding to the playback service. */
   private boolean bindRequested = false;
   
   ///////////////////////////////////////////////////////////////////////
   // Processing methods
   ///////////////////////////////////////////////////////////////////////

   private String buildNowPlayingText(final AudioItem i) {
      // Builds "title (album, artist, year)" and leaves out missing parts: title T with artist Ar
      // and year Y but no album gives "T (Ar, Y)", and a title alone gives "T" with no brackets.
      String nowPlaying = "";
      if (i != null) {
         nowPlaying = i.getTitle();
         if ( (nowPlaying != null) && (nowPlaying.length() > 0)) {
            final String album = i.getAlbum();
            final String artist = i.getArtist();
            final String year = i.getYear();
            final boolean haveAlbum = ( (album != null) && (album.length() > 0));
            final boolean haveArtist = ( (artist != null) && (artist.length() > 0));
            final boolean haveYear = ( (year != null) && (year.length() > 0));
            // The bracket is only opened when at least one of album, artist and year is non-empty,
            // so there are never empty brackets.
            if (haveAlbum || haveArtist || haveYear) {
               nowPlaying += " (";
               if (haveAlbum) {
                  nowPlaying += album;
                  if (haveArtist) {
                     nowPlaying += (", " + artist);
                  }
                  if (haveYear) {
                     nowPlaying += (", " + year);
                  }
               }
               else if (haveArtist) {
                  nowPlaying += artist;
                  if (haveYear) {
                     nowPlaying += (", " + year);
                  }
               }
               else if (haveYear) {
                  nowPlaying += year;
               }
               nowPlaying += ")";
            }

            // For web-link items the path is appended after one space, e.g. "T (Al) " followed by the
            // path.
            if (i.isWebLink()) {
               if (nowPlaying.length() > 0) {
                  nowPlaying += " ";
               }
               nowPlaying += i.getUri();
            }
         }
         else {

            // Item title wasn't filled in, so fall back on the item's path.
            nowPlaying = i.getUri();
            // With neither title nor path the text is empty, as with a null item.
            if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
               nowPlaying = "";
            }
            else {
               nowPlaying = i.getUri();
            }
         }
      }
      // Only non-empty text is wrapped in the listening_to format; callers check for an empty
      // result and fall back to the app title.
      return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
   }

   /**
    * TrackMetadata.empty() is compared by identity, so only that exact object, or null, takes the
    * no-metadata branch.
    */
   void setTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      if ((metadata != null) && (metadata != TrackMetadata.empty())) {
         final String lineSeparator = System.getProperty("line.separator");
         if (metadata.getSongTitle().length() > 0) {
            // The stream's current song is put under the item title after a blank line, from two
            // line separators.
            trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
         }
         else {
            trackInfoTitle = item.getTitle();
         }
         // The status block has five lines: online or offline (from a non-zero status), current
         // and unique listeners, peak listeners, maximum listeners and bitrate.
         trackInfoShoutcast = new StringBuilder()
               .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                     : getString(R.string.metadata_status_offline)).append(lineSeparator)
               .append(getString(R.string.metadata_current_listeners,
                     Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
               .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
               .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
               .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
               .toString();
      }
      else {
         trackInfoTitle = item.getTitle();
         trackInfoShoutcast = "";
      }
      // Artist, album and year are always cleared, so those dialog sections stay hidden for every
      // item set through here.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.getDescription();
   }

   /**
    * Clears the loader state first so a finished load is no longer reported as running, then hands
    * the item and metadata to ShowTrackTask on the handler's thread.
    */
   void postTrackInfo(final AudioItem item, final TrackMetadata meta) {
      trackInfoLoader = null;
      gettingTrackInfo = null;
      if (uiHandler != null) {
         uiHandler.post(new ShowTrackTask(this, item, meta));
      }
   }
   
   /**
    * Any mode other than SHUFFLE shows the "off" icon.
    */
   private void updateShuffleIndicator(final PlayOrder mode) {
      final ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         switch (mode) {
            case SEQUENTIAL:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
               break;
            case SHUFFLE:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
               break;
         }
      }
   }
   
   /**
    * Applies the mode to the local playlist, then to the service's playlist, updates the icon,
    * stores the choice and shows the message if there is one.
    */
   private void setShuffleMode(final PlayOrder mode, final String message) {
      if (playlist != null) {
         playlist.setPlayOrder(mode);
         if (mode == PlayOrder.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.setPlayOrder(mode);
         if (mode == PlayOrder.SHUFFLE) {
            // The service list is shuffled only when its order differs from the freshly shuffled
            // local list, so a service list that already matches keeps that order.
            boolean same = false;
            if (playlist != null) {
               same = servicePlaylist.hasSameOrder(playlist);
            }
            if (!same) {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(mode);
      
      // Same preferences file and key that getShuffleMode reads; commit writes synchronously so a
      // read right after sees the new value.
      final SharedPreferences settings = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
      if (settings != null) {
         final SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if ((message != null) && (message.length() > 0)) {
         showToast(message);
      }
   }

   private void updateRepeatIndicator(final RepeatMode mode) {
      final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         switch (mode) {
            case OFF:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
               break;
         }
      }
   }

   /**
    * Repeat mode goes to the service itself and to the local playlist, then is shown and stored
    * under REPEAT_MODE for getRepeatMode.
    */
   private void setRepeatMode(final RepeatMode mode, final String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.setRepeatMode(mode);
      }
      updateRepeatIndicator(mode);
      
      final SharedPreferences settings = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
      if (settings != null) {
         final SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if ((message != null) && (message.length() > 0)) {
         showToast(message);
      }
   }

   private void updatePlayPauseButtons(final boolean isPlaying) {
      // Pause shows only when playing and the service plays this activity's list; in every other
      // case play shows, so exactly one of the two buttons is visible.
      final boolean showPause = (isPlaying && isPlayingPlaylist());
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * False for a missing cache service or an empty path; otherwise true only when the cache
    * service's file for that path exists on disk.
    */
   boolean isCached(final String path) {
      return (audioCacheService != null) && (path != null) && (path.length() > 0)
            && new File(audioCacheService.getFilePath(path)).exists();
   }

   /**
    * A null string is never new; any other string is new unless it equals lastBad7Html, so while
    * that field is null every non-null path counts as new.
    */
   boolean isNewTrackHtml(final String html) {
      boolean isNew = false;
      if (html != null) {
         isNew = !html.equals(lastBad7Html);
      }
      return isNew;
   }

   /**
    * The position is used both as the playlist index and as the adapter position, so callers pass
    * a value that already includes listOffset.
    */
   void playTrack(final int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
      final AudioItem item = (AudioItem) getListAdapter().getItem(position);
      if (item != null) {
         if (audioService != null) {
            // The service gets this playlist and auto-play is turned off before the play intent
            // carries the chosen index.
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar fetch the now-playing
            // text again, since it only sets the title while this reference is null.
            trackTitleView = null;
            // Without a live binding, the play intent is also used to bind, and the seek bar waits
            // for the connection; with one, the seek bar is refreshed at once.
            if (!serviceBound) {
               bindRequested = true;
               bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
               updateSeekBar();
            }
         }
      }
   }

   /** Hands a newly loaded playlist to the playback service, keeping its current track. */
   private void syncServicePlaylist(final Playlist newPlaylist) {
      // When the service has no playlist, the new one is handed over as is. When the service list
      // is neither identical to the local one nor the same list as the new one, the method returns
      // and leaves the service alone.
      if ((audioService != null) && (newPlaylist != null)) {
         final Playlist oldPlaylist = audioService.getPlaylist();
         if (oldPlaylist != null) {
            Playlist.prepareComparison();
            if (!oldPlaylist.isIdentical(playlist)) {
               if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // Keeps the service's track current in the new list: if the old current index is -1
               // or no longer points at the service's current item, that item is looked up in the
               // new list, first as an item and then by URI.
               int index = oldPlaylist.getCurrentIndex();
               // Example: the old index is 3 but the service plays item X, which the new list
               // holds at 5, so the current index becomes 5; if X is not found, the index is -1
               // and the current index is left unchanged.
               if ((index == -1) || !AudioItem.isSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                  final AudioItem nowPlaying = audioService.getCurrentItem();
                  if (nowPlaying != null) {
                     index = newPlaylist.indexOf(nowPlaying);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(nowPlaying.getUri());
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new list takes over the service's player state before it replaces the service's
            // playlist.
            newPlaylist.setPlayerState(audioService.getState());
         }
         audioService.setPlaylist(newPlaylist);
         audioService.syncPlaylist();
      }
   }

   /**
    * Null or empty messages are ignored, so callers can pass an optional message directly.
    */
   private void showToast(final String message) {
      if ( (message != null) && (message.length() > 0)) {
         if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (statusToast != null) {
            statusToast.setText(message);
            statusToast.show();
         }
      }
   }

   /**
    * Maps the three RingtoneManager types to display names; any other type throws, and setSound
    * only passes those three.
    */
   private String ringtoneTypeName(final int type) {
      String name = "";
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return name;
   }

   /**
    * Checks in order: external storage mounted, playlist present, valid index with an item, and
    * not a live stream; each failure shows its own long toast instead of starting the service.
    */
   private void setSound(final int index, final int forType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
               item = playlist.getItem(index);
            }
            if (item != null) {
               if (item.getType().isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(forType)), Toast.LENGTH_LONG).show();
               }
               else {
                  // A ringtone is only set when isCellularNetwork is true, while notification and
                  // alarm sounds skip that check.
                  if (isCellularNetwork() || (forType != RingtoneManager.TYPE_RINGTONE)) {
                     // SetRingtoneService does the work from the item, the playlist folder and the
                     // type, and reports back through broadcasts that SetRingtoneReceiver listens
                     // for.
                     final Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                     intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE", forType);
                     startService(intent);
                  }
                  else {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(forType)), Toast.LENGTH_LONG).show();
      }
   }

   private void loadPlaylist(final long maxAgeMilliseconds) {
      // Asks the manager service to load the saved JSON playlist with the given age limit; the
      // result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
      // expandPlaylist.
      final Intent intent = new Intent("com.dratefen.app.azulao.Audio155434.PlaylistManager.action.LOAD", null, this, Audio155434_PlaylistManager.class);
      intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", "Audio155434_playlist.json");
      intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      startService(intent);
   }

   private void bindListAdapter(final ListView listView) {
      if (listView != null) {
         // The adapter is created on first use; later calls only swap in the current playlist so
         // the list keeps its adapter.
         if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio155434));
         }
         else {
            final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }
         final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            // Restores the scroll spot savePlaybackPosition wrote, defaulting to the top; this is
            // applied to the activity's list view, not the parameter.
            final int index = preferences.getInt("listIndex", 0);
            final int y = preferences.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, y);
         }
         // Auto-play fires at most once. It starts track 0 only when the service is idle, or is
         // stopped on a different list, and the flag is cleared either way.
         if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
            final boolean correctPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Track 0 starts only when the service is idle, or stopped while holding a different
            // list, so a stopped session on this same list is not restarted.
            if (audioService.isIdle() || (audioService.isStopped() && !correctPlaylist)) {
               playTrack(0);
            }
            pendingAutoPlay = false;
         }
      }
   }
   
   private void savePlaybackPosition() {
      // Stores the first visible row and the pixel offset of its top; a row scrolled 40 pixels
      // past the top at position 2 saves index 2 and top -40, which setSelectionFromTop restores.
      final int index = getListView().getFirstVisiblePosition();
      final View v = getListView().getChildAt(0);
      final int top = (v == null) ? 0 : v.getTop();
      final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
         final SharedPreferences.Editor preferencesEditor = preferences.edit();
         if (preferencesEditor != null) {
           preferencesEditor.putInt("listIndex", index);
           preferencesEditor.putInt("listTop", top);
           if (playlist != null) {
              // Player state and current track are saved with the scroll spot whenever a playlist
              // exists.
              preferencesEditor.putString("playerState", playlist.getPlayerState().name());
              preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
           }
           preferencesEditor.commit();
         }
      }
   }

   final RepeatMode getRepeatMode() {
      RepeatMode mode = null;
      final SharedPreferences settings = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
      if (settings != null) {
         // Enum valueOf throws on a stored name that matches no constant; with preferences present
         // the default name always yields a mode, so the fallbacks below only run when no
         // preferences object is returned.
         mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.getRepeatMode();
         }
         else if (audioService != null) {
            mode = audioService.getRepeatMode();
         }
         else {
            mode = RepeatMode.OFF;
         }
      }
      return mode;
   }

   final PlayOrder getShuffleMode() {
      PlayOrder mode = null;
      final SharedPreferences settings = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
      if (settings != null) {
         // Same lookup as getRepeatMode, for the play order stored under PLAYLIST_MODE with
         // SEQUENTIAL as default.
         mode = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.getPlayOrder();
         }
         else if (audioService != null) {
            mode = audioService.getPlayOrder();
         }
         else {
            mode = PlayOrder.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * True only when the service is present and its playlist is the same list as this activity's;
    * it says nothing about whether audio is currently sounding.
    */
   final boolean isPlayingPlaylist() {
      boolean isPlaying = false;
      if (audioService != null) {
         final Playlist servicePlaylist = audioService.getPlaylist();
         if ( (playlist != null) && playlist.isSamePlaylist(servicePlaylist)) {
            isPlaying = true;
         }
      }
      return isPlaying;
   }

   private boolean isCellularNetwork() {
      // Returns true when there is no TelephonyManager or it reports any phone type other than
      // NONE; only a device reporting PHONE_TYPE_NONE gives false.
      boolean cellular = true;
      final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
         cellular = true;
      }
      else {
         cellular = false;
      }
      return cellular;
   }

   /**
    * Share text comes first from the service's now-playing text unless it is the no_track
    * placeholder, with a web link's URI appended after a space; otherwise from the local current
    * item; otherwise "listening to" plus the app title.
    */
   private Intent createShareIntent() {
      String text = "";
      if (audioService != null && audioService.hasTrack()) {
         final String title = audioService.getNowPlayingText();
         if ( (title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
         }
         final AudioItem trackItem = audioService.getCurrentItem();
         if ((trackItem != null) && trackItem.isWebLink()) {
            if (text.length() > 0) {
               text += " ";
            }
            text += trackItem.getUri();
         }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
         text = buildNowPlayingText(playlist.getCurrentItem());
      }
      if (text.length() == 0) {
         text = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeId));
      }
      final Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
      return intent;
   }

   private void showRefreshProgress() {
      // Without a menu item yet, the request is remembered and onCreateOptionsMenu replays it once
      // the item exists.
      if (refreshMenuItem != null) { 
         refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
         refreshProgressPending = false;
      }
      else {
         refreshProgressPending = true;
      }
   }

   /**
    * Clears any pending request too, so a later menu rebuild does not bring the spinner back.
    */
   final void hideRefreshProgress() {
      if (refreshMenuItem != null) {
         refreshMenuItem.setActionView(null);
      }
      refreshProgressPending = false;
   }

   final void expandPlaylist() {
      final Intent intent = new Intent("com.dratefen.app.azulao.Audio155434.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio155434_PlaylistManager.class);
      // Builds the list shell with folder, modes and owner, and gives it to the manager through
      // its static current-playlist slot before the intent is sent, so the service finds it when
      // it handles EXPAND.
      final Playlist expandedPlaylist = new PlaylistExpander(this).setFolder("Audio155434/playlist_624629_495624_155434")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName()).build();
      if (expandedPlaylist != null) {
         Audio155434_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
         // The resource array ids let the manager fill the tracks itself, and SAVE_AFTER_EXPANDING
         // asks it to write the JSON file afterwards; the result arrives as PLAYLIST_EXPANDED or
         // an ERROR broadcast.
         intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID", R.array.Audio155434_track_files);
         intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio155434_track_titles);
         intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio155434_track_descriptions);
         intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio155434_track_types);
         intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", "Audio155434_playlist.json");
         intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         startService(intent);
         showRefreshProgress();
      }
      else {
         // When the shell cannot be built, the current playlist is rebound so the list still shows
         // something.
         Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
         bindListAdapter(getListView());
      }
   }

   /**
    * The text is recorded before the view lookup so a missing view still leaves statusText ready
    * to save.
    */
   final void setTrackTitle(final String text) {
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   final void updateSeekBar() {
      // The seek bar is looked up again on each call and enabled only when the service plays this
      // activity's list.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if ((audioService != null) && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               // The bar's maximum is the track duration, so progress and duration share the same
               // unit that TimeFormatter formats.
               seekBar.setMax(audioService.getDuration());
               // The title is only refreshed when the cached view has been cleared, as playTrack
               // and onStop do.
               if (trackTitleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int position = audioService.getPosition();
               // A position or duration of -1 shows as "0:00".
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int duration = audioService.getDuration();
               if (duration != -1) {
                  setTotalTime(TimeFormatter.format(duration));
               }
               else {
                  setTotalTime("0:00");
               }
               // Any queued update is removed first so repeated calls never stack several pending
               // updaters; a new one is queued a second later only while playing.
               seekBar.removeCallbacks(progressUpdater);
               if (audioService.isPlaying()) {
                  final int DELAY_MILLIS = 1000;
                  seekBar.postDelayed(progressUpdater, DELAY_MILLIS);
               }
            }
            else {
               seekBar.setProgress(0);
            }
            // A new listener is set on each call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBarListener3(this));
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            seekBar.setEnabled(false);
         }
      }
   }
   

   final void savePlaylist() {
      final Intent intent = new Intent("com.dratefen.app.azulao.Audio155434.PlaylistManager.action.SAVE", null, this, Audio155434_PlaylistManager.class);
      intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", "Audio155434_playlist.json");
      // The playlist must be placed in the manager's static slot before SAVE is sent, since the
      // intent carries only the file name.
      Audio155434_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   
   private void setTotalTime(final String timeString) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(timeString);
      }
   }

   final void setCurrentTime(final String timeString) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeString);
      }
   }



   ///////////////////////////////////////////////////////////////////////
   // Framework methods
   ///////////////////////////////////////////////////////////////////////
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      ActivityHooks.onBackPressed(this);
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if (view != null) {
         final int id = view.getId();
         // Play hands the local list to the service and starts at its current index, or 0 without
         // a playlist, with player type 0.
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.syncPlaylist();
               final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
               startService(intent);
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.prev) {
            // When the service plays this list it moves tracks itself; otherwise only the local
            // cursor moves and the list is redrawn, without starting playback.
            if (isPlayingPlaylist()) {
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
               playlist.previous();
               final BaseAdapter adapter = (BaseAdapter) getListAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
               playlist.advance(TrackAdvance.MANUAL);
               final BaseAdapter adapter = (BaseAdapter) getListAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle_box) {
            // Shuffle toggles between its two modes, while repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each step with a toast.
            PlayOrder mode = getShuffleMode();
            if (mode == PlayOrder.SEQUENTIAL) {
               setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat_box) {
            final RepeatMode mode = getRepeatMode();
            switch (mode) {
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(android.view.MenuItem item) {
      // Item ids are list positions from onCreateContextMenu, so the playlist index is found by
      // adding listOffset; -1 goes straight to the superclass.
      final int itemId = item.getItemId();
      boolean didSomething = true;
      if (itemId != -1) {
         // Group ids here must match those given in onCreateContextMenu: 1 ringtone, 2
         // notification, 3 alarm, 4 share, 6 track info, 12 download, 19 delete download.
         final int index = listOffset + itemId;
         switch (item.getGroupId()) {
         case 1:
            if (ringtoneMenuEnabled)
               setSound(index, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            if (notificationMenuEnabled)
               setSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            if (alarmMenuEnabled)
               setSound(index, RingtoneManager.TYPE_ALARM);
            break;
         case 4:
            if (shareMenuEnabled) {
               Intent intent = null;
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     String text = buildNowPlayingText(audioItem);
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeId));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         case 6:
            if (playlist != null) {   
               final AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  // The item must be stored before showDialog because onPrepareDialog reads it to
                  // start the metadata load.
                  gettingTrackInfo = audioItem;
                  showDialog(GET_TRACK_INFO_TASK);
               }
            }
            break;
         case 11:
            if (playlist != null) {
               final AudioItem audioItem = playlist.getItem(index);
               // Downloads skip live streams and items that are not cacheable; with the cache
               // service bound the call is direct, otherwise an intent starts the service with the
               // same URI and auto-play flag.
               if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.download(audioItem.getUri(), false, true);
                  }
                  else {
                     final Intent intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", audioItem.getUri());
                     intent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", true);
                     startService(intent);
                  }
               }
            }
            break;
         case 12:
            if (playlist != null) {
               final AudioItem audioItem = playlist.getItem(index);
               if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.download(audioItem.getUri(), false, false);
                  }
                  else {
                     final Intent intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", audioItem.getUri());
                     intent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            break;
         case 13:
            if ((playlist != null) && (audioCacheService != null)) {
               final AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.getUri());
               }
            }
            break;
         case 14:
            playTrack(index);
            break;
         case 15:
            playTrack(index);
            break;
         case 16:
            if ((audioService != null) && (playlist != null)) {
               boolean pause = false;
               final Playlist servicePlaylist = audioService.getPlaylist();
               // Pause and stop act only when the item is the current track of the playlist the
               // service is playing; other items are ignored.
               if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                  pause = true;
               }
               if (pause) {
                  audioService.syncPlaylist();
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
           }
           break;
         case 17:
            if ((audioService != null) && (playlist != null)) {
               boolean stop = false;
               final Playlist servicePlaylist = audioService.getPlaylist();
               if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                  stop = true;
               }
               if (stop) {
                  audioService.syncPlaylist();
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
           }
           break;
         case 18:
            if ((audioService != null) && (playlist != null)) {
               boolean doSave = false;
               final Playlist servicePlaylist = audioService.getPlaylist();
               // For the current track of the playing list the service seeks to 0 and the cached
               // progress resets; for any other item only the cached progress resets, and only
               // with the cache service bound.
               if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                  doSave = true;
                  audioService.syncPlaylist();
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUriAt(index), 0);
                  }
               }
               else if (audioCacheService != null) {
                  doSave = true;
                  audioCacheService.setProgress(playlist.getUriAt(index), 0);
               }
               // The list is redrawn only when a progress value was reset.
               if (doSave) {
                  final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            if (playlist != null) {
               final AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  if (audioCacheService != null) {
                     // Deletes the cached copy directly when the cache service is bound, or by an
                     // intent otherwise.
                     audioCacheService.deleteCache(audioItem.getUri());
                  }
                  else {
                     final Intent intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", audioItem.getUri());
                     startService(intent);
                  }
               }
            }
            break;
         default:
            didSomething = super.onContextItemSelected(item);
            break;
         }
      }
      else {
         didSomething = super.onContextItemSelected(item);
      }
      return didSomething;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Order matters: the layout is set first, then the controls stub is inflated, buttons are
      // wired, theme applied, saved state read, and only then is the playlist loaded or built.
      super.onCreate(savedInstanceState);
      setContentView(R.layout.audio_list);

      // Inflate the music controls.
      final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
      if (musicControls != null) {
         musicControls.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated controls keep their own root id instead of taking the stub's.
         musicControls.setInflatedId(View.NO_ID);
         final View buttonsWrapper = musicControls.inflate();
         if (buttonsWrapper == null) {
            musicControls.setVisibility(View.GONE);
         }
         else {
            final TextView trackTitle = (TextView) buttonsWrapper.findViewById(R.id.track_title);
            if (trackTitle != null) {
               try {
                  // A color string the parser rejects leaves the title at its default color
                  // instead of failing creation.
                  trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
               }
               catch (IllegalArgumentException e) {
               }
            }
         }
      }

      // Hook up button listeners.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      final ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }
      final View shuffleButton = findViewById(R.id.indicator_shuffle_box);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      final View repeatButton = findViewById(R.id.indicator_repeat_box);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }
      
      if (themeId == -1)
         themeId = ThemeHelper.getThemeIndex(this);

      final ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         ThemeHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "list"));
         ThemeHelper.applyTheme(this, actionBar, themeId);
      }
      final ListView listView = getListView();
      registerForContextMenu(listView);
      
      backgroundImage = (ImageView) findViewById(R.id.background_image);
      if (backgroundImage != null) {
         ImageLoader.loadImage(backgroundImage, this.getResources(), R.drawable.audio155434_background_image);
      }
      final View backgroundFrosting = findViewById(R.id.background_frosting);
      if (backgroundFrosting != null) {
         // ARGB color with alpha 0x7F, a dark gray at about half opacity laid over the background
         // image.
         backgroundFrosting.setBackgroundColor(0x7F333333);
      }
     
      // Check for various states across rotation and/or low memory shutdown.
      boolean needTrackInfo = false;
      // Restores the track-info state, title and refresh flags saved by onSaveInstanceState; a
      // saved gettingTrackInfo means a metadata load was under way.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBad7Html = savedInstanceState.getString("LastBad7Html");
         final String message = "got mLastBad7Html: " + lastBad7Html;
         gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
         if (gettingTrackInfo != null) {
            needTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      
      pendingAutoPlay = false;
      // When the manager is already loading or expanding, another request is not sent; the
      // broadcast it sends later installs the playlist, and only expansion shows the spinner.
      if ( Audio155434_PlaylistManager.isLoadingOrExpanding(this) ) {
         if (savedInstanceState == null) {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio155434_track_types, R.array.Audio155434_track_files);
         }
         if (Audio155434_PlaylistManager.isExpanding(this)) {
            showRefreshProgress(); 
         }
      }
      else {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio155434_track_types, R.array.Audio155434_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            final boolean skipExpand = showingTrackInfo || needTrackInfo;
            // An expandable list is loaded with a one-day limit (86,400,000 ms), or a limit of 0
            // while track info is shown or being fetched.
            final long maxAgeMillis = skipExpand ? 0 : 86400000L;
            loadPlaylist(maxAgeMillis);
         }
         else {
            // A non-expandable list is built straight from the resource arrays with the stored
            // modes and bound at once.
            playlist = new PlaylistExpander(this).setFolder("Audio155434/playlist_624629_495624_155434")
                  .setTracks(this, R.array.Audio155434_track_files, R.array.Audio155434_track_titles, R.array.Audio155434_track_descriptions, R.array.Audio155434_track_types)
                  .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode())
                  .setOwner(getClass().getName()).build();
            bindListAdapter(listView);
         }
      }
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
      
      AppInitializer.init(this);
   
      // Display rotation at creation time.
      final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         this.lastRotation = display.getRotation();
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      // The menu ids are raw list positions while the group id picks the action, and
      // onContextItemSelected adds listOffset back the same way.
      final int index = info.position + listOffset;
      if ((playlist != null) && playlist.isValidIndex(index)) {
         final AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.getTitle());
            menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry appears only when isCellularNetwork is true, matching the check
         // setSound makes.
         if (ringtoneMenuEnabled && isCellularNetwork())
            menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
         if (notificationMenuEnabled)
            menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
         if (alarmMenuEnabled)
            menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
         if (shareMenuEnabled)
            menu.add(4, info.position, 0, R.string.audio_context_menu_share);
         // A remote track can be downloaded into the cache, and deleted from it once there.
         if ((item != null) && item.isCacheable() && !item.getType().isLiveStream()) {
            // Cacheable non-live items offer delete when the cached file exists and download
            // otherwise.
            if (isCached(item.getUri()))
               menu.add(19, info.position, 0, R.string.audio_context_menu_delete_download);
            else
               menu.add(12, info.position, 0, R.string.audio_context_menu_download);
         }
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Managed dialogs are created once per id and reused, so per-show content is set in
      // onPrepareDialog instead of here.
      Dialog dialog;
      switch (id) {
         case ABOUT_DIALOG:
            dialog = AboutDialogFactory.createAboutDialog(this);
            break;
         case PLAYLIST_INFO_DIALOG:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                  new PlaylistClickFlagListener(this)).setOnCancelListener(new PlaylistCancelFlagListener(this)).create();
            break;
         case GET_TRACK_INFO_TASK:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            final String message = getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new PlaylistCancelTaskListener(this));
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      final MenuInflater inflater = getSupportMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareActionEnabled) {
         final MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            final ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
            if (provider != null) {
               final String SHARE_HISTORY_FILE_NAME = "share_history.xml";
               provider.a(SHARE_HISTORY_FILE_NAME);
               // The share intent is built when the menu is created, so the shared text reflects
               // the track at that moment.
               Intent intent = createShareIntent();
               provider.a(intent);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      inflater.inflate(R.menu.default_options_menu, menu);
      // The refresh item is kept only for expandable playlists, and a progress request made
      // earlier is replayed now that it exists.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshProgressPending)
            showRefreshProgress();
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menu);
   }
   
   @Override
   protected void onDestroy() {
      ActivityHooks.onDestroy(this);
      super.onDestroy();
      AudioService oldAudioService = audioService;
      // Cancels a running metadata load and drops the service reference, then clears the
      // background drawables so the image is released.
      if (trackInfoLoader != null) {
         trackInfoLoader.cancel(true);
         trackInfoLoader = null;
      }
      gettingTrackInfo = null;
      audioService = null;
      if (backgroundImage != null) {
         backgroundImage.setImageDrawable(null);
         backgroundImage.setBackgroundDrawable(null);
         backgroundImage = null;
      }
   }

   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
      final int index = position + listOffset;
      // Negative indexes are ignored; others play that track.
      if (index >= 0) {
         playTrack(index);
      }
      super.onListItemClick(l, v, position, id);
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean didSomething = true;
      switch (item.getItemId()) {
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         case R.id.refresh:
            // The scroll spot is saved before expanding because bindListAdapter restores it when
            // the expanded list arrives.
            savePlaybackPosition();
            expandPlaylist();
            break;
         case R.id.share: {
            final Intent intent = createShareIntent();
            startActivity(intent);
            break;
         }
         case R.id.shuffle_mode_on: {
            final PlayOrder mode = PlayOrder.SHUFFLE;
            setShuffleMode(mode, null);
            // The shuffle items still report unhandled after applying the mode, so they also reach
            // ThemeHelper and the superclass.
            didSomething = false;
            break;
         }
         case R.id.shuffle_mode_off: {
            final PlayOrder mode = PlayOrder.SEQUENTIAL;
            setShuffleMode(mode, null);
            didSomething = false;
            break;
         }
         case R.id.repeat_mode_off: {
            // Repeat items apply only when a playlist exists; otherwise they fall through as
            // unhandled.
            if (playlist != null) {
               final RepeatMode mode = RepeatMode.OFF;
               setRepeatMode(mode, null);
            }
            else {
               didSomething = false;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               final RepeatMode mode = RepeatMode.ONE_TRACK;
               setRepeatMode(mode, null);
            }
            else {
               didSomething = false;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               final RepeatMode mode = RepeatMode.ALL_TRACKS;
               setRepeatMode(mode, null);
            }
            else {
               didSomething = false;
            }
            break;
         }
         case R.id.goto_current_track: {
            if (playlist != null) {
               AudioService currentService = audioService;
               // Scrolls to the current track only when the service plays this list and the index
               // is valid; every other case shows the no-current-track toast.
               if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                  getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                  break;
               }
            }
            final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
            break;
         }
         default:
            didSomething = false;
            break;
      }
      
      // Items not handled above are offered to ThemeHelper first, then to the superclass.
      if (!didSomething && ThemeHelper.handleOptionsItem(this, item))
         didSomething = true;
      
      if (!didSomething)
         didSomething = super.onOptionsItemSelected(item);
      
      return didSomething;
   }
   
   @Override
   protected void onPause() {
      ActivityHooks.onPause(this);
      super.onPause();
      // The scroll spot and player state are saved on every pause, which bindListAdapter reads
      // back.
      savePlaybackPosition();
      retainingConfig = false;
   }    

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == PLAYLIST_INFO_DIALOG) {
         // Each of artist, album, year, stream status and description shows its heading, divider
         // and text when the string is non-empty, and hides all three otherwise.
         if (showingTrackInfo && (trackInfoView != null)) {
            final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                  titleText.setText(trackInfoTitle);
               }
               else {
                  // An empty title shows the no-title placeholder instead of a blank line.
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  // Scroll once the view has been laid out.
                  if (scrollView != null) {
                     // The scroll task is posted so it runs after the dialog is laid out.
                     scrollView.post(new PlaylistScrollTask(this, scrollView));
                  }
               }
            }
            else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == GET_TRACK_INFO_TASK) {
         final AudioItem playlistItem = gettingTrackInfo;
         if (playlistItem != null) {
            // On-demand items read metadata from an asset file descriptor or a local URI; a live
            // stream is fetched as HTML only when its path differs from lastBad7Html, else empty
            // metadata is posted at once.
            if (!playlistItem.getType().isLiveStream()) {  // On-demand item.
               gettingTrackInfo = playlistItem;
               final PlaylistInfoCallback callback = new PlaylistInfoCallback(this, playlistItem);
               final boolean isAsset = playlistItem.isAsset();
               if (isAsset) {
                  final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                  trackInfoLoader = assetTask;
                  try {
                     String path = playlistItem.getUri();
                     final String audioFolder = playlist != null ? playlist.getFolder()
                           : "Audio155434/playlist_624629_495624_155434";
                     if (audioFolder != null && !"".equals(audioFolder)) {
                        // The asset path is the playlist folder joined to the item path: folder
                        // "F" and path "a.mp3" open "F/a.mp3", while an empty folder leaves
                        // "a.mp3" unchanged.
                        path = audioFolder + "/" + path;
                     }
                     assetTask.execute(getAssets().openFd(path));
                  }
                  catch (IOException e) {
                     // When the asset cannot be opened, the loader state is cleared and
                     // ShowPlaylistDialogTask is posted for the item.
                     e.printStackTrace();
                     trackInfoLoader = null;
                     gettingTrackInfo = null;
                     if (uiHandler != null) {
                        uiHandler.post(new ShowPlaylistDialogTask(this, playlistItem));
                     }
                  }
               }
               else {
                  final LocalMetadataTask localTask = new LocalMetadataTask(callback);
                  trackInfoLoader = localTask;
                  localTask.execute(playlistItem.getUri());
               }
            }
            else if (isNewTrackHtml(playlistItem.getUri())) {
               gettingTrackInfo = playlistItem;
               final PlaylistLoadCallback callback = new PlaylistLoadCallback(this, playlistItem);
               final HtmlFetcher fetcher = new HtmlFetcher(callback);
               trackInfoLoader = fetcher;
               fetcher.execute(playlistItem.getUri());
            }
            else {
               postTrackInfo(playlistItem, TrackMetadata.empty());
            }
         }
         else {
            if (uiHandler != null) {
               // Without an item there is nothing to load, so the error task is posted.
               uiHandler.post(new ShowPlaylistInfoErrorTask(this));
            }
         }
      }
   }
   
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Each time the menu opens, the radio items are checked from the stored modes, so they
      // follow changes made with the indicator buttons.
      final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItem != null) {
         final SubMenu subMenu = shuffleMenuItem.getSubMenu();
         if (subMenu != null) {
            final MenuItem radioItem = subMenu.findItem(getShuffleMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (radioItem != null)
               radioItem.setChecked(true);
         }
      }
      final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatMenuItem != null) {
         final SubMenu subMenu = repeatMenuItem.getSubMenu();
         if (subMenu != null) {
            final RepeatMode mode = getRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (mode) {
               case OFF:
                  id = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
               default:
                  id = R.id.repeat_mode_off;
                  break;
            }
            MenuItem item = subMenu.findItem(id);
            if (item != null)
               item.setChecked(true);
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists reload: an EXPANDED status expands again, a SAVED status loads
      // with the one-day limit, and other statuses do nothing.
      if (playlistExpandable) {
         ActivityHooks.onRestart();
         final PlaylistStatus initialStatus = Audio155434_PlaylistManager.getStatus(this);
         if (initialStatus == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (initialStatus == PlaylistStatus.SAVED)
            loadPlaylist(86400000L);
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      listState = savedInstanceState.getParcelable("listState");
   }

   @Override
   protected void onResume() {
      super.onResume();
      if (listState != null) {
         // List state is applied once, after the activity is running again, and cleared so later
         // resumes keep the user's scroll.
         getListView().onRestoreInstanceState(listState);
         listState = null;
      }
      ActivityHooks.onResume(this);
   }

   @Override
   public Object onRetainNonConfigurationInstance() {
      retainingConfig = true;
      return super.onRetainNonConfigurationInstance(); 
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Every key written here is read back in onCreate or onRestoreInstanceState, so names must
      // stay in step.
      listState = getListView().onSaveInstanceState();
      outState.putParcelable("listState", listState);
      if (gettingTrackInfo != null) {
         outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
      }
      outState.putString("LastBad7Html", lastBad7Html);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && (trackInfoView != null)) {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            // The dialog's scroll offset is read live because the field is only updated here.
            final int y = scrollView.getScrollY();
            trackInfoScrollY = y;
            outState.putInt("TrackInfoScrollY", y);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      ActivityHooks.onStart(this);

      ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

      playerType = PodcastPreferences.getStreamType(this);
      // The playback service is bound only when neither bound nor already requested, so a pending
      // bind from playTrack is not repeated.
      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         final Intent intent = new Intent("com.dratefen.app.azulao.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheServiceBound) {
         cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver is created and registered only when its field is null, and onStop
      // unregisters it and nulls the field, keeping registrations paired.
      if (audioServiceReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.broadcast.STATE_CHANGED");
         filter.addAction("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dratefen.app.azulao.broadcast.POSITION_CHANGED");
         filter.addAction("com.dratefen.app.azulao.broadcast.TRACK_CHANGED");
         filter.addAction("com.dratefen.app.azulao.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver(this);
         if (audioServiceReceiver != null) {
            this.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (setRingtoneReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver(this);
         if (setRingtoneReceiver != null) {
            this.registerReceiver(setRingtoneReceiver, filter);
         }
      }
      if (playlistManagerReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.Audio155434.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dratefen.app.azulao.Audio155434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dratefen.app.azulao.Audio155434.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dratefen.app.azulao.Audio155434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dratefen.app.azulao.Audio155434.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver(this);
         if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }
      // Refreshes the controls right away; before the playback connection supplies the service,
      // the seek bar is just disabled.
      updateSeekBar();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // An expandable playlist is saved on stop unless the manager is already saving or expanding
      // it.
      if (playlistExpandable && !Audio155434_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      // Both flags are checked so a bind that was requested but not yet connected is also
      // released.
      if (serviceBound || bindRequested) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheServiceBound) {
         unbindService(cacheServiceConnection);
         cacheServiceBound = false;
      }
      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      // Cached views are dropped so the next start looks them up again, and the spinner is hidden.
      trackTitleView = null;
      seekBar = null;
      hideRefreshProgress();
      ActivityHooks.onStop(this);
   }

   @Override
   protected void onUserLeaveHint() {
      AudioService currentService = audioService;
   }

   ///////////////////////////////////////////////////////////////////////
   // Receivers
   ///////////////////////////////////////////////////////////////////////

   public static class AudioCacheServiceReceiver extends BroadcastReceiver {

      /** Host Activity. */
      Audio155434 audio;

      @Override
      public void onReceive(Context context, Intent intent) {

      }
   }

   /**
    * Static nested receivers hold the activity explicitly; this one ignores every broadcast unless
    * the service is playing this activity's playlist.
    */
   public static class AudioServiceReceiver extends BroadcastReceiver {

      /** Host Activity. */
      final Audio155434 audio;

      public AudioServiceReceiver(Audio155434 whichAudio) {
         super();
         audio = whichAudio;
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if (audio.isPlayingPlaylist()) {
            if ( "com.dratefen.app.azulao.broadcast.STATE_CHANGED".equals(action) ) {
               final String state = intent.getStringExtra("com.dratefen.app.azulao.extra.STATE");
               // Enum valueOf throws on a null or unknown state string.
               final PlayerState playerState = PlayerState.valueOf(state);
               switch (playerState) {
                  case Preparing:
                  {
                     // Preparing shows the new title, the pause button and a zeroed position, and
                     // stops the blink.
                     if (audio.audioService != null)
                           audio.setTrackTitle(audio.audioService.getNowPlayingText());
                     audio.updatePlayPauseButtons(true);
                     if ((audio.indicatorController != null) && (audio.currentTimeView != null)) {
                        audio.indicatorController.stop();
                        audio.currentTimeView.setVisibility(View.VISIBLE);
                     }
                     if (audio.seekBar != null) {
                        audio.seekBar.setProgress(0);
                     }
                     audio.setCurrentTime("0:00");
                     break;
                  }
                  case Playing:
                  {
                     audio.updateSeekBar();
                     audio.updatePlayPauseButtons(true);
                     if ((audio.indicatorController != null) && (audio.currentTimeView != null)) {
                        audio.indicatorController.stop();
                        audio.currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;
                  }
                  case Paused:
                  {
                     audio.updatePlayPauseButtons(false);
                     if (audio.indicatorController != null) {
                        // While paused the ticker blinks the current time.
                        audio.indicatorController.start();
                     }
                     break;
                  }
                  case Stopped:
                  {
                     if (audio.seekBar == null) {
                        audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
                     }
                     if (audio.seekBar != null) {
                        audio.seekBar.setProgress(0);
                     }
                     audio.setCurrentTime("0:00");
                     audio.updatePlayPauseButtons(false);
                     if ((audio.indicatorController != null) && (audio.currentTimeView != null)) {
                        audio.indicatorController.stop();
                        audio.currentTimeView.setVisibility(View.VISIBLE);
                     }
                     // Stopping clears the title unless it already shows the no-track text.
                     if ((audio.statusText != null) && !audio.statusText.equals(audio.getString(R.string.no_track))) {
                        audio.setTrackTitle("");
                     }
                     break;
                  }
               }
               // The list is redrawn after every state change so rows can show the new state.
               final BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ( "com.dratefen.app.azulao.broadcast.POSITION_CHANGED".equals(action) ) {
               // Position updates only apply while the seek bar reference is set.
               if (audio.seekBar != null) {
                  final int position = intent.getIntExtra("com.dratefen.app.azulao.extra.SEEK_POSITION", 0);
                  audio.seekBar.setProgress(position);
                  audio.setCurrentTime( TimeFormatter.format(position) );
               }
            }
            else if ( "com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
               String nowPlayingText = intent.getStringExtra("com.dratefen.app.azulao.extra.NOW_PLAYING_TEXT");
               // Empty text shows the no-track placeholder; while stopped, text other than that
               // placeholder is blanked.
               if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                  nowPlayingText = audio.getString(R.string.no_track);
               }
               else if ((audio.audioService != null) && (audio.audioService.getState() == PlayerState.Stopped)) {
                  if ((audio.statusText != null) && !audio.statusText.equals(audio.getString(R.string.no_track))) {
                     nowPlayingText = "";
                  }
               }
               audio.setTrackTitle(nowPlayingText);
            }
            else if ( "com.dratefen.app.azulao.broadcast.TRACK_CHANGED".equals(action) ) {
            }
            else if ( "com.dratefen.app.azulao.broadcast.ERROR".equals(action) ) {
               final String message = intent.getStringExtra("com.dratefen.app.azulao.extra.ERROR_MESSAGE");
               if (message != null) {
                  audio.setTrackTitle(message);
               }
            }
         }
      }
   }

   /**
    * Installs playlists the manager has loaded or expanded, falls back to expanding when loading
    * fails, and hides the spinner when expansion ends or fails.
    */
   public static class PlaylistManagerReceiver extends BroadcastReceiver {

      /** Host Activity. */
      final Audio155434 audio;

      public PlaylistManagerReceiver(Audio155434 whichAudio) {
         super();
         audio = whichAudio;
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if ("com.dratefen.app.azulao.Audio155434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the local playlist is replaced, so it compares the service's list
            // with the old local list; a service with no playlist also counts.
            final boolean previousWasPlaying = ((audio.audioService != null) && ((audio.audioService.getPlaylist() == null) || audio.audioService.getPlaylist().isSamePlaylist(audio.playlist)));
            final RepeatMode repeatMode = audio.getRepeatMode();
            final PlayOrder shuffleMode = audio.getShuffleMode();
            // The manager's static current playlist becomes the local one, with the stored repeat
            // and shuffle modes applied again.
            final Playlist servicePlaylist = Audio155434_PlaylistManager.getCurrentPlaylist();
            if (servicePlaylist != null) {
               audio.playlist = servicePlaylist;
               audio.playlist.setRepeatMode(repeatMode);
               audio.playlist.setPlayOrder(shuffleMode);
               audio.syncServicePlaylist(audio.playlist);
               audio.bindListAdapter(audio.getListView());
               audio.updateShuffleIndicator(audio.getShuffleMode());
               audio.updateRepeatIndicator(audio.getRepeatMode());
               // A freshly loaded list is saved straight away through the manager.
               audio.savePlaylist();
               if (previousWasPlaying) {
                  audio.audioService.setPlaylist(audio.playlist);
                  audio.audioService.syncPlaylist();
               }
               audio.updateSeekBar();
               // When the service is paused on this list, the time blink restarts.
               if ((audio.audioService != null) && audio.isPlayingPlaylist()) {
                  if (audio.audioService.getState() == PlayerState.Paused) {
                     if (audio.indicatorController != null) {
                        audio.indicatorController.start();
                     }
                  }
               }
            }
         }
         else if ("com.dratefen.app.azulao.Audio155434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A list that could not be loaded is rebuilt from the resource arrays.
            audio.expandPlaylist();
         }
         else if ("com.dratefen.app.azulao.Audio155434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            final boolean previousWasPlaying = ((audio.audioService != null) && ((audio.audioService.getPlaylist() == null) || audio.audioService.getPlaylist().isSamePlaylist(audio.playlist)));
            final RepeatMode repeatMode = audio.getRepeatMode();
            final PlayOrder shuffleMode = audio.getShuffleMode();
            final Playlist servicePlaylist = Audio155434_PlaylistManager.getCurrentPlaylist();
            if (servicePlaylist != null) {
               audio.playlist = servicePlaylist;
               audio.playlist.setRepeatMode(repeatMode);
               audio.playlist.setPlayOrder(shuffleMode);
               audio.syncServicePlaylist(audio.playlist);
               audio.bindListAdapter(audio.getListView());
               audio.updateShuffleIndicator(audio.getShuffleMode());
               audio.updateRepeatIndicator(audio.getRepeatMode());
               if (previousWasPlaying) {
                  audio.audioService.setPlaylist(audio.playlist);
                  audio.audioService.syncPlaylist();
               }
            }
            // The spinner is hidden even when no playlist was returned.
            audio.hideRefreshProgress();
         }
         else if ("com.dratefen.app.azulao.Audio155434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.dratefen.app.azulao.Audio155434.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusString = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // Enum valueOf throws on an unknown status name, and only ERROR_EXPANDING changes
               // anything here.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING:
                     audio.hideRefreshProgress();
                     break;
               }
            }
         }
      }
   }

   /**
    * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService and
    * unregistered in onStop.
    */
   public static class SetRingtoneReceiver extends BroadcastReceiver {

      /** Host Activity. */
      final Audio155434 audio;

      public SetRingtoneReceiver(Audio155434 whichAudio) {
         super();
         audio = whichAudio;
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if ("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.dratefen.app.azulao.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }
}
