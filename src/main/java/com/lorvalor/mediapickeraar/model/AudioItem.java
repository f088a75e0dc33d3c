package com.lorvalor.mediapickeraar.model;

/**
 * Audio entry that adds its duration in milliseconds and its title to the shared media fields.
 */
public class AudioItem extends MediaItem{
    public int durationMs;
    public String title;
}
