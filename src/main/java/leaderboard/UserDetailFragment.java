/*
 * Shows one user's profile, fetched off the main thread by the id taken from the fragment
 * arguments. onCreate finishes the host activity when the id is empty; otherwise it starts a
 * LoadUserTask, whose result returns on the main thread through deliverUser into renderUser.
 * renderUser either fills the detail views and action cells, or, with no usable record, logs and
 * leaves through goBack, first showing a connection alert when offline. The activity-scoped
 * UserDetailViewModel receives the shown user when the report cell is tapped and supplies the data
 * for the report dialog.
 */
package leaderboard;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityFeed1.ReportDialog;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.ActionDialog;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.RoundedImageView;

import java.lang.ref.WeakReference;

import localization.Translations;
import session.UserSession;
import viewmodel.UserDetailViewModel;

public class UserDetailFragment extends BaseFragment {

    /**
     * Background load started by onCreate; it is held only so an earlier one can be cancelled
     * before a new one starts.
     */
    private LoadUserTask loadTask;
    private UserDetailViewModel viewModel;
    private String userId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The arguments must be present and carry the id under "id"; an id that
        // StringUtils.isEmpty rejects closes the activity instead of loading.
        userId = getArguments().getString("id");
        if (StringUtils.isEmpty(userId))
            getActivity().finish();
        else {
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
            loadTask = new LoadUserTask(this);
            loadTask.execute(userId);
        }

        // This is assigned after the task starts, yet before any result is used, because
        // onPostExecute is posted to the main thread and cannot run until onCreate returns.
        viewModel = ViewModelProviders.of(getActivity()).get(UserDetailViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The key combines "104", "detail" and the user id, so each user gets its own key.
        ContentUtils.loadContent(this, ContentUtils.buildKey("104", "detail", userId));

        return inflater.inflate(R.layout.layout_user_detail, container, false);
    }

    /**
     * Runs on the main thread via deliverUser; a record counts as loaded only when it is non-null
     * and has an "id" entry.
     */
    private void renderUser(final DataRecord user) {
        // The result can arrive after the view is destroyed, and then nothing is drawn.
        if (getView() == null)
            return;

        if (user != null && user.has("id")) {

            int textColor = Translations.getColor("textcolor");
            //hide the progress bar
            getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);

            //show the real content layout
            getView().findViewById(R.id.view_details).setVisibility(View.VISIBLE);

            // get the details from the map
            String firstName = user.getString("firstname");
            String lastName = user.getString("name");

            // With an image URL the picture is loaded; without one the picture view is hidden and
            // the initials from first and last name are shown in its place.
            if (user.has("imageurl")) {
                RoundedImageView header = getView().findViewById(R.id.iv_profile_picture);
                ImageLoader.load(header, user.values.get("imageurl"));
                header.setContentDescription(Translations.getString("general_label_image"));
            } else {
                //remove imageview
                getView().findViewById(R.id.iv_profile_picture).setVisibility(View.GONE);

                //show initial
                TextView tvInitial = getView().findViewById(R.id.tv_initial);
                tvInitial.setVisibility(View.VISIBLE);
                tvInitial.setTextColor(textColor);
                tvInitial.setText(StringUtils.getInitials(firstName, lastName));
            }

            //set name
            TextView tvName = getView().findViewById(R.id.tv_name);
            tvName.setTextColor(textColor);
            // Empty parts are skipped: a first name alone gives that name plus a trailing space, a
            // last name alone gives just that name, and both empty give empty text.
            StringBuilder nameBuilder = new StringBuilder();
            if (!StringUtils.isEmpty(firstName))
                nameBuilder.append(firstName).append(" ");
            if (!StringUtils.isEmpty(lastName))
                nameBuilder.append(lastName);
            tvName.setText(nameBuilder);

            //set designation and company
            TextView tvDetails = getView().findViewById(R.id.tv_detail);
            tvDetails.setTextColor(textColor);
            // The function is appended together with its ", " separator, so a function and a
            // company give "function, company".
            final StringBuilder designationNCompanyBuilder = new StringBuilder();
            if (!StringUtils.isEmpty(user.getString("function")))
                designationNCompanyBuilder.append(user.getString("function")).append(", ");
            if (!StringUtils.isEmpty(user.getString("company")))
                designationNCompanyBuilder.append(user.getString("company"));

            tvDetails.setText(designationNCompanyBuilder.toString());


            //show country
            if (user.has("country")) {
                // Added with a null listener, so the country cell only shows the name beside a
                // tinted flag.
                ViewUtils
                        .addActionCell(getView(), user.getString("country"), null,
                                ViewUtils
                                        .getTintedDrawable(getActivity(), R.drawable.icon_flag, Translations.getColor("actionImageOverlayColor")));
            }

            //offer reporting for any user other than the signed-in one
            if (!user.getString("id").equals(UserSession.getUserId(getActivity()))) {
                View buttonLayers = ViewUtils
                        .addActionCell(getView(), Translations.getString("general_label_reportuser"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The clicked user is stored in the shared view model before the
                                // model is asked for the report data.
                                viewModel.setUser(user);
                                ReportDialog dialog = new ReportDialog(getActivity(), viewModel.getReportData(), reportHandler);
                                dialog.show();
                            }
                        }, ViewUtils.getTintedDrawable(getActivity(), R.drawable.icon_acces_denied_white, Translations.getColor("actionImageOverlayColor")));
                buttonLayers.setBackgroundDrawable(ViewUtils.getTransparentBackground());
            }

