/*
 * Checks that Lunar turns a Gregorian Calendar into a lunar month-and-day string and a cyclical
 * year name, and that the home screen header ends with today's lunar string. Each test first calls
 * Fresh.install(). The header test also clears a static minute field on Desktoplist and stores the
 * agreement setting before it launches MainActivity.
 */
package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LunarTest {

    @Before
    public void setUp() {
        Fresh.install();
    }

    /**
     * Builds a midnight Calendar from a 1-based month. clear() drops the current time of day, and
     * month - 1 maps to Calendar's 0-based months, so 12 becomes DECEMBER.
     */
    private static Calendar day(int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, dayOfMonth);
        return c;
    }

    @Test
    public void convertsDatesAroundTheNewYearAndInALeapMonth() {
        Calendar c = day(2026, 12, 17);
        Lunar lunar = new Lunar(c);
        c.add(Calendar.DATE, 1);   // Seldate moves the same Calendar on after each cell
        // The assert comes after the add, so it shows that Lunar keeps the date it read when
        // constructed rather than reading the Calendar it was given later.
        assertEquals("冬月初九", lunar.toString());
        assertEquals("丙午", lunar.cyclical());

        // 16 and 17 February 2026 lie on either side of the lunar new year, so both the month name
        // and the cyclical year change between them.
        assertEquals("腊月廿九", new Lunar(day(2026, 2, 16)).toString());
        assertEquals("乙巳", new Lunar(day(2026, 2, 16)).cyclical());
        assertEquals("正月初一", new Lunar(day(2026, 2, 17)).toString());
        assertEquals("丙午", new Lunar(day(2026, 2, 17)).cyclical());
        // A date inside a leap month gets the 闰 prefix before the month name.
        assertEquals("闰六月初六", new Lunar(day(2025, 7, 30)).toString());
    }

    @Test
    public void homeHeaderShowsTodaysLunarDate() throws Exception {
        // A home page left by an earlier test keeps this minute as drawn; a new launch starts clean.
        Field minute = Desktoplist.class.getDeclaredField("currminute");
        minute.setAccessible(true);
        minute.set(null, -1);
        // Stores "1" in setup slot 31, the value that MainActivityTest sees after the agreement is
        // accepted.
        setup.savesetupinfo("1", 31);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main looper so the header text is set before it is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        String header = ((TextView) home.findViewById(R.id.datetext1)).getText().toString();
        // endsWith leaves the front of the header unchecked, and the message argument prints the
        // whole header if the check fails.
        assertTrue(header, header.endsWith(new Lunar(Calendar.getInstance()).toString()));
    }
}
