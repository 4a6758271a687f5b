/*
 * Helpers for a temporary JPEG in the app's external cache directory. They build the file path,
 * turn the file into a Uri other apps can open, and copy an InputStream into the file on a
 * background task that reports the result through a callback. saveImageToCache always writes to
 * cacheImage.jpg, so each call overwrites the previous copy.
 */
package com.hp.mss.droidcardsapp.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageFileUtil {

    public static File createImageFile(Context context, String fileName) throws IOException {
        // Create an image file name
        File storageDir = new ContextWrapper(context).getExternalCacheDir();
        // Only builds the path; nothing is created on disk until something writes to it.
        return new File(storageDir, fileName + ".jpg");
    }

    /** Get a Uri which can be shared using "ACTION_SEND" intent (if not fileUri) */
    public static Uri shareableUriFromImageFile(@NonNull Context context, @NonNull File imageFile) {
        Uri imageUri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            imageUri = Uri.fromFile(imageFile);
        } else {
            Context appContext = context.getApplicationContext();
            String packageName = appContext.getPackageName();
            String providerName = packageName + ".provider";
            imageUri = FileProvider.getUriForFile(appContext, providerName, imageFile);
        }
        return imageUri;
    }

    public static void saveImageToCache(Context context, InputStream inputStream, final SaveImageToCacheCallback callback) throws IOException {
        final File file = ImageFileUtil.createImageFile(context, "cacheImage");
        // deleteOnExit only acts when the virtual machine exits normally.
        file.deleteOnExit();

        CacheImageTask cacheImageTask = new CacheImageTask(file, inputStream, callback);
        cacheImageTask.execute();
    }

    public interface SaveImageToCacheCallback {
        void onFinish(File file);
    }

    public static class CacheImageTask extends AsyncTask<Void, Void, File> {

        private final File file;
        private final InputStream inputStream;
        private final SaveImageToCacheCallback callback;

        public CacheImageTask(File file, InputStream inputStream, SaveImageToCacheCallback callback) {
            this.file = file;
            this.inputStream = inputStream;
            this.callback = callback;
        }

        @Override
        protected File doInBackground(Void... params) {
            try (OutputStream fos = new FileOutputStream(file)) {

                byte[] buffer = new byte[1024];
                int length;

                // Copies in chunks of up to 1024 bytes until read returns -1. The stream is read
                // to its end but not closed here, so the caller keeps ownership of it.
                while ((length = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, length);
                }

                return file;
            } catch (IOException e) {
                // TODO: error handling
                e.printStackTrace();
                // This null reaches the callback, so onFinish must handle a failed copy.
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            // Runs on the main thread after doInBackground, with the written file or null.
            callback.onFinish(file);
        }
    }
}
