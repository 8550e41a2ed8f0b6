/*
 * Drives an expandable menu list for an order: group rows are category titles with the summed
 * amount ordered in that category, and child rows are items read from string maps holding seqId,
 * itemName, itemPrice, amount, stock, englishName, categoryId, tagId, unitId and itemRemark. Each
 * child row lets the user change the item's amount by plus/minus taps, by a keypad dialog, or, for
 * items whose englishName JSON marks them as guige items, by a per-entry counter dialog. Every
 * accepted change becomes an OrderItemEx for the current orderId, filled with category name, unit
 * name and a cooking flag looked up in Util's lists, and is posted to the handler as a Message.
 * The stock shown and enforced is the map's stock minus this order's lines with item status 0 in
 * Util.orderItemList, and a stock of -100.0 turns both display and limits off. A row whose seqId
 * is "-1" instead offers a dialog that adds a new item to Util.itemList and records an "add"
 * Command.
 */
package com.elrorel.weidian.views;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrorel.weidian.R;
import com.elrorel.weidian.entity.CategoryEx;
import com.elrorel.weidian.entity.Command;
import com.elrorel.weidian.entity.EnglishNameEx;
import com.elrorel.weidian.entity.ItemEx;
import com.elrorel.weidian.entity.OrderItemEx;
import com.elrorel.weidian.entity.TagEx;
import com.elrorel.weidian.entity.UnitEx;
import com.elrorel.weidian.util.Util;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Group i's title is cateList.get(i) and its children are the maps in list.get(i), so the two
 * lists must stay the same length and in the same order. The adapter never writes to the maps;
 * apart from the immediate text update after a tap, the amounts it shows come from the maps as the
 * owner keeps them.
 */
public class MenuExpandableAdapter extends BaseExpandableListAdapter	{

	/**
	 * Order whose unplaced lines (item status 0) are subtracted from stock, and the id stamped on
	 * every OrderItemEx built here.
	 */
	private String						orderId;
	private List<String>				cateList;
    /**
     * Per group, the row maps. All values are strings parsed again on each bind, so numeric keys
     * must hold text that Double can parse.
     */
    private ArrayList<ArrayList<HashMap<String, String>>> list;
	private LayoutInflater				inflater;
	/**
	 * Receives one Message per accepted change, with the OrderItemEx in obj. No what code is set,
	 * so the receiver can tell these messages apart only by obj.
	 */
	private Handler						handler;
	private HashSet<String>				showZeroSet;
	private boolean						watchTextFlag			= true;
	/**
	 * In the amount dialog, true sends keypad input to the amount field and false sends it to the
	 * total field. It is an adapter field, so it is reset to true each time a dialog opens.
	 */
	private boolean						amountFocusFlag			= true;
	/**
	 * False until the user types in the current field: while false, a digit replaces the shown
	 * value and backspace does nothing; once true, digits append. It is reset per dialog and
	 * whenever input clears to empty.
	 */
	private boolean						modified				= false;
	/**
	 * Last amount dialog shown, handed to Util.setDialogCloseAble from its buttons; opening
	 * another amount dialog replaces it.
	 */
	private AlertDialog					amountDialog			= null;
	private AlertDialog					guigeDialog				= null;
	/**
	 * Time of the last accepted plus or minus tap. It is shared by all rows, so any plus or minus
	 * tap within 200 ms of the previous accepted one, on any row, is dropped.
	 */
	private long						btnPlusMinusTime      = 0;
	
	/**
	 * Stores the caller's lists, handler and set by reference, so later changes the caller makes
	 * to them show on the next redraw.
	 */
	public MenuExpandableAdapter(String orderId, List<String> cateList, ArrayList<ArrayList<HashMap<String, String>>> list, LayoutInflater inflater, Handler handler, HashSet<String> showZeroSet) {
		super();
		this.orderId = orderId;
		this.cateList = cateList;
		this.list = list;
		this.inflater = inflater;
		this.handler = handler;
		this.showZeroSet = showZeroSet;
	}
	
	/**
	 * Listeners read this field when clicked, so taps after the call use the new id at once, while
	 * stock labels already drawn keep the old subtraction until their rows are rebound.
	 */
	public void setOrderId(String orderId)	{
		this.orderId = orderId;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)	{
		return this.list.get(groupPosition).get(childPosition).get("itemName");
	}
		
