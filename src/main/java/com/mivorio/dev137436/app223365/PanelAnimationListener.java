package com.mivorio.dev137436.app223365;

import android.view.animation.Animation;

/**
 * The fade listener of a SlidingPanel. The panel as it stands never starts its animation, so
 * there is nothing for it to do yet.
 */
final class PanelAnimationListener implements Animation.AnimationListener {
    PanelAnimationListener(SlidingPanel panel) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }
}
