/*
 * Renders order lines from string maps as newly inflated rows with item name, unit price followed
 * by 元, amount prefixed by x, and remark. itemStatus 3 or 4 strikes the name through and greys the
 * row, and the youhui view shows when cookingTime is 2 and the adapter was built with showYouhui
 * true. For lines with itemStatus 0 a tap on the amount area reaches the ListItemClickCallBack
 * with the row view, position, that area's id and the row map.
 */
package com.elrorel.weidian.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrorel.weidian.R;
import com.elrorel.weidian.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderListViewAdapter extends BaseAdapter {

    /**
     * Each map must hold itemStatus, cookingTime, price and amount: equals is called on the first
     * two and the last two are parsed as doubles, so a missing key throws.
     */
    private ArrayList<HashMap<String, String>> list;
    private Activity context;
    private ListItemClickCallBack callback = null;
    /**
     * Set once at construction; changing it needs a new adapter.
     */
    private boolean showYouhui;

    public OrderListViewAdapter(ArrayList<HashMap<String, String>> list, Activity context,
                                ListItemClickCallBack callback, boolean showYouhui){
        this.list = list;
        this.context = context;
        this.callback = callback;
        this.showYouhui = showYouhui;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is not reused, so paint flags and colours set for one row cannot leak into
        // another.
        final View itemView = context.getLayoutInflater().inflate(R.layout.order_listview,null);
        TextView tvItemName = (TextView) itemView.findViewById(R.id.tv_order_list_itemName);
        TextView tvPrice = (TextView) itemView.findViewById(R.id.tv_order_list_price);
        TextView tvRemark = (TextView) itemView.findViewById(R.id.tv_order_list_remark);
        TextView tvYouhui = (TextView) itemView.findViewById(R.id.tv_order_list_youhui);
        TextView tvAmount = (TextView) itemView.findViewById(R.id.tv_order_list_amount);

        String seqId = list.get(position).get("seqId");

        // The default background; status 3 and 4 override it below.
        itemView.setBackgroundColor(Color.parseColor("#ffffff"));

        tvItemName.setText(list.get(position).get("itemName"));

        // Statuses 3 and 4 look the same: the strike-through flag is OR-ed into the existing paint
        // flags, name, price and amount are greyed, and the remark keeps its colour.
        if (list.get(position).get("itemStatus").equals("3") ||
                list.get(position).get("itemStatus").equals("4")) {
            tvItemName.setPaintFlags(tvItemName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tvItemName.setTextColor(Color.parseColor("#cccccc"));
            tvPrice.setTextColor(Color.parseColor("#cccccc"));
            tvAmount.setTextColor(Color.parseColor("#cccccc"));
            itemView.setBackgroundColor(Color.parseColor("#eeeeee"));
        }

        // cookingTime is compared first, so the key must be present even when showYouhui is false.
        if (list.get(position).get("cookingTime").equals("2") && showYouhui){
            tvYouhui.setVisibility(View.VISIBLE);
        }else{
            tvYouhui.setVisibility(View.GONE);
        }

        // Price "8" shows as fixNumberToString(8.0) plus 元, and amount "2" as x plus
        // fixNumberToString(2.0).
        tvPrice.setText(Util.fixNumberToString(Double.valueOf(list.get(position).get("price"))) + "元");
        tvAmount.setText("x" + Util.fixNumberToString(Double.valueOf(list.get(position).get("amount"))));
        tvRemark.setText(list.get(position).get("remark"));

        // Only a line still being chosen (status 0) has its amount edited by a tap.
        if (list.get(position).get("itemStatus").equals("0")) {
            final View amountView = itemView.findViewById(R.id.view_order_list_amount);
            // position is copied into a final local so the anonymous listener can capture it.
            final int row = position;
            amountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // list.get(row) is read at tap time, so the callback gets whatever map now
                    // sits at that index.
                    callback.onClick(v, itemView, row, amountView.getId(), list.get(row));
                }
            });
        }

        return itemView;
    }
}
