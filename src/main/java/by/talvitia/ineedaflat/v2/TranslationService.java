/*
 * Translates one stored product's title and description into the device language on a background
 * worker and writes the result back to the product provider. onHandleIntent reads the product row
 * by the id extra, parses its json column into a Product, and calls translate once for each field.
 * translate posts the text to the translation server and returns the result or null. Failure paths
 * show a toast through makeToast and call sendCompleteToCaller, which fires the caller's
 * PendingIntent if one was passed. On success the row gets isTranslated set to 1 and
 * translatedJson holding both translated fields.
 */
package by.talvitia.ineedaflat.v2;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import by.talvitia.ineedaflat.AppServerConsts;
import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.utils.HttpUtils;
import by.talvitia.ineedaflat.v2.entity.Product;
import by.talvitia.ineedaflat.v2.entity.TranslateRequest;
import by.talvitia.ineedaflat.v2.entity.TranslateResponse;
import by.talvitia.ineedaflat.v2.entity.TranslatedAttributes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class TranslationService extends IntentService {

  /**
   * Intent extra carrying the long id of the product to translate.
   */
  public static final String INTENT_PRODUCT_ID = "productId";
  /**
   * Result code that sendCompleteToCaller passes to the caller's PendingIntent.
   */
  public static final int STATUS_FINISH = 3;
  // BEGIN of static properties --------------------------------------------------------------------
  private static final Gson DESERIALIZER = new GsonBuilder().create();
  /**
   * Intent extra holding an optional PendingIntent that the service fires to tell its caller it
   * has finished.
   */
  public static final String INTENT_PENDING_RESULT = "INTENT_PENDING_RESULT";
  // END of static properties ----------------------------------------------------------------------
  // BEGIN of other properties ---------------------------------------------------------------------
  private Handler handler = new Handler();
  // END of other properties -----------------------------------------------------------------------

  public TranslationService() {
    // The name is used for the IntentService worker thread.
    super(TranslationService.class.getSimpleName());
  }

  // BEGIN of lifecycle methods --------------------------------------------------------------------
  @Override
  protected void onHandleIntent(Intent intent) {
    Log.i(getClass().getSimpleName(), String.format("onHandleIntent"));

    // Without a network the request ends at once, but the caller is still notified so it stops
    // waiting.
    if (!HttpUtils.isNetworkAvailable()) {
      makeToast(getResources().getString(R.string.updateService_error_noConnection));

      Log.i(getClass().getSimpleName(), String.format("Update skipped due to network status"));
      sendCompleteToCaller(intent);
      return;
    }

    Uri contentUri = ProductContentProvider.CONTENT_URI;
    // With no extra, the id is 0 and the query looks up productId 0.
    long productId = intent.getLongExtra(INTENT_PRODUCT_ID, 0L);

    ContentResolver resolver = getContentResolver();
    String[] where = {String.valueOf(productId)};

    // Matches the productId column with a bound argument; if no row is found, an unknown-error
    // toast is shown and the method returns early.
    Cursor productsCursor = resolver.query(contentUri, null, "productId = ?", where, null);
    if (!productsCursor.moveToFirst()) {
      productsCursor.close();
      makeToast(getResources().getString(R.string.updateService_error_unknown));
      sendCompleteToCaller(intent);
      return;
    }
    // The product is stored whole as JSON; only the json column is read, and the cursor is closed
    // before parsing.
    int jsonColumn = productsCursor.getColumnIndex("json");
    String json = productsCursor.getString(jsonColumn);
    productsCursor.close();
    Product product = DESERIALIZER.fromJson(json, Product.class);
    // Each field is cast to String from the attributes map; a missing or empty value makes
    // translate show a toast, notify the caller and return null.
    String description = translate(intent, (String) product.getAttributes().get("description"));
    String title = translate(intent, (String) product.getAttributes().get("title"));

    // If either translation failed, the caller was already notified inside translate, so nothing
    // more is done and the row stays unchanged.
    if (description == null || title == null) {
      return;
    }
    TranslatedAttributes translatedAttributes = new TranslatedAttributes();
    translatedAttributes.setDescription(description);
    translatedAttributes.setTitle(title);

    ContentValues updatedValues = new ContentValues();
    // Only isTranslated and translatedJson change; the original json column is kept.
    updatedValues.put("isTranslated", 1);
    updatedValues.put("translatedJson", DESERIALIZER.toJson(translatedAttributes));

    resolver.update(contentUri, updatedValues, "productId = ?", where);

    makeToast(getResources().getString(R.string.translate_translated));
  }

  /**
   * Sends one text to the translation server and returns the translated string, or null after a
   * toast and a caller notification on any failure. The target is the default locale's language
   * code, e.g. "ru" for a Russian locale.
   */
  private String translate(Intent intent, String text) {
    if (text == null || text.length() == 0) {
      makeToast(getResources().getString(R.string.updateService_error_unknown));
      sendCompleteToCaller(intent);
      return null;
    }

    HttpResponse httpResponse = null;
    try {
      TranslateRequest translateRequest = new TranslateRequest();
      translateRequest.setText(text);
      translateRequest.setTo(Locale.getDefault().getLanguage());
      HttpPost httpPost = new HttpPost(AppServerConsts.TRANSLATE_SERVICE_URL);
      httpPost.setHeader("Content-Type", "application/json");
      httpPost.setEntity(new StringEntity(DESERIALIZER.toJson(translateRequest), "UTF-8"));
      // Request and network errors are split: protocol and runtime errors show an unknown-error
      // toast, and other I/O errors show that the server did not respond.
      httpResponse = HttpUtils.createHttpClient().execute(httpPost);

    } catch (ClientProtocolException e) {
      Log.e(getClass().getSimpleName(), String.format("ClientProtocolException happened."), e);
      makeToast(getResources().getString(R.string.updateService_error_unknown));

      sendCompleteToCaller(intent);
      return null;
    } catch (IOException e) {
      Log.e(getClass().getSimpleName(), String.format("IOException happened."), e);
      makeToast(getResources().getString(R.string.updateService_error_serverNotRespond));

      sendCompleteToCaller(intent);
      return null;
    } catch (RuntimeException e) {
      Log.e(getClass().getSimpleName(), String.format("Unknown RuntimeException happened."), e);
      makeToast(getResources().getString(R.string.updateService_error_unknown));

      sendCompleteToCaller(intent);
      return null;
    }

    // Any status other than 200 counts as failure; the code, e.g. 503, is passed into the toast's
    // format string.
    int statusCode = httpResponse.getStatusLine().getStatusCode();
    if (statusCode != HttpStatus.SC_OK) {
      Log.e(getClass().getSimpleName(), String.format("Inacceptable status code: %d", statusCode));
      makeToast(getResources().getString(R.string.updateService_error_wrongStatusResponse, statusCode));

      sendCompleteToCaller(intent);
      return null;
    }

    String body;
    try {
      // Any failure while reading the body, Errors included, is caught and treated as an unknown
      // error.
      body = HttpUtils.exctractStringFromHttpResponse(httpResponse);
    } catch (Throwable throwable) {
      Log.e(getClass().getSimpleName(),
            String.format("Exception happened on extracting json"), throwable);
      makeToast(getResources().getString(R.string.updateService_error_unknown));

      sendCompleteToCaller(intent);
      return null;
    }

    TranslateResponse translateResponse = null;
    try {
      // A body that Gson cannot map to TranslateResponse is handled the same way.
      translateResponse = DESERIALIZER.fromJson(body, TranslateResponse.class);
    } catch (Throwable throwable) {
      Log.e(getClass().getSimpleName(),
            String.format("Exception happened on parsing json"),
            throwable);
      makeToast(getResources().getString(R.string.updateService_error_unknown));

      sendCompleteToCaller(intent);
      return null;
    }

    // && binds tighter than ||, so this fails when the response is null or its error string is
    // non-empty; an error that is null or "" lets the result through.
    if (translateResponse == null || translateResponse.getError() != null && translateResponse.getError().length() > 0) {
      Log.e(getClass().getSimpleName(), String.format("Empty response has returned"));
      makeToast(getResources().getString(R.string.updateService_error_unknown));

      sendCompleteToCaller(intent);
      return null;
    }

    // The result may be null if the server omitted it; onHandleIntent then skips the update.
    return translateResponse.getResult();
  }
  // END of lifecycle methods ----------------------------------------------------------------------


  // BEGIN of business logic invoked by components -------------------------------------------------
  private void makeToast(final String msg) {
    // Toasts are shown from the main thread, so the message is posted to the handler instead of
    // being shown from the worker thread.
    handler.post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(TranslationService.this.getApplicationContext(), msg,
                       Toast.LENGTH_SHORT).show();
      }
    });
  }

  // BEGIN of support methods ----------------------------------------------------------------------
  protected void sendCompleteToCaller(Intent intent) {
    // The PendingIntent is optional; without it nothing is sent, and a cancelled one is only
    // logged.
    PendingIntent pendingResult = intent.getParcelableExtra(INTENT_PENDING_RESULT);
    if (pendingResult != null) {
      try {
        pendingResult.send(STATUS_FINISH);
      } catch (PendingIntent.CanceledException e) {
        Log.e(this.getClass().getSimpleName(), "PendingIntent was cancelled", e);
      }
    }
  }
  // END of support methods ------------------------------------------------------------------------
  // END of business logic invoked by components ---------------------------------------------------
}
