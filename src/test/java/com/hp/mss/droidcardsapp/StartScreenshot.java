/*
 * Launches LauncherActivity and takes the intent it starts from the application's started-activity
 * queue. It brings that activity up with the same intent and draws its window into a PNG. On a
 * fresh install with no stored consent this is the consent screen; otherwise it is the categories
 * screen.
 */
package com.hp.mss.droidcardsapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.hp.mss.droidcardsapp.activity.LauncherActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: launches the app as Android would on a fresh install and writes a
 * picture of the screen that comes up to target/screens/start.png.
 */
@RunWith(AppTestRunner.class)
public class StartScreenshot {

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // Robolectric only queues the launcher's startActivity, so the next screen has to be built
        // here from the recorded intent.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        // Idling the main looper runs the posted work, so the views are laid out before the decor
        // view is measured and drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/start.png");
        // Creates target/screens on the first run; the path is relative to the test's working
        // directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen.getSimpleName() + " written to " + file.getAbsolutePath());
    }
}
