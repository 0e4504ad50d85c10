/*
 * A LinearLayout panel that reads an animation duration from its styled attributes and loads a
 * fade animation, with a saved state that carries one int through a Parcel.
 */
package com.mivorio.dev137436.app223365;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private Animation animation = null;
    Animation.AnimationListener animationListener = new PanelAnimationListener(this);
    private int duration = 300;
    private boolean open = false;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 of the SlidingPanel styleable; 300 ms is used when the attribute is not set.
        duration = a.getInt(0, 300);
        // A TypedArray must be recycled once read; values already copied into fields stay valid.
        a.recycle();

        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
        String message = "SlidingPanel construct isOpen: " + open;
    }

    static class SavedState extends View.BaseSavedState
    {
        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            // Base state is written before savedValue, and the Parcel constructor reads them in
            // that same order.
            out.writeInt(savedValue);
        }

        /**
         * The byte argument is ignored; this constructor only forwards to the private Parcel
         * constructor.
         */
        SavedState(Parcel in, byte b)
        {
            this(in);
        }

        public static final Parcelable.Creator CREATOR = new SavedStateCreator();

        private SavedState(Parcel in)
        {
            super(in);

            savedValue = in.readInt();
        }

        //  The data we want to save
        int savedValue;
    }
}
