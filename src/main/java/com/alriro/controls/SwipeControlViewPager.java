/*
 * A ViewPager whose swiping can be switched off at runtime. While paging is disabled, both touch
 * handling and interception return false, so swipes never change the page and touches reach the
 * child views.
 */
package com.alriro.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SwipeControlViewPager extends ViewPager {

    private boolean pagingEnabled;

    public SwipeControlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here stops the pager from taking the gesture from its children.
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
