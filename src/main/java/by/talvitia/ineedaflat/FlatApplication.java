package by.talvitia.ineedaflat;

import android.app.Application;
import android.content.pm.PackageManager;

/**
 * Holds the single instance so code without a Context can reach it through getInstance.
 */
public class FlatApplication extends Application {
	private static FlatApplication instance;

	private DrawableManager drawableManager;
	private int app_version_code;

	@Override
	public final void onCreate() {
		super.onCreate();
		// Set before anything else so later code calling getInstance does not get null.
		instance = this;
		drawableManager = new DrawableManager(getApplicationContext());
		try {
			app_version_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Our own package should always be found; failing here stops startup.
			throw new RuntimeException("Error getting app versioncode", e);
		}
	}

	public static FlatApplication getInstance() {
		return instance;
	}

	public DrawableManager getDrawableManager() {
		return drawableManager;
	}

	public int getAppVersionCode() {
		return app_version_code;
	}

}
