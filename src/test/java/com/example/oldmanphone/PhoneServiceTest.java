/*
 * Runs phoneService, MyReceiver and TopnullActivity as the phone would. setUp clears MyReceiver's
 * static fields by reflection and installs host content providers. It grants contact and call-log
 * permissions and records each MediaPlayer created. It then launches MainActivity and starts the
 * service from the intent it sent. The tests drive the app with broadcasts, shadowed call states
 * and time-zone changes that set the local clock. They read the results from the views held by the
 * shadow WindowManager and from the sound resources played. tearDown restores the default time
 * zone that clock() replaces.
 */
package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The background jobs: phoneService, MyReceiver and TopnullActivity, as the phone runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneServiceTest.NoWallpaper.class)
public class PhoneServiceTest {

    /** Robolectric's own WallpaperManager shadow does not load at sdk 35; the real class runs and has no wallpaper. */
    @Implements(WallpaperManager.class)
    public static class NoWallpaper {
    }

    /**
     * A number that the caller-card test links to a contact and that other tests use as a plain
     * caller.
     */
    private static final String NUMBER = "13800001111";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default zone taken when the test instance is built; tearDown puts it back because
     * clock() replaces the JVM default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Shadows of every MediaPlayer created, in the order they were created. The create listener in
     * setUp fills the list and sounds() empties it.
     */
    private final List<ShadowMediaPlayer> played = new ArrayList<ShadowMediaPlayer>();
    private phoneService service;

