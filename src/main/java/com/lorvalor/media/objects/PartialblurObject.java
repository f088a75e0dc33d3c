/*
 * Adds blur settings and an optional shape to the base fields; its type code stays at the default
 * 0.
 */
package com.lorvalor.media.objects;

public class PartialblurObject extends MediaObjectBase {
    public int resolution = 2;
    public int iteration = 5;
    public ShapeObject shapeObject;
    public float roundness;
    public float gradient;

}
