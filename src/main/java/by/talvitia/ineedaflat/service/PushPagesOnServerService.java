package by.talvitia.ineedaflat.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import by.talvitia.ineedaflat.AppServerConsts;
import by.talvitia.ineedaflat.FlatApplication;
import by.talvitia.ineedaflat.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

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

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("url", url));
			params.add(new BasicNameValuePair("content", content));
			params.add(new BasicNameValuePair("appVersion", String.valueOf(FlatApplication.getInstance().getAppVersionCode())));
			HttpPost post = new HttpPost(AppServerConsts.APP_SERVER_URL + AppServerConsts.PUSH_PAGE_URL_PATH);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(post);
			Log.i(getClass().getSimpleName(), "Page " + url + " pushed: " + response.getStatusLine().getStatusCode());
		} catch (IOException | RuntimeException e) {
			Log.e(getClass().getSimpleName(), "Could not push page " + url, e);
		}
	}
}
