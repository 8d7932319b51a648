/*
 * Keeps each section's search criteria as a JSON string in the default shared preferences under
 * "PROP_CRITERIA_" plus the section id, converting to and from maps with Gson. Reads fall back to
 * a built-in default JSON when nothing has been saved. Sections "1" and "2" each have a price
 * range by default, section "2" also an agentImpudence bound, and any other section an empty
 * object. All methods are static and reach preferences through the application instance, so they
 * need no activity context.
 */
package by.talvitia.ineedaflat.v2;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import by.talvitia.ineedaflat.FlatApplication;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class CriteriaStorage {
	private static String LOG_TAG = "CriteriaStorage";

	private static final Gson SERIALIZER = new GsonBuilder().create(); 

	private static final String PROP_CRITERIA_PREFIX = "PROP_CRITERIA_";

	/**
	 * Gson parses into a raw Map, so JSON numbers come back as Double and nested objects as maps,
	 * e.g. {"$gte":1500} becomes a map holding 1500.0.
	 */
	public static Map getCriteriaAsMap(String sectionToSetup) {
		String criteriaString = fetchCriteriaStringProperty(sectionToSetup);
		Map criteriaAsMap = SERIALIZER.fromJson(criteriaString, Map.class);
		Log.d(LOG_TAG, 
				String.format("String criteria for section '%s' was converted to a map: '%s'", 
				sectionToSetup, criteriaAsMap));
		return criteriaAsMap;
	}

	/**
	 * Ignores saved preferences; the factory uses these values to prefill newly offered widgets.
	 */
	public static Map getDefaultCriteriaAsMap(String sectionToSetup) {
		String criteriaString = fetchDefaultCriteriaStringProperty(sectionToSetup);
		Map criteriaAsMap = SERIALIZER.fromJson(criteriaString, Map.class);
		Log.d(LOG_TAG, 
				String.format("DEFAULT String criteria for section '%s' was converted to a map: '%s'", 
				sectionToSetup, criteriaAsMap));
		return criteriaAsMap;
	}

	/**
	 * Round-trips through a map rather than returning the stored string, so numbers come out as
	 * Gson writes Doubles, e.g. 1500 becomes 1500.0.
	 */
	public static String getCriteriaAsString(String sectionToSetup) {
		Map criteriaAsMap = getCriteriaAsMap(sectionToSetup);
		String criteriaAsString = SERIALIZER.toJson(criteriaAsMap);
		Log.d(LOG_TAG, 
				String.format("String criteria for section '%s' was converted to a string: '%s'", 
				sectionToSetup, criteriaAsString));
		return criteriaAsString;
	}

	private static String fetchCriteriaStringProperty(String sectionToSetup) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
				FlatApplication.getInstance().getApplicationContext());
		String defaultCriteria = fetchDefaultCriteriaStringProperty(sectionToSetup);
		// The default is used only when the key has never been written; a saved "{}" is returned
		// as is.
		String criteriaString = sharedPreferences.getString(PROP_CRITERIA_PREFIX+sectionToSetup, defaultCriteria);
		Log.d(LOG_TAG, 
				String.format("String criteria for section '%s' was read from properties: '%s'", 
				sectionToSetup, criteriaString));
		return criteriaString;
	}

	public static void saveCriteriaMap(String sectionToSetup, Map criteriaAsMap) {
		Log.d(LOG_TAG, String.format("Saving criteria for section '%s': '%s", sectionToSetup, criteriaAsMap));
		String criteriaString = SERIALIZER.toJson(criteriaAsMap);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				FlatApplication.getInstance().getApplicationContext());
		SharedPreferences.Editor editorPrefs = prefs.edit();
		editorPrefs.putString(PROP_CRITERIA_PREFIX+sectionToSetup, criteriaString);
		// commit writes synchronously and blocks until the preferences are stored.
		editorPrefs.commit();
		Log.d(LOG_TAG, 
				String.format("Criteria for section '%s' was saved into properties: '%s", 
				sectionToSetup, criteriaString));
	}

	private static String fetchDefaultCriteriaStringProperty(String sectionToSetup) {
		// Section ids are compared as strings, so callers must pass exactly "1" or "2" to get
		// these defaults.
		if ("1".equals(sectionToSetup)) {
			return "{" +
					"\"attributes.price.plnValue\":{\"$gte\":400000, \"$lte\":1000000}" +
					"}";
		} else if ("2".equals(sectionToSetup)) {
			return "{" +
					"\"attributes.price.plnValue\":{\"$gte\":1500, \"$lte\":3500}, " +
					"\"agentImpudence\":{\"$lte\":0}" +
					"}";
		}
		// An empty object parses to an empty map, so a section without defaults starts with no
		// widgets.
		return "{}";
	}

}
