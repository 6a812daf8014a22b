/*
 * Builds one form field from a database record and forwards the form screen's calls to a
 * type-specific inner handler that owns the field's views and value. The constructor turns
 * "formfieldtypeid" into one FormFieldBase subclass. That subclass inflates its layout into this
 * FrameLayout and then, for most types, reports validity and publishes its current JSON value to
 * the host FormScreenFragment as the user edits or taps. The public methods delegate to that
 * handler and return fixed defaults when the type id is empty or unknown and no handler was made.
 * Next-screen branching is read from "formfieldoptions" rows, and picture fields depend on the
 * host passing permission and activity results back through this view.
 */
package app.form2;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.AppLogger.LogWriter;
import com.melvovio.app.utils.NetworkUtils;
import com.melvovio.app.utils.PermissionUtils;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.AlertDialogs;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import database.Database;
import localization.Translations;
import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;

import rx.schedulers.Schedulers;

/**
 * One instance holds exactly one field: handlers inflate into this view and then look up ids such
 * as tv_label, et_input and view_error with findViewById on it, so those ids resolve inside this
 * field's own layout.
 */
public class FormFieldView extends FrameLayout {

    /**
     * Filled by the picture handler each time its source dialog opens and read back by index in
     * that dialog's click listener, so the listener reads the same array that was shown.
     */
    private CharSequence[] choices;

    /**
     * Stays null for an empty or unrecognised type id; every public method below checks it before
     * delegating.
     */
    private FormFieldBase handler;

    /**
     * Takes its context from the fragment, so the fragment must be attached. Apart from header and
     * image fields, the handlers later cast this fragment to FormScreenFragment to report validity
     * and values.
     */
    public FormFieldView(Fragment fragment, DataRecord data) {
        super(fragment.getContext());

        initHandler(data, fragment);
    }

    private void initHandler(DataRecord data, Fragment fragment) {
        this.handler = createHandler(data, fragment);
    }

    // Picks the field implementation for the "formfieldtypeid" of the record
    private FormFieldBase createHandler(DataRecord data, Fragment fragment) {
        // A missing or empty type id means no handler; the view then stays empty and hasHandler
        // returns false.
        String typeId = data.getString("formfieldtypeid", "", false);
        if (StringUtils.isEmpty(typeId)) {
            return null;
        }

        // Several ids share one class: "TYPE_FIELD_SCREEN_TITLE", "10", "21" and "22" make headers
        // with styles 0, 3, 1 and 2, and "9", "12" and "24" make the date, time and combined
        // date-time pickers. For example "24" yields a DateTimeField in TYPE_DATE_TIME mode, which
        // chains the date dialog into the time dialog. Any id not listed falls to default and
        // yields no handler.
        switch (typeId) {
            case "TYPE_FIELD_SCREEN_TITLE":
                return new HeaderField(this, data, 0);
            case "1":
                return new TextInputField(this, data, fragment);
            case "5":
                return new MultiLineTextField(this, data, fragment);
            case "8":
                return new EmailInputField(this, data, fragment);
            case "6":
                return new DropDownField(this, data, fragment);
            case "12":
                return new DateTimeField(DateTimeField.TYPE_TIME, this, data, fragment);
            case "10":
                return new HeaderField(this, data, 3);
            case "9":
                return new DateTimeField(DateTimeField.TYPE_DATE, this, data, fragment);
            case "23":
                return new CheckBoxField(this, data, fragment);
            case "20":
                return new ImageField(this, data);
            case "15":
                return new PictureField(this, data, fragment);
            case "21":
                return new HeaderField(this, data, 1);
            case "22":
                return new HeaderField(this, data, 2);
            case "3":
                return new RadioButtonField(this, data, fragment);
            case "4":
                return new MultiCheckBoxField(this, data, fragment);
            case "24":
                return new DateTimeField(DateTimeField.TYPE_DATE_TIME, this, data, fragment);
            default:
                return null;
        }
    }

    /**
     * Appends a star after the label and colours only that star. For label "Name" the builder is 4
     * long before the star, so the span covers [4, 5) and the label text keeps its normal colour;
     * the exclusive-exclusive flag keeps the span from growing onto text inserted at either edge.
     */
    private SpannableStringBuilder addRequiredMark(String label) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(label);
        int start = builder.length();
        builder.append("*");
        int end = builder.length();

        builder.setSpan(new ForegroundColorSpan(Color.RED), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    /**
     * Finds the next screen for a field value in "formfieldoptions". With an empty value the
     * selection matches on field id alone, so the first row of that field decides; with a value
     * the option's value must match as well. The "0" default passed to getString comes back when
     * the row lacks "formflow_nextscreenid". The checkbox handler calls this with an empty value,
     * the drop-down and radio handlers with the chosen value.
     */
    private String nextScreenIdForValue(String fieldId, String value) {
        String selection;
        String[] args;
        if (StringUtils.isEmpty(value)) {
            args = new String[]{fieldId};
            selection = "formfieldid=?";
        } else {
            args = new String[]{fieldId, value};
            selection = "formfieldid=? AND value=?";
        }
        DataRecord data = Database.firstRow("formfieldoptions", selection, args);
        return data.getString("formflow_nextscreenid", "0", false);
    }

    /**
     * True as soon as one option row of the field names a next screen other than "0"; a missing
     * column reads as "0" and so counts as no branch. A field with no option rows returns false.
     */
    private boolean hasBranchingOption(String fieldId) {
        List<DataRecord> options = Database.getRecords("formfieldoptions",
                "formfieldid", fieldId);

        for (DataRecord option : options) {
            String nextScreenId = option.getString("formflow_nextscreenid", "0", false);
            if (!nextScreenId.equals("0")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the handler's isRequired result. Besides the record's "required" flag, the email
     * handler also returns true for non-empty text that fails the address pattern, and the
     * multi-choice and radio handlers return true while their "other" option is ticked with empty
     * text.
     */
    public boolean hasError() {
        return handler != null && handler.isRequired();
    }

    /**
     * Only the picture handler acts on this; it matches request codes 777 and 778 raised by its
     * own permission requests, while the other handlers inherit the empty base method.
     */
    public void handlePermissionResult(int requestCode, String[] permissions,
                                       int[] grantResults) {
        if (handler == null) { return; }

        handler.handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * A JSONObject for most handlers, a JSONArray for the multi-choice handler, and null when the
     * field is empty, is a header or image, or has no handler.
     */
    public Object getData() {
        return handler == null ? null : handler.toJson();
    }

    public String getFieldId() {
        return handler == null ? "" : handler.fieldId();
    }

    /**
     * Without a handler this is "0", while a handler that does not override getNextScreenKey
     * returns "", so callers can see either string for "no branch".
     */
    public String getNextScreenId() {
        return handler == null ? "0" : handler.getNextScreenKey();
    }

    /**
     * Only the single-line, multi-line and email handlers override the string accessors; every
     * other handler returns "" here and ignores setStickyValue.
     */
    public String getStickyValue() {
        return handler == null ? "" : handler.getStringValue();
    }

    /**
     * Sticky when the record's "sticky" field is exactly "1".
     */
    public boolean isSticky() {
        return handler != null && handler.isSticky();
    }

    /**
     * A null json is ignored, so a missing saved value leaves the field's default in place.
     */
    public void setData(JSONObject json) {
        if (handler != null && json != null) {
            handler.setValueFromJson(json);
        }
    }

    /**
     * The checkbox, radio and drop-down handlers read this flag after each selection to decide
     * between the host's goNext and goPrevious.
     */
    public void setLastFormScreen(boolean lastScreen) {
        if (handler != null) {
            handler.setLastScreen(lastScreen);
        }
    }

    public void setStickyValue(String value) {
        if (handler == null) { return; }
        handler.setStringValue(value);
    }

    /**
     * Shows the handler's inline error strip and message; header and image handlers have nothing
     * to show.
     */
    public void showError() {
        if (handler != null) {
            handler.showError();
        }
    }

    /**
     * False when there is no handler, so a field with an unknown type id counts as invalid rather
     * than passing.
     */
    public boolean isValid() {
        return handler != null && handler.isValid();
    }

    /**
     * Only the picture handler overrides handleActivityResult; it reacts to request code 779 for
     * the camera and 780 for the gallery.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (handler == null) { return; }
        handler.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the checkbox, radio and drop-down handlers can report branching, each by checking the
     * field's option rows.
     */
    public boolean hasBranching() {
        return handler != null && handler.isBranching();
    }

    public boolean hasHandler() {
        return handler != null;
    }

    /** Taps the row of a check image: the row, not the image, holds the click listener. */
    private static void clickRow(View check) {
        // Starts at the check image and climbs while the current view has no click listener and
        // its parent is a View. The first ancestor with a listener receives performClick, so a
        // restore runs the same onClick code as a tap, including the selection toggle; if none has
        // one, the topmost View is clicked and no listener runs.
        View row = check;
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) row = (View) row.getParent();
        row.performClick();
    }

    /**
     * Subclasses set data first in their constructors, because label, required mark and default
     * text are all read from it while inflating. Most then inflate before bindFragment, since
     * bindFragment reads the inflated input; the multi-choice and radio handlers bind first so
     * inflateOptions can report initial validity through fragmentRef.
     */
    private abstract class FormFieldBase {

        /**
         * Held weakly, so get() returns null once the fragment is gone; the checkbox and radio
         * click handlers and the picture dialog test for that before use.
         */
        protected WeakReference<Fragment> fragmentRef;
        /**
         * The field's own row; its "id" identifies the field in published JSON and is the key into
         * "formfieldoptions".
         */
        protected DataRecord data;
        /**
         * Set by the host through setLastFormScreen; stays false until then.
         */
        protected boolean lastScreen = false;

        private String fieldId() {
            return data.getField("id", false);
        }

        protected void setLastScreen(boolean lastScreen) {
            this.lastScreen = lastScreen;
        }

        /**
         * Required only when "required" equals "yes" exactly, so "Yes" or "1" is not required,
         * whereas sticky below compares with "1".
         */
        protected boolean isRequired() {
            return data.getString("required", "", false)
                    .equals("yes");
        }

        protected boolean isSticky() {
            return data.getString("sticky", "", false)
                    .equals("1");
        }

        /**
         * Declared as Object so the multi-choice handler can return a JSONArray while the rest
         * return a JSONObject or null.
         */
        abstract Object toJson();

        abstract boolean isValid();

        abstract void showError();

        protected void handleActivityResult(int requestCode, int resultCode, Intent data) { }

        protected void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) { }

        /**
         * Defaults for handlers without options: no branching and an empty next-screen key.
         */
        protected boolean isBranching() { return false; }
        protected String getNextScreenKey() { return ""; }

        protected String getStringValue() { return ""; }
        protected void setStringValue(String stringValue) { }

        /**
         * The default restore does nothing, which leaves header and image fields untouched by
         * saved data.
         */
        protected void setValueFromJson(JSONObject json) { }
    }

    /**
     * Display-only title: it takes no fragment, publishes nothing, always validates and has no
     * error view.
     */
    private class HeaderField extends FormFieldBase {

        // headerType 0: left aligned title, 1 and 2: centred titles, 3: no extra styling
        private HeaderField(ViewGroup container, DataRecord data, int headerType) {
            this.data = data;
            buildHeader(container, headerType);
        }

        /**
         * Builds a TextView from "defaultvalue" and inserts it at index 0 of the container, so it
         * sits above any other child. Types 0, 1 and 2 get bold or centred styling from the
         * switch; 3 and any other number keep the TextView defaults and only receive colour and
         * padding.
         */
        private void buildHeader(ViewGroup container, int type) {

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView header = new TextView(getContext());

            header.setTextColor(Translations.getColor("textcolor"));
            header.setLayoutParams(params);

            switch (type) {
                case 0:
                    header.setGravity(Gravity.LEFT);
                    header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    header.setTypeface(null, Typeface.BOLD);
                    break;
                case 1:
                    header.setGravity(Gravity.CENTER);
                    header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                    header.setTypeface(null, Typeface.BOLD);
                    break;
                case 2:
                    header.setGravity(Gravity.CENTER);
                    header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    break;
            }

            // The same 12 dp padding on all four sides, converted to pixels so it scales with
            // screen density.
            int padding = ViewUtils.dpToPx(12);
            header.setPadding(padding, padding, padding, padding);
            // The plain text is set first and then the same "defaultvalue" is passed through
            // setHtmlText.
            header.setText(data.values.get("defaultvalue"));
            ViewUtils.setHtmlText(header, data.values.get("defaultvalue"));

            container.addView(header, 0);
        }

        @Override
        JSONObject toJson() {
            return null;
        }

        @Override
        boolean isValid() { return true; }

        @Override
        void showError() { }
    }

    /**
     * Single-line free text capped at 250 characters. Its value goes out through
     * StringUtils.encode in toJson and comes back through StringUtils.decode in setValueFromJson,
     * so the two must stay paired.
     */
    private class TextInputField extends FormFieldBase {

        private android.widget.EditText inputView;

        /**
         * Inflating comes before bindFragment because bindFragment reads inputView and attaches
         * the watcher to it.
         */
        private TextInputField(ViewGroup container, DataRecord data, Fragment fragment) {
            this.data = data;
            inflateInput(container);
            bindFragment(fragment);
        }

        private void inflateInput(ViewGroup container){

            // Inflating with the container as root attaches the layout to it; the following
            // findViewById calls then search this FormFieldView.
            LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_form_text_input_field, container);

            android.widget.TextView inputLabel = findViewById(R.id.tv_label);

            inputLabel.setTextColor(Translations.getColor("textcolor"));

            String labelValue = data.getString("label",  "", false);
            // The star depends only on the record flag, not on what is typed.
            if (isRequired()) {
                inputLabel.setText(addRequiredMark(labelValue));
            } else {
                inputLabel.setText(labelValue);
            }

            inputView = findViewById(R.id.et_input);
            inputView.setContentDescription(labelValue);

            // setFilters replaces the whole filter array, so this 250-character cap is the only
            // filter left on the input.
            InputFilter filter = new InputFilter.LengthFilter(250);
            inputView.setFilters(new InputFilter[]{filter});

            // Placeholder and default are applied only when the record has the key. The default
            // text is set before bindFragment adds the watcher, so it is not published on
            // creation, only counted in the initial validity report.
            if(data.hasKey("placeholder")) {
                inputView.setHint(data.getField("placeholder", false));
            }
            if(data.hasKey("defaultvalue")) {
                inputView.setText(data.getField("defaultvalue", false));
            }

            // One visible line for this handler; the multi-line handler reuses the same layout
            // with five.
            inputView.setMaxLines(1);
        }

        /**
         * Reports the starting validity once, so a required field with default text counts as
         * filled before any edit. After that each edit re-reports validity when required and
         * publishes toJson, which is null once the text is cleared.
         */
        private void bindFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);

            if (isRequired()) {
                ((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getField("id", false),
                        !StringUtils.isEmpty(inputView.getText().toString()));
            }
            // Work is done in afterTextChanged only, so the host sees the final text of each edit.
            inputView.addTextChangedListener(new android.text.TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(android.text.Editable s) {
                    if (isRequired()) {
                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getField("id", false)
                                , !StringUtils.isEmpty(s.toString()));
                    }

                    ((FormScreenFragment)  fragmentRef.get()).publishValue(data, toJson());
                }
            });
        }

