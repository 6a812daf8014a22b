/*
 * Lets the user fill a non-focusable text box from a time picker. initView sends taps to onClick,
 * which opens the picker through AlertDialogs.showTimePicker. The callback formats the chosen hour
 * and minute with DateFormatter.formatTime into the box. isValid, showValidation and getJSONString
 * then read that text.
 */
package app.form;

import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.views.AlertDialogs;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeFormField extends FormField implements View.OnClickListener {

    private DataRecord formField;
    private EditText editText;

    public TimeFormField(Fragment fragment, DataRecord formField, Bundle savedstate) {
        super(fragment, formField, savedstate);
        this.formField = formField;
        initView();
    }

    @Override
    public String getJSONString() {
        // A JSONException is only printed, and the partly built object is still returned.
        JSONObject json = new JSONObject();
        try {
            json.put("formfieldid", formField.get("id"));
            // The value sent is the displayed text, so its format is whatever DateFormatter.formatTime
            // produces.
            json.put("value", editText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public void showValidation() {
        // Only a required, empty field gets errorColor; otherwise the background resets to
        // transparent.
        if (formField.getOrDefault("required", "").equals("yes") && !isValid())
            findViewById(R.id.parent).setBackgroundColor(errorColor);
        else
            findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onClick(View view) {
        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int min) {
                // A fresh Calendar starts at the current moment, so only the hour and minute come
                // from the picker. Picking hour 14 and minute 5 sets those fields on today's date
                // and keeps the current seconds.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, min);
                editText.setText(DateFormatter.formatTime(getContext(), calendar.getTime()));
            }
        };

        AlertDialogs.showTimePicker(getContext(), listener);
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(formField.getOrDefault("label", ""));

        editText = (EditText) findViewById(R.id.edittext);
        // Being non-focusable keeps the keyboard hidden, so the text changes only through the
        // picker.
        editText.setFocusable(false);
        editText.setOnClickListener(this);
    }

    @Override
    public boolean isValid() {
        // An optional field always passes; a required one needs non-empty text.
        return
                !(formField.getOrDefault("required", "").equals("yes"))
                        || editText.getText().toString().length() > 0;
    }
}
