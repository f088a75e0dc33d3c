package com.lorvalor.uilibs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * A ViewFlipper that tells a listener about every change of the displayed child (also the
 * automatic flips, which go through showNext) and turns a tap into the index of the shown child.
 */
public class AutoViewFlipper extends ViewFlipper {

    public interface ClickListener {
        void onItemClick(int position);
    }

    public interface PageChangeListener {
        void onPageChanged(int currentIndex);
    }

    private ClickListener clickListener;
    private PageChangeListener listener;

    public AutoViewFlipper(Context context) {
        super(context);
        init();
    }

    public AutoViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty flipper shows no item to tap.
                if (clickListener != null && getChildCount() > 0) {
                    clickListener.onItemClick(getDisplayedChild());
                }
            }
        });
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setListener(PageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The next child, after the last the first; goes through setDisplayedChild, so the listener
     * hears of it (this is what the automatic flips call).
     */
    @Override
    public void showNext() {
        int count = getChildCount();
        if (count > 0) {
            setDisplayedChild((getDisplayedChild() + 1) % count);
        }
    }

    @Override
    public void showPrevious() {
        int count = getChildCount();
        if (count > 0) {
            setDisplayedChild((getDisplayedChild() - 1 + count) % count);
        }
    }

    /**
     * Every change of the displayed child comes here and reaches the listener.
     */
    @Override
    public void setDisplayedChild(int whichChild) {
        super.setDisplayedChild(whichChild);
        if (listener != null) {
            listener.onPageChanged(getDisplayedChild());
        }
    }
}
