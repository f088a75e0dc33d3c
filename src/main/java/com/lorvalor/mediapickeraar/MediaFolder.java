/*
 * A named, growable list of items of one type; MediaGrouper uses one per parent directory and one
 * that holds every item.
 */
package com.lorvalor.mediapickeraar;

import java.util.ArrayList;
import java.util.List;

public class MediaFolder<T> {
    public MediaFolder(){}
    public MediaFolder(String path, String name){
        this.name = name;
    }

    public String name;

    public List<T> items = new ArrayList<>();

    public void addItem(T item){
        items.add(item);
    }

}
