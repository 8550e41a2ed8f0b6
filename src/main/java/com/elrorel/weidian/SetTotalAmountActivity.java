/*
 * Takes a payment amount from an on-screen keypad, scans a code with CaptureActivity and sends a
 * pay request through PayUtil, whose reply arrives as a message on the handler and is shown in one
 * reused modal dialog. A paid reply records an OrderEx in Util.orderList and queues "add" and
 * "update" commands through Util.addCommand. A still-pending pay reply schedules one query under
 * the same client_sn. The "new order" button opens a dialog to choose a table kind and a customer
 * count, creates an empty order and opens OrderActivity. client_sn, recorded_sn and current_work
 * carry state between the pay request, the query and the reply handling.
 */
package com.elrorel.weidian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.elrorel.weidian.entity.Command;
import com.elrorel.weidian.entity.ExRemark;
import com.elrorel.weidian.entity.OrderEx;
import com.elrorel.weidian.entity.TableEx;
import com.elrorel.weidian.util.PayUtil;
import com.elrorel.weidian.util.Util;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Registered as the click listener of the twelve keypad buttons only; all other views get their
 * own anonymous listeners.
 */
public class SetTotalAmountActivity extends Activity implements View.OnClickListener{

	private TextView tvHeaderLeft;
	private TextView tvHeaderRight;
	private TextView tvHeaderMenu;
	private TextView tvLog;
	
	private EditText etRemark;
	private EditText etTotalAmount;
	private Button btnStartScan;
	private Button btnQueryOrder;
	private Button btnNewOrder;
	private Button btnTable;
	private Button btnStatistics;
	
	private TextView tvCsn;
	
	private Button kb0,kb1,kb2,kb3,kb4,kb5,kb6,kb7,kb8,kb9,kbDot,kbBack;
	
	/**
	 * Created in onCreate; each PayUtil reply arrives as a message whose obj string goes to
	 * dealPayResult, and the delayed follow-up query is posted here too.
	 */
	private Handler handler = null;
	/**
	 * One dialog serves both the waiting and the result state; updatePayDialog creates it on first
	 * use and reuses it afterwards.
	 */
	private AlertDialog payDialog = null;
	
	/**
	 * Gives 17 digits down to the millisecond, which sqbpay appends to the store code to form a
	 * new client_sn for each pay request.
	 */
	private SimpleDateFormat payTimeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	/**
	 * Merchant serial of the latest pay request; sqbQuery sends it and dealPayResult compares it
	 * with recorded_sn.
	 */
	private String client_sn = "";
	/**
	 * Serial for which a paid order has already been created, so repeated PAID replies for it add
	 * nothing.
	 */
	private String recorded_sn = "";
	private String current_dynamic_id = "";
	/**
	 * Either "pay" or "query"; it decides whether a pending order status is polled again or
	 * reported as a failure.
	 */
	private String current_work = "";
	/**
	 * Read from the "tablename" extra and written onto orders created by createOrder(double).
	 */
	private String current_tableName="";
	/**
	 * Formats an amount in cents with no decimals. For example 0.29 * 100 gives
	 * 28.999999999999996, which rounds to "29".
	 */
	private DecimalFormat df = new DecimalFormat("0");
	private DecimalFormat df00 = new DecimalFormat("0.00");
	
	/**
	 * -1 means nothing chosen yet. The dialog sets -100, -200, -300 for the three named tables or
	 * -2 for none; any other value indexes showTableList.
	 */
	private int selectTable = -1;
	/**
	 * Position in the customer list, from 0 to 19; createOrder(boolean) stores it plus one. It
	 * stays -1 until the dialog is confirmed.
	 */
	private int selectCustomerNumber = -1;
	
	/**
	 * Clearing one radio group fires the other group's listener. This flag stops that listener
	 * from clearing the first group in return.
	 */
	private boolean listenRadioGroup = true;
	
	private ArrayList<TableEx> showTableList = new ArrayList<TableEx>();
	
	/**
	 * Set in onResume after the amount is selected, so the next keypad press replaces the whole
	 * amount instead of appending to it.
	 */
	private boolean etCleanFlag = false;
	
