/*
 * Runs a playlist screen: a track list with play, pause, stop, previous, next, shuffle and repeat
 * controls that drive a bound audio service by sending it action intents. The playlist is either
 * built at once from string-array resources or, when expandable, loaded and expanded by a playlist
 * manager service whose replies come back through a broadcast receiver; a second receiver mirrors
 * the audio service's state onto the seek bar, times, title and buttons. onStart binds the audio
 * and cache services and registers three receivers, and onStop saves an expandable playlist,
 * unbinds both services and unregisters the receivers. Shuffle and repeat modes live in shared
 * preferences, read first by getShuffleMode and getRepeatMode. A row context menu adds ringtone,
 * share, track-info, download and cache actions, keyed by menu group id.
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

public class Audio155439 extends SherlockListActivity implements View.OnClickListener {
	public static final String PLAYLIST_FILE = "Audio155439_playlist.json";
	public static final String PLAYER_STATE = "playerState";
    private static final String LIST_SELECTION = "listIndex";
    private static final String LIST_SELECTION_TOP = "listTop";
	public static final String CURRENT_TRACK = "currentTrack";
	
	private static final String ENDPOINT_URI = "Audio155439/playlist_624629_495624_155439";
	
	private static final String LAST_BADT_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String LIST_STATE = "listState";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * These connections are what hand audioService and cacheService to the activity; the same
	 * instances must be given to unbindService in onStop.
	 */
	private ServiceConnection serviceConnection = new AudioPlayerBServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new AudioPlayerBCacheConnection(this);
	
	/**
	 * Null until the service connection delivers it and again after onDestroy, so nearly every
	 * control checks it first.
	 */
	AudioService audioService;
	AudioCacheService cacheService;
	private Audio155439$AudioServiceReceiver audioReceiver;
	private Audio155439$SetRingtoneReceiver ringtoneReceiver;
	private Audio155439$PlaylistManagerReceiver playlistReceiver;
	/**
	 * The last live-stream URI whose info was fetched; isNewHtml compares against it, and it
	 * survives recreation through the saved state.
	 */
	volatile String lastHtml;

	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu shows the spinner once refreshMenuItem is found.
	 */
	private boolean refreshProgressPending;
	/**
	 * Whether the refresh item stays in the options menu; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, updateListAdapter may start track 0 once the list is bound; onCreate resets it to
	 * false.
	 */
	boolean pendingScrollToTrack;
	private boolean playlistExpandable;
	/**
	 * Scroll offset of the track-info dialog, saved only while that dialog is showing.
	 */
	int trackInfoScrollY;

	private MenuItem refreshMenuItem;

	/**
	 * Posted on the seek bar one second after updatePlaybackUi while the service is playing.
	 */
	Runnable positionUpdater = new AudioPlayerBProgressUpdater(this);

	/**
	 * Started only while the service is paused on this playlist, and stopped by the state receiver
	 * in every other state.
	 */
	ProgressTicker progressTimer = new ProgressTicker(new AudioPlayerBBlinkRunnable(this));

	/**
	 * The item whose info dialog (id 3) is being prepared; it is saved in the instance state so a
	 * recreated activity prepares it again.
	 */
	AudioItem pendingItem;
	
	private Parcelable listState;
	
	boolean blinkVisible = false;
	
	private View trackInfoView;
	AudioTask trackInfoTask;
	private CacheSyncTask6 infoTask;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * -1 means the theme has not been resolved yet; onCreate then reads it once.
	 */
	int themeId = -1;
	boolean showingTrackInfo;

	private Toast toast = null;

	/**
	 * Offset between list row positions and playlist indexes, added before every playlist lookup
	 * and subtracted when scrolling to a track.
	 */
	private int listOffset;

	private ImageView backgroundImage;

	TrackInfoTask2 playlistTask;

	String statusText;

	private static HomeUpHelper sLayoutHelper = new HomeUpHelper();
	
	private StreamType playerType = StreamType.STREAM;
	
	/**
	 * serviceBindRequested keeps onStart from binding twice before the connection sets
	 * serviceBound; onStop unbinds when either is set and clears both.
	 */
	boolean serviceBound = false;
	boolean cacheServiceBound;

	private boolean serviceBindRequested = false;
	
	/**
	 * These flags gate both the context menu entries and the actions behind them; shareInMenu
	 * picks between the share action provider and removing the share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

    private final Handler handler = new Handler();

	/**
	 * The list shown on screen; the service may hold a different playlist, which
	 * isPlayingCurrentPlaylist detects.
	 */
	Playlist playlist;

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
		Intent intent;

		if (view != null) {
			if (view.getId() == R.id.play) {
				if (this.audioService != null) {
					// The service is given this playlist before playing so that the TRACK_INDEX
					// extra refers to it.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.syncPlaylist();

					intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// With no playlist, index 0 is sent.
					intent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (view.getId() == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (view.getId() == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (view.getId() == R.id.prev) {
				// When the service plays another list, previous and next only move this list's
				// cursor and redraw the rows, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));					
				} else {
					if (this.playlist != null) {
						this.playlist.previous();
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (view.getId() == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));					
				} else {
					if (this.playlist != null) {
						this.playlist.advance(TrackAdvance.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (view.getId() == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (view.getId() == R.id.indicator_repeat_box) {
				RepeatMode currentRepeatMode = getRepeatMode();
				
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (currentRepeatMode) {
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
		}
	}
	
	/**
	 * The menu item's id is the row position and its group id picks the action: 1 to 3 set a
	 * ringtone, notification or alarm sound, 4 shares, 6 opens track info, 11 and 12 download with
	 * and without autoplay, 13 cancels a download, 14 and 15 play, 16 and 17 pause or stop the
	 * service's current track, 18 rewinds, 19 deletes the cached file.
	 */
	public boolean onContextItemSelected(android.view.MenuItem item) {
    	Intent intent;
    	AudioItem listAudioItem;
    	String shareText;
    	int position;
    	
		listAudioItem = null;
		
    	if (item.getItemId() != -1) {
        	// The row position is shifted by listOffset to give the playlist index used by every
        	// case below.
        	position = listOffset + item.getItemId();
    		switch (item.getGroupId()) {
    		
    			case 0:
    				return super.onContextItemSelected(item);
    			
    			case 1:
    				if (this.ringtoneEnabled) {
    					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
    				}
    				return true;
    			case 2:
    				if (this.notificationEnabled) {
    					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
    				}
    				return true;
    			case 3:
    				if (this.alarmEnabled) {
    					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
    				}
    				return true;
    			case 4:
    				if (this.shareEnabled) {
    	                intent = null;
    	                if (this.playlist != null) {
    	                	listAudioItem = this.playlist.getItem(position);
    	                	if (listAudioItem != null) {
    	                		shareText = buildTrackLabel(listAudioItem);
    	                		// An item with neither title nor URI yields "", so the app title
    	                		// is shared instead.
    	                		if (shareText.length() == 0) {
    	                			shareText = getString(R.string.listening_to,
    	                					ThemeHelper.getAppTitle(this, this.themeId));
    	                		}
    	    	                intent = new Intent(android.content.Intent.ACTION_SEND);
    	    	                intent.setType("text/plain");
    	    	                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
    	                	} else {
    	    	                Toast.makeText(this, R.string.error_could_not_get_selected_item,
    	    	    	                Toast.LENGTH_LONG).show();
    	    	                intent = null;
    	                	}
    	                } else {
    		                Toast.makeText(this, R.string.error_no_playlist,
    		                		Toast.LENGTH_LONG).show();
    		                intent = null;
    	                }

    	                if (intent != null) {
    	                    startActivity(intent);
    	                }
    				}
    				return true;
    			case 6:
    				if (this.playlist != null) {
    					listAudioItem = this.playlist.getItem(position);
    					if (listAudioItem != null) {
    						if (listAudioItem.getType().isLiveStream()) {
    			                // pendingItem must be set before showDialog(3), since
    			                // onPrepareDialog reads it to start the info fetch.
    			                pendingItem = listAudioItem;
    							showDialog(3);
    						} else {
    				            pendingItem = listAudioItem;
    				            showDialog(3);
    						}
    					}
    				}
    				return true;
    			case 11:
    				if (this.playlist != null) {
    					listAudioItem = this.playlist.getItem(position);
    					if (listAudioItem != null) {
    						if (listAudioItem.isCacheable()) {
        						if (!listAudioItem.getType().isLiveStream()) {
        	    					// With the cache service bound the download is asked for
        	    					// directly; otherwise a DOWNLOAD intent starts the service,
        	    					// carrying the URI and an AUTOPLAY value equal to the last
        	    					// argument used on the direct path.
        	    					if (this.cacheService != null) {
        	    						this.cacheService.download(listAudioItem.getUri(), 
        	    								false, true);
        	    					} else {
	                					intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD", 
	                							null, this.getApplicationContext(), AudioCacheService.class);
	                					intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", listAudioItem.getUri());
	                					intent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", true);
	                					startService(intent);
        	    					}
        						}
    						}
    					}
    				}
    				return true;
    			case 12:
    				if (this.playlist != null) {
    					listAudioItem = this.playlist.getItem(position);
    					if (listAudioItem != null) {
    						if (listAudioItem.isCacheable()) {
        						if (!listAudioItem.getType().isLiveStream()) {
        	    					if (this.cacheService != null) {
        	    						this.cacheService.download(listAudioItem.getUri(), 
        	    								false, false);
        	    					} else {
	                					intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DOWNLOAD", 
	                							null, this.getApplicationContext(), AudioCacheService.class);
	                					intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", listAudioItem.getUri());
	                					intent.putExtra("com.dratefen.app.azulao.extra.AUTOPLAY", false);
	                					startService(intent);
        	    					}
        						}
    						}
    					}
    				}
    				return true;
    			case 13:
    				// Cancelling needs the bound cache service; without it the choice is consumed
    				// with no effect.
    				if (this.playlist != null && this.cacheService != null) {
    					listAudioItem = this.playlist.getItem(position);
    					if (listAudioItem != null) {
    						this.cacheService.cancelDownload(listAudioItem.getUri());
    					}
    				}
    				return true;
    			case 14:
    				playTrack(position);					
    				return true;
    			case 15:
    				playTrack(position);					
    				return true;
    			case 16:
    				if (this.audioService != null) {
        				// Acts only when the row is the current track of the list the service
        				// holds; any other row consumes the choice silently.
        				if (this.playlist == null || 
        						!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) ||
        						!this.playlist.isCurrentIndex(position)) {
                			return true;
        				}    									

    					this.audioService.syncPlaylist();
    					this.audioService.setAutoPlay(false);

    					startService(new Intent(this.audioService.getPauseAction(), 
    							null, this, this.audioService.getClass()));
    				}
    				return true;	    
    			case 17:
    				if (this.audioService != null) {
        				if (this.playlist == null || 
        						!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) ||
        						!this.playlist.isCurrentIndex(position)) {
        					return true;
        				}    									

        				this.audioService.syncPlaylist();
        				this.audioService.setAutoPlay(false);

        				startService(new Intent(this.audioService.getStopAction(), 
        						null, this, this.audioService.getClass()));
			        }
    				return true;
	    		// Resets the row's cached progress to 0. If the row is the service's current track, it
	    		// also rewinds to 0, which sets cacheUpdated even without a cache service. Rows
	    		// are redrawn only when cacheUpdated is true.
	    		case 18:
    				if (this.audioService != null && this.playlist != null) {
    					boolean cacheUpdated;
        				if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
        						this.playlist.isCurrentIndex(position)) {				
        					this.audioService.syncPlaylist();
        					this.audioService.setAutoPlay(false);
        					this.audioService.seekTo(0);
        					if (this.cacheService != null) {
        						this.cacheService.setProgress(this.playlist.getUriAt(position), 0);
        					}
        					cacheUpdated = true;
        				} else if (this.cacheService != null) {
        					this.cacheService.setProgress(this.playlist.getUriAt(position), 0);
        					cacheUpdated = true;
        				} else {
        					cacheUpdated = false;
        				}
        				
        				if (cacheUpdated) {
        					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
        					if (listAdapter != null) {
        						listAdapter.notifyDataSetChanged();
        					}
        				}
    				}
    				return true;
	    		case 19:
    				if (this.playlist != null) {
    					listAudioItem = this.playlist.getItem(position);
    					if (listAudioItem != null) {
    						// As with downloading, a bound cache service is called directly and an
    						// unbound one is reached by a DELETE intent for the same URI.
    						if (this.cacheService != null) {
    							this.cacheService.deleteCache(listAudioItem.getUri());
    						} else {
    		                	intent = new Intent("com.dratefen.app.azulao.AudioCache.action.DELETE", 
    		                			null, this.getApplicationContext(), AudioCacheService.class);
    		                	intent.putExtra("com.dratefen.app.azulao.extra.FROM_URI", listAudioItem.getUri());
    		                	startService(intent);
    						}
    					}
    				}
	    			return true;
	    		default:
	    			return super.onContextItemSelected(item);
    		}
    	}
		
		return super.onContextItemSelected(item);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        ViewStub v = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; if inflation returns nothing the stub is
        // hidden.
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(View.NO_ID);
            View vi = v.inflate();
            if (vi == null) {
            	v.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) vi.findViewById(R.id.track_title);
                if (trackTitle != null) {
                	// If the colour cannot be parsed the title keeps its layout colour.
                	try {
                		trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));                	
                	} catch (IllegalArgumentException ex) {

                	}
                }
            }
        }
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
        	btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
        	btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.stop);
        if (btn != null) {
        	btn.setOnClickListener(this);
        }
        View btn1 = findViewById(R.id.indicator_shuffle_box);
        if (btn1 != null) {
        	btn1.setOnClickListener(this);
        }
        btn1 = findViewById(R.id.indicator_repeat_box);
        if (btn1 != null) {
        	btn1.setOnClickListener(this);
        } 
        
        if (this.themeId == -1) {
        	this.themeId = ThemeHelper.getThemeIndex(this);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	// Whether the home button acts as up is decided by the shared helper for the "list"
        	// screen.
        	ThemeHelper.setupActionBar(actionBar, false, sLayoutHelper.shouldUseHomeAsUp(this, "list"));
        	ThemeHelper.applyTheme(this, actionBar, this.themeId);
        }
        
        ListView listView = getListView();
            
        // The list gets a context menu, built per row by onCreateContextMenu.
        this.registerForContextMenu(listView);

    	backgroundImage = (ImageView) findViewById(R.id.background_image);
    	if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), 
            		R.drawable.audio155439_background_image);
    	}
    	
    	View frostingLayer = findViewById(R.id.background_frosting);
    	if (frostingLayer != null) {
    		frostingLayer.setBackgroundColor(0x7F333333);
    	}

    	boolean restoringTrackInfo = false;
    	
    	if (savedInstanceState != null) {
    		this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		this.lastHtml = savedInstanceState.getString("LastBad7Html");
    		
    		String message = "got mLastBad7Html: " + lastHtml; 
    		
    		this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");        	
    		// True when an info dialog was open or an info fetch was in progress; it picks the
    		// saved playlist's maximum age below.
    		restoringTrackInfo = this.pendingItem != null || this.showingTrackInfo;
    		
    		this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is pushed straight back into the view, so the text survives rotation
			// before any broadcast arrives.
			this.statusText = savedInstanceState.getString(STATUS_TEXT);
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
    		this.refreshProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
    		this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
    		this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    	}
    	
    	this.pendingScrollToTrack = false;
    	
		// While the manager is still loading or expanding, no new request is sent; its reply
		// arrives through playlistReceiver, registered in onStart.
		if (!Audio155439_PlaylistManager.isLoadingOrExpanding(this)) {
    		this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio155439_track_types,
    				R.array.Audio155439_track_files);
    		if (this.playlistExpandable) {
        		this.needRefreshAction = true;
        		// A saved playlist up to one day old is reused unless track info is being restored
        		loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ?
        				86400000L : 0L);
    		} else {
    			// A non-expandable playlist is built at once from the resource arrays, with modes
    			// from preferences, and bound to the list here.
    			this.playlist = new PlaylistExpander(this).setFolder(ENDPOINT_URI).setTracks(this, 
    					R.array.Audio155439_track_files, R.array.Audio155439_track_titles,
    					R.array.Audio155439_track_descriptions,
    					R.array.Audio155439_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).
    					setRepeatMode(getRepeatMode()).setOwner(this.getClass().getName()).build();
    			updateListAdapter(listView);
    		}
    	} else {
    		// Without saved state the flags were not restored, so they are recomputed from the
    		// resources.
    		if (savedInstanceState == null) {
    			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio155439_track_types,
    					R.array.Audio155439_track_files);
    			this.needRefreshAction = this.playlistExpandable;
    		}
    		
    		// Only an expansion shows the spinner; a plain load shows none.
    		if (Audio155439_PlaylistManager.isExpanding(this)) {
        		showRefreshProgress();
    		}
    	}

    	// The volume keys control the music stream while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityHooks.onCreate(this, contentLayout);
		
		AppInitializer.init(this);
		
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
            lastRotation = display.getRotation();
    	}
    }
    
    /**
     * Items carry the row position, not the playlist index, as their id; onContextItemSelected
     * adds listOffset back. An index outside the playlist gives a menu with no items.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int offsetPos;
		
		offsetPos = info.position + listOffset;
		if (this.playlist != null && this.playlist.isValidIndex(offsetPos)) {
			AudioItem item = this.playlist.getItem(offsetPos);
			
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry is left out on devices with no phone radio.
			if (this.ringtoneEnabled && hasTelephony()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}     		
			if (this.notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}  
			if (this.shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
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
    
    protected Dialog onCreateDialog(int id) {
    	LayoutInflater inflater;
    	AlertDialog.Builder builder;
    	ProgressDialog pd;
    	
    	switch (id) {
    	
    	// Dialog ids: 0 is the about box, 2 the track-info dialog and 3 the progress shown while
    	// info is fetched.
    	case 0:
    		return AboutDialogFactory.createAboutDialog(this);
    		
    	case 2:
    		inflater = LayoutInflater.from(this);
    		// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
    		// read its scroll offset.
    		this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    		builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
    				setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
    				new AudioPlayerBOnClickListener(this)).setOnCancelListener(
					new AudioPlayerBOnCancelListener(this));
 
    		return builder.create();

    	case 3:
            pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
    		// Cancelling the progress dialog goes through a listener that receives this activity.
    		pd.setOnCancelListener(new AudioPlayerBCancelTaskListener(this));
    		return pd;
    		
    	default:
            return super.onCreateDialog(id);
    	}
    }

    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
    	// The action provider shares with the history file "share_history.xml" and starts out with
    	// the current share text.
    	if (this.shareInMenu) {
    		MenuItem item = menu.findItem(R.id.share);
    		if (item != null) {
    			ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
    			if (provider != null) {
    				provider.a("share_history.xml");
    				provider.a(createShareIntent());
    			}
    		}
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	
    	inflater.inflate(R.menu.default_options_menu, menu);
    	    	
    	// The refresh item exists only for an expandable playlist; otherwise it is removed and
    	// refreshMenuItem cleared so the spinner calls only set the pending flag.
    	if (this.needRefreshAction) {
    		this.refreshMenuItem = menu.findItem(R.id.refresh);
    		// A spinner requested before the menu existed is shown now.
    		if (this.refreshProgressPending) {
    			showRefreshProgress();
    		}
    	} else {
    		this.refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	 
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Cancels any running info fetch, drops the service reference and releases the background
     * drawables so the image is not held past the activity.
     */
    protected void onDestroy() {
		ActivityHooks.onDestroy(this);
    	super.onDestroy();
    	AudioService audioService = this.audioService;
           	
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		
		this.pendingItem = null;
    	
		this.audioService = null;
    		
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null; 
		}
    }
    
    protected void onListItemClick(ListView listView, View view, int position, long id) {
    	int offsetPosition = position + listOffset;
    		
    	// A negative index after the offset is not played.
    	if (offsetPosition >= 0) {
    		playTrack(offsetPosition);
    	}
    	super.onListItemClick(listView, view, position, id);
    }
    
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
        switch (item.getItemId()) {
        case R.id.stop:
        	if (this.audioService != null) {
        		startService(new Intent(this.audioService.getStopAction(),
        				null, this, this.audioService.getClass()));
        	}
        	handled = true;
        	break;
        case R.id.refresh:
        	// The scroll position is saved before the expansion so updateListAdapter can restore
        	// it when the expanded list arrives.
        	savePlaybackState();
        	expandPlaylist();
        	handled = true;
        	break;
        case R.id.share:
    		startActivity(createShareIntent());
    		handled = true;
    		break;
        case R.id.shuffle_mode_on:
        	setShuffleMode(PlayOrder.SHUFFLE, null);
        	// handled stays false, so ThemeHelper.handleOptionsItem and super still see the
        	// shuffle items.
        	handled = false;
        	break;
        case R.id.shuffle_mode_off:
        	setShuffleMode(PlayOrder.SEQUENTIAL, null);
        	handled = false;
        	break;
        case R.id.repeat_mode_off:
        	handled = false;
        	// Repeat choices count as handled only when a playlist exists, although the mode is
        	// saved either way only in that case.
        	if (this.playlist != null) {
            	setRepeatMode(RepeatMode.OFF, null);
            	handled = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	handled = false;
        	if (this.playlist != null) {
            	setRepeatMode(RepeatMode.ONE_TRACK, null);
            	handled = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	handled = false;
        	if (this.playlist != null) {
            	setRepeatMode(RepeatMode.ALL_TRACKS, null);
            	handled = true;
        	}
        	break;
        case R.id.goto_current_track:
        	if (this.playlist != null) {
        		AudioService audioService = this.audioService;
        		if (isPlayingCurrentPlaylist() && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
        			// The playlist index minus listOffset gives the row to select.
        			getListView().setSelection(this.playlist.getCurrentIndex() - listOffset);
        			handled = true;
        			break;
        		}
        	}
    		// Reached when there is no playlist, the service plays another list or the current
    		// index is invalid.
    		Toast.makeText(this, R.string.no_current_track,
    				Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
        default:
        	handled = false;
        	break;
        }
    	
    	// Unhandled items go to ThemeHelper first and then to super.
    	return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}
	    		
    protected void onPause() {
		ActivityHooks.onPause(this);
        super.onPause();
        
        // Saving here keeps the scroll position and current track for the next updateListAdapter.
        savePlaybackState();
        
        this.retainingInstance = false;
    }
    
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	TextView textView;
    	final ScrollView scrollView;
    	
    	switch (id) {
    	
    	case 2:
    		// The fields are filled only while showingTrackInfo is set; each section's heading,
    		// separator and text are hidden together when its value is null or empty.
    		if (this.showingTrackInfo) {
        		if (this.trackInfoView != null) {
        			textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        			if (textView != null) {
        				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
        					textView.setText(this.trackInfoTitle);
        				} else {
        					// An empty title is replaced by a fixed placeholder instead of being
        					// hidden.
        					textView.setText(getString(R.string.track_has_no_title));
        				}
        			}
        			
        			View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        			View line = this.trackInfoView.findViewById(R.id.artist_line);
        			textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
        				if (heading != null) {
        					heading.setVisibility(View.VISIBLE);
        				}
        				if (line != null) {
        					line.setVisibility(View.VISIBLE);
        				}
        				if (textView != null) {
        					textView.setText(this.trackInfoArtist);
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
        			
        			heading = this.trackInfoView.findViewById(R.id.album_heading);
        			line = this.trackInfoView.findViewById(R.id.album_line);
        			textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
        				if (heading != null) {
        					heading.setVisibility(View.VISIBLE);
        				}
        				if (line != null) {
        					line.setVisibility(View.VISIBLE);
        				}
        				if (textView != null) {
        					textView.setText(this.trackInfoAlbum);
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

        			heading = this.trackInfoView.findViewById(R.id.year_heading);
        			line = this.trackInfoView.findViewById(R.id.year_line);
        			textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
        				if (heading != null) {
        					heading.setVisibility(View.VISIBLE);
        				}
        				if (line != null) {
        					line.setVisibility(View.VISIBLE);
        				}
        				if (textView != null) {
        					textView.setText(this.trackInfoYear);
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

        			heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        			line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        			textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
        				if (heading != null) {
        					heading.setVisibility(View.VISIBLE);
        				}
        				if (line != null) {
        					line.setVisibility(View.VISIBLE);
        				}
        				if (textView != null) {
        					textView.setText(this.trackInfoShoutcast);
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

            		heading = this.trackInfoView.findViewById(R.id.description_heading);
            		line = this.trackInfoView.findViewById(R.id.description_line);
            		textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            		if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            			if (heading != null) {
            				heading.setVisibility(View.VISIBLE);
            			}
            			if (line != null) {
            				line.setVisibility(View.VISIBLE);
            			}
            			if (textView != null) {
            				textView.setText(this.trackInfoDescription);
            				textView.setVisibility(View.VISIBLE);
            				scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            				if (scrollView != null) {
            					// The scroll is posted rather than applied now, so it runs after
            					// this pass over the dialog.
            					scrollView.post(new AudioPlayerBScrollRunnable(this, scrollView));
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
    		}
    		break;   		
    	
    	case 3:
    		AudioItem item = this.pendingItem;
    		if (item != null) {
    			// A live stream is fetched only when its URI differs from lastHtml; a repeat goes
    			// straight to applyMetadata with empty metadata.
    			if (item.getType().isLiveStream()) {
    				if (isNewHtml(item.getUri())) {
    					this.pendingItem = item;
    					HtmlFetcher task = new HtmlFetcher(new AudioPlayerBPlaybackListener(this, item));
    					this.trackInfoTask = task;
    					task.execute(item.getUri());
    				} else {
    					applyMetadata(item, TrackMetadata.empty());
    				}
    			} else {
    				this.pendingItem = item;
    				AudioPlayerBTrackInfoCallback callback = new AudioPlayerBTrackInfoCallback(this, item);
    				if (item.isAsset()) {
    					this.trackInfoTask = new AssetMetadataTask(callback);
    					try {
    						String endPath = item.getUri();
    	                    // Assets are opened under the playlist folder: folder "music" and URI
    	                    // "a.mp3" open "music/a.mp3"; an empty folder leaves the URI as it is.
    	                    String audioFolder = this.playlist != null ? this.playlist.getFolder() : ENDPOINT_URI;
    	                    if (audioFolder != null && !"".equals(audioFolder)) {
    	                    	endPath = audioFolder + "/" + endPath;
    	                    }                    
    						((AssetMetadataTask)this.trackInfoTask).execute(getAssets().openFd(endPath));
    					} catch (IOException e) {
    						// On failure the fetch state is cleared and a fallback runnable is
    						// posted with the item, so the dialog is still answered.
    						e.printStackTrace();
    						trackInfoTask = null;
    						pendingItem = null;
    						if (handler != null){  
    				            handler.post(new AudioPlayerBFallbackInfoRunnable(this, item));
    						} 
    					} 
    				} else {
    					this.trackInfoTask = new LocalMetadataTask(callback);
    					((LocalMetadataTask)this.trackInfoTask).execute(item.getUri());
    				}
    			}
    		} else {
				// Without a pending item, for example after the state was lost, an error runnable
				// is posted instead.
				if (handler != null){  
		            handler.post(new AudioPlayerBTrackInfoErrorRunnable(this));
				} 
    		}
    		break;
    	}
    }
    
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;
		MenuItem subItem;
		int id;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				// The submenu entry matching the stored mode is checked each time the menu opens;
				// an unknown repeat mode checks "off".
				id = getShuffleMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off :
					R.id.shuffle_mode_on;
				subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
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
				}
				subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	protected void onRestart() {
		super.onRestart();
		
    	// Only an expandable playlist reloads: EXPANDED re-expands, SAVED reloads the saved file
    	// with the same one-day limit as onCreate, and any other status does nothing.
    	if (this.playlistExpandable) {
    		ActivityHooks.onRestart();
    		PlaylistStatus status = Audio155439_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(86400000L);
    		}
    	}    	
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The list state is only kept here; onResume applies it once the list has its adapter.
        this.listState = savedInstanceState.getParcelable(LIST_STATE);
    }

    protected void onResume() {
        super.onResume();

        if (this.listState != null) {
            getListView().onRestoreInstanceState(listState);
            // Cleared so the saved position is applied once and not on every resume.
            listState = null;
        }
        
        ActivityHooks.onResume(this);
    }
    
    public Object onRetainNonConfigurationInstance() {
    	this.retainingInstance = true;
    	return super.onRetainNonConfigurationInstance();
    }
    
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    	View view;
        
        // The list state is both kept in the field and written to the bundle.
        this.listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, this.listState);
    	
        if (this.pendingItem != null) {
    		outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

    	outState.putString(LAST_BADT_HTML, this.lastHtml);
    	outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
    	if (this.showingTrackInfo && this.trackInfoView != null) {
    		view = this.trackInfoView.findViewById(R.id.scrollview);
    		if (view != null) {
    			// The dialog scroll is read only while the dialog is showing; otherwise the bundle
    			// lacks the key and onCreate falls back to 0.
    			trackInfoScrollY = view.getScrollY();
    			outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
    		}
    	}
    	outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
    	outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
    	outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
    	outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
    	outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
    	outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
    	outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.refreshProgressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		outState.putString(STATUS_TEXT, this.statusText);
    }
    
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ActionBar actionBar;
		
    	actionBar = getSupportActionBar();
    	ThemeHelper.applyActionBarTheme(actionBar, this.themeId);

		// The stream type is read from preferences on every start.
		this.playerType = PodcastPreferences.getStreamType(this);
    	
        if (!this.serviceBound && !this.serviceBindRequested) {
        	this.serviceBindRequested = true;
        	Intent intent = new Intent("com.dratefen.app.azulao.audio.action.START",
            		null, this, AudioService.class);
        	// Binding with the START action and PLAYER_TYPE 0 matches the extra the play button
        	// sends.
        	intent.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", 0);
        	bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }   
        if (!this.cacheServiceBound) {
        	// The field holds bindService's result, so a failed bind is tried again on the next
        	// start.
        	this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, keeping registration paired.
        if (this.audioReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.broadcast.STATE_CHANGED");
        	filter.addAction("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.dratefen.app.azulao.broadcast.POSITION_CHANGED");
        	filter.addAction("com.dratefen.app.azulao.broadcast.TRACK_CHANGED");
        	filter.addAction("com.dratefen.app.azulao.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	this.audioReceiver = new Audio155439$AudioServiceReceiver(this);
        	if (this.audioReceiver != null) {
        		registerReceiver(this.audioReceiver, filter);
        	}
    	}

        if (this.ringtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.dratefen.app.azulao.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	this.ringtoneReceiver = new Audio155439$SetRingtoneReceiver(this);
        	if (this.ringtoneReceiver != null) {
        		registerReceiver(this.ringtoneReceiver, filter);
        	}
    	}
        
        if (this.playlistReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.dratefen.app.azulao.Audio155439.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.dratefen.app.azulao.Audio155439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.dratefen.app.azulao.Audio155439.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.dratefen.app.azulao.Audio155439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.dratefen.app.azulao.Audio155439.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	this.playlistReceiver = new Audio155439$PlaylistManagerReceiver(this);
        	if (this.playlistReceiver != null) {
        		registerReceiver(playlistReceiver, filter);
        	}
    	}
		
    	// Refreshes the controls from the service, which may not be bound yet; the connection then
    	// supplies it.
    	updatePlaybackUi();
	}
	
	protected void onStop() {
		super.onStop();
    	// The playlist is not saved while the manager is saving or expanding, so this save does
    	// not overlap its work.
    	if (this.playlistExpandable && 
    			!Audio155439_PlaylistManager.isSavingOrExpanding(this)) {
    		savePlaylist();
    	}
		if (this.infoTask != null) {
    		this.infoTask.cancel(true);
    		this.infoTask = null;
		}
        // Both services are unbound and both flags cleared, so the next onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
        	unbindService(serviceConnection);
        	serviceBound = false;
        	this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound) {
        	unbindService(cacheServiceConnection);
        	this.cacheServiceBound = false;
        }
        if (this.audioReceiver != null) {
        	unregisterReceiver(audioReceiver);
        	this.audioReceiver = null;
    	}      
        if (this.ringtoneReceiver != null) {
        	unregisterReceiver(this.ringtoneReceiver);
        	this.ringtoneReceiver = null;
    	}   
        if (this.playlistReceiver != null) {
        	unregisterReceiver(playlistReceiver);
        	this.playlistReceiver = null;
    	}   
    	
    	// The view references are cleared so the next lookups find the views again.
    	this.trackTitleView = null;
    	this.seekBar = null;

    	// Any spinner is removed and its pending flag cleared.
    	hideRefreshProgress();
    	
		ActivityHooks.onStop(this);
	}
	
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}
	
    boolean isNewHtml(String newHtml) {
    	// A null URI is never new; any non-null one differing from the last fetched one is.
    	return (newHtml != null && !newHtml.equals(this.lastHtml));
    }

    boolean isCached(String uri) {
    	// True only when the cache service is bound, the URI is non-empty and the file at its
    	// cache path exists.
    	return this.cacheService != null && uri != null && uri.length() > 0 &&
    			new File(this.cacheService.getFilePath(uri)).exists();
    }

	/**
	 * Builds the share label. For example, title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)". A link item also gets " " plus its URI. Without a title, the URI alone is used. A
	 * non-empty label is passed as the argument of R.string.listening_to; otherwise "" is returned.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackText;
		String artist;
		String album;
		String year;
		boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;

		trackText = "";
		if (item != null) {
			if (item.getTitle() != null && item.getTitle().length() > 0) {
				trackText = item.getTitle();
				
				artist = item.getArtist();
				album = item.getAlbum();
				year = item.getYear();
				hasArtist = (artist != null && artist.length() > 0);
				hasAlbum = (album != null && album.length() > 0);
				hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					trackText += " (";
					if (hasArtist) {
						trackText += artist;
						if (hasAlbum) {
							trackText += ", " + album;
						}
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasAlbum) {
						trackText += album;
						if (hasYear) {
							trackText += ", " + year;
						}
					} else {
						if (hasYear) {
							trackText += year;
						}
					}
					trackText += ")";
				}
				if (item.isWebLink()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.getUri();
				}
			} else if (item.getUri() != null && item.getUri().length() > 0) {
				trackText = item.getUri();
			}
		}
		
		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
	}

    /**
     * Clears the fetch state, then posts the dialog update to the handler created with this
     * activity, so task callbacks can call it.
     */
    void applyMetadata(AudioItem audioItem, TrackMetadata metadata) {
    	this.trackInfoTask = null;
    	this.pendingItem = null;
		if (handler != null) {  
        	handler.post(new AudioPlayerBTrackLoadRunnable(this, audioItem, metadata));
		} 
    }

    /**
     * The fetch is over once its dialog is about to show, so another request can start.
     */
    final void prepareTrackInfo() {
    	this.trackInfoTask = null;
    	this.pendingItem = null;
    }

    final void resetTrackInfoScroll() {
    	this.trackInfoScrollY = 0;
    }

    void setTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
    	// TrackMetadata.empty() is compared by reference. With metadata, title "Radio" and song
    	// "Song" give "Radio", two line separators, then "Song"; the shoutcast block lists online
    	// or offline status (non-zero is online), current and unique listeners, peak, maximum and
    	// bitrate on separate lines.
    	if (metadata != null && metadata != TrackMetadata.empty()) {
    		String lineSeparator = System.getProperty("line.separator");
    		if (metadata.getSongTitle().length() > 0) {
    			this.trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
    		} else {
    			this.trackInfoTitle = audioItem.getTitle();
    		}
    		this.trackInfoShoutcast = new StringBuilder()
    				.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
    						: getString(R.string.metadata_status_offline)).append(lineSeparator)
    				.append(getString(R.string.metadata_current_listeners,
    						Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
    				.append(lineSeparator)
    				.append(getString(R.string.metadata_peak_listeners,
    						Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
    				.append(getString(R.string.metadata_max_listeners,
    						Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
    				.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
    				.toString();
    	} else {
    		this.trackInfoTitle = audioItem.getTitle();
    		this.trackInfoShoutcast = "";
    	}
    	// Artist, album and year are cleared each time, so those sections stay hidden in the
    	// dialog.
    	this.trackInfoArtist = "";
    	this.trackInfoAlbum = "";
    	this.trackInfoYear = "";
    	this.trackInfoDescription = audioItem.getDescription();
    }
		
	void updateShuffleIndicator(PlayOrder order) {
		ImageView image;
		
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			switch (order) {
			
			case SEQUENTIAL:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));	
			}
		}
	}
	
	/**
	 * Applies the order to this list and to the service's list; the service's list is reshuffled
	 * only when it does not already have this list's order, or when there is no local list. The
	 * mode is then stored under PLAYLIST_MODE, where getShuffleMode reads it.
	 */
	private void setShuffleMode(PlayOrder order, String message) {
		Playlist audioPlaylist;
		
		if (this.playlist != null) {
			this.playlist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		if (this.audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		} else {
			audioPlaylist = null;
		}
		if (audioPlaylist != null) {
			audioPlaylist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				if (this.playlist != null) {
					if (!audioPlaylist.hasSameOrder(this.playlist)) {
						audioPlaylist.shuffle();
					}
				} else {
					audioPlaylist.shuffle();
				}					
			}
		}

		updateShuffleIndicator(order);
		
		SharedPreferences settings = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", 0);
		if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                editor.commit();
            }
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	void updateRepeatIndicator(RepeatMode mode) {
		ImageView image;
		
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (mode) {
			
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));	
			}
		}
	}
	
	/**
	 * Sets the mode on the service and on this list, then stores it under REPEAT_MODE, where
	 * getRepeatMode reads it.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		
		SharedPreferences settings = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", 0);
		if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	void updatePlayPauseButtons(boolean playing) {
		boolean show;
		
		// Pause shows only when playing and the service holds this playlist; otherwise play shows,
		// so exactly one of the two is visible when both exist.
		show = playing && isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (show) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (show) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String string) {
		if (string != null && string.length() > 0) {
			// One Toast is reused, so quick mode changes replace its text instead of queueing
			// several toasts.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(string);
				this.toast.show();
			}
		}
	}

	void playTrack(int position) {
    	AudioItem listAudioItem;
    	Intent intent;

    	if (this.playlist != null) {
    		// position serves as both the playlist index and the adapter position.
    		this.playlist.setCurrentIndex(position);
    	}
    	
    	listAudioItem = (AudioItem) getListAdapter().getItem(position);
    	
    	if (listAudioItem != null) {
    		if (this.audioService != null) {
    			this.audioService.setPlaylist(this.playlist);
    			this.audioService.syncPlaylist();
    			this.audioService.setAutoPlay(false);
    			
    			intent = new Intent(this.audioService.getPlayAction(), null, 	
    					this, this.audioService.getClass());			
    			if (intent != null) {
    				intent.putExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", position);
    				startService(intent);
    				// Clearing the title view makes updatePlaybackUi look it up again and set the
    				// service's now-playing text.
    				this.trackTitleView = null;
    				// If the service is not bound yet the play intent is also used to bind; the
    				// controls refresh later when the connection arrives.
    				if (!this.serviceBound) {
    		        	this.serviceBindRequested = true;
    		        	bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);			        	
    				} else {
    		        	updatePlaybackUi();	
    				}
    			}
    		}
    	}
	}

	private void setAsRingtone(int position, int type) {
		// Checks run in order: external storage mounted, playlist present, index valid, not a live
		// stream and, for a ringtone, a phone radio; only then is the set-ringtone service started
		// with the item, folder and type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dratefen.app.azulao.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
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
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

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
			// Only the three RingtoneManager types are accepted; any other type throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
	}
	
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = 
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;		
		
		SharedPreferences settings = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", 0);
		if (settings != null) {
			// The stored name defaults to OFF, so valueOf returns a constant whenever preferences
			// exist; it throws if the stored string names no constant.
			mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.getRepeatMode();
			} else {
				if (this.audioService != null) {
					mode = this.audioService.getRepeatMode();
				} else {
					mode = RepeatMode.OFF;
				}
			}
		}
		
		return mode;
	}
	
	final PlayOrder getShuffleMode() {
		PlayOrder mode = null;		
		
		SharedPreferences settings = getSharedPreferences("com.dratefen.app.azulao.AudioActivity", 0);
		if (settings != null) {
			// The same rule as getRepeatMode: the stored name defaults to SEQUENTIAL and valueOf
			// throws for a name that is no constant.
			mode = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.getPlayOrder();
			} else {
				if (this.audioService != null) {
					mode = this.audioService.getPlayOrder();
				} else {
					mode = PlayOrder.SEQUENTIAL;
				}
			}
		}
		
		return mode;
	}

	private void savePlaybackState() {
        int firstVisibleIndex = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        // The first visible row and its pixel offset are stored; row 12 scrolled up 30 pixels
        // saves listIndex 12 and listTop -30, which updateListAdapter passes to
        // setSelectionFromTop.
        int firstViewTop = (firstView == null) ? 0 : firstView.getTop(); 

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt(LIST_SELECTION, firstVisibleIndex);
                editor.putInt(LIST_SELECTION_TOP, firstViewTop);
                // Player state and current track are stored only when a playlist exists.
                if (this.playlist != null) {
	                editor.putString(PLAYER_STATE, playlist.getPlayerState().name());
	                editor.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }        
	}
	
	final void setTrackTitle(String string) {
		// statusText is written to the saved state and compared against the no-track text by the
		// state receiver.
		this.statusText = string;
		
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);        			
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(string);
		}
	}
	
	final void updatePlaybackUi() {
    	// The seek bar is always looked up again, since onStop clears it.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		if (this.audioService != null && isPlayingCurrentPlaylist()) {
        		seekBar.setEnabled(true);
        		
        		if (this.audioService.hasTrack()) {
        			// The bar's maximum is the track duration, so positions from broadcasts map
        			// directly onto it.
        			seekBar.setMax(this.audioService.getDuration());
        			if (this.trackTitleView == null) {
        				setTrackTitle(this.audioService.getNowPlayingText());
        			}
        			
        			int currentPosition = this.audioService.getPosition();
        			// A position or duration of -1 shows as "0:00".
        			if (currentPosition != -1) {
        				seekBar.setProgress(currentPosition);
        				setTimeCurrent(TimeFormatter.format(currentPosition));
        			} else {
        				seekBar.setProgress(0);
        				setTimeCurrent("0:00");
        			}
        			int duration = this.audioService.getDuration();
        			if (duration != -1) {
        				setTimeTotal(TimeFormatter.format(duration));
        			} else {
        				setTimeTotal("0:00");
        			}
        			
        			// The earlier update is removed before a new one is posted one second ahead,
        			// so at most one is pending, and only while the service is playing.
        			seekBar.removeCallbacks(positionUpdater);
        			if (this.audioService.isPlaying()) {
            			seekBar.postDelayed(positionUpdater, 1000);
        			}
        		} else {
        			seekBar.setProgress(0);
        		}
        		seekBar.setOnSeekBarChangeListener(new AudioPlayerBSeekBarListener(this));
        		updatePlayPauseButtons(this.audioService.isPlaying());
    		} else {
        		// The bar is disabled while the service is unbound or playing another list.
        		seekBar.setEnabled(false);
    		}
    	}
	}
	
	private void setTimeTotal(String string) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);        			
		}
		if (timeTotalView != null) {
			timeTotalView.setText(string);
		}
	}

	final void setTimeCurrent(String string) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);        			
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(string);
		}
	}
	
	final void savePlaylist() {
    	Intent intent = new Intent("com.dratefen.app.azulao.Audio155439.PlaylistManager.action.SAVE", null, 
    			this, Audio155439_PlaylistManager.class);
    	
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The playlist is handed over through the manager's static setter, not in the intent,
		// before the SAVE intent starts the service.
		Audio155439_PlaylistManager.setPlaylist(playlist);
    	startService(intent);
	}
	
	private void loadPlaylist(long maxAge) {
    	Intent intent = new Intent("com.dratefen.app.azulao.Audio155439.PlaylistManager.action.LOAD", null, 
    			this, Audio155439_PlaylistManager.class);
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // maxAge 0 is sent from onCreate while track info is being restored; 86400000 otherwise.
        intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    	startService(intent);
	}
	
	final void expandPlaylist() {
    	Intent intent = new Intent("com.dratefen.app.azulao.Audio155439.PlaylistManager.action.EXPAND", null, 
    			getApplicationContext(), Audio155439_PlaylistManager.class);
    	
    	// Only a shell playlist with folder, load mode, modes and owner is built here; the intent
    	// carries the resource ids for the files, titles, descriptions and types.
    	Playlist expandedPlaylist = new PlaylistExpander(this).setFolder(ENDPOINT_URI).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).
    			setRepeatMode(getRepeatMode()).setOwner(this.getClass().getName()).build();
        
        if (expandedPlaylist != null) {
    		Audio155439_PlaylistManager.setPlaylist(expandedPlaylist);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILES_RES_ID", R.array.Audio155439_track_files);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio155439_track_titles);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio155439_track_descriptions);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio155439_track_types);
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
            // The manager is asked to save after expanding, and the spinner stays until the
            // EXPANDED or ERROR_EXPANDING broadcast hides it.
            intent.putExtra("com.dratefen.app.azulao.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            this.showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
    				Toast.LENGTH_LONG).show();
            // If the shell cannot be built, the list is rebound to the current playlist.
            this.updateListAdapter(this.getListView());
        }
	}
	
	final boolean isPlayingCurrentPlaylist() {
		// True only when the service is bound, a playlist exists and the service holds the same
		// playlist.
		return (this.audioService != null && this.playlist != null &&
				this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	private Intent createShareIntent() {
    	String shareText = "";
    	AudioItem item;
    	
    	// The service's now-playing text is preferred, except the no-track text; a web-link item
    	// adds its URI. Without a service track, the playlist's current item is labelled, and an
    	// empty result falls back to the app title.
    	if (this.audioService != null && this.audioService.hasTrack()) {
    		String nowPlaying = this.audioService.getNowPlayingText();
    		if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
        		shareText = getString(R.string.listening_to, nowPlaying);
    		}
    		item = this.audioService.getCurrentItem();
    		if (item != null) {
    			if (item.isWebLink()) {
        			if (shareText.length() > 0) {
        				shareText += " ";
        			}
    				shareText += item.getUri();
    			}
    		}
    	} else if (this.playlist != null) {
    		if (this.playlist.getCurrentIndex() != -1) {
    			shareText = buildTrackLabel(this.playlist.getCurrentItem());
    		}
    	}
    	
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to,
					ThemeHelper.getAppTitle(this, this.themeId));
		}
		
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        return intent;
	}

	private void showRefreshProgress() {
		// Without the menu item yet, the request is remembered in refreshProgressPending for
		// onCreateOptionsMenu.
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.refreshProgressPending = false;
		} else {
			this.refreshProgressPending = true;
		}		
	}
	
	final void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		this.refreshProgressPending = false;		
	}
	
	void updateListAdapter(ListView listView) {
		if (listView != null) {
            // The adapter is created once; after that only its playlist is swapped, so the list
            // keeps its adapter.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio155439));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int position = settings.getInt(LIST_SELECTION, 0);
                int top = settings.getInt(LIST_SELECTION_TOP, 0);
                // Restores the scroll position saved by savePlaybackState, or the top when none
                // was saved.
                getListView().setSelectionFromTop(position, top);
            }
		
			if (this.pendingScrollToTrack && this.playlist != null && this.audioService != null) {
				boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Track 0 is started only when the service is idle, or stopped on another list;
				// the flag is then cleared either way.
				if (this.audioService.isIdle() || (this.audioService.isStopped() && !sameList)) {
					playTrack(0);
				}
				this.pendingScrollToTrack = false;
			}
		}
	}

	/**
	 * Redraws the rows and the shuffle and repeat indicators from the preferences.
	 */
	final void refreshPlaylistView() {
		BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Brings the cache entries of this playlist in line with the player; onStop cancels it.
	 */
	void syncCache() {
		infoTask = new CacheSyncTask6();
		infoTask.activity = this;
		infoTask.execute();
	}

	// Carries the service's current track and player state over to a freshly loaded playlist
	void syncServicePlaylist(Playlist loadedPlaylist) {
		if (this.audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// When the service's list is not this one but describes the same playlist as the
				// loaded one, the current index is recovered: kept if it still points at the
				// service's current item, otherwise found by item, then by URI.
				if (!servicePlaylist.isIdentical((Object) this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						// A loaded list unrelated to the service's list is never handed to the
						// service.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The service's state is copied onto the loaded list, so its rows show playing or
				// paused like before.
				loadedPlaylist.setPlayerState(this.audioService.getState());
			}
			// This handover also happens when the service had no playlist.
			this.audioService.setPlaylist(loadedPlaylist);
			this.audioService.syncPlaylist();
		}
	}

	private int lastRotation = -1;

	private static boolean sActive  = true;

	static boolean refreshPlaybackState() {
		return sActive;
	}

}
