/*
 * Calls the rating endpoints for one item, addressed by type and id within the current event, and
 * turns their JSON into DataRecord maps of string values. submit posts a rating and/or review and
 * reports its status. loadRating and loadReviews read the item's summary and its reviews.
 * saveRating writes a row to the local ratings table, and updateDetail opens the detail screen
 * with the item's display data as intent extras. Server and parse failures return empty or failed
 * records instead of throwing.
 */
package app.rating;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.Navigator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import database.Database;
import localization.Translations;

/**
 * Ratings and reviews of an item (type and id) at the backend: rating/submit, rating/summary,
 * rating/reviews; the user's own rating is kept in table ratings.
 */
public class RatingReviewRepository {
    /**
     * Base params used by all three calls: the current event id, the item type and the item id.
     */
    private static List<NameValuePair> target(String type, String id) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", EventSession.getInstance().getEventId()));
        params.add(new BasicNameValuePair("type", type));
        params.add(new BasicNameValuePair("id", id));
        return params;
    }

    /**
     * Flattens the object's top-level keys into string values, so nested objects and arrays are
     * stored as their JSON text.
     */
    private static DataRecord record(JSONObject object) {
        DataRecord record = new DataRecord();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            record.values.put(key, object.optString(key));
        }
        return record;
    }

    public DataRecord submit(Context context, String type, String id, boolean allowRating, boolean allowReview, boolean allowAnonymous,
                             float rating, String review, boolean anonymous) {
        List<NameValuePair> params = target(type, id);
        // The rating is sent only when the item allows ratings. For example, 4.5f is sent as
        // "4.5".
        if (allowRating) params.add(new BasicNameValuePair("rating", String.valueOf(rating)));
        if (allowReview) params.add(new BasicNameValuePair("review", review));
        // The value is "1" only when the item allows anonymity and the user chose it. Otherwise it
        // is "0", so an anonymous choice is dropped when the item does not allow it.
        params.add(new BasicNameValuePair("anonymous", allowAnonymous && anonymous ? "1" : "0"));
        params.add(new BasicNameValuePair("deviceid", DeviceUtils.getDeviceId(context)));
        DataRecord result = new DataRecord();
        try {
            // A null reply becomes the text "null", which fails to parse and falls into the catch.
            JSONObject answer = new JSONObject(String.valueOf(ApiClient.post("rating/submit", params, context)));
            boolean saved = "200".equals(answer.optString("status"));
            // The status key always gets a value, and it is success only when the reply's status
            // is the string "200".
            result.values.put(RatingConstants.RATING_REVIEW_KEY_STATUS, saved ? RatingConstants.RATING_REVIEW_STATUS_SUCCESS : RatingConstants.RATING_REVIEW_STATUS_FAILED);
            // The error is stored only on failure, and is empty when the reply has no error key.
            if (!saved) result.values.put(RatingConstants.RATING_REVIEW_KEY_ERROR, answer.optString("error"));
        } catch (JSONException e) {
            // A parse failure gives a failed status with no error entry.
            result.values.put(RatingConstants.RATING_REVIEW_KEY_STATUS, RatingConstants.RATING_REVIEW_STATUS_FAILED);
        }
        return result;
    }

    /** Opens the item's ratings and reviews. */
    public void updateDetail(Activity activity, String type, String id, String name, boolean showRating, boolean showReview, String imageUrl,
                             String company, String function, boolean allowRating, boolean allowReview) {
        Intent detail = new Intent();
        detail.putExtra(RatingConstants.RATING_REVIEW_KEY_TYPE, type);
        detail.putExtra(RatingConstants.RATING_REVIEW_KEY_ID, id);
        detail.putExtra(RatingConstants.RATING_REVIEW_KEY_NAME, name);
        detail.putExtra(RatingConstants.RATING_REVIEW_KEY_SHOW_RATING, showRating);
        detail.putExtra(RatingConstants.RATING_REVIEW_KEY_SHOW_REVIEW, showReview);
        detail.putExtra(RatingConstants.RATING_REVIEW_KEY_IMAGE_URL, imageUrl);
        detail.putExtra(RatingConstants.RATING_REVIEW_KEY_COMPANY, company);
        detail.putExtra(RatingConstants.RATING_REVIEW_KEY_FUNCTION, function);
        detail.putExtra(RatingConstants.RATING_REVIEW_KEY_ALLOW_RATING, allowRating);
        detail.putExtra(RatingConstants.RATING_REVIEW_KEY_ALLOW_REVIEW, allowReview);
        // The screen is titled with the translation of rating_title_results.
        Navigator.open(activity, detail, RatingReviewDetailFragment.class.getName(), Translations.get("rating_title_results"));
    }

    /** Keeps the user's own rating of the item. */
    public void saveRating(Context context, String type, String id, String eventId, float rating, String review) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("itemid", id);
        values.put("eventid", eventId);
        // The rating is stored as text. For example, 3.0f becomes "3.0".
        values.put("rating", String.valueOf(rating));
        values.put("review", review);
        Database.replace("ratings", values);
    }

    /** The item's summary: averagerating, ownrating, numberofrates, rated_1..rated_5. */
    public DataRecord loadRating(Context context, String type, String id) {
        List<NameValuePair> params = target(type, id);
        params.add(new BasicNameValuePair("deviceid", DeviceUtils.getDeviceId(context)));
        try {
            JSONObject answer = new JSONObject(String.valueOf(ApiClient.post("rating/summary", params, context)));
            // A missing "data" object gives an empty record, and so does a parse failure.
            return record(answer.optJSONObject("data") == null ? new JSONObject() : answer.optJSONObject("data"));
        } catch (JSONException e) {
            return new DataRecord();
        }
    }

    /** The item's reviews, newest first. */
    public List<DataRecord> loadReviews(Context context, String type, String id) {
        List<DataRecord> reviews = new ArrayList<>();
        try {
            // A null reply becomes "null" and fails to parse, so the empty list is returned.
            JSONArray data = new JSONObject(String.valueOf(ApiClient.post("rating/reviews", target(type, id), context))).optJSONArray("data");
            // A missing "data" array leaves the list empty. An element that is not an object
            // throws, and the catch returns the reviews read up to that point.
            for (int i = 0; data != null && i < data.length(); i++) reviews.add(record(data.getJSONObject(i)));
        } catch (JSONException e) {
            return reviews;
        }
        return reviews;
    }
}
