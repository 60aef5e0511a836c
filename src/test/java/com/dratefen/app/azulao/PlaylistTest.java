/*
 * Exercises Playlist and AudioItem directly, with no services involved. The checks cover indexed
 * access and the current track, shuffled play order, how the repeat mode decides what happens at
 * the ends of the list, the three ways of comparing playlists, and the Parcel round trip of an
 * item. Test playlists are built by a helper that names item i "Track i" with URI "track" + i +
 * ".ogg".
 */
package com.dratefen.app.azulao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final AudioItem SONG = new AudioItem("http://127.0.0.1/a.ogg", "A", "About a", TrackType.REMOTE, "Artist",
		"Album", "1999");

	private static Playlist playlist(final String id, final int size, final int[] order)
	{
		final List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < size; i++)
		{
			items.add(new AudioItem("track" + i + ".ogg", "Track " + i, "", TrackType.ASSET, "", "", ""));
		}
		// A null order is passed through as is; comparesTheListTheTracksAndTheOrder passes an
		// explicit order such as {2, 0, 1}.
		return new Playlist(id, "Audio155417", "Audio155417", items, order);
	}

	@Test
	public void givesTheItemAtAnIndexAndNoneOutOfRange()
	{
		final Playlist list = playlist("a", 3, null);
		assertEquals("Track 2", list.getItem(2).getTitle());
		assertNull(list.getItem(3));
		assertNull(list.getItem(-1));
		// No track is current until an index is set.
		assertNull(list.getCurrentItem());
		list.setCurrentIndex(1);
		// An index past the end is ignored, so index 1 stays current and its URI is track1.ogg.
		list.setCurrentIndex(5);
		assertEquals("track1.ogg", list.getCurrentItem().getUri());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndPlaysEachOtherOnce()
	{
		final Playlist list = playlist("a", 6, null);
		list.setCurrentIndex(4);
		list.setPlayOrder(PlayOrder.SHUFFLE);
		// Shuffling keeps the current track at index 4. Manual advances then visit the other five
		// indices until advance returns false.
		list.shuffle();
		assertEquals(4, list.getCurrentIndex());
		final Set<Integer> played = new HashSet<>();
		while (list.advance(TrackAdvance.MANUAL))
		{
			played.add(list.getCurrentIndex());
		}
		assertEquals(Set.of(0, 1, 2, 3, 5), played);
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode()
	{
		final Playlist list = playlist("a", 3, null);
		list.setCurrentIndex(2);
		// With the repeat mode left at its starting value, a manual advance from the last track
		// fails and leaves the index at 2.
		assertFalse(list.advance(TrackAdvance.MANUAL));
		assertEquals(2, list.getCurrentIndex());
		list.setRepeatMode(RepeatMode.ONE_TRACK);
		// ONE_TRACK repeats the same track on an automatic advance, but a manual advance from the
		// end still fails.
		assertTrue(list.advance(TrackAdvance.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		assertFalse(list.advance(TrackAdvance.MANUAL));
		list.setRepeatMode(RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps in both directions: forward from 2 to 0, and back from 0 to 2.
		assertTrue(list.advance(TrackAdvance.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentIndex());
		list.setCurrentIndex(0);
		list.setRepeatMode(RepeatMode.ONE_TRACK);
		// At the first track, previous fails under both ONE_TRACK and OFF and keeps index 0.
		assertFalse(list.previous());
		list.setRepeatMode(RepeatMode.OFF);
		assertFalse(list.previous());
		assertEquals(0, list.getCurrentIndex());
	}

	@Test
	public void comparesTheListTheTracksAndTheOrder()
	{
		final Playlist list = playlist("a", 3, null);
		final Playlist reloaded = playlist("a", 3, null);
		// The same id with the order {2, 0, 1} counts as the same playlist, but neither identical
		// nor in the same order.
		final Playlist reordered = playlist("a", 3, new int[] { 2, 0, 1 });
		assertTrue(list.isSamePlaylist(reloaded) && list.isIdentical(reloaded) && list.hasSameOrder(reloaded));
		assertTrue(list.isSamePlaylist(reordered));
		assertFalse(list.isIdentical(reordered) || list.hasSameOrder(reordered));
		assertFalse(list.isIdentical(playlist("a", 2, null)));
		assertFalse(list.isSamePlaylist(playlist("b", 3, null)) || list.isSamePlaylist(null));
		assertFalse(list.isIdentical((Object) null) || list.hasSameOrder(null));
		assertEquals(1, list.indexOfUri("track1.ogg"));
		assertEquals(-1, list.indexOf(AudioItem.empty()));
		assertTrue(AudioItem.isSame(list.getItem(0), reloaded.getItem(0)));
		// An empty item is not the same even as another empty item.
		assertFalse(AudioItem.isSame(list.getItem(0), null) || AudioItem.empty().isSame(AudioItem.empty()));
	}

	@Test
	public void anItemComesBackFromAParcel()
	{
		final Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(SONG, 0);
		// The parcel is rewound to its start before reading, otherwise the read would begin past
		// the written data.
		parcel.setDataPosition(0);
		final AudioItem item = parcel.readParcelable(AudioItem.class.getClassLoader(), AudioItem.class);
		parcel.recycle();
		assertTrue(item.isSame(SONG));
		assertEquals("About a", item.getDescription());
		assertEquals("Artist, Album, 1999", item.getArtist() + ", " + item.getAlbum() + ", " + item.getYear());
	}
}
