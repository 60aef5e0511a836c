/*
 * Shows a playlist of audio tracks in a list and lets the user play, pause, skip, shuffle, repeat,
 * download, share, inspect or set tracks as ringtones. Playback is done by a bound AudioService
 * and downloads by an AudioCacheService. The playlist is built straight from resource arrays, or,
 * when it is expandable, it comes from a playlist manager service that loads, expands and saves it
 * as JSON and reports back by broadcast. onStart binds both services and registers three
 * receivers, and onStop unbinds and unregisters them. The activity's playlist and the service's
 * playlist are kept in step by syncServicePlaylist, and controls command the service only when
 * isPlayingPlaylist says both are the same playlist.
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
import android.text.format.DateUtils;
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

public class Audio155418 extends SherlockListActivity implements View.OnClickListener {
	private static boolean firstLaunch = true;

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu group IDs
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Each context menu item uses one of these as its group id and the list row position as its
	 * item id; onContextItemSelected switches on the group.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESTART = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Shared by all instances; onCreate asks it whether the action bar home button acts as up for
	 * this "list" screen.
	 */
	private static HomeUpHelper actionBarHelper = new HomeUpHelper();

	/**
	 * Holds -1 until onCreate stores ThemeHelper.getThemeIndex; used as the theme index for the
	 * action bar, app title and share fallback text. playTrack's parameter of the same name
	 * shadows it.
	 */
	private int trackIndex = -1;

	private Audio155418$AudioServiceReceiver audioServiceReceiver;
	private Audio155418$SetRingtoneReceiver ringtoneReceiver;
	private Audio155418$PlaylistManagerReceiver playlistManagerReceiver;

	private TextView trackTitleView;
	TextView timeCurrentView;

	private StreamType streamType = StreamType.STREAM; // default

	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;

	/**
	 * Null until the playback service connects, and cleared in onDestroy. Callers check it,
	 * directly or through isPlayingPlaylist, before each use.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean serviceBound = false;
	/**
	 * Set when bindService has been called for the playback service and cleared in onStop.
	 * Together with serviceBound it keeps onStart from binding twice and tells onStop to unbind
	 * even before the connection reports.
	 */
	private boolean bindRequested = false;
	/**
	 * Holds bindService's result for the cache service, so onStop only unbinds a binding that
	 * succeeded.
	 */
	boolean cacheServiceBound;
	/**
	 * When true, the next updateListAdapter call with a bound service may auto-play track 0, after
	 * which it is cleared; onCreate starts it false.
	 */
	boolean needsInit;
	private boolean needsRefreshAction;
	private boolean refreshing;
	private boolean paused;
	boolean blinkVisible = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean playlistExpandable;
	private MenuItem refreshItem;

	private int headerOffset; // number of list rows before the first playlist track

	private int displayRotation = -1;

	/**
	 * Track-info dialog state. All of these except the item are saved in onSaveInstanceState and
	 * restored in onCreate, so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched; set before the progress dialog is shown, cleared once
	 * a result is posted, and saved as a Parcelable across recreation.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The value isNewBadHtml compares against; saved under the "LastBad7Html" key. volatile makes
	 * a write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * List scroll state taken in onRestoreInstanceState and applied once in onResume, then set
	 * back to null.
	 */
	private Parcelable listState;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection audioServiceConnection = new PlaybackServiceConnection(
			this);
	/**
	 * Despite its name, this connection is used for the AudioCacheService binding in onStart and
	 * onStop.
	 */
	private ServiceConnection playerServiceConnection = new CacheServiceConnection(
			this);
	/**
	 * The ticker runs while playback is paused and is stopped in every other state. The runnable
	 * is what updateSeekBar posts one second ahead while playing.
	 */
	ProgressTicker progressTicker;
	Runnable progressRunnable;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation, and the receivers compare it with no_track.
	 */
	String statusText;
	private TextView timeTotalView;
	SeekBar seekBar;
	Playlist playlist;
	/**
	 * trackInfoTask is cancelled in onDestroy and infoTask in onStop; playlistTask is only cleared
	 * through clearPlaylistTask.
	 */
	TrackInfoTask2 playlistTask;
	CacheRefreshTask2 infoTask;
	AudioTask trackInfoTask;

	/**
	 * Both helpers are built once per instance and hold a reference back to this activity.
	 */
	public Audio155418() {
		super();
		progressTicker = new ProgressTicker(new BlinkRunnable155418(this));
		progressRunnable = new ProgressUpdateRunnable(this);
	}

	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * Static wrappers like this one give the receivers and helper classes of the package a route
	 * to private instance members.
	 */
	static void updateListAdapter(Audio155418 audio, ListView view) {
		audio.updateListAdapter(view);
	}

	/**
	 * Fills the track-info dialog fields from an item and optional stream metadata. Artist, album
	 * and year are always cleared, and the description always comes from the item.
	 */
	static void setTrackInfo(Audio155418 audio, AudioItem item, TrackMetadata metadata) {
		// Compared by reference, so only the very instance returned by empty() counts as no
		// metadata.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String ls = System.getProperty("line.separator");
			// With item "Radio X" and song "Tune", the title becomes "Radio X", two line
			// separators, then "Tune"; an empty song title leaves just "Radio X".
			if (metadata.getSongTitle().length() > 0) {
				audio.trackInfoTitle = item.getTitle() + ls + ls + metadata.getSongTitle();
			} else {
				audio.trackInfoTitle = item.getTitle();
			}
			String statusText;
			// A nonzero status reads as online and zero as offline.
			if (metadata.getStatus() != 0) {
				statusText = audio.getString(R.string.metadata_status_online);
			} else {
				statusText = audio.getString(R.string.metadata_status_offline);
			}
			String listeners = audio.getString(R.string.metadata_current_listeners,
					metadata.getCurrentListeners(), metadata.getUniqueListeners());
			String peakListeners = audio.getString(R.string.metadata_peak_listeners,
					metadata.getPeakListeners());
			String maxListeners = audio.getString(R.string.metadata_max_listeners,
					metadata.getMaxListeners());
			String bitrate = audio.getString(R.string.metadata_bitrate,
					metadata.getBitrate());
			// Five lines in order: status, current and unique listeners, peak listeners, max
			// listeners, bitrate.
			audio.trackInfoShoutcast = statusText + ls + listeners + ls
					+ peakListeners + ls + maxListeners + ls + bitrate;
		} else {
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getDescription();
	}

	/**
	 * False when the cache service is not bound or the uri is null or empty; otherwise it checks
	 * on disk whether the file at the cache path for the uri exists, on the calling thread.
	 */
	static boolean isCached(Audio155418 audio, String uri) {
		return audio.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audio.audioCacheService.getFilePath(uri)).exists();
	}

	static void postTrackInfo(Audio155418 audio, AudioItem item, TrackMetadata metadata) {
		audio.postTrackInfo(item, metadata);
	}

	// Points the service at the given playlist, keeping its current track
	static void syncServicePlaylist(Audio155418 audio, Playlist playlist) {
		// Nothing happens without a bound service or a playlist.
		if (audio.audioService != null && playlist != null) {
			Playlist audioPlaylist = audio.audioService.getPlaylist();
			// A service with no playlist simply receives this one below, with no index or state
			// fix-up.
			if (audioPlaylist != null) {
				// Called before the identity and sameness comparisons that follow.
				Playlist.prepareComparison();
				// This compares with the activity's current field, not the parameter; when they
				// are identical, the index fix-up is skipped but the state is still copied.
				if (!audioPlaylist.isIdentical(audio.playlist)) {
					// A service playing a different playlist is left alone entirely: the method
					// returns before setPlaylist.
					if (!audioPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's index is kept if it still points at the item being played.
					// Otherwise that item is looked up in the new playlist, first as an item and
					// then by uri; for example, the service at index 3 with the playing item at
					// index 5 in the new list gives 5.
					int track = audioPlaylist.getCurrentIndex();
					if (track == -1
							|| !AudioItem.isSame(audioPlaylist.getItem(track),
									audio.audioService.getCurrentItem())) {
						AudioItem audioItem = audio.audioService.getCurrentItem();
						if (audioItem != null) {
							track = playlist.indexOf(audioItem);
							if (track == -1) {
								track = playlist.indexOfUri(audioItem.getUri());
							}
						} else {
							track = -1;
						}
					}
					// An invalid index such as -1 leaves the new playlist's own current index
					// unchanged.
					if (playlist.isValidIndex(track)) {
						playlist.setCurrentIndex(track);
					}
				}
				// The new playlist takes the service's player state, so it reports playing or
				// paused the same way.
				playlist.setPlayerState(audio.audioService.getState());
			}
			// setPlaylist followed by syncPlaylist is the order used throughout this class when
			// handing a playlist to the service.
			audio.audioService.setPlaylist(playlist);
			audio.audioService.syncPlaylist();
		}
	}

	static void updatePlayPauseButtons(Audio155418 audio, boolean isRunning) {
		audio.updatePlayPauseButtons(isRunning);
	}

	static boolean isNewBadHtml(Audio155418 audio, String html) {
		return audio.isNewBadHtml(html);
	}

	static int resetTrackInfoScroll(Audio155418 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static boolean getAutoPlayOnConnect() {
		return false;
	}

	static AudioItem clearGettingTrackItem(Audio155418 audio) {
		audio.gettingTrackItem = null;
		return null;
	}

	static AudioTask clearTrackInfoTask(Audio155418 audio) {
		audio.trackInfoTask = null;
		return null;
	}

	/**
	 * Stops the ticker and then forces the elapsed-time view visible; nothing happens until the
	 * time view has been looked up.
	 */
	static void stopTimeBlinking(Audio155418 audio) {
		if (audio.progressTicker != null && audio.timeCurrentView != null) {
			audio.progressTicker.stop();
			audio.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again when onStop has cleared it.
	 */
	static void resetSeekBar(Audio155418 audio) {
		if (audio.seekBar == null) {
			audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
		}
		if (audio.seekBar != null) {
			audio.seekBar.setProgress(0);
		}
		audio.setCurrentTime("0:00");
	}

	static void startTimeBlinking(Audio155418 audio) {
		if (audio.progressTicker != null) {
			audio.progressTicker.start();
		}
	}

	static void updateIndicators(Audio155418 audio) {
		audio.updateShuffleIndicator(audio.getShuffleMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	static void playFirstTrack(Audio155418 audio) {
		audio.playTrack(0);
	}

	static boolean clearNeedsInit(Audio155418 audio) {
		audio.needsInit = false;
		return false;
	}

	static TrackInfoTask2 clearPlaylistTask(Audio155418 audio) {
		audio.playlistTask = null;
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The hook runs before the default handling, which finishes the activity.
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		// The activity's playlist is pushed to the service first, so the index in the intent
		// refers to it. The index is 0 without a playlist and may be -1 when no track is current.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int track = 0;
				if (playlist != null) {
					track = playlist.getCurrentIndex();
				}
				serviceIntent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", track);
				serviceIntent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist the command goes to the service. Otherwise only
			// the local cursor moves and the list is redrawn, with no playback. Next works the
			// same way using TrackAdvance.MANUAL.
			if (isPlayingPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.advance(TrackAdvance.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle_box) {
			// Toggles between the two orders and shows the matching toast.
			if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
				setShuffleMode(PlayOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(PlayOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat_box) {
			RepeatMode repeatMode = getRepeatMode();
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// each time.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		// Items added by onCreateContextMenu carry the row position as their id, so an id of -1
		// goes straight to the superclass.
		if (id != -1) {
			handled = true;
			// The row position plus headerOffset gives the playlist index; for example, row 2 with
			// an offset of 0 is track 2.
			int position = id + headerOffset;
			switch (item.getGroupId()) {
			case MENU_GROUP_RINGTONE: {
				// The enable flags are checked again here, not just when the menu is built.
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENU_GROUP_NOTIFICATION_SOUND: {
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENU_GROUP_ALARM_SOUND: {
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case MENU_GROUP_SHARE: {
				Intent intent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = getListeningText(audioItem);
							// An item whose text comes out empty is shared as listening to the app
							// title instead.
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										ThemeHelper.getAppTitle(this, trackIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;
			}
			case MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						// Only records the item; the fetch itself starts in onPrepareDialog when
						// the progress dialog is shown.
						gettingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem playitem = playlist.getItem(position);
					// Only cacheable items that are not live streams are downloaded: through the
					// bound cache service when there is one, otherwise by starting it with a
					// DOWNLOAD intent. The AUTOPLAY flag is the only difference from the plain
					// download case.
					if (playitem != null && playitem.isCacheable()
							&& !playitem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(
									playitem.getUri(), false, true);
						} else {
							Intent serviceIntent = new Intent(
									"com.dratefen.app.azulao.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(
									"com.dratefen.app.azulao.extra.FROM_URI",
									playitem.getUri());
							serviceIntent.putExtra(
									"com.dratefen.app.azulao.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem playitem = playlist.getItem(position);
					if (playitem != null && playitem.isCacheable()
							&& !playitem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(
									playitem.getUri(), false, false);
						} else {
							Intent serviceIntent = new Intent(
									"com.dratefen.app.azulao.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(
									"com.dratefen.app.azulao.extra.FROM_URI",
									playitem.getUri());
							serviceIntent.putExtra(
									"com.dratefen.app.azulao.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; otherwise nothing happens.
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem playitem = playlist.getItem(position);
					if (playitem != null) {
						audioCacheService.cancelDownload(playitem.getUri());
					}
				}
				break;
			// Play and restart both start the track from playTrack.
			case MENU_GROUP_PLAY: {
				playTrack(position);
				break;
			}
			case MENU_GROUP_RESTART: {
				playTrack(position);
				break;
			}
			// Acts only when the row is the current track of the playlist the service is playing;
			// autoplay is turned off before the pause intent is sent, and stop works the same way.
			case MENU_GROUP_PAUSE: {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			case MENU_GROUP_STOP: {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			// The current track of the service's playlist is also sought to 0 in the service. Any
			// row has its stored cache progress reset when the cache service is bound, and the
			// list is redrawn only if something changed.
			case MENU_GROUP_REWIND: {
				if (audioService != null && playlist != null) {
					boolean doRefresh;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUriAt(position), 0);
						}
						doRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUriAt(position), 0);
						doRefresh = true;
					} else {
						doRefresh = false;
					}
					if (doRefresh) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes through the bound cache service, or starts it with a DELETE intent carrying
			// the uri.
			case MENU_GROUP_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem playitem = playlist.getItem(position);
					if (playitem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(playitem.getUri());
						} else {
							Intent serviceIntent = new Intent(
									"com.dratefen.app.azulao.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(
									"com.dratefen.app.azulao.extra.FROM_URI",
									playitem.getUri());
							startService(serviceIntent);
						}
					}
				}
				break;
			default: {
				handled = super.onContextItemSelected(item);
				break;
			}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Inflates the controls into the stub and tints the title. A null inflation hides the
		// stub. Passing -1, which is View.NO_ID, lets the inflated layout keep its own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated != null) {
				TextView title = (TextView) inflated
						.findViewById(R.id.track_title);
				if (title != null) {
					try {
						// A colour the parser rejects is ignored, keeping the layout's colour.
						int titleColor = ColorParser.parseColor("#bebebe");
						title.setTextColor(titleColor);
					} catch (IllegalArgumentException ignored) {
					}
				}
			} else {
				stub.setVisibility(View.GONE);
			}
		}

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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.stop);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		View view = findViewById(R.id.indicator_shuffle_box);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = findViewById(R.id.indicator_repeat_box);
		if (view != null) {
			view.setOnClickListener(this);
		}

		// The theme index is only looked up while still unset.
		if (trackIndex == -1) {
			trackIndex = ThemeHelper.getThemeIndex(this);
		}

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ThemeHelper.setupActionBar(bar, false, actionBarHelper
					.shouldUseHomeAsUp(this, "list"));
			ThemeHelper.applyTheme(this, bar, trackIndex);
		}

		ListView listView = getListView();

		// A long press on a row goes to onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio155418_background_image);
		}

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			int frostColor = 0x7f333333;
			frosting.setBackgroundColor(frostColor);
		}

		boolean detailsShowing = false;
		// The keys here must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString(
					"LastBad7Html");
			String LB7 = "got mLastBad7Html: " + lastBadHtml;
			gettingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A saved item means a track-info fetch was under way; it counts like a showing dialog
			// when the load age is chosen below.
			if (gettingTrackItem != null) {
				detailsShowing = true;
			}
			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshing = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		// Cleared here, so the auto-play in updateListAdapter stays off unless another path sets
		// it.
		needsInit = false;

		// If the manager is not already busy, an expandable playlist is loaded from its saved
		// JSON, and any other playlist is built straight from the resource arrays and bound to the
		// list.
		if (!Audio155418_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio155418_track_types,
					R.array.Audio155418_track_files);
			if (playlistExpandable) {
				// Show refresh menu
				needsRefreshAction = true;
				// A plain start passes a max age of DateUtils.DAY_IN_MILLIS, 86,400,000 ms;
				// restoring a track-info dialog passes 0.
				boolean isFirstTime = (!showingTrackInfo && !detailsShowing);
				loadPlaylist(isFirstTime ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				PlaylistExpander expander = new PlaylistExpander(
						this).setFolder("Audio155418/playlist_624629_495624_155418")
						.setTracks(
								this,
								R.array.Audio155418_track_files,
								R.array.Audio155418_track_titles,
								R.array.Audio155418_track_descriptions,
								R.array.Audio155418_track_types);
				playlist = expander.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(
						getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(
						getClass().getName()).build();
				updateListAdapter(listView);

			}
		} else {
			// While a manager job runs, expandability is recomputed only on a fresh start, since a
			// restored state already holds it. The spinner is shown only for an expansion, and the
			// result arrives through PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio155418_track_types,
						R.array.Audio155418_track_files);
				needsRefreshAction = playlistExpandable;
			}
			if (Audio155418_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.onCreate(this, (LinearLayout) findViewById(
				R.id.contentLayout));

		AppInitializer.init(this);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The playlist index is found the same way as in onContextItemSelected.
		int position = adapterInfo.position + headerOffset;
		Playlist playlist = this.playlist;
		if (playlist != null) {
			// Rows outside the playlist get no items at all.
			if (!playlist.isValidIndex(position)) {
				return;
			}
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				// The item id is the raw row position; onContextItemSelected adds headerOffset
				// again.
				menu.add(MENU_GROUP_TRACK_INFO, adapterInfo.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with a phone radio.
			if (ringtoneEnabled && hasPhoneRadio()) {
				menu.add(MENU_GROUP_RINGTONE, adapterInfo.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, adapterInfo.position,
						0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, adapterInfo.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, adapterInfo.position, 0,
						R.string.audio_context_menu_share);
			}
			// A remote track can be downloaded into the cache, and deleted from it once there.
			if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
				if (isCached(this, audioItem.getUri())) {
					menu.add(MENU_GROUP_DELETE_DOWNLOAD, adapterInfo.position, 0,
							R.string.audio_context_menu_delete_download);
				} else {
					menu.add(MENU_GROUP_DOWNLOAD, adapterInfo.position, 0,
							R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * showDialog calls this only the first time for each id; onPrepareDialog fills in the contents
	 * on every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_ABOUT: {
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		}

		case DIALOG_TRACK_INFO: {
			LayoutInflater factory = LayoutInflater.from(this);
			// Kept so that onPrepareDialog and onSaveInstanceState can reach the dialog's child
			// views.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogClickListener2(this))
					.setOnCancelListener(new DialogCancelListener2(this))
					.create();
			break;
		}

		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskListener2(this));
			break;
		}

		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share intent is built here from the state at menu creation and passed to the
		// provider.
		if (shareMenuEnabled) {
			ShareActionProvider shareActionProvider = null;
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareActionProvider = (ShareActionProvider) shareMenuItem
						.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.a(
							"share_history.xml");
					Intent shareIntent = createShareIntent();
					shareActionProvider.a(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh action exists only for expandable playlists. A refresh that began before the
		// menu existed is recorded in refreshing, and its spinner is applied now.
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

		// Cancelled with interruption allowed, and the item is dropped so that no result is shown.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;

		audioService = null;

		// Releases the background image drawables from the view.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int adjPosition = position + headerOffset;
		// A negative result after adding headerOffset is not played, though the superclass still
		// sees the click.
		if (adjPosition >= 0) {
			playTrack(adjPosition);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent serviceIntent;
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop: {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		}

		case R.id.refresh: {
			// The list scroll is saved first, so updateListAdapter restores it once the expanded
			// playlist is bound.
			savePreferences();
			expandPlaylist();
			handled = true;
			break;
		}

		case R.id.share: {
			Intent intent = createShareIntent();
			startActivity(intent);
			handled = true;
			break;
		}

		// The shuffle items leave handled false, so ThemeHelper and the superclass still see them.
		case R.id.shuffle_mode_on: {
			setShuffleMode(PlayOrder.SHUFFLE, null);
			break;
		}

		case R.id.shuffle_mode_off: {
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			break;
		}

		// Repeat items count as handled only when there is a playlist.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		case R.id.goto_current_track: {
			// isPlayingPlaylist guarantees a playlist, and an index of -1 means no current track;
			// the row selected is the index minus headerOffset.
			if (isPlayingPlaylist() && playlist.getCurrentIndex() != -1) {
				getListView().setSelection(playlist.getCurrentIndex() - headerOffset);
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		}
		default: {
			break;
		}
		}
		// Unhandled items go to ThemeHelper first, then to the superclass.
		return handled || ThemeHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		// Saves the list scroll, player state and current index every time the screen leaves the
		// foreground.
		savePreferences();
		paused = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// The fields are applied only while the dialog is marked showing and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (title != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = null;
				View line = null;
				TextView text = null;

				// Artist, album, year, Shoutcast and description each follow one rule: the
				// heading, divider and text are visible only when the value is non-empty;
				// otherwise all three are set to GONE.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// Posted so that it runs after the text has been laid out.
						ScrollView scroll = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll
									.post(new ScrollToPositionRunnable2(
											this, scroll));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the fetch that the progress dialog waits for.
			AudioItem tempItem = gettingTrackItem;
			if (tempItem != null) {
				if (tempItem.getType().isLiveStream()) {
					// For live streams, isNewBadHtml compares the uri with lastBadHtml; a match
					// skips the fetch and posts empty metadata at once.
					boolean needsRefresh = isNewBadHtml(tempItem.getUri());
					if (needsRefresh) {
						gettingTrackItem = tempItem;
						HtmlFetcher htmlFetcher = new HtmlFetcher(new TrackLoadListener2(
								this, tempItem));
						trackInfoTask = htmlFetcher;
						htmlFetcher.execute(new String[] { tempItem.getUri() });
					} else {
						postTrackInfo(tempItem, TrackMetadata.empty());
					}
				} else {
					gettingTrackItem = tempItem;
					TrackInfoCallback2 callback = new TrackInfoCallback2(
							this, tempItem);
					// Asset items are opened from the playlist folder joined with the uri, falling
					// back to the built-in folder when there is no playlist.
					if (tempItem.isAsset()) {
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(
								callback);
						trackInfoTask = assetMetadataTask;
						try {
							String trackFile = tempItem.getUri();
							String folder = playlist != null ? playlist.getFolder()
									: "Audio155418/playlist_624629_495624_155418";
							String fullPath = trackFile;
							if (folder != null && !"".equals(folder)) {
								fullPath = folder + "/" + trackFile;
							}
							AssetFileDescriptor afd = getAssets().openFd(
									fullPath);
							assetMetadataTask
									.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// A file that cannot be opened clears the fetch state, then posts
							// TrackInfoUpdater2 for the item.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler
										.post(new TrackInfoUpdater2(
												this, tempItem));
							}
						}
					} else {
						// Any other item is read by uri with LocalMetadataTask.
						LocalMetadataTask localMetadataTask = new LocalMetadataTask(
								callback);
						trackInfoTask = localMetadataTask;
						localMetadataTask.execute(new String[] { tempItem
								.getUri() });
					}
				}
			} else {
				// No item to fetch, for example after recreation, posts the error runnable
				// instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable2(this));
				}
			}
		}
	}

	/**
	 * Checks the shuffle and repeat sub-items that match the modes stored in preferences each time
	 * the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// shuffle mode
		MenuItem mi;
		mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				mi = sm.findItem(getShuffleMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		// repeat mode
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu sm = mi.getSubMenu();
			if (sm != null) {
				int id = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				mi = sm.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are fetched again. An EXPANDED status expands again and SAVED
		// reloads with a one-day limit; any other status does nothing.
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Audio155418_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Only the list state is taken here; everything else is restored in onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied once and then cleared, so later resumes keep the current scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		paused = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Keys must match the reads in onCreate and onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live dialog only while it is showing; otherwise the key is
		// not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), trackIndex);
		streamType = PodcastPreferences.getStreamType(this);
		// Binding happens once until onStop clears both flags; the START action and player type 0
		// travel with the bind intent.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.dratefen.app.azulao.audio.action.START", null,
					this, AudioService.class);
			bindIntent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// bindService returns false when the service cannot be bound, leaving the flag false
			// so that onStop does not unbind.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), playerServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Each filter lists exactly the actions its receiver checks for.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.broadcast.STATE_CHANGED");
			filter.addAction("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dratefen.app.azulao.broadcast.POSITION_CHANGED");
			filter.addAction("com.dratefen.app.azulao.broadcast.TRACK_CHANGED");
			filter.addAction("com.dratefen.app.azulao.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio155418$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio155418$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dratefen.app.azulao.Audio155418.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dratefen.app.azulao.Audio155418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dratefen.app.azulao.Audio155418.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dratefen.app.azulao.Audio155418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dratefen.app.azulao.Audio155418.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio155418$PlaylistManagerReceiver(
					this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The service may not be connected yet, in which case the seek bar is disabled.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is already saving or expanding.
		if (playlistExpandable
				&& !Audio155418_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		// Also unbinds when the bind was only requested, since bindService was already called in
		// onStart or playTrack.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(playerServiceConnection);
			cacheServiceBound = false;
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

		// Clearing trackTitleView makes the next updateSeekBar read the title again from the
		// service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();

		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the manager service to load the saved JSON file no older than maxAgeMs; the outcome is
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent serviceIntent = new Intent(
				"com.dratefen.app.azulao.Audio155418.PlaylistManager.action.LOAD", null, this,
				Audio155418_PlaylistManager.class);
		String playlistFileName = "Audio155418_playlist.json";
		serviceIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
				playlistFileName);
		serviceIntent.putExtra(
				"com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(serviceIntent);
	}

	/**
	 * Builds an empty-shell playlist for the built-in folder with the current modes, makes it the
	 * manager's current playlist, and starts an EXPAND job. The job is given the resource array
	 * ids and told to save to the JSON file afterwards.
	 */
	final void expandPlaylist() {
		Intent serviceIntent = new Intent(
				"com.dratefen.app.azulao.Audio155418.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio155418_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistExpander(this)
				.setFolder("Audio155418/playlist_624629_495624_155418")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode()).setOwner(getClass().getName())
				.build();
		// The current playlist must be stored before the job starts, since the manager works on
		// it.
		if (newPlaylist != null) {
			Audio155418_PlaylistManager.setCurrentPlaylist(newPlaylist);
			serviceIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio155418_track_files);
			serviceIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio155418_track_titles);
			serviceIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio155418_track_descriptions);
			serviceIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio155418_track_types);
			serviceIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
					"Audio155418_playlist.json");
			serviceIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(serviceIntent);
			showRefreshProgress();
		} else {
			// If no playlist could be built, the list is rebound to the existing playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Prefers the service's now-playing text and adds the uri of a web-link item. Without a
	 * service track it uses the activity's current item, and with no text at all it shares
	 * listening to the app title.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null
					&& title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}
			AudioItem audioPlaylistItem = audioService.getCurrentItem();
			if (audioPlaylistItem != null
					&& audioPlaylistItem.isWebLink()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += audioPlaylistItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = getListeningText(playlist.getCurrentItem());
		}
		// Catches both the no-track placeholder and an item that produced no text.
		if (text.length() == 0) {
			text = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, trackIndex));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * Gives "Title (Artist, Album, Year)" with absent parts left out, e.g. "Song (Artist, LP)".
	 * URL items get the URI appended. Without a title the URI is used, and a null item gives an
	 * empty name. A non-empty result is wrapped in listening_to.
	 */
	private String getListeningText(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			title = audioItem.getTitle();
			if (title != null && title.length() > 0) {
				String artistName = audioItem.getArtist();
				String albumName = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean hasArtist = (artistName != null && artistName.length() > 0);
				boolean hasAlbum = (albumName != null && albumName.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String infoOptions = title + " (";
					if (hasArtist) {
						infoOptions += artistName;
						if (hasAlbum) {
							infoOptions += ", " + albumName;
						}
						if (hasYear) {
							infoOptions += ", " + year;
						}
					} else if (hasAlbum) {
						infoOptions += albumName;
						if (hasYear) {
							infoOptions += ", " + year;
						}
					} else if (hasYear) {
						infoOptions += year;
					}
					infoOptions += ")";
					title = infoOptions;
				}
				if (audioItem.isWebLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.getUri();
				}
			} else {
				title = audioItem.getUri();
				if (title == null || title.length() == 0) {
					title = "";
				} else {
					title = audioItem.getUri();
				}
			}
		}
		title = title.length() > 0 ? getString(R.string.listening_to, title) : "";
		return title;
	}

	/**
	 * refreshing is also saved across recreation, so a spinner that is still pending survives
	 * rotation.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshing = false;
		} else {
			// the progress view is set once onCreateOptionsMenu assigns
			// refreshItem
			refreshing = true;
		}
	}

	/**
	 * Clears both the action view and the pending flag, so a later onCreateOptionsMenu will not
	 * show the spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshing = false;
	}

	final void updateSeekBar() {
		// Looked up on every call, because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Enabled only when the service plays this playlist; otherwise the bar is disabled and
			// left as it is.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentMs = audioService.getPosition();
					// A position or duration of -1 is unknown and shows as 0:00.
					if (currentMs != -1) {
						seekBar.setProgress(currentMs);
						setCurrentTime(TimeFormatter.format(currentMs));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalMs = audioService.getDuration();
					if (totalMs != -1) {
						setTotalTime(TimeFormatter.format(totalMs));
					} else {
						setTotalTime("0:00");
					}
					// Removing any pending refresh first keeps at most one queued; a new one is
					// posted one second ahead only while playing.
					seekBar.removeCallbacks(progressRunnable);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is stored in the manager before the SAVE job starts, so this is the one written
	 * to the JSON file.
	 */
	final void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.dratefen.app.azulao.Audio155418.PlaylistManager.action.SAVE", null, this,
				Audio155418_PlaylistManager.class);
		String playlistFileName = "Audio155418_playlist.json";
		serviceIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
				playlistFileName);
		Audio155418_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Stores the first visible row and its top pixel offset, which updateListAdapter restores with
	 * setSelectionFromTop, plus the player state name and current index.
	 */
	private void savePreferences() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences sp;
		sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Needs mounted external storage and a valid row. Live streams are refused, and the ringtone
	 * type is also refused without a phone radio. Otherwise SetRingtoneService is started with the
	 * item, folder and type.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra(
								"com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws.
	 */
	private String getRingtoneTypeName(int type) {
		String result = "";
		switch (type) {
		case RingtoneManager.TYPE_ALARM: {
			result = getString(R.string.alarm_sound);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			result = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_RINGTONE: {
			result = getString(R.string.ringtone);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return result;
	}

	/**
	 * The order is applied to both the activity's and the service's playlist, saved under
	 * PLAYLIST_MODE, and a toast is shown only for a non-empty message.
	 */
	private void setShuffleMode(PlayOrder mode, String message) {
		Playlist system = null;
		if (playlist != null) {
			system = playlist;
			system.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist service = null;
		if (audioService != null) {
			service = audioService.getPlaylist();
		}
		if (service != null) {
			service.setPlayOrder(mode);
			// The service's copy is reshuffled only when there is no activity playlist or
			// hasSameOrder reports a different order.
			if (mode == PlayOrder.SHUFFLE && (system == null || !service.hasSameOrder(system))) {
				service.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences sp = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, saves it under REPEAT_MODE and shows a
	 * toast for a non-empty message.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences sp = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored preference wins and defaults to OFF when the key is missing; valueOf throws on a
	 * stored name that is not a RepeatMode. The fallbacks run only if no preferences object is
	 * returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences sp = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			mode = RepeatMode.valueOf(sp.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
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
	 * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder mode = null;
		SharedPreferences sp = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			mode = PlayOrder.valueOf(sp.getString(
					"PLAYLIST_MODE",
					PlayOrder.SEQUENTIAL.name()));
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
	 * Exactly one of the two buttons is visible: pause only when running and the service plays
	 * this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isRunning) {
		boolean isPlaying = isRunning && isPlayingPlaylist();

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

	private void updateShuffleIndicator(PlayOrder shuffleMode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Most controls use this to choose between commanding the service and moving only the local
	 * cursor.
	 */
	final boolean isPlayingPlaylist() {
		// "Same" is decided by isSamePlaylist, not by reference.
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * An unavailable telephony service counts as having a radio.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * True when html is non-null and differs from lastBadHtml or none is stored: "b" against "a"
	 * gives true, and "a" against "a" or a null html gives false.
	 */
	private boolean isNewBadHtml(String html) {
		if (html != null) {
			if (lastBadHtml == null || !html.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears the fetch state first, then shows the result through a runnable on the main-thread
	 * handler.
	 */
	private void postTrackInfo(AudioItem item, TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new TrackPlayRunnable(this, item, metadata));
		}
	}

	/**
	 * Reuses a single Toast instance, replacing its text on each call.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	final void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is updated even if the view is missing, so the text is still saved across
	 * recreation.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Makes the index current, pushes the playlist to the service with autoplay off, and sends a
	 * play intent for that index. Nothing is sent while the service is not connected.
	 */
	private void playTrack(int trackIndex) {
		int track = trackIndex;
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		// The item is read through the adapter at the same position, so adapter rows must line up
		// with playlist indices.
		AudioItem item = (AudioItem) getListAdapter().getItem(track);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", track);
				startService(intent);
				// Clearing the cached title view makes updateSeekBar fetch the title for the new
				// track.
				trackTitleView = null;
				// If the connection is not yet marked bound, the service is bound with the play
				// intent; otherwise the seek bar is refreshed now.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}

		}
	}

	/**
	 * Creates the adapter on first use, or points the existing one at the current playlist, then
	 * restores the scroll position that savePreferences stored.
	 */
	private void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this,
						playlist, R.layout.audio_list_row_audio155418));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences sp;
			sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				int index = sp.getInt("listIndex", 0);
				int top = sp.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// Auto-plays track 0 once, when the service is idle or stopped on another playlist.
			if (needsInit && playlist != null && audioService != null) {
				// True when the service is already on this playlist, so a stopped service only
				// auto-plays a playlist it was not on.
				boolean pausedCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle()
						|| (audioService.isStopped() && !pausedCurrentTrack)) {
					playTrack(0);
				}
				// Cleared after the first check, so the auto-play is tried at most once.
				needsInit = false;
			}
		}
	}

}
