package com.lorvalor.media.objects;

public class FloatingImage extends MediaObjectBase {
    public int width;
    public int height;
    /**
     * Type code 4. The layer comes from l, and path is left unset.
     */
    public FloatingImage( long dataId,int l) {
        type = 4;
        this.dataId = dataId;
        layer = l;
    }

}
