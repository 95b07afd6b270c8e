/*
 * Drives MainActivity's club map section in Robolectric against the stub web service and checks
 * the markers, camera, detail panel, filters, search and the intents the panel starts. Each test
 * restarts the service in setUp and calls start(), which builds the activity and takes its
 * ClubMapFragment and the GoogleMap of the fragment's MapView. Tests that need one club open
 * Isartal through openIsartal. After each interaction, settle() draws frames and advances the main
 * looper so the panel's slides and posted work finish before the assertions. Markers are looked up
 * by exact latitude only, so no two shown markers may share a latitude.
 */
package de.syvino.ui.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import de.syvino.R;
import de.syvino.data.model.Settings;
import de.syvino.ui.navigation.MainActivity;
import de.syvino.ui.widget.SlidingUpPanelLayout;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The club map screen from MainActivity's start against the stub web service.
 * At the first zoom the clubs form two clusters, c2 (Isartal) with c5, and c1 with c3 and c4.
 */
@RunWith(RobolectricTestRunner.class)
public class ClubMapTest {

    /**
     * These are the latitudes of the two cluster markers at the first zoom and of the Isartal and
     * Elbufer markers after zooming in; marker() compares with ==, so they must match the
     * positions exactly.
     */
    private static final double ISARTAL = 48.0712, ELBUFER = 53.5601;

    /**
     * This is the Robolectric application, used for the location manager, the package manager and
     * string resources; it exists before any activity is built.
     */
    private final Context mApp = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private ClubMapFragment mFragment;
    /**
     * Each call of start() replaces these four fields, which are null before the first call. mMap
     * belongs to the fragment's current view and must be fetched again whenever that view is
     * recreated.
     */
    private GoogleMap mMap;

    @Before
    public void setUp() {
        // Settings are reset and the service is stopped before it is started, so each test begins
        // from the same stored value and a fresh service, even when an earlier test left one
        // running.
        Settings.load().lastVersion = 0;
        Host.stopWebService();
        Host.startWebService();
    }

    @After
    public void tearDown() {
        // Several tests stop or restart the service themselves; it is stopped here either way.
        Host.stopWebService();
    }

    private void start() {
        // setup() runs create, start and resume and makes the activity visible; the club map is
        // the section MainActivity shows first.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mFragment = (ClubMapFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.container);
        mMap = ((MapView) mFragment.getView().findViewById(R.id.map)).getMap();
    }

