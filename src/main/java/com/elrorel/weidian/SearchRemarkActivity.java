/*
 * Lets the user edit the contact remark of one order: name, phone, address and a delivery time
 * slot. The remark is also filled from a saved-address list that can be searched. onCreate reads
 * the order id from the intent, binds the views and calls initEvent. initEvent finds the order in
 * Util.orderList, then fillRemarkTimeList parses its remark and fills two parallel slot lists that
 * the time spinner shows. Confirm writes the edited remark back into the order, queues an "update"
 * Command for it, and finishes with result 3001. Typing in the search box re-filters the addresses
 * stored in addrlist.cfg, and tapping one fills the form and confirms at once.
 */
package com.elrorel.weidian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elrorel.weidian.entity.Command;
import com.elrorel.weidian.entity.ExRemark;
import com.elrorel.weidian.entity.OrderEx;
import com.elrorel.weidian.entity.TableEx;
import com.elrorel.weidian.util.Util;
import com.elrorel.weidian.views.AddressListViewAdapter;
import com.elrorel.weidian.views.ListItemClickCallBack;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Implements ListItemClickCallBack so the AddressListViewAdapter built in initAddressList can
 * report clicks on buttons inside a row to onClick below.
 */
public class SearchRemarkActivity extends Activity implements ListItemClickCallBack{
    private LinearLayout llAddress, llPhone, llTime, llButtons, llSearch;

    private EditText etAddress, etName;
    private Button btnClear, btnRemarkCancel, btnRemarkConfirm, btnSearchCancel;
    private EditText etSearchRemark,etPhone;
    private ListView lvSearchRemarkResult;
    private TextView tvHeaderLeft, tvHeaderRight, iconSearch;

    private CheckBox cbTomorrow;
    private Spinner spRemarkTime,spSearchType;

    /**
     * Starts as the "orderid" intent extra; the confirm handler may replace it with the id found
     * in Util.updateIdHistory.
     */
    private String currentOrderId = "";

    private AddressListViewAdapter alvAdapter = null;
    private ArrayList<HashMap<String, String>> alvData = null;

    /**
     * Kept in step with remarkTimeValueList: entry i is the label shown in the spinner and entry i
     * of the other list is its epoch time in milliseconds, where 0 stands for "尽快".
     */
    private ArrayList<String> remarkTimeStringList = new ArrayList<String>();
    private ArrayList<Long> remarkTimeValueList = new ArrayList<Long>();
    
    
    /**
     * 
     * @方法名：onCreate
     * @功能描述： 初始化控件
     * @参数 @param savedInstanceState
     * @return void
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_remark);
        // Requires the starting intent to carry extras with an "orderid" string.
        this.currentOrderId = this.getIntent().getExtras().getString("orderid");
        // onResume stores these same two values again whenever this screen comes back to the
        // front.
        Util.con = getApplicationContext();
        Util.act = this;
        findEverything();
        initEvent();
    }

    
    /**
     * 
     * @方法名：findEverything
     * @功能描述： 绑定控件
     * @参数
     * @return void
     */
    private void findEverything() {
        tvHeaderLeft = (TextView) findViewById(R.id.tv_header_left);
        tvHeaderRight = (TextView) findViewById(R.id.tv_header_right);
        iconSearch = (TextView) findViewById(R.id.icon_search);

        etSearchRemark = (EditText) findViewById(R.id.et_search_remark);
        lvSearchRemarkResult = (ListView) findViewById(R.id.lv_search_result);
 
        spRemarkTime = (Spinner) findViewById(R.id.sp_remark_timelist);
        etName = (EditText) findViewById(R.id.et_remark_name);
        etPhone = (EditText) findViewById(R.id.et_remark_phone);
        etAddress = (EditText) findViewById(R.id.et_remark_address);
        cbTomorrow = (CheckBox) findViewById(R.id.cb_remark_tomorrow);
        btnRemarkCancel = (Button) findViewById(R.id.btn_remark_cancel);
        btnRemarkConfirm = (Button) findViewById(R.id.btn_remark_confirm);
        btnSearchCancel = (Button) findViewById(R.id.btn_search_cancel);
        btnClear = (Button) findViewById(R.id.btn_clear);

        llTime = (LinearLayout) findViewById(R.id.ll_remark_time);
        llPhone = (LinearLayout) findViewById(R.id.ll_remark_phone);
        llAddress = (LinearLayout) findViewById(R.id.ll_remark_address);
        llButtons = (LinearLayout) findViewById(R.id.ll_remark_btns);
        llSearch = (LinearLayout) findViewById(R.id.ll_search);
           
        spSearchType = (Spinner) findViewById(R.id.sp_search_type);
    }

