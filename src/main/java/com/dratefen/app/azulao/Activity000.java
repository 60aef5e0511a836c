/*
 * Shows a list of screens, each row titled from TITLES with an icon loaded in the background, and
 * opens the screen at the tapped position through ActivityLauncher. SCREENS and TITLES are read by
 * the same index. Each getView call queues one IconRequest on the shared IconLoader and starts a
 * worker thread. onDestroy releases the loader.
 */
package com.dratefen.app.azulao;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The start screen: lists the audio screens with their icons and opens the chosen one.
 */
public class Activity000 extends SherlockListActivity {
	/**
	 * The screens, in the order of R.array.activity_000_icons.
	 */
	static final String[] SCREENS = {
		"Audio155417", "Audio155418", "Audio155420", "Audio155424", "Audio155425", "Audio155426",
		"Audio155430", "Audio155431", "Audio155434", "Audio155437", "Audio155439", "Audio155440",
		"Audio155443", "Audio155419", "Audio155422", "Audio155423", "Audio155427", "Audio155432",
		"Audio155441" };
	/**
	 * Title resource for the SCREENS entry at the same index. Both arrays hold 19 entries, and
	 * getCount uses SCREENS.length, so an entry added to one must be added to the other.
	 */
	static final int[] TITLES = {
		R.string.audio155417_title, R.string.audio155418_title, R.string.audio155420_title,
		R.string.audio155424_title, R.string.audio155425_title, R.string.audio155426_title,
		R.string.audio155430_title, R.string.audio155431_title, R.string.audio155434_title,
		R.string.audio155437_title, R.string.audio155439_title, R.string.audio155440_title,
		R.string.audio155443_title, R.string.audio155419_title, R.string.audio155422_title,
		R.string.audio155423_title, R.string.audio155427_title, R.string.audio155432_title,
		R.string.audio155441_title };

	IconLoader iconLoader;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created before the adapter is set, because getView calls loadIcon, which reads
		// iconLoader.
		iconLoader = new IconLoader(new LruDrawableCache(this), this);
		setListAdapter(new ScreenAdapter());
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id)
	{
		// position indexes both arrays: tapping row 0 launches Audio155417 with the audio155417
		// title.
		ActivityLauncher.launch(this, SCREENS[position], getString(TITLES[position]));
	}

	@Override
	protected void onDestroy()
	{
		iconLoader.release();
		super.onDestroy();
	}

	/**
	 * Queues the icon of a row and starts the loader's worker, the first time on its own thread.
	 */
	void loadIcon(final ImageView icon, final int position)
	{
		icon.setTag(position);
		final IconRequest request = new IconRequest(iconLoader, (byte) 0);
		request.index = position;
		request.callback = new DrawableViewTarget(icon, position);
		// The add happens under the worker object's lock, so it is serialized with other code that
		// locks the same object.
		synchronized (iconLoader.worker)
		{
			iconLoader.requests.add(request);
		}
		// A Thread can be started only once. A thread that is still NEW is started as it is; any
		// other is replaced by a fresh thread over the same worker, so each call starts a thread.
		if (iconLoader.workerThread.getState() != Thread.State.NEW)
		{
			iconLoader.workerThread = new Thread(iconLoader.worker);
		}
		iconLoader.workerThread.start();
	}

	final class ScreenAdapter extends BaseAdapter {
		@Override
		public int getCount()
		{
			return SCREENS.length;
		}

		@Override
		public Object getItem(final int position)
		{
			return getString(TITLES[position]);
		}

		@Override
		public long getItemId(final int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			final View row = convertView != null ? convertView
				: getLayoutInflater().inflate(R.layout.activity_000_row, parent, false);
			((TextView) row.findViewById(R.id.title)).setText(TITLES[position]);
			loadIcon((ImageView) row.findViewById(R.id.icon), position);
			return row;
		}
	}
}