    /** Device time passes and frames are drawn, so the panel's slides run to their end. */
    private void settle() {
        // The bitmap takes the decor view's size, so the window must already be laid out when this
        // runs.
        View decor = mActivity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Thirty frames of 16 ms move device time on by 480 ms, and each step is drawn before the
        // looper idles; a slide longer than that would still be running afterwards.
        for (int i = 0; i < 30; i++) {
            decor.draw(new Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        Host.settle();
    }

    /**
     * Returns the first marker whose latitude equals the argument. If none matches, it fails the
     * test with that latitude in the message instead of returning null.
     */
    private Marker marker(double latitude) {
        for (Marker marker : mMap.getMarkers()) {
            if (marker.getPosition().latitude == latitude) {
                return marker;
            }
        }
        throw new AssertionError("no marker at " + latitude);
    }

    private List<Double> latitudes() {
        List<Double> latitudes = new ArrayList<Double>();
        for (Marker marker : mMap.getMarkers()) {
            latitudes.add(marker.getPosition().latitude);
        }
        // A null comparator sorts in natural order, so the expected lists are written ascending,
        // for example [48.0712, 53.5601].
        latitudes.sort(null);
        return latitudes;
    }

    private void tap(double latitude) {
        // On a cluster marker this zooms in; on a single club's marker it opens the detail panel,
        // as markerTapFillsTheDetailAndClusterTapZooms shows.
        mMap.clickMarker(marker(latitude));
        settle();
    }

    /** Starts, zooms into Isartal's cluster and taps its marker. */
    private void openIsartal() {
        start();
        settle();
        // The first tap hits the cluster and zooms. After the zoom, Isartal's own marker has the
        // same latitude, so the second tap on it opens the club.
        tap(ISARTAL);
        tap(ISARTAL);
    }

    private String text(int id) {
        // The view must be a TextView, or the cast throws ClassCastException.
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // The click is followed by settle(), so the panel change, dialog or started intent it
        // causes is in place for the next assertion.
        mActivity.findViewById(id).performClick();
        settle();
    }

    private Intent started() {
        // Each call takes the intent off the queue. Tests call it once before a click to drain
        // older intents, so the next call returns only what the click started, or null if it
        // started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private SlidingUpPanelLayout panel() {
        return mFragment.getSlidingUpPanelLayout();
    }

    @Test
    public void clubsAppearAfterTheRefreshAndFromTheCacheOnTheNextStart() {
        start();
        // Before settle() lets the refresh run, the loading indicator is still visible.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.loadingIndicator).getVisibility());
        settle();
        // Zoomed to all clubs: two clusters drawn as count bitmaps; c6, with no coordinates, is
        // left out.
        assertEquals(List.of(ISARTAL, ELBUFER), latitudes());
        // A resource id of 0 marks the cluster icon as a generated bitmap, unlike the ic_map_pin_3
        // drawable that Isartal's own marker gets after the zoom.
        assertEquals(0, marker(ISARTAL).getOptions().getIcon().getResourceId());
        // The camera is centred between the outermost club longitudes: (6.7311 + 13.1702) / 2 =
        // 9.95065, checked within 1e-6.
        assertEquals((6.7311 + 13.1702) / 2, mMap.getCameraPosition().target.longitude, 1e-6);
        assertNotEquals(View.VISIBLE, mActivity.findViewById(R.id.loadingIndicator).getVisibility());

        // The next start shows the stored clubs even though the refresh fails.
        mController.pause().stop().destroy();
        // With the service down, the second start's refresh fails, so any markers can only come
        // from the clubs stored by the first start.
        Host.stopWebService();
        start();
        settle();
        assertFalse(mMap.getMarkers().isEmpty());
        // Because stored clubs exist, the failed refresh does not show the retry container, unlike
        // the first start without clubs tested below.
        assertNotEquals(View.VISIBLE, mActivity.findViewById(R.id.reloadContainer).getVisibility());
    }

    @Test
    public void aNewViewOfTheMapSectionShowsTheClubsOnItsOwnMap() {
        start();
        settle();
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // Detaching and attaching destroys and rebuilds the fragment's view while keeping the
        // fragment. commitNow applies each step at once.
        fm.beginTransaction().detach(mFragment).commitNow();
        fm.beginTransaction().attach(mFragment).commitNow();
        // The rebuilt view has a new MapView, so the map is fetched again; without this the
        // assertion would read the old map.
        mMap = ((MapView) mFragment.getView().findViewById(R.id.map)).getMap();
        settle();
        assertEquals(List.of(ISARTAL, ELBUFER), latitudes());
    }

    @Test
    public void failedRefreshWithoutClubsShowsRetryWhichLoadsThem() {
        // The service is down before the first start, so the refresh fails and no clubs have been
        // stored.
        Host.stopWebService();
        start();
        settle();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.reloadContainer).getVisibility());
        assertTrue(mMap.getMarkers().isEmpty());

        Host.startWebService();
        // Retrying with the service back up loads the clubs and hides the retry container.
        click(R.id.reloadButton);
        assertEquals(View.GONE, mActivity.findViewById(R.id.reloadContainer).getVisibility());
        assertEquals(List.of(ISARTAL, ELBUFER), latitudes());
    }

    @Test
    public void publicFilterReducesTheMarkersAndAllBringsThemBack() {
        start();
        settle();
        tap(ISARTAL);
        // After the zoom into Isartal's cluster, five markers show; this is the count the filters
        // change and restore.
        assertEquals(5, mMap.getMarkers().size());
        Menu menu = ((Toolbar) mActivity.findViewById(R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.action_filter).isVisible());

        // performIdentifierAction runs the menu item as if the user had chosen it.
        menu.performIdentifierAction(R.id.action_filter_public, 0);
        settle();
        // Only three markers stay, at latitudes 51.2612, 52.4231 and 53.5601.
        assertEquals(List.of(51.2612, 52.4231, ELBUFER), latitudes());
        menu.performIdentifierAction(R.id.action_filter_all, 0);
        settle();
        assertEquals(5, mMap.getMarkers().size());
    }

