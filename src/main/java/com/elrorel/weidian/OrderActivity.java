/*
 * Shows one order's dishes on two pagers and lets the waiter edit, place, serve, return and check
 * out its lines. vp2 holds the selected lines that are not yet placed; vp holds placed lines on
 * one page and served lines on the other. Each edit changes the shared lists Util.orderList and
 * Util.orderItemList directly, then adds a Command through Util.addCommand and calls
 * Util.lunxunRun and a local redraw. While the screen is resumed, a Timer posts "refreshUI" to the
 * handler every two seconds, and initViewPagerContent rebuilds all lists, footers, totals and tab
 * captions from the shared lists. Other screens are opened with startActivityForResult, and their
 * result codes move the pager, open another screen or close this one.
 */
package com.elrorel.weidian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.viewpagerindicator.TabPageIndicator;
import com.elrorel.weidian.entity.Command;
import com.elrorel.weidian.entity.ExRemark;
import com.elrorel.weidian.entity.OrderEx;
import com.elrorel.weidian.entity.OrderItemEx;
import com.elrorel.weidian.entity.OrderPriceMsg;
import com.elrorel.weidian.entity.TableEx;
import com.elrorel.weidian.util.Util;
import com.elrorel.weidian.views.ListItemClickCallBack;
import com.elrorel.weidian.views.OrderListViewAdapter;
import com.elrorel.weidian.views.OrderPagerAdapter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ListItemClickCallBack so that the three OrderListViewAdapter instances, which all
 * receive this activity, can send clicks on a row's sub-views back to onClick below.
 */
public class OrderActivity extends Activity implements ListItemClickCallBack {

	/**
	 * Pages and tab titles of vp. After initViewPager, index 0 is the placed page and index 1 the
	 * served page. Many lookups below rely on these fixed indexes.
	 */
	private ArrayList<View> vList = new ArrayList<View>();
	private ArrayList<String> tList = new ArrayList<String>();

	/**
	 * Pages and titles of vp2. It has one page, which holds the selected lines together with the
	 * remark, order and direct-checkout buttons.
	 */
	private ArrayList<View> vList2 = new ArrayList<View>();
	private ArrayList<String> tList2 = new ArrayList<String>();

	private OrderPagerAdapter opa;
	private ViewPager vp;
	private TabPageIndicator tpi;

	private OrderPagerAdapter opa2;
	private ViewPager vp2;
	private TabPageIndicator tpi2;

	/**
	 * The adapters are created on the first full refresh and reused after that. They show
	 * dataList1, 2 and 3, which are cleared and refilled in place, so each adapter keeps pointing
	 * at the same list object.
	 */
	private OrderListViewAdapter adapter1;
	private OrderListViewAdapter adapter2;
	private OrderListViewAdapter adapter3;

	private ArrayList<HashMap<String, String>> dataList1;
	private ArrayList<HashMap<String, String>> dataList2;
	private ArrayList<HashMap<String, String>> dataList3;

	/**
	 * Id of the order on screen. It can change after start, through an "updateId" message or
	 * Util.updateIdHistory. Click handlers therefore read this field when clicked instead of
	 * copying it when they are built.
	 */
	private String currentOrderId = "";

	/**
	 * Equals "table" when the screen was opened from the table screen. Only then are the
	 * change-table dialog, its header menu icon and the extra footer hint enabled.
	 */
	private String fromAct = "";
	private TextView tvHeaderLeft;
	private TextView tvHeaderRight;
	private TextView tvHeaderMenu;
	private ProgressBar pbHeader;

	private View viewFooter1;
	private View viewFooter2;
	private View viewFooter3;

	/**
	 * Created in initEvent and published as Util.orderHandler, so other code can post refresh,
	 * id-change and error messages to this screen.
	 */
	private Handler handler = null;

	/**
	 * Timer and task that post "refreshUI". They exist only between onResume and onPause.
	 */
	private Timer uiTimer = null;
	private TimerTask uiTimerTask = null;

