package by.talvitia.ineedaflat;

/**
 * Permission name used for map receiving.
 */
public final class Manifest  {
	public static final class permission {
		public static final String MAPS_RECEIVE="by.example.ineedaflat.permission.MAPS_RECEIVE";
	}
}
