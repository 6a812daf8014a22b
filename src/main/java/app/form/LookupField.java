/*
 * Read-only text field filled from contacts: the bundle's "query" entry is passed to
 * Database.findContacts(). If exactly one contact matches when the view is built, its name is
 * filled in at once. Tapping the field lists every match in a dialog, and picking one copies that
 * name into the box. The box text is what getJSONString() sends and what isValid() checks when the
 * field is required.
 */
package app.form;

import android.app.AlertDialog;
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
import database.Database;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LookupField extends FormField implements View.OnClickListener
{
	private DataRecord fieldData;
	private Bundle bundle;
	private EditText editText;
	/**
	 * The open picker; onClick() assigns it before the dialog is shown, so the item listener can
	 * use it to close the dialog after a pick.
	 */
	private AlertDialog dialog;
	
	public LookupField(Fragment ctx, DataRecord formField, Bundle attendee)
	{
		super(ctx, formField, attendee);
		fieldData = formField;
		bundle = attendee;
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
	public void showValidation()
	{
		if (fieldData.getString("required","").equals("yes") && !isValid()) {
			findViewById(R.id.parent).setBackgroundColor(errorColor);
		}
		else {
			findViewById(R.id.parent).setBackgroundColor(0);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// The search runs again on each tap, so the list reflects the contacts stored at that
		// moment.
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getContext(), R.layout.select_dialog_singlechoice);
		
		List<DataRecord> contacts = Database.findContacts(bundle.getString("query"));
		for (DataRecord contact: contacts) {
			adapter.add(contact.getString("name"));
		}
		ListView listView = new ListView(getContext());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editText.setText(adapter.getItem(position));
				dialog.dismiss();
			}
		});
		// With one match the box is filled even before a pick, as in initView().
		if (contacts.size() == 1) editText.setText(contacts.get(0).getString("name"));
		dialog = new AlertDialog.Builder(getContext()).setView(listView).create();
		dialog.show();
	}
	
	@Override
	public boolean isValid()
	{
		String requiredFlag = fieldData.getString("required","");
		if(requiredFlag.equals("yes"))
		{
			return editText.getText().length() != 0;
		}
		return true;
	}
	
	public void initView()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);
		
		TextView label = findViewById(R.id.label);
		label.setText(fieldData.getString("label", ""));
		
		editText = findViewById(R.id.edittext);
		// Not focusable, so text can't be typed and a tap runs onClick() instead.
		editText.setFocusable(false);
		editText.setOnClickListener(this);
		
		List<DataRecord> contacts = Database.findContacts(bundle.getString("query"));
		if (contacts.size() == 1) editText.setText(contacts.get(0).getString("name"));
	}
}
