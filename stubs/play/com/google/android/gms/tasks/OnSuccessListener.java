/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.OnSuccessListener. The real
 * library comes with Play services / Firebase, which need the Play services app and Google's
 * servers that these machines lack.
 */
package com.google.android.gms.tasks;

/**
 * Told the result of a Task that succeeded.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
