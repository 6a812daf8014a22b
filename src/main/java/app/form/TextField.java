/*
 * Single-line text input for a dynamic form: it inflates the text layout with its label, fills in
 * any default value, and serializes the field id with the current text as JSON. isValid() requires
 * non-empty text only for a required field, and showValidation() uses it to tint or clear the
 * parent.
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

public class TextField extends FormField
{
	private DataRecord fieldData;
	private EditText editText;
	
	public TextField(Fragment ctx, DataRecord formField, Bundle attendee)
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
		// Calling this again after the user edits clears an earlier red tint once the field is
		// valid.
		if (fieldData.getString("required","").equals("yes") && !isValid()) {
			findViewById(R.id.parent).setBackgroundColor(errorColor);
		}
		else {
			findViewById(R.id.parent).setBackgroundColor(0);
		}
	}

	public void initView()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);

		TextView label = findViewById(R.id.label);
		label.setText(fieldData.getString("label", ""));
		
		editText = findViewById(R.id.edittext);
		if(fieldData.has("defaultvalue")) editText.setText(fieldData.getString("defaultvalue"));
	}
	
	@Override
	public boolean isValid()
	{
		// Any value other than exactly "yes", including a missing flag, makes the field optional.
		String requiredFlag = fieldData.getString("required","");
		if(requiredFlag.equals("yes"))
		{
			return editText.getText().length() != 0;
		}
		return true;
	}
}
