package com.mivorio.dev137436.app223365;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState
{
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);
		// The write order must match the Parcel constructor: super state first, then savedValue.
		out.writeInt(savedValue);
	}

	/**
	 * The byte argument is ignored; this constructor only delegates to the private one.
	 */
	SlidingPanel$SavedState(Parcel in, byte b)
	{
		this(in);
	}

	public static final Parcelable.Creator CREATOR = new SavedStateCreator();

	private SlidingPanel$SavedState(Parcel in)
	{
		super(in);

		savedValue = in.readInt();
	}

	//  The data we want to save
	int savedValue;
}
