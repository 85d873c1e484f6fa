/*
 * Loads a font from the app's assets and writes it, by reflection, into the named static field of
 * Typeface. Code that later reads that field gets the asset font. An unknown field name or refused
 * access is silently ignored.
 */
package com.zalmefen.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/** Replaces one of the static Typeface fields (DEFAULT, SANS_SERIF, ...) by a font of the assets. */
public class FontChanger {

	public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
		replaceFont(staticTypefaceFieldName, typeface);
	}

	protected static void replaceFont(String staticTypefaceFieldName, Typeface newTypeface) {
		try {
			Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			staticField.setAccessible(true);
			// For a static field, set takes null as the target object.
			staticField.set(null, newTypeface);
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		}
	}
}
