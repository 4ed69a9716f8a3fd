package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A coach mark whose content sits centred below an area of its target view (see
 * TutorialBuilder.Builder for the options).
 */
public final class Tutorial extends RelativeCoachMark {
    private final int yOffset;

    Tutorial(TutorialBuilder.Builder builder) {
        super(builder);
        yOffset = builder.yOffset;
        if (builder.overlay) {
            // ARGB black with alpha 0xCC (204 of 255), so the screen behind shows through dimmed.
            getContentView().setBackgroundColor(0xCC000000);
        }
        if (builder.dismissOnTouch) {
            popup.setTouchInterceptor(new OutsideTouchListener());
        }
    }

    @Override
    protected View findRootView(View contentView) {
        // The content view is itself the popup's root, so its measured size is the popup's size.
        return contentView;
    }

    @Override
    protected PopupWindow createPopup(View rootView) {
        return new PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The content's own size, centred under the anchor area and kept inside the visible frame.
     */
    @Override
    protected Bounds<Integer> computeBounds(Bounds<Integer> anchorBounds) {
        View content = getContentView();
        // With no limit in either direction the content takes its natural size, which becomes the
        // popup's size.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = content.getMeasuredWidth();
        // Centres the content under the area: an anchor at x 100 with width 200 and content 80
        // wide gives x = 160.
        int x = anchorBounds.x + (anchorBounds.width - width) / 2;
        // Clamps to the frame. If the content is wider than the frame, min gives a value left of
        // the frame's left edge, so max pins the content to the left edge.
        x = Math.max(visibleFrame.left, Math.min(x, visibleFrame.right - width));
        // The content's top sits right below the anchor area, moved down by yOffset (or up, if it
        // is negative).
        int y = anchorBounds.y + anchorBounds.height + yOffset;
        return new Bounds<>(x, y, width, content.getMeasuredHeight());
    }

    @Override
    protected void adjustPosition(Bounds<Integer> bounds, Bounds<Integer> anchorBounds) {
        // computeBounds already places the content
    }
}
