// Stand-in for Play services' Geofence: a circular region watched by LocationClient.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String mId;
        private int mTransitions;
        private double mLat, mLng;
        private float mRadius;
        private long mDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            mId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitions = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLat = latitude;
            mLng = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            mDuration = durationMillis;
            return this;
        }

        /**
         * Unlike Play services, whose build throws IllegalArgumentException when the request id,
         * transition types or region are unset, this stub builds the fence without any check.
         */
        public Geofence build() {
            return new CircleFence(mId, mTransitions, mLat, mLng, mRadius, mDuration);
        }
    }
}

/** The fence the builder makes; LocationClient reads its region. */
final class CircleFence implements Geofence {
    final String id;
    final int transitions;
    final double lat, lng;
    final float radius;
    final long duration;

    CircleFence(String id, int transitions, double lat, double lng, float radius, long duration) {
        this.id = id;
        this.transitions = transitions;
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
        this.duration = duration;
    }

    @Override
    public String getRequestId() {
        return id;
    }
}
