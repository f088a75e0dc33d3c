/*
 * Fields shared by every media entry: id, data id, path, type code, length, layer, start and end
 * times, the current transform and keyed transforms. Subclasses set the type code in their
 * constructors (0 video, 1 audio, 2 text, 3 image, 4 floating image), and checkType compares
 * against it.
 */
package com.lorvalor.media.objects;

import java.util.HashMap;

public class MediaObjectBase {
    /**
     * id, startTime and endTime start at -1 until the caller assigns them.
     */
    public int id = -1;
    public long dataId;
    public String path;
    public int type;
    public long length;
    public int layer;
    public long startTime = -1;
    public long endTime = -1;
    public Transform transform = new Transform();
    /**
     * Keyed by transform key index; putting an existing index replaces its key.
     */
    public HashMap<Integer, TransformKey> posKeys = new HashMap<>();

    /**
     * Inner class, so each Transform belongs to its owning object. The defaults are zero position
     * and rotation and a scale of 1.
     */
    public class Transform {
        public float posx = 0, posy = 0, posz = 0;
        public float scalex = 1, scaley = 1, scalez = 1;
        public float rotx = 0, roty = 0, rotz = 0;

        public void set(float posx, float posy, float posz, float scalex, float scaley, float scalez, float rotx, float roty, float rotz) {
            this.posx = posx;
            this.posy = posy;
            this.posz = posz;
            this.scalex = scalex;
            this.scaley = scaley;
            this.scalez = scalez;
            this.rotx = rotx;
            this.roty = roty;
            this.rotz = rotz;
        }
    }

    /**
     * Holds only x and y despite its name; TransformKey uses it for a 2D position and a 2D scale.
     */
    public static class Vec3{
        public float x = 0, y = 0;
        public Vec3(){

        }
        public Vec3(float x,float y){
            this.x = x;
            this.y = y;
        }
    }
    public  static class TransformKey{
        public Vec3 pos = new Vec3();
        public Vec3 scl = new Vec3(1,1);
        public float rotz = 0;

    }
    public boolean checkType(int t) {
        return type == t;
    }


}
