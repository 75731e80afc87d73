package com.example.oldmanphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nlf.calendar.Solar;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/** News, the almanac and the version check against the server stand-in (stubs/server) on app_url's port. */
@RunWith(RobolectricTestRunner.class)
public class AppServerTest {
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		Fresh.install();
		server = start();
		// News keeps its paging in static fields; the app's process ends with News, so each run starts at 0
		for (String name : new String[]{"lastid", "maxid", "SID", "Gettype"}) {
			Field field = News.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setInt(null, 0);
		}
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static HttpServer start() throws Exception {
		return (HttpServer) Class.forName("AppServer").getMethod("start", int.class).invoke(null, 8088);
	}

	/** Idles the main looper until the background requests have answered. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String text(AdapterView<?> list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static <T extends Activity> T open(Activity from, Class<T> screen) {
		return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivityForResult().intent).setup().get();
	}

	private static void answer(Activity from, Activity screen) {
		shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** What the home screen (MainActivity) sets up when the app starts: its folders and database, and the version. */
	private static void homeStarted() throws Exception {
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		globalClass.systeminit(home);
		StaticValue.setupversion(home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName);
	}

	@Test
	public void newsPagesCategoryAndArticle() throws Exception {
		News news = Robolectric.buildActivity(News.class).setup().get();
		ListView list = news.findViewById(R.id.listView1);
		await(() -> list.getCount() == 6);	// 5 items and the footer
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("冬季用电安全提醒", ((TextView) first.findViewById(R.id.title)).getText().toString());
		await(() -> "1".equals(first.findViewById(R.id.imageView1).getTag()));	// its thumbnail loaded
		news.findViewById(R.id.button1).performClick();
		await(() -> list.getCount() == 11);
		assertEquals("药品要放对地方", text(list, 9, R.id.title));

		news.findViewById(R.id.menubtn).performClick();
		Newssort sort = open(news, Newssort.class);
		ListView sorts = sort.findViewById(R.id.listView1);
		await(() -> sorts.getCount() == 4);
		sorts.performItemClick(null, 2, 2);
		answer(news, sort);
		await(() -> list.getCount() == 6);
		assertEquals("健康养生", ((TextView) news.findViewById(R.id.navigationTitle)).getText().toString());
		assertEquals("天冷多喝温水", text(list, 0, R.id.title));

		list.performItemClick(null, 0, 0);
		Intent article = shadowOf(news).getNextStartedActivity();
		Web web = Robolectric.buildActivity(Web.class, article).setup().get();
		assertEquals("http://127.0.0.1:8088/APP/apphtml.php?action=showhtml&vid=17&fontsize=25",
				shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void newsWithoutServerOffersRetry() throws Exception {
		server.stop(0);
		News news = Robolectric.buildActivity(News.class).setup().get();
		TextView retry = news.findViewById(R.id.noworknettext);
		await(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals(news.getString(R.string.loadfail), retry.getText().toString());
		server = start();
		retry.performClick();
		await(() -> ((ListView) news.findViewById(R.id.listView1)).getCount() == 6);

		server.stop(0);
		Newssort sort = Robolectric.buildActivity(Newssort.class).setup().get();
		TextView sortRetry = sort.findViewById(R.id.noworknettext);
		await(() -> sortRetry.getVisibility() == View.VISIBLE);
		server = start();
		sortRetry.performClick();
		await(() -> ((ListView) sort.findViewById(R.id.listView1)).getCount() == 4);
	}

	@Test
	public void huangliTodayAndPickedDate() throws Exception {
		homeStarted();
		Huangli huangli = Robolectric.buildActivity(Huangli.class).setup().get();
		Calendar day = Calendar.getInstance();
		await(() -> !setup.getsetupinfo(11).isEmpty());	// today's almanac is kept under its yyyy-MM-dd
		assertEquals(String.format("%tF", day), setup.getsetupinfo(10));
		shows(huangli, day);

		huangli.findViewById(R.id.seldatebtn).performClick();
		Seldate seldate = open(huangli, Seldate.class);
		((AdapterView<?>) seldate.findViewById(R.id.gridView1)).performItemClick(null, 10, 10);	// 4 days back, so today + 6
		answer(huangli, seldate);
		day.add(Calendar.DATE, 6);
		TextView date = huangli.findViewById(R.id.datetext);
		await(() -> date.getText().toString().equals(String.valueOf(day.get(Calendar.DATE))));
		shows(huangli, day);
	}

	private static void shows(Huangli huangli, Calendar day) {
		com.nlf.calendar.Lunar lunar = Solar.fromCalendar(day).getLunar();
		assertTrue(((TextView) huangli.findViewById(R.id.yinlitext)).getText().toString().contains(lunar.getMonthInChinese() + "月" + lunar.getDayInChinese()));
		assertEquals("宜：" + String.join(" ", lunar.getDayYi()), ((TextView) huangli.findViewById(R.id.yitext)).getText().toString());
		assertEquals("忌：" + String.join(" ", lunar.getDayJi()), ((TextView) huangli.findViewById(R.id.jitext)).getText().toString());
		assertEquals(lunar.getJieQi(), ((TextView) huangli.findViewById(R.id.jieqitext)).getText().toString());
	}

	@Test
	public void settingsOffersNewVersionAndDownloadsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		homeStarted();
		setting screen = Robolectric.buildActivity(setting.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));	// the check starts after 2 s
		ListView list = screen.findViewById(R.id.listView1);
		await(() -> text(list, 16, R.id.textView2).equals("发现新版本：V2.0"));
		assertEquals("7200000", setup.getsetupinfo(30));	// the ad fields passed the signature check

		list.performItemClick(null, 16, 16);
		Messagebox box = open(screen, Messagebox.class);
		box.findViewById(R.id.okbtn).performClick();
		answer(screen, box);
		View progress = screen.findViewById(R.id.updatelayout);
		assertEquals(View.VISIBLE, progress.getVisibility());
		await(() -> progress.getVisibility() == View.GONE);
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/download/oldmanphone_2.0.apk").toPath()),
				Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Download/oldmanphone_2.0.apk").toPath()));
	}
}
