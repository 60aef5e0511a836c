/*
 * Lists a fixed set of tracks and plays them through AudioService, with play, pause, stop,
 * previous, next, shuffle and repeat controls, a seek bar and per-track context actions. The
 * playlist either comes straight from resource arrays or, when it is expandable, from
 * Audio155426_PlaylistManager, which loads, expands and saves it as Audio155426_playlist.json and
 * answers through broadcasts. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes all of it, so broadcasts reach the activity only between those
 * calls. The receivers, connection objects and runnables all work on package-visible fields here
 * such as playlist, audioService, cacheService and seekBar.
 */
package com.dratefen.app.azulao;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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
 * Acts as its own click listener, so a single onClick serves the player buttons and both mode
 * indicators.
 */
public class Audio155426 extends 
	   SherlockListActivity implements View.OnClickListener {

   private static boolean debugEnabled = true;
   
   /**
    * Shared by every instance. onCreate asks it whether the action bar should show home-as-up for
    * the "list" screen.
    */
   private static HomeUpHelper homeUpHelper = new HomeUpHelper();
   
   /**
    * -1 means not resolved yet. onCreate fills it from ThemeHelper, and share text falls back to
    * the theme's app title.
    */
   int themeIndex = -1;

   private Audio155426$PlaylistManagerReceiver playlistManagerReceiver;   
   /**
    * Cancelled and dropped in onStop.
    */
   CacheSyncTask4 cacheSyncTask;
   
   // list scroll state, restored in onResume()
   private Parcelable listState;

   boolean showingTrackInfo;         // if user is viewing track info window
   int trackInfoScrollY;             // scroll position of open track info window
   private boolean retainingConfig;  // if activity is being recreated while keeping state
   private View trackInfoView;       // if track info window is open, this is its view
   /**
    * Each switch gates both the matching context menu entry in onCreateContextMenu and its
    * handling in onContextItemSelected.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   /**
    * Chooses between wiring the action-bar share provider and removing the share item in
    * onCreateOptionsMenu.
    */
   private boolean shareActionEnabled = true;
   /**
    * The refresh menu item. It is null until onCreateOptionsMenu keeps it, and stays null when no
    * refresh action is shown.
    */
   private MenuItem mRefreshItem;
   
   /**
    * Looked up lazily by setCurrentTime. stopTimeBlink does nothing while it is still null.
    */
   TextView currentTimeView;
   boolean blinkVisible;
   private TextView totalTimeView;
   /**
    * The item whose track info is being fetched or is about to be fetched. It survives recreation
    * under "GettingTrackInfo", and onPrepareDialog reads it.
    */
   AudioItem pendingItem;
   
   /**
    * Whether the options menu keeps the refresh item. Set for expandable playlists and saved
    * across recreation.
    */
   private boolean needRefreshAction;
   /**
    * Set when a spinner was requested before the refresh item existed. onCreateOptionsMenu replays
    * the request.
    */
   private boolean startProgressWhenReady;
   
   /**
    * Filled by postTrackInfo, saved and restored with the instance state, and shown section by
    * section in onPrepareDialog.
    */
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoTitle;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The URI of the last live stream whose info fetch failed. isNewHtml compares against it so
    * that URI is not fetched again. Saved under "LastBad7Html".
    */
   volatile String lastBadHtml;
   
   /**
    * True when the track resources describe an expandable playlist. Decides whether onRestart and
    * onStop talk to the playlist manager.
    */
   private boolean playlistExpandable;
   /**
    * Cleared in onCreate and consumed and reset by updateList, where it may start track 0.
    */
   boolean needsRefresh;
   
   /**
    * Added to list-view positions to get playlist indices, and subtracted when selecting a row
    * from a playlist index.
    */
   private int indexOffset;
   
   /**
    * Refreshed from PodcastPreferences in every onStart.
    */
   private StreamType streamType = StreamType.STREAM;
   
   /**
    * One toast reused by showToast, so a new message replaces the text of the one on screen.
    */
   private Toast toast = null;

   /**
    * The activity's own playlist. The playlist-manager receiver replaces it after a load or
    * expand, and isPlayingCurrentPlaylist compares it with the service's list.
    */
   Playlist playlist;
   
   // music controls
   private Audio155426$AudioServiceReceiver audioServiceReceiver;
   /**
    * Found lazily. playTrack and onStop set it to null so the next lookup finds the current view,
    * and updatePlayerUi rewrites the title only while it is null.
    */
   private TextView trackTitleView;
   private ImageView backgroundImage;
   /**
    * Looked up again on every updatePlayerUi call and cleared in onStop.
    */
   SeekBar seekBar;
  
   /**
    * The play and pause buttons are never both visible: updatePlayPauseButtons shows exactly one
    * of them.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * The running metadata fetch. showTrackInfo clears it and onDestroy cancels it.
    */
   AudioTask infoTask;
   
   /**
    * The last text passed to setTrackTitle, even when no title view was found. The service
    * receiver compares it with the no_track string.
    */
   String statusText;
   TrackInfoTask2 infoLoader;
   /**
    * Null until the player connection fills it. Every use checks for null, and onDestroy clears
    * it.
    */
   AudioService audioService;
   
   // cache service interaction
   boolean serviceConnected;
   /**
    * The bound cache service, or null. When it is null, cache actions fall back to start intents.
    */
   AudioCacheService cacheService;
   /**
    * bindRequested records a pending bindService call so onStart does not bind twice. onStop
    * unbinds when either flag is set and then clears both.
    */
   boolean isBound = false;
   private boolean bindRequested = false;

   private Audio155426$SetRingtoneReceiver ringtoneReceiver;
   
   boolean loaded = false;
   
   /**
    * Created with the activity, so posted runnables run on the thread that built it.
    */
   private final Handler handler = new Handler();
   
   /**
    * Display rotation recorded at the end of onCreate. -1 until then.
    */
   private int rotation = -1;
   
   /**
    * Both connection objects are handed this activity.
    */
   private ServiceConnection audioConnection = new PlayerServiceConnection(this);
   private ServiceConnection cacheConnection = new CacheServiceConnection5(this);
   /**
    * Drives the blinking current time while paused. Started by the receivers and stopped through
    * stopTimeBlink.
    */
   ProgressTicker blinkTicker = new ProgressTicker(new ToggleVisibilityRunnable2(this));
   /**
    * Posted on the seek bar one second after updatePlayerUi while the service is playing.
    */
   Runnable progressRunnable = new ProgressUpdateRunnable5(this);
   
   /**
    * Builds the share text "title (artist, album, year) URI", leaving out empty parts. Example:
    * title "Song", artist "A", year "1999", no album gives "Song (A, 1999)". With no title only
    * the URI is used. An empty result is returned as is.
    */
   private String
   getListeningText(AudioItem currentItem) {
      String text = "";
      if (currentItem != null) {
	 String title = currentItem.getTitle();
	 if (title != null && title.length() > 0) {
	    String artist = currentItem.getArtist();
	    String album = currentItem.getAlbum();
	    String year = currentItem.getYear();
   
	    boolean hasArtist = artist != null && artist.length() > 0;
	    boolean hasAlbum = album != null && album.length() > 0;
	    boolean hasYear = year != null && year.length() > 0;
   
	    text = title;
	    if (hasArtist || hasAlbum || hasYear) {
	       text += " (";
	       if (hasArtist) {
		  text += artist;
		  if (hasAlbum) {
		     text += (", " + album);
		  }
		  if (hasYear) {
		     text += (", " + year);
		  }
	       }
	       else if (hasAlbum) {
		  text += album;
		  if (hasYear) {
		     text += (", " + year);
		  }
	       }
	       else if (hasYear) {
		  text += year;
	       }
	       text += ")";
	    }
	    // The URI follows the bracketed part, separated by a single space.
	    if (currentItem.isWebLink()) {
	       if (text.length() > 0) 
		  text += " ";
	       text += currentItem.getUri();
	    }
	 }
	 else {
	    String name = currentItem.getUri();
	    if (name != null && name.length() > 0)
	       text = currentItem.getUri();
	 }
      }
      // A non-empty result becomes the argument of the listening_to format string.
      return text.length() > 0 ? getString(R.string.listening_to, text) : "";
   }
   
   /**
    * Before asking SetRingtoneService to install the track at position as the given sound type,
    * checks in order that external storage is mounted, that a playlist exists, that the index is
    * valid, that the item is not a live stream, and that a ringtone request comes from a
    * phone-capable device. Each failed check shows a long toast instead. ringtoneType must be an
    * alarm, notification or ringtone constant, or getSoundTypeName throws on the error paths.
    */
   private void
   setAsSound(int position, int ringtoneType) {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
	 if (this.playlist != null) {
	    AudioItem currentItem;
	    if (playlist.isValidIndex(position)) {
	       currentItem = this.playlist.getItem(position);
	    }
	    else {
	       currentItem = null;
	    }
	    
	    if (currentItem != null) {
	       if (currentItem.getType().isLiveStream()) {
		  String errorMsg = getString(R.string.unable_to_set_live_stream, 
			getSoundTypeName(ringtoneType));
		  Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
	       }
	       else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
		  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	       }
	       else {
		  Intent intent = new Intent(this, SetRingtoneService.class);
		  intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM", currentItem);
		  intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
		  intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		  startService(intent);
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
	 String errorMsg = getString(R.string.unable_to_set_no_external_storage,
	       getSoundTypeName(ringtoneType));
	 Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
      }
   }
   
   private void
   loadPlaylist(long maxAgeMillisecs) {
      // The manager loads Audio155426_playlist.json when it is no older than maxAgeMillisecs.
      // onCreate and onRestart pass one day, and onCreate passes 0 while track info is being
      // restored. The reply goes to Audio155426$PlaylistManagerReceiver, which expands the
      // playlist when the load fails.
      Intent intent = new Intent(
	    "com.dratefen.app.azulao.Audio155426.PlaylistManager.action.LOAD", null, this, 
	    Audio155426_PlaylistManager.class
      );
      intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", "Audio155426_playlist.json");
      intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      startService(intent);
   }

   /**
    * Creates the adapter once and afterwards only swaps its playlist. It then restores the scroll
    * position written by savePreferences.
    */
   void
   updateList(ListView lv) {
      // A null list view makes the whole call do nothing, including the pending refresh.
      if (lv != null) {
	 if (getListAdapter() == null) {
	    setListAdapter(new PlaylistAdapter(this, playlist, 
		  R.layout.audio_list_row_audio155426));
	 }
	 else {
	    PlaylistAdapter adapt = (PlaylistAdapter) getListAdapter(); 
	    if (adapt != null) {
	       adapt.setPlaylist(playlist);
	    }
	 }
	 // Uses the activity's own preferences, where savePreferences keeps the list position. The
	 // play mode and repeat mode live in a separate shared file.
	 SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	 if (prefs != null) {
	    int listIndex = prefs.getInt("listIndex", 0);
	    int listTop = prefs.getInt("listTop", 0);
	    getListView().setSelectionFromTop(listIndex, listTop);
	 }
	 // A pending refresh starts track 0 only if the service is idle, or is stopped and
	 // playing some other playlist.
	 if (needsRefresh && playlist != null && audioService != null) {
	    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
	    if (audioService.isIdle() || 
		  (audioService.isStopped() && !isActive)) {
	       playTrack(0);
	    }
	    needsRefresh = false;
	 }
      }
   }
   
   /**
    * Fills the track info dialog fields. Missing metadata is matched by identity against
    * TrackMetadata.empty(). Artist, album and year are always cleared here, so those dialog
    * sections stay hidden for this path.
    */
   void
   postTrackInfo(final AudioItem audioItem, final TrackMetadata meta) {
      if (meta == null || meta == TrackMetadata.empty()) {
	 trackInfoTitle = audioItem.getTitle();
	 trackInfoShoutcast = "";
      }
      else {
	 // Separates the lines of the title and the stream status block.
	 String crlf = System.getProperty("line.separator");
	 
	 // The stream's current song title, when present, goes under the item title after a blank
	 // line. For example "Radio" with song "Tune" gives "Radio", two separators, then "Tune".
	 boolean hasDescription = meta.getSongTitle().length() > 0;
	 trackInfoTitle = audioItem.getTitle();
	 if (hasDescription)
	    trackInfoTitle += (crlf + crlf + meta.getSongTitle());
      
	 // Five lines: online or offline (status 0 means offline), current and unique listeners, peak
	 // listeners, maximum listeners and bitrate.
	 trackInfoShoutcast =
	    (meta.getStatus() == 0 ? 
	       getString(R.string.metadata_status_offline) :
	       getString(R.string.metadata_status_online)) + crlf +
	       getString(R.string.metadata_current_listeners, meta.getCurrentListeners(),
		     meta.getUniqueListeners()) + crlf +
	       getString(R.string.metadata_peak_listeners, meta.getPeakListeners()) + crlf +
	       getString(R.string.metadata_max_listeners, meta.getMaxListeners()) + crlf +
	       getString(R.string.metadata_bitrate, meta.getBitrate());
      }
      trackInfoAlbum = "";
      trackInfoArtist = "";
      trackInfoYear = "";
      // The description is copied on both paths, so it shows even without metadata.
      trackInfoDescription = audioItem.getDescription();
   }
   
   /**
    * Marks the fetch as finished by clearing infoTask and pendingItem. It then posts
    * PlayTrackRunnable with the item and metadata instead of touching the UI directly.
    */
   void
   showTrackInfo(AudioItem audioItem, TrackMetadata meta) {
      infoTask = null;
      pendingItem = null;
      if (handler != null) {
	 handler.post(new PlayTrackRunnable(this, audioItem, meta));
      }
   }
   
   private void
   updatePlayOrderIndicator(PlayOrder value) {
      View v = findViewById(R.id.indicator_shuffle);
      if (v != null) {
	 switch (value) {
	 case SHUFFLE:
	    ((ImageView) v).setImageDrawable(getResources().getDrawable(
		  R.drawable.ic_indicator_shuffle_on));
	    break;
	 case SEQUENTIAL:
	    ((ImageView) v).setImageDrawable(getResources().getDrawable(
		  R.drawable.ic_indicator_shuffle_off));
	    break;
	 default:
	    ((ImageView) v).setImageDrawable(getResources().getDrawable(
		  R.drawable.ic_indicator_shuffle_off));
	    break;
	 }
      }
   }

   /**
    * Applies order to the activity playlist first and then to the service playlist, shuffling each
    * when order is SHUFFLE. It then updates the indicator and stores the name under PLAYLIST_MODE
    * for getPlayOrder. A non-empty motd is shown as a toast, and null skips it.
    */
   private void
   setPlayOrder(PlayOrder order, String motd) {
      if (playlist != null) {
	 playlist.setPlayOrder(order);
	 if (order == PlayOrder.SHUFFLE) {
	    playlist.shuffle();
	 }
      }
      Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (audioPlaylist != null) {
	 audioPlaylist.setPlayOrder(order);
	 if (order == PlayOrder.SHUFFLE) {
	    // The service playlist gets its own shuffle only when it does not already have this
	    // playlist's order.
	    if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
	       audioPlaylist.shuffle();
	    }
	 }
      }

      updatePlayOrderIndicator(order);
      // The "com.dratefen.app.azulao.AudioActivity" file is where getRepeatMode and getPlayOrder
      // read the modes back. commit writes synchronously.
      SharedPreferences prefs = getSharedPreferences(
	    "com.dratefen.app.azulao.AudioActivity",
	    Context.MODE_PRIVATE);
      if (prefs != null) {
	 SharedPreferences.Editor edit = prefs.edit();
	 if (edit != null) {
	    edit.putString("PLAYLIST_MODE", order.name());
	    edit.commit();
	 }
      }
      if (motd != null && motd.length() > 0) {
	 showToast(motd);
      }
   }
   
   private void
   updateRepeatIndicator(RepeatMode value) {
      View v = findViewById(R.id.indicator_repeat);
      if (v != null) {
	 switch (value) {
	 case OFF:
	    ((ImageView) v).setImageDrawable(getResources().getDrawable(
		  R.drawable.ic_indicator_repeat_off));
	    break;
	 case ONE_TRACK:
	    ((ImageView) v).setImageDrawable(getResources().getDrawable(
		  R.drawable.ic_indicator_repeat_one));
	    break;
	 case ALL_TRACKS:
	    ((ImageView) v).setImageDrawable(getResources().getDrawable(
		  R.drawable.ic_indicator_repeat_all));
	    break;
	 default:
	    ((ImageView) v).setImageDrawable(getResources().getDrawable(
		  R.drawable.ic_indicator_repeat_off));
	    break;
	 }
      }
   }

   /**
    * The mode goes to the service itself rather than to its playlist, and to the activity
    * playlist. It is then stored under REPEAT_MODE, where getRepeatMode reads it. As with
    * setPlayOrder, a non-empty motd becomes a toast.
    */
   private void
   setRepeatMode(RepeatMode value, String motd) {
      if (audioService != null)
	 audioService.setRepeatMode(value);
      if (playlist != null)
	 playlist.setRepeatMode(value);
      updateRepeatIndicator(value);
      SharedPreferences prefs = getSharedPreferences(
	    "com.dratefen.app.azulao.AudioActivity",
	    Context.MODE_PRIVATE);
      if (prefs != null) {
	 SharedPreferences.Editor edit = prefs.edit();
	 if (edit != null) {
	    edit.putString("REPEAT_MODE", value.name());
	    edit.commit();
	 }
      }
      if (motd != null && motd.length() > 0) {
	 showToast(motd);
      }
   }
   
   void
   updatePlayPauseButtons(boolean playing) {
      // A playing state counts only when the service is playing this activity's playlist.
      // Otherwise the play button is shown.
      playing = playing && isPlayingCurrentPlaylist();
      if (playButton == null) {
	 playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
	 if (playing) {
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
	 if (playing) {
	    pauseButton.setVisibility(View.VISIBLE);
	 }
	 else {
	    pauseButton.setVisibility(View.GONE);
	 }
      }
   }
   
   // true if the cache service already holds a file for this url
   boolean
   isCached(String url) {
      // The cache service maps the URL to a file path, and only an existing file counts as cached.
      return cacheService != null && url != null && url.length() > 0 &&
	 new File(cacheService.getFilePath(url)).exists();
   }
   
   // true unless the url is the one whose page last failed
   boolean
   isNewHtml(String audioUrl) {
      return audioUrl != null && !audioUrl.equals(lastBadHtml);
   }

   /**
    * Marks position as current and reads the item through the list adapter, so updateList must
    * already have set the adapter. A null item stops here. When the service exists, it takes the
    * playlist with auto-play off, and a play intent carrying TRACK_INDEX starts it. The same
    * intent also binds the service when no binding exists. Otherwise the player UI refreshes
    * straight away.
    */
   void
   playTrack(int position) {
      if (playlist != null)
	 playlist.setCurrentIndex(position);
      AudioItem item = (AudioItem) getListAdapter().getItem(position);
      if (item == null) 
	 return;
      if (audioService != null) {
	 // The service takes this playlist and syncs, with auto-play off, before the play intent
	 // names the track.
	 audioService.setPlaylist(playlist);
	 audioService.syncPlaylist();
	 audioService.setAutoPlay(false);
	 Intent svc = new Intent(audioService.getPlayAction(), null, 
			this, audioService.getClass());
	 svc.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", position);
	 startService(svc);
	 // Dropping the cached title view makes updatePlayerUi write the now-playing text again.
	 trackTitleView = null;
	 if (!isBound) {
	    bindRequested = true;
	    bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
	 }
	 else {
	    updatePlayerUi();
	 }
      }
   }
   
   /**
    * Syncs an incoming playlist with the audio service's current playlist
    * and hands it to the service.
    */
   void
   syncPlaylist(Playlist incoming) {
      if (audioService != null && incoming != null) {
	 Playlist serviceList = audioService.getPlaylist();
	 if (serviceList != null) {
	    // Must run before the isIdentical and isSamePlaylist comparisons below.
	    Playlist.prepareComparison();
	    // Compares the service list with the playlist field, not with incoming. The index repair
	    // below runs only when they differ.
	    if (!serviceList.isIdentical(playlist)) {
	       // When the service is playing a different playlist, nothing is handed over and the
	       // service keeps its own list.
	       if (!serviceList.isSamePlaylist(incoming)) {
		  return;
	       }
	       int serviceIndex = serviceList.getCurrentIndex();
	       // The service's own index is trusted only if it still points at the item it is playing.
	       // Otherwise the current item is looked up in incoming, first as an item, then by URI.
	       if (serviceIndex == -1 ||
		     !AudioItem.isSame(serviceList.getItem(serviceIndex), 
				audioService.getCurrentItem())) {
		  AudioItem item = audioService.getCurrentItem();
		  serviceIndex = -1;
		  if (item != null) {
		     serviceIndex = incoming.indexOf(item);
		     if (serviceIndex == -1)
			serviceIndex = incoming.indexOfUri(item.getUri());
		  }
	       }
	       // Example: the service index is 3 but the service is playing item Y, which sits at
	       // index 5 in incoming. The lookup finds 5 and incoming moves to 5. A result of -1
	       // leaves incoming's index as it was.
	       if (incoming.isValidIndex(serviceIndex)) {
		  incoming.setCurrentIndex(serviceIndex);
	       }
	    }
	    // incoming also takes the service's player state, so the list rows show the state of the
	    // track being played.
	    incoming.setPlayerState(audioService.getState());
	 }
	 audioService.setPlaylist(incoming);
	 audioService.syncPlaylist();
      }
   }

   private void
   showToast(String text) {
      if (text != null && text.length() > 0) {
	 if (toast == null)
	    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	 if (toast != null) {
	    toast.setText(text);
	    toast.show();
	 }
      }
   }
   
   private String 
   getSoundTypeName(int ringtoneType) {
      String name = "";
      switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
	 name = getString(R.string.alarm_sound);
	 break;
      case RingtoneManager.TYPE_NOTIFICATION:
	 name = getString(R.string.notification_sound);
	 break;
      case RingtoneManager.TYPE_RINGTONE:
	 name = getString(R.string.ringtone);
	 break;
      default:
	 throw new IllegalArgumentException(
	       "Invalid type: " + ringtoneType);
      }
      return name;
   }
   
   /**
    * Like setCurrentTime, finds its view lazily and skips silently while the layout lacks it.
    */
   private void
   setTotalTime(String totalTime) {
      if (totalTimeView == null) {
	 totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
	 totalTimeView.setText(totalTime);
      }
   }
   
   final void
   setCurrentTime(String currentTime) {
      if (currentTimeView == null) {
	 currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
	 currentTimeView.setText(currentTime);
      }
   }
   
   final void
   setTrackTitle(String trackTitle) {
      // Recorded before the view lookup, so the text is saved with the instance state even when no
      // title view exists.
      statusText = trackTitle;
      if (trackTitleView == null) {
	 trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
	 trackTitleView.setText(trackTitle);
      }
   }
   
   /**
    * The stored REPEAT_MODE name wins, with OFF when the key is missing. valueOf throws if the
    * stored name matches no constant. The fallback to the playlist, then the service, then OFF
    * applies only when no preferences object is returned.
    */
   final RepeatMode
   getRepeatMode() {
      RepeatMode value = null;
      SharedPreferences prefs = getSharedPreferences("com.dratefen.app.azulao.AudioActivity",
	    Context.MODE_PRIVATE);
      if (prefs != null)
	 value = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", 
	       RepeatMode.OFF.name()));
      if (value == null) {
	 if (playlist != null)
	    value = playlist.getRepeatMode();
	 else if (audioService != null)
	    value = audioService.getRepeatMode();
	 else
	    value = RepeatMode.OFF;
      }
      return value;
   }
   
   /**
    * Like getRepeatMode, but reads PLAYLIST_MODE with SEQUENTIAL as the default, and falls back to
    * the play order of the playlist or the service.
    */
   final PlayOrder 
   getPlayOrder() {
      PlayOrder value = null;
      SharedPreferences prefs = getSharedPreferences("com.dratefen.app.azulao.AudioActivity",
	    Context.MODE_PRIVATE);
      if (prefs != null)
	 value = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", 
	       PlayOrder.SEQUENTIAL.name()));
      if (value == null) {
	 if (playlist != null)
	    value = playlist.getPlayOrder();
	 else if (audioService != null)
	    value = audioService.getPlayOrder();
	 else
	    value = PlayOrder.SEQUENTIAL;
      }
      return value;
   }
   
   private void 
   savePreferences() {
      // The first visible row and its pixel offset. For example, row 12 scrolled up by 30 px
      // stores listIndex 12 and listTop -30, which updateList passes to setSelectionFromTop.
      int index = getListView().getFirstVisiblePosition();
      View v = getListView().getChildAt(0);
      int top = v == null ? 0 : v.getTop();
      
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
	 SharedPreferences.Editor edit = prefs.edit();
	 if (edit != null) {
	    edit.putInt("listIndex", index);
	    edit.putInt("listTop", top);
	    // The player state and current index are stored only when a playlist exists. The list
	    // position is stored either way.
	    if (playlist != null) {
	       edit.putString("playerState", playlist.getPlayerState().name());
	       edit.putInt("currentTrack", playlist.getCurrentIndex());
	    }
	    edit.commit();
	 }
      }
   }
   
   /**
    * The gate used by the receivers and the controls. It is false when the service or the playlist
    * is missing, or when the service is playing another list.
    */
   final boolean
   isPlayingCurrentPlaylist() {
      return audioService != null && playlist != null &&
	 playlist.isSamePlaylist(audioService.getPlaylist());
   }
   
   // stops the blink ticker and makes the current time visible
   void
   stopTimeBlink() {
      if (blinkTicker != null && currentTimeView != null) {
	 blinkTicker.stop();
	 currentTimeView.setVisibility(View.VISIBLE);
      }
   }
      
   /**
    * True when no TelephonyManager is available. Only the PHONE_TYPE_NONE answer makes it false.
    */
   private boolean
   isPhoneCapable() {
      boolean yes = true;
      TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (tmgr != null)
	 if(tmgr.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_NONE) 
	    yes = false;
      return yes;
   }
   
   /**
    * The text comes from the service's now-playing text (unless it is the no_track text) plus the
    * item URI. Failing that it comes from the playlist's current item, and finally from the theme
    * label.
    */
   private Intent
   createShareIntent() {
      String text = "";
      // The service's now-playing text is used only while it has a track. Otherwise the playlist's
      // current item is used, and only when an index is set.
      if (audioService != null && audioService.hasTrack()) {
	 String trackTitle = audioService.getNowPlayingText();
	 if (trackTitle != null && trackTitle.length() > 0 && 
	       !trackTitle.equals(getString(R.string.no_track))) {
	    text = getString(R.string.listening_to, trackTitle);
	 }
	 AudioItem currentItem = audioService.getCurrentItem();
	 if (currentItem != null && currentItem.isWebLink()) {
	    if (text.length() > 0)
	       text += " ";
	    text += currentItem.getUri();
	 }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
	 text = getListeningText(playlist.getCurrentItem());
      }
      if (text.length() == 0) {
	 text = getString(R.string.listening_to, 
	       ThemeHelper.getAppTitle(this, themeIndex));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, text);
      return intent;
   }

   /**
    * Before onCreateOptionsMenu has created the refresh item, the request is remembered in
    * startProgressWhenReady and replayed once the item exists.
    */
   private void
   showRefreshProgress() {
      if (mRefreshItem != null) {
	 mRefreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	 startProgressWhenReady = false;
      }
      else {
	 startProgressWhenReady = true;
      }
   }
   
   final void
   expandPlaylist() {
      Intent manager = new Intent(
	    "com.dratefen.app.azulao.Audio155426.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
	    Audio155426_PlaylistManager.class
      );
      
      // The local playlist hides the field. The field changes only when the expanded result
      // arrives through the PLAYLIST_EXPANDED broadcast. The built list has no tracks yet, and the
      // manager fills it from the resource arrays named below.
      Playlist playlist = 
	 new PlaylistExpander(this)
	    .setFolder("Audio155426/playlist_624629_495624_155426")
	    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
	    .setPlayOrder(getPlayOrder())
	    .setRepeatMode(getRepeatMode())
	    .setOwner(getClass().getName())
	    .build();
      
      if (playlist != null) {
	 // The manager reads this object through its static current playlist rather than through the
	 // intent.
	 Audio155426_PlaylistManager.setCurrentPlaylist(playlist);
	 manager.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID", R.array.Audio155426_track_files);
	 manager.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio155426_track_titles);
	 manager.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio155426_track_descriptions);
	 manager.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio155426_track_types);
	 manager.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", "Audio155426_playlist.json");
	 // Asks the manager to write the JSON file after expanding, which is why the expanded branch
	 // of the receiver does not save again.
	 manager.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	 startService(manager);
	 showRefreshProgress();
      }
      else {
	 // When the playlist cannot be built, the current list is shown again without contacting the
	 // manager.
	 Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	 updateList(getListView());
      }
   }

   final void
   hideRefreshProgress() {
      if (mRefreshItem != null)
	 mRefreshItem.setActionView(null);
      // Also drops a pending spinner request, so a later onCreateOptionsMenu does not start one.
      startProgressWhenReady = false;
   }
   
   final void
   updatePlayerUi() {
      
   // set seekTo controls to match current player state   
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      // The seek bar is enabled only while the service is playing this activity's playlist.
      // Otherwise it is disabled and left as it is.
      if (seekBar != null) {
	 if (audioService != null && isPlayingCurrentPlaylist()) {
	    seekBar.setEnabled(true);
	    if (audioService.hasTrack()) {
	       seekBar.setMax(audioService.getDuration());
	       if (trackTitleView == null)
		  setTrackTitle(audioService.getNowPlayingText());
	       int position = audioService.getPosition();
	       // A position or duration of -1 shows "0:00" instead of a formatted time.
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
	       // Removing the pending update first leaves at most one progressRunnable queued by this
	       // method, and the runnable is queued again only while the service is playing.
	       seekBar.removeCallbacks(progressRunnable);
	       if (audioService.isPlaying()) {
		  seekBar.postDelayed(progressRunnable, 1000);
	       }
	    }
	    else {
	       seekBar.setProgress(0);
	    }
	    // A new listener replaces the old one on each refresh.
	    seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
	    updatePlayPauseButtons(audioService.isPlaying());
	 }
	 else {
	    seekBar.setEnabled(false);
	 }
      }
   }
   
   final void
   savePlaylist() {
      Intent intent = new Intent(
	    "com.dratefen.app.azulao.Audio155426.PlaylistManager.action.SAVE", null, this, 
	    Audio155426_PlaylistManager.class
      );
      intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", "Audio155426_playlist.json");
      // SAVE carries only the file name, so the playlist to write is published through the
      // manager's static field first.
      Audio155426_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }
   
   // syncs the shuffle and repeat indicators with the stored modes
   void
   showRefreshProgressIfNeeded() {
      updatePlayOrderIndicator(getPlayOrder());
      updateRepeatIndicator(getRepeatMode());
   }
   
   @Override
   protected void 
   onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }
   
   @Override
   public void 
   onBackPressed() {
      // The hooks run before the default back handling finishes the activity.
      ActivityHooks.onBackPressed(this);
      super.onBackPressed();
   }
   
   @Override
   public void 
   onClick(View v) {
      if (v != null) {
	 int id = v.getId();
	 if (id == R.id.play) {
	    // Play hands over the activity playlist, syncs, and starts at its current index, or at 0
	    // with no playlist, through the service's play action.
	    if (audioService != null) {
	       audioService.setPlaylist(playlist);
	       audioService.syncPlaylist();
	       Intent svc = new Intent(audioService.getPlayAction(), 
		     null, this, audioService.getClass());
	       svc.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", 
		     playlist != null ? playlist.getCurrentIndex() : 0);
	       svc.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
	       startService(svc);
	    }
	 }
	 else if (id == R.id.pause) {
	    if (audioService != null) {
	       startService(new Intent(audioService.getPauseAction(), 
		     null, this, audioService.getClass()));
	    }
	 }
	 else if (id == R.id.stop) {
	    if (audioService != null) {
	       startService(new Intent(audioService.getStopAction(), 
		     null, this, audioService.getClass()));
	    }
	 }
	 else if (id == R.id.prev) {
	    // While the service is playing this list, previous and next go to the service. Otherwise
	    // only the selection inside the playlist moves, and the rows are redrawn without starting
	    // playback.
	    if (isPlayingCurrentPlaylist()) {
	       startService(new Intent(audioService.getPreviousAction(), 
		     null, this, audioService.getClass()));
	    }
	    else { 
	       if (playlist != null) {
		  playlist.previous();
		  BaseAdapter adapt = (BaseAdapter) getListAdapter();
		  if (adapt != null) {
		     adapt.notifyDataSetChanged();
		  }
	       } else {
	          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	       }
	    }
	 }
	 else if (id == R.id.next) {
	    if (isPlayingCurrentPlaylist()) {
	       startService(new Intent(audioService.getNextAction(), 
		     null, this, audioService.getClass()));
	    }
	    else { 
	       if (playlist != null) {
		  playlist.advance(TrackAdvance.MANUAL);
		  BaseAdapter adapt = (BaseAdapter) getListAdapter();
		  if (adapt != null) {
		     adapt.notifyDataSetChanged();
		  }
	       } else {
	          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	       }
	    }
	 }
	 else if (id == R.id.indicator_shuffle_box) {
	    // Flips between SEQUENTIAL and SHUFFLE with a toast for the new state.
	    if (getPlayOrder() == PlayOrder.SEQUENTIAL) {
	       setPlayOrder(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    }
	    else {
	       setPlayOrder(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    }
	 }
	 else if (id == R.id.indicator_repeat_box) {
	    RepeatMode mode = getRepeatMode();
	    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
	    switch (mode) {
	    case ALL_TRACKS:
	       setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	       break;
	    case OFF:
	       setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	       break;
	    case ONE_TRACK:
	       setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	       break;
	    }
	 }
      }
   }
   
   @Override
   public boolean 
   onContextItemSelected(android.view.MenuItem item) {
      // Context items carry the list position as their id and an action code as their group, and
      // these group codes must match the ones in onCreateContextMenu. A handled group returns true
      // even when its enabling flag is off.
      int itemId = item.getItemId();
      if (itemId != -1) {
	 // context menu items carry the list position as their item id
	 int position = indexOffset + itemId;
	 switch (item.getGroupId()) {
	 case 1:
	    if (ringtoneEnabled)
	       setAsSound(position, RingtoneManager.TYPE_RINGTONE);
	    break;
	 case 2:
	    if (notificationEnabled)
	       setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
	    break;
	 case 3:
	    if (alarmEnabled)
	       setAsSound(position, RingtoneManager.TYPE_ALARM);
	    break;
	 case 4:
	    // Shares the chosen item's text, falling back to the theme's app title when the item gives
	    // none.
	    if (shareEnabled) {
	       Intent intent = null;
	       if (playlist != null) {
		  AudioItem currentItem = playlist.getItem(position);
		  if (currentItem != null) {
		     String text = getListeningText(currentItem);
		     if (text.length() == 0) {
			text = getString(R.string.listening_to, 
			      ThemeHelper.getAppTitle(this, themeIndex));
		     }
		     intent = new Intent(Intent.ACTION_SEND);
		     intent.setType("text/plain");
		     intent.putExtra(Intent.EXTRA_TEXT, text);
		  }
		  else {
		     Toast.makeText(this, R.string.error_could_not_get_selected_item, 
			   Toast.LENGTH_LONG).show();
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
	       AudioItem audioItem = playlist.getItem(position);
	       if (audioItem != null) {
		  // Both branches set pendingItem and show the same dialog. onPrepareDialog then picks the
		  // fetch path by isLiveStream.
		  boolean usingHttp = audioItem.getType().isLiveStream();
		  if (usingHttp) {
		     pendingItem = audioItem;
		     Audio155426.this.showDialog(Audio155426.DIALOG_GETTING_INFO);
		  }
		  else {
		     pendingItem = audioItem;
		     showDialog(Audio155426.DIALOG_GETTING_INFO);
		  }
	       }
	    }
	    break;
	 case 11:
	    if (playlist != null) {
	       AudioItem currentItem = playlist.getItem(position);
	       // Groups 11 and 12 download only cacheable items that are not live streams. They differ
	       // in the last download argument, which matches the AUTOPLAY extra sent when the cache
	       // service is not bound.
	       if (currentItem != null && currentItem.isCacheable() && 
		     !currentItem.getType().isLiveStream()) {
		  if (cacheService != null) {
		     cacheService.download(currentItem.getUri(), false, true);
		  }
		  else {
		     Intent intent = new Intent(
			   "com.dratefen.app.azulao.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
			   AudioCacheService.class);
		     intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", currentItem.getUri());
		     intent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", true);
		     startService(intent);
		  }
	       }
	    }
	    break;
	 case 12:
	    if (playlist != null) {
	       AudioItem currentItem = playlist.getItem(position);
	       if (currentItem != null && currentItem.isCacheable() && 
		     !currentItem.getType().isLiveStream()) {
		  if (cacheService != null) {
		     cacheService.download(currentItem.getUri(), false, false);
		  }
		  else {
		     Intent intent = new Intent(
			   "com.dratefen.app.azulao.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
			   AudioCacheService.class);
		     intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", currentItem.getUri());
		     intent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false);
		     startService(intent);
		  }
	       }
	    }
	    break;
	 case 13:
	    // Cancelling needs a bound cache service. There is no intent fallback.
	    if (playlist != null && cacheService != null) {
	       AudioItem currentItem = playlist.getItem(position);
	       if (currentItem != null) {
		  cacheService.cancelDownload(currentItem.getUri());
	       }
	    }
	    break;
	 case 14:
	    playTrack(position);
	    break;
	 case 15:
	    playTrack(position);
	    break;
	 case 16:
	    // Groups 16 and 17 act only when the row is the current track of the list the service is
	    // playing. They sync, turn auto-play off, then send pause or stop.
	    if (audioService != null && playlist != null) {
	       boolean active = playlist.isSamePlaylist(audioService.getPlaylist()) 
		  && playlist.isCurrentIndex(position);
	       if (active) {
		  audioService.syncPlaylist();
		  audioService.setAutoPlay(false);
		  startService(new Intent(audioService.getPauseAction(), 
			null, this, audioService.getClass()));
	       }
	    }
	    break;
	 case 17:
	    if (audioService != null && playlist != null) {
	       boolean active = playlist.isSamePlaylist(audioService.getPlaylist()) 
		  && playlist.isCurrentIndex(position);
	       if (active) {
		  audioService.syncPlaylist();
		  audioService.setAutoPlay(false);
		  startService(new Intent(audioService.getStopAction(), 
			null, this, audioService.getClass()));
	       }
	    }
	    break;
	 case 18:
	    {
	       if (audioService != null && playlist != null) {
		  boolean update = false;
		  // Rewinding the current track seeks the service to 0 and resets its cache progress. For
		  // any other row, only the cache progress is reset, and only when the cache service is
		  // bound.
		  if (playlist.isSamePlaylist(audioService.getPlaylist()) 
			&& playlist.isCurrentIndex(position)) {
		     audioService.syncPlaylist();
		     audioService.setAutoPlay(false);
		     audioService.seekTo(0);
		     if (cacheService != null) {
			cacheService.setProgress(playlist.getUriAt(position), 0);
		     }
		     update = true;
		  }
		  else if (cacheService != null) {
		     cacheService.setProgress(playlist.getUriAt(position), 0);
		     update = true;
		  }
		  if (update) {
		     BaseAdapter adapt = (BaseAdapter) getListAdapter();
		     if (adapt != null)
			adapt.notifyDataSetChanged();
		  }
	       }
	    }
	    break;
	 case 19:
	    // Deletes the cached file through the bound service, or through a DELETE intent when none
	    // is bound.
	    if (playlist != null) {
	       AudioItem currentItem = playlist.getItem(position);
	       if (currentItem != null) {
		  if (cacheService != null) {
		     cacheService.deleteCache(currentItem.getUri());
		  }
		  else {
		     Intent intent = new Intent(
			   "com.dratefen.app.azulao.AudioCache.action.DELETE", null, getApplicationContext(),
			   AudioCacheService.class);
		     intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", currentItem.getUri());
		     startService(intent);
		  }
	       }
	    }
	    break;
	 default:
	    return super.onContextItemSelected(item);
	 }
	 return true;
      }
      return super.onContextItemSelected(item);
   }
   
   @Override
   public void
   onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.audio_list);
      
      // ViewStub allows control of when inflation occurs in the layout process
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
	 stub.setLayoutResource(R.layout.music_controls);
	 // NO_ID keeps the inflated controls from replacing the ids of their own children, which
	 // findViewById relies on.
	 stub.setInflatedId(View.NO_ID);
	 View inflated = stub.inflate(); 
	 if (inflated == null) {
	    stub.setVisibility(View.GONE);
	 }
	 else {
	    TextView tv = (TextView) inflated.findViewById(R.id.track_title);
	    if (tv != null) {
	       try {
		  // A parse failure is swallowed, and the title keeps its layout colour.
		  tv.setTextColor(ColorParser.parseColor("#bebebe"));
	       }
	       catch (IllegalArgumentException ex) {
		  
	       }
	    }
	 }
      }

      // Every player control gets this activity as its listener. Missing views are skipped.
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
   
      View v = findViewById(R.id.prev);
      if (v != null)
	 v.setOnClickListener(this);
      
      v = findViewById(R.id.stop);
      if (v != null)
	 v.setOnClickListener(this);
      
      v = findViewById(R.id.next);
      if (v != null) {
	 v.setOnClickListener(this);
      }

      v = findViewById(R.id.indicator_shuffle_box);
      if (v != null) {
	 v.setOnClickListener(this);
      }

      v = findViewById(R.id.indicator_repeat_box);
      if (v != null) {
	 v.setOnClickListener(this);
      }

      // Resolved once per instance and reused by onStart and the share fallback.
      if (themeIndex == -1)
	 themeIndex = ThemeHelper.getThemeIndex(this);
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
	 ThemeHelper.setupActionBar(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, "list"));
	 ThemeHelper.applyTheme(this, actionBar, themeIndex);
      }

      ListView lv = getListView();
      // Long presses on rows open the menu built in onCreateContextMenu.
      registerForContextMenu(lv);
      
      backgroundImage = (ImageView) findViewById(R.id.background_image);
      if (backgroundImage != null) {
	 ImageLoader.loadImage(backgroundImage, getResources(), 
	       R.drawable.audio155426_background_image);
      }
      
      View frosting = findViewById(R.id.background_frosting);
      if (frosting != null) {
	 frosting.setBackgroundColor(0x7f333333);
      }
      
      boolean restoringTrackInfo = false; 
      // Restores the fields written by onSaveInstanceState under the same keys.
      if (savedInstanceState != null) {
      
      	 showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      	 lastBadHtml = savedInstanceState.getString("LastBad7Html");
      
      	 pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      	 // True when a fetch was in flight or the info dialog was open before recreation.
      	 restoringTrackInfo = pendingItem != null || showingTrackInfo;
      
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
         startProgressWhenReady = 
	    savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      
      // A fresh instance never starts playback on its own through updateList.
      needsRefresh = false;

      // load the playlist unless the playlist manager is already busy with it
      if (!Audio155426_PlaylistManager.isLoadingOrExpanding(this)) {
	 // The manager is asked to load. Until its broadcast arrives, the playlist stays null and no
	 // adapter is set.
	 playlistExpandable = Playlist.isExpandable(this, R.array.Audio155426_track_types, 
	       R.array.Audio155426_track_files);
	 if (playlistExpandable) {
	    needRefreshAction = true;
	    long duration = 24 * 3600 * 1000;  // reload if older than a day
	    // Passes 0 instead of one day while track info is being restored.
	    if (showingTrackInfo || restoringTrackInfo) {
	       duration = 0;
	    }
	    loadPlaylist(duration);
	 }
	 else {
	    // set playlist without copying it to background service
	    playlist = new PlaylistExpander(this)
		  .setFolder("Audio155426/playlist_624629_495624_155426")
		  .setTracks(this, R.array.Audio155426_track_files, R.array.Audio155426_track_titles, 
			R.array.Audio155426_track_descriptions, R.array.Audio155426_track_types)
		  .setLoadMode(PlaylistLoadMode.AUTOMATIC)
		  .setPlayOrder(getPlayOrder())
		  .setRepeatMode(getRepeatMode())
		  .setOwner(getClass().getName())
		  .build(); 
	    updateList(lv);
	 }
      }
      else {
	 // While the manager is busy, the expandable flags are computed only on a fresh start. On
	 // recreation they come from the bundle.
	 if (savedInstanceState == null) {
	    playlistExpandable = Playlist.isExpandable(this, R.array.Audio155426_track_types,
		  R.array.Audio155426_track_files);
	    needRefreshAction = playlistExpandable;
	 }
	 // Shows the spinner again, or queues it, when an expand is still running.
	 if (Audio155426_PlaylistManager.isExpanding(this))
	    showRefreshProgress();
      }

      // Volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);  

      LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
      ActivityHooks.onCreate(this, contentLayout);

      AppInitializer.init(this);

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
	 rotation = display.getRotation();
   }
   
   /**
    * Adds entries only for a valid playlist index. The title and track-info entries need a
    * non-null item. The ringtone entry also needs a phone-capable device. Cacheable, non-live
    * items get either a download entry or, once cached, a delete entry.
    */
   @Override
   public void
   onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      
      AdapterView.AdapterContextMenuInfo info = 
	 (AdapterView.AdapterContextMenuInfo) menuInfo;
      // Entries store the raw list position as their id, and onContextItemSelected adds
      // indexOffset back.
      int position = indexOffset + info.position;
      
      if (playlist != null && playlist.isValidIndex(position)) {
	 AudioItem audioItem = playlist.getItem(position);
	 if (audioItem != null) {
	    menu.setHeaderTitle(audioItem.getTitle());
	    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
	 }
	 else {
	    menu.setHeaderTitle(R.string.audio_context_menu_title);
	 }
   
	 if (ringtoneEnabled && isPhoneCapable())
	    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
	 if (notificationEnabled)
	    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
	 if (alarmEnabled)
	    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
	 if (shareEnabled) {
	    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
	 }
	 // A remote track can be downloaded into the cache, and deleted from it once there.
	 if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
	    if (isCached(audioItem.getUri()))
	       menu.add(19, info.position, 0, R.string.audio_context_menu_delete_download);
	    else
	       menu.add(12, info.position, 0, R.string.audio_context_menu_download);
	 }
      }
   }
   
   /**
    * Builds the about dialog, the indeterminate "getting info" progress dialog and the track info
    * dialog. The track info dialog's inflated view is kept in trackInfoView for onPrepareDialog
    * and onSaveInstanceState.
    */
   @Override
   protected Dialog 
   onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
      case Audio155426.DIALOG_ABOUT:
	 dialog = AboutDialogFactory.createAboutDialog(this);
	 break;
	 
      case Audio155426.DIALOG_GETTING_INFO:
	 {
	    ProgressDialog progressDialog = new ProgressDialog(this);
	    progressDialog.setMessage(getString(R.string.getting_track_info));
	    progressDialog.setIndeterminate(true);
	    progressDialog.setOnCancelListener(new CancelLoadListener(Audio155426.this));
	    dialog = progressDialog;
	 }
	 break;
	 
      case Audio155426.DIALOG_SHOW_TRACK_INFO:
      {
         LayoutInflater inflater = LayoutInflater.from(this);
         trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
         
         dialog = new AlertDialog.Builder(this)
           .setTitle(R.string.track_info_dialog_title)
           .setView(trackInfoView)
           .setPositiveButton(android.R.string.ok, 
        	new DialogFlagClickListener(Audio155426.this))
           .setOnCancelListener(new ActivityCancelFlagListener(
        	this))
           .create();
      }
      break;
      default:
	 dialog = super.onCreateDialog(id);
	 break;
      }
      return dialog;
   }
   
   @Override
   public boolean
   onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getSupportMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      
      // The share intent is built when the menu is created, from the now-playing state at that
      // moment. provider.a is called with the history file name first and then with the intent.
      if (shareActionEnabled) {
	 MenuItem shareItem = menu.findItem(R.id.share);
	 if (shareItem != null) {
	    ShareActionProvider provider = 
	       (ShareActionProvider) shareItem.getActionProvider();
      
	    if (provider != null) {
	       provider.a("share_history.xml");
	       provider.a(createShareIntent());
	    }
	 }
      }
      else {
	 menu.removeItem(R.id.share);
      }
      
      inflater.inflate(R.menu.default_options_menu, menu);
      
      // The refresh item is kept only when needRefreshAction is set, and a spinner requested
      // earlier starts now. Otherwise the item is removed and mRefreshItem is cleared.
      if (needRefreshAction) {
	 mRefreshItem = menu.findItem(R.id.refresh);
	 if (startProgressWhenReady) {
	    showRefreshProgress();
	 }
      }
      else {
	 mRefreshItem = null;
	 menu.removeItem(R.id.refresh);
      }
      
      return super.onCreateOptionsMenu(menu);
   }
   
   @Override
   protected void 
   onDestroy() {
      ActivityHooks.onDestroy(this);
      super.onDestroy();
      final AudioService service = audioService;
      // Cancels the running metadata fetch and drops references to the service and to the
      // background drawables.
      if (infoTask != null) {
	 infoTask.cancel(true);
	 infoTask = null;
      }
      pendingItem = null;
      audioService = null;
      if (backgroundImage != null) {
	 backgroundImage.setImageDrawable(null);
	 backgroundImage.setBackgroundDrawable(null);
	 backgroundImage = null;
      }
   }
   
   @Override
   protected void 
   onListItemClick(ListView l, View v, int position, long id) {
      // List positions are turned into playlist indices, and negative results are ignored.
      final int index = indexOffset + position;
      if (index >= 0)
	 playTrack(index);
      super.onListItemClick(l, v, position, id);
   }
   
   @Override
   public boolean
   onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
      case R.id.stop:
	 if (audioService != null) {
	    startService(new Intent(audioService.getStopAction(), 
		  null, this, audioService.getClass()));
	 }
	 handled = true;
	 break;
      case R.id.refresh:
      	 // Refresh stores the list position first, so updateList can restore it after the expanded
      	 // list arrives.
      	 savePreferences();
      	 expandPlaylist();
      	 handled = true;
      	 break;

      case R.id.share:
	 {
	    Intent intent = createShareIntent();
	    startActivity(intent);
	    handled = true;
	 }
	 break;
      case R.id.shuffle_mode_on:
	 setPlayOrder(PlayOrder.SHUFFLE, null);
	 break;
      case R.id.shuffle_mode_off:
	 setPlayOrder(PlayOrder.SEQUENTIAL, null);
	 break;
      case R.id.repeat_mode_off:
	 // Repeat choices act only when a playlist exists.
	 if (playlist != null) {
	    setRepeatMode(RepeatMode.OFF, null);
	    handled = true;
	 }
	 break;
      case R.id.repeat_mode_single:
	 if (playlist != null) {
	    setRepeatMode(RepeatMode.ONE_TRACK, null);
	    handled = true;
	 }
	 break;
      case R.id.repeat_mode_all:
	 if (playlist != null) {
	    setRepeatMode(RepeatMode.ALL_TRACKS, null);
	    handled = true;
	 }
	 break;
      case R.id.goto_current_track:
	 {
	    if (playlist != null) {
	       AudioService service = audioService;
	       // The row of the track that the service plays from this list is brought into view.
	       if (service != null && playlist.isSamePlaylist(service.getPlaylist())
		     && playlist.isValidIndex(playlist.getCurrentIndex())) {
		  getListView().setSelection(playlist.getCurrentIndex() - indexOffset);
		  handled = true;
		  break;
	       }
	    }
	    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    handled = true;
	 }
      }
      // Unhandled items go to ThemeHelper and then to the default handling.
      return handled || 
	    ThemeHelper.handleOptionsItem(Audio155426.this, item) || 
	    super.onOptionsItemSelected(item);
   }
   
   @Override
   protected void
   onPause() {
      ActivityHooks.onPause(this);
      super.onPause();
      // The list position is saved on every pause, and retainingConfig is reset after any
      // configuration-change flag.
      savePreferences();
      retainingConfig = false;
   }

   @Override
   protected void
   onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == Audio155426.DIALOG_SHOW_TRACK_INFO) {
         // Each section is shown only when its field is non-empty, and otherwise its heading, line
         // and text are hidden. A missing title shows track_has_no_title.
         if (showingTrackInfo) {
            if (trackInfoView != null) {
               TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (text != null) {
        	  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        	     text.setText(trackInfoTitle);
        	  }
        	  else {
        	     text.setText(getString(R.string.track_has_no_title));
        	  }
               }
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               text = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        	  if (heading != null)
        	     heading.setVisibility(View.VISIBLE);
        	  if (line != null)
        	     line.setVisibility(View.VISIBLE);
        	  if (text != null) {
        	     text.setText(trackInfoArtist);
        	     text.setVisibility(View.VISIBLE);
        	  }
               }
               else {
        	  if (heading != null)
        	     heading.setVisibility(View.GONE);
        	  if (line != null)
        	     line.setVisibility(View.GONE);
        	  if (text != null)
        	     text.setVisibility(View.GONE);
               }
               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               text = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        	  if (heading != null)
        	     heading.setVisibility(View.VISIBLE);
        	  if (line != null)
        	     line.setVisibility(View.VISIBLE);
        	  if (text != null) {
        	     text.setText(trackInfoAlbum);
        	     text.setVisibility(View.VISIBLE);
        	  }
               }
               else {
        	  if (heading != null)
        	     heading.setVisibility(View.GONE);
        	  if (line != null)
        	     line.setVisibility(View.GONE);
        	  if (text != null)
        	     text.setVisibility(View.GONE);
               }
               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               text = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
        	  if (heading != null)
        	     heading.setVisibility(View.VISIBLE);
        	  if (line != null)
        	     line.setVisibility(View.VISIBLE);
        	  if (text != null) {
        	     text.setText(trackInfoYear);
        	     text.setVisibility(View.VISIBLE);
        	  }
               }
               else {
        	  if (heading != null)
        	     heading.setVisibility(View.GONE);
        	  if (line != null)
        	     line.setVisibility(View.GONE);
        	  if (text != null)
        	     text.setVisibility(View.GONE);
               }
               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        	  if (heading != null)
        	     heading.setVisibility(View.VISIBLE);
        	  if (line != null)
        	     line.setVisibility(View.VISIBLE);
        	  if (text != null) {
        	     text.setText(trackInfoShoutcast);
        	     text.setVisibility(View.VISIBLE);
        	  }
               }
               else {
        	  if (heading != null)
        	     heading.setVisibility(View.GONE);
        	  if (line != null)
        	     line.setVisibility(View.GONE);
        	  if (text != null)
        	     text.setVisibility(View.GONE);
               }
               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               text = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        	  if (heading != null)
        	     heading.setVisibility(View.VISIBLE);
        	  if (line != null)
        	     line.setVisibility(View.VISIBLE);
        	  if (text != null) {
        	     text.setText(trackInfoDescription);
        	     text.setVisibility(View.VISIBLE);
        	     
        	     ScrollView vwScroller = (ScrollView) 
        		trackInfoView.findViewById(R.id.scrollview);
        	     if (vwScroller != null) {
        		// The scroll back to the saved offset is posted so that it runs after the dialog
        		// lays out its text.
        		vwScroller.post(new ScrollToOffsetRunnable(
        		      Audio155426.this, vwScroller));
        	     }
        	  }
               }
               else {
        	  if (heading != null)
        	     heading.setVisibility(View.GONE);
        	  if (line != null)
        	     line.setVisibility(View.GONE);
        	  if (text != null)
        	     text.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == Audio155426.DIALOG_GETTING_INFO) {
         AudioItem audioItem = pendingItem;
         if (audioItem != null) {
	    // Live streams are fetched over HTTP unless their URI is the one that failed last, in
	    // which case empty metadata is shown at once.
	    boolean usingHttp = audioItem.getType().isLiveStream();
	    if (usingHttp) {
        	 if (isNewHtml(audioItem.getUri())) {
        	    pendingItem = audioItem;
        	    TrackLoadCallback callback = new TrackLoadCallback(
        		  Audio155426.this, audioItem);
        	    HtmlFetcher task = new HtmlFetcher(callback);
        	    infoTask = task;
        	    task.execute(new String[] {audioItem.getUri()});
        	 }
        	 else {
        	    showTrackInfo(audioItem, TrackMetadata.empty());
        	 }
	    }
	    else {
	       pendingItem = audioItem;
	       TrackInfoCallback4 callback = new TrackInfoCallback4(
        	  Audio155426.this, audioItem);
	       // Asset paths are joined to the playlist folder. For example, URI "a.mp3" opens
	       // "Audio155426/playlist_624629_495624_155426/a.mp3". Items that are not assets are read
	       // by URI through LocalMetadataTask.
	       if (audioItem.isAsset()) {
        	  AssetMetadataTask task = new AssetMetadataTask(callback);
        	  infoTask = task;
        	  try {
        	     String location = audioItem.getUri();
        	     String folder = playlist != null ? playlist.getFolder()
        	     	: "Audio155426/playlist_624629_495624_155426";
        	     if (folder != null && !"".equals(folder)) {
        		location = folder + "/" + location;
        	     }
        	     task.execute(new AssetFileDescriptor[] {
        		   getAssets().openFd(location)});
        	  }
        	  catch (IOException ex) {
        	     // An unopenable asset clears the loading state and posts
        	     // PrepareTrackDialogRunnable instead of running the task.
        	     ex.printStackTrace();
        	     infoTask = null;
        	     pendingItem = null;
        	     if (handler != null) {
        		handler.post(new PrepareTrackDialogRunnable(
        		      Audio155426.this, audioItem));
        	     }
        	  }
	       }
	       else {
        	  LocalMetadataTask task = new LocalMetadataTask(callback);
        	  infoTask = task;
        	  task.execute(new String[] {audioItem.getUri()});
	       }
	    }
         }
         else {
	    // Without a pending item, for example after recreation without one, an error runnable is
	    // posted instead.
	    if (handler != null) {
	       handler.post(new TrackInfoErrorRunnableB(
		     Audio155426.this));
	    }
         }
      }
   }
   
   @Override
   public boolean
   onPrepareOptionsMenu(Menu menu) {
      // Checks the submenu entries that match the stored play order and repeat mode each time the
      // menu opens.
      MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
      if (shuffleMode != null) {
	 SubMenu sm = shuffleMode.getSubMenu();
	 if (sm != null) {
	    int item = (getPlayOrder() == PlayOrder.SEQUENTIAL) ?
		  R.id.shuffle_mode_off : R.id.shuffle_mode_on;
	    MenuItem menuItem = sm.findItem(item);
	    if (menuItem != null)
	       menuItem.setChecked(true);
	 }
      }
      MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
      if (repeatMode != null) {
	 SubMenu sm = repeatMode.getSubMenu();
	 if (sm != null) {
	    int item = R.id.repeat_mode_off;
	    switch (getRepeatMode()) {
	    case OFF:
	       item = R.id.repeat_mode_off;
	       break;
	    case ONE_TRACK:
	       item = R.id.repeat_mode_single;
	       break;
	    case ALL_TRACKS:
	       item = R.id.repeat_mode_all;
	       break;
	    }
	    MenuItem menuItem = sm.findItem(item);
	    if (menuItem != null)
	       menuItem.setChecked(true);
	 }
      }
      return super.onPrepareOptionsMenu(menu);
   }
   
   @Override
   protected void
   onRestart() {
      super.onRestart();
      // Only an expandable playlist talks to the manager on restart. EXPANDED triggers a new
      // expand, SAVED reloads files up to a day old, and any other status does nothing.
      if (playlistExpandable) {
	 ActivityHooks.onRestart();
	 PlaylistStatus status = Audio155426_PlaylistManager.getStatus(this);
	 if (status == PlaylistStatus.EXPANDED) {
	    expandPlaylist();
	 }
	 else if (status == PlaylistStatus.SAVED) {
	    long duration = 24 * 3600 * 1000;
	    loadPlaylist(duration);
	 }
      }
   }
   
   @Override
   protected void
   onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      // Kept until onResume applies it to the list and then clears it.
      listState = savedInstanceState.getParcelable("listState");
   }

   @Override
   protected void
   onResume() {
      super.onResume();
      
      if (listState != null) {
	 getListView().onRestoreInstanceState(listState);
	 listState = null;
      }
      
      ActivityHooks.onResume(this);
   }
   
   @Override
   public Object
   onRetainNonConfigurationInstance() {
      // Marks that the activity is being recreated. onPause resets the flag.
      retainingConfig = true;
      return super.onRetainNonConfigurationInstance();
   }

   @Override
   public void
   onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      
      // The list state is written on every save, alongside the track info fields and flags that
      // onCreate reads back.
      listState = getListView().onSaveInstanceState();
      outState.putParcelable("listState", listState);
      
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
        	// The scroll offset is taken from the live dialog only while it is open. Otherwise the
        	// last stored value is saved.
        	trackInfoScrollY = view.getScrollY();
        	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }
   
   @Override
   protected void
   onStart() {
      super.onStart();
      ActivityHooks.onStart(this);
      ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);
      streamType = PodcastPreferences.getStreamType(this);
      
      // The audio service is bound with the START action at most once until onStop. The cache
      // binding result is kept so onStop unbinds only what was bound.
      if (!isBound) {
	 if (!bindRequested) {
	    bindRequested = true;
	    Intent service = new Intent("com.dratefen.app.azulao.audio.action.START",
		  null, this, AudioService.class);
	    service.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
	    bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
	 }
      }
      if (!serviceConnected) {
	 serviceConnected = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver is created and registered only when none exists, and onStop unregisters it
      // and sets it back to null.
      if (audioServiceReceiver == null) {
	 IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.broadcast.STATE_CHANGED");
	 filter.addAction("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
	 filter.addAction("com.dratefen.app.azulao.broadcast.POSITION_CHANGED");
	 filter.addAction("com.dratefen.app.azulao.broadcast.TRACK_CHANGED");
	 filter.addAction("com.dratefen.app.azulao.broadcast.ERROR");
	 filter.addCategory(Intent.CATEGORY_DEFAULT);
	 audioServiceReceiver = new Audio155426$AudioServiceReceiver(Audio155426.this);
	 if (audioServiceReceiver != null)
	    registerReceiver(audioServiceReceiver, filter);
      }
      if (ringtoneReceiver == null) {
	 IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
	 filter.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
	 filter.addCategory(Intent.CATEGORY_DEFAULT);
	 ringtoneReceiver = new Audio155426$SetRingtoneReceiver(Audio155426.this);
	 if (ringtoneReceiver != null)
	    registerReceiver(ringtoneReceiver, filter);
      }
      if (playlistManagerReceiver == null) {
	 IntentFilter filter = 
	    new IntentFilter("com.dratefen.app.azulao.Audio155426.PlaylistManager.broadcast.PLAYLIST_LOADED");
	 filter.addAction("com.dratefen.app.azulao.Audio155426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	 filter.addAction("com.dratefen.app.azulao.Audio155426.PlaylistManager.broadcast.PLAYLIST_SAVED");
	 filter.addAction("com.dratefen.app.azulao.Audio155426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	 filter.addAction("com.dratefen.app.azulao.Audio155426.PlaylistManager.broadcast.ERROR");
	 filter.addCategory(Intent.CATEGORY_DEFAULT);
	 playlistManagerReceiver = new Audio155426$PlaylistManagerReceiver(Audio155426.this);
	 if (playlistManagerReceiver != null) {
	    registerReceiver(playlistManagerReceiver, filter);
	 }
      }
      // Refreshed after the bindings and receivers are set up, with whatever service state is
      // already known.
      updatePlayerUi();
   }
   
   @Override
   protected void
   onStop() {
      super.onStop();
      // Saves an expandable playlist unless the manager is already saving or expanding.
      if (playlistExpandable) {
	 if (!Audio155426_PlaylistManager.isSavingOrExpanding(this))
	    savePlaylist();
      }
      if (cacheSyncTask != null) {
	 cacheSyncTask.cancel(true);
	 cacheSyncTask = null;
      }
      if (isBound || bindRequested) {
	 unbindService(audioConnection);
	 isBound = false;
	 bindRequested = false;
      }
      if (serviceConnected) {
	 unbindService(cacheConnection);
	 serviceConnected = false;
      }
      if (audioServiceReceiver != null) {
	 unregisterReceiver(audioServiceReceiver);
	 audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
	 unregisterReceiver(ringtoneReceiver);
	 ringtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
	 unregisterReceiver(playlistManagerReceiver);
	 playlistManagerReceiver = null;
      }
      
      // Views are dropped so the next start looks them up again, and any spinner or pending
      // spinner request is cleared.
      trackTitleView = null;
      seekBar = null;
      hideRefreshProgress();
      ActivityHooks.onStop(this);
   }

   @Override
   protected void
   onUserLeaveHint() {
      AudioService service = audioService;
   }
   
   /**
    * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
    */
   static final int DIALOG_ABOUT = 0;
   static final int DIALOG_SHOW_TRACK_INFO = 2;
   static final int DIALOG_GETTING_INFO = 3;
}
// eof: Audio155426.java
