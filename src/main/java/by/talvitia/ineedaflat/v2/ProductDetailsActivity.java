/*
 * Shows product details as swipeable pages, one per id in the array passed in the intent, opening
 * on the page of the chosen product. onCreate reads the intent extras first, because the billing
 * helper is built from the section and SKU extras before the layout and pager are set up. Premium
 * status checks and Google Play payment choices from the detail fragments are passed to that
 * helper, which is disposed in onDestroy.
 */
package by.talvitia.ineedaflat.v2;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.utils.ArrayUtils;

import java.util.List;

/**
 * Activity with product details, separated from list activity.
 */
public class ProductDetailsActivity extends FragmentActivity implements
        BuyNotificationsDialog.BuyNotificationsListener, ProductDetailsFragment.PremiumModeResolver,
        ProductDetailsFragment.ProductDetailsActionListener {

    public static final String INTENT_PRODUCT_ID = "INTENT_PRODUCT_ID";
    public static final String INTENT_ALL_PRODUCT_IDS = "INTENT_ALL_PRODUCT_IDS";
    public static final String INTENT_SECTION_ID = "SECTION_ID";
    public static final String INTENT_DEFAULT_SKU = "DEFAULT_SKU";
    public static final String INTENT_DEFAULT_LEGACY_SKUS = "DEFAULT_LEGACY_SKUS";

    /**
     * getClass makes subclasses log under their own name.
     */
    private final String TAG = getClass().getSimpleName();

    private long productId;
    private long[] allProductIds;
    private String sectionId;

    private String defaultSku;
    private List<String> defaultLegacySkus;

    private ViewPager mPager;
    private PagerAdapter pagerAdapter;

    private BillingHelper billingHelper;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // A missing product id defaults to 0.
        productId = getIntent().getLongExtra(INTENT_PRODUCT_ID, 0);
        allProductIds = getIntent().getLongArrayExtra(INTENT_ALL_PRODUCT_IDS);

        sectionId = getIntent().getStringExtra(INTENT_SECTION_ID);

        defaultSku = getIntent().getStringExtra(INTENT_DEFAULT_SKU);
        defaultLegacySkus = getIntent().getStringArrayListExtra(INTENT_DEFAULT_LEGACY_SKUS);

        initBillingClient();

		setContentView(R.layout.activity_product_details_pager);

		// Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new ProductDetailsFragmentPagerAdapter(getSupportFragmentManager(), this, allProductIds);
		mPager.setAdapter(pagerAdapter);
		// The pager opens on the index of productId within allProductIds, so the id is expected to
		// be one of the passed ids.
		mPager.setCurrentItem(ArrayUtils.fromLongArray(allProductIds).indexOf(productId));

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

    private void initBillingClient() {
        final Runnable runContentUpdateAfterPurchase = new Runnable() {
            @Override
            public void run() {
            }
        };

        final Runnable runContentUpdateAfterSubscription = new Runnable() {
            @Override
            public void run() {
            }
        };

        final Runnable runFinishDetailViewing = new Runnable() {
            @Override
            public void run() {
            }
        };

        Runnable runResetUpdatedAfterDetailViewing = new Runnable() {
            @Override
            public void run() {
            }
        };

        billingHelper = new BillingHelper(this, sectionId, defaultSku, defaultLegacySkus, runContentUpdateAfterPurchase,
                runContentUpdateAfterSubscription, runFinishDetailViewing, runResetUpdatedAfterDetailViewing);
        // The helper is created and started in onCreate, before any fragment exists, so
        // isPremiumModeActive and the payment callback find billingHelper set.
        billingHelper.initBillingClient();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        // The action bar's home button just finishes this activity, returning to whatever started
        // it.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onMenuItemSelected(featureId, item);
        }
    }

    @Override
    public void onProductArchivedWithTripleClick(long productId) {
        // Moves to the page after the archived product, capped at the last page; with 5 ids and
        // the archived one at index 4, min(5, 4) keeps the pager on index 4.
        mPager.setCurrentItem(Math.min(
                ArrayUtils.fromLongArray(allProductIds).indexOf(productId) + 1,
                allProductIds.length - 1));
    }

    @Override
    public void onGooglePlayPaymentChoosed() {
        billingHelper.onGooglePlayPaymentChoosed();
    }

    @Override
    public boolean isPremiumModeActive() {
        return billingHelper.isPremiumModeActive();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: Destroying activity");
        // The billing helper is released before super.onDestroy, while the activity is still
        // intact.
        billingHelper.disposeIabHelper();
        super.onDestroy();
    }
}
