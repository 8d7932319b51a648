/*
 * Refreshes one section's products from the app server on the IntentService worker thread. It
 * builds a ProductRequest from the intent extras and the stored section preferences, sends it as
 * an HTTP GET, parses the JSON into a ProductResponse and reconciles the result with the rows in
 * ProductContentProvider. Reconciling first deletes unflagged rows older than the last returned
 * item. It then reads every stored row, sorts the returned ids into new and updated, writes each
 * returned product, and deletes stored ids the server no longer returned unless they are
 * bookmarked or blacklisted. Each return path shows a toast through the main-thread handler and
 * then fires the caller's PendingIntent.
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
import by.talvitia.ineedaflat.Registration;
import by.talvitia.ineedaflat.service.PushPagesOnServerService;
import by.talvitia.ineedaflat.utils.HttpUtils;
import by.talvitia.ineedaflat.v2.entity.PageRequest;
import by.talvitia.ineedaflat.v2.entity.Product;
import by.talvitia.ineedaflat.v2.entity.ProductRequest;
import by.talvitia.ineedaflat.v2.entity.ProductResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ProductUpdateService extends IntentService {
	
	public static final String INTENT_PENDING_RESULT = "INTENT_PENDING_RESULT";
	public static final String INTENT_ORDER_ID = "INTENT_ORDER_ID";	
	public static final String INTENT_GET_OLD = "INTENT_GET_OLD";
	public static final String INTENT_SECTION_TO_UPDATE = "INTENT_SECTION_TO_UPDATE";
	
	/**
	 * Result code sent to the caller's PendingIntent by sendCompleteToCaller, whether the update
	 * succeeded or failed.
	 */
	public static final int STATUS_FINISH = 2;
	
	/**
	 * One hour in milliseconds (60*60*1000 = 3,600,000). If a normal refresh starts within this
	 * time after a request for old products, its query is widened to start at the oldest stored
	 * date.
	 */
	private static final long LIVETIME_OF_LAST_REQUEST_FOR_OLD_PRODUCTS = 60*60*1000;
	
	/**
	 * Plain Gson that writes each product back to JSON for the json column; unlike the
	 * deserializer, it has no custom Date adapter.
	 */
	private final Gson serializer = new GsonBuilder().create();
	private final Gson deserializer;
	
	/**
	 * Created when the service object is constructed, which for a service happens on the main
	 * thread, so posted runnables run there and not on the onHandleIntent worker thread.
	 */
	private Handler handler = new Handler();

	public ProductUpdateService() {
		super("ProductUpdateService");		
		
		GsonBuilder builder = new GsonBuilder();
		// Only the reading side gets DateTimeDeserializer, so the Date fields of server responses
		// go through it.
		builder.registerTypeAdapter(Date.class, new DateTimeDeserializer());
		deserializer = builder.create();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Log.i(getClass().getSimpleName(),
				String.format("onHandleIntent"));
		
		//HTTP - CHECK NETWORK
		if(!HttpUtils.isNetworkAvailable()) {
			makeToast(getResources().getString(R.string.updateService_error_noConnection));
			Log.i(getClass().getSimpleName(),
					String.format("Update skipped due to network status"));
			// A skipped update still reports completion, so a caller waiting on the PendingIntent
			// gets its reply.
			sendCompleteToCaller(intent);
			return;
		}
		
		String sectionToUpdate = intent.getStringExtra(INTENT_SECTION_TO_UPDATE);
		Log.i(getClass().getSimpleName(),
				String.format("SectionToUpdate from Intent: '%s'", sectionToUpdate));
		
		//PARSE INTENT PARAMS
		boolean getOld = intent.getBooleanExtra(INTENT_GET_OLD, false);
		
		//HTTP - CONFIGURE REQUEST
		ProductRequest productRequest = new ProductRequest();
		productRequest.setQuery(CriteriaStorage.getCriteriaAsString(sectionToUpdate));
		// Integer.valueOf throws NumberFormatException when the extra is missing or not a decimal
		// number, so the section extra must be a numeric string.
		productRequest.setSectionId(Integer.valueOf(sectionToUpdate));
		productRequest.setRegionId(2);
		
		// Requesting old products pages backwards: only products created before the oldest
		// unflagged stored product are asked for. With no such product, the request has no date
		// bound.
		if(getOld) {			
			Long lastKnownInactiveDate = getOldestProductDate(sectionToUpdate);			
			if(lastKnownInactiveDate != null) {
				productRequest.setCreatedBefore(lastKnownInactiveDate); //Date of the oldest product
			}
		} else {
			long lastRequestDateForInactiveProducts = SectionSpecificPrefsStorage.getLong(
					SectionSpecificPrefsStorage.TIMESTAMP_OF_LAST_REQUEST_FOR_OLD_PRODUCTS, sectionToUpdate);
			long currentTime = System.currentTimeMillis();
			// Example: an old-products request stored at T and this refresh at T+20 min give
			// 1,200,000 < 3,600,000, so the request starts at the oldest stored date and has no
			// limit. The stored default of 0 makes the difference huge, so a section that was
			// never paged back keeps the plain request.
			if(currentTime - lastRequestDateForInactiveProducts < LIVETIME_OF_LAST_REQUEST_FOR_OLD_PRODUCTS) {
				Long lastKnownInactiveDate = getOldestProductDate(sectionToUpdate);
				if(lastKnownInactiveDate != null) {
					productRequest.setCreatedAfterOrExactlyAt(lastKnownInactiveDate); //Date of the oldest product
					productRequest.setLimit(null);
				}
			}
		}
		
		String iabOrderId = intent.getStringExtra(INTENT_ORDER_ID);		
		String gcmRegId = Registration.getInstance().getRegistrationId();
		boolean notificationsEnabled = SectionSpecificPrefsStorage.getBoolean(
				SectionSpecificPrefsStorage.NOTIFICATIONS_ENABLED, sectionToUpdate);
		
		productRequest.setIabOrderId(iabOrderId);
		productRequest.setGcmRegId(gcmRegId);
		productRequest.setNotificationsEnabled(notificationsEnabled);

		//HTTP - CONFIGURE REQUEST
		String url = AppServerConsts.APP_SERVER_URL
				+ AppServerConsts.PRODUCTS_URL_PATH
				+ HttpUtils.convertListOfParamsToUrlSuffix(HttpUtils.convertBeanFieldsToHttpParams(productRequest));
		// Every request field travels as a query parameter of a GET; HttpUtils turns the bean's
		// fields into the URL suffix.
		HttpGet request = new HttpGet(url);
		
		//HTTP - EXECUTE REQUEST
		HttpClient httpClient = HttpUtils.createHttpClient();
		HttpResponse response = null;
		
		try {
			response = httpClient.execute(request);
		} catch (ClientProtocolException e) {
			Log.e(getClass().getSimpleName(),
					String.format("ClientProtocolException happened."), e);
			makeToast(getResources().getString(R.string.updateService_error_unknown));
			sendCompleteToCaller(intent);
			return;
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(),
					String.format("IOException happened."), e);
			makeToast(getResources().getString(R.string.updateService_error_serverNotRespond));
			sendCompleteToCaller(intent);
			return;
		} catch (RuntimeException e) {
			Log.e(getClass().getSimpleName(),
					String.format("Unknown RuntimeException happened."), e);
			makeToast(getResources().getString(R.string.updateService_error_unknown));
			sendCompleteToCaller(intent);
			return;
		}	
		
		//HTTP - CHECK STATUS CODE
		int statusCode = response.getStatusLine().getStatusCode();
		// Any status other than 200 is treated as an error, and the code is formatted into the
		// toast text.
		if(statusCode != HttpStatus.SC_OK) {
			Log.e(getClass().getSimpleName(),
					String.format("Inacceptable status code: %d", statusCode));
			makeToast(getResources().getString(R.string.updateService_error_wrongStatusResponse, statusCode));
			sendCompleteToCaller(intent);
			return;
		}
		
		//HTTP - EXTRACT JSON
		String json;
		try {
			json = HttpUtils.exctractStringFromHttpResponse(response);
			
		} catch (Throwable e) {
			Log.e(getClass().getSimpleName(),
					String.format("Exception happened on extracting json", e));
			makeToast(getResources().getString(R.string.updateService_error_unknown));
			sendCompleteToCaller(intent);
			return;
		}

		//DESERIALIZE JSON
		ProductResponse productResponse;
		try {
			productResponse = deserializer.fromJson(json, ProductResponse.class);
		} catch (Throwable e) {
			Log.e(getClass().getSimpleName(),
					String.format("Exception happened on parsing json", e));
			makeToast(getResources().getString(R.string.updateService_error_unknown));
			sendCompleteToCaller(intent);
			return;
		}
		
		//CHECK IF RESPONSE IS EMPTY
		if(productResponse == null) {
			Log.e(getClass().getSimpleName(),
					String.format("Empty response has returned"));
			makeToast(getResources().getString(R.string.updateService_error_unknown));
			sendCompleteToCaller(intent);
			return;
		}
		
		
		//SAVE RELATED FIELDS
		SectionSpecificPrefsStorage.putInt(SectionSpecificPrefsStorage.HIDDEN_PRODUCTS_COUNT, sectionToUpdate,productResponse.getHiddenProductsCount());
				// These server values overwrite the section preferences on each successful
				// response, including the notifications flag that was read for the request above.
				SectionSpecificPrefsStorage.putInt(SectionSpecificPrefsStorage.HIDDEN_PRODUCTS_TIMEOUT, sectionToUpdate,productResponse.getHiddenProductsTimeout());
				SectionSpecificPrefsStorage.putBoolean(SectionSpecificPrefsStorage.NOTIFICATIONS_ENABLED, sectionToUpdate, productResponse.isNotificationsEnabled());
				SectionSpecificPrefsStorage.putBoolean(SectionSpecificPrefsStorage.ALLOW_FREE_PREMIUM, sectionToUpdate, productResponse.isAllowFreePremium());
		
				String actualPremiumVersionSku = productResponse.getCurrentPremiumVersionSku();
		// The SKU preferences keep their previous value when the server sends none or an empty
		// one.
		if(actualPremiumVersionSku != null && !actualPremiumVersionSku.isEmpty()) {
			SectionSpecificPrefsStorage.putString(SectionSpecificPrefsStorage.CURRENT_SUBSCRIBTION_SKU, sectionToUpdate, actualPremiumVersionSku);
		}
		
				List<String> oldPremiumVersionSkus = productResponse.getLegacyPremiumVersionSkus();
		if(oldPremiumVersionSkus != null && !oldPremiumVersionSkus.isEmpty()) {
			SectionSpecificPrefsStorage.putStringList(SectionSpecificPrefsStorage.LEGACY_SUBSCRIBTION_SKUS, sectionToUpdate, oldPremiumVersionSkus);
		}
		
		//GET IMPORTANT FIELDS
		List<Product> newProducts = productResponse.getItems();
		// Relies on the response carrying an items list, which may be empty; size() is called on
		// it directly.
		Log.i(getClass().getSimpleName(),
				String.format("Products loaded from server: '%s'", newProducts.size()));
		
		//IF THERE ARE NEW PRODUCTS - CLEAN EVERYTHING OLDER THEN THEM EXCEPT ONES THAT HAVE SUCH FLAGS
		if(newProducts.size() > 0) {
			// The last item's posted date is the cutoff. Stored unflagged rows dated before it are
			// deleted before reconciliation, so they never reach the deleted count.
			Product theOldestNewProduct = newProducts.get(newProducts.size() - 1);
			removeAllProductsOlderThan(sectionToUpdate, theOldestNewProduct.getPosted());
		}
		
		//TRY TO FIND PRODUCT WHICH WERE DELETED
		List<Long> productIdsNew = new ArrayList<Long>();
		List<Long> productIdsUpdated = new ArrayList<Long>();
		// Starts as every stored id for the section. The loop removes each id the response
		// contains, leaving the ones the server no longer returned.
		List<Long> productIdsDeleted = new ArrayList<Long>();
		
		Map<Long, Date> productIdsToUpdateDates = new HashMap<Long, Date>();
		Map<Long, Boolean> productIdsToBookmarked = new HashMap<Long, Boolean>();
		Map<Long, Boolean> productIdsToBlacklisted = new HashMap<Long, Boolean>();
		
		// Runs after the old-row cleanup, so rows just deleted are not read back here.
		fillInfoAboutAllStoredProducts(sectionToUpdate, productIdsDeleted, productIdsToUpdateDates, productIdsToBookmarked, productIdsToBlacklisted);
		for(Product product : newProducts) {
			Long id = product.getId().longValue();
			Date updated = product.getUpdated();
			
			boolean isNew = false;
			boolean isUpdated = false; 
			if(!productIdsDeleted.contains(id)) {
				isNew = true;
				productIdsNew.add(id);
			} else {
				// A returned product counts as updated only when its update date differs from the
				// stored one. Equal dates still rewrite the row but set neither flag.
				isUpdated = !productIdsToUpdateDates.get(id).equals(updated);
				if(isUpdated) {
					productIdsUpdated.add(id);
				}
				// id is a Long, so this calls remove(Object) and drops that value, not the element
				// at an index.
				productIdsDeleted.remove(id);
			}
			
			saveProduct(product, isNew, isUpdated);				
		}
		
		//if were receiving old products - then items weren't be deleted
		if(getOld) {			
			// A page of old products covers only part of the list, so a stored id missing from it
			// is not deleted. Null also keeps the deleted count out of the toast.
			productIdsDeleted = null;
		} else {		
			Iterator<Long> iter = productIdsDeleted.iterator();
			while(iter.hasNext()) {
				Long idDeleted = iter.next();
				// Both maps hold every id in this list, because all were filled from the same
				// cursor rows, so unboxing finds a value.
				boolean isBookmarked = productIdsToBookmarked.get(idDeleted);
				boolean isBlacklisted = productIdsToBlacklisted.get(idDeleted);
				if(isBookmarked || isBlacklisted) {
					iter.remove();
				}
			}	
			// Bookmarked rows are filtered out above and also by the delete's isBookmarked = 0
			// test; blacklisted rows are filtered out only above.
			removeProductsBecomeInactive(sectionToUpdate, productIdsDeleted);
		}
		
		//STORE TIMETSAMP
		if(getOld) {
			// This timestamp starts the one-hour window checked at the start of a normal refresh.
			SectionSpecificPrefsStorage.putLong(SectionSpecificPrefsStorage.TIMESTAMP_OF_LAST_REQUEST_FOR_OLD_PRODUCTS, sectionToUpdate,
					System.currentTimeMillis());
		}
		
		//CREATE TOAST MESSAGE
		StringBuilder message = new StringBuilder();
		
		// Example: 3 new, 0 updated and 2 gone give two lines joined by a newline. With no
		// changes, a single no-old or no-new message is shown instead.
		if(productIdsNew.size() > 0) {
			message.append(getResources().getString(R.string.updateService_success_new_toast, productIdsNew.size()));
		}
		
		if(productIdsUpdated.size() > 0) {
			if(message.length() > 0) {
				message.append("\n");
			}
			message.append(getResources().getString(R.string.updateService_success_updated_toast, productIdsUpdated.size()));
		}
		
		if(productIdsDeleted != null && productIdsDeleted.size() > 0) {
			if(message.length() > 0) {
				message.append("\n");
			}
			message.append(getResources().getString(R.string.updateService_success_deleted_toast, productIdsDeleted.size()));
		}
		
		if(message.length() == 0) {//Successful operation, but there is no changes happened
			if(getOld) {
				message.append(getResources().getString(R.string.updateService_success_noOld));
			} else {
				message.append(getResources().getString(R.string.updateService_success_noNew));
			}
		}
		
		makeToast(message.toString());
		
		// Each page the server returns gets its own start of PushPagesOnServerService, with its
		// URL and encoding as extras.
		List<PageRequest> urlsToSend = productResponse.getUrlsToPushOnServer();
		if(urlsToSend != null) {			
			for(PageRequest page : urlsToSend) {
				Intent pushServiceIntent = new Intent(this, PushPagesOnServerService.class);
				pushServiceIntent.putExtra("URL_INTENT_EXTRA", page.getUrl());
				pushServiceIntent.putExtra("ENCODING_INTENT_EXTRA", page.getEnconding());
				startService(pushServiceIntent);				
			}
		}
		
		// Success also ends with a reply to the caller, like the error paths.
		sendCompleteToCaller(intent);
	}
	
	/**
	 * Without a PendingIntent extra, no reply is sent; a cancelled PendingIntent is only logged.
	 */
	protected void sendCompleteToCaller(Intent intent) {
		PendingIntent reply = intent.getParcelableExtra(INTENT_PENDING_RESULT);
		if(reply != null) {
			try {
				reply.send(STATUS_FINISH);
			} catch (PendingIntent.CanceledException e) {
				Log.e(getClass().getSimpleName(), "PendingIntent was cancelled", e);
			}
		}
	}

	private void removeAllProductsOlderThan(String sectionId, Date date) {
		ContentResolver contentResolver = getContentResolver();
		
		// Deletes only rows dated strictly before the cutoff, in epoch milliseconds, with both
		// flags 0. The section id is appended to the provider URI to pick the section.
		String where = "date < ? AND isBookmarked = ? AND isBlacklisted = ?";
		String[] params = new String[] {String.valueOf(date.getTime()), String.valueOf(0), String.valueOf(0)};
		Uri uri = Uri.withAppendedPath(ProductContentProvider.CONTENT_URI, sectionId);
		int deleted =  contentResolver.delete(uri, where, params);
		
		Log.i(getClass().getSimpleName(),
				String.format("Deleted old products: %d'", deleted));
	}
	
	/**
	 * Sends one delete per id; the where clause still keeps a row that is bookmarked even if its
	 * id was passed.
	 */
	private void removeProductsBecomeInactive(String sectionId, List<Long> idsDeleted) {
		ContentResolver contentResolver = getContentResolver();
		
		String where = "productId = ? AND isBookmarked = ?";
		Uri uri = Uri.withAppendedPath(ProductContentProvider.CONTENT_URI, sectionId);
		for(Long id : idsDeleted) {
			String[] params = new String[]{String.valueOf(id), String.valueOf(0)};
			contentResolver.delete(uri, where, params);
			Log.i(getClass().getSimpleName(),
					String.format("Deleted product become inactive: %d'", id));
		}
	}
	
	/**
	 * Fills the caller's collections from one query over the section's rows. Columns are read by
	 * position in the projection order, and a flag counts as true when it is above 0.
	 */
	private void fillInfoAboutAllStoredProducts(String sectionToUpdate, List<Long> productIds, Map<Long, Date> idsToUpdateDate, Map<Long, Boolean> idsToBookmark,
			 Map<Long, Boolean> idsToBlacklist) {
		ContentResolver contentResolver = getContentResolver();
		Cursor curByType = contentResolver.query(Uri.withAppendedPath(ProductContentProvider.CONTENT_URI, sectionToUpdate), new String[] {"productId", "updateDate", "isBookmarked", "isBlacklisted"}, null, null, null);
		while(curByType.moveToNext()) {	
				productIds.add(curByType.getLong(0));
				idsToUpdateDate.put(curByType.getLong(0), new Date(curByType.getLong(1)));
				idsToBookmark.put(curByType.getLong(0), Boolean.valueOf(curByType.getLong(2) > 0));
				idsToBlacklist.put(curByType.getLong(0), Boolean.valueOf(curByType.getLong(3) > 0));
		}
		curByType.close();
	}
	
	/**
	 * Returns the smallest posted date, in milliseconds, among the section's unflagged rows, or
	 * null.
	 */
	private Long getOldestProductDate(String sectionToUpdate) {
		Long lastKnownInactiveDate = null;
		//SEARCH FILTER
		ContentResolver contentResolver = getContentResolver();
		String[] params = new String[]{String.valueOf(0), String.valueOf(0)};
		Cursor cursor = contentResolver.query(Uri.withAppendedPath(ProductContentProvider.CONTENT_URI, sectionToUpdate),
						new String[] {"MIN(date)"},
						"isBookmarked = ? AND isBlacklisted = ?", params, null);
		
		if(cursor.moveToFirst()) {			
			lastKnownInactiveDate = Long.valueOf(cursor.getLong(0));
			if(lastKnownInactiveDate <= 0) { //Invalid timestamp
				lastKnownInactiveDate = null;
			}
		}
		cursor.close();
		
		return lastKnownInactiveDate;
	}
	
	/**
	 * Writes one product, matched by productId over the provider URI without a section. isNew and
	 * isUpdated are put only when true, so this method never clears them on a later save.
	 */
	private void saveProduct(Product product, boolean isNew, boolean isUpdated) {
		//WRITE TO DATABASE
		ContentValues values = new ContentValues();
		values.put("productId", product.getId().longValue());
		values.put("date", product.getPosted().getTime());
		values.put("updateDate", product.getUpdated().getTime());
		values.put("sectionId", product.getSectionId());
		
		if(isNew) {
			long loadedDate = System.currentTimeMillis();
			values.put("loadedDate", loadedDate);
			values.put("isNew", isNew);
		}
		
		if(isUpdated) {
			// Resets isTranslated to 0 for a changed product.
			values.put("isTranslated", 0);
			values.put("isUpdated", isUpdated);
		}
		
		values.put("json", serializer.toJson(product));
		
		ContentResolver contentResolver = getContentResolver();
		String whereClause = "productId = ?";
		String[] whereParam = new String[]{String.valueOf(product.getId().longValue())};
		Cursor curByType = contentResolver.query(ProductContentProvider.CONTENT_URI, null, whereClause, whereParam, null);
		//There is no such product yet
		if(curByType.getCount() == 0) {
			// The flags start false only on insert. An update leaves the stored bookmark and
			// blacklist values as they are, because values carries neither.
			values.put("isBookmarked", false);
			values.put("isBlacklisted", false);
				
			contentResolver.insert(ProductContentProvider.CONTENT_URI, values);
		} else {
			contentResolver.update(ProductContentProvider.CONTENT_URI, values, "productId = ?", new String[]{String.valueOf(product.getId().longValue())});
		}
		curByType.close();
	}
	
	private void makeToast(final String msg) {
		// Toasts are shown from the main thread, so the message is posted to the handler and the
		// worker thread goes on without waiting.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(ProductUpdateService.this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();				
			}
		});		
	}

}
