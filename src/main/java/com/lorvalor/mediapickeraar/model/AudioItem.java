package com.lorvalor.mediapickeraar.model;

/**
 * Audio entry that adds bitrate and MIME type to the shared media fields.
 */
public class AudioItem extends MediaItem{
    public int bitrate;
    public String mimeType;
}
