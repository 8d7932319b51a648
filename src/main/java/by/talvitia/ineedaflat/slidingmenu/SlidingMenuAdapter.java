/*
 * The drawer's rows: the icon and the label of each SlidingMenuItem.
 */
package by.talvitia.ineedaflat.slidingmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import by.talvitia.ineedaflat.R;

public class SlidingMenuAdapter extends ArrayAdapter<SlidingMenuItem> {

	public SlidingMenuAdapter(Context context) {
		super(context, R.layout.drawer_list_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, parent, false);
		}
		SlidingMenuItem item = getItem(position);
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.iconRes);
		((TextView) convertView.findViewById(R.id.title)).setText(item.tag);
		return convertView;
	}
}
