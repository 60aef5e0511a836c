package com.dratefen.app.azulao;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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

public class Audio155417 extends SherlockListActivity implements View.OnClickListener {

    private static boolean initialFlag = true;

    // Used to activate the Up as Home navigation pattern.
    private static HomeUpHelper analyticsHelper = new HomeUpHelper();

    // Holds our menu item, so we can alter it when expanding the playlist.
    private MenuItem refreshItem;

    // Theme support.
    int themeIndex = -1;

    private StreamType streamType = StreamType.STREAM;

    // Toast support.
    private Toast toast = null;

    // Receiver to refresh list based on audio service state changes.
    private AudioServiceReceiver audioServiceReceiver;

    // Receiver for ringtone service broadcasts.
    private SetRingtoneReceiver ringtoneReceiver;

    // Receiver for playlist manager service broadcasts.
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Audio service interface.
    AudioService audioService;
    boolean serviceBound = false;
    private boolean bindRequested = false;

    boolean cacheServiceBound;
    CacheRefreshTask loadTask;

    // Audio cache service interface.
    AudioCacheService cacheService;

    // Whether playback should be started once the list adapter is ready.
    boolean restorePending;
    private boolean configurationRetained;

    // Whether operations are allowed.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Share support.
    private boolean showShareAction = true;

    // Text displayed as the track title.
    String statusText;

    // Attributes to control playlist saving and restoring.
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private Parcelable listState;
    private int listOffset;

    // The current playlist.
    Playlist playlist;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    SeekBar seekBar;
    boolean blinkVisible = false;
    TrackInfoTask2 loadTaskRef;

    // Track info shown in the track info dialog.
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    AudioTask trackInfoTask;
    boolean showingTrackInfo;

    // Compared against stream URIs before fetching stream metadata.
    volatile String lastHtml;

    // References to some of the control views.
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Blinks the current time while playback is paused.
    ProgressTicker progressTimer = new ProgressTicker(new BlinkRunnable(this));

    // Update timer, to get current playback position.
    Runnable positionUpdater = new ProgressUpdater(this);

    // Handler to coordinate communication between this activity and the
    // background track info task.
    private final Handler mainHandler = new Handler();

    // Display rotation when the activity was created.
    private int displayRotation = -1;

    // Connection to allow activity to bind to play service.
    private ServiceConnection playerConnection = new PlaybackConnection(this);

    // Connection to allow activity to bind to cache service.
    private ServiceConnection cacheConnection = new CacheConnection(this);

