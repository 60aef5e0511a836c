package com.dratefen.app.azulao;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * The rows of a screen's list: one per track of its playlist, in the row layout that the screen
 * names. The current track's row shows whether the player plays or pauses it; a remote track's row
 * shows whether it is downloaded into the cache.
 */
final class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayoutId;
	private Playlist playlist;

	PlaylistAdapter(final Context context, final Playlist playlist, final int rowLayoutId)
	{
		inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/**
	 * Shows another playlist, or the same one after it changed.
	 */
	void setPlaylist(final Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public AudioItem getItem(final int position)
	{
		return playlist.getItem(position);
	}

	@Override
	public long getItemId(final int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final View row = convertView != null ? convertView : inflater.inflate(rowLayoutId, parent, false);
		final AudioItem item = getItem(position);
		((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
		((TextView) row.findViewById(R.id.description)).setText(item.getDescription());
		final ImageView state = row.findViewById(R.id.state);
		if (playlist.isCurrentIndex(position))
		{
			state.setImageResource(playlist.getPlayerState() == PlayerState.Paused
				? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			state.setVisibility(View.VISIBLE);
		}
		else if (item.isCacheable() && new File(new AudioCacheMap().createFilePath(item.getUri())).exists())
		{
			state.setImageResource(android.R.drawable.stat_sys_download_done);
			state.setVisibility(View.VISIBLE);
		}
		else
		{
			state.setVisibility(View.GONE);
		}
		return row;
	}
}
