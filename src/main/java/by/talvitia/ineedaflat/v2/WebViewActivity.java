/*
 * Shows a web page in a WebView, taking the address from the URL extra and an optional action-bar
 * title from the TITLE extra.
 */
package by.talvitia.ineedaflat.v2;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import by.talvitia.ineedaflat.R;

public class WebViewActivity extends Activity {

  public static final String TITLE = "TITLE";
  public static final String URL = "URL";

  private WebView webView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_webview);

    webView = (WebView) findViewById(R.id.webView);
    // A plain WebViewClient keeps followed links inside this WebView instead of handing them to a
    // browser.
    webView.setWebViewClient(new WebViewClient());

    ActionBar actionBar = getActionBar();
    String title = getIntent().getStringExtra(TITLE);
    if (title != null) {
      actionBar.setTitle(title);
    }

    String url = getIntent().getStringExtra(URL);
    webView.loadUrl(url);
  }
}
