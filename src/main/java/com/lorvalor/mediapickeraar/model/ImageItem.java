/*
 * Image entry that adds pixel width and height to the shared media fields.
 */
package com.lorvalor.mediapickeraar.model;

public class ImageItem extends MediaItem{
    public int width;
    public int height;

}
