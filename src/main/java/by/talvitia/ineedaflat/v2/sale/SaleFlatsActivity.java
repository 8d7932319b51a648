/*
 * Sale listing screen: reuses the ProductListActivity list and only supplies its current
 * notification SKU, two older legacy SKUs, and the section id "1".
 */
package by.talvitia.ineedaflat.v2.sale;

import by.talvitia.ineedaflat.v2.ProductListActivity;

import java.util.Arrays;
import java.util.List;

public class SaleFlatsActivity extends ProductListActivity {

    protected String getDefaultNotificationSku() {
        return "sale_minsk_v45";
    }

    @Override
    protected List<String> getDefaultLegacyNotificationSkus() {
        return Arrays.asList("sale_minsk_v43", "sell_minsk_v31");
    }

    protected String getSectionId() {
        return "1";
    }
}
