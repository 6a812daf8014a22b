/*
 * Shows a static text label from the field record, sized by its "fontsize" entry, and takes part
 * in the form without a value. getJSONString returns null, isValid is always true and
 * showValidation does nothing.
 */
package app.form;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.DataRecord;

public class LabelFormField extends FormField {

    private DataRecord formField;

    public LabelFormField(Fragment fragment, DataRecord formField, Bundle savedstate) {
        super(fragment, formField, savedstate);
        this.formField = formField;
        initView();
    }

    @Override
    public String getJSONString() {
        return null;
    }

    @Override
    public void showValidation() {

    }

    @Override
    public boolean isValid() {
        return true;
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_label, this);
        TextView label = (TextView) findViewById(R.id.label);
        label.setText(formField.getOrDefault("label", ""));
        // "subtitle" gives 18sp and "title" gives 20sp; any other or missing value keeps the
        // layout's own size.
        if (formField.getOrDefault("fontsize", "").equals("subtitle")) {
            label.setTextSize(18);
        } else if (formField.getOrDefault("fontsize", "").equals("title")) {
            label.setTextSize(20);
        }
    }
}
