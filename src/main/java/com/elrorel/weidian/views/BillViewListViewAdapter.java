/*
 * Shows bill lines from string maps holding name, price and amount, each as a newly inflated row
 * with alternating background colours. For each row it parses price and amount as doubles, formats
 * both and their product through Util.fixNumberToString, and writes the results into the row's
 * text views.
 */
package com.elrorel.weidian.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrorel.weidian.R;
import com.elrorel.weidian.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class BillViewListViewAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, String>> list;
    private Activity context;
    private SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");

    public BillViewListViewAdapter(ArrayList<HashMap<String, String>> list, Activity context) {
        this.list = list;
        this.context = context;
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

        // Each map needs numeric price and amount strings; a missing key or non-numeric text makes
        // Double.parseDouble throw while the row binds.
        final HashMap<String, String> map = this.list.get(position);
        final View itemView = context.getLayoutInflater().inflate(R.layout.billview_listview, null);

        TextView tvName = itemView.findViewById(R.id.tv_lv_bv_name);
        TextView tvTotal = itemView.findViewById(R.id.tv_lv_bv_total);
        TextView tvPrice = itemView.findViewById(R.id.tv_lv_bv_price);
        TextView tvAmount = itemView.findViewById(R.id.tv_lv_bv_amount);
        LinearLayout llBillView = itemView.findViewById(R.id.ll_lv_bv);

        tvName.setText(map.get("name"));
        // The total is derived here, not stored: amount 3 and price 2.5 give 7.5 before
        // formatting.
        tvTotal.setText(Util.fixNumberToString(Double.parseDouble(map.get("amount"))
                * Double.parseDouble(map.get("price"))));
        tvPrice.setText(Util.fixNumberToString(Double.parseDouble(map.get("price"))));
        tvAmount.setText(Util.fixNumberToString(Double.parseDouble(map.get("amount"))));

        // Odd positions take one colour and even positions the other, so neighbouring rows differ;
        // position 0 goes to the else branch.
        if (position % 2 == 1){
            llBillView.setBackgroundColor(Color.parseColor("#eeeeee"));
        }else{
            llBillView.setBackgroundColor(Color.parseColor("#dddddd"));
        }

        return itemView;
    }
}
