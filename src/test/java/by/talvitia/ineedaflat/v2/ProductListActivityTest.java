package by.talvitia.ineedaflat.v2;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import by.talvitia.ineedaflat.AppTest;
import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.Registration;
import by.talvitia.ineedaflat.service.PushPagesOnServerService;
import by.talvitia.ineedaflat.v2.rent.RentFlatsActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductListActivityTest extends AppTest {
    private ActivityController<RentFlatsActivity> controller;
    private RentFlatsActivity activity;
    private ListView list;

    /** Opens the rent screen and lets its launch refresh (started by the billing outcome) run. */
    private void open() {
        controller = Robolectric.buildActivity(RentFlatsActivity.class).setup();
        activity = controller.get();
        idle(2);
        refreshRuns();
    }

    /** Delivers the update request the screen started, and its result, as the system would. */
    private void refreshRuns() {
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ProductUpdateService.class.getName(), service.getComponent().getClassName());
        runService(ProductUpdateService.class, service);
        activity.onActivityResult(2, ProductUpdateService.STATUS_FINISH, null);
        list = activity.findViewById(android.R.id.list);
    }

    private String rowTitle(int position) {
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(R.id.flatTitle)).getText().toString();
    }

    /** A copy of the studio listing under another id and date. */
    private static JsonObject product(long id, String posted) throws Exception {
        JsonObject p = listings().getAsJsonArray("products").get(1).getAsJsonObject().deepCopy();
        p.addProperty("id", id);
        p.addProperty("posted", posted);
        p.addProperty("updated", posted);
        p.getAsJsonObject("attributes").addProperty("title", "Flat " + id);
        return p;
    }

    @Test
    public void refreshShowsTheSectionsMatchingProductsAndStopsTheSpinner() {
        open();
        assertEquals("2 new", lastToast());
        waitFor(() -> list.getCount() == 2);
        assertEquals("Bright two-room flat near the park", rowTitle(0));
        assertEquals("Studio in the old town", rowTitle(1));
        TextView price = list.getChildAt(0).findViewById(R.id.flatPrice);
        assertEquals("2800 PLN", price.getText().toString());
        assertEquals("Single room", ((TextView) list.getChildAt(1).findViewById(R.id.flatRooms)).getText().toString());
        assertEquals(R.drawable.bg_flatitem_new_odd_checkable, shadowOf(list.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.bookmarkedIcon).getVisibility());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.refresh)).isRefreshing());
    }

    @Test
    public void refreshMarksUpdatedAndDropsWhatTheServerNoLongerReturnsButKeepsBookmarks() throws Exception {
        open();
        JsonObject data = listings();
        JsonArray products = data.getAsJsonArray("products");
        products.get(1).getAsJsonObject().addProperty("updated", "2026-12-12T10:00:00Z");
        products.remove(0);
        serve(data);
        ((SwipeRefreshLayout.OnRefreshListener) activity.getFragmentManager().findFragmentByTag("ListTab")).onRefresh();
        refreshRuns();
        assertEquals("1 updated\n1 deleted", lastToast());
        waitFor(() -> list.getCount() == 1);

        ContentValues bookmark = new ContentValues();
        bookmark.put("isBookmarked", true);
        activity.getContentResolver().update(ProductContentProvider.CONTENT_URI, bookmark, "productId = ?", new String[]{"1002"});
        products.remove(0);
        serve(data);
        activity.onNewIntent(new Intent());
        refreshRuns();
        assertEquals("Nothing new", lastToast());
        waitFor(() -> list.getCount() == 1);
    }

    @Test
    public void scrollingToTheEndAddsOlderProducts() throws Exception {
        open();
        waitFor(() -> list.getCount() == 2);
        JsonObject data = listings();
        data.getAsJsonArray("products").add(product(1004, "2026-12-01T00:00:00Z"));
        serve(data);
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        scroll.onScroll(list, 0, 2, 2);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Intent older = shadowOf(activity).peekNextStartedService();
        assertTrue(older.getBooleanExtra(ProductUpdateService.INTENT_GET_OLD, false));
        refreshRuns();
        assertEquals("1 new", lastToast());
        waitFor(() -> list.getCount() == 3);
        assertEquals("Flat 1004", rowTitle(2));

        scroll.onScroll(list, 0, 3, 3);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        refreshRuns();
        assertEquals("No older flats", lastToast());
    }

    @Test
    public void hiddenProductsRowOffersThePurchaseOnceRegistered() throws Exception {
        JsonObject data = listings();
        data.getAsJsonArray("products").add(product(1005, new SimpleDateFormat(DateTimeDeserializer.SERVER_DATE_FORMAT, Locale.US).format(new Date())));
        serve(data);
        open();
        waitFor(() -> list.getCount() == 3);
        shadowOf(list).populateItems();
        assertEquals("1 new flat is shown to premium users for 30 minutes. Tap to see it now.",
                ((TextView) list.getChildAt(0).findViewById(R.id.item_hidden_text)).getText().toString());

        shadowOf(list).performItemClick(0);
        assertEquals(activity.getString(R.string.gcmRegistration_error_buy), lastToast());

        Registration.getInstance().storeRegistrationId("test-token"); // test-only: a stored push registration
        shadowOf(list).performItemClick(0);
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_buyNotifications_reason_hiddenProduct),
                ((TextView) dialog.findViewById(R.id.buyPremuimReason)).getText().toString());

        ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(activity.getString(R.string.billing_purchase_failure), lastToast());
    }

    @Test
    public void tappingARowOpensItsDetailsWithTheListsIds() {
        open();
        waitFor(() -> list.getCount() == 2);
        shadowOf(list).performItemClick(1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1002L, details.getLongExtra("INTENT_PRODUCT_ID", 0));
        assertArrayEquals(new long[]{1001, 1002}, details.getLongArrayExtra("INTENT_ALL_PRODUCT_IDS"));
        assertEquals("2", details.getStringExtra("SECTION_ID"));
    }

    @Test
    @Config(qualifiers = "large")
    public void onLargeScreensDetailsOpenBesideTheList() {
        open();
        waitFor(() -> list.getCount() == 2);
        shadowOf(list).performItemClick(0);
        idle(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ProductDetailsFragment details = (ProductDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("detailsFragment");
        assertEquals(1001L, details.getArguments().getLong("INTENT_PRODUCT_ID"));
        waitFor(() -> "Bright two-room flat near the park".equals(
                ((TextView) details.getView().findViewById(R.id.flatTitle)).getText().toString()));

        // Turned to a one-pane layout, the screen hides the details it restores.
        RuntimeEnvironment.setQualifiers("normal");
        activity = controller.recreate().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("detailsFragment").isHidden());
    }

    @Test
    public void serverStateIsStoredPerSectionAndRequestedPagesArePushedBack() throws Exception {
        JsonObject data = listings();
        JsonObject page = new JsonObject();
        page.addProperty("url", SERVER.baseUrl() + "/ineedaflat-server/api/products/?sectionId=1");
        page.addProperty("encoding", "UTF-8");
        data.getAsJsonArray("urlsToPushOnServer").add(page);
        serve(data);
        open();
        assertEquals(30, SectionSpecificPrefsStorage.getInt(SectionSpecificPrefsStorage.HIDDEN_PRODUCTS_TIMEOUT, "2"));
        assertEquals("rent_minsk_v45", SectionSpecificPrefsStorage.getString(SectionSpecificPrefsStorage.CURRENT_SUBSCRIBTION_SKU, "2"));
        assertEquals(java.util.Arrays.asList("rent_minsk_v43"),
                SectionSpecificPrefsStorage.getStringList(SectionSpecificPrefsStorage.LEGACY_SUBSCRIBTION_SKUS, "2"));
        assertNull(SectionSpecificPrefsStorage.getString(SectionSpecificPrefsStorage.CURRENT_SUBSCRIBTION_SKU, "1"));

        Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PushPagesOnServerService.class.getName(), push.getComponent().getClassName());
        runService(PushPagesOnServerService.class, push);
        assertEquals(page.get("url").getAsString(), SERVER.received.get(0).get("url"));
        assertTrue(SERVER.received.get(0).get("content").contains("Three-room flat for sale"));
    }

    @Test
    public void criteriaMenuOpensCriteriaAndComingBackRefreshes() {
        open();
        SectionSpecificPrefsStorage.putLong(SectionSpecificPrefsStorage.TIMESTAMP_OF_LAST_REQUEST_FOR_OLD_PRODUCTS, "2", 5L);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.searchParams));
        Intent criteria = shadowOf(activity).getNextStartedActivity();
        assertEquals(CriteriaActivity.class.getName(), criteria.getComponent().getClassName());
        assertEquals("2", criteria.getStringExtra(CriteriaActivity.INTENT_SECTION_TO_SETUP));

        shadowOf(activity).receiveResult(criteria, CriteriaActivity.RESULT_CODE_CHANGED, null);
        assertEquals(0L, SectionSpecificPrefsStorage.getLong(SectionSpecificPrefsStorage.TIMESTAMP_OF_LAST_REQUEST_FOR_OLD_PRODUCTS, "2"));
        assertNotNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void notificationsNeedPremiumThenToggleTheSectionFlag() {
        open();
        Registration.getInstance().storeRegistrationId("test-token"); // test-only: a stored push registration
        Menu menu = optionsMenu(activity);
        activity.onMenuItemSelected(0, menu.findItem(R.id.notificationsEnabled));
        idle(0);
        assertEquals(activity.getString(R.string.dialog_buyNotifications_reason_notifications),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.buyPremuimReason)).getText().toString());

        // test-only: the paid state, as billing would store it after a matching purchase
        SectionSpecificPrefsStorage.putString(SectionSpecificPrefsStorage.IAB_ORDER_ID, "2", "order-1");
        activity.onActivityResult(2, ProductUpdateService.STATUS_FINISH, null);
        activity.onMenuItemSelected(0, menu.findItem(R.id.notificationsEnabled));
        assertTrue(SectionSpecificPrefsStorage.getBoolean(SectionSpecificPrefsStorage.NOTIFICATIONS_ENABLED, "2"));
        assertTrue(menu.findItem(R.id.notificationsEnabled).isChecked());
        Intent refresh = shadowOf(activity).peekNextStartedService();
        assertEquals("order-1", refresh.getStringExtra(ProductUpdateService.INTENT_ORDER_ID));
        refreshRuns();
        assertTrue(SectionSpecificPrefsStorage.getBoolean(SectionSpecificPrefsStorage.NOTIFICATIONS_ENABLED, "2"));
    }

    @Test
    public void blacklistedProductsLeaveTheList() {
        open();
        waitFor(() -> list.getCount() == 2);
        ContentValues blacklist = new ContentValues();
        blacklist.put("isBlacklisted", true);
        activity.getContentResolver().update(ProductContentProvider.CONTENT_URI, blacklist, "productId = ?", new String[]{"1001"});
        // The platform tells observers of descendant URIs (the section's) about a change; Robolectric does not.
        activity.getContentResolver().notifyChange(android.net.Uri.withAppendedPath(ProductContentProvider.CONTENT_URI, "2"), null);
        waitFor(() -> list.getCount() == 1);
        assertEquals("Studio in the old town", rowTitle(0));
    }

    @Test
    public void clearDataKeepsOnlyBookmarkedProducts() {
        open();
        waitFor(() -> list.getCount() == 2);
        ContentValues bookmark = new ContentValues();
        bookmark.put("isBookmarked", true);
        activity.getContentResolver().update(ProductContentProvider.CONTENT_URI, bookmark, "productId = ?", new String[]{"1002"});
        assertTrue(shadowOf(activity).clickMenuItem(R.id.clearData));
        waitFor(() -> list.getCount() == 1);
        assertEquals("Studio in the old town", rowTitle(0));
    }
}
