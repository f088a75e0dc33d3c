/*
 * Video entry that adds a resolution string to the shared media fields.
 */
package com.lorvalor.mediapickeraar.model;

public class VideoItem extends MediaItem{
    public String resolution;
}