    @Before
    public void setUp() throws Exception {
        Fresh.install();
        HostProviders.install();
        // Resets MyReceiver's statics by name, so nothing a previous test left in them carries
        // over.
        for (String name : new String[]{"wmscreen", "myFV", "myFVphone", "myFVlock", "wmParamslock", "wmscreentop", "topfv"}) {
            set(name, null);
        }
        set("baoshihour", -1);
        set("teling", false);
        set("laststate", 0);
        StaticValue.setuweijiephone(0);
        // The overlay permission is granted so the service can add its windows.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.READ_CALL_LOG",
                "android.permission.WRITE_CALL_LOG");
        // Every source reports a duration of 100 ms and no preparation delay, so queued sounds
        // finish within the 30 s idle in sounds().
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        // The home screen starts the service, as on the phone.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        Intent started = shadowOf(app).getNextStartedService();
        // The service is built from the intent the home screen sent. The activities started during
        // that launch are then dropped, so each test reads only its own.
        service = Robolectric.buildService(phoneService.class, started).create().startCommand(0, 1).get();
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Writes a private static of MyReceiver; the value must be null or a boxed value that fits the
     * field's type.
     */
    private static void set(String name, Object value) throws Exception {
        Field field = MyReceiver.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void idle(int seconds) {
        // Moves the main looper clock forward and runs whatever falls due, including the app's
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Sets the phone's time zone so that its clock reads h:m:s now. */
    private static void clock(int h, int m, int s) {
        long day = 86400000L;
        // Finds the offset from the current UTC time of day to the target time. Adding day before
        // the modulo keeps it in 0..day-1, and anything past half a day becomes negative. Example:
        // at 08:00 UTC, clock(10, 20, 0) gives 37200000 - 28800000 = 8400000 ms, a zone of +2 h 20
        // min.
        long offset = ((h * 3600 + m * 60 + s) * 1000L - System.currentTimeMillis() % day + day) % day;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    private List<View> overlays() {
        // Every view added through the app's WindowManager, as its shadow tracks them.
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The service's overlay on screen that holds the view id, or null. */
    private View overlay(int id) {
        for (View view : overlays()) {
            // Matching on the application context leaves out the windows of activities built in
            // the test.
            if (view.getContext() == app && view.findViewById(id) != null) return view;
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void call(int state, String number) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Sets the shadowed call state and number, which the shadow reports to any registered
        // listener.
        shadowOf(tm).setCallState(state, number);
    }

    private void swipe(View view, float fromY, float toY) {
        // Only DOWN and UP are sent, both at x 100, so a handler sees only the vertical distance:
        // 20 px leaves the lock overlay up and 300 px removes it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    private List<Integer> sounds() {
        // Idles 30 s so that queued sounds play out. It then returns the raw resource ids in
        // creation order and clears the list for the next check.
        idle(30);
        List<Integer> ids = new ArrayList<Integer>();
        for (ShadowMediaPlayer player : played) ids.add(player.getSourceResId());
        played.clear();
        return ids;
    }

    @Test
    public void ongoingNotificationOpensTheEmptyWindowAndBootStartsTheHomeScreen() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification is ongoing, and its content intent opens TopnullActivity,
        // which is already finishing after setup.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TopnullActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(TopnullActivity.class, open).setup().get().isFinishing());

        // The boot broadcast starts MainActivity with NEW_TASK, which Android requires when an
        // activity is started from a non-activity context.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // a cached wallpaper that does not decode gives no drawable, as on the phone
    public void lockOverlayShowsClockDateLunarAndBatteryAndASwipeDismissesIt() throws Exception {
        // Sets the local time to 10:20:00 so the overlay clock can be compared with a fixed
        // string.
        clock(10, 20, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Charging status with level 45 of scale 100 should read 正在充电  45%.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_CHARGING).putExtra("level", 45).putExtra("scale", 100));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        View lock = overlay(R.id.digitalClock1);
        assertNotNull(lock);
        Calendar now = Calendar.getInstance();
        Lunar lunar = new Lunar(now);
        // Index 0 is Sunday, matching Calendar.DAY_OF_WEEK minus one.
        String[] week = {"日", "一", "二", "三", "四", "五", "六"};
        assertEquals("10:20", text(lock, R.id.digitalClock1));
        assertEquals((now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DAY_OF_MONTH) + "日  星期"
                + week[now.get(Calendar.DAY_OF_WEEK) - 1], text(lock, R.id.datetext1));
        assertEquals(lunar.cyclical() + "年 " + lunar, text(lock, R.id.weektext));
        assertEquals("正在充电  45%", text(lock, R.id.batterytext));
        assertEquals(app.getString(R.string.unlockscreentxt), text(lock, R.id.textView1));

        // No wallpaper could be read, so the overlay has the layout's plain background.
        swipe(lock.findViewById(R.id.mainlayout), 300, 320);
        // A 20 px drag leaves the overlay up, while the 300 px drag that follows removes it.
        assertTrue(overlays().contains(lock));
        swipe(lock.findViewById(R.id.mainlayout), 300, 600);
        assertNull(overlay(R.id.digitalClock1));

        // Home key in home mode (setting 17 = "2"): the same overlay, closed by itself after 5 s.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle(0);
        lock = overlay(R.id.digitalClock1);
        assertEquals("10:20", text(lock, R.id.digitalClock1));
        assertEquals(app.getString(R.string.unlockscreentxt1), text(lock, R.id.textView1));
        idle(1);
        // idle(1) lets the TopnullActivity start run, and idle(5) then carries the clock past the
        // overlay's own close.
        assertEquals(TopnullActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        idle(5);
        assertNull(overlay(R.id.digitalClock1));

        // A cached wallpaper that no longer decodes: the overlay has no background and still goes.
        new FileOutputStream(StaticValue.getphotodir() + "/screenimgae.jpg").close();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        lock = overlay(R.id.digitalClock1);
        assertNull(lock.findViewById(R.id.mainlayout).getBackground());
        swipe(lock.findViewById(R.id.mainlayout), 300, 600);
        assertNull(overlay(R.id.digitalClock1));
    }

    @Test
    public void callerCardShowsTheContactOrAWarningAndGoesWhenTheCallEnds() throws Exception {
        // addContact returns the raw contact id, which is used to attach a 7x5 PNG as the
        // contact's photo row.
        long contact = HostProviders.addContact("张三", NUMBER);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photo = new ContentValues();
        photo.put("raw_contact_id", contact);
        photo.put("mimetype", HostProviders.PHOTO);
        photo.put("data15", png.toByteArray());
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photo);

        // The phone rings while locked: the lock overlay goes, the chime plays, the card follows.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        // Ringing removes the lock overlay at once, and the card only appears after 2 s of looper
        // time.
        assertNull(overlay(R.id.digitalClock1));
        idle(2);
        View card = overlay(R.id.closebtn);
        assertEquals("张三", text(card, R.id.name));
        assertEquals(NUMBER, text(card, R.id.phone));
        // A known contact gets no warning line.
        assertEquals(View.GONE, card.findViewById(R.id.textView1).getVisibility());
        assertEquals(7, ((BitmapDrawable) ((ImageView) card.findViewById(R.id.photo)).getDrawable()).getBitmap().getWidth());
        assertEquals(Arrays.asList(R.raw.ding), sounds());
        // Answering and then hanging up removes the card.
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        call(TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(overlay(R.id.closebtn));

        // A blacklisted number, then an unknown one while unknown callers are checked (setting 1).
        new DB().db_cmd(new DB().Table_phoneblacklist, "insert into phoneblacklist (tel) values (?)", new String[]{"13900002222"});
        call(TelephonyManager.CALL_STATE_RINGING, "13900002222");
        idle(2);
        assertEquals("黑名单", text(overlay(R.id.closebtn), R.id.textView1));
        assertEquals("陌生电话", text(overlay(R.id.closebtn), R.id.name));
        // The blacklisted call only goes off-hook and never idle, yet the next ringing must still
        // leave exactly one card.
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        setup.savesetupinfo("1", 1);
        call(TelephonyManager.CALL_STATE_RINGING, "13700003333");
        idle(2);
        // Exactly one card is on screen, and it shows the new caller's warning.
        assertEquals(1, overlays().stream().filter(v -> v.getContext() == app && v.findViewById(R.id.closebtn) != null).count());
        assertEquals("谨慎接听", text(overlay(R.id.closebtn), R.id.textView1));
        assertEquals(View.VISIBLE, overlay(R.id.closebtn).findViewById(R.id.textView1).getVisibility());
    }

    @Test
    public void missedCallNoticeOpensTheCallLogOnItsMissedTab() {
        call(TelephonyManager.CALL_STATE_RINGING, NUMBER);
        idle(2);
        // The missed call is written to the log between ringing and idle, so it is already there
        // when the call ends.
        HostProviders.addCall(NUMBER, android.provider.CallLog.Calls.MISSED_TYPE, System.currentTimeMillis());
        call(TelephonyManager.CALL_STATE_IDLE, null);
        View notice = overlay(R.id.messagetxt);
        // Only the text up to 响铃 is checked; what follows it is not.
        assertTrue(text(notice, R.id.messagetxt), text(notice, R.id.messagetxt).startsWith("未接来电 " + NUMBER + "  (响铃"));
        // The missed call is marked seen in the call log.
        android.database.Cursor seen = app.getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, null, "new=0", null, null);
        assertEquals(1, seen.getCount());
        seen.close();

        // Tapping the notice removes it and starts Mainphone, and the test checks the missed-calls
        // tab for the Orange text colour.
        notice.findViewById(R.id.messagetxt).performClick();
        assertNull(overlay(R.id.messagetxt));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Mainphone.class.getName(), open.getComponent().getClassName());
        Mainphone phone = Robolectric.buildActivity(Mainphone.class, open).setup().get();
        idle(0);
        TextView missedTab = phone.findViewById(R.id.weibtn);
        assertEquals(app.getResources().getColor(R.color.Orange), missedTab.getCurrentTextColor());
    }

    @Test
    public void spokenHourPlaysAtTheChosenHoursWhileSwitchedOn() {
        // Hour 2 is off by default: tick it on the Baoshisetup screen.
        Baoshisetup screen = Robolectric.buildActivity(Baoshisetup.class).setup().get();
        ListView hours = screen.findViewById(R.id.listView1);
        // Ticks hour 2 and then presses onoff once; the empty sounds at 2:00 below show that this
        // press leaves spoken hours off.
        hours.getAdapter().getView(2, null, hours).findViewById(R.id.CheckBox1).performClick();
        View onoff = screen.findViewById(R.id.onoffbtn);
        onoff.performClick();

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        clock(1, 59, 50);
        // At 1:59:50, firing the pending alarm makes the app schedule the next alarm for 2:00
        // exactly.
        shadowOf(am).fireAlarm(alarms.peekNextScheduledAlarm());
        idle(0);
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(next.getTriggerAtMs());
        assertEquals(2, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        clock(2, 0, 5);
        shadowOf(am).fireAlarm(alarms.peekNextScheduledAlarm());
        assertTrue(sounds().isEmpty());   // switched off
        onoff.performClick();
        // With spoken hours switched back on, the minute tick at 2:00:05 speaks the hour.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Chime, 'now', 2 and 点; no minutes are spoken on the hour.
        assertEquals(Arrays.asList(R.raw.ding, R.raw.nowtime, R.raw.two, R.raw.dian), sounds());

        clock(14, 5, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // 14:05 is spoken as 10 and 4 for the hour, then 0 and 5 for the minutes, then minute.
        assertEquals(Arrays.asList(R.raw.ding, R.raw.nowtime, R.raw.sound10, R.raw.sound4, R.raw.dian,
                R.raw.sound0, R.raw.sound5, R.raw.minute), sounds());

        // A dial key in the pause after the chime: the key is heard and the rest of the hour dropped.
        clock(15, 0, 5);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // After 200 ms only the chime has played, so the dial key arrives before the rest of the
        // hour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        RecordManager.playnumber(app, "8");
        assertEquals(Arrays.asList(R.raw.ding, R.raw.sound8), sounds());

        // Playsound speaks a number one character after another.
        Playsound.playnumber(app, "12.5");
        // Only one player exists straight after the call. The others are created one at a time
        // during the idle in sounds(), giving 1, 2, 点 and 5.
        assertEquals(1, played.size());
        assertEquals(Arrays.asList(R.raw.sound1, R.raw.sound2, R.raw.dian, R.raw.sound5), sounds());
    }
}
