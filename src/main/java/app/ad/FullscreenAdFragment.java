/*
 * Shows a full-screen ad from the "ad" database record named by the "adid" argument, with a
 * progress bar that drains over the record's "time" seconds. When the bar empties, or the close
 * button cancels it, the host activity is finished. If the record has a "website", tapping the
 * image opens that URL and finishes the activity instead. Showing the ad logs an "adview" event
 * and hides the host activity's banner ad first.
 */
package app.ad;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.IntentUtils;
import database.Database;
import localization.Translations;

public class FullscreenAdFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must hold "adid"; every listener below reuses the record found here.
        final DataRecord adData = Database.findRecord("ad", "id", getArguments().getString("adid"));

        Analytics.tracker.track("adview", "ad", adData.getString("id"));

        final Activity activity = getActivity();

        ((TCActivity) activity).getAdManager().hideAdBanner();

        // The fullscreen flag applies to the host activity's whole window.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        rootView = inflater.inflate(R.layout.fullscreen_ad, null, false);

        // "time" must be a whole-number string, or parseInt throws NumberFormatException; it is
        // read as seconds.
        final int time = Integer.parseInt(adData.getString("time"));

        ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // The bar has 500 steps and starts full; with time "5" the animator runs 5000 ms and
        // removes 100 steps each second.
        pb.setMax(500);
        pb.setProgress(500);

        final ObjectAnimator animator = ObjectAnimator.ofInt(pb, "progress", 500, 0);
        animator.setDuration(time * 1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();

        // Ending and cancelling both finish the activity, so the ad closes whether the timer runs
        // out or the user closes it.
        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationRepeat(Animator arg0) { }
            @Override public void onAnimationEnd(Animator arg0) { if(activity != null) activity.finish(); }
            @Override public void onAnimationCancel(Animator arg0) { getActivity().finish(); }
            @Override public void onAnimationStart(Animator arg0) { }
        });

        rootView.findViewById(R.id.closebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Closing is routed through the animator's cancel callback, which finishes the
                // activity.
                animator.cancel();
            }
        });
        rootView.findViewById(R.id.closebutton).setContentDescription(Translations.translate("general_alert_button_close"));
        rootView.findViewById(R.id.imageView).setContentDescription(Translations.translate("general_action_fullscreen_banner"));

        String key = "image";
        // Tablets use the "image_ipad" variant only when the record has one; otherwise "image" is
        // shown.
        if(AppLogger.isTablet && adData.has("image_ipad")) key = "image_ipad";

        final String link = adData.getString(key);

        ImageView image = (ImageView) rootView.findViewById(R.id.imageView);
        ImageLoader.load(image, link);

        // Without a "website" the image has no click handler, so only the timer or the close
        // button dismisses the ad.
        if(adData.has("website")) image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Activity act = getActivity();
                // getActivity is null once the fragment is detached, so a late tap does nothing.
                if(act == null) return;

                Analytics.tracker.track("adclick", "ad", adData.getString("id"));
                IntentUtils.openUrl(act, adData.getString("website"));
                act.finish();
            }
        });

        return rootView;
    }

}
