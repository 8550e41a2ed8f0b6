/*
 * Keeps app-wide state in step with whether any activity is visible, using an activity lifecycle
 * callback that counts starts and stops. When the count falls to zero, the app is treated as in
 * the background: it saves the in-memory order lists to files, writes the other lists into
 * login.cfg and stops the Util timer. When the count rises to one at an activity other than
 * MainActivity, it reloads the saved order files, clears the Util flags and restarts the timer.
 * Each start can also finish the activity, after a return from the background or while a crash.log
 * file exists.
 */
package com.elrorel.weidian.crash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.elrorel.weidian.MainActivity;
import com.elrorel.weidian.SeqViewActivity;
import com.elrorel.weidian.SetTotalAmountActivity;
import com.elrorel.weidian.StatisticsActivity;
import com.elrorel.weidian.TableViewActivity;
import com.elrorel.weidian.entity.OrderEx;
import com.elrorel.weidian.entity.OrderItemEx;
import com.elrorel.weidian.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class CrashApplication extends Application {
	/**
	 * Number of started activities minus stopped ones; 0 means none is visible, and the move from
	 * 0 to 1 is read as a return to the foreground.
	 */
	public int activityCount = 0;    //activity 的个数
	//上一次切换到后台的时间
	public long lastToBackTime = 0;
	@Override
	public void onCreate() {
		super.onCreate();
		//注册crashHandler
		CrashHandler.getInstance().init(getApplicationContext());

		// Only onActivityStarted and onActivityStopped do work; the other callbacks are empty.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

			@Override
			public void onActivityStopped(Activity activity) {
				activityCount--;
			
				Log.v("app", "stoped n : " + activityCount + " , name : " + activity.getLocalClassName());
				// The lists are written before the timer stops, and lastToBackTime is set last so
				// that later starts are checked by mustFinish.
				if (activityCount == 0) {
					saveList();
					Util.stopLunxunTimer();
					lastToBackTime = System.currentTimeMillis();
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
				activityCount++;
				Log.v("app", "started n : " + activityCount + " , name : " + activity.getLocalClassName());
				// A count of 1 means the first start after the count was 0. A MainActivity start
				// skips the reload, so the files are read and the timer restarted only when
				// another activity comes first.
				if (activityCount == 1) {
					// 判断应用切换到前台
					if(activity.getClass() != MainActivity.class){
						loadList();	
						Util.orderListFlag = false;
						Util.orderItemListFlag = false;
						Util.startLunxunTimer();
					}
				}

				// True only when lastToBackTime is nonzero and the class is none of the five
				// listed. Example: after a return from the background with lastToBackTime = T, an
				// unlisted activity is finished and T stays, so the next start is checked again. A
				// SeqViewActivity start passes and sets lastToBackTime to 0. On the first launch
				// lastToBackTime is 0, so nothing is finished.
				boolean mustFinish=(lastToBackTime == 0 || activity.getClass() == TableViewActivity.class || 
						activity.getClass() == SeqViewActivity.class || activity.getClass() == StatisticsActivity.class
						|| activity.getClass() == SetTotalAmountActivity.class || activity.getClass() == MainActivity.class ? false : true);
				if (mustFinish) {
					activity.finish();
				} else {
					lastToBackTime=0;
				}
				
				//如果有crash.log，除MainActivity外的界面都关闭
				File f = new File(Util.con.getFilesDir().getAbsolutePath() + "/crash.log");
				// Runs on every start, apart from mustFinish: while crash.log exists in the files
				// directory of Util.con, each start of an activity other than MainActivity is
				// finished.
				if(f.exists()){
					if (activity.getClass() != MainActivity.class) {
						activity.finish();
					}
				}
				
				
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				
			}

			@Override
			public void onActivityResumed(Activity activity) {
			
			}

			@Override
			public void onActivityPaused(Activity activity) {
			
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				
			}
		});
	}
	/**
	 * 订单数据单独保存到文件，其余列表保存在登录的配置文件中
	 * */
	private void saveList(){
	
		//保存订单信息
		try{
			// Each list is turned into a string with Util.om and overwrites its file. If the first
			// write throws, the second file is skipped. getBytes uses the platform default
			// charset, the same one FileReader uses in loadList.
			File filedir = getApplicationContext().getFilesDir();
			try(FileOutputStream out = new FileOutputStream(filedir.getAbsolutePath() + "/orderlist.log")){
				out.write(Util.om.writeValueAsString(Util.orderList).getBytes());
			}
			File filedir2 = getApplicationContext().getFilesDir();
			try(FileOutputStream out2 = new FileOutputStream(filedir2.getAbsolutePath() + "/orderitemlist.log")){
				out2.write(Util.om.writeValueAsString(Util.orderItemList).getBytes());
			}
		}catch(Exception e){
			System.out.println("saveList error : " + e.getLocalizedMessage());
		}
		// Runs even when the file writes failed. A serialization error drops the rest of the puts
		// silently, and setConfig still stores whatever keys were set before it.
		Properties config = Util.getConfig(Util.con, "login.cfg");
		try{
			config.put("itemList", Util.om.writeValueAsString(Util.itemList));
			config.put("tagList", Util.om.writeValueAsString(Util.tagList));
			config.put("categoryList", Util.om.writeValueAsString(Util.categoryList));
			config.put("tableList", Util.om.writeValueAsString(Util.tableList));
			config.put("unitList", Util.om.writeValueAsString(Util.unitList));
			config.put("userList", Util.om.writeValueAsString(Util.userList));
		}catch(Exception e){
		}
		Util.setConfig(Util.con, "login.cfg", config);
	}
	private void loadList(){
		try{
			// A missing file leaves the current Util list untouched. An exception in this block
			// skips the second file too.
			File file = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/orderlist.log");
			if(file.exists()){
				StringBuffer buff = new StringBuffer();
				try(BufferedReader in = new BufferedReader(new FileReader(file))){
					String line;
					// Lines are joined without separators, so the parsed text has every line break
					// removed.
					while((line = in.readLine()) != null){
						buff.append(line);
					}
				}
				// The file is deleted after reading and before parsing, so its contents are used
				// at most once, even when readValue then throws.
				file.delete();
				String text = buff.toString();
				// The parsed array is copied into a synchronized list, which then replaces
				// Util.orderList as a whole.
				List<OrderEx> list = Collections.synchronizedList(new ArrayList<OrderEx>());
			    
				for(OrderEx item : Util.om.readValue(text, OrderEx[].class)){
					list.add(item);
				}
				Util.orderList = list;

			}
			// Same steps as the first file, for Util.orderItemList.
			File file2 = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/orderitemlist.log");
			if(file2.exists()){
				StringBuffer buff = new StringBuffer();
				try(BufferedReader in = new BufferedReader(new FileReader(file2))){
					String line;
					while((line = in.readLine()) != null){
						buff.append(line);
					}
				}
				file2.delete();
				String text = buff.toString();
				List<OrderItemEx> list = Collections.synchronizedList(new ArrayList<OrderItemEx>());
			    
				for(OrderItemEx item : Util.om.readValue(text, OrderItemEx[].class)){
					list.add(item);
				}
				Util.orderItemList = list;

			}
		}catch(Exception e){
			System.out.println("loadList error : " + e.getLocalizedMessage());
		}
	}
}
