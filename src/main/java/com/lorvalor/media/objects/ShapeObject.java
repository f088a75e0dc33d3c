package com.lorvalor.media.objects;

/**
 * Shape of a partial blur. Nothing reads its contents.
 */
public class ShapeObject {
}
