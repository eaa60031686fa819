// Stand-in for com.google.android.gms.tasks.Task (Google Play services / Firebase can't run here): a task that is already complete.
package com.google.android.gms.tasks;

/** A finished, successful task holding its result. */
public class Task<T> {

    private final T result;

    public Task(T result) {
        this.result = result;
    }

    /** Calls the listener at once, since the task is already complete. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }
}
