/*
 * Runs the Play Billing subscription flow for one section. initBillingClient loads cached state
 * from SectionSpecificPrefsStorage and connects. On successful setup it queries the details of the
 * current SKU, which are kept for launching a purchase, and the active subscriptions. Every
 * purchase result triggers a fresh purchase query. When that query succeeds, it stores the token
 * of the first purchased matching subscription, or null, under "IAB_ORDER_ID" and runs
 * onQueryPurchasesSuccess. Premium mode follows from that stored token or a free-premium flag.
 * Outcomes reach the caller through the Runnables passed to the constructor.
 */
package by.talvitia.ineedaflat.v2;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import by.talvitia.ineedaflat.R;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingHelper implements PurchasesUpdatedListener {
    private final String TAG = getClass().getSimpleName();

    private final Activity activity;
    private final String sectionId;
    /**
     * Purchase token of the active matching subscription, or null when there is none. It is
     * refreshed from prefs and from purchase queries.
     */
    private String iabOrderId;
    private final String defaultSku;
    private final List<String> defaultLegacySkus;
    /**
     * Read from prefs; this class never writes it.
     */
    private boolean isAllowFreePremium;
    private BillingClient billingClient;
    private SkuDetails skuDetailsToPurchase;
    private final Runnable onBillingSetupError;
    private final Runnable onPurchasesUpdatedError;
    private final Runnable onQueryPurchasesSuccess;
    private final Runnable onQueryPurchasesError;

    /**
     * The constructor only stores references. Nothing connects until initBillingClient is called.
     */
    public BillingHelper(Activity activity, String sectionId, String defaultSku, List<String> defaultLegacySkus,
                         Runnable onBillingSetupError,
                         Runnable onQueryPurchasesError, Runnable onQueryPurchasesSuccess,
                         Runnable onPurchasesUpdatedError) {
        this.activity = activity;

        this.sectionId = sectionId;
        this.defaultSku = defaultSku;
        this.defaultLegacySkus = defaultLegacySkus;

        this.onBillingSetupError = onBillingSetupError;

        this.onPurchasesUpdatedError = onPurchasesUpdatedError;
        this.onQueryPurchasesSuccess = onQueryPurchasesSuccess;
        this.onQueryPurchasesError = onQueryPurchasesError;
    }

    public void initBillingClient() {
        // Loading cached values first gives premium state before the asynchronous queries finish.
        iabOrderId = SectionSpecificPrefsStorage.getString("IAB_ORDER_ID", sectionId);
        isAllowFreePremium = SectionSpecificPrefsStorage.getBoolean("PROP_ALLOW_FREE_PREMIUM", sectionId);

        Log.i(TAG, "[billing] Going to setup BillingClient...");

        // Passing this as the listener routes the results of flows launched by launchBillingFlow
        // to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(startBillingConnectionCallback);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any code other than OK, including a cancellation by the user, shows the failure toast
        // and runs onPurchasesUpdatedError.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "[billing] onPurchasesUpdated. Got '" + billingResult.getResponseCode()
                    + "' error code with explanation '" + billingResult.getDebugMessage() + "'");
            Toast.makeText(activity, R.string.billing_purchase_failure, Toast.LENGTH_LONG).show();

            // Query purchases anyway to refresh the stored purchase state
            queryActivePurchases();

            onPurchasesUpdatedError.run();
        } else {
            Log.i(TAG, "[billing] onPurchasesUpdated: Subscription purchased successfully");

            // The purchases argument is not read. The stored token changes only through
            // queryPurchasesCallback.
            queryActivePurchases();
        }
    }

    private void queryProductsAvailableToBuy() {
        Log.i(TAG, "[billing] Going to query products available to buy...");

        // billingClient is null after disposeIabHelper, and in that case nothing is queried.
        if (billingClient != null) {
            List<String> skuList = new ArrayList<>();
            // Only the current SKU is requested, as a subscription type.
            skuList.add(getSku());
            SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(BillingClient.SkuType.SUBS);

            billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), querySkuDetailsCallback);
        }
    }

    private void queryActivePurchases() {
        Log.i(TAG, "[billing] Going to query active purchases...");

        // The result is handled by queryPurchasesCallback, which persists the token.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, queryPurchasesCallback);
    }

    /**
     * Relies on skuDetailsToPurchase having been filled by querySkuDetailsCallback. A non-OK
     * launch result or a RuntimeException disposes the client, so initBillingClient must run again
     * before any further billing call has an effect.
     */
    public void onGooglePlayPaymentChoosed() {
        Log.i(TAG, "onGooglePlayPaymentIntroRead: Going to launch purchase flow");

        try {
            if (billingClient != null) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsToPurchase)
                        .build();

                BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "launchBillingFlow: got [" + billingResult.getResponseCode() + "] result code");
                    Toast.makeText(activity, R.string.billing_purchase_failure, Toast.LENGTH_LONG)
                            .show();
                    disposeIabHelper();
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "RuntimeException during mHelper.launchPurchaseFlow", e);
            Toast.makeText(activity, R.string.billing_purchase_failure, Toast.LENGTH_LONG).show();
            disposeIabHelper();
        }
    }

    /**
     * The finally block clears billingClient even if endConnection throws, so later calls that
     * check for null skip their billing work.
     */
    public void disposeIabHelper() {
        Log.i(TAG, "disposeIabHelper: Disposing IabHelper");
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception e) {
            Log.e(TAG, "RuntimeException during mHelper.dispose", e);
        } finally {
            billingClient = null;
        }
    }

    /**
     * Prefs are re-read on every call. Example: with no stored token and the free flag false, the
     * result is false.
     */
    public boolean isPremiumModeActive() {
        updatePremiumStatus();
        return iabOrderId != null || isAllowFreePremium;
    }

    public void updatePremiumStatus() {
        iabOrderId = SectionSpecificPrefsStorage.getString("IAB_ORDER_ID", sectionId);
        isAllowFreePremium = SectionSpecificPrefsStorage.getBoolean("PROP_ALLOW_FREE_PREMIUM", sectionId);
    }

    public String getIabOrderId() {
        return iabOrderId;
    }

    /**
     * Connection listener created with the instance. Success starts both queries; failure shows a
     * toast and runs onBillingSetupError.
     */
    BillingClientStateListener startBillingConnectionCallback = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "[billing] billingClient.startConnection::onBillingSetupFinished. Got '"
                        + billingResult.getResponseCode() + "' error code with explanation '"
                        + billingResult.getDebugMessage() + "'");
                Toast.makeText(activity, R.string.billing_setup_failure, Toast.LENGTH_LONG).show();
                onBillingSetupError.run();
            } else {
                Log.i(TAG, "[billing] billingClient.startConnection::onBillingSetupFinished. Successfully set BillingClient");
                // The two queries run concurrently, and nothing orders their callbacks relative to
                // each other.
                queryProductsAvailableToBuy();
                queryActivePurchases();
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // A disconnect reruns the whole initialisation: prefs are reloaded and a new client is
            // built and connected.
            initBillingClient();
        }
    };

    SkuDetailsResponseListener querySkuDetailsCallback = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult,
                                         List<SkuDetails> skuDetailsList) {
            // Cleared first, so a failed query or a missing SKU leaves nothing to purchase.
            skuDetailsToPurchase = null;
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "[billing] billingClient.querySkuDetailsAsync::onSkuDetailsResponse. Got '"
                        + billingResult.getResponseCode() + "' error code with explanation '"
                        + billingResult.getDebugMessage() + "'");
                Toast.makeText(activity, R.string.billing_queryInventory_failure, Toast.LENGTH_LONG).show();
            } else {
                Log.i(TAG, "[billing] billingClient.querySkuDetailsAsync::onSkuDetailsResponse. Successfully queried products available to buy.");
                // Keeps the first returned entry whose SKU equals the one getSku currently yields.
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (skuDetails.getSku().equals(getSku())) {
                        skuDetailsToPurchase = skuDetails;
                        Log.i(TAG, "[billing] billingClient.querySkuDetailsAsync::onSkuDetailsResponse. Found SkuDetails to purchase: " + skuDetailsToPurchase);
                        break;
                    }
                }
            }
        }
    };

    PurchasesResponseListener queryPurchasesCallback = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "[billing] billingClient.queryPurchasesAsync::onQueryPurchasesResponse. Got '"
                        + billingResult.getResponseCode() + "' error code with explanation '"
                        + billingResult.getDebugMessage() + "'");
                Toast.makeText(activity, R.string.billing_queryInventory_failure, Toast.LENGTH_LONG).show();
                onQueryPurchasesError.run();
            } else {
                Log.i(TAG, "[billing] billingClient.queryPurchasesAsync::onQueryPurchasesResponse. Successfully queried active purchases.");
                // Reset before the scan, so when no purchase matches, null is stored and the token
                // no longer grants premium.
                iabOrderId = null;
                for (Purchase purchase : purchases) {
                    // Pending and other non-PURCHASED purchases are ignored.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }
                    boolean isCurrentSubscribtionActive = false;
                    // Only the first SKU of the purchase is checked
                    Iterator<String> skuIterator = purchase.getSkus().iterator();
                    if (skuIterator.hasNext()) {
                        String sku = skuIterator.next();
                        // Example: current SKU "S2" and legacy list ["S1"]. A PURCHASED purchase
                        // whose first SKU is "S1" matches, and its token is kept.
                        if (getSku().equals(sku) || getLegacySkus().contains(sku)) {
                            isCurrentSubscribtionActive = true;
                        }
                    }
                    if (isCurrentSubscribtionActive) {
                        iabOrderId = purchase.getPurchaseToken();
                        break;
                    }
                }
                Log.i(TAG, "[billing] billingClient.queryPurchasesAsync::onQueryPurchasesResponse. Purchase token: "
                        + (iabOrderId != null ? "<present>" : null));
                // Persisted so that isPremiumModeActive and later instances read the same state.
                SectionSpecificPrefsStorage.putString("IAB_ORDER_ID", sectionId, iabOrderId);
                onQueryPurchasesSuccess.run();
            }
        }
    };

    /**
     * A non-empty "CURRENT_SUBSCRIBTION_SKU" pref overrides defaultSku. The pref is read on every
     * call, so the result can change between calls.
     */
    protected String getSku() {
        String currentSubscribtionSku = SectionSpecificPrefsStorage.getString("CURRENT_SUBSCRIBTION_SKU", sectionId);
        if (currentSubscribtionSku != null && !currentSubscribtionSku.isEmpty()) {
            return currentSubscribtionSku;
        } else {
            return defaultSku;
        }
    }

    /**
     * A non-empty "LEGACY_SUBSCRIBTION_SKUS" pref overrides defaultLegacySkus, which is returned
     * otherwise.
     */
    protected List<String> getLegacySkus() {
        List<String> stringList = SectionSpecificPrefsStorage.getStringList("LEGACY_SUBSCRIBTION_SKUS", sectionId);
        if (stringList != null && !stringList.isEmpty()) {
            return stringList;
        } else {
            return defaultLegacySkus;
        }
    }
}
