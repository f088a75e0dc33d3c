package com.lorvalor.media.objects;

public class ImageObject extends MediaObjectBase {
    public int width;
    public int height;
    public TransitionObject transitionObject = new TransitionObject();
    public FilterObject filterObject;
    public BackgroundObject backgroundObject;

    /**
     * Image entry with type code 3, holding its pixel size, a transition, an optional filter and a
     * background that is created on demand.
     */
    public ImageObject(long dataId, String path) {
        type = 3;
        this.dataId = dataId;
        this.path = path;
    }
    /**
     * On the first call, creates a background with type 0 and the default JSON settings,
     * resolution 5 and iteration 0; later calls return that same instance. Reading the field
     * directly can still give null.
     */
    public BackgroundObject getBackgroundObject() {
        if(backgroundObject == null) {
            backgroundObject = new BackgroundObject();
            backgroundObject.data= "{\"resolution\":5,\"iteration\":0}";
            backgroundObject.type =0;
        }
        return backgroundObject;
    }

    /**
     * Sets length directly, unlike the audio and video trim setters, which derive it.
     */
    public void setLength(long length) {
        this.length = length;
    }
}
