/*
 * Text entry with type code 2, carrying the string, font, size, layout and colours; the text
 * colour defaults to white, the background colour to 0 and level to -1.
 */
package com.lorvalor.media.objects;

import android.graphics.Color;

public class NativeTextObject extends MediaObjectBase {
    public String text;
    public String fontType;
    public int size;
    public int level = -1;
    public int height;
    public int width;
    public int color = Color.WHITE;
    public int align = 0;
    public int backgroundColor = 0;
    public float backgroundThickness = 0;
    public int row;
    public boolean separate = true;

    public NativeTextObject() {
        type = 2;
    }
}