    /**
     * Builds the share text describing the given item.
     */
    private String describeItem(AudioItem item) {
        // Worked examples: title "T", album "A", artist "R", year "Y" gives "T (A, R, Y)". Without
        // the album it gives "T (R, Y)", with only a year "T (Y)", and with no extras just "T". A
        // remote item then appends a space and its URI.
        String description = "";

        // Add audio information to description.
        if (item != null) {
            description = item.getTitle();
            if (description != null && description.length() > 0)  {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            description += artist;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else if (hasYear) {
                            description += year;
                        }
                    }
                    description += ")";
                }

                // Add the item's URI to description.
                if (item.isWebLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getUri();
                }
            } else {
                // With no title, the URI alone is used, and a null or empty URI gives "". A null
                // item also leaves "".
                description = item.getUri();
                if (description != null && description.length() > 0) {
                    description = item.getUri();
                } else {
                    description = "";
                }
            }
        }

        // Wrap a non-empty description in the listening-to message.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Calls the ringtone service to make the selected item a ringtone,
     * notification sound, or alarm sound. Fails for live streams.
     */
    private void setAsSound(int position, int soundType) {

        // Verify that external storage is available.
        boolean available = false;
        // The checks run in order: mounted storage, playlist, valid index, not a live stream, then
        // telephony for ringtones. Each failure shows its own toast and stops.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            available = true;
        }

        // Make sure we have a playlist to work with.
        if (available) {
            if (playlist != null) {

                // Verify playlist items are valid.
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {

                    // Make sure it is a supported type.
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent sendIntent = new Intent(this, SetRingtoneService.class);

                        // Set the ringtone via service.
                        sendIntent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM", item);
                        sendIntent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER",
                            playlist.getFolder());
                        sendIntent.putExtra("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(sendIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Causes the playlist manager to load the playlist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent sendIntent = new Intent("com.dratefen.app.azulao.Audio155417.PlaylistManager.action.LOAD", null, this,
            Audio155417_PlaylistManager.class);
        // This file name must match the one in savePlaylist and expandPlaylist, so load, save and
        // expand use the same file.
        sendIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
            "Audio155417_playlist.json");
        sendIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(sendIntent);
    }

    /**
     * Creates the list adapter if necessary to display the playlist.
     */
    void updateListAdapter(ListView listView) {
        if (listView != null) {

            // The first call creates the adapter. Later calls swap the playlist into the existing
            // adapter.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio155417));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Move to saved position, if any position is saved.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {

                // Get the saved position from a previous session.
                int savedPosition = settings.getInt("listIndex", 0);
                // listIndex and listTop are written by savePosition. Both default to 0, which
                // scrolls to the top.
                int savedTop = settings.getInt("listTop", 0);

                // Set the list view to the saved position.
                getListView().setSelectionFromTop(savedPosition, savedTop);
            }

            // Start the first track if a restore is pending.
            if (restorePending && playlist != null && audioService != null) {
                // This is computed before playTrack, which hands our playlist to the service.
                boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts when the service is idle, or when it is stopped on another
                // playlist. A stopped service already on our playlist is left alone. The flag
                // clears either way, so this runs at most once per pending restore.
                if (audioService.isIdle()) {
                    playTrack(0);
                } else if (audioService.isStopped() && !isMyPlaylist) {
                    playTrack(0);
                }
                restorePending = false;
            }
        }
    }

    /**
     * Fills the track info fields from the item and its stream metadata.
     */
    void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The comparison is by reference against the shared empty instance, so only that instance
        // and null take the plain branch. item must be non-null in both branches.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // With a song title, the result is the item title, a blank line, then the song.
                // For example, "Station" and "Song" with a "\n" separator give "Station\n\nSong".
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast = new StringBuilder()
                .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    metadata.getPeakListeners())).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    metadata.getMaxListeners())).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
                .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those rows for
        // this info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the pending track info request.
     */
    final void resetTrackInfoState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Clears the pending track info request and hands the metadata to the
     * UI thread.
     */
    void applyMetadata(final AudioItem audioItem, final TrackMetadata metadata) {
        // The pending request is cleared before posting, so no task or item counts as in flight
        // after this call. The UI work runs later on the thread of mainHandler.
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new PlaybackStarter(this, audioItem, metadata));
        }
    }

    /**
     * Shows the shuffle indicator matching the given play order.
     */
    private void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the play order to our playlist and the service's playlist,
     * saves it and optionally shows a message.
     */
    private void setShuffleMode(PlayOrder playOrder, String message) {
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
            if (playOrder == PlayOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playOrder);
        // Shuffle and repeat modes share this preferences file with getPlaylistMode and
        // getRepeatMode. The name must stay identical in all four methods.
        SharedPreferences settings = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum constant name. Renaming a PlayOrder constant makes valueOf in
                // getPlaylistMode throw on values saved earlier.
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat indicator matching the given repeat mode.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and our playlist, saves it and
     * optionally shows a message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum constant name, which getRepeatMode reads back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reports whether the cache service has a local copy for the URI.
     */
    boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Reports whether the given URI differs from the last one remembered.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * Sends intent to start playing the new track.
     */
    private void playTrack(int newTrackIndex) {
        if (playlist != null) {
            // The local index changes even when no item or service is available.
            playlist.setCurrentIndex(newTrackIndex);
        }
        // Requires the list adapter to be set.
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(newTrackIndex);

        // Start playing the track in the service.
        if (audioItem != null && audioService != null) {

            // Update the service with our playlist.
            audioService.setPlaylist(playlist);
            // The service gets our playlist and syncPlaylist before the play intent, so
            // TRACK_INDEX is read against this playlist.
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);

            // Create intent to play the audio content.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", newTrackIndex);

            // Pass the intent to the service to start playing it.
            startService(playIntent);
            // Nulling the view makes updateSeekBar set the title from the service again, since it
            // only does so when trackTitleView is null.
            trackTitleView = null;
            // bindRequested stops onStart from binding a second time while this bind is pending.
            // When already bound, the seek bar is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Links the given playlist with the one the service is playing, keeping
     * the current track when both describe the same list.
     */
    private void linkPlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                // Called before the playlist comparisons that follow.
                Playlist.prepareComparison();
                // When the service's playlist equals ours, the index search is skipped and the new
                // playlist keeps its own current index.
                if (!activePlaylist.isIdentical(playlist)) {
                    // If the service plays some other list, it is left alone. Returning here skips
                    // setPlaylist and syncPlaylist below.
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the item the
                    // service reports as current. Otherwise the new list is searched by item, then
                    // by URI. For example, if the service sits at index 4 but that item is at 6 in
                    // the new list, pos becomes 6. No current item gives -1.
                    int pos = activePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.isSame(activePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            pos = newPlaylist.indexOf(currentItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    // Continue with the same track.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // Copies the service's player state onto the new list.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // This is also reached when the service has no playlist yet. The new list then becomes
            // the service's list unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    /**
     * Displays a toast message.
     */
    private void showToast(String message) {

        // Display a toast message about the state change.
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so a new message replaces the text of the one already
            // shown.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Display or update the toast message.
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Updates the UI element showing the total time.
     */
    private void setTotalTime(String timeAt) {

        // Set the text view's text.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeAt);
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result = "";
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

    /**
     * Sets the display text to show how far into the current track we
     * are.
     */
    final void setCurrentTime(String timeAt) {

        // Set the text view's text.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeAt);
        }
    }

    /**
     * Binds to the audio cache service.
     */
    final void requestServiceBinding() {
        cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends intent to expand the playlist.
     */
    final void expandPlaylist() {
        Intent sendIntent = new Intent("com.dratefen.app.azulao.Audio155417.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio155417_PlaylistManager.class);
        // Uses the same folder that onCreate uses for the fixed playlist.
        Playlist activePlaylist = new PlaylistExpander(this)
            .setFolder("Audio155417/playlist_624629_495624_155417")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlayOrder(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();
        // A null build shows a toast and redraws the current list without contacting the manager.
        if (activePlaylist != null) {

            // Let playlist manager access playlist.
            Audio155417_PlaylistManager.setCurrentPlaylist(activePlaylist);

            // Include resource ids for hardcoded playlist entries.
            sendIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio155417_track_files);
            sendIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio155417_track_titles);
            sendIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio155417_track_descriptions);
            sendIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio155417_track_types);

            // Identify a file where it is OK to save the playlist.
            sendIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
                "Audio155417_playlist.json");
            sendIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(sendIntent);
            // The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Sets the text to display the title of the current track or radio
     * station.
     */
    final void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Returns repeat mode.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences settings = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // The stored string must be a RepeatMode name, since valueOf throws
            // IllegalArgumentException on anything else. OFF is used when nothing was saved.
            result = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.getRepeatMode();
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Returns playlist mode.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder result = null;
        SharedPreferences settings = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // The stored string must be a PlayOrder name, since valueOf throws
            // IllegalArgumentException on anything else. SEQUENTIAL is used when nothing was
            // saved.
            result = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlayOrder();
            } else if (audioService != null) {
                result = audioService.getPlayOrder();
            } else {
                result = PlayOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Saves the ListView's current position.
     */
    private void savePosition() {

        // Save the list view's current position.
        int pos = getListView().getFirstVisiblePosition();
        // The first visible row's top in pixels is negative when the row is partly scrolled off.
        // For example, a row 12 px above the top stores -12, which setSelectionFromTop restores.
        // An empty list stores 0.
        View top = getListView().getChildAt(0);
        int offset = (top == null) ? 0 : top.getTop();

        // Get preferences in which we can save current position.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {

            // Get an editor so we can update the preferences.
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {

                // Store the list position.
                editor.putInt("listIndex", pos);
                editor.putInt("listTop", offset);

                // Also save the state of our player, and the current track.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    // This may be -1, the value used elsewhere for no current track.
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // Commit the value.
                editor.commit();
            }
        }
    }

    /**
     * Reports whether the current playlist is the one playing now.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Indicates whether the device supports phone calls.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present, so ringtone options stay
        // available.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates share intent, to be used by the share action provider.
     */
    private Intent createShareIntent() {

        // Prefer what the service reports as playing.
        String description = "";
        if (audioService != null && audioService.hasTrack()) {
            String statusStr = audioService.getNowPlayingText();
            // The no-track placeholder is not shared.
            if (statusStr != null && statusStr.length() > 0 &&
                    !statusStr.equals(getString(R.string.no_track))) {
                description = getString(R.string.listening_to, statusStr);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            // The remote URI is added even when the text was skipped. The description is then the
            // bare URI, without the listening_to wrapper.
            if (currentItem != null && currentItem.isWebLink()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += currentItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {

            // Fall back to the playlist's current item.
            description = describeItem(playlist.getCurrentItem());
        }

        // Use the theme name if there is no audio.
        if (description.length() == 0) {
            description = getString(R.string.listening_to,
                    ThemeHelper.getAppTitle(this, themeIndex));
        }

        // Send share intent.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        return intent;
    }

    /**
     * Shows the progress item in the menu. Used when the playlist is being
     * expanded to signal the background task is doing something.
     */
    private void showRefreshProgress() {
        // Until the menu item exists, the request is kept in startProgressWhenReady.
        // onCreateOptionsMenu then starts the progress once the item exists.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides the progress item in the menu.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Requests current status from service so we can draw seek bar and
     * elapsed time properly.
     */
    final void updateSeekBar() {

        // Requests current status from service.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays from our playlist. Otherwise it is
            // disabled and its values are left as they were.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    // Set the current time and max.
                    seekBar.setMax(audioService.getDuration());

                    // Display current track title.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the current position.
                    int timeAt = audioService.getPosition();
                    // A position or duration of -1 is shown as "0:00".
                    if (timeAt != -1) {
                        seekBar.setProgress(timeAt);
                        setCurrentTime(TimeFormatter.format(timeAt));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int timeTotal = audioService.getDuration();
                    if (timeTotal != -1) {
                        setTotalTime(TimeFormatter.format(timeTotal));
                    } else {
                        setTotalTime("0:00");
                    }

                    seekBar.removeCallbacks(positionUpdater);
                    // Keep updating the position while playing.
                    if (audioService.isPlaying()) {
                        // The updater is posted once, 1000 ms later, and only while playing.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Adjust current playback position when user moves the seek bar.
                seekBar.setOnSeekBarChangeListener(new SeekListener(this));

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    final void savePlaylist() {
        Intent sendIntent = new Intent("com.dratefen.app.azulao.Audio155417.PlaylistManager.action.SAVE", null, this,
            Audio155417_PlaylistManager.class);
        sendIntent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME",
            "Audio155417_playlist.json");
        // Set before startService, like in expandPlaylist.
        Audio155417_PlaylistManager.setCurrentPlaylist(playlist);
        startService(sendIntent);
    }

    /**
     * Updates player state to match the given value.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playback runs from our playlist. For any other
        // playlist, play stays visible.
        boolean forMe = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forMe) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forMe) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops blinking the current time and makes sure it is visible.
     */
    private void stopTimeBlinking() {
        if (progressTimer != null && currentTimeView != null) {
            progressTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and current time back to the start.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Starts blinking the current time.
     */
    private void startTimeBlinking() {
        if (progressTimer != null) {
            progressTimer.start();
        }
    }

    /**
     * Shows the shuffle and repeat indicators for the saved modes.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Catches button clicks.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {

            // Support for common playback buttons.
            int viewId = view.getId();
            if (viewId == R.id.play) {

                // Begin playing selected track, or continue playing.
                if (audioService != null) {

                    // Make sure audio service has correct playlist.
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();

                    // Create intent to start playing the selected track.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    // Pass the index of the current track to the service.
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);

                    // Pass the intent to the service.
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {

                // Pause playing via service.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {

                // Stop playing via service.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {

                // Move to the previous track.
                if (isPlayingPlaylist()) {
                    Intent stopIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                } else if (playlist != null) {

                    // Let playlist move to prior track.
                    playlist.previous();

                    // Redraw to highlight the track selected.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {

                // Advance to next track.
                if (isPlayingPlaylist()) {
                    Intent stopIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                } else if (playlist != null) {

                    // Let playlist move to next track.
                    playlist.advance(TrackAdvance.MANUAL);

                    // Redraw to highlight the next track selected.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (mode) {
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
            }
        }
    }

    /**
     * Invoked when a context menu item is selected, enabling the user to
     * take action on the selected item.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;
        int pos = item.getItemId();
        // An item id of -1 is passed straight to the superclass.
        if (pos != -1) {

            // Convert position to adapter's list index.
            pos += listOffset;
            // Group ids pick the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
            // info, and 11 to 19 the cache and playback actions. Any other group goes to the
            // superclass.
            switch (item.getGroupId()) {

                // Ringtone.
                case 1:
                    if (ringtoneEnabled) {
                        setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                // Notification sound.
                case 2:
                    if (notificationEnabled) {
                        setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                // Alarm sound.
                case 3:
                    if (alarmEnabled) {
                        setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                // Share the selected item.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(pos);
                            if (currentItem != null) {
                                String description = describeItem(currentItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                        ThemeHelper.getAppTitle(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Track info.
                case 6:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(pos);
                        if (currentItem != null) {
                            currentItem.getType().isLiveStream();
                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch. A null item posts the
                            // error runnable instead.
                            trackInfoItem = currentItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download and play.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);
                        // Live streams and items that are not cacheable are skipped without a
                        // message. A bound cache service is called directly. Otherwise an intent
                        // starts the service, with AUTOPLAY true here and false for group 12.
                        if (selectedItem != null && selectedItem.isCacheable() &&
                                !selectedItem.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.getUri(), false, true);
                            } else {
                                Intent sendIntent = new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                sendIntent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", selectedItem.getUri());
                                sendIntent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", true);
                                startService(sendIntent);
                            }
                        }
                    }
                    break;

                // Download without playing.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null && selectedItem.isCacheable() &&
                                !selectedItem.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.getUri(), false, false);
                            } else {
                                Intent sendIntent = new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                sendIntent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", selectedItem.getUri());
                                sendIntent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false);
                                startService(sendIntent);
                            }
                        }
                    }
                    break;

                // Cancel in the cache service.
                case 13:
                    // Cancelling needs a bound cache service. Without one, nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    break;

                // Play the selected track.
                case 14:
                    playTrack(pos);
                    break;

                // Play the selected track.
                case 15:
                    playTrack(pos);
                    break;

                // Pause if the selected track is the current one.
                case 16:
                    if (audioService != null && playlist != null) {
                        // Acts only when the selected row is the current track of the playlist the
                        // service is playing.
                        boolean isIncluded = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(pos);
                        if (isIncluded) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;

                // Stop if the selected track is the current one.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isIncluded = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(pos);
                        if (isIncluded) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;

                // Clear the mark on the selected track.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // The service mark is cleared only for the current track. The cache status
                        // is reset for any row whenever the cache service is bound. The list
                        // redraws only if one of these happened.
                        boolean isIncluded = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(pos);
                        if (isIncluded) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUriAt(pos), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUriAt(pos), 0);
                                changed = true;
                            }
                        }

                        if (changed) {

                            // Redraw the list.
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete the cached copy.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(selectedItem.getUri());
                            } else {
                                Intent sendIntent = new Intent("com.dratefen.app.azulao.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                sendIntent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", selectedItem.getUri());
                                startService(sendIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Called when the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout.
        setContentView(R.layout.audio_list);

        // Inflate the stub for playback controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                // A null result hides the stub instead of styling the title.
                stub.setVisibility(View.GONE);
            } else {
                TextView txtView = (TextView) inflated.findViewById(R.id.track_title);
                if (txtView != null) {
                    try {
                        // If parsing fails, the layout's own text color stays.
                        txtView.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Keep the default color.
                    }
                }
            }
        }

        // Get connections to the control views.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Watch for click on shuffle button.
        View shuffleButton = findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Watch for click on repeat button.
        View repeatButton = findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set theme.
        if (themeIndex == -1) {
            // -1 means no theme index has been read yet. An index already set is kept.
            themeIndex = ThemeHelper.getThemeIndex(this);
        }

        // Set up the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, analyticsHelper
                    .shouldUseHomeAsUp(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeIndex);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        // Remember background image view.
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(),
                    R.drawable.audio155417_background_image);
        }

        // Tint the frosting layer.
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // The value is ARGB: alpha 0x7F (127 of 255, about half) over a gray with 0x33 (51) in
            // each color channel.
            frostingView.setBackgroundColor(0x7F333333);
        }

        // Restore track info state.
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // gettingInfo is true when the dialog was showing or a fetch was pending. It decides
            // the max age below.
            gettingInfo = showingTrackInfo;
            // Restored so isNewHtml still treats the same stream URI as already fetched after
            // recreation.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            String logMessage = "got mLastBad7Html: " + lastHtml;
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingInfo = true;
            }

            // Recover track info so we can display it again.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Use saved values to determine whether options menu is complete
            // when it is drawn.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Recreate our list of tracks.
        restorePending = false;
        // Without a saved playlist file, an expandable playlist is loaded through the manager and
        // a fixed one is built directly from the resource arrays. With a file present, onCreate
        // starts no load itself.
        boolean haveFile = Audio155417_PlaylistManager.isLoadingOrExpanding(this);
        if (!haveFile) {

            // Find out whether the playlist can be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio155417_track_types,
                R.array.Audio155417_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload at once while track info is involved.
                long maxAge = !showingTrackInfo && !gettingInfo ? 86400000L : 0L;

                // Cause the playlist manager to load the playlist.
                loadPlaylist(maxAge);
            } else {

                // This folder is used to find hard-coded tracks.
                String baseFolder = "Audio155417/playlist_624629_495624_155417";

                // Load the playlist directly.
                playlist = new PlaylistExpander(this)
                    .setFolder(baseFolder)
                    .setTracks(this, R.array.Audio155417_track_files,
                                     R.array.Audio155417_track_titles,
                                     R.array.Audio155417_track_descriptions,
                                     R.array.Audio155417_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlayOrder(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName())
                    .build();

                // Use the list we got to initialize the ListView.
                updateListAdapter(listView);
            }
        } else {
            // After recreation, playlistExpandable and needRefreshAction come from the bundle
            // instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio155417_track_types,
                    R.array.Audio155417_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show progress if the PlaylistManager is currently loading the playlist.
            if (Audio155417_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Force volume control to music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        AppInitializer.init(this);

        // Remember the display rotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // displayRotation stays -1 when no display is returned.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Lets activity add context menu options.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Fill the menu with either the default header or the track title.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The items below store info.position as their id and the action as their group id.
        // onContextItemSelected adds listOffset again to reach the playlist index.
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());

                // Add track info support.
                menu.add(6, info.position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are only offered on devices with telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0,
                    R.string.audio_context_menu_share);
            }
            // A remote track can be downloaded into the cache, and deleted from it once there.
            if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
                if (isCached(item.getUri())) {
                    menu.add(19, info.position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Builds the dialogs shown by this activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog ids are 0 for about, 2 for track info and 3 for the progress shown while
        // fetching. Others go to the superclass.
        switch (id) {

            case 0:

                // About dialog.
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;

            case 2:

                // Create a dialog to display the audio information. Store its
                // view in a member field so we can alter its fields in
                // onPrepareDialog().
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                    .setOnCancelListener(new DialogCancelListener(this))
                    .create();
                break;

            case 3:

                // Show the ProgressDialog while track info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskListener(this));
                break;

            default:

                // Assume default implementation is sufficient.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Builds the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up the share action with the info for this theme.
        if (showShareAction) {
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

        // Set up options available for all lists.
        inflater.inflate(R.menu.default_options_menu, menu);

        // Offer refresh only when it is needed.
        if (needRefreshAction) {

            // Remember the refresh item so progress can be shown on it.
            refreshItem = menu.findItem(R.id.refresh);

            // Turn on the progress view if we need to.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Final cleanup.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);

        super.onDestroy();

        // Cancel the background request.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        // Explicitly free the background image.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Plays the clicked track.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Negative indexes start nothing. The superclass still receives the click.
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Allows user to select an item from the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Select action based on the button the user clicked.
        boolean result = false;
        switch (menuItem.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            case R.id.refresh:

                // Save user position so we can restore after playlist is expanded.
                savePosition();

                // Tell PlaylistManager service to load fresh copy.
                expandPlaylist();

                result = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                result = true;
                break;

            // The shuffle items leave result false, so they are also offered to ThemeHelper and
            // the superclass. The repeat items do the same when there is no playlist.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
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
                    if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        result = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            default:
                break;
        }

        // Indicate operation was successfully handled or pass it along.
        return result || ThemeHelper.handleOptionsItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position.
     */
    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);

        super.onPause();
        savePosition();

        // Clear the retained-configuration flag.
        configurationRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Fields are filled only while showingTrackInfo is set. Otherwise the view keeps
                // whatever it last held.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream info, description) shows its
                    // heading, line and text only when its string is non-empty, and hides all
                    // three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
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
                                // Posted so the scroll runs after the new text has been laid out.
                                scrollView.post(new ScrollToPositionRunnable(this, scrollView));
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
                break;

            case 3:
                // This runs every time the progress dialog is prepared. The started task is kept
                // in trackInfoTask so onDestroy can cancel it.
                final AudioItem workingOn = trackInfoItem;
                if (workingOn != null) {
                    if (!workingOn.getType().isLiveStream()) {
                        trackInfoItem = workingOn;
                        TrackInfoCallback callback = new TrackInfoCallback(this, workingOn);
                        // Asset tracks are read through an AssetFileDescriptor and other non-live
                        // tracks by URI. Live streams take the HTML fetch below.
                        if (workingOn.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            String url;
                            try {
                                url = workingOn.getUri();
                                AssetManager assetManager = getAssets();
                                String folder = playlist != null ? playlist.getFolder()
                                        : "Audio155417/playlist_624629_495624_155417";
                                // Asset paths are relative to the playlist folder: folder "f" and
                                // URI "t.mp3" open "f/t.mp3". A null or empty folder uses the URI
                                // alone.
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor assetFd = assetManager.openFd(url);
                                assetTask.execute(assetFd);
                            } catch (IOException ex) {
                                // On failure both pending references are cleared, and
                                // TrackInfoUpdater is posted with the item alone.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new TrackInfoUpdater(this, workingOn));
                                }
                            }
                        } else {
                            LocalMetadataTask localTask = new LocalMetadataTask(callback);
                            trackInfoTask = localTask;
                            localTask.execute(workingOn.getUri());
                        }
                    } else if (isNewHtml(workingOn.getUri())) {
                        trackInfoItem = workingOn;
                        TrackLoadListener bgListener = new TrackLoadListener(this, workingOn);
                        HtmlFetcher htmlTask = new HtmlFetcher(bgListener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(workingOn.getUri());
                    } else {
                        applyMetadata(workingOn, TrackMetadata.empty());
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the menu items matching the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int selectedId = -1;
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                } else {
                    selectedId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = shuffleMenu.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatMenu = repeatModeMenuItem.getSubMenu();
            if (repeatMenu != null) {
                switch (getRepeatMode()) {

                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;

                    default:
                        selectedId = R.id.repeat_mode_off;
                }
                MenuItem menuItem = repeatMenu.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called after the activity has been stopped, just prior to it being
     * started again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Only an expandable playlist is reloaded here: EXPANDED expands again and SAVED loads
            // the file.
            ActivityHooks.onRestart();

            PlaylistStatus state = Audio155417_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                // Uses the same 24-hour allowance as onCreate. Statuses other than EXPANDED and
                // SAVED trigger nothing.
                loadPlaylist(86400000L);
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

        // Restore state of list view.
        if (listState != null) {
            // Applied once, then cleared, so later resumes keep the user's scroll.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    /**
     * Notes that the configuration is being retained.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Cleared again in onPause.
        configurationRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Stores information about this activity. Restore logic is performed
     * in onCreate(), onRestoreInstanceState() and onResume().
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Store the current scroll position.
        listState = getListView().onSaveInstanceState();
        savedState.putParcelable("listState", listState);

        // Remember the item whose track info is being fetched.
        if (trackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedState.putString("LastBad7Html", lastHtml);

        // Remember track info if the dialog is visible.
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {

            // Remember the current scroll position.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Store the current track information regardless.
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        // Save state of options menu.
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text so it can be restored.
        savedState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);

        // Load the stream type preference.
        streamType = PodcastPreferences.getStreamType(this);

        // Make sure service is bound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.dratefen.app.azulao.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            requestServiceBinding();
        }

        // Register a receiver so we can react to state change broadcasts from
        // the audio player service.
        if (audioServiceReceiver == null) {
            // These action strings must match the ones AudioServiceReceiver compares against.
            IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.broadcast.STATE_CHANGED");
            filter.addAction("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dratefen.app.azulao.broadcast.POSITION_CHANGED");
            filter.addAction("com.dratefen.app.azulao.broadcast.TRACK_CHANGED");
            filter.addAction("com.dratefen.app.azulao.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register a receiver for broadcasts from the ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register a receiver so we can know when the PlaylistManager's
        // actions complete or terminate with an error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.dratefen.app.azulao.Audio155417.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dratefen.app.azulao.Audio155417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dratefen.app.azulao.Audio155417.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dratefen.app.azulao.Audio155417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dratefen.app.azulao.Audio155417.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the seek bar.
        updateSeekBar();
    }

    /**
     * Saves the playlist if needed, unbinds from the service and
     * unregisters the broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager says otherwise.
        if (playlistExpandable) {
            // Saves only when the playlist manager is not already saving.
            boolean keepForever = Audio155417_PlaylistManager.isSavingOrExpanding(this);
            if (!keepForever) {
                savePlaylist();
            }
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Remove the receiver with the activity, not in onPause().
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Remove the ringtone receiver with the activity, not in onPause().
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Remove the receiver for the playlist manager service.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Don't hold views between broadcasts.
        trackTitleView = null;
        seekBar = null;

        // Make sure the refresh progress indicator does not linger.
        hideRefreshProgress();
       	ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Listens for audio service broadcasts and updates the playback
     * controls and the onscreen SeekBar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts while another playlist is playing.
            if (isPlayingPlaylist()) {

                // Make sure the action makes sense.
                if ("com.dratefen.app.azulao.broadcast.STATE_CHANGED".equals(action)) {
                    String stateAsName = intent.getStringExtra("com.dratefen.app.azulao.extra.STATE");
                    intent.getIntExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlayerState name, since valueOf throws on null or
                    // an unknown name.
                    PlayerState state = PlayerState.valueOf(stateAsName);
                    switch (state) {

                        case Paused:

                            // Update play and pause button.
                            updatePlayPauseButtons(false);
                            startTimeBlinking();
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlinking();
                            break;

                        case Preparing:

                            // Show the title of the track being prepared.
                            String titleText = "";
                            if (audioService != null) {
                                titleText = audioService.getNowPlayingText();
                                setTrackTitle(titleText);
                            }

                            updatePlayPauseButtons(true);
                            stopTimeBlinking();

                            // Reset the display of the current position.
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:

                            // Move seek bar to 0.
                            resetSeekBar();

                            // Update display to show Play button icon.
                            updatePlayPauseButtons(false);
                            stopTimeBlinking();

                            // Blank the text view unless it shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Always update list view to match control buttons.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dratefen.app.azulao.broadcast.POSITION_CHANGED".equals(action)) {

                    // Update slider position.
                    if (seekBar != null) {
                        // SEEK_POSITION defaults to 0 when missing.
                        int position = intent.getIntExtra("com.dratefen.app.azulao.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                        "com.dratefen.app.azulao.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            PlayerState currentState = audioService.getState();
                            // While stopped, a new title does not replace a real status text. The
                            // title is blanked instead.
                            if (currentState == PlayerState.Stopped) {

                                // Don't overwrite the display while stopped.
                                if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }

                    // Set the text into the view.
                    String text = nowPlayingText;
                    setTrackTitle(text);
                } else if ("com.dratefen.app.azulao.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes need no handling here.
                } else if ("com.dratefen.app.azulao.broadcast.ERROR".equals(action)) {

                    // Show the error message as the title.
                    String message = intent.getStringExtra("com.dratefen.app.azulao.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Listens for broadcasts from the playlist manager service and shows the
     * loaded or expanded playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Find out what the service did.
            String action = intent.getAction();

            // If the playlist was found, use it to populate the UI.
            if ("com.dratefen.app.azulao.Audio155417.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Only hand the new playlist to the service if it plays ours.
                boolean isMyPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the proper values from the preferences.
                RepeatMode repeatMode = getRepeatMode();
                PlayOrder playOrder = getPlaylistMode();

                // Let service provide playlist.
                Playlist p = Audio155417_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlayOrder(playOrder);

                    // Link with new playlist.
                    linkPlaylist(playlist);

                    // Set up array to draw new list.
                    updateListAdapter(getListView());

                    updateIndicators();

                    // Save this list so we can use it in onCreate() next time.
                    savePlaylist();

                    if (isMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == PlayerState.Paused) {
                        startTimeBlinking();
                    }
                }
            } else if ("com.dratefen.app.azulao.Audio155417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved playlist to load, the playlist is expanded from resources instead.
                // That also starts the refresh progress.
                expandPlaylist();
            } else if ("com.dratefen.app.azulao.Audio155417.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Only hand the new playlist to the service if it plays ours.
                boolean isMyPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the proper values from the preferences.
                RepeatMode repeatMode = getRepeatMode();
                PlayOrder playOrder = getPlaylistMode();

                // Let service provide playlist.
                Playlist p = Audio155417_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlayOrder(playOrder);

                    // Link with new playlist.
                    linkPlaylist(playlist);

                    updateListAdapter(getListView());

                    updateIndicators();

                    if (isMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }

                // Stop progress icon, which should be spinning in menu.
                hideRefreshProgress();
            } else if ("com.dratefen.app.azulao.Audio155417.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist is saved.
            } else if ("com.dratefen.app.azulao.Audio155417.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dratefen.app.azulao.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name, since valueOf throws on an
                    // unknown one. Only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {

                        case ERROR_EXPANDING:

                            // Stop progress icon, which should be spinning in menu.
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listens for information about how ringtone setting is going.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Neither result needs handling here.
            String action = intent.getAction();
            if ("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dratefen.app.azulao.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receiver for audio cache service broadcasts; it ignores them.
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {

        // The owning activity.
        Audio155417 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
