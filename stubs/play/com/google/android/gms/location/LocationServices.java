/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices. The real
 * fused location provider runs in the Play services app on the phone, which these machines lack;
 * this one hands the requests on to Android's own LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
