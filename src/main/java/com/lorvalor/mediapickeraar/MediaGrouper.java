/*
 * Sorts media items into folders by the directory that contains each file, and also collects every
 * item into one extra folder named by the constructor argument. Folders are keyed by the full
 * parent path, so two directories with the same last name stay separate but show the same name.
 * Both getters put the all-items folder first and the rest in HashMap order, so the two lists line
 * up only while the map is unchanged.
 */
package com.lorvalor.mediapickeraar;

import com.lorvalor.mediapickeraar.model.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaGrouper<T> {
    MediaFolder<T> allItems;
    HashMap<String, MediaFolder> folders = new HashMap<>();

    public MediaGrouper(String allFilesName) {
        super();
        allItems = new MediaFolder<>();
        allItems.name = allFilesName;
    }
    public void addAll(List<T> items){
        for(int i = 0; i < items.size(); i++){
            addItem(items.get(i));
        }
    }

    public ArrayList<String> getFolderNames(){
        ArrayList<String> names = new ArrayList<>();
        names.add(allItems.name);
        for (Map.Entry<String, MediaFolder> entry :
                folders.entrySet()) {
            names.add(entry.getValue().name);
        }
        return names;
    }
    /**
     * Each item must be a MediaItem with a non-null path, because it is cast and handed to File. A
     * path with no parent, such as a bare file name, goes only into the all-items folder.
     */
    public void addItem(T item){
        String path = ((MediaItem) item).path;
        File file = new File(path);
        File parent = file.getParentFile();
        if(parent != null){
            String parentDirectory = file.getParent();
            String name = file.getParentFile().getName();
            MediaFolder folder;
            if(folders.containsKey(parentDirectory)){
                folder = folders.get(parentDirectory);
            } else {
                folder = new MediaFolder(parentDirectory, name);
            }
            folder.addItem(item);
            folders.put(parentDirectory, folder);
        }
        allItems.addItem(item);
    }

    public ArrayList<MediaFolder<T>> getFolders(){
        ArrayList<MediaFolder<T>> list = new ArrayList<>();
        list.add(allItems);
        for (Map.Entry<String, MediaFolder> entry : folders.entrySet()) {
            list.add(entry.getValue());
        }
        return list;
    }
}
