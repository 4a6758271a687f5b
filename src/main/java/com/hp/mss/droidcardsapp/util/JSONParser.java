/*
 * Loads category and font data from JSON files in the app's assets. Each call reads and parses the
 * asset again, so nothing is cached between calls. loadJSONFromAsset returns a whole file as UTF-8
 * text, and the other methods build org.json values from that text. They log and swallow
 * JSONException, so a malformed file yields an empty or partial result instead of an error.
 */
package com.hp.mss.droidcardsapp.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.hp.mss.droidcardsapp.model.Category;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON assets: categories.json (each category's text, drawable name, colour and
 * templates) and fonts.json (font family name -> file under assets/fonts/).
 */
public class JSONParser {
    private static final String CATEGORIES_FILE = "categories.json";
    private static final String FONTS_FILE = "fonts.json";

    /**
     * Returns the asset's text, or null when it cannot be read.
     */
    @Nullable
    public static String loadJSONFromAsset(Context context, String fileName) {
        // try-with-resources closes the asset stream on both the return path and the exception
        // path.
        try (InputStream is = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The loop reads 4 KB chunks until read returns -1; a 10,000-byte file takes reads of
            // 4096, 4096 and 1808 bytes.
            byte[] buffer = new byte[4096];
            int length;
            while ((length = is.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // Decoding only after all bytes are collected keeps a multi-byte UTF-8 character that
            // is split across two chunks intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An unreadable table is empty, so every lookup in it falls back to the default font.
     */
    @NonNull
    public static JSONObject getFontTable(Context context) {
        try {
            return new JSONObject(loadJSONFromAsset(context, FONTS_FILE));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    @NonNull
    public static ArrayList<Category> getCategories(Context context) {
        ArrayList<Category> categories = new ArrayList<>();
        try {
            // The file must be a top-level JSON array of category objects, each with "text",
            // "image" and "color" strings; getString throws when a key is missing.
            JSONArray array = new JSONArray(loadJSONFromAsset(context, CATEGORIES_FILE));
            for (int i = 0; i < array.length(); i++) {
                JSONObject category = array.getJSONObject(i);
                // "image" holds a drawable resource name. getIdentifier returns 0 when no such
                // drawable exists, and that 0 is stored unchanged.
                int drawableId = context.getResources().getIdentifier(
                        category.getString("image"), "drawable", context.getPackageName());
                categories.add(new Category(category.getString("text"), drawableId, category.getString("color")));
            }
        } catch (JSONException e) {
            // An exception ends the loop, so categories parsed before the bad entry are kept and
            // the ones after it are dropped.
            e.printStackTrace();
        }
        return categories;
    }

    /**
     * The template names (svg/<name>.svg without ".svg") of the category with the given text.
     */
    @NonNull
    public static ArrayList<String> getTemplates(Context context, String categoryText) {
        ArrayList<String> templates = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(loadJSONFromAsset(context, CATEGORIES_FILE));
            for (int i = 0; i < array.length(); i++) {
                JSONObject category = array.getJSONObject(i);
                // Matching on "text" is exact and case-sensitive. If several categories share the
                // same text, their template lists are joined in file order.
                if (category.getString("text").equals(categoryText)) {
                    JSONArray names = category.getJSONArray("templates");
                    for (int j = 0; j < names.length(); j++) {
                        templates.add(names.getString(j));
                    }
                }
            }
        } catch (JSONException e) {
            // As with categories, names added before a malformed entry are still returned.
            e.printStackTrace();
        }
        return templates;
    }
}