	/**
	 * Page index of vp, as reported by the listener on tpi. The amount-edit callback acts only
	 * while this value is 0.
	 */
	private int currentTab = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);

		// getExtras() is dereferenced without a check, so the launching intent must carry extras,
		// at least "orderid".
		currentOrderId = getIntent().getExtras().getString("orderid");
		Log.v("noti to order", "orderid : " + currentOrderId);
		fromAct = getIntent().getExtras().getString("fromact");

		// A "reset" extra clears two loaded flags. The next refreshUI then shows the waiting
		// dialog, and initViewPagerContent does nothing until both flags are set again.
		String reset = getIntent().getExtras().getString("reset");
		if (reset != null && reset.equals("reset")) {
			Util.orderItemListFlag = false;
			Util.orderListFlag = false;
		}

		Util.showToast(getApplicationContext(), currentOrderId, Toast.LENGTH_SHORT);

		// Points Util.con and Util.act at this screen. onResume sets them again on return from
		// another activity, and btnRemarkDo builds its dialog on Util.act.
		Util.con = getApplicationContext();
		Util.act = this;

		// With tomenu "1", the menu screen opens at once with request code 1000. The rest of
		// onCreate still runs, so this screen is ready when the menu returns.
		String toMenu = getIntent().getExtras().getString("tomenu");
		if (toMenu != null && toMenu.equals("1")) {
			Intent intent = new Intent();
			intent.setClass(this, MenuActivity.class);
			intent.putExtra("orderid", currentOrderId);
			intent.putExtra("tomenu", "1");
			startActivityForResult(intent, 1000);
		}

		// The order of these calls matters. findEverything binds the views that initViewPager
		// uses. initViewPager fills vList and vList2, whose buttons initEvent wires.
		// smartInitTabIndex needs vp to already have its adapter.
		findEverything();
		initViewPager();
		initEvent();
		smartInitTabIndex();
	}

	/**
	 * Counts consecutive refreshes in which the computed total is zero but the stored total
	 * differs. The total update near the end of initViewPagerContent uses it, and onStart resets
	 * it.
	 */
	private int totalErrorTimes = 0;

	/**
	 * vp2 gets one page titled 选好, built from viewpager_1. vp gets viewpager_2 (下单) and
	 * viewpager_3 (上桌). The lists are cleared first, so a repeat call does not add the pages
	 * twice.
	 */
	private void initViewPager() {

		vList.clear();
		tList.clear();

		vList2.clear();
		vList2.add(View.inflate(this, R.layout.viewpager_1, null));
		tList2.clear();
		tList2.add("选好");

		vList.add(View.inflate(this, R.layout.viewpager_2, null));
		vList.add(View.inflate(this, R.layout.viewpager_3, null));
		tList.add("下单");
		tList.add("上桌");

		opa = new OrderPagerAdapter(vList, tList);
		vp.setAdapter(opa);
		tpi.setViewPager(vp);

		opa2 = new OrderPagerAdapter(vList2, tList2);
		vp2.setAdapter(opa2);
		tpi2.setViewPager(vp2);

		// The listener is registered on the indicator, not on vp. Only the selected page is
		// tracked, and it is stored in currentTab.
		tpi.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentTab = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * showTableList is rebuilt each time the change-table dialog opens. The index passed to the
	 * dialog's item listener points into this list.
	 */
	private ArrayList<TableEx> showTableList = new ArrayList<TableEx>();
	private AlertDialog changeTableDialog = null;
	private ProgressDialog waitingDialog = null;

	/**
	 * Wires the header and all buttons. It must run after initViewPager because it looks up
	 * buttons inside the pages of vList and vList2. It creates waitingDialog last; the handler's
	 * refreshUI branch needs it, and the timer starts only in onResume, after onCreate.
	 */
	private void initEvent() {
		tvHeaderLeft.setText("←");
		tvHeaderLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// The header text is computed once, from the id as it stands now. initViewPagerContent
		// rewrites it on every refresh, so a later id change shows up there.
		String orderCodeStringWithOrderId = Util
				.getOrderCodeStringWithOrderId(currentOrderId);
		tvHeaderRight.setText(orderCodeStringWithOrderId + "-点菜单");

		if (fromAct != null && fromAct.equals("table")) {
			// Shared by the header title and the menu icon. Lists dine-in tables only: tables
			// named 外卖, 自提 or 堂食 are left out.
			OnClickListener l = new OnClickListener() {
				@Override
				public void onClick(View v) {
					showTableList.clear();
					for (int i = 0; i < Util.getTableList().size(); i++) {
						String tableName = Util.getTableList().get(i)
								.getTableName();
						if (!tableName.equals("外卖") && !tableName.equals("自提")
								&& !tableName.equals("堂食")) {
							showTableList.add(Util.getTableList().get(i));
						}
					}
					String[] list = new String[showTableList.size()];
					for (int i = 0; i < showTableList.size(); i++) {
						// A table is marked with the suffix （占） when any order whose state is not
						// 2 has a tableName equal to this table's seqId. Order records store the
						// table's seqId in tableName, not its display name.
						boolean havePeople = false;
						synchronized (Util.orderList) {
							for (OrderEx o : Util.orderList) {
								if (o.getOrderState() != 2) {
									if (o.getTableName() != null) {
										if (o.getTableName().equals(
												showTableList.get(i).getSeqId())) {
											havePeople = true;
											break;
										}
									}
								}
							}
						}

						list[i] = showTableList.get(i).getTableName()
								+ (havePeople ? "（占）" : "");
					}

					Builder builder = new Builder(OrderActivity.this);
					builder.setTitle("客人换台");
					// Picking a row moves the order at once; there is no separate confirm button.
					// Row 0 starts checked, but this is only the initial mark and triggers
					// nothing.
					builder.setSingleChoiceItems(list, 0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Finds this order, resolves the old table's display name from
									// its stored seqId, then stores the chosen table's seqId. If
									// no table matches the old seqId, oldTableName stays empty and
									// the slip shows only the arrow and the new name.
									boolean tableChanged = false;
									synchronized (Util.orderList) {
										for (OrderEx e : Util.orderList) {
											if (e.getSeqId().equals(
													currentOrderId)) {
												String oldTableName = "";
												String newTableName = "";
												for (TableEx t : Util
														.getTableList()) {
													if (t.getSeqId().equals(
															e.getTableName())) {
														oldTableName = t
																.getTableName();
														break;
													}
												}

												newTableName = showTableList
														.get(which)
														.getTableName();

												e.setTableName(showTableList
														.get(which).getSeqId());
												Toast.makeText(
														OrderActivity.this,
														"本单已移到桌台"
																+ showTableList
																		.get(which)
																		.getTableName(),
														Toast.LENGTH_SHORT)
														.show();

												// Three commands are added in this order: an update
												// of the order record, a "free" print that carries
												// the change-table slip, and an added notification
												// of type 15 that holds "old,new" table names.
												Command cx = new Command();
												cx.setTime(System
														.currentTimeMillis());
												cx.setType("update");
												cx.setId(currentOrderId);
												cx.setClas("order");
												Util.addCommand(cx);

												Command cx1 = new Command();
												cx1.setTime(System
														.currentTimeMillis());
												cx1.setType("print");
												cx1.setId(currentOrderId);
												cx1.setClas("free");
												HashMap<String, String> pmap1 = new HashMap<String, String>();
												pmap1.put("storeCode",
														Util.getStoreCode());
												// The slip is a list of text lines and control
												// tokens such as setFontSize17 and br, passed
												// through writeValueAsString into one string under
												// the msgList key. If that call throws, msg1 stays
												// empty and the print command is still added.
												String msg1 = "";
												ArrayList<String> msgList = new ArrayList<String>();
												msgList.add("setFontSize17");
												msgList.add("换桌：" + oldTableName
														+ "→" + newTableName);
												msgList.add("br");
												msgList.add("setFontSize0");
												SimpleDateFormat df = new SimpleDateFormat(
														"MM-dd HH:mm",
														Locale.CHINA);
												msgList.add(df.format(new Date()));
												msgList.add("  ");
												msgList.add("操作人："
														+ Util.getExUser()
																.getUserName());
												msgList.add("br");
												msgList.add("br");
												msgList.add("br");
												try {
													msg1 = Util.om
															.writeValueAsString(msgList);
												} catch (Exception e1) {

												}
												pmap1.put("msgList", msg1);
												cx1.setMap(pmap1);
												Util.addCommand(cx1);

												Command cx2 = new Command();
												cx2.setTime(System
														.currentTimeMillis());
												cx2.setType("add");
												cx2.setId(currentOrderId);
												cx2.setClas("notification");
												HashMap<String, String> pmap = new HashMap<String, String>();
												pmap.put("orderId",
														currentOrderId);
												pmap.put("storeId",
														Util.getStoreId());
												pmap.put("userId", Util
														.getExUser()
														.getUserName());
												pmap.put("tableName", oldTableName
														+ ","
														+ newTableName);
												pmap.put("type", "15");
												cx2.setMap(pmap);
												Util.addCommand(cx2);

												tvHeaderRight
														.setText(Util.getOrderCodeStringWithOrderId(currentOrderId)
																+ "-点菜单");
												tableChanged = true;
												break;
											}
										}
									}
									// The dialog is dismissed only after a successful move. If
									// this order is missing from Util.orderList, the dialog stays
									// open.
									if (tableChanged) {
										changeTableDialog.dismiss();
									}
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					// Counts this order's lines whose status is not 0. The delete-order button is
					// offered only when the count is zero. For example, an order with two selected
					// lines and nothing placed can be deleted; one placed line hides the button.
					int count = 0;
					synchronized (Util.orderItemList) {
						for (OrderItemEx o : Util.orderItemList) {
							if (o.getOrderId().equals(currentOrderId)) {
								if (o.getItemStatus() != 0) {
									count++;
								}
							}
						}
					}
					if (count == 0) {
						builder.setNeutralButton("删除本单",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										synchronized (Util.orderList) {
											for (OrderEx e : Util.orderList) {
												if (e.getSeqId().equals(
														currentOrderId)) {
													// Deleting sets discard to 1 and adds an order
													// update; the order stays in Util.orderList.
													// finish() then closes the screen.
													e.setDiscard(1);

													Command cx = new Command();
													cx.setTime(System
															.currentTimeMillis());
													cx.setType("update");
													cx.setId(currentOrderId);
													cx.setClas("order");
													Util.addCommand(cx);

													finish();
													break;
												}
											}
										}
									}
								});
					}
					// The shown dialog is kept so the item listener above can dismiss it.
					changeTableDialog = builder.show();
				}
			};
			tvHeaderRight.setOnClickListener(l);
			tvHeaderMenu.setOnClickListener(l);
			tvHeaderMenu.setVisibility(View.VISIBLE);
		}

		// A Handler built with no argument binds to the looper of the thread that creates it, here
		// the main thread. Messages posted from the Timer thread are therefore handled on the UI
		// thread. Message kinds are told apart by the string in msg.obj.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				System.out.println("orderACT " + msg.obj.toString());
				if (msg.obj.toString().equals("refreshCache")) {
				}
				if (msg.obj.toString().equals("refreshOrder")) {
				}
				if (msg.obj.toString().equals("refreshOrderitem")) {
				}
				// Shows the blocking wait dialog until Util.orderListFlag, orderItemListFlag and
				// itemListFlag are all true, and hides it after that. It then redraws and shows
				// the header progress bar while Util.commandList has entries.
				if (msg.obj.toString().equals("refreshUI")) {
					if (Util.orderListFlag && Util.orderItemListFlag
							&& Util.itemListFlag) {
						if (waitingDialog.isShowing()) {
							waitingDialog.dismiss();
						}
					} else {
						waitingDialog.show();
					}
					initViewPagerContent();

					if (true) {
						// Builds one line per command in Util.commandList, as "type clas id", and
						// shows them in a long toast. Nothing is shown when the list is empty.
						String pendingCommands = "";
						for (Command c : Util.commandList) {
							pendingCommands += (c.getType() + " " + c.getClas() + " " + c
									.getId()) + "\n";
						}
						if (pendingCommands.length() > 0) {
							Util.showToast(getApplicationContext(), pendingCommands, Toast.LENGTH_LONG);
						}
					}

					if (Util.commandList.size() > 0) {
						pbHeader.setVisibility(View.VISIBLE);
					} else {
						pbHeader.setVisibility(View.GONE);
					}
				}
				// The message format is updateId#newId#oldId. If this screen shows oldId, it
				// switches to newId. For example, "updateId#B#A" while showing A makes
				// currentOrderId B. Other screens are left alone.
				if (msg.obj.toString().startsWith("updateId")) {
					if (currentOrderId
							.equals(msg.obj.toString().split("#")[2])) {
						currentOrderId = msg.obj.toString().split("#")[1];
					}
				}
				// The message format is error#text. The text appears in a dialog that cannot be
				// cancelled; its only button just closes it.
				if (msg.obj.toString().startsWith("error")) {
					Builder builder = new Builder(OrderActivity.this);
					builder.setTitle("下单失败");
					builder.setMessage(msg.obj.toString().split("#")[1]);
					builder.setCancelable(false);
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					builder.show();
				}
			}
		};
		Util.orderHandler = handler;

		// Util.updateIdHistory maps an old order id to its replacement. If the id received at
		// start has already been replaced, the screen switches to the new id before any button can
		// use the old one.
		String tempId = Util.updateIdHistory.get(currentOrderId);
		if (tempId != null) {
			currentOrderId = tempId;
			Util.sendLogToServer("check order id : order , " + currentOrderId);
		}

		// Each page of both pagers has its own menu button. All of them open MenuActivity with
		// request code 1000, so onActivityResult can react to result codes 1001 to 1003.
		for (View v : vList) {
			((Button) v.findViewById(R.id.btn_to_menu))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent();
							intent.setClass(OrderActivity.this,
									MenuActivity.class);
							intent.putExtra("orderid", currentOrderId);
							startActivityForResult(intent, 1000);
							overridePendingTransition(
									R.anim.enter_new_bottom_to_top,
									R.anim.enter_old_mid_to_top);
						}
					});
		}

		for (View v : vList2) {
			((Button) v.findViewById(R.id.btn_to_menu))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent();
							intent.setClass(OrderActivity.this,
									MenuActivity.class);
							intent.putExtra("orderid", currentOrderId);
							startActivityForResult(intent, 1000);
							overridePendingTransition(
									R.anim.enter_new_bottom_to_top,
									R.anim.enter_old_mid_to_top);
						}
					});
		}

		((Button) vList2.get(0).findViewById(R.id.btn_remark))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						btnRemarkDo();
					}
				});

		((Button) vList2.get(0).findViewById(R.id.btn_xiadan))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						btnXiadanDo(2);
					}
				});
		((Button) vList2.get(0).findViewById(R.id.btn_jiedan))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						btnJiedanDo();
					}
				});

		// initViewPager puts two pages into vList, so this block runs. vList.get(0) is the placed
		// page and vList.get(1) the served page.
		if (vList.size() > 1) {
			Button btn = (Button) vList.get(0).findViewById(R.id.btn_shangzhuo);
			// For takeaway and pick-up orders the serve button gets a different label. The toast
			// below reuses whatever label the button has.
			if (orderCodeStringWithOrderId.equals("外卖")) {
				btn.setText("配送");
			}
			if (orderCodeStringWithOrderId.equals("自提")) {
				btn.setText("备取");
			}
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Counts placed (status 1) lines. With none, the button only shows a toast.
					int placedCount = 0;
					synchronized (Util.orderItemList) {
						for (OrderItemEx o : Util.orderItemList) {
							if (o.getOrderId().equals(currentOrderId)) {
								switch (o.getItemStatus()) {
								case 0:
									break;
								case 1:
									placedCount++;
									break;
								case 2:
									break;
								case 3:
									break;
								case 4:
									break;
								}
							}
						}
					}
					if (placedCount == 0) {
						Toast.makeText(
								getApplicationContext(),
								"没有下单菜品，无法"
										+ ((Button) v).getText().toString(),
								Toast.LENGTH_SHORT).show();
						return;
					}

					// Turns every placed (status 1) line of this order into status 2 and adds one
					// orderitem update per line. For example, three placed lines give three
					// commands.
					synchronized (Util.orderItemList) {
						for (OrderItemEx o : Util.orderItemList) {
							if (o.getOrderId().equals(currentOrderId)) {
								if (o.getItemStatus() == 1) {
									o.setItemStatus(2);

									Command cx = new Command();
									cx.setTime(System.currentTimeMillis());
									cx.setType("update");
									cx.setId(o.getSeqId());
									cx.setClas("orderitem");
									Util.addCommand(cx);
								}
							}
						}
					}
					vp.setCurrentItem(2, true);
					Util.lunxunRun();
					initViewPagerContent();

				}
			});
			btn = (Button) vList.get(0).findViewById(R.id.btn_copy_log);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Util.copyLog();
				}
			});

			btn = (Button) vList.get(0).findViewById(R.id.btn_del_log);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Util.delLog();
				}
			});

			// Reprint of all placed lines. It refuses when none are placed; otherwise it asks for
			// confirmation and then adds one print command of class some2 that carries every
			// status 1 line of the order.
			btn = (Button) vList.get(0).findViewById(R.id.btn_buda);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					int i = 0;
					synchronized (Util.orderItemList) {
						for (OrderItemEx e : Util.orderItemList) {
							if (e.getOrderId().equals(currentOrderId)) {
								switch (e.getItemStatus()) {
								case 0:
									break;
								case 1:
									i++;
									break;
								case 2:
									break;
								case 3:
									break;
								case 4:
									break;
								}
							}
						}
					}
					if (i == 0) {
						Toast.makeText(getApplicationContext(), "没有下单菜品",
								Toast.LENGTH_SHORT).show();
						return;
					}
					Builder b = new Builder(OrderActivity.this);
					b.setTitle("确定补打全部下单菜品吗？");
					b.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The lines are collected again when the user confirms,
									// because the shared list may have changed while the dialog
									// was open.
									ArrayList<OrderItemEx> list = new ArrayList<OrderItemEx>();
									synchronized (Util.orderItemList) {
										for (OrderItemEx e : Util.orderItemList) {
											if (e.getOrderId().equals(
													currentOrderId)) {
												if (e.getItemStatus() == 1) {
													list.add(e);
												}
											}
										}
									}

									// 打菜单
									Command cx = new Command();
									cx.setTime(System.currentTimeMillis());
									cx.setType("print");
									cx.setId(currentOrderId);
									cx.setClas("some2");
									cx.setObj("123");
									try {
										cx.setContent(Util.om.writeValueAsString(list));
									} catch (JsonProcessingException e) {
										e.printStackTrace();
									}
									Util.addCommand(cx);
								}
							});
					b.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					b.show();
				}
			});

			// 预结按钮
			((Button) vList.get(1).findViewById(R.id.btn_prepay))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Counts placed (1) and served (2) lines. Checkout opens only if at
							// least one exists, with fromTab 22 and request code 2000. Selected
							// lines (0) and returned lines (3, 4) do not count.
							int payTotal = 0;
							int unpayTotal = 0;
							synchronized (Util.orderItemList) {
								for (OrderItemEx e : Util.orderItemList) {
									if (e.getOrderId().equals(currentOrderId)) {
										switch (e.getItemStatus()) {
										case 0:
											break;
										case 1:
											unpayTotal++;
											break;
										case 2:
											payTotal++;
											break;
										case 3:
											break;
										case 4:
											break;
										}
									}
								}
							}

							if (payTotal + unpayTotal == 0) {
								Toast.makeText(getApplicationContext(),
										"没有菜品上桌，无法预结", Toast.LENGTH_SHORT)
										.show();
								return;
							}
							Intent intent = new Intent();
							intent.setClass(OrderActivity.this,
									CheckOutActivity.class);
							intent.putExtra("orderid", currentOrderId);
							intent.putExtra("fromTab", 22);
							startActivityForResult(intent, 2000);
						}
					});

			// 结单按钮
			OnClickListener l = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the same count and the same rule as the prepay button, but passes
					// fromTab 2. One listener instance serves the checkout buttons on both vp
					// pages.
					int payTotal = 0;
					int unpayTotal = 0;
					synchronized (Util.orderItemList) {
						for (OrderItemEx e : Util.orderItemList) {
							if (e.getOrderId().equals(currentOrderId)) {
								switch (e.getItemStatus()) {
								case 0:
									break;
								case 1:
									unpayTotal++;
									break;
								case 2:
									payTotal++;
									break;
								case 3:
									break;
								case 4:
									break;
								}
							}
						}
					}
					if (payTotal + unpayTotal == 0) {
						Toast.makeText(getApplicationContext(), "没有菜品上桌，无法结单",
								Toast.LENGTH_SHORT).show();
						return;
					}
					Intent intent = new Intent();
					intent.setClass(OrderActivity.this, CheckOutActivity.class);
					intent.putExtra("orderid", currentOrderId);
					intent.putExtra("fromTab", 2);
					startActivityForResult(intent, 2000);
				}
			};
			((Button) vList.get(1).findViewById(R.id.btn_checkout))
					.setOnClickListener(l);
			((Button) vList.get(0).findViewById(R.id.btn_checkout))
					.setOnClickListener(l);
		}

		// 等待loading
		waitingDialog = new ProgressDialog(this);
		// The dialog cannot be cancelled, so nothing on the screen can be touched while data
		// loads. Only the refreshUI branch of the handler shows or dismisses it.
		waitingDialog.setTitle("请稍候");
		waitingDialog.setMessage("正在更新点菜单...");
		waitingDialog.setIndeterminate(true);
		waitingDialog.setCancelable(false);
	}

	/**
	 * Rebuilds lists, footers, totals, tab captions and the remark from the shared lists. It
	 * returns at once until both orderListFlag and orderItemListFlag are set. It is called by
	 * refreshUI every two seconds, after each local edit, and on return from the remark search.
	 */
	private void initViewPagerContent() {
		if (!Util.orderListFlag || !Util.orderItemListFlag) {
			return;
		}

		// 更新header右侧table显示
		tvHeaderRight.setText(Util.getOrderCodeStringWithOrderId(currentOrderId) + "-点菜单");

		// 判断这个订单还存在吗

		boolean exist = false;
		// If the order is found with a state other than 0, a toast appears and the screen closes.
		// finish() does not end this method, so the rest of this pass still runs.
		synchronized (Util.orderList) {
			for (OrderEx o : Util.orderList) {
				if (o.getSeqId().equals(currentOrderId)) {
					if (o.getOrderState() != 0) {
						Toast.makeText(this, "本单状态已改变", Toast.LENGTH_SHORT).show();
						finish();
						exist = true;
						break;
					}
					exist = true;
				}
			}
		}
		// The order is not among the loaded orders, so the screen closes.
		if (!exist) {
			if (Util.orderItemListFlag && Util.orderListFlag) {
				finish();
			}
		}
		// Util.checkTotal supplies the discount and fee figures. When it returns null, nothing
		// below runs, so the lists and captions keep their previous content.
		OrderPriceMsg priceMsg = Util.checkTotal(currentOrderId, true, null);
		if (priceMsg == null) {
			return;
		}
		boolean youhuiIsManjian = priceMsg.isYouhuiIsManjian();
		boolean getManjian = priceMsg.isGetManjian();
		double normalPartTotal = priceMsg.getNormalPartTotal();
		double youhuiPartTotal = priceMsg.getYouhuiPartTotal();
		double canhefei = priceMsg.getCanhefei();

		// haveYouhui becomes false for a full-reduction discount with jian 0, or for a percentage
		// discount of exactly 100. It is read only when an adapter is first created, so later
		// changes never reach adapters that already exist.
		boolean haveYouhui = true;
		if (youhuiIsManjian) {
			if (priceMsg.getJian() == 0.0) {
				haveYouhui = false;
			}
		} else {
			if (priceMsg.getZhekou() == 100.0) {
				haveYouhui = false;
			}
		}

		// The lists are created once and then cleared in place, because the adapters hold
		// references to these same objects.
		if (dataList1 == null) {
			dataList1 = new ArrayList<HashMap<String, String>>();
		}
		if (dataList2 == null) {
			dataList2 = new ArrayList<HashMap<String, String>>();
		}
		if (dataList3 == null) {
			dataList3 = new ArrayList<HashMap<String, String>>();
		}
		dataList1.clear();
		dataList2.clear();
		dataList3.clear();
		System.out.println("initViewPagerContent");
		double total0 = 0;
		double total1 = 0;
		int selected = 0;
		int doing = 0;
		int done = 0;
		// 已下单（状态1到4）的菜品数
		int placed = 0;
		// Sorts each line of this order by status. Status 0 goes to dataList1, statuses 1 and 3 to
		// dataList2, and statuses 2 and 4 to dataList3. total0 sums price × amount over status 0;
		// total1 sums it over statuses 0 to 2. Statuses 3 and 4 add to neither total. The row
		// dialogs and the adapter read the map keys back.
		for (OrderItemEx o : Util.orderItemList) {
			if (o.getOrderId().equals(currentOrderId)) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("itemName", o.getItemName());
				map.put("price", "" + o.getPrice());
				map.put("amount", "" + o.getAmount());
				map.put("itemStatus", "" + o.getItemStatus());
				map.put("seqId", o.getSeqId());
				map.put("remark", o.getItemRemark());
				map.put("cookingTime", "" + o.getCookingTime());
				switch (o.getItemStatus()) {
				case 0:
					dataList1.add(map);
					selected++;
					total0 += o.getPrice() * o.getAmount();
					total1 += o.getPrice() * o.getAmount();
					break;
				case 1:
					dataList2.add(map);
					doing++;
					total1 += o.getPrice() * o.getAmount();
					placed++;
					break;
				case 2:
					done++;
					dataList3.add(map);
					total1 += o.getPrice() * o.getAmount();
					placed++;
					break;
				case 3:
					dataList2.add(map);
					placed++;
					break;
				case 4:
					dataList3.add(map);
					placed++;
					break;
				}
			}
		}

		// The direct-checkout button replaces the normal button row only when half-auto pay is
		// available and this order has no placed lines yet.
		View lineJiedan = vList2.get(0).findViewById(R.id.line_jiedan);
		View lineView1 = vList2.get(0).findViewById(R.id.line_view_1);
		Button btnJiedan = (Button) vList2.get(0).findViewById(R.id.btn_jiedan);
		View orderBtnView1 = vList2.get(0).findViewById(R.id.order_btn_view_1);

		// 选菜页底部按钮显示状态，处理直接结单
		if (Util.getInStoreWaiterHalfAutoPayAvailable() && placed == 0) {
			lineJiedan.setVisibility(View.VISIBLE);
			btnJiedan.setVisibility(View.VISIBLE);
			lineView1.setVisibility(View.GONE);
			orderBtnView1.setVisibility(View.GONE);
		} else {
			lineJiedan.setVisibility(View.GONE);
			btnJiedan.setVisibility(View.GONE);
			lineView1.setVisibility(View.VISIBLE);
			orderBtnView1.setVisibility(View.VISIBLE);
		}

		// 更新底部按钮显示
		for (View v : vList) {
			// The button reads 加菜 when the order has any selected, placed or served line, and 点菜
			// otherwise. Returned lines are not counted.
			Button b = (Button) v.findViewById(R.id.btn_to_menu);
			if (selected + doing + done > 0) {
				b.setText("加菜");
			} else {
				b.setText("点菜");
			}
		}
		for (View v : vList2) {
			Button b = (Button) v.findViewById(R.id.btn_to_menu);
			if (selected + doing + done > 0) {
				b.setText("加菜");
			} else {
				b.setText("点菜");
			}
		}
		// Runs on the first pass only: it creates adapter1, attaches the footer and installs the
		// row dialog. Later passes just notify the adapter.
		if (adapter1 == null) {
			adapter1 = new OrderListViewAdapter(dataList1, this, this,
					haveYouhui);

			ListView lv = (ListView) vList2.get(0).findViewById(R.id.lv);
			String tableName = priceMsg.getTableName();

			LayoutInflater inflater = LayoutInflater.from(this);
			viewFooter1 = inflater.inflate(R.layout.order_list_footer, null);
			// For 外卖, 自提 and 堂食 orders, tapping the footer opens SearchRemarkActivity with request
			// code 3000; a 3001 result triggers a redraw. For other orders the footer absorbs taps
			// and does nothing.
			if (tableName.equals("外卖") || tableName.equals("自提")
					|| tableName.equals("堂食")) {
				viewFooter1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.setClass(OrderActivity.this,
								SearchRemarkActivity.class);
						intent.putExtra("orderid", currentOrderId);
						startActivityForResult(intent, 3000);
					}
				});
			} else {
				viewFooter1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
					}
				});
			}
			// The footer is added before setAdapter, which older Android versions require for
			// ListView footers.
			lv.addFooterView(viewFooter1);
			lv.setAdapter(adapter1);
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						final int position, long arg3) {
					// Row dialog for a selected line. 单品下单 places all or part of the line, 确定
					// saves the amount and remark or deletes the line, and 取消 only hides the
					// keyboard.
					Builder builder = new Builder(OrderActivity.this);
					builder.setTitle(dataList1.get(position).get("itemName"));
					View ev = View.inflate(OrderActivity.this,
							R.layout.dialog_order1, null);
					final EditText etRemark = (EditText) ev
							.findViewById(R.id.et_remark);
					final EditText etAmount = (EditText) ev
							.findViewById(R.id.et_amount);
					etRemark.setText(dataList1.get(position).get("remark"));
					etAmount.setText(dataList1.get(position).get("amount"));
					builder.setNeutralButton("单品下单",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Finds the line by seqId. The loop has no break, so if
									// several lines share the id, the last one wins.
									OrderItemEx oe = null;
									for (OrderItemEx e : Util.orderItemList) {
										if (e.getSeqId().equals(
												dataList1.get(position).get(
														"seqId"))) {
											oe = e;
										}
									}

									// Empty input counts as 0. The amount to place must satisfy 0
									// < d ≤ current amount; otherwise a toast appears and nothing
									// changes.
									String amount = etAmount.getText()
											.toString();
									if (amount.equals("")) {
										amount = "0";
									}

									double d = Double.parseDouble(amount);
									if (d <= 0
											|| d > Double
													.parseDouble(dataList1.get(
															position).get(
															"amount"))) {
										Toast.makeText(OrderActivity.this,
												"无效数字", Toast.LENGTH_LONG)
												.show();
										return;
									}

									// Placing the whole amount sets this line to status 1 and adds
									// an update. A print command for this line follows only when
									// order printing is enabled.
									if (d == Double.parseDouble(dataList1.get(
											position).get("amount"))) {
										oe.setItemRemark(etRemark.getText()
												.toString());
										oe.setItemStatus(1);

										Command c = new Command();
										c.setTime(System.currentTimeMillis());
										c.setType("update");
										c.setId(oe.getSeqId());
										c.setClas("orderitem");
										Util.addCommand(c);

										// 依据单品打印选项，决定是否打印
										if (Util.getInStoreWaiterOrderPrintAvailable()) {
											ArrayList<OrderItemEx> list = new ArrayList<OrderItemEx>();
											list.add(oe);

											Command cx = new Command();
											cx.setTime(System.currentTimeMillis());
											cx.setType("print");
											cx.setId(currentOrderId);
											cx.setClas("some2");
											try {
												cx.setContent(Util.om.writeValueAsString(list));
											} catch (JsonProcessingException e) {
												e.printStackTrace();
											}
											Util.addCommand(cx);
										}

										Util.lunxunRun();
										initViewPagerContent();
									} else {
										// Placing part of a line splits it. A new status 0 line
										// keeps the remainder, and the original keeps d and
										// becomes status 1. For example, with amount 3 and input
										// 1, a new line of 2 stays selected and the original line
										// of 1 is placed. The new line gets a time-based seqId,
										// and its add command comes before the original's update.
										oe.setItemRemark(etRemark.getText()
												.toString());

										OrderItemEx oe2 = new OrderItemEx();
										oe2.setAmount(Double
												.parseDouble(dataList1.get(
														position).get("amount"))
												- d);
										oe2.setCategoryName(oe
												.getCategoryName());
										oe2.setCookingTime(oe.getCookingTime());
										oe2.setItemId(oe.getItemId());
										oe2.setItemName(oe.getItemName());
										oe2.setItemRemark(oe.getItemRemark());
										oe2.setItemStatus(0);
										oe2.setOrderId(oe.getOrderId());
										oe2.setPrice(oe.getPrice());
										oe2.setUnitName(oe.getUnitName());
										oe2.setSeqId("" + System.currentTimeMillis());
										Util.orderItemList.add(oe2);

										Command c2 = new Command();
										c2.setTime(System.currentTimeMillis());
										c2.setType("add");
										c2.setId(oe2.getSeqId());
										c2.setClas("orderitem");
										Util.addCommand(c2);

										oe.setAmount(d);
										oe.setItemStatus(1);

										Command c = new Command();
										c.setTime(System.currentTimeMillis());
										c.setType("update");
										c.setId(oe.getSeqId());
										c.setClas("orderitem");
										Util.addCommand(c);

										// 依据单品打印选项，决定是否打印
										if (Util.getInStoreWaiterOrderPrintAvailable()) {
											ArrayList<OrderItemEx> list = new ArrayList<OrderItemEx>();
											list.add(oe);

											Command cx = new Command();
											cx.setTime(System.currentTimeMillis());
											cx.setType("print");
											cx.setId(currentOrderId);
											cx.setClas("some2");
											try {
												cx.setContent(Util.om.writeValueAsString(list));
											} catch (JsonProcessingException e) {
												e.printStackTrace();
											}
											Util.addCommand(cx);
										}
										Util.lunxunRun();
										initViewPagerContent();
									}
									Util.hideSoftKeyboard(etRemark);
									Util.hideSoftKeyboard(etAmount);
								}
							});
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Confirm path: input 0 or empty removes the line from
									// Util.orderItemList and adds a delete command. Any other
									// value replaces the line's amount and remark and adds an
									// update.
									OrderItemEx oe = null;
									for (OrderItemEx e : Util.orderItemList) {
										if (e.getSeqId().equals(
												dataList1.get(position).get(
														"seqId"))) {
											oe = e;
										}
									}
									String amount = etAmount.getText()
											.toString();
									if (amount.equals("")) {
										amount = "0";
									}
									double d = Double.parseDouble(amount);
									if (d == 0) {
										Util.orderItemList.remove(oe);

										Command c = new Command();
										c.setTime(System.currentTimeMillis());
										c.setType("delete");
										c.setId(oe.getSeqId());
										c.setClas("orderitem");
										Util.addCommand(c);

										Util.lunxunRun();
										initViewPagerContent();
										Util.hideSoftKeyboard(etRemark);
										Util.hideSoftKeyboard(etAmount);
										return;
									}

									oe.setItemRemark(etRemark.getText()
											.toString());
									oe.setAmount(d);

									Command c = new Command();
									c.setTime(System.currentTimeMillis());
									c.setType("update");
									c.setId(oe.getSeqId());
									c.setClas("orderitem");
									Util.addCommand(c);

									Util.lunxunRun();
									initViewPagerContent();
									Util.hideSoftKeyboard(etRemark);
									Util.hideSoftKeyboard(etAmount);
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Util.hideSoftKeyboard(etRemark);
									Util.hideSoftKeyboard(etAmount);
								}
							});
					builder.setView(ev);
					AlertDialog ad = builder.create();
					// The keyboard is opened in onShow, once the dialog window exists.
					ad.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface arg0) {
							Util.showSoftKeyboard(etRemark);
						}
					});
					ad.show();

					etRemark.requestFocus();
				}
			});
		}
		adapter1.notifyDataSetChanged();

		// viewFooter1 is set only when adapter1 is created, so from that pass on the footer text
		// is refreshed every time.
		if (viewFooter1 != null) {
			TextView tvFooter0 = (TextView) viewFooter1
					.findViewById(R.id.tv_order_footer);
			TextView tvFooter1 = (TextView) viewFooter1
					.findViewById(R.id.tv_order_footer_2);
			TextView tvFooter2 = (TextView) viewFooter1
					.findViewById(R.id.tv_order_footer_right_angle);
			tvFooter2.setTypeface(Util.getFont());

			OrderEx o = priceMsg.getOrder();
			String tableName = priceMsg.getTableName();

			int selectedCount = 0;// 统计选好菜品数
			for (OrderItemEx e : Util.orderItemList) {
				if (e.getOrderId().equals(currentOrderId)) {
					switch (e.getItemStatus()) {
					case 0:
						selectedCount++;
						break;
					case 1:
						break;
					case 2:
						break;
					case 3:
						break;
					case 4:
						break;
					}
				}
			}

			// For takeaway-type orders the footer shows the time, the address (takeaway only) and
			// the contact, read from the ExRemark stored in the order's remark. With no selected
			// lines, a 400 px top padding pushes the footer down the empty list.
			if (tableName.equals("外卖") || tableName.equals("自提")
					|| tableName.equals("堂食")) {
				if (selectedCount == 0) {
					viewFooter1.setPadding(0, 400, 0, 0);
				} else {
					viewFooter1.setPadding(0, 0, 0, 0);
				}

				SimpleDateFormat df = new SimpleDateFormat("MM/dd HH:mm",
						Locale.CHINA);
				ExRemark exRemark = new ExRemark();
				try {
					// If parsing fails, the default ExRemark is kept. A time of 0 is shown as 尽快;
					// any other time is formatted as MM/dd HH:mm.
					exRemark = Util.om.readValue(o.getRemark(), ExRemark.class);
				} catch (IOException e) {
					e.printStackTrace();
				}
				String time = "";
				if (exRemark.getTime() == 0) {
					time = "尽快";
				} else {
					time = df.format(new Date(exRemark.getTime()));
				}
				if (tableName.equals("外卖")) {
					tvFooter0.setText("\n希望送到时间:" + time + "\n\n");
				} else {
					tvFooter0.setText("\n预计到店时间:" + time + "\n\n");
				}
				if (tableName.equals("外卖")) {
					tvFooter0.append("地址:" + exRemark.getAddress() + "\n");
				}
				tvFooter0.append("联系人:" + exRemark.getName() + "    手机:"
						+ exRemark.getPhone() + "\n");
				tvFooter2.setVisibility(View.VISIBLE);
			} else {
				tvFooter2.setVisibility(View.GONE);
				viewFooter1.setPadding(0, 0, 0, 0);

				tvFooter0.setTextColor(Color.parseColor("#999999"));
				if (selectedCount == 0) {
					// With no selected lines a usage hint is shown. Its text depends on whether
					// vp2 is visible; otherwise a short editing tip is shown.
					if (vp2.getVisibility() == View.GONE) {
						tvFooter0.setText("使用说明：");
						tvFooter0.append("\n  1.底部命令");
						tvFooter0.append("\n    点菜：显示菜谱选菜");
						tvFooter0.append("\n    备注：填写整单备注");
						tvFooter0.append("\n    下单：将本页选好菜品下单");
						tvFooter0.append("\n  2.左右滑动");
						tvFooter0.append("\n    选好：显示选好菜品");
						tvFooter0.append("\n    下单：显示已经下单菜品");
						tvFooter0.append("\n    上桌：显示已经上桌菜品");
					} else {
						tvFooter0.setText("使用说明：");
						tvFooter0.append("\n    底部命令");
						tvFooter0.append("\n    点菜：显示菜谱选菜");
						tvFooter0.append("\n    备注：填写整单备注");
						tvFooter0.append("\n    下单：只下单不结单");
						tvFooter0.append("\n    结单：同时下单结单");
					}
				} else {
					tvFooter0.setText("小提示：修改数量（0为删除）、单品备注、单品下单，请点击对应菜品");
				}
			}

			if (fromAct != null && fromAct.equals("table")) {
				tvFooter0.append("\n\n    右上“┇”可以为客人换台");
			}

			// The price summary is built only while vp2 is visible. Notes are collected in
			// youhuiName and joined with "/", and the trailing slash is removed. For example,
			// notes 抹零1元 and 餐盒费2元 give 注：抹零1元/餐盒费2元. The whole text is blanked when realTotal is
			// not above 0.
			if (vp2.getVisibility() == View.VISIBLE) {
				ArrayList<String> youhuiName = new ArrayList<String>();
				// 合计 is normalPartTotal plus youhuiPartTotal. 应付, appended below, is
				// priceMsg.getRealTotal().
				String tongji = "合计：" + Util.fixNumberToString(normalPartTotal + youhuiPartTotal)
						+ "元";
				if (youhuiIsManjian) {
					if (getManjian) {
						if (priceMsg.getJian() != 0) {
							tongji += "（满减菜品" + youhuiPartTotal + "元）";
							youhuiName.add("满" + priceMsg.getMan() + "减"
									+ priceMsg.getJian());
						}
					}
				} else {
					if (priceMsg.getZhekou() != 100) {
						tongji += "（折扣菜品" + youhuiPartTotal + "元）";
						youhuiName.add("折扣" + priceMsg.getZhekou() + "%");
					}
				}
				if (priceMsg.getMoling() != 0) {
					youhuiName.add("抹零"
							+ Util.fixNumberToString(priceMsg.getMoling())
							+ "元");
				}
				if (o.getDiscount() != 0) {
					youhuiName.add("减免"
							+ Util.fixNumberToString(o.getDiscount()) + "元");
				}
				if (canhefei != 0) {
					youhuiName.add("餐盒费" + Util.fixNumberToString(canhefei)
							+ "元");
				}
				if (priceMsg.getDeliverFee() > 0) {
					youhuiName.add("送餐费"
							+ Util.fixNumberToString(priceMsg.getDeliverFee())
							+ "元");
				}
				if (youhuiName.size() > 0) {
					tongji += "\n    注：";
					for (String s : youhuiName) {
						tongji += s;
						tongji += "/";
					}
					tongji = tongji.substring(0, tongji.length() - 1);
				}
				tongji += "\n应付：" + Util.fixNumberToString(priceMsg.getRealTotal())
						+ "元";

				if (priceMsg.getRealTotal() > 0) {
					tvFooter1.setText(tongji);
				} else {
					tvFooter1.setText("");
				}
			} else {
				tvFooter1.setText("");
			}
		}

		if (vList.size() > 1) {
			// Created once, like adapter1, on the placed page vList.get(0). Its footer absorbs
			// taps and does nothing.
			if (adapter2 == null) {
				adapter2 = new OrderListViewAdapter(dataList2, this, this,
						haveYouhui);
				ListView lv = (ListView) vList.get(0).findViewById(R.id.lv);

				LayoutInflater inflater = LayoutInflater.from(this);
				viewFooter2 = inflater
						.inflate(R.layout.order_list_footer, null);
				viewFooter2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
					}
				});
				lv.addFooterView(viewFooter2);
				lv.setAdapter(adapter2);
				lv.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							final int position, long arg3) {
						Util.showToast(
								getApplicationContext(),
								dataList2.get(position).get("itemName"),
								Toast.LENGTH_LONG);

						// Returned lines (status 3) share this list with placed lines but only get
						// the toast. The dialog opens only for other lines.
						boolean isReturned = false;
						for (OrderItemEx e : Util.orderItemList) {
							if (e.getSeqId().equals(
									dataList2.get(position).get("seqId"))) {
								if (e.getItemStatus() == 3
										|| e.getItemStatus() == 4) {
									isReturned = true;
									break;
								}
							}
						}
						if (isReturned) {
							return;
						}

						Builder builder = new Builder(OrderActivity.this);
						builder.setTitle(dataList2.get(position).get("itemName"));
						// The field starts empty and shows the current amount as a hint, so
						// leaving it empty means the whole line.
						final EditText et = new EditText(OrderActivity.this);
						et.setHint(Util.fixNumberToString(Double
								.parseDouble(dataList2.get(position).get(
										"amount"))));
						et.setInputType(InputType.TYPE_CLASS_NUMBER
								| InputType.TYPE_NUMBER_FLAG_DECIMAL);
						et.setSelectAllOnFocus(true);
						builder.setView(et);
						builder.setPositiveButton("上桌",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Util.hideSoftKeyboard(et);

										// Serve: empty input sets the whole line to status 2 and
										// returns at once, skipping the redraw and Util.lunxunRun
										// below; the next timer refresh redraws. Otherwise the
										// input must satisfy 0 < temp ≤ amount.
										for (OrderItemEx e : Util.orderItemList) {
											if (e.getSeqId().equals(
													dataList2.get(position)
															.get("seqId"))) {

												if (et.getText().toString()
														.equals("")) {
													e.setItemStatus(2);

													Command c = new Command();
													c.setTime(System
															.currentTimeMillis());
													c.setType("update");
													c.setId(e.getSeqId());
													c.setClas("orderitem");
													Util.addCommand(c);
													return;
												}

												double temp = Double
														.parseDouble(et
																.getText()
																.toString());
												if (temp <= 0
														|| temp > e.getAmount()) {
													Toast.makeText(
															getApplicationContext(),
															"无效数字",
															Toast.LENGTH_SHORT)
															.show();
													break;
												}

												// Serving part of a line splits it. A new status 2
												// line holds temp, and the original keeps the rest.
												// For example, amount 5 with input 2 gives a served
												// line of 2 and a placed line of 3. The add command
												// comes before the original's update.
												if (e.getAmount() == temp) {
													e.setItemStatus(2);

													Command c = new Command();
													c.setTime(System
															.currentTimeMillis());
													c.setType("update");
													c.setId(e.getSeqId());
													c.setClas("orderitem");
													Util.addCommand(c);
												} else {
													OrderItemEx oe = new OrderItemEx();
													oe.setAmount(temp);
													oe.setCategoryName(e
															.getCategoryName());
													oe.setCookingTime(e
															.getCookingTime());
													oe.setItemId(e.getItemId());
													oe.setItemName(e
															.getItemName());
													oe.setItemRemark(e
															.getItemRemark());
													oe.setItemStatus(2);
													oe.setOrderId(e.getOrderId());
													oe.setPrice(e.getPrice());
													oe.setUnitName(e
															.getUnitName());
													oe.setSeqId("" + System.currentTimeMillis());
													Util.orderItemList.add(oe);

													Command c = new Command();
													c.setTime(System
															.currentTimeMillis());
													c.setType("add");
													c.setId(oe.getSeqId());
													c.setClas("orderitem");
													Util.addCommand(c);

													e.setAmount(e.getAmount()
															- temp);

													Command c2 = new Command();
													c2.setTime(System
															.currentTimeMillis());
													c2.setType("update");
													c2.setId(e.getSeqId());
													c2.setClas("orderitem");
													Util.addCommand(c2);
												}
												break;
											}
										}
										initViewPagerContent();
										Util.lunxunRun();
									}
								});
						builder.setNeutralButton("退菜",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Return: the input rules are the same as for serving, but
										// the returned part gets status 3. Each return also adds a
										// single print command with mode 2 for the returned line;
										// on a partial return that is the new line's id.
										Util.hideSoftKeyboard(et);
										for (OrderItemEx e : Util.orderItemList) {
											if (e.getSeqId().equals(
													dataList2.get(position)
															.get("seqId"))) {

												if (et.getText().toString()
														.equals("")) {
													e.setItemStatus(3);

													Command c = new Command();
													c.setTime(System
															.currentTimeMillis());
													c.setType("update");
													c.setId(e.getSeqId());
													c.setClas("orderitem");
													Util.addCommand(c);
													
													Command cx = new Command();
													cx.setTime(System
															.currentTimeMillis());
													cx.setType("print");
													cx.setId(e.getSeqId());
													cx.setClas("single");
													HashMap<String, String> map = new HashMap<String, String>();
													map.put("mode", "2");
													cx.setMap(map);
													Util.addCommand(cx);
													return;
												}

												double temp = Double
														.parseDouble(et
																.getText()
																.toString());
												if (temp <= 0
														|| temp > e.getAmount()) {
													Toast.makeText(
															getApplicationContext(),
															"非法数字",
															Toast.LENGTH_SHORT)
															.show();
													break;
												}

												if (e.getAmount() == temp) {
													e.setItemStatus(3);

													Command c = new Command();
													c.setTime(System
															.currentTimeMillis());
													c.setType("update");
													c.setId(e.getSeqId());
													c.setClas("orderitem");
													Util.addCommand(c);
													
													Command cx = new Command();
													cx.setTime(System
															.currentTimeMillis());
													cx.setType("print");
													cx.setId(e.getSeqId());
													cx.setClas("single");
													HashMap<String, String> map = new HashMap<String, String>();
													map.put("mode", "2");
													cx.setMap(map);
													Util.addCommand(cx);
												} else {
													// The id is kept in a local variable so the add and
													// print commands name the same new line.
													String newSeqId = ""
															+ System.currentTimeMillis();
													OrderItemEx oe = new OrderItemEx();
													oe.setAmount(temp);
													oe.setCategoryName(e
															.getCategoryName());
													oe.setCookingTime(e
															.getCookingTime());
													oe.setItemId(e.getItemId());
													oe.setItemName(e
															.getItemName());
													oe.setItemRemark(e
															.getItemRemark());
													oe.setItemStatus(3);
													oe.setOrderId(e.getOrderId());
													oe.setPrice(e.getPrice());
													oe.setUnitName(e
															.getUnitName());
													oe.setSeqId(newSeqId);
													Util.orderItemList.add(oe);

													Command c = new Command();
													c.setTime(System
															.currentTimeMillis());
													c.setType("add");
													c.setId(oe.getSeqId());
													c.setClas("orderitem");
													Util.addCommand(c);

													Command cx = new Command();
													cx.setTime(System
															.currentTimeMillis());
													cx.setType("print");
													cx.setId(newSeqId);
													cx.setClas("single");
													HashMap<String, String> map = new HashMap<String, String>();
													map.put("mode", "2");
													cx.setMap(map);
													Util.addCommand(cx);

													e.setAmount(e.getAmount()
															- temp);

													Command c2 = new Command();
													c2.setTime(System
															.currentTimeMillis());
													c2.setType("update");
													c2.setId(e.getSeqId());
													c2.setClas("orderitem");
													Util.addCommand(c2);
												}

												break;
											}
										}
										initViewPagerContent();
										Util.lunxunRun();
									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Util.hideSoftKeyboard(et);
									}
								});
						// The dialog cannot be cancelled, so it closes only through its buttons;
						// each of them hides the keyboard.
						builder.setCancelable(false);
						AlertDialog ad = builder.create();
						ad.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface arg0) {
								// The EditText has layout params only after the dialog is shown,
								// so the side margins of 20 × Util.getDP() are applied in onShow.
								MarginLayoutParams p = (MarginLayoutParams) et
										.getLayoutParams();
								p.setMargins(20 * Util.getDP(), 0,
										20 * Util.getDP(), 0);
								et.setLayoutParams(p);

								Util.showSoftKeyboard(et);
							}
						});
						ad.show();
					}
				});
			}
			adapter2.notifyDataSetChanged();

			if (viewFooter2 != null) {
				TextView tvFooter0 = (TextView) viewFooter2
						.findViewById(R.id.tv_order_footer);
				TextView tvFooter2 = (TextView) viewFooter2
						.findViewById(R.id.tv_order_footer_right_angle);
				tvFooter2.setTypeface(Util.getFont());
				tvFooter2.setVisibility(View.GONE);

				viewFooter2.setPadding(0, 0, 0, 0);

				tvFooter0.setTextColor(Color.parseColor("#999999"));
				// The hint text changes once at least one status 1 line exists.
				if (doing == 0) {
					tvFooter0.setText("小提示：这里显示已下单菜品");
				} else {
					tvFooter0.setText("小提示：单品上桌/退菜请点击对应菜品");
				}
			}

			// Created once on the served page vList.get(1). Its footer absorbs taps and does
			// nothing.
			if (adapter3 == null) {
				adapter3 = new OrderListViewAdapter(dataList3, this, this,
						haveYouhui);
				ListView lv = (ListView) vList.get(1).findViewById(R.id.lv);

				LayoutInflater inflater = LayoutInflater.from(this);
				viewFooter3 = inflater
						.inflate(R.layout.order_list_footer, null);
				viewFooter3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
					}
				});
				lv.addFooterView(viewFooter3);
				lv.setAdapter(adapter3);
				lv.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							final int position, long arg3) {
						Util.showToast(
								getApplicationContext(),
								dataList3.get(position).get("itemName"),
								Toast.LENGTH_LONG);

						// Lines already returned from the served page (status 4) get only the
						// toast.
						boolean isReturned = false;
						for (OrderItemEx e : Util.orderItemList) {
							if (e.getSeqId().equals(
									dataList3.get(position).get("seqId"))) {
								if (e.getItemStatus() == 3
										|| e.getItemStatus() == 4) {
									isReturned = true;
									break;
								}
							}
						}
						if (isReturned) {
							return;
						}

						final EditText et = new EditText(OrderActivity.this);
						et.setHint(Util.fixNumberToString(Double
								.parseDouble(dataList3.get(position).get(
										"amount"))));
						et.setInputType(InputType.TYPE_CLASS_NUMBER
								| InputType.TYPE_NUMBER_FLAG_DECIMAL);
						et.setSelectAllOnFocus(true);
						Builder builder = new Builder(OrderActivity.this);
						builder.setTitle(dataList3.get(position).get("itemName"));
						builder.setView(et);

						builder.setPositiveButton("退菜",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// Return from the served page: the rules are the same as
										// on the placed page, but the status is 4. Empty input
										// returns the whole line and skips the redraw.
										for (OrderItemEx e : Util.orderItemList) {
											if (e.getSeqId().equals(
													dataList3.get(position)
															.get("seqId"))) {

												if (et.getText().toString()
														.equals("")) {
													e.setItemStatus(4);

													Command c = new Command();
													c.setTime(System
															.currentTimeMillis());
													c.setType("update");
													c.setId(e.getSeqId());
													c.setClas("orderitem");
													Util.addCommand(c);
													
													
													Command cx = new Command();
													cx.setTime(System
															.currentTimeMillis());
													cx.setType("print");
													cx.setId(e.getSeqId());
													cx.setClas("single");
													HashMap<String, String> map = new HashMap<String, String>();
													map.put("mode", "2");
													cx.setMap(map);
													Util.addCommand(cx);
													return;
												}

												double temp = Double
														.parseDouble(et
																.getText()
																.toString());
												if (temp <= 0
														|| temp > e.getAmount()) {
													Toast.makeText(
															getApplicationContext(),
															"非法数字",
															Toast.LENGTH_SHORT)
															.show();
													break;
												}
												if (e.getAmount() == temp) {
													e.setItemStatus(4);

													Command c = new Command();
													c.setTime(System
															.currentTimeMillis());
													c.setType("update");
													c.setId(e.getSeqId());
													c.setClas("orderitem");
													Util.addCommand(c);
													
													
													Command cx = new Command();
													cx.setTime(System
															.currentTimeMillis());
													cx.setType("print");
													cx.setId(e.getSeqId());
													cx.setClas("single");
													HashMap<String, String> map = new HashMap<String, String>();
													map.put("mode", "2");
													cx.setMap(map);
													Util.addCommand(cx);
												} else {
													String newSeqId = ""
															+ System.currentTimeMillis();
													OrderItemEx oe = new OrderItemEx();
													oe.setAmount(temp);
													oe.setCategoryName(e
															.getCategoryName());
													oe.setCookingTime(e
															.getCookingTime());
													oe.setItemId(e.getItemId());
													oe.setItemName(e
															.getItemName());
													oe.setItemRemark(e
															.getItemRemark());
													oe.setItemStatus(4);
													oe.setOrderId(e.getOrderId());
													oe.setPrice(e.getPrice());
													oe.setUnitName(e
															.getUnitName());
													oe.setSeqId(newSeqId);

													Util.orderItemList.add(oe);

													Command c = new Command();
													c.setTime(System
															.currentTimeMillis());
													c.setType("add");
													c.setId(oe.getSeqId());
													c.setClas("orderitem");
													Util.addCommand(c);

													Command cx = new Command();
													cx.setTime(System
															.currentTimeMillis());
													cx.setType("print");
													cx.setId(newSeqId);
													cx.setClas("single");
													HashMap<String, String> map = new HashMap<String, String>();
													map.put("mode", "2");
													cx.setMap(map);
													Util.addCommand(cx);

													e.setAmount(e.getAmount()
															- temp);

													Command c2 = new Command();
													c2.setTime(System
															.currentTimeMillis());
													c2.setType("update");
													c2.setId(e.getSeqId());
													c2.setClas("orderitem");
													Util.addCommand(c2);
												}

												break;
											}
										}
										initViewPagerContent();
										Util.lunxunRun();
									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						AlertDialog ad = builder.create();
						ad.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface arg0) {
								MarginLayoutParams p = (MarginLayoutParams) et
										.getLayoutParams();
								p.setMargins(20 * Util.getDP(), 0,
										20 * Util.getDP(), 0);
								et.setLayoutParams(p);
							}
						});
						ad.show();
					}
				});
			}
			adapter3.notifyDataSetChanged();

			if (viewFooter3 != null) {
				TextView tvFooter0 = (TextView) viewFooter3
						.findViewById(R.id.tv_order_footer);
				TextView tvFooter2 = (TextView) viewFooter3
						.findViewById(R.id.tv_order_footer_right_angle);
				tvFooter2.setTypeface(Util.getFont());
				tvFooter2.setVisibility(View.GONE);

				viewFooter3.setPadding(0, 0, 0, 0);

				tvFooter0.setTextColor(Color.parseColor("#999999"));
				if (done == 0) {
					tvFooter0.setText("小提示：这里显示已上桌菜品");
				} else {
					tvFooter0.setText("小提示：退菜请点击对应菜品");
				}
			}
		}

		// 有已下单或已上桌菜品时，只计这部分金额
		if(total0 != total1){
			total0 = total1 - total0;
		}
		// Example: selected lines worth 30, placed 20 and served 10 give total0 30 and total1 60,
		// so the result is 60 − 30 = 30. With only selected lines worth 30, both totals are 30 and
		// total0 stays 30.
		double modifyTotal = Util.fixNumber(total0);

		// 更新总金额
		synchronized (Util.orderList) {
			for (OrderEx e : Util.orderList) {
				if (e.getSeqId().equals(currentOrderId)) {
					// The stored order total is rewritten only when it differs from the computed
					// one.
					if (e.getTotal() != modifyTotal) {
						System.out
								.println("========== initViewPagerContent 0 ==== et "
										+ totalErrorTimes);
						// A nonzero total is written at once. A zero total is written only if the
						// mismatch repeats: the pre-increment makes the counter 1, 2, 3, 4, and
						// only 4 > 3 passes. The counter resets after each write.
						if (modifyTotal != 0 || ++totalErrorTimes > 3) {
							totalErrorTimes = 0;
							e.setTotal(modifyTotal);
							System.out
									.println("========== initViewPagerContent 1 ==== et "
											+ totalErrorTimes);
							// No new order update is added when the first command in
							// Util.commandList is already an order update for this order. This
							// stops identical updates from piling up.
							boolean needUpdate = true;
							if (Util.commandList.size() > 0) {
								Command firstCommand = Util.commandList.get(0);
								if (firstCommand.getType().equals("update")
										&& firstCommand.getClas().equals("order")
										&& firstCommand.getId().equals(currentOrderId)) {
									needUpdate = false;
								}
							}
							if (needUpdate) {
								System.out
										.println("========== initViewPagerContent 2 ==== et "
												+ totalErrorTimes);
								Command cx = new Command();
								cx.setTime(System.currentTimeMillis());
								cx.setType("update");
								cx.setId(currentOrderId);
								cx.setClas("order");
								Util.addCommand(cx);
							}
						}
					}
				}
			}
		}

		// 根据数量给tab加描述
		ViewGroup vgp1 = (ViewGroup) tpi.getChildAt(0);
		// Each indicator's first child holds one TextView per tab. The captions get the counts,
		// for example 选好(2), 下单(1), 上桌(3).
		ViewGroup vgp2 = (ViewGroup) tpi2.getChildAt(0);
		((TextView) vgp2.getChildAt(0)).setText("选好(" + selected + ")");
		if (vList.size() > 1) {
			TextView tv1 = (TextView) vgp1.getChildAt(0);
			TextView tv2 = (TextView) vgp1.getChildAt(1);
			tv1.setText("下单(" + doing + ")");
			tv2.setText("上桌(" + done + ")");
			// 针对外卖与自提做特殊处理
			OrderEx thisOrder = null;
			synchronized (Util.orderList) {
				for (OrderEx o : Util.orderList) {
					if (o.getSeqId().equals(currentOrderId)) {
						thisOrder = o;
					}
				}
			}
			// Without a local order record the screen closes here.
			if (thisOrder == null) {
				// 单号在本地不存在时，直接结束
				finish();
				return;
			}
			String tableName = "";
			for (TableEx t : Util.getTableList()) {
				if (t.getSeqId().equals(thisOrder.getTableName())) {
					tableName = t.getTableName();
				}
			}
			// For takeaway the served tab caption becomes 备送, and for pick-up 备取; the count is
			// kept.
			if (tableName.equals("外卖")) {
				tv2.setText("备送(" + done + ")");
			}
			if (tableName.equals("自提")) {
				tv2.setText("备取(" + done + ")");
			}
		}

		// 显示整单备注
		synchronized (Util.orderList) {
			// An empty remark is first replaced by a serialized default ExRemark so it can be
			// parsed. On every page the remark row is hidden when the text is null or empty, and
			// shown with the text otherwise.
			for (OrderEx e : Util.orderList) {
				if (e.getSeqId().equals(currentOrderId)) {
					try {
						if (e.getRemark().equals("")) {
							e.setRemark(Util.om.writeValueAsString(new ExRemark()));
						}
						ExRemark exRemark = Util.om.readValue(e.getRemark(),
								ExRemark.class);
						for (View v : vList) {
							TextView tv = (TextView) v
									.findViewById(R.id.tv_remark);
							LinearLayout llRemark = (LinearLayout) v
									.findViewById(R.id.ll_remark);
							if (exRemark.getRemark() == null
									|| exRemark.getRemark().equals("")) {
								llRemark.setVisibility(View.GONE);
							} else {
								tv.setText(exRemark.getRemark());
								llRemark.setVisibility(View.VISIBLE);
							}
						}
						for (View v : vList2) {
							TextView tv = (TextView) v
									.findViewById(R.id.tv_remark);
							LinearLayout llRemark = (LinearLayout) v
									.findViewById(R.id.ll_remark);
							if (exRemark.getRemark() == null
									|| exRemark.getRemark().equals("")) {
								llRemark.setVisibility(View.GONE);
							} else {
								tv.setText(exRemark.getRemark());
								llRemark.setVisibility(View.VISIBLE);
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Must run before initViewPager and initEvent, which use these fields.
	 */
	private void findEverything() {
		vp = (ViewPager) findViewById(R.id.vp);
		tpi = (TabPageIndicator) findViewById(R.id.vpi);
		vp2 = (ViewPager) findViewById(R.id.vp2);
		tpi2 = (TabPageIndicator) findViewById(R.id.vpi2);
		tvHeaderLeft = (TextView) findViewById(R.id.tv_header_left);
		tvHeaderRight = (TextView) findViewById(R.id.tv_header_right);
		tvHeaderMenu = (TextView) findViewById(R.id.tv_header_menu);
		pbHeader = (ProgressBar) findViewById(R.id.pb_header);
	}

	// listener callback
	@Override
	public void onClick(View v, View clickView, int position, int id,
			final HashMap<String, String> map) {
		// The adapters call this for row sub-views. Only the amount view is handled, and only
		// while currentTab is 0; currentTab follows vp's indicator, not vp2.
		if (id == R.id.view_order_list_amount) {
			if (currentTab != 0) {
				return;
			}
			final EditText et = new EditText(this);
			et.setText(map.get("amount"));
			et.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			et.setSelectAllOnFocus(true);
			Builder builder = new Builder(this);
			builder.setTitle("修改数量(0为删除)").setView(et);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Input 0 or empty deletes the first line with this seqId; the loop
							// breaks right after remove. Any other value sets the amount on every
							// line with that seqId and adds one update each.
							String amount = et.getText().toString();
							if (amount.equals("")) {
								amount = "0";
							}
							if (Double.parseDouble(amount) == 0) {
								for (OrderItemEx i : Util.orderItemList) {
									if (!i.getSeqId().equals(
											map.get("seqId"))) {
										continue;
									}
									Util.orderItemList.remove(i);

									Command c = new Command();
									c.setTime(System.currentTimeMillis());
									c.setType("delete");
									c.setId(i.getSeqId());
									c.setClas("orderitem");
									Util.addCommand(c);
									break;
								}
								initViewPagerContent();
								Util.lunxunRun();
								return;
							}
							for (OrderItemEx i : Util.orderItemList) {
								if (i.getSeqId().equals(
										map.get("seqId"))) {
									i.setAmount(Double.valueOf(amount));

									Command c = new Command();
									c.setTime(System.currentTimeMillis());
									c.setType("update");
									c.setId(i.getSeqId());
									c.setClas("orderitem");
									Util.addCommand(c);
								}
							}
							Util.lunxunRun();
							initViewPagerContent();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
			// 等对话框弹出后再设定焦点并打开键盘
			et.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Focusable flags are set again before requestFocus, and the keyboard is
					// requested from InputMethodManager directly with flags 0.
					et.setFocusable(true);
					et.setFocusableInTouchMode(true);
					et.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(et, 0);
				}
			}, 200);
		}
	}

	/**
	 * Request codes: 1000 is the menu, 2000 checkout and 3000 the remark search. Each pair of
	 * request and result code below is handled on its own.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 1000 && resultCode == 1001)
				|| (requestCode == 2000 && resultCode == 2001)) {
			// Results 1001 and 2001 may carry tabIndex. The default of -1 means no change; any
			// other value selects that page of vp without animation. These results must carry an
			// Intent.
			int n = data.getIntExtra("tabIndex", -1);
			if (n >= 0) {
				vp.setCurrentItem(n, false);
			}
		}
		if (requestCode == 3000 && resultCode == 3001) {
			initViewPagerContent();
		}
		// 菜单页返回1002时进入结单页
		if (requestCode == 1000 && resultCode == 1002) {
			// The menu returned 1002, so checkout opens with fromTab 4 under request 2000, and its
			// result comes back here.
			Intent intent = new Intent();
			intent.setClass(this, CheckOutActivity.class);
			intent.putExtra("orderid", currentOrderId);
			intent.putExtra("fromTab", 4);
			startActivityForResult(intent, 2000);
		}
		// 菜单页返回1003时关闭本页
		if (requestCode == 1000 && resultCode == 1003) {
			finish();
		}
		// 结单页返回2002时关闭本页
		if (requestCode == 2000 && resultCode == 2002) {
			finish();
		}
		// 结单页返回2003时进入菜单页
		if (requestCode == 2000 && resultCode == 2003) {
			Intent intent = new Intent();
			intent.setClass(this, MenuActivity.class);
			intent.putExtra("orderid", currentOrderId);
			intent.putExtra("tomenu", "1");
			startActivityForResult(intent, 1000);
			overridePendingTransition(R.anim.enter_old_mid_to_top,
					R.anim.enter_old_mid_to_top);
		}
	}

	/**
	 * Chooses vp's start page from this order's line counts. Selected or placed lines give page 0,
	 * only served lines give page 1, and otherwise the pager keeps its default. For example,
	 * counts 0, 0, 2 select page 1.
	 */
	private void smartInitTabIndex() {
		int selectedCount = 0;
		int placedCount = 0;
		int servedCount = 0;
		for (OrderItemEx e : Util.orderItemList) {
			if (e.getOrderId().equals(currentOrderId)) {
				switch (e.getItemStatus()) {
				case 0:
					selectedCount++;
					break;
				case 1:
					placedCount++;
					break;
				case 2:
					servedCount++;
					break;
				case 3:
					break;
				case 4:
					break;
				}
			}
		}
		if (selectedCount > 0) {
			vp.setCurrentItem(0);
		} else {
			if (placedCount > 0) {
				vp.setCurrentItem(0);
			} else {
				if (servedCount > 0) {
					vp.setCurrentItem(1);
				}
			}
		}
	}

	/**
	 * Order remark dialog. Quick-phrase buttons come from Util.getWaiterRemark(), a back button
	 * deletes one character, and 确定 saves the text into the order's ExRemark.
	 */
	private void btnRemarkDo() {
		Builder b = new Builder(Util.act);
		b.setTitle("整单备注（限50字）");
		View v = View.inflate(Util.act, R.layout.dialog_order_all_remark, null);
		b.setView(v);
		b.setCancelable(false);

		final EditText etRemark = (EditText) v.findViewById(R.id.et_remark);
		LinearLayout llRemark1 = (LinearLayout) v
				.findViewById(R.id.ll_order_dialog_ar_line1);
		LinearLayout llRemark2 = (LinearLayout) v
				.findViewById(R.id.ll_order_dialog_ar_line2);
		Button b1 = (Button) v.findViewById(R.id.btn_remark_1);
		Button b2 = (Button) v.findViewById(R.id.btn_remark_2);
		Button b3 = (Button) v.findViewById(R.id.btn_remark_3);
		Button b4 = (Button) v.findViewById(R.id.btn_remark_4);
		Button b5 = (Button) v.findViewById(R.id.btn_remark_5);
		Button b6 = (Button) v.findViewById(R.id.btn_remark_6);
		Button b7 = (Button) v.findViewById(R.id.btn_remark_7);
		Button b8 = (Button) v.findViewById(R.id.btn_remark_8);

		OnClickListener l = new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Appends the chosen phrase, with a leading space only when the field is not
				// empty; for example, "a" plus the phrase "b" gives "a b". The cursor then moves
				// to the end.
				String before = etRemark.getText().toString();
				String blank = "";
				if (!before.equals("")) {
					blank = " ";
				}
				String temp = "";
				switch (view.getId()) {
				case R.id.btn_remark_1:
					temp = blank + Util.getWaiterRemark().get(0);
					break;
				case R.id.btn_remark_2:
					temp = blank + Util.getWaiterRemark().get(1);
					break;
				case R.id.btn_remark_3:
					temp = blank + Util.getWaiterRemark().get(2);
					break;
				case R.id.btn_remark_4:
					temp = blank + Util.getWaiterRemark().get(3);
					break;
				case R.id.btn_remark_5:
					temp = blank + Util.getWaiterRemark().get(4);
					break;
				case R.id.btn_remark_6:
					temp = blank + Util.getWaiterRemark().get(5);
					break;
				case R.id.btn_remark_7:
					temp = blank + Util.getWaiterRemark().get(6);
					break;
				case R.id.btn_remark_8:
					temp = blank + Util.getWaiterRemark().get(7);
					break;
				}
				etRemark.setText(etRemark.getText().toString() + temp);
				etRemark.setSelection(etRemark.length());
			}
		};
		b1.setOnClickListener(l);
		b2.setOnClickListener(l);
		b3.setOnClickListener(l);
		b4.setOnClickListener(l);
		b5.setOnClickListener(l);
		b6.setOnClickListener(l);
		b7.setOnClickListener(l);
		b8.setOnClickListener(l);
		// The cases fall through, so a size of n shows buttons 1 to n and the rows they sit in.
		// For example, 6 shows b1 to b6 and both rows, and 3 shows b1 to b3 and row 1. Sizes above
		// 8 match no case and show none.
		switch (Util.getWaiterRemark().size()) {
		case 8:
			b8.setText(Util.getWaiterRemark().get(7));
			b8.setVisibility(View.VISIBLE);
		case 7:
			b7.setText(Util.getWaiterRemark().get(6));
			b7.setVisibility(View.VISIBLE);
		case 6:
			b6.setText(Util.getWaiterRemark().get(5));
			b6.setVisibility(View.VISIBLE);
		case 5:
			b5.setText(Util.getWaiterRemark().get(4));
			b5.setVisibility(View.VISIBLE);
			llRemark2.setVisibility(View.VISIBLE);
		case 4:
			b4.setText(Util.getWaiterRemark().get(3));
			b4.setVisibility(View.VISIBLE);
		case 3:
			b3.setText(Util.getWaiterRemark().get(2));
			b3.setVisibility(View.VISIBLE);
		case 2:
			b2.setText(Util.getWaiterRemark().get(1));
			b2.setVisibility(View.VISIBLE);
		case 1:
			b1.setText(Util.getWaiterRemark().get(0));
			b1.setVisibility(View.VISIBLE);
			llRemark1.setVisibility(View.VISIBLE);
		case 0:
		}

		((Button) v.findViewById(R.id.btn_remark_back))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Removes the last character, if any, and keeps the cursor at the end.
						String temp = etRemark.getText().toString();
						if (temp.length() > 0) {
							temp = temp.substring(0, temp.length() - 1);
							etRemark.setText(temp);
							etRemark.setSelection(etRemark.length());
						}
					}
				});
		// Prefills the field from the remark stored in this order's ExRemark. An empty stored
		// remark is first replaced by a serialized default ExRemark.
		synchronized (Util.orderList) {
			for (OrderEx e : Util.orderList) {
				if (e.getSeqId().equals(currentOrderId)) {
					try {
						if (e.getRemark().equals("")) {
							e.setRemark(Util.om.writeValueAsString(new ExRemark()));
						}
						ExRemark exRemark = Util.om.readValue(e.getRemark(),
								ExRemark.class);
						etRemark.setText(exRemark.getRemark());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		// Saving reads the stored ExRemark, replaces only its remark text, with line breaks turned
		// into spaces, writes it back and adds an order update. Other ExRemark fields, such as
		// address and time, keep their values.
		b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				synchronized (Util.orderList) {
					for (OrderEx e : Util.orderList) {
						if (e.getSeqId().equals(currentOrderId)) {
							try {
								if (e.getRemark().equals("")) {
									e.setRemark(Util.om
											.writeValueAsString(new ExRemark()));
								}
								ExRemark exRemark = Util.om.readValue(
										e.getRemark(), ExRemark.class);
								exRemark.setRemark(etRemark.getText().toString()
										.replace("\n", " "));
								e.setRemark(Util.om.writeValueAsString(exRemark));
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							Command cx = new Command();
							cx.setTime(System.currentTimeMillis());
							cx.setType("update");
							cx.setId(e.getSeqId());
							cx.setClas("order");
							Util.addCommand(cx);
							break;
						}
					}
				}
			}
		});
		b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		b.show();
	}

	/**
	 * Places all selected lines. The status argument chooses the step: 1 places them now, any
	 * other value first asks for confirmation.
	 */
	private void btnXiadanDo(int status) {
		System.out.println("orderACT xiadan curroid : " + currentOrderId);
		ArrayList<OrderItemEx> list = new ArrayList<OrderItemEx>();
		int i = 0;
		// Collects the selected (status 0) lines; if there are none, a toast ends the method.
		for (OrderItemEx e : Util.orderItemList) {
			if (e.getOrderId().equals(currentOrderId)) {
				switch (e.getItemStatus()) {
				case 0:
					i++;
					list.add(e);
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
					break;
				case 4:
					break;
				}
			}
		}
		if (i == 0) {
			Toast.makeText(getApplicationContext(), "没有选好菜品，无法下单",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Any value other than 1 shows the confirmation dialog, whose 下单 button calls this method
		// again with 1.
		if (status == 1) {
			// Every status 0 line becomes status 1. The list collected above holds references to
			// the same objects, so the command's object sees them in status 1.
			for (OrderItemEx e : Util.orderItemList) {
				if (e.getOrderId().equals(currentOrderId)) {
					switch (e.getItemStatus()) {
					case 0:
						e.setItemStatus(1);
						break;
					case 1:
						break;
					case 2:
						break;
					case 3:
						break;
					case 4:
						break;
					}
				}
			}

			// 下单
			Command cx = new Command();
			// The xiadan command carries the placed lines as its object and the order id with
			// status "1" in its map.
			cx.setTime(System.currentTimeMillis());
			cx.setType("xiadan");
			cx.setId(currentOrderId);
			cx.setClas("order");
			cx.setObj(list);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("orderId", currentOrderId);
			map.put("status", "1");
			cx.setMap(map);
			Util.addCommand(cx);

			// 打菜单
			if (Util.getInStoreWaiterOrderPrintAvailable()) {
				// The order ticket print is added only when order printing is enabled, and it
				// carries the same lines.
				Command cx2 = new Command();
				cx2.setTime(System.currentTimeMillis());
				cx2.setType("print");
				cx2.setId(currentOrderId);
				cx2.setClas("some2");
				try {
					cx2.setContent(Util.om.writeValueAsString(list));
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				}
				Util.addCommand(cx2);
			}

			// 打预结单
			if (Util.getInStoreWaiterPrepayPrintAvailable()) {
				// The prepay bill print is added only when prepay printing is enabled. It carries
				// receive and change of 0, prepay 1 and a QR string built from
				// Util.getProjectPath() and the order id.
				Command cx2 = new Command();
				cx2.setTime(System.currentTimeMillis());
				cx2.setType("print");
				cx2.setId(currentOrderId);
				cx2.setClas("bill");
				HashMap<String, String> pmap = new HashMap<String, String>();
				String qrStr = "http://" + Util.getProjectPath() + "/guest/"
						+ currentOrderId;
				pmap.put("receive", "0");
				pmap.put("change", "0");
				pmap.put("qrStr", qrStr);
				pmap.put("qrMsg1", "扫描确认账单 推荐微信支付");
				pmap.put("qrMsg2", "");
				pmap.put("prepay", "1");
				cx2.setMap(pmap);
				Util.addCommand(cx2);
			}
			// After placing, vp shows its first page, the placed lines.
			vp.setCurrentItem(0, true);
			Util.lunxunRun();
			initViewPagerContent();
		} else {
			Builder b = new Builder(OrderActivity.this);
			b.setTitle("下单（餐后结单）");
			b.setMessage("下单后还可以加菜，菜品上桌后结单");
			b.setCancelable(false);
			b.setPositiveButton("下单",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							btnXiadanDo(1);
						}
					});
			b.setNegativeButton("暂不下单",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			b.show();
		}
	}

	/**
	 * Direct checkout. It needs at least one selected line, then opens checkout with fromTab 0
	 * under request 2000 without placing the lines here.
	 */
	private void btnJiedanDo() {
		int i = 0;
		for (OrderItemEx e : Util.orderItemList) {
			if (e.getOrderId().equals(currentOrderId)) {
				switch (e.getItemStatus()) {
				case 0:
					i++;
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
					break;
				case 4:
					break;
				}
			}
		}
		if (i == 0) {
			Toast.makeText(getApplicationContext(), "没有选好菜品，无法结单",
					Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, CheckOutActivity.class);
		intent.putExtra("orderid", currentOrderId);
		intent.putExtra("fromTab", 0);
		startActivityForResult(intent, 2000);
	}

	/**
	 * Stops any running timer first, so only one task posts refreshes. Timer(true) runs on a
	 * daemon thread. The first post comes after 200 ms, then one every 2000 ms.
	 */
	private void startUITimer() {
		stopUITimer();
		uiTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (handler != null) {
					Message message = new Message();
					message.obj = "refreshUI";
					handler.sendMessage(message);
				}
			}
		};
		uiTimer = new Timer(true);
		uiTimer.schedule(uiTimerTask, 200, 2000);
	}

	/**
	 * Does nothing when no timer is set. Otherwise it cancels both the timer and the task and
	 * clears the fields, so startUITimer can build new ones.
	 */
	private void stopUITimer() {
		if (uiTimer != null) {
			uiTimer.cancel();
			uiTimer = null;
		}
		if (uiTimerTask != null) {
			uiTimerTask.cancel();
			uiTimerTask = null;
		}
	}

	/**
	 * Re-registers this screen in Util and restarts the refresh timer each time the screen comes
	 * to the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Util.con = this.getApplicationContext();
		Util.act = this;
		startUITimer();
		tvHeaderMenu.setTypeface(Util.getFont());
	}

	/**
	 * Each start gives the zero-total check a fresh count.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		totalErrorTimes = 0;
	}

	/**
	 * Stopping the timer here means no refreshUI is posted while another activity covers this
	 * screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopUITimer();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Back always closes the screen, with no confirmation.
	 */
	@Override
	public void onBackPressed() {
		// 直接返回，不提示
		finish();
	}
}
