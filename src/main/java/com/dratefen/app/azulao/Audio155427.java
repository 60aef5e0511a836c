/*
 * Shows one playlist with play, pause, stop, previous and next controls, a seek bar and shuffle
 * and repeat indicators. The playlist is either built at once from the track resource arrays, or
 * requested from the playlist manager, whose answer comes back through PlaylistManagerReceiver.
 * Playback is commanded by intents to the bound AudioService, and its state flows back through
 * AudioServiceReceiver into initPlayerControls, the button methods and setTrackTitle. The repeat
 * and play order live in the MODES preferences and are pushed into both the activity's playlist
 * and the service's playlist. Track info goes from the context menu to pendingItem, the progress
 * dialog, fetchTrackInfo, showMetadata and then the info dialog.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
 * List activity for one playlist with built-in music controls. It binds AudioService for playback
 * and AudioCacheService for its cache file, and drives the playlist manager service by intents;
 * results come back as broadcasts to the receivers registered in onStart.
 */
public class Audio155427 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	static final int DIALOG_ABOUT = 0;
	static final int DIALOG_SHOW_TRACK_INFO = 2;
	static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Folder given to PlaylistExpander, and the fallback prefix for asset paths in fetchTrackInfo
	 * when there is no playlist.
	 */
	private static final String FOLDER = "Audio155427/playlist_624629_495624_155427";
	/**
	 * File name sent to the manager with every LOAD, EXPAND and SAVE request.
	 */
	private static final String PLAYLIST_FILE = "Audio155427_playlist.json";
	/**
	 * Prefix of the manager's action names, both for intents sent to it and for the broadcasts
	 * filtered in onStart.
	 */
	private static final String MANAGER = "com.dratefen.app.azulao.Audio155427.PlaylistManager";
	/**
	 * Name of the shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
	 */
	private static final String MODES = "com.dratefen.app.azulao.AudioActivity";

	/**
	 * Static, so it is shared by every instance of this activity.
	 */
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();

	/**
	 * Read once in onCreate; the share texts use it to fetch the app title.
	 */
	private int themeIndex;
	Playlist playlist;
	/**
	 * Decides whether the manager loads, expands and saves the playlist, or the list is built
	 * directly from the arrays. It also decides whether the refresh menu item exists.
	 */
	private boolean playlistExpandable;
	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
	 * it.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	private Toast toast;
	/**
	 * Created on the UI thread, so runnables posted to it from task callbacks run there.
	 */
	private final Handler handler = new Handler();

	// services and their broadcasts
	AudioService audioService;
	/**
	 * True only after bindService succeeded, so a failed bind is retried on the next onStart and
	 * onStop unbinds only real bindings.
	 */
	boolean audioServiceBound;
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;
	private final ServiceConnection audioConnection = new PlaybackServiceConnection4(this);
	private final ServiceConnection cacheConnection = new CacheServiceConnection6(this);
	/**
	 * All three receivers are created anew on each onStart.
	 */
	private Audio155427$AudioServiceReceiver audioServiceReceiver;
	private Audio155427$SetRingtoneReceiver ringtoneReceiver;
	private Audio155427$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Holds the most recent pass started by syncCache, so that onStop can cancel it.
	 */
	private CacheSyncTask5 cacheSyncTask;
	/**
	 * When set, the service connection starts track 0 once and clears it.
	 */
	boolean playOnConnect;

	// music controls
	SeekBar seekBar;
	/**
	 * Looked up lazily by setTimeCurrent; stopBlinking makes it visible again.
	 */
	TextView timeCurrentView;
	boolean timeCurrentVisible;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private View playButton;
	private View pauseButton;
	private ImageView backgroundImage;
	/**
	 * The last title text. The receivers compare it with the no_track string to decide whether to
	 * blank it.
	 */
	String statusText;
	/**
	 * Posted on the seek bar one second after initPlayerControls while the service is playing;
	 * removed again before each re-post and in onStop.
	 */
	final Runnable progressUpdater = new ProgressUpdateTask(this);
	/**
	 * Started by showPlayButton, stopped by stopBlinking and by onStop.
	 */
	private final ProgressTicker blinkTicker = new ProgressTicker(new BlinkVisibilityTask(this));

	// track info
	AudioItem pendingItem;
	/**
	 * The metadata task in flight. showMetadata clears it, and onDestroy cancels it.
	 */
	AudioTask currentTask;
	/**
	 * Saved and restored with the instance state; onPrepareDialog fills the info dialog only when
	 * it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, saved in onSaveInstanceState and restored when the
	 * description section is shown.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoLocation;
	/**
	 * volatile makes a write from any thread visible to the UI thread. fetchTrackInfo skips the
	 * stream fetch when it equals the item's uri.
	 */
	volatile String lastPageHtml;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The stub must be inflated before the loop below, because the control buttons live in the
		// inflated layout and findViewById would return null without it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		stub.inflate();
		// All seven controls route to onClick; there, only the two indicator boxes work without a
		// connected service.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.stop, R.id.next,
				R.id.indicator_shuffle_box, R.id.indicator_repeat_box }) {
			findViewById(id).setOnClickListener(this);
		}

		themeIndex = ThemeHelper.getThemeIndex(this);
		ActionBar actionBar = getSupportActionBar();
		ThemeHelper.setupActionBar(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, "list"));
		ThemeHelper.applyTheme(this, actionBar, themeIndex);

		registerForContextMenu(getListView());
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio155427_background_image);

		// Track info state is restored so that a dialog that was open before recreation can be
		// filled again.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastPageHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoLocation = savedInstanceState.getString("TrackInfoLocation");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title shows before the service connects.
			if (statusText != null)
				setTrackTitle(statusText);
		}

		// Expandability is decided from the track types and track files arrays.
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio155427_track_types,
				R.array.Audio155427_track_files);
		// load the playlist unless the playlist manager is already busy with it
		if (!Audio155427_PlaylistManager.isLoadingOrExpanding(this)) {
			if (playlistExpandable) {
				// Reloaded if older than a day; a track info dialog being restored wants it at once.
				loadPlaylist(showingTrackInfo || pendingItem != null ? 0 : 24 * 3600 * 1000);
			}
			else {
				// The non-expandable list is built synchronously with its tracks, without the
				// manager. onStop saves only expandable playlists, so this one is never written to
				// the playlist file.
				playlist = new PlaylistExpander(this)
						.setFolder(FOLDER)
						.setTracks(this, R.array.Audio155427_track_files, R.array.Audio155427_track_titles,
								R.array.Audio155427_track_descriptions, R.array.Audio155427_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlayOrder())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				updateList();
			}
		}
		else if (Audio155427_PlaylistManager.isExpanding(this)) {
			// Recreated while the manager is still expanding, the activity shows the spinner, and
			// the later EXPANDED broadcast hides it.
			showRefreshProgress();
		}

		// The volume keys then adjust the music stream, not the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		AppInitializer.init(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		if (!audioServiceBound) {
			// The START action with PLAYER_TYPE 0 is what the bind sends; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent service = new Intent("com.dratefen.app.azulao.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
			audioServiceBound = bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered here and unregistered in onStop.
		IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.broadcast.STATE_CHANGED");
		filter.addAction("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.dratefen.app.azulao.broadcast.POSITION_CHANGED");
		filter.addAction("com.dratefen.app.azulao.broadcast.TRACK_CHANGED");
		filter.addAction("com.dratefen.app.azulao.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new Audio155427$AudioServiceReceiver(this);
		registerReceiver(audioServiceReceiver, filter);

		filter = new IntentFilter("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		ringtoneReceiver = new Audio155427$SetRingtoneReceiver(this);
		registerReceiver(ringtoneReceiver, filter);

		filter = new IntentFilter(MANAGER + ".broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER + ".broadcast.PLAYLIST_SAVED");
		filter.addAction(MANAGER + ".broadcast.PLAYLIST_EXPANDED");
		filter.addAction(MANAGER + ".broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new Audio155427$PlaylistManagerReceiver(this);
		registerReceiver(playlistManagerReceiver, filter);
		// On a first start audioService is still null, so this call only disables the seek bar.
		initPlayerControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		ActivityHooks.onRestart();
		// Broadcasts missed while stopped are made up here from the manager's status. EXPANDED
		// restarts the expansion, and SAVED reloads a file that is at most a day old (86,400,000
		// ms).
		if (playlistExpandable) {
			PlaylistStatus status = Audio155427_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 3600 * 1000);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHooks.onResume(this);
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		// Runs after super.onPause and stores the list scroll position, so updateList can restore
		// it later.
		savePreferences();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// savePlaylist publishes this.playlist as the manager's current playlist. During an
		// expansion that would replace the playlist that expandPlaylist published.
		if (playlistExpandable && !Audio155427_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		// These unregister calls match the registrations in onStart. From here until the next
		// onStart, broadcasts are missed, which is why onRestart checks the manager's status.
		unregisterReceiver(audioServiceReceiver);
		unregisterReceiver(ringtoneReceiver);
		unregisterReceiver(playlistManagerReceiver);
		blinkTicker.stop();
		// Without this, the progress updater would keep re-posting itself while the activity is
		// stopped.
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		// The cached view is dropped so the next initPlayerControls looks it up again.
		trackTitleView = null;
		// No EXPANDED broadcast can arrive to hide the spinner once the receivers are gone, so it
		// is hidden here.
		hideRefreshProgress();
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		audioService = null;
		// Releases the background drawable that ImageLoader set in onCreate.
		backgroundImage.setImageDrawable(null);
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only when set; on restore, getParcelable then yields null.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastPageHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise the stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoLocation", trackInfoLocation);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Asks the manager to load the saved playlist no older than maxAgeMillisecs. The answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(MANAGER + ".action.LOAD", null, this, Audio155427_PlaylistManager.class);
		intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The maximum age is passed through to the manager. Callers pass 0 when a track info
		// dialog is being restored, and a day otherwise.
		intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Builds a playlist without tracks, carrying the folder, the stored modes and the owner, and
	 * publishes it as the manager's current playlist. It then asks the manager to fill it from the
	 * four resource arrays and save it, and shows the spinner until EXPANDED or ERROR arrives.
	 */
	final void expandPlaylist() {
		Playlist expanded = new PlaylistExpander(this)
				.setFolder(FOLDER)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlayOrder())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		// When the build returns null, a toast appears and the list is refreshed with the existing
		// playlist; no spinner is started.
		if (expanded == null) {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList();
			return;
		}
		// Published before the service starts, because the receiver later reads the manager's
		// current playlist.
		Audio155427_PlaylistManager.setCurrentPlaylist(expanded);
		Intent manager = new Intent(MANAGER + ".action.EXPAND", null, getApplicationContext(),
				Audio155427_PlaylistManager.class);
		manager.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID", R.array.Audio155427_track_files);
		manager.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio155427_track_titles);
		manager.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio155427_track_descriptions);
		manager.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio155427_track_types);
		manager.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		manager.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(manager);
		showRefreshProgress();
	}

	final void savePlaylist() {
		Intent intent = new Intent(MANAGER + ".action.SAVE", null, this, Audio155427_PlaylistManager.class);
		intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The SAVE intent carries only the file name; the playlist itself goes through the
		// manager's static current playlist.
		Audio155427_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * In onCreate the menu does not exist yet, so the request is stored and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshItem != null)
			refreshItem.setActionView(null);
		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
	 * position written by savePreferences.
	 */
	final void updateList() {
		// The first call creates the adapter; later calls only swap its playlist.
		if (getListAdapter() == null)
			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio155427));
		else
			((PlaylistAdapter) getListAdapter()).setPlaylist(playlist);
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// For example, listIndex 12 and listTop -40 show row 12 at the top, with 40 px of it
		// scrolled up out of view.
		getListView().setSelectionFromTop(prefs.getInt("listIndex", 0), prefs.getInt("listTop", 0));
	}

	/**
	 * Saves the first visible row and its pixel offset; a top child at -40 means that row is
	 * scrolled 40 px up.
	 */
	private void savePreferences() {
		// An empty list has no child 0, so 0 is stored as the offset. commit writes synchronously.
		View first = getListView().getChildAt(0);
		getPreferences(MODE_PRIVATE).edit()
				.putInt("listIndex", getListView().getFirstVisiblePosition())
				.putInt("listTop", first == null ? 0 : first.getTop())
				.commit();
	}

	/**
	 * Syncs an incoming playlist with the audio service's current playlist and hands it to the
	 * service.
	 */
	final void syncPlaylist(Playlist incoming) {
		// Nothing happens without a connected service or an incoming playlist.
		if (audioService == null || incoming == null)
			return;
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			// Must run before the comparisons below.
			Playlist.prepareComparison();
			// The cursor of incoming is taken from the service only when the service's list is not
			// this activity's current playlist. When it is, incoming keeps its own index.
			if (!serviceList.isIdentical(playlist)) {
				// The service is busy with an unrelated playlist, so incoming is not handed over.
				if (!serviceList.isSamePlaylist(incoming))
					return;
				// Example: the service's index is 3, but the item it plays sits at 5 in incoming.
				// indexOf returns 5, and the cursor becomes 5. If neither the item nor its uri is
				// found, the index stays -1, isValidIndex fails, and incoming keeps its own
				// cursor.
				int serviceIndex = serviceList.getCurrentIndex();
				// The service's own index is trusted only if it still points at the item it is
				// playing. Otherwise the current item is looked up in incoming, as an item, then by
				// name.
				if (serviceIndex == -1
						|| !AudioItem.isSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					serviceIndex = -1;
					if (item != null) {
						serviceIndex = incoming.indexOf(item);
						if (serviceIndex == -1)
							serviceIndex = incoming.indexOfUri(item.getUri());
					}
				}
				if (incoming.isValidIndex(serviceIndex))
					incoming.setCurrentIndex(serviceIndex);
			}
			// The service's state is copied into incoming in both branches whenever the service
			// has a list.
			incoming.setPlayerState(audioService.getState());
		}
		// This is also reached when the service has no playlist, so the incoming one becomes its
		// first.
		audioService.setPlaylist(incoming);
		audioService.syncPlaylist();
	}

	/**
	 * Sets the playlist cursor and has the service play the track at that index.
	 */
	final void playTrack(int position) {
		// A missing playlist, an out-of-range position or a missing service makes the tap do
		// nothing.
		if (playlist == null || !playlist.isValidIndex(position) || audioService == null)
			return;
		playlist.setCurrentIndex(position);
		audioService.setPlaylist(playlist);
		audioService.syncPlaylist();
		audioService.setAutoPlay(false);
		// The command goes through startService with the service's own action string and class, so
		// it reaches the service as a start command even though the service is bound.
		Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		play.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", position);
		startService(play);
		// Clearing the cached view makes initPlayerControls fetch the title again from the service.
		trackTitleView = null;
		initPlayerControls();
	}

	final boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Starts a pass that brings the cache entries of the shown playlist in line with the player;
	 * onStop cancels it.
	 */
	final void syncCache() {
		// A fresh task is made on each call, since an AsyncTask can be executed only once.
		cacheSyncTask = new CacheSyncTask5();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * True when the cache service holds a file for this uri.
	 */
	final boolean isProtected(String uri) {
		// A null or empty uri, or an unbound cache service, gives false. Otherwise the uri's cache
		// path is checked on disk.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Sets the seek bar, times and title to the player's state. The seek bar is enabled only while
	 * the service plays this playlist; while it plays, the progress updater runs every second.
	 */
	final void initPlayerControls() {
		// The seek bar is looked up on every call and stored in the field that the receivers and
		// onStop use.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (!isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The title is fetched from the service only when the cached view is null; playTrack
			// and onStop clear it to force this.
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			int position = audioService.getPosition();
			// A position of -1 means unknown, and it is shown as 0 and "0:00".
			seekBar.setProgress(position != -1 ? position : 0);
			setTimeCurrent(position != -1 ? TimeFormatter.format(position) : "0:00");
			int duration = audioService.getDuration();
			setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
			// The pending update is removed before re-posting, so at most one progress update is
			// queued.
			seekBar.removeCallbacks(progressUpdater);
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new TrackSeekListener(this));
		updatePlayPauseButtons(audioService.isPlaying());
	}

	final void updatePlayPauseButtons(boolean playing) {
		// Playback of another playlist still shows Play here, because the flag is combined with
		// isPlayingCurrentPlaylist.
		playing = playing && isPlayingCurrentPlaylist();
		// Both buttons are fetched together, so a check on playButton alone covers pauseButton
		// too.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
			pauseButton = findViewById(R.id.pause);
		}
		// Exactly one of the two buttons is visible; the other is GONE.
		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * The paused look: the play button shows and the current time blinks.
	 */
	final void showPlayButton() {
		updatePlayPauseButtons(false);
		blinkTicker.start();
	}

	/**
	 * Ends the blinking and shows the current time again.
	 */
	final void stopBlinking() {
		blinkTicker.stop();
		if (timeCurrentView != null)
			timeCurrentView.setVisibility(View.VISIBLE);
	}

	// syncs the shuffle and repeat indicators with the stored modes
	final void updateTrackViews() {
		updatePlayOrderIndicator(getPlayOrder());
		updateRepeatIndicator(getRepeatMode());
	}

	final void setTimeCurrent(String currentTime) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		timeCurrentView.setText(currentTime);
	}

	private void setTimeTotal(String totalTime) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		timeTotalView.setText(totalTime);
	}

	/**
	 * statusText keeps the text so that onSaveInstanceState can restore it.
	 */
	final void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		trackTitleView.setText(trackTitle);
	}

	/**
	 * A single Toast is reused so that rapid taps replace its text instead of queueing several.
	 */
	private void showToast(String text) {
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setText(text);
		toast.show();
	}

	/**
	 * The stored preference, OFF by default.
	 */
	final RepeatMode getRepeatMode() {
		// The stored text must be a RepeatMode name or valueOf throws; setRepeatMode writes only
		// name() values.
		return RepeatMode.valueOf(getSharedPreferences(MODES, Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * The stored preference, SEQUENTIAL by default.
	 */
	final PlayOrder getPlayOrder() {
		return PlayOrder.valueOf(getSharedPreferences(MODES, Context.MODE_PRIVATE)
				.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
	}

	/**
	 * Applies the order to this activity's playlist and to the service's playlist, then persists it
	 * under PLAYLIST_MODE as the enum name.
	 */
	private void setPlayOrder(PlayOrder order, String message) {
		// This playlist is reshuffled every time SHUFFLE is applied, including from the menu when
		// shuffle is already on.
		if (playlist != null) {
			playlist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(order);
			// The service playlist gets its own shuffle only when it is not already this one's.
			if (order == PlayOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}
		updatePlayOrderIndicator(order);
		getSharedPreferences(MODES, Context.MODE_PRIVATE).edit().putString("PLAYLIST_MODE", order.name()).commit();
		if (message != null)
			showToast(message);
	}

	/**
	 * Repeat mode goes to the service and the playlist, then is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);
		updateRepeatIndicator(mode);
		getSharedPreferences(MODES, Context.MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
		if (message != null)
			showToast(message);
	}

	private void updatePlayOrderIndicator(PlayOrder order) {
		((ImageView) findViewById(R.id.indicator_shuffle)).setImageResource(order == PlayOrder.SHUFFLE
				? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off);
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		// OFF, and any other value besides ONE_TRACK and ALL_TRACKS, shows the off image.
		int image = R.drawable.ic_indicator_repeat_off;
		if (mode == RepeatMode.ONE_TRACK)
			image = R.drawable.ic_indicator_repeat_one;
		else if (mode == RepeatMode.ALL_TRACKS)
			image = R.drawable.ic_indicator_repeat_all;
		((ImageView) findViewById(R.id.indicator_repeat)).setImageResource(image);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Without a service only the two mode toggles react; their stored modes are applied to
		// playlists later.
		if (audioService == null && id != R.id.indicator_shuffle_box && id != R.id.indicator_repeat_box)
			return;
		if (id == R.id.play) {
			// Play starts at the playlist cursor.
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			play.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
			startService(play);
		}
		else if (id == R.id.pause) {
			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev || id == R.id.next) {
			// When the service plays this list, previous and next go to the service. Otherwise
			// only the cursor moves and the rows redraw; nothing plays.
			if (isPlayingCurrentPlaylist()) {
				String action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
				startService(new Intent(action, null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				if (id == R.id.prev)
					playlist.previous();
				else
					playlist.advance(TrackAdvance.MANUAL);
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle_box) {
			// SEQUENTIAL turns into SHUFFLE; any other order turns into SEQUENTIAL.
			if (getPlayOrder() == PlayOrder.SEQUENTIAL)
				setPlayOrder(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlayOrder(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat_box) {
			// The tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// playTrack ignores positions outside the playlist.
		playTrack(position);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share intent is built once, when the menu is created, from the playback state at
		// that moment.
		ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
		provider.a("share_history.xml");
		provider.a(createShareIntent());
		inflater.inflate(R.menu.default_options_menu, menu);
		// Only expandable playlists keep the refresh item, and a spinner requested earlier is
		// shown on it now.
		if (playlistExpandable) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
		// Each time the menu opens, one radio item per submenu is checked from the stored
		// preferences.
		shuffle.findItem(getPlayOrder() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)
				.setChecked(true);
		RepeatMode mode = getRepeatMode();
		int item = R.id.repeat_mode_off;
		if (mode == RepeatMode.ONE_TRACK)
			item = R.id.repeat_mode_single;
		else if (mode == RepeatMode.ALL_TRACKS)
			item = R.id.repeat_mode_all;
		menu.findItem(R.id.repeat_mode).getSubMenu().findItem(item).setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			return true;
		case R.id.refresh:
			// The scroll is saved first, so the updateList that follows the expansion restores the
			// current position.
			savePreferences();
			expandPlaylist();
			return true;
		case R.id.shuffle_mode_on:
			setPlayOrder(PlayOrder.SHUFFLE, null);
			return true;
		case R.id.shuffle_mode_off:
			setPlayOrder(PlayOrder.SEQUENTIAL, null);
			return true;
		case R.id.repeat_mode_off:
			setRepeatMode(RepeatMode.OFF, null);
			return true;
		case R.id.repeat_mode_single:
			setRepeatMode(RepeatMode.ONE_TRACK, null);
			return true;
		case R.id.repeat_mode_all:
			setRepeatMode(RepeatMode.ALL_TRACKS, null);
			return true;
		case R.id.goto_current_track:
			// The row of the track that the service plays from this list is brought into view.
			if (isPlayingCurrentPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
				getListView().setSelection(playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		default:
			// The theme helper gets the item first, and super handles it only if the helper
			// declines.
			return ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The text comes from the service's track name (unless it is the no_track text) plus the item
	 * name. Failing that it comes from the playlist's current item, and finally from the title.
	 */
	private Intent createShareIntent() {
		// Example: the service plays a web-link track whose now-playing text is "Song A". The text
		// is listening_to with "Song A", then a space and the item's uri.
		String text = "";
		if (audioService != null && audioService.hasTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				text = getString(R.string.listening_to, trackTitle);
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.isWebLink())
				text += (text.length() > 0 ? " " : "") + currentItem.getUri();
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = getListeningText(playlist.getCurrentItem());
		}
		if (text.length() == 0)
			text = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeIndex));
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
	}

	/**
	 * Builds the share text "title (artist, album, year) name", leaving out empty parts; with no
	 * title only the name is used.
	 */
	private String getListeningText(AudioItem item) {
		// Example: title "Song", artist "X", empty album and year "1999" give "Song (X, 1999)".
		// With no title the uri is used, and with nothing at all the app title is used.
		String text = "";
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String details = "";
				for (String part : new String[] { item.getArtist(), item.getAlbum(), item.getYear() }) {
					if (part != null && part.length() > 0)
						details += (details.length() > 0 ? ", " : "") + part;
				}
				text = details.length() > 0 ? title + " (" + details + ")" : title;
				if (item.isWebLink())
					text += " " + item.getUri();
			}
			else if (item.getUri() != null) {
				text = item.getUri();
			}
		}
		return getString(R.string.listening_to, text.length() > 0 ? text
				: ThemeHelper.getAppTitle(this, themeIndex));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The row position is used both as the menu item id and as the playlist index.
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		if (playlist != null && playlist.isValidIndex(position)) {
			menu.setHeaderTitle(playlist.getItem(position).getTitle());
			// Group ids: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, 12 download,
			// 19 delete download; onContextItemSelected switches on them.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			// The ringtone entry is offered only on a phone-capable device.
			if (isPhoneCapable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			menu.add(4, position, 0, R.string.audio_context_menu_share);
			// A remote track can be downloaded into the cache, and deleted from it once there.
			AudioItem item = playlist.getItem(position);
			if (item.isCacheable() && !item.getType().isLiveStream()) {
				// isProtected checks whether the cache file exists on disk, which decides between
				// the delete and the download entry.
				if (isProtected(item.getUri()))
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				else
					menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * Group ids select the action; the item id is the list position, which is the playlist index.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int position = item.getItemId();
		switch (item.getGroupId()) {
		case 1:
			setAsSound(position, RingtoneManager.TYPE_RINGTONE);
			return true;
		case 2:
			setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			return true;
		case 3:
			setAsSound(position, RingtoneManager.TYPE_ALARM);
			return true;
		case 4:
			AudioItem shared = getItem(position);
			if (shared != null)
				startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, getListeningText(shared)));
			return true;
		case 6:
			pendingItem = getItem(position);
			// Showing this dialog triggers onPrepareDialog, which starts fetchTrackInfo with
			// pendingItem.
			if (pendingItem != null)
				showDialog(DIALOG_GETTING_INFO);
			return true;
		case 12:
			// Downloads without playing: a bound cache service is called directly, else a DOWNLOAD
			// intent goes out.
			AudioItem download = getItem(position);
			if (download != null && download.isCacheable() && !download.getType().isLiveStream()) {
				if (audioCacheService != null)
					audioCacheService.download(download.getUri(), false, false);
				else
					startService(new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class)
							.putExtra("com.dratefen.app.azulao.extra.FROM_URI", download.getUri())
							.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false));
			}
			return true;
		case 19:
			// Deletes the download: directly when the cache service is bound, else by a DELETE intent.
			AudioItem downloaded = getItem(position);
			if (downloaded != null) {
				if (audioCacheService != null)
					audioCacheService.deleteCache(downloaded.getUri());
				else
					startService(new Intent("com.dratefen.app.azulao.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class)
							.putExtra("com.dratefen.app.azulao.extra.FROM_URI", downloaded.getUri()));
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * The playlist's item at the position, or null after a toast that says what is missing.
	 */
	private AudioItem getItem(int position) {
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return null;
		}
		if (!playlist.isValidIndex(position)) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return null;
		}
		return playlist.getItem(position);
	}

	private void setAsSound(int position, int ringtoneType) {
		// External storage must be mounted before the item is even looked up.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = getItem(position);
		if (item == null)
			return;
		if (item.getType().isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
		else if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !isPhoneCapable()) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		}
		else {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM", item);
			// playlist cannot be null here, because getItem returned an item.
			intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
	}

	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		default:
			return getString(R.string.ringtone);
		}
	}

	/**
	 * A device counts as phone-capable unless it reports PHONE_TYPE_NONE.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service also counts as phone-capable.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ABOUT:
			return AboutDialogFactory.createAboutDialog(this);
		case DIALOG_GETTING_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new CancelTrackLoadListener(this));
			return progress;
		case DIALOG_SHOW_TRACK_INFO:
			// The info view is inflated once, when the dialog is first created; onPrepareDialog
			// and onSaveInstanceState read it afterwards.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DismissOnClickListener(this))
					.setOnCancelListener(new DismissOnCancelListener(this))
					.create();
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// An empty or null title is shown as the track_has_no_title text.
		if (id == DIALOG_SHOW_TRACK_INFO && showingTrackInfo) {
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
					? trackInfoTitle : getString(R.string.track_has_no_title));
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			// The saved scroll offset is restored only when the description section is visible.
			if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoLocation)) {
				ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				scroller.post(new ScrollToOffsetTask(this, scroller));
			}
		}
		else if (id == DIALOG_GETTING_INFO) {
			// This runs every time the progress dialog is prepared, including after recreation
			// with pendingItem taken from the bundle.
			fetchTrackInfo(pendingItem);
		}
	}

	private boolean showSection(int headingId, int lineId, int textId, String text) {
		// A null or empty text hides the heading, the line and the text together.
		boolean shown = text != null && text.length() > 0;
		int visibility = shown ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView view = (TextView) trackInfoView.findViewById(textId);
		view.setText(text);
		view.setVisibility(visibility);
		return shown;
	}

	/**
	 * Starts the task that reads the item's info: a live stream's status page, an asset's tags or
	 * a local file's tags. Each ends by showing the track info dialog.
	 */
	private void fetchTrackInfo(AudioItem item) {
		if (item == null) {
			// Posted rather than run inline, so it runs after onPrepareDialog returns.
			handler.post(new TrackInfoErrorTask(this));
		}
		else if (item.getType().isLiveStream()) {
			// The stream fetch is skipped when lastPageHtml equals the item's uri; then empty
			// metadata is shown.
			if (item.getUri() != null && !item.getUri().equals(lastPageHtml)) {
				HtmlFetcher task = new HtmlFetcher(new PlaybackErrorCallback(this, item));
				currentTask = task;
				task.execute(item.getUri());
			}
			else {
				showMetadata(item, TrackMetadata.empty());
			}
		}
		else if (item.isAsset()) {
			AssetMetadataTask task = new AssetMetadataTask(new TrackInfoCallback5(this, item));
			currentTask = task;
			try {
				// Assets are opened under the playlist folder.
				task.execute(getAssets().openFd((playlist != null ? playlist.getFolder() : FOLDER) + "/" + item.getUri()));
			}
			catch (IOException ex) {
				// An unopenable asset shows what is known without its tags.
				handler.post(new TrackInfoRunnable2(this, item));
			}
		}
		else {
			LocalMetadataTask task = new LocalMetadataTask(new TrackInfoCallback5(this, item));
			currentTask = task;
			task.execute(item.getUri());
		}
	}

	/**
	 * Ends the "getting info" state and posts the dialog work to the UI handler, so that a
	 * background task's callback may call it.
	 */
	final void showMetadata(AudioItem item, TrackMetadata metadata) {
		// Both fields are cleared so that saved state no longer asks for a refetch.
		currentTask = null;
		pendingItem = null;
		handler.post(new StartTrackRunnable(this, item, metadata));
	}

	/**
	 * Fills the track info fields from a live stream's status. Missing metadata is matched by
	 * identity against TrackMetadata.empty(); artist, album and year are always cleared.
	 */
	final void applyStreamMetadata(AudioItem item, TrackMetadata meta) {
		trackInfoTitle = item.getTitle();
		trackInfoShoutcast = "";
		// Identity comparison, so only the shared empty() instance counts as missing.
		if (meta != null && meta != TrackMetadata.empty()) {
			// The system line separator, which is "\n" on Android, separates the title from the
			// song and the status lines.
			String crlf = System.getProperty("line.separator");
			if (meta.getSongTitle().length() > 0)
				trackInfoTitle += crlf + crlf + meta.getSongTitle();
			// A status of 0 shows offline, and any other value shows online.
			trackInfoShoutcast = getString(meta.getStatus() == 0 ? R.string.metadata_status_offline
					: R.string.metadata_status_online) + crlf
					+ getString(R.string.metadata_current_listeners, meta.getCurrentListeners(), meta.getUniqueListeners()) + crlf
					+ getString(R.string.metadata_peak_listeners, meta.getPeakListeners()) + crlf
					+ getString(R.string.metadata_max_listeners, meta.getMaxListeners()) + crlf
					+ getString(R.string.metadata_bitrate, meta.getBitrate());
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoLocation = item.getDescription();
	}
}