            // Typefaces are applied last so the cells added above are covered too.
            ViewUtils.applyTypefaces(getView());
        } else {
            // A null record comes from the fetch itself or from doInBackground when the fragment
            // or its context was already gone.
            AppLogger.LogWriter.log("TC: Leaderboard", "No data found");
            //no user loaded: go back, or tell the user to check the connection first
            if (NetworkUtils.isConnected(getContext())) {
                goBack();
            } else {
                showRetryDialog();
            }
        }
    }

    private void showRetryDialog() {
        ActionDialog.ActionDialogListener listener = new ActionDialog.ActionDialogListener() {
            @Override
            public void onActionClick(View v, ActionDialog dialog) {
                dialog.dismiss();
                goBack();
            }
        };

        AlertDialogs.show(getActivity(), false, "", Translations.getString("general_alert_message_please_check_your_connection"), Translations.getString("general_alert_button_ok"), listener);
    }

    private void goBack(){
        // The activity may be gone when a late result arrives, and then the back press is skipped.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Loads the user's details in the background.
     */
    private static class LoadUserTask extends AsyncTask<String, Void, DataRecord> {

        /**
         * Held weakly so a pending task does not keep a closed fragment alive; each callback
         * checks it for null.
         */
        private WeakReference<UserDetailFragment> activityRef;

        private LoadUserTask(UserDetailFragment fragment) {
            activityRef = new WeakReference<>(fragment);
        }

        @Override
        protected DataRecord doInBackground(String... params) {
            UserDetailFragment fragment = activityRef.get();
            // The fragment's context is read on the background thread; a cleared or detached
            // fragment makes the task return null without fetching.
            android.content.Context context = fragment == null ? null : fragment.getContext();
            if (context == null)
                return null;

            // params[0] is the id passed to execute in onCreate; the application context is handed
            // to the API rather than the fragment's context.
            return new LeaderboardApi().getUser(context.getApplicationContext(), params[0]);
        }

        @Override
        protected void onCancelled(DataRecord user) {
            super.onCancelled(user);
            if (activityRef.get() == null)
                return;

            deliverUser(activityRef.get(), user);
        }

        @Override
        protected void onPostExecute(DataRecord user) {
            super.onPostExecute(user);
            if (activityRef.get() == null)
                return;

            deliverUser(activityRef.get(), user);
        }
    }

    /**
     * Static bridge through which the static nested task reaches the fragment's private
     * renderUser.
     */
    private static void deliverUser(UserDetailFragment fragment, DataRecord user) {
        fragment.renderUser(user);
    }
}
