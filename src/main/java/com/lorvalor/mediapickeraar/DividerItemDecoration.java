/*
 * Draws the theme's list divider below and to the right of each visible RecyclerView item and
 * reserves matching gaps. getItemOffsets reads the span count and uses isLastRow and isLastColumn
 * to drop the bottom or right gap on a grid's outer row or column, while onDraw paints strips for
 * every child. Layout managers other than the two grid types give a span count of -1, both checks
 * then return false, and every item gets both gaps.
 */
package com.lorvalor.mediapickeraar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;


    /**
     * The only theme attribute read, found at index 0 of the styled array.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    public DividerItemDecoration(Context context) {
        // The styled array is recycled right after the drawable is taken, as TypedArray requires.
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    /**
     * In vertical grids, the total is rounded down to whole rows and any position from there on
     * counts as the last row. With 10 items and 3 spans the bound is 9, so only position 9
     * qualifies. In a horizontal staggered grid, every position whose next index is a multiple of
     * the span count counts as the last row.
     */
    private boolean isLastRow(RecyclerView parent, int pos, int spanCount, int childCount)
    {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager)
        {
            childCount = childCount - childCount % spanCount;
            if (pos >= childCount)
                return true;
        } else if (layoutManager instanceof StaggeredGridLayoutManager)
        {
            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL)
            {
                childCount = childCount - childCount % spanCount;
                if (pos >= childCount)
                    return true;
            } else {
                if ((pos + 1) % spanCount == 0)
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Both passes cover every child, including outer ones that received no gap.
        drawVertical(c, parent);
        drawHorizontal(c, parent);
    }

    /**
     * Draws a strip as tall as the divider under each child, spanning its margins and widened by
     * the divider's width so that it also fills the corner where the vertical strip ends.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            final int left = child.getLeft() - params.leftMargin;
            final int right = child.getRight() + params.rightMargin + divider.getIntrinsicWidth();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Draws a strip as wide as the divider just right of each child, spanning the child's height
     * plus its top and bottom margins.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            final int top = child.getTop() - params.topMargin;
            final int bottom = child.getBottom() + params.bottomMargin;
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * -1 marks a layout manager without spans.
     */
    private int getSpanCount(RecyclerView parent)
    {
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager)
        {

            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager)
        {
            spanCount = ((StaggeredGridLayoutManager) layoutManager)
                    .getSpanCount();
        }
        return spanCount;
    }


    /**
     * Mirrors isLastRow. In a vertical grid every spanCount-th position ends a row, so with 3
     * spans these are positions 2, 5 and 8, while a horizontal staggered grid uses the
     * rounded-down total.
     */
    private boolean isLastColumn(RecyclerView parent, int pos, int spanCount,
                                 int childCount)
    {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager)
        {
            if ((pos + 1) % spanCount == 0)
            {
                return true;
            }
        } else if (layoutManager instanceof StaggeredGridLayoutManager)
        {
            int orientation = ((StaggeredGridLayoutManager) layoutManager)
                    .getOrientation();
            if (orientation == StaggeredGridLayoutManager.VERTICAL)
            {
                if ((pos + 1) % spanCount == 0)
                {
                    return true;
                }
            } else
            {
                childCount = childCount - childCount % spanCount;

                if (pos >= childCount)
                    return true;
            }
        }
        return false;
    }


    /**
     * The last-row check comes first, so an item in both the last row and the last column keeps
     * its right gap. An adapter must already be set, since its item count is read.
     */
    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        // 画的格子数，每行多少个格子
        int spanCount = getSpanCount(parent);
        // item的总数
        int total = parent.getAdapter().getItemCount();

        // 如果是最后一行，则不需要绘制底部
        if (isLastRow(parent, itemPosition, spanCount, total)) {
            outRect.set(0, 0,
                    divider.getIntrinsicWidth(),
                    0);
        }
        // 如果是最后一列，则不需要绘制右边
        else if (isLastColumn(parent, itemPosition, spanCount, total)) {
            outRect.set(0, 0,
                    0,
                    divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0,
                    divider.getIntrinsicWidth(),
                    divider.getIntrinsicHeight());
        }

    }


}
