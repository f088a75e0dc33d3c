/*
 * Holds an audio clip: its source path, metadata, trim points, playback speed and volume. Each
 * trim setter stores its points and then calls calculateLength, so length always reflects the
 * latest trim. The dataId constructor sets type code 1, while the path-only one leaves type at the
 * base default of 0.
 */
package com.lorvalor.media.objects;

public class AudioObject extends MediaObjectBase {
    public static final String TAG = "audioObject";
    public String title;
    public long duration;
    public long startPoint;
    public long endPoint;
    public float speed = 1;
    public float volume = 1;
    public int channel;
    public int sampleRate;

    public AudioObject(String path) {
        this.path = path;
    }

    public AudioObject(long dataId, String path) {
        this.type = 1;
        this.dataId = dataId;
        this.path = path;
    }

    /**
     * Example: startPoint 2000 and endPoint 5000 give length 3000. Nothing checks the order, so an
     * end before the start gives a negative length. VideoObject overrides this, and the trim
     * setters dispatch to that override.
     */
    protected void calculateLength() {
        this.length = endPoint - startPoint;
    }

    /**
     * Only stores the value; length comes from the trim points, not from duration.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setTrimEnd(long endPoint) {
        this.endPoint = endPoint;
        calculateLength();
    }

    public void setTrimStart(long startPoint) {
        this.startPoint = startPoint;
        calculateLength();
    }

    public void setTrimStartEnd(long startPoint, long endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        calculateLength();
    }

    @Override
    public String toString() {
        return "Id: "+id +
                "Data Id: " + dataId +
                " Path: " + path +
                " Title: " + title +
                " duration: " + duration +
                " endP:" + endPoint +
                " startP:" + startPoint +
                " speed:" + speed +
                " volume:" + volume +
                " channel:" + channel +
                " sampleRate:" + sampleRate;
    }
}
