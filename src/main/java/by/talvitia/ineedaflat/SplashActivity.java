package by.talvitia.ineedaflat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import by.talvitia.ineedaflat.v2.rent.RentFlatsActivity;

/**
 * Entry screen: checks the push registration, then reopens the last activity the user had open.
 */
public class SplashActivity extends Activity {
	public static final String PROP_SPLASH_LAST_OPENED_ACTIVITY = "lastOpenedActivity";

	// Splash screen timer
	private static final int SPLASH_DISPLAY_LENGTH = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_splash);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to the splash screen repeats the check and the
		// redirect.
		Registration.getInstance().checkRegistrationFromUiThread(new Registration.CheckRegistrationCallback() {
			@Override
			public void onCheckingDone() {
				goToMainActivity();
			}
		});
	}

	private void goToMainActivity() {
		/* Close this splash screen and start the last opened activity after a delay. */
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				SplashActivity.this.finish();
				//Start last open activity
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
				// Stored as a fully qualified class name. RentFlatsActivity is used when nothing
				// is stored.
				String lastOpenedActivity = preferences.getString(PROP_SPLASH_LAST_OPENED_ACTIVITY, RentFlatsActivity.class.getName());
				Class targetActivityClass;
				try {
					targetActivityClass = Class.forName(lastOpenedActivity);
				} catch (ClassNotFoundException e) {
					targetActivityClass = RentFlatsActivity.class;
				}
				Intent intent = new Intent(SplashActivity.this, targetActivityClass);
				SplashActivity.this.startActivity(intent);
			}
		}, SPLASH_DISPLAY_LENGTH);
	}

}
