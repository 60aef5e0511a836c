/*
 * Shows one playlist in a list with transport buttons, a seek bar and shuffle and repeat
 * indicators, and drives playback through AudioService. onStart binds AudioService and
 * AudioCacheService and registers three receivers; onStop undoes each of these, and commands go to
 * the service as intents while its broadcasts come back through the receivers. The playlist is
 * either built straight from resource arrays or loaded, expanded and saved by
 * Audio155440_PlaylistManager, which passes it through a static field and announces results to
 * PlaylistManagerReceiver. Shuffle and repeat live in the shared preferences file
 * com.dratefen.app.azulao.AudioActivity and are pushed to both the local and the service playlist.
 * Track info runs from the context menu through a progress dialog and a metadata task to
 * showTrackInfo.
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
import android.content.res.Resources;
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

public class Audio155440 extends SherlockListActivity implements
        View.OnClickListener
{
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DLG_ABOUT_ID = 0;
    private static final int DLG_TRACK_INFO_ID = 2;
    private static final int DLG_PROGRESS_ID = 3;

    /**
     * Reported by refreshStatusText; this class never reassigns it, so it stays true.
     */
    private static boolean initialized = true;
    /**
     * Shared by all instances; onCreate asks it whether the action bar uses home-as-up for the
     * "list" screen.
     */
    private static HomeUpHelper themeHelper = new HomeUpHelper();
    private boolean alarmAllowed = true;
    /**
     * The refresh action item, found in onCreateOptionsMenu only when refreshNeeded; it is null
     * otherwise, and the progress methods then only record a pending request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Built on the thread that creates the activity, so runnables posted by the metadata paths run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cache sync task started by syncCache; onStop cancels and clears it.
     */
    private CacheSyncTaskCopy trackInfoTask;
    /**
     * Inflated once in onCreateDialog for the track info dialog, filled in onPrepareDialog, and
     * read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so none is registered twice.
     */
    private Audio155440$PlaylistManagerReceiver playlistReceiver;
    private Audio155440$AudioServiceReceiver audioServiceReceiver;
    private Audio155440$SetRingtoneReceiver ringtoneReceiver;
    /**
     * Posted on the seek bar one second ahead by updateSeekBar while the service is playing.
     */
    Runnable progressRunnable = new ProgressUpdater155440(this);
    /**
     * The activity's own playlist; isSamePlaylist against the service's playlist decides whether
     * the controls act on the service or only on this list.
     */
    Playlist playlist;
    /**
     * Checked together with bindRequested in onStart, playTrack and onStop; onStop clears both
     * after unbinding.
     */
    boolean serviceBound = false;
        private ServiceConnection serviceConnection =
                new PlaybackConnection155440(this);
    private ServiceConnection cacheServiceConnection =
            new CacheServiceConnection9(this);
    /**
     * Runs the blink while playback is paused; stopProgressBlink stops it and makes the current
     * time visible again.
     */
    ProgressTicker progressTimer = new ProgressTicker(new BlinkRunnable3(this));
    /**
     * Last text passed to setTrackTitle, kept in the instance state and compared with the no-track
     * string by the receiver.
     */
    String statusText;
    private ImageButton playButton, pauseButton;
    /**
     * Set when a spinner is requested before the refresh item exists; onCreateOptionsMenu shows
     * the spinner and clears the flag.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; true when the playlist is built from the
     * resource arrays through the manager.
     */
    private boolean refreshNeeded;
    /**
     * Whether Playlist.isExpandable reports the resource arrays as needing the manager; onRestart
     * and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    SeekBar seekBar;
    private TextView timeTotalView;
    TextView timeCurrentView;
    /**
     * Offset from list position to playlist index; this class assigns no value, so it is 0 and
     * positions equal indexes.
     */
    private int groupOffset;
    /**
     * -1 means the theme has not been read; onCreate fills it from ThemeHelper.
     */
    int themeIndex = -1;
    /**
     * These flags start true and are never changed here; onCreateContextMenu and
     * onContextItemSelected both check them.
     */
    private boolean shuffleMenuAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private ImageView backgroundImage;
    private boolean shareAllowed = true;
    private TextView trackTitleView;
    /**
     * One toast is reused, so a new message replaces the text of the one on screen rather than
     * queuing behind it.
     */
    private Toast statusToast = null;
    /**
     * True between onRetainNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Set when bindService is called, so onStop unbinds even if the connection has not reported
     * yet.
     */
    private boolean bindRequested = false;
    boolean blinkVisible = false;
    private StreamType streamType = StreamType.STREAM;
    private int displayRotation = -1;
    /**
     * List scroll state from onSaveInstanceState, applied once in onResume and then cleared.
     */
    private Parcelable listState;
    /**
     * Whether the track info dialog is open; saved and restored across recreation along with the
     * trackInfo text fields.
     */
    boolean showingTrackInfo;
    /**
     * Text shown in the track info dialog, filled by setTrackInfo and saved in the instance state;
     * an empty or null field hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * volatile so a value written on one thread is seen by hasNewHtml on another.
     */
    volatile String lastHtml;
    /**
     * Bound playback service, or null; onDestroy clears it and the code here checks it before
     * calling it.
     */
    AudioService audioService;
    /**
     * Result of bindService for the cache service; onStop unbinds only when it is true.
     */
    boolean cacheBound;
    AudioCacheService audioCacheService;
    TrackInfoTask2 trackInfoLoader;
    /**
     * Item whose info is being fetched; set by context group 6, read by onPrepareDialog and saved
     * as GettingTrackInfo.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; showTrackInfo clears it and onDestroy cancels it.
     */
    AudioTask metadataTask;
    /**
     * When set, the next refreshList with the service bound may start track 0, then clears it;
     * onCreate sets it false.
     */
    boolean needsListRestore;
    
    /**
     * Builds the share text for one item. A non-empty title gets the non-empty fields of artist,
     * album and year in parentheses, joined by ", ", then the URI when the item has a link.
     * Without a title, the URI alone is used. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". A null item, or one with neither title nor URI, yields
     * "".
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        
        if (item != null) {
            String title = item.getTitle();
            
            if ((title != null) && (title.length() > 0)) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    
                    if (haveArtist) {
                        title = title + artist;
                        
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    
                    title = title + ")";
                }
                
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    
                    title = title + item.getUri();
                }
                
                result = title;
            } else {
                String description = item.getUri();
                
                if ((description != null) && (description.length() > 0)) {
                    result = item.getUri();
                }
            }
        }
        
        // An empty result is returned as is, so the callers fall back to the app title.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }
    
    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, then the track
     * type, and each failure shows its own toast. The work goes to SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type as extras.
     */
    private void setRingtone(final int trackPosition, final int type) {
        String storageState = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackPosition) ?
                        playlist.getItem(trackPosition) : null);
                
                if (item != null) {
                    // Live streams are refused for every sound type; the toast names the requested
                    // kind through ringtoneTypeName.
                    if (item.getType().isLiveStream()) {
                        String msg = getString(
                                R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type));
                        
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        // hasTelephony also returns true when no TelephonyManager exists, so only
                        // a device reporting PHONE_TYPE_NONE counts as a tablet, and there only
                        // TYPE_RINGTONE is refused.
                        boolean isTablet = !hasTelephony();
                        
                        if (!isTablet || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            
                            intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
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
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type));
            
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Asks the manager service to load Audio155440_playlist.json, passing minimumAge as the
     * MAX_AGE_MILLISECS extra; callers pass 0 or 86,400,000 (one day). The receiver registered in
     * onStart listens for the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED actions.
     */
    private void loadPlaylist(long minimumAge) {
        Intent svc = new Intent(
                "com.dratefen.app.azulao.Audio155440.PlaylistManager.action.LOAD", null, this,
                Audio155440_PlaylistManager.class);
        
        svc.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
            "Audio155440_playlist.json");
        svc.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS",
                minimumAge);
        startService(svc);
    }
    
    /**
     * The first call creates the adapter and later calls swap its playlist, so the list view is
     * kept. The scroll position saved by savePlaybackState is restored afterwards, and a null list
     * skips everything.
     */
    void refreshList(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        playlist, R.layout.audio_list_row_audio155440);
                
                setListAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)
                        getListAdapter();
                
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            
            int listIndex, listTop;
            // Values come from the activity-private preferences written by savePlaybackState; with
            // nothing saved the list goes to row 0 at offset 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            
            // Track 0 starts only if the service is idle, or stopped on another playlist; a
            // service on this playlist keeps its track.
            if (needsListRestore && (playlist != null) &&
                    (audioService != null)) {
                boolean playingThisPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                
                if (audioService.isIdle() ||
                        (audioService.isStopped() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                
                needsListRestore = false;
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Clears the task and pending item first, so onSaveInstanceState no longer stores
     * GettingTrackInfo, then posts ShowTrackRunnable2 to the handler's thread.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new ShowTrackRunnable2(this, item, metadata));
        }
    }
    
    void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // TrackMetadata.empty() is compared by reference, so only that exact instance takes the
        // plain-title branch.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            
            // Example: item title "Radio X" and song title "Song" give "Radio X", two line
            // separators, then "Song".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator
                        + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            
            // One line each: online or offline (status 0 is offline), current and unique
            // listeners, peak listeners, maximum listeners, and bitrate, joined by the platform
            // line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()),
                    Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        
        // Artist, album and year are always cleared here, so their dialog sections stay hidden;
        // only the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }
    
    /**
     * True only with the cache service bound and a non-empty URI whose cache file path exists on
     * disk.
     */
    boolean isCached(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }
    
    /**
     * Any order other than SHUFFLE shows the off icon, because the default case falls into
     * SEQUENTIAL.
     */
    private void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView shuffleIndicator;
        shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            Resources resources = getResources();
            
            switch (playOrder) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            resources.getDrawable(
                                    R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(
                            resources.getDrawable(
                                    R.drawable.ic_indicator_shuffle_on));
                    break;
            }
        }
    }
    
    /**
     * The local playlist is reordered first, so the service's hasSameOrder check below sees the
     * new shuffle. The mode is then stored under PLAYLIST_MODE for getPlaylistMode, and a
     * non-empty message is toasted; the menu paths pass null and show no toast.
     */
    private void setPlaylistMode(PlayOrder mode, final String message) {
        if (playlist != null) {
            playlist.setPlayOrder(mode);
            
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = ((audioService != null) ?
                                    audioService.getPlaylist() : null);
        
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(mode);
            
            if (mode == PlayOrder.SHUFFLE) {
                // The service playlist keeps its order when it already has the local shuffled order.
                // Otherwise it shuffles on its own, and the two orders can then differ.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(mode);
        
        SharedPreferences prefs =
                getSharedPreferences("com.dratefen.app.azulao.AudioActivity",
                MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    /**
     * Any mode other than ONE_TRACK or ALL_TRACKS shows the off icon.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator;
        
        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Resources resources = getResources();
            
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(
                            resources.getDrawable(
                                    R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            resources.getDrawable(
                                    R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                    resources.getDrawable(
                    R.drawable.ic_indicator_repeat_all));
                    break;
            }
        }
    }
    
    /**
     * Both icons follow the stored preferences rather than the playlist objects.
     */
    void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    static boolean refreshStatusText() {
        return initialized;
    }
    
    /**
     * Handed to AudioService.setAutoPlay when the service connects: a track still preparing waits.
     */
    static boolean isAutoPlay() {
        return false;
    }

    /**
     * Brings the cache entries of this playlist in line with the player; onStop cancels it.
     */
    void syncCache() {
        trackInfoTask = new CacheSyncTaskCopy();
        trackInfoTask.activity = this;
        trackInfoTask.execute();
    }
    
    /**
     * Unlike setPlaylistMode, the service receives the mode directly rather than through its
     * playlist. It is stored under REPEAT_MODE and a non-empty message is toasted.
     */
    private void setRepeatMode(RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        
        updateRepeatIndicator(mode);
        
        SharedPreferences prefs =
                getSharedPreferences("com.dratefen.app.azulao.AudioActivity",
                MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }
    
    /**
     * Pause shows only when the player is busy and on this playlist; otherwise play shows. The two
     * buttons are always opposite, and each is looked up lazily.
     */
    void updatePlayPauseButtons(boolean playerBusy) {
        boolean showPause = playerBusy && isPlayingThisPlaylist();
        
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
    
    /**
     * True only for a non-null string different from lastHtml: with lastHtml null, "x" gives true,
     * and once lastHtml is "x", "x" gives false.
     */
    boolean hasNewHtml(String s) {
        boolean result = (s != null) && !s.equals(lastHtml);
        
        return result;
    }
    
    /**
     * Marks the position as current, hands the whole playlist to the service and starts it with
     * only the index as an extra.
     */
    void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        
        // The track is read from the adapter at the same position, so refreshList must have set
        // the adapter first.
        AudioItem track = (AudioItem) getListAdapter().getItem(position);
        
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            // Auto-play is turned off before the play intent.
            audioService.setAutoPlay(false);
            
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            
            playIntent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes the next updateSeekBar read the service's
            // now-playing text, which it does only while this view is null.
            trackTitleView = null;
            
            // bindRequested makes onStop unbind even if the connection has not arrived; when
            // already bound, the seek bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    
    // Carries the service's current track and state over to the new playlist
    void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            
            if (servicePlaylist != null) {
                // Called once before the isIdentical and isSamePlaylist comparisons below.
                Playlist.prepareComparison();
                
                // When the service already holds exactly the current local playlist, the index
                // search is skipped and only the player state is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A different playlist in the service is left alone: the method returns
                    // without handing over newPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    
                    int pos = servicePlaylist.getCurrentIndex();
                    
                    // The service's index is trusted only if its item there matches the service's
                    // current item. Example: index 3 holds another item, the current item is found
                    // at 5 in newPlaylist, so 5 becomes current; if neither item nor URI is found,
                    // pos stays -1 and the index is not changed.
                    if ((pos == -1) ||
                            !AudioItem.isSame(servicePlaylist.getItem(pos),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        
                        if (item != null) {
                            pos = newPlaylist.indexOf(item);
                            
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                
                newPlaylist.setPlayerState(audioService.getState());
            }
            
            // Also reached when the service has no playlist, which then adopts newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }
    
    /**
     * Null or empty messages are skipped; the single toast is made on first use and then only has
     * its text replaced.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }
    
    /**
     * The playlist goes to the manager through its static setPlaylist before the SAVE intent is
     * started; only the file name travels in the intent.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.dratefen.app.azulao.Audio155440.PlaylistManager.action.SAVE", null, this,
                Audio155440_PlaylistManager.class);
        
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
                "Audio155440_playlist.json");
        Audio155440_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }
    
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    
                    // Play resumes at the local current index, or index 0 without a playlist; the
                    // player type extra is 0 as in onStart.
                    playIntent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service;
                // otherwise only the local current index moves and the rows are redrawn, with
                // nothing played.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(TrackAdvance.MANUAL);
                    
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // The shuffle box toggles between the two orders and toasts the new state.
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(
                            R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(
                            R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();
                
                // Each tap moves repeat one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS back to OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(
                                R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(
                                R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(
                                R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Looks up the current time view on first use; with no such view in the layout the call does
     * nothing.
     */
    final void setCurrentTime(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }
    
    /**
     * Acts only once the time view has been found, and makes it visible so a blink stopped
     * mid-cycle cannot leave it hidden.
     */
    void stopProgressBlink() {
        if ((progressTimer != null) && (timeCurrentView != null)) {
            progressTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    void startProgressBlink() {
        if (progressTimer != null) {
            progressTimer.start();
        }
    }
    
    /**
     * The seek bar is looked up if missing, then set to 0 along with the "0:00" time.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        
        setCurrentTime("0:00");
    }
    
    /**
     * Before onCreateOptionsMenu has found the refresh item, the request is only stored in
     * progressPending, which that method replays.
     */
    private void showPlaylistProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
    
    /**
     * Clearing the action view restores the plain refresh icon; the pending flag is dropped either
     * way.
     */
    final void hidePlaylistProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        
        progressPending = false;
    }
    
    /**
     * Item ids are list positions, and the group id selects the action. Groups 1 to 4, 6, 12 and
     * 19 come from onCreateContextMenu. An id of -1, or an unknown group, goes to super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        int pos = item.getItemId();
        
        if (pos != -1) {
            // Menu item ids are list positions relative to the group offset
            pos += groupOffset;
            
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the three sound types, each behind the same allowed flag that
                // onCreateContextMenu checks.
                case 1:
                    if (ringtoneAllowed) {
                        setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        setRingtone(pos, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                // Shares the track through ACTION_SEND; when describeTrack yields nothing, the app
                // title is used in the listening-to text.
                case 4:
                {
                    Intent intent = null;
                    
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem clickedItem = playlist.getItem(pos);
                            
                            if (clickedItem != null) {
                                String msg = describeTrack(clickedItem);
                                
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            ThemeHelper.getAppTitle(this, themeIndex));
                                }
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Only records the item and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog, which reads pendingItem.
                case 6:
                    if (playlist != null) {
                        final AudioItem clickedItem = playlist.getItem(pos);
                        
                        if (clickedItem != null) {
                            pendingItem = clickedItem;
                            showDialog(DLG_PROGRESS_ID);
                        }
                    }
                    break;
                // Groups 11 and 12 differ only in autoplay, passed as the third download argument
                // or as the AUTOPLAY extra. Live streams and items that are not cacheable are
                // skipped, and without a bound cache service the request goes out as a DOWNLOAD
                // intent.
                case 11:
                {
                    if (playlist != null) {
                        AudioItem clickedItem =
                                playlist.getItem(pos);
                        
                        if ((clickedItem != null) &&
                                clickedItem.isCacheable() &&
                                !clickedItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        clickedItem.getUri(), false, true);
                            } else {
                                Intent svc = new Intent(
                                        "com.dratefen.app.azulao.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                
                                svc.putExtra("com.dratefen.app.azulao.extra.FROM_URI",
                                        clickedItem.getUri());
                                svc.putExtra(
                                        "com.dratefen.app.azulao.extra.AUTOPLAY",
                                        true);
                                startService(svc);
                            }
                        }
                    }
                    
                    break;
                }
                case 12:
                {
                    if (playlist != null) {
                        AudioItem clickedItem =
                                playlist.getItem(pos);
                        
                        if ((clickedItem != null) &&
                                clickedItem.isCacheable() &&
                                !clickedItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        clickedItem.getUri(), false, false);
                            } else {
                                Intent svc = new Intent(
                                        "com.dratefen.app.azulao.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                
                                svc.putExtra("com.dratefen.app.azulao.extra.FROM_URI",
                                        clickedItem.getUri());
                                svc.putExtra(
                                        "com.dratefen.app.azulao.extra.AUTOPLAY",
                                        false);
                                startService(svc);
                            }
                        }
                    }
                    
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem clickedItem = playlist.getItem(pos);
                        
                        if (clickedItem != null) {
                            audioCacheService.cancelDownload(
                                    clickedItem.getUri());
                        }
                    }
                    
                    break;
                // Both groups start the track at pos, through the same path as a list tap.
                case 14:
                case 15:
                {
                    playTrack(pos);
                    break;
                }
                // Groups 16 and 17 pause or stop only when pos is the current index of the
                // playlist the service is playing; on any other track nothing happens.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        boolean playingThisPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingThisTrack =
                                playlist.isCurrentIndex(pos);
                        
                        if (playingThisPlaylist && playingThisTrack) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            
                            Intent playIntent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            
                            startService(playIntent);
                        }
                    }
                    
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean playingThisPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingThisTrack =
                                playlist.isCurrentIndex(pos);
                        
                        if (playingThisPlaylist && playingThisTrack) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            
                            startService(stopIntent);
                        }
                    }
                    
                    break;
                // Restarts a track: the playing track also seeks to 0 in the service, and with the
                // cache service bound the stored progress for that URI is reset to 0. Rows are
                // redrawn only when one of these happened.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean playingThisPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingThisTrack =
                                playlist.isCurrentIndex(pos);
                        boolean listNeedsRefresh = false;
                        
                        if (playingThisPlaylist && playingThisTrack) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            listNeedsRefresh = true;
                            
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUriAt(pos),
                                    0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUriAt(pos),
                                    0);
                            listNeedsRefresh = true;
                        }
                        
                        if (listNeedsRefresh) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    
                    break;
                // Deletes the cached copy, through the bound service or else a DELETE intent with
                // the item's URI.
                case 19:
                    if (playlist != null) {
                        AudioItem clickedItem =
                                playlist.getItem(pos);
                        
                        if (clickedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(clickedItem.getUri());
                            } else {
                                Intent svc = new Intent(
                                        "com.dratefen.app.azulao.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                
                                svc.putExtra("com.dratefen.app.azulao.extra.FROM_URI",
                                        clickedItem.getUri());
                                startService(svc);
                            }
                        }
                    }
                    
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        
        return result;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        // The controls come from a ViewStub; NO_ID (-1) as inflated id lets the inflated layout
        // keep its own root id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            
            View inflated = stub.inflate();
            
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView)inflated.findViewById(R.id.track_title);
                
                if (titleView != null) {
                    try {
                        // A colour string the parser rejects leaves the title at its layout
                        // colour.
                        titleView.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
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
        
        ImageButton image = (ImageButton) findViewById(R.id.prev);
        
        if (image != null) {
            image.setOnClickListener(this);
        }
        
        image = (ImageButton) findViewById(R.id.next);
        
        if (image != null) {
            image.setOnClickListener(this);
        }
        
        image = (ImageButton) findViewById(R.id.stop);
        
        if (image != null) {
            image.setOnClickListener(this);
        }
        
        View box = findViewById(R.id.indicator_shuffle_box);
        
        if (box != null) {
            box.setOnClickListener(this);
        }
        
        box = findViewById(R.id.indicator_repeat_box);
        
        if (box != null) {
            box.setOnClickListener(this);
        }
        
        // The theme is read only on first creation, while themeIndex is still -1.
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeIndex(this);
        }
        
        ActionBar actionBar = getSupportActionBar();
        
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeIndex);
        }
        
        boolean trackInfoPending = false;
        ListView listView = getListView();
        
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio155440_background_image);
        }
        
        View frosting = findViewById(R.id.background_frosting);
        
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }
        
        // Restores what onSaveInstanceState wrote, under the same keys; trackInfoPending is true
        // when a fetch was under way or the dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            
            String msg = "got mLastBad7Html: " + lastHtml;
            
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = (pendingItem != null) || showingTrackInfo;
            
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            progressPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        needsListRestore = false;
        
        // When the manager is idle, an expandable playlist is loaded through it and any other
        // playlist is built here from the resource arrays and shown at once.
        if (!Audio155440_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio155440_track_types,
                    R.array.Audio155440_track_files);
            
            if (playlistExpandable) {
                refreshNeeded = true;
                
                // With track info open or pending the age passed is 0, otherwise 24 * 60 * 60 *
                // 1000 = 86,400,000 ms, one day.
                long minimumAge = (showingTrackInfo || trackInfoPending) ?
                        0 : (24 * 60 * 60 * 1000);
                
                loadPlaylist(minimumAge);
            } else {
                playlist = new PlaylistExpander(this).setFolder("Audio155440/playlist_624629_495624_155440").setTracks(
                        this,
                        R.array.Audio155440_track_files,
                        R.array.Audio155440_track_titles,
                        R.array.Audio155440_track_descriptions,
                        R.array.Audio155440_track_types).
                        setLoadMode(PlaylistLoadMode.AUTOMATIC).
                        setPlayOrder(getPlaylistMode()).
                        setRepeatMode(getRepeatMode()).
                        setOwner(getClass().getName()).build();
                refreshList(listView);
            }
        } else {
            // While the manager is still busy, nothing is loaded; a fresh start recomputes whether
            // the refresh item is needed, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio155440_track_types,
                        R.array.Audio155440_track_files);
                refreshNeeded = playlistExpandable;
            }
            
            if (Audio155440_PlaylistManager.isExpanding(this)) {
                showPlaylistProgress();
            }
        }
        
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        AppInitializer.init(this);
        
        // The display rotation at creation time is stored in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The clicked row position plus groupOffset gives the playlist index; an invalid index
        // gives an empty menu.
        int pos = info.position + groupOffset;
        
        if ((playlist != null) && playlist.isValidIndex(pos)) {
            AudioItem clickedItem = playlist.getItem(pos);
            
            if (clickedItem != null) {
                String header = clickedItem.getTitle();
                
                menu.setHeaderTitle(header);
                // Every item uses the row position as its id and the group as the action, matching
                // the switch in onContextItemSelected.
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry also needs telephony; notification and alarm need only their
            // flags.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            
            if (notificationAllowed) {
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmAllowed) {
                menu.add(3, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareAllowed) {
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
            
            // A remote track can be downloaded into the cache, and deleted from it once there.
            if ((clickedItem != null) && clickedItem.isCacheable()
                    && !clickedItem.getType().isLiveStream()) {
                // An item already in the cache offers delete (group 19), otherwise download (group
                // 12).
                if (isCached(clickedItem.getUri())) {
                    menu.add(19, info.position, 0,
                            R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, info.position, 0,
                            R.string.audio_context_menu_download);
                }
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
            case DLG_PROGRESS_ID:
            {
                ProgressDialog progress = new ProgressDialog(this);
                
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog goes to CancelTaskListener6 with this activity.
                progress.setOnCancelListener(new CancelTaskListener6(this));
                dialog = progress;
                break;
            }
            case DLG_ABOUT_ID:
            {
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            }
            case DLG_TRACK_INFO_ID:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog opens.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DismissClickListener2(this))
                        .setOnCancelListener(new DismissCancelListener(this));
                dialog = builder.create();
                break;
            }
            default:
            {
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
        
        // The share item is kept only when shuffleMenuAllowed is true; its provider is given a
        // history file name and the intent from createShareIntent.
        if (shuffleMenuAllowed) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            
            if (shareMenuItem != null){
                ShareActionProvider shareActionProvider =
                        (ShareActionProvider)shareMenuItem.getActionProvider();
                
                if (shareActionProvider != null) {
                    shareActionProvider.a("share_history.xml");
                    shareActionProvider.a(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The default menu is inflated after the list menu, so its items follow.
        inflater.inflate(R.menu.default_options_menu, menu);
        
        // Keeps the refresh item only when needed, and shows a spinner that was requested before
        // the menu existed.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (progressPending) {
                showPlaylistProgress();
            }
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
        
        AudioService svc = audioService;
        
        // The metadata task is cancelled with interruption and references are dropped; the service
        // is not unbound here, as onStop already did that.
        if (metadataTask != null) {
            metadataTask.cancel(true); 
            metadataTask = null;
        }
        
        pendingItem = null;
        audioService = null;
        
        // Both drawables are released so the background bitmap is not held by the destroyed view.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // The row position plus groupOffset gives the track; a negative result is ignored.
        int trackPosition = groupOffset + position;
        
        if (trackPosition >= 0)
        {
            playTrack(trackPosition);
        }
        
        super.onListItemClick(l, v, position, id);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    
                    startService(svc);
                }
                
                handled = true;
                break;
                
            // The scroll position is saved before expanding, so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
                
            case R.id.share:
                {
                    startActivity(createShareIntent());
                    handled = true;
                    break;
                }
                
            // The shuffle items leave handled false, so ThemeHelper and super still see them after
            // the mode changes.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;
                
            // Repeat items act only with a playlist; otherwise they fall through to ThemeHelper
            // and super.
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
            // The break inside the if leaves the switch; every other path reaches the toast.
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService svc = audioService;
                    if (isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                        // The playlist index minus groupOffset gives the list row.
                        getListView().setSelection(playlist.getCurrentIndex() - groupOffset);
                        handled = true;
                        break;
                    }
                }
                
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        
        // ThemeHelper gets the item only if the switch did not handle it, and super only if
        // neither did.
        if (handled || ThemeHelper.handleOptionsItem(this, item) ||
                super.onOptionsItemSelected(item)) {
            handled = true;
        }
        
        return handled;
    }
    
    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        // The scroll position and player state are saved on every pause, for refreshList and later
        // launches.
        savePlaybackState();
        retainingConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DLG_TRACK_INFO_ID) {
            // Each of the five sections shows its heading, line and text only when its text is
            // non-empty and hides all three otherwise; missing views are skipped.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                
                if (textView != null) {
                    if ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                
                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                
                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                
                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description.
                            scrollView.post(new ScrollToPositionRunnable4(this,
                                    scrollView));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_PROGRESS_ID) {
            // The progress dialog starts the fetch for pendingItem; with none, the handler posts
            // UnableToLoadToast.
            final AudioItem clickedItem = pendingItem;
            
            if (clickedItem != null) {
                if (clickedItem.getType().isLiveStream()) {
                    // A live stream is fetched only when its URI differs from lastHtml; otherwise
                    // the info is shown at once with empty metadata.
                    if (hasNewHtml(clickedItem.getUri())) {
                        pendingItem = clickedItem;
                        
                        HtmlFetcher fetcher = new HtmlFetcher(new ErrorCallback(this, clickedItem));
                        
                        metadataTask = fetcher;
                        fetcher.execute(clickedItem.getUri());
                    } else {
                        showTrackInfo(clickedItem, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = clickedItem;
                    
                    TrackInfoCallback8 callback =
                            new TrackInfoCallback8(this, clickedItem);
                    
                    // Assets are opened from the playlist's folder when it is set.
                    if (clickedItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        
                        metadataTask = assetTask;
                        
                        try {
                            String source, folder;
                            
                            source = clickedItem.getUri();
                            folder = (playlist != null) ? playlist.getFolder()
                                    : "Audio155440/playlist_624629_495624_155440";
                            
                            // Example: folder F and URI t.mp3 open asset F/t.mp3; a null or empty
                            // folder uses the URI as is.
                            if ((folder != null) && !"".equals(folder)) {
                                source = folder + "/" + source;
                            }
                            
                            AssetFileDescriptor afd = getAssets().openFd(source);
                            
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            
                            if (handler != null) {
                                handler.post(
                                        new ShowInfoRunnable(this, clickedItem));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read by
                        // LocalMetadataTask from their URI.
                        LocalMetadataTask localTask = new LocalMetadataTask(callback);
                        
                        metadataTask = localTask;
                        localTask.execute(clickedItem.getUri());
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new UnableToLoadToast(this));
                }
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat sub-items that match the stored modes each time the menu
        // opens.
        MenuItem mainItem = menu.findItem(R.id.shuffle_mode);
        
        if (mainItem != null) {
            SubMenu subMenu = mainItem.getSubMenu();
            
            if (subMenu != null) {
                int subItemId;
                
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    subItemId = R.id.shuffle_mode_off;
                } else {
                    subItemId = R.id.shuffle_mode_on;
                }
                
                MenuItem subItem = subMenu.findItem(subItemId);
                
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        
        mainItem = menu.findItem(R.id.repeat_mode);
        
        if (mainItem != null) {
            SubMenu subMenu = mainItem.getSubMenu();
            
            if (subMenu != null) {
                int subItemId;
                RepeatMode mode = getRepeatMode();
                
                switch (mode) {
                    default:
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                }
                
                MenuItem subItem = subMenu.findItem(subItemId);
                
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only an expandable playlist is refreshed: status EXPANDED expands again, SAVED reloads
        // with a one-day age of 86,400,000 ms, and any other status does nothing.
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            
            PlaylistStatus status =
                    Audio155440_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long minimumAge = 24 * 60 * 60 * 1000;
                
                loadPlaylist(minimumAge);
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
        
        // List state is applied in onResume, after onCreate has set the adapter, then cleared so
        // later resumes do not jump back.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        ActivityHooks.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The list state is stored in the field as well as the bundle.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The dialog's scroll offset is saved only while it is open; otherwise the bundle has no
        // TrackInfoScrollY and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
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
    
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);
        
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);
        streamType = PodcastPreferences.getStreamType(this);
        
        // Binding is skipped when already bound or requested, so onStart after playTrack does not
        // bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            
            Intent svc = new Intent(
                    "com.dratefen.app.azulao.audio.action.START", null, this,
                    AudioService.class);
            
            svc.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE",
                    0);
            bindService(svc, serviceConnection, BIND_AUTO_CREATE);
        }
        
        if (!cacheBound) {
            // bindService's result is kept, so a failed bind is never unbound in onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.dratefen.app.azulao.broadcast.STATE_CHANGED");
            
            audioServiceFilter.addAction("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dratefen.app.azulao.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dratefen.app.azulao.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dratefen.app.azulao.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio155440$AudioServiceReceiver(this);
            
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
        
            ringtoneFilter.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio155440$SetRingtoneReceiver(this);
            
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.dratefen.app.azulao.Audio155440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            playlistFilter.addAction("com.dratefen.app.azulao.Audio155440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dratefen.app.azulao.Audio155440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dratefen.app.azulao.Audio155440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dratefen.app.azulao.Audio155440.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio155440$PlaylistManagerReceiver(this);
            
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        
        // Runs before the service is connected too, in which case audioService is null and the
        // seek bar is disabled.
        updateSeekBar();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // An expandable playlist is saved here unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio155440_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Unbinding here is undone by the bindService call in the next onStart.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // The cached views are cleared so the next updateSeekBar and setTrackTitle look them up
        // again.
        trackTitleView = null;
        seekBar = null;
        hidePlaylistProgress();
        ActivityHooks.onStop(this);
    }
    
    final void setTrackTitle(String msg) {
        // statusText is stored even when the title view is missing, so the text is still saved and
        // restored.
        statusText = msg;
        
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }
    
    @Override
    protected void onUserLeaveHint() {
        AudioService svc = audioService;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        // True when no TelephonyManager is available, so only a reported PHONE_TYPE_NONE gives
        // false.
        boolean result = ((tm == null) ||
                          (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        
        return result;
    }
    
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.dratefen.app.azulao.AudioActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            // valueOf throws for a stored name that is not a constant and never returns null, so
            // the fallback below only runs when getSharedPreferences returns null. With nothing
            // stored the name is "OFF".
            mode = RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name()));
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
    
    final PlayOrder getPlaylistMode() {
        PlayOrder mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.dratefen.app.azulao.AudioActivity",
                MODE_PRIVATE);
        
        if (prefs != null) {
            // Same as getRepeatMode: with nothing stored, "SEQUENTIAL" gives SEQUENTIAL, and an
            // unknown stored name throws.
            mode = PlayOrder.valueOf(prefs.getString(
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
    
    private void savePlaybackState() {
        int listIndex, listTop;
        
        // Example: row 7 is at the top, scrolled up by 20 pixels, so listIndex 7 and listTop -20
        // are stored; refreshList later calls setSelectionFromTop(7, -20). An empty list stores
        // top 0.
        listIndex = getListView().getFirstVisiblePosition();
        
        View v = getListView().getChildAt(0);
        
        listTop = (v == null ? 0 : v.getTop());
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                
                // The player state name and current index are stored only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.getPlayerState().name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                
                editor.commit();
            }
        }
    }
    
    final void updateSeekBar() {
        // The seek bar is always looked up again, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        
        if (seekBar != null) {
            // The bar is enabled and filled only while the service is on this playlist; otherwise
            // it is disabled and keeps its old values.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                
                if (audioService.hasTrack()) {
                    int max, position;
                    
                    max = audioService.getDuration();
                    seekBar.setMax(max);
                    
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    position = audioService.getPosition();
                    
                    // A position of -1 shows 0 and "0:00"; a duration of -1 shows "0:00" as total
                    // time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    
                    int seconds = audioService.getDuration();
                    
                    if (seconds != -1) {
                        setTotalTime(TimeFormatter.format(seconds));
                    } else {
                        setTotalTime("0:00");
                    }
                    
                    // Removing the callback first means this method never leaves more than one
                    // update queued, however often it runs.
                    seekBar.removeCallbacks(progressRunnable);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                // A fresh seek listener is installed on every call, and the buttons follow
                // isPlaying.
                seekBar.setOnSeekBarChangeListener(new ProgressSeekListener2(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    final boolean isPlayingThisPlaylist() {
        // Compares playlists only: it stays true while the service is paused or stopped on this
        // playlist.
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    private void setTotalTime(String s) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        
        if (timeTotalView != null) {
            timeTotalView.setText(s);
        }
    }
    
    /**
     * Builds the playlist from the resource arrays with the stored modes and hands it to the
     * manager through its static setter. The intent carries the array ids, the file name and
     * SAVE_AFTER_EXPANDING true, and the spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives. When build returns null, a toast is shown and the current
     * list is refreshed instead.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.dratefen.app.azulao.Audio155440.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio155440_PlaylistManager.class);
        PlaylistExpander expander =
                new PlaylistExpander(this).setFolder("Audio155440/playlist_624629_495624_155440");
        
        expander = expander.setLoadMode(PlaylistLoadMode.AUTOMATIC);
        expander = expander.setPlayOrder(getPlaylistMode());
        expander = expander.setRepeatMode(getRepeatMode());
        expander = expander.setOwner(getClass().getName());
        Playlist expanded = expander.build();
        
        if (expanded != null) {
            Audio155440_PlaylistManager.setPlaylist(expanded);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio155440_track_files);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio155440_track_titles);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio155440_track_descriptions);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio155440_track_types);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
                    "Audio155440_playlist.json");
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            showPlaylistProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }
    
    private Intent createShareIntent() {
        String msg = "";
        
        // With a track in the service, its now-playing text is used unless it is empty or the
        // no-track string, followed by the URI for a web link. Without one, the local current item
        // goes through describeTrack. If nothing is left, the text names the app title.
        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            
            if (title != null) {
                if (title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                }
            }
            
            AudioItem item = audioService.getCurrentItem();
            
            if ((item != null) && item.isWebLink()) {
                if (msg.length() > 0) {
                    msg = msg + " ";
                }
                
                msg = msg + item.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            msg = describeTrack(playlist.getCurrentItem());
        }
        
        if (msg.length() == 0) {
            msg = getString(R.string.listening_to,
                    ThemeHelper.getAppTitle(this, themeIndex));
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        
        return intent;
    }
    
    private String ringtoneTypeName(int type) {
        String result;
        
        // Any type other than the three RingtoneManager constants throws; every caller here passes
        // one of the three.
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
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        
        return result;
    }
}
