/*
 * Follows the home screen's first launch through the agreement screen Agree. MainActivity starts
 * Agree for a result; the test builds Agree from that intent, taps a button and hands Agree's
 * result code back with receiveResult. Accepting stores "1" in setup slot 31 and leaves a grid of
 * built-in tiles. Declining stores "0" and finishes the home activity.
 */
package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Fresh.install();
    }

    /**
     * Runs setup and idles the main looper so that work posted at launch has run. It then returns
     * the request started for a result, which is null if none was started.
     */
    private ShadowActivity.IntentForResult launch(ActivityController<MainActivity> home) {
        home.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home.get()).getNextStartedActivityForResult();
    }

    @Test
    public void firstLaunchOpensAgreementAndAcceptingShowsTheBuiltInTiles() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class);
        ShadowActivity.IntentForResult agreement = launch(home);
        assertEquals(Agree.class.getName(), agreement.intent.getComponent().getClassName());

        ActivityController<Agree> agree = Robolectric.buildActivity(Agree.class, agreement.intent).setup();
        agree.get().findViewById(R.id.agreebtn).performClick();
        assertTrue(agree.get().isFinishing());
        assertEquals("1", setup.getsetupinfo(31));
        // Passes Agree's own result code back to the home activity, as the framework would once
        // Agree finishes.
        shadowOf(home.get()).receiveResult(agreement.intent, shadowOf(agree.get()).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!home.get().isFinishing());

        GridView grid = home.get().findViewById(R.id.gridView1);
        List<String> names = new ArrayList<String>();
        // Each cell is built straight from the adapter, so every position can be read without
        // laying out the grid.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) cell.findViewById(R.id.textView1)).getText().toString());
        }
        // Page one shows two rows of the built-ins, highest sort first.
        assertEquals(home.get().getString(R.string.sms_name), names.get(0));
        assertEquals(home.get().getString(R.string.soscall), names.get(1));
        assertEquals(home.get().getString(R.string.mylocation), names.get(2));
        assertEquals(home.get().getString(R.string.magnifying), names.get(3));
    }

    @Test
    public void decliningTheAgreementClosesTheApp() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class);
        ShadowActivity.IntentForResult agreement = launch(home);
        ActivityController<Agree> agree = Robolectric.buildActivity(Agree.class, agreement.intent).setup();
        agree.get().findViewById(R.id.disagreebtn).performClick();
        shadowOf(home.get()).receiveResult(agreement.intent, shadowOf(agree.get()).getResultCode(), null);
        assertTrue(home.get().isFinishing());
        // The refusal is stored as "0" in the same slot that accepting sets to "1".
        assertEquals("0", setup.getsetupinfo(31));
    }
}
