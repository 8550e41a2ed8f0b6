/*
 * Checks that the app's launcher entry, as the package manager resolves it, starts MainActivity
 * under CrashApplication with the version line shown and the login form filled with store 4000,
 * user 00 and its password.
 */
package com.elrorel.weidian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.elrorel.weidian.crash.CrashApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherOpensLoginWithDemoAccount() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The running application must be CrashApplication, so the manifest's application class is
		// in effect under Robolectric.
		assertTrue(ctx instanceof CrashApplication);
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// The class is taken by name from the launch intent, so a change to the manifest's
		// launcher entry fails here instead of being bypassed.
		Class<? extends Activity> c = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(c, launch).setup().get();
		assertEquals(MainActivity.class, a.getClass());
		assertEquals("微点〕手机点餐专家 V54.2", ((TextView) a.findViewById(R.id.tv_version)).getText().toString());
		assertEquals("4000", ((TextView) a.findViewById(R.id.et_storecode)).getText().toString());
		assertEquals("00", ((TextView) a.findViewById(R.id.et_usercode)).getText().toString());
		assertEquals("298732", ((TextView) a.findViewById(R.id.et_userpass)).getText().toString());
	}
}
