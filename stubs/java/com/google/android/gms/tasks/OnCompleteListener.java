// Stand-in for com.google.android.gms.tasks.OnCompleteListener (Google Play services / Firebase can't run here): told when a task completes.
package com.google.android.gms.tasks;

/** Called when a task completes. */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
