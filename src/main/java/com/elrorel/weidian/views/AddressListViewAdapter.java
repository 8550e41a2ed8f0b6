/*
 * Backs a list of address rows, each a string map read by the keys name, phone and address, and
 * inflates a new row view for every position asked for. A tap on a row's delete text goes to the
 * ListItemClickCallBack given at construction, with the row view, its position, the delete view's
 * id and the row's map, so the owner decides what removal means.
 */
package com.elrorel.weidian.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrorel.weidian.R;
import com.elrorel.weidian.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class AddressListViewAdapter extends BaseAdapter {
    /**
     * Stored by reference, so getCount follows the caller's list as it grows or shrinks.
     */
    private ArrayList<HashMap<String, String>> list;
    private Activity context;
    /**
     * Called directly from the delete listener, so it must be non-null once a delete view can be
     * tapped.
     */
    private ListItemClickCallBack callback = null;

    public AddressListViewAdapter(ArrayList<HashMap<String, String>> list,
                                  Activity context,
                                  ListItemClickCallBack callback) {
        this.list = list;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the map, so code that needs the row data reads
        // the list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so nothing from an earlier binding carries over to this row.
        final View itemView = context.getLayoutInflater().inflate(R.layout.address_listview, null);
        TextView tvAddressName = (TextView) itemView.findViewById(R.id.tv_address_name);
        TextView tvAddressPhone = (TextView) itemView.findViewById(R.id.tv_address_phone);
        TextView tvAddressAddress = (TextView) itemView.findViewById(R.id.tv_address_address);
        final TextView tvAddressDelete = (TextView) itemView.findViewById(R.id.tv_address_delete);

        tvAddressDelete.setTypeface(Util.getFont());

        String seqId = list.get(position).get("seqId");

        // Used for the three text fields; a missing key gives a null value.
        final HashMap<String, String> map = this.list.get(position);

        tvAddressName.setText(map.get("name"));
        tvAddressPhone.setText(map.get("phone"));
        tvAddressAddress.setText(map.get("address"));
        String id = map.get("id");

        // position and itemView are final captures, so each listener reports the row it was bound
        // with.
        tvAddressDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete view's id is passed as viewId so the callback can tell which
                // control fired. The map is read from the list when the click happens, not when
                // the row was bound.
                callback.onClick(v, itemView, position, tvAddressDelete.getId(), list.get(position));
            }
        });

        return itemView;
    }
}