        /**
         * An absent or empty "value" leaves the current text, such as a default, unchanged.
         * Setting text fires the watcher, so a restore republishes the value.
         */
        @Override
        protected void setValueFromJson(JSONObject json) {
            String value = json.optString("value", "");

            if (!StringUtils.isEmpty(value)) {
                value.replace("%20", "+");
                // Reverses the StringUtils.encode applied in toJson.
                value = StringUtils.decode(value);
                inputView.setText(value);
            }
        }

        @Override
        protected String getStringValue() {
            return inputView.getText().toString();
        }

        /**
         * Valid when the record is not required or when the input holds text.
         */
        @Override
        boolean isValid() {
            boolean valid = !isRequired() || !StringUtils.isEmpty(inputView.getText().toString());
            return valid;
        }

        /**
         * Returns null for empty text, so the host gets null rather than an empty value after the
         * user clears the field. Otherwise the object carries "formfieldid" and the encoded
         * "value".
         */
        @Override
        JSONObject toJson() {
            String value = inputView.getText().toString();

            if (StringUtils.isEmpty(value)) { return null; }

            try {
                JSONObject json = new JSONObject();
                json.put("formfieldid", data.getField("id", false));
                // Encoded here and decoded in setValueFromJson; stored values must go through
                // both.
                value = StringUtils.encode(value);
                json.put("value", value);

                return json;
            } catch (JSONException e) {

                LogWriter.logError("Form : Text Input Field", "Error while getting JSON : " +
                e.getMessage());

            }

            return null;
        }

        @Override
        protected void setStringValue(String stringValue) {
            inputView.setText(stringValue);
        }

