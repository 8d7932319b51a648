/*
 * Rent listing screen: reuses the ProductListActivity list and only supplies its current
 * notification SKU, older SKUs kept as legacy ones, and the section id "2".
 */
package by.talvitia.ineedaflat.v2.rent;

import by.talvitia.ineedaflat.v2.ProductListActivity;

import java.util.Arrays;
import java.util.List;

public class RentFlatsActivity extends ProductListActivity {

    protected String getDefaultNotificationSku() {
        return "rent_minsk_v45";
    }

    @Override
    protected List<String> getDefaultLegacyNotificationSkus() {
        return Arrays.asList("rent_minsk_v43", "rent_minsk_v42", "rent_minsk_v41", "rent_minsk_v40", "rent_minsk_v31");
    }

    protected String getSectionId() {
        return "2";
    }
}
