/*
 * Plain stand-in for SublimePicker (com.appeaser.sublimepickerlibrary), not the real library.
 * No package registry serves it (it was on jcenter only, built on the android.support
 * libraries). This stand-in keeps only the members LeaveApplication and SublimePickerFragment
 * use: a date-range picker with OK and Cancel.
 */
package com.appeaser.sublimepickerlibrary.helpers;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

public abstract class SublimeListenerAdapter
{
    public abstract void onCancelled();

    public abstract void onDateTimeRecurrenceSet(SublimePicker sublimeMaterialPicker, SelectedDate selectedDate, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule);
}
