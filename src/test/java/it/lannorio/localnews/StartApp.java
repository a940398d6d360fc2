/*
 * Launches MainActivity once and waits until the visible texts stop changing. It then prints the
 * title, the screen texts and the visible drawer entries to standard output and draws the decor
 * view into a PNG file. Native graphics mode is what makes that drawing produce real pixels.
 */
package it.lannorio.localnews;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import it.lannorio.localnews.Activities.MainActivity;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the app from its launcher entry against the server stand-in,
 * with a device fix at -Dstart.lat/-Dstart.lon, or with the location permission denied when none is
 * given; prints what the screen shows and saves a screenshot to -Dstart.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        String lat = System.getProperty("start.lat"), lon = System.getProperty("start.lon");
        // A null location makes launch start without a device fix. The denial below then covers
        // the no-location path.
        MainActivity activity = launch(lat == null ? null : location(Double.parseDouble(lat), Double.parseDouble(lon)));
        if (lat == null)
            activity.onRequestPermissionsResult(23346, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new int[]{-1});
        View screen = activity.getWindow().getDecorView();
        List<String> shown = texts(screen);
        // The screen counts as settled after 25 checks in a row, 40 ms apart, with the same text
        // list, which is about one second without change. Any change sets the count back to zero.
        for (int stable = 0; stable < 25; Thread.sleep(40)) {
            tick();
            List<String> now = texts(screen);
            stable = now.equals(shown) ? stable + 1 : 0;
            shown = now;
        }
        System.out.println("== Title: " + activity.getTitle());
        for (String text : shown)
            System.out.println("== Screen: " + text);
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        for (int i = 0; i < drawer.getMenu().size(); i++) {
            MenuItem item = drawer.getMenu().getItem(i);
            if (item.isVisible())
                System.out.println("== Drawer: " + item.getTitle());
        }
        // The bitmap matches the decor view's laid-out size and uses 32-bit ARGB, so the draw
        // below captures the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + png);
    }
}
