/*
 * Hosts a GlVideoView inside a square area whose side is the layout's width, read once before the
 * first draw. setDimension fits the view to a chosen aspect ratio inside that square and animates
 * it there over 400 ms with an ease-out curve. During the animation the view redraws only on
 * request and its ignoreSurface flag is set; at the end, continuous rendering resumes and the
 * surface buffer is fixed to the final size. glView is public and must be assigned by the caller
 * before setDimension runs.
 */
package com.lorvalor.glengineandroid;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.ui.effects.Resolutions;
import media.gl.GlVideoView;
import app.media.MediaUtils;

public class SquareLayout extends RelativeLayout {
    /**
     * Side of the square area in pixels; 0 until the pre-draw runnable in initView has run.
     */
    private int viewSize = 0;
    public GlVideoView glView;

    private int layoutWidth;
    private int layoutHeight;

    /**
     * getH and getW return the target size from the last setDimension, not the size mid-animation.
     */
    public int getH() {
        return layoutHeight;
    }

    public int getW() {
        return layoutWidth;
    }


    public SquareLayout(Context context) {
        super(context);
        initView();
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setDimension(int ratioId) {
        // The flag stays set until onAnimationEnd clears it, so the surface is flagged for the
        // whole resize.
        glView.ignoreSurface = true;
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        final int rw =Resolutions.getRatioSize(ratioId)[0];
        final int rh =Resolutions.getRatioSize(ratioId)[1];
        final int oldWidth = layoutWidth;
        final int oldHeight = layoutHeight;
        final int oldLeft = viewSize / 2 - oldWidth / 2;
        // Fits the ratio inside the square: with viewSize 1080 and 16:9, width 1080 and height
        // (int)(1080/16f*9) = 607; with 9:16, width 607 and height 1080. Equal sides take the else
        // branch and give 1080 by 1080.
        if(rw >rh){
            layoutWidth = viewSize;
            layoutHeight = (int) (layoutWidth / (float) rw * rh);
        }else{
            layoutWidth = (int) (viewSize / (float) rh * rw);
            layoutHeight = viewSize;
        }

        // Left offset that centres the new width horizontally inside the square; only x is moved,
        // never y.
        final int newLeft = viewSize / 2 - layoutWidth / 2;

        // One params object is reused by every update frame and by the end listener, so each frame
        // overwrites the previous size.
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(oldWidth, oldWidth);
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1); //Value animator is how i calculate values between one point and another
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                float easedProgress = easeOutCubic(progress);
                // Each size and the left offset move linearly from old to new by the eased
                // progress; the int casts truncate, so a frame can fall a pixel short.
                final int newHeight = oldHeight + (int) ((layoutHeight - oldHeight) * easedProgress);
                final int newWidth = oldWidth + (int) ((layoutWidth - oldWidth) * easedProgress);
                final int finalLeft = (int) ((newLeft - oldLeft) * easedProgress) + oldLeft;
                layoutParams.width = newWidth;
                layoutParams.height = newHeight;
                glView.setX(finalLeft);
                glView.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.setDuration(400);
        valueAnimator.start();
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // Snaps exactly to the target size and offset, covering any truncation in the last
                // update frame.
                glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                layoutParams.width = layoutWidth;
                layoutParams.height = layoutHeight;
                glView.setLayoutParams(layoutParams);
                glView.setX(newLeft);
                glView.ignoreSurface = false;
                // Sets the surface buffer to the final pixel size once the view has stopped
                // changing.
                glView.getHolder().setFixedSize(layoutWidth,layoutHeight);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    /**
     * The runnable, passed to MediaUtils.runOnPreDraw, takes getWidth() as both the square side
     * and the starting layout width and height. Until it runs all three are 0, so an earlier
     * setDimension animates from and to a zero size.
     */
    private void initView() {
        MediaUtils.runOnPreDraw(this,new Runnable(){
            public void run() {
                viewSize = getWidth();
                layoutWidth = viewSize;
                layoutHeight = viewSize;
            }
        });
    }

    /**
     * Equals 1 - (1 - t)^3: t = 0 gives 0, t = 0.5 gives 0.875 and t = 1 gives 1, so most of the
     * movement happens early.
     */
    private float easeOutCubic(float input){
        return 2 - ((1 - input)*(1 - input)*(1 - input) + 1);
    }

}
