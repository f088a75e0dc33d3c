package com.lorvalor.media.objects;

import com.lorvalor.editor.EditObject;

/**
 * Saved editor draft: the edit objects with the next free id and the screen ratio.
 */
public class EditorObject {
    public int lastid;
    public EditObject[] editObjects;
    public int screenRatioId;
    public float screenRatio;
}
