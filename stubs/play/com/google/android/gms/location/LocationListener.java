/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationListener. The real
 * library needs the Play services app on the phone, which these machines lack.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives the fixes requested with FusedLocationProviderApi.requestLocationUpdates.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
