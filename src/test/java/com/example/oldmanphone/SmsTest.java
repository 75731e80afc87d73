package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.widget.GridView;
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
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private Application app;

    @Before
    public void setUp() {
        Fresh.install();
        HostProviders.install();
        app = RuntimeEnvironment.getApplication();
        // SMS and contact permissions are granted before any screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS);
    }

    static long at(String date) throws Exception {
        // Parses in the local time zone and gives epoch milliseconds; a badly formed date throws.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date).getTime();
    }

    /** An SMS-DELIVER PDU (3GPP, UCS-2 text), as the radio hands it to SMS_RECEIVED. */
    static Intent smsReceived(String from, String body) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0); // no SMSC
        p.write(4); // SMS-DELIVER
        String digits = from.replace("+", "");
        // The address length counts digits, not bytes.
        p.write(digits.length());
        p.write(from.startsWith("+") ? 0x91 : 0x81); // international or national number
        // An odd number of digits is padded with F so the digits pair up into whole bytes.
        String d = digits.length() % 2 == 1 ? digits + "F" : digits;
        // Each byte holds two digits with the low nibble first: "13800000001" becomes
        // "13800000001F", and its first byte is 3 << 4 | 1 = 0x31.
        for (int i = 0; i < d.length(); i += 2) p.write(Character.digit(d.charAt(i + 1), 16) << 4 | Character.digit(d.charAt(i), 16));
        p.write(0);
        p.write(8); // UCS-2
        p.writeBytes(new byte[]{0x62, 0x10, 0x10, 0, 0, 0, 0});
        // UCS-2 text is written as UTF-16 big endian; the length byte counts bytes, so "在吗" gives
        // 4.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        p.write(text.length);
        p.writeBytes(text);
        // The receiver expects the PDUs as an Object[] of byte arrays, along with the format name.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{p.toByteArray()}).putExtra("format", "3gpp");
    }

    private ActivityController<Sms> inbox() {
        ActivityController<Sms> sms = Robolectric.buildActivity(Sms.class).setup();
        // The inbox is stored in globalClass.myactivity, and the new-message test expects that
        // open inbox to reload.
        globalClass.myactivity = sms.get();
        // Gives the inbox's delayed loading 500 ms to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return sms;
    }

    private static View row(Activity a, int position) {
        ListView list = a.findViewById(R.id.listView1);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int count(String where) {
        // A null where clause counts every message in the provider.
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void inboxShowsThreadsDeletesOneOrAllAndHidesTheBannerOnceDefault() throws Exception {
        // Another app is the default SMS app, so the banner asking to become the default is shown.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        // The contact's number is stored with dashes and still matches the plain address.
        HostProviders.addContact("张三", "138-0000-0001");
        HostProviders.addSms("13800000001", "早", at("2020-03-01 08:00"), true);
        HostProviders.addSms("13800000001", "晚饭回家吃", at("2020-03-01 18:00"), false);
        HostProviders.addSms("13900000002", "快递到了", at("2020-03-02 09:00"), true);
        ContentValues person = new ContentValues();
        person.put("person", 1); // the provider's contact id of 张三
        app.getContentResolver().update(Uri.parse("content://sms"), person, "address = '13800000001'", null);
        Sms sms = inbox().get();
        View banner = sms.findViewById(R.id.smsdefaultlayout);
        ListView list = sms.findViewById(R.id.listView1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // While the banner shows, position 0 is a header row, so the threads start at position 1.
        assertEquals(3, list.getAdapter().getCount()); // header row + two threads, newest first
        assertEquals("13900000002", text(row(sms, 1), R.id.titletext));
        // The read thread shows no unread count.
        assertEquals(View.GONE, row(sms, 1).findViewById(R.id.counttext).getVisibility());
        View a = row(sms, 2);
        assertEquals("张三", text(a, R.id.titletext));
        assertEquals("晚饭回家吃", text(a, R.id.textView1));
        // The thread shows its newest message and time, formatted as yyyy/MM/dd HH:mm.
        assertEquals("2020/03/01 18:00", text(a, R.id.datetext));
        assertEquals(View.VISIBLE, a.findViewById(R.id.counttext).getVisibility());

        row(sms, 1).findViewById(R.id.delbtn).performClick();
        assertEquals(2, list.getAdapter().getCount());
        // Deleting a row removes that thread's messages from the provider itself, not just from
        // the list.
        assertEquals(0, count("address = '13900000002'"));
        assertEquals(2, count(null));

        sms.findViewById(R.id.setsmsdefaultbtn).performClick();
        ShadowActivity.IntentForResult change = shadowOf(sms).getNextStartedActivityForResult();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.intent.getAction());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // Once this app is the default, the result hides the banner and its header row, which
        // leaves one thread row.
        shadowOf(sms).receiveResult(change.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(1, list.getAdapter().getCount());

        sms.findViewById(R.id.clearbtn).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(sms).getNextStartedActivityForResult();
        Messagebox box = Robolectric.buildActivity(Messagebox.class, ask.intent).setup().get();
        box.findViewById(R.id.okbtn).performClick();
        // The clear-all only runs after the message box's ok result comes back.
        shadowOf(sms).receiveResult(ask.intent, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
        assertEquals(0, count(null));
        assertEquals(0, list.getAdapter().getCount());
        // With no threads left, the empty notice shows.
        assertEquals(View.VISIBLE, sms.findViewById(R.id.noinfo).getVisibility());
    }

    @Test
    public void openingAThreadShowsItOldestFirstAndClearsItsBadge() throws Exception {
        // This app is the default, so there is no header row and the thread is at position 0.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        HostProviders.addSms("13800000001", "几点到？", at("2020-03-01 08:00"), false);
        ContentValues sent = new ContentValues();
        sent.put("address", "13800000001");
        sent.put("body", "十点");
        sent.put("date", at("2020-03-01 08:05"));
        sent.put("read", 1);
        // A sent message between two unread received ones.
        app.getContentResolver().insert(Uri.parse("content://sms/sent"), sent);
        HostProviders.addSms("13800000001", "好的", at("2020-03-01 08:10"), false);
        Sms sms = inbox().get();
        ListView list = sms.findViewById(R.id.listView1);
        assertEquals(View.VISIBLE, row(sms, 0).findViewById(R.id.counttext).getVisibility());

        list.performItemClick(row(sms, 0), 0, 0);
        ShadowActivity.IntentForResult open = shadowOf(sms).getNextStartedActivityForResult();
        assertEquals(Smsdetail.class.getName(), open.intent.getComponent().getClassName());
        Smsdetail detail = Robolectric.buildActivity(Smsdetail.class, open.intent).setup().get();
        assertEquals("13800000001", ((TextView) detail.findViewById(R.id.titletext)).getText().toString());
        ListView messages = detail.findViewById(R.id.listView1);
        // The thread lists all three messages, oldest first, including the sent one.
        assertEquals(3, messages.getAdapter().getCount());
        assertEquals("几点到？", text(row(detail, 0), R.id.textView1));
        assertEquals("2020/03/01 08:00", text(row(detail, 0), R.id.datetext));
        assertEquals("十点", text(row(detail, 1), R.id.textView1));
        // The sent message has no unread mark, while the last received one still does.
        assertEquals(View.GONE, row(detail, 1).findViewById(R.id.counttext).getVisibility());
        assertEquals("好的", text(row(detail, 2), R.id.textView1));
        assertEquals(View.VISIBLE, row(detail, 2).findViewById(R.id.counttext).getVisibility());
        // Opening the thread has already marked every message in the provider as read.
        assertEquals(0, count("read = 0"));

        detail.findViewById(R.id.returnbtn).performClick();
        assertTrue(detail.isFinishing());
        shadowOf(sms).receiveResult(open.intent, shadowOf(detail).getResultCode(), null);
        assertEquals(1, list.getAdapter().getCount());
        // The returned result reloads the inbox, and the thread's badge is gone.
        assertEquals(View.GONE, row(sms, 0).findViewById(R.id.counttext).getVisibility());
    }

    @Test
    public void aNewSmsBadgesTheHomeTileAndReloadsAnOpenInbox() throws Exception {
        setup.savesetupinfo("1", 31);
        StaticValue.setsmsnums(0);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = home.get().findViewById(R.id.gridView1);
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.counttext).getVisibility());

        // The message is put in the provider first; the receiver below is only handed the
        // broadcast.
        HostProviders.addSms("13800000001", "在吗", at("2020-03-01 08:00"), false);
        new SmsReceiver().onReceive(app, smsReceived("13800000001", "在吗"));
        shadowOf(Looper.getMainLooper()).idle();
        // The new-message count becomes 1, and the SMS tile on home, at position 0, shows a badge.
        assertEquals(1, StaticValue.getsmsnums());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.counttext).getVisibility());

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(Sms.class.getName(), shadowOf(home.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Tapping the tile opens the inbox and resets the count to 0.
        assertEquals(0, StaticValue.getsmsnums());
        Sms sms = inbox().get();
        ListView list = sms.findViewById(R.id.listView1);
        // Here another app is the default, so the banner's header row counts as one of the rows.
        assertEquals(2, list.getAdapter().getCount()); // banner header row + one thread

        HostProviders.addSms("13900000002", "开门", at("2020-03-01 09:00"), false);
        new SmsReceiver().onReceive(app, smsReceived("13900000002", "开门"));
        shadowOf(Looper.getMainLooper()).idle();
        // With the inbox open, a new message reloads the list, puts the newer thread at position
        // 1, and leaves the count at 0.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("开门", text(row(sms, 1), R.id.textView1));
        assertEquals(0, StaticValue.getsmsnums());
    }
}
