/*
 * Binds each menu row from a list of string maps (keys "itemName", "itemPrice", "amount", "stock",
 * "seqId", "englishName", "itemRemark", "categoryId", "tagId", "unitId") and turns every quantity
 * change into an OrderItemEx posted as Message.obj to the supplied Handler. A row's amount can
 * change in three ways: the plus/minus buttons, a keypad dialog that edits either the amount or
 * the line total, or, for items whose parsed "englishName" JSON yields a spec list per
 * Util.isGuige, a dialog with one counter per spec. Remaining stock is computed the same way in
 * each place: the map's stock minus the amounts of status-0 lines in Util.orderItemList with the
 * current orderId and the row's seqId. The adapter never writes the new amount back into the map,
 * so a row shows the posted amount only after the map changes elsewhere and the row is rebound.
 * The keypad state fields are shared by whichever dialog is open and are reset just before each
 * dialog is shown.
 */
package com.elrorel.weidian.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrorel.weidian.R;
import com.elrorel.weidian.entity.CategoryEx;
import com.elrorel.weidian.entity.EnglishNameEx;
import com.elrorel.weidian.entity.OrderItemEx;
import com.elrorel.weidian.entity.TagEx;
import com.elrorel.weidian.entity.UnitEx;
import com.elrorel.weidian.util.Util;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Adapter whose rows are bound from the maps in list. getView reads each map's values fresh on
 * every bind, and its click listeners capture the map and row views, not copies of the values.
 */
public class MenuListViewAdapter extends BaseAdapter {
    
    /**
     * Row data in display order; the constructor stores the caller's list reference, so later
     * changes the caller makes to that same list are seen by getCount and getView.
     */
    private ArrayList<HashMap<String, String>> list;
    private Activity context;
    private Handler handler;
    /**
     * Order the rows belong to: used to pick lines out of Util.orderItemList when working out
     * remaining stock and stamped on every OrderItemEx sent. Listeners read this field at click
     * time, not at bind time.
     */
    private String orderId;
    private boolean watchTextFlag = true;
    /**
     * Keypad target in the amount dialog: true means digits edit the amount and the total is
     * derived from it, false means digits edit the total and the amount is derived.
     */
    private boolean amountFocusFlag = true;
    /**
     * Whether the focused keypad field has been typed into since the dialog opened or was last
     * reset to its original value. While false, the next digit replaces the shown value instead of
     * being appended.
     */
    private boolean modified = false;
    /**
     * Most recently shown amount dialog, passed to Util.setDialogCloseAble with false on the
     * rejecting paths and true on accept and cancel.
     */
    private AlertDialog amountDialog = null;
    private AlertDialog guigeDialog = null;
    /**
     * Time in milliseconds of the last accepted plus or minus tap. One field serves every row, so
     * taps on two different rows within 200 ms also count as repeats.
     */
    private long btnPlusMinusTime = 0;
    private HashSet<String> showZeroSet;
    
    /**
     * Stores its arguments as given. orderId may be replaced later with setOrderId, and handler
     * receives one Message per order line produced by any row.
     */
    public MenuListViewAdapter(String orderId, ArrayList<HashMap<String, String>> list, Activity context, Handler handler, HashSet<String> showZeroSet) {
        this.orderId = orderId;
        this.list = list;
        this.context = context;
        this.handler = handler;
        this.showZeroSet = showZeroSet;
    }
    
