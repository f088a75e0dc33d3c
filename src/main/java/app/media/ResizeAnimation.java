/*
 * Animates a dragged timeline item's width from startWidth to targetWidth while keeping it under
 * the finger. On each frame it sets the anchor view's layout width by linear interpolation, places
 * the view from the moving item's last raw touch event, and requests layout. Horizontally, the
 * view moves from its original touch offset toward being centred on the finger as interpolatedTime
 * goes from 0 to 1. Vertically, it is measured from the options container's top in the window.
 */
package app.media;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lorvalor.timeline.TimelineObjectView;
import com.lorvalor.timeline.ViewObjectController;

public class ResizeAnimation extends Animation {

    private View anchorView;
    private int targetWidth;
    private int startWidth;
    private TimelineObjectView movingItem;
    private ViewObjectController controller;

    public ResizeAnimation(ViewObjectController controller,TimelineObjectView movingItem, View view, int targetWidth, int startWidth)
    {
        this.controller = controller;
        this.anchorView = view;
        this.movingItem = movingItem;
        this.targetWidth = targetWidth;
        this.startWidth = startWidth;
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        // Example: from 200 to 100 at 0.5 gives 200 + (int) (-50) = 150.
        int newWidth = startWidth + (int) ((targetWidth - startWidth) * interpolatedTime);

        anchorView.getLayoutParams().width = newWidth;

        int[] parentlocation = new int[2];

        controller.timeline.optionsContainer.getLocationInWindow(parentlocation);

        // At time 0 the left edge sits touchOffsetX left of the finger; at time 1 it sits half the
        // target width left, which centres the view.
        anchorView.setX(movingItem.lastEvent.getRawX() - movingItem.touchOffsetX * (1.0f - interpolatedTime) - targetWidth * 0.5f * interpolatedTime);

        anchorView.setY(movingItem.lastEvent.getRawY() - parentlocation[1] - movingItem.touchOffsetY);

        anchorView.requestLayout();
    }

}
