package by.talvitia.ineedaflat;

/**
 * Keys in the default shared preferences for the stored push token and the app version it was
 * saved under.
 */
public final class PreferencesConsts {
	public static final String KEY_REG_ID = "registration_id";
	public static final String KEY_APP_VERSION = "appVersion";

	private PreferencesConsts() {}
}
