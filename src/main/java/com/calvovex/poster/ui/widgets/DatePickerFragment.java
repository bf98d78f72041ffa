/*
 * Opens a date dialog and, once a date is set, formats it and calls the host activity. That
 * activity must implement DatePickerDialogListener or the cast throws ClassCastException.
 */
package com.calvovex.poster.ui.widgets;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a date and hands it, as yyyy-MM-dd, to the activity's DatePickerDialogListener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface DatePickerDialogListener {
        void onDialogPositiveClick(String birthday);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        // The dialog opens twenty years before today, on today's month and day.
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR) - 20,
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * month arrives zero-based, hence month + 1, so 1995, 4, 9 becomes 1995-05-09; the fixed
     * locale keeps the digits Latin whatever the device's language.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        ((DatePickerDialogListener) getActivity()).onDialogPositiveClick(
                String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, day));
    }
}
