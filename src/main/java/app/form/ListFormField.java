/*
 * Lets the user pick one value from the options stored for this field in the formfieldoptions
 * table, shown in a dialog above a non-focusable text box. Each tap on the box reloads the
 * options, so the list matches the table at that moment. The chosen text is what validation and
 * getJSONString read. getNextPageId and isSkippable look up the same option rows to steer screen
 * flow.
 */
package app.form;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.DataRecord;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import database.Database;

public class ListFormField extends FormField implements View.OnClickListener {

    private EditText editText;
    private DataRecord formField;
    /**
     * Assigned in onClick before the dialog is shown, so the item listener can dismiss it.
     */
    private AlertDialog dialog;

    public ListFormField(Fragment fragment, DataRecord formField, Bundle savedstate) {
        super(fragment, formField, savedstate);
        this.formField = formField;
        initView();
    }

    @Override
    public String getJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("formfieldid", formField.get("id"));
            json.put("value", editText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Finds the option row whose value equals the box text for this field and returns its next
     * screen id, or "0" when the row lacks one. A value O'Neil is sent as 'O''Neil', so its quote
     * does not end the literal.
     */
    @Override
    public String getNextPageId() {
        // Quotes in the value are escaped for the query
        DataRecord option = Database.getRecord("formfieldoptions", "value == '" + editText.getText().toString().replace("'", "''") + "' AND formfieldid", formField.get("id"));
        return option.getOrDefault("formflow_nextscreenid", "0");
    }

    @Override
    public void showValidation() {
        if (formField.getOrDefault("required", "").equals("yes") && !isValid())
            findViewById(R.id.parent).setBackgroundColor(errorColor);
        else
            findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onClick(View view) {
        // Uses the platform's single-choice row layout. The adapter holds only the option values,
        // in the order the table returns them.
        final ArrayAdapter<String> adapter = new ArrayAdapter(getContext(), android.R.layout.select_dialog_singlechoice);

        List<DataRecord> options = Database.getRecords("formfieldoptions", "formfieldid", formField.get("id"));
        for (DataRecord option : options) {
            adapter.add(option.get("value"));
        }

        ListView listView = new ListView(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The tapped row's text becomes the field value, and the dialog is then closed.
                editText.setText(adapter.getItem(position));
                dialog.dismiss();
            }
        });

        // Set value when selecting automatically;
        if (options.size() == 1) {
            // With exactly one option, the field is filled from that option's "value" column before
            // the dialog opens, as list picks are.
            editText.setText(options.get(0).get("value"));
        }

        dialog = new AlertDialog.Builder(getContext()).setView(listView).create();
        dialog.show();
    }

    @Override
    public boolean isValid() {
        // An optional list always passes; a required one needs a non-empty choice.
        return
                !(formField.getOrDefault("required", "").equals("yes"))
                        || !(editText.getText().length() == 0);
    }

    // True when any option leads to another screen
    @Override
    public boolean isSkippable() {
        List<DataRecord> records = Database.getRecords("formfieldoptions", "formfieldid", formField.get("id"));

        for (DataRecord record : records) {
            if (!record.get("formflow_nextscreenid").equals("0")) return true;
        }

        return false;
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(formField.getOrDefault("label", ""));

        editText = (EditText) findViewById(R.id.edittext);
        // Being non-focusable sends taps to onClick, so the text changes only through the dialog
        // or the default below.
        editText.setFocusable(false);
        editText.setOnClickListener(this);

        // The default fills the box when the view is built, and it is not checked against the
        // option list.
        if (formField.has("defaultvalue")) {
            editText.setText(formField.get("defaultvalue"));
        }
    }
}
