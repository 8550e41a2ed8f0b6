/*
 * Shows the open orders that have no ordinary table as a grid of tiles, and starts new orders of
 * those kinds. An order qualifies if its table name is empty or is the seqId of the table named
 * 外卖, 自提 or 堂食. onCreate looks up those three seqIds by name, then wires views and listeners.
 * onResume starts a timer that posts a what=10 message every 2 s; the handler rebuilds the grid
 * from Util.orderList and updates the unread badge. Dialogs and buttons fill selectTable and
 * selectCustomerNumber, and createOrder proceeds only once neither is -1.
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
import android.widget.Button;
import android.widget.ProgressBar;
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
import com.elrorel.weidian.views.SeqListViewAdapter;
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

public class SeqViewActivity extends Activity {

	private SeqListViewAdapter seqListAdapter;
	private ArrayList<HashMap<String, String>> seqList;
	
	private DataUtil du = Util.getDataUtil();

	/**
	 * Built in initEvent with no Looper argument, so it is bound to the main thread; the timer
	 * thread posts messages here so that view changes run on the UI thread.
	 */
	private Handler handler = null;
	private Timer uiTimer = null;
	private TimerTask uiTimerTask = null;
	private SimpleDateFormat fTime = new SimpleDateFormat("HH:mm", Locale.CHINA);
	private SimpleDateFormat fDate = new SimpleDateFormat("MM/dd", Locale.CHINA);
	private SimpleDateFormat fTime2 = new SimpleDateFormat("MM/dd HH:mm", Locale.CHINA);

	/**
	 * -1 means no kind chosen yet, and createOrder then returns. -2 means a 餐号 order with an empty
	 * table name. 0, 1 and 2 mean delivery, pickup and dine-in. The value is not reset after an
	 * order is created.
	 */
	private int selectTable = -1;
	/**
	 * -1 means not chosen yet, and createOrder then returns. -2 means the count is not asked, so
	 * the order keeps 0 customers. Otherwise it holds the list index 0 to 19, stored as index+1.
	 */
	private int selectCustomerNumber = -1;
	private ArrayList<OrderEx> seqOrderList = null;
	
	/**
	 * Kept only in rule 3, where both dialogs are open, so that cancelling the kind dialog also
	 * closes the count dialog.
	 */
	private AlertDialog numberDialog = null;

	private TextView tvHeaderLeft;
	private TextView tvHeaderRight;
	private ProgressBar pbHeader;

	private TableLayout tl;
	private Button btn1;

	/**
	 * The seqIds of the three special tables. Each stays null when Util.tableList is null or has
	 * no table of that name, and equals(null) never matches.
	 */
	private String waimaiSeq;
	private String zitiSeq;
	private String dingcanSeq;
	
	/**
	 * Screen width in pixels, read once in onCreate and used to size the tiles.
	 */
	private int width;
	private QBadgeView badge;
	
	private AlertDialog headerMenuDialog = null;
	
	private Button btnLogout;
	private Button btnNOwaimai;
	private Button btnNOziti;
	private Button btnNOdingcan;
	private Button btnNOcanhao;

	private Button btnShoukuan;
	private TextView tvHeaderMenu;
	
	/**
	 * Filled by tableClick. The multi-order dialog reads it by the clicked index, so its order
	 * must match the orderInfo array built from it.
	 */
	private ArrayList<OrderEx> tableOrderList = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        //设置主文件
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seqview);
       
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// Read once, so the tile size is not recomputed later.
		width = wm.getDefaultDisplay().getWidth();
        
		// Points the shared activity reference at this screen; onResume sets it again when the
		// screen returns.
		Util.act = this;
        
		//查找外卖、自提、堂食桌台
		if(Util.tableList!=null){
			// If several tables share one of the names, the last match in the list wins.
			for(TableEx t : Util.tableList){
				if(t.getTableName().equals("外卖")){
					waimaiSeq = t.getSeqId();
				}
				if(t.getTableName().equals("自提")){
					zitiSeq = t.getSeqId();
				}
				if(t.getTableName().equals("堂食")){
					dingcanSeq = t.getSeqId();
				}
			}
		}
		
		// findEverything must run first, because initEvent uses the views it looks up.
		findEverything();
		initEvent();
    }

	private void findEverything(){
		
		tl = (TableLayout)findViewById(R.id.tl);
		btn1 = (Button)findViewById(R.id.btn1);
		
		btnLogout = (Button)findViewById(R.id.btn_logout);
		btnNOwaimai = (Button)findViewById(R.id.btn_new_order_waimai);
		btnNOziti = (Button)findViewById(R.id.btn_new_order_ziti);
		btnNOdingcan = (Button)findViewById(R.id.btn_new_order_dingcan);
		btnNOcanhao = (Button)findViewById(R.id.btn_new_order_canhao);
		btnShoukuan = (Button)findViewById(R.id.btn_shoukuan);

		tvHeaderLeft = (TextView) findViewById(R.id.tv_header_left);
		tvHeaderRight = (TextView) findViewById(R.id.tv_header_right);
		pbHeader = (ProgressBar) findViewById(R.id.pb_header);
		tvHeaderMenu = (TextView) findViewById(R.id.tv_header_menu);
		
		// Created here but attached to btnLogout only in initEvent.
		badge = new QBadgeView(this);
	}
	
	/**
	 * Sets the header text, creates the refresh handler, and attaches the click handlers for
	 * statistics, 收款, the header menu and new orders.
	 */
	private void initEvent(){
		
		tvHeaderLeft.setText(Util.getTradeName());
		tvHeaderRight.setText("餐号");
		
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				System.out.println(msg.obj.toString());
				msg.obj.toString().equals("refreshCache");
				if (msg.obj.toString().equals("refreshOrder")) {
					System.out.println("refreshOrder");
				}
				if (msg.obj.toString().equals("refreshOrderitem")) {
					System.out.println("refreshOrderitem");
				}
				// what 10 only comes from the UI timer, whose obj is the unread count. A visible
				// progress bar means commands are still queued in Util.commandList.
				if (msg.what == 10) {
					if (Util.commandList.size() > 0) {
						pbHeader.setVisibility(View.VISIBLE);
					} else {
						pbHeader.setVisibility(View.GONE);
					}
					
					initTables();
					
					int unRead = (Integer)msg.obj;
					badge.setBadgeNumber(unRead);
					// A zero count hides the badge rather than showing 0.
					if(unRead==0){
						badge.setVisibility(View.GONE);
					}
					else{
						badge.setVisibility(View.VISIBLE);
					}
				}
			}
		};
		
		//经营数据按钮的事件处理
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.setClass(SeqViewActivity.this, StatisticsActivity.class);
				startActivity(it);
				// This activity ends after starting StatisticsActivity.
				finish();
			}
		});
		badge.bindTarget(btnLogout);
		badge.setBadgeGravity(Gravity.TOP|Gravity.END);
		badge.setVisibility(View.GONE);
		
		// Index 0 is the current mode, so picking it only highlights the item. Index 1 switches to
		// table view.
		final String items[] = new String[]{"餐号点餐（当前）", "桌台点餐"};
		//收款按钮的事件处理
		btnShoukuan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.setClass(SeqViewActivity.this, SetTotalAmountActivity.class);
				// An empty table name is passed to SetTotalAmountActivity.
				it.putExtra("tablename", "");
				startActivity(it);
			}
		});
		// One listener serves both tvHeaderRight and tvHeaderMenu.
		View.OnClickListener headerMenuListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder b =  new AlertDialog.Builder(SeqViewActivity.this);
				b.setTitle("点餐方式");
				b.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//1 代表桌台点餐
						if(which==1){
							Intent it = new Intent();
							it.setClass(SeqViewActivity.this, TableViewActivity.class);
							startActivity(it);
							// Set before dismiss, so the dismiss listener sees true and finishes
							// this activity after TableViewActivity starts.
							closeActivityFlag = true;
							if(headerMenuDialog!=null){
								headerMenuDialog.dismiss();
							}
						}
					}
				});
				b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				b.setPositiveButton("登出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				});
				b.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if(closeActivityFlag){
							finish();
						}
					}
				});
				// Reset on each open, so closing the menu by 取消 or 登出 does not finish the activity
				// through the dismiss listener.
				closeActivityFlag = false;
				headerMenuDialog = b.show();
			}
		};
		tvHeaderRight.setOnClickListener(headerMenuListener);
		tvHeaderMenu.setOnClickListener(headerMenuListener);
		
		//新建按钮的事件处理
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(SeqViewActivity.this);
				dialog.setTitle("请选择种类");
				final View view = View.inflate(SeqViewActivity.this, R.layout.dialog_select_table, null);
				final RadioGroup rgTable = (RadioGroup)view.findViewById(R.id.rg_dialog_select_table);
				final RadioGroup rgTable2 = (RadioGroup)view.findViewById(R.id.rg_dialog_select_table_2);
				rgTable2.setVisibility(View.VISIBLE);
				// The two radio groups act as one choice: checking either clears the other.
				// clearCheck fires the other group's listener, and listenRadioGroup stops that
				// echo. For example, checking 外卖 sets the flag false and clears rgTable2;
				// rgTable2's listener sees false and does nothing; then the flag returns to true.
				rgTable.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group,int checkedId) {
						if(listenRadioGroup){
							listenRadioGroup = false;
							rgTable2.clearCheck();
							listenRadioGroup = true;
						}
					}
				});
				rgTable2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group,int checkedId) {
						if(listenRadioGroup){
							listenRadioGroup = false;
							rgTable.clearCheck();
							listenRadioGroup = true;
						}
					}
				});
				
				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If no button in rgTable is checked, selectTable keeps its earlier value;
						// in rule 3 that is -1, so createOrder returns.
						switch(rgTable.getCheckedRadioButtonId()){
						case R.id.rb_dialog_select_table_waimai:
							System.out.println("checked waimai");
							selectTable = 0;
							break;
						case R.id.rb_dialog_select_table_ziti:
							System.out.println("checked ziti");
							selectTable = 1;
							break;
						case R.id.rb_dialog_select_table_dingcan:
							System.out.println("checked dingcan");
							selectTable = 2;
							break;
						}
						// A checked 餐号 in the second group overrides any kind picked above.
						if(rgTable2.getCheckedRadioButtonId() == R.id.rb_dialog_select_table_canhao){
							System.out.println("checked canhao");
							selectTable = -2;
						}
						
						// In rule 3 both dialogs end in createOrder. The first confirmed one
						// returns because the other field is still -1, and the second one creates
						// the order.
						createOrder();
					}
				});
				dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(numberDialog!=null){
							numberDialog.dismiss();
						}
					}
				});
				dialog.setView(view);
				
				//数量
				String items[] = new String[]{
					"1人",
					"2人",
					"3人",
					"4人",
					"5人",
					"6人",
					"7人",
					"8人",
					"9人",
					"10人",
					"11人",
					"12人",
					"13人",
					"14人",
					"15人",
					"16人",
					"17人",
					"18人",
					"19人",
					"20人",
				};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(SeqViewActivity.this);
				builder.setTitle("请选择人数");
				//列表显示
				builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// setSingleChoiceItems preselects row 0 without calling this listener, so
						// the field changes only when a row is tapped.
						selectCustomerNumber = which;
					}
				});
				
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Still -1 when the preselected first row was confirmed untouched, so this
						// maps that case to index 0, which is 1人.
						if(selectCustomerNumber==-1){
							selectCustomerNumber = 0;
						}
						createOrder();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				//按人数规则决定弹出人数框和/或种类框
				int requireCustomerNumber = Util.getExRule().getRequireCustomerNumber();
				switch(requireCustomerNumber){
				case 0:
					selectCustomerNumber = -2;
					selectTable = -2;
					createOrder();
					break;
				case 1:
					selectCustomerNumber = -1;
					selectTable = -2;
					builder.show();
					break;
				case 2:
					selectCustomerNumber = -2;
					dialog.show();
					break;
				case 3:
					selectCustomerNumber = -1;
					selectTable = -1;
					numberDialog = builder.show();
					dialog.show();
					break;
				}
			}
		});
    }
	
	/**
	 * Rebuilds the grid from Util.orderList, three tiles per row, followed by a hint text. It runs
	 * on every timer tick.
	 */
	private void initTables(){
		 
		// This also removes the hint added last time, which is appended again at the end.
		tl.removeAllViews();
		
		if(seqOrderList==null){
			seqOrderList = new ArrayList<OrderEx>();
		}
		seqOrderList.clear();
		
		// Keeps only orders with state 0 whose table name is null, empty, or one of the three
		// special seqIds.
		for(OrderEx o : Util.orderList){
			if((o.getTableName()==null || o.getTableName().equals("") || o.getTableName().equals(waimaiSeq)
					|| o.getTableName().equals(zitiSeq) || o.getTableName().equals(dingcanSeq)) 
					&& o.getOrderState()==0){
				seqOrderList.add(o);
			}
		}

		
		int i = 0;
		
		TableRow row = new TableRow(getApplicationContext());
		TileView textview = null;
		
		for(OrderEx order : seqOrderList){
			
			textview = new TileView(this);
			// Added to the row before its params are read, because addView supplies the layout
			// params that getLayoutParams returns.
			row.addView(textview);
			
			ViewGroup.LayoutParams params= textview.getLayoutParams();
            // Three tiles share the width minus Util.getDP()*10, and the height is 9/16 of that,
            // evaluated left to right in integers. For example, width 1080 and getDP 3 give
            // (1080-30)/3 = 350 wide and 350*9/16 = 196 high.
            params.width =  (width-Util.getDP()*10)/3;
            params.height = (width-Util.getDP()*10)/3*9/16;
            textview.setLayoutParams(params);
            textview.setActive(true);
			
            // On a parse failure the blank ExRemark stays, so the order code comes from its
            // default.
            ExRemark er = new ExRemark();
			try {
				er = new ObjectMapper().readValue(order.getRemark(), ExRemark.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String kindDigit = "";
			String codeText = "";
			String kindLetter = "";
			String topLeft2 = "";
			String bottomLeft = "";
			// The filter above lists a null table name as a 餐号 order, like "".
			String tableName = order.getTableName()==null ? "" : order.getTableName();
			
			if(tableName.equals(waimaiSeq)){
				kindDigit = "1";
				kindLetter = "外";
			}
			else if(tableName.equals(zitiSeq)){
				kindDigit = "2";
				kindLetter = "提";
			}
			else if(tableName.equals(dingcanSeq)){
				kindDigit = "3";
				kindLetter = "堂";
			}
			// The kind digit prefixes the code. If Util.getOrderCodeString returns "001", a
			// delivery tile shows "1001" and a 餐号 tile shows "001", matching the ranges in the
			// hint text.
			codeText = kindDigit + ""+Util.getOrderCodeString(er.getOrderCode());
			topLeft2 = "";
			bottomLeft = "";
			String timeText = "";
			
			Date date = new Date(order.getCheckinTime());
			Date dateNow = new Date();
			// Today's orders show the time only; day, month and year are compared.
			if(date.getDate()==dateNow.getDate() && date.getMonth()==dateNow.getMonth() && date.getYear()==dateNow.getYear()){
				timeText += fTime.format(date);
			}
			else{
				timeText += fDate.format(date);
			}
			
			textview.setText(codeText,topLeft2, kindLetter,bottomLeft, timeText);
			// The order seqId is stored on the tile so that the click listener can open that
			// order.
			textview.setMsg(order.getSeqId());
			
			// Tiles without a kind letter (餐号 orders) get a larger first text size.
			if(kindLetter.equals("")){
				textview.setTextSize(25, 20, 20, 20, 20);
			}
			else{
				textview.setTextSize(20, 20, 20, 20, 20);
			}
			
			textview.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String orderid = ((TileView) v).getMsg();
					Intent it = new Intent();
					it.setClass(SeqViewActivity.this, OrderActivity.class);
					it.putExtra("orderid", orderid);
					startActivity(it);
				}
			});
			
			// A row is added after every third tile. With 5 orders, the first row is added at i=2;
			// tiles 4 and 5 stay in the new row, which the check below adds because 5%3 is not 0.
			// With 6 orders, both rows are added here and the empty new row is skipped.
			if(i%3==2){
				tl.addView(row);
				row = new TableRow(getApplicationContext());
			}
			i++;
		}
		if(seqOrderList.size()>0 && seqOrderList.size()%3!=0){
			tl.addView(row);
		}
		
		TextView tv = new TextView(getApplicationContext());
		tv.setText("\n小提示：切换点餐方式或登出，请点击页面右上“┇”做切换" +
				"\n\n餐号：  001起" + 
				"\n外卖：1001起" + 
				"\n自提：2001起" + 
				"\n堂食：3001起" + 
				"\n");
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		tv.setTextColor(Color.parseColor("#999999"));
		tv.setPadding(10, 10, 10, 10);
		tl.addView(tv);
	}

	/**
	 * False only while one group clears the other, so that the cleared group's listener does
	 * nothing.
	 */
	private boolean listenRadioGroup = true;

	//按钮打开对应人数确认框
	//number回调打开table确认框
	public void newOrder(View v){
		
		switch(v.getId()){
		case R.id.btn_new_order_waimai:
			selectTable = 0;
			break;
		case R.id.btn_new_order_ziti:
			selectTable = 1;
			break;
		case R.id.btn_new_order_dingcan:
			selectTable = 2;
			break;
		case R.id.btn_new_order_canhao:
			selectTable = -2;
			break;
		}
		
		//数量
		String items[] = new String[]{
			"1人",
			"2人",
			"3人",
			"4人",
			"5人",
			"6人",
			"7人",
			"8人",
			"9人",
			"10人",
			"11人",
			"12人",
			"13人",
			"14人",
			"15人",
			"16人",
			"17人",
			"18人",
			"19人",
			"20人",
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(SeqViewActivity.this);
		builder.setTitle("请选择人数");
		//列表显示
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectCustomerNumber = which;
			}
		});
		
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(selectCustomerNumber==-1){
					selectCustomerNumber = 0;
				}
				createOrder();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		int requireCustomerNumber = Util.getExRule().getRequireCustomerNumber();
		switch(requireCustomerNumber){
		case 0:
			selectCustomerNumber = -2;
			createOrder();
			break;
		case 1:
			selectCustomerNumber = -1;
			builder.show();
			break;
		case 2:
			selectCustomerNumber = -2;
			createOrder();
			break;
		case 3:
			selectCustomerNumber = -1;
			builder.show();
			break;
		}
	}
	
	/**
	 * Does nothing until both selections are made. It then builds the order, appends it to
	 * Util.orderList, queues an add command and opens OrderActivity on it.
	 */
	private void createOrder(){
		if(selectTable==-1 || selectCustomerNumber==-1){
			return;
		}
		
		long currentTime = System.currentTimeMillis();
		
		//新建一个Order
		OrderEx o = new OrderEx();
		// The current time in milliseconds becomes the order id and all three of its timestamps.
		o.setSeqId(""+currentTime);
		o.setUserId(Util.getExUser().getSeqId());
		o.setStoreId(Util.getStoreId());
		o.setCheckinTime(currentTime);
		o.setCheckoutTime(currentTime);
		o.setPayTime(currentTime);
		o.setOrderCode("");
		o.setRemark("");
		ExRemark remark = new ExRemark();
		try {
			// If serializing the blank ExRemark fails, the remark stays as the empty string set
			// above.
			o.setRemark(Util.om.writeValueAsString(remark));
		} catch (Exception e) {
			e.printStackTrace();
		}
		o.setNumberCustomer(0);
		// The empty default is what a 餐号 order keeps, since selectTable -2 matches no case below.
		o.setTableName("");
		
		switch(selectTable){
		case 0:
			o.setTableName(waimaiSeq);
			break;
		case 1:
			o.setTableName(zitiSeq);
			break;
		case 2:
			o.setTableName(dingcanSeq);
			break;
		}

		// The count is the index plus one; for example, 3人 is index 2 and is stored as 3.
		if(selectCustomerNumber!=-2){
			o.setNumberCustomer(selectCustomerNumber+1);
		}
		
		// Once the order is in the shared list, the next timer refresh shows it. The queued
		// command keeps the progress bar visible and makes logout ask for confirmation.
		Util.orderList.add(o);
		Command command = new Command();
		command.setTime(System.currentTimeMillis());
		command.setType("add");
		command.setId(o.getSeqId());
		command.setClas("order");
		Util.addCommand(command);
		
		Intent it = new Intent();
		it.setClass(SeqViewActivity.this, OrderActivity.class);
		it.putExtra("orderid", o.getSeqId());
		startActivity(it);
	}
    
	/**
	 * Resolves a table name to its seqId and collects every order in Util.orderList on that table.
	 * With none, it asks for a count or a confirmation before createOrder. With one, it opens that
	 * order. With several, it lists them to choose from.
	 */
	private void tableClick(final String tableName){
		//获取table code
		//从table code 到 table id
		String tableCode = "";
		for(TableEx t : Util.getTableList()){
			if(t.getTableName().equals(tableName)){
				tableCode = t.getSeqId();
				break;
			}
		}
		
		tableOrderList = new ArrayList<OrderEx>();
		
		int orderCount = 0;
		OrderEx singleOrder = null;
		for(OrderEx o: Util.orderList){
			if(o.getTableName().equals(tableCode)){	//找到
				orderCount ++;
				tableOrderList.add(o);	
				singleOrder = o;
			}
		}
		
		//没有
		if(orderCount==0){
			Util.showToast(getApplicationContext(), "桌台" + tableName + "有" + orderCount + "单", Toast.LENGTH_SHORT);
			if(Util.getExRule().getRequireCustomerNumber()==1||Util.getExRule().getRequireCustomerNumber()==3){
				final String items[] = new String[]{
					"1人",
					"2人",
					"3人",
					"4人",
					"5人",
					"6人",
					"7人",
					"8人",
					"9人",
					"10人",
					"11人",
					"12人",
					"13人",
					"14人",
					"15人",
					"16人",
					"17人",
					"18人",
					"19人",
					"20人",
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(SeqViewActivity.this);
				builder.setTitle("请选择人数");
				//列表显示
				builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectCustomerNumber = which;
					}
				});
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// items is indexed by selectCustomerNumber, which is set to 0 just before
						// the dialog is shown.
						Util.showToast(getApplicationContext(), items[selectCustomerNumber], Toast.LENGTH_SHORT);
						createOrder();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				selectCustomerNumber = 0;
				builder.show();
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(SeqViewActivity.this);
				builder.setTitle("开单：#" + tableName);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectCustomerNumber = -2;
						createOrder();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
		}
		//只有一个
		else if(orderCount==1){
			//跳转到订购页面
        	Intent it = new Intent();
        	it.setClass(SeqViewActivity.this, OrderActivity.class);
        	it.putExtra("orderid", singleOrder.getSeqId());
        	startActivity(it);
		}
		//有多个
		else{
			Util.showToast(getApplicationContext(), "桌台" + tableName + "有" + orderCount + "单", Toast.LENGTH_SHORT);
			String orderInfo[] = new String[orderCount];
			//整理order串 orderInfo[]
			for(int i=0;i<tableOrderList.size();i++){
				OrderEx o = tableOrderList.get(i);
				//时间 人名 选好 下单 上桌
				
				//判断是不是同一天
				Calendar orderDate = Calendar.getInstance();
				orderDate.setTime(new Date());
				int cy = orderDate.get(Calendar.YEAR);
				int cd = orderDate.get(Calendar.DAY_OF_YEAR);
				orderDate.setTime(new Date(o.getCheckinTime()));
				int oy = orderDate.get(Calendar.YEAR);
				int od = orderDate.get(Calendar.DAY_OF_YEAR);
				
				String time = ""; 
				if(cy==oy && cd==od){
					time += fTime.format(o.getCheckinTime());
				}
				else{
					time += fTime2.format(o.getCheckinTime());
				}

				// Appends the name of the first user whose seqId matches the order's user id.
				for(UserEx u : Util.getUserList()){
					if(u.getSeqId().equals(o.getUserId())){
						time += " " + u.getUserName();
						break;
					}
				}
				
				int xuanhaoCount = 0;
				int xiadanCount = 0;
				int shangzhuoCount = 0;
				// Counts the order's items by status 0, 1 and 2, and ignores other statuses. An
				// entry reads like "12:30 name 选好2 下单1 上桌0".
				for(OrderItemEx oi : Util.orderItemList){
					if(oi.getOrderId().equals(o.getSeqId())){
						switch(oi.getItemStatus()){
						case 0:
							xuanhaoCount ++;
							break;
						case 1:
							xiadanCount ++;
							break;
						case 2:
							shangzhuoCount ++;
							break;
						}
					}
				}
				
				time += " 选好" + xuanhaoCount + " 下单" + xiadanCount + " 上桌" + shangzhuoCount;
				
				orderInfo[i] = time;
			}
			
			//弹对话框列表展示， click跳转
			AlertDialog.Builder builder = new AlertDialog.Builder(SeqViewActivity.this);
			builder.setTitle("从桌台" + tableName + "选择一个菜单");
			builder.setItems(orderInfo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	//跳转到订购页面
                	Intent it = new Intent();
                	it.setClass(SeqViewActivity.this, OrderActivity.class);
                	// which indexes tableOrderList, which is in the same order as orderInfo.
                	it.putExtra("orderid", tableOrderList.get(which).getSeqId());
                	startActivity(it);
                }
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		}
	}
	
	/**
	 * If commands are still queued, it asks first. Confirming clears the queue, so those changes
	 * are never sent, as the dialog text warns. With an empty queue it finishes at once.
	 */
	private void logout(){
		if(Util.commandList.size()>0){
			AlertDialog.Builder builder = new AlertDialog.Builder(SeqViewActivity.this);
			builder.setTitle("提示");
			builder.setMessage("仍有数据未同步，现在登出将无法同步，仍要登出？");
			builder.setPositiveButton("登出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	Util.commandList.clear();
                	SeqViewActivity.this.finish();
                }
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		}
		else{
			finish();
		}
	}
	
	/**
	 * Read by the header menu's dismiss listener; true only after 桌台点餐 was chosen.
	 */
	private boolean closeActivityFlag = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Finishes only when request code 5000 returns result code 5001.
		if (requestCode == 5000 && resultCode==5001) {
			finish();
		}
	}
	
	@Override
	public void onBackPressed(){
		// Back sends the whole task to the background instead of finishing this activity.
		moveTaskToBack(true);
	}
	
    /**
     * Stops any earlier timer first, so only one runs. The daemon timer fires after 100 ms and
     * then every 2000 ms. Util.checkUnreadOrder runs on the timer thread, and its result travels
     * as the message obj to the handler on the main thread.
     */
    private void startUITimer(){
		stopUITimer();
		uiTimerTask = new TimerTask(){
			@Override
			public void run() {
				if(handler!=null){
					System.out.println("refresh ui size : " + Util.orderList.size() + " " + Util.orderItemList.size());
					Message message = new Message();
					message.what = 10;
					message.obj = Util.checkUnreadOrder();
					handler.sendMessage(message);
				}
			}
		};
		uiTimer = new Timer(true);
		uiTimer.schedule(uiTimerTask, 100, 2000);
	}
	/**
	 * Cancels both the timer and its task and clears the fields, so a later start begins fresh.
	 */
	private void stopUITimer(){
		if(uiTimer!=null){
			uiTimer.cancel();
			uiTimer = null;
		}
		if(uiTimerTask!=null){
			uiTimerTask.cancel();
			uiTimerTask = null;
		}
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	Util.con = getApplicationContext();
    	Util.act = this;
    	
    	startUITimer();
      
		tvHeaderMenu.setTypeface(Util.getFont());
		tvHeaderMenu.setVisibility(View.VISIBLE);
		
		Properties properties = Util.getConfig(this, "login.cfg");
		properties.put("mainview", "seq");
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
}
