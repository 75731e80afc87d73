/*
 * Covers the location screen, the sharing setup and SMS location requests under Robolectric.
 * Positions come from ShadowLocationManager, HostGeocoder turns every position into ADDRESS,
 * incoming messages go straight to SmsReceiver as PDUs built by SmsTest, and replies are read back
 * from the shadow SmsManager. setUp resets the database, grants the location, contacts and SMS
 * permissions and clears the last sent message, so each test sees only its own reply.
 * sharingWithMember switches sharing on and stores one allowed number, which decides whether a
 * request is answered.
 */
package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Registers HostGeocoder for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.HostGeocoder.class)
public class LocationTest {
    static final String ADDRESS = "湖北省武汉市洪山区珞喻路1号";
    /**
     * MEMBER carries a +86 prefix while the stored member is the bare 13800138000; the tests
     * expect the two to match. STRANGER is never stored.
     */
    static final String MEMBER = "+8613800138000", STRANGER = "13900139000";

    /** Host stand-in for Android's geocoder: every fix is at ADDRESS. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, ADDRESS);
            return Collections.singletonList(address);
        }
    }

    private Application app;
    private LocationManager lm;

    @Before
    public void setUp() {
        Fresh.install();
        app = RuntimeEnvironment.getApplication();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams(); // the default SmsManager outlives a test
    }

    private void fix() {
        // A GPS position at 30.5, 114.25 with 20 m accuracy; the idle delivers it to registered
        // listeners.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(30.5);
        location.setLongitude(114.25);
        location.setAccuracy(20);
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An incoming SMS (a real PDU, built by SmsTest), delivered as Android does. */
    private void receive(String from, String body) {
        // onReceive is called directly instead of through a broadcast.
        new SmsReceiver().onReceive(app, SmsTest.smsReceived(from, body));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sharingWithMember() {
        // Setting 2 set to "1" is the same value the setup screen's button stores when sharing is
        // switched on.
        setup.savesetupinfo("1", 2);
        // The table is created if needed, then the bare number is stored.
        new DB().db_cmd("create table if not exists locationmenber(ID integer primary key,phoneNumber text)",
                "insert into locationmenber (phoneNumber) values (?)", new String[]{"13800138000"});
    }

    private ShadowSmsManager.TextSmsParams sent() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void mapShowsTheFixWithItsAddressAndSavesIt() {
        myLocation screen = Robolectric.buildActivity(myLocation.class).setup().get();
        fix();
        TextView text = screen.findViewById(R.id.addresstext);
        // Address, two spaces, the accuracy label, the float 20 printed as "20.0", then the meter
        // label.
        assertEquals(ADDRESS + "  " + screen.getString(R.string.Accuracy) + "20.0" + screen.getString(R.string.meter), text.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button2).getVisibility());
        // The create-if-not-exists statement keeps the select from failing when nothing was saved;
        // one row is expected.
        Cursor c = new DB().db_select("create table if not exists location(ID integer primary key,Latitude double,Longitude double,locationtime text,Accuracy float,locationname text,address text)",
                "select Latitude,Longitude,address from location");
        assertEquals(1, c.getCount());
        assertEquals(30.5, c.getDouble(0), 1e-9);
        assertEquals(114.25, c.getDouble(1), 1e-9);
        assertEquals(ADDRESS, c.getString(2));
        c.close();
    }

