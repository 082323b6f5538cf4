/*
 * Plain stand-in for SublimePicker (com.appeaser.sublimepickerlibrary), not the real library.
 * No package registry serves it (it was on jcenter only, built on the android.support
 * libraries). This stand-in keeps only the members LeaveApplication and SublimePickerFragment
 * use: a date-range picker with OK and Cancel.
 */
package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;

import java.util.Calendar;

/**
 * The picker's settings, carried to SublimePickerFragment in its arguments. Only the date
 * picker exists here.
 */
public class SublimeOptions implements Parcelable
{
    public enum Picker
    {
        DATE_PICKER
    }

    public static final int ACTIVATE_DATE_PICKER = 0x01;

    private Picker oPickerToShow = Picker.DATE_PICKER;
    private int iDisplayOptions = ACTIVATE_DATE_PICKER;
    private boolean bCanPickDateRange = false;
    private long lMinDate = Long.MIN_VALUE;
    private long lMaxDate = Long.MIN_VALUE;
    private Calendar oStartDate;
    private Calendar oEndDate;

    public SublimeOptions()
    {
    }

    private SublimeOptions(Parcel in)
    {
        this.oPickerToShow = Picker.values()[in.readInt()];
        this.iDisplayOptions = in.readInt();
        this.bCanPickDateRange = in.readInt() != 0;
        this.lMinDate = in.readLong();
        this.lMaxDate = in.readLong();
        if(in.readInt() != 0)
        {
            this.oStartDate = Calendar.getInstance();
            this.oStartDate.setTimeInMillis(in.readLong());
            this.oEndDate = Calendar.getInstance();
            this.oEndDate.setTimeInMillis(in.readLong());
        }
    }

    public SublimeOptions setPickerToShow(Picker picker)
    {
        this.oPickerToShow = picker;
        return this;
    }

    public SublimeOptions setDisplayOptions(int displayOptions)
    {
        this.iDisplayOptions = displayOptions;
        return this;
    }

    public SublimeOptions setCanPickDateRange(boolean canPickDateRange)
    {
        this.bCanPickDateRange = canPickDateRange;
        return this;
    }

    /**
     * The first and last dates that can be picked, in milliseconds.
     */
    public SublimeOptions setDateRange(long minDate, long maxDate)
    {
        this.lMinDate = minDate;
        this.lMaxDate = maxDate;
        return this;
    }

    /**
     * The range the picker starts with.
     */
    public SublimeOptions setDateParams(Calendar startCal, Calendar endCal)
    {
        this.oStartDate = startCal;
        this.oEndDate = endCal;
        return this;
    }

    public boolean canPickDateRange()
    {
        return this.bCanPickDateRange;
    }

    /**
     * { min, max }; Long.MIN_VALUE where no limit was set.
     */
    public long[] getDateRange()
    {
        return new long[] { this.lMinDate, this.lMaxDate };
    }

    /**
     * The range set with setDateParams, or null when none was set.
     */
    public SelectedDate getDateParams()
    {
        if(this.oStartDate == null || this.oEndDate == null)
        {
            return null;
        }
        return new SelectedDate(this.oStartDate, this.oEndDate);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.oPickerToShow.ordinal());
        dest.writeInt(this.iDisplayOptions);
        dest.writeInt(this.bCanPickDateRange ? 1 : 0);
        dest.writeLong(this.lMinDate);
        dest.writeLong(this.lMaxDate);
        if(this.oStartDate == null || this.oEndDate == null)
        {
            dest.writeInt(0);
        }
        else
        {
            dest.writeInt(1);
            dest.writeLong(this.oStartDate.getTimeInMillis());
            dest.writeLong(this.oEndDate.getTimeInMillis());
        }
    }

    public static final Parcelable.Creator<SublimeOptions> CREATOR = new Parcelable.Creator<SublimeOptions>()
    {
        @Override
        public SublimeOptions createFromParcel(Parcel in)
        {
            return new SublimeOptions(in);
        }

        @Override
        public SublimeOptions[] newArray(int size)
        {
            return new SublimeOptions[size];
        }
    };
}
