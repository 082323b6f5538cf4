/*
 * Plain stand-in for SublimePicker (com.appeaser.sublimepickerlibrary), not the real library.
 * No package registry serves it (it was on jcenter only, built on the android.support
 * libraries). This stand-in keeps only the members LeaveApplication and SublimePickerFragment
 * use: a date-range picker with OK and Cancel.
 */
package com.appeaser.sublimepickerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.util.Calendar;

/**
 * Two date pickers, "From" and "To", limited to the options' date range (the "To" picker never
 * goes before "From"; it is hidden when no range may be picked), with Cancel and OK buttons.
 * OK hands the range to the listener with hour and minute -1 (no time picker) and
 * DOES_NOT_REPEAT; Cancel calls onCancelled.
 */
public class SublimePicker extends FrameLayout
{
    private DatePicker oStartPicker;
    private DatePicker oEndPicker;

    public SublimePicker(Context context)
    {
        super(context);
    }

    public SublimePicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void initializePicker(SublimeOptions options, final SublimeListenerAdapter listener)
    {
        removeAllViews();
        final Context objContext = getContext();
        final boolean bRange = options.canPickDateRange();

        LinearLayout llContents = new LinearLayout(objContext);
        llContents.setOrientation(LinearLayout.VERTICAL);
        int iPadding = Math.round(16 * getResources().getDisplayMetrics().density);
        llContents.setPadding(iPadding, iPadding, iPadding, iPadding);

        this.oStartPicker = new DatePicker(objContext);
        this.oEndPicker = new DatePicker(objContext);

        // Limits first, so that the starting dates below are kept inside them.
        long[] lRange = options.getDateRange();
        if(lRange[0] != Long.MIN_VALUE)
        {
            this.oStartPicker.setMinDate(lRange[0]);
            this.oEndPicker.setMinDate(lRange[0]);
        }
        if(lRange[1] != Long.MIN_VALUE)
        {
            this.oStartPicker.setMaxDate(lRange[1]);
            this.oEndPicker.setMaxDate(lRange[1]);
        }

        Calendar objStart = Calendar.getInstance();
        Calendar objEnd = Calendar.getInstance();
        SelectedDate objSelected = options.getDateParams();
        if(objSelected != null)
        {
            objStart = objSelected.getStartDate();
            objEnd = objSelected.getEndDate();
        }
        // The pickers don't move a date set with updateDate into their limits, so it is done here.
        objStart = limit(objStart, lRange);
        objEnd = limit(objEnd, lRange);
        this.oStartPicker.updateDate(objStart.get(Calendar.YEAR), objStart.get(Calendar.MONTH), objStart.get(Calendar.DAY_OF_MONTH));
        this.oEndPicker.updateDate(objEnd.get(Calendar.YEAR), objEnd.get(Calendar.MONTH), objEnd.get(Calendar.DAY_OF_MONTH));
        limitEndPicker();

        this.oStartPicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener()
        {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                limitEndPicker();
            }
        });

        TextView tvFrom = new TextView(objContext);
        tvFrom.setText(bRange ? "From" : "Date");
        llContents.addView(tvFrom);
        llContents.addView(this.oStartPicker);

        TextView tvTo = new TextView(objContext);
        tvTo.setText("To");
        llContents.addView(tvTo);
        llContents.addView(this.oEndPicker);
        if(!bRange)
        {
            tvTo.setVisibility(View.GONE);
            this.oEndPicker.setVisibility(View.GONE);
        }

        LinearLayout llButtons = new LinearLayout(objContext);
        llButtons.setOrientation(LinearLayout.HORIZONTAL);
        Button btnCancel = new Button(objContext);
        btnCancel.setText(android.R.string.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onCancelled();
            }
        });
        Button btnOk = new Button(objContext);
        btnOk.setText(android.R.string.ok);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Calendar objFrom = toCalendar(oStartPicker);
                Calendar objTo = bRange ? toCalendar(oEndPicker) : toCalendar(oStartPicker);
                listener.onDateTimeRecurrenceSet(SublimePicker.this, new SelectedDate(objFrom, objTo), -1, -1, SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
            }
        });
        llButtons.addView(btnCancel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        llButtons.addView(btnOk, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        llContents.addView(llButtons);

        ScrollView svPicker = new ScrollView(objContext);
        svPicker.addView(llContents);
        addView(svPicker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The "To" picker starts no earlier than "From", and moves up with it.
     */
    private void limitEndPicker()
    {
        Calendar objFrom = toCalendar(this.oStartPicker);
        this.oEndPicker.setMinDate(objFrom.getTimeInMillis());
        if(toCalendar(this.oEndPicker).before(objFrom))
        {
            this.oEndPicker.updateDate(this.oStartPicker.getYear(), this.oStartPicker.getMonth(), this.oStartPicker.getDayOfMonth());
        }
    }

    private static Calendar limit(Calendar date, long[] range)
    {
        Calendar objDate = (Calendar) date.clone();
        if(range[0] != Long.MIN_VALUE && objDate.getTimeInMillis() < range[0])
        {
            objDate.setTimeInMillis(range[0]);
        }
        if(range[1] != Long.MIN_VALUE && objDate.getTimeInMillis() > range[1])
        {
            objDate.setTimeInMillis(range[1]);
        }
        return objDate;
    }

    private static Calendar toCalendar(DatePicker picker)
    {
        Calendar objDate = Calendar.getInstance();
        objDate.clear();
        objDate.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return objDate;
    }
}
