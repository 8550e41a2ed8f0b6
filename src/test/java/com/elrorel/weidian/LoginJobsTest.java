/*
 * Tests the login screen. Each test builds its own Device against the store server and plays input
 * lines. Checks cover successful login with its saved config, failure toasts, the demo fill and
 * the remembered password, the hidden address switch, the update offer and the scan test.
 */
package com.elrorel.weidian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elrorel.weidian.util.Util;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.client.android.CaptureActivity;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StoreServer;

/** The login screen's jobs, against the stand-in store server on a free port. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends StoreTestBase {

	@Test
	public void loginCutsThePageApartAndOpensTheTables() throws Exception {
		d = new Device();
		d.login();
		assertEquals(TableViewActivity.class, d.top().getClass());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// Login writes login.cfg; the store id must match the server's data.
		Properties cfg = Util.getConfig(Util.con, "login.cfg");
		assertEquals(server.data.get("store").get("seqId").asText(), cfg.getProperty("storeId"));
		assertEquals("微点小馆", cfg.getProperty("tradeName"));
		assertEquals("{#tsn#:#T1000001#,#tkey#:#demo-terminal-key#}", cfg.getProperty("storeRemark"));
		assertEquals("老板", Util.getExUser().getUserName());
		assertEquals(1, Util.getExRule().getRequireCustomerNumber());
		assertEquals(5.0, Util.getExSetting().getDeliverFee(), 0);
		assertEquals(9, Util.getTableList().size());
	}

	@Test
	public void wrongPasswordThenServerDown() throws Exception {
		d = new Device();
		d.play("type et_userpass 000000");
		d.play("tap btn_login");
		d.await(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		// With the server stopped, the second attempt must fail with the network toast instead of
		// the password toast.
		server.stop();
		d.play("tap btn_login");
		d.await(() -> "请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class, d.top().getClass());
	}

	@Test
	public void demoAccountLinksAndTheSavedPassword() throws Exception {
		d = new Device();
		// tv_empty toggles: the first tap clears the store code, the second fills in 4000.
		d.play("tap tv_empty");
		assertEquals("", text("et_storecode"));
		assertEquals("体验一下", text("tv_empty"));
		d.play("tap tv_empty");
		assertEquals("4000", text("et_storecode"));
		assertEquals("清空", text("tv_empty"));
		d.play("tap cb_save_password");
		d.play("tap btn_test_account");
		d.await(() -> !(d.top() instanceof MainActivity));
		d.play("tap tv_header_menu");
		d.play("button 登出");
		assertEquals(MainActivity.class, d.top().getClass());
		d.close();
		// freshProcess resets only Util's static fields, so the saved password and checkbox come
		// back from what the app stored.
		Device next = d = new Device();
		assertEquals("298732", text("et_userpass"));
		assertTrue(((CheckBox) next.find("cb_save_password")).isChecked());
	}

	@Test
	public void elevenTapsOnTheVersionShowTheInStoreSwitch() throws Exception {
		d = new Device();
		// Ten taps leave the switch hidden; the eleventh shows it.
		for (int i = 0; i < 10; i++) d.play("tap tv_version");
		assertEquals(View.GONE, d.find("btn_ip1").getVisibility());
		d.play("tap tv_version");
		assertEquals(View.VISIBLE, d.find("btn_ip1").getVisibility());
		d.play("tap btn_ip1");
		assertEquals(Util.PROJECTPATHINSIDE, Util.PROJECTPATH);
		d.play("tap btn_ip2");
		assertEquals("www.ordering.example/app", Util.PROJECTPATH);
	}

	@Test
	public void newerVersionIsOfferedAndAForeignApkRefused() throws Exception {
		((ObjectNode) server.data.get("version")).put("code", "55");
		d = new Device();
		d.await(() -> ShadowDialog.getLatestDialog() != null);
		ShadowAlertDialog dialog = org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals("版本更新", dialog.getTitle().toString());
		assertEquals(server.data.get("version").get("msg").asText(), dialog.getMessage().toString());
		d.play("button 立即更新");
		// The package the server offers fails the app's check and gets refused.
		d.await(() -> "更新包校验失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("更新包校验失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scanTestShowsTheTypedCode() throws Exception {
		d = new Device();
		d.play("tap btn_modefull");
		assertEquals(CaptureActivity.class, d.top().getClass());
		// "edit" and "button1" are found through find's second pass over framework ids.
		d.play("type edit 134567890123456789");
		d.play("tap button1");
		assertEquals(MainActivity.class, d.top().getClass());
		assertEquals("134567890123456789", ShadowToast.getTextOfLatestToast());
	}
}
