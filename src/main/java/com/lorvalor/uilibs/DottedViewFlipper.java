package com.lorvalor.uilibs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * This is a wrapper for {@link AutoViewFlipper} to make it
 * possible to show dots on the bottom side of the view
 * flipper. The dots / indicator is there to show the current
 * displayed child of the flipper.
 *
 * <br>Each view on the
 * flipper represents a single dot. The dot will fill if its
 * view is the current displayed view {@link #setDisplayedChild}
 *
 * <br>add views using {@link #addPage(View)}
 */
public class DottedViewFlipper extends RelativeLayout {
    AutoViewFlipper flipper;
    RadioGroup indicatorGroup;

    /**
     * Dots in page order; index i is the dot for page i.
     */
    ArrayList<RadioButton> dots;


    /**
     * Dot ids are page index + 1 (see addPage), so this adds 1 and checkListener subtracts 1; page
     * 0 maps to id 1.
     */
    AutoViewFlipper.PageChangeListener flipListener = new AutoViewFlipper.PageChangeListener()
    {
        @Override
        public void onPageChanged(int currentIndex)
        {
            // detach listener so we don't get endless loop
            indicatorGroup.setOnCheckedChangeListener(null);
            indicatorGroup.check(currentIndex+1);
            // Attach listener again
            indicatorGroup.setOnCheckedChangeListener(checkListener);

        }
    };
    RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            Log.d("DottedViewFlipper", "onCheckedChanged: "+checkedId);
            // Runs on a dot tap and on every check() made while this listener is attached,
            // including the one in setDisplayedChild.
            flipper.setDisplayedChild(checkedId-1);
        }
    };


    public DottedViewFlipper(Context context)
    {
        super(context);
        init();
    }


    public DottedViewFlipper(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public DottedViewFlipper(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }
    public void setClickListener(AutoViewFlipper.ClickListener clickListener) {
        flipper.setClickListener(clickListener);
    }

    public void setFlipInterval(int timeInterval){
        flipper.setFlipInterval(timeInterval);
    }

    public void setAutoStart(boolean autoStart){
        flipper.setAutoStart(autoStart);
    }

    public int getViewCount(){
        return flipper.getChildCount();
    }
    /**
     * check() fires checkListener, which sets the flipper to the same index a second time.
     */
    public void setDisplayedChild(int index){
        flipper.setDisplayedChild(index);
        indicatorGroup.check(index+1);
    }
    /**
     * Order matters: the indicator group is added after the flipper so it is drawn over the pages,
     * pinned bottom-center. Every constructor calls this, so flipper and indicatorGroup are set
     * once construction ends.
     */
    void init(){
        flipper = new AutoViewFlipper(getContext());
        addView(flipper);

        LayoutParams indicatorParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(ALIGN_PARENT_BOTTOM);
        indicatorParams.addRule(CENTER_HORIZONTAL);
        indicatorGroup = new RadioGroup(getContext());
        indicatorGroup.setOrientation(RadioGroup.HORIZONTAL);
        indicatorGroup.setOnCheckedChangeListener(checkListener);
        addView(indicatorGroup,indicatorParams);

        dots = new ArrayList<>();
        // Keeps the dots in step whenever the flipper reports a page change.
        flipper.setListener(flipListener);
    }

    /**
     * Add view to the view flipper, and add new dot to the dots bar.
     * @param page View to be added to the flipper.
     */
    public void addPage(View page){
        RelativeLayout.LayoutParams flipperParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        flipper.addView(page,flipperParams);
        RadioButton dot = new RadioButton(getContext());
        // Both states use white, so the tint stays white whether or not the dot is enabled; only
        // the checked mark shows the current page.
        int[][] states = {{-android.R.attr.state_enabled},//unselected
                {android.R.attr.state_enabled}};
        int[] colors = {Color.WHITE, Color.WHITE};

        ColorStateList colorlist = new ColorStateList(states,colors);
        // The id comes from the count before adding, so the first dot gets 1 and the second 2;
        // pages and dots stay paired only if every page is added through this method.
        dot.setId(indicatorGroup.getChildCount()+1);

        dot.setButtonTintList(colorlist);
        indicatorGroup.addView(dot);
        dots.add(dot);
    }

}
