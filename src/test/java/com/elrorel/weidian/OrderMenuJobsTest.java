/*
 * Drives the order screen and the menu through Device against a server seeded with two orders: o1,
 * with one line in each of the item statuses 0, 1 and 2, and O2 with no lines. Each test opens a
 * screen on one of them with open, plays taps, typing and waits, then calls d.sync so queued
 * commands reach the server before its data, slips and notifications or the app's Util lists are
 * checked. Reads of server.data are done inside synchronized (server), the lock the StoreTestBase
 * helpers also take.
 */
package com.elrorel.weidian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrorel.weidian.entity.ExRemark;
import com.elrorel.weidian.entity.ItemEx;
import com.elrorel.weidian.entity.OrderEx;
import com.elrorel.weidian.entity.OrderItemEx;
import com.elrorel.weidian.util.Util;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StoreServer;

/** The order screen and the menu, on an order of the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class OrderMenuJobsTest extends StoreTestBase {
	/**
	 * Thirty-two characters long, the length SyncJobsTest expects of ids the server assigns; its
	 * seeded remark gives it orderCode 5.
	 */
	static final String O2 = "0123456789abcdef0123456789abcdef";

	@Before
	public void seedAndLogin() throws Exception {
		// The seed is written under the server's lock, and before login so it is in place when the
		// app first fetches.
		synchronized (server) {
			order("o1", "t01", 0, 0, "{}");
			order(O2, "t90", 0, 0, "{\"orderCode\":\"5\"}");
			// o1's lines cost 32×2, 28×3 and 2×1, in statuses 0, 1 and 2, so each of the three
			// tabs counts one line.
			line("o1", "L0", 0, "i01", "宫保鸡丁", 1, 32, 2);
			line("o1", "L1", 1, "i02", "鱼香肉丝", 1, 28, 3);
			line("o1", "L2", 2, "i06", "米饭", 1, 2, 1);
		}
		login();
	}

	/**
	 * JUnit runs this before StoreTestBase.stopAll, so the flag is set before the timer and server
	 * are stopped.
	 */
	@After
	public void stop() {
		Util.lunxunFlag = true;
	}

	/**
	 * Looks a line up in the app's own list by seqId, or returns null, which makes the asserts
	 * that call it fail with a NullPointerException.
	 */
	OrderItemEx localLine(String id) {
		for (OrderItemEx l : Util.orderItemList) if (l.getSeqId().equals(id)) return l;
		return null;
	}

	// row N of the N-th list with id lv: 0 选好, 1 下单, 2 上桌
	// taps row N of the N-th list with id lv (0 选好, 1 下单, 2 上桌), types into its dialog and
	// confirms at once, before the screen's 2-second refresh can reorder the rows
	void tapRow(int page, int row, String typed, String button) throws Exception {
		// all returns views in view-tree order, so page picks the pager's list by its position
		// among every lv on screen.
		ListView lv = (ListView) all("lv").get(page);
		// The child at row is passed as the clicked view, with row as both position and id, as a
		// touch on that row would.
		lv.performItemClick(lv.getChildAt(row), row, row);
		if (typed != null) typeInDialog(typed);
		d.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick();
		d.play("wait 0.1");
	}

	void typeInDialog(String text) {
		((EditText) d.editIn(ShadowDialog.getLatestDialog().getWindow().getDecorView())).setText(text);
	}

	/**
	 * Reads whichever dialog was shown last, so a tap that opens no dialog leaves the previous
	 * title in place.
	 */
	String dialogTitle() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	@Test
	public void tabsPlaceServeAndReturnLines() throws Exception {
		open(OrderActivity.class, "o1", 0);
		// Waiting 2.5 s lets the screen's 2-second refresh run at least once, so the tabs and
		// footer show the seeded lines.
		d.play("wait 2.5");
		assertEquals("选好(1)", ((TextView) ((ViewGroup) ((ViewGroup) d.find("vpi2")).getChildAt(0)).getChildAt(0)).getText().toString());
		ViewGroup tabs = (ViewGroup) ((ViewGroup) d.find("vpi")).getChildAt(0);
		assertEquals("下单(1)", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("上桌(1)", ((TextView) tabs.getChildAt(1)).getText().toString());
		// The footer counts only the placed and served lines: 28×3 + 2×1 = 86, without the chosen
		// L0's 32×2.
		assertTrue(texts("tv_order_footer_2").get(0).contains("合计：86元"));
		// 下单
		d.play("tap btn_xiadan");
		d.play("button 下单");
		// L0 moves from status 0 to 1 in the app's list at once, before any sync.
		assertEquals(1, localLine("L0").getItemStatus());
		// part of a placed line is served: the split amount becomes its own line
		tapRow(1, 0, "1", "上桌");
		// Typing 1 on L0, which has amount 2, serves one: L0 stays placed with amount 1 and the
		// server gains a status-2 line of amount 1 for the same dish.
		d.sync();
		assertEquals(1, serverLine("L0").get("itemStatus").asInt());
		assertTrue(server.slips.get(0).startsWith("下单"));
		assertEquals(1, localLine("L0").getAmount(), 0);
		assertEquals(1, localLine("L0").getItemStatus());
		JsonNode part = null;
		synchronized (server) {
			// The split-off line has a new seqId, so it is found by dish name and status 2.
			for (JsonNode l : server.data.get("orderitem")) if (l.get("itemName").asText().equals("宫保鸡丁") && l.get("itemStatus").asInt() == 2) part = l;
		}
		assertEquals(1, part.get("amount").asDouble(), 0);
		// a served line is returned whole, with its slip
		tapRow(2, 0, null, "退菜");
		d.sync();
		String returned = null;
		synchronized (server) {
			// Whichever line the first served row held now has status 4, and its name must follow
			// 退菜 in the newest slip.
			for (JsonNode l : server.data.get("orderitem")) if (l.get("itemStatus").asInt() == 4) returned = l.get("itemName").asText();
		}
		assertTrue(server.slips.get(server.slips.size() - 1).startsWith("退菜 " + returned));
	}

	@Test
	public void changeTableRemarkAmountAndDelete() throws Exception {
		open(OrderActivity.class, "o1", 0);
		d.play("wait 2.5");
		// The header's right button opens a list; item 1 moves the order from t01 to t02, which
		// the slip later shows as A1→A2.
		d.play("tap tv_header_right");
		d.play("item 1");
		d.sync();
		d.play("tap btn_remark");
		d.play("type et_remark 少放辣");
		d.play("button 确定");
		// a placed line's amount is not edited by a tap; a chosen line's is, 0 deletes it
		d.play("tap view_order_list_amount 1");
		// The remark dialog's title is still the latest, which shows that the tap on the placed
		// line opened no dialog.
		assertEquals("整单备注（限50字）", dialogTitle());
		d.play("tap view_order_list_amount");
		assertEquals("修改数量(0为删除)", dialogTitle());
		// An amount of 0 deletes L0, so after the sync serverLine finds no row for it.
		typeInDialog("0");
		d.play("button 确定");
		d.sync();
		synchronized (server) {
			JsonNode o = serverOrder("o1");
			assertEquals("t02", o.get("tableName").asText());
			// The remark is stored as JSON text in the order's remark field and is read back
			// through ExRemark.
			assertEquals("少放辣", Util.om.readValue(o.get("remark").asText(), ExRemark.class).getRemark());
			assertEquals(null, serverLine("L0"));
			assertTrue(server.slips.get(0).startsWith("换桌：A1→A2"));
			assertEquals(15, server.data.get("notification").get(0).get("type").asInt());
		}
	}

	@Test
	public void theLogIsCopiedAndDeleted() throws Exception {
		open(OrderActivity.class, "o1", 0);
		d.play("wait 2.5");
		ClipboardManager clip = (ClipboardManager) Util.con.getSystemService(Context.CLIPBOARD_SERVICE);
		d.play("tap btn_copy_log");
		// The log holds the login made in seedAndLogin, with store 4000 and user 00.
		assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains(" login 4000 00 "));
		d.play("tap btn_del_log");
		d.play("tap btn_copy_log");
		assertEquals("", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void deletingAnOrderDiscardsIt() throws Exception {
		open(OrderActivity.class, O2, 0);
		d.play("wait 2.5");
		d.play("tap tv_header_right");
		// Confirming 删除本单 closes the order screen at once and returns to the table view.
		d.play("button 删除本单");
		assertEquals(TableViewActivity.class, d.top().getClass());
		d.sync();
		synchronized (server) {
			// get(1) relies on O2 sitting right after o1 in the seed; the server keeps the row and
			// marks it with discard 1.
			assertEquals(1, server.data.get("order").get(1).get("discard").asInt());
		}
		assertEquals(null, local(O2));
	}

	@Test
	public void contactLineCheckoutAndMenuFromTheOrder() throws Exception {
		open(OrderActivity.class, O2, 0);
		d.play("wait 2.5");
		// The footer opens the contact form; confirming returns to the order screen, whose footer
		// then shows the name.
		d.play("tap tv_order_footer");
		assertEquals(SearchRemarkActivity.class, d.top().getClass());
		d.play("type et_remark_name 李先生");
		d.play("type et_remark_phone 13800000000");
		d.play("tap btn_remark_confirm");
		assertEquals(OrderActivity.class, d.top().getClass());
		d.play("wait 2.5");
		assertTrue(texts("tv_order_footer").get(0).contains("李先生"));
		// Opening o1 pushes a second order screen, from which checkout and the menu are reached;
		// back returns from checkout to it.
		open(OrderActivity.class, "o1", 0);
		d.play("wait 2.5");
		d.play("tap btn_checkout 0");
		assertEquals(CheckOutActivity.class, d.top().getClass());
		d.play("back");
		d.play("tap btn_to_menu");
		assertEquals(MenuActivity.class, d.top().getClass());
	}

	Spinner contactForm(long time) throws Exception {
		// The local remark is set directly, without queuing a command, so only the form reads the
		// time; orderCode 5 is kept as seeded.
		local(O2).setRemark("{\"orderCode\":\"5\",\"time\":" + time + "}");
		open(SearchRemarkActivity.class, O2, 0);
		return (Spinner) d.find("sp_remark_timelist");
	}

	// The contact form's day is the local one, in a zone ahead of UTC and in one behind it (at any
	// hour one of them is on another date than UTC): a time for tomorrow 23:45 opens with 明天
	// ticked and the day's 96 slots, as 明天 ticked again gives; a time of two days ago is reset to
	// 尽快, followed by today's slots left (in one zone at least).
	@Test
	public void contactTimesFollowTheLocalDay() throws Exception {
		// The default zone is restored in finally, so a failed assert does not leave later tests
		// in GMT+14 or GMT-12.
		TimeZone zone = TimeZone.getDefault();
		int stale = 0;
		try {
			for (String z : new String[]{"GMT+14", "GMT-12"}) {
				TimeZone.setDefault(TimeZone.getTimeZone(z));
				// Calendar.getInstance uses the zone just set, so tomorrow 23:45 is taken in that
				// zone's local date.
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DATE, 1);
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 45);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				Spinner slots = contactForm(c.getTimeInMillis());
				assertTrue(z, ((CheckBox) d.find("cb_remark_tomorrow")).isChecked());
				assertEquals(z, 96, slots.getCount());
				d.play("tap cb_remark_tomorrow");
				d.play("tap cb_remark_tomorrow");
				assertEquals(z, 96, slots.getCount());
				d.play("tap btn_remark_cancel");
				// now was fixed when the test object was made, so this time is two days before the
				// test; each zone's slot count for it is added to stale.
				stale += contactForm(now - 2 * 86400000L).getCount();
				d.play("tap btn_remark_cancel");
			}
		} finally {
			TimeZone.setDefault(zone);
		}
		// With one 尽快 entry per zone, a sum above 2 means at least one zone still had slots left
		// for today.
		assertTrue("" + stale, stale > 2);
	}

	void group(int n) throws Exception {
		android.widget.ExpandableListView elv = (android.widget.ExpandableListView) d.find("elv");
		// The group index is turned into its flat list position through the packed position, since
		// pick works on flat rows.
		d.play("pick elv " + elv.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForGroup(n)));
		d.play("wait 0.3");
	}

	@Test
	public void menuGroupsPlusMinusStockAndKeypad() throws Exception {
		open(MenuActivity.class, "o1", 0);
		d.play("wait 2.5");
		group(2);
		assertTrue(((android.widget.ExpandableListView) d.find("elv")).isGroupExpanded(2));
		group(1);
		// Picking group 1 collapses group 2; the next group(2) opens it again for the stock
		// checks.
		assertTrue(!((android.widget.ExpandableListView) d.find("elv")).isGroupExpanded(2));
		group(2);
		// 特价菜: 酸辣土豆丝, 红烧肉 with a stock of 3
		for (int i = 0; i < 3; i++) {
			// Three taps reach the stock of 3, after which that row's + is hidden.
			d.play("tap btn_plus 1");
			d.play("wait 0.3");
		}
		assertEquals("3", texts("tv_amount").get(1));
		assertEquals(View.INVISIBLE, all("btn_plus").get(1).getVisibility());
		d.play("tap btn_minus 0");
		d.play("wait 0.3");
		assertEquals("2", texts("tv_amount").get(1));
		// a row tap acts as its +
		android.widget.ExpandableListView elv = (android.widget.ExpandableListView) d.find("elv");
		// One past the group's flat position is its first child row, and picking it raises that
		// row's amount to 1.
		d.play("pick elv " + (elv.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForGroup(2)) + 1));
		d.play("wait 0.3");
		assertEquals("1", texts("tv_amount").get(0));
		// the keypad sets the amount of 酸辣土豆丝
		d.play("tap tv_amount 0");
		d.play("wait 0.3");
		// The keypad replaces the amount: the row's 1 becomes 5, not 6.
		d.play("tap btn_amount_5");
		d.play("button 确定");
		d.play("wait 0.3");
		double potato = 0;
		for (OrderItemEx l : Util.orderItemList) if (l.getItemName().equals("酸辣土豆丝")) potato = l.getAmount();
		assertEquals(5, potato, 0);
	}

	@Test
	public void specCountsPastTheStockAreRefused() throws Exception {
		synchronized (server) {
			// Stock 1 is written both to the server's item and to the app's cached ItemEx, so the
			// two agree.
			for (JsonNode i : server.data.get("item")) if (i.get("itemName").asText().equals("水煮鱼")) ((ObjectNode) i).put("stock", 1.0);
		}
		for (ItemEx i : Util.getItemList()) if (i.getItemName().equals("水煮鱼")) i.setStock(1);
		open(MenuActivity.class, "o1", 0);
		d.play("wait 2.5");
		group(1);
		d.play("tap tv_guige");
		// 水煮鱼 has a stock of 1: two of 大份 are refused
		ViewGroup big = (ViewGroup) ((ViewGroup) d.find("ll_guige")).getChildAt(0);
		// Two clicks on the last child of the first spec row ask for 2 of 大份, one more than the
		// stock.
		big.getChildAt(big.getChildCount() - 1).performClick();
		big.getChildAt(big.getChildCount() - 1).performClick();
		d.play("button 确定");
		assertEquals("数量超出库存", ShadowToast.getTextOfLatestToast());
		for (OrderItemEx l : Util.orderItemList) assertTrue(l.getItemName(), !l.getItemName().startsWith("水煮鱼"));
	}

	@Test
	public void theMenuOfARenamedTakeawayOrderShowsTheTakeawayGroups() throws Exception {
		Util.updateIdHistory.put("w0", O2); // the first poll renamed the new 外卖 order before the menu opened
		// The menu opens on the old id w0, which updateIdHistory maps to O2.
		open(MenuActivity.class, "w0", 0);
		d.play("wait 2.5");
		assertTrue(texts("tv1").contains("外卖套餐"));
		assertTrue(!texts("tv1").contains("酒水"));
	}

	@Test
	public void specsTemporaryDishSearchAndCart() throws Exception {
		open(MenuActivity.class, "o1", 0);
		d.play("wait 2.5");
		group(1);
		d.play("tap tv_guige");
		ViewGroup lines = (ViewGroup) d.find("ll_guige");
		assertEquals(2, lines.getChildCount());
		// 水煮鱼 offers two spec rows; one click on each row's last child chooses one of each, named
		// with the spec in brackets.
		for (int i = 0; i < 2; i++) ((ViewGroup) lines.getChildAt(i)).getChildAt(((ViewGroup) lines.getChildAt(i)).getChildCount() - 1).performClick();
		d.play("button 确定");
		d.play("wait 0.3");
		List<String> names = new ArrayList<>();
		for (OrderItemEx l : Util.orderItemList) if (l.getOrderId().equals("o1") && l.getItemStatus() == 0) names.add(l.getItemName());
		assertTrue(names.toString(), names.contains("水煮鱼[大份]") && names.contains("水煮鱼[小份]"));
		// search by name
		d.find("et_search_menu").requestFocus();
		d.play("type et_search_menu 鱼");
		assertEquals(2, ((ListView) d.find("lv_search_menu_result")).getCount());
		d.play("tap btn_search_cancel");
		// the cart, then 清空
		d.play("tap btn_menu_cart");
		// The cart holds at least the seeded chosen L0 and the two spec lines.
		assertTrue(((ListView) d.find("lv_menu_cart_orderitem")).getCount() >= 3);
		d.play("tap btn_menu_cart_empty");
		int chosen = 0;
		for (OrderItemEx l : Util.orderItemList) if (l.getOrderId().equals("o1") && l.getItemStatus() == 0 && l.getAmount() > 0) chosen++;
		assertEquals(0, chosen);
		// a temporary dish reaches the server and the menu
		group(5);
		// In group 5 the first + opens the temporary dish form instead of adding a count.
		d.play("tap btn_plus 0");
		d.play("type et_linshicai_name 凉拌黄瓜");
		d.play("type et_linshicai_price 9");
		d.play("button 确定");
		d.sync();
		// The test waits until the menu lists the new dish before reading the server.
		d.await(() -> texts("tv_itemName").contains("凉拌黄瓜"));
		boolean onServer = false;
		synchronized (server) {
			for (JsonNode i : server.data.get("item")) onServer |= i.get("itemName").asText().equals("凉拌黄瓜");
		}
		assertTrue(onServer);
		assertTrue(texts("tv_itemName").contains("凉拌黄瓜"));
	}
}
