/*
 * Shows the signed-in registrant's travel details as stacked cells: hotel stays, flights, and
 * free-text information. When the view is created, an AsyncTask starts posting to traveldetail/get
 * while populateTravelDetails immediately draws whatever the local traveldetails table holds. When
 * the task completes, it saves the server data through ServerDataStore, shows any error as a
 * toast, and redraws from the database. The screen is therefore built twice, and only the saved
 * rows reach the view, since populateTravelDetails reads nothing but the database.
 */
package travel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateTimeUtils;
import com.melvovio.app.utils.TranslatedTexts;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.ServerDataStore;
import com.melvovio.app.utils.ViewUtils;
import database.Database;
import localization.Translations;
import session.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TravelDetailsFragment extends BaseFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records one screen view each time the fragment is created.
        ContentUtils.trackScreen(this, ContentUtils.getKey("90", "detail", null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is inherited from BaseFragment. Both populateTravelDetails and the task's
        // callback read it later.
        rootView = inflater.inflate(R.layout.fragment_travel_details, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fetch runs in the background, so cached rows appear at once and onPostExecute
        // redraws the list when the fetch finishes.
        new FetchTravelDetailsTask().execute();
        populateTravelDetails();
    }

    /**
     * Rebuilds the list from scratch each call. It returns silently when the fragment has no
     * context, or when the container is missing or is not a LinearLayout. The query keeps rows not
     * marked deleted for the current user's id, ordered by sortorder as a number, then by name.
     */
    private void populateTravelDetails() {
        Context context = getContext();
        View travelDetailContainerView = rootView.findViewById(R.id.travel_detail_container);
        if (context != null && travelDetailContainerView != null && travelDetailContainerView instanceof LinearLayout) {
            LinearLayout travelDetailsContainer = (LinearLayout) travelDetailContainerView;
            // Clearing the container first stops the second call, after the fetch, from
            // duplicating the cells drawn from the cache.
            travelDetailsContainer.removeAllViews();

            List<DataRecord> travelDetails = Database.query("traveldetails", "isdeleted = '0' AND registrantid", UserSession.getUser(context).get("id"), "sortorder +0 ASC, name ASC");

            // With no rows, the content area is hidden and a translated empty message is shown
            // instead. A later call with rows swaps the two back.
            if (travelDetails.size() == 0) {
                rootView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.view).setVisibility(View.GONE);
                TranslatedTexts.showEmptyMessage(rootView, R.id.no_items, "traveldetails_label_no_traveldetails");
            } else {
                rootView.findViewById(R.id.no_content).setVisibility(View.GONE);
                rootView.findViewById(R.id.view).setVisibility(View.VISIBLE);
            }
            // One cell per travel detail; only the first one gets top padding
            for (int j = 0; j < travelDetails.size(); j++) {
                DataRecord record = travelDetails.get(j);
                int topPadding = 0;
                if (j == 0) {
                    topPadding = 40;
                }
                // traveltype must be non-null here. "hotel" and "flight" get their own layouts,
                // and any other value falls through to the information cell.
                if (record.get("traveltype").equals("hotel")) {
                    // Inflating with a null parent drops the layout root's params, so addView
                    // gives the cell the container's default LinearLayout params.
                    View hotelCell = LayoutInflater.from(context).inflate(R.layout.cell_travel_details_hotel, null);

                    ImageView hotelIcon = hotelCell.findViewById(R.id.hotel_icon);
                    hotelIcon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.icon_travel_hotel, Translations.getColor("buttonBackgroundColor")));
                    ViewUtils.setText(R.id.title, record.getOrDefault("name", "-"), hotelCell);
                    ViewUtils.setText(R.id.cell_1_title, Translations.getString("traveldetails_label_checkindate"), hotelCell);
                    ViewUtils.setText(R.id.cell_2_title, Translations.getString("traveldetails_label_checkoutdate"), hotelCell);
                    ViewUtils.setText(R.id.cell_1_text, DateTimeUtils.formatDateTime(context, record.get("checkinfromdatetime")), hotelCell);
                    ViewUtils.setText(R.id.cell_2_text, DateTimeUtils.formatDateTime(context, record.get("checkouttodatetime")), hotelCell);
                    hotelCell.setPadding(0, topPadding, 0, 40);
                    travelDetailsContainer.addView(hotelCell);
                } else if (record.get("traveltype").equals("flight")) {
                    View flightCell = LayoutInflater.from(context).inflate(R.layout.cell_travel_details_plane, null);

                    ImageView flightIcon = flightCell.findViewById(R.id.flight_icon);
                    // An inbound flight shows the arrive icon and uses the arrival time for both
                    // its date and its time. Any other flighttype is treated as a departure.
                    if (record.get("flighttype").equals("inbound")) {
                        flightIcon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.icon_travel_arrive, Translations.getColor("buttonBackgroundColor")));
                    } else {
                        flightIcon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.icon_travel_leave, Translations.getColor("buttonBackgroundColor")));
                    }

                    // Missing origin or destination shows as "-", for example "- to LHR".
                    String title = record.getOrDefault("flightorigin", "-") + " " + Translations.getString("traveldetails_label_to") + " " + record.getOrDefault("flightdestination", "-");
                    ViewUtils.setText(R.id.title, title, flightCell);
                    if (record.get("flighttype").equals("inbound")) {
                        ViewUtils.setText(R.id.subtitle, DateTimeUtils.formatDateTime(context, record.get("arrivaldatetime")), flightCell);
                    } else {
                        ViewUtils.setText(R.id.subtitle, DateTimeUtils.formatDateTime(context, record.get("departuredatetime")), flightCell);
                    }
                    ViewUtils.setText(R.id.cell_1_title, Translations.getString("traveldetails_label_time"), flightCell);
                    ViewUtils.setText(R.id.cell_2_title, Translations.getString("traveldetails_label_airline"), flightCell);
                    ViewUtils.setText(R.id.cell_3_title, Translations.getString("traveldetails_label_flightnumber"), flightCell);
                    String time;
                    if (record.get("flighttype").equals("inbound")) {
                        time = DateTimeUtils.formatTime(context, record.get("arrivaldatetime"));
                    } else {
                        time = DateTimeUtils.formatTime(context, record.get("departuredatetime"));
                    }
                    // An empty formatted time is shown as "-" so the cell never appears blank.
                    if (time.equals("")) {
                        time = "-";
                    }
                    ViewUtils.setText(R.id.cell_1_text, time, flightCell);
                    ViewUtils.setText(R.id.cell_2_text, record.getOrDefault("airline", "-"), flightCell);
                    ViewUtils.setText(R.id.cell_3_text, record.getOrDefault("flightnumber", "-"), flightCell);
                    flightCell.setPadding(0, topPadding, 0, 40);
                    travelDetailsContainer.addView(flightCell);
                } else {
                    // Any unrecognised traveltype shows only its description and an info icon.
                    View informationCell = LayoutInflater.from(context).inflate(R.layout.cell_travel_details_information, null);
                    ViewUtils.setText(R.id.information_text, record.get("description"), informationCell);

                    ImageView informationIcon = informationCell.findViewById(R.id.information_icon);
                    informationIcon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.icon_travel_info, Translations.getColor("buttonBackgroundColor")));
                    informationCell.setPadding(0, topPadding, 0, 40);
                    travelDetailsContainer.addView(informationCell);
                }
            }
        }
    }

    /**
     * Returns null on success, or an error text on failure. When the fragment is detached,
     * doInBackground has no context, sends no request and returns null, so no toast appears.
     */
    private class FetchTravelDetailsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            String errorType = null;
            Context context = getContext();
            if (context != null) {
                DataRecord user = UserSession.getUser(context);
                List<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
                data.add(new BasicNameValuePair("registrantid", user.get("id")));
                data.add(new BasicNameValuePair("eventid", EventSession.getInstance().getEventId()));

                // A body that cannot be parsed as JSON, or that lacks status, throws. The catch
                // then reports the fixed "Something went wrong" text.
                String result = ApiClient.postWithContext("traveldetail/get", data, context);
                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    if (status.equals("200")) {
                        // On success the saved rows become the source for the redraw in
                        // onPostExecute.
                        ServerDataStore.save("traveldetails", json.getJSONArray("data"));
                    } else {
                        // The server's own error text is passed through and shown as the toast
                        // message.
                        errorType = json.getString("error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorType = "Something went wrong";
                }
            }
            return errorType;
        }

        @Override
        protected void onPostExecute(String errorType) {
            super.onPostExecute(errorType);
            // The toast needs an attached fragment. The redraw is called either way, and
            // populateTravelDetails checks the context itself.
            if (errorType != null && getContext() != null) android.widget.Toast.makeText(getContext(), errorType, android.widget.Toast.LENGTH_SHORT).show();

            populateTravelDetails();
        }
    }
}
