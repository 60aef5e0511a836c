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
import android.text.format.DateUtils;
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
 * List screen for one playlist. It drives AudioService through start intents and keeps shuffle and
 * repeat modes in shared preferences. The services are bound, and three receivers are registered,
 * from onStart to onStop.
 */
public class Audio155419 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Dialog ids passed to showDialog. onCreateDialog and onPrepareDialog both switch on them.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The group id picks the action in onContextItemSelected. The item id carries the list
	 * position, which is the playlist index.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

	private static final String PLAYLIST_FOLDER = "Audio155419/playlist_624629_495624_155419";
	private static final String PLAYLIST_FILE = "Audio155419_playlist.json";
	private static final String MODE_PREFERENCES = "com.dratefen.app.azulao.AudioActivity";

	private static HomeUpHelper actionBarHelper = new HomeUpHelper();

	private int themeIndex = -1;

	private Audio155419$AudioServiceReceiver audioServiceReceiver;
	private Audio155419$SetRingtoneReceiver ringtoneReceiver;
	private Audio155419$PlaylistManagerReceiver playlistManagerReceiver;

	private TextView trackTitleView;
	TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast;

	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * Set on binding and by the connections; onStop unbinds only what is bound.
	 */
	boolean bound;
	boolean cacheBound;
	/**
	 * Set in onStart; the playback connection then reconciles the cache entries once.
	 */
	boolean needsSync;
	/**
	 * The current-time label is shown when true; BlinkRunnable2 flips it on every tick.
	 */
	boolean blinkOn;

	private boolean playlistExpandable;
	private boolean needsRefreshAction;
	private boolean refreshing;
	private MenuItem refreshItem;

	boolean showingTrackInfo;
	AudioItem gettingTrackItem;
	/**
	 * The last stream status page that could not be read. isNewHtml compares URIs against it.
	 */
	volatile String lastFailedUrl;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoExtra;
	int trackInfoScrollY;
	private View trackInfoView;
	private Parcelable listState;
	String statusText;

	private final Handler handler = new Handler();
	private final ServiceConnection audioServiceConnection = new PlaybackServiceConnection2(this);
	private final ServiceConnection cacheServiceConnection = new CacheServiceConnection2(this);
	final ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable2(this));
	final Runnable progressUpdater = new ProgressUpdateRunnable2(this);
	SeekBar seekBar;
	Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	AudioTask trackInfoTask;

	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * The status line needs no refresh of its own: the receivers set it from the broadcasts.
	 */
	static void refreshPlaybackState() {
	}

	/**
	 * A paused player makes the current time blink until it plays again.
	 */
	static void startTimeBlinking(Audio155419 audio) {
		audio.progressTicker.start();
	}

	/**
	 * Handed to AudioService.setAutoPlay when the service connects, so a track that the service is
	 * still preparing waits for a play command.
	 */
	static boolean getAutoPlayOnConnect() {
		return false;
	}

	static void clearNeedsSync(Audio155419 audio) {
		audio.needsSync = false;
	}

	/**
	 * Brings the cache entries of the playlist in line with the player; onStop cancels it.
	 */
	static void startCacheSync(Audio155419 audio) {
		cancelCacheSync(audio);
		audio.cacheSyncTask = new CacheSyncTask();
		audio.cacheSyncTask.owner = audio;
		audio.cacheSyncTask.execute();
	}

	/**
	 * Redraws both indicators from the stored preferences.
	 */
	static void updateIndicators(Audio155419 audio) {
		audio.updateShuffleIndicator(audio.getShuffleMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	static void cancelCacheSync(Audio155419 audio) {
		if (audio.cacheSyncTask != null) {
			audio.cacheSyncTask.cancel(true);
			audio.cacheSyncTask = null;
		}
	}

	/**
	 * True for a non-null URI that differs from lastFailedUrl.
	 */
	static boolean isNewHtml(Audio155419 audio, String uri) {
		return uri != null && !uri.equals(audio.lastFailedUrl);
	}

	static void clearGettingTrackItem(Audio155419 audio) {
		audio.gettingTrackItem = null;
	}

	static void clearTrackInfoTask(Audio155419 audio) {
		audio.trackInfoTask = null;
	}

	/**
	 * A new track info shows from its top.
	 */
	static void resetTrackInfoScroll(Audio155419 audio) {
		audio.trackInfoScrollY = 0;
	}

	/**
	 * Fills the track info fields from a stream's status page. Artist, album and year are cleared;
	 * the description comes from the item.
	 */
	static void showTrackMetadata(Audio155419 audio, AudioItem item, TrackMetadata metadata) {
		// Compared by reference, so only the instance returned by empty() counts as no metadata.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String ls = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				audio.trackInfoTitle = item.getTitle() + ls + ls + metadata.getSongTitle();
			} else {
				audio.trackInfoTitle = item.getTitle();
			}
			String status = audio.getString(metadata.getStatus() != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			audio.trackInfoShoutcast = status + ls
					+ audio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(),
							metadata.getUniqueListeners()) + ls
					+ audio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + ls
					+ audio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + ls
					+ audio.getString(R.string.metadata_bitrate, metadata.getBitrate());
		} else {
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoExtra = item.getDescription();
	}

	/**
	 * Clears the pending lookup, then shows the result on the main thread.
	 */
	static void onTrackMetadataLoaded(Audio155419 audio, AudioItem item, TrackMetadata metadata) {
		audio.trackInfoTask = null;
		audio.gettingTrackItem = null;
		audio.handler.post(new TrackLoadedRunnable(audio, item, metadata));
	}

	/**
	 * statusText is kept in step so it is saved in the bundle and compared by the receiver.
	 */
	static void setTrackTitle(Audio155419 audio, String text) {
		audio.statusText = text;
		if (audio.trackTitleView == null) {
			audio.trackTitleView = (TextView) audio.findViewById(R.id.track_title);
		}
		if (audio.trackTitleView != null) {
			audio.trackTitleView.setText(text);
		}
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service as start intents. Prev and next ask the service only
	 * when it plays this playlist; otherwise they move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service gets this playlist before the play intent, so TRACK_INDEX refers to it.
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
			}
		} else if (id == R.id.pause) {
			startServiceAction(audioService != null ? audioService.getPauseAction() : null);
		} else if (id == R.id.stop) {
			startServiceAction(audioService != null ? audioService.getStopAction() : null);
		} else if (id == R.id.prev || id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				startServiceAction(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
			} else if (playlist != null) {
				if (id == R.id.prev) {
					playlist.previous();
				} else {
					playlist.advance(TrackAdvance.MANUAL);
				}
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle_box) {
			if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
				setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat_box) {
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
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

	private void startServiceAction(String action) {
		if (action != null) {
			startService(new Intent(action, null, this, audioService.getClass()));
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int position = item.getItemId();
		switch (item.getGroupId()) {
		case MENU_GROUP_RINGTONE:
			setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
			return true;
		case MENU_GROUP_NOTIFICATION_SOUND:
			setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			return true;
		case MENU_GROUP_ALARM_SOUND:
			setAsRingtone(position, RingtoneManager.TYPE_ALARM);
			return true;
		case MENU_GROUP_SHARE: {
			AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
			if (audioItem != null) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getListeningText(audioItem));
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			return true;
		}
		case MENU_GROUP_TRACK_INFO: {
			AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
			if (audioItem != null) {
				// onPrepareDialog reads gettingTrackItem to start the lookup, so it is set first.
				gettingTrackItem = audioItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
			return true;
		}
		case MENU_GROUP_DOWNLOAD: {
			AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
			if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
				// A bound cache service is called directly; otherwise the request goes as an intent.
				if (audioCacheService != null) {
					audioCacheService.download(audioItem.getUri(), false, false);
				} else {
					Intent intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", audioItem.getUri());
					intent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;
		}
		case MENU_GROUP_DELETE_DOWNLOAD: {
			AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
			if (audioItem != null) {
				if (audioCacheService != null) {
					audioCacheService.deleteCache(audioItem.getUri());
				} else {
					Intent intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", audioItem.getUri());
					startService(intent);
				}
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Controls are inflated and wired first, saved dialog state is restored next, and only then is
	 * the playlist source chosen, because that choice reads the restored flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			View inflated = stub.inflate();
			TextView title = (TextView) inflated.findViewById(R.id.track_title);
			if (title != null) {
				title.setTextColor(ColorParser.parseColor("#bebebe"));
			}
		}
		playButton = (ImageButton) findViewById(R.id.play);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		for (int id : new int[] { R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next,
				R.id.indicator_shuffle_box, R.id.indicator_repeat_box }) {
			View view = findViewById(id);
			if (view != null) {
				view.setOnClickListener(this);
			}
		}

		themeIndex = ThemeHelper.getThemeIndex(this);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ThemeHelper.setupActionBar(bar, false, actionBarHelper.shouldUseHomeAsUp(this, "list"));
			ThemeHelper.applyTheme(this, bar, themeIndex);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		ImageView backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio155419_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// About half transparent over the background image.
			frosting.setBackgroundColor(0x7f333333);
		}

		boolean detailsShowing = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastFailedUrl");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means the progress dialog was showing.
			detailsShowing = gettingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoExtra = savedInstanceState.getString("TrackInfoExtra");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(this, statusText);
			}
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// When the manager holds no playlist, this instance loads or builds one. Otherwise the
		// playlist arrives through PlaylistManagerReceiver.
		if (!Audio155419_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio155419_track_types,
					R.array.Audio155419_track_files);
			if (playlistExpandable) {
				needsRefreshAction = true;
				// A fresh start accepts a saved playlist up to one day old; a restored dialog, none.
				loadPlaylist(!showingTrackInfo && !detailsShowing ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				playlist = new PlaylistExpander(this).setFolder(PLAYLIST_FOLDER)
						.setTracks(this, R.array.Audio155419_track_files, R.array.Audio155419_track_titles,
								R.array.Audio155419_track_descriptions, R.array.Audio155419_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode())
						.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				updateListAdapter(listView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio155419_track_types,
						R.array.Audio155419_track_files);
				needsRefreshAction = playlistExpandable;
			}
			if (Audio155419_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys change the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		AppInitializer.init(this);
	}

	/**
	 * Each item's id is the list position. The ringtone entry appears only on devices with a phone
	 * radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.getTitle());
			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (hasPhoneRadio()) {
			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		// A remote track can be downloaded into the cache, and deleted from it once there.
		if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
			if (audioCacheService != null && new File(audioCacheService.getFilePath(audioItem.getUri())).exists()) {
				menu.add(MENU_GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
			} else {
				menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ABOUT:
			return AboutDialogFactory.createAboutDialog(this);
		case DIALOG_TRACK_INFO:
			// Kept in a field so onPrepareDialog and onSaveInstanceState reach the dialog's views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogOkListener(this))
					.setOnCancelListener(new DialogCancelListener3(this)).create();
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogTaskCancelListener(this));
			return progressDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareMenuItem = menu.findItem(R.id.share);
		if (shareMenuItem != null) {
			ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
			if (shareActionProvider != null) {
				shareActionProvider.a("share_history.xml");
				shareActionProvider.a(createShareIntent());
			}
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// If showRefreshProgress ran before the menu existed, it only set refreshing.
		if (needsRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		// A running lookup is cancelled so its result is not posted to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		playTrack(position);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.stop:
			startServiceAction(audioService != null ? audioService.getStopAction() : null);
			break;
		case R.id.refresh:
			// The list scroll is stored first so updateListAdapter restores it with the new list.
			savePreferences();
			expandPlaylist();
			break;
		case R.id.share:
			startActivity(createShareIntent());
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			setRepeatMode(RepeatMode.OFF, null);
			break;
		case R.id.repeat_mode_single:
			setRepeatMode(RepeatMode.ONE_TRACK, null);
			break;
		case R.id.repeat_mode_all:
			setRepeatMode(RepeatMode.ALL_TRACKS, null);
			break;
		case R.id.goto_current_track:
			if (isServicePlayingPlaylist() && playlist.getCurrentIndex() != -1) {
				getListView().setSelection(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		savePreferences();
	}

	/**
	 * For track info, each section shows only when its text is non-empty. For getting track info,
	 * the lookup that matches the item's type is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
						trackInfoShoutcast);
				if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
						trackInfoExtra)) {
					ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// Posted so it runs after the scroll view has laid out the new text.
					scroll.post(new ScrollRunnable(this, scroll));
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem item = gettingTrackItem;
			if (item == null) {
				handler.post(new TrackInfoErrorRunnable3(this));
			} else if (item.getType().isLiveStream()) {
				// A stream's status page is read only when it has not failed before.
				if (isNewHtml(this, item.getUri())) {
					HtmlFetcher htmlFetcher = new HtmlFetcher(new TrackCallback(this, item));
					trackInfoTask = htmlFetcher;
					htmlFetcher.execute(item.getUri());
				} else {
					onTrackMetadataLoaded(this, item, TrackMetadata.empty());
				}
			} else if (item.isAsset()) {
				AssetMetadataTask assetMetadataTask = new AssetMetadataTask(new TrackInfoCallback3(this, item));
				trackInfoTask = assetMetadataTask;
				try {
					// Asset paths are relative to the playlist folder.
					AssetFileDescriptor afd = getAssets().openFd(
							(playlist != null ? playlist.getFolder() : PLAYLIST_FOLDER) + "/" + item.getUri());
					assetMetadataTask.execute(afd);
				} catch (IOException e) {
					trackInfoTask = null;
					gettingTrackItem = null;
					handler.post(new TrackInfoRunnable(this, item));
				}
			} else {
				LocalMetadataTask localMetadataTask = new LocalMetadataTask(new TrackInfoCallback3(this, item));
				trackInfoTask = localMetadataTask;
				localMetadataTask.execute(item.getUri());
			}
		}
	}

	/**
	 * Shows the heading, separator and text of one section when the text is non-empty, and hides
	 * them otherwise. Returns whether it is shown.
	 */
	private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
		boolean shown = text != null && text.length() > 0;
		int visibility = shown ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
		return shown;
	}

	/**
	 * Radio items are checked from the stored modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null && mi.getSubMenu() != null) {
			SubMenu sm = mi.getSubMenu();
			sm.findItem(getShuffleMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)
					.setChecked(true);
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null && mi.getSubMenu() != null) {
			int id;
			switch (getRepeatMode()) {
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
			mi.getSubMenu().findItem(id).setChecked(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An expandable playlist re-expands if the manager's last step was expanding, and reloads the
	 * saved file up to one day old if it was saving.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Audio155419_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Applied once in onResume.
		listState = savedInstanceState.getParcelable("listState");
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

	/**
	 * Keys match the ones onCreate reads. The scroll is stored only while the info dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("listState", getListView().onSaveInstanceState());
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastFailedUrl", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoExtra", trackInfoExtra);
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The cache service is bound first, so that it is there when the playback connection
	 * reconciles the cache entries.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);
		needsSync = true;
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!bound) {
			Intent bindIntent = new Intent("com.dratefen.app.azulao.audio.action.START", null, this,
					AudioService.class);
			bindIntent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
			bound = bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.broadcast.STATE_CHANGED");
		filter.addAction("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.dratefen.app.azulao.broadcast.POSITION_CHANGED");
		filter.addAction("com.dratefen.app.azulao.broadcast.TRACK_CHANGED");
		filter.addAction("com.dratefen.app.azulao.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new Audio155419$AudioServiceReceiver(this);
		registerReceiver(audioServiceReceiver, filter);

		filter = new IntentFilter("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		ringtoneReceiver = new Audio155419$SetRingtoneReceiver(this);
		registerReceiver(ringtoneReceiver, filter);

		String prefix = "com.dratefen.app.azulao.Audio155419.PlaylistManager.broadcast.";
		filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
		filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "PLAYLIST_SAVED");
		filter.addAction(prefix + "PLAYLIST_EXPANDED");
		filter.addAction(prefix + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new Audio155419$PlaylistManagerReceiver(this);
		registerReceiver(playlistManagerReceiver, filter);
		// No broadcasts arrive while stopped, so the controls are resynced from the service.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is already saving, so two saves never overlap.
		if (playlistExpandable && !Audio155419_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		cancelCacheSync(this);
		if (bound) {
			unbindService(audioServiceConnection);
			bound = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		unregisterReceiver(audioServiceReceiver);
		unregisterReceiver(ringtoneReceiver);
		unregisterReceiver(playlistManagerReceiver);
		// Views are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityHooks.onStop(this);
	}

	/**
	 * Asks the manager for the saved playlist. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
	 * which falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent serviceIntent = new Intent("com.dratefen.app.azulao.Audio155419.PlaylistManager.action.LOAD", null,
				this, Audio155419_PlaylistManager.class);
		serviceIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		serviceIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(serviceIntent);
	}

	/**
	 * Hands the manager a playlist with only folder and modes; it fills it from the resource ids,
	 * saves it and replies PLAYLIST_EXPANDED.
	 */
	final void expandPlaylist() {
		Playlist newPlaylist = new PlaylistExpander(this).setFolder(PLAYLIST_FOLDER)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			Audio155419_PlaylistManager.setCurrentPlaylist(newPlaylist);
			Intent serviceIntent = new Intent("com.dratefen.app.azulao.Audio155419.PlaylistManager.action.EXPAND",
					null, getApplicationContext(), Audio155419_PlaylistManager.class);
			serviceIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio155419_track_files);
			serviceIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio155419_track_titles);
			serviceIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio155419_track_descriptions);
			serviceIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio155419_track_types);
			serviceIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
			serviceIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(serviceIntent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	final void savePlaylist() {
		Intent serviceIntent = new Intent("com.dratefen.app.azulao.Audio155419.PlaylistManager.action.SAVE", null,
				this, Audio155419_PlaylistManager.class);
		serviceIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio155419_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Prefers the service's now-playing text, plus the URI for web items; then the local current
	 * item; then the app title.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isWebLink()) {
				text += (text.length() > 0 ? " " : "") + item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = getListeningText(playlist.getCurrentItem());
		}
		if (text.length() == 0) {
			text = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeIndex));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * Gives "Listening to Title (Artist, Album, Year)" with absent parts left out, and the URI for
	 * web items. Without a title the URI is used.
	 */
	private String getListeningText(AudioItem audioItem) {
		String title = audioItem.getTitle();
		if (title != null && title.length() > 0) {
			StringBuilder details = new StringBuilder();
			for (String part : new String[] { audioItem.getArtist(), audioItem.getAlbum(), audioItem.getYear() }) {
				if (part != null && part.length() > 0) {
					details.append(details.length() > 0 ? ", " : "").append(part);
				}
			}
			if (details.length() > 0) {
				title += " (" + details + ")";
			}
			if (audioItem.isWebLink()) {
				title += " " + audioItem.getUri();
			}
		} else {
			title = audioItem.getUri() != null ? audioItem.getUri() : "";
		}
		return getString(R.string.listening_to, title.length() > 0 ? title
				: ThemeHelper.getAppTitle(this, themeIndex));
	}

	/**
	 * Without a menu yet, only refreshing is set, and onCreateOptionsMenu applies it later.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshing = false;
		} else {
			refreshing = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshing = false;
	}

	/**
	 * Enabled only when the service plays this playlist. The one-second progress update is posted
	 * only while playing.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (audioService != null && isServicePlayingPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null) {
					setTrackTitle(this, audioService.getNowPlayingText());
				}
				int currentMs = audioService.getPosition();
				seekBar.setProgress(currentMs != -1 ? currentMs : 0);
				setCurrentTime(currentMs != -1 ? formatTime(currentMs) : "0:00");
				int totalMs = audioService.getDuration();
				setTotalTime(totalMs != -1 ? formatTime(totalMs) : "0:00");
				seekBar.removeCallbacks(progressUpdater);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekListener155419(this));
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
		}
	}

	/**
	 * Saves the first visible row and its top so that updateListAdapter restores the exact scroll.
	 */
	private void savePreferences() {
		View v = getListView().getChildAt(0);
		getPreferences(MODE_PRIVATE).edit().putInt("listIndex", getListView().getFirstVisiblePosition())
				.putInt("listTop", v == null ? 0 : v.getTop()).commit();
	}

	/**
	 * Needs mounted external storage. Live streams are refused, and so are ringtones on devices
	 * without a phone radio. The work is done by SetRingtoneService.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else if (audioItem.getType().isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		} else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
	}

	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		default:
			return getString(R.string.ringtone);
		}
	}

	/**
	 * The local playlist is shuffled; the service's playlist is shuffled separately only when it
	 * does not share its order with the local one. The mode is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(PlayOrder mode, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		getSharedPreferences(MODE_PREFERENCES, MODE_PRIVATE).edit().putString("PLAYLIST_MODE", mode.name()).commit();
		showToast(message);
	}

	/**
	 * Applies the mode to service and playlist, then stores it under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		getSharedPreferences(MODE_PREFERENCES, MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
		showToast(message);
	}

	final RepeatMode getRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences(MODE_PREFERENCES, MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	final PlayOrder getShuffleMode() {
		return PlayOrder.valueOf(getSharedPreferences(MODE_PREFERENCES, MODE_PRIVATE)
				.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
	}

	/**
	 * Pause shows only while running on this screen's playlist; exactly one of play and pause is
	 * visible.
	 */
	final void updatePlayPauseButtons(boolean isRunning) {
		boolean isPlaying = isRunning && isServicePlayingPlaylist();
		playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Ends the blink and shows the current time again.
	 */
	final void stopBlinking() {
		progressTicker.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateShuffleIndicator(PlayOrder shuffleMode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		shuffleIndicator.setImageResource(shuffleMode == PlayOrder.SHUFFLE ? R.drawable.ic_indicator_shuffle_on
				: R.drawable.ic_indicator_shuffle_off);
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		switch (repeatMode) {
		case ONE_TRACK:
			repeatIndicator.setImageResource(R.drawable.ic_indicator_repeat_one);
			break;
		case ALL_TRACKS:
			repeatIndicator.setImageResource(R.drawable.ic_indicator_repeat_all);
			break;
		default:
			repeatIndicator.setImageResource(R.drawable.ic_indicator_repeat_off);
			break;
		}
	}

	final boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * One Toast is reused, so rapid toggles replace its text instead of queuing new toasts. A null
	 * or empty message shows none.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(text);
			toast.show();
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		totalTimeView.setText(text);
	}

	final void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		currentTimeView.setText(text);
	}

	/**
	 * The list position is the playlist index.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		if (audioService != null && getListAdapter().getItem(track) != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", track);
			startService(intent);
			// Dropped so updateSeekBar shows the new now-playing text.
			trackTitleView = null;
			updateSeekBar();
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the saved scroll.
	 */
	final void updateListAdapter(ListView listView) {
		if (getListAdapter() == null) {
			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio155419));
		} else {
			((PlaylistAdapter) getListAdapter()).setPlaylist(playlist);
		}
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		listView.setSelectionFromTop(sp.getInt("listIndex", 0), sp.getInt("listTop", 0));
	}
}
