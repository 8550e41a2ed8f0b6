/*
 * Sets up each job test: a server on a free port with Util.PROJECTPATH pointed at it, a Device
 * that subclasses create through login, and a teardown that closes the device, stops the app's
 * timer and stops the server. Helpers append orders and lines to the server's JSON arrays, read
 * server rows and the app's Util lists by seqId, and gather views by id on the top screen.
 */
package com.elrorel.weidian;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrorel.weidian.entity.OrderEx;
import com.elrorel.weidian.util.Util;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import standin.StoreServer;

/** The stand-in store server on a free port, the device, and what the job tests read and seed. */
public abstract class StoreTestBase {
	StoreServer server;
	Device d;
	/**
	 * Fixed when the test object is made; seeded times such as checkinTime are counted back from
	 * it.
	 */
	final long now = System.currentTimeMillis();

	@Before
	public void startServer() throws Exception {
		server = new StoreServer();
		// Port 0 lets the server pick a free port, which start returns for the app's path.
		Util.PROJECTPATH = "localhost:" + server.start(0) + "/app";
	}

	@After
	public void stopAll() {
		// d is null when a test never logged in.
		if (d != null) d.close();
		Util.stopLunxunTimer();
		server.stop();
	}

	void login() throws Exception {
		d = new Device();
		d.login();
	}

	// an order of the server, opened an hour ago by user 00, who also closed it when state is 2
	ObjectNode order(String id, String table, int state, long payTime, String remark) {
		// Appends to the server's order array without locking, so callers hold synchronized
		// (server); the node is returned so tests can edit it later.
		ObjectNode o = ((ArrayNode) server.data.get("order")).addObject();
		o.put("seqId", id);
		o.put("tableName", table);
		o.put("orderState", state);
		o.put("checkinTime", now - 3600000);
		o.put("payTime", payTime);
		o.put("orderCode", "u00");
		o.put("userId", "u00");
		o.put("numberCustomer", 2);
		o.put("remark", remark);
		return o;
	}

	void line(String order, String id, int status, String item, String name, int cookingTime, double price, double amount) {
		ObjectNode l = ((ArrayNode) server.data.get("orderitem")).addObject();
		l.put("seqId", id);
		l.put("orderId", order);
		l.put("itemId", item);
		l.put("itemName", name);
		l.put("itemStatus", status);
		l.put("cookingTime", cookingTime);
		l.put("price", price);
		l.put("amount", amount);
	}

	// an activity of the app, on an order, as the screens start it
	void open(Class<?> c, String order, int fromTab) throws Exception {
		d.push(new Intent(Util.con, c).putExtra("orderid", order).putExtra("fromact", "table").putExtra("fromTab", fromTab), -1);
	}

	JsonNode serverOrder(String id) {
		return serverRow("order", id);
	}

	JsonNode serverLine(String id) {
		return serverRow("orderitem", id);
	}

	JsonNode serverRow(String list, String id) {
		synchronized (server) {
			// Linear scan under the server's lock; null when no row has that seqId.
			for (JsonNode o : server.data.get(list)) if (o.get("seqId").asText().equals(id)) return o;
		}
		return null;
	}

	OrderEx local(String id) {
		for (OrderEx o : Util.orderList) if (o.getSeqId().equals(id)) return o;
		return null;
	}

	String text(String id) {
		return ((TextView) d.find(id)).getText().toString();
	}

	// every view with that id on the foreground screen
	List<View> all(String id) {
		List<View> out = new ArrayList<>();
		// d.find turns the id name into its numeric id, then the whole tree is searched, so views
		// repeated in list rows are all found.
		collect(d.top().getWindow().getDecorView(), d.find(id).getId(), out);
		return out;
	}

	/**
	 * Depth-first in child order, so indexes such as texts(id).get(1) follow the view tree.
	 */
	void collect(View v, int id, List<View> out) {
		if (v.getId() == id) out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
	}

	List<String> texts(String id) {
		List<String> out = new ArrayList<>();
		for (View v : all(id)) out.add(((TextView) v).getText().toString());
		return out;
	}
}
