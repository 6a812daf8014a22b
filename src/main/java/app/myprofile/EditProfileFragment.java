/*
 * Shows the current user's profile in editable fields, lets the user take, pick or clear a
 * picture, and sends the changes through ProfileApi. onCreate builds the session and turns on the
 * options menu, onCreateView inflates or reuses the root view, and onActivityCreated binds the
 * widgets, sets translated texts and then calls populateFields. The save menu item runs
 * saveProfile, which checks the email, starts the update and shows a progress dialog that
 * onProfileSaved or onProfileSaveFailed later dismisses. A read-only session locks the fields,
 * hides empty ones and leaves out the save item.
 */
package app.myprofile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.aventri.hfsresearch8285.R;

import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.PicturePickerFragment;
import com.melvovio.app.utils.ContentUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.TranslatedTexts;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewGroupUtils;
import com.melvovio.app.views.RoundedImageView;

import java.io.File;

import app.profile.ProfileApi;
import localization.Translations;
import session.UserSession;
import app.factory.SessionFactory;
import app.session.Session;

public class EditProfileFragment extends PicturePickerFragment implements ProfileApi.SaveCallback {

    /**
     * Bound in onActivityCreated and null before it; populateFields fills them and saveProfile
     * reads them back, so both need that binding first.
     */
    private EditText firstNameField, lastNameField, functionField, companyField,
            descriptionField, countryField, emailField, phoneField;
    private RoundedImageView pictureView;
    private TextView initialsView;
    /**
     * Created in onCreate; every check treats null the same as an editable session.
     */
    private Session session;
    /**
     * Created by saveProfile and dismissed by whichever save callback arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * Local file of a newly picked picture, sent with the next save; resetPicture and onDestroy
     * delete it from disk.
     */
    private File pictureFile;
    /**
     * Current user's record, loaded in populateFields; its "imageurl" entry decides whether delete
     * is offered and is sent on save.
     */
    private DataRecord userStore;
    /**
     * Kept as a field so the dialog's click listener can turn the tapped index back into a label.
     */
    private CharSequence[] pictureOptions;

    /**
     * Sets the stored image url to an empty string, so the next save sends "" as the image, and
     * shows the initials built from first and last name instead of the picture.
     */
    private void resetPicture() {
        userStore.values.put("imageurl", "");
        pictureView.setVisibility(View.GONE);
        initialsView.setVisibility(View.VISIBLE);
        initialsView.setText(StringUtils.joinName(userStore.get("firstname"), userStore.get("name")));

        // Removes a picked but unsaved file so it is neither uploaded on save nor left on disk.
        if (pictureFile != null && pictureFile.exists())
            pictureFile.delete();
        pictureFile = null;
    }

    private void onPictureClicked(View view) {
        showPictureOptions();
    }

    /**
     * Width given to PicturePickerFragment for picked pictures; the height below uses the same
     * value, so both dimensions are 800.
     */
    @Override
    public int getPictureWidth() {
        return 800;
    }

    @Override
    public int getPictureHeight() {
        return 800;
    }