    /**
     * Takes effect for click handling at once, because the listeners read the field. Stock text
     * already on screen keeps the value computed at its last bind until the row is bound again.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
    
    /**
     * 获取listview item个数
     */
    @Override
    public int getCount() {
        return list.size();
    }
    
    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer rather than the row's map; callers that need
        // the data must index list themselves.
        return position;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * 设置listview内容
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row view when one is given, so every visibility and text set below has
        // to be set explicitly on each bind, or values from the previous item would show through.
        View view = convertView;
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.menu_search_result, null);
        }
        final TextView tv_itemName = (TextView) view.findViewById(R.id.tv_itemName);
        final TextView tv_itemPrice = (TextView) view.findViewById(R.id.tv_itemPrice);
        final TextView btn_minus = (TextView) view.findViewById(R.id.btn_minus);
        final TextView tv_amount = (TextView) view.findViewById(R.id.tv_amount);
        final TextView tv_guige = (TextView) view.findViewById(R.id.tv_guige);
        final TextView btn_plus = (TextView) view.findViewById(R.id.btn_plus);
        final TextView btn_amount_dialog = (TextView) view.findViewById(R.id.btn_amount_dialog);
        final TextView tv_sheng = (TextView) view.findViewById(R.id.tv_sheng);
        final TextView tv_stock = (TextView) view.findViewById(R.id.tv_stock);
        final RelativeLayout rl_menu_item = (RelativeLayout) view.findViewById(R.id.rl_menu_item);
        // The three button glyphs are drawn in the font from Util.getFont(), applied again on
        // every bind, including reused views.
        btn_plus.setTypeface(Util.getFont());
        btn_minus.setTypeface(Util.getFont());
        btn_amount_dialog.setTypeface(Util.getFont());
        // Captured as final so the listeners created below act on this row's map even after the
        // view is recycled for another position and given new listeners.
        final HashMap<String, String> itemMap = list.get(position);
        tv_itemName.setText((itemMap.get("itemName")));
        tv_itemPrice.setText(itemMap.get("itemPrice"));
        String am = "";
        if (itemMap.get("amount").indexOf(";") > -1) {
            // 规格菜品的数量按";"分隔，合计显示
            double sum = 0.0;
            // Splitting again on every pass gives the same parts. For an amount of "2;0;1.5" the
            // sum is 3.5, which Util.fixNumberToString then turns into the shown text.
            for (int i = 0 ; i < itemMap.get("amount").split(";").length ; i++) {
                sum += Double.valueOf(itemMap.get("amount").split(";")[i]);
            }
            am = Util.fixNumberToString(sum);
        } else {
            am = itemMap.get("amount");
        }
        final String amountStrFinal = am;
        tv_amount.setText(amountStrFinal);
        // Start every bind from the same visible state; the branches below then hide controls
        // according to amount, stock and spec status.
        btn_plus.setVisibility(View.VISIBLE);
        btn_amount_dialog.setVisibility(View.VISIBLE);
        tv_guige.setVisibility(View.VISIBLE);
        // Double.valueOf throws on non-numeric text, so "amount" must always parse. With a
        // positive amount the count and the minus button show and the keypad button goes away (the
        // count itself opens the keypad). With zero, the count and minus become INVISIBLE and keep
        // their space, so the row layout does not shift.
        if (Double.valueOf(amountStrFinal) > 0) {
            tv_amount.setVisibility(View.VISIBLE);
            btn_minus.setVisibility(View.VISIBLE);
            btn_amount_dialog.setVisibility(View.GONE);
        } else {
            tv_amount.setVisibility(View.INVISIBLE);
            btn_minus.setVisibility(View.INVISIBLE);
        }
        boolean foundGuiGe = false;
        // If the JSON in "englishName" fails to parse, the exception is printed and the row is
        // treated as a plain item with no specs.
        try {
            foundGuiGe = Util.isGuige(Util.om.readValue(itemMap.get("englishName"), EnglishNameEx.class).getGuige());
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        final boolean isGuige = foundGuiGe;
        // A stock of -100 marks an item with no stock limit. The shown code never reads the "-1"
        // text put into tv_stock for that case, because both stock labels are hidden.
        double stock = Double.parseDouble(itemMap.get("stock"));
        if (stock == -100) {//无限库存
            tv_stock.setText("-1");
            tv_stock.setVisibility(View.INVISIBLE);
            tv_sheng.setVisibility(View.INVISIBLE);
        } else {//有库存
            tv_stock.setVisibility(View.VISIBLE);
            tv_sheng.setVisibility(View.VISIBLE);
            // Only lines of the current order with item status 0 count. With a stock of 8 and one
            // such line of 8, the remainder is 0 and the row takes the else branch below.
            for (OrderItemEx o : Util.orderItemList) {
                if (o.getOrderId().equals(orderId) && o.getItemStatus() == 0 && o.getItemId().equals(itemMap.get("seqId"))) {
                    stock = stock - o.getAmount();//减去该单已点
                }
            }
            if (stock > 0) {//还有
                tv_sheng.setText("剩");
                tv_sheng.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                // Whole remainders of one digit are padded to two characters: 5 shows as "05",
                // while 12 and 2.5 are shown unchanged.
                tv_stock.setText(Util.fixNumberToString(stock).length() == 1 ? "0" + Util.fixNumberToString(stock) : Util.fixNumberToString(stock));
            } else {//售完
                tv_sheng.setText("售");
                tv_sheng.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                tv_stock.setText("完");
                btn_plus.setVisibility(View.INVISIBLE);
                btn_amount_dialog.setVisibility(View.INVISIBLE);
            }
        }
        // Spec items are changed only through the spec dialog. At zero only tv_guige stays
        // visible; once an amount exists the plus button becomes INVISIBLE so the columns stay
        // aligned, and the count remains as the way back in (see the amount listener below).
        if (isGuige) {
            if (Double.valueOf(amountStrFinal) == 0) {
                tv_amount.setVisibility(View.GONE);
                btn_minus.setVisibility(View.GONE);
                btn_plus.setVisibility(View.GONE);
                btn_amount_dialog.setVisibility(View.GONE);
            } else {
                tv_guige.setVisibility(View.GONE);//点过之后就不能再点规格选项选择框了
                btn_minus.setVisibility(View.GONE);
                btn_plus.setVisibility(View.INVISIBLE);
                btn_amount_dialog.setVisibility(View.GONE);
            }
        } else {
            tv_guige.setVisibility(View.GONE);
        }
        // Decreases the shown amount by one step and sends the resulting absolute amount, not the
        // difference. No stock check is needed because the amount only goes down.
        btn_minus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                //200毫秒之内不能重复点
                long time = System.currentTimeMillis();
                // Repeat taps inside the window are dropped and logged through
                // Util.sendLogToServer with the elapsed milliseconds. btnPlusMinusTime is updated
                // only when a tap is accepted.
                if (time - btnPlusMinusTime < 200) {
                    Util.sendLogToServer("menu result - click , time : " + (System.currentTimeMillis() - btnPlusMinusTime));
                    return;
                }
                btnPlusMinusTime = time;
                String amount = tv_amount.getText().toString();
                double step = 1.0D;
                // The step follows the number of decimal places Util.countXiaoshuwei reports for
                // the shown text: 0, 1 and 2 give 1, 0.1 and 0.01, and any other result keeps 1.0.
                // If it reports 1 for "2.5", the next amount is 2.4.
                switch (Util.countXiaoshuwei(amount)) {
                    case 0:
                        step = 1;
                        break;
                    case 1:
                        step = 0.1;
                        break;
                    case 2:
                        step = 0.01;
                        break;
                }
                double amountD = Double.valueOf(amount);
                // Zero is the only value where nothing happens; any other amount is reduced and
                // sent.
                if (amountD != 0) {
                    amountD = amountD - step;
                    tv_amount.setText(Util.fixNumberToString(amountD));
                    // The TextView is updated at once, while the map still holds the old amount;
                    // the next rebind shows whatever the map holds by then.
                    sendOrderItem(itemMap, amountD);
                }
            }
        });
        // Increases the shown amount by one step, within the remaining stock, and sends the new
        // absolute amount. It shares the 200 ms repeat window and the logging with the minus
        // button.
        btn_plus.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                long time = System.currentTimeMillis();
                if (time - btnPlusMinusTime < 200) {
                    Util.sendLogToServer("menu result + click , time : " + (System.currentTimeMillis() - btnPlusMinusTime));
                    return;
                }
                btnPlusMinusTime = time;
                // Spec status is parsed again at click time instead of using the value captured at
                // bind. Spec items, or a failed parse read as non-spec, decide whether the tap
                // does anything.
                boolean isGuigeItem = false;
                try {
                    isGuigeItem = Util.isGuige(Util.om.readValue(itemMap.get("englishName"), EnglishNameEx.class).getGuige());
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                if (isGuigeItem) {
                    return;
                }
                String amount = tv_amount.getText().toString();
                double step = 1.0D;
                switch (Util.countXiaoshuwei(amount)) {
                    case 0:
                        step = 1;
                        break;
                    case 1:
                        step = 0.1;
                        break;
                    case 2:
                        step = 0.01;
                        break;
                }
                double amountD = Double.valueOf(amount);
                // Remaining stock is worked out exactly as in getView, so the limit matches the
                // number the row displays.
                double stock = Double.parseDouble(itemMap.get("stock"));
                if (stock != -100) {//有库存
                    for (OrderItemEx o : Util.orderItemList) {
                        if (o.getOrderId().equals(orderId) && o.getItemStatus() == 0 && o.getItemId().equals(itemMap.get("seqId"))) {
                            stock = stock - o.getAmount();//减去该单已点
                        }
                    }
                    // An increase past the remaining stock is ignored. With stock 10 and lines of 3
                    // and 2 (this row's 5), 5 remain, so 5 + 1 = 6 is allowed.
                    if (step > stock) {
                        return;
                    }
                }
                // With a step of 0.1 and a shown 2.4, the amount sent is 2.5, after Util.fixNumber
                // in sendOrderItem.
                amountD = amountD + step;
                tv_amount.setText(Util.fixNumberToString(amountD));
                sendOrderItem(itemMap, amountD);
            }
            
        });
        // Opens the keypad dialog for non-spec items. The result is sent only when the positive
        // button accepts an amount within stock whose total matches price times amount.
        final OnClickListener amountClickListener = new OnClickListener() {
            
            @Override
            public void onClick(final View theView) {
                // A ";" in the amount marks a spec item that has already been ordered, so the tap
                // is forwarded to tv_guige's listener. performClick runs that listener even though
                // tv_guige is GONE for such rows.
                if (itemMap.get("amount").indexOf(";") > -1) {
                    tv_guige.performClick();
                    return;
                }
                // The dialog is built on Util.act, not on the adapter's context, and cannot be
                // cancelled by back or an outside tap, so only its two buttons close it.
                AlertDialog.Builder builder = new AlertDialog.Builder(Util.act);
                builder.setTitle(itemMap.get("itemName"));
                View view = View.inflate(Util.act, R.layout.dialog_menu_amount, null);
                builder.setView(view);
                builder.setCancelable(false);
                final TextView tvPrice = (TextView) view.findViewById(R.id.tv_price);
                tvPrice.setText(itemMap.get("itemPrice"));
                final TextView tvAmount = (TextView) view.findViewById(R.id.tv_amount);
                final TextView tvTotal = (TextView) view.findViewById(R.id.tv_total);
                final EditText etRemark = (EditText) view.findViewById(R.id.et_remark);
                final Button btnAmount1 = (Button) view.findViewById(R.id.btn_amount_1);
                final Button btnAmount2 = (Button) view.findViewById(R.id.btn_amount_2);
                final Button btnAmount3 = (Button) view.findViewById(R.id.btn_amount_3);
                final Button btnAmount4 = (Button) view.findViewById(R.id.btn_amount_4);
                final Button btnAmount5 = (Button) view.findViewById(R.id.btn_amount_5);
                final Button btnAmount6 = (Button) view.findViewById(R.id.btn_amount_6);
                final Button btnAmount7 = (Button) view.findViewById(R.id.btn_amount_7);
                final Button btnAmount8 = (Button) view.findViewById(R.id.btn_amount_8);
                final Button btnAmount9 = (Button) view.findViewById(R.id.btn_amount_9);
                final Button btnAmount0 = (Button) view.findViewById(R.id.btn_amount_0);
                final Button btnAmountDot = (Button) view.findViewById(R.id.btn_amount_dot);
                final Button btnAmountBack = (Button) view.findViewById(R.id.btn_amount_back);
                // One listener for all twelve keypad buttons; the button's label is the input. It
                // edits whichever field amountFocusFlag selects and recomputes the other from the
                // price in tvPrice.
                final OnClickListener listener = new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        String letter = ((Button) v).getText().toString();
                        String amount = "1";
                        tvTotal.setTextColor(Color.parseColor("#888888"));
                        // Amount mode. Starting from a shown "1" with modified false, pressing 3
                        // replaces the text with the value Util.fixTotalAmount makes of "3". The
                        // total becomes 3 × price, and the amount turns the highlight color
                        // because modified is now true.
                        if (amountFocusFlag) {
                            amount = tvAmount.getText().toString();
                            if (letter.equals("←")) {//back
                                if (amount.length() > 0 && modified) {
                                    amount = Util.fixTotalAmount(amount.substring(0, amount.length() - 1));
                                } else {
                                    amount = "";
                                }
                            } else {//键盘上的一般点击
                                // The first key after opening or after a reset replaces the
                                // pre-filled value; later keys append to it.
                                if (!modified) {
                                    amount = Util.fixTotalAmount(letter);
                                } else {
                                    amount = Util.fixTotalAmount(amount + letter);
                                }
                            }
                            // An empty result, from backspace on an untouched field or from
                            // deleting the last character, restores the starting amount ("1" when
                            // the row's amount was "0") and clears modified, so the next digit
                            // replaces it again.
                            if (amount.equals("")) {
                                modified = false;
                                if (amountStrFinal.equals("0")) {
                                    amount = "1";
                                } else {
                                    amount = amountStrFinal;
                                }
                            } else {
                                modified = true;
                            }
                            tvAmount.setText(amount);
                            // Recomputed on every key so the total always matches the amount
                            // shown.
                            tvTotal.setText(Util.fixNumberToString(Double.valueOf(amount) * Double.valueOf(tvPrice.getText().toString())));
                            if (modified) {
                                tvAmount.setTextColor(Color.parseColor("#6badf6"));
                            } else {
                                tvAmount.setTextColor(Color.parseColor("#888888"));
                            }
                        } else {
                            // Total mode. Typing 30 with a price of 12 sets the total to 30 and
                            // the amount to 30 / 12 = 2.5, as formatted by Util.fixNumberToString.
                            amount = tvTotal.getText().toString();
                            if (letter.equals("←")) {//back
                                if (amount.length() > 0 && modified) {
                                    amount = Util.fixTotalAmount(amount.substring(0, amount.length() - 1));
                                } else {
                                    amount = "";
                                }
                            } else {//键盘上的一般点击
                                if (!modified) {
                                    amount = Util.fixTotalAmount(letter);
                                } else {
                                    amount = Util.fixTotalAmount(amount + letter);
                                }
                            }
                            // Clearing the total restores the starting amount and recomputes the
                            // total from it, the same reset as in amount mode.
                            if (amount.equals("")) {
                                modified = false;
                                if (amountStrFinal.equals("0")) {
                                    amount = "1";
                                } else {
                                    amount = amountStrFinal;
                                }
                                tvAmount.setText(amount);
                                tvTotal.setText(Util.fixNumberToString(Double.valueOf(amount) * Double.valueOf(tvPrice.getText().toString())));
                            } else {
                                modified = true;
                                tvTotal.setText(amount);
                                tvAmount.setText(Util.fixNumberToString(Double.valueOf(amount) / Double.valueOf(tvPrice.getText().toString())));
                            }
                            // Only the focused field is recolored here; the amount field keeps
                            // whatever color it had when focus moved.
                            if (modified) {
                                tvTotal.setTextColor(Color.parseColor("#6badf6"));
                            } else {
                                tvTotal.setTextColor(Color.parseColor("#888888"));
                            }
                        }
                    }
                };
                btnAmount1.setOnClickListener(listener);
                btnAmount2.setOnClickListener(listener);
                btnAmount3.setOnClickListener(listener);
                btnAmount4.setOnClickListener(listener);
                btnAmount5.setOnClickListener(listener);
                btnAmount6.setOnClickListener(listener);
                btnAmount7.setOnClickListener(listener);
                btnAmount8.setOnClickListener(listener);
                btnAmount9.setOnClickListener(listener);
                btnAmount0.setOnClickListener(listener);
                btnAmountDot.setOnClickListener(listener);
                btnAmountBack.setOnClickListener(listener);
                
                final LinearLayout line1 = (LinearLayout) view.findViewById(R.id.ll_menu_dialog_br_line1);
                final LinearLayout line2 = (LinearLayout) view.findViewById(R.id.ll_menu_dialog_br_line2);
                final Button btnRemark1 = (Button) view.findViewById(R.id.btn_remark_1);
                final Button btnRemark2 = (Button) view.findViewById(R.id.btn_remark_2);
                final Button btnRemark3 = (Button) view.findViewById(R.id.btn_remark_3);
                final Button btnRemark4 = (Button) view.findViewById(R.id.btn_remark_4);
                final Button btnRemark5 = (Button) view.findViewById(R.id.btn_remark_5);
                final Button btnRemark6 = (Button) view.findViewById(R.id.btn_remark_6);
                final Button btnRemark7 = (Button) view.findViewById(R.id.btn_remark_7);
                final Button btnRemark8 = (Button) view.findViewById(R.id.btn_remark_8);
                // Appends the preset remark at the index matching the pressed button, from
                // Util.getWaiterRemark, after a space when the field already has text: "A" plus
                // preset "B" becomes "A B", while an empty field gets just "B".
                final OnClickListener remarkClickListener = new OnClickListener() {
                    public void onClick(View v) {
                        String remark = etRemark.getText().toString();
                        
                        if (remark.equals("")) {
                            remark = "";
                        } else {
                            remark = " ";
                        }
                        switch (v.getId()) {
                        case R.id.btn_remark_1:
                            remark += Util.getWaiterRemark().get(0);
                            break;
                        case R.id.btn_remark_2:
                            remark += Util.getWaiterRemark().get(1);
                            break;
                        case R.id.btn_remark_3:
                            remark += (Util.getWaiterRemark().get(2));
                            break;
                        case R.id.btn_remark_4:
                            remark += (Util.getWaiterRemark().get(3));
                            break;
                        case R.id.btn_remark_5:
                            remark += (Util.getWaiterRemark().get(4));
                            break;
                        case R.id.btn_remark_6:
                            remark += (Util.getWaiterRemark().get(5));
                            break;
                        case R.id.btn_remark_7:
                            remark += (Util.getWaiterRemark().get(6));
                            break;
                        case R.id.btn_remark_8:
                            remark += (Util.getWaiterRemark().get(7));
                            break;
                        }
                        // Cursor goes to the end so typed characters follow the appended preset.
                        etRemark.setText(etRemark.getText().toString() + remark);
                        etRemark.setSelection(etRemark.length());
                    }
                };
                btnRemark1.setOnClickListener(remarkClickListener);
                btnRemark2.setOnClickListener(remarkClickListener);
                btnRemark3.setOnClickListener(remarkClickListener);
                btnRemark4.setOnClickListener(remarkClickListener);
                btnRemark5.setOnClickListener(remarkClickListener);
                btnRemark6.setOnClickListener(remarkClickListener);
                btnRemark7.setOnClickListener(remarkClickListener);
                btnRemark8.setOnClickListener(remarkClickListener);
                // Deliberate fall-through: a list of size n reveals buttons n down to 1, showing
                // the second row of buttons only when n is 5 or more and the first when n is at
                // least 1. A size above 8 matches no case, so no preset buttons are shown.
                switch (Util.getWaiterRemark().size()) {
                case 8:
                    btnRemark8.setText(Util.getWaiterRemark().get(7));
                    btnRemark8.setVisibility(View.VISIBLE);
                case 7:
                    btnRemark7.setText(Util.getWaiterRemark().get(6));
                    btnRemark7.setVisibility(View.VISIBLE);
                case 6:
                    btnRemark6.setText(Util.getWaiterRemark().get(5));
                    btnRemark6.setVisibility(View.VISIBLE);
                case 5:
                    btnRemark5.setText(Util.getWaiterRemark().get(4));
                    btnRemark5.setVisibility(View.VISIBLE);
                    line2.setVisibility(View.VISIBLE);
                case 4:
                    btnRemark4.setText(Util.getWaiterRemark().get(3));
                    btnRemark4.setVisibility(View.VISIBLE);
                case 3:
                    btnRemark3.setText(Util.getWaiterRemark().get(2));
                    btnRemark3.setVisibility(View.VISIBLE);
                case 2:
                    btnRemark2.setText(Util.getWaiterRemark().get(1));
                    btnRemark2.setVisibility(View.VISIBLE);
                case 1:
                    btnRemark1.setText(Util.getWaiterRemark().get(0));
                    btnRemark1.setVisibility(View.VISIBLE);
                    line1.setVisibility(View.VISIBLE);
                case 0:
                }
                Button btnRemarkBack = (Button) view.findViewById(R.id.btn_remark_back);
                // Removes only the final character of the remark, whatever was typed or appended
                // last.
                btnRemarkBack.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        String remark = etRemark.getText().toString();
                        if (remark.length() > 0) {
                            remark = remark.substring(0, remark.length() - 1);
                            etRemark.setText(remark);
                            etRemark.setSelection(etRemark.length());
                        }
                    }
                });
                final TextView amountSelector = tvAmount;
                // Tapping the amount field puts the keypad into amount mode. The field keeps
                // modified, so a value typed earlier in the other field is extended rather than
                // replaced.
                amountSelector.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View view) {
                        amountFocusFlag = true;
                        amountSelector.setBackgroundResource(R.drawable.theme_outline);
                        tvTotal.setBackgroundResource(R.drawable.theme_outline_not_active);
                        // Padding is set again after each background change because
                        // setBackgroundResource can replace the view's padding with the drawable's
                        // own.
                        amountSelector.setPadding(Util.getDP() * 5, 0, 0, 0);
                        tvTotal.setPadding(Util.getDP() * 5, 0, 0, 0);
                        if (modified) {
                            amountSelector.setTextColor(Color.parseColor("#6badf6"));
                            tvTotal.setTextColor(Color.parseColor("#888888"));
                        } else {
                            amountSelector.setTextColor(Color.parseColor("#888888"));
                            tvTotal.setTextColor(Color.parseColor("#888888"));
                        }
                    }
                });
                // Tapping the total field puts the keypad into total mode, mirroring the amount
                // field's handler with the outlines swapped.
                tvTotal.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        amountFocusFlag = false;
                        amountSelector.setBackgroundResource(R.drawable.theme_outline_not_active);
                        tvTotal.setBackgroundResource(R.drawable.theme_outline);
                        amountSelector.setPadding(Util.getDP() * 5, 0, 0, 0);
                        tvTotal.setPadding(Util.getDP() * 5, 0, 0, 0);
                        if (modified) {
                            amountSelector.setTextColor(Color.parseColor("#888888"));
                            tvTotal.setTextColor(Color.parseColor("#6badf6"));
                        } else {
                            amountSelector.setTextColor(Color.parseColor("#888888"));
                            tvTotal.setTextColor(Color.parseColor("#888888"));
                        }
                        
                    }
                });
                // Initial values: the remark from the map, the amount as "1" when the row is at 0,
                // and the total as amount × price, so the consistency check below passes if the
                // user just confirms.
                etRemark.setText(itemMap.get("itemRemark"));
                amountSelector.setText(amountStrFinal.equals("0") ? "1" : amountStrFinal);
                tvTotal.setText(Util.fixNumberToString(Double.valueOf(amountSelector.getText().toString()) * Double.valueOf(tvPrice.getText().toString())));
                // Accepts in two stages: first the increase over the map's amount must fit the
                // remaining stock, then the shown total must agree with price × amount to two
                // decimals.
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final DecimalFormat df = new DecimalFormat("0.00");
                        double amount = Double.parseDouble(amountSelector.getText().toString());
                        double price = Double.parseDouble(tvPrice.getText().toString());
                        double total = Double.parseDouble(tvTotal.getText().toString());
                        // A stock of -100 skips the limit, as in getView and the plus button.
                        double stock = Double.parseDouble(itemMap.get("stock"));
                        if (stock != -100) {//有库存
                            //若数量大于库存，需要修改数量。
                            for (OrderItemEx o : Util.orderItemList) {
                                if (o.getOrderId().equals(orderId) && o.getItemStatus() == 0 && o.getItemId().equals(itemMap.get("seqId"))) {
                                    stock = stock - o.getAmount();//减去该单已点
                                }
                            }
                            // Compares the increase, not the new amount, with what is left. With a
                            // map amount of 2, a stock of 10 and order lines summing to 2 (8
                            // left), entering 11 gives 9 > 8 and is refused with a toast; entering
                            // 10 gives 8 and passes.
                            if (amount - Double.parseDouble(itemMap.get("amount")) > stock) {
                                Util.setDialogCloseAble(amountDialog, false);
                                Toast.makeText(Util.act, "数量超出库存", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        // Both sides are rounded to two decimals, so a total that came from the
                        // total field is accepted only if the derived amount reproduces it. With a
                        // price of 12 and a typed total of 31, an amount shown as 2.58 gives
                        // 30.96, which does not match 31.00.
                        if (df.format(total).equals(df.format(price * amount))) {
                            Util.setDialogCloseAble(amountDialog, true);
                            // String concatenation with a double gives text such as "2.0" for 2,
                            // which the row shows until it is bound again.
                            tv_amount.setText(amount + "");
                            OrderItemEx order = new OrderItemEx();
                            order.setItemId(itemMap.get("seqId"));
                            order.setItemName(itemMap.get("itemName"));
                            order.setAmount(amount);
                            order.setPrice(Double.valueOf(itemMap.get("itemPrice")));
                            order.setOrderId(orderId);
                            // The current time in milliseconds is the line's sequence id, so two
                            // lines created in the same millisecond get the same id.
                            order.setSeqId((new Date()).getTime() + "");
                            order.setItemRemark(etRemark.getText().toString());
                            order.setCategoryName("");
                            order.setUnitName("");
                            // The category name and cooking time are set only when categoryId is
                            // non-empty; otherwise the name stays "" and setCookingTime is never
                            // called. The first category with a matching seqId wins.
                            if (itemMap.get("categoryId") != null && !itemMap.get("categoryId").equals("")) {
                                String categoryName = "";
                                boolean isSeaFoodCategory = false;
                                for (CategoryEx c : Util.getCateList()) {
                                    if (c.getSeqId().equals(itemMap.get("categoryId"))) {
                                        categoryName = c.getCategoryName();
                                        // charAt(1) needs an assist code of at least two
                                        // characters; a "1" there sets the flag, and a matching
                                        // tag whose instruction is "1" sets it too, giving cooking
                                        // time 2 instead of 1.
                                        if (String.valueOf(c.getAssistCode().charAt(1)).equals("1")) {
                                            isSeaFoodCategory = true;
                                        }
                                        break;
                                    }
                                }
                                // The tag is looked up only inside the category branch, so an item
                                // with a tagId but no categoryId never consults the tag list.
                                if (itemMap.get("tagId") != null && !itemMap.get("tagId").equals("")) {
                                    for (TagEx t : Util.getTagList()) {
                                        if (t.getSeqId().equals(itemMap.get("tagId"))) {
                                            if (String.valueOf(t.getInstruction()).equals("1")) {
                                                isSeaFoodCategory = true;
                                            }
                                            break;
                                        }
                                    }
                                }
                                // If no category matches, the name sent is "" while the cooking
                                // time is still set, to 1 unless the tag set the flag.
                                order.setCategoryName(categoryName);
                                if (isSeaFoodCategory) {
                                    order.setCookingTime(2);
                                } else {
                                    order.setCookingTime(1);
                                }
                            }
                            // The unit name is the first match by seqId and stays "" when unitId
                            // is empty or nothing matches.
                            if (itemMap.get("unitId") != null && !itemMap.get("unitId").equals("")) {
                                String unitName = "";
                                for (UnitEx c : Util.getUnitList()) {
                                    if (c.getSeqId().equals(itemMap.get("unitId"))) {
                                        unitName = c.getUnitName();
                                        break;
                                    }
                                }
                                order.setUnitName(unitName);
                            }
                            // Each accepted change is posted to the handler, which receives the
                            // whole order line in obj.
                            Message msg = new Message();
                            msg.obj = order;
                            handler.sendMessage(msg);
                        } else {
                            // On a mismatch the amount field takes focus again and the total is
                            // replaced by price × amount to two decimals in the alert color,
                            // showing the value that would be accepted.
                            Util.setDialogCloseAble(amountDialog, false);
                            amountSelector.performClick();
                            tvTotal.setTextColor(Color.parseColor("#ff0000"));
                            watchTextFlag = false;
                            tvTotal.setText(df.format((price * amount)));
                            watchTextFlag = true;
                        }
                    }
                });
                // Cancel sends nothing and leaves the row as it was.
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Util.setDialogCloseAble(amountDialog, true);
                    }
                });
                // Clears the keypad state left by any earlier dialog before this one opens, since
                // the fields belong to the adapter and not to a dialog.
                amountFocusFlag = true;
                modified = false;
                amountDialog = builder.show();
            }
        };
        // Both the keypad button, shown at zero, and the count, shown above zero, open the same
        // dialog.
        btn_amount_dialog.setOnClickListener(amountClickListener);
        tv_amount.setOnClickListener(amountClickListener);
        // Builds one counter row per spec and, on confirm, sends one order line per spec. Spec
        // entries in "englishName" are separated by ";" and each has the form name###price.
        tv_guige.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                final ArrayList<TextView> guigeAmountTvArray = new ArrayList<TextView>();
                final ArrayList<Integer> positionArray = new ArrayList<Integer>();
                AlertDialog.Builder builder = new AlertDialog.Builder(Util.act);
                builder.setTitle(itemMap.get("itemName"));
                
                View view = View.inflate(Util.act, R.layout.dialog_menu_guige, null);
                builder.setView(view);
                builder.setCancelable(false);
                final LinearLayout ll_guige = (LinearLayout) view.findViewById(R.id.ll_guige);
                // If parsing fails, guiges stays null and the loop below throws, so "englishName"
                // must parse for any row that shows tv_guige.
                String[] guiges = null;
                try {
                    guiges = Util.om.readValue(itemMap.get("englishName"), EnglishNameEx.class).getGuige().split(";");
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // Row i shows the i-th spec with a whole-number counter starting at the i-th
                // ";"-separated part of the row's amount, so "amount" needs one entry per spec.
                // For specs A###10;B###12 and amount "2;0", the dialog opens at A 2, B 0.
                for (int i = 0 ; i < guiges.length ; i++) {
                    String guige = guiges[i].split("###")[0];
                    String guigePrice = guiges[i].split("###")[1];
                    positionArray.add(0);
                    LinearLayout llLine = new LinearLayout(view.getContext());
                    llLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    llLine.setOrientation(LinearLayout.HORIZONTAL);
                    ll_guige.addView(llLine);
                    TextView tvGuigeName = new TextView(view.getContext());
                    tvGuigeName.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
                    tvGuigeName.setText(guige);
                    tvGuigeName.setGravity(Gravity.CENTER);
                    tvGuigeName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    llLine.addView(tvGuigeName);
                    TextView tvGuigePrice = new TextView(view.getContext());
                    tvGuigePrice.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
                    tvGuigePrice.setText(guigePrice);
                    tvGuigePrice.setGravity(Gravity.CENTER);
                    tvGuigePrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    llLine.addView(tvGuigePrice);
                    TextView tvMinus = new TextView(view.getContext());
                    final TextView tv_guige_amount = new TextView(view.getContext());
                    TextView tvPlus = new TextView(view.getContext());
                    tvMinus.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                    tvMinus.setText(R.string.fa_minus);
                    tvMinus.setTypeface(Util.font);
                    tvMinus.setGravity(Gravity.BOTTOM | Gravity.END);
                    tvMinus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                    // The minus counter stops at 0; Integer.valueOf requires the counter text to
                    // be a whole number.
                    tvMinus.setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            int amount = Integer.valueOf(tv_guige_amount.getText().toString()) - 1;
                            if (amount >= 0) {
                                tv_guige_amount.setText(String.valueOf(amount));
                            }
                        }
                    });
                    llLine.addView(tvMinus);
                    tv_guige_amount.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                    // The i-th part of the amount sets this spec's starting count; the TextView is
                    // kept in guigeAmountTvArray so the confirm handler can read it by the same
                    // index.
                    tv_guige_amount.setText(itemMap.get("amount").split(";")[i]);
                    tv_guige_amount.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    tv_guige_amount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    llLine.addView(tv_guige_amount);
                    guigeAmountTvArray.add(tv_guige_amount);
                    tvPlus.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                    tvPlus.setText(R.string.fa_plus);
                    tvPlus.setTypeface(Util.font);
                    tvPlus.setGravity(Gravity.BOTTOM | Gravity.START);
                    tvPlus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                    // The plus counter has no upper bound and does not consult stock.
                    tvPlus.setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            int amount = Integer.valueOf(tv_guige_amount.getText().toString());
                            amount = amount + 1;
                            tv_guige_amount.setText(String.valueOf(amount));
                        }
                    });
                    llLine.addView(tvPlus);
                }
                final EditText et_remark = (EditText) view.findViewById(R.id.et_remark);
                final LinearLayout line1 = (LinearLayout) view.findViewById(R.id.ll_menu_dialog_br_line1);
                final LinearLayout line2 = (LinearLayout) view.findViewById(R.id.ll_menu_dialog_br_line2);
                final Button btnRemark1 = (Button) view.findViewById(R.id.btn_remark_1);
                final Button btnRemark2 = (Button) view.findViewById(R.id.btn_remark_2);
                final Button btnRemark3 = (Button) view.findViewById(R.id.btn_remark_3);
                final Button btnRemark4 = (Button) view.findViewById(R.id.btn_remark_4);
                final Button btnRemark5 = (Button) view.findViewById(R.id.btn_remark_5);
                final Button btnRemark6 = (Button) view.findViewById(R.id.btn_remark_6);
                final Button btnRemark7 = (Button) view.findViewById(R.id.btn_remark_7);
                final Button btnRemark8 = (Button) view.findViewById(R.id.btn_remark_8);
                // Same preset-remark behaviour as in the keypad dialog, applied to this dialog's
                // remark field.
                final OnClickListener remarkClickListener = new OnClickListener() {
                    public void onClick(View v) {
                        String remark = et_remark.getText().toString();
                        
                        if (remark.equals("")) {
                            remark = "";
                        } else {
                            remark = " ";
                        }
                        switch (v.getId()) {
                        case R.id.btn_remark_1:
                            remark += Util.getWaiterRemark().get(0);
                            break;
                        case R.id.btn_remark_2:
                            remark += Util.getWaiterRemark().get(1);
                            break;
                        case R.id.btn_remark_3:
                            remark += (Util.getWaiterRemark().get(2));
                            break;
                        case R.id.btn_remark_4:
                            remark += (Util.getWaiterRemark().get(3));
                            break;
                        case R.id.btn_remark_5:
                            remark += (Util.getWaiterRemark().get(4));
                            break;
                        case R.id.btn_remark_6:
                            remark += (Util.getWaiterRemark().get(5));
                            break;
                        case R.id.btn_remark_7:
                            remark += (Util.getWaiterRemark().get(6));
                            break;
                        case R.id.btn_remark_8:
                            remark += (Util.getWaiterRemark().get(7));
                            break;
                        }
                        et_remark.setText(et_remark.getText().toString() + remark);
                        et_remark.setSelection(et_remark.length());
                    }
                };
                btnRemark1.setOnClickListener(remarkClickListener);
                btnRemark2.setOnClickListener(remarkClickListener);
                btnRemark3.setOnClickListener(remarkClickListener);
                btnRemark4.setOnClickListener(remarkClickListener);
                btnRemark5.setOnClickListener(remarkClickListener);
                btnRemark6.setOnClickListener(remarkClickListener);
                btnRemark7.setOnClickListener(remarkClickListener);
                btnRemark8.setOnClickListener(remarkClickListener);
                // Same fall-through reveal of 1 to 8 preset buttons as in the keypad dialog.
                switch (Util.getWaiterRemark().size()) {
                case 8:
                    btnRemark8.setText(Util.getWaiterRemark().get(7));
                    btnRemark8.setVisibility(View.VISIBLE);
                case 7:
                    btnRemark7.setText(Util.getWaiterRemark().get(6));
                    btnRemark7.setVisibility(View.VISIBLE);
                case 6:
                    btnRemark6.setText(Util.getWaiterRemark().get(5));
                    btnRemark6.setVisibility(View.VISIBLE);
                case 5:
                    btnRemark5.setText(Util.getWaiterRemark().get(4));
                    btnRemark5.setVisibility(View.VISIBLE);
                    line2.setVisibility(View.VISIBLE);
                case 4:
                    btnRemark4.setText(Util.getWaiterRemark().get(3));
                    btnRemark4.setVisibility(View.VISIBLE);
                case 3:
                    btnRemark3.setText(Util.getWaiterRemark().get(2));
                    btnRemark3.setVisibility(View.VISIBLE);
                case 2:
                    btnRemark2.setText(Util.getWaiterRemark().get(1));
                    btnRemark2.setVisibility(View.VISIBLE);
                case 1:
                    btnRemark1.setText(Util.getWaiterRemark().get(0));
                    btnRemark1.setVisibility(View.VISIBLE);
                    line1.setVisibility(View.VISIBLE);
                case 0:
                }
                Button btnRemarkBack = (Button) view.findViewById(R.id.btn_remark_back);
                btnRemarkBack.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        String remark = et_remark.getText().toString();
                        if (remark.length() > 0) {
                            remark = remark.substring(0, remark.length() - 1);
                            et_remark.setText(remark);
                            et_remark.setSelection(et_remark.length());
                        }
                    }
                });
                // Starts from the row's stored remark; the text at confirm time is copied onto
                // every spec line.
                et_remark.setText(itemMap.get("itemRemark"));
                // Confirm parses the spec list again and pairs each spec with the counter at the
                // same index, posting one Message per spec, including specs whose count is 0.
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        double stock = Double.parseDouble(itemMap.get("stock"));
                        String[] guiges = null;
                        try {
                            guiges = Util.om.readValue(itemMap.get("englishName"), EnglishNameEx.class).getGuige().split(";");
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        // 每个规格单独生成一条点菜记录
                        for (int i = 0 ; i < guiges.length ; i++) {
                            // Each part is split on "###" into name and price, matching the split
                            // used to build the dialog rows.
                            String guige = guiges[i].split("###")[0];
                            String guigePrice = guiges[i].split("###")[1];
                            
                            OrderItemEx order = new OrderItemEx();
                            order.setItemId(itemMap.get("seqId"));
                            // The spec name is appended in brackets: item "X" with spec "A" is
                            // sent as "X[A]", priced at the spec's own price.
                            order.setItemName(itemMap.get("itemName") + "[" + guige + "]");
                            order.setAmount(Double.parseDouble(guigeAmountTvArray.get(i).getText().toString()));
                            order.setPrice(Double.valueOf(guigePrice));
                            order.setOrderId(orderId);
                            // Adding i before converting to text gives each spec its own id: at
                            // time 1000, specs 0 and 1 get "1000" and "1001". Each id comes from a
                            // separate call to new Date(), so the base time can differ between
                            // iterations.
                            order.setSeqId((new Date()).getTime() + i + "");
                            order.setItemRemark(et_remark.getText().toString());
                            order.setCategoryName("");
                            order.setUnitName("");
                            // Category, cooking time and unit are resolved per spec line by the
                            // same rules as the keypad dialog.
                            if (itemMap.get("categoryId") != null && !itemMap.get("categoryId").equals("")) {
                                String categoryName = "";
                                boolean isSeaFoodCategory = false;
                                for (CategoryEx c : Util.getCateList()) {
                                    if (c.getSeqId().equals(itemMap.get("categoryId"))) {
                                        categoryName = c.getCategoryName();
                                        if (String.valueOf(c.getAssistCode().charAt(1)).equals("1")) {
                                            isSeaFoodCategory = true;
                                        }
                                        break;
                                    }
                                }
                                if (itemMap.get("tagId") != null && !itemMap.get("tagId").equals("")) {
                                    for (TagEx t : Util.getTagList()) {
                                        if (t.getSeqId().equals(itemMap.get("tagId"))) {
                                            if (String.valueOf(t.getInstruction()).equals("1")) {
                                                isSeaFoodCategory = true;
                                            }
                                            break;
                                        }
                                    }
                                }
                                order.setCategoryName(categoryName);
                                if (isSeaFoodCategory) {
                                    order.setCookingTime(2);
                                } else {
                                    order.setCookingTime(1);
                                }
                            }
                            if (itemMap.get("unitId") != null && !itemMap.get("unitId").equals("")) {
                                String unitName = "";
                                for (UnitEx c : Util.getUnitList()) {
                                    if (c.getSeqId().equals(itemMap.get("unitId"))) {
                                        unitName = c.getUnitName();
                                        break;
                                    }
                                }
                                order.setUnitName(unitName);
                            }
                            Message msg = new Message();
                            msg.obj = order;
                            // One message per spec; the handler receives them in spec order.
                            handler.sendMessage(msg);
                        }
                    }
                });
                // Cancel sends nothing; only guigeDialog is passed to Util.setDialogCloseAble.
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Util.setDialogCloseAble(guigeDialog, true);
                    }
                });
                // Resets the shared keypad state as the keypad dialog does, so neither dialog
                // inherits the other's focus or edit flag.
                amountFocusFlag = true;
                modified = false;
                guigeDialog = builder.show();
            }
        });
        
        return view;
    }
    
    /**
     * 点餐
     */
    private void sendOrderItem(HashMap<String, String> itemMap, double amountD) {
        // Builds the order line for a plus or minus tap, carrying the new absolute amount and the
        // remark already stored in the map, since no remark field exists on the row.
        OrderItemEx order = new OrderItemEx();
        order.setItemId(itemMap.get("seqId"));
        order.setItemName(itemMap.get("itemName"));
        // The amount goes through Util.fixNumber before it is sent, while the row text was set
        // from Util.fixNumberToString of the unrounded value.
        order.setAmount(Util.fixNumber(amountD));
        order.setPrice(Double.valueOf(itemMap.get("itemPrice")));
        order.setOrderId(orderId);
        // The sequence id is the current time in milliseconds, as in the keypad dialog.
        order.setSeqId((new Date()).getTime() + "");
        order.setItemRemark(itemMap.get("itemRemark"));
        order.setCategoryName("");
        order.setUnitName("");
        // Category, cooking time and unit are resolved by the same rules as in both dialogs: a
        // category match sets the name, a "1" at index 1 of its assist code or a matching tag with
        // instruction "1" gives cooking time 2, otherwise 1.
        if (itemMap.get("categoryId") != null && !itemMap.get("categoryId").equals("")) {
            String categoryName = "";
            boolean isSeaFoodCategory = false;
            for (CategoryEx c : Util.getCateList()) {
                if (c.getSeqId().equals(itemMap.get("categoryId"))) {
                    categoryName = c.getCategoryName();
                    if (String.valueOf(c.getAssistCode().charAt(1)).equals("1")) {
                        isSeaFoodCategory = true;
                    }
                    break;
                }
            }
            if (itemMap.get("tagId") != null && !itemMap.get("tagId").equals("")) {
                for (TagEx t : Util.getTagList()) {
                    if (t.getSeqId().equals(itemMap.get("tagId"))) {
                        if (String.valueOf(t.getInstruction()).equals("1")) {
                            isSeaFoodCategory = true;
                        }
                        break;
                    }
                }
            }
            order.setCategoryName(categoryName);
            if (isSeaFoodCategory) {
                order.setCookingTime(2);
            } else {
                order.setCookingTime(1);
            }
        }
        // The unit name stays "" when unitId is empty or no unit matches.
        if (itemMap.get("unitId") != null && !itemMap.get("unitId").equals("")) {
            String unitName = "";
            for (UnitEx c : Util.getUnitList()) {
                if (c.getSeqId().equals(itemMap.get("unitId"))) {
                    unitName = c.getUnitName();
                    break;
                }
            }
            order.setUnitName(unitName);
        }
        // Posted with no what code; the line itself travels in obj.
        Message msg = new Message();
        msg.obj = order;
        handler.sendMessage(msg);
    }
}
