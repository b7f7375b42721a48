package com.google.android.gms.tasks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' Task (play-services-tasks): the result of an asynchronous
 * call. A TaskCompletionSource completes it once; every listener runs on the main thread, after
 * completion, whether it was added before or after. A listener tied to an activity is dropped
 * once that activity has stopped. No task here is ever cancelled.
 */
public class Task<TResult> {

    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> pending = new ArrayList<>();

    Task() {
    }

    synchronized void finish(TResult result, Exception exception) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        this.result = result;
        this.exception = exception;
        complete = true;
        for (Runnable r : pending) {
            post(r);
        }
        pending.clear();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private synchronized void whenComplete(Runnable r) {
        if (complete) {
            post(r);
        } else {
            pending.add(r);
        }
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeExecutionException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (isSuccessful()) {
                    listener.onSuccess(result);
                }
            }
        });
        return this;
    }

    /** The listener is dropped once the activity has stopped. */
    public Task<TResult> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super TResult> listener) {
        final boolean[] stopped = whileStarted(activity);
        return addOnSuccessListener(new OnSuccessListener<TResult>() {
            @Override
            public void onSuccess(TResult value) {
                if (!stopped[0]) {
                    listener.onSuccess(value);
                }
            }
        });
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (exception != null) {
                    listener.onFailure(exception);
                }
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(final Activity activity, final OnFailureListener listener) {
        final boolean[] stopped = whileStarted(activity);
        return addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (!stopped[0]) {
                    listener.onFailure(e);
                }
            }
        });
    }

    /** A flag that turns true when the activity stops. */
    private static boolean[] whileStarted(final Activity activity) {
        final boolean[] stopped = {false};
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity a) {
                if (a == activity) {
                    stopped[0] = true;
                    a.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
        return stopped;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public Task<TResult> addOnCanceledListener(final OnCanceledListener listener) {
        // The listener is not kept here; Play services would call it on cancellation.
        return this;
    }
}