	@Override
	public long getChildId(int groupPosition, int childPosition)	{
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)	{

		if(convertView == null)	{
			convertView = this.inflater.inflate(R.layout.menu_explistview_item, null);
		}
		TextView		tvItemName						= (TextView) convertView.findViewById(R.id.tv_itemName);
		TextView		tvItemPrice						= (TextView) convertView.findViewById(R.id.tv_itemPrice);
		TextView 		btnMinus						= (TextView) convertView.findViewById(R.id.btn_minus);
		TextView		tvAmount						= (TextView) convertView.findViewById(R.id.tv_amount);
		TextView		tvGuige							= (TextView) convertView.findViewById(R.id.tv_guige);
		TextView 		btnPlus							= (TextView) convertView.findViewById(R.id.btn_plus);
		TextView        btnAmountDialog					= (TextView) convertView.findViewById(R.id.btn_amount_dialog);
		TextView		tvSheng							= (TextView) convertView.findViewById(R.id.tv_sheng);
		TextView		tvStock							= (TextView) convertView.findViewById(R.id.tv_stock);
		RelativeLayout	rlMenuItem						= (RelativeLayout) convertView.findViewById(R.id.rl_menu_item);
		
		btnPlus.setTypeface(Util.getFont());
		btnMinus.setTypeface(Util.getFont());
		btnAmountDialog.setTypeface(Util.getFont());

		final HashMap<String, String> itemMap = this.list.get(groupPosition).get(childPosition);
		// A seqId of "-1" marks the placeholder row that adds a new item; every row map must
		// contain seqId or this throws NullPointerException.
		if(itemMap.get("seqId").toString().equals("-1"))	{
			tvItemName.setText("添加新菜品");
			tvItemPrice.setText("");
			tvAmount.setText("");
			tvSheng.setText("剩");
			tvSheng.setVisibility(View.INVISIBLE);
			tvStock.setText("-1");
			tvStock.setVisibility(View.INVISIBLE);
			tvAmount.setVisibility(View.GONE);
			btnMinus.setVisibility(View.GONE);
			btnAmountDialog.setVisibility(View.GONE);
			tvGuige.setVisibility(View.GONE);
			btnPlus.setVisibility(View.VISIBLE);

			// The placeholder's plus button opens a non-cancelable dialog asking for a name and a
			// price.
			btnPlus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final AlertDialog.Builder dialog = new AlertDialog.Builder(Util.act);
					dialog.setTitle("新临时菜");

					View view = View.inflate(Util.act, R.layout.dialog_menu_linshicai, null);
					dialog.setView(view);

					final EditText etLinshicaiName = (EditText) view.findViewById(R.id.et_linshicai_name);
					final EditText etLinshicaiPrice = (EditText) view.findViewById(R.id.et_linshicai_price);
					// Price starts at "0" and is selected on focus, so the first typed digit
					// replaces it.
					etLinshicaiPrice.setText("0");
					etLinshicaiPrice.setSelectAllOnFocus(true);

					dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The keyboard is hidden for both fields because either one may have
							// held focus.
							Util.hideSoftKeyboard(etLinshicaiName);
							Util.hideSoftKeyboard(etLinshicaiPrice);

							String name = etLinshicaiName.getText().toString();
							String priceStr = etLinshicaiPrice.getText().toString();

							// An empty name closes the dialog without adding anything.
							if(name.equals(""))	{
								return;
							}
							
							// An empty price field counts as price 0.
							double price = 0;
							if(!priceStr.equals(""))	{
								price = Double.valueOf(priceStr);
							}
							long time = System.currentTimeMillis();
							ItemEx newItem = new ItemEx();
							// The new item's seqId is the current time in milliseconds, and the
							// Command below reuses it as its id.
							newItem.setSeqId(String.valueOf(time));
							newItem.setStoreId(Util.getStoreId());
							newItem.setItemName(name);
							newItem.setPrice(price);
							// Every item created here gets this same fixed englishName JSON
							// literal, so whether the row later behaves as a guige item depends on
							// what Util.isGuige returns for its guige value.
							newItem.setEnglishName("{\"en\":0,\"guige\":\"br###0####0#100\",\"guigeType\":\"guige\"}");
							newItem.setCategoryId(itemMap.get("categoryId").toString());
							// -100.0 is the stock value the row code treats as untracked, so the
							// new item shows no stock and has no limit.
							newItem.setStock(-100.0);
							newItem.setUnitId("");
							newItem.setAssistCode("");
							newItem.setAcronym("");
							newItem.setTagId("");
							newItem.setDiscontinued(0);
							newItem.setCommentary("");
							newItem.setCookingTime(0);
							newItem.setDecimals(0.0);
							
							// The item goes into the shared item list only; this adapter's maps
							// are not touched, so the new row appears once the owner rebuilds
							// them.
							Util.itemList.add(newItem);

							// The addition is recorded as a Command of type "add" and class "item"
							// carrying the new seqId, and handed to Util.addCommand.
							Command c = new Command();
							c.setTime(System.currentTimeMillis());
							c.setType("add");
							c.setId(newItem.getSeqId());
							c.setClas("item");
							Util.addCommand(c);
						}
					});

					dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							Util.hideSoftKeyboard(etLinshicaiName);
							Util.hideSoftKeyboard(etLinshicaiPrice);
						}
					});

					// Not cancelable, so the dialog closes only through its two buttons.
					dialog.setCancelable(false);
					final AlertDialog dia = dialog.create();
					// The keyboard request is deferred until the dialog is on screen.
					dia.setOnShowListener(new DialogInterface.OnShowListener() {

						@Override
						public void onShow(DialogInterface dialog) {

							Util.showSoftKeyboard(etLinshicaiName);
						}
					});
					dia.show();

					etLinshicaiName.requestFocus();
				}
			});
		}
		else	{
			tvItemName.setText(itemMap.get("itemName"));
			tvItemPrice.setText(itemMap.get("itemPrice"));
			
			final String amountStr;
			// With ";" the amount holds one count per guige entry and the row shows their sum; for
			// example, "1;2;0" shows 3.
			if(itemMap.get("amount").indexOf(";") > -1)	{
				double amount = 0;
				for(int i=0; i<itemMap.get("amount").split(";").length; i++)	{
					amount += Double.valueOf(itemMap.get("amount").split(";")[i]);
				}
				amountStr = Util.fixNumberToString(amount);
			}
			else	{
				amountStr = itemMap.get("amount");
			}
			tvAmount.setText(amountStr);
			
			btnPlus.setVisibility(View.VISIBLE);
			btnAmountDialog.setVisibility(View.VISIBLE);
			tvGuige.setVisibility(View.VISIBLE);
			
			// A positive amount shows the minus button and the amount text, which opens the keypad
			// dialog when tapped, and hides the separate dialog button and the guige label. At
			// zero, minus and amount are INVISIBLE, so they keep their space.
			if(Double.valueOf(amountStr) > 0)	{
				tvAmount.setVisibility(View.VISIBLE);
				btnMinus.setVisibility(View.VISIBLE);
				btnAmountDialog.setVisibility(View.GONE);
				tvGuige.setVisibility(View.GONE);
			}
			else	{
				tvAmount.setVisibility(View.INVISIBLE);
				btnMinus.setVisibility(View.INVISIBLE);
			}
			
			// Guige status comes from the englishName JSON parsed with Util.om; an IOException is
			// printed and the row is treated as a plain item.
			boolean guige = false;
			try	{
				guige = Util.isGuige(Util.om.readValue(itemMap.get("englishName"), EnglishNameEx.class).getGuige());
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// A stock of -100.0 means no tracking: both stock labels are hidden and no limit
			// applies anywhere in this row.
			double stock = Double.parseDouble(itemMap.get("stock"));
			if(stock == -100.0)	{
				tvStock.setText("-1");
				tvStock.setVisibility(View.INVISIBLE);
				tvSheng.setVisibility(View.INVISIBLE);
			}
			else	{
				tvStock.setVisibility(View.VISIBLE);
				tvSheng.setVisibility(View.VISIBLE);
				
				// The remaining stock subtracts this order's lines with item status 0 for the same
				// item, so the count already includes what this row has ordered.
				for(OrderItemEx order : Util.orderItemList)	{
					if(order.getOrderId().equals(orderId) && order.getItemStatus() == 0 && order.getItemId().equals(itemMap.get("seqId")))	{
						stock -= order.getAmount();
					}
				}
				
				// One-character results are padded with a leading zero; for example, stock 7 shows
				// "07" and 12 shows "12".
				if(stock > 0)	{
					tvSheng.setText("剩");
					tvSheng.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
					tvStock.setText(Util.fixNumberToString(stock).length() == 1 ? "0" + Util.fixNumberToString(stock) : Util.fixNumberToString(stock));
				}
				else	{
					tvSheng.setText("售");
					tvSheng.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
					tvStock.setText("完");
					btnPlus.setVisibility(View.INVISIBLE);
					btnAmountDialog.setVisibility(View.INVISIBLE);
				}
			}
			
			// Guige rows never change by plus or minus. With zero amount only the guige label
			// remains, to open the counter dialog; with a positive amount the summed amount stays
			// visible, and tapping it reaches the same dialog through the amount listener.
			if(guige)	{
				if(Double.valueOf(amountStr) == 0)	{
					tvAmount.setVisibility(View.GONE);
					btnMinus.setVisibility(View.GONE);
					btnPlus.setVisibility(View.GONE);
					btnAmountDialog.setVisibility(View.GONE);
				}
				else	{
					tvGuige.setVisibility(View.GONE);
					btnMinus.setVisibility(View.GONE);
					btnPlus.setVisibility(View.INVISIBLE);
					btnAmountDialog.setVisibility(View.GONE);
				}
			}
			else	{
				// Plain items never show the guige label.
				tvGuige.setVisibility(View.GONE);
			}
			
			// 减
			btnMinus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					long currentTime = System.currentTimeMillis();
					// Taps within 200 ms of the last accepted plus or minus tap are dropped, and
					// the gap is sent to Util.sendLogToServer.
					if((currentTime - btnPlusMinusTime) < 200)	{
						Util.sendLogToServer("menu - click , time : "+(System.currentTimeMillis() - btnPlusMinusTime));
						return;
					}
					btnPlusMinusTime = currentTime;

					// The step is based on the shown text rather than the map, so quick repeated
					// taps build on each other before the maps are refreshed.
					String amountStr = tvAmount.getText().toString();
					
					double step = 1;
					// The count Util.countXiaoshuwei returns for the shown text picks the step: 0
					// gives 1, 1 gives 0.1, 2 gives 0.01, and any other result keeps 1.
					switch(Util.countXiaoshuwei(amountStr))	{
					case 0:
						break;
					case 1:
						step = 0.1;
						break;
					case 2:
						step = 0.01;
						break;
					}
					
					double amount = Double.valueOf(amountStr);
					// A zero amount is left alone. Otherwise, for example, 3 with step 1 becomes
					// 2, and that new total, not the difference, goes to sendOrderItem.
					if(amount != 0)	{
						tvAmount.setText(Util.fixNumberToString(amount - step));
						sendOrderItem(itemMap, amount - step);
					}
				}
			});

			// 加
			btnPlus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					long currentTime = System.currentTimeMillis();
					if((currentTime - btnPlusMinusTime) < 200)	{
						Util.sendLogToServer("menu + click , time : "+(System.currentTimeMillis() - btnPlusMinusTime));
						return;
					}
					btnPlusMinusTime = currentTime;
					
					// Guige items are checked again here and ignored, since their counts change
					// only through the guige dialog.
					boolean guige = false;
					try	{
						guige = Util.isGuige(Util.om.readValue(itemMap.get("englishName"), EnglishNameEx.class).getGuige());
					}catch (IOException e) {
						e.printStackTrace();
					}
					if(guige)	{
						return;
					}

					String amountStr = tvAmount.getText().toString();
					
					double step = 1;
					switch(Util.countXiaoshuwei(amountStr))	{
					case 0:
						break;
					case 1:
						step = 0.1;
						break;
					case 2:
						step = 0.01;
						break;
					}
					
					double amount = Double.valueOf(amountStr);
					double stock = Double.parseDouble(itemMap.get("stock"));
					
					// Untracked stock (-100.0) skips the limit entirely.
					if(stock != -100.0)	{
						// 减去未下单的
						for(OrderItemEx orderItem : Util.orderItemList)	{
							if(orderItem.getOrderId().equals(orderId) && orderItem.getItemStatus() == 0 && orderItem.getItemId().equals(itemMap.get("seqId")))	{
								stock -= orderItem.getAmount();
							}
						}
						// + is refused when one more step would exceed the remaining stock, which
						// already counts this row's amount. For example, stock 5 with 3 pending
						// leaves 2, so going from 3 to 4 is allowed and from 5 to 6 refused.
						if(step > stock)	{
							return;
						}
					}
					
					// As with minus, the displayed text and the sent amount are both the new
					// total.
					tvAmount.setText(Util.fixNumberToString(amount + step));
					sendOrderItem(itemMap, amount + step);
				}
			});
			
			// 手动输入数量
			OnClickListener amountClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			
					// The amount text and the dialog button share this listener. Guige items are
					// redirected to tvGuige's listener, which performClick runs even while that
					// view is hidden.
					boolean guige = false;
					try	{
						guige = Util.isGuige(Util.om.readValue(itemMap.get("englishName"), EnglishNameEx.class).getGuige());
					}catch (IOException e) {
						e.printStackTrace();
					}
					if(guige)	{
						tvGuige.performClick();
						return;
					}
					
					Builder dialog = new AlertDialog.Builder(Util.act);
					dialog.setTitle(itemMap.get("itemName"));

					View view = View.inflate(Util.act, R.layout.dialog_menu_amount, null);
					dialog.setView(view);
					dialog.setCancelable(false);

					final TextView		tvPrice				= (TextView) view.findViewById(R.id.tv_price);
					tvPrice.setText(itemMap.get("itemPrice"));
					final TextView 		tvDialogAmount      = (TextView) view.findViewById(R.id.tv_amount);
					final TextView 		tvTotal				= (TextView) view.findViewById(R.id.tv_total);
					final EditText  	etRemark			= (EditText) view.findViewById(R.id.et_remark);
					Button				btn1				= (Button) view.findViewById(R.id.btn_amount_1);
					Button				btn2				= (Button) view.findViewById(R.id.btn_amount_2);
					Button				btn3				= (Button) view.findViewById(R.id.btn_amount_3);
					Button			    btn4				= (Button) view.findViewById(R.id.btn_amount_4);
					Button				btn5				= (Button) view.findViewById(R.id.btn_amount_5);
					Button				btn6				= (Button) view.findViewById(R.id.btn_amount_6);
					Button			    btn7				= (Button) view.findViewById(R.id.btn_amount_7);
					Button				btn8				= (Button) view.findViewById(R.id.btn_amount_8);
					Button				btn9				= (Button) view.findViewById(R.id.btn_amount_9);
					Button			    btn0				= (Button) view.findViewById(R.id.btn_amount_0);
					Button 				btnDian				= (Button) view.findViewById(R.id.btn_amount_dot);
					Button				btnBack				= (Button) view.findViewById(R.id.btn_amount_back);
					
					// One listener serves all twelve keypad buttons and reads the key from the
					// button's label, with "←" as backspace. Every key greys the total first, and
					// the focused field's colour is set again at the end.
					OnClickListener listener = new OnClickListener()	{

						@Override
						public void onClick(View keyView) {
							
							String key = ((Button) keyView).getText().toString();
							tvTotal.setTextColor(Color.parseColor("#888888"));
							
							// While modified is false, the text given to Util.fixTotalAmount is
							// the key alone, such as "3"; once modified, it is the old text plus
							// the key, such as "35". Backspace acts only after the first typed
							// key.
							if(amountFocusFlag)	{
								// 数量是焦点
								String inputStr = tvDialogAmount.getText().toString();
								String text = "";
								
								if(key.equals("←"))	{
									if(inputStr.length() > 0 && modified)	{
										text = Util.fixTotalAmount(inputStr.substring(0, inputStr.length()-1));
									}
								} else {
									if(!modified)	{
										text = Util.fixTotalAmount(key);
									} else {
										text = Util.fixTotalAmount(inputStr + key);
									}
								}
								if(text.equals(""))	{
									modified = false;
									// An empty result restores the default: the row's amount at
									// bind time, or 1 when that was "0". amountStr is captured
									// when the row is bound, so later plus or minus taps are not
									// reflected here until the row is redrawn.
									text = amountStr.equals("0") ? "1" : amountStr;
								} else {
									modified = true;
								}
								tvDialogAmount.setText(text);
								// The total follows as amount times price; for example, 2.5 × 12
								// gives 30.
								tvTotal.setText(Util.fixNumberToString(Double.valueOf(text) * Double.valueOf(tvPrice.getText().toString())));
								if(modified)	{
									tvDialogAmount.setTextColor(Color.parseColor("#6badf6"));
								} else {
									tvDialogAmount.setTextColor(Color.parseColor("#888888"));
								}
							} else {
								// 小计是焦点
								String totalStr = tvTotal.getText().toString();
								String text = "";
								
								if(key.equals("←"))	{
									if(totalStr.length() > 0 && modified)	{
										text = Util.fixTotalAmount(totalStr.substring(0, totalStr.length()-1));
									}
								} else {
									if(!modified)	{
										text = Util.fixTotalAmount(key);
									} else {
										text = Util.fixTotalAmount(totalStr + key);
									}
								}
								// Clearing the total restores the default amount and recomputes
								// the total from it.
								if(text.equals(""))	{
									modified = false;
									text = amountStr.equals("0") ? "1" : amountStr;
									tvDialogAmount.setText(text);
									tvTotal.setText(Util.fixNumberToString(Double.valueOf(text) * Double.valueOf(tvPrice.getText().toString())));
								} else {
									modified = true;
									tvTotal.setText(text);
									tvDialogAmount.setText(Util.fixNumberToString(Double.valueOf(tvTotal.getText().toString()) / Double.valueOf(tvPrice.getText().toString())));
								}
								if(modified)	{
									tvTotal.setTextColor(Color.parseColor("#6badf6"));
								} else {
									tvTotal.setTextColor(Color.parseColor("#888888"));
								}
							}
						}
					};
					
					btn1.setOnClickListener(listener);
					btn2.setOnClickListener(listener);
					btn3.setOnClickListener(listener);
					btn4.setOnClickListener(listener);
					btn5.setOnClickListener(listener);
					btn6.setOnClickListener(listener);
					btn7.setOnClickListener(listener);
					btn8.setOnClickListener(listener);
					btn9.setOnClickListener(listener);
					btn0.setOnClickListener(listener);
					btnDian.setOnClickListener(listener);
					btnBack.setOnClickListener(listener);
					
					LinearLayout	llBrLine1	= (LinearLayout) view.findViewById(R.id.ll_menu_dialog_br_line1);
					LinearLayout    llBrLine2	= (LinearLayout) view.findViewById(R.id.ll_menu_dialog_br_line2);
					final Button			btnBr1	= (Button) view.findViewById(R.id.btn_remark_1);
					final Button		    btnBr2	= (Button) view.findViewById(R.id.btn_remark_2);
					final Button		    btnBr3	= (Button) view.findViewById(R.id.btn_remark_3);
					final Button		    btnBr4	= (Button) view.findViewById(R.id.btn_remark_4);
					final Button		    btnBr5	= (Button) view.findViewById(R.id.btn_remark_5);
					final Button		    btnBr6	= (Button) view.findViewById(R.id.btn_remark_6);
					final Button		    btnBr7	= (Button) view.findViewById(R.id.btn_remark_7);
					final Button		    btnBr8	= (Button) view.findViewById(R.id.btn_remark_8);

					// Quick-remark buttons append the matching entry of Util.getWaiterRemark() to
					// the remark, putting a space first when text is already there, and move the
					// cursor to the end.
					OnClickListener brListener = new OnClickListener()	{

						@Override
						public void onClick(View v) {

							String remark = etRemark.getText().toString();
							String add = "";

							if(!remark.equals(""))	{
								add = " ";
							}
							switch(v.getId())	{

							case R.id.btn_remark_1:
								add += Util.getWaiterRemark().get(0);
								break;

							case R.id.btn_remark_2:
								add += Util.getWaiterRemark().get(1);
								break;

							case R.id.btn_remark_3:
								add += Util.getWaiterRemark().get(2);
								break;

							case R.id.btn_remark_4:
								add += Util.getWaiterRemark().get(3);
								break;

							case R.id.btn_remark_5:
								add += Util.getWaiterRemark().get(4);
								break;

							case R.id.btn_remark_6:
								add += Util.getWaiterRemark().get(5);
								break;

							case R.id.btn_remark_7:
								add += Util.getWaiterRemark().get(6);
								break;

							case R.id.btn_remark_8:
								add += Util.getWaiterRemark().get(7);
								break;
								
							default:
								break;
							}
							
							etRemark.setText(etRemark.getText().toString() + add);
							etRemark.setSelection(etRemark.length());
						}
					};

					btnBr1.setOnClickListener(brListener);
					btnBr2.setOnClickListener(brListener);
					btnBr3.setOnClickListener(brListener);
					btnBr4.setOnClickListener(brListener);
					btnBr5.setOnClickListener(brListener);
					btnBr6.setOnClickListener(brListener);
					btnBr7.setOnClickListener(brListener);
					btnBr8.setOnClickListener(brListener);

					// The cases fall through, so a list of n remarks, up to 8, shows buttons 1 to
					// n; for example, size 3 runs cases 3, 2 and 1. The second line appears from 5
					// remarks on and the first from 1, while size 0 or more than 8 shows none.
					switch(Util.getWaiterRemark().size())	{

					case 8:
						btnBr8.setText(Util.getWaiterRemark().get(7));
						btnBr8.setVisibility(View.VISIBLE);

					case 7:
						btnBr7.setText(Util.getWaiterRemark().get(6));
						btnBr7.setVisibility(View.VISIBLE);

					case 6:
						btnBr6.setText(Util.getWaiterRemark().get(5));
						btnBr6.setVisibility(View.VISIBLE);

					case 5:
						btnBr5.setText(Util.getWaiterRemark().get(4));
						btnBr5.setVisibility(View.VISIBLE);
						llBrLine2.setVisibility(View.VISIBLE);

					case 4:
						btnBr4.setText(Util.getWaiterRemark().get(3));
						btnBr4.setVisibility(View.VISIBLE);

					case 3:
						btnBr3.setText(Util.getWaiterRemark().get(2));
						btnBr3.setVisibility(View.VISIBLE);

					case 2:
						btnBr2.setText(Util.getWaiterRemark().get(1));
						btnBr2.setVisibility(View.VISIBLE);

					case 1:
						btnBr1.setText(Util.getWaiterRemark().get(0));
						btnBr1.setVisibility(View.VISIBLE);
						llBrLine1.setVisibility(View.VISIBLE);
						
					default:
						break;
					}
					
					// The remark's backspace drops its last character; an empty remark is left as
					// is.
					Button btnBrBack = (Button) view.findViewById(R.id.btn_remark_back);
					btnBrBack.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							String remark = etRemark.getText().toString();
							String deleteLast = "";
							
							if(remark.length() > 0)	{
								deleteLast = remark.substring(0, remark.length()-1);
								etRemark.setText(deleteLast);
								etRemark.setSelection(etRemark.length());
							}
						}
					});
					
					final TextView tvAmountTab = tvDialogAmount; 
					// Tapping the amount or total field moves keypad focus there and swaps the
					// outlined background. The focused field turns blue only once something has
					// been typed.
					tvAmountTab.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							amountFocusFlag = true;
							tvAmountTab.setBackgroundResource(R.drawable.theme_outline);
							tvTotal.setBackgroundResource(R.drawable.theme_outline_not_active);
							// setBackgroundResource can replace a view's padding with the
							// drawable's, so the left padding of five times Util.getDP() is set
							// again on both fields.
							tvAmountTab.setPadding(5 * Util.getDP(), 0, 0, 0);
							tvTotal.setPadding(5 * Util.getDP(), 0, 0, 0);
							if(modified)	{
								tvAmountTab.setTextColor(Color.parseColor("#6badf6"));
								tvTotal.setTextColor(Color.parseColor("#888888"));
							} else {
								tvAmountTab.setTextColor(Color.parseColor("#888888"));
								tvTotal.setTextColor(Color.parseColor("#888888"));
							}
						}
					});
					tvTotal.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							amountFocusFlag = false;
							tvAmountTab.setBackgroundResource(R.drawable.theme_outline_not_active);
							tvTotal.setBackgroundResource(R.drawable.theme_outline);
							tvAmountTab.setPadding(5 * Util.getDP(), 0, 0, 0);
							tvTotal.setPadding(5 * Util.getDP(), 0, 0, 0);
							if(modified)	{
								tvAmountTab.setTextColor(Color.parseColor("#888888"));
								tvTotal.setTextColor(Color.parseColor("#6badf6"));
							} else {
								tvAmountTab.setTextColor(Color.parseColor("#888888"));
								tvTotal.setTextColor(Color.parseColor("#888888"));
							}
						}
					});
					
					// The dialog starts with the row's remark, the default amount and the total
					// that amount implies.
					etRemark.setText(itemMap.get("itemRemark"));
					tvAmountTab.setText(amountStr.equals("0") ? "1" : amountStr);
					tvTotal.setText(Util.fixNumberToString(Double.valueOf(tvAmountTab.getText().toString()) * Double.valueOf(tvPrice.getText().toString())));
			
					dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Values are read back from the field texts, so the check uses exactly
							// what the user sees.
							DecimalFormat format = new DecimalFormat("0.00");
							double amount = Double.parseDouble(tvAmountTab.getText().toString());
							double price = Double.parseDouble(tvPrice.getText().toString());
							double total = Double.parseDouble(tvTotal.getText().toString());
							double stock = Double.parseDouble(itemMap.get("stock"));
							
							if(stock != -100.0)	{
								// 减去未下单的数量
								for(OrderItemEx orderItem : Util.orderItemList)	{
									if(orderItem.getOrderId().equals(orderId) && orderItem.getItemStatus() == 0 && orderItem.getItemId().equals(itemMap.get("seqId")))	{
										stock -= orderItem.getAmount();
									}
								}
								// The remaining stock counts this row's amount before the edit.
								if(amount - Double.parseDouble(itemMap.get("amount")) > stock)	{
									Util.setDialogCloseAble(amountDialog, false);
									Toast.makeText(Util.act, "数量超出库存", Toast.LENGTH_SHORT).show();
									return;
								}
							}
							
							// The total must equal price times amount at two decimals; for
							// example, price 12, amount 2.5 and total 30 give "30.00" on both
							// sides and are accepted. A total typed in total mode fails when the
							// derived amount does not reproduce it at two decimals.
							if(format.format(price * amount).equals(format.format(total)))	{
								Util.setDialogCloseAble(amountDialog, true);
								tvAmount.setText(String.valueOf(amount));
								
								// The row's new total amount is sent as a fresh OrderItemEx whose
								// seqId is the current time, carrying the dialog's remark.
								OrderItemEx item = new OrderItemEx();
								item.setItemId(itemMap.get("seqId"));
								item.setItemName(itemMap.get("itemName"));
								item.setAmount(amount);
								item.setPrice(Double.valueOf(itemMap.get("itemPrice")));
								item.setOrderId(orderId);
								item.setSeqId(String.valueOf(new Date().getTime()));
								item.setItemRemark(etRemark.getText().toString());
								item.setCategoryName("");
								item.setUnitName("");
								
								// cookingTime is 2 when the item's category has '1' as the second
								// character of its assist code or its tag's instruction is "1",
								// and 1 otherwise. It stays unset without a categoryId, an unknown
								// category leaves the name empty, and an assist code shorter than
								// two characters throws.
								if(itemMap.get("categoryId") != null && !itemMap.get("categoryId").equals(""))	{
									String name = "";
									boolean cooking = false;
									for(CategoryEx cate : Util.getCateList())	{
										if(!cate.getSeqId().equals(itemMap.get("categoryId")))	{
											continue;
										}
										name = cate.getCategoryName();
										if(String.valueOf(cate.getAssistCode().charAt(1)).equals("1"))	{
											cooking = true;
										}
										break;
									}
									if(itemMap.get("tagId") != null && !itemMap.get("tagId").equals(""))	{
										for(TagEx tag : Util.getTagList())	{
											if(!tag.getSeqId().equals(itemMap.get("tagId")))	{
												continue;
											}
											if(String.valueOf(tag.getInstruction()).equals("1"))	{
												cooking = true;
											}
											break;
										}
									}
									item.setCategoryName(name);
									if(cooking)	{
										item.setCookingTime(2);
									} else {
										item.setCookingTime(1);
									}
								}
								
								// The unit name comes from the matching UnitEx; an unknown unitId
								// leaves it empty.
								if(itemMap.get("unitId") != null && !itemMap.get("unitId").equals(""))	{
									String name = "";
									for(UnitEx unit : Util.getUnitList())	{
										if(!unit.getSeqId().equals(itemMap.get("unitId")))	{
											continue;
										}
										name = unit.getUnitName();
										break;
									}
									item.setUnitName(name);
								}

								Message msg = new Message();
								msg.obj = item;
								handler.sendMessage(msg);
							} else {
								Util.setDialogCloseAble(amountDialog, false);
								tvAmountTab.performClick();
								tvTotal.setTextColor(Color.parseColor("#ff0000"));
								watchTextFlag = false;
								tvTotal.setText(format.format(price * amount));
								watchTextFlag = true;
							}
						}
					});
					dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							Util.setDialogCloseAble(amountDialog, true);
						}
					});
					
					// Both flags are adapter fields that other dialogs also set, so they are reset
					// before showing; the keypad starts on the amount, with the first key
					// replacing the default.
					amountFocusFlag = true;
					modified = false;
					amountDialog = dialog.show();
				}
			};
			btnAmountDialog.setOnClickListener(amountClickListener);
			tvAmount.setOnClickListener(amountClickListener);
			
			tvGuige.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final ArrayList<Integer> guigeCountList = new ArrayList<Integer>();
					final ArrayList<TextView> tvGuigeAmountList = new ArrayList<TextView>();
					Builder dialog = new AlertDialog.Builder(Util.act);
					dialog.setTitle(itemMap.get("itemName"));

					View view = View.inflate(Util.act, R.layout.dialog_menu_guige, null);
					dialog.setView(view);
					dialog.setCancelable(false);
					
					LinearLayout llGuige = (LinearLayout) view.findViewById(R.id.ll_guige);
					// Guige entries are separated by ";", and each starts with a name and a price
					// separated by "###"; entries named "br" are left out of the dialog.
					ArrayList<String> guigeList = new ArrayList<String>(); 
					String guigeType = "";
					try	{
						EnglishNameEx en = Util.om.readValue(itemMap.get("englishName"), EnglishNameEx.class);
						for(String g : en.getGuige().split(";"))	{
							if(!g.split("###")[0].equals("br"))	{
								guigeList.add(g);
							}
						}
						if(en.getGuigeType() != null)	{
							guigeType = en.getGuigeType();
						}
					}catch (IOException e) {
						e.printStackTrace();
					}
					
					// A missing guigeType or "plus" stops here with a toast, so only other types
					// reach the counters.
					if(guigeType.equals("") || guigeType.equals("plus"))	{
						Toast.makeText(Util.act, "暂不支持“配料”规格", Toast.LENGTH_LONG).show();
						return;
					}
					
					// Row i pairs entry i with part i of the row's ";"-separated amount, so the
					// amount must have at least as many parts as there are non-br entries.
					for(int i=0; i<guigeList.size(); i++)	{
						String guigeName = guigeList.get(i).split("###")[0];
						String guigePrice = guigeList.get(i).split("###")[1];
						guigeCountList.add(0);
						
						// Row height is 40 dp converted to pixels and rounded; for example, at
						// density 2.0, 40 × 2 + 0.5 = 80.5 truncates to 80.
						final float scale = Util.con.getResources().getDisplayMetrics().density;
						int height = (int) (40 * scale + 0.5f);
						LinearLayout llLine = new LinearLayout(view.getContext());
						llLine.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
						llLine.setGravity(Gravity.CENTER);
						llLine.setOrientation(LinearLayout.HORIZONTAL);
						llGuige.addView(llLine);
						
						// Name and price take weight 2 each, and minus, count and plus take weight
						// 1 each, so a row splits into sevenths.
						TextView tvName = new TextView(view.getContext());
						tvName.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
						tvName.setText(guigeName);
						tvName.setGravity(Gravity.CENTER);
						tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
						llLine.addView(tvName);
						
						TextView tvPrice = new TextView(view.getContext());
						tvPrice.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
						tvPrice.setText(guigePrice);
						tvPrice.setGravity(Gravity.CENTER);
						tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
						llLine.addView(tvPrice);

						TextView tvMinus = new TextView(view.getContext());
						final TextView tvGuigeAmount = new TextView(view.getContext());
						TextView tvPlus = new TextView(view.getContext());
						tvMinus.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
						tvMinus.setText(R.string.fa_minus);
						tvMinus.setTypeface(Util.font);
						tvMinus.setGravity(Gravity.BOTTOM | Gravity.END);
						tvMinus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
						tvMinus.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Minus stops at zero. Plus has no cap, because stock is checked
								// only on confirm.
								int amount = Integer.valueOf(tvGuigeAmount.getText().toString())-1;
								if(amount >= 0)	{
									tvGuigeAmount.setText(String.valueOf(amount));
								}
							}
						});
						llLine.addView(tvMinus);
						
						tvGuigeAmount.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
						tvGuigeAmount.setText(itemMap.get("amount").split(";")[i]);
						tvGuigeAmount.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
						tvGuigeAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
						llLine.addView(tvGuigeAmount);
						tvGuigeAmountList.add(tvGuigeAmount);

						tvPlus.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
						tvPlus.setText(R.string.fa_plus);
						tvPlus.setTypeface(Util.font);
						tvPlus.setGravity(Gravity.BOTTOM | Gravity.START);
						tvPlus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
						tvPlus.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								int amount = Integer.valueOf(tvGuigeAmount.getText().toString());
								tvGuigeAmount.setText(String.valueOf(amount+1));
							}
						});
						llLine.addView(tvPlus);
					}

					final EditText  	etRemark			= (EditText) view.findViewById(R.id.et_remark);
					LinearLayout	llBrLine1	= (LinearLayout) view.findViewById(R.id.ll_menu_dialog_br_line1);
					LinearLayout    llBrLine2	= (LinearLayout) view.findViewById(R.id.ll_menu_dialog_br_line2);
					final Button			btnBr1	= (Button) view.findViewById(R.id.btn_remark_1);
					final Button		    btnBr2	= (Button) view.findViewById(R.id.btn_remark_2);
					final Button		    btnBr3	= (Button) view.findViewById(R.id.btn_remark_3);
					final Button		    btnBr4	= (Button) view.findViewById(R.id.btn_remark_4);
					final Button		    btnBr5	= (Button) view.findViewById(R.id.btn_remark_5);
					final Button		    btnBr6	= (Button) view.findViewById(R.id.btn_remark_6);
					final Button		    btnBr7	= (Button) view.findViewById(R.id.btn_remark_7);
					final Button		    btnBr8	= (Button) view.findViewById(R.id.btn_remark_8);

					OnClickListener brListener = new OnClickListener()	{

						@Override
						public void onClick(View v) {

							String remark = etRemark.getText().toString();
							String add = "";

							if(!remark.equals(""))	{
								add = " ";
							}
							switch(v.getId())	{

							case R.id.btn_remark_1:
								add += Util.getWaiterRemark().get(0);
								break;

							case R.id.btn_remark_2:
								add += Util.getWaiterRemark().get(1);
								break;

							case R.id.btn_remark_3:
								add += Util.getWaiterRemark().get(2);
								break;

							case R.id.btn_remark_4:
								add += Util.getWaiterRemark().get(3);
								break;

							case R.id.btn_remark_5:
								add += Util.getWaiterRemark().get(4);
								break;

							case R.id.btn_remark_6:
								add += Util.getWaiterRemark().get(5);
								break;

							case R.id.btn_remark_7:
								add += Util.getWaiterRemark().get(6);
								break;

							case R.id.btn_remark_8:
								add += Util.getWaiterRemark().get(7);
								break;
								
							default:
								break;
							}
							
							etRemark.setText(etRemark.getText().toString() + add);
							etRemark.setSelection(etRemark.length());
						}
					};

					btnBr1.setOnClickListener(brListener);
					btnBr2.setOnClickListener(brListener);
					btnBr3.setOnClickListener(brListener);
					btnBr4.setOnClickListener(brListener);
					btnBr5.setOnClickListener(brListener);
					btnBr6.setOnClickListener(brListener);
					btnBr7.setOnClickListener(brListener);
					btnBr8.setOnClickListener(brListener);

					switch(Util.getWaiterRemark().size())	{

					case 8:
						btnBr8.setText(Util.getWaiterRemark().get(7));
						btnBr8.setVisibility(View.VISIBLE);

					case 7:
						btnBr7.setText(Util.getWaiterRemark().get(6));
						btnBr7.setVisibility(View.VISIBLE);

					case 6:
						btnBr6.setText(Util.getWaiterRemark().get(5));
						btnBr6.setVisibility(View.VISIBLE);

					case 5:
						btnBr5.setText(Util.getWaiterRemark().get(4));
						btnBr5.setVisibility(View.VISIBLE);
						llBrLine2.setVisibility(View.VISIBLE);

					case 4:
						btnBr4.setText(Util.getWaiterRemark().get(3));
						btnBr4.setVisibility(View.VISIBLE);

					case 3:
						btnBr3.setText(Util.getWaiterRemark().get(2));
						btnBr3.setVisibility(View.VISIBLE);

					case 2:
						btnBr2.setText(Util.getWaiterRemark().get(1));
						btnBr2.setVisibility(View.VISIBLE);

					case 1:
						btnBr1.setText(Util.getWaiterRemark().get(0));
						btnBr1.setVisibility(View.VISIBLE);
						llBrLine1.setVisibility(View.VISIBLE);
						
					default:
						break;
					}
					
					Button btnBrBack = (Button) view.findViewById(R.id.btn_remark_back);
					btnBrBack.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							String remark = etRemark.getText().toString();
							String deleteLast = "";
							
							if(remark.length() > 0)	{
								deleteLast = remark.substring(0, remark.length()-1);
								etRemark.setText(deleteLast);
								etRemark.setSelection(etRemark.length());
							}
						}
					});
					// The remark starts from the row's stored remark.
					etRemark.setText(itemMap.get("itemRemark"));
					
					dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Entries are parsed again from englishName with the same "br" filter,
							// so their order matches the counter rows built above.
							double stock = Double.parseDouble(itemMap.get("stock"));
							ArrayList<String> guiges = new ArrayList<String>();
							try	{
								EnglishNameEx en = Util.om.readValue(itemMap.get("englishName"), EnglishNameEx.class);
								for(String g : en.getGuige().split(";"))	{
									if(!g.split("###")[0].equals("br"))	{
										guiges.add(g);
									}
								}
							}catch (IOException e) {
								e.printStackTrace();
							}
							
							// As in the amount dialog: the counts added to the specs' counts before
							// the edit must fit in the stock left after this order's unplaced lines.
							if(stock != -100.0)	{
								// Example: stock 10, old counts "2;1" and new counts 4 and 2 add
								// 3; with 5 already unplaced in this order, 5 remain, so the 3
								// fit.
								double added = 0;
								for(int i=0; i<guiges.size(); i++)	{
									added += Double.parseDouble(tvGuigeAmountList.get(i).getText().toString()) - Double.parseDouble(itemMap.get("amount").split(";")[i]);
								}
								for(OrderItemEx orderItem : Util.orderItemList)	{
									if(orderItem.getOrderId().equals(orderId) && orderItem.getItemStatus() == 0 && orderItem.getItemId().equals(itemMap.get("seqId")))	{
										stock -= orderItem.getAmount();
									}
								}
								if(added > stock)	{
									Util.setDialogCloseAble(guigeDialog, false);
									Toast.makeText(Util.act, "数量超出库存", Toast.LENGTH_SHORT).show();
									return;
								}
							}
							// Passing the check marks the dialog closable again before the lines
							// are sent.
							Util.setDialogCloseAble(guigeDialog, true);
							
							// One OrderItemEx is sent per entry, including entries left at zero.
							// Each is named as the item name followed by the entry name in square
							// brackets and is priced at the entry's price.
							for(int i=0; i<guiges.size(); i++)	{
								String guigeName = guiges.get(i).split("###")[0];
								String guigePrice = guiges.get(i).split("###")[1];
								
								OrderItemEx item = new OrderItemEx();
								item.setItemId(itemMap.get("seqId"));
								item.setItemName(itemMap.get("itemName") + "[" + guigeName + "]");
								item.setAmount(Double.parseDouble(tvGuigeAmountList.get(i).getText().toString()));
								item.setPrice(Double.valueOf(guigePrice));
								item.setOrderId(orderId);
								// Adding the index keeps seqIds distinct when lines are built
								// within the same millisecond, such as t, t+1, t+2.
								item.setSeqId(String.valueOf(new Date().getTime() + i));
								item.setItemRemark(etRemark.getText().toString());
								item.setCategoryName("");
								item.setUnitName("");
								
								if(itemMap.get("categoryId") != null && !itemMap.get("categoryId").equals(""))	{
									String name = "";
									boolean cooking = false;
									for(CategoryEx cate : Util.getCateList())	{
										if(!cate.getSeqId().equals(itemMap.get("categoryId")))	{
											continue;
										}
										name = cate.getCategoryName();
										if(String.valueOf(cate.getAssistCode().charAt(1)).equals("1"))	{
											cooking = true;
										}
										break;
									}
									if(itemMap.get("tagId") != null && !itemMap.get("tagId").equals(""))	{
										for(TagEx tag : Util.getTagList())	{
											if(!tag.getSeqId().equals(itemMap.get("tagId")))	{
												continue;
											}
											if(String.valueOf(tag.getInstruction()).equals("1"))	{
												cooking = true;
											}
											break;
										}
									}
									item.setCategoryName(name);
									if(cooking)	{
										item.setCookingTime(2);
									} else {
										item.setCookingTime(1);
									}
								}
								
								if(itemMap.get("unitId") != null && !itemMap.get("unitId").equals(""))	{
									String name = "";
									for(UnitEx unit : Util.getUnitList())	{
										if(!unit.getSeqId().equals(itemMap.get("unitId")))	{
											continue;
										}
										name = unit.getUnitName();
										break;
									}
									item.setUnitName(name);
								}

								Message msg = new Message();
								msg.obj = item;
								handler.sendMessage(msg);
							}
						}
					});
					dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Cancel only passes true to Util.setDialogCloseAble for guigeDialog;
							// nothing is sent.
							Util.setDialogCloseAble(guigeDialog, true);
						}
					});
					
					amountFocusFlag = true;
					modified = false;
					guigeDialog = dialog.show();
				}
			});
		}
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition)	{
		return this.list.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition)	{
		return this.cateList.get(groupPosition);
	}

	@Override
	public int getGroupCount()	{
		return this.cateList.size();
	}

	@Override
	public long getGroupId(int groupPosition)	{
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)	{

		if(convertView == null)	{
			convertView = this.inflater.inflate(R.layout.menu_explistview_group, null);
		}
		TextView tv1 = (TextView) convertView.findViewById(R.id.tv1);
		TextView tv2 = (TextView) convertView.findViewById(R.id.tv2);
		TextView tvArrow = (TextView) convertView.findViewById(R.id.tv_icon);

		tv1.setText(this.cateList.get(groupPosition));
		double amount = 0;
		// Placeholder rows are summed too, so their maps also need an "amount" that parses as a
		// number.
		for(HashMap<String, String> map : this.list.get(groupPosition))	{
			String amountStr = "";
			if(map.get("amount").indexOf(";") > -1)	{
				double sum = 0;
				for(int i=0; i<map.get("amount").split(";").length; i++)	{
					sum += Double.valueOf(map.get("amount").split(";")[i]);
				}
				amountStr = String.valueOf(sum);
			}
			else	{
				amountStr = map.get("amount");
			}
			amount += Double.parseDouble(amountStr);
		}
		if(amount != 0)	{
			tv2.setText(Util.fixNumberToString(amount));
		}
		else	{
			tv2.setText("");
		}
		// Expanded headers are filled blue with white text and an up arrow; collapsed ones are
		// white with blue text and a down arrow. Both branches set every colour because
		// convertView is recycled.
		if(isExpanded)	{
			tv1.setBackgroundColor(Color.parseColor("#1BA1E2"));
			tvArrow.setBackgroundColor(Color.parseColor("#1BA1E2"));
			convertView.setBackgroundColor(Color.parseColor("#1BA1E2"));
			tv1.setTextColor(Color.WHITE);
			tv2.setTextColor(Color.WHITE);
			tvArrow.setTextColor(Color.WHITE);
			tvArrow.setText(R.string.fa_arrow_up);
			tvArrow.setTypeface(Util.getFont());
		}
		else	{
			tv1.setBackgroundColor(Color.WHITE);
			tvArrow.setBackgroundColor(Color.WHITE);
			convertView.setBackgroundColor(Color.WHITE);
			tv1.setTextColor(Color.parseColor("#1BA1E2"));
			tv2.setTextColor(Color.parseColor("#1BA1E2"));
			tvArrow.setTextColor(Color.parseColor("#1BA1E2"));
			tvArrow.setText(R.string.fa_arrow_down);
			tvArrow.setTypeface(Util.getFont());
		}
		
		return convertView;
	}

	@Override
	public boolean hasStableIds()	{
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)	{
		return true;
	}
	
	/**
	 * Shared by plus and minus: builds an OrderItemEx for the row's new total amount, passed
	 * through Util.fixNumber, with the remark stored in the map, and posts it to the handler.
	 * Category name, cooking time and unit are looked up as in the dialogs.
	 */
	private void sendOrderItem(HashMap<String, String> itemMap, double amount)	{
		OrderItemEx item = new OrderItemEx();
		item.setItemId(itemMap.get("seqId"));
		item.setItemName(itemMap.get("itemName"));
		item.setAmount(Util.fixNumber(amount));
		item.setPrice(Double.valueOf(itemMap.get("itemPrice")));
		item.setOrderId(orderId);
		item.setSeqId(String.valueOf(new Date().getTime()));
		item.setItemRemark(itemMap.get("itemRemark"));
		item.setCategoryName("");
		item.setUnitName("");
		
		if(itemMap.get("categoryId") != null && !itemMap.get("categoryId").equals(""))	{
			String name = "";
			boolean cooking = false;
			for(CategoryEx cate : Util.getCateList())	{
				if(!cate.getSeqId().equals(itemMap.get("categoryId")))	{
					continue;
				}
				name = cate.getCategoryName();
				if(String.valueOf(cate.getAssistCode().charAt(1)).equals("1"))	{
					cooking = true;
				}
				break;
			}
			if(itemMap.get("tagId") != null && !itemMap.get("tagId").equals(""))	{
				for(TagEx tag : Util.getTagList())	{
					if(!tag.getSeqId().equals(itemMap.get("tagId")))	{
						continue;
					}
					if(String.valueOf(tag.getInstruction()).equals("1"))	{
						cooking = true;
					}
					break;
				}
			}
			item.setCategoryName(name);
			if(cooking)	{
				item.setCookingTime(2);
			} else {
				item.setCookingTime(1);
			}
		}
		
		if(itemMap.get("unitId") != null && !itemMap.get("unitId").equals(""))	{
			String name = "";
			for(UnitEx unit : Util.getUnitList())	{
				if(!unit.getSeqId().equals(itemMap.get("unitId")))	{
					continue;
				}
				name = unit.getUnitName();
				break;
			}
			item.setUnitName(name);
		}
		Message msg = new Message();
		msg.obj = item;
		handler.sendMessage(msg);
	}
}
