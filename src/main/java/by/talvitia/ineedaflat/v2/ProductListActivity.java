/*
 * Shows one section's products in three action-bar tabs (list, map and bookmarked), each backed by
 * a fragment that the fragment manager finds by the tab's own tag string. Subclasses supply the
 * section id and the notification SKUs, and these reach the fragments, the update service, the
 * details screen and the per-section preferences. A product selection either replaces a details
 * fragment in a side placeholder, when the layout has one, or starts a separate details activity.
 * Update and old-product requests first pass a registration check and then start
 * ProductUpdateService with a pending result under request code 2; its return stops the list
 * refresh indicator and re-syncs the notifications menu item. A BillingHelper, built in onCreate,
 * decides premium mode, which controls whether notifications can be toggled, and its callbacks
 * schedule a delayed list refresh.
 */
package by.talvitia.ineedaflat.v2;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.Registration;
import by.talvitia.ineedaflat.slidingmenu.SlidingActivity;
import by.talvitia.ineedaflat.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides being a screen, the activity is the callback target for list selection, tab switching,
 * the buy dialog and the details fragment's premium-mode query.
 */
public abstract class ProductListActivity extends SlidingActivity implements
		ProductListFragment.ProductSelectionListener, ActionBar.TabListener,
		BuyNotificationsDialog.BuyNotificationsListener, ProductDetailsFragment.PremiumModeResolver {

	/**
	 * Uses the runtime class, so log lines carry the concrete subclass name rather than this
	 * abstract one.
	 */
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Section key used for fragment arguments, service extras, the content URI and the per-section
	 * preference entries.
	 */
	protected abstract String getSectionId();

	protected abstract String getDefaultNotificationSku();

	protected abstract List<String> getDefaultLegacyNotificationSkus();
	
	/**
	 * Once this default-preferences flag is true, the navigation drawer is no longer opened
	 * automatically on start.
	 */
	private static final String PROP_KEY_FIRST_LAUNCH_DONE = "PROP_KEY_FIRST_LAUNCH_DONE";
	
	/**
	 * Both the normal update and the old-products request use REQUEST_CODE_PRODUCTS_UPDATE, so
	 * either service run ends in the same onActivityResult branch.
	 */
	private final static int REQUEST_CODE_CRITERIA_EDIT = 1;
	private final static int REQUEST_CODE_PRODUCTS_UPDATE = 2;

	/**
	 * Each value is both a tab's tag and the fragment-manager tag of that tab's fragment, which
	 * lets the tab callbacks look a fragment up from the tab itself.
	 */
	private final static String FRAGMENT_TAG_LIST_TAB = "ListTab";
	private final static String FRAGMENT_TAG_MAP_TAB = "MapTab";
	private final static String FRAGMENT_TAG_BOOKMARKED_TAB = "BookmarkedTab";

	/**
	 * True when the activity is recreated from saved state and false on a fresh start.
	 */
	private boolean productUpdateOnLaunchDone = false;

	private ActionBar.Tab listTab, mapTab, bookmarkedTab;

	/**
	 * Notifications item cached from the options menu; it stays null until onCreateOptionsMenu
	 * runs, so updateActionbarNotificationsButtonStatus checks it first.
	 */
	private MenuItem notificationActionbarMenuItem;

	/**
	 * Created in onCreate; the update, premium and destroy paths below dereference it without a
	 * null check.
	 */
	private BillingHelper billingHelper;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// A non-null bundle means the activity is being recreated, for example after a
		// configuration change.
		if(savedInstanceState != null) {
			productUpdateOnLaunchDone = true;
		} else {
			productUpdateOnLaunchDone = false;
		}
		
		// Billing is set up before the layout and tabs are built, so the helper already exists by
		// the time any of its callbacks fire.
		initBillingClient();

		setContentView(R.layout.activity_product_list);

		initSlidingMenu();

		ActionBar actionBar = getActionBar();

		/** Creating first Tab. */
		listTab = actionBar.newTab();
		listTab.setText(R.string.list_tab_title);
		listTab.setTabListener(this);
		listTab.setTag(FRAGMENT_TAG_LIST_TAB);
		actionBar.addTab(listTab);

		/** Creating second Tab. */
		mapTab = actionBar.newTab();
		mapTab.setText(R.string.map_tab_title);
		mapTab.setTabListener(this);
		mapTab.setTag(FRAGMENT_TAG_MAP_TAB);
		actionBar.addTab(mapTab);

		/** Creating third Tab. */
		bookmarkedTab = actionBar.newTab();
		bookmarkedTab.setText(R.string.bookmarked_tab_title);
		bookmarkedTab.setTabListener(this);
		bookmarkedTab.setTag(FRAGMENT_TAG_BOOKMARKED_TAB);
		actionBar.addTab(bookmarkedTab);

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Two-pane mode is decided only by whether the inflated layout contains the details
		// placeholder.
		twoSide = findViewById(R.id.productDetailsPlaceHolder) != null;
		androidx.fragment.app.Fragment detailsFragment = getSupportFragmentManager().findFragmentByTag(
				"detailsFragment");
		// A details fragment restored from the previous instance is hidden when the new layout is
		// single-pane and shown when it is two-pane, so it matches the current layout.
		if (detailsFragment != null) {
			if (!twoSide) {
				androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.hide(detailsFragment);
				ft.commit();
			} else {
				androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.show(detailsFragment);
				ft.commit();
			}
		}
		
		openMenuIfFirstLaunch();
	}

    
	/**
	 * The flag is committed before the drawer opens, so leaving the app during the 1500 ms delay
	 * still counts the first launch as done; new Handler() binds to the calling thread's looper,
	 * which is the UI thread here.
	 */
	private void openMenuIfFirstLaunch() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if(!sharedPreferences.getBoolean(PROP_KEY_FIRST_LAUNCH_DONE, false)) {
        	SharedPreferences.Editor edit = sharedPreferences.edit();
        	edit.putBoolean(PROP_KEY_FIRST_LAUNCH_DONE, true);
        	edit.commit();

        	new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(findViewById(R.id.list_slidermenu));
				}
			}, 1500);
       	
        }
	}

	/**
	 * Any intent delivered to the already-running activity triggers a list refresh.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
		super.onNewIntent(intent);

		fireUpdatingFromTop();
	}

	/**
	 * Restores the selected tab by index, falling back to 0, which is the list tab because it was
	 * added first.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Set the action bar tab to the stored value
		getActionBar().setSelectedNavigationItem(
				savedInstanceState.getInt("tabState", 0));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Store the current state of the action tab
		outState.putInt("tabState", getActionBar()
				.getSelectedNavigationIndex());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_product_list, menu);

		// Fixed position: the first entry of the submenu under the second top-level item;
		// reordering the menu resource changes which item is cached here.
		notificationActionbarMenuItem = menu.getItem(1)
				.getSubMenu()
				.getItem(0);

		// Get checked state from preferences and update the notification menu
		updateActionbarNotificationsButtonStatus();
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.searchParams:
			Intent intent = new Intent(this, CriteriaActivity.class);
			intent.putExtra("INTENT_SECTION_TO_SETUP", getSectionId());
			startActivityForResult(intent, REQUEST_CODE_CRITERIA_EDIT);
			return true;
		case R.id.notificationsEnabled:

			// The item is checkable only in premium mode (see
			// updateActionbarNotificationsButtonStatus); in that case the toggle is stored per
			// section and a refresh follows, otherwise the buy dialog is offered instead.
			if (item.isCheckable()) {
				boolean newState = !item.isChecked();
				SectionSpecificPrefsStorage.putBoolean(
						"PROP_NOTIFICATIONS_ENABLED",
						getSectionId(), newState);
				item.setChecked(newState);

				fireUpdatingFromTop();
			} else {
				showBuyNotificationsDialog(R.string.dialog_buyNotifications_reason_notifications);
			}

			return true;
		// Clearing resets the old-products timestamp, then deletes every non-bookmarked product of
		// the section.
		case R.id.clearData:
			resetLastGettingOfOldFlats();

			removeAll();
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// The result code is ignored, so returning from the criteria screen in any way resets the
		// old-products timestamp and refreshes the list.
		case REQUEST_CODE_CRITERIA_EDIT:
			resetLastGettingOfOldFlats();

			fireUpdatingFromTop();
			break;

		// The update service has answered through the pending result, so the spinner is stopped
		// and premium state may have changed the notifications item.
		case REQUEST_CODE_PRODUCTS_UPDATE:
			hideSpinningWhell();
			updateActionbarNotificationsButtonStatus();
			break;
		}
	}

	/**
	 * Set in onCreate; onSelected checks the placeholder view directly rather than reading this
	 * field.
	 */
	boolean twoSide = false;

	@Override
	public void onSelected(Long productId, List<Long> knownProductIds) {
		// A null id or -1 marks a product that is hidden from this user, so the buy dialog is
		// shown instead of details.
		if (productId == null || new Long(-1).equals(productId)) {
			showBuyNotificationsDialog(R.string.dialog_buyNotifications_reason_hiddenProduct);
		} else {
			Log.d(TAG, "Caught selection [id:" + productId + "]");

			if (findViewById(R.id.productDetailsPlaceHolder) != null) {
				Bundle arguments = new Bundle();
				arguments.putLong("INTENT_PRODUCT_ID", productId);
				
				ProductDetailsFragment detailsFragment = (ProductDetailsFragment) androidx.fragment.app.Fragment
						.instantiate(this, ProductDetailsFragment.class.getName(),
								arguments);
				androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.replace(R.id.productDetailsPlaceHolder, detailsFragment,
						"detailsFragment");
				ft.commit();
			} else {
				// In single-pane mode the details activity receives all known ids, the section and
				// the billing SKUs, because it runs outside this activity.
				Intent intent = new Intent(this,
						ProductDetailsActivity.class);
				intent.putExtra("INTENT_PRODUCT_ID", productId);
				intent.putExtra("INTENT_ALL_PRODUCT_IDS",
						ArrayUtils.fromLongList(knownProductIds));
				intent.putExtra("SECTION_ID", getSectionId());
				
				intent.putExtra("DEFAULT_SKU", getDefaultNotificationSku());
				// The List<String> is copied into an ArrayList<CharSequence> because that is the
				// type the intent extra method accepts.
				intent.putCharSequenceArrayListExtra("DEFAULT_LEGACY_SKUS", 
						new ArrayList<CharSequence>(getDefaultLegacyNotificationSkus()));
				
				startActivity(intent);
			}
		}
	}

	@Override
	public void onUpdateRequested() {
		fireProductsUpdate();
	}

	@Override
	public void onGettingOldRequested() {
		fireGettingOldProducts();
	}

	/**
	 * The service starts only after the registration check calls back; it gets a pending result
	 * that reports back under REQUEST_CODE_PRODUCTS_UPDATE, along with the section and the current
	 * order id.
	 */
	private void fireProductsUpdate() {
		Registration.getInstance().checkRegistrationFromUiThread(
				new Registration.CheckRegistrationCallback() {

					@Override
					public void onCheckingDone() {
						PendingIntent pendingResult = ProductListActivity.this
								.createPendingResult(
										REQUEST_CODE_PRODUCTS_UPDATE,
										new Intent(), 0);
						Intent serviceIntent = new Intent(
								ProductListActivity.this,
								ProductUpdateService.class);
						serviceIntent.putExtra(
								"INTENT_PENDING_RESULT", pendingResult);
						serviceIntent.putExtra(
								"INTENT_SECTION_TO_UPDATE",
								getSectionId());
						serviceIntent.putExtra("INTENT_ORDER_ID",
								billingHelper.getIabOrderId());
						startService(serviceIntent);
					}

				});
	}

	/**
	 * Same flow as fireProductsUpdate, with INTENT_GET_OLD set so the service fetches older
	 * products.
	 */
	private void fireGettingOldProducts() {
		Registration.getInstance().checkRegistrationFromUiThread(
				new Registration.CheckRegistrationCallback() {

					@Override
					public void onCheckingDone() {
						PendingIntent pendingResult = ProductListActivity.this
								.createPendingResult(
										REQUEST_CODE_PRODUCTS_UPDATE,
										new Intent(), 0);
						Intent serviceIntent = new Intent(
								ProductListActivity.this,
								ProductUpdateService.class);
						serviceIntent.putExtra("INTENT_GET_OLD", true);
						serviceIntent.putExtra(
								"INTENT_PENDING_RESULT", pendingResult);
						serviceIntent.putExtra(
								"INTENT_SECTION_TO_UPDATE",
								getSectionId());
						serviceIntent.putExtra("INTENT_ORDER_ID",
								billingHelper.getIabOrderId());
						startService(serviceIntent);
					}

				});
	}

	/**
	 * Delegates to the list fragment's setRefreshing; it does nothing while no fragment exists
	 * under the list tag, for example before the list tab has ever been shown.
	 */
	private void fireUpdatingFromTop() {
		ProductListFragment productListFragment = (ProductListFragment) getFragmentManager()
				.findFragmentByTag(FRAGMENT_TAG_LIST_TAB);

		if (productListFragment != null) {
			productListFragment.setRefreshing();
		}
	}

	private void hideSpinningWhell() {
		ProductListFragment productListFragment = (ProductListFragment) getFragmentManager()
				.findFragmentByTag(FRAGMENT_TAG_LIST_TAB);

		if (productListFragment != null) {
			productListFragment.setRefreshComplete();
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// nothing for reselected
	}

	/**
	 * Detaches the two fragments that are not selected and either attaches the chosen one or, on
	 * its first visit, creates it with the section id. Detached fragments keep their tags, so
	 * later selections find and reattach them instead of creating new ones.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		ProductListFragment productListFragment = (ProductListFragment) getFragmentManager()
				.findFragmentByTag((String) listTab.getTag());
		ProductMapFragment productMapFragment = (ProductMapFragment) getFragmentManager()
				.findFragmentByTag((String) mapTab.getTag());
		BookmarkedListFragment bookmarkedListFragment = (BookmarkedListFragment) getFragmentManager()
				.findFragmentByTag((String) bookmarkedTab.getTag());
		Log.d(TAG, "onTabSelected: productListFragment:"
				+ productListFragment + "; productMapFragment:"
				+ productMapFragment);

		if (tab == listTab) {
			if (productMapFragment != null && !productMapFragment.isDetached()) {
				Log.d(TAG, "ft.detach(productMapFragment)");
				ft.detach(productMapFragment);
			}
			if (bookmarkedListFragment != null && !bookmarkedListFragment.isDetached()) {
				Log.d(TAG, "ft.detach(bookmarkedListFragment)");
				ft.detach(bookmarkedListFragment);
			}
			// On the first visit the fragment is created with replace, which also puts its tag
			// into the manager for later lookups.
			if (productListFragment == null) {
				Bundle arguments = new Bundle();
				arguments.putString("ARG_SECTION_ID",
						getSectionId());
				productListFragment = (ProductListFragment) Fragment.instantiate(this, ProductListFragment.class.getName(),
						arguments);
				ft.replace(R.id.main_content, productListFragment, (String) listTab
						.getTag());
				Log.d(TAG, "ft.replace(R.id.main_content, productListFragment, (String) listTab.getTag());");
			} else {
				ft.attach(productListFragment);
				Log.d(TAG, "ft.attach(productListFragment);");
			}
			
		} else if (tab == mapTab) {
			if (productListFragment != null && !productListFragment.isDetached()) {
				ft.detach(productListFragment);
				Log.d(TAG, "ft.detach(productListFragment);");
			}
			if (bookmarkedListFragment != null && !bookmarkedListFragment.isDetached()) {
				Log.d(TAG, "ft.detach(bookmarkedListFragment)");
				ft.detach(bookmarkedListFragment);
			}

			if (productMapFragment == null) {
				Bundle arguments = new Bundle();
				arguments.putString("ARG_SECTION_ID",
						getSectionId());
				productMapFragment = (ProductMapFragment) Fragment.instantiate(this, ProductMapFragment.class.getName(), arguments);
				ft.replace(R.id.main_content, productMapFragment, (String) mapTab
						.getTag());
				Log.d(TAG, "ft.replace(R.id.main_content, productMapFragment, (String) mapTab.getTag());");
			} else {
				ft.attach(productMapFragment);
				Log.d(TAG, "ft.attach(productMapFragment);");
			}
			
		} else if (tab == bookmarkedTab) {
			if (productListFragment != null && !productListFragment.isDetached()) {
				ft.detach(productListFragment);
				Log.d(TAG, "ft.detach(productListFragment);");
			}

			if (productMapFragment != null && !productMapFragment.isDetached()) {
				Log.d(TAG, "ft.detach(productMapFragment)");
				ft.detach(productMapFragment);
			}

			if (bookmarkedListFragment == null) {
				Bundle arguments = new Bundle();
				arguments.putString("ARG_SECTION_ID",
						getSectionId());
				bookmarkedListFragment = (BookmarkedListFragment) Fragment.instantiate(this, BookmarkedListFragment.class.getName(), arguments);
				ft.replace(R.id.main_content, bookmarkedListFragment, (String) bookmarkedTab
						.getTag());
				Log.d(TAG, "ft.replace(R.id.main_content, bookmarkedListFragment, (String) bookmarkedTab.getTag());");
			} else {
				ft.attach(bookmarkedListFragment);
				Log.d(TAG, "ft.attach(bookmarkedListFragment);");
			}
			
			
		}
	}

	/**
	 * Only the list and map fragments are detached here; the bookmarked fragment is detached by
	 * the next tab's onTabSelected.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		ProductListFragment productListFragment = (ProductListFragment) getFragmentManager()
				.findFragmentByTag((String) listTab.getTag());
		ProductMapFragment productMapFragment = (ProductMapFragment) getFragmentManager()
				.findFragmentByTag((String) mapTab.getTag());
		Log.d(TAG, "onTabUnselected: productListFragment:"
				+ productListFragment + "; productMapFragment:"
				+ productMapFragment);

		if (tab == listTab && productListFragment != null) {
			ft.detach(productListFragment);
		} else if (tab == mapTab && productMapFragment != null) {
			ft.detach(productMapFragment);
		}

	}

	
	/**
	 * Builds the billing helper with four callbacks; all four schedule a delayed refresh, and the
	 * no-purchases case also turns notifications off.
	 */
	private void initBillingClient() {
		// Each billing event schedules a delayed refresh of the product list
		Runnable onPurchaseRequestedWaitingResultRunnable = new Runnable() {
			@Override
			public void run() {
				fireUpdatingFromTopWithDelay();
			}
		};

		Runnable onPurchaseRequestedNoResultRunnable = new Runnable() {
			@Override
			public void run() {
				fireUpdatingFromTopWithDelay();
			}
		};

		// When none of the expected purchases are owned, the stored notifications flag is cleared
		// unless premium mode is active, and the menu item is re-synced.
		Runnable onUserHasNoneOfExpectedPurchasesRunnable = new Runnable() {
			@Override
			public void run() {
				fireUpdatingFromTopWithDelay();
				disableNotificationsInPreferencesIfNotBought();
				updateActionbarNotificationsButtonStatus();
			}
		};

		Runnable onBillingClientClientConectedRunnable = new Runnable() {
			@Override
			public void run() {
				fireUpdatingFromTopWithDelay();
			}
		};
		
		
		billingHelper = new BillingHelper(
				this, 
				getSectionId(),
				getDefaultNotificationSku(), 
				getDefaultLegacyNotificationSkus(), 
				onPurchaseRequestedWaitingResultRunnable, 
				onPurchaseRequestedNoResultRunnable, 
				onUserHasNoneOfExpectedPurchasesRunnable, 
				onBillingClientClientConectedRunnable
				);
		
		billingHelper.initBillingClient();
	}

	/**
	 * Posts onto the main looper so the fragment work runs on the UI thread whatever thread the
	 * billing callback uses, after a 1000 ms delay.
	 */
	private void fireUpdatingFromTopWithDelay() {
		Handler softDelayHandler = new Handler(Looper.getMainLooper());
		softDelayHandler.postDelayed(new Runnable() {
			public void run() {
				Log.i(TAG, "Delay before products update on first launch finished. Going to update...");
				fireUpdatingFromTop();
			}
		}, 1000);
	}

	/**
	 * The dialog, which receives the reason string resource as an argument, is shown only for a
	 * registered device; otherwise a toast with the registration error is shown.
	 */
	private void showBuyNotificationsDialog(int reasonTextResId) {
		if (Registration.getInstance().isRegistred()) {
			BuyNotificationsDialog dialog = new BuyNotificationsDialog();

			Bundle arguments = new Bundle();
			arguments.putInt("REASON_TEXT_ARG",
					reasonTextResId);
			dialog.setArguments(arguments);

			dialog.show(getSupportFragmentManager(),
					"BuyNotificationsDialog");
		} else {
			Toast.makeText(this,
					R.string.gcmRegistration_error_buy,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onGooglePlayPaymentChoosed() {
		// Start the purchase flow
		billingHelper.onGooglePlayPaymentChoosed();
	}

	@Override
	public boolean isPremiumModeActive() {
		return billingHelper.isPremiumModeActive();
	}

	/**
	 * The billing helper is disposed before super.onDestroy, while the activity is still valid.
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy: Destroying activity");
		billingHelper.disposeIabHelper();

		super.onDestroy();
	}

	/**
	 * Deletes rows under the section's content URI where isBookmarked equals 0, so bookmarked
	 * products survive.
	 */
	private void removeAll() {
		String sectionId = getSectionId();
		ContentResolver contentResolver = getContentResolver();
		String where = "isBookmarked = ?";
		String[] selectionArgs = { String.valueOf(0) };
		contentResolver.delete(Uri.withAppendedPath(ProductContentProvider.CONTENT_URI, sectionId),
				where, selectionArgs);
	}
	
	/**
	 * A stored timestamp of 0 marks old products as never requested for this section.
	 */
	protected void resetLastGettingOfOldFlats() {
		SectionSpecificPrefsStorage.putLong("TIMESTAMP_OF_LAST_REQUEST_FOR_OLD_PRODUCTS", getSectionId(), 0L);
	}

	/**
	 * Leaves the flag untouched when premium is active; otherwise it forces notifications off for
	 * this section.
	 */
	private void disableNotificationsInPreferencesIfNotBought() {
		if (!billingHelper.isPremiumModeActive()) {
			SectionSpecificPrefsStorage.putBoolean("PROP_NOTIFICATIONS_ENABLED", getSectionId(), 
					false);
		}
	}

	/**
	 * Checkability follows premium mode and the checked state follows the stored per-section flag;
	 * onMenuItemSelected uses that checkability to choose between toggling and offering the buy
	 * dialog.
	 */
	private void updateActionbarNotificationsButtonStatus() {
		// Get checked state from preferences and update the notification menu
		if (notificationActionbarMenuItem != null) {

			notificationActionbarMenuItem.setCheckable(billingHelper.isPremiumModeActive());
			boolean notificationsEnabledState = SectionSpecificPrefsStorage.getBoolean("PROP_NOTIFICATIONS_ENABLED", getSectionId());
					 
			notificationActionbarMenuItem
					.setChecked(notificationsEnabledState);
		}
	}
}
