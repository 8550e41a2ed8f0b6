/*
 * A ListView that measures tall enough to hold every row instead of the height its parent offers.
 */
package com.elrorel.weidian.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewFullHeight extends ListView {

    public ListViewFullHeight(Context context) {
        super(context);
    }

    public ListViewFullHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ListViewFullHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming height spec is dropped; Integer.MAX_VALUE >> 2 keeps the size clear of the
        // top two bits a MeasureSpec uses for its mode, and AT_MOST with that bound lets ListView
        // add up every child's height.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
