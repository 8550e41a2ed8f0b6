// Stand-in for ViewPagerIndicator's TabPageIndicator, whose published build needs the old support
// ViewPager. Written from OrderActivity's use: one TextView tab per page inside child 0.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs for a ViewPager. Child 0 is a horizontal LinearLayout holding one TextView per
 * page, in page order, so callers may read or retitle the tabs. Tabs share the width equally.
 * The selected tab is bold and blue with a blue underline; the others are plain on white.
 */
public class TabPageIndicator extends HorizontalScrollView {

    private static final int COLOR_SELECTED = Color.parseColor("#1BA1E2");
    private static final int COLOR_NORMAL_TEXT = Color.parseColor("#666666");
    private static final int COLOR_BACKGROUND = Color.parseColor("#ffffff");

    private final LinearLayout tabLayout;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    // Listens to the pager: marks the tab, then forwards to the caller's listener.
    private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (listener != null) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
            if (listener != null) {
                listener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (listener != null) {
                listener.onPageScrollStateChanged(state);
            }
        }
    };

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches child 0 to the full width, so the weighted tabs split it equally.
        setFillViewport(true);
        setBackgroundColor(COLOR_BACKGROUND);

        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Builds one tab per page of the pager's adapter and follows the pager from now on. */
    public void setViewPager(ViewPager pager) {
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("ViewPager has no adapter");
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pagerListener);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(pagerListener);

        tabLayout.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            CharSequence title = adapter.getPageTitle(i);
            tabLayout.addView(newTab(i, title == null ? "" : title),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        selectTab(viewPager.getCurrentItem());
        requestLayout();
    }

    /** The pager's page events are passed on to this listener. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private TextView newTab(final int index, CharSequence title) {
        Context context = getContext();
        TabView tab = new TabView(context);
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padH = dp(12);
        int padV = dp(10);
        tab.setPadding(padH, padV, padH, padV);
        tab.setBackgroundColor(COLOR_BACKGROUND);
        tab.setClickable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager != null) {
                    viewPager.setCurrentItem(index);
                }
            }
        });
        markTab(tab, false);
        return tab;
    }

    private void selectTab(int index) {
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            markTab((TextView) tabLayout.getChildAt(i), i == index);
        }
        // Keeps the selected tab in view when the tabs are wider than the screen.
        if (index >= 0 && index < tabLayout.getChildCount()) {
            final View tab = tabLayout.getChildAt(index);
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
    }

    private static void markTab(TextView tab, boolean selected) {
        tab.setSelected(selected);
        tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        tab.setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL_TEXT);
        tab.invalidate();
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    /** A tab that draws a coloured underline while it is selected. */
    private static class TabView extends TextView {
        private final Paint linePaint = new Paint();
        private final float lineHeight;

        TabView(Context context) {
            super(context);
            linePaint.setColor(COLOR_SELECTED);
            linePaint.setStyle(Paint.Style.FILL);
            lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                    context.getResources().getDisplayMetrics());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (isSelected()) {
                // TextView draws in scrolled coordinates; a single-line tab may scroll its text.
                float left = getScrollX();
                float bottom = getScrollY() + getHeight();
                canvas.drawRect(left, bottom - lineHeight, left + getWidth(), bottom, linePaint);
            }
        }
    }
}
