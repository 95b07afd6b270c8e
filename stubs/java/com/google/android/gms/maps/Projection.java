// Stand-in for the Play services maps Projection: Web Mercator mapping between coordinates and
// screen pixels of the map view, for the camera and view size at the time it was taken.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final int mWidth, mHeight;
    private final double mWorld, mCenterX, mCenterY, mTargetX, mTargetY;

    /** pad: left, top, right, bottom; the camera target sits in the middle of the padded area. */
    Projection(CameraPosition camera, int width, int height, int[] pad, float density) {
        mWidth = width;
        mHeight = height;
        mWorld = worldSize(density, camera.zoom);
        mCenterX = pad[0] + (width - pad[0] - pad[2]) / 2.0;
        mCenterY = pad[1] + (height - pad[1] - pad[3]) / 2.0;
        mTargetX = x(camera.target.longitude);
        mTargetY = y(camera.target.latitude);
    }

    /** Width in pixels of the whole world at this zoom (256 dp tiles). */
    static double worldSize(float density, float zoom) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** Longitude as a fraction of the world's width, from the west. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, from the north. */
    static double y(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511288, Math.min(85.0511288, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - mTargetX;
        dx -= Math.floor(dx + 0.5); // the nearest copy of the world
        return new Point((int) Math.round(mCenterX + dx * mWorld),
                (int) Math.round(mCenterY + (y(location.latitude) - mTargetY) * mWorld));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude(mTargetY + (point.y - mCenterY) / mWorld),
                (mTargetX + (point.x - mCenterX) / mWorld) * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nw = fromScreenLocation(new Point(0, 0));
        LatLng se = fromScreenLocation(new Point(mWidth, mHeight));
        boolean allAround = mWidth >= mWorld;
        return new VisibleRegion(new LatLngBounds(
                new LatLng(se.latitude, allAround ? -180.0 : nw.longitude),
                new LatLng(nw.latitude, allAround ? 179.999999 : se.longitude)));
    }
}
