package com.dratefen.app.azulao;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	@Test
	public void anAssetTracksInfoComesFromItsTags() throws Exception
	{
		Host.addAssetTrackTags();
		final TrackInfo[] loaded = new TrackInfo[1];
		final AssetMetadataTask task = new AssetMetadataTask(info -> loaded[0] = info);
		// one descriptor, not an array, as most screens pass it
		task.execute(RuntimeEnvironment.getApplication().getAssets()
			.openFd("Audio155417/playlist_624629_495624_155417/track1.ogg")).get(5, TimeUnit.SECONDS);
		Host.idle();
		assertEquals("Morning song 17", loaded[0].title);
		assertEquals("Azulão", loaded[0].getArtist());
		assertEquals("Songs 155417", loaded[0].getAlbum());
		// the track's DATE comment is Android's METADATA_KEY_DATE, not the year
		assertEquals("", loaded[0].getYear());
	}
}
