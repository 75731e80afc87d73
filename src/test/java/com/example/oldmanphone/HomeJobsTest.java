/*
 * Drives the launcher's home screen, program chooser, sort screen, calculator, torch and splash
 * under Robolectric, each test starting from a fresh install. firstLaunch builds MainActivity,
 * takes the agreement screen it started for a result, stores setting 31 as "1" and hands back
 * result code 2, so the home grid is built. tap and tiles walk every ViewPager page in turn,
 * idling the main looper after each page change so that page's fragment has a laid-out grid for
 * page() to find. Child screens never return on their own: each test starts them, acts, then
 * passes their results back with receiveResult in that order.
 */
package com.example.oldmanphone;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	@Before
	public void setUp() {
		// Must come before any activity touches DB, or the static connection from the previous
		// test's data folder would be reused.
		Fresh.install();
	}

	/** The first launch, its agreement accepted as Agree does. */
	private static ActivityController<MainActivity> firstLaunch() {
		// setup() runs create, start and resume; the idle that follows lets posted work run,
		// including the start of the agreement screen.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity home = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		// The intent MainActivity started for a result is reused, so the result below is delivered
		// against that same request.
		Intent agree = shadowOf(home).getNextStartedActivityForResult().intent;
		// The setting is written before the result is delivered, so it is already in place when
		// MainActivity handles result code 2.
		setup.savesetupinfo("1", 31);
		shadowOf(home).receiveResult(agree, 2, null);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static MainActivity home() {
		return firstLaunch().get();
	}

	/** A launchable app installed through Robolectric's package manager. */
	private static void installApp(String pkg, String label, boolean system) {
		// Only the fields the launcher reads are filled: the package name and a plain label, which
		// becomes the tile and chooser text. With system set, FLAG_SYSTEM hides the app from the
		// chooser until its "all" button is pressed, as choosingProgramsChangesTheHomeScreen
		// expects.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		if (system) info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		// An activity with a MAIN/LAUNCHER filter is what makes the package show up in queries for
		// launchable apps.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	/** The home screen's grid pages, by page index. */
	private static GridView page(MainActivity home, int index) {
		// Looks through all attached fragments for the one whose view exists and whose "pageindex"
		// argument matches; callers set the current item and idle first so that page's view has
		// been created.
		for (Fragment f : home.getSupportFragmentManager().getFragments())
			if (f.getView() != null && f.getArguments().getInt("pageindex") == index)
				return f.getView().findViewById(R.id.gridView1);
		throw new AssertionError("no page " + index);
	}

	/** Swipes to the tile with this label, taps it and returns the screen it opened. */
	private static Intent tap(MainActivity home, String label) {
		// Pages are visited in order and the first tile whose label matches is tapped, so a label
		// shared by several tiles always opens the earliest one.
		for (int p = 0; p < pages(home); p++) {
			((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(p);  //翻页
			shadowOf(Looper.getMainLooper()).idle();
			GridView grid = page(home, p);
			for (int i = 0; i < grid.getChildCount(); i++) {
				View tile = grid.getChildAt(i);
				if (label.equals(((TextView) tile.findViewById(R.id.textView1)).getText().toString())) {
					// Position and id are both i; the result is the next activity the home screen
					// started, or null if the tap started none.
					grid.performItemClick(tile, i, i);
					shadowOf(Looper.getMainLooper()).idle();
					return shadowOf(home).getNextStartedActivity();
				}
			}
		}
		throw new AssertionError("no tile " + label);
	}

	private static int pages(MainActivity home) {
		return ((ViewPager) home.findViewById(R.id.viewPager)).getAdapter().getCount();
	}

	/**
	 * Counts the page indicator dots only while their row is visible; a hidden row counts as 0.
	 */
	private static int dots(MainActivity home) {
		LinearLayout dots = home.findViewById(R.id.linearLayout1);
		return dots.getVisibility() == View.VISIBLE ? dots.getChildCount() : 0;
	}

	@Test
	public void tilesOpenTheirScreensAndAGoneAppIsRemoved() {
		// The first launch accepts the agreement on the fresh database before the rows below are
		// written.
		home();
		installApp("com.example.app", "测试应用", false);
		DB db = new DB();
		// Four programlist rows are written straight into the database; only com.example.app is
		// installed, so the other three stand for apps that have since been removed.
		for (String pkg : new String[] {"com.example.app", "gone.a", "gone.b", "gone.c"})  //如ProgramList所存
			db.db_cmd(db.Table_programlist, "insert into programlist (packageName,fixed,checked,canhide,sort) values (?,'0','0','1','0')", new String[] {pkg});
		// A second launch reads the rows written above.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();  //再次启动
		shadowOf(Looper.getMainLooper()).idle();
		// 2 columns: 4 tiles on the first page, 6 on the others; 6 built-ins, 4 apps and the add tile
		assertEquals(3, pages(home));
		assertEquals(3, dots(home));

		assertEquals(Sms.class.getName(), tap(home, "短信").getComponent().getClassName());
		assertEquals(Sos.class.getName(), tap(home, "紧急呼救").getComponent().getClassName());
		assertEquals(myLocation.class.getName(), tap(home, "我的位置").getComponent().getClassName());
		assertEquals(Magnifying.class.getName(), tap(home, "放大镜").getComponent().getClassName());
		Intent news = tap(home, "新闻资讯");
		assertEquals(News.class.getName(), home.getPackageManager().resolveActivity(news, 0).activityInfo.name);
		assertEquals(JisuanmainActivity.class.getName(), tap(home, "计算器").getComponent().getClassName());
		assertEquals(ProgramList.class.getName(), tap(home, "添加程序").getComponent().getClassName());
		assertEquals("com.example.app", tap(home, "测试应用").getComponent().getPackageName());

		// Each removed package shows as a "程序已卸载" tile; tapping the first one opens Messagebox,
		// and its "resultvalue" extra carries the package to remove.
		Intent ask = tap(home, "程序已卸载");
		assertEquals(Messagebox.class.getName(), ask.getComponent().getClassName());
		Messagebox box = Robolectric.buildActivity(Messagebox.class, ask).setup().get();
		box.findViewById(R.id.okbtn).performClick();
		// Messagebox's own result, set by its OK button, is passed back to the home screen by
		// hand.
		shadowOf(home).receiveResult(ask, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// One tile fewer leaves 10: 4 on the first page and 6 on the second, so 2 pages and 2
		// dots.
		assertEquals(2, pages(home));
		assertEquals(2, dots(home));
		assertEquals(0, db.db_select(db.Table_programlist, "select * from programlist where packageName=?",
				new String[] {ask.getStringExtra("resultvalue")}).getCount());
	}

	@Test
	public void torchAsksForTheCameraThenTurnsOnAndOff() {
		// The flash feature is reported before the home screen is built, so the torch control
		// finds a flash to drive.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		ActivityController<MainActivity> controller = firstLaunch();
		MainActivity home = controller.get();
		View torch = home.findViewById(R.id.led_layout);
		ImageView icon = home.findViewById(R.id.led_image);
		torch.performClick();
		// The first click only asks for CAMERA; Robolectric never answers, so the grant and the
		// callback are made by hand below.
		ShadowActivity.PermissionsRequest ask = shadowOf(home).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		home.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// After the grant the icon is torch; each later click flips it between torch and
		// torch_off, so the third click leaves it in the state the first grant produced.
		assertEquals(R.drawable.torch, shadowOf(icon.getDrawable()).getCreatedFromResId());
		torch.performClick();
		assertEquals(R.drawable.torch_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
		torch.performClick();
		// The private camera field is read by reflection so its release can be checked after the
		// activity is destroyed.
		Camera lit = ReflectionHelpers.getField(home, "camera");
		controller.pause().stop().destroy();  //亮着关掉桌面：手电筒随之熄灭
		assertTrue(shadowOf(lit).isReleased());
	}

	/** The home screen's tile labels, page by page. */
	private static List<String> tiles(MainActivity home) {
		List<String> names = new ArrayList<>();
		for (int p = 0; p < pages(home); p++) {
			((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(p);
			shadowOf(Looper.getMainLooper()).idle();
			GridView grid = page(home, p);
			for (int i = 0; i < grid.getChildCount(); i++) {
				String name = ((TextView) grid.getChildAt(i).findViewById(R.id.textView1)).getText().toString();
				// Blank-labelled cells are left out, so only real tiles are compared.
				if (!name.isEmpty()) names.add(name);
			}
		}
		return names;
	}

	/** A list screen's rows as the adapter draws them. */
	private static List<View> rows(Activity screen) {
		ListView list = screen.findViewById(R.id.listView1);
		List<View> rows = new ArrayList<>();
		// Each row is built fresh from the adapter with no recycled view; clicks on these detached
		// rows still reach the listeners the adapter attaches.
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
		return rows;
	}

	private static List<String> names(Activity screen) {
		List<String> names = new ArrayList<>();
		for (View row : rows(screen)) names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
		return names;
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// 20 ms of looper time lets short delayed posts made by the click run before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	@Test
	public void choosingProgramsChangesTheHomeScreen() {
		installApp("com.example.app", "测试应用", false);
		// A second launcher entry for the same package, labelled with a SpannableString, checks
		// that a styled label is read as its plain text.
		ResolveInfo styled = new ResolveInfo();  //桌面入口带样式的名称
		styled.activityInfo = new ActivityInfo();
		styled.activityInfo.packageName = "com.example.app";
		styled.activityInfo.name = "com.example.app.Main";
		styled.activityInfo.applicationInfo = new ApplicationInfo();
		styled.nonLocalizedLabel = new SpannableString("测试应用");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), styled);
		installApp("com.example.sys", "系统应用", true);
		MainActivity home = home();
		Intent open = tap(home, "添加程序");
		ProgramList screen = Robolectric.buildActivity(ProgramList.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// The chooser lists five built-ins and the user app; 短信 is not offered and the system app
		// stays hidden.
		assertEquals(asList("紧急呼救", "我的位置", "放大镜", "新闻资讯", "计算器", "测试应用"), names(screen));
		click(screen, R.id.allbtn);
		// After "all", the system app joins as the seventh row.
		assertEquals("系统应用", names(screen).get(6));
		click(screen, R.id.searchbtn);
		((EditText) screen.findViewById(R.id.searchtext)).setText("系统");
		// The search text "系统" narrows the list to the one name containing it; clearing brings
		// back all seven.
		assertEquals(asList("系统应用"), names(screen));
		click(screen, R.id.clearbtn);
		assertEquals(7, names(screen).size());
		click(screen, R.id.button1);  //全选
		assertEquals(asList(true, true, true, true, true, true, true), checks(screen));
		click(screen, R.id.button2);  //全不选
		assertEquals(asList(false, false, false, false, false, false, false), checks(screen));
		// Row 5 is 测试应用; its checkbox click writes the choice through the adapter's listener, even
		// though the row view is detached.
		rows(screen).get(5).findViewById(R.id.CheckBox1).performClick();  //测试应用
		click(screen, R.id.returnbtn);
		// ProgramList returns nothing useful; a cancelled result is enough for the home screen to
		// rebuild its grid.
		shadowOf(home).receiveResult(open, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Only 短信 and the one chosen app remain, and the add tile is gone; setting 7 is then "1".
		assertEquals(asList("短信", "测试应用"), tiles(home));  //添加程序 retired
		assertEquals("1", setup.getsetupinfo(7));
	}

	private static List<Boolean> checks(Activity screen) {
		List<Boolean> checks = new ArrayList<>();
		for (View row : rows(screen)) checks.add(((CheckBox) row.findViewById(R.id.CheckBox1)).isChecked());
		return checks;
	}

	@Test
	public void sortingProgramsReordersTheHomeScreen() {
		MainActivity home = home();
		Intent open = tap(home, "添加程序");
		ProgramList list = Robolectric.buildActivity(ProgramList.class, open).setup().get();
		click(list, R.id.sortbtn);
		Intent sortIntent = shadowOf(list).getNextStartedActivity();
		Program_sort sort = Robolectric.buildActivity(Program_sort.class, sortIntent).setup().get();
		assertEquals(asList("紧急呼救", "我的位置", "放大镜", "新闻资讯", "计算器"), names(sort));
		// Up on row 4 (计算器) swaps it with 新闻资讯; down on row 0 (紧急呼救) swaps it with 我的位置, giving
		// the order asserted next.
		rows(sort).get(4).findViewById(R.id.upbtn).performClick();
		rows(sort).get(0).findViewById(R.id.downbtn).performClick();
		assertEquals(asList("我的位置", "紧急呼救", "放大镜", "计算器", "新闻资讯"), names(sort));
		// Leaving with an unsaved order starts a Messagebox carrying the savechange text instead
		// of finishing at once.
		click(sort, R.id.returnbtn);  //未保存，先询问
		Intent ask = shadowOf(sort).getNextStartedActivity();
		assertEquals(sort.getString(R.string.savechange), ask.getStringExtra("messagetxt"));
		Messagebox box = Robolectric.buildActivity(Messagebox.class, ask).setup().get();
		box.findViewById(R.id.okbtn).performClick();
		shadowOf(sort).receiveResult(ask, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
		assertTrue(sort.isFinishing());
		// Results travel back one level at a time: box to sort, sort to list, then list to home.
		shadowOf(list).receiveResult(sortIntent, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
		click(list, R.id.returnbtn);
		shadowOf(home).receiveResult(open, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The new order follows 短信, which stays first.
		assertEquals(asList("短信", "我的位置", "紧急呼救", "放大镜", "计算器", "新闻资讯"), tiles(home));
	}

	/** The shown calculator tab: taps a field (1 or 2), then keys; x is the delete key. */
	private static View type(JisuanmainActivity calc, int field, String keys) {
		View tab = null;
		// The one fragment not hidden is taken as the shown tab; if several were shown, the last
		// wins.
		for (Fragment f : calc.getSupportFragmentManager().getFragments()) if (!f.isHidden()) tab = f.getView();
		tab.findViewById(field == 1 ? R.id.editText1 : R.id.editText2).performClick();
		GridView pad = tab.findViewById(R.id.gridView1);
		for (char k : keys.toCharArray()) {
			// Keys map to grid positions: '1'..'9' to 0..8, '0' to 9, '.' to 10, 'x' to 11; "12.5"
			// taps 0, 1, 10, 4.
			int i = k == 'x' ? 11 : k == '.' ? 10 : k == '0' ? 9 : k - '1';
			pad.performItemClick(pad.getChildAt(i), i, i);
		}
		return tab;
	}

	private static String text(View tab, int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	@Test
	public void calculatorWorksOutMoneyPriceAndNumber() {
		ActivityController<JisuanmainActivity> controller = Robolectric.buildActivity(JisuanmainActivity.class).setup();
		JisuanmainActivity calc = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		type(calc, 1, "12.5");
		View money = type(calc, 2, "3");
		// 12.5 × 3 = 37.50, shown with two decimals and 元.
		assertEquals("37.50元", text(money, R.id.editText3));  //单价×数量
		// Deleting the 5 leaves "12.", and 12 × 3 = 36.00元.
		assertEquals("36.00元", text(type(calc, 1, "x"), R.id.editText3));  //删去5
		// Appended to "12.", the field stops at 7 characters: "12.1234", the rest of the keys are
		// dropped.
		type(calc, 1, "123456789");  //最多7个字符
		assertEquals("12.1234", text(money, R.id.editText1));
		GridView pad = money.findViewById(R.id.gridView1);
		// A long press on the delete key clears the field and the result.
		pad.getOnItemLongClickListener().onItemLongClick(pad, pad.getChildAt(11), 11, 11);  //长按清空
		assertEquals("", text(money, R.id.editText1));
		assertEquals("", text(money, R.id.editText3));

		click(calc, R.id.detection_layout);
		type(calc, 1, "10");
		// On the second tab 10 ÷ 3 = 3.333…, rounded to 3.33元.
		assertEquals("3.33元", text(type(calc, 2, "3"), R.id.editText3));  //总价÷数量
		click(calc, R.id.news_layout);
		type(calc, 1, "10");
		// On the third tab 10 ÷ 4 = 2.50, shown without 元.
		assertEquals("2.50", text(type(calc, 2, "4"), R.id.editText3));  //总价÷单价

		controller.recreate();  //转屏：原来的三个页面接着用
		calc = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		// Recreation keeps exactly three fragments, and the shown tab computes 12.5 × 3 again.
		assertEquals(3, calc.getSupportFragmentManager().getFragments().size());
		type(calc, 1, "12.5");
		assertEquals("37.50元", text(type(calc, 2, "3"), R.id.editText3));
	}

	@Test
	public void splashOpensWhenTheAdIntervalHasPassedAndClosesAfterThreeSeconds() {
		ActivityController<MainActivity> controller = firstLaunch();
		MainActivity home = controller.get();
		// Three seconds of looper time let the first launch's delayed work finish before the ad
		// settings are written.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));  //今日已检测过新版本
		setup.savesetupinfo("1", 27);  //服务器给出的广告
		// Setting 15 holds a time in milliseconds; three hours ago is far enough back for the
		// splash to be due on the next resume.
		setup.savesetupinfo(String.valueOf(System.currentTimeMillis() - 3 * 60 * 60 * 1000), 15);  //3小时前
		controller.pause().resume();
		Intent ad = shadowOf(home).getNextStartedActivity();
		assertEquals("oldmanphoneAD", ad.getAction());
		// The ad starts by action, not class, so it is checked by resolving the action to
		// LogoActivity.
		assertEquals(LogoActivity.class.getName(), home.getPackageManager().resolveActivity(ad, 0).activityInfo.name);
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<LogoActivity> splash = Robolectric.buildActivity(LogoActivity.class, ad).setup();
		splash.recreate();  //转屏：闪屏接着显示
		// Recreating the splash must not end the process; that only happens when the splash
		// closes.
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		LogoActivity logo = splash.get();  //不销毁：关闭时onDestroy结束闪屏进程
		assertEquals(View.VISIBLE, logo.findViewById(R.id.splash_holder).getVisibility());  //无广告，显示Logo
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After three more seconds the splash finishes by itself.
		assertTrue(logo.isFinishing());
		shadowOf(home).clearNextStartedActivities();
		controller.pause().resume();  //间隔未到，不再显示
		// With the splash just shown, a second resume starts nothing.
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
