/*
 * Keeps the app's shared lists in `Util` (tables, items, categories, tags, units, users, orders,
 * order items) in step with the store's server, fetching each as JSON through OkHttpUtils and
 * parsing it with Jackson. `refreshCache` fires six list requests at once and polls a shared
 * counter until every one has reported, then tells the caller's `Handler`. The `singleRefresh*`
 * methods reload one list each and raise its matching `Util` flag rather than sending a message.
 * `refreshOandOIv2` merges the server's orders and order items into the local lists instead of
 * replacing them, and `updateGuestList` feeds recent order remarks to `Util.addAddress`.
 */
package com.elrorel.weidian.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elrorel.weidian.entity.CategoryEx;
import com.elrorel.weidian.entity.ItemEx;
import com.elrorel.weidian.entity.OrderEx;
import com.elrorel.weidian.entity.OrderItemEx;
import com.elrorel.weidian.entity.TableEx;
import com.elrorel.weidian.entity.TagEx;
import com.elrorel.weidian.entity.UnitEx;
import com.elrorel.weidian.entity.UserEx;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

public class DataUtil {
	/**
	 * Shared by every callback in this class except `updateGuestList`, which parses with
	 * `Util.om`, and `getOrderItemListOfThisOrder`, which makes its own mapper.
	 */
	private ObjectMapper om = new ObjectMapper();
	
