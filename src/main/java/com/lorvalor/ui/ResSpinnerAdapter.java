/*
 * A spinner adapter that draws SpinnerItem rows for both the closed spinner and its drop-down list
 * through one buildView. Each row shows the item text, plus a pro label when pro is set. Disabled
 * items are greyed in the drop-down and reported as disabled through isEnabled. The closed view
 * uses white text and keeps its button, while drop-down rows hide the button.
 */
package com.lorvalor.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.res.LayoutIds;
import app.res.TimelineViewIds;

import java.util.ArrayList;

public class ResSpinnerAdapter extends ArrayAdapter<ResSpinnerAdapter.SpinnerItem> {


    /**
     * Identity is the id alone: equals, hashCode and compareTo all use it, so two items with the
     * same id but different text are equal and sort together.
     */
    public static class SpinnerItem implements Comparable<SpinnerItem>{
        public String text;
        public int id;
        public boolean pro;
        public boolean enabled = true;

        public SpinnerItem(String text, int id) {
            this.text = text;
            this.id = id;
        }
        @Override
        public int compareTo(SpinnerItem o) {
            return id - o.id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SpinnerItem && id == ((SpinnerItem) o).id;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

    public ResSpinnerAdapter(@NonNull Context context, int resource, @NonNull ArrayList<SpinnerItem> objects) {

        super(context, resource, objects);
    }

    private View buildView(int position, View convertView, ViewGroup parent, boolean dropDown){
        View output = null;
        if(convertView==null){
            // Inflated without a parent, so the root layout params of the row layout are not
            // applied.
            output = LayoutInflater.from(getContext()).inflate(LayoutIds.layout_resspinner_item, null );

        }
        else{
            output = convertView;
        }

        SpinnerItem item = getItem(position);

        TextView tv = output.findViewById(TimelineViewIds.resspinner_text);
        tv.setText(item.text);
        // A disabled drop-down row gets its own click listener, which only logs, so the row
        // consumes the tap instead of the item being selected.
        if(!item.enabled && dropDown){
            tv.setTextColor(Color.GRAY);
            output.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("ADapter", "onClick: " + position);
                }
            });
        }
        else{
            tv.setTextColor(Color.BLACK);
            // a recycled row may still carry the no-op listener of a disabled item
            output.setOnClickListener(null);
            // Setting a null click listener still leaves the view clickable, so clickability is
            // cleared as well, letting the list handle the tap.
            output.setClickable(false);
        }


        ((TextView)output.findViewById(TimelineViewIds.pro_text)).setVisibility(item.pro ? View.VISIBLE : View.GONE);

        ImageView but = output.findViewById(TimelineViewIds.res_spinner_but);
        // The button shows only in the closed spinner view.
        if(dropDown){
            but.setVisibility(View.GONE);
        }
        else{
            // The closed view always uses white text, overriding the black or grey set above, so
            // the disabled styling appears only in the drop-down.
            tv.setTextColor(Color.WHITE);
        }


        return output;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return buildView(position, convertView, parent, true);

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        return buildView(position, convertView, parent, false);
    }

    @Override
    public boolean isEnabled(int position) {
        // The spinner uses this to refuse selection of disabled rows, alongside the row-level
        // click listener.
        return getItem(position).enabled;
    }
}
