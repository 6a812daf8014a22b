/*
 * Wraps each scanned or typed code in a new record and queues it as a check-in or a check-out,
 * according to the tab's checkin flag. Off the main thread, the inherited check fills that same
 * record with a result, an id and possibly an error, using the parent type and id from the
 * arguments. On the main thread, the result becomes a message and a colour, and the registrant's
 * name is looked up by id. A count broadcast then goes out, and in detail-page mode the attendee's
 * page opens.
 */
package app.checkin;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aventri.hfsresearch8285.R;
import com.google.zxing.Result;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;

import database.Database;
import localization.Translations;

/**
 * A tab of the scan screen: checks the registrant of a scanned or typed code in (or out, on the
 * check-out tab) and shows how it went.
 */
public class CheckinEntryFragment extends BaseSearchFragment {
    /**
     * Only "scanwithdetailpages" changes what happens after a scan; any other value just shows the
     * result.
     */
    private String checkinType = "fastscan";

    public static CheckinEntryFragment newInstance(String parentType, String parentId, boolean checkIn) {
        CheckinEntryFragment fragment = new CheckinEntryFragment();
        Bundle arguments = new Bundle();
        arguments.putString("parenttype", parentType);
        arguments.putString("parentid", parentId);
        arguments.putBoolean("checkin", checkIn);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setCheckinType(String checkinType) {
        this.checkinType = checkinType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_checkin_scan_result, container, false);
    }

    public void handleResult(Result result) {
        searchByCode(result.getText());
    }

    public void searchByCode(String code) {
        // A fresh record per scan keeps queued operations from sharing results.
        DataRecord registrant = new DataRecord();
        registrant.values.put("scancode", code);
        if (getArguments().getBoolean("checkin")) queueCheckIn(registrant);
        else queueCheckOut(registrant);
    }

    @Override
    public Object onTaskBackground(String tag, Object data) {
        DataRecord registrant = (DataRecord) data;
        if (tag.equals("OPERATION_CHECK_IN")) checkInRegistrant(getArguments().getString("parenttype"), getArguments().getString("parentid"), registrant);
        else checkOutRegistrant(getArguments().getString("parenttype"), getArguments().getString("parentid"), registrant);
        // The same record, now filled in, is what onTaskFinished receives.
        return registrant;
    }

    /** The registrant's name and the result, in its colour; the counters are told to reload. */
    @Override
    public void onTaskFinished(String tag, Object data) {
        DataRecord registrant = (DataRecord) data;
        // A record without a result falls to the default branch and its generic message.
        String result = registrant.getOrDefault("result", "RESULT_FAILED");
        String message;
        // Red stays for denied, invalid and unknown results.
        int color = Color.parseColor("#EC1C19");
        switch (result) {
            case "RESULT_CHECK_IN_SUCCESS":
            case "RESULT_CHECK_OUT_SUCCESS":
            // A check-in queued for later sync counts as a success. The message follows the tab's
            // tag, not the result.
            case "RESULT_ADDED_TO_QUEUE":
                message = Translations.get(tag.equals("OPERATION_CHECK_IN") ? "checkin_label_checked_in" : "checkin_label_checked_out");
                color = Color.parseColor("#7ED321");
                break;
            case "RESULT_ALREADY_CHECK_IN":
                message = Translations.get("checkin_label_already_checked_in");
                color = Color.parseColor("#F5A623");
                break;
            case "RESULT_ALREADY_CHECK_OUT":
                message = Translations.get("checkin_label_already_checked_out");
                color = Color.parseColor("#F5A623");
                break;
            case "RESULT_ACCESS_DENIED":
            // Passing the last check-in percentage is shown the same way as denied access.
            case "RESULT_LAST_CHECKIN_PERCENTAGE_PASSED":
                message = Translations.get("checkin_label_access_denied");
                break;
            case "RESULT_INVALID_REGISTRANT":
                message = Translations.get("checkin_label_invalid_code");
                break;
            default:
                message = Translations.get("general_alert_message_something_wrong");
        }
        // With the view gone, nothing is shown, broadcast or opened.
        if (getView() == null) return;
        // A registrant without an id is looked up with the default, and only a found record that
        // has an id opens the detail page.
        DataRecord known = Database.getFirst("registrant", "id", registrant.getOrDefault("id", ""));
        ((TextView) getView().findViewById(R.id.text)).setText(StringUtils.joinNames(known.get("firstname"), known.get("name")));
        TextView status = getView().findViewById(R.id.sub);
        status.setText(message);
        status.setTextColor(color);
        // The action is the package name plus ".checkin_count_updated", and setPackage keeps
        // delivery inside this app.
        getContext().sendBroadcast(new Intent(getContext().getPackageName() + ".checkin_count_updated").setPackage(getContext().getPackageName()));
        if ("scanwithdetailpages".equals(checkinType) && known.has("id")) {
            // The detail page gets the attendee id and the raw result code.
            Navigator.open(getActivity(), new Intent().putExtra("attendeeid", known.get("id")).putExtra("result", result), Navigator.REQUEST_DETAIL,
                    StringUtils.joinNames(known.get("firstname"), known.get("name")));
        }
    }
}
