package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The phone hub: Mainphone's tabs, dial pad, contacts, BookAdd with Selphoto, call log, blacklist. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Fresh.install();
        HostProviders.install();
        DB.path = null; // as on a fresh start: Mainphone runs globalClass.systeminit
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static Mainphone open() {
        Mainphone m = Robolectric.buildActivity(Mainphone.class).setup().get();
        idle();
        return m;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T tab(Mainphone m, Class<T> type) {
        for (Fragment f : m.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return (T) f;
        return null;
    }

    private static <T extends View> T view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    private static void press(AdapterView<?> v, int position) {
        v.performItemClick(null, position, position);
        idle();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsReopenTheLastOneAndTelselectHidesDialPadAndCallLog() {
        Mainphone m = open();
        assertTrue(tab(m, PhoneNumber.class).isVisible());
        m.findViewById(R.id.contacts_layout).performClick();
        idle();
        assertTrue(tab(m, Contact.class).isVisible() && tab(m, PhoneNumber.class).isHidden());
        assertTrue(tab(open(), Contact.class).isVisible());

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
    public void dialPadKeySoundFollowsSetupsoundAndContactsAreSuggestedFromTheThirdDigit() throws Exception {
        HostProviders.addContact("张三", "138-0013-8000");
        List<DataSource> played = new ArrayList<DataSource>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        PhoneNumber pad = tab(open(), PhoneNumber.class);
        AdapterView<?> keys = view(pad, R.id.gridView1);
        EditText number = view(pad, R.id.phonenumbertext);
        AdapterView<?> list = view(pad, R.id.listView1);
        press(keys, 0);
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.sound1)), played.get(0));
        press(keys, 2);
        assertEquals(View.GONE, list.getVisibility());
        press(keys, 7);
        assertEquals("138", number.getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("13800138000", text(list.getAdapter().getView(0, null, list), R.id.textView2));
        press(keys, 9); // C
        assertEquals("13", number.getText().toString());
        assertEquals(View.GONE, list.getVisibility());

        Setupsound sound = Robolectric.buildActivity(Setupsound.class).setup().get();
        sound.findViewById(R.id.radio1).performClick(); // none
        played.clear();
        press(keys, 4);
        assertTrue(played.isEmpty());
        sound.findViewById(R.id.radio2).performClick(); // the user's own recording of each key
        new FileOutputStream(StaticValue.getsounddir() + "/soundfile5.amr").close();
        new DB().db_cmd(new DB().Table_sound, "insert into sound (filename,playstarttime) values ('soundfile5.amr',0)");
        press(keys, 4);
        assertEquals(1, played.size());
        assertEquals("1355", number.getText().toString());
    }
}
