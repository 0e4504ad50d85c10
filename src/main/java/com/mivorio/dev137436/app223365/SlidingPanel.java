package com.mivorio.dev137436.app223365;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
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

        // Duration comes from the first SlidingPanel attribute and falls back to 300 when the
        // attribute is absent.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(0, 300);
        // The TypedArray is recycled right after reading, since it is pooled.
        a.recycle();

        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
        String message = "SlidingPanel construct isOpen: " + open;
    }
}
