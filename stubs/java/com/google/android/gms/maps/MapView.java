// Stand-in for the Play services MapView: a plain view holding the stand-in GoogleMap; it draws
// each marker's icon at its projected point and keeps the camera across saved state.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapView extends FrameLayout {
    private static final String KEY_STATE = "map_state";
    private final GoogleMap mMap = new GoogleMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This stub always returns its map, whereas Play services' getMap can return null while the
     * map is unavailable.
     */
    public GoogleMap getMap() {
        return mMap;
    }

    public void onCreate(Bundle savedInstanceState) {
        Bundle state = savedInstanceState == null ? null : (Bundle) savedInstanceState.getParcelable(KEY_STATE);
        if (state != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(state.getDouble("lat"),
                    state.getDouble("lng")), state.getFloat("zoom")));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = mMap.getCameraPosition();
        Bundle state = new Bundle();
        state.putDouble("lat", camera.target.latitude);
        state.putDouble("lng", camera.target.longitude);
        state.putFloat("zoom", camera.zoom);
        outState.putParcelable(KEY_STATE, state);
    }

    /**
     * These lifecycle calls do nothing here, whereas Play services' MapView needs them forwarded
     * to run and release its renderer.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Projection projection = mMap.getProjection();
        for (Marker marker : mMap.getMarkers()) {
            MarkerOptions options = marker.getOptions();
            BitmapDescriptor icon = options.getIcon();
            Bitmap bitmap = icon == null ? null : icon.getBitmap(getResources());
            Point p = projection.toScreenLocation(marker.getPosition());
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, p.x - options.getAnchorU() * bitmap.getWidth(),
                        p.y - options.getAnchorV() * bitmap.getHeight(), mPaint);
            } else {
                canvas.drawCircle(p.x, p.y, 8 * getResources().getDisplayMetrics().density, mPaint);
            }
        }
    }
}
