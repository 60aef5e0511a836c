package com.dratefen.app.azulao;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache map. It travels as an intent extra to AudioCacheSaver and back from
 * AudioCacheLoader, which keep it in a cache file. Setting a value adds the entry; the listener
 * hears each change of an entry's state.
 */
public final class AudioCacheMap implements TrackInfoTask2, Parcelable
{
	/** The map that is never used: the service replaces it with a new one. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	private CacheListener listener;

	private CacheItem entry(final String url)
	{
		return items.computeIfAbsent(url, key -> new CacheItem());
	}

	private void changeState(final String url, final CacheState state)
	{
		final CacheItem item = entry(url);
		if (item.state != state)
		{
			item.state = state;
			if (listener != null)
			{
				listener.onStateChanged(url, state);
			}
		}
	}

	@Override
	public CacheItem getItem(final String url)
	{
		final CacheItem item = items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public boolean contains(final String url)
	{
		return items.containsKey(url);
	}

	@Override
	public boolean isCached(final String url)
	{
		return getItem(url).downloaded;
	}

	@Override
	public CacheState getStatus(final String url)
	{
		return getItem(url).state;
	}

	/**
	 * The app's own folder on external storage, which needs no permission.
	 */
	@Override
	public String getCachePath()
	{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.dratefen.app.azulao/cache/audio").getPath();
	}

	/**
	 * The same name for the same URL: its hash, with the extension of its last segment.
	 */
	@Override
	public String getCacheName(final String url)
	{
		final String name = Uri.parse(url).getLastPathSegment();
		final int dot = name != null ? name.lastIndexOf('.') : -1;
		return Integer.toHexString(url.hashCode()) + (dot > 0 ? name.substring(dot) : "");
	}

	@Override
	public String createFilePath(final String url)
	{
		return new File(getCachePath(), getCacheName(url)).getPath();
	}

	@Override
	public String getFilePath(final String url)
	{
		return getItem(url).filePath;
	}

	@Override
	public void setFilePath(final String url, final String path)
	{
		entry(url).filePath = path;
	}

	@Override
	public void setDownloaded(final String url, final boolean downloaded)
	{
		entry(url).downloaded = downloaded;
	}

	@Override
	public void setState(final String url, final CacheState state)
	{
		changeState(url, state);
	}

	@Override
	public void setProgress(final String url, final int percent)
	{
		entry(url).progress = percent;
	}

	@Override
	public void setProgressState(final String url, final int percent, final CacheState state)
	{
		entry(url).progress = percent;
		changeState(url, state);
	}

	@Override
	public void setListener(final CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		out.writeInt(items.size());
		for (final Map.Entry<String, CacheItem> e : items.entrySet())
		{
			out.writeString(e.getKey());
			out.writeString(e.getValue().filePath);
			out.writeInt(e.getValue().downloaded ? 1 : 0);
			out.writeString(e.getValue().state.name());
			out.writeInt(e.getValue().progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in)
		{
			final AudioCacheMap map = new AudioCacheMap();
			for (int i = in.readInt(); i > 0; i--)
			{
				final CacheItem item = map.entry(in.readString());
				item.filePath = in.readString();
				item.downloaded = in.readInt() != 0;
				item.state = CacheState.valueOf(in.readString());
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
