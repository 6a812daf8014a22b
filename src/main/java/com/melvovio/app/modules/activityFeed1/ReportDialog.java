/*
 * Reports an item in two steps. show asks the user for a reason in an input dialog, then send
 * posts the report data and that reason to report/send on a background thread. The outcome goes
 * back to the ReportHandler on the main thread.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;

import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.views.ActionDialog;
import com.melvovio.app.views.AlertDialogs;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import localization.Translations;

/** Asks why the item (report data: its type and id) is reported and sends the report (report/send). */
public class ReportDialog {
    /** Told whether the report reached the backend. */
    public interface ReportHandler {
        /**
         * True only when the backend's JSON answer has status "200".
         */
        void onReported(boolean sent);
    }

    private final Activity activity;
    private final Map<String, String> reportData;
    private final ReportHandler handler;

    public ReportDialog(Activity activity, Map<String, String> reportData, ReportHandler handler) {
        this.activity = activity;
        this.reportData = reportData;
        this.handler = handler;
    }

    public void show() {
        AlertDialogs.showInput(activity, true, Translations.get("general_label_reportuser"), "", "", InputType.TYPE_CLASS_TEXT,
                "", Translations.get("general_alert_button_ok"), Translations.get("general_alert_button_cancel"),
                new ActionDialog.ActionDialogListener() {
                    @Override
                    public void onActionClick(View view, ActionDialog dialog) {
                        dialog.dismiss();
                        // The dialog closes before the request starts, so the user isn't kept
                        // waiting.
                        send(dialog.getValue());
                    }
                }, null);
    }

    private void send(final String reason) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                // Each reportData entry, such as the item's type and id, becomes a form field,
                // followed by the reason.
                for (Map.Entry<String, String> entry : reportData.entrySet()) params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                params.add(new BasicNameValuePair("reason", reason));
                boolean sent;
                try {
                    // Only status "200" counts as sent; a network error, bad JSON or any other
                    // exception gives false.
                    sent = "200".equals(new JSONObject(ApiClient.post("report/send", params)).optString("status"));
                } catch (Exception e) {
                    sent = false;
                }
                final boolean result = sent;
                // Posted to the main looper so the handler may touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The handler may be null; the outcome is then dropped.
                        if (handler != null) handler.onReported(result);
                    }
                });
            }
        }).start();
    }
}
