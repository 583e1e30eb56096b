/*
 * Stand-in for the SlyCalendarView date dialog, which no registry serves here: a dialog with a
 * date picker and a time picker (single mode) or two date pickers, from and to (range mode). OK
 * hands the choice to the callback and closes the dialog; Cancel tells the callback so.
 */
package ru.slybeaver.slycalendarview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * This stub builds the dialog from platform DatePicker and TimePicker widgets inside an
 * AlertDialog, where the SlyCalendarView library draws its own month calendar view.
 */
public class SlyCalendarDialog extends DialogFragment {

    public interface Callback {
        void onCancelled();

        void onDataSelected(Calendar firstDate, Calendar secondDate, int hours, int minutes);
    }

    private boolean single;
    private boolean firstMonday;
    private Date startDate;
    private Callback callback;
    private Integer headerColor;
    private DatePicker firstPicker;
    private DatePicker secondPicker;
    private TimePicker timePicker;

    public SlyCalendarDialog setSingle(boolean single) {
        this.single = single;
        return this;
    }

    public SlyCalendarDialog setFirstMonday(boolean firstMonday) {
        this.firstMonday = firstMonday;
        return this;
    }

    public SlyCalendarDialog setStartDate(Date startDate) {
        this.startDate = startDate;
        return this;
    }

    public SlyCalendarDialog setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public SlyCalendarDialog setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
        return this;
    }

    private DatePicker picker(Calendar date) {
        DatePicker picker = new DatePicker(requireContext());
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        if (firstMonday) {
            picker.setFirstDayOfWeek(Calendar.MONDAY);
        }
        return picker;
    }

    private static Calendar dateOf(DatePicker picker) {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return date;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar start = Calendar.getInstance();
        if (startDate != null) {
            start.setTime(startDate);
        }
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        TextView header = new TextView(requireContext());
        header.setPadding(32, 32, 32, 32);
        header.setTextColor(0xFFFFFFFF);
        header.setBackgroundColor(headerColor != null ? headerColor : 0xFF1565C0);
        content.addView(header);
        firstPicker = picker(start);
        content.addView(firstPicker);
        if (single) {
            timePicker = new TimePicker(requireContext());
            timePicker.setIs24HourView(true);
            timePicker.setHour(start.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(start.get(Calendar.MINUTE));
            content.addView(timePicker);
        } else {
            secondPicker = picker(start);
            content.addView(secondPicker);
        }
        header.setText(single ? "Date and time" : "From – to");
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(content);
        return new AlertDialog.Builder(requireContext())
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (callback == null) {
                        return;
                    }
                    if (single) {
                        callback.onDataSelected(dateOf(firstPicker), null, timePicker.getHour(), timePicker.getMinute());
                    } else {
                        callback.onDataSelected(dateOf(firstPicker), dateOf(secondPicker), 0, 0);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) {
            callback.onCancelled();
        }
    }

    /** The pickers, for the person (or a test) choosing: the first date, the second or null, the time or null. */
    public DatePicker getFirstPicker() {
        return firstPicker;
    }

    /**
     * These three picker getters exist only in this stub, for tests, and the library has none;
     * each stays null until onCreateDialog has run.
     */
    public DatePicker getSecondPicker() {
        return secondPicker;
    }

    public TimePicker getTimePicker() {
        return timePicker;
    }
}
