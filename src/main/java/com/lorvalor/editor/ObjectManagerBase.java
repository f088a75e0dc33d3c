/*
 * Stores edit objects in a SparseArray keyed by ids that it hands out itself. Ids start at 0 and
 * rise by one, and a removed id is never reused. Both getters return arrays in ascending id order,
 * which is the key order of SparseArray.
 */
package com.lorvalor.editor;

import android.util.Log;
import android.util.SparseArray;

import com.lorvalor.media.objects.MediaObjectBase;

public class ObjectManagerBase {
    private static final String TAG = "ObjectManagerBase";
    private SparseArray<EditObject> objects = new SparseArray<>();
    private int nextId = 0;
    public ObjectManagerBase(){

    }
    public void add(EditObject o){
        // Each new id is larger than every existing key, which is the case SparseArray.append
        // handles fastest. Adding the same object twice gives it a new id and leaves the old entry
        // in place.
        o.setId(nextId++);

        objects.append(o.getId(),o);
    }

    public int getNextId() {
        return nextId;
    }

    public MediaObjectBase[] getMediaObjects(){
        MediaObjectBase[] mediaObjects = new MediaObjectBase[objects.size()];
        Log.d(TAG, "mediaObjecjs2: "+objects.size());
        for(int i = 0; i<objects.size(); ++i){

            mediaObjects[i] = objects.valueAt(i).getMediaObject();
        }
        return mediaObjects;
    }

    public void remove(EditObject o){
        objects.delete(o.getId());
    }

    /**
     * The cast is unchecked, so the wrong T fails at the caller. A missing id returns null.
     */
    public <T extends EditObject> T get(int id){
        return (T)objects.get(id);
    }

    public EditObject[] getObjects(){
        EditObject[] array = new EditObject[objects.size()];
        Log.d(TAG, "mediaObjecjs2: "+objects.size());
        for(int i= 0;i<array.length;++i){
            array[i] = objects.valueAt(i);
        }
        return array;
    }

    public void setObjectTime(int id, final long time, boolean start){

        // The id must be present; otherwise o is null and the call that follows throws.
        EditObject o = objects.get(id);

        if(start){
            o.setStartTime(time);
        }else{
            o.setEndTime(time);
        }

    }

    public void setObjectStartEnd(int id, final long start, final long end){

        EditObject o = objects.get(id);

        o.setStartEnd(start,end);
    }


}
