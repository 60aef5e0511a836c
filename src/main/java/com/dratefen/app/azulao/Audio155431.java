/*
 * Shows one fixed playlist and drives AudioService playback from it through intents sent with
 * startService. onStart binds the player and cache services and registers three broadcast
 * receivers, and onStop undoes each step, so service fields may be null at any time and are
 * checked before use. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio155431_PlaylistManager. The manager answers by broadcast and hands the result
 * over through its static current playlist. Shuffle and repeat modes live in the APP_PREF
 * preferences, list scroll and track info survive recreation through preferences and the instance
 * bundle, and track metadata is fetched by async tasks behind a progress dialog.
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

public class Audio155431 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Sent as the FILENAME extra on every load, save and expand request, so all three use the same
	 * stored file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio155431_playlist.json";
	/**
	 * Folder given to PlaylistExpander. It is also the asset folder used for track info when no
	 * playlist exists yet.
	 */
	private static final String PLAYLIST_KEY = "Audio155431/playlist_624629_495624_155431";
	/**
	 * Preference file holding REPEAT_MODE and PLAYLIST_MODE. List scroll is kept in getPreferences
	 * instead, which is private to this activity.
	 */
	private static final String APP_PREF = "com.dratefen.app.azulao.AudioActivity";
	/**
	 * Milliseconds in 24 hours: 24 × 60 × 60 × 1000 = 86400000. It is passed as MAX_AGE_MILLISECS
	 * when loading the saved playlist.
	 */
	private static final long ONE_DAY = 86400000L;
	
	// Context menu groups
	private static final int MENU_RINGTONE = 1;
	/**
	 * Context menu entries are told apart by group id. The item id holds the list row, to which
	 * onContextItemSelected adds listOffset to get the playlist index.
	 */
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_CACHE_FOR_OFFLINE = 11;
	private static final int MENU_CACHE_FOR_OFFLINE_NOAUTO = 12;
	private static final int MENU_CANCEL_CACHING = 13;
	private static final int MENU_PLAYLIST_PLAY_TRACK = 14;
	private static final int MENU_PLAYLIST_PLAY_TRACK_NOAUTO = 15;
	private static final int MENU_PLAYLIST_PAUSE = 16;
	private static final int MENU_PLAYLIST_STOP = 17;
	private static final int MENU_PLAYLIST_RESET = 18;
	private static final int MENU_DELETE_CACHE = 19;
	
	// Dialog ids
	private static final int DIALOG_ABOUT = 0;
	/**
	 * Dialog ids for showDialog. DIALOG_GET_TRACK_INFO shows a spinner while onPrepareDialog
	 * starts the metadata task, and the task's callback later leads to DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	private static final HomeUpHelper themeHelper = new HomeUpHelper();
	
	private static boolean firstRun = true;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private StreamType playerType = StreamType.STREAM;
	/**
	 * -1 means the theme is not resolved yet. onCreate fills it from ThemeHelper.getThemeIndex.
	 */
	int themeIndex = -1;
	private Toast toast = null;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private View trackInfoView;
	/**
	 * Holds the result of bindService, so onStop unbinds the cache service only after a bind that
	 * succeeded.
	 */
	boolean cacheBound;
	/**
	 * isNewHtml compares stream URIs against this to skip a metadata fetch and post empty metadata
	 * at once. Kept across recreation under LastBad7Html. volatile makes a write from another
	 * thread visible here.
	 */
	volatile String lastBadHtml;
	private CacheRefreshTaskB backgroundTask;
	Playlist playlist;
	/**
	 * serviceBound and bindRequested together stop a second bindService while a connection is
	 * pending. onStop unbinds when either is set.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean configChanging;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Chooses the load-or-expand path in onCreate and onRestart and the save in onStop. Restored
	 * from the bundle when the manager was busy at creation.
	 */
	private boolean playlistExpandable;
	boolean currentTimeVisible = false;
	
	/**
	 * Set in onStart and consumed by refreshListAdapter once both a playlist and the service
	 * exist. This can start track 0 when the service has nothing else to play.
	 */
	boolean needsPlaylistRefresh;
	
	private final Handler handler = new Handler();
	
	private int rotation = -1;
	
	/**
	 * List scroll state from the bundle. onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	
	private ServiceConnection serviceConnection = new PlayerServiceConnection2(this);
	private ServiceConnection bindConnection = new CacheServiceConnection7(this);
	
	AudioService audioService;
	AudioCacheService cacheService;
	private Audio155431$AudioServiceReceiver audioServiceReceiver;
	private Audio155431$SetRingtoneReceiver ringtoneReceiver;
	private Audio155431$PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Toggles the elapsed-time view while paused. stopTimeBlink stops it and forces the view
	 * visible again.
	 */
	ProgressTicker blinkTicker = new ProgressTicker(new ToggleVisibilityRunnable3(this));
	
	/**
	 * Posted one second ahead by updateSeekBar while the service plays, and removed first so only
	 * one copy is pending.
	 */
	Runnable seekBarUpdater = new ProgressUpdateRunnable6(this);
	
	/**
	 * The metadata task running for the track info dialog, with the item it is for. Both are
	 * cleared when the result is posted. pendingItem is saved in the bundle so a recreated
	 * activity knows a lookup was underway.
	 */
	AudioTask currentTask;
	AudioItem pendingItem;
	
	/**
	 * The refresh action item, once the options menu exists. refreshVisible records a spinner
	 * request made before that, and onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshVisible;
	private boolean needRefreshAction;
	
	/**
	 * Mirror of the title line, kept even when the view is missing. Receivers compare it with
	 * no_track, and it is restored into the title after recreation.
	 */
	String statusText;
	TrackInfoTask2 infoTask;
	
	/**
	 * Content of the track info dialog. showTrackInfo fills it, onPrepareDialog shows it, and the
	 * instance bundle carries it across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Added to list positions to get playlist indices, and subtracted when scrolling to a playlist
	 * index.
	 */
	private int listOffset;

	/**
	 * Sets the track at the given position as ringtone, notification or alarm sound.
	 * 
	 * @param position The position in the playlist.
	 * @param type The sound type.
	 */
	private void setAsSound(int position, int type) {
		// The checks run in order: external storage mounted, playlist present, index valid, track
		// not a live stream, and phone service for the ringtone type. The first check that fails
		// shows a long toast and nothing is started. Only when every check passes is
		// SetRingtoneService given the item, folder and type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.isValidIndex(position) ?
						playlist.getItem(position) : null;
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE", type);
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
				
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns at once. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver turns into a list update or an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dratefen.app.azulao.Audio155431.PlaylistManager.action.LOAD",
				null, this, Audio155431_PlaylistManager.class);
		intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. The scroll position
	 * saved by savePlaybackState is then restored, for example listIndex 12 and listTop -30 put
	 * row 12 thirty pixels above the top.
	 */
	void refreshListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio155431));
			else {
				PlaylistAdapter adapter =
						(PlaylistAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// The pending refresh is cleared only inside this branch, so it waits until both a
			// playlist and the service exist. Track 0 is started when the service is idle, or
			// stopped on a different playlist.
			if (needsPlaylistRefresh && playlist != null && audioService != null) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isStopped() && ! matches)) {
					playTrack(0);	
				}
				needsPlaylistRefresh = false;
			}
		}
	}
	
	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		// TrackMetadata.empty() is compared by identity and treated like null: only the item's own
		// title is shown. With metadata, a non-empty current song gives a title like "Title" +
		// separator + separator + "Song". A non-zero stream status reads as online.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
			else
				trackInfoTitle = item.getTitle();
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
						: getString(R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
						Integer.valueOf(metadata.getCurrentListeners()),
						Integer.valueOf(metadata.getUniqueListeners()))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
						Integer.valueOf(metadata.getPeakListeners()))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
						Integer.valueOf(metadata.getMaxListeners()))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so the dialog shows only the title, the
		// stream block and the description.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	/**
	 * Clears the task state first so a new lookup can start. The display work is then posted to
	 * handler, which was created with the activity and runs on its thread.
	 */
	void postTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
		currentTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new ShowTrackRunnable(this, item, trackMetadata));
	}
	
	/**
	 * Any order other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updateShuffleIcon(PlayOrder playOrder) {
		ImageView icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			switch (playOrder) {
			case SEQUENTIAL:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
		
	/**
	 * The activity's playlist is shuffled first. The service's playlist is reshuffled only when
	 * there is no activity playlist or hasSameOrder reports a different order. The mode is written
	 * to APP_PREF as PLAYLIST_MODE, which getShuffleMode reads back.
	 */
	private void setShuffleMode(final PlayOrder playOrder, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				// When the service playlist already has the same order as the freshly shuffled
				// activity playlist, it is not shuffled a second time. Both then play in the same
				// order.
				if (playlist == null || ! servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(playOrder);
		SharedPreferences prefs = getSharedPreferences(APP_PREF, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to the service, the playlist, the icon and preferences. The menu passes a
	 * null message, so only the button cycle shows a toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences(APP_PREF, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Shows the pause button while this playlist is playing, otherwise the play button.
	 */
	void updatePlayButtons(boolean paused) {
		boolean showPause = paused && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * False when the cache service is unbound or the URI is null or empty. Otherwise true only if
	 * the file at the cache's path for that URI exists now.
	 */
	boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * A null URI counts as not new, so onPrepareDialog posts empty metadata for it.
	 */
	boolean isNewHtml(String html) {
		return html != null && ! html.equals(lastBadHtml);
	}
	
	/**
	 * Moves the playlist cursor, pushes the playlist to the service with autoplay off, then sends
	 * the play command with the index. With no service bound, only the cursor moves.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item == null)
			return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio155431.this,
					audioService.getClass());
			playIntent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", position);
			
			startService(playIntent);
			// Dropping the cached title view makes updateSeekBar fetch the now-playing text again.
			trackTitleView = null;
			// When not yet bound, the same play intent is used to bind. The connection callback
			// then brings the screen up to date instead of updateSeekBar.
			if (! serviceBound) {
				bindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else
				updateSeekBar();
		}	
	}
	
	/**
	 * Pushes a new playlist to the service and carries over where the service is. A different
	 * playlist is refused and nothing is pushed.
	 */
	void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// The receivers assign the activity field to the new playlist before calling, so
				// this identity test is against the new list. The cursor is carried over only when
				// the service holds another object for the same playlist.
				if (! servicePlaylist.isIdentical((Object)playlist)) {
					if (! servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service's index is kept if it still points at the service's current
					// item. Otherwise that item is searched in the new list, by item and then by
					// URI. For example, if the item moved to index 5, the cursor becomes 5. When
					// nothing is found, -1 fails isValidIndex and the cursor stays put.
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 || ! AudioItem.isSame(servicePlaylist.getItem(position),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							position = newPlaylist.indexOf(currentItem);
							if (position == -1)
								position = newPlaylist.indexOfUri(currentItem.getUri());
						} else
							position = -1;
					}
					if (newPlaylist.isValidIndex(position))
						newPlaylist.setCurrentIndex(position);
				}
				// The player state is copied whenever the service had a playlist, including the
				// identical case.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}
	
	/**
	 * One Toast is kept and its text replaced, rather than a new Toast for each message. Null or
	 * empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Only the three RingtoneManager types have names. Any other type throws, and setAsSound only
	 * passes these three.
	 */
	private String getSoundTypeName(int type) {
		String result;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}
	
	final void setCurrentTime(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * Unlike the direct build in onCreate, no tracks are set here. The builder gets the folder and
	 * current modes, the result becomes the manager's current playlist, and the manager fills it
	 * from the resource arrays and saves it afterwards. The answer arrives as PLAYLIST_EXPANDED or
	 * ERROR, and both hide the spinner.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.dratefen.app.azulao.Audio155431.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio155431_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistExpander(this)
			.setFolder(PLAYLIST_KEY)
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		if (newPlaylist != null) {
			Audio155431_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio155431_track_files);
			intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio155431_track_titles);
			intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio155431_track_descriptions);
			intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio155431_track_types);
			intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// When the builder gives null, the old playlist stays and the list is simply redrawn.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}
	
	/**
	 * statusText is updated before the view lookup, so the bundle and the receivers see the latest
	 * text even when the view is missing.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}	
	}
	
	/**
	 * The stored name wins, with OFF as the default name. valueOf never returns null, so the
	 * playlist and service fallbacks are reached only when getSharedPreferences returns null. A
	 * stored name that is not a constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences(APP_PREF, MODE_PRIVATE);
		if (prefs != null) {
			result = RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null)
				result = playlist.getRepeatMode();
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = RepeatMode.OFF;
		}
		return result;
	}
	
	/**
	 * Same scheme as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder result = null;
		SharedPreferences prefs = getSharedPreferences(APP_PREF, MODE_PRIVATE);
		if (prefs != null) {
			result = PlayOrder.valueOf(prefs.getString(
				"PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null)
				result = playlist.getPlayOrder();
			else if (audioService != null)
				result = audioService.getPlayOrder();
			else
				result = PlayOrder.SEQUENTIAL;
		}
		return result;
	}
	
	/**
	 * Records the first visible row and its top offset in pixels, which refreshListAdapter feeds
	 * to setSelectionFromTop. An empty list saves top 0.
	 */
	private void savePlaybackState() {
		int index = getListView().getFirstVisiblePosition();
		View first = getListView().getChildAt(0);
		int top = first == null ? 0 : first.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
				
	}
	
	/**
	 * Looks only at playlist identity through isSamePlaylist, not at the player state. It is
	 * therefore also true while the service is paused or stopped on this playlist.
	 */
	final boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
			(playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Does nothing until setCurrentTime has looked up the time view. After that it stops the
	 * ticker and forces the view visible, since the toggle may have left it hidden.
	 */
	void stopTimeBlink() {
		if (blinkTicker != null && currentTimeView != null) {
			blinkTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	void startTimeBlink() {
		if (blinkTicker != null)
			blinkTicker.start();
	}
	
	void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * Brings the cache entries of this playlist in line with the player. onStop cancels it.
	 */
	void refreshCache() {
		backgroundTask = new CacheRefreshTaskB();
		backgroundTask.activity = this;
		backgroundTask.execute();
	}
	
	/**
	 * Handed to AudioService.setAutoPlay when the service connects, so a track that the service
	 * is still preparing waits for a play command.
	 */
	static boolean getAutoPlay() {
		return false;
	}
	
	/**
	 * The status line needs no refresh of its own: the receivers set it from the broadcasts.
	 */
	static void refreshStatus() {
	}
	
	/**
	 * A missing TelephonyManager counts as having phone service. A device reporting
	 * PHONE_TYPE_NONE gets no ringtone menu entry and is refused in setAsSound.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play pushes the current playlist to the service first and sends its cursor, or index
			// 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio155431.this,
							audioService.getClass());
					intent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, Audio155431.this,
							audioService.getClass()));
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio155431.this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it holds this playlist.
				// Otherwise they move the local cursor and redraw the list, so the choice is used
				// by the next play.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Audio155431.this,
						audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Audio155431.this,
						audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(TrackAdvance.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between the two orders. Repeat cycles OFF to ONE_TRACK to
				// ALL_TRACKS and back to OFF, each with a toast.
				if (getShuffleMode() == PlayOrder.SEQUENTIAL)
					setShuffleMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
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

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		int index = item.getItemId();
		// Item id -1 carries no row and goes to super. Every handled group returns true, even when
		// the entry is disabled or finds no item.
		if (index != -1) {
			index += listOffset;
			switch (item.getGroupId()) {
			case MENU_RINGTONE:
				result = true;
				if (ringtoneEnabled)
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_NOTIFICATION:
				result = true;
				if (notificationEnabled)
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_ALARM:
				result = true;
				if (alarmEnabled)
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			case MENU_SHARE:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// buildTrackTitle gives "" when the item has neither title nor URI.
							// The share text then falls back to the app title.
							String text = buildTrackTitle(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to,
									ThemeHelper.getAppTitle(this, themeIndex));
							sendIntent = new Intent(Intent.ACTION_SEND);
					        sendIntent.setType("text/plain");
					        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				result = true;
				break;
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				result = true;
				break;
			// The two download groups differ only in the autoplay flag. With the cache service
			// bound, it is called directly. Otherwise a DOWNLOAD intent starts it with the same
			// flag as an extra.
			case MENU_CACHE_FOR_OFFLINE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isCacheable() && ! audioItem.getType().isLiveStream()) {
							if (cacheService != null)
								cacheService.download(audioItem.getUri(), false, true);
							else {
								Intent cacheIntent = new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", audioItem.getUri());
								cacheIntent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
				}
				result = true;
				break;
			case MENU_CACHE_FOR_OFFLINE_NOAUTO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isCacheable() && ! audioItem.getType().isLiveStream()) {
							if (cacheService != null)
								cacheService.download(audioItem.getUri(), false, false);
							else {
								Intent cacheIntent = new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", audioItem.getUri());
								cacheIntent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				result = true;
				break;
			case MENU_CANCEL_CACHING:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				result = true;
				break;
			case MENU_PLAYLIST_PLAY_TRACK:
				playTrack(index);
				result = true;
				break;
			case MENU_PLAYLIST_PLAY_TRACK_NOAUTO:
				playTrack(index);
				result = true;
				break;
			case MENU_PLAYLIST_PAUSE:
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, Audio155431.this,
									audioService.getClass()));
						}
					}
				result = true;
				break;
			case MENU_PLAYLIST_STOP:
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, Audio155431.this,
									audioService.getClass()));
						}
					}
				result = true;
				break;
			case MENU_PLAYLIST_RESET:
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					// On the track the service is playing, reset also seeks to 0. Any other track
					// only has its cached progress zeroed, which needs the cache service. The list
					// is redrawn only when something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUriAt(index), 0);
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUriAt(index), 0);
						refresh = true;
					}
					if (refresh) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				result = true;
				break;
			case MENU_DELETE_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null)
							cacheService.deleteCache(audioItem.getUri());
						else {
							Intent cacheIntent = new Intent("com.dratefen.app.azulao.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", audioItem.getUri());
							startService(cacheIntent);
						}
					}
				}
				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else
			result = super.onContextItemSelected(item);
	 	return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.audio_list);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep their own id instead of the stub's.
			stub.setInflatedId(-1);
			View settingsLayout = stub.inflate();
			if (settingsLayout == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView view = (TextView)settingsLayout.findViewById(R.id.track_title);
				if (view != null) {
					try {
						// A color string that fails to parse leaves the layout's own text color.
						view.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException iae) {}
				}
			}
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.stop);
		if (button != null)
			button.setOnClickListener(this);
		View indicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (indicatorBox != null)
			indicatorBox.setOnClickListener(this);
		indicatorBox = findViewById(R.id.indicator_repeat_box);
		if (indicatorBox != null)
			indicatorBox.setOnClickListener(this);
		
		// The theme is resolved once. Later calls of onCreate keep the index already set.
		if (themeIndex == -1) {
			themeIndex = ThemeHelper.getThemeIndex((Context)this);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ThemeHelper.setupActionBar(ab, false, themeHelper.shouldUseHomeAsUp(this, "list"));
			ThemeHelper.applyTheme(this, ab, themeIndex);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
            ImageLoader.loadImage(backgroundImage, getResources(),
            		R.drawable.audio155431_background_image);
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
        	frosting.setBackgroundColor(0x7f333333);
        }
		
        boolean needCurrentTrack = false;
        
		// A pending lookup or an open info dialog marks that the current track is needed. This
		// later makes the saved playlist load with no age limit.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				needCurrentTrack = true;
			else if (showingTrackInfo)
				needCurrentTrack = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
				this.setTrackTitle(statusText);
			
			refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Cleared here and set again in onStart, so only the connection that follows a start
		// refreshes the list.
		needsPlaylistRefresh = false;
		
		// With the manager idle, an expandable playlist is loaded from its file, and a plain one
		// is built at once from the resource arrays. With the manager busy, its coming broadcast
		// supplies the playlist.
		if (! Audio155431_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio155431_track_types,
					R.array.Audio155431_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// For example, a fresh start passes ONE_DAY (86400000 ms), while a recreation with
				// the info dialog open passes 0.
				loadPlaylist(! showingTrackInfo && ! needCurrentTrack ? ONE_DAY : 0L);
			} else {
				playlist = new PlaylistExpander(this)
					.setFolder(PLAYLIST_KEY)
					.setTracks(this,
						R.array.Audio155431_track_files,
						R.array.Audio155431_track_titles,
						R.array.Audio155431_track_descriptions,
						R.array.Audio155431_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlayOrder(getShuffleMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();
				refreshListAdapter(listView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio155431_track_types,
						R.array.Audio155431_track_files);
				// When the manager is busy on a fresh start, expandability only decides whether
				// the refresh action appears.
				needRefreshAction = playlistExpandable;
			}
			if (Audio155431_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.onCreate(this,
				(LinearLayout)findViewById(R.id.contentLayout));
		
		AppInitializer.init(this);
		
		WindowManager window = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The row position is stored as the item id of every entry, so onContextItemSelected can
		// add listOffset again.
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService())
				menu.add(MENU_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(MENU_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(MENU_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
			// A remote track can be downloaded into the cache, and deleted from it once there.
			if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
				if (isCached(item.getUri()))
					menu.add(MENU_DELETE_CACHE, info.position, 0, R.string.audio_context_menu_delete_download);
				else
					menu.add(MENU_CACHE_FOR_OFFLINE_NOAUTO, info.position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll view.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogClickListener4(this))
			.setOnCancelListener(new DialogCancelListener5(this)).create();
			break;
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog pdialog = new ProgressDialog(this);
			dialog = pdialog;
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new TaskCancelListener2(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = 
					(ShareActionProvider)shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.a("share_history.xml");
					shareProvider.a(createShareIntent());
				}
			}		
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item stays only for an expandable playlist. A spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshVisible)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		// A running metadata task is cancelled and the service reference dropped. The background
		// image's drawables are released as well.
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		AudioService iservice = audioService;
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
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		// Rows map to playlist indices by adding listOffset. A negative result plays nothing.
		int index = position + listOffset;
		if (index >= 0)
			playTrack(index);
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The shuffle choices leave result false, so the item is still passed to
		// ThemeHelper.handleOptionsItem and then super.
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat entries are handled here only with a playlist. Without one they fall through
			// to ThemeHelper and super.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService iservice = audioService;
				// Scrolls the list to the track that the service plays from this playlist.
				if (iservice != null && isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					result = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Audio155431.this,
					audioService.getClass()));
			}
			result = true;
			break;
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			result = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so the rebuilt list reopens at the
			// same row.
			savePlaybackState();
			expandPlaylist();
			result = true;
			break;
		}
		if (! result) {
			result = ThemeHelper.handleOptionsItem(this, item);
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		
		super.onPause();
		// The list position is saved on every pause, so refreshListAdapter finds a recent value.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each section, artist, album, year, stream and description, shows its heading, line
			// and text only when its string is non-empty. Otherwise all three are hidden. A
			// missing title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeaderView != null)
						artistHeaderView.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeaderView != null)
						artistHeaderView.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeaderView != null)
						albumHeaderView.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeaderView != null)
						albumHeaderView.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeaderView != null)
						yearHeaderView.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeaderView != null)
						yearHeaderView.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}	
				
				View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeaderView != null)
						shoutcastHeaderView.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeaderView != null)
						shoutcastHeaderView.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				View descH = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descH != null)
						descH.setVisibility(View.VISIBLE);
					if (descLine != null)
						descLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the dialog has
							// laid out its text.
							scrollView.post(new ScrollToPositionRunnable3(this, scrollView));
						}
					}
				} else {
					if (descH != null)
						descH.setVisibility(View.GONE);
					if (descLine != null)
						descLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Streams are fetched unless the URI equals lastBadHtml. In that case the dialog
				// gets TrackMetadata.empty() at once.
				if (item.getType().isLiveStream()) {
					if (isNewHtml(item.getUri())) {
						pendingItem = item;
						TrackLoadCallback2 callback = new TrackLoadCallback2(this, item);
						HtmlFetcher loadTask = new HtmlFetcher(callback);
						currentTask = loadTask;
						loadTask.execute(new String[] { item.getUri() });
					} else
						postTrackInfo(item, TrackMetadata.empty());
				} else {
					pendingItem = item;
					TrackInfoCallback6 callback = new TrackInfoCallback6(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						currentTask = task;
						try {
							String name = item.getUri();
							// The asset path is folder plus "/" plus URI, for example "f" and
							// "a.mp3" give "f/a.mp3". An empty folder uses the URI alone.
							String folder = playlist != null ? playlist.getFolder() : PLAYLIST_KEY;
							if (folder != null && ! "".equals(folder))
								name = folder + "/" + name;
							AssetFileDescriptor afd = getAssets().openFd(name);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new TrackInfoRunnable3(this, item));
							}
					} else {
						LocalMetadataTask task = new LocalMetadataTask(callback);
						currentTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no pending item, for example after recreation without one, the
				// unable-to-get-info path is posted.
				if (handler != null)
					handler.post(new UnableToGetInfoRunnable2(this));
			}
		}	
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Checks the submenu entries that match the stored modes each time the menu opens.
				PlayOrder playOrder = getShuffleMode();
				item = submenu.findItem(playOrder == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id;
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
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}		
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {	
		super.onRestart();
		
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			// EXPANDED triggers a fresh expansion, and SAVED reloads the file within a day. Any
			// other saved status leaves the playlist as it is.
			PlaylistStatus status = Audio155431_PlaylistManager.readSavedStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			// Applied once, then cleared, so later resumes keep the user's own scrolling.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		
		listState = getListView().onSaveInstanceState();
		bundle.putParcelable("listState", listState);
		
		if (pendingItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing. Otherwise the value from
		// the last save is kept in the field.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshVisible);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityHooks.onStart(this);
		
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);
		
		playerType = PodcastPreferences.getStreamType(this);
		
		// The player connection then refreshes the list and the cache entries once.
		needsPlaylistRefresh = true;
		
		// bindRequested stays set until onStop, so repeated starts before the connection arrives
		// bind only once.
		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			Intent playIntent =
				new Intent("com.dratefen.app.azulao.audio.action.START", null,
					Audio155431.this, AudioService.class);
			playIntent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (! cacheBound) {
			Intent cacheIntent = new Intent(Audio155431.this, AudioCacheService.class);
			// cacheBound keeps the bindService result, so a failed bind is tried again on the next
			// start.
			cacheBound = bindService(cacheIntent, bindConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.dratefen.app.azulao.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.dratefen.app.azulao.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.dratefen.app.azulao.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.dratefen.app.azulao.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio155431$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioServiceFilter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio155431$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.Audio155431.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dratefen.app.azulao.Audio155431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dratefen.app.azulao.Audio155431.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dratefen.app.azulao.Audio155431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dratefen.app.azulao.Audio155431.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio155431$PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Brings the seek bar up to date after any broadcasts missed while stopped.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is saved unless the manager is already saving or expanding and will write
		// the file itself.
		if (playlistExpandable &&
			! Audio155431_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}
		
		// Unbinding clears both flags, so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (cacheBound) {
			unbindService(bindConnection);
			cacheBound = false;
		}
		
		// Receivers are unregistered on stop, so broadcasts sent while stopped are missed and
		// onStart catches up instead.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so the next lookups fetch them again.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		
		ActivityHooks.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService iservice = audioService;
	}
	
	/**
	 * Before the menu exists, the request is only recorded in refreshVisible for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshVisible = false;
		} else
			refreshVisible = true;
	}
	
	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		refreshVisible = false;
	}
	
	/**
	 * The seek bar is enabled only while the service holds this playlist. Its maximum, position
	 * and both time labels then come from the service, and a position or duration of -1 shows 0
	 * and "0:00".
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");
					seekBar.removeCallbacks(seekBarUpdater);
					if (audioService.isPlaying())
						seekBar.postDelayed(seekBarUpdater, 1000L);
				} else
					seekBar.setProgress(0);
				// A new seek listener is attached on each update, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new PlaybackSeekListener3(this));
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * The manager reads the playlist from its static current playlist, so that is set before the
	 * SAVE intent is sent.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("com.dratefen.app.azulao.Audio155431.PlaylistManager.action.SAVE",
				null, this, Audio155431_PlaylistManager.class);
		saveIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio155431_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private String buildTrackTitle(AudioItem item) {
		// Example: title "Song", album "A", year "1999" gives "Song (A, 1999)". A web link adds "
		// " plus its URI. An empty title uses the URI instead. A null item gives "". A non-empty
		// result is wrapped in listening_to.
		String text;
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasYear)
							text += ", " + year;
					} else if (hasArtist) {
						text += artist;
						if (hasYear)
							text += ", " + year;
					} else if (hasYear)
						text += year;
					text += ")";
				}
				if (item.isWebLink()) {
					if (text.length() > 0)
						text += " ";
					text += item.getUri();
				}
			} else {
				text = item.getUri();
				text = text != null && text.length() > 0 ? item.getUri() : "";
			}
		} else
			text = "";
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}
	
	private Intent createShareIntent() {
		String text = "";
		// A service track gives listening_to around its now-playing text, unless that text is
		// no_track, plus the URI for a web link. Otherwise the playlist's current item is used.
		// Empty text falls back to the app title.
		if (audioService != null && audioService.hasTrack()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0 &&
				! nowPlayingText.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlayingText);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isWebLink()) {
				if (text.length() > 0)
					text += " ";
				text += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = buildTrackTitle(playlist.getCurrentItem());
		}
		
		if (text.length() == 0)
			text = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeIndex));
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        return sharingIntent;
	}
	
}
