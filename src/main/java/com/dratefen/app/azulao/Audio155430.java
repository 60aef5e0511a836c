/*
 * A list activity that shows a fixed playlist built from resource arrays. It drives a bound
 * AudioService for playback and an AudioCacheService for downloads. In onCreate it either builds
 * the playlist at once or, when the resources need expanding, asks Audio155430_PlaylistManager to
 * load a saved copy. The playlist-manager receiver then installs the result, binds it to the list
 * and hands it to the service. onStart binds both services and registers three receivers, and
 * onStop saves, cancels, unbinds and unregisters, so service references and broadcasts are only
 * live between those two calls. Repeat and shuffle modes are stored in shared preferences and
 * copied into both the activity's playlist and the service's. Per-row context menus cover
 * ringtones, sharing, track info and cache actions, and track info runs an async fetch behind a
 * progress dialog before dialog 2 shows the fields it filled.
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

public class Audio155430 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Group ids for the per-row context menu. The item id of each entry is the row's list
     * position, and onContextItemSelected adds listOffset back to it to reach the playlist index.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Dialog id of the indeterminate "getting track info" progress dialog. onPrepareDialog starts
     * the metadata fetch for pendingItem each time this dialog is prepared, and dialog 2 later
     * shows the result.
     */
    private static final int TASK_ID = 3;
    private static final int ABOUT_ID = 0;
    /**
     * Folder given to PlaylistExpander. onPrepareDialog also uses it as the asset folder when
     * there is no playlist.
     */
    private static final String CURRENT_FILE = "Audio155430/playlist_624629_495624_155430";
    private static HomeUpHelper actionBarStyler = new HomeUpHelper();
    private static boolean firstRun = true;
    /**
     * -1 marks the theme index as not yet read. onCreate fills it from ThemeHelper, and it is then
     * used for the action bar theme and for the app title in share text.
     */
    int themeId = -1;
    private View trackInfoView;
    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * bindRequested is raised as soon as bindService is called, before any connection exists.
     * onStart skips binding while either flag is set, and onStop unbinds when either is set, so a
     * bind still in flight is undone too.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean retainingConfig;
    /**
     * Remembers a request to show the refresh spinner made while refreshItem did not yet exist.
     * onCreateOptionsMenu replays the request, and instance state carries it across recreation.
     */
    private boolean startProgressWhenReady;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Scroll state of the list. It is captured in onSaveInstanceState, picked up again in
     * onRestoreInstanceState and applied a single time in onResume, which then clears it.
     */
    private Parcelable listState;
    TextView timeCurrentView;
    private TextView timeTotalView;
    SeekBar seekBar;
    // added to list positions to get playlist indexes
    private int listOffset;
    private static final String PLAYLIST_FILE = "Audio155430_playlist.json";
    /**
     * One day in seconds. The millisecond constant is 86400 * 1000 = 86,400,000, computed in int
     * arithmetic; that is well below Integer.MAX_VALUE, so nothing overflows before the value is
     * widened to long.
     */
    private static final int PLAYLIST_MAX_CACHE_AGE_SECONDS = 86400;
    private static final long PLAYLIST_MAX_CACHE_AGE_MILLISECONDS = (PLAYLIST_MAX_CACHE_AGE_SECONDS * 1000);
    /**
     * When true, the next bindPlaylistToList call with both a playlist and a connected service may
     * start track 0, and that call clears the flag. onCreate resets it to false.
     */
    boolean pendingPlaybackSync;
    /**
     * Copy of the last text passed to setTrackTitle, kept even when the view is missing. It is
     * saved in instance state, and the receivers compare it with the no_track string before
     * blanking the title.
     */
    String statusText;
    /**
     * The action bar refresh item. It is null while the menu is not built or the item was removed,
     * and the spinner methods leave the bar alone in that case.
     */
    private MenuItem refreshItem;
    /**
     * True when the resource track list needs the playlist manager to expand it. It makes onCreate
     * load through the manager instead of building directly, and it enables saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set together with
     * playlistExpandable and carried in instance state.
     */
    private boolean needRefreshAction;
    /**
     * Holds the boolean result of bindService. A bind that returned false is therefore tried again
     * on the next onStart and is not unbound in onStop.
     */
    boolean cacheBound;
    /**
     * Cached title view. playTrack and onStop set it to null, so the next setTrackTitle looks the
     * view up again and refreshPlaybackUi takes the title from the service.
     */
    private TextView trackTitleView;
    private ImageView backgroundImage;
    /**
     * Texts shown by dialog 2. fillTrackInfo writes them, and they are saved to and restored from
     * instance state so an open info dialog keeps its content across recreation; trackInfoScrollY
     * is that dialog's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be showing. onPrepareDialog fills that dialog only when it
     * is set, and onCreate uses it to choose an allowed playlist age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate. The
     * exception is LIST_STATE, which onRestoreInstanceState reads.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_STATE = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SCROLL_TRACK_INFO_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String LIST_STATE = "listState";
    /**
     * Bound playback service. It is null until the connection delivers it and again after
     * onDestroy, and nearly every use checks it first.
     */
    AudioService audioService;
    /**
     * The activity's own playlist, which may be a different object from the service's playlist.
     * isSamePlaylist, not identity, decides whether the two describe the same list.
     */
    Playlist playlist;
    /**
     * Posts result runnables from showMetadata and onPrepareDialog onto the thread that created
     * the activity.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Item whose details are being fetched for the info dialogs. It is saved in instance state
     * while non-null, so a recreated activity treats the saved item as a pending info request.
     */
    AudioItem pendingItem;
    AudioTask currentTask;
    /**
     * Compared by hasNewMetadata. It is volatile so that a value written on another thread is seen
     * by the UI thread.
     */
    volatile String lastPageHtml;
    TrackInfoTask2 loadTask;
    /**
     * Each receiver is created and registered in onStart, then unregistered and set to null in
     * onStop. The null check in onStart keeps a receiver from being registered twice.
     */
    private Audio155430$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio155430$SetRingtoneReceiver ringtoneReceiver;
    private Audio155430$AudioServiceReceiver audioServiceReceiver;
    /**
     * These switches decide which context menu entries are added, and onContextItemSelected checks
     * them again before acting on a chosen entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Bound cache service, or null. While it is null, download and delete fall back to starting
     * the service with an intent, and isCached reports false.
     */
    AudioCacheService audioCacheService;
    boolean timeCurrentVisible = false;
    /**
     * Cache refresh started by refreshCache. onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheRefreshTask5 pendingTask;
    /**
     * Delay after which refreshPlaybackUi posts progressUpdater on the seek bar while the service
     * is playing.
     */
    private static final long SEEK_UPDATE_DELAY_MILLISECONDS = 1000L;
    private ServiceConnection audioConnection = new PlaybackServiceConnection5(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection155430(this);
    /**
     * The ticker runs BlinkVisibilityTask155430. startTimeBlink starts it for the paused state,
     * and stopTimeBlink stops it and leaves the label visible.
     */
    ProgressTicker progressTicker = new ProgressTicker(new BlinkVisibilityTask155430(this));
    Runnable progressUpdater = new ProgressUpdateTask155430(this);
    /**
     * Display rotation recorded at the end of onCreate; it stays -1 until then or if no display is
     * returned.
     */
    private int lastRotation = -1;

    /**
     * Builds the share line for one track as "Title (Artist, Album, Year)". Empty parts are left
     * out, and the brackets too when all three are empty; e.g. no album gives "Song (Band, 1999)".
     * Without a title the URI is used instead. A null item gives "".
     */
    private String describeTrack(AudioItem item) {
        String text;
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is opened only when at least one of artist, album and year is
                // present, and the parts present are joined with ", ". A title with only a year
                // gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // A web link also carries its URI after a space, so the text becomes "Song
                // (Band)", a space, and then the URI.
                if (item.isWebLink()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.getUri();
                }
            } else {
                // Without a title the URI is used alone, and with neither a title nor a URI the
                // text stays empty.
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // Non-empty text is wrapped in the listening_to string. Empty text stays "", which both
        // share paths replace with the app title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void setRingtone(int position, int type) {
        // Checks run in this order: external storage mounted, a playlist present, a valid index, a
        // track that is not a live stream, and telephony when a ringtone proper is asked for. Each
        // failure shows a long toast and stops. A track that passes all of them goes to
        // SetRingtoneService together with the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load PLAYLIST_FILE, accepting a copy no older than
        // maxAgeMillis. The playlist-manager receiver handles the PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED answer, and in the second case it expands the resources instead.
        Intent intent = new Intent("com.dratefen.app.azulao.Audio155430.PlaylistManager.action.LOAD", null, this,
                Audio155430_PlaylistManager.class);
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    void bindPlaylistToList(ListView view) {
        if (view != null) {
            // The first call creates the adapter. Later calls only swap the playlist into the
            // existing adapter, so the list keeps the same adapter object.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio155430));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll position that savePlaybackState stored under listIndex and
            // listTop. With nothing stored, the list goes to row 0 at offset 0.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // A pending sync starts track 0 when the service is idle, or when it is stopped while
            // holding a different list. Because && binds tighter than ||, an idle service starts
            // even when it holds the same list. The flag is cleared whenever this check runs,
            // whether or not playback started.
            if (pendingPlaybackSync && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle() || audioService.isStopped() && !sameList) {
                    playTrack(0);
                }
                pendingPlaybackSync = false;
            }
        }
    }

    /**
     * Fills the fields that dialog 2 shows. item must not be null. TrackMetadata.empty() is
     * compared by identity and treated like null: then only the item title and description are
     * set.
     */
    void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // A stream's song title goes in its own paragraph under the item title; item "Radio"
            // and song "Tune" give "Radio", two line separators, then "Tune".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Five lines are built: online or offline, where any non-zero status counts as online;
            // current and unique listeners; peak listeners; maximum listeners; and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on both paths, so dialog 2 hides those three rows for
        // any item filled here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    void showMetadata(AudioItem item, TrackMetadata metadata) {
        // currentTask and pendingItem are cleared first. After that, onSaveInstanceState no longer
        // saves the item and onDestroy has nothing to cancel; the display itself runs later
        // through TrackLoadTask on uiHandler.
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new TrackLoadTask(this, item, metadata));
        }
    }

    private void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            // The icon is looked up on each call, and any order other than SHUFFLE shows the off
            // icon.
            switch (playOrder) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    private void setPlaylistMode(PlayOrder playOrder, String message) {
        // The activity's list gets the new order first and is reshuffled when the order is
        // SHUFFLE.
        if (playlist != null) {
            playlist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(playOrder);
            // The service's list is reshuffled only when there is no activity list, or when
            // hasSameOrder reports that it is not in the activity list's order. A service list
            // already matching the activity list's order is left as it is.
            if (playOrder == PlayOrder.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playOrder);
        // The order is stored under PLAYLIST_MODE with commit, which writes synchronously, so the
        // next getShuffleMode call reads the new value.
        SharedPreferences sharedPreferences = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        // Menu choices pass null and stay silent, while the indicator toggle in onClick passes a
        // message that appears as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The service is updated first, then the playlist, then the icon. Last comes REPEAT_MODE
        // in preferences, which getRepeatMode reads back ahead of both objects.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service holds this activity's
        // playlist; in every other case the play button shows. When both views are found, exactly
        // one of them is visible. Both are looked up lazily and cached.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    boolean isCached(String uri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the
        // service's path for that URI. With the service unbound, a downloaded track still reads as
        // not cached, so the context menu offers download.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    boolean hasNewMetadata(String html) {
        // Null counts as not new. Any other string that differs from lastPageHtml counts as new,
        // including the first one while lastPageHtml is still null.
        return html != null && !html.equals(lastPageHtml);
    }

    void playTrack(int position) {
        if (playlist != null) {
            // The index is set on the activity's list even when the service is not connected yet,
            // so a later play can start from it.
            playlist.setCurrentIndex(position);
        }
        // Nothing is sent when the service is not connected or the adapter has no item at this
        // position.
        if ((AudioItem) getListAdapter().getItem(position) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            // Auto-play is switched off before an explicit play intent carrying TRACK_INDEX starts
            // the track.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next refreshPlaybackUi set the title from
            // the service's now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind; otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // hands the new playlist to the service, keeping the service's current track selected in it
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison runs before the isIdentical and isSamePlaylist checks below.
                Playlist.prepareComparison();
                // When the service already holds exactly the activity's current playlist, the
                // index search is skipped and only the player state is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service playing some other list keeps that list: the method returns
                    // without handing newPlaylist over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise newPlaylist is searched for that item, then for its URI, and
                    // -1 means nothing matched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that does not fit newPlaylist, such as -1, leaves newPlaylist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlayerState(audioService.getState());
            }
            // A service with no playlist at all simply receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and then reused with its text replaced, so quick messages in a
            // row change a single toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String getRingtoneTypeName(int type) {
        // Only the ringtone, notification and alarm types have a name, and any other type throws
        // IllegalArgumentException, so setRingtone must be called with one of these three.
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setTimeTotal(String text) {
        // Looked up once and cached. If the view is missing, the text is simply not shown.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    final void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    final void expandPlaylist() {
        Intent intent = new Intent("com.dratefen.app.azulao.Audio155430.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio155430_PlaylistManager.class);
        // The playlist is built without tracks; the manager fills it from the resource arrays
        // passed below. It is stored as the manager's current playlist before startService, and
        // the receiver later reads it back with getCurrentPlaylist.
        Playlist expanded = new PlaylistExpander(this)
                .setFolder(CURRENT_FILE)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
        if (expanded != null) {
            Audio155430_PlaylistManager.setCurrentPlaylist(expanded);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio155430_track_files);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio155430_track_titles);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio155430_track_descriptions);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio155430_track_types);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
            // The manager is asked to save the expanded list to PLAYLIST_FILE, so the receiver's
            // EXPANDED branch does not call savePlaylist itself.
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays up until the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // status.
            showProgressIndicator();
        } else {
            // When the builder returns null, the current playlist, possibly null, is bound as it
            // is.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindPlaylistToList(getListView());
        }
    }

    final void setTrackTitle(String text) {
        // statusText is updated even without the view, so saved state and the receivers see the
        // latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    final RepeatMode getRepeatMode() {
        // The stored preference wins, with OFF as its default. The playlist and service fallbacks
        // only apply when the preferences object is null, and RepeatMode.valueOf throws
        // IllegalArgumentException if the stored name is not a constant. With nothing stored, the
        // default name "OFF" gives OFF.
        RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    final PlayOrder getShuffleMode() {
        // Uses the same order of sources as getRepeatMode, with SEQUENTIAL as the default. A
        // stored "SHUFFLE" gives SHUFFLE whatever order the playlist object holds.
        PlayOrder playOrder = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", 0);
        if (sharedPreferences != null) {
            playOrder = PlayOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    private void savePlaybackState() {
        // The first visible row and its top edge are stored so bindPlaylistToList can put the list
        // back with setSelectionFromTop. Row 12 scrolled 30 pixels up stores listIndex 12 and
        // listTop -30, and an empty list stores top 0.
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();
        // getPreferences is this activity's private file, separate from the shared file that holds
        // the repeat and shuffle modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                // Player state and current index are written only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    final boolean isPlayingPlaylist() {
        // False without a service or a playlist. Otherwise isSamePlaylist decides, so two
        // different playlist objects can still count as the same list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    void stopTimeBlink() {
        // The label is made visible after the ticker stops because a blink may have left it
        // hidden. Before the label has been looked up, nothing happens.
        if (progressTicker != null && timeCurrentView != null) {
            progressTicker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
        // Wi-Fi-only device, reports none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private Intent createShareIntent() {
        // The service's now-playing text is preferred unless it equals no_track, and a web link's
        // URI is appended to it. Without a service track, the playlist's current item is described
        // instead, and an empty result falls back to listening_to with the app title.
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isWebLink()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeTrack(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
                ? getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeId)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    private void showProgressIndicator() {
        // Without the menu item, the request is only remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void resetSeekBar() {
        // Puts the bar at 0 and the label at "0:00". The bar is looked up again if onStop cleared
        // the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    final void hideProgressIndicator() {
        // This also clears a remembered request, so a menu built later starts without the spinner.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    final void refreshPlaybackUi() {
        // The seek bar is looked up again on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only a service holding this playlist enables the bar. Otherwise the bar is disabled
            // and its progress is left as it is.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // The service reports -1 when no position or duration is known, and both cases
                    // show as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // The updater is removed before any new post, so this method keeps at most one
                    // queued, and it is posted again only while the service plays.
                    seekBar.removeCallbacks(progressUpdater);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, SEEK_UPDATE_DELAY_MILLISECONDS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new change listener is attached on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    final void savePlaylist() {
        // The activity's playlist becomes the manager's current playlist before SAVE starts, and
        // the receiver takes no action on the PLAYLIST_SAVED answer.
        Intent intent = new Intent("com.dratefen.app.azulao.Audio155430.PlaylistManager.action.SAVE", null, this,
                Audio155430_PlaylistManager.class);
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio155430_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void startTimeBlink() {
        if (progressTicker != null) {
            progressTicker.start();
        }
    }

    void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    static boolean updatePlaybackControls() {
        return firstRun;
    }

    /**
     * Handed to AudioService.setAutoPlay when the service connects: a track still preparing waits.
     */
    static boolean getAutoPlay() {
        return false;
    }

    /**
     * Brings the cache entries of this playlist in line with the player; onStop cancels it.
     */
    void refreshCache() {
        pendingTask = new CacheRefreshTask5();
        pendingTask.activity = this;
        pendingTask.execute();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.audio_list);

        // The music controls are inflated from a stub, and the stub is hidden if inflating gives
        // no view. A title colour that cannot be parsed throws IllegalArgumentException, and the
        // default colour stays.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();

            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) controlsView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // keep the default color
                    }
                }
            }
        }

        // The activity itself is the click listener for the transport buttons and the two mode
        // boxes, and onClick dispatches on the view id.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton stop = (ImageButton) findViewById(R.id.stop);
        if (stop != null) {
            stop.setOnClickListener(this);
        }

        View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicatorBox != null) {
            shuffleIndicatorBox.setOnClickListener(this);
        }

        View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicatorBox != null) {
            repeatIndicatorBox.setOnClickListener(this);
        }

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeIndex(this);
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ThemeHelper.setupActionBar(bar, false, actionBarStyler.shouldUseHomeAsUp(this, "list"));
            ThemeHelper.applyTheme(this, bar, themeId);
        }

        ListView lv = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(lv);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio155430_background_image);
        }

        View background = findViewById(R.id.background_frosting);
        if (background != null) {
            background.setBackgroundColor(0x7F333333);
        }

        boolean trackInfoPending;
        // Info dialog fields and flags come back from saved state. trackInfoPending is true when
        // an item was being fetched or the info dialog was open.
        if (state != null) {
            showingTrackInfo = state.getBoolean(SHOWING_TRACK_INFO);
            lastPageHtml = state.getString(LAST_BAD7_STATE);
            String debugState = "got mLastBad7Html: " + lastPageHtml;
            pendingItem = (AudioItem) state.getParcelable(GETTING_TRACK_INFO);
            trackInfoPending = pendingItem != null ? true : showingTrackInfo;

            trackInfoTitle = state.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(SCROLL_TRACK_INFO_Y, 0);

            statusText = state.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = state.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = state.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = state.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        pendingPlaybackSync = false;

        // While the manager is busy, the playlist is left to arrive through the manager receiver.
        // Otherwise an expandable list is loaded through the manager, and a plain one is built
        // here and bound at once.
        if (!Audio155430_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio155430_track_types, R.array.Audio155430_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The allowed age is one day normally and 0 while an info dialog is showing or
                // pending.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? PLAYLIST_MAX_CACHE_AGE_MILLISECONDS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                playlist = new PlaylistExpander(this)
                        .setFolder(CURRENT_FILE)
                        .setTracks(this, R.array.Audio155430_track_files, R.array.Audio155430_track_titles, R.array.Audio155430_track_descriptions, R.array.Audio155430_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                bindPlaylistToList(lv);
            }
        } else {
            // On a fresh start while the manager is busy, both flags are computed again because
            // there is no saved state to read them from; with saved state they were restored
            // above.
            if (state == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio155430_track_types, R.array.Audio155430_track_files);
            }

            // The spinner is shown only for an expansion; a load that is still running shows none.
            if (Audio155430_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        AppInitializer.init(this);

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        // Read on every start so that a changed preference takes effect.
        streamType = PodcastPreferences.getStreamType(this);

        //start audio service in case it's not running
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dratefen.app.azulao.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the same value the play button sends.
            intent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each filter lists exactly the actions its receiver tests, in the default category.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.broadcast.STATE_CHANGED");
            filter.addAction("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dratefen.app.azulao.broadcast.POSITION_CHANGED");
            filter.addAction("com.dratefen.app.azulao.broadcast.TRACK_CHANGED");
            filter.addAction("com.dratefen.app.azulao.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio155430$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio155430$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.Audio155430.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dratefen.app.azulao.Audio155430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dratefen.app.azulao.Audio155430.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dratefen.app.azulao.Audio155430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dratefen.app.azulao.Audio155430.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio155430$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is not connected yet, this only disables the seek bar.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The saved list state is applied once, after the list content is in place, and then
        // dropped.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Only the list state is taken here; onCreate reads the rest, and onResume applies this
        // part.
        listState = state.getParcelable(LIST_STATE);
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        // The scroll position and playback state are stored on every pause, and retainingConfig is
        // cleared.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the mark
        // again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        listState = getListView().onSaveInstanceState();
        state.putParcelable(LIST_STATE, listState);

        // pendingItem is stored only while a fetch is pending, and onCreate reads a stored item as
        // an info request to resume.
        if (pendingItem != null) {
            state.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        state.putString(LAST_BAD7_STATE, lastPageHtml);
        state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the info dialog shows.
        // Otherwise no offset is stored, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt(SCROLL_TRACK_INFO_Y, trackInfoScrollY);
            }
        }

        state.putString(TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio155430_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // A bind still pending is undone as well, and both flags are reset so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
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

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The view fields are cleared so the next start looks them up again, and the spinner is
        // taken off.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
        ActivityHooks.onStop(this);
    }

    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();

        AudioService unboundService = audioService;

        // A running metadata fetch is cancelled, and the fetch item and service reference are
        // dropped.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        // Both the image and the background drawable are cleared, releasing the view's references
        // to the loaded picture.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. A saved EXPANDED status expands the
        // resources again, SAVED reloads the file with the one-day age, and any other status does
        // nothing.
        if (playlistExpandable) {
            ActivityHooks.onRestart();

            PlaylistStatus savedStatus = Audio155430_PlaylistManager.readSavedStatus(this);
            if (savedStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (savedStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_CACHE_AGE_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share intent is built here, at menu creation, from the track current at that moment;
        // with sharing off, the share item is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.a("share_history.xml");
                    shareProvider.a(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier is shown now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgressIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                PlayOrder playOrder = getShuffleMode();
                // The entry matching the stored mode is checked each time the menu is prepared.
                // Any order other than SEQUENTIAL checks the "on" entry, and an unknown repeat
                // mode checks "off".
                MenuItem mode = submenu.findItem(playOrder == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                int mode = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        mode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;
                    default:
                        mode = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = submenu.findItem(mode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While result stays false, the item is passed on to ThemeHelper and then to the
        // superclass. The shuffle entries leave it false, so they go on to those handlers as well.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.refresh:
                // Refresh stores the scroll position first, then expands the resources again,
                // which shows the spinner.
                savePlaybackState();
                expandPlaylist();
                result = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices act only when a playlist exists; otherwise the item goes on to
                // the other handlers.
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
                result = true;
                if (playlist != null) {
                    AudioService service = audioService;
                    // The selected row is the playlist index minus listOffset. The break leaves
                    // the switch before the toast, so the toast shows only when the service holds
                    // no valid current track of this playlist.
                    if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            default:
                break;
        }

        if (!result && !ThemeHelper.handleOptionsItem(this, item) && !super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row position plus listOffset gives the playlist index. With an offset of 0, row 3 plays
        // index 3, and a negative result is ignored.
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu item id stays the raw row position, and onContextItemSelected adds listOffset
        // to it again.
        int position = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }

            // A remote track can be downloaded into the cache, and deleted from it once there.
            if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
                // Group 19 deletes the cached file and group 12 downloads it, matching the cases
                // in onContextItemSelected.
                if (isCached(item.getUri())) {
                    menu.add(19, info.position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();

        // An item id of -1 goes to the superclass. Every handled group returns true, and an
        // unknown group also goes to the superclass.
        if (itemId != -1) {
            int position = listOffset + itemId;

            switch (item.getGroupId()) {
                // The enabled flags are checked again here, not only when the menu is built.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            // The share text follows the same rule as createShareIntent: an empty
                            // description falls back to listening_to with the app title.
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeId)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // pendingItem is set before showDialog so that onPrepareDialog for
                            // TASK_ID finds the item to fetch.
                            pendingItem = audioItem;
                            showDialog(TASK_ID);
                        }
                    }
                    break;
                // Groups 11 and 12 download a cacheable, non-live track: 11 passes true where the
                // intent path sends AUTOPLAY true, and 12 passes false. With the cache service
                // unbound, a DOWNLOAD intent starts the service instead.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", audioItem.getUri());
                                cacheIntent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", audioItem.getUri());
                                cacheIntent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling is done only through a bound cache service; there is no intent
                // fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track at this position.
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                // Groups 16 and 17 pause or stop only when this position is the current track of
                // this playlist in the service.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Group 18 rewinds. For the playing track it seeks the service to 0 and also
                // zeroes the cached progress; for another track only the cached progress is
                // zeroed. Rows are redrawn when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, through the bound service or else through a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.getUri());
                            } else {
                                Intent cacheIntent = new Intent("com.dratefen.app.azulao.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", audioItem.getUri());
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands the activity's playlist to the service and plays its current
                    // index; without a playlist, index 0 is sent.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // Prev and next move the service when it holds this list. Otherwise only the
                    // activity's index moves and the rows redraw, without anything playing.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        TrackAdvance advanceType = TrackAdvance.MANUAL;
                        playlist.advance(advanceType);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle_box:
                    // Shuffle toggles between the two orders, and the toast names the new state.
                    if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                        setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat_box:
                    RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
                    // toast for each step.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            // Id 0 is the about dialog; unknown ids go to the superclass.
            case ABOUT_ID:
                result = AboutDialogFactory.createAboutDialog(this);
                break;
            case 2:
                // The inflated info view is kept in trackInfoView so that onPrepareDialog can fill
                // it and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DismissOnClickListener155430(this))
                        .setOnCancelListener(new DismissOnCancelListener155430(this))
                        .create();
                break;
            case TASK_ID:
                // The progress dialog's cancel listener handles the user backing out of a fetch
                // that is still running.
                ProgressDialog pd = new ProgressDialog(this);
                result = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new CancelTrackLoadListener155430(this));
                break;
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TASK_ID: {
                // pendingItem is read once. With no item, TrackInfoErrorTask155430 is posted
                // instead of starting a fetch.
                AudioItem itemCopy = pendingItem;
                if (itemCopy != null) {
                    if (itemCopy.getType().isLiveStream()) {
                        // A live stream's URI is passed to hasNewMetadata and compared with
                        // lastPageHtml. When the two differ, an HtmlFetcher starts on that URI and
                        // reports to PlaybackErrorCallback155430.
                        if (hasNewMetadata(itemCopy.getUri())) {
                            pendingItem = itemCopy;
                            PlaybackErrorCallback155430 callback = new PlaybackErrorCallback155430(this, itemCopy);

                            HtmlFetcher fetcher = new HtmlFetcher(callback);
                            currentTask = fetcher;
                            String[] urls = {itemCopy.getUri()};
                            fetcher.execute(urls);
                        } else {
                            // the page hasn't changed, so reuse it
                            showMetadata(itemCopy, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = itemCopy;
                        TrackInfoCallback155430 callback = new TrackInfoCallback155430(this, itemCopy);

                        // Asset tracks open a descriptor at folder/uri, so folder F and URI t.mp3
                        // give F/t.mp3. An empty folder leaves the URI alone, and with no playlist
                        // CURRENT_FILE is used as the folder.
                        if (itemCopy.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            currentTask = assetTask;

                            try {
                                String fromUri = itemCopy.getUri();
                                String playlistFolder = playlist != null ? playlist.getFolder() : CURRENT_FILE;
                                String assetPath = playlistFolder != null && !"".equals(playlistFolder)
                                        ? playlistFolder + "/" + fromUri : fromUri;
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException ie) {
                                ie.printStackTrace();
                                currentTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoRunnable155430(this, itemCopy));
                                }
                            }
                        } else {
                            // Other tracks have their details read from their URI by
                            // LocalMetadataTask.
                            LocalMetadataTask localTask = new LocalMetadataTask(callback);
                            currentTask = localTask;

                            localTask.execute(new String[]{itemCopy.getUri()});
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorTask155430(this));
                }

                break;
            }
            case 2:
                // Filled only while showingTrackInfo is set and the view has been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    boolean valid;

                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A missing or empty title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream details and description all follow one pattern:
                    // non-empty text shows the heading, the divider line and the text, while null
                    // or empty text hides all three.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        valid = false;
                    } else {
                        valid = true;
                    }

                    if (valid) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        valid = false;
                    } else {
                        valid = true;
                    }

                    if (valid) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        valid = false;
                    } else {
                        valid = true;
                    }

                    if (valid) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        valid = false;
                    } else {
                        valid = true;
                    }

                    if (valid) {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        valid = false;
                    } else {
                        valid = true;
                    }

                    if (valid) {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a task posted to the scroll
                            // view, so it runs after this pass has set the text.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new ScrollToOffsetTask155430(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The hook runs before the superclass handles the back press.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

}
