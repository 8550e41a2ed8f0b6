/*
 * Robolectric tests that drive the checkout, bill, cash collection, contact and scan-pay screens
 * and then check on-screen text, the local order list and the orders recorded on the store server.
 * Before each test, seedAndLogin writes open orders o1 and o2 and paid orders p1–p3 to the server,
 * then logs in. The tests that pay start a PayGateway on a free port and point HttpProxy at it
 * through the weidian.pay.gateway system property, which HttpProxy reads before its configured
 * domain. The @After method stops that gateway. Overriding orderStatus decides whether the gateway
 * reports a payment as paid.
 */
package com.elrorel.weidian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrorel.weidian.entity.ExRemark;
import com.elrorel.weidian.entity.OrderEx;
import com.elrorel.weidian.entity.OrderItemEx;
import com.elrorel.weidian.util.Util;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PayGateway;
import standin.StoreServer;

/** Checkout, bills, cash collection, contact info and QR pay, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest extends StoreTestBase {
	/**
	 * An 18-digit code that the capture screen accepts as a pay code, unlike the 12345 typed in
	 * scanPayUnpaidThenPaid, which brings up the 不是收款码 dialog.
	 */
	static final String PAID_CODE = "134567890123456789";
	PayGateway gateway;

	/** A gateway whose customers pay: this lies among the tests alone. */
	static class PayingGateway extends PayGateway {
		/**
		 * Answers PAID for every order, so a scan pay settles at once. With the base PayGateway,
		 * the order in scanPayUnpaidThenPaid stays in state 0.
		 */
		protected String orderStatus(JsonNode order) {
			return "PAID";
		}
	}

	@Before
	public void seedAndLogin() throws Exception {
		synchronized (server) {
			// o1 totals 2×100 + 1×50 = 250, which is the tv_big_should the first test expects.
			// Only the 200 line is discountable.
			order("o1", "t01", 0, 0, "{}");
			line("o1", "L1", 2, "i01", "宫保鸡丁", 2, 100, 2);
			line("o1", "L2", 2, "i01", "宫保鸡丁", 1, 50, 1);
			order("o2", "t90", 0, 0, "{\"orderCode\":\"8\"}");
			// The paid orders are stamped 3000, 2000 and 1000 seconds before now. The bill screen
			// steps through them newest first: p3, then p2, then p1.
			order("p1", "t01", 2, now - 3000000, "{\"realTotal\":30,\"payType\":2}");
			order("p2", "t90", 2, now - 2000000, "{\"realTotal\":62.5,\"payType\":1,\"orderCode\":\"3\",\"name\":\"李先生\",\"phone\":\"13800000000\",\"address\":\"人民路1号\",\"canhefei\":2,\"deliverFee\":5}");
			line("p2", "P1", 2, "i01", "宫保鸡丁", 1, 55.5, 1);
			order("p3", "t02", 2, now - 1000000, "{\"realTotal\":8,\"payType\":0}");
		}
		login();
	}

	@After
	public void stopGateway() {
		if (gateway != null) gateway.stop();
	}

	/**
	 * The value from start(0) is used as the port. Setting the property again later moves
	 * HttpProxy to a newly started gateway.
	 */
	void gateway(PayGateway g) throws Exception {
		gateway = g;
		System.setProperty("weidian.pay.gateway", "http://localhost:" + g.start(0));
	}

	@Test
	public void discountsReductionChangeAndConfirm() throws Exception {
		open(CheckOutActivity.class, "o1", 2);
		d.play("wait 0.5");
		assertEquals("250", text("tv_big_should"));
		// The pay-type spinner holds six choices.
		assertEquals(6, ((Spinner) d.find("sp_pay_type")).getCount());
		// text typed part way is no discount yet
		d.play("type et_order_zhekou 300m");
		// and is kept as none, so the order screen's totals still read the remark
		assertEquals(100, Util.checkTotal("o1", true, null).getZhekou(), 0);
		d.play("type et_order_zhekou 300mj");
		assertEquals("250", text("tv_big_should"));
		// below A the discountable 200 keeps its full price
		d.play("type et_order_zhekou 300mj50");
		assertEquals("250", text("tv_big_should"));
		// "200mj50" means the discountable 200 reaches the 200 threshold and loses 50, so 150 + 50
		// = 200. Then "85" gives 200 × 0.85 + 50 = 220. A 10 reduction gives 210, and 300 received
		// gives 90 change.
		d.play("type et_order_zhekou 200mj50");
		assertEquals("200", text("tv_big_should"));
		d.play("type et_order_zhekou 85");
		assertEquals("220", text("tv_big_should"));
		d.play("type et_order_discount 10");
		assertEquals("210", text("tv_big_should"));
		d.play("type et_order_receive 300");
		assertEquals("90", text("tv_order_return"));
		d.play("tap btn_checkout_confirm");
		d.sync();
		JsonNode o = serverOrder("o1");
		assertEquals(2, o.get("orderState").asInt());
		ExRemark r = Util.om.readValue(o.get("remark").asText(), ExRemark.class);
		assertEquals(210, r.getRealTotal(), 0);
		assertEquals("85", r.getZhekou());
		// The last printed slip carries the cash received and the change.
		assertTrue(server.slips.get(server.slips.size() - 1).contains("实收 300 找零 90"));
	}

	@Test
	public void anOrderRenamedBeforeCheckoutOpensIsCheckedOut() throws Exception {
		// Because the old id maps to the renamed one, the checkout opened as o1-old confirms o1 on
		// the server.
		Util.updateIdHistory.put("o1-old", "o1");
		open(CheckOutActivity.class, "o1-old", 2);
		d.play("wait 0.5");
		d.play("tap btn_checkout_confirm");
		d.sync();
		assertEquals(2, serverOrder("o1").get("orderState").asInt());
	}

	@Test
	public void roundingByTheStoresChangeMode() throws Exception {
		open(CheckOutActivity.class, "o1", 2);
		d.play("wait 0.5");
		d.play("type et_order_zhekou 87");
		// 174 + 50 = 224; 86: 172 + 50 = 222; 86.3: 172.6 + 50 = 222.6 rounds to 223
		d.play("type et_order_zhekou 86.3");
		// The 222.6 rounded up to 223 shows as -0.4 in the rounding field.
		assertEquals("-0.4", text("tv_order_moling"));
		assertEquals("223", text("tv_big_should"));
	}

	@Test
	public void preBillModeCloseAndPayLater() throws Exception {
		// In this mode the close button reads 返回, and closing leaves the order unpaid.
		open(CheckOutActivity.class, "o1", 22);
		d.play("wait 0.5");
		assertEquals("返回", text("btn_checkout_close"));
		d.play("tap btn_printprepay");
		assertEquals("已提交打印", ShadowToast.getTextOfLatestToast());
		d.play("tap btn_checkout_close");
		assertFalse(d.top() instanceof CheckOutActivity);
		// 稍后结账 from the order screen places the chosen lines
		d.push(new Intent(Util.con, OrderActivity.class).putExtra("orderid", "o2"), -1);
		OrderItemEx chosen = new OrderItemEx();
		chosen.setSeqId("c1");
		chosen.setOrderId("o2");
		chosen.setItemName("米饭");
		chosen.setPrice(2);
		chosen.setAmount(3);
		Util.orderItemList.add(chosen);
		d.play("wait 2.5");
		d.play("tap btn_jiedan");
		assertEquals(CheckOutActivity.class, d.top().getClass());
		d.play("tap btn_paylater");
		assertEquals(OrderActivity.class, d.top().getClass());
		// Paying later from checkout sets the chosen line's item status to 1.
		assertEquals(1, chosen.getItemStatus());
	}

	@Test
	public void scanPayUnpaidThenPaid() throws Exception {
		gateway(new PayGateway());
		open(CheckOutActivity.class, "o1", 2);
		d.play("wait 0.5");
		d.play("tap btn_scan2");
		assertEquals(CaptureActivity.class, d.top().getClass());
		d.play("type edit 12345");
		d.play("tap button1");
		assertEquals("不是收款码", org.robolectric.Shadows.shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getTitle().toString());
		d.play("button 确定");
		d.play("tap btn_scan2");
		d.play("type edit " + PAID_CODE);
		d.play("tap button1");
		d.play("wait 4");
		// After four seconds against the base gateway, the order is still open.
		assertEquals(0, local("o1").getOrderState());
		gateway.stop();
		// The first gateway is stopped before the paying one takes over the property, so the next
		// scan reaches only the gateway that says PAID.
		gateway(new PayingGateway());
		d.play("tap btn_scan2");
		d.play("type edit " + PAID_CODE);
		d.play("tap button1");
		d.await(() -> local("o1").getOrderState() == 2);
		assertEquals(2, local("o1").getOrderState());
		// A scan pay is recorded in the remark as pay type 9.
		assertEquals(9, Util.om.readValue(local("o1").getRemark(), ExRemark.class).getPayType());
	}

	@Test
	public void payAndQueryWithoutTheStoresTerminalShowAnError() throws Exception {
		Properties p = Util.getConfig(Util.con, "login.cfg");
		// An empty storeRemark leaves checkout without the store's terminal. The pay then ends in
		// an 错误 dialog, and a query on the collection screen ends with the title 错误.
		p.put("storeRemark", "");
		Util.setConfig(Util.con, "login.cfg", p);
		open(CheckOutActivity.class, "o1", 2);
		d.play("wait 0.5");
		d.play("tap btn_scan2");
		d.play("type edit " + PAID_CODE);
		d.play("tap button1");
		d.await(() -> "错误".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
		assertEquals("错误", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		d.play("button 确定");
		d.play("back");
		d.play("tap btn_shoukuan");
		d.play("type tv_client_sn 400020260101000000000");
		d.play("tap btn_query_order");
		d.await(() -> text("tv_scanpay_title").equals("错误"));
		assertEquals("错误", text("tv_scanpay_title"));
	}

	@Test
	public void billShowsAPaidOrderPrintsAndSteps() throws Exception {
		open(BillViewActivity.class, "p2", 0);
		d.play("wait 2.5");
		assertEquals("外卖：003", text("tv_billview_table"));
		assertEquals("62.5", text("tv_billview_heji"));
		assertEquals("微信支付", text("tv_billview_payway"));
		assertEquals("5", text("tv_billview_songcanfei"));
		assertEquals("13800000000", text("tv_billview_remark_phone"));
		d.play("tap btn_billview_print");
		assertEquals("已提交打印", ShadowToast.getTextOfLatestToast());
		d.play("tap btn_prev_bill");
		// This waits for the total to change rather than for a fixed time. Stepping back from p2
		// shows p3, the newest bill.
		d.await(() -> text("tv_billview_heji").equals("8"));
		assertEquals("8", text("tv_billview_heji"));
		d.play("tap btn_prev_bill");
		assertEquals("已经是第一单了", ShadowToast.getTextOfLatestToast());
		d.play("tap btn_next_bill");
		d.play("tap btn_next_bill");
		d.await(() -> text("tv_billview_heji").equals("30"));
		assertEquals("30", text("tv_billview_heji"));
		d.play("tap btn_next_bill");
		assertEquals("已经是最后一单了", ShadowToast.getTextOfLatestToast());
		d.sync();
		assertTrue(server.slips.get(0).startsWith("账单"));
	}

	@Test
	public void aBillWithoutFeesOrContactHidesThePreviousBillsRows() throws Exception {
		open(BillViewActivity.class, "p2", 0);
		d.await(() -> text("tv_billview_heji").equals("62.5"));
		assertEquals(View.VISIBLE, d.find("ll_billview_scf").getVisibility());
		d.play("tap btn_prev_bill");
		d.await(() -> text("tv_billview_heji").equals("8"));
		// p3 has no subtotal, fees or contact, so every row that p2 made visible must be hidden
		// again.
		for (String row : new String[] {"ll_billview_xiaoji", "ll_billview_chf", "ll_billview_scf", "ll_billview_re_name", "ll_billview_re_phone", "ll_billview_re_addr", "ll_billview_re_time"})
			assertEquals(row, View.GONE, d.find(row).getVisibility());
		d.play("tap btn_next_bill");
		d.await(() -> text("tv_billview_heji").equals("62.5"));
		assertEquals(View.VISIBLE, d.find("ll_billview_re_name").getVisibility());
	}

	@Test
	public void cashKeypadAndAPaidCollection() throws Exception {
		gateway(new PayingGateway());
		d.play("tap btn_shoukuan");
		// Scanning stays disabled until an amount is keyed.
		assertFalse(d.find("btn_start_scan").isEnabled());
		d.play("tap tk_1");
		d.play("tap tk_2");
		d.play("tap tk_dot");
		d.play("tap tk_5");
		d.play("tap tk_5");
		d.play("tap tk_5");
		// The third decimal digit is dropped, so 1, 2, dot, 5, 5, 5 gives 12.55.
		assertEquals("12.55", text("et_total_amount"));
		assertTrue(d.find("btn_start_scan").isEnabled());
		d.play("tap btn_start_scan");
		d.play("type edit " + PAID_CODE);
		d.play("tap button1");
		// The collection is added as the newest entry of the order list.
		d.await(() -> Util.orderList.get(Util.orderList.size() - 1).getOrderState() == 2);
		d.sync();
		OrderEx paid = Util.orderList.get(Util.orderList.size() - 1);
		assertEquals(2, paid.getOrderState());
		assertEquals(12.55, paid.getTotal(), 0);
		assertEquals(2, serverOrder(paid.getSeqId()).get("orderState").asInt());
	}

	@Test
	public void aPendingPaymentIsQueriedLaterAndRecordedOnceForTheAmountPaid() throws Exception {
		AtomicBoolean paid = new AtomicBoolean();
		// The payment stays CREATED until the flag is set, so the first pay and its query both
		// fail.
		gateway(new PayGateway() {
			protected String orderStatus(JsonNode order) {
				return paid.get() ? "PAID" : "CREATED";
			}
		});
		d.play("tap btn_shoukuan");
		d.play("tap tk_1");
		d.play("tap tk_2");
		d.play("tap btn_start_scan");
		d.play("type edit " + PAID_CODE);
		d.play("tap button1");
		// the pay answer shows while its query waits two seconds
		d.await(() -> text("tv_log").contains("order_status : CREATED"));
		assertTrue(text("tv_log").startsWith("发起支付"));
		// Once the follow-up query also finds the payment unpaid, the title turns to 收款失败 and the
		// log starts with the query.
		d.await(() -> text("tv_scanpay_title").startsWith("收款失败"));
		assertTrue(text("tv_log").startsWith("发起查询"));
		d.play("tap btn_scanpay_ok");
		// the customer pays after the waiter has keyed another amount; each query says PAID
		paid.set(true);
		d.play("tap tk_3");
		for (int i = 0; i < 2; i++) {
			d.play("tap btn_query_order");
			d.await(() -> text("tv_scanpay_title").startsWith("收款成功"));
			d.play("tap btn_scanpay_ok");
		}
		d.sync();
		List<Double> totals = new ArrayList<>();
		for (OrderEx o : Util.orderList) if (o.getRemark().contains("扫码收款")) totals.add(o.getTotal());
		// Two PAID queries record one order, and only for the 12 actually paid. The 123 keyed
		// afterwards does not count.
		assertEquals(List.of(12.0), totals);
	}

	@Test
	public void contactInfoTimeSlotsAndSavedAddresses() throws Exception {
		open(SearchRemarkActivity.class, "o2", 0);
		d.play("wait 0.5");
		Spinner slots = (Spinner) d.find("sp_remark_timelist");
		assertEquals("尽快", slots.getItemAtPosition(0).toString());
		d.play("tap cb_remark_tomorrow");
		assertEquals(96, slots.getCount());
		d.play("type et_remark_name 王女士");
		d.play("type et_remark_phone 13900000000");
		d.play("type et_remark_address 解放路2号");
		d.play("tap btn_remark_confirm");
		ExRemark r = Util.om.readValue(local("o2").getRemark(), ExRemark.class);
		assertEquals("王女士", r.getName());
		// Choosing tomorrow puts the delivery time more than an hour past now.
		assertTrue(r.getTime() > now + 3600000);
		// the saved addresses: the order's contact is kept, searched, picked and deleted
		Util.addAddress(Util.con, local("o2").getRemark());
		open(SearchRemarkActivity.class, "o2", 0);
		d.play("wait 0.5");
		d.find("et_search_remark").requestFocus();
		d.play("type et_search_remark 解放");
		assertEquals(1, ((android.widget.ListView) d.find("lv_search_result")).getCount());
		d.play("tap tv_address_delete");
		assertEquals(0, ((android.widget.ListView) d.find("lv_search_result")).getCount());
	}

	@Test
	public void aContactConfirmedAfterTheNewOrderIsRenamedIsKept() throws Exception {
		Util.cmdBusy = true; // the first poll waits until the contact screen is open
		d.play("tap btn1");
		d.play("tap rb_dialog_select_table_waimai");
		d.play("button 确定");
		d.play("tap btn_menu_cancel");
		d.await(() -> d.find("tv_order_footer") != null);
		d.play("tap tv_order_footer");
		String local = d.top().getIntent().getStringExtra("orderid");
		d.play("type et_remark_name 赵先生");
		// Releasing cmdBusy lets the waiting poll run. After the sync, updateIdHistory gives the
		// id the new order was renamed to.
		Util.cmdBusy = false;
		d.sync();
		String id = Util.updateIdHistory.get(local);
		d.play("tap btn_remark_confirm");
		// The name typed under the old id is found on the renamed order.
		assertEquals("赵先生", Util.om.readValue(local(id).getRemark(), ExRemark.class).getName());
	}

	@Test
	public void quickOrderScreenAndTheScanHelp() throws Exception {
		d.play("launch QuickOrderActivity");
		assertEquals(QuickOrderActivity.class, d.top().getClass());
		d.play("tap btn_shoukuan");
		assertEquals(SetTotalAmountActivity.class, d.top().getClass());
		d.play("tap tk_1");
		d.play("tap btn_start_scan");
		// text2 opens the scan help, and its header's left item returns to the capture screen.
		d.play("tap text2");
		assertEquals(HelpHowToScanActivity.class, d.top().getClass());
		d.play("tap tv_header_left");
		assertEquals(CaptureActivity.class, d.top().getClass());
	}
}
