package unnamed;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class ViewAnimationHelper {
    /**
     * Expands a view
     * @param v - view to be expanded
     * @param duration - duration in millis
     * @param targetHeight - max height expanded view should be
     * @param listener - optional animation listener
     */
    public final void expand(final View v, long duration, final int targetHeight,
                             Animation.AnimationListener listener) {

        // The height starts at zero before the view is shown, so it does not flash at full size.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame sets the exact target height, so the result is not cut short by
                // rounding; for example 200 at 0.5 gives 100.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? targetHeight
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }

        };

        if (listener != null) animation.setAnimationListener(listener);

        animation.setDuration(duration);
        v.startAnimation(animation);
    }

    /**
     * Collapses a view
     * @param v - view to be collapsed
     * @param duration - duration of animation in millis
     * @param listener - optional animation listener
     */
    public final void collapse(final View v, long duration, Animation.AnimationListener listener) {
        // Uses the view's last measured height, so the view must have been measured before this is
        // called.
        final int initialHeight = v.getMeasuredHeight();

        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    // The last frame hides the view but keeps the shrunken height in its layout
                    // params, so expand sets the height again.
                    v.setVisibility(View.GONE);
                }else{
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        if (listener != null) animation.setAnimationListener(listener);

        animation.setDuration(duration);
        v.startAnimation(animation);
    }
}
