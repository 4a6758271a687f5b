/*
 * Tests the editor's Photo tool end to end. pick drives the Photo button, SelectPhotoActivity and
 * a simulated system image picker, then hands the result back to the editor; rotatedPhoto writes a
 * JPEG tagged with an EXIF rotation; pose reads the photo's position, scale and angle by having
 * PhotoSortrView save them to a scratch preferences file. The first test checks the EXIF turn,
 * that the photo fills the hole, the stored URI and source, drag and pinch handling, and that the
 * pose survives reopening and an unload and reload. The second checks that a cancelled or
 * unreadable pick leaves the earlier photo and its rotation in place.
 */
package com.hp.mss.droidcardsapp.activity;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.view.MotionEvent.*;
import static com.hp.mss.droidcardsapp.TestSupport.*;
import static com.hp.mss.droidcardsapp.multitouch.Touch.event;
import static com.hp.mss.droidcardsapp.multitouch.Touch.pointer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;

import com.hp.mss.droidcardsapp.AppTestRunner;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.multitouch.PhotoSortrView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PhotoToolTest {
    private static final String CARD = "birthday_1";

    @Test
    public void pickedPhotoIsTurnedCoversTheHoleMovesAndIsRestored() throws Exception {
        ActivityController<CardEditActivity> controller = openEditor(CARD);
        Uri photo = Uri.fromFile(rotatedPhoto());
        pick(controller.get(), photo);

        PhotoSortrView hole = controller.get().photoHole;
        // The bitmap keeps the file's stored 120 px width, so the EXIF turn is applied as the
        // photo's angle and not by rotating pixels.
        assertEquals(120, ((BitmapDrawable) hole.getImage()).getBitmap().getWidth());
        assertEquals(Math.PI / 2, pose(hole)[3], 1e-4);
        // Stored red | blue, turned a quarter clockwise: red above, blue below, up to every corner.
        Bitmap shown = Bitmap.createBitmap(hole.getWidth(), hole.getHeight(), Bitmap.Config.ARGB_8888);
        hole.draw(new Canvas(shown));
        // Corners are sampled 2 or 3 px in; the letters read top-left, top-right, bottom-left,
        // bottom-right.
        int r = shown.getWidth() - 3, b = shown.getHeight() - 3;
        assertEquals("RRBB", hue(shown.getPixel(2, 2)) + hue(shown.getPixel(r, 2)) + hue(shown.getPixel(2, b))
                + hue(shown.getPixel(r, b)));
        SharedPreferences prefs = app().getSharedPreferences(app().getString(R.string.preference_file_key), 0);
        // The picked URI and the source "Device" are stored in the app's preference file.
        assertEquals(photo.toString(), prefs.getString("image_url", null));
        assertEquals("Device", prefs.getString("photo_source", null));

        // One finger moves the centre by the finger's movement; two fingers spread apart zoom.
        float[] p = pose(hole);
        // Event times are in milliseconds; the finger goes down on the photo's current centre.
        hole.dispatchTouchEvent(event(1000, ACTION_DOWN, p[0], p[1]));
        for (int i = 1; i <= 3; i++)
            hole.dispatchTouchEvent(event(1000 + i * 10, ACTION_MOVE, p[0] + 3 * i, p[1] + 2 * i));
        assertArrayEquals(new float[] {p[0] + 9, p[1] + 6, p[2], p[3]}, pose(hole), 1e-3f);
        hole.dispatchTouchEvent(event(1040, ACTION_UP, p[0] + 9, p[1] + 6));
        p = pose(hole);
        // A new gesture well after the first: two fingers 40 px apart spread to 80 px, which must
        // double the scale.
        hole.dispatchTouchEvent(event(5000, ACTION_DOWN, p[0] - 20, p[1]));
        hole.dispatchTouchEvent(event(5010, pointer(ACTION_POINTER_DOWN, 1), p[0] - 20, p[1], p[0] + 20, p[1]));
        hole.dispatchTouchEvent(event(5020, ACTION_MOVE, p[0] - 40, p[1], p[0] + 40, p[1]));
        assertEquals(2 * p[2], pose(hole)[2], 1e-3);
        hole.dispatchTouchEvent(event(5030, ACTION_UP, p[0] - 40, p[1]));
        float[] left = pose(hole);

        // Leaving the card saves the pose (zoomed, so not the fresh-load one); reopening restores it.
        idleUntil(() -> app().getSharedPreferences("CardEditActivity", 0).contains("selectedImage"));
        controller.pause().stop();
        CardEditActivity again = openEditor(CARD).get();
        PhotoSortrView reopened = again.photoHole;
        assertArrayEquals(left, pose(reopened), 1e-3f);
        // Unloaded and loaded again, the picked photo keeps its place.
        reopened.unloadImages();
        // Reloading with the view's own size must bring the picked photo back at the saved pose
        // rather than a default placement.
        reopened.loadImages(app(), reopened.getWidth(), reopened.getHeight(), 0);
        assertNotNull(reopened.getImage());
        assertArrayEquals(left, pose(reopened), 1e-3f);
        // A touch on the card's edge, past the template's last pixel, goes on to the photo.
        View overlay = again.findViewById(R.id.id_template_bitmap);
        // A point at the overlay's width and height lies one past its last pixel; false means the
        // overlay does not consume the touch, so it reaches the photo.
        assertFalse(overlay.dispatchTouchEvent(event(9000, ACTION_DOWN, overlay.getWidth(), overlay.getHeight())));
    }

    @Test
    public void cancelledOrUnreadablePickKeepsTheCurrentPhotoAndItsTurn() throws Exception {
        CardEditActivity editor = openEditor(CARD).get();
        Uri kept = Uri.fromFile(rotatedPhoto());
        pick(editor, kept);
        Drawable photo = editor.photoHole.getImage();

        // Null simulates a cancelled picker; the very same drawable must stay in the hole.
        pick(editor, null);
        assertSame(photo, editor.photoHole.getImage());
        assertTrue("tools unlocked", photoButton(editor).isClickable());

        // A file that does not exist gives the cannot-open toast, and neither the photo nor the
        // stored URI changes.
        pick(editor, Uri.fromFile(new File(app().getCacheDir(), "missing.jpg")));
        assertEquals(app().getString(R.string.cannot_open_image_toast_title), ShadowToast.getTextOfLatestToast());
        assertSame(photo, editor.photoHole.getImage());
        assertEquals(kept.toString(), app().getSharedPreferences(app().getString(R.string.preference_file_key), 0)
                .getString("image_url", null));
        // The filter previews show the kept photo turned as on the card.
        ((ViewGroup) editor.findViewById(R.id.edit_button_container)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View preview = editor.findViewById(R.id.effect_item_filterResult);
        assertEquals(90, preview.getRotation(), 0);
    }

    /** Photo button, SelectPhotoActivity, Android's picker giving uri (null: cancelled), back to the editor. */
    private static void pick(CardEditActivity editor, Uri uri) {
        photoButton(editor).performClick();
        // The editor starts the picker for a result and passes the card name as svgName.
        Intent select = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(SelectPhotoActivity.class.getName(), select.getComponent().getClassName());
        assertEquals(CARD, select.getStringExtra("svgName"));
        // Once set up, SelectPhotoActivity starts the system content picker for images at once, so
        // its request can be read straight away.
        SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class, select).setup().get();
        Intent get = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", get.getAction() + " " + get.getType());
        int code = uri != null ? RESULT_OK : RESULT_CANCELED;
        // A cancel is delivered with no data intent; a pick carries the URI as the intent's data.
        shadowOf(picker).receiveResult(get, code, uri != null ? new Intent().setData(uri) : null);
        Intent result = shadowOf(picker).getResultIntent();
        assertTrue(picker.isFinishing());
        assertEquals(code, shadowOf(picker).getResultCode());
        // The picker must finish with the same result code and pass the URI on under
        // selectedPhotoUri; on a cancel no result intent is expected.
        assertEquals(uri, result != null ? result.getParcelableExtra("selectedPhotoUri") : null);
        // The editor receives the result against its original request intent, as the system would
        // deliver it.
        shadowOf(editor).receiveResult(select, code, result);
    }

    private static View photoButton(CardEditActivity editor) {
        return ((ViewGroup) editor.findViewById(R.id.edit_button_container)).getChildAt(1);
    }

    private static String hue(int c) {
        // Thresholds rather than exact values allow for JPEG compression shifting the colours; any
        // other pixel gives "?".
        return Color.red(c) > 200 && Color.blue(c) < 60 ? "R" : Color.blue(c) > 200 && Color.red(c) < 60 ? "B" : "?";
    }

    /** x, y, scale and angle of the photo, as PhotoSortrView saves them. */
    private static float[] pose(PhotoSortrView hole) {
        // Values are saved under the prefix "p" to a scratch "pose" file and read back, with 0 for
        // any missing key.
        SharedPreferences p = app().getSharedPreferences("pose", 0);
        hole.savePositionAndScale(p, "p");
        return new float[] {p.getFloat("p_posX", 0), p.getFloat("p_poxY", 0), p.getFloat("p_scale", 0),
                p.getFloat("p_angle", 0)};
    }

    /** A 120 x 80 JPEG, left half red, right half blue, whose EXIF orientation is 6 (turn 90). */
    private static File rotatedPhoto() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        // Clipping to x 60 to 120 limits the second fill to the right half.
        canvas.clipRect(60, 0, 120, 80);
        canvas.drawColor(Color.BLUE);
        File file = new File(app().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The orientation tag is added after the JPEG is written, as Bitmap.compress stores no
        // EXIF orientation.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        return file;
    }
}
