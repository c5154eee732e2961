/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Task. The real library comes
 * with Play services / Firebase, which need the Play services app and Google's servers that these
 * machines lack; this one only holds a result that is already there.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * A finished, successful operation and its result.
 */
public class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    /**
     * The listener gets the result on the main thread, posted as the real Task does.
     */
    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(Task.this.result);
            }
        });
        return this;
    }
}
