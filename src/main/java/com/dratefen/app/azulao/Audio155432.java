package com.dratefen.app.azulao;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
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
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

/**
 * List screen for the playlist built from the Audio155432 resource arrays; it has no playlist
 * manager. It binds AudioService and AudioCacheService and registers its broadcast receivers in
 * onStart, and undoes both in onStop.
 */
public class Audio155432 extends SherlockListActivity implements View.OnClickListener {
	private static final String PLAYLIST_KEY = "Audio155432/playlist_624629_495624_155432";
	private static final String APP_PREF = "com.dratefen.app.azulao.AudioActivity";

	// Context menu groups
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_DELETE_DOWNLOAD = 19;

	// Dialog ids
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	private static final HomeUpHelper homeUpHelper = new HomeUpHelper();

	private final Handler handler = new Handler();
	private final ServiceConnection serviceConnection = new PlayerServiceConnectionB(this);
	private final ServiceConnection cacheConnection = new CacheServiceConnectionB(this);
	private final ProgressTicker blinkTicker = new ProgressTicker(new ToggleVisibilityRunnableB(this));
	final Runnable seekBarUpdater = new ProgressUpdateRunnableB(this);

	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean serviceBound;
	boolean cacheEnabled;
	private Audio155432$AudioServiceReceiver audioServiceReceiver;
	private Audio155432$SetRingtoneReceiver ringtoneReceiver;
	private CacheRefreshTask6 cacheRefreshTask;

	Playlist playlist;
	/**
	 * Set when onCreate builds the playlist: once the player is bound, the list shows the
	 * playlist the screen then holds and the cache entries are brought in line with the player.
	 */
	boolean needsPlaylistRefresh;

	private int themeIndex;
	private Toast toast;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Flipped by ToggleVisibilityRunnableB on each tick while paused, so the current time blinks.
	 */
	boolean blinkVisible;
	String statusText;

	AudioTask trackInfoLoader;
	/**
	 * The track whose info is being fetched; kept across a rotation, so the fetch starts again.
	 */
	AudioItem refreshItem;
	volatile String lastBad7Html;
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Handed to AudioService.setAutoPlay when the service connects, so a track that the service
	 * is still preparing waits for a play command.
	 */
	static boolean isAutoPlay() {
		return false;
	}