    /**
     * Builds the dialog options from the current state: gallery appears only when the camera-roll
     * resource flag is true, delete only when a picture exists.
     */
    private void showPictureOptions() {
        final String takePicture = Translations.get("profile_action_take_picture");
        final String openGallery = Translations.get("profile_action_open_gallery");
        final String deletePicture = Translations.get("profile_action_delete");

        // No stored image url and no picked file on disk means there is nothing to delete. For
        // example, with no picture and the flag false, the dialog lists only "take picture".
        if (!userStore.has("imageurl") && (pictureFile == null || !pictureFile.exists())) {
            if (getResources().getBoolean(R.bool.allow_import_from_camera_roll)) {
                pictureOptions = new CharSequence[]{takePicture, openGallery};
            } else {
                pictureOptions = new CharSequence[]{takePicture};
            }
        } else {
            if (getResources().getBoolean(R.bool.allow_import_from_camera_roll)) {
                pictureOptions = new CharSequence[]{takePicture, openGallery, deletePicture};
            } else {
                pictureOptions = new CharSequence[]{takePicture, deletePicture};
            }
        }

        new AlertDialog.Builder(getActivity()).setItems(pictureOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Matched by label rather than by index, because the same action sits at different
                // positions in the four arrays; if two translations were equal, the first matching
                // branch would run.
                String option = (String) pictureOptions[which];
                if (option.equals(takePicture)) {
                    takePicture();
                } else if (option.equals(openGallery)) {
                    openGallery();
                } else if (option.equals(deletePicture)) {
                    resetPicture();
                }
            }
        }).show();
    }

    private void saveProfile() {
        Context context = getContext();

        // An empty email is accepted; a non-empty one must match Android's email pattern,
        // otherwise a toast is shown and the method returns before any request or dialog.
        EditText etEmail = emailField;
        if (etEmail.getText() != null) {
            String email = etEmail.getText().toString();
            if (email.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(
                        context,
                        Translations.get("general_alert_message_provide_valid_email"),
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }
        }

        // Passes this fragment as the SaveCallback, so the result comes back through
        // onProfileSaved or onProfileSaveFailed. The stored image url, or "" when absent, goes
        // together with any newly picked file.
        ProfileApi.updateProfile(this,
                getActivity(),
                userStore.get("id"),
                userStore.get("eventid"),
                this.firstNameField.getText().toString(),
                this.lastNameField.getText().toString(),
                this.companyField.getText().toString(),
                this.functionField.getText().toString(),
                this.emailField.getText().toString(),
                this.phoneField.getText().toString(),
                this.descriptionField.getText().toString(),
                this.countryField.getText().toString(),
                userStore.getOrDefault("imageurl", ""),
                this.pictureFile
        );

        // Not cancelable, so the user stays on the screen until one of the save callbacks
        // dismisses the dialog.
        this.progressDialog = new ProgressDialog(getActivity());
        this.progressDialog.setMessage(Translations.get("general_alert_message_loading"));
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        // Records a save event for this registrant id once the update has been started; it is not
        // reached when email validation fails.
        Analytics.tracker.track(
                "saveprofile",
                "registrant",
                userStore.get("id")
        );
    }

    /**
     * Shows the picked bitmap in place of the initials text.
     */
    private void showPicture(final Bitmap bitmap) {
        this.pictureView.setImageBitmap(bitmap);
        this.pictureView.setVisibility(View.VISIBLE);
        this.initialsView.setVisibility(View.GONE);
    }

    /**
     * Needs the widgets bound by onActivityCreated. It loads the current user, shows the stored
     * picture through ImageLoader or the initials, and copies each profile value into its field.
     */
    private void populateFields() {
        getArguments();

        this.userStore = UserSession.currentUser(getContext());
        if (userStore.has("imageurl"))
            ImageLoader.load(pictureView, userStore.getValue("imageurl", false));
        else {
            pictureView.setVisibility(View.GONE);
            initialsView.setVisibility(View.VISIBLE);
            initialsView.setText(StringUtils.joinName(userStore.get("firstname"), userStore.get("name")));
        }
        firstNameField.setText(userStore.get("firstname"));
        lastNameField.setText(userStore.get("name"));
        functionField.setText(userStore.get("function"));
        companyField.setText(userStore.get("company"));
        descriptionField.setText(userStore.get("description"));
        countryField.setText(userStore.get("country"));
        emailField.setText(userStore.get("email"));
        phoneField.setText(userStore.get("phonenr"));

        // Read-only profile: lock the fields and hide the empty ones
        if (session != null && session.isReadOnly()) {
            // In read-only mode the edit label is hidden and every field is disabled; each empty
            // value then hides its wrapper and, where one exists, its divider.
            getView().findViewById(R.id.edit).setVisibility(View.GONE);
            firstNameField.setEnabled(false);
            lastNameField.setEnabled(false);
            functionField.setEnabled(false);
            companyField.setEnabled(false);
            descriptionField.setEnabled(false);
            countryField.setEnabled(false);
            emailField.setEnabled(false);
            phoneField.setEnabled(false);

            if (!userStore.has("firstname")) {
                getView().findViewById(R.id.wrap_firstname).setVisibility(View.GONE);
                getView().findViewById(R.id.divider_firstname).setVisibility(View.GONE);
            }
            if (!userStore.has("name")) {
                getView().findViewById(R.id.wrap_name).setVisibility(View.GONE);
                getView().findViewById(R.id.divider_name).setVisibility(View.GONE);
            }
            if (!userStore.has("function")) {
                getView().findViewById(R.id.wrap_function).setVisibility(View.GONE);
                getView().findViewById(R.id.divider_function).setVisibility(View.GONE);
            }
            // Company and email hide only their wrapper; description hides the field itself
            // together with its divider.
            if (!userStore.has("company")) {
                getView().findViewById(R.id.wrap_company).setVisibility(View.GONE);
            }
            if (!userStore.has("description")) {
                descriptionField.setVisibility(View.GONE);
                getView().findViewById(R.id.divider_description).setVisibility(View.GONE);
            }
            if (!userStore.has("country")) {
                getView().findViewById(R.id.wrap_country).setVisibility(View.GONE);
                getView().findViewById(R.id.divider_country).setVisibility(View.GONE);
            }
            if (!userStore.has("phonenr")) {
                getView().findViewById(R.id.wrap_phone).setVisibility(View.GONE);
                getView().findViewById(R.id.divider_phone).setVisibility(View.GONE);
            }
            if (!userStore.has("email")) {
                getView().findViewById(R.id.wrap_email).setVisibility(View.GONE);
            }
        } else {
            // The picture click handler is attached only in editable mode, so read-only users
            // never see the picture options.
            getView().findViewById(R.id.picture).setOnClickListener(this::onPictureClicked);
        }
    }

    /**
     * Keeps the chosen file for the next save and shows its bitmap at once.
     */
    @Override
    public void onPictureSelected(File file, Bitmap bitmap) {
        this.pictureFile = file;
        showPicture(bitmap);
    }

    /**
     * When onCreateView reused an existing view, it was already bound and filled, so returning
     * early keeps the user's unsaved edits.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (restoredView)
            return;

        this.initialsView = getView().findViewById(R.id.initial);
        this.pictureView = getView().findViewById(R.id.image);

        TranslatedTexts.setText(getView(), R.id.edit, "inbox_action_edit");

        ViewGroupUtils.setDescription(
                getView().findViewById(R.id.picture),
                Translations.get("profile_label_edit_profile_picture")
        );

        this.firstNameField = getView().findViewById(R.id.et_firstname);
        this.lastNameField = getView().findViewById(R.id.et_name);
        this.functionField = getView().findViewById(R.id.et_function);
        this.companyField = getView().findViewById(R.id.et_company);
        this.descriptionField = getView().findViewById(R.id.et_description);
        this.countryField = getView().findViewById(R.id.et_country);
        this.emailField = getView().findViewById(R.id.et_email);
        this.phoneField = getView().findViewById(R.id.et_phone);

        TranslatedTexts.setHint(this.firstNameField, "profile_placeholder_firstname");
        TranslatedTexts.setHint(this.lastNameField, "profile_placeholder_lastname");
        TranslatedTexts.setHint(this.functionField, "profile_placeholder_function");
        TranslatedTexts.setHint(this.companyField, "profile_placeholder_company");
        TranslatedTexts.setHint(this.descriptionField, "profile_placeholder_description");
        TranslatedTexts.setHint(this.countryField, "profile_placeholder_country");
        TranslatedTexts.setHint(this.emailField, "profile_placeholder_email");
        TranslatedTexts.setHint(this.phoneField, "profile_placeholder_phone");

        TranslatedTexts.setText(rootView, R.id.lbl_firstname, "profile_label_firstname");
        TranslatedTexts.setText(rootView, R.id.lbl_name, "profile_label_lastname");
        TranslatedTexts.setText(rootView, R.id.lbl_function, "profile_lable_function");
        TranslatedTexts.setText(rootView, R.id.lbl_company, "profile_lable_company");
        TranslatedTexts.setText(rootView, R.id.lbl_country, "profile_lable_country");
        TranslatedTexts.setText(rootView, R.id.lbl_phone, "profile_label_phone");
        TranslatedTexts.setText(rootView, R.id.lbl_email, "profile_lable_email");

        ContentUtils.loadContent(this, ContentUtils.fetch("90", "list", null));

        // Runs last because it writes into the fields bound above.
        populateFields();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new session is created on each onCreate; it may be null, which the menu and
        // populateFields treat as editable.
        this.session = SessionFactory.create(AppLogger.instance);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The save item is added only for editable sessions. Its id 769 must match the check in
        // onOptionsItemSelected.
        if (session == null || !session.isReadOnly()) {
            MenuItem menuItem = menu.add(
                    Menu.NONE,
                    769,
                    Menu.NONE,
                    Translations.get("profile_action_save")
            );
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates the layout; later calls reuse rootView and set restoredView so
        // onActivityCreated skips setup.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        } else {
            restoredView = true;
            // A view can have only one parent, so the reused view is detached from its old
            // container before it is returned.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    /**
     * Deletes the picked file when the fragment is destroyed, whether or not it was saved.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pictureFile != null && pictureFile.exists())
            pictureFile.delete();
    }

    /**
     * Closes the progress dialog and finishes the activity; the activity check covers a fragment
     * that is no longer attached when the callback arrives.
     */
    @Override
    public void onProfileSaved() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (getActivity() != null)
            getActivity().finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item triggers saveProfile; every item is still passed on to super.
        if (item.getItemId() == 769)
            saveProfile();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes the progress dialog and shows a generic error toast while keeping the screen open, so
     * the user can try saving again.
     */
    @Override
    public void onProfileSaveFailed() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Toast.makeText(
                getActivity(),
                Translations.get("general_alert_message_something_wrong"),
                Toast.LENGTH_SHORT
        ).show();
    }
}
