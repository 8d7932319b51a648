package by.talvitia.ineedaflat.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.utils.HttpUtils;

import java.io.IOException;
import java.io.Serializable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;

/**
 * Posts the fields of a Serializable bean (plus the app version) to a server URL as form
 * parameters. Failures are toasted like the other services do, unless silent mode is on; a
 * success message, when given, is toasted on a 200 answer.
 */
public class PostToServerService extends IntentService {

	public static final String BEAN_INTENT_EXTRA = "BEAN_INTENT_EXTRA";
	public static final String URL_INTENT_EXTRA = "URL_INTENT_EXTRA";
	public static final String SUCCESS_MESSAGE_INTENT_EXTRA = "SUCCESS_MESSAGE_INTENT_EXTRA";
	public static final String SILENT_MODE_INTENT_EXTRA = "SILENT_MODE_INTENT_EXTRA";

	/**
	 * Made on the thread that creates the service, so toasts from the worker thread are posted there.
	 */
	private Handler handler = new Handler();
	private boolean silent;

	public PostToServerService() {
		super("PostToServerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		silent = intent.getBooleanExtra(SILENT_MODE_INTENT_EXTRA, false);
		if (!HttpUtils.isNetworkAvailable()) {
			makeToast(getResources().getString(R.string.updateService_error_noConnection));
			return;
		}

		Serializable bean = intent.getSerializableExtra(BEAN_INTENT_EXTRA);
		String url = intent.getStringExtra(URL_INTENT_EXTRA);
		HttpResponse response;
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(HttpUtils.convertBeanFieldsToHttpParams(bean), "UTF-8"));
			response = HttpUtils.createHttpClient().execute(post);
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "IOException happened.", e);
			makeToast(getResources().getString(R.string.updateService_error_serverNotRespond));
			return;
		} catch (RuntimeException e) {
			Log.e(getClass().getSimpleName(), "Unknown RuntimeException happened.", e);
			makeToast(getResources().getString(R.string.updateService_error_unknown));
			return;
		}

		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			Log.e(getClass().getSimpleName(), String.format("Inacceptable status code: %d", statusCode));
			makeToast(getResources().getString(R.string.updateService_error_wrongStatusResponse, statusCode));
			return;
		}

		String successMessage = intent.getStringExtra(SUCCESS_MESSAGE_INTENT_EXTRA);
		if (successMessage != null) {
			makeToast(successMessage);
		}
	}

	private void makeToast(final String msg) {
		if (silent) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(PostToServerService.this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
