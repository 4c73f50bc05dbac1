package com.pelnenix.view.util;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Animations shared by several screens.
 */
public class AnimationUtil {

    private static final long SLIDE_DURATION = 300;

    /**
     * @param listener told when the animation starts and ends
     * @return an animation sliding a view up from below its own bottom edge into place
     */
    public static Animation getSlideUpAnimation(Animation.AnimationListener listener) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(SLIDE_DURATION);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(listener);
        return animation;
    }
}
