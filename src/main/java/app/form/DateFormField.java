/*
 * Lets the user fill a non-focusable text box from a date picker, and reports the picked date as a
 * form value. initView inflates the shared text-input layout and sends taps on the box to onClick.
 * The picker callback there writes the formatted date into the box. isValid, showValidation and
 * getJSONString all read that same text.
 */
package app.form;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateFormatter;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DateFormField extends FormField implements View.OnClickListener {

    private EditText editText;
    private DataRecord formField;

    public DateFormField(Fragment fragment, DataRecord formField, Bundle savedstate) {
        super(fragment, formField, savedstate);
        this.formField = formField;
        initView();
    }

    @Override
    public String getJSONString() {
        // Builds {"formfieldid": id, "value": box text}. A JSONException is only printed, and the
        // keys already added are still returned.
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
        // Only a required field that fails isValid gets errorColor. Every other case resets the
        // background to transparent, which clears an earlier error.
        if (formField.getOrDefault("required", "").equals("yes") && !isValid())
            findViewById(R.id.parent).setBackgroundColor(errorColor);
        else
            findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onClick(View view) {
        // The picker always opens on today's date, not on the date already in the box.
        Calendar now = Calendar.getInstance();

        DatePickerDialog datePickerDialog =
                new DatePickerDialog(getContext(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                // DatePicker months are zero-based
                                String date = day + "/" + (month + 1) + "/" + year;
                                // For day 7 and month index 1 the string is "7/2/" plus the year,
                                // without zero padding, and it is handed to DateFormatter with the
                                // pattern dd/MM/yyyy.
                                editText.setText(DateFormatter.formatDate(getContext(), date, "dd/MM/yyyy"));
                            }
                        },
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );

        datePickerDialog.show();
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(formField.getOrDefault("label", ""));

        editText = (EditText) findViewById(R.id.edittext);
        // Being non-focusable keeps the keyboard away, so the picker is the only way the text
        // changes.
        editText.setFocusable(false);
        editText.setOnClickListener(this);
    }

    @Override
    public boolean isValid() {
        return
                !(formField.getOrDefault("required", "").equals("yes"))
                        || editText.getText().toString().length() > 0;
    }
}
