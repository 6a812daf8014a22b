/*
 * Runs the check-in sync off the main thread, then broadcasts a package-scoped
 * "checkin_count_updated" intent so this app's receivers reload their counts.
 */
package tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import checkindata.SyncTask;

/** Syncs the event's check-ins (checkindata.SyncTask) in the background, then has the counters reload. */
public class RegistrantSyncTask extends AsyncTask<Void, Void, String> {
    private final Context context;

    public RegistrantSyncTask(Context context) {
        // Holds the application context so a closed activity is not kept alive while the sync
        // runs.
        this.context = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(Void... none) {
        return SyncTask.sync(null);
    }

    @Override
    protected void onPostExecute(String error) {
        context.sendBroadcast(new Intent(context.getPackageName() + ".checkin_count_updated").setPackage(context.getPackageName()));
    }
}
