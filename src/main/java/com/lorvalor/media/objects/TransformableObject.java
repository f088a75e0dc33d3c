/*
 * Adds nothing to MediaObjectBase; its type code stays 0 unless the caller sets it.
 */
package com.lorvalor.media.objects;

public class TransformableObject extends MediaObjectBase {

}
