/*
 * Keeps values in the app's default SharedPreferences under per-section keys built as field + "_"
 * + sectionId; for example, HIDDEN_PRODUCTS_COUNT with section "5" becomes
 * HIDDEN_PRODUCTS_COUNT_5. Each put opens an editor, writes one key and commits synchronously.
 * Each get returns a fixed default when the key is absent, and string lists are kept as one string
 * with a semicolon after each item.
 */
package by.talvitia.ineedaflat.v2;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import by.talvitia.ineedaflat.FlatApplication;

import java.util.Arrays;
import java.util.List;

public class SectionSpecificPrefsStorage {
	
	public final static String TIMESTAMP_OF_LAST_REQUEST_FOR_OLD_PRODUCTS = "TIMESTAMP_OF_LAST_REQUEST_FOR_OLD_PRODUCTS";
	public final static String HIDDEN_PRODUCTS_TIMEOUT = "HIDDEN_PRODUCTS_TIMEOUT";
	public final static String HIDDEN_PRODUCTS_COUNT = "HIDDEN_PRODUCTS_COUNT";	
	public final static String NOTIFICATIONS_ENABLED = "PROP_NOTIFICATIONS_ENABLED";
	public final static String ALLOW_FREE_PREMIUM = "PROP_ALLOW_FREE_PREMIUM";
	public final static String CURRENT_SUBSCRIBTION_SKU = "CURRENT_SUBSCRIBTION_SKU";
	public final static String LEGACY_SUBSCRIBTION_SKUS = "LEGACY_SUBSCRIBTION_SKUS";
	public final static String IAB_ORDER_ID = "IAB_ORDER_ID";

	public static void putInt(String field, String sectionId, int value) {
		SharedPreferences storageSettings = PreferenceManager.getDefaultSharedPreferences(
				FlatApplication.getInstance().getApplicationContext());
		SharedPreferences.Editor editor = storageSettings.edit();
		// commit() writes to storage before returning, so each put blocks the calling thread.
		editor.putInt(field + "_" + sectionId, value);
		editor.commit();
	}
	
	public static int getInt(String field, String sectionId) {
		SharedPreferences storageSettings = PreferenceManager.getDefaultSharedPreferences(
				FlatApplication.getInstance().getApplicationContext());
		// A missing key reads as 0.
		return storageSettings.getInt(field + "_" + sectionId, 0);
	}
	
	public static int getInt(String field, String sectionId, int defaultValue) {
		SharedPreferences storageSettings = PreferenceManager.getDefaultSharedPreferences(
				FlatApplication.getInstance().getApplicationContext());
		return storageSettings.getInt(field + "_" + sectionId, defaultValue);
	}
	
	public static void putLong(String field, String sectionId, long value) {
		SharedPreferences storageSettings = PreferenceManager.getDefaultSharedPreferences(
				FlatApplication.getInstance().getApplicationContext());
		SharedPreferences.Editor editor = storageSettings.edit();
		editor.putLong(field + "_" + sectionId, value);
		editor.commit();
	}
	
	/**
	 * A missing timestamp reads as 0, so the time elapsed since it is measured from the epoch.
	 */
	public static long getLong(String field, String sectionId) {
		SharedPreferences storageSettings = PreferenceManager.getDefaultSharedPreferences(
				FlatApplication.getInstance().getApplicationContext());
		return storageSettings.getLong(field + "_" + sectionId, 0); //Default value
	}
	
	public static void putString(String field, String sectionId, String value) {
		SharedPreferences storageSettings = PreferenceManager.getDefaultSharedPreferences(
				FlatApplication.getInstance().getApplicationContext());
		SharedPreferences.Editor editor = storageSettings.edit();
		editor.putString(field + "_" + sectionId, value);
		editor.commit();
	}
	
	public static String getString(String field, String sectionId) {
		SharedPreferences storageSettings = PreferenceManager.getDefaultSharedPreferences(
				FlatApplication.getInstance().getApplicationContext());
		return storageSettings.getString(field + "_" + sectionId, null); //Default value
	}
	
	public static void putBoolean(String field, String sectionId, boolean value) {
		SharedPreferences storageSettings = PreferenceManager.getDefaultSharedPreferences(
				FlatApplication.getInstance().getApplicationContext());
		SharedPreferences.Editor editor = storageSettings.edit();
		editor.putBoolean(field + "_" + sectionId, value);
		editor.commit();
	}
	
	/**
	 * Returns a boxed Boolean that is never null here, because a missing key gives false.
	 */
	public static Boolean getBoolean(String field, String sectionId) {
		SharedPreferences storageSettings = PreferenceManager.getDefaultSharedPreferences(
				FlatApplication.getInstance().getApplicationContext());
		return storageSettings.getBoolean(field + "_" + sectionId, false); //Default value
	}
	
	public static List<String> getStringList(String field, String sectionId) {
		SharedPreferences storageSettings = PreferenceManager.getDefaultSharedPreferences(
				FlatApplication.getInstance().getApplicationContext());
		String result = storageSettings.getString(field + "_" + sectionId, null);
		if(result == null) {
			return null;
		} else {
			// Example: a stored "a;b;" splits to [a, b], since split drops trailing empty strings.
			// An empty stored string gives one empty element, not an empty list, and the list that
			// comes back is fixed-size.
			return Arrays.asList(result.split(";"));
		}
	}
	
	public static void putStringList(String field, String sectionId, List<String> values) {
		SharedPreferences storageSettings = PreferenceManager.getDefaultSharedPreferences(
				FlatApplication.getInstance().getApplicationContext());
		SharedPreferences.Editor editor = storageSettings.edit();
		StringBuilder sb = new StringBuilder();
		if(values != null) {
			for(String item : values) {				
				// Each item is followed by ';', so an item that contains ';' comes back as two
				// items, and a null or empty list is stored as an empty string.
				sb.append(item).append(";");
			}
		}
		editor.putString(field + "_" + sectionId, sb.toString());
		editor.commit();
	}
}
