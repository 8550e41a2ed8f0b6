/*
 * Static hub of the app: the store's lists, flags and screen handlers live in static fields shared
 * by all threads, and settings are read from login.cfg in filesDir on each call, so con must be
 * set before any getter that reads config. A list left null is rebuilt on first access from JSON
 * saved in login.cfg. Edits go through addCommand into commandList; a daemon timer calls
 * lunxunRun, whose background thread posts queued commands in order to /api/command and applies
 * the answers. When the server assigns a new order id, local ids are rewritten on the main thread.
 * Results reach screens as String messages on orderHandler, menuHandler and checkoutHandler.
 */
package com.elrorel.weidian.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.elrorel.weidian.OrderActivity;
import com.elrorel.weidian.entity.CategoryEx;
import com.elrorel.weidian.entity.Command;
import com.elrorel.weidian.entity.ExRemark;
import com.elrorel.weidian.entity.ExSetting;
import com.elrorel.weidian.entity.ItemEx;
import com.elrorel.weidian.entity.NfMsg;
import com.elrorel.weidian.entity.OrderEx;
import com.elrorel.weidian.entity.OrderItemEx;
import com.elrorel.weidian.entity.OrderPriceMsg;
import com.elrorel.weidian.entity.RuleEx;
import com.elrorel.weidian.entity.StoreRemarkEx;
import com.elrorel.weidian.entity.TableEx;
import com.elrorel.weidian.entity.TagEx;
import com.elrorel.weidian.entity.UnitEx;
import com.elrorel.weidian.entity.UserEx;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Shared state and helpers of the app: the store's lists and flags, login.cfg and the other
 * config files in filesDir, the command queue that is sent to the store server, number and
 * order-code formatting, and small UI helpers.
 */
public class Util {
	// 服务器地址（不含http://）。PROJECTPATHINSIDE 为店内服务器，主机名与端口可由系统属性 weidian.inside 指定
	public static String PROJECTPATH = "www.ordering.example/app";
	/**
	 * Read once when the class loads; the system property weidian.inside overrides the default.
	 */
	public static String PROJECTPATHINSIDE = System.getProperty("weidian.inside", "localhost:8090/app");

	public static Context con;
	public static Activity act;
	public static Typeface font;
	/**
	 * Unknown JSON properties are ignored, so server or saved JSON with extra fields still maps,
	 * and missing ones keep the entity's initial values.
	 */
	public static ObjectMapper om = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Both order lists are synchronized wrappers: single calls lock on their own, but each loop
	 * over them must hold the list's lock, as findOrder and checkTotal do.
	 */
	public static List<OrderEx> orderList = Collections.synchronizedList(new ArrayList<OrderEx>());
	public static List<OrderItemEx> orderItemList = Collections.synchronizedList(new ArrayList<OrderItemEx>());
	/**
	 * These six lists stay null until their getter runs restore; cleanStoreMsg sets them to null
	 * again so the next getter re-reads login.cfg.
	 */
	public static ArrayList<TableEx> tableList;
	public static ArrayList<ItemEx> itemList;
	public static ArrayList<CategoryEx> categoryList;
	public static ArrayList<TagEx> tagList;
	public static ArrayList<UnitEx> unitList;
	public static ArrayList<UserEx> userList;
	// 待发送的命令，界面线程遍历，发送线程删除
	public static List<Command> commandList = new CopyOnWriteArrayList<Command>();
	// 服务器改过的单号：旧 -> 新
	public static Map<String, String> updateIdHistory = new ConcurrentHashMap<String, String>();

	public static volatile boolean tableListFlag, categoryListFlag, tagListFlag, unitListFlag, itemListFlag, userListFlag;
	/**
	 * checkTotal returns null while orderListFlag is false; cleanStoreMsg clears the first two
	 * here but leaves checkOldOrderFlag as it is.
	 */
	public static volatile boolean orderListFlag, orderItemListFlag, checkOldOrderFlag;
	/**
	 * lunxunRun sets this before starting its thread, and both lunxunRun and the timer tick skip
	 * while it is true; within this class only cleanStoreMsg clears it.
	 */
	public static volatile boolean cmdBusy = false;
	// 为false时（点菜界面在前台）只在有待发命令时轮询
	public static volatile boolean lunxunFlag = true;

	/**
	 * These handlers receive String messages from post: "updateId#new#old" goes to all three and
	 * "error#..." answers go to orderHandler; a null handler is skipped.
	 */
	public static Handler orderHandler, menuHandler, checkoutHandler;

	/**
	 * Created on the first getDataUtil call.
	 */
	private static DataUtil dataUtil;
	/**
	 * At most one timer exists at a time, because startLunxunTimer cancels the previous one first.
	 */
	private static Timer lunxunTimer;
	private static final OkHttpClient client = new OkHttpClient();
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	/**
	 * getPayTypeArray returns this list as it is; Arrays.asList gives a fixed-size list, so add or
	 * remove on it throws UnsupportedOperationException.
	 */
	private static final List<String> payTypes = Arrays.asList("现金", "微信支付", "支付宝", "银行卡", "会员卡", "其他", "其他", "其他", "其他", "扫码支付");

