/*
 * Lets the user compose a meeting request for an event, with a title, message, location, start and
 * end time, and a list of invitees, and sends it to the server. The start and end rows open a date
 * picker and then a time picker (DateSetListener, then TimeSetListener), which change
 * startCalendar or endCalendar in place and refresh the matching label. The invitee row opens a
 * picker for a result that returns comma-separated ids. The menu action checks the form, sends it
 * through MeetingRequests behind a progress dialog, then refreshes the agenda and closes the
 * screen once the refresh reports "complete".
 */
package app.meeting;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.TCApplication;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.agenda.AgendaUpdater;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.TranslatedTexts;
import com.melvovio.app.utils.EventUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.views.AlertDialogs;
import api.MeetingRequests;
import localization.Translations;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AddMeetingFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Package-private so DateSetListener and TimeSetListener can read and update them directly;
     * submitRequest formats these two calendars for sending.
     */
    Calendar startCalendar = Calendar.getInstance();
    Calendar endCalendar = Calendar.getInstance();

    private ProgressDialog progressDialog;
    private EditText titleEdit;
    private EditText messageEdit;
    private EditText locationEdit;
    TextView startTimeView;
    TextView endTimeView;
    String eventId;
    private TextView inviteesCountView;
    private SimpleDateFormat dateFormat;

    /**
     * Comma-separated invitee ids; empty means nobody is invited, which submitRequest rejects.
     */
    private String inviteeIds = "";
    private MenuItem addItem;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Content setup runs before the viewReused check, so it is applied on every activity
        // creation, even when the view is reused.
        super.onActivityCreated(savedInstanceState);

        ContentUtils.setContent(
            this,
            ContentUtils.getContent("95", "detail", null)
        );

        // A reused view keeps its typed text, invitees and times, so the setup below must not run
        // again and reset them.
        if (viewReused) return;


        eventId = getArguments().getString("eventid");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        titleEdit = (EditText) getView().findViewById(R.id.title);
        messageEdit = (EditText) getView().findViewById(R.id.message);
        locationEdit = (EditText) getView().findViewById(R.id.location);
        startTimeView = (TextView) getView().findViewById(R.id.starttime);
        endTimeView = (TextView) getView().findViewById(R.id.endtime);
        inviteesCountView = (TextView) getView().findViewById(R.id.inviteescount);
        String attendeeid = getArguments().getString("attendeeid");
        // An "attendeeid" argument preselects exactly one invitee, so the count label starts at 1.
        if (attendeeid != null) {
            inviteeIds = attendeeid;
            inviteesCountView.setText("1");
        }
        TranslatedTexts.setHint(titleEdit, "meetingrequest_label_title");
        TranslatedTexts.setHint(messageEdit, "meetingrequest_label_message");
        TranslatedTexts.setHint(locationEdit, "meetingrequest_label_location");
        TranslatedTexts.setTranslatedText(rootView, R.id.starttxt, "meetingrequest_label_starts");
        TranslatedTexts.setTranslatedText(rootView, R.id.endtxt, "meetingrequest_label_ends");
        TranslatedTexts.setTranslatedText(rootView, R.id.invitieestxt, "meetingrequest_label_invitees");
        getView().findViewById(R.id.start).setOnClickListener(this);
        getView().findViewById(R.id.end).setOnClickListener(this);
        getView().findViewById(R.id.invitees).setOnClickListener(this);
        getView().findViewById(R.id.start).setBackgroundDrawable(ViewUtils.defaultBackground());
        getView().findViewById(R.id.end).setBackgroundDrawable(ViewUtils.defaultBackground());
        getView().findViewById(R.id.invitees).setBackgroundDrawable(ViewUtils.defaultBackground());
        // Both labels start at the current time; the calendars are only read once the user picks a
        // date and time.
        startTimeView.setText(StringUtils.concat(DateFormatter.formatDateTime(getActivity(), new Date()), EventUtils.dateSuffix(eventId)));
        endTimeView.setText(StringUtils.concat(DateFormatter.formatDateTime(getActivity(), new Date()), EventUtils.dateSuffix(eventId)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code passed in openInviteesPicker; a cancelled picker leaves the
        // current invitees unchanged.
        if (requestCode == 17887 && resultCode == Activity.RESULT_OK) {
            inviteeIds = data.getStringExtra("invitees");
            // The count is the number of comma-separated ids, for example "a,b,c" shows 3.
            inviteesCountView.setText(TextUtils.split(inviteeIds, ",").length + "");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed, or onCreateOptionsMenu is never called and the send action never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // This item id is the one onOptionsItemSelected checks to start sending.
        addItem = menu.add(0, 18987, 0, Translations.get("meetingrequest_action_add"));
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused. It is detached from its old parent first, because a view
        // can have only one parent, and viewReused is set so onActivityCreated skips setup.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_add_meeting_request, container, false);
        } else {
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewReused = true;
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 18987) {
            submitRequest();
        }
        return super.onOptionsItemSelected(item);
    }

    private void submitRequest() {
        // The action is disabled first so repeated taps cannot send twice; every path below turns
        // it back on, either now or in the request callback.
        addItem.setEnabled(false);
        // Title, invitees and location are required; the message may be empty.
        if (titleEdit.getText().length() == 0 || inviteeIds.length() == 0 || locationEdit.getText().length() == 0) {
            Toast.makeText(getActivity(), Translations.get("meetingrequest_alert_message_complete_form"), Toast.LENGTH_SHORT).show();
            addItem.setEnabled(true);
        } else if (endCalendar.getTimeInMillis() < startCalendar.getTimeInMillis()) {
            Toast.makeText(getContext(), Translations.get("meetingrequest_error_endtime_greater_than_starttime"), Toast.LENGTH_SHORT).show();
            addItem.setEnabled(true);
        } else {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(Translations.get("general_alert_message_loading"));
            progressDialog.setCancelable(false);
            progressDialog.show();
            MeetingRequests.send(
                getActivity(),
                requestCallback,
                eventId,
                titleEdit.getText().toString(),
                messageEdit.getText().toString(),
                dateFormat.format(startCalendar.getTime()),
                dateFormat.format(endCalendar.getTime()),
                locationEdit.getText().toString().trim(),
                inviteeIds
            );
            // Runs as soon as the request is sent, without waiting for the server response, so the
            // caller is told to refresh its agenda data.
            setRefreshResult(true);
        }
    }

    private MeetingRequests.Callback requestCallback = new MeetingRequests.Callback() {
        //Success callback
        @Override
        public void onSuccess() {
            addItem.setEnabled(true);
            // The application context is used because the fragment may no longer be attached when
            // the response arrives.
            Toast.makeText(TCApplication.getInstance().getApplicationContext(), Translations.get("meetingrequest_alert_message_request_send"), Toast.LENGTH_SHORT).show();
            // Refresh the agenda; a "complete" status closes this screen
            new AgendaUpdater(getActivity()).update(getActivity()).subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()
            )
                .doOnNext((result -> dismissProgress(result)))
                .subscribe((result -> onRequestComplete(result)));
            // This runs right after subscribing and does not wait for the agenda refresh, so the
            // later dismiss calls usually find the dialog already closed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        //Error callback
        @Override
        public void onError(String errorMessage) {
            addItem.setEnabled(true);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Shows the server's error text in an alert with an empty title; the form keeps its
            // input so the user can retry.
            AlertDialogs.show(getActivity(), false, "", errorMessage);
        }
    };

    private void dismissProgress(Object result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void onRequestComplete(Object result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The agenda update result is expected to be a status string; a null or empty status
        // closes nothing and shows nothing.
        String fetchStatus = (String) result;
        if (!StringUtils.isEmpty(fetchStatus)) {
            if (fetchStatus.equalsIgnoreCase("complete")) {
                Activity activity = getActivity();
                // The fragment may have been detached while the update ran in the background, so
                // the activity is checked before use.
                if (activity != null) {
                    activity.onBackPressed();
                }
            } else if (getActivity() != null) {
                // Any non-empty status other than "complete" is treated as a message and shown to
                // the user.
                AlertDialogs.show(getActivity(), false, "", fetchStatus);
            }
        }
    }

    @Override
    public void onClick(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.start:
            case R.id.end:
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(clickedView.getWindowToken(), 0);
                showDatePicker(clickedView.getId());
                break;

            case R.id.invitees:
                openInviteesPicker();
                break;
        }
    }

    private void openInviteesPicker() {
        Intent inviteesIntent = new Intent();
        // The current ids are passed so the picker can show who is already selected.
        inviteesIntent.putExtra("invitees", inviteeIds);
        inviteesIntent.putExtra("eventid", eventId);
        Navigator.openForResult(
            getActivity(),
            inviteesIntent,
            Navigator.inviteeSelection,
            Translations.get("meetingrequest_label_invitees"),
            17887
        );
    }

    private void setRefreshResult(final boolean shouldRefresh) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("AGENDA_KEY_REFRESH_DATA", shouldRefresh);
        // The same result code and intent are set on the activity and passed to handleResult.
        getActivity().setResult(6989, returnIntent);
        handleResult(6989, returnIntent);
    }


    private void showDatePicker(int viewId) {
        Calendar calendar = null;
        if (viewId == R.id.start) {
            calendar = startCalendar;
        }
        if (viewId == R.id.end) {
            calendar = endCalendar;
        }
        // The dialog opens at the chosen calendar's current date; the view id goes along so the
        // listener knows which calendar to update.
        new DatePickerDialog(getActivity(), new DateSetListener(AddMeetingFragment.this, viewId), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
        ).show();
    }
}
