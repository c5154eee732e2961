/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api. The real library
 * needs the Play services app on the phone, which these machines lack; this one only names an
 * API that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

/**
 * An API offered through GoogleApiClient, such as LocationServices.API.
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
