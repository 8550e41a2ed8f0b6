/*
 * Shows one settled order as a bill: its times, table, the staff who opened and closed it, kept
 * and returned items, discounts and fees, payment type and delivery or pickup details. It also has
 * buttons to print the bill and to step to the neighbouring settled order. The order's items are
 * requested through the handler, and its reply (what 1) stores them and redraws. While the
 * activity is resumed, a timer posts a refresh message every two seconds. Each refresh re-runs
 * initData, which stops the timer once the shared Util load flags are set and the bill has been
 * drawn.
 */
package com.elrorel.weidian;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrorel.weidian.entity.Command;
import com.elrorel.weidian.entity.ExRemark;
import com.elrorel.weidian.entity.OrderEx;
import com.elrorel.weidian.entity.OrderItemEx;
import com.elrorel.weidian.entity.OrderPriceMsg;
import com.elrorel.weidian.entity.UserEx;
import com.elrorel.weidian.util.Util;
import com.elrorel.weidian.views.BillViewListViewAdapter;
import com.elrorel.weidian.views.ListViewFullHeight;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class BillViewActivity extends Activity {
	
	/*
	 * ====================================================
	 *  界面组件
	 * ====================================================
	 * */
	
	private TextView tvHeaderLeft;
	private TextView tvHeaderRight;
	private TextView tvBvTime;
	private TextView tvBvTable;
	private TextView tvBvNum;
	private TextView tvBvOpen;
	private TextView tvBvClose;
	private TextView tvBvReName;
	private TextView tvBvRePhone;
	private TextView tvBvReAddr;
	private TextView tvBvReTime;
	private TextView tvBvReTimeLabel;
	private LinearLayout llReName;
	private LinearLayout llRePhone;
	private LinearLayout llReAddr;
	private LinearLayout llReTime;
	private ListViewFullHeight lvCaipin;
	private ListViewFullHeight lvTuicai;
	private TextView tvBvXiaoji;
	private TextView tvBvYh;
	private TextView tvBvAyh;
	private TextView tvBvMl;
	private TextView tvBvAml;
	private LinearLayout llXj;
	private LinearLayout llYh;
	private LinearLayout llMl;
	private LinearLayout llJm;
	private TextView tvBvJm;
	private TextView tvBvScf;
	private LinearLayout llScf;
	private TextView tvBvHj;
	private TextView tvBvPayway;
	private TextView tvBvRemark;
	private LinearLayout llRe;
	private Button btnPrint;
	private Button btnPrevBill;
	private Button btnNextBill;
	private TextView tvBvTuicai;
	private TextView tvBvChf;
	private LinearLayout llChf;
	
	
	/*
	 * ====================================================
	 *  成员变量
	 * ====================================================
	 * */
	
	private String currentOrderId = "";
	
	private BillViewListViewAdapter bvAdapter;
	private BillViewListViewAdapter bvAdapterT;
	
	/**
	 * Row counts are captured only when the adapters are first created; later bills do not update
	 * them.
	 */
	private int count = 0;
	private int countT = 0;
	
	private SimpleDateFormat sdfBill = new SimpleDateFormat("MM/dd HH:mm");
	private SimpleDateFormat sdfRemarkTime = new SimpleDateFormat("dd日 HH:mm");
	
	/**
	 * The timer task checks this for null because Timer runs its tasks on its own background
	 * thread.
	 */
	private Handler handler = null;
	private Timer uiTimer = null;
	private TimerTask uiTimerTask = null;
	
	private ProgressDialog waitingDialog = null;
	
	/**
	 * Holds settled orders, newest first, and is rebuilt on each full render; the prev and next
	 * buttons move through it by seq id.
	 */
	private ArrayList<OrderEx> bvOrderList = new ArrayList<OrderEx>();
	
	ArrayList<HashMap<String,String>> data = new ArrayList<HashMap<String,String>>();	// 正常点菜
	ArrayList<HashMap<String,String>> dataT = new ArrayList<HashMap<String,String>>();	// 退菜部分
	
	// 本地账号筛选变量
	private String filter = "all";
	/**
	 * Holds the seq id of the user whose code is "000"; it is used only by the "guest" filter.
	 */
	private String guestId = "";
	
	// 当前订单的菜品数组
	OrderItemEx[] oilThisOrder = null;
	
	// ==================================================== 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_view);
		
		// 获取传入的orderid

		currentOrderId = this.getIntent().getExtras().getString("orderid");
		
		// An extra equal to "reset" clears both Util load flags, so initData returns early and the
		// timer keeps showing the waiting dialog until the flags are true again.
		String reset = this.getIntent().getExtras().getString("reset");
		
		if(reset!=null && reset.equals("reset")){
			
			Util.orderItemListFlag = false;
			Util.orderListFlag = false;
		}

		// Util keeps the current context and activity in static fields; onResume sets them again
		// when this screen returns to the front.
		Util.con = this.getApplicationContext();
		Util.act = this;
		
		findEverything();
		
		// The handler is created in initEvent, so the first item request in initData and the
		// timer started in onResume always find it set.
		initEvent();
		
		initData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void findEverything() {
		
		tvHeaderLeft = (TextView) this.findViewById(R.id.tv_header_left);
		tvHeaderRight = (TextView) this.findViewById(R.id.tv_header_right);
	
		tvBvTime = (TextView) this.findViewById(R.id.tv_billview_time);
		tvBvTable = (TextView) this.findViewById(R.id.tv_billview_table);
		tvBvNum = (TextView) this.findViewById(R.id.tv_billview_customnum);
		tvBvOpen = (TextView) this.findViewById(R.id.tv_billview_open);
		tvBvClose = (TextView) this.findViewById(R.id.tv_billview_close);
		
		tvBvXiaoji = (TextView) this.findViewById(R.id.tv_billview_xiaoji);
		tvBvYh = (TextView) this.findViewById(R.id.tv_billview_yh);
		tvBvAyh = (TextView) this.findViewById(R.id.tv_billview_ayh);
		tvBvMl = (TextView) this.findViewById(R.id.tv_billview_ml);
		tvBvAml = (TextView) this.findViewById(R.id.tv_billview_aml);
		tvBvJm = (TextView) this.findViewById(R.id.tv_billview_jianmian);
		tvBvScf = (TextView) this.findViewById(R.id.tv_billview_songcanfei);
		tvBvHj = (TextView) this.findViewById(R.id.tv_billview_heji);
		tvBvPayway = (TextView) this.findViewById(R.id.tv_billview_payway);
		tvBvRemark = (TextView) this.findViewById(R.id.tv_billview_beizhu);
		
		tvBvReName = (TextView) this.findViewById(R.id.tv_billview_remark_name);
		tvBvRePhone = (TextView) this.findViewById(R.id.tv_billview_remark_phone);
		tvBvReAddr = (TextView) this.findViewById(R.id.tv_billview_remark_address);
		tvBvReTime = (TextView) this.findViewById(R.id.tv_billview_remark_time);
		tvBvReTimeLabel = (TextView) this.findViewById(R.id.tv_billview_remark_time_label);
		
		tvBvTuicai = (TextView) this.findViewById(R.id.tv_billview_tuicai);
		tvBvChf = (TextView) this.findViewById(R.id.tv_billview_canhefei);
		
		llXj = (LinearLayout) this.findViewById(R.id.ll_billview_xiaoji);
		llYh = (LinearLayout) this.findViewById(R.id.ll_billview_yh);
		llMl = (LinearLayout) this.findViewById(R.id.ll_billview_ml);
		llJm = (LinearLayout) this.findViewById(R.id.ll_billview_jm);
		llScf = (LinearLayout) this.findViewById(R.id.ll_billview_scf);
		llChf = (LinearLayout) this.findViewById(R.id.ll_billview_chf);
		
		llRe = (LinearLayout) this.findViewById(R.id.ll_billview_re);
		llReName = (LinearLayout) this.findViewById(R.id.ll_billview_re_name);
		llRePhone = (LinearLayout) this.findViewById(R.id.ll_billview_re_phone);
		llReAddr = (LinearLayout) this.findViewById(R.id.ll_billview_re_addr);
		llReTime = (LinearLayout) this.findViewById(R.id.ll_billview_re_time);

		
		lvCaipin = (ListViewFullHeight)this.findViewById(R.id.lv_billview);
		lvTuicai = (ListViewFullHeight)this.findViewById(R.id.lv_billview_tuicai);
		
		btnPrint = (Button) this.findViewById(R.id.btn_billview_print);
		btnPrevBill = (Button) this.findViewById(R.id.btn_prev_bill);
		btnNextBill = (Button) this.findViewById(R.id.btn_next_bill);
	}
	
	private void initData() {
		
		tvHeaderLeft.setText("←");
		tvHeaderLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BillViewActivity.this.finish();
			}
		});
		tvHeaderRight.setText("账单详情");
		
		// 获得当前订单的菜品数组
		if(oilThisOrder==null)
			Util.getDataUtil().getOrderItemListOfThisOrder(currentOrderId, handler);
		// Items are requested only while none are held, so until the handler delivers them
		// checkTotal is called with a null item array.
		OrderPriceMsg msg = Util.checkTotal(currentOrderId, false, oilThisOrder);
		
		// This early return skips stopUITimer at the end, so the timer keeps polling and the next
		// refresh tries again.
		if(msg==null || Util.orderItemListFlag==false || Util.orderListFlag==false)
			return;
		
		OrderEx order = msg.getOrder();
		
		if(order == null)
		{
			Toast.makeText(this,"未找到点菜单",Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		
		ExRemark remark = msg.getRemark();
		
		String time = "时间：";
		// Both times are epoch milliseconds, shown as month/day hour:minute.
		time += sdfBill.format(new Date(order.getCheckinTime()));
		time += " ~ ";
		time += sdfBill.format(new Date(order.getPayTime()));
		tvBvTime.setText(time);
		
		String order_code = Util.getOrderCodeString(order);
		String table = "";
		// A code starting with one of the three two-character prefixes is split after them, e.g.
		// "外卖12" becomes "外卖：12"; any other code is shown as a table.
		if(order_code.startsWith("外卖") || order_code.startsWith("自提") || order_code.startsWith("堂食"))
			table = order_code.substring(0, 2) + "：" + order_code.substring(2);
		else
			table = "桌台：" + order_code;
		tvBvTable.setText(table);
		
		if(order.getNumberCustomer() > 0)
			tvBvNum.setText("人数：" + order.getNumberCustomer());
		else
			tvBvNum.setText("");
		
		// 开单结单签名
		String open = "开单：";
		// The opener and the closer are found by matching the order's user id and order code
		// against user seq ids; with no match the label stays bare.
		if(order.getUserId()!=null && !order.getUserId().equals(""))
		{
			for(UserEx u: Util.getUserList())
			{
				if(u.getSeqId().equals(order.getUserId()))
				{
					open = "开单：" + u.getUserName();
					break;
				}
			}
		}
		tvBvOpen.setText(open);
		String close = "结单：";
		if(order.getOrderCode()!=null && !order.getOrderCode().equals(""))
		{
			for(UserEx u: Util.getUserList())
			{
				if(u.getSeqId().equals(order.getOrderCode()))
				{
					close = "结单：" + u.getUserName();
					break;
				}
			}
		}
		tvBvClose.setText(close);
		
		// 菜品
		data.clear();
		dataT.clear();
		// Items with status 1 or 2 go to the ordered list and 3 or 4 to the returned list; any
		// other status is left out of both.
		for(OrderItemEx bi: msg.getOil())
		{
			HashMap<String,String> item = new HashMap<String,String>();
			item.put("name", bi.getItemName());
			item.put("amount", "" + bi.getAmount());
			item.put("price", "" + bi.getPrice());
			int status = bi.getItemStatus();
			if((status==1) || (status==2)){
				data.add(item);
			}
			else if((status==3) || (status==4)){
				dataT.add(item);
			}
		}
		// The adapters wrap data and dataT themselves, so later renders clear and refill those
		// same lists and only need notifyDataSetChanged.
		if(bvAdapter==null) {
			bvAdapter = new BillViewListViewAdapter(data, this);
			bvAdapterT = new BillViewListViewAdapter(dataT, this);
			lvCaipin.setAdapter(bvAdapter);
			lvTuicai.setAdapter(bvAdapterT);
			count = data.size();
			countT = dataT.size();
		}
		bvAdapter.notifyDataSetChanged();
		bvAdapterT.notifyDataSetChanged();
		if(dataT.size()>0){
			tvBvTuicai.setVisibility(View.VISIBLE);
		}
		else{
			tvBvTuicai.setVisibility(View.GONE);
		}
		
		// 合计原价菜与优惠菜
		tvBvXiaoji.setText(Util.fixNumberToString(msg.getNormalPartTotal()+msg.getYouhuiPartTotal()));
		boolean showSubtotal = false;
		// A previous bill's rows are hidden first; each is shown again below only when this bill
		// has it.
		this.llYh.setVisibility(View.GONE);
		this.llMl.setVisibility(View.GONE);
		this.llJm.setVisibility(View.GONE);
		this.llChf.setVisibility(View.GONE);
		this.llScf.setVisibility(View.GONE);
		
		// A threshold reduction is shown only when it was reached and its amount is non-zero;
		// otherwise any percentage other than 100 is shown. Both cases show msg.getTotal() as the
		// amount after the discount.
		if(msg.getYouhuiPartTotal()!=0)
		{
			if(msg.isYouhuiIsManjian())
			{
				if(msg.isGetManjian() && msg.getJian()!=0)
				{
					tvBvYh.setText("满"+Util.fixNumberToString(msg.getMan())+
							"减"+Util.fixNumberToString(msg.getJian()));
					tvBvAyh.setText(Util.fixNumberToString(msg.getTotal()));
					this.llYh.setVisibility(View.VISIBLE);
					showSubtotal = true;
				}
			}
			else
			{
				if(msg.getZhekou()!=100)
				{
					tvBvYh.setText(Util.fixNumberToString(msg.getZhekou())+"%");
					tvBvAyh.setText(Util.fixNumberToString(msg.getTotal()));
					this.llYh.setVisibility(View.VISIBLE);
					showSubtotal = true;
				}
			}
		}
		if(remark.getMoling()!=0)
		{
			tvBvMl.setText(Util.fixNumberToString(remark.getMoling()));
			// This shows the total after the moling amount is taken off: a total of 58.5 and
			// moling of 0.5 give 58 before formatting.
			tvBvAml.setText(Util.fixNumberToString(msg.getTotal()-remark.getMoling()));
			this.llMl.setVisibility(View.VISIBLE);
			showSubtotal = true;
		}
		
		if(order.getDiscount()!=0)
		{
			tvBvJm.setText(Util.fixNumberToString(order.getDiscount()));
			this.llJm.setVisibility(View.VISIBLE);
			showSubtotal = true;
		}
		
		if(remark.getCanhefei()!=0)
		{
			tvBvChf.setText(Util.fixNumberToString(remark.getCanhefei()));
			this.llChf.setVisibility(View.VISIBLE);
			showSubtotal = true;
		}
		if(remark.getDeliverFee()!=0)
		{
			tvBvScf.setText(Util.fixNumberToString(remark.getDeliverFee()));
			this.llScf.setVisibility(View.VISIBLE);
			showSubtotal = true;
		}
		// The subtotal row appears only when at least one adjustment row above is visible.
		if(showSubtotal==true)
			this.llXj.setVisibility(View.VISIBLE);
		else
			this.llXj.setVisibility(View.GONE);
		
		// The grand total comes from the remark's real total and is not recomputed from the rows
		// above.
		tvBvHj.setText(Util.fixNumberToString(remark.getRealTotal()));
		
		// 支付方式
		tvBvPayway.setText(Util.getPayTypeArray().get(remark.getPayType()));
		
		// 外卖相关
		this.llReName.setVisibility(View.GONE);
		this.llRePhone.setVisibility(View.GONE);
		this.llReAddr.setVisibility(View.GONE);
		this.llReTime.setVisibility(View.GONE);
		// Contact rows appear only for these three order kinds; the address row appears only for
		// 外卖, which also gets its own time label.
		if(msg.getTableName().equals("外卖") || msg.getTableName().equals("堂食") || msg.getTableName().equals("自提"))
		{
			if(!remark.getName().equals("")){
				tvBvReName.setText(remark.getName());
				this.llReName.setVisibility(View.VISIBLE);
			}
			if(!remark.getPhone().equals("")){
				tvBvRePhone.setText(remark.getPhone());
				// The phone number is underlined, and tapping it opens the dialer with the number
				// filled in; ACTION_DIAL does not place the call.
				tvBvRePhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				tvBvRePhone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						
						Intent callIntent = new Intent();
						callIntent.setAction(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse("tel:"+remark.getPhone()));
						startActivity(callIntent);
					}
				});
				this.llRePhone.setVisibility(View.VISIBLE);
			}
			if(msg.getTableName().equals("外卖")){
				if(!remark.getAddress().equals("")){
					tvBvReAddr.setText(remark.getAddress());
					this.llReAddr.setVisibility(View.VISIBLE);
				}
				tvBvReTimeLabel.setText("希望送到时间：");
			}
			else{
				tvBvReTimeLabel.setText("预计到店时间：");
			}
			
			// A time of 0 shows 尽快 instead of a formatted date.
			if(remark.getTime()==0){
				tvBvReTime.setText("尽快");
			}
			else{
				tvBvReTime.setText(sdfRemarkTime.format(new Date(remark.getTime())));
			}
			this.llReTime.setVisibility(View.VISIBLE);
		}
		
		// 备注
		if(!remark.getRemark().equals(""))
		{
			tvBvRemark.setText("整单备注："+remark.getRemark());
			this.llRe.setVisibility(View.VISIBLE);
		}
		else
			this.llRe.setVisibility(View.GONE);
		
		// 获取用户筛选条件
		filter = Util.getConfig(this, "login.cfg").getProperty("stfilter").toString();
		for(UserEx u: Util.getUserList())
		{
			if(u.getUserCode().equals("000"))
			{
				guestId = u.getSeqId();
				break;
			}
		}
		
		// 获得已结单且满足账号筛选条件的订单列表
		ArrayList<OrderEx> alOrder = new ArrayList<OrderEx>();
		// Only orders in state 2 are kept; with the "guest" filter, an order's code must also
		// equal the guest id.
		for(OrderEx o: Util.orderList)
		{
			if(o.getOrderState()==2)
				if(!filter.equals("guest") || (filter.equals("guest") && o.getOrderCode().equals(guestId)))
					alOrder.add(o);
		}
		// 按照结账时间递减顺序排序
		Collections.sort(alOrder, new Comparator<OrderEx>() {
			// Orders are sorted newest first by pay time, falling back to check-in time when the
			// pay time is 0: a paid order at 200 comes before an unpaid one checked in at 100.
			public int compare(OrderEx o1, OrderEx o2) {
				long t1 = o1.getPayTime()==0?o1.getCheckinTime():o1.getPayTime();
				long t2 = o2.getPayTime()==0?o2.getCheckinTime():o2.getPayTime();
				if(t1==t2) return 0;
				if(t1<t2) return 1;
				return -1;
			}
		});
		this.bvOrderList = alOrder;
		
		
		// Reaching this point means the bill was drawn, so polling stops and the waiting dialog
		// closes; onResume starts the timer again.
		this.stopUITimer();
		
		if(this.waitingDialog!=null && waitingDialog.isShowing())
			waitingDialog.dismiss();
	}
	
	private void initEvent() {
		
		btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Queues a print command for this bill with fixed receive, change and prepay
				// values and empty QR fields; the toast confirms queuing, not printing.
				Command cmd = new Command();
				cmd.setTime(System.currentTimeMillis());
				cmd.setType("print");
				cmd.setId(currentOrderId);
				cmd.setClas("bill");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("receive", "0");
				map.put("change", "0");
				map.put("qrStr", "");
				map.put("qrMsg1", "");
				map.put("qrMsg2", "");
				map.put("prepay", "2");
				cmd.setMap(map);
				Util.addCommand(cmd);
				Toast.makeText(BillViewActivity.this, "已提交打印", Toast.LENGTH_SHORT).show();
			}
		});
		
		btnPrevBill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is the current order's index in bvOrderList, or -1 when it is absent, which
				// this button treats as already being first.
				int nowIdx = -1;
				for(int i=0; i<bvOrderList.size(); i++)
					if(bvOrderList.get(i).getSeqId().equals(BillViewActivity.this.currentOrderId))
					{
						nowIdx = i;
						break;
					}
				if(nowIdx<=0)
					Toast.makeText(BillViewActivity.this, "已经是第一单了", Toast.LENGTH_SHORT).show();
				else
				{
					// Only the id changes here; the bill is redrawn when the handler receives the
					// new order's items.
					BillViewActivity.this.currentOrderId = BillViewActivity.this.bvOrderList.get(nowIdx-1).getSeqId();
					
					// 获得当前订单的菜品数组
					Util.getDataUtil().getOrderItemListOfThisOrder(currentOrderId, handler);
				}
			}
		});
		btnNextBill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int nowIdx = -1;
				for(int i=0; i<bvOrderList.size(); i++)
					if(bvOrderList.get(i).getSeqId().equals(BillViewActivity.this.currentOrderId))
					{
						nowIdx = i;
						break;
					}
				// If the current order is absent, nowIdx stays -1, so a non-empty list jumps to
				// its first order and an empty list shows the last-order toast.
				if(nowIdx==bvOrderList.size()-1)
					Toast.makeText(BillViewActivity.this, "已经是最后一单了", Toast.LENGTH_SHORT).show();
				else
				{
					BillViewActivity.this.currentOrderId = BillViewActivity.this.bvOrderList.get(nowIdx+1).getSeqId();
					
					// 获得当前订单的菜品数组
					Util.getDataUtil().getOrderItemListOfThisOrder(currentOrderId, handler);
				}
			}
		});
		
		// The dialog cannot be cancelled, so the user waits until a refresh finds both load flags
		// set.
		waitingDialog = new ProgressDialog(BillViewActivity.this);
		waitingDialog.setTitle("请稍候");
		waitingDialog.setMessage("正在更新点菜单...");
		waitingDialog.setIndeterminate(true);
		waitingDialog.setCancelable(false);
		
		// 通过handler获得菜品订单明细数组并刷新界面
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				
				switch(msg.what) {
				
				case 1:	// 获得当前订单的菜品数组
					
					// Storing the items makes later renders skip the item request.
					oilThisOrder = (OrderItemEx[]) msg.obj;
					initData();
					break;
					
				default:
					
					// Timer refreshes show the dialog while either Util flag is false, hide it
					// once both are true, and then re-render.
					if(msg.obj.toString().equals("refreshUI")) {
						
						if(Util.orderListFlag==true && Util.orderItemListFlag==true)
						{
							if(waitingDialog.isShowing())
								waitingDialog.dismiss();
						}
						else
							waitingDialog.show();
						
						initData();
					}
				}
			}
		};
	}
	
	/**
	 * Sums the measured height of the first count rows plus one divider per row: 3 rows of 40 px
	 * with 1 px dividers give 123 px.
	 */
	private void setListViewHeight(ListView listView, BillViewListViewAdapter adapter, int count) {
		int totalHeight = 0;
		for (int i = 0; i < count; i++) {
			View listItem = adapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * count);
		listView.setLayoutParams(params);
	}
	
	// ==================================================== 
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Util.con = this.getApplicationContext();
		Util.act = this;
		// Each resume restarts polling, so the bill is drawn again once the data is ready.
		this.startUITimer();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Polling stops while the screen is hidden.
		this.stopUITimer();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	// ==================================================== 
	
	private void startUITimer() {
		// Stopping first keeps only one timer alive.
		this.stopUITimer();
		uiTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (handler != null) {
					Message msg = new Message();
					msg.obj = "refreshUI";
					handler.sendMessage(msg);
				}
			}
		};
		// This is a daemon timer whose first refresh comes after 200 ms and then every 2000 ms.
		// Each refresh is posted to the handler, so the drawing runs on the main thread where the
		// handler was created.
		uiTimer = new Timer(true);
		uiTimer.schedule(uiTimerTask, 200, 2000);
	}
	
	private void stopUITimer() {
		// This can be called repeatedly: both fields are nulled after cancelling, and null ones
		// are skipped.
		if (uiTimer != null) {
			uiTimer.cancel();
			uiTimer = null;
		}
		if (uiTimerTask != null) {
			uiTimerTask.cancel();
			uiTimerTask = null;
		}
	}
	
}
