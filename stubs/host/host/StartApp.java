package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import de.syvino.R;
import de.syvino.ui.navigation.MainActivity;

/**
 * The app's start command (see README): starts the web service stand-in, launches MainActivity as
 * the launcher would, lets it load, prints what the screen shows and writes a PNG of it to
 * target/screen.png. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startWebService();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Host.runStartedServices();
            // Lets the map's clustering threads and the indicator's timed fade-out finish.
            Host.settle();

            View decor = activity.getWindow().getDecorView();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            View indicator = activity.findViewById(R.id.loadingIndicator);
            View map = activity.findViewById(R.id.map);
            System.out.println("Title:             " + activity.getSupportActionBar().getTitle());
            System.out.println("Section:           " + (shown == null ? "none" : shown.getClass().getSimpleName()));
            System.out.println("Drawer:            " + (activity.findViewById(R.id.drawer_layout) != null
                    ? "present, " + (activity.mNavigationDrawerFragment.isDrawerOpen() ? "open" : "closed") : "missing"));
            System.out.println("Loading indicator: " + (indicator == null ? "missing"
                    : indicator.getVisibility() == View.VISIBLE ? "showing" : "hidden"));
            System.out.println("Retry view:        " + (activity.findViewById(R.id.reloadContainer).getVisibility() == View.VISIBLE ? "showing" : "hidden"));
            if (map instanceof MapView) {
                System.out.println("Map markers:       " + ((MapView) map).getMap().getMarkers().size());
            }

            // Measure and layout at the decor view's own size run before draw, so the bitmap is
            // drawn from a fresh layout of the settled screen.
            decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, decor.getWidth(), decor.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen:            " + png.getAbsolutePath());
        } finally {
            Host.stopWebService();
        }
    }
}
