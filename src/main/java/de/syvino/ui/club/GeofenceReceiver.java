package de.syvino.ui.club;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.activeandroid.query.Select;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import de.syvino.R;
import de.syvino.data.model.Club;
import de.syvino.ui.navigation.BaseActivity;
import de.syvino.ui.navigation.MainActivity;

/**
 * Receives the broadcasts sent through createRequestPendingIntent. An error is only read; a
 * transition posts a rating notification for each triggering club.
 */
public class GeofenceReceiver extends BroadcastReceiver {

    Intent broadcastIntent = new Intent();
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept so sendNotification can build intents and reach system services.
        this.context = context;

        if (LocationClient.hasError(intent)) {
            handleError(intent);
        } else {
            // The request id of each fence is the club id (Club.toGeoFence).
            for (Geofence geofence : LocationClient.getTriggeringGeofences(intent)) {
                Club club = new Select().from(Club.class).where("clubId = ?", geofence.getRequestId()).executeSingle();
                sendNotification(context.getString(R.string.rating_dialog_title), club);
            }
        }
    }

    private void handleError(Intent intent) {
        int errorCode = LocationClient.getErrorCode(intent);
    }

    private void sendNotification(String title, Club foundclub) {

        final Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction(BaseActivity.ACTION_RATE);
        notificationIntent.putExtra(BaseActivity.KEY_RATE_CLUB_ID, foundclub.getClubId());
        // Brings an existing MainActivity to the top and reuses it instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code and the notification id both use the club's row id modulo
        // Integer.MAX_VALUE, e.g. 2147483650 gives 3. Each club gets its own PendingIntent and
        // notification, and a repeat for the same club replaces the earlier one.
        final PendingIntent notificationPendingIntent = PendingIntent.getActivity(
                context, (int)(foundclub.getId() % Integer.MAX_VALUE),
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title + ": " + foundclub.getTitle())
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setLights(context.getResources().getColor(R.color.primary_green), 1000, 500)
                .setAutoCancel(true)
                // TODO Text properly
                .setContentText("hallo")
                .setContentIntent(notificationPendingIntent);

        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify((int)(foundclub.getId() % Integer.MAX_VALUE) , builder.build());
    }

    public static PendingIntent createRequestPendingIntent(Context context) {
        // A fixed request code of 0 with FLAG_UPDATE_CURRENT makes every call return the same
        // PendingIntent.
        Intent intent = new Intent("de.syvino.ui.club.ACTION_RECEIVE_GEOFENCE");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
