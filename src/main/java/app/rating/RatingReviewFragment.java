/*
 * Lets the user rate and/or review one item, given by type and id in the fragment arguments, and
 * submits the result in the background. onViewCreated reads the arguments into fields, closes the
 * screen when type or id is empty or neither rating nor review is allowed, and otherwise styles
 * and shows only the enabled inputs. The submit menu item runs submitReview, which validates input
 * and starts SubmitTask; the task shows progress, calls buildRequest off the main thread, and
 * hands the returned record to handleSubmitResult. On success an OK dialog records the rating
 * locally and then closes the screen with RESULT_OK. Every later step reads the fields that
 * onViewCreated fills, so it must run first.
 */
package app.rating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsSeekBar;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.EventSession;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.ActionDialog;
import com.melvovio.app.views.AlertDialogs;
import localization.Translations;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class RatingReviewFragment extends BaseFragment implements View.OnClickListener,RatingBar.OnRatingBarChangeListener{
    private ProgressDialog progressDialog;
    private RatingBar ratingBar;
    private EditText reviewInput;
    private ImageView anonymousIcon;
    private TextView ratingLabel;
    /**
     * Copied from the arguments in onViewCreated; each one is false when its key is missing.
     */
    private boolean allowReview,allowRating,showReview,showRating,allowAnonymous,moderation,showDetail;
    private String type,id;
    /**
     * At most one submit runs at a time: submitReview cancels any previous task, and onDestroy
     * cancels the current one.
     */
    private SubmitTask submitTask;

    /**
     * name is set for every type; imageUrl, function and company are set only when type is not
     * "2", so otherwise they stay null when trackSubmission passes them on.
     */
    private String name,function,company,imageUrl;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // id is filled in onViewCreated, which the fragment lifecycle runs before
        // onActivityCreated; it is still null here if the arguments were missing.
        ContentUtils.setContent(this, ContentUtils.createContent("106", "detail", id));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String contentId = FeatureFlags.getContentId("106", EventSession.getInstance().getEventId());
        Analytics.instance.logEvent("launcher",contentId,"RatingReview");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Menu.FIRST + 776 is the only item id onOptionsItemSelected reacts to, so both places must change together.
        MenuItem item = menu.add(Menu.NONE, Menu.FIRST + 776, Menu.NONE, Translations.getString("rating_action_submit"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_rating_review,container,false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog and cancelling the task here means that onCancelled runs instead
        // of onPostExecute, so no result handling reaches a destroyed fragment.
        dismissProgress();
        if (submitTask != null) {
            submitTask.cancel(true);
            submitTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == Menu.FIRST+776) {
            submitReview();
        }
        // The submit item is handled but not reported as consumed; the return value comes from the
        // base class.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        // The icon's selected state is the anonymous flag itself: buildRequest reads
        // anonymousIcon.isSelected(), so this toggle and the swapped drawable must stay in step.
        if (R.id.iv_post_anonymously == v.getId()) {
            if (v.isSelected()) {
                v.setSelected(false);
                anonymousIcon.setImageDrawable(ContextCompat.getDrawable(v.getContext(),R.drawable.checkbox_unchecked));
            } else {
                v.setSelected(true);
                anonymousIcon.setImageDrawable(ViewUtils.getTintedDrawable(v.getContext(), R.drawable.ic_check,
                        Translations.getColor("actionImageOverlayColor")));
            }
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Any rating below one star shows the invalid-rating toast, but the label changes only at
        // exactly 0, so a value such as 0.5 keeps the previous label. Math.round rounds half up,
        // so 3.5 shows as 4.
        if(1 > rating) {
            Toast.makeText(getContext(), Translations.getString("rating_error_invalid_rating"), Toast.LENGTH_SHORT).show();
            if(ratingLabel != null && rating == 0)
                ratingLabel.setText(String.format(Translations.getString("rating_label_stars_android"), Math.round(rating)));
        } else {
            if(ratingLabel != null)
                ratingLabel.setText(String.format(Translations.getString("rating_label_stars_android"), Math.round(rating)));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments there is no type or id to rate, so the screen closes before any view
        // is touched.
        if (getArguments() == null) {
            closeScreen();
            return;
        }
        setHasOptionsMenu(true);

        type = getArguments().getString(RatingConstants.RATING_REVIEW_KEY_TYPE, "");
        id = getArguments().getString(RatingConstants.RATING_REVIEW_KEY_ID, "");
        allowRating = getArguments().getBoolean(RatingConstants.RATING_REVIEW_KEY_ALLOW_RATING, false);
        allowReview = getArguments().getBoolean(RatingConstants.RATING_REVIEW_KEY_ALLOW_REVIEW, false);
        showReview = getArguments().getBoolean(RatingConstants.RATING_REVIEW_KEY_SHOW_REVIEW, false);
        showRating = getArguments().getBoolean(RatingConstants.RATING_REVIEW_KEY_SHOW_RATING, false);
        allowAnonymous = getArguments().getBoolean(RatingConstants.RATING_REVIEW_KEY_ALLOW_ANONYMOUS, false);

        // This branch does not return, so a closed screen skips all view setup, and the fields
        // found below stay null.
        if (StringUtils.isEmpty(type) || StringUtils.isEmpty(id) || (!allowRating && !allowReview)) {
            closeScreen();
        } else {
            moderation = getArguments().getBoolean(RatingConstants.RATING_REVIEW_KEY_MODERATION, false);
            showDetail = getArguments().getBoolean(RatingConstants.RATING_REVIEW_KEY_SHOW_DETAIL, false);
            int color = Translations.getColor("textcolor");
            // These three views are looked up whatever the flags are, because buildRequest and
            // submitReview read them in every case.
            ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
            reviewInput = (EditText) view.findViewById(R.id.et_review);
            anonymousIcon = (ImageView) view.findViewById(R.id.iv_post_anonymously);

            // Drops the alpha byte so that a new alpha can be prefixed: an opaque 0xFF336699 gives
            // "ff336699" and then "336699", and "#1A" + that gives the same colour at alpha 0x1A
            // (26 of 255).
            String transparentColor = Integer.toHexString(color).substring(2);

            if (allowRating) {
                ratingBar.setVisibility(View.VISIBLE);
                ratingLabel = (TextView) view.findViewById(R.id.tv_rating);
                String hex = "#1A" + transparentColor;
                int backgroundColor = Color.parseColor(hex);
                ratingLabel.setBackgroundColor(backgroundColor);
                ratingLabel.setTextColor(color);
                ratingLabel.setVisibility(View.VISIBLE);
                // Starts the label at zero stars, since the bar has no rating until the user
                // touches it.
                ratingLabel.setText(String.format(Translations.getString("rating_label_stars_android"), "0"));
                ratingBar.setOnRatingBarChangeListener(this);

                // Tints layer index 2 with the accent colour over its own shape (SRC_ATOP), and
                // every other layer with the faint background colour (SRC_IN), so only that one
                // layer stands out.
                LayerDrawable progress = (LayerDrawable) ratingBar.getProgressDrawable();
                int count = progress.getNumberOfLayers();
                for (int i = 0; i < count; i++) {
                    if (i == 2) {
                        progress.getDrawable(i).setColorFilter(Translations.getColor("actionImageOverlayColor"), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        progress.getDrawable(i).setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
                    }
                }

                // Build.VERSION_CODES.M is API 23, so this runs from API 24 up. The private
                // AbsSeekBar field is set by reflection; if the field is absent or inaccessible,
                // the stack trace is printed and the default offset stays.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    try {
                        Field touchProgressOffset = AbsSeekBar.class.getDeclaredField("mTouchProgressOffset");
                        touchProgressOffset.setAccessible(true);
                        touchProgressOffset.set(ratingBar, 0.3f);
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (allowReview) {
                TextView reviewLabel = (TextView) view.findViewById(R.id.tv_label_review);
                reviewLabel.setVisibility(View.VISIBLE);
                reviewLabel.setBackgroundColor(Translations.getColor("seperatorBackgroundColor"));
                reviewLabel.setText(Translations.getString("rating_label_review"));
                reviewLabel.setTextColor(Translations.getColor("separatorTextColor"));
                reviewInput.setVisibility(View.VISIBLE);
                reviewInput.setHint(Translations.getString("rating_placeholder_review"));
            }
            if (allowAnonymous) {
                // Same colour trick as above with alpha 0xB2 (178 of 255), so the anonymous label
                // is more visible than the rating label background.
                int reviewAnonymousColor = Color.parseColor("#B2" + transparentColor);
                view.findViewById(R.id.view_separator).setVisibility(View.VISIBLE);
                TextView tvPostAnonymously = (TextView) view.findViewById(R.id.tv_post_anonymously);
                tvPostAnonymously.setVisibility(View.VISIBLE);
                tvPostAnonymously.setTextColor(reviewAnonymousColor);
                String postAnonymouslyText = Translations.getString("rating_checkbox_anonymous");
                tvPostAnonymously.setText(postAnonymouslyText);
                anonymousIcon.setVisibility(View.VISIBLE);
                anonymousIcon.setContentDescription(postAnonymouslyText);
                anonymousIcon.setOnClickListener(this);
            }

            // For type "2" only a plain title with the name is shown and the profile block is
            // hidden; every other type gets the picture or initials, the name and the description.
            if ("2".equals(type)) {
                view.findViewById(R.id.view_user_profile).setVisibility(View.GONE);
                TextView tvRatingTitle = (TextView) view.findViewById(R.id.tv_rating_title);
                tvRatingTitle.setVisibility(View.VISIBLE);
                name = getArguments().getString(RatingConstants.RATING_REVIEW_KEY_NAME, "");
                tvRatingTitle.setText(name);
            } else {
                view.findViewById(R.id.tv_rating_title).setVisibility(View.GONE);
                view.findViewById(R.id.view_user_profile).setVisibility(View.VISIBLE);

                imageUrl = getArguments().getString(RatingConstants.RATING_REVIEW_KEY_IMAGE_URL, "");
                name = getArguments().getString(RatingConstants.RATING_REVIEW_KEY_NAME, "");
                // With no image URL, a text avatar replaces the picture; it stays blank when the
                // name is empty too.
                if (StringUtils.isEmpty(imageUrl)) {
                    view.findViewById(R.id.iv_profile_picture).setVisibility(View.GONE);
                    view.findViewById(R.id.tv_initial).setVisibility(View.VISIBLE);
                    if (!StringUtils.isEmpty(name)) {
                        String initial = DisplayUtils.getInitials(name);
                        ((TextView) view.findViewById(R.id.tv_initial)).setText(initial);
                    }
                } else {
                    view.findViewById(R.id.iv_profile_picture).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.tv_initial).setVisibility(View.GONE);
                    ImageLoader.loadImage((ImageView) view.findViewById(R.id.iv_profile_picture), imageUrl);
                }

                if (StringUtils.isEmpty(name)) {
                    view.findViewById(R.id.tv_name).setVisibility(View.GONE);
                } else {
                    TextView tvName = (TextView) view.findViewById(R.id.tv_name);
                    tvName.setText(name);
                }
                // Joins function and company with ", " only when both are present: "Editor" and
                // "Press" give "Editor, Press", a company alone gives "Press", and both empty hide
                // the description.
                StringBuilder desc = new StringBuilder();
                function = getArguments().getString(RatingConstants.RATING_REVIEW_KEY_FUNCTION, "");
                if(!StringUtils.isEmpty(function))
                    desc.append(function);
                company = getArguments().getString(RatingConstants.RATING_REVIEW_KEY_COMPANY, "");
                if (!StringUtils.isEmpty(company)) {
                    if (!StringUtils.isEmpty(desc.toString()))
                        desc.append(", ");
                    desc.append(company);
                }

                if (StringUtils.isEmpty(desc.toString())) {
                    view.findViewById(R.id.tv_description).setVisibility(View.GONE);
                } else {
                    ((TextView) view.findViewById(R.id.tv_description)).setText(desc);
                }
            }

            // Starts unchecked even when the anonymous option is hidden, so a screen without that
            // option always submits the flag as false.
            anonymousIcon.setSelected(false);
            ViewUtils.applyStyle((ViewGroup) view);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /**
     * progressDialog is cleared only if it was showing; a dialog that exists but is hidden is kept
     * and reused by showProgress.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void closeScreen() {
        Navigator.close(this);
    }

    /**
     * Checks run in order: connectivity, then a rating above zero when rating is allowed, then
     * review text only when rating is not allowed. With both allowed, an empty review passes as
     * long as a star is set.
     */
    private void submitReview() {
        if (!NetworkUtils.isConnected(getContext())) {
            showConnectionError();
            return;
        }

        if(allowRating && 0 >= ratingBar.getRating()) {
            Toast.makeText(getContext(), Translations.getString("rating_error_invalid_rating"), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!allowRating && allowReview && StringUtils.isEmpty(reviewInput.getText().toString())) {
            Toast.makeText(getContext(), Translations.getString("rating_error_please_enter_review"), Toast.LENGTH_SHORT).show();
            return;
        }

        // Replacing any running task keeps a double tap on submit from sending two requests whose
        // results both reach handleSubmitResult.
        if (submitTask != null) {
            submitTask.cancel(true);
            submitTask = null;
        }
        submitTask = new SubmitTask(this);
        submitTask.execute();
    }

    /**
     * Static and holding the fragment only weakly, so the task keeps no strong reference to it;
     * every callback stops if the fragment has been collected.
     */
    private static class SubmitTask extends AsyncTask<Void, Void, DataRecord> {
        private WeakReference<RatingReviewFragment> activityRef;

        public SubmitTask(RatingReviewFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected DataRecord doInBackground(Void... params) {
            if (activityRef.get() == null) {
                return null;
            }
            // Runs on the background thread; buildRequest reads the current rating, review text
            // and anonymous flag at this moment.
            return activityRef.get().buildRequest();
        }

        @Override
        protected void onCancelled(DataRecord result) {
            super.onCancelled(result);
            if (activityRef.get() == null) {
                return;
            }
            activityRef.get().dismissProgress();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get() == null) {
                return;
            }

            activityRef.get().showProgress();
        }

        @Override
        protected void onPostExecute(DataRecord result) {
            super.onPostExecute(result);
            if (activityRef.get() == null) {
                return;
            }
            // The dialog is dismissed before the result is handled, so the result dialog or toast
            // is not shown behind it.
            activityRef.get().dismissProgress();
            activityRef.get().handleSubmitResult(result);
        }
    }

    /**
     * Returns the repository's DataRecord, whose status and error keys handleSubmitResult reads;
     * the rating is sent even when rating is not allowed, together with the allow flags.
     */
    private DataRecord buildRequest() {
        return new RatingReviewRepository().submit(getContext().getApplicationContext(), type, id,
                allowRating, allowReview, allowAnonymous, ratingBar.getRating(),
                reviewInput.getText().toString(), anonymousIcon.isSelected());
    }

    /**
     * Only a success status opens a dialog, and the screen then closes when OK is tapped. An
     * already-rated failure shows a toast and closes at once with RESULT_OK. A null result, a
     * missing status or any other status shows the generic error and leaves the screen open for a
     * retry.
     */
    private void handleSubmitResult(DataRecord result) {
        if (result == null) {
            Toast.makeText(getContext(), Translations.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
        } else {
            if (result.has(RatingConstants.RATING_REVIEW_KEY_STATUS)) {
                if (RatingConstants.RATING_REVIEW_STATUS_SUCCESS.equals(result.get(RatingConstants.RATING_REVIEW_KEY_STATUS))) {
                    if (moderation) {
                        showResultDialog(Translations.getString("rating_alert_title_moderation"), Translations.getString("rating_alert_message_moderation"));
                    } else {
                        showResultDialog(Translations.getString("rating_alert_title_thanks"), Translations.getString("rating_alert_message_thanks"));
                    }
                } else if (RatingConstants.RATING_REVIEW_STATUS_FAILED.equals(result.get(RatingConstants.RATING_REVIEW_KEY_STATUS))) {
                    if (RatingConstants.RATING_REVIEW_ERROR_ALREADY_RATED.equals(result.optString(RatingConstants.RATING_REVIEW_KEY_ERROR, ""))) {
                        Toast.makeText(getContext(), Translations.getString("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
                        if (showDetail) {
                            trackSubmission();
                        }
                        Intent data = new Intent();
                        data.putExtra(RatingConstants.RATING_REVIEW_KEY_TYPE, type);
                        // The caller gets RESULT_OK with the type as an extra even for an
                        // already-rated item, the same as after a successful submit.
                        setResult(Activity.RESULT_OK, data);
                        closeScreen();
                    } else {
                        Toast.makeText(getContext(), Translations.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), Translations.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), Translations.getString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called only when showDetail is set; it passes the stored profile and visibility fields, some
     * of which stay null for type "2".
     */
    private void trackSubmission() {
        new RatingReviewRepository().updateDetail(getActivity(), type, id, name,
                showRating, showReview, imageUrl, company, function, allowRating, allowReview);
    }

    /**
     * Reuses one dialog and returns early if it is already visible. It is not cancelable, so the
     * user cannot dismiss it while the request runs.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        } else if (progressDialog.isShowing()) {
            return;
        }
        progressDialog.setMessage(Translations.getString("photosharer_alert_message_uploading"));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Nothing closes until OK is tapped. The listener then reads the rating bar and review box at
     * that moment and records them through trackSubmission or sendRating, depending on showDetail.
     */
    private void showResultDialog(String title, String message) {
        ActionDialog.ActionDialogListener listener = new ActionDialog.ActionDialogListener() {

            @Override
            public void onActionClick(View view, ActionDialog dialog) {
                dialog.dismiss();
                if (showDetail) {
                    trackSubmission();
                } else {
                    sendRating(type, id, ratingBar.getRating(), reviewInput.getText().toString());
                }
                Intent data = new Intent();
                data.putExtra(RatingConstants.RATING_REVIEW_KEY_TYPE, type);
                setResult(Activity.RESULT_OK, data);
                closeScreen();
            }

        };
        AlertDialogs.showActionDialog(getActivity(), false, title, message, Translations.getString("general_alert_button_ok"), listener);
    }

    private void showConnectionError() {
        AlertDialogs.showAlert(getContext(),
            false,
            Translations.getString("general_alert_title_error"),
            Translations.getString("general_alert_message_please_check_your_connection")
        );
    }

    /**
     * Saves the rating and review under the current event id; the anonymous flag is not part of
     * this call.
     */
    private void sendRating(String type,String id, float rating, String review) {
        new RatingReviewRepository().saveRating(getContext().getApplicationContext(), type, id,
                EventSession.getInstance().getEventId(), rating, review);
    }
}
