package by.talvitia.ineedaflat;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import by.talvitia.ineedaflat.v2.rent.RentFlatsActivity;
import by.talvitia.ineedaflat.v2.sale.SaleFlatsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTest {

    private Intent splashThen(ActivityController<SplashActivity> splash) {
        splash.setup();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        idle(1);
        assertTrue(splash.get().isFinishing());
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    @Test
    public void opensRentListWhenNothingStoredAndWarnsWithoutPlayServices() {
        Intent next = splashThen(Robolectric.buildActivity(SplashActivity.class));
        assertEquals(RentFlatsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.googlePlayServices_warning), lastToast());
    }

    @Test
    public void opensTheLastOpenedListScreen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SplashActivity.PROP_SPLASH_LAST_OPENED_ACTIVITY, SaleFlatsActivity.class.getName()).commit();
        Intent next = splashThen(Robolectric.buildActivity(SplashActivity.class));
        assertEquals(SaleFlatsActivity.class.getName(), next.getComponent().getClassName());
    }
}
