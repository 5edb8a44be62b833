/*
 * Stand-in for Google Play services' tasks API (the Play services app is not on this host):
 * called with the result of a task that succeeded.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
