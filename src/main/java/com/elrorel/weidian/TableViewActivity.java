/*
 * Shows the store's tables as a two-column grid of tiles and lets staff open existing orders or
 * create new ones. In onResume a daemon Timer starts; every 2 seconds it rebuilds each tile's text
 * from the shared Util.orderList and Util.orderItemList off the main thread. It posts the result
 * as a what==10 Message to a Handler, which applies it on the main thread through initTables and
 * updates the new-order badge. onPause stops the timer. The tile clicks, the new-order button and
 * their dialogs write the shared fields selectTable and selectCustomerNumber. createOrder then
 * reads both fields to build an OrderEx, append it to Util.orderList, queue an "add" Command and
 * open OrderActivity.
 */
package com.elrorel.weidian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elrorel.weidian.entity.Command;
import com.elrorel.weidian.entity.ExRemark;
import com.elrorel.weidian.entity.OrderEx;
import com.elrorel.weidian.entity.OrderItemEx;
import com.elrorel.weidian.entity.TableEx;
import com.elrorel.weidian.entity.UserEx;
import com.elrorel.weidian.util.DataUtil;
import com.elrorel.weidian.util.Util;
import com.elrorel.weidian.views.TileView;
import com.elrorel.weidian.views.badgeview.QBadgeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class TableViewActivity extends Activity {
    private TableLayout tl;
    private Button btn1,btnLogout,btnShoukuan;
    private TextView tvHeaderLeft,tvHeaderRight,tvHeaderMenu;
    private ProgressBar pbHeader;
    /**
     * Tiles are built on the first refresh only; afterwards a non-empty list means later refreshes
     * just retext them, with index i matching both showTableList and the TileMsg list.
     */
    private ArrayList<TileView> tileList = new ArrayList<>();
    /**
     * Screen width in pixels, read once in onCreate and used to size every tile.
     */
    private int width;
    private DataUtil du = Util.getDataUtil();
    /**
     * Stays null until initEvent runs; the timer task checks for null before posting to it.
     */
    private Handler handler = null;

    private Timer uiTimer = null;
    private TimerTask uiTimerTask = null;

    /**
     * fTime and fTime2 label orders in the multi-order picker (same day versus other days); fDate2
     * labels tiles whose order is more than a day old.
     */
    private SimpleDateFormat fTime = new SimpleDateFormat("HH:mm", Locale.CHINA);
    private SimpleDateFormat fTime2 = new SimpleDateFormat("MM/dd HH:mm", Locale.CHINA);
    private SimpleDateFormat fDate = new SimpleDateFormat("MM/dd", Locale.CHINA);
    private SimpleDateFormat fDate2 = new SimpleDateFormat("MM月dd日", Locale.CHINA);
    /**
     * All tables except the three reserved names; an index into this list is what selectTable
     * stores for a real table.
     */
    private ArrayList<TableEx> showTableList = new ArrayList<>();

    /**
     * Encoding read by createOrder: 0 or more indexes showTableList, -100, -200 and -300 pick
     * waimaiSeq, zitiSeq and dingcanSeq, -2 means no table, and -1 means nothing chosen, so
     * createOrder returns without creating anything.
     */
    private int selectTable = -1;
    /**
     * Zero-based position in the 1 to 20 guest list, so 0 stores one guest; -2 skips setting the
     * count and -1 makes createOrder return.
     */
    private int selectCustomerNumber = -1;

    private QBadgeView badge;
    private String waimaiSeq,zitiSeq,dingcanSeq;

    /**
     * Orders of the last tapped table whose state is not 2, rebuilt on each tap; picker item
     * indices map straight into it.
     */
    private ArrayList<OrderEx> tableOrderList = null;
    /**
     * Set when the header menu switches to SeqViewActivity, so that the menu's dismiss listener
     * finishes this activity.
     */
    private boolean closeActivityFlag = false;
    /**
     * Each radio group's listener clears the other group, and clearCheck fires that group's
     * listener in turn. Dropping this flag for the nested call keeps that listener from clearing
     * the group the user just checked.
     */
    private boolean listenRadioGroup = true;
    /**
     * headerMenuDialog holds the shown header menu so its single-choice handler can dismiss it.
     */
    private AlertDialog numberDialog = null,headerMenuDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tableview);

        // getDefaultDisplay().getWidth() reports the width in raw pixels.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();

        // Static context and activity used by Util; onResume sets them again because another
        // screen may have replaced them meanwhile.
        Util.con = this.getApplicationContext();
        Util.act = this;

        showTableList.clear();

        // Records the seq ids of the three reserved names; a name absent from the list leaves its
        // field null.
        if (Util.getTableList() != null)
            for (TableEx t : Util.getTableList()) {
                if (t.getTableName().equals("外卖")) waimaiSeq = t.getSeqId();
                if (t.getTableName().equals("自提")) zitiSeq = t.getSeqId();
                if (t.getTableName().equals("堂食")) dingcanSeq = t.getSeqId();
            }

        // Keeps the remaining tables in their original order, so a list of [A, reserved, B] gives
        // showTableList [A, B].
        for (int i = 0; i < Util.getTableList().size(); i++) {
            String tableName = Util.getTableList().get(i).getTableName();
            if (!tableName.equals("外卖") && !tableName.equals("自提") && !tableName.equals("堂食"))
                showTableList.add(Util.getTableList().get(i));
        }

        // findEverything must run first, because initEvent calls methods on the views and badge it
        // assigns.
        findEverything();

        initEvent();

    }
    /**
     * Binds the layout's views and creates the badge, which initEvent later attaches to btnLogout.
     */
    private void findEverything() {
        tl = findViewById(R.id.tl);
        btn1 = findViewById(R.id.btn1);
        btnLogout = findViewById(R.id.btn_logout);
        btnShoukuan = findViewById(R.id.btn_shoukuan);
        tvHeaderLeft = findViewById(R.id.tv_header_left);
        tvHeaderRight = findViewById(R.id.tv_header_right);
        pbHeader = findViewById(R.id.pb_header);
        tvHeaderMenu = findViewById(R.id.tv_header_menu);

        badge = new QBadgeView(this);

    }

    /**
     * Sets the header texts, creates the refresh Handler and wires every button and header
     * listener.
     */
    private void initEvent(){

        tvHeaderLeft.setText(Util.getTradeName());
        tvHeaderRight.setText("桌台");

        // Created on the main thread, so handleMessage runs there and may touch views. msg.obj
        // must not be null, since toString is called on it before what is checked; the timer's
        // messages always set it.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.obj.toString().equals("refreshCache")){

                }
                if(msg.obj.toString().equals("refreshOrder")){
                    System.out.println("refreshOrder");
                }
                if(msg.obj.toString().equals("refreshOrderitem")){
                    System.out.println("refreshOrderitem");
                }
                // Only the timer posts what 10. The progress bar is visible while Util.commandList
                // holds queued commands, and the badge hides at zero.
                if(msg.what==10){
                    RefreshTableMsg refreshTableMsg = (RefreshTableMsg) msg.obj;
                    if(Util.commandList.size() > 0) pbHeader.setVisibility(View.VISIBLE);
                    else pbHeader.setVisibility(View.GONE);
                    initTables(refreshTableMsg.getTmlist());
                    int newOrderCount = refreshTableMsg.getNewOrder();
                    badge.setBadgeNumber(newOrderCount);
                    if (newOrderCount == 0) badge.setVisibility(View.GONE);
                    else badge.setVisibility(View.VISIBLE);
                }
            }
        };

        // Opens a dialog that creates an order for a reserved table or with no table. It always
        // passes tomenu true to createOrder.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder ad = new AlertDialog.Builder(TableViewActivity.this);
                ad.setTitle("新开单（餐前收款）");

                View view = View.inflate(TableViewActivity.this, R.layout.dialog_select_table, null);
                final ListView lvNum = view.findViewById(R.id.lv_new_order_numlist);
                lvNum.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                // Position p in this list stands for p + 1 guests, matching the + 1 in
                // createOrder.
                String[] dataNum = new String[]{
                        "    1人",
                        "    2人",
                        "    3人",
                        "    4人",
                        "    5人",
                        "    6人",
                        "    7人",
                        "    8人",
                        "    9人",
                        "    10人",
                        "    11人",
                        "    12人",
                        "    13人",
                        "    14人",
                        "    15人",
                        "    16人",
                        "    17人",
                        "    18人",
                        "    19人",
                        "    20人",
                };
                lvNum.setAdapter(new ArrayAdapter(TableViewActivity.this, android.R.layout.simple_list_item_single_choice, dataNum));
                // Preselecting position 0 makes getCheckedItemPosition return 0, one guest, if the
                // user picks nothing.
                lvNum.setItemChecked(0, true);
                // Rule value 2 hides the list, but position 0 stays checked, so this dialog still
                // records one guest.
                if (Util.getExRule().getRequireCustomerNumber() == 2) lvNum.setVisibility(View.GONE);

                final RadioGroup rgTable = view.findViewById(R.id.rg_dialog_select_table);
                final RadioGroup rgTable2 = view.findViewById(R.id.rg_dialog_select_table_2);
                rgTable2.setVisibility(View.VISIBLE);
                // Together the two groups act as one choice: checking a button in either clears
                // the other.
                rgTable.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (listenRadioGroup) {
                            listenRadioGroup = false;
                            rgTable2.clearCheck();
                            listenRadioGroup = true;
                        }
                    }
                });
                rgTable2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (listenRadioGroup) {
                            listenRadioGroup = false;
                            rgTable.clearCheck();
                            listenRadioGroup = true;
                        }
                    }
                });
                ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reset first so a table index left from an earlier tile tap isn't reused
                        // when only the count changes.
                        selectTable = -1;
                        switch (rgTable.getCheckedRadioButtonId()) {
                            case R.id.rb_dialog_select_table_waimai:
                                System.out.println("checked waimai");
                                selectTable = -100;
                                break;
                            case R.id.rb_dialog_select_table_ziti:
                                System.out.println("checked ziti");
                                selectTable = -200;
                                break;
                            case R.id.rb_dialog_select_table_dingcan:
                                System.out.println("checked dingcan");
                                selectTable = -300;
                                break;
                        }
                        // Checked after the switch, so the second group's button overrides any
                        // value set above and leaves the order with no table. If neither group has
                        // a checked button, selectTable stays -1 and createOrder does nothing.
                        if (rgTable2.getCheckedRadioButtonId() == R.id.rb_dialog_select_table_canhao) {
                            System.out.println("checked canhao");
                            selectTable = -2;
                        }
                        // Reads the list even when it is hidden, which yields 0 because of the
                        // preselection above.
                        selectCustomerNumber = lvNum.getCheckedItemPosition();
                        createOrder(true);

                    }
                });
                ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                ad.setView(view);
                ad.show();
            }
        });

        // Opens StatisticsActivity and finishes this screen.
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setClass(TableViewActivity.this,StatisticsActivity.class);
                startActivity(it);
                finish();
            }
        });
        // The badge sits on btnLogout and shows the unread count that each timer tick delivers.
        badge.bindTarget(btnLogout);
        badge.setBadgeGravity(Gravity.TOP | Gravity.END);
        badge.setVisibility(View.GONE);

        // Opens SetTotalAmountActivity with an empty table name and finishes this screen.
        btnShoukuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setClass(TableViewActivity.this,SetTotalAmountActivity.class);
                it.putExtra("tablename","");
                startActivity(it);
                finish();
            }
        });
        // Item 1 starts SeqViewActivity, sets closeActivityFlag and dismisses the dialog; the
        // dismiss listener then finishes this activity. Item 0 changes nothing, and the positive
        // button goes through logout.
        View.OnClickListener headerMenuClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder ad = new AlertDialog.Builder(TableViewActivity.this);
                ad.setTitle("点餐方式");
                ad.setSingleChoiceItems(new String[]{"桌台点餐（当前）", "餐号点餐"}, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 1) {
                            Intent it = new Intent();
                            it.setClass(TableViewActivity.this, SeqViewActivity.class);
                            startActivity(it);
                            closeActivityFlag = true;
                            if (headerMenuDialog != null) {
                                headerMenuDialog.dismiss();
                            }
                        }
                    }
                });
                ad.setPositiveButton("登出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });
                ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (closeActivityFlag) {
                            finish();
                        }
                    }
                });
                // This listener is shared by both header views, so either one opens the same
                // dialog.
                closeActivityFlag = false;
                // The flag is cleared before each show so that an ordinary dismiss does not finish
                // the activity. The shown dialog is kept for the item handler to dismiss.
                headerMenuDialog = ad.show();
            }
        };
        tvHeaderRight.setOnClickListener(headerMenuClick);
        tvHeaderMenu.setOnClickListener(headerMenuClick);


    }

    /**
     * The first call creates one TileView per entry of showTableList; later calls only copy new
     * texts and flags into the existing tiles. Both paths read list entry i for tile i.
     */
    private void initTables(ArrayList<TileMsg> list){
        if(tileList.size() == 0){
            tl.removeAllViews();
            // Each TableRow takes two tiles and is added to the table once its second tile is in.
            TableRow tr = new TableRow(this.getApplicationContext());
            for(int i = 0;i < showTableList.size();i++){
                TileView tv = new TileView(this);
                tr.addView(tv);
                ViewGroup.LayoutParams lp = tv.getLayoutParams();
                // Two tiles fill a row at 16:9. With a width of 1080 and Util.getDP() returning 3,
                // the width is (1080 - 15) / 2 = 532 and the height is 532 * 9 / 16 = 299 under
                // integer division.
                lp.width = (width - Util.getDP() * 5) / 2;
                lp.height = (width - Util.getDP() * 5) / 2 * 9 / 16;
                tv.setLayoutParams(lp);
                TileMsg tm = list.get(i);
                tv.setText(tm.getTl(), tm.getTl2(),tm.getTr(), tm.getBl(), tm.getBr());
                tv.setActive(tm.isActive());
                tv.setReverse(tm.isReverse());
                // The tile's index is stored as a string; both listeners parse it back to find the
                // table in showTableList.
                tv.setMsg(i + "");
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tableClick(showTableList.get(Integer.valueOf(((TileView) v).getMsg())).getTableName());
                    }
                });
                tv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        tableLongClick(showTableList.get(Integer.valueOf(((TileView) v).getMsg())).getTableName());
                        return true;
                    }
                });
                tileList.add(tv);
                if (i % 2 == 1) {
                    tl.addView(tr);
                    tr = new TableRow(this.getApplicationContext());
                }
            }
            if (showTableList.size() > 0 && showTableList.size() % 2 != 0) tl.addView(tr);

            // The hint text goes below the last row and is built only on the first call.
            TextView tvHint = new TextView(this.getApplicationContext());
            tvHint.setText("\n小提示：1）点击桌台可开新单。2）可点击页面右上“┇”登出\n");
            tvHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            tvHint.setTextColor(Color.parseColor("#999999"));
            tvHint.setPadding(10, 10, 10, 10);
            tl.addView(tvHint);

        }else{
            // Relies on list holding at least tileList.size() entries in showTableList order; the
            // timer builds one entry per table.
            for(int i = 0;i < tileList.size();i++){
                TileView tv = tileList.get(i);
                TileMsg tm = list.get(i);
                tv.setText(tm.getTl(), tm.getTl2(),tm.getTr(), tm.getBl(), tm.getBr());
                tv.setActive(tm.isActive());
                tv.setReverse(tm.isReverse());
            }
        }
    }


    /**
     * A long press always offers a new order, whatever orders the table already has; the toast
     * only reports their count.
     */
    private void tableLongClick(String tableName){
        TableEx table = null;
        int tableOrderCount = 0;

        String tableSeq = "";
        for(TableEx t : showTableList){
            if(t.getTableName().equals(tableName)) {
                tableSeq = t.getSeqId();
                table = t;
                break;
            }
        }
        // Orders store a table's seq id in their tableName, so the match compares the seq id, not
        // the shown name. Orders in state 2 are left out.
        tableOrderList = new ArrayList<>();
        for(OrderEx o : Util.orderList){
            if (tableSeq.equals(o.getTableName()) && o.getOrderState() != 2) {
                tableOrderCount += 1;
                tableOrderList.add(o);
            }
        }
        Util.showToast(getApplicationContext(), "桌台" + tableName + "有" + tableOrderCount + "单", Toast.LENGTH_SHORT);


        AlertDialog.Builder ad = new AlertDialog.Builder(TableViewActivity.this);
        ad.setTitle("新开单");

        View view = View.inflate(this, R.layout.dialog_new_order, null);
        final RadioGroup rgType = view.findViewById(R.id.rg_dialog_new_order_type);

        final ListView lvNum = view.findViewById(R.id.lv_new_order_numlist);
        lvNum.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        String[] dataNum = new String[]{
                "    1人",
                "    2人",
                "    3人",
                "    4人",
                "    5人",
                "    6人",
                "    7人",
                "    8人",
                "    9人",
                "    10人",
                "    11人",
                "    12人",
                "    13人",
                "    14人",
                "    15人",
                "    16人",
                "    17人",
                "    18人",
                "    19人",
                "    20人",
        };
        lvNum.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, dataNum));
        lvNum.setItemChecked(0, true);
        if (Util.getExRule().getRequireCustomerNumber() == 2) lvNum.setVisibility(View.GONE);


        ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean tomenu = false;
                // If neither button is checked, tomenu stays false.
                switch (rgType.getCheckedRadioButtonId()) {
                    case R.id.rb_dialog_new_order_canqian:
                        System.out.println("checked canqian");
                        tomenu = true;
                        break;
                    case R.id.rb_dialog_new_order_canhou:
                        System.out.println("checked canhou");
                        tomenu = false;
                        break;
                }

                selectCustomerNumber = lvNum.getCheckedItemPosition();
                createOrder(tomenu);

            }
        });
        ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        ad.setView(view);
        // Set before the dialog shows so the positive handler can read it; a name not in
        // showTableList gives -1, which createOrder ignores.
        selectTable = showTableList.indexOf(table);
        ad.show();
    }

    /**
     * With no open orders the table gets the new-order dialog. One open order opens directly in
     * OrderActivity, and more open orders show a picker, each of these counting orders whose state
     * is not 2.
     */
    private void tableClick(String tableName){
        TableEx table = null;
        OrderEx singleOrder = null;
        int tableOrderCount = 0;

        String tableSeq = "";
        for(TableEx t : showTableList){
            if(t.getTableName().equals(tableName)) {
                tableSeq = t.getSeqId();
                table = t;
                break;
            }
        }
        tableOrderList = new ArrayList<>();
        for(OrderEx o : Util.orderList){
            if (tableSeq.equals(o.getTableName()) && o.getOrderState() != 2) {
                tableOrderCount += 1;
                tableOrderList.add(o);
                // Ends as the last matching order, which is used only when exactly one matched.
                singleOrder = o;
            }
        }
        if(tableOrderCount ==0) {
            Util.showToast(getApplicationContext(), "桌台" + tableName + "有" + tableOrderCount + "单", Toast.LENGTH_SHORT);

            AlertDialog.Builder ad = new AlertDialog.Builder(TableViewActivity.this);
            ad.setTitle("新开单");

            View view = View.inflate(this, R.layout.dialog_new_order, null);
            final RadioGroup rgType = view.findViewById(R.id.rg_dialog_new_order_type);
            // When half-auto payment is unavailable, the after-meal button starts checked, so
            // tomenu defaults to false.
            if (!Util.getInStoreWaiterHalfAutoPayAvailable()) {
                RadioButton rbCanhou = view.findViewById(R.id.rb_dialog_new_order_canhou);
                rbCanhou.setChecked(true);
            }

            final ListView lvNum = view.findViewById(R.id.lv_new_order_numlist);
            lvNum.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            String[] dataNum = new String[]{
                    "    1人",
                    "    2人",
                    "    3人",
                    "    4人",
                    "    5人",
                    "    6人",
                    "    7人",
                    "    8人",
                    "    9人",
                    "    10人",
                    "    11人",
                    "    12人",
                    "    13人",
                    "    14人",
                    "    15人",
                    "    16人",
                    "    17人",
                    "    18人",
                    "    19人",
                    "    20人",
            };
            lvNum.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, dataNum));
            lvNum.setItemChecked(0, true);
            if (Util.getExRule().getRequireCustomerNumber() == 2) lvNum.setVisibility(View.GONE);


            ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean tomenu = false;
                    switch (rgType.getCheckedRadioButtonId()) {
                        case R.id.rb_dialog_new_order_canqian:
                            System.out.println("checked canqian");
                            tomenu = true;
                            break;
                        case R.id.rb_dialog_new_order_canhou:
                            System.out.println("checked canhou");
                            tomenu = false;
                            break;
                    }

                    selectCustomerNumber = lvNum.getCheckedItemPosition();
                    createOrder(tomenu);

                }
            });
            ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            ad.setView(view);
            selectTable = showTableList.indexOf(table);
            ad.show();
        }else if(tableOrderCount == 1) {
            Intent it = new Intent();
            it.setClass(this,OrderActivity.class);
            it.putExtra("orderid",singleOrder.getSeqId());
            it.putExtra("fromact","table");
            startActivity(it);
        } else {
            Util.showToast(getApplicationContext(), "桌台" + tableName + "有" + tableOrderCount + "单", Toast.LENGTH_SHORT);

            // Each row combines the order's time, its user's name and its item counts by status.
            String[] showOrder = new String[tableOrderCount];
            for(int i = 0;i < tableOrderList.size();i++){
                OrderEx o = tableOrderList.get(i);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());

                int nowYear = calendar.get(Calendar.YEAR);
                int nowDay = calendar.get(Calendar.DAY_OF_YEAR);

                Calendar calendar1 = Calendar.getInstance();
                Date date = new Date(o.getCheckinTime());
                calendar1.setTime(date);

                int year = calendar1.get(Calendar.YEAR);
                int day = calendar1.get(Calendar.DAY_OF_YEAR);

                String timeStr = "";
                // Same year and same day of year gives "HH:mm"; any other day gives "MM/dd HH:mm".
                if (nowYear == year && nowDay == day) {
                    timeStr += fTime.format(o.getCheckinTime());
                } else {
                    timeStr += fTime2.format(o.getCheckinTime());
                }
                // Appends the name of the first user whose seqId equals the order's userId;
                // nothing is added if none matches.
                for(UserEx u : Util.getUserList()){
                    if(u.getSeqId().equals(o.getUserId())) {
                        timeStr += " " + u.getUserName();
                        break;
                    }
                }
                int itemWait = 0;
                int itemCook = 0;
                int itemWork = 0;
                // Item statuses 0, 1 and 2 go to itemWait, itemCook and itemWork, and other
                // statuses are not counted. Items with statuses [0, 1, 1, 2] append " 选好1 下单2
                // 上桌1".
                for(OrderItemEx oi : Util.orderItemList){
                    if(oi.getOrderId().equals(o.getSeqId())){
                        switch(oi.getItemStatus()){
                            case 0:
                                itemWait += 1;
                                break;
                            case 1:
                                itemCook += 1;
                                break;
                            case 2:
                                itemWork += 1;
                                break;
                        }

                    }

                }
                timeStr += " 选好" + itemWait + " 下单" + itemCook +  " 上桌" + itemWork;
                showOrder[i] = timeStr;
            }
            AlertDialog.Builder ad = new AlertDialog.Builder(TableViewActivity.this);
            ad.setTitle("从桌台" + tableName + "选择一个菜单");
            ad.setItems(showOrder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An index equal to tableOrderList.size() takes the new-order path; any other
                    // index opens that order.
                    if (which == tableOrderList.size()) { //新开单
                        for(TableEx t : showTableList){
                            if(t.getTableName().equals(tableName)) {
                                selectTable = showTableList.indexOf(t);
                                break;
                            }
                        }
                        // Rules 1 and 3 ask for a guest count; every other value creates the order
                        // at once with the count unset.
                        if ((Util.getExRule().getRequireCustomerNumber() == 1) ||
                                (Util.getExRule().getRequireCustomerNumber() == 3)) {
                            String[] dataNum = new String[]{
                                    "    1人",
                                    "    2人",
                                    "    3人",
                                    "    4人",
                                    "    5人",
                                    "    6人",
                                    "    7人",
                                    "    8人",
                                    "    9人",
                                    "    10人",
                                    "    11人",
                                    "    12人",
                                    "    13人",
                                    "    14人",
                                    "    15人",
                                    "    16人",
                                    "    17人",
                                    "    18人",
                                    "    19人",
                                    "    20人",
                            };
                            AlertDialog.Builder changeNumberDialog = new AlertDialog.Builder(TableViewActivity.this);
                            changeNumberDialog.setTitle("请选择人数");
                            changeNumberDialog.setSingleChoiceItems(dataNum, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only a tap updates the field; the preselected row fires
                                    // nothing, so without a tap the field keeps its earlier value.
                                    selectCustomerNumber = which;
                                }
                            });
                            changeNumberDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only -1 is replaced, with 0, meaning one guest.
                                    if (selectCustomerNumber == -1) selectCustomerNumber = 0;
                                    createOrder(false);
                                }
                            });

                            changeNumberDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            changeNumberDialog.show();

                        } else {
                            // -2 tells createOrder to leave the guest count unset.
                            selectCustomerNumber = -2;
                            createOrder(false);
                        }
                    } else {
                        Intent it = new Intent();
                        it.setClass(TableViewActivity.this, OrderActivity.class);
                        it.putExtra("orderid", tableOrderList.get(which).getSeqId());
                        it.putExtra("fromact", "table");
                        startActivity(it);
                    }
                }
            });
            ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            ad.show();
        }


    }

    /**
     * Reads selectTable and selectCustomerNumber as set by the dialogs, so it must run after they
     * are assigned.
     */
    private void createOrder(boolean tomenu){
            if (selectTable == -1 || selectCustomerNumber == -1) return;
            OrderEx order = new OrderEx();
            long timestamp = System.currentTimeMillis();
            // The current millisecond timestamp serves as the seqId and as the checkin, checkout
            // and pay times.
            order.setSeqId(String.valueOf(timestamp));
            order.setUserId(Util.getExUser().getSeqId());
            order.setStoreId(Util.getStoreId());
            order.setCheckinTime(timestamp);
            order.setCheckoutTime(timestamp);
            order.setPayTime(timestamp);
            order.setOrderCode("");
            order.setRemark("");

            // The remark becomes the JSON of a default ExRemark; if serializing fails, it stays
            // the empty string set above.
            try{
                ExRemark exRemark = new ExRemark();
                order.setRemark(Util.om.writeValueAsString(exRemark));
            }catch (Exception e){
                e.printStackTrace();
            }

            order.setTableName("");
            // Maps the selectTable code to the stored table seq id; -2 leaves tableName empty.
            if (selectTable == -100) order.setTableName(waimaiSeq);
            else if (selectTable == -200) order.setTableName(zitiSeq);
            else if (selectTable == -300) order.setTableName(dingcanSeq);
            else if (selectTable != -2) order.setTableName(showTableList.get(selectTable).getSeqId());

            // Position 0 stores one guest, and position 19 stores twenty.
            if (selectCustomerNumber != -2) order.setNumberCustomer(selectCustomerNumber + 1);

            // Appended to the shared list that the timer reads, so the tile shows the order on a
            // later tick if its state is 0.
            Util.orderList.add(order);

            // An "add" command for the order is queued; while any command is queued, the header
            // shows progress and logout asks before discarding.
            Command command = new Command();
            command.setTime(System.currentTimeMillis());
            command.setType("add");
            command.setId(order.getSeqId());
            command.setClas("order");
            Util.addCommand(command);


        Intent it = new Intent();
        it.setClass(this,OrderActivity.class);
        it.putExtra("orderid",order.getSeqId());
        it.putExtra("fromact","table");
        // The tomenu extra is set to "1" only for tomenu true; otherwise it is left out.
        if(tomenu) it.putExtra("tomenu", "1");
        startActivity(it);
    }

    /**
     * With queued commands the user must confirm, and confirming clears the queue before
     * finishing; with none it finishes at once.
     */
    private void logout(){
        if (Util.commandList.size() > 0) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("提示");
            ad.setMessage("仍有数据未同步，现在登出将无法同步，仍要登出？");
            ad.setPositiveButton("登出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Util.commandList.clear();
                    finish();
                }
            });
            ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            ad.show();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5000 && resultCode == 5001) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this activity.
        moveTaskToBack(true);
    }
    /**
     * Stopping first keeps at most one timer running when onResume repeats.
     */
    private void startUITimer(){
        stopUITimer();
        uiTimerTask = new TimerTask() {
            @Override
            public void run() {
                RefreshTableMsg refreshTableMsg = new RefreshTableMsg();
                ArrayList<TileMsg> tilesTmp = new ArrayList<TileMsg>();
                // Runs on the Timer's thread, so it only builds plain data and leaves every view
                // change to the Handler.
                System.out.println("refresh ui size : " + Util.orderList.size() + " " + Util.orderItemList.size());
                ObjectMapper om = new ObjectMapper();
                for (int i = 0; i < showTableList.size(); i++) {
                    TableEx t = showTableList.get(i);
                    int tableUnpaidCount = 0;
                    OrderEx tableUnpaidOrder = null;
                    if (Util.orderList != null) {
                        // Both scans hold the list's own monitor while they iterate.
                        synchronized (Util.orderList) {
                            for (OrderEx o : Util.orderList) {
                                Util.addAddress(getApplicationContext(), o.getRemark());
                                // Tiles count only orders in state 0, while taps count every order
                                // whose state is not 2, so a tile can read "空" for a table that a
                                // tap finds orders on.
                                if (t.getSeqId().equals(o.getTableName()) && o.getOrderState() == 0) {
                                    tableUnpaidCount++;
                                    tableUnpaidOrder = o;
                                }
                            }
                        }
                    }
                    // Zero matches gives the name with "空", inactive. Two or more gives the count
                    // with "单", active. Exactly one gives the details below.
                    if (tableUnpaidCount == 0) {
                        tilesTmp.add(new TileMsg(t.getTableName(), "", "", "", "空", false, false));
                    } else if (tableUnpaidCount != 1) {
                        tilesTmp.add(new TileMsg(t.getTableName(), "", "", "", tableUnpaidCount + "单", true, false));
                    } else {
                        Date createDate = new Date(tableUnpaidOrder.getCheckinTime());
                        Date nowDate = new Date();
                        // Starts from getTotal and is replaced by the remark's realTotal when that
                        // exists and is not zero, so {"realTotal": 58.5} shows "58.5".
                        String totalStr = String.valueOf(tableUnpaidOrder.getTotal());
                        if (!tableUnpaidOrder.getRemark().equals("")) {
                            HashMap<String, Object> hashMap = null;
                            try {
                                hashMap = om.readValue(tableUnpaidOrder.getRemark(), HashMap.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (hashMap != null) {
                                if (hashMap.get("realTotal") != null && 0 != Double.valueOf(hashMap.get("realTotal").toString())) {
                                    totalStr = hashMap.get("realTotal").toString();
                                }
                            }
                        }
                        int itemWork = 0;
                        int itemCook = 0;
                        if (Util.orderItemList != null) {
                            synchronized (Util.orderItemList) {
                                for (OrderItemEx oi : Util.orderItemList) {
                                    if (oi.getOrderId().equals(tableUnpaidOrder.getSeqId())) {
                                        if (oi.getItemStatus() == 1) itemCook += 1;
                                        if (oi.getItemStatus() == 2) itemWork += 1;
                                    }
                                }
                            }
                        }
                        // An order with no items in status 1 or 2 shows a total of "0" whatever
                        // the stored total is.
                        if (itemCook == 0 && itemWork == 0) {
                            totalStr = "0";
                        }
                        // Orders created less than 86400000 ms (24 h) ago show the time only;
                        // older ones show the month and day. For example, an order from 25 hours
                        // ago shows the date. The main thread formats with fTime, so this thread
                        // makes its own.
                        String createDateStr = (createDate.getTime() + 86400000 > nowDate.getTime()) ? new SimpleDateFormat("HH:mm", Locale.CHINA).format(createDate) : fDate2.format(createDate);
                        // The tile shows the name, the total, the time and cooking/served counts,
                        // such as "2/1" for two items cooking and one served.
                        tilesTmp.add(new TileMsg(t.getTableName(), totalStr, "", createDateStr, itemCook + "/" + itemWork, true, false));
                    }
                }
                refreshTableMsg.setTmlist(tilesTmp);
                // The new-order badge count comes from Util.checkUnreadOrder on each tick.
                refreshTableMsg.setNewOrder(Util.checkUnreadOrder());
                if (handler != null) {
                    Message message = new Message();
                    message.what = 10;
                    message.obj = refreshTableMsg;
                    handler.sendMessage(message);
                }
            }

        };
        uiTimer = new Timer(true);
        // The Timer is a daemon thread; the first run comes after 100 ms and later runs follow
        // every 2000 ms.
        uiTimer.schedule(uiTimerTask, 100, 2000);
    }
    /**
     * Cancels both the timer and the task and clears them; it does nothing when none is running.
     */
    private void stopUITimer() {
        if (uiTimer != null) {
            uiTimer.cancel();
            uiTimer = null;
        }
        if(uiTimerTask != null) {
            uiTimerTask.cancel();
            uiTimerTask = null;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        Util.con = this.getApplicationContext();
        Util.act = this;
        startUITimer();
        tvHeaderMenu.setTypeface(Util.getFont());
        tvHeaderMenu.setVisibility(View.VISIBLE);
        Properties properties = Util.getConfig(this, "login.cfg");
        properties.put("mainview", "table");
        properties.put("stview", "0");
        Util.setConfig(this, "login.cfg", properties);

    }

    @Override
    protected void onPause() {
        super.onPause();
        stopUITimer();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Tile content in the argument order of TileView.setText: tl the table name, tl2 the total, tr
     * empty, bl the time, br the status text, plus the active and reverse flags.
     */
    private class TileMsg{
        private String tl, tr;

        public String getTl2() {
            return tl2;
        }

        public void setTl2(String tl2) {
            this.tl2 = tl2;
        }

        private String tl2;
        private String bl, br;
        private boolean active;
        private boolean reverse;

        public TileMsg(String tl, String tl2, String tr, String bl, String br, boolean active,boolean reverse) {
            this.tl = tl;
            this.tl2 = tl2;
            this.tr = tr;
            this.bl = bl;
            this.br = br;
            this.active = active;
            this.reverse = reverse;
        }

        public String getTl() {
            return tl;
        }

        public void setTl(String tl) {
            this.tl = tl;
        }

        public String getTr() {
            return tr;
        }

        public void setTr(String tr) {
            this.tr = tr;
        }

        public String getBl() {
            return bl;
        }

        public void setBl(String bl) {
            this.bl = bl;
        }

        public String getBr() {
            return br;
        }

        public void setBr(String br) {
            this.br = br;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public boolean isReverse() {
            return reverse;
        }

        public void setReverse(boolean reverse) {
            this.reverse = reverse;
        }
    }
    /**
     * Carries one tick's tile list and unread count from the timer thread to the Handler; a new
     * instance is built each tick.
     */
    private class RefreshTableMsg{
        private ArrayList<TileMsg> tmlist;
        private int newOrder;

        public ArrayList<TileMsg> getTmlist() {
            return tmlist;
        }

        public void setTmlist(ArrayList<TileMsg> tmlist) {
            this.tmlist = tmlist;
        }

        public int getNewOrder() {
            return newOrder;
        }

        public void setNewOrder(int newOrder) {
            this.newOrder = newOrder;
        }
    }
}