	/**
	 * Synchronized so that two threads asking at once still share a single DataUtil.
	 */
	public static synchronized DataUtil getDataUtil() {
		if (dataUtil == null) dataUtil = new DataUtil();
		return dataUtil;
	}

	// ---------------- 配置文件 ----------------

	public static synchronized Properties getConfig(Context c, String fileName) {
		// A missing or unreadable file yields an empty Properties, so every lookup falls back to
		// its default; getConfig and setConfig lock the same class monitor, so a read here does
		// not overlap a write through setConfig.
		Properties p = new Properties();
		File f = new File(c.getFilesDir(), fileName);
		if (f.exists()) {
			try (FileInputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return p;
	}

	public static synchronized void setConfig(Context c, String fileName, Properties p) {
		// Replaces the whole file with p, so callers load, change and store back, as
		// updateUnreadTime does; write errors are only printed.
		try (FileOutputStream out = new FileOutputStream(new File(c.getFilesDir(), fileName))) {
			p.store(out, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String cfg(String key) {
		// Reads login.cfg from disk on every call and gives "" for an absent key; con must already
		// be set.
		return getConfig(con, "login.cfg").getProperty(key, "");
	}

	public static String getProjectPath() {
		return PROJECTPATH;
	}

	public static String getStoreId() {
		return cfg("storeId");
	}

	public static String getStoreCode() {
		return cfg("storeCode");
	}

	public static String getTradeName() {
		return cfg("tradeName");
	}

	public static String getStoreRemark() {
		return cfg("storeRemark");
	}

	/**
	 * Never returns null: empty or malformed JSON, such as "" for an unset key, gives a fresh
	 * instance from the no-argument constructor, and only a class that cannot be instantiated
	 * makes it throw.
	 */
	private static <T> T parse(String json, Class<T> c) {
		try {
			T t = om.readValue(json, c);
			return t != null ? t : c.newInstance();
		} catch (Exception e) {
			try {
				return c.newInstance();
			} catch (Exception e1) {
				throw new RuntimeException(e1);
			}
		}
	}

	public static RuleEx getExRule() {
		return parse(cfg("exRule"), RuleEx.class);
	}

	public static ExSetting getExSetting() {
		return parse(cfg("exSetting"), ExSetting.class);
	}

	public static UserEx getExUser() {
		return parse(cfg("exUser"), UserEx.class);
	}

	// 列表为空时（进程重启后）从login.cfg中保存的JSON恢复
	private static <T> ArrayList<T> restore(ArrayList<T> list, String key, Class<T[]> c) {
		// An existing list is returned untouched, even an empty one; because the getters store the
		// result back, a list that came out empty stays empty until cleanStoreMsg sets the field
		// to null.
		if (list != null) return list;
		try {
			T[] arr = om.readValue(cfg(key), c);
			if (arr != null) return new ArrayList<T>(Arrays.asList(arr));
		} catch (Exception e) {
		}
		// An absent key or bad JSON gives an empty list, which the calling getter then caches.
		return new ArrayList<T>();
	}

	public static ArrayList<TableEx> getTableList() {
		return tableList = restore(tableList, "tableList", TableEx[].class);
	}

	public static ArrayList<ItemEx> getItemList() {
		return itemList = restore(itemList, "itemList", ItemEx[].class);
	}

	public static ArrayList<CategoryEx> getCateList() {
		return categoryList = restore(categoryList, "categoryList", CategoryEx[].class);
	}

	public static ArrayList<TagEx> getTagList() {
		return tagList = restore(tagList, "tagList", TagEx[].class);
	}

	public static ArrayList<UnitEx> getUnitList() {
		return unitList = restore(unitList, "unitList", UnitEx[].class);
	}

	public static ArrayList<UserEx> getUserList() {
		return userList = restore(userList, "userList", UserEx[].class);
	}

	// 登录前清空上一个店的数据
	public static void cleanStoreMsg() {
		// The timer is stopped first so no new polling run starts while the queue and lists are
		// being cleared.
		stopLunxunTimer();
		orderList.clear();
		orderItemList.clear();
		commandList.clear();
		snapshots.clear();
		updateIdHistory.clear();
		// Set to null rather than emptied, so the getters reload from login.cfg instead of keeping
		// an empty list.
		tableList = null;
		itemList = null;
		categoryList = null;
		tagList = null;
		unitList = null;
		userList = null;
		tableListFlag = categoryListFlag = tagListFlag = unitListFlag = itemListFlag = userListFlag = false;
		orderListFlag = orderItemListFlag = false;
		cmdBusy = false;
	}

	// 删除上次保存的订单文件
	public static void delDataFile() {
		new File(con.getFilesDir(), "orderlist.log").delete();
		new File(con.getFilesDir(), "orderitemlist.log").delete();
	}

	// ---------------- 店铺设置 ----------------
	// 规则(RuleEx)：payUpfront 1 餐前收款；zeroControl 抹零模式；othersOrder 1 接受顾客自助点餐；
	// printMode 按位：1 下单打印，2 下单打印预结单，4 结单打印账单。
	// 设置(ExSetting)：deliverFee/minDeliver 外卖送餐费及免送餐费金额；wr 服务员快捷备注（逗号分隔）；
	// num2 顾客点餐开关，每位一个'1'/'0'：外卖二维码、接受堂食、接受外卖、接受自提；num3 改用"送到/到店"以外说法的店号（逗号分隔）。

	public static boolean getInStoreWaiterHalfAutoPayAvailable() {
		return getExRule().getPayUpfront() == 1;
	}

	public static int getInStoreWaiterChangeMode() {
		return getExRule().getZeroControl();
	}

	public static boolean getInStoreWaiterOrderPrintAvailable() {
		// printMode is a bit set: for example 5 (1 + 4) enables order printing and bill printing
		// but not the prepay slip.
		return (getExRule().getPrintMode() & 1) != 0;
	}

	public static boolean getInStoreWaiterPrepayPrintAvailable() {
		return (getExRule().getPrintMode() & 2) != 0;
	}

	// 结单时是否打印账单：上次的选择（login.cfg PrintBill）优先
	public static boolean getInStoreWaiterPayPrintAvailable() {
		String s = cfg("PrintBill");
		// A stored "true" wins, any other non-empty value means no, and only an absent key falls
		// back to bit 4 of printMode.
		return s.equals("") ? (getExRule().getPrintMode() & 4) != 0 : s.equals("true");
	}

	public static boolean getOutStoreGuestAvailable() {
		return getExRule().getOthersOrder() == 1;
	}

	private static boolean guestFlag(int i) {
		String s = getExSetting().getNum2();
		// Position i of num2 must be the character '1'; for example "1011" enables positions 0, 2
		// and 3, and a string shorter than i + 1 leaves the flag off.
		return s != null && s.length() > i && s.charAt(i) == '1';
	}

	public static boolean getWaimaiCodeAvailable() {
		return guestFlag(0);
	}

	public static boolean getAcceptDingCan() {
		return guestFlag(1);
	}

	public static boolean getAcceptWaiMai() {
		return guestFlag(2);
	}

	public static boolean getAcceptZiTi() {
		return guestFlag(3);
	}

	public static boolean getChangeWordFlag(int storeCode) {
		String s = getExSetting().getNum3();
		// Matches whole tokens only: with num3 "12,15" store 15 matches, but with "12, 15" it does
		// not, since that token is " 15".
		return s != null && Arrays.asList(s.split(",")).contains(String.valueOf(storeCode));
	}

	public static double getWaimaiDeliverFee() {
		return getExSetting().getDeliverFee();
	}

	public static double getWaimaiMinDeliver() {
		return getExSetting().getMinDeliver();
	}

	public static List<String> getWaiterRemark() {
		List<String> list = new ArrayList<String>();
		String wr = getExSetting().getWr();
		if (wr != null) {
			// Splits on both the ASCII and the full-width comma, trims each part and drops empty
			// ones, so "a，, b" gives [a, b].
			for (String s : wr.split("[,，]")) {
				if (!s.trim().equals("")) list.add(s.trim());
			}
		}
		return list;
	}

	// 收钱吧终端号已配置
	public static boolean getPayWithSqbAvailable() {
		// The saved remark uses '#' in place of '"' and is turned back into JSON here; both tsn
		// and tkey must be non-empty.
		StoreRemarkEx sr = parse(getStoreRemark().replace('#', '"'), StoreRemarkEx.class);
		return sr.getTsn() != null && !sr.getTsn().equals("") && sr.getTkey() != null && !sr.getTkey().equals("");
	}

	public static List<String> getPayTypeArray() {
		return payTypes;
	}

	// 微信付款码18位，以10-15开头；支付宝付款码16-24位，以25-30开头
	public static boolean checkBarCode(String code) {
		// Leading or trailing spaces make the check fail, since String.matches needs the whole
		// string to match.
		return code != null && code.matches("1[0-5]\\d{16}|(2[5-9]|30)\\d{14,22}");
	}

	// ---------------- 数字 ----------------

	public static double fixNumber(double d) {
		// Rounds half up to cents: 12.3456 → 1234.56 → 1235 → 12.35.
		return Math.round(d * 100) / 100.0;
	}

	public static String fixNumberToString(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) return String.valueOf(d);
		// Locale.US keeps '.' as the separator on any device, and "0.##" drops trailing zeros, so
		// 12.50 gives "12.5" and 3.0 gives "3".
		String s = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(fixNumber(d));
		// A small negative such as -0.001 rounds to -0.0, which would otherwise print as "-0".
		return s.equals("-0") ? "0" : s;
	}

	// 小数位数
	public static int countXiaoshuwei(String s) {
		// Counts the characters after the first dot: "12.50" → 2, "7" → 0.
		int i = s.indexOf('.');
		return i < 0 ? 0 : s.length() - i - 1;
	}

	// 键盘输入的数量：最多8位，一个小数点，两位小数，无前导零
	public static String fixTotalAmount(String str) {
		// Trims from the end until valid, one character per recursive call: "007.125" loses its
		// leading zeros to become "7.125", which has three decimals, so it ends as "7.12"; ".5"
		// becomes "0.5" and "123456789" becomes "12345678".
		if (str.startsWith(".")) str = "0" + str;
		while (str.length() > 1 && str.startsWith("0") && str.charAt(1) != '.') str = str.substring(1);
		int dot = str.indexOf('.');
		// A second dot or more than two digits after the dot also triggers trimming: "1.2." →
		// "1.2".
		if (str.length() > 8 || (dot > -1 && (str.indexOf('.', dot + 1) > -1 || str.length() - dot > 3))) {
			return fixTotalAmount(str.substring(0, str.length() - 1));
		}
		return str;
	}

	// 规格：至少一段"名称###价格"，名称不是br（临时菜的占位）
	public static boolean isGuige(String guige) {
		// Segments are split on ';' and each needs "###" after a non-empty name: "big###12;br###0"
		// → true, "br###0" → false, "###5" → false.
		if (guige == null) return false;
		for (String seg : guige.split(";")) {
			int i = seg.indexOf("###");
			if (i > 0 && !seg.substring(0, i).equals("br")) return true;
		}
		return false;
	}

	// ---------------- 单号与金额 ----------------

	private static OrderEx findOrder(String orderId) {
		// Linear scan under the list's lock; returns the first order whose seqId matches, or null.
		synchronized (orderList) {
			for (OrderEx o : orderList) {
				if (o.getSeqId().equals(orderId)) return o;
			}
		}
		return null;
	}

	private static String tableNameOf(String tableSeq) {
		// An empty seq, an unknown seq and an empty table list all give ""; getTableList may
		// rebuild the list from login.cfg here.
		if (tableSeq == null || tableSeq.equals("")) return "";
		for (TableEx t : getTableList()) {
			if (t.getSeqId().equals(tableSeq)) return t.getTableName();
		}
		return "";
	}

	private static String orderCodeOf(OrderEx o) {
		try {
			// Reads orderCode from the order's remark JSON; gives "" when the remark does not
			// parse.
			return om.readValue(o.getRemark(), ExRemark.class).getOrderCode();
		} catch (Exception e) {
			return "";
		}
	}

	// 餐号补足三位："7" -> "007"
	public static String getOrderCodeString(String orderCode) {
		if (orderCode == null || orderCode.equals("")) return "";
		// Pads on the left to three characters: "7" → "00" + "7", "42" → "042"; longer codes are
		// kept as they are, and null or "" gives "".
		return orderCode.length() >= 3 ? orderCode : "000".substring(orderCode.length()) + orderCode;
	}

	// 外卖/自提/堂食为"外卖007"，餐号单为"007"，桌台为桌名
	public static String getOrderCodeString(OrderEx o) {
		String name = tableNameOf(o.getTableName());
		String code = getOrderCodeString(orderCodeOf(o));
		// An unknown table also resolves to "", so such an order shows only its code.
		if (name.equals("外卖") || name.equals("自提") || name.equals("堂食") || name.equals("")) return name + code;
		return name;
	}

	public static String getOrderCodeStringWithOrderId(String orderId) {
		OrderEx o = findOrder(orderId);
		return o == null ? "" : getOrderCodeString(o);
	}

	// 日结列表：外卖1007、自提2007、堂食3007，与餐号界面一致
	public static String getOrderCodeStringForSt(OrderEx o) {
		String name = tableNameOf(o.getTableName());
		String code = getOrderCodeString(orderCodeOf(o));
		// indexOf gives 0, 1 or 2, so the prefix is 1 to 3, or -1 for any other name.
		int kind = Arrays.asList("外卖", "自提", "堂食").indexOf(name);
		if (kind > -1) return (kind + 1) + code;
		// Without a table the result is the bare padded code; with a named table it is the name,
		// without any code.
		return name.equals("") ? code : name;
	}

	/**
	 * The price summary of an order. local: the lines come from Util.orderItemList (the order
	 * screen); otherwise from oil, fetched for this order (the bill), and null until it came.
	 * Lines in status 0 count only while no line is placed or served; returned lines never.
	 * Returns null until the order list is loaded, a message without order when it is missing.
	 */
	public static OrderPriceMsg checkTotal(String orderId, boolean local, OrderItemEx[] oil) {
		// When local is false and oil is still null, the bill lines have not arrived yet.
		if (!orderListFlag || (!local && oil == null)) return null;
		OrderPriceMsg msg = new OrderPriceMsg();
		OrderEx order = findOrder(orderId);
		msg.setOrder(order);
		msg.setOil(new ArrayList<OrderItemEx>());
		msg.setRemark(new ExRemark());
		msg.setTableName("");
		// For an unknown order id the message carries a null order, no lines, a blank remark and
		// table "", and no totals are computed.
		if (order == null) return msg;
		List<OrderItemEx> lines = new ArrayList<OrderItemEx>();
		if (local) {
			// Copies the matching lines under the list's lock so the sums below work on a stable
			// list.
			synchronized (orderItemList) {
				for (OrderItemEx c : orderItemList) {
					if (c.getOrderId().equals(orderId)) lines.add(c);
				}
			}
		} else {
			lines.addAll(Arrays.asList(oil));
		}
		msg.getOil().addAll(lines);
		// An empty remark gives a blank ExRemark, and a malformed one does too, through parse.
		ExRemark remark = order.getRemark() == null || order.getRemark().equals("") ? new ExRemark() : parse(order.getRemark(), ExRemark.class);
		msg.setRemark(remark);
		msg.setTableName(tableNameOf(order.getTableName()));

		// dealed becomes true once any line is placed (status 1) or served (status 2).
		boolean dealed = false;
		for (OrderItemEx c : lines) {
			if (c.getItemStatus() == 1 || c.getItemStatus() == 2) dealed = true;
		}
		double youhui = 0, normal = 0;
		for (OrderItemEx c : lines) {
			int s = c.getItemStatus();
			// Example: lines of 2 × 10 in status 1, 1 × 5 in status 0 and 1 × 8 in status 3 sum to
			// 20, because the status 0 line is dropped once a line is placed and status 3 never
			// counts.
			if (s > 2 || (s == 0 && dealed)) continue;
			// Lines with cookingTime 2 form the youhui part, the only part that the discount below
			// applies to.
			if (c.getCookingTime() == 2) youhui += c.getAmount() * c.getPrice();
			else normal += c.getAmount() * c.getPrice();
		}
		msg.setYouhuiPartTotal(fixNumber(youhui));
		msg.setNormalPartTotal(fixNumber(normal));

		// When no zhekou is set it is treated as "100", a 100 percent rate, so nothing is taken
		// off.
		String zhekou = remark.getZhekou() == null || remark.getZhekou().equals("") ? "100" : remark.getZhekou();
		double after = youhui;
		msg.setZhekou(100);
		// Full-reduction form "<man>mj<jian>": with "100mj20" a youhui part of 120 reaches 100, so
		// 20 is taken off and 100 remains, while a part below 100 is unchanged. Text that does not
		// parse as numbers throws NumberFormatException out of checkTotal.
		if (zhekou.contains("mj")) {
			msg.setYouhuiIsManjian(true);
			msg.setMan(Double.valueOf(zhekou.split("mj")[0]));
			msg.setJian(Double.valueOf(zhekou.split("mj")[1]));
			msg.setGetManjian(youhui >= msg.getMan());
			if (msg.isGetManjian()) after = youhui - msg.getJian();
		} else {
			// Otherwise the value is a percentage: "85" on a youhui part of 40 gives 34.
			msg.setZhekou(Double.valueOf(zhekou));
			after = youhui * msg.getZhekou() / 100.0;
		}
		msg.setYouhuiPartAfterYouhui(fixNumber(after));
		msg.setTotal(fixNumber(normal + after));
		msg.setMoling(remark.getMoling());
		msg.setDeliverFee(remark.getDeliverFee());
		msg.setCanhefei(remark.getCanhefei());
		// Example: a total of 54, moling 0.5, order discount 3, packaging 2 and delivery 5 give 54
		// − 0.5 − 3 + 2 + 5 = 57.5.
		msg.setRealTotal(fixNumber(msg.getTotal() - remark.getMoling() - order.getDiscount() + remark.getCanhefei() + remark.getDeliverFee()));
		return msg;
	}

	// ---------------- 日结未读 ----------------

	// 最后查看日结之后结单的订单数
	public static int checkUnreadOrder() {
		// Non-digits are removed and "0" is put in front, so an unset stUnreadTime reads as 0 and
		// every paid order counts as unread.
		long seen = Long.parseLong("0" + cfg("stUnreadTime").replaceAll("\\D", ""));
		int n = 0;
		synchronized (orderList) {
			for (OrderEx o : orderList) {
				// Counts only paid orders (state 2) whose payTime is after the last view; orders
				// in other states never count.
				if (o.getOrderState() == 2 && o.getPayTime() > seen) n++;
			}
		}
		return n;
	}

	// 0 表示现在
	public static void updateUnreadTime(long time) {
		Properties p = getConfig(con, "login.cfg");
		// Loads the whole file first, because setConfig overwrites it, so the other login.cfg keys
		// survive.
		p.put("stUnreadTime", String.valueOf(time == 0 ? System.currentTimeMillis() : time));
		setConfig(con, "login.cfg", p);
	}

	// ---------------- 命令队列 ----------------

	// 命令所指对象在入队时的内容：之后的订单刷新会用服务器的旧数据替换本地对象
	private static final Map<Command, Object> snapshots = new ConcurrentHashMap<Command, Object>();

	public static void addCommand(Command c) {
		// The object is copied into a JSON tree now, so later in-place changes to it do not alter
		// what is sent; a command with no local object gets no snapshot, and sendCommands looks
		// its object up at send time. Command keeps Object's equals, so each command instance is
		// its own key.
		Object data = dataOf(c);
		if (data != null) snapshots.put(c, om.valueToTree(data));
		commandList.add(c);
	}

	public static void startLunxunTimer() {
		stopLunxunTimer();
		// Runs on a daemon thread, so the timer never keeps the process alive; the first tick
		// comes after 500 ms, then one every 3 s.
		lunxunTimer = new Timer(true);
		lunxunTimer.schedule(new TimerTask() {
			public void run() {
				// Runs when polling is wanted or commands are waiting, but not while a run is in
				// flight or before con is set.
				if ((lunxunFlag || !commandList.isEmpty()) && !cmdBusy && con != null) lunxunRun();
			}
		}, 500, 3000);
	}

	public static void stopLunxunTimer() {
		if (lunxunTimer != null) {
			lunxunTimer.cancel();
			lunxunTimer = null;
		}
	}

	// 发送队列中的命令（按顺序，成功的删除），然后刷新订单与菜品
	public static void lunxunRun() {
		// cmdBusy is set before the thread starts, so ticks that arrive during the run return here
		// or are skipped in the timer.
		if (cmdBusy) return;
		cmdBusy = true;
		new Thread(new Runnable() {
			public void run() {
				try {
					sendCommands();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs even when sending failed or stopped early, so orders and items are still
				// refreshed.
				getDataUtil().refreshOandOIv2(null);
			}
		}).start();
	}

	static void sendCommands() throws Exception {
		while (!commandList.isEmpty()) {
			// Always takes the head of the queue, so commands go out strictly in the order they
			// were added.
			Command c = commandList.get(0);
			HashMap<String, Object> body = new HashMap<String, Object>();
			body.put("type", c.getType());
			body.put("clas", c.getClas());
			body.put("id", c.getId());
			body.put("time", c.getTime());
			body.put("map", c.getMap());
			body.put("obj", c.getObj());
			body.put("content", c.getContent());
			body.put("storeId", getStoreId());
			// Prefers the snapshot taken by addCommand; without one it sends the live object, or
			// null.
			body.put("data", snapshots.containsKey(c) ? snapshots.get(c) : dataOf(c));
			Request req = new Request.Builder().url("http://" + getProjectPath() + "/api/command")
					.post(RequestBody.create(om.writeValueAsString(body), JSON)).build();
			String answer;
			try (Response r = client.newCall(req).execute()) {
				// A non-2xx answer leaves the command at the head and ends this round, and the
				// next run retries it before any later command. A network exception propagates out
				// to lunxunRun.
				if (!r.isSuccessful()) return;
				answer = r.body().string();
			}
			// Removed only after a successful answer; removal by identity takes exactly this
			// command, even if more were added in the meantime.
			commandList.remove(c);
			snapshots.remove(c);
			if (answer.startsWith("updateId#")) {
				String[] s = answer.split("#");
				// The answer reads "updateId#<new>#<old>", so s[1] is the new id and s[2] the old
				// one, matching updateId's parameter order.
				updateId(s[1], s[2]);
			} else if (answer.startsWith("error#")) {
				// Server-side errors are passed on as text to orderHandler; the command has
				// already been removed and is not retried.
				post(orderHandler, answer);
			} else if ("item".equals(c.getClas()) && menuHandler != null) {
				// 临时菜已存到服务器：点菜界面重新取菜品
				getDataUtil().refreshItemList(menuHandler);
			}
		}
	}

	// 命令所指的本地对象
	private static Object dataOf(Command c) {
		// Returns the live object, not a copy: the order or order line whose seqId equals the
		// command id, or the menu item. Any other clas value or an unknown id gives null.
		if ("order".equals(c.getClas())) return findOrder(c.getId());
		if ("orderitem".equals(c.getClas())) {
			synchronized (orderItemList) {
				for (OrderItemEx oi : orderItemList) {
					if (oi.getSeqId().equals(c.getId())) return oi;
				}
			}
		}
		if ("item".equals(c.getClas())) {
			for (ItemEx i : getItemList()) {
				if (i.getSeqId().equals(c.getId())) return i;
			}
		}
		return null;
	}

	// 服务器为新单分配了单号：本地订单、菜品与待发命令改用新单号。
	// 在主线程一步完成，界面在已排队的刷新之前收到新单号
	static void updateId(final String newId, final String oldId) {
		// Off the main thread, the work is posted to the main looper and this thread waits, so
		// sendCommands does not send the next command before its ids are rewritten.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			final CountDownLatch done = new CountDownLatch(1);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					try {
						updateId(newId, oldId);
					} finally {
						done.countDown();
					}
				}
			});
			try {
				done.await();
			} catch (InterruptedException e) {
				// On interrupt, the flag is restored and the wait ends; the posted update still
				// runs later on the main thread.
				Thread.currentThread().interrupt();
			}
			return;
		}
		// The old → new mapping is recorded even when no local order has the old id.
		updateIdHistory.put(oldId, newId);
		OrderEx o = findOrder(oldId);
		if (o != null) o.setSeqId(newId);
		synchronized (orderItemList) {
			for (OrderItemEx oi : orderItemList) {
				if (oi.getOrderId().equals(oldId)) oi.setOrderId(newId);
			}
		}
		// commandList's iterator works on a snapshot, but the Command objects are shared, so ids
		// and map orderId entries change in place for every pending command.
		for (Command c : commandList) {
			if (oldId.equals(c.getId())) c.setId(newId);
			if (c.getMap() != null && oldId.equals(c.getMap().get("orderId"))) c.getMap().put("orderId", newId);
		}
		String m = "updateId#" + newId + "#" + oldId;
		post(orderHandler, m, true);
		post(menuHandler, m, true);
		post(checkoutHandler, m, true);
	}

