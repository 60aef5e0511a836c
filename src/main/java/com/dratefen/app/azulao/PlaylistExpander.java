package com.dratefen.app.azulao;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a playlist: on a screen from its resource arrays, or in a playlist manager from a base
 * playlist and the arrays. Building expands each PLAYLIST entry, an M3U list on a server, into the
 * remote tracks it names and copies the other entries as they are. That blocks, so the managers
 * build on their worker thread and cancel from the main thread.
 */
public final class PlaylistExpander {
	private final List<AudioItem> entries = new ArrayList<>();
	private String folder;
	/**
	 * The class name of the screen that owns the playlist, which is also its name.
	 */
	private String owner;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private int currentIndex = -1;
	private volatile TaskState state = TaskState.PENDING;
	private volatile HttpURLConnection connection;

	public PlaylistExpander(final Context context)
	{
		owner = context.getClass().getName();
	}

	/**
	 * Seeded from a base playlist, with its id and name.
	 */
	public PlaylistExpander(final String id, final String name)
	{
		folder = id;
		owner = name;
	}

	public PlaylistExpander setFolder(final String folder)
	{
		this.folder = folder;
		return this;
	}

	public PlaylistExpander setOwner(final String className)
	{
		owner = className;
		return this;
	}

	/**
	 * Only automatic loading exists: build expands every entry itself.
	 */
	public PlaylistExpander setLoadMode(final PlaylistLoadMode loadMode)
	{
		return this;
	}

	public PlaylistExpander setPlayOrder(final PlayOrder playOrder)
	{
		this.playOrder = playOrder;
		return this;
	}

	public PlaylistExpander setRepeatMode(final RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		return this;
	}

	public PlaylistExpander setCurrentIndex(final int index)
	{
		currentIndex = index;
		return this;
	}

	/**
	 * Adds the base playlist's tracks.
	 */
	public PlaylistExpander withTracks(final List<AudioItem> tracks)
	{
		entries.addAll(tracks);
		return this;
	}

	/**
	 * Adds the entries of a screen's track arrays.
	 */
	public PlaylistExpander setTracks(final Context context, final int filesResId, final int titlesResId,
		final int descriptionsResId, final int typesResId)
	{
		final Resources resources = context.getResources();
		return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
			resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
	}

	/**
	 * Adds one entry for each file, of the type that its TrackType name gives.
	 */
	public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
		final String[] types)
	{
		for (int i = 0; i < files.length; i++)
		{
			entries.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.valueOf(types[i]), "", "",
				""));
		}
		return this;
	}

	/**
	 * Expands the entries into the playlist.
	 * @return null when cancelled or when a PLAYLIST entry can't be read
	 */
	public Playlist build()
	{
		if (!moveState(TaskState.PENDING, TaskState.RUNNING))
		{
			return null;
		}
		final List<AudioItem> items = new ArrayList<>();
		try
		{
			for (final AudioItem entry : entries)
			{
				if (entry.getType() == TrackType.PLAYLIST)
				{
					readList(entry, items);
				}
				else
				{
					items.add(entry);
				}
			}
		}
		catch (IOException e)
		{
			if (moveState(TaskState.RUNNING, TaskState.FAILED))
			{
				e.printStackTrace();
			}
			return null;
		}
		if (!moveState(TaskState.RUNNING, TaskState.FINISHED))
		{
			return null;
		}
		final Playlist playlist = new Playlist(folder, owner, owner, items, null);
		playlist.setCurrentIndex(currentIndex);
		playlist.setPlayOrder(playOrder);
		if (playOrder == PlayOrder.SHUFFLE)
		{
			playlist.shuffle();
		}
		playlist.setRepeatMode(repeatMode);
		return playlist;
	}

	/**
	 * Adds a remote track for each entry of the M3U list at the entry's URI, titled by its #EXTINF
	 * line or else by its address.
	 */
	private void readList(final AudioItem entry, final List<AudioItem> items) throws IOException
	{
		final URL url = new URL(entry.getUri());
		connection = (HttpURLConnection) url.openConnection();
		try
		{
			if (isCancelled())
			{
				throw new IOException("cancelled");
			}
			final BufferedReader reader = new BufferedReader(
				new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			String title = null;
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				line = line.trim();
				if (line.startsWith("#EXTINF:"))
				{
					title = line.substring(line.indexOf(',') + 1).trim();
				}
				else if (line.length() > 0 && !line.startsWith("#"))
				{
					final String uri = new URL(url, line).toString();
					items.add(new AudioItem(uri, title != null ? title : uri, entry.getDescription(),
						TrackType.REMOTE, "", "", ""));
					title = null;
				}
			}
		}
		catch (RuntimeException e)
		{
			// HttpURLConnection can throw a runtime exception when cancel disconnects it mid-read.
			if (isCancelled())
			{
				throw new IOException(e);
			}
			throw e;
		}
		finally
		{
			connection.disconnect();
		}
	}

	private synchronized boolean moveState(final TaskState from, final TaskState to)
	{
		if (state != from)
		{
			return false;
		}
		state = to;
		return true;
	}

	/**
	 * Stops a pending or running expansion; a running one stops reading its list at once.
	 */
	public void cancel()
	{
		if (moveState(TaskState.PENDING, TaskState.CANCELLED) || moveState(TaskState.RUNNING, TaskState.CANCELLED))
		{
			final HttpURLConnection reading = connection;
			if (reading != null)
			{
				reading.disconnect();
			}
		}
	}

	public boolean isCancelled()
	{
		return state == TaskState.CANCELLED;
	}

	public boolean isPending()
	{
		return state == TaskState.PENDING;
	}

	public boolean isRunning()
	{
		return state == TaskState.RUNNING;
	}
}
