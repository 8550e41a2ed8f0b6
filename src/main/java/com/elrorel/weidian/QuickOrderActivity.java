/*
 * Quick-order screen: onCreate inflates the layout, registers this activity in Util's shared
 * fields, finds the views and then wires their events. A Handler shows the header progress bar
 * while Util.commandList holds pending commands. The header menu opens a logout dialog, and logout
 * warns before discarding unsynced commands. onResume re-registers with Util, starts a repeating
 * timer and saves the current view in login.cfg. onPause stops that timer, and Back sends the task
 * to the background instead of finishing.
 */
package com.elrorel.weidian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mikepenz.materialdrawer.DrawerBuilder;
import com.elrorel.weidian.util.DataUtil;
import com.elrorel.weidian.util.Util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class QuickOrderActivity extends Activity {
	private DataUtil du = Util.getDataUtil();

	private Handler handler = null;
	private Timer uiTimer = null;
	private TimerTask uiTimerTask = null;
	private SimpleDateFormat fTime = new SimpleDateFormat("HH:mm", Locale.CHINA);
	private SimpleDateFormat fTime2 = new SimpleDateFormat("MM/dd HH:mm", Locale.CHINA);
	private SimpleDateFormat fDate = new SimpleDateFormat("MM/dd", Locale.CHINA);
	private SimpleDateFormat fDate2 = new SimpleDateFormat("MM月dd日", Locale.CHINA);
	private boolean closeActivityFlag = false; // 是否正在退出
	private AlertDialog headerMenuDialog = null;

	// 接单、收款按钮
	private Button btnJiedan;
	private Button btnShoukuan;

	private Button btnCart;
	private Button btnCartEmpty;

	private int width;

	private TextView tvHeaderLeft;
	private TextView tvHeaderRight;
	private ProgressBar pbHeader;
	private TextView tvHeaderMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_order);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();

		// Util keeps the current context and activity statically, so these are set here and again
		// in onResume; after returning from another screen, Util then points at this activity.
		Util.con = getApplicationContext();
		Util.act = this;

		// Views must be looked up before initEvent, which sets their text and listeners.
		findEverything();

		initEvent();
	}

	private void findEverything() {
		tvHeaderLeft = (TextView) findViewById(R.id.tv_header_left);
		tvHeaderRight = (TextView) findViewById(R.id.tv_header_right);
		pbHeader = (ProgressBar) findViewById(R.id.pb_header);
		tvHeaderMenu = (TextView) findViewById(R.id.tv_header_menu);
		btnCart = (Button) findViewById(R.id.btn_quick_cart);
		btnCartEmpty = (Button) findViewById(R.id.btn_quick_cart_empty);
		btnJiedan = (Button) findViewById(R.id.btn_jiedan);
		btnShoukuan = (Button) findViewById(R.id.btn_shoukuan);
	}

	private void initEvent() {

		tvHeaderLeft.setText(Util.getTradeName());
		tvHeaderRight.setText("桌台");
		// The Handler is bound to the main thread, so messages sent to it may touch pbHeader from
		// other threads.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				msg.obj.toString().equals("refreshCache");
				if (msg.obj.toString().equals("refreshOrder")) {
					System.out.println("refreshOrder");
				}
				if (msg.obj.toString().equals("refreshOrderitem")) {
					System.out.println("refreshOrderitem");
				}
				if (msg.what == 10) { // 有待同步命令，显示ProgressBar
					if (Util.commandList.size() > 0) {
						pbHeader.setVisibility(View.VISIBLE);
					} else {
						pbHeader.setVisibility(View.GONE);
					}
				}
			}
		};

		btnShoukuan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(QuickOrderActivity.this, SetTotalAmountActivity.class);
				intent.putExtra("tablename", "");
				startActivity(intent);
			}
		});

		/*
		 * 退出登录
		 */
		View.OnClickListener headerMenuClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(QuickOrderActivity.this);
				builder.setTitle("登出");
				builder.setPositiveButton("登出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				// The exit flag is cleared each time the menu dialog opens.
				closeActivityFlag = false;
				headerMenuDialog = builder.show();
			}
		};

		tvHeaderRight.setOnClickListener(headerMenuClickListener);
		tvHeaderMenu.setOnClickListener(headerMenuClickListener);

		// A drawer is attached to the activity with no items added.
		new DrawerBuilder().withActivity(QuickOrderActivity.this).build();
	}

	private void logout() {
		// A non-empty command list means data has not been synced yet. Logging out then needs a
		// second confirmation, and the pending commands are cleared before finishing.
		if (Util.commandList.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(QuickOrderActivity.this);
			builder.setTitle("提示");
			builder.setMessage("仍有数据未同步，现在登出将无法同步，仍要登出？");
			builder.setPositiveButton("登出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Util.commandList.clear();
					finish();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});
			builder.show();
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 5000 returning result 5001 closes this screen; any other pair is ignored.
		if (requestCode == 5000) {
			if (resultCode == 5001) {
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The activity is kept alive and the whole task moves behind other apps, so Back never
		// finishes this screen.
		moveTaskToBack(true);
	}

	private void startUITimer() {
		// Stopping first means repeated onResume calls leave only one timer running.
		stopUITimer();
		uiTimerTask = new TimerTask() {
			@Override
			public void run() {
				System.out.println("refresh ui size : " + Util.orderList.size() + " " + Util.orderItemList.size());
			}
		};
		// The timer runs on a daemon thread: first run after 100 ms, then every 2000 ms. The task
		// only logs list sizes and does not touch views.
		uiTimer = new Timer(true);
		uiTimer.schedule(uiTimerTask, 100, 2000);
	}

	/**
	 * Both fields are null-checked and cleared, so this can run before any start or twice in a
	 * row.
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

	@Override
	protected void onResume() {
		super.onResume();
		Util.con = getApplicationContext();
		Util.act = this;
		startUITimer();
		
		tvHeaderMenu.setTypeface(Util.getFont());
		tvHeaderMenu.setVisibility(View.VISIBLE);
		
		// The config is read, updated and written back on every resume, recording mainview=table
		// and stview=0.
		Properties p = Util.getConfig(this, "login.cfg");
		p.put("mainview", "table");
		p.put("stview", "0");
		Util.setConfig(this, "login.cfg", p);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopUITimer();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
