package com.hp.mss.droidcardsapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.hp.mss.droidcardsapp.activity.CardEditActivity;

import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Helpers shared by the tests.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The newest element, e.g. the newest analytics tracker or hit. */
    public static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /** Stores consent as the consent screen's Continue does and applies it. */
    public static void acceptConsent() {
        app().getSharedPreferences("DataUsageSettings", Context.MODE_PRIVATE).edit()
                .putBoolean("DataUsageSettings.Accepted", true).commit();
        DroidCardApp.applyDataCollectionSettings(app());
    }

    /** Runs the main looper, with background work (AsyncTasks) let through, until done is true. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.call());
    }

    /** Opens the card editor on a template, as the card picker does, and waits until it is ready. */
    public static ActivityController<CardEditActivity> openEditor(String svgName) throws Exception {
        Intent intent = new Intent(app(), CardEditActivity.class).putExtra("svgName", svgName);
        final ActivityController<CardEditActivity> controller =
                Robolectric.buildActivity(CardEditActivity.class, intent).setup();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.get().findViewById(R.id.sentiment_edit_text) != null;
            }
        });
        // The template is marked ready one frame after the photo hole and text box are added.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
