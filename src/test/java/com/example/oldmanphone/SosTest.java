/*
 * Robolectric tests for the SOS screen and its settings. Sos counts down, then texts each SOS
 * number that matches a contact, and shows each result as the sent intents report it. Sossetting
 * picks, searches and clears the SOS contacts and saves the SOS text. SOS numbers live in the
 * app's sos table through DB, contacts come from HostProviders, and sent texts are read from the
 * shadow SmsManager.
 */
package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SosTest {
    /**
     * Passed along with each query, so the sos table exists before it is written to or read.
     */
    private static final String SOS = "create table if not exists sos(ID integer primary key,phoneNumber text)";
    private Application app;

    @Before
    public void setUp() {
        Fresh.install();
        HostProviders.install();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS);
        smsManager().clearLastSentTextMessageParams(); // SmsManager.getDefault() outlives a test
    }

    private static void addSos(String number) {
        DB db = new DB();
        // Inserts one SOS number as a bound parameter.
        db.db_cmd(SOS, "insert into sos (phoneNumber) values (?)", new String[]{number});
        db.close();
    }

    private static int sosCount() {
        DB db = new DB();
        // Counts every row in the sos table.
        Cursor c = db.db_select(SOS, "select * from sos");
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View row(Activity a, int position) {
        ListView list = a.findViewById(R.id.listView1);
        return list.getAdapter().getView(position, null, list);
    }

    private static ShadowSmsManager smsManager() {
        // The shadow of the shared default SmsManager, which records the last text sent.
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void sosCountsDownThenTextsEachContactAndShowsEachResult() throws Exception {
        HostProviders.addContact("李四", "13800000001");
        // The stored number has spaces, yet the SOS number without spaces still finds this
        // contact.
        HostProviders.addContact("王五", "139 0000 0002");
        addSos("13800000001");
        addSos("13900000002");
        // Setup index 8 holds the SOS text.
        setup.savesetupinfo("我摔倒了，快来", 8);
        Sos sos = Robolectric.buildActivity(Sos.class).setup().get();
        // The countdown starts at 9 and drops by one each second.
        assertEquals("9", text(sos, R.id.timertext));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("8", text(sos, R.id.timertext));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100 * 6));
        // After 7.7 s in total nothing has been sent.
        assertNull(smsManager().getLastSentTextMessageParams());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        ShadowSmsManager.TextSmsParams last = smsManager().getLastSentTextMessageParams();
        // Texts go out in turn, so the last one is to the second SOS number, carrying the saved
        // text.
        assertEquals("13900000002", last.getDestinationAddress());
        assertEquals("我摔倒了，快来", last.getText());
        assertEquals(View.VISIBLE, sos.findViewById(R.id.listView1).getVisibility());
        // Each row shows the sending mark until its sent intent reports back.
        assertEquals(app.getString(R.string.sendsosing), ((TextView) row(sos, 0).findViewById(R.id.mark)).getText().toString());
        // The radio reports: the first text went out, the second failed.
        PendingIntent first = PendingIntent.getBroadcast(app, 1, new Intent("SENT_SMS_ACTION"), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE);
        // FLAG_NO_CREATE returns the pending intent the app already registered with request code 1
        // instead of making a new one.
        first.send(app, Activity.RESULT_OK, null);
        last.getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("李四", ((TextView) row(sos, 0).findViewById(R.id.nametext)).getText().toString());
        // Each row's mark follows its own report: ok for the first, failed for the second.
        assertEquals(app.getString(R.string.sendsosok), ((TextView) row(sos, 0).findViewById(R.id.mark)).getText().toString());
        assertEquals(app.getString(R.string.sendsosfail), ((TextView) row(sos, 1).findViewById(R.id.mark)).getText().toString());
        // Once sending is done, the button closes the screen.
        sos.findViewById(R.id.button1).performClick();
        assertTrue(sos.isFinishing());
    }

    @Test
    public void stoppingTheCountdownSendsNothing() {
        HostProviders.addContact("李四", "13800000001");
        addSos("13800000001");
        Sos sos = Robolectric.buildActivity(Sos.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100 * 3));
        sos.findViewById(R.id.button1).performClick();
        // The first press stops the countdown, which stays at 6, three ticks down from 9, for 30
        // more seconds.
        assertEquals(app.getString(R.string.stopsos), text(sos, R.id.textView1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("6", text(sos, R.id.timertext));
        assertNull(smsManager().getLastSentTextMessageParams());
        assertTrue(!sos.isFinishing());
        sos.findViewById(R.id.button1).performClick();
        // A second press closes the screen.
        assertTrue(sos.isFinishing());
    }

    @Test
    public void sosWithNoUsableContactOpensTheSettingsWithANotice() {
        addSos("13700000009"); // not in the contacts
        Sos sos = Robolectric.buildActivity(Sos.class).setup().get();
        // When no SOS number matches a contact, nothing is sent; a notice box opens first, then
        // Sossetting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(smsManager().getLastSentTextMessageParams());
        Intent notice = shadowOf(sos).getNextStartedActivityForResult().intent;
        assertEquals(Messagebox.class.getName(), notice.getComponent().getClassName());
        assertEquals(app.getString(R.string.nososcontact), notice.getStringExtra("messagetxt"));
        assertEquals(Sossetting.class.getName(), shadowOf(sos).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(app.getString(R.string.stopsos), text(sos, R.id.textView1));
    }

    @Test
    public void sosSettingsPicksSearchesClearsAndSavesTheText() {
        HostProviders.addContact("李四", "13800000001");
        HostProviders.addContact("王五", "139-0000-0002");
        Sossetting set = Robolectric.buildActivity(Sossetting.class).setup().get();
        ListView list = set.findViewById(R.id.listView1);
        // Both contacts are listed.
        assertEquals(2, list.getAdapter().getCount());

        View wang = row(set, 1);
        assertEquals("王五", ((TextView) wang.findViewById(R.id.name)).getText().toString());
        wang.findViewById(R.id.CheckBox1).performClick();
        // Checking a contact adds its number to the sos table at once.
        assertEquals(1, sosCount());

        set.findViewById(R.id.searchbtn).performClick();
        ((EditText) set.findViewById(R.id.searchtext)).setText("李");
        // The search filter applies after a delay, so the looper is moved on 1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("李四", ((TextView) row(set, 0).findViewById(R.id.name)).getText().toString());
        ((EditText) set.findViewById(R.id.searchtext)).setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The chosen contact comes first, checked.
        View first = row(set, 0);
        // With the search cleared, the chosen contact comes back to the top of the list, still
        // checked.
        assertEquals("王五", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertTrue(((android.widget.CheckBox) first.findViewById(R.id.CheckBox1)).isChecked());

        ((EditText) set.findViewById(R.id.sossmstext)).setText("请来接我");
        // The SOS text is saved as it is typed, with no save button.
        assertEquals("请来接我", setup.getsetupinfo(8));

        set.findViewById(R.id.clearbtn).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(set).getNextStartedActivityForResult();
        Messagebox box = Robolectric.buildActivity(Messagebox.class, ask.intent).setup().get();
        box.findViewById(R.id.okbtn).performClick();
        shadowOf(set).receiveResult(ask.intent, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
        // Clearing after ok empties the sos table and unchecks the listed contacts.
        assertEquals(0, sosCount());
        assertTrue(!((android.widget.CheckBox) row(set, 0).findViewById(R.id.CheckBox1)).isChecked());
    }
}
