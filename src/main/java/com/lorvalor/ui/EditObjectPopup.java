/*
 * A popup menu for one EditObject whose rows report their id and the item when tapped. Rows are
 * added with addItem, or wired from an existing content view with bindItemById. Both paths end in
 * bindItem, which tags the view with its id and attaches the shared click listener that dismisses
 * the popup and notifies itemListener. Neither the content view nor container is assigned here, so
 * both must be in place before rows are added or bound.
 */
package com.lorvalor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.lorvalor.editor.EditObject;

public class EditObjectPopup < T extends EditObject> extends PopupWindow {

    protected OnItemSelectedListener itemListener;
    public interface  OnItemSelectedListener{
        public void onItemSelected(int id, EditObject data);
    }

    /**
     * Reads the id back from the view tag, so only views passed through bindItem may use this
     * listener.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            // The popup is dismissed before the listener runs; without a listener, a tap just
            // closes the popup.
            if(itemListener != null)itemListener.onItemSelected((int) v.getTag(),item);

        }
    };
    protected T item;
    protected LinearLayout container;

    public EditObjectPopup(Context context, T item) {
        super(context);
        this.item = item;

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public T getItem() {
        return item;
    }


    /**
     * layoutId must contain an ImageView with id android.R.id.icon and a TextView with id
     * android.R.id.text1. Rows are appended to container in call order.
     */
    public void addItem(int iconId, int textId, int id, int layoutId){
        View v;
        v = LayoutInflater.from(getContentView().getContext())
                .inflate(layoutId, null);
        ((ImageView) v.findViewById(android.R.id.icon))
                .setImageDrawable(getContentView().getContext().getDrawable(iconId));

        ((TextView) v.findViewById(android.R.id.text1))
                .setText(getContentView().getContext().getString(textId));
        container.addView(v);
        bindItem(v, id);

    }



    public void bindItemById(@IdRes int viewId, int id){
        bindItem(getContentView().findViewById(viewId), id);
    }
    public void bindItem(View v, int id){
        v.setTag(id);
        v.setOnClickListener(clickListener);
    }


    public void setItemListener(OnItemSelectedListener listener) {
        this.itemListener = listener;
    }


}
