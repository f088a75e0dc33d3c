/*
 * Fields shared by every picked media entry: MIME type, path, duration and id.
 */
package com.lorvalor.mediapickeraar.model;

public class MediaItem  {
    public String mimeType;
    public String path;
    public int duration;
    public long id;
}
