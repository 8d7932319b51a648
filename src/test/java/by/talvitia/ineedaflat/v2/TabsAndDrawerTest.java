package by.talvitia.ineedaflat.v2;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import by.talvitia.ineedaflat.AboutActivity;
import by.talvitia.ineedaflat.AppTest;
import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.SplashActivity;
import by.talvitia.ineedaflat.v2.rent.RentFlatsActivity;
import by.talvitia.ineedaflat.v2.sale.SaleFlatsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsAndDrawerTest extends AppTest {

    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void drawerOpensOnFirstLaunchOnlyAndSwitchesScreens() {
        RentFlatsActivity rent = Robolectric.buildActivity(RentFlatsActivity.class).setup().get();
        DrawerLayout drawer = rent.findViewById(R.id.drawer_layout);
        View menu = rent.findViewById(R.id.list_slidermenu);
        idle(2);
        frames(rent.getWindow().getDecorView());
        assertTrue(drawer.isDrawerOpen(menu));

        ListView items = (ListView) menu;
        shadowOf(items).populateItems();
        assertEquals("Rent\nSale\nAbout\n", texts(items));
        shadowOf(items).performItemClick(0);
        frames(rent.getWindow().getDecorView());
        assertFalse(drawer.isDrawerOpen(menu));
        assertFalse(rent.isFinishing());

        shadowOf(items).performItemClick(1);
        assertEquals(SaleFlatsActivity.class.getName(), shadowOf(rent).getNextStartedActivity().getComponent().getClassName());
        assertTrue(rent.isFinishing());
        assertEquals(SaleFlatsActivity.class.getName(), PreferenceManager.getDefaultSharedPreferences(rent)
                .getString(SplashActivity.PROP_SPLASH_LAST_OPENED_ACTIVITY, null));

        SaleFlatsActivity sale = Robolectric.buildActivity(SaleFlatsActivity.class).setup().get();
        idle(2);
        assertFalse(((DrawerLayout) sale.findViewById(R.id.drawer_layout)).isDrawerOpen(sale.findViewById(R.id.list_slidermenu)));
        shadowOf((ListView) sale.findViewById(R.id.list_slidermenu)).performItemClick(2);
        assertEquals(AboutActivity.class.getName(), shadowOf(sale).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mapTabShowsThatItNeedsPlayServices() {
        RentFlatsActivity rent = Robolectric.buildActivity(RentFlatsActivity.class).setup().get();
        rent.getActionBar().selectTab(rent.getActionBar().getTabAt(1));
        idle(1);
        ProductMapFragment map = (ProductMapFragment) rent.getFragmentManager().findFragmentByTag("MapTab");
        assertTrue(texts(map.getView()).contains("won't run without Google Play services"));
    }

    @Test
    public void bookmarkedTabListsTheSectionsBookmarksAndOpensThem() {
        RentFlatsActivity rent = Robolectric.buildActivity(RentFlatsActivity.class).setup().get();
        idle(2);
        runService(ProductUpdateService.class, shadowOf(rent).getNextStartedService());
        ContentValues bookmark = new ContentValues();
        bookmark.put("isBookmarked", true);
        rent.getContentResolver().update(ProductContentProvider.CONTENT_URI, bookmark, "productId = ?", new String[]{"1002"});

        ActionBar actionBar = rent.getActionBar();
        actionBar.selectTab(actionBar.getTabAt(2));
        idle(0);
        BookmarkedListFragment bookmarked = (BookmarkedListFragment) rent.getFragmentManager().findFragmentByTag("BookmarkedTab");
        ListView list = bookmarked.getListView();
        waitFor(() -> list.getCount() == 1);
        shadowOf(list).populateItems();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.bookmarkedIcon).getVisibility());
        shadowOf(list).performItemClick(0);
        Intent details = shadowOf(rent).getNextStartedActivity();
        assertEquals(1002L, details.getLongExtra("INTENT_PRODUCT_ID", 0));
    }
}
