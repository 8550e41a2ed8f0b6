/*
 * A ListView whose height can be capped through setMaxHeight; until that is called the cap is
 * Integer.MAX_VALUE, which leaves the parent's size as the only limit.
 */
package com.elrorel.weidian.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewMaxHeight extends ListView {

    private int maxHeight = Integer.MAX_VALUE;

    public ListViewMaxHeight(Context context) {
        super(context);
    }

    public ListViewMaxHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewMaxHeight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes effect at the next measure pass; this method does not request a layout itself.
     */
    public void setMaxHeight(int maxHeight){
        this.maxHeight = maxHeight;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's mode is replaced by AT_MOST, so even an exact height becomes an upper
        // bound: a 900px offer with a 600px cap lets the list be at most 600px, and shorter if its
        // rows need less.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        height = Math.min(height, maxHeight);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
