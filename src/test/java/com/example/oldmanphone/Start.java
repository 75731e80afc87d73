/*
 * Launches the app's entry activity, then completes the agreement step it opens. start builds the
 * launcher activity and reads the activity it started for result. It builds that screen, clicks
 * its accept button, and passes the result code and intent back to the same home activity. The
 * main looper is idled after each step so that posted work has run before anything is read or
 * drawn. picture renders any activity's decor view offscreen into a PNG.
 */
package com.example.oldmanphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app in its host, Robolectric, as Android's launcher does on a fresh install: it finds
 * the manifest's MAIN/LAUNCHER activity, starts it, answers the agreement screen that the app opens
 * with a tap on its accept button, hands the result back, and writes pictures of both screens to
 * target/start-agree.png and target/start-home.png. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // found.get(0) throws if no MAIN/LAUNCHER activity matches this package; if several match,
        // the first one returned is used.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        String name = found.get(0).activityInfo.name;
        launch.setClassName(RuntimeEnvironment.getApplication(), name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> home = Robolectric.buildActivity(launcher, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivityForResult gives null if home started nothing for result, and then
        // .intent throws.
        Intent opened = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(opened.getComponent().getClassName());
        ActivityController<? extends Activity> agree = Robolectric.buildActivity(screen, opened).setup();
        picture(agree.get(), "target/start-agree.png");
        agree.get().findViewById(R.id.agreebtn).performClick();
        // receiveResult matches the pending request by the intent that opened the agreement screen
        // and calls home's onActivityResult with that screen's result; nothing else delivers it
        // here.
        shadowOf(home.get()).receiveResult(opened, shadowOf(agree.get()).getResultCode(), shadowOf(agree.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        picture(home.get(), "target/start-home.png");
        System.out.println("Started " + name + "; pictures in target/start-agree.png and target/start-home.png");
    }

    static void picture(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Exact measure specs force the decor view to 480x854 whatever its content asks for, and
        // measure plus layout must run before draw so the views have bounds.
        int width = 480, height = 854;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // getParentFile is null for a bare file name, so path needs a folder part such as target/.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
