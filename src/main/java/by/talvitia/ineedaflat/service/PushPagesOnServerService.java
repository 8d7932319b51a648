package by.talvitia.ineedaflat.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import by.talvitia.ineedaflat.AppServerConsts;
import by.talvitia.ineedaflat.utils.HttpUtils;

import java.io.IOException;
import java.io.Serializable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * Downloads a page the server asked for, in the given encoding, and posts its address and content
 * to the app server. Runs quietly: failures are only logged.
 */
public class PushPagesOnServerService extends IntentService {

	public static final String URL_INTENT_EXTRA = "URL_INTENT_EXTRA";
	public static final String ENCODING_INTENT_EXTRA = "ENCODING_INTENT_EXTRA";

	public PushPagesOnServerService() {
		super("PushPagesOnServerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra(URL_INTENT_EXTRA);
		String encoding = intent.getStringExtra(ENCODING_INTENT_EXTRA);
		try {
			HttpClient httpClient = HttpUtils.createHttpClient();
			String content = HttpUtils.exctractStringFromHttpResponse(httpClient.execute(new HttpGet(url)), encoding);

			HttpPost post = new HttpPost(AppServerConsts.APP_SERVER_URL + AppServerConsts.PUSH_PAGE_URL_PATH);
			post.setEntity(new UrlEncodedFormEntity(HttpUtils.convertBeanFieldsToHttpParams(new PushedPage(url, content)), "UTF-8"));
			HttpResponse response = httpClient.execute(post);
			Log.i(getClass().getSimpleName(), "Page " + url + " pushed: " + response.getStatusLine().getStatusCode());
		} catch (IOException | RuntimeException e) {
			Log.e(getClass().getSimpleName(), "Could not push page " + url, e);
		}
	}

	/**
	 * The fields posted to the server, which HttpUtils turns into parameters with the app version.
	 */
	private static class PushedPage implements Serializable {
		private final String url;
		private final String content;

		PushedPage(String url, String content) {
			this.url = url;
			this.content = content;
		}
	}
}
