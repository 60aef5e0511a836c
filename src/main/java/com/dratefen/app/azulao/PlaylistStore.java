/*
 * Saves one Playlist as a single JSON object in a private app file and reads it back. save writes
 * the tracks, the play order array and mode, the current index, the repeat mode and a timestamp,
 * and load parses them into a new Playlist that readPlaylist then returns. Both methods move one
 * TaskState field through the synchronized compare-and-set moveState. A load runs only from
 * PENDING, and another thread can stop it by setting the state to CANCELLED, which the read loop
 * checks between buffers. Once the state has left PENDING, later loads on the same store return at
 * once.
 */
package com.dratefen.app.azulao;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist to a JSON file in the app's storage and reads it back. The playlist managers
 * load on their worker thread and cancel a load from the main thread by setting the state.
 */
public final class PlaylistStore {
	volatile TaskState state = TaskState.PENDING;
	/**
	 * When the playlist was saved, in milliseconds since the epoch.
	 */
	long timestamp;
	private Playlist playlist;

	/**
	 * A store to load a playlist into.
	 */
	public PlaylistStore()
	{
	}

	/**
	 * A store to save the playlist.
	 */
	public PlaylistStore(final Playlist playlist)
	{
		this.playlist = playlist;
	}

	/**
	 * @throws java.io.FileNotFoundException when there is no such file
	 * @throws IOException when the file can't be read as a playlist
	 */
	public void load(final Context context, final String filename) throws IOException
	{
		// A store whose state is not PENDING (already loaded, or cancelled before starting)
		// returns without reading, so playlist keeps its value, which is null for a store built
		// for loading.
		if (!moveState(TaskState.PENDING, TaskState.RUNNING))
		{
			return;
		}
		try
		{
			final ByteArrayOutputStream text = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename))
			{
				final byte[] buffer = new byte[8192];
				// The cancel check runs between 8192-byte reads, so a cancel stops the copy after
				// the current buffer; a negative n marks the end of the file.
				for (int n = in.read(buffer); n >= 0 && !isCancelled(); n = in.read(buffer))
				{
					text.write(buffer, 0, n);
				}
			}
			// A cancelled load returns without parsing or throwing; the state stays CANCELLED and
			// playlist is not set.
			if (isCancelled())
			{
				return;
			}
			final JSONObject json = new JSONObject(text.toString("UTF-8"));
			// A missing key makes getJSONArray or getString throw JSONException, which is reported
			// below as "not a playlist".
			final JSONArray tracks = json.getJSONArray("items");
			final List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < tracks.length(); i++)
			{
				final JSONObject track = tracks.getJSONObject(i);
				// An unknown type name makes TrackType.valueOf throw IllegalArgumentException,
				// which is also turned into an IOException below.
				items.add(new AudioItem(track.getString("uri"), track.getString("title"),
					track.getString("description"), TrackType.valueOf(track.getString("type")),
					track.getString("artist"), track.getString("album"), track.getString("year")));
			}
			final JSONArray playOrder = json.getJSONArray("order");
			final int[] order = new int[playOrder.length()];
			for (int i = 0; i < order.length; i++)
			{
				order[i] = playOrder.getInt(i);
			}
			// If the stored order's length differs from the item count, the constructor falls back
			// to 0, 1, 2, …
			final Playlist loaded = new Playlist(json.getString("id"), json.getString("name"),
				json.getString("owner"), items, order);
			// setPlayOrder(SEQUENTIAL) replaces the stored order with 0, 1, 2, …, so a saved
			// shuffled order is kept only when the saved playOrder is not SEQUENTIAL.
			loaded.setPlayOrder(PlayOrder.valueOf(json.getString("playOrder")));
			// A saved -1, or an index past the last item, is ignored by setCurrentIndex, which
			// leaves the index at -1.
			loaded.setCurrentIndex(json.getInt("currentIndex"));
			loaded.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
			timestamp = json.getLong("timestamp");
			playlist = loaded;
			moveState(TaskState.RUNNING, TaskState.FINISHED);
		}
		catch (JSONException | IllegalArgumentException e)
		{
			// If a cancel has already moved the state, this move fails and the state stays
			// CANCELLED rather than FAILED.
			moveState(TaskState.RUNNING, TaskState.FAILED);
			throw new IOException(filename + " is not a playlist", e);
		}
		catch (IOException e)
		{
			moveState(TaskState.RUNNING, TaskState.FAILED);
			throw e;
		}
	}

	/**
	 * The playlist that was loaded.
	 */
	public Playlist readPlaylist(final Context context)
	{
		return playlist;
	}

	public void save(final Context context, final String filename) throws IOException
	{
		// The result is not checked, so save writes even when the state is not PENDING; the later
		// moves change the state only if it is RUNNING.
		moveState(TaskState.PENDING, TaskState.RUNNING);
		try
		{
			final JSONArray items = new JSONArray();
			for (final AudioItem item : playlist.getTracks())
			{
				items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
					.put("description", item.getDescription()).put("type", item.getType().name())
					.put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear()));
			}
			final JSONArray order = new JSONArray();
			for (final int index : playlist.getOrder())
			{
				order.put(index);
			}
			// The timestamp is stored on the object before the write, so it holds even when
			// writing the file fails.
			timestamp = System.currentTimeMillis();
			final JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.getId())
				.put("name", playlist.getName()).put("owner", playlist.getOwner()).put("items", items)
				.put("order", order).put("playOrder", playlist.getPlayOrder().name())
				.put("currentIndex", playlist.getCurrentIndex())
				.put("repeatMode", playlist.getRepeatMode().name());
			// MODE_PRIVATE replaces any earlier file with this name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			moveState(TaskState.RUNNING, TaskState.FINISHED);
		}
		catch (JSONException e)
		{
			moveState(TaskState.RUNNING, TaskState.FAILED);
			throw new IOException(e);
		}
		catch (IOException e)
		{
			moveState(TaskState.RUNNING, TaskState.FAILED);
			throw e;
		}
	}

	/**
	 * Being synchronized makes the check and the write one step, so a cancel from another thread
	 * cannot land between them.
	 */
	private synchronized boolean moveState(final TaskState from, final TaskState to)
	{
		if (state != from)
		{
			return false;
		}
		state = to;
		return true;
	}

	public boolean isCancelled()
	{
		return state == TaskState.CANCELLED;
	}

	/**
	 * Whether the last load or save failed.
	 */
	public boolean hasFailed()
	{
		return state == TaskState.FAILED;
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
