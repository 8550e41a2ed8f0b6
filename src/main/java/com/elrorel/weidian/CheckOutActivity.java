/*
 * Runs the checkout screen for one order held in Util's shared order lists. It reads the order and
 * its item lines, prices them, lets staff edit zhekou, discount and received amount, and writes
 * the results back into the order and its JSON remark. refreshCash is the one pricing routine: the
 * text watchers, the pay-type spinner and messages posted to Util.checkoutHandler all lead into
 * it, and each run queues an "update" command through Util.addCommand. The checkout, pay-later and
 * prepay-print buttons queue further order and print commands; checkout closes with result 2002
 * and pay later with 2001. Scanning opens a capture screen and sends its code through PayUtil;
 * results come back on payHandler, and a PAID status records the checkout at once and closes the
 * screen when its dialog is confirmed.
 */
package com.elrorel.weidian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.client.android.CaptureActivity;
import com.elrorel.weidian.entity.Command;
import com.elrorel.weidian.entity.ExRemark;
import com.elrorel.weidian.entity.ItemEx;
import com.elrorel.weidian.entity.OrderEx;
import com.elrorel.weidian.entity.OrderItemEx;
import com.elrorel.weidian.entity.TableEx;
import com.elrorel.weidian.util.PayUtil;
import com.elrorel.weidian.util.Util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CheckOutActivity extends Activity {

	private Button btnPrintPrepay;
	private Button btnPrintPrepay2;
	private Button btnCheckoutConfirm;
	private Button btnCheckoutClose;
	private TextView tvHeaderLeft;
	private TextView tvHeaderRight;
	private TextView tvOrderTotal;
	private TextView tvOrderDeliverFee;
	private TextView tvOrderCanhefei;
	private TextView tvAfterZhekou;
	private TextView tvOrderMoling;
	private TextView tvAfterMoling;
	private EditText etOrderZhekou;
	private TextView tvAfterDiscount;
	private EditText etOrderDiscount;
	private TextView tvOrderShould;
	private TextView tvBigShould;
	private EditText etOrderReceive;
	private TextView tvOrderReturn;
	private CheckBox cbPrintBill;
	private TextView tvYouhuiPart;
	private TextView tvNormalPart;
	private Button btnPayLater;
	private Button btnScan1;
	private Button btnScan2;
	private Spinner spPayType;
	private View line1;
	private View rowXiaofei;
	private View rowYouhui;
	private View rowZhekou;
	private View rowQita;
	private View rowMoling;
	/**
	 * Shown for fromTab 0 and 2 and hidden for 22 at the end of every refreshCash; for fromTab 4
	 * they keep whatever the layout gives them.
	 */
	private View prepayHide1;
	private View prepayHide2;
	private View prepayHide3;
	private View prepayHide4;
	/**
	 * Its visibility is only changed when the order's table name is "外卖"; for other tables it
	 * keeps its last state.
	 */
	private View rowDeliverFee;
	private View rowCanhefei;
	private ImageView ivQRCode;
	private ImageView ivSqbPayway;
	private TextView tvQRCode;

	/**
	 * Seq id of the order shown. It may be replaced from Util.updateIdHistory in onCreate or by an
	 * updateId message, and every lookup in Util.orderList and Util.orderItemList matches on it.
	 */
	private String currentOrderId = "";
	/**
	 * Also decides the rules: 0 and 4 place unsaved lines when checking out, other values refuse
	 * to check out or scan while no line has status 1 or 2, and 4 makes back return 2003.
	 */
	private int fromTab = 0; // 0、4 下单，2、22 预结
	/**
	 * Cleared while refreshCash writes into the received-amount field, so that field's watcher
	 * does not start a nested refreshCash.
	 */
	private boolean textWatcherAvailable = true;
	/**
	 * Takes string messages from other code, which reaches it through Util.checkoutHandler.
	 */
	private Handler handler = null;
	/**
	 * Receives result JSON strings from PayUtil and passes them to dealPayResult; also carries the
	 * delayed status query.
	 */
	private Handler payHandler = null;
	/**
	 * Last dialog built by ShowDialog; its OK button dismisses it.
	 */
	private AlertDialog resultDialog = null;
	/**
	 * Built at the end of initEvent; shown while a pay call or query is pending and dismissed
	 * first thing in dealPayResult.
	 */
	private ProgressDialog waitDialog = null;
	/**
	 * Seventeen-digit timestamp down to the millisecond, appended to the store code to form
	 * client_sn.
	 */
	private SimpleDateFormat payTimeFormat = new SimpleDateFormat(
			"yyyyMMddHHmmssSSS");
	/**
	 * Formats the amount in hundredths as a whole number for PayUtil.sqbpay; an amount due of 0.29
	 * gives 28.999999999999996, which this prints as "29".
	 */
	private DecimalFormat df = new DecimalFormat("0");
	/**
	 * Two-decimal format for the paid amount shown after a PAID result.
	 */
	private DecimalFormat df00 = new DecimalFormat("0.00");

	/**
	 * Merchant order number of the latest pay attempt; empty until sqbpay runs, and sqbQuery does
	 * nothing while it is empty.
	 */
	private String client_sn = "";
	/**
	 * Last scanned code, kept so an INVALID_BARCODE result can show it.
	 */
	private String current_dynamic_id = "";
	/**
	 * Either "pay" or "query"; tells dealPayResult whether a non-final status should start one
	 * query or be reported as a failure.
	 */
	private String current_work = "";
	/**
	 * Set to 9 by a PAID result; when zero or more it overrides the spinner's pay type in the
	 * remark saved at checkout.
	 */
	private int current_pay_type = -1; // 不存在 -1， 刷卡 9
	/**
	 * Reset to false at the start of every pay call and query; only a PAID result sets it.
	 */
	private boolean clickCheckoutFlag = false; // 点击结单后，视刷卡结果是否立刻退出界面

	/**
	 * Needs the extras "orderid" and "fromTab", since getExtras() is used without a check. The
	 * steps run in order: views are found, the id is remapped, controls are wired, the handlers
	 * are built and published, and a first refreshCash(3) sets the received field to the amount
	 * due.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkout);
		
		this.currentOrderId = this.getIntent().getExtras().getString("orderid");
		this.fromTab = this.getIntent().getExtras().getInt("fromTab");
		// Makes this activity and its app context Util's current ones; onResume does this again so
		// they point back here after the scan screen returns.
		Util.con = this.getApplicationContext();
		Util.act = this;
		findEverything();
		// Applies an id change recorded before this screen registered its handler, before
		// initEvent looks the order up.
		String orderRealId = Util.updateIdHistory.get(this.currentOrderId);
		if (orderRealId != null) {
			this.currentOrderId = orderRealId;
			Util.sendLogToServer("check order id : checkout , "
					+ this.currentOrderId);
		}
		initEvent();

		// Messages are strings. "updateId#<new>#<old>" renames this screen's order when <old> is
		// the current id, so "updateId#B7#A3" turns A3 into B7; anything starting with
		// "refreshOaoi" reprices with flag 3. msg.obj must not be null.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				System.out.println("checkoutACT " +msg.obj.toString());
				if(msg.obj.toString().startsWith("updateId") && currentOrderId.equals(msg.obj.toString().split("#")[2])){
					currentOrderId = msg.obj.toString().split("#")[1];
				}
				if(msg.obj.toString().startsWith("refreshOaoi")){
					refreshCash(3);
				}
			}
		};

		// Built on the UI thread with no Looper argument, so dealPayResult runs on the main thread
		// and can show dialogs.
		payHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dealPayResult(msg.obj.toString());
			}
		};

		// Published only after both handlers exist; from here on, other code can post renames and
		// refreshes to this screen.
		Util.checkoutHandler = handler;
		
		this.refreshCash(3);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Must run before initEvent and refreshCash, which use these views without checks.
	 */
	private void findEverything() {
		tvHeaderLeft = (TextView) findViewById(R.id.tv_header_left);
		tvHeaderRight = (TextView) findViewById(R.id.tv_header_right);
		tvOrderTotal = (TextView) findViewById(R.id.tv_order_total);
		tvAfterZhekou = (TextView) findViewById(R.id.tv_after_zhekou);
		tvOrderMoling = (TextView) findViewById(R.id.tv_order_moling);
		tvAfterMoling = (TextView) findViewById(R.id.tv_after_moling);
		tvAfterDiscount = (TextView) findViewById(R.id.tv_after_discount);
		tvOrderShould = (TextView) findViewById(R.id.tv_order_should);
		tvOrderReturn = (TextView) findViewById(R.id.tv_order_return);
		tvYouhuiPart = (TextView) findViewById(R.id.tv_order_total_youhui);
		tvNormalPart = (TextView) findViewById(R.id.tv_order_total_normal);
		tvOrderDeliverFee = (TextView) findViewById(R.id.tv_order_deliver_fee);
		tvBigShould = (TextView) findViewById(R.id.tv_big_should);
		tvOrderCanhefei = (TextView) findViewById(R.id.tv_order_canhefei);

		etOrderZhekou = (EditText) findViewById(R.id.et_order_zhekou);
		etOrderDiscount = (EditText) findViewById(R.id.et_order_discount);
		etOrderReceive = (EditText) findViewById(R.id.et_order_receive);
		cbPrintBill = (CheckBox) findViewById(R.id.cb_print_bill);

		btnPrintPrepay = (Button) findViewById(R.id.btn_printprepay);
		btnPrintPrepay2 = (Button) findViewById(R.id.btn_printprepay2);
		btnCheckoutConfirm = (Button) findViewById(R.id.btn_checkout_confirm);
		btnCheckoutClose = (Button) findViewById(R.id.btn_checkout_close);
		btnPayLater = (Button) findViewById(R.id.btn_paylater);
		btnScan1 = (Button) findViewById(R.id.btn_scan1);
		btnScan2 = (Button) findViewById(R.id.btn_scan2);

		line1 = findViewById(R.id.line1);
		spPayType = (Spinner) findViewById(R.id.sp_pay_type);
		rowXiaofei = findViewById(R.id.rowXiaofei);
		rowYouhui = findViewById(R.id.rowYouhui);
		rowZhekou = findViewById(R.id.rowZhekou);
		rowQita = findViewById(R.id.rowQita);
		rowMoling = findViewById(R.id.rowMoling);

		prepayHide1 = findViewById(R.id.prepay_hide_1);
		prepayHide2 = findViewById(R.id.prepay_hide_2);
		prepayHide3 = findViewById(R.id.prepay_hide_3);
		prepayHide4 = findViewById(R.id.prepay_hide_4);
		rowDeliverFee = findViewById(R.id.rowDeliverFee);
		rowCanhefei = findViewById(R.id.rowCanhefei);

		ivQRCode = (ImageView) findViewById(R.id.iv_qrcode);
		ivSqbPayway = (ImageView) findViewById(R.id.iv_sqbpayway);
		tvQRCode = (TextView) findViewById(R.id.tv_qrcode);

	}

	/**
	 * Sets the header, loads the order and its remark, seeds the fields, then attaches the
	 * listeners. The seeding setText calls come before addTextChangedListener, so they do not
	 * start any pricing. It ends by building waitDialog.
	 */
	private void initEvent() {
		tvHeaderLeft.setText("←");
		tvHeaderLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});
		btnCheckoutClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		String showOrderId = Util.getOrderCodeStringWithOrderId(currentOrderId);

		// Any fromTab other than 0, 2, 4 and 22 leaves the header text from the layout.
		if (fromTab == 0 || fromTab == 4) {
			tvHeaderRight.setText(showOrderId + "-下单");
		}
		if (fromTab == 2) {
			tvHeaderRight.setText(showOrderId + "-预结");
		}
		if (fromTab == 22) {
			tvHeaderRight.setText(showOrderId + "-预结");
		}

		ObjectMapper om = new ObjectMapper();
		OrderEx t = null;

		// First order whose seq id matches wins; the list's lock is held only for the search.
		synchronized (Util.orderList) {
			for (OrderEx t0 : Util.orderList) {
				if (t0.getSeqId().equals(currentOrderId)) {
					t = t0;
					break;
				}

			}
		}

		// With no matching order it returns here, before any button listener or waitDialog is set
		// up.
		if (t == null) {
			Toast.makeText(CheckOutActivity.this, "未找到菜单", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Starts from a fresh ExRemark; an empty remark or one that fails to parse leaves it in
		// use.
		ExRemark exRemark = new ExRemark();

		if (!t.getRemark().equals("")) {
			try {
				exRemark = om.readValue(t.getRemark(), ExRemark.class);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// Pay types are saved as their index in Util.getPayTypeArray(), not as spinner positions,
		// so the spinner is matched by label here and again when saving.
		String[] payTypeArray = new String[] { "现金", "微信支付", "支付宝", "银行卡", "会员卡", "其他" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, payTypeArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spPayType.setAdapter(adapter);
		
		// The stored index is turned into a label; if no spinner label equals it, the spinner
		// stays on its first entry.
		String payTypeString = Util.getPayTypeArray().get(exRemark.getPayType());
		
		
		for (int i = 0; i < payTypeArray.length; i++) {
			if (payTypeArray[i].equals(payTypeString)) {
				spPayType.setSelection(i);
				break;
			}
		}

		// Flag 1 reprices while keeping the received amount the user typed.
		spPayType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				refreshCash(1);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		tvOrderTotal.setText(Util.fixNumberToString(t.getTotal()));
		// zhekou is stored as text: either a percentage such as "80" or a threshold form such as
		// "100mj20".
		etOrderZhekou.setText(String.valueOf(exRemark.getZhekou()));
		tvOrderCanhefei.setText(Util.fixNumberToString(exRemark.getCanhefei()));
		etOrderDiscount.setText(Util.fixNumberToString(t.getDiscount()));
		etOrderReceive.setText("0");
		// Starts from Util's setting; each toggle saves the choice under PrintBill in login.cfg.
		cbPrintBill.setChecked(Util.getInStoreWaiterPayPrintAvailable());
		cbPrintBill.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Properties p = Util.getConfig(CheckOutActivity.this,
						"login.cfg");
				p.put("PrintBill", isChecked ? "true" : "false");
				Util.setConfig(CheckOutActivity.this, "login.cfg", p);
			}
		});
		// An emptied field is replaced by "0". That setText runs this watcher again with "0", and
		// that second pass does the refresh, so the first pass returns.
		etOrderZhekou.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().equals("")) {
					etOrderZhekou.setText("0");
					etOrderZhekou
							.setSelection(etOrderZhekou.getText().length());
					return;
				}
				if (textWatcherAvailable) {
					refreshCash(3);
				}

			}
		});
		// Same empty-field handling; flag 2 resets the received amount to the new amount due.
		etOrderDiscount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().equals("")) {
					etOrderDiscount.setText("0");
					etOrderDiscount.setSelection(etOrderDiscount.getText()
							.length());
					return;
				}
				if (textWatcherAvailable) {
					refreshCash(2);
				}

			}
		});
		// Same empty-field handling; flag 1 keeps the typed amount and only recomputes the change.
		etOrderReceive.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().equals("")) {
					etOrderReceive.setText("0");
					etOrderReceive.setSelection(etOrderReceive.getText()
							.length());
					return;
				}
				if (textWatcherAvailable) {
					refreshCash(1);
				}
			}
		});

		if (fromTab == 0) {
			btnPrintPrepay2.setText("");
		}

		if (fromTab == 4) {
			btnPrintPrepay2.setText("");
		}

		// Tab 22 only shows and prints the prepay bill: the confirm button is blanked and does
		// nothing, and the scan button in that row is hidden.
		if (fromTab == 22) {
			btnPrintPrepay.setVisibility(View.VISIBLE);
			btnPrintPrepay2.setVisibility(View.GONE);
			btnScan2.setVisibility(View.GONE);
			btnCheckoutConfirm.setText("");
			btnCheckoutClose.setText("返回");
		}

		// Checks out and leaves the screen. checkOutNotFinish repeats the same steps without the
		// click guard and without finishing.
		btnCheckoutConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fromTab == 22) {
					
					return;
				}
				
				// Ignores a second tap within 500 ms. btnClickTimeJiedan starts at 0, so the first
				// tap always passes.
				if(System.currentTimeMillis() - btnClickTimeJiedan < 500){
					Util.sendLogToServer("jiedan click , time : " + (System.currentTimeMillis() - btnClickTimeJiedan));
					return;
				}
				
				btnClickTimeJiedan = System.currentTimeMillis();
				
				// Collects this order's unsaved lines (status 0) and counts the lines at status 1
				// and 2.
				ArrayList<OrderItemEx> items = new ArrayList<OrderItemEx>();
				int count1 = 0;
				int count2 = 0;
				synchronized (Util.orderItemList) {
					for (OrderItemEx c : Util.orderItemList) {
						if (!c.getOrderId().equals(currentOrderId)) {
							continue;
						}
						switch (c.getItemStatus()) {
						case 0:
							items.add(c);
							break;
						case 1:
							count1++;
							break;
						case 2:
							count2++;
							break;
						}
					}
				}

				if ((fromTab != 0) && (fromTab != 4) && (count1 + count2 == 0)) {
					Toast.makeText(getApplicationContext(), "没有菜品上桌，无法结单", Toast.LENGTH_SHORT).show();
					return;
				}

				// For tabs 0 and 4 the unsaved lines are placed now as status 2. items holds the
				// same objects, so their status is already 2 when the command is built.
				if (fromTab == 0 || fromTab == 4) {

					// 变为已点
					
					synchronized (Util.orderItemList) {
						for (OrderItemEx c : Util.orderItemList) {
							if (c.getOrderId().equals(currentOrderId)
									&& c.getItemStatus() == 0) {
								c.setItemStatus(2);
							}
						}
					}

					// 下单

					Command command = new Command();
					command.setTime(System.currentTimeMillis());
					command.setType("xiadan");
					command.setId(currentOrderId);
					command.setClas("order");
					command.setObj(items);

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("orderId", currentOrderId);
					map.put("status", "2");
					command.setMap(map);
					Util.addCommand(command);

					// 下单小票
					if (Util.getInStoreWaiterOrderPrintAvailable()) {
						Command command2 = new Command();
						command2.setTime(System.currentTimeMillis());
						command2.setType("print");
						command2.setId(currentOrderId);
						command2.setClas("some2");
						try {
							command2.setContent(Util.om.writeValueAsString(items));
						} catch (JsonProcessingException e) {
							e.printStackTrace();
						}
						Util.addCommand(command2);
					}

					Util.lunxunRun();

				}

				// 更改菜单状态
				synchronized (Util.orderList) {
					for (int i = 0; i < Util.orderList.size(); i++) {
						OrderEx t = Util.orderList.get(i);
						if (!t.getSeqId().equals(currentOrderId)) {
							continue;
						}
						t.setOrderState(2);
						t.setOrderCode(Util.getExUser().getSeqId());
						t.setPayTime(System.currentTimeMillis());
						t.setDiscount(Double.valueOf(etOrderDiscount.getText()
								.toString()));

						// An empty remark is first replaced by a serialized default so readValue
						// has an object to read. Any exception skips only the remark changes; the
						// state change above still stands.
						try {
							if (t.getRemark().equals("")) {
								t.setRemark(Util.om
										.writeValueAsString(new ExRemark()));
							}
							ExRemark exRemark = Util.om.readValue(t.getRemark(),
									ExRemark.class);
							exRemark.setMoling(Double.valueOf(tvOrderMoling
									.getText().toString()));
							exRemark.setZhekou(etOrderZhekou.getText()
									.toString());
							exRemark.setRealTotal(Double.valueOf(tvOrderShould
									.getText().toString()));
							exRemark.setPayType(Util.getPayTypeArray().indexOf(
									spPayType.getSelectedItem().toString()));
							// After a PAID scan, 9 replaces the spinner's choice.
							if (current_pay_type >= 0) {
								exRemark.setPayType(current_pay_type);
							}

							t.setRemark(Util.om.writeValueAsString(exRemark));
						} catch (Exception e) {

						}

						// Writes back the same object at its index.
						Util.orderList.set(i, t);
						break;
					}
				}

				// 在服务器端更改

				Command command = new Command();
				command.setTime(System.currentTimeMillis());
				command.setType("update");
				command.setId(currentOrderId);
				command.setClas("order");
				Util.addCommand(command);

				// 打印小票和二维码

				if (cbPrintBill.isChecked()) {
					Command command2 = new Command();
					command2.setTime(System.currentTimeMillis());
					command2.setType("print");
					command2.setId(currentOrderId);
					command2.setClas("bill");
					HashMap<String, String> map2 = new HashMap<String, String>();
					int cnt2 = 0;
					String qrMsg1 = "";
					String qrStr = "";
					if (Util.getOutStoreGuestAvailable() && Util.getWaimaiCodeAvailable() && (Util.getAcceptDingCan() || Util.getAcceptWaiMai() || Util.getAcceptZiTi())) {
						cnt2++;
					}

					if (cnt2 != 0) {
						qrMsg1 = "外卖自提  堂食订餐";
						qrStr = "http://" + Util.getProjectPath() + "/guest/tablecode/" + Util.getStoreId();
					}
					
					map2.put("receive", etOrderReceive.getText().toString());
					map2.put("change", tvOrderReturn.getText().toString());
					map2.put("qrStr", qrStr);
					map2.put("qrMsg1", qrMsg1);
					map2.put("qrMsg2", "");
					map2.put("prepay", "0");

					command2.setMap(map2);
					Util.addCommand(command2);
				}

				// 返回到主界面

				Intent data = new Intent();
				setResult(2002, data);
				finish();
			}
		});

		// Places the unsaved lines as status 1 instead of 2, leaves the order unpaid and returns
		// to the caller with result 2001 and tabIndex 1.
		btnPayLater.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<OrderItemEx> items = new ArrayList<OrderItemEx>();
				synchronized (Util.orderItemList) {
					for (OrderItemEx c : Util.orderItemList) {
						if (!c.getOrderId().equals(currentOrderId)) {
							continue;
						}
						switch (c.getItemStatus()) {
						case 0:
							items.add(c);
							break;
						}
					}
				}

				// 变为已上

				synchronized (Util.orderItemList) {
					for (OrderItemEx c : Util.orderItemList) {
						if (c.getOrderId().equals(currentOrderId)
								&& c.getItemStatus() == 0) {
							c.setItemStatus(1);
						}
					}
				}

				// 下单(起单)

				Command command = new Command();
				command.setTime(System.currentTimeMillis());
				command.setType("xiadan");
				command.setId(currentOrderId);
				command.setClas("order");
				command.setObj(items);

				try {
					Util.om.writeValueAsString(items);
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				}

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("orderId", currentOrderId);
				map.put("status", "1");
				command.setMap(map);
				Util.addCommand(command);

				// 下单小票
				if (Util.getInStoreWaiterOrderPrintAvailable()) {
					Command command2 = new Command();
					command2.setTime(System.currentTimeMillis());
					command2.setType("print");
					command2.setId(currentOrderId);
					command2.setClas("some2");
					try {
						command2.setContent(Util.om.writeValueAsString(items));
					} catch (JsonProcessingException e) {
						e.printStackTrace();
					}
					Util.addCommand(command2);
				}

				Util.lunxunRun();

				Intent data = new Intent();
				data.putExtra("tabIndex", 1);
				setResult(2001, data);
				finish();
			}
		});

		btnScan1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnScanDo();
			}
		});

		btnScan2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnScanDo();
			}
		});

		// Shared by both prepay buttons; does nothing for tabs 0 and 4. It queues a bill print
		// with prepay "1", zero received and change, and no QR.
		View.OnClickListener printPrepayListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fromTab == 0 || fromTab == 4) {
					return;
				}
				
				HashMap<String, String> map2 = new HashMap<String, String>();
				map2.put("receive", "0");
				map2.put("change", "0");
				map2.put("qrStr", "");
				map2.put("qrMsg1", "");
				map2.put("qrMsg2", "");
				map2.put("prepay", "1");
				Command command2 = new Command();
				command2.setTime(System.currentTimeMillis());
				command2.setType("print");
				command2.setId(currentOrderId);
				command2.setClas("bill");
				command2.setMap(map2);
				Util.addCommand(command2);
				Toast.makeText(getApplicationContext(), "已提交打印", Toast.LENGTH_SHORT)
						.show();
				
			}
		};

		btnPrintPrepay.setOnClickListener(printPrepayListener);
		btnPrintPrepay2.setOnClickListener(printPrepayListener);

		// Cannot be cancelled by the user; only dealPayResult dismisses it.
		waitDialog = new ProgressDialog(CheckOutActivity.this);
		waitDialog.setTitle("请稍候");
		waitDialog.setMessage("等待支付结果...");
		waitDialog.setIndeterminate(true);
		waitDialog.setCancelable(false);

	}

	/**
	 * Recomputes every amount from the order's lines and the three input fields, shows them,
	 * stores the totals in the order and its remark, and queues an "update" command. flag picks
	 * which input wins: 1 keeps the typed received amount, while 2 and 3 overwrite it with the new
	 * amount due, so the change shows 0 whenever that amount is not 0.
	 */
	private void refreshCash(int flag) {

		textWatcherAvailable = false;

		double totalOld = Util.fixNumber(Double
				.valueOf(tvOrderTotal.getText().toString()));
		String zhekou = etOrderZhekou.getText().toString();
		// Text typed part way, such as "300m" or "300mj", counts as no discount until it reads
		// as a percentage or "AmjB".
		if (!zhekou.matches("\\d+\\.?\\d*(mj\\d+\\.?\\d*)?")) {
			zhekou = "100";
		}
		ArrayList<OrderItemEx> items = new ArrayList<OrderItemEx>();
		OrderEx order = null;

		synchronized (Util.orderList) {
			for (OrderEx t : Util.orderList) {
				if (t.getSeqId().equals(currentOrderId)) {
					order = t;
					break;
				}
			}
		}
		if (order == null) {
			Toast.makeText(CheckOutActivity.this, "未找到菜单", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Lines at status 1 or 2 count as saved; status 0 lines are not yet saved.
		int count1 = 0;
		int count2 = 0;
		synchronized (Util.orderItemList) {
			for (OrderItemEx c : Util.orderItemList) {
				if (!c.getOrderId().equals(currentOrderId)) {
					continue;
				}
				items.add(c);
				switch (c.getItemStatus()) {
				case 0:
					break;
				case 1:
					count1++;
					break;
				case 2:
					count2++;
					break;
				}
			}
		}

		boolean dealed = (count1 > 0 || count2 > 0) ? true : false;
		boolean mj = (zhekou.indexOf("mj") > -1);

		double tempYouhui = 0;
		double tempZhekou = 0;
		double tempNormal = 0;
		double tempCanhefee = 0;

		for (OrderItemEx c : items) {
			if (!(c.getItemStatus() == 0 || c.getItemStatus() == 1 || c.getItemStatus() == 2)) {
				continue; // 其他状态不算
			}
			// Once any line is saved, unsaved lines are left out of every sum.
			if ((c.getItemStatus() == 0 && dealed)) {
				continue; // 未保存
			}
			// Only lines with cookingTime 2 take the zhekou; all others go into tempNormal at full
			// price.
			boolean discountable = (c.getCookingTime() == 2); // 折扣
			// canhefee per line is amount times the catalogue item's getDecimals(): 2 boxes at 1.5
			// add 3. A line whose item is not in Util.getItemList() adds nothing.
			for (ItemEx s : Util.getItemList()) {
				if (s.getSeqId().equals(c.getItemId())) {
					tempCanhefee += c.getAmount() * s.getDecimals();
					break;
				}
			}
			// With zhekou "80", a discountable line of 2 at 15 adds 30 to tempYouhui and 24 to
			// tempZhekou.
			if (discountable) {
				tempYouhui += c.getAmount() * c.getPrice();
				if (!mj) {
					tempZhekou += c.getAmount() * c.getPrice()
							* Double.valueOf(zhekou) / 100.0;
				}
			} else {
				tempNormal += c.getAmount() * c.getPrice();
			}
		}

		// For "100mj20": discountable lines summing to 120 give tempZhekou 100, while a sum of 90
		// stays at 90.
		if (mj) {
			double mjfull = Double.valueOf(zhekou.split("mj")[0]);
			double mjless = Double.valueOf(zhekou.split("mj")[1]);
			if (tempYouhui >= mjfull) {
				tempZhekou = tempYouhui - mjless;
			} else {
				// Below A the discountable lines stay at full price.
				tempZhekou = tempYouhui;
			}
		}
		// Continuing the "80" example with one normal line of 1 at 10: 24 + 10 = 34.
		double totalNew = Util.fixNumber(tempNormal + tempZhekou);

		// Mode 2 turns 34.6 into moling -0.4 and 35, and 34.4 into 0.4 and 34. Mode 3 turns 34.6
		// into 0.6 and 34. Any other mode gives moling 0.
		int changeMode = Util.getInStoreWaiterChangeMode(); // 找零模式 2四舍五入 3直接去除角分
		double moling = 0;
		if (changeMode == 2) { // 四舍五入到元
			moling = Util.fixNumber(totalNew - (double) Math.round(totalNew));
		} else if (changeMode == 3) { // 直接去除角分
			moling = Util.fixNumber(totalNew - (double) (int) totalNew);
		} else { // 默认情况
			moling = Util.fixNumber(totalNew - totalNew);
		}
		double afterMojiao = Util.fixNumber(totalNew - moling);

		
		
		// The order's tableName holds a table seq id; the display name is looked up in
		// Util.tableList, and an unknown id leaves it empty.
		String tempTableNameString = "";
		if(order.getTableName() != null && !order.getTableName().equals("")){
			for(TableEx t : Util.tableList){
				if(t.getSeqId().equals(order.getTableName())){
					tempTableNameString = t.getTableName();
					break;
				}
			}
		}
		// canhefee only applies to orders whose table is named "外卖" or "自提"; all others drop it,
		// which also hides its row.
		if(!(tempTableNameString.equals("外卖") || tempTableNameString.equals("自提"))){
			tempCanhefee = 0;
		}
		
		if(tempCanhefee != 0){
			rowCanhefei.setVisibility(View.VISIBLE);
		}
		else{
			rowCanhefei.setVisibility(View.GONE);
		}
		
		// Only for "外卖": when the goods plus canhefee fall below the minimum, the fee is added, so
		// a minimum of 50, a fee of 5 and a total of 40 give deliverFee 5.
		double deliverFee = 0;
		if(tempTableNameString.equals("外卖")){
			if((tempYouhui + tempNormal + tempCanhefee) < Util.getWaimaiMinDeliver()){
				deliverFee = Util.getWaimaiDeliverFee();
				rowDeliverFee.setVisibility(View.VISIBLE);
			}
			else{
				rowDeliverFee.setVisibility(View.GONE);
			}
			
		}
		
		// afterMojiao 34, deliverFee 5, discount 2 and canhefee 3 give an amount due of 34 + 5 − 2
		// + 3 = 40.
		double totalShouldBase = afterMojiao + deliverFee;
		double discountNew = Util.fixNumber(Double.valueOf(etOrderDiscount
				.getText().toString()));
		double totalShouldNew = Util.fixNumber(totalShouldBase - discountNew + tempCanhefee);
		double receiveOld = Util.fixNumber(Double.valueOf(etOrderReceive
				.getText().toString()));

		// Cases 1 and 2 recompute the same values as above; they differ only in whether the
		// received field is overwritten.
		switch (flag) {
		case 1: // 实收
			discountNew = Util.fixNumber(Double.valueOf(etOrderDiscount
					.getText().toString()));
			totalShouldNew = Util.fixNumber(totalShouldBase - discountNew + tempCanhefee);
			receiveOld = Util.fixNumber(Double.valueOf(etOrderReceive.getText()
					.toString()));
			break;
		case 2: // 减免
			discountNew = Util.fixNumber(Double.valueOf(etOrderDiscount
					.getText().toString()));
			totalShouldNew = Util.fixNumber(totalShouldBase - discountNew + tempCanhefee);
			etOrderReceive.setText(Util.fixNumberToString(totalShouldNew));
			receiveOld = totalShouldNew;
			break;

		case 3: // 折扣

			etOrderReceive.setText(Util.fixNumberToString(totalShouldNew));
			receiveOld = totalShouldNew;
			break;
		}

		tvOrderDeliverFee.setText(Util.fixNumberToString(deliverFee));
		tvOrderCanhefei.setText(Util.fixNumberToString(tempCanhefee));
		// This view shows the total after zhekou, while the order stores the total before zhekou.
		tvOrderTotal.setText(Util.fixNumberToString(tempZhekou + tempNormal));
		// Blank also when unreadable text was replaced by "100".
		if (zhekou.equals("100")) {
			tvAfterZhekou.setText("");
		} else {
			tvAfterZhekou.setText(Util.fixNumberToString(tempZhekou));
		}
		tvOrderMoling.setText(Util.fixNumberToString(moling));
		tvAfterMoling.setText(Util.fixNumberToString(afterMojiao));
		// Blank when there is no discount; otherwise it repeats the amount due.
		if (discountNew == 0) {
			tvAfterDiscount.setText("");
		} else {
			tvAfterDiscount.setText(Util.fixNumberToString(totalShouldNew));
		}
		tvYouhuiPart.setText(Util.fixNumberToString(tempYouhui));
		tvNormalPart.setText(Util.fixNumberToString(tempNormal));

		// Stored on the shared order object at once, before checkout.
		order.setTotal(Util.fixNumber(tempYouhui + tempNormal));
		order.setDiscount(Util.fixNumber(discountNew));

		System.out.println("实收:" + receiveOld + "折扣:"
				+ zhekou + "折后:" + totalNew + " 应收:" + totalShouldNew
				+ " 减免:" + discountNew);

		// With nothing received, the change view keeps its earlier text.
		if (receiveOld != 0) {
			double returnMoney = receiveOld - totalShouldNew;
			tvOrderReturn.setText(Util.fixNumberToString(returnMoney));
		}
		tvOrderShould.setText(Util.fixNumberToString(totalShouldNew));
		tvBigShould.setText(Util.fixNumberToString(totalShouldNew));
		if (receiveOld >= totalShouldNew) {
			System.out.println("true");
		} else {
			System.out.println("false");
		}

		// Turned back on here; only the view writes above are kept from starting the watchers.
		textWatcherAvailable = true;

		// Saves the cleaned zhekou, so unreadable text is stored as "100", while checkout saves
		// the field's raw text. A failure only skips the remark update.
		try {
			if (order.getRemark().equals("")) {
				order.setRemark(Util.om.writeValueAsString(new ExRemark()));
			}
			ExRemark exRemark = Util.om.readValue(order.getRemark(),
					ExRemark.class);
			exRemark.setMoling(Double.valueOf(tvOrderMoling.getText()
					.toString()));
			exRemark.setZhekou(zhekou);
			exRemark.setRealTotal(Double.valueOf(tvOrderShould.getText()
					.toString()));
			exRemark.setPayType(Util.getPayTypeArray().indexOf(
					spPayType.getSelectedItem().toString()));
			exRemark.setChangeMode(Util.getInStoreWaiterChangeMode());
			exRemark.setDeliverFee(deliverFee);
			exRemark.setCanhefei(tempCanhefee);

			order.setRemark(Util.om.writeValueAsString(exRemark));
		} catch (Exception e) {

		}

		System.out.println("++++++++++++++++++ refreshCash : " + flag
				+ "+++++++++++");

		// Queued on every refresh, so each change to a field queues its own update.
		Command command = new Command();
		command.setTime(System.currentTimeMillis());
		command.setType("update");
		command.setId(currentOrderId);
		command.setClas("order");
		Util.addCommand(command);

		// With no discountable amount the four breakdown rows are hidden; otherwise they show,
		// with the other-lines row only when there are non-discountable lines.
		if (Util.fixNumber(tempYouhui) == 0) {
			rowYouhui.setVisibility(View.GONE);
			rowZhekou.setVisibility(View.GONE);
			rowQita.setVisibility(View.GONE);
			rowXiaofei.setVisibility(View.GONE);
		} else {
			rowYouhui.setVisibility(View.VISIBLE);
			rowZhekou.setVisibility(View.VISIBLE);
			rowQita.setVisibility(View.VISIBLE);
			rowXiaofei.setVisibility(View.VISIBLE);
			if (Util.fixNumber(tempNormal) == 0) {
				rowQita.setVisibility(View.GONE);
			} else {
				rowQita.setVisibility(View.VISIBLE);
			}
		}

		if (Util.fixNumber(moling) == 0) {
			rowMoling.setVisibility(View.GONE);
		} else {
			rowMoling.setVisibility(View.VISIBLE);
		}

		if (fromTab == 0 || fromTab == 2) {
			prepayHide1.setVisibility(View.VISIBLE);
			prepayHide2.setVisibility(View.VISIBLE);
			prepayHide3.setVisibility(View.VISIBLE);
			prepayHide4.setVisibility(View.VISIBLE);
		}

		if (fromTab == 22) {
			prepayHide1.setVisibility(View.GONE);
			prepayHide2.setVisibility(View.GONE);
			prepayHide3.setVisibility(View.GONE);
			prepayHide4.setVisibility(View.GONE);
		}
	}

	/**
	 * Request 4000 is the capture screen started in btnScanDo; only result 4001 with a non-empty
	 * "qrmsg" starts a payment.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		if (request == 4000 && result == 4001) {
			String qrmsg = data.getExtras().getString("qrmsg");
			if (qrmsg == null || qrmsg.equals("")) {
				return;
			}
			sqbpay(qrmsg);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.con = this.getApplicationContext();
		Util.act = this;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Rejects codes that Util.checkBarCode refuses, without calling PayUtil. Otherwise it records
	 * the code and the "pay" phase, shows the wait dialog and sends the amount due with a new
	 * client_sn.
	 */
	private void sqbpay(String dynamic_id) {
		if (Util.checkBarCode(dynamic_id) == false) {
			this.ShowDialog("不是收款码", dynamic_id);
			return;
		}
		this.current_dynamic_id = dynamic_id;
		this.current_work = "pay";
		waitDialog.show();
		this.clickCheckoutFlag = false;
		// Read from the big amount label, so it is the amount last computed by refreshCash; 40.5
		// becomes 4050.0 and then "4050".
		double amount = Double.valueOf(tvBigShould.getText().toString()) * 100;
		String dfaString = df.format(amount);
		// A new client_sn is made for each scan; sqbQuery reuses the latest one.
		this.client_sn = Util.getStoreCode()
				+ payTimeFormat.format(new Date());
		PayUtil.sqbpay(dynamic_id, this.client_sn, dfaString, this.payHandler);
	}

	/**
	 * Queries the latest client_sn; current_work "query" makes a still-pending status final in
	 * dealPayResult.
	 */
	private void sqbQuery() {
		if (this.client_sn.equals("")) {
			return;
		}
		this.clickCheckoutFlag = false;
		this.current_work = "query";
		PayUtil.sqbQuery(this.client_sn, this.payHandler);
	}

	/**
	 * Reads a pay or query result. It needs error_code and error_message at the top level and,
	 * when biz_response is present, inside it too. Errors at either level open a dialog; a result
	 * with data and an empty inner error_code is handled by order_status.
	 */
	private void dealPayResult(String jsonStr) {
		waitDialog.dismiss();
		Map<String, Object> jsonDic = new HashMap<String, Object>();
		try {
			jsonDic = Util.om.readValue(jsonStr, Map.class);
		} catch (IOException e) {
			e.printStackTrace();
		}

		String error_code = jsonDic.get("error_code").toString();
		String error_message = jsonDic.get("error_message").toString();
		String showTitle = "";
		String showContent = "";

		// A top-level error does not stop the biz_response checks below.
		if (error_message.equals("") == false) {
			if (error_code.equals("INVALID_BARCODE")) {
				this.ShowDialog("不是收款码", this.current_dynamic_id);
			} else {
				this.ShowDialog("错误", error_message);
			}
		}

		Map<String, Object> biz_response = (Map<String, Object>) jsonDic
				.get("biz_response");
		if (biz_response != null) {
			Map<String, Object> data = (Map<String, Object>) biz_response
					.get("data");
			error_code = biz_response.get("error_code").toString();
			error_message = biz_response.get("error_message").toString();
			// The payway name from data, when present, is added to the failure text in brackets.
			if (error_message.equals("") == false) {
				this.ShowDialog("收款失败", error_message
						+ ((data != null && data.get("payway_name") != null) ? "（"
								+ data.get("payway_name").toString() + "）" : ""));
			}

			if (data != null && error_code.equals("")) {
				String payway_name = "";
				if (data != null && data.get("payway_name") != null) {
					payway_name = "（" + data.get("payway_name").toString()
							+ "）";
				}
				String order_status = data.get("order_status").toString();
				if (order_status != null) {
					// 仍在支付中时改为查询，不弹出结果
					boolean showResult = true;
					// On PAID the pay type becomes 9, the checkout is recorded at once by
					// checkOutNotFinish, and clickCheckoutFlag makes the dialog's OK close the
					// screen.
					if (order_status.equals("PAID")) {
						this.current_pay_type = 9;
						this.clickCheckoutFlag = true;
						showTitle = "收款成功" + payway_name;
						// total_amount is in hundredths: 4050 shows as "￥40.50".
						showContent = "￥"
								+ df00.format((Double) (Double.valueOf(data
										.get("total_amount").toString()) / 100.0))
										.toString();

						// 直接结单

						this.checkOutNotFinish();
					} else if (order_status.equals("PAY_CANCELED")
							|| order_status.equals("REFUNDED")
							|| order_status.equals("PARTIAL_REFUNDED")
							|| order_status.equals("CANCELED")) {
						// Final failure states show the payment sn and the client_sn of the order.
						showTitle = "收款失败" + payway_name;
						showContent = "订单状态：" + order_status;
						showContent += "\n订单ID："
								+ data.get("sn").toString();
						showContent += "\n订单商戶ID："
								+ data.get("client_sn").toString();
					} else {
						// A non-final status after a pay call queries once by client_sn 2 s later,
						// without holding the UI thread. If the query still reports a non-final
						// status, it is shown as failure and polling stops.
						if (this.current_work.equals("pay")) {
							// Shown again because dealPayResult dismissed it on entry; the query's
							// result dismisses it.
							waitDialog.show();
							payHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									sqbQuery();
								}
							}, 2000l);
							showResult = false;
						}
						if (this.current_work.equals("query")) {
							showTitle = "收款失败" + payway_name;
							showContent = "订单状态：" + order_status;
							showContent += "\n订单ID："
									+ data.get("sn").toString();
							showContent += "\n订单商戶ID："
									+ data.get("client_sn").toString();
						}
					}
					if (showResult) {
						this.ShowDialog(showTitle, showContent);
					}
				}
			}

		}
	}

	/**
	 * Opens a dialog that cannot be cancelled. For titles starting with the success text, the
	 * message font is enlarged through reflection on AlertDialog's private fields; if those fields
	 * are missing, the exception is ignored and the normal size stays.
	 */
	private void ShowDialog(String title, String content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				CheckOutActivity.this);
		builder.setTitle(title);
		builder.setMessage(content);
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (resultDialog != null) {
					resultDialog.dismiss();
				}
				// Set only by a PAID result, so confirming a failure keeps the screen open.
				if (CheckOutActivity.this.clickCheckoutFlag) {
					// 返回到主界面

					Intent data = new Intent();
					CheckOutActivity.this.setResult(2002, data);
					CheckOutActivity.this.finish();
				}
			}
		});
		resultDialog = builder.show();

		if (title.startsWith("收款成功")) {
			try {
				Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
				mAlert.setAccessible(true);
				Object mAlertController = mAlert.get(resultDialog);
				Field mMessage = mAlertController.getClass().getDeclaredField(
						"mMessageView");
				mMessage.setAccessible(true);
				TextView mMessageView = (TextView) mMessage
						.get(mAlertController);
				mMessageView
						.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 50.0);
			} catch (Exception ex) {

			}
			// Only reached for success dialogs, after the message size change is tried.
			resultDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("确定");
		}
	}

	/**
	 * Time of the last accepted checkout tap; 0 until the first one.
	 */
	private long btnClickTimeJiedan = 0;
	
	/**
	 * Uses the same saved-line test as checkout before opening the capture screen, passing the
	 * amount due as shown and "checkout" as the caller.
	 */
	private void btnScanDo() {
		int count1 = 0;
		int count2 = 0;
		synchronized (Util.orderItemList) {
			for (OrderItemEx c : Util.orderItemList) {
				if (!c.getOrderId().equals(currentOrderId)) {
					continue;
				}
				switch (c.getItemStatus()) {
				case 1:
					count1++;
					break;
				case 2:
					count2++;
					break;
				}
			}
		}

		if ((fromTab != 0) && (fromTab != 4) && (count1 + count2 == 0)) {
			Toast.makeText(getApplicationContext(), "没有菜品上桌，无法结单", Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent(getApplicationContext(),
				CaptureActivity.class);
		intent.putExtra("total_amount", tvBigShould.getText().toString());
		intent.putExtra("from", "checkout");
		// The request code must match the 4000 checked in onActivityResult.
		startActivityForResult(intent, 4000);
	}

	/**
	 * Only tab 4 returns a result (2003); other tabs finish with no result set.
	 */
	@Override
	public void onBackPressed() {
		if (fromTab == 4) {
			Intent data = new Intent();
			setResult(2003, data);
			finish();
		} else {
			finish();
		}
	}

	/**
	 * Runs checkout's steps after a PAID result but leaves the screen open until the user confirms
	 * the dialog. Tab 22 does nothing here.
	 */
	private void checkOutNotFinish() {
		if (fromTab == 22) {
			return;
		}

		ArrayList<OrderItemEx> items = new ArrayList<OrderItemEx>();
		int count1 = 0;
		int count2 = 0;
		synchronized (Util.orderItemList) {
			for (OrderItemEx c : Util.orderItemList) {
				if (!c.getOrderId().equals(currentOrderId)) {
					continue;
				}
				switch (c.getItemStatus()) {
				case 0:
					items.add(c);
					break;
				case 1:
					count1++;
					break;
				case 2:
					count2++;
					break;
				}
			}
		}

		// btnScanDo applied the same test before scanning, so this usually passes.
		if ((fromTab != 0) && (fromTab != 4) && (count1 + count2 == 0)) {
			Toast.makeText(getApplicationContext(), "没有菜品上桌，无法结单", Toast.LENGTH_SHORT).show();
			return;
		}

		// For tabs 0 and 4, the lines left unsaved at payment time are placed as status 2 and
		// their ticket is queued, as in the checkout button.
		if (fromTab == 0 || fromTab == 4) {

			// 变为已点
			synchronized (Util.orderItemList) {
				for (OrderItemEx c : Util.orderItemList) {
					if (c.getOrderId().equals(currentOrderId)
							&& c.getItemStatus() == 0) {
						c.setItemStatus(2);
					}
				}
			}

			// 下单

			Command command = new Command();
			command.setTime(System.currentTimeMillis());
			command.setType("xiadan");
			command.setId(currentOrderId);
			command.setClas("order");
			command.setObj(items);

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("orderId", currentOrderId);
			map.put("status", "2");
			command.setMap(map);
			Util.addCommand(command);

			// 下单小票

			if (Util.getInStoreWaiterOrderPrintAvailable()) {
				Command command2 = new Command();
				command2.setTime(System.currentTimeMillis());
				command2.setType("print");
				command2.setId(currentOrderId);
				command2.setClas("some2");
				try {
					command2.setContent(Util.om.writeValueAsString(items));
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				}
				Util.addCommand(command2);
			}

			Util.lunxunRun();

		}

		// 更改菜单状态

		synchronized (Util.orderList) {
			for (int i = 0; i < Util.orderList.size(); i++) {
				OrderEx t = Util.orderList.get(i);
				if (!t.getSeqId().equals(currentOrderId)) {
					continue;
				}
				t.setOrderState(2);
				t.setOrderCode(Util.getExUser().getSeqId());
				t.setPayTime(System.currentTimeMillis());
				t.setDiscount(Double.valueOf(etOrderDiscount.getText()
						.toString()));

				// Same merge as in the checkout button; a failure skips only the remark changes.
				try {
					if (t.getRemark().equals("")) {
						t.setRemark(Util.om
								.writeValueAsString(new ExRemark()));
					}
					ExRemark exRemark = Util.om.readValue(t.getRemark(),
							ExRemark.class);
					exRemark.setMoling(Double.valueOf(tvOrderMoling
							.getText().toString()));
					exRemark.setZhekou(etOrderZhekou.getText()
							.toString());
					exRemark.setRealTotal(Double.valueOf(tvOrderShould
							.getText().toString()));
					exRemark.setPayType(Util.getPayTypeArray().indexOf(
							spPayType.getSelectedItem().toString()));
					// After a PAID result this is 9, so the saved pay type ignores the spinner.
					if (current_pay_type >= 0) {
						exRemark.setPayType(current_pay_type);
					}

					t.setRemark(Util.om.writeValueAsString(exRemark));
				} catch (Exception e) {

				}

				Util.orderList.set(i, t);
				break;
			}
		}

		System.out
				.println("+++++++++++++++++ checkOutNotFinish ++++++++++++++++++");

		// 在服务器端更改

		Command command = new Command();
		command.setTime(System.currentTimeMillis());
		command.setType("update");
		command.setId(currentOrderId);
		command.setClas("order");
		Util.addCommand(command);

		// 打印小票和二维码

		if (cbPrintBill.isChecked()) {
			Command command2 = new Command();
			command2.setTime(System.currentTimeMillis());
			command2.setType("print");
			command2.setId(currentOrderId);
			command2.setClas("bill");
			HashMap<String, String> map2 = new HashMap<String, String>();
			int cnt2 = 0;
			String qrMsg1 = "";
			String qrStr = "";
			if (Util.getOutStoreGuestAvailable() && Util.getWaimaiCodeAvailable() && (Util.getAcceptDingCan() || Util.getAcceptWaiMai() || Util.getAcceptZiTi())) {
				cnt2++;
			}

			if (cnt2 != 0) {
				qrMsg1 = "外卖自提  堂食订餐";
				qrStr = "http://" + Util.getProjectPath() + "/guest/tablecode/" + Util.getStoreId();
			}
			
			map2.put("receive", etOrderReceive.getText().toString());
			map2.put("change", tvOrderReturn.getText().toString());
			map2.put("qrStr", qrStr);
			map2.put("qrMsg1", qrMsg1);
			map2.put("qrMsg2", "");
			map2.put("prepay", "0");

			command2.setMap(map2);
			Util.addCommand(command2);
		}
	}
}
