/*
 * Drives a list screen that plays a fixed set of audio tracks through a bound AudioService.
 * onCreate builds the playlist from resource arrays. For an expandable playlist it instead asks
 * Audio155443_PlaylistManager to load or expand one and waits for that service's broadcasts.
 * onStart binds the audio and cache services and registers three receivers, and onStop undoes all
 * of it. The receivers share the package-visible fields (playlist, audioService, seekBar,
 * statusText and views) and update the UI through helpers such as updatePlaybackUi, setTrackTitle
 * and syncServicePlaylist. Playback commands go to the service as started intents, and shuffle and
 * repeat choices persist in a shared preferences file that getPlaylistMode and getRepeatMode read
 * back.
 */
package com.dratefen.app.azulao;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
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

/**
 * Plays a list of music files.
 */
public class Audio155443 extends SherlockListActivity implements View.OnClickListener {
    // Constants:
    private static boolean sFirstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; onCreate asks it whether
     * the action bar shows home-as-up.
     */
    private static HomeUpHelper sHomeUpHelper = new HomeUpHelper();
    
    // Instance variables    
    private boolean retainingInstance;    
    /**
     * The list view's scroll state. It is captured in onSaveInstanceState, read back in
     * onRestoreInstanceState, applied once in onResume and then cleared so it is not applied
     * twice.
     */
    private Parcelable listState;
    /**
     * restoreListState acts on this flag only once a playlist and service exist, then clears it.
     * onCreate resets it to false.
     */
    boolean needsRestore;
    /**
     * Added to list positions to get playlist indexes in the click and context-menu handlers, and
     * subtracted when scrolling to the current track.
     */
    private int listOffset;
    /**
     * Its drawables are detached in onDestroy so the image does not hold them after the activity
     * ends.
     */
    private ImageView backgroundImage;
    
    // View objects
    TextView timeCurrentView;
    /**
     * Package-visible so that the receivers can move it. updatePlaybackUi looks it up again on
     * every call, and onStop sets it to null.
     */
    SeekBar seekBar;
    /**
     * Found lazily, in onCreate or in updatePlayPauseButtons, whichever runs first.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    private TextView timeTotalView;
    /**
     * Nulled in playTrackAt and onStop. A null value makes the next updatePlaybackUi copy the
     * service's now-playing text into the title.
     */
    private TextView trackTitleView;    
    /**
     * Inflated when the track info dialog is created. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    
    // Audio service handling
    AudioService audioService;
    /**
     * Binds the audio service in onStart or playTrackAt and is unbound in onStop.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection155443(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection155443(this);
    /**
     * Null while the cache service is unbound. Each use checks for null, and the download and
     * delete actions fall back to starting AudioCacheService with an intent.
     */
    AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService in onStart and tells onStop whether an unbind is owed.
     */
    boolean cacheServiceBound;
    /**
     * Each receiver is created and registered in onStart only if it is null, then unregistered and
     * nulled in onStop, so registrations never pile up.
     */
    private Audio155443$AudioServiceReceiver audioServiceReceiver;
    private Audio155443$SetRingtoneReceiver ringtoneReceiver;
    private Audio155443$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The last text passed to setTrackTitle. It is saved across restarts, and the receivers
     * compare it with the "no track" string.
     */
    String statusText;
    
    // Playlist fields    
    int selectedIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamMode = StreamType.STREAM;
    /**
     * The activity's own copy of the playlist. It is null until built in onCreate or installed by
     * PlaylistManagerReceiver, so most methods check it first.
     */
    Playlist playlist;
    
    // Miscellaneous fields
    private Toast toast = null;
    /**
     * onStop unbinds while this or bindRequested is true, then clears both so the
     * next onStart binds again.
     */
    boolean connected = false;    
    /**
     * Set as soon as a bind is asked for, before any connection exists, so onStart does not bind a
     * second time while waiting.
     */
    private boolean bindRequested = false;    
    /**
     * Together with the next three flags, decides which actions the context menu offers and which
     * ones its handler carries out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    boolean stopRequested = false;
    
    /**
     * Handler to schedule tasks.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation when the activity was created.
     */
    private int rotation = -1;
    
    /**
     * True if the playlist has tracks that need expanding.
     */
    private boolean playlistExpandable;
    
    /*
     *  Background task fields.
     */
    AudioTask pendingTask; // task to get metadata for this item
    /**
     * Set when track info is requested and cleared by showTrackInfo or on failure. A non-null
     * value is saved so retrieval resumes after a restart.
     */
    AudioItem pendingItem; // item whose metadata is being retrieved
    /**
     * Compared in hasNewTrackHtml so a stream whose page was already fetched is not fetched again.
     * It is saved across restarts.
     */
    volatile String lastHtml; // HTML from last request for metadata
    /**
     * Cancelled and cleared in onStop if one is running.
     */
    private AudioTask trackInfoTask;
    TrackInfoTask2 playlistTask;
    
    /*
     * State: Show Track Info
     */
    String trackInfoTitle;
    /**
     * Like the other track info strings, it is filled by setTrackInfo, saved and restored with the
     * instance state, and shown by onPrepareDialog only when non-empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;    
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    
    /*
     * State: Refresh 
     */
    private boolean refreshPending;
    /**
     * True when the playlist is expandable, so the options menu keeps its refresh item. It is
     * saved across restarts.
     */
    private boolean needRefresh;
    
