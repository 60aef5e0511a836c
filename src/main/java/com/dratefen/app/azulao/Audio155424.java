/*
 * Shows a fixed list of audio tracks and drives a bound audio service from it. onCreate asks the
 * playlist manager service to load a saved playlist, or to expand one from the track resource
 * arrays, or else builds the list directly. Manager results arrive through the receivers
 * registered in onStart, which install the playlist, sync it into the service and refresh the
 * adapter. Taps, buttons and context menu items become intents or calls to the audio, ringtone and
 * cache services. Shuffle and repeat choices live in shared preferences, and onStop saves the
 * playlist, unbinds both services and unregisters the receivers.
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
public class Audio155424 extends SherlockListActivity implements
		View.OnClickListener {

	private static boolean initialLaunch = true;
	/**
	 * Dialog ids for showDialog and onCreateDialog. The getting-track-info spinner is shown first,
	 * and onPrepareDialog starts the metadata fetch whose result goes through showLoadedTrackInfo.
	 */
	private static final int DIALOG_ID_ABOUT = 0;
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/**
	 * These are context menu group ids. onContextItemSelected dispatches on the group and reads
	 * the row from the item id. onCreateContextMenu adds TRACK_INFO, RINGTONE,
	 * NOTIFICATION_SOUND, ALARM_SOUND, SHARE, and DOWN_NAUTOPLAY or DOWN_CLEAR.
	 */
	private static final int MENUGROUP_RINGTONE = 1;
	private static final int MENUGROUP_NOTIFICATION_SOUND = 2;
	private static final int MENUGROUP_ALARM_SOUND = 3;
	private static final int MENUGROUP_SHARE = 4;
	private static final int MENUGROUP_TRACK_INFO = 6;
	private static final int MENUGROUP_DOWN_AUTOPLAY = 11;
	private static final int MENUGROUP_DOWN_NAUTOPLAY = 12;
	private static final int MENUGROUP_DOWN_DELETE = 13;
	private static final int MENUGROUP_PLAY = 14;
	private static final int MENUGROUP_PLAY_CONTINUE = 15;
	private static final int MENUGROUP_PAUSE = 16;
	private static final int MENUGROUP_STOP = 17;
	private static final int MENUGROUP_DOWN_RESET = 18;
	private static final int MENUGROUP_DOWN_CLEAR = 19;

	/**
	 * Static and shared by all instances; onCreate asks it whether the action bar home button acts
	 * as up for the list screen.
	 */
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();

	/** accessed from inner class */
	private Audio155424$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It is sent as the maximum age of
	 * the saved playlist file when loading.
	 */
	private static final long EXPIRY_MILLISECS = 24L * 60L * 60L * 1000L;

	/** accessed from inner class */
	boolean needsSync;

	/**
	 * True when the track type and file arrays say the playlist must go through the manager. It
	 * gates loading in onCreate, reloading in onRestart and saving in onStop, and it survives
	 * recreation in the saved state.
	 */
	private boolean playlistExpandable;

	private ImageView backgroundImage;

	/**
	 * The refresh action, null until the options menu is built or when needRefreshAction is false.
	 * The progress spinner is shown as its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when a spinner was requested before the menu existed; onCreateOptionsMenu shows it then.
	 * Saved across recreation.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	private boolean configChanging;
	/**
	 * Added to list view positions to get playlist indices, and subtracted again when scrolling to
	 * the current track.
	 */
	private int positionOffset;
	/**
	 * List scroll state taken in onRestoreInstanceState (and onSaveInstanceState), applied once in
	 * onResume and then cleared.
	 */
	private Parcelable listState;

	/**
	 * Keys in the activity's private preferences from getPreferences, separate from the shared
	 * AudioActivity preferences that hold the play and repeat modes.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_LIST_TOP = "listTop";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Keys for the instance-state bundle, written in onSaveInstanceState and read back in onCreate
	 * and onRestoreInstanceState.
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
	 * Holds the text last passed to setTrackTitle. The receivers compare it with the no-track
	 * string, and it is restored into the title view after recreation.
	 */
	String statusText;

	/** plays streams from the podcast feed */
	private static final int PLAYER_ID_STREAM = 0;

	private StreamType playerType = StreamType.STREAM;

	/** last bad playlist URL */
	volatile String lastBadHtml;

	/** Shown in dialog from Handler */
	AudioItem pendingItem;

	/** accessed from inner classes */
	AudioTask currentTask;

	TrackInfoTask2 trackInfoTask;

	/**
	 * Cancelled and dropped in onStop.
	 */
	CacheSyncTask3 cacheSyncTask;

	SeekBar seekBar;

	private TextView trackTitleView;

	TextView timeCurrentView;

	private TextView timeTotalView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Runs the blink runnable. startTimeBlink starts it while paused, and stopTimeBlink stops it
	 * and makes the elapsed time visible again.
	 */
	ProgressTicker progressController = new ProgressTicker(
			new BlinkIndicatorRunnable2(this));

	/** accessed from inner class */
	boolean blinkVisible;

	/**
	 * Set as soon as bindService is called for the player, before the connection reports back, so
	 * onStart does not bind a second time. onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;

	Playlist playlist;
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * Read by playTrack to choose between binding with the play intent and refreshing the seek bar
	 * right away.
	 */
	boolean serviceBound = false;
	/**
	 * Holds the boolean returned by bindService for the cache, so a failed bind is tried again on
	 * the next onStart.
	 */
	boolean cacheBound;

	/**
	 * -1 until onCreate reads the theme index; it is also used for the app title in share texts.
	 */
	int themeId = -1;

	private Toast toast = null;

	private Audio155424$AudioServiceReceiver audioServiceReceiver;
	private Audio155424$SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Each flag gates both adding the matching context or options menu entry and acting on it when
	 * selected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/** accessed from inner class */
	boolean pendingTrackLoad = false;

	/**
	 * Created with the activity on the thread that builds it, and used to post track-info results
	 * and errors back to that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Posted on the seek bar one second ahead by refreshSeekBar while the service is playing.
	 */
	Runnable progressUpdater = new ProgressTickRunnable(this);
	/**
	 * Saved and restored with the instance state. onPrepareDialog fills the info dialog only while
	 * it is true.
	 */
	boolean showingTrackInfo;

	/**
	 * Inflated in onCreateDialog and filled with the track fields in onPrepareDialog;
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	private int lastRotation = -1;

	private ServiceConnection playerConnection = new PlaybackServiceConnection22(
			this);

	private ServiceConnection cacheConnection = new CacheStorageConnection(
			this);

	/**
	 * Builds the "listening to" text for a track.
	 */
	private String buildTitleText(AudioItem item) {
		// Worked example: title "Song", artist "A", no album, year "C" gives "Song (A, C)".
		// With the URI shown and URI "x.mp3", it becomes "Song (A, C) x.mp3". A null item gives an
		// empty title.
		String title;
		// A null item, or an item with neither title nor URI, ends as an empty string, and the
		// return below then gives "" instead of a bare listening-to text.
		if (item != null) {

			// Get title
			title = item.getTitle();

			// If it's null or empty, use the filename
			// as the title if possible.
			if (title == null || title.length() <= 0) {
				// An empty title is replaced by the URI alone. Artist, album, year and the URI
				// suffix are then skipped.
				String filename = item.getUri();
				if (filename != null && filename.length() > 0)
					title = item.getUri();
				else
					title = "";
			}

			else {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String composer = item.getYear();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasComposer = (composer != null && composer.length() > 0);
				// Parentheses are added only when at least one of the three fields is non-empty,
				// and the present fields are joined with ", " in a fixed order. Album "B" and year
				// "C" without an artist give " (B, C)".
				if (hasArtist || hasAlbum || hasComposer) {

					// Append all of the available descendant
					// information in order of significance.
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", "
									+ album;
						if (hasComposer)
							title += ", "
									+ composer;
					} else if (hasAlbum) {
						title += album;

						if (hasComposer)
							title += ", "
									+ composer;
					} else if (hasComposer) {
						title += composer;

					}
					title += ")";
				}

				// If the file name should be
				// included in the title, append it
				if (item.isWebLink()) {
					String filename = item.getUri();
					if (title.length() > 0)
						title += " ";
					title += filename;
				}
			}
		} else
			title = "";

		// Get player's "listening to" text
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * Sets a playlist item as a system sound.
	 * 
	 * @param position
	 *            - the index of the item within the playlist; not necessarily
	 *            the index of the item in the list view if the playlist isn't
	 *            expanded
	 * @param soundTypeFlag
	 *            - one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or
	 *            TYPE_ALARM
	 */
	private void setAsSound(int position, int soundTypeFlag) {
		// The checks run in order: mounted external storage, a playlist, a valid index, not a live
		// stream, and for ringtones a device with telephony. Each failure shows a long toast and
		// stops. An item that passes is sent to SetRingtoneService, whose results come back as
		// broadcasts to the ringtone receiver.
		String externalStorageState = Environment.getExternalStorageState();
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED
				.equals(externalStorageState);
		if (!externalStorageAvailable) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundTypeFlag)),
					Toast.LENGTH_LONG).show();
		} else if (playlist != null) {

			// Get the selected playlist item
			AudioItem item = null;
			// An out-of-range position leaves item null, which leads to the could-not-get-item
			// toast instead of an exception.
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			} else
				item = null;

			if (item != null) {

				if (item.getType().isLiveStream()) {
					Toast.makeText(
							this,
							getString(
									R.string.unable_to_set_live_stream,
									getSoundTypeName(soundTypeFlag)),
							Toast.LENGTH_LONG).show();
				} else if (!isPhoneAvailable()
						&& soundTypeFlag == RingtoneManager.TYPE_RINGTONE) {
					// Only ringtones need a phone; notification and alarm sounds go ahead on
					// devices without telephony.
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();

				}

				// Not a live stream -> begin setting the ringtone
				else {
					// The service receives the item, the playlist's folder and the RingtoneManager
					// type flag as extras.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(
							"com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM",
							item);
					intent.putExtra(
							"com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER",
							playlist.getFolder());
					intent.putExtra(
							"com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE",
							soundTypeFlag);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();

			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON file no older than the given age. The
	 * outcome comes back to the manager receiver: PLAYLIST_LOADED installs the list, and
	 * PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist. onCreate passes 0 while track
	 * info is showing or pending, and one day otherwise.
	 */
	private void loadPlaylist(long expiryMillisecs) {
		Intent loadPlaylistIntent = new Intent(
				"com.dratefen.app.azulao.Audio155424.PlaylistManager.action.LOAD",
				null, this, Audio155424_PlaylistManager.class);
		loadPlaylistIntent.putExtra(
				"com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
				"Audio155424_playlist.json");
		loadPlaylistIntent.putExtra(
				"com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS",
				expiryMillisecs);
		startService(loadPlaylistIntent);

	}

	/**
	 * Updates the items on the list-view
	 */
	void updateListAdapter(ListView listView) {
		// A null list view makes the whole call a no-op.
		if (listView != null) {

			ListAdapter listAdapter = getListAdapter();
			// The adapter is created once; later calls only give it the new playlist, so the
			// ListView keeps the same adapter across reloads.
			if (listAdapter == null) {
				listAdapter = new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio155424);
				setListAdapter(listAdapter);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) listAdapter;
				if (playlistAdapter != null)
					playlistAdapter.setPlaylist(playlist);
			}

			// Restore the last list position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// This is the scroll position written by savePlaybackPosition. With nothing saved,
				// both values default to 0 and the list starts at its top.
				int index = prefs.getInt(PREF_LIST_INDEX, 0);
				int top = prefs.getInt(PREF_LIST_TOP, 0);
				getListView().setSelectionFromTop(index, top);
			}

			// If the service has requested a sync, sync it up and start playing
			// if it was playing
			if (needsSync && playlist != null && audioService != null) {
				// Starts track 0 only when needsSync is set and the service is idle, or is stopped
				// on a different list. needsSync is cleared once this check runs, whatever the
				// outcome, so it acts once per request.
				boolean servicePlayingThisPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle()
						|| (audioService.isStopped() && !servicePlayingThisPlaylist))
					playTrack(0);

				needsSync = false;
			}
		}
	}

	/**
	 * Fills in the track info fields from an item and its stream metadata.
	 */
	void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		// The empty marker is compared by reference. Any other metadata object fills the stream
		// status block.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a stream song title, it goes two line separators below the item title, e.g.
			// "Talk" and "Song" give "Talk", a blank line, then "Song".
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.getTitle() + lineSeparator
						+ lineSeparator + metadata.getSongTitle();
			else
				trackInfoTitle = item.getTitle();

			// Builds one line each for online status, current and unique listeners, peak, maximum
			// and bitrate, with the counts boxed as Integers for the format strings.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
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
		// Artist, album and year are blanked for every item filled here, so onPrepareDialog hides
		// those three sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * @return true if the cache service has a local file for the URI
	 */
	boolean isCachedLocally(String uri) {
		// Without a bound cache service every URI counts as not cached, so the context menu offers
		// download rather than delete.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * @return true if the URL is not the one that last failed
	 */
	boolean isDifferentFromLastHtml(String url) {
		// A null URL gives false, so onPrepareDialog shows empty metadata for it instead of
		// starting a fetch.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Marks the position current in the UI playlist, pushes that playlist to the service and sends
	 * a play intent with the track index. When the service isn't connected yet, only the current
	 * index changes.
	 */
	void playTrack(int position) {

		// Update (or introduce) the UI's playlist
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// The item is looked up through the list adapter, so the position is the same playlist
		// index used for setCurrentIndex.
		AudioItem item = (AudioItem) getListAdapter().getItem(
				position);

		if (item != null) {

			// Sync up the service with the UI
			if (audioService != null) {

				// Open the selected item
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent
						.putExtra(
								"com.dratefen.app.azulao.extra.TRACK_INDEX",
								position);

				startService(playIntent);

				// Dropping the cached title view makes refreshSeekBar look it up again and set the
				// title from the service's now-playing text.
				trackTitleView = null;

				// With no bind in place, the play intent doubles as the bind intent and the
				// connection handles the rest. Otherwise the seek bar is refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent,
							playerConnection, BIND_AUTO_CREATE);
				} else {
					// Already bound; refresh the seek bar now
					refreshSeekBar();
				}
			}
		}
	}

	/**
	 * Keeps the playlist the service plays in step with a newly loaded
	 * playlist.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// Called with a freshly loaded playlist. When the service holds another instance of the
		// same list, its current track is carried into the new list, matched by item first and by
		// URI second. If the service plays a different playlist, the method returns without
		// touching it.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepareComparison();
				// Compares the service's list with this.playlist, which the receivers have already
				// replaced before calling. If it is that very object, only the player state is
				// copied.
				if (!serviceList.isIdentical((Object) playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist))
						return;

					int index = serviceList.getCurrentIndex();

					// If the service has a different track selected than the
					// UI's list, find the equivalent index of the service's
					// selected item in the new list.
					if (index == -1
							|| !AudioItem.isSame(serviceList.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem selectedItem = audioService.getCurrentItem();
						if (selectedItem != null) {
							index = newPlaylist.indexOf(selectedItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(selectedItem
										.getUri());
						} else
							index = -1;
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes the service's player state whether or not the index moved.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// This also runs when the service had no playlist yet, so a fresh service receives the
			// new list.
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	/**
	 * Clears the task and the pending item first, so onSaveInstanceState no longer stores the item
	 * as pending. The dialog work is then posted through handler to run on the activity's thread.
	 */
	void showLoadedTrackInfo(AudioItem item, TrackMetadata metadata) {

		currentTask = null;
		pendingItem = null;

		if (handler != null)
			handler.post(new ShowLoadedTrackDialogRunnable(this, item,
					metadata));
	}

	/**
	 * Updates the shuffle mode indicator.
	 */
	private void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
			switch (playOrder) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
	}

	/**
	 * The UI list is reshuffled on every switch to shuffle. The service's list is reshuffled only
	 * when its order differs from the UI list or there is no UI list, so a service already sharing
	 * the UI order keeps it.
	 */
	private void setPlaylistMode(PlayOrder playOrder, String toAnnounce) {

		// Update the UI playlist to reflect the new mode
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}

		// Update the service's playlist to reflect the new mode
		Playlist serviceList = audioService != null ? audioService
				.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE
					&& (playlist != null ? !serviceList
							.hasSameOrder(playlist) : true))
				serviceList.shuffle();
		}

		// Update the indicator icon
		updateShuffleIndicator(playOrder);

		// Save the new mode to the preferences
		SharedPreferences prefs = getSharedPreferences(
				"com.dratefen.app.azulao.AudioActivity",
				Context.MODE_PRIVATE);
		// The mode is stored by enum name under PLAYLIST_MODE in the shared AudioActivity
		// preferences, which getPlaylistMode reads back. commit writes synchronously.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						playOrder.name());
				editor.commit();
			}
		}

		if (toAnnounce != null && toAnnounce.length() > 0)
			showToast(toAnnounce);

	}

	/**
	 * Updates the repeat mode indicator.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
	}

	/**
	 * Updates both mode indicators from the saved modes.
	 */
	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Applies the mode to the service and to the UI playlist, updates the icon, stores REPEAT_MODE
	 * by enum name and toasts the message if one is given. Unlike play order, no list has to be
	 * rearranged.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toAnnounce) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.setRepeatMode(repeatMode);

		updateRepeatIndicator(repeatMode);

		// Save the new mode to the preferences
		SharedPreferences prefs = getSharedPreferences(
				"com.dratefen.app.azulao.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}

		if (toAnnounce != null && toAnnounce.length() > 0)
			showToast(toAnnounce);
	}

	/**
	 * Shows the correct play/pause button as appropriate to the player state.
	 */
	void updatePlayPauseButtons(boolean playing) {

		// Show the pause button only while
		// this playlist is playing.
		boolean showPauseButton = playing && isServicePlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	private void showToast(String toAnnounce) {

		// Nothing to show for an empty message
		if (toAnnounce != null && toAnnounce.length() > 0) {

			// One Toast is created lazily and reused, so each new message replaces the text of the
			// same toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toAnnounce);
				toast.show();
			}
		}
	}

	/**
	 * @param soundTypeFlag
	 *            - one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or
	 *            TYPE_ALARM
	 * @return The sound localized type
	 */
	private String getSoundTypeName(int soundTypeFlag) {
		switch (soundTypeFlag) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			// Any other flag throws. setAsSound is called from the context menu with the three
			// RingtoneManager types only.
			throw new IllegalArgumentException("Invalid type: "
					+ soundTypeFlag);
		}
	}

	/**
	 * Sets the total playing time indicator.
	 * 
	 * @param totalTimeText
	 */
	private void setTotalTimeText(String totalTimeText) {
		// The time and title views are looked up lazily and cached. onStop nulls trackTitleView
		// and seekBar so they are found again after a restart.
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(totalTimeText);
	}

	/**
	 * Sets the current playing time indicator.
	 * 
	 * @param currentTimeText
	 */
	final void setCurrentTimeText(String currentTimeText) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTimeText);
		}
	}

	/**
	 * Loads playlist from the feed
	 */
	final void expandPlaylist() {

		// Builds a playlist without tracks, holding the folder, saved modes and owner, and parks
		// it in the manager's static slot. The manager is then asked to fill it from the four
		// track resource arrays and save it to the JSON file. The PLAYLIST_EXPANDED broadcast
		// picks the result up through getLoadedPlaylist. If the builder returns null, a toast is
		// shown and the adapter is refreshed with the current playlist.
		Intent expandIntent = new Intent(
				"com.dratefen.app.azulao.Audio155424.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio155424_PlaylistManager.class);

		Playlist expandingList = new PlaylistExpander(this)
				.setFolder("Audio155424/playlist_624629_495624_155424")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();

		if (expandingList != null) {
			// PlaylistManager has a static reference to the playlist,
			// so it can be saved and loaded in the background.
			Audio155424_PlaylistManager.setLoadedPlaylist(expandingList);

			expandIntent.putExtra(
					"com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio155424_track_files);
			expandIntent.putExtra(
					"com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio155424_track_titles);
			expandIntent
					.putExtra(
							"com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Audio155424_track_descriptions);
			expandIntent
					.putExtra(
							"com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Audio155424_track_types);
			expandIntent.putExtra(
					"com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
					"Audio155424_playlist.json");
			expandIntent
					.putExtra(
							"com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							true);
			startService(expandIntent);
			// The spinner stays until the manager receiver gets PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status.
			showProgressIndicator();
		} else {
			Toast.makeText(this,
					R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
					.show();
			updateListAdapter(getListView());
		}
	}

	final void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the text still reaches the
		// saved instance state.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	final RepeatMode getRepeatMode() {
		// Use the repeat mode saved in the preferences, if any
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.dratefen.app.azulao.AudioActivity",
				Context.MODE_PRIVATE);
		// OFF is the default for a missing key, so with preferences present this branch returns a
		// value or throws. valueOf throws when the stored name matches no constant. The playlist
		// and service fallbacks below are reached only when getSharedPreferences returns null.
		if (prefs != null)
			repeatMode = RepeatMode
					.valueOf(prefs.getString(
							"REPEAT_MODE",
							RepeatMode.OFF.name()));

		if (repeatMode == null)
		// No repeat mode has been saved to the preferences yet.
		// Grab the playlist's repeat mode, if necessary.
		{
			if (playlist != null)
				repeatMode = playlist.getRepeatMode();
			else
				// No playlist
				// Grab the service's repeat mode, if necessary.
				if (audioService != null)
					repeatMode = audioService.getRepeatMode();
				else
					// No service
					// Fall back on the default
					repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	final PlayOrder getPlaylistMode() {
		// Use the playlist mode saved in the preferences, if any
		PlayOrder playlistMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.dratefen.app.azulao.AudioActivity",
				Context.MODE_PRIVATE);
		// Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
		// key.
		if (prefs != null)
			playlistMode = PlayOrder
					.valueOf(prefs.getString(
							"PLAYLIST_MODE",
							PlayOrder.SEQUENTIAL.name()));

		if (playlistMode == null)
		// No playlist mode has been saved yet.
		// Grab the playlist's mode, if necessary.
		{
			if (playlist != null)
				playlistMode = playlist.getPlayOrder();
			else
				// No playlist
				// Grab the service's play mode, if necessary.
				if (audioService != null)
					playlistMode = audioService.getPlayOrder();
				else
					// No service
					// Fall back on the default
					playlistMode = PlayOrder.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Saves the first visible row and its pixel offset. Row 7 scrolled 20 px up gives index 7 and
	 * top -20, which updateListAdapter hands to setSelectionFromTop. The player state and current
	 * index are stored as well when a playlist exists.
	 */
	private void savePlaybackPosition() {
		// Make sure to automatically restore
		// the last list view scroll position.
		int index = getListView().getFirstVisiblePosition();

		// Save the scroll view offset.
		// This will be relative to the selected item.
		View child = getListView().getChildAt(0);
		// An empty list has no child 0; the offset is then 0.
		int top = child == null ? 0 : child.getTop();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(PREF_LIST_INDEX, index);
				editor.putInt(PREF_LIST_TOP, top);
				if (playlist != null) {
					editor.putString(PREF_PLAYER_STATE, playlist.getPlayerState()
							.name());
					editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	final boolean isServicePlayingPlaylist() {
		// A same-playlist test rather than identity, since the service may hold a separate
		// instance of this list.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stops the blinking of the elapsed time and shows it.
	 */
	void stopTimeBlink() {
		// This does nothing until timeCurrentView has been looked up. After stopping, the view is
		// set visible so it doesn't stay hidden from a blink.
		if (progressController != null && timeCurrentView != null) {
			progressController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the blinking of the elapsed time.
	 */
	void startTimeBlink() {
		if (progressController != null)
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
		setCurrentTimeText("0:00");
	}

	private boolean isPhoneAvailable() {
		// Assume phone is available if it can't be determined
		boolean phoneAvailable = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// Only PHONE_TYPE_NONE counts as no phone. Any other type, or a missing
			// TelephonyManager, counts as available.
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				phoneAvailable = false;
		}

		return phoneAvailable;
	}

	/**
	 * Creates an intent to share the current track.
	 * 
	 * @return The intent.
	 */
	private Intent createShareIntent() {

		// Use the service's idea of what is playing,
		// if possible.
		String listeningTo = "";
		// The service's now-playing text is used when it is present and isn't the no-track string,
		// followed by the URI of a web-link item. Without a service track, the text comes from the
		// UI playlist's current item. If both give nothing, the app title is shared in the
		// listening-to text.
		if (audioService != null && audioService.hasTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track)))
				listeningTo = getString(R.string.listening_to, trackTitle);

			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isWebLink()) {
				if (listeningTo.length() > 0)
					listeningTo += " ";

				listeningTo += item.getUri();

			}
		} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
			listeningTo = buildTitleText(this.playlist.getCurrentItem());
		}

		if (listeningTo.length() == 0)
			listeningTo = getString(R.string.listening_to,
					ThemeHelper.getAppTitle(this, this.themeId));

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
		return shareIntent;
	}

	private void showProgressIndicator() {
		// Before the menu exists, the request is remembered in progressPending and replayed by
		// onCreateOptionsMenu.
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
		progressPending = false;
	}

	final void refreshSeekBar() {
		// Refresh the progress bar to show the current track's position in the
		// playing playlist
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			// Don't activate the seek bar unless
			// the service is playing this playlist.
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {

					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int current = audioService.getPosition();
					// -1 from getPosition or getDuration is shown as 0:00 rather than formatted.
					if (current != -1) {
						seekBar.setProgress(current);

						// Show the "time elapsed" indicator
						setCurrentTimeText(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {

						// Show the "total time" indicator
						setTotalTimeText(TimeFormatter
								.format(totalTime));
					} else
						setTotalTimeText("0:00");

					// Any queued tick is removed before a new one is posted one second ahead, so
					// repeated refreshes leave a single tick queued. Nothing is posted while
					// paused.
					seekBar.removeCallbacks(progressUpdater);
					if (audioService.isPlaying()) {

						// Tell the progress indicator to update itself in a
						// second
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				} else
					seekBar.setProgress(0);

				// A new seek listener is attached on every refresh while the service holds this
				// playlist.
				seekBar.setOnSeekBarChangeListener(new PlaybackSeekListener2(
						this));

				// Play and pause buttons follow the service's isPlaying, not the last broadcast
				// state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else
				// Disable the seek bar if the service is busy with another list
				seekBar.setEnabled(false);
		}
	}

	final void savePlaylist() {
		// The playlist goes into the manager's static slot before the save intent starts, since
		// the intent carries only the filename. A null playlist is handed over as it is.
		Intent expandIntent = new Intent(
				"com.dratefen.app.azulao.Audio155424.PlaylistManager.action.SAVE",
				null, this, Audio155424_PlaylistManager.class);

		expandIntent.putExtra(
				"com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
				"Audio155424_playlist.json");

		// PlaylistManager has a static reference to the playlist,
		// so it can be saved and loaded in the background.
		Audio155424_PlaylistManager.setLoadedPlaylist(playlist);

		startService(expandIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles player button clicks.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			// Play resends the UI list and its current index (0 without a playlist) with the
			// stream player type. Prev and next go through the service only when it holds this
			// playlist; otherwise they just move the UI list and redraw the rows.
			int id = view.getId();
			if (id == R.id.play) {

				// Open the playlist
				// at the current track.
				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();

					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE",
							PLAYER_ID_STREAM);

					startService(playIntent);
				}

			} else if (id == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));

			} else if (id == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));

			} else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else
				// Move to the previous item in the playlist
				if (playlist != null) {
					playlist.previous();

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();

			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);

				} else
				// Move to the next item in the playlist
				if (this.playlist != null) {
					playlist.advance(TrackAdvance.MANUAL);

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();

			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between the two orders, and any mode other than sequential
				// switches back to sequential.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
					setPlaylistMode(
							PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(
							PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));

			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, and each step is
				// announced in a toast.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(
							RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Handles context menu selections.
	 */
	@Override
	public boolean onContextItemSelected(
			android.view.MenuItem contextMenuItem) {
		boolean handled = false;
		// The item id carries the list position set in onCreateContextMenu, and the group picks
		// the action. An id of -1, or a group not listed here, goes to the superclass.
		int position = contextMenuItem.getItemId();
		if (position != -1) {

			// Translate the position if the list is collapsed
			position += positionOffset;

			int menuGroup = contextMenuItem.getGroupId();
			switch (menuGroup) {

			case MENUGROUP_RINGTONE:
				if (ringtoneEnabled)
					setAsSound(position,
							RingtoneManager.TYPE_RINGTONE);
				break;

			case MENUGROUP_NOTIFICATION_SOUND:
				if (notificationSoundEnabled)
					setAsSound(position,
							RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MENUGROUP_ALARM_SOUND:
				if (alarmSoundEnabled)
					setAsSound(position,
							RingtoneManager.TYPE_ALARM);
				break;

			case MENUGROUP_SHARE:
				// Shares the selected row's title text, not the playing track, unlike the share
				// option in the options menu.
				if (shareEnabled) {
					// Share the selected track
					Intent shareIntent = null;
					if (playlist != null) {

						AudioItem selectedItem = playlist
								.getItem(position);
						if (selectedItem != null) {
							String listeningTo = buildTitleText(selectedItem);

							if (listeningTo.length() == 0)
								listeningTo = getString(
										R.string.listening_to,
										ThemeHelper.getAppTitle(this,
												this.themeId));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									listeningTo);
						} else
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;

			case MENUGROUP_TRACK_INFO:
				if (playlist != null) {
					// Only stores the item and shows the spinner dialog; onPrepareDialog starts
					// the fetch for pendingItem.
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						pendingItem = item;
						showDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				}
				break;

			case MENUGROUP_PLAY:
				playTrack(position);
				break;

			case MENUGROUP_PAUSE:
				// Pause and stop act only on the current track of the playlist the service holds.
				// Any other row is ignored but still counted as handled.
				if (audioService != null && playlist != null) {
					boolean servicePlayingTrack = playlist
							.isSamePlaylist(audioService.getPlaylist());

					// If the item is the one playing,
					// send a pause call to the service
					if (servicePlayingTrack
							&& playlist.isCurrentIndex(position)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			case MENUGROUP_PLAY_CONTINUE:
				playTrack(position);
				break;

			case MENUGROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean servicePlayingTrack = playlist
							.isSamePlaylist(audioService.getPlaylist());

					// If the item is the one playing,
					// send a stop call to the service
					if (servicePlayingTrack
							&& playlist.isCurrentIndex(position)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			case MENUGROUP_DOWN_RESET:
				// Rewinds the playing track and zeroes its cache progress, or only zeroes the
				// stored progress for another row when the cache service is bound. Rows are
				// redrawn only if something was cleared.
				if (audioService != null && playlist != null) {
					boolean pCleared = false;
					boolean servicePlayingTrack = playlist
							.isSamePlaylist(audioService.getPlaylist());
					// If the item is the one playing,
					// rewind the service first
					if (servicePlayingTrack
							&& playlist.isCurrentIndex(position)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						audioService
								.seekTo(0);
						if (audioCacheService != null)
							audioCacheService
									.setProgress(playlist
											.getUriAt(position),
											0);
						pCleared = true;
					} else if (audioCacheService != null) {
						audioCacheService
								.setProgress(playlist
										.getUriAt(position),
										0);
						pCleared = true;
					}

					if (pCleared) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case MENUGROUP_DOWN_CLEAR:
				if (playlist != null) {
					AudioItem selected = playlist
							.getItem(position);
					if (selected != null) {
						// Deletes through the bound cache service, or with a DELETE intent that
						// starts the cache service when it isn't bound.
						if (audioCacheService != null)
							audioCacheService
									.deleteCache(selected
											.getUri());
						else {
							Intent deleteIntent = new Intent(
									"com.dratefen.app.azulao.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent
									.putExtra(
											"com.dratefen.app.azulao.extra.FROM_URI",
											selected
													.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;

			// The two download groups differ only in the autoplay value: the third download
			// argument, or the AUTOPLAY extra when the cache service isn't bound. Items that
			// aren't cacheable, or are live streams, are skipped.
			case MENUGROUP_DOWN_NAUTOPLAY:
				if (playlist != null) {
					AudioItem selected = playlist
							.getItem(position);
					if (selected != null
							&& selected.isCacheable()) {
						if (!selected.getType().isLiveStream()) {
							if (audioCacheService != null)
								audioCacheService
										.download(selected
												.getUri(),
												false,
												false);
							else {
								Intent downloadIntent = new Intent(
										"com.dratefen.app.azulao.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent
										.putExtra(
												"com.dratefen.app.azulao.extra.FROM_URI",
												selected
														.getUri());
								downloadIntent
										.putExtra(
												"com.dratefen.app.azulao.extra.AUTOPLAY",
												false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;

			case MENUGROUP_DOWN_AUTOPLAY:
				if (playlist != null) {
					AudioItem selected = playlist
							.getItem(position);
					if (selected != null
							&& selected.isCacheable()) {
						if (!selected.getType().isLiveStream()) {
							if (audioCacheService != null)
								audioCacheService
										.download(selected
												.getUri(),
												false,
												true);
							else {
								Intent downloadIntent = new Intent(
										"com.dratefen.app.azulao.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent
										.putExtra(
												"com.dratefen.app.azulao.extra.FROM_URI",
												selected
														.getUri());
								downloadIntent
										.putExtra(
												"com.dratefen.app.azulao.extra.AUTOPLAY",
												true);
								startService(downloadIntent);
							}
						}
					}
				}
				break;

			case MENUGROUP_DOWN_DELETE:
				// Cancelling a download needs a bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem selected = playlist
							.getItem(position);
					if (selected != null)
						audioCacheService
								.cancelDownload(selected
										.getUri());
				}
				break;
			default:
				return super.onContextItemSelected(contextMenuItem);
			}
			// Every listed group returns true, even when its guard skipped the action.
			handled = true;
		} else {
			handled = super.onContextItemSelected(contextMenuItem);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the player controls into the stub, wires the buttons, applies the theme and
		// background, and restores saved fields. It then picks one of three start paths for the
		// playlist.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 (View.NO_ID) lets the inflated controls keep the ids from their own layout, which
			// the findViewById calls below rely on.
			stub.setInflatedId(-1);
			View player = stub.inflate();
			if (player == null)
				stub.setVisibility(View.GONE);
			else {

				// Set the player title text color.
				TextView playerTitle = (TextView) player
						.findViewById(R.id.track_title);
				if (playerTitle != null)
					try {
						playerTitle
								.setTextColor(ColorParser
										.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Keep the default color
					}
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
			shuffleBox.setOnClickListener(this);

		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
			repeatBox.setOnClickListener(this);

		if (themeId == -1)
			themeId = ThemeHelper.getThemeIndex((Context) this);

		// Set the list's theme colors
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ThemeHelper.setupActionBar(bar, false,
					homeUpHelper.shouldUseHomeAsUp(this, "list"));
			ThemeHelper.applyTheme(this, bar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader
					.loadImage(backgroundImage, getResources(),
							R.drawable.audio155424_background_image);

		// Show the "frosting" on the background image
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
			frosting.setBackgroundColor(0x7F333333);

		boolean trackInfoPending;
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState
					.getBoolean(IS_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState
					.getString(INTERRUPTED_BAD7_HTML);
			String message = "got mLastBad7Html: " + lastBadHtml;

			pendingItem = (AudioItem) savedInstanceState
					.getParcelable(GETTING_TRACK_INFO);
			// Track info counts as pending when a fetch was interrupted (a saved pending item) or
			// the info dialog was open.
			trackInfoPending = pendingItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState
					.getString(TITLE_STRING);
			trackInfoAlbum = savedInstanceState
					.getString(ALBUM_STRING);
			trackInfoArtist = savedInstanceState
					.getString(ARTIST_STRING);
			trackInfoYear = savedInstanceState.getString(YEAR_STRING);
			trackInfoShoutcast = savedInstanceState
					.getString(SHOUTCAST_STRING);
			trackInfoDescription = savedInstanceState
					.getString(DESCRIPTION_STRING);
			trackInfoScrollY = savedInstanceState
					.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Restores the title shown before recreation, before any service broadcast arrives.
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState
					.getBoolean(IS_PROGRESS_PENDING);
			needRefreshAction = savedInstanceState
					.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else
			trackInfoPending = false;

		// Only updateListAdapter consumes needsSync, and it starts false on each creation.
		needsSync = false;

		// Load the playlist,
		// or expand if necessary
		if (Audio155424_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio155424_track_types,
						R.array.Audio155424_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the playlist manager is expanding the playlist, show it
			if (Audio155424_PlaylistManager.isExpanding(this))
				showProgressIndicator();
		} else {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio155424_track_types,
					R.array.Audio155424_track_files);
			// Try to load
			// any previously saved playlist
			if (playlistExpandable) {
				needRefreshAction = true;
				// While track info is showing or pending, a maximum age of 0 is sent instead of
				// one day.
				long expiryMillisecs = !showingTrackInfo
						&& !trackInfoPending ? EXPIRY_MILLISECS : 0L;

				loadPlaylist(expiryMillisecs);
			} else {
				// Create a new playlist
				// from the flat data
				playlist = new PlaylistExpander(this)
						.setFolder("Audio155424/playlist_624629_495624_155424")
						.setTracks(this,
								R.array.Audio155424_track_files,
								R.array.Audio155424_track_titles,
								R.array.Audio155424_track_descriptions,
								R.array.Audio155424_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();
				updateListAdapter(listView);
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.onCreate(this,
				(LinearLayout) findViewById(R.id.contentLayout));

		AppInitializer.init(this);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, view, menuInfo);

		// Menu items carry the unshifted list position as their id, and onContextItemSelected adds
		// positionOffset to it again.
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Translate the position if the list is collapsed
		int position = adapterMenuInfo.position + positionOffset;

		// Rows outside the playlist get no items at all, so the menu stays empty.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				contextMenu.setHeaderTitle(item.getTitle());
				// Add a track info menu item
				contextMenu.add(MENUGROUP_TRACK_INFO,
						adapterMenuInfo.position, 0,
						R.string.audio_context_menu_track_info);

			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			}

			// The ringtone item is offered only on devices with telephony, matching the check in
			// setAsSound.
			if (ringtoneEnabled && isPhoneAvailable())
				contextMenu
						.add(MENUGROUP_RINGTONE, adapterMenuInfo.position, 0,
								R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				contextMenu.add(MENUGROUP_NOTIFICATION_SOUND,
						adapterMenuInfo.position, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				contextMenu.add(MENUGROUP_ALARM_SOUND,
						adapterMenuInfo.position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) {
				contextMenu.add(MENUGROUP_SHARE, adapterMenuInfo.position, 0,
						R.string.audio_context_menu_share);

			}
			// A remote track can be downloaded into the cache, and deleted from it once there.
			if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
				if (isCachedLocally(item.getUri()))
					contextMenu.add(MENUGROUP_DOWN_CLEAR, adapterMenuInfo.position, 0,
							R.string.audio_context_menu_delete_download);
				else
					contextMenu.add(MENUGROUP_DOWN_NAUTOPLAY, adapterMenuInfo.position, 0,
							R.string.audio_context_menu_download);
			}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ID_ABOUT:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;

		case DIALOG_ID_TRACK_INFO:

			// Simply create the dialog with title and view here;
			// it'll be populated in onPrepareDialog() later.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogClickListener3(this))
					.setOnCancelListener(new DialogCancelListener4(this))
					.create();
			break;

		case DIALOG_ID_GETTING_TRACK_INFO:

			// Created once per id by the dialog framework. Cancelling it goes to
			// TaskCancelListener.
			final ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;

			// Customize the progress dialog
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new TaskCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Instantiates the menu XML file.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getSupportMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) item
						.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.a("share_history.xml");
					shareActionProvider.a(createShareIntent());
				}
			}
		} else
			menu.removeItem(R.id.share);

		menuInflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item exists only when needRefreshAction is set. Its reference is kept for
		// the spinner, and a spinner requested before the menu existed is shown now.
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

		// Dispose of frequently-used references
		AudioService service = audioService;

		// A running metadata task is cancelled with interruption allowed, and the pending item is
		// dropped so no result is shown for it.
		if (currentTask != null) {
			currentTask.cancel(true);

			currentTask = null;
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
	protected void onListItemClick(ListView list, View view, int position,
			long id) {

		// Negative playlist positions are ignored, but the click still reaches the superclass.
		int playlistPosition = position + positionOffset;
		if (playlistPosition >= 0) {
			playTrack(playlistPosition);
		}
		super.onListItemClick(list, view, position, id);
	}

	/**
	 * Handles option menu selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			handled = true;
			break;
		// Saves the scroll position first, then re-expands the playlist from resources;
		// updateListAdapter later restores that position.
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		// The shuffle items leave handled false, so they also reach ThemeHelper and the superclass
		// after the mode is set.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;
		// Repeat items are ignored without a playlist and then fall through to ThemeHelper and the
		// superclass.
		case R.id.repeat_mode_off:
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
			if (playlist != null) {
				AudioService service = audioService;
			}
			// Scrolls to the current track, shifted by positionOffset, only when the service holds
			// this playlist and its index is valid; otherwise it toasts that there is no current
			// track.
			if (isServicePlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
				getListView().setSelection(playlist.getCurrentIndex() - positionOffset);
				handled = true;
				break;
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		}
		// Items not handled above go to ThemeHelper first, then to the superclass.
		return handled ? true : ThemeHelper.handleOptionsItem(this, item) ? true
				: super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();

		// Saves the scroll position and player state each time the activity leaves the foreground.
		savePlaybackPosition();
		configChanging = false;
	}

	/**
	 * Fills in the track info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_ID_TRACK_INFO) {

			// Each optional section (artist, album, year, stream status, description) shows its
			// heading, divider and text only when its text is non-empty, and is hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleTextView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleTextView.setText(trackInfoTitle);
					else
						titleTextView.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Restore the scroll position
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						// Posted so it runs after this pass, once the description text is in
						// place.
						if (scrollView != null)
							scrollView
									.post(new ScrollRunnable2(
											this, scrollView));
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}

		else
		// Configure the progress dialog
		if (id == DIALOG_ID_GETTING_TRACK_INFO) {
			// Picks the fetcher by item type. Live streams fetch the page at their URI unless it
			// is the URL that last failed, assets are read through the asset manager, and other
			// items are read as local files.
			final AudioItem item = pendingItem;

			if (item != null) {
				if (item.getType().isLiveStream()) {
					// Track wants info from a web page
					// Check to see that we didn't get interrupted while getting info
					// for this track
					if (isDifferentFromLastHtml(item.getUri())) {
						pendingItem = item;
						ItemEventListener listener = new ItemEventListener(
								this, item);
						HtmlFetcher task = new HtmlFetcher(
								listener);
						currentTask = task;

						task.execute(new String[] { item.getUri() });
					}

					else {
						// This track already failed
						// Don't execute the task again
						TrackMetadata metadata = TrackMetadata.empty();

						showLoadedTrackInfo(item, metadata);
					}

				}

				else {
					pendingItem = item;
					TrackInfoHandler listener = new TrackInfoHandler(
							this, item);
					if (item.isAsset()) {
						// The selected track is an asset
						// Use the metadata task
						AssetMetadataTask task = new AssetMetadataTask(
								listener);
						currentTask = task;
						try {
							// Use the full asset path when fetching the track
							// info
							String path = item.getUri();
							// The asset path is the folder, "/", then the URI; folder F and URI
							// "a.mp3" give "F/a.mp3". A null or empty folder leaves the URI alone.
							String assetFolder = playlist != null ? playlist.getFolder()
									: "Audio155424/playlist_624629_495624_155424";
							if (assetFolder != null && !"".equals(assetFolder))
								path = assetFolder + "/" + path;

							task.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;

							if (handler != null)
								handler.post(new TrackInfoUpdater3(
										this, item));
						}
					} else {
						// The selected item is a local file
						// Use the metadata task

						LocalMetadataTask task = new LocalMetadataTask(
								listener);
						currentTask = task;

						task.execute(new String[] { item.getUri() });
					}
				}
			} else if (handler != null)
				handler.post(new ShowTrackInfoErrorRunnable(this));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Select the correct shuffle mode menu items
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu items that match the stored modes; any repeat mode outside the three
		// known ones checks OFF.
		if (shuffleMenu != null) {
			SubMenu submenu = shuffleMenu.getSubMenu();
			if (submenu != null) {
				MenuItem selectedItem = submenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		// Select the correct repeat mode menu item
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				MenuItem selectedItem = submenu
						.findItem(repeatMode == RepeatMode.OFF ? R.id.repeat_mode_off
								: repeatMode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
										: repeatMode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all
												: R.id.repeat_mode_off);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are reloaded. An EXPANDED status re-runs the expansion, SAVED
		// reloads the file with a one-day maximum age, and other statuses do nothing.
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus playlistStatus = Audio155424_PlaylistManager
					.readStatus(this);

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

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityHooks.onResume(this);

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change; onPause clears the flag again.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The state is also kept in the field, so onResume reapplies it if the activity resumes
		// without being recreated.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE_KEY, listState);

		if (pendingItem != null) outState.putParcelable(GETTING_TRACK_INFO,
				pendingItem);

		outState.putString(INTERRUPTED_BAD7_HTML, lastBadHtml);

		outState.putBoolean(IS_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read and saved only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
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

		// Configure the player
		playerType = PodcastPreferences.getStreamType(this);

		// The player service is bound with a START intent carrying the stream player type, once
		// per start. cacheBound takes bindService's return value.
		if (!serviceBound && !bindRequested) {

			bindRequested = true;

			Intent startIntent = new Intent(
					"com.dratefen.app.azulao.audio.action.START", null,
					this, AudioService.class);

			startIntent.putExtra(
					"com.dratefen.app.azulao.extra.PLAYER_TYPE",
					PLAYER_ID_STREAM);

			bindService(startIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null. onStop unregisters and nulls
		// them, so each start registers one of each.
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

			audioServiceReceiver = new Audio155424$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				this.registerReceiver(audioServiceReceiver, stateFilter);
		}

		// The SetRingtoneReceiver receives results from the SetRingtone service
		if (setRingtoneReceiver == null) {

			IntentFilter ringtoneFilter = new IntentFilter(
					"com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio155424$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				this.registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}

		// The PlaylistManagerReceiver receives messages from the persistent
		// playlist service
		if (playlistManagerReceiver == null) {
			IntentFilter managerFilter = new IntentFilter(
					"com.dratefen.app.azulao.Audio155424.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter
					.addAction("com.dratefen.app.azulao.Audio155424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.dratefen.app.azulao.Audio155424.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.dratefen.app.azulao.Audio155424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.dratefen.app.azulao.Audio155424.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio155424$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				this.registerReceiver(playlistManagerReceiver, managerFilter);
		}

		// With the service not yet connected, this disables the seek bar until a later refresh.
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the playlist only when the manager isn't already saving or expanding it.
		if (playlistExpandable) {
			boolean playlistManagerIsFree = !Audio155424_PlaylistManager
					.isSavingOrExpanding(this);
			if (playlistManagerIsFree)
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds once a bind was requested. Both flags are cleared so the next onStart binds
		// again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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

		// The view references are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		// Clears any spinner, since the manager receiver that would hide it is now unregistered.
		hideProgressIndicator();
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = this.audioService;

	}
}
