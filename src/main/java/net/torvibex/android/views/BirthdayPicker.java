/*
 * Shows a date picker for a birth date, limited to dates 99 to 18 years before now, and passes the
 * chosen date to the listener given through setOnDateSetListener.
 */
package net.torvibex.android.views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class BirthdayPicker extends DialogFragment {

    private DatePickerDialog.OnDateSetListener dateSetListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        Calendar calendar = Calendar.getInstance();
        int c_year = calendar.get(Calendar.YEAR);
        int c_month = calendar.get(Calendar.MONTH);
        int c_day = calendar.get(Calendar.DAY_OF_MONTH);

        Calendar minDate = Calendar.getInstance();
        // Only the year is shifted, so both limits keep today's month, day and time of day; in
        // year Y the allowed range runs from Y-99 to Y-18.
        minDate.set(Calendar.YEAR, c_year - 99);
        Calendar maxDate = Calendar.getInstance();
        maxDate.set(Calendar.YEAR, c_year - 18);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, c_year, c_month, c_day);

        datePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        datePickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());

        return datePickerDialog;
    }

    /**
     * A null listener is ignored and the earlier one is kept; set it before the dialog is created,
     * because onCreateDialog reads the field at that point.
     */
    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        if (listener != null) {
            dateSetListener = listener;
        }
    }
}
