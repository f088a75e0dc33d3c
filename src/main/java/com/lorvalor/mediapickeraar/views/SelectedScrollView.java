/*
 * Horizontal scroll view whose interception of touch gestures can be switched off with a flag.
 */
package com.lorvalor.mediapickeraar.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class SelectedScrollView extends HorizontalScrollView {
    boolean lockSlide = false;

    public SelectedScrollView(Context context) {
        super(context);
    }

    public SelectedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, returning false leaves the gesture with the child views, so an item being
        // dragged keeps receiving its moves instead of the scroll view taking them over as a
        // scroll.
        if (lockSlide) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    public void setLockSlide(boolean lockSlide) {
        this.lockSlide = lockSlide;
    }

}
