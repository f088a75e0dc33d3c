/*
 * Manages the timeline's layer rows for a TimelineBase. TimelineLayer rows are kept by layer id,
 * placed in editor.topContainer with editor.emptyLayer re-added after them, and a matching "+"
 * button for each layer is kept in editor.optionsContainer. The options container's height grows
 * with the layer count. Button positions depend on laid-out row positions, so they are set in
 * pre-draw callbacks. showKeyframes switches to a transform mode that hides other rows and buttons
 * and inserts a bar, label and row; hideTransform reverses it. The layer menu either asks
 * editor.listener for a new item or confirms and removes the layer.
 */
package com.lorvalor.timeline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.res.DrawableIds;
import app.res.MenuIds;
import app.res.StringRes;
import app.res.TimelineViewIds;
import app.media.MediaUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

public class LayerPanel {
    /**
     * Keyed by layer id; valueAt iterates in ascending id order, which is not necessarily the
     * display order relayout gets from sorting.
     */
    private SparseArray<TimelineLayer> layerViews;

    /**
     * Uses the same keys as layerViews, but a layer gets an entry only once its pre-draw callback
     * adds a button, so lookups check for null.
     */
    public SparseArray<ImageView> addButtons;


    private TimelineBase editor;
    private Context context;
    private RelativeLayout transformRow;
    private TextView transformLabel;
    private RelativeLayout transformBar;
    /**
     * Static and overwritten by each constructor with 40dp in pixels; it is the height of one
     * layer row.
     */
    public static int unitHeight;

