/*
 * Serializable record of one media entry: a long id, an int kind and a path, all set by the
 * constructor.
 */
package com.lorvalor.mediapickeraar;

import java.io.Serializable;

public class MediaItem implements Serializable
{
    public long id;
    public int kind;
    public String path;

    public MediaItem(long id, int kind, String path) {
        this.id=id;
        this.kind=kind;
        this.path=path;
    }
}
