/*
 * Hands a tap inside a list row back to the adapter's owner with the row's map.
 */
package com.elrorel.weidian.views;

import android.view.View;

import java.util.HashMap;

public interface ListItemClickCallBack {
    public void onClick(View v,
                        View item, int position, int viewId,
                        HashMap<String, String> map);
}
