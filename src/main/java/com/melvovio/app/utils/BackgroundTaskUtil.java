package com.melvovio.app.utils;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

/**
 * Runs a named piece of work off the main thread and hands its result back on it, while the
 * fragment is still added.
 */
public class BackgroundTaskUtil {
    public interface Callback {
        Object doInBackground(String taskName, Object data);

        void onPreExecute(String taskName);

        void onPostExecute(String taskName, Object result);

        void onProgress(String taskName, Object data);
    }

    public static <F extends Fragment & Callback> void execute(final F fragment, final String taskName, final Object data) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected void onPreExecute() {
                fragment.onPreExecute(taskName);
            }

            @Override
            protected Object doInBackground(Void... none) {
                return fragment.doInBackground(taskName, data);
            }

            @Override
            protected void onPostExecute(Object result) {
                if (fragment.isAdded()) fragment.onPostExecute(taskName, result);
            }
        }.execute();
    }
}
