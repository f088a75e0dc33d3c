package com.lorvalor.media.objects;

/**
 * Video filter: path is the asset path of the fragment shader the engine applies.
 */
public class FilterObject {
    public String path;
}