    /**
     * 
     * @方法名：initEvent
     * @功能描述： 添加点击事件
     * @参数
     * @return void
     */
    private void initEvent() {
        // init header
        tvHeaderLeft.setText("");
        tvHeaderRight.setText("联系人信息");

        // init search bar
        iconSearch.setTypeface(Util.getFont());

        // Runs once with an empty search box, so every saved address is listed at first.
        initAddressList();
        etSearchRemark.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit rebuilds the filtered list from the config file again.
                initAddressList();
            }
        });
        etSearchRemark.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While the search box has focus, only the search bar and the results are shown;
                // losing focus restores the form and hides the soft keyboard.
                if(hasFocus) {
                    spSearchType.setVisibility(View.GONE);
                    llTime.setVisibility(View.GONE);
                    llPhone.setVisibility(View.GONE);
                    llAddress.setVisibility(View.GONE);
                    llButtons.setVisibility(View.GONE);
                    btnSearchCancel.setVisibility(View.VISIBLE);
                    btnClear.setVisibility(View.VISIBLE);
                } else {
                    spSearchType.setVisibility(View.VISIBLE);
                    llTime.setVisibility(View.VISIBLE);
                    llPhone.setVisibility(View.VISIBLE);
                    llAddress.setVisibility(View.VISIBLE);
                    llButtons.setVisibility(View.VISIBLE);
                    btnSearchCancel.setVisibility(View.GONE);
                    btnClear.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) SearchRemarkActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSearchRemark.getWindowToken(), 0);
                }
            }
        });

        btnSearchCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taking focus away fires the listener above, which restores the form.
                etSearchRemark.clearFocus();
            }
        });

        // init remark bar
        OrderEx currentOrder = null;
        // There is no break, so if several orders share the id, the last one found is used.
        for (OrderEx order : Util.orderList) {
            if (order.getSeqId().equals(currentOrderId)) {
                currentOrder = order;
            }
        }
        // Returning here skips every setup step below, including both spinners' adapters and all
        // the button listeners.
        if (currentOrder == null) {
            Toast.makeText(SearchRemarkActivity.this, "未找到菜单", Toast.LENGTH_SHORT).show();
            return;
        }

        String tableName = "";
        for (TableEx table : Util.getTableList()) {
            // The order's getTableName value is compared with each table's seqId, not with a table
            // name.
            if (table.getSeqId().equals(currentOrder.getTableName())) {
                tableName = table.getTableName();
            }
        }

        // Must run before the spinner adapter is built, because it fills both slot lists and sets
        // the tomorrow checkbox.
        final ExRemark curRemark = fillRemarkTimeList(currentOrder, cbTomorrow);

        etName.setText(curRemark.getName());
        etPhone.setText(curRemark.getPhone());
        etAddress.setText(curRemark.getAddress());

        LinearLayout llRemarkAddr = (LinearLayout) findViewById(R.id.ll_remark_address);
        // The address row is shown only for the table named "外卖"; for any other table it is hidden
        // and the address field is emptied, so confirm saves an empty address.
        if (tableName.equals("外卖")) {
            llRemarkAddr.setVisibility(LinearLayout.VISIBLE);
        } else {
            llRemarkAddr.setVisibility(LinearLayout.GONE);
            etAddress.setText("");
        }

        // init spinner
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, remarkTimeStringList);
        // The adapter wraps remarkTimeStringList itself, so the checkbox listener can clear and
        // refill that list and then call notifyDataSetChanged to redraw the spinner.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRemarkTime.setAdapter(adapter);

        // Toggling the checkbox rebuilds both slot lists. When it is checked, the slots run from
        // today's midnight with no "尽快" entry; when it is unchecked, the list starts with "尽快" and
        // then the first quarter-hour slot at least 31 minutes ahead.
        cbTomorrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                remarkTimeStringList.clear();
                remarkTimeValueList.clear();

                SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.CHINA);
                // Local midnight of today: the time is moved by the zone's raw offset (daylight
                // saving ignored), floored to the day and moved back. With UTC+8 at 05:00 local,
                // this is 00:00 of the same local day. It must stay identical to the same formula
                // in fillRemarkTimeList so the lists rebuilt here match.
                long today = ((System.currentTimeMillis() + TimeZone.getDefault().getRawOffset())
                        / 86400000) * 86400000 - TimeZone.getDefault().getRawOffset();
                Date now = new Date(System.currentTimeMillis());
                // Now is cut to the whole minute and 31 minutes are added, then it is rounded up
                // to the next quarter below. For example, 10:07:40 becomes 10:38, which is case 2,
                // so the first slot is 10:45.
                Date cur = new Date(System.currentTimeMillis() / 60000 * 60000 + 60000 * 31);
                switch (cur.getMinutes() / 15) {
                case 0:
                    cur.setMinutes(15);
                    break;
                case 1:
                    cur.setMinutes(30);
                    break;
                case 2:
                    cur.setMinutes(45);
                    break;
                // Minutes 45 to 59 go to the top of the next hour. For example, 10:20 plus 31
                // minutes is 10:51, which becomes 11:00.
                case 3:
                    cur.setMinutes(0);
                    cur.setTime(cur.getTime() + 60 * 60000);
                    break;
                }

                if (((CheckBox) v).isChecked()) {
                    cur = new Date(today);
                } else {
                    remarkTimeStringList.add("尽快");
                    remarkTimeValueList.add((long) 0);
                }

                // Slots are added every 15 minutes until the day of month changes, so the last
                // slot is 23:45 at most. In tomorrow mode the values are today's times, and a day
                // is added only when saving.
                while (cur.getDate() == now.getDate()) {
                    remarkTimeStringList.add(format.format(cur));
                    remarkTimeValueList.add(cur.getTime());
                    cur.setTime(cur.getTime() + 15 * 60000);
                }
                adapter.notifyDataSetChanged();
                // The selection always resets to the first entry after a rebuild, whether that is
                // "尽快" or midnight.
                spRemarkTime.setSelection(0);
            }
        });

        // The slot is found by its value. Tomorrow times are stored a day ahead of the list
        // values, so a day is subtracted before the lookup. A stored time of 0 selects "尽快".
        if (cbTomorrow.isChecked()) {
            spRemarkTime.setSelection(remarkTimeValueList.indexOf(curRemark.getTime() - 86400000));
        } else {
            spRemarkTime.setSelection(remarkTimeValueList.indexOf(curRemark.getTime()));
        }

        btnRemarkConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order may have been renamed by a poll since this screen opened.
                String orderRealId = Util.updateIdHistory.get(currentOrderId);
                if (orderRealId != null) {
                    currentOrderId = orderRealId;
                }
                OrderEx currentOrder = null;
                // Orders that do not match are skipped. The matching order is updated, a command
                // is queued and the loop stops, so at most one order changes.
                for (OrderEx order : Util.orderList) {
                    if (order.getSeqId().equals(currentOrderId)) {
                        currentOrder = order;
                    } else {
                        continue;
                    }
                    // If parsing or writing fails, the remark stays unchanged: a toast says so and
                    // the screen stays open, with nothing queued.
                    try {
                        ExRemark remark = Util.om.readValue(currentOrder.getRemark(),
                                ExRemark.class);
                        remark.setName(etName.getText().toString());
                        remark.setPhone(etPhone.getText().toString());
                        remark.setAddress(etAddress.getText().toString());
                        // List values always hold today's date, so in tomorrow mode exactly one
                        // day is added to get the stored time.
                        if (cbTomorrow.isChecked()) {
                            remark.setTime(remarkTimeValueList.get(spRemarkTime.getSelectedItemPosition()) + 24 * 60 * 60 * 1000);
                        } else {
                            remark.setTime(remarkTimeValueList.get(spRemarkTime.getSelectedItemPosition()));
                        }
                        // The remark is kept as serialized text inside the order, so it is parsed,
                        // edited and written back as a whole.
                        currentOrder.setRemark(Util.om.writeValueAsString(remark));
                    } catch (Exception e) {
                        Toast.makeText(SearchRemarkActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The queued command names only the class, type and id; it carries no remark
                    // data of its own.
                    Command command = new Command();
                    command.setTime(System.currentTimeMillis());
                    command.setType("update");
                    command.setId(currentOrder.getSeqId());
                    command.setClas("order");
                    Util.addCommand(command);
                    break;
                }

                // Result 3001 is set even when no order with the id was found.
                Intent returnIntent = new Intent();
                SearchRemarkActivity.this.setResult(3001, returnIntent);
                SearchRemarkActivity.this.finish();
            }
        });

        btnRemarkCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchRemarkActivity.this.finish();
            }

        });

        btnClear.setTypeface(Util.getFont());
        btnClear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                etSearchRemark.setText("");
            }
        });

        //init search type
        final String[] searchTypeList = {"姓名地址","电话号码"};
        final ArrayAdapter<String> spSearchTypeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, searchTypeList);
        spSearchTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSearchType.setAdapter(spSearchTypeAdapter);
        // The search type chosen last time is kept in login.cfg under "addrSearchType" as an index
        // into searchTypeList.
        Object addrTypeObj = Util.getConfig(this, "login.cfg").get("addrSearchType");
        if (addrTypeObj != null) {
            spSearchType.setSelection(Integer.valueOf(addrTypeObj.toString()));
            etSearchRemark.setHint("请输入"+searchTypeList[Integer.valueOf(addrTypeObj.toString())]);
        }
        spSearchType.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Properties properties = Util.getConfig(SearchRemarkActivity.this, "login.cfg");
                // Each selection, including one made in code, writes the index back to login.cfg.
                properties.put("addrSearchType", position + "");
                Util.setConfig(SearchRemarkActivity.this, "login.cfg", properties);
                switch (position) {
	                case 0:
	                    etSearchRemark.setInputType(InputType.TYPE_CLASS_TEXT);
	                    etSearchRemark.setHint("请输入姓名地址");
	                    break;
	                case 1:
	                    // In phone mode only digits can be typed into the search box.
	                    etSearchRemark.setInputType(InputType.TYPE_CLASS_NUMBER);
	                    etSearchRemark.setHint("请输入电话号码");
	                    break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
    }

    
    /**
     * 
     * @方法名：initAddressList
     * @功能描述： 初始化电话号码地址列表
     * @参数
     * @return void
     */
    @SuppressWarnings("unchecked")
    private void initAddressList() {
        // The filter is a plain, case-sensitive substring match on the current text.
        String text = etSearchRemark.getText().toString();

        ArrayList<ExRemark> remarkList = new ArrayList<ExRemark>();

        try {
            // load addresses from config
            Properties properties = Util.getConfig(getApplicationContext(), "addrlist.cfg");
            // A missing key, or a parse or read failure (the catch below is empty), leaves
            // remarkList empty, so the list is shown blank.
            if (properties.get("addrlist") != null) {
                String addrlist = properties.get("addrlist").toString();
                ExRemark[] addrArray = Util.om.readValue(addrlist, ExRemark[].class);
                for (int i = 0; i < addrArray.length; i++) {
                    remarkList.add(addrArray[i]);
                }
            }

        } catch (Exception e) {
          
        }

        // set list view adapter
        if (alvData == null) {
            alvData = new ArrayList<HashMap<String, String>>();
        }
        // The same alvData list is cleared and refilled in place, and the adapter is created and
        // attached only once.
        alvData.clear();
        if (alvAdapter == null) {
            alvAdapter = new AddressListViewAdapter(alvData, this, this);
            lvSearchRemarkResult.setAdapter(alvAdapter);
        }
        for (ExRemark remark : remarkList) {
            // Empty text lists every address; otherwise an entry is kept if its name, phone or
            // address contains the text.
            if (text.equals("") || remark.getName().indexOf(text) > -1 || remark.getPhone().indexOf(text) > -1
                    || remark.getAddress().indexOf(text) > -1) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", remark.getName());
                map.put("phone", remark.getPhone());
                map.put("address", remark.getAddress());
                map.put("id", remark.getId());
                alvData.add(map);
            }
        }
        alvAdapter.notifyDataSetChanged();

        // add address item click listener
        lvSearchRemarkResult.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a saved address fills the three fields, restores the form by clearing
                // focus, and then runs the confirm handler, which saves and closes the screen.
                etName.setText(alvData.get(position).get("name"));
                etPhone.setText(alvData.get(position).get("phone"));
                etAddress.setText(alvData.get(position).get("address"));
                etSearchRemark.clearFocus();
                btnRemarkConfirm.performClick();
            }
        });
    }

    /**
     * 
     * @方法名：onClick
     * @功能描述： 电话号码地址列表，点击事件
     * @参数 @param containingView
     * @参数 @param clickedView
     * @参数 @param position
     * @参数 @param clickedViewId
     * @参数 @param item
     * @return void
     */
    @Override
    public void onClick(View containingView, View clickedView, int position, int clickedViewId, HashMap<String, String> item) {
        // Only the delete button inside a row is handled; after deleting, the list is reloaded
        // from the config with the current search text.
        if (clickedViewId == R.id.tv_address_delete) {
            Util.deleteAddress(getApplicationContext(), item.get("id"));
            initAddressList();
        }
    }

    
    /**
     * 
     * @方法名：fillRemarkTimeList
     * @功能描述： 填充备注时间列表
     * @参数 @param currentOrder
     * @参数 @param cb
     * @return ExRemark
     */
    private ExRemark fillRemarkTimeList(OrderEx currentOrder,CheckBox cb) {
        ExRemark remark = null;
        try {
            remark = Util.om.readValue(currentOrder.getRemark(), ExRemark.class);
        } catch (IOException e) {
           e.printStackTrace();
        }

        Date now = new Date(System.currentTimeMillis());

        boolean hasQuickTime = true;
        boolean tomorrowCheck = false;

        boolean modifyCommand = false;

        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.CHINA);
        // Uses the same midnight formula as the checkbox listener, so the slot values built here
        // and there match.
        long today = ((System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 86400000) * 86400000 - TimeZone.getDefault().getRawOffset();

        // The first slot is rounded up in the same way as in the checkbox listener.
        Date cur = new Date(System.currentTimeMillis() / 60000 * 60000 + 60000 * 31);
        switch (cur.getMinutes() / 15) {
        case 0:
            cur.setMinutes(15);
            break;
        case 1:
            cur.setMinutes(30);
            break;
        case 2:
            cur.setMinutes(45);
            break;
        case 3:
            cur.setMinutes(0);
            cur.setTime(cur.getTime() + 60 * 60000);
            break;
        }


        // A stored time of 0 ("尽快") is kept as it is. A time today but before the first open slot
        // is reset to 0. A time tomorrow turns the checkbox on, drops "尽快" and starts the slots at
        // midnight. Any other time is reset to 0.
        if (remark.getTime() == 0) {
            hasQuickTime = true;
        } else if (remark.getTime() >= today && remark.getTime() < today + 86400000) {
            hasQuickTime = true;
            // For example, if the first slot is 10:45, a stored time of 10:30 today falls back to
            // "尽快".
            if (remark.getTime() < cur.getTime()) {
                remark.setTime(0);
                modifyCommand = true;
            }
        } else if (remark.getTime() >= today + 86400000 && remark.getTime() < today + 86400000 * 2) {
            hasQuickTime = false;
            tomorrowCheck = true;
            cur = new Date(today);
        } else {
            // Times before today or after tomorrow both become "尽快", and the list keeps its "尽快"
            // entry.
            remark.setTime(0);
            modifyCommand = true;
        }

        // The checkbox is set in code, which does not fire its click listener, so the lists built
        // here are the ones the spinner shows.
        if (tomorrowCheck) {
            cb.setChecked(true);
        } else {
            cb.setChecked(false);
        }

        // Only when the stored time was reset is the changed remark written back and an "update"
        // command queued, before the user confirms anything.
        if (modifyCommand) {
            try {
                currentOrder.setRemark(Util.om.writeValueAsString(remark));
            } catch (IOException e) {
                e.printStackTrace();
            }
            Command command = new Command();
            command.setTime(System.currentTimeMillis());
            command.setType("update");
            command.setId(currentOrder.getSeqId());
            command.setClas("order");
            Util.addCommand(command);
        }

        remarkTimeStringList.clear();
        remarkTimeValueList.clear();
        // Left out only in tomorrow mode, matching the checkbox listener when it is checked.
        if (hasQuickTime) {
            remarkTimeStringList.add("尽快");
            remarkTimeValueList.add((long) 0);
        }
        // In tomorrow mode cur is today's midnight, so this adds 96 slots from 00:00 to 23:45.
        while (cur.getDate() == now.getDate()) {
            remarkTimeStringList.add(format.format(cur));
            remarkTimeValueList.add(cur.getTime());
            cur.setTime(cur.getTime() + 15 * 60000);
        }
        // Returns the parsed remark, with its time possibly reset to 0, so initEvent can fill the
        // form fields and select the spinner slot.
        return remark;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stored again here because another activity may have set these Util fields while this
        // screen was in the background.
        Util.con = getApplicationContext();
        Util.act = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
