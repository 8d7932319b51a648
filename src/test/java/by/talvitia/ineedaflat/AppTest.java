package by.talvitia.ineedaflat;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import android.app.IntentService;
import flatserver.FlatServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the server stand-in from stubs/ on loopback, with the app's one setting
 * pointed at it before any app class reads it, and the host's part Robolectric leaves out
 * (delivering a started service's intent to the service).
 */
public abstract class AppTest {
    protected static final FlatServer SERVER;
    protected static final Path LISTINGS;

    static {
        try {
            LISTINGS = Files.createTempFile("listings", ".json");
            SERVER = new FlatServer(0, LISTINGS, Paths.get("stubs/photos"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("ineedaflat.server", SERVER.baseUrl());
    }

    /** Each test starts from the listings in stubs/ and an empty record of what the server got. */
    @org.junit.Before
    public void resetServer() throws IOException {
        Files.copy(Paths.get("stubs/listings.json"), LISTINGS, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        SERVER.received.clear();
        // One process per test here: Registration's singleton must not keep an earlier test's context.
        try {
            java.lang.reflect.Field instance = Registration.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The options menu as the platform builds it for the activity. */
    protected static android.view.Menu optionsMenu(android.app.Activity activity) {
        android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    protected static com.google.gson.JsonObject listings() throws IOException {
        return com.google.gson.JsonParser.parseString(Files.readString(LISTINGS)).getAsJsonObject();
    }

    protected static void serve(com.google.gson.JsonObject listings) throws IOException {
        Files.writeString(LISTINGS, listings.toString());
    }

    protected static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Draws frames as the screen would, which is what moves the drawer's slide along; gives the last one. */
    protected static android.graphics.Bitmap frames(android.view.View view) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        for (int i = 0; i < 20; i++) {
            view.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return bitmap;
    }

    /** Lets the main looper and the loaders' background threads work until the condition holds. */
    protected static void waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(0);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in 5 s");
        }
    }

    /** Runs a started IntentService's work for the intent, as the system would, then its toasts. */
    @SuppressWarnings("unchecked")
    protected static <T extends IntentService> T runService(Class<T> type, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        try {
            java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle(0);
        return controller.get();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
