/*
 * Exposes the maps receive permission name as a compile-time string constant.
 */
package com.gallavo.android.refind;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE =
            "com.gallavo.android.locationapi.maps.permission.MAPS_RECEIVE";
    }
}
