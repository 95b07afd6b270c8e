// Stand-in for the Play services maps Marker: a marker on the stand-in GoogleMap, which makes it
// (addMarker), lists it (getMarkers) and redraws when it moves or goes.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final String mId;
    private final MarkerOptions mOptions;
    private final Collection<Marker> mMap;
    private final Runnable mOnChange;
    private volatile LatLng mPosition;

    /** Called by GoogleMap.addMarker: map is the map's marker list, onChange redraws it. */
    public Marker(String id, MarkerOptions options, Collection<Marker> map, Runnable onChange) {
        mId = id;
        mOptions = options;
        mPosition = options.getPosition();
        mMap = map;
        mOnChange = onChange;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mOnChange.run();
    }

    public void remove() {
        mMap.remove(this);
        mOnChange.run();
    }

    /** Device side: the icon and anchor the marker was added with. */
    public MarkerOptions getOptions() {
        return mOptions;
    }
}
