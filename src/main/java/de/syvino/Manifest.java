package de.syvino;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name prefixed with this app's package, de.syvino.
         */
        public static final String MAPS_RECEIVE="de.syvino.permission.MAPS_RECEIVE";
    }
}