	private static void post(Handler h, String s) {
		post(h, s, false);
	}

	private static void post(Handler h, String s, boolean first) {
		// With no screen registered, the message is dropped.
		if (h == null) return;
		Message m = new Message();
		m.obj = s;
		if (first) h.sendMessageAtFrontOfQueue(m);
		else h.sendMessage(m);
	}

	// ---------------- 地址簿 addrlist.cfg ----------------

	private static ArrayList<ExRemark> getAddrList(Context c) {
		try {
			// A missing file, a missing key or bad JSON gives an empty list.
			return new ArrayList<ExRemark>(Arrays.asList(om.readValue(getConfig(c, "addrlist.cfg").getProperty("addrlist", "[]"), ExRemark[].class)));
		} catch (Exception e) {
			return new ArrayList<ExRemark>();
		}
	}

	private static void setAddrList(Context c, ArrayList<ExRemark> list) throws Exception {
		// Uses a fresh Properties, so addrlist.cfg only ever holds the addrlist key.
		Properties p = new Properties();
		p.put("addrlist", om.writeValueAsString(list));
		setConfig(c, "addrlist.cfg", p);
	}

	/**
	 * Holds remark strings already handled in this process, whether stored, skipped or unparsable.
	 * It is never cleared, so an address deleted with deleteAddress is not added again from the
	 * same remark string while the process runs.
	 */
	private static final HashMap<String, Boolean> knownRemarks = new HashMap<String, Boolean>();

