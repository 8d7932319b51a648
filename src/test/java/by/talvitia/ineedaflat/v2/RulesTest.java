package by.talvitia.ineedaflat.v2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import by.talvitia.ineedaflat.AppTest;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The storage and merge rules the list jobs rest on, and the services' error paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTest {

    private static String update(String section, boolean old) {
        runService(ProductUpdateService.class, new Intent().putExtra(ProductUpdateService.INTENT_SECTION_TO_UPDATE, section)
                .putExtra(ProductUpdateService.INTENT_GET_OLD, old));
        return lastToast();
    }

    private static int count(Uri uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static void flag(String column, long productId) {
        ContentValues values = new ContentValues();
        values.put(column, true);
        RuntimeEnvironment.getApplication().getContentResolver().update(ProductContentProvider.CONTENT_URI, values,
                "productId = ?", new String[]{String.valueOf(productId)});
    }

    @Test
    public void providerKeepsSectionsApartByUri() {
        update("2", false);
        update("1", false);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri rent = Uri.withAppendedPath(ProductContentProvider.CONTENT_URI, "2");
        Uri sale = Uri.withAppendedPath(ProductContentProvider.CONTENT_URI, "1");
        assertEquals(3, count(ProductContentProvider.CONTENT_URI));
        assertEquals(2, count(rent));
        assertEquals(1, count(sale));

        ContentValues values = new ContentValues();
        values.put("isBookmarked", true);
        assertEquals(0, resolver.update(sale, values, "productId = ?", new String[]{"1001"}));
        assertEquals(1, resolver.delete(rent, "productId = ?", new String[]{"1001"}));
        assertEquals(1, count(sale));
    }

    @Test
    public void mergeKeepsBlacklistedAndTheWindowOfOlderProducts() throws Exception {
        update("2", false);
        flag("isBlacklisted", 1001);
        JsonObject data = listings();
        JsonObject old = data.getAsJsonArray("products").get(1).getAsJsonObject().deepCopy();
        data.getAsJsonArray("products").remove(0);
        serve(data);
        assertEquals("Nothing new", update("2", false));
        assertEquals(2, count(ProductContentProvider.CONTENT_URI));

        old.addProperty("id", 1009);
        old.addProperty("posted", "2026-12-01T00:00:00Z");
        old.addProperty("updated", "2026-12-01T00:00:00Z");
        data.getAsJsonArray("products").add(old);
        serve(data);
        assertEquals("1 new", update("2", true));
        // Within an hour of asking for older products, a refresh asks for everything from the oldest stored date on.
        assertEquals("Nothing new", update("2", false));
        assertEquals(3, count(ProductContentProvider.CONTENT_URI));
        assertEquals("No older flats", update("2", true));
    }

    @Test
    public void updateFailuresAreToasted() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("No network connection", update("2", false));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        JsonObject data = listings();
        data.getAsJsonArray("products").get(0).getAsJsonObject().addProperty("updated", "yesterday");
        serve(data);
        assertEquals("Something went wrong", update("2", false));

        Files.writeString(LISTINGS, "{not json");
        assertEquals("The server answered with status 400", update("2", false));

        Files.delete(LISTINGS);
        assertEquals("The server does not respond", update("2", false));
    }

    @Test
    public void translationOfAProductWithoutDescriptionFails() {
        update("1", false);
        runService(TranslationService.class, new Intent().putExtra(TranslationService.INTENT_PRODUCT_ID, 2001L));
        assertEquals("Something went wrong", lastToast());
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ProductContentProvider.CONTENT_URI,
                new String[]{"isTranslated"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
    }
}
