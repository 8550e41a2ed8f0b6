/*
 * Drives the app under Robolectric the way a device would, through one line of text input at a
 * time. play hands each line to run and then calls settle. settle lets the main looper run,
 * replays started-service intents on the NotiService controller, pushes activities the top one
 * started, and tears down finished ones, handing results downward. stack and requestCodes are
 * parallel lists that push and settle always change together. Once the task moves to the back,
 * background stops settle from doing more until a "launch" line brings the task forward.
 */
package com.elrorel.weidian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrorel.weidian.service.NotiService;
import com.elrorel.weidian.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The device's part for the start and the tests, on Robolectric: it launches the MAIN/LAUNCHER
 * activity of the manifest, plays a user's input line by line (the commands of README.md), and
 * does what Android would when the app starts activities and services or finishes them.
 */
public class Device {
	/**
	 * Activity controllers from bottom to top; entry i belongs with requestCodes entry i, so every
	 * add or remove touches both lists.
	 */
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * -1 marks an activity started without asking for a result; settle hands a result down only
	 * for codes >= 0.
	 */
	final List<Integer> requestCodes = new ArrayList<>();
	/**
	 * Activities whose move to the back has already been handled; the shadow flag stays set, so
	 * without this set settle would send a resumed task back on every pass.
	 */
	final java.util.Set<Activity> movedBack = new java.util.HashSet<>();
	/**
	 * While true, settle returns after the service step and leaves started and finishing
	 * activities alone until "launch" clears it.
	 */
	boolean background;
	Application app;
	/**
	 * Built once per Device; its binder answers every bindService to NotiService, and settle turns
	 * startService intents into startCommand on this same instance.
	 */
	ServiceController<NotiService> service;

	public Device() throws Exception {
		// Must come before the service and launcher activity are built, so they see no static
		// state left by an earlier test.
		freshProcess();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service = Robolectric.buildService(NotiService.class).create();
		// Binds to NotiService get the binder of this controller's instance instead of going
		// through a real service start.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotiService.class), service.get().onBind(null));
		// Launcher activity with code -1: no result is delivered when it finishes.
		push(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
	}

	/** Robolectric keeps static fields from one test to the next: a new start begins with them as a new process has them. */
	static void freshProcess() throws Exception {
		// The timer is stopped before its fields are reset, so it cannot run against half-cleared
		// state.
		Util.stopLunxunTimer();
		// Reached by reflection under this exact name; if Util renames the field, this throws
		// NoSuchFieldException.
		java.lang.reflect.Field f = Util.class.getDeclaredField("dataUtil");
		f.setAccessible(true);
		f.set(null, null);
		Util.cleanStoreMsg();
		Util.orderHandler = Util.menuHandler = Util.checkoutHandler = null;
		Util.lunxunFlag = true;
		Util.cmdBusy = false;
		Util.font = null;
	}

	/** Lets the app run until the condition holds, at most 15 seconds. */
	public void await(java.util.concurrent.Callable<Boolean> ok) throws Exception {
		// 30 rounds of "wait 0.5" give at most 15 seconds of app time. If the condition never
		// holds it returns quietly, and the caller's assertions fail instead. An exception from
		// the condition counts as not yet.
		for (int i = 0; i < 30; i++) {
			try {
				if (Boolean.TRUE.equals(ok.call())) return;
			} catch (Exception e) {
				// not yet
			}
			play("wait 0.5");
		}
	}

	/** Waits until the queued commands are sent and the orders refreshed after them. */
	public void sync() throws Exception {
		// One wait first, so work posted by the previous step runs before the queue is checked.
		play("wait 0.5");
		await(() -> Util.commandList.isEmpty() && !Util.cmdBusy);
	}

	/** Taps 登录 and waits for the main screen. */
	public void login() throws Exception {
		play("tap btn_login");
		// Done once the top is no longer MainActivity; a failed login just uses up the 15 seconds.
		await(() -> !(top() instanceof MainActivity));
	}

	/** Plays one line of input and lets the app settle. */
	public void play(String line) throws Exception {
		run(line.trim());
		settle();
	}

	/** Ends every activity and the service, so that no timer of theirs outlives a test. */
	public void close() {
		// Top down, each activity is paused, stopped and destroyed, and the service is destroyed
		// last.
		for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).pause().stop().destroy();
		stack.clear();
		service.destroy();
	}

	public Activity top() {
		// Throws IndexOutOfBoundsException when the stack is empty.
		return stack.get(stack.size() - 1).get();
	}

