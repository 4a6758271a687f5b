/*
 * Maps font names to asset file names read from fonts.json and hands out Typeface objects loaded
 * from the fonts/ asset folder, cached by name through weak references. init must run first,
 * because it stores the context that every asset load uses. getFontByFileName finds a file's name
 * and goes through getFontByName, which checks the cache before loading.
 */
package com.hp.mss.droidcardsapp.util;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FontManager {

	private static Context context;

	// FontName -> FileName
	public static final HashMap<String, String> fontToFile = new HashMap<>();

	// FontName -> Font
	public static final HashMap<String, WeakReference<Typeface>> fontCache = new HashMap<>();

	public static void init(Context context) {
		FontManager.context = context;

		JSONObject fonts;
		try {
			fonts = new JSONObject(JSONParser.loadJSONFromAsset(context, "fonts.json"));

			Iterator<String> iterator = fonts.keys();
			String name;
			String file;

			while (iterator.hasNext()) {
				// The stripped key is also the one read back, so a key ending in "-Regular" is
				// looked up without that suffix. A JSONException stops the loop but keeps the
				// entries already stored.
				name = iterator.next().replace("-Regular", "");
				file = fonts.getString(name);
				fontToFile.put(name, file);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String getFontName(Typeface font) {
		for (Map.Entry<String, WeakReference<Typeface>> entry : fontCache.entrySet()) {
			if (font.equals(entry.getValue().get())) {
				return entry.getKey();
			}
		}
		// A font that is not in the cache, or whose cache entry was already collected, falls back
		// to the Typeface's own string form.
		return font.toString();
	}

	public static Typeface getFontByFileName(String fileName) {
		for (Map.Entry<String, String> font : fontToFile.entrySet()) {
            if (font.getValue().equals(fileName)) {
                return getFontByName(font.getKey());
            }
		}
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName);
        // Registering the file name as its own font name means a second call finds it in the first
        // loop and is served from the cache.
        fontToFile.put(fileName, fileName);
        fontCache.put(fileName, new WeakReference<>(tf));
		return tf;
	}

	public static Typeface getFontByName(String name) {
		final Typeface tc = tryCache(name);
		if (tc != null)
			return tc;

		final Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontToFile.get(name));
		fontCache.put(name, new WeakReference<>(tf));

		return tf;
	}

	private static Typeface tryCache(String name) {
		final WeakReference<Typeface> fontRef = fontCache.get(name);

		if (fontRef == null) {
			return null;
		} else {
			// Null when the weak reference was cleared, so getFontByName loads the font again.
			return fontRef.get();
		}
	}
}
