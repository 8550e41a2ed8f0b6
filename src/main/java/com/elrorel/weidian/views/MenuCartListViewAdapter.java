/*
 * Binds a cart, held as a map of OrderItemEx values, to rows showing name, line total, amount and
 * remark, with plus and minus buttons. The buttons do not edit the cart map: each writes the new
 * amount into the row's text and posts a new OrderItemEx carrying it as Message.obj to the Handler
 * supplied by the owner. A timestamp shared by all rows drops any plus or minus tap that comes
 * within 200 ms of the last accepted one, and plus stops at the item's stock when the item is
 * found in Util.getItemList().
 */
package com.elrorel.weidian.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrorel.weidian.R;
import com.elrorel.weidian.entity.ItemEx;
import com.elrorel.weidian.entity.OrderItemEx;
import com.elrorel.weidian.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class MenuCartListViewAdapter extends BaseAdapter {

    /**
     * Row order is the map's iteration order, recomputed on every getView, so a position maps to
     * an item only for the map's current contents.
     */
    private HashMap<String, OrderItemEx> list;
    private Activity context;
    /**
     * Copied into every OrderItemEx that sendOrderItem posts.
     */
    private String orderId;

    private boolean watchTextFlag = true;
    private boolean amountFocusFlag = true;

    private boolean modified = false;

    private AlertDialog amountDialog = null;
    private AlertDialog guigeDialog = null;

    /**
     * Receives every amount change; it must be non-null before a button is tapped.
     */
    private Handler handler = null;

    private HashSet<String> showZeroSet = null;

    /**
     * Shared by both buttons on every row, so a plus on one row followed within 200 ms by a minus
     * on another is also dropped.
     */
    private long btnPlusMinusTime = 0;

    public MenuCartListViewAdapter(String orderId, HashMap<String, OrderItemEx> list, Activity context,
                                   Handler handler, HashSet<String> showZeroSet) {
        this.orderId = orderId;
        this.list = list;
        this.context = context;
        this.handler = handler;
        this.showZeroSet = showZeroSet;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused; texts, remark visibility and listeners are all set again
        // below, so nothing from the row it showed before survives.
        if (convertView==null){
            convertView = context.getLayoutInflater().inflate(R.layout.menu_cart_item, null);
        }

        final TextView tvItemName= (TextView) convertView.findViewById(R.id.tv_itemName);
        final TextView tvItemPrice = (TextView) convertView.findViewById(R.id.tv_itemPrice);
        final TextView tvMinus = (TextView) convertView.findViewById(R.id.btn_minus);
        final TextView tvAmount = (TextView) convertView.findViewById(R.id.tv_amount);
        final TextView tvPlus = (TextView) convertView.findViewById(R.id.btn_plus);
        final LinearLayout llMenuCartItem = (LinearLayout) convertView.findViewById(R.id.ll_menu_cart_item);
        final TextView tvCartRemark = (TextView) convertView.findViewById(R.id.tv_cart_remark);

        tvPlus.setTypeface(Util.getFont());
        tvMinus.setTypeface(Util.getFont());

        // Values are copied into a list on each call to turn a position into an item; position
        // must be below the map's size or get throws IndexOutOfBoundsException.
        ArrayList<Object> tempList = new ArrayList<Object>();
        for (Map.Entry<String, OrderItemEx> entry : list.entrySet()) {
            tempList.add(entry.getValue());
        }

        final OrderItemEx cartItem = (OrderItemEx) tempList.get(position);
        tvItemName.setText(cartItem.getItemName());
        // Line total is price times amount: price 12.5 and amount 2 give 25.0 before formatting.
        tvItemPrice.setText(Util.fixNumberToString(cartItem.getPrice() * cartItem.getAmount()));
        tvAmount.setText(Util.fixNumberToString(cartItem.getAmount()));

        // A null or empty remark hides the remark line; any other text is shown.
        if (cartItem.getItemRemark() == null || cartItem.getItemRemark().equals("")){
            tvCartRemark.setVisibility(View.GONE);
        }else{
            tvCartRemark.setText(cartItem.getItemRemark());
            tvCartRemark.setVisibility(View.VISIBLE);
        }

        // Reset on every bind, since the view may be a recycled one.
        tvPlus.setVisibility(View.VISIBLE);
        tvAmount.setVisibility(View.VISIBLE);
        tvMinus.setVisibility(View.VISIBLE);

        tvMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap less than 200 ms after the last accepted one is logged through
                // Util.sendLogToServer and ignored; only accepted taps move the timestamp forward.
                long now = System.currentTimeMillis();
                if (now - btnPlusMinusTime < 200L){
                    Util.sendLogToServer("menu cart - click , time : " + (System.currentTimeMillis() - btnPlusMinusTime));
                    return;
                }
                btnPlusMinusTime = now;
                String amount = tvAmount.getText().toString();
                // Util.countXiaoshuwei on the displayed text picks the step: a result of 1 gives
                // 0.1, 2 gives 0.01, anything else 1. With a result of 1 and text 2.5, minus gives
                // 2.4.
                int xiaoshuwei = Util.countXiaoshuwei(amount);
                double step = 1.0d;
                if (xiaoshuwei == 1) {
                    step = 0.1d;
                } else if (xiaoshuwei == 2) {
                    step = 0.01d;
                }
                double number = Double.valueOf(amount);
                // At exactly zero the tap does nothing.
                if (number != 0.0) {
                    double minusNumber = number - step;
                    // The row text changes at once, so the next tap reads the new amount even
                    // before the owner handles the message.
                    tvAmount.setText(Util.fixNumberToString(minusNumber));
                    sendOrderItem(cartItem, minusNumber);
                }
            }
        });

        tvPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                if (now - btnPlusMinusTime < 200L){
                    Util.sendLogToServer("menu cart - click , time : " + (System.currentTimeMillis() - btnPlusMinusTime));
                    return;
                }
                btnPlusMinusTime = now;

                // Same debounce and step rule as minus; the amount is read from the row's text,
                // not from cartItem.
                String amount = tvAmount.getText().toString();
                int xiaoshuwei = Util.countXiaoshuwei(amount);
                double step = 1.0d;
                if (xiaoshuwei == 1) {
                    step = 0.1d;
                } else if (xiaoshuwei == 2) {
                    step = 0.01d;
                }
                double number = Double.valueOf(amount);

                // -100 means the item was not found, so no stock limit applies
                double stock = -100;
                // Linear search matching an item's seqId to this cart line's itemId; the first
                // match supplies the stock.
                for (ItemEx item : Util.getItemList()) {
                    if (item.getSeqId().equals(cartItem.getItemId())){
                        stock = item.getStock();
                        break;
                    }
                }
                // With stock 5 and amount 4.5, step 1 gives 5.5 and the tap is dropped, while step
                // 0.1 gives 4.6 and passes; reaching the stock exactly is allowed. A dropped tap
                // has already set the timestamp, so it still blocks the next 200 ms.
                if (stock != -100){
                    if (number + step > stock){
                        return;
                    }
                }

                double plusNumber = number + step;
                tvAmount.setText(Util.fixNumberToString(plusNumber));
                sendOrderItem(cartItem, plusNumber);
            }
        });

        return convertView;
    }

    /**
     * Builds a new OrderItemEx instead of editing cartItem, copying its item id, name, price,
     * remark, category, unit and cookingTime, and sends it in a plain Message whose what is 0.
     */
    private void sendOrderItem(OrderItemEx cartItem, double amount) {
        OrderItemEx orderItem = new OrderItemEx();
        orderItem.setItemId(cartItem.getItemId());
        orderItem.setItemName(cartItem.getItemName());
        // The stored amount is Util.fixNumber's result, while the row shows
        // Util.fixNumberToString's, both from the same double.
        orderItem.setAmount(Util.fixNumber(amount));
        orderItem.setPrice(cartItem.getPrice());
        orderItem.setOrderId(orderId);
        // seqId is the current time in milliseconds as a string, not the cart line's own seqId.
        orderItem.setSeqId(new Date().getTime() + "");
        orderItem.setItemRemark(cartItem.getItemRemark());
        orderItem.setCategoryName(cartItem.getCategoryName());
        orderItem.setUnitName(cartItem.getUnitName());
        orderItem.setCookingTime(cartItem.getCookingTime());
        // sendMessage queues the item for the handler's thread; the click returns before it is
        // handled.
        Message message = new Message();
        message.obj = orderItem;
        handler.sendMessage(message);
    }
}
