package com.dratefen.app.azulao;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A panel that slides in and out; PanelHideListener hides it once its hide animation ends.
 */
public class SlidingPanel extends LinearLayout {
	public SlidingPanel(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * The panel's saved state, read back from a parcel through SavedStateCreator.
	 */
	static class SavedState extends BaseSavedState {
		public static final Parcelable.Creator CREATOR = new SavedStateCreator();

		SavedState(final Parcel parcel, final byte marker)
		{
			super(parcel);
		}
	}
}