	// 订单的联系人存入地址簿（同名同电话同地址只存一次）
	public static synchronized void addAddress(Context c, String orderRemark) {
		if (orderRemark == null || knownRemarks.containsKey(orderRemark)) return;
		knownRemarks.put(orderRemark, true);
		try {
			ExRemark r = om.readValue(orderRemark, ExRemark.class);
			// A remark with no name, no phone and no address is not stored.
			if (r.getName().equals("") && r.getPhone().equals("") && r.getAddress().equals("")) return;
			ArrayList<ExRemark> list = getAddrList(c);
			for (ExRemark a : list) {
				// Only an exact match of all three fields counts as a duplicate, so a changed
				// phone gives a second entry.
				if (a.getName().equals(r.getName()) && a.getPhone().equals(r.getPhone()) && a.getAddress().equals(r.getAddress())) return;
			}
			ExRemark a = new ExRemark();
			// Uses nanoTime as the id, which deleteAddress matches on.
			a.setId("" + System.nanoTime());
			a.setName(r.getName());
			a.setPhone(r.getPhone());
			a.setAddress(r.getAddress());
			list.add(a);
			setAddrList(c, list);
		} catch (Exception e) {
		}
	}

	public static synchronized void deleteAddress(Context c, String id) {
		ArrayList<ExRemark> list = getAddrList(c);
		// Iterates over a copy so that removing from list does not break the loop; every entry
		// with this id is removed.
		for (ExRemark a : new ArrayList<ExRemark>(list)) {
			if (a.getId().equals(id)) list.remove(a);
		}
		try {
			setAddrList(c, list);
		} catch (Exception e) {
		}
	}