    public LayerPanel(TimelineBase timeline)
    {
        this.editor=timeline;
        this.context=timeline.getContext();
        layerViews=new SparseArray<TimelineLayer>();
        addButtons=new SparseArray<ImageView>();

        unitHeight= (int) MediaUtils.dpToPx(40,context);

        // Before any layer exists, the text button sits two rows down and the options column is
        // three rows tall; addLayer and removeLayer later recompute both from the layer count.
        editor.addTextButton.setY(unitHeight*2);

        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) editor.optionsContainer.getLayoutParams();
        params.height=3*unitHeight;
        editor.optionsContainer.setLayoutParams(params);
    }

    public TimelineLayer getLayer(int layerId)
    {
        return layerViews.get(layerId);
    }

    /**
     * Incremented only in addLayer and never decremented by removeLayer, so it counts layers
     * added, not layers currently held.
     */
    private int layerCount=0;
    public int getLayerCount() {
        return layerCount;
    }

    /**
     * Undoes showKeyframes: it removes the three views created there and makes every layer, the
     * empty layer and every add button visible again.
     */
    public void hideTransform()
    {
        editor.topContainer.removeView(transformBar);

        for(int i=0;i<layerViews.size();i++)
            layerViews.valueAt(i).setVisibility(View.VISIBLE);


        editor.emptyLayer.setVisibility(View.VISIBLE);

        editor.horScrollContainer.removeView(transformRow);
        editor.optionsContainer.removeView(transformLabel);

        for(int i=0;i<addButtons.size();i++)
            addButtons.valueAt(i).setVisibility(View.VISIBLE);

    }

    /**
     * removeAllViews also drops emptyLayer and any transform bar; only the sorted layers and
     * emptyLayer, added last, are put back.
     */
    public void relayout()
    {
        editor.topContainer.removeAllViews();
        ArrayList<TimelineLayer> temp=new ArrayList<TimelineLayer>();

        for(int i=0;i<layerViews.size();i++)
        {
            temp.add(layerViews.valueAt(i));
        }

        // Sorting uses TimelineLayer's own compareTo, which decides the vertical order of the
        // rows.
        Collections.sort(temp);


        float margin=MediaUtils.dpToPx(5,context);
        for(int i=0;i<temp.size();i++) {
            final TimelineLayer layer=temp.get(i);
            editor.topContainer.addView(temp.get(i));

            // A row's y is only known after layout, so each add button is moved in that row's
            // pre-draw callback, 5dp below the row's top.
            MediaUtils.runOnPreDraw(temp.get(i), new Runnable() {
                @Override
                public void run() {
                    ImageView addButton = addButtons.get(layer.getLayerId());

                    if (addButton != null) {
                        addButton.setY(layer.getY() + margin);
                    }
                }
            });
        }


        editor.topContainer.addView(editor.emptyLayer);
    }

    /**
     * The layer is removed only from the positive button; the negative button just dismisses the
     * dialog.
     */
    private void confirmDelete(final int layerId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context, android.R.style.Theme_Material_Dialog_Alert);

        builder.setTitle(context.getResources().getString(StringRes.deletelayer))
                .setMessage(context.getResources().getString(StringRes.deletelayermsg))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeLayer(layerId);
                    }
                });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * An existing row is returned as is, ignoring trackType and selected; a new row always gets an
     * add button.
     */
    public TimelineLayer getOrAddLayer(int layerId,int trackType,boolean selected)
    {
        if(layerViews.get(layerId)!=null) return layerViews.get(layerId);

        return addLayer(layerId,trackType,selected,true);
    }

    public int getTimelineLength()
    {
        return editor.limitPixels;
    }

    /**
     * Shared by every layer this panel creates: drag updates go to the editor's view controller
     * and transition clicks go to editor.listener.
     */
    public TimelineLayer.LayerListener layerListener=new TimelineLayer.LayerListener() {
        @Override
        public void onDragUpdate(int state, TimelineLayer layer, float x) {
            editor.viewController.showArrow(state,layer,x);
        }

        @Override
        public void onTransitionButtonClick(int id) {
            editor.listener.onTransitionClicked(id);
        }
    };

    private TimelineLayer addLayer(int layerId,int trackType,boolean selected,final boolean addButton)
    {
        final TimelineLayer layer=new TimelineLayer(context,layerId,trackType,selected,this,layerListener);
        layer.selected=selected;
        // put replaces any row already stored under the same id.
        layerViews.put(layerId,layer);


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                unitHeight);

        editor.topContainer.addView(layer, params);

        // keep the empty layer as the last child
        editor.topContainer.removeView(editor.emptyLayer);
        editor.topContainer.addView(editor.emptyLayer);

        MediaUtils.runOnPreDraw(layer,new Runnable() {
            @Override
            public void run() {
                // Deferred because addAddButton positions the button from layer.getY(), which is
                // valid only after layout.
                if(addButton)
                {
                    addAddButton(layer);
                }

                RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) editor.optionsContainer.getLayoutParams();
                // One row per layer plus one for the text button. For example, 2 layers with
                // unitHeight 120px give 360px.
                params.height=(layerViews.size()+1)*unitHeight;
                editor.optionsContainer.setLayoutParams(params);
            }
        });


        // The new layer is already in layerViews, so the text button lands just below the last
        // row. For example, a third layer puts it 3 rows down.
        editor.addTextButton.setY(layerViews.size()*unitHeight);

        layerCount++;

        return layer;
    }


    /**
     * Returns a KeyframeView as wide as the object view and at the same x, so its frame maths
     * lines up with the object.
     */
    public KeyframeView showKeyframes(TimelineObjectView view)
    {
        final TimelineLayer other=view.getLayer();

        // hide every other layer except layer 0
        for(int i=0;i<layerViews.size();i++)
        {
            TimelineLayer layer=layerViews.valueAt(i);


            // Only the object's own layer and layer 0 stay visible.
            if(layer.getLayerId()!=other.getLayerId() && layer.getLayerId()!=0)
                layer.setVisibility(View.GONE);
        }

        editor.emptyLayer.setVisibility(View.GONE);

        for(int i=0;i<addButtons.size();i++)
        {
            addButtons.valueAt(i).setVisibility(View.GONE);
        }


        transformBar = new RelativeLayout(this.context);
        // The bar is half a row tall and is appended after emptyLayer at the end of topContainer.
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,unitHeight/2);
        transformBar.setBackgroundColor(Color.parseColor("#3c5382"));
        editor.topContainer.addView(transformBar,params);

        KeyframeView keyframeView=new KeyframeView(this.context);
        LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(view.getWidth(),unitHeight/2);

        transformBar.addView(keyframeView,params2);
        // KeyframeView uses its own x to convert frame numbers to local positions, so it must
        // match the object view's x.
        keyframeView.setX(view.getX());

        transformLabel = new TextView(this.context);

        // The same params object is passed for both the label and the row, sized half the options
        // column wide and half a row tall.
        RelativeLayout.LayoutParams params3=new RelativeLayout.LayoutParams(editor.optionsContainer.getWidth()/2,
                unitHeight/2);

        editor.optionsContainer.addView(transformLabel,params3);
        transformLabel.setText("Transform");

        transformRow = new RelativeLayout(this.context);
        editor.horScrollContainer.addView(transformRow,params3);
        transformRow.setBackgroundColor(Color.parseColor("#3c5382"));


        // The label and the row are aligned to the bar once it has a laid-out y, with the row 20dp
        // lower.
        MediaUtils.runOnPreDraw(transformBar,new Runnable() {
            @Override
            public void run() {
                transformLabel.setY(transformBar.getY());
                transformRow.setY(transformBar.getY()+MediaUtils.dpToPx(20,context));
            }
        });
        return keyframeView;
    }


    void addAddButton(final TimelineLayer layer)
    {
        float width=MediaUtils.dpToPx(30,context);

        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams((int) width,(int) width);

        ImageView addImage=new ImageView(context);
        addImage.setImageDrawable(editor.getResources().getDrawable(DrawableIds.ic_plus_24dp));
        addImage.setBackground(editor.getResources().getDrawable(DrawableIds.ripple_circle));
        // Padding is a tenth of the button size, so a 30dp button gets about 3dp.
        int padding= (int) (width/10.f);
        addImage.setPadding(padding,padding,padding,padding);



        editor.optionsContainer.addView(addImage,params);

        // width/6 of 30dp is 5dp, matching the 5dp margin relayout and removeLayer use when they
        // reposition buttons.
        addImage.setY(layer.getY() + width / 6);
        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLayerMenu(v,layer.getLayerId());
            }
        });


        addButtons.put(layer.getLayerId(),addImage);
    }

    public void removeLayer(int id) {

        // An unknown id does nothing.
        TimelineLayer layer=layerViews.get(id);

        if(layer!=null) {


            layerViews.remove(id);

            TimelineObjectView[] objects=layer.getLayerObjectViews();


            for(int i=0;i<objects.length;i++)
            {
                // Every object on the layer is reported to the listener as removed before the
                // row's views are detached.
                editor.listener.onObjectRemoved(objects[i].getEditObject());
            }


           editor.topContainer.removeView(layer);
           editor.optionsContainer.removeView(addButtons.get(layer.getLayerId()));

            // The text button moves up at once, because layerViews is already one smaller.
            editor.addTextButton.setY(layerViews.size()*unitHeight);

            // The remaining buttons and the options column height are recomputed after the next
            // layout, when the shifted rows have new y values.
            MediaUtils.runOnPreDraw(editor.topContainer,new Runnable() {
                @Override
                public void run() {
                    int margin= (int) MediaUtils.dpToPx(5,context);

                    for(int i=0;i<layerViews.size();i++)
                    {
                        TimelineLayer layer = layerViews.valueAt(i);

                        ImageView addButton = addButtons.get(layer.getLayerId());

                        if (addButton != null) {
                            addButton.setY(layer.getY() + margin);
                        }

                    }

                    RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) editor.optionsContainer.getLayoutParams();
                    params.height=(layerViews.size()+1)*unitHeight;
                    editor.optionsContainer.setLayoutParams(params);
                }
            });
        }
    }

    void showLayerMenu(View view, final int layerId)
    {


        ContextThemeWrapper ctw = new ContextThemeWrapper(context, android.R.style.Theme_Material_Dialog_Alert);
        PopupMenu menu=new PopupMenu(ctw,view);


        // force the popup to show the menu item icons
        try {
            // Finds PopupMenu's private field "mPopup" and calls setForceShowIcon(true) on it
            // through reflection. Any failure is printed and the menu still shows, only without
            // icons.
            Field[] fields = menu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(menu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        menu.getMenuInflater().inflate(MenuIds.layer_options,menu.getMenu());

        Menu popupMenu=menu.getMenu();
        final TimelineLayer layer=layerViews.get(layerId);


        // A selected layer cannot be deleted from this menu.
        if(layer.selected){
            popupMenu.findItem(TimelineViewIds.menu_delete).setVisible(false);
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if(item.getItemId()==TimelineViewIds.menu_newitem)
                {
                    // A new item is requested with the layer's track type and id.
                    editor.listener.onNewItemRequested(layer.trackType,layerId);
                }
                else if(item.getItemId()==TimelineViewIds.menu_delete)
                {
                    confirmDelete(layerId);
                }

                // Returns true for every item, so each click counts as handled.
                return true;
            }
        });
        menu.show();
    }



    /**
     * Clears the objects from every layer while the layer rows themselves stay.
     */
    public void removeAllObjects()
    {
        for(int i=0;i<layerViews.size();i++)
        {
            layerViews.valueAt(i).removeAllObjects();
        }
    }
}