    @Test
    public void searchOpensTheOnlyMatchOrZoomsToSeveral() {
        start();
        settle();
        // No match: the camera stays where it was.
        String camera = mMap.getCameraPosition().toString();
        // newIntent delivers the search to the running activity, as a search from its own search
        // view would.
        mController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Minigolf Mond"));
        settle();
        assertEquals(camera, mMap.getCameraPosition().toString());

        mController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Golfclub"));
        settle();
        // Elbufer, Isartal, Wannsee-Ost and Schwarzwaldhöhe, not Rheinauen.
        assertEquals((8.2143 + 13.1702) / 2, mMap.getCameraPosition().target.longitude, 1e-6);
        assertFalse(panel().isPaneVisible());

        // The lowercase query still matches "Golfclub Isartal". As the only match, it opens the
        // panel at once.
        mController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "isartal"));
        settle();
        assertTrue(panel().isPaneVisible());
        assertEquals("Golfclub Isartal", text(R.id.title));
    }

    @Test
    public void markerTapFillsTheDetailAndClusterTapZooms() {
        start();
        settle();
        // The zoom is read before the tap so the test can check that tapping the cluster zoomed
        // in.
        float zoom = mMap.getCameraPosition().zoom;
        tap(ISARTAL);
        // Isartal's cluster holds Schwarzwaldhöhe too.
        assertEquals((8.2143 + 11.5043) / 2, mMap.getCameraPosition().target.longitude, 1e-6);
        assertTrue(mMap.getCameraPosition().zoom > zoom);
        // After the zoom, Isartal stands alone with a pin drawable instead of the count bitmap.
        assertEquals(R.drawable.ic_map_pin_3, marker(ISARTAL).getOptions().getIcon().getResourceId());

        tap(ISARTAL);
        // A single club's tap shows the panel collapsed, not expanded.
        assertTrue(panel().isPaneVisible() && panel().isCollapsed());
        assertEquals("Golfclub Isartal", text(R.id.title));
        assertEquals("HCP 36", text(R.id.clubHandycap));
        // For Isartal, the stub data gives handicap 36 and no price, shown as "N/A".
        assertEquals("N/A", text(R.id.clubPrice));
        // The logo straight from the image host, the picture through Thumbor.
        assertTrue(((ImageView) mActivity.findViewById(R.id.club_icon)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) mActivity.findViewById(R.id.clubImage)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void backAndMapTapsStepThePanelDown() {
        openIsartal();
        panel().expandPane();
        settle();
        assertTrue(panel().isExpanded());
        // Back on an expanded panel only collapses it; the activity does not finish.
        mActivity.onBackPressed();
        settle();
        assertTrue(panel().isCollapsed());
        assertFalse(mActivity.isFinishing());

        panel().expandPane();
        settle();
        // Each map tap steps the panel down one state: the first tap collapses the expanded panel,
        // the second hides it.
        mMap.clickMap(mMap.getCameraPosition().target);
        settle();
        assertTrue(panel().isPaneVisible() && panel().isCollapsed());
        mMap.clickMap(mMap.getCameraPosition().target);
        settle();
        assertFalse(panel().isPaneVisible());
    }

    @Test
    public void routeTimeShowsAndRouteRowStartsTheNavigation() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(ELBUFER);
        here.setLongitude(9.8412);
        here.setTime(System.currentTimeMillis());
        // The location is simulated before the activity starts, so the route to Isartal is
        // computed from Elbufer's position.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        openIsartal();
        assertEquals("10 h 06 min", text(R.id.routeDuration));

        started();
        // started() was drained just before, so the next intent is the one this row starts.
        click(R.id.container_route);
        Intent navigation = started();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // saddr is the simulated position and daddr is Isartal's position, each written with six
        // decimals.
        assertEquals("http://maps.google.com/maps?saddr=53.560100,9.841200&daddr=48.071200,11.504300",
                navigation.getDataString());
    }

    @Test
    public void phoneDialsOnlyWithADialerAndBookingOpensTheWebsite() {
        openIsartal();
        started();
        click(R.id.clubPhone);
        // With no activity resolving ACTION_DIAL, the phone row starts nothing.
        assertNull(started());

        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+49 89 8000002"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        // Registering a ResolveInfo for this exact intent makes the package manager report a
        // dialer for the club's number.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        // The marker is tapped again so the detail is refilled while a dialer is present.
        tap(ISARTAL);
        started();
        click(R.id.clubPhone);
        // Only the tel: URI is compared, not the action or flags.
        assertEquals(dial.getData(), started().getData());

        shadowOf(mApp.getPackageManager()).removeResolveInfosForIntent(dial, "dialer");
        // After the dialer is removed, the same click starts nothing again, without the detail
        // being refilled.
        click(R.id.clubPhone);
        assertNull(started());

        click(R.id.clubBooking);
        // The booking row opens the club's website from the stub data.
        assertEquals("http://www.gc-isartal.example", started().getDataString());
    }

    @Test
    public void ratingSendsTheStarsShowsTheServersRatingAndLocksTheClub() {
        openIsartal();
        click(R.id.container_rating);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
        // Five stars added to Isartal's 3.5 from two ratings give (3.5 × 2 + 5) / 3 = 4.0, which
        // the overall bar shows after the server's answer.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Isartal had 3.5 from two ratings.
        assertEquals(4.0f, ((RatingBar) mActivity.findViewById(R.id.ratingBarOverall)).getRating(), 1e-6);

        click(R.id.container_rating);
        // A second rating of the same club is refused with a toast instead of a dialog.
        assertEquals(mApp.getString(R.string.error_rating_to_soon), ShadowToast.getTextOfLatestToast());
    }
}
