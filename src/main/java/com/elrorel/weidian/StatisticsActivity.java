/*
 * Lists the orders in state 2 from the shared Util.orderList, newest first, with a realised-total
 * sum and a count. It also lets staff open a bill, start a prepaid order, go to amount entry or
 * log out. onCreate reads the saved filter and the guest user's id, then initEvent sets up the
 * views and listeners and calls initList, which rebuilds the row maps in dataSt. While the screen
 * is resumed, a timer posts "refreshUI" every two seconds and the main-thread handler reruns
 * initList; onPause stops it. The new-order dialog stores its choices in selectTable and
 * selectCustomerNumber, which createOrder reads before adding an order and a sync command.
 */
package com.elrorel.weidian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elrorel.weidian.entity.Command;
import com.elrorel.weidian.entity.ExRemark;
import com.elrorel.weidian.entity.OrderEx;
import com.elrorel.weidian.entity.TableEx;
import com.elrorel.weidian.entity.UserEx;
import com.elrorel.weidian.util.Util;
import com.elrorel.weidian.views.StatisticsListViewAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class StatisticsActivity extends Activity {
	private TextView tvHeaderLeft, tvHeaderRight, tvHeaderMenu, tvStThTableName;
	private TextView tvAllTotal, tvAllRealtotal, tvAllCount;
	private Button btnClose, btnNewOrder, btnShoukuan;
	private ListView lvSt;

	private StatisticsListViewAdapter adapterSt = null;
	/**
	 * Row maps shared with the list adapter; initList clears and refills this same list in place,
	 * and the item click listener indexes into it.
	 */
	private ArrayList<HashMap<String, String>> dataSt = new ArrayList<HashMap<String, String>>();
	private Handler handler = null;
	private Timer uiTimer = null;
	private TimerTask uiTimerTask = null;

	/**
	 * "guest" limits the list to orders whose order code equals guestId; any other value shows
	 * every order in state 2. The value is saved back to login.cfg on every initList.
	 */
	private String filter = "all";
	/**
	 * Seq id of the user whose code is "000"; it stays empty if no such user exists, and then the
	 * guest filter matches only orders with an empty order code.
	 */
	private String guestId = "";
	private SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics);

		// The static context and activity references are set again in onResume, so they point at
		// this screen whenever it returns to the foreground.
		Util.con = this.getApplicationContext();
		Util.act =this;
		
		filter = Util.getConfig(this, "login.cfg").getProperty("stfilter").toString();
		for (UserEx u : Util.getUserList()) {
			if (u.getUserCode().equals("000")) {
				guestId = u.getSeqId();
				break;
			}
		}
		
		findEverything();
		initEvent();

		Util.updateUnreadTime(0L);
	}

	private void findEverything() {
		tvHeaderLeft = (TextView) findViewById(R.id.tv_header_left);
		tvHeaderRight = (TextView) findViewById(R.id.tv_header_right);
		tvHeaderMenu = (TextView) findViewById(R.id.tv_header_menu);
		tvAllTotal = (TextView) findViewById(R.id.tv_st_all_total);
		tvAllRealtotal = (TextView) findViewById(R.id.tv_st_all_realtotal);
		tvAllCount = (TextView) findViewById(R.id.tv_st_all_count);
		tvStThTableName = (TextView) findViewById(R.id.tv_st_th_tn);

		btnClose = (Button) findViewById(R.id.btn_close);
		btnNewOrder = (Button) findViewById(R.id.btn_new_order);
		btnShoukuan = (Button) findViewById(R.id.btn_shoukuan);
		lvSt = (ListView) findViewById(R.id.lv_statistics);
	}

	private void initEvent() {
		tvHeaderLeft.setText(Util.getTradeName());
		tvHeaderRight.setText("日结");
		Properties p = Util.getConfig(this, "login.cfg");
		// The column header depends on the "mainview" setting: "table" labels it 桌台, "seq" labels
		// it 餐号, and any other value leaves the layout's text.
		if (p.get("mainview").toString().equals("table")) {
			tvStThTableName.setText("桌台");
		}
		if (p.get("mainview").toString().equals("seq")) {
			tvStThTableName.setText("餐号");
		}

		initList();

		// Created on the main thread, so handleMessage runs there, and initList can touch views
		// even though the timer posts from its own thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj.toString().equals("refreshUI")) {
					initList();
				}
			}
		};

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent istView = new Intent();
				istView.setClass(StatisticsActivity.this, TableViewActivity.class);
				startActivity(istView);
				StatisticsActivity.this.finish();
			}
		});
		View.OnClickListener menuListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder2 = new AlertDialog.Builder(StatisticsActivity.this);
				builder2.setTitle("登出");
				builder2.setPositiveButton("登出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				});
				builder2.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder2.show();

			}
		};
		tvHeaderRight.setOnClickListener(menuListener);
		tvHeaderMenu.setOnClickListener(menuListener);
		
		btnNewOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(StatisticsActivity.this);
				builder.setTitle("新开单（餐前收款）");
				final View dialogView = View.inflate(StatisticsActivity.this,
						R.layout.dialog_select_table, null);
				final ListView lvNum = (ListView)dialogView.findViewById(R.id.lv_new_order_numlist);		
				lvNum.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				String[] cusString = {"    1人","    2人","    3人","    4人","    5人","    6人",
				"    7人","    8人","    9人","    10人","    11人","    12人",
				"    13人","    14人","    15人","    16人","    17人","    18人",
				"    19人","    20人"};
				lvNum.setAdapter(new ArrayAdapter<String>(StatisticsActivity.this, android.R.layout.simple_list_item_single_choice,
						cusString));
				// Row 0 is checked before the list may be hidden, so a hidden list still reports
				// position 0, which createOrder turns into one customer.
				lvNum.setItemChecked(0, true);
				if( Util.getExRule().getRequireCustomerNumber() == 2 ){
					lvNum.setVisibility(View.GONE);
				}
				final RadioGroup rgTable = (RadioGroup)dialogView.findViewById(R.id.rg_dialog_select_table);
				final RadioGroup rgTable2 = (RadioGroup)dialogView.findViewById(R.id.rg_dialog_select_table_2);
				rgTable2.setVisibility(View.VISIBLE);
				rgTable.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The two groups behave as one choice. Clearing the other group fires that
						// group's listener, which would clear this group straight back; the flag
						// turns that nested call into a no-op.
						if ( listenRadioGroup == true ){
							listenRadioGroup = false;
							rgTable2.clearCheck();
							listenRadioGroup = true;
						}
					}
				});
				
				rgTable2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if ( listenRadioGroup == true ){
							listenRadioGroup = false;
							rgTable.clearCheck();
							listenRadioGroup = true;
						}
					}
				});
				
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Options in the first group map to -100, -200 or -300, and the
						// meal-number option in the second group overrides these with -2. If
						// nothing is checked, selectTable stays -1 and createOrder does nothing.
						selectTable = -1;
						switch ( rgTable.getCheckedRadioButtonId() ){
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
						if( rgTable2.getCheckedRadioButtonId() == R.id.rb_dialog_select_table_canhao ){
							System.out.println("checked canhao");
							selectTable = -2;
						}
						
						// Zero-based row index, or ListView.INVALID_POSITION (-1) when nothing is
						// checked, which makes createOrder do nothing.
						selectCustomerNumber = lvNum.getCheckedItemPosition();
						createOrder(true);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.setView(dialogView);
				builder.show();
			}
		});
		
		btnShoukuan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent siv = new Intent();
				siv.setClass(StatisticsActivity.this, SetTotalAmountActivity.class);
				siv.putExtra("tablename", "");
				startActivity(siv);

				// Amount entry opens with an empty table name, and this screen is finished rather
				// than kept on the back stack.
				StatisticsActivity.this.finish();
			}
		});
	}

	private void initList() {
		Properties p = Util.getConfig(this, "login.cfg");
		p.put("stfilter", filter);
		Util.setConfig(this, "login.cfg", p);

		if (filter.equals("all")) {
			tvHeaderRight.setText("日结(全部)");
		}

		ArrayList<OrderEx> sorderList = new ArrayList<OrderEx>();
		// Keeps orders in state 2, and under the guest filter only those placed by the guest user.
		for (OrderEx o : Util.orderList) {
			if (o.getOrderState() == 2
					&& (!filter.equals("guest") || o.getOrderCode().equals(guestId))
					) {
				sorderList.add(o);
			}
		}
		// Sorts descending by pay time, falling back to check-in time when pay time is 0. For
		// example, an order paid at 2000 sorts before one paid at 1000, and an unpaid order
		// checked in at 1500 lands between them.
		Collections.sort(sorderList, new Comparator<OrderEx>() {
			@Override
			public int compare(OrderEx ex1, OrderEx ex2) {
				long t1 = 0l;
				if (ex1.getPayTime() == 0l) {
					t1 = ex1.getCheckinTime();
				} else {
					t1 = ex1.getPayTime();
				}
				long t2 = 0l;
				if (ex2.getPayTime() == 0l) {
					t2 = ex2.getCheckinTime();
				} else {
					t2 = ex2.getPayTime();
				}

				if (t1 == t2) {
					return 0;
				}
				if (t1 < t2) {
					return 1;
				}

				return -1;
			}
		});

		if (sorderList.size() > 0) {
			// Passes the pay time of the top row, which is the newest.
			Util.updateUnreadTime(sorderList.get(0).getPayTime());
		}

		dataSt.clear();
		int count = sorderList.size();
		double allRealTotal = 0D;

		for (OrderEx o : sorderList) {
			HashMap<String, String> m = new HashMap<String, String>();
			m.put("seqid", o.getSeqId());

			long time = 0l;
			if (o.getPayTime() == 0l) {
				time = o.getCheckinTime();
			} else {
				time = o.getPayTime();
			}
			m.put("time", time + "");
			m.put("total", o.getTotal() + "");
			m.put("tablename", Util.getOrderCodeStringForSt(o));
			String realTotalString = "0";
			String payway = "0";
			String nameString = "";
			String phoneString = "";
			String addressString = "";
			String remarkString = "";
			long tihuoTime = 0l;
			// The remark holds JSON for ExRemark. If parsing fails, the row keeps realtotal "0",
			// payway "0" and no contact details, and its amount is left out of allRealTotal.
			try {
				ExRemark exr = Util.om.readValue(o.getRemark(),
						ExRemark.class);
				realTotalString = "" + exr.getRealTotal();
				payway = "" + exr.getPayType();
				allRealTotal += exr.getRealTotal();
				nameString = exr.getName();
				phoneString = exr.getPhone();
				addressString = exr.getAddress();
				remarkString = exr.getRemark();
				tihuoTime = exr.getTime();
			} catch (Exception e) {
			}

			m.put("realtotal", realTotalString);
			String userString = "";
			// The user name is the user whose seq id equals the order code; a non-empty name from
			// the remark replaces it below.
			for (UserEx u : Util.getUserList()) {
				if (u.getSeqId().equals(o.getOrderCode())) {
					userString = u.getUserName();
					break;
				}
			}
			m.put("user", userString);

			m.put("payway", payway);
			if (nameString != null && !nameString.equals("")) {
				m.put("user", nameString);
			}
			// secondLine stays true while nothing has been added. tmpSecondLineString starts with
			// a four-space indent. Phone and address share one line, and the remark and the
			// delivery time each start a new indented line once something precedes them.
			boolean secondLine = true;
			String tmpSecondLineString = "    ";
			if (phoneString != null && !phoneString.equals("")) {
				tmpSecondLineString += phoneString;
				secondLine = false;
			}
			if (addressString != null && !addressString.equals("")) {
				tmpSecondLineString += " " + addressString;
				secondLine = false;
			}
			if (remarkString != null && !remarkString.equals("")) {
				if (secondLine == false) {
					tmpSecondLineString += "\n";
				}
				tmpSecondLineString += "    备注：" + remarkString;
				secondLine = false;
			}
			
			
			String tableName = "";
			// There is no break, so if two tables share the seq id, the last one in the list gives
			// the name.
			for (TableEx table : Util.getTableList()) {
				if ( table.getSeqId().equals( o.getTableName() ) ){
					tableName = table.getTableName();
				}
			}
			
			boolean isWaimai = false;
			if ( tableName.equals("外卖") || tableName.equals("自提") || tableName.equals("堂食")){
				isWaimai = true;
			}
			
			// The time line is added only for the 外卖, 自提 and 堂食 tables, when the store's
			// change-word flag is false and the remark carries a non-zero time. A 外卖 order with a
			// pickup time at 18:30 gets "送到：18:30", and the other two get "到店：18:30".
			if ( isWaimai == true && Util.getChangeWordFlag(Integer.valueOf(Util.getStoreCode())) == false && tihuoTime != 0l ){
				if (secondLine == false) {
					tmpSecondLineString += "\n";
					tmpSecondLineString += "    ";
				}
				tmpSecondLineString += (tableName.equals("外卖") ? "送到" : "到店") + "：";
				tmpSecondLineString += sdfTime.format(new Date(tihuoTime));
				secondLine = false;
			}

			// A row with no extra details stores an empty string rather than the bare indent.
			if (secondLine) {
				m.put("secondLine", "");
			} else {
				m.put("secondLine", tmpSecondLineString);
			}

			dataSt.add(m);
		}

		// Only the first call creates the adapter, adds the footer and sets the click listener, so
		// later timer refreshes never stack extra footers. The footer is added as not selectable,
		// and no header is added, so click positions map straight into dataSt.
		if (adapterSt == null) {
			LayoutInflater mInflater = LayoutInflater.from(this);
			viewFooter1 = mInflater.inflate(
					R.layout.statistics_list_footer, null);
			lvSt.addFooterView(viewFooter1, null, false);

			adapterSt = new StatisticsListViewAdapter(dataSt, this);
			lvSt.setAdapter(adapterSt);
			lvSt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
						AdapterView<?> parent,
						View view,
						int position, long id) {
					Intent bill = new Intent();
					bill.setClass(StatisticsActivity.this, BillViewActivity.class);
					bill.putExtra("orderid", dataSt.get(position).get("seqid"));
					startActivity(bill);
				}
			});
		}
		adapterSt.notifyDataSetChanged();
		if (viewFooter1 != null) {
			TextView t = (TextView) viewFooter1
					.findViewById(R.id.tv_order_footer);
			String s = "小提示：这里显示过去24小时的全部结单";
			if (!filter.equals("all")) {
				s = "小提示：这里显示过去24小时的顾客结单";
			}
			s += "\n                灰色文字表示是前日的单";
			// Characters 15 to 18 of the tip are 全部结单 or 顾客结单, so only the part that depends on
			// the filter is coloured blue.
			SpannableStringBuilder style = new SpannableStringBuilder(s);
			style.setSpan(new ForegroundColorSpan(Color.parseColor("#40a6df")),
					15, 19,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			t.setText(style);
		}

		// The sum covers only rows whose remark parsed, while the count covers every listed order.
		tvAllRealtotal.setText(Util.fixNumberToString(allRealTotal));
		tvAllCount.setText(count + "");
	}

	private void logout(){
		// Unsent sync commands trigger a confirmation first. Confirming discards them and then
		// closes the screen; with none pending, the screen closes at once.
		if (Util.commandList.size() > 0) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("提示");
			b.setMessage("仍有数据未同步，现在登出将无法同步，仍要登出？");
			b.setPositiveButton("登出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Util.commandList.clear();
					StatisticsActivity.this.finish();
				}
			});
			b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			b.show();
		} else {
			StatisticsActivity.this.finish();
		}
	}
	
	private View viewFooter1;

	/**
	 * The old timer is cancelled first, so repeated onResume calls leave only one timer running.
	 * After a 100 ms delay it fires every 2000 ms on a daemon thread and only posts a message; the
	 * list rebuild happens on the main thread.
	 */
	private void startUITimer() {
		stopUITimer();
		uiTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (handler != null) {
					System.out.println("refresh ui size : "
							+ Util.orderList.size() + " "
							+ Util.orderItemList.size());
					Message msg = new Message();
					msg.obj = "refreshUI";
					handler.sendMessage(msg);
				}
			}
		};

		uiTimer = new Timer(true);
		uiTimer.schedule(uiTimerTask, 100, 2000);
	}

	private void stopUITimer() {
		if (uiTimer != null) {
			uiTimer.cancel();
			uiTimer = null;
		}
		if (uiTimerTask != null) {
			uiTimerTask.cancel();
			uiTimerTask = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping here means the list is refreshed only while the screen is visible; onResume
		// starts the timer again.
		stopUITimer();

		Util.updateUnreadTime(0L);
	}

	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing this activity.
		this.moveTaskToBack(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Util.con = this.getApplicationContext();
		Util.act = this;
		
		startUITimer();
		
		tvHeaderMenu.setTypeface(Util.getFont());
		tvHeaderMenu.setVisibility(View.VISIBLE);
		
		Properties p = Util.getConfig(this, "login.cfg");
			// Marks in login.cfg that this view was shown last.
			p.put("stview", "1");
		Util.setConfig(this, "login.cfg", p);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	// -100 takeaway, -200 pickup, -300 dine-in, -2 by meal number, -1 nothing selected
	private int selectTable = -1;
	/**
	 * Holds the checked row index from the dialog; 0 means one customer.
	 */
	private int selectCustomerNumber = -1;
	private String waimaiSeq;
	private String zitiSeq;
	private String dingcanSeq;
	private boolean listenRadioGroup = true;
	private ArrayList<TableEx> showTableList = new ArrayList<TableEx>();
	
	/**
	 * Does nothing unless both a table choice and a customer count are set. The ids of the 外卖, 自提
	 * and 堂食 tables are looked up by name, and showTableList collects all other tables. Any other
	 * non-negative selectTable is treated as an index into showTableList. The dialog here only
	 * ever sets -100, -200, -300 or -2.
	 */
	private void createOrder( boolean goMenu ){
		if ( selectTable != -1 && selectCustomerNumber != -1) {
			if ( Util.getTableList() != null) {
				for (TableEx table : Util.getTableList()) {
					if ( table.getTableName().equals("外卖") ){
						waimaiSeq = table.getSeqId();
					}					
					if ( table.getTableName().equals("自提") ){
						zitiSeq = table.getSeqId();
					}					
					if ( table.getTableName().equals("堂食") ){
						dingcanSeq = table.getSeqId();
					}					
				}
			}			
			showTableList.clear();
			for (  int i = 0; i < Util.getTableList().size(); i++ ){				
				String str = Util.getTableList().get(i).getTableName();
				if ( !str.equals("外卖") && !str.equals("自提") && !str.equals("堂食") ){
					showTableList.add( Util.getTableList().get(i) );
				}
			}
			
			OrderEx o = new OrderEx();
			long time = System.currentTimeMillis();
			// The current time in milliseconds is the new order's seq id and also its check-in,
			// check-out and pay time.
			o.setSeqId(String.valueOf(time));
			o.setUserId(Util.getExUser().getSeqId());
			o.setStoreId(Util.getStoreId());
			o.setCheckinTime(time);
			o.setCheckoutTime(time);
			o.setPayTime(time);
			o.setOrderCode("");
			o.setRemark("");
			try {
				ExRemark exRemark = new ExRemark();
				// The remark is the JSON of an empty ExRemark, so initList can parse it for this
				// order.
				o.setRemark(Util.om.writeValueAsString(exRemark));
			} catch (Exception e) {
				e.printStackTrace();
			}
			o.setTableName("");
			if (selectTable == -100) {
				o.setTableName(waimaiSeq);
			} else if (selectTable == -200) {
				o.setTableName(zitiSeq);
			} else if (selectTable == -300) {
				o.setTableName(dingcanSeq);
			} else if (selectTable == -2) {
				
			} else {
				o.setTableName(showTableList.get(selectTable).getSeqId());
			}
			// 选择人数
			if ( selectCustomerNumber != -2 ){				
				// Converts the zero-based row to a head count: row 3 gives 4 customers.
				o.setNumberCustomer(selectCustomerNumber + 1);
			}

			// The order is added locally, and an "add" command with the same id is queued under
			// class "order". That is the pending work logout warns about.
			Util.orderList.add(o);

			Command command = new Command();
			command.setTime(System.currentTimeMillis());
			command.setType("add");
			command.setId(o.getSeqId());
			command.setClas("order");
			Util.addCommand(command);

			Intent iMenu = new Intent();
			iMenu.setClass(StatisticsActivity.this, OrderActivity.class);
			iMenu.putExtra("orderid", o.getSeqId());
			// The OrderActivity is told the caller is "table"; "tomenu" is set to "1" only when
			// goMenu is true, which is always the case from the new-order dialog.
			iMenu.putExtra("fromact", "table"); 
			if ( goMenu == true ){
				iMenu.putExtra("tomenu", "1");
			}
			startActivity(iMenu);
		}
	}
}
