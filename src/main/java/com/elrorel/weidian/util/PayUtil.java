package com.elrorel.weidian.util;

import android.os.Handler;
import android.os.Message;

import com.elrorel.weidian.entity.StoreRemarkEx;
import com.elrorel.weidian.util.shouqianba.HttpProxy;

public class PayUtil {
	/**
	 * Passes the remark's tsn and tkey, an empty string and `client_sn` to `HttpProxy.query`.
	 */
	public static void sqbQuery(final String client_sn, final Handler handler){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpProxy hp = new HttpProxy("https://api.shouqianba.com");
					
					String s = Util.getStoreRemark();
					// The stored remark uses '#' where the JSON needs '"'; it must be converted
					// before Jackson can parse it.
					s = s.replace("#", "\"");
					StoreRemarkEx storeRemark = Util.om.readValue(s, StoreRemarkEx.class);
					// A null parse result sends no message at all.
					if(storeRemark != null){
						String resultJsonStr = hp.query(storeRemark.getTsn(), storeRemark.getTkey(), "", client_sn);
						Message m = new Message();
						m.obj = resultJsonStr;
						handler.sendMessage(m);
					}
				} catch (Exception e) {
					// A missing or malformed store remark answers as an error, which the screens show.
					Message m = new Message();
					m.obj = "{\"error_code\":\"NO_TERMINAL\",\"error_message\":\"未开通移动支付\"}";
					handler.sendMessage(m);
				}
			}
		}).start();
	}
	
	/**
	 * Passes tsn, tkey, `client_sn`, `total`, `dynamic_id`, the trade name, "weidian" and an empty
	 * string, in that order, to `HttpProxy.pay`.
	 */
	public static void sqbpay(final String dynamic_id, final String client_sn, final String total, final Handler handler){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpProxy hp = new HttpProxy("https://api.shouqianba.com");
					
					String s = Util.getStoreRemark();
					s = s.replace("#", "\"");
					StoreRemarkEx storeRemark = Util.om.readValue(s, StoreRemarkEx.class);
					if(storeRemark != null){
						String subject = Util.getTradeName();
						String resultJsonStr = hp.pay(storeRemark.getTsn(), storeRemark.getTkey(), client_sn, total, dynamic_id, subject, "weidian", "");
						Message m = new Message();
						m.obj = resultJsonStr;
						handler.sendMessage(m);
					}
				} catch (Exception e) {
					// A missing or malformed store remark answers as an error, which the screens show.
					Message m = new Message();
					m.obj = "{\"error_code\":\"NO_TERMINAL\",\"error_message\":\"未开通移动支付\"}";
					handler.sendMessage(m);
				}
			}
		}).start();
	}
}
