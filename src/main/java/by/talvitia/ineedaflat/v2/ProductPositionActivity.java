package by.talvitia.ineedaflat.v2;

import android.app.Activity;
import android.os.Bundle;

import by.talvitia.ineedaflat.R;

/**
 * Shows one flat on a map; ProductPositionFragment reads the LAT, LNG and LOCATION extras.
 */
public class ProductPositionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_position);
	}
}
