// Stand-in for Google Play services' Task: the result of an operation that the Firebase stand-ins
// finish at once; listeners are called on the main thread, as the real Task does.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        // From the UI thread this runs at once; Play services' Task posts it.
        activity.runOnUiThread(() -> listener.onComplete(this));
        return this;
    }

    public <R> Task<R> onSuccessTask(SuccessContinuation<T, R> continuation) {
        if (!isSuccessful()) {
            return new Task<R>(null, exception);
        }
        try {
            return continuation.then(result);
        } catch (Exception e) {
            return new Task<R>(null, e);
        }
    }
}
