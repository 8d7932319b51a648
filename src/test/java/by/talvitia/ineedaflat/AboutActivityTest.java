package by.talvitia.ineedaflat;

import android.content.Intent;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import by.talvitia.ineedaflat.service.PostToServerService;
import by.talvitia.ineedaflat.v2.WebViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest extends AppTest {

    @Test
    public void rateOpensTheStorePageOrToastsWithoutAStore() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.rateAppBtn).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals("market://details?id=by.example.ineedaflat", store.getData().toString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.rateAppBtn).performClick();
        assertEquals(about.getString(R.string.about_marketError), lastToast());
    }

    @Test
    public void tryNotificationAsksTheServerToPushToThisDevice() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.tryNotificationBtn).performClick();
        runService(PostToServerService.class, shadowOf(about).getNextStartedService());
        assertEquals(about.getString(R.string.updateService_error_wrongStatusResponse, 400), lastToast());

        Registration.getInstance().storeRegistrationId("device-token"); // test-only: a stored push registration
        about.findViewById(R.id.tryNotificationBtn).performClick();
        runService(PostToServerService.class, shadowOf(about).getNextStartedService());
        assertEquals("/ineedaflat-server/api/tryNotification/v1", SERVER.received.get(0).get("path"));
        assertEquals("device-token", SERVER.received.get(0).get("gcmRegId"));
    }

    @Test
    public void registrationIsCachedPerAppVersion() {
        Registration registration = Registration.getInstance();
        assertNull(registration.getRegistrationId());
        registration.storeRegistrationId("device-token");
        assertEquals("device-token", registration.getRegistrationId());
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(PreferencesConsts.KEY_APP_VERSION, 44).commit();
        assertNull(registration.getRegistrationId());
    }

    @Test
    public void webViewShowsTheGivenUrlAndTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.URL, SERVER.baseUrl() + "/photos/flat1.png")
                .putExtra(WebViewActivity.TITLE, "Photo");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(SERVER.baseUrl() + "/photos/flat1.png", shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Photo", web.getActionBar().getTitle());
    }

    @Test
    public void imagesGoThroughTheResizeServiceOrShowThePlaceholder() {
        ImageView preview = new ImageView(RuntimeEnvironment.getApplication());
        FlatApplication.getInstance().getDrawableManager().showUsingProxy(SERVER.baseUrl() + "/photos/flat1.png", 96, 72, preview);
        String loading = ImageLoader.getInstance().getLoadingUriForView(preview); // the URI plus "_<width>x<height>"
        assertEquals(SERVER.baseUrl() + "/img?action=RESIZE&w=96&h=72&img=" + SERVER.baseUrl() + "/photos/flat1.png",
                loading.substring(0, loading.lastIndexOf('_')));

        ImageView none = new ImageView(RuntimeEnvironment.getApplication());
        FlatApplication.getInstance().getDrawableManager().showUsingProxy("null", 96, 72, none);
        assertEquals(R.drawable.no_photo_icon, shadowOf(none.getDrawable()).getCreatedFromResId());
    }
}
