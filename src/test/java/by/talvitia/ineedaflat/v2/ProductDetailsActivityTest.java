package by.talvitia.ineedaflat.v2;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.internal.view.menu.MenuBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import by.talvitia.ineedaflat.AppTest;
import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.Registration;
import by.talvitia.ineedaflat.service.PostToServerService;

import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailsActivityTest extends AppTest {
    private ProductDetailsActivity activity;

    /** Stores the rent section's products as a refresh does, then opens the first one's details. */
    @Before
    public void open() {
        runService(ProductUpdateService.class, new Intent().putExtra(ProductUpdateService.INTENT_SECTION_TO_UPDATE, "2"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class)
                .putExtra("INTENT_PRODUCT_ID", 1001L)
                .putExtra("INTENT_ALL_PRODUCT_IDS", new long[]{1001, 1002})
                .putExtra("SECTION_ID", "2")
                .putExtra("DEFAULT_SKU", "rent_minsk_v45")
                .putCharSequenceArrayListExtra("DEFAULT_LEGACY_SKUS", new ArrayList<CharSequence>());
        activity = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        waitFor(() -> shown(R.id.flatTitle).length() > 0);
    }

    private View page() {
        ViewPager pager = activity.findViewById(R.id.pager);
        return pager.getChildAt(pager.getCurrentItem());
    }

    private String shown(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    private int flag(String column, long productId) {
        try (Cursor c = activity.getContentResolver().query(ProductContentProvider.CONTENT_URI, new String[]{column},
                "productId = ?", new String[]{String.valueOf(productId)}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private void menu(int id) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id)));
        idle(0);
    }

    @Test
    public void showsTheProductWithGalleryAndClearsItsNewMark() {
        assertEquals("Bright two-room flat near the park", shown(R.id.flatTitle));
        assertEquals("48 m²", shown(R.id.flatArea));
        assertEquals("Rooms: 2", shown(R.id.flatRooms));
        assertEquals("2800 PLN", shown(R.id.flatPrice));
        assertEquals("Warsaw, Marszalkowska 10", shown(R.id.flatLocation));
        assertEquals("1 of 2", shown(R.id.imagesCounter));
        page().findViewById(R.id.prevPhotoBtn).performClick();
        assertEquals("2 of 2", shown(R.id.imagesCounter));
        page().findViewById(R.id.nextPhotoBtn).performClick();
        assertEquals("1 of 2", shown(R.id.imagesCounter));
        LinearLayout widgets = page().findViewById(R.id.productDetailsWidgetsContainer);
        assertEquals("Second floor, furnished, balcony.", ((TextView) widgets.getChildAt(3)).getText().toString());
        assertEquals("+48 600 100 200", ((Button) ((LinearLayout) widgets.getChildAt(4)).getChildAt(0)).getText().toString());
        assertEquals("listings", ((TextView) widgets.getChildAt(5)).getText().toString());
        assertEquals(0, flag("isNew", 1001));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(() -> "Studio in the old town".equals(shown(R.id.flatTitle)));
        assertEquals("Single room", shown(R.id.flatRooms));
    }

    @Test
    public void bookmarkIsAddedAndRemovedFromTheMenu() {
        menu(R.id.addBookmarkMenu);
        assertEquals("Bookmarked", lastToast());
        assertEquals(1, flag("isBookmarked", 1001));
        menu(R.id.removeBookmarkMenu);
        assertEquals("Bookmark removed", lastToast());
        assertEquals(0, flag("isBookmarked", 1001));
    }

    @Test
    public void tripleTapBlacklistsAndMovesOnThenTheMenuBringsItBack() {
        View widgets = page().findViewById(R.id.productDetailsWidgetsContainer);
        widgets.performClick();
        widgets.performClick();
        assertEquals(0, flag("isBlacklisted", 1001));
        widgets.performClick();
        assertEquals(1, flag("isBlacklisted", 1001));
        assertEquals("Hidden", lastToast());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        idle(0);
        menu(R.id.removeFromBlacklist);
        assertEquals(0, flag("isBlacklisted", 1001));
    }

    @Test
    public void translationNeedsPremiumThenShowsTheTranslatedText() {
        menu(R.id.showTranslation);
        assertEquals(activity.getString(R.string.gcmRegistration_error_buy), lastToast());
        assertNull(shadowOf(activity).getNextStartedService());

        // test-only: the paid state, as billing would store it after a matching purchase
        SectionSpecificPrefsStorage.putString(SectionSpecificPrefsStorage.IAB_ORDER_ID, "2", "order-1");
        menu(R.id.showTranslation);
        Intent translate = shadowOf(activity).getNextStartedService();
        assertEquals(1001L, translate.getLongExtra(TranslationService.INTENT_PRODUCT_ID, 0));
        runService(TranslationService.class, translate);
        assertEquals("Translated", lastToast());
        waitFor(() -> shown(R.id.flatTitle).equals("[en] Bright two-room flat near the park"));

        menu(R.id.showOriginal);
        waitFor(() -> shown(R.id.flatTitle).equals("Bright two-room flat near the park"));
    }

    @Test
    public void claimIsPostedToTheServer() {
        menu(R.id.agencyClaimMenu);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle(0);
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.claim_reason_agency),
                ((TextView) reason.findViewById(R.id.claimReasonDialogLabel)).getText().toString());
        ((EditText) reason.findViewById(R.id.claimReason)).setText("Asks for a fee");
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);

        runService(PostToServerService.class, shadowOf(activity).getNextStartedService());
        assertEquals(activity.getString(R.string.claim_success), lastToast());
        Map<String, String> claim = SERVER.received.get(0);
        assertEquals("/ineedaflat-server/api/postClaim/v2", claim.get("path"));
        assertEquals("agency", claim.get("type"));
        assertEquals("Asks for a fee", claim.get("text"));
        assertEquals("+48 600 100 200", claim.get("phones"));
    }

    @Test
    public void claimBeforeAProductIsShownOpensNothing() {
        Intent intent = new Intent(activity.getIntent()).putExtra("INTENT_PRODUCT_ID", 9999L)
                .putExtra("INTENT_ALL_PRODUCT_IDS", new long[]{9999});
        activity = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        idle(0);
        menu(R.id.agencyClaimMenu);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void phoneButtonDialsAndQuietlyReportsTheCall() {
        LinearLayout phones = (LinearLayout) ((LinearLayout) page().findViewById(R.id.productDetailsWidgetsContainer)).getChildAt(4);
        phones.getChildAt(0).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+48 600 100 200", dial.getData().toString());

        String toastBefore = lastToast();
        runService(PostToServerService.class, shadowOf(activity).getNextStartedService());
        assertEquals("/ineedaflat-server/api/callReport/v1", SERVER.received.get(0).get("path"));
        assertEquals("+48 600 100 200", SERVER.received.get(0).get("phone"));
        assertEquals(toastBefore, lastToast());

        // A reload of the product without phones hides the buttons; one with phones shows them again.
        JsonObject stored;
        try (Cursor c = activity.getContentResolver().query(ProductContentProvider.CONTENT_URI, new String[]{"json"},
                "productId = 1001", null, null)) {
            c.moveToFirst();
            stored = JsonParser.parseString(c.getString(0)).getAsJsonObject();
        }
        JsonObject withoutPhones = stored.deepCopy();
        withoutPhones.getAsJsonObject("attributes").remove("phones");
        storeJson(withoutPhones);
        waitFor(() -> phones.getVisibility() == View.GONE);
        storeJson(stored);
        waitFor(() -> phones.getChildCount() == 1);
        assertEquals(View.VISIBLE, phones.getVisibility());
    }

    private void storeJson(JsonObject product) {
        ContentValues values = new ContentValues();
        values.put("json", product.toString());
        activity.getContentResolver().update(ProductContentProvider.CONTENT_URI, values, "productId = 1001", null);
    }

    @Test
    public void onMapOpensThePositionScreenAndSourceOpensTheBrowser() {
        page().findViewById(R.id.flatOnMapBtn).performClick();
        Intent position = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductPositionActivity.class.getName(), position.getComponent().getClassName());
        assertEquals(52.2297, position.getDoubleExtra("LAT_INTENT_EXTRA", 0), 1e-9);
        assertEquals(21.0122, position.getDoubleExtra("LNG_INTENT_EXTRA", 0), 1e-9);
        ProductPositionActivity map = Robolectric.buildActivity(ProductPositionActivity.class, position).setup().get();
        assertTrue(TabsAndDrawerTest.texts(map.getWindow().getDecorView()).contains("won't run without Google Play services"));

        LinearLayout widgets = page().findViewById(R.id.productDetailsWidgetsContainer);
        widgets.getChildAt(5).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(SERVER.baseUrl() + "/photos/flat1.png", browser.getData().toString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        widgets.getChildAt(5).performClick(); // nothing opens it: logged, no crash
    }
}
