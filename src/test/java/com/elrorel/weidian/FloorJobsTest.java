/*
 * Tests the table tiles, the ticket-number tiles and the takings list. Each test sets up orders
 * and order lines through StoreTestBase helpers, logs in through the Device d, and plays input
 * lines. It then checks Util.orderList, Util.commandList and the texts shown on screen.
 */
package com.elrorel.weidian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrorel.weidian.entity.OrderEx;
import com.elrorel.weidian.util.Util;
import com.elrorel.weidian.views.badgeview.QBadgeView;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StoreServer;

/** The table (桌台), ticket-number (餐号) and takings (日结) screens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FloorJobsTest extends StoreTestBase {

	/**
	 * Last entry of Util.orderList, which these tests use as the order just created; throws if the
	 * list is empty.
	 */
	OrderEx newest() {
		return Util.orderList.get(Util.orderList.size() - 1);
	}

	@Test
	public void tilesFollowTheOrdersAndTheBadgeCountsUnseenPayments() throws Exception {
		// The two lines, 10 and 20, add up to the 30.0 set here, which the first tile shows as
		// "￥30.0".
		order("o1", "t01", 0, 0, "{}").put("total", 30.0);
		line("o1", "o11", 1, "i01", "宫保鸡丁", 1, 10, 1);
		line("o1", "o12", 2, "i01", "宫保鸡丁", 1, 20, 1);
		order("o2", "t02", 0, 0, "{}");
		order("o3", "t02", 0, 0, "{}");
		order("o4", "t03", 2, now, "{\"realTotal\":12}");
		login();
		d.play("wait 2");
		assertEquals("￥30.0", texts("tv_tl2").get(0));
		assertEquals("1/1", texts("tv_br").get(0));
		// t02 has two open orders, so its tile counts them; t03 has only the status-2 order, so
		// its tile reads empty.
		assertEquals("2单", texts("tv_br").get(1));
		assertEquals("空", texts("tv_br").get(2));
		// The single unseen payment is o4, and it makes the badge beside btn_logout visible.
		assertEquals(1, Util.checkUnreadOrder());
		// The badge is expected as the second child of btn_logout's parent.
		ViewGroup badgeHolder = (ViewGroup) d.find("btn_logout").getParent();
		assertEquals(View.VISIBLE, badgeHolder.getChildAt(1).getVisibility());
		assertTrue(badgeHolder.getChildAt(1) instanceof QBadgeView);
	}

	@Test
	public void tableTapsLongPressAndPayFirstOrders() throws Exception {
		login();
		// Held true so the queued commands stay in commandList for the checks that follow.
		Util.cmdBusy = true;
		d.play("tap tv_tl 0");
		d.play("button 确定");
		assertEquals(MenuActivity.class, d.top().getClass());
		assertEquals("t01", newest().getTableName());
		assertEquals("add", Util.commandList.get(Util.commandList.size() - 1).getType());
		d.play("tap btn_menu_cancel");
		d.play("back");
		// A long press opens the new-order dialog even though the table already has an order.
		d.play("longtap tv_tl 0");
		assertEquals("新开单", org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		d.play("tap rb_dialog_new_order_canhou");
		d.play("button 确定");
		String second = newest().getSeqId();
		d.play("back");
		// The table now has two orders, so a tap offers a choice; item 1 opens the second one.
		d.play("tap tv_tl 0");
		d.play("item 1");
		assertEquals(OrderActivity.class, d.top().getClass());
		assertEquals(second, d.top().getIntent().getStringExtra("orderid"));
		d.play("back");
		d.play("tap btn1");
		// The canhao choice makes an order with an empty table name.
		d.play("tap rb_dialog_select_table_canhao");
		d.play("button 确定");
		assertEquals(MenuActivity.class, d.top().getClass());
		assertEquals("", newest().getTableName());
	}

	@Test
	public void payFirstWithNoKindCheckedMakesNoOrderOnTheLastTappedTable() throws Exception {
		login();
		d.play("tap tv_tl 0");
		// Cancelling after a tap still leaves t01 as the last tapped table.
		d.play("button 取消");
		int orders = Util.orderList.size();
		d.play("tap btn1");
		// With no kind checked, confirming creates no order and stays on the tables.
		d.play("button 确定");
		assertEquals(TableViewActivity.class, d.top().getClass());
		assertEquals(orders, Util.orderList.size());
	}

	@Test
	public void logoutAsksWhileCommandsArePending() throws Exception {
		login();
		// Keeps the new order's command pending, which triggers the logout warning.
		Util.cmdBusy = true;
		d.play("tap tv_tl 0");
		d.play("tap rb_dialog_new_order_canhou");
		d.play("button 确定");
		d.play("back");
		d.play("tap tv_header_menu");
		d.play("button 登出");
		assertEquals("仍有数据未同步，现在登出将无法同步，仍要登出？", org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		d.play("button 登出");
		assertEquals(MainActivity.class, d.top().getClass());
		// Confirming logout drops the pending commands.
		assertTrue(Util.commandList.isEmpty());
	}

	@Test
	public void theTableHeaderMenuSwitchesToTicketNumbersForGood() throws Exception {
		login();
		d.play("tap tv_header_menu");
		assertEquals("餐号点餐", org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()[1].toString());
		d.play("item 1");
		assertEquals(SeqViewActivity.class, d.top().getClass());
		// MainActivity stays underneath, and after logging in again the app opens SeqViewActivity
		// directly.
		assertEquals(MainActivity.class, d.stack.get(d.stack.size() - 2).get().getClass());
		d.play("tap tv_header_menu");
		d.play("button 登出");
		d.play("type et_userpass 298732");
		d.login();
		assertEquals(SeqViewActivity.class, d.top().getClass());
	}

	@Test
	public void numberTilesAndTheRuleDrivenNewOrders() throws Exception {
		order("s1", "", 0, 0, "{\"orderCode\":\"7\"}");
		order("s2", "t90", 0, 0, "{\"orderCode\":\"12\"}");
		login();
		d.play("launch SeqViewActivity");
		d.play("wait 1");
		// Order codes 7 (no table) and 12 (table t90) are expected as "007" and "1012".
		assertEquals(java.util.Arrays.asList("007", "1012"), texts("tv_tl"));
		d.play("tap tv_tl 1");
		assertEquals("s2", d.top().getIntent().getStringExtra("orderid"));
		d.play("back");
		// rule 1 asks the count only: btn1 makes a 餐号 order after it
		d.play("tap btn1");
		// Item 2 gives three persons, as the assertion below checks.
		d.play("item 2");
		d.play("button 确定");
		assertEquals(OrderActivity.class, d.top().getClass());
		assertEquals("", newest().getTableName());
		assertEquals(3, newest().getNumberCustomer());
		d.play("back");
		d.play("tap btn_new_order_ziti");
		d.play("button 确定");
		// The next takeaway order gets t91, the table after t90.
		assertEquals("t91", newest().getTableName());
		d.play("back");
		d.play("tap tv_header_menu");
		d.play("item 1");
		assertEquals(TableViewActivity.class, d.top().getClass());
	}

	@Test
	public void aNewCountDialogStartsAtOnePersonAgain() throws Exception {
		login();
		d.play("launch SeqViewActivity");
		d.play("tap btn1");
		d.play("item 2");
		d.play("button 确定");
		d.play("back");
		// The second count dialog is confirmed without a choice and must start at one person.
		d.play("tap btn1");
		d.play("button 确定");
		assertEquals(OrderActivity.class, d.top().getClass());
		assertEquals(1, newest().getNumberCustomer());
	}

	@Test
	public void anOpenOrderWithNoTableNameIsANumberTile() throws Exception {
		// A null table name counts as a ticket number just as "" does.
		order("s1", null, 0, 0, "{\"orderCode\":\"7\"}");
		login();
		d.play("launch SeqViewActivity");
		d.play("wait 1");
		assertEquals(java.util.Arrays.asList("007"), texts("tv_tl"));
	}

	@Test
	public void takingsOfTheLast24HoursNewestFirst() throws Exception {
		// p3 lies two days back and falls outside the 24 hours: 30 + 12.5 = 42.5 over two orders,
		// with p2 (10 minutes ago) listed before p1 (two hours ago).
		order("p1", "t01", 2, now - 7200000, "{\"realTotal\":30,\"payType\":1}");
		order("p2", "t90", 2, now - 600000, "{\"realTotal\":12.5,\"payType\":0,\"orderCode\":\"3\",\"name\":\"李先生\",\"phone\":\"13800000000\",\"address\":\"人民路1号\"}");
		order("p3", "t02", 2, now - 2 * 86400000L, "{\"realTotal\":99}");
		login();
		d.play("tap btn_logout");
		assertEquals(StatisticsActivity.class, d.top().getClass());
		d.play("wait 2");
		assertEquals("42.5", texts("tv_st_all_realtotal").get(0));
		assertEquals("2", texts("tv_st_all_count").get(0));
		assertEquals(java.util.Arrays.asList("1003", "A1"), texts("tv_lv_st_total"));
		assertEquals(java.util.Arrays.asList("现金", "微信支付"), texts("tv_lv_st_payway"));
		assertTrue(texts("tv_lv_st_addr").get(0).contains("13800000000 人民路1号"));
		// Opening the takings marks the payments as seen.
		assertEquals(0, Util.checkUnreadOrder());
		d.play("pick lv_statistics 0");
		assertEquals(BillViewActivity.class, d.top().getClass());
		assertEquals("p2", d.top().getIntent().getStringExtra("orderid"));
	}
}
