/*
 * Slide helpers that set a view's visibility and then play a 250 ms translation on it, built by
 * animateTranslation.
 */
package tv.pandora.kmpvr.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

public class ViewAnimations {
    /**
     * Deltas are fractions of the view's own size (RELATIVE_TO_SELF), so -1.0 in Y is one full
     * height above its laid-out place; overshoot selects the overshoot interpolator, otherwise
     * deceleration is used.
     */
    public static void animateTranslation(final View view, float fromXDelta,
                                          float toXDelta, float fromYDelta, float toYDelta, float pivotX, float pivotY,
                                          long duration,
                                          final boolean overshoot) {
        // A null view is ignored without animating.
        if (view == null) {
            return;
        }
        AnimationSet animationSet = new AnimationSet(true);
        Context context = view.getContext();
        animationSet
                .setInterpolator(overshoot ? AnimationUtils.loadInterpolator(
                        context, android.R.anim.overshoot_interpolator)
                        : AnimationUtils.loadInterpolator(context,
                        android.R.anim.decelerate_interpolator));
        Animation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, fromXDelta,
                TranslateAnimation.RELATIVE_TO_SELF, toXDelta,
                TranslateAnimation.RELATIVE_TO_SELF, fromYDelta,
                TranslateAnimation.RELATIVE_TO_SELF, toYDelta);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        translateAnimation.setDuration(duration);
        animationSet.addAnimation(translateAnimation);
        view.startAnimation(animationSet);
    }

    public static void slideInFromTop(View ui, boolean animate) {
        ui.setVisibility(View.VISIBLE);
        // Y goes from -1 to 0, so the view starts one height above and moves down into place; the
        // animate argument selects the overshoot interpolator.
        animateTranslation(ui, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f, 1.0f, 250, animate);
    }

    public static void slideOutToTop(final View ui, boolean animate) {
        // Visibility is set to GONE before the animation starts, then Y moves from 0 to -1.
        ui.setVisibility(View.GONE);
        animateTranslation(ui, 0.0f, 0.0f, 0.0f, -1.0f, 1.0f, 0.0f, 250,
                animate);
    }

    public static void slideInFromRight(View ui, boolean animate) {
        ui.setVisibility(View.VISIBLE);
        // Only Y changes here: from 1 to 0, so the view rises from one height below into place.
        animateTranslation(ui, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 250, animate);
    }

    public static void slideOutToRight(final View ui, boolean animate) {
        ui.setVisibility(View.GONE);
        // Also vertical: Y goes from 0 to 1, moving the view down by its own height after it is
        // set to GONE.
        animateTranslation(ui, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 250,
                animate);
    }
}