        /**
         * Shows the error strip and the required message in upper case; the strip view is looked
         * up on the outer FormFieldView, the same view the label and input came from.
         */
        @Override
        void showError() {
            View v = FormFieldView.this.findViewById(R.id.view_error);
            v.setVisibility(VISIBLE);
            v.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView tv = findViewById(R.id.tv_error);
            tv.setVisibility(VISIBLE);
            tv.setTextColor(Color.parseColor("#D0021B"));
            tv.setBackgroundColor(Color.parseColor("#1AD0021B"));

            tv.setText(Translations.getString("form_error_required").toUpperCase());

        }
    }

    /**
     * Same layout and flow as the single-line handler, but with an address-pattern check in
     * isValid and isRequired, no encode or decode of the value, and the error strip cleared on
     * every edit.
     */
    private class EmailInputField extends FormFieldBase {

        private android.widget.EditText inputView;

        private EmailInputField(ViewGroup container, DataRecord data, Fragment fragment) {
            this.data = data;
            inflateInput(container);
            bindFragment(fragment);
        }

        private void inflateInput(ViewGroup container){

            LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_form_text_input_field, container);

            TextView inputLabel = findViewById(R.id.tv_label);

            inputLabel.setTextColor(Translations.getColor("textcolor"));

            String labelValue = data.getString("label", "", false);
            // Uses the base flag explicitly so the star reflects only the record, never the
            // pattern check in the override below.
            if (super.isRequired()) {
                inputLabel.setText(addRequiredMark(labelValue));
            } else {
                inputLabel.setText(labelValue);
            }

            // Shares the 250-character cap with the single-line handler.
            inputView = findViewById(R.id.et_input);
            InputFilter filter = new InputFilter.LengthFilter(250);
            inputView.setFilters(new InputFilter[]{filter});
            inputView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            if(data.hasKey("placeholder")) {
                inputView.setHint(data.getField("placeholder", false));
            }
            if(data.hasKey("defaultvalue")) {
                inputView.setText(data.getField("defaultvalue", false));
            }

            inputView.setContentDescription(labelValue);
        }

        private void bindFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);

            // The starting report checks for non-empty text only; whether the text is a valid
            // address is left to isValid.
            if (super.isRequired()) {
                ((FormScreenFragment)  fragmentRef.get()).setFieldValid(data.getField("id", false),
                        !StringUtils.isEmpty(inputView.getText().toString()));
            }

            inputView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // Calls the base method on purpose: validity sent to the host here means
                    // "non-empty", while the override would also flag malformed addresses.
                    if (EmailInputField.super.isRequired()) {
                        ((FormScreenFragment)  fragmentRef.get()).setFieldValid(
                                data.getField("id", false),
                                !StringUtils.isEmpty(s.toString()));
                    }

                    ((FormScreenFragment)  fragmentRef.get()).publishValue(data, toJson());
                    // Any edit hides the error strip and message that showError made visible.
                    findViewById(R.id.view_error).setVisibility(View.GONE);
                    findViewById(R.id.tv_error).setVisibility(View.GONE);
                }
            });
        }

        /**
         * Stores and restores the raw text, matching toJson, which puts the text unencoded.
         */
        @Override
        protected void setValueFromJson(JSONObject json) {
            inputView.setText(json.optString("value", ""));
        }

        @Override
        JSONObject toJson() {
            String value = inputView.getText().toString();

            if (StringUtils.isEmpty(value)) { return null; }

            try {
                JSONObject json = new JSONObject();
                json.put("formfieldid",
                        data.getField("id", false));
                json.put("value", value);

                return json;
            } catch (JSONException e) {

                LogWriter.logError("Form : Email Field", "Error while getting JSON : " +
                e.getMessage());

            }

            return null;
        }

        /**
         * Also answers true for non-empty text that fails Patterns.EMAIL_ADDRESS, e.g. "abc" gives
         * true even when the record is not required, while empty text falls back to the record
         * flag. The inputView check covers calls made before inflation.
         */
        @Override
        protected boolean isRequired() {
            if (inputView != null) {
                String value = inputView.getText().toString();
                if (!StringUtils.isEmpty(value)) {
                    if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                        return true;
                    }
                }

            }
            return super.isRequired();
        }

        @Override
        protected String getStringValue() {
            return inputView.getText().toString();
        }

        /**
         * Empty text is valid only when the record is not required; non-empty text must match the
         * address pattern, so "abc" fails whatever the flag.
         */
        @Override
        boolean isValid() {
            String value = inputView.getText().toString();
            if(StringUtils.isEmpty(value)) {
                return !super.isRequired() || !StringUtils.isEmpty(value);
            } else {
                return Patterns.EMAIL_ADDRESS.matcher(value).matches();
            }
        }

        @Override
        protected void setStringValue(String stringValue) {
            inputView.setText(stringValue);
        }

        @Override
        void showError() {
            View v = FormFieldView.this.findViewById(R.id.view_error);
            v.setVisibility(VISIBLE);
            v.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView tv = findViewById(R.id.tv_error);
            tv.setVisibility(VISIBLE);
            tv.setTextColor(Color.parseColor("#D0021B"));
            tv.setBackgroundColor(Color.parseColor("#1AD0021B"));

            // The same invalid-address message is used whether the field is empty and required or
            // holds a malformed address.
            tv.setText(Translations.getString("form_error_invalid_email")
                    .toUpperCase());
        }
    }

    /**
     * Same layout as the single-line handler, stretched to five lines with a 500-character cap,
     * and with the same encode-on-publish, decode-on-restore pairing.
     */
    private class MultiLineTextField extends FormFieldBase {

        private android.widget.EditText inputView;

        private MultiLineTextField(ViewGroup container, DataRecord data, Fragment fragment) {
            this.data = data;
            inflateInput(container);
            bindFragment(fragment);
        }

        private void inflateInput(ViewGroup container){

            LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_form_text_input_field, container);

            android.widget.TextView inputLabel = findViewById(R.id.tv_label);

            inputLabel.setTextColor(Translations.getColor("textcolor"));

            String labelValue = data.getString("label",  "", false);
            if (isRequired()) {
                inputLabel.setText(addRequiredMark(labelValue));
            } else {
                inputLabel.setText(labelValue);
            }

            inputView = findViewById(R.id.et_input);
            // setLines fixes both minimum and maximum height at five lines, so the box keeps that
            // height even when empty.
            inputView.setMaxLines(5);
            inputView.setLines(5);
            inputView.setGravity(Gravity.TOP | Gravity.LEFT);
            // A 500-character cap, twice the single-line limit.
            InputFilter filter = new InputFilter.LengthFilter(500);
            inputView.setFilters(new InputFilter[]{filter});

            if(data.hasKey("placeholder")) {
                inputView.setHint(data.getField("placeholder", false));
            }
            if(data.hasKey("defaultvalue")) {
                inputView.setText(data.getField("defaultvalue", false));
            }
            inputView.setContentDescription(labelValue);
        }

        private void bindFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);

            if (isRequired()) {
                ((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getField("id", false),
                        !StringUtils.isEmpty(inputView.getText().toString()));
            }
            inputView.addTextChangedListener(new android.text.TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isRequired()) {
                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getField("id", false)
                                , !StringUtils.isEmpty(s.toString()));
                    }

                    ((FormScreenFragment)  fragmentRef.get()).publishValue(data, toJson());
                }
            });
        }

        @Override
        protected void setValueFromJson(JSONObject json) {
            String value = json.optString("value", "");

            if (!StringUtils.isEmpty(value)) {
                value.replace("%20", "+");
                value = StringUtils.decode(value);
                inputView.setText(value);
            }
        }

        @Override
        protected String getStringValue() {
            return inputView.getText().toString();
        }

        @Override
        boolean isValid() {
            boolean valid = !isRequired() || !StringUtils.isEmpty(inputView.getText().toString());
            return valid;
        }

        @Override
        JSONObject toJson() {
            String value = inputView.getText().toString();

            if (StringUtils.isEmpty(value)) { return null; }

            try {
                JSONObject json = new JSONObject();
                json.put("formfieldid", data.getField("id", false));
                value = StringUtils.encode(value);
                json.put("value", value);

                return json;
            } catch (JSONException e) {

                LogWriter.logError("Form : Text Input Multi Line Field",
                        "Error while getting JSON : " + e.getMessage());

            }

            return null;
        }

        @Override
        protected void setStringValue(String stringValue) {
            inputView.setText(stringValue);
        }

        @Override
        void showError() {
            View v = FormFieldView.this.findViewById(R.id.view_error);
            v.setVisibility(VISIBLE);
            v.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView tv = findViewById(R.id.tv_error);
            tv.setVisibility(VISIBLE);
            tv.setTextColor(Color.parseColor("#D0021B"));
            tv.setBackgroundColor(Color.parseColor("#1AD0021B"));

            tv.setText(Translations.getString("form_error_required").toUpperCase());

        }
    }

    /**
     * A single tick box whose published value is "1" or "0". The click listener sits on the
     * inflated layout, and the selection state lives in checkImage.isSelected.
     */
    private class CheckBoxField extends FormFieldBase implements View.OnClickListener {

        private Drawable checkedDrawable;
        private android.widget.ImageView checkImage;
        private android.widget.TextView labelView;

        private CheckBoxField(ViewGroup container, DataRecord data, Fragment fragment) {
            this.data = data;
            inflateCheckBox(container);
            bindFragment(fragment);
        }

        private void inflateCheckBox(ViewGroup container) {
            // With a root given, inflate attaches the layout and returns the root, so view is this
            // FormFieldView and the click listener covers the whole field.
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_form_checkbox_field, container);

            int textColor = Translations.getColor("textcolor");

            // Tinted once here and reused on every click that ticks the box.
            int overlayColor = Translations.getColor("actionImageOverlayColor");
            checkedDrawable = ViewUtils.tintDrawable(container.getContext(),
                    R.drawable.ic_check, overlayColor);

            labelView = findViewById(R.id.tv_check_box_value);
            String labelValue = data.getString("label", "", false);
            // An empty label leaves whatever text the layout defines.
            if (!StringUtils.isEmpty(labelValue)) {
                if (isRequired()) {
                    labelView.setText(addRequiredMark(labelValue));
                } else {
                    labelView.setText(labelValue);
                }
            }
            labelView.setTextColor(textColor);

            // Starts unchecked; the first click switches it to the tinted drawable.
            checkImage = findViewById(R.id.cb_field);
            checkImage.setSelected(false);
            checkImage.setContentDescription(data.getStringOr("label", ""));

            view.setOnClickListener(this);
        }

        /**
         * Stores the fragment only; unlike the text handlers, no starting validity is reported, so
         * the host first hears from a required checkbox after a click.
         */
        private void bindFragment(Fragment fragment) { fragmentRef = new WeakReference<>(fragment); }

        /**
         * Only "1" acts, and it does so by simulating a click, which toggles; the restore relies
         * on the box still being unchecked. A "0" or missing value leaves it as it is.
         */
        @Override
        protected void setValueFromJson(JSONObject json) {
            String value = json.optString("value", "0");
            if (value.equals("1")) {
                clickRow(checkImage);
            }
        }

        @Override
        protected boolean isBranching() {
            return hasBranchingOption(data.getField("id", false));
        }

        /**
         * Acts only on the last screen: ticked with a branching option calls goNext, anything else
         * calls goPrevious. Example: on the last screen, unticking the box calls goPrevious even
         * when options branch.
         */
        private void notifyFragmentChecked() {
            if (checkImage.isSelected() && lastScreen && isBranching()) {
                ((FormScreenFragment) fragmentRef.get()).goNext();
            } else if (lastScreen) {
                ((FormScreenFragment) fragmentRef.get()).goPrevious();
            }
        }

        /**
         * Order matters: the visual toggle happens first so that the validity report, the
         * published JSON and the navigation decision below all read the new selected state.
         */
        @Override
        public void onClick(View v) {
            checkImage.setSelected(!checkImage.isSelected());
            if (checkImage.isSelected()) {
                labelView.setTypeface(null, Typeface.BOLD);
                checkImage.setImageDrawable(checkedDrawable);
            } else {
                labelView.setTypeface(null, Typeface.NORMAL);
                checkImage.setImageResource(R.drawable.checkbox_unchecked);
            }
            // Without a live fragment the click still toggles the box but reports and publishes
            // nothing.
            if (fragmentRef == null || fragmentRef.get() == null)
                return;

            // For a required box, ticked means valid.
            if (isRequired()) {
                ((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getField("id", false),
                        checkImage.isSelected());
            }
            ((FormScreenFragment) fragmentRef.get()).publishValue(data, toJson());

            notifyFragmentChecked();
            ViewUtils.animateClick(labelView);
        }

        /**
         * Valid only while ticked; the required flag is not consulted here.
         */
        @Override
        boolean isValid() {
            return checkImage.isSelected();
        }

        /**
         * An unticked box still yields an object with "0", so a null result comes only from the
         * JSON catch path.
         */
        @Override
        JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("formfieldid", data.getField("id", false));
                String value = checkImage.isSelected() ? "1" : "0";
                json.put("value", value);

                return json;
            } catch (JSONException e) {

                LogWriter.logError("Form : Check Box Field", "Error while getting JSON : " +
                        e.getMessage());

            }

            return null;
        }

        /**
         * Uses an empty value, so the next screen comes from the field's first option row whether
         * or not the box is ticked.
         */
        @Override
        protected String getNextScreenKey() {
            return nextScreenIdForValue(data.getField("id", false), "");
        }

        /**
         * Uses the _cb variants of the error views, which the checkbox layout provides.
         */
        @Override
        void showError() {
            View v = FormFieldView.this.findViewById(R.id.view_error_cb);
            v.setVisibility(VISIBLE);
            v.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView tv = findViewById(R.id.tv_error_cb);
            tv.setVisibility(VISIBLE);
            tv.setTextColor(Color.parseColor("#D0021B"));
            tv.setBackgroundColor(Color.parseColor("#1AD0021B"));

            tv.setText(Translations.getString("form_error_required").toUpperCase());

        }
    }

    /**
     * Multiple selection from option rows, plus an optional "other" row with free text. Each check
     * image carries two tags: its option record as the plain tag, and under its own view id a
     * Boolean that is true for user taps and false while a saved value is being restored.
     */
    private class MultiCheckBoxField extends FormFieldBase implements View.OnClickListener {

        /**
         * Option records of the regular rows in the order they were ticked; the "other" option is
         * never stored here but tracked through otherCheck and otherInput.
         */
        private List<DataRecord> selectedOptions = new ArrayList<>();
        /**
         * Every check image, the "other" one included, so restores can find an option by id.
         */
        private List<android.widget.ImageView> optionChecks = new ArrayList<>();

        private int overlayColor;
        private Drawable checkDrawable;

        /**
         * Both stay null when the field has no "other" option; the null checks on otherCheck below
         * rely on that.
         */
        private android.widget.EditText otherInput;
        private android.widget.ImageView otherCheck;

        private android.widget.TextView labelView;

        /**
         * Binds the fragment before inflating, because inflateOptions ends by reporting initial
         * validity through fragmentRef.
         */
        private MultiCheckBoxField(ViewGroup container, DataRecord data, Fragment fragment) {
            this.data = data;

            overlayColor = Translations.getColor("actionImageOverlayColor");
            checkDrawable = ViewUtils.tintDrawable(container.getContext(),
                    R.drawable.ic_check, overlayColor);

            bindFragment(fragment);
            inflateOptions(container);
        }

        private void bindFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Shows the ready-made "other" row from the layout instead of inflating a new one. The
         * text input stays disabled until the row is ticked, and the click listener is on the
         * whole row.
         */
        private void addOtherOption(DataRecord option) {
            View otherLayout = findViewById(R.id.ll_other);
            otherLayout.setVisibility(VISIBLE);

            this.otherCheck = otherLayout.findViewById(R.id.iv_other);
            otherInput = otherLayout.findViewById(R.id.et_other);
            String hint = Translations.getString("form_place_holder_other");
            otherInput.setHint(hint);
            InputFilter filter = new InputFilter.LengthFilter(250);
            otherInput.setFilters(new InputFilter[]{filter});
            otherInput.setEnabled(false);
            // Same two-tag scheme as the regular rows, so the restore loop and toJson can read the
            // option record from this image.
            otherCheck.setTag(option);
            otherCheck.setTag(otherCheck.getId(), true);

            optionChecks.add(otherCheck);

            otherLayout.setOnClickListener(this);

            otherCheck.setContentDescription(hint);
            otherInput.setContentDescription(hint);
        }

        /**
         * Builds the label, then one row per option, sending the "other" option to the dedicated
         * row instead. Ends by reporting, for a required field, whether any default was ticked.
         */
        private void inflateOptions(ViewGroup container) {
            LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_form_multi_checkbox_field, container);
            int textColor = Translations.getColor("textcolor");

            labelView = findViewById(R.id.tv_label);
            labelView.setTextColor(Translations.getColor("textcolor"));

            String labelValue = data.getString("label", "", false);
            if (super.isRequired()) {
                labelView.setText(addRequiredMark(labelValue));
            } else {
                labelView.setText(labelValue);
            }

            LinearLayout linearLayout = findViewById(R.id.ll_checkbox_field);

            // Adds 0 to sortorder so the database orders it as a number, largest first.
            List<DataRecord> options = Database.query("formfieldoptions",
                    "formfieldid", data.getField("id", false),
                    "sortorder +0 DESC");

            // No options means no rows and no initial validity report.
            if (options.isEmpty()) { return; }

            for (DataRecord option : options) {
                String isOtherOption = option.getString(
                        "isotheroption", "0", false);

                // A second "other" option would reuse the same ll_other views and be added to
                // optionChecks again.
                if (isOtherOption.equals("1")) {
                    addOtherOption(option);
                    continue;
                }

                // Inflated without a root so it can be added to the field's own LinearLayout
                // below; layout attributes on the row's root are not applied without a parent.
                View view = LayoutInflater.from(getContext())
                        .inflate(R.layout.layout_form_checkbox_field, null);

                String value = option.getField("value", false);
                android.widget.TextView tvValue = view.findViewById(R.id.tv_check_box_value);
                tvValue.setText(value);
                tvValue.setTextColor(textColor);

                android.widget.ImageView imageView = view.findViewById(R.id.cb_field);
                // The option record rides on the image so clicks, restores and toJson can reach
                // it.
                imageView.setTag(option);
                imageView.setTag(imageView.getId(), true);
                imageView.setContentDescription(value);

                optionChecks.add(imageView);

                // Ticks each row whose value equals "defaultvalue" and records it in
                // selectedOptions, so defaults are part of the first toJson without any click.
                if (data.hasKey("defaultvalue") &&
                        value.equals(data.getField("defaultvalue", false))) {
                    imageView.setSelected(true);
                    imageView.setImageDrawable(checkDrawable);
                    tvValue.setTypeface(null, Typeface.BOLD);
                    ViewUtils.animateClick(tvValue);

                    selectedOptions.add(option);
                } else {
                    imageView.setSelected(false);
                }

                view.setOnClickListener(this);
                linearLayout.addView(view);
            }

            // A required field reports valid at once when a default was ticked.
            if (fragmentRef != null && fragmentRef.get() != null &&
                    super.isRequired()) {
                ((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getField("id", false),
                        !selectedOptions.isEmpty());
            }
        }

        /**
         * Restores one saved option per call, matched by its "optionid". The simulated click
         * updates selection, validity and labels as a tap would; for the "other" option the saved
         * text is then written back and focus dropped.
         */
        @Override
        protected void setValueFromJson(JSONObject json) {
            String optionId = json.optString("optionid", "");
            if (!StringUtils.isEmpty(optionId)) {
                for (android.widget.ImageView imageView : optionChecks) {
                    DataRecord option = (DataRecord) imageView.getTag();

                    String currentOptionId = option.getField("id", false);
                    if (optionId.equals(currentOptionId)) {
                        // A false flag under the view id marks a restore: no focus and no publishing
                        imageView.setTag(imageView.getId(), false);
                        // Climbs to the row's listener, which is this handler's onClick.
                        clickRow(imageView);

                        String isOtherOption = option.getString(
                                "isotheroption", "0", false);
                        if (isOtherOption.equals("1")) {
                            otherInput.setText(json.optString("value", ""));
                            otherInput.clearFocus();
                        }

                        imageView.setTag(imageView.getId(), true);
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            android.widget.ImageView imageView = v.findViewById(R.id.cb_field);
            // v is either a regular row, which holds a cb_field image, or the "other" row, which
            // does not, so the second lookup finds iv_other on the field view.
            if (imageView == null) {
                imageView = findViewById(R.id.iv_other);
            }
            if (imageView != null) {

                android.widget.TextView tvValue = v.findViewById(R.id.tv_check_box_value);

                // Toggles first; every later check reads the new state.
                imageView.setSelected(!imageView.isSelected());
                if (imageView.isSelected()) {
                    imageView.setImageDrawable(checkDrawable);
                    if (tvValue != null) {
                        tvValue.setTypeface(null, Typeface.BOLD);
                    }

                } else {
                    imageView.setImageResource(R.drawable.checkbox_unchecked);
                    if (tvValue != null) {
                        tvValue.setTypeface(null, Typeface.NORMAL);
                    }
                }
                ViewUtils.animateClick(tvValue);

                // Ticking "other" enables its input and, for a real tap, focuses it and opens the
                // keyboard; a watcher then keeps validity and the published value in step with the
                // typed text. Unticking disables the input and hides the error strip.
                if (R.id.iv_other == imageView.getId()) {
                    if (imageView.isSelected()) {
                        otherInput.setEnabled(true);

                        // The Boolean under the view id is false only during setValueFromJson, so
                        // restores do not take focus or open the keyboard.
                        if ((Boolean) imageView.getTag(imageView.getId())) {
                            otherInput.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(otherInput, InputMethodManager.SHOW_IMPLICIT);
                        }

                        final android.widget.ImageView otherImageView = imageView;
                        otherInput.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}

                            @Override
                            public void afterTextChanged(Editable s) {

                                // When required: empty text leaves validity to the regular ticks
                                // and non-empty text is valid. Example: "Blue" ticked and the
                                // other text cleared stays valid because selectedOptions is not
                                // empty. When not required, validity follows the other text alone.
                                if (MultiCheckBoxField.super.isRequired()) {
                                    boolean empty = StringUtils.isEmpty(s.toString());
                                    if (empty) {
                                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                                                data.getField("id", false),
                                                !selectedOptions.isEmpty());
                                    } else {
                                        ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                                                data.getField("id", false), !empty);
                                    }
                                } else {
                                    ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                                            data.getField("id", false),
                                            !StringUtils.isEmpty(s.toString()));
                                }
                                // Published only for real typing, not while a restore is in
                                // progress.
                                if ((Boolean) otherImageView.getTag(otherImageView.getId())) {
                                    ((FormScreenFragment) fragmentRef.get()).publishValue(data, toJson());
                                }
                                findViewById(R.id.view_error).setVisibility(View.GONE);
                                findViewById(R.id.tv_error).setVisibility(View.GONE);
                            }
                        });

                    } else {
                        otherInput.setEnabled(false);

                        findViewById(R.id.view_error).setVisibility(View.GONE);
                        findViewById(R.id.tv_error).setVisibility(View.GONE);
                    }
                } else {
                    // Regular rows add or remove their record; the "other" row never touches the
                    // list.
                    if (imageView.isSelected()) {
                        selectedOptions.add((DataRecord) imageView.getTag());
                    } else {
                        selectedOptions.remove(imageView.getTag());
                    }
                }
            }

            // Required: valid when "other" is ticked with text, else when any regular row is
            // ticked. Not required but with an "other" row: ticking it adds a star to the label
            // and demands text, unticking removes the star and reports valid. Not required without
            // "other": nothing is reported.
            if (super.isRequired()) {
                if (otherCheck != null && otherCheck.isSelected() &&
                        !StringUtils.isEmpty(otherInput.getText().toString())) {
                    ((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getField("id", false),
                            true);
                } else {
                    ((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getField("id", false),
                            !selectedOptions.isEmpty());
                }
            } else if (otherCheck != null) {

                // The label is rebuilt from the record on each click so the star matches the
                // current state of "other".
                String labelValue = data.getStringOr("label", "");
                if (otherCheck.isSelected()) {
                    labelView.setText(addRequiredMark(labelValue));

                    ((FormScreenFragment)  fragmentRef.get()).setFieldValid(
                            data.getField("id", false),
                            !StringUtils.isEmpty(otherInput.getText().toString()));

                } else {
                    labelView.setText(labelValue);
                    ((FormScreenFragment)  fragmentRef.get()).setFieldValid(
                            data.getField("id", false), true);
                }
            }
            // Publishes only when the clicked image's flag is true, which skips the publish during
            // restores.
            if (imageView != null && imageView.getTag(imageView.getId()) instanceof Boolean &&
                    (Boolean) imageView.getTag(imageView.getId())) {
                ((FormScreenFragment)  fragmentRef.get()).publishValue(data, toJson());
            }
        }

        /**
         * Also true while "other" is ticked with empty text, so hasError flags that state even on
         * an optional field.
         */
        @Override
        protected boolean isRequired() {
            if (this.otherCheck != null &&
                    otherCheck.isSelected() &&
                    StringUtils.isEmpty(otherInput.getText().toString())) {
                return true;
            }
            return super.isRequired();
        }

        /**
         * An empty ticked "other" always fails. For required fields: without an "other" row at
         * least one regular tick is needed; with "other" ticked its text must be non-empty, which
         * the first check has already ensured; otherwise a regular tick is needed. Optional fields
         * pass otherwise.
         */
        @Override
        boolean isValid() {
            if (otherCheck != null && otherCheck.isSelected() &&
            StringUtils.isEmpty(otherInput.getText().toString())) {
                return false;
            }

            if (super.isRequired()) {
                if (otherCheck == null) {
                    return !selectedOptions.isEmpty();
                }

                else if (otherCheck.isSelected()) {
                    return !StringUtils.isEmpty(otherInput.getText().toString());
                } else {
                    return !selectedOptions.isEmpty();
                }
            }

            return true;
        }

        @Override
        void showError() {
            View view = FormFieldView.this.findViewById(R.id.view_error);
            view.setVisibility(VISIBLE);
            view.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView tv = findViewById(R.id.tv_error);
            tv.setVisibility(VISIBLE);
            tv.setTextColor(Color.parseColor("#D0021B"));
            tv.setBackgroundColor(Color.parseColor("#1AD0021B"));

            tv.setText(Translations.getString("form_error_required").toUpperCase());

        }

        /**
         * One object per ticked regular option, in tick order, each with "formfieldid", "value"
         * and "optionid", then one for "other" carrying the typed text when it is ticked and
         * non-empty. Example: "Red" then "Blue" ticked and "other" holding "Teal" gives three
         * entries in that order.
         */
        @Override
        JSONArray toJson() {
            JSONArray optionsArray = new JSONArray();
            try {
            if (!selectedOptions.isEmpty()) {
                    for (DataRecord option : selectedOptions) {
                        String value = option.getField("value", false);
                            JSONObject jb = new JSONObject();
                            jb.put("formfieldid", data.getField("id", false));
                            jb.put("value", value);
                            jb.put("optionid", option.getField("id", false));
                            optionsArray.put(jb);
                    }
            }

            if (otherCheck != null &&
                    otherCheck.isSelected() &&
                    !StringUtils.isEmpty(otherInput.getText().toString())) {

                DataRecord option = (DataRecord) otherCheck.getTag();

                    JSONObject jb = new JSONObject();
                    jb.put("formfieldid", data.getField("id", false));
                    jb.put("value", otherInput.getText().toString());
                    jb.put("optionid", option.getField("id", false));
                    optionsArray.put(jb);
                }
            } catch (JSONException e) {
                LogWriter.logError("Form : Multi Check Box Field", "Error while getting JSON : " +
                e.getMessage());
            }

            // An empty array becomes null, so a field with nothing chosen publishes null as the
            // text handlers do.
            return optionsArray.length() <= 0 ? null : optionsArray;
        }
    }

    /**
     * Single selection among option rows plus an optional "other" row. selectedImage and
     * selectedLabel point at the current choice, and the same two-tag scheme as the multi-choice
     * handler marks restores.
     */
    private class RadioButtonField extends FormFieldBase implements View.OnClickListener {

        private List<android.widget.ImageView> optionChecks = new ArrayList<>();

        private android.widget.EditText otherInput;
        private android.widget.ImageView otherImage;
        private android.widget.TextView labelView;
        private Drawable checkDrawable;
        /**
         * Label of the current choice, kept so the next selection can reset it to normal weight.
         */
        private android.widget.TextView selectedLabel;
        private android.widget.ImageView selectedImage;

        /**
         * Binds before inflating, so inflateOptions can report validity for a default choice.
         */
        private RadioButtonField(ViewGroup container, DataRecord data, Fragment fragment) {
            this.data = data;

            int overlayColor = Translations.getColor("actionImageOverlayColor");
            checkDrawable = ViewUtils.tintDrawable(container.getContext(),
                    R.drawable.ic_radio_check, overlayColor);

            bindFragment(fragment);
            inflateOptions(container);
        }

        private void bindFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Uses the checkbox row layout for each option and shows the radio drawable once chosen. A
         * row matching "defaultvalue" becomes the current choice; with several matches each stays
         * ticked and the last one ends up in selectedImage.
         */
        private void inflateOptions(ViewGroup container){
            LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_form_radio_button_field, container);

            labelView = findViewById(R.id.tv_label);
            int textColor = Translations.getColor("textcolor");
            labelView.setTextColor(textColor);

            String labelValue = data.getString("label", "", false);
            if (super.isRequired()) {
                labelView.setText(addRequiredMark(labelValue));
            } else {
                labelView.setText(labelValue);
            }

            // Same numeric descending order on sortorder as the multi-choice handler.
            List<DataRecord> options = Database.query("formfieldoptions",
                    "formfieldid",
                    data.getField("id", false),
                    "sortorder +0 DESC");
            if (options.isEmpty()) { return; }

            LinearLayout linearLayout = findViewById(R.id.ll_radio_field);

            for (DataRecord option : options) {

                String isOtherOption = option.getString(
                        "isotheroption", "0", false);
                // The "other" option is moved to the dedicated row rather than getting a list row.
                if (isOtherOption.equals("1")) {
                    addOtherOption(option);
                    continue;
                }

                View view = LayoutInflater.from(getContext())
                        .inflate(R.layout.layout_form_checkbox_field, null);

                String value = option.getField("value", false);
                android.widget.TextView tvValue = view.findViewById(R.id.tv_check_box_value);
                tvValue.setText(value);
                tvValue.setTextColor(textColor);

                android.widget.ImageView imageView = view.findViewById(R.id.cb_field);

                imageView.setContentDescription(value);
                imageView.setTag(option);
                imageView.setTag(imageView.getId(), true);
                view.setOnClickListener(this);
                optionChecks.add(imageView);

                if (data.hasKey("defaultvalue") && value.equals(
                        data.getField("defaultvalue", false))) {
                    tvValue.setTypeface(null, Typeface.BOLD);
                    ViewUtils.animateClick(tvValue);

                    imageView.setSelected(true);
                    imageView.setImageDrawable(checkDrawable);
                    this.selectedImage = imageView;
                    this.selectedLabel = tvValue;
                } else {
                    imageView.setSelected(false);
                }
                linearLayout.addView(view);
            }
            // Reported only when a default was chosen and the field is required; valid when that
            // option's value is non-empty.
            if (fragmentRef != null && fragmentRef.get() != null &&
                    selectedImage != null && super.isRequired()) {
                DataRecord tag = (DataRecord) selectedImage.getTag();
                ((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getField("id", false)
                        , !StringUtils.isEmpty(tag.getField("value", false)));
            }
        }

        /**
         * Mirrors the multi-choice version: ready-made row, disabled input, two tags and a
         * row-wide click listener.
         */
        private void addOtherOption(DataRecord option) {
            View otherLayout = findViewById(R.id.ll_other);
            otherLayout.setVisibility(VISIBLE);

            this.otherImage = otherLayout.findViewById(R.id.iv_other);
            otherInput = otherLayout.findViewById(R.id.et_other);
            String hint = Translations.getString("form_place_holder_other");
            otherInput.setHint(hint);
            InputFilter filter = new InputFilter.LengthFilter(250);
            otherInput.setFilters(new InputFilter[]{filter});
            otherInput.setEnabled(false);
            otherImage.setTag(option);
            otherImage.setTag(otherImage.getId(), true);
            optionChecks.add(otherImage);

            otherLayout.setOnClickListener(this);

            otherImage.setContentDescription(hint);
            otherInput.setContentDescription(hint);
        }

        /**
         * Last screen only: a chosen option on a branching field calls goNext, otherwise
         * goPrevious.
         */
        private void notifyFragmentChecked() {
            if (selectedImage.isSelected() && lastScreen && isBranching()) {
                ((FormScreenFragment) fragmentRef.get()).goNext();
            } else if (lastScreen) {
                ((FormScreenFragment) fragmentRef.get()).goPrevious();
            }
        }

        /**
         * Restores the saved choice by "optionid"; the false flag suppresses focus and publishing
         * during the simulated click, and for "other" the saved text is written back afterwards.
         */
        @Override
        protected void setValueFromJson(JSONObject json) {
            String optionId = json.optString("optionid", "");
            if (!StringUtils.isEmpty(optionId)) {
                for (android.widget.ImageView imageView : optionChecks) {

                    DataRecord option = (DataRecord) imageView.getTag();

                    String currentOptionId = option.getField("id", false);
                    if (optionId.equals(currentOptionId)) {
                        // A false flag under the view id marks a restore: no focus and no publishing
                        imageView.setTag(imageView.getId(), false);
                        clickRow(imageView);

                        String isOtherOption = option.getString(
                                "isotheroption", "0", false);
                        if (isOtherOption.equals("1")) {
                            otherInput.setText(json.optString("value", ""));
                            otherInput.clearFocus();
                        }

                        imageView.setTag(imageView.getId(), true);
                    }
                }
            }
        }

        @Override
        protected boolean isBranching() {
            return hasBranchingOption(data.getField("id", false));
        }

        /**
         * Tapping the current choice does not unselect it. Tapping another option unticks the
         * previous choice, ticks the new one and then updates the "other" input, validity, the
         * published value and navigation. Example: A chosen, tap B: A returns to the unchecked
         * drawable and normal weight, B gets the radio drawable and bold text.
         */
        @Override
        public void onClick(View v) {
            android.widget.ImageView imageView = v.findViewById(R.id.cb_field);
            if (imageView == null) {
                imageView = v.findViewById(R.id.iv_other);
            }
            if (imageView != null) {

                // An already ticked image returns early; if no choice was recorded yet, it is
                // adopted and its label made bold. No validity report, publish or navigation
                // follows.
                if (imageView.isSelected()) {
                    if (this.selectedImage == null) {
                        this.selectedImage = imageView;
                        android.widget.TextView tvValue = ((ViewGroup) imageView.getParent())
                                .findViewById(R.id.tv_check_box_value);
                        this.selectedLabel = tvValue;

                        if (tvValue != null) {
                            tvValue.setTypeface(null, Typeface.BOLD);
                        }
                        ViewUtils.animateClick(selectedLabel);
                    }
                    return;
                }

                // Clears the previous choice before the new one is set, so at most one image shows
                // as ticked.
                if (this.selectedImage != null) {

                    this.selectedImage.setSelected(false);
                    this.selectedImage.setImageResource(R.drawable.checkbox_unchecked);

                    if (this.selectedLabel != null) {
                        this.selectedLabel.setTypeface(null, Typeface.NORMAL);
                    }
                    ViewUtils.animateClick(this.selectedLabel);
                }

                // The image was unticked to reach this line, so the toggle ticks it and it becomes
                // the current choice.
                imageView.setSelected(!imageView.isSelected());
                if (imageView.isSelected()) {
                    imageView.setImageDrawable(checkDrawable);
                    this.selectedImage = imageView;
                    android.widget.TextView tvValue = v.findViewById(R.id.tv_check_box_value);
                    this.selectedLabel = tvValue;

                    if (tvValue != null) {
                        tvValue.setTypeface(null, Typeface.BOLD);
                    }
                    ViewUtils.animateClick(selectedLabel);

                } else {
                    imageView.setImageResource(R.drawable.checkbox_unchecked);
                }

                // Choosing "other" enables the text input and, for real taps, focuses it with the
                // keyboard; choosing a regular option disables the "other" input and hides the
                // error strip.
                if (R.id.iv_other == imageView.getId()) {
                    if (imageView.isSelected()) {
                        otherInput.setEnabled(true);

                        if ((Boolean) imageView.getTag(imageView.getId())) {
                            otherInput.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(otherInput, InputMethodManager.SHOW_IMPLICIT);
                        }

                        final android.widget.ImageView otherImageView = imageView;
                        otherInput.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {}

                            // Valid whenever the typed text is non-empty, whether or not the field
                            // is required; the publish is skipped during restores.
                            @Override
                            public void afterTextChanged(Editable s) {

                                ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                                        data.getField("id", false), !StringUtils.isEmpty(s.toString()));
                                if ((Boolean) otherImageView.getTag(otherImageView.getId())) {

                                    ((FormScreenFragment) fragmentRef.get())
                                            .publishValue(data, toJson());
                                }
                                findViewById(R.id.view_error).setVisibility(View.GONE);
                                findViewById(R.id.tv_error).setVisibility(View.GONE);

                            }
                        });

                    } else {
                        otherInput.setEnabled(false);

                        findViewById(R.id.view_error).setVisibility(View.GONE);
                        findViewById(R.id.tv_error).setVisibility(View.GONE);

                    }
                } else if (otherInput != null) {

                    otherInput.setEnabled(false);

                    findViewById(R.id.view_error).setVisibility(View.GONE);
                    findViewById(R.id.tv_error).setVisibility(View.GONE);

                }
            }

            // Selection visuals have already changed above even when the fragment is gone; only
            // reporting and navigation are skipped.
            if (fragmentRef == null || fragmentRef.get() == null) { return; }

            // Required: with "other" chosen the text decides; otherwise any choice is valid.
            // Optional with an "other" row: choosing it adds the star and demands text, choosing
            // anything else restores the plain label and reports valid.
            if (super.isRequired()) {
                if (selectedImage != null &&
                        R.id.iv_other == selectedImage.getId()) {
                    ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                            data.getField("id", false),
                            !StringUtils.isEmpty(otherInput.getText().toString()));
                } else {
                    ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                            data.getField("id", false), selectedImage != null);
                }
            } else if (this.otherImage != null) {

                String labelValue = data.getString("label", "", false);
                if (otherImage.isSelected()) {
                    labelView.setText(addRequiredMark(labelValue));

                    ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                            data.getField("id", false),
                            !StringUtils.isEmpty(otherInput.getText().toString()));

                } else {
                    labelView.setText(labelValue);

                    ((FormScreenFragment) fragmentRef.get()).setFieldValid(
                            data.getField("id", false), true);

                }
            }

            // Publishes for real taps only, as signalled by the Boolean tag.
            if (imageView != null && imageView.getTag(imageView.getId()) instanceof Boolean &&
                    (Boolean) imageView.getTag(imageView.getId())) {

                ((FormScreenFragment) fragmentRef.get()).publishValue(data, toJson());

            }

            // Runs after publishing, so the host already has the new value when it moves on.
            notifyFragmentChecked();
        }

        /**
         * Also true while "other" is chosen with no text, so hasError flags it on optional fields
         * too.
         */
        @Override
        protected boolean isRequired() {
            if (otherImage != null && otherImage.isSelected()
                    && StringUtils.isEmpty(otherInput.getText().toString())) {
                return true;
            }
            return super.isRequired();
        }

        /**
         * An empty chosen "other" always fails; required fields then need either "other" text or
         * any chosen option.
         */
        @Override
        boolean isValid() {
            if (otherImage != null && otherImage.isSelected() &&
                    StringUtils.isEmpty(otherInput.getText().toString())) {
                return false;
            }

            if (super.isRequired()) {
                if (otherImage != null && otherImage.isSelected()) {
                    return !StringUtils.isEmpty(otherInput.getText().toString());
                } else {
                    return this.selectedImage != null;
                }
            }

            return true;
        }

        /**
         * Looks up the next screen with the chosen option's value; "" when nothing is chosen.
         */
        @Override
        protected String getNextScreenKey() {
            if (selectedImage != null) {
                DataRecord data = (DataRecord) selectedImage.getTag();
                return nextScreenIdForValue(this.data.getField("id", false),
                        data.getField("value", false));
            }
            return "";
        }

        /**
         * "other" takes precedence when ticked and publishes its typed text with its option id. A
         * regular choice whose value is empty publishes null, as does no choice.
         */
        @Override
        JSONObject toJson() {
            String value;
            String optionId;

            if (otherImage != null && otherImage.isSelected()) {
                value = otherInput.getText().toString();
                optionId = ((DataRecord) otherImage.getTag()).getField("id", false);
            } else if (selectedImage != null) {
                DataRecord option = (DataRecord) selectedImage.getTag();
                if (StringUtils.isEmpty(
                        option.getField("value", false))) {
                    return null;
                }
                value = option.getField("value", false);
                optionId = option.getField("id", false);
            } else {
                return null;
            }

            try {
                JSONObject json = new JSONObject();
                json.put("formfieldid", data.getField("id", false));
                json.put("value", value);
                json.put("optionid", optionId);
                return json;
            } catch (JSONException e) {

                LogWriter.logError("Form : Radio Button Field", "Error while getting JSON : " +
                        e.getMessage());

            }

            return null;
        }

        @Override
        void showError() {
            View view = FormFieldView.this.findViewById(R.id.view_error);
            view.setVisibility(VISIBLE);
            view.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView tv = findViewById(R.id.tv_error);
            tv.setVisibility(VISIBLE);
            tv.setTextColor(Color.parseColor("#D0021B"));
            tv.setBackgroundColor(Color.parseColor("#1AD0021B"));

            tv.setText(Translations.getString("form_error_required").toUpperCase());

        }
    }

    /**
     * Read-only text box that opens a list of the field's option values; picking one sets the
     * text, and the watcher then reports validity, publishes and, on the last screen, navigates.
     */
    private class DropDownField extends FormFieldBase {
        private android.widget.EditText inputView;

        private DropDownField(ViewGroup container, DataRecord data, Fragment fragment) {
            this.data = data;
            inflateInput(container);
            bindFragment(fragment);
        }

        private void bindFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);

            if (isRequired()) {
                ((FormScreenFragment)  fragmentRef.get()).setFieldValid(data.getField("id", false),
                        !StringUtils.isEmpty(inputView.getText().toString()));
            }
            // Because setValueFromJson and the dialog both set text, each of them triggers
            // publishing and navigation through this watcher.
            inputView.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isRequired()) {
                        ((FormScreenFragment)  fragmentRef.get()).setFieldValid(
                                data.getField("id", false),
                                !StringUtils.isEmpty(s.toString()));
                    }

                    ((FormScreenFragment)  fragmentRef.get()).publishValue(data, toJson());

                    // On the last screen a non-empty choice on a branching field calls goNext;
                    // empty text or a non-branching field calls goPrevious.
                    if (!StringUtils.isEmpty(s.toString()) && lastScreen && isBranching()) {
                        ((FormScreenFragment)  fragmentRef.get()).goNext();

                    } else if (lastScreen) {
                        ((FormScreenFragment)  fragmentRef.get()).goPrevious();

                    }
                }
            });
        }

        /**
         * Lists the option values of this field in the order the database returns them; with no
         * options the dialog is not shown.
         */
        private void showOptionsDialog() {
            List<DataRecord> options = Database.getRecords("formfieldoptions",
                    "formfieldid",
                    data.getString("id", "sortorder +0 DESC", false));

            if (options.isEmpty()) { return; }

            List<String> values = new ArrayList<>(options.size());
            for (DataRecord option : options) {
                values.add(option.getField("value", false));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            ListView listView = new ListView(getContext());
            builder.setView(listView);
            // The dialog is created before the click listener so the listener can dismiss it after
            // setting the text.
            final AlertDialog dialog = builder.create();

            final OptionAdapter adapter = new OptionAdapter(getContext(),
                    android.R.layout.simple_spinner_item, values);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                    inputView.setText(adapter.getItem(pos));
                    dialog.dismiss();

                }
            });
            dialog.show();

        }

        private void inflateInput(ViewGroup container) {

            LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_form_text_input_field, container);
            android.widget.TextView inputLabel = findViewById(R.id.tv_label);

            inputLabel.setTextColor(Translations.getColor("textcolor"));

            String labelValue = data.getString("label",  "", false);
            if (isRequired()) {
                inputLabel.setText(addRequiredMark(labelValue));
            } else {
                inputLabel.setText(labelValue);
            }

            inputView = findViewById(R.id.et_input);
            // Cursor hidden and focus disabled below, so a tap reaches the click listener and
            // opens the list instead of the keyboard.
            inputView.setCursorVisible(false);
            if (data.hasKey("placeholder")) {
                inputView.setHint(data.getField("placeholder", false));
            }
            if (data.hasKey("defaultvalue")) {
                inputView.setText(data.getField("defaultvalue", false));
            }
            inputView.setFocusable(false);
            inputView.setMaxLines(5);
            inputView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOptionsDialog();
                }
            });

            inputView.setContentDescription(labelValue);
        }

        /**
         * Sets the raw value, which goes through the watcher like a user pick.
         */
        @Override
        protected void setValueFromJson(JSONObject json) {
            inputView.setText(json.optString("value", ""));
        }

        @Override
        protected boolean isBranching() {
            return hasBranchingOption(data.getField("id", false));
        }

        /**
         * Valid only with a selection, even when the record is not required.
         */
        @Override
        boolean isValid() {
            return !StringUtils.isEmpty(inputView.getText().toString());
        }

        /**
         * Uses the current text as the option value; empty text falls back to the field's first
         * option row.
         */
        @Override
        protected String getNextScreenKey() {
            return nextScreenIdForValue(data.getField("id", false),
                    inputView.getText().toString());
        }

        @Override
        void showError() {
            View view = FormFieldView.this.findViewById(R.id.view_error);
            view.setVisibility(VISIBLE);
            view.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView tv = findViewById(R.id.tv_error);
            tv.setVisibility(VISIBLE);
            tv.setTextColor(Color.parseColor("#D0021B"));
            tv.setBackgroundColor(Color.parseColor("#1AD0021B"));

            tv.setText(Translations.getString("form_error_required").toUpperCase());

        }

        @Override
        JSONObject toJson() {
            String value = inputView.getText().toString();

            if (StringUtils.isEmpty(value)) { return null; }

            try {
                JSONObject json = new JSONObject();
                json.put("formfieldid", data.getField("id", false));
                json.put("value", value);

                return json;
            } catch (JSONException e) {

                LogWriter.logError("Form : Radio Button Field", "Error while getting JSON : " +
                        e.getMessage());

            }

            return null;
        }

        /**
         * Rows are built in code as new TextViews every time, ignoring convertView, with a 200 px
         * minimum height and 60 px side padding in raw pixels.
         */
        private class OptionAdapter extends ArrayAdapter<String> {
            private LinearLayout.LayoutParams rowParams =
                    new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            private int textColor;

            private OptionAdapter(Context context, int resource,
                                  List<String> objects) {
                super(context, resource, objects);
                this.textColor = Translations.getColor("textcolor");
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = new TextView(getContext());
                row.setLayoutParams(rowParams);
                row.setText(getItem(position));
                row.setMinHeight(200);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(60, 0, 60, 0);
                row.setTextColor(textColor);

                ViewUtils.animateClick(row);
                return row;
            }
        }
    }

    /**
     * Date, time or date-and-time field selected by mode. Picks go into calendar and the formatted
     * text into the input; toJson sends both and stays null until calendar exists, so a default
     * text alone is published as null.
     */
    private class DateTimeField extends FormFieldBase {

        static final int TYPE_DATE = 1;
        static final int TYPE_TIME = 2;
        static final int TYPE_DATE_TIME = 3;

        /**
         * Null until a picker is opened or a value restored.
         */
        private Calendar calendar;
        private android.widget.EditText inputView;
        private int mode;

        /**
         * Mode is set before inflating because the click listener made there switches on it.
         */
        private DateTimeField(int type, ViewGroup container, DataRecord data, Fragment fragment) {
            mode = type;
            this.data = data;
            inflateInput(container);
            bindFragment(fragment);
        }

        private void bindFragment(Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);

            if (isRequired()) {
                ((FormScreenFragment)  fragmentRef.get()).setFieldValid(
                        data.getField("id", false),
                        !StringUtils.isEmpty(inputView.getText().toString()));
            }
            inputView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isRequired()) {
                        ((FormScreenFragment)  fragmentRef.get()).setFieldValid(
                                data.getField("id", false),
                                !StringUtils.isEmpty(s.toString()));
                    }

                    ((FormScreenFragment) fragmentRef.get()).publishValue(data, toJson());
                }
            });
        }

        /**
         * Resets calendar to now each time, so the dialog opens on today rather than on the last
         * pick.
         */
        private void showDatePicker() {
            calendar = Calendar.getInstance();
            DatePickerDialog dialog = new android.app.DatePickerDialog(getContext(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            // DatePicker months are zero-based, like Calendar, so month passes
                            // through unchanged.
                            calendar.set(year, month, dayOfMonth);
                            // In combined mode the date is kept in calendar and the time dialog
                            // follows; only then is the text set.
                            if (TYPE_DATE_TIME == mode) {
                                showTimePicker();
                            } else {
                                java.util.Date date = new java.util.Date(
                                        calendar.getTimeInMillis());
                                String value = DateFormatter.formatDate(getContext(), date);

                                inputView.setText(value);
                            }
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            dialog.show();

        }

        /**
         * Keeps an existing calendar so the combined mode adds the time to the picked date; the
         * dialog opens on the calendar's hour and minute.
         */
        private void showTimePicker() {
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }

            AlertDialogs.showTimePicker(getContext(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Only hour and minute change; seconds and milliseconds keep the
                            // values from when calendar was created and end up in "TimeInMillis".
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);
                            java.util.Date date = new java.util.Date(calendar.getTimeInMillis());
                            if (TYPE_DATE_TIME == mode) {
                                String value = DateFormatter.formatDateTime(getContext(), date);
                                inputView.setText(value);
                            } else {
                                String value = DateFormatter.formatTime(getContext(), date);
                                inputView.setText(value);
                            }
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        }

        private void inflateInput(ViewGroup container){

            LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_form_text_input_field, container);

            android.widget.TextView inputLabel = findViewById(R.id.tv_label);

            inputLabel.setTextColor(Translations.getColor("textcolor"));

            String labelValue = data.getString("label",  "", false);
            if (isRequired()) {
                inputLabel.setText(addRequiredMark(labelValue));
            } else {
                inputLabel.setText(labelValue);
            }

            inputView = findViewById(R.id.et_input);
            inputView.setCursorVisible(false);
            if(data.hasKey("placeholder")) {
                inputView.setHint(data.getField("placeholder", false));
            }
            if(data.hasKey("defaultvalue")) {
                inputView.setText(data.getField("defaultvalue", false));
            }

            inputView.setFocusable(false);
            inputView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // TYPE_DATE_TIME starts with the date dialog; onDateSet then chains to the
                    // time dialog.
                    switch (mode) {
                        case TYPE_DATE:
                            showDatePicker();
                            break;
                        case TYPE_TIME:
                            showTimePicker();
                            break;
                        case TYPE_DATE_TIME:
                            showDatePicker();
                            break;
                    }
                }
            });
            inputView.setContentDescription(labelValue);
        }

        /**
         * Restores the instant from "TimeInMillis", defaulting to now, and removes that key from
         * the passed object before setting the text. The text change then republishes through the
         * watcher with "TimeInMillis" taken from calendar.
         */
        @Override
        protected void setValueFromJson(JSONObject json) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(json.optLong("TimeInMillis",
                    Calendar.getInstance().getTimeInMillis()));
            // The removal changes the caller's JSONObject, not a copy.
            json.remove("TimeInMillis");
            inputView.setText(json.optString("value", ""));
        }

        @Override
        boolean isValid() {
            return !isRequired() || !StringUtils.isEmpty(inputView.getText().toString());
        }

        /**
         * Sends the formatted text together with calendar's time in milliseconds.
         */
        @Override
        JSONObject toJson() {
            // Null when nothing was picked or restored, even if the input holds a default.
            if (calendar == null) { return null; }

            String value = inputView.getText().toString();

            if (StringUtils.isEmpty(value)) { return null; }

            try {
                JSONObject json = new JSONObject();
                json.put("formfieldid", data.getField("id", false));
                json.put("TimeInMillis", calendar.getTimeInMillis());
                json.put("value", value);

                return json;
            } catch (JSONException e) {

                LogWriter.logError("Form : Text Input Field", "Error while getting JSON : " +
                        e.getMessage());

            }

            return null;
        }

        @Override
        void showError() {
            View v = FormFieldView.this.findViewById(R.id.view_error);
            v.setVisibility(VISIBLE);
            v.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView tv = findViewById(R.id.tv_error);
            tv.setVisibility(VISIBLE);
            tv.setTextColor(Color.parseColor("#D0021B"));
            tv.setBackgroundColor(Color.parseColor("#1AD0021B"));

            tv.setText(Translations.getString("form_error_required").toUpperCase());

        }
    }

    /**
     * Lets the user attach a photo from the camera or the gallery. A tap opens a source dialog;
     * camera use goes through permission code 777 and request 779, gallery use through 778 and
     * 780; the host forwards the results here. The image is compressed off the main thread, then
     * shown, marked valid and published as a file path.
     */
    private class PictureField extends FormFieldBase implements View.OnClickListener {

        /**
         * Local file path of the chosen image; empty or null means no picture.
         */
        private String pictureValue;
        private android.widget.ImageView pictureView;
        private android.view.View infoView;

        private ProgressBar progressBar;

        /**
         * Path of the temp file handed to the camera app; it is checked after the camera returns.
         */
        private String cameraPath;

        /**
         * Does not report initial validity; the host first hears about this field when a picture
         * is set or cleared.
         */
        private PictureField(ViewGroup container, DataRecord data, Fragment fragment) {
            this.data = data;

            fragmentRef = new WeakReference<>(fragment);
            inflatePicture(container);
        }

        /**
         * With no picture yet and only one source available it goes straight to that source; with
         * both it offers a dialog. With a picture the dialog adds a delete choice. No camera and
         * no gallery import means nothing happens.
         */
        private void showPictureSourceDialog() {
            if (fragmentRef == null || fragmentRef.get() == null) { return; }

            final String takePicture = Translations.getString(
                    "form_action_take_picture");
            final String openGallery = Translations.getString(
                    "form_action_open_gallery");
            final String deletePicture = Translations.getString("form_action_delete");

            // Registers this field view with the host through setFormListener before any request
            // is started.
            if (fragmentRef.get() instanceof FormScreenFragment) {
                ((FormScreenFragment) fragmentRef.get()).setFormListener(FormFieldView.this);
            }

            PackageManager pm = getContext().getPackageManager();
            boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);

            // Neither source available: no dialog and no request.
            if (!hasCamera && !canImportFromGallery()) {
                return;
            }

            if (StringUtils.isEmpty(pictureValue)) {
                if (!hasCamera || !canImportFromGallery()) {
                    if (hasCamera) {
                        checkCameraPermission();
                        return;
                    } else {
                        pickFromGallery();
                        return;
                    }
                } else {
                    choices = new CharSequence[] { takePicture, openGallery };
                }
            } else {
                if (hasCamera && canImportFromGallery()) {
                    choices = new CharSequence[] { takePicture, openGallery,
                            deletePicture };
                } else if (!hasCamera && !canImportFromGallery()) {
                    choices = new CharSequence[] { deletePicture };
                } else {
                    if (hasCamera) {
                        choices = new CharSequence[] { takePicture, deletePicture };
                    } else {
                        choices = new CharSequence[] { openGallery, deletePicture };
                    }
                }
            }

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getContext());
            builder.setItems(choices, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Matches the clicked label against the three strings, so the action does not
                    // depend on its position in the array.
                    String clicked = (String) choices[which];
                    if (clicked.equals(takePicture)) {
                        checkCameraPermission();
                    } else if (clicked.equals(openGallery)) {
                        pickFromGallery();
                    } else if (clicked.equals(deletePicture)) {
                        clearPicture();
                    }
                }
            });
            builder.show();
        }

        /**
         * Checks the app's own helper first, then the platform permission; if denied, requests
         * CAMERA with code 777, which handlePermissionResult turns into openCamera once granted.
         */
        private void checkCameraPermission() {

            if (NetworkUtils.hasPermission(getContext(), "CAMERA")) {
                openCamera();
            } else {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {

                    List<String> permissions = new ArrayList<>();
                    permissions.add( Manifest.permission.CAMERA);
                    String[] result = new String[permissions.size()];
                    permissions.toArray(result);

                    final int REQUEST_CODE = 777;
                    ActivityCompat.requestPermissions(fragmentRef.get().getActivity(),
                            result, REQUEST_CODE);
                } else {
                    openCamera();
                }
            }
        }

        @Override
        public void onClick(View view) {
            showPictureSourceDialog();
        }

        /**
         * Shows the label, a tappable info panel with help text and the picture view; both the
         * panel and the picture open the source dialog.
         */
        private void inflatePicture(ViewGroup container) {
            LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_form_image_field, container);

            android.widget.TextView inputLabel = findViewById(R.id.tv_label);

            inputLabel.setTextColor(Translations.getColor("textcolor"));

            inputLabel.setVisibility(VISIBLE);

            String labelValue = data.getString("label",  "", false);
            if (isRequired()) {
                inputLabel.setText(addRequiredMark(labelValue));
            } else {
                inputLabel.setText(labelValue);
            }

            pictureView = findViewById(R.id.iv_image_field);

            infoView = findViewById(R.id.ll_picture_field_info);
            infoView.setBackgroundColor(Color.parseColor("#F4F6F8"));
            infoView.setVisibility(VISIBLE);

            TextView tvHelpString = findViewById(R.id.tv_picture_field_info);
            String infoString = Translations.getString("form_label_select_picture");
            tvHelpString.setText(infoString);

            infoView.setOnClickListener(this);
            pictureView.setOnClickListener(this);

            infoView.setContentDescription(infoString);
            pictureView.setContentDescription(
                    Translations.getString("general_label_image"));
            progressBar = findViewById(R.id.pb_loading);
        }

        /**
         * A boolean resource decides whether the gallery is offered at all.
         */
        private boolean canImportFromGallery() {
            return getResources().getBoolean(R.bool.allow_import_from_camera_roll);
        }

        /**
         * Creates a temp file in the public Pictures directory and asks the camera app to write
         * there. On Android N and later the file is shared through the app's FileProvider, since
         * file URIs handed to other apps can throw there. Any exception is swallowed, so a failure
         * leaves the field unchanged.
         */
        private void openCamera() {
            try {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                File externalCard = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
                String timeStamp = new SimpleDateFormat("ddMMyyyyHHmmss")
                        .format(new Date());
                // The timestamp is only the prefix; createTempFile appends random digits before
                // ".png", so two shots in the same second get different files.
                File file = File.createTempFile(timeStamp, ".png", externalCard);
                cameraPath = file.getAbsolutePath();

                Uri uri;
                int acceptableVersion = android.os.Build.VERSION_CODES.N;
                if (acceptableVersion <= android.os.Build.VERSION.SDK_INT) {
                    uri = FileProvider.getUriForFile(getContext(), getContext()
                            .getPackageName() + ".fileprovider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                final int REQUEST_CODE = 779;
                // Request code 779 is what handleActivityResult checks before reading cameraPath.
                fragmentRef.get().startActivityForResult(takePictureIntent, REQUEST_CODE);
            } catch (Exception ignored) { }
        }

        /**
         * Request 780 routes the result to the gallery branch of handleActivityResult.
         */
        private void openGallery() {
            Intent gallery = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI);

            gallery.setType("image/*");
            final int REQUEST_CODE = 780;
            fragmentRef.get().startActivityForResult(gallery, REQUEST_CODE);
        }

        /**
         * Asks for storage permission with code 778 when the helper says it is needed;
         * handlePermissionResult then opens the gallery.
         */
        private void pickFromGallery() {
            if (PermissionUtils.needsPermission(getContext())) {

                final int REQUEST_CODE = 778;
                PermissionUtils.requestPermission(fragmentRef.get().getActivity(),
                        REQUEST_CODE);
            } else {
                openGallery();
            }
        }

        /**
         * Runs compressImage on the io scheduler and delivers the path on the main thread to
         * onImageReady. doOnError hides the progress bar, and the empty error consumer keeps the
         * failure from reaching RxJava's default error handling.
         */
        private void compressAndLoad(final String path) {
            Observable.fromCallable(() -> compressImage(path))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(throwable -> onImageError(throwable))
                    .subscribe(imgPath -> onImageReady(imgPath), throwable -> { });
        }

        /**
         * Reads only the image bounds, switches the panel to the picture, sizes the load to the
         * screen, then marks the field valid and publishes its path.
         */
        private void setPicture(File file) {
            Uri uri;
            int acceptableVersion = android.os.Build.VERSION_CODES.N;
            if (acceptableVersion <= android.os.Build.VERSION.SDK_INT) {
                uri = FileProvider.getUriForFile(getContext(), getContext()
                        .getPackageName() + ".fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }

            // inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int height = options.outHeight;
            int width = options.outWidth;

            infoView.setVisibility(GONE);
            pictureView.setVisibility(VISIBLE);
            pictureView.setPadding(0, 0, 0, 0);

            WindowManager wm =
                    (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            // Screen width in dp. Images narrower than that load at natural size; wider ones are
            // scaled to the full pixel width with height kept in proportion.
            float screenWidth = dm.widthPixels / dm.density;
            if (0 < screenWidth) {
                if (screenWidth > width) {
                    ImageLoader.loadUri(pictureView, uri);
                } else {
                    // Example: 1080 px wide at density 3 gives 360 dp; a 1440 x 1080 image gives
                    // factor 4 and height 1080 / 4 * 3 = 810 px, so it loads at 1080 x 810, the
                    // same 4:3 ratio.
                    float factor = width / screenWidth;
                    int fixedHeight = Math.round(height / factor * dm.density);
                    ImageLoader.loadUriScaled(pictureView, uri, fixedHeight,
                            dm.widthPixels);
                }
            } else {
                ImageLoader.loadUri(pictureView, uri);
            }

            ((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getField("id", false),
                    true);

            ((FormScreenFragment)  fragmentRef.get()).publishValue(data, toJson());
        }

        /**
         * The progress bar is hidden whether or not a path came back.
         */
        private void onImageReady(String imgPath) {
            if (!StringUtils.isEmpty(imgPath)) {
                File file = new File(imgPath);
                setPicture(file);
            }
            progressBar.setVisibility(GONE);
        }

        private void onImageError(Throwable error) {
            progressBar.setVisibility(GONE);
        }

        /**
         * Restores the info panel, forgets the path, reports the field invalid and publishes null.
         */
        private void clearPicture() {
            infoView.setVisibility(VISIBLE);
            pictureView.setVisibility(GONE);
            pictureView.setImageDrawable(null);
            pictureValue = null;
            ((FormScreenFragment) fragmentRef.get()).setFieldValid(data.getField("id", false),
                    false);

            ((FormScreenFragment)  fragmentRef.get()).publishValue(data, toJson());

        }

        // Halves the picture's size until the file is smaller than 2 MB
        private String compressImage(String path) throws Exception {

            File file = new File(path);
            // Integer division floors to whole megabytes, so a file of 1.9 MB reads as 1 and is
            // left alone, while one of exactly 2 MB reads as 2 and enters the loop.
            long fileSizeInMB = file.length() / (1024 * 1024);

            if (fileSizeInMB > 1) {

                do {
                    // Reads and overwrites pictureValue, which both callers set to the same path
                    // as the argument before calling. Each pass halves both sides, e.g. 4000 x
                    // 3000 becomes 2000 x 1500, then 1000 x 750.
                    Bitmap bitmap = BitmapFactory.decodeFile(pictureValue);
                    int width = bitmap.getWidth() / 2;
                    int height = bitmap.getHeight() / 2;

                    // Rewrites the file in place as PNG at quality 100; the size drop comes only
                    // from the halved dimensions.
                    ImageLoader.saveCompressed(pictureValue, pictureValue,
                            Bitmap.CompressFormat.PNG, 100, width, height);

                    file = new File(pictureValue);
                    fileSizeInMB = file.length() / (1024 * 1024);
                } while (fileSizeInMB > 1);
            }

            return pictureValue;
        }

        /**
         * Takes the saved path as the current picture and shows it; setPicture then marks it valid
         * and republishes it.
         */
        @Override
        protected void setValueFromJson(JSONObject json) {
            pictureValue = json.optString("value", "");
            setPicture(new File(pictureValue));
        }

        /**
         * Ignores anything but RESULT_OK. The camera branch checks that the temp file exists and
         * is non-empty before decoding it; the gallery branch resolves the picked URI to a file
         * path, falling back to a cached copy, and shows a toast when neither works.
         */
        @Override
        protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
            if (Activity.RESULT_OK == resultCode) {
                final int REQUEST_CODE_CAMERA = 779;
                final int REQUEST_CODE_GALLERY = 780;

                switch (requestCode) {
                    case REQUEST_CODE_CAMERA:
                        // No temp file path means the camera was not started from this handler.
                        if (StringUtils.isEmpty(cameraPath)) {
                            return;
                        } else {
                            File imgFile = new File(cameraPath);
                            if (imgFile.exists() && 0 < imgFile.length()) {
                                progressBar.setVisibility(VISIBLE);
                                ImageLoader.decodeAsync(cameraPath,
                                        bitmap -> onScaledBitmap(bitmap));
                            } else {
                                cameraPath = null;
                            }
                        }
                        break;
                    case REQUEST_CODE_GALLERY:
                        // The returned URI is turned into a file path because compression and
                        // display work on files.
                        Uri selectedImageUri = data.getData();
                        String imagePath = ImageLoader.getRealPath(getContext(),
                                selectedImageUri);

                        if (StringUtils.isEmpty(imagePath)) {
                            imagePath = ImageLoader.getRealPath(getContext(),
                                    ImageLoader.copyToCache(getContext().getApplicationContext(),
                                            selectedImageUri));

                            if (StringUtils.isEmpty(imagePath)) {
                                Toast.makeText(getContext(),
                                        Translations.getString(
                                                "general_alert_message_something_wrong")
                                        , Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        progressBar.setVisibility(VISIBLE);
                        File file = new File(imagePath);
                        if (file.exists()) {
                            pictureValue = imagePath;
                            compressAndLoad(imagePath);
                        }
                        break;
                }
            }
        }

        /**
         * The decoded bitmap only signals that the camera file is readable; the file path, not the
         * bitmap, is compressed and shown.
         */
        private void onScaledBitmap(Bitmap bitmap) {
            if (bitmap == null) { return; }
            pictureValue = cameraPath;
            compressAndLoad(pictureValue);
        }

        /**
         * Ignores codes other than 777 and 778. A null or empty result array counts as granted;
         * one denied entry, e.g. [GRANTED, DENIED], blocks the action.
         */
        @Override
        protected void handlePermissionResult(int requestCode, String[] permissions,
                                              int[] grantResults) {
            final int PERMISSIONS_CAMERA = 777;
            final int PERMISSIONS_STORAGE = 778;
            if (requestCode != PERMISSIONS_CAMERA && requestCode != PERMISSIONS_STORAGE) { return; }

            boolean granted = true;
            if (grantResults != null) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            if (granted) {
                if (PERMISSIONS_CAMERA == requestCode) {
                    openCamera();
                } else {
                    openGallery();
                }
            }
        }

        /**
         * Carries the local file path with "KEY_FORM_ENCODE_FIELD_VALUE" set to true alongside it;
         * null when there is no picture.
         */
        @Override
        JSONObject toJson() {
            if (StringUtils.isEmpty(pictureValue)) { return null; }

            try {
                JSONObject json = new JSONObject();
                json.put("formfieldid", data.getField("id", false));
                json.put("KEY_FORM_ENCODE_FIELD_VALUE", true);
                json.put("value", pictureValue);
                return json;
            } catch (JSONException e) {

                LogWriter.logError("Form : Picture Input Field", "Error while getting JSON : " +
                        e.getMessage());

            }

            return null;
        }

        /**
         * Needs a picture even when the record is not required.
         */
        @Override
        boolean isValid() {
            return !StringUtils.isEmpty(pictureValue);
        }

        @Override
        void showError() {
            View view = FormFieldView.this.findViewById(R.id.view_error);
            view.setVisibility(VISIBLE);
            view.setBackgroundColor(Color.parseColor("#D0021B"));

            TextView tv = findViewById(R.id.tv_error);
            tv.setVisibility(VISIBLE);
            tv.setTextColor(Color.parseColor("#D0021B"));
            tv.setBackgroundColor(Color.parseColor("#1AD0021B"));

            tv.setText(Translations.getString("form_error_required").toUpperCase());
        }
    }

    /**
     * Display-only image whose URL comes from the record's "label". It decodes the bitmap in a
     * background task just to learn its size, then has ImageLoader load the URL sized to the
     * screen; it publishes nothing and always validates.
     */
    private class ImageField extends FormFieldBase implements BackgroundTaskUtil.DownloadImageTask {
        private android.widget.ImageView imageView;

        private ImageField(ViewGroup container, DataRecord data) {
            this.data = data;

            loadImage(container);
        }

        /**
         * An empty URL inflates nothing, leaving the field empty.
         */
        private void loadImage(ViewGroup container) {
            String imageUrl = data.getField("label", false);
            if (StringUtils.isEmpty(imageUrl)) { return; }

            LayoutInflater.from(getContext().getApplicationContext())
                    .inflate(R.layout.layout_form_image_field, container);

            this.imageView = findViewById(R.id.iv_image_field);
            imageView.setVisibility(VISIBLE);
            imageView.setPadding(0, 0, 0, 0);
            String contentDescription = Translations.getString("general_label_image");
            imageView.setContentDescription(contentDescription);
            BackgroundTaskUtil.runTask(this, "DownloadImageTask", imageUrl);
        }

        @Override
        public Context getContext() {
            return FormFieldView.this.getContext();
        }

        /**
         * Runs through BackgroundTaskUtil; the param is the URL passed to runTask.
         */
        @Override
        public Object doInBackground(String key, Object param) {
            return ImageLoader.decodeBitmap((String) param);
        }

        @Override
        public void onProgress(String key, Object progress) { }

        /**
         * Null or non-bitmap results are dropped and the image view is left as inflated. Sizing
         * follows the same dp comparison and proportional scaling as the picture handler, here
         * with the form_picture placeholder.
         */
        @Override
        public void onPostExecute(String key, Object result) {
            if (result == null || !(result instanceof Bitmap)) { return; }

            Bitmap bitmap = (Bitmap) result;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            WindowManager wm =
                    (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            float screenWidth = dm.widthPixels / dm.density;
            if (0 < screenWidth) {
                if (screenWidth > width) {
                    ImageLoader.load(imageView, data.getField(
                            "label", false), R.drawable.form_picture);
                } else {
                    float factor = width / screenWidth;
                    int fixedHeight = Math.round(height / factor * dm.density);
                    ImageLoader.loadResized(imageView, data.getField("label",
                            false), fixedHeight, dm.widthPixels, R.drawable.form_picture);

                }
            } else {
                // Reached when the computed dp width is not positive; loads without a size or
                // placeholder.
                ImageLoader.load(imageView, data.getField("label", false));
            }
        }

        @Override
        JSONObject toJson() {
            return null;
        }

        @Override
        public void onCancelled(String key) { }

        @Override
        boolean isValid() { return true; }

        @Override
        void showError() { }
    }
}
