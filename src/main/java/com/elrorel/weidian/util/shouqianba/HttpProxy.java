// The app's client of the Shouqianba (收钱吧) payment gateway: pay with a scanned pay code, and
// query a payment. Called from PayUtil on a background thread.
package com.elrorel.weidian.util.shouqianba;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every request is a JSON POST signed with Authorization "<terminal_sn> <md5(body + terminal_key)>".
 * Both calls return the answer as JSON text that always holds error_code and error_message at the
 * top level and in biz_response (when present), because the screens read them without checks.
 * Network failures come back as {"error_code":"NETWORK","error_message":"..."}; nothing is thrown.
 */
public class HttpProxy {

    /** When set, this system property replaces the domain given to the constructor. */
    private static final String GATEWAY_PROPERTY = "weidian.pay.gateway";

    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    // A pay call may wait while the customer confirms on the phone.
    private static final int READ_TIMEOUT_MS = 60 * 1000;

    private static final ObjectMapper om = new ObjectMapper();

    private final String apiDomain;

    public HttpProxy(String apiDomain) {
        this.apiDomain = apiDomain;
    }

    /** Pays totalAmount (cents, as text) with the customer's pay code dynamicId. */
    public String pay(String terminalSn, String terminalKey, String clientSn, String totalAmount,
                      String dynamicId, String subject, String operator, String extra) {
        Map<String, String> body = new LinkedHashMap<String, String>();
        body.put("terminal_sn", text(terminalSn));
        body.put("client_sn", text(clientSn));
        body.put("total_amount", text(totalAmount));
        body.put("dynamic_id", text(dynamicId));
        body.put("subject", text(subject));
        body.put("operator", text(operator));
        if (extra != null && extra.length() > 0) {
            body.put("description", extra);
        }
        return post("/upay/v2/pay", terminalSn, terminalKey, body);
    }

    /** Queries a payment by the gateway's sn (left out when empty) and/or our clientSn. */
    public String query(String terminalSn, String terminalKey, String sn, String clientSn) {
        Map<String, String> body = new LinkedHashMap<String, String>();
        body.put("terminal_sn", text(terminalSn));
        if (sn != null && sn.length() > 0) {
            body.put("sn", sn);
        }
        body.put("client_sn", text(clientSn));
        return post("/upay/v2/query", terminalSn, terminalKey, body);
    }

    private String post(String path, String terminalSn, String terminalKey, Map<String, String> body) {
        HttpURLConnection conn = null;
        try {
            String json = om.writeValueAsString(body);
            String sign = md5Hex(json + text(terminalKey));
            byte[] bytes = json.getBytes("UTF-8");

            conn = (HttpURLConnection) new URL(gateway() + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", text(terminalSn) + " " + sign);
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }

            int code = conn.getResponseCode();
            // The gateway may put its JSON error in a 4xx/5xx body too.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String answer = in == null ? "" : readAll(in);
            return normalise(answer, code);
        } catch (Exception e) {
            // I/O errors, and also a malformed gateway address
            return error("NETWORK", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The gateway address without a trailing slash: the system property, else apiDomain. */
    private String gateway() {
        String domain = System.getProperty(GATEWAY_PROPERTY);
        if (domain == null || domain.trim().length() == 0) {
            domain = apiDomain;
        }
        domain = text(domain).trim();
        while (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        return domain;
    }

    /**
     * Adds what the screens expect: error_code/error_message ("" when absent) at the top level
     * and in biz_response, payway_name in data, and no null values in data (each is printed).
     */
    private String normalise(String answer, int httpCode) throws IOException {
        JsonNode node = null;
        try {
            node = answer.trim().length() == 0 ? null : om.readTree(answer);
        } catch (IOException e) {
            node = null;
        }
        if (node == null || !node.isObject()) {
            String shown = answer.length() > 200 ? answer.substring(0, 200) + "..." : answer;
            return errorJson("INVALID_RESPONSE", "HTTP " + httpCode
                    + (shown.trim().length() > 0 ? " " + shown.trim() : " empty answer"));
        }
        ObjectNode root = (ObjectNode) node;
        fillText(root, "error_code");
        fillText(root, "error_message");
        if (httpCode >= 400 && root.get("error_message").asText().length() == 0) {
            // An HTTP error without a message of its own must still show as an error.
            root.put("error_code", "INVALID_RESPONSE");
            root.put("error_message", "HTTP " + httpCode);
        }

        JsonNode biz = root.get("biz_response");
        if (biz != null && biz.isObject()) {
            ObjectNode bizObj = (ObjectNode) biz;
            fillText(bizObj, "error_code");
            fillText(bizObj, "error_message");
            JsonNode data = bizObj.get("data");
            if (data != null && data.isObject()) {
                ObjectNode dataObj = (ObjectNode) data;
                List<String> nulls = new ArrayList<String>();
                Iterator<Map.Entry<String, JsonNode>> it = dataObj.fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    if (e.getValue() == null || e.getValue().isNull()) {
                        nulls.add(e.getKey());
                    }
                }
                for (String key : nulls) {
                    dataObj.put(key, "");
                }
                JsonNode name = dataObj.get("payway_name");
                if (name == null || name.isNull()) {
                    JsonNode payway = dataObj.get("payway");
                    dataObj.put("payway_name", paywayName(payway == null ? "" : payway.asText()));
                }
            }
        }
        return om.writeValueAsString(root);
    }

    /** Puts "" under key when it is missing or null. */
    private static void fillText(ObjectNode obj, String key) {
        JsonNode v = obj.get(key);
        if (v == null || v.isNull()) {
            obj.put(key, "");
        }
    }

    /** The gateway's payway code as a name: 1 Alipay, 3 WeChat, anything else "". */
    private static String paywayName(String payway) {
        if ("1".equals(payway)) return "支付宝";
        if ("3".equals(payway)) return "微信";
        return "";
    }

    private static String error(String code, Exception e) {
        // The screens show the message only when it is not empty.
        String msg = e.getMessage();
        if (msg == null || msg.length() == 0) {
            msg = e.getClass().getSimpleName();
        }
        return errorJson(code, msg);
    }

    private static String errorJson(String code, String message) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("error_code", code);
        m.put("error_message", message);
        try {
            return om.writeValueAsString(m);
        } catch (IOException e) {
            return "{\"error_code\":\"" + code + "\",\"error_message\":\"error\"}";
        }
    }

    private static String md5Hex(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return buf.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
