package com.lorvalor.media.objects;

public class FloatingImage extends MediaObjectBase {
    public int width;
    public int height;
    /**
     * Type code 4. path is left unset.
     */
    public FloatingImage( long dataId,int layer) {
        type = 4;
        this.dataId = dataId;
        this.layer = layer;
    }

}
