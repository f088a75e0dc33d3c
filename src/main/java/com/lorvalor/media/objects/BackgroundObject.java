package com.lorvalor.media.objects;

/**
 * Background drawn behind a clip by the engine. mediaType is the clip's type code (0 video,
 * 3 image), type is 0 for blur and 1 for a colour, and data is the JSON the engine reads:
 * {"resolution":r,"iteration":i} or {"color":rgb}.
 */
public class BackgroundObject {
    public int mediaType;
    public int type;
    public String data;
}
