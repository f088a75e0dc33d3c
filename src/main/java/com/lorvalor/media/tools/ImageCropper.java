/*
 * Overlays a resizable crop rectangle on an ImageView by drawing a dimmed layer with a cleared
 * window, a border, corner handles and a thirds grid into its own bitmap, then handing that bitmap
 * to the view. setImageSize must run first, because it creates the canvas, the bitmap and the four
 * corners that every other method reads. Each touch goes through onTouchDown, which picks the
 * corners and axes that may move, and then through movePoints, which moves and clamps them and
 * redraws. Positions can also be read or set as 0..1 fractions, with y counted up from the bottom.
 */
package com.lorvalor.media.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageCropper {

    /**
     * Returns true for every event so the view keeps sending the rest of the gesture. The down
     * event first sets up drags and locks, and then it and every later event, including the final
     * up, move the corners to the touch.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                onTouchDown(event.getX(), event.getY());
            }
            movePoints(event.getX(), event.getY());
            return true;
        }
    };

    private Bitmap bitmap;

    private ImageView imageView;

    private Canvas canvas;

    private Paint clearPaint;
    private Paint borderPaint;
    private Paint gridPaint;
    private Paint handlePaint;

    private float height;
    private float width;

    /**
     * Corners run top-left, bottom-left, bottom-right, top-right, as setImageSize creates them;
     * draw treats 0 and 2 as the rectangle's opposite corners.
     */
    private CropPoint[] points = new CropPoint[4];

    public ImageCropper(ImageView imageView){
        this.imageView = imageView;

        this.clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        this.borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xFF90EE90);
        borderPaint.setStrokeWidth(5);
        borderPaint.setStrokeMiter(10);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);

        this.handlePaint = new Paint();
        handlePaint.setColor(0xFF90EE90);
        handlePaint.setStyle(Paint.Style.FILL);

        this.gridPaint = new Paint();
        gridPaint.setStrokeWidth(5);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{10,20},0));
        gridPaint.setColor(Color.WHITE);

        imageView.setOnTouchListener(touchListener);
    }

    /**
     * Clearing the bitmap and filling it with translucent grey dims the image below, and the CLEAR
     * paint then cuts a fully transparent window where the rectangle is. Handles are 20-pixel
     * squares centred on the corners. For a rectangle from (0,0) to (300,150), the grid's vertical
     * lines fall at x 100 and 200 and its horizontal lines at y 50 and 100.
     */
    private void draw(){
        canvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
        canvas.drawColor(0x77888888);

        int l = (int)points[0].x;
        int t = (int)points[0].y;
        int r = (int)points[2].x;
        int b = (int)points[2].y;
        Rect rect = new Rect(l, t, r, b);
        canvas.drawRect(rect, clearPaint);
        canvas.drawRect(rect, borderPaint);

        for(int i = 0; i < 4; i++){
            canvas.drawRect(points[i].x - 10, points[i].y - 10, points[i].x + 10, points[i].y + 10, handlePaint);
        }

        float rw = (points[2].x - points[0].x)/3;
        float rh = (points[2].y - points[0].y)/3;
        canvas.drawLine(points[0].x + rw, points[0].y, points[0].x + rw, points[2].y, gridPaint);
        canvas.drawLine(points[0].x + rw*2, points[0].y, points[0].x + rw*2, points[2].y, gridPaint);
        canvas.drawLine(points[0].x, points[0].y + rh, points[2].x, points[3].y + rh, gridPaint);
        canvas.drawLine(points[0].x, points[0].y + rh*2, points[2].x, points[3].y + rh*2, gridPaint);

        imageView.setImageBitmap(this.bitmap);
    }

    /**
     * Pairs come out in the order bottom-left, top-left, bottom-right, top-right, with y flipped.
     * On a 200x100 image at full size, bottom-left (0,100) gives (0,0) and top-left (0,0) gives
     * (0,1).
     */
    public float[] getNormalizedPoints(){
        float[] normalizedPoints = new float[8];
        normalizedPoints[0] = points[1].x / width;
        normalizedPoints[1] = 1 - points[1].y / height;
        normalizedPoints[2] = points[0].x / width;
        normalizedPoints[3] = 1 - points[0].y / height;
        normalizedPoints[4] = points[3].x / width;
        normalizedPoints[5] = 1 - points[3].y / height;
        normalizedPoints[6] = points[2].x / width;
        normalizedPoints[7] = 1 - points[2].y / height;
        return normalizedPoints;
    }

    /**
     * Uses the same pair order as getNormalizedPoints, so its output can be fed back. The array
     * needs at least eight values, and nothing is clamped before the redraw.
     */
    public void setNormalizedPoints(float[] normalizedPoints){
        points[1].x = normalizedPoints[0] * width;
        points[1].y = (1 - normalizedPoints[1]) * height;
        points[0].x = normalizedPoints[2] * width;
        points[0].y = (1 - normalizedPoints[3]) * height;
        points[3].x = normalizedPoints[4] * width;
        points[3].y = (1 - normalizedPoints[5]) * height;
        points[2].x = normalizedPoints[6] * width;
        points[2].y = (1 - normalizedPoints[7]) * height;
        draw();
    }

    private void movePoints(float x, float y){
        for(int i = 0; i < 4; i++){
            points[i].update(x, y);
        }
        draw();
    }

    /**
     * Resets the rectangle to cover the whole image, so any earlier crop is lost.
     */
    public void setImageSize(int w, int h){
        height = h;
        width = w;
        canvas = new Canvas();
        canvas.drawColor(Color.LTGRAY);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        points[0] = new CropPoint(0,    0);
        points[1] = new CropPoint(0,    height);
        points[2] = new CropPoint(width,height);
        points[3] = new CropPoint(width,0);
        draw();
    }

    /**
     * Splits the rectangle into thirds each way. A touch strictly inside the middle cell drags the
     * whole rectangle. For the rectangle (0,0)-(300,300), a touch at (150,150) lies between 100
     * and 200 on both axes and moves everything, while a touch at (20,150) frees only the x of the
     * two left corners, so the left edge follows the finger.
     */
    private void onTouchDown(float x, float y){
        boolean lock;

        float ww = Math.abs(points[0].x - points[3].x);
        float wh = Math.abs(points[0].y - points[1].y);
        float w = ww / 3;
        float h = wh / 3;

        if(points[0].x + w < x && points[3].x - w > x &&
                points[0].y + h < y && points[1].y - h > y){
            // touch in the inner area moves the whole crop rectangle
            for(int i = 0; i < 4; i++){
                points[i].startDrag(x, y);
                points[i].setLocked(false);
            }
            // Each range is narrowed by the rectangle's size ww or wh, so the whole rectangle
            // stays inside the image and keeps its size while it moves.
            points[0].setLimits(0, width - ww, 0, height - wh);
            points[1].setLimits(0, width - ww, wh, height);
            points[2].setLimits(ww, width, wh, height);
            points[3].setLimits(ww, width, 0, height - wh);
        } else {
            // A touch inside the rectangle drags by the finger's offset. A touch outside it stops
            // dragging, so unlocked coordinates jump to the finger and are then clamped.
            if(points[0].x < x && points[3].x > x &&
                    points[0].y < y && points[1].y > y){
                for(int i = 0; i < 4; i++){
                    points[i].startDrag(x, y);
                }
            } else {
                for(int i = 0; i < 4; i++){
                    points[i].stopDrag();
                }
            }

            // An axis stays fixed when the touch is more than a third of the rectangle away from
            // that corner on that axis, so touching near a corner frees both of its axes and
            // touching near an edge frees one.
            lock = x > points[0].x + w;
            points[0].setLockX(lock);
            lock = y > points[0].y + h;
            points[0].setLockY(lock);
            // A corner cannot pass the opposite corners as they stood at touch-down, which keeps
            // the rectangle from turning inside out.
            points[0].setLimits(0, points[2].x, 0, points[1].y);

            lock = x > points[1].x + w;
            points[1].setLockX(lock);
            lock = y < points[1].y - h;
            points[1].setLockY(lock);
            points[1].setLimits(0, points[2].x, points[0].y, height);

            lock = x < points[2].x - w;
            points[2].setLockX(lock);
            lock = y < points[2].y - h;
            points[2].setLockY(lock);
            points[2].setLimits(points[1].x, width, points[0].y, height);

            lock = x < points[3].x - w;
            points[3].setLockX(lock);
            lock = y > points[3].y + h;
            points[3].setLockY(lock);
            points[3].setLimits(points[1].x, width, 0, points[1].y);
        }
    }

    private class CropPoint {
        float x, y;
        private float offsetX, offsetY;
        private boolean dragging;

        private boolean lockX = false;
        public void setLockX(boolean lockX){
            this.lockX = lockX;
        }

        private boolean lockY = false;
        public void setLockY(boolean lockY){
            this.lockY = lockY;
        }

        public void setLocked(boolean locked){
            this.lockX = locked;
            this.lockY = locked;
        }

        private float minX, maxX, minY, maxY;
        public void setLimits(float minX, float maxX, float minY, float maxY){
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
        }

        public CropPoint(float x, float y){
            this.x = x;
            this.y = y;
        }

        /**
         * Keeps the gap between the point and the finger. A point at (100,50) touched at (120,60)
         * gets an offset of (-20,-10).
         */
        public void startDrag(float x, float y){
            dragging = true;
            offsetX = this.x - x;
            offsetY = this.y - y;
        }

        public void update(float x, float y){
            if(dragging){
                x += offsetX;
                y += offsetY;
            }
            if(!lockX){
                this.x = clamp(x, minX, maxX);
            }
            if(!lockY){
                this.y = clamp(y, minY, maxY);
            }
        }

        public void stopDrag(){
            dragging = false;
        }

        /**
         * When min exceeds max the result is min, because the outer max is applied last; for
         * example, min 10 and max 5 give 10.
         */
        private float clamp(float t, float min, float max){
            return Math.max(min, Math.min(max, t));
        }
    }

}
