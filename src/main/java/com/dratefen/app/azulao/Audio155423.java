/*
 * Runs the playlist screen. It lists the tracks of a playlist, drives a playback service and a
 * cache service through bindings and started-service intents, and mirrors the player's state in a
 * seek bar, time labels and play and pause buttons. onCreate either builds the playlist from
 * resource arrays or, for an expandable playlist, asks the playlist manager service to load or
 * expand a saved one; the answers come back through broadcast receivers that onStart registers.
 * onStart binds both services and registers three receivers, and onStop saves an expandable list,
 * cancels the cache task, unbinds and unregisters, so the two must stay paired. Shuffle and repeat
 * modes live in shared preferences and are copied to both the UI list and the service's list.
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
import android.widget.ListAdapter;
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
 * List of audios.
 */
@SuppressWarnings("deprecation")
public class Audio155423 extends SherlockListActivity implements
		View.OnClickListener {

	/**
	 * Dialog ids used by onCreateDialog and onPrepareDialog: preparing the progress dialog starts
	 * the track info fetch, and the info dialog shows its result.
	 */
	private static final int DIALOG_ID_ABOUT = 0;
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. onContextItemSelected dispatches on the group and reads the row from
	 * the item id.
	 */
	private static final int MENUGROUP_RINGTONE = 1;
	private static final int MENUGROUP_NOTIFICATION_SOUND = 2;
	private static final int MENUGROUP_ALARM_SOUND = 3;
	private static final int MENUGROUP_SHARE = 4;
	private static final int MENUGROUP_TRACK_INFO = 6;
	private static final int MENUGROUP_DOWNLOAD = 12;
	private static final int MENUGROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Shared by every instance; onCreate asks it whether the action bar's home button acts as up
	 * for the "list" screen.
	 */
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();

	/**
	 * One day: the maximum age passed when loading the saved playlist. onCreate passes 0 instead
	 * while a track info dialog is showing or pending.
	 */
	private static final long EXPIRY_MILLISECS = 24L * 60L * 60L * 1000L;

	/** Keys in this activity's own preferences. */
	private static final String PREF_LIST_INDEX = "listIndex";
	/**
	 * The first visible row and its pixel offset, written by savePlaybackPosition on pause and
	 * before a refresh, and read back by updateListAdapter.
	 */
	private static final String PREF_LIST_TOP = "listTop";

	/**
	 * Bundle keys for the state that onSaveInstanceState writes and onCreate restores;
	 * GETTING_TRACK_INFO holds the pending item as a parcelable.
	 */
	private static final String IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String INTERRUPTED_BAD7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TITLE_STRING = "TrackInfoTitle";
	private static final String ALBUM_STRING = "TrackInfoAlbum";
	private static final String ARTIST_STRING = "TrackInfoArtist";
	private static final String YEAR_STRING = "TrackInfoYear";
	private static final String COMMENT_STRING = "TrackInfoComment";
	private static final String DESCRIPTION_STRING = "TrackInfoDescription";
	private static final String IS_PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/** Read by the playback connection. */
	boolean needsSync;

	/**
	 * True when the track resources describe an expandable playlist; it decides whether onRestart
	 * reloads or re-expands the list and whether onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and set back to null when that item
	 * is removed; showProgressIndicator checks it.
	 */
	private MenuItem refreshMenuItem;
	/** Set when a spinner is requested before the refresh menu item exists. */
	private boolean progressPending;
	/** Whether the options menu keeps the refresh item (expandable playlists). */
	private boolean needRefreshAction;

	/**
	 * The last text passed to setTrackTitle, saved across recreation and applied again in
	 * onCreate.
	 */
	String statusText;

	/** The stream URI whose status page last failed. */
	volatile String lastErrorSource;

	/** The item whose track info is being fetched. */
	AudioItem pendingItem;
	/**
	 * The running metadata or status-page fetch. showLoadedTrackInfo clears it, and onDestroy
	 * cancels one that is still running.
	 */
	AudioTask trackInfoTask;

	/**
	 * Only the task from the latest refreshCacheStates call is kept, for onStop to cancel.
	 */
	private CacheRefreshTask3 cacheRefreshTask;

	/**
	 * Nulled by onStop; refreshSeekBar looks it up again on every call and resetProgress looks it
	 * up when missing.
	 */
	SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Cached by setCurrentTimeText on first use; stopTimeBlink does nothing until it is set.
	 */
	TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * startTimeBlink and stopTimeBlink start and stop this ticker, which runs the blink runnable
	 * built on this activity.
	 */
	ProgressTicker progressController = new ProgressTicker(
			new BlinkIndicatorRunnable(this));
	boolean blinkVisible;

	/**
	 * Set when bindService is called for the player, so onStart does not bind a second time before
	 * the connection reports, and onStop unbinds even when the connection has not reported yet.
	 */
	private boolean bindRequested = false;

	/**
	 * The list shown in the UI; it can differ from the list the service plays, which
	 * isServicePlayingPlaylist compares against it.
	 */
	Playlist playlist;
	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean serviceBound = false;
	/**
	 * Holds the return value of bindService, so onStop unbinds the cache connection only after a
	 * bind that succeeded.
	 */
	boolean cacheServiceBound;

	/**
	 * -1 until onCreate reads the theme index, and only read once per instance.
	 */
	int themeId = -1;

	/**
	 * One toast reused by showToast, so a new announcement updates the same toast.
	 */
	private Toast toast = null;

	/**
	 * Non-null only between onStart and onStop; the null checks in onStart keep each receiver from
	 * being registered twice.
	 */
	private Audio155423$AudioServiceReceiver audioServiceReceiver;
	private Audio155423$SetRingtoneReceiver setRingtoneReceiver;
	private Audio155423$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	/** Posted to the seek bar one second out while playing. */
	Runnable progressUpdater = new ProgressUpdateRunnable3(this);

	/**
	 * True while the info dialog has content to show; onPrepareDialog fills the dialog only then,
	 * and the flag survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog, so it stays null until the info dialog has been created once.
	 */
	private View trackInfoView;
	/**
	 * Info dialog fields, filled by setTrackInfo or restored in onCreate, and saved in
	 * onSaveInstanceState.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoComment;
	String infoDescription;
	/**
	 * The dialog's scroll offset, read from the live view on save and applied after layout by a
	 * runnable that onPrepareDialog posts.
	 */
	int infoScrollY;

	/**
	 * Connections for the player and the cache service; onStart binds them and onStop unbinds
	 * them.
	 */
	private ServiceConnection playerConnection = new PlaybackServiceConnection3(
			this);
	private ServiceConnection cacheConnection = new CacheServiceConnection3(
			this);

	/**
	 * Builds the "listening to" text for a track: its title, then artist, album and year in
	 * parentheses, then the URI of a web link.
	 */
	private String buildTitleText(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.getTitle();
			// Without a title the URI stands in, or an empty string when there is none, and no
			// details are added.
			if (title == null || title.length() == 0) {
				title = item.getUri() != null ? item.getUri() : "";
			} else {
				// Empty parts are skipped and the rest joined with commas: artist "A", an empty
				// album and year "1999" give "A, 1999", so title "T" becomes "T (A, 1999)".
				StringBuilder details = new StringBuilder();
				for (String detail : new String[] { item.getArtist(),
						item.getAlbum(), item.getYear() })
					if (detail != null && detail.length() > 0)
						details.append(details.length() > 0 ? ", " : "")
								.append(detail);
				if (details.length() > 0)
					title += " (" + details + ")";
				if (item.isWebLink())
					title += " " + item.getUri();
			}
		}
		// An empty result, from a null item or an item with neither title nor URI, falls back to
		// the app title.
		return getString(R.string.listening_to, title.length() > 0 ? title
				: ThemeHelper.getAppTitle(this, themeId));
	}

	/**
	 * Sets a playlist item as a system sound through SetRingtoneService.
	 *
	 * @param soundTypeFlag
	 *            - one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or
	 *            TYPE_ALARM
	 */
	private void setAsSound(int position, int soundTypeFlag) {
		// An invalid position or a missing playlist yields a null item instead of an exception,
		// and the checks below report it.
		AudioItem item = playlist != null && playlist.isValidIndex(position) ? playlist
				.getItem(position) : null;
		// The checks run in a fixed order and only the first one that fails is reported: storage,
		// playlist, item, live stream, then ringtone on a device without a phone radio.
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()))
			showLongToast(getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundTypeFlag)));
		else if (playlist == null)
			showLongToast(getString(R.string.error_no_playlist));
		else if (item == null)
			showLongToast(getString(R.string.error_could_not_get_selected_item));
		else if (item.getType().isLiveStream())
			showLongToast(getString(R.string.unable_to_set_live_stream,
					getSoundTypeName(soundTypeFlag)));
		else if (!isPhoneAvailable()
				&& soundTypeFlag == RingtoneManager.TYPE_RINGTONE)
			showLongToast(getString(R.string.unable_to_set_ringtone_on_wifi));
		else {
			// The service does the work; its outcome arrives as a RINGTONE_SET or ERROR broadcast,
			// which setRingtoneReceiver is registered for.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra(
					"com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra(
					"com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER",
					playlist.getFolder());
			intent.putExtra(
					"com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE",
					soundTypeFlag);
			startService(intent);
		}
	}

	private void showLongToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int soundTypeFlag) {
		// Any value other than ringtone or notification, TYPE_ALARM included, gets the alarm sound
		// name.
		switch (soundTypeFlag) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		default:
			return getString(R.string.alarm_sound);
		}
	}

	private boolean isPhoneAvailable() {
		// Assume phone is available if it can't be determined
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE marks a device with no phone radio, where onCreateContextMenu leaves out
		// the ringtone entry and setAsSound refuses it.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the playlist manager to read the saved playlist. It answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED; on NOT_LOADED the receiver expands the playlist.
	 */
	private void loadPlaylist(long expiryMillisecs) {
		Intent loadPlaylistIntent = new Intent(
				"com.dratefen.app.azulao.Audio155423.PlaylistManager.action.LOAD",
				null, this, Audio155423_PlaylistManager.class);
		// Load, save and expand all use this same file name, so the three actions work on one
		// stored playlist.
		loadPlaylistIntent.putExtra(
				"com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
				"Audio155423_playlist.json");
		loadPlaylistIntent.putExtra(
				"com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS",
				expiryMillisecs);
		startService(loadPlaylistIntent);
	}

	/**
	 * Loads playlist from the feed
	 */
	final void expandPlaylist() {
		// The manager takes the base playlist, with the current modes, through its static
		// reference; the intent carries the resource ids and the file name.
		Playlist expandingList = new PlaylistExpander(this)
				.setFolder("Audio155423/playlist_624629_495624_155423")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();
		// A null build means there is no base list; the user gets a toast instead of a spinner,
		// and the list view is redrawn from the current playlist.
		if (expandingList != null) {
			// Set before the intent goes out, so the list is in place when the manager handles
			// EXPAND.
			Audio155423_PlaylistManager.setCurrentPlaylist(expandingList);
			Intent expandIntent = new Intent(
					"com.dratefen.app.azulao.Audio155423.PlaylistManager.action.EXPAND",
					null, getApplicationContext(),
					Audio155423_PlaylistManager.class);
			expandIntent.putExtra(
					"com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio155423_track_files);
			expandIntent.putExtra(
					"com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio155423_track_titles);
			expandIntent.putExtra(
					"com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio155423_track_descriptions);
			expandIntent.putExtra(
					"com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio155423_track_types);
			expandIntent.putExtra(
					"com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
					"Audio155423_playlist.json");
			expandIntent.putExtra(
					"com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(expandIntent);
			// If the options menu is not built yet, showProgressIndicator only records the request
			// in progressPending.
			showProgressIndicator();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	final void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.dratefen.app.azulao.Audio155423.PlaylistManager.action.SAVE",
				null, this, Audio155423_PlaylistManager.class);
		saveIntent.putExtra(
				"com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
				"Audio155423_playlist.json");
		// The static slot carries the list to the manager, as in expandPlaylist.
		Audio155423_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Shows the playlist in the list view and restores the last list position.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			ListAdapter listAdapter = getListAdapter();
			// The adapter is created once and reused, so a reload swaps its playlist without
			// replacing the list view's adapter.
			if (listAdapter == null)
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio155423));
			else
				((PlaylistAdapter) listAdapter).setPlaylist(playlist);

			// Restores the row and offset that savePlaybackPosition stored; with nothing stored it
			// goes to row 0 at offset 0.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			listView.setSelectionFromTop(prefs.getInt(PREF_LIST_INDEX, 0),
					prefs.getInt(PREF_LIST_TOP, 0));
		}
	}

	/**
	 * Keeps the list the service plays in step with a newly loaded playlist.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepareComparison();
				// A reload of this activity's list must not replace some other list that the
				// service plays.
				if (!serviceList.isIdentical((Object) playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist))
						return;

					// Find the service's selected item in the new list.
					int index = serviceList.getCurrentIndex();
					AudioItem selectedItem = audioService.getCurrentItem();
					// The service's index is trusted only if the item at that index is the
					// service's current item; otherwise the current item is looked up in the new
					// list with indexOf and then by its URI.
					if (index == -1
							|| !AudioItem.isSame(serviceList.getItem(index),
									selectedItem)) {
						index = -1;
						if (selectedItem != null) {
							index = newPlaylist.indexOf(selectedItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(selectedItem
										.getUri());
						}
					}
					// A search that found nothing leaves -1, which fails isValidIndex, so the new
					// list keeps its own current index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The player state goes with the list, so the new list reflects whether the
				// service is playing.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Also reached when the service had no list, which makes the new list the service's
			// list.
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * Plays the playlist's track at the position through the service.
	 */
	void playTrack(int position) {
		// The UI list moves first, so the list handed to the service next starts at the chosen
		// track.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// Requires an adapter, which updateListAdapter sets; the item comes from the adapter, not
		// from the playlist.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);

			// A started-service command, so the service keeps playing after this activity unbinds.
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX",
					position);
			startService(playIntent);

			// The next refreshSeekBar takes the title from the service again.
			trackTitleView = null;
			// Before any binding exists, the play intent also serves as the bind intent and the
			// controls are not refreshed here; bindRequested keeps onStart from binding again.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			} else
				refreshSeekBar();
		}
	}

	/**
	 * Brings the cache entries of this playlist in line with the files and the player; onStop
	 * cancels it.
	 */
	void refreshCacheStates() {
		// Each call makes a new task; only the newest one is kept in the field.
		cacheRefreshTask = new CacheRefreshTask3();
		cacheRefreshTask.owner = this;
		cacheRefreshTask.execute();
	}

	/**
	 * Fills in the track info fields from an item and its stream metadata.
	 */
	void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		infoTitle = item.getTitle();
		infoComment = "";
		// Only the shared TrackMetadata.empty() instance counts as no metadata.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A song title from the stream is added after a blank line: a station title "S" with
			// song "X" becomes "S", two line separators, then "X".
			if (metadata.getSongTitle().length() > 0)
				infoTitle += lineSeparator + lineSeparator
						+ metadata.getSongTitle();
			// A non-zero status reads as online; the comment is one line each for status, current
			// and unique listeners, peak listeners, max listeners and bitrate.
			infoComment = new StringBuilder()
					.append(getString(metadata.getStatus() != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(),
							metadata.getUniqueListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.getPeakListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.getMaxListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							metadata.getBitrate())).toString();
		}
		// Artist, album and year are always cleared here, so showInfoRow hides those rows; only
		// the title, comment and description carry data.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.getDescription();
	}

	/**
	 * @return true if the cache service has a local file for the URI
	 */
	boolean isCachedLocally(String uri) {
		// Stops early on a missing service or an empty URI, so getFilePath is only asked about a
		// non-empty URI.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * @return true if the URL is not the one whose status page last failed
	 */
	boolean isDifferentFromLastHtml(String url) {
		// A null URL counts as not different, so onPrepareDialog shows empty metadata for it
		// instead of fetching.
		return url != null && !url.equals(lastErrorSource);
	}

	/**
	 * The task and the pending item are cleared before posting; the dialog is shown from the
	 * handler.
	 */
	void showLoadedTrackInfo(AudioItem item, TrackMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		handler.post(new ShowTrackDialogRunnable(this, item, metadata));
	}

	private void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setImageDrawable(getResources().getDrawable(
					playOrder == PlayOrder.SHUFFLE ? R.drawable.ic_indicator_shuffle_on
							: R.drawable.ic_indicator_shuffle_off));
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		// Any mode other than ONE_TRACK or ALL_TRACKS shows the off icon.
		if (view != null)
			view.setImageDrawable(getResources().getDrawable(
					repeatMode == RepeatMode.ONE_TRACK ? R.drawable.ic_indicator_repeat_one
							: repeatMode == RepeatMode.ALL_TRACKS ? R.drawable.ic_indicator_repeat_all
									: R.drawable.ic_indicator_repeat_off));
	}

	/**
	 * Updates both mode indicators from the saved modes.
	 */
	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Modes are kept in a named preferences file, apart from the list position, which lives in
	 * this activity's own getPreferences file.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.dratefen.app.azulao.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private void setPlaylistMode(PlayOrder playOrder, String toAnnounce) {
		// Choosing SHUFFLE reshuffles the UI list even when it was already shuffled.
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}

		// A service list already in the UI list's order keeps it.
		Playlist serviceList = audioService != null ? audioService
				.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE
					&& (playlist == null || !serviceList.hasSameOrder(playlist)))
				serviceList.shuffle();
		}

		updateShuffleIndicator(playOrder);
		// commit writes at once, so getPlaylistMode reads the new mode right after.
		getModePreferences().edit().putString("PLAYLIST_MODE", playOrder.name())
				.commit();
		showToast(toAnnounce);
	}

	private void setRepeatMode(RepeatMode repeatMode, String toAnnounce) {
		// Unlike the play order, the repeat mode is set on the service itself, not on the
		// service's playlist.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);

		updateRepeatIndicator(repeatMode);
		getModePreferences().edit().putString("REPEAT_MODE", repeatMode.name())
				.commit();
		showToast(toAnnounce);
	}

	final RepeatMode getRepeatMode() {
		// valueOf throws IllegalArgumentException on a stored string that is not a constant name;
		// setRepeatMode only ever stores name() values.
		return RepeatMode.valueOf(getModePreferences().getString("REPEAT_MODE",
				RepeatMode.OFF.name()));
	}

	final PlayOrder getPlaylistMode() {
		// Defaults to SEQUENTIAL; as with the repeat mode, only name() values are stored.
		return PlayOrder.valueOf(getModePreferences().getString(
				"PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
	}

	private void showToast(String toAnnounce) {
		// Null or empty text, as the options menu passes, shows nothing.
		if (toAnnounce != null && toAnnounce.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(toAnnounce);
			toast.show();
		}
	}

	/**
	 * Shows the pause button only while this playlist is playing, else the play button.
	 */
	void updatePlayPauseButtons(boolean playing) {
		// playing alone is not enough: while the service plays another list, the play button stays
		// visible.
		boolean showPauseButton = playing && isServicePlayingPlaylist();

		// Each view is looked up once and then cached; a missing view is looked up again on the
		// next call.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
	}

	private void setTotalTimeText(String totalTimeText) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(totalTimeText);
	}

	final void setCurrentTimeText(String currentTimeText) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(currentTimeText);
	}

	final void setTrackTitle(String title) {
		// Recorded even when the view is missing, so it survives recreation.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	final boolean isServicePlayingPlaylist() {
		// This check gates the seek bar, the pause button, prev and next, and the
		// go-to-current-track entry.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stops the blinking of the elapsed time and shows it.
	 */
	void stopTimeBlink() {
		if (timeCurrentView != null) {
			progressController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the blinking of the elapsed time.
	 */
	void startTimeBlink() {
		progressController.start();
	}

	/**
	 * Rewinds the seek bar and the elapsed time to zero.
	 */
	void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		// The text view is found lazily in the same way as the seek bar above.
		setCurrentTimeText("0:00");
	}

	private void savePlaybackPosition() {
		// The first visible row and its offset, restored by updateListAdapter.
		View child = getListView().getChildAt(0);
		getPreferences(Context.MODE_PRIVATE).edit()
				.putInt(PREF_LIST_INDEX, getListView().getFirstVisiblePosition())
				.putInt(PREF_LIST_TOP, child == null ? 0 : child.getTop())
				.commit();
	}

	/**
	 * Creates an intent to share the current track.
	 */
	private Intent createShareIntent() {
		String listeningTo = "";
		// Prefers what the service is playing; only when the service has no track is the UI list's
		// current item described.
		if (audioService != null && audioService.hasTrack()) {
			// The service's now-playing text, but not the no_track placeholder.
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track)))
				listeningTo = getString(R.string.listening_to, trackTitle);

			AudioItem item = audioService.getCurrentItem();
			// A web link's URI is added after a space, or stands alone when no title text was
			// produced.
			if (item != null && item.isWebLink())
				listeningTo += (listeningTo.length() > 0 ? " " : "")
						+ item.getUri();
		} else if (playlist != null && playlist.getCurrentIndex() != -1)
			listeningTo = buildTitleText(playlist.getCurrentItem());

		// Falls back to the app title when neither branch produced any text.
		if (listeningTo.length() == 0)
			listeningTo = getString(R.string.listening_to,
					ThemeHelper.getAppTitle(this, themeId));
		return createShareIntent(listeningTo);
	}

	private Intent createShareIntent(String text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		return shareIntent;
	}

	private void showProgressIndicator() {
		// Before onCreateOptionsMenu runs, the request is only recorded; that method calls back
		// here once the item exists.
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else
			progressPending = true;
	}

	final void hideProgressIndicator() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		// Also drops a deferred request, so a later menu build shows no spinner.
		progressPending = false;
	}

	/**
	 * Shows the current track's position, title and times while the service plays this playlist;
	 * else the seek bar is disabled.
	 */
	final void refreshSeekBar() {
		// Fetched afresh on every call, which also restores the field that onStop nulls.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when no title view is cached.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					// A position or duration of -1 means unknown, shown as 0:00.
					int current = audioService.getPosition();
					seekBar.setProgress(current != -1 ? current : 0);
					setCurrentTimeText(current != -1 ? TimeFormatter
							.format(current) : "0:00");
					int totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormatter
							.format(totalTime) : "0:00");

					// Any pending update is removed before reposting, so at most one tick is
					// queued, and none is posted while paused.
					seekBar.removeCallbacks(progressUpdater);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else
					seekBar.setProgress(0);

				// A new listener is set on every refresh and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new PlaybackSeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else
				seekBar.setEnabled(false);
		}
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	private void startAudioService(String action) {
		// Sends a bare action to the service class, and does nothing before the service connects.
		if (audioService != null)
			startService(new Intent(action, null, this, audioService.getClass()));
	}

	/**
	 * Handles player button clicks.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play) {
			// Plays the playlist at its current track.
			if (audioService != null) {
				// The UI list goes to the service first, so play starts on this list even when the
				// service held another; with no UI list, index 0 is sent.
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				startService(new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass()).putExtra(
						"com.dratefen.app.azulao.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0));
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startAudioService(audioService.getPauseAction());
		} else if (id == R.id.stop) {
			if (audioService != null)
				startAudioService(audioService.getStopAction());
		} else if (id == R.id.prev || id == R.id.next) {
			// If the service plays some other list, or none, only the UI selection moves.
			if (isServicePlayingPlaylist())
				startAudioService(id == R.id.prev ? audioService
						.getPreviousAction() : audioService.getNextAction());
			else if (playlist != null) {
				// Moving locally only changes the list highlight, through the adapter's change
				// notification.
				if (id == R.id.prev)
					playlist.previous();
				else
					playlist.advance(TrackAdvance.MANUAL);
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle_box) {
			// A toggle: any mode other than SEQUENTIAL turns shuffle off.
			if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
				setPlaylistMode(PlayOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(PlayOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat_box) {
			// Cycles from off to one track, to all tracks, and back to off.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			default:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * Handles context menu selections. The item id carries the list row.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem contextMenuItem) {
		int position = contextMenuItem.getItemId();
		switch (contextMenuItem.getGroupId()) {
		case MENUGROUP_RINGTONE:
			setAsSound(position, RingtoneManager.TYPE_RINGTONE);
			return true;
		case MENUGROUP_NOTIFICATION_SOUND:
			setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			return true;
		case MENUGROUP_ALARM_SOUND:
			setAsSound(position, RingtoneManager.TYPE_ALARM);
			return true;
		// Shares the chosen row's text, not the now-playing text that the menu's share action
		// uses.
		case MENUGROUP_SHARE:
			AudioItem selectedItem = playlist != null ? playlist.getItem(position)
					: null;
			if (selectedItem != null)
				startActivity(createShareIntent(buildTitleText(selectedItem)));
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			return true;
		case MENUGROUP_TRACK_INFO:
			// Only the item is recorded here; preparing the progress dialog starts the fetch.
			if (playlist != null && playlist.getItem(position) != null) {
				pendingItem = playlist.getItem(position);
				showDialog(DIALOG_ID_GETTING_TRACK_INFO);
			}
			return true;
		case MENUGROUP_DOWNLOAD:
			// Without a bound cache service the request goes out as a DOWNLOAD intent.
			AudioItem downloadItem = playlist != null ? playlist.getItem(position)
					: null;
			// The same conditions under which onCreateContextMenu offered the download entry.
			if (downloadItem != null && downloadItem.isCacheable()
					&& !downloadItem.getType().isLiveStream()) {
				if (audioCacheService != null)
					audioCacheService.download(downloadItem.getUri(), false, false);
				else
					startService(new Intent(
							"com.dratefen.app.azulao.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class)
							.putExtra("com.dratefen.app.azulao.extra.FROM_URI",
									downloadItem.getUri())
							.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false));
			}
			return true;
		case MENUGROUP_DELETE_DOWNLOAD:
			// Without a bound cache service the request goes out as a DELETE intent.
			AudioItem deleteItem = playlist != null ? playlist.getItem(position)
					: null;
			if (deleteItem != null) {
				if (audioCacheService != null)
					audioCacheService.deleteCache(deleteItem.getUri());
				else
					startService(new Intent(
							"com.dratefen.app.azulao.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class)
							.putExtra("com.dratefen.app.azulao.extra.FROM_URI",
									deleteItem.getUri()));
			}
			return true;
		default:
			return super.onContextItemSelected(contextMenuItem);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The controls layout is inflated into the stub and its root gets no id, so later lookups
		// use the controls' own ids.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			TextView playerTitle = (TextView) stub.inflate().findViewById(
					R.id.track_title);
			if (playerTitle != null)
				playerTitle.setTextColor(ColorParser.parseColor("#bebebe"));
		}

		// All player buttons and both mode boxes are routed to onClick; a missing view is skipped.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev,
				R.id.next, R.id.stop, R.id.indicator_shuffle_box,
				R.id.indicator_repeat_box }) {
			View button = findViewById(id);
			if (button != null)
				button.setOnClickListener(this);
		}

		if (themeId == -1)
			themeId = ThemeHelper.getThemeIndex((Context) this);

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ThemeHelper.setupActionBar(bar, false,
					homeUpHelper.shouldUseHomeAsUp(this, "list"));
			ThemeHelper.applyTheme(this, bar, themeId);
		}

		ListView listView = getListView();
		// Lets long presses on rows reach onCreateContextMenu.
		registerForContextMenu(listView);

		ImageView backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio155423_background_image);

		// Show the "frosting" on the background image
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
			frosting.setBackgroundColor(0x7F333333);

		boolean trackInfoPending = false;
		// Track info state is restored before the playlist load below, because the load's max age
		// depends on whether track info is pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(IS_SHOWING_TRACK_INFO);
			lastErrorSource = savedInstanceState
					.getString(INTERRUPTED_BAD7_HTML);
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable(GETTING_TRACK_INFO);
			// Pending means either a fetch in progress or a dialog that was on screen.
			trackInfoPending = pendingItem != null || showingTrackInfo;
			infoTitle = savedInstanceState.getString(TITLE_STRING);
			infoAlbum = savedInstanceState.getString(ALBUM_STRING);
			infoArtist = savedInstanceState.getString(ARTIST_STRING);
			infoYear = savedInstanceState.getString(YEAR_STRING);
			infoComment = savedInstanceState.getString(COMMENT_STRING);
			infoDescription = savedInstanceState.getString(DESCRIPTION_STRING);
			infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState
					.getBoolean(IS_PROGRESS_PENDING);
			needRefreshAction = savedInstanceState
					.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Load the playlist, or expand if necessary, unless the manager is already at it.
		if (Audio155423_PlaylistManager.isLoadingOrExpanding(this)) {
			// On a fresh start these flags are computed; after recreation the saved values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio155423_track_types,
						R.array.Audio155423_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A spinner is shown only for an expansion, not for a plain load.
			if (Audio155423_PlaylistManager.isExpanding(this))
				showProgressIndicator();
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio155423_track_types,
					R.array.Audio155423_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The list is not set here; it comes with the manager's answer.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? EXPIRY_MILLISECS
						: 0L);
			} else {
				// Create a new playlist from the flat data
				playlist = new PlaylistExpander(this)
						.setFolder("Audio155423/playlist_624629_495624_155423")
						.setTracks(this, R.array.Audio155423_track_files,
								R.array.Audio155423_track_titles,
								R.array.Audio155423_track_descriptions,
								R.array.Audio155423_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();
				updateListAdapter(listView);
			}
		}

		// The hardware volume keys then control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.onCreate(this,
				(LinearLayout) findViewById(R.id.contentLayout));
		AppInitializer.init(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, view, menuInfo);

		// Only the list view is registered for context menus.
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		// For a row outside the list no entries are added beyond what super added.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.getTitle());
				// Each entry's item id is the row, which onContextItemSelected reads back; the
				// group picks the action.
				contextMenu.add(MENUGROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry is offered only on devices with a phone radio.
			if (isPhoneAvailable())
				contextMenu.add(MENUGROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			contextMenu.add(MENUGROUP_NOTIFICATION_SOUND, position, 0,
					R.string.audio_context_menu_notification_sound);
			contextMenu.add(MENUGROUP_ALARM_SOUND, position, 0,
					R.string.audio_context_menu_alarm_sound);
			contextMenu.add(MENUGROUP_SHARE, position, 0,
					R.string.audio_context_menu_share);
			// A remote track can be downloaded into the cache, and deleted from it once there.
			if (item != null && item.isCacheable()
					&& !item.getType().isLiveStream()) {
				if (isCachedLocally(item.getUri()))
					contextMenu.add(MENUGROUP_DELETE_DOWNLOAD, position, 0,
							R.string.audio_context_menu_delete_download);
				else
					contextMenu.add(MENUGROUP_DOWNLOAD, position, 0,
							R.string.audio_context_menu_download);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ID_ABOUT:
			return AboutDialogFactory.createAboutDialog(this);

		case DIALOG_ID_TRACK_INFO:
			// Filled in by onPrepareDialog.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new ClearDismissClickListener(this))
					.setOnCancelListener(new ClearDismissOnCancelListener(this))
					.create();

		case DIALOG_ID_GETTING_TRACK_INFO:
			// Built once by the managed dialog machinery; the fetch starts in onPrepareDialog,
			// which runs on every show.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new CancelTaskOnCancelListener(this));
			return progress;

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Instantiates the menu XML file.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem item = menu.findItem(R.id.share);
		if (item != null) {
			ShareActionProvider shareActionProvider = (ShareActionProvider) item
					.getActionProvider();
			if (shareActionProvider != null) {
				shareActionProvider.a("share_history.xml");
				shareActionProvider.a(createShareIntent());
			}
		}

		menuInflater.inflate(R.menu.default_options_menu, menu);

		// Without a refresh action the item is removed and the field cleared, so later spinner
		// requests stay deferred.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now.
			if (progressPending)
				showProgressIndicator();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();

		// Cancelled here rather than in onStop, so a fetch outlives a stop and restart of this
		// instance.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		audioService = null;
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position,
			long id) {
		playTrack(position);
		super.onListItemClick(list, view, position, id);
	}

	/**
	 * Handles option menu selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null)
				startAudioService(audioService.getStopAction());
			return true;
		case R.id.refresh:
			// The list position is saved so that updateListAdapter restores it after the reload.
			savePlaybackPosition();
			expandPlaylist();
			return true;
		case R.id.share:
			startActivity(createShareIntent());
			return true;
		// Menu choices pass no announcement, so no toast appears.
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
			// Selects the row of the track that the service plays from this list.
			if (isServicePlayingPlaylist()
					&& playlist.isValidIndex(playlist.getCurrentIndex()))
				getListView().setSelection(playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			return true;
		default:
			// Up and About
			return ThemeHelper.handleOptionsItem(this, item)
					|| super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		// Stored so that updateListAdapter can restore the position after a reload or recreation.
		savePlaybackPosition();
	}

	/**
	 * Shows a track info row (heading, rule and text) with the value, or hides it when the value
	 * is empty.
	 */
	private void showInfoRow(int headingId, int lineId, int textId, String value) {
		// trackInfoView must be non-null; onPrepareDialog checks it before calling this.
		boolean shown = value != null && value.length() > 0;
		for (int id : new int[] { headingId, lineId, textId }) {
			View row = trackInfoView.findViewById(id);
			if (row != null)
				row.setVisibility(shown ? View.VISIBLE : View.GONE);
		}
		TextView text = (TextView) trackInfoView.findViewById(textId);
		if (shown && text != null)
			text.setText(value);
	}

	/**
	 * Fills in the track info dialog, or starts fetching the info for the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_ID_TRACK_INFO) {
			// Nothing is filled in unless there is info to show and the view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				// An empty or missing title shows the no-title text instead.
				if (titleTextView != null)
					titleTextView.setText(infoTitle != null
							&& infoTitle.length() > 0 ? infoTitle
							: getString(R.string.track_has_no_title));
				showInfoRow(R.id.artist_heading, R.id.artist_line,
						R.id.artist_text, infoArtist);
				showInfoRow(R.id.album_heading, R.id.album_line,
						R.id.album_text, infoAlbum);
				showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text,
						infoYear);
				showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line,
						R.id.shoutcast_text, infoComment);
				showInfoRow(R.id.description_heading, R.id.description_line,
						R.id.description_text, infoDescription);

				// The scroll position is restored after the dialog lays out.
				ScrollView scrollView = (ScrollView) trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null)
					scrollView.post(new ScrollToSavedPositionRunnable2(this,
							scrollView));
			}
		} else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
			AudioItem item = pendingItem;
			// With no item, the unable-to-get-info runnable is posted instead of starting a fetch.
			if (item == null)
				handler.post(new UnableToGetInfoRunnable(this));
			else if (item.getType().isLiveStream()) {
				// A stream's status page, unless its fetch last failed: then empty metadata.
				if (isDifferentFromLastHtml(item.getUri())) {
					HtmlFetcher task = new HtmlFetcher(new LoadErrorListener(this,
							item));
					// Kept so that onDestroy can cancel the fetch.
					trackInfoTask = task;
					task.execute(item.getUri());
				} else
					showLoadedTrackInfo(item, TrackMetadata.empty());
			} else {
				TrackInfoReadyListener listener = new TrackInfoReadyListener(
						this, item);
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					trackInfoTask = task;
					try {
						// An asset is opened by its path under the playlist's folder.
						String path = item.getUri();
						// Without a playlist the fixed folder stands in; folder F and URI "a.mp3"
						// give "F/a.mp3", while an empty folder leaves the URI as the whole path.
						String assetFolder = playlist != null ? playlist.getFolder()
								: "Audio155423/playlist_624629_495624_155423";
						if (assetFolder != null && assetFolder.length() > 0)
							path = assetFolder + "/" + path;
						task.execute(getAssets().openFd(path));
					} catch (IOException e) {
						trackInfoTask = null;
						pendingItem = null;
						handler.post(new ShowTrackInfoPendingRunnable(this, item));
					}
				} else {
					// Items that are neither streams nor assets are read by their URI.
					LocalMetadataTask task = new LocalMetadataTask(listener);
					trackInfoTask = task;
					task.execute(item.getUri());
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the shuffle and repeat submenu items of the saved modes.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null && shuffleMenu.getSubMenu() != null) {
			MenuItem selectedItem = shuffleMenu.getSubMenu().findItem(
					getPlaylistMode() == PlayOrder.SHUFFLE ? R.id.shuffle_mode_on
							: R.id.shuffle_mode_off);
			if (selectedItem != null)
				selectedItem.setChecked(true);
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null && repeatMenu.getSubMenu() != null) {
			RepeatMode repeatMode = getRepeatMode();
			// Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry, matching
			// updateRepeatIndicator.
			MenuItem selectedItem = repeatMenu.getSubMenu().findItem(
					repeatMode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
							: repeatMode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all
									: R.id.repeat_mode_off);
			if (selectedItem != null)
				selectedItem.setChecked(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		ActivityHooks.onRestart();
		// An expandable playlist is expanded again, or reloaded, as the manager last left it.
		if (playlistExpandable) {
			PlaylistStatus playlistStatus = Audio155423_PlaylistManager
					.readStatus(this);
			// Any other status leaves the current list alone.
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(EXPIRY_MILLISECS);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHooks.onResume(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a pending item is saved, so without one onCreate restores null.
		if (pendingItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		outState.putString(INTERRUPTED_BAD7_HTML, lastErrorSource);
		outState.putBoolean(IS_SHOWING_TRACK_INFO, showingTrackInfo);

		// The dialog's scroll offset is read from the live view while the dialog shows.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				// If the view is missing the key is left out, and onCreate reads 0.
				outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
			}
		}

		outState.putString(TITLE_STRING, infoTitle);
		outState.putString(ALBUM_STRING, infoAlbum);
		outState.putString(ARTIST_STRING, infoArtist);
		outState.putString(YEAR_STRING, infoYear);
		outState.putString(COMMENT_STRING, infoComment);
		outState.putString(DESCRIPTION_STRING, infoDescription);
		outState.putBoolean(IS_PROGRESS_PENDING, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		// Binds at most once per start; onStop resets bindRequested after unbinding.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			bindService(new Intent("com.dratefen.app.azulao.audio.action.START",
					null, this, AudioService.class), playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Keeps the result of bindService, so a bind that failed is tried again on the next start.
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);

		// Registered once per start and unregistered in onStop; refreshSeekBar below resyncs the
		// controls with what was missed while stopped.
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter(
					"com.dratefen.app.azulao.broadcast.STATE_CHANGED");
			stateFilter
					.addAction("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter
					.addAction("com.dratefen.app.azulao.broadcast.POSITION_CHANGED");
			stateFilter
					.addAction("com.dratefen.app.azulao.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.dratefen.app.azulao.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio155423$AudioServiceReceiver(this);
			registerReceiver(audioServiceReceiver, stateFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter
					.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio155423$SetRingtoneReceiver(this);
			registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter managerFilter = new IntentFilter(
					"com.dratefen.app.azulao.Audio155423.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter
					.addAction("com.dratefen.app.azulao.Audio155423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter
					.addAction("com.dratefen.app.azulao.Audio155423.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter
					.addAction("com.dratefen.app.azulao.Audio155423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter
					.addAction("com.dratefen.app.azulao.Audio155423.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio155423$PlaylistManagerReceiver(
					this);
			registerReceiver(playlistManagerReceiver, managerFilter);
		}

		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Pairs with onRestart, which reloads the list when the manager's status reads SAVED.
		if (playlistExpandable
				&& !Audio155423_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Also unbinds when a bind was requested but the connection never reported, because
		// bindService was still called.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// onStart registered all three receivers, so each is non-null here; unregisterReceiver
		// throws IllegalArgumentException for a receiver that is not registered.
		unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
		unregisterReceiver(setRingtoneReceiver);
		setRingtoneReceiver = null;
		unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;

		// Cached views are dropped, so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// Clears both a shown spinner and a deferred spinner request.
		hideProgressIndicator();
		ActivityHooks.onStop(this);
	}
}
