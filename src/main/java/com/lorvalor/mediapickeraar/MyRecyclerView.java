/*
 * A RecyclerView whose interception of touch gestures from its children can be switched off. With
 * intercept true, the default, it behaves like a plain RecyclerView. With it false,
 * onInterceptTouchEvent always returns false, so the list never takes a gesture away from a child
 * view that is handling it.
 */
package com.lorvalor.mediapickeraar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class MyRecyclerView extends RecyclerView {
    public MyRecyclerView(Context context) {
        super(context);
    }

    private boolean intercept = true;


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(intercept){
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    public void setIntercept(boolean enable){
        intercept = enable;
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
