/*
 * Declines one meeting request, with an optional comment. onActivityCreated reads the session id
 * and then builds the form: a comment hint, the decline button, and an intro naming the meeting
 * owner, looked up through persprog and attendees. A tap shows a progress dialog and calls
 * MeetingRequests.decline with the session id and the comment text. On success, it marks the local
 * persprog row for this session and attendee as declined, tracks the event and finishes the
 * activity. On error, it shows the message in an alert.
 */
package app.meeting;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.TranslatedTexts;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.views.AlertDialogs;

import api.MeetingRequests;
import database.Database;
import localization.Translations;
import session.UserSession;

public class DeclineMeetingFragment extends BaseFragment{

    /**
     * Read from the "id" argument, and needed before setupDeclineView and before any decline tap.
     */
    String sessionId;
    private View.OnClickListener declineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dismissed in both the success and the error callback.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.show();
            // The comment is read from the field at tap time, so the latest text is sent.
            MeetingRequests.decline(getActivity(), new MeetingRequests.Callback() {
                @Override
                public void onSuccess() {
                    ContentValues values = new ContentValues();
                    values.put("meetingstatus", "declined");

                    // Both values pass through String.valueOf and sqlEscapeString, so a null id
                    // becomes the quoted text 'null' instead of breaking the statement.
                    Database.update("persprog", values, "sessionid = " + DatabaseUtils.sqlEscapeString(String.valueOf(sessionId))
                            + " AND attendeeid = " + DatabaseUtils.sqlEscapeString(String.valueOf(UserSession.getAttendeeId(getContext()))));

                    Analytics.tracker.track("declinemeeting", "session", sessionId);


                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Runs after the dialog is dismissed.
                    getActivity().finish();



                }

                @Override
                public void onError(String error) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    AlertDialogs.show(getActivity(), false, "", error);
                }
            }, sessionId, false, ((EditText) getView().findViewById(R.id.edComment)).getText().toString());
        }
    };

    private void setupDeclineView() {
        TranslatedTexts.setHint(rootView, R.id.edComment, "meetingrequest_placeholder_add_comment");

            TextView declineButton = (TextView) rootView.findViewById(R.id.decline);
        declineButton.setOnClickListener(declineClickListener);
        TranslatedTexts.setText(rootView, R.id.decline, "inbox_action_decline");

        TextView explanation = ((TextView)rootView.findViewById(R.id.declinemeetingintro));
        // Look up the meeting owner to show their name in the intro text
        DataRecord p = Database.getFirst("persprog", "meetingrole = 'owner' AND sessionid", sessionId);
        // The owner's attendee row is found through the attendeeid of their persprog row.
        DataRecord a = Database.getFirst("attendees", "id", p.get("attendeeid"));



        // A space is added only between two non-empty parts: "Ann" and "Lee" give "Ann Lee", a
        // last name alone gives "Lee", and if both are empty the intro is hidden.
        StringBuilder name = new StringBuilder();

        String firstName = a.get("firstname","");


        String lastName = a.get("name", "");

        if(!StringUtils.isEmpty(firstName)){
            name.append(firstName);
        }

        if(!StringUtils.isEmpty(lastName)){
            if(!StringUtils.isEmpty(name.toString())){
                name.append(" ");
            }
            name.append(lastName);
        }

        if(StringUtils.isEmpty(name.toString())){
            explanation.setVisibility(View.GONE);
        } else {
            explanation.setText(String.format(Translations.get("meetingrequest_label_why_decline_android"), name.toString()));
        }
        TranslatedTexts.setText(rootView, R.id.decline, "inbox_action_decline");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        sessionId = getArguments().getString("id");

        setupDeclineView();

        ContentUtils.attach(this, null);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The same single-view reuse as in the picker. With no reuse flag here, onActivityCreated
        // sets up the view again each time.
        if (NetworkUtils.isNull(rootView)) {
            rootView = inflater.inflate(R.layout.declinemeeting, container, false);
        }else {
            if (rootView.getParent() != null) ((android.view.ViewGroup)rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }


}
