/*
 * Email input for a dynamic form: it inflates a label and text box, fills in any default value,
 * checks the text against an address pattern, and serializes the field id with the typed text as
 * JSON. showValidation() reuses isValid() to tint or clear the parent background.
 */
package app.form;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.DataRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailField extends FormField
{
	private DataRecord fieldData;
	private EditText editText;
	
	public EmailField(Fragment ctx, DataRecord formField, Bundle attendee)
	{
		super(ctx, formField, attendee);
		fieldData = formField;
		initView();
	}

	@Override
	public String getJSONString()
	{
		JSONObject o = new JSONObject();
		try
		{
			o.put("formfieldid", fieldData.getString("id"));
			o.put("value", editText.getText().toString());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return o.toString();
	}

	@Override
	public void showValidation() {
		// Only required fields are tinted; for an optional field the colour is cleared even when
		// isValid() is false.
		if (fieldData.getString("required","").equals("yes") && !isValid()) {
			findViewById(R.id.parent).setBackgroundColor(errorColor);
		}
		else {
			findViewById(R.id.parent).setBackgroundColor(0);
		}
	}

	public void initView()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.form_emailinput, this);

		TextView label = findViewById(R.id.label);
		label.setText(fieldData.getString("label", ""));
		
		editText = findViewById(R.id.edittext);
		if(fieldData.has("defaultvalue")) editText.setText(fieldData.getString("defaultvalue"));
	}
	
	@Override
	public boolean isValid()
	{
		boolean validEmail = editText.getText().toString().matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,63}");
		// An empty value fails the pattern; it is still valid for an optional email left blank.
		if (!validEmail) {
			return editText.getText().length() == 0 && !fieldData.getString("required","").equals("yes");
		}
		else if (fieldData.getString("required","").equals("yes")) {
			return editText.getText().length() != 0;
		}
		else {
			return true;
		}
	}
}
