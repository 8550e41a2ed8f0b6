/*
 * Tests, after a login, how the app's command queue, polling refresh, notifications, background
 * saving of lists and crash log reach or follow the server. Tests hold the queue with
 * Util.cmdBusy, queue commands with addCommand, then use d.sync or d.await until the app or the
 * server shows the result.
 */
package com.elrorel.weidian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elrorel.weidian.entity.Command;
import com.elrorel.weidian.entity.ExRemark;
import com.elrorel.weidian.entity.OrderEx;
import com.elrorel.weidian.util.Util;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StoreServer;

/** Command sync, polling, notifications, background and crash, after a login to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest extends StoreTestBase {

	@Before
	public void loginFirst() throws Exception {
		login();
	}

	/**
	 * Builds a command stamped with the current time; callers set its object where one is needed.
	 */
	static Command command(String type, String clas, String id) {
		Command c = new Command();
		c.setTime(System.currentTimeMillis());
		c.setType(type);
		c.setClas(clas);
		c.setId(id);
		return c;
	}

	@Test
	public void commandsReachTheServerInOrderAndTheOrderGetsItsServerId() throws Exception {
		// cmdBusy holds the queue, so the new order's command and the update wait together: 2
		// entries.
		Util.cmdBusy = true;
		d.play("tap tv_tl 0");
		d.play("tap rb_dialog_new_order_canhou");
		d.play("button 确定");
		String local = ((OrderActivity) d.top()).getIntent().getStringExtra("orderid");
		OrderEx o = local(local);
		ExRemark r = Util.om.readValue(o.getRemark(), ExRemark.class);
		r.setRemark("靠窗");
		o.setRemark(Util.om.writeValueAsString(r));
		Util.addCommand(command("update", "order", local));
		assertEquals(2, Util.commandList.size());
		Util.cmdBusy = false;
		d.sync();
		assertTrue(Util.commandList.isEmpty());
		String id = Util.updateIdHistory.get(local);
		// After the sync the local id is mapped to the server's 32-character id, and the OrderEx
		// carries that id.
		assertEquals(32, id.length());
		assertEquals(id, o.getSeqId());
		JsonNode stored = serverOrder(id);
		assertEquals("t01", stored.get("tableName").asText());
		ExRemark sr = Util.om.readValue(stored.get("remark").asText(), ExRemark.class);
		assertEquals("靠窗", sr.getRemark());
		// The server kept the update's remark and the orderCode 1 given to the new order, and
		// neither command printed a slip.
		assertEquals("1", sr.getOrderCode());
		assertTrue(server.slips.isEmpty());
	}

	@Test
	public void anOpenOrderScreenFollowsTheRenameBeforeItsQueuedRefresh() throws Exception {
		Util.cmdBusy = true; // the first poll waits until the screen is open
		d.play("tap tv_tl 0");
		d.play("tap rb_dialog_new_order_canhou");
		d.play("button 确定");
		OrderActivity screen = (OrderActivity) d.top();
		String local = screen.getIntent().getStringExtra("orderid");
		Message refresh = new Message();
		refresh.obj = "refreshUI";
		Util.orderHandler.sendMessage(refresh);
		Util.cmdBusy = false; // the poll renames the order while the main looper is held
		// Waits up to 5 s, 50 × 100 ms, for the rename to be recorded.
		for (int i = 0; i < 50 && !Util.updateIdHistory.containsKey(local); i++) Thread.sleep(100);
		d.sync();
		d.play("wait 2.5");
		assertFalse(screen.isFinishing());
		assertNotNull(local(Util.updateIdHistory.get(local)));
	}

	@Test
	public void ordersChangedOnTheServerShowWithinAPollAndMergeById() throws Exception {
		OrderEx device = new OrderEx();
		// An id made on the device from the clock, unlike the server's 32-character ids.
		device.setSeqId("" + System.currentTimeMillis());
		Util.orderList.add(device);
		OrderEx gone = new OrderEx();
		gone.setSeqId("0123456789abcdef0123456789abcdef");
		Util.orderList.add(gone);
		synchronized (server) {
			ObjectNode o = ((ArrayNode) server.data.get("order")).addObject();
			o.put("seqId", "fedcba9876543210fedcba9876543210");
			o.put("tableName", "t02");
			o.put("remark", "");
			o.put("numberCustomer", 3);
		}
		d.await(() -> local("fedcba9876543210fedcba9876543210") != null);
		List<String> ids = new ArrayList<>();
		for (OrderEx x : Util.orderList) ids.add(x.getSeqId());
		assertTrue(ids.contains(device.getSeqId()));
		// The app keeps its device-made order, drops the 32-character one the server no longer
		// has, and adds the server's new one.
		assertFalse(ids.contains(gone.getSeqId()));
		assertTrue(ids.contains("fedcba9876543210fedcba9876543210"));
	}

	@Test
	public void anOrderListThatDoesNotMapLeavesLaterRefreshesRunning() throws Exception {
		// With the timer stopped, only the explicit refresh calls fetch orders.
		Util.stopLunxunTimer();
		d.sync();
		ObjectNode o;
		synchronized (server) {
			o = order("fedcba9876543210fedcba9876543211", "t02", 0, 0, "");
			// A text where a number is expected keeps the order list from mapping, yet the next
			// refresh, with the number fixed, brings the order in.
			o.put("numberCustomer", "2人");
		}
		refresh();
		assertNull(local("fedcba9876543210fedcba9876543211"));
		synchronized (server) {
			o.put("numberCustomer", 2);
		}
		refresh();
		assertNotNull(local("fedcba9876543210fedcba9876543211"));
	}

	// the poll's refresh of orders and lines; its answer clears cmdBusy
	void refresh() throws Exception {
		// cmdBusy is set by hand so that awaiting its clearing makes refresh return only after the
		// answer is handled.
		Util.cmdBusy = true;
		Util.getDataUtil().refreshOandOIv2(null);
		d.await(() -> !Util.cmdBusy);
	}

	@Test
	public void aRefusedCommandReachesTheOrderScreenAsError() throws Exception {
		final List<String> got = new ArrayList<>();
		// The order screen's handler is replaced with one that records each message text.
		Util.orderHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				got.add(m.obj.toString());
			}
		};
		Command c = command("xiadan", "order", "nosuchorder");
		c.setObj(new ArrayList<>());
		Util.addCommand(c);
		d.sync();
		// The refusal arrives as one error message, and the command is removed from the queue.
		assertEquals(Collections.singletonList("error#订单已结账或已删除"), got);
		assertTrue(Util.commandList.isEmpty());
	}

	@Test
	public void aNotificationRingsOnceAndIsPosted() throws Exception {
		synchronized (server) {
			ObjectNode n = ((ArrayNode) server.data.get("notification")).addObject();
			n.put("time", System.currentTimeMillis());
			n.put("type", 15);
			n.put("tableName", "A1,A2");
		}
		NotificationManager nm = (NotificationManager) Util.con.getSystemService(Context.NOTIFICATION_SERVICE);
		d.await(() -> shadowOf(nm).getAllNotifications().size() > 0);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals("客人换台", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
		// Five more seconds of polling do not post the notification again.
		d.play("wait 5");
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void listsAreSavedInTheBackgroundAndReloadedOnReturn() throws Exception {
		d.play("tap tv_tl 1");
		d.play("tap rb_dialog_new_order_canhou");
		d.play("button 确定");
		// Two backs leave the app, which saves the order list to orderlist.log.
		d.play("back");
		d.play("back");
		File saved = new File(Util.con.getFilesDir(), "orderlist.log");
		assertTrue(saved.exists());
		// The list is emptied, so the count after launch can only come from the file, which is
		// deleted once read.
		Util.orderList = Collections.synchronizedList(new ArrayList<OrderEx>());
		d.play("launch TableViewActivity");
		assertEquals(1, Util.orderList.size());
		assertFalse(saved.exists());
	}

	@Test
	public void aCrashIsWrittenAndTheNextStartSendsIt() throws Exception {
		// The default handler is called directly, which writes crash.log without ending the test.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		File crash = new File(Util.con.getFilesDir(), "crash.log");
		assertTrue(crash.exists());
		// A new Device is the next start; within a second it sends the log to the server and
		// deletes the file.
		Device next = new Device();
		next.play("wait 1");
		next.close();
		assertFalse(crash.exists());
		boolean sent = false;
		synchronized (server) {
			for (String l : server.logs) sent |= l.startsWith("crash") && l.contains("boom");
		}
		assertTrue(sent);
	}
}
