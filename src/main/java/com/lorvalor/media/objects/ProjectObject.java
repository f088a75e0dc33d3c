/*
 * Project snapshot: the media array, screen ratio and its id, per-kind counts and total duration.
 * Nothing here keeps the counts in step with the array.
 */
package com.lorvalor.media.objects;

public class ProjectObject {
    public static final String TAG = "ProjectObject";
    public MediaObjectBase[] mediaOjects;
    public float screenRatio;
    public int screenRatioId;
    public int movieSize = 0;
    public int imageSize = 0;
    public int audioSize = 0;
    public int textSize = 0;
    public long projectDuration;
}
