/*
 * Builds no view and takes no input, so showValidation() does nothing and isValid() is true.
 * getJSONString() always sends the field id, and adds the bundle's "barcode" entry as the value
 * only when the record's default is "%LEAD_CODE%".
 */
package app.form;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When that placeholder is set but the bundle holds no barcode, JSONObject.put with a null value
 * leaves the "value" key out.
 */
public class BarcodeField extends FormField
{	private DataRecord fieldData;	private Bundle bundle;	public BarcodeField(Fragment ctx, DataRecord formField, Bundle attendee)	{		super(ctx, formField, attendee);		fieldData = formField;		bundle = attendee;	}	@Override	public String getJSONString()	{		JSONObject o = new JSONObject();		try		{			o.put("formfieldid", fieldData.getString("id"));			if (fieldData.getString("defaultvalue","").equals("%LEAD_CODE%")) {				o.put("value", bundle.get("barcode"));			}		}		catch(JSONException e)		{			e.printStackTrace();		}		return o.toString();	}	@Override	public void showValidation() {	}	@Override	public boolean isValid()	{		return true;	}}
