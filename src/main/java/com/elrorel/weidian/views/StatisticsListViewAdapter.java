/*
 * Turns string maps into rows showing a time, table name, real total, pay type and user, plus an
 * optional second line. time is read as epoch milliseconds and shown as HH:mm, and rows whose date
 * differs from the device's current date switch to a muted text colour. payway picks an entry from
 * Util.getPayTypeArray(), and backgrounds alternate by position, with the second line matching its
 * row.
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
import java.util.Date;
import java.util.HashMap;

public class StatisticsListViewAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, String>> list;
    private Activity context;
    /**
     * Formats in the default time zone and locale, so the HH:mm shown follows device settings.
     */
    private SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");

    public StatisticsListViewAdapter(ArrayList<HashMap<String, String>> list, Activity context) {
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

        final HashMap<String, String> map = this.list.get(position);
        final View itemView = context.getLayoutInflater().inflate(R.layout.statistics_listview, null);

        TextView tvTime = itemView.findViewById(R.id.tv_lv_st_time);
        TextView tvTotal = itemView.findViewById(R.id.tv_lv_st_total);
        TextView tvRealTotal = itemView.findViewById(R.id.tv_lv_st_realtotal);
        TextView tvPayway = itemView.findViewById(R.id.tv_lv_st_payway);
        TextView tvUser = itemView.findViewById(R.id.tv_lv_st_user);
        TextView tvArrow = itemView.findViewById(R.id.tv_lv_st_arrow);
        LinearLayout llStatistics = itemView.findViewById(R.id.ll_lv_st);
        TextView tvStAddr = itemView.findViewById(R.id.tv_lv_st_addr);

        // A missing or non-numeric time throws NumberFormatException while the row binds.
        long time = Long.parseLong(map.get("time"));
        Date date = new Date(time);
        tvTime.setText(sdfTime.format(date));
        // Every field starts in one colour; the branch below overrides it for rows from other
        // days.
        tvTime.setTextColor(Color.parseColor("#6badf6"));
        tvTotal.setTextColor(Color.parseColor("#6badf6"));
        tvRealTotal.setTextColor(Color.parseColor("#6badf6"));
        tvPayway.setTextColor(Color.parseColor("#6badf6"));
        tvUser.setTextColor(Color.parseColor("#6badf6"));
        tvArrow.setTextColor(Color.parseColor("#6badf6"));

        // Rows from a day other than today turn grey, including the address line, which
        // otherwise keeps its layout colour.
        Date now = new Date();
        // Day of month, month and year come from the deprecated Date getters in the default time
        // zone, so 23:59 yesterday and 00:01 today differ in day and take the muted colour.
        if (date.getDate() != now.getDate() || date.getMonth() != now.getMonth() || date.getYear() != now.getYear()){
            tvTime.setTextColor(Color.parseColor("#aaaaaa"));
            tvTotal.setTextColor(Color.parseColor("#aaaaaa"));
            tvRealTotal.setTextColor(Color.parseColor("#aaaaaa"));
            tvPayway.setTextColor(Color.parseColor("#aaaaaa"));
            tvUser.setTextColor(Color.parseColor("#aaaaaa"));
            tvArrow.setTextColor(Color.parseColor("#aaaaaa"));
            tvStAddr.setTextColor(Color.parseColor("#aaaaaa"));
        }

        // The view named tvTotal shows tablename, while realtotal is parsed as a double and
        // formatted into tvRealTotal.
        tvTotal.setText(map.get("tablename"));
        tvRealTotal.setText(Util.fixNumberToString(Double.parseDouble(map.get("realtotal"))));
        // payway is parsed as an int and used as a position: "2" shows entry 2 of
        // Util.getPayTypeArray(), and a missing or non-numeric value throws.
        tvPayway.setText(Util.getPayTypeArray().get(Integer.parseInt(map.get("payway"))));
        tvUser.setText(map.get("user"));
        tvArrow.setTypeface(Util.font);

        // secondLine must be present; empty hides the address line, any other value is shown.
        if (map.get("secondLine").equals("")){
            tvStAddr.setVisibility(View.GONE);
        }else{
            tvStAddr.setText(map.get("secondLine"));
            tvStAddr.setVisibility(View.VISIBLE);
        }

        // The address line takes the row's background so the two read as one row; odd positions
        // get one shade, even ones including 0 the other.
        if (position % 2 == 1){
            llStatistics.setBackgroundColor(Color.parseColor("#eeeeee"));
            tvStAddr.setBackgroundColor(Color.parseColor("#eeeeee"));
        }else{
            llStatistics.setBackgroundColor(Color.parseColor("#dddddd"));
            tvStAddr.setBackgroundColor(Color.parseColor("#dddddd"));
        }

        return itemView;
    }
}
