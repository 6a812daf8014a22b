/*
 * Renders one screen of a multi-screen form and reports field validity and values back to the
 * FormFragment hosted in contentbox1. onCreate reads the screen index and title from the
 * arguments, and onCreateView builds an empty white scrolling column. onViewCreated then finds the
 * parent, asks it for the screen record and saved answers, and fills the column with one
 * FormFieldView per row of the formfields table. Field views call setFieldValid and publishValue:
 * the fieldStates map decides whether the parent's navigation is enabled, and values go to the
 * parent's saveScreenAnswers. Activity and permission results go to whichever field view last
 * registered through setFormListener.
 */
package app.form2;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ViewUtils;
import database.Database;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retained across configuration changes by onCreate, so fieldStates and the pending navigation
 * flags outlive view recreation.
 */
public class FormScreenFragment extends Fragment {

    /**
     * Position of this screen in the parent form. It is -1 when the argument is missing, which
     * makes onViewCreated pop the back stack, but stays 0 when there are no arguments at all.
     */
    private  int screenIndex;
    /**
     * Validity per field id. Only ids added by registerField or setFieldValid appear, and an empty
     * map counts as all valid.
     */
    private HashMap<String,Boolean> fieldStates = new HashMap<>();
    /**
     * Single receiver for activity and permission results; each setFormListener call replaces the
     * previous one.
     */
    private FormFieldView formListener;
    /**
     * Held weakly so this screen does not keep the parent form alive. It stays null when the
     * fragment in contentbox1 is not a FormFragment.
     */
    private WeakReference<FormFragment> containerRef;
    private String screenTitle;

    /**
     * At most one of the two flags is true. goNext and goPrevious set them so that
     * updateNavigation(true) can replay the last choice.
     */
    private boolean pendingNext = false;
    private boolean pendingPrevious = false;

    // Forwards a field's value to the parent form fragment
    private void forwardValue(DataRecord field, Object value) {

        // Without a parent, the value is dropped instead of stored.
        if (containerRef == null) return;

        containerRef.get().saveScreenAnswers(screenIndex, field, value);
    }

    // Register a field as required and initialize its validity state
    private void registerField(String id) {
        // New ids start invalid. An id already present keeps its state, so rebuilding the fields
        // does not reset a field already marked valid.
        if (!fieldStates.containsKey(id)) {
            fieldStates.put(id, false);
        }
    }

    // Check if all required fields on this screen are valid
    private boolean allFieldsValid() {

        // A screen with no tracked fields never blocks navigation.
        if (fieldStates.isEmpty()) return true;
        for (boolean valid : fieldStates.values()) {
            if (!valid) return false;
        }
        return true;
    }

    // Locate parent FormFragment so screen can communicate with it
    private void findContainerFragment() {
        // Looks in the activity's contentbox1 container, not in this fragment's own parent, so a
        // FormFragment must occupy that container while this screen is shown.
        Fragment parent =
                getActivity().getSupportFragmentManager()
                        .findFragmentById(R.id.contentbox1);

        if (parent instanceof FormFragment) {
            containerRef = new WeakReference<>((FormFragment) parent);
        }
    }

