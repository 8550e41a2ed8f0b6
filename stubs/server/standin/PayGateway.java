package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the 收钱吧 payment gateway (a payment service, not rebuilt): it answers pay and query
 * from the request it got, and never takes a payment: every order stays unpaid (CREATED).
 * Run: java standin.PayGateway [PORT] (default 8091); the app is pointed at it by the system
 * property weidian.pay.gateway=http://localhost:PORT.
 */
public class PayGateway {
	final ObjectMapper om = new ObjectMapper();
	final Map<String, JsonNode> orders = new HashMap<>();
	HttpServer http;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		new PayGateway().start(port);
		System.out.println("pay gateway on http://localhost:" + port);
	}

	/** Listens on localhost; port 0 takes a free one. Returns the port. */
	public int start(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/upay/v2/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				StoreServer.send(ex, 500, "application/json", "{}");
			}
		});
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The state of an order; the stand-in takes no money, so it stays CREATED. */
	protected String orderStatus(JsonNode order) {
		return "CREATED";
	}

	synchronized void handle(HttpExchange ex) throws Exception {
		JsonNode req = om.readTree(ex.getRequestBody().readAllBytes());
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		ObjectNode out = om.createObjectNode();
		out.put("result_code", "200");
		if (auth == null || !auth.matches(req.path("terminal_sn").asText() + " [0-9a-f]{32}")) {
			out.put("result_code", "400");
			out.put("error_code", "ILLEGAL_SIGN");
			out.put("error_message", "签名错误");
		} else {
			String clientSn = req.path("client_sn").asText();
			if (ex.getRequestURI().getPath().endsWith("/pay")) orders.put(clientSn, req);
			JsonNode order = orders.get(clientSn);
			ObjectNode biz = out.putObject("biz_response");
			if (order == null) {
				biz.put("result_code", "FAIL");
				biz.put("error_code", "ORDER_NOT_EXISTS");
				biz.put("error_message", "订单不存在");
			} else {
				biz.put("result_code", "SUCCESS");
				ObjectNode data = biz.putObject("data");
				data.put("sn", "78" + Math.abs(clientSn.hashCode()));
				data.put("client_sn", clientSn);
				data.put("total_amount", order.path("total_amount").asText());
				data.put("payway", order.path("dynamic_id").asText().startsWith("1") ? "3" : "1");
				data.put("order_status", orderStatus(order));
			}
		}
		StoreServer.send(ex, 200, "application/json", om.writeValueAsString(out));
	}
}
