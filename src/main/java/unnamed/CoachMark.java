/*
 * Shows a PopupWindow next to a target view and keeps it aligned while the screen redraws. Builder
 * collects the views and options; the constructor turns the dp offset into pixels, asks the
 * subclass for the popup through findRootView and createPopup, and makes it transparent, touchable
 * from outside and independent of the keyboard. show runs the subclass geometry in a fixed order,
 * computeAnchorBounds then computeBounds then adjustPosition, opens the popup, and registers a
 * pre-draw listener and an attach listener on the target. The pre-draw listener repeats the
 * geometry on every frame, and dismiss undoes each registration, the pending timer and the popup.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import com.alriro.android.ui.R;

public abstract class CoachMark {
    /**
     * Thirty seconds in milliseconds, chosen through withExtendedDuration instead of the
     * ten-second default.
     */
    private static final long LONG_COACH_MARK_DURATION = 30000;

    public abstract static class Builder {
        protected Context context;
        protected View targetView;
        protected View contentView;
        protected AnchorSource anchorSource;
        protected OffsetSource offsetSource;
        protected StyleSource styleSource;
        protected View anchorOverride;
        /**
         * A delay of zero or less turns off automatic dismissal in show.
         */
        protected long displayDuration = CoachMark.COACH_MARK_DURATION;
        protected int offsetDp = CoachMark.OFFSET;
        protected int animationStyle = R.style.CoachMarkAnimation;
        protected boolean dismissOnDetach = true /* default */;

        public Builder(Context context, View targetView,
                View contentView) {
            this.context = context;
            this.targetView = targetView;
            this.contentView = contentView;
        }

        public final Builder withExtendedDuration() {
            this.displayDuration = CoachMark.LONG_COACH_MARK_DURATION;
            return this;
        }

        public final Builder withCompactOffset() {
            // Replaces the zero default; the value is in dp and the CoachMark constructor converts
            // it to pixels.
            this.offsetDp = 5;
            return this;
        }

        public abstract CoachMark build();
    }

    private final ViewTreeObserver.OnPreDrawListener preDrawListener;
    private final View.OnAttachStateChangeListener attachListener;
    private Runnable autoDismissTask;

    protected final Context context;
    protected final PopupWindow popup;
    protected final View targetView;
    protected final View anchorView;
    protected final int marginPx;
    protected Rect visibleFrame;
    final boolean dismissOnDetach;

    private final long autoDismissDelay;

    private final AnchorSource anchorSource;
    private final OffsetSource offsetSource;
    private final StyleSource styleSource;

    protected CoachMark(Builder builder) {
        this.targetView = builder.targetView;
        this.context = builder.context;
        this.autoDismissDelay = builder.displayDuration;

        this.anchorSource = builder.anchorSource;
        this.offsetSource = builder.offsetSource;
        this.styleSource = builder.styleSource;

        this.anchorView = builder.anchorOverride != null ? builder.anchorOverride
                : this.targetView;
        // Converts the dp offset with the display density; for example, 5 dp at a density of 2.0
        // gives 10 px, and the default 0 dp stays 0.
        this.marginPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, builder.offsetDp,
                this.context.getResources().getDisplayMetrics());
        this.dismissOnDetach = builder.dismissOnDetach;

        View contentView = builder.contentView;
        View rootView = findRootView(contentView);

        // createPopup is abstract and runs inside this constructor, so a subclass implementation
        // runs before the subclass's own fields are assigned and can rely only on its argument and
        // the fields set above.
        this.popup = createPopup(rootView);
        this.popup.setAnimationStyle(builder.animationStyle);
        this.popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        this.popup.setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        this.popup.setOutsideTouchable(true);
        /* Set up an instance variable to hold a reference to
         * the OnPreDrawListener (we'll need it to remove the listener
         * later), and initialize it.
         */
        preDrawListener = new PreDrawListener();
        // The attach listener is kept for the same reason as the pre-draw listener: dismiss must
        // remove the very instance that show added.
        attachListener = new AttachStateListener();
    }

    protected abstract View findRootView(View contentView);

    protected abstract Bounds<Integer> computeAnchorBounds();

    protected abstract Bounds<Integer> computeBounds(
            Bounds<Integer> anchorBounds);

    protected abstract void adjustPosition(Bounds<Integer> bounds,
            Bounds<Integer> anchorBounds);

    protected abstract PopupWindow createPopup(View rootView);

    protected static final long COACH_MARK_DURATION = 10000;

    /* Offset from edge. */
    private static final int OFFSET = 0;

    /**
     * Holds a rectangle's position and size; the fields are final, so a Bounds cannot change after
     * construction.
     */
    public static final class Bounds<T extends Number> {
        public final T x;
        public final T y;
        public final T width;
        public final T height;

        public Bounds(T x, T y, T width, T height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public final Point toPoint() {
            // intValue truncates toward zero, so a Float coordinate of 10.7 gives 10 in the point.
            return new Point(this.x.intValue(), this.y.intValue());
        }
    }

    public final class AttachStateListener implements
            View.OnAttachStateChangeListener {
        protected AttachStateListener() {
        }

        @Override
        public final void onViewDetachedFromWindow(View view) {
            // Removes the popup only when dismissOnDetach is set, which the Builder defaults to
            // true; attach events are ignored.
            if (dismissOnDetach) {
                dismiss();
            }
        }

        @Override
        public final void onViewAttachedToWindow(View view) {
        }
    }

    public final class OutsideTouchListener implements View.OnTouchListener {
        protected OutsideTouchListener() {

        }

        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            // Consumes the down event so the matching up arrives here, and dismisses on that up;
            // every other action is left unhandled.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                dismiss();
                return true;
            default:
                return false;
            }
        }
    }

    final class PreDrawListener implements
            ViewTreeObserver.OnPreDrawListener {

        private PreDrawListener() {

        }

        @Override
        public final boolean onPreDraw() {
            /*
             * The isShown() method returns 'true' only if the View
             * -- and all its ancestors -- are visible.
             */

            if (targetView != null && targetView.isShown()) {
                /*
                 * The target view is shown: reposition the PopupWindow.
                 */

                Bounds<Integer> anchorBounds = computeAnchorBounds();

                /* Get bounds */
                Bounds<Integer> bounds = computeBounds(anchorBounds);

                /* Adjust position */
                adjustPosition(bounds, anchorBounds);

                // Moves and resizes the already visible popup to the freshly computed rectangle,
                // keeping it on the target as the target moves or resizes.
                popup.update(bounds.x, bounds.y, bounds.width,
                        bounds.height);
            } else {
                /*
                 * The targetView or one of its ancestors is not visible:
                 * dismiss the PopupWindow.
                 */
                dismiss();
            }

            // Returning true lets the current draw go ahead.
            return true;
        }
    }

    public final void show() {
        // The visible display frame is captured before the geometry calls, so subclass
        // implementations of computeBounds and adjustPosition can read visibleFrame.
        this.visibleFrame = new Rect();
        this.targetView.getWindowVisibleDisplayFrame(this.visibleFrame);

        Bounds<Integer> anchorBounds = computeAnchorBounds();

        /* Get bounds */
        Bounds<Integer> bounds = computeBounds(anchorBounds);

        /* Adjust position */
        adjustPosition(bounds, anchorBounds);

        if (this.autoDismissDelay > 0) {
            // The task checks isShowing because dismiss may already have run, and it ignores an
            // IllegalArgumentException thrown by dismiss.
            this.autoDismissTask = new Runnable() {
                @Override
                public final void run() {
                    if (popup.isShowing()) {
                        try {
                            dismiss();
                        } catch (IllegalArgumentException exception) {
                            /* Ignore */
                        }
                    }
                }
            };

            // Posted on the popup's content view, the same view that dismiss uses to cancel it.
            this.popup.getContentView().postDelayed(this.autoDismissTask,
                    this.autoDismissDelay);
        }

        // Only the width is set before showing; the height comes from the popup's own setup until
        // the first pre-draw update sets all four values. The listeners are registered after
        // showAtLocation, so the first pre-draw callback already has a visible popup to update.
        this.popup.setWidth(bounds.width);

        /* show popup */
        this.popup.showAtLocation(this.anchorView, Gravity.NO_GRAVITY,
                bounds.x, bounds.y);

        /*
         * Registers a callback to be invoked every time the view tree is
         * about to be drawn
         */
        this.targetView.getViewTreeObserver().addOnPreDrawListener(
                preDrawListener);

        /* Adds the specified listener to the list of attach listeners. */
        this.targetView.addOnAttachStateChangeListener(attachListener);
    }

    public final void dismiss() {
        /* Destroys the current drawing cache */
        this.targetView.destroyDrawingCache();

        // Undoes each registration made by show, so a dismiss from the timer, the pre-draw check,
        // the detach listener or a touch leaves no callback behind to fire again.
        this.targetView.removeOnAttachStateChangeListener(attachListener);

        /* Unregister the pre-draw listener */
        this.targetView.getViewTreeObserver().removeOnPreDrawListener(
                preDrawListener);

        /* Unschedule potentially pending auto-dismiss task */
        this.popup.getContentView().removeCallbacks(this.autoDismissTask);

        this.popup.dismiss();
    }

    public final View getContentView() {
        // Returns whatever view the popup holds as content, as set up by createPopup.
        return this.popup.getContentView();
    }

    public interface OffsetSource {}

    public interface AnchorSource {}

    public interface StyleSource {}
}
