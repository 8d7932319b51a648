package by.talvitia.ineedaflat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Lazily created singleton that gets the Firebase token and caches it in preferences.
 */
public class Registration {
	private static final String TAG = "Registration";

	private Context context;
	/**
	 * Made on the thread that first calls getInstance, so toasts posted through it run on that
	 * thread's looper; the first call has to come from the UI thread.
	 */
	private Handler handler = new Handler();

	private static Registration instance;

	private Registration(final Context context) {
		this.context = context;
	}

	/**
	 * Not synchronized; it is only safe when called from one thread.
	 */
	public static Registration getInstance() {
		if (instance == null) {
			instance = new Registration(FlatApplication.getInstance().getApplicationContext());
		}
		return instance;
	}

	/**
	 * The callback always runs exactly once: at once when a token is stored or Play services are
	 * missing, otherwise after the background fetch.
	 */
	public void checkRegistrationFromUiThread(final CheckRegistrationCallback callback) {
		if (playServicesReady()) {
			if (!isRegistred()) {
				doRegistration(callback);
			}
			else {
				callback.onCheckingDone();
			}
		}
		else {
			makeToast(context.getResources().getString(R.string.googlePlayServices_warning));
			callback.onCheckingDone();
		}
	}

	private boolean playServicesReady() {
        try {
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            return result == ConnectionResult.SUCCESS;
        } catch(Exception e) {
            return false;
        }
	}

	public boolean isRegistred() {
		String registrationId = getRegistrationId();
		return registrationId != null && registrationId.length() > 0;
	}

	public String getRegistrationId() {
		final SharedPreferences prefs = getGCMPreferences();
		String registrationId = prefs.getString(PreferencesConsts.KEY_REG_ID, null);
		// Null or empty means never stored.
		if (registrationId == null || registrationId.length() == 0) {
			Log.i(TAG, "Registration not found.");
			return null;
		}

		// MIN_VALUE never equals a real version code, so a missing entry counts as a mismatch.
		// After an app update the token is treated as absent and fetched again.
		int registeredVersion = prefs.getInt(PreferencesConsts.KEY_APP_VERSION, Integer.MIN_VALUE);
		if (registeredVersion != getAppVersion()) {
			Log.i(TAG, "App version changed.");
			return null;
		}
		return registrationId;
	}

	private void doRegistration(final CheckRegistrationCallback callback) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// Get the current token
					String token = FirebaseInstanceId.getInstance().getToken();
					Log.d(TAG, "Refreshed token");

					// Store the token in the local preferences
					storeRegistrationId(token);

					return token;
				} catch (Exception e) {
					Log.e(TAG, "Error on GSM registration", e);
					// Runs on a background thread; makeToast moves the toast onto the handler's
					// thread.
					makeToast(context.getResources().getString(R.string.gcmRegistration_error));
					return null;
				}
			}

			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				callback.onCheckingDone();
			}
		}.execute(null, null, null);
	}

	public void storeRegistrationId(String regId) {
		final SharedPreferences prefs = getGCMPreferences();
		int appVersion = getAppVersion();
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PreferencesConsts.KEY_REG_ID, regId);
		editor.putInt(PreferencesConsts.KEY_APP_VERSION, appVersion);
		// Written synchronously so the value is present once onPostExecute runs.
		editor.commit();
	}

	private int getAppVersion() {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private SharedPreferences getGCMPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}


	private void makeToast(final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public interface CheckRegistrationCallback {
		void onCheckingDone();
	}
}
