/*
 * Feeds a pager with ready-made page views: each page's key object is the View itself, added to
 * the container in instantiateItem and removed in destroyItem, with the title read from a parallel
 * list at the same index.
 */
package com.elrorel.weidian.views;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class OrderPagerAdapter extends PagerAdapter {

    private List<View> viewList = null;
    private List<String> titleList = null;

    /**
     * titleList needs an entry for each index of viewList whose title is asked for.
     */
    public OrderPagerAdapter(List<View> viewList, List<String> titleList) {
        this.viewList = viewList;
        this.titleList = titleList;
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem returns the page View as its key.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes by position from viewList rather than the passed object, so the list must keep
        // its order while pages are attached.
        container.removeView(viewList.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(viewList.get(position));
        return viewList.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleList.get(position);
    }
}
