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
 * The audio playlist activity class.  Plays audio streams from a set of
 * individual URLs or from Shoutcast/Icecast playlist URLs.
 */
public class Audio155420 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Static, so the value is shared by every instance of this activity.
	 */
	private static boolean enabledFlag = true;
	/**
	 * Static and shared by every instance; onCreate asks it with the "list" key whether the action
	 * bar shows the home-as-up affordance.
	 */
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();
	
	/** Identifies the theme used by this activity */
	int themeId = -1;
	
	/** The playlist being managed by the activity */
	Playlist playlist;
	
	/** The type of streams played by a podcast playlist */
	private StreamType streamType = StreamType.STREAM;
	
	/** The audio service the activity is bound to */
	AudioService audioService;
	
	/** The audio cache service the activity is bound to */
	AudioCacheService audioCacheService;
	
	/** Whether the audio cache service is bound */
	boolean cacheServiceBound;
	
	/**
	 * Non-null only while registered: onStart creates and registers it, and onStop unregisters it
	 * and sets it back to null.
	 */
	private Audio155420$PlaylistManagerReceiver playlistReceiver;
	private Audio155420$AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Same lifetime as the other receivers: registered in onStart, unregistered and cleared in
	 * onStop.
	 */
	private Audio155420$SetRingtoneReceiver setRingtoneReceiver;
	
	/** The toast used by the activity to show messages */
	private Toast toast = null;
	
	/** Whether we're bound to the audio service */
	boolean bound = false;
	
	/** Whether we're in the process of binding to the audio service */
	private boolean binding = false;
	
	/** Whether the user can set ringtones from the playlist */
	private boolean ringtoneEnabled = true;
	
	/** Whether the user can set notification sounds from the playlist */
	private boolean notificationEnabled = true;
	
	/** Whether the user can set alarm sounds from the playlist */
	private boolean alarmEnabled = true;
	
	/** Whether the user can share the track or station to which they are listening */
	private boolean shareEnabled = true;
	
	/** Whether the user can share the track or station to which they are listening from
	 * the action bar */
	private boolean shareMenuEnabled = true;
	
	/**
	 * Inflated only when dialog 2 is first created, so it stays null until then; onPrepareDialog
	 * and onSaveInstanceState both check for that.
	 */
	private View trackInfoView;
	
	boolean restarting = false;
	
	/**
	 * Bound to the thread that constructs the activity (the main thread), so the runnables posted
	 * to it can touch views.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Stays -1 if onCreate gets no display to read the rotation from.
	 */
	private int rotation = -1;
	
	/** Used to track config (rotation) changes */
	private boolean configChanging;
	
	/* Hold these for persisting across config (rotation) changes */
	private Parcelable listState;
	/**
	 * Null until the options menu exists, or when the menu has no refresh action;
	 * showProgressIndicator then records the request in showProgressOnReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Saved in the instance state, so a progress request made during a rotation is shown once the
	 * rebuilt menu is ready.
	 */
	private boolean showProgressOnReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; onCreate sets it only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	
	/** Offset added to list positions to get playlist indices */
	private int listOffset;
	
	/**
	 * bindService and unbindService must get the same connection object, so these are created once
	 * per activity and never replaced.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnection155420(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection155420(this);
	
	ProgressTicker progressTicker = new ProgressTicker(new ProgressTickerListener(this));
	
	/** Runs to update the seek bar and current time indicator */
	Runnable progressUpdater = new ProgressUpdateRunnable155420(this);
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private AudioTask loadTask;
	
	/** Whether the playlist is expandable at the moment */
	private boolean playlistExpandable;
	
	/** Whether the first track should be played once the list is ready */
	boolean needsSync;
	
	/** Indicates a track info dialog is displayed */
	boolean showingTrackInfo;
	
	/** A track info task */
	TrackInfoTask2 infoTask;
	
	/** The track for which the track info task is getting data (if in progress) */
	AudioItem pendingTrack;

	/** Holds what we need from track info metadata across config (rotation) changes */
	String trackInfoTitle;
	/**
	 * These fields share the lifetime of trackInfoTitle: onSaveInstanceState writes them to the
	 * bundle and onCreate reads them back.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info dialog; it is saved only while that dialog shows, and
	 * defaults to 0.
	 */
	int trackInfoScrollY;
	
	/** The asynchronous task executing the fetching of track info data */
	AudioTask pendingTask;
	
	/** The last HTML fetched */
	volatile String lastHtml;
	
	/** The current time view */
	TextView currentTimeView;
	
	/** The seek bar for the current track */
	SeekBar seekBar;
	
	/** The total time view */
	private TextView totalTimeView;
	
	/** The view in the controls area used for the track title */
	private TextView trackTitleView;
	
	/** The background image view */
	private ImageView backgroundImage;

	/** The play button view */
	private ImageButton playButton;

	/** The pause button view */
	private ImageButton pauseButton;
	
	/** The current field text of the track title view */
	String statusText;
	
	/**
	 * Called when the activity is created.
	 * 
	 * A lot of initialization is performed here:
	 * 
	 * Music controls view stub is inflated
	 * Click listeners are set on the control buttons
	 * Playlist is loaded or created (with a restore if there was an orientation change)
	 * 
	 * @param savedInstanceState Activity state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any of the findViewById lookups below, or they all return
		// null.
		setContentView(R.layout.audio_list);
		
		// Null if the layout has no stub, and then the music controls are never inflated.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// taking the stub's.
			controls.setInflatedId(-1);
			View view = controls.inflate();
			
			// With nothing inflated, the stub is hidden so it takes no space.
			if (view == null) {
				controls.setVisibility(View.GONE);
			} else {
				TextView trackTitles = (TextView) view.findViewById(R.id.track_title);
				if (trackTitles != null) {
					try {
						trackTitles.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException iae) {
						// keep the color from the theme used
					}
				}
			}
		}

		// The lookup may return null if the controls were not inflated; updatePlayPauseButtons
		// repeats it on later calls.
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
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
		
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// The shuffle and repeat boxes are made clickable; onClick cycles their modes.
		View shuffleIndicatorBox = (View) findViewById(R.id.indicator_shuffle_box);
		
		if (shuffleIndicatorBox != null) {
			shuffleIndicatorBox.setOnClickListener(this);
		}
		
		View repeatIndicatorBox = (View) findViewById(R.id.indicator_repeat_box);
		
		if (repeatIndicatorBox != null) {
			repeatIndicatorBox.setOnClickListener(this);
		}
		
		// -1 means the theme has not been loaded yet.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeIndex(this);
		}
		
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ThemeHelper.setupActionBar(ab, false, homeUpHelper.shouldUseHomeAsUp(this, "list"));
			ThemeHelper.applyTheme(this, ab, themeId);
		}
		
		ListView view = getListView();
		// A long press on a row goes to onCreateContextMenu.
		registerForContextMenu(view);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		
		if (backgroundImage != null) {
			ImageLoader.loadImage(
					backgroundImage,
					getResources(),
					R.drawable.audio155420_background_image
			);
		}
		
		View rootView = findViewById(R.id.background_frosting);
		
		if (rootView != null) {
			// ARGB value: alpha 0x7f (127 of 255, about half opaque) over dark grey 0x333333.
			rootView.setBackgroundColor(0x7f333333);
		}
		
		// True when a track info fetch was in progress or the info dialog was open before the
		// activity was recreated.
		boolean restoring = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			// The track whose info was being fetched when state was saved; it is null if no fetch
			// was pending.
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			
			restoring = pendingTrack != null || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// setTrackTitle assigns statusText again, so the restored text survives the next save
			// too.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			showProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// No automatic start of the first track from here; restoreListState only plays when this
		// flag is set.
		needsSync = false;
		
		// When the manager is already loading or expanding, that job's broadcast delivers the
		// playlist, so no new request is made here.
		if (!Audio155420_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio155420_track_types,
					R.array.Audio155420_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 0 instead of 24 h (86400000 ms = 24 × 60 × 60 × 1000) when restoring
				// track info state.
				loadPlaylist(showingTrackInfo || restoring ? 0L : 86400000L);
			} else {
				// A non-expandable playlist is built at once from the bundled array resources,
				// with the stored play order and repeat mode.
				playlist = new PlaylistExpander(this)
						.setFolder("Audio155420/playlist_624629_495624_155420")
						.setTracks(this,
								R.array.Audio155420_track_files,
								R.array.Audio155420_track_titles,
								R.array.Audio155420_track_descriptions,
								R.array.Audio155420_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				// Attaches the adapter now, since no manager broadcast will arrive for a playlist
				// built here.
				restoreListState(view);
			}
		} else {
			// Only a fresh start computes these; after a rotation they were already read from the
			// bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio155420_track_types,
						R.array.Audio155420_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// Shows the spinner again if an expansion is still running, for example across a
			// rotation.
			if (Audio155420_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}

		// Makes the volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		AppInitializer.init(this);

		Display display =
			((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		
		if (display != null) {
			rotation = display.getRotation();
		}
	}
	
	/**
	 * Ask the playlist manager to load the saved playlist.
	 * 
	 * @param maxAgeMillis The maximum age of the saved playlist in milliseconds
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent svc = new Intent(
				"com.dratefen.app.azulao.Audio155420.PlaylistManager.action.LOAD",
				null,
				this,
				Audio155420_PlaylistManager.class);
		// The same file name is used by expandPlaylist and savePlaylist; all three must match or
		// the saved playlist is not found.
		svc.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", "Audio155420_playlist.json");
		svc.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(svc);
	}
	
	/**
	 * Attaches the adapter, or points the existing one at the current playlist, then restores the
	 * saved scroll position and, if needsSync is set, starts the first track.
	 */
	void restoreListState(ListView view) {
		if (view != null) {
			// The adapter is created only once; later calls swap in the playlist so the list keeps
			// its views.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(
						this,
						playlist,
						R.layout.audio_list_row_audio155420));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null) {
				// Written by saveListPosition; both default to 0, which is the top of the list.
				int idx = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				ListView list = getListView();
				list.setSelectionFromTop(idx, top);
			}
			
			if (needsSync && playlist != null && audioService != null) {
				boolean playlistIsCurrent =
					playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Starts track 0 only if the service is idle, or is stopped but holds another
				// playlist, so a track that is already playing is not restarted.
				if (audioService.isIdle() ||
						(audioService.isStopped() && !playlistIsCurrent)) {
					playTrack(0);
				}
				
				// Cleared only after a bound service has been checked; without the service the
				// flag stays set for the next call.
				needsSync = false;
			}
		}
	}
	
	/**
	 * Fill the track info fields from an item and its stream metadata.
	 * 
	 * @param item The track
	 * @param metadata The stream metadata, if any
	 */
	void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Reference comparison: metadata counts as missing only when it is null or the very object
		// that empty() returns.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			
			if (metadata.getSongTitle().length() > 0) {
				// Example: station "Radio" with song "Tune" gives "Radio", a blank line, then
				// "Tune"; an empty song title leaves just the station.
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			
			// Builds five lines: online or offline (offline when the status is 0), current and
			// unique listeners, peak listeners, max listeners, and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		
		// These are always blanked, so onPrepareDialog hides the artist, album and year rows for
		// tracks filled in here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	/**
	 * Clears the pending fetch before posting, so a state save taken afterwards no longer reports
	 * a fetch in progress; the UI update runs later on the handler's thread.
	 */
	void showTrackMetadata(AudioItem item, TrackMetadata info) {
		pendingTask = null;
		pendingTrack = null;
		
		if (handler != null) {
			handler.post(new AltTrackLoadedRunnable(this, item, info));
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the "off" icon.
	 */
	void updateShuffleIndicator(PlayOrder mode) {
		ImageView shuffleIndicatorImage = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (shuffleIndicatorImage != null) {
			switch (mode) {
			case SEQUENTIAL :
				shuffleIndicatorImage.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE :
				shuffleIndicatorImage.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default :
				shuffleIndicatorImage.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/**
	 * Applies the play order to the UI playlist and the service playlist, updates the indicator,
	 * stores the mode, and shows successMessage if it is not empty.
	 */
	private void setPlaylistMode(PlayOrder mode, String successMessage) {
		/* Set the mode on both the UI playlist (if it exists yet) and
		 * the player's playlist (if it exists yet). */
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			
			if (mode == PlayOrder.SHUFFLE) {
				// Switching to shuffle draws a fresh random order each time.
				playlist.shuffle();
			}
		}
		
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		
		if (p != null) {
			p.setPlayOrder(mode);
			
			if (mode == PlayOrder.SHUFFLE) {
				/* If playlists are different get a fresh shuffle
				 * order too */
				if (playlist != null ? !p.hasSameOrder(playlist) : true) {
					p.shuffle();
				}
			}
		}
		
		// Reads views, so it must run on the UI thread.
		updateShuffleIndicator(mode);
		
		/* Remember play mode */
		SharedPreferences prefs = 
			getSharedPreferences("com.dratefen.app.azulao.AudioActivity", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			
			if (ed != null) {
				// Stored as the enum constant's name; getPlaylistMode parses it with valueOf, so
				// renaming a constant makes a stored value fail to parse.
				ed.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the stored mode is in place before the next
				// read.
				ed.commit();
			}
		}
		
		// Menu selections pass null, so they change the mode without a toast.
		if (successMessage != null && successMessage.length() > 0) {
			showToast(successMessage);
		}
	}
	
	/**
	 * Any mode outside the three known ones shows the "off" icon.
	 */
	void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicatorImage = (ImageView)
			findViewById(R.id.indicator_repeat);
		
		if (repeatIndicatorImage != null) {
			switch (mode) {
			case OFF :
				repeatIndicatorImage.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK :
				repeatIndicatorImage.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS :
				repeatIndicatorImage.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default :
				repeatIndicatorImage.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Applies the repeat mode to the service and the UI playlist, updates the indicator, stores
	 * the mode under REPEAT_MODE, and shows successMessage if it is not empty.
	 */
	private void setRepeatMode(RepeatMode mode, String successMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs =
			getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		
		if (successMessage != null && successMessage.length() > 0) {
			showToast(successMessage);
		}
	}
	
	/**
	 * Exactly one of play and pause is visible. "Playing" only counts when the service is playing
	 * this activity's playlist, so another activity's playback shows play here.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isServicePlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Whether the cached copy of the given URI exists.
	 * 
	 * @param uri The URI of a track
	 * @return true if the audio cache holds a file for the URI
	 */
	boolean isCached(String uri) {
		// Null or empty URI, or no bound cache service, gives false without touching the file
		// system.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Does the given string match the html from the previous list selection?
	 * 
	 * @param html HTML fetched from the selected URL
	 * @return true if the string is different from the HTML at the last
	 *  task selection, false if it is the same
	 */
	boolean isNewHtml(String html) {
		// null is never new; while lastHtml is null, any non-null string counts as new.
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Make the specified track the current track and start playing it.
	 * 
	 * @param idx The zero-based index of a track in this playlist
	 */
	void playTrack(int idx) {
		if (playlist != null) {
			// The UI playlist's index is set first, so the service sees the same current index
			// when the playlist is handed to it.
			playlist.setCurrentIndex(idx);
		}
		
		// Requires the list adapter to be set, and treats list position and playlist index as the
		// same number.
		AudioItem sel = (AudioItem) getListAdapter().getItem(idx);
		
		if (sel != null && audioService != null) {
			// Hands over and syncs the playlist before sending the play intent, so the service
			// plays the index from this playlist.
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);
			
			Intent svc = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			
			svc.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", idx);
			startService(svc);
			// Dropping the cached view makes updateSeekBar refresh the title from the service.
			trackTitleView = null;
			
			if (!bound) {
				// Setting binding first keeps onStart from binding a second time while this bind
				// is pending.
				binding = true;
				bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Hand a new playlist to the audio service, keeping its current track
	 * when the service plays the same playlist.
	 * 
	 * @param newPlaylist The playlist to hand to the service
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			
			if (current != null) {
				Playlist.prepareComparison();
				
				// If the service already holds this activity's playlist, no index mapping is
				// needed.
				if (!current.isIdentical(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						// A service that plays some other playlist keeps it: the early return
						// skips setPlaylist entirely.
						return;
					}
					
					// The service's current item wins over its stored index. The item is looked up
					// in the new playlist by item first, then by URI, giving -1 if neither
					// matches.
					int idx = current.getCurrentIndex();
					
					/* Ensure that we use the same track as the service */
					if (idx == -1 || !AudioItem.isSame(
							current.getItem(idx), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							idx = newPlaylist.indexOf(item);
							if (idx == -1) {
								idx = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							idx = -1;
						}
					}
					
					// An index of -1, or one out of range, leaves newPlaylist's own current index
					// in place.
					if (newPlaylist.isValidIndex(idx)) {
						newPlaylist.setCurrentIndex(idx);
					}
				}
				
				// Copies the player state only when the service already had a playlist.
				newPlaylist.setPlayerState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * Show the given message in a toast notification.  If the string
	 * is null or empty, nothing is done.  The same toast is reused
	 * for subsequent messages.
	 * 
	 * @param msg A human-readable message to display
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// One toast is reused, so a new message replaces the one on screen instead of queueing
			// behind it.
			if (toast == null) {
				// a message must be supplied on create; the text is
				// set below
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * Set the total time text.
	 * 
	 * @param time A human-readable duration (hours:minutes:seconds)
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Get the name of a ringtone type.
	 * @param ringtoneType One of the predefined ringtone types (ringtone, notification, alarm)
	 * @return The name of the ringtone type
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			// Only the three RingtoneManager types are accepted; callers pass one of those
			// constants.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return typeName;
	}
	
	/**
	 * Set the current time text.  Set to zero to reset the text.
	 * 
	 * @param time A human-readable duration (hours:minutes:seconds)
	 */
	final void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager telMgr = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		
		// With no TelephonyManager the device counts as a phone. PHONE_TYPE_NONE (no voice radio)
		// is what disables the ringtone option.
		return telMgr == null ? true : 
			telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Create a share Intent to share the current track or playlist entry.
	 * @return The share Intent
	 */
	private Intent createShareIntent() {
		String message = "";
		
		// Text comes from the service only once it is prepared; before that, the UI playlist's
		// current item is used.
		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			// The "no track" placeholder is not shared as a title.
			if (title != null && title.length() > 0 && !title.equals(
					getString(R.string.no_track))) {
				message = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isWebLink()) {
				// Title and URI are joined by a single space; the URI is added only if the item is
				// shareable.
				if (message.length() > 0) {
					message += " ";
				}
				message += item.getUri();
			}
		} else {
			if (playlist != null) {
				int idx = playlist.getCurrentIndex();
				if (idx != -1) {
					AudioItem item = playlist.getCurrentItem();
					// getTrackDescription already wraps the text in listening_to.
					message += getTrackDescription(item);
				}
			}
		}
		
		// With nothing to share, the app name is used instead.
		if (message.length() == 0) {
			message = getString(R.string.listening_to,
					ThemeHelper.getAppTitle(this, themeId));
		}
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		
		return intent;
	}
	
	/**
	 * Create a human-readable description of a list item.
	 * 
	 * @param item A list item
	 * @return The description
	 */
	private String getTrackDescription(AudioItem item) {
		// Example: title "Song" with album "A" and year "Y" gives "Song (A, Y)"; with artist "B"
		// only it gives "Song (B)". A shareable URI follows after a space.
		String message = "";
		
		if (item != null) {
			String title = item.getTitle();
			
			if (title != null && title.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
	
				boolean haveAlbum =
					album != null && album.length() > 0;
				boolean haveArtist =
					artist != null && artist.length() > 0;
				boolean haveYear =
					year != null && year.length() > 0;
				
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					
					title += ")";
				}
				
				if (item.isWebLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					
					title += item.getUri();
				}
			} else {
				// Without a title the URI is used even if it is not shareable, and an empty string
				// if there is none. A null item also yields an empty string.
				title = item.getUri();
				
				if (title == null || title.length() == 0) {
					title = "";
				}
			}
	
			message = title;
		}
		
		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}
	
	/**
	 * Shows the progress indicator for the refresh item of the action bar.
	 */
	private void showProgressIndicator() {
		// If the menu is not built yet, the request is remembered; onCreateOptionsMenu shows the
		// spinner later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(
					R.layout.actionbar_indeterminate_progress);
			showProgressOnReady = false;
		} else {
			showProgressOnReady = true;
		}
	}
	
	/**
	 * Hides the progress indicator for the refresh item of the action bar.
	 */
	final void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		// Also drops any pending request, so a rebuilt menu does not show the spinner again.
		showProgressOnReady = false;
	}

	/**
	 * Update the seek bar to reflect seek position changes.
	 */
	final void updateSeekBar() {
		// Looked up on every call, because onStop drops the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			// The bar stays disabled unless the service is playing this activity's playlist.
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					// A null view here (cleared by playTrack or onStop) forces the title to be
					// refreshed from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int seekPosition = audioService.getPosition();
					
					// -1 means no position is known, so the bar and text reset to zero.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();
					
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					seekBar.removeCallbacks(progressUpdater);
					if (audioService.isPlaying()) {
						// Schedules the next progress update one second (1000 ms) later, only
						// while audio is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Set the title of the current track.
	 * 
	 * @param title The current track title
	 */
	final void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, so it can be saved and restored.
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Option menu items are handled here.
	 * 
	 * @param event A menu item selection event
	 * @return true if the event was handled, false if not
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem event) {
		// processed means the item was handled here. When it stays false, the ThemeHelper and
		// superclass results decide the return value.
		boolean processed = true;
		boolean handled = false;
		
		switch (event.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent svc = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(svc);
			}
			break;
		case R.id.refresh:
			// Saves the position before expanding, so restoreListState can return to it
			// afterwards.
			saveListPosition();
			expandPlaylist();
			break;
		case R.id.share:
			startActivity(createShareIntent());
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			// Shuffle items leave processed false, so the event is still passed to ThemeHelper and
			// the superclass.
			processed = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			processed = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				// Repeat items count as handled here only when a playlist exists.
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				processed = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				processed = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				processed = false;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isValidIndex(playlist.getCurrentIndex())) {
				getListView().setSelection(playlist.getCurrentIndex() - listOffset);
				break;
			}
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;
		default:
			processed = false;
			break;
		}
		
		// Short-circuits: ThemeHelper and super see the event only when it was not processed here.
		if (processed || ThemeHelper.handleOptionsItem(this, event) ||
				super.onOptionsItemSelected(event)) {
			handled = true;
		}
		
		return handled;
	}

	/**
	 * Clicks on the buttons in the controls area are handled here.  Work
	 * with the audio service to do things like resume/pause and
	 * next/previous.  Update the display after UI-only functions.
	 * 
	 * @param viewItem The view that was clicked
	 */
	@Override
	public void onClick(View viewItem) {
		if (viewItem != null) {
			int id = viewItem.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this activity's playlist to the service and resumes at its
					// current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					
					Intent svc = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					
					svc.putExtra(
							"com.dratefen.app.azulao.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					
					// Uses the same player type 0 that onStart binds with.
					svc.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
					startService(svc);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent svc = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					
					startService(svc);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent svc = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(svc);
				}
			} else if (id == R.id.prev) {
				// The service moves only when it is playing this playlist. Otherwise just the UI
				// cursor moves and the list is redrawn.
				if (isServicePlayingPlaylist()) {
					Intent svc = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(svc);
				} else if (playlist != null) {
					playlist.previous();
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent svc = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(svc);
				} else if (playlist != null) {
					playlist.advance(TrackAdvance.MANUAL);
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				PlayOrder currentMode = getPlaylistMode();
				
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (currentMode == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(
							PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(
							PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode currentMode = getRepeatMode();
				
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (currentMode) {
				case OFF :
					setRepeatMode(
							RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK :
					setRepeatMode(
							RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS :
					setRepeatMode(
							RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Runs the hook before super, which may finish the activity.
	 */
	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Create the about, track info and track info progress dialogs.
	 * 
	 * @param id The dialog ID
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		// Dialog ids: 0 is the about dialog, 2 the track info dialog, 3 the fetch progress dialog.
		case 0 :
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case 2 :
			LayoutInflater inflater = LayoutInflater.from(this);
			// Managed dialogs are created once per id and then reused, so this view is inflated
			// once; onPrepareDialog refills it each time it is shown.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new TrackInfoOkListener155420(this))
				.setOnCancelListener(new TrackInfoCancelListener155420(this))
				.create();
			break;
		case 3 :
			ProgressDialog pdialog = new ProgressDialog(this);
			dialog = pdialog;
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new ProgressCancelListener155420(this));
			break;
		default :
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	/**
	 * Create the options menu with the share, playback mode and default
	 * items.
	 * 
	 * @param menu The options menu that was created
	 * @return true if the menu was successfully created, false if not
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		/* Setup the share menu item to use a history file and set the
		 * initial share Intent */
		if (shareMenuEnabled) {
			// A null item or provider simply leaves sharing unconfigured.
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider)
					shareItem.getActionProvider();
				
				if (actionProvider != null) {
					actionProvider.a("share_history.xml");
					actionProvider.a(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		/* Setup the default options menu */
		inflater.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction) {
			/* Hold a reference to the refresh item and show the
			 * progress indicator if it was requested earlier */
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (showProgressOnReady) {
				showProgressIndicator();
			}
		} else {
			/* Remove the action */
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Adds whatever the superclass contributes after the menus above.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancel a pending track info task and release the service and
	 * background image.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		
		if (pendingTask != null) {
			// cancel(true) also interrupts the running task thread.
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		pendingTrack = null;
		audioService = null;
		
		if (backgroundImage != null) {
			// Clears both drawables so the view no longer holds the image.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	/**
	 * Clicking an item starts the player and plays the selected station.
	 * 
	 * @param listView The list view containing the list items
	 * @param view The view of the item that was clicked
	 * @param index The zero-based index of the item that was clicked
	 * @param id The unique ID of the item's associated data
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int index, long id) {
		// Adds listOffset to turn the list position into a playlist index; a negative result is
		// ignored.
		int trackIndex = index + listOffset;
		
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}

		super.onListItemClick(listView, view, index, id);
	}

	private void saveListPosition() {
		// Saves the first visible row and its top pixel offset. Example: row 5 first and shifted
		// 20 px up gives listIndex 5 and listTop -20; setSelectionFromTop(5, -20) restores that
		// view.
		int idx = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		// An empty list stores a top of 0.
		int top = firstChild == null ? 0 : firstChild.getTop();
		// getPreferences is this activity's private file, separate from the shared "AudioActivity"
		// file used for the modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null) {
				ed.putInt("listIndex", idx);
				ed.putInt("listTop", top);
				
				if (playlist != null) {
					ed.putString("playerState", playlist.getPlayerState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				ed.commit();
			}
		}
	}

	/**
	 * Context menu items are handled here.
	 * 
	 * @return true if the item was handled here, otherwise the result of
	 *         the default handling
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean processed = true;
		boolean handled = processed;
		
		// The item id holds the list position, because onCreateContextMenu passes info.position;
		// listOffset turns it into a playlist index.
		int itemIndex = item.getItemId();
		
		// Ids of -1 are left to the superclass.
		if (itemIndex != -1) {
			itemIndex += listOffset;
			
			// Group ids must match those used in onCreateContextMenu. 1 to 3 set sounds, 4 shares,
			// 6 shows info, 11 and 12 download with and without autoplay, 13 stops a download, 14
			// and 15 play, 16 pauses, 17 stops, 18 rewinds, 19 removes from the cache.
			switch (item.getGroupId()) {
			case 1 :
				if (ringtoneEnabled) {
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2 :
				if (notificationEnabled) {
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3 :
				if (alarmEnabled) {
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4 :
				if (shareEnabled) {
					Intent intent = null;
					
					if (playlist != null) {
						AudioItem ai = playlist.getItem(itemIndex);

						if (ai != null) {
							String message = getTrackDescription(ai);
							
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										ThemeHelper.getAppTitle(this, themeId));
							}
							
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6 :
				if (playlist != null) {
					AudioItem ai = playlist.getItem(itemIndex);
					
					if (ai != null) {
						ai.getType().isLiveStream();
						// pendingTrack must be set before showDialog(3), because onPrepareDialog
						// reads it to start the fetch.
						pendingTrack = ai;
						showDialog(3);
					}
				}
				break;
			case 11 :
				if (playlist != null) {
					AudioItem ai = playlist.getItem(itemIndex);
					
					if (ai != null && ai.isCacheable() && !ai.getType().isLiveStream()) {
						// Without a bound cache service, the same download is requested by intent
						// instead.
						if (audioCacheService != null) {
							audioCacheService.download(
									ai.getUri(), false, true);
						} else {
							Intent intent = new Intent(
									"com.dratefen.app.azulao.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.dratefen.app.azulao.extra.FROM_URI", ai.getUri());
							intent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12 :
				if (playlist != null) {
					AudioItem ai = playlist.getItem(itemIndex);
					
					if (ai != null && ai.isCacheable() && !ai.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(
									ai.getUri(), false, false);
						} else {
							Intent intent = new Intent(
									"com.dratefen.app.azulao.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.dratefen.app.azulao.extra.FROM_URI", ai.getUri());
							intent.putExtra(
									"com.dratefen.app.azulao.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13 :
				if (playlist != null && audioCacheService != null) {
					AudioItem ai = playlist.getItem(itemIndex);
					
					if (ai != null) {
						audioCacheService.cancelDownload(ai.getUri());
					}
				}
				break;
			case 14 :
				playTrack(itemIndex);
				break;
			case 15 :
				playTrack(itemIndex);
				break;
			case 16 :
				if (audioService != null) {
					boolean seq = false;
					
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							// Pause, stop and rewind act only when this row is the current track
							// of the playlist the service holds.
							seq = playlist.isCurrentIndex(itemIndex);
						}
					}
					
					if (seq) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						Intent svc = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(svc);
					}
				}
				break;
			case 17 :
				if (audioService != null) {
					boolean seq = false;
					
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							seq = playlist.isCurrentIndex(itemIndex);
						}
					}
					
					if (seq) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						Intent svc = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(svc);
					}
				}
				break;
			case 18 :
				if (audioService != null && playlist != null) {
					boolean seq = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						seq = playlist.isCurrentIndex(itemIndex);
					}
					
					if (seq) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
					}

					boolean updated = seq;
					
					// The cached playback position is reset to 0 even when the track is not
					// playing.
					if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUriAt(itemIndex), 0);
						updated = true;
					}

					if (updated) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19 :
				if (playlist != null) {
					AudioItem ai = playlist.getItem(itemIndex);
					
					if (ai != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(ai.getUri());
						} else {
							Intent intent = new Intent(
									"com.dratefen.app.azulao.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.dratefen.app.azulao.extra.FROM_URI", ai.getUri());
							startService(intent);
						}
					}
				}
				break;
			default :
				processed = false;
				break;
			}
		} else {
			processed = false;
		}

		if (processed) {
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * Set the specified track as a ringtone.
	 * 
	 * @param itemIndex The zero-based index of the ringtone in the current
	 *  playlist
	 * @param ringtoneType One of the static ringtone type constants defined in
	 *  Android.media.RingtoneManager (TYPE_RINGTONE, TYPE_NOTIFICATION,
	 *  TYPE_ALARM)
	 */
	private void setRingtone(int itemIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		
		// External storage must be mounted; otherwise only a toast naming the sound type is shown.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				// An invalid index leads to the "could not get item" toast instead of an
				// exception.
				AudioItem selectedItem = playlist.isValidIndex(itemIndex) ?
						playlist.getItem(itemIndex) : null;
				
				if (selectedItem != null) {
					// Live streams cannot be used as ringtones, notification sounds or alarms.
					if (selectedItem.getType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG
						).show();
					} else if (hasPhoneService() ||
							ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// Notification and alarm sounds are allowed on any device; a ringtone also
						// needs phone service.
						Intent intent = new Intent(
								Audio155420.this,
								SetRingtoneService.class);
						
						intent.putExtra(
								"com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
						intent.putExtra(
								"com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra(
								"com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						
						
						startService(intent);
					} else {
						Toast.makeText(
								Audio155420.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
					}
				} else {
					Toast.makeText(
							Audio155420.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(
						Audio155420.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Create the context menu that shows up when the user long presses on a
	 * track.
	 */
	@Override
	public void onCreateContextMenu(
			ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		// The context menu is registered only on the list view, so menuInfo is an
		// AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo) menuInfo;
		
		int listIndex = info.position + listOffset;
		
		// A row outside the playlist gets no items, so no menu is shown.
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem track = playlist.getItem(listIndex);
			
			if (track != null) {
				menu.setHeaderTitle(track.getTitle());
				// The item id is the list position, not the playlist index; onContextItemSelected
				// adds listOffset back.
				menu.add(
						6,
						info.position,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry is hidden on devices without phone service; setRingtone checks
			// this again.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(
						1,
						info.position,
						0,
						R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(
						2,
						info.position,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(
						3,
						info.position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(
						4,
						info.position,
						0,
						R.string.audio_context_menu_share);
			}
			
			// A remote track can be downloaded into the cache, and deleted from it once there.
			if (track != null && track.isCacheable() && !track.getType().isLiveStream()) {
				if (isCached(track.getUri())) {
					menu.add(19, info.position, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(12, info.position, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		
		// The position is saved on every pause, so it can be restored after a restart or reload.
		saveListPosition();
		
		// onRetainNonConfigurationInstance runs later in a configuration change and sets this back
		// to true.
		configChanging = false;
	}

	/**
	 * Show track metadata before the dialog is shown, or start fetching it
	 * for the progress dialog.
	 *
	 * @param id The dialog ID
	 * @param dialog The dialog being shown
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is refilled each time it is shown. Each optional section hides its heading,
		// line and text together when its value is empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfo = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (trackInfo != null) {
					// An empty title shows the "no title" placeholder instead of a blank.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackInfo.setText(trackInfoTitle);
					} else {
						trackInfo.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
				trackInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null) {
						trackInfo.setText(trackInfoArtist);
						trackInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}

				View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
				View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
				trackInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null) {
						trackInfo.setText(trackInfoAlbum);
						trackInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}

				View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
				View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
				trackInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null) {
						trackInfo.setText(trackInfoYear);
						trackInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null) {
						trackInfo.setText(trackInfoShoutcast);
						trackInfo.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
				trackInfo = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (trackInfo != null) {
						trackInfo.setText(trackInfoDescription);
						trackInfo.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after layout, when the description's
							// height is known.
							scrollView.post(new ScrollRunnable155420(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (trackInfo != null) {
						trackInfo.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			/* A progress dialog - start the task here */
			AudioItem trackInfoItem = pendingTrack;
			
			// Dialog 3 starts the metadata fetch for pendingTrack; with no track, the null-item
			// runnable runs instead.
			if (trackInfoItem != null) {
				if (trackInfoItem.getType().isLiveStream()) {
					// A live stream is fetched only when isNewHtml accepts its URI; otherwise the
					// empty metadata is shown at once.
					if (isNewHtml(trackInfoItem.getUri())) {
						pendingTrack = trackInfoItem;
						
						HtmlFetchCallback hfcb =
								new HtmlFetchCallback(this, trackInfoItem);

						HtmlFetcher fetcher = new HtmlFetcher(hfcb);
						// Kept so onDestroy can cancel the fetch.
						pendingTask = fetcher;
						fetcher.execute(trackInfoItem.getUri());
					} else {
						showTrackMetadata(trackInfoItem, TrackMetadata.empty());
					}
				} else { // Fetch metadata in an asynchronous task
					pendingTrack = trackInfoItem;
					
					MetadataCallback155420 managerCallback =
						new MetadataCallback155420(this, trackInfoItem);
					
					if (trackInfoItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(
								managerCallback);
						
						pendingTask = task;
						
						try {
							String assetName = trackInfoItem.getUri();
							String audioFolder = playlist != null ? playlist.getFolder()
									: "Audio155420/playlist_624629_495624_155420";
							
							// Example: asset "clip.mp3" in audio folder "audio" opens
							// "audio/clip.mp3"; an empty folder leaves the name unchanged.
							if (audioFolder != null && !"".equals(audioFolder)) {
								assetName = audioFolder + "/" + assetName;
							}
							
							// openFd throws IOException when the asset is missing or stored
							// compressed.
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							task.execute(afd);
						} catch (IOException ioe) {
							ioe.printStackTrace();
							// Clears the pending fetch so a later state save does not restore it,
							// then reports the error on the handler's thread.
							pendingTask = null;
							pendingTrack = null;
							
							if (handler != null) {
								handler.post(new MetadataErrorRunnable(
										Audio155420.this,
										trackInfoItem));
							}
						}
					} else {
						LocalMetadataTask task = new LocalMetadataTask(
								managerCallback);
						
						pendingTask = task;
						task.execute(trackInfoItem.getUri());
					}
				}
			} else {
				if (handler != null) {
					handler.post(new NullItemRunnable(this));
				}
			}
		}
	}

	/**
	 * Setup the options menu's play mode and repeat mode submenus.
	 *
	 * @param menu The options menu child items of which to configure
	 * @return true if the menu was successfully prepared, false if not
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean prepared = false;

		PlayOrder playOrder;

		// Check marks follow the stored modes, not the menu's last state.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeMenuItem != null) {
			SubMenu submenu = shuffleModeMenuItem.getSubMenu();

			if (submenu != null) {
				playOrder = getPlaylistMode();

				MenuItem item = submenu.findItem(
						playOrder == PlayOrder.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		RepeatMode repeatMode;

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeMenuItem != null) {
			SubMenu submenu = repeatModeMenuItem.getSubMenu();

			if (submenu != null) {
				repeatMode = getRepeatMode();
				
				int id;

				switch (repeatMode) {
				case OFF :
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK :
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS :
					id = R.id.repeat_mode_all;
					break;
				default :
					id = R.id.repeat_mode_off;
					break;
				}

				MenuItem item = submenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		prepared = super.onPrepareOptionsMenu(menu);
		
		return prepared;
	}

	/**
	 * Re-expand or reload an expandable playlist depending on its saved
	 * status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are refreshed: EXPANDED expands again, SAVED reloads a file up
		// to 24 h old, and any other status does nothing.
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Audio155420_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	/**
	 * Restore the list view state so that the user does not lose the
	 * position in the list when the device is rotated.
	 * 
	 * @param savedInstanceState The previous state
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume applies and clears it.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	/**
	 * Restore the list view state in case we just rotated.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onResume(this);
	}
	
	/**
	 * Note that a configuration change is in progress.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Save instance state: the list state, the track info data and the
	 * state of the refresh action and playlist.
	 * 
	 * @param outState A bundle to which state data can be saved
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (pendingTrack != null) {
			// Left out when no fetch is pending, so onCreate reads null.
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			
			if (scroll != null) {
				// The scroll offset is captured only while the info dialog is showing; otherwise
				// the last stored value is saved.
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", showProgressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Bind the activity to the audio service and register the service
	 * receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityHooks.onStart(this);
		
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		
		/* Update the type of stream to play if using podcast manager */
		streamType = PodcastPreferences.getStreamType(this);
		
		/* Bind to the audio service */
		if (!bound && !binding) {
			// Both flags are checked, so a bind already requested by playTrack is not repeated.
			binding = true;
			Intent intent = new Intent(
					"com.dratefen.app.azulao.audio.action.START",
					null,
					this,
					AudioService.class);
			
			intent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		/* Bind to the audio cache service */
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		/* Register for updates from the audio service */
		if (audioServiceReceiver == null) {
			// Each receiver is registered only if its field is null, which keeps to one
			// registration per start.
			IntentFilter filter = new IntentFilter(
					"com.dratefen.app.azulao.broadcast.STATE_CHANGED");
			
			filter.addAction("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dratefen.app.azulao.broadcast.POSITION_CHANGED");
			filter.addAction("com.dratefen.app.azulao.broadcast.TRACK_CHANGED");
			filter.addAction("com.dratefen.app.azulao.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio155420$AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		/* Register for updates from the set ringtone service */
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio155420$SetRingtoneReceiver(this);
			
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		/* Register for updates from the playlist manager service */
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dratefen.app.azulao.Audio155420.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dratefen.app.azulao.Audio155420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dratefen.app.azulao.Audio155420.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dratefen.app.azulao.Audio155420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dratefen.app.azulao.Audio155420.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio155420$PlaylistManagerReceiver(this);
			
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Syncs the seek bar with the service's current state on every start.
		updateSeekBar();
	}
	
	/**
	 * Save an expandable playlist, disconnect the activity from the audio
	 * service, and unregister service receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio155420_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		if (bound || binding) {
			// Unbinds with the same connection object used to bind.
			unbindService(playerConnection);
			
			bound = false;
			binding = false;
		}
		
		if (cacheServiceBound) {
			unbindService(cacheConnection);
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
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		/* Drop the cached views */
		trackTitleView = null;
		seekBar = null;
		
		// Hides the spinner and drops any pending request while stopped.
		hideProgressIndicator();

		ActivityHooks.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Whether the audio service is playing the playlist of this activity.
	 * 
	 * @return true if the service is playing this activity's playlist
	 */
	final boolean isServicePlayingPlaylist() {
		boolean playingPlaylist = audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
		
		return playingPlaylist;
	}
	
	/**
	 * The repeat mode remembered in the preferences, or the one of the
	 * playlist or service.
	 * 
	 * @return The repeat mode
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs =
			getSharedPreferences("com.dratefen.app.azulao.AudioActivity", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			// Defaults to OFF when nothing is stored; a stored name that matches no constant makes
			// valueOf throw IllegalArgumentException.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * The play order remembered in the preferences, or the one of the
	 * playlist or service.
	 * 
	 * @return The play order
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;
		SharedPreferences prefs =
			getSharedPreferences("com.dratefen.app.azulao.AudioActivity", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			// Defaults to SEQUENTIAL when nothing is stored; an unknown stored name makes valueOf
			// throw.
			mode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlayOrder();
			} else if (audioService != null) {
				mode = audioService.getPlayOrder();
			} else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Ask the playlist manager to expand the playlist.
	 */
	final void expandPlaylist() {
		Intent svc = new Intent(
				"com.dratefen.app.azulao.Audio155420.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio155420_PlaylistManager.class);
		
		// The playlist is built without track resources; their ids go to the manager as extras
		// instead.
		Playlist tmpPlaylist = new PlaylistExpander(this)
				.setFolder("Audio155420/playlist_624629_495624_155420")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		
		if (tmpPlaylist != null) {
			// Set before startService, because the manager takes the playlist from this static
			// slot.
			Audio155420_PlaylistManager.setCurrentPlaylist(tmpPlaylist);
			svc.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio155420_track_files);
			svc.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio155420_track_titles);
			svc.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio155420_track_descriptions);
			svc.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio155420_track_types);
			svc.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
					"Audio155420_playlist.json");
			// The expanded playlist is written to the same file that loadPlaylist reads.
			svc.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(svc);
			showProgressIndicator();
		} else {
			Toast.makeText(
					Audio155420.this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG
			).show();
			// On failure the current list stays in place.
			restoreListState(getListView());
		}
	}

	/**
	 * Asks the manager to write the current playlist to the shared playlist file; the playlist
	 * goes through the static slot, set before the service starts.
	 */
	final void savePlaylist() {
		Intent svc = new Intent(
				"com.dratefen.app.azulao.Audio155420.PlaylistManager.action.SAVE",
				null,
				this,
				Audio155420_PlaylistManager.class);
		svc.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", "Audio155420_playlist.json");
		Audio155420_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svc);
	}
}
