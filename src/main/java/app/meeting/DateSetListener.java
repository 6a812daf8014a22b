/*
 * Handles the date chosen for the start or end time: it writes the year, month and day into the
 * fragment's matching calendar, then opens a time picker so that the hour and minute are chosen
 * next.
 */
package app.meeting;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.views.AlertDialogs;

import java.util.Calendar;

class DateSetListener implements DatePickerDialog.OnDateSetListener {
    /**
     * Either R.id.start or R.id.end, and it picks which of the fragment's calendars is changed.
     */
    final int viewId;
    final AddMeetingFragment fragment;

    DateSetListener(AddMeetingFragment fragment, int viewId) {
        this.fragment = fragment;
        this.viewId = viewId;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        Calendar calendar = null;
        if (viewId == R.id.start) {
            calendar = fragment.startCalendar;
        }
        if (viewId == R.id.end) {
            calendar = fragment.endCalendar;
        }
        // The month comes from DatePicker counting from zero, as Calendar.MONTH does, so it is
        // stored as it is; the time of day is left as it was.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        if (viewId == R.id.start) {
            fragment.startCalendar = calendar;
        }
        if (viewId == R.id.end) {
            fragment.endCalendar = calendar;
        }

        // The time picker starts at the calendar's current hour and minute, and its listener
        // reuses this object's view id and fragment.
        AlertDialogs.showTimePicker(
            fragment.getContext(),
            new TimeSetListener(DateSetListener.this),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE));
    }
}
