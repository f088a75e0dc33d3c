/*
 * A ViewPager that stops taking drags from its child views while the public swipeEnabled flag is
 * false; the flag is read on each intercept check.
 */
package com.lorvalor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerIns extends ViewPager {
    public boolean swipeEnabled = true;

    public ViewPagerIns(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        else {
            // Never intercepting lets child views keep horizontal drags while swipeEnabled is
            // false.
            return false;
        }
    }

    public ViewPagerIns(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
