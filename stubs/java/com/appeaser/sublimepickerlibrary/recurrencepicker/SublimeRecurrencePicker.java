/*
 * Plain stand-in for SublimePicker (com.appeaser.sublimepickerlibrary), not the real library.
 * No package registry serves it (it was on jcenter only, built on the android.support
 * libraries). This stand-in keeps only the members LeaveApplication and SublimePickerFragment
 * use: a date-range picker with OK and Cancel.
 */
package com.appeaser.sublimepickerlibrary.recurrencepicker;

/**
 * Only the option type is kept; the stand-in has no recurrence picker, so every choice is
 * DOES_NOT_REPEAT.
 */
public class SublimeRecurrencePicker
{
    private SublimeRecurrencePicker()
    {
    }

    public enum RecurrenceOption
    {
        DOES_NOT_REPEAT
    }
}