	/**
	 * Seq ids of the three tables found by name in createOrder(boolean), used when selectTable
	 * holds a negative table kind.
	 */
	private String waimaiSeq, zitiSeq, dingcanSeq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_total_amount);
		// Util keeps the current context and activity; onResume sets them again when the activity
		// comes back to the front.
		Util.con = getApplicationContext();
		Util.act = this;
		// The intent must carry extras with a "tablename" entry.
		this.current_tableName=getIntent().getExtras().getString("tablename");
		findEverything();
		initEvent();
		// A Handler built without a Looper binds to the thread running onCreate, the main thread,
		// so dealPayResult can update views directly.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				dealPayResult(msg.obj.toString());
			}
		};
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
	}

	private void findEverything(){
		tvHeaderLeft = (TextView)findViewById(R.id.tv_header_left);
		tvHeaderRight = (TextView)findViewById(R.id.tv_header_right);
		tvHeaderMenu = (TextView)findViewById(R.id.tv_header_menu);
		tvLog = (TextView)findViewById(R.id.tv_log);
		etTotalAmount = (EditText)findViewById(R.id.et_total_amount);
		etRemark = (EditText)findViewById(R.id.et_remark);
		btnStartScan = (Button)findViewById(R.id.btn_start_scan);
		btnQueryOrder = (Button)findViewById(R.id.btn_query_order);
		btnNewOrder = (Button)findViewById(R.id.btn_new_order);
		btnTable = (Button)findViewById(R.id.btn_table);
		btnStatistics = (Button)findViewById(R.id.btn_statistics);
		tvCsn = (TextView)findViewById(R.id.tv_client_sn);
		kb1 = (Button)findViewById(R.id.tk_1);
		kb2 = (Button)findViewById(R.id.tk_2);
		kb3 = (Button)findViewById(R.id.tk_3);
		kb4 = (Button)findViewById(R.id.tk_4);
		kb5 = (Button)findViewById(R.id.tk_5);
		kb6 = (Button)findViewById(R.id.tk_6);
		kb7 = (Button)findViewById(R.id.tk_7);
		kb8 = (Button)findViewById(R.id.tk_8);
		kb9 = (Button)findViewById(R.id.tk_9);
		kb0 = (Button)findViewById(R.id.tk_0);
		kbDot = (Button)findViewById(R.id.tk_dot);
		kbBack = (Button)findViewById(R.id.tk_back);
	}

	private void initEvent(){
		tvHeaderLeft.setText(Util.getTradeName());
		tvHeaderRight.setText("扫码");
		
		// One listener serves both header views: it asks for confirmation before calling logout.
		View.OnClickListener logoutListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder ad = new AlertDialog.Builder(SetTotalAmountActivity.this);
				ad.setTitle("登出");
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
				ad.show();
			}
		};
		tvHeaderRight.setOnClickListener(logoutListener);
		tvHeaderMenu.setOnClickListener(logoutListener);
		
		btnTable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the table or statistics screen finishes this activity, so it is not kept
				// on the back stack.
				Intent intent = new Intent();
				intent.setClass(SetTotalAmountActivity.this, TableViewActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		btnStatistics.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SetTotalAmountActivity.this, StatisticsActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		// Without a key listener the system keyboard cannot edit the amount; it changes only
		// through the keypad's onClick.
		etTotalAmount.setKeyListener(null);
		
		etTotalAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Text that is already valid only toggles the scan button: it is enabled for a
				// nonzero amount. Text that needed trimming is written back, which runs this
				// watcher once more with the fixed string, and the cursor is kept at the end.
				String str = fixTotalAmount(s.toString());
				if(str.equals(s.toString())){
					if(checkTotalAmount(str)){
						btnStartScan.setEnabled(true);
					}else{
						btnStartScan.setEnabled(false);
					}
				}else{
					etTotalAmount.setText(str);
					etTotalAmount.setSelection(etTotalAmount.length());
				}
			}
		});
		
		btnStartScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The amount goes along as an extra. The request code 4000 is what
				// onActivityResult checks for.
				Intent intent = new Intent(getApplicationContext(),CaptureActivity.class);
				intent.putExtra("total_amount", etTotalAmount.getText().toString());
				startActivityForResult(intent,4000);
			}
		});
		
		btnQueryOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sqbQuery();
			}
		});
		
		btnNewOrder.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SetTotalAmountActivity.this);
				builder.setTitle("新开单（餐前收款）");
				View vi = View.inflate(SetTotalAmountActivity.this, R.layout.dialog_select_table, null);
				final ListView lvNum = (ListView)vi.findViewById(R.id.lv_new_order_numlist);
				lvNum.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				
				// Row positions 0 to 19 stand for 1 to 20 customers, since createOrder(boolean)
				// adds one to the position.
				String numList[] = new String[]{
						"    1人","    2人","    3人","    4人","    5人","    6人","    7人","    8人","    9人","    10人" 
						,"    11人","    12人","    13人","    14人","    15人","    16人","    17人","    18人","    19人","    20人"
				};
				ArrayAdapter<?> adapter = new ArrayAdapter<Object>(SetTotalAmountActivity.this, android.R.layout.simple_list_item_single_choice, numList);
				lvNum.setAdapter(adapter);
				// Row 0 is checked in advance, so the position read on confirm is 0 even when the
				// list is hidden, which gives a count of 1.
				lvNum.setItemChecked(0, true);
				
				if(Util.getExRule().getRequireCustomerNumber()==2){
					lvNum.setVisibility(View.GONE);
				}
				
				final RadioGroup rgTable = (RadioGroup)vi.findViewById(R.id.rg_dialog_select_table);
				
				final RadioGroup rgTable2 = (RadioGroup)vi.findViewById(R.id.rg_dialog_select_table_2); 
				// The second group holds the no-table choice and is shown next to the group of
				// named table kinds.
				rgTable2.setVisibility(View.VISIBLE);
				
				rgTable.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if(listenRadioGroup){
							listenRadioGroup = false;
							rgTable2.clearCheck();
							listenRadioGroup = true;
						}
					}
				});
				
				rgTable2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if(listenRadioGroup){
							listenRadioGroup = false;
							rgTable.clearCheck();
							listenRadioGroup = true;
						}
					}
				});
				
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If neither group has a check, selectTable keeps its earlier value. At
						// its initial -1, createOrder(true) returns without doing anything.
						switch (rgTable.getCheckedRadioButtonId()) {
							case R.id.rb_dialog_select_table_dingcan:
								System.out.println("checked dingcan");
								selectTable = -300;
								break;
							case R.id.rb_dialog_select_table_waimai:
								System.out.println("checked waimai");
								selectTable = -100;
								break;
							case R.id.rb_dialog_select_table_ziti:
								System.out.println("checked ziti");
								selectTable = -200;
								break;
						}
						// The no-table choice maps to -2, which leaves the order's table name
						// empty.
						if(rgTable2.getCheckedRadioButtonId()==R.id.rb_dialog_select_table_canhao){
							System.out.println("checked canhao");
							selectTable = -2;
						}
						selectCustomerNumber = lvNum.getCheckedItemPosition();
						createOrder(true);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setView(vi);
				builder.show();
			}
		});
		
		kb1.setOnClickListener(this);
		kb2.setOnClickListener(this);
		kb3.setOnClickListener(this);
		kb4.setOnClickListener(this);
		kb5.setOnClickListener(this);
		kb6.setOnClickListener(this);
		kb7.setOnClickListener(this);
		kb8.setOnClickListener(this);
		kb9.setOnClickListener(this);
		kb0.setOnClickListener(this);
		kbDot.setOnClickListener(this);
		kbBack.setOnClickListener(this);
		
	}
	
	/**
	 * Trims the amount text until it fits. A leading dot gets a "0" prefix. Then the last
	 * character is dropped, recursively, while the text is longer than 8 characters, has more than
	 * one dot, or has more than two digits after its dot. For example "12.345" becomes "12.34",
	 * "1.2.3" becomes "1.2." and then "1.2", and ".5" becomes "0.5".
	 */
	private String fixTotalAmount(String str){
		if(str.startsWith(".")) str = "0"+str;
		
		int dot = 0;
		for(char ch : str.toCharArray()){
			if(ch=='.'){
				dot++;
			}
		}
		boolean tooManyDecimals = false;
		if(dot==1){
			// Length minus the index of the dot is over 3 only when more than two characters
			// follow the dot. For "1.234" that is 5 - 1 = 4.
			if(str.length()-str.indexOf(".")>3){
				tooManyDecimals = true;
			}
		}
		System.out.println(str.length()+" "+dot+" "+tooManyDecimals);
		
		if(!str.equals("")){
			if(str.length()>8||dot>1||tooManyDecimals){
				str = str.substring(0, str.length()-1);
				return fixTotalAmount(str);
			}
		}
		return str;
	}
	
	/**
	 * Rejects an amount that is empty or parses to zero, such as "0", "0." or "0.00", so a zero
	 * payment can't be started.
	 */
	private boolean checkTotalAmount(String str){
		str = fixTotalAmount(str);
		if(str.equals("")){
			return false;
		}else{
			try{
				if(Double.parseDouble(str)==0d){
					return false;
				}
			}catch(Exception e){}
		}
		return true;
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		Util.con = getApplicationContext();
		Util.act = this;
		etTotalAmount.requestFocus();
		tvHeaderMenu.setTypeface(Util.getFont());
		tvHeaderMenu.setVisibility(View.VISIBLE);
		// Records "scan" as "mainview" and "0" as "stview" in login.cfg each time the screen is
		// shown.
		Properties p = Util.getConfig(this, "login.cfg");
		p.put("mainview", "scan");
		p.put("stview", "0");
		Util.setConfig(this, "login.cfg", p);
		
		// The amount is selected and flagged, so the first key press starts a new amount.
		etTotalAmount.selectAll();
		etCleanFlag = true;
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	private void sqbpay(String dynamic_id){
		// A scanned string that Util.checkBarCode rejects shows the scanned text in a result
		// dialog, and no request is sent.
		if(Util.checkBarCode(dynamic_id)){
			current_dynamic_id = dynamic_id;
			boolean enable = Util.getPayWithSqbAvailable();
			if(enable){
				current_work = "pay";
				// The waiting dialog is shown before the request; the reply on the handler
				// replaces it with a result.
				updatePayDialog(true, "", "");
				// Converts the entered amount to whole cents, for example "12.34" becomes 1234.0
				// and then "1234".
				String total_amount = df.format(Double.valueOf(etTotalAmount.getText().toString())*100);
				client_sn = Util.getStoreCode() + payTimeFormat.format(new Date());
				tvCsn.setText(client_sn);
				tvLog.setText("发起支付");
				tvLog.append("\ncsn : "+client_sn);
				tvLog.append("\ntotal : "+total_amount);
				tvLog.append("\ndynamic_id : "+dynamic_id);
				PayUtil.sqbpay(dynamic_id, client_sn,total_amount, handler);
			}else{
				Toast.makeText(this, "未开通移动支付", Toast.LENGTH_LONG).show();
			}
		}else{
			ShowDialog("不是收款码", dynamic_id);
		}
	}
	
	private void sqbQuery(){
		// The serial shown in tvCsn, which sqbpay sets, takes priority. If both it and client_sn
		// are empty, no query is sent.
		String sn = tvCsn.getText().toString();
		if(!sn.equals("")) client_sn = sn;
		if(!client_sn.equals("")){
			// Marking the work as a query makes a still-pending status in the reply end as a
			// failure instead of another poll.
			current_work = "query";
			tvLog.setText("发起查询");
			tvLog.append("\ncsn : "+client_sn);
			PayUtil.sqbQuery(client_sn, handler);
		}
	}
	
	/**
	 * The reply has two error levels. The top level carries error_code and error_message;
	 * biz_response carries its own error fields and a data map with the order status. Each
	 * non-empty error message shows its own dialog, and order data is handled only when the
	 * biz_response error code is empty.
	 */
	private void dealPayResult(String result){
		tvLog.append("\nResult");
		Map<String,Object> m = new HashMap<String,Object>();
		try {
			m = Util.om.readValue(result, Map.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String error1 = m.get("error_code").toString();
		String errorMsg1 = m.get("error_message").toString();
		if(!error1.equals("")) tvLog.append("\nerror_code1 : "+error1);
		if(!errorMsg1.equals("")){
			tvLog.append("\nerror_message1 : "+errorMsg1);
			// INVALID_BARCODE shows the scanned dynamic id rather than the service's message.
			if(error1.equals("INVALID_BARCODE")){
				ShowDialog("不是收款码", current_dynamic_id);
			}else{
				ShowDialog("错误", errorMsg1);
			}
		}

		String paywayStr = "";

		@SuppressWarnings("unchecked")
		Map<String,Object> biz_response = (Map<String, Object>) m.get("biz_response");
		if(biz_response != null){
			String error2 = biz_response.get("error_code").toString();
			String errorMsg2 = biz_response.get("error_message").toString();
			@SuppressWarnings("unchecked")
			Map<String,Object> data = (Map<String, Object>) biz_response.get("data");
			if(!error2.equals("")) tvLog.append("\nerror_code2 : "+error2);
			if(!errorMsg2.equals("")){
				tvLog.append("\nerror_message2 : "+errorMsg2);
				if(data!=null&&data.get("payway_name")!=null){
					paywayStr += "（"+data.get("payway_name").toString()+"）";
				}
				ShowDialog("收款失败", errorMsg2+paywayStr);
			}
			if(data!=null&&error2.equals("")){
				// Every field of data is appended to the log before the status decides which
				// dialog is shown.
				for(Map.Entry<String,Object> e : data.entrySet()){
					tvLog.append("\n"+e.getKey()+" : "+e.getValue().toString());
				}
				String dialogTitle = "";
				String dialogMsg = "";
				if(data!=null&&data.get("payway_name") != null){
					paywayStr = "（"+data.get("payway_name").toString()+"）";
				}

				String order_status = data.get("order_status").toString();
				if(order_status!=null){
					boolean showDialog = true;
					if(order_status.equals("PAID")){
						dialogTitle = "收款成功" + paywayStr;
						// total_amount is in cents: "1234" is shown as "￥12.34".
						dialogMsg = "￥"+df00.format(Double.valueOf(data.get("total_amount").toString())/100);
						// A payment is recorded once, for the amount paid, however often it is queried.
						if(!client_sn.equals(recorded_sn)){
							recorded_sn = client_sn;
							createOrder(Double.valueOf(data.get("total_amount").toString())/100);
						}
					}else if(order_status.equals("PAY_CANCELED")
							||order_status.equals("REFUNDED")
							||order_status.equals("PARTIAL_REFUNDED")
							||order_status.equals("CANCELED")){
						// These four final statuses are reported with the order's service sn and
						// merchant client_sn.
						dialogTitle = "收款失败" + paywayStr;
						dialogMsg = "订单状态："+order_status;
						
						dialogMsg+="\n订单ID："+data.get("sn").toString();
						dialogMsg+="\n订单商户ID："+data.get("client_sn").toString();
					}else{
						// An order that is still pending after a pay request is polled once, 2
						// seconds later, without holding the UI thread. The query result arrives
						// later as a new message.
						if(current_work.equals("pay")){
							updatePayDialog(true, "", "");
							showDialog = false;
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									sqbQuery();
								}
							}, 2000);
						}
						if(current_work.equals("query")){
							dialogTitle = "收款失败" + paywayStr;
							dialogMsg = "订单状态："+order_status;
							
							dialogMsg+="\n订单ID："+data.get("sn").toString();
							dialogMsg+="\n订单商户ID："+data.get("client_sn").toString();
						}
					}
					if(showDialog){
						ShowDialog(dialogTitle, dialogMsg);
					}
					
				}
			}
		}
	}
	

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the scanner's result for request 4000 with result code 4001 is used. The scanned
		// text comes in the "qrmsg" extra, and an empty string is ignored.
		if(requestCode == 4000 && resultCode == 4001){
			String msg = data.getExtras().getString("qrmsg");
			System.out.println("onActivityResult code : "+requestCode+" , str : "+msg);
			if(msg != null && !msg.equals("")){
				// Do Pay Work
				sqbpay(msg);
			}
		}
	}
	
	/**
	 * Shows the dialog in its result state, with a title, message and OK button.
	 */
	private void ShowDialog(String title,String message){
		updatePayDialog(false, title, message);
	}
	
	/**
	 * Records a paid order for the amount collected. Its seq id is the current time in
	 * milliseconds.
	 */
	private void createOrder(double total){
		final OrderEx o = new OrderEx();
		long dateTime = System.currentTimeMillis();
		o.setSeqId(String.valueOf(dateTime));
		o.setUserId(Util.getExUser().getSeqId());
		o.setStoreId(Util.getStoreId());
		o.setCheckinTime(dateTime);
		o.setCheckoutTime(dateTime);
		o.setPayTime(dateTime);
		
		o.setOrderState(2);//2.已经付款
		// The order code is the user's seq id, unlike createOrder(boolean), which leaves it empty.
		o.setOrderCode(Util.getExUser().getSeqId());
		o.setTotal(total);
		o.setRemark("");
		
		try {
			ExRemark em = new ExRemark();
			em.setRealTotal(total);
			em.setCanhefei(0d);
			em.setDeliverFee(0d);
			// An empty remark field falls back to a fixed remark text.
			if(etRemark.getText().toString().equals("")){
				em.setRemark("扫码收款");
			}else{
				em.setRemark(etRemark.getText().toString());
			}
			em.setPayType(9);
			// The ExRemark is stored as a string in the order's remark. If that fails, the remark
			// stays "".
			o.setRemark(Util.om.writeValueAsString(em));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		o.setTableName(current_tableName);
		o.setNumberCustomer(0);
		
		// The order goes into the shared list first; the queued commands refer to it only by its
		// seq id.
		Util.orderList.add(o);
		
		Command command1 = new Command();
        command1.setTime(System.currentTimeMillis());
        command1.setType("add");
        command1.setId(o.getSeqId());
        command1.setClas("order");
        Util.addCommand(command1);
        
        Command command2 = new Command();
        // The second time is read after the first and one millisecond is added, so "update" always
        // has a later time than "add", even when both reads fall in the same millisecond.
        command2.setTime(System.currentTimeMillis()+1);
        command2.setType("update");
        command2.setId(o.getSeqId());
        command2.setClas("order");
        Util.addCommand(command2);
	}
	
	private void logout(){
		// Queued commands mean unsynced data. Confirming the logout discards them and finishes;
		// with an empty queue the activity finishes at once.
		if(Util.commandList.size()>0){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("提示");
	        builder.setMessage("仍有数据未同步，现在登出将无法同步，仍要登出？");
	        
	        builder.setPositiveButton("登出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Util.commandList.clear();
	        		finish();
				}
			});
	        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
	        builder.show();
		}else{
			finish();
		}
	}
	
	/**
	 * Creates an empty order for the chosen table kind and customer count, queues an "add" command
	 * and opens OrderActivity with its id. Nothing happens unless both selectTable and
	 * selectCustomerNumber have been set.
	 */
	private void createOrder(boolean goto_order){
		if(!(selectTable == -1||selectCustomerNumber ==-1)){
			if(Util.getTableList()!=null){
				// The three special tables are found by exact name; a name that is missing leaves
				// its seq id field unchanged.
				for(TableEx te : Util.getTableList()){
					if(te.getTableName().equals("外卖")){
						waimaiSeq = te.getSeqId();
					}
					if(te.getTableName().equals("自提")){
						zitiSeq = te.getSeqId();
					}
					if(te.getTableName().equals("堂食")){
						dingcanSeq = te.getSeqId();
					}
				}
			}
			
			// The remaining tables go into showTableList, which a non-negative selectTable
			// indexes.
			for(int i=0;i<Util.getTableList().size();i++){
				String name = Util.getTableList().get(i).getTableName();
				if(!name.equals("外卖")&&!name.equals("自提")&&!name.equals("堂食")){
					showTableList.add(Util.getTableList().get(i));
				}
			}
			
			final OrderEx o = new OrderEx();
			long dateTime = System.currentTimeMillis();
			o.setSeqId(String.valueOf(dateTime));
			
			o.setUserId(Util.getExUser().getSeqId());
			o.setStoreId(Util.getStoreId());
			o.setCheckinTime(dateTime);
			o.setCheckoutTime(dateTime);
			o.setPayTime(dateTime);
			o.setOrderCode("");
			o.setRemark("");
			try {
				ExRemark em = new ExRemark();
				o.setRemark(Util.om.writeValueAsString(em));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The table name starts empty, which is what the -2 no-table choice keeps.
			o.setTableName("");
			if(selectTable == -100){
				o.setTableName(waimaiSeq);
			}else if(selectTable == -200){
				o.setTableName(zitiSeq);
			}else if(selectTable == -300){
				o.setTableName(dingcanSeq);
			}else if(selectTable == -2){
				// no table
			}else{
				o.setTableName(showTableList.get(selectTable).getSeqId());
			}
			
			// -2 leaves the customer number unset; any other position p is stored as p + 1.
			if(selectCustomerNumber==-2){
				// do nothing
			}else{
				o.setNumberCustomer(selectCustomerNumber+1);
			}
			
			Util.orderList.add(o);
			
			Command command1 = new Command();
	        command1.setTime(System.currentTimeMillis());
	        command1.setType("add");
	        command1.setId(o.getSeqId());
	        command1.setClas("order");
	        Util.addCommand(command1);
	        
			// Goto Order Page
			Intent intent = new Intent();
			intent.setClass(this, OrderActivity.class);
			
			intent.putExtra("orderid", o.getSeqId());
			intent.putExtra("fromact", "table");
			// "tomenu" is passed only when goto_order is true, as it is from the new-order dialog.
			if(goto_order){
				intent.putExtra("tomenu", "1");
			}
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		String newStr = etTotalAmount.getText().toString();
		
		// The amount is cleared before the key is applied when the text is "0.00" and the key is
		// not backspace, or when etCleanFlag is set. After onResume with "12.34" shown, pressing 5
		// gives "5".
		if((newStr.equals("0.00")&&!(v.getId()==R.id.tk_back))||etCleanFlag){
			etCleanFlag = false;
			newStr = "";
		}
		
		switch (v.getId()) {
		case R.id.tk_0:
			newStr += "0";
			break;
		case R.id.tk_1:
			newStr += "1";
			break;
		case R.id.tk_2:
			newStr += "2";
			break;
		case R.id.tk_3:
			newStr += "3";
			break;
		case R.id.tk_4:
			newStr += "4";
			break;
		case R.id.tk_5:
			newStr += "5";
			break;
		case R.id.tk_6:
			newStr += "6";
			break;
		case R.id.tk_7:
			newStr += "7";
			break;
		case R.id.tk_8:
			newStr += "8";
			break;
		case R.id.tk_9:
			newStr += "9";
			break;
		case R.id.tk_dot:
			newStr += ".";
			break;
		case R.id.tk_back:
			// Backspace on an empty amount changes nothing.
			if(newStr.length()>0) newStr = newStr.substring(0, newStr.length()-1);
			break;
		default:
			break;
		}
		// setText runs the watcher, which trims invalid input; for example "12.34" plus "5" ends
		// up as "12.34" again.
		etTotalAmount.setText(newStr);
		etTotalAmount.setSelection(etTotalAmount.getText().toString().length());
	}
	
	
	@Override
    public void onBackPressed() {
    	// The task moves to the background instead of finishing, so this screen stays alive behind
    	// other apps.
    	moveTaskToBack(true);
    }
	
	/**
	 * Shows the shared dialog either waiting, with a spinner and no button, or with a result, a
	 * title, a message and an OK button that dismisses it. Since the dialog can't be cancelled,
	 * the waiting state stays on screen until a result call replaces it.
	 */
	private void updatePayDialog(boolean wait, String title, String msg){
		if(payDialog==null){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			payDialog = builder.create();
			payDialog.show();
			// The content view is set after show(), because an AlertDialog installs its own
			// content when it is first shown and would replace a layout set earlier.
			payDialog.setContentView(R.layout.dialog_scanpay);
		}else{
			payDialog.show();
		}
		Window w = payDialog.getWindow();
		TextView tvTitle = (TextView)w.findViewById(R.id.tv_scanpay_title);
		TextView tvMsg = (TextView)w.findViewById(R.id.tv_scanpay_msg);
		ProgressBar pb = (ProgressBar)w.findViewById(R.id.pb_scanpay);
		Button btn = (Button)w.findViewById(R.id.btn_scanpay_ok);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payDialog.dismiss();
			}
		});
		
		// The size is reset on every call because a success result enlarges the message to 50dip.
		tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		if(wait){
			tvTitle.setText("请稍候");
			tvMsg.setText("等待收款...");
			pb.setVisibility(View.VISIBLE);
			btn.setVisibility(View.GONE);
		}else{
			tvTitle.setText(title);
			tvMsg.setText(msg);
			pb.setVisibility(View.GONE);
			btn.setVisibility(View.VISIBLE);
			if(title.startsWith("收款成功")){
				tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
			}
		}
	}
	
}
