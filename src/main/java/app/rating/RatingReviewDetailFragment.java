/*
 * Shows a rating summary and a list of reviews for one target. The target is picked by a type and
 * an id in the fragment arguments, and two flags there turn each part on or off. onViewCreated
 * checks the arguments, builds the header and styles the views, then loadData starts a
 * RatingLoadTask, which reads from a RatingReviewRepository off the main thread. The task first
 * publishes the rating record, which bindRatingSummary turns into an average, a user line and five
 * per-star bars. It then returns the review records, which bindReviews hands to a ReviewAdapter
 * that fills ReviewViewHolder rows. Only one task is kept at a time: a new load, a pull to refresh
 * or destroying the fragment cancels the previous one, and the task's start and end show and
 * dismiss one shared progress dialog.
 */
package app.rating;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TimeFormatUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;

import localization.Translations;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Rating page which lists reviews for requested result type with requested id
 */
public class RatingReviewDetailFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /* Views */
    private ProgressBar progressBar5;
    private ProgressBar progressBar4;
    private ProgressBar progressBar3;
    private ProgressBar progressBar2;
    private ProgressBar progressBar1;

    /**
     * Summary texts are looked up in onViewCreated whether or not ratings are shown, but
     * bindRatingSummary fills them only when the rating part is enabled.
     */
    private TextView averageRatingText;
    private TextView userRatingText;
    private TextView totalRatingText;
    private TextView countText5;
    private TextView countText4;
    private TextView countText3;
    private TextView countText2;
    private TextView countText1;
    /**
     * Assigned only when showRating is set, which is also the only case in which the task
     * publishes rating data, so bindRatingSummary never reaches it while it is unset.
     */
    private View ratingView;

    /**
     * Loader for rating and review info
     */
    private RatingLoadTask loadTask;
    /**
     * Created lazily by showLoading and reused; dismissLoading drops the reference only when the
     * dialog was showing.
     */
    private ProgressDialog loadingDialog;

    /**
     * Recyclerview Adapter for reviews
     */
    private ReviewAdapter reviewAdapter;

    /* Variables */
    /**
     * Markup and theme color
     */
    private int textColor;
    /**
     * Both colors are read from Translations in onViewCreated; bindReviews and the rating markup
     * derive translucent variants from them by swapping the alpha byte.
     */
    private int accentColor;

    /**
     * Copied from the arguments; at least one of them must be set or the screen closes. They
     * decide which parts are styled, what the task loads and whether each review row shows a star
     * bar.
     */
    private boolean showRating;
    private boolean showReview;
    /**
     * Both are required; a type of "2" gets a plain title header instead of the profile header.
     */
    private String targetType;
    private String targetId;

    /**
     * onRefresh reloads with the same target and flags that onViewCreated stored.
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * Called when a task finishes or is cancelled, and on destroy. A dialog that exists but is not
     * showing is kept, so showLoading reuses it.
     */
    private void dismissLoading(){
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Called from the task's onPreExecute. It returns early while a dialog is already up, so
     * back-to-back loads don't stack dialogs. The dialog can't be cancelled by the user, so it
     * stays until dismissLoading runs.
     */
    private void showLoading(){
        if(loadingDialog == null){
            loadingDialog = new ProgressDialog(getActivity());
        } else if (loadingDialog.isShowing()) {
            return;
        }

        loadingDialog.setMessage(Translations.getString("general_alert_message_loading"));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * Used whenever the arguments can't describe something to load; leaves this screen through the
     * app's navigator.
     */
    private void closeScreen(){
        //no data return back
        Navigator.goBack(this);
    }

    /**
     * The only place a RatingLoadTask is started. A running task is cancelled first, so AsyncTask
     * calls its onCancelled instead of onPostExecute and delivers none of its later progress. With
     * execute(), tasks run one after another on AsyncTask's serial executor, so the new task's
     * background work begins after the old one's returns.
     */
    private void loadData(boolean loadRatings, boolean loadReviews, String targetType, String targetId){
        if(loadTask != null){
            loadTask.cancel(true); //invoke onCancelled
            loadTask = null;
        }

        loadTask = new RatingLoadTask(this, loadRatings, loadReviews, targetType, targetId); //Enable ratings and reviews data loading
        loadTask.execute();
    }

    /**
     * Fills the summary from one rating record whose values arrive as strings. A null record
     * leaves the views as onViewCreated set them. For the average, the own rating and the total,
     * "", "0" and "0.0" all count as no data.
     */
    private void bindRatingSummary(DataRecord ratingData){
        if (ratingData == null) return;

        //Bind average rating
        String averageRating = ratingData.getString("averagerating", "");
        // An unrated target shows a dash and tells screen readers it is not rated yet; otherwise
        // the value, such as "4.2", is shown and spoken followed by the out-of-five label.
        if (StringUtils.isEmpty(averageRating) || "0.0".equals(averageRating) || "0".equals(averageRating)) {
            averageRatingText.setText("-");
            ratingView.setContentDescription(Translations.getString("rating_label_not_rated_yet"));
        } else {
            averageRatingText.setText(averageRating);
            ratingView.setContentDescription(averageRating + " " + Translations.getString("rating_result_label_out_of_five"));
        }

        //Bind user rating
        String ownRating = ratingData.getString("ownrating", "");
        // With no own rating, the not-rated line appears only when the record has no device id;
        // when one is present the line is hidden.
        if (StringUtils.isEmpty(ownRating) || "0.0".equals(ownRating)  || "0".equals(ownRating)) {
            // Show the not rated text only when no device id is set
            if(StringUtils.isEmpty(ratingData.getString("deviceid", ""))) {
                userRatingText.setVisibility(View.VISIBLE);
                userRatingText.setText(Translations.getString("rating_label_not_rated_yet"));
            } else {
                userRatingText.setVisibility(View.GONE);
            }
        } else {
            userRatingText.setVisibility(View.VISIBLE);
            // The own rating fills the single placeholder of the translated format string, so "4"
            // is shown inside that sentence.
            userRatingText.setText(String.format(Translations.getString("rating_label_you_rated_android"), ownRating));
        }

        //Bind ratings count
        String totalRating = ratingData.getString("numberofrates", "");
        // A total of zero hides the count line rather than showing zero ratings.
        if (StringUtils.isEmpty(totalRating) || "0.0".equals(totalRating) || "0".equals(totalRating)) {
            totalRatingText.setVisibility(View.GONE);
        } else {
            totalRatingText.setVisibility(View.VISIBLE);
            totalRatingText.setText(String.format(Translations.getString("rating_label_ratings_android"),totalRating));
        }

        //Bind counts of separate ratings
        String rated5 = ratingData.getString("rated_5", "0");
        String rated4 = ratingData.getString("rated_4", "0");
        String rated3 = ratingData.getString("rated_3", "0");
        String rated2 = ratingData.getString("rated_2", "0");
        String rated1 = ratingData.getString("rated_1", "0");

        // A count may come as a decimal such as "3.0"; an empty one counts 0 and is skipped
        // below. The "0" defaults cover keys that are missing.
        int rate5 = StringUtils.isEmpty(rated5) ? 0 : (int) Double.parseDouble(rated5);
        // A count that is neither empty nor numeric makes parseDouble throw NumberFormatException,
        // which nothing in this method catches.
        int rate4 = StringUtils.isEmpty(rated4) ? 0 : (int) Double.parseDouble(rated4);
        int rate3 = StringUtils.isEmpty(rated3) ? 0 : (int) Double.parseDouble(rated3);
        int rate2 = StringUtils.isEmpty(rated2) ? 0 : (int) Double.parseDouble(rated2);
        int rate1 = StringUtils.isEmpty(rated1) ? 0 : (int) Double.parseDouble(rated1);
        // Largest star count, used only to choose which count text sets the shared width. Example:
        // counts 3, 1, 0, 0, 1 for five down to one star give 3.
        int highestRate = Math.max(rate5, Math.max(rate4, Math.max(rate3, Math.max(rate2, rate1))));


        // Calculate total ratings to show progresses
        int totalRatings = rate5 + rate4 + rate3 + rate2 + rate1;
        // Every bar gets the sum as its maximum, so each fills in proportion to its share.
        // Example: counts 3, 1, 0, 0, 1 sum to 5, so the five-star bar shows 3 of 5 and the
        // one-star bar 1 of 5. With no counts the maximum is 0 and the bars stay empty.
        progressBar5.setMax(totalRatings);
        progressBar4.setMax(totalRatings);
        progressBar3.setMax(totalRatings);
        progressBar2.setMax(totalRatings);
        progressBar1.setMax(totalRatings);

        // Width of the count text in the row holding the highest count; 0 means no row was
        // measured. Rows are checked from five stars down, so on a tie the lowest such row wins.
        // Example: 3 at five stars and 3 at one star take the one-star text's width.
        int textWidth = 0;

        //Skip the 5 star rating when there is no info for it
        if (!StringUtils.isEmpty(rated5)) {
            // Set Progress bar and number texts.
            progressBar5.setProgress(rate5);
            // Only the literal "0" becomes a dash; any other string, a decimal like "3.0"
            // included, is shown as received. The row's parent gets a spoken description built
            // from the count and the star number.
            if ("0".equals(rated5)) {
                countText5.setText("-");
                ((ViewGroup) countText5.getParent()).setContentDescription(String.format(Translations.getString("rating_review_info_android"), 0, 5));
            } else {
                countText5.setText(rated5);
                ((ViewGroup) countText5.getParent()).setContentDescription(String.format(Translations.getString("rating_review_info_android"), rated5, 5));
            }
            // Fetch the text width if highest ratings count;
            if (highestRate == rate5) {
                // measure(0, 0) passes MeasureSpec.UNSPECIFIED for both sides, so the text reports
                // the width its new count needs rather than its laid-out width.
                countText5.measure(0, 0);
                textWidth = countText5.getMeasuredWidth();
            }
        }

        //Skip the 4 star rating when there is no info for it
        if (!StringUtils.isEmpty(rated4)) {
            // Set Progress bar and number texts.
            progressBar4.setProgress(rate4);
            // Same steps as the five-star row; all five rows must stay in step when one is
            // changed.
            if ("0".equals(rated4)) {
                countText4.setText("-");
                ((ViewGroup) countText4.getParent()).setContentDescription(String.format(Translations.getString("rating_review_info_android"), 0, 4));
            } else {
                countText4.setText(rated4);
                ((ViewGroup) countText4.getParent()).setContentDescription(String.format(Translations.getString("rating_review_info_android"), rated4, 4));
            }
            // Fetch the text width if highest ratings count;
            if (highestRate == rate4) {
                countText4.measure(0, 0);
                textWidth = countText4.getMeasuredWidth();
            }
        }

        //Skip the 3 star rating when there is no info for it
        if (!StringUtils.isEmpty(rated3)) {
            // Set Progress bar and number texts.
            progressBar3.setProgress(rate3);
            if ("0".equals(rated3)) {
                countText3.setText("-");
                ((ViewGroup) countText3.getParent()).setContentDescription(String.format(Translations.getString("rating_review_info_android"), 0, 3));
            } else {
                countText3.setText(rated3);
                ((ViewGroup) countText3.getParent()).setContentDescription(String.format(Translations.getString("rating_review_info_android"), rated3, 3));
            }

            // Fetch the text width if highest ratings count;
            if (highestRate == rate3) {
                countText3.measure(0, 0);
                textWidth = countText3.getMeasuredWidth();
            }
        }

        //Skip the 2 star rating when there is no info for it
        if (!StringUtils.isEmpty(rated2)) {
            // Set Progress bar and number texts.
            progressBar2.setProgress(rate2);
            if ("0".equals(rated2)) {
                countText2.setText("-");
                ((ViewGroup) countText2.getParent()).setContentDescription(String.format(Translations.getString("rating_review_info_android"), 0, 2));
            } else {
                countText2.setText(rated2);
                ((ViewGroup) countText2.getParent()).setContentDescription(String.format(Translations.getString("rating_review_info_android"), rated2, 2));
            }
            // Fetch the text width if highest ratings count;
            if (highestRate == rate2) {
                countText2.measure(0, 0);
                textWidth = countText2.getMeasuredWidth();
            }
        }

        //Skip the 1 star rating when there is no info for it
        if (!StringUtils.isEmpty(rated1)) {
            // Set Progress bar and number texts.
            progressBar1.setProgress(rate1);
            if ("0".equals(rated1)) {
                countText1.setText("-");
                ((ViewGroup) countText1.getParent()).setContentDescription(String.format(Translations.getString("rating_review_info_android"), 0, 1));
            } else {
                countText1.setText(rated1);
                ((ViewGroup) countText1.getParent()).setContentDescription(String.format(Translations.getString("rating_review_info_android"), rated1, 1));
            }
            // Fetch the text width if highest ratings count;
            if (highestRate == rate1) {
                countText1.measure(0, 0);
                textWidth = countText1.getMeasuredWidth();
            }
        }

        //Make every text the same length of the text with highest value; so progressbars are aligned to each other
        if (textWidth > 0) {
            // Giving all five count texts the widest count's width makes the five bars start at
            // the same x position. When no row was measured, the widths stay as they were.
            countText1.setWidth(textWidth);
            countText2.setWidth(textWidth);
            countText3.setWidth(textWidth);
            countText4.setWidth(textWidth);
            countText5.setWidth(textWidth);
        }
    }

    /**
     * Bind review data to the recyclerview
     * @param reviewData loaded review records
     */
    private void bindReviews(final List<DataRecord> reviewData) {
        // The task can finish after the view is gone; without a view there is nothing to bind.
        if (getView() == null) return;
        // A null list, which a cancelled task or a load without reviews delivers, or an empty one
        // clears any adapter data and hides both the label and the list.
        if (reviewData == null || reviewData.isEmpty()) {

            if (reviewAdapter != null) {
                reviewAdapter.clearReviews();
                reviewAdapter.notifyDataSetChanged();
            }
            getView().findViewById(R.id.tv_label_review).setVisibility(View.GONE);
            getView().findViewById(R.id.rv_reviews).setVisibility(View.GONE);
            return;
        }
        getView().findViewById(R.id.tv_label_review).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.rv_reviews).setVisibility(View.VISIBLE);

        //No adapter created yet, create one
        if (reviewAdapter == null) {
            // The adapter is created the first time reviews arrive, so the empty-content view is
            // hidden only on that path.
            getView().findViewById(R.id.tv_no_content).setVisibility(View.GONE);

            final RecyclerView reviewRecyclerView = (RecyclerView) getView().findViewById(R.id.rv_reviews);
            reviewRecyclerView.setVisibility(View.VISIBLE);

            reviewRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // Integer.toHexString gives the eight ARGB hex digits. Dropping the first two and
            // prefixing "#7F" keeps the RGB and sets the alpha to 0x7F, about half opacity.
            // Example: 0xFF336699 becomes "#7F336699". This needs an alpha byte of at least 0x10,
            // so that the hex string has eight digits.
            int timeBackgroundColor = Color.parseColor("#7F" + Integer.toHexString(textColor).substring(2));
            int reviewBackgroundColor = Color.parseColor("#7F" + Integer.toHexString(accentColor).substring(2));

            // accentColor becomes the filled-star color, and the half-transparent text color
            // serves both the time text and the other star layers. showRating decides whether each
            // row shows its star bar.
            reviewAdapter = new ReviewAdapter(getContext(), textColor, accentColor, timeBackgroundColor, showRating);
            reviewAdapter.addReviews(reviewData);
            reviewRecyclerView.setAdapter(reviewAdapter);
        }
        else{
            // Update review data list
            reviewAdapter.clearReviews();
            reviewAdapter.addReviews(reviewData);
            reviewAdapter.notifyDataSetChanged();
        }
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hands this fragment and a content description made for id "106" in mode "list" to
        // ContentUtils.
        ContentUtils.apply(this, ContentUtils.create("106", "list", null));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolves the menu id for "106" in the current event session and reports this screen's
        // launch with it to the analytics tracker.
        String menuId = FeatureFlags.getMenuId("106", EventSession.getInstance().getId());
        Analytics.tracker.track("launcher", menuId, "RatingReviewDetail");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.layout_rating_review_detail, container, false);
    }

    @Override
    public void onDestroy() {
        // The dialog holds the activity and the task calls back into this fragment, so both are
        // released as the fragment is destroyed.
        super.onDestroy();

        //Dismiss loading dialog
        dismissLoading();

        //Destroy loader
        if (loadTask != null) {
            // Cancels the task as the view goes away. The weak reference and the getView() check cover
            // callbacks that still arrive.
            loadTask.cancel(true); //invoke onCancelled
            loadTask = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing bundle closes the screen at once, before any view is touched.
        if (getArguments() == null) {
            closeScreen();
            return;
        }

        targetType = getArguments().getString("KEY_TYPE", "");
        targetId = getArguments().getString("KEY_ID", "");

        showRating = getArguments().getBoolean("KEY_SHOW_RATING", false);
        showReview = getArguments().getBoolean("KEY_SHOW_REVIEW", false);

        // Nothing can be loaded without a type and an id, and nothing shown with both parts off,
        // so the screen closes before any styling is done or any task is started.
        if (StringUtils.isEmpty(targetType) || StringUtils.isEmpty(targetId) || (!showRating && !showReview)) {
            closeScreen();
            return;
        }

        // Type "2" shows only a title taken from KEY_NAME. Any other type shows a profile header
        // with a picture or initials, a name and a description line.
        if ("2".equals(targetType)) {
            view.findViewById(R.id.view_user_profile).setVisibility(View.GONE);
            TextView titleTextView = (TextView) view.findViewById(R.id.tv_rating_title);
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(getArguments().getString("KEY_NAME", ""));
        } else {
            //Show the profile header instead of the title
            view.findViewById(R.id.tv_rating_title).setVisibility(View.GONE);
            view.findViewById(R.id.view_user_profile).setVisibility(View.VISIBLE);

            //Handle image and initials
            String imageUrl = getArguments().getString("KEY_IMAGE_URL", "");
            String name = getArguments().getString("KEY_NAME", "");
            // Without an image URL, initials from the name replace the picture; an empty name
            // leaves the initials view with its layout text.
            if (StringUtils.isEmpty(imageUrl)) {
                view.findViewById(R.id.iv_profile_picture).setVisibility(View.GONE);
                view.findViewById(R.id.tv_initial).setVisibility(View.VISIBLE);
                if (!StringUtils.isEmpty(name)) {
                    ((TextView) view.findViewById(R.id.tv_initial)).setText(DisplayUtils.getInitials(name));
                }
            } else {
                view.findViewById(R.id.iv_profile_picture).setVisibility(View.VISIBLE);
                view.findViewById(R.id.tv_initial).setVisibility(View.GONE);

                ImageLoader.loadImage((ImageView) view.findViewById(R.id.iv_profile_picture), imageUrl, R.drawable.icon_bravano);
            }


            //Handle name
            if (StringUtils.isEmpty(name)) {
                view.findViewById(R.id.tv_name).setVisibility(View.GONE);
            } else {
                TextView nameText = (TextView) view.findViewById(R.id.tv_name);
                nameText.setVisibility(View.VISIBLE);
                nameText.setText(name);
            }

            //Handle title and company
            StringBuilder titleBuilder = new StringBuilder("");
            // The description joins function and company with ", " only when both are present.
            // Example: "Lead" and "Studio" give "Lead, Studio", only "Studio" gives "Studio", and
            // neither hides the view.
            String title = getArguments().getString("KEY_FUNCTION", "");
            if (!StringUtils.isEmpty(title)) {
                titleBuilder.append(title);
            }

            String company = getArguments().getString("KEY_COMPANY", "");
            if (!StringUtils.isEmpty(company)) {
                //Add comma
                if (!StringUtils.isEmpty(titleBuilder.toString())) {
                    titleBuilder.append(", ");
                }
                titleBuilder.append(company);
            }

            if (StringUtils.isEmpty(titleBuilder.toString())) {
                view.findViewById(R.id.tv_description).setVisibility(View.GONE);
            } else {
                //Get description view
                TextView descriptionText = (TextView) view.findViewById(R.id.tv_description);
                descriptionText.setVisibility(View.VISIBLE);
                descriptionText.setText(titleBuilder);
                // The text just set is also passed to ViewUtils.linkify.
                ViewUtils.linkify(descriptionText, titleBuilder.toString());
            }
        }

        // The theme colors are read here and must be set before the rating and review markup below
        // uses them and before any task binds data.
        accentColor = Translations.getColor("actionImageOverlayColor");
        textColor = Translations.getColor("textcolor");

        //Ratings markup
        averageRatingText = (TextView) view.findViewById(R.id.tv_rating);
        progressBar5 = (ProgressBar) view.findViewById(R.id.pb_rating_5);
        progressBar4 = (ProgressBar) view.findViewById(R.id.pb_rating_4);
        progressBar3 = (ProgressBar) view.findViewById(R.id.pb_rating_3);
        progressBar2 = (ProgressBar) view.findViewById(R.id.pb_rating_2);
        progressBar1 = (ProgressBar) view.findViewById(R.id.pb_rating_1);
        countText5 = (TextView) view.findViewById(R.id.tv_total_rating_5);
        countText4 = (TextView) view.findViewById(R.id.tv_total_rating_4);
        countText3 = (TextView) view.findViewById(R.id.tv_total_rating_3);
        countText2 = (TextView) view.findViewById(R.id.tv_total_rating_2);
        countText1 = (TextView) view.findViewById(R.id.tv_total_rating_1);
        totalRatingText = (TextView) view.findViewById(R.id.tv_total_rating);
        userRatingText = (TextView) view.findViewById(R.id.tv_user_rating);

        // If there is no rating enabled for given target type, don't show the rating part
        if (showRating) {
            // Show rating info part
            view.findViewById(R.id.view_rating_details).setVisibility(View.VISIBLE);

            ratingView = view.findViewById(R.id.view_rating);
            // A rounded box filled with the accent color, with a corner radius of 10 pixels, sits
            // behind the average rating.
            GradientDrawable backgroundShape = new GradientDrawable();
            backgroundShape.setColor(accentColor);
            backgroundShape.setCornerRadius(10f);

            // setBackground exists only from API 16, so older versions fall back to the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                ratingView.setBackgroundDrawable(backgroundShape);
            } else {
                ratingView.setBackground(backgroundShape);
            }
            //rating text color
            ((TextView) view.findViewById(R.id.tv_max_rating)).setText(Translations.getString("rating_result_label_out_of_five"));

            ((TextView) view.findViewById(R.id.tv_rating_5)).setTextColor(accentColor);
            ((TextView) view.findViewById(R.id.tv_rating_4)).setTextColor(accentColor);
            ((TextView) view.findViewById(R.id.tv_rating_3)).setTextColor(accentColor);
            ((TextView) view.findViewById(R.id.tv_rating_2)).setTextColor(accentColor);
            ((TextView) view.findViewById(R.id.tv_rating_1)).setTextColor(accentColor);

            // Apply theme color to stars
            Drawable star = ViewUtils.getTintedDrawable(getContext(), R.drawable.ic_star, accentColor);
            ((ImageView) view.findViewById(R.id.iv_star_5)).setImageDrawable(star);
            ((ImageView) view.findViewById(R.id.iv_star_4)).setImageDrawable(star);
            ((ImageView) view.findViewById(R.id.iv_star_3)).setImageDrawable(star);
            ((ImageView) view.findViewById(R.id.iv_star_2)).setImageDrawable(star);
            ((ImageView) view.findViewById(R.id.iv_star_1)).setImageDrawable(star);

            // Set progress bar colors
            String alphaValue = Integer.toHexString(textColor).substring(2);
            // alphaValue holds the RGB hex digits of textColor, which is its ARGB string minus the
            // alpha byte, for the translucent rating text color further down. Every bar gets the
            // same fixed light track color.
            int backgroundProgressColor = Color.parseColor("#F4F6F8");
            // Each bar gets its own LayerDrawable from a separate load. ProgressBar shows progress
            // by setting its drawable's level, so a single shared instance would make every bar
            // show the same fill. The background layer is tinted with the track color and the
            // progress layer with the accent color, and a layer that is not found is skipped.
            LayerDrawable drawable = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.progress_bar);

            Drawable progress5 = drawable.findDrawableByLayerId(android.R.id.background);
            if (progress5 != null)
                progress5.setColorFilter(backgroundProgressColor, PorterDuff.Mode.SRC_IN);
            progress5 = drawable.findDrawableByLayerId(android.R.id.progress);
            if (progress5 != null)
                progress5.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            progressBar5.setProgressDrawable(drawable);

            LayerDrawable drawable4 = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.progress_bar);
            Drawable progress4 = drawable4.findDrawableByLayerId(android.R.id.background);
            if (progress4 != null)
                progress4.setColorFilter(backgroundProgressColor, PorterDuff.Mode.SRC_IN);
            progress4 = drawable4.findDrawableByLayerId(android.R.id.progress);
            if (progress4 != null)
                progress4.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            progressBar4.setProgressDrawable(drawable4);

            LayerDrawable drawable3 = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.progress_bar);
            Drawable progress3 = drawable3.findDrawableByLayerId(android.R.id.background);
            if (progress3 != null)
                progress3.setColorFilter(backgroundProgressColor, PorterDuff.Mode.SRC_IN);
            progress3 = drawable3.findDrawableByLayerId(android.R.id.progress);
            if (progress3 != null)
                progress3.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            progressBar3.setProgressDrawable(drawable3);

            LayerDrawable drawable2 = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.progress_bar);
            Drawable progress2 = drawable2.findDrawableByLayerId(android.R.id.background);
            if (progress2 != null)
                progress2.setColorFilter(backgroundProgressColor, PorterDuff.Mode.SRC_IN);
            progress2 = drawable2.findDrawableByLayerId(android.R.id.progress);
            if (progress2 != null)
                progress2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            progressBar2.setProgressDrawable(drawable2);

            LayerDrawable drawable1 = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.progress_bar);
            Drawable progress1 = drawable1.findDrawableByLayerId(android.R.id.background);
            if (progress1 != null)
                progress1.setColorFilter(backgroundProgressColor, PorterDuff.Mode.SRC_IN);
            progress1 = drawable1.findDrawableByLayerId(android.R.id.progress);
            if (progress1 != null)
                progress1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            progressBar1.setProgressDrawable(drawable1);

            // Set rating text colors
            countText5.setTextColor(textColor);
            countText4.setTextColor(textColor);
            countText3.setTextColor(textColor);
            countText2.setTextColor(textColor);
            countText1.setTextColor(textColor);

            // Alpha 0xB2, about 70 percent opacity, over the text color's RGB. Example: 0xFF333333
            // gives "#B2333333".
            int ratingTextColor = Color.parseColor("#B2" + alphaValue);
            totalRatingText.setTextColor(ratingTextColor);
            // Placeholder texts shown until the rating record arrives; bindRatingSummary then
            // replaces or hides them.
            totalRatingText.setText(String.format(Translations.getString("rating_label_ratings_android"), "0"));

            userRatingText.setTextColor(ratingTextColor);
            userRatingText.setText(Translations.getString("rating_lable_you_not_rated_yet"));
        }

        //Review markup
        if (showReview) {

            // The label's colors and text come from Translations; bindReviews later shows or hides
            // it together with the list.
            TextView reviewLabel = (TextView) view.findViewById(R.id.tv_label_review);
            reviewLabel.setVisibility(View.VISIBLE);
            reviewLabel.setBackgroundColor(Translations.getColor("seperatorBackgroundColor"));
            reviewLabel.setText(Translations.getString("rating_title_reviews"));
            reviewLabel.setTextColor(Translations.getColor("separatorTextColor"));
        }
        //Register listener for refresh and enable pull to refresh
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.view_refresh);
        refreshLayout.setOnRefreshListener(this);
        ViewUtils.applyTheme((ViewGroup) view);

        //Start loading ratings and/or reviews
        loadData(showRating, showReview, targetType, targetId);
    }

    /**
     * Reloads with the values stored in onViewCreated. The swipe spinner is stopped right away, so
     * the progress dialog shown by the new task is the only sign of loading.
     */
    @Override
    public void onRefresh() {
        //Reload all data
        loadData(showRating, showReview, targetType, targetId);
        //Stop refresh animation
        refreshLayout.setRefreshing(false);
    }

    /* Adapter and ViewHolder */
    /**
     * View holder to keep review information.
     */
    private static class ReviewViewHolder extends RecyclerView.ViewHolder {

        /**
         * Views of one review row, looked up once per holder and reused as rows are recycled.
         */
        private RoundedImageView avatarImage;
        private TextView initialsText;
        private TextView nameText;
        private RatingBar ratingBar;
        private TextView timeText;
        private TextView reviewText;

        /**
         * Colors are set once when the holder is created rather than in onBindViewHolder, since
         * they are the same for every row.
         */
        public ReviewViewHolder(View itemView, int textColor, int ratingColor, int timeColor) {
            super(itemView);
            avatarImage = (RoundedImageView) itemView.findViewById(R.id.iv_profile_picture);
            initialsText = (TextView) itemView.findViewById(R.id.tv_initial);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            ratingBar = (RatingBar) itemView.findViewById(R.id.rb_rating);
            timeText = (TextView) itemView.findViewById(R.id.tv_review_time);
            reviewText = (TextView) itemView.findViewById(R.id.tv_review);

            nameText.setTextColor(textColor);
            reviewText.setTextColor(textColor);
            timeText.setTextColor(timeColor);
            // Links in review text are blue whatever the theme; onBindViewHolder sets this again
            // after linkifying.
            reviewText.setLinkTextColor(Color.BLUE);

            // Change the image colors of rating star images
            LayerDrawable ratingStars = (LayerDrawable) ratingBar.getProgressDrawable();
            int ratingStarsCount = ratingStars.getNumberOfLayers();
            for (int i = 0; i < ratingStarsCount; i++) {
                if (i == 2) {
                    ratingStars.getDrawable(i).setColorFilter(ratingColor, PorterDuff.Mode.SRC_ATOP);
                } else if (i == 1) {
                    ratingStars.getDrawable(i).setColorFilter(0x00000000, PorterDuff.Mode.SRC_IN);
                } else {
                    ratingStars.getDrawable(i).setColorFilter(timeColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    }

    /**
     * Adapter to store and load reviews
     */
    private final static class ReviewAdapter extends RecyclerView.Adapter<ReviewViewHolder> {

        /**
         * Colors handed to each new holder in onCreateViewHolder.
         */
        private int nameColor;
        private int ratingColor;
        private int timeColor;
        private boolean showRating;
        /**
         * Changed only through addReviews and clearReviews, and neither notifies the RecyclerView,
         * so callers must call notifyDataSetChanged themselves.
         */
        private List<DataRecord> reviews = new ArrayList<>();
        /**
         * Reads timestamps in the "yyyy-MM-dd HH:mm:ss" pattern as UTC instants; only
         * onBindViewHolder uses it.
         */
        private SimpleDateFormat timestampFormat;

        private ReviewAdapter(Context context, int textColor, int ratingColor, int timeBackgroundColor, boolean showRating) {

            this.timeColor = timeBackgroundColor;
            this.nameColor = textColor;
            this.ratingColor = ratingColor;

            timestampFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
            timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            this.showRating = showRating;
        }

        /**
         * Appends to the current list; bindReviews calls it only with a non-empty list, and only
         * after clearing when it refreshes.
         */
        public void addReviews(List<DataRecord> reviews) {
            this.reviews.addAll(reviews);
        }

        public void clearReviews() {
            this.reviews.clear();
        }

        @Override
        public void onBindViewHolder(ReviewViewHolder holder, int position) {
            DataRecord reviewData = reviews.get(position);

            //Handle image and initials
            String firstName = reviewData.values.get("registrantfirstname");
            String lastName = reviewData.values.get("registrantname");
            String imageUrl = reviewData.values.get("registrantimageurl");
            // Without an image URL, initials from the first and last name take the avatar's place.
            // Otherwise the image loads with a placeholder drawable and gets a generic spoken
            // label.
            if (StringUtils.isEmpty(imageUrl)) {
                //Show initials instead of image
                holder.avatarImage.setVisibility(View.GONE);
                holder.initialsText.setVisibility(View.VISIBLE);
                holder.initialsText.setText(StringUtils.getInitials(firstName, lastName));
            } else {
                //Show image
                holder.avatarImage.setVisibility(View.VISIBLE);
                holder.initialsText.setVisibility(View.GONE);
                ImageLoader.loadImage(holder.avatarImage, imageUrl, R.drawable.icon_bravano);
                holder.avatarImage.setContentDescription(Translations.getString("general_label_image"));
            }

            //Handle name
            StringBuilder nameStringBuilder = new StringBuilder();
            // The name is the first name and the last name joined by a space, so a first name
            // alone keeps a trailing space. The result goes through Html.fromHtml, so tags and
            // entities in names are rendered, not shown.
            if (!StringUtils.isEmpty(firstName)) {
                nameStringBuilder.append(firstName).append(" ");
            }
            if (!StringUtils.isEmpty(lastName)) {
                nameStringBuilder.append(lastName);
            }

            //Apply data in name
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                holder.nameText.setText(Html.fromHtml(nameStringBuilder.toString()));
            } else {
                holder.nameText.setText(Html.fromHtml(nameStringBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
            }

            // Rows show the star bar only when the screen has ratings enabled.
            if (showRating) {
                holder.ratingBar.setVisibility(View.VISIBLE);
                // A score that is missing or does not parse leaves the bar at its current value.
                try {
                    holder.ratingBar.setRating(Float.valueOf(reviewData.values.get("score")));
                } catch (NumberFormatException | NullPointerException ex) {
                }
            }
            else{
                holder.ratingBar.setVisibility(View.GONE);
            }

            // The created timestamp is parsed as UTC and formatted by TimeFormatUtils. A missing
            // or unparsable value leaves the time text as it was.
            if (!StringUtils.isEmpty(reviewData.values.get("rr_timestampcreated"))) {
                Date date;
                try {
                    date = timestampFormat.parse(reviewData.values.get("rr_timestampcreated"));
                    holder.timeText.setText(TimeFormatUtils.formatTimestamp(date.getTime()));
                } catch (ParseException e) {

                }
            }

            // The review passes through StringUtils.formatText, is set, then linkified, and the
            // link color is set again after linkify.
            String reviewTextResult = StringUtils.formatText(reviewData.values.get("review"));
            holder.reviewText.setText(reviewTextResult);
            ViewUtils.linkify(holder.reviewText, reviewTextResult);
            holder.reviewText.setLinkTextColor(Color.BLUE);
        }

        @Override
        public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for layout params but not attached, as RecyclerView
            // attaches rows itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_review_item, parent, false);

            return new ReviewViewHolder(view, nameColor, ratingColor, timeColor);
        }

        @Override
        public int getItemCount() {
            return reviews.size();
        }
    }

    /* Data loader */
    /**
     * Loader task to get ratings and review information
     */
    private static class RatingLoadTask extends AsyncTask<Void, DataRecord, List<DataRecord>> {

        /**
         * We have to use weak reference otherwise the task keeps a reference to the fragment,
         * preventing it from being garbage collected
         */
        private WeakReference<RatingReviewDetailFragment> activityRef;

        /**
         * The flags and target are fixed when the task is built; a refresh creates a new task
         * rather than changing them.
         */
        private boolean showRating;
        private boolean showReviews;
        private String ratingType;
        private String targetId;

        public RatingLoadTask(RatingReviewDetailFragment fragment, boolean loadRatings, boolean loadReviews, String reviewType, String targetId) {
            activityRef = new WeakReference<>(fragment);
            showRating = loadRatings;
            showReviews = loadReviews;
            this.ratingType = reviewType;
            this.targetId = targetId;
        }

        @Override
        protected List<DataRecord> doInBackground(Void... voids) {
            // Stops at once if the fragment has already been collected.
            if (activityRef.get() == null) return null;

            RatingReviewRepository repository = new RatingReviewRepository();
            if (showRating) {
                // The rating is loaded first and published at once, so the summary can show before
                // reviews are fetched. The application context is what the repository gets, and
                // publishProgress delivers nothing once the task is cancelled.
                DataRecord ratingData = repository.loadRating(activityRef.get().getContext().getApplicationContext(), ratingType, targetId);
                publishProgress(ratingData);
            }

            // A cancel that arrived during the rating load stops here, before reviews are fetched.
            if (isCancelled()) {
                return null;
            }

            if (showReviews) {
                // This list reaches onPostExecute, or onCancelled if the task was cancelled
                // meanwhile; null means reviews were not requested.
                return repository.loadReviews(activityRef.get().getContext().getApplicationContext(), ratingType, targetId);
            } else {
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work and shows the dialog if the
            // fragment still exists.
            if (activityRef.get() == null) return;
            activityRef.get().showLoading();
        }

        @Override
        protected void onProgressUpdate(DataRecord... values) {
            super.onProgressUpdate(values);
            if (activityRef.get() == null) return;
            //fill ratings progress
            if (values != null) {
                activityRef.get().bindRatingSummary(values[0]);
            }
        }

        @Override
        protected void onPostExecute(List<DataRecord> reviewData) {
            super.onPostExecute(reviewData);
            if (activityRef.get() == null) return;

            // Reviews are bound only when they were requested, and a null list hides the review
            // part. The dialog is dismissed in either case.
            if (showReviews) {
                activityRef.get().bindReviews(reviewData);
            }
            activityRef.get().dismissLoading();
        }

        @Override
        protected void onCancelled(List<DataRecord> reviewData) {
            super.onCancelled(reviewData);
            if (activityRef.get() == null) return;
            if (showReviews) {
                activityRef.get().bindReviews(reviewData);
            }
            activityRef.get().dismissLoading();
        }
    }
}
