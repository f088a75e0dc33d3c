/*
 * A popup for a timeline EditObject. It inflates the default timeline popup layout and points the
 * inherited container field at that layout's button container. It then binds the delete button by
 * view id with the value 0. Every item added later is forced to use the timeline_button layout.
 */
package com.lorvalor.ui.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import app.res.LayoutIds;
import app.res.TimelineViewIds;

import com.lorvalor.editor.EditObject;
import com.lorvalor.ui.EditObjectPopup;

public class TimelinePopup extends EditObjectPopup{

    public TimelinePopup(Context context, EditObject editObject) {
        super(context, editObject);
        LayoutInflater inflater = LayoutInflater.from(context);
        View popupContainer = inflater.inflate(LayoutIds.popup_tl_default,null);
        setContentView(popupContainer);
        // Sets the inherited container field from the freshly inflated view before any item is
        // bound.
        initContainer(popupContainer);

        bindItemById(TimelineViewIds.timelinemenu_deletebut,0);


    }
    private void initContainer(View popupView){
        container = popupView.findViewById(TimelineViewIds.button_container);
    }
    /**
     * The layoutId argument is ignored; every item uses the timeline_button layout.
     */
    @Override
    public void addItem(int iconId,int textId, int id,int layoutId) {
        super.addItem(iconId,textId, id, LayoutIds.timeline_button);
    }
}