	/**
	 * Counts the `refreshCache` requests that have finished, whether they succeeded, failed to
	 * parse or failed to connect; it is reset at the start of each `refreshCache`.
	 */
	private int doneCount = 0;
	/**
	 * Must equal the number of requests that `refreshCache` starts and counts, which is six;
	 * `rcItemRe` belongs to `refreshItemList` and is not counted.
	 */
	private int target = 6;
	private RequestCall rcTable = null;
	private RequestCall rcItem = null;
	private RequestCall rcCategory = null;
	private RequestCall rcTag = null;
	private RequestCall rcUnit = null;
	private RequestCall rcUser = null;
	private RequestCall rcItemRe = null;
	/**
	 * Each of the six callbacks adds one to `doneCount` on every outcome, so the timer below fires
	 * once all have returned even if some failed. A list whose response fails to parse keeps its
	 * previous contents, because the new `ArrayList` is assigned only after `readValue` succeeds.
	 */
	public void refreshCache(final Handler handler) {
		System.out.println("refreshCache");
		
		// Restarts the count so that a second call does not begin at six and signal before its own
		// requests have returned.
		doneCount = 0;
		rcTable = OkHttpUtils.get()
				.url("http://"+Util.getProjectPath()+"/api/table/list")
				.addHeader("Accept", "application/json")
				.addParams("storeId", Util.getStoreId())
				.build();
		// The empty `categoryId` and `tagId` with `orderby=categoryId` ask for every item in the
		// store, sorted by category; `refreshItemList` and `singleRefreshItemList` send the same
		// query.
		rcItem = OkHttpUtils.get()
				.url("http://"+Util.getProjectPath()+"/api/item/list")
				.addHeader("Accept", "application/json")
				.addParams("storeId", Util.getStoreId())
				.addParams("categoryId", "")
				.addParams("tagId", "")
				.addParams("orderby", "categoryId")
				.build();
		rcCategory = OkHttpUtils.get()
				.url("http://"+Util.getProjectPath()+"/api/category/list")
				.addHeader("Accept", "application/json")
				.addParams("storeId", Util.getStoreId())
				.build();
		rcTag = OkHttpUtils.get()
				.url("http://"+Util.getProjectPath()+"/api/tag/list")
				.addHeader("Accept", "application/json")
				.addParams("storeId", Util.getStoreId())
				.build();
		rcUnit = OkHttpUtils.get()
				.url("http://"+Util.getProjectPath()+"/api/unit/list")
				.addHeader("Accept", "application/json")
				.addParams("storeId", Util.getStoreId())
				.build();
		rcUser = OkHttpUtils.get()
				.url("http://"+Util.getProjectPath()+"/api/user/list")
				.addHeader("Accept", "application/json")
				.addParams("storeId", Util.getStoreId())
				.build();
		
		rcTable.execute(new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				try {
					// A failure here jumps to the catch block, which still counts the request, so
					// the old `Util.tableList` stays in place.
					TableEx[] arr = om.readValue(response, TableEx[].class);
					
					// A new list replaces the old one, so code still holding the old reference
					// keeps the old contents.
					Util.tableList = new ArrayList<TableEx>();
					for(TableEx ex:arr){
						Util.tableList.add(ex);
					}
					
					doneCount++;
				} catch (Exception e) {
					e.printStackTrace();
					doneCount++;
				} 
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				// A network failure counts as done too; without this increment the poll below
				// would never reach `target`.
				doneCount++;
			}
		});
		rcItem.execute(new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				try {
					ItemEx[] arr = om.readValue(response, ItemEx[].class);
					
					Util.itemList = new ArrayList<ItemEx>();
					for(ItemEx ex:arr){
						Util.itemList.add(ex);
					}
					
					doneCount++;
				} catch (Exception e) {
					e.printStackTrace();
					doneCount++;
				} 
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				doneCount++;
			}
		});
		rcCategory.execute(new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				try {
					CategoryEx[] arr = om.readValue(response, CategoryEx[].class);
					
					Util.categoryList = new ArrayList<CategoryEx>();
					for(CategoryEx ex:arr){
						Util.categoryList.add(ex);
					}
					
					doneCount++;
				} catch (Exception e) {
					e.printStackTrace();
					doneCount++;
				} 
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				doneCount++;
			}
		});
		rcTag.execute(new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				try {
					TagEx[] arr = om.readValue(response, TagEx[].class);
					
					Util.tagList = new ArrayList<TagEx>();
					for(TagEx ex:arr){
						Util.tagList.add(ex);
					}
					
					doneCount++;
				} catch (Exception e) {
					e.printStackTrace();
					doneCount++;
				} 
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				doneCount++;
			}
		});
		rcUnit.execute(new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				try {
					UnitEx[] arr = om.readValue(response, UnitEx[].class);
					
					Util.unitList = new ArrayList<UnitEx>();
					for(UnitEx ex:arr){
						Util.unitList.add(ex);
					}
					
					doneCount++;
				} catch (Exception e) {
					e.printStackTrace();
					doneCount++;
				} 
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				doneCount++;
			}
		});
		rcUser.execute(new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				try {
					UserEx[] arr = om.readValue(response, UserEx[].class);
					
					Util.userList = new ArrayList<UserEx>();
					for(UserEx ex:arr){
						Util.userList.add(ex);
					}
					
					doneCount++;
				} catch (Exception e) {
					e.printStackTrace();
					doneCount++;
				} 
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				doneCount++;
			}
		});
		
		// A daemon timer, so a poll that never reaches `target` does not keep the JVM alive. It
		// first checks after 100 ms and then every 500 ms.
		final Timer t = new Timer(true);
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				// Equality, not `>=`, is the test, so it relies on each request adding exactly
				// one.
				if(doneCount == target){
					t.cancel();
					// The request references are cleared only once all six have finished.
					rcTable = null;
					rcItem = null;
					rcCategory = null;
					rcTag = null;
					rcUnit = null;
					rcUser = null;
					// With a null handler the refresh still completes, but no one is notified.
					if(handler != null){
						Message m = new Message();
						m.obj = "refreshCache";
						handler.sendMessage(m);
					}
				}
			}
		}, 100, 500);
	}
	private RequestCall rcOrderAddr = null;
	/**
	 * Gathers the seq ids of tables named 外卖, 自提 or 堂食. It then loads recent orders and, for each
	 * order whose table name is among those ids, passes the order's remark to `Util.addAddress`.
	 * Iterating `Util.tableList` assumes `refreshCache` or `singleRefreshTableList` has already
	 * filled it.
	 */
	public void updateGuestList(final Context context) {
		final ArrayList<String> outstoreTableId = new ArrayList<String>();
		for(TableEx tx:Util.tableList){
			if(tx.getTableName().equals("外卖") || tx.getTableName().equals("自提") || tx.getTableName().equals("堂食")){
				outstoreTableId.add(tx.getSeqId());
			}
		}
		// `dateFrom` is now minus five days in milliseconds: 5*24*3600 gives 432000, and the
		// trailing `1000L` makes the product the long 432,000,000. The query asks for `status` 2
		// and `discard` 0.
		rcOrderAddr = OkHttpUtils.get()
				.url("http://"+Util.getProjectPath()+"/api/order/list")
				.addHeader("Accept", "application/json")
				.addParams("storeId", Util.getStoreId())
				.addParams("tableName", "")
				.addParams("status", "2")
				.addParams("discard", "0")
				.addParams("dateFrom", String.valueOf(new Date().getTime() - 5*24*3600*1000L))
				.addParams("dateTo", "0")
				.build();
		rcOrderAddr.execute(new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				try {
					final OrderEx[] arr = Util.om.readValue(response, OrderEx[].class);
					// An empty array starts no timer.
					if(arr.length > 0){
						// Handles one order per 50 ms tick on a timer thread instead of the
						// callback's thread.
						final Timer t = new Timer();
						t.schedule(new TimerTask() {
							// The task's own position in `arr`; it starts at 0 and advances once
							// per run.
							int index = 0;
							@Override
							public void run() {
								OrderEx oex = arr[index];
								if(outstoreTableId.indexOf(oex.getTableName()) > -1){
									Util.addAddress(context, oex.getRemark());
								}
								// Cancels after handling the last element. For a length of 3, the
								// runs see index 0, 1 and 2, and at 2 the difference is 1, so the
								// timer stops before index could reach 3.
								if(arr.length - index == 1){
									t.cancel();
								}
								index++;
							}
						}, 1, 50);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after a parse failure as well as after success. `onError` leaves the field
				// as it is.
				rcOrderAddr = null;
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				
			}
		});
	}
	
	/**
	 * Reloads only the item list and then posts "refreshItemList" to `handler`. A null handler
	 * throws inside the try; the exception is only printed, and `rcItemRe` is then not cleared.
	 */
	public void refreshItemList(final Handler handler) {
		rcItemRe = OkHttpUtils.get()
				.url("http://"+Util.getProjectPath()+"/api/item/list")
				.addHeader("Accept", "application/json")
				.addParams("storeId", Util.getStoreId())
				.addParams("categoryId", "")
				.addParams("tagId", "")
				.addParams("orderby", "categoryId")
				.build();
		rcItemRe.execute(new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				try {
					ItemEx[] arr = om.readValue(response, ItemEx[].class);
					
					Util.itemList = new ArrayList<ItemEx>();
					for(ItemEx ex:arr){
						Util.itemList.add(ex);
					}
					
					Message m = new Message();
					m.obj = "refreshItemList";
					handler.sendMessage(m);
					
					rcItemRe = null;
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				
			}
		});
	}
	
	private RequestCall singleRcTable = null;
    private RequestCall singleRcItem = null;
    private RequestCall singleRcCategory = null;
    private RequestCall singleRcTag = null;
    private RequestCall singleRcUnit = null;
    private RequestCall singleRcUser = null;
	/**
	 * Unlike `refreshCache`, this clears and refills the existing `Util.tableList` in place, so
	 * any reference held elsewhere sees the new rows. It then sets `Util.tableListFlag`; a parse
	 * or network failure leaves the flag unchanged.
	 */
	public void singleRefreshTableList() {
		singleRcTable = OkHttpUtils.get()
				.url("http://"+Util.getProjectPath()+"/api/table/list")
				.addHeader("Accept", "application/json")
				.addParams("storeId", Util.getStoreId())
				.build();
		singleRcTable.execute(new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				try {
					TableEx[] arr = om.readValue(response, TableEx[].class);
					
					// Creates the list only on first use, so that `clear()` below never runs on
					// null.
					if(Util.tableList == null){
						Util.tableList = new ArrayList<TableEx>();
					}
					Util.tableList.clear();
					for(TableEx ex:arr){
						Util.tableList.add(ex);
					}
					
					Util.tableListFlag = true;
					singleRcTable = null;
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				
			}
		});
	}
	/**
	 * Works the same way as `singleRefreshTableList`, for `Util.tagList` and `Util.tagListFlag`.
	 */
	public void singleRefreshTagList() {
		singleRcTag = OkHttpUtils.get()
				.url("http://"+Util.getProjectPath()+"/api/tag/list")
				.addHeader("Accept", "application/json")
				.addParams("storeId", Util.getStoreId())
				.build();
		singleRcTag.execute(new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				try {
					TagEx[] arr = om.readValue(response, TagEx[].class);
					
					if(Util.tagList == null){
						Util.tagList = new ArrayList<TagEx>();
					}
					Util.tagList.clear();
					for(TagEx ex:arr){
						Util.tagList.add(ex);
					}
					
					Util.tagListFlag = true;
					singleRcTag = null;
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				
			}
		});
	}
	/**
	 * Works the same way as `singleRefreshTableList`, for `Util.categoryList` and
	 * `Util.categoryListFlag`.
	 */
	public void singleRefreshCategoryList() {
		singleRcCategory = OkHttpUtils.get()
				.url("http://"+Util.getProjectPath()+"/api/category/list")
				.addHeader("Accept", "application/json")
				.addParams("storeId", Util.getStoreId())
				.build();
		singleRcCategory.execute(new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				try {
					CategoryEx[] arr = om.readValue(response, CategoryEx[].class);
					
					if(Util.categoryList == null){
						Util.categoryList = new ArrayList<CategoryEx>();
					}
					Util.categoryList.clear();
					for(CategoryEx ex:arr){
						Util.categoryList.add(ex);
					}
					
					Util.categoryListFlag = true;
					singleRcCategory = null;
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				
			}
		});
	}
	/**
	 * Works the same way as `singleRefreshTableList`, for `Util.unitList` and `Util.unitListFlag`.
	 */
	public void singleRefreshUnitList() {
		singleRcUnit = OkHttpUtils.get()
				.url("http://"+Util.getProjectPath()+"/api/unit/list")
				.addHeader("Accept", "application/json")
				.addParams("storeId", Util.getStoreId())
				.build();
		singleRcUnit.execute(new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				try {
					UnitEx[] arr = om.readValue(response, UnitEx[].class);
					
					if(Util.unitList == null){
						Util.unitList = new ArrayList<UnitEx>();
					}
					Util.unitList.clear();
					for(UnitEx ex:arr){
						Util.unitList.add(ex);
					}
					
					Util.unitListFlag = true;
					singleRcUnit = null;
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				
			}
		});
	}
	/**
	 * Works the same way as `singleRefreshTableList`, for `Util.userList` and `Util.userListFlag`.
	 */
	public void singleRefreshUserList() {
		singleRcUser = OkHttpUtils.get()
				.url("http://"+Util.getProjectPath()+"/api/user/list")
				.addHeader("Accept", "application/json")
				.addParams("storeId", Util.getStoreId())
				.build();
		singleRcUser.execute(new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				try {
					UserEx[] arr = om.readValue(response, UserEx[].class);
					
					if(Util.userList == null){
						Util.userList = new ArrayList<UserEx>();
					}
					Util.userList.clear();
					for(UserEx ex:arr){
						Util.userList.add(ex);
					}
					
					Util.userListFlag = true;
					singleRcUser = null;
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				
			}
		});
	}
	/**
	 * Unlike the other `singleRefresh*` methods, this assigns a new `ArrayList` to `Util.itemList`
	 * instead of refilling the old one in place.
	 */
	public void singleRefreshItemList() {
		singleRcItem = OkHttpUtils.get()
				.url("http://"+Util.getProjectPath()+"/api/item/list")
				.addHeader("Accept", "application/json")
				.addParams("storeId", Util.getStoreId())
				.addParams("categoryId", "")
				.addParams("tagId", "")
				.addParams("orderby", "categoryId")
				.build();
		singleRcItem.execute(new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				try {
					ItemEx[] arr = om.readValue(response, ItemEx[].class);
					
					Util.itemList = new ArrayList<ItemEx>();
					for(ItemEx ex:arr){
						Util.itemList.add(ex);
					}
					
					Util.itemListFlag = true;
					singleRcItem = null;
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				
			}
		});
	}

	private RequestCall rcOaoiv2 = null;
	/**
	 * Set while a request is in flight, so calls made before its callback returns are ignored.
	 * Every exit path of the callback resets it.
	 */
	private boolean refreshOaoiv2Flag = false;
	/**
	 * Loads all orders and order items for the store in one request and merges them into
	 * `Util.orderList` and `Util.orderItemList`. It then notifies `handler` with "refreshOaoi",
	 * sets both list flags and clears `Util.cmdBusy`.
	 */
	public void refreshOandOIv2(final Handler handler) {
		if(refreshOaoiv2Flag){
			return;
		}
		
		System.out.println("refreshOandOIv2 start");
		
		refreshOaoiv2Flag = true;
		// Builds its URL from `Util.PROJECTPATH`, not `getProjectPath()`, and allows 60 s for
		// connecting, reading and writing.
		rcOaoiv2 = OkHttpUtils.get()
				.url("http://"+Util.PROJECTPATH+"/api/order/list/app")
				.addHeader("Accept", "application/json")
				.addParams("storeId", Util.getStoreId())
				.build()
				.connTimeOut(60 * 1000)
				.readTimeOut(60 * 1000)
				.writeTimeOut(60 * 1000);
		rcOaoiv2.execute(new StringCallback() {
			@Override
			public void onResponse(String response, int id) {
				try {
					// The response is a JSON object whose "olist" and "oilist" values are
					// themselves JSON strings, so each is parsed a second time below. A missing
					// key yields null, the parse throws, and the outer catch runs.
					HashMap hm = om.readValue(response, HashMap.class);
					
					final OrderEx[] arro = om.readValue((String)hm.get("olist"), OrderEx[].class);
					final OrderItemEx[] arroi = om.readValue((String)hm.get("oilist"), OrderItemEx[].class);
					
					// Locks on the list object itself, so other code that synchronizes on
					// `Util.orderList` cannot see a half-merged list.
					synchronized (Util.orderList) {
						for(OrderEx oex:arro){
							boolean flag = false;	// orderlist contains oex
							
							// An upsert by seq id: an order the server returns replaces the local
							// entry at the same index, keeping its position, and is appended if it
							// is new.
							for(int i=0;i<Util.orderList.size();i++){
								final OrderEx oex_local = Util.orderList.get(i);
								
								if(oex_local.getSeqId().equals(oex.getSeqId())){
									Util.orderList.set(i, oex);
									
									flag = true;
									break;
								}
							}
							if(flag == false){
								Util.orderList.add(oex);
							}
						}
						
						// Removal happens in a second pass because removing from `Util.orderList`
						// while the for-each loop iterates it would fail.
						List<OrderEx> toRemove = Collections.synchronizedList(new ArrayList<OrderEx>());
						for(OrderEx oex_local : Util.orderList){
							boolean flag2 = false;	// arro contains oex_local
							for(int i=0;i<arro.length;i++){
								final OrderEx oex = arro[i];
								if(oex_local.getSeqId().equals(oex.getSeqId())){
									flag2 = true;
									break;
								}
							}
							// Only local orders with 32-character seq ids are dropped when the
							// server no longer lists them; ids of any other length are kept even
							// if absent.
							if(flag2==false && oex_local.getSeqId().length()==32){
								toRemove.add(oex_local);
							}
						}
						
						for(OrderEx oexr : toRemove){
							Util.orderList.remove(oexr);
						}
					}
					
					// Unlike the order block, this block has its own try. A failure while merging
					// or sorting order items is printed, and the handler message and both flags
					// below still follow.
					synchronized (Util.orderItemList) {
						try {
							for(OrderItemEx oiex:arroi){
								boolean flag = false;	// orderitemlist contains oiex
								
								for(int i=0;i<Util.orderItemList.size();i++){
									final OrderItemEx oiex_local = Util.orderItemList.get(i);
									
									if(oiex_local.getSeqId().equals(oiex.getSeqId())){
										Util.orderItemList.set(i, oiex);
										
										flag = true;
										break;
									}
								}
								if(flag == false){
									Util.orderItemList.add(oiex);
								}
							}
							
							List<OrderItemEx> toRemove = Collections.synchronizedList(new ArrayList<OrderItemEx>());
							for(OrderItemEx oiex_local : Util.orderItemList){
								boolean flag2 = false;	// arroi contains oiex_local
								for(int i=0;i<arroi.length;i++){
									final OrderItemEx oiex = arroi[i];
									if(oiex_local.getSeqId().equals(oiex.getSeqId())){
										flag2 = true;
										break;
									}
								}
								if(flag2==false && oiex_local.getSeqId().length()==32){
									toRemove.add(oiex_local);
								}
							}
							
							for(OrderItemEx oiexr : toRemove){
								Util.orderItemList.remove(oiexr);
							}
							
							// Orders by item status ascending, then category name, then item name.
							// For example, status 1 sorts before status 2 whatever the names;
							// within equal status, category "A" sorts before "B".
							Collections.sort(Util.orderItemList, new Comparator<OrderItemEx>() {
								@Override
								public int compare(OrderItemEx o1, OrderItemEx o2) {
									// Plain int subtraction. A null category or item name among
									// equal-status entries would throw, and the catch below would
									// then end the sort.
									int v = o1.getItemStatus() - o2.getItemStatus();
									if(v == 0){
										v = o1.getCategoryName().compareTo(o2.getCategoryName());
									}
									if(v == 0){
										v = o1.getItemName().compareTo(o2.getItemName());
									}
									return v;
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if(handler != null){
						Message m = new Message();
						m.obj = "refreshOaoi";
						handler.sendMessage(m);
					}
					
					// Set only after a successful parse of both arrays. A failure before this
					// point leaves the flags as they were.
					Util.orderListFlag = true;
					Util.orderItemListFlag = true;
					
					refreshOaoiv2Flag = false;
				} catch (Exception e) {
					e.printStackTrace();
					// Resetting here as well as in `onError` lets the next call proceed after a
					// bad response.
					refreshOaoiv2Flag = false;
				} 
				
				rcOaoiv2 = null;
				
				System.out.println("refreshOandOIv2 end");
				// Cleared after both success and parse failure; `onError` clears it too.
				Util.cmdBusy = false;
			}
			
			@Override
			public void onError(Call call, Exception e, int id) {
				refreshOaoiv2Flag = false;
				
				Util.cmdBusy = false;
				e.printStackTrace();
			}
		});
	}

	/**
	 * Fetches the items of one order and posts them to `handler` as an `OrderItemEx[]` with `what`
	 * 1. A null handler, a parse failure or a network error sends nothing.
	 */
	public void getOrderItemListOfThisOrder(String orderSeqId, final Handler handler) {
		OkHttpUtils.get()
				.url("http://" + Util.getProjectPath() + "/api/order/orderitem/list")
				.addHeader("Accept", "application/json")
				.addParams("orderId", orderSeqId)
				.build()
				.execute(new StringCallback() {
					@Override
					public void onError(Call call, Exception e, int id) {
						e.printStackTrace();
					}

					@Override
					public void onResponse(String response, int id) {
						// Returns before parsing, since no one would receive the result.
						if (handler==null){
							return;
						}

						final ObjectMapper objectMapper = new ObjectMapper();

						OrderItemEx[] orderItemList = new OrderItemEx[0];
						try {
							orderItemList = objectMapper.readValue(response, OrderItemEx[].class);
						} catch (Exception e) {
							e.printStackTrace();
							// Returns without posting, so the handler never receives an empty
							// array after a failed parse.
							return;
						}

						Message message = new Message();
						message.obj = orderItemList;
						message.what = 1;
						handler.sendMessage(message);
					}
				});
	}
}
