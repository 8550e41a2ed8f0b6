/*
 * A tile view inflates its own layout and fills six text slots with strings, sizes and colors that
 * callers pass per slot. Every constructor runs initView, so the slot references exist before any
 * setter is called. setActive switches the background drawable and the main text colors between
 * two fixed schemes, and shows or hides the tvBL2 slot. msg is stored and returned as given; the
 * view itself never reads it.
 */
package com.elrorel.weidian.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrorel.weidian.R;
import com.elrorel.weidian.util.Util;

public class TileView extends RelativeLayout {

    private RelativeLayout rl;
    private TextView tvTL;
    private TextView tvTL2;
    private TextView tvTR;
    private TextView tvBL;
    private TextView tvBL2;
    private TextView tvBR;
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setReverse(boolean reverse) {
    }

    public TileView(Context context) {
        super(context);
        initView(context);
    }

    public TileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public TileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void initView(Context context) {

        // attachToRoot is true, so the inflated children are added to this tile, and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.tileview, this, true);

        tvTL = (TextView) findViewById(R.id.tv_tl);
        tvTL2 = (TextView) findViewById(R.id.tv_tl2);
        tvTR = (TextView) findViewById(R.id.tv_tr);
        tvBL = (TextView) findViewById(R.id.tv_bl);
        tvBL2 = (TextView) findViewById(R.id.tv_bl2);
        tvBR = (TextView) findViewById(R.id.tv_br);

        // At init only tvBL gets Util.font; tvBL2 gets it each time setActive(false) runs.
        tvBL.setTypeface(Util.font);

        rl = (RelativeLayout) findViewById(R.id.tile_rl);
    }

    /**
     * topLeft2 must not be null, because length() is called on it. A value of "12" shows as "￥12",
     * while "" stays empty, so no lone currency sign appears.
     */
    public void setText(String topLeft, String topLeft2, String topRight, String bottomLeft, String bottomRight) {
        tvTL.setText(topLeft);
        if(topLeft2.length() > 0) {
            tvTL2.setText("￥" + topLeft2);
        } else {
            tvTL2.setText(topLeft2);
        }
        tvBL.setText(bottomLeft);
        tvTR.setText(topRight);
        tvBR.setText(bottomRight);
    }

    /**
     * Active paints the five main slots #6badf6 and hides tvBL2 with GONE, so it takes no space;
     * inactive paints them white and shows it. tvBL2's color is left unchanged, so it keeps what
     * setTextColor last gave it.
     */
    public void setActive(boolean active) {
        if (active) {
            rl.setBackgroundResource(R.drawable.theme_tile);
            tvTL.setTextColor(Color.parseColor("#6badf6"));
            tvTL2.setTextColor(Color.parseColor("#6badf6"));
            tvTR.setTextColor(Color.parseColor("#6badf6"));
            tvBL.setTextColor(Color.parseColor("#6badf6"));
            tvBR.setTextColor(Color.parseColor("#6badf6"));

            tvBL2.setVisibility(GONE);
        } else {
            rl.setBackgroundResource(R.drawable.theme_tile_not_active);
            tvTL.setTextColor(Color.parseColor("#ffffff"));
            tvTL2.setTextColor(Color.parseColor("#ffffff"));
            tvTR.setTextColor(Color.parseColor("#ffffff"));
            tvBL.setTextColor(Color.parseColor("#ffffff"));
            tvBR.setTextColor(Color.parseColor("#ffffff"));

            tvBL2.setTypeface(Util.font);
            tvBL2.setVisibility(VISIBLE);
        }
    }

    /**
     * Sizes are read as dip, not pixels; tvBL2 keeps its layout size.
     */
    public void setTextSize(int topLeft, int topLeft2, int topRight, int bottomLeft, int bottomRight) {
        tvTL.setTextSize(TypedValue.COMPLEX_UNIT_DIP, topLeft);
        tvTL2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, topLeft2);
        tvTR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, topRight);
        tvBL.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bottomLeft);
        tvBR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bottomRight);
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a string it can't parse. bottomLeft
     * colors both tvBL and tvBL2, and a later setActive call overwrites the five main colors.
     */
    public void setTextColor(String topLeft, String topLeft2, String topRight, String bottomLeft, String bottomRight) {
        tvTL.setTextColor(Color.parseColor(topLeft));
        tvTL2.setTextColor(Color.parseColor(topLeft2));
        tvTR.setTextColor(Color.parseColor(topRight));
        tvBL.setTextColor(Color.parseColor(bottomLeft));
        tvBL2.setTextColor(Color.parseColor(bottomLeft));
        tvBR.setTextColor(Color.parseColor(bottomRight));
    }
}
