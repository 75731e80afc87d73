package com.example.oldmanphone;

import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/** The settings screen, opened from the home screen's settings button: its switches and rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	MainActivity home;
	setting s;

	@Before
	public void fresh() {
		Fresh.install();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		home = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		while (shadowOf(home).getNextStartedActivity() != null) ;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	setting open() {
		home.findViewById(R.id.setup_layout).performClick();
		s = Robolectric.buildActivity(setting.class, shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
		idle();
		return s;
	}

	View row(int p) {
		ListView lv = s.findViewById(R.id.listView1);
		return lv.getAdapter().getView(p, null, lv);
	}

	String remark(int p) {
		return ((TextView) row(p).findViewById(R.id.textView2)).getText().toString();
	}

	boolean on(int p) {
		return ((ToggleButton) row(p).findViewById(R.id.toggleButton1)).isChecked();
	}

	void toggle(int p) {
		row(p).findViewById(R.id.toggleButton1).performClick();
		idle();
	}

	/** Taps row p and gives the screen it opened. */
	Intent tap(int p) {
		ListView lv = s.findViewById(R.id.listView1);
		lv.performItemClick(row(p), p, p);
		idle();
		return shadowOf(s).getNextStartedActivity();
	}

	/** Answers the message box that a last opened with its ok button. */
	static Activity ok(Activity a) {
		Intent box = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Messagebox.class.getName(), box.getComponent().getClassName());
		Activity m = Robolectric.buildActivity(Messagebox.class, box).setup().get();
		m.findViewById(R.id.okbtn).performClick();
		giveBack(a, box, m);
		return m;
	}

	/** Hands the result of the finished screen `screen`, started by `a` with `request`, back to a. */
	static void giveBack(Activity a, Intent request, Activity screen) {
		ShadowActivity sh = shadowOf(screen);
		shadowOf(a).receiveResult(request, sh.getResultCode(), sh.getResultIntent());
		idle();
	}

	/** The system screen a opened for a result comes back. */
	static Intent systemScreen(Activity a, String action) {
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(action, i.getAction());
		shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null);
		idle();
		return i;
	}

	@Test
	public void homeModeAndLockSwitchesAskForTheOverlayPermission() {
		ShadowSettings.setCanDrawOverlays(true);
		open();
		int[][] rows = {{0, 17, 2}, {1, 9, 1}};
		for (int[] r : rows) {
			toggle(r[0]);
			assertEquals("0", setup.getsetupinfo(r[1]));
			ShadowSettings.setCanDrawOverlays(false);
			toggle(r[0]);
			assertEquals("0", setup.getsetupinfo(r[1]));
			ok(s);
			ShadowSettings.setCanDrawOverlays(true);
			systemScreen(s, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			later(500);
			assertEquals(String.valueOf(r[2]), setup.getsetupinfo(r[1]));
			assertTrue(on(r[0]));
		}
	}

	@Test
	public void callerSwitchesAskForPhoneContactsAndCallLog() {
		open();
		// known-caller card: overlay first, then phone state, contacts and call log
		toggle(4);
		ok(s);
		ShadowSettings.setCanDrawOverlays(true);
		systemScreen(s, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
		later(500);
		ShadowActivity.PermissionsRequest asked = shadowOf(s).getLastRequestedPermission();
		assertEquals(java.util.Arrays.asList(READ_PHONE_STATE, READ_CONTACTS, READ_CALL_LOG), java.util.Arrays.asList(asked.requestedPermissions));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		s.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[3]);
		assertTrue(on(4));
		toggle(4);
		assertEquals("0", setup.getsetupinfo(5));
		// unknown-caller check: phone state and contacts are held now, so it is saved at once
		toggle(3);
		assertEquals("1", setup.getsetupinfo(1));
		assertTrue(on(3));
	}

	@Test
	public void refusedPermissionLeadsToTheAppDetails() {
		ShadowSettings.setCanDrawOverlays(true);
		open();
		toggle(3);
		ShadowActivity.PermissionsRequest asked = shadowOf(s).getLastRequestedPermission();
		s.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1});
		assertEquals("", setup.getsetupinfo(1));
		assertFalse(on(3));
		ok(s);
		systemScreen(s, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	}
}
