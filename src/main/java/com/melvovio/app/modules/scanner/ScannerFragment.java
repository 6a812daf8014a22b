/*
 * Shows a camera scanner as the fragment's whole view. A decoded code is handed back to the host
 * activity as extra SCAN_RESULT with RESULT_OK, and the activity then finishes. The camera runs
 * from onResume to onPause, and the result handler is set again on each resume.
 */
package com.melvovio.app.modules.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.views.zxing.ZXingScannerView;

/** Scans one code with the camera and ends with it as the result's SCAN_RESULT. */
public class ScannerFragment extends BaseFragment implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scanner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scanner = new ZXingScannerView(inflater.getContext());
        return scanner;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the camera starts, so results from this start reach handleResult.
        scanner.setResultHandler(this);
        scanner.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        scanner.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        Activity activity = getActivity();
        // A result that arrives after the fragment has left its activity is dropped.
        if (activity == null) return;
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", result.getText()));
        activity.finish();
    }
}
