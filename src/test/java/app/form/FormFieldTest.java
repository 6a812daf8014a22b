/*
 * Builds fields through FormField.create, using a fragment from a running screen as the host. For
 * each type id it checks which class comes back, whether isValid passes, the value inside
 * getJSONString and, for option fields, the next page id. Field rows are plain DataRecord maps.
 * Options are written to the database before the field that lists them is created.
 */
package app.form;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.DataRecord;
import com.melvovio.app.utils.EventAccess;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import app.AppTest;
import database.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The older field factory: a field for each type id, its checks, its JSON value and its branching. */
public class FormFieldTest extends AppTest {
    private static Fragment host() {
        // The success screen is opened by class name just to supply a fragment in contentbox1 that
        // fields can be built against.
        Activity activity = screen("app.form2.FormSuccessFragment");
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    /**
     * The label is "Label " plus the id, and required is the text "yes" or "no", as the tests pass
     * it.
     */
    private static DataRecord field(String id, String type, String required) {
        Map<String, String> values = new HashMap<>();
        values.put("id", id);
        values.put("formfieldtypeid", type);
        values.put("label", "Label " + id);
        values.put("required", required);
        return new DataRecord(values);
    }

    /**
     * replace keeps one row per option id; the next screen id is what getNextPageId later returns
     * when this option is chosen.
     */
    private static void option(String id, String fieldId, String value, String next) throws Exception {
        Database.replace("formfieldoptions", EventAccess.values(new JSONObject().put("id", id).put("formfieldid", fieldId).put("value", value)
                .put("formflow_nextscreenid", next)));
    }

    @Test
    public void eachTypeIdGivesItsFieldAndItsJsonValue() throws Exception {
        Fragment host = host();
        FormField text = FormField.create(host, field("t1", "1", "yes"), new Bundle());
        assertTrue(text instanceof TextField);
        assertFalse(text.isValid());
        ((EditText) text.findViewById(R.id.edittext)).setText("Ana");
        assertTrue(text.isValid());
        assertEquals("Ana", new JSONObject(text.getJSONString()).getString("value"));

        // Type 4 is a checkbox: unticked it passes only when not required, and ticked it
        // serializes as "1".
        assertTrue(FormField.create(host, field("c0", "4", "no"), new Bundle()).isValid());
        FormField box = FormField.create(host, field("c1", "4", "yes"), new Bundle());
        assertFalse(box.isValid());
        ((CheckBox) box.findViewById(R.id.label)).setChecked(true);
        assertEquals("1", new JSONObject(box.getJSONString()).getString("value"));

        // A type id the factory does not map gives null rather than a field.
        assertNull(FormField.create(host, field("x1", "11", "no"), new Bundle()));
    }

    @Test
    public void emailsAreCheckedAndARadioOptionNamesTheNextPage() throws Exception {
        Fragment host = host();
        assertTrue(FormField.create(host, field("e0", "8", "no"), new Bundle()).isValid());
        // An empty e-mail fails only when the field is required; a value with nothing after the @
        // fails either way.
        assertFalse(FormField.create(host, field("e2", "8", "yes"), new Bundle()).isValid());
        FormField email = FormField.create(host, field("e1", "8", "no"), new Bundle());
        ((EditText) email.findViewById(R.id.edittext)).setText("ana@");
        assertFalse(email.isValid());
        ((EditText) email.findViewById(R.id.edittext)).setText("ana@example.org");
        assertTrue(email.isValid());

        option("o1", "r1", "Yes", "s2");
        option("o2", "r1", "No", "0");
        FormField radio = FormField.create(host, field("r1", "3", "yes"), new Bundle());
        assertFalse(radio.isValid());
        // The required radio field is invalid with nothing chosen, yet it can still be skipped.
        assertTrue(radio.isSkippable());
        RadioGroup group = radio.findViewById(R.id.group);
        ((RadioButton) group.getChildAt(0)).setChecked(true);
        ((RadioButton) group.getChildAt(1)).setChecked(true);
        // The group keeps one button checked: ticking No unticks Yes, and the value and next page
        // follow the latest choice, "0" here and then "s2".
        assertFalse(((RadioButton) group.getChildAt(0)).isChecked());
        assertEquals("No", new JSONObject(radio.getJSONString()).getString("value"));
        assertEquals("0", radio.getNextPageId());
        ((RadioButton) group.getChildAt(0)).setChecked(true);
        assertEquals("s2", radio.getNextPageId());

        option("o3", "l1", "Only", "s3");
        FormField list = FormField.create(host, field("l1", "6", "yes"), new Bundle());
        // With a single option stored, one click on the field is enough to set both its value and
        // its next page.
        list.findViewById(R.id.edittext).performClick();
        assertEquals("Only", new JSONObject(list.getJSONString()).getString("value"));
        assertEquals("s3", list.getNextPageId());
    }
}
