/*
 * Draws a horizontal strip from seven color stops and reports the color under the finger. As in
 * the alpha variant, onSizeChanged must run before drawing to create the shader and rect. onTouch
 * clamps x, picks the color with colorAtX and forwards the position and color to the listener.
 * Here the position passed to the listener is in pixels; the normalized position is only available
 * afterwards through getPos.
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

public class ColorGradientView extends View implements View.OnTouchListener{

    Paint paint;
    Rect rect;
    /**
     * Seven stops make six equal segments; the first and last entries are equal, so both ends of
     * the strip show the same color.
     */
    int[] colors = {0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff, 0xff0000ff, 0xffff00ff, 0xffff0000};


    public interface ColorGradientListener {

        public void onTouchUp(float pos, int color);
        public void onTouchDown(float pos, int color);
        public void onTouchMove(float pos, int color);
    }

    ColorGradientListener listener;

    private int selectedColor;

    public ColorGradientView(Context context) {
        super(context);
        init();
    }

    public ColorGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorGradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ColorGradientView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    void init(){
        paint = new Paint();
        setOnTouchListener(this);

    }

    // Color at a normalized position (0..1) along the gradient
    public int colorAt(float value){
        // With seven stops subScale is 1/6, so value 0.25 gives index 1 (0.25 / 0.1667 = 1.5),
        // nextIndex 2 and a fraction of 0.5, halfway between colors[1] and colors[2].
        float subScale = 1f / (colors.length - 1);
        int index = (int) (value / subScale);
        int nextIndex = Math.min(index + 1, colors.length - 1);
        return androidx.core.graphics.ColorUtils.blendARGB(colors[index],colors[nextIndex], (value % subScale) / subScale);

    }

    /**
     * Last clamped touch x in pixels; getPos divides it by the current width, so it returns 0
     * until the first touch.
     */
    private float touchX;
    public float getPos(){
        return touchX / getWidth();
    }

    public int getSelectedColor() {
        return selectedColor;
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

        int border = (int) MediaUtils.dpToPx(10, getContext());
        rect = new Rect(0, border, getWidth(), getHeight() - border);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float pos = Math.max(0, event.getX());
        // The upper bound width-1 keeps index at most colors.length - 2, which colorAtX needs
        // because it reads colors[index + 1] without clamping.
        pos = Math.min(getWidth() - 1, pos);
        selectedColor = colorAtX(pos);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The pixel position, not a 0..1 value, is passed here. The listener is not
                // null-checked, so it must be set before any touch.
                listener.onTouchDown(pos, selectedColor);
                break;

            case MotionEvent.ACTION_UP:
                listener.onTouchUp(pos, selectedColor);
                break;

            case MotionEvent.ACTION_MOVE:
                listener.onTouchMove(pos, selectedColor);
                break;
        }

        // Stored after the callbacks, so getPos called from inside a listener method still returns
        // the previous touch.
        touchX = pos;
        return true;


    }
    public void setListener(ColorGradientListener listener) {
        this.listener = listener;
    }

    // Color at a pixel x position along the view's width
    public int colorAtX(float x){
        // On a 600px view subScale is 100, so x 250 gives index 2 and a blend fraction of 0.5
        // between colors[2] and colors[3].
        float subScale = getWidth() / (float) (colors.length - 1);
        int index = (int) (x / subScale);
        return androidx.core.graphics.ColorUtils.blendARGB(colors[index],colors[index + 1], (x % subScale) / subScale);

    }




}
