package com.dratefen.app.azulao;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, with the current track, the play order and the repeat mode. It is built
 * by PlaylistExpander or read back by PlaylistStore.
 */
public final class Playlist {
	private static final Random RANDOM = new Random();

	private final String id;
	private final String name;
	private final String owner;
	private final List<AudioItem> items;
	/**
	 * The item indexes in the order they play: 0, 1, 2, … unless shuffled.
	 */
	private int[] order;
	private int currentIndex = -1;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayerState playerState = PlayerState.Stopped;

	/**
	 * @param id the asset folder of the playlist, which also tells one playlist from another
	 * @param order the play order, or null for the order of the items
	 */
	Playlist(final String id, final String name, final String owner, final List<AudioItem> items,
		final int[] order)
	{
		this.id = id;
		this.name = name;
		this.owner = owner;
		this.items = new ArrayList<>(items);
		this.order = order != null && order.length == items.size() ? order.clone() : sequence(items.size());
	}

	private static int[] sequence(final int size)
	{
		final int[] result = new int[size];
		for (int i = 0; i < size; i++)
		{
			result[i] = i;
		}
		return result;
	}

	/**
	 * Whether the screen's arrays name an entry that only the playlist manager can expand, so the
	 * playlist is loaded or expanded through it rather than built from the arrays.
	 */
	public static boolean isExpandable(final Context context, final int typesResId, final int filesResId)
	{
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesResId);
		final String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (TrackType.PLAYLIST.name().equals(types[i]) && files[i].length() > 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before the comparisons below; they read only the two playlists, so there is nothing to
	 * prepare.
	 */
	public static void prepareComparison()
	{
	}

	/**
	 * The same logical list, also when it is another or a reloaded instance.
	 */
	public boolean isSamePlaylist(final Playlist other)
	{
		return other != null && id.equals(other.id) && owner.equals(other.owner);
	}

	/**
	 * The very same list: the same source with the same tracks in the same play order.
	 */
	public boolean isIdentical(final Playlist other)
	{
		if (other == this)
		{
			return true;
		}
		if (!hasSameOrder(other) || other.items.size() != items.size())
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).isSame(other.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	public boolean isIdentical(final Object other)
	{
		return other instanceof Playlist && isIdentical((Playlist) other);
	}

	/**
	 * The same list, already playing in the same (shuffled) order.
	 */
	public boolean hasSameOrder(final Playlist other)
	{
		return isSamePlaylist(other) && Arrays.equals(order, other.order);
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	String getOwner()
	{
		return owner;
	}

	/**
	 * The asset folder of the tracks: an asset track is read from folder + "/" + its URI.
	 */
	public String getFolder()
	{
		return id;
	}

	public List<AudioItem> getTracks()
	{
		return Collections.unmodifiableList(items);
	}

	int[] getOrder()
	{
		return order.clone();
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(final int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(final int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUriAt(final int index)
	{
		return isValidIndex(index) ? items.get(index).getUri() : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * -1 or an index out of range leaves the index as it is.
	 */
	public void setCurrentIndex(final int index)
	{
		if (isValidIndex(index))
		{
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(final int index)
	{
		return index >= 0 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(final AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i) == item || items.get(i).isSame(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(final String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).getUri().equals(uri))
			{
				return i;
			}
		}
		return -1;
	}

	private int orderPosition()
	{
		for (int i = 0; i < order.length; i++)
		{
			if (order[i] == currentIndex)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. When a track completes with repeat one, it stays on
	 * that track; after the last one it starts again only with repeat all.
	 * @return false when there is no next track
	 */
	public boolean advance(final TrackAdvance how)
	{
		if (items.isEmpty())
		{
			return false;
		}
		if (how == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0)
		{
			return true;
		}
		final int position = orderPosition() + 1;
		if (position < order.length)
		{
			currentIndex = order[position];
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = order[0];
			return true;
		}
		return false;
	}

	/**
	 * Moves to the previous track in play order; before the first one it goes to the last only with
	 * repeat all.
	 * @return false when there is no previous track
	 */
	public boolean previous()
	{
		if (items.isEmpty())
		{
			return false;
		}
		final int position = orderPosition() - 1;
		if (position >= 0)
		{
			currentIndex = order[position];
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = order[order.length - 1];
			return true;
		}
		return false;
	}

	/**
	 * Sequential order puts the tracks back in their own order; a shuffled one is drawn by shuffle.
	 */
	public void setPlayOrder(final PlayOrder playOrder)
	{
		this.playOrder = playOrder;
		if (playOrder == PlayOrder.SEQUENTIAL)
		{
			order = sequence(items.size());
		}
	}

	public PlayOrder getPlayOrder()
	{
		return playOrder;
	}

	/**
	 * Draws a new random order that starts with the current track, which stays current.
	 */
	public void shuffle()
	{
		final List<Integer> shuffled = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
		{
			if (i != currentIndex)
			{
				shuffled.add(i);
			}
		}
		Collections.shuffle(shuffled, RANDOM);
		if (isValidIndex(currentIndex))
		{
			shuffled.add(0, currentIndex);
		}
		for (int i = 0; i < order.length; i++)
		{
			order[i] = shuffled.get(i);
		}
	}

	public void setRepeatMode(final RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
	}

	public RepeatMode getRepeatMode()
	{
		return repeatMode;
	}

	public PlayerState getPlayerState()
	{
		return playerState;
	}

	public void setPlayerState(final PlayerState playerState)
	{
		this.playerState = playerState;
	}
}
