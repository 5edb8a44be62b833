/*
 * Stand-in for Google Play services' tasks API (the Play services app is not on this host):
 * called with a task once it has completed, successfully or not.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
