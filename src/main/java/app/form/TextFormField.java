/*
 * A typed field whose box takes number input and is prefilled from "defaultvalue" when present.
 * isValid and getJSONString read the box text directly.
 */
package app.form;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.DataRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class TextFormField extends FormField {

    private EditText editText;
    private DataRecord formField;

    public TextFormField(Fragment fragment, DataRecord formField, Bundle savedstate) {
        super(fragment, formField, savedstate);
        this.formField = formField;
        initView();
    }

    @Override
    public String getJSONString() {
        // Sends the value as a string, not a number. A JSONException is only printed.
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
        // A required, empty field gets errorColor; otherwise the background resets to transparent.
        if (formField.getOrDefault("required", "").equals("yes") && !isValid())
            findViewById(R.id.parent).setBackgroundColor(errorColor);
        else
            findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT);
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(formField.getOrDefault("label", ""));

        editText = (EditText) findViewById(R.id.edittext);
        // Uses the number class with the signed and decimal flags, so input such as -12.5 can be
        // typed.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if (formField.has("defaultvalue")) {
            editText.setText(formField.get("defaultvalue"));
        }
    }

    @Override
    public boolean isValid() {
        // An optional field always passes; a required one needs any text.
        return
                !(formField.getOrDefault("required", "").equals("yes"))
                        || !(editText.getText().length() == 0);
    }
}