	/**
	 * The status line needs no refresh of its own: the receiver sets it from the broadcasts.
	 */
	static void refreshStatus() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		stub.setInflatedId(View.NO_ID);
		((TextView)stub.inflate().findViewById(R.id.track_title)).setTextColor(ColorParser.parseColor("#bebebe"));
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.stop,
				R.id.indicator_shuffle_box, R.id.indicator_repeat_box })
			findViewById(id).setOnClickListener(this);
		((SeekBar)findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new PlaybackSeekListenerB(this));

		themeIndex = ThemeHelper.getThemeIndex(this);
		ActionBar ab = getSupportActionBar();
		ThemeHelper.setupActionBar(ab, false, homeUpHelper.shouldUseHomeAsUp(this, "list"));
		ThemeHelper.applyTheme(this, ab, themeIndex);

		registerForContextMenu(getListView());
		ImageLoader.loadImage((ImageView)findViewById(R.id.background_image), getResources(),
				R.drawable.audio155432_background_image);
		findViewById(R.id.background_frosting).setBackgroundColor(0x7f333333);

		// These keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			refreshItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		}

		playlist = new PlaylistExpander(this)
			.setFolder(PLAYLIST_KEY)
			.setTracks(this,
				R.array.Audio155432_track_files,
				R.array.Audio155432_track_titles,
				R.array.Audio155432_track_descriptions,
				R.array.Audio155432_track_types)
			.setPlayOrder(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.build();
		setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio155432));
		needsPlaylistRefresh = true;

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		AppInitializer.init(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);

		// The cache service is bound first, so it is there when the player's connection starts
		// the cache refresh.
		if (! cacheEnabled)
			cacheEnabled = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (! serviceBound) {
			Intent playIntent = new Intent("com.dratefen.app.azulao.audio.action.START", null,
					this, AudioService.class);
			playIntent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
			serviceBound = bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter audioServiceFilter = new IntentFilter("com.dratefen.app.azulao.broadcast.STATE_CHANGED");
		audioServiceFilter.addAction("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
		audioServiceFilter.addAction("com.dratefen.app.azulao.broadcast.POSITION_CHANGED");
		audioServiceFilter.addAction("com.dratefen.app.azulao.broadcast.TRACK_CHANGED");
		audioServiceFilter.addAction("com.dratefen.app.azulao.broadcast.ERROR");
		audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new Audio155432$AudioServiceReceiver(this);
		registerReceiver(audioServiceReceiver, audioServiceFilter);

		IntentFilter ringtoneFilter = new IntentFilter("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
		ringtoneFilter.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
		ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		ringtoneReceiver = new Audio155432$SetRingtoneReceiver(this);
		registerReceiver(ringtoneReceiver, ringtoneFilter);

		updateSeekBar();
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
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
		if (cacheEnabled) {
			unbindService(cacheConnection);
			cacheEnabled = false;
		}
		unregisterReceiver(audioServiceReceiver);
		unregisterReceiver(ringtoneReceiver);
		blinkTicker.stop();
		// Dropped so the next start looks both views up again and refills the title.
		trackTitleView = null;
		seekBar = null;
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		// A fetch still running must not reach a destroyed activity.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		audioService = null;
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (refreshItem != null)
			bundle.putParcelable("GettingTrackInfo", refreshItem);
		bundle.putString("LastBad7Html", lastBad7Html);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
			bundle.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
	}

	/**
	 * Shows the playlist that the screen holds once the player is bound (the player's own
	 * instance when both hold the same list).
	 */
	void reloadPlaylist() {
		((PlaylistAdapter)getListAdapter()).setPlaylist(playlist);
		needsPlaylistRefresh = false;
	}

	/**
	 * Brings the cache entries of the playlist in line with the player; onStop cancels it.
	 */
	void notifyPlaylistChanged() {
		cacheRefreshTask = new CacheRefreshTask6();
		cacheRefreshTask.audio = this;
		cacheRefreshTask.execute();
	}

	/**
	 * A cached entry stays downloaded only while its file is still in the cache.
	 */
	boolean isInPlaylist(String uri) {
		return audioCacheService != null && uri != null && new File(audioCacheService.getFilePath(uri)).exists();
	}

	final boolean isPlayingThisPlaylist() {
		// The broadcast receiver ignores everything unless this is true.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void playTrack(int position) {
		// Nothing plays until AudioService is bound.
		if (audioService != null) {
			playlist.setCurrentIndex(position);
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Cleared so updateSeekBar looks the view up again and refills the now-playing text.
			trackTitleView = null;
			updateSeekBar();
		}
	}

	private void sendCommand(String action) {
		startService(new Intent(action, null, this, audioService.getClass()));
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		playTrack(position);
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.indicator_shuffle_box) {
			if (getShuffleMode() == PlayOrder.SEQUENTIAL)
				setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat_box) {
			// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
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
		} else if (id == R.id.prev || id == R.id.next) {
			// When the service plays this playlist, previous/next go through it. Otherwise only
			// the selection in the list moves, and nothing starts playing.
			if (isPlayingThisPlaylist()) {
				sendCommand(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
			} else {
				if (id == R.id.prev)
					playlist.previous();
				else
					playlist.advance(TrackAdvance.MANUAL);
				((BaseAdapter)getListAdapter()).notifyDataSetChanged();
			}
		} else if (audioService != null) {
			if (id == R.id.play) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", playlist.getCurrentIndex());
				intent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
				startService(intent);
			} else if (id == R.id.pause) {
				sendCommand(audioService.getPauseAction());
			} else {
				sendCommand(audioService.getStopAction());
			}
		}
	}

	final void updateSeekBar() {
		// Looked up on every call because onStop drops the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The seek bar is enabled only while the service plays this playlist.
		if (isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				seekBar.removeCallbacks(seekBarUpdater);
				seekBarUpdater.run();
				setTotalTime(TimeFormatter.format(Math.max(audioService.getDuration(), 0)));
			} else
				seekBar.setProgress(0);
			updatePlayButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
		}
	}

	void resetSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Shows the pause button while this playlist plays, otherwise the play button.
	 */
	void updatePlayButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		findViewById(R.id.play).setVisibility(showPause ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * The current time blinks while the player is paused.
	 */
	void onPlaybackPaused() {
		blinkTicker.start();
	}

	void stopBlinking() {
		blinkTicker.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
	}

	final void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		currentTimeView.setText(text);
	}

	private void setTotalTime(String text) {
		((TextView)findViewById(R.id.time_total)).setText(text);
	}

	final void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		trackTitleView.setText(text);
	}

	void updateControls() {
		((ImageView)findViewById(R.id.indicator_shuffle)).setImageResource(getShuffleMode() == PlayOrder.SHUFFLE
				? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off);
		RepeatMode repeatMode = getRepeatMode();
		((ImageView)findViewById(R.id.indicator_repeat)).setImageResource(repeatMode == RepeatMode.ONE_TRACK
				? R.drawable.ic_indicator_repeat_one : repeatMode == RepeatMode.ALL_TRACKS
				? R.drawable.ic_indicator_repeat_all : R.drawable.ic_indicator_repeat_off);
	}

	/**
	 * The playlist is shuffled first; the service's playlist is reshuffled only when its order
	 * differs. The mode is kept in APP_PREF as PLAYLIST_MODE.
	 */
	private void setShuffleMode(PlayOrder playOrder, String message) {
		playlist.setPlayOrder(playOrder);
		if (playOrder == PlayOrder.SHUFFLE)
			playlist.shuffle();
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE && ! servicePlaylist.hasSameOrder(playlist))
				servicePlaylist.shuffle();
		}
		getSharedPreferences(APP_PREF, MODE_PRIVATE).edit().putString("PLAYLIST_MODE", playOrder.name()).commit();
		updateControls();
		showToast(message);
	}

	/**
	 * Applies the mode to the service and the playlist and keeps it in APP_PREF as REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		playlist.setRepeatMode(repeatMode);
		getSharedPreferences(APP_PREF, MODE_PRIVATE).edit().putString("REPEAT_MODE", repeatMode.name()).commit();
		updateControls();
		showToast(message);
	}

	final RepeatMode getRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences(APP_PREF, MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	final PlayOrder getShuffleMode() {
		return PlayOrder.valueOf(getSharedPreferences(APP_PREF, MODE_PRIVATE)
				.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
	}

	private void showToast(String message) {
		if (message != null) {
			// One Toast is reused, so quick successive messages replace each other.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(message);
			toast.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		ShareActionProvider shareProvider = (ShareActionProvider)menu.findItem(R.id.share).getActionProvider();
		shareProvider.a("share_history.xml");
		shareProvider.a(createShareIntent());
		getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
		// The playlist is built from the arrays, so there is nothing to refresh.
		menu.removeItem(R.id.refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries that match the stored modes.
		SubMenu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
		shuffle.findItem(getShuffleMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)
			.setChecked(true);
		RepeatMode repeatMode = getRepeatMode();
		menu.findItem(R.id.repeat_mode).getSubMenu().findItem(repeatMode == RepeatMode.ONE_TRACK
				? R.id.repeat_mode_single : repeatMode == RepeatMode.ALL_TRACKS
				? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			return true;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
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
			// Selects the row of the track that the service plays from this playlist.
			if (isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
				getListView().setSelection(playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		case R.id.stop:
			if (audioService != null)
				sendCommand(audioService.getStopAction());
			return true;
		case R.id.share:
			startActivity(createShareIntent());
			return true;
		default:
			return ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		AudioItem item = playlist.getItem(position);
		menu.setHeaderTitle(item.getTitle());
		menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		if (hasPhoneService())
			menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		// A remote track can be downloaded into the cache, and deleted from it once there.
		if (item.isCacheable() && ! item.getType().isLiveStream()) {
			if (audioCacheService != null && new File(audioCacheService.getFilePath(item.getUri())).exists())
				menu.add(MENU_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
			else
				menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id is the list position, the group id the action.
		int position = item.getItemId();
		switch (item.getGroupId()) {
		case MENU_RINGTONE:
			setAsSound(position, RingtoneManager.TYPE_RINGTONE);
			return true;
		case MENU_NOTIFICATION:
			setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			return true;
		case MENU_ALARM:
			setAsSound(position, RingtoneManager.TYPE_ALARM);
			return true;
		case MENU_SHARE:
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, buildTrackTitle(playlist.getItem(position)));
			startActivity(sendIntent);
			return true;
		case MENU_TRACK_INFO:
			refreshItem = playlist.getItem(position);
			showDialog(DIALOG_GET_TRACK_INFO);
			return true;
		case MENU_DOWNLOAD: {
			// Goes to the bound cache service, else as a DOWNLOAD intent that starts it.
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem.isCacheable() && ! audioItem.getType().isLiveStream()) {
				if (audioCacheService != null)
					audioCacheService.download(audioItem.getUri(), false, false);
				else {
					Intent intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", audioItem.getUri());
					intent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;
		}
		case MENU_DELETE_DOWNLOAD: {
			AudioItem audioItem = playlist.getItem(position);
			if (audioCacheService != null)
				audioCacheService.deleteCache(audioItem.getUri());
			else {
				Intent intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", audioItem.getUri());
				startService(intent);
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets the track at the given position as ringtone, notification or alarm sound through
	 * SetRingtoneService. Checks run in this order: storage mounted, not a live stream, then
	 * phone radio (ringtone only); the first failure shows its toast.
	 */
	private void setAsSound(int position, int type) {
		AudioItem item = playlist.getItem(position);
		if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (item.getType().isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
	}

	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		default:
			return getString(R.string.alarm_sound);
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// No TelephonyManager counts as having a phone, so the ringtone option is offered.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * "Listening to Title (album, artist, year)", with the URI of a web link after it; the URI
	 * stands for an empty title.
	 */
	private String buildTrackTitle(AudioItem item) {
		String text = item.getTitle();
		if (text == null || text.length() == 0)
			text = item.getUri();
		else {
			StringBuilder details = new StringBuilder();
			for (String detail : new String[] { item.getAlbum(), item.getArtist(), item.getYear() })
				if (detail != null && detail.length() > 0)
					details.append(details.length() > 0 ? ", " : "").append(detail);
			if (details.length() > 0)
				text += " (" + details + ")";
			if (item.isWebLink())
				text += " " + item.getUri();
		}
		return getString(R.string.listening_to,
				text != null && text.length() > 0 ? text : ThemeHelper.getAppTitle(this, themeIndex));
	}

	/**
	 * Shares the service's now-playing text (with the URI of a web link), else the playlist's
	 * current track, else the app's title.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasTrack()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0
					&& ! nowPlayingText.equals(getString(R.string.no_track)))
				text = getString(R.string.listening_to, nowPlayingText);
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isWebLink())
				text += (text.length() > 0 ? " " : "") + item.getUri();
		} else if (playlist.isValidIndex(playlist.getCurrentIndex())) {
			text = buildTrackTitle(playlist.getCurrentItem());
		}
		if (text.length() == 0)
			text = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeIndex));
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
		return sharingIntent;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ABOUT:
			return AboutDialogFactory.createAboutDialog(this);
		case DIALOG_TRACK_INFO:
			// Kept in a field so onPrepareDialog and onSaveInstanceState reach the dialog's views.
			trackInfoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView).setPositiveButton(android.R.string.ok, new ClickFlagListener(this))
				.setOnCancelListener(new CancelFlagListener(this)).create();
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskListener5(this));
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
			((TextView)trackInfoView.findViewById(R.id.title_text)).setText(
				trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
					: getString(R.string.track_has_no_title));
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
				trackInfoDescription);
			ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			// Posted so the scroll is applied after the dialog has been laid out.
			scrollView.post(new ScrollToPositionTask(this, scrollView));
		} else if (id == DIALOG_GET_TRACK_INFO) {
			AudioItem item = refreshItem;
			if (item == null) {
				// The fetch ended while the dialog was being restored.
				handler.post(new ShowTrackInfoErrorTask(this));
			} else if (item.getType().isLiveStream()) {
				// A stream's status page is fetched unless it failed before.
				if (isNewHtml(item.getUri())) {
					HtmlFetcher fetcher = new HtmlFetcher(new ItemLoadCallback(this, item));
					trackInfoLoader = fetcher;
					fetcher.execute(new String[] { item.getUri() });
				} else
					onMetadataLoaded(item, TrackMetadata.empty());
			} else if (item.isAsset()) {
				AssetMetadataTask task = new AssetMetadataTask(new TrackInfoCallback7(this, item));
				trackInfoLoader = task;
				try {
					task.execute(getAssets().openFd(playlist.getFolder() + "/" + item.getUri()));
				} catch (IOException e) {
					e.printStackTrace();
					handler.post(new ShowTrackInfoTask(this, item));
				}
			} else {
				LocalMetadataTask task = new LocalMetadataTask(new TrackInfoCallback7(this, item));
				trackInfoLoader = task;
				task.execute(new String[] { item.getUri() });
			}
		}
	}

	/**
	 * A section of the track info dialog shows, with its heading and line, only when it has a
	 * text.
	 */
	private void showSection(int headingId, int lineId, int textId, String text) {
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView)trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	void clearTrackInfoLoader() {
		trackInfoLoader = null;
	}

	void removeRefreshItem() {
		refreshItem = null;
	}

	/**
	 * A new track info dialog starts at its top.
	 */
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}

	boolean isNewHtml(String uri) {
		// A null URI is never new, so nothing is fetched for it.
		return uri != null && ! uri.equals(lastBad7Html);
	}

	/**
	 * Clears the fetch before posting, so that a rotation no longer restarts it; the dialog is
	 * shown through the handler.
	 */
	void onMetadataLoaded(AudioItem item, TrackMetadata metadata) {
		clearTrackInfoLoader();
		removeRefreshItem();
		handler.post(new ShowTrackRunnableB(this, item, metadata));
	}

	/**
	 * Fills the track info from a stream's status: the title with the current song under it, and
	 * the server's status; TrackMetadata.empty() leaves only the title.
	 */
	void postTrackInfo(AudioItem item, TrackMetadata metadata) {
		trackInfoTitle = item.getTitle();
		trackInfoShoutcast = "";
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle += separator + separator + metadata.getSongTitle();
			trackInfoShoutcast = (metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)) + separator
				+ getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(),
					metadata.getUniqueListeners()) + separator
				+ getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + separator
				+ getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + separator
				+ getString(R.string.metadata_bitrate, metadata.getBitrate());
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
}