    /*
     * State: Dialogs
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and restored from the
     * bundle in onCreate.
     */
    int trackInfoScrollY;
    
    /* 
     * Progress indicator shown while playback is paused.
     */
    ProgressTicker loadingIndicator = new ProgressTicker(new TickListener(this));
    
    /**
     * Builds the "listening to" text for an item from its title, artist,
     * album and date.
     * @param item audio item to describe
     * @return text to share
     */
    private String buildNowPlayingText(AudioItem item) {
        // Stays empty for a null item, so the result is then empty.
        String nowPlayingText = "";
        // A null item skips everything and yields "".
        if(item != null) {
            nowPlayingText = item.getTitle();
            // With a title, the artist, album and year go in parentheses; without one, the URI
            // stands alone.
            if(nowPlayingText != null && nowPlayingText.length() > 0) {                
                String artist = item.getArtist();
                String album = item.getAlbum();
                String date = item.getYear();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                // Present parts are joined by ", " in artist, album, date order. For example,
                // title "Song", artist "A", no album and date "2001" give "Song (A, 2001)".
                if(hasArtist || hasAlbum || hasDate) {
                    nowPlayingText += " (";
                    if(hasArtist) {
                        nowPlayingText += artist;
                        if(hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if(hasDate) {
                            nowPlayingText += ", " + date;
                        }
                    }
                    else if(hasAlbum) {
                        nowPlayingText += album;
                        if(hasDate) {
                            nowPlayingText += ", " + date;
                        }
                    }
                    else if(hasDate) {
                        nowPlayingText += date;
                    }
                    nowPlayingText += ")";
                }
                if(item.isWebLink()) {
                    if(nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.getUri();
                }
            }
            else {
                // A title-less item falls back to its URI, or to "" when there is none, which the
                // return then leaves empty.
                String url = item.getUri();
                if(url != null && url.length() > 0) {
                    nowPlayingText = item.getUri();
                }
                else {
                    nowPlayingText = "";
                }
            }
        }
        // Wrapped in the listening_to format unless the text is empty.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }
    
    /**
     * Checks if we can set the item at the specified position as the ringtone,
     * notification sound or alarm and then launches {@link SetRingtoneService}
     * if possible.
     * 
     * @param position the position of the item to set
     * @param ringtoneType one of the values {@link RingtoneManager#TYPE_RINGTONE
     *        RingtoneManager.TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION
     *        RingtoneManager.TYPE_NOTIFICATION} or {@link RingtoneManager#TYPE_ALARM
     *        RingtoneManager.TYPE_ALARM}
     */
    private void startSetRingtone(int position, int ringtoneType) {        
        // The checks run in order: storage is mounted, a playlist exists, the index is valid, the
        // item is not a live stream, and a ringtone is only set on a phone. The first check that
        // fails shows its own toast and stops.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {            
            if(playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves the item null and leads to the "could not get
                // selected item" toast.
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if(item != null) {
                    if(item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service gets the item, the playlist folder and the ringtone type as
                        // extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);                        
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // getTypeLabel throws IllegalArgumentException for any type other than ringtone,
            // notification or alarm, so callers must pass one of those.
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Loads saved playlist asynchronously.
     * @param maxAgeInMillisecs if saved playlist is older than this
     * it will be discarded
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        // Asynchronous: the manager service reads the JSON file, and PlaylistManagerReceiver
        // handles the LOADED or NOT_LOADED broadcast. A copy older than maxAgeInMillisecs is
        // discarded.
        final Intent intent = new Intent("com.dratefen.app.azulao.Audio155443.PlaylistManager.action.LOAD", null,
                this, Audio155443_PlaylistManager.class);
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", "Audio155443_playlist.json");
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }
    
    /**
     * Attaches the playlist to the list adapter and restores the saved
     * list position.
     * @param v the view on which to restore list state
     */
    void restoreListState(ListView v) {        
        // A null view skips the adapter, the scroll restore and the one-shot playback check.
        if(v != null) {            
            // The first call creates the adapter, and later calls only swap in the current
            // playlist, so the list view keeps a single adapter.
            if(getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio155443));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            // Activity-private preferences hold the first visible row and its top offset, as
            // written by savePreferences; without them the list goes to row 0, offset 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);     
                getListView().setSelectionFromTop(index, top);
            }
            
            // One-shot check: an idle service, or one stopped on a different playlist, starts this
            // playlist from track 0, while a service already playing this playlist is left alone.
            if(needsRestore && playlist != null && audioService != null) {                
                
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isIdle() || (audioService.isStopped() && !isCurrent)) {
                    playTrackAt(0);
                }
                // Cleared even when nothing is started, so the check runs at most once per
                // request.
                needsRestore = false;
            }            
        }
    }
    
    /**
     * Fills the track info fields from an item and its stream metadata.
     * @param item the item whose info is shown
     * @param metadata stream metadata, or null or empty if there is none
     */
    void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The empty marker is detected by identity with TrackMetadata.empty(), so only that shared
        // instance counts as "no metadata".
        if(metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // A stream with a song title shows it below the item title after a blank line, for
            // example "Radio X", then an empty line, then "Some Song".
            if(metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            // Five lines in order: the online or offline status (any non-zero status reads as
            // online), the current and unique listeners, the peak, the maximum and the bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.getPeakListeners())).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.getMaxListeners())).append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
                    .toString();
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // These are always blanked, so onPrepareDialog hides the artist, album and year rows for
        // every item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }
    
    /**
     * Updates the shuffle indicator.
     * @param order the play order, either {@link PlayOrder#SEQUENTIAL} or {@link PlayOrder#SHUFFLE}
     */
    void updateShuffleIndicator(PlayOrder order) {
        // A missing view leaves the indicator as it is; any order other than SHUFFLE shows the
        // "off" image.
        ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if(iv != null) {
            switch(order) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }
    
    /**
     * Sets playlist mode on both the copies of the playlist that are being used
     * and updates the indicator.
     * @param order either {@link PlayOrder#SEQUENTIAL} or {@link PlayOrder#SHUFFLE}
     * @param msg (optional) toast to show the user, or null
     */
    private void setPlaylistMode(PlayOrder order, String msg) {
        // Selecting SHUFFLE also reshuffles the local copy, even if it was already shuffled.
        if(playlist != null) {
            playlist.setPlayOrder(order);
            if(order == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if(audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if(serviceList != null) {
            serviceList.setPlayOrder(order);
            
            // don't shuffle twice when the service already has this order
            boolean isOtherList = (playlist != null ? !serviceList.hasSameOrder(playlist) : true);
            // After the local shuffle, a service list already in the same order as the local one
            // is left unshuffled so both copies match. A null local playlist always counts as a
            // different list.
            if(order == PlayOrder.SHUFFLE && isOtherList) {                
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(order);
        // This named file is shared with getPlaylistMode, which reads the PLAYLIST_MODE key back
        // by constant name.
        SharedPreferences prefs = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the next getPlaylistMode call already sees the
                // new mode.
                editor.commit();
            }
        }
        // Menu callers pass null, which suppresses the toast; the indicator taps pass a message.
        if(msg != null && msg.length() > 0) showToast(msg);
    }
    
    /**
     * Updates repeat mode indicator to show the current repeat mode.
     * @param repeat the new repeat mode
     */
    void updateRepeatIndicator(RepeatMode repeat) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if(iv != null) {
            switch(repeat) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets repeat mode on the audio service, the local playlist and updates
     * the indicator on the UI.
     * @param repeat the repeat mode to set
     * @param msg (optional) message to show the user
     */
    private void setRepeatMode(RepeatMode repeat,
            String msg) {
        // The service and the local playlist are updated separately. Either may be null, and the
        // preference is written regardless.
        if(audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if(playlist != null) {
            playlist.setRepeatMode(repeat);
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) showToast(msg);
    }
    
    /**
     * Only show the pause button while the playlist loaded into this
     * activity is playing.
     * @param isPlaying true if track is playing
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only if a track plays and the service holds this playlist. For
        // example, when isPlaying is true but the service plays another list, the play button
        // stays visible.
        boolean showPause = isPlaying && isPlayingPlaylist();
        if(playButton == null) playButton =(ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Checks whether a cached copy of the given track exists.
     * @param uri location of the track
     */
    boolean isCachedFile(String uri) {
        // The null and empty checks come first, so getFilePath is only called with a usable
        // URI and a bound cache service.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    /**
     * True only for a non-null value that differs from the last fetched one. onPrepareDialog
     * passes a stream URI here to decide whether to fetch its page again.
     */
    boolean hasNewTrackHtml(String html) {
        return (html != null && !html.equals(lastHtml)) ? true : false;
    }
    
    /**
     * Posts the track info for display once its retrieval has finished.
     * 
     * @param item the {@link AudioItem} for which we got the track info
     * @param result (optional) {@link TrackMetadata} object with stream
     *        metadata
     */
    void showTrackInfo(AudioItem item, TrackMetadata result) {
        // Clearing both before posting stops onSaveInstanceState from saving a retrieval that has
        // already finished.
        pendingTask = null;
        pendingItem = null;
        // The runnable runs on the thread that created the handler, which is the UI thread the
        // activity was built on, so background callbacks can safely end here.
        if(handler != null) handler.post(new TrackInfoRunnable155443(this, item, result));    
    }
    
    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queuing behind
     * the previous one.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Sets playlist position and starts playing track at that position.
     * @param pos position in adapter view which we want to play
     */
    void playTrackAt(int pos) {
        // pos is used both as a playlist index and as an adapter position, so the two must line
        // up. The adapter must already exist, because getListAdapter() is used without a null
        // check.
        if(playlist != null) playlist.setCurrentIndex(pos);        
        AudioItem item = (AudioItem) getListAdapter().getItem(pos);
        if(item != null) {            
            if(audioService != null) {
                
                // The service receives this playlist and an explicit track index, and autoplay is
                // turned off before the play intent is started.
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();
                audioService.setAutoPlay(false);                
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", pos);
                startService(intent);
                
                // Forcing a fresh lookup makes updatePlaybackUi copy the service's now-playing
                // text into the title.
                trackTitleView = null;
                // When unbound, the play intent doubles as the bind intent, and the UI updates
                // once the connection arrives; when bound, it updates now.
                if(!connected) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();                    
                }
            }
        }
    }
    
    /**
     * Hands a newly loaded playlist to the audio service and keeps the
     * service's current track selected in it.
     * @param newList the playlist just loaded
     */
    void syncServicePlaylist(Playlist newList) {
        // Does nothing without a service or a list. When the service list differs from the
        // activity's copy and is not the same playlist, the method returns without handing newList
        // over.
        if(audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null) {
                // Called before the identity check below, as the Playlist comparison methods
                // expect.
                Playlist.prepareComparison();
                if(!serviceList.isIdentical(playlist)) {
                    if(!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item the service
                    // plays. Otherwise the item is looked up in newList, first as an object and
                    // then by URI, and -1 means it was not found.
                    int audioIndex = serviceList.getCurrentIndex();
                    if(audioIndex == -1 || !AudioItem.isSame(serviceList.getItem(audioIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            audioIndex = newList.indexOf(item);
                            if(audioIndex == -1) {
                                audioIndex = newList.indexOfUri(item.getUri());
                            }
                        }
                        else {
                            audioIndex = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves newList's own current index unchanged.
                    if(newList.isValidIndex(audioIndex)) {
                        newList.setCurrentIndex(audioIndex);
                    }
                }
                // Copies the service's player state into the list so its rows show the playing or
                // paused track.
                newList.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newList);
            audioService.syncPlaylist();
        }
    }
    
    /**
     * Maps a RingtoneManager type to its user-facing label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String lbl;
        switch(type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                lbl = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                lbl = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                lbl = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return lbl;
    }
    
    private void setTimeTotal(String time) {
        // Looks up the view only once and keeps it; a missing view makes the call do nothing.
        if(timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
        if(timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }
    
    /**
     * Sets the current time text view.
     */
    final void setTimeCurrent(String time) {
        // Package-visible and final because the receivers call it; the view is found once and then
        // cached.
        if(timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if(timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }
    
    /**
     * Starts expanding the playlist in the playlist manager service.
     */
    final void expandPlaylist() {
        // Builds an empty playlist carrying the folder, the current modes and this activity as
        // owner, then lets the manager fill it from the resource arrays. The result comes back
        // through a PLAYLIST_EXPANDED or ERROR broadcast.
        final Intent intent = new Intent("com.dratefen.app.azulao.Audio155443.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio155443_PlaylistManager.class);
        Playlist playlist = new PlaylistExpander(this)
                .setFolder("Audio155443/playlist_624629_495624_155443")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)                
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())                
                .setOwner(this.getClass().getName())
                .build();
        if(playlist != null) {
            
            // The manager's static current playlist is set before the service starts.
            // PlaylistManagerReceiver later reads the expanded result back from the same place.
            Audio155443_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio155443_track_files);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio155443_track_titles);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio155443_track_descriptions);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio155443_track_types);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
                    "Audio155443_playlist.json");
            // The expanded list is saved to the same JSON file that loadPlaylist reads, so the
            // next start can load it instead of expanding.
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // Shows the refresh spinner now, or marks it pending until the options menu exists.
            showExpandingProgress();
        }
        else {

            // exit with error message
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            // If no playlist could be built, whatever playlist field is current is still bound to
            // the list.
            restoreListState(getListView());
        }            
    }
    
    final void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so it survives into the instance state
        // and later comparisons.
        statusText = text;
        if(trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    /**
     * Gets repeat mode from shared preferences and falls back to
     * playlist or audio service if there is no preference, and
     * finally to {@link RepeatMode#OFF RepeatMode.OFF}.
     */
    final RepeatMode getRepeatMode() {
        // Enum.valueOf never returns null, so the fallback below runs only if getSharedPreferences
        // returns null. A stored name that is not a RepeatMode constant makes valueOf throw.
        RepeatMode repeat = null;
        SharedPreferences prefs = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            repeat = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if(repeat == null) {
            if(playlist != null) {
                repeat = playlist.getRepeatMode();
            }
            else if(audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = RepeatMode.OFF;
            }
        }
        return repeat;
    }
    
    /**
     * Gets current playlist mode, which is one of the values {@link PlayOrder#SEQUENTIAL
     * PlayOrder.SEQUENTIAL} and {@link PlayOrder#SHUFFLE PlayOrder.SHUFFLE}. 
     */
    final PlayOrder getPlaylistMode() {
        // Same order as getRepeatMode: the preference first, with SEQUENTIAL as its default, and
        // the fallback only when there are no preferences.
        PlayOrder pl = null;
        SharedPreferences prefs = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            pl = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if(pl == null) {
            if(playlist != null) {
                pl = playlist.getPlayOrder();
            }
            else if(audioService != null) {
                pl = audioService.getPlayOrder();
            }
            else {
                pl = PlayOrder.SEQUENTIAL;
            }
        }
        return pl;
    }
    
    private void savePreferences() {
        // Stores the first visible row and the pixel top of its view. For example, row 12 scrolled
        // 30 px off the top saves index 12 and top -30, which restoreListState passes to
        // setSelectionFromTop.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if(playlist != null) {
                    // The player state is stored by constant name, along with the current index,
                    // whenever a playlist exists.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    /**
     * isSamePlaylist is used, so a reloaded copy of the same playlist still counts.
     */
    final boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    private boolean hasTelephony() {
        // A missing telephony manager is treated as a phone; only PHONE_TYPE_NONE counts as no
        // telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(tm == null) {
            return true;
        }
        else if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        else {
            return true;
        }
    }
    
    /**
     * Creates an intent to share the current playing item or the selected
     * item.
     * 
     * @return the intent to share
     */
    private Intent createShareIntent() {
        // The service's current track comes first, then the playlist's current item, then a
        // generic line naming the app.
        String nowPlayingText = "";
        if(audioService != null && audioService.hasTrack()) {
            String s = audioService.getNowPlayingText();
            // The "no track" placeholder is not shared as if it were a title.
            if(s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to, s);
            }
            AudioItem item = audioService.getCurrentItem();
            if(item != null && item.isWebLink()) {
                if(nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.getUri();
            }
        }
        else if(playlist != null && playlist.getCurrentIndex() != -1) {
            // Used only when the service has no track but the playlist has a current index.
            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if(nowPlayingText.length() == 0) {
            // An empty text at this point, for example with nothing playing and no current index,
            // becomes "listening to" plus the app title.
            nowPlayingText = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, selectedIndex));
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        return share;
    }
    
    private void showExpandingProgress() {
        // Before onCreateOptionsMenu has run there is no menu item. refreshPending remembers the
        // request, and onCreateOptionsMenu replays it.
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }
    
    /**
     * Clears both the spinner and the pending flag, so a later menu creation does not show a stale
     * spinner.
     */
    final void hideExpandingProgress() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }
    
    final void updatePlaybackUi() {
        // Looked up on every call because onStop nulls the field and a configuration change
        // replaces the views.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            // A service on another playlist disables the bar, so its seeks cannot reach a foreign
            // track.
            if(audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    // The bar's range is the track duration, so positions from the service and
                    // from POSITION_CHANGED map onto it directly.
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    // -1 means the position is unknown and is shown as the start; the same applies
                    // to an unknown duration below.
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    }
                    else {
                        setTimeTotal("0:00");
                    }
                    // Removing first keeps at most one pending updater; the next update is
                    // scheduled a second later, and only while playing.
                    seekBar.removeCallbacks(positionUpdater);
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekListener155443(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Saves asynchronously through the manager service, which takes the list from its static
     * current playlist.
     */
    final void savePlaylist() {
        final Intent intent = new Intent("com.dratefen.app.azulao.Audio155443.PlaylistManager.action.SAVE", null,
                this, Audio155443_PlaylistManager.class);
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", "Audio155443_playlist.json");
        // Set right before the intent so that the manager saves this activity's list.
        Audio155443_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);        
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The hook runs before the default back handling finishes the activity.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the player controls and the shuffle and repeat indicators.
     * Play hands the active playlist to the service before starting it.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            final int id = v.getId();
            // Play hands the playlist over first, so the service starts the activity's current
            // track, or track 0 with no playlist.
            if(id == R.id.play) {
                
                // start audio service and play track
                if(audioService != null) {                    
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if(id == R.id.pause) {
                
                // pause track
                if(audioService != null) {
                    // Pause and stop are sent whichever playlist the service holds, as long as a
                    // service is bound.
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop) {
                
                // stop track                
                if(audioService != null) startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            else if(id == R.id.prev) {
                
                // previous button                
                if(isPlayingPlaylist()) {
                    // When the service plays this playlist it moves the track; otherwise only the
                    // local current index moves and the rows are redrawn.
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                }
                else if(playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next) {
                
                // next button
                if(isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else if(playlist != null) {
                    // Marked as a manual advance, like a user's skip rather than the end of a
                    // track.
                    playlist.advance(TrackAdvance.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle_box) {                
                // Toggles between the two orders, with a toast confirming the new one.
                if(getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat_box) {
                
                // change repeat mode from off to single to all tracks then off
                RepeatMode mode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch(mode) {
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
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The menu item id is the adapter position given in onCreateContextMenu, and the group id
        // selects the action.
        boolean handled = false;
        int id = item.getItemId();
        if(id != -1) {
            // Adding listOffset turns the adapter position back into a playlist index.
            int position = id + listOffset;
            switch(item.getGroupId()) {      
                // Groups 1 to 3 set ringtone, notification or alarm. A disabled action still
                // counts as handled, so the selection is consumed silently.
                case 1:
                    if(ringtoneEnabled) startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    handled = true;
                    break;
                case 2:
                    if(notificationEnabled) startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    handled = true;
                    break;
                case 3:
                    if(alarmEnabled) startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    handled = true;
                    break;
                case 4:
                    // Shares the chosen row's text, not the playing track's; an empty text falls
                    // back to the app title.
                    Intent intent = null;
                    if(shareEnabled) {
                        if(playlist != null) {
                            AudioItem play = playlist.getItem(position);
                            if(play != null) {
                                String nowPlayingText = buildNowPlayingText(play);
                                if(nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ThemeHelper.getAppTitle(this, selectedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();                                
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;                    
                    break;     
                // Records the item and opens the progress dialog, and onPrepareDialog then starts
                // the metadata retrieval for it.
                case 6:
                    // track info for selected item
                    if(playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if(selected != null) {
                            pendingItem = selected;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Downloads a cacheable, non-live track. Without a bound cache service, a DOWNLOAD
                // intent is sent with autoplay on.
                case 11:
                    if(playlist != null) {                        
                        AudioItem track = playlist.getItem(position);
                        if(track != null && track.isCacheable()) {
                            if(!track.getType().isLiveStream()) {
                                if(audioCacheService != null) {
                                    audioCacheService.download(track.getUri(), false, true);
                                }
                                else {
                                    Intent serviceIntent = new Intent(
                                            "com.dratefen.app.azulao.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", track.getUri());
                                    serviceIntent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // The same as the previous case, but a fallback intent asks for no autoplay.
                case 12:
                    if(playlist != null) {                        
                        AudioItem track = playlist.getItem(position);
                        if(track != null && track.isCacheable()) {
                            if(!track.getType().isLiveStream()) {
                                if(audioCacheService != null) {
                                    audioCacheService.download(track.getUri(), false, false);
                                }
                                else {
                                    Intent serviceIntent = new Intent(
                                            "com.dratefen.app.azulao.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", track.getUri());
                                    serviceIntent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; without it the request is dropped.
                case 13:
                    if(playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if(track != null) audioCacheService.cancelDownload(track.getUri());
                    }
                    handled = true;
                    break;
                // Both groups start playback of the chosen row.
                case 14:
                    playTrackAt(position);
                    handled = true;
                    break;
                case 15:
                    playTrackAt(position);
                    handled = true;
                    break;
                // Pauses only when the row is the current track of the playlist the service holds;
                // other rows are ignored.
                case 16:
                    if(audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);                    
                        if(isCurrentTrack) {                    
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                // Stops under the same rule: the row must be the service's current track.
                case 17:
                    if(audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                    
                        if(isCurrentTrack) {                    
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                // Rewinds to zero. The current track is also seeked in the service, and any other
                // track only has its cached progress reset when the cache service is bound. The
                // rows are redrawn only if something changed.
                case 18:
                    if(audioService != null && playlist != null) {            
                        boolean updated = false;
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if(isCurrentTrack) {                    
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(position), 0);
                            }
                            updated = true;
                        }
                        else {
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(position), 0);
                                updated = true;
                            }
                        }
                        if(updated) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if(adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached copy directly, or through a DELETE intent when the cache
                // service is unbound.
                case 19:
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if(track != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteCache(track.getUri());
                            }
                            else {
                                Intent serviceIntent = new Intent(
                                        "com.dratefen.app.azulao.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", track.getUri());                             
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Unknown groups go to the superclass, which decides whether the item was handled.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            // An id of -1 does not come from this menu's rows, so the superclass gets it.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        // The player controls come from a stub; a failed inflate hides it, and the button lookups
        // below then find nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if(view == null) {

                // Inflating view failed, hide ViewStub
                stub.setVisibility(View.GONE);
            }
            else {
                
                // The view stub was inflated
                TextView textView = (TextView) view.findViewById(R.id.track_title);
                if(textView != null) {
                    try {
                        // parseColor may reject the string; the catch keeps the default color and
                        // does not fail the launch.
                        textView.setTextColor(ColorParser.parseColor("#bebebe"));
                    }
                    catch(IllegalArgumentException iae) {
                        // keep the default text color
                    }
                }
            }
        }
        
        // The play, pause, previous, next and stop buttons and both indicator boxes all send
        // clicks to onClick.
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);
        View button = (ImageButton) findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);    
        }
        button = (ImageButton) findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);        
        }
        button = (ImageButton) findViewById(R.id.stop);
        if(button != null) {
            button.setOnClickListener(this);
        }

        View indicator = findViewById(R.id.indicator_shuffle_box);
        if(indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = findViewById(R.id.indicator_repeat_box);
        if(indicator != null) {
            indicator.setOnClickListener(this);
        }
        
        // The theme index is fetched only if it is still unset (-1).
        if(selectedIndex == -1) selectedIndex = ThemeHelper.getThemeIndex(this);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, sHomeUpHelper.shouldUseHomeAsUp(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, selectedIndex);
        }
        ListView lv = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(lv);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if(backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio155443_background_image);
        }
        
        View v = findViewById(R.id.background_frosting);
        if(v != null) {
            v.setBackgroundColor(0x7F333333);
        }
        
        // restore state saved before a restart
        boolean getInfo = false;
        // Restores the dialog, track info, status and refresh state saved in onSaveInstanceState.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            String str = "got mLastBad7Html: " + lastHtml;
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a retrieval was still running or the info dialog was open.
            getInfo = (pendingItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsRestore = false;
        // When the manager service is idle, the playlist is set up here; when it is busy loading
        // or expanding, the receiver installs the list once it finishes.
        if(!Audio155443_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio155443_track_types,
                    R.array.Audio155443_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // Pending track info forces a fresh load (max age 0); otherwise a saved copy up to
                // 86400000 ms, which is 24 hours, is accepted.
                loadPlaylist(showingTrackInfo || getInfo ? 0L : 86400000L);
            }
            else {
                // A plain playlist is built straight from the resource arrays and bound to the
                // list at once.
                playlist = new PlaylistExpander(this)
                    .setFolder("Audio155443/playlist_624629_495624_155443")
                    .setTracks(this, R.array.Audio155443_track_files,
                            R.array.Audio155443_track_titles,
                            R.array.Audio155443_track_descriptions,
                            R.array.Audio155443_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)                
                    .setPlayOrder(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())                   
                    .setOwner(this.getClass().getName())
                    .build();        
                restoreListState(lv);
            }
        }
        else {
            // After a restart the flags come from the saved bundle; only a fresh launch computes
            // them.
            if(savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio155443_track_types,
                        R.array.Audio155443_track_files);
            }
            // Resumes the spinner for an expansion still in progress.
            if(Audio155443_PlaylistManager.isExpanding(this)) {
                showExpandingProgress();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        AppInitializer.init(this);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {        
            // The display rotation at creation is recorded.
            rotation = display.getRotation();
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The header and enabled actions are chosen from the playlist index, while each menu item
        // keeps the raw adapter position as its id.
        final int position = info.position + listOffset;
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem audio = playlist.getItem(position);
            if(audio != null) {
                menu.setHeaderTitle(audio.getTitle());
                // The track info entry exists only when the row has an item.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);               
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, unlike notification and alarm sounds.
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
            // A remote track can be downloaded into the cache, and deleted from it once there.
            if(audio != null && audio.isCacheable() && !audio.getType().isLiveStream()) {
                // A cached track offers delete (group 19), and an uncached one offers download
                // (group 12).
                if(isCachedFile(audio.getUri())) {
                    menu.add(19, info.position, 0, R.string.audio_context_menu_delete_download);
                }
                else {
                    menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog id 0 is the about box, 2 is the track info view and 3 is the "getting track info"
        // progress dialog.
        switch(id) {
            case 0:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case 2: {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // Kept in a field because onPrepareDialog fills it and onSaveInstanceState
                    // reads its scroll offset.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new TrackInfoOkListener155443(this))
                        .setOnCancelListener(new TrackInfoCancelListener155443(this))
                        .create();
                }
                break;
            case 3: {
                    ProgressDialog pd = new ProgressDialog(this);
                    dialog = pd;
                    pd.setMessage(getString(R.string.getting_track_info));
                    pd.setIndeterminate(true);
                    // The cancel listener gets the activity, so cancelling can affect the pending
                    // retrieval.
                    pd.setOnCancelListener(new ProgressCancelListener155443(this));
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInfl = getSupportMenuInflater();
        menuInfl.inflate(R.menu.audio_list_options_menu, menu);
        
        // When sharing is disabled, the share item is removed entirely.
        if(shareMenuEnabled) {
            // Locate MenuItem with ShareActionProvider
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                ShareActionProvider sap = (ShareActionProvider) item.getActionProvider();       
                if(sap != null) {
                    sap.a("share_history.xml");

                    // Set the share intent of the share action provider.
                    sap.a(createShareIntent());
                }
            }
        }
        else {
            // Without the share menu, only the context menu's share remains.
            menu.removeItem(R.id.share);
        }
        menuInfl.inflate(R.menu.default_options_menu, menu);
        // The refresh item exists only for expandable playlists, and a spinner requested before
        // the menu existed is shown now.
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);            
            if(refreshPending) {
                showExpandingProgress();
            }
        }
        else {
            refreshMenuItem = null;
            // Clearing the reference makes show and hide expanding progress do nothing but track
            // the flag.
            menu.removeItem(R.id.refresh);
        }        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();        
        AudioService player = audioService;
        // Stops a metadata task still in flight so it cannot call back into a destroyed activity.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Detaches the drawables so the destroyed activity's image view no longer holds them.
        if(backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {        
        // Converts the adapter position to a playlist index; a negative result starts nothing.
        int trackIndex = position + listOffset;
        if(trackIndex >= 0) playTrackAt(trackIndex);
        super.onListItemClick(l, v, position, id);        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Items not handled here go on to ThemeHelper.handleOptionsItem and then to the
        // superclass.
        switch(item.getItemId()) {
            case R.id.stop:
                if(audioService != null) startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListState can return to
                // it.
                savePreferences();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            // handled stays false for both shuffle items, so after the mode change the item is
            // also offered to ThemeHelper and the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one, the item is left unhandled.
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if(playlist != null) {
                    AudioService player = audioService;
                    // Scrolls only when the service plays this playlist and its current index is
                    // valid. The break skips the toast, and every other path ends at the toast.
                    if(isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();        
        // Saves the scroll position each time the screen loses focus.
        savePreferences();        
        // Reset here after onRetainNonConfigurationInstance set it.
        retainingInstance = false;
    }
    
    /*
     * Fills the track info dialog, or starts retrieving the track info
     * for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its string is non-empty, and is hidden
                // otherwise.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(titleView != null) {
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    
                    View heading =
                        trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    
                    heading =
                        trackInfoView.findViewById(R.id.album_heading);
                    line =
                        trackInfoView.findViewById(R.id.album_line);
                    textView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    
                    heading =
                        trackInfoView.findViewById(R.id.year_heading);
                    line =
                        trackInfoView.findViewById(R.id.year_line);
                    textView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    
                    heading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    line =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    textView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                    
                    heading =
                        trackInfoView.findViewById(R.id.description_heading);
                    line =
                        trackInfoView.findViewById(R.id.description_line);
                    textView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Posting defers the runnable until the scroll view has been laid
                                // out with its new text.
                                scrollView.post(new ScrollRunnable155443(this, scrollView));                            
                            }
                        }
                    }
                    else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                    // Retrieval runs in a background task. Its callback ends in showTrackInfo, and
                    // the task is kept in pendingTask so it can be cancelled.
                    AudioItem item = pendingItem;
                    if(item != null) {                        
                        if(item.getType().isLiveStream()) {
                            // handle streaming
                            if(hasNewTrackHtml(item.getUri())) {
                                pendingItem = item;
                                HtmlCallback callback = new HtmlCallback(this, item);
                                HtmlFetcher task = new HtmlFetcher(callback);
                                pendingTask = task;
                                task.execute(item.getUri());
                            }
                            else {
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        }
                        else {
                            // handle local file
                            pendingItem = item;
                            MetadataCallback155443 callback =
                                new MetadataCallback155443(this, item);
                            if(item.isAsset()) {
                                // asset metadata
                                final AssetMetadataTask task = new AssetMetadataTask(callback);
                                pendingTask = task;
                                AssetFileDescriptor fd = null;
                                try {
                                    String filename = item.getUri();
                                    // An asset path is the folder plus the file name, for example
                                    // "Audio155443/playlist_624629_495624_155443/t.mp3" for the
                                    // name "t.mp3".
                                    String folder = (playlist != null) ? playlist.getFolder()
                                            : "Audio155443/playlist_624629_495624_155443";
                                    if(folder != null && !"".equals(folder)) {
                                        filename = folder + "/" + filename;
                                    }
                                    // openFd throws IOException for a missing asset. The catch
                                    // clears the pending state and posts the failure runnable so
                                    // the dialog can be closed.
                                    fd = getAssets().openFd(filename);
                                    task.execute(fd);
                                }
                                catch(IOException ioe) {
                                    ioe.printStackTrace();
                                    pendingTask = null;
                                    pendingItem = null;
                                    if(handler != null) handler.post(new MetadataFailureRunnable(this, item));
                                }
                            }
                            else {
                                // local file metadata
                                final LocalMetadataTask task = new LocalMetadataTask(callback);
                                // Local files are read by URI in a separate task type.
                                pendingTask = task;
                                task.execute(item.getUri());
                            }
                        }
                    }
                    else {
                        // With no pending item there is nothing to retrieve, and a runnable is
                        // posted on the handler instead.
                        if(handler != null) {
                            handler.post(new NoItemRunnable(this));
                        }
                    }
                }            
                break;
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu shuffleMode = item.getSubMenu();
            if(shuffleMode != null) {
                // Checks the radio item that matches the saved shuffle mode each time the menu
                // opens.
                int id = (getPlaylistMode() == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMode.findItem(id);
                if(item != null) {
                    item.setChecked(true);            
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu playMode = item.getSubMenu();
            if(playMode != null) {
                int id;
                // Any repeat mode other than the three known ones checks the "off" item.
                switch(getRepeatMode()) {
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
                item = playMode.findItem(id);
                if(item != null) item.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Re-expands or reloads an expandable playlist depending on the
     * playlist manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status re-expands, SAVED reloads
        // with a one-day limit, and any other status does nothing.
        if(playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status = Audio155443_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume applies it to the list view.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and then cleared, so a later resume keeps the user's scroll.
        if(listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityHooks.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored both in the field and in the bundle, and read back through
        // onRestoreInstanceState.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // Only a retrieval still in progress is saved, and onCreate uses it to reopen the info
        // flow.
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is saved only while the dialog is showing.
        if(showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if(v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.onStart(this);
        
        // the theme may have been changed in the settings
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), selectedIndex);
        
        streamMode = PodcastPreferences.getStreamType(this);
        
        // bind to the audio service only once
        if(!connected && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent(
                "com.dratefen.app.azulao.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        
        // bind to the audio cache service
        if(!cacheServiceBound) {
            // bindService returns false if the service cannot be bound, and then onStop does not
            // unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only if it is absent, matching the unregister and null steps
        // in onStop.
        if(audioServiceReceiver == null) {
            IntentFilter audoServiceFilter =
                new IntentFilter("com.dratefen.app.azulao.broadcast.STATE_CHANGED");
            audoServiceFilter.addAction("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audoServiceFilter.addAction("com.dratefen.app.azulao.broadcast.POSITION_CHANGED");
            audoServiceFilter.addAction("com.dratefen.app.azulao.broadcast.TRACK_CHANGED");        
            audoServiceFilter.addAction("com.dratefen.app.azulao.broadcast.ERROR");
            audoServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio155443$AudioServiceReceiver(this);
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audoServiceFilter);
            }
        }
        
        if(ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                new IntentFilter("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio155443$SetRingtoneReceiver(this);
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }
        
        if(playlistManagerReceiver == null) {
            IntentFilter managerFilter =
                new IntentFilter("com.dratefen.app.azulao.Audio155443.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.dratefen.app.azulao.Audio155443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.dratefen.app.azulao.Audio155443.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.dratefen.app.azulao.Audio155443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.dratefen.app.azulao.Audio155443.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio155443$PlaylistManagerReceiver(this);
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
        
        // Brings the seek bar and buttons in line with the service state on every start.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // save the playlist unless the playlist manager is busy with it
        if(playlistExpandable && !Audio155443_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        // Cancels the running task so it cannot finish against a stopped activity.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        // Unbinds once a bind was requested or connected and resets both flags, so onStart binds again.
        if(connected || bindRequested) {
            unbindService(playerConnection);
            connected = false;
            bindRequested = false;
        }
        // Unbinds only if the bind in onStart succeeded.
        if(cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next start finds the views again.
        trackTitleView = null;
        seekBar = null;
        // Clears any spinner and the pending flag, so a later start does not show a stale spinner.
        hideExpandingProgress();
        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService player = audioService;
    }

    /**
     * Posted by updatePlaybackUi one second ahead while a track plays; updatePlaybackUi removes
     * any pending copy before posting it again.
     */
    Runnable positionUpdater = new PositionUpdater155443(this);
}