	// ---------------- 日志、更新、崩溃 ----------------

	private static void postAsync(final String path, final HashMap<String, String> params) {
		// Fire-and-forget: the request runs on its own thread, the response is closed unread, and
		// any error is ignored.
		new Thread(new Runnable() {
			public void run() {
				try {
					Request req = new Request.Builder().url("http://" + getProjectPath() + path)
							.post(RequestBody.create(om.writeValueAsString(params), JSON)).build();
					client.newCall(req).execute().close();
				} catch (Exception e) {
				}
			}
		}).start();
	}

	private static File logFile() {
		return new File(con.getFilesDir(), "weidian.log");
	}

	// 记入本地日志并上传
	public static void sendLogToServer(String text) {
		if (con == null) return;
		// Appends "<millis> <text>" to weidian.log before the upload, so the text stays on the
		// device even if the post fails.
		try (FileWriter w = new FileWriter(logFile(), true)) {
			w.write(System.currentTimeMillis() + " " + text + "\n");
		} catch (Exception e) {
		}
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("storeId", getStoreId());
		p.put("text", text);
		postAsync("/api/log", p);
	}

	public static void sendLoginLog() {
		// The logged line is "login" followed by the store code, then userCode and version from
		// login.cfg, separated by spaces.
		sendLogToServer("login " + getStoreCode() + " " + cfg("userCode") + " " + cfg("version"));
	}

