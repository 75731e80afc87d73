/*
 * Robolectric tests for the settings screen, which the home screen's settings button opens for a
 * result. fresh() rebuilds the home screen before each test, and open() must run before the row
 * helpers, because they all read the field s. A screen opened by the code under test is built by
 * hand from the intent it was started with, clicked, and then handed back through giveBack or ok.
 * Robolectric does not return such results on its own, so a step that is left out leaves the
 * caller without an answer. The stored setup values and the home screen's grid, background and
 * badges show the outcome.
 */
package com.example.oldmanphone;

import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.Formatter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.SeekBar;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The settings screen, opened from the home screen's settings button: its switches and rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * Built anew by fresh() for each test, so no view or result queue carries over from one test
	 * to the next.
	 */
	MainActivity home;
	/**
	 * Null until open(); each call to open() replaces it with a new settings screen built from a
	 * new intent.
	 */
	setting s;
	/**
	 * The intent home used to start settings for a result, kept so giveBack(home, opened, s) can
	 * return the settings result to home.
	 */
	Intent opened;

	@Before
	public void fresh() {
		// Called first, before any screen exists.
		Fresh.install();
		// AsyncTask work runs on the calling thread at once, so its results are in place as soon
		// as the main looper has been idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The loop after idle() drains every screen home started while it was being set up, so
		// later reads of started screens only see what the test itself caused.
		idle();
		while (shadowOf(home).getNextStartedActivity() != null) ;
	}

	static void idle() {
		// Runs only the tasks that are due now; tasks posted with a delay wait for later().
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void later(long ms) {
		// Moves the paused looper's clock forward and runs each task that falls due, so later(500)
		// runs a task posted 500 ms ahead but not one posted 600 ms ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void open() {
		// Settings is started for a result; building it from that same intent gives it whatever
		// extras home put in.
		home.findViewById(R.id.setup_layout).performClick();
		opened = shadowOf(home).getNextStartedActivityForResult().intent;
		s = Robolectric.buildActivity(setting.class, opened).setup().get();
		idle();
	}

	View row(int p) {
		ListView lv = s.findViewById(R.id.listView1);
		// A null convertView makes the adapter build a new row from its current data, so a row
		// read after a change shows the new state; the row is not attached, but clicks on it still
		// run its listeners.
		return lv.getAdapter().getView(p, null, lv);
	}

	String remark(int p) {
		return ((TextView) row(p).findViewById(R.id.textView2)).getText().toString();
	}

	boolean on(int p) {
		return ((ToggleButton) row(p).findViewById(R.id.toggleButton1)).isChecked();
	}

	void toggle(int p) {
		// The click reaches the toggle's own listener; idle() lets any work it posts finish before
		// the test reads the result.
		row(p).findViewById(R.id.toggleButton1).performClick();
		idle();
	}

	/** Taps row p and gives the screen it opened (Robolectric lists started screens newest first). */
	Intent tap(int p) {
		while (shadowOf(s).getNextStartedActivity() != null) ;
		// The loop above empties the queue, so the value returned is the screen this tap started,
		// or null when it started none (the version row test depends on that).
		ListView lv = s.findViewById(R.id.listView1);
		// The item id passed is the position itself.
		lv.performItemClick(row(p), p, p);
		idle();
		return shadowOf(s).getNextStartedActivity();
	}

	/** Answers the message box that a last opened with its ok button. */
	static void ok(Activity a) {
		// Takes the next screen started for a result and fails unless it is a message box, so a
		// missing dialog shows up as a failure here.
		Intent box = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Messagebox.class.getName(), box.getComponent().getClassName());
		Activity m = Robolectric.buildActivity(Messagebox.class, box).setup().get();
		m.findViewById(R.id.okbtn).performClick();
		giveBack(a, box, m);
	}

	/** Hands the result of the finished screen `screen`, started by `a` with `request`, back to a. */
	static void giveBack(Activity a, Intent request, Activity screen) {
		ShadowActivity sh = shadowOf(screen);
		// Delivers the finished screen's result code and data to a's onActivityResult, just as the
		// platform would.
		shadowOf(a).receiveResult(request, sh.getResultCode(), sh.getResultIntent());
		idle();
	}

	/** The system screen a opened for a result comes back. */
	static void systemScreen(Activity a, String action) {
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(action, i.getAction());
		// The system screen always comes back cancelled and with no data, so the activity has to
		// check the permission again itself rather than read the result code.
		shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null);
		idle();
	}

	@Test
	public void homeModeAndLockSwitchesAskForTheOverlayPermission() {
		ShadowSettings.setCanDrawOverlays(true);
		open();
		// Each entry is {row, setup index, value saved when turned on}: row 0 writes "2" to index
		// 17 and row 1 writes "1" to index 9.
		int[][] rows = {{0, 17, 2}, {1, 9, 1}};
		for (int[] r : rows) {
			// With the overlay allowed, the first toggle turns the switch off and saves "0"; with
			// the overlay refused, the second toggle saves nothing and shows a message box first.
			toggle(r[0]);
			assertEquals("0", setup.getsetupinfo(r[1]));
			ShadowSettings.setCanDrawOverlays(false);
			toggle(r[0]);
			assertEquals("0", setup.getsetupinfo(r[1]));
			ok(s);
			ShadowSettings.setCanDrawOverlays(true);
			systemScreen(s, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			// The value is saved only after a delayed step once the overlay screen returns, and
			// 500 ms is enough for it.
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
		// The phone permissions are asked for only after the overlay step is done, all three in
		// one request.
		ShadowActivity.PermissionsRequest asked = shadowOf(s).getLastRequestedPermission();
		assertEquals(java.util.Arrays.asList(READ_PHONE_STATE, READ_CONTACTS, READ_CALL_LOG), java.util.Arrays.asList(asked.requestedPermissions));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		// A new int[3] holds zeros, and 0 is PERMISSION_GRANTED, so this answers yes to all three;
		// the grant above keeps later permission checks in line with that answer.
		s.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[3]);
		assertTrue(on(4));
		toggle(4);
		// Turning the card off writes "0" to index 5.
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
		// -1 is PERMISSION_DENIED for both permissions asked, so index 1 stays empty and the
		// switch stays off; a message box then leads to the app's details page.
		s.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1});
		assertEquals("", setup.getsetupinfo(1));
		assertFalse(on(3));
		ok(s);
		systemScreen(s, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	}

	static <T extends Activity> T screen(Class<T> c, Intent i) {
		// Fails at once if the intent names a different screen, before anything is built from it.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@Test
	public void rowsOpenTheirScreens() {
		open();
		// Each pair is {row, screen it opens}.
		Object[][] rows = {{5, Telselect.class}, {6, Setupsound.class}, {8, LocationSetup.class}, {11, ProgramList.class}};
		for (Object[] r : rows)
			assertEquals(((Class<?>) r[1]).getName(), tap((Integer) r[0]).getComponent().getClassName());
		assertEquals(s.getString(R.string.locationtxt), remark(8));
		// Telselect is built without an intent; its first on/off button writes "0" to index 20.
		Telselect t = Robolectric.buildActivity(Telselect.class).setup().get();
		t.findViewById(R.id.onoffbtn1).performClick();
		assertEquals("0", setup.getsetupinfo(20));
	}

	@Test
	public void desktopStyleAndColourChangeTheHomeScreen() {
		// Before any change the home grid has 2 columns.
		assertEquals(2, ((GridView) home.findViewById(R.id.gridView1)).getNumColumns());
		open();
		Intent i = tap(10);
		Setupwindowstype w = screen(Setupwindowstype.class, i);
		w.findViewById(R.id.radio1).performClick();
		w.findViewById(R.id.colorbtn3).performClick();
		w.findViewById(R.id.returnbtn).performClick();
		// Two hand-backs are needed: the style screen answers settings here, and settings answers
		// home further down; without the second one, home never reapplies its layout.
		giveBack(s, i, w);
		// The row's remark shows only the first line of the chosen style's text.
		assertEquals(s.getString(R.string.windowstype2).split("\n")[0], remark(10));
		s.findViewById(R.id.returnbtn).performClick();
		giveBack(home, opened, s);
		// The style picked with radio1 gives 3 columns, and colour button 3 gives the back6
		// background.
		assertEquals(3, ((GridView) home.findViewById(R.id.gridView1)).getNumColumns());
		assertEquals(R.drawable.back6, shadowOf(home.findViewById(R.id.mainlayout).getBackground()).getCreatedFromResId());
	}

	@Test
	public void fontSizeClosesSettingsAndTheHomeScreenFollows() {
		GridView before = home.findViewById(R.id.gridView1);
		open();
		Intent i = tap(12);
		Fontsize f = screen(Fontsize.class, i);
		((SeekBar) f.findViewById(R.id.seekBar1)).setProgress(58);
		f.findViewById(R.id.returnbtn).performClick();
		giveBack(s, i, f);
		// The font size result closes settings itself, so the test hands the settings result
		// straight back to home.
		assertTrue(s.isFinishing());
		giveBack(home, opened, s);
		GridView grid = home.findViewById(R.id.gridView1);
		// Home builds a new grid instead of resizing the old one, so the old reference no longer
		// matches.
		assertNotSame(before, grid);
		TextView name = grid.getAdapter().getView(0, null, grid).findViewById(R.id.textView1);
		assertEquals(56f * home.getResources().getDisplayMetrics().density, name.getTextSize(), 0.01);
	}

	@Test
	public void hourlyTimeRowShowsItsHours() {
		open();
		Intent i = tap(14);
		Baoshisetup b = screen(Baoshisetup.class, i);
		b.findViewById(R.id.onoffbtn).performClick();
		b.findViewById(R.id.returnbtn).performClick();
		giveBack(s, i, b);
		// After the hourly switch is turned off, the row's remark shows the disabled text.
		assertEquals(s.getString(R.string.disableuse), remark(14));
	}

	@Test
	public void shareHandsItsTextToTheShareSheet() {
		open();
		Share share = screen(Share.class, tap(17));
		share.findViewById(R.id.sharebtn).performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT, and the share text travels in
		// that inner intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(share.getString(R.string.sharemsg), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void launcherRowOpensTheHomeChoiceAndItsHelp() {
		open();
		// While this app is the default home, the launcher switch shows on.
		assertTrue(on(0));
		assertEquals(Settings.ACTION_HOME_SETTINGS, tap(0).getAction());
		// The help message box is started 300 ms after the home choice screen opens.
		later(300);
		assertEquals("请将桌面选择为原来默认的应用", shadowOf(s).getNextStartedActivityForResult().intent.getStringExtra("messagetxt"));
		otherHome();
		// Once another launcher is the default, the home choice screen's answer turns the switch
		// off.
		systemScreen(s, Settings.ACTION_HOME_SETTINGS);
		assertFalse(on(0));
		// Step n of the help screen shows text[n - 1], so step 1 shows the clear-default text.
		int[] text = {R.string.cleardefault, R.string.setupdefault, R.string.setupotherdefault};
		for (int step = 1; step <= 3; step++) {
			Intent i = new Intent(s, Setexplain_launcherl.class).putExtra("step", step);
			Setexplain_launcherl help = Robolectric.buildActivity(Setexplain_launcherl.class, i).setup().get();
			assertEquals(help.getString(text[step - 1]), ((TextView) help.findViewById(R.id.textView1)).getText().toString());
			help.findViewById(R.id.button1).performClick();
			assertTrue(help.isFinishing());
		}
	}

	/** Another launcher becomes the default home. */
	static void otherHome() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName other = new ComponentName("com.other.home", "com.other.home.Home");
		// Registers an activity in another package that the package manager can now resolve.
		pm.addActivityIfNotPresent(other);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_HOME);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		// Priority 1 ranks this filter above filters left at the default priority of 0 when home
		// intents are resolved.
		f.setPriority(1);
		pm.addIntentFilterForActivity(other, f);
	}

	@Test
	public void exitRowShowsWhenAnotherAppIsTheHome() throws Exception {
		otherHome();
		open();
		// The last row is shown as an exit row only while another app is the default home.
		assertEquals(s.getString(R.string.exitsystem), ((TextView) row(22).findViewById(R.id.textView1)).getText().toString());
		tap(22);
		ok(s);
		// Confirming the exit closes the home screen itself.
		assertTrue(home.isFinishing());
	}

	@Test
	public void versionRowOffersOnlyANewerVersion() {
		open();
		// When the newest version equals the installed one, tapping the row starts nothing.
		StaticValue.setnewversion(StaticValue.getversion());
		assertNull(tap(16));
		StaticValue.setnewversion("99.0");
		StaticValue.setupdatetxt("新功能");
		// A higher version makes the row open a message box carrying the update text.
		assertEquals("新功能", tap(16).getStringExtra("messagetxt"));
		// StaticValue is static state, so the version is cleared for the tests that follow.
		StaticValue.setnewversion("");
	}

	static void fill(File f, int bytes) throws Exception {
		// Creates any missing parent folders first, so paths inside subfolders of the cache work.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Writes the given number of zero bytes, so the file's size is exactly that count.
			out.write(new byte[bytes]);
		}
	}

	@Test
	public void cacheRowClearsFrom2MiB() throws Exception {
		File cache = home.getCacheDir();
		// 1 << 20 is 1,048,576 bytes, which is 1 MiB.
		fill(new File(cache, "a"), 1 << 20);
		open();
		// At 1 MiB the remark shows the size with the no-cache text, and tapping leaves the file
		// in place.
		assertEquals(Formatter.formatFileSize(s, 1 << 20) + " " + s.getString(R.string.nocache), remark(18));
		tap(18);
		assertTrue(new File(cache, "a").exists());
		// Another 2 MiB goes into a subfolder, so the folder now holds 3 << 20 bytes, or 3 MiB.
		fill(new File(cache, "d/b"), 2 << 20);
		open();
		assertEquals(Formatter.formatFileSize(s, 3 << 20) + " " + s.getString(R.string.clicktoclear), remark(18));
		tap(18);
		assertEquals(s.getString(R.string.clearcacheok), remark(18));
		// Clearing removes the subfolder's file as well as the top file, which leaves the cache
		// folder empty.
		assertEquals(0, cache.list().length);
	}

	static int visibility(ListView lv, int p, int id) {
		// Builds a new row from the adapter's current data and reads one child's visibility.
		return lv.getAdapter().getView(p, null, lv).findViewById(id).getVisibility();
	}

	@Test
	public void noticesLightTheBadgeAndAreListedMarkedAndDeleted() {
		open();
		View badge = home.findViewById(R.id.settingcount);
		assertEquals(View.INVISIBLE, badge.getVisibility());
		for (String number : new String[]{"13800000001", "13800000002"})
			globalClass.addinformation("1", "", number);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(View.VISIBLE, row(20).findViewById(R.id.newflag).getVisibility());
		Intent i = tap(20);
		// Tapping the row clears its new flag at once, as a rebuilt row shows.
		assertEquals(View.GONE, row(20).findViewById(R.id.newflag).getVisibility());
		ListView lv = screen(Information.class, i).findViewById(R.id.listView1);
		assertEquals(2, lv.getAdapter().getCount());
		// Notices are listed newest first, so the number added last is at position 0.
		assertEquals("13800000002", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.textView1)).getText().toString());
		assertEquals(View.VISIBLE, visibility(lv, 0, R.id.counttext));
		Information info = Robolectric.buildActivity(Information.class, i).setup().get();
		lv = info.findViewById(R.id.listView1);
		// A second build of the list shows no unread count, because opening it the first time
		// marked the notices as seen.
		assertEquals(View.GONE, visibility(lv, 0, R.id.counttext));
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.delbtn).performClick();
		// Deleting the top notice leaves the older one at position 0.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("13800000001", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.textView1)).getText().toString());
		info.findViewById(R.id.clearbtn).performClick();
		assertEquals(0, lv.getAdapter().getCount());
		info = Robolectric.buildActivity(Information.class, i).setup().get();
		// A list rebuilt after clearing shows the empty notice.
		assertEquals(View.VISIBLE, info.findViewById(R.id.noinfo).getVisibility());
	}

	@Test
	public void keySoundChoiceIsSavedAndOpensTheRecordings() {
		open();
		Setupsound sound = screen(Setupsound.class, tap(6));
		Button config = sound.findViewById(R.id.button1);
		// The configure button stays disabled until the recorded-sound option is picked.
		assertFalse(config.isEnabled());
		sound.findViewById(R.id.radio2).performClick();
		assertTrue(config.isEnabled());
		config.performClick();
		assertEquals(Configsound.class.getName(), shadowOf(sound).getNextStartedActivity().getComponent().getClassName());
		sound = Robolectric.buildActivity(Setupsound.class).setup().get();
		// A new Setupsound shows radio2 checked, so the choice was saved and not just kept in the
		// view.
		assertTrue(((RadioButton) sound.findViewById(R.id.radio2)).isChecked());
	}

	/** The microphone: it writes the recording and hears what the test says. */
	@Implements(MediaRecorder.class)
	public static class Mic extends ShadowMediaRecorder {
		/**
		 * Static, so the test can set what the recorder hears while recording goes on; each test
		 * that uses it starts from 0.
		 */
		static int amplitude;

		@Implementation
		protected void start() {
			super.start();
			try {
				// A 100-byte file is written at the output path so that a recording exists once
				// recording starts.
				fill(new File(getOutputPath()), 100);
			} catch (Exception e) {
				// Turns the checked exception into an AssertionError, so a failed write fails the
				// test.
				throw new AssertionError(e);
			}
		}

		@Implementation
		protected int getMaxAmplitude() {
			return amplitude;
		}
	}

	/** A microphone whose recorder refuses to stop, as the platform's does right after start or after an error. */
	@Implements(MediaRecorder.class)
	public static class StuckMic extends Mic {
		@Implementation
		protected void stop() {
			// Every call to stop throws, so the release path has to work without a clean stop.
			throw new RuntimeException("stop failed");
		}
	}

	/**
	 * Waits out the countdown, then returns the shadow of the recorder that RecordManager keeps in
	 * its static field.
	 */
	private static ShadowMediaRecorder recording() {
		later(3300);  // the countdown, then the recorder starts
		assertTrue(RecordManager.Recording);
		return Shadow.extract(ReflectionHelpers.getStaticField(RecordManager.class, "myAudioRecorder"));
	}

	@Test
	@Config(shadows = StuckMic.class)
	public void aRecorderThatWillNotStopIsStillReleased() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		Intent request = new Intent().putExtra("soundfile", "soundfile3.amr");
		ActivityController<Record> r = Robolectric.buildActivity(Record.class, request).setup();
		ShadowMediaRecorder left = recording();
		// Leaving the screen while it is recording must release the recorder even though stop
		// throws, and must clear the Recording flag.
		r.pause().stop().destroy();  // left at once
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, left.getState());
		assertFalse(RecordManager.Recording);

		r = Robolectric.buildActivity(Record.class, request).setup();
		ShadowMediaRecorder broken = recording();
		// A recorder error has the same result: released, and no longer recording.
		broken.getErrorListener().onError(null, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, broken.getState());
		assertFalse(RecordManager.Recording);
		r.pause().stop().destroy();
	}

	@Test
	@Config(shadows = Mic.class)
	public void recordedDigitIsSavedPlayedAndUsedByTheDialPad() throws Exception {
		Mic.amplitude = 0;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Every media source reports a 3000 ms length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Collects each player as it is created, so the test can check which one played and where
		// it started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Configsound c = Robolectric.buildActivity(Configsound.class).setup().get();
		GridView grid = c.findViewById(R.id.gridView1);
		// Grid position 3 belongs to the digit 3, whose record button asks Record to write
		// soundfile3.amr.
		grid.getAdapter().getView(3, null, grid).findViewById(R.id.button2).performClick();
		Intent request = shadowOf(c).getNextStartedActivityForResult().intent;
		assertEquals("soundfile3.amr", request.getStringExtra("soundfile"));
		Record r = screen(Record.class, request);
		// The countdown shows 3, 2 and 1, one second apart, before recording starts.
		for (String n : new String[]{"3", "2", "1"}) {
			assertEquals(n, ((TextView) r.findViewById(R.id.textView1)).getText().toString());
			later(1000);
		}
		assertEquals(View.VISIBLE, r.findViewById(R.id.layouthuatong).getVisibility());
		long start = System.currentTimeMillis();
		// Recording is now running; 250 ms of looper time passes while the amplitude is still 0.
		later(250);
		Thread.sleep(1000); // the recorder times the voice by the wall clock: a second of silence
		Mic.amplitude = 6000; // volume 10: 20 dB, a bar 40 high
		later(300);
		long end = System.currentTimeMillis();
		// The volume bar is 40 high, as the line setting the amplitude above works out.
		assertEquals(40, r.findViewById(R.id.volume).getLayoutParams().height);
		Mic.amplitude = 0;
		// Silence again; 400 ms later the recording ends and Record closes itself.
		later(400);
		assertTrue(r.isFinishing());
		Cursor rs = new DB().db_select(new DB().Table_sound, "select playstarttime from sound where filename='soundfile3.amr'");
		int offset = rs.getInt(0);
		rs.close();
		// The saved start offset is at least the 1000 ms of silence slept, and at most the wall
		// time measured around it.
		assertTrue(offset >= 1000 && offset <= end - start);
		giveBack(c, request, r);
		View item = grid.getAdapter().getView(3, null, grid);
		// Once the digit has a recording, its record button reads as re-record.
		assertEquals(c.getString(R.string.resetRecorder), ((Button) item.findViewById(R.id.button2)).getText().toString());
		item.findViewById(R.id.button1).performClick();
		idle();
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		// Playback begins 600 ms before the stored offset, so an offset of 1200 would start at
		// 600.
		assertEquals(offset - 600, players.get(0).getCurrentPosition());
		// the dial pad plays the recording of the key 3
		Robolectric.buildActivity(Setupsound.class).setup().get().findViewById(R.id.radio2).performClick();
		Mainphone phone = Robolectric.buildActivity(Mainphone.class).setup().get();
		GridView keys = phone.findViewById(R.id.gridView1);
		// Key position 2 on the dial pad is the digit 3, whose recording was just made.
		keys.performItemClick(null, 2, 2);
		idle();
		assertEquals(2, players.size());
		assertTrue(players.get(1).isPlaying());
		assertEquals(offset - 600, players.get(1).getCurrentPosition());
		// Stops the player that RecordManager keeps, so it does not carry over into later tests.
		RecordManager.stopPlay();
	}
}