    @Test
    public void mapFailuresShowTheirTexts() {
        myLocation screen = Robolectric.buildActivity(myLocation.class).setup().get();
        // Sixty seconds without a position make the screen show locationfail1 and drop its
        // location listeners.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        TextView text = screen.findViewById(R.id.addresstext);
        String fail = screen.getString(R.string.location_fail) + ",";
        assertEquals(fail + screen.getString(R.string.locationfail1), text.getText().toString());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // With location off, the retry button shows nolocation instead.
        shadowOf(lm).setLocationEnabled(false);
        screen.findViewById(R.id.button2).performClick();
        assertEquals(fail + screen.getString(R.string.nolocation), text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
    }

    @Test
    public void setupSwitchesSharingOnAndAllowsAChosenContact() {
        HostProviders.install();
        // The number is stored with spaces; the setup list is expected to show it as bare digits.
        HostProviders.addContact("张三", "138 0013 8000");
        LocationSetup screen = Robolectric.buildActivity(LocationSetup.class).setup().get();
        // The explanatory text quotes the locationask word in Chinese quotation marks.
        assertTrue(((TextView) screen.findViewById(R.id.textView2)).getText().toString().contains("“" + screen.getString(R.string.locationask) + "”"));
        screen.findViewById(R.id.locationbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", setup.getsetupinfo(2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.listlayout).getVisibility());

        ListView list = screen.findViewById(R.id.listView1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("13800138000", ((TextView) row.findViewById(R.id.phone)).getText().toString());
        // Checking the row's box stores the number in locationmenber.
        row.findViewById(R.id.CheckBox1).performClick();
        Cursor c = new DB().db_select("create table if not exists locationmenber(ID integer primary key,phoneNumber text)",
                "select phoneNumber from locationmenber");
        assertEquals(1, c.getCount());
        assertEquals("13800138000", c.getString(0));
        c.close();
    }

    @Test
    public void setupWithLocationOffOpensItsSettingsAndStaysOff() {
        shadowOf(lm).setLocationEnabled(false);
        LocationSetup screen = Robolectric.buildActivity(LocationSetup.class).setup().get();
        screen.findViewById(R.id.locationbtn).performClick();
        // Two activities start in order: a Messagebox with the enabledlocation text, then the
        // location settings screen; setting 2 stays empty.
        assertEquals(screen.getString(R.string.enabledlocation), shadowOf(screen).getNextStartedActivity().getStringExtra("messagetxt"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertEquals("", setup.getsetupinfo(2));
        assertEquals(View.GONE, screen.findViewById(R.id.listlayout).getVisibility());
    }

    @Test
    public void allowedContactsRequestIsAnsweredWithTheLocation() {
        sharingWithMember();
        receive(MEMBER, app.getString(R.string.locationask));
        // Nothing is sent before a position arrives.
        assertNull(sent());
        fix();
        assertEquals(MEMBER, sent().getDestinationAddress());
        String reply = sent().getText();
        // The reply holds the address and both coordinates with six decimals; listeners are
        // removed afterwards.
        assertTrue(reply, reply.contains(ADDRESS) && reply.contains("30.500000") && reply.contains("114.250000"));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void allowedContactsRequestTooOldIsAnsweredWithFailure() {
        sharingWithMember();
        receive(MEMBER, app.getString(R.string.locationask));
        // The first two timeouts send nothing; only the third sends locationsmsfail to the member.
        locationService.timeout(app);
        locationService.timeout(app);
        assertNull(sent());
        locationService.timeout(app);
        assertEquals(MEMBER, sent().getDestinationAddress());
        assertEquals(app.getString(R.string.locationsmsfail), sent().getText());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void strangersRequestIsNotAnsweredButShownInTheNotices() {
        sharingWithMember();
        receive(STRANGER, app.getString(R.string.locationask));
        fix();
        // A stranger gets no reply even after a position arrives.
        assertNull(sent());
        ActivityController<Information> notices = Robolectric.buildActivity(Information.class);
        // Set before setup, so the notices screen is in place when it builds its list.
        globalClass.myactivity = notices.get(); // as the home screen's systeminit does
        Information screen = notices.setup().get();
        ListView list = screen.findViewById(R.id.listView1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(screen.getString(R.string.locationtitle), ((TextView) row.findViewById(R.id.titletext)).getText().toString());
        // The stranger's request appears as a notice titled locationtitle, its text the number
        // followed by locationfeifa.
        assertEquals(STRANGER + screen.getString(R.string.locationfeifa), ((TextView) row.findViewById(R.id.textView1)).getText().toString());
    }
}
