/*
 * A free-text field on a multi-line layout that the user types into directly. Its text, prefilled
 * from "defaultvalue" when the record has one, is what isValid checks and getJSONString sends
 * along with the field id.
 */
package app.form;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.DataRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiLineFormField extends FormField {

    private EditText editText;
    private DataRecord formField;

    public MultiLineFormField(Fragment fragment, DataRecord formField, Bundle savedstate) {
        super(fragment, formField, savedstate);
        this.formField = formField;
        initView();
    }

    @Override
    public String getJSONString() {
        // A JSONException is only printed, and the object is still serialized with whatever keys
        // were added.
        JSONObject json = new JSONObject();
        try {
            json.put("formfieldid", formField.get("id"));
            json.put("value", editText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public void showValidation() {
        // A required field left empty gets errorColor. Otherwise the background is reset to
        // transparent, so an earlier error clears.
        if (formField.getOrDefault("required", "").equals("yes") && !isValid())
            findViewById(R.id.parent).setBackgroundColor(errorColor);
        else
            findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT);
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput_multi, this);

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(formField.getOrDefault("label", ""));

        editText = (EditText) findViewById(R.id.edittext);

        if (formField.has("defaultvalue")){
            editText.setText(formField.get("defaultvalue"));
        }
    }

    @Override
    public boolean isValid() {
        // Optional fields always pass, and required ones need at least one character, so text made
        // only of spaces passes.
        return
                !(formField.getOrDefault("required", "").equals("yes"))
                        || !(editText.getText().length() == 0);
    }
}
