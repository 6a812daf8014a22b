/*
 * Finishes picking a start or end time: it writes the chosen hour and minute into the fragment's
 * matching calendar and shows the result, with the event's date suffix, in the matching label.
 */
package app.meeting;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.aventri.hfsresearch8285.R;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.EventUtils;

import java.util.Calendar;

class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final DateSetListener dateSetListener;

    TimeSetListener(DateSetListener dateSetListener) {
        this.dateSetListener = dateSetListener;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        Calendar calendar = null;
        // The view id comes from the DateSetListener that opened this picker, so the time lands on
        // the same calendar as the chosen date.
        if (dateSetListener.viewId == R.id.start) calendar = dateSetListener.fragment.startCalendar;
        if (dateSetListener.viewId == R.id.end) calendar = dateSetListener.fragment.endCalendar;
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed, so the sent time always ends in ":00" and the start
        // and end check in submitRequest compares whole minutes.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if (dateSetListener.viewId == R.id.start) dateSetListener.fragment.startCalendar = calendar;
        if (dateSetListener.viewId == R.id.end) dateSetListener.fragment.endCalendar = calendar;
        // The label is only updated at this point, so it shows the chosen date and time together.
        if (dateSetListener.viewId == R.id.start) {
            dateSetListener.fragment.startTimeView.setText(StringUtils.concat(
                DateFormatter.formatDateTime(dateSetListener.fragment.getActivity(), calendar.getTime()),
                EventUtils.dateSuffix(dateSetListener.fragment.eventId)
            ));
        }
        if (dateSetListener.viewId == R.id.end) {
            dateSetListener.fragment.endTimeView.setText(StringUtils.concat(
                DateFormatter.formatDateTime(dateSetListener.fragment.getActivity(), calendar.getTime()),
                EventUtils.dateSuffix(dateSetListener.fragment.eventId)
            ));
        }
    }
}
