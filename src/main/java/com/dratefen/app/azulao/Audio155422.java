/*
 * Shows one playlist in a list with player controls and drives the shared AudioService from it.
 * When the track arrays are expandable, the list comes from Audio155422_PlaylistManager, which
 * either loads a saved JSON file or expands the arrays; its answers arrive through
 * PlaylistManagerReceiver. Otherwise the list is built directly from the arrays in onCreate.
 * onStart binds the audio and cache services, registers three receivers and resyncs the controls,
 * and onStop undoes each of these. Transport controls act on the service when
 * isServicePlayingPlaylist holds; otherwise prev and next move only the local selection. Shuffle
 * and repeat modes live in shared preferences and are read back on each use.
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
public class Audio155422 extends SherlockListActivity implements
		View.OnClickListener {

	/**
	 * Dialog ids for showDialog; onCreateDialog builds each one and onPrepareDialog refills both
	 * track info dialogs every time they show.
	 */
	private static final int DIALOG_ID_ABOUT = 0;
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. The item id is the row, which is the playlist index.
	 */
	private static final int MENUGROUP_RINGTONE = 1;
	private static final int MENUGROUP_NOTIFICATION_SOUND = 2;
	private static final int MENUGROUP_ALARM_SOUND = 3;
	private static final int MENUGROUP_SHARE = 4;
	private static final int MENUGROUP_TRACK_INFO = 6;
	/**
	 * Download and delete-download exclude each other per row: onCreateContextMenu adds one of the
	 * two, depending on isCachedLocally.
	 */
	private static final int MENUGROUP_DOWNLOAD = 12;
	private static final int MENUGROUP_DELETE_DOWNLOAD = 19;

	/**
	 * One day: the maximum age of the saved playlist. onCreate passes 0 instead while a track
	 * info dialog is showing or pending.
	 */
	private static final long EXPIRY_MILLISECS = 24L * 60L * 60L * 1000L;

	/**
	 * Asset folder handed to PlaylistExpander, and the asset path prefix for track info when there
	 * is no playlist.
	 */
	private static final String PLAYLIST_FOLDER = "Audio155422/playlist_624629_495624_155422";
	/**
	 * Every load, expand and save request names this same file, so a saved or expanded list is the
	 * one that a later load reads.
	 */
	private static final String PLAYLIST_FILE = "Audio155422_playlist.json";
	/**
	 * Prefix of the manager's actions (MANAGER + ".action.LOAD") and broadcasts (MANAGER +
	 * ".broadcast.…"). MANAGER_EXTRA has a different prefix without the activity name, so the two
	 * can't be swapped.
	 */
	private static final String MANAGER = "com.dratefen.app.azulao.Audio155422.PlaylistManager";
	private static final String MANAGER_EXTRA = "com.dratefen.app.azulao.PlaylistManager.extra.";
	/** The shared preferences that hold the play modes of every screen. */
	private static final String MODES = "com.dratefen.app.azulao.AudioActivity";

	/** These keys live in this activity's own preferences. */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_LIST_TOP = "listTop";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate under the same name;
	 * renaming one key loses that value across recreation.
	 */
	private static final String IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String INTERRUPTED_BAD7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TITLE_STRING = "TrackInfoTitle";
	private static final String ALBUM_STRING = "TrackInfoAlbum";
	private static final String ARTIST_STRING = "TrackInfoArtist";
	private static final String YEAR_STRING = "TrackInfoYear";
	private static final String SHOUTCAST_STRING = "TrackInfoShoutcast";
	private static final String DESCRIPTION_STRING = "TrackInfoDescription";
	private static final String LIST_STATE_KEY = "listState";
	private static final String IS_PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();

	/**
	 * The list on screen. The service may hold this same object, an equivalent list by
	 * isSamePlaylist, a different list or none, and most controls check which before acting.
	 */
	Playlist playlist;
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * cacheBound holds bindService's result from onStart; both flags are cleared in onStop after
	 * unbinding.
	 */
	boolean serviceBound;
	boolean cacheBound;

	/**
	 * True from a bindService call until onStop. This keeps onStart from binding twice while a
	 * connection is pending, and makes onStop unbind even if the connection never came up.
	 */
	private boolean bindRequested;

	/**
	 * Kept in fields because unbindService must receive the same connection instance that was
	 * passed to bindService.
	 */
	private ServiceConnection playerConnection = new PlaybackServiceConnection155422(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection155422(this);

	/**
	 * Each receiver is non-null only between its registration in onStart and its unregistration in
	 * onStop.
	 */
	private Audio155422$AudioServiceReceiver audioServiceReceiver;
	private Audio155422$SetRingtoneReceiver setRingtoneReceiver;
	private Audio155422$PlaylistManagerReceiver playlistManagerReceiver;

	/** Reconciles the cache entries of the list; started when the cache service connects. */
	private CacheSyncTask2 cacheSyncTask;

	/**
	 * Whether the track arrays are expandable. It decides in onCreate between going through the
	 * manager and building directly, and it gates the manager calls in onRestart and onStop; it is
	 * kept across recreation.
	 */
	private boolean playlistExpandable;
	/** Whether the options menu keeps the refresh item. */
	private boolean needRefreshAction;
	/** Set when a spinner is requested before the refresh menu item exists. */
	private boolean progressPending;
	/**
	 * Non-null only while the options menu keeps the refresh item; its action view becomes a
	 * spinner during expansion.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * List scroll state from onRestoreInstanceState, applied once in onResume and then cleared.
	 */
	private Parcelable listState;
	private ImageView backgroundImage;

	/**
	 * -1 until onCreate reads the theme index, which is then used for the action bar and the app
	 * title.
	 */
	int themeId = -1;

	private Toast toast;

	/**
	 * Last text given to setTrackTitle. It is saved in the bundle, and the receiver compares it
	 * with no_track.
	 */
	String statusText;
	SeekBar seekBar;
	private TextView trackTitleView;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Posted on the seek bar one second ahead by refreshSeekBar while playing; removeCallbacks
	 * there keeps at most one copy pending.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable155422(this);
	/** Blinks the elapsed time while paused. */
	ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable155422(this));
	boolean blinkVisible;

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();

	/** last bad status page URL */
	volatile String lastBadHtml;
	/** The item whose track info is being fetched. */
	AudioItem pendingItem;
	/**
	 * The fetch behind the progress dialog. onDestroy cancels it and showLoadedTrackInfo clears
	 * it.
	 */
	AudioTask trackInfoTask;

	/**
	 * Read by onPrepareDialog before it fills the info dialog. It is saved across recreation, and
	 * while set, onCreate loads the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, read from its ScrollView on save and applied again after
	 * layout.
	 */
	int infoScrollY;

	/**
	 * Builds the "listening to" text for a track: its title, then artist, album and year in
	 * brackets, then the URI of a web link.
	 */
	private String buildTitleText(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.getTitle();
			if (title == null || title.length() == 0) {
				// Without a title the URI stands alone.
				title = item.getUri() != null ? item.getUri() : "";
			} else {
				StringBuilder details = new StringBuilder();
				// A separator goes only before the second and later non-empty details. For
				// example, artist "A", an empty album and year "1999" give "A, 1999", and the
				// title becomes "Song (A, 1999)".
				for (String detail : new String[] { item.getArtist(), item.getAlbum(), item.getYear() }) {
					if (detail != null && detail.length() > 0)
						details.append(details.length() > 0 ? ", " : "").append(detail);
				}
				if (details.length() > 0)
					title += " (" + details + ")";
				if (item.isWebLink())
					title += " " + item.getUri();
			}
		}
		// An empty result, from no item or from no title and no URI, falls back to the app title
		// of the current theme.
		return getString(R.string.listening_to, title.length() > 0 ? title
				: ThemeHelper.getAppTitle(this, themeId));
	}

	/**
	 * Sets a playlist item as a system sound.
	 * 
	 * @param position
	 *            - the index of the item within the playlist
	 * @param soundTypeFlag
	 *            - one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or
	 *            TYPE_ALARM
	 */
	private void setAsSound(int position, int soundTypeFlag) {
		// Every refusal below explains itself with a toast and starts nothing; only the last
		// branch reaches SetRingtoneService.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundTypeFlag)), Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			// An out-of-range position becomes null rather than reaching getItem.
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			} else if (item.getType().isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(soundTypeFlag)), Toast.LENGTH_LONG).show();
			} else if (!isPhoneAvailable()
					&& soundTypeFlag == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
			} else {
				// SetRingtoneService does the work and answers SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER",
						playlist.getFolder());
				intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE",
						soundTypeFlag);
				startService(intent);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to read the saved playlist. It answers PLAYLIST_LOADED, or
	 * PLAYLIST_NOT_LOADED, on which the receiver expands the playlist.
	 */
	private void loadPlaylist(long expiryMillisecs) {
		Intent loadPlaylistIntent = new Intent(MANAGER + ".action.LOAD", null, this,
				Audio155422_PlaylistManager.class);
		loadPlaylistIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		// onCreate passes 0 while track info is showing or pending, and EXPIRY_MILLISECS
		// otherwise; onRestart always passes EXPIRY_MILLISECS.
		loadPlaylistIntent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", expiryMillisecs);
		startService(loadPlaylistIntent);
	}

	/**
	 * Loads playlist from the feed
	 */
	final void expandPlaylist() {
		// The base playlist carries the current play order and repeat mode; the manager gets it
		// through its static reference.
		Playlist expandingList = new PlaylistExpander(this).setFolder(PLAYLIST_FOLDER)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		// A null build keeps the current list and only redraws it, with no request and no spinner.
		if (expandingList != null) {
			// Set before the intent is sent, because the intent carries no list; the manager reads
			// this static reference.
			Audio155422_PlaylistManager.setCurrentPlaylist(expandingList);

			Intent expandIntent = new Intent(MANAGER + ".action.EXPAND", null,
					getApplicationContext(), Audio155422_PlaylistManager.class);
			// Only the resource ids of the four parallel track arrays travel in the intent, not
			// their contents.
			expandIntent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio155422_track_files);
			expandIntent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio155422_track_titles);
			expandIntent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID",
					R.array.Audio155422_track_descriptions);
			expandIntent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio155422_track_types);
			expandIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
			// Writes the expanded list to PLAYLIST_FILE, so a later loadPlaylist can read it back.
			expandIntent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			// PLAYLIST_EXPANDED, or an ERROR broadcast with status ERROR_EXPANDING, hides the
			// spinner again in the receiver.
			showProgressIndicator();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	final void savePlaylist() {
		// The save intent carries only the file name, so the list to save travels through the
		// manager's static current playlist, set just before.
		Audio155422_PlaylistManager.setCurrentPlaylist(playlist);

		Intent saveIntent = new Intent(MANAGER + ".action.SAVE", null, this,
				Audio155422_PlaylistManager.class);
		saveIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
		startService(saveIntent);
	}

	/**
	 * Shows the playlist in the list view and restores the last list position.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			// The adapter is created once; later calls only swap in the new playlist.
			ListAdapter listAdapter = getListAdapter();
			if (listAdapter == null)
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio155422));
			else
				((PlaylistAdapter) listAdapter).setPlaylist(playlist);

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			// Restores the row and pixel offset written by savePlaybackPosition; with nothing
			// saved both are 0, the top of the list.
			listView.setSelectionFromTop(prefs.getInt(PREF_LIST_INDEX, 0), prefs.getInt(PREF_LIST_TOP, 0));
		}
	}

	/**
	 * Keeps the playlist the service plays in step with a newly loaded playlist.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list. A service without a list simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// If the service still holds this activity's current list object, the new list
				// keeps its own current index. Otherwise the service's position is carried over.
				if (!serviceList.isIdentical(playlist)) {
					// A reload of this list must not replace some other list that the service plays.
					if (!serviceList.isSamePlaylist(newPlaylist))
						return;

					// Find the service's current item in the new list.
					int index = serviceList.getCurrentIndex();
					AudioItem selectedItem = audioService.getCurrentItem();
					// The service's index counts only while it still points at the service's
					// current item. Otherwise that item is looked up in the new list, first by
					// indexOf and then by URI. For example, if item X was at 3 and is now at 5,
					// the new index is 5; -1 leaves the new list's index unchanged.
					if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), selectedItem)) {
						index = -1;
						if (selectedItem != null) {
							index = newPlaylist.indexOf(selectedItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(selectedItem.getUri());
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes on the service's player state before the service receives it.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * Starts reconciling the cache entries of the list with the files and the player; onStop
	 * cancels it.
	 */
	void syncCache() {
		// Only one sync task runs at a time: a new call cancels the previous one.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask2();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * @return true if the cache service has a local file for the URI
	 */
	boolean isCachedLocally(String uri) {
		// False without a bound cache service or a non-empty URI; otherwise the existence of the
		// cache file at getFilePath decides.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Fills in the track info fields from an item and its stream metadata.
	 */
	void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		trackInfoTitle = item.getTitle();
		trackInfoShoutcast = "";
		// Only the shared TrackMetadata.empty() instance counts as "no metadata".
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// The song title is appended after a blank line, so the title reads "Title", an empty
			// line, then "Song".
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
			// A nonzero status reads online and zero reads offline. Current and unique listeners,
			// peak, max and bitrate follow, one per line.
			trackInfoShoutcast = getString(metadata.getStatus() != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(),
							metadata.getUniqueListeners())
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, metadata.getMaxListeners())
					+ lineSeparator + getString(R.string.metadata_bitrate, metadata.getBitrate());
		}
		// Artist, album and year are always blanked here, so for info shown through this method
		// the dialog hides those three fields.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * @return true if the URL is not the one whose status page last failed
	 */
	boolean isDifferentFromLastHtml(String url) {
		// A null URL returns false, so onPrepareDialog starts no fetch for it and shows the empty
		// metadata.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch and shows the track info dialog from the handler's thread.
	 */
	void showLoadedTrackInfo(AudioItem item, TrackMetadata metadata) {
		trackInfoTask = null;
		// Cleared before the post, so onSaveInstanceState no longer saves an item whose fetch has
		// finished.
		pendingItem = null;
		handler.post(new ShowTrackInfoRunnable155422(this, item, metadata));
	}

	/**
	 * Plays the playlist's track at the position.
	 */
	void playTrack(int position) {
		// The list's index moves even when no service is bound, so a later play starts from this
		// row.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		if (getListAdapter().getItem(position) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);

			// A started command keeps the service playing after this activity unbinds.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", position);
			startService(playIntent);

			// The next refreshSeekBar takes the title from the service again.
			trackTitleView = null;
			// Without a binding, the play intent doubles as the bind intent and refreshSeekBar is
			// skipped here. bindRequested keeps onStart from binding a second time.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			} else
				refreshSeekBar();
		}
	}

	private void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setImageDrawable(getResources().getDrawable(playOrder == PlayOrder.SHUFFLE
					? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off));
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setImageDrawable(getResources().getDrawable(repeatMode == RepeatMode.ONE_TRACK
					? R.drawable.ic_indicator_repeat_one : repeatMode == RepeatMode.ALL_TRACKS
							? R.drawable.ic_indicator_repeat_all : R.drawable.ic_indicator_repeat_off));
	}

	/**
	 * Updates both mode indicators from the saved modes.
	 */
	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void setPlaylistMode(PlayOrder playOrder, String toAnnounce) {
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			// Turning shuffle on reshuffles at once; turning it off only changes the order flag
			// and keeps the current order.
			if (playOrder == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}

		// A service list already in the UI list's order keeps it.
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.setPlayOrder(playOrder);
			// The service list is reshuffled only when there is no UI list or the two orders
			// differ; if they match, the service list keeps the order just drawn for the UI list.
			if (playOrder == PlayOrder.SHUFFLE
					&& (playlist == null || !serviceList.hasSameOrder(playlist)))
				serviceList.shuffle();
		}

		updateShuffleIndicator(playOrder);
		// commit updates the preferences before it returns, so getPlaylistMode reads the new mode
		// straight away.
		getSharedPreferences(MODES, Context.MODE_PRIVATE).edit()
				.putString("PLAYLIST_MODE", playOrder.name()).commit();
		showToast(toAnnounce);
	}

	private void setRepeatMode(RepeatMode repeatMode, String toAnnounce) {
		// Both the service and the UI list get the mode, so whichever list plays next follows it.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);

		updateRepeatIndicator(repeatMode);
		getSharedPreferences(MODES, Context.MODE_PRIVATE).edit()
				.putString("REPEAT_MODE", repeatMode.name()).commit();
		showToast(toAnnounce);
	}

	/**
	 * The repeat mode saved in the preferences, OFF by default.
	 */
	final RepeatMode getRepeatMode() {
		// valueOf throws if the stored name is not a RepeatMode constant.
		return RepeatMode.valueOf(getSharedPreferences(MODES, Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * The play order saved in the preferences, SEQUENTIAL by default.
	 */
	final PlayOrder getPlaylistMode() {
		return PlayOrder.valueOf(getSharedPreferences(MODES, Context.MODE_PRIVATE)
				.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
	}

	/**
	 * Shows the pause button only while this playlist is playing.
	 */
	void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing is true and the service plays this list; in every other
		// case play shows.
		boolean showPauseButton = playing && isServicePlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
	}

	private void showToast(String toAnnounce) {
		if (toAnnounce != null && toAnnounce.length() > 0) {
			// One toast is reused, so quick toggles replace its text instead of queueing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(toAnnounce);
			toast.show();
		}
	}

	/**
	 * @param soundTypeFlag
	 *            - one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or
	 *            TYPE_ALARM
	 * @return The sound localized type
	 */
	private String getSoundTypeName(int soundTypeFlag) {
		// Any other flag, TYPE_ALARM included, is named as an alarm sound.
		switch (soundTypeFlag) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		default:
			return getString(R.string.alarm_sound);
		}
	}

	private void setTotalTimeText(String totalTimeText) {
		// The view is looked up on first use and cached from then on.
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
		// The text is kept even without the view, so it survives recreation.
		statusText = title;
		// onStop and playTrack null this view. refreshSeekBar takes that null as the sign to set
		// the title from the service.
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void savePlaybackPosition() {
		// The first visible row and its offset, restored by updateListAdapter.
		View child = getListView().getChildAt(0);
		// getChildAt(0) is null on an empty list, and the offset is then saved as 0.
		getPreferences(Context.MODE_PRIVATE).edit()
				.putInt(PREF_LIST_INDEX, getListView().getFirstVisiblePosition())
				.putInt(PREF_LIST_TOP, child == null ? 0 : child.getTop()).commit();
	}

	final boolean isServicePlayingPlaylist() {
		// isSamePlaylist decides rather than identity, so an equivalent list held by the service
		// also counts.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stops the blinking of the elapsed time and shows it.
	 */
	void stopTimeBlink() {
		progressTicker.stop();
		if (timeCurrentView != null)
			timeCurrentView.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts the blinking of the elapsed time.
	 */
	void startTimeBlink() {
		progressTicker.start();
	}

	/**
	 * Rewinds the seek bar and the elapsed time to zero.
	 */
	void resetProgress() {
		// Unlike refreshSeekBar, this reuses a cached seek bar and looks it up only when null.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private boolean isPhoneAvailable() {
		// Assume phone is available if it can't be determined
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Creates an intent to share the current track.
	 */
	private Intent createShareIntent() {
		String listeningTo = "";
		// The service's now-playing text is preferred, with the URI of a web link.
		if (audioService != null && audioService.hasTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track)))
				listeningTo = getString(R.string.listening_to, trackTitle);

			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isWebLink())
				listeningTo += (listeningTo.length() > 0 ? " " : "") + item.getUri();
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			listeningTo = buildTitleText(playlist.getCurrentItem());
		}

		// Neither source gave text, so the share text names the app.
		if (listeningTo.length() == 0)
			listeningTo = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeId));

		return createShareIntent(listeningTo);
	}

	private static Intent createShareIntent(String text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		return shareIntent;
	}

	private void showProgressIndicator() {
		// Before onCreateOptionsMenu has set the refresh item, the request is stored in
		// progressPending and replayed there.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else
			progressPending = true;
	}

	final void hideProgressIndicator() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		progressPending = false;
	}

	/**
	 * Shows the current track's position in the playing playlist.
	 */
	final void refreshSeekBar() {
		// Looked up again on every call, since onStop clears seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar works only while the service plays this playlist.
			if (isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The duration becomes the bar's maximum, so POSITION_CHANGED values are in
					// the same unit.
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int current = audioService.getPosition();
					// A position of -1 clamps to 0 on the bar and shows as 0:00.
					seekBar.setProgress(Math.max(current, 0));
					setCurrentTimeText(current != -1 ? TimeFormatter.format(current) : "0:00");

					int totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

					// Removed first, so at most one update is pending; it is posted again only
					// while playing.
					seekBar.removeCallbacks(progressUpdater);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBarListener155422(this));

				// The buttons follow the service's playing flag whenever this list is the one
				// being played.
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

	/**
	 * Sends a command to the bound service.
	 */
	private void startAudioService(String action) {
		// audioService must be non-null; every caller checks it, or isServicePlayingPlaylist,
		// first.
		startService(new Intent(action, null, this, audioService.getClass()));
	}

	/**
	 * Moves the selection in a playlist that the service does not play.
	 */
	private void moveSelection(boolean forward) {
		if (playlist != null) {
			// Only the list's current index moves; the service is not told, and the rows are
			// redrawn to show the new selection.
			if (forward)
				playlist.advance(TrackAdvance.MANUAL);
			else
				playlist.previous();
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		} else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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
				// Play always hands this activity's list to the service and starts at its current
				// index, or at 0 when there is no list.
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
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
			if (isServicePlayingPlaylist())
				startAudioService(audioService.getPreviousAction());
			else
				moveSelection(false);
		} else if (id == R.id.next) {
			if (isServicePlayingPlaylist())
				startAudioService(audioService.getNextAction());
			else
				moveSelection(true);
		} else if (id == R.id.indicator_shuffle_box) {
			// The shuffle box flips between SEQUENTIAL and SHUFFLE from the saved mode, not from
			// the button image.
			if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
				setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat_box) {
			// The repeat box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
	 * Handles context menu selections.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem contextMenuItem) {
		// onCreateContextMenu stores the row position as the item id; the group id picks the
		// action.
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
		case MENUGROUP_SHARE:
			AudioItem selectedItem = playlist != null ? playlist.getItem(position) : null;
			if (selectedItem != null)
				startActivity(createShareIntent(buildTitleText(selectedItem)));
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			return true;
		case MENUGROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
					// A bound cache service downloads directly; otherwise a DOWNLOAD intent starts
					// the service with autoplay off.
					if (audioCacheService != null)
						audioCacheService.download(item.getUri(), false, false);
					else {
						Intent intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", item.getUri());
						intent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		case MENUGROUP_DELETE_DOWNLOAD:
			if (playlist != null && playlist.getItem(position) != null) {
				String uri = playlist.getItem(position).getUri();
				// Same routing as for downloads: a direct call when bound, otherwise a DELETE
				// intent.
				if (audioCacheService != null)
					audioCacheService.deleteCache(uri);
				else {
					Intent intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", uri);
					startService(intent);
				}
			}
			return true;
		case MENUGROUP_TRACK_INFO:
			if (playlist != null && playlist.getItem(position) != null) {
				pendingItem = playlist.getItem(position);
				// pendingItem must be set before showDialog, because onPrepareDialog reads it to
				// start the fetch.
				showDialog(DIALOG_ID_GETTING_TRACK_INFO);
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

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		// The inflated controls keep the id from their own layout.
		stub.setInflatedId(View.NO_ID);
		View player = stub.inflate();
		((TextView) player.findViewById(R.id.track_title)).setTextColor(ColorParser.parseColor("#bebebe"));

		// Each id must exist in the inflated controls, or findViewById returns null and
		// setOnClickListener throws.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.stop,
				R.id.indicator_shuffle_box, R.id.indicator_repeat_box })
			findViewById(id).setOnClickListener(this);

		// The theme index is read once per instance and used for the action bar, the share text
		// and the title.
		if (themeId == -1)
			themeId = ThemeHelper.getThemeIndex(this);

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ThemeHelper.setupActionBar(bar, false, homeUpHelper.shouldUseHomeAsUp(this, "list"));
			ThemeHelper.applyTheme(this, bar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio155422_background_image);

		// Show the "frosting" on the background image
		findViewById(R.id.background_frosting).setBackgroundColor(0x7F333333);

		// True when a fetch or the info dialog was live before recreation; the playlist is then
		// loaded with a max age of 0.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(IS_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(INTERRUPTED_BAD7_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			trackInfoPending = pendingItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(TITLE_STRING);
			trackInfoAlbum = savedInstanceState.getString(ALBUM_STRING);
			trackInfoArtist = savedInstanceState.getString(ARTIST_STRING);
			trackInfoYear = savedInstanceState.getString(YEAR_STRING);
			trackInfoShoutcast = savedInstanceState.getString(SHOUTCAST_STRING);
			trackInfoDescription = savedInstanceState.getString(DESCRIPTION_STRING);
			infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Restores the title line before any service broadcast arrives.
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean(IS_PROGRESS_PENDING);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Load the playlist, or expand if necessary
		if (Audio155422_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio155422_track_types,
						R.array.Audio155422_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The spinner is shown only for an expansion, not for a load.
			if (Audio155422_PlaylistManager.isExpanding(this))
				showProgressIndicator();
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio155422_track_types,
					R.array.Audio155422_track_files);
			if (playlistExpandable) {
				// Any previously saved playlist; a fresh one while track info was showing.
				needRefreshAction = true;
				// For example, with no dialog the max age is EXPIRY_MILLISECS, 86,400,000 ms; with
				// a dialog showing or pending it is 0.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? EXPIRY_MILLISECS : 0L);
			} else {
				// Create a new playlist from the flat data
				playlist = new PlaylistExpander(this).setFolder(PLAYLIST_FOLDER)
						.setTracks(this, R.array.Audio155422_track_files,
								R.array.Audio155422_track_titles,
								R.array.Audio155422_track_descriptions,
								R.array.Audio155422_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				updateListAdapter(listView);
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		AppInitializer.init(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, view, menuInfo);

		// Only the list view is registered for context menus.
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

		// A row outside the list gets no menu items at all.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.getTitle());
				contextMenu.add(MENUGROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone item appears only on a device with a phone radio, matching the check in
			// setAsSound.
			if (isPhoneAvailable())
				contextMenu.add(MENUGROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			contextMenu.add(MENUGROUP_NOTIFICATION_SOUND, position, 0,
					R.string.audio_context_menu_notification_sound);
			contextMenu.add(MENUGROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			contextMenu.add(MENUGROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			// A remote track can be downloaded into the cache, and deleted from it once there.
			if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
				if (isCachedLocally(item.getUri()))
					contextMenu.add(MENUGROUP_DELETE_DOWNLOAD, position, 0,
							R.string.audio_context_menu_delete_download);
				else
					contextMenu.add(MENUGROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ID_ABOUT:
			return AboutDialogFactory.createAboutDialog(this);

		case DIALOG_ID_TRACK_INFO:
			// Populated in onPrepareDialog().
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// Created once and reused as a managed dialog; onPrepareDialog refills it on every
			// show.
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DismissClickListener(this))
					.setOnCancelListener(new DismissCancelListener155422(this)).create();

		case DIALOG_ID_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new CancelTaskListener3(this));
			return progress;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		ShareActionProvider shareActionProvider = (ShareActionProvider) menu.findItem(R.id.share)
				.getActionProvider();
		if (shareActionProvider != null) {
			shareActionProvider.a("share_history.xml");
			shareActionProvider.a(createShareIntent());
		}

		menuInflater.inflate(R.menu.default_options_menu, menu);

		// Without the refresh action, the item is removed and refreshMenuItem nulled, so a later
		// showProgressIndicator only sets progressPending.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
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

		// Cancels a fetch still running, so no result arrives for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		// Drops the background image's drawables before the view reference is released.
		backgroundImage.setImageDrawable(null);
		backgroundImage.setBackgroundDrawable(null);
		backgroundImage = null;
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Playback starts before the list's own click handling runs.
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
			// The list position is saved before expanding, so updateListAdapter restores it.
			savePlaybackPosition();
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
			if (isServicePlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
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
		// Saved on every pause, so updateListAdapter can restore the list position after a reload.
		savePlaybackPosition();
	}

	/**
	 * Shows a track info field with its heading and line, or hides all three when it is empty.
	 * 
	 * @return true if the field is shown
	 */
	private boolean showTrackInfoField(int headingId, int lineId, int textId, String value) {
		// Null and empty are treated alike: the heading, line and text all hide.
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
	 * Fills in the track info dialog, and starts fetching the pending item's info for the
	 * progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_ID_TRACK_INFO) {
			// Fields are filled only while showingTrackInfo is set; otherwise the dialog keeps its
			// previous content.
			if (showingTrackInfo && trackInfoView != null) {
				((TextView) trackInfoView.findViewById(R.id.title_text))
						.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
				showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
						trackInfoShoutcast);
				// The scroll position is restored only when the description, the field inside the
				// scroll view, is shown.
				if (showTrackInfoField(R.id.description_heading, R.id.description_line,
						R.id.description_text, trackInfoDescription)) {
					// Restored after the dialog lays out.
					ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					scrollView.post(new ScrollToSavedPositionRunnable(this, scrollView));
				}
			}
		} else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
			AudioItem item = pendingItem;
			// Without a pending item there is nothing to fetch, so an error runnable is posted
			// instead.
			if (item == null)
				handler.post(new TrackInfoErrorRunnable155422(this));
			else if (item.getType().isLiveStream()) {
				// A live stream's status page, unless its fetch failed last time.
				if (isDifferentFromLastHtml(item.getUri())) {
					HtmlFetcher task = new HtmlFetcher(new StreamInfoListener155422(this, item));
					// Stored so that onDestroy can cancel the fetch.
					trackInfoTask = task;
					task.execute(item.getUri());
				} else
					showLoadedTrackInfo(item, TrackMetadata.empty());
			} else if (item.isAsset()) {
				AssetMetadataTask task = new AssetMetadataTask(new TrackInfoCallback155422(this, item));
				trackInfoTask = task;
				try {
					// An asset is opened by its full path: the playlist's folder, then its URI.
					String path = item.getUri();
					String assetFolder = playlist != null ? playlist.getFolder() : PLAYLIST_FOLDER;
					// An empty or null folder leaves the URI as the whole path; for example
					// "a.mp3" in folder F opens "F/a.mp3".
					if (assetFolder != null && assetFolder.length() > 0)
						path = assetFolder + "/" + path;
					task.execute(getAssets().openFd(path));
				} catch (IOException e) {
					// Shows what the item itself tells.
					showLoadedTrackInfo(item, TrackMetadata.empty());
				}
			} else {
				// Anything neither a live stream nor an asset is read as a local file by its URI.
				LocalMetadataTask task = new LocalMetadataTask(new TrackInfoCallback155422(this, item));
				trackInfoTask = task;
				task.execute(item.getUri());
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the shuffle and repeat submenu items of the saved modes.
		SubMenu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
		// One item in each submenu is checked from the saved modes; any order other than SHUFFLE
		// checks the off item.
		shuffle.findItem(getPlaylistMode() == PlayOrder.SHUFFLE ? R.id.shuffle_mode_on
				: R.id.shuffle_mode_off).setChecked(true);

		RepeatMode repeatMode = getRepeatMode();
		SubMenu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
		repeat.findItem(repeatMode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
				: repeatMode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off)
				.setChecked(true);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// An expandable playlist is refreshed: EXPANDED expands again, SAVED reloads.
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			// Any status other than EXPANDED or SAVED leaves the list as it is.
			PlaylistStatus playlistStatus = Audio155422_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(EXPIRY_MILLISECS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied once, after onCreate set the adapter.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityHooks.onResume(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The list's scroll state is saved here and applied in onResume after recreation.
		outState.putParcelable(LIST_STATE_KEY, getListView().onSaveInstanceState());
		// Saved only when a fetch is pending; onCreate reads a missing key as null, meaning no
		// fetch.
		if (pendingItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		outState.putString(INTERRUPTED_BAD7_HTML, lastBadHtml);
		outState.putBoolean(IS_SHOWING_TRACK_INFO, showingTrackInfo);

		// The dialog's scroll offset is read from the live view while the dialog shows.
		if (showingTrackInfo && trackInfoView != null) {
			infoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
			outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
		}

		outState.putString(TITLE_STRING, trackInfoTitle);
		outState.putString(ALBUM_STRING, trackInfoAlbum);
		outState.putString(ARTIST_STRING, trackInfoArtist);
		outState.putString(YEAR_STRING, trackInfoYear);
		outState.putString(SHOUTCAST_STRING, trackInfoShoutcast);
		outState.putString(DESCRIPTION_STRING, trackInfoDescription);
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
			bindService(new Intent(this, AudioService.class), playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's result, so a failed bind is tried again on the next
		// start.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);

		// Registered once per start and unregistered in onStop; refreshSeekBar below resyncs
		// the controls with what was missed.
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.dratefen.app.azulao.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.dratefen.app.azulao.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.dratefen.app.azulao.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.dratefen.app.azulao.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio155422$AudioServiceReceiver(this);
			registerReceiver(audioServiceReceiver, stateFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio155422$SetRingtoneReceiver(this);
			registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter managerFilter = new IntentFilter(MANAGER + ".broadcast.PLAYLIST_LOADED");
			managerFilter.addAction(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction(MANAGER + ".broadcast.PLAYLIST_SAVED");
			managerFilter.addAction(MANAGER + ".broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction(MANAGER + ".broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio155422$PlaylistManagerReceiver(this);
			registerReceiver(playlistManagerReceiver, managerFilter);
		}

		// Runs after the receivers are registered, resyncing the controls with broadcasts missed
		// while stopped.
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved only when expandable and while the manager is neither saving nor
		// expanding.
		if (playlistExpandable && !Audio155422_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested alone still needs an unbind, since bindService was already called for it.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered,
		// so this relies on onStart having registered all three.
		unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
		unregisterReceiver(setRingtoneReceiver);
		setRingtoneReceiver = null;
		unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;

		// Cleared so that the next start looks up fresh views and refreshSeekBar sets the title
		// from the service again.
		trackTitleView = null;
		seekBar = null;

		hideProgressIndicator();
		ActivityHooks.onStop(this);
	}
}
