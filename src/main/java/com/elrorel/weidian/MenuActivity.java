/*
 * Shows the menu for one order as an expandable list of tag and category groups, a search result
 * list and a cart panel, and lets the user change the amounts on the order's pending rows. Each
 * amount change is posted to menuOIHandler, which merges it into Util.orderItemList, queues
 * Command objects through Util.addCommand, keeps oimap and selectedItemAmount in step and rewrites
 * the amounts shown in the group and search data. handler takes id changes, item-list refreshes
 * and the timer's periodic refresh, and the timer runs only between onResume and onPause.
 * Util.orderList and Util.orderItemList are read and changed only inside blocks synchronized on
 * the list itself. Each exit path calls setResult with code 1001, 1002 or 1003 and a tabIndex
 * extra.
 */
package com.elrorel.weidian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elrorel.weidian.entity.CategoryEx;
import com.elrorel.weidian.entity.Command;
import com.elrorel.weidian.entity.EnglishNameEx;
import com.elrorel.weidian.entity.ExRemark;
import com.elrorel.weidian.entity.ItemEx;
import com.elrorel.weidian.entity.OrderEx;
import com.elrorel.weidian.entity.OrderItemEx;
import com.elrorel.weidian.entity.TableEx;
import com.elrorel.weidian.entity.TagEx;
import com.elrorel.weidian.util.Util;
import com.elrorel.weidian.views.ListViewMaxHeight;
import com.elrorel.weidian.views.MenuCartListViewAdapter;
import com.elrorel.weidian.views.MenuExpandableAdapter;
import com.elrorel.weidian.views.MenuListViewAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class MenuActivity extends Activity implements View.OnClickListener {

	private ExpandableListView elv;
	private EditText etSearchMenu;
	private Button btnXiadan, btnCartXiadan, btnConfirm, btnCartJiedan, btnCancel,
			btnSearchCancel, btnShouqi, btnClear, btnCartEmpty, btnCartClose, btnRemark, btnCartRemark;
	private LinearLayout btnCart, btnCartCart;
	private TextView tvHeaderLeft, tvHeaderRight, iconSearch, tvBtnMenuCartIcon,
			tvBtnMenuCartCartIcon, tvBtnMenuCartText, tvBtnMenuCartCartText, tvCartHeji,
			tvMenuRemark, tvMenuCartRemark;
	private Spinner spSearchType;
	private LinearLayout llMenuAll, llHeader, llMenuButtons, llMenuCart, llCartRemark, llMenuRemark;
	private ListViewMaxHeight lvCartOil;
	private ListView lvSearchMenuResult;
	private View menuCartBg, menuBtnViewShouqi;

	/**
	 * currentTableName is the display name found through the order's table id, and it is compared
	 * with 外卖 and 自提 to filter categories whose pinyin field is "1" or "2".
	 */
	private String currentOrderId = "", currentTableName = "";// 点击哪个桌，就是哪个id
	/**
	 * One inner list per shown group, kept parallel to cateList so that group i is titled
	 * cateList.get(i). elvAdapter is built once over these two objects, so they are cleared and
	 * refilled in place and never reassigned.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> list = new ArrayList<ArrayList<HashMap<String, String>>>();
	private ArrayList<String> cateList = new ArrayList<String>();

	private MenuListViewAdapter mlvAdapter = null;
	private ArrayList<HashMap<String, String>> mlvData = null;
	private MenuExpandableAdapter elvAdapter = null;
	private MenuCartListViewAdapter cartAdapter = null;
	private Handler handler = null, menuOIHandler = null;
	/**
	 * The cart for this order, keyed by itemId + itemName, with "[guige]" appended for items that
	 * have guige entries. Entries with amount 0 can stay until the cart is opened, which removes
	 * them.
	 */
	private HashMap<String, OrderItemEx> oimap = new HashMap<String, OrderItemEx>();

	/**
	 * Shared with the group, search and cart adapters, and cleared each time the cart panel
	 * closes.
	 */
	private HashSet<String> showZeroSet = new HashSet<String>();
	private double selectedItemAmount = 0;// 已选项目总份数
	private Timer uiTimer = null;
	private TimerTask uiTimerTask = null;
	/**
	 * Counts calls to initMenuList. Only calls after the second one scroll the list, and the
	 * cart-close paths set it back to 1 so their rebuild does not scroll.
	 */
	private int initMenuTimes = 0;

	private int expandedGroup = -1;// 标示当前展开的组，默认-1，无展开
	private boolean toMenuFlag = false;// 是否点桌进来的
	private boolean cartFlag = false;// 是否点购物车进来的
	private long btnClickTimeXiadan = 0;// 防抖

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		// Both extras are read from the launching Intent, and "orderid" must be present.
		currentOrderId = getIntent().getExtras().getString("orderid");
		// An order whose id has been replaced is followed to its newer id before its table and
		// pending rows are looked up.
		String newerId = Util.updateIdHistory.get(currentOrderId);
		if (newerId != null) {
			currentOrderId = newerId;
			Util.sendLogToServer("check order id : menu , " + currentOrderId);
		}
		// The order's tableName field holds a table seqId, which is matched against the table list
		// to get the display name. If the order or table is not found the name stays "" and counts
		// as neither 外卖 nor 自提.
		synchronized (Util.orderList) {
			for (OrderEx oe : Util.orderList) {
				if (oe.getSeqId().equals(currentOrderId)) {
					for (TableEx te : Util.getTableList()) {
						if (te.getSeqId().equals(oe.getTableName())) {
							currentTableName = te.getTableName();
							break;
						}
					}
					break;
				}
			}
		}
		// Only the exact value "1" marks entry from a table. Here the back action discards the
		// order and the confirm button is shown instead of the xiadan button.
		String toMenu = getIntent().getExtras().getString("tomenu");
		if (toMenu != null) {
			if (toMenu.equals("1")) {
				toMenuFlag = true;
			}
		}

		Util.con = getApplicationContext();
		Util.act = this;

		Util.showToast(getApplicationContext(), currentOrderId, Toast.LENGTH_SHORT);

		findEverything();
		llHeader.setBackgroundColor(Color.parseColor("#00669f"));

		initEvent();

		// Messages carry a String in msg.obj. "updateId#new#old" switches to the new id only when
		// old is the current order, so "updateId#B#A" moves order A to B and also tells both
		// adapters. Every message, of any kind, also rewrites the two cart count labels.
		Util.menuHandler = handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 更新单号
				if (msg.obj.toString().startsWith("updateId")) {
					// split("#") gives ["updateId", newId, oldId], so index 2 is the id being
					// replaced and index 1 is its successor.
					String oldId = msg.obj.toString().split("#")[2];
					if (currentOrderId.equals(oldId)) {
						String newId = msg.obj.toString().split("#")[1];

						currentOrderId = newId;
						if (elvAdapter != null) {
							elvAdapter.setOrderId(currentOrderId);
						}
						if (mlvAdapter != null) {
							mlvAdapter.setOrderId(currentOrderId);
						}
					}
				}

				if (msg.obj.toString().equals("refreshItemList")) {
					initMenuList();
				}
				
				if(msg.obj.toString().equals("refreshUI")){
					String dingdanhao = Util
							.getOrderCodeStringWithOrderId(currentOrderId);
					tvHeaderRight.setText(dingdanhao + "-电子菜谱");
				}
				
				tvBtnMenuCartText.setText(Util
						.fixNumberToString(selectedItemAmount));
				tvBtnMenuCartCartText.setText(Util
						.fixNumberToString(selectedItemAmount));
			}
		};

		// The cart starts from this order's status-0 rows only. Rows with status 1 or 2 are not
		// counted in selectedItemAmount.
		oimap.clear();
		double selAmount = 0;
		synchronized (Util.orderItemList) {
			for (OrderItemEx oi : Util.orderItemList) {
				if (oi.getOrderId().equals(currentOrderId)
						&& oi.getItemStatus() == 0) {
					oimap.put(oi.getItemId() + oi.getItemName(), oi);
					selAmount += oi.getAmount();
				}
			}
		}
		selectedItemAmount = selAmount;
		// With something already selected the buttons start in their non-empty state. When nothing
		// is selected the layout's own labels and colours are kept.
		if (selectedItemAmount > 0) {
			btnConfirm.setText("结单");
			btnCartJiedan.setText("结单");
			btnXiadan.setText("下单");
			btnCartXiadan.setText("下单");
			tvBtnMenuCartIcon.setText(getResources().getString(
					R.string.fa_shopping_cart_plus));
			tvBtnMenuCartCartIcon.setText(getResources().getString(
					R.string.fa_shopping_cart_plus));
			btnCart.setBackgroundColor(Color.parseColor("#60a917"));
			btnCartCart.setBackgroundColor(Color
					.parseColor("#60a917"));
		}

		// The menu is built once from the data already held, then rebuilt when handler receives
		// "refreshItemList".
		initMenuList();
		Util.getDataUtil().refreshItemList(handler);

		updateMenuCart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Binds every view field. It must run before initEvent and before anything that touches the
	 * views.
	 */
	private void findEverything() {
		elv = (ExpandableListView) findViewById(R.id.elv);
		btnConfirm = (Button) findViewById(R.id.btn_menu_confirm);
		btnCancel = (Button) findViewById(R.id.btn_menu_cancel);
		tvHeaderLeft = (TextView) findViewById(R.id.tv_header_left);
		tvHeaderRight = (TextView) findViewById(R.id.tv_header_right);
		iconSearch = (TextView) findViewById(R.id.icon_search);
		etSearchMenu = (EditText) findViewById(R.id.et_search_menu);
		lvSearchMenuResult = (ListView) findViewById(R.id.lv_search_menu_result);
		llMenuButtons = (LinearLayout) findViewById(R.id.ll_menu_btns);
		llMenuAll = (LinearLayout) findViewById(R.id.ll_menu_all);
		llHeader = (LinearLayout) findViewById(R.id.ll_header);
		btnSearchCancel = (Button) findViewById(R.id.btn_search_cancel);
		btnClear = (Button) findViewById(R.id.btn_clear);
		btnShouqi = (Button) findViewById(R.id.btn_fold_all);
		btnXiadan = (Button) findViewById(R.id.btn_menu_xiadan);
		spSearchType = (Spinner) findViewById(R.id.sp_search_type);
		menuBtnViewShouqi = findViewById(R.id.menu_btn_view_fold);

		btnCart = (LinearLayout) findViewById(R.id.btn_menu_cart);
		tvBtnMenuCartIcon = (TextView) findViewById(R.id.tv_btn_menu_cart_icon);
		tvBtnMenuCartText = (TextView) findViewById(R.id.tv_btn_menu_cart_text);
		tvBtnMenuCartIcon.setTypeface(Util.font);

		llMenuCart = (LinearLayout) findViewById(R.id.ll_menu_cart);
		btnCartXiadan = (Button) findViewById(R.id.btn_menu_cart_xiadan);
		btnCartCart = (LinearLayout) findViewById(R.id.btn_menu_cart_cart);
		tvBtnMenuCartCartIcon = (TextView) findViewById(R.id.tv_btn_menu_cart_cart_icon);
		tvBtnMenuCartCartText = (TextView) findViewById(R.id.tv_btn_menu_cart_cart_text);
		tvBtnMenuCartCartIcon.setTypeface(Util.font);
		btnCartJiedan = (Button) findViewById(R.id.btn_menu_cart_confirm);
		btnCartEmpty = (Button) findViewById(R.id.btn_menu_cart_empty);
		btnRemark = (Button) findViewById(R.id.btn_menu_remark);
		btnCartRemark = (Button) findViewById(R.id.btn_menu_cart_remark);
		btnCartClose = (Button) findViewById(R.id.btn_menu_cart_close);
		menuCartBg = findViewById(R.id.view_menu_cart_bg);
		lvCartOil = (ListViewMaxHeight) findViewById(R.id.lv_menu_cart_orderitem);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float maxHeight = dm.heightPixels;
		// The cast applies before the division, so a 1920-pixel screen gives the cart list a
		// maximum height of 960.
		lvCartOil.setMaxHeight((int) maxHeight / 2);

		tvCartHeji = (TextView) findViewById(R.id.tv_menu_cart_heji);
		llCartRemark = (LinearLayout) findViewById(R.id.ll_menu_cart_remark);
		llMenuRemark = (LinearLayout) findViewById(R.id.ll_menu_remark);
		tvMenuRemark = (TextView) findViewById(R.id.tv_menu_remark);
		tvMenuCartRemark = (TextView) findViewById(R.id.tv_menu_cart_remark);
	}

	private void initEvent() {

		tvHeaderLeft.setText("↓");
		// The arrow shows whether back returns to the table view or only closes the screen.
		// Tapping it goes through onBackPressed.
		if (toMenuFlag) {
			tvHeaderLeft.setText("←");
		}
		tvHeaderLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		String dingdanhao = Util.getOrderCodeStringWithOrderId(currentOrderId);
		tvHeaderRight.setText(dingdanhao + "-电子菜谱");

		llMenuAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Util.hideSoftKeyboard(etSearchMenu);
			}
		});
		boolean isPrintOrder = false;
		synchronized (Util.orderItemList) {
			for (OrderItemEx oie : Util.orderItemList) {
				if (oie.getOrderId().equals(currentOrderId)
						&& (oie.getItemStatus() == 0
								|| oie.getItemStatus() == 1 || oie
								.getItemStatus() == 2)) {
					isPrintOrder = true;
					break;
				}
			}
		}
		// Entry from a table shows only the confirm buttons, and every other entry shows only the
		// xiadan buttons, on both the main bar and the cart bar.
		if (toMenuFlag) {
			btnXiadan.setVisibility(View.GONE);
			btnConfirm.setVisibility(View.VISIBLE);
			btnCartXiadan.setVisibility(View.GONE);
			btnCartJiedan.setVisibility(View.VISIBLE);
		} else {
			btnXiadan.setVisibility(View.VISIBLE);
			btnConfirm.setVisibility(View.GONE);
			btnCartXiadan.setVisibility(View.VISIBLE);
			btnCartJiedan.setVisibility(View.GONE);
		}

		// Cancel always leaves with result 1001 and tabIndex -1, the same as back outside table
		// mode, and nothing is changed.
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Util.hideSoftKeyboard(etSearchMenu);
				Intent intent = new Intent();
				intent.putExtra("tabIndex", -1);
				setResult(1001, intent);
				finish();
				overridePendingTransition(R.anim.exit_old_up_to_mid,
						R.anim.exit_new_mid_to_bottom);
			}
		});

		btnClear.setOnClickListener(this);
		btnShouqi.setOnClickListener(this);
		btnCart.setOnClickListener(this);
		btnCartCart.setOnClickListener(this);
		btnSearchCancel.setOnClickListener(this);
		btnXiadan.setOnClickListener(this);
		btnCartXiadan.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
		btnCartJiedan.setOnClickListener(this);
		btnRemark.setOnClickListener(this);
		btnCartRemark.setOnClickListener(this);
		btnCartClose.setOnClickListener(this);
		btnCartEmpty.setOnClickListener(this);

		// An empty click listener still makes the backdrop clickable, so taps on it are consumed
		// and do not reach the menu underneath while the cart is open.
		menuCartBg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});

		menuCartBg.setOnDragListener(new View.OnDragListener() {

			@Override
			public boolean onDrag(View arg0, DragEvent arg1) {
				return true;
			}
		});

		// Every edit, including a clear, rebuilds the search results.
		etSearchMenu.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				initSearchResult();
			}
		});

		// Focus on the search box switches into search mode, hiding the group list and the type
		// spinner and showing the result list. Losing focus restores the group list. onBackPressed
		// and the search cancel button use elv being GONE to detect search mode.
		etSearchMenu.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean focus) {
				if (focus) {
					elv.setVisibility(View.GONE);
					spSearchType.setVisibility(View.GONE);
					btnSearchCancel.setVisibility(View.VISIBLE);
					btnClear.setVisibility(View.VISIBLE);
					lvSearchMenuResult.setVisibility(View.VISIBLE);
					menuBtnViewShouqi.setVisibility(View.VISIBLE);
					btnShouqi.setVisibility(View.GONE);
				} else {
					elv.setVisibility(View.VISIBLE);
					spSearchType.setVisibility(View.VISIBLE);
					btnSearchCancel.setVisibility(View.GONE);
					lvSearchMenuResult.setVisibility(View.GONE);
					btnClear.setVisibility(View.GONE);
					Util.hideSoftKeyboard(etSearchMenu);
					menuBtnViewShouqi.setVisibility(View.GONE);
					btnShouqi.setVisibility(View.VISIBLE);
				}
			}
		});

		etSearchMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing and then requesting focus makes the focus listener fire again even if
				// the box already had focus, so the search view is shown and the whole text is
				// selected for overwriting.
				etSearchMenu.clearFocus();
				etSearchMenu.requestFocus();
				etSearchMenu.selectAll();
				Util.showSoftKeyboard(etSearchMenu);
			}
		});

		lvSearchMenuResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {

				Util.hideSoftKeyboard(etSearchMenu);
			}
		});

		lvSearchMenuResult.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					Util.hideSoftKeyboard(etSearchMenu);
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2,
					int arg3) {
			}
		});

		// Tapping anywhere on an item row acts like pressing that row's plus button. Returning
		// true marks the click as handled.
		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView arg0, View v, int arg2,
					int arg3, long arg4) {
				v.findViewById(R.id.btn_plus).performClick();
				return true;
			}
		});

		elv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				// 获得的是展开的组的位置，将其它的位置收起来
				for (int i = 0; i < elvAdapter.getGroupCount(); i++) {
					if (groupPosition != i) {
						elv.collapseGroup(i);
					}
				}
			}
		});

		elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				// expandedGroup is the one open group, or -1 for none. A tap expands a group,
				// collapses the same group, or swaps to another. The group before the tapped one
				// is selected (0 for the first). Fold-all is enabled only while a group is open.
				// Returning true stops the list's own click handling from toggling the group a
				// second time.
				if (expandedGroup == -1) {
					elv.expandGroup(groupPosition);
					elv.setSelectedGroup(groupPosition == 0 ? 0
							: groupPosition - 1);
					expandedGroup = groupPosition;
					btnShouqi.setEnabled(true);

				} else if (expandedGroup == groupPosition) {
					elv.collapseGroup(expandedGroup);
					expandedGroup = -1;
					btnShouqi.setEnabled(false);

				} else {
					elv.collapseGroup(expandedGroup);
					elv.expandGroup(groupPosition);
					elv.setSelectedGroup(groupPosition == 0 ? 0
							: groupPosition - 1);
					expandedGroup = groupPosition;
					btnShouqi.setEnabled(true);
				}
				return true;
			}
		});

		// 处理菜品份数变化：同步订单项、生成命令并刷新界面
		menuOIHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				synchronized (Util.orderItemList) {
					OrderItemEx oi = (OrderItemEx) msg.obj;
					Util.sendLogToServer("menuOIHandler handleMessage , seqid : "
							+ oi.getSeqId()
							+ " , name : "
							+ oi.getItemName()
							+ " , amount : "
							+ oi.getAmount()
							+ " , oid : "
							+ oi.getOrderId()
							+ " , coid : " + currentOrderId);
					oi.setOrderId(currentOrderId);

					boolean isNew = true;

					boolean isFirst = true;
					ArrayList<OrderItemEx> rmList = new ArrayList<OrderItemEx>();
					// Only status-0 rows of this order with the same itemId and itemName are
					// matched. The first match takes the new amount, or is deleted when the amount
					// is 0. Any further matches are duplicates and each gets a delete command. Two
					// matching rows with a new amount of 3 give one update and one delete.
					for (OrderItemEx oie : Util.orderItemList) {
						if (oie.getOrderId().equals(currentOrderId)
								&& oie.getItemId().equals(oi.getItemId())
								&& oie.getItemName().equals(oi.getItemName())
								&& oie.getItemStatus() == 0) {

							if (isFirst) {
								if (oi.getAmount() == 0) {
									oi.setSeqId(oie.getSeqId());
									rmList.add(oie);

									Command cmd = new Command();
									cmd.setTime(System.currentTimeMillis());
									cmd.setType("delete");
									cmd.setId(oie.getSeqId());
									cmd.setClas("orderitem");
									Util.addCommand(cmd);

								} else {
									isNew = false;

									// The incoming object takes the existing row's seqId, so the
									// oimap entry below and the update command both refer to the
									// row that stays in the list.
									oi.setSeqId(oie.getSeqId());
									oie.setAmount(oi.getAmount());
									oie.setItemRemark(oi.getItemRemark());

									Command cmd = new Command();
									cmd.setTime(System.currentTimeMillis());
									cmd.setType("update");
									cmd.setId(oi.getSeqId());
									cmd.setClas("orderitem");
									Util.addCommand(cmd);
								}
								isFirst = false;
							} else {
								Command cmd = new Command();
								cmd.setTime(System.currentTimeMillis());
								cmd.setType("delete");
								cmd.setId(oie.getSeqId());
								cmd.setClas("orderitem");
								Util.addCommand(cmd);
								rmList.add(oie);
							}

						}
					}

					// isNew stays true when no matching row exists or only a zero-amount delete
					// happened. A new row gets the current time in milliseconds as its seqId and
					// an "add" command. A zero amount with no existing row adds nothing.
					if (isNew && oi.getAmount() != 0) {
						oi.setSeqId(System.currentTimeMillis() + "");
						Util.sendLogToServer("menuOIHandler newOi , seqid : "
								+ oi.getSeqId() + " , name : "
								+ oi.getItemName() + " , amount : "
								+ oi.getAmount() + " , oid : "
								+ oi.getOrderId() + " , coid : "
								+ currentOrderId);
						Util.orderItemList.add(oi);

						Command cmd = new Command();
						cmd.setTime(System.currentTimeMillis());
						cmd.setType("add");
						cmd.setId(oi.getSeqId());
						cmd.setClas("orderitem");
						Util.addCommand(cmd);
					}

					// Removal waits until after the loop, because removing from Util.orderItemList
					// while the for-each loop walks it would break the iteration.
					if (rmList.size() > 0) {
						for (OrderItemEx tmp1 : rmList) {
							Util.orderItemList.remove(tmp1);
						}
					}
					// The entry is stored even when the amount is 0, so the item still shows 0 in
					// the menu. The cart drops such entries when it is opened.
					oimap.put(oi.getItemId() + oi.getItemName(), oi);

					if (!Util.cmdBusy) {
						Util.lunxunRun();
					}

					// The total is summed again from every oimap entry instead of adjusted by a
					// difference, so replaced or duplicate rows cannot make it drift.
					double selAmount = 0;
					for (Iterator<Map.Entry<String, OrderItemEx>> it = oimap
							.entrySet().iterator(); it.hasNext();) {
						Map.Entry<String, OrderItemEx> entry = it.next();
						selAmount += entry.getValue().getAmount();
					}
					selectedItemAmount = selAmount;

					if (selectedItemAmount > 0) {

						// In table mode the confirm buttons are relabelled, because there they are
						// the only send action.
						if (toMenuFlag) {
							btnConfirm.setText("下单");
							btnCartJiedan.setText("下单");

						} else {
							btnConfirm.setText("结单");
							btnCartJiedan.setText("结单");
						}
						btnXiadan.setText("下单");
						btnCartXiadan.setText("下单");
						tvBtnMenuCartIcon.setText(getResources().getString(
								R.string.fa_shopping_cart_plus));
						tvBtnMenuCartCartIcon.setText(getResources().getString(
								R.string.fa_shopping_cart_plus));
						btnCart.setBackgroundColor(Color
								.parseColor("#60a917"));
						btnCartCart.setBackgroundColor(Color
								.parseColor("#60a917"));

					} else {
						btnConfirm.setText("");
						btnXiadan.setText("");
						btnCartJiedan.setText("");
						btnCartXiadan.setText("");
						tvBtnMenuCartIcon.setText(getResources().getString(
								R.string.fa_shopping_cart));
						tvBtnMenuCartCartIcon.setText(getResources().getString(
								R.string.fa_shopping_cart));
						btnCart.setBackgroundColor(Color
								.parseColor("#2086bf"));
						btnCartCart.setBackgroundColor(Color
								.parseColor("#2086bf"));
					}

					Util.hideSoftKeyboard(etSearchMenu);

					// Each menu map whose seqId equals the item id gets its amount and remark
					// rewritten in place, so the expandable list shows the change without a full
					// rebuild.
					for (ArrayList<HashMap<String, String>> h1 : list) {
						for (HashMap<String, String> h2 : h1) {
							if (h2.containsKey("seqId")
									&& h2.get("seqId").equals(oi.getItemId())) {
								String itemRemark = "";
								String englishName = "";
								try {
									englishName = Util.om.readValue(
											h2.get("englishName"),
											EnglishNameEx.class).getGuige();
								} catch (IOException e) {
									e.printStackTrace();
								}
								// Items with guige entries store one amount per entry, joined by
								// ";". For entries "A###…;B###…" with only "[A]" in oimap, the
								// value becomes A's formatted amount followed by ";0". The remark
								// comes from the last entry found.
								if (Util.isGuige(englishName)) {
									String amount = "";
									String[] guigeName = englishName.split(";");// 规格名
									for (int k = 0; k < guigeName.length; k++) {
										String guige = guigeName[k].split("###")[0];
										OrderItemEx temp = oimap.get(oi
												.getItemId()
												+ h2.get("itemName")
												+ "["
												+ guige + "]");

										if (temp == null) {
											amount += "0;";
										} else {
											amount += Util
													.fixNumberToString(temp
															.getAmount())
													+ ";";
											itemRemark = temp
													.getItemRemark();
										}
									}
									// Dropping the trailing ";" needs at least one entry, because
									// split never returns an empty array for the string it is
									// given here.
									amount = amount.substring(0,
											amount.length() - 1);
									h2.put("amount", amount);
								} else {
									OrderItemEx temp = oimap.get(oi.getItemId()
											+ h2.get("itemName"));

									if (temp != null) {
										h2.put("amount",
												Util.fixNumberToString(temp
														.getAmount()));
									} else {
										h2.put("amount", "0");
									}
									if (temp != null) {
										itemRemark = temp.getItemRemark();
									}
								}
								h2.put("itemRemark", itemRemark);

							}
						}
					}
					// The search list is rebuilt from oimap rather than patched, then the groups
					// and the cart are refreshed.
					initSearchResult();

					elvAdapter.notifyDataSetChanged();

					updateMenuCart();
				}

				tvBtnMenuCartText.setText(Util.fixNumberToString(selectedItemAmount));
				tvBtnMenuCartCartText.setText(Util.fixNumberToString(selectedItemAmount));
			}
		};

		// The spinner position 0 to 2 maps to search type 1 to 3 in initSearchResult, and this
		// order must match both the switch there and the saved position.
		String[] searchTypes = { "菜名", "拼写", "编号" };
		ArrayAdapter<String> searchTypeAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_search_type, searchTypes);
		searchTypeAdapter.setDropDownViewResource(R.layout.spinner_search_type_item);

		spSearchType.setAdapter(searchTypeAdapter);
		// The last search type persists in login.cfg as the spinner position 0 to 2. The hint uses
		// the same index into searchTypes.
		Properties pro = Util.getConfig(this, "login.cfg");
		Object obj = pro.get("searchType");
		if (obj != null) {
			spSearchType.setSelection(Integer.valueOf(obj.toString()));
			etSearchMenu.setHint("请输入" + searchTypes[Integer.valueOf(obj.toString())]);
		}
		spSearchType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Properties pro = Util.getConfig(MenuActivity.this,
						"login.cfg");
				pro.put("searchType", position + "");
				Util.setConfig(MenuActivity.this, "login.cfg", pro);
				// Pinyin and number searches change the keyboard type as well as the hint.
				switch (position) {
				case 0:
					etSearchMenu.setInputType(InputType.TYPE_CLASS_TEXT);
					etSearchMenu.setHint("请输入菜名");
					break;
				case 1:
					etSearchMenu.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
					etSearchMenu.setHint("请输入拼写");
					break;
				case 2:
					etSearchMenu.setInputType(InputType.TYPE_CLASS_NUMBER);
					etSearchMenu.setHint("请输入编号");
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

	}

	/**
	 * Rebuilds the groups from the tag list first and then the category list, so one item can
	 * appear under both its tag and its category. Only items with discontinued == 0 are listed.
	 * Amounts and remarks come from oimap using the same keys and ";" format as menuOIHandler.
	 */
	private void initMenuList() {
		initMenuTimes++;

		list.clear();
		cateList.clear();

		synchronized (Util.orderList) {
			for (OrderEx oe : Util.orderList) {
				if (oe.getSeqId().equals(currentOrderId)) {
					try {
						String zhekouAndDiancan = Util.om.readValue(
								oe.getRemark(), ExRemark.class).getZhekou();
						if (zhekouAndDiancan.indexOf("mj") > -1) {
							if (!zhekouAndDiancan.split("mj")[1].equals("0")) {
								String dianfen = zhekouAndDiancan.split("mj")[0];
								String he = zhekouAndDiancan.split("mj")[1];
							}
						} else if (zhekouAndDiancan.equals("100")) {
						}
					} catch (Exception e) {

						e.printStackTrace();
					}
					break;
				}
			}
		}

		// Tag groups skip items that have no tag or whose category is not in the category list.
		// Categories with pinyin "1" are dropped for 外卖 and 自提 tables, and those with pinyin "2"
		// are dropped for all other tables. A tag with no remaining items gets no group.
		for (TagEx te : Util.getTagList()) {
			ArrayList<HashMap<String, String>> al = new ArrayList<HashMap<String, String>>();
			for (ItemEx ie : Util.getItemList()) {
				if (ie.getTagId() == null) {
					continue;
				}
				if (ie.getTagId().equals(te.getSeqId())
						&& ie.getDiscontinued() == 0) {

					CategoryEx ce = null;
					for (CategoryEx cce : Util.getCateList()) {
						if (cce.getSeqId().equals(ie.getCategoryId())) {
							ce = cce;
							break;
						}
					}
					if (ce == null) {
						continue;
					}
					if (ce.getPinyin().equals("1")) {
						if (currentTableName.equals("外卖")
								|| currentTableName.equals("自提")) {
							continue;
						}
					}
					if (ce.getPinyin().equals("2")) {
						if (!currentTableName.equals("外卖")
								&& !currentTableName.equals("自提")) {
							continue;
						}
					}

					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("seqId", ie.getSeqId());
					hm.put("itemName", ie.getItemName());
					hm.put("itemPrice",
							(ie.getPrice() + ""));

					String amount = "";
					String englishName = "";
					String itemRemark = "";
					try {
						englishName = Util.om.readValue(ie.getEnglishName(),
								EnglishNameEx.class).getGuige();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (Util.isGuige(englishName)) {
						String[] guigeName = englishName.split(";");// 规格名
						for (int k = 0; k < guigeName.length; k++) {
							String guige = guigeName[k].split("###")[0];
							OrderItemEx tempOi = oimap.get(ie.getSeqId()
									+ ie.getItemName() + "[" + guige
									+ "]");

							if (tempOi == null) {
								amount += "0;";
							} else {
								amount += Util.fixNumberToString(tempOi
										.getAmount()) + ";";
								itemRemark = tempOi.getItemRemark();
							}
						}
						amount = amount.substring(0, amount.length() - 1);
					} else {
						OrderItemEx tempOi = oimap.get(ie.getSeqId()
								+ ie.getItemName());

						if (tempOi != null) {
							amount = Util.fixNumberToString(tempOi.getAmount());
						} else {
							amount = "0";
						}
						if (tempOi != null) {
							itemRemark = tempOi.getItemRemark();
						}
					}
					hm.put("itemRemark", itemRemark);

					hm.put("amount", amount);
					hm.put("categoryId", ie.getCategoryId());
					hm.put("tagId", ie.getTagId());
					hm.put("unitId", ie.getUnitId());
					hm.put("stock", ie.getStock() + "");
					hm.put("englishName", ie.getEnglishName());
					al.add(hm);
				}
			}
			if (al.size() > 0) {
				list.add(al);
				cateList.add(te.getTagName());
			}
		}

		// 按分类生成菜品分组
		for (CategoryEx ce : Util.getCateList()) {
			ArrayList<HashMap<String, String>> al = new ArrayList<HashMap<String, String>>();
			// The category named 临时菜 always gets a leading placeholder row with seqId "-1", so
			// that category produces a group even when it has no items.
			if (ce.getCategoryName().equals("临时菜")) {
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("seqId", "-1");
				hm.put("amount", "0");
				hm.put("categoryId", ce.getSeqId());
				al.add(hm);
			}
			for (ItemEx ie : Util.getItemList()) {
				if (ie.getCategoryId().equals(ce.getSeqId())
						&& ie.getDiscontinued() == 0) {
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("seqId", ie.getSeqId());
					hm.put("itemName", ie.getItemName());
					hm.put("itemPrice", (ie.getPrice() + ""));
					String itemRemark = "";

					String amount = "";
					String englishName = "";
					try {
						englishName = Util.om.readValue(ie.getEnglishName(),
								EnglishNameEx.class).getGuige();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (Util.isGuige(englishName)) {
						String[] guigeName = englishName.split(";");// 规格名
						for (int k = 0; k < guigeName.length; k++) {
							String guige = guigeName[k].split("###")[0];
							OrderItemEx tempOi = oimap.get(ie.getSeqId()
									+ ie.getItemName() + "[" + guige
									+ "]");

							if (tempOi == null) {
								amount += "0;";
							} else {
								amount += Util.fixNumberToString(tempOi
										.getAmount()) + ";";
								itemRemark = tempOi.getItemRemark();
							}
						}
						amount = amount.substring(0, amount.length() - 1);
					} else {
						OrderItemEx tempOi = oimap.get(ie.getSeqId()
								+ ie.getItemName());

						if (tempOi != null) {
							amount = Util.fixNumberToString(tempOi.getAmount());
						} else {
							amount = "0";
						}
						if (tempOi != null) {
							itemRemark = tempOi.getItemRemark();
						}
					}
					hm.put("itemRemark", itemRemark);

					hm.put("amount", amount);

					hm.put("categoryId", ie.getCategoryId());
					hm.put("tagId", ie.getTagId());
					hm.put("unitId", ie.getUnitId());
					hm.put("stock", ie.getStock() + "");
					hm.put("englishName", ie.getEnglishName());
					al.add(hm);
				}
			}
			// Category groups apply the same pinyin rule, but to the whole group after it is built
			// rather than item by item.
			if (al.size() > 0) {
				if (ce.getPinyin().equals("1")) {
					if (currentTableName.equals("外卖")
							|| currentTableName.equals("自提")) {
						continue;
					}
				}
				if (ce.getPinyin().equals("2")) {
					if (!currentTableName.equals("外卖")
							&& !currentTableName.equals("自提")) {
						continue;
					}
				}
				list.add(al);
				cateList.add(ce.getCategoryName());
			}
		}

		// The adapter is created once over list and cateList, and later rebuilds only notify it.
		if (elvAdapter == null) {
			elvAdapter = new MenuExpandableAdapter(currentOrderId, cateList, list,
					getLayoutInflater(), menuOIHandler, showZeroSet);
			elv.setAdapter(elvAdapter);
		}
		elvAdapter.notifyDataSetChanged();
		// A smooth scroll of 400 happens only from the third call onward.
		if (initMenuTimes > 2) {
			elv.smoothScrollByOffset(400);
		}
	}

	@Override
	public void onBackPressed() {

		// Back closes one layer at a time: search mode first, then the open cart, and only then
		// the screen.
		if (elv.getVisibility() == View.GONE) {
			btnSearchCancel.performClick();

		} else {
			if (llMenuCart.getVisibility() == View.VISIBLE) {
				btnCartCart.performClick();
			} else {
				if (toMenuFlag) {

					// ts counts every row of this order, whatever its status. With any rows the
					// user confirms before the order is discarded. Without rows the order is
					// discarded at once. Both paths end with result 1003 and tabIndex 0.
					int ts = 0;
					synchronized (Util.orderItemList) {
						for (OrderItemEx oie : Util.orderItemList) {
							if (oie.getOrderId().equals(currentOrderId)) {
								ts++;
							}
						}
					}
					if (ts > 0) {
						AlertDialog.Builder ad = new AlertDialog.Builder(
								MenuActivity.this);
						ad.setTitle("取消本单");
						ad.setMessage("确定取消本单吗？");
						ad.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										discardOrder();

										Intent intent = new Intent();
										intent.putExtra("tabIndex", 0);
										setResult(1003, intent);
										finish();
										// 添加动画效果
										overridePendingTransition(
												R.anim.exit_old_up_to_mid,
												R.anim.exit_new_mid_to_bottom);
									}
								});
						ad.setNegativeButton("不取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});
						ad.show();
					} else {
						discardOrder();
						Intent intent = new Intent();
						intent.putExtra("tabIndex", 0);
						setResult(1003, intent);
						finish();
						// 添加动画效果
						overridePendingTransition(R.anim.exit_old_up_to_mid,
								R.anim.exit_new_mid_to_bottom);
					}
				} else {
					Intent intent = new Intent();
					intent.putExtra("tabIndex", -1);
					setResult(1001, intent);
					finish();
					// 添加动画效果
					overridePendingTransition(R.anim.exit_old_up_to_mid,
							R.anim.exit_new_mid_to_bottom);
				}
			}
		}
	}

	/**
	 * Fills mlvData from the item list for the current text and spinner type, and clears the
	 * results when the text is empty. The adapter keeps a reference to mlvData, which is why the
	 * list is cleared and refilled rather than replaced.
	 */
	private void initSearchResult() {

		String filterString = etSearchMenu.getText().toString();

		if (mlvData == null) {
			mlvData = new ArrayList<HashMap<String, String>>();
		}
		if (mlvAdapter == null) {
			mlvAdapter = new MenuListViewAdapter(currentOrderId, mlvData,
					MenuActivity.this, menuOIHandler, showZeroSet);
			lvSearchMenuResult.setAdapter(mlvAdapter);
		}
		mlvData.clear();

		if (!filterString.equals("")) {
			Integer searchType = spSearchType.getSelectedItemPosition() + 1;
			for (ItemEx ie : Util.getItemList()) {
				if (ie.getCategoryId() == null) {
					continue;
				}
				if (ie.getCategoryId().equals("")) {
					continue;
				}
				if (ie.getDiscontinued() == 1) {
					continue;
				}
				CategoryEx ce = null;
				for (CategoryEx cce : Util.getCateList()) {
					if (cce.getSeqId().equals(ie.getCategoryId())) {
						ce = cce;
						break;
					}
				}
				// Unlike the group list, an item whose category is not found is still searched.
				// Only the pinyin "1"/"2" table rules are applied, and only when the category
				// exists.
				if (ce != null) {
					if (ce.getPinyin().equals("1")) {
						if (currentTableName.equals("外卖")
								|| currentTableName.equals("自提")) {
							continue;
						}
					}
					if (ce.getPinyin().equals("2")) {
						if (!currentTableName.equals("外卖")
								&& !currentTableName.equals("自提")) {
							continue;
						}
					}

				}
				boolean jianpinOK = false;
				// Type 1 matches the text anywhere in the item name and is case-sensitive. Types 2
				// and 3 are case-insensitive prefix matches on the acronym and the assist code.
				// "ab" matches acronym "ABC" but not "CAB".
				switch (searchType) {
				case 1:
					jianpinOK = ie.getItemName().indexOf(filterString) > -1;
					break;
				case 2:
					jianpinOK = ie.getAcronym().toLowerCase(Locale.CHINA)
							.startsWith(filterString.toLowerCase(Locale.CHINA));
					break;
				case 3:
					jianpinOK = ie.getAssistCode()
							.toLowerCase(Locale.CHINA)
							.startsWith(filterString.toLowerCase(Locale.CHINA));
					break;
				}
				if (!jianpinOK) {
					continue;
				} else {
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("seqId", ie.getSeqId());
					hm.put("itemName", ie.getItemName());
					hm.put("itemPrice", (ie.getPrice() + ""));

					String amount = "";
					String englishName = "";
					String itemRemark = "";
					try {
						englishName = Util.om.readValue(ie.getEnglishName(),
								EnglishNameEx.class).getGuige();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Amounts and the remark follow the same per-entry rule as the group list, so
					// both views show the same values for an item.
					if (Util.isGuige(englishName)) {
						String[] guigeName = englishName.split(";");// 规格名
						for (int k = 0; k < guigeName.length; k++) {
							String guige = guigeName[k].split("###")[0];
							OrderItemEx tempOi = oimap.get(ie.getSeqId()
									+ ie.getItemName() + "[" + guige
									+ "]");

							if (tempOi == null) {
								amount += "0;";
							} else {
								amount += Util.fixNumberToString(tempOi
										.getAmount()) + ";";
								itemRemark = tempOi.getItemRemark();
							}
						}
						amount = amount.substring(0, amount.length() - 1);
					} else {
						OrderItemEx tempOi = oimap.get(ie.getSeqId()
								+ ie.getItemName());

						if (tempOi != null) {
							amount = Util.fixNumberToString(tempOi.getAmount());
						} else {
							amount = "0";
						}
						if (tempOi != null) {
							itemRemark = tempOi.getItemRemark();
						}
					}

					hm.put("itemRemark", itemRemark);
					hm.put("amount", amount);

					hm.put("categoryId", ie.getCategoryId());
					hm.put("tagId", ie.getTagId());
					hm.put("unitId", ie.getUnitId());
					hm.put("stock", ie.getStock() + "");
					hm.put("englishName", ie.getEnglishName());

					mlvData.add(hm);
				}

			}
		}
		mlvAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Util.con = getApplicationContext();
		Util.act = this;
		// The refresh timer runs only while the screen is in the foreground. Util.con and Util.act
		// are pointed back at this activity each time it resumes.
		startUITimer();
		Util.lunxunFlag = false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		stopUITimer();
		Util.lunxunFlag = true;
	}

	/**
	 * Stops any earlier timer first, so a second resume cannot leave two timers running. The
	 * daemon Timer posts "refreshUI" after one second and then every two seconds, and handler
	 * applies it on the main thread.
	 */
	private void startUITimer() {
		stopUITimer();
		uiTimerTask = new TimerTask() {

			@Override
			public void run() {
				if (handler != null) {
					Message msg = new Message();
					msg.obj = "refreshUI";
					handler.sendMessage(msg);
				}
			}
		};
		uiTimer = new Timer(true);
		uiTimer.schedule(uiTimerTask, 1000, 2000);
	}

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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fold_all:
			// Fold-all collapses every group and resets expandedGroup, which keeps the group click
			// logic in step with what is shown.
			for (int i = 0; i < elvAdapter.getGroupCount(); i++) {
				elv.collapseGroup(i);
			}
			expandedGroup = -1;
			btnShouqi.setEnabled(false);
			break;

		case R.id.btn_search_cancel:
			// Clearing focus sends the focus listener back to the group list.
			etSearchMenu.clearFocus();
			break;

		case R.id.btn_menu_cart_cart:
		case R.id.btn_menu_cart_close:

			// Closing the cart clears showZeroSet and rebuilds the menu with initMenuTimes set to
			// 1, so the rebuild does not scroll. cartFlag turns false so the remark shows in the
			// menu bar again.
			menuCartBg.setVisibility(View.GONE);
			llMenuCart.setVisibility(View.GONE);
			showZeroSet.clear();
			initMenuTimes = 1;
			initMenuList();
			cartFlag = false;
			updateMenuCart();

			break;

		case R.id.btn_menu_cart:
			etSearchMenu.clearFocus();
			menuCartBg.setVisibility(View.VISIBLE);
			llMenuCart.setVisibility(View.VISIBLE);

			cartFlag = true;

			// Opening the cart first drops the zero-amount entries that menuOIHandler left in
			// oimap. Keys are collected before removal so the map is not changed during iteration.
			ArrayList<String> al = new ArrayList<String>();
			for (Iterator<Map.Entry<String, OrderItemEx>> it = oimap
					.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, OrderItemEx> entry = it.next();
				if (entry.getValue().getAmount() == 0) {
					al.add(entry.getKey());
				}
			}
			for (String key : al) {
				oimap.remove(key);
			}

			updateMenuCart();

			break;

		case R.id.btn_menu_cart_remark:
		case R.id.btn_menu_remark:
			btnRemarkDo();

			break;

		case R.id.btn_menu_cart_empty:
			// Emptying sends a delete command for each pending row of this order and sets its
			// amount to 0. The rows stay in Util.orderItemList.
			synchronized (Util.orderItemList) {
				for (OrderItemEx oie : Util.orderItemList) {
					if (oie.getOrderId().equals(currentOrderId)
							&& oie.getItemStatus() == 0) {
						Command cmd = new Command();
						cmd.setTime(System.currentTimeMillis());
						cmd.setType("delete");
						cmd.setId(oie.getSeqId());
						cmd.setClas("orderitem");
						Util.addCommand(cmd);
						int index = Util.orderItemList.indexOf(oie);
						oie.setAmount(0);
						Util.orderItemList.set(index, oie);
					}
				}
			}
			oimap.clear();

			// The groups still hold the old amounts at this point, and the initMenuList call
			// further down rebuilds them from the now empty oimap.
			elvAdapter.notifyDataSetChanged();

			if (mlvData != null && mlvAdapter != null) {
				initSearchResult();
			}

			selectedItemAmount = 0;
			btnConfirm.setText("");
			btnXiadan.setText("");
			btnCartJiedan.setText("");
			btnCartXiadan.setText("");
			tvBtnMenuCartIcon.setText(getResources().getString(
					R.string.fa_shopping_cart));
			tvBtnMenuCartCartIcon.setText(getResources().getString(
					R.string.fa_shopping_cart));
			btnCart.setBackgroundColor(Color.parseColor("#2086bf"));
			btnCartCart.setBackgroundColor(Color
					.parseColor("#2086bf"));

			// 清空后关闭购物车
			menuCartBg.setVisibility(View.GONE);
			llMenuCart.setVisibility(View.GONE);
			showZeroSet.clear();
			initMenuTimes = 1;
			initMenuList();
			cartFlag = false;
			updateMenuCart();

			break;

		case R.id.btn_menu_cart_confirm:
		case R.id.btn_menu_confirm:
			// With nothing selected, confirm does nothing. Otherwise it finishes with result 1002
			// and tabIndex 0 and sends no command.
			if (selectedItemAmount == 0) {
				return;
			}

			Util.hideSoftKeyboard(etSearchMenu);
			Intent intent = new Intent();
			intent.putExtra("tabIndex", 0);
			setResult(1002, intent);
			finish();
			// 添加动画效果
			overridePendingTransition(R.anim.enter_new_bottom_to_top,
					R.anim.enter_old_mid_to_top);

			break;

		case R.id.btn_menu_cart_xiadan:
		case R.id.btn_menu_xiadan:
			if (selectedItemAmount == 0) {
				return;
			}

			// Presses less than 500 ms after the last accepted press are only logged. The time is
			// recorded before the delayed work, so a quick second tap during the 200 ms wait is
			// also ignored.
			if (System.currentTimeMillis() - btnClickTimeXiadan < 500) {
				Util.sendLogToServer("xiadan click , time : "
						+ (System.currentTimeMillis() - btnClickTimeXiadan));
				return;
			} else {
				btnClickTimeXiadan = System.currentTimeMillis();
			}
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					// Every pending row with a non-zero amount is collected and moved to status 1
					// under the list lock. All of them then go in one "xiadan" order command,
					// along with a map of the order id and status "1".
					ArrayList<OrderItemEx> oieList = new ArrayList<OrderItemEx>();

					synchronized (Util.orderItemList) {
						for (OrderItemEx oie : Util.orderItemList) {
							if (oie.getOrderId().equals(currentOrderId)
									&& oie.getItemStatus() == 0
									&& oie.getAmount() != 0) {
								oieList.add(oie);

								oie.setItemStatus(1);
							}
						}
					}
					Command cmd = new Command();
					cmd.setTime(System.currentTimeMillis());
					cmd.setType("xiadan");
					cmd.setId(currentOrderId);
					cmd.setClas("order");
					cmd.setObj(oieList);
					HashMap<String, String> hmm = new HashMap<String, String>();
					hmm.put("orderId", currentOrderId);
					hmm.put("status", "1");
					cmd.setMap(hmm);
					Util.addCommand(cmd);

					// When the print option is on, a "print" command carries the same rows
					// serialised to JSON as its content. If serialisation fails, the command is
					// still queued without that content.
					if (Util.getInStoreWaiterOrderPrintAvailable()) {
						Command cmdPrint = new Command();
						cmdPrint.setTime(System.currentTimeMillis());
						cmdPrint.setType("print");
						cmdPrint.setId(currentOrderId);
						cmdPrint.setClas("some2");
						try {
							cmdPrint.setContent(Util.om
									.writeValueAsString(oieList));
						} catch (JsonProcessingException e) {
							e.printStackTrace();
						}
						Util.addCommand(cmdPrint);
					}

					Util.hideSoftKeyboard(etSearchMenu);
					Intent intent = new Intent();
					intent.putExtra("tabIndex", 0);
					setResult(1001, intent);
					finish();
					// 添加动画效果
					overridePendingTransition(R.anim.enter_new_bottom_to_top,
							R.anim.enter_old_mid_to_top);
				}
			}, 200);

			break;

		case R.id.btn_clear:
			etSearchMenu.setText("");
			Util.showSoftKeyboard(etSearchMenu);
			break;
		default:
			break;
		}

	}

	/**
	 * Builds the whole-order remark dialog on Util.act. It loads the current remark from the
	 * order's ExRemark JSON and, on confirm, writes the edited text back into that JSON and queues
	 * an order update.
	 */
	private void btnRemarkDo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Util.act);
		builder.setTitle("整单备注（限50字）");
		View dialogContent = View.inflate(Util.act,
				R.layout.dialog_order_all_remark, null);
		builder.setView(dialogContent);
		builder.setCancelable(false);

		final EditText etRemark = (EditText) dialogContent
				.findViewById(R.id.et_remark);
		LinearLayout llRemarkLine1 = (LinearLayout) dialogContent
				.findViewById(R.id.ll_order_dialog_ar_line1);
		LinearLayout llRemarkLine2 = (LinearLayout) dialogContent
				.findViewById(R.id.ll_order_dialog_ar_line2);
		Button btnR1 = (Button) dialogContent.findViewById(R.id.btn_remark_1);
		Button btnR2 = (Button) dialogContent.findViewById(R.id.btn_remark_2);
		Button btnR3 = (Button) dialogContent.findViewById(R.id.btn_remark_3);
		Button btnR4 = (Button) dialogContent.findViewById(R.id.btn_remark_4);
		Button btnR5 = (Button) dialogContent.findViewById(R.id.btn_remark_5);
		Button btnR6 = (Button) dialogContent.findViewById(R.id.btn_remark_6);
		Button btnR7 = (Button) dialogContent.findViewById(R.id.btn_remark_7);
		Button btnR8 = (Button) dialogContent.findViewById(R.id.btn_remark_8);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A preset is appended after a space when the box already has text, and the cursor
				// moves to the end. Each button reads its preset by index at click time.
				String temp = "";
				String beforeText = etRemark.getText().toString();
				if (!beforeText.equals("")) {
					temp = " ";
				}
				switch (v.getId()) {
				case R.id.btn_remark_1:
					temp += Util.getWaiterRemark().get(0);
					break;

				case R.id.btn_remark_2:
					temp += Util.getWaiterRemark().get(1);
					break;

				case R.id.btn_remark_3:
					temp += Util.getWaiterRemark().get(2);
					break;

				case R.id.btn_remark_4:
					temp += Util.getWaiterRemark().get(3);
					break;

				case R.id.btn_remark_5:
					temp += Util.getWaiterRemark().get(4);
					break;

				case R.id.btn_remark_6:
					temp += Util.getWaiterRemark().get(5);
					break;

				case R.id.btn_remark_7:
					temp += Util.getWaiterRemark().get(6);
					break;

				case R.id.btn_remark_8:
					temp += Util.getWaiterRemark().get(7);
					break;

				default:
					break;
				}

				etRemark.setText(etRemark.getText().toString() + temp);

				etRemark.setSelection(etRemark.length());
			}
		};

		btnR1.setOnClickListener(listener);
		btnR2.setOnClickListener(listener);
		btnR3.setOnClickListener(listener);
		btnR4.setOnClickListener(listener);
		btnR5.setOnClickListener(listener);
		btnR6.setOnClickListener(listener);
		btnR7.setOnClickListener(listener);
		btnR8.setOnClickListener(listener);

		// The cases fall through on purpose, so a size of N shows buttons N down to 1. With 6
		// presets, buttons 6 to 1 are shown along with both rows. With 1 to 4 presets only the
		// first row shows. More than 8 presets reaches default and no button is shown.
		switch (Util.getWaiterRemark().size()) {
		case 8:
			btnR8.setText(Util.getWaiterRemark().get(7));
			btnR8.setVisibility(View.VISIBLE);
		case 7:
			btnR7.setText(Util.getWaiterRemark().get(6));
			btnR7.setVisibility(View.VISIBLE);
		case 6:
			btnR6.setText(Util.getWaiterRemark().get(5));
			btnR6.setVisibility(View.VISIBLE);
		case 5:
			btnR5.setText(Util.getWaiterRemark().get(4));
			btnR5.setVisibility(View.VISIBLE);
			llRemarkLine2.setVisibility(View.VISIBLE);
		case 4:
			btnR4.setText(Util.getWaiterRemark().get(3));
			btnR4.setVisibility(View.VISIBLE);
		case 3:
			btnR3.setText(Util.getWaiterRemark().get(2));
			btnR3.setVisibility(View.VISIBLE);
		case 2:
			btnR2.setText(Util.getWaiterRemark().get(1));
			btnR2.setVisibility(View.VISIBLE);
		case 1:
			btnR1.setText(Util.getWaiterRemark().get(0));
			btnR1.setVisibility(View.VISIBLE);
			llRemarkLine1.setVisibility(View.VISIBLE);
		default:
			break;
		}
		Button btnBack = (Button) dialogContent
				.findViewById(R.id.btn_remark_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// This back button removes one character from the end of the remark, and does
				// nothing when the box is empty.
				String oldstr = etRemark.getText().toString();
				if (oldstr.length() > 0) {
					etRemark.setText(oldstr.substring(0, oldstr.length() - 1));
					etRemark.setSelection(etRemark.length());
				}
			}
		});

		synchronized (Util.orderList) {
			for (OrderEx oe : Util.orderList) {
				if (oe.getSeqId().equals(currentOrderId)) {
					try {
						// An order with an empty remark is first given a serialised default
						// ExRemark, so the read below always has JSON to parse.
						if (oe.getRemark().equals("")) {
							oe.setRemark(Util.om
									.writeValueAsString(new ExRemark()));
						}
						ExRemark er = Util.om.readValue(oe.getRemark(),
								ExRemark.class);
						etRemark.setText(er.getRemark());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}

		// 设置自定义dialog的按钮事件
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				synchronized (Util.orderList) {
					for (OrderEx o : Util.orderList) {
						if (o.getSeqId().equals(currentOrderId)) {
							try {
								if (o.getRemark().equals("")) {
									o.setRemark(Util.om
											.writeValueAsString(new ExRemark()));
								}
								ExRemark ee = Util.om.readValue(o.getRemark(),
										ExRemark.class);

								// Newlines are turned into spaces before saving. The rest of the
								// ExRemark fields are kept because the object is read, changed and
								// written back.
								ee.setRemark(etRemark.getText().toString()
										.replace("\n", " "));
								o.setRemark(Util.om.writeValueAsString(ee));

							} catch (Exception e) {
								e.printStackTrace();
							}
							// The update command is queued even when reading or writing the remark
							// failed.
							Command cmd = new Command();
							cmd.setTime(System.currentTimeMillis());
							cmd.setType("update");
							cmd.setId(o.getSeqId());
							cmd.setClas("order");
							Util.addCommand(cmd);
							break;
						}
					}
				}

				updateMenuCart();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		final AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				// 强制显示软键盘
				Util.showSoftKeyboard(MenuActivity.this);
				// 设置光标
				etRemark.requestFocus();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				// 强制关闭软键盘
				Util.hideSoftKeyboard(MenuActivity.this);
			}
		});

		dialog.show();
	}

	/**
	 * Marks every order with the current id as discarded and queues an order update command for
	 * each one.
	 */
	private void discardOrder() {
		synchronized (Util.orderList) {
			for (OrderEx oe : Util.orderList) {
				if (oe.getSeqId().equals(currentOrderId)) {
					int index = Util.orderList.indexOf(oe);
					oe.setDiscard(1);
					Util.orderList.set(index, oe);

					Command cmd = new Command();
					cmd.setTime(System.currentTimeMillis());
					cmd.setType("update");
					cmd.setId(oe.getSeqId());
					cmd.setClas("order");
					Util.addCommand(cmd);
				}
			}
		}

	}

	/**
	 * Refreshes the cart list, which reads oimap directly, then recomputes the total and the
	 * remark display.
	 */
	private void updateMenuCart() {
		if (cartAdapter == null) {
			cartAdapter = new MenuCartListViewAdapter(currentOrderId, oimap,
					MenuActivity.this, menuOIHandler, showZeroSet);
			lvCartOil.setAdapter(cartAdapter);
		}
		cartAdapter.notifyDataSetChanged();

		// 购物车合计金额
		double heji = 0;
		for (Map.Entry<String, OrderItemEx> entry : oimap.entrySet()) {
			OrderItemEx oi = entry.getValue();
			heji += oi.getAmount() * oi.getPrice();
		}
		tvCartHeji.setText("\uffe5" + Util.fixNumberToString(heji));

		synchronized (Util.orderList) {
			for (OrderEx oe : Util.orderList) {
				if (oe.getSeqId().equals(currentOrderId)) {
					try {
						if (oe.getRemark().equals("")) {
							oe.setRemark(Util.om
									.writeValueAsString(new ExRemark()));
						}
						ExRemark er = Util.om.readValue(oe.getRemark(),
								ExRemark.class);
						// A non-empty remark is shown in the cart panel while the cart is open and
						// in the menu bar otherwise. An empty or missing remark hides both places.
						if (er.getRemark() != null && !er.getRemark().equals("")) {
							tvMenuRemark.setText(er.getRemark());
							tvMenuCartRemark.setText(er.getRemark());
							if (cartFlag) {
								llMenuRemark.setVisibility(View.GONE);
								llCartRemark.setVisibility(View.VISIBLE);
							} else {
								llMenuRemark.setVisibility(View.VISIBLE);
								llCartRemark.setVisibility(View.GONE);
							}
						} else {
							llMenuRemark.setVisibility(View.GONE);
							llCartRemark.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
