/*
 * Shows a playlist in a list, controls playback through AudioService and downloads through
 * AudioCacheService, and mirrors the service in the seek bar, time labels, title and play/pause
 * buttons. The playlist is built from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio155425_PlaylistManager, which answers by broadcast. onStart binds both services
 * and registers three receivers; onStop unbinds and unregisters them. Shuffle and repeat modes are
 * kept in shared preferences and applied to both the local and the service playlist. Track info is
 * fetched under DIALOG_PROGRESS and shown in DIALOG_TRACK_INFO.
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

/**
  * This activity plays audio files from a list.
  */
public class Audio155425 extends SherlockListActivity
        implements View.OnClickListener {

    // Context menu groups
    private static final int MENU_ITEM_SET_RINGTONE = 1;
    /**
     * These values are context-menu group ids. onCreateContextMenu adds each entry with the action
     * as its group and the list row as its item id, and onContextItemSelected switches on the
     * group and adds listOffset to the item id.
     */
    private static final int MENU_ITEM_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_SET_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD_ONLY = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_PLAY_NOW = 14;
    private static final int MENU_ITEM_PLAY_NOW_ON_SPEAKER = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REPLAY = 18;
    private static final int MENU_ITEM_DELETE = 19;

    // Dialog ids
    private static final int DIALOG_ABOUT = 0;
    /**
     * Managed dialog ids for showDialog. onCreateDialog builds each dialog. onPrepareDialog fills
     * DIALOG_TRACK_INFO from the trackInfo fields, and for DIALOG_PROGRESS it starts fetching
     * metadata for trackInfoItem.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * The display rotation, read at the end of onCreate; it stays -1 if no display is returned.
     */
    private int rotationIndex = -1;

    /**
     * A live-stream URI whose metadata onPrepareDialog does not fetch again: when the item's URI
     * equals it, empty metadata is posted instead. It survives recreation under the LastBad7Html
     * key.
     */
    volatile String lastBadHtml;

    /**
     * The difference between a list row and its playlist index. It is added to row positions for
     * clicks and context menus, and subtracted when scrolling to the current track.
     */
    private int listOffset;

    private boolean progressPending; // true iff refresh item should get a non-empty actionView
    private boolean refreshNeeded; // means to show the refresh item in the actionbar
    /**
     * Set only while refreshNeeded holds and the options menu exists. showRefreshProgress and
     * hideRefreshProgress put the progress view on it or clear it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decided by Playlist.isExpandable in onCreate. When true, the playlist goes through the
     * manager, onRestart reloads or re-expands it, and onStop saves it.
     */
    private boolean playlistExpandable; // show refresh item and underlying service

    /**
     * True while the track info dialog is up. onPrepareDialog fills the dialog only then, and
     * onCreate loads the saved playlist with a zero maximum age when it was set.
     */
    boolean showingTrackInfo;
    /**
     * Set in onStart. The next refreshListAdapter call that finds both a playlist and a service
     * may start track 0, and then clears it.
     */
    boolean needsRefresh;

    private boolean retainingConfig;
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static HomeUpHelper actionBarHelper = new HomeUpHelper();
    private static boolean enableDefault = true;

    /**
     * -1 until onCreate reads the theme index; it also picks the app title used in share texts.
     */
    int themeId = -1;

    private StreamType playerType = StreamType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of creating another toast.
     */
    private Toast toast = null;

    /**
     * Created on the thread that builds the activity, so the runnables posted by postTrackInfo and
     * onPrepareDialog run on that thread.
     */
    final private Handler handler = new Handler();

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. The service
     * receiver compares it with the no_track text, and it is saved across recreation.
     */
    String statusText;
    /**
     * The receivers read and write these directly. onStop drops seekBar, so later users look it up
     * again or check it for null.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageView backgroundView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Non-null only between onStart, which creates and registers them, and onStop, which
     * unregisters and clears them.
     */
    private Audio155425$PlaylistManagerReceiver playlistReceiver;
    private Audio155425$AudioServiceReceiver audioReceiver;
    private Audio155425$SetRingtoneReceiver ringtoneReceiver;

    boolean serviceBound = false;
    /**
     * Set once bindService has been called, before the connection may have reported back. It keeps
     * onStart and playTrack from binding twice, and onStop unbinds whenever it or serviceBound is
     * set.
     */
    private boolean bindRequested = false;

    /**
     * Switches for the context-menu actions. Each one is checked both when the entry is added and
     * when it is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The playlist shown in the list. It stays null until onCreate builds it or the playlist
     * receiver delivers it, so most uses check it first.
     */
    Playlist playlist;
    boolean blinkVisible = false;

    /**
     * The list scroll state restored in onRestoreInstanceState. onResume applies it once and then
     * clears it.
     */
    private Parcelable listState;
    /**
     * Created by syncCacheState and cancelled in onStop.
     */
    private CacheRefreshTask4 backgroundTask;

    /**
     * The track info dialog's content view, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The info dialog's scroll offset. onSaveInstanceState saves it while the dialog shows, and
     * onCreate restores it.
     */
    int trackInfoScrollY;
    /**
     * Filled by setTrackInfo, saved and restored with the instance state. In onPrepareDialog an
     * empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * refreshPlaybackUi posts this on the seek bar one second ahead while the service plays. It
     * removes any pending copy first, so each refresh leaves only one.
     */
    Runnable progressRunnable = new ProgressUpdateRunnable4(this);
    /**
     * start makes the current time blink while paused; stop ends the blink, and callers then set
     * the time view visible.
     */
    ProgressTicker progressTicker = new ProgressTicker(new ToggleVisibilityRunnable(this));
    /**
     * The running metadata task. onPrepareDialog sets it, postTrackInfo and the asset error path
     * clear it, and onDestroy cancels it.
     */
    AudioTask infoTask;
    TrackInfoTask2 loadingTask;
    /**
     * The item whose info was asked for from the context menu. It is saved as GettingTrackInfo, so
     * a recreated activity still knows a fetch was pending, and it is cleared once the result is
     * posted.
     */
    AudioItem trackInfoItem;
    /**
     * Null until the service connection supplies it, and again after onDestroy, which is why
     * nearly every use checks it.
     */
    AudioService audioService;
    private ServiceConnection serviceConnection =
            new AudioServiceConnection(this);
    /**
     * The cache service from its own connection. While it is null, downloads and deletes are sent
     * as intents instead of direct calls.
     */
    AudioCacheService cacheService;
    boolean cacheBound;
    private ServiceConnection cacheServiceConnection =
            new CacheServiceConnection4(this);

    /**
     * Builds the "listening to" text for one item. Example: title "Song", year "T", no
     * album, artist "A" gives "Song (T, A)". A web link then adds " " and its URI. With no title
     * the URI stands alone. A null item, or one with neither title nor URI, gives "".
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            description = item.getTitle();

            if (description != null && description.length() > 0) {
                // This local holds the item's year, not its title; it is the first part listed in
                // the parentheses.
                String title = item.getYear();
                String album = item.getAlbum();
                String artist = item.getArtist();

                boolean hasTitle = title != null && title.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;

                // Only non-empty parts are listed, comma-separated, in the order year,
                // album, artist.
                if (hasTitle || hasAlbum || hasArtist) {
                    // Example: no year, album "B" and artist "A" append " (B, A)"; a year "Y"
                    // alone appends " (Y)".
                    description += " (";
                    if (hasTitle) {
                        description += title;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                    } else if (hasArtist) {
                        description += artist;
                    }

                    description += ")";
                }

                // A web link's URI is only appended after a title. Items without a title take the
                // branch below instead.
                if (item.isWebLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getUri();
                }
            } else {
                // Without a title the URI stands alone; an empty or null URI leaves the
                // description empty.
                String url = item.getUri();

                if (url != null && url.length() > 0) {
                    description = item.getUri();
                } else {
                    description = "";
                }
            }
        }

        // An empty description stays empty instead of being wrapped, so callers can substitute the
        // app title.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Asks SetRingtoneService to make the playlist item at location a ringtone, notification or
     * alarm sound. Each refusal ends in a long toast: external storage not mounted, no playlist,
     * an invalid index, a live stream, or a ringtone on a device without a phone radio. The
     * outcome comes back as a SetRingtoneService broadcast.
     */
    private void setAsRingtone(int location, int type) {
        String storageState = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState);
        String typeName;

        if (mounted) {
            if (playlist != null) {
                // An out-of-range index gives a null item, and so the could-not-get-item toast,
                // instead of a getItem call with that index.
                AudioItem item = playlist.isValidIndex(location) ?
                    playlist.getItem(location) : null;

                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        String errorText = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));

                        Toast.makeText(this, errorText,
                                Toast.LENGTH_LONG).show();
                    } else if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent ringtoneIntent = new Intent(this,
                                SetRingtoneService.class);

                        // The service receives the item itself, the playlist folder and the
                        // RingtoneManager type as extras.
                        ringtoneIntent.putExtra(
                                "com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM",
                                item);

                        ringtoneIntent.putExtra(
                                "com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());

                        ringtoneIntent.putExtra(
                                "com.dratefen.app.azulao.SetRingtoneService.RINGTONE_TYPE",
                                type);

                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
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
            // getRingtoneTypeName throws for anything but the three RingtoneManager types, which
            // are the only ones onContextItemSelected passes.
            typeName = getRingtoneTypeName(type);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to read the saved JSON playlist. The answer arrives at the playlist
     * receiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one starts an expansion.
     * The age limit goes out as MAX_AGE_MILLISECS: onCreate and onRestart pass 86400000, one day,
     * and onCreate passes 0 while track info is wanted.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
            new Intent("com.dratefen.app.azulao.Audio155425.PlaylistManager.action.LOAD", null,
                    this, Audio155425_PlaylistManager.class);

        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", "Audio155425_playlist.json");
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Refreshes the adapter on our list.
     * @param listView the list; nothing happens when it is null.
     */
    void refreshListAdapter(ListView listView) {
        if (listView != null) {
            // The adapter is created once with the row layout. Later calls only give the existing
            // adapter the current playlist.
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
                    R.layout.audio_list_row_audio155425);

                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the first item that we were
            // displaying the last time we were paused...
            //

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                // Restores the row and pixel offset written by savePreferences. Both default to 0,
                // the top of the list, when nothing was saved.
                int position = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);

                this.getListView().setSelectionFromTop(position, top);
            }

            // Play the first track if the service wants playback
            // to start once the playlist is ready.
            //

            if (needsRefresh && playlist != null &&
                    audioService != null) {

                // Are we playing current playlist?
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Starts from track 0 when the service is idle. It also does so
                // when the service is stopped and it is not already playing this
                // one.
                if (audioService.isIdle() ||
                        (audioService.isStopped() && !playingPlaylist)) {
                    // Example: an idle service starts track 0, and so does a stopped service that
                    // last played a different playlist. A stopped service already on this
                    // playlist, or one that is playing, is left alone.
                    playTrack(0);
                }

                // Cleared only when the playlist and the service are both present, so a call made
                // before the service connects leaves the request for a later call.
                needsRefresh = false;
            }
        }
    }

    void updateShuffleIndicator(PlayOrder shuffleMode) {
        // Picks the on or off icon; any order other than SHUFFLE shows off. Nothing happens when
        // the layout lacks the indicator.
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));

                    break;

                case SHUFFLE:
                    shuffleView.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));

                    break;

                default:
                    shuffleView.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));

                    break;
            }
        }
    }

    /**
     * Applies a play order to the local playlist and then to the service's, updates the indicator,
     * stores the order under PLAYLIST_MODE, and shows a non-empty message as a toast. The options
     * menu calls this with no message and the shuffle indicator with a toast text.
     */
    private void setPlaylistMode(PlayOrder shuffleMode, String message) {
        // Set shuffle mode of UI playlist ...

        if (playlist != null) {
            playlist.setPlayOrder(shuffleMode);

            if (shuffleMode == PlayOrder.SHUFFLE) {
                // Switching to SHUFFLE reorders the playlist at once; switching to SEQUENTIAL only
                // changes the order setting here.
                playlist.shuffle();
            }
        }

        // Set shuffle mode of service playlist, shuffling it unless it
        // matches the UI playlist ...

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (svcPlaylist != null) {
            svcPlaylist.setPlayOrder(shuffleMode);

            if (shuffleMode == PlayOrder.SHUFFLE) {
                if (playlist != null) {
                    // The service playlist is reshuffled only when its order differs from the
                    // local one; with no local playlist it is always reshuffled.
                    if (!svcPlaylist.hasSameOrder(playlist)) {
                        svcPlaylist.shuffle();
                    }
                } else {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the playlist shuffle mode so we can reapply it the
        // next time we start  ...

        SharedPreferences prefs = this.getSharedPreferences(
                "com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name, which getPlaylistMode turns back with valueOf. commit
                // writes synchronously before the toast shows.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    void updateRepeatIndicator(RepeatMode repeatMode) {
        // Three icons for OFF, ONE_TRACK and ALL_TRACKS; any other value falls back to the off
        // icon.
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));

                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));

                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));

                    break;

                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));

                    break;
            }
        }
    }

    /**
     * Unlike the play order, the service gets the repeat mode through its own setter, not through
     * its playlist. The mode is stored under REPEAT_MODE for getRepeatMode, and a non-empty
     * message shows as a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // Save the repeat mode on the currently active playlist

            audioService.setRepeatMode(repeatMode);
        }

        // Save repeat mode on our local playlist too ...

        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);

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

    void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playback is on and the service plays this screen's playlist;
        // otherwise play shows. When both buttons exist, exactly one of them is visible. The
        // buttons are looked up lazily.
        boolean showPause = isPlaying && isPlayingPlaylist();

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

    boolean isDifferentHtml(String html) {
        // A null value is never different, so a live stream without a URI gets empty metadata
        // instead of a fetch.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Tells whether the cache service holds a downloaded file for the given URI.
     */
    boolean isCachedLocally(String uri) {
        // With no cache service bound this is false, so the context menu offers download rather
        // than delete.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Fills the track info fields from an item and the stream metadata
     * fetched for it.
     */
    void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // TrackMetadata.empty() is compared by reference, so only that exact object, or null,
        // takes the plain branch.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                // Example: item "Radio X" with song "Tune" gives "Radio X", an empty line, then
                // "Tune".
                trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }

            // Five lines: online when the status is non-zero and offline otherwise; current and
            // unique listeners; peak listeners; maximum listeners; bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.getPeakListeners())).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.getMaxListeners())).append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }

        // Artist, album and year are cleared in both branches, so onPrepareDialog hides those
        // sections; the description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    void postTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The fetch counts as finished here: with trackInfoItem cleared, onSaveInstanceState no
        // longer records a pending fetch. The result is posted, so TrackLoadRunnable runs on the
        // handler's thread whatever thread called this.
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new TrackLoadRunnable(this, item, metadata));
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's
     * current track and player state when it plays the same playlist.
     */
    void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.prepareComparison();

                // This compares against the activity's playlist field. The receivers set that
                // field to the loaded playlist before calling, so it is the same object as
                // loadedPlaylist. When the two playlists are identical, no track needs carrying
                // over.
                if (!svcPlaylist.isIdentical(playlist)) {
                    // A service playing another playlist is left alone: returning here skips
                    // setPlaylist, so the service keeps its own playlist.
                    if (!svcPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    int trackIndex = svcPlaylist.getCurrentIndex();

                    // Make sure both playlists are on the same track...
                    //
                    if (trackIndex == -1 || !AudioItem.isSame(
                                svcPlaylist.getItem(trackIndex),
                                audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            trackIndex = loadedPlaylist.indexOf(currentTrack);

                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(currentTrack.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An invalid index, such as -1, leaves the loaded playlist's own current index
                    // untouched.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The player state is copied whenever the service has a playlist, the identical
                // case included.
                loadedPlaylist.setPlayerState(audioService.getState());
            }

            // Also reached when the service has no playlist yet, so the loaded playlist becomes
            // its playlist as it is.
            audioService.setPlaylist(loadedPlaylist);
            audioService.syncPlaylist();
        }
    }

    /**
     * Makes pos the current track and asks the service to play it. getListAdapter must already be
     * set, because the item is read from it. With no service, only the current index moves and
     * nothing plays.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(pos);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();

                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());

                // The service is handed this playlist just above, so TRACK_INDEX refers to it.
                intent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", pos);
                startService(intent);

                // refreshPlaybackUi only sets the title while titleView is null, so dropping the
                // cached view makes it take the new title from the service.
                titleView = null;

                // When not yet bound, the same play intent is used to bind, and bindRequested
                // stops onStart from binding again. Once bound, the controls are refreshed at
                // once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The player state is not logged in this build; the helpers' calls do nothing.
     */
    static void logPlayerState() {
    }

    /**
     * Handed to AudioService.setAutoPlay when the service connects. No saved position is
     * restored: a track that the service is still preparing waits for a play command.
     */
    static boolean getAutoPlay() {
        return false;
    }

    /**
     * Starts syncing the cache entries of the shown playlist with the player; onStop cancels it.
     */
    void syncCacheState() {
        backgroundTask = new CacheRefreshTask4();
        // The task reaches the activity through its audio field, which has to be set before
        // execute.
        backgroundTask.audio = this;
        backgroundTask.execute();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text; after that only its text changes.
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
        String typeName;

        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private void setTotalTimeText(String text) {
        // Looked up lazily; the text is dropped when the layout has no such view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    final void setCurrentTimeText(String text) {
        // Unlike seekBar and titleView, this cached view is not cleared in onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts an expansion. A playlist carrying only the folder, load mode, current modes and owner
     * goes into the manager's static slot. The EXPAND intent names the four resource arrays the
     * manager fills it from, and asks for the result to be saved to the JSON file. The manager
     * answers with PLAYLIST_EXPANDED, which the playlist receiver applies. The refresh progress
     * shows until that answer or an expansion error arrives.
     */
    final void expandPlaylist() {
        Intent intent =
            new Intent("com.dratefen.app.azulao.Audio155425.PlaylistManager.action.EXPAND", null,
                    this.getApplicationContext(), Audio155425_PlaylistManager.class);

        PlaylistExpander expander;
        Playlist pl = null;

        expander = new PlaylistExpander(this);

        pl = expander.
                setFolder("Audio155425/playlist_624629_495624_155425").
                setLoadMode(PlaylistLoadMode.AUTOMATIC).
                setPlayOrder(getPlaylistMode()).
                setRepeatMode(getRepeatMode()).
                setOwner(this.getClass().getName()).
                build();

        // A failed build keeps the current playlist, which is shown again after the toast.
        if (pl != null) {
            // Tell playlist manager to expand this playlist
            // and save the completed playlist when it is done
            // expanding

            Audio155425_PlaylistManager.setLoadedPlaylist(pl);

            // The same four arrays that onCreate uses to build a non-expandable playlist directly.
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID", R.array.Audio155425_track_files);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio155425_track_titles);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio155425_track_descriptions);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio155425_track_types);

            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", "Audio155425_playlist.json");
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);

            // If the options menu does not exist yet, showRefreshProgress waits for its refresh
            // item.
            this.showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            refreshListAdapter(getListView());
        }
    }

    final void setTrackTitle(String text) {
        // The text is kept even when no title view exists, so it is saved with the instance state
        // and restored in onCreate.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    final RepeatMode getRepeatMode() {
        // We return the last repeat mode preference, if any, or
        // next return the repeat mode of the current playlist, or
        // next return the repeat mode of the service, or
        // finally defaulting to RepeatMode.OFF.
        //

        RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            // With preferences available, a missing key yields OFF and valueOf never returns null.
            // The playlist and service fallbacks below therefore only run when
            // getSharedPreferences returns null. A stored name that is not a RepeatMode constant
            // makes valueOf throw.
            repeatMode = RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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

    final PlayOrder getPlaylistMode() {
        // We return the last playlist playmode preference, if any, or
        // else the playlist mode of the current playlist, or
        // else the playlist mode of the service, or
        // finally default to sequential.
        //

        PlayOrder playOrder = null;
        SharedPreferences prefs = this.getSharedPreferences("com.dratefen.app.azulao.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            // The same rule as getRepeatMode: a missing key gives SEQUENTIAL, so the fallbacks
            // only apply when there are no preferences.
            playOrder = PlayOrder.valueOf(
                    prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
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

    private void savePreferences() {
        // Example: with row 5 first on screen and 12 pixels of it scrolled out above, listIndex is
        // 5 and listTop is -12. refreshListAdapter passes both to setSelectionFromTop.
        int position = this.getListView().getFirstVisiblePosition();
        int top;
        View v = this.getListView().getChildAt(0);

        // An empty list has no child, so the offset is 0.
        top = v == null ? 0 : v.getTop();

        // The activity's own preferences, not the shared file that holds the shuffle and repeat
        // modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Save list index and top coordinate ...

                editor.putInt("listIndex", position);
                editor.putInt("listTop", top);

                // Save playlist state and current track index ...
                // We don't save the actual playlist here, just
                // its state and current track index.

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    final boolean isPlayingPlaylist() {
        // False when either side is missing; otherwise isSamePlaylist decides. The receivers, the
        // prev/next buttons and the seek bar all go by this answer.
        boolean isPlaying = false;

        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isPlaying;
    }

    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);

        // A missing telephony service counts as a phone. Only PHONE_TYPE_NONE, a device without a
        // phone radio, returns false.
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the text shared from the options menu. The service's now-playing text comes first,
     * unless it is the no_track text, followed by the URI of a web link. With no service track,
     * describeItem describes the playlist's current item. When both give nothing, the app title is
     * used. Example: "Song" playing from web link "u" gives the listening_to text for "Song", then
     * a space and "u".
     */
    private Intent createShareIntent() {
        String listeningTo = "";

        if (audioService != null && audioService.hasTrack()) {
            String trackTitle = audioService.getNowPlayingText();

            if (trackTitle != null &&
                    trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track))) {

                listeningTo = getString(R.string.listening_to, trackTitle);
            }

            AudioItem item = audioService.getCurrentItem();

            if (item != null && item.isWebLink()) {
                if (listeningTo.length() > 0) {
                    listeningTo += " ";
                }

                listeningTo += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            listeningTo = describeItem(playlist.getCurrentItem());
        }

        if (listeningTo.length() == 0) {
            String appTitle = ThemeHelper.getAppTitle(this, themeId);

            listeningTo = getString(R.string.listening_to, appTitle);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

        return shareIntent;
    }

    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // The indeterminate progress layout stands in for the refresh item until
            // hideRefreshProgress clears it.
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // Show it once the refresh item exists
            progressPending = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        // The pending flag is cleared too, so a menu created later does not start the progress
        // again.
        progressPending = false;
    }

    final void refreshPlaybackUi() {
        // Looked up on every call, because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is disabled while no service is bound or the service plays another playlist;
            // the other controls are then left as they are.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Update the time indicator and seekbar
                    // with what the service is playing...

                    seekBar.setMax(audioService.getDuration());

                    // Sets the title from the service only while titleView is null: before its
                    // first lookup, or after playTrack or onStop dropped it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // A position of -1 from the service shows as 0:00 with the bar at 0; a
                    // duration of -1 likewise shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Removing before posting leaves a single pending update. It is scheduled only
                    // while the service plays, one second ahead.
                    seekBar.removeCallbacks(progressRunnable);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Clear the position indicators for current track

                    seekBar.setProgress(0);
                }

                // Each refresh of an enabled bar installs a new SeekBarListener2.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));

                // The buttons follow the service's playing flag only here, when the bar is
                // enabled; while it is disabled they keep their state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    final void savePlaylist() {
        // The playlist reaches the manager through its static slot, and the SAVE intent names only
        // the file. The manager's PLAYLIST_SAVED answer needs no handling.
        Intent intent = new Intent("com.dratefen.app.azulao.Audio155425.PlaylistManager.action.SAVE",
                null, this, Audio155425_PlaylistManager.class);

        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", "Audio155425_playlist.json");

        Audio155425_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(Audio155425.this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist before play, so pressing play moves it
                    // from any other playlist to this one.
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();

                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());

                    // Plays the playlist's current index, or index 0 without a playlist.
                    int pos = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", pos);
                    intent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(
                            audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only when it plays this playlist. Otherwise
                // only the local current track moves, and the list is redrawn to show it.
                if (isPlayingPlaylist()) {
                    Intent intent =
                        new Intent(audioService.getPreviousAction(), null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else  if (playlist != null) {
                    // Move the current track in the playlist without
                    // playing anything, and re-highlight the new
                    // current track in the list

                    playlist.previous();

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent =
                        new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                } else  if (playlist != null) {
                    // Move the current track in the playlist without
                    // playing anything, and re-highlight the new
                    // current track in the list

                    playlist.advance(TrackAdvance.MANUAL);

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                PlayOrder shuffleMode = getPlaylistMode();

                // The indicator toggles between the two orders, with a toast naming the new state.
                if (shuffleMode == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));

                } else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();

                // Each tap moves one step: OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
        boolean consumed;

        // The item id carries the list row added by onCreateContextMenu. An id of -1 marks an item
        // that is not one of these, and it goes to the superclass.
        final int location = item.getItemId();

        if (location != -1) {
            // Example: row 2 with listOffset 0 acts on playlist index 2.
            final int pos = location + listOffset;

            switch (item.getGroupId()) {
                case MENU_ITEM_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case MENU_ITEM_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case MENU_ITEM_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case MENU_ITEM_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            // Shares the chosen row's description, not the track now playing. An
                            // item with neither title nor URI falls back to the app title.
                            AudioItem audioItem = playlist.getItem(pos);

                            if (audioItem != null) {
                                String listeningTo = describeItem(audioItem);

                                if (listeningTo.length() == 0) {
                                    String shareTitle = ThemeHelper.getAppTitle(this, themeId);

                                    listeningTo = getString(R.string.listening_to, shareTitle);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case MENU_ITEM_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null) {
                            // Remembers the item and shows the progress dialog; onPrepareDialog
                            // then starts the metadata fetch for it.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case MENU_ITEM_DOWNLOAD_AND_PLAY: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);

                            // Only cacheable, non-live items are downloaded. A bound cache service
                            // is called directly; otherwise a DOWNLOAD intent starts the service
                            // with the URI and the AUTOPLAY flag.
                            if (audioItem != null && audioItem.isCacheable() &&
                                    !audioItem.getType().isLiveStream()) {

                                if (cacheService != null) {
                                    cacheService.download(audioItem.getUri(), false, true);
                                } else {
                                    Intent intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", true);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case MENU_ITEM_DOWNLOAD_ONLY: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);

                            // The same as the entry above, with AUTOPLAY false and false as the
                            // last download argument.
                            if (audioItem != null && audioItem.isCacheable() &&
                                    !audioItem.getType().isLiveStream()) {

                                if (cacheService != null) {
                                    cacheService.download(audioItem.getUri(), false, false);
                                } else {
                                    Intent intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case MENU_ITEM_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (cacheService != null) {
                            // Cancelling needs a bound cache service; without one this entry does
                            // nothing.
                            AudioItem audioItem = playlist.getItem(pos);

                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }

                    break;

                case MENU_ITEM_PLAY_NOW:
                    playTrack(pos);

                    break;

                case MENU_ITEM_PLAY_NOW_ON_SPEAKER:
                    playTrack(pos);

                    break;

                case MENU_ITEM_PAUSE:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause acts only when the row is the service's current track in this
                            // playlist; for other rows the entry does nothing. Stop below follows
                            // the same rule.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(pos)) {

                                audioService.syncPlaylist();
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());

                                startService(intent);
                            }
                        }
                    }

                    break;

                case MENU_ITEM_STOP:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(pos)) {

                                audioService.syncPlaylist();
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());

                                startService(intent);
                            }
                        }
                    }

                    break;

                case MENU_ITEM_REPLAY: {
                        boolean reset = false;

                        if (audioService != null) {
                            if (playlist != null) {
                                // Replay on the playing row rewinds the service to 0 and resets
                                // the cached progress. On any other row, only the cached progress
                                // for its URI is reset, and only with a bound cache service.
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(pos)) {

                                    audioService.syncPlaylist();
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);

                                    if (cacheService != null) {
                                        cacheService.setProgress(
                                                playlist.getUriAt(pos), 0);
                                    }

                                    reset = true;
                                } else if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUriAt(pos), 0);

                                    reset = true;
                                }
                            }
                        }

                        // The list is redrawn only when something was reset.
                        if (reset) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case MENU_ITEM_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletes the cached download directly, or through a DELETE intent
                                // when the cache service is not bound.
                                cacheService.deleteCache(audioItem.getUri());
                            } else {
                                Intent intent =
                                    new Intent("com.dratefen.app.azulao.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", audioItem.getUri());

                                startService(intent);
                            }
                        }
                    }

                    break;

                default:
                    // An unknown group returns straight away, skipping consumed = true below.
                    return super.onContextItemSelected(item);
            }

            consumed = true;
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // If this activity has music controls, then
        // setup default music control actions

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The music controls are inflated into the stub. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                // Hide the stub when nothing could be inflated.

                stub.setVisibility(View.GONE);
            } else {
                TextView title = (TextView) inflated.findViewById(R.id.track_title);

                if (title != null) {
                    try {
                        // An unparsable color is ignored, and the title keeps its default color.
                        int color = ColorParser.parseColor("#bebebe");

                        title.setTextColor(color);
                    } catch (IllegalArgumentException ex) {
                        // ignore
                    }
                }
            }
        }

        // The activity is the click listener for each of these controls; onClick tells them apart
        // by view id.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.stop);

        if (button != null) {
            button.setOnClickListener(this);
        }

        View view = findViewById(R.id.indicator_shuffle_box);

        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_repeat_box);

        if (view != null) {
            view.setOnClickListener(this);
        }

        // Set up the action bar with the current theme ...

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, actionBarHelper.shouldUseHomeAsUp(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();

        // Long presses on rows then reach onCreateContextMenu.
        registerForContextMenu(listView);

        ImageView imageView = (ImageView) findViewById(R.id.background_image);

        backgroundView = imageView;

        if (backgroundView != null) {
            ImageLoader.loadImage(backgroundView, getResources(),
                    R.drawable.audio155425_background_image);
        }

        view = findViewById(R.id.background_frosting);

        if (view != null) {
            view.setBackgroundColor(0x7f333333);
        }

        boolean needTrackInfo;

        // On recreation the dialog state, title and refresh flags are restored before the playlist
        // is requested, so the load below can see whether track info is wanted.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String message = "got mLastBad7Html: " + lastBadHtml;

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is wanted when a fetch was pending or the dialog was showing.
            needTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needTrackInfo = false;
        }

        // Reset here and set again in onStart, so a refreshListAdapter call made during onCreate
        // never starts playback.
        needsRefresh = false;

        // While the manager is still loading or expanding, no new request is made here, and its
        // result is left to the playlist receiver.
        if (!Audio155425_PlaylistManager.isLoadingOrExpanding(this)) {
            // If the playlist manager service is not running, then we
            // can load the playlist here ...

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio155425_track_types,
                    R.array.Audio155425_track_files);

            if (playlistExpandable) {
                // Load the saved playlist; it may be up to a day old
                // unless track info is being shown.

                this.refreshNeeded = true;

                // Example: a normal start passes 86400000, which is 24 × 60 × 60 × 1000; a
                // recreation with the info dialog open or a fetch pending passes 0.
                loadPlaylist((!showingTrackInfo && !needTrackInfo) ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built here from the four resource arrays and shown
                // at once, without the manager.
                playlist = new PlaylistExpander(this).
                        setFolder("Audio155425/playlist_624629_495624_155425").
                        setTracks(this, R.array.Audio155425_track_files,
                        R.array.Audio155425_track_titles,
                        R.array.Audio155425_track_descriptions,
                        R.array.Audio155425_track_types).
                        setLoadMode(PlaylistLoadMode.AUTOMATIC).
                        setPlayOrder(getPlaylistMode()).
                        setRepeatMode(getRepeatMode()).
                        setOwner(this.getClass().getName()).
                        build();

                refreshListAdapter(listView);
            }
        } else {
            // Only a first launch recomputes expandability; a recreated activity keeps the flags
            // restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio155425_track_types,
                    R.array.Audio155425_track_files);

                refreshNeeded = playlistExpandable;
            }

            if (Audio155425_PlaylistManager.isExpanding(this)) {
                // The manager is still expanding the playlist.

                showRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        AppInitializer.init(this);

        // Remember the current screen rotation.

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

        if (display != null) {
            rotationIndex = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position is the list row, and listOffset turns it into a playlist index. The
        // entries keep the raw row as item id for onContextItemSelected.
        int pos = info.position + listOffset;

        if (playlist != null) {
            // With no playlist or an out-of-range index, this method adds no entries of its own.
            if (playlist.isValidIndex(pos)) {
                AudioItem item = playlist.getItem(pos);

                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    menu.add(MENU_ITEM_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone radio, matching the check in
                // setAsRingtone.
                if (ringtoneEnabled && isCellularPhone()) {
                    menu.add(MENU_ITEM_SET_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(MENU_ITEM_SET_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(MENU_ITEM_SET_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(MENU_ITEM_SHARE, info.position, 0, R.string.audio_context_menu_share);
                }

                // A remote track can be downloaded into the cache, and deleted from it once there.
                if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
                    if (isCachedLocally(item.getUri())) {
                        menu.add(MENU_ITEM_DELETE, info.position, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(MENU_ITEM_DOWNLOAD_ONLY, info.position, 0, R.string.audio_context_menu_download);
                    }
                }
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

            case DIALOG_PROGRESS:
                // Shown while track info is being fetched.

                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new CancelTaskListener4(this));

                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);

                // Inflated here and kept in trackInfoView, because onCreateDialog runs only on the
                // first showDialog for this id; later shows go through onPrepareDialog.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                        new ClickFlagClearListener(this)).
                        setOnCancelListener(
                        new CancelFlagClearListener(this)).
                        create();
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
                ShareActionProvider provider = (ShareActionProvider)
                    shareItem.getActionProvider();

                if (provider != null) {
                    provider.a("share_history.xml");
                    provider.a(createShareIntent());
                }
            }

            // Both branches add the default menu after the list menu; they differ only in the
            // share item.
            inflater.inflate(R.menu.default_options_menu, menu);
        } else {
            menu.removeItem(R.id.share);
            inflater.inflate(R.menu.default_options_menu, menu);
        }

        // The refresh item is kept only when refreshNeeded is set. A progress requested before the
        // menu existed is applied now through progressPending.
        if (this.refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(Audio155425.this);
        super.onDestroy();

        AudioService service = audioService;

        // Cancel any pending track info task ...

        if (infoTask != null) {
            // A metadata fetch still running is cancelled and dropped before the service reference
            // is released.
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (backgroundView != null) {
            // Clearing both drawables detaches the loaded background image from the view.
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View listItem, int position, long id) {
        int trackPosition = position + listOffset;

        // Plays the clicked row's playlist index; a negative index is ignored.
        if (trackPosition >= 0) {
            playTrack(trackPosition);
        }

        super.onListItemClick(listView, listItem, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        final int id = item.getItemId();

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                startService(intent);
            }

            consumed = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved first, so refreshListAdapter returns to it when the
            // receiver shows the expanded playlist.
            savePreferences();
            expandPlaylist();

            consumed = true;
        } else if (id == R.id.share) {
            startActivity(createShareIntent());

            consumed = true;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(PlayOrder.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat items are handled only when a playlist exists; otherwise they fall
            // through to the theme and superclass handlers.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);

                consumed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);

                consumed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);

               consumed = true;
            }
        } else if (id == R.id.goto_current_track) {
            if (playlist != null) {
                AudioService service = audioService;

                // Scrolls the list to the track that the service plays from this playlist.
                if (service != null && isPlayingPlaylist() &&
                        playlist.isValidIndex(playlist.getCurrentIndex())) {
                    // Scrolls only when the service plays this playlist and its current index is
                    // valid; the list row is that index minus listOffset.
                    getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                    consumed = true;
                }
            }

            if (!consumed) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

            // The item counts as handled even when only the toast was shown.
            consumed = true;
        }

        // Short-circuit: ThemeHelper and the superclass only see items not handled above.
        consumed = consumed ||
                ThemeHelper.handleOptionsItem(this, item) ||
                super.onOptionsItemSelected(item);

        return consumed;
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        // Saves the list scroll position and the player state each time the activity leaves the
        // foreground.
        savePreferences();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is set and the content view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading;
                View ruler;

                // Each section (artist, album, year, stream metadata, description) shows its
                // heading, ruler and text only for a non-empty value, and hides all three
                // otherwise.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                ruler = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                ruler = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                ruler = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                ruler = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                ruler = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        ScrollView scroller;
                        scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scroller != null) {
                            // Posted, not run directly, so the scroll happens after this method
                            // has set the text.
                            scroller.post(new ScrollToEndRunnable(this, scroller));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (ruler != null) {
                        ruler.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.getType().isLiveStream()) {
                    // A live stream's page is fetched for metadata unless its URI is the one held
                    // in lastBadHtml. That case, and a null URI, posts empty metadata straight
                    // away.
                    if (isDifferentHtml(item.getUri())) {
                        // Live stream: fetch the stream's metadata ...

                        trackInfoItem = item;

                        final PlayerEventListener listener =
                            new PlayerEventListener(this, item);

                        final HtmlFetcher fetcher;

                        fetcher = new HtmlFetcher(listener);

                        // Kept in infoTask so that onDestroy can cancel it.
                        infoTask = fetcher;

                        fetcher.execute(item.getUri());
                    } else {
                        postTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;

                    PlayerTrackInfoHandler trackInfoHandler =
                        new PlayerTrackInfoHandler(this, item);

                    if (item.isAsset()) {
                        // Asset track ...

                        AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoHandler);

                        infoTask = assetTask;

                        try {
                            String trackFilename = item.getUri();
                            // Example: folder "F" and file "a.mp3" give the asset path "F/a.mp3",
                            // while an empty or null folder leaves the file name alone. Without a
                            // playlist, the fixed folder used by expandPlaylist is assumed.
                            String trackFolder = playlist != null ? playlist.getFolder()
                                    : "Audio155425/playlist_624629_495624_155425";
                            String trackPath = trackFolder != null && !"".equals(trackFolder)
                                    ? trackFolder + "/" + trackFilename : trackFilename;

                            assetTask.execute(getAssets().openFd(trackPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset can't be opened, the fetch is abandoned and
                            // PlayerTrackInfoUpdater is posted for the item instead.
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new PlayerTrackInfoUpdater(this, item));
                            }
                        }
                    } else {
                        // Other tracks are read from their URI by LocalMetadataTask.
                        LocalMetadataTask localTask = new LocalMetadataTask(trackInfoHandler);

                        infoTask = localTask;

                        localTask.execute(item.getUri());
                    }
                }
            } else if (handler != null) {
                // With no pending item, the error runnable is posted instead of starting a fetch.
                handler.post(new TrackInfoErrorRunnable4(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                // Checks the submenu entries that match the stored modes, so the menu reflects the
                // latest choice each time it opens.
                MenuItem modeItem = subMenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                MenuItem subItem = null;

                switch (repeatMode) {
                    case OFF:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        subItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        subItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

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

        if (playlistExpandable) {
            ActivityHooks.onRestart();

            PlaylistStatus status;

            // The manager's stored status decides: EXPANDED runs the expansion again, SAVED
            // reloads the file accepting one day of age, and any other status does nothing.
            status = Audio155425_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Kept until onResume, which applies it to the list.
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

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Also kept in the field; onResume applies it and then clears it.
        listState = getListView().onSaveInstanceState();

        outState.putParcelable("listState", listState);

        // Recorded only while a fetch is pending, so onCreate can tell whether track info is still
        // wanted.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                // The dialog's scroll is read only while it shows; otherwise no scroll value is
                // written.
                trackInfoScrollY = view.getScrollY();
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

        // Update theme selection when we return from the theme
        // selection activity ...
        //
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), this.themeId);

        playerType = PodcastPreferences.getStreamType(this);

        // The cache service is bound first, so that it is there when the player's connection
        // syncs the cache entries (needsRefresh).
        needsRefresh = true;
        // The result of bindService is kept, so a failed bind leaves cacheBound false and the next
        // onStart tries again.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // bindRequested prevents a second bind before the connection reports back. The START
        // intent carries PLAYER_TYPE 0, like the play button's intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent(
                    "com.dratefen.app.azulao.audio.action.START",
                    null, this, AudioService.class);

            startIntent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);

            bindService(startIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if onStop cleared it, so repeated starts
        // never register one twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.dratefen.app.azulao.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dratefen.app.azulao.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dratefen.app.azulao.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dratefen.app.azulao.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio155425$AudioServiceReceiver(this);

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio155425$SetRingtoneReceiver(this);

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.dratefen.app.azulao.Audio155425.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.dratefen.app.azulao.Audio155425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dratefen.app.azulao.Audio155425.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dratefen.app.azulao.Audio155425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dratefen.app.azulao.Audio155425.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio155425$PlaylistManagerReceiver(this);

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The controls are refreshed once now; after that the service receiver keeps them current.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding one.
        if (playlistExpandable &&
                !Audio155425_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        // Unbinds once a bind was requested. Clearing both flags lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, so the next lookups find them again.
        titleView = null;
        seekBar = null;

        // Any refresh progress is hidden, and its pending flag is cleared.
        this.hideRefreshProgress();
        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

}
