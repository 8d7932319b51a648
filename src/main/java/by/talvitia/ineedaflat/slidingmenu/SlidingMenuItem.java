/*
 * Holds one drawer entry: its label, its icon drawable resource and the activity class that a tap
 * on it launches.
 */
package by.talvitia.ineedaflat.slidingmenu;

public class SlidingMenuItem {
	public CharSequence tag;
	public int iconRes;
	public Class<?> activity;
	   
	public SlidingMenuItem(CharSequence tag, int iconRes, Class<?> activity) {
		this.tag = tag;
		this.iconRes = iconRes;
		this.activity = activity;
	}
}
