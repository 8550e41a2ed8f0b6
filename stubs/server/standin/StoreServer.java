package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the store's HTTP server, which cannot be had here: one demo store in memory, seeded
 * from store.json, answering the routes the app calls under /app and applying the commands of the
 * app's queue to its orders, lines, menu and notifications. Printing is kept as slips in memory.
 * Run: java standin.StoreServer [PORT] (default: system property weidian.port, else 8090).
 */
public class StoreServer {
	final ObjectMapper om = new ObjectMapper();
	public final ObjectNode data;
	public final List<String> slips = new ArrayList<>();
	public final List<String> logs = new ArrayList<>();
	final Map<String, String> renamed = new HashMap<>();
	HttpServer http;

	public StoreServer() throws Exception {
		try (InputStream in = StoreServer.class.getResourceAsStream("/store.json")) {
			data = (ObjectNode) om.readTree(in);
		}
		// the version offered for update can be set for a run
		if (System.getProperty("weidian.serverVersion") != null) ((ObjectNode) data.get("version")).put("code", System.getProperty("weidian.serverVersion"));
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("weidian.port", 8090);
		new StoreServer().start(port);
		System.out.println("store server on localhost:" + port + "/app");
	}

	/** Listens on localhost; port 0 takes a free one. Returns the port. */
	public int start(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/app/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", String.valueOf(e));
			}
		});
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	ArrayNode list(String name) {
		return (ArrayNode) data.get(name);
	}

	ObjectNode find(String list, String seqId) {
		for (JsonNode n : list(list)) {
			if (n.path("seqId").asText().equals(seqId)) return (ObjectNode) n;
		}
		return null;
	}

	synchronized void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().substring("/app".length());
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (path.equals("/page/login")) {
			login(ex, params(body));
		} else if (path.matches("/api/(table|item|category|tag|unit|user)/list")) {
			send(ex, 200, "application/json", om.writeValueAsString(list(path.split("/")[2])));
		} else if (path.equals("/api/order/list")) {
			ArrayNode out = om.createArrayNode();
			for (JsonNode o : list("order")) {
				if (!q.getOrDefault("tableName", "").equals("") && !o.path("tableName").asText().equals(q.get("tableName"))) continue;
				if (!q.getOrDefault("status", "").equals("") && o.path("orderState").asInt() != Integer.parseInt(q.get("status"))) continue;
				if (!q.getOrDefault("discard", "").equals("") && o.path("discard").asInt() != Integer.parseInt(q.get("discard"))) continue;
				long from = Long.parseLong(q.getOrDefault("dateFrom", "0")), to = Long.parseLong(q.getOrDefault("dateTo", "0"));
				if (from > 0 && o.path("checkinTime").asLong() < from || to > 0 && o.path("checkinTime").asLong() > to) continue;
				out.add(o);
			}
			send(ex, 200, "application/json", om.writeValueAsString(out));
		} else if (path.equals("/api/order/list/app")) {
			// open orders, and those paid in the last 24 hours; not the discarded ones
			ArrayNode orders = om.createArrayNode(), lines = om.createArrayNode();
			long since = System.currentTimeMillis() - 86400000L;
			for (JsonNode o : list("order")) {
				if (o.path("discard").asInt() == 0 && (o.path("orderState").asInt() != 2 || o.path("payTime").asLong() > since)) orders.add(o);
			}
			for (JsonNode l : list("orderitem")) {
				for (JsonNode o : orders) if (o.path("seqId").asText().equals(l.path("orderId").asText())) lines.add(l);
			}
			ObjectNode out = om.createObjectNode();
			out.put("olist", om.writeValueAsString(orders));
			out.put("oilist", om.writeValueAsString(lines));
			send(ex, 200, "application/json", om.writeValueAsString(out));
		} else if (path.equals("/api/order/orderitem/list")) {
			ArrayNode out = om.createArrayNode();
			for (JsonNode l : list("orderitem")) if (l.path("orderId").asText().equals(q.get("orderId"))) out.add(l);
			send(ex, 200, "application/json", om.writeValueAsString(out));
		} else if (path.equals("/notification/list")) {
			// the last ten minutes
			ArrayNode out = om.createArrayNode();
			for (JsonNode n : list("notification")) if (n.path("time").asLong() > System.currentTimeMillis() - 600000) out.add(n);
			send(ex, 200, "application/json", om.writeValueAsString(out));
		} else if (path.equals("/api/version")) {
			ObjectNode v = data.get("version").deepCopy();
			v.put("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/app/download/weidian.apk");
			send(ex, 200, "application/json", om.writeValueAsString(v));
		} else if (path.equals("/download/weidian.apk")) {
			sendBytes(ex, 200, "application/vnd.android.package-archive", apk());
		} else if (path.equals("/api/log")) {
			logs.add(om.readTree(body).path("text").asText());
			send(ex, 200, "text/plain", "ok");
		} else if (path.equals("/api/command")) {
			send(ex, 200, "text/plain", command((ObjectNode) om.readTree(body)));
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	void login(HttpExchange ex, Map<String, String> form) throws Exception {
		String page = "<html><head><title>登录</title></head><body>登录失败</body></html>";
		String[] u = form.getOrDefault("username", "").split("#####");
		JsonNode store = data.get("store");
		if (u.length == 2 && u[1].equals(store.path("storeCode").asText())) {
			for (JsonNode user : list("user")) {
				if (user.path("userCode").asText().equals(u[0]) && data.get("password").path(u[0]).asText().equals(form.get("password"))) {
					ObjectNode rule = data.get("rule").deepCopy();
					rule.put("dateChangeTime", om.writeValueAsString(data.get("exSetting")).replace('"', '#'));
					page = "<html><head><script>\nvar user = JSON.parse('" + om.writeValueAsString(user) + "');\n"
							+ "var store = JSON.parse('" + om.writeValueAsString(store) + "');\n"
							+ "var rule = JSON.parse('" + om.writeValueAsString(rule) + "');\n</script></head><body></body></html>";
				}
			}
		}
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/app");
		send(ex, 200, "text/html;charset=UTF-8", page);
	}

	String orderId(String id) {
		return renamed.getOrDefault(id, id);
	}

	/** Applies one command of the app's queue; answers ok, updateId#new#old or error#text. */
	String command(ObjectNode c) throws Exception {
		String type = c.path("type").asText(), clas = c.path("clas").asText(), id = orderId(c.path("id").asText());
		JsonNode d = c.path("data");
		JsonNode map = c.path("map");
		String answer = "ok";
		if (clas.equals("order") && type.equals("add") && d.isObject()) {
			ObjectNode o = ((ObjectNode) d).deepCopy();
			if (id.length() != 32) {
				String newId = UUID.randomUUID().toString().replace("-", "");
				renamed.put(id, newId);
				answer = "updateId#" + newId + "#" + id;
				id = newId;
			}
			o.put("seqId", id);
			ObjectNode remark = remark(o);
			if (remark.path("orderCode").asText().equals("")) remark.put("orderCode", String.valueOf(ordersToday() + 1));
			o.put("remark", om.writeValueAsString(remark));
			list("order").add(o);
		} else if (clas.equals("order") && type.equals("update") && d.isObject()) {
			ObjectNode o = find("order", id);
			if (o == null) return "error#未找到订单";
			String code = remark(o).path("orderCode").asText();
			String seq = o.path("seqId").asText();
			o.setAll((ObjectNode) d);
			o.put("seqId", seq);
			ObjectNode remark = remark(o);
			if (remark.path("orderCode").asText().equals("")) remark.put("orderCode", code);
			o.put("remark", om.writeValueAsString(remark));
		} else if (clas.equals("order") && type.equals("xiadan")) {
			return xiadan(orderId(map.path("orderId").asText(id)), c.path("obj"), map.path("status").asInt(1));
		} else if (clas.equals("orderitem") && (type.equals("add") || type.equals("update")) && d.isObject()) {
			ObjectNode l = find("orderitem", id);
			if (l == null) list("orderitem").add(l = om.createObjectNode());
			l.setAll((ObjectNode) d);
			l.put("orderId", orderId(l.path("orderId").asText()));
		} else if (clas.equals("orderitem") && type.equals("delete")) {
			remove("orderitem", id);
		} else if (clas.equals("item") && type.equals("add") && d.isObject()) {
			list("item").add(d);
		} else if (clas.equals("notification") && type.equals("add")) {
			ObjectNode n = om.createObjectNode();
			n.put("time", System.currentTimeMillis());
			n.put("type", map.path("type").asInt());
			for (String k : new String[]{"orderId", "storeId", "userId", "tableName"}) n.put(k, orderId(map.path(k).asText()));
			list("notification").add(n);
		} else if (type.equals("print")) {
			slips.add(print(clas, id, map, c.path("content").asText()));
			System.out.println("print:\n" + slips.get(slips.size() - 1));
		}
		return answer;
	}

	// 下单: the lines get the status, and counted stock goes down
	String xiadan(String orderId, JsonNode lines, int status) {
		ObjectNode o = find("order", orderId);
		if (o == null || o.path("discard").asInt() == 1 || o.path("orderState").asInt() == 2) return "error#订单已结账或已删除";
		for (JsonNode l : lines) {
			ObjectNode item = find("item", l.path("itemId").asText());
			if (item != null && item.path("stock").asDouble() != -100 && item.path("stock").asDouble() < l.path("amount").asDouble()) {
				return "error#" + item.path("itemName").asText() + "库存不足";
			}
		}
		for (JsonNode l : lines) {
			ObjectNode item = find("item", l.path("itemId").asText());
			if (item != null && item.path("stock").asDouble() != -100) item.put("stock", item.path("stock").asDouble() - l.path("amount").asDouble());
			ObjectNode stored = find("orderitem", l.path("seqId").asText());
			if (stored == null) list("orderitem").add(stored = om.createObjectNode());
			stored.setAll((ObjectNode) l);
			stored.put("orderId", orderId);
			stored.put("itemStatus", status);
		}
		return "ok";
	}

	String print(String clas, String id, JsonNode map, String content) throws Exception {
		StringBuilder s = new StringBuilder();
		if (clas.equals("free")) {
			for (JsonNode t : om.readTree(map.path("msgList").asText("[]"))) {
				String tok = t.asText();
				if (tok.equals("br")) s.append('\n');
				else if (!tok.startsWith("setFontSize")) s.append(tok);
			}
		} else if (clas.equals("some2")) {
			s.append("下单 ").append(code(find("order", orderId(id)))).append('\n');
			for (JsonNode l : om.readTree(content.equals("") ? "[]" : content)) {
				s.append(l.path("itemName").asText()).append(" x").append(l.path("amount").asDouble()).append(' ').append(l.path("itemRemark").asText()).append('\n');
			}
		} else if (clas.equals("single")) {
			ObjectNode l = find("orderitem", id);
			s.append(map.path("mode").asText().equals("2") ? "退菜 " : "单品 ");
			if (l != null) s.append(l.path("itemName").asText()).append(" x").append(l.path("amount").asDouble());
		} else if (clas.equals("bill")) {
			ObjectNode o = find("order", orderId(id));
			s.append(map.path("prepay").asText().equals("1") ? "预结单 " : "账单 ").append(code(o)).append('\n');
			for (JsonNode l : list("orderitem")) {
				if (l.path("orderId").asText().equals(orderId(id)) && l.path("itemStatus").asInt() <= 2) {
					s.append(l.path("itemName").asText()).append(" x").append(l.path("amount").asDouble()).append(" ").append(l.path("price").asDouble()).append('\n');
				}
			}
			if (o != null) s.append("合计 ").append(remark(o).path("realTotal").asDouble(o.path("total").asDouble())).append('\n');
			s.append("实收 ").append(map.path("receive").asText()).append(" 找零 ").append(map.path("change").asText()).append('\n');
			if (!map.path("qrStr").asText().equals("")) s.append("[二维码 ").append(map.path("qrStr").asText()).append("] ").append(map.path("qrMsg1").asText());
		}
		return s.toString();
	}

	String code(ObjectNode o) {
		if (o == null) return "";
		ObjectNode t = find("table", o.path("tableName").asText());
		String name = t == null ? "" : t.path("tableName").asText();
		return name.matches("|外卖|自提|堂食") ? name + remark(o).path("orderCode").asText() : name;
	}

	ObjectNode remark(ObjectNode o) {
		try {
			JsonNode r = om.readTree(o.path("remark").asText(""));
			if (r instanceof ObjectNode) return (ObjectNode) r;
		} catch (Exception e) {
		}
		return om.createObjectNode();
	}

	int ordersToday() {
		String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
		int n = 0;
		for (JsonNode o : list("order")) {
			if (new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date(o.path("checkinTime").asLong())).equals(today)) n++;
		}
		return n;
	}

	void remove(String list, String id) {
		for (Iterator<JsonNode> it = list(list).iterator(); it.hasNext(); ) {
			if (it.next().path("seqId").asText().equals(id)) it.remove();
		}
	}

	// A small zip with a manifest text: downloadable, but no apk signed as the app.
	byte[] apk() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			z.write(("version " + data.get("version").path("code").asText()).getBytes(StandardCharsets.UTF_8));
		}
		return b.toByteArray();
	}

	static Map<String, String> params(String s) throws Exception {
		Map<String, String> m = new HashMap<>();
		if (s == null) return m;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	static void send(HttpExchange ex, int code, String type, String body) throws java.io.IOException {
		sendBytes(ex, code, type + (type.contains("charset") ? "" : ";charset=UTF-8"), body.getBytes(StandardCharsets.UTF_8));
	}

	static void sendBytes(HttpExchange ex, int code, String type, byte[] b) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
