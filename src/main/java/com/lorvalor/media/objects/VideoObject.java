/*
 * Extends the audio clip with video metadata, crop UVs, a transition, a filter and a lazily made
 * background. The constructor sets type code 0 and a default fragment shader path. setDuration
 * also derives the bitrate, so fileSize must be set first. The length override divides the trimmed
 * span by speed, and it applies whether the span changes through setSpeed or through the inherited
 * trim setters.
 */
package com.lorvalor.media.objects;

public class VideoObject extends AudioObject implements Cloneable {
    public static final String TAG = "VideoObject";
    public int width;
    public int height;
    public int trackCount;
    public long fileSize;
    public long bitrate;
    public int rotation;
    public int fps;
    public float[] uvs;

    public TransitionObject transitionObject = new TransitionObject();
    public FilterObject filterObject ;
    public BackgroundObject backgroundObject;


    public VideoObject(long dataId, String path) {
        super(dataId, path);
        // Overwrites the type code 1 set by the AudioObject constructor.
        type = 0;
        filterObject = new FilterObject();
        filterObject.path = "shaders/default_video_frag.glsl";
    }

    /**
     * Treats duration as millionths of a second: duration 10,000,000 and fileSize 5,000,000 bytes
     * give 10 s and 40,000,000 / 10 = 4,000,000. The first division is integer, so anything under
     * 1000 units is dropped. A zero duration divides by 0f, giving Long.MAX_VALUE, or 0 when
     * fileSize is also 0.
     */
    private void calculateBitrate() {
        float timeSeconds = duration / 1000L / 1000.0F;
        bitrate = (long) ((fileSize * 8) / timeSeconds);
    }

    @Override
    protected void calculateLength() {
        length = endPoint - startPoint;
        length = (long) (length / (double) speed);
    }

    /**
     * Returns the uvs array itself, so changes made by the caller also change this object.
     */
    public float[] getRotatedUVs() {
        return uvs;


    }

    public BackgroundObject getBackgroundObject() {
        if(backgroundObject == null) {
            backgroundObject = new BackgroundObject();
            backgroundObject.data= "{\"resolution\":5,\"iteration\":0}";
            backgroundObject.type = 0;
        }
        return backgroundObject;

    }
    /**
     * Object.clone makes a shallow copy, so the clone shares uvs, transitionObject, filterObject,
     * backgroundObject, transform and posKeys with the original.
     */
    public VideoObject getClone(){
        try {
            return  (VideoObject)clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Width of the crop is (uvs[6] - uvs[0]) * width, truncated to an int; for example 0.1, 0.9
     * and 1920 give 1536. uvs must be non-null.
     */
    public int getCropedWidth(){
        if(rotation==0) {
            return (int) (((uvs[6] * width) - (uvs[0] * width)));

        }else{
            return (int) (((uvs[6] * width) - (uvs[0] * width)));
        }
    }
    /**
     * Height of the crop is (uvs[3] - uvs[1]) * height; for example 0, 0.5 and 1080 give 540.
     */
    public int getCropedHeight(){
        if(rotation==0) {
            return (int) (((uvs[3]*height)-(uvs[1]*height)));
        }else{
            return (int) (((uvs[3]*height)-(uvs[1]*height)));
        }
    }
    public float getSpeed() {
        return speed;
    }
    public void setSpeed(float speed) {
        this.speed = speed;
        calculateLength();
    }

    /**
     * Returns the trimmed length already divided by speed.
     */
    public long getCropedDuration(){
        return length;
    }
    @Override
    public void setDuration(long duration) {
        this.duration = duration;
        calculateBitrate();

    }

    @Override
    public String toString() {
        float[] rotatedUvs = getRotatedUVs();
        return  "Id:" + id + "\n" +
                "Path: " + path + "\n" +
                "Track: " + trackCount + "\n" +
                "width: " + width + "\n" +
                "height: " + height + "\n" +
                "duration: " + duration + "\n" +
                "file size: " + fileSize + "bytes\n" +
                "bit rate: " + bitrate  + "bps\n" +
                "rotation: " + rotation + "\n" +
                "fps: " + fps + "\n" +
                "startPoint: " + startPoint + "\n" +
                "endPoint: " + endPoint + "\n" +
                "speed:" + speed + "\n" +
                "volume:" + volume + "\n" +
                "UVs:" +  uvs[0]+" "+uvs[1]+" "+uvs[2]+" "+uvs[3]+" "+uvs[4]+" "+uvs[5]+" "+uvs[6]+" "+uvs[7]+"\n"+
                "UVs:" +  rotatedUvs[0]+" "+rotatedUvs[1]+" "+rotatedUvs[2]+" "+rotatedUvs[3]+" "+rotatedUvs[4]+" "+rotatedUvs[5]+" "+rotatedUvs[6]+" "+rotatedUvs[7];
    }

}
