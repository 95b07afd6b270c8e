package de.syvino.ui.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.location.LocationClient;

import de.syvino.R;
import de.syvino.data.model.Settings;
import de.syvino.ui.navigation.MainActivity;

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
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The rating reminder from the app's start: the clubs' fences are added once the clubs arrive,
 * leaving one notifies through the manifest's GeofenceReceiver, and the notification opens the
 * club's rating dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceReceiverTest {

    // Club c1 of the stub data: 53.5601 / 9.8412 with a 900 m fence.
    private static final String TITLE = "Golfclub Elbufer Hamburg";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final LocationManager mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    private final ShadowNotificationManager mNotifications =
            shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() {
        Settings.load().lastVersion = 0;
        Host.stopWebService();
        Host.startWebService();
        // The last known location lies inside c1's fence; the clubs come from the web service.
        moveTo(53.5605, 9.8420);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
    }

    @After
    public void tearDown() {
        Host.stopWebService();
    }

    private void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(mLocationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingFenceNotifiesAndOpensRatingDialog() {
        moveTo(53.5601, 9.8700);    // about 1.9 km east: out of c1's fence, in no other

        List<Notification> posted = mNotifications.getAllNotifications();
        assertEquals(1, posted.size());
        String title = posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        assertEquals(mContext.getString(R.string.rating_dialog_title) + ": " + TITLE, title);

        Intent intent = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        mController.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(TITLE, ((TextView) dialog.findViewById(R.id.description)).getText().toString());
        assertEquals(TITLE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingFenceAfterTheAppIsClosedStillNotifies() {
        // The fences are the device's: they outlive the client that ClubMapFragment disconnects.
        mController.pause().stop().destroy();
        moveTo(53.5601, 9.8700);

        List<Notification> posted = mNotifications.getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(mContext.getString(R.string.rating_dialog_title) + ": " + TITLE,
                posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void errorIntentPostsNothing() {
        // Location turned off: the device drops the fences and sends the error instead.
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(LocationClient.hasError(sent.get(sent.size() - 1)));
        assertEquals(0, mNotifications.size());
    }
}
