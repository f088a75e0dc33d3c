/*
 * Draws red vertical frame-grid lines and places small red marker views for keyframes, each keyed
 * by its frame number. Construction sets the marker size, paint and background, then schedules a
 * pre-draw callback that adds every key passed to setInitialKeys. That means setInitialKeys must
 * run before the callback, because the callback reads keys.length. Grid lines and markers both use
 * TimelineBase.pixelsPerFrame and convert to local coordinates with this view's x.
 */
package com.lorvalor.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.util.SparseArray;
import android.widget.RelativeLayout;

import app.res.DrawableIds;
import app.media.MediaUtils;

public class KeyframeView extends RelativeLayout {
    Paint paint=new Paint();

    /**
     * Maps a frame number to its marker view; addKeyframe uses it to skip duplicates, and
     * removeKeyframe uses it to find the view to detach.
     */
    SparseArray<RelativeLayout> keyframeViews;
    int keyWidth,keyHeight;


    private int[] keys;

    public KeyframeView(Context context) {
        super(context);
        keyframeViews=new SparseArray<>();

        initView();
    }

    public void removeKeyframe(int index)
    {
        removeView(keyframeViews.get(index));

        keyframeViews.delete(index);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d("TLKeyframeView","onDraw: width "+getWidth()+"h:"+getHeight());

        float startX=getX();
        float pixels=TimelineBase.pixelsPerFrame;
        // The offset is how far x lies past the last frame boundary. For example, with pixels 10
        // and x 37: 37 - 3*10 = 7, so the lines fall at 3, 13, 23 and so on, on absolute frame
        // boundaries.
        float offset=getX()-(int)(startX/pixels)*pixels;

        int last=(int) (getWidth()/TimelineBase.pixelsPerFrame);
        Log.d("TLKeyframeView","onDraw: last:"+last);


        // Draws last+1 lines, one more than whole frames fit, to cover the partial frame at the
        // right edge. For example, width 95 and pixels 10 give last 9 and lines at i=1..10.
        for(int i=1;i<last+2;i++)
        {
            float current=i*pixels-offset;
            canvas.drawLine(current,0,current,getHeight(),paint);
        }


        super.onDraw(canvas);
    }

    public void setInitialKeys(int[] keys)
    {
        this.keys=keys;
    }

    public void initView() {

        // The cast applies to pixelsPerFrame before the multiply, so a fractional frame width is
        // truncated.
        keyWidth=(int) TimelineBase.pixelsPerFrame*1;
        keyHeight=10;


        paint.setColor(Color.RED);
        paint.setStrokeWidth(2);

        setBackground(getContext().getResources().getDrawable(DrawableIds.keyframe_border));

        // add the initial keyframes once the view has been laid out
        MediaUtils.runOnPreDraw(this,new Runnable() {
            @Override
            public void run() {
                for(int i=0;i<keys.length;i++)
                {
                    addKeyframe(keys[i]);
                }
            }
        });
    }


    public void addKeyframe(int n)
    {
        if(keyframeViews.get(n)!=null) return;

        // Frame n is 1-based, so frame 1 sits at timeline pixel 0, and subtracting getX() makes
        // the position local. For example, pixels 10, x 50 and n 8 give 70-50=20.
        float posX=(n-1)*TimelineBase.pixelsPerFrame-getX();


        RelativeLayout keyframe=new RelativeLayout(getContext());

        keyframe.setBackgroundColor(Color.RED);
        keyframeViews.append(n,keyframe);


        LayoutParams params=new LayoutParams(keyWidth,keyHeight);

        addView(keyframe,params);

        keyframe.setX(posX);
        // Centres the marker vertically using the current height.
        keyframe.setY(getHeight()/2 - keyHeight/2);
    }
}
