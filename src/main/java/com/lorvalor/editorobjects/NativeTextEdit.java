/*
 * Edit wrapper for a text overlay. The change methods write fields of the NativeTextObject and
 * notify the textListener, and CreateTextBitmap renders that object into a bitmap, writing back
 * the rendered width, height and row count. Level, color, background color and align changes skip
 * notification when the value is unchanged, while the separate flag, font and thickness setters
 * notify on every call. UiSettings starts with two ColorState presets: white without alpha, and
 * transparent.
 */
package com.lorvalor.editorobjects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.lorvalor.editor.EditObject;
import com.lorvalor.editor.ObjectListeners;
import com.lorvalor.media.objects.NativeTextObject;

import app.editor.tabs.ColorSelectDialogFragment.ColorState;

public class NativeTextEdit extends EditObject<NativeTextObject, ObjectListeners> {
    public static final String TAG = "NativeText";
    /**
     * Transient, so it is left out of serialization with the object.
     */
    public transient Typeface typeface;
    private UiSettings uiSettings;

    public class UiSettings {
        public ColorState activeStyle;
        public ColorState normalStyle;

        public UiSettings() {
            this.normalStyle = new ColorState();
            this.normalStyle.color = Color.WHITE;
            this.normalStyle.alphaEnabled = false;
            this.activeStyle = new ColorState();
            this.activeStyle.color = Color.TRANSPARENT;
        }
    }

    public interface TextEditListener {
        void onFontChanged(NativeTextEdit nativeTextEdit);

        void onTextChanged(NativeTextEdit nativeTextEdit);
    }

    /**
     * Maps a scale to a text level as 4 times its square root, truncated, minus 3: scale 1 gives
     * 1, scale 4 gives 5, scale 0.25 gives -1.
     */
    public static int getLevelFromScale(float scale) {
        return ((int) (Math.sqrt(scale) * 4.0d)) - 3;
    }

    public NativeTextEdit(NativeTextObject object) {
        super(object);
        this.typeface = Typeface.DEFAULT;
        this.isScalable = true;
        this.uiSettings = new UiSettings();
    }

    /**
     * The text check compares references with !=, so a distinct String with equal content still
     * updates and notifies. textListener is called without a null check, so listeners must be set
     * first.
     */
    public void changeText(String text, int align) {
        if (this.mediaObject.text != text || this.mediaObject.align != align) {
            this.mediaObject.text = text;
            this.mediaObject.align = align;
            this.objectListeners.textListener.onTextChanged(this);
        }
    }

    public void changeLevel(int level) {
        if (this.mediaObject.level != level) {
            this.mediaObject.level = level;
            this.objectListeners.textListener.onTextChanged(this);
        }
    }

    public void changeColor(int color) {
        if (this.mediaObject.color != color) {
            this.mediaObject.color = color;
            this.objectListeners.textListener.onTextChanged(this);
        }
    }

    public void changeBGColor(int color) {
        if (this.mediaObject.backgroundColor != color) {
            this.mediaObject.backgroundColor = color;
            this.objectListeners.textListener.onTextChanged(this);
        }
    }

    public void changeBGSeparate(boolean separate) {
        this.mediaObject.separate = separate;
        this.objectListeners.textListener.onTextChanged(this);
    }

    public void changeTextAlign(int align) {
        if (this.mediaObject.align != align) {
            this.mediaObject.align = align;
            this.objectListeners.textListener.onTextChanged(this);
        }
    }

    public void changeFont(String fontType) {
        this.mediaObject.fontType = fontType;
        this.objectListeners.textListener.onFontChanged(this);
    }

    public void changeThickness(float thickness) {
        this.mediaObject.backgroundThickness = thickness;
        this.objectListeners.textListener.onTextChanged(this);
    }

    public Bitmap createTextBitmap() {
        return CreateTextBitmap(this.mediaObject, this.typeface);
    }

    public String getText() {
        return this.mediaObject.text;
    }

