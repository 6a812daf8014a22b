/*
 * Display-only form element that shows an image loaded through ImageLoader from the record's
 * "label" value; it collects no input.
 */
package app.form;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.DataRecord;

public class PictureField extends FormField
{
	private DataRecord fieldData;
	
	public PictureField(Fragment ctx, DataRecord formField, Bundle attendee)
	{
		super(ctx, formField, attendee);
		fieldData = formField;
		initView();
	}

	@Override
	public String getJSONString()
	{
		// Returns null rather than JSON, so callers collecting values get null for this field.
		return null;
	}

	/**
	 * Nothing to highlight, as the field has no input.
	 */
	@Override
	public void showValidation() {
		
	}

	public void initView()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.form_picture_input, this);

		View label = findViewById(R.id.label);
		// The label is hidden; the "label" value is the image address handed to ImageLoader.
		label.setVisibility(GONE);
		ImageView imageView = findViewById(R.id.picture);
		ImageLoader.load(imageView, fieldData.getString("label", false));
	}

	@Override
	public boolean isValid() {
		// Always valid, since nothing is entered.
		return true;
	}
}
