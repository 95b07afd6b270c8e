// Stand-in for the Play services maps CameraUpdate: a camera move made by CameraUpdateFactory
// and applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    /**
     * These zoom limits are fixed in this stub, whereas Play services takes them from the map,
     * where the maximum depends on the map type and the place shown.
     */
    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
    private final LatLng mTarget;
    private final float mZoom; // NaN keeps the zoom
    private final LatLngBounds mBounds;
    private final int mWidth, mHeight, mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }

    CameraPosition apply(CameraPosition camera, int viewWidth, int viewHeight, int[] pad, float density) {
        if (mBounds == null) {
            float zoom = Float.isNaN(mZoom) ? camera.zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mZoom));
            return CameraPosition.fromLatLngZoom(mTarget, zoom);
        }
        int width = mWidth, height = mHeight;
        if (width == 0) {
            if (viewWidth == 0 || viewHeight == 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            width = viewWidth - pad[0] - pad[2];
            height = viewHeight - pad[1] - pad[3];
        }
        // The largest zoom at which the bounds fit into the box less the padding on every side.
        double west = Projection.x(mBounds.southwest.longitude), dx = Projection.x(mBounds.northeast.longitude) - west;
        if (dx < 0) {
            dx += 1;
        }
        double north = Projection.y(mBounds.northeast.latitude), dy = Projection.y(mBounds.southwest.latitude) - north;
        double tile = Projection.worldSize(density, 0);
        double scale = Math.min(Math.max(1, width - 2 * mPadding) / (tile * dx),
                Math.max(1, height - 2 * mPadding) / (tile * dy));
        float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
        return CameraPosition.fromLatLngZoom(new LatLng(Projection.latitude(north + dy / 2),
                (west + dx / 2) * 360.0 - 180.0), zoom);
    }
}
