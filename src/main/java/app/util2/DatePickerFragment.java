/*
 * Shows a themed DatePickerDialog whose starting day comes from the fragment arguments and whose
 * picks go to a listener the caller sets. onCreateDialog reads both from fields. Callers must
 * therefore supply a bundle with "year", "month" and "day" and register the listener before the
 * dialog is created.
 */
package app.util2;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.wellatec.jdtelelinkmobile.R;

/**
 * Date picker dialog limited to dates from the last 90 days up to today.
 */
public class DatePickerFragment extends DialogFragment {

    public DatePickerDialog.OnDateSetListener dateSetListener;
    public int year;
    public int month;
    public int day;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create a new instance of DatePickerDialog and return it
        //TODO: check if parent activity is set or not
        int themeId = R.style.DatePickerDialogTheme;

        // month is passed straight to DatePickerDialog, which counts months from 0, so the
        // bundle's month must be 0-based as well.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), themeId, dateSetListener, year, month, day);

        // set max range limit to today
        DatePicker datePicker = dialog.getDatePicker();
        // The lower bound below comes from getNDaysAgoUnixTime, which returns seconds, hence the
        // multiplication by 1000 into the milliseconds setMinDate expects. It keeps the current
        // time of day, 90 days back.
        datePicker.setMaxDate(System.currentTimeMillis());
        //set min limit to current older 90 day date
        //TODO: verify unixtime to milliseconds conversion
        datePicker.setMinDate(DateUtils.getNDaysAgoUnixTime(90) * 1000);
        return dialog;
    }

    public void setOnDateSetListener (DatePickerDialog.OnDateSetListener dateSetListener) {
        this.dateSetListener = dateSetListener;
    }

    // reads the initial date from the arguments
    @Override
    public void setArguments(Bundle bundle){
        // A null bundle throws NullPointerException at the first getInt, and missing keys read as
        // 0.
        super.setArguments(bundle);
        this.year = bundle.getInt("year");
        this.month = bundle.getInt("month");
        this.day = bundle.getInt("day");
    }
}
