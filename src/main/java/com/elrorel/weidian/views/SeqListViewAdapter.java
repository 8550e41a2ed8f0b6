/*
 * Shows string maps as newly inflated rows of four text fields filled from orderCode, time, ig and
 * nc. The nc field is filled only when its value is neither empty nor 0; otherwise it keeps
 * whatever text the layout gives it.
 */
package com.elrorel.weidian.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrorel.weidian.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SeqListViewAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, String>> list;
    private Activity context;

    public SeqListViewAdapter(ArrayList<HashMap<String, String>> list, Activity context){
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

        // A fresh view per row means an nc skipped here cannot show a value left by a previously
        // bound row.
        final View itemView = context.getLayoutInflater().inflate(R.layout.seq_listview,null);
        TextView tvCode = (TextView) itemView.findViewById(R.id.tv_seq_list_code);
        TextView tvTime = (TextView) itemView.findViewById(R.id.tv_seq_list_time);
        TextView tvSum = (TextView) itemView.findViewById(R.id.tv_seq_list_sum);
        TextView tvNc = (TextView) itemView.findViewById(R.id.tv_seq_list_nc);

        // Values are shown as stored, with no parsing or formatting.
        tvCode.setText(list.get(position).get("orderCode"));
        tvTime.setText(list.get(position).get("time"));
        tvSum.setText(list.get(position).get("ig"));
        // nc must be present, since equals is called on it; a null value throws a
        // NullPointerException.
        String nc = list.get(position).get("nc");
        if (!nc.equals("") && !nc.equals("0")){
            tvNc.setText(nc);
        }

        return itemView;
    }
}
