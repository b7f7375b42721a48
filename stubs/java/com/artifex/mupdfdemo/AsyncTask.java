package com.artifex.mupdfdemo;

import java.util.concurrent.Executor;

/**
 * Stand-in for the MuPDF viewer's own copy of AsyncTask: doInBackground runs on the pool, and
 * onPostExecute on the main thread, through android.os.AsyncTask.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    public static final Executor THREAD_POOL_EXECUTOR = android.os.AsyncTask.THREAD_POOL_EXECUTOR;

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    /**
     * Each call starts a new task in this stub, unlike android.os.AsyncTask, which throws when one
     * task is executed twice.
     */
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        new android.os.AsyncTask<Void, Void, Result>() {
            @Override
            protected Result doInBackground(Void... unused) {
                return AsyncTask.this.doInBackground(params);
            }

            @Override
            protected void onPostExecute(Result result) {
                AsyncTask.this.onPostExecute(result);
            }
        }.executeOnExecutor(THREAD_POOL_EXECUTOR);
        return this;
    }
}
