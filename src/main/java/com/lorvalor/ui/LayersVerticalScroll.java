/*
 * A vertical ScrollView whose taking of touches from its children can be switched off with
 * lockScroll and back on with unlockScroll.
 */
package com.lorvalor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LayersVerticalScroll extends ScrollView {

    private boolean scrollLocked = false;

    public LayersVerticalScroll(Context context) {
        super(context);

    }

    public void lockScroll(){
        scrollLocked = true;


    }

    public void unlockScroll(){
        scrollLocked = false;
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked it never intercepts, so a child that handles a drag keeps it; events that
        // no child consumes still reach this view's own onTouchEvent.
        if(scrollLocked) return false;
        return super.onInterceptTouchEvent(ev);
    }

    public LayersVerticalScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayersVerticalScroll(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
