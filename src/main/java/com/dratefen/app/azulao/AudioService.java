package com.dratefen.app.azulao;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist that a screen hands it. Screens bind to it to read its state and
 * send it play, pause, stop, next and previous as started intents; it broadcasts each change of
 * state, track, position and now-playing text.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	static final String ACTION_PLAY = "com.dratefen.app.azulao.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.dratefen.app.azulao.audio.action.PAUSE";
	static final String ACTION_STOP = "com.dratefen.app.azulao.audio.action.STOP";
	static final String ACTION_NEXT = "com.dratefen.app.azulao.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.dratefen.app.azulao.audio.action.PREVIOUS";

	private Playlist playlist;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayerState state = PlayerState.Stopped;
	private int playerType;
	private MediaPlayer player;
	/**
	 * The item the player holds; it stays after a stop, so a screen can find it again in its list.
	 */
	private AudioItem currentItem;
	/** The current track plays from its URL: it is not an asset and the cache holds no file of it. */
	private boolean streaming;
	private boolean prepared;
	/**
	 * Whether the track that is preparing starts once it is prepared; otherwise it waits, paused.
	 */
	private boolean autoPlay;

	@Override
	public IBinder onBind(final Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String action = intent.getAction();
		playerType = intent.getIntExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", playerType);
		if (ACTION_PLAY.equals(action))
		{
			play(intent.getIntExtra("com.dratefen.app.azulao.extra.TRACK_INDEX", -1));
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null && playlist.advance(TrackAdvance.MANUAL))
			{
				startTrack();
			}
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null && playlist.previous())
			{
				startTrack();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		release();
		super.onDestroy();
	}

	/**
	 * Plays the track at the index, or the current one when the index is -1; the track the player
	 * already holds goes on where it is.
	 */
	private void play(final int index)
	{
		if (playlist == null)
		{
			return;
		}
		if (index != -1)
		{
			playlist.setCurrentIndex(index);
		}
		if (!playlist.isValidIndex(playlist.getCurrentIndex()))
		{
			playlist.setCurrentIndex(0);
		}
		final AudioItem item = playlist.getCurrentItem();
		if (item == null)
		{
			return;
		}
		if (player != null && item.isSame(currentItem))
		{
			autoPlay = true;
			if (prepared && state == PlayerState.Paused)
			{
				player.start();
				setState(PlayerState.Playing);
			}
			return;
		}
		startTrack();
	}

	/**
	 * Opens the playlist's current track: an asset from the playlist's folder, a downloaded one from
	 * its file in the cache, any other by its URL.
	 */
	private void startTrack()
	{
		release();
		currentItem = playlist.getCurrentItem();
		broadcast(new Intent("com.dratefen.app.azulao.broadcast.TRACK_CHANGED"));
		broadcast(new Intent("com.dratefen.app.azulao.broadcast.NOW_PLAYING_TEXT_CHANGED")
			.putExtra("com.dratefen.app.azulao.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		autoPlay = true;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlayerState.Preparing);
		streaming = false;
		try
		{
			if (currentItem.isAsset())
			{
				final AssetFileDescriptor file = getAssets().openFd(playlist.getFolder() + "/" + currentItem.getUri());
				try
				{
					player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				}
				finally
				{
					file.close();
				}
			}
			else
			{
				final File cached = new File(new AudioCacheMap().createFilePath(currentItem.getUri()));
				streaming = !cached.exists();
				player.setDataSource(streaming ? currentItem.getUri() : cached.getPath());
			}
			player.prepareAsync();
		}
		catch (IOException e)
		{
			fail();
		}
	}

	private void pause()
	{
		autoPlay = false;
		if (state == PlayerState.Playing)
		{
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop()
	{
		release();
		setState(PlayerState.Stopped);
		stopSelf();
	}

	private void release()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
	}

	/**
	 * Tells the screens that the track can't be played and stops.
	 */
	private void fail()
	{
		broadcast(new Intent("com.dratefen.app.azulao.broadcast.ERROR").putExtra(
			"com.dratefen.app.azulao.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText())));
		release();
		setState(PlayerState.Stopped);
	}

	private void setState(final PlayerState newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.setPlayerState(newState);
		}
		broadcast(new Intent("com.dratefen.app.azulao.broadcast.STATE_CHANGED")
			.putExtra("com.dratefen.app.azulao.extra.STATE", newState.name())
			.putExtra("com.dratefen.app.azulao.extra.PLAYER_TYPE", playerType));
	}

	private void broadcast(final Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer)
	{
		prepared = true;
		if (autoPlay)
		{
			mediaPlayer.start();
			setState(PlayerState.Playing);
		}
		else
		{
			setState(PlayerState.Paused);
		}
	}

	/**
	 * Goes on to the next track by the playlist's order and repeat mode, or stops after the last.
	 */
	@Override
	public void onCompletion(final MediaPlayer mediaPlayer)
	{
		if (playlist.advance(TrackAdvance.AUTOMATIC))
		{
			startTrack();
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra)
	{
		fail();
		return true;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Hands the service the playlist that the next play intent's TRACK_INDEX refers to; syncPlaylist
	 * follows.
	 */
	public void setPlaylist(final Playlist playlist)
	{
		this.playlist = playlist;
	}

	/**
	 * Takes in the playlist that is now set: when it holds the track the player has, that track is
	 * its current one, and it shows the player's state.
	 */
	public void syncPlaylist()
	{
		if (playlist != null)
		{
			if (player != null)
			{
				playlist.setCurrentIndex(playlist.indexOf(currentItem));
			}
			playlist.setPlayerState(state);
		}
	}

	/**
	 * false keeps a track that is still preparing from starting; it then waits, paused.
	 */
	public void setAutoPlay(final boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public PlayerState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	/**
	 * The track plays from the network rather than from the app's own files.
	 */
	public boolean isStreaming()
	{
		return currentItem != null && streaming;
	}

	/**
	 * A track is prepared, so its position, duration and text hold.
	 */
	public boolean hasTrack()
	{
		return prepared;
	}

	/**
	 * @return the position in ms, or -1 without a track
	 */
	public int getPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * @return the length of the track in ms, or -1 without a track
	 */
	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(final int position)
	{
		if (prepared)
		{
			player.seekTo(position);
			broadcast(new Intent("com.dratefen.app.azulao.broadcast.POSITION_CHANGED")
				.putExtra("com.dratefen.app.azulao.extra.SEEK_POSITION", position));
		}
	}

	/**
	 * @return the title of the track, its URI when it has none, or "" without a track
	 */
	public String getNowPlayingText()
	{
		if (currentItem == null)
		{
			return "";
		}
		return currentItem.getTitle().length() > 0 ? currentItem.getTitle() : currentItem.getUri();
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.getRepeatMode() : repeatMode;
	}

	public void setRepeatMode(final RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}
	}

	public PlayOrder getPlayOrder()
	{
		return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	/**
	 * Nothing to play: no playlist, or an empty one.
	 */
	public boolean isIdle()
	{
		return playlist == null || playlist.size() == 0;
	}

	public boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}
}
