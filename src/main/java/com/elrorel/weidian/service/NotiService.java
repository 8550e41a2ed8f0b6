/*
 * Bound Android service that polls the server's notification list for the current store and alerts
 * on new messages. A client binds, gets the service through NSBinder and calls startLunxunTimer,
 * which runs lunxunRun on a daemon timer every five seconds. Each response is parsed as an NfMsg
 * array. Messages of selected types whose time is not yet in doneNf are recorded, then played as a
 * sound and posted as a notification. stopLunxunTimer, also called from onDestroy, cancels the
 * timer and restores HTTP keep-alive.
 */
package com.elrorel.weidian.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.elrorel.weidian.entity.NfMsg;
import com.elrorel.weidian.util.Util;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

public class NotiService extends Service {
//	 binder可以在client段（在一个单独应用程序里运行）访问后台service。

	private Timer lunxunTimer = null;
	private TimerTask lunxunTimerTask = null;

	// 已经调用声音的消息时间 用于判断新消息
	private ArrayList<String> doneNf = new ArrayList<>();

	@Override
	public IBinder onBind(Intent intent) {
		return new NSBinder();
	}

	public class NSBinder extends Binder {
		public NotiService getNotiService() {
			return NotiService.this;
		}
	}
	/**
	 * 启动轮询
	 */
	public void startLunxunTimer() {
		// Cancelling first keeps repeated starts from leaving two timers polling at once.
		stopLunxunTimer();
		System.out.println("notiservice start LunxunTimer");

		// Keep-alive is off only while polling; stopLunxunTimer sets it back to true.
		System.setProperty("http.keepAlive", "false");

		lunxunTimerTask = new TimerTask() {
			@Override
			public void run() {
				lunxunRun();
			}
		};

		lunxunTimer = new Timer(true);
		// First poll runs after 200 ms, then every 5000 ms; the daemon flag lets the timer thread
		// end with the process.
		lunxunTimer.schedule(lunxunTimerTask, 200, 5 * 1000);
	}

	/**
	 * 停止轮询
	 */
	public void stopLunxunTimer() {
		System.out.println("stop LunxunTimer");
		if (lunxunTimer != null) {
			lunxunTimer.cancel();
			lunxunTimer = null;
		}
		if (lunxunTimerTask != null) {
			lunxunTimerTask.cancel();
			lunxunTimerTask = null;
		}
		System.setProperty("http.keepAlive", "true");
	}
	public void lunxunRun() {
					OkHttpUtils
							.get()
							.url("http://" + Util.getProjectPath() +"/notification/list")
							.addHeader("Accept", "application/json")
							.addParams("storeId", Util.getStoreId())
							.build().connTimeOut(3000).readTimeOut(3000).writeTimeOut(3000)
							.execute(new StringCallback() {
								@Override
								public void onError(Call call, Exception e,int i) {}
								@Override
								public void onResponse(String s,int i) {
									try {
										NfMsg[] nms = Util.om.readValue(s, NfMsg[].class);
										for (NfMsg nm : nms) {
											if (doneNf.indexOf("" + nm.getTime()) > -1)
												continue;
											int type=nm.getType();
											// Only types 0, 6, 7 and 10 to 15 alert. Other types
											// are never recorded, so they are rechecked on every
											// poll.
											if (type==0||type==6||type==7||(type>=10&&type<=15)) {
											doneNf.add("" + nm.getTime());
											Util.playSound(nm);
											Util.sendNoti(nm);
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
				}

		@Override
	public void onDestroy() {

		super.onDestroy();
		// Stops polling so the timer thread does not outlive the service.
		stopLunxunTimer();
		Log.v("service", "onDestroy");

	}

}