	public void push(Intent intent, int requestCode) throws Exception {
		// The intent needs an explicit component; its class name is loaded and must be an
		// Activity.
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// Same order as Android: the old top pauses, setup creates, starts and resumes the new
		// one, and only then does the old one stop.
		if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
		ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, intent);
		stack.add(ac);
		requestCodes.add(requestCode);
		ac.setup();
		if (stack.size() > 1) stack.get(stack.size() - 2).stop();
	}

	// Lets the main looper run, then does what Android would for started activities, services and finished ones.
	void settle() throws Exception {
		// At most 20 passes, ending early after a pass that changes nothing. A second pass is
		// needed when, for example, an activity finishes and the one now on top starts another.
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = false;
			Intent s;
			// Every queued service intent is drained; only those naming NotiService reach
			// startCommand (flags 0, startId 1), the rest are dropped.
			while ((s = shadowOf(app).getNextStartedService()) != null) {
				if (s.getComponent() != null && s.getComponent().getClassName().equals(NotiService.class.getName())) {
					service.startCommand(0, 1);
				}
			}
			if (stack.isEmpty() || background) return;
			// add returns false for an activity already handled, so each activity is sent to the
			// back once.
			if (shadowOf(top()).isTaskMovedToBack() && movedBack.add(top())) {
				// the task went to the background: its activities stop
				background = true;
				stack.get(stack.size() - 1).pause().stop();
				return;
			}
			// Only the top activity's started activities are read, one per pass; the loop picks up
			// any others.
			ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent() != null) {
				push(next.intent, next.requestCode);
				changed = true;
			}
			// Walks top down, so removing index i leaves the lower indices where they were.
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity a = stack.get(i).get();
				if (!a.isFinishing()) continue;
				boolean wasTop = i == stack.size() - 1;
				ShadowActivity sa = shadowOf(a);
				ActivityController<? extends Activity> ac = stack.remove(i);
				int code = requestCodes.remove(i);
				// Only a finished top hands a result down and brings the one below back to the
				// front; a finished activity lower in the stack is just destroyed.
				if (wasTop && !stack.isEmpty()) {
					Activity below = top();
					// The result intent names the finished class and carries the result code and
					// data its shadow recorded.
					if (code >= 0) shadowOf(below).receiveResult(new Intent(app, a.getClass()), sa.getResultCode(), sa.getResultIntent());
					stack.get(stack.size() - 1).restart().resume();
				}
				ac.pause().stop().destroy();
				changed = true;
			}
			if (!changed) return;
		}
	}

	void run(String line) throws Exception {
		// At most three words, so the rest keeps its spaces: "type et_userpass 298732" gives
		// ["type", "et_userpass", "298732"].
		String[] w = line.split("\\s+", 3);
		String cmd = w[0];
		switch (cmd) {
			case "tap": touched(w).performClick(); break;
			case "longtap": touched(w).performLongClick(); break;
			case "type": {
				// "*" means the first shown EditText in the latest dialog, for fields that have no
				// id.
				View v = w[1].equals("*") ? editIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()) : find(w[1]);
				((TextView) v).setText(w.length > 2 ? w[2] : "");
				break;
			}
			case "pick": {
				// "pick lv_x 3 1" gives w[2] = "3 1": row 3 of the second shown list with that id;
				// with no second number the first list is used.
				String[] p = w[2].split("\\s+");
				AdapterView<?> av = (AdapterView<?>) nth(w[1], p.length > 1 ? Integer.parseInt(p[1]) : 0);
				int n = Integer.parseInt(p[0]);
				// Child views cover only the visible rows, hence the offset; a row off screen
				// gives a null view.
				View row = av.getChildAt(n - av.getFirstVisiblePosition());
				av.performItemClick(row, n, av.getItemIdAtPosition(n));
				break;
			}
			case "item": {
				AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
				ListView lv = d.getListView();
				int n = Integer.parseInt(w[1]);
				// Takes child n directly, without the first-visible offset that pick applies.
				lv.performItemClick(lv.getChildAt(n), n, lv.getItemIdAtPosition(n));
				break;
			}
			case "button": {
				// Skips "button " (seven characters), so button text may contain spaces.
				String text = line.substring(7).trim();
				Dialog d = ShadowDialog.getLatestDialog();
				View b = findText(d.getWindow().getDecorView(), text);
				if (b == null) throw new IllegalArgumentException("no button " + text);
				b.performClick();
				break;
			}
			case "back": {
				Dialog d = ShadowDialog.getLatestDialog();
				// The dialog gets the back press only while it shows over the current top
				// activity.
				if (dialogOnTop(d)) d.onBackPressed();
				else top().onBackPressed();
				break;
			}
			case "wait": {
				// "wait 0.5" gives 500 ms, in steps of 100: five real sleeps and five looper
				// advances, with settle after each. The sleeps let other threads make progress.
				// 0.25 gives 250, which runs steps at 0, 100 and 200.
				long ms = (long) (Double.parseDouble(w[1]) * 1000);
				for (long t = 0; t < ms; t += 100) {
					Thread.sleep(100);
					shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
					settle();
				}
				break;
			}
			case "launch": {
				// A bare name gets the app package: "SeqViewActivity" becomes the package name
				// plus ".SeqViewActivity".
				String c = w[1].contains(".") ? w[1] : app.getPackageName() + "." + w[1];
				if (background) {
					// the task comes back to the front first
					background = false;
					stack.get(stack.size() - 1).restart().resume();
					// If the resumed top is already the named activity, bringing the task forward
					// is all the launch does.
					if (top().getClass().getName().equals(c)) break;
				}
				push(new Intent().setComponent(new ComponentName(app, c)), -1);
				break;
			}
			case "screen": screen(); break;
			case "shot": shot(w[1]); break;
			default: throw new IllegalArgumentException("unknown command " + cmd);
		}
	}

	// The view a touch on "ID [N]" reaches: the N-th view with that id, or its first clickable parent.
	View touched(String[] w) {
		// "tap tv_tl 2" reaches the third shown view with id tv_tl.
		View v = nth(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0);
		while (!v.isClickable() && !v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
		return v;
	}

	View nth(String name, int n) {
		// The search runs under the root of the view find returns, so it covers either the dialog
		// or the activity. Views are taken in depth-first order, and an n past the count throws.
		View first = find(name);
		List<View> all = new ArrayList<>();
		collect(first.getRootView(), first.getId(), all);
		return all.get(n);
	}

	void collect(View v, int id, List<View> out) {
		// Hidden views are skipped, so they do not shift the indices.
		if (v.getId() == id && v.isShown()) out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
		}
	}

	// A dialog that shows over the foreground activity.
	boolean dialogOnTop(Dialog d) {
		if (d == null || !d.isShowing()) return false;
		Context c = d.getContext();
		while (c instanceof android.content.ContextWrapper && c != top()) c = ((android.content.ContextWrapper) c).getBaseContext();
		return c == top();
	}

	// A view by its id name, in the open dialog first, then in the foreground activity.
	public View find(String name) {
		Dialog d = ShadowDialog.getLatestDialog();
		// App ids come first, then framework ids such as "edit" or "button1".
		for (String pkg : new String[]{app.getPackageName(), "android"}) {
			int id = app.getResources().getIdentifier(name, "id", pkg);
			// 0 means no id of that name in this package.
			if (id == 0) continue;
			View v = dialogOnTop(d) ? d.getWindow().getDecorView().findViewById(id) : null;
			if (v == null) v = top().findViewById(id);
			if (v != null) return v;
		}
		throw new IllegalArgumentException("no view " + name);
	}

	// The open dialog's edit field, which may have no id.
	View editIn(View v) {
		if (v instanceof EditText && v.isShown()) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = editIn(((ViewGroup) v).getChildAt(i));
				if (r != null) return r;
			}
		}
		return null;
	}

	View findText(View v, String text) {
		// Exact text match on a shown Button, depth first.
		if (v instanceof Button && ((Button) v).getText().toString().equals(text) && v.isShown()) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = findText(((ViewGroup) v).getChildAt(i), text);
				if (r != null) return r;
			}
		}
		return null;
	}

	void screen() {
		Activity a = top();
		System.out.println("activity: " + a.getClass().getSimpleName() + (background ? " (in the background)" : ""));
		dump(a.getWindow().getDecorView(), "  ");
		Dialog d = ShadowDialog.getLatestDialog();
		if (dialogOnTop(d)) {
			System.out.println("dialog:");
			if (d instanceof AlertDialog) {
				System.out.println("  title: " + shadowOf((AlertDialog) d).getTitle());
				System.out.println("  message: " + shadowOf((AlertDialog) d).getMessage());
				CharSequence[] items = ((AlertDialog) d).getListView() == null ? null : shadowOf((AlertDialog) d).getItems();
				if (items != null) for (int i = 0; i < items.length; i++) System.out.println("  item " + i + ": " + items[i]);
			}
			dump(d.getWindow().getDecorView(), "  ");
		}
		Toast t = ShadowToast.getLatestToast();
		if (t != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}

	void dump(View v, String indent) {
		if (!v.isShown()) return;
		// Views without a positive id print no "#name".
		String id = v.getId() > 0 ? "#" + v.getResources().getResourceEntryName(v.getId()) + " " : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		// Lists print their row count instead of text.
		if (v instanceof AbsListView) text = " rows=" + ((AdapterView<?>) v).getCount();
		// && binds tighter than ||: a view prints if it has an id, or if its text is not just an
		// empty quoted string.
		if (!id.equals("") || !text.equals("") && !text.equals(" \"\"")) {
			System.out.println(indent + id + v.getClass().getSimpleName() + text + (v.isEnabled() ? "" : " (disabled)"));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}

	void shot(String file) throws Exception {
		View root = top().getWindow().getDecorView();
		// The bitmap has the decor view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(file))) {
			// PNG is lossless; the quality argument has no effect for it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("shot: " + new File(file).getAbsolutePath() + " " + root.getWidth() + "x" + root.getHeight());
	}
}
