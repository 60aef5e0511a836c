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
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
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
 * Activity that lists one fixed playlist, drives the bound AudioService and AudioCacheService, and
 * shows transport controls, a seek bar and per-track context menus. Shuffle and repeat modes live
 * in shared preferences and are copied onto both the local playlist and the service's playlist.
 */
@SuppressWarnings("deprecation")
public class Audio155441 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DLG_ABOUT_ID = 0;
	private static final int DLG_TRACK_INFO_ID = 2;
	private static final int DLG_PROGRESS_ID = 3;

	/**
	 * Context menu group ids. The item id is the row, which is the playlist index.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	/** One day: the maximum age of the saved playlist, 0 while track info is involved. */
	private static final long PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000;
	private static final String PLAYLIST_FOLDER = "Audio155441/playlist_624629_495624_155441";
	private static final String PLAYLIST_FILE = "Audio155441_playlist.json";
	private static final String MANAGER = "com.dratefen.app.azulao.Audio155441.PlaylistManager";
	private static final String MANAGER_EXTRA = "com.dratefen.app.azulao.PlaylistManager.extra.";
	/** The shared preferences that hold the play modes of every screen. */
	private static final String MODES = "com.dratefen.app.azulao.AudioActivity";

	private static HomeUpHelper themeHelper = new HomeUpHelper();

	/**
	 * Created on the main thread, so runnables posted here run on the UI thread even when the
	 * caller is a background task callback.
	 */
	private final Handler handler = new Handler();
	private View trackInfoView;
	private MenuItem refreshMenuItem;
	private Audio155441$PlaylistManagerReceiver playlistReceiver;
	private Audio155441$AudioServiceReceiver audioServiceReceiver;
	private Audio155441$SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Re-posted on the seek bar with a 1000 ms delay from updateSeekBar while the service is
	 * playing.
	 */
	Runnable progressRunnable = new ProgressUpdater155441(this);
	Playlist playlist;
	/**
	 * True only while connected to AudioService. onStop clears it together with bindRequested.
	 */
	boolean serviceBound;
	private ServiceConnection serviceConnection = new PlaybackConnectionSecond(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnectionSecond(this);
	/**
	 * Started on Paused and stopped on every other player state, so the current time blinks only
	 * while paused.
	 */
	ProgressTicker progressTimer = new ProgressTicker(new BlinkRunnableSecond(this));
	/** The blink phase: the next tick shows the current time when true. */
	boolean blinkVisible;
	String statusText;
	private ImageButton playButton, pauseButton;
	private boolean progressPending;
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	SeekBar seekBar;
	private TextView timeTotalView;
	TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * -1 means not yet resolved. onCreate reads it from ThemeHelper only in that case.
	 */
	private int themeIndex = -1;
	private ImageView backgroundImage;
	private Toast statusToast;
	/**
	 * Set before bindService so a second onStart does not bind again before the connection
	 * callback arrives.
	 */
	private boolean bindRequested;
	/**
	 * The list view's state saved before a rotation; the playback connection applies it once the
	 * playlist is settled, while needsListRestore is set.
	 */
	private Parcelable listState;
	boolean needsListRestore;
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
			trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The last status page URI that could not be read, kept across recreation under the key
	 * "LastBad7Html".
	 */
	volatile String lastHtml;
	AudioService audioService;
	boolean cacheBound;
	AudioCacheService audioCacheService;
	/**
	 * Item whose track info is being fetched. It is saved in the instance state, so a rotation
	 * during the fetch restarts it.
	 */
	AudioItem pendingItem;
	AudioTask metadataTask;

	/**
	 * The status line needs no refresh of its own: the receivers set it from the broadcasts.
	 */
	static void refreshStatusText() {
	}

	/**
	 * Handed to AudioService.setAutoPlay when the service connects: a track still preparing waits.
	 */
	static boolean isAutoPlay() {
		return false;
	}

	/**
	 * A paused player makes the current time blink until it plays again.
	 */
	static void updatePausedUi(Audio155441 activity) {
		activity.startProgressBlink();
	}

	/**
	 * After a rotation, the list is shown again once the playlist is settled with the service.
	 */
	static void restoreListState(Audio155441 activity) {
		activity.refreshList(activity.getListView());
	}

	/**
	 * Then the list view takes back the scroll position it had before the rotation.
	 */
	static void restoreScrollPosition(Audio155441 activity) {
		if (activity.listState != null) {
			activity.getListView().onRestoreInstanceState(activity.listState);
			activity.listState = null;
		}
		activity.needsListRestore = false;
	}

	/**
	 * Redraws both indicators from the stored modes once the service is connected.
	 */
	static void finishServiceConnect(Audio155441 activity) {
		activity.updateIndicators();
	}

	/**
	 * A lost cache service is not used any more.
	 */
	static void onCacheServiceLost(Audio155441 activity) {
		activity.audioCacheService = null;
	}

	/**
	 * Fills the track info dialog fields. Artist, album and year are reset to "", so those rows stay
	 * hidden. Stream metadata is used only when it is non-null and not the TrackMetadata.empty()
	 * instance; the check compares references.
	 */
	static void applyTrackInfo(Audio155441 activity, AudioItem item, TrackMetadata metadata) {
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoShoutcast = "";
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// The stream title goes on its own line below the item title, after a blank line.
			if (metadata.getSongTitle().length() > 0)
				activity.trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
			activity.trackInfoShoutcast = activity.getString(metadata.getStatus() != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(),
							metadata.getUniqueListeners())
					+ lineSeparator
					+ activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())
					+ lineSeparator
					+ activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())
					+ lineSeparator + activity.getString(R.string.metadata_bitrate, metadata.getBitrate());
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
	}

	/**
	 * A new track info shows from its top.
	 */
	static void resetTrackInfoViews(Audio155441 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * True when a stream's status page is to be loaded: a non-null URI other than the one whose
	 * page failed last. While lastHtml is null, every non-null URI is loaded.
	 */
	static boolean loadTrackInfo(Audio155441 activity, String uri) {
		return uri != null && !uri.equals(activity.lastHtml);
	}

	/**
	 * Builds the share text for one item: a non-empty title gets the non-empty fields of artist,
	 * album and year in parentheses, then the URI when the item has a link. Without a title, the
	 * URI alone is used.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				StringBuilder details = new StringBuilder();
				for (String detail : new String[] { item.getArtist(), item.getAlbum(), item.getYear() }) {
					if (detail != null && detail.length() > 0)
						details.append(details.length() > 0 ? ", " : "").append(detail);
				}
				result = details.length() > 0 ? title + " (" + details + ")" : title;
				if (item.isWebLink())
					result += " " + item.getUri();
			} else if (item.getUri() != null) {
				result = item.getUri();
			}
		}
		return getString(R.string.listening_to, result.length() > 0 ? result
				: ThemeHelper.getAppTitle(this, themeIndex));
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, index valid, item not a
	 * live stream, then telephony for the ringtone type. Each failure shows its own toast. On
	 * success, SetRingtoneService does the work, and its outcome arrives as a broadcast.
	 */
	private void setRingtone(int trackPosition, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else if (item.getType().isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
						Toast.LENGTH_LONG).show();
			} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				// Devices without telephony may still set notification and alarm sounds.
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
				intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The result arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(MANAGER + ".action.LOAD", null, this, Audio155441_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds the playlist in memory, passes it through the manager's static slot, and asks the
	 * manager to expand it and save it as JSON. The progress spinner stays until the manager
	 * reports back.
	 */
	final void expandPlaylist() {
		Playlist expanded = new PlaylistExpander(this).setFolder(PLAYLIST_FOLDER)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (expanded != null) {
			Audio155441_PlaylistManager.setCurrentPlaylist(expanded);
			Intent intent = new Intent(MANAGER + ".action.EXPAND", null, getApplicationContext(),
					Audio155441_PlaylistManager.class);
			intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio155441_track_files);
			intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio155441_track_titles);
			intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio155441_track_descriptions);
			intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio155441_track_types);
			intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
			intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showPlaylistProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * The playlist travels through the manager's static slot, not the intent, so it must be set
	 * before startService.
	 */
	final void savePlaylist() {
		Audio155441_PlaylistManager.setCurrentPlaylist(playlist);
		Intent intent = new Intent(MANAGER + ".action.SAVE", null, this, Audio155441_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		startService(intent);
	}

	/**
	 * Installs the adapter on first use, or swaps the playlist into the existing one. It then
	 * restores the scroll position that savePlaybackState stored.
	 */
	void refreshList(ListView list) {
		if (list != null) {
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio155441));
			else
				((PlaylistAdapter) getListAdapter()).setPlaylist(playlist);

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			list.setSelectionFromTop(prefs.getInt("listIndex", 0), prefs.getInt("listTop", 0));
		}
	}

	/**
	 * Called when a metadata fetch finishes. It clears the task and pending item first, then shows
	 * the result on the UI thread through the handler.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		handler.post(new ShowTrackRunnableSecond(this, item, metadata));
	}

	/**
	 * Carries the service's current track and state over to the new playlist.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// An index of -1, or one whose item differs from the item the service is
					// actually playing, is not trusted.
					int position = servicePlaylist.getCurrentIndex();
					AudioItem item = audioService.getCurrentItem();
					if (position == -1 || !AudioItem.isSame(servicePlaylist.getItem(position), item)) {
						position = -1;
						if (item != null) {
							position = newPlaylist.indexOf(item);
							if (position == -1)
								position = newPlaylist.indexOfUri(item.getUri());
						}
					}
					if (newPlaylist.isValidIndex(position))
						newPlaylist.setCurrentIndex(position);
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * position is a playlist index. The playlist is handed over and synced before the play intent,
	 * so the service resolves TRACK_INDEX against this playlist.
	 */
	void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		if (getListAdapter().getItem(position) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Cleared so the next updateSeekBar writes the service's now-playing text.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
			indicator.setImageDrawable(getResources().getDrawable(playOrder == PlayOrder.SHUFFLE
					? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off));
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
			indicator.setImageDrawable(getResources().getDrawable(repeatMode == RepeatMode.ONE_TRACK
					? R.drawable.ic_indicator_repeat_one : repeatMode == RepeatMode.ALL_TRACKS
							? R.drawable.ic_indicator_repeat_all : R.drawable.ic_indicator_repeat_off));
	}

	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Applies the mode to the local playlist, then to the service's playlist, updates the icon,
	 * stores the mode and shows an optional toast.
	 */
	private void setPlaylistMode(PlayOrder mode, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}

		// The service playlist takes the local shuffled order when it already has it; otherwise
		// it shuffles on its own.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);
		getSharedPreferences(MODES, MODE_PRIVATE).edit().putString("PLAYLIST_MODE", mode.name()).commit();
		showToast(message);
	}

	/**
	 * Pushes the mode to the service and the local playlist, then updates the icon, stores the
	 * mode and shows an optional toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);

		updateRepeatIndicator(mode);
		getSharedPreferences(MODES, MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
		showToast(message);
	}

	/**
	 * The repeat mode stored in the preferences, OFF by default.
	 */
	final RepeatMode getRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences(MODES, MODE_PRIVATE).getString("REPEAT_MODE",
				RepeatMode.OFF.name()));
	}

	/**
	 * The play order stored in the preferences, SEQUENTIAL by default.
	 */
	final PlayOrder getPlaylistMode() {
		return PlayOrder.valueOf(getSharedPreferences(MODES, MODE_PRIVATE).getString("PLAYLIST_MODE",
				PlayOrder.SEQUENTIAL.name()));
	}

	/**
	 * Reuses one Toast instance, so a quick series of status messages replaces the text instead of
	 * queuing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			statusToast.setText(message);
			statusToast.show();
		}
	}

	/**
	 * Shows pause only when the player is busy and playing this activity's playlist. Otherwise it
	 * shows play.
	 */
	void updatePlayPauseButtons(boolean playerBusy) {
		boolean showPause = playerBusy && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Looks the view up lazily, so this also works after onStop.
	 */
	final void setCurrentTime(String time) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(time);
	}

	/**
	 * The text is also kept in statusText, so it survives recreation through the instance state.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Stops the blinking and leaves the current time visible.
	 */
	void stopProgressBlink() {
		progressTimer.stop();
		if (timeCurrentView != null)
			timeCurrentView.setVisibility(View.VISIBLE);
	}

	void startProgressBlink() {
		progressTimer.start();
	}

	/**
	 * Resets the bar to 0 and the label to "0:00". It looks the bar up again, because onStop nulls
	 * seekBar.
	 */
	void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Enables and fills the bar only while the service is playing this playlist, and disables it
	 * otherwise.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is written only when the view has been dropped, as playTrack and
					// onStop do.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					// -1 means unknown, which shows as 0 and "0:00".
					int position = audioService.getPosition();
					seekBar.setProgress(Math.max(position, 0));
					setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					seekBar.removeCallbacks(progressRunnable);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new ProgressSeekListenerSecond(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	final boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * When the action bar menu does not exist yet, progressPending is set instead, and
	 * onCreateOptionsMenu shows the spinner once the refresh item exists.
	 */
	private void showPlaylistProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	final void hidePlaylistProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		progressPending = false;
	}

	/**
	 * Stores the first visible row and its top offset, so that refreshList can restore the scroll
	 * position.
	 */
	private void savePlaybackState() {
		View first = getListView().getChildAt(0);
		getPreferences(MODE_PRIVATE).edit().putInt("listIndex", getListView().getFirstVisiblePosition())
				.putInt("listTop", first == null ? 0 : first.getTop()).commit();
	}

	/**
	 * Treats a missing TelephonyManager as having telephony. Only PHONE_TYPE_NONE counts as no
	 * telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String ringtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		default:
			return getString(R.string.alarm_sound);
		}
	}

	private static Intent createShareIntent(String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * Uses the service's now-playing text and link when a track is loaded, or otherwise the
	 * playlist's current item. When both are empty, it shares listening_to with the theme title.
	 */
	private Intent createShareIntent() {
		String message = "";
		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			// The no_track placeholder is not shared as a title.
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				message = getString(R.string.listening_to, title);
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isWebLink())
				message += (message.length() > 0 ? " " : "") + item.getUri();
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			message = describeTrack(playlist.getCurrentItem());
		}
		if (message.length() == 0)
			message = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeIndex));
		return createShareIntent(message);
	}

	private void startAudioService(String action) {
		startService(new Intent(action, null, this, audioService.getClass()));
	}

	/**
	 * Moves the selection in a playlist that the service does not play.
	 */
	private void moveSelection(boolean forward) {
		if (playlist != null) {
			if (forward)
				playlist.advance(TrackAdvance.MANUAL);
			else
				playlist.previous();
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play) {
			// Play resumes the playlist's current index. The playlist is synced to the service
			// first, as in playTrack.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				startService(playIntent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startAudioService(audioService.getPauseAction());
		} else if (id == R.id.stop) {
			if (audioService != null)
				startAudioService(audioService.getStopAction());
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist())
				startAudioService(audioService.getPreviousAction());
			else
				moveSelection(false);
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist())
				startAudioService(audioService.getNextAction());
			else
				moveSelection(true);
		} else if (id == R.id.indicator_shuffle_box) {
			if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
				setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat_box) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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

	/**
	 * Item ids are list positions, and the group id selects the action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int position = item.getItemId();
		switch (item.getGroupId()) {
		case GROUP_RINGTONE:
			setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			return true;
		case GROUP_NOTIFICATION_SOUND:
			setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			return true;
		case GROUP_ALARM_SOUND:
			setRingtone(position, RingtoneManager.TYPE_ALARM);
			return true;
		case GROUP_SHARE:
			AudioItem sharedItem = playlist != null ? playlist.getItem(position) : null;
			if (sharedItem != null)
				startActivity(createShareIntent(describeTrack(sharedItem)));
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return true;
		case GROUP_TRACK_INFO:
			// The item is parked in pendingItem, and onPrepareDialog for DLG_PROGRESS_ID starts the
			// metadata fetch from it.
			if (playlist != null && playlist.getItem(position) != null) {
				pendingItem = playlist.getItem(position);
				showDialog(DLG_PROGRESS_ID);
			}
			return true;
		case GROUP_DOWNLOAD:
			// A bound cache service is called directly; otherwise the same request goes out as a
			// DOWNLOAD intent. Live streams and non-downloadable items are skipped.
			AudioItem remoteItem = playlist != null ? playlist.getItem(position) : null;
			if (remoteItem != null && remoteItem.isCacheable() && !remoteItem.getType().isLiveStream()) {
				if (audioCacheService != null) {
					audioCacheService.download(remoteItem.getUri(), false, false);
				} else {
					Intent intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", remoteItem.getUri());
					intent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;
		case GROUP_DELETE_DOWNLOAD:
			// Delete goes direct when the cache service is bound, and otherwise as a DELETE intent.
			AudioItem cachedItem = playlist != null ? playlist.getItem(position) : null;
			if (cachedItem != null) {
				if (audioCacheService != null) {
					audioCacheService.deleteCache(cachedItem.getUri());
				} else {
					Intent intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", cachedItem.getUri());
					startService(intent);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Inflates the controls, wires listeners, applies the theme and background, restores saved
	 * state, and either starts loading the playlist through the manager or builds it directly from
	 * resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		// The inflated layout keeps its own root id.
		stub.setInflatedId(View.NO_ID);
		((TextView) stub.inflate().findViewById(R.id.track_title)).setTextColor(ColorParser.parseColor("#bebebe"));

		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.stop,
				R.id.indicator_shuffle_box, R.id.indicator_repeat_box })
			findViewById(id).setOnClickListener(this);

		if (themeIndex == -1)
			themeIndex = ThemeHelper.getThemeIndex(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeIndex);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio155441_background_image);
		// ARGB: about half opacity over dark grey.
		findViewById(R.id.background_frosting).setBackgroundColor(0x7f333333);

		// Restores the track info dialog state, status text and playlist flags written by
		// onSaveInstanceState.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A rotation while the dialog was open or a fetch was pending forces a fresh playlist.
			trackInfoPending = pendingItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only starts a load or build when the manager is not already loading or expanding.
		// Otherwise it waits for the manager's broadcast.
		if (!Audio155441_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio155441_track_types,
					R.array.Audio155441_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : PLAYLIST_MAX_AGE);
			} else {
				// Non-expandable playlists are built from the resource arrays and shown at once.
				playlist = new PlaylistExpander(this).setFolder(PLAYLIST_FOLDER)
						.setTracks(this, R.array.Audio155441_track_files, R.array.Audio155441_track_titles,
								R.array.Audio155441_track_descriptions, R.array.Audio155441_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				refreshList(listView);
			}
		} else {
			// After recreation, playlistExpandable and refreshNeeded come from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio155441_track_types,
						R.array.Audio155441_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio155441_PlaylistManager.isExpanding(this))
				showPlaylistProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		AppInitializer.init(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item also requires telephony, matching the check in setRingtone.
			if (hasTelephony())
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			// A remote track can be downloaded into the cache, and deleted from it once there.
			if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
				if (audioCacheService != null && new File(audioCacheService.getFilePath(item.getUri())).exists())
					menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
				else
					menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DLG_ABOUT_ID:
			return AboutDialogFactory.createAboutDialog(this);
		case DLG_TRACK_INFO_ID:
			// The view is kept so onPrepareDialog and onSaveInstanceState can fill it and read its
			// scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DismissClickListener155441(this))
					.setOnCancelListener(new DismissCancelListener155441(this)).create();
		case DLG_PROGRESS_ID:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new CancelTaskListener155441(this));
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		ShareActionProvider shareActionProvider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
		if (shareActionProvider != null) {
			shareActionProvider.a("share_history.xml");
			shareActionProvider.a(createShareIntent());
		}
		inflater.inflate(R.menu.default_options_menu, menu);

		// refreshMenuItem is kept only when a refresh action is needed. A spinner deferred by
		// showPlaylistProgress is shown now that the item exists.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showPlaylistProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running metadata task and drops the service reference, so late callbacks do
		// not act on a destroyed activity.
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		// Releases the large background image.
		backgroundImage.setImageDrawable(null);
		backgroundImage.setBackgroundDrawable(null);
		backgroundImage = null;
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		playTrack(position);
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null)
				startAudioService(audioService.getStopAction());
			return true;
		case R.id.refresh:
			// The scroll position is saved before the playlist is rebuilt by expanding.
			savePlaybackState();
			expandPlaylist();
			return true;
		case R.id.share:
			startActivity(createShareIntent());
			return true;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			return true;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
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
			// Selects the row of the track the service plays from this playlist.
			if (isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
				getListView().setSelection(playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		default:
			// Up and About
			return ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		savePlaybackState();
	}

	/**
	 * Shows a track info field with its heading and line, or hides all three when it is empty.
	 *
	 * @return true if the field is shown
	 */
	private boolean showTrackInfoField(int headingId, int lineId, int textId, String value) {
		boolean shown = value != null && value.length() > 0;
		int visibility = shown ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setVisibility(visibility);
		if (shown)
			textView.setText(value);
		return shown;
	}

	/**
	 * Fills in the track info dialog, and starts fetching the pending item's info for the progress
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DLG_TRACK_INFO_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
				showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
						trackInfoShoutcast);
				if (showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text,
						trackInfoDescription)) {
					// Posted so the scroll runs after layout, when trackInfoScrollY can be applied.
					ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					scrollView.post(new ScrollToPositionRunnable155441(this, scrollView));
				}
			}
		} else if (id == DLG_PROGRESS_ID) {
			AudioItem item = pendingItem;
			if (item == null) {
				handler.post(new UnableToLoadToast155441(this));
			} else if (item.getType().isLiveStream()) {
				// A live stream's status page is fetched only when its URI did not fail last time.
				if (loadTrackInfo(this, item.getUri())) {
					HtmlFetcher fetcher = new HtmlFetcher(new ErrorCallback155441(this, item));
					metadataTask = fetcher;
					fetcher.execute(item.getUri());
				} else {
					showTrackInfo(item, TrackMetadata.empty());
				}
			} else if (item.isAsset()) {
				AssetMetadataTask assetTask = new AssetMetadataTask(new TrackInfoCallback155441(this, item));
				metadataTask = assetTask;
				try {
					// Assets are opened from the playlist's folder when it is set.
					String path = item.getUri();
					String folder = playlist != null ? playlist.getFolder() : PLAYLIST_FOLDER;
					if (folder != null && folder.length() > 0)
						path = folder + "/" + path;
					assetTask.execute(getAssets().openFd(path));
				} catch (IOException e) {
					// Shows what the item itself tells.
					showTrackInfo(item, TrackMetadata.empty());
				}
			} else {
				LocalMetadataTask localTask = new LocalMetadataTask(new TrackInfoCallback155441(this, item));
				metadataTask = localTask;
				localTask.execute(item.getUri());
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
		shuffle.findItem(getPlaylistMode() == PlayOrder.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off)
				.setChecked(true);
		RepeatMode repeatMode = getRepeatMode();
		SubMenu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
		repeat.findItem(repeatMode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
				: repeatMode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an expandable playlist is expanded again when the manager's status is
		// EXPANDED, and reloaded when it is SAVED.
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Audio155441_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(PLAYLIST_MAX_AGE);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until the playback connection has settled the playlist.
		listState = savedInstanceState.getParcelable("listState");
		needsListRestore = listState != null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHooks.onResume(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("listState", getListView().onSaveInstanceState());
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view while the track info dialog shows.
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService once per start and AudioCacheService, registers the three receivers, and
	 * refreshes the seek bar. onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			bindService(new Intent(this, AudioService.class), serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.broadcast.STATE_CHANGED");
			filter.addAction("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dratefen.app.azulao.broadcast.POSITION_CHANGED");
			filter.addAction("com.dratefen.app.azulao.broadcast.TRACK_CHANGED");
			filter.addAction("com.dratefen.app.azulao.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio155441$AudioServiceReceiver(this);
			registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio155441$SetRingtoneReceiver(this);
			registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(MANAGER + ".broadcast.PLAYLIST_LOADED");
			filter.addAction(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(MANAGER + ".broadcast.PLAYLIST_SAVED");
			filter.addAction(MANAGER + ".broadcast.PLAYLIST_EXPANDED");
			filter.addAction(MANAGER + ".broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio155441$PlaylistManagerReceiver(this);
			registerReceiver(playlistReceiver, filter);
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then unbinds,
	 * unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio155441_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			// Resetting bindRequested lets the next onStart bind again.
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
		unregisterReceiver(ringtoneReceiver);
		ringtoneReceiver = null;
		unregisterReceiver(playlistReceiver);
		playlistReceiver = null;

		// Cached views are cleared, so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hidePlaylistProgress();
		ActivityHooks.onStop(this);
	}

	@Override
	public void onBackPressed() {
		// Hooks run before super, because super.onBackPressed may finish the activity.
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}
}
