// Stand-in for Play services' LocationClient, the location device's part: it connects at once,
// hands on the platform's last known location, and watches the platform's location updates to
// send an added geofence's PendingIntent when a new location leaves (or enters) the fence.
// The fences are the device's, not a connection's: they outlive disconnect(), a request id added
// by any client replaces the earlier fence, and turning location off drops them all.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    private static final String EXTRA_ERROR = "gms.location.error";
    private static final String EXTRA_TRANSITION = "gms.location.transition";
    private static final String EXTRA_IDS = "gms.location.requestIds";
    private static final int GEOFENCE_NOT_AVAILABLE = 1000;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    // The device's state; a new application (process) starts without fences.
    private static Context sContext;
    private static LocationManager sLocationManager;
    private static final Map<String, Fence> sFences = new LinkedHashMap<String, Fence>();
    private static boolean sListening;
    private static Location sPrevious;

    private final ConnectionCallbacks mCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected;

    private static final class Fence {
        CircleFence geofence;
        PendingIntent intent;
        long until;
    }

    private static final LocationListener sListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Geofencing needs location: with it off, the fences are dropped and their owners told.
            if (sLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || sLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return;
            }
            List<PendingIntent> told = new ArrayList<PendingIntent>();
            for (Fence f : sFences.values()) {
                if (!told.contains(f.intent)) {
                    told.add(f.intent);
                    send(f.intent, new Intent().putExtra(EXTRA_ERROR, GEOFENCE_NOT_AVAILABLE));
                }
            }
            sFences.clear();
        }
    };

    public LocationClient(Context context, ConnectionCallbacks callbacks,
                          OnConnectionFailedListener failedListener) {
        // The failure listener is ignored, so this stub never reports a failed connection, unlike
        // Play services, which calls onConnectionFailed when Play services is missing or out of
        // date.
        mCallbacks = callbacks;
        if (sContext != context.getApplicationContext()) {
            sContext = context.getApplicationContext();
            sLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            sFences.clear();
            sListening = false;
            sPrevious = null;
        }
    }

    @Override
    public void connect() {
        mConnected = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnected) {
                    mCallbacks.onConnected(null);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        mConnected = false;
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    /** The newest of the platform's last known locations (GPS first on a tie). */
    public Location getLastLocation() {
        Location best = null;
        for (String provider : PROVIDERS) {
            Location l = sLocationManager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    /** Keeps the fences (a request id replaces an earlier one) and watches the platform's locations. */
    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
                             final OnAddGeofencesResultListener listener) {
        // Unlike Play services, which throws IllegalStateException when the client is not
        // connected and caps an app at 100 geofences, this stub adds fences whether connected or
        // not, and without any limit.
        final String[] ids = new String[geofences.size()];
        for (int i = 0; i < ids.length; i++) {
            Fence f = new Fence();
            f.geofence = (CircleFence) geofences.get(i);
            f.intent = pendingIntent;
            f.until = f.geofence.duration < 0 ? Long.MAX_VALUE
                    : SystemClock.elapsedRealtime() + f.geofence.duration;
            ids[i] = f.geofence.id;
            sFences.put(ids[i], f);
        }
        if (sPrevious == null) {
            sPrevious = getLastLocation();
        }
        if (!sListening) {
            sListening = true;
            for (String provider : sLocationManager.getAllProviders()) {
                sLocationManager.requestLocationUpdates(provider, 0, 0f, sListener, Looper.getMainLooper());
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The status is always 0 (success) in this stub, where Play services can report an
                // error status such as too many geofences.
                listener.onAddGeofencesResult(0, ids);
            }
        });
    }

    private static void onNewLocation(Location location) {
        Location previous = sPrevious;
        sPrevious = location;
        if (previous == null) {
            return;
        }
        // One intent per PendingIntent and transition, naming all fences crossed.
        Map<List<Object>, ArrayList<String>> crossed = new LinkedHashMap<List<Object>, ArrayList<String>>();
        long now = SystemClock.elapsedRealtime();
        for (Fence f : sFences.values()) {
            boolean was = inside(f.geofence, previous), is = inside(f.geofence, location);
            int transition = was && !is ? Geofence.GEOFENCE_TRANSITION_EXIT
                    : !was && is ? Geofence.GEOFENCE_TRANSITION_ENTER : 0;
            if ((f.geofence.transitions & transition) != 0 && now < f.until) {
                List<Object> key = Arrays.<Object>asList(f.intent, transition);
                if (!crossed.containsKey(key)) {
                    crossed.put(key, new ArrayList<String>());
                }
                crossed.get(key).add(f.geofence.id);
            }
        }
        for (Map.Entry<List<Object>, ArrayList<String>> e : crossed.entrySet()) {
            send((PendingIntent) e.getKey().get(0), new Intent()
                    .putExtra(EXTRA_TRANSITION, (Integer) e.getKey().get(1))
                    .putExtra(EXTRA_IDS, e.getValue().toArray(new String[0])));
        }
    }

    private static boolean inside(CircleFence f, Location l) {
        float[] distance = new float[1];
        Location.distanceBetween(f.lat, f.lng, l.getLatitude(), l.getLongitude(), distance);
        return distance[0] <= f.radius;
    }

    private static void send(PendingIntent intent, Intent fillIn) {
        try {
            intent.send(sContext, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // The owner cancelled it: nothing to tell.
        }
    }

    public static boolean hasError(Intent intent) {
        return intent.hasExtra(EXTRA_ERROR);
    }

    public static int getErrorCode(Intent intent) {
        return intent.getIntExtra(EXTRA_ERROR, -1);
    }

    public static int getGeofenceTransition(Intent intent) {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    /** The crossed fences, rebuilt from their request ids; null if the intent names none. */
    public static List<Geofence> getTriggeringGeofences(Intent intent) {
        String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
        if (ids == null) {
            return null;
        }
        List<Geofence> fences = new ArrayList<Geofence>();
        for (String id : ids) {
            fences.add(new Geofence.Builder().setRequestId(id)
                    .setTransitionTypes(getGeofenceTransition(intent)).build());
        }
        return fences;
    }
}