	// 日志复制到剪贴板
	public static void copyLog() {
		String text = "";
		try {
			text = readText(logFile());
		} catch (Exception e) {
		}
		((ClipboardManager) con.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("log", text));
		showToast(con, "日志已复制", Toast.LENGTH_SHORT);
	}

	public static void delLog() {
		logFile().delete();
		showToast(con, "日志已删除", Toast.LENGTH_SHORT);
	}

	private static String readText(File f) throws IOException {
		try (FileInputStream in = new FileInputStream(f)) {
			// The buffer is sized to the file length; the loop stops when the buffer is full or
			// read returns -1, and only the bytes read are decoded.
			byte[] b = new byte[(int) f.length()];
			int n = 0, r;
			while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
			return new String(b, 0, n, StandardCharsets.UTF_8);
		}
	}

	// 上次崩溃的记录上传后删除
	public static void checkCrashFile() {
		// crash.log is the file CrashHandler appends to when the app dies.
		File f = new File(con.getFilesDir(), "crash.log");
		if (!f.exists()) return;
		try {
			sendLogToServer("crash " + readText(f));
		} catch (Exception e) {
		}
		// Deleted right after the upload is queued, whether or not the post succeeds; by then the
		// text is also in weidian.log.
		f.delete();
	}

	// 取服务器上的最新版本信息（VersionMsg的JSON）交给handler
	public static void getAppUpdateInfo(final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				try (Response r = client.newCall(new Request.Builder().url("http://" + getProjectPath() + "/api/version").build()).execute()) {
					String s = r.body().string();
					// Only a successful answer that starts like a JSON object reaches the handler;
					// failures send nothing.
					if (r.isSuccessful() && s.startsWith("{")) post(handler, s);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	// ---------------- 通知 ----------------

	private static final String[] nfTitles = {"新订单", "", "", "", "", "", "顾客呼叫服务员", "顾客要求结账", "", "", "外卖新订单", "自提新订单", "堂食新订单", "顾客加菜", "顾客已付款", "客人换台"};

	/**
	 * nm is not used here, and any ringtone error is swallowed.
	 */
	public static void playSound(NfMsg nm) {
		try {
			RingtoneManager.getRingtone(con, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
		} catch (Exception e) {
		}
	}

	public static void sendNoti(NfMsg nm) {
		NotificationManager manager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder b;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels exist only from Android 8.0 on; creating one with an existing id leaves
			// that channel as it is.
			manager.createNotificationChannel(new NotificationChannel("weidian", "微点", NotificationManager.IMPORTANCE_HIGH));
			b = new Notification.Builder(con, "weidian");
		} else {
			b = new Notification.Builder(con);
		}
		// The NfMsg type indexes nfTitles; a type past the end of the array or an empty entry
		// shows "新消息".
		String title = nm.getType() < nfTitles.length ? nfTitles[nm.getType()] : "";
		b.setSmallIcon(android.R.drawable.stat_notify_chat).setAutoCancel(true)
				.setContentTitle(title.equals("") ? "新消息" : title)
				.setContentText(nm.getTableName() == null ? "" : nm.getTableName());
		if (nm.getOrderId() != null && !nm.getOrderId().equals("")) {
			Intent i = new Intent(con, OrderActivity.class);
			i.putExtra("orderid", nm.getOrderId());
			i.putExtra("reset", "reset");
			// The time cast to int is the request code here and the notification id below, so each
			// distinct time gets its own notification and tap target, and equal ids replace each
			// other.
			b.setContentIntent(PendingIntent.getActivity(con, (int) nm.getTime(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		manager.notify((int) nm.getTime(), b.build());
	}

	// ---------------- 界面 ----------------

	public static void showToast(final Context c, final String s, final int duration) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// 0 means short and any other value means long; posting to the main looper lets
				// any thread call this.
				Toast.makeText(c, s, duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
			}
		});
	}

	public static int getDP() {
		// Density is truncated to int, with a floor of 1: 1.5 → 1, 2.75 → 2, 0.75 → 1.
		return Math.max(1, (int) con.getResources().getDisplayMetrics().density);
	}

	public static Typeface getFont() {
		// Loaded once and then kept; stays null while con is unset.
		if (font == null && con != null) font = Typeface.createFromAsset(con.getAssets(), "fontawesome-webfont.ttf");
		return font;
	}

	public static void hideSoftKeyboard(View v) {
		((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void hideSoftKeyboard(Activity a) {
		// Without a focused view nothing happens.
		View v = a.getCurrentFocus();
		if (v != null) hideSoftKeyboard(v);
	}

	public static void showSoftKeyboard(View v) {
		v.requestFocus();
		((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void showSoftKeyboard(Activity a) {
		((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	// false：点按钮后对话框不关闭；true：恢复正常关闭
	public static void setDialogCloseAble(AlertDialog d, boolean closeAble) {
		try {
			// Writes Dialog's private mShowing field by reflection; if that field is absent, the
			// error is printed and the dialog closes as usual.
			Field f = Dialog.class.getDeclaredField("mShowing");
			f.setAccessible(true);
			f.set(d, closeAble);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
