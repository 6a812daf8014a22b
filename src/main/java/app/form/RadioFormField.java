/*
 * Shows the field's options from formfieldoptions as radio buttons and keeps one of them checked.
 * initView builds one button per option row and checks the one that matches "defaultvalue". It
 * also records every button in buttons, the list that getJSONString, getNextPageId and isValid
 * scan. The checked button's text is both the submitted value and the key used to find the next
 * screen. isSkippable reads the same option rows.
 */
package app.form;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.DataRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import database.Database;

public class RadioFormField extends FormField {

    private DataRecord formField;
    /**
     * initView fills this once, in option order, and every button added to the group is also added
     * here.
     */
    private List<RadioButton> buttons = new ArrayList<>();

    public RadioFormField(Fragment fragment, DataRecord formField, Bundle savedstate) {
        super(fragment, formField, savedstate);
        this.formField = formField;
        initView();
    }

    @Override
    public String getJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("formfieldid", formField.get("id"));
            // The texts of checked buttons are joined. With one checked this is its text; with
            // none it is empty.
            String selected = "";
            for (RadioButton button : buttons) {
                if (button.isChecked()) {
                    selected += button.getText();
                }
            }
            json.put("value", selected);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Looks up the option row whose value equals the checked text for this field and returns its
     * next screen id, or "0" when the row lacks one. With nothing checked, the looked-up text is
     * empty.
     */
    @Override
    public String getNextPageId() {
        // Get selected option
        String selected = "";
        for (RadioButton button : buttons) {
            if (button.isChecked()) {
                selected += button.getText();
            }
        }

        // Get next screen; quotes in the value are escaped for the query
        return Database.getRecord("formfieldoptions", "value == '" + selected.replace("'", "''") + "' AND formfieldid", formField.get("id"))
                .getOrDefault("formflow_nextscreenid", "0");
    }

    @Override
    public void showValidation() {
        // The highlight goes on the radio group itself, not on a parent view.
        if (formField.getOrDefault("required", "").equals("yes") && !isValid())
            findViewById(R.id.group).setBackgroundColor(errorColor);
        else
            findViewById(R.id.group).setBackgroundColor(Color.TRANSPARENT);
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_radio_group, this);

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(formField.getOrDefault("label", ""));

        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.group);

        List<DataRecord> options = Database.getRecords("formfieldoptions", "formfieldid", formField.get("id"));

        for (DataRecord record : options) {
            final RadioButton radioButton = new RadioButton(getContext());
            radioButton.setText(record.get("value"));

            // The matching option is checked before it is added to the group.
            if (formField.has("defaultvalue")
                    && record.get("value").equals(formField.get("defaultvalue"))) {
                radioGroup.clearCheck();
                radioButton.setChecked(true);
            }

            radioButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Only a newly checked button acts. It unchecks every child of the group,
                    // itself included, and then checks itself again, so it alone stays checked.
                    if (b) {
                        // Unselect all
                        for (int i = 0; i < radioGroup.getChildCount(); i++) {
                            // This local name hides the outer radioButton only inside the loop.
                            // The setChecked(true) after the loop targets this option's own
                            // button.
                            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
                            radioButton.setChecked(false);
                        }
                        // Select this one
                        radioButton.setChecked(true);
                    }
                }
            });
            radioGroup.addView(radioButton);

            buttons.add(radioButton);
        }
    }

    @Override
    public boolean isValid() {
        // A required field passes only with a checked button; an optional one always passes.
        if (formField.getOrDefault("required", "").equals("yes")) {
            for (RadioButton button : buttons) {
                if (button.isChecked()) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    // True when any option leads to another screen
    @Override
    public boolean isSkippable() {
        // Reads the option rows anew on each call rather than using buttons.
        List<DataRecord> options = Database.getRecords("formfieldoptions", "formfieldid", formField.get("id"));
        for (DataRecord option : options) {
            if (!option.get("formflow_nextscreenid").equals("0")) return true;
        }
        return false;
    }
}
