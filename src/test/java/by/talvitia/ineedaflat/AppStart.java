package by.talvitia.ineedaflat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host, Robolectric: FlatApplication and the launcher SplashActivity from
 * the manifest, with the server stand-in on loopback. Does the host's part only (the services the
 * screen starts, their results, frames), prints what the list screen shows and saves
 * target/screenshot.png. Not part of the test suite; run it with mvn -q test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws IOException {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(1);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity((Class<Activity>) classOf(next), next).setup().get();
        idle(2);
        Intent update;
        while ((update = shadowOf(screen).getNextStartedService()) != null) {
            runService((Class) classOf(update), update);
        }
        System.out.println("Toast: " + lastToast());
        ListView list = screen.findViewById(android.R.id.list);
        waitFor(() -> list.getCount() > 0);
        try { // the update's result, which the system delivers to the screen's pending result
            java.lang.reflect.Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            result.setAccessible(true);
            result.invoke(screen, 2, 2, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle(1);
        shadowOf(list).populateItems();

        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getActionBar().getTitle() + "\"");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(" - " + text(row, R.id.flatTitle) + " | " + text(row, R.id.flatLocation) + " | "
                    + text(row, R.id.flatPrice) + " | " + text(row, R.id.flatArea) + " | " + text(row, R.id.flatRooms)
                    + " | " + text(row, R.id.flatDate));
        }
        list.requestLayout(); // at the screen's width again, after the host's populateItems
        ((DrawerLayout) screen.findViewById(R.id.drawer_layout)).closeDrawers(); // the first launch's menu, as a user closes it
        Bitmap bitmap = frames(screen.getWindow().getDecorView());
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
