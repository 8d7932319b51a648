package by.talvitia.ineedaflat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import by.talvitia.ineedaflat.service.PostToServerService;
import by.talvitia.ineedaflat.slidingmenu.SlidingActivity;
import by.talvitia.ineedaflat.v2.TryNotificationRequest;

/**
 * Screen with two actions: open the app's store page, and ask the server to send a test push to
 * this device.
 */
public class AboutActivity extends SlidingActivity {

	private Button rateAppBtn;
	private Button tryNotificationBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

        initSlidingMenu();

		rateAppBtn = (Button)findViewById(R.id.rateAppBtn);
		rateAppBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("market://details?id=by.example.ineedaflat");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				// Devices without a store app have no handler for the market scheme, so the
				// failure becomes a toast instead of a crash.
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(AboutActivity.this, R.string.about_marketError, Toast.LENGTH_LONG).show();
				}
			}
		});

		tryNotificationBtn = (Button)findViewById(R.id.tryNotificationBtn);
		tryNotificationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback also runs when Play services are missing or registration failed, so
				// the registration id sent may be null.
				Registration.getInstance().checkRegistrationFromUiThread(new Registration.CheckRegistrationCallback() {
					@Override
					public void onCheckingDone() {
						TryNotificationRequest request = new TryNotificationRequest();
						request.setGcmRegId(Registration.getInstance().getRegistrationId());
						Intent intent = new Intent(AboutActivity.this,
								PostToServerService.class);
						// The extra keys must match what PostToServerService reads.
						intent.putExtra("BEAN_INTENT_EXTRA", request);
						intent.putExtra("URL_INTENT_EXTRA", AppServerConsts
								.APP_SERVER_URL + AppServerConsts.TRY_NOTIFICATION_URL_PATH);
						startService(intent);
					}
				});
			}
		});
	}

}
