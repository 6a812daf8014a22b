/*
 * Saves the user's edited profile to profile/update on a background AsyncTask and reports the
 * outcome through SaveCallback on the main thread. The form fields become name/value params before
 * the task starts. The picture file, if there is one, is read and base64-encoded in the
 * background. On status "200" the reply's "data" is handed to UserSession.updateUser.
 */
package app.profile;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;

import com.melvovio.app.utils.ApiClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import session.UserSession;

/**
 * Saves the user's profile at the backend (profile/update); a new picture goes along as base64,
 * an empty imageurl without one removes the picture.
 */
public class ProfileApi {
    public interface SaveCallback {
        void onProfileSaved();

        void onProfileSaveFailed();
    }

    public static void updateProfile(final SaveCallback callback, final Activity activity, String id, String eventId, String firstName,
                                     String name, String company, String function, String email, String phone, String description,
                                     String country, String imageUrl, final File picture) {
        final List<NameValuePair> params = new ArrayList<>();
        String[][] fields = {{"registrantid", id}, {"eventid", eventId}, {"firstname", firstName}, {"name", name}, {"company", company},
                {"function", function}, {"email", email}, {"phonenr", phone}, {"description", description}, {"country", country},
                {"imageurl", imageUrl}};
        // Each row is a name followed by its value, and the params are posted in this order.
        for (String[] field : fields) params.add(new BasicNameValuePair(field[0], field[1]));
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... none) {
                try {
                    if (picture != null) {
                        // NO_WRAP keeps the encoded picture on one line without line breaks. The
                        // file is read here, off the main thread.
                        params.add(new BasicNameValuePair("picture", Base64.encodeToString(Files.readAllBytes(picture.toPath()), Base64.NO_WRAP)));
                    }
                    // String.valueOf turns a null reply into the text "null", which is not a JSON
                    // object, so parsing throws and the save counts as failed.
                    JSONObject answer = new JSONObject(String.valueOf(ApiClient.post("profile/update", params, activity)));
                    // Any status other than the string "200", including a missing one, fails and
                    // leaves the stored user untouched.
                    if (!"200".equals(answer.optString("status"))) return false;
                    // getJSONObject throws when "data" is absent, so a 200 reply without data
                    // still reports failure.
                    UserSession.updateUser(activity, answer.getJSONObject("data"));
                    return true;
                } catch (IOException | JSONException e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // Runs on the main thread and calls exactly one of the two callback methods.
                if (saved) callback.onProfileSaved();
                else callback.onProfileSaveFailed();
            }
        }.execute();
    }
}