    /**
     * Sets up the paint, measures each line, sizes the bitmap, fills the background, then draws
     * the layout shifted to the alignment anchor. It overwrites the width, height and row fields
     * of media as a side effect.
     */
    public static Bitmap CreateTextBitmap(NativeTextObject media, Typeface typeface) {
        float anchorX;
        int level = media.level;
        int align = media.align;
        String text = media.text;
        int color = media.color;
        int maxWidth = 0;
        TextPaint textPaint = new TextPaint();
        // Size grows by 10 per level from 36: level 0 is 36 px, level 2 is 56 px.
        textPaint.setTextSize((level * 10) + 36);
        textPaint.bgColor =  Color.RED;
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(typeface);
        // Align 1 centers, 2 right-aligns, and any other value left-aligns.
        switch (align) {
            case 1:
                textPaint.setTextAlign(Paint.Align.CENTER);
                break;
            case 2:
                textPaint.setTextAlign(Paint.Align.RIGHT);
                break;
            default:
                textPaint.setTextAlign(Paint.Align.LEFT);
                break;
        }
        // Alpha is forced to 255; only the RGB bytes of color are used.
        textPaint.setARGB(255, (color & 0xFF0000) >> 16, (color & 0xFF00) >> 8, color & 0xFF);
        int lineOffset = 0;
        // Trailing empty lines are dropped by split. maxWidth is the widest line rounded up, so
        // lines measuring 120.3 and 88 give 121.
        String[] lines = text.split("\n");
        int[] rowSizes = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            rowSizes[i] =(int) Math.ceil(textPaint.measureText(lines[i]));
            maxWidth = Math.max(maxWidth, rowSizes[i]);
        }

        Log.d(TAG, "renderText2: w:" + maxWidth);
        // Padding is the square of the truncated thickness and applies only with a nonzero
        // background color: thickness 4.7 gives 16 px.
        if (media.backgroundColor != 0) {
            lineOffset = ((int) media.backgroundThickness) * ((int) media.backgroundThickness);
        }
        int padding = lineOffset;
        // lineOffset now holds the bitmap width: widest line plus padding.
        lineOffset = maxWidth + lineOffset;
        // The layout wraps at maxWidth; its height becomes the bitmap height.
        StaticLayout staticLayout = new StaticLayout(text, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        // Places the paint's align point inside the padded width with half the padding on the
        // left: center with maxWidth 121 and padding 16 gives 68.5.
        switch (textPaint.getTextAlign()) {
            case CENTER:
                anchorX = (maxWidth / 2.0f) + (padding / 2.0f);
                break;
            case LEFT:
                anchorX = padding / 2.0f;
                break;
            case RIGHT:
                anchorX = maxWidth + (padding / 2.0f);
                break;
            default:
                anchorX = 0.0f;
                break;
        }
        media.width = lineOffset;
        media.height = staticLayout.getHeight();
        media.row = lines.length;
        // ARGB_4444 keeps 4 bits per channel.
        Bitmap bitmap = Bitmap.createBitmap(media.width, media.height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(Color.TRANSPARENT);
        canvas.save();
        if (media.backgroundColor != 0) {
            Paint bgPaint = new Paint();
            bgPaint.setColor(media.backgroundColor);
            // One band per line, each an equal share of the height (3 lines in 150 px give bands
            // of 50), spanning that line's width plus padding and placed by alignment.
            if (media.separate) {
                for (int i = 0; i < lines.length; i++) {
                    float left;
                    float right;
                    if (textPaint.getTextAlign() == Paint.Align.CENTER) {
                        left = (maxWidth / 2.0f) - (rowSizes[i] / 2.0f);
                        right = (maxWidth / 2.0f) + (rowSizes[i] / 2.0f) + padding;
                    } else if (textPaint.getTextAlign() == Paint.Align.RIGHT) {
                        left = maxWidth - rowSizes[i];
                        right = media.width;
                    } else {
                        left = 0.0f;
                        right = rowSizes[i] + padding;
                    }
                    canvas.drawRect(left, (((float) media.height) / lines.length) * i, right, ((((float) media.height) / lines.length) * i) + (((float) media.height) / lines.length), bgPaint);
                }
            } else {
                // Without separate mode one rectangle fills the whole bitmap.
                canvas.drawRect(0.0f, 0.0f, media.width, media.height, bgPaint);
            }
        }
        // Shifts to the anchor before drawing; save and restore bracket the translation.
        canvas.translate(anchorX, 0.0f);
        staticLayout.draw(canvas);
        canvas.restore();
        return bitmap;
    }

    public UiSettings getUiSettings() {
        return this.uiSettings;
    }

    /**
     * Each time listeners are assigned, timingListener is also registered as the position update
     * listener.
     */
    public void setListeners(ObjectListeners objectListeners) {
        super.setListeners(objectListeners);
        setOnPositionUpdateListener(this.objectListeners.timingListener);
    }
}
