package app.form;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.DataRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Boolean field whose checkbox view also serves as the label; it serializes "1" when checked and
 * "0" otherwise, and isValid() is true when checked or not required.
 */
public class CheckBoxField extends FormField
{	private DataRecord fieldData;	private CheckBox checkBox;	public CheckBoxField(Fragment ctx, DataRecord formField, Bundle attendee)	{		super(ctx, formField, attendee);		fieldData = formField;		initView();	}	@Override	public String getJSONString()	{		JSONObject o = new JSONObject();		try		{			o.put("formfieldid", fieldData.getString("id"));			o.put("value", checkBox.isChecked() ? "1" : "0");		}		catch(JSONException e)		{			e.printStackTrace();		}		return o.toString();	}	@Override	public void showValidation()	{		if (fieldData.getString("required","").equals("yes") && !isValid()) {			findViewById(R.id.label).setBackgroundColor(errorColor);		}		else {			findViewById(R.id.label).setBackgroundColor(0);		}	}	public void initView()	{		LayoutInflater.from(getContext()).inflate(R.layout.form_checkboxes, this);		checkBox = findViewById(R.id.label);		checkBox.setText(fieldData.getString("label", ""));	}	@Override	public boolean isValid()	{		return checkBox.isChecked() || !fieldData.getString("required","").equals("yes");	}}
