package com.hp.mss.droidcardsapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Lets the user choose an image through Android's own picker and returns it to the card editor
 * as the "selectedPhotoUri" extra, with "photoSource" telling where it came from.
 */
public class SelectPhotoActivity extends Activity {
    private static final int PICK_IMAGE_REQUEST = 1;
    private static final String PHOTO_SOURCE_DEVICE = "Device";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the picker is already open.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_IMAGE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = (data != null) ? data.getData() : null;
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && uri != null) {
            Intent result = new Intent();
            result.putExtra("selectedPhotoUri", uri);
            result.putExtra("photoSource", PHOTO_SOURCE_DEVICE);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
