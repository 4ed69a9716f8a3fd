/*
 * Runs the expand and collapse animation of a notification container and holds per-key scroll
 * offset maps for the feed. The animating and expanded flags let only one animation run at a time.
 * Each animation's end callback clears animating and flips expanded. The first non-animated
 * setExpanded call shows the container at once and records its measured height; later expands
 * animate to that height. resetScrollAnchors copies the latest offsets into the anchor map.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public final class MixedFeedController {

    private ViewAnimationHelper animator = new ViewAnimationHelper();
    public ConcurrentHashMap<Integer, Integer> scrollCounts;
    public int scrollDirection;
    public BaseFragment notificationFragment;
    private View contentView;
    public boolean expanded;
    /**
     * Stays 0 until a layout pass measures the container taller than 10 pixels. Expands use it as
     * their target height.
     */
    int expandedHeight;
    FrameLayout container;
    public boolean animating;
    /**
     * True until the first measured layout. While true, setExpanded(false) takes the measuring
     * path instead of animating.
     */
    boolean initialLayout;

    public ConcurrentHashMap<Integer, Integer> lastScrollOffsets;
    public ConcurrentHashMap<Integer, Integer> anchorScrollOffsets;
    public boolean locked;
    private NotificationBarListener listener;

    /**
     * expanded is not assigned here, so it starts false.
     */
    public MixedFeedController(NotificationBarListener listener, View contentView, FrameLayout container, BaseFragment notificationFragment) {
        this.initialLayout = true;
        this.animating = false;
        this.locked = false;
        this.lastScrollOffsets = new ConcurrentHashMap();
        this.anchorScrollOffsets = new ConcurrentHashMap();
        this.scrollCounts = new ConcurrentHashMap();
        this.scrollDirection = ScrollDirection.UP;
        this.expandedHeight = 0;
        this.contentView = contentView;
        this.container = container;
        this.notificationFragment = notificationFragment;
        this.listener = listener;
    }

    /**
     * Does nothing while an animation runs or when already collapsed. expanded stays true until
     * the animation ends. The listener hears onCollapse right after the animation is handed to
     * ViewAnimationHelper, not when it finishes.
     */
    public final void collapse() {
        if (!this.animating && this.expanded) {
            this.animating = true;
            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public final void onAnimationEnd(Animation animation) {
                    expanded = false;
                    animating = false;
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }

                @Override
                public final void onAnimationStart(Animation animation) {
                }
            };
            this.animator.collapse(this.container, 400L, animationListener);
            if (this.listener != null) {
                this.listener.onCollapse();
            }
        }

    }

    /**
     * While the first layout is still pending, animating is set to true, which blocks collapse and
     * any other setExpanded until the height is measured.
     */
    public final void setExpanded(boolean animate) {
        if (!animate && this.initialLayout) {
            this.expanded = false;
            this.animating = true;
            this.container.setVisibility(View.VISIBLE);
            this.contentView.setVisibility(View.VISIBLE);
            // Wait until the container has been laid out to remember its full height
            this.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    int height = container.getMeasuredHeight();
                    // Passes measuring 10 pixels or less are ignored and the layout listener stays
                    // registered. For example, a first pass at 0 keeps waiting, and a later pass
                    // at 240 stores 240 and marks the container expanded.
                    if (height > 10) {
                        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        expandedHeight = height;
                        expanded = true;
                        animating = false;
                        initialLayout = false;
                    }

                }
            });
        } else {
            // Ignored while animating or when already expanded, but locked is still cleared below.
            if (!this.animating && !this.expanded) {
                this.animating = true;
                Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                    @Override
                    public final void onAnimationEnd(Animation animation) {
                        expanded = true;
                        animating = false;
                    }

                    @Override
                    public final void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public final void onAnimationStart(Animation animation) {
                    }
                };
                // animate only picks the duration: true animates over 400 ms, and false opens at
                // once with 0.
                this.animator.expand(this.container, animate ? 400 : 0, this.expandedHeight, animationListener);
                if (this.listener != null) {
                    this.listener.onExpand();
                }
            }
        }

        // Reached on every call, including ignored ones.
        this.locked = false;
    }

    /**
     * Copies each last scroll offset into anchorScrollOffsets and overwrites existing keys.
     * lastScrollOffsets is not cleared.
     */
    public final void resetScrollAnchors() {
        Iterator iterator = ((AbstractMap<Integer, Integer>) this.lastScrollOffsets).keySet().iterator();

        while (iterator.hasNext()) {
            Integer key = (Integer) iterator.next();
            int value = this.lastScrollOffsets.get(key);
            // Anchor keys missing from lastScrollOffsets keep their old values.
            this.anchorScrollOffsets.put(key, value);
        }

    }

    /**
     * Int constants DOWN = 1 and UP = 2; the controller starts with UP.
     */
    public static final class ScrollDirection {
        public static final int DOWN = 1;
        public static final int UP = 2;
        private static final int[] VALUES = {DOWN, UP};

        protected ScrollDirection() {
        }
    }
}
