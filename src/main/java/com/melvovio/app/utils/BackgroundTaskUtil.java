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
        fragment.onPreExecute(taskName);
        execute(fragment, new TaskCallback() {
            public Object doInBackground(String name, Object param) {
                return fragment.doInBackground(name, param);
            }

            public void onPostExecute(String name, Object result) {
                fragment.onPostExecute(name, result);
            }

            public void onProgressUpdate(String name, Object param) {
                fragment.onProgress(name, param);
            }

            public void onCancelled(String name) {
            }
        }, taskName, data);
    }

    /** A named task with its result handed back (SettingsFragment's shape). */
    public interface TaskCallback {
        Object doInBackground(String taskName, Object param);

        void onPostExecute(String taskName, Object result);

        void onProgressUpdate(String taskName, Object param);

        void onCancelled(String taskName);
    }

    /**
     * A named task. Either a setting changed in the background (runTask: resolveSetting does it,
     * revertSwitchOnFailure follows) or a task run by startTask (doInBackground, then onTaskFinished
     * with its result); each implementer writes the members of its kind.
     */
    public interface TaskListener {
        default void onTaskFinished(String taskName) {
        }

        default Object resolveSetting(String taskName, Object value) {
            return null;
        }

        default void onSettingUpdated(String taskName, Object result) {
        }

        default void revertSwitchOnFailure(String taskName, Object result) {
        }

        default Object doInBackground(String taskName, Object data) {
            return null;
        }

        default void onTaskProgress(String taskName, Object data) {
        }

        default void onTaskFinished(String taskName, Object result) {
        }

        default void onTaskCancelled(String taskName) {
        }
    }

    /** Runs the listener's doInBackground, then hands its result to onTaskFinished while the fragment is added. */
    public static <F extends Fragment & TaskListener> void startTask(F listener, String taskName, Object data) {
        start(listener, taskName, data, null);
    }

    /** startTask with a progress dialog showing the message until the task ends. */
    public static <F extends Fragment & TaskListener> void startTaskWithMessage(F listener, String taskName, Object data, String message) {
        android.app.ProgressDialog progress = new android.app.ProgressDialog(listener.requireContext());
        progress.setMessage(message);
        progress.show();
        start(listener, taskName, data, progress);
    }

    private static <F extends Fragment & TaskListener> void start(final F listener, String taskName, Object data, final android.app.Dialog progress) {
        execute(listener, new TaskCallback() {
            public Object doInBackground(String name, Object param) {
                return listener.doInBackground(name, param);
            }

            public void onPostExecute(String name, Object result) {
                if (progress != null) progress.dismiss();
                listener.onTaskFinished(name, result);
            }

            public void onProgressUpdate(String name, Object param) {
                listener.onTaskProgress(name, param);
            }

            public void onCancelled(String name) {
                if (progress != null) progress.dismiss();
                listener.onTaskCancelled(name);
            }
        }, taskName, data);
    }

    /** A task that a view runs: its result comes back to onPostExecute on the main thread. */
    public interface DownloadImageTask extends TaskCallback {
        android.content.Context getContext();

        void onProgress(String taskName, Object param);

        default void onProgressUpdate(String taskName, Object param) {
            onProgress(taskName, param);
        }
    }

    public static void runTask(DownloadImageTask task, String taskName, Object param) {
        execute(null, task, taskName, param);
    }

    /** Runs the task; its result is handed on while the fragment, if any, is added. */
    public static void execute(final Fragment fragment, final TaskCallback callback, final String taskName, final Object param) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... none) {
                return callback.doInBackground(taskName, param);
            }

            @Override
            protected void onPostExecute(Object result) {
                if (fragment == null || fragment.isAdded()) callback.onPostExecute(taskName, result);
            }

            @Override
            protected void onCancelled() {
                callback.onCancelled(taskName);
            }
        }.execute();
    }

    /** A task of a part that is no screen (ContactManager): its result, or its failure, comes back on the main thread. */
    public interface Task {
        android.content.Context getContext();

        Object executeTask(String taskId, Object input);

        void onTaskResult(String taskId, Object result);

        void onTaskError(String taskId, Object error);

        void onTaskProgress(String message);
    }

    private static final java.util.Set<String> running = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Whether a task of the id runs now. */
    public static boolean isRunning(String taskId) {
        return running.contains(taskId);
    }

    public static void start(Task task, String taskId, Object input) {
        execute(task, taskId, input);
    }

    public static void execute(final Task task, String taskId, Object input) {
        running.add(taskId);
        execute(null, new TaskCallback() {
            public Object doInBackground(String name, Object param) {
                return attempt(() -> task.executeTask(name, param));
            }

            public void onPostExecute(String name, Object result) {
                running.remove(name);
                if (result instanceof RuntimeException) task.onTaskError(name, result);
                else task.onTaskResult(name, ((Object[]) result)[0]);
            }

            public void onProgressUpdate(String name, Object param) {
                task.onTaskProgress(String.valueOf(param));
            }

            public void onCancelled(String name) {
                running.remove(name);
            }
        }, taskId, input);
    }

    /** The work's result in a one-element array, or the exception it threw. */
    private static Object attempt(java.util.function.Supplier<Object> work) {
        try {
            return new Object[]{work.get()};
        } catch (RuntimeException e) {
            return e;
        }
    }

    /** A named task whose result or failure is handed back (the check-in screens' shape). */
    public interface BackgroundTaskCallback {
        Object runBackgroundTask(String taskName, Object input);

        void onTaskSuccess(String taskName, Object result);

        void onTaskFailed(String error);

        void onTaskProgress(String taskName, Object input);
    }

    /** Runs the task with a progress dialog showing the message. */
    public static void executeTask(final Fragment fragment, final BackgroundTaskCallback callback, final String taskName, final Object input, String message) {
        final android.app.ProgressDialog progress = new android.app.ProgressDialog(fragment.requireContext());
        progress.setMessage(message);
        progress.show();
        execute(fragment, new TaskCallback() {
            public Object doInBackground(String name, Object param) {
                return attempt(() -> callback.runBackgroundTask(name, param));
            }

            public void onPostExecute(String name, Object result) {
                progress.dismiss();
                if (result instanceof RuntimeException) callback.onTaskFailed(((RuntimeException) result).getMessage());
                else callback.onTaskSuccess(name, ((Object[]) result)[0]);
            }

            public void onProgressUpdate(String name, Object param) {
                callback.onTaskProgress(name, param);
            }

            public void onCancelled(String name) {
                progress.dismiss();
            }
        }, taskName, input);
    }

    public static void runTask(final Fragment fragment, final TaskListener listener, final String taskName, final Object value) {
        execute(fragment, new TaskCallback() {
            public Object doInBackground(String name, Object param) {
                return listener.resolveSetting(name, param);
            }

            public void onPostExecute(String name, Object result) {
                listener.onSettingUpdated(name, result);
                listener.revertSwitchOnFailure(name, result);
                listener.onTaskFinished(name);
            }

            public void onProgressUpdate(String name, Object param) {
            }

            public void onCancelled(String name) {
            }
        }, taskName, value);
    }
}
