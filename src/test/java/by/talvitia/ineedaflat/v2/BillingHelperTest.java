package by.talvitia.ineedaflat.v2;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The premium rule. Play billing is unavailable here, so its answers are handed to the helper's
 * callbacks by the test (test-only purchases).
 */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    private final int[] successes = new int[1];
    private final BillingHelper helper = new BillingHelper(Robolectric.buildActivity(Activity.class).setup().get(), "2",
            "rent_v45", Arrays.asList("rent_v43"), () -> { }, () -> { }, () -> successes[0]++, () -> { });

    private static Purchase purchase(String sku, int state) throws JSONException {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\",\"purchaseState\":" + state + "}", "");
    }

    private void answer(List<Purchase> purchases) {
        helper.queryPurchasesCallback.onQueryPurchasesResponse(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), purchases);
    }

    @Test
    public void aMatchingActiveSubscriptionGivesPremiumPerSection() throws JSONException {
        helper.initBillingClient();
        assertFalse(helper.isPremiumModeActive());
        answer(Arrays.asList(purchase("other", 0), purchase("rent_v43", 4)));
        assertFalse(helper.isPremiumModeActive());
        answer(Arrays.asList(purchase("other", 0), purchase("rent_v43", 0)));
        assertTrue(helper.isPremiumModeActive());
        assertEquals("token-rent_v43", SectionSpecificPrefsStorage.getString(SectionSpecificPrefsStorage.IAB_ORDER_ID, "2"));
        assertNull(SectionSpecificPrefsStorage.getString(SectionSpecificPrefsStorage.IAB_ORDER_ID, "1"));

        SectionSpecificPrefsStorage.putString(SectionSpecificPrefsStorage.CURRENT_SUBSCRIBTION_SKU, "2", "rent_v46");
        SectionSpecificPrefsStorage.putStringList(SectionSpecificPrefsStorage.LEGACY_SUBSCRIBTION_SKUS, "2", Arrays.asList("rent_v45"));
        answer(Arrays.asList(purchase("rent_v43", 0)));
        assertFalse(helper.isPremiumModeActive());
        assertEquals(3, successes[0]);

        SectionSpecificPrefsStorage.putBoolean(SectionSpecificPrefsStorage.ALLOW_FREE_PREMIUM, "2", true);
        answer(Collections.<Purchase>emptyList());
        assertTrue(helper.isPremiumModeActive());
    }
}
