/*
 * Base view for one field of a dynamic form: create() reads the record's numeric type and builds
 * the matching subclass, which inflates its own layout. Callers then use isValid(),
 * showValidation() and getJSONString() on each field, and the next-page, skipping and saving hooks
 * have plain defaults here.
 */
package app.form;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRecord;

public abstract class FormField extends FrameLayout
{
	/**
	 * Red tint that subclasses set as a background in showValidation(), where 0 is used to clear
	 * it.
	 */
	protected int errorColor = Color.parseColor("#b31b1b");
	
	public FormField(Fragment ctx, DataRecord formField, Bundle attendee)
	{
		
		// The view context comes from the fragment through getActivity(); the record and bundle are left for
		// subclasses to keep.
		super(ctx.getActivity());
	}
	public String getNextPageId() {
		return "0";
	}
	
	public abstract boolean isValid();
	
	public abstract String getJSONString();
	
	public abstract void showValidation();
	
	public boolean isSkippable() {
		return false;
	}
	
	public void onSaved() {}
	
	public static FormField create(Fragment ctx, DataRecord field, Bundle attendee)
	{
		// A missing type defaults to -1, which matches no case, so create() returns null; a
		// non-numeric value throws NumberFormatException.
		return createByType(Integer.parseInt(field.getString("formfieldtypeid", "-1")), ctx, field, attendee);
	}
	
	private static FormField createByType(int type, Fragment ctx, DataRecord field, Bundle attendee)
	{
		if(type == 1) return new TextField(ctx, field, attendee);
		if(type == 2) return new PasswordField(ctx, field, attendee);
		if(type == 3) return new RadioFormField(ctx, field, attendee);
		if(type == 4) return new CheckBoxField(ctx, field, attendee);
		if(type == 5) return new MultiLineFormField(ctx, field, attendee);
		if(type == 6) return new ListFormField(ctx, field, attendee);
		if(type == 7) return new TelephoneField(ctx, field, attendee);
		if(type == 8) return new EmailField(ctx, field, attendee);
		if(type == 9) return new DateFormField(ctx, field, attendee);
		if(type == 10) return new LabelFormField(ctx, field, attendee);
		if(type == 12) return new TimeFormField(ctx, field, attendee);
		if(type == 13) return new TextFormField(ctx, field, attendee);
		if(type == 16) return new BarcodeField(ctx, field, attendee);
		if(type == 17) return new LookupField(ctx, field, attendee);
		if(type == 20) return new PictureField(ctx, field, attendee);
		// Unlisted codes, such as 11, 14 or 15, give null, so callers get no view for those
		// records.
		return null;
	}
	
}
