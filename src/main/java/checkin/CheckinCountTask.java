/*
 * Fetches the current event's check-in count from the server in the background and replaces that
 * event's stored rows with the returned ones. onPreExecute tells the optional callback the task
 * has started. doInBackground returns null on success or when the fetch is skipped, and otherwise
 * returns an error message. onPostExecute then broadcasts an update intent and reports success or
 * error to the callback.
 */
package checkin;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.PreferenceUtils;
import com.melvovio.app.utils.ServerDataStore;

import java.util.ArrayList;
import java.util.List;

import listeners.CheckinCallback;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import database.Database;

public class CheckinCountTask extends AsyncTask<Void, Boolean, String> {
	Context context;
	CheckinCallback listener;

	@Override
	protected String doInBackground(Void... p) {
		// Skips the request when the count for this event is already known
		boolean shouldExecuteCall = PreferenceUtils.instance
				.hasRecentCheckinCount(context, EventSession.getInstance()
						.getEventId());

		// Returning null here means onPostExecute still broadcasts and reports success even though
		// nothing was fetched.
		if (shouldExecuteCall) {
			return null;
		}
		String errorMessage = null;
		if (context != null) {
			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			final String eventId = EventSession.getInstance().getEventId();
			params.add(new BasicNameValuePair("eventid", eventId));

			final String response = ApiClient.fetch("checkin/checkincount", params);
			try {
				final JSONObject json = new JSONObject(response);
				if (json.has("status") && json.getInt("status") == 200) {
					final JSONArray data = json.getJSONArray("data");
					// Rows for this event are deleted only after a 200 status, so a failed
					// response keeps the old data, while an empty data array leaves no rows.
					Database.delete("checkincount", "eventid = ?", new String[]{eventId});

					for (int i = 0; i < data.length(); i++) {
						ServerDataStore.save("checkincount", data.getJSONObject(i));
					}
				} else {
					if (json.has("error")) {
						errorMessage = json.getString("error");

					} else {
						errorMessage = "Something went wrong";
					}
				}

			} catch (Exception e) {

				e.printStackTrace();
				// Any JSON failure, such as a missing "data" array, becomes the error message.
				errorMessage = e.getLocalizedMessage();
			}

		}
		return errorMessage;
	}

	@Override
	protected void onPostExecute(String errorMessage) {
		super.onPostExecute(errorMessage);
		if (context != null) {
			// The action is the app's package name plus ".checkin_count_updated", and it is sent
			// whether or not an error occurred.
			final Intent intent = new Intent(context.getPackageName()
					+ ".checkin_count_updated");
			context.sendBroadcast(intent);
		}
		if (listener != null) {

			if (errorMessage != null) {
				listener.onError(errorMessage);
			} else {

				listener.onSuccess();
			}
		}

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (listener != null) {
			listener.onStart();
		}
	}

	/**
	 * With no callback, the broadcast is the only completion signal.
	 */
	public CheckinCountTask(Context ctx) {
		this.context = ctx;
		this.listener = null;
	}

	public CheckinCountTask(Context ctx, CheckinCallback callback) {
		this.context = ctx;
		this.listener = callback;
	}

}
