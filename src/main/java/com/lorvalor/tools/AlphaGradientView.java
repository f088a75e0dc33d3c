/*
 * Draws a horizontal strip filled with a gradient between the two entries of colors, and turns
 * touches on it into a position and a blended color. onSizeChanged builds the shader and the
 * drawing rect that onDraw relies on, so the view must have a size before it can draw. onTouch
 * clamps the touch x, picks the color with colorAtX, computes a 0..1 value, stores both and passes
 * them to the listener by action. setValue sets the same pair from code through colorAt.
 */
package com.lorvalor.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.media.MediaUtils;

public class AlphaGradientView extends View implements View.OnTouchListener{

    Paint paint;
    Rect rect;
    /**
     * Gradient stops, spread evenly across the width; colorAt and colorAtX both split the range
     * into colors.length - 1 equal segments.
     */
    int[] colors = new int[]{0x00000000, 0xffffffff};

    public interface GradientListener{
        public void onTouchUp(float value, int color);
        public void onTouchDown(float value, int color);
        public void onTouchMove(float value, int color);
    }

    GradientListener listener;

    private int selectedColor;

    public AlphaGradientView(Context context) {
        super(context);
        init();
    }

    public AlphaGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AlphaGradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AlphaGradientView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    void init(){
        paint = new Paint();
        setOnTouchListener(this);

    }

    // Color at a normalized position (0..1) along the gradient
    public int colorAt(float value){
        // With two stops subScale is 1, so value 0.5 gives index 0, nextIndex 1 and a blend
        // fraction of 0.5, halfway between colors[0] and colors[1]. Value 1 gives index 1 and
        // nextIndex is clamped to 1, which returns colors[1].
        float subScale = 1f / (colors.length - 1);
        int index = (int) (value / subScale);
        int nextIndex = Math.min(index + 1, colors.length - 1);
        return androidx.core.graphics.ColorUtils.blendARGB(colors[index],colors[nextIndex], (value % subScale) / subScale);

    }


    public int getSelectedColor(){
        return selectedColor;
    }

    private float value;
    public float getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(rect, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Shader shader = new LinearGradient(0, 0, w, 0, colors, null, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        // The strip is inset 10dp from the top and bottom but spans the full width, matching the
        // gradient's 0..w extent.
        int border = (int) MediaUtils.dpToPx(10, getContext());
        rect = new Rect(0, border, getWidth(), getHeight() - border);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Clamping to 0..width-1 keeps colorAtX's segment index inside the array. For example, on
        // a 200px view a touch at 250 gives x 199 and value 0.995, so a touch never yields value
        // 1.
        float x = Math.max(0, event.getX());
        x = Math.min(getWidth() - 1, x);
        selectedColor = colorAtX(x);
        value = x / getWidth();
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // listener is called without a null check, so setListener must run before the view
                // is first touched.
                listener.onTouchDown(value, selectedColor);
                break;

            case MotionEvent.ACTION_UP:
                listener.onTouchUp(value, selectedColor);
                break;

            case MotionEvent.ACTION_MOVE:
                listener.onTouchMove(value, selectedColor);
                break;
        }
        // Returning true consumes the gesture, so MOVE and UP events keep arriving.
        return true;
    }

    public void setListener(GradientListener listener) {
        this.listener = listener;
    }


    /**
     * Neither redraws nor notifies the listener; only getValue and getSelectedColor reflect the
     * change.
     */
    public void setValue(float value){
        this.value = value;
        this.selectedColor = colorAt(value);
    }

    // Color at a pixel x position along the view's width
    public int colorAtX(float x){
        // Same segment math as colorAt, but in pixels: with two stops subScale equals the width,
        // so x 50 on a 200px view blends a quarter of the way from colors[0] to colors[1].
        float subScale = getWidth() / (float) (colors.length - 1);
        int index = (int) (x / subScale);
        int nextIndex = Math.min(index + 1, colors.length);
        return androidx.core.graphics.ColorUtils.blendARGB(colors[index],colors[nextIndex], (x % subScale) / subScale);

    }

}
