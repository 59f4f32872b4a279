/*
 * Click listener for a scheduling bottom sheet that forwards its date pickers, calendar, dates,
 * checks, values and delegate, together with the clicked view, to AlertsCreator.onScheduleClick.
 * The constructor stores everything without copying, so the pickers, the Calendar and the arrays
 * are the same live objects the caller passed in, and their state at click time is what the
 * handler reads.
 */
package org.telegram.ui.Components;

import android.view.View;

import java.util.Calendar;

import org.telegram.ui.ActionBar.BottomSheet;

public final class AlertsCreatorScheduleClickListener implements View.OnClickListener {
    public final boolean[] checks;
    public final String title;
    public final long initialDate;
    public final long minDate;
    public final NumberPicker dayPicker;
    public final NumberPicker hourPicker;
    public final NumberPicker minutePicker;
    /**
     * Calendar is mutable; any change made to it by the handler or elsewhere is shared with every
     * holder of this instance.
     */
    public final Calendar calendar;
    public final AlertsCreator.ScheduleDatePickerDelegate datePickerDelegate;
    /**
     * Elements may change after construction; the handler gets the current ones.
     */
    public final int[] values;
    public final BottomSheet.Builder builder;

    public AlertsCreatorScheduleClickListener(boolean[] checks, String title, long initialDate, long minDate, NumberPicker dayPicker, NumberPicker hourPicker, NumberPicker minutePicker, Calendar calendar, AlertsCreator.ScheduleDatePickerDelegate datePickerDelegate, int[] values, BottomSheet.Builder builder) {
        this.checks = checks;
        this.title = title;
        this.initialDate = initialDate;
        this.minDate = minDate;
        this.dayPicker = dayPicker;
        this.hourPicker = hourPicker;
        this.minutePicker = minutePicker;
        this.calendar = calendar;
        this.datePickerDelegate = datePickerDelegate;
        this.values = values;
        this.builder = builder;
    }

    @Override
    public final void onClick(View view) {
        AlertsCreator.onScheduleClick(this.checks, this.title, this.initialDate, this.minDate, this.dayPicker, this.hourPicker, this.minutePicker, this.calendar, this.datePickerDelegate, this.values, this.builder, view);
    }
}
