/*
 * Plain stand-in for SublimePicker (com.appeaser.sublimepickerlibrary), not the real library.
 * No package registry serves it (it was on jcenter only, built on the android.support
 * libraries). This stand-in keeps only the members LeaveApplication and SublimePickerFragment
 * use: a date-range picker with OK and Cancel.
 */
package com.appeaser.sublimepickerlibrary.datepicker;

import java.util.Calendar;

/**
 * A picked date or date range; the start is the earlier of the two dates, as in the real class.
 */
public class SelectedDate
{
    private final Calendar oFirstDate;
    private final Calendar oSecondDate;

    public SelectedDate(Calendar startDate, Calendar endDate)
    {
        this.oFirstDate = startDate;
        this.oSecondDate = endDate;
    }

    public Calendar getStartDate()
    {
        return this.oFirstDate.compareTo(this.oSecondDate) <= 0 ? this.oFirstDate : this.oSecondDate;
    }

    public Calendar getEndDate()
    {
        return this.oFirstDate.compareTo(this.oSecondDate) <= 0 ? this.oSecondDate : this.oFirstDate;
    }
}