    /**
     * Results are handed to the registered field view; with none registered they are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (formListener==null) return;

        formListener.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the arguments, fieldStates and
        // pending flags need not be restored from the bundle.
        setRetainInstance(true);
        Bundle arguments = getArguments();
        if (arguments != null){
            screenIndex = arguments.getInt("KEY_FORM_SCREEN_INDEX", -1);
            screenTitle = arguments.getString("KEY_FORM_SCREEN_TITLE");
        }
    }

    /**
     * The hierarchy is a ScrollView whose only child is the vertical LinearLayout. buildFields
     * depends on this shape when it casts getChildAt(0).
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        android.widget.ScrollView scrollView = new android.widget.ScrollView(getContext());
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout linearLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(linearLayout);
        scrollView.setBackgroundColor(Color.WHITE);
        return scrollView;
    }

    /**
     * Permission results follow the same routing as activity results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (formListener==null) return;

        formListener.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The parent must be found before any field is built, because buildFields and
        // updateNavigation read containerRef.
        findContainerFragment();
        if (containerRef == null) return;

        // A missing index leaves nothing to show, so the screen removes itself through the
        // parent's back stack.
        if(-1 == screenIndex){
            if (containerRef.get() != null) {
                containerRef.get().popBackStack();
            }
        }else {
            buildFields(containerRef.get().getScreen(screenIndex), containerRef.get().getAnswers(screenIndex)); // building the form fields and their initial values.
            updateNavigation(false); // navigation buttons are enabbled based on the form field's validity.
        }
        ViewUtils.applyStyle ((ViewGroup) view);
    }

    /**
     * A null screen record pops the back stack instead of building anything. Every view is
     * inserted at index 0, so the list appears reversed: rows a(1) and b(2) plus the appended
     * title read title, b, a from the top.
     */
    private void buildFields(DataRecord screen,JSONArray  answerList) {

        if (screen == null ) {
            if (containerRef.get() != null){
                containerRef.get().popBackStack();
            }
            return;
        }
        View view = getView();
        // Does nothing when the view does not exist yet or is not the ScrollView from
        // onCreateView.
        if (view != null && view instanceof  ScrollView){
            LinearLayout container = (LinearLayout) ((ScrollView) view).getChildAt(0);

            // Create a divider line used between dynamically added form fields.
            View separatorLine = null;
            LinearLayout.LayoutParams paramsForLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5);
            paramsForLine.setMargins(0, 24, 0, 24);
            boolean addedLine = false;

            // A null answer list counts as empty, so the prefill loop is skipped.
            int answerCount = answerList == null ? 0 : answerList.length();


            String screenId = screen.get("id");

            // Adding 0 to order_value makes SQLite compare it as a number, so 10 sorts after 9
            // instead of after 1.
            List<DataRecord> fields =
                    Database.query(
                            false,
                            "formfields",
                            null,
                            "formscreenid=?",
                            new String[]{screenId},
                            null,
                            null,
                            "order_value +0 ASC",
                            null
                    );

            // Every field on the last screen is told so before it is configured.
            boolean lastScreen = containerRef.get().isLastScreen(screenIndex);
            StickyValueStore stickyValues = new StickyValueStore();

            // The title becomes a synthetic field appended last, which index-0 insertion puts at
            // the top.
            if(!StringUtils.isEmpty(screenTitle)){
                DataRecord title = new DataRecord();
                title.values.put("formfieldtypeid", "TYPE_FIELD_SCREEN_TITLE");
                title.values.put("defaultvalue", screenTitle);
                fields.add(title);
            }
            for (DataRecord field : fields) {

                FormFieldView fieldView = new FormFieldView(this,field);

                if(lastScreen){
                    fieldView.setLastFormScreen(true);
                }

                String fieldType = field.optString("formfieldtypeid", "");

                // These field types get a horizontal divider around them.
                boolean addLineAfter = false;
                // Types are matched as strings; any other type, including an empty one, gets no
                // divider.
                switch (fieldType) {
                    case "1":
                    case "3":
                    case "4":
                    case "5":
                    case "6":
                    case "8":
                    case "9":
                    case "12":
                    case "23":
                    case "24":
                        addLineAfter = true;
                        break;
                }

                // Fields that are not to be displayed are skipped.
                if (!fieldView.hasHandler()) {
                    // Skipped fields leave addedLine untouched, so the divider logic treats the
                    // next shown field as following the last shown one.
                    continue; // skip adding to UI
                }

                // Trace two type 1 fields in a row. The first adds a leading divider, itself and a
                // trailing divider, leaving addedLine true. The second takes the else branch and
                // adds only its trailing divider, so the two share one line. A non-divider field
                // also takes the else branch and clears addedLine without adding a line.
                if (!addedLine && addLineAfter ) {
                    if (addLineAfter) {
                        separatorLine = new View(getContext());
                        separatorLine.setBackgroundColor(Color.parseColor("#F4F6F8"));
                        separatorLine.setLayoutParams(paramsForLine);
                        container.addView(separatorLine, 0);
                    }
                } else
                    addedLine = false;

                // Only fields reporting an error are tracked for validity, so only they can block
                // navigation.
                if (fieldView.hasError()) {
                    registerField(fieldView.getFieldId());
                }

                // A stored sticky value replaces the field's default, while an empty stored value
                // leaves it unchanged. Saved answers applied below can still overwrite it.
                if(fieldView.isSticky()){
                    String value = stickyValues.getValue(getContext(),fieldView.getFieldId());
                    if (!StringUtils.isEmpty(value)) {
                        fieldView.setStickyValue(value);
                    }
                }

                // Prefill field if existing answer is found
                if(containerRef.get() != null && ! containerRef.get().hasBranching()){
                    // Saved answers are applied only when the parent form has no branching.
                    if (answerCount > 0){
                        // Answers are matched to the field by formfieldid. Type 4 fields receive
                        // every matching answer; other types stop at the first match.
                        for (int i = 0; i < answerCount; i++) {
                            try {
                                JSONObject response = (JSONObject) answerList.get(i);
                                if (response != null) {
                                    String fieldId = field.optString("id", "");
                                    String responseFieldId = response.optString("formfieldid", "");
                                    if (!StringUtils.isEmpty(fieldId) && fieldId.equals(responseFieldId)) {
                                        fieldView.setData(response);
                                        if (!"4".equals(fieldType))
                                            break;
                                    }
                                }
                            } catch (JSONException e) {
                                // A bad entry is logged and skipped, and the remaining answers are
                                // still checked.
                                AppLogger.LogWriter.log
                                        ("Form Screen UI", " Error while parsing form data");
                            }
                        }
                    }
                }
                ViewUtils.applyStyle(fieldView);
                // This view is inserted above any leading divider, so that divider ends up below
                // it.
                container.addView(fieldView, 0);

                // The trailing divider goes above the field and records that the last item added
                // is a divider.
                if (addLineAfter) {
                    separatorLine = new View(getContext());
                    separatorLine.setBackgroundColor(Color.parseColor("#F4F6F8"));
                    separatorLine.setLayoutParams(paramsForLine);
                    container.addView(separatorLine, 0);
                    addedLine = true;
                }
            }
        }

    }

    /**
     * Marks a field as valid or invalid and re-evaluates whether
     * navigation on the parent FormFragment is enabled.
     *
     *         true  → field has a valid value
     *         false → field is invalid or empty
     */
    public synchronized void setFieldValid(String fieldId, boolean isValid) {

        // Unknown ids are added here too, so a field can join the validity check without
        // registerField.
        fieldStates.put(fieldId, isValid);


        // Navigation is re-evaluated on every change without replaying the pending button state.
        updateNavigation(false);
    }

    /**
     * Forwards a field together with its new value to the parent FormFragment.
     */
    public synchronized void publishValue(DataRecord field, Object value) {
        // Synchronized on this fragment, like setFieldValid, so calls from field views run one at
        // a time.
        forwardValue(field, value);
    }


    public int getScreenIndex() {
        return screenIndex;
    }

    public void setFormListener(FormFieldView listener) {
        this.formListener = listener;
    }

    /**
     * Shows the next button on the parent FormFragment and remembers
     * this as the pending state for updateNavigation().
     */
    public void goNext() {
        // The flags change only when a parent exists, so a screen without one keeps its previous
        // pending state.
        if (containerRef == null){
            return;
        }
        containerRef.get().showNextButton();
        pendingNext = true;
        pendingPrevious = false;
    }


    /**
     * Shows the submit button on the parent FormFragment and remembers
     * this as the pending state for updateNavigation().
     */
    public void goPrevious() {
        if (containerRef == null){
            return;
        }

        // Only the flags change here besides the button. updateNavigation(true) reads them to call
        // this method again.
        containerRef.get().showSubmitButton();
        pendingNext = false;
        pendingPrevious = true;
    }

    /**
     * Optionally re-applies the pending NEXT or PREVIOUS state first, then
     * enables navigation only when all required fields on this screen are valid.
     */
    public void updateNavigation(boolean applyPending) {
        // With applyPending true, the last chosen button is shown again before the enabled state
        // is set. Nothing is replayed if neither goNext nor goPrevious has run.
        if (containerRef == null) return;
        if (applyPending) {
            if (pendingNext) {
                goNext();
            } else if (pendingPrevious) {
                goPrevious();
            }
        }
        boolean allValid = allFieldsValid();
        // The enabled state reflects the current fieldStates, whichever button is showing.
        containerRef.get().setNavigationEnabled(allValid);
    }
}
