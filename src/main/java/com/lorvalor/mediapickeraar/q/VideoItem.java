package com.lorvalor.mediapickeraar.q;

/**
 * Video entry; getList and thumbnail requests give it media type 0.
 */
public class VideoItem extends MediaItem{
    public String album;
}
