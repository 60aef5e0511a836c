/*
 * Runs a list screen that plays one playlist through a bound audio service, with transport
 * controls, shuffle and repeat indicators, a seek bar and per-track context actions for ringtones,
 * sharing, track info and caching. onStart binds the audio and cache services and registers three
 * receivers that write back into this activity's package-private fields; onStop saves the
 * playlist, unbinds and unregisters them. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by the playlist manager service, whose broadcasts
 * install it. Repeat and shuffle live in shared preferences and are copied to both local and
 * service playlists.
 */
package com.dratefen.app.azulao;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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

/**
 * Implementing OnClickListener lets one onClick serve every transport button and both indicator
 * boxes.
 */
public class Audio155437 extends SherlockListActivity
    implements View.OnClickListener
{

    private static boolean enabledFlag = true;

    /**
     * Static, so shared by every instance; onCreate asks it whether the action bar's home button
     * acts as up.
     */
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();

    /**
     * Like the other two receiver fields, non-null exactly while registered: onStart creates and
     * registers it, onStop unregisters it and sets it back to null.
     */
    private Audio155437$PlaylistManagerReceiver playlistReceiver;

    private AudioPlayerACacheSyncTask metadataTask;

    /**
     * Content view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its text
     * fields and scroll view; null until that dialog is first created.
     */
    private View trackInfoView;



    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and read back in
     * onCreate; resetTrackInfoScroll sets it to 0.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings fill dialog 2 and are saved across recreation; onPrepareDialog hides
     * each section whose string is null or empty, and fillTrackInfo always empties artist, album
     * and year.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched for dialog 3; cleared when the fetch ends, and saved as
     * GettingTrackInfo so a recreated activity knows a fetch was underway.
     */
    AudioItem pendingTrackItem;

    /**
     * The running asset, local or HTML fetch started in onPrepareDialog; onDestroy cancels it with
     * interruption.
     */
    AudioTask infoTask;

    /**
     * Compared by isNewHtml and saved across recreation; volatile guarantees that a write from any
     * thread is seen by the next read.
     */
    volatile String lastBad7Html;

    /**
     * True when the resource arrays describe a playlist the manager must expand; it then decides
     * whether onStop saves, onRestart reloads and the refresh item is kept.
     */
    private boolean playlistExpandable;

    /**
     * onCreate resets it; setupList acts on it once both the playlist and the service exist, then
     * clears it.
     */
    boolean pendingSync;

    /**
     * -1 means not yet resolved; onCreate asks ThemeHelper once and the value is reused for the
     * action bar and share text.
     */
    int themeIndex = -1;

    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Set by onRetainNonConfigurationInstance during a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * List scroll state from onRestoreInstanceState, applied once in onResume and then cleared.
     */
    private Parcelable listState;

    /**
     * Refresh item whose action view becomes a spinner while the playlist expands; null before the
     * menu is built or when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a showProgress request made before the menu existed, so onCreateOptionsMenu can show
     * the spinner then; saved across recreation.
     */
    private boolean progressPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to list positions to form playlist indexes, and subtracted again when scrolling to the
     * current track.
     */
    private int positionOffset;
    /**
     * This activity's own playlist; the service may hold another object, and isPlayingPlaylist
     * tells whether the two are the same playlist.
     */
    Playlist playlist;
    TrackInfoTask2 lastLoadTask;
    /**
     * Looked up again on every updateProgressBar and set to null in onStop, so the receivers test
     * it for null before use.
     */
    SeekBar seekBar;
    TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitle;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; the receivers compare
     * it with no_track and it is saved across recreation.
     */
    String statusText;
    /**
     * Null whenever the service isn't available; nearly every control checks it first, and
     * onDestroy clears it.
     */
    AudioService audioService;
    private Audio155437$AudioServiceReceiver audioServiceReceiver;
    /**
     * Stream type read from PodcastPreferences on each onStart.
     */
    private StreamType playerType;
    /**
     * Holds bindService's result, so onStop unbinds the cache service only after a bind that
     * succeeded.
     */
    boolean cacheServiceBound;
    AudioCacheService audioCacheService;
    private Audio155437$SetRingtoneReceiver setRingtoneReceiver;

    private Toast toast;

    boolean serviceBound;

    /**
     * Marks a bindService call in flight, so onStart and playTrack don't bind twice; onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceBindRequested;

    /**
     * The feature switches here start true and gate both the context menu items and their actions.
     */
    private boolean ringtoneEnabled;

    private boolean notificationEnabled;

    private boolean alarmEnabled;

    private boolean shareEnabled;

    private boolean shareActionEnabled;

    boolean blinkVisible;

    /**
     * Created on the constructing thread, the main thread for an activity, so posted runnables run
     * where views may be changed.
     */
    private final Handler handler;

    /**
     * Each connection is made once per instance and reused for every bind and unbind, since
     * unbindService needs the same object that was bound.
     */
    private ServiceConnection audioConnection;

    private ServiceConnection cacheServiceConnection;

    /**
     * Drives the blinking time display while paused, through the runnable it wraps.
     */
    ProgressTicker progressTicker;

    /**
     * Posted on the seek bar for one second later while playing; updateProgressBar removes any
     * pending copy first, so that path queues at most one.
     */
    Runnable progressUpdater;


    /**
     * Runs before onCreate, so only non-view state is set here; the connections and runnables keep
     * this instance for their later callbacks.
     */
    public Audio155437()
    {
        playerType = StreamType.STREAM;
        toast = null;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        audioConnection = new AudioServiceConnection155437(this);
        cacheServiceConnection = new AudioPlayerACacheConnection(this);
        progressTicker = new ProgressTicker(new AudioPlayerABlinkRunnable(this));
        progressUpdater = new AudioPlayerAProgressUpdater(this);
    }

    /**
     * Turns a seek position into the text the receiver shows next to the seek bar.
     */
    static String formatTime(int i)
    {
        return TimeFormatter.format(i);
    }

    /**
     * Builds the share text for one item as title plus a bracketed list of the non-empty artist,
     * album and year. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)". An empty title falls back to the URI. A null item gives an empty string. A non-empty
     * result is wrapped in the listening_to format string.
     */
    private String getTrackDescription(AudioItem audioitem)
    {
        String s;
        if(audioitem != null)
        {
            s = audioitem.getTitle();
            if(s != null && s.length() > 0)
            {
                String artist = audioitem.getArtist();
                String album = audioitem.getAlbum();
                String year = audioitem.getYear();
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if(year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                if(hasArtist || hasAlbum || hasYear)
                {
                    s = s + " (";
                    if(hasArtist)
                    {
                        s = s + artist;
                        if(hasAlbum)
                            s = s + ", " + album;
                        if(hasYear)
                            s = s + ", " + year;
                    } else
                    if(hasAlbum)
                    {
                        s = s + album;
                        if(hasYear)
                            s = s + ", " + year;
                    } else
                    if(hasYear)
                        s = s + year;
                    s = s + ")";
                }
                // Web links add their URI after the description, separated by one space.
                if(audioitem.isWebLink())
                {
                    if(s.length() > 0)
                        s = s + " ";
                    s = s + audioitem.getUri();
                }
            } else
            {
                // An item with no title is described by its URI alone, without the web-link
                // suffix.
                String uri = audioitem.getUri();
                if(uri != null && uri.length() > 0)
                    s = audioitem.getUri();
                else
                    s = "";
            }
        } else
        {
            s = "";
        }
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Checks run in order and the first failure shows a long toast and returns: no mounted
     * storage, no playlist, an index out of range, a live stream, or a phone ringtone on a device
     * without a radio. Only then is SetRingtoneService started with the item, folder and type;
     * ringtoneType must be 1, 2 or 4, or getTypeName throws when a toast names it.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        String externalStorageState;
        externalStorageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if(!"mounted".equals(externalStorageState))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if(playlist.isValidIndex(index))
            audioItem = playlist.getItem(index);
        if(audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(audioItem.getType().isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only type 1, the phone ringtone, needs a radio; notification and alarm sounds go
        // through.
        if(!hasPhoneRadio() && ringtoneType == 1)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }  else {
        	Intent intent = new Intent(this, SetRingtoneService.class);
        	intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM", audioItem);
        	intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
        	intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        	startService(intent);
        	return;
        }
    }

    /**
     * Asks the playlist manager to load the JSON file that savePlaylist and expandPlaylist also
     * name, passing maxAgeMillis as its maximum age; the replies expected are the PLAYLIST_LOADED
     * and PLAYLIST_NOT_LOADED broadcasts that the playlist receiver handles.
     */
    private void loadPlaylistIfStale(long maxAgeMillis)
    {
        Intent intent = new Intent("com.dratefen.app.azulao.Audio155437.PlaylistManager.action.LOAD", null, this, com.dratefen.app.azulao.Audio155437_PlaylistManager.class);
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", "Audio155437_playlist.json");
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, keeping the same
     * adapter object, then restores the saved scroll position.
     */
    private void setupList(ListView listView)
    {
        if(listView == null) {
            return;
        }
        if(getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio155437));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        // listIndex and listTop are written by saveListPosition,
        // so both methods must keep the same keys.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            // Both keys default to 0, so a first run starts at the top of the list.
            int index = sharedPreferences.getInt("listIndex", 0);
            int top = sharedPreferences.getInt("listTop", 0);
            getListView().setSelectionFromTop(index, top);
        }
        // A pending sync starts track 0 when the service is idle, or when it is stopped on a
        // playlist from another source. && binds tighter than ||, so an idle service alone is
        // enough.
        if(pendingSync && playlist != null && audioService != null)
        {
            boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isIdle() || audioService.isStopped() && !flag)
                playTrack(0);
            // Cleared after one attempt, whether or not a track was started.
            pendingSync = false;
        }
    }

    /**
     * Static wrappers like this one let the receivers and helper classes in this package reach
     * private members of the activity.
     */
    static void setupListOf(Audio155437 audio, ListView view)
    {
        audio.setupList(view);
    }

    /**
     * With real metadata the dialog title becomes the item title, a blank line and the song title,
     * and the Shoutcast text lists status, listeners, peak, maximum and bitrate on separate lines;
     * otherwise only the item title is kept and the Shoutcast text is empty.
     */
    static void fillTrackInfo(Audio155437 audio, AudioItem item, TrackMetadata metadata)
    {
        // TrackMetadata.empty() is compared by identity, so only the very instance it returns is
        // treated as no metadata.
        if(metadata != null && metadata != TrackMetadata.empty())
        {
            // Example: item title "Radio" with song "Tune" gives "Radio", two line separators,
            // then "Tune"; an empty song title keeps just "Radio".
            String property = System.getProperty("line.separator");
            if(metadata.getSongTitle().length() > 0)
                audio.trackInfoTitle = item.getTitle() + property + property + metadata.getSongTitle();
            else
                audio.trackInfoTitle = item.getTitle();
            // A non-zero status reads as online and zero as offline.
            audio.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? audio.getString(R.string.metadata_status_online)
                    : audio.getString(R.string.metadata_status_offline)).append(property)
                    .append(audio.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(property)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.getPeakListeners()))).append(property)
                    .append(audio.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.getMaxListeners()))).append(property)
                    .append(audio.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else
        {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        // Artist, album and year are emptied on both branches, so their dialog sections stay
        // hidden.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
    }

    /**
     * Ends a fetch: both fetch fields are cleared first, then the display is posted to the handler
     * instead of run directly, so it runs later on the main thread.
     */
    private void finishTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        infoTask = null;
        pendingTrackItem = null;
        if(handler != null)
            handler.post(new TrackInfoRunnable155437(this, item, metadata));
    }

    /**
     * Sets the order on the local playlist and on the service's playlist, which may be different
     * objects, then updates the indicator, stores the mode name under PLAYLIST_MODE and shows the
     * optional toast.
     */
    private void setPlaylistMode(PlayOrder order, String s)
    {
        if(playlist != null)
        {
            playlist.setPlayOrder(order);
            // Choosing SHUFFLE always reshuffles the local playlist, even when it was already
            // shuffled.
            if(order == PlayOrder.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
        {
            servicePlaylist.setPlayOrder(order);
            // The service playlist reshuffles only when its order differs from the local one, so
            // both can keep one shuffled order; with no local playlist it always reshuffles.
            if(order == PlayOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(order);
        SharedPreferences sharedpreferences = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * SEQUENTIAL and any other order show the off icon.
     */
    private void updateShuffleIndicator(PlayOrder playorder)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageview == null)
            return;
        switch(playorder)
        {
        case SEQUENTIAL:
        default:
            imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            return;

        case SHUFFLE:
            imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
            break;
        }
    }

    /**
     * Unlike setPlaylistMode, repeat goes through the service's own setter rather than through its
     * playlist object.
     */
    private void setRepeatMode(RepeatMode repeatmode, String s)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.setRepeatMode(repeatmode);
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * The default case draws the same icon as OFF, so a mode without a case shows repeat off.
     */
    private void updateRepeatIndicator(RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview == null)
            return;
        switch(repeatmode)
        {
        default:
            imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            return;

        case OFF:
            imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            break;

        case ONE_TRACK:
            imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
            break;

        case ALL_TRACKS:
            imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
            break;
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and this activity's playlist is the one the service is playing.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause;
        if(playing && isPlayingPlaylist())
            showPause = true;
        else
            showPause = false;
        // Buttons are looked up on first use and kept in their fields.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    // Constant switches.
    static boolean isRefreshEnabled()
    {
        return true;
    }

    /**
     * A URI counts as cached only when the cache service is bound and the file at its cache path
     * exists; without the service nothing counts as cached.
     */
    static boolean isCached(Audio155437 audio, String s)
    {
        return audio.audioCacheService != null && s != null && s.length() > 0 && new File(audio.audioCacheService.getFilePath(s)).exists();
    }

    /**
     * Null is never new; any other string is new unless it equals lastBad7Html.
     */
    private boolean isNewHtml(String s)
    {
        return s != null && !s.equals(lastBad7Html);
    }

    /**
     * Marks index current locally, hands the whole playlist to the service and starts its play
     * action with TRACK_INDEX set to that index.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        // Precondition: setupList has installed the adapter and index is within it; the adapter
        // item is read before the service is checked.
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
        if(audioItem == null || audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.syncPlaylist();
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing trackTitle makes the next updateProgressBar reload the title from the service.
        trackTitle = null;
        // The progress bar is refreshed immediately only when
        // the service is already bound.
        if(!serviceBound) {
            // The flag is set before binding so a later onStart won't bind a second time;
            // updateProgressBar is skipped here because no service is bound yet.
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateProgressBar();
    }

    static void deliverTrackInfo(Audio155437 audio, AudioItem item, TrackMetadata metadata)
    {
        audio.finishTrackInfo(item, metadata);
    }

    /**
     * Before handing playlist to the service, carries over the service's position: when the
     * service holds a separate copy of the same playlist the current index is copied, and the
     * player state is copied in every case where the service has a playlist. If the service holds
     * a different playlist the method returns and leaves it in place.
     */
    static void syncServicePlaylist(Audio155437 audio, Playlist playlist)
    {
        if(audio.audioService != null && playlist != null)
        {
            Playlist current = audio.audioService.getPlaylist();
            if(current != null)
            {
                Playlist.prepareComparison();
                if(!current.isIdentical(audio.playlist))
                {
                    if(!current.isSamePlaylist(playlist))
                        return;
                    int index = current.getCurrentIndex();
                    // When the service's index doesn't point at its current item, the item is
                    // searched in the new playlist, first as an item and then by URI. Example:
                    // found at 5, so 5 becomes current; found neither way, -1 fails isValidIndex
                    // and the old index stays.
                    if(index == -1 || !AudioItem.isSame(current.getItem(index), audio.audioService.getCurrentItem()))
                    {
                        AudioItem item = audio.audioService.getCurrentItem();
                        if(item != null)
                        {
                            index = playlist.indexOf(item);
                            if(index == -1)
                                index = playlist.indexOfUri(item.getUri());
                        } else
                        {
                            index = -1;
                        }
                    }
                    if(playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                playlist.setPlayerState(audio.audioService.getState());
            }
            audio.audioService.setPlaylist(playlist);
            audio.audioService.syncPlaylist();
        }
    }

    static void setPlayButtons(Audio155437 audio, boolean flag)
    {
        audio.updatePlayButtons(flag);
    }

    /**
     * A single Toast is reused, so repeated messages replace its text instead of queueing more
     * toasts. Null or empty text shows nothing.
     */
    private void showToast(String s)
    {
        if(s == null || s.length() <= 0)
            return;
        if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if(toast != null)
        {
            toast.setText(s);
            toast.show();
        }
    }

    static boolean isPositionTraceEnabled()
    {
        return false;
    }

    static boolean checkNewHtml(Audio155437 audio, String s)
    {
        return audio.isNewHtml(s);
    }

    /**
     * 1, 2 and 4 match the types onContextItemSelected passes for ringtone, notification and
     * alarm; any other value throws.
     */
    private String getTypeName(int i)
    {
        switch(i)
        {
        case 1:
            return getString(R.string.ringtone);

        case 2:
            return getString(R.string.notification_sound);

        case 4:
            return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + i);
    }

    private void setTimeTotal(String s)
    {
        if(timeTotal == null)
            timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null)
            timeTotal.setText(s);
    }

    static boolean isNowPlayingTraceEnabled()
    {
        return true;
    }

    static int resetTrackInfoScroll(Audio155437 audio)
    {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    final void setTimeCurrent(String s)
    {
        if(timeCurrent == null)
            timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null)
            timeCurrent.setText(s);
    }

    static boolean isCacheTraceEnabled()
    {
        return false;
    }

    /**
     * Brings the cache entries of this playlist in line with the player; onStop cancels it.
     */
    void syncCache()
    {
        metadataTask = new AudioPlayerACacheSyncTask();
        metadataTask.player = this;
        metadataTask.execute();
    }

    static AudioItem clearPendingTrackItem(Audio155437 audio)
    {
        audio.pendingTrackItem = null;
        return null;
    }

    /**
     * Builds a playlist without tracks from the folder and stored modes, unlike the builder in
     * onCreate, and publishes it as the manager's current playlist. The manager is then asked to
     * fill it from the four resource arrays and save it to the shared JSON file. The refresh
     * spinner runs until the playlist receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    final void expandPlaylist()
    {
        Intent intent;
        Playlist playlist;
        intent = new Intent("com.dratefen.app.azulao.Audio155437.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio155437_PlaylistManager.class);
        playlist = new PlaylistExpander(this).setFolder("Audio155437/playlist_624629_495624_155437")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName()).build();
        // If the builder fails, the current list is redrawn as it is and no request is sent.
        if(playlist == null) {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            setupList(getListView());
            return;
        }
        Audio155437_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID", R.array.Audio155437_track_files);
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio155437_track_titles);
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio155437_track_descriptions);
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio155437_track_types);
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", "Audio155437_playlist.json");
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Before the menu is built, showProgress only records the request in progressPending.
        showProgress();
        return;
    }

    /**
     * statusText changes even when the view is absent, so the title survives in the saved state.
     */
    final void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitle == null)
            trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
            trackTitle.setText(title);
    }

    static AudioTask clearInfoTask(Audio155437 audio)
    {
        audio.infoTask = null;
        return null;
    }

    /**
     * Preferences decide the mode, with OFF when nothing is stored; valueOf never returns null, so
     * the playlist and service fallbacks apply only when getSharedPreferences returns null, and a
     * stored name that isn't a RepeatMode constant throws.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode tmode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
        if(sharedpreferences != null)
            tmode = RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if(tmode == null)
        {
            if(playlist != null)
                tmode = playlist.getRepeatMode();
            else
            if(audioService != null)
                tmode = audioService.getRepeatMode();
            else
                tmode = RepeatMode.OFF;
        }
        return tmode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    final PlayOrder getPlaylistMode()
    {
        PlayOrder playOrder = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
        if(sharedpreferences != null)
            playOrder = PlayOrder.valueOf(sharedpreferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        if(playOrder == null)
        {
            if(playlist != null)
                playOrder = playlist.getPlayOrder();
            else
            if(audioService != null)
                playOrder = audioService.getPlayOrder();
            else
                playOrder = PlayOrder.SEQUENTIAL;
        }
        return playOrder;
    }

    /**
     * Stores the first visible row and its pixel offset under the keys setupList reads back, plus
     * the player state and current index when a playlist exists.
     */
    private void saveListPosition()
    {
        int pos = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        // Example: row 12 scrolled up by 30 pixels saves listIndex 12 and listTop -30; an empty
        // list saves top 0.
        int top = view != null ? view.getTop() : 0;
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", pos);
                editor.putInt("listTop", top);
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * False whenever either side is missing; otherwise isSamePlaylist decides. This test gates the
     * service receiver, the progress bar and the prev and next buttons.
     */
    final boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Also forces the time text visible, since the blink may have stopped while it was hidden; the
     * ticker is stopped only once the time view has been looked up.
     */
    static void stopTimeBlink(Audio155437 audio)
    {
        if(audio.progressTicker != null && audio.timeCurrent != null)
        {
            audio.progressTicker.stop();
            audio.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE. A
     * missing manager is treated as having a radio.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Text comes from the service when it has a track, otherwise from the local current item.
     * Example: now-playing "Tune" from a web link gives the listening_to text for "Tune", a space
     * and the URI.
     */
    private Intent createShareIntent()
    {
        String s = "";
        if(audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                s = getString(R.string.listening_to, nowPlaying);
            AudioItem audioItem = audioService.getCurrentItem();
            if(audioItem != null && audioItem.isWebLink())
            {
                if(s.length() > 0)
                    s = s + " ";
                s = s + audioItem.getUri();
            }
        } else
        if(playlist != null && playlist.getCurrentIndex() != -1)
        {
            s = getTrackDescription(playlist.getCurrentItem());
        }
        // With nothing to describe, the share says the app title is being listened to.
        String shareText = s.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeIndex)) : s;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        return intent;
    }

    /**
     * The spinner replaces the refresh item's view; without that item the request is kept in
     * progressPending for later.
     */
    private void showProgress()
    {
        if(refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else
        {
            progressPending = true;
        }
    }

    /**
     * Looks the seek bar up again when onStop has cleared it, then rewinds it and the time text.
     */
    static void resetSeekBar(Audio155437 audio)
    {
        if(audio.seekBar == null)
            audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
        if(audio.seekBar != null)
            audio.seekBar.setProgress(0);
        audio.setTimeCurrent("0:00");
    }

    /**
     * Always clears the pending flag, so hiding before the menu exists cancels an earlier
     * showProgress.
     */
    final void hideProgress()
    {
        if(refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        progressPending = false;
    }

    /**
     * Refreshes the seek bar from the service: it is disabled unless this playlist is playing;
     * otherwise max, position, time texts and button visibility follow the service, and while
     * playing the progress updater is posted for one second later.
     */
    final void updateProgressBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null)
            return;
        // The disabled bar keeps whatever position it last showed.
        if(audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        if(audioService.hasTrack())
        {
            // Max is set before progress, because SeekBar clamps progress to the current max.
            seekBar.setMax(audioService.getDuration());
            if(trackTitle == null)
                setTrackTitle(audioService.getNowPlayingText());
            int pos = audioService.getPosition();
            // -1 from getPosition or getDuration means unknown and shows 0:00.
            if(pos != -1)
            {
                seekBar.setProgress(pos);
                setTimeCurrent(TimeFormatter.format(pos));
            } else
            {
                seekBar.setProgress(0);
                setTimeCurrent("0:00");
            }
            int dur = audioService.getDuration();
            if(dur != -1)
                setTimeTotal(TimeFormatter.format(dur));
            else
                setTimeTotal("0:00");
            // Removing first keeps repeated calls from stacking several updaters on the seek bar.
            seekBar.removeCallbacks(progressUpdater);
            if(audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        } else
        {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekPositionListener(this));
        // Buttons follow isPlaying, and updatePlayButtons also requires this playlist to be the
        // one playing.
        updatePlayButtons(audioService.isPlaying());
        return;
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, not the intent;
     * only the file name is sent.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.dratefen.app.azulao.Audio155437.PlaylistManager.action.SAVE", null, this, com.dratefen.app.azulao.Audio155437_PlaylistManager.class);
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", "Audio155437_playlist.json");
        Audio155437_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    static void startTimeBlink(Audio155437 audio)
    {
        if(audio.progressTicker != null)
            audio.progressTicker.start();
    }

    /**
     * The icons come from the stored preferences, not from the playlist objects.
     */
    static void updateIndicators(Audio155437 audio)
    {
        audio.updateShuffleIndicator(audio.getPlaylistMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    static void playFirstTrack(Audio155437 audio)
    {
        audio.playTrack(0);
    }

    static boolean clearPendingSync(Audio155437 audio)
    {
        audio.pendingSync = false;
        return false;
    }

    static TrackInfoTask2 clearLastLoadTask(Audio155437 audio)
    {
        audio.lastLoadTask = null;
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts its current index, or 0 with no playlist.
     * Pause and stop only send the service action, and nothing happens while the service is
     * unbound.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int id = view.getId();
        if(id == R.id.play) {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int i = 0;
                if(playlist != null)
                    i = playlist.getCurrentIndex();
                intent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", i);
                intent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
            return;
        } else if(id == R.id.pause) {
            if(audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return;
        } else if(id == R.id.stop) {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return;
        } else if(id == R.id.prev) {
            if(isPlayingPlaylist())
            {
                // Prev and next go to the service only when it plays this playlist.
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                // Otherwise prev only moves the local cursor and redraws the list, so the next
                // play press starts from the new index.
                playlist.previous();
                BaseAdapter baseadapter = (BaseAdapter)getListAdapter();
                if(baseadapter != null)
                    baseadapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if(id == R.id.next) {
            if(isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                // A MANUAL advance moves the local cursor the same way prev does, by the
                // playlist's own order.
                playlist.advance(TrackAdvance.MANUAL);
                BaseAdapter baseadapter1 = (BaseAdapter)getListAdapter();
                if(baseadapter1 != null)
                    baseadapter1.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if(id == R.id.indicator_shuffle_box) {
        	// The shuffle box toggles between the two orders read from preferences and toasts the
        	// new one.
        	if(getPlaylistMode() == PlayOrder.SEQUENTIAL) {
        		setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        		return;
        	} else {
        		setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        		return;
        	}
        } else if(id != R.id.indicator_repeat_box)
            return;
        // Only the repeat box reaches here; it cycles OFF to ONE_TRACK to ALL_TRACKS and back to
        // OFF, toasting each new mode.
        RepeatMode repeatmode = getRepeatMode();
        switch(repeatmode)
        {
        default:
            return;

        case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

        case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

        case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
    }

    /**
     * Item ids hold the list position and group ids the action; positionOffset turns the position
     * into a playlist index. Groups 1 to 3 set ringtone, notification and alarm sounds as types 1,
     * 2 and 4, 4 shares, 6 opens track info, 11 to 13 and 19 manage the cache, 14 and 15 play, 16
     * pauses, 17 stops and 18 rewinds.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem)
    {
        int i = menuItem.getItemId();
        // An id of -1 isn't treated as a position and goes to the superclass.
        if(i == -1)
            return super.onContextItemSelected(menuItem);
        int k = positionOffset + i;
        switch(menuItem.getGroupId())
        {
        case 1:
            if(ringtoneEnabled)
                setAsRingtone(k, 1);
            break;

        case 2:
            if(notificationEnabled)
                setAsRingtone(k, 2);
            break;

        case 3:
            if(alarmEnabled)
                setAsRingtone(k, 4);
            break;

        case 4:
            if(shareEnabled)
            {
                Intent shareIntent;
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(k);
                    if(audioitem != null)
                    {
                        String description = getTrackDescription(audioitem);
                        // Same fallback as createShareIntent: an empty description shares the app
                        // title instead.
                        String shareText = description.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeIndex)) : description;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    shareIntent = null;
                }
                if(shareIntent != null)
                    startActivity(shareIntent);
            }
            break;

        case 6:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(k);
                if(item != null)
                {
                    pendingTrackItem = item;
                    // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch for
                    // pendingTrackItem.
                    showDialog(3);
                }
            }
            break;

        case 11:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(k);
                // Only cacheable, non-live items download; a bound cache service is called
                // directly, otherwise the cache service is started with a DOWNLOAD intent. Group
                // 11 asks for autoplay and group 12 doesn't.
                if(item != null && item.isCacheable() && !item.getType().isLiveStream())
                {
                    if(audioCacheService != null)
                    {
                        // break leaves the switch and skips the intent fallback.
                        audioCacheService.download(item.getUri(), false, true);
                        break;
                    }
                    Intent intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.dratefen.app.azulao.AudioCacheService.class);
                    intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", item.getUri());
                    intent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", true);
                    startService(intent);
                }
            }
            break;

        case 12:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(k);
                if(item != null && item.isCacheable() && !item.getType().isLiveStream())
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.download(item.getUri(), false, false);
                        break;
                    }
                    Intent intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.dratefen.app.azulao.AudioCacheService.class);
                    intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", item.getUri());
                    intent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            break;

        case 13:
            if(playlist != null && audioCacheService != null)
            {
                AudioItem item = playlist.getItem(k);
                if(item != null)
                    audioCacheService.cancelDownload(item.getUri());
            }
            break;

        case 14:
            playTrack(k);
            break;

        case 15:
            playTrack(k);
            break;

        case 16:
            // Pause and stop act only on the row the service is playing from this playlist; other
            // rows do nothing.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(k))
            {
                audioService.syncPlaylist();
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(k))
            {
                audioService.syncPlaylist();
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Rewinding the playing track seeks the service to 0 and resets its cached progress; any
        // other row only resets cached progress, which needs the cache service. The list is
        // redrawn only when something changed.
        case 18:
            if(audioService != null && playlist != null)
            {
                boolean flag;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(k))
                {
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUriAt(k), 0);
                    flag = true;
                } else
                if(audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUriAt(k), 0);
                    flag = true;
                } else
                {
                    flag = false;
                }
                if(flag)
                {
                    BaseAdapter baseadapter = (BaseAdapter)getListAdapter();
                    if(baseadapter != null)
                        baseadapter.notifyDataSetChanged();
                }
            }
            break;

        case 19:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(k);
                if(item != null) {
	            // As with downloads, a bound cache service deletes directly; otherwise a DELETE
	            // intent starts the service.
	            if(audioCacheService != null) {
	                audioCacheService.deleteCache(item.getUri());
	                break;
	            }
	            Intent intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DELETE", null, getApplicationContext(), com.dratefen.app.azulao.AudioCacheService.class);
	            intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", item.getUri());
	            startService(intent);
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }
        // Every group with a case returns true, even when its guard let nothing happen.
        return true;
    }

    /**
     * The music controls are inflated into the stub. With the inflated id View.NO_ID, the
     * inflated layout keeps its own id.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.audio_list);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            viewstub.setInflatedId(View.NO_ID);
            View view = viewstub.inflate();
            if(view == null)
            {
                viewstub.setVisibility(View.GONE);
            } else {
	            TextView textView = (TextView)view.findViewById(R.id.track_title);
	            if(textView != null)
	            {
	                try
	                {
	                    // A color string that fails to parse keeps the layout's color instead of
	                    // failing onCreate.
	                    textView.setTextColor(ColorParser.parseColor("#bebebe"));
	                }
	                catch(IllegalArgumentException e)
	                {
	                    // keep the default color
	                }
	            }
            }
        }
        // Each control sends its clicks to onClick; a missing view is skipped, so a layout without
        // some controls still loads.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if(shuffleBox != null)
            shuffleBox.setOnClickListener(this);
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if(repeatBox != null)
            repeatBox.setOnClickListener(this);
        // The theme index is resolved before the action bar is themed with it.
        if(themeIndex == -1)
            themeIndex = ThemeHelper.getThemeIndex(this);
        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null)
        {
            ThemeHelper.setupActionBar(actionbar, false, homeUpHelper.shouldUseHomeAsUp(this, "list"));
            ThemeHelper.applyTheme(this, actionbar, themeIndex);
        }
        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if(backgroundImage != null)
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio155437_background_image);
        View frosting = findViewById(R.id.background_frosting);
        if(frosting != null)
            frosting.setBackgroundColor(0x7f333333);
        boolean flag;
        if(bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBad7Html = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A fetch that was underway counts as showing track info, which forces a maximum age
            // of 0 below.
            flag = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            flag = false;
        }
        // Reset on every creation, including a restore.
        pendingSync = false;
        // When the manager is idle, an expandable playlist is requested from the saved file and a
        // plain one is built from the resource arrays at once. When the manager is busy, its reply
        // is left to the playlist receiver, and only the refresh flags and spinner are set up
        // here.
        if(!Audio155437_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio155437_track_types, R.array.Audio155437_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 24 hours (86400000 ms), or 0 when track info was showing or
                // being fetched before recreation.
                loadPlaylistIfStale(!showingTrackInfo && !flag ? 86400000L : 0L);
            } else
            {
                playlist = new PlaylistExpander(this).setFolder("Audio155437/playlist_624629_495624_155437")
                        .setTracks(this, R.array.Audio155437_track_files, R.array.Audio155437_track_titles,
                        R.array.Audio155437_track_descriptions, R.array.Audio155437_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName()).build();
                setupList(listView);
            }
        } else
        {
            // After a restore these flags came from the bundle; a fresh start computes them here.
            if(bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio155437_track_types, R.array.Audio155437_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio155437_PlaylistManager.isExpanding(this))
                showProgress();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        AppInitializer.init(this);
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
    }

    /**
     * Adds nothing when there is no playlist or the position is out of range.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, android.view.ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        // A list view's context menu info is an AdapterContextMenuInfo, so the cast holds for the
        // registered list.
        AdapterView.AdapterContextMenuInfo adaptercontextmenuinfo = (AdapterView.AdapterContextMenuInfo)contextmenuinfo;
        int i = adaptercontextmenuinfo.position + positionOffset;
        if(playlist == null || !playlist.isValidIndex(i))
            return;
        AudioItem audioitem = playlist.getItem(i);
        if(audioitem != null)
        {
            contextmenu.setHeaderTitle(audioitem.getTitle());
            contextmenu.add(6, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_track_info);
        } else
        {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone item is hidden on devices without a phone radio, matching the check in
        // setAsRingtone.
        if(ringtoneEnabled && hasPhoneRadio())
            contextmenu.add(1, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_ringtone);
        if(notificationEnabled)
            contextmenu.add(2, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_notification_sound);
        if(alarmEnabled)
            contextmenu.add(3, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_alarm_sound);
        if(shareEnabled)
            contextmenu.add(4, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_share);
        // A remote track can be downloaded into the cache, and deleted from it once there.
        if(audioitem != null && audioitem.isCacheable() && !audioitem.getType().isLiveStream())
        {
            if(isCached(this, audioitem.getUri()))
                contextmenu.add(19, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_delete_download);
            else
                contextmenu.add(12, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_download);
        }
    }

    /**
     * Dialogs by id: 0 is about, 2 is track info and 3 is the progress shown while info is
     * fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        Dialog dialog;
        switch(i) {
        case 0:
        	dialog = AboutDialogFactory.createAboutDialog(this);
            break;
        case 2:
        	View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	// The view is kept so onPrepareDialog can fill it each time the dialog is shown.
        	trackInfoView = view;
        	dialog = (new android.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(view).setPositiveButton(android.R.string.ok, new AudioPlayerAOnClickListener(this)).setOnCancelListener(new AudioPlayerAOnCancelListener(this)).create();
            break;
        case 3:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
        	progressDialog.setOnCancelListener(new AudioPlayerACancelTaskListener(this));
        	dialog = progressDialog;
            break;
        default:
        	dialog = super.onCreateDialog(i);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getSupportMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                ShareActionProvider shareactionprovider = (ShareActionProvider)menuitem.getActionProvider();
                if(shareactionprovider != null)
                {
                    shareactionprovider.a("share_history.xml");
                    shareactionprovider.a(createShareIntent());
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        menuinflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item stays only when needed, and a spinner owed from before the menu existed
        // is shown now.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending)
                showProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running info fetch with interruption and drops the service reference and the
     * background image's drawables.
     */
    @Override
    protected void onDestroy()
    {
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if(backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * A row tap plays that row's track; a negative index is ignored.
     */
    @Override
    protected void onListItemClick(ListView listview, View view, int i, long l)
    {
        int index = positionOffset + i;
        if(index >= 0)
            playTrack(index);
        super.onListItemClick(listview, view, i, l);
    }

    /**
     * handled set to 1 consumes the item. Shuffle items return 0 and fall through to ThemeHelper and
     * the superclass after acting. Repeat items are consumed only when a playlist exists;
     * otherwise nothing changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        byte handled;
        switch(menuItem.getItemId())
        {
        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = 1;
            break;

        case R.id.refresh:
        	// The scroll position is saved first because expansion rebuilds the list through
        	// setupList, which restores it.
        	saveListPosition();
        	expandPlaylist();
        	handled = 1;
            break;

        case R.id.share:
        	startActivity(createShareIntent());
        	handled = 1;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(PlayOrder.SHUFFLE, null);
            handled = 0;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            handled = 0;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                handled = 1;
            } else
            {
                handled = 0;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = 1;
            } else
            {
                handled = 0;
            }
            break;

        case R.id.repeat_mode_all:
        	if(playlist != null)
        	{
        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
        		handled = 1;
        	} else
        	{
        		handled = 0;
        	}
            break;

        case R.id.goto_current_track:
        	if(playlist != null)
        	{
        		if(isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
        		{
        			// setSelection takes a list position, so the offset is subtracted from the
        			// playlist index.
        			getListView().setSelection(playlist.getCurrentIndex() - positionOffset);
        			handled = 1;
        			break;
        		}
        	}
        	// When the service holds no current track of this list, the item ends with the no_current_track toast.
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = 1;
        	break;

        default:
            handled = 0;
            break;
        }
        // The || stops at the first true, so ThemeHelper and the superclass see only items left
        // unhandled.
        return handled != 0 || ThemeHelper.handleOptionsItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Scroll position and player state are saved on every pause, so setupList can restore them
     * after a later creation.
     */
    @Override
    protected void onPause()
    {
        ActivityHooks.onPause(this);
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, one section each for artist, album, year,
     * Shoutcast and description; dialog 3 starts the metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == 2)
        {
            // Nothing is filled unless showingTrackInfo is set and the dialog's view exists.
            if(!showingTrackInfo || trackInfoView == null)
                return;
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(titleText != null)
            {
                if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleText.setText(trackInfoTitle);
                else
                    titleText.setText(getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if(artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if(artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if(artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
	            if(artistHeading != null)
	                artistHeading.setVisibility(View.GONE);
	            if(artistLine != null)
	                artistLine.setVisibility(View.GONE);
	            if(artistText != null)
	                artistText.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if(albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if(albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if(albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
	            if(albumHeading != null)
	                albumHeading.setVisibility(View.GONE);
	            if(albumLine != null)
	                albumLine.setVisibility(View.GONE);
	            if(albumText != null)
	                albumText.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
                if(yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if(yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if(yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
            if(yearHeading != null)
                yearHeading.setVisibility(View.GONE);
            if(yearLine != null)
                yearLine.setVisibility(View.GONE);
            if(yearText != null)
                yearText.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if(shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
            if(shoutcastHeading != null)
                shoutcastHeading.setVisibility(View.GONE);
            if(shoutcastLine != null)
                shoutcastLine.setVisibility(View.GONE);
            if(shoutcastText != null)
                shoutcastText.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if(descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(scrollview != null)
                        scrollview.post(new AudioPlayerAScrollRunnable(this, scrollview));
                }
            } else {
	            if(descriptionHeading != null)
	                descriptionHeading.setVisibility(View.GONE);
	            if(descriptionLine != null)
	                descriptionLine.setVisibility(View.GONE);
	            if(descriptionText != null)
	                descriptionText.setVisibility(View.GONE);
            }
        } else
        if(i == 3)
        {
            AudioItem audioitem = pendingTrackItem;
            // A null pendingTrackItem posts an error runnable instead of starting a fetch.
            if(audioitem != null)
            {
                // Files are read by a metadata task: assets through a file descriptor under the
                // playlist folder, other URIs by path. Live streams fetch the page at their URI
                // instead.
                if(!audioitem.getType().isLiveStream())
                {
                    pendingTrackItem = audioitem;
                    AudioPlayerATrackInfoCallback audioplayeratrackinfocallback = new AudioPlayerATrackInfoCallback(this, audioitem);
                    if(audioitem.isAsset())
                    {
                        AssetMetadataTask assetmetadatatask = new AssetMetadataTask(audioplayeratrackinfocallback);
                        infoTask = assetmetadatatask;
                        try
                        {
                            String uri = audioitem.getUri();
                            String folder = playlist != null ? playlist.getFolder() : "Audio155437/playlist_624629_495624_155437";
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an empty
                            // or null folder opens the URI itself.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetmetadatatask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                        }
                        catch(IOException ioexception)
                        {
                            // If the asset can't be opened, the fetch state is cleared and a
                            // fallback display is posted instead.
                            ioexception.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if(handler != null)
                                handler.post(new AudioPlayerAFallbackInfoRunnable(this, audioitem));
                        }
                    } else
                    {
                        LocalMetadataTask localmetadatatask = new LocalMetadataTask(audioplayeratrackinfocallback);
                        infoTask = localmetadatatask;
                        localmetadatatask.execute(new String[] {
                            audioitem.getUri()
                        });
                    }
                } else
                if(isNewHtml(audioitem.getUri()))
                {
                    pendingTrackItem = audioitem;
                    AudioPlayerAPlaybackListener audioplayeraplaybacklistener = new AudioPlayerAPlaybackListener(this, audioitem);
                    HtmlFetcher htmlfetcher = new HtmlFetcher(audioplayeraplaybacklistener);
                    infoTask = htmlfetcher;
                    htmlfetcher.execute(new String[] {
                        audioitem.getUri()
                    });
                } else
                {
                    // A live-stream URI that isn't new, because it is null or equals lastBad7Html,
                    // skips the fetch and shows empty metadata at once.
                    finishTrackInfo(audioitem, TrackMetadata.empty());
                }
            } else
            if(handler != null)
                handler.post(new AudioPlayerATrackInfoErrorRunnable(this));
        }
    }

    /**
     * Checks the submenu items matching the stored shuffle and repeat modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if(menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if(submenu != null)
            {
                MenuItem menuitem1 = submenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(menuitem1 != null)
                    menuitem1.setChecked(true);
            }
        }
        MenuItem menuitem2 = menu.findItem(R.id.repeat_mode);
        if(menuitem2 != null)
        {
            SubMenu submenu1 = menuitem2.getSubMenu();
            if(submenu1 != null)
            {
                int i = R.id.repeat_mode_off;
                switch(getRepeatMode())
                {
                case OFF:
                    i = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    i = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    i = R.id.repeat_mode_all;
                    break;
                }
                MenuItem menuitem3 = submenu1.findItem(i);
                if(menuitem3 != null)
                    menuitem3.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, the manager's stored status picks the next step: EXPANDED
     * re-expands, SAVED reloads with a 24-hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            ActivityHooks.onRestart();
            PlaylistStatus playliststatus = Audio155437_PlaylistManager.readStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if(playliststatus == PlaylistStatus.SAVED)
            	loadPlaylistIfStale(86400000L);
        }
    }

    /**
     * Held until onResume applies it to the list.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
        listState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back; renaming one side needs the same
     * change on the other.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        listState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", listState);
        if(pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing; otherwise no key is saved
        // and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Each receiver is created and registered only when its field is null, which onStop restores,
     * so repeated starts never register one twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityHooks.onStart(this);
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);
        playerType = PodcastPreferences.getStreamType(this);
        // Binds only once per start. The PLAYER_TYPE extra is 0.
        if(!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dratefen.app.azulao.audio.action.START", null, this, com.dratefen.app.azulao.AudioService.class);
            intent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, com.dratefen.app.azulao.AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if(audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.dratefen.app.azulao.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.dratefen.app.azulao.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.dratefen.app.azulao.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.dratefen.app.azulao.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Audio155437$AudioServiceReceiver(this);
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new Audio155437$SetRingtoneReceiver(this);
            if(setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentfilter1);
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.dratefen.app.azulao.Audio155437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.dratefen.app.azulao.Audio155437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.dratefen.app.azulao.Audio155437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.dratefen.app.azulao.Audio155437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.dratefen.app.azulao.Audio155437.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new Audio155437$PlaylistManagerReceiver(this);
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, intentfilter2);
        }
        // Runs last, so the seek bar reflects the service when it is already bound.
        updateProgressBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the three receivers and clears the cached
     * views that the receivers test for null.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio155437_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        if(serviceBound || serviceBindRequested)
        {
            // Unbinding also runs when only a bind request is pending, with the same connection
            // object.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing these makes later lookups start from fresh views and lets the receivers' null
        // checks skip them.
        trackTitle = null;
        seekBar = null;
        hideProgress();
        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
