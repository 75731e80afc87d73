/*
 * Robolectric tests drive the phone hub Mainphone and the screens it opens, checking tab memory,
 * the dial pad, contacts, contact editing with photo cropping, the call log and the blacklist
 * against provider data the tests insert. Each test builds activities with Robolectric and calls
 * idle() to run posted and delayed work before asserting. Screens started for a result are never
 * run by the framework: the test takes the started intent from a shadow, builds the target
 * activity itself, then hands its result code and intent back with receiveResult. Flows such as
 * BookAdd to Selphoto to Imagecut are therefore wired by hand, in call order. In the contacts and
 * call log lists, position 0 is a header row, so the first entry is at position 1.
 */
package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The phone hub: Mainphone's tabs, dial pad, contacts, BookAdd with Selphoto, call log, blacklist. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    /**
     * The Robolectric application. Its shadow records granted permissions and the activities
     * started from it, which next() reads.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test. The five permissions are granted so that calls, contact reads and
     * writes, and call log reads and writes are not refused by runtime permission checks.
     */
    @Before
    public void setUp() {
        Fresh.install();
        HostProviders.install();
        DB.path = null; // as on a fresh start: Mainphone runs globalClass.systeminit
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
    }

    /**
     * Advances the main looper's clock by 1.1 s and runs every task due in that span, so work
     * delayed by up to a second (tab loading, search filtering) has run before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * setup() takes a new Mainphone through create, start, resume and visible. Each call yields a
     * separate instance, so calling open() again shows what a fresh start restores.
     */
    private static Mainphone open() {
        Mainphone m = Robolectric.buildActivity(Mainphone.class).setup().get();
        idle();
        return m;
    }

    /**
     * Returns the first fragment of the given class among those currently added, or null when that
     * tab was never added; one test depends on that null.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T tab(Mainphone m, Class<T> type) {
        for (Fragment f : m.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return (T) f;
        return null;
    }

    /**
     * Requires the fragment's view to exist, so only use it on fragments that have been shown at
     * least once.
     */
    private static <T extends View> T view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    /**
     * Clicks an item with a null view, passing the position as both position and id, then idles so
     * any delayed reaction to the click has run.
     */
    private static void press(AdapterView<?> v, int position) {
        v.performItemClick(null, position, position);
        idle();
    }

    /**
     * Each call consumes one recorded intent, so successive calls step through started activities
     * in the order they were started.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Asks the adapter for a fresh row with no recycled view. Rows carrying R.id.name are read
     * from it; other layouts, such as the group headings, fall back to textView1.
     */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        TextView name = row.findViewById(R.id.name);
        return (name != null ? name : (TextView) row.findViewById(R.id.textView1)).getText().toString();
    }

    /**
     * Switches the hub to the contacts tab and waits out its delayed work before returning the
     * fragment.
     */
    private Contact contacts(Mainphone m) {
        m.findViewById(R.id.contacts_layout).performClick();
        idle();
        return tab(m, Contact.class);
    }

    /**
     * Counts the provider rows that match the optional selection (null means all rows) and closes
     * the cursor.
     */
    private int count(Uri uri, String where) {
        android.database.Cursor c = app.getContentResolver().query(uri, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A new Mainphone reopens on the tab last shown. Once both Telselect switches are pressed, the
     * dial pad bar is gone and the call log tab is never created.
     */
    @Test
    public void tabsReopenTheLastOneAndTelselectHidesDialPadAndCallLog() {
        Mainphone m = open();
        assertTrue(tab(m, PhoneNumber.class).isVisible());
        m.findViewById(R.id.contacts_layout).performClick();
        idle();
        assertTrue(tab(m, Contact.class).isVisible() && tab(m, PhoneNumber.class).isHidden());
        // A second, fresh hub comes up on Contact, because that was the last tab selected on the
        // first one.
        assertTrue(tab(open(), Contact.class).isVisible());

        // The call log tab is clicked last, yet after the Telselect switches the reopened hub
        // still shows Contact.
        m.findViewById(R.id.news_layout).performClick();
        Telselect t = Robolectric.buildActivity(Telselect.class).setup().get();
        t.findViewById(R.id.onoffbtn1).performClick();
        t.findViewById(R.id.onoffbtn2).performClick();
        Mainphone again = open();
        assertEquals(View.GONE, again.findViewById(R.id.menulayout).getVisibility());
        assertTrue(tab(again, Contact.class).isVisible());
        assertNull(tab(again, Callrecord.class));
    }

    @Test
    public void recreatedHubKeepsOneOfEachTabAndACallLogSearchLeftWithinASecondIsDropped() {
        ActivityController<Mainphone> c = Robolectric.buildActivity(Mainphone.class).setup();
        idle();
        c.get().findViewById(R.id.news_layout).performClick();
        idle();
        c.recreate();
        idle();
        Mainphone m = c.get();
        // Only the dial pad and the call log were ever shown, so two fragments means neither was
        // added a second time on recreate.
        assertEquals(2, m.getSupportFragmentManager().getFragments().size());
        assertTrue(tab(m, Callrecord.class).isVisible() && tab(m, PhoneNumber.class).isHidden());
        m.findViewById(R.id.contacts_layout).performClick();
        idle();
        assertTrue(tab(m, Contact.class).isVisible() && tab(m, Callrecord.class).isHidden());

        m.findViewById(R.id.news_layout).performClick();
        ((EditText) view(tab(m, Callrecord.class), R.id.searchtext)).setText("139");
        // No assertion follows. The test passes if destroying the hub with the typed search still
        // pending, and then running the looper, throws nothing.
        c.pause().stop().destroy();
        idle();
    }

    @Test
    public void dialPadKeySoundFollowsSetupsoundAndContactsAreSuggestedFromTheThirdDigit() throws Exception {
        HostProviders.addContact("张三", "138-0013-8000");
        List<DataSource> played = new ArrayList<DataSource>();
        // Records every data source the media player is given and reports each one as 100 ms long,
        // so key sounds can be counted without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        PhoneNumber pad = tab(open(), PhoneNumber.class);
        AdapterView<?> keys = view(pad, R.id.gridView1);
        EditText number = view(pad, R.id.phonenumbertext);
        AdapterView<?> list = view(pad, R.id.listView1);
        press(keys, 0);
        // With the default sound setting, the key plays the bundled raw resource sound1.
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.sound1)), played.get(0));
        press(keys, 2);
        // Two digits are not enough for suggestions, so the list stays hidden.
        assertEquals(View.GONE, list.getVisibility());
        press(keys, 7);
        assertEquals("138", number.getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        // The stored number 138-0013-8000 is shown as digits only.
        assertEquals("13800138000", text(list.getAdapter().getView(0, null, list), R.id.textView2));
        press(keys, 9); // C
        assertEquals("13", number.getText().toString());
        assertEquals(View.GONE, list.getVisibility());

        Setupsound sound = Robolectric.buildActivity(Setupsound.class).setup().get();
        sound.findViewById(R.id.radio1).performClick(); // none
        played.clear();
        press(keys, 4);
        // With sound set to none, the key still enters its digit (the number becomes 135) but
        // nothing is played.
        assertTrue(played.isEmpty());
        sound.findViewById(R.id.radio2).performClick(); // the user's own recording of each key
        // An empty recording file plus a row in the sound table are created before the key is
        // pressed again; exactly one play results and the number grows to 1355.
        new FileOutputStream(StaticValue.getsounddir() + "/soundfile5.amr").close();
        new DB().db_cmd(new DB().Table_sound, "insert into sound (filename,playstarttime) values ('soundfile5.amr',0)");
        press(keys, 4);
        assertEquals(1, played.size());
        assertEquals("1355", number.getText().toString());
    }

    @Test
    public void callKeyDialsEmergencyAtOnceWarnsOnBlacklistedOrUnknownNumbersAndCallsKnownOnes() {
        HostProviders.addContact("李四", "139 0013 9000");
        PhoneNumber pad = tab(open(), PhoneNumber.class);
        setup.savesetupinfo("1", 1); // the settings screen's "check numbers not in contacts"
        new DB().db_cmd(new DB().Table_phoneblacklist, "insert into phoneblacklist (tel) values ('13700137000')");
        AdapterView<?> keys = view(pad, R.id.gridView1);
        EditText number = view(pad, R.id.phonenumbertext);

        number.setText("110");
        press(keys, 11);
        Intent call = next();
        // 110 goes straight to the system emergency dialer, without any warning screen.
        assertEquals("com.android.phone.EmergencyDialer", call.getComponent().getClassName());
        assertEquals("tel:110", call.getDataString());

        number.setText("13700137000");
        press(keys, 11);
        Intent warn = next();
        // A blacklisted number opens a warning screen first, with its message passed in the titext
        // extra.
        assertEquals(app.getString(R.string.callblacktishi), warn.getStringExtra("titext"));
        callblacktishi w = Robolectric.buildActivity(callblacktishi.class, warn).setup().get();
        w.findViewById(R.id.okbtn).performClick();
        // Confirming the warning places the call to the same number and closes the warning.
        assertEquals("tel:13700137000", next().getDataString());
        assertTrue(w.isFinishing());

        number.setText("13600136000");
        press(keys, 11);
        // 13600136000 is neither a contact nor blacklisted, so with the check enabled the
        // unknown-number warning is shown.
        assertEquals(app.getString(R.string.callkunowtishi), next().getStringExtra("titext"));

        number.setText("13900139000");
        press(keys, 11);
        // The contact was stored as "139 0013 9000", yet the typed digits match it and an ordinary
        // ACTION_CALL is made without a warning.
        call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900139000", call.getDataString());
    }

    @Test
    public void contactsListImportantOnesFirstSearchCallAndSwitchToGrid() {
        HostProviders.addContact("赵六", "13600136000");
        HostProviders.addContact("王五", "135-0013-5000");
        // addContact returns the raw contact id, which the group-membership row below refers to.
        long important = HostProviders.addContact("孙七", "13700137000");
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("title", app.getString(R.string.attentiontext));
        // A group titled with the app's attention text is created, and 孙七 is put in it through a
        // GroupMembership data row whose data1 holds the group id. That is what makes 孙七 an
        // important contact.
        long group = android.content.ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, v));
        v.clear();
        v.put("raw_contact_id", important);
        v.put("mimetype", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        v.put("data1", group);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);

        Mainphone m = open();
        Contact c = contacts(m);
        ListView list = view(c, R.id.listView1);
        // The title counts the three contacts. The list puts the attention heading and 孙七 before
        // the all-contacts heading, followed by the remaining contacts.
        assertEquals("3位联系人", ((TextView) view(c, R.id.navigationTitle)).getText().toString());
        assertEquals(app.getString(R.string.attentiontext), row(list, 1));
        assertEquals("孙七", row(list, 2));
        assertEquals(app.getString(R.string.allcontact), row(list, 3));
        assertEquals("王五", row(list, 4));
        assertEquals("赵六", row(list, 5));

        press(list, 0); // the header row
        assertEquals(View.GONE, view(c, R.id.calllayout).getVisibility());
        // Selecting 王五 and pressing call dials the stored 135-0013-5000 with the dashes removed.
        press(list, 4);
        view(c, R.id.callbtn).performClick();
        assertEquals("tel:13500135000", next().getDataString());

        ((EditText) view(c, R.id.searchtext)).setText("1360");
        idle();
        // The search 1360 leaves the header and the one matching contact.
        assertEquals(2, list.getCount());
        assertEquals("赵六", row(list, 1));
        ((EditText) view(c, R.id.searchtext)).setText("");
        idle();

        view(c, R.id.showtypebtn).performClick();
        AdapterView<?> grid = view(c, R.id.gridView1);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(6, grid.getAdapter().getCount()); // two blank title cells, 3 contacts, a filler
        // The grid view is still chosen on a freshly opened hub, so the display type persists.
        assertEquals(View.VISIBLE, ((AdapterView<?>) view(contacts(open()), R.id.gridView1)).getVisibility());
    }

    @Test
    public void contactRowsEditBlacklistDeleteAndMultiSelectDelete() {
        // Makes AsyncTasks run at once on the calling thread, until the executor is swapped later
        // in this test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HostProviders.addContact("王五", "13500135000");
        HostProviders.addContact("赵六", "13600136000");
        HostProviders.addContact("钱八", "13800138000");
        Mainphone m = open();
        Contact c = contacts(m);
        ListView list = view(c, R.id.listView1);

        // The contacts are sorted so that 王五 is at row 1. The same row view is clicked twice to
        // show that the blacklist button toggles.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.blacklist).performClick();
        assertTrue(globalClass.inblacklist("13500135000"));
        // A freshly built row now labels the button as removal from the blacklist.
        assertEquals(app.getString(R.string.removeblacklist), text(list.getAdapter().getView(1, null, list), R.id.blacklist));
        row.findViewById(R.id.blacklist).performClick();
        assertFalse(globalClass.inblacklist("13500135000"));

        row.findViewById(R.id.editbtn).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(m).getNextStartedActivityForResult();
        // The edit button starts BookAdd for a result with the contact's current name filled in.
        // Saving returns a result code that is handed back to the hub.
        BookAdd b = Robolectric.buildActivity(BookAdd.class, edit.intent).setup().get();
        assertEquals("王五", text(b.getWindow().getDecorView(), R.id.name));
        ((EditText) b.findViewById(R.id.name)).setText("王五一");
        b.findViewById(R.id.editbtn).performClick();
        shadowOf(m).receiveResult(edit.intent, shadowOf(b).getResultCode(), null);
        idle();
        // After the hub gets the result and idles, the list shows the new name.
        assertEquals("王五一", row(list, 1));

        list.getAdapter().getView(1, null, list).findViewById(R.id.delbtn).performClick();
        ShadowActivity.IntentForResult confirm = shadowOf(m).getNextStartedActivityForResult();
        // The confirmation reply carries the request code as its result code. The deletion takes
        // effect at once, without idling.
        shadowOf(m).receiveResult(confirm.intent, confirm.requestCode, new Intent());
        assertEquals("赵六", row(list, 1));
        assertEquals("2位联系人", ((TextView) view(c, R.id.navigationTitle)).getText().toString());

        // In select mode, item clicks mark rows 1 and 2, the two remaining contacts, and
        // del_layout asks for confirmation of the batch delete.
        view(c, R.id.selectbtn).performClick();
        press(list, 1);
        press(list, 2);
        view(c, R.id.del_layout).performClick();
        confirm = shadowOf(m).getNextStartedActivityForResult();
        // The batch delete runs on a worker thread, as on the phone; the shown list changes on the main thread only.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            Thread worker = new Thread(r);
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        shadowOf(m).receiveResult(confirm.intent, confirm.requestCode, new Intent());
        // Right after the result, before the looper runs, the list and its adapter must agree on
        // the count. The list must not see the adapter change on the worker thread.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        idle();
        assertEquals("0位联系人", ((TextView) view(c, R.id.navigationTitle)).getText().toString());
        // Both the shown count and the provider's raw contacts are empty once the main thread has
        // applied the change.
        assertEquals(0, count(ContactsContract.RawContacts.CONTENT_URI, null));
    }

    @Test
    public void bookAddSavesAnImportantContactWithAPhotoPickedInSelphotoAndCroppedInImagecut() throws Exception {
        Mainphone m = open();
        Contact c = contacts(m);
        view(c, R.id.addbtn).performClick();
        ShadowActivity.IntentForResult add = shadowOf(m).getNextStartedActivityForResult();
        BookAdd b = Robolectric.buildActivity(BookAdd.class, add.intent).setup().get();
        ((EditText) b.findViewById(R.id.name)).setText("周九");
        ((EditText) b.findViewById(R.id.phonenumber)).setText("13300133000");
        ((CheckBox) b.findViewById(R.id.checkBox1)).setChecked(true);

        b.findViewById(R.id.setphotobtn).performClick();
        ShadowActivity.IntentForResult sel = shadowOf(b).getNextStartedActivityForResult();
        Selphoto s = Robolectric.buildActivity(Selphoto.class, sel.intent).setup().get();
        // Selphoto opens the image picker itself as soon as it starts.
        ShadowActivity.IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // A 400 by 400 PNG is written to the cache directory and returned as the picked file's
        // Uri.
        File png = new File(app.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ShadowActivity.IntentForResult cut = shadowOf(s).getNextStartedActivityForResult();
        // Selphoto then starts Imagecut, asking for a width of 200.
        assertEquals(200, cut.intent.getIntExtra("imagewidth", 0));
        Imagecut crop = Robolectric.buildActivity(Imagecut.class, cut.intent).setup().get();
        // Touched and confirmed before the picture has loaded: nothing to cut yet.
        crop.findViewById(R.id.cutlayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        crop.findViewById(R.id.button1).performClick();
        assertFalse(crop.isFinishing());
        idle();
        crop.findViewById(R.id.button1).performClick();
        // The cropper's result goes to Selphoto, which finishes; Selphoto's result then goes to
        // BookAdd, which shows the delete-photo button.
        shadowOf(s).receiveResult(cut.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(s.isFinishing());
        shadowOf(b).receiveResult(sel.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals(View.VISIBLE, b.findViewById(R.id.delphotobtn).getVisibility());

        b.findViewById(R.id.editbtn).performClick();
        assertTrue(b.isFinishing());
        // Saving finishes BookAdd; the hub gets its result code and reloads the list.
        shadowOf(m).receiveResult(add.intent, shadowOf(b).getResultCode(), null);
        idle();
        ListView list = view(c, R.id.listView1);
        assertEquals(app.getString(R.string.attentiontext), row(list, 1));
        assertEquals("周九", row(list, 2));
        // The new important contact is at row 2, under the attention heading, and shows its photo.
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.photo).getVisibility());
    }

    @Test
    public void bookAddRefusesEmptyFieldsAndANumberAlreadyInContacts() {
        HostProviders.addContact("李四", "139 0013 9000");
        // The hub is opened only for the state a fresh start sets up; BookAdd is then built with
        // no intent, as a blank form.
        open();
        BookAdd b = Robolectric.buildActivity(BookAdd.class).setup().get();
        b.findViewById(R.id.editbtn).performClick();
        // Each failed save opens a message screen. Name is checked before number, and a duplicate
        // number only after both are filled.
        assertEquals(app.getString(R.string.cannotnull) + app.getString(R.string.name), message(b));
        ((EditText) b.findViewById(R.id.name)).setText("李四");
        b.findViewById(R.id.editbtn).performClick();
        assertEquals(app.getString(R.string.cannotnull) + app.getString(R.string.tel), message(b));
        ((EditText) b.findViewById(R.id.phonenumber)).setText("+8613900139000");
        b.findViewById(R.id.editbtn).performClick();
        assertEquals(app.getString(R.string.phoneisexists), message(b));
        assertFalse(b.isFinishing());
    }

    /**
     * Reads the messagetxt extra of the next activity started for a result.
     */
    private static String message(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("messagetxt");
    }

    @Test
    public void callLogAllAndMissedPagingSearchDeleteAddToContactsBlacklistAndMultiSelectDelete() {
        long now = System.currentTimeMillis();
        // 55 calls are added, with numbers 13900001010 to 13900001064, newest first, one minute
        // apart. Every fifth call, from i = 0 to 50, is missed: 11 missed calls in all.
        for (int i = 0; i < 55; i++) {
            HostProviders.addCall("139000010" + (10 + i), i % 5 == 0 ? CallLog.Calls.MISSED_TYPE : CallLog.Calls.INCOMING_TYPE, now - i * 60000L);
        }
        Mainphone m = open();
        m.findViewById(R.id.news_layout).performClick();
        idle();
        Callrecord r = tab(m, Callrecord.class);
        ListView list = view(r, R.id.listView1);
        // Only 50 calls are loaded at first. Scrolling to the end and flinging loads the other 5,
        // giving 56 rows with the header.
        assertEquals(51, list.getCount()); // the header and the first page of 50
        list.setSelection(50);
        idle();
        list.fling(100);
        idle();
        assertEquals(56, list.getCount());

        view(r, R.id.weibtn).performClick();
        // The missed filter shows the 11 missed calls plus the header, and marks missed calls as
        // no longer new.
        assertEquals(12, list.getCount());
        assertEquals(0, count(CallLog.Calls.CONTENT_URI, "new=1 and type=" + CallLog.Calls.MISSED_TYPE));
        view(r, R.id.allbtn).performClick();
        ((EditText) view(r, R.id.searchtext)).setText("1064");
        idle();
        // 1064 matches only the oldest call, i = 54. Its row then adds the number to the
        // blacklist, offers it to contact creation through the tel extra, and deletes it from the
        // call log.
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("13900001064", text(row, R.id.textView2));
        row.findViewById(R.id.blacklist).performClick();
        assertTrue(globalClass.inblacklist("13900001064"));
        row.findViewById(R.id.addtocontact).performClick();
        assertEquals("13900001064", shadowOf(m).getNextStartedActivityForResult().intent.getStringExtra("tel"));
        row.findViewById(R.id.delbtn).performClick();
        assertEquals(0, count(CallLog.Calls.CONTENT_URI, "number='13900001064'"));

        ((EditText) view(r, R.id.searchtext)).setText("");
        idle();
        view(r, R.id.selectbtn).performClick();
        press(list, 1);
        press(list, 2);
        view(r, R.id.del_layout).performClick();
        // Two selected calls are deleted at once, with no confirmation: 55 - 1 - 2 leaves 52. The
        // newest remaining call, 13900001012, moves to row 1.
        assertEquals(52, count(CallLog.Calls.CONTENT_URI, null));
        assertEquals("13900001012", text(list.getAdapter().getView(1, null, list), R.id.textView2));
    }

    @Test
    public void blacklistShowsTheNumbersWithTheirContactNamesAndRemovesOne() {
        HostProviders.addContact("王五", "13500135000");
        Mainphone m = open();
        Contact c = contacts(m);
        ListView list = view(c, R.id.listView1);
        // 王五 is blacklisted through the contact row. 13600136000 is written straight into the
        // table with no contact, so two numbers are listed.
        list.getAdapter().getView(1, null, list).findViewById(R.id.blacklist).performClick();
        new DB().db_cmd(new DB().Table_phoneblacklist, "insert into phoneblacklist (tel) values ('13600136000')");
        view(c, R.id.blacklistbtn).performClick();
        ShadowActivity.IntentForResult open = shadowOf(m).getNextStartedActivityForResult();
        Blacklist b = Robolectric.buildActivity(Blacklist.class, open.intent).setup().get();
        ListView numbers = b.findViewById(R.id.listView1);
        assertEquals("2个" + app.getString(R.string.blacklist), text(b.getWindow().getDecorView(), R.id.navigationTitle));
        View first = numbers.getAdapter().getView(0, null, numbers);
        assertEquals("王五", text(first, R.id.textView1));
        // A number without a contact has its name view hidden.
        assertEquals(View.GONE, numbers.getAdapter().getView(1, null, numbers).findViewById(R.id.textView1).getVisibility());

        first.findViewById(R.id.delbtn).performClick();
        ShadowActivity.IntentForResult confirm = shadowOf(b).getNextStartedActivityForResult();
        // The confirmation is answered with result code 20000, after which the entry is removed
        // from both the list and the blacklist.
        shadowOf(b).receiveResult(confirm.intent, 20000, new Intent());
        assertEquals(1, numbers.getAdapter().getCount());
        assertFalse(globalClass.inblacklist("13500135000"));
        b.findViewById(R.id.returnbtn).performClick();
        // Leaving through the return button sets result code 1 for the contacts screen.
        assertEquals(1, shadowOf(b).getResultCode());
    }
}
